/*
 * Drives the options, help, about, pause and more-games screens of one running MIDlet from its
 * main menu. The test methods run in name order and return to the main menu. z_ comes last because
 * it ends the MIDlet. Screen text is checked through the private wrappedLines and scrollStep
 * fields of UiUtils and through pixel sums.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options and sound, help, about, pause and more games. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends HostTest
{
    @BeforeClass
    public static void startGame()
    {
        startToMainMenu();
    }

    @Test
    public void a_optionsToggleSoundSaveItAndTheNextStartReadsItBack() throws Exception
    {
        choose(1);
        waitFor(() -> "Sound OFF".equals(firstLabel()), 5000);
        assertFalse(MusicPlayer.enabled);
        choose(0);
        // sound on: the menu music starts, up to this host's refusal of the audio line
        waitFor(() -> "Sound ON".equals(firstLabel()), 5000);
        assertTrue(MusicPlayer.enabled);
        choose(99);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
        // The Options record holds the sound flag as its first byte.
        assertArrayEquals(new byte[] { 1, 0 }, record("Options"));

        // what the next start does before its menu
        MusicPlayer.enabled = false;
        java.lang.reflect.Field options = MainCanvas.class.getDeclaredField("options");
        options.setAccessible(true);
        options.set(MainCanvas2.midlet.game, null);
        Method loadOptions = MainCanvas.class.getDeclaredMethod("loadOptions");
        loadOptions.setAccessible(true);
        loadOptions.invoke(MainCanvas2.midlet.game);
        assertTrue(MusicPlayer.enabled);
    }

    static long textArea()
    {
        // A rolling sum over every second pixel of rows 20 to 299, which changes when the text
        // moves. Overflow just wraps.
        long sum = 0;
        for (int y = 20; y < 300; y += 2)
            for (int x = 0; x < 240; x += 2)
                sum = sum * 31 + pixel(x, y);
        return sum;
    }

    @Test
    public void b_helpScrollsChangesSpeedAndEndsOnFireOrTheSoftKey() throws Exception
    {
        choose(3);
        waitFor(() -> UiUtils.menuLabels == null, 5000);
        sleep(200);
        String[] lines = (String[]) field(UiUtils.class, "wrappedLines");
        long text = textArea();
        press(UP);
        // One UP press scrolls the text, which changes the sum.
        assertNotEquals(text, textArea());
        press(RIGHT);
        assertEquals(3, field(UiUtils.class, "scrollStep"));
        press(LEFT);
        press(LEFT);
        // Two LEFT presses take scrollStep from 3 down to 1.
        assertEquals(1, field(UiUtils.class, "scrollStep"));
        press(FIRE);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);

        // the text wraps to the same width wherever its area starts
        BoardGame.boardBounds[0] = 30;
        choose(3);
        waitFor(() -> UiUtils.menuLabels == null, 5000);
        sleep(200);
        BoardGame.boardBounds[0] = 0;
        assertArrayEquals(lines, (String[]) field(UiUtils.class, "wrappedLines"));
        press(RIGHT_SOFT);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
    }

    @Test
    public void c_aboutShowsNameVersionOfTheJadAndText() throws Exception
    {
        choose(4);
        waitFor(() -> UiUtils.menuLabels == null, 5000);
        sleep(200);
        String[] lines = (String[]) field(UiUtils.class, "wrappedLines");
        // The name and version lines come first, and the ABOUT text, with its '$' marks removed,
        // comes last.
        assertEquals("BinLife", lines[0]);
        assertEquals("Version 1.0.0", lines[1]);
        assertEquals(UiUtils.getString("ABOUT").replace("$", ""), lines[lines.length - 1]);
        press(RIGHT_SOFT);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
    }

    @Test
    public void d_pauseInAGameBringsTheGameMenuOnReturn()
    {
        openModeMenu();
        choose(1);
        waitForBoard();
        // pauseApp during play sets paused, and startApp brings up the game menu instead of the
        // board.
        MainCanvas2.midlet.pauseApp();
        assertTrue(MainCanvas2.midlet.game.paused);
        MainCanvas2.midlet.startApp();
        waitFor(() -> menuShows("GAME_MENU"), 5000);
        choose(2);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
    }

    @Test
    public void z_moreGamesHandsWapUrlToThePhoneAndEndsTheMidletWithoutOne()
    {
        // With WAP_URL set, More games hands the URL to the host and returns to the main menu.
        choose(5);
        waitFor(() -> messages.size() == 1, 5000);
        assertTrue(messages.get(0).endsWith("http://localhost:8642/games"));
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
        // Without WAP_URL, the same item ends the MIDlet, which is why this test runs last.
        UiUtils.strings.remove("WAP_URL");
        choose(5);
        waitFor(() -> MainCanvas.soundManager == null, 5000);
    }
}
