/*
 * Browses a remote update server and downloads chosen packages into a private "updates" folder. It
 * first probes for internet access, retrying a few times, and then posts a directory path to the
 * server's listing script. The server answers with JSON naming subdirectories and files. Five
 * parallel lists hold one entry per row and feed the list view. Tapping a directory requests its
 * listing, and the current directory changes only when a valid reply arrives. Tapping a file's
 * download button fetches it from the current directory, unless 20 or more files are already
 * stored. Status messages share one dialog, which is replaced by each new message.
 */
package au.net.i4m.androidapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.net.i4m.androidapp.utils.DialogUtils;
import au.net.i4m.androidapp.utils.ListView1Adapter;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadActivity extends BaseActivity implements ListView1Adapter.customBtnListener {
    private static boolean logging = false;
    /**
     * Static, so the flag is shared by every instance of this screen; onResume sets it and onPause
     * clears it, and it stops the connection retry loop once the screen is hidden.
     */
    private static boolean activityIsVisible = false;

    /**
     * Counts failed connection probes in a row and is reset after the give-up message.
     */
    private int connectingTimer;
    private String rootUrl = "https://updates.example/machineUpdate/updatePackages";
    private String rootPhp = rootUrl + "/listFiles.php";
    /**
     * The directory most recently requested. It is copied to currentDir only when a valid listing
     * comes back, so a failed request leaves the shown list and the download path unchanged.
     */
    private String pendingDir = "/";
    private String currentDir = "/";
    private String localUpdatesDirectoryName = "updates";

    /**
     * The five lists are parallel: index i of each describes row i of the list view, so they must
     * always be filled and cleared together.
     */
    private List<String> listOfLine1Text = new ArrayList<>();
    private List<String> listOfLine2Text = new ArrayList<>();
    private List<Integer> listOfImage1 = new ArrayList<>();
    private List<Integer> listOfImage2 = new ArrayList<>();
    private List<String> listOfItemType = new ArrayList<>();
    private ListView1Adapter adapter;
    /**
     * -1 means no file row is selected; otherwise this is the selected row's position, passed to
     * the adapter for display.
     */
    private int activeRowId = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        rootUrl = setting("updateServerUrl", rootUrl);
        // Recomputed because the field initializer built rootPhp from the default rootUrl before
        // the setting was read.
        rootPhp = rootUrl + "/listFiles.php";

        findViewById(R.id.daBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadActivity.this.finish();
            }
        });

        findViewById(R.id.daHelpBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadActivity.this.helpDialog();
            }
        });

        // The folder is created up front so the file count in onClickListView1Line2Btn has a
        // directory to list.
        File updatesDir = new File(DownloadActivity.this.getFilesDir(), localUpdatesDirectoryName);
        if (!updatesDir.exists()) updatesDir.mkdir();

        // An empty JSON object has neither key, so this clears all lists and the screen starts
        // with no rows.
        buildLists("{}");//empty to begin with, only filled from server
        loadListView();
        checkConnection();
    }


    @Override
    protected void onResume() {
        super.onResume();
        DownloadActivity.activityIsVisible = true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        DownloadActivity.activityIsVisible = false;
    }


    @Override
    public void onClickListView1Line2Btn(int position) {
        // Row text is the file name, and it is fetched from currentDir, the last directory whose
        // listing was shown.
        String fileName = listOfLine1Text.get(position);
        File updatesDir = new File(DownloadActivity.this.getFilesDir(), localUpdatesDirectoryName);
        File[] filesList = updatesDir.listFiles();
        // The check runs before the download, so up to 19 stored files allow another one. For
        // example, 19 files lead to a download that makes 20, and 20 files show the too-many
        // dialog.
        if (filesList.length < 20) {
            getFileFromServer(currentDir, fileName);
        } else {
            tooManyFilesDialog();
        }
    }


    /**
     * Directories are added before files, so row positions for files start after the last
     * directory. The lists are cleared and refilled in place rather than replaced, which keeps the
     * references already handed to the adapter.
     */
    private void buildLists(String string) {
        try {
            listOfLine1Text.clear();
            listOfLine2Text.clear();
            listOfImage1.clear();
            listOfImage2.clear();
            listOfItemType.clear();
            // Listing a new directory always drops the previous selection, since positions refer
            // to the old rows.
            activeRowId = -1;
            JSONObject jsonObject = new JSONObject(string);
            // A missing key is treated as an empty group. A malformed entry throws partway through
            // the loop, which leaves the rows added before it and logs the error.
            if (jsonObject.has("directories")) {
                JSONArray directoriesArr = jsonObject.getJSONArray("directories");
                for (int i = 0; i != directoriesArr.length(); i++) {
                    listOfLine1Text.add(directoriesArr.getString(i));
                    // Directory rows carry null second-line text and null second image, so they
                    // get no download label or icon.
                    listOfLine2Text.add(null);
                    listOfImage1.add(R.drawable.resized_directory);
                    listOfImage2.add(null);
                    listOfItemType.add("dir");
                }
            }

            if (jsonObject.has("files")) {
                JSONArray filesArr = jsonObject.getJSONArray("files");
                for (int i = 0; i != filesArr.length(); i++) {
                    listOfLine1Text.add(filesArr.getString(i));
                    listOfLine2Text.add("Download");
                    listOfImage1.add(R.drawable.resized_gear);
                    listOfImage2.add(R.drawable.resized_cloud_down);
                    listOfItemType.add("file");
                }
            }

        } catch (Exception ex) {
            if (DownloadActivity.logging) Log.d("console", "error at buildLists", ex);
        }
    }

    private void loadListView() {
        try {
            // The listener is attached here so download button taps on rows reach
            // onClickListView1Line2Btn.
            adapter = new ListView1Adapter(this, listOfLine1Text, listOfLine2Text, listOfImage1, listOfImage2);
            adapter.setActivePosition(activeRowId);
            ListView recFilesListView = (ListView) findViewById(R.id.daFilesListView);
            recFilesListView.setAdapter(adapter);
            adapter.setCustomBtnListener(DownloadActivity.this);

            recFilesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The type list is the only way a row is told apart as directory or file, so
                    // it relies on staying index-aligned with the other lists.
                    String type = listOfItemType.get(position);
                    if (type.equals("dir")) {
                        DownloadActivity.this.activeRowId = -1;
                        String directoryName = listOfLine1Text.get(position);
                        // Paths are built by appending, so from "/" tapping "v2" requests "/v2/".
                        // There is no entry for moving back up.
                        DownloadActivity.this.pendingDir = DownloadActivity.this.currentDir + directoryName + "/";
                        DownloadActivity.this.getServerDirectoryContents(rootPhp, pendingDir);

                    } else if (type.equals("file")) {
                        // Selecting a file only highlights the row. Downloading happens through
                        // the row's button.
                        DownloadActivity.this.activeRowId = position;
                        adapter.setActivePosition(activeRowId);
                        adapter.notifyDataSetChanged();
                    }
                }
            });

        } catch (Exception ex) {
            if (DownloadActivity.logging) Log.d("console", "error at loadListView", ex);
        }
    }

    /**
     * Each attempt runs on a new thread because the socket probe and the sleep block.
     */
    private void checkConnection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is reopened on every attempt, replacing the previous one through
                    // basicDialog.
                    DownloadActivity.this.basicDialog("Connecting...", 6000);
                    if (DownloadActivity.this.hasInternet()) {
                        DownloadActivity.this.pendingDir = "/";
                        DownloadActivity.this.getServerDirectoryContents(rootPhp, pendingDir);
                    } else {
                        // The counter is checked before it is incremented, so six failed probes
                        // occur, about 10 seconds of sleeps, before the give-up message appears.
                        if (connectingTimer == 5) {
                            DownloadActivity.this.basicDialog("Couldn't connect to internet\nConnect to a different WIFI network\nIf sim card is installed, disable Wi-Fi", 6000);
                            connectingTimer = 0; //resets if unsuccessful
                            return;
                        }
                        connectingTimer++;
                        TimeUnit.SECONDS.sleep(2);
                        // Retrying starts a fresh thread through a recursive call; the loop ends
                        // on success, on the sixth failure, or once the screen is no longer
                        // visible.
                        if (activityIsVisible) DownloadActivity.this.checkConnection();// if user exits page, do not repeat call
                    }
                } catch (Exception ex) {
                    if (DownloadActivity.logging)
                        Log.d("console", "error at checkConnection", ex);
                }
            }
        }).start();
    }


    /**
     * Success means a TCP connection opened within 1.5 seconds. Any exception, including a
     * non-numeric port setting, counts as no connection.
     */
    private boolean hasInternet() {//attempt to connect to google dns server
        int timeoutMs = 1500;
        try {
            Socket sock = new Socket();
            // Host and port can be overridden through the "settings" preferences; the literals are
            // only defaults.
            SocketAddress sockaddr = new InetSocketAddress(setting("internetCheckHost", "8.8.8.8"), Integer.parseInt(setting("internetCheckPort", "53")));
            sock.connect(sockaddr, timeoutMs);
            sock.close();
            return true;
        } catch (Exception ex) {
            if (DownloadActivity.logging) Log.d("console", "error at hasInternet", ex);
            return false;
        }
    }


    /**
     * The directory is sent as a form field named targetDir to the listing script, and the reply
     * body is passed on for parsing.
     */
    private void getServerDirectoryContents(String rootPhp, String targetDir) {
        try {
            DownloadActivity.this.basicDialog("Reading online files...", 10000);
            OkHttpClient client = new OkHttpClient();
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("targetDir", targetDir);
            RequestBody formBody = formBuilder.build();
            String auth = "Basic";
            Request request = new Request.Builder()
                    .header("Authorization", auth)
                    .url(rootPhp)
                    .post(formBody)
                    .build();

            // Callbacks arrive on an OkHttp worker thread. basicDialog posts itself to the UI
            // thread, so it is usable from here.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    call.cancel();
                    DownloadActivity.this.basicDialog("Internet or server problem, please try again", 3000);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    DownloadActivity.this.handleServerDirectoryResponse(body);
                }
            });

        } catch (Exception ex) {
            if (DownloadActivity.logging) Log.d("console", "error at getServerDirectoryContents", ex);
        }
    }


    /**
     * Runs on the network thread; only the list changes are moved to the UI thread, because the
     * adapter reads these lists.
     */
    private void handleServerDirectoryResponse(final String response) {
        try {
            // A null message only closes the "Reading online files..." dialog.
            DownloadActivity.this.basicDialog(null, null);
            if (isValidJson(response)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The current directory advances only here, once the reply is known to be
                        // a JSON object.
                        currentDir = pendingDir;
                        buildLists(response);
                        adapter.setActivePosition(activeRowId);
                        adapter.notifyDataSetChanged();
                    }
                });

            } else {
                if (DownloadActivity.logging)
                    Log.d("console", "server response is not valid json");
            }
        } catch (Exception ex) {
            if (DownloadActivity.logging)
                Log.d("console", "error at handleServerDirectoryResponse", ex);
        }
    }


    /**
     * Only a JSON object passes. A JSON array or any other text returns false.
     */
    private boolean isValidJson(String str) {
        try {
            new JSONObject(str);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The file is fetched with a plain GET from rootUrl joined with the directory and name, and is
     * saved under the same name in the updates folder.
     */
    private void getFileFromServer(String directory, String fileName) {
        try {
            DownloadActivity.this.basicDialog("Downloading...", 10000);
            // directory ends in "/", so currentDir "/v2/" and file "pkg.zip" give rootUrl +
            // "/v2/pkg.zip".
            String url = rootUrl + directory + fileName;

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    call.cancel();
                    DownloadActivity.this.basicDialog("Internet or server problem, please try again", 3000);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // fileName is the captured parameter, so the saved name matches the requested
                    // name.
                    File updatesDir = new File(DownloadActivity.this.getFilesDir(), DownloadActivity.this.localUpdatesDirectoryName);
                    File newFile = new File(updatesDir, fileName);
                    // Only a successful reply is saved, as an error status such as 404 is a server
                    // problem. Canonical paths are compared so a name containing ".." or a
                    // separator cannot write outside the updates directory.
                    if (!response.isSuccessful() || !isInsideDirectory(updatesDir, newFile)) {
                        response.close();
                        DownloadActivity.this.basicDialog("Internet or server problem, please try again", 3000);
                        return;
                    }
                    // Writes the body straight to disk through okio, replacing any existing file
                    // with the same name; a body cut short leaves no file behind.
                    try (ResponseBody body = response.body(); BufferedSink sink = Okio.buffer(Okio.sink(newFile))) {
                        sink.writeAll(body.source());
                    } catch (IOException e) {
                        newFile.delete();
                        DownloadActivity.this.basicDialog("Internet or server problem, please try again", 3000);
                        return;
                    }
                    DownloadActivity.this.basicDialog("Download Complete", 1600);
                }
            });

        } catch (Exception ex) {
            if (DownloadActivity.logging) Log.d("console", "error at getFileFromServer", ex);
        }
    }


    /**
     * Both paths are canonicalised before comparison, so symbolic links and relative segments are
     * resolved first.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        // The trailing separator stops a sibling with a longer name from matching. For example,
        // "…/updates2/x" does not start with "…/updates/", while "…/updates/x" does.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }


    /**
     * Can be called from any thread because all work is posted to the UI thread. The static
     * DialogUtils.alertDialog and alertTimer act as a single dialog slot shared by the app.
     */
    private void basicDialog(final String msg, final Integer timeout) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any open dialog and its timer are cancelled first, so only the newest message
                // stays on screen.
                if (DialogUtils.alertDialog != null && DialogUtils.alertDialog.isShowing()) {
                    DialogUtils.alertDialog.cancel();
                }

                if (DialogUtils.alertTimer != null) {
                    DialogUtils.alertTimer.cancel();
                }
                
                // Passing null as the message is how callers close the current dialog without
                // showing another.
                if (msg != null) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(DownloadActivity.this);
                    alert.setMessage(msg);
                    DialogUtils.showDialog(alert, null, null, timeout);
                }
            }
        });
    }


    private void helpDialog() {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("You must be connected to the internet\n\nThis page will fetch updates from the cloud\nTap an update in the list, it will download to this tablet\nTap Back to view the updates you have downloaded");
            DialogUtils.showDialog(alert, null, 1300, null);
        } catch (Exception ex) {
            if (DownloadActivity.logging) Log.d("console", "error at helpDialog", ex);
        }
    }


    /**
     * Shown when 20 or more files are stored, and it points the user back to the screen where
     * stored updates are deleted.
     */
    private void tooManyFilesDialog() {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage("There are too many updates stored on this device\n\nTap Back, and delete some");
            DialogUtils.showDialog(alert, null, 1300, 5000);
        } catch (Exception ex) {
            if (DownloadActivity.logging) Log.d("console", "error at tooManyFilesDialog", ex);
        }
    }
}
