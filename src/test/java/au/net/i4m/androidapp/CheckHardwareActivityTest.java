/*
 * Runs the hardware check screen against a local controller that gives one fixed reply per test,
 * then checks the dialog's text. The screen makes one request, and the reply decides the message.
 * Each test makes its own controller, and the After method shuts down its server.
 */
package au.net.i4m.androidapp;

import static au.net.i4m.androidapp.Helpers.dialogMessage;
import static au.net.i4m.androidapp.Helpers.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckHardwareActivityTest {

    private Helpers.Controller controller;

    @After
    public void stopController() throws Exception {
        controller.server.shutdown();
    }

    private String check(String reply) throws Exception {
        // A null reply makes the controller drop the connection, which is how a machine that
        // doesn't answer is played.
        controller = new Helpers.Controller((path, body) -> reply);
        CheckHardwareActivity screen = Robolectric.setupActivity(CheckHardwareActivity.class);
        // The request runs off the main thread, so this waits in real-time steps until the dialog
        // shows.
        until(() -> !dialogMessage().isEmpty());
        screen.findViewById(R.id.chHomeBtn).performClick();
        // Home finishes the screen even while the dialog is up.
        assertTrue(screen.isFinishing());
        return dialogMessage();
    }

    @Test
    public void asksTheControllerAndTellsThatTheMachineCanBeUpdated() throws Exception {
        assertTrue(check("uCapTrue").contains("Yes you can update this machine"));
        assertEquals(Collections.singletonList("/swUpdateCmd"), controller.paths);
        // The request body is uCap:null, and the helper reads it as text.
        assertEquals("uCap:null", controller.texts().get(0));
    }

    @Test
    public void anyOtherAnswerMeansTheMachineCannotBeUpdated() throws Exception {
        assertTrue(check("uCapFalse").contains("You CANNOT update this machine"));
    }

    @Test
    public void noAnswerIsReported() throws Exception {
        assertTrue(check(null).contains("No response from machine"));
    }
}
