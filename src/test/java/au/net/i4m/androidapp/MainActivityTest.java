package au.net.i4m.androidapp;

import static au.net.i4m.androidapp.Helpers.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void updatesAndHelpOpenTheirScreensAndExitCloses() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        main.findViewById(R.id.maUpdatesBtn).performClick();
        assertEquals(ShowUpdateFilesActivity.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.maHelpBtn).performClick();
        assertEquals(HelpActivity.class.getName(), nextStarted().getComponent().getClassName());

        main.findViewById(R.id.maExitBtn).performClick();
        assertTrue(main.isFinishing());
    }
}
