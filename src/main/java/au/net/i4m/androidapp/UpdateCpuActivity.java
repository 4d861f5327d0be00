/*
 * Flashes a machine controller's firmware over a dedicated Wi-Fi network. Once the phone joins the
 * network with the fixed SSID, a padded image read from app storage is sent as HTTP POSTs of
 * bootloader commands: unlock, fixed-size data blocks, CRC verify, then reset. Each command is
 * sent from the reply callback of the one before, so requests go strictly one at a time and the
 * chain stops at the first failed request or unexpected reply. Three progress-bar animators both
 * show progress and pace the flow: the end of the first starts reading the image, and the end of
 * the third opens UpdateWifiActivity. The image buffer, block offset and in-progress flag are
 * static fields shared by the UI thread and the OkHttp callback threads.
 */
package au.net.i4m.androidapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import au.net.i4m.androidapp.utils.DialogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * controllerUrl() is not declared here, so it comes from BaseActivity or above; every command is
 * POSTed to that base plus /cpuBootloadCmd.
 */
public class UpdateCpuActivity extends BaseActivity {

    /**
     * Gates every Log call in the class; with false, exceptions caught in the try blocks leave no
     * trace at all.
     */
    private static boolean logging = false;

    /**
     * Together with cpuFileName, names the image that initFlashData reads from <files
     * dir>/activeUpdate/cpu.bin.
     */
    private static String activeUpdateDirectoryName = "activeUpdate";

    private static String cpuFileName = "cpu.bin";

    /**
     * Runs the 500 ms delayed network request; onDestroy clears its queue so the request is not
     * made after leaving.
     */
    private Handler delayHandler = new Handler();
    /**
     * One client serves all commands, but each request also sends Connection: close, so every
     * command uses a fresh connection. The 30 s write timeout applies to each body, the largest
     * being a 16397-byte data block.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    /**
     * pBar1 runs 0 to 50 over 800 ms once the network is joined, pBar2 runs 0 to 80 over 5 s
     * during block transfer, and pBar3 runs 0 to 100 over 7 s after the verify succeeds.
     */
    private ValueAnimator pBar1Animator;
    private ValueAnimator pBar2Animator;
    private ValueAnimator pBar3Animator;
    private ProgressBar pBar1;
    private ProgressBar pBar2;
    private ProgressBar pBar3;

    /**
     * Static, so shared by every instance of the activity and read from the OkHttp callback
     * threads. flashDataBuf holds the padded image, totalFlashBytes its length (a multiple of
     * flashBlockSize), and byteCounter the offset of the next block to send.
     */
    private static boolean updateInProgress;
    private static byte[] flashDataBuf;
    private static int byteCounter;
    private static int totalFlashBytes;

    /**
     * Every command starts with this guard word and a four-byte length, both written lowest byte
     * first by b0..b3, then one command byte.
     */
    private static int bootGuard        = 0x5048434D;
    private static byte cmdUnlock       = (byte) 0xa0;
    private static byte cmdData         = (byte) 0xa1;
    private static byte cmdVerify       = (byte) 0xa2;
    private static byte cmdReset        = (byte) 0xa3;

    /**
     * Replies are compared as whole body strings with equals, so a reply with extra characters
     * such as a trailing newline counts as a refusal.
     */
    private static String respOk	     = "50";
    private static String respError	     = "51";
    private static String respInvalid	 = "52";
    private static String respCrcOk	     = "53";
    private static String respCrcFail    = "54";

    /**
     * As a Java int this literal is negative, but b0..b3 still give its four bytes 00 00 00 9d.
     * The image is padded to whole blocks of flashBlockSize.
     */
    private static int flashStartAddr       = 0x9d000000;
    private static int flashBlockSize       = 16384;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_cpu);

        // The static flag can keep a value from an earlier instance, so it is cleared first and
        // set again once the bars are built and the request scheduled.
        updateInProgress = false;

        pBar1 = (ProgressBar) findViewById(R.id.ucProgressBar1);
        pBar2 = (ProgressBar) findViewById(R.id.ucProgressBar2);
        pBar3 = (ProgressBar) findViewById(R.id.ucProgressBar3);

        connectivityManager =(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Binding the process sends later sockets, including the OkHttp commands, over the
                // joined Wi-Fi network instead of the default one.
                connectivityManager.bindProcessToNetwork(network);
                // onAvailable runs on a ConnectivityManager thread, and ValueAnimator needs a
                // looper thread, so the start is posted to the UI thread; starting pBar1 begins
                // the flash chain.
                runOnUiThread(new Runnable() {
                    public void run() {
                        pBar1Animator.start();
                    }
                });
            }
        };

        // While an update is running, leaving asks for confirmation; otherwise the button just
        // closes the activity.
        findViewById(R.id.ucHomeBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (updateInProgress) {
                    updateInProgressDialog();
                }
                else {
                    finish();
                }
            }
        });

        // Set before the network is requested, so the home button warns from the start, even
        // before the Wi-Fi network is joined.
        updateInProgress = true;
        initProgressBars();

        // The request is made 500 ms after creation; onDestroy removes it if the user leaves
        // first.
        delayHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                initWifi();
            }
        }, 500);
    }


    /**
     * The process is unbound and the callback unregistered here, so that later traffic uses the
     * default network again. The callback is registered only once the delayed request has run.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (connectivityManager != null && networkRequested) {
            connectivityManager.bindProcessToNetwork(null);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkRequested = false;
        }
    }


    /**
     * Leaving drops the delayed network request, and stops the bars without their next step, so
     * the flash does not begin and the Wi-Fi update does not open afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        delayHandler.removeCallbacksAndMessages(null);
        // Listeners go before cancel() because cancel() calls onAnimationEnd, which would
        // otherwise start initFlashData or open UpdateWifiActivity.
        pBar1Animator.removeAllListeners();
        pBar1Animator.cancel();
        pBar3Animator.removeAllListeners();
        pBar3Animator.cancel();
    }


    /**
     * networkRequested records whether networkCallback is registered, so onStop only unregisters
     * and unbinds after initWifi has registered it.
     */
    ConnectivityManager connectivityManager;
    ConnectivityManager.NetworkCallback networkCallback;
    private boolean networkRequested;

    /**
     * Asks the platform for the Wi-Fi network with this SSID through a WifiNetworkSpecifier; the
     * platform handles joining it, and onAvailable fires once it is connected.
     */
    private void initWifi() {

        NetworkSpecifier specifier =
                new WifiNetworkSpecifier.Builder()
                        .setSsid("MACHINE CPU UPDATE")
                        .build();
        NetworkRequest request =
                new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .setNetworkSpecifier(specifier)
                        .build();

        if (connectivityManager != null) {
            connectivityManager.requestNetwork(request, networkCallback);
            // Set only after registering, so onStop never unregisters a callback that
            // requestNetwork did not receive.
            networkRequested = true;
        }
    }


    /**
     * Builds the three animators without starting any: pBar1 is started by the network callback,
     * pBar2 by an accepted unlock, pBar3 by an accepted verify. Any exception here leaves the
     * fields null.
     */
    private void initProgressBars() {
        try {
            pBar1Animator = ValueAnimator.ofInt(0, 50);
            pBar1Animator.setDuration(800);
            pBar1Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar1.setProgress((Integer) animation.getAnimatedValue());
                }
            });
            // Runs on the UI thread 800 ms after pBar1 starts, so the image is read and the unlock
            // sent only then; pBar1 then stays at 50 until the unlock reply sets it to 100.
            pBar1Animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    initFlashData();
                }
            });

            // Has no end listener: it only shows time passing during block transfer, and a
            // transfer longer than 5 s leaves it at 80 until the verify reply fills it.
            pBar2Animator = ValueAnimator.ofInt(0, 80);
            pBar2Animator.setDuration(5000);
            pBar2Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar2.setProgress((Integer) animation.getAnimatedValue());
                }
            });

            pBar3Animator = ValueAnimator.ofInt(0, 100);
            pBar3Animator.setDuration(7000);
            pBar3Animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    pBar3.setProgress((Integer) animation.getAnimatedValue());
                }
            });
            // Opens the Wi-Fi update 7 s after the verify succeeds, whatever the reset reply was;
            // finish() takes this screen off the back stack.
            pBar3Animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Intent intent = new Intent(getApplicationContext(), UpdateWifiActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
        catch(Exception e) {
            if (logging) Log.d("console", "error at initProgressBars", e);
        }
    }


    /**
     * Runs on the UI thread from pBar1's end listener. Reads the image, pads it with 0xff to whole
     * blocks and starts the command chain; if the file does not exist, nothing is sent and no
     * message is shown.
     */
    private void initFlashData() {
        try {
            // The static counter may still hold the end offset of an earlier run, so it is reset
            // before any block is sent.
            byteCounter = 0;
            File inputFile = new File(getFilesDir().toString()+ "/" + activeUpdateDirectoryName + "/" + cpuFileName);
            if (inputFile.exists()) {
                int remain;
                int inputLength = (int) inputFile.length();
                // A 40000-byte file gives 40000 % 16384 = 7232, so remain = 16384 - 7232 = 9152
                // and totalFlashBytes = 49152, three blocks; a file of exactly 32768 bytes gets no
                // padding.
                int i = inputLength % flashBlockSize;
                if (i == 0) {
                    remain = 0;
                }
                else {
                    remain = flashBlockSize - i;
                }
                totalFlashBytes = inputLength + remain;
                flashDataBuf = new byte[totalFlashBytes];
                InputStream is = new FileInputStream(inputFile);
                // The stream is unbuffered, so each read() fetches one byte from the file into the
                // front of the buffer.
                for (i=0; i!=inputLength; i++) {
                    flashDataBuf[i] = (byte) is.read();
                }
                // The padding is sent as flash data like the rest and is also covered by the CRC
                // in sendVerifyCmd.
                for (i=inputLength; i!=(inputLength+remain); i++) {
                    flashDataBuf[i] = (byte) 0xff;
                }
                is.close();

                sendUnlockCmd();
            }
        }
        catch(Exception e) {
            if (logging) Log.d("console", "error at initFlashData", e);
        }
    }



    /**
     * Builds the 17-byte unlock command: guard, length 8, command 0xa0, start address, padded
     * size. Each command's length field counts the bytes after the command byte, here 4 address
     * bytes plus 4 size bytes.
     */
    private void sendUnlockCmd() {
        try {
            int dataLength = 8;

            byte  b0 = b0(bootGuard);
            byte  b1 = b1(bootGuard);
            byte  b2 = b2(bootGuard);
            byte  b3 = b3(bootGuard);
            byte  b4 = b0(dataLength);
            byte  b5 = b1(dataLength);
            byte  b6 = b2(dataLength);
            byte  b7 = b3(dataLength);
            byte  b8 = cmdUnlock;
            byte  b9 = b0(flashStartAddr);
            byte b10 = b1(flashStartAddr);
            byte b11 = b2(flashStartAddr);
            byte b12 = b3(flashStartAddr);
            // The padded size, for the 40000-byte example 49152 = 0xC000, is sent as 00 c0 00 00.
            byte b13 = b0(totalFlashBytes);
            byte b14 = b1(totalFlashBytes);
            byte b15 = b2(totalFlashBytes);
            byte b16 = b3(totalFlashBytes);

            byte[] data = new byte[]{b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16};

            if (logging) Log.d("console", "sendUnlockCmd");
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            // The body is the raw byte array; the text/plain label does not cause any encoding of
            // it.
            RequestBody requestBody = RequestBody.create(data, mediaType);
            Request request = new Request.Builder()
                    .url(controllerUrl() + "/cpuBootloadCmd")
                    .header("Connection","close")
                    .post(requestBody)
                    .build();

            // Both callbacks run on an OkHttp background thread, which is why UI work below goes
            // through runOnUiThread or showMessageOnUiThread.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if (logging) Log.d("console", "call failed\n" + e);
                    showMessageOnUiThread("\nNo response from machine\n\nCheck wifi connection and retry\n");
                    updateInProgress = false;
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any reply to the unlock completes bar 1, whatever it says.
                    pBar1.setProgress(100);
                    // With no body the chain stops here without a message.
                    if (response.body() != null) {
                        String ecuResponse = response.body().string();
                        if (logging) Log.d("console", "ecu response " + ecuResponse);

                        if (ecuResponse.equals(respOk)) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    pBar2Animator.start();
                                }
                            });
                            // Sent from this callback thread; every later block is sent from the
                            // previous block's reply callback, so only one request is in flight at
                            // a time.
                            sendFlashBlock();
                        }
                        else {
                            updateInProgress = false;
                            showMessageOnUiThread("\nThe machine controller refused the update\n\nRestart the machine controller and retry\n");
                        }
                    }
                    response.close();
                }
            });
        }
        catch(Exception e) {
            if (logging) Log.d("console", "error at sendUnlockCmd", e);
        }
    }


    /**
     * Sends the block at byteCounter as 9 header bytes, 4 address bytes and 16384 data bytes,
     * 16397 in all, with length 16388. For the 49152-byte example the blocks go to 0x9d000000,
     * 0x9d004000 and 0x9d008000, and byteCounter then equals totalFlashBytes.
     */
    private void sendFlashBlock() {
        try {
            int dataLenForHeader = flashBlockSize + 4;

            byte  b0 = b0(bootGuard);
            byte  b1 = b1(bootGuard);
            byte  b2 = b2(bootGuard);
            byte  b3 = b3(bootGuard);
            byte  b4 = b0(dataLenForHeader);
            byte  b5 = b1(dataLenForHeader);
            byte  b6 = b2(dataLenForHeader);
            byte  b7 = b3(dataLenForHeader);
            byte  b8 = cmdData;

            byte[] header =  new byte[]{b0, b1, b2, b3, b4, b5, b6, b7, b8};

            // byteCounter is still this block's offset here; the copy loop below moves it on.
            int address = flashStartAddr + byteCounter;
            byte[] addr = new byte[]{b0(address), b1(address), b2(address), b3(address)};

            byte[] data = new byte[flashBlockSize];
            // Advancing byteCounter before the request leaves means the reply callback already
            // sees the offset of the next block.
            for (int i=0; i!=flashBlockSize; i++) {
                data[i] = flashDataBuf[byteCounter];
                byteCounter++;
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(header);
            outputStream.write(addr);
            outputStream.write(data);
            byte c[] = outputStream.toByteArray();

            if (logging) Log.d("console", "sendFlashBlock");
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody requestBody = RequestBody.create(c, mediaType);
            Request request = new Request.Builder()
                    .url(controllerUrl() + "/cpuBootloadCmd")
                    .header("Connection","close")
                    .post(requestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if (logging) Log.d("console", "call failed\n" + e);
                    showMessageOnUiThread("\nNo response from machine\n\nCheck wifi connection and retry\n");
                    updateInProgress = false;
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.body() != null) {
                        String ecuResponse = response.body().string();
                        if (logging) Log.d("console", "ecu data " + ecuResponse);

                        if (ecuResponse.equals(respOk)) {
                            // totalFlashBytes is a whole number of blocks, so the counter lands on
                            // it exactly and the copy never reads past the buffer.
                            if (byteCounter < totalFlashBytes) {
                                sendFlashBlock();
                            }
                            else{
                                if (logging) Log.d("console", "blocks done");
                                // All blocks were accepted; the verify request follows from this
                                // callback thread.
                                sendVerifyCmd();
                            }
                        }
                        else {
                            updateInProgress = false;
                            showMessageOnUiThread("\nThe machine controller refused the update\n\nRestart the machine controller and retry\n");
                        }
                    }
                    response.close();
                }
            });
        }
        catch(Exception e) {
            if (logging) Log.d("console", "error at sendFlashBlock", e);
        }
    }


    /**
     * CRC32 covers the whole padded buffer. getValue() is the standard CRC-32, which ends by
     * inverting all bits; XOR with 0xffffffff undoes that, so the word sent is the register before
     * the final inversion.
     */
    private void sendVerifyCmd() {
        try {
            CRC32 crc = new CRC32();
            crc.update(flashDataBuf);
            // getValue() returns a long from 0 to 2^32-1; the cast keeps its low 32 bits
            // unchanged.
            int crcVal = (int) crc.getValue();
            crcVal = crcVal ^ 0xffffffff;
            int dataLength = 4;

            byte  b0 = b0(bootGuard);
            byte  b1 = b1(bootGuard);
            byte  b2 = b2(bootGuard);
            byte  b3 = b3(bootGuard);
            byte  b4 = b0(dataLength);
            byte  b5 = b1(dataLength);
            byte  b6 = b2(dataLength);
            byte  b7 = b3(dataLength);
            byte  b8 = cmdVerify;
            byte  b9 = b0(crcVal);
            byte b10 = b1(crcVal);
            byte b11 = b2(crcVal);
            byte b12 = b3(crcVal);

            byte[] data = new byte[]{b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12};

            if (logging) Log.d("console", "sendVerifyCmd");
            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody requestBody = RequestBody.create(data, mediaType);
            Request request = new Request.Builder()
                    .url(controllerUrl() + "/cpuBootloadCmd")
                    .header("Connection","close")
                    .post(requestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if (logging) Log.d("console", "call failed\n" + e);
                    showMessageOnUiThread("\nNo response from machine\n\nCheck wifi connection and retry\n");
                    updateInProgress = false;
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.body() != null) {
                        String ecuResponse = response.body().string();
                        if (logging) Log.d("console", "ecu response " + ecuResponse);

                        // Only respCrcOk continues; any other reply, the CRC-fail code included,
                        // shows the refusal message.
                        if (ecuResponse.equals(respCrcOk)) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // Its 5 s run may not have ended, so it is stopped and filled;
                                    // having no end listener, cancel() triggers nothing else.
                                    pBar2Animator.cancel();
                                    pBar2.setProgress(100);
                                    pBar3Animator.start();
                                }
                            });
                            sendRebootCmd();
                        }
                        else {
                            showMessageOnUiThread("\nThe machine controller refused the update\n\nRestart the machine controller and retry\n");
                        }
                    }
                    response.close();
                    // Cleared after any verify reply, accepted, refused or without body, so from
                    // here on the home button leaves without asking.
                    updateInProgress = false;
                }
            });
        }
        catch(Exception e) {
            if (logging) Log.d("console", "error at sendVerifyCmd", e);
        }
    }


    /**
     * Sends the reset command with length 16 and sixteen zero bytes after the command byte, 25
     * bytes in all. The reply is only logged: neither failure nor any answer changes the flow, and
     * the already running pBar3 still opens UpdateWifiActivity when it ends.
     */
    private void sendRebootCmd() {
        try {
            int dataLength = 16;

            byte  b0 = b0(bootGuard);
            byte  b1 = b1(bootGuard);
            byte  b2 = b2(bootGuard);
            byte  b3 = b3(bootGuard);
            byte  b4 = b0(dataLength);
            byte  b5 = b1(dataLength);
            byte  b6 = b2(dataLength);
            byte  b7 = b3(dataLength);
            byte  b8 = cmdReset;
            byte  b9 = 0;
            byte b10 = 0;
            byte b11 = 0;
            byte b12 = 0;
            byte b13 = 0;
            byte b14 = 0;
            byte b15 = 0;
            byte b16 = 0;
            byte b17 = 0;
            byte b18 = 0;
            byte b19 = 0;
            byte b20 = 0;
            byte b21 = 0;
            byte b22 = 0;
            byte b23 = 0;
            byte b24 = 0;

            byte[] data = new byte[]{b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19, b20, b21, b22, b23, b24};

            MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
            RequestBody requestBody = RequestBody.create(data, mediaType);
            Request request = new Request.Builder()
                    .url(controllerUrl() + "/cpuBootloadCmd")
                    .header("Connection","close")
                    .post(requestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    if (logging) Log.d("console", "call failed\n" + e);
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.body() != null) {
                        String ecuResponse = response.body().string();
                        if (logging) Log.d("console", "ecu response " + ecuResponse);
                    }
                    response.close();
                }
            });
        }
        catch(Exception e) {
            if (logging) Log.d("console", "error at sendRebootCmd", e);
        }
    }


    /**
     * Shows the done overlay: tapping it hides it, the Wi-Fi button opens the system Wi-Fi
     * settings panel, and Continue hides it and moves to UpdateWifiActivity, as the end of pBar3
     * does.
     */
    private void showDoneOverlay() {
        try {
            View v = findViewById(R.id.ucDoneMenu);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    v.setVisibility(View.GONE);
                }
            });
            findViewById(R.id.ucDoneMenuWifiBtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startActivity(new Intent(Settings.Panel.ACTION_WIFI));
                }
            });
            findViewById(R.id.ucDoneMenuContineBtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    v.setVisibility(View.GONE);
                    Intent intent = new Intent(getApplicationContext(), UpdateWifiActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
        catch(Exception e) {
            if (logging) Log.d("console", "error at showDoneOverlay", e);
        }
    }


    /**
     * Builds an AlertDialog, so it has to run on the UI thread; callers on network threads go
     * through showMessageOnUiThread. Errors building or showing it are swallowed.
     */
    private void showMessage(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message);
            DialogUtils.showDialog(builder, null, null, null);
        }
        catch(Exception e) {
            if (logging) Log.d("console", "error at showMessage", e);
        }
    }


    /** For the network callbacks, which run off the UI thread. */
    private void showMessageOnUiThread(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                showMessage(message);
            }
        });
    }


    /**
     * Only the Exit button is set on this dialog, and it closes the activity, after which
     * onDestroy stops the bars.
     */
    private void updateInProgressDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("\nUpdate in progress\n\n" +
                    "If you Exit, the machine will stop working\n");
            builder.setPositiveButton("Exit  ", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            DialogUtils.showDialog(builder, null, null, null);
        }
        catch(Exception e) {
            if (logging) Log.d("console", "error at updateInProgressDialog", e);
        }
    }


    /**
     * b0..b3 split an int into its four bytes, lowest first; the cast keeps only the low 8 bits,
     * so the sign of a shifted value does not matter. For example, the data length 16388 = 0x4004
     * gives 04 40 00 00.
     */
    private byte b0(int a) {
        return (byte) a;
    }
    private byte b1(int a) {
        return (byte) (a>>8);
    }
    private byte b2(int a) {
        return (byte) (a>>16);
    }
    private byte b3(int a) {
        return (byte) (a>>24);
    }
}
