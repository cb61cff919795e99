/*
 * Runs the in-game part of an isometric zombie-survival game on a full-screen MIDP canvas. The
 * game thread runs run, which loads each sector from packed level resources, takes the key code
 * that keyPressed left behind, moves units and projectiles, and calls runFrame to repaint about
 * every 100 ms. Units are columns of unitState, and shots and explosions are columns of
 * effectState. The map has two grids: occupancyMap holds unit slot numbers (1 to unitSlots) or
 * blocking tile ids, and overlayMap holds floors, items, gates, switches and corpses. The sector
 * can be written to SaveStorage.stateBuffer and read back. While open, the in-game menu or the
 * separate MenuScreen takes over keys and painting.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable because gameThread, made in the constructor with this canvas as its target,
 * runs the main loop in run once startGame starts it.
 */
public class ZombieDefenseCanvas extends FullScreenCanvas implements Runnable {
    int screenHeight;
    int centerY;
    int menuKeyCode;
    int screenWidth;
    int centerX;
    /**
     * Code threshold in the object records: placeObjects treats codes below it as patch numbers
     * and codes from it upward as floor items.
     */
    int itemCodeStart;
    Image backgroundImage;
    /**
     * Full length in milliseconds of the charge weapon's timer; spawnEffect copies it into the
     * effect, and drawHealthBars uses it as the denominator of the timer bar.
     */
    int chargeTime;
    /**
     * Remaining milliseconds of the standing charge effect, copied in by moveEffect; the HUD timer
     * bar appears only while this is above zero.
     */
    int chargeTimer;
    /**
     * Time stamp taken at the start of updateEffects; moveEffect subtracts lastFrameTime from it
     * to count a standing effect's timer down in real milliseconds.
     */
    long frameTime;
    /**
     * Set at the end of updateEffects and on every paused frame in runFrame, so time spent paused
     * never comes off an effect timer.
     */
    long lastFrameTime;
    boolean useOffscreen;
    boolean skipDiagonals;
    boolean drawOutline;
    int animCountdown;
    boolean drawTextShadow;
    /**
     * Six rows per sprite: source x and y in the sheet (read unsigned), width, height, then the x
     * and y draw offsets used by drawTile; null until loadSpriteInfo fills it, and startLevel
     * clears it for each level.
     */
    byte[][] spriteInfo;
    boolean running;
    int menuCount;
    /**
     * Countdown used by drawUnitAt to raise the idle player by one pixel on every third paint.
     */
    byte blinkTimer;
    /**
     * Advanced before each nextRandomByte call so each call passes computeRandom a new seed.
     */
    int randomCounter;
    /**
     * Index of the highlighted menu entry, kept in 0..menuCount-1 by the wrap in handleMenuKeys.
     */
    int menuSelection;
    boolean menuOpen;
    /**
     * Set by drawWorld and cleared by drawMenu, so the menu's grey panel and text shadow are only
     * drawn again after the world under them has been redrawn.
     */
    boolean needsRedraw;
    /**
     * Same six-row layout as spriteInfo, one column per unit animation frame; frames are grouped
     * in blocks of framesPerUnit per unit type.
     */
    byte[][] unitData;
    int menuWidth;
    /**
     * Flipped between 0 and 1 each time checkSectorEnd finds the last sector cleared.
     */
    static byte completionFlag;
    /**
     * Pre-rendered sector result text; drawSectorMessage builds it once while it is null, and
     * resetGame sets it back to null.
     */
    Image messageImage;
    int bgBlue;
    int bgGreen;
    int bgRed;
    boolean exitRequested;
    /**
     * Set by checkSectorEnd when a sector ends; while true, handleInput ignores game keys and only
     * waits for the continue key.
     */
    boolean showingMessage = false;
    /**
     * Becomes true once the result message has slid to its stop position; from then on run stops
     * game ticks and drawWorld stops drawing the map.
     */
    boolean messageScrollDone = false;
    /**
     * Set by run 777 ms after the slide ends; only then does the continue key act and the prompt
     * arrow appear.
     */
    boolean messageReady = false;
    int animFrame;
    boolean hideHud;
    /**
     * Indexed by drawSectorMessage: 0 for a lost sector, 1 for a won one, 2 when the last sector
     * is won.
     */
    String[] messages;
    int lastItemIndex;
    int messageX;
    int messageY;
    /**
     * Fill width drawn by the previous updateProgress call; a repaint happens only when the new
     * width differs, and -1 forces the first one.
     */
    int lastBarWidth;
    /**
     * End time of weapon 5's area effect: until then zombies stand still and units show sparkles,
     * and when it passes applyAreaDamage hits the area once.
     */
    long effectUntil;
    boolean gameComplete;
    int viewHeight;
    int viewCenterY;
    /**
     * Gates the per-frame game logic in runFrame; run sets it to !menuOpen on each loop, and it is
     * forced false while a result message shows.
     */
    boolean tickActive;
    /**
     * When set, updateEnemies does nothing and checkSectorEnd takes the winning branch even with
     * no humans left.
     */
    static boolean freezeEnemies;
    /**
     * When set, applyDamage ignores all hits and damageUnit ignores hits on slot 0.
     */
    static boolean invulnerable;
    static boolean demoMode;
    byte[] hudData;
    /**
     * Set for one-shot keys; run clears it after processing, so a held one-shot key acts only
     * once.
     */
    boolean actionPressed;
    /**
     * Set for all other keys; it stays set while the key is down, so run processes a held
     * direction on every loop.
     */
    boolean actionHeld;
    /**
     * Last pressed key after mapping to number-pad codes; 0 means no key is down.
     */
    int keyCode;
    /**
     * Kill count per unit type, indexed by type minus one; killUnit adds to it, and drawKillBanner
     * and checkSectorEnd read entries from index 1 upward.
     */
    byte[] unitCounts;
    /**
     * Frames in one unit type's block: four directions of three frames each fill indices 0 to 11,
     * and indices 12 and 13 are the dead frames that drawUnitAt and drawCorpse pick.
     */
    int framesPerUnit;
    int unitTypes;
    int unitEntries;
    int canvasHeight;
    /**
     * True once handleInput has seen the current key; keyReleased uses it to decide whether to
     * clear keyCode at once.
     */
    boolean keyHandled;
    /**
     * Set when a key is released before the game thread handled it, so a short tap is still acted
     * on once before processInput clears the key.
     */
    boolean keyReleasePending;
    int reservedValue;
    /**
     * Number of 3-byte unit records (x, y, type) in each level block, starting at byte 9; the
     * object records follow them.
     */
    int recordCount;
    static byte reservedByte;
    /**
     * Number of 3-byte object records after the unit records; startLevel works it out from the
     * level block size.
     */
    int tileEntries;
    int spriteCount;
    /**
     * Number of 6x6 tile patches in the patch pool that applyPatch reads.
     */
    byte patchCount;
    /**
     * Copy of level bytes 2 to 4; byte 2 also picks the sprite sheet names in loadSprites.
     */
    byte[] headerBytes;
    int reservedCount;
    static int musicTrack;
    int progressCount;
    int progressTotal;
    int progressBlue;
    int progressGreen;
    int progressRed;
    int barX;
    int barY;
    int barWidth;
    int barHeight;
    int fillX;
    int fillY;
    int fillWidth;
    int fillHeight;
    static int bufferLimit;
    static int maxSector;
    /**
     * Byte count requested when the sprite and unit frame tables are read.
     */
    static int dataSize = 2048;
    /**
     * True until the first openMenu; while true, startLevel places units from the level header and
     * ignores any saved state.
     */
    static boolean firstLoad;
    /**
     * Time the player was turned; runFrame drains the infected player's health from this moment.
     */
    long lastHitTime;
    /**
     * Unit slot of the player; spawnUnit fills slot 0 first with human records, and several
     * methods read slot 0 directly.
     */
    int playerIndex;
    /**
     * Type value of humans and value of the human side in unitState row 8; any other type counts
     * as a zombie kind.
     */
    int playerSide;
    /**
     * Floor layer: raised and ramp floors, items, gates (75 and 79), switches (68 and 69), and
     * corpses stored as the dead unit's type in 1..unitSlots.
     */
    byte[][] overlayMap;
    /**
     * The current sector's block: bytes 0 and 1 are the largest map x and y, bytes 2 to 4 are
     * copied to headerBytes, unit records start at byte 9, and object records follow them.
     */
    byte[] levelData;
    int[][] itemLayout;
    /**
     * Unit table indexed [row][slot]: 0 type (0 is a free slot), 1-2 tile x and y, 3-4 sub-tile
     * offset, 5 walk frame, 6 spawn type, 7 rest countdown, 8 side, 9 facing (plus 8 while a step
     * is under way), 10 health, 11 speed.
     */
    int[][] unitState;
    /**
     * Effect table indexed [row][slot]: 0 type (0 is a free slot), 1-2 tile, 3-4 sub-tile offset,
     * 5-6 velocity, 7 phase counter, 8 radius, 9 power, 10 owner slot plus one, 11-12 launch tile,
     * 13 timer in ms, 14 set only by spawnEffectAt.
     */
    int[][] effectState;
    /**
     * Blocking layer: 0 is empty, 1..unitSlots is a unit slot plus one, and ids from tileIdBase
     * upward are solid tiles such as walls, gate blockers and switches.
     */
    byte[][] occupancyMap;
    /**
     * Weapon slots indexed [row][slot]: row 0 holds the picked-up item tile (above zero means
     * owned) and row 1 holds ammo from 0 to 100; slot 0 stands for no weapon.
     */
    byte[][] slotData;
    /**
     * Pixel shift added to every drawn tile, unit and effect so that the player's sub-tile
     * movement and any shake scroll smoothly.
     */
    int cameraOffsetX;
    int cameraOffsetY;
    /**
     * True while MenuScreen handles keys and painting in place of the game.
     */
    static boolean inMenu;
    MenuScreen menuScreen;
    String[] menuItems;
    boolean reservedFlag;
    /**
     * Pool of tile patches, read by applyPatch on first use and dropped by resetGame so that the
     * next reset reads it again.
     */
    byte[] poolData;
    int spriteInfoCount;
    private Random random;
    /**
     * Index of the first weapon sprite; from here on loadSprites cuts sprites from the weapon
     * sheet, and markUsedSprites always keeps them.
     */
    int weaponSpriteStart;
    /**
     * Current weapon slot, 0 meaning none; spawnEffect fires type selectedWeapon + 1.
     */
    byte selectedWeapon;
    static String storeName;
    int spareCounter;
    /**
     * Unit slots in use; occupancy values 1..unitSlots stand for units, and the unit table has two
     * spare columns past them.
     */
    int unitSlots;
    Image[] spriteImages;
    int patchWidth;
    int patchHeight;
    /**
     * The area-effect state seen on the previous frame, kept so applyAreaDamage can catch the
     * frame where the effect ends.
     */
    boolean areaEffectActive;
    public static MusicTrack[] tracks;
    /**
     * Maps a level record type to the unit type that is stored; a type outside the table makes the
     * lookup throw, and callers then keep the raw value.
     */
    static byte[] typeMap;
    /**
     * Kill total across sectors; checkSectorEnd adds each finished sector's kills to it.
     */
    static int zombieKills;
    /**
     * Number of columns in effectState in use; a shot or explosion is dropped when all of them are
     * busy.
     */
    int effectSlots;
    /**
     * Time of the last switch that a unit pressed; triggerTile ignores presses less than 777 ms
     * after it.
     */
    long lastSwitchTime;
    boolean quitRequested;
    boolean waitingNextSector;
    boolean dirty;
    boolean drawingProgress;
    boolean seekingExit;
    boolean startupFlag;
    Graphics offscreenGraphics;
    boolean shouldSave;
    Image offscreenImage;
    int itemSpriteBase;
    boolean[] spriteEnabled;
    int pendingSector;
    /**
     * Speed factor: units and shots move speed * (1 + moveMultiplier) sub-units per step, so with
     * 1 they move twice their base speed.
     */
    static byte moveMultiplier;
    /**
     * Set by applyPatch when the map contains tile 39; the survivors then have to reach that tile
     * before a win is counted.
     */
    boolean hasExitTile;
    /**
     * Tile geometry: diamonds are 32 by 16 pixels, screen rows are half a tile apart, and one tile
     * is 16 sub-units wide.
     */
    int tileHeight;
    int halfTileHeight;
    int subTileSize;
    int wallTile;
    /**
     * Tile ids from 32 upward map to sprite id - 32; smaller values on the map are unit slots or
     * corpses.
     */
    int tileIdBase;
    int tileWidth;
    int halfTileWidth;
    boolean spareFlag;
    boolean offscreenNeedsInit;
    boolean needsLevelInit;
    boolean firstPaint;
    Thread gameThread;
    long messageStartTime;
    Image hpBarImage;
    String caption;
    int cellHeight;
    int halfCellHeight;
    boolean[] unitEnabled;
    int cellWidth;
    int halfCellWidth;
    Image[] unitFrameImages;
    Runtime runtime;
    /**
     * checkSectorEnd runs only when at least 1777 ms have passed since this time, so setting it
     * ahead postpones the next check; for example now + 999 puts it about 2.8 s away.
     */
    long sectorCheckTime;
    /**
     * One-frame camera shake written by drawEffectAt and used and reset by updateCamera.
     */
    int jitterX;
    int jitterY;
    boolean blinkOn;
    boolean flashOn;
    int slotCount;
    boolean sectorWon = false;
    long lastBlinkTime;
    long lastFlashTime;
    /**
     * Screen columns and rows of the map view; rows count half-tile steps, and startLevel rounds
     * both up so the screen edge is covered.
     */
    int screenCols;
    int visibleCols;
    int mapMaxX;
    int cameraTileX;
    int targetX;
    int clipTop;
    int screenRows;
    int visibleRows;
    int mapMaxY;
    int cameraTileY;
    int targetY;

    static {
        // Static defaults shared by every instance and by MenuScreen.
        bufferLimit = 1536;
        storeName = "SH";
        reservedByte = 3;
        musicTrack = 11;
        freezeEnemies = false;
        invulnerable = false;
        demoMode = false;
        completionFlag = 0;
        moveMultiplier = 1;
        zombieKills = 0;
        // Number of the last sector; sectors are numbered 1..maxSector through SaveStorage.slot.
        maxSector = 20;
        firstLoad = true;
        inMenu = false;
        typeMap = new byte[]{0, 1, 2, 3, 4, 5};
        // One slot per numbered track plus one extra slot at index musicTrack, which loadTrack
        // fills with a different file name.
        tracks = new MusicTrack[musicTrack + 1];
    }

    /**
     * Sets the tile geometry and defaults and sizes the unit and effect tables; the map grids stay
     * 2x2 until initBuffers knows the map size from the level header. The game thread is created
     * but not started.
     */
    public ZombieDefenseCanvas() {
        gameComplete = false;
        bgRed = MenuScreen.bgRed;
        bgGreen = MenuScreen.bgGreen;
        bgBlue = MenuScreen.bgBlue;
        playerIndex = 0;
        playerSide = 1;
        subTileSize = 16;
        tileWidth = 32;
        tileHeight = 16;
        halfTileWidth = tileWidth / 2;
        halfTileHeight = tileHeight / 2;
        cellWidth = 16;
        cellHeight = 16;
        halfCellWidth = cellWidth / 2;
        halfCellHeight = cellHeight / 2;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        clipTop = 0;
        viewHeight = screenHeight;
        viewCenterY = screenHeight / 2;
        exitRequested = false;
        menuOpen = false;
        drawTextShadow = true;
        skipDiagonals = true;
        drawOutline = true;
        mapMaxX = 31;
        mapMaxY = 31;
        unitSlots = 31;
        // Small placeholders only; initBuffers replaces them when a level starts.
        occupancyMap = new byte[2][2];
        overlayMap = new byte[2][2];
        reservedCount = 6;
        spriteInfoCount = 36;
        effectSlots = 16;
        selectedWeapon = 0;
        slotCount = 7;
        // Sized one past slotCount here, but startLevel and resetGame replace it with exactly
        // slotCount columns.
        slotData = new byte[2][slotCount + 1];
        unitState = new int[12][unitSlots + 2];
        effectState = new int[15][effectSlots + 2];
        itemLayout = new int[2][4];
        headerBytes = new byte[3];
        cameraTileX = 0;
        cameraTileY = 0;
        // For example a 240 x 320 screen gives 240/32 = 7 columns and 320/8 = 40 rows, because
        // isometric rows are half a tile apart.
        visibleCols = screenWidth / tileWidth;
        visibleRows = screenHeight / halfTileHeight;
        screenCols = visibleCols;
        screenRows = visibleRows;
        random = new Random();
        backgroundImage = null;
        runtime = Runtime.getRuntime();
        startupFlag = true;
        needsLevelInit = true;
        tickActive = false;
        running = false;
        firstPaint = true;
        drawingProgress = false;
        dirty = false;
        jitterX = 0;
        jitterY = 0;
        progressCount = 0;
        progressTotal = 100;
        lastBarWidth = -1;
        // Seven labels for six entries: the last label is only ever shown in place of the second
        // one while sound is off.
        menuItems = new String[] { "Resume", "Sound On", "Save", "Restart", "Menu", "Exit", "Sound Off" };
        menuSelection = 0;
        menuCount = 6;
        menuWidth = 0;
        needsRedraw = true;
        messages = new String[] { "Sector Failed", " Sector Completed", "CONGRATULATION!" };
        messageStartTime = 0L;
        messageX = 0;
        messageY = 0;
        animCountdown = 2;
        animFrame = 1;
        hideHud = false;
        effectUntil = 0L;
        lastHitTime = 0L;
        spareCounter = 0;
        lastSwitchTime = 0L;
        sectorCheckTime = 0L;
        seekingExit = false;
        waitingNextSector = false;
        quitRequested = false;
        shouldSave = true;
        blinkOn = false;
        lastBlinkTime = 0L;
        flashOn = false;
        lastFlashTime = 0L;
        spriteCount = 94;
        weaponSpriteStart = 76;
        unitTypes = 4;
        unitEntries = unitTypes * 1;
        framesPerUnit = 14;
        unitCounts = new byte[unitTypes];
        useOffscreen = false;
        offscreenNeedsInit = true;
        spareFlag = true;
        canvasHeight = screenHeight;
        lastItemIndex = 13;
        blinkTimer = 0;
        lastFrameTime = 0L;
        frameTime = 0L;
        tileIdBase = 32;
        wallTile = 40;
        chargeTime = 5000;
        chargeTimer = 0;
        areaEffectActive = false;
        randomCounter = 0;
        patchWidth = 6;
        patchHeight = 6;
        patchCount = 50;
        tileEntries = 20;
        hasExitTile = false;
        itemCodeStart = 70;
        itemSpriteBase = weaponSpriteStart;
        recordCount = 28;
        reservedValue = 33;
        reservedFlag = false;
        // The pound key opens and closes the in-game menu; keyPressed also maps the right soft key
        // to it.
        menuKeyCode = KEY_POUND;
        actionHeld = false;
        actionPressed = false;
        keyCode = 0;
        // True at start so that a release before any press simply clears keyCode.
        keyHandled = true;
        keyReleasePending = false;
        pendingSector = -1;
        MenuScreen.initFonts();
        MenuScreen.screenWidth = screenWidth;
        MenuScreen.screenHeight = screenHeight;
        gameThread = new Thread(this);
    }

    /**
     * One frame of play: enemies move, the infected player's health drains, the blink and flash
     * timers and the camera update, the frame is painted, and only then do effects advance and
     * area damage apply. The frame is padded with sleep to 100 ms.
     */
    private final void runFrame() {
        long frameStart = System.currentTimeMillis();
        if (tickActive) {
            updateEnemies();
            // an infected player loses health over time and finally turns
            if ((unitState[0][playerIndex] > 0) & (unitState[0][playerIndex] != playerSide) & (unitState[8][playerIndex] == 1)) {
                // Health counts down one point per 200 ms after the infection: 5 s gives 100 - 25
                // = 75, and at 20 s it reaches 0.
                unitState[10][playerIndex] = 100 - (int) ((frameStart - lastHitTime) / 200L);
                if (unitState[10][playerIndex] <= 0) {
                    // At zero the player turns fully: health is refilled and the side becomes 2,
                    // so checkSectorEnd no longer counts the player as a human.
                    unitState[10][playerIndex] = 100;
                    unitState[8][playerIndex] = 2;
                    // Pushes the next sector-end check about 3333 + 1777 ms away, giving time to
                    // see the change.
                    sectorCheckTime = System.currentTimeMillis() + 3333L;
                }
            }
        }
        updateBlink();
        updateFlash();
        // unitState is null after shutdown, so the camera is only followed while a level exists.
        if (unitState != null) {
            updateCamera();
        }
        // serviceRepaints returns only after the pending paint has run, so effects below advance
        // after the frame showing their previous state.
        repaint();
        serviceRepaints();
        if (tickActive) {
            updateEffects();
            applyAreaDamage();
        } else {
            // A paused frame moves the timers' base on, so the pause does not count.
            lastFrameTime = System.currentTimeMillis();
        }
        // Sleeps for the rest of a 100 ms frame: a frame that took 30 ms sleeps 70 ms, and one
        // that took longer does not sleep.
        long elapsed = System.currentTimeMillis() - frameStart;
        long frameLength = 100L;
        if (elapsed < frameLength) {
            try {
                Thread.sleep(frameLength - elapsed);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads a byte as 0..255: -1 gives 255, and 5 stays 5.
     */
    static final int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    /**
     * Gives a value from 0 to 100 that depends only on the current sector and the call count, so
     * the sequence repeats for the same sector.
     */
    final byte nextRandomByte() {
        randomCounter++;
        return computeRandom(randomCounter, 1);
    }

    /**
     * Clears, in the square of side 2*radius+1 around (x, y), only the cells that hold this unit,
     * leaving other units and tiles in place; cells off the map throw and are skipped.
     */
    private final void clearOccupancy(int unitIndex, int x, int y, int radius) {
        for (int iy = y - radius; iy <= y + radius; iy++) {
            for (int ix = x - radius; ix <= x + radius; ix++) {
                try {
                    if (occupancyMap[ix][iy] == unitIndex + 1) {
                        occupancyMap[ix][iy] = 0;
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Draws the in-game menu centred in the view, with the selected entry highlighted and the
     * sound entry relabelled while sound is off.
     */
    private final void drawMenu(Graphics graphics) {
        if (menuItems == null) {
            return;
        }

        int count = menuItems.length;
        // The width is measured once, over all seven labels, and then kept.
        if (menuWidth <= 0) {
            for (int i = 0; i < count; i++) {
                int w = MenuScreen.font.stringWidth(menuItems[i]);
                if (w > menuWidth) {
                    menuWidth = w;
                }
            }
        }

        int lineHeight = MenuScreen.font.getHeight() + 3;
        int totalHeight = lineHeight * menuCount;
        int width = menuWidth;
        int x = (screenWidth - width) / 2;
        // When the six lines with 3 px gaps do not fit in the view, the gap shrinks to 2 px.
        if (totalHeight >= viewHeight) {
            lineHeight = MenuScreen.font.getHeight() + 2;
            totalHeight = lineHeight * menuCount;
        }

        int y = clipTop + (viewHeight - totalHeight) / 2;
        graphics.setFont(MenuScreen.labelFont);
        graphics.setClip(0, clipTop, screenWidth, viewHeight);
        int color = graphics.getColor();

        // The panel sits 7 px outside the text on each side and is only redrawn right after a
        // world redraw.
        if (needsRedraw & drawOutline) {
            int padding = 7;
            graphics.setColor(100, 100, 100);
            graphics.fillRect(x - padding, y - padding, width + padding + padding, totalHeight + padding + padding);
            graphics.setColor(0);
            graphics.drawRect(x - padding, y - padding, width + padding + padding - 1, totalHeight + padding + padding - 1);
        }

        for (int i = 0; i < menuCount; i++) {
            int index = i;
            String suffix = "";
            // the sound entry shows "Sound Off" while sound is disabled
            if ((i == 1) & !SaveStorage.soundOn) {
                // Swaps in the last label of menuItems for the sound entry.
                index = count - 1;
            }

            graphics.setColor(0);
            String label = menuItems[index] + suffix;
            if (needsRedraw & drawTextShadow) {
                // Draws the label in black around its place to outline it: the four straight
                // neighbours when skipDiagonals is set, otherwise all eight.
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (!((dx == 0) & (dy == 0)) && !(skipDiagonals & dx != 0 & dy != 0)) {
                            graphics.drawString(label, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }

            if (i == menuSelection) {
                graphics.setColor(255, 177, 50);
            } else {
                graphics.setColor(10, 10, 255);
            }

            graphics.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }

        graphics.setColor(color);
        needsRedraw = false;
    }

    /**
     * Sizes both map layers from the map limits that startLevel read from the level header, and
     * empties the unit table.
     */
    private final void initBuffers() {
        occupancyMap = new byte[mapMaxX + 1][mapMaxY + 1];
        overlayMap = new byte[mapMaxX + 1][mapMaxY + 1];
        unitState = new int[12][unitSlots + 2];
    }

    /**
     * Reads the six-byte sprite records once; for 94 sprites it reads 96 records, 576 bytes, into
     * columns laid out as spriteInfo describes.
     */
    final void loadSpriteInfo() {
        if (spriteInfo != null) {
            return;
        }

        byte[] bytes = SaveStorage.instance.readResource("cc", dataSize);
        spriteInfoCount = spriteCount + 2;
        spriteInfo = new byte[6][spriteInfoCount + 2];
        int index = 0;
        for (int i = 0; i < spriteInfoCount; i++) {
            for (int j = 0; j < 6; j++) {
                spriteInfo[j][i] = bytes[index];
                index++;
            }
        }
    }

    final void loadUnitData() {
        if (unitData != null) {
            return;
        }

        // One frame block more than unitTypes is read, for the extra frames that drawCorpse
        // uses. 5*14*6 = 420 bytes.
        int totalSlots = (unitTypes + 1) * framesPerUnit;
        unitData = new byte[6][totalSlots];
        byte[] bytes = SaveStorage.instance.readResource("cu", dataSize);
        int index = 0;
        for (int i = 0; i < totalSlots; i++) {
            for (int j = 0; j < 6; j++) {
                unitData[j][i] = bytes[index];
                index++;
            }
        }
    }

    /**
     * Counts the images still to load so the loading bar can scale; with both caches empty it is
     * 94 sprites + 4 * 14 unit frames = 150.
     */
    private final void initProgress() {
        progressCount = 0;
        progressTotal = 0;
        if (spriteImages == null) {
            progressTotal += spriteCount;
        }
        if (unitFrameImages == null) {
            progressTotal += unitEntries * framesPerUnit;
        }
    }

    /**
     * Cuts each sprite from its sheet in two passes, one per level sheet named from level byte 2
     * and the pass number. Sprites switched off by spriteEnabled are left null, and progress moves
     * once for each sprite in the pass that owns it.
     */
    final void loadSprites() {
        loadSpriteInfo();
        if (spriteImages != null) {
            return;
        }

        unitFrameImages = null;
        int count = spriteCount;
        int weaponStart = weaponSpriteStart;
        int passes = 2;
        spriteImages = new Image[count];
        int sheet = 0;

        for (int pass = 0; pass < passes; pass++) {
            Image atlas = null;
            try {
                atlas = Image.createImage("/l" + levelData[2] + "" + pass + ".png");
            } catch (Exception e) {
                // A missing sheet leaves atlas null, so every sprite of that pass throws in
                // createImage and stays null.
                System.out.println(sheet + " " + e);
            }

            for (int idx = 0; idx < count; idx++) {
                try {
                    int sx = toUnsigned(spriteInfo[0][idx]);
                    int sy = toUnsigned(spriteInfo[1][idx]);
                    byte sw = spriteInfo[2][idx];
                    byte sh = spriteInfo[3][idx];

                    // weapon sprites come from their own sheet
                    if (pass == 0 && idx == weaponStart) {
                        // From weaponStart on in the first pass, every sprite is cut from the
                        // weapon sheet; in the second pass these sprites belong to sheet 0 and are
                        // skipped.
                        atlas = null;
                        atlas = Image.createImage("/wp.png");
                    }

                    // a y of 128 or more marks a sprite on the second level sheet
                    sheet = 0;
                    if (idx < weaponStart && sy >= 128) {
                        // For example a stored y of 200 means y 72 on the second sheet.
                        sy -= 128;
                        sheet = 1;
                    }

                    if (sheet == pass) {
                        if ((sw > 0) & (sh > 0)) {
                            spriteImages[idx] = Image.createImage(atlas, sx, sy, sw, sh, 0);
                        } else {
                            spriteImages[idx] = null;
                        }

                        // Sprites that this level does not use are dropped to save memory.
                        // spriteEnabled comes from markUsedSprites.
                        if (spriteEnabled != null && !spriteEnabled[idx]) {
                            spriteImages[idx] = null;
                        }
                    }
                } catch (Exception e) {
                    spriteImages[idx] = null;
                }

                if (sheet == pass) {
                    updateProgress();
                }
            }
        }
    }

    /**
     * Marks which sprites the current map uses, so loadSprites can skip the others. Every cell of
     * both layers marks its own sprite, and linked groups are then completed, so that frames
     * reached through blinking, flashing or damage are loaded with their first frame.
     */
    private final void markUsedSprites() {
        spriteEnabled = new boolean[spriteCount];
        for (int row = 0; row <= mapMaxY; row++) {
            for (int col = 0; col <= mapMaxX; col++) {
                try {
                    // Values below tileIdBase (empty cells, units, corpses) give a negative index,
                    // which throws and is skipped.
                    spriteEnabled[occupancyMap[col][row] - tileIdBase] = true;
                } catch (Exception ignored) {
                }
                try {
                    spriteEnabled[overlayMap[col][row] - tileIdBase] = true;
                } catch (Exception ignored) {
                }
            }
        }

        // Sprite 0 is the plain floor that drawTileGrid puts under every cell.
        spriteEnabled[0] = true;
        // drawTile swaps 73 for 74 while flashOn is set, so both are needed.
        if (spriteEnabled[73 - tileIdBase]) {
            spriteEnabled[74 - tileIdBase] = true;
        }

        // A gate at 75 needs its top (76), its blocker (77) and the blinking blocker (78); the
        // gate at 79 uses 80 to 82 the same way.
        int base = 75 - tileIdBase;
        if (spriteEnabled[base]) {
            for (int i = 0; i < 4; i++) {
                spriteEnabled[i + base] = true;
            }
        }

        base = 79 - tileIdBase;
        if (spriteEnabled[base]) {
            for (int i = 0; i < 4; i++) {
                spriteEnabled[i + base] = true;
            }
        }

        // The two switch states swap into each other in triggerTile.
        base = 68 - tileIdBase;
        if (spriteEnabled[base] | spriteEnabled[base + 1]) {
            spriteEnabled[base] = true;
            spriteEnabled[base + 1] = true;
        }

        // 70 blinks to 71 and damageArea turns it into 72.
        base = 70 - tileIdBase;
        if (spriteEnabled[base] | spriteEnabled[base + 1] | spriteEnabled[base + 2]) {
            spriteEnabled[base] = true;
            spriteEnabled[base + 1] = true;
            spriteEnabled[base + 2] = true;
        }

        // 63 to 67 are the damage stages that damageArea steps a tile through and drawTileGrid
        // draws over 63.
        base = 63 - tileIdBase;
        boolean groupUsed = false;
        for (int i = 0; i < 5; i++) {
            groupUsed |= spriteEnabled[i + base];
        }

        if (groupUsed) {
            for (int i = 0; i < 5; i++) {
                spriteEnabled[i + base] = true;
            }
        }

        // Weapon and effect sprites are drawn from code rather than from the map, so they are
        // always kept.
        for (int i = weaponSpriteStart; i < spriteCount; i++) {
            spriteEnabled[i] = true;
        }
    }

    /**
     * Loads one track lazily and keeps it. Numbered tracks are "/N.mid", and the extra slot at
     * index musicTrack is "mm.mid".
     */
    public static void loadTrack(int trackIndex) {
        // Builds the array if stopAllTracks has dropped it.
        if (tracks == null) {
            tracks = new MusicTrack[musicTrack + 1];
        }
        if (tracks[trackIndex] != null) {
            return;
        }
        String path = "/" + trackIndex + ".mid";
        if (trackIndex == musicTrack) {
            path = "mm.mid";
        }
        if (tracks[trackIndex] == null) {
            tracks[trackIndex] = new MusicTrack(path);
        }
    }

    /**
     * Creates a MusicTrack for every slot, 0 up to musicTrack, that is still empty.
     */
    public static void loadTracks() {
        if (tracks == null) {
            tracks = new MusicTrack[musicTrack + 1];
        }

        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] == null) {
                loadTrack(i);
            }
        }
    }

    /**
     * Cuts each unit type's frames from its own sheet, named from the type number. Types that
     * loadUnitEnabled found unused get no sheet and null frames, but their frames still move the
     * progress bar, so the count matches initProgress.
     */
    final void loadUnitImages() {
        loadUnitData();
        if (unitFrameImages != null) {
            return;
        }

        unitFrameImages = new Image[unitTypes * framesPerUnit];
        for (int type = 0; type < unitTypes; type++) {
            Image image = null;
            boolean load = true;
            // With unitEnabled null, every type loads.
            if (unitEnabled != null && !unitEnabled[type]) {
                load = false;
            }

            if (load) {
                try {
                    image = Image.createImage("/u" + type + ".png");
                } catch (Exception ignored) {
                }
            }

            for (int frame = 0; frame < framesPerUnit; frame++) {
                int idx = type * framesPerUnit + frame;
                try {
                    int sx = toUnsigned(unitData[0][idx]);
                    int sy = toUnsigned(unitData[1][idx]);
                    byte sw = unitData[2][idx];
                    byte sh = unitData[3][idx];
                    if ((sw > 0) & (sh > 0) & (image != null)) {
                        unitFrameImages[idx] = Image.createImage(image, sx, sy, sw, sh, 0);
                    } else {
                        unitFrameImages[idx] = null;
                    }

                    if (unitEnabled != null && !unitEnabled[type]) {
                        unitFrameImages[idx] = null;
                    }
                } catch (Exception e) {
                    unitFrameImages[idx] = null;
                    System.out.println("Err units=" + idx + " " + e);
                }
                updateProgress();
            }
        }
    }

    /**
     * Walks the unit records and marks each mapped type as needed; an exception stops the walk and
     * keeps the marks made so far.
     */
    private final void loadUnitEnabled() {
        unitEnabled = new boolean[unitTypes];
        int p = 9;
        try {
            for (int i = 0; i < recordCount; i++) {
                // skip the x and y of the record
                p++;
                p++;
                // Type 0 marks an empty record and enables nothing.
                byte type = levelData[p];
                p++;
                byte mapped = type;
                try {
                    mapped = typeMap[type];
                } catch (Exception ignored) {
                }
                if (mapped > 0) {
                    unitEnabled[mapped - 1] = true;
                }
            }
            return;
        } catch (Exception ignored) {
        }
    }

    /**
     * Damage per hit by attacker type: type 3 deals 10, type 4 deals 2, any other type 1.
     */
    private final void applyDamage(int attackerType, int unitIndex) {
        if (invulnerable) {
            return;
        }
        int amount = 1;
        if (attackerType == 3) {
            amount = 10;
        }
        if (attackerType == 4) {
            amount = 2;
        }
        damageUnit(unitIndex, amount, attackerType);
    }

    /**
     * Takes health off a unit. A human killed by a zombie turns into that zombie's kind with full
     * health; anything else that reaches zero dies through killUnit.
     */
    private final void damageUnit(int unitIndex, int amount, int attackerType) {
        // With invulnerable set, slot 0 (the player) takes no damage.
        if (invulnerable & unitIndex == 0) {
            return;
        }
        unitState[10][unitIndex] -= amount;
        if (unitState[10][unitIndex] <= 0) {
            // a human killed by a zombie becomes a zombie of the attacker's kind
            if ((unitState[0][unitIndex] == playerSide) & (attackerType > 0)) {
                // An attacker type of 0, as used by explosions, kills humans outright with no
                // turning.
                int convertedType = attackerType;
                try {
                    convertedType = typeMap[attackerType];
                } catch (Exception ignored) {
                }
                unitState[0][unitIndex] = convertedType;
                unitState[10][unitIndex] = 100;
                // Starts the health drain that runFrame applies when the turned unit is the
                // player.
                lastHitTime = System.currentTimeMillis();
                return;
            }
            unitState[10][unitIndex] = 0;
            killUnit(unitIndex);
        }
    }

    /**
     * Shows a 65 px band with the total kill count and, below it, an animated icon with a count
     * for each zombie kind killed in this sector. The band is centred in the view but pushed below
     * the result message; when both do not fit it moves to the top and the message is drawn inside
     * it.
     */
    private final void drawKillBanner(Graphics graphics) {
        if (hideHud) {
            return;
        }

        graphics.setClip(0, clipTop, this.screenWidth, viewHeight);
        try {
            int width = this.screenWidth;
            int bannerHeight = 65;
            int left = 0;
            int bannerY = (viewHeight - bannerHeight) / 2 + clipTop;
            int imageHeight = messageImage.getHeight();
            boolean overlapsHeader = bannerHeight + imageHeight > viewHeight;

            if (overlapsHeader) {
                bannerY = 0;
            } else if (bannerY < imageHeight + messageY) {
                bannerY = imageHeight + messageY;
            }

            graphics.setColor(bgRed, bgGreen, bgBlue);
            graphics.fillRect(left, bannerY, width, bannerHeight);
            if (overlapsHeader) {
                graphics.drawImage(messageImage, messageX, messageY, Graphics.TOP | Graphics.LEFT);
            }

            int textY = bannerY + 3;
            if (overlapsHeader) {
                textY = messageY + messageImage.getHeight();
            }

            graphics.setColor(0);
            graphics.drawLine(left, bannerY, left + width - 1, bannerY);
            graphics.drawLine(left, bannerY + bannerHeight - 1, left + width - 1, bannerY + bannerHeight - 1);
            MenuScreen.drawCentered(graphics, "Zombie Killed " + zombieKills, textY);

            // Index 0 counts humans and is left out, so only zombie kinds get icons.
            int activeKinds = 0;
            for (int i = 1; i < unitTypes; i++) {
                if (unitCounts[i] > 0) {
                    activeKinds++;
                }
            }

            if (activeKinds <= 0) {
                return;
            }

            // Each icon gets 1.5 tiles, 48 px, unless the row can be spread wider.
            int cell = tileWidth + halfTileWidth;
            if (width > 80) {
                // Screens wider than 80 px keep a margin of width/32 on each side: 240 px gives 7
                // px margins and 226 px of room.
                int margin = width / 32;
                width -= 2 * margin;
                left += margin;
            }

            // spread the kill icons over the whole width when they fit
            if (activeKinds * cell < width) {
                // For example two kinds on 226 px get 113 px cells instead of 48.
                cell = width / activeKinds;
            }

            int rowWidth = activeKinds * cell;
            int lineHeight = MenuScreen.font.getHeight();
            int x = left + (width - rowWidth) / 2;
            int labelY = bannerY + bannerHeight - lineHeight - 2;

            // The icon frame alternates between 1 and 2 every second paint.
            animCountdown--;
            if (animCountdown <= 0) {
                animCountdown = 2;
                animFrame++;
                if (animFrame > 2) {
                    animFrame = 1;
                }
            }

            graphics.setFont(MenuScreen.labelFont);
            for (int i = 1; i < unitTypes; i++) {
                if (unitCounts[i] > 0) {
                    try {
                        int iconY = labelY - 3;
                        // Uses the facing-0 frames of the kind's block, as in drawUnitAt.
                        int frame = i * framesPerUnit + animFrame;
                        graphics.drawImage(unitFrameImages[frame], x + (cell - unitData[2][frame]) / 2, iconY,
                                Graphics.LEFT | Graphics.BOTTOM);
                    } catch (Exception ignored) {
                    }
                    String text = String.valueOf(unitCounts[i]);
                    graphics.drawString(text, x + (cell - MenuScreen.font.stringWidth(text)) / 2, labelY,
                            Graphics.TOP | Graphics.LEFT);
                    x += cell;
                }
            }
            return;
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the result text image once, then slides it in from the left edge to the horizontal
     * centre, at most halfTileWidth pixels per paint. When it arrives it sets messageScrollDone
     * and stamps messageStartTime, and from then on this method draws nothing.
     */
    private final void drawSectorMessage(Graphics graphics) {
        graphics.setClip(0, clipTop, screenWidth, viewHeight);
        try {
            if (messageImage == null) {
                // Index 0 for a lost sector, 1 for a won one, 2 when the win was the last sector.
                int messageIndex = 0;
                if (sectorWon) {
                    messageIndex = 1;
                    if (gameComplete) {
                        messageIndex++;
                    }
                }

                String text = messages[messageIndex];
                int height = MenuScreen.font.getHeight() + 5;
                int width = 4 + MenuScreen.font.stringWidth(text);
                messageImage = Image.createImage(width, height);
                Graphics buffer = messageImage.getGraphics();
                buffer.setColor(bgRed, bgGreen, bgBlue);
                buffer.fillRect(0, 0, width, height);
                buffer.setColor(0);
                buffer.setFont(MenuScreen.labelFont);
                buffer.drawString(text, 2, 2, Graphics.TOP | Graphics.LEFT);
                messageY = clipTop + 3;
                // Starts fully off screen to the left of the view.
                messageX = -width;
            }

            // slide the message in from the left
            if (!messageScrollDone) {
                int stopX = (screenWidth - messageImage.getWidth()) / 2;
                // For example a 100 px image on a 240 px screen stops at x 70; starting at -100 it
                // moves 16 px a paint and needs about 11 paints.
                for (int i = 0; i < halfTileWidth; i++) {
                    if (messageX >= stopX) {
                        messageStartTime = System.currentTimeMillis();
                        messageScrollDone = true;
                        break;
                    }
                    messageX++;
                }

                graphics.drawImage(messageImage, messageX, messageY, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * HUD along the bottom: weapon icon, health bar, ammo bar and charge timer bar, stacked upward.
     * Drawn only while the player is alive and on side 1.
     */
    private final void drawHealthBars(Graphics graphics) {
        // Nothing is drawn for a dead player or for one that has turned fully to side 2.
        if ((unitState[10][playerIndex] <= 0) | (unitState[8][playerIndex] != 1)) {
            return;
        }

        graphics.setClip(0, clipTop, screenWidth, viewHeight);
        graphics.setColor(0);
        boolean human = unitState[0][playerIndex] == playerSide;
        int margin = 5;
        int meterHeight = 5;
        int fullWidth = screenWidth - margin - margin;
        // The health bar sits 2 px above the bottom of the view, and further bars stack 7 px
        // higher each.
        int meterY = viewHeight - (meterHeight + 2);
        int iconWidth = 0;
        byte weapon = this.selectedWeapon;

        // The weapon icon is shown in an 18 px box in the bottom-left corner while the player is
        // human and not on the way to the exit.
        if ((weapon > 0) & human & !seekingExit) {
            // Weapon w uses sprite weaponSpriteStart + 2w - 1. For example, weapon 2 with a start
            // of 76 gives sprite 79.
            int sprite = weapon * 2 + weaponSpriteStart - 1;
            if (spriteImages[sprite] != null) {
                graphics.setColor(0);
                graphics.fillRect(0, canvasHeight - 18, 36, 18);
                graphics.setColor(1417727);
                graphics.drawRect(0, canvasHeight - 18, 35, 17);
                iconWidth = 36;
                if (weapon == 6) {
                    graphics.drawImage(spriteImages[sprite], 18, canvasHeight - 10, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    // Centres the sprite vertically with a 7 px allowance: a 15 px tall sprite
                    // goes (18 - 8) >> 1 = 5 px below the box top.
                    graphics.drawImage(spriteImages[sprite], 18,
                            canvasHeight - 18 + (18 - (spriteImages[sprite].getHeight() - 7) >> 1),
                            Graphics.HCENTER | Graphics.TOP);
                }
                graphics.drawRect(0, canvasHeight - 18, 35, 17);
            }
        }

        // While survivors must reach the exit, the blinking exit tile sprite takes the icon spot
        // and the bars move up 4 px.
        if (seekingExit) {
            iconWidth = 27;
            if (blinkOn) {
                graphics.drawImage(spriteImages[39 - tileIdBase], 16, canvasHeight - 9, Graphics.HCENTER | Graphics.VCENTER);
            }
            meterY -= 4;
        }

        int backColor = 0;
        int fillColor = 0xFF0000;
        // an infected player gets inverted health colours and a blinking icon
        if ((unitState[0][playerIndex] > 0) & (unitState[0][playerIndex] != playerSide)) {
            int swap = fillColor;
            fillColor = backColor;
            backColor = swap;
            iconWidth = 27;
            if (blinkOn) {
                graphics.drawImage(spriteImages[108 - tileIdBase], 16, canvasHeight - 9, Graphics.HCENTER | Graphics.VCENTER);
            }
            meterY -= 4;
        }

        // For example 240 - 5 - 5 - 36 gives a 194 px bar; with 2 px of border, 50 health fills
        // 192 * 50 / 100 = 96 px.
        int meterWidth = fullWidth - iconWidth;
        graphics.setColor(backColor);
        graphics.fillRect(iconWidth + margin, meterY, meterWidth, meterHeight);
        int health = unitState[10][playerIndex];
        if (health < 0) {
            health = 0;
        }
        if (health > 100) {
            health = 100;
        }
        int healthFill = (meterWidth - 2) * health / 100;
        graphics.setColor(fillColor);
        graphics.fillRect(iconWidth + margin + 1, meterY + 1, healthFill, meterHeight - 2);

        // The ammo bar is stacked one bar higher; weapon 6 has none because it runs on the charge
        // timer.
        if ((this.selectedWeapon > 0) & (this.selectedWeapon != 6) & human & !seekingExit) {
            graphics.setColor(0);
            meterY -= meterHeight + 2;
            graphics.fillRect(iconWidth + margin, meterY, meterWidth, meterHeight);
            byte ammo = slotData[1][this.selectedWeapon];
            if (ammo < 0) {
                ammo = 0;
            }
            if (ammo > 100) {
                ammo = 100;
            }
            int ammoFill = (meterWidth - 2) * ammo / 100;
            graphics.setColor(250, 180, 10);
            graphics.fillRect(iconWidth + margin + 1, meterY + 1, ammoFill, meterHeight - 2);
        }

        // The timer bar is only drawn while the charge is counting down.
        if (this.chargeTimer <= 0) {
            return;
        }
        graphics.setColor(0);
        int timerY = meterY - (meterHeight + 2);
        graphics.fillRect(iconWidth + margin, timerY, meterWidth, meterHeight);
        int timer = this.chargeTimer;
        if (timer < 0) {
            timer = 0;
        }
        if (timer > chargeTime) {
            timer = chargeTime;
        }
        // chargeTimer counts down from chargeTime. For example, 2500 out of 5000 fills half
        // the bar.
        int timerFill = (meterWidth - 2) * timer / chargeTime;
        graphics.setColor(30, 10, 255);
        graphics.fillRect(iconWidth + margin + 1, timerY + 1, timerFill, meterHeight - 2);
    }

    /**
     * Stops all audio, saves if needed, and drops the level arrays and the thread reference.
     * Unless the player quit, it then opens the menu.
     */
    private final void shutdown() {
        stopAllTracks();
        running = false;
        poolData = null;
        if (shouldSave) {
            saveGame();
        }
        unitData = null;
        menuItems = null;
        overlayMap = null;
        levelData = null;
        occupancyMap = null;
        slotData = null;
        unitState = null;
        itemLayout = null;
        headerBytes = null;
        runtime = null;
        gameThread = null;
        offscreenImage = null;
        offscreenGraphics = null;
        if (quitRequested) {
            return;
        }
        openMenu();
    }

    /**
     * Runs each frame and acts only on the frame where weapon 5's effect has just run out. It then
     * deals 200 damage with attacker 0, which kills and never turns, to every unit other than the
     * player in the 11x11 square around the tile it was fired from.
     */
    private final void applyAreaDamage() {
        boolean active = System.currentTimeMillis() < effectUntil;
        // when the area effect runs out, every unit around its centre takes heavy damage
        if (active != areaEffectActive && !active) {
            int radius = 5;
            for (int y = targetY - radius; y <= targetY + radius; y++) {
                for (int x = targetX - radius; x <= targetX + radius; x++) {
                    try {
                        // Empty cells give -1 and throw. Tile ids past the table throw too, and
                        // the ids that land on the two spare columns find type 0, so only units
                        // are hit.
                        int unitIndex = occupancyMap[x][y] - 1;
                        if ((unitState[0][unitIndex] > 0) & (unitIndex != playerIndex)) {
                            damageUnit(unitIndex, 200, 0);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Remembers the state so the run-out is caught only once.
        areaEffectActive = active;
    }

    /**
     * Gives keys and painting back to the game; run sees inMenu change and reloads the level.
     */
    final void leaveMenu() {
        inMenu = false;
        menuScreen = null;
    }

    /**
     * Shows this canvas and starts the game thread; if the menu is flagged, it is opened first
     * without saving.
     */
    final void startGame() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        if (inMenu) {
            shouldSave = false;
            openMenu();
            shouldSave = true;
        }
        running = true;
        gameThread.start();
    }

    /**
     * Starts or continues a step for a unit and returns true while a step is under way. Only
     * straight moves are allowed, and a press that does not match the facing only turns the unit.
     * Before stepping it checks the height rules and whether the target is taken; the human player
     * also presses switches and picks up items.
     */
    private final boolean moveUnit(int unitIndex, boolean moveLeft, boolean moveRight, boolean moveUp, boolean moveDown) {
        if (unitState[0][unitIndex] <= 0) {
            return false;
        }

        // A unit already between tiles just carries on, whatever keys are held.
        if (unitState[9][unitIndex] > 7) {
            advanceMove(unitIndex);
            return true;
        }

        if (!(moveLeft | moveRight | moveUp | moveDown)) {
            return false;
        }

        int targetX = unitState[1][unitIndex];
        int targetY = unitState[2][unitIndex];

        if (moveLeft) {
            targetX--;
        }
        if (moveRight) {
            targetX++;
        }
        if (moveUp) {
            targetY--;
        }
        if (moveDown) {
            targetY++;
        }

        byte moveDirection = directionCode(unitState[1][unitIndex], unitState[2][unitIndex], targetX, targetY);
        // Diagonal codes 4 to 7 are refused.
        if (moveDirection > 3) {
            return false;
        }

        // the first press only turns the unit
        if (unitState[9][unitIndex] != moveDirection) {
            unitState[9][unitIndex] = moveDirection;
            return false;
        }

        // Defaults to 100, so a target off the map reads as taken.
        byte occupantId = 100;
        byte floorTile = 0;
        try {
            occupantId = occupancyMap[targetX][targetY];
        } catch (Exception ignored) {
        }
        try {
            floorTile = overlayMap[targetX][targetY];
        } catch (Exception ignored) {
        }

        // heightBlocks returns true when the step is blocked by floor height rules.
        if (heightBlocks(targetX, targetY, unitState[1][unitIndex], unitState[2][unitIndex])) {
            return false;
        }

        if ((unitIndex == playerIndex) & (unitState[0][unitIndex] != playerSide)) {
            // an infected player attacks whatever unit stands in the way
            if ((occupantId > 0) & (occupantId <= unitSlots)) {
                // Occupant values 1..unitSlots are units; the infected player bites them using its
                // zombie type.
                applyDamage(unitState[0][unitIndex], occupantId - 1);
                nextWalkFrame(unitIndex);
            }
            if (occupantId > 0) {
                return false;
            }
            // tile 108 turns the player back into a human
            if (floorTile == 108) {
                overlayMap[targetX][targetY] = 0;
                unitState[0][playerIndex] = playerSide;
            }
        } else {
            if (occupantId > 0) {
                // A blocking tile may be a switch, which triggerTile toggles; the step itself is
                // always refused.
                triggerTile(targetX, targetY, true);
                return false;
            }
            collectItem(targetX, targetY);
        }

        unitState[3][unitIndex] = 0;
        unitState[4][unitIndex] = 0;
        // The unit now marks both its old and new cells; advanceMove clears the old one when the
        // step ends.
        occupancyMap[targetX][targetY] = (byte) (unitIndex + 1);
        // a direction plus 8 marks a move in progress
        unitState[9][unitIndex] = moveDirection + 8;
        advanceMove(unitIndex);
        return true;
    }

    public void hideNotify() {
        super.hideNotify();
    }

    /**
     * Turns 0..255 back into a byte: 200 gives -56, and values up to 127 stay as they are.
     */
    static final byte toSignedByte(int value) {
        int result = value;
        if (value > 127) {
            result = value - 256;
        }
        return (byte) result;
    }

    /**
     * Maps soft key codes to the pound key or key 5, and then lets a game action (UP, LEFT, RIGHT,
     * DOWN, FIRE) replace the result with the matching number-pad key.
     */
    static final int mapKeyCode(int keyCode, int action) {
        switch (keyCode) {
            case -7:
            case -4:
            case 22:
                keyCode = KEY_POUND;
                break;
            case -6:
            case -1:
            case 21:
                keyCode = KEY_NUM5;
                break;
            default:
                break;
        }

        switch (action) {
            case UP:
                keyCode = KEY_NUM2;
                break;
            case LEFT:
                keyCode = KEY_NUM4;
                break;
            case RIGHT:
                keyCode = KEY_NUM6;
                break;
            case DOWN:
                keyCode = KEY_NUM8;
                break;
            case FIRE:
                keyCode = KEY_NUM5;
                break;
            default:
                break;
        }

        return keyCode;
    }

    /**
     * Runs on the event thread and only records the key for the game thread; while MenuScreen is
     * active, keys go to it.
     */
    protected final void keyPressed(int key) {
        if (inMenu) {
            menuScreen.keyPressed(key);
            return;
        }

        // map the device keys onto the number pad codes
        if (key == FullScreenCanvas.keyUp) {
            key = KEY_NUM2;
        }
        if (key == FullScreenCanvas.keyDown) {
            key = KEY_NUM8;
        }
        if (key == FullScreenCanvas.keyLeft) {
            key = KEY_NUM4;
        }
        if (key == FullScreenCanvas.keyRight) {
            key = KEY_NUM6;
        }
        if (key == FullScreenCanvas.keySoftLeft || key == FullScreenCanvas.keyFire) {
            key = KEY_NUM5;
        }
        if (key == FullScreenCanvas.keySoftRight) {
            key = menuKeyCode;
        }

        // & binds tighter than |, so key 5 is one-shot except while playing with weapon 2, where
        // holding it repeats the shot; the star key, the menu key and any key while the menu is
        // open are one-shot too.
        if (key == KEY_NUM5 & !(tickActive & selectedWeapon == 2) | key == KEY_STAR | key == menuKeyCode
                | menuOpen) {
            actionPressed = true;
            actionHeld = false;
        } else {
            actionHeld = true;
            actionPressed = false;
        }
        keyHandled = false;
        this.keyCode = key;
    }

    /**
     * A release after the press was handled clears the key at once; otherwise the clear waits
     * until processInput has acted on it.
     */
    protected final void keyReleased(int key) {
        if (inMenu) {
            menuScreen.keyReleased(key);
            return;
        }
        if (keyHandled) {
            keyCode = 0;
        } else {
            keyReleasePending = true;
        }
    }

    /**
     * Handles keys while the in-game menu is open: 2 and 8 move the highlight and wrap, and 5 runs
     * the entry. Game ticks stop while this runs.
     */
    private final void handleMenuKeys() {
        tickActive = false;
        switch (keyCode) {
            case KEY_NUM2:
                menuSelection--;
                if (menuSelection < 0) {
                    // For example moving up from entry 0 wraps to entry 5.
                    menuSelection = menuCount - 1;
                }
                break;
            case KEY_NUM5:
                shouldSave = true;
                switch (menuSelection) {
                    case 0:
                        menuOpen = false;
                        break;
                    case 1:
                        SaveStorage.soundOn = !SaveStorage.soundOn;
                        break;
                    case 2:
                        // saveState also clears shouldSave, so later closing steps do not save
                        // again.
                        saveState();
                        menuOpen = false;
                        break;
                    case 3:
                        // sectorSaved 0 marks no saved game in progress, so the sector restarts
                        // from its header.
                        SaveStorage.sectorSaved = 0;
                        saveGame();
                        resetGame(true, false);
                        menuOpen = false;
                        break;
                    case 4:
                        // saveState clears shouldSave, so openMenu does not save again.
                        saveState();
                        quitRequested = false;
                        waitingNextSector = false;
                        openMenu();
                        return;
                    case 5:
                        saveState();
                        // Makes shutdown skip opening the menu before the midlet exits.
                        quitRequested = true;
                        shutdown();
                        MainMidlet.exitGame();
                        return;
                    default:
                        break;
                }
                // Asks for a world redraw so the menu panel gets drawn over fresh graphics.
                dirty = true;
                break;
            case KEY_NUM8:
                menuSelection++;
                if (menuSelection >= menuCount) {
                    menuSelection = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the current key on the game thread. During a result message, only the continue key
     * after the delay does anything; otherwise the menu key toggles the menu, and number keys move
     * the player, fire, or switch weapons.
     */
    private final void handleInput() {
        keyHandled = true;

        if (showingMessage) {
            if (messageReady && (keyCode == KEY_NUM5 || keyCode == menuKeyCode)) {
                if (sectorWon) {
                    // After a win the sector counter has already moved on, so this loads the next
                    // sector.
                    if (waitingNextSector) {
                        resetGame(false, true);
                    } else {
                        // After the last sector the game resets and returns to the main menu.
                        resetGame(true, false);
                        openMenu();
                    }
                } else {
                    // A lost sector is restored from the saved state, or from the level header
                    // when no save for it exists.
                    resetGame(false, false);
                }
            }
            return;
        }

        if (keyCode == menuKeyCode) {
            menuOpen = !menuOpen;
        }

        if (menuOpen) {
            handleMenuKeys();
            return;
        }

        dirty = true;
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        boolean fire = false;

        // The number pad 1..9 gives eight directions. moveUnit later rejects the diagonals.
        switch (keyCode) {
            case KEY_NUM1:
                left = true;
                up = true;
                break;
            case KEY_NUM2:
                up = true;
                break;
            case KEY_NUM3:
                right = true;
                up = true;
                break;
            case KEY_NUM4:
                left = true;
                break;
            case KEY_NUM5:
                fire = true;
                break;
            case KEY_NUM6:
                right = true;
                break;
            case KEY_NUM7:
                left = true;
                down = true;
                break;
            case KEY_NUM8:
                down = true;
                break;
            case KEY_NUM9:
                right = true;
                down = true;
                break;
            default:
                break;
        }

        // Only a living player on side 1 acts; this includes a player who is infected but has not
        // yet turned fully.
        if ((unitState[0][playerIndex] > 0) & (unitState[8][playerIndex] == 1) & (unitState[10][playerIndex] > 0)) {
            moveUnit(playerIndex, left, right, up, down);

            if (fire && unitState[0][playerIndex] == playerSide) {
                spawnEffect(playerIndex);
            }

            // key 0 cycles down to the next weapon that has ammo
            if (keyCode == KEY_NUM0) {
                byte current = this.selectedWeapon;
                int lastSlot = 6;
                // Looks downward from the current slot, wrapping from below 0 to 6, for a slot
                // that is both owned and loaded. If it reaches 0, a second search from 6 picks the
                // highest loaded slot, and 0 stays only when none is loaded. For example from slot
                // 3 with slot 2 empty and slot 1 loaded, it picks 1.
                byte weapon = (byte) (current - 1);
                if (weapon < 0) {
                    weapon = (byte) lastSlot;
                }

                while ((weapon != 0) & ((slotData[0][weapon] <= 0) | (slotData[1][weapon] <= 0))) {
                    weapon--;
                    if (weapon < 0) {
                        weapon = (byte) lastSlot;
                    }
                }

                if (weapon == 0) {
                    weapon = (byte) lastSlot;
                    while ((weapon != 0) & ((slotData[0][weapon] <= 0) | (slotData[1][weapon] <= 0))) {
                        weapon--;
                        if (weapon < 0) {
                            weapon = (byte) lastSlot;
                        }
                    }
                }

                this.selectedWeapon = weapon;
                // Clears the key so that holding 0 switches only once.
                keyCode = 0;
                return;
            }
        }
    }

    /**
     * Applies the key and then carries out a release that arrived before the key was handled.
     */
    private final void processInput() {
        handleInput();
        if (keyReleasePending) {
            keyCode = 0;
            keyReleasePending = false;
        }
    }

    /**
     * Reads 64 bytes of HUD data once and keeps them.
     */
    private final void loadHudData() {
        if (hudData == null) {
            hudData = SaveStorage.instance.readResource("hd", 64);
        }
    }

    /**
     * Restores the sector from SaveStorage.stateBuffer when its flag byte is set and its sector
     * byte matches the current sector. It returns false after restoring and true when there is
     * nothing to restore, so callers then load units from the header. It reads the fields in
     * saveState's order: 31 x 12 shorts from byte 10, camera at 754, kill counts at 758, weapon at
     * 762, slots at 763, and the run-length packed floor layer from 777.
     */
    final boolean loadState() {
        SaveStorage.releaseResources();
        byte[] data = SaveStorage.stateBuffer;
        if (data[9] == SaveStorage.slot && data[8] != 0) {
            int read = 10;
            for (int i = 0; i < unitSlots; i++) {
                for (int j = 0; j < 12; j++) {
                    byte high = data[read];
                    read++;
                    byte low = data[read];
                    read++;
                    unitState[j][i] = readShort(high, low);
                }
            }

            byte high = data[read];
            read++;
            byte low = data[read];
            read++;
            cameraTileX = readShort(high, low);
            high = data[read];
            read++;
            low = data[read];
            read++;
            cameraTileY = readShort(high, low);

            for (int i = 0; i < unitTypes; i++) {
                unitCounts[i] = data[read];
                read++;
            }

            selectedWeapon = data[read];
            read++;
            for (int i = 0; i < slotCount; i++) {
                for (int j = 0; j < 2; j++) {
                    slotData[j][i] = data[read];
                    read++;
                }
            }

            // Everything after the slots is the packed floor layer; the array has two spare bytes
            // at its end.
            int remaining = data.length - read;
            byte[] encoded = new byte[remaining + 2];
            for (int i = 0; i < remaining; i++) {
                encoded[i] = data[read];
                read++;
            }

            byte[] decoded = SaveStorage.rleDecode(encoded);
            int pos = 0;
            // Unpacks in the same row-by-row order that saveState packed.
            for (int y = 0; y <= mapMaxY; y++) {
                for (int x = 0; x <= mapMaxX && pos < decoded.length; pos++, x++) {
                    try {
                        overlayMap[x][y] = decoded[pos];
                        if ((decoded[pos] > 0) & (decoded[pos] != 75) & (decoded[pos] != 79)) {
                            // A saved floor item replaces any static blocker from placeObjects on
                            // that cell; a gate keeps its blocker, which its switch sets.
                            occupancyMap[x][y] = 0;
                        }

                        // Puts the switch back on the blocking layer and sets its gate to match:
                        // 68 closes it and 69 opens it.
                        if ((decoded[pos] == 68) | (decoded[pos] == 69)) {
                            occupancyMap[x][y] = decoded[pos];
                            triggerTile(x, y, false);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            // Marks each restored unit's cell on the blocking layer.
            rebuildOccupancy();
            return false;
        }
        return true;
    }

    /**
     * Loads the current sector and makes it playable. The steps are: size the view, read this
     * sector's block, build the map grids, place patches and items, read the frame tables, place
     * units from the header or the save, then load only the sprites and unit sheets the map uses,
     * moving the progress bar as they load.
     */
    private final void startLevel() {
        firstPaint = true;
        tickActive = false;
        dirty = false;
        menuOpen = false;
        seekingExit = false;
        visibleCols = screenWidth / tileWidth;
        visibleRows = screenHeight / halfTileHeight;
        screenCols = visibleCols;
        screenRows = visibleRows;
        // Rounds the view up to cover the screen edge: a 240 px width gives 7 columns, and 7 * 32
        // = 224 < 240 makes it 8.
        if (screenCols * tileWidth < screenWidth) {
            screenCols++;
        }
        if (screenRows * halfTileHeight < screenHeight) {
            screenRows++;
        }

        // The level resource holds maxSector + 1 blocks of equal size; when the current sector is
        // the last one, the block size read is 800 bytes.
        int levelCount = maxSector + 1;
        int levelSize = 237;
        if (SaveStorage.slot == maxSector) {
            levelSize = 800;
        }

        // What is left after the unit records gives the object record count: 237 / 3 = 79, minus
        // 28, 1 and 2, gives 48.
        tileEntries = levelSize / 3 - recordCount - 1 - 2;
        byte[] data = null;
        int attempts = 0;
        // Up to 17 tries: the first level resource is read, and when its first byte is not above
        // zero the second resource is read; the loop stops once the first byte read is non-zero.
        for (byte first = 0; (first == 0) & (attempts < 17); first = data[0], attempts++) {
            data = SaveStorage.instance.readResource("ll", levelSize * levelCount);
            try {
                Thread.sleep(17L);
            } catch (Exception ignored) {
            }
            if (data[0] > 0) {
                break;
            }
            data = SaveStorage.instance.readResource("lm", levelSize * levelCount);
        }

        levelData = new byte[levelSize];
        // Sectors are numbered from 1, so for example sector 3 copies from byte 2 * 237 = 474.
        System.arraycopy(data, (SaveStorage.slot - 1) * levelSize, levelData, 0, levelSize);
        mapMaxX = toUnsigned(levelData[0]);
        mapMaxY = toUnsigned(levelData[1]);

        for (int i = 0; i < 3; i++) {
            headerBytes[i] = levelData[i + 2];
        }

        initBuffers();
        needsLevelInit = false;
        spriteInfo = null;
        unitData = null;
        spriteImages = null;
        unitFrameImages = null;
        selectedWeapon = 0;
        // Weapons and ammo are not carried into a new sector.
        slotData = new byte[2][slotCount];

        initProgress();
        placeObjects();
        loadSpriteInfo();
        loadUnitData();

        if (firstLoad) {
            loadUnitsFromHeader();
        } else if (loadState()) {
            loadUnitsFromHeader();
        }

        // markUsedSprites must run after the map is filled and before loadSprites, which reads
        // spriteEnabled.
        markUsedSprites();
        loadSprites();
        spriteEnabled = null;
        loadUnitEnabled();
        loadUnitImages();
        unitEnabled = null;
        sectorCheckTime = System.currentTimeMillis() + 999L;
        dirty = true;
        tickActive = true;
    }

    /**
     * Hands control to MenuScreen: it drops the image caches, which startLevel loads again, saves
     * when shouldSave is set, and makes or reinitialises the menu screen. Clearing firstLoad makes
     * later starts use saved state.
     */
    private final void openMenu() {
        firstLoad = false;
        spriteImages = null;
        unitFrameImages = null;

        if (shouldSave) {
            saveGame();
        }

        if (menuScreen == null) {
            menuScreen = new MenuScreen(this);
        } else {
            menuScreen.initBuffers();
        }

        inMenu = true;
        menuScreen.refresh();
    }

    /**
     * Direction codes: 0 left (x-1), 1 right, 2 up (y-1), 3 down, and 4 to 7 for the diagonals.
     * For example (5,5) to (6,6) gives 7, and the same point gives 0.
     */
    private final byte directionCode(int x1, int y1, int x2, int y2) {
        int direction = 0;

        if (y1 == y2 && x1 < x2) direction = 1;
        if (y1 == y2 && x1 > x2) direction = 0;
        if (x1 == x2 && y1 < y2) direction = 3;
        if (x1 == x2 && y1 > y2) direction = 2;
        if (x1 > x2 && y1 > y2) direction = 4;
        if (x1 < x2 && y1 > y2) direction = 5;
        if (x1 > x2 && y1 < y2) direction = 6;
        if (x1 < x2 && y1 < y2) direction = 7;

        return (byte) direction;
    }

    /**
     * Moves a unit through the current step when its facing is 8 or more. It adds speed * (1 +
     * moveMultiplier) sub-units along the facing, and when the offset reaches a whole tile it
     * moves the tile coordinate, clears the old cell and stores the plain facing. With the default
     * speed 4 this is 8 sub-units a call, so a tile takes two calls, while speed 1 takes eight.
     */
    private final void advanceMove(int unitIndex) {
        int moveCode = unitState[9][unitIndex];
        if (moveCode > 7) {
            int direction = moveCode - 8;
            int unitType = unitState[0][unitIndex];
            int tileX = unitState[1][unitIndex];
            int tileY = unitState[2][unitIndex];
            int subX = unitState[3][unitIndex];
            int subY = unitState[4][unitIndex];
            int unitSpeed = unitState[11][unitIndex];
            int moveSpeed = 4;

            // A player who has turned fully to side 2 moves at speed 2.
            if (unitIndex == playerIndex && unitState[8][playerIndex] != 1) {
                unitSpeed = 2;
            }
            if (unitSpeed > 0) {
                moveSpeed = unitSpeed;
            }

            int baseSpeed = moveSpeed;
            int steps = moveSpeed + moveSpeed * moveMultiplier;
            for (int i = 0; i < steps; i++) {
                switch (direction) {
                    case 0:
                        subX--;
                        break;
                    case 1:
                        subX++;
                        break;
                    case 2:
                        subY--;
                        break;
                    case 3:
                        subY++;
                        break;
                    default:
                        break;
                }
            }

            int distance = Math.abs(subX);
            if (distance == 0) {
                distance = Math.abs(subY);
            }

            // humans and type 3 change their walking frame less often
            if ((unitType == 3) | (unitType == playerSide)) {
                // These kinds change frame only at whole multiples of their speed; with speed 4
                // that happens at 8 and 16 sub-units, while other kinds change every call.
                if ((distance == baseSpeed * 2) | (distance == baseSpeed * 4) | (distance == baseSpeed * 6)
                        | (distance == baseSpeed * 8)) {
                    nextWalkFrame(unitIndex);
                }
            } else {
                nextWalkFrame(unitIndex);
            }

            if (subX < subTileSize && subX > -subTileSize && subY < subTileSize && subY > -subTileSize) {
                direction += 8;
            } else {
                int prevTileX = tileX;
                int prevTileY = tileY;
                // For example tile 5 with 16 sub-units to the right becomes tile 6, and with -16
                // to the left becomes tile 4.
                int totalX = tileX * subTileSize + subX;
                int totalY = tileY * subTileSize + subY;
                tileX = totalX / subTileSize;
                tileY = totalY / subTileSize;
                subX = 0;
                subY = 0;
                // Leaves the arrival cell marked for this unit, making sure it is set.
                clearOccupancy(unitIndex, prevTileX, prevTileY, 0);
                if (occupancyMap[tileX][tileY] != unitIndex + 1) {
                    occupancyMap[tileX][tileY] = (byte) (unitIndex + 1);
                }
            }

            unitState[9][unitIndex] = direction;
            unitState[1][unitIndex] = tileX;
            unitState[2][unitIndex] = tileY;
            unitState[3][unitIndex] = subX;
            unitState[4][unitIndex] = subY;
            return;
        }
    }

    /**
     * Chooses the next step for a zombie and starts it; advanceMove then carries it out. A zombie
     * does not choose while an area effect freezes it, while it is mid-step, or while resting.
     * Near the player it mostly walks toward slot 0, otherwise it wanders, and if the chosen cell
     * holds the player it bites instead of moving.
     */
    private final void moveEnemy(int unitIndex) {
        if (exitRequested) {
            return;
        }
        if (unitState[8][unitIndex] == 2 && System.currentTimeMillis() < effectUntil) {
            return;
        }
        if (unitState[9][unitIndex] > 7) {
            return;
        }
        if (unitState[7][unitIndex] > 0) {
            unitState[7][unitIndex]--;
            return;
        }

        int chaseRange = 20;
        int spawnType = unitState[6][unitIndex];
        int x = unitState[1][unitIndex];
        int y = unitState[2][unitIndex];
        // A random step in each axis: percent values 0 to 33 give -1, 34 to 66 give 0, and 67 to
        // 99 give +1.
        int nextX = x + 3 * randomPercent() / 100 - 1;
        int nextY = y + 3 * randomPercent() / 100 - 1;
        // Distance to the player is the larger of the x and y gaps.
        int distance = Math.abs(x - unitState[1][playerIndex]);
        int distanceY = Math.abs(y - unitState[2][playerIndex]);
        int chaseChance = 82;
        // Zombies rarely chase a player who is infected.
        if (unitState[0][playerIndex] != playerSide) {
            chaseChance = 10;
        }
        if (distanceY > distance) {
            distance = distanceY;
        }

        if (distance < chaseRange) {
            if (randomPercent() < chaseChance) {
                int dx = unitState[1][0] - x;
                int dy = unitState[2][0] - y;
                if (dx < -1) {
                    dx = -1;
                }
                if (dx > 1) {
                    dx = 1;
                }
                if (dy < -1) {
                    dy = -1;
                }
                if (dy > 1) {
                    dy = 1;
                }
                // One step toward the player in each axis; the diagonal is removed below.
                nextX = x + dx;
                nextY = y + dy;
            }
        } else if ((distance > screenCols + 3) & (distance > screenRows + 3)) {
            // far away units rest for a while
            unitState[7][unitIndex] = 8;
            return;
        }

        if (nextX < 0) {
            nextX = 0;
        }
        if (nextX > mapMaxX) {
            nextX = mapMaxX;
        }
        if (nextY < 0) {
            nextY = 0;
        }
        if (nextY > mapMaxY) {
            nextY = mapMaxY;
        }

        // no diagonal steps
        if ((x != nextX) & (y != nextY)) {
            if (randomPercent() < 50) {
                nextX = x;
            } else {
                nextY = y;
            }
        }

        if (!heightBlocks(nextX, nextY, x, y)) {
            // Values below 1 mean no unit and no solid tile, so the zombie starts a step and, like
            // the player, marks both cells.
            if ((getTile(nextX, nextY) < 1) & !(x == nextX && y == nextY)) {
                int moveCode = 8 + directionCode(x, y, nextX, nextY);
                unitState[9][unitIndex] = moveCode;
                unitState[3][unitIndex] = 0;
                unitState[4][unitIndex] = 0;
                occupancyMap[nextX][nextY] = (byte) (unitIndex + 1);
                occupancyMap[x][y] = (byte) (unitIndex + 1);
            } else if (getTile(nextX, nextY) == playerIndex + 1) {
                if (unitState[0][playerIndex] == playerSide) {
                    applyDamage(spawnType, playerIndex);
                }
                unitState[9][unitIndex] = directionCode(x, y, nextX, nextY);
                nextWalkFrame(unitIndex);
            }
        }
    }

    /**
     * Flips blinkOn at most every 333 ms, independent of the frame rate; drawing uses it for
     * blinking sprites.
     */
    private final void updateBlink() {
        long now = System.currentTimeMillis();
        if (now < lastBlinkTime + 333L) {
            return;
        }
        lastBlinkTime = now;
        blinkOn = !blinkOn;
    }

    /**
     * Flips flashOn at most every 555 ms; drawTile uses it for flashing and bobbing tiles.
     */
    private final void updateFlash() {
        long now = System.currentTimeMillis();
        if (now < lastFlashTime + 555L) {
            return;
        }
        lastFlashTime = now;
        flashOn = !flashOn;
    }

    /**
     * Alternates the walking frames 1 and 2; frame 0 is the standing pose that run sets when no
     * key is down.
     */
    private final void nextWalkFrame(int unitIndex) {
        int current = unitState[5][unitIndex];
        int next;
        if (current != 0 && current != 2) {
            next = 2;
        } else {
            next = 1;
        }
        unitState[5][unitIndex] = next;
    }

    /**
     * Reads the object records after the unit records, from byte 9 + 28 * 3 = 93, as x, y, code
     * triples. Codes 1 to 69 stamp patch code - 1, codes from 70 upward drop an item on the floor
     * layer, and zero or negative codes do nothing. A record that throws is skipped.
     */
    private final void placeObjects() {
        hasExitTile = false;
        int p = 9 + recordCount * 3;
        for (int i = 0; i < tileEntries; i++) {
            try {
                int x = toUnsigned(levelData[p]);
                p++;
                int y = toUnsigned(levelData[p]);
                p++;
                byte code = levelData[p];
                p++;
                // low codes place a block of tiles, higher ones a single item
                if ((code > 0) & (code < itemCodeStart)) {
                    applyPatch(code - 1, x, y);
                }
                if (code >= itemCodeStart) {
                    // Item codes map into the sprite ids starting at itemSpriteBase. For example,
                    // code 70 gives 76+32 = 108.
                    overlayMap[x][y] = (byte) (code - itemCodeStart + itemSpriteBase + tileIdBase);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Mixes the sector number, seed and step with a fixed mask, then XORs in a loop that runs
     * |seed + step| + 1 times, so bigger seeds cost more. The same three inputs always give the
     * same byte from 0 to 100.
     */
    final byte computeRandom(int seed, int step) {
        int mask = 1365;
        int value = (byte) ((SaveStorage.slot ^ mask) * SaveStorage.slot + (seed ^ mask) * step + (step ^ mask) * seed);
        int bound = Math.abs(seed + step);
        for (int i = 0; i <= bound; i++) {
            value ^= i ^ mask;
        }
        int wrapped = Math.abs((byte) value);
        // The folded value is 0 to 128; values above 100 are spread again, for example 110 gives
        // 11 * 10 / 3 = 36, and 128 gives 102, which is clipped to 100.
        if (wrapped > 100) {
            wrapped = 11 * (wrapped - 100) / 3;
        }
        int clipped = Math.abs(wrapped);
        if (clipped > 100) {
            clipped = 100;
        }
        return (byte) clipped;
    }

    /**
     * Draws in layers: the loading screen once, or MenuScreen instead of everything else; then the
     * loading bar, the map when dirty, the in-game menu, the sliding result, the kill banner and
     * the prompt arrow. Any exception ends only this paint.
     */
    public final void paint(Graphics graphics) {
        try {
            if (firstPaint) {
                MenuScreen.drawLoading(graphics);
                firstPaint = false;
            }

            if (inMenu) {
                try {
                    menuScreen.paint(graphics);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }

            if (exitRequested) {
                return;
            }

            if (drawingProgress) {
                graphics.setColor(progressRed, progressGreen, progressBlue);
                graphics.drawRect(barX, barY, barWidth, barHeight);
                graphics.fillRect(fillX, fillY, fillWidth, fillHeight);
            }

            if (dirty) {
                drawWorld(graphics);
            }

            if (menuOpen) {
                drawMenu(graphics);
            }

            if (showingMessage) {
                drawSectorMessage(graphics);
            }

            if (messageScrollDone) {
                drawKillBanner(graphics);
            }

            if (messageReady) {
                drawPromptArrow(graphics);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Steps an effect's phase counter after impact. At 100 or 170 it goes off: type 4 turns into a
     * type 9 explosion at its tile, and other types call damageArea with their power and radius.
     * At 170 or more the slot is freed. drawEffectAt moves the counter to 100, 170 or 200 as the
     * animation restarts or ends.
     */
    private final void advanceEffect(int effectIndex) {
        // On the first call after impact the sub-tile offset is zeroed, so the burst sits on the
        // tile centre.
        if (effectState[7][effectIndex] <= 0) {
            effectState[3][effectIndex] = 0;
            effectState[4][effectIndex] = 0;
        }

        // frames 100 and 170 are the moments an effect goes off
        if ((effectState[7][effectIndex] == 100) | (effectState[7][effectIndex] == 170)) {
            if (effectState[0][effectIndex] == 4) {
                spawnEffectAt(9, effectState[1][effectIndex], effectState[2][effectIndex]);
                effectState[0][effectIndex] = 0;
            } else {
                damageArea(effectState[1][effectIndex], effectState[2][effectIndex], effectState[9][effectIndex],
                        effectState[8][effectIndex]);
            }
        }

        if (effectState[7][effectIndex] >= 170) {
            effectState[0][effectIndex] = 0;
        }
        effectState[7][effectIndex]++;
    }

    /**
     * Moves a flying effect by its velocity in sub-units and turns whole tiles into steps of one
     * tile per loop, checking range and targets on each tile crossed. For example a sub offset of
     * 12 plus 16 gives 28, which is one tile with 12 left over; -28 gives -1 tile and -12, since
     * Java division truncates.
     */
    private final void moveEffect(int effectIndex) {
        int subX = effectState[3][effectIndex] + effectState[5][effectIndex];
        int subY = effectState[4][effectIndex] + effectState[6][effectIndex];
        int tilesX = subX / subTileSize;
        int tilesY = subY / subTileSize;
        effectState[3][effectIndex] = subX - tilesX * subTileSize;
        effectState[4][effectIndex] = subY - tilesY * subTileSize;

        int stepX = 0;
        int stepY = 0;
        if (tilesX < 0) {
            stepX = -1;
        }
        if (tilesX > 0) {
            stepX = 1;
        }
        if (tilesY < 0) {
            stepY = -1;
        }
        if (tilesY > 0) {
            stepY = 1;
        }

        int endX = effectState[1][effectIndex] + tilesX;
        int endY = effectState[2][effectIndex] + tilesY;
        int startX = effectState[1][effectIndex];
        int startY = effectState[2][effectIndex];

        do {
            effectState[1][effectIndex] += stepX;
            effectState[2][effectIndex] += stepY;

            // Range is the larger of the x and y distances from the launch tile; more than 10
            // counts as out of range.
            int distance = Math.abs(effectState[1][effectIndex] - effectState[11][effectIndex]);
            int distanceY = Math.abs(effectState[2][effectIndex] - effectState[12][effectIndex]);
            if (distance < distanceY) {
                distance = distanceY;
            }

            boolean outsideBounds = (effectState[1][effectIndex] < 0) | (effectState[1][effectIndex] > mapMaxX)
                    | (effectState[2][effectIndex] < 0) | (effectState[2][effectIndex] > mapMaxY) | (distance > 10);

            boolean blocked = true;
            try {
                // True when the tile the effect left holds a solid tile rather than a unit.
                blocked = occupancyMap[startX][startY] > unitSlots;
            } catch (Exception ignored) {
            }

            // type 5 leaves a copy of itself on every tile it passes
            if (effectState[0][effectIndex] == 5
                    && ((effectState[1][effectIndex] != startX) | (effectState[2][effectIndex] != startY))
                    && ((effectState[11][effectIndex] != startX) | (effectState[12][effectIndex] != startY))) {
                // The copy takes the moved position and carries on, while this effect goes back to
                // the tile it left and starts its burst there. If the move went out of range or
                // left a solid tile, no copy is made but the burst still starts. When every slot
                // is busy, the effect moves on normally.
                for (int slot = effectSlots - 1; slot >= 0; slot--) {
                    if (effectState[0][slot] <= 0) {
                        if (!outsideBounds & !blocked) {
                            for (int row = 0; row < 15; row++) {
                                effectState[row][slot] = effectState[row][effectIndex];
                            }
                        }
                        effectState[1][effectIndex] = startX;
                        effectState[2][effectIndex] = startY;
                        advanceEffect(effectIndex);
                        return;
                    }
                }
            }

            // An effect that leaves the map or its range starts its burst on the tile it reached.
            if (outsideBounds) {
                advanceEffect(effectIndex);
                return;
            }

            // a standing effect with a timer only counts down
            if (!((effectState[5][effectIndex] != 0) | (effectState[6][effectIndex] != 0)
                    | (effectState[13][effectIndex] == 0))) {
                // The timer counts down by the real milliseconds elapsed in play.
                effectState[13][effectIndex] -= frameTime - lastFrameTime;
                if (effectState[13][effectIndex] <= 0) {
                    effectState[13][effectIndex] = 0;
                    advanceEffect(effectIndex);
                }
                // The HUD timer bar shows the remaining time of this timer.
                chargeTimer = effectState[13][effectIndex];
                return;
            }
        } while (!isNotTarget(effectIndex)
                && ((effectState[1][effectIndex] != endX) | (effectState[2][effectIndex] != endY)));
    }

    /**
     * Advances every live effect: flying ones through moveEffect, and ones that have hit through
     * advanceEffect.
     */
    private final void updateEffects() {
        frameTime = System.currentTimeMillis();
        for (int i = 0; i < effectSlots; i++) {
            if (effectState[0][i] > 0) {
                if (effectState[7][i] <= 0) {
                    moveEffect(i);
                } else {
                    advanceEffect(i);
                }
            }
        }
        lastFrameTime = frameTime;
    }

    /**
     * Deals damage in the square of side 2*radius+1, with less damage further out in Chebyshev
     * distance: power 300 with radius 3 gives 300, 150, 100 and 75. Units are hit with attacker 0.
     * Solid tiles are stepped through their damage stages, and any tile hit for more than 100 is
     * cleared and leaves a wall tile on the floor layer.
     */
    private final void damageArea(int centerTileX, int centerTileY, int power, int radius) {
        for (int y = centerTileY - radius; y <= centerTileY + radius; y++) {
            for (int x = centerTileX - radius; x <= centerTileX + radius; x++) {
                try {
                    int distance = Math.abs(x - centerTileX);
                    int otherDist = Math.abs(y - centerTileY);
                    if (distance < otherDist) {
                        distance = otherDist;
                    }
                    // Integer division, so small powers reach 0 at the edge and those cells are
                    // skipped.
                    int amount = power / (1 + distance);
                    byte tile = occupancyMap[x][y];

                    if (tile <= 0 || amount <= 0) {
                        continue;
                    }

                    if (tile < this.tileIdBase) {
                        damageUnit(tile - 1, amount, 0);
                    } else {
                        // Tiles 63 to 65 jump to stage 66 and 66 goes to 67, each with a type 10
                        // effect, which only plays a burst and does no damage.
                        if (tile >= 63 && tile <= 66) {
                            if (tile < 66) {
                                occupancyMap[x][y] = 66;
                            } else {
                                occupancyMap[x][y] = 67;
                            }
                            spawnEffectAt(10, x, y);
                        }

                        if (tile >= 70 && tile <= 72) {
                            occupancyMap[x][y] = 72;
                            spawnEffectAt(10, x, y);
                        }

                        // Tile 62 always breaks and sets off a type 8 explosion of its own, which
                        // can chain.
                        if (tile == 62) {
                            amount = 1000;
                            spawnEffectAt(8, x, y);
                        }

                        if (amount > 100) {
                            occupancyMap[x][y] = 0;
                            overlayMap[x][y] = (byte) wallTile;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Lets every live unit that is not on the human side choose and advance a step, unless the
     * menu is open or enemies are frozen.
     */
    private final void updateEnemies() {
        if (menuOpen | exitRequested) {
            return;
        }
        if (freezeEnemies) {
            return;
        }
        for (int i = 0; i < unitSlots; i++) {
            if ((unitState[0][i] > 0) & (unitState[8][i] != 1)) {
                moveEnemy(i);
                advanceMove(i);
            }
        }
    }

    /**
     * Returns true when the effect stops on its current tile, after starting its burst there, and
     * false when it may fly on. Empty cells and units at the launch tile let it pass, type 5
     * passes through all units, and other units and solid tiles stop it.
     */
    private final boolean isNotTarget(int effectIndex) {
        try {
            int tileX = effectState[1][effectIndex];
            int tileY = effectState[2][effectIndex];
            byte occupant = occupancyMap[tileX][tileY];
            if (occupant <= 0) {
                return false;
            }
            if (occupant < tileIdBase
                    && (!checkEffectTarget(effectIndex, occupant - 1) | (effectState[0][effectIndex] == 5))) {
                return false;
            }
            advanceEffect(effectIndex);
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Returns false for a unit standing on the launch tile, true for any other unit.
     */
    private final boolean checkEffectTarget(int effectIndex, int unitIndex) {
        int unitX = unitState[1][unitIndex];
        int unitY = unitState[2][unitIndex];
        // the unit standing where the effect started is not hit
        if ((effectState[11][effectIndex] == unitX) & (effectState[12][effectIndex] == unitY)) {
            return false;
        }
        return true;
    }

    /**
     * Switches 68 and 69 control the nearest gate (75 or 79) within 3 tiles. A unit's press
     * toggles the switch, at most once per 777 ms and with a sound. A call from loadState instead
     * sets the gate to match the stored switch: 68 means closed and 69 open. A closed gate's
     * blocker is the gate id + 2 on the blocking layer.
     */
    private final void triggerTile(int tileX, int tileY, boolean triggeredByUnit) {
        byte switchTile = 0;
        try {
            switchTile = occupancyMap[tileX][tileY];
        } catch (Exception ignored) {
        }

        // only switch tiles react
        if ((switchTile != 68) & (switchTile != 69)) {
            return;
        }

        if (triggeredByUnit) {
            long now = System.currentTimeMillis();
            if (now - lastSwitchTime < 777L) {
                return;
            }
            lastSwitchTime = now;

            // Always true with the default of 11, so the switch sound plays.
            if (musicTrack > 10) {
                playSoundEffect(10);
            }
        }

        int linkedX = -1;
        int linkedY = -1;
        int searchRadius = 3;

        // look for the gate that belongs to the switch
        for (int row = tileY - searchRadius; row <= tileY + searchRadius; row++) {
            for (int col = tileX - searchRadius; col <= tileX + searchRadius; col++) {
                try {
                    if ((overlayMap[col][row] == 75) | (overlayMap[col][row] == 79)) {
                        linkedX = col;
                        linkedY = row;
                        // The break leaves only the column loop, so the gate kept is the first one
                        // in the last row that has one.
                        break;
                    }
                } catch (Exception ignored) {
                }
            }
        }

        if ((linkedX < 0) | (linkedY < 0)) {
            return;
        }

        int offSwitch = 68;
        int onSwitch = 69;

        if (triggeredByUnit) {
            if (switchTile == offSwitch) {
                // Opening removes the blocker only if it is a tile, never a unit standing there.
                if (occupancyMap[linkedX][linkedY] >= tileIdBase) {
                    occupancyMap[linkedX][linkedY] = 0;
                }
                occupancyMap[tileX][tileY] = (byte) onSwitch;
                overlayMap[tileX][tileY] = (byte) onSwitch;
            } else if ((occupancyMap[linkedX][linkedY] <= 0) | (occupancyMap[linkedX][linkedY] >= tileIdBase)) {
                occupancyMap[linkedX][linkedY] = (byte) (overlayMap[linkedX][linkedY] + 2);
                occupancyMap[tileX][tileY] = (byte) offSwitch;
                overlayMap[tileX][tileY] = (byte) offSwitch;
            }
        } else if (switchTile == 68) {
            occupancyMap[linkedX][linkedY] = (byte) (overlayMap[linkedX][linkedY] + 2);
        } else if (occupancyMap[linkedX][linkedY] >= tileIdBase) {
            occupancyMap[linkedX][linkedY] = 0;
        }
    }

    /**
     * Clears the result message, all effects and weapons. With reloadLevel set it loads the
     * current sector again in full through startLevel. Otherwise it rebuilds the map in place and
     * places units from the header when clearOnly is set, or else from the save when one matches.
     */
    private final void resetGame(boolean clearOnly, boolean reloadLevel) {
        seekingExit = false;
        waitingNextSector = false;
        quitRequested = false;
        shouldSave = true;
        showingMessage = false;
        messageScrollDone = false;
        messageReady = false;
        sectorWon = false;
        gameComplete = false;
        hideHud = false;
        messageX = 0;
        messageY = 0;
        messageStartTime = 0L;
        messageImage = null;

        for (int i = 0; i < effectSlots; i++) {
            effectState[0][i] = 0;
        }

        selectedWeapon = 0;
        slotData = new byte[2][slotCount];
        if (reloadLevel) {
            firstPaint = true;
            spriteImages = null;
            unitFrameImages = null;
            dirty = false;
            tickActive = false;
            MenuScreen.startMusic();
            firstPaint = true;
            menuOpen = false;
            startLevel();
            return;
        }

        initBuffers();
        placeObjects();
        // Dropping the patch pool makes applyPatch read it again on the next reset.
        poolData = null;
        if (clearOnly) {
            loadUnitsFromHeader();
        } else if (loadState()) {
            loadUnitsFromHeader();
        }

        sectorCheckTime = System.currentTimeMillis() + 999L;
    }

    /**
     * Draws the isometric map in screen rows half a tile apart, with every other row shifted by
     * half a tile. Moving one column right adds one to both map coordinates, and each new row
     * takes one from map x or adds one to map y in turn. Each cell is drawn in layers: plain
     * floor, floor layer, corpse, solid tile with its blink or damage base, units, and gate tops
     * last so they cover units.
     */
    private final void drawTileGrid(Graphics graphics, int startCol, int startRow, int cols, int rows) {
        if (exitRequested) {
            return;
        }

        int half = 2;
        int sign = 1;
        if (startRow < 0) {
            sign = -1;
        }
        // isometric rows alternate between two horizontal offsets
        boolean oddRow = startRow / half != (startRow + sign) / 2;

        int baseX = startCol * tileWidth + halfTileWidth;
        int baseY = startRow * halfTileHeight - halfTileHeight + tileHeight;
        int rowX = baseX + cameraOffsetX;
        int drawY = baseY + cameraOffsetY;

        int rowOffset = 1;
        int colOffset = 0;
        if (startRow < 0) {
            rowOffset = 0;
            colOffset = -1;
        }
        // For example column -1 and row -3 start at map (cameraTileX, cameraTileY - 3).
        int firstMapX = cameraTileX + startCol - (startRow + rowOffset) / 2;
        int firstMapY = cameraTileY + (startRow + colOffset) / 2 + startCol;

        int nextRow = startRow + 1;
        int nextRowOffset = 1;
        int nextColOffset = 0;
        if (nextRow < 0) {
            nextRowOffset = 0;
            nextColOffset = -1;
        }
        int nextFirstMapX = cameraTileX + startCol - (nextRow + nextRowOffset) / 2;
        int nextFirstMapY = cameraTileY + (nextRow + nextColOffset) / 2 + startCol;

        for (int row = startRow; row < startRow + rows; row++) {
            int screenX = rowX;
            if (oddRow) {
                screenX -= halfTileWidth;
            }

            int mapX = firstMapX;
            int mapY = firstMapY;
            int nextMapX = nextFirstMapX;
            int nextMapY = nextFirstMapY;

            for (int col = startCol; col < startCol + cols; col++) {
                if ((mapX >= 0) & (mapX <= mapMaxX) & (mapY >= 0) & (mapY <= mapMaxY)) {
                    int occupant = occupancyMap[mapX][mapY];
                    byte floorTile = overlayMap[mapX][mapY];
                    if (occupant >= -10) {
                        drawTile(graphics, 0, screenX, drawY);
                    }

                    // The raised floor first gets sprite 73 under it; drawTile then draws 34 as
                    // 41.
                    if (floorTile == 34) {
                        drawTile(graphics, 73, screenX, drawY);
                    }

                    if ((floorTile >= tileIdBase) & (floorTile < 127)) {
                        drawTile(graphics, floorTile, screenX, drawY);
                    }

                    if ((floorTile > 0) & (floorTile <= unitSlots)) {
                        drawCorpse(graphics, floorTile, screenX, drawY);
                    }

                    // animated tiles use the next sprite every other blink
                    if (((occupant == 77) | (occupant == 81)) && blinkOn) {
                        occupant++;
                    }

                    if (((occupant == 64) | (occupant == 70)) && blinkOn) {
                        occupant++;
                    }

                    // Damaged stages 64 to 66 are drawn on top of the intact 63.
                    if ((occupant >= 64) & (occupant <= 66)) {
                        drawTile(graphics, 63, screenX, drawY);
                    }

                    if ((occupant == 71) | (occupant == 72)) {
                        drawTile(graphics, 70, screenX, drawY);
                    }

                    if ((occupant >= tileIdBase) & (occupant < 127)) {
                        drawTile(graphics, occupant, screenX, drawY);
                    }

                    // A unit in mid-step marks two cells, so drawUnit can run for it twice; both
                    // draws use the unit's own position.
                    if ((occupant > 0) & (occupant <= unitSlots)) {
                        drawUnit(graphics, occupant - 1);
                    }

                    if ((floorTile == 75) | (floorTile == 79)) {
                        drawTile(graphics, floorTile + 1, screenX, drawY);
                    }
                }

                mapX++;
                mapY++;
                nextMapX++;
                nextMapY++;
                screenX += tileWidth;
            }

            oddRow = !oddRow;
            if (oddRow) {
                firstMapX--;
                nextFirstMapX--;
            } else {
                firstMapY++;
                nextFirstMapY++;
            }
            drawY += halfTileHeight;
        }
    }

    /**
     * Clears the target and draws the map grid and effects, with a margin of cells around the
     * screen so that tall sprites at the edges appear; health bars go straight to the canvas
     * graphics. Nothing is drawn once the result message has slid in.
     */
    private final void drawWorld(Graphics graphics) {
        if (messageScrollDone) {
            return;
        }

        needsRedraw = true;
        if (menuOpen) {
            // With the menu open, the world is drawn once and then kept under the menu until
            // something sets dirty again.
            dirty = false;
        }

        Graphics renderTarget = graphics;
        int startCol = -1;
        int startRow = -3;
        // Three extra rows above and four below cover sprites that reach in from outside the view.
        int rows = screenRows + 4 + 3;
        int cols = screenCols + 2;
        viewHeight = canvasHeight;
        viewCenterY = viewHeight >> 1;

        if (useOffscreen) {
            if (offscreenNeedsInit) {
                offscreenImage = Image.createImage(screenWidth, canvasHeight);
                offscreenGraphics = offscreenImage.getGraphics();
                offscreenNeedsInit = false;
            }
            renderTarget = offscreenGraphics;
        }

        renderTarget.setClip(0, 0, screenWidth, canvasHeight);
        renderTarget.setColor(0);
        renderTarget.fillRect(0, 0, screenWidth, canvasHeight + 1);
        drawTileGrid(renderTarget, startCol, startRow, cols, rows);
        drawEffects(renderTarget);
        drawHealthBars(graphics);

        if (useOffscreen) {
            graphics.setClip(0, 0, screenWidth, canvasHeight);
            graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Checks at most every 1777 ms whether the sector has ended. It goes on while both sides have
     * living units. With only humans left, the sector is won once the player is human and, on maps
     * with an exit, stands on it; with no humans left it is lost. A win adds the sector's kills
     * and moves on the sector counter, and the state is saved either way.
     */
    private final void checkSectorEnd() {
        long now = System.currentTimeMillis();
        if (now - sectorCheckTime >= 1777L && !menuOpen && !showingMessage && !exitRequested) {
            sectorCheckTime = now;
            int humans = 0;
            int zombies = 0;
            for (int i = 0; i < unitSlots; i++) {
                if (unitState[0][i] > 0) {
                    // Side 1 counts as human even for an infected player, so one who has not
                    // turned fully keeps the sector going.
                    if (unitState[8][i] == 1) {
                        humans++;
                    } else {
                        zombies++;
                    }
                }
            }

            if ((humans > 0) & (zombies > 0)) {
                return;
            }

            // on maps with tile 39 the survivors still have to reach it
            if (humans > 0 & hasExitTile) {
                seekingExit = true;
            }

            if (humans > 0 & overlayMap[unitState[1][playerIndex]][unitState[2][playerIndex]] != 39 & hasExitTile) {
                return;
            }

            if ((humans > 0) & (unitState[0][playerIndex] != playerSide)) {
                return;
            }

            menuOpen = false;
            showingMessage = true;
            sectorWon = humans > 0;

            if (sectorWon | freezeEnemies) {
                int sectorKills = 0;
                for (int i = 1; i < unitTypes; i++) {
                    if (unitCounts[i] > 0) {
                        sectorKills += unitCounts[i];
                    }
                }
                zombieKills += sectorKills;

                playSoundEffect(3);
                // The counter moves on before saving, so a later load starts the next sector.
                SaveStorage.slot++;
                if (SaveStorage.slot > SaveStorage.unlockedSlot) {
                    SaveStorage.unlockedSlot = SaveStorage.slot;
                }

                // after the last sector the game starts over
                if (SaveStorage.unlockedSlot > maxSector) {
                    SaveStorage.unlockedSlot = maxSector;
                    // After the last sector, the counters go back to sector 1 and the saved-game
                    // flags are cleared.
                    SaveStorage.slot = SaveStorage.unlockedSlot;
                    SaveStorage.sectorSaved = 0;
                    SaveStorage.slot = 1;
                    SaveStorage.savedSlot = 0;
                    completionFlag++;
                    if (completionFlag > 1) {
                        completionFlag = 0;
                    }
                    gameComplete = true;
                    waitingNextSector = false;
                } else {
                    gameComplete = false;
                    waitingNextSector = true;
                }
            } else {
                playSoundEffect(4);
                // Set after a loss too, but handleInput's loss branch reloads the same sector.
                waitingNextSector = true;
            }

            shouldSave = true;
            saveGame();
            return;
        }
    }

    /**
     * Scatters 12 random 2x2 dots within 9 px of the unit, with a random green in the colour, then
     * restores the colour.
     */
    private final void drawSparkles(Graphics graphics, int unitIndex, int baseX, int baseY) {
        int color = graphics.getColor();
        graphics.setColor(0, Math.abs(random.nextInt() % 255), 255);
        for (int i = 0; i < 12; i++) {
            graphics.fillRect(baseX + random.nextInt() % 10, baseY - 10 + random.nextInt() % 10, 2, 2);
        }
        graphics.setColor(color);
    }

    /**
     * Moves the loading bar one item and repaints only when its width in pixels has changed. For
     * example on a 240 px screen with 150 items, item 149 fills 149 * 217 / 149 = 217 px. Screens
     * under 81 px tall get a thinner bar nearer the bottom.
     */
    final void updateProgress() {
        int offset = 17;
        int shrink = 0;
        if (screenHeight < 81) {
            offset = 8;
            shrink = 6;
        }

        progressRed = 255;
        progressGreen = 0;
        progressBlue = 0;
        barX = 10;
        barY = screenHeight - offset - 2;
        barWidth = screenWidth - 20;
        barHeight = 10 - shrink;
        fillX = 12;
        fillY = screenHeight - offset;
        // Divides by progressTotal - 1, so the last item fills the bar.
        fillWidth = progressCount * (screenWidth - 23) / (progressTotal - 1);
        fillHeight = 7 - shrink;
        drawingProgress = true;

        if (fillWidth != lastBarWidth) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(3L);
            } catch (Exception ignored) {
            }
        }

        lastBarWidth = fillWidth;
        drawingProgress = false;
        progressCount++;
    }

    /**
     * Maps a tile id to its sprite and draws it bottom-centred with the sprite's offsets, skipping
     * sprites fully above or below the view. Tile 73 flashes to 74, tile 34 is drawn as 41, and
     * items 109 to 117 (odd) bob up 2 px while flashOn is set.
     */
    private final void drawTile(Graphics graphics, int tile, int screenX, int screenY) {
        if (tile == 73 && flashOn) {
            tile++;
        }
        if (tile == 34) {
            tile = 41;
        }
        switch (tile) {
            case 109:
            case 111:
            case 113:
            case 115:
            case 117:
                if (flashOn) {
                    screenY -= 2;
                }
                break;
            default:
                break;
        }

        int sprite = tile - tileIdBase;
        // Ids below tileIdBase, only 0 in practice, are used as sprite indices directly.
        if (tile < tileIdBase) {
            sprite = tile;
        }

        try {
            int drawX = screenX + spriteInfo[4][sprite];
            int drawY = screenY + spriteInfo[5][sprite];
            if ((drawY >= -spriteInfo[3][sprite]) & (drawY - spriteInfo[3][sprite] < canvasHeight)) {
                graphics.drawImage(spriteImages[sprite], drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws one effect from its type and phase and updates its phase counter afterwards. While
     * flying (phase 0) it draws a dot or icon. After impact it plays a burst or particle
     * animation; when the animation turns, it saves the frame in row 3 and sets the counter to
     * 100, which makes advanceEffect go off. When the animation ends it sets 170, or 200 during a
     * replay. The visible flag only skips drawing, so the state still advances off screen.
     */
    private final void drawEffectAt(Graphics graphics, int effectIndex, int screenX, int screenY, boolean visible) {
        boolean done = false;
        boolean restart = false;
        boolean replaying = false;
        int savedColor = graphics.getColor();

        try {
            int effectType = effectState[0][effectIndex];
            int frame = effectState[7][effectIndex];
            // During a replay the frame is the count since 100 plus the frame saved in row 3.
            if (frame >= 100) {
                frame -= 100;
                frame += effectState[3][effectIndex];
                replaying = true;
            }

            // kind is effect type - 1, which for a shot equals the weapon slot that fired it.
            int kind = effectType - 1;
            int size = kind;
            int weaponSprite = kind * 2 + weaponSpriteStart - 1;
            int drawX = screenX + halfTileWidth;
            int burstSprite = 121 - tileIdBase;

            drawn: {
                switch (kind) {
                    // Weapon 4: burst sprites go 0, 1 (restart, so damage happens here), 1, 0, and
                    // then end.
                    case 4:
                        if (frame <= 0 && visible) {
                            graphics.drawImage(spriteImages[burstSprite], drawX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (frame > 0) {
                            int sprite = burstSprite + frame;
                            if (sprite == burstSprite + 1) {
                                restart = true;
                            }
                            if (sprite == burstSprite + 2) {
                                sprite = burstSprite + 1;
                            }
                            if (sprite == burstSprite + 3) {
                                sprite = burstSprite;
                            }
                            if (sprite > burstSprite + 3) {
                                done = true;
                            } else if (visible) {
                                graphics.drawImage(spriteImages[sprite], drawX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        break drawn;
                    case 6:
                        // Weapon 6's charge shows its two weapon sprites alternately with blinkOn
                        // while it waits, then falls through to the explosion animation below.
                        if (frame <= 0 && visible) {
                            if (blinkOn) {
                                graphics.drawImage(spriteImages[weaponSprite], drawX, screenY + 10, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            }
                            graphics.drawImage(spriteImages[weaponSprite + 1], drawX, screenY + 10, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    // Types 8 and 9 draw nothing while flying and use the explosion animation
                    // below.
                    case 7:
                    case 8:
                        break;
                    case 9:
                        // Type 10 shows one burst frame and ends at once; at 170 advanceEffect
                        // calls damageArea with zero power.
                        if (visible) {
                            graphics.drawImage(spriteImages[121 - tileIdBase], drawX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        done = true;
                        break drawn;
                    default:
                        if (frame <= 0 && visible) {
                            // Shots of kinds 0 to 3 fly as small dots; kind 1 adds four 1 px dots
                            // around the centre, and kind 2 is drawn in blue.
                            int dot = 3;
                            if (kind == 3) {
                                dot = 5;
                            }
                            graphics.setColor(255, 0, 0);
                            if (kind == 1) {
                                graphics.setColor(0);
                                dot = 1;
                                graphics.fillRoundRect(drawX - 1, screenY + 2, dot, dot, dot, dot);
                                graphics.fillRoundRect(drawX + 1, screenY + 2, dot, dot, dot, dot);
                                graphics.fillRoundRect(drawX - 1, screenY - 2, dot, dot, dot, dot);
                                graphics.fillRoundRect(drawX + 1, screenY - 2, dot, dot, dot, dot);
                            }
                            if (kind == 2) {
                                graphics.setColor(255);
                            }
                            graphics.fillRoundRect(drawX, screenY, dot, dot, dot, dot);
                        }
                        if (frame > 0) {
                            // impact particles, red when a unit was hit
                            int tileX = effectState[1][effectIndex];
                            int tileY = effectState[2][effectIndex];
                            int mainColor = 0;
                            int altColor = 16744576;
                            int particleCount = 15;
                            int spread = 15;
                            // Cells with a value below tileIdBase, which means empty or a unit,
                            // give red particles; solid tiles give black ones.
                            if (occupancyMap[tileX][tileY] < tileIdBase) {
                                mainColor = 16711680;
                                altColor = 0;
                            }

                            int halfSpread = spread >> 1;
                            int cycle = 0;
                            for (int p = 0; p < particleCount; p++) {
                                // The first three particles use the main colour, and after that
                                // every third one uses the other colour.
                                if (cycle >= 3) {
                                    graphics.setColor(altColor);
                                    cycle = 0;
                                } else {
                                    graphics.setColor(mainColor);
                                }
                                graphics.fillRect(drawX + Math.abs(random.nextInt() % spread) - halfSpread,
                                        screenY + Math.abs(random.nextInt() % spread) - halfSpread,
                                        Math.abs(random.nextInt() % 2) + 1,
                                        Math.abs(random.nextInt() % 2) + 1);
                                cycle++;
                            }
                            done = true;
                        }
                        break drawn;
                }

                // explosion animation for kinds 6 to 8
                if (frame > 0) {
                    // Each sprite is held for two frames: frames 2 and 3 give the second sprite,
                    // and frame 4 sets restart; the replay then shows the second and first sprites
                    // again and ends past frame 9.
                    int sprite = burstSprite + frame / 2;
                    if (sprite == burstSprite + 2) {
                        restart = true;
                    }
                    if (sprite == burstSprite + 3) {
                        sprite = burstSprite + 1;
                    }
                    if (sprite == burstSprite + 4) {
                        sprite = burstSprite;
                    }
                    if (sprite <= burstSprite + 4) {
                        int copies = 1;
                        if (kind == 6) {
                            copies = 3;
                        }
                        for (int c = 0; c < copies; c++) {
                            if (c > 0) {
                                // The second and third copies are shifted by -16 to +17 px each.
                                drawX += randomPercent() / 3 - 16;
                                screenY += randomPercent() / 3 - 16;
                            }
                            if (visible) {
                                graphics.drawImage(spriteImages[sprite], drawX, screenY, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    } else {
                        done = true;
                    }
                }
            }

            // big explosions shake the camera
            int halfSize = size >> 1;
            // Kinds 6 to 8 shake the camera by up to kind/2 pixels each way while their animation
            // runs.
            if ((frame > 0) & !done & (kind >= 6)) {
                jitterX = Math.abs(random.nextInt() % size) - halfSize;
                jitterY = Math.abs(random.nextInt() % size) - halfSize;
            }
        } catch (Exception e) {
            done = true;
        }

        if (restart & !replaying) {
            effectState[3][effectIndex] = effectState[7][effectIndex];
            effectState[7][effectIndex] = 100;
        }

        if (done) {
            if (replaying) {
                effectState[7][effectIndex] = 200;
            } else {
                effectState[7][effectIndex] = 170;
            }
        }

        graphics.setColor(savedColor);
    }

    /**
     * Projects an effect's tile and sub-tile offset to the screen: each tile across adds half a
     * tile right and half a row up. For example one tile right of the camera tile gives x 16 and y
     * -8 - 8 = -16. It then draws it with a flag saying whether it is near enough to the view.
     */
    private final void drawEffect(Graphics graphics, int effectIndex) {
        int tileX = effectState[1][effectIndex];
        int tileY = effectState[2][effectIndex];
        int subX = effectState[3][effectIndex];
        int subY = effectState[4][effectIndex];
        // After impact the offset is ignored, so the burst stays on the tile.
        if (effectState[7][effectIndex] > 0) {
            subX = 0;
            subY = 0;
        }

        int screenX = (tileX - cameraTileX) * halfTileWidth + (tileY - cameraTileY) * halfTileWidth;
        int screenY = (tileY - cameraTileY) * halfTileHeight - (tileX - cameraTileX) * halfTileHeight - halfTileHeight;
        int offsetX = subX + subY;
        int offsetY = (subY - subX) / 2;
        int drawX = screenX + offsetX + cameraOffsetX;
        int drawY = screenY + offsetY + cameraOffsetY - 5;
        drawEffectAt(graphics, effectIndex, drawX, drawY,
                drawX > -tileWidth & drawX < screenWidth & (drawY > -tileHeight & drawY < viewHeight));
    }

    /**
     * Picks the unit's frame: type block + facing * 3 + walk frame. For example type 2 facing 1 on
     * frame 2 gives 14 + 3 + 2 = 19, and a missing frame falls back to frame 1. A dead player
     * shows frame 12. The idle player bobs 1 px every third paint, and the player is raised on
     * high floor tiles.
     */
    private final void drawUnitAt(Graphics graphics, int unitIndex, int baseX, int baseY) {
        try {
            int unitType = unitState[0][unitIndex];
            if (unitType == 0) {
                return;
            }

            int direction = unitState[9][unitIndex];
            if (direction > 7) {
                direction -= 8;
            }

            int animFrame = unitState[5][unitIndex];
            int frameIndex = (unitType - 1) * framesPerUnit + direction * 3 + animFrame;
            if (unitFrameImages[frameIndex] == null) {
                animFrame = 1;
                frameIndex = (unitType - 1) * framesPerUnit + direction * 3 + animFrame;
            }

            // A type of 0 or below uses frame 12 of the block for the negated type, plus the walk
            // frame.
            if (unitType <= 0) {
                frameIndex = (-unitType - 1) * framesPerUnit + 12 + animFrame;
            }

            // the idle player bobs slightly
            int offsetY = 0;
            if (unitIndex == 0) {
                if (unitState[10][playerIndex] <= 0) {
                    frameIndex = (unitType - 1) * framesPerUnit + 12;
                } else {
                    blinkTimer--;
                    if ((blinkTimer <= 0) & (keyCode == 0)) {
                        blinkTimer = 3;
                        offsetY = -1;
                    }
                }
            }

            int drawX = baseX + unitData[4][frameIndex];
            int drawY = baseY + unitData[5][frameIndex] + offsetY;

            if (unitIndex == playerIndex) {
                try {
                    // The player is raised on higher floor tiles, which match the height tiles in
                    // heightBlocks.
                    switch (overlayMap[unitState[1][unitIndex]][unitState[2][unitIndex]]) {
                        case 34:
                        case 41:
                            drawX--;
                            drawY -= 7;
                            break;
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                            drawX--;
                            drawY -= 3;
                            break;
                        default:
                            break;
                    }
                } catch (Exception ignored) {
                }
            }

            if (drawY - unitData[3][frameIndex] < canvasHeight) {
                graphics.drawImage(unitFrameImages[frameIndex], drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
            }

            // During weapon 5's area effect every unit except the player sparkles.
            if (areaEffectActive && unitIndex != playerIndex) {
                drawSparkles(graphics, unitIndex, drawX, drawY);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws a corpse from the floor layer. Values 1..31 hold the dead unit's type and use frame 12
     * of that type's block, so type 3 gives 12 + 2 * 14 = 40. Values from 32 upward count from 32,
     * and indices past the unit types use frame 13 of an earlier block.
     */
    private final void drawCorpse(Graphics graphics, int mapTile, int screenX, int screenY) {
        int spriteIndex = mapTile - 1;
        if (mapTile >= 32) {
            spriteIndex = mapTile - 32;
        }

        int frameIndex = 12 + spriteIndex * framesPerUnit;
        if (spriteIndex >= unitTypes) {
            frameIndex = 13 + (spriteIndex - unitTypes) * framesPerUnit;
        }

        try {
            int drawX = screenX + unitData[4][frameIndex];
            int drawY = screenY + unitData[5][frameIndex];
            if (drawY - unitData[3][frameIndex] < canvasHeight) {
                graphics.drawImage(unitFrameImages[frameIndex], drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns 0 to 99; the absolute value keeps negative remainders in range.
     */
    final int randomPercent() {
        return Math.abs(random.nextInt() % 100);
    }

    /**
     * Uses the same projection as drawEffect, shifted half a tile right and to the foot of the
     * tile, less 4 px, and adds the sub-tile offset so a walking unit moves smoothly between
     * cells.
     */
    private final void drawUnit(Graphics graphics, int unitIndex) {
        int tileX = unitState[1][unitIndex];
        int tileY = unitState[2][unitIndex];
        int subX = unitState[3][unitIndex];
        int subY = unitState[4][unitIndex];
        int screenX = (tileX - cameraTileX) * halfTileWidth + (tileY - cameraTileY) * halfTileWidth + halfTileWidth;
        int screenY = (tileY - cameraTileY) * halfTileHeight - (tileX - cameraTileX) * halfTileHeight + halfTileHeight - 4;
        int offsetX = subX + subY;
        int offsetY = (subY - subX) / 2;
        drawUnitAt(graphics, unitIndex, screenX + offsetX + cameraOffsetX, screenY + offsetY + cameraOffsetY);
    }

    /**
     * Splits a value in 0..65535 into high and low bytes: 300 gives 1 and 44.
     */
    static final byte[] intToBytes(int value) {
        byte[] result = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        result[0] = toSignedByte(high);
        result[1] = toSignedByte(low);
        return result;
    }

    /**
     * Joins two bytes into 0..65535.
     */
    static final int readUnsignedShort(byte high, byte low) {
        return 256 * toUnsigned(high) + toUnsigned(low);
    }

    /**
     * Writes a signed 16-bit value: negatives wrap first, so -2 becomes 65534 and gives bytes -1
     * and -2.
     */
    static final byte[] shortToBytes(int value) {
        if (value < 0) {
            value = 65536 + value;
        }

        byte[] result = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        result[0] = toSignedByte(high);
        result[1] = toSignedByte(low);
        return result;
    }

    /**
     * Reverses shortToBytes: 65534 reads as -2, so values keep the range -32768..32767.
     */
    static final int readShort(byte high, byte low) {
        int value = 256 * toUnsigned(high) + toUnsigned(low);
        if (value > 32767) {
            value -= 65536;
        }
        return value;
    }

    /**
     * Body of the game thread. After loading all tracks, it starts the current sector and loops
     * about every 7 ms plus the frame time: it hands over to MenuScreen while inMenu is set,
     * applies keys, checks for the sector end and runs one frame. A change in inMenu breaks the
     * inner loop, and the outer loop then loads the sector again.
     */
    public final void run() {
        loadTracks();
        if (inMenu) {
            shouldSave = false;
            openMenu();
            shouldSave = true;
            menuScreen.runLoop();
        }
        boolean wasInMenu = inMenu;
        do {
            startLevel();
            while (running) {
                if (inMenu) {
                    wasInMenu = inMenu;
                    menuScreen.runLoop();
                    continue;
                }
                // coming back from the menu reloads the level
                if (inMenu != wasInMenu) {
                    wasInMenu = inMenu;
                    break;
                }
                try {
                    Thread.sleep(7L);
                } catch (Exception ignored) {
                }
                if (keyCode != 0) {
                    // A held direction stays set and is handled every loop; a one-shot key is
                    // handled once and then cleared.
                    if (actionPressed || actionHeld) {
                        processInput();
                        actionPressed = false;
                    }
                } else if (unitState[9][playerIndex] > 7) {
                    advanceMove(playerIndex);
                } else {
                    unitState[5][playerIndex] = 0;
                }
                checkSectorEnd();
                tickActive = !menuOpen;
                if (messageScrollDone) {
                    tickActive = false;
                    // The continue key is accepted only 777 ms after the message has stopped
                    // sliding.
                    if (!messageReady && System.currentTimeMillis() > messageStartTime + 777L) {
                        messageReady = true;
                    }
                }
                if (exitRequested) {
                    break;
                }
                runFrame();
                SaveStorage.instance.pause();
            }
        } while (!exitRequested);
    }

    /**
     * Serializes the sector into SaveStorage.stateBuffer. The field order must match loadState.
     */
    final void saveState() {
        // Marks the game as saved, so openMenu and shutdown do not save again right away.
        shouldSave = false;
        byte[] data = SaveStorage.stateBuffer;

        // Zero fill, so bytes past the written fields read back as 0.
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }

        // Byte 8 flags a save, and byte 9 records its sector for loadState to match.
        data[8] = 1;
        data[9] = (byte) SaveStorage.slot;
        int write = 10;

        // 31 units times 12 rows of two-byte values fill bytes 10 to 753.
        for (int i = 0; i < unitSlots; i++) {
            for (int j = 0; j < 12; j++) {
                byte[] bytes = shortToBytes(unitState[j][i]);
                data[write] = bytes[0];
                write++;
                data[write] = bytes[1];
                write++;
            }
        }

        byte[] cameraXBytes = shortToBytes(cameraTileX);
        data[write] = cameraXBytes[0];
        write++;
        data[write] = cameraXBytes[1];
        write++;
        byte[] cameraYBytes = shortToBytes(cameraTileY);
        data[write] = cameraYBytes[0];
        write++;
        data[write] = cameraYBytes[1];
        write++;

        for (int i = 0; i < unitTypes; i++) {
            data[write] = unitCounts[i];
            write++;
        }

        data[write] = selectedWeapon;
        write++;
        for (int i = 0; i < slotCount; i++) {
            for (int j = 0; j < 2; j++) {
                data[write] = slotData[j][i];
                write++;
            }
        }

        // Two bytes are spare past the map cells.
        byte[] mapData = new byte[(mapMaxX + 1) * (mapMaxY + 1) + 2];
        int source = 0;
        for (int y = 0; y <= mapMaxY; y++) {
            for (int x = 0; x <= mapMaxX; x++) {
                mapData[source] = overlayMap[x][y];
                source++;
            }
        }

        byte[] packed = SaveStorage.rleEncode(mapData);
        int packedIndex = 0;
        // Copying stops at the end of the buffer, so a packed map longer than the space left is
        // cut.
        for (; (packedIndex < packed.length) & (write < data.length); write++, packedIndex++) {
            data[write] = packed[packedIndex];
        }

        SaveStorage.savedSlot = SaveStorage.slot;
        // sectorSaved 1 marks a saved sector to continue.
        SaveStorage.sectorSaved = 1;
        SaveStorage.stateBuffer = data;
        SaveStorage.saveState();
    }

    /**
     * Writes the state buffer as it is, without serializing the sector again.
     */
    final void saveGame() {
        shouldSave = false;
        SaveStorage.saveState();
    }

    /**
     * Places the camera so the player's tile is at the view centre and follows its sub-tile
     * offset. For example a 240 x 320 view gives 120 / 32 = 3 columns and 160 / 16 = 10 rows to
     * the centre, so cameraTileX = x + 8 and cameraTileY = y - 13. Jitter is added for one frame
     * and then reset.
     */
    private final void updateCamera() {
        int rowsToCenter = viewCenterY / tileHeight;
        int colsToCenter = centerX / tileWidth;
        int remainderX = centerX - colsToCenter * tileWidth;
        int remainderY = viewCenterY - rowsToCenter * tileHeight;
        int player = playerIndex;
        cameraTileX = unitState[1][player] - colsToCenter + rowsToCenter + 1;
        cameraTileY = unitState[2][player] - colsToCenter - rowsToCenter;
        int subX = unitState[3][player];
        int subY = unitState[4][player];
        cameraOffsetX = -(subX + subY) + remainderX + jitterX;
        cameraOffsetY = -(subY - subX) / 2 + remainderY + jitterY;
        jitterX = 0;
        jitterY = 0;
    }

    /**
     * Clears the kill counts and the unit table, spawns a unit for every record with a type above
     * zero, and marks the units on the blocking layer. An exception ends the walk and keeps the
     * units placed so far.
     */
    private final void loadUnitsFromHeader() {
        int p = 9;
        for (int i = 0; i < unitTypes; i++) {
            unitCounts[i] = 0;
        }
        for (int i = 0; i < unitSlots; i++) {
            unitState[0][i] = 0;
        }

        try {
            for (int i = 0; i < recordCount; i++) {
                int x = toUnsigned(levelData[p]);
                p++;
                int y = toUnsigned(levelData[p]);
                p++;
                byte type = levelData[p];
                p++;
                if (type > 0) {
                    spawnUnit(type, x, y);
                }
            }
        } catch (Exception ignored) {
        }

        rebuildOccupancy();
    }

    /**
     * Copies one 6x6 patch from the pool onto the map, with its top-left corner at (destX, destY).
     * For example code 5 at (10, 4) copies patch 4, bytes 144 to 179, row by row into x 10..15 and
     * y 4..9. Tile values decide the layer: 73, 74 and values 1 to 44 go to the floor, values
     * above 44 go to the blocking layer, and values of 0 or below change nothing.
     */
    private final void applyPatch(int patchIndex, int destX, int destY) {
        int patchSize = patchWidth * patchHeight;
        try {
            if (poolData == null) {
                // The pool is read once with room for every patch: 50 * 36 = 1800 bytes.
                poolData = SaveStorage.instance.readResource("obg0", patchCount * patchSize);
            }

            int srcPos = patchIndex * patchSize;
            for (int y = destY; y < destY + patchHeight; y++) {
                for (int x = destX; x < destX + patchWidth; x++) {
                    byte tile = poolData[srcPos];
                    try {
                        if ((tile == 73) | (tile == 74)) {
                            overlayMap[x][y] = tile;
                        } else if (tile > 0) {
                            if (tile > 44) {
                                occupancyMap[x][y] = tile;
                            } else {
                                overlayMap[x][y] = tile;
                            }
                        }

                        if (tile == 39) {
                            hasExitTile = true;
                        }

                        // A gate goes on the floor, and its closed blocker, the gate id + 2, goes
                        // on the blocking layer.
                        if ((tile == 75) | (tile == 79)) {
                            overlayMap[x][y] = tile;
                            occupancyMap[x][y] = (byte) (tile + 2);
                        }

                        // Switches go on both layers; being above 44 they were already put on the
                        // blocking layer.
                        if ((tile == 68) | (tile == 69)) {
                            overlayMap[x][y] = tile;
                        }
                    } catch (Exception ignored) {
                    }
                    // Moves on even when the cell is off the map, so the rest of the patch stays
                    // aligned.
                    srcPos++;
                }
            }
            return;
        } catch (Exception ignored) {
        }
    }

    public void showNotify() {
        super.showNotify();
        // Asks for a world redraw so the open menu is drawn over a fresh map.
        if (menuOpen) {
            dirty = true;
        }
        // MicroEmulator calls showNotify before the canvas is current, and serviceRepaints then
        // throws; left uncaught it would end the host's event thread.
        // Once the game thread runs, its loop draws the next frame.
        try {
            if (!gameThread.isAlive()) {
                runFrame();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Plays the track at index with sound on, loading the whole set or the one track first when
     * needed.
     */
    public static final void playSoundEffect(int index) {
        if (!SaveStorage.soundOn) {
            return;
        }
        if (tracks == null) {
            loadTracks();
        }
        if (tracks[index] == null) {
            loadTrack(index);
        }
        tracks[index].play();
    }

    /**
     * Stops every track, catching errors one by one, and drops the array, so the next
     * playSoundEffect loads all tracks again.
     */
    public static void stopAllTracks() {
        if (tracks != null) {
            try {
                for (int i = 0; i < tracks.length; i++) {
                    try {
                        tracks[i].stop();
                    } catch (Exception ignored) {
                    }
                    tracks[i] = null;
                }
            } catch (Exception ignored) {
            }
        }
        tracks = null;
    }

    /**
     * Picks up the floor item under the player when it is useful. Item index is tile - 108: index
     * 0 heals, odd indices are weapons and even ones ammo for the same slot. The item stays on the
     * floor, with no sound, when it would not help.
     */
    private final void collectItem(int tileX, int tileY) {
        byte itemTile = 0;
        try {
            itemTile = overlayMap[tileX][tileY];
        } catch (Exception ignored) {
        }

        int itemIndex = itemTile - itemSpriteBase - tileIdBase;
        if ((itemIndex < 0) | (itemIndex > lastItemIndex)) {
            return;
        }

        boolean collected = false;
        int soundId = 8;

        if (itemIndex == 0) {
            // health pack
            int health = unitState[10][playerIndex];
            if (health < 100) {
                // Heals 25 points, capped at 100: 90 health becomes 100.
                health += 25;
                if (health > 100) {
                    health = 100;
                }
                unitState[10][playerIndex] = health;
                soundId = 9;
                collected = true;
            }
        } else {
            // even items are weapons, odd items are ammo for the same slot
            int localIndex = itemIndex - 1;
            // For example index 1 is the weapon for slot 1, index 2 its ammo, and index 3 the
            // weapon for slot 2.
            boolean isWeapon = localIndex / 2 * 2 == localIndex;
            int slot = localIndex / 2 + 1;

            if (isWeapon) {
                if (slotData[0][slot] <= 0) {
                    // Picking up a weapon stores its tile id as proof of ownership and fills its
                    // ammo.
                    slotData[0][slot] = (byte) itemTile;
                    collected = true;
                }
                if (slotData[1][slot] < 100) {
                    slotData[1][slot] = 100;
                    collected = true;
                }
            } else if (slotData[0][slot] > 0 && slotData[1][slot] < 100) {
                slotData[1][slot] = 100;
                collected = true;
            }

            // Switches to a newly stocked weapon only when its slot is higher than the current
            // one.
            if (collected && selectedWeapon < slot) {
                selectedWeapon = (byte) slot;
            }
        }

        if (collected) {
            overlayMap[tileX][tileY] = 0;
            playSoundEffect(soundId);
        }
    }

    /**
     * Draws a green triangle pointing down in the bottom-left corner, 14 px wide and 7 px tall,
     * with a black outline, as the prompt to continue.
     */
    private final void drawPromptArrow(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 255, 0);
        int size = 7;
        int bottom = screenHeight - 1;
        int top = bottom - size;
        int x;
        for (x = 0; x < size * 2; x++) {
            graphics.drawLine(x, top, size, bottom);
        }
        graphics.setColor(0, 0, 0);
        graphics.drawLine(x, top, size, bottom);
        graphics.drawLine(0, top, size, bottom);
        graphics.drawLine(0, top, x, top);
    }

    /**
     * Records the kill by type, clears the unit from every cell within 3 tiles, leaves a corpse on
     * the floor, frees the slot and plays a sound. It also delays the next sector-end check by
     * about 2.8 s.
     */
    private final void killUnit(int unitIndex) {
        try {
            unitCounts[unitState[0][unitIndex] - 1]++;
        } catch (Exception ignored) {
        }

        // A radius of 3 also clears the second cell held by a unit that died mid-step.
        clearOccupancy(unitIndex, unitState[1][unitIndex], unitState[2][unitIndex], 3);
        sectorCheckTime = System.currentTimeMillis() + 1000L;

        // leave a corpse on the floor
        int x = unitState[1][unitIndex];
        int y = unitState[2][unitIndex];
        try {
            // The corpse is only laid on empty floor or over another corpse, never over a floor
            // tile id.
            if (overlayMap[x][y] < unitSlots) {
                overlayMap[x][y] = (byte) unitState[0][unitIndex];
            }
        } catch (Exception ignored) {
        }

        unitState[0][unitIndex] = 0;
        if (unitIndex == playerIndex) {
            SaveStorage.instance.onResume();
            playSoundEffect(5);
        } else {
            playSoundEffect(6);
        }
    }

    /**
     * Places a unit in the first free slot. Humans get 100 health and side 1; every other type
     * gets 60 health and side 2. Type 3 walks at speed 1, types 2 and 4 at speed 2, and any other
     * type at 0, which advanceMove treats as 4. When the table is full the unit is not placed.
     */
    private final void spawnUnit(int spawnType, int x, int y) {
        int health = 100;
        int speed = 0;
        int side = 1;
        if (spawnType != playerSide) {
            health = 60;
            side = 2;
        }

        int unitType = spawnType;
        try {
            unitType = typeMap[spawnType];
        } catch (Exception ignored) {
        }

        switch (unitType) {
            case 2:
                speed = 2;
                break;
            case 3:
                speed = 1;
                break;
            case 4:
                speed = 2;
                break;
            default:
                break;
        }

        // slot 0 is kept for the player
        int first = 0;
        if (spawnType > 1) {
            first = 1;
        }

        for (int i = first; i < unitSlots; i++) {
            if (unitState[0][i] <= 0) {
                unitState[0][i] = unitType;
                unitState[1][i] = x;
                unitState[2][i] = y;
                // Clears position offsets, frame, rest countdown and facing before the fields set
                // below.
                for (int j = 3; j <= 9; j++) {
                    unitState[j][i] = 0;
                }
                unitState[6][i] = spawnType;
                unitState[8][i] = side;
                unitState[10][i] = health;
                unitState[11][i] = speed;
                return;
            }
        }
    }

    /**
     * Marks each live unit's slot on its cell of the blocking layer, and also units with a
     * negative type whose row 3 is 1. Cells of units that are gone are not cleared here.
     */
    private final void rebuildOccupancy() {
        for (int i = 0; i < unitSlots; i++) {
            try {
                if (unitState[0][i] > 0 || ((unitState[0][i] < 0) & (unitState[3][i] == 1))) {
                    occupancyMap[unitState[1][i]][unitState[2][i]] = (byte) (i + 1);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads the blocking layer, returning 100 for cells off the map so that callers treat them as
     * taken.
     */
    private final int getTile(int x, int y) {
        byte tile = 100;
        try {
            tile = occupancyMap[x][y];
        } catch (Exception ignored) {
        }
        return tile;
    }

    /**
     * Returns true when a step from (oldX, oldY) to (tileX, tileY) is blocked by height. Tiles 73
     * and 74 always block. Raised floors 34 and 41 can be entered only from another raised floor
     * or a ramp (35 to 38), ramps can always be entered, and stepping from a raised floor to any
     * other floor is blocked. An off-map read counts as not blocked.
     */
    private final boolean heightBlocks(int tileX, int tileY, int oldX, int oldY) {
        try {
            byte targetTile = overlayMap[tileX][tileY];
            if ((targetTile == 73) | (targetTile == 74)) {
                return true;
            }

            byte currentTile = overlayMap[oldX][oldY];
            switch (targetTile) {
                case 34:
                case 41:
                    switch (currentTile) {
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 41:
                            return false;
                        default:
                            return true;
                    }
                case 35:
                case 36:
                case 37:
                case 38:
                    return false;
                default:
                    switch (currentTile) {
                        case 34:
                        case 41:
                            return true;
                        default:
                            return false;
                    }
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Copies length bytes from offset; when the source runs out, the remaining bytes stay 0.
     */
    private final byte[] copyBytes(byte[] source, int offset, int length) {
        byte[] copy = new byte[length];
        try {
            for (int i = 0; i < length; i++) {
                copy[i] = source[i + offset];
            }
            return copy;
        } catch (Exception ignored) {
        }
        return copy;
    }

    /**
     * Fires the selected weapon from the unit's tile and facing into the first free effect slot,
     * then takes its ammo cost. Weapon 1 deals 30 at speed 10 for 10 ammo, weapon 2 costs 3 at
     * speed 6, weapon 3 costs 15 at speed 6, and weapon 4 deals 70 at speed 8. Weapon 5 starts the
     * 5 s area effect, and weapon 6 lays the charge. Both cost 120, which empties a full 100.
     */
    private final void spawnEffect(int unitIndex) {
        if ((selectedWeapon <= 0) & (unitIndex == playerIndex)) {
            return;
        }

        int slot = -1;
        for (int i = 0; i < effectSlots; i++) {
            if (effectState[0][i] <= 0) {
                slot = i;
                break;
            }
        }

        // With every slot busy nothing fires and no ammo is spent.
        if (slot < 0) {
            return;
        }

        int effectType = selectedWeapon + 1;
        int weaponKind = effectType - 1;
        int power = 30;
        int radius = 0;
        int speed = 10;
        int timer = 0;
        int launchOffset = subTileSize / 2;
        int soundId = 1;
        int ammoCost = 10;

        switch (weaponKind) {
            case 2:
                ammoCost = 3;
                speed = 6;
                soundId = 0;
                break;
            case 3:
                speed = 6;
                ammoCost = 15;
                break;
            case 4:
                speed = 8;
                power = 70;
                soundId = 2;
                break;
            case 5:
                ammoCost = 120;
                effectUntil = 5000L + System.currentTimeMillis();
                targetX = unitState[1][unitIndex];
                targetY = unitState[2][unitIndex];
                soundId = 2;
                break;
            case 6:
                speed = 0;
                launchOffset = 0;
                power = 300;
                // The charge has no velocity and runs on the charge timer. moveEffect counts it
                // down in milliseconds.
                timer = chargeTime;
                radius = 3;
                ammoCost = 120;
                soundId = -1;
                break;
            default:
                break;
        }

        if (soundId >= 0) {
            playSoundEffect(soundId);
        }

        // weapon 5 acts on an area and fires no projectile
        if (selectedWeapon != 5) {
            int speedX = 0;
            int speedY = 0;
            int direction = unitState[9][unitIndex];
            if (direction > 7) {
                direction -= 8;
            }

            // For example speed 10 with multiplier 1 gives 20 sub-units a frame, about 1.25 tiles.
            int velocity = speed + speed * moveMultiplier;
            effectState[0][slot] = effectType;
            effectState[1][slot] = unitState[1][unitIndex];
            effectState[2][slot] = unitState[2][unitIndex];
            effectState[3][slot] = unitState[3][unitIndex];
            effectState[4][slot] = unitState[4][unitIndex];

            // Only the four straight facings move; the shot starts half a tile ahead of the
            // shooter.
            switch (direction) {
                case 0:
                    speedX = -velocity;
                    effectState[3][slot] -= launchOffset;
                    break;
                case 1:
                    speedX = velocity;
                    effectState[3][slot] += launchOffset;
                    break;
                case 2:
                    speedY = -velocity;
                    effectState[4][slot] -= launchOffset;
                    break;
                case 3:
                    speedY = velocity;
                    effectState[4][slot] += launchOffset;
                    break;
                default:
                    break;
            }

            effectState[5][slot] = speedX;
            effectState[6][slot] = speedY;
            effectState[7][slot] = 0;
            effectState[8][slot] = radius;
            effectState[9][slot] = power;
            effectState[10][slot] = unitIndex + 1;
            effectState[11][slot] = unitState[1][unitIndex];
            effectState[12][slot] = unitState[2][unitIndex];
            effectState[13][slot] = timer;
        }

        // use up ammo and fall back to the next loaded weapon
        if (selectedWeapon > 0) {
            // For example 10 ammo with a cost of 15 goes to 0, and the weapon then steps down to
            // the next lower slot that is owned and loaded, or to 0.
            byte remainingAmmo = (byte) (slotData[1][selectedWeapon] - ammoCost);
            if (remainingAmmo < 0) {
                remainingAmmo = 0;
            }
            slotData[1][selectedWeapon] = remainingAmmo;

            if (remainingAmmo <= 0) {
                selectedWeapon--;
                if (selectedWeapon > 0) {
                    do {
                        if (slotData[0][selectedWeapon] > 0 && slotData[1][selectedWeapon] > 0) {
                            return;
                        }
                        selectedWeapon--;
                    } while (selectedWeapon != 0);
                }
            }
        }
    }

    /**
     * Draws from the highest slot down, so lower slots end up on top.
     */
    private final void drawEffects(Graphics graphics) {
        for (int i = effectSlots - 1; i >= 0; i--) {
            if (effectState[0][i] > 0) {
                drawEffect(graphics, i);
            }
        }
    }

    /**
     * Starts a standing explosion at a tile in the first free slot and returns false when none is
     * free. Type 8 deals 150 over radius 3, type 9 deals 210 over radius 2, and type 10 deals
     * nothing.
     */
    private final boolean spawnEffectAt(int effectType, int x, int y) {
        int slot = -1;
        for (int i = 0; i < effectSlots; i++) {
            if (effectState[0][i] <= 0) {
                slot = i;
                break;
            }
        }

        if (slot < 0) {
            return false;
        }

        playSoundEffect(7);

        int index = slot;
        int radius = 3;
        int power = 150;
        // A timer of 1 ms with no velocity makes moveEffect's standing branch run it out on the
        // next frame and start the burst.
        int timer = 1;
        int speedX = 0;
        int speedY = 0;
        if (effectType == 9) {
            power = 210;
            radius = 2;
        }

        if (effectType == 10) {
            radius = 0;
            power = 0;
        }

        effectState[0][index] = effectType;
        effectState[1][index] = x;
        effectState[2][index] = y;
        effectState[3][index] = 0;
        effectState[4][index] = 0;
        effectState[5][index] = speedX;
        effectState[6][index] = speedY;
        effectState[7][index] = 0;
        effectState[8][index] = radius;
        effectState[9][index] = power;
        // Owner 1 and launch tile (0, 0): only a unit standing on tile (0, 0) is passed over by
        // checkEffectTarget.
        effectState[10][index] = 1;
        effectState[11][index] = 0;
        effectState[12][index] = 0;
        effectState[13][index] = timer;
        effectState[14][index] = 1000;
        return true;
    }
}
