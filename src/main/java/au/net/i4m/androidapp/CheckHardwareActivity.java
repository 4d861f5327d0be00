/*
 * Checks whether the machine's controller can take a Wi-Fi software update and reports the answer
 * in a dialog. After a short delay, a progress bar animates to half. When that animation ends, the
 * screen posts a plain-text query to the controller and fills the bar once a reply arrives. The
 * reply text decides which of two messages is shown, and a network failure shows a connection
 * message instead. Leaving the screen cancels the pending steps so no query goes out after it
 * closes.
 */
package au.net.i4m.androidapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import au.net.i4m.androidapp.utils.DialogUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CheckHardwareActivity extends BaseActivity {
    /**
     * Fixed at false, so every Log.d call below is skipped unless this is changed and the app
     * rebuilt.
     */
    private static boolean logging = false;

    private ProgressBar pBar1;
    private int pBar1Val;
    private ValueAnimator pBar1Animator;
    /**
     * Created during activity construction on the main thread, so delayed runnables posted here
     * run on the UI thread and may touch views.
     */
    private Handler delayHandler = new Handler();
    /**
     * Only the write timeout is set here; the other timeouts keep OkHttp's defaults.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_hardware);
        pBar1Val = 0;
        pBar1 = (ProgressBar) findViewById(R.id.chProgressBar1);

        final View homeBtn = findViewById(R.id.chHomeBtn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckHardwareActivity.this.finish();
            }
        });

        // The 500 ms delay lets the screen appear before the bar starts, and onDestroy removes
        // this runnable if the user leaves first.
        delayHandler.postDelayed(new Runnable() {
            public void run() {
                initProgressBars();
            }
        }, 500);
    }

    /** Leaving drops the delayed start and stops the bar before it sends the query. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        delayHandler.removeCallbacksAndMessages(null);
        if (pBar1Animator != null) {
            // Listeners are removed before cancel() because Animator.cancel() also dispatches
            // onAnimationEnd, which would otherwise still send the update query.
            pBar1Animator.removeAllListeners();
            pBar1Animator.cancel();
        }
    }


    private void initProgressBars() {
        try {
            // The bar animates from 0 to 50 over 800 ms; the remaining half is filled by
            // onResponse, so a bar stuck at 50 means no reply arrived.
            pBar1Animator = ValueAnimator.ofInt(0, 50);
            pBar1Animator.setDuration(800);
            pBar1Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar1.setProgress((Integer) animation.getAnimatedValue());
                }
            });

            pBar1Animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The query is sent only after the animation finishes, so the minimum time
                    // before any request is the 500 ms delay plus 800 ms.
                    getUpdateCapability();
                }
            });
            pBar1Animator.start();

        } catch (Exception ex) {
            if (CheckHardwareActivity.logging) Log.d("console", "error at initProgressBars", ex);
        }
    }


    private void getUpdateCapability() {
        try {
            // The body sent is the literal text "uCap:null".
            String passVal = "uCap" + ":" + "null";

            MediaType MEDIA_TYPE
                    = MediaType.parse("text/plain; charset=utf-8");
            RequestBody requestBodyVal = RequestBody.create(passVal, MEDIA_TYPE);

            Request request = new Request.Builder()
                    .url(controllerUrl() + "/swUpdateCmd")
                    .post(requestBodyVal)
                    .build();
            // The request runs asynchronously, so both callbacks run on OkHttp worker threads, not
            // the UI thread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    if (CheckHardwareActivity.logging)
                        Log.d("console", "call failed\n" + e);
                    // Dialogs must be created on the UI thread, hence the hop through
                    // runOnUiThread before showMessage.
                    CheckHardwareActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessage("\nNo response from machine\n\nCheck wifi connection and retry\n");
                        }
                    });
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    pBar1.setProgress(100);
                    if (response.body() != null) {
                        // The body is read here on the worker thread, because string() performs
                        // network I/O, and only the resulting text is handed to the UI thread.
                        final String responseStr = response.body().string();
                        if (CheckHardwareActivity.logging)
                            Log.d("console", "ecu response " + responseStr);
                        CheckHardwareActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The comparison is exact and case-sensitive with no trimming, so
                                // a reply of "uCapTrue" followed by a newline, or "ucaptrue",
                                // produces the cannot-update message.
                                if (responseStr.equals("uCapTrue")) {
                                    showMessage("\nYes you can update this machine\n\nIt is Wifi Update Ready\n");
                                } else {
                                    showMessage("\nYou CANNOT update this machine\n\nIt is not Wifi Update Ready\n");
                                }
                            }
                        });
                    }
                    response.close();
                }
            });

        } catch (Exception ex) {
            if (CheckHardwareActivity.logging)
                Log.d("console", "error at getUpdateCapability", ex);
        }
    }


    /**
     * The builder is handed to DialogUtils.showDialog with every other argument null; any
     * exception is swallowed and only logged when logging is on.
     */
    private void showMessage(String messageString) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(CheckHardwareActivity.this);
            alert.setMessage(messageString);
            DialogUtils.showDialog(alert, null, null, null);

        } catch (Exception ex) {
            if (CheckHardwareActivity.logging)
                Log.d("console", "error at showMessage", ex);
        }
    }
}
