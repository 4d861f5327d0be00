/*
 * Tests the screen that checks the active update package against the machine controller and then
 * switches the controller into an update mode. pack writes info.json and empty update files into
 * the activeUpdate folder. run then starts a fresh controller and screen and waits for a dialog or
 * for the screen to finish. The controller answers bodies starting with uTag: with the tag reply
 * and all other bodies with modeReply. The tests check the bodies that were sent, the update
 * screen started next, and the dialog shown for each refusal.
 */
package au.net.i4m.androidapp;

import static au.net.i4m.androidapp.Helpers.appDir;
import static au.net.i4m.androidapp.Helpers.dialogMessage;
import static au.net.i4m.androidapp.Helpers.nextStarted;
import static au.net.i4m.androidapp.Helpers.runFor;
import static au.net.i4m.androidapp.Helpers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EnterBootloaderActivityTest {

    private final File activeUpdate = appDir("activeUpdate");
    private Helpers.Controller controller;
    private EnterBootloaderActivity screen;
    /**
     * The reply to the run-mode request; a test changes it before run to make the controller
     * refuse.
     */
    private String modeReply = "runModeOk";

    @After
    public void stopController() throws Exception {
        // run calls this before its first controller exists, hence the null check.
        if (controller != null) controller.server.shutdown();
    }

    private void pack(String info, String... updateFiles) throws Exception {
        // A null info writes no info.json. pack never clears the folder, so files from earlier
        // packs stay.
        if (info != null) Files.write(new File(activeUpdate, "info.json").toPath(), info.getBytes());
        for (String name : updateFiles) new File(activeUpdate, name).createNewFile();
    }

    /** Runs the screen against a controller that answers uTag with tagReply, until it stops or moves on. */
    private void run(String tagReply) throws Exception {
        stopController();
        // Reset, so that dialogMessage sees only this run's dialog.
        ShadowAlertDialog.reset();
        controller = new Helpers.Controller((path, body) -> body.startsWith("uTag:") ? tagReply : modeReply);
        screen = Robolectric.setupActivity(EnterBootloaderActivity.class);
        // Stops at the first dialog or when the screen finishes and moves on.
        until(() -> !dialogMessage().isEmpty() || screen.isFinishing());
    }

    private String startedScreen() {
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void sendsTheTagAndRunModeThenOpensTheCpuUpdate() throws Exception {
        pack("{\"updateTag\":\"T1\",\"cpuType\":\"PIC32\"}", "cpu.bin", "firmware.bin");
        // The tag reply carries the controller's tag and cpu type separated by a comma, here
        // matching the info file.
        run("T1,PIC32");
        assertEquals(Arrays.asList("uTag:T1", "mode:updateCpu"), controller.texts());
        assertEquals(UpdateCpuActivity.class.getName(), startedScreen());
        // The third progress bar is full once the mode switch succeeds.
        assertEquals(100, ((android.widget.ProgressBar) screen.findViewById(R.id.ebProgressBar3)).getProgress());
    }

    @Test
    public void withoutCpuBinTheWifiUpdateOpens() throws Exception {
        // With no cpu.bin in the package, the screen asks for Wi-Fi update mode.
        pack("{\"updateTag\":\"T1\"}", "spiffs.bin");
        run("uTagOk");
        assertEquals(Arrays.asList("uTag:T1", "mode:updateWifi"), controller.texts());
        assertEquals(UpdateWifiActivity.class.getName(), startedScreen());
    }

    @Test
    public void aPackageWithoutUpdateFilesInfoFileOrTagIsRefused() throws Exception {
        // Each pack adds to the same folder, so the three cases build on each other: no update
        // files, then a file with no info, then an info with no tag.
        pack("{\"updateTag\":\"T1\"}");
        run("uTagOk");
        assertTrue(dialogMessage().contains("The software files are missing"));

        new File(activeUpdate, "info.json").delete();
        pack(null, "firmware.bin");
        run("uTagOk");
        assertTrue(dialogMessage().contains("The info file is missing"));

        pack("{\"cpuType\":\"PIC32\"}");
        run("uTagOk");
        assertTrue(dialogMessage().contains("The update-tag is missing"));
        // paths belongs to the last run's controller, so a refused package sends no request at
        // all.
        assertTrue(controller.paths.isEmpty());
    }

    @Test
    public void theControllersAnswerDecidesWhetherTheUpdateGoesOn() throws Exception {
        pack("{\"updateTag\":\"T1\",\"cpuType\":\"PIC32\"}", "firmware.bin");
        run("uTagErr");
        assertTrue(dialogMessage().contains("The update-tag does not match the machine controller"));
        run("T2,PIC32");
        assertTrue(dialogMessage().contains("This software update is T1\nBut the machine controller has T2"));
        run("T1,ARM");
        assertTrue(dialogMessage().contains("This software update is for PIC32\nBut the cpu in the machine controller is ARM"));
        // Only the last run's controller is read here; it got the tag request and no mode request.
        assertEquals(Arrays.asList("uTag:T1"), controller.texts());

        pack("{\"updateTag\":\"ignoreTag\"}");
        // With the tag ignoreTag, the check lets a controller reporting a different tag go on.
        run("T2,ARM");
        assertEquals("mode:updateWifi", controller.texts().get(1));
        pack("{\"updateTag\":\"T1\",\"cpuType\":\"PI\"}");
        // A cpuType of PI in the info still lets an ARM controller go on.
        run("T1,ARM");
        assertEquals("mode:updateWifi", controller.texts().get(1));

        modeReply = "runModeErr";
        run("uTagOk");
        assertTrue(dialogMessage().contains("The machine controller did not enter update mode"));
        // A refused mode switch shows its dialog and leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void homeWarnsWhileTheUpdateRunsAndExitStopsIt() throws Exception {
        pack("{\"updateTag\":\"T1\"}", "firmware.bin");
        CountDownLatch exited = new CountDownLatch(1);
        // The latch holds every controller reply until the screen has been closed.
        controller = new Helpers.Controller((path, body) -> {
            try {
                exited.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return body.startsWith("uTag:") ? "uTagOk" : "runModeOk";
        });
        ActivityController<EnterBootloaderActivity> opened = Robolectric.buildActivity(EnterBootloaderActivity.class).setup();
        screen = opened.get();
        until(() -> controller.paths.size() == 1); // the tag check waits for its answer
        // Home while the tag check is pending warns instead of finishing.
        screen.findViewById(R.id.ebHomeBtn).performClick();
        assertFalse(screen.isFinishing());
        assertTrue(dialogMessage().contains("Update is in progress"));

        // The dialog's positive button leaves the screen during the update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The screen is destroyed before the controller's reply is released.
        opened.pause().stop().destroy();

        exited.countDown();
        // Once the reply is released, one real second must pass with no second request and no
        // screen started.
        runFor(1000);
        assertEquals(1, controller.paths.size());
        assertNull(nextStarted());
    }
}
