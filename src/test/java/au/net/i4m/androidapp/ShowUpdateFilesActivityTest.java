package au.net.i4m.androidapp;

import static au.net.i4m.androidapp.Helpers.appDir;
import static au.net.i4m.androidapp.Helpers.dialogMessage;
import static au.net.i4m.androidapp.Helpers.nextStarted;
import static au.net.i4m.androidapp.Helpers.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowUpdateFilesActivityTest {

    private final File updates = appDir("updates");
    private final File activeUpdate = appDir("activeUpdate");
    private ShowUpdateFilesActivity screen;

    private void open() {
        screen = Robolectric.setupActivity(ShowUpdateFilesActivity.class);
    }

    /** Taps row n, then its Options line. */
    private void options(int n) {
        ListView list = screen.findViewById(R.id.sufPackagesListView);
        shadowOf(list).performItemClick(n);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(n);
        assertEquals(View.VISIBLE, row.findViewById(R.id.listView1Line2Container).getVisibility());
        row.findViewById(R.id.listView1Line2Container).performClick();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sendUnzipsThePackageIntoActiveUpdateAndStartOpensTheBootloaderScreen() throws Exception {
        zip(new File(updates, "update1.zip"), "info.json", "{\"updateTag\":\"T1\"}", "cpu.bin", "code");
        new File(activeUpdate, "firmware.bin").createNewFile();
        open();

        options(0);
        assertTrue(shows(R.id.sufFileOptionsMenu));
        tap(R.id.sufOptionsMenuSendBtn);

        String[] unzipped = activeUpdate.list();
        Arrays.sort(unzipped);
        assertArrayEquals(new String[] {"cpu.bin", "info.json"}, unzipped);
        assertFalse(shows(R.id.sufFileOptionsMenu));
        assertTrue(shows(R.id.sufStartUpdateMenu));
        tap(R.id.sufStartUpdateMenuWifiBtn);
        assertEquals(Settings.Panel.ACTION_WIFI, nextStarted().getAction());
        tap(R.id.sufStartUpdateMenuStartBtn);
        assertEquals(EnterBootloaderActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPackageThatFailsToUnpackIsReportedAndCannotBeStarted() throws Exception {
        File broken = new File(updates, "broken.zip");
        zip(broken, "info.json", "{\"updateTag\":\"T1\"}", "cpu.bin", "code");
        try (RandomAccessFile file = new RandomAccessFile(broken, "rw")) {
            file.setLength(45); // cut inside info.json's data
        }
        open();
        options(0);
        tap(R.id.sufOptionsMenuSendBtn);

        assertTrue(dialogMessage().contains("This update package has a problem"));
        assertFalse(shows(R.id.sufStartUpdateMenu));
    }

    @Test
    public void checksStartOpensTheHardwareCheck() {
        open();
        tap(R.id.sufChecksBtn);
        assertTrue(shows(R.id.sufChecksMenu));
        tap(R.id.sufChecksMenuWifiBtn);
        assertEquals(Settings.Panel.ACTION_WIFI, nextStarted().getAction());
        tap(R.id.sufChecksMenuStartBtn);
        assertEquals(CheckHardwareActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTapOutsideAnOverlayHidesIt() throws Exception {
        new File(updates, "update1.zip").createNewFile();
        open();
        options(0);
        tap(R.id.sufFileOptionsMenu);
        assertFalse(shows(R.id.sufFileOptionsMenu));
        tap(R.id.sufChecksBtn);
        tap(R.id.sufChecksMenu);
        assertFalse(shows(R.id.sufChecksMenu));
    }

    @Test
    public void deleteAsksThenDeletesTheTappedFileAndRefreshes() throws Exception {
        new File(updates, "a.zip").createNewFile();
        new File(updates, "b.zip").createNewFile();
        open();
        ListView list = screen.findViewById(R.id.sufPackagesListView);
        String second = (String) list.getAdapter().getItem(1);

        options(1);
        tap(R.id.sufOptionsMenuDeleteBtn);
        assertEquals("OK to delete this update?", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(updates, second).exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, updates.list().length);
    }

    @Test
    public void filesAddedWhileAwayAppearOnReturn() throws Exception {
        ActivityController<ShowUpdateFilesActivity> controller =
                Robolectric.buildActivity(ShowUpdateFilesActivity.class).setup();
        screen = controller.get();
        ListView list = screen.findViewById(R.id.sufPackagesListView);
        assertEquals(0, list.getAdapter().getCount());

        controller.pause().stop();
        new File(updates, "new.zip").createNewFile();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getChildCount());
        assertEquals("new.zip", ((TextView) list.getChildAt(0).findViewById(R.id.listView1Text1)).getText().toString());
    }

    @Test
    public void helpExplainsTheScreen() {
        open();
        tap(R.id.sufHelpBtn);
        assertTrue(dialogMessage().startsWith("Tap Download to fetch updates"));
    }

    @Test
    public void aZipEntryThatLeavesActiveUpdateIsNotWritten() throws Exception {
        zip(new File(updates, "evil.zip"), "../escaped.bin", "x", "cpu.bin", "code");
        open();
        options(0);
        tap(R.id.sufOptionsMenuSendBtn);

        assertFalse(new File(activeUpdate.getParentFile(), "escaped.bin").exists());
        assertTrue(new File(activeUpdate, "cpu.bin").exists());
    }
}
