/*
 * Tests the download screen against a mock update server. Requests to listFiles.php are answered
 * by their form body, files by their path, and everything else gets 404. Before each test the
 * server starts, the app's settings point at it, the internet check included, and a root listing
 * of one folder and one file is served; the list shows the folder first. Tests cover entering a
 * folder, saving a download into the updates folder, failures that leave no file, the limit of
 * twenty stored updates, names that climb out of the folder, and listings that aren't JSON.
 */
package au.net.i4m.androidapp;

import static au.net.i4m.androidapp.Helpers.appDir;
import static au.net.i4m.androidapp.Helpers.dialogMessage;
import static au.net.i4m.androidapp.Helpers.setting;
import static au.net.i4m.androidapp.Helpers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import au.net.i4m.androidapp.utils.DialogUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    /** The update server: listings by targetDir, files by path, all else 404. */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Each request's key in order of arrival, so tests can check what was or wasn't asked for. The
     * server thread adds to it while the test reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final MockWebServer server = new MockWebServer();
    /**
     * appDir makes the folder if it is missing.
     */
    private final File updates = appDir("updates");
    private DownloadActivity screen;
    private ListView list;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A listing's key is its form body, such as targetDir=%2Ftractors%2F, so listing
                // must encode slashes the same way.
                String key = request.getPath().endsWith("/listFiles.php")
                        ? request.getBody().readUtf8() : request.getPath();
                requests.add(key);
                MockResponse answer = answers.get(key);
                // Any key with no answer gets 404, which makes a request for the wrong path fail.
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        setting("updateServerUrl", server.url("/packages").toString());
        // The internet check is pointed at this same local server, so it reaches the server
        // without outside access.
        setting("internetCheckHost", "127.0.0.1");
        setting("internetCheckPort", String.valueOf(server.getPort()));
        // Root listing with one file and one folder; the tests expect row 0 to be tractors and row
        // 1 to be a.zip.
        listing("/", "{\"files\":[\"a.zip\"],\"directories\":[\"tractors\"]}");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        DialogUtils.alertDialog = null; // its window belongs to this test's looper
    }

    private void listing(String targetDir, String body) {
        // Each slash becomes %2F: /tractors/ gives the key targetDir=%2Ftractors%2F.
        answers.put("targetDir=" + targetDir.replace("/", "%2F"), new MockResponse().setBody(body));
    }

    private void open() throws Exception {
        screen = Robolectric.setupActivity(DownloadActivity.class);
        list = screen.findViewById(R.id.daFilesListView);
        // Waits for exactly two rows, so every listing that open loads has two entries; that is
        // why the escaped listing adds a second name, x.
        until(() -> list.getAdapter().getCount() == 2);
    }

    private String row(int n) {
        return (String) list.getAdapter().getItem(n);
    }

    private void tapRow(int n) {
        // Clicks by position, as a user tap on that row would.
        shadowOf(list).performItemClick(n);
    }

    private void download(int n) throws Exception {
        tapRow(n);
        // A file row's first tap reveals its second line. The wait is for that line, and tapping
        // it starts the download. Child index n matches position n because the short list isn't
        // scrolled.
        until(() -> list.getChildAt(n).findViewById(R.id.listView1Line2Container).getVisibility() == View.VISIBLE);
        list.getChildAt(n).findViewById(R.id.listView1Line2Container).performClick();
    }

    @Test
    public void listsFoldersFirstEntersOneAndDownloadsATappedFile() throws Exception {
        listing("/tractors/", "{\"directories\":[],\"files\":[\"t1.zip\"]}");
        answers.put("/packages/tractors/t1.zip", new MockResponse().setBody("package bytes"));
        open();
        assertEquals("tractors", row(0));
        assertEquals("a.zip", row(1));

        tapRow(0);
        // Tapping a folder loads its own listing, which has one file.
        until(() -> list.getAdapter().getCount() == 1);
        assertEquals("t1.zip", row(0));
        download(0);

        File downloaded = new File(updates, "t1.zip");
        // The wait is for the completion dialog, so the file is read only after it has been
        // written.
        until(() -> dialogMessage().equals("Download Complete"));
        assertEquals("package bytes", new String(Files.readAllBytes(downloaded.toPath())));
    }

    @Test
    public void aServerThatFailsIsReportedAndNothingIsSaved() throws Exception {
        open();
        // Three failures: the connection drops before any response, a 404 comes with a body, and
        // the body is cut off partway. Each one must show the problem dialog and leave no a.zip.
        for (MockResponse failing : new MockResponse[] {
                new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST),
                new MockResponse().setResponseCode(404).setBody("not found"),
                new MockResponse().setBody("package bytes").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)}) {
            answers.put("/packages/a.zip", failing);
            // Reset, so dialogMessage sees only the dialog from this attempt.
            ShadowAlertDialog.reset();
            download(1);
            until(() -> dialogMessage().equals("Internet or server problem, please try again"));
            assertFalse(new File(updates, "a.zip").exists());
        }
    }

    @Test
    public void noDownloadOnceTwentyUpdatesAreStored() throws Exception {
        // Twenty stored updates are made first, so the next download must be refused.
        for (int i = 0; i < 20; i++) {
            new File(updates, "u" + i + ".zip").createNewFile();
        }
        open();
        download(1);
        // Checked straight after the tap with no waiting, so the refusal is shown on the main
        // thread.
        assertTrue(dialogMessage().startsWith("There are too many updates stored on this device"));
        // A real-time pause gives a stray request time to reach the server before the test checks
        // that none came for a.zip.
        Thread.sleep(200);
        assertFalse(requests.contains("/packages/a.zip"));
    }

    @Test
    public void aFileNameThatLeavesTheUpdatesFolderIsNotWritten() throws Exception {
        listing("/", "{\"files\":[\"../escaped.zip\",\"x\"]}");
        // The server does answer /escaped.zip, the path that /packages/../escaped.zip resolves to,
        // so a 404 can't be why nothing outside the folder is written.
        answers.put("/escaped.zip", new MockResponse().setBody("bytes"));
        open();
        download(0);
        until(() -> dialogMessage().equals("Internet or server problem, please try again"));
        assertFalse(new File(updates.getParentFile(), "escaped.zip").exists());
    }

    @Test
    public void aListingThatIsNotJsonLeavesTheCurrentFolderAsItWas() throws Exception {
        // The tractors folder's listing is HTML instead of JSON.
        answers.put("targetDir=%2Ftractors%2F", new MockResponse().setBody("<html>Server error</html>"));
        open();
        tapRow(0);
        // Waits until the listing was requested and no dialog shows; the list must still show the
        // root.
        until(() -> requests.contains("targetDir=%2Ftractors%2F") && dialogMessage().isEmpty());
        assertEquals("tractors", row(0));

        download(1);
        // A download from the kept folder still asks for /packages/a.zip.
        until(() -> requests.contains("/packages/a.zip"));
    }
}
