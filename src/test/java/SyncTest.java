import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sync scores against the stand-in score server on a free local port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncTest extends HostTest
{
    static String script;

    @BeforeClass
    public static void startGameAndServer() throws Exception
    {
        // Port 0 lets the system choose a free port; the socket is closed so the score server can
        // bind that same port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        ScoreServer.start(port);
        script = "http://localhost:" + port + "/scores?game=binlife";
        // the server already holds two rows
        HttpURLConnection held = (HttpURLConnection) new URL(script + "&n0=ZED____&s0=900&n1=ACE____&s1=650").openConnection();
        // Reading the whole reply makes sure the server merged the two rows before the game
        // starts.
        InputStream in = held.getInputStream();
        while (in.read() != -1)
            ;
        in.close();
        startToMainMenu();
    }

    static void syncScores()
    {
        // 6 is the Sync scores value in the main menu.
        choose(6);
        sleep(300);
        press(LEFT_SOFT);
    }

    @Test
    public void a_syncPostsTheTableAndTakesTheServersMerge() throws Exception
    {
        // The game posts to whatever address SCRIPT holds, so it must be set before syncing.
        UiUtils.strings.put("SCRIPT", script);
        // a Squares row and a Double score row, whose mode marks go into the address
        UiUtils.insertHighScore("SQ    \\", "000550", 1);
        UiUtils.insertHighScore("DB    #", "000450", 3);
        syncScores();
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
        assertArrayEquals(new String[] { "ZED     000900", "ACE     000650", "ACE     000600", "SQ    \\ 000550",
            "BLAZE   000500", "DB    # 000450" }, HighScoresTest.table());
        // the game goes on after the host showed its canvas again
        press(DOWN);
        waitFor(() -> UiUtils.menuValues[UiUtils.menuIndex] == 7, 2000);
    }

    @Test
    public void b_noServerShowsErrAndKeepsTheTable() throws Exception
    {
        String[] table = HighScoresTest.table();
        // The port is free when chosen and closed before syncing, so nothing listens there.
        ServerSocket socket = new ServerSocket(0);
        UiUtils.strings.put("SCRIPT", "http://localhost:" + socket.getLocalPort() + "/scores?game=binlife");
        socket.close();
        syncScores();
        // ERR waits for the right soft key
        sleep(1500);
        // No menu labels means the ERR screen is up rather than a menu.
        assertTrue(UiUtils.menuLabels == null);
        press(RIGHT_SOFT);
        waitFor(() -> menuShows("MAIN_MENU"), 5000);
        assertArrayEquals(table, HighScoresTest.table());
    }
}
