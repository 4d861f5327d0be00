/*
 * Shows an about screen with the app name and version string on two lines, plus a button that
 * closes the screen and returns to the previous one.
 */
package au.net.i4m.androidapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        final Button homeBtn = (Button) findViewById(R.id.aaHomeBtn);
        homeBtn.setOnClickListener((View v) -> AboutActivity.this.finish());

        // Both values come from string resources joined by a newline, so changing either resource
        // changes the displayed text.
        String infoText = getResources().getString(R.string.app_name) + "\n" + getResources().getString(R.string.version_name);
        TextView about = (TextView) findViewById(R.id.aaAppDetailsText);
        about.setText(infoText);
    }
}
