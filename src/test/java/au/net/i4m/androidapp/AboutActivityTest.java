/*
 * Opens the about screen and checks that its details text holds the app name and version on two
 * lines, and that home finishes it.
 */
package au.net.i4m.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsNameAndVersionOnTwoLinesAndHomeCloses() {
        // setupActivity takes the screen through create, start and resume, so the text is already
        // filled in.
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);

        TextView details = about.findViewById(R.id.aaAppDetailsText);
        assertEquals("AndroidApp\n1.0", details.getText().toString());

        about.findViewById(R.id.aaHomeBtn).performClick();
        assertTrue(about.isFinishing());
    }
}
