package au.net.i4m.androidapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

/** What the tests share: the app's settings and files, the screens it starts, its dialogs. */
final class Helpers {

    private Helpers() {}

    static void setting(String key, String value) {
        // Same preferences file as the app's settings; commit writes before returning, so a screen
        // opened next reads the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString(key, value).commit();
    }

    /** A folder under the app's files, made if missing. */
    static File appDir(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // The result is ignored; mkdirs returns false when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    /** Writes a zip of name/content pairs. */
    static void zip(File file, String... namesAndContents) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments alternate name and content; an odd count fails on the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes());
            }
        }
    }

    /** Runs the main looper, its clock ten times faster than the real time that network threads take, until done. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds, 10 s of real time and 100 s of looper time. The check comes first,
        // so a condition already true costs nothing.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The message shows the dialog on show, which often says why the wait failed.
        assertTrue("timed out, dialog: " + dialogMessage(), done.getAsBoolean());
    }

    /** Lets network threads and the main looper run for that much real time, as until does. */
    static void runFor(int realMs) throws InterruptedException {
        // runFor(1000) gives 100 rounds: 1 s real, 10 s looper. Anything under 10 ms is dropped.
        for (int i = 0; i < realMs / 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The message of the dialog on show, or "" when none shows. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed; only one that is showing counts.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    /** The tablet joins the Wi-Fi network that the app asked for. */
    static void joinMachineWifi() throws InterruptedException {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Waits until the app has asked for a network. The copy lets a callback unregister during
        // onAvailable.
        until(() -> !shadowOf(manager).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /**
     * The machine's controller for a test: answers each request with answer(path, body), the body's
     * bytes as chars; no answer when null.
     */
    static final class Controller extends Dispatcher {
        final MockWebServer server = new MockWebServer();
        final List<String> paths = new CopyOnWriteArrayList<>();
        /**
         * Bodies are kept as bytes for binary uploads. answer sees them as ISO-8859-1, one char
         * per byte, so no byte is lost.
         */
        final List<byte[]> bodies = new CopyOnWriteArrayList<>();
        private final BiFunction<String, String, String> answer;

        Controller(BiFunction<String, String, String> answer) throws IOException {
            this.answer = answer;
            server.setDispatcher(this);
            server.start();
            // Each controller points the setting at its own port, so a newer controller replaces
            // an older one.
            setting("controllerUrl", "http://127.0.0.1:" + server.getPort());
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            byte[] body = request.getBody().readByteArray();
            paths.add(request.getPath());
            bodies.add(body);
            String reply = answer.apply(request.getPath(), new String(body, StandardCharsets.ISO_8859_1));
            // A null answer drops the connection after reading the request, so the app gets no
            // reply at all.
            return reply == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                    : new MockResponse().setBody(reply);
        }

        /** The text bodies the controller received, in order. */
        List<String> texts() {
            List<String> texts = new ArrayList<>();
            for (byte[] body : bodies) {
                // This uses the default charset while answer sees ISO-8859-1; both agree on ASCII
                // bodies such as uTag:T1.
                texts.add(new String(body));
            }
            return texts;
        }
    }

    /**
     * Opens the screen and leaves it before its delayed Wi-Fi request, with Android's rule that a
     * callback never registered can't be unregistered; gives the network callbacks registered a
     * second later.
     */
    static Collection<ConnectivityManager.NetworkCallback> leaveBeforeTheWifiIsAskedFor(Class<? extends Activity> screen) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Strict mode makes unregistering a never-registered callback throw, so a screen that does
        // so fails here.
        shadowOf(manager).setStrictUnregistration(true);
        Robolectric.buildActivity(screen).setup().pause().stop().destroy();
        // One second of looper time covers the delayed request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(manager).getNetworkCallbacks();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
