/*
 * Tests the help screen's three buttons. Free help asks the user to continue, then sends a view
 * intent for the online help and finishes. Paid help shows the contact details in a dialog. About
 * starts the about screen and finishes help.
 */
package au.net.i4m.androidapp;

import static au.net.i4m.androidapp.Helpers.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * As a field initialiser it runs for each test, because JUnit makes a new instance per test
     * method.
     */
    private final HelpActivity help = Robolectric.setupActivity(HelpActivity.class);

    @Test
    public void freeHelpContinueOpensTheOnlineHelpInChromeAndCloses() {
        help.findViewById(R.id.haFreeHelpBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper, so the work that the dialog click posted runs before the intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records the intent instead of launching anything, so the test can read its
        // action and data.
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("googlechrome://navigate?url=https://acme-farm.example", sent.getDataString());
        assertTrue(help.isFinishing());
    }

    @Test
    public void paidHelpShowsTheContactDetails() {
        // Paid help needs no confirmation, so its dialog shows straight after the tap.
        help.findViewById(R.id.haPayHelpBtn).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Email: admin@acme-farm.example"));
    }

    @Test
    public void aboutOpensTheAboutScreenInPlaceOfHelp() {
        help.findViewById(R.id.haAboutBtn).performClick();

        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Help finishes itself, so the about screen takes its place.
        assertTrue(help.isFinishing());
    }
}
