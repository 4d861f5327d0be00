package au.net.i4m.androidapp.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Shows a builder's dialog with fixed text styling and an optional auto-cancel; only the most
 * recently shown dialog and timer are kept in the static fields.
 */
public class DialogUtils {

    private static boolean logging = false;
    public static AlertDialog alertDialog = null;
    public static CountDownTimer alertTimer = null;

    public static void showDialog(AlertDialog.Builder builder, EditText editText, Integer width, Integer timeout) {

        try{
            //create the dialog from the builder
            alertDialog = builder.create();
            alertDialog.getWindow().setGravity(Gravity.TOP);

            //check for dialog with text input
            if(editText != null){
                alertDialog.setView(editText, 50, 50, 50, 20);
            }

            //show the dialog
            alertDialog.show();

            //set the text style of the message
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            textView.setTextSize(24);
            textView.setTextColor(Color.BLACK);
            textView.setPadding(40,40,40,40);

            //set the text style of the neg button
            Button btnNeg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNeg.setTextSize(24);
            btnNeg.setTextColor(Color.BLACK);
            btnNeg.setPadding(0,0,320,10);

            //set the text style of the pos button
            Button btnPos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPos.setTextSize(24);
            btnPos.setTextColor(Color.BLACK);
            btnPos.setPadding(0,0,20,10);

            //set alert layout attributes
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Copies the current window attributes so only the width changes; a null width keeps
            // the existing width.
            params.copyFrom(alertDialog.getWindow().getAttributes());
            if(width != null){
                params.width = width;
            }
            alertDialog.getWindow().setAttributes(params);

            //set the text input style
            if(editText != null){
                editText.setTextSize(24);
                editText.setTextColor(Color.BLACK);
            }

            //check for cancel timer
            if(alertTimer != null){
                alertTimer.cancel();
            }

            //start cancel timer
            if(timeout != null){

                // Tick interval equals the timeout, so the timer runs once after timeout
                // milliseconds; onTick is not used.
                alertTimer = new CountDownTimer(timeout, timeout) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // not used
                    }

                    @Override
                    public void onFinish() {

                        //do if the dialog is showing
                        if (DialogUtils.alertDialog.isShowing()) {
                            DialogUtils.alertDialog.cancel();
                        }
                    }
                };
                alertTimer.start();
            }
        }
        catch(Exception error){

            // Any failure, including a missing message view or button, is swallowed, leaving the
            // dialog in whatever state it reached.
            if(logging){Log.d("console", "error at showDialog",error);}
        }
    }
}
