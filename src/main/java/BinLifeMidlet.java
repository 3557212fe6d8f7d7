/*
 * MIDlet entry point: each start runs Setup.init, shows the MainCanvas and resumes it, and pausing
 * pauses that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BinLifeMidlet extends MIDlet
{
  private Display display = Display.getDisplay(this);

  public MainCanvas game = new MainCanvas(this);

  public void startApp()
  {
    Setup.init(this);
    display.setCurrent(game);
    game.resume();
  }

  public void pauseApp()
  {
    game.pause();
  }

  public void destroyApp(boolean unconditional)
  {

  }
}
