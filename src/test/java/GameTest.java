/*
 * Plays whole games through key presses and screen pixels, starting from the main menu of one
 * running MIDlet. The test methods run in name order, and each one before z_ ends back in the main
 * menu so the next can start there. z_ exits the MIDlet and so comes last. Games are written to
 * the AutoSave store before Continue and read back after the game menu's Main menu item. In that
 * record, byte 5 holds the mode, bytes 2 and 3 hold the score low byte first, and the 81 cells
 * follow from byte 6.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, play, the in-game menu and Continue, from the main menu of the running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends HostTest
{
    @BeforeClass
    public static void startGame()
    {
        startToMainMenu();
    }

    static void openGameMenu()
    {
        // The right soft key is pressed every 300 ms until the game menu shows, for at most ten
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!menuShows("GAME_MENU") && System.currentTimeMillis() < end)
        {
            press(RIGHT_SOFT);
            sleep(300);
        }
        assertTrue(menuShows("GAME_MENU"));
    }

    /** In-game menu, Main menu: the game is auto-saved; returns the record. */
    static byte[] saveToMainMenu() throws Exception
    {
        openGameMenu();
        // Item 2 of the game menu leads back to the main menu, and the saved record is read once
        // that menu shows.
        choose(2);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
        return record("AutoSave");
    }

    /** Colour index of the full ball drawn in a cell, -1 for none. */
    static int ballAt(int x, int y)
    {
        // Board cells start at (16,68) on screen and lie 23 pixels apart. The sample sits 6 pixels
        // in, at the vertical centre, so cell (4,0) reads pixel (114,79). Only an exact palette
        // match counts.
        int rgb = pixel(16 + x * 23 + 6, 68 + y * 23 + 11);
        for (int i = 0; i < COLOURS.length; i++)
            if (COLOURS[i] == rgb)
                return i;
        return -1;
    }

    @Test
    public void a_newGameOpensTheModeMenuWithoutContinueAndBackReturns() throws Exception
    {
        // With no auto-save, the mode menu opens at its first mode instead of Continue.
        if (exists("AutoSave"))
            RecordStore.deleteRecordStore("AutoSave");
        openModeMenu();
        // The four modes and 99, the back item. Only the first menuItemCount entries of menuValues
        // are in use.
        assertArrayEquals(new int[] { 1, 2, 3, 4, 99 }, java.util.Arrays.copyOf(UiUtils.menuValues, UiUtils.menuItemCount));
        choose(99);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
    }

    @Test
    public void b_eachModeStartsItsGameAndMainMenuAutoSavesIt() throws Exception
    {
        for (int value = 1; value <= 4; value++)
        {
            openModeMenu();
            choose(value);
            waitForBoard();
            byte[] saved = saveToMainMenu();
            // Menu value v starts mode v - 1, which is stored in byte 5.
            assertEquals(value - 1, saved[5]);
            // colours also counts preview cells, since colour * 18 + 3 divides down to the same
            // index, so a fresh board shows six occupied cells.
            assertEquals(6, count(colours(saved, 6)));
        }
        openModeMenu();
        // The saves made above put Continue at the top of the mode menu.
        assertEquals("Continue", firstLabel());
        choose(99);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
    }

    @Test
    public void c_continueRestoresBoardScoreAndMode() throws Exception
    {
        byte[] board = board(
            "0........", "..1......", "....2....", "......3..", "........4",
            ".........", "a........", "....b....", "........c");
        continueSavedGame(3, 300, board);
        byte[] saved = saveToMainMenu();
        assertEquals(3, saved[5]);
        // 300 is 0x12C, so byte 2 holds 0x2C and byte 3 holds 1.
        assertEquals(300, (saved[2] & 0xFF) | (saved[3] & 0xFF) << 8);
        assertArrayEquals(colours(board, 0), colours(saved, 6));
    }

    @Test
    public void d_playMovesSelectsClearsAndScores() throws Exception
    {
        continueSavedGame(0, 0, board(
            "0000...1.", "........2", ".........", ".........", ".........",
            ".........", "a...b....", ".........", ".......0c"));
        // the next balls at the top are the preview balls
        assertEquals(COLOURS[0], pixel(67, 49));
        // The three samples sit 19 pixels apart and show the colours of the previews a, b and c.
        assertEquals(COLOURS[1], pixel(86, 49));
        assertEquals(COLOURS[2], pixel(105, 49));
        // the cursor moves
        aim(4, 4);
        press(RIGHT);
        // aim waits until the cursor stays where it was put, so the press starts from 4 * 23 + 11
        // = 103.
        assertTrue(BallMatchBoard.cursorX > 4 * 23 + 11);
        // a blocked target: nothing moves
        fireAt(7, 8);
        // (8,0) is closed in by the balls at (7,0) and (8,1), so the ball selected at (7,8) has no
        // path there.
        fireAt(8, 0);
        sleep(500);
        assertEquals(0, ballAt(7, 8));
        assertEquals(-1, ballAt(8, 0));
        // a free target: the ball moves there and completes a line of five, which clears
        fireAt(4, 0);
        waitFor(() -> ballAt(0, 0) == -1 && ballAt(4, 0) == -1 && ballAt(7, 8) == -1, 5000);
        sleep(1000);
        byte[] saved = saveToMainMenu();
        // Five balls at ten each plus one for the move is 51, which is below 256, so byte 2 alone
        // holds it.
        assertEquals(51, saved[2]);
        int[] colours = colours(saved, 6);
        // The balls left are those at (7,0) and (8,1) and the three previews.
        assertEquals(5, count(colours));

        // a move without a match fixes the preview balls and brings three new ones
        continueSavedGame(0, 51, board(saved));
        // The colour-1 ball from (7,0) goes to the empty (3,3), where no match is possible.
        fireAt(7, 0);
        fireAt(3, 3);
        waitFor(() -> ballAt(3, 3) == 1, 5000);
        sleep(1000);
        // The five cells plus the three new balls.
        assertEquals(8, count(colours(saveToMainMenu(), 6)));
    }

    static byte[] board(byte[] saved)
    {
        byte[] board = new byte[81];
        // The cells follow the 6-byte header.
        System.arraycopy(saved, 6, board, 0, 81);
        return board;
    }

    @Test
    public void e_aFullBoardEndsTheGame() throws Exception
    {
        endGame(1, 0);
        // game over: the auto-save goes and the high scores show
        waitFor(() -> UiUtils.scoreLines != null, 10000);
        // The game's end deletes the auto-save.
        assertFalse(exists("AutoSave"));
        press(FIRE);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
    }

    @Test
    public void f_gameMenuContinueAndRestart() throws Exception
    {
        continueSavedGame(2, 200, board(
            "01234....", ".........", ".........", ".........", ".........",
            ".........", ".........", ".........", "........."));
        openGameMenu();
        choose(0);
        // Continue only closes the menu, and the board is as it was.
        waitFor(() -> UiUtils.menuLabels == null, 5000);
        assertEquals(0, ballAt(0, 0));
        openGameMenu();
        choose(1);
        sleep(1000);
        byte[] saved = saveToMainMenu();
        assertEquals(2, saved[5]);
        // Restart keeps mode 2, sets the score to zero in both bytes, and deals a fresh board of
        // six cells.
        assertEquals(0, saved[2] | saved[3]);
        assertEquals(6, count(colours(saved, 6)));
    }

    @Test
    public void z_gameMenuExitSavesAndEndsTheMidlet() throws Exception
    {
        openModeMenu();
        choose(1);
        waitForBoard();
        openGameMenu();
        choose(3);
        // Exit is taken as done once MainCanvas.soundManager is null, and the game must still have
        // been saved.
        waitFor(() -> MainCanvas.soundManager == null, 5000);
        assertTrue(exists("AutoSave"));
    }
}
