/*
 * Runs the front-end menu and its text pages, all drawn into one offscreen image that paint only
 * copies, so every visible change goes through requestRepaint. runLoop shows the splash sequence
 * and then polls the key that keyPressed stores, passing it through processKey to navigate and
 * repeating it while held. navigate maps device keys to keypad digits, moves through a one-label
 * menu shown in the bottom bar, and opens text pages, which updateMenu lays out with wrapText and
 * draws with drawItems. Menu labels and page lines share the menuItems array, so a page is laid
 * out again each time it opens. When a choice starts the game, dispose saves and frees the
 * buffers, and processKey then passes the credits-page flags to ZombieDefenseCanvas and calls
 * leaveMenu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen
{
    /**
     * Canvas repainted by requestRepaint and told to leave the menu; the no-argument constructor
     * leaves it null, and requestRepaint then returns without painting.
     */
    ZombieDefenseCanvas engine;
    boolean running;
    static int bgBlue;
    static int bgGreen;
    static int screenHeight;
    static int screenWidth;
    static int bgRed;
    /**
     * Index into menuItems of the label shown in the bar; -1 is used only after the introduction
     * page closes, where it makes the next KEY_NUM5 start the game.
     */
    int selectedIndex;
    static Font font;
    static Font labelFont;
    int charWidth;
    int lineHeight;
    boolean disposed;
    boolean ready;
    boolean busy;
    boolean animated;
    int frameCount;
    /**
     * These three flags are set by '#' combinations on the credits page and reach
     * ZombieDefenseCanvas only when the menu is left.
     */
    boolean freezeEnemiesCode;
    boolean invulnerableCode;
    boolean demoModeCode;
    int spareCounter;
    int lineCount;
    boolean hashHeld;
    int keyCode;
    /**
     * Key pressed and not yet released, polled by runLoop, with 0 meaning none; navigate clears it
     * for KEY_NUM5 and soft-right, so those keys never repeat.
     */
    int pendingKey;
    /**
     * Set by runLoop when it starts handling pendingKey; keyPressed clears it, so a release before
     * that point defers clearing to releasePending.
     */
    boolean inputPending;
    boolean releasePending;
    boolean needsLayout;
    boolean pageOpen;
    /**
     * Stays true until the first runLoop has finished the splash screens; while it is set,
     * processKey and navigate ignore all input.
     */
    static boolean loading;
    private String[] pageTitles;
    Graphics bufferGraphics;
    boolean backgroundDirty;
    Image bufferImage;
    /**
     * Holds either the labels of the current menu level (from buildItems) or the wrapped lines of
     * the open page (from wrapText); the two overwrite each other.
     */
    private String[] menuItems;
    /**
     * 0 is the main menu, 1 the confirmation or level line, and 2 the options; it selects which
     * labels buildItems copies.
     */
    int menuLevel;
    int savedSelection;
    byte showTitleBar;
    byte pageIndex;
    /**
     * All three delays count 7 ms sleeps in runLoop: 70 gives about 490 ms before the first
     * repeat, and 20 gives about 140 ms between later repeats.
     */
    long frameDelay;
    long maxDelay;
    long minDelay;
    int lastIndex;
    static boolean quitPending;
    /**
     * How far the open page is scrolled, from 0 to 100; wrapText and drawItems recompute it, and
     * updateMenu treats 100 as the end of the text.
     */
    int scrollPercent;
    boolean needsUpdate;
    int itemCapacity;
    private String currentTitle;
    int scrollOffset;
    byte columnOffset;
    byte rowOffset;
    int visibleLines;
    /**
     * Set by KEY_NUM2 on the credits page; it makes the level-1 line show the level and lets
     * confirm or back start the game without clearing progress.
     */
    boolean levelChosen;
    int offsetX;
    int maxColumns;
    int barImageHeight;
    int offsetY;
    Image backgroundImage;
    Image titleImage;
    Image barImage;

    /**
     * The default screen is 128 by 128; bgRed, bgGreen and bgBlue form the page background and the
     * splash text colour.
     */
    static
    {
        loading = true;
        screenWidth = 128;
        screenHeight = 128;
        quitPending = false;
        bgRed = 77;
        bgGreen = 206;
        bgBlue = 63;
    }

    /**
     * initBuffers overwrites part of what is set here: it reopens the layout and then closes it
     * through resetMenuState, which leaves selectedIndex at 3 because pageIndex is 0.
     */
    public MenuScreen(final ZombieDefenseCanvas engine) {
        ready = true;
        disposed = false;
        showTitleBar = 1;
        needsUpdate = true;
        itemCapacity = 100;
        menuItems = new String[itemCapacity + 2];
        selectedIndex = 1;
        menuLevel = 0;
        savedSelection = -1;
        lastIndex = 6;
        backgroundDirty = true;
        charWidth = 6;
        lineHeight = 10;
        maxColumns = MenuScreen.screenWidth / charWidth - 1;
        columnOffset = 0;
        rowOffset = 1;
        visibleLines = 10;
        scrollOffset = 0;
        lineCount = 1;
        scrollPercent = 100;
        currentTitle = null;
        pageTitles = new String[] { "HELP", "CREDITS", "INTRODUCTION", "RECORDS" };
        pageIndex = 0;
        needsLayout = true;
        pageOpen = false;
        offsetX = 0;
        offsetY = 0;
        spareCounter = 0;
        freezeEnemiesCode = false;
        invulnerableCode = false;
        demoModeCode = false;
        hashHeld = false;
        keyCode = 0;
        frameDelay = 7L;
        maxDelay = 70L;
        minDelay = 20L;
        running = false;
        barImageHeight = 20;
        animated = true;
        frameCount = 0;
        levelChosen = false;
        busy = false;
        pendingKey = 0;
        inputPending = false;
        releasePending = false;
        this.engine = engine;
        initBuffers();
    }

    /**
     * Same setup as the other constructor, but engine stays null, so requestRepaint returns
     * without painting.
     */
    public MenuScreen() {
        ready = true;
        disposed = false;
        showTitleBar = 1;
        needsUpdate = true;
        itemCapacity = 100;
        menuItems = new String[itemCapacity + 2];
        selectedIndex = 1;
        menuLevel = 0;
        savedSelection = -1;
        lastIndex = 6;
        backgroundDirty = true;
        charWidth = 6;
        lineHeight = 10;
        maxColumns = MenuScreen.screenWidth / charWidth - 1;
        columnOffset = 0;
        rowOffset = 1;
        visibleLines = 10;
        scrollOffset = 0;
        lineCount = 1;
        scrollPercent = 100;
        currentTitle = null;
        pageTitles = new String[] { "HELP", "CREDITS", "INTRODUCTION", "RECORDS" };
        pageIndex = 0;
        needsLayout = true;
        pageOpen = false;
        offsetX = 0;
        offsetY = 0;
        spareCounter = 0;
        freezeEnemiesCode = false;
        invulnerableCode = false;
        demoModeCode = false;
        hashHeld = false;
        keyCode = 0;
        frameDelay = 7L;
        maxDelay = 70L;
        minDelay = 20L;
        running = false;
        barImageHeight = 20;
        animated = true;
        frameCount = 0;
        levelChosen = false;
        busy = false;
        pendingKey = 0;
        inputPending = false;
        releasePending = false;
        initBuffers();
    }

    /**
     * Ends the menu: it stops runLoop, draws the loading splash into the buffer and shows it
     * before the buffer is released, then saves state. Setting ready makes later keys be ignored,
     * and disposed tells navigate to skip drawing and processKey to leave the menu.
     */
    private final void dispose() {
        pendingKey = 0;
        running = false;
        drawLoading(bufferGraphics);
        requestRepaint();
        ready = true;
        SaveStorage.saveState();
        bufferImage = null;
        bufferGraphics = null;
        backgroundImage = null;
        titleImage = null;
        barImage = null;
        currentTitle = null;
        menuItems = null;
        disposed = true;
    }

    /**
     * Must run before any drawing here, because font is used without a null check; both fields end
     * up holding the same small system font.
     */
    public static final void initFonts() {
        MenuScreen.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        MenuScreen.labelFont = MenuScreen.font;
    }

    /**
     * Only records the key, and runLoop processes it later; resetting frameDelay to maxDelay makes
     * the first repeat wait longer than the ones after it.
     */
    protected final void keyPressed(final int key) {
        inputPending = false;
        pendingKey = key;
        frameDelay = maxDelay;
    }

    /**
     * Runs one key through navigate under the busy flag, so a call made while another is in
     * progress is dropped. ready stays true from construction until runLoop finishes the splash,
     * and again after dispose.
     */
    protected final void processKey(final int key) {
        if (MenuScreen.loading || ready) {
            return;
        }
        if (busy) {
            return;
        }
        busy = true;
        keyCode = key;
        navigate();
        requestRepaint();
        busy = false;
        // Continues only when navigate has disposed the menu; only flags set to true are copied,
        // so false values never reset the engine's own settings.
        if (!disposed) {
            return;
        }
        MenuScreen.quitPending = false;
        if (freezeEnemiesCode) {
            ZombieDefenseCanvas.freezeEnemies = true;
        }
        if (invulnerableCode) {
            ZombieDefenseCanvas.invulnerable = true;
        }
        if (demoModeCode) {
            ZombieDefenseCanvas.demoMode = true;
        }
        engine.leaveMenu();
    }

    /**
     * A release that comes while runLoop is repeating a key clears it at once; otherwise
     * releasePending lets runLoop clear it after the current repeat.
     */
    protected final void keyReleased(final int key) {
        keyCode = 0;
        if (inputPending) {
            pendingKey = 0;
        } else {
            releasePending = true;
        }
    }

    /**
     * Handles a key while a text page is open, lays the text out on first use, and draws the page.
     * On animated pages any key moves down one full screen; once scrollPercent reaches 100, a
     * later call closes the page. frameCount stops the very first call from closing it, because
     * scrollPercent is still 100 from resetLayout before wrapText has run.
     */
    private final void updateMenu(final Graphics bufferGraphics, final int key) {
        // This is a local copy; resetMenuState changes the field keyCode, which navigate reads
        // after this returns.
        int keyCode = key;
        if (animated) {
            // auto-scroll the text page, leave after it has been shown once
            if (scrollPercent < 100) {
                // scrollPercent comes from the previous drawItems call. A soft-right key passed in
                // still closes an animated page, because this branch replaces keyCode only at the
                // end of the text.
                scrollOffset += visibleLines;
            }
            else if (frameCount > 0) {
                keyCode = ZombieDefenseCanvas.keySoftRight;
            }
            ++frameCount;
        }
        else {
            // Plain pages scroll one line per key; KEY_NUM8 stops once the last line is in view.
            switch (keyCode) {
                case Canvas.KEY_NUM2: {
                    if (scrollOffset <= 0) {
                        break;
                    }
                    --scrollOffset;
                    break;
                }
                case Canvas.KEY_NUM5: {
                    keyCode = ZombieDefenseCanvas.keySoftRight;
                    break;
                }
                case Canvas.KEY_NUM8: {
                    if (scrollPercent >= 100) {
                        break;
                    }
                    ++scrollOffset;
                    break;
                }
            }
        }
        // Closing restores the menu selection through resetMenuState and returns without drawing;
        // navigate then handles the menu in the same step.
        if (keyCode == ZombieDefenseCanvas.keySoftRight) {
            resetMenuState();
            return;
        }
        // key combinations starting with '#' on the credits page
        if (pageIndex == 1) {
            switch (keyCode) {
                case Canvas.KEY_NUM7: {
                    if (hashHeld) {
                        freezeEnemiesCode = true;
                    }
                    hashHeld = false;
                    break;
                }
                case Canvas.KEY_NUM8: {
                    if (hashHeld) {
                        invulnerableCode = true;
                    }
                    hashHeld = false;
                    break;
                }
                // Unlike the other cases this sets levelChosen even without '#', and it keeps
                // hashHeld set.
                case Canvas.KEY_NUM2: {
                    if (hashHeld) {
                        SaveStorage.unlockedSlot = ZombieDefenseCanvas.maxSector;
                    }
                    levelChosen = true;
                    break;
                }
                case Canvas.KEY_NUM9: {
                    if (hashHeld) {
                        demoModeCode = true;
                    }
                    hashHeld = false;
                    break;
                }
                case Canvas.KEY_POUND: {
                    hashHeld = true;
                    break;
                }
                // Any other key cancels a started combination and clears freezeEnemiesCode.
                default: {
                    hashHeld = false;
                    freezeEnemiesCode = false;
                    break;
                }
            }
        }
        // For records (pageIndex 3) no text is read, so value stays null and nothing is drawn for
        // that page.
        currentTitle = pageTitles[pageIndex];
        if (needsLayout) {
            String value = null;
            if (pageIndex != 3) {
                value = SaveStorage.instance.readText(currentTitle);
            }
            // Text missing from storage leaves needsLayout set, so the read is tried again on the
            // next key.
            if (value == null) {
                return;
            }
            wrapText(value, maxColumns, columnOffset, rowOffset);
            needsLayout = false;
            value = null;
        }
        drawItems(bufferGraphics, showTitleBar, currentTitle, charWidth, lineHeight, columnOffset, rowOffset);
    }

    /**
     * Copies the labels for a menu level into menuItems and returns how many there are; navigate
     * uses count - 1 as the last selectable index. Level 0 gives the six main items and level 2
     * the four options. For level 1, first and end are both 0, so the copy loop does nothing and
     * the single line is set directly. Any other level falls back to the main items.
     */
    private final byte buildItems(final int level) {
        int count = 6;
        int first = 0;
        int end = 6;
        final String[] labels = { "NEW GAME", "CONTINUE", "OPTIONS", pageTitles[0], pageTitles[1], "EXIT", "SOUND OFF", "VIBRO OFF", "LIGHT OFF", "BACK", "SOUND ON", "VIBRO ON", "LIGHT ON" };
        switch (level) {
            case 1: {
                count = 1;
                first = (end = 0);
                if (levelChosen) {
                    menuItems[0] = "Level " + SaveStorage.slot;
                    break;
                }
                menuItems[0] = "Are you sure?";
                break;
            }
            case 2: {
                count = 4;
                first = 6;
                end = 10;
                break;
            }
        }
        // Option labels read OFF and change to the matching ON label when the setting is on; with
        // sound on, for example, option 0 reads SOUND ON.
        if (SaveStorage.soundOn) {
            labels[6] = labels[10];
        }
        if (SaveStorage.vibroOn) {
            labels[7] = labels[11];
        }
        if (SaveStorage.lightOn) {
            labels[8] = labels[12];
        }
        int item = 0;
        for (int i = first; i < end; ++i) {
            menuItems[item] = labels[i];
            ++item;
        }
        return (byte)count;
    }

    /**
     * Draws the splash: black screen, the title image, and text centred; when showSectorName is
     * true a second line is drawn lineGap pixels lower from the "ln" value of the current slot.
     */
    public static final void drawSplash(final Graphics g, String text, final boolean showSectorName) {
        g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        g.setColor(MenuScreen.bgRed, MenuScreen.bgGreen, MenuScreen.bgBlue);
        // The title image is drawn at y 8 - titleLift, which is 3 on screens taller than 80 pixels
        // and 0 on shorter ones.
        int titleLift = 5;
        int textY;
        int lineGap;
        if (MenuScreen.screenHeight < 81) {
            textY = (MenuScreen.screenHeight / 2);
            lineGap = 10;
            titleLift = 8;
        }
        else {
            textY = (MenuScreen.screenHeight / 2);
            lineGap = 15;
        }
        // lineGap is forced above the font height plus one; a 14-pixel font, for example, gives
        // minGap 15, so a lineGap of 15 becomes 16.
        final int minGap = MenuScreen.font.getHeight() + 1;
        if (lineGap <= minGap) {
            lineGap = minGap + 1;
        }
        // If the title image cannot be loaded it is skipped, and the text is still drawn.
        try {
            final Image image = Image.createImage("/or_f.png");
            g.drawImage(image, (MenuScreen.screenWidth - image.getWidth()) / 2, 8 - titleLift, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex) {}
        for (int j = 0; j < 2; ++j) {
            if (j == 1) {
                textY += lineGap;
                text = SaveStorage.instance.getValue("ln", SaveStorage.slot - 1);
            }
            // j < 1 is true only on the first pass, so the first line is always drawn and the
            // second only when showSectorName is set.
            if (showSectorName | j < 1) {
                drawCentered(g, text, textY);
            }
        }
    }

    public static final void drawLoading(final Graphics g) {
        drawSplash(g, "LOADING", true);
    }

    static final void startMusic() {
        if (SaveStorage.soundOn) {
            ZombieDefenseCanvas.playSoundEffect(ZombieDefenseCanvas.musicTrack);
        }
    }

    /**
     * Runs once per needsUpdate, from the first paint or refresh: it reloads saved state and puts
     * the selection on CONTINUE when there is progress, otherwise on NEW GAME.
     */
    private final void initMenu() {
        needsUpdate = false;
        SaveStorage.loadState();
        selectedIndex = 0;
        if (hasProgress()) {
            selectedIndex = 1;
        }
    }

    /**
     * Draws the menu screen into g: the full background only when backgroundDirty is set, the
     * bottom bar every time. barImage is kept once loaded and sets barImageHeight, which navigate
     * uses to place the label. The other two images are dropped after each redraw and loaded again
     * on the next dirty redraw.
     */
    private final void drawBackground(final Graphics g) {
        g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        try {
            if (barImage == null) {
                barImage = Image.createImage("/or_m.png");
                barImageHeight = barImage.getHeight();
            }
            if (backgroundDirty) {
                backgroundDirty = false;
                g.setColor(190, 190, 0);
                g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                if (backgroundImage == null) {
                    titleImage = null;
                    backgroundImage = Image.createImage("/or.png");
                }
                g.drawImage(backgroundImage, (MenuScreen.screenWidth - backgroundImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
                // The title image appears only on screens taller than 80 pixels; backgroundImage
                // is dropped before the title image loads.
                if (MenuScreen.screenHeight > 80) {
                    if (titleImage == null) {
                        backgroundImage = null;
                        titleImage = Image.createImage("/or_f.png");
                    }
                    final int titleOffset = titleImage.getHeight() + barImageHeight;
                    g.drawImage(titleImage, (MenuScreen.screenWidth - titleImage.getWidth()) / 2, MenuScreen.screenHeight - titleOffset, Graphics.TOP | Graphics.LEFT);
                }
                backgroundImage = null;
                titleImage = null;
            }
            int barHeight;
            // The bar is as tall as the font height plus 4 or the bar image, whichever is larger;
            // a 12-pixel font with a 20-pixel image, for example, gives 20.
            if ((barHeight = MenuScreen.font.getHeight() + 4) < barImageHeight) {
                barHeight = barImageHeight;
            }
            g.setColor(8388479);
            g.fillRect(0, MenuScreen.screenHeight - barHeight, MenuScreen.screenWidth, barHeight);
            g.drawImage(barImage, (MenuScreen.screenWidth - barImage.getWidth()) / 2, MenuScreen.screenHeight - barImageHeight, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex) {}
        // If an image fails to load, the rest of this frame is skipped, but the menu keeps
        // running.
        g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
    }

    /**
     * Performs one menu step for keyCode: it maps the key, sends it to an open page, treats
     * soft-right as back, acts on the key, then redraws the bar with the selected label. Several
     * branches rewrite keyCode so that a later step acts on it. Soft-right in the options becomes
     * KEY_NUM5 on BACK, and a closed introduction page arrives as KEY_NUM5 with selectedIndex -1.
     */
    final void navigate() {
        if (MenuScreen.loading) {
            return;
        }
        // map device keys to their numeric keypad equivalents
        if (keyCode == ZombieDefenseCanvas.keyUp) {
            keyCode = Canvas.KEY_NUM2;
        }
        if (keyCode == ZombieDefenseCanvas.keyDown) {
            keyCode = Canvas.KEY_NUM8;
        }
        if (keyCode == ZombieDefenseCanvas.keyLeft) {
            keyCode = Canvas.KEY_NUM4;
        }
        if (keyCode == ZombieDefenseCanvas.keyRight) {
            keyCode = Canvas.KEY_NUM6;
        }
        if (keyCode == ZombieDefenseCanvas.keySoftLeft || keyCode == ZombieDefenseCanvas.keyFire) {
            keyCode = Canvas.KEY_NUM5;
        }
        // '#' acts as soft-right everywhere except an open credits page, where it starts a
        // combination.
        if (!(pageOpen && pageIndex == 1) && keyCode == Canvas.KEY_POUND) {
            keyCode = ZombieDefenseCanvas.keySoftRight;
        }
        if (keyCode == ZombieDefenseCanvas.keySoftRight || keyCode == Canvas.KEY_NUM5) {
            pendingKey = 0;
        }
        // When updateMenu closes the page it clears pageOpen, and the menu then handles the
        // keyCode that resetMenuState left.
        if (pageOpen) {
            updateMenu(bufferGraphics, keyCode);
            if (pageOpen) {
                return;
            }
        }
        // menuItems may hold page lines here, so the labels are rebuilt before lastIndex is used.
        lastIndex = buildItems(menuLevel) - 1;
        // Back at each level: level 0 exits the game, level 1 returns to NEW GAME or starts the
        // chosen level, and level 2 acts like selecting BACK.
        if (keyCode == ZombieDefenseCanvas.keySoftRight) {
            switch (menuLevel) {
                case 0: {
                    ZombieDefenseCanvas.stopAllTracks();
                    MainMidlet.exitGame();
                    break;
                }
                case 1: {
                    if (levelChosen) {
                        selectedIndex = 3;
                        keyCode = Canvas.KEY_NUM5;
                        break;
                    }
                    menuLevel = 0;
                    selectedIndex = 0;
                    break;
                }
                case 2: {
                    selectedIndex = 3;
                    keyCode = Canvas.KEY_NUM5;
                    break;
                }
            }
        }
        switch (keyCode) {
            // Left and right step through the labels one at a time and wrap at both ends; with six
            // items, for example, right on index 5 gives 0.
            case Canvas.KEY_NUM6: {
                selectedIndex++;
                if (selectedIndex > lastIndex) {
                    selectedIndex = 0;
                    break;
                }
                break;
            }
            case Canvas.KEY_NUM4: {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = lastIndex;
                    break;
                }
                break;
            }
            case Canvas.KEY_NUM5: {
                switch (menuLevel) {
                    case 0: {
                        switch (selectedIndex) {
                            // NEW GAME opens level 1. After a level choice, resetState runs first
                            // but leaves levelChosen set, so level 1 shows the level line.
                            case 0: {
                                if (levelChosen) {
                                    resetState();
                                }
                                menuLevel = 1;
                                selectedIndex = 0;
                                break;
                            }
                            case 1: {
                                // CONTINUE does nothing without progress; otherwise sectorSaved is
                                // set to 1 before dispose saves the state.
                                if (hasProgress()) {
                                    SaveStorage.sectorSaved = 1;
                                    dispose();
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                menuLevel = 2;
                                selectedIndex = 0;
                                break;
                            }
                            // Returning here skips the bar redraw, because updateMenu has already
                            // drawn the page into the buffer.
                            case 3: {
                                pageIndex = 0;
                                resetLayout();
                                updateMenu(bufferGraphics, 0);
                                return;
                            }
                            case 4: {
                                pageIndex = 1;
                                resetLayout();
                                updateMenu(bufferGraphics, 0);
                                return;
                            }
                            case 5: {
                                ZombieDefenseCanvas.stopAllTracks();
                                MainMidlet.exitGame();
                                break;
                            }
                            // Reached when resetMenuState leaves the introduction page (pageIndex
                            // 2) with selectedIndex -1, which starts the game at once.
                            case -1: {
                                dispose();
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Confirming a new game clears progress and opens the introduction, whose
                        // end starts the game; after a '#'+'2' level choice the progress is kept.
                        if (!levelChosen) {
                            resetState();
                            pageIndex = 2;
                            resetLayout();
                            updateMenu(bufferGraphics, 0);
                            return;
                        }
                        dispose();
                        break;
                    }
                    case 2: {
                        switch (selectedIndex) {
                            case 0: {
                                // Each option toggle is saved at once; turning sound off stops all
                                // tracks, and turning it on starts the menu music again.
                                SaveStorage.soundOn = !SaveStorage.soundOn;
                                savedSelection = -1;
                                SaveStorage.saveState();
                                if (!SaveStorage.soundOn) {
                                    ZombieDefenseCanvas.stopAllTracks();
                                    break;
                                }
                                startMusic();
                                break;
                            }
                            case 1: {
                                SaveStorage.vibroOn = !SaveStorage.vibroOn;
                                savedSelection = -1;
                                SaveStorage.saveState();
                                break;
                            }
                            case 2: {
                                SaveStorage.lightOn = !SaveStorage.lightOn;
                                savedSelection = -1;
                                SaveStorage.saveState();
                                break;
                            }
                            case 3: {
                                menuLevel = 0;
                                selectedIndex = 2;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        // dispose has released bufferGraphics, so nothing can be drawn after it.
        if (disposed) {
            return;
        }
        drawBackground(bufferGraphics);
        lastIndex = buildItems(menuLevel) - 1;
        // Wraps an index left out of range by a level change into the list for the current level.
        if (selectedIndex < 0) {
            selectedIndex = lastIndex;
        }
        if (selectedIndex > lastIndex) {
            selectedIndex = 0;
        }
        final String label = menuItems[selectedIndex];
        // On a 128-pixel screen with a 12-pixel font and a 20-pixel bar, textHeight is 15, which
        // fits, so textY = 128 - 20 + (20 - 12 + 2) / 2 = 113.
        final int textHeight = MenuScreen.font.getHeight() + 3;
        int textY = MenuScreen.screenHeight - textHeight;
        if (textHeight <= barImageHeight) {
            textY = MenuScreen.screenHeight - barImageHeight + (barImageHeight - MenuScreen.font.getHeight() + 2) / 2;
        }
        bufferGraphics.setColor(0);
        // A black copy drawn 2 pixels right and down, with the coloured label on top, forms a
        // shadow.
        drawCenteredAt(bufferGraphics, label, textY + 2, 2);
        bufferGraphics.setColor(255, 255, 5);
        // "CONTINUE" is greyed out when there is nothing to continue
        if ((1 == selectedIndex & menuLevel == 0) && !hasProgress()) {
            bufferGraphics.setColor(170, 170, 170);
        }
        drawCentered(bufferGraphics, label, textY);
    }

    /**
     * Clears progress for a new game, so hasProgress is false afterwards; stateBuffer is zeroed
     * from index 10 up to bufferSize, and the first ten entries are kept.
     */
    static final void resetState() {
        SaveStorage.slot = 1;
        SaveStorage.sectorSaved = 0;
        SaveStorage.savedSlot = 0;
        ZombieDefenseCanvas.zombieKills = 0;
        ZombieDefenseCanvas.completionFlag = 0;
        for (int i = 10; i < SaveStorage.bufferSize; ++i) {
            SaveStorage.stateBuffer[i] = 0;
        }
    }

    /**
     * Only copies the offscreen buffer to the screen at offsetX, offsetY; any failure while
     * drawing, such as a released buffer, is ignored.
     */
    public void paint(final Graphics g) {
        if (needsUpdate) {
            initMenu();
        }
        try {
            g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
            g.drawImage(bufferImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex) {}
    }

    /**
     * Draws the open page into g: the title strip with an exit box, up to visibleLines lines
     * starting at scrollOffset, and the scrollbar. It also recomputes scrollPercent from
     * scrollOffset, which updateMenu reads on the next key to tell whether the end has been
     * reached.
     */
    private final void drawItems(final Graphics g, final byte titleBar, final String title, final int columnWidth,
            final int rowHeight, final byte firstColumn, final byte firstRow) {
        // Plain pages draw each line in one call. Animated and records pages draw piece by piece,
        // and animated pages repaint and pause 7 ms after each piece, so the text appears as if
        // typed.
        boolean wholeLines = !animated;
        if (pageIndex == 3) {
            wholeLines = false;
        }
        g.setFont(MenuScreen.labelFont);
        final int height = MenuScreen.font.getHeight();
        final String exitLabel = "exit";
        final int stringWidth = MenuScreen.font.stringWidth(exitLabel);
        // y is the top of the row, and text is drawn at y + 9 - height / 2; row 1 with rowHeight
        // 14 and a 13-pixel font, for example, gives 14 + 9 - 6 = 17.
        int y = firstRow * rowHeight;
        if (titleBar != 0) {
            try {
                g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                g.setColor(MenuScreen.bgRed, MenuScreen.bgGreen, MenuScreen.bgBlue);
                g.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, MenuScreen.screenWidth, height + 2);
                g.fillRect(MenuScreen.screenWidth - (stringWidth + 2), MenuScreen.screenHeight - (height + 2), stringWidth + 2, height + 2);
                g.setColor(255, 255, 255);
                g.drawString(title, 4, 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(exitLabel, MenuScreen.screenWidth - (stringWidth + 1), MenuScreen.screenHeight - (height + 2) + 2, Graphics.TOP | Graphics.LEFT);
            }
            catch (Exception ex) {}
        }
        g.setColor(0);
        for (int i = scrollOffset; (i < scrollOffset + visibleLines & i < lineCount); ++i) {
            final String line = menuItems[i];
            try {
                if (!wholeLines) {
                    // draw the line piece by piece; records pages align the numbers in a second column
                    final int length = line.length();
                    int x = columnWidth * firstColumn + 1;
                    final int textY = y + 9 - height / 2;
                    final int middle = MenuScreen.screenWidth / 2;
                    int alignPending = 0;
                    // Normal pieces are 3 characters long. Records start with an 8-character
                    // piece, then single characters until x passes the middle on a digit; x then
                    // jumps to middle + 7 and the pieces return to 8 characters.
                    int extraChars = 2;
                    if (pageIndex == 3) {
                        extraChars = 7;
                        alignPending = 1;
                    }
                    int pos = 0;
                    while (pos < length) {
                        int pieceLength = 1;
                        if ((alignPending != 0) && (extraChars > 0) && (pos > 0)) {
                            extraChars = 0;
                        }
                        for (int k = 0; k < extraChars; ++k) {
                            if (pos + pieceLength < length) {
                                ++pieceLength;
                            }
                        }
                        final String substring = line.substring(pos, pos + pieceLength);
                        if ((alignPending != 0) && x >= middle && substring.charAt(0) >= '0' & substring.charAt(0) <= '9') {
                            x = middle + 7;
                            alignPending = 0;
                            extraChars = 7;
                        }
                        g.drawString(substring, x, textY, Graphics.TOP | Graphics.LEFT);
                        x += MenuScreen.font.stringWidth(substring);
                        pos += pieceLength;
                        if (animated) {
                            requestRepaint();
                            Thread.sleep(7L);
                        }
                    }
                }
                else {
                    g.drawString(line, columnWidth * firstColumn + 1, y + 9 - height / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            catch (Exception ex2) {}
            y += rowHeight;
        }
        // On a 128-pixel screen the track is 97 pixels. With 8 of 20 lines visible, thumbPercent
        // is 40, giving thumbHeight 38 and trackSpace 59. At scrollOffset 6, scrollPercent is 6 *
        // 100 / 12 = 50, so thumbY is 29.
        final int thumbPercent = visibleLines * 100 / lineCount;
        final int thumbShare = (thumbPercent > 100) ? 100 : thumbPercent;
        final int thumbHeight = thumbShare * (MenuScreen.screenHeight - 30 - 1) / 100;
        final int trackSpace = MenuScreen.screenHeight - 30 - 1 - thumbHeight;
        // A text that fits on one screen counts as fully scrolled.
        if (lineCount > visibleLines) {
            scrollPercent = scrollOffset * 100 / (lineCount - visibleLines);
        }
        else {
            scrollPercent = 100;
        }
        if (scrollPercent < 0) {
            scrollPercent = 0;
        }
        if (scrollPercent > 100) {
            scrollPercent = 100;
        }
        final int thumbY = scrollPercent * trackSpace / 100;
        // Animated pages draw no scrollbar.
        if (!animated) {
            g.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
            g.setColor(0, 0, 0);
            g.drawRect(MenuScreen.screenWidth - 5, 15, 3, MenuScreen.screenHeight - 30);
            g.fillRect(MenuScreen.screenWidth - 5, 16 + thumbY, 3, thumbHeight);
        }
    }

    /**
     * Centres text horizontally and shifts it by dx; y is the top of the text.
     */
    public static void drawCenteredAt(final Graphics graphics, final String text, final int y, final int dx) {
        graphics.setFont(MenuScreen.labelFont);
        final int stringWidth = MenuScreen.font.stringWidth(text);
        graphics.drawString(text, (MenuScreen.screenWidth - stringWidth) / 2 + dx, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawCentered(final Graphics graphics, final String text, final int y) {
        drawCenteredAt(graphics, text, y, 0);
    }

    /**
     * Prepares to open the page at pageIndex: it restores default metrics, which wrapText later
     * replaces using the real font, scrolls to the top, and marks the text for layout. Pages 2 and
     * 3 are animated.
     */
    private final void resetLayout() {
        charWidth = 6;
        lineHeight = 10;
        maxColumns = MenuScreen.screenWidth / charWidth - 1;
        columnOffset = 0;
        rowOffset = 1;
        visibleLines = 10;
        scrollOffset = 0;
        lineCount = 1;
        scrollPercent = 100;
        showTitleBar = 1;
        needsLayout = true;
        pageOpen = true;
        animated = (pageIndex >= 2);
        frameCount = 0;
    }

    /**
     * Closes a page and restores the menu: help returns with HELP selected (3), credits with
     * CREDITS (4), and any other page except the introduction with CONTINUE (1). The introduction
     * instead leaves selectedIndex -1 and keyCode KEY_NUM5, so navigate starts the game in the
     * same step.
     */
    private final void resetMenuState() {
        backgroundDirty = true;
        menuLevel = 0;
        savedSelection = 0;
        pageOpen = false;
        if (pageIndex != 2) {
            selectedIndex = 1;
            if (pageIndex == 0) {
                selectedIndex = 3;
            }
            if (pageIndex == 1) {
                selectedIndex = 4;
            }
            menuLevel = 0;
            savedSelection = -1;
            pageOpen = false;
            keyCode = 0;
        }
        else {
            selectedIndex = -1;
            keyCode = Canvas.KEY_NUM5;
        }
    }

    /**
     * serviceRepaints waits for the pending paint to finish, so each drawn step, including every
     * typed piece, is on screen before the code goes on.
     */
    private final void requestRepaint() {
        if (engine == null) {
            return;
        }
        engine.repaint();
        engine.serviceRepaints();
    }

    /**
     * Runs until dispose clears running. The splash steps run only while loading is set; then
     * processKey(0) draws the first menu frame, and the loop checks pendingKey every 3 ms.
     */
    public final void runLoop() {
        startMusic();
        bufferGraphics.setColor(16777215);
        bufferGraphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        bufferGraphics.setColor(0);
        try {
            if (MenuScreen.loading) {
                titleImage = Image.createImage("/lp.png");
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                bufferGraphics.drawImage(titleImage, MenuScreen.screenWidth / 2, MenuScreen.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                requestRepaint();
                titleImage = null;
                Thread.sleep(2500L);
                bufferGraphics.setColor(16777215);
                bufferGraphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                bufferGraphics.setColor(0);
            }
        }
        catch (Exception ex) {}
        try {
            if (MenuScreen.loading) {
                bufferGraphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                final byte[] xorResource = SaveStorage.instance.readXorResource("lz", 2328, 50);
                titleImage = Image.createImage(xorResource, 0, xorResource.length);
                bufferGraphics.drawImage(titleImage, MenuScreen.screenWidth / 2, MenuScreen.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                titleImage = null;
                bufferGraphics.setFont(MenuScreen.labelFont);
                requestRepaint();
                Thread.sleep(4000L);
                bufferGraphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
                titleImage = Image.createImage("/or_f.png");
                bufferGraphics.drawImage(titleImage, (MenuScreen.screenWidth - titleImage.getWidth()) / 2, (MenuScreen.screenHeight - titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                requestRepaint();
                Thread.sleep(3000L);
            }
        }
        catch (Exception ex2) {
            // A failure in the second splash block exits the game, while failures in the first
            // block are ignored.
            MainMidlet.exitGame();
        }
        // Keys are accepted from here on, because loading and ready are both cleared before the
        // first processKey.
        MenuScreen.loading = false;
        ready = false;
        processKey(0);
        running = true;
        while (running) {
            try {
                // A held key is handled once, again after up to 70 sleeps of 7 ms, then every 20
                // sleeps; releasing it ends the wait early.
                if (pendingKey != 0) {
                    inputPending = true;
                    processKey(pendingKey);
                    // A release that arrived while the key was being handled clears the key now,
                    // so a short press acts exactly once.
                    if (releasePending) {
                        pendingKey = 0;
                        releasePending = false;
                    }
                    // key repeat delay, cut short when the key is released
                    for (int i = 0; i < frameDelay; ++i) {
                        Thread.sleep(7L);
                        if (pendingKey == 0) {
                            break;
                        }
                    }
                    frameDelay = minDelay;
                }
                Thread.sleep(3L);
            }
            catch (Exception ex3) {}
        }
    }

    /**
     * Splits value into lines that fit the screen and stores them in menuItems, setting lineCount
     * and the page metrics from the real font. A line breaks after the last space or punctuation
     * mark that still fits, or at '{' or CR LF. The break character stays at the end of its line,
     * except '{', which is dropped. "AB CD" on a wide screen, for example, gives "AB " and "CD",
     * and "AB{CD" gives "AB" and "CD".
     */
    private final void wrapText(final String value, final int maxColumns, final byte firstColumn, final byte firstRow) {
        // "Please wait..." is drawn and shown while the text is being wrapped.
        bufferGraphics.setClip(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        bufferGraphics.setColor(MenuScreen.bgRed, MenuScreen.bgGreen, MenuScreen.bgBlue);
        bufferGraphics.fillRect(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.drawString("Please wait...", 2, 2, Graphics.TOP | Graphics.LEFT);
        requestRepaint();
        int lineStartY = -1;
        int lineLength = maxColumns;
        final int length = value.length();
        // With a 128-pixel screen and a 13-pixel font, lineHeight is 14, and with firstRow 1,
        // visibleLines is 128 / 14 - 1 - 1 = 7.
        lineHeight = 1 + MenuScreen.font.getHeight();
        charWidth = MenuScreen.font.charWidth('W');
        visibleLines = MenuScreen.screenHeight / lineHeight - firstRow - 1;
        // A 9-pixel 'W', for example, gives columns 128 / 9 - 0 - 1 = 13 and lineWidth 117.
        final int columns = MenuScreen.screenWidth / charWidth - firstColumn - 1;
        int breakSkip = 0;
        final int lineWidth = charWidth * columns;
        int column = firstColumn;
        final int firstLineY = firstRow * lineHeight;
        int lineY = firstLineY;
        int lineStart = 0;
        lineCount = 0;
        int itemIndex = 0;
        String piece = null;
        int pos;
        for (pos = 0; pos < length; ++pos) {
            // lineLength is the number of characters left for this line; once it is used up the
            // line is stored and a new one starts.
            if (++column >= lineLength) {
                column = 0;
                lineY += lineHeight;
                lineLength = columns;
                // breakSkip is -1 after a break at '{' or CR LF, which leaves that marker out of
                // the stored line.
                piece = value.substring(lineStart, pos + 1 + breakSkip);
                menuItems[itemIndex] = piece;
                breakSkip = 0;
                ++itemIndex;
                ++lineCount;
                lineStart = pos + 1;
                // At most itemCapacity lines are kept, and the rest of a longer text is dropped,
                // because the tail step below also checks lineCount.
                if (lineCount >= itemCapacity) {
                    break;
                }
            }
            // at the start of each line, find where it has to break
            if (lineStartY != lineY) {
                lineStartY = lineY;
                lineLength = columns;
                int width = 0;
                // Scans ahead from the next character, adding widths for all characters except
                // '{', and remembers the last break character reached while width is still under
                // lineWidth.
                for (int j = pos + 1; j < length; ++j) {
                    piece = value.substring(j, j + 1);
                    final int charWidth = MenuScreen.font.charWidth(piece.charAt(0));
                    char c = piece.charAt(0);
                    if (c != '{') {
                        width += charWidth;
                    }
                    if ((' ' == c | '\r' == c | '\n' == c | '!' == c | ')' == c | '?' == c | '.' == c | ',' == c | ':' == c | ';' == c) && width < lineWidth) {
                        lineLength = j - pos;
                        // The first line gets one more character because it starts with column at
                        // firstColumn rather than at 0.
                        if (lineY == firstLineY) {
                            ++lineLength;
                        }
                    }
                    // A lone CR that is not followed by LF counts as '{'.
                    if (c == '\r') {
                        if (j < length - 1 && value.charAt(j + 1) == '\n') {
                            lineLength = j - pos;
                            breakSkip = -1;
                            ++j;
                            if (lineY == firstLineY) {
                                ++lineLength;
                            }
                            break;
                        }
                        c = '{';
                    }
                    // '{' forces a line break
                    if (c == '{') {
                        lineLength = j - pos;
                        breakSkip = -1;
                        if (lineY == firstLineY) {
                            ++lineLength;
                        }
                        break;
                    }
                    // Stops at the first character past the width; a word longer than a line
                    // leaves lineLength at columns, so the word is cut by character count.
                    if (width > lineWidth) {
                        break;
                    }
                }
            }
        }
        // the rest of the text after the last full or broken line is the last line
        if (lineStart < length & lineCount < itemCapacity) {
            menuItems[itemIndex] = value.substring(lineStart);
            ++itemIndex;
            ++lineCount;
        }
        // Fails with division by zero on an empty text.
        final int thumbPercent = visibleLines * 100 / itemIndex;
        int thumbShare = (thumbPercent > 100) ? 100 : thumbPercent;
        // scrollOffset is still 0 at layout time, so this gives 0 when the text is longer than one
        // screen and 100 otherwise.
        if (itemIndex > visibleLines) {
            scrollPercent = scrollOffset * 100 / (itemIndex - visibleLines);
        }
        else {
            scrollPercent = 100;
        }
        if (scrollPercent < 0) {
            scrollPercent = 0;
        }
        if (scrollPercent > 100) {
            scrollPercent = 100;
        }
    }

    /**
     * Same lazy initMenu as paint, followed by a forced repaint.
     */
    final void refresh() {
        if (needsUpdate) {
            initMenu();
        }
        requestRepaint();
    }

    /**
     * Creates a fresh offscreen image and menuItems array, then resets page and menu state.
     * Because ready is set, keys stay ignored until runLoop clears it.
     */
    final void initBuffers() {
        bufferImage = Image.createImage(MenuScreen.screenWidth, MenuScreen.screenHeight);
        bufferGraphics = bufferImage.getGraphics();
        menuItems = new String[itemCapacity + 2];
        resetLayout();
        resetMenuState();
        needsUpdate = true;
        disposed = false;
        backgroundDirty = true;
        ready = true;
        showTitleBar = 1;
    }

    /**
     * True when any of the slot, sectorSaved or completionFlag differs from what resetState sets.
     */
    private final boolean hasProgress() {
        return SaveStorage.slot > 1 || SaveStorage.sectorSaved != 0 || ZombieDefenseCanvas.completionFlag != 0;
    }
}
