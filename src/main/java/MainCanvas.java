import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas of the game.
 */
public final class MainCanvas extends MainCanvas2 implements BoardGame, Runnable
{
    /**
     * Called every time this screen is activated.
     */
    public final void showNotify()
    {
        // Resume
        resume();
    }
    
    /**
     * Called every time this screen is deactivated.
     */
    public final void hideNotify()
    {
        // Pause the game (MicroEmulator also calls this after setCurrent of the canvas already shown)
        if (!isShown())
            pause();
    }

    
    /**
     * Clears the paused state.
     */
    public final void resume()
    {
        // Clear paused flag
        paused = false;
    }
    
    /**
     * Pause the game.
     */
    public final void pause()
    {
        // Set paused flags
        paused = true;
        keyHit = true;
        
        // The player does not exist before loadResources creates it, and shutdown sets it back to
        // null.
        if (soundManager != null)
            soundManager.stop();
    }
    
    /**
     * Constructor.
     * 
     * @param midlet The MIDlet.
     */
    public MainCanvas(BinLifeMidlet midlet)
    {
        // Backup game reference
        super.midlet = midlet;

        // Start rendering
        gameThread = new Thread(this);
        // run() drives the whole app from here: startup, menus, games and finally shutdown. midlet
        // is set first because run and the static helpers read it.
        gameThread.start();
    }
    
    public final void run()
    {
        // Main menu cycle
        try
        {
            // Wait
            super.waitFrame(10);
            
            // Reset graphics state
            graphics = getGraphics();
            // The size is sampled ten times, about 20 ms apart, with a white frame flushed each
            // time. The largest width and height seen are kept, so a size that grows after the
            // canvas is shown is still picked up.
            screenWidth2 = getWidth();
            screenHeight2 = getHeight();
            for (int i = 0; i < 10; ++i)
            {
                screenWidth2 = Math.max(screenWidth2, getWidth());
                screenHeight2 = Math.max(screenHeight2, getHeight());
                // Any translation left on the graphics is cleared so the fill starts at the real
                // origin.
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                graphics.setClip(0, 0, screenWidth2, screenHeight2);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                flushGraphics();
                super.waitKeyTimeout(20, false);
            }
            centerX = screenWidth2 >> 1;
            centerY = screenHeight2 >> 1;
            
            // Check resolution
            if (screenWidth2 >= 209 && screenHeight2 >= 217)
            {
                // Init
                loadOptions();

                // Load logo
                if (loadResources() && startMusic())
                {
                    // Display menu
                    showMainMenu();
                }
            }
            else
            {
                // Resolution is too small
                UiUtils.showError(this, graphics, UiUtils.ERROR_RESOLUTION, null);
            }
        }
        catch (Exception e)
        {
            // Got error
            UiUtils.showError(this, graphics, UiUtils.ERROR_GENERIC, e.toString());
        }

        // Shutdown
        shutdown();
    }

    /**
     * Shuts down the game.
     */
    private static void shutdown()
    {
        // Close music player
        if (soundManager != null)
        {
            // This runs at the end of run and from runGame when a game ends with RESULT_NONE. The
            // player is nulled so a later pause does not touch the closed player.
            soundManager.shutdown();
            soundManager = null;
        }

        // Notify the app
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * Loads sounds and images.
     *
     * @return True on success.
     */
    private boolean loadResources()
    {
        // Sound file names
        String[] soundFiles =
        {
            "/Select",
            "/No",
            "/Inc",
            "/Dec",
            "/Move",
            "/Defeat",
            "/Logo",
            "/Menu",
            "/Victory",
        };

        // The order of soundFiles is the index passed to play: 6 is "/Logo" and 7 is "/Menu". Any
        // failure below shows ERROR_INIT.
        try
        {
            Image image;

            // Load provider logo
            image = UiUtils.loadImage("/prov");
            if (image != null)
            {
                // Display the image
                graphics.setColor(UiUtils.getInt("ProvColor", 0xFFFFFF));
                graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                graphics.drawImage(image, screenWidth2 / 2, screenHeight2 / 2, Graphics.HCENTER | Graphics.VCENTER);
                flushGraphics();
                waitKeyTimeout(1500, true);
            }

            // Load text
            UiUtils.loadStrings("/res.dat");

            // Load company logo
            image = UiUtils.loadImage("/CGLogo");
            // Strings from res.dat are loaded by now. DF = 1 gives this screen a white backdrop
            // and, further down, switches all text to the system font.
            if (image != null)
            {
                // Display the image
                graphics.setColor(UiUtils.getInt("DF", 0) == 1 ? 0xFFFFFF : 0x000000);
                graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                graphics.drawImage(image, screenWidth2 / 2, screenHeight2 / 2, Graphics.HCENTER | Graphics.VCENTER);
                flushGraphics();
                waitKeyTimeout(2000, true);
            }

            // Load game logo
            image = UiUtils.loadImage("/logo");
            if (image != null)
            {
                // Display the image
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth2, screenHeight2);
                graphics.drawImage(image, screenWidth2 / 2, screenHeight2 / 2, Graphics.HCENTER | Graphics.VCENTER);
                flushGraphics();
                waitKeyTimeout(1500, true);
            }

            // Init
            soundManager = new MusicPlayer(soundFiles);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth2, screenHeight2);

            // Load splash background
            Image splash = UiUtils.loadImage("/TitleScreen");
            graphics.drawImage(splash, screenWidth2 / 2, screenHeight2 / 2, Graphics.HCENTER | Graphics.VCENTER);
            // This is the top edge of the splash when it is shorter than the screen, else 0. A 240
            // px screen and a 200 px splash give 20, and the game logo is drawn from there. The
            // /TitleScreen image is required here.
            int offset = Math.max( (screenHeight2 - splash.getHeight()) / 2, 0);
            
            // Load game logo
            image = UiUtils.loadImage("/GameLogo");
            if (image != null)
            {
                // Display the image
                graphics.drawImage(image, screenWidth2 / 2, offset, Graphics.HCENTER | Graphics.TOP);
            }
            flushGraphics();

            // Play logo sound
            soundManager.play(6, 1);

            // Load fonts
            long start = System.currentTimeMillis();
            // Fonts load while useSystemFont is still false, so the glyph data is read even when
            // DF then switches drawing to the system font. fontOffset 3 shifts menu text for that
            // font.
            fonts[0] = BitmapFont.load(midlet, "/menu", 0, 2);
            fonts[1] = BitmapFont.load(midlet, "/txt", 0, 3);
            BitmapFont.useSystemFont = UiUtils.getInt("DF", 0) == 1;
            if (BitmapFont.useSystemFont)
            {
                fontOffset = 3;
            }

            // Load soft key layout
            useCustomLayout = UiUtils.getInt("USE_CL", 0) == 1;
            // With USE_CL set to 1 the current soft key codes are kept. Otherwise each setting
            // overrides its code, with the current value as fallback.
            if (!useCustomLayout)
            {
                // Read from settings
                leftSoftKey = UiUtils.getInt("LSK1", leftSoftKey);
                altLeftSoftKey = UiUtils.getInt("LSK2", altLeftSoftKey);
                rightSoftKey = UiUtils.getInt("RSK1", rightSoftKey);
                altRightSoftKey = UiUtils.getInt("RSK2", altRightSoftKey);
            }

            // Set sound thread priority
            soundManager.setThreadPriority(UiUtils.getString("SOUND_PRIORITY"));

            // Wait
            waitKeyTimeout(2000 - (int)(System.currentTimeMillis() - start), true);
            // The wait above keeps the splash up about 2000 ms from the start of font loading, so
            // 600 ms of loading leaves a 1400 ms wait. The logo sound is then stopped.
            soundManager.stop();
        }
        catch (Exception e)
        {
            // Show error message
            UiUtils.showError(this, graphics, UiUtils.ERROR_INIT, e.toString());
            // run then skips the menu and shuts down.
            return false;
        }

        // Run the GC
        System.gc();
        return true;
    }

    /**
     * Loads or resets game options.
     */
    private void loadOptions()
    {
        // Options are read once, and later calls keep the array in memory.
        if (options == null)
        {
            // Record 1 holds the options, with byte 0 as the music switch. Any failure, such as a
            // missing store or record, gives two zero bytes and leaves MusicPlayer.enabled
            // unchanged.
            RecordStore rs = null;
            try
            {
                // Attempt to load saved record
                rs = RecordStore.openRecordStore("Options", false);

                // Retrieve data from the store
                options = rs.getRecord(1);

                // Apply music option and close record store
                MusicPlayer.enabled = (options[0] != 0);
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
                // Generate new options
                options = new byte[2];
                options[0] = 0;
                options[1] = 0;
                
                // Close the store
                try
                {
                    // rs is still null when the store failed to open, and the exception that
                    // raises is ignored here.
                    rs.closeRecordStore();
                }
                catch (Exception e2) {}
            }
        }
    }
    
    /**
     * Starts the background music.
     * 
     * @return True on success.
     */
    private boolean startMusic()
    {
        try
        {
            UiUtils.ensureScoreStore(6);
            // Track 7 is "/Menu". runGame also calls this after every game to restart the music.
            soundManager.play(7, -1);
            return true;
        }
        catch (Exception e)
        {
            // Failure
            UiUtils.showError(this, graphics, UiUtils.ERROR_INTRO, e.toString());
            return false;
        }
    }
    
    /**
     * Shows main menu.
     * 
     * @return true if no error occured.
     */
    private boolean showMainMenu()
    {
        // Start menu cycle
        boolean resetHighScores = false;
        int lastAction = 0;
        // borders is the shared BoardGame.boardBounds array, so the values set here are what other
        // screens read.
        int[] borders = BoardGame.boardBounds;
        do
        {
            // Reset background image
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            
            // Init
            try
            {
                // Prepare image
                Image image = null;
                // Without a /MainBG image the background is a 128 by 128 solid fill.
                int imageW = 128;
                int imageH = 128;

                // Load background
                if (background == null)
                {
                    // Load menu background
                    image = UiUtils.loadImage("/MainBG");
                    if (image != null)
                    {
                        // Get image size
                        imageW = image.getWidth();
                        imageH = image.getHeight();
                    }

                    // Create menu background
                    background = Image.createImage(imageW, imageH);
                    Graphics g = background.getGraphics();
                    if (image != null)
                    {
                        // Display the image
                        g.drawImage(image, 0, 0, Graphics.LEFT|Graphics.TOP);
                    }
                    else
                    {
                        // Fill with color
                        g.setColor(0xE9ECF9);
                        g.fillRect(0, 0, imageW, imageH);
                    }
                    
                    // Load game logo
                    image = UiUtils.loadImage("/GameLogo");
                    // Without a logo, 10 px is reserved for it.
                    int logoH = 10;
                    if (image != null)
                    {
                        // Display the image
                        logoH = image.getHeight();
                    }
                    // When the background is taller than the screen, menuBounds[1] is the part cut
                    // off above the screen and menuBounds[3] the visible height. A 320 px
                    // background on a 240 px screen gives 40 and 240, so the logo drawn at
                    // menuBounds[1] sits at the screen top.
                    menuBounds[1] = Math.max( (background.getHeight() - screenHeight2) / 2, 0);
                    menuBounds[3] = Math.min(background.getHeight(), screenHeight2);

                    // Draw logo image
                    if (image != null)
                    {
                        g.drawImage(image, background.getWidth() / 2, menuBounds[1], Graphics.HCENTER | Graphics.TOP);
                    }
                    
                    // Set borders
                    borders[1] = menuBounds[1] + logoH + (screenHeight2 - background.getHeight()) / 2 + 6;
                    // borders[1] above is the screen row 6 px below the logo. A 320 px background,
                    // a 240 px screen and a 50 px logo give 40 + 50 - 40 + 6 = 56, and the height
                    // left less 8 px is 240 - 56 - 8 = 176. Both are recomputed only when the
                    // background is rebuilt.
                    borders[3] = Math.min(background.getHeight(), screenHeight2) - borders[1] - 8;
                }
                
                // Load Menu artwork
                if (highlight == null)
                {
                    // Background and highlight are cleared before each game and rebuilt here when
                    // the menu comes back.
                    highlight = new AnimatedSprite("/MenuHighlight.png", 1, 1);
                }
            }
            catch (Exception e)
            {
                // Failed to load resources
                UiUtils.showError(this, graphics, UiUtils.ERROR_INTRO, e.toString());
                return false;
            }
            
            // After a finished game, show local high scores
            if (resetHighScores && UiUtils.getInt("ONLINE_SCORES", 0) == 0)
            {
                // Show high scores
                if (showHighScores(borders))
                    return true;
                // Only the first menu pass after a finished game shows the local list.
                resetHighScores = false;
            }
            
            // Display menu
            graphics.drawImage(background, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
            // lastAction is the initial selection, so the cursor returns to the item just used.
            UiUtils.initMenu(UiUtils.getString("MAIN_MENU"), lastAction,
                screenWidth2 / 2 + 13,
                borders[1], 148, borders[3], Graphics.TOP | Graphics.HCENTER, 20,
                fonts[0], 0, fontOffset, highlight,
                fonts[0].getLineHeight(), 4);
            
            // Check vertical position
            if (screenHeight2 < 160 &&
                UiUtils.menuTextY + UiUtils.menuItemCount * UiUtils.menuItemHeight > screenHeight2)
            {
                // Reset vertical position
                UiUtils.menuTextY = screenHeight2 - UiUtils.menuItemCount * UiUtils.menuItemHeight - 5;
            }

            // updateMenu gives -1 until an item is chosen. Each frame repaints only the previous
            // highlight area from the background, then the items.
            do
            {
                // Update menu
                lastAction = UiUtils.updateMenu(getKeyStates());

                // Disable current selection
                int[] lastSelection = UiUtils.getMenuHighlightRect();
                if (lastSelection != null)
                {
                    // Restore background
                    UiUtils.restoreClip(graphics, lastSelection);
                    graphics.drawImage(background, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                }

                // Draw the menu items
                UiUtils.drawMenu(graphics, false);

                // Show and idle
                super.waitFrame(50);
                flushGraphics();
            }
            while (lastAction == -1);
            
            // Release menu
            UiUtils.releaseMenu();
            // 99 ends the main menu and so the app. The high scores and WAP items set it when
            // their screen returns true.
            switch (lastAction)
            {
                case 0: // New game
                    resetHighScores = showModeMenu(borders);
                    break;

                case 1: // Options
                    showOptions(borders);
                    break;
                    
                case 2: // High Scores
                    if (showHighScores(borders))
                        lastAction = 99;
                    break;
                    
                case 3: // Help
                    showMessage(borders, UiUtils.getString("HELP"));
                    break;

                case 4: // About
                    showAbout(borders);
                    break;
                    
                case 5: // WAP Site
                    if (launchUrl("WAP_URL"))
                        lastAction = 99;
                    break;

                case 6:
                    showDownloadScreen(fonts[1]);
                    break;

                case 7: // Tell a friend
                    askAndSendSms(fonts[1]);
                    break;
            }
        }
        while (lastAction != 99);
        return true;
    }
    
    /**
     * Shows menu for selecting the game mode.
     *
     * @param borders Game border coordinates.
     * @return true if a game ended without returning to the menu.
     */
    private boolean showModeMenu(int[] borders)
    {
        // Start menu cycle
        int lastAction = 0;
        boolean resetHighScores = false;
        boolean hasAutoRecord = false;
        // The continue entry is offered only if the AutoSave store exists, since opening it
        // without create throws otherwise.
        try
        {
            // Attempt to load saved record
            RecordStore rs = RecordStore.openRecordStore("AutoSave", false);
            
            // Close record store
            rs.closeRecordStore();
            hasAutoRecord = true;
        }
        catch (Exception e) {}

        // Display menu
        graphics.drawImage(background, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
        UiUtils.initMenu(UiUtils.getString("CHOOSE_MENU"), 0,
            screenWidth2 / 2 + 13,
            borders[1], 148, borders[3], Graphics.TOP | Graphics.HCENTER, 20,
            fonts[0], 0, fontOffset, highlight,
            highlight.getHeight(), 4);
        
        // Fix menu
        if (UiUtils.getInt("ONLINE_SCORES_ONLY", 0) == 1)
        {
            // Move last item to position 2 and shorten the menu
            UiUtils.menuLabels[2] = UiUtils.menuLabels[UiUtils.menuItemCount - 1];
            UiUtils.menuValues[2] = UiUtils.menuValues[UiUtils.menuItemCount - 1];
            // With 6 items this leaves entries 0, 1 and the former 5. Labels and values move
            // together, so each entry keeps its own value.
            UiUtils.menuItemCount -= 3;
        }

        // Check auto-save
        if (!hasAutoRecord)
        {
            // Hide auto-save item
            for (int i = 0; i < UiUtils.menuItemCount - 1; ++i)
            {
                // Dropping item 0 requires the continue entry to come first in CHOOSE_MENU. This
                // runs after the shortening above, on the shortened list.
                UiUtils.menuLabels[i] = UiUtils.menuLabels[i+1];
                UiUtils.menuValues[i] = UiUtils.menuValues[i+1];
            }
            --UiUtils.menuItemCount;
        }
        
        // Check vertical position
        if (screenHeight2 < 160 &&
            UiUtils.menuTextY + UiUtils.menuItemCount * UiUtils.menuItemHeight > screenHeight2)
        {
            // Reset vertical position
            UiUtils.menuTextY = screenHeight2 - UiUtils.menuItemCount * UiUtils.menuItemHeight - 5;
        }

        do
        {
            // Update menu
            lastAction = UiUtils.updateMenu(getKeyStates());

            // Disable current selection
            int[] lastSelection = UiUtils.getMenuHighlightRect();
            if (lastSelection != null)
            {
                // Restore background
                UiUtils.restoreClip(graphics, lastSelection);
                graphics.drawImage(background, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
                graphics.setClip(0, 0, screenWidth2, screenHeight2);
            }

            // Draw the menu items
            UiUtils.drawMenu(graphics, false);

            // Show and idle
            super.waitFrame(50);
            flushGraphics();
        }
        while (lastAction == -1);

        // Release menu
        UiUtils.releaseMenu();
        graphics.drawImage(background, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
        // Case 0 resumes the auto-save, and cases 1 to 4 start modes 0 to 3. Any result other than
        // RESULT_MENU makes the main menu show the local high scores.
        switch (lastAction)
        {
            case 0: // Continue auto-saved game
                // These are freed before the game, and the main menu rebuilds them on return.
                background = null;
                highlight = null;
                resetHighScores = (runGame(true, 0) != GameScreen.RESULT_MENU);
                break;

            case 1:
                background = null;
                highlight = null;
                resetHighScores = (runGame(false, 0) != GameScreen.RESULT_MENU);
                break;

            case 2:
                background = null;
                highlight = null;
                resetHighScores = (runGame(false, 1) != GameScreen.RESULT_MENU);
                break;

            case 3:
                background = null;
                highlight = null;
                resetHighScores = (runGame(false, 2) != GameScreen.RESULT_MENU);
                break;

            case 4:
                background = null;
                highlight = null;
                resetHighScores = (runGame(false, 3) != GameScreen.RESULT_MENU);
                break;
        }
        
        // Check state
        return resetHighScores;
    }
    
    /**
     * Shows the options screen.
     * 
     * @param borders Game border coordinates.
     */
    private void showOptions(int[] borders)
    {
        // Start menu cycle
        int lastAction = 0;
        do
        {
            // Display menu
            graphics.drawImage(background, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
            // initMenu reloads the labels on each pass, so the ON or OFF suffix is appended anew
            // and shows the current setting.
            UiUtils.initMenu(UiUtils.getString("OPTIONS"), lastAction,
                screenWidth2 / 2 + 13,
                borders[1], 148, borders[3], Graphics.TOP | Graphics.HCENTER, 20,
                fonts[0], 0, fontOffset, highlight,
                highlight.getHeight(), 4);

            // Render options
            UiUtils.menuLabels[0] = UiUtils.menuLabels[0] + " " + UiUtils.getString(options[0] == 0 ? "OFF" : "ON");
            do
            {
                // Update menu
                lastAction = UiUtils.updateMenu(getKeyStates());

                // Disable current selection
                int[] lastSelection = UiUtils.getMenuHighlightRect();
                if (lastSelection != null)
                {
                    // Restore background
                    UiUtils.restoreClip(graphics, lastSelection);
                    graphics.drawImage(background, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                }

                // Draw the menu items
                UiUtils.drawMenu(graphics, false);

                // Show and idle
                super.waitFrame(50);
                flushGraphics();
            }
            while (lastAction == -1);

            // Release menu
            UiUtils.releaseMenu();
            switch(lastAction)
            {
                case 0: // Toggle sound
                    // The change applies at once but is written only after the screen is left with
                    // 99. An empty store gets it as its first record, which is record 1 that
                    // loadOptions reads. Save errors are ignored.
                    options[0] = (byte)(options[0] != 0 ? 0 : 1);
                    MusicPlayer.enabled = (options[0] != 0);
                    if (MusicPlayer.enabled)
                        soundManager.play(7, -1);
                    else
                        soundManager.stop();
                    break;
            }
        }
        while (lastAction != 99);

        // Save options
        try
        {
            // Open record store
            RecordStore rs = RecordStore.openRecordStore("Options", true);

            // Save settings
            if (rs.getNumRecords() == 0)
            {
                // Add one
                rs.addRecord(options, 0, options.length);
            }
            else
            {
                // Overwrite existing one
                rs.setRecord(1, options, 0, options.length);
            }

            // Close store
            rs.closeRecordStore();
        }
        catch (Exception e3) {}
    }
    
    /**
     * Displays high scores.
     * 
     * @param borders Game border coordinates.
     * @return Result of the online scores screen; false for the local list.
     */
    private boolean showHighScores(int[] borders)
    {
        // Show high scores list
        String link = UiUtils.getString("ISCORES");
        // A link is shown only when getString gives back something other than the key itself.
        boolean hasLink = !link.equals("ISCORES");
        boolean refresh = true;
        // With online scores the confirm prompt replaces the local list, and its result is
        // returned so the main menu can exit.
        if (UiUtils.getInt("ONLINE_SCORES", 0) == 1)
        {
            // Retrieve online scores
            return confirmPrompt(fonts[1]);
        }
        else
        {
            // Read keys
            int keys = getKeyStates();
            int lastKeys = 0;

            // Init list
            int offset = borders[1];
            int align = Graphics.HCENTER | Graphics.VCENTER;
            if (screenHeight2 < 160)
            {
                offset -= 10;
                align = 0;
            }
            UiUtils.initHighScores(borders[0], offset, borders[2], borders[3], 20, fonts[1], -1, align);

            // Enable back soft key
            enableSoftKey(0x20000L, useCustomLayout);
            keys = 0;
            keyReleased(0);
            do
            {
                // Background and labels are drawn only on the first frame and after the link
                // prompt.
                if (refresh)
                {
                    // Display background
                    graphics.drawImage(background, centerX, centerY, Graphics.HCENTER|Graphics.VCENTER);
                    fonts[1].drawText(graphics, UiUtils.getString("BACK"), screenWidth2 - 1, screenHeight2 - 1, Graphics.BOTTOM|Graphics.RIGHT);
                    if (hasLink)
                        fonts[1].drawText(graphics, link, 1, screenHeight2 - 1, Graphics.BOTTOM|Graphics.LEFT);
                }

                // Show scores
                lastKeys = keys;
                UiUtils.drawHighScores(graphics, refresh);

                // Show and idle
                super.waitFrame(50);
                flushGraphics();
                refresh = false;

                // Read keys
                keys = getKeyStates();
                // Comparing masked bits with the previous frame finds edges. Smaller now means the
                // key was down last frame and is up now, so the link opens on release.
                if (hasLink && (keys & 0x10000L) < (lastKeys & 0x10000L))
                {
                    // Flush incoming keys
                    keyReleased(0);

                    // Open the scores link
                    confirmPrompt(fonts[1]);

                    // Flush incoming keys
                    keyReleased(0);
                    // keys is zeroed so the next frame compares against no keys held.
                    keys = 0;
                    refresh = true;
                }
            }
            // The list stays until FIRE or the 0x20000 key is down now but was up in the previous
            // frame.
            while ((keys & FIRE_PRESSED) <= (lastKeys & FIRE_PRESSED) &&
                   (keys & 0x20000L) <= (lastKeys & 0x20000L));

            // Release high scores
            disableSoftKey();
            UiUtils.releaseHighScores();
        }

        return false;
    }
    
    /**
     * Displays help/about.
     * 
     * @param borders Game border coordinates.
     * @param message Text to display.
     */
    private void showMessage(int[] borders, String message)
    {
        // Display screen
        keyReleased(0);
        // The text area stops one line plus 3 px above the bottom, which leaves room for the BACK
        // label.
        UiUtils.initScrollText(message, borders[0], borders[1], screenWidth2, borders[3] - fonts[1].getLineHeight() - 3, 20, fonts[1], -1, Graphics.VCENTER);

        // Enable back soft key
        int keys;
        enableSoftKey(0x20000L, useCustomLayout);
        boolean eof;
        // The loop ends at the end of the text or while the 0x20000 key is down. This checks the
        // key level, not an edge.
        do
        {
            // Show text
            eof = UiUtils.updateScroll(keys = getKeyStates());
            
            // Display background
            graphics.drawImage(background, screenWidth2 / 2, screenHeight2 / 2, Graphics.VCENTER|Graphics.HCENTER);
            UiUtils.drawScrollText(graphics);
            fonts[1].drawText(graphics, UiUtils.getString("BACK"), screenWidth2 - 1, screenHeight2 - 1, Graphics.BOTTOM|Graphics.RIGHT);

            // Show and idle
            super.waitFrame(50);
            flushGraphics();
        }
        while (!eof && (keys & 0x20000L) == 0);

        // Release scroll text
        disableSoftKey();
        UiUtils.releaseScrollText();
    }
    
    /**
     * Displays about.
     * 
     * @param borders Game border coordinates.
     */
    private void showAbout(int[] borders)
    {
        // Append version
        String version = midlet.getAppProperty("MIDlet-Version");
        if (version == null)
            version = "1.0.0";
        
        // Show text
        showMessage(borders, UiUtils.getString("GAME_NAME") + "$" + UiUtils.getString("VERSION") + " " + version + "$$" + UiUtils.getString("ABOUT"));
    }

    /**
     * Runs a puzzle game.
     * 
     * @param auto True to load auto-saved game.
     * @param mode Game mode passed to the game screen.
     * @return The game result.
     */
    private int runGame(boolean auto, int mode)
    {
        // Return to menu
        int result = GameScreen.RESULT_CONTINUE;
        // result starts as RESULT_CONTINUE, so a failure before any game still counts as not
        // RESULT_MENU, and the local scores follow.
        try
        {
            // Start game
            soundManager.stop();
            GameScreen game = new GameScreen(this, graphics, options, fonts[1], mode);
            
            // Init graphics
            enableSoftKey(0x20000L, useCustomLayout);
            try
            {
                // Run puzzles
                if (auto)
                {
                    game.loadAutoSave();
                }
                // Levels repeat until game.level reaches maxAttempts, which is 6, or a game over
                // breaks out. A result with a non-zero saveFlag goes on to the next pass.
                do
                {
                    // Run the game
                    if ( (result = game.runGame()) == GameScreen.RESULT_NONE)
                    {
                        // Quit the game
                        game.saveAutoSave();
                        disableSoftKey();
                        game.dispose();
                        game = null;
                        // shutdown tells the MIDlet it has ended. Joining its own thread then
                        // blocks this thread until it is interrupted, so the menu does not resume.
                        shutdown();
                        
                        // Join the thread to exit
                        Thread.currentThread().join();
                        return result;
                    }
                    else if (result == GameScreen.RESULT_MENU)
                    {
                        // Quit to menu
                        game.saveAutoSave();
                        break;
                    }
                    else
                    {
                        // Check result
                        game.saveAutoSave();
                        if (game.saveFlag == 0)
                        {
                            // Display game over
                            game.showGameOver();
                            break;
                        }
                    }
                }
                while (game.level < maxAttempts);
            }
            catch (Exception e)
            {
                // Show error message
                disableSoftKey();
                UiUtils.showError(this, graphics, UiUtils.ERROR_GENERIC, e.toString());
            }
            // A score is submitted for every result except RESULT_MENU, including after a failure
            // inside the game loop.
            disableSoftKey();
            
            // Submit new score
            if (result != GameScreen.RESULT_MENU)
                game.submitScore();
            game.dispose();
            System.gc();
        }
        catch (Exception e)
        {
            // Show error message
            UiUtils.showError(this, graphics, UiUtils.ERROR_GENERIC, e.toString());
        }
        
        // Set music back on
        startMusic();
        return result;
    }
    
    /**
     * Helper method. Wrapper for getResourceAsStream().
     * 
     * @param name Resource name.
     * @return an input stream.
     */
    public static final InputStream openResource(String name)
    {
        // This needs the static midlet, which the constructor sets before the thread starts.
        return midlet.getClass().getResourceAsStream(name);
    }

    /**
     * Limit for the game's level counter.
     */
    private int maxAttempts = 6;

    /**
     * High lighted menu image.
     */
    private AnimatedSprite highlight = null;

    /**
     * Screen's center x position coordinate.
     */
    private int centerX;

    /**
     * Screen's center y position coordinate.
     */
    private int centerY;
    
    /**
     * Application graphics context.
     */
    private Graphics graphics;
    
    /**
     * Screen width.
     */
    public static int screenWidth2;

    /**
     * Screen height.
     */
    public static int screenHeight2;

    /**
     * General options.
     */
    private byte[] options;

    /**
     * Background thread.
     */
    private Thread gameThread;

    /**
     * The static music player.
     */
    public static MusicPlayer soundManager = null;

    /**
     * List of fonts.
     */
    public static BitmapFont[] fonts = new BitmapFont[2];
    
    /**
     * If true, custom soft key layout will be used.
     */
    public static boolean useCustomLayout = false;

    /**
     * Vertical font offset, used with system fonts.
     */
    private int fontOffset = 0;

    /**
     * Menu bounds.
     */
    public static int[] menuBounds = new int[4];
}
