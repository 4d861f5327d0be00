/*
 * Runs a two-stage machine update over a dedicated Wi-Fi link. After a short delay it requests a
 * network with a fixed SSID and binds the whole process to it. It then posts a stored file-system
 * image and a stored firmware image to the controller, and finally asks the controller to restart.
 * Each stage starts only after the previous one reports success in its JSON reply, and a missing
 * image file skips straight to the next stage. Three progress bars mirror the stages, and the
 * static flag updateInProgress decides whether leaving needs a warning.
 */
package au.net.i4m.androidapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import au.net.i4m.androidapp.utils.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWifiActivity extends BaseActivity {

    /**
     * Gates most debug logging; while false, the guarded Log.d calls are skipped.
     */
    private static boolean logging = false;
    private Context context;

    /**
     * Both images are read from this subfolder of the app's private files directory, e.g.
     * filesDir/activeUpdate/spiffs.bin and filesDir/activeUpdate/firmware.bin; a file absent there
     * makes its stage be skipped.
     */
    private static String activeUpdateDirectoryName = "activeUpdate";
    private static String spiffsFileName = "spiffs.bin";
    private static String firmwareFileName = "firmware.bin";

    /**
     * One client is shared by all three posts. Connect, write and read timeouts are each five
     * minutes, so a stalled upload can take that long before onFailure fires;
     * retryOnConnectionFailure lets OkHttp retry a failed connection attempt without reporting it.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5, TimeUnit.MINUTES)
            .retryOnConnectionFailure(true)
            .build();
    /**
     * Used both to request the machine network and to bind and later unbind the process to it.
     */
    ConnectivityManager connectivityManager;
    /**
     * Static, so it is shared by every instance of this activity. It is true from onCreate until a
     * call fails, a reply reports failure or cannot be parsed, or the restart call ends; the home
     * button reads it to choose between a warning dialog and finishing.
     */
    private static boolean updateInProgress;


    /**
     * Timed animations that fill the bars while requests are pending; they are built once in
     * initProgressBars and started or cancelled by the upload and restart steps.
     */
    private ValueAnimator pBar1Animator;
    private ValueAnimator pBar2Animator;
    private ValueAnimator pBar3Animator;

    private ProgressBar pBar1;
    private ProgressBar pBar2;
    private ProgressBar pBar3;
    /**
     * Created while onCreate runs, so the delayed initWifi runs on the main thread; onDestroy
     * clears its queue.
     */
    private Handler delayHandler = new Handler();

    ConnectivityManager.NetworkCallback networkCallback;
    /**
     * True only after requestNetwork was called, so onStop unregisters only a callback that was
     * registered; ConnectivityManager throws IllegalArgumentException for an unknown callback.
     */
    private boolean networkRequested;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_wifi);

        // Cleared first because the static value can outlive an earlier instance; it is set true
        // again just before the update begins below.
        updateInProgress = false;
        // Kept so dialogs can be built from inner classes running on background callbacks.
        context = this;

        pBar1 = findViewById(R.id.uwProgressBar1);
        pBar2 = findViewById(R.id.uwProgressBar2);
        pBar3 = findViewById(R.id.uwProgressBar3);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Registered without a Handler, so ConnectivityManager invokes it off the main thread.
        // readFileSystemBinary and its file reads therefore run there, which is why every view and
        // animator change goes through runOnUiThread.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Binding makes later sockets, including OkHttp's, use this Wi-Fi network instead
                // of the default one, so the controller requests travel over the machine link.
                connectivityManager.bindProcessToNetwork(network);
                readFileSystemBinary(); // the connection is established and now you can read file system binary
            }

        };


        // While the update is flagged as running, the home button asks for confirmation instead of
        // leaving at once.
        findViewById(R.id.uwHomeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(updateInProgress){
                    updateInProgressDialog();
                } else {
                    finish();
                }
            }
        });


        updateInProgress = true;
        // The animators must exist before initWifi starts the chain, since every stage starts or
        // cancels them.
        initProgressBars();

        // Waits 500 ms after the layout and animators are ready before requesting the network.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initWifi();
            }
        }, 500);


    }


    @Override
    public void onStop(){
        super.onStop();

        // Undoes the process binding and the request on stop, once the delayed request has been
        // made. After this, queued calls that have not connected yet can no longer use the machine
        // network.
        if(connectivityManager != null && networkRequested){
            connectivityManager.bindProcessToNetwork(null);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkRequested = false;
        }
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();

        // Leaving drops the delayed network request, so the upload never starts after Exit.
        delayHandler.removeCallbacksAndMessages(null);
    }




    /**
     * Builds the three animators without starting them. With the default interpolator, bar 1
     * climbs to 80 over 10 s (40 at 5 s) and bar 2 to 80 over 30 s, so neither shows complete
     * until a success reply sets 100. Bar 3 runs 0 to 100 in 7 s.
     */
    private void initProgressBars(){
        try {

            pBar1Animator = ValueAnimator.ofInt(0, 80);
            pBar1Animator.setDuration(10000);
            pBar1Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar1.setProgress((int)(animation.getAnimatedValue()));
                }
            });

            pBar2Animator = ValueAnimator.ofInt(0, 80);
            pBar2Animator.setDuration(30000);
            pBar2Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar2.setProgress((int)(animation.getAnimatedValue()));
                }
            });

            pBar3Animator = ValueAnimator.ofInt(0, 100);
            pBar3Animator.setDuration(7000);
            pBar3Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar3.setProgress((int)(animation.getAnimatedValue()));
                }
            });

            // The success dialog is opened only from here, so it appears 7 s after a restart reply
            // starts bar 3. Android also calls onAnimationEnd after cancel(), so cancelling this
            // animator would open the dialog too.
            pBar3Animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    updateCompleteDialog();
                }
            });

        } catch (Exception e){
            if(logging) Log.d("console", "error at initProgressBars", e);
        }
    }



    /**
     * Asks for a Wi-Fi network whose SSID is exactly "MACHINE WIFI UPDATE". WifiNetworkSpecifier
     * needs API 29 or later, and the system may ask the user to approve the connection before
     * onAvailable is called.
     */
    private void initWifi(){

        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        builder.setSsid("MACHINE WIFI UPDATE");
        WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();

        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
        NetworkRequest networkRequest = networkRequestBuilder.build();

        // Without the service nothing is requested and the flag stays false, so the update never
        // starts and onStop has nothing to undo.
        if(connectivityManager != null){
            connectivityManager.requestNetwork(networkRequest, networkCallback);
            networkRequested = true;
        }

    }



    /**
     * Stage one reads the whole file-system image into memory, queues its upload, and starts bar
     * 1. If the file is absent, it moves straight to the firmware stage. A file exception shows a
     * message but leaves updateInProgress true.
     */
    private void readFileSystemBinary(){
        try {

            File inputFile = new File(getFilesDir().toString()+"/"+activeUpdateDirectoryName+"/"+spiffsFileName);

            if(inputFile.exists()){
                InputStream inputStream = new FileInputStream(inputFile);
                // The buffer is sized from available() and filled by one read; an existing empty
                // file gives a zero-length buffer that is still posted.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();

                // enqueue returns at once, so bar 1 starts while the upload runs, and the reply
                // later cancels it.
                updateFileSystem(buffer);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar1Animator.start();
                    }
                });

            } else{
                readFirmwareBinary();

                // show Complete in 1st bar, if file was not found, and proceed to check next file
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar1.setProgress(100);
                    }
                });
            }

        } catch (Exception e){
            if(logging) Log.d("console", "error at readFileSystemBinary", e);
            showMessage("Could not read file system binary");
        }
    }


    /**
     * Posts the image bytes to controllerUrl() + "/spiffs" with the same headers as the other two
     * requests. OkHttp delivers the callbacks on its own worker thread. A reply with a body goes
     * to parseFileSystemResponse; a reply whose body is null triggers nothing further.
     */
    private void updateFileSystem(byte[] buffer) {
        try {

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");

            RequestBody body = RequestBody.create(buffer, mediaType);
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .addHeader("Connection", "close")                              // close the stream
                    .url(controllerUrl() + "/spiffs")
                    .post(body)
                    .build();


            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if(logging) Log.d("console", "call failed\n"+e);
                    UpdateWifiActivity.this.showMessage("\nNo response from machine\n\nCheck wifi connection and retry\n");
                    updateInProgress = false;
                    call.cancel();
                    UpdateWifiActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pBar1Animator.cancel();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException  {
                    // Any HTTP status with a body is parsed, so a non-JSON error page ends in the
                    // parse-error message.
                    if(response.body()!= null) {
                        String responseStr = response.body().string();
                        if(logging) Log.d("console", "ecu response " +responseStr);
                        parseFileSystemResponse(responseStr);
                    }

                }
            });
        } catch (Exception e){
            if(logging) Log.d("console", "error at updateFileSystem", e);
        }
    }

    /**
     * Expects JSON with a boolean "success" and, on failure, a string "message". For example,
     * {"success":false,"message":"bad image"} shows "Error: bad image". A missing key or non-JSON
     * text raises JSONException and shows the parse message; both failure paths clear
     * updateInProgress.
     */
    private void parseFileSystemResponse(String responseText){
        try {
            JSONObject obj = new JSONObject(responseText);
            boolean success = obj.getBoolean("success");

            if(success){
                UpdateWifiActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar1Animator.cancel();
                        pBar1.setProgress(100);
                    }
                });

                // Still on the OkHttp thread, so the firmware file is read there.
                readFirmwareBinary();
            } else {
                String errMsg = obj.getString("message");
                showMessage("Error: "+errMsg);
                updateInProgress = false;
            }

        } catch (JSONException e){
            Log.d("console", "error at parseFileSystemResponse", e);
            showMessage("Could not parse controller response");
            updateInProgress = false;
        }
    }


    /**
     * Stage two has the same shape as stage one. It reads firmware.bin, queues it through
     * updateFirmware and starts bar 2, or goes straight to the restart request and fills bar 2
     * when the file is absent. With both images missing, the chain goes directly from onAvailable
     * to restartController.
     */
    private void readFirmwareBinary(){
        try {

            File inputFile = new File(getFilesDir().toString()+"/"+activeUpdateDirectoryName+"/"+firmwareFileName);
            if(inputFile.exists()){
                InputStream inputStream = new FileInputStream(inputFile);
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();

                updateFirmware(buffer);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar2Animator.start();
                    }
                });


            } else{
                // restartController only queues its request, so bar 2 is filled without waiting
                // for the restart reply.
                restartController();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar2.setProgress(100);
                    }
                });
            }

        } catch (Exception e){
            if(logging) Log.d("console", "error at readFirmwareBinary", e);
            showMessage("Could not read firmware binary");
        }
    }


    /**
     * send update binary data over OkHttp stream
     *
     * @param buffer         byte array containing file data
     */
    private void updateFirmware(byte[] buffer) {
        try {

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(buffer, mediaType);
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .addHeader("Connection", "close")                              // close the stream
                    .url(controllerUrl() + "/firmware")
                    .post(body)
                    .build();


            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if(logging) Log.d("console", "call failed\n"+e);
                    UpdateWifiActivity.this.showMessage("\nNo response from machine\n\nCheck wifi connection and retry\n");
                    updateInProgress = false;
                    call.cancel();
                    UpdateWifiActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pBar2Animator.cancel();
                        }
                    });

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException  {
                    if(response.body()!= null) {
                        String responseStr = response.body().string();
                        if(logging) Log.d("console", "ecu data " +responseStr);
                        parseFirmwareResponse(responseStr);
                    }

                }
            });
        } catch (Exception e){
            Log.d("console", "error at updateFirmware", e);
        }
    }


    /**
     * Uses the same reply format as the file-system reply; success fills bar 2 and moves on to the
     * restart request.
     */
    private void parseFirmwareResponse(String responseText){
        try {
            JSONObject obj = new JSONObject(responseText);
            boolean success = obj.getBoolean("success");

            if(success){
                UpdateWifiActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar2Animator.cancel();
                        pBar2.setProgress(100);
                    }
                });

                restartController();

            } else {
                String errMsg = obj.getString("message");
                showMessage("Error: "+errMsg);
                updateInProgress = false;
            }

        } catch (JSONException e){
            if(logging) Log.d("console", "error at parseFirmwareResponse", e);
            showMessage("Could not parse controller response");
            updateInProgress = false;
        }
    }


    /**
     * The final stage posts the text "ok" to controllerUrl() + "/restart". Any reply with a body
     * ends the update and starts bar 3, whose end opens the success dialog. A failed call is still
     * reported as a successful update, with a request to restart the controller by hand, because
     * both images were already accepted or skipped before this call.
     */
    private void restartController(){
        try {
            String content = "ok";

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody body = RequestBody.create(content, mediaType);
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .addHeader("Connection", "close")                              // close the stream
                    .url(controllerUrl() + "/restart")
                    .post(body)
                    .build();


            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if(logging) Log.d("console", "call failed\n"+e);
                    UpdateWifiActivity.this.showMessage("\nUpdate successful\n\nPlease restart machine controller\n");
                    updateInProgress = false;
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException  {
                    if(response.body()!= null) {
                        String responseStr = response.body().string();
                        if(logging) Log.d("console", "ecu data " +responseStr);
                        // Cleared before bar 3 starts, so during its 7 s run the home button
                        // leaves without a warning.
                        updateInProgress = false;
                        UpdateWifiActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pBar3Animator.start();
                            }
                        });
                    }

                }
            });
        } catch (Exception e){
            Log.d("console", "error at restartController", e);
        }
    }




    /**
     * Posts to the main thread because callers run on the network callback and OkHttp threads; no
     * buttons are set on this dialog here.
     */
    private void showMessage(final String msg){
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(msg);
                    DialogUtils.showDialog(builder, null, null, null);
                }
            });
        } catch (Exception e){
            if(logging) Log.d("console", "error at showMessage", e);
        }
    }

    /**
     * Shown instead of finishing while the update is flagged as running. Choosing Exit finishes
     * the activity, and onStop then releases the network binding and request.
     */
    private void updateInProgressDialog(){

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("\nUpdate in progress\n\nIf you Exit, you must restart the machine controller\n");
                    builder.setPositiveButton("Exit  ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           UpdateWifiActivity.this.finish();
                        }
                    });
                    DialogUtils.showDialog(builder, null, null, null);
                }
            });
        } catch (Exception e){
            if(logging) Log.d("console", "error at updateInProgressDialog", e);
        }
    }

    /**
     * Opened when bar 3 ends; Done finishes the activity.
     */
    private void updateCompleteDialog(){

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("\nUpdate successful\n\n");
                    builder.setPositiveButton("Done  ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            UpdateWifiActivity.this.finish();
                        }
                    });
                    DialogUtils.showDialog(builder, null, null, null);
                }
            });
        } catch (Exception e){
            if(logging) Log.d("console", "error at updateCompleteDialog", e);
        }
    }


}
