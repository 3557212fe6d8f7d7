import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts BinLife in-process in MicroEmulator's headless host (one MIDlet per JVM:
 * surefire forks a JVM per test class) and plays it through its keys.
 */
public abstract class HostTest
{
    /** Ball colours of the placeholder art, by colour index. */
    static final int[] COLOURS = { 0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA };
    static final int BOARD = 0xC5CAE9;

    static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8', LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** What the host was asked to show, such as the URLs of MIDlet.platformRequest. */
    static final List<String> messages = new Vector<String>();

    /** What the game printed on standard output, such as the SMS stand-in's messages. */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static void start(int width, int height, String jad)
    {
        final PrintStream console = System.out;
        // Output goes both to printed, for the tests to search, and to the console.
        System.setOut(new PrintStream(printed, true)
        {
            public void write(byte[] b, int off, int len)
            {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
        Message.addListener((level, title, text, error) -> messages.add(text));
        // --usesystemclassloader loads the game with the tests' own class loader, so the static
        // fields the tests read and set are the game's.
        final String[] args = { "--usesystemclassloader", "--resizableDevice", "" + width, "" + height,
            "--propertiesjad", jad, "BinLifeMidlet" };
        // The game runs on its own thread so the test thread stays free to drive it.
        new Thread(() -> Headless.main(args)).start();
    }

    /** Starts the game with the project's JAD and waits for the main menu. */
    static void startToMainMenu()
    {
        start(240, 320, "binlife.jad");
        waitFor(() -> menuShows("MAIN_MENU"), 20000);
    }

    interface Condition
    {
        boolean holds();
    }

    static void waitFor(Condition condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms and fails with an AssertionError once the time is up.
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            sleep(20);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // An interrupt is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** Holds a key for about three frames, then lets it go. */
    static void press(int keyCode)
    {
        MainCanvas2.midlet.game.keyPressed(keyCode);
        sleep(150);
        MainCanvas2.midlet.game.keyReleased(keyCode);
        sleep(150);
    }

    static String firstLabel()
    {
        String[] labels = UiUtils.menuLabels;
        return labels == null ? null : labels[0];
    }

    /** True while the menu on screen starts with the first item of res.dat's menu KEY. */
    static boolean menuShows(String key)
    {
        String first = UiUtils.getString(key);
        // The label runs from index 2 to the first '$'; with no '$', or one at index 2 or before,
        // nothing matches.
        return first.indexOf('$') > 2 && first.substring(2, first.indexOf('$')).equals(firstLabel());
    }

    /** Moves the menu cursor down to the item of that value and fires it. */
    static void choose(int value)
    {
        // a menu reads no key before its first frame
        waitFor(() -> UiUtils.lastMenuKeys != -1, 5000);
        // The cursor only moves down, so the item must lie within 12 presses of it.
        for (int i = 0; UiUtils.menuValues[UiUtils.menuIndex] != value; i++)
        {
            if (i == 12)
                throw new AssertionError("no menu item " + value);
            press(DOWN);
        }
        press(FIRE);
    }

    /** A pixel of what the game last drew. */
    static int pixel(int x, int y)
    {
        try
        {
            // The canvas's private off-screen buffer holds the last frame drawn.
            Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
            buffer.setAccessible(true);
            int[] rgb = new int[1];
            ((Image) buffer.get(MainCanvas2.midlet.game)).getRGB(rgb, 0, 1, x, y, 1, 1);
            // Alpha is dropped so results compare with 0xRRGGBB constants.
            return rgb[0] & 0xFFFFFF;
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Board state bytes as BallMatchBoard saves them, from nine rows of: '.' empty,
     * '0'..'4' a ball of that colour, 'a'..'e' a preview ball of colour 0..4.
     */
    static byte[] board(String... rows)
    {
        byte[] state = new byte[81];
        for (int i = 0; i < 81; i++)
        {
            char c = rows[i / 9].charAt(i % 9);
            // '.' is 255, colour c is 18c and a preview ball is 18c + 3, so 'c' gives 39.
            state[i] = (byte) (c == '.' ? 255 : c <= '4' ? (c - '0') * 18 : (c - 'a') * 18 + 3);
        }
        return state;
    }

    /** Colour index of each cell of a saved board, -1 for empty. */
    static int[] colours(byte[] state, int offset)
    {
        int[] colours = new int[81];
        for (int i = 0; i < 81; i++)
        {
            // Bytes are signed, so without & 0xFF the value 255 would read as -1; 39 / 18 gives
            // colour 2.
            int value = state[offset + i] & 0xFF;
            colours[i] = value == 255 ? -1 : value / 18;
        }
        return colours;
    }

    static int count(int[] colours)
    {
        int n = 0;
        for (int i = 0; i < colours.length; i++)
            if (colours[i] != -1)
                n++;
        return n;
    }

    static byte[] record(String store) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // The first record added to a store has ID 1.
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    static boolean exists(String store)
    {
        // listRecordStores returns null when the MIDlet has no stores.
        return Arrays.asList(RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()).contains(store);
    }

    /** Writes an auto-saved game as GameScreen.saveAutoSave does. */
    static void writeAutoSave(int mode, int score, byte[] board) throws Exception
    {
        byte[] data = new byte[6 + 81];
        data[1] = 1;
        // The score is two bytes, low byte first, so only 0 to 65535 survive: 300 gives 44 and 1.
        data[2] = (byte) score;
        data[3] = (byte) (score >> 8);
        data[5] = (byte) mode;
        System.arraycopy(board, 0, data, 6, 81);
        // The store is made anew so this record is its record 1, the one that record() reads.
        if (exists("AutoSave"))
            RecordStore.deleteRecordStore("AutoSave");
        RecordStore rs = RecordStore.openRecordStore("AutoSave", true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    static void openModeMenu()
    {
        choose(0);
        // The mode menu starts with Continue when a save exists and with Lines otherwise.
        waitFor(() -> "Continue".equals(firstLabel()) || "Lines".equals(firstLabel()), 5000);
        sleep(100);
    }

    static void waitForBoard()
    {
        // (17, 69) lies just inside the board's corner at (16, 68).
        waitFor(() -> UiUtils.menuLabels == null && pixel(17, 69) == BOARD, 10000);
    }

    static void continueSavedGame(int mode, int score, byte[] board) throws Exception
    {
        writeAutoSave(mode, score, board);
        openModeMenu();
        // Continue is item 0 once the save exists.
        choose(0);
        waitForBoard();
    }

    static void aim(int x, int y)
    {
        // The game's frames can move the cursor after it is set, so it is set again until it holds
        // for 120 ms.
        do
        {
            BallMatchBoard.cursorX = x * 23 + 11;
            BallMatchBoard.cursorY = y * 23 + 11;
            sleep(120);
        }
        while (BallMatchBoard.cursorX != x * 23 + 11 || BallMatchBoard.cursorY != y * 23 + 11);
    }

    static void fireAt(int x, int y)
    {
        aim(x, y);
        press(FIRE);
    }

    /** Continues a game of that score in a board full but for one cell, and fills it: game over. */
    static void endGame(int mode, int score) throws Exception
    {
        byte[] board = new byte[81];
        // With colour (x + 2y) mod 5 no two neighbours match, so moving (7,8) into the free cell
        // (8,8) makes no line and leaves one cell for three new balls.
        for (int i = 0; i < 81; i++)
            board[i] = (byte) ((i % 9 + 2 * (i / 9)) % 5 * 18);
        board[80] = (byte) 255;
        continueSavedGame(mode, score, board);
        fireAt(7, 8);
        fireAt(8, 8);
    }

    /** A private static field, read as the game left it. */
    static Object field(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
