/*
 * Runs one game session on a fixed 240x320 view placed inside the canvas. The constructor
 * translates and clips the graphics to that view, draws a loading bar while the images load, and
 * then blacks out the saved canvas clip. runGame drives a BallMatchBoard frame by frame, passing
 * through showGameMenu on each frame, and either restarts or returns according to the menu choice.
 * Level, score, save flag, mode and board bytes persist in the "AutoSave" record store through
 * loadAutoSave and saveAutoSave, which share one byte layout. The game over and high score screens
 * draw on the same panel image, with a filled rectangle used when that image cannot be loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements BoardGame
{
  /**
   * Results of showGameMenu and runGame; RESULT_NONE is returned for a menu id that matches no
   * case, and it ends both loops in runGame.
   */
  public static int RESULT_MENU = 1, RESULT_CONTINUE = 2, RESULT_RESTART = 3;
  public static int RESULT_NONE = -1;

  /**
   * Only bounds[1] (the top of the visible area in view coordinates) and bounds[3] (its height)
   * are set; clipRect is the canvas clip saved on entry, which dispose restores.
   */
  private int bounds[] = new int[4], clipRect[];

  private int viewWidth, viewHeight;
  private Graphics graphics;

  private BitmapFont font;

  // interface sprites
  private Image images[] = new Image[2];

  /**
   * A saveFlag of 0 makes saveAutoSave delete the store instead of writing it; runGame sets it to
   * 0 once the board reports game over.
   */
  public int level, score, saveFlag;
  // saved board state
  private byte boardState[] = null;

  // game canvas instance
  public static MainCanvas2 canvas;

  // flags
  private boolean paused;

  /**
   * Stored in the save record, turned into a mark on high score names, and mode 0 also sends the
   * score by SMS.
   */
  private int mode;

  public GameScreen(MainCanvas2 mc, Graphics g, byte options[], BitmapFont pFont, int playMode) throws Exception
  {
    canvas = mc;
    graphics = g;
    font = pFont;

    mode = playMode;

    paused = false;
    int canvasWidth = canvas.getWidth();
    int canvasHeight = canvas.getHeight();

    level = 0;
    saveFlag = 1;
    score = 0;

    clipRect = UiUtils.saveClip(g, true);

    viewWidth = 240;
    viewHeight = 320;
    // The view is centred horizontally. For a 400-pixel-high canvas posY = (400-320)/2 = 40; for
    // heights from 278 to 319 posY stays 0; for 260, posY = 260-278 = -18, which shifts the view
    // up 18 pixels.
    int posX = (canvasWidth - viewWidth) / 2, posY = 0;
    if (canvasHeight >= viewHeight)
    {
      posY = (canvasHeight - viewHeight) / 2;
    }
    else
    {
      if (canvasHeight < 240 + 38)

        posY = canvasHeight - (240 + 38);
    }

    // When the canvas is shorter than the view, only the rows from -posY down to canvasHeight can
    // be seen, so for a height of 260 this gives top 18 and height 260.
    if (viewHeight <= canvasHeight)
    {
      bounds[1] = 0;
      bounds[3] = viewHeight;
    }
    else
    {
      bounds[1] = -posY;
      bounds[3] = canvasHeight;
    }

    // The current translation is subtracted so that the origin ends up at exactly (posX, posY),
    // whatever translation the graphics already had.
    g.translate(posX - g.getTranslateX(), posY - g.getTranslateY());
    g.setClip(0, 0, viewWidth, viewHeight);

    // load resources
    loadResources();

    // The view clip is saved, the saved canvas clip is filled with black, and the view clip is
    // then put back so that later drawing stays inside the view.
    int viewClip[] = UiUtils.saveClip(g, true);
    UiUtils.restoreClip(g, clipRect);
    g.setColor(0x000000);
    g.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    UiUtils.restoreClip(g, viewClip);
  }

  /**
   * Restores the clip taken in the constructor and drops the image references; the font and
   * graphics are left in place.
   */
  public final void dispose()
  {
    UiUtils.restoreClip(graphics, clipRect);

    // dispose resources and set values to null
    if (images != null)
    {
      for (int i = 0; i < images.length; i++)
        images[i] = null;
    }
  }

  /**
   * The bar spans three quarters of the view and starts at one eighth of its width: for a width of
   * 240 it starts at x 30 and fills 60, 120 and then 180 pixels in red, flushing after each step
   * so that progress shows between the image loads.
   */
  private void loadResources() throws Exception
  {
    int barWidth = viewWidth * 3 / 4;
    font.drawText(graphics, UiUtils.getString("LOADING"), (viewWidth / 2), (viewHeight * 2) / 3 - 3,
        Graphics.HCENTER | Graphics.BOTTOM);
    graphics.setColor(0xFFFFFF);
    graphics.fillRect((viewWidth / 8) - 1, ((viewHeight * 2) / 3) - 1, barWidth + 2, 9 - 1);
    graphics.setColor(0xFF0000);

    canvas.flushGraphics();
    // create images
    images[0] = Image.createImage("/Cursor.png");
    images[1] = Image.createImage("/SoftKeyTri.png");
    graphics.fillRect((viewWidth / 8), (viewHeight * 2) / 3, barWidth * 1 / 3, 6);

    canvas.flushGraphics();
    graphics.fillRect((viewWidth / 8), (viewHeight * 2) / 3, barWidth * 2 / 3, 6);

    canvas.flushGraphics();
    graphics.fillRect((viewWidth / 8), (viewHeight * 2) / 3, barWidth, 6);

    canvas.flushGraphics();
    graphics.setColor(0xFFFFFF);

    // free heap
    System.gc();
    // Copying the paused flag into keyHit means that if the canvas is paused when loading ends,
    // the first frame of runGame opens the game menu.
    canvas.keyHit = canvas.paused;
  }

  /**
   * Returns CONTINUE at once unless a key hit is flagged. Otherwise it draws the board with the
   * menu panel over it and runs a blocking menu loop at 50 ms per frame until an item is chosen.
   */
  private int showGameMenu(BallMatchBoard board)
  {
    if (!canvas.keyHit) return GameScreen.RESULT_CONTINUE;

    Image image = null;
    // These are the menu sizes used when the panel image is missing; with the image they come from
    // its size, and the width is narrowed by a further 10 when screenWidth2 is over 200.
    int imageWidth = 120, imageHeight = 112 + 4;
    if ((image = UiUtils.loadImage("/PauseMenuBack")) != null)
    {
      imageWidth = image.getWidth() - 2;
      imageHeight = image.getHeight();
      if (MainCanvas.screenWidth2 > 200) imageWidth -= 10;
    }

    AnimatedSprite highlight = null;
    try
    {
      highlight = new AnimatedSprite("/MenuHighlight.png", 1, 1);
    }
    catch (Exception e)
    {
      // If the highlight sprite fails to load, an error is shown and RESULT_MENU is returned, so
      // runGame exits to the menu.
      UiUtils.showError(canvas, graphics, UiUtils.ERROR_RES_LOAD, e.toString());
      return GameScreen.RESULT_MENU;
    }

    // draw playground
    board.resetCells();
    board.paintBoard(graphics);
    board.paintNext(graphics, score, canvas.getHeight() < 240 + 38 ? 1 : 0);

    if (image != null) graphics.drawImage(image, (viewWidth / 2), 171, Graphics.HCENTER | Graphics.VCENTER);
    else
    {
      graphics.setColor(0xDCE3FF);
      graphics.fillRect((viewWidth / 2) - 61, 113, 122, 116);
    }
    int menuBackClip[] = UiUtils.saveClip(graphics, false);

    UiUtils.initMenu(UiUtils.getString("GAME_MENU"), 0, (viewWidth / 2), 171, imageWidth, imageHeight,
        Graphics.HCENTER | Graphics.VCENTER, 20, MainCanvas.fonts[1], -1, 9, highlight,
        highlight.getHeight(), 4);

    int menuId;
    // show select menu
    do
    {
      // updateMenu returns -1 until an item is chosen, and that keeps the loop running.
      menuId = UiUtils.updateMenu(canvas.getKeyStates());

      int rect[] = null;
      // When a highlight rectangle is reported, the panel is repainted clipped to it, which clears
      // the old highlight before drawMenu draws again; the clip of the whole menu area is then
      // restored.
      if ((rect = UiUtils.getMenuHighlightRect()) != null)
      {
        UiUtils.restoreClip(graphics, rect);

        if (image != null) graphics.drawImage(image, (viewWidth / 2), 171, Graphics.HCENTER | Graphics.VCENTER);
        else
        {
          graphics.setColor(0xDCE3FF);
          graphics.fillRect((viewWidth / 2) - 61, 113, 122, 116);
        }

        UiUtils.restoreClip(graphics, menuBackClip);
      }

      UiUtils.drawMenu(graphics, false);

      canvas.waitFrame(50);
      canvas.flushGraphics();
    } while (menuId == -1);

    UiUtils.releaseMenu();

    // free memory
    System.gc();

    // Clearing keyHit makes the following calls return CONTINUE until another key hit is flagged.
    canvas.keyHit = false;

    switch (menuId)
    {
      case 0 :
        {
          board.resetCells();
          return GameScreen.RESULT_CONTINUE;
        }
      case 1 :
        return GameScreen.RESULT_RESTART;
      case 2 :
        return GameScreen.RESULT_MENU;
    }

    return GameScreen.RESULT_NONE;
  }

  /**
   * Record 1 holds the level, the save flag, the score as three bytes with the low byte first, the
   * mode, and then the board bytes. For example, score bytes 0x39, 0x30, 0x00 give 0x3039 = 12345.
   * An empty store still returns true and leaves the fields unchanged, while a store that is
   * missing or unreadable resets the fields and returns false.
   */
  public final boolean loadAutoSave()
  {
    try
    {
      RecordStore recordStore = RecordStore.openRecordStore("AutoSave", false);
      // read values
      if (recordStore.getNumRecords() != 0)
      {
        byte recordData[] = recordStore.getRecord(1);
        int p = 0;
        level = recordData[p++] & 0xFF;
        saveFlag = recordData[p++] & 0xFF;
        score = (recordData[p++] & 0xFF) | ((recordData[p++] & 0xFF) << 8) | ((recordData[p++] & 0xFF) << 16);
        mode = recordData[p++] & 0xFF;

        // Everything after the six header bytes is copied as the board state, which runGame then
        // passes to loadState.
        boardState = new byte[recordData.length - p];
        for (int i = p; i < recordData.length; i++)
        {
          boardState[i - p] = recordData[i];
        }
      }
      // close record store
      recordStore.closeRecordStore();
      return true;
    }
    catch (Exception e)
    {
      boardState = null;
      level = 0;
      saveFlag = 1;
      score = 0;
    }
    return false;
  }

  public final boolean saveAutoSave()
  {
    // With no game to keep, the store is deleted, a failed delete is ignored, and the method still
    // returns true.
    if (saveFlag == 0)
      try
      {
        RecordStore.deleteRecordStore("AutoSave");
      }
      catch (Exception e1)
      {
      }
    else
      try
      {
        // boardState must already be set by runGame; if it is null, the exception is caught and
        // false is returned.
        byte recordData[] = new byte[6 + boardState.length];

        int p = 0;
        recordData[p++] = (byte) (level & 0xFF);
        recordData[p++] = (byte) (saveFlag & 0xFF);
        // Only three score bytes are written, so scores up to 16777215 fit, and runGame caps the
        // score at 999999.
        recordData[p++] = (byte) (score & 0xFF);
        recordData[p++] = (byte) ((score >> 8) & 0xFF);
        recordData[p++] = (byte) ((score >> 16) & 0xFF);
        recordData[p++] = (byte) (mode & 0xFF);

        for (int i = 0; i < boardState.length; i++)
        {
          recordData[i + p] = boardState[i];
        }

        // The record with id 1 is added when the store is empty and overwritten otherwise, and the
        // finally block closes the store even when the write fails.
        RecordStore recordStore = RecordStore.openRecordStore("AutoSave", true);
        try
        {
          // write values
          if (recordStore.getNumRecords() == 0) recordStore.addRecord(recordData, 0, recordData.length);
          else recordStore.setRecord(1, recordData, 0, recordData.length);
        }
        finally
        {
          // close record store
          recordStore.closeRecordStore();
        }
      }
      catch (Exception e)
      {
        return false;
      }

    return true;
  }

  // shows game over screen
  public final void showGameOver()
  {
    // draw game panel image
    Image image = null;
    // Draws the panel and the game over text, flushes the screen, plays sound 5 once, and then
    // calls enableSoftKey(5000, true).
    if ((image = UiUtils.loadImage("/PauseMenuBack")) != null)
    {
      graphics.drawImage(image, (viewWidth / 2), 171, Graphics.HCENTER | Graphics.VCENTER);
    }
    else
    {
      graphics.setColor(0xDCE3FF);
      graphics.fillRect((viewWidth / 2) - 61, 113, 122, 116);
    }

    font.drawText(graphics, UiUtils.getString("GAME_OVER"), viewWidth / 2, 171,
        Graphics.HCENTER | Graphics.TOP);
    canvas.flushGraphics();
    // play sound
    MainCanvas.soundManager.play(5, 1);
    canvas.enableSoftKey(5000, true);
  }

  // asks the player for entering its nick name
  public final void submitScore()
  {
    String newName = null;
    String scoreText;
    int position;

    // When online scores are enabled, the local high score table is skipped entirely, and only
    // mode 0 sends the score.
    if (UiUtils.getInt("ONLINE_SCORES", 0) == 1)
    {
      if (mode == 0) canvas.sendScoreSms(score, font);
      return;
    }

    // get score string
    scoreText = "00000";
    if (score >= 10) scoreText = "0000";
    if (score >= 100) scoreText = "000";
    if (score >= 1000) scoreText = "00";
    if (score >= 10000) scoreText = "0";
    if (score >= 100000) scoreText = "";
    scoreText += score;

    // find score position
    position = UiUtils.findScorePosition(scoreText);

    // The name gets a mark for the mode, either '#' for mode 3 or the character with code 91 +
    // mode, so that table entries show which mode scored them.
    String modeMark = "#";
    if (mode != 3) modeMark = "" + (char) (91 + mode);

    // draw new highscore screen
    if (position != -1)
    {
      canvas.keyReleased(0);
      int clipRect[] = UiUtils.saveClip(graphics, false);

      Image image = UiUtils.loadImage("/PauseMenuBack");
      MainCanvas.soundManager.play(8, 1);

      if (image != null) graphics.drawImage(image, (viewWidth / 2), 171, Graphics.HCENTER | Graphics.VCENTER);
      else
      {
        graphics.setColor(0xDCE3FF);
        graphics.fillRect((viewWidth / 2) - 61, 113, 122, 116);
      }

      if (BitmapFont.useSystemFont)
      {
        font.drawText(graphics, UiUtils.getString("ENTER_1"), viewWidth / 2,
            117, Graphics.HCENTER | Graphics.TOP);
        font.drawText(graphics, UiUtils.getString("ENTER_2"), viewWidth / 2,
            117 + font.getLineHeight() + 2, Graphics.HCENTER | Graphics.TOP);
        font.drawText(graphics, UiUtils.getString("ENTER_5"), viewWidth / 2,
            171 + font.getLineHeight() + 8, Graphics.HCENTER
                | Graphics.TOP);
      }
      else
      {
        font.drawText(graphics, UiUtils.getString("ENTER_1"), viewWidth / 2, 150,
            Graphics.HCENTER | Graphics.BOTTOM);
        font.drawText(graphics, UiUtils.getString("ENTER_2"), viewWidth / 2, 160,
            Graphics.HCENTER | Graphics.BOTTOM);
        font.drawText(graphics, UiUtils.getString("ENTER_3"), viewWidth / 2, 170,
            Graphics.HCENTER | Graphics.BOTTOM);
        font.drawText(graphics, UiUtils.getString("ENTER_4"), viewWidth / 2, 182,
            Graphics.HCENTER | Graphics.TOP);
        font.drawText(graphics, UiUtils.getString("ENTER_5"), viewWidth / 2, 192,
            Graphics.HCENTER | Graphics.TOP);
      }

      UiUtils.initNameEntry((viewWidth / 2), 171, Graphics.HCENTER | Graphics.TOP, 6, font, 0, 0xFF);
      // The clip is narrowed to the row holding the name, so each frame's panel redraw repaints
      // only that row before drawName.
      if (BitmapFont.useSystemFont) graphics.setClip(0, 171, viewWidth, font.getLineHeight() + 2);
      else graphics.setClip(0, 171, viewWidth, 10);
      do
      {
        if (image != null)
        {
          graphics.drawImage(image, (viewWidth / 2), 171, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
          graphics.setColor(0xDCE3FF);
          graphics.fillRect((viewWidth / 2) - 61, 113, 122, 116);
        }

        // updateName returns null while the player is still editing, so the loop runs at 50 ms per
        // frame until a name is confirmed.
        newName = UiUtils.updateName(canvas.getKeyStates());
        UiUtils.drawName(graphics);

        canvas.waitFrame(50);
        canvas.flushGraphics();
      } while (newName == null);

      UiUtils.restoreClip(graphics, clipRect);
      UiUtils.insertHighScore(newName + modeMark, scoreText, position);

    }

    // In mode 0 the score is also sent by SMS, whether or not it reached the local table.
    if (mode == 0) canvas.sendScoreSms(score, font);
  }

  public final int runGame() throws Exception
  {
    int result;

    boolean smallScreen = canvas.getHeight() < 240 + 38;

    // create board distributor
    BallMatchBoard board = new BallMatchBoard(viewWidth, viewHeight, bounds, level, mode, images, font, paused);

    do
    {
      // show and play game
      board.loadState(boardState);

      // paint playground
      board.paintBoard(graphics);

      do
      {
        // show game menu
        result = showGameMenu(board);

        if (result == GameScreen.RESULT_CONTINUE)
        {
          board.paintCells(graphics);
          board.handleKeys(canvas.getKeyStates());
          // Points gained in each tick add to the score, and the total is capped at 999999 so that
          // it still fits six digits and three save bytes.
          score += board.tick();
          if (score > 999999) score = 999999;
          board.paintBoard(graphics);
          board.paintPath(graphics);
          board.paintCursor(graphics);
          board.paintNext(graphics, score, smallScreen ? 1 : 0);
          board.paintHint(graphics);

          canvas.waitFrame(50);
          canvas.flushGraphics();
        }
      } while (result == GameScreen.RESULT_CONTINUE && !board.gameOver);

      // remove played data
      boardState = null;

      // handle result
      if (result == GameScreen.RESULT_RESTART) score = 0;
    } while (result == GameScreen.RESULT_RESTART);

    // save current board state
    boardState = board.saveState();
    if (board.gameOver) saveFlag = 0;
    return result;
  }
}
