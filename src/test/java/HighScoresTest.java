/*
 * Checks the high-score store and its screens. The table lives in the HighScores record store as
 * records 1 to 6, each an 8-character name followed by a 6-digit score, best first. The tests run
 * in name order. Each leaves the main menu showing, and every test before d_ leaves the default
 * table in place, so d_ changes the table last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Name entry after a game, the high-score list and its online link. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoresTest extends HostTest
{
    /**
     * The six rows that ensureScoreStore writes into a new store.
     */
    static final String[] TABLE = { "ACE     000600", "BLAZE   000500", "COMET   000400", "DASH    000300",
        "EMBER   000200", "FLASH   000100" };

    @BeforeClass
    public static void startGame()
    {
        startToMainMenu();
    }

    static String[] table() throws Exception
    {
        String[] rows = new String[6];
        // The store is opened without create, so it must already exist.
        RecordStore rs = RecordStore.openRecordStore("HighScores", false);
        for (int i = 0; i < 6; i++)
            rows[i] = new String(rs.getRecord(i + 1));
        rs.closeRecordStore();
        return rows;
    }

    static void showHighScores()
    {
        choose(2);
        waitFor(() -> UiUtils.scoreLines != null, 5000);
        sleep(200);
    }

    static void backToMainMenu(int key)
    {
        press(key);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
    }

    @Test
    public void a_scorePositionsAndInsertIntoTheDefaultTable() throws Exception
    {
        RecordStore.deleteRecordStore("HighScores");
        UiUtils.ensureScoreStore(6);
        assertArrayEquals(TABLE, table());
        // 700 beats every row. 450 beats 400 but not 500, so it goes in at row 2. 400 ties with
        // row 2 and goes below it. 100 ties with the last row, which puts it below all six, so it
        // gets -1.
        assertEquals(0, UiUtils.findScorePosition("000700"));
        assertEquals(2, UiUtils.findScorePosition("000450"));
        // a score equal to a row goes below it
        assertEquals(3, UiUtils.findScorePosition("000400"));
        assertEquals(-1, UiUtils.findScorePosition("000100"));
        assertEquals(-1, UiUtils.findScorePosition("000050"));

        // The 7-character name is padded to 8, and the last row, FLASH, falls off.
        UiUtils.insertHighScore("NEW    ", "000450", 2);
        assertArrayEquals(new String[] { TABLE[0], TABLE[1], "NEW     000450", TABLE[2], TABLE[3], TABLE[4] }, table());
        // On a store that already exists, ensureScoreStore keeps the rows.
        UiUtils.ensureScoreStore(6);
        assertEquals("NEW     000450", table()[2]);
        // The default table is restored for the tests that follow.
        RecordStore.deleteRecordStore("HighScores");
        UiUtils.ensureScoreStore(6);
    }

    @Test
    public void b_highScoresListsTheSixRowsAndGoesBack() throws Exception
    {
        showHighScores();
        assertArrayEquals(TABLE, Arrays.copyOf(UiUtils.scoreLines, 6));
        backToMainMenu(RIGHT_SOFT);
        // with the system font (DF=1) the rows keep their spacing frame after frame
        BitmapFont.useSystemFont = true;
        showHighScores();
        // The line height is read twice, 200 ms apart.
        Object lineHeight = field(UiUtils.class, "scoreLineHeight");
        sleep(200);
        assertEquals(lineHeight, field(UiUtils.class, "scoreLineHeight"));
        BitmapFont.useSystemFont = false;
        backToMainMenu(FIRE);
    }

    @Test
    public void c_onlineScoresPrompt()
    {
        showHighScores();
        // the ISCORES label of res.dat shows bottom-left
        assertNotEquals(0x1E3A6E, pixel(3, 314) & pixel(4, 314) & pixel(5, 314) & pixel(6, 314));
        press(LEFT_SOFT);
        sleep(300);
        // The left soft key asks and the right soft key declines, so no request is made.
        press(RIGHT_SOFT);
        sleep(300);
        assertTrue(messages.isEmpty());
        press(LEFT_SOFT);
        sleep(300);
        // Accepting makes a platform request, which the host reports as a message.
        press(LEFT_SOFT);
        waitFor(() -> messages.size() == 1, 5000);
        assertTrue(messages.get(0).endsWith("http://localhost:8642/scores"));
        backToMainMenu(RIGHT_SOFT);

        // With ONLINE_SCORES set to "1", one left soft press makes the second request and leads
        // back to the main menu.
        UiUtils.strings.put("ONLINE_SCORES", "1");
        choose(2);
        sleep(300);
        press(LEFT_SOFT);
        waitFor(() -> messages.size() == 2 && menuShows("MAIN_MENU"), 5000);
        UiUtils.strings.remove("ONLINE_SCORES");
    }

    @Test
    public void d_aHighScoreAsksForANameAndTakesItsRow() throws Exception
    {
        // 450 ranks third, so name entry opens, and nameCharWidth above zero shows that it is up.
        endGame(1, 450);
        waitFor(() -> UiUtils.nameCharWidth > 0, 5000);
        press(UP);
        press(RIGHT);
        press(UP);
        press(FIRE);
        waitFor(() -> UiUtils.scoreLines != null, 5000);
        // The entered name takes row 2, COMET to EMBER move down one row, and FLASH drops out.
        assertArrayEquals(new String[] { TABLE[0], TABLE[1], "BC    \\ 000450", TABLE[2], TABLE[3], TABLE[4] },
            Arrays.copyOf(UiUtils.scoreLines, 6));
        backToMainMenu(FIRE);
    }
}
