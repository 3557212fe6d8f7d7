/*
 * Plays sound resources from a low-priority background thread. play picks a Player from the cache,
 * or loads a new one, stores it as nextPlayer and sets pending; run checks every 10 ms and starts
 * it. Players are kept in a four-slot round-robin cache and loaded by trying four audio formats in
 * turn. Looping works through the listener: when the current player ends or stops, the same player
 * is queued again while loops remain. The static enabled flag gates both play and the looping.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements Runnable, PlayerListener
{
  // current played music
  private Player currentPlayer;
  private Player nextPlayer;
  private volatile boolean pending = false;
  /**
   * The number of plays still to run; -1 means the sound loops forever.
   */
  private int loopsLeft = 1;
  // monitor thread
  private volatile boolean running;
  private Thread playerThread;
  // player cache vars
  private int cacheIds[], cacheIndex = 0;
  private Player playerCache[];
  // resources
  private String resourceNames[];
  // play music
  public static boolean enabled = false;

  public MusicPlayer(String resourceNames[])
  {
    this.resourceNames = resourceNames;
    playerCache = new Player[4];
    cacheIds = new int[4];
    running = true;

    playerThread = new Thread(this);
    playerThread.setPriority(Thread.MIN_PRIORITY);
    playerThread.start();
  }

  public final void run()
  {
    while (running)
    {
      if (pending)
      {
        // pending is cleared only once a start succeeds, so a failed prefetch or start is retried
        // on the next 10 ms pass.
        if (startPlayer(nextPlayer)) pending = false;
      }

      Thread.yield();

      try
      {
        Thread.sleep(10);
      }
      catch (InterruptedException ie)
      {
      }
    }
  }

  public final void playerUpdate(Player player, String event, Object eventData)
  {
    if (!enabled) return;

    // was event fired by currently playing player?
    if (player != currentPlayer) return;

    // music ended?
    if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED))
    {
      // repeat music?
      if (loopsLeft == -1 || --loopsLeft > 0)
      {
        try
        {
          nextPlayer = player;
          pending = true;
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  private Player loadPlayer(String name)
  {
    String extensions[] =
    { ".mid", ".amr", ".wav", ".mmf" };
    String mimeTypes[] =
    { "audio/midi", "audio/amr", "audio/x-wav", "audio/mmf" };

    Player pl = null;
    // The formats are tried in order, and the first stream that creates and realizes a player
    // wins; if none works, null is returned.
    for (int p = 0; pl == null && p < mimeTypes.length; p++)
    {
      try
      {
        pl = Manager.createPlayer(this.getClass().getResourceAsStream(name + extensions[p]), mimeTypes[p]);
        pl.realize();
      }
      catch (Exception e)
      {
        pl = null;
      }
    }

    return pl;
  }

  private Player getCachedPlayer(int resId)
  {
    // look for resource in cache
    for (int p = 0; p < 4 && playerCache[p] != null; p++)
      if (cacheIds[p] == resId)
      {
        return playerCache[p];
      }

    // try to load player from resource
    Player pl;
    if ((pl = loadPlayer(resourceNames[resId])) != null)
    {
      releasePlayer(playerCache[cacheIndex]);
      playerCache[cacheIndex] = pl;
      cacheIds[cacheIndex] = resId;
      cacheIndex++;
      if (cacheIndex == 4) cacheIndex = 0;
    }

    return pl;
  }

  public final void play(int resourceId, int loops)
  {
    if (!enabled || resourceId < 0) return;
    nextPlayer = getCachedPlayer(resourceId);
    // music already started?
    if (currentPlayer != null && currentPlayer.getState() == Player.STARTED && currentPlayer == nextPlayer)
    {
      return;
    }
    if (nextPlayer != null)
    {
      loopsLeft = loops;
      pending = true;
    }
  }

  private boolean startPlayer(Player pl)
  {
    // The current player is released first. When the listener requeues the same player, this
    // deallocates it, and it is then prefetched again.
    stop();

    // prefetch player
    try
    {
      pl.prefetch();
    }
    catch (Exception me)
    {
      return false;
    }

    // start player
    try
    {
      // The listener is added only when more than one play is needed, so a single play ends
      // without being queued again.
      if (loopsLeft == -1 || loopsLeft > 1)
      {
        pl.addPlayerListener(this);
      }
      pl.start();
      currentPlayer = pl;
    }
    catch (MediaException me)
    {
      // The failed player is made current so that stop releases it.
      currentPlayer = pl;
      stop();
      return false;
    }

    return true;
  }

  public final void stop()
  {
    releasePlayer(currentPlayer);
    currentPlayer = null;
  }

  private void releasePlayer(Player player)
  {
    if (player == null) return;

    // remove from listener list so Player can dellocate itself
    player.removePlayerListener(this);

    if (player.getState() == Player.STARTED)
    {
      try
      {
        player.stop();
      }
      catch (MediaException me2)
      {
      }
    }

    // A player stopped from STARTED goes back to PREFETCHED, which is why it is checked after the
    // stop call and deallocated.
    if (player.getState() == Player.PREFETCHED)
      player.deallocate();
  }

  public final void shutdown()
  {
    stop();
    // Clearing running ends the run loop after its current pass.
    running = false;
    playerCache = null;
    cacheIds = null;
    playerThread = null;
  }

  public final void setThreadPriority(String priorityName)
  {
    int priority;
    if (priorityName.equals("NORM_PRIORITY"))
    {
      priority = Thread.NORM_PRIORITY;
    }
    else if (priorityName.equals("MIN_PRIORITY"))
    {
      priority = Thread.MIN_PRIORITY;
    }
    else if (priorityName.equals("MAX_PRIORITY"))
    {
      priority = Thread.MAX_PRIORITY;
    }
    else
    {
      return;
    }
    // Names other than the three recognised ones are ignored, and the thread keeps its current
    // priority.
    playerThread.setPriority(priority);
  }
}
