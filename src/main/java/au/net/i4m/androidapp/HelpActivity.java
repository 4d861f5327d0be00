/*
 * Presents a help menu. Home closes the screen, two buttons open dialogs, and About replaces this
 * screen with the about screen. The free-help dialog's Continue opens a web address through a
 * browser's navigate scheme and then closes this screen, while the paid-help dialog only shows
 * contact text. Exceptions while building either dialog are caught, and they are logged only when
 * logging is on, which it is not here.
 */
package au.net.i4m.androidapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import au.net.i4m.androidapp.utils.DialogUtils;

public class HelpActivity extends BaseActivity {

    // for logging
    private static boolean logging = false;


    /********* methods *********/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Button homeBtn = (Button) this.findViewById(R.id.haHomeBtn);

        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
//////////////////////////////////////////////////////////////////////////////////
//free help
        this.findViewById(R.id.haFreeHelpBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                freeHelpDialog();
            }
        });

        //pay help
        this.findViewById(R.id.haPayHelpBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                payHelpDialog();
            }
        });
//////////////////////////////////////////////////////////////////////////


        //about
        this.findViewById(R.id.haAboutBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // get the next activity
                Intent startIntent = new Intent(getApplicationContext(), AboutActivity.class);

                // push aboutActivity and destroy this activity
                startActivity(startIntent);
                finish();
            }
        });
    }
///////////////////////////////////////////////////////////////////////////////


    private void freeHelpDialog(){
        try{

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage("\nGet help online FAST!"+
                "\nQuick help videos"+
                "\nTech info and troubleshooting"+
                "\nHow to calibrate, setup, operate\n\n"+
                "\nPlease connect to the Internet\n"
        );

        //buttons (Cancel dismisses the dialog)
        b.setNegativeButton("Cancel", null);

        b.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The web address is wrapped in a browser-specific navigate scheme, so the intent
                // goes to whichever app is registered for that scheme.
                String url ="googlechrome://navigate?url=https://acme-farm.example";

                // The empty Uri is replaced by setData on the next line; only the final data
                // matters.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY);
                i.setData(Uri.parse(url));
                startActivity(i);
                // This screen finishes as soon as the browser is launched, so returning from the
                // browser goes to the screen below.
                finish();
            }
        });

        DialogUtils.showDialog(b, null, null, null);

        }catch (Exception e) {
        if(logging){Log.d("console","error at freeHelpDialog",e);}
    }
}
////////////////////////////////////////////////////////////////////////////////
// paid help contact details

    private void payHelpDialog(){
        try {

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage("\nContact Acme Farm Support\n\nThis is a paid service\nYou will be charged\n\n" +

                    "Web: www.acme-farm.example\n" +
                    "Email: admin@acme-farm.example"
            );

            // Unlike the free-help dialog, no button is added here. The 1200 passed as the third
            // argument matches the update-in-progress warning.
            DialogUtils.showDialog(b, null, 1200, null);



        }catch (Exception e) {
        if(logging){Log.d("console","error at payHelpDialog",e);}
    }
}
}
