/*
 * Walks the user through putting the machine controller into update mode, shown as three progress
 * bars that fill one after another, before an update screen opens. Half a second after creation
 * the first bar animates. When it ends, the stored update package is checked and its tag is posted
 * to the controller, and an accepted reply starts the second bar. When that bar ends, a run-mode
 * command is posted, and a "runModeOk" reply starts the third bar, whose end opens the CPU or wifi
 * update screen. Any failure clears updateInProgress and shows a message instead, which halts the
 * chain.
 */
package au.net.i4m.androidapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class EnterBootloaderActivity extends BaseActivity {

    // for logging
    private static boolean logging = true;

    /**
     * Bars for the three stages in order: package check and tag reply, run-mode reply, then the
     * wait before the next screen.
     */
    private ProgressBar pBar1, pBar2, pBar3;

    private Handler delayHandler;//delays the start of the update sequence

/////////////////////////////////////////////////////////////////////////////////////////

    private ValueAnimator pBar1Animator;
    /**
     * The animators are null until the half-second delay has run initProgressBars, which assigns
     * all three in the same block.
     */
    private ValueAnimator pBar2Animator;
    private ValueAnimator pBar3Animator;

/////////////////////////////////////////////////////////////////////////////////////////

    private OkHttpClient client;

    /**
     * Update files are looked up in this folder under the app's private files directory, for
     * example <filesDir>/activeUpdate/info.json.
     */
    private static String activeUpdateDirectoryName = "activeUpdate";

    /**
     * The info file holds JSON with a required "updateTag" string and an optional "cpuType"
     * string.
     */
    private static String packageFileName = "info.json";
    private static String cpuFileName = "cpu.bin";
    private static String spiffsFileName = "spiffs.bin";
    private static String firmwareFileName = "firmware.bin";

    /**
     * getUpdatePackageInfo sets these from which of the three files exist. Only cpuFileExists
     * later decides the mode sent and the screen opened, so when cpu.bin is present the CPU path
     * is taken even if the other files exist too.
     */
    private boolean cpuFileExists, spiffsFileExists, firmwareFileExists;

//////////////////////////////////////////////////////////////////////////////////////////
// while true, the Home button asks before leaving this screen

    private static boolean updateInProgress = false;

////////////////////////////////////////////////////////////////////////////////////////////

    /********* methods *********/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_bootloader);

        // Created on the main thread, so the delayed start runs there, and onDestroy can drop it.
        delayHandler = new Handler();

///////////////////////////////////////////////////////////////////////////////////////////

        client = new OkHttpClient.Builder()
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

///////////////////////////////////////////////////////////////////////////////////////////

        updateInProgress = false;
        // The file flags are only ever set to true, in getUpdatePackageInfo, so each new screen
        // starts with none found.
        cpuFileExists = false;
        spiffsFileExists = false;
        firmwareFileExists = false;

///////////////////////////////////////////////////////////////////////////////////////////

        pBar1 = (ProgressBar) this.findViewById(R.id.ebProgressBar1);
        pBar2 = (ProgressBar) this.findViewById(R.id.ebProgressBar2);
        pBar3 = (ProgressBar) this.findViewById(R.id.ebProgressBar3);

///////////////////////////////////////////////////////////////////////////////////////////
// go back to the home activity
//
        View homeBtn = this.findViewById(R.id.ebHomeBtn);
        // While a stage is running, Home asks first. Once a failure clears updateInProgress, Home
        // closes the screen directly.
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(updateInProgress){

                    updateInProgressDialog();//updateInProgress will be true, so protect against accidental exit

                }else {

                    finish();
                }
            }
        });

///////////////////////////////////////////////////////////////////////////////////////////

        //when 'this' is initially created
        //set updateInProgress true and protect against screen change

        updateInProgress = true;

        // Posted rather than called directly, so a screen closed within the first 500 ms never
        // starts the sequence, because onDestroy removes the pending runnable.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //progress bars
                initProgressBars();
            }
        }, 500);//one half second delay before beginning sequence

    }

    /**
     * Leaving ends the sequence: the delayed start is dropped, and the bars are stopped without
     * running their next stage, so no command is sent and no update screen opens afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        delayHandler.removeCallbacksAndMessages(null);
        if (pBar1Animator != null) {
            // Listeners are removed before cancel because cancel also fires onAnimationEnd, which
            // would otherwise run the next stage's network call or open the next screen.
            for (ValueAnimator animator : new ValueAnimator[]{pBar1Animator, pBar2Animator, pBar3Animator}) {
                animator.removeAllListeners();
                animator.cancel();
            }
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////

//animate in a series with 3 progress bars

    private void initProgressBars(){

        // Only the first animator is started here. The second and third are started from the HTTP
        // reply handlers, so each bar waits for the controller's answer rather than following the
        // previous bar directly.
        try {

            //the first animator leads to the second animator
            //runs getUpdatePackageInfo() when the first animation ends

            pBar1Animator = ValueAnimator.ofInt(0, 50);
            pBar1Animator.setDuration(800);
            pBar1Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each bar stops at 50. The matching reply handler then sets the first or
                    // second bar to 100.
                    pBar1.setProgress((Integer) animation.getAnimatedValue());
                }
            });

            pBar1Animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    //files are checked, progress bar set and verify ecu response
                    getUpdatePackageInfo();
                }
            });

            pBar1Animator.start();


            //the second animator leads to the third animator
            //runs setWifiRunMode() when the second animation ends
            pBar2Animator = ValueAnimator.ofInt(0, 50);
            pBar2Animator.setDuration(800);
            pBar2Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar2.setProgress((Integer) animation.getAnimatedValue());
                }
            });

            pBar2Animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    //send the runModeCmd to ecu
                    setWifiRunMode();
                }
            });


            //runs startNextActivity() when the third animation ends after 7 seconds
            pBar3Animator = ValueAnimator.ofInt(0, 100);
            // Over seven seconds the bar climbs from 0 to 100, roughly one step every 70 ms. Its
            // end is the only thing that opens the update screen.
            pBar3Animator.setDuration(7000);
            pBar3Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar3.setProgress((Integer) animation.getAnimatedValue());
                }
            });

            pBar3Animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    //push UpdateCpuActivity or UpdateWifiActivity
                    startNextActivity();
                }
            });

        }catch (Exception e) {
            if
            (logging){Log.d("console","error at initProgressBars",e);}
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    private void getUpdatePackageInfo(){
        // Runs on the main thread when the first bar ends. Every failure path here clears
        // updateInProgress and shows a message, so the chain stops and Home exits without asking.
        try {
            boolean error = false;
            // Each check can only set a flag, never clear it. This relies on the reset done in
            // onCreate.
            File root = new File(getFilesDir().toString()+"/"+activeUpdateDirectoryName+"/"+cpuFileName);
            if(root.exists()){
                cpuFileExists = true;
            }

            root = new File(getFilesDir().toString()+"/"+activeUpdateDirectoryName+"/"+spiffsFileName);
            if(root.exists()){
                spiffsFileExists = true;
            }

            root = new File(getFilesDir().toString()+"/"+activeUpdateDirectoryName+"/"+firmwareFileName);
            if(root.exists()){
                firmwareFileExists = true;
            }

            //if no update file, bail
            if(!cpuFileExists && !spiffsFileExists && !firmwareFileExists){

                // For example, an activeUpdate folder holding only info.json ends here with the
                // software-files message.
                error = true;
            }

            if(!error){

                File f = new File(getFilesDir().toString()+"/"+activeUpdateDirectoryName+"/"+packageFileName);

                if(f.exists()){

                    InputStream is = new FileInputStream(f);
                    // The buffer is sized from available() and filled by one read, then decoded as
                    // UTF-8 for the JSON parser.
                    int size = is.available();

                    byte[] buffer = new byte[size];
                    is.read(buffer);
                    is.close();

                    String jsonStr = new String(buffer, "UTF-8");
                    JSONObject jobj = new JSONObject(jsonStr);

                    // Without updateTag nothing is sent to the controller.
                    if(jobj.has("updateTag")){
                        String swUpdateTag=jobj.getString("updateTag");

                        // An absent cpuType stays empty. Because that is shorter than 3
                        // characters, okToSendThisUpdate skips the cpu comparison.
                        String swCpuType = "";
                        //optional field
                        if(jobj.has("cpuType")){
                            swCpuType=jobj.getString("cpuType");
                        }

                        // Returns at once. The outcome arrives later through the HTTP callback.
                        checkComsAndUpdateTag(swUpdateTag, swCpuType);

                    }else{
                        updateInProgress = false;
                        showMessage("\nThis update package has a problem\nThe update-tag is missing from the info file\n\nDelete this update and try again\n");
                    }

                    //if there is no info file
                }else{
                    updateInProgress = false;
                    showMessage("\nThis update package has a problem\nThe info file is missing from the package\n\nDelete this update and try again\n");
                }

            //if error
            }else {

                updateInProgress = false;
                showMessage("\nThis update package has a problem\nThe software files are missing\n\nDelete this update and try again\n");
            }

        //all problems arrive here
        }catch (Exception e) {
            // Any exception here, such as bad JSON, stops the sequence with a message.
            if(logging){Log.d("console","error at getUpdatePackageInfo",e);}
            updateInProgress = false;
            showMessage("\nThis update package has a problem\nThe info file can't be read\n\nDelete this update and try again\n");
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //send the update tag to the ecu and check its response

    private void checkComsAndUpdateTag(final String swUpdateTag, final String swCpuType){
        try {

            final String key = "uTag";
            // For example, tag "abc" gives the plain-text body "uTag:abc".
            String cmd = key + ":" + swUpdateTag;

            if (logging) {Log.d("console", "get controller info");}

            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            RequestBody postbody = RequestBody.create(cmd, MEDIA_TYPE);

            // This is the same endpoint setWifiRunMode posts to; only the key in the body differs.
            String ecuTurtleURL = controllerUrl() + "/swUpdateCmd";
            final Request request = new Request.Builder()
                    .url(ecuTurtleURL)
                    .post(postbody)
                    .build();

            // enqueue runs the call on OkHttp's own threads, so the callbacks use runOnUiThread
            // before showing dialogs or starting animators.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {

                    if (logging) {Log.d("console", "call failed\n"+e);}

                    runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            //really no point continuing without comms to ecu
                            updateInProgress = false;
                            showMessage("\nNo response from the machine\n\nCheck wifi connection and retry\n");
                        }
                    });

                    // The UI thread receives the failure message, which clears the flag. The
                    // sequence then stays halted on the first bar.
                    call.cancel();

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    pBar1.setProgress(100);

                    if (response.body() != null) {

                        // The reply text alone decides the outcome, for example "uTagOk" or
                        // "<tag>,<cpu>".
                        final String str = response.body().string();

                        if (logging) {Log.d("console", "ecu response " + str);}

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                            // A refused check has already shown its own message inside
                            // okToSendThisUpdate, so this branch only clears the flag.
                            if(okToSendThisUpdate(swUpdateTag, swCpuType, str)){
                                pBar2Animator.start();
                            }else{
                                updateInProgress = false;
                            }
                            }
                        });

                    }

                    response.close();
                }
            });

        }catch (Exception e) {
            if(logging){Log.d("console","error at checkComsAndUpdateTag",e);}
        }
    }
///////////////////////////////////////////////////////////////////////////////////

    private boolean okToSendThisUpdate(String swUpdateTag, String swCpuType, String hwCommsStr){
        try {

            String hwUpdateTag = "";
            String hwCpuType = "";

            //the ignoreTag skips the check
            if(swUpdateTag.equals("ignoreTag")){
                // A package tagged "ignoreTag" passes without the reply being read.
                return true;
            }

            //get tag from response
            StringTokenizer st = new StringTokenizer(hwCommsStr, ",");
            // The reply is split on commas: the first token is the controller's tag and the second
            // its cpu type, and any missing token stays empty. For example, "abc,xyz" gives tag
            // "abc" and cpu "xyz".
            if (st.hasMoreTokens()) {hwUpdateTag = st.nextToken();}
            if (st.hasMoreTokens()) {hwCpuType = st.nextToken();}

            //ecu has valid target
            if(hwUpdateTag.equals("uTagOk")){return true;}

            // "uTagErr" is the controller's own rejection of the posted tag.
            if(hwUpdateTag.equals("uTagErr")){
                showMessage("\nThis is the wrong software update\nThe update-tag does not match the machine controller\n\nSelect a different update\n");
                return false;
            }

            // Otherwise the first token must equal the package tag exactly and case-sensitively.
            // For example, package "abc" against reply "abd,xyz" fails here.
            if(!swUpdateTag.equals(hwUpdateTag)){
                showMessage("\nThis is the wrong software update"+
                        "\nIt's not meant for this machine"+
                        "\n\nThis software update is "+swUpdateTag+"\nBut the machine controller has "+hwUpdateTag+"\n");

                return false;
            }

            //the cpu type is only checked when it has at least 3 letters
            if(swCpuType.length()>=3 && !swCpuType.equals(hwCpuType)){
                // For example, cpuType "xy" skips this check, while "xyz" against reply cpu "xyw"
                // fails.
                showMessage("\nThe software update has the wrong cpu type"+
                        "\n\nThis software update is for "+swCpuType+
                        "\nBut the cpu in the machine controller is "+hwCpuType+"\n");

                return false;
            }

        }catch (Exception e) {
            if(logging){Log.d("console","error at okToSendThisUpdate",e);}

            // An exception counts as a refusal but shows no message, so the caller only clears the
            // flag.
            return false;
        }

        return true;
    }
///////////////////////////////////////////////////////////////////////////////////
    private void setWifiRunMode(){
        // Runs on the main thread when the second bar ends, and only after the tag check has
        // passed.
        try {

            String cmd;

            //get the update type and set wifi run mode
            final String key = "mode";
            String val;

            // The presence of cpu.bin decides between "mode:updateCpu" and "mode:updateWifi". This
            // matches the screen that startNextActivity opens.
            if(cpuFileExists){
                val = "updateCpu";
            }else{
                val = "updateWifi";
            }

            cmd = key + ":" + val;

            if (logging) {Log.d("console", "setWifiRunMode "+cmd);}

            MediaType MEDIA_TYPE = MediaType.parse("text/plain; charset=utf-8");
            RequestBody postbody = RequestBody.create(cmd, MEDIA_TYPE);

            String ecuTurtleURL = controllerUrl() + "/swUpdateCmd";
            final Request request = new Request.Builder()
                    .url(ecuTurtleURL)
                    .post(postbody)
                    .build();

            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if (logging) {Log.d("console", "call failed\n"+e);}

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //really no point continuing without comms to ecu
                            updateInProgress = false;
                            showMessage("\nNo response from the machine\n\nCheck wifi connection and retry\n");
                        }
                    });

                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    pBar2.setProgress(100);

                    if (response.body() != null) {

                        final String str = response.body().string();

                        if (logging) {Log.d("console", "ecu response " + str);}

                        // Any reply other than exactly "runModeOk" stops the sequence with a
                        // message.
                        if(str.equals("runModeOk")){

                            // ValueAnimator must be started on a thread with a Looper, so the
                            // start is posted to the UI thread rather than made from OkHttp's
                            // callback thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    pBar3Animator.start();
                                }
                            });
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateInProgress = false;
                                    showMessage("\nThe machine controller did not enter update mode\n\nRestart the machine controller and retry\n");
                                }
                            });
                        }

                    }
                    response.close();

                }
            });

        }catch (Exception e) {
            if(logging){Log.d("console","error at setWifiRunMode",e);}
        }
    }
///////////////////////////////////////////////////////////////////////////////////
    private void startNextActivity(){
        try{

            Intent startIntent;
            // Makes the same choice as setWifiRunMode, so the opened screen matches the mode the
            // controller was told to enter.
            if(cpuFileExists){
                startIntent = new Intent(getApplicationContext(), UpdateCpuActivity.class);
            }else{
                startIntent = new Intent(getApplicationContext(), UpdateWifiActivity.class);
            }

            startActivity(startIntent);
            // Finishing removes this screen from the back stack, so Back from the update screen
            // does not return here.
            finish();

        }catch (Exception e) {
            if(logging){Log.d("console","error at startNextActivity",e);}
        }
    }
///////////////////////////////////////////////////////////////////////////////////////
    private void showMessage(String msg){
        try {

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            // No buttons are added. The callers have already halted the sequence before the
            // message appears.
            b.setMessage(msg);

            DialogUtils.showDialog(b, null, null, null);

        }catch (Exception e) {
            if(logging){Log.d("console","error at showMessage",e);}
        }
    }
//////////////////////////////////////////////////////////////////////////////////////////
//warns before leaving while an update is in progress; Exit finishes this activity

    private void updateInProgressDialog(){
        try {

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage("\nUpdate is in progress\n\nIf you Exit, you must restart the machine controller\n");

            // Exit is the only button added here. It closes the screen even though the controller
            // may already be in update mode.
            b.setPositiveButton("Exit   ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    finish();
                }
            });

            DialogUtils.showDialog(b, null, 1200, null);

        }catch (Exception e) {
            if(logging){Log.d("console","error at updateInProgressDialog",e);}
        }
    }
}
