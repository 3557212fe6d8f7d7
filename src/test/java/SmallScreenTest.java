import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SmallScreenTest extends HostTest
{
    @Test
    public void screenUnder209x217ShowsError0x0000()
    {
        // Width 176 is under 209, so the size check fails even though 220 is over 217; each test
        // class gets its own JVM, so this start can use its own size.
        start(176, 220, "binlife.jad");
        // showError paints the screen blue and waits for a key; nothing of the game is loaded
        waitFor(() -> MainCanvas.screenWidth2 == 176 && pixel(100, 200) == 0x0000FF, 10000);
        assertNull(UiUtils.strings.get("MAIN_MENU"));
        assertNull(MainCanvas.soundManager);
    }
}
