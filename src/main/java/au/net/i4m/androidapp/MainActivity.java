package au.net.i4m.androidapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Launcher screen: the main menu opens the downloaded updates and the help screen, or closes the app.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The updates and help buttons start their screen over this one without finishing it, so
        // leaving that screen returns to this menu.
        findViewById(R.id.maUpdatesBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The application context is enough here because the intent only names the screen
                // class.
                startActivity(new Intent(getApplicationContext(), ShowUpdateFilesActivity.class));
            }
        });

        findViewById(R.id.maHelpBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), HelpActivity.class));
            }
        });

        // The main menu is the first screen, so finishing it closes the app.
        findViewById(R.id.maExitBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
