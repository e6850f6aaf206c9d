/*
 * Opens the more-games screen and both pages of the exit screen in one test, and checks each
 * address request through MicroEmulator's message listener. Quitting ends the MIDlet, so every
 * other step runs first.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * More games and exit; the exit screen's quit ends the MIDlet, so it comes last, in one test.
 */
public class MoreGamesTest extends GameTestCase
{
    /**
     * Filled from the listener on MicroEmulator's thread, and read by the waits.
     */
    private static final StringBuffer messages = new StringBuffer();

    private static void waitForAddress() throws InterruptedException
    {
        assertTrue(waitUntil(3000, () -> messages.indexOf("http://localhost/") >= 0));
        // Cleared so that the next wait needs a new message.
        messages.setLength(0);
    }

    @Test
    public void moreGamesAndExitOpenTheAddressThroughThePhoneAndExitQuits() throws Exception
    {
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable throwable)
            {
                messages.append(text);
            }
        });
        openMenuItem(2);
        waitForScreen(7);
        // The left soft key on the more-games screen (mode 7) opens the address.
        press(LEFT_SOFT);
        waitForAddress();
        press(RIGHT_SOFT);
        waitForScreen(1);
        openMenuItem(7);
        waitForScreen(9);
        // page 1: the left soft key goes back to the menu
        press(LEFT_SOFT);
        waitForScreen(1);
        openMenuItem(7);
        waitForScreen(9);
        // The right soft key turns to page 2, where the left soft key opens the address.
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        waitForAddress();
        // quitting hands the phone back to MicroEmulator's launcher
        press(RIGHT_SOFT);
        // Passes once MicroEmulator reports a MIDlet other than this game as current.
        assertTrue(waitUntil(3000, () -> MIDletBridge.getCurrentMIDlet() != midlet));
    }
}
