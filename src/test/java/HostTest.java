import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.app.Headless;

/**
 * Starts BinLife in-process in MicroEmulator's headless host (one MIDlet per JVM:
 * surefire forks a JVM per test class) and plays it through its keys.
 */
public abstract class HostTest
{
    static final int UP = '2', LEFT = '4', FIRE = '5', RIGHT = '6', DOWN = '8', LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start(int width, int height, String jad)
    {
        final String[] args = { "--usesystemclassloader", "--resizableDevice", "" + width, "" + height,
            "--propertiesjad", jad, "BinLifeMidlet" };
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

    /** True while the menu on screen starts with the first item of res.dat's menu KEY. */
    static boolean menuShows(String key)
    {
        String[] labels = UiUtils.menuLabels;
        String first = UiUtils.getString(key);
        return labels != null && labels[0].equals(first.substring(2, first.indexOf('$')));
    }

    /** Moves the menu cursor down to the item of that value and fires it. */
    static void choose(int value)
    {
        while (UiUtils.menuValues[UiUtils.menuIndex] != value)
            press(DOWN);
        press(FIRE);
    }

    /** A pixel of what the game last drew. */
    static int pixel(int x, int y)
    {
        try
        {
            Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
            buffer.setAccessible(true);
            int[] rgb = new int[1];
            ((Image) buffer.get(MainCanvas2.midlet.game)).getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xFFFFFF;
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }
}
