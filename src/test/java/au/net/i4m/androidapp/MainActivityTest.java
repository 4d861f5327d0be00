package au.net.i4m.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void updatesAndHelpOpenTheirScreensAndExitCloses() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        main.findViewById(R.id.maUpdatesBtn).performClick();
        assertEquals(ShowUpdateFilesActivity.class.getName(), nextScreen());
        main.findViewById(R.id.maHelpBtn).performClick();
        assertEquals(HelpActivity.class.getName(), nextScreen());

        main.findViewById(R.id.maExitBtn).performClick();
        assertTrue(main.isFinishing());
    }

    private static String nextScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }
}
