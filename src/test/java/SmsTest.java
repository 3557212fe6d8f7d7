/*
 * Reads the SMS text the game prints to standard output, captured in printed. It checks the score
 * SMS offered when a mode-0 game ends and the Tell a friend message. The test methods run in name
 * order, and each ends in the main menu, with SMS_NUM put back after the test that removes it.
 * Where nothing is printed, the result line is read from pixels, since the failure text is wider
 * than the success text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The score SMS after a mode-0 game and Tell a friend, read from the SMS stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest extends HostTest
{
    @BeforeClass
    public static void startGame()
    {
        startToMainMenu();
    }

    static void toHighScoresAndMenu()
    {
        // The high scores come up after a game ends, and FIRE leaves them.
        waitFor(() -> UiUtils.scoreLines != null, 5000);
        press(FIRE);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
    }

    @Test
    public void a_scoreSmsIsSentAfterAModeZeroGame() throws Exception
    {
        endGame(0, 50);
        // smsMessage is set when the score SMS offer shows.
        waitFor(() -> MainCanvas2.smsMessage != null, 5000);
        sleep(300);
        press(LEFT_SOFT);
        // The text is BINLIFE, the score and ++, followed by the four hex digits that
        // Checksum.compute gives for that text.
        String text = "BINLIFE50++";
        // The number comes from the SMS_NUM property.
        waitFor(() -> printed.toString().contains("SMS to 5550100: " + text + Checksum.compute(text)), 5000);
        press(RIGHT_SOFT);
        toHighScoresAndMenu();
    }

    @Test
    public void b_continueSkipsTheScoreSmsAndNoSmsNumOffersNone() throws Exception
    {
        printed.reset();
        MainCanvas2.smsMessage = null;
        endGame(0, 0);
        waitFor(() -> MainCanvas2.smsMessage != null, 5000);
        sleep(300);
        // The right soft key passes over the offer, and nothing is sent.
        press(RIGHT_SOFT);
        toHighScoresAndMenu();

        MainCanvas2.smsMessage = null;
        // With no SMS_NUM, the game ends with no offer and prints no SMS.
        UiUtils.strings.remove("SMS_NUM");
        endGame(0, 0);
        toHighScoresAndMenu();
        assertNull(MainCanvas2.smsMessage);
        assertFalse(printed.toString().contains("SMS to"));
        UiUtils.strings.put("SMS_NUM", "5550100");
    }

    /** Tell a friend, Yes, and the number typed in the TextBox confirmed with its Yes command. */
    static void tellAFriend(String number)
    {
        choose(7);
        sleep(300);
        press(LEFT_SOFT);
        waitFor(() -> Display.getDisplay(MainCanvas2.midlet).getCurrent() instanceof TextBox, 5000);
        TextBox box = (TextBox) Display.getDisplay(MainCanvas2.midlet).getCurrent();
        box.setString(number);
        // handleTextInput is called directly with a command labelled YES, of type BACK and
        // priority 1.
        MainCanvas2.midlet.game.handleTextInput(new Command(UiUtils.getString("YES"), Command.BACK, 1), box);
        sleep(500);
    }

    /** True where the result line shows text at x: SMS_FAIL is far wider than SMS_OK. */
    static boolean textAt(int x)
    {
        // Rows 140 to 169 of column x, where any pixel that differs from the background counts as
        // text.
        for (int y = 140; y < 170; y++)
            if (pixel(x, y) != 0x1E3A6E)
                return true;
        return false;
    }

    @Test
    public void c_tellAFriendSendsTellTxtToTheNumber()
    {
        printed.reset();
        tellAFriend("5550123");
        waitFor(() -> printed.toString().contains("SMS to 5550123: " + UiUtils.getString("TELL_TXT")), 5000);
        // The success message reaches x 120 but not x 50.
        assertTrue(textAt(120));
        assertFalse(textAt(50));
        press(RIGHT_SOFT);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
    }

    @Test
    public void d_tellAFriendWithNoNumberFails()
    {
        printed.reset();
        tellAFriend("");
        // Only the wider failure message reaches x 50, and no SMS is printed.
        assertTrue(textAt(50));
        assertFalse(printed.toString().contains("SMS to"));
        press(RIGHT_SOFT);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
    }

    @Test
    public void e_tellAFriendNoReturnsToTheMenu()
    {
        choose(7);
        sleep(300);
        // The right soft key answers No.
        press(RIGHT_SOFT);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
    }

    @Test
    public void f_aChangedTextGetsAnotherChecksum()
    {
        // The same text always gives the same digits. Each step multiplies by 31, so characters
        // are weighted by position, and swapping 1 and 2 gives different digits here.
        assertEquals(Checksum.compute("BINLIFE120++"), Checksum.compute("BINLIFE120++"));
        assertNotEquals(Checksum.compute("BINLIFE120++"), Checksum.compute("BINLIFE121++"));
        assertNotEquals(Checksum.compute("BINLIFE120++"), Checksum.compute("BINLIFE210++"));
    }
}
