/*
 * Starts the game at its main menu, checks the menu values and labels, then picks Exit and checks
 * that the game has stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class StartTest extends HostTest
{
    @Test
    public void startReachesTheMainMenuOfResDatAndExitEndsTheMidlet()
    {
        startToMainMenu();
        // Values pair with labels by position, so choosing 99 below picks Exit.
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 99 }, UiUtils.menuValues);
        assertArrayEquals(new String[] { "New game", "Options", "High scores", "Help", "About", "More games",
            "Sync scores", "Tell a friend", "Exit" }, UiUtils.menuLabels);
        choose(99);
        // Waiting for the sound manager to be cleared keeps the next check from running before the
        // exit has finished.
        waitFor(() -> MainCanvas.soundManager == null, 5000);
        assertNotSame(MainCanvas2.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
