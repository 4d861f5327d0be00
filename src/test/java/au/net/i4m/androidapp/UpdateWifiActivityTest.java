package au.net.i4m.androidapp;

import static au.net.i4m.androidapp.Helpers.appDir;
import static au.net.i4m.androidapp.Helpers.dialogMessage;
import static au.net.i4m.androidapp.Helpers.joinMachineWifi;
import static au.net.i4m.androidapp.Helpers.leaveBeforeTheWifiIsAskedFor;
import static au.net.i4m.androidapp.Helpers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateWifiActivityTest {

    private final File activeUpdate = appDir("activeUpdate");
    private Helpers.Controller controller;
    private UpdateWifiActivity screen;

    @After
    public void stopController() throws Exception {
        if (controller != null) controller.server.shutdown();
    }

    private void update(String spiffsReply, String... files) throws Exception {
        for (String name : files) {
            Files.write(new File(activeUpdate, name).toPath(), ("image of " + name).getBytes());
        }
        controller = new Helpers.Controller((path, body) ->
                path.equals("/restart") ? "ok" : path.equals("/spiffs") ? spiffsReply : "{\"success\":true}");
        screen = Robolectric.setupActivity(UpdateWifiActivity.class);
        joinMachineWifi();
        until(() -> !dialogMessage().isEmpty());
    }

    @Test
    public void uploadsTheFileSystemThenTheFirmwareThenRestartsAndDoneCloses() throws Exception {
        update("{\"success\":true}", "spiffs.bin", "firmware.bin");
        assertTrue(dialogMessage().contains("Update successful"));
        assertEquals(Arrays.asList("/spiffs", "/firmware", "/restart"), controller.paths);
        assertEquals(Arrays.asList("image of spiffs.bin", "image of firmware.bin", "ok"), controller.texts());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aMissingFileSkipsItsStep() throws Exception {
        update(null, "firmware.bin");
        assertTrue(dialogMessage().contains("Update successful"));
        assertEquals(Arrays.asList("/firmware", "/restart"), controller.paths);
    }

    @Test
    public void aRefusedUploadShowsTheControllersMessageAndGoesNoFurther() throws Exception {
        update("{\"success\":false,\"message\":\"Bad image\"}", "spiffs.bin", "firmware.bin");
        assertEquals("Error: Bad image", dialogMessage());
        assertEquals(Arrays.asList("/spiffs"), controller.paths);
    }

    @Test
    public void leavingBeforeTheWifiIsAskedForAsksNoMore() {
        assertTrue(leaveBeforeTheWifiIsAskedFor(UpdateWifiActivity.class).isEmpty());
    }
}
