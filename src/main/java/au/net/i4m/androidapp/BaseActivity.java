package au.net.i4m.androidapp;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every activity that extends this class starts with the status and navigation bars
        // hidden.
        hideNavBar();
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener((int visibility) -> {
            // When the system clears the fullscreen flag, for example after a swipe, immersive
            // mode is applied again.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                hideNavBar();
            }

        });
    }

    /**
     * One of the app's settings (SharedPreferences "settings"), or the code's own value when it is
     * not set; runs and tests point the addresses the app calls at this machine with them.
     */
    protected String setting(String key, String defaultValue) {
        return getSharedPreferences("settings", MODE_PRIVATE).getString(key, defaultValue);
    }

    /** The machine's controller, reached over the machine's own Wi-Fi. */
    protected String controllerUrl() {
        return setting("controllerUrl", "http://192.168.50.50");
    }


    private void hideNavBar() {

        try {
            View decorView = getWindow().getDecorView();

            // Immersive sticky mode lets a swipe reveal the bars briefly; the layout flags keep
            // content drawn under them so it does not jump.
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(flags);
        } catch (Exception ex) {
            //just ignore
        }

    }

}
