/*
 * Checks BallMatchBoard's rules on boards built straight from 81 state bytes, while the game
 * started once for the class waits in its main menu. load makes a board in a given mode and loads
 * the cells. fire puts the static cursor on a cell centre and runs one tick, and move chains two
 * fires with 100 more ticks, summing every score the board returns. colours reads the cells back
 * through saveState. The modes tested are 0 for lines of five, 1 for two-by-two squares, 2 for a
 * colour-changing ball and 3 for doubled score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of BallMatchBoard, on boards of its own beside the running game (which sits in its menu). */
public class BoardRulesTest extends HostTest
{
    @BeforeClass
    public static void startGame()
    {
        startToMainMenu();
    }

    /**
     * The board spans the full 240 by 320 screen, and its Image array holds two empty slots.
     */
    static BallMatchBoard load(int mode, byte[] state) throws Exception
    {
        BallMatchBoard board = new BallMatchBoard(240, 320, new int[] { 0, 0, 240, 320 }, 0, mode, new Image[2],
            MainCanvas.fonts[1], false);
        board.loadState(state);
        return board;
    }

    static int fire(BallMatchBoard board, int x, int y) throws Exception
    {
        // Cells are 23 pixels apart and the cursor goes 11 pixels in, to the centre: cell 4 gives
        // 4 * 23 + 11 = 103.
        BallMatchBoard.cursorX = x * 23 + 11;
        BallMatchBoard.cursorY = y * 23 + 11;
        // Key state 0, then 0x100, then one tick, whose return value is the score made in that
        // frame.
        board.handleKeys(0);
        board.handleKeys(0x100);
        return board.tick();
    }

    /** Selects a ball, fires on a cell and runs 100 frames; returns the score they made. */
    static int move(BallMatchBoard board, int fromX, int fromY, int toX, int toY) throws Exception
    {
        // The first fire selects the ball and the second names the target. State 0 then leaves no
        // key down while 100 ticks let the ball travel and any line clear.
        int score = fire(board, fromX, fromY) + fire(board, toX, toY);
        board.handleKeys(0);
        for (int i = 0; i < 100; i++)
            score += board.tick();
        return score;
    }

    static int[] colours(BallMatchBoard board)
    {
        // Cell i sits at x = i % 9 and y = i / 9, so index 6 is (6,0) and 4 * 9 + 3 is (3,4).
        return colours(board.saveState(), 0);
    }

    @Test
    public void aPathIsFoundAroundAWallAndABlockedCellIsNotReached() throws Exception
    {
        // Column 4 is filled from row 0 to row 7 with alternating colours 1 and 2, a wall that
        // holds no line of five. The ball at (0,0) can reach (6,0) only by going round its foot
        // through row 8.
        BallMatchBoard board = load(0, board(
            "0...1....", "....2....", "....1....", "....2....", "....1....",
            "....2....", "....1....", "....2...3", ".......3."));
        move(board, 0, 0, 6, 0);
        int[] colours = colours(board);
        assertEquals(0, colours[6]);
        // Eleven balls plus the three new ones that a move without a match adds.
        assertEquals(14, count(colours));

        // (8,8) is walled in by the balls at (8,7) and (7,8)
        assertEquals(0, move(board, 6, 0, 8, 8));
        // A target with no path neither moves the ball nor adds balls, so every cell is as before.
        assertArrayEquals(colours, colours(board));
    }

    @Test
    public void linesOfFiveClearAcrossDownAndOnBothDiagonals() throws Exception
    {
        String[][] boards = {
            { ".........", ".........", ".........", ".........", "0000.....", ".........", ".........", ".........", "....0...." },
            { "0........", "0........", "0........", "0........", "........0", ".........", ".........", ".........", "........." },
            { "0.......0", ".0.......", "..0......", "...0.....", ".........", ".........", ".........", ".........", "........." },
            { ".........", ".........", ".........", ".........", ".........", "...0.....", "..0......", ".0.......", "0.......0" },
        };
        // Each move brings a fifth ball from off the line into its gap, at (4,4) or (0,4).
        int[][] moves = { { 4, 8, 4, 4 }, { 8, 4, 0, 4 }, { 8, 0, 4, 4 }, { 8, 8, 4, 4 } };
        for (int i = 0; i < boards.length; i++)
        {
            BallMatchBoard board = load(0, board(boards[i]));
            // ten a ball, and one for the move
            assertEquals(51, move(board, moves[i][0], moves[i][1], moves[i][2], moves[i][3]));
            // A cleared line adds no new balls, so the board stays empty and the game goes on.
            assertEquals(0, count(colours(board)));
            assertFalse(board.gameOver);
        }
    }

    @Test
    public void fourInARowStaysAndThreeNewBallsCome() throws Exception
    {
        BallMatchBoard board = load(0, board(
            ".........", ".........", ".........", ".........", "000......",
            ".........", ".........", ".........", "...0....."));
        // Four alike score only the point for the move, and the 4 balls plus 3 new ones make 7.
        assertEquals(1, move(board, 3, 8, 3, 4));
        int[] colours = colours(board);
        assertEquals(0, colours[4 * 9 + 3]);
        assertEquals(7, count(colours));
    }

    @Test
    public void modeOneClearsATwoByTwoSquare() throws Exception
    {
        BallMatchBoard board = load(1, board(
            "11.......", "1........", ".........", ".........", ".........",
            ".........", ".........", ".........", "........1"));
        // The ball from (8,8) closes the colour-1 square from (0,0) to (1,1): four balls at ten
        // each plus one for the move is 41.
        assertEquals(41, move(board, 8, 8, 1, 1));
        assertEquals(0, count(colours(board)));
    }

    @Test
    public void modeThreeDoublesTheScore() throws Exception
    {
        BallMatchBoard board = load(3, board(
            ".........", ".........", ".........", ".........", "0000.....",
            ".........", ".........", ".........", "....0...."));
        // The line of five worth 51 in mode 0 gives 2 * 51 = 102 here.
        assertEquals(102, move(board, 4, 8, 4, 4));
    }

    /** The cell whose ball changes colour from frame to frame, or -1. */
    static int colourChangingBall(BallMatchBoard board) throws Exception
    {
        int[] before = colours(board);
        for (int t = 0; t < 6; t++)
        {
            board.tick();
            int[] now = colours(board);
            // Cells that are empty in either snapshot are skipped, so balls that appear or clear
            // are not taken for a colour change.
            for (int i = 0; i < 81; i++)
                if (before[i] != -1 && now[i] != -1 && before[i] != now[i])
                    return i;
        }
        return -1;
    }

    @Test
    public void modeTwoColourChangingBallCompletesALineAndANewOneIsPlaced() throws Exception
    {
        BallMatchBoard board = load(2, board(
            "0000.....", ".........", ".........", ".........", "........0",
            ".........", ".........", ".........", "1111....."));
        // No line has been cleared yet, so no ball changes colour within six frames.
        assertEquals(-1, colourChangingBall(board));
        // the first line cleared brings the colour-changing ball
        move(board, 8, 4, 4, 0);
        int ball = colourChangingBall(board);
        assertNotEquals(-1, ball);
        // it completes the green line of four, whatever its colour
        if (ball != 8 * 9 + 4)
            move(board, ball % 9, ball / 9, 4, 8);
        // Row 8 from x 0 to 4 must be empty, whichever cell the colour-changing ball was found in.
        int[] colours = colours(board);
        for (int x = 0; x < 5; x++)
            assertEquals(-1, colours[8 * 9 + x]);
        assertNotEquals(-1, colourChangingBall(board));
    }

    @Test
    public void noSpaceForNewBallsEndsTheGame() throws Exception
    {
        byte[] state = new byte[81];
        for (int i = 0; i < 81; i++)
            state[i] = (byte) ((i % 9 + 2 * (i / 9)) % 5 * 18);
        // 255 marks (8,8) as empty, the only free cell.
        state[80] = (byte) 255;
        BallMatchBoard board = load(0, state);
        // The ball at (7,8), colour (7 + 16) % 5 = 3, steps into (8,8), where its neighbours (8,7)
        // and (7,7) have colours 2 and 1, so nothing clears. The three new balls then have only
        // the one freed cell.
        move(board, 7, 8, 8, 8);
        assertTrue(board.gameOver);
    }
}
