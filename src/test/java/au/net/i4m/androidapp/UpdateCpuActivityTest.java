package au.net.i4m.androidapp;

import static au.net.i4m.androidapp.Helpers.appDir;
import static au.net.i4m.androidapp.Helpers.dialogMessage;
import static au.net.i4m.androidapp.Helpers.joinMachineWifi;
import static au.net.i4m.androidapp.Helpers.leaveBeforeTheWifiIsAskedFor;
import static au.net.i4m.androidapp.Helpers.nextStarted;
import static au.net.i4m.androidapp.Helpers.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.IntFunction;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCpuActivityTest {

    private static final int START = 0x9d000000;
    private static final int BLOCK = 16384;

    private Helpers.Controller controller;
    private UpdateCpuActivity screen;
    private byte[] image;

    @After
    public void stopController() throws Exception {
        if (controller != null) controller.server.shutdown();
    }

    /** Writes a cpu.bin of that size, then runs the screen until the controller has had that many frames. */
    private void flash(int size, String verifyReply, int frames) throws Exception {
        flash(size, command -> command == 0xa2 ? verifyReply : "50", frames);
    }

    /** As above, with the controller's reply to each frame by its command byte. */
    private void flash(int size, IntFunction<String> reply, int frames) throws Exception {
        stopController();
        ShadowAlertDialog.reset();
        image = new byte[size];
        for (int i = 0; i < size; i++) image[i] = (byte) (i * 7);
        Files.write(new File(appDir("activeUpdate"), "cpu.bin").toPath(), image);
        controller = new Helpers.Controller((path, body) -> reply.apply(body.charAt(8)));
        screen = Robolectric.setupActivity(UpdateCpuActivity.class);
        joinMachineWifi();
        until(() -> controller.bodies.size() == frames);
    }

    /** Guard, payload length, command, payload: all little-endian. */
    private static byte[] frame(int command, int length, Object... payload) {
        ByteBuffer frame = ByteBuffer.allocate(9 + length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(0x5048434D).putInt(length).put((byte) command);
        for (Object part : payload) {
            if (part instanceof Integer) frame.putInt((Integer) part);
            else frame.put((byte[]) part);
        }
        return frame.array();
    }

    private byte[] padded(int total) {
        byte[] padded = Arrays.copyOf(image, total);
        Arrays.fill(padded, image.length, total, (byte) 0xff);
        return padded;
    }

    @Test
    public void flashesThePaddedImageVerifiesItsCrcResetsAndOpensTheWifiUpdate() throws Exception {
        flash(20000, "53", 5);
        byte[] padded = padded(2 * BLOCK);
        CRC32 crc = new CRC32();
        crc.update(padded);

        assertEquals("/cpuBootloadCmd", controller.paths.get(0));
        assertArrayEquals(frame(0xa0, 8, START, 2 * BLOCK), controller.bodies.get(0));
        assertArrayEquals(frame(0xa1, BLOCK + 4, START, Arrays.copyOf(padded, BLOCK)), controller.bodies.get(1));
        assertArrayEquals(frame(0xa1, BLOCK + 4, START + BLOCK, Arrays.copyOfRange(padded, BLOCK, 2 * BLOCK)),
                controller.bodies.get(2));
        assertArrayEquals(frame(0xa2, 4, ~(int) crc.getValue()), controller.bodies.get(3));
        assertArrayEquals(frame(0xa3, 16, new byte[16]), controller.bodies.get(4));

        until(screen::isFinishing);
        assertEquals(UpdateWifiActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anImageOfWholeBlocksIsSentUnpadded() throws Exception {
        flash(BLOCK, "53", 4);
        assertArrayEquals(frame(0xa0, 8, START, BLOCK), controller.bodies.get(0));
        assertArrayEquals(frame(0xa1, BLOCK + 4, START, image), controller.bodies.get(1));
        assertEquals(0xa2, controller.bodies.get(2)[8] & 0xff);
    }

    @Test
    public void aFailedCrcCheckStopsTheUpdate() throws Exception {
        flash(100, "54", 3);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(3, controller.bodies.size());
        assertFalse(screen.isFinishing());
        assertNull(nextStarted());
        assertTrue(dialogMessage().contains("The machine controller refused the update"));
    }

    @Test
    public void aRefusedOrUnansweredFrameStopsTheUpdateWithAMessage() throws Exception {
        flash(100, command -> "51", 1);
        until(() -> dialogMessage().contains("The machine controller refused the update"));
        screen.findViewById(R.id.ucHomeBtn).performClick();
        assertTrue(screen.isFinishing());

        flash(100, command -> command == 0xa0 ? "50" : null, 2);
        until(() -> dialogMessage().contains("No response from machine"));
        screen.findViewById(R.id.ucHomeBtn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void leavingBeforeTheWifiIsAskedForAsksNoMore() {
        assertTrue(leaveBeforeTheWifiIsAskedFor(UpdateCpuActivity.class).isEmpty());
    }
}
