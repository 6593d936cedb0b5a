import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static char[] textChars;
    public static char[] labelChars;
    public static char[] digitChars;
    public static char[] formatChars;
    public static char[] scratchChars;
    public static int textLength;
    public static char[] lineChars;
    public static Sprite mainSprite;
    public static int[] colorTable;
    public static int frameDelay = 8;
    public static GloftNBCO midlet;
    public static Graphics graphics;
    public static boolean isActive = true;
    public static int lastFrameTime;
    public static int startTime;
    public static SoundPlayer soundPlayer = null;
    public static int loadStep;
    public static byte[] spritePackIds;
    public static Sprite[] fonts = new Sprite[3];
    public static int selectedIndex;
    public static int scrollOffset;
    public static boolean loadingDone;
    public static byte[] charMap;
    public static boolean fontFramesCached;
    public static byte[] textBuffer;
    public static String appVersion;
    public static int resumeState;
    public static int[] settings = null;
    public static boolean resumeGame;
    public static boolean refreshPending;
    public static int gameFlags;
    public static short titleTextId;
    public static short hintTitleId;
    public static short hintTextId;
    public static int gameMode;
    public static int levelId;
    public static int levelVariant;
    public static int levelFrame;
    public static int playerSide;
    public static int playerFaction;
    public static int playerPortrait;
    public static int enemySide;
    public static int enemyFaction;
    public static int enemyPortrait;
    public static byte[][] unitTypes;
    public static byte[] unitCounts;
    public static int turnCount = 0;
    public static int visibilityMask;
    public static int loadingVariant;
    public static short[] unitData;
    public static int[] factionData;
    public static short[][] scriptData;
    public static byte[] scriptTypes;
    public static short[][] tileData;
    public static short[][] terrainData;
    public static byte[][][] unitStates;
    public static int[] sideScores;
    public static int[] sideMoney;
    public static int[] sideCounters;
    public static Sprite[][] unitSprites;
    public static Sprite cursorSprite;
    public static Sprite panelSprite;
    public static int firstSpriteId;
    public static int unitSpriteBase;
    public static int unitSpriteMax;
    public static Sprite[] unitSpriteCache;
    public static int[] unitTable;
    public static Sprite[] hudSprites;
    public static Sprite iconSprite;
    public static Sprite mapSprite;
    public static Sprite[] menuSprites;
    public static Sprite effectSprite;
    public static Sprite[] buttonSprites;
    public static Sprite arrowSprite;
    public static Sprite selectSprite;
    public static Sprite frameSprite;
    public static Sprite flagSprite;
    public static Sprite barSprite;
    public static Sprite[] portraitSprites;
    public static final int[][] portraitIds = {{419, 420}, {421, 422}};
    public static Sprite loadingSprite;
    public static Sprite splashSprite;
    public static int loadMode;
    public static int loadProgress;
    public static int nextState;
    public static int gameStarted = 0;
    public static int alertTimer;
    public static int hudTop;
    public static int hudBottom;
    public static int selectedTarget;
    public static int selectedUnit;
    public static byte[][][] unitPaths;
    public static int[] pathCounts;
    public static byte[][][] unitMoves;
    public static int[] moveCounts;
    public static byte[][] sideMaps;
    public static byte[] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileCount;
    public static byte[][] visibilityMaps;
    public static int[] sideIncome;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static boolean showIntro;
    public static int[] sideStats;
    public static byte[] moveBuffer;
    public static byte[] attackBuffer;
    public static byte[] rangeMap;
    public static byte[] pathMap;
    public static int actionCount;
    public static boolean actionPending;
    public static byte[][][] unitStats;
    public static byte[][][] unitUpgrades;
    public static byte[][][] unitEffects;
    public static int turnTimer;
    public static int targetX = -1;
    public static int targetY = -1;
    public static int activeUnit;
    public static int currentSide;
    public static int startingSide;
    public static int hoverUnit;
    public static int hoverTimer;
    public static int menuIndex;
    public static byte[] sideTypes;
    public static byte[] actionQueue;
    public static int selectedUnitIndex;
    public static int animFrame;
    public static int menuCursor;
    public static int lastUnitIndex;
    public static boolean unitMoving;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTarget;
    public static boolean redraw;
    public static int cameraX;
    public static int cameraY;
    public static int[] unitPositions;
    public static int[] unitHealth;
    public static byte[] messageBuffer;
    public static byte[] sideMorale;
    public static int[] sideKills;
    public static int[] sideLives;
    public static int attackX;
    public static int attackY;
    public static int defendX;
    public static int defendY;
    public static int[] sideLastUnit;
    public static int[] sideLastTarget;
    public static boolean attackPending;
    public static byte[][] unitBaseStats;
    public static int eventCount;
    public static boolean demoMode;
    public static Sprite[] effectSprites;
    public static int[][] damageTable;
    public static Sprite markerSprite;
    public static Sprite shadowSprite;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectType;
    public static int effectCount;
    public static int[] effectTimers;
    public static int[] popupX;
    public static int[] popupY;
    public static int popupCount;
    public static int popupIndex;
    public static boolean popupVisible;
    public static int popupTarget;
    public static byte[][] sideNames;
    public static byte[] sideBonus;
    public static byte[] sideRank;
    public static byte[] sidePenalty;
    public static int[][] unitModifiers;
    public static int[] sideCommands;
    public static int comboCount;
    public static boolean comboActive;
    public static int bonusCount;
    public static boolean bonusActive;
    public static boolean victoryShown;
    public static int[][] eventTable;
    public static Sprite[] overlaySprites;
    public static int dialogIndex;
    public static int rankIndex;
    public static final short[] rankTextIds = {9985, 9986, 9987, 9988, 9989, 9990, 9991};
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static boolean mapLoaded = false;
    public static Image[] images;

    /**
     * Opens the pause screen: loads pack 12 and sends control command 7 with argument 1 to the
     * sound player. hidePauseScreen sends the same command with 0 and closes the pack, so the two
     * calls must stay paired.
     */
    private static void showPauseScreen() {
        refreshPending = false;
        openPack(12);
        setCommandMode(1);
        Menu.select(-1);
        // Both the player object and its inner player can be null, for example before sound is set
        // up, so both are checked before any call.
        if (soundPlayer != null && soundPlayer.player != null) {
            soundPlayer.control((byte) 7, (byte) 1);
        }
    }

    private static void hidePauseScreen(boolean keepState) {
        if (!keepState) {
            // A refresh is queued when no unit is selected, or when it is not the player's turn
            // and flag 8 is clear.
            if (selectedUnitIndex == -1 || currentSide != playerSide && (gameFlags & 8) == 0) {
                refreshPending = true;
            }
            // The saved resume state is applied only when keepState is false; with keepState the
            // current state is left as it is.
            applyResumeState(resumeState);
        }
        resumeGameplay();
        // Pack 12 is closed only after gameplay has resumed, which reverses the order used in
        // showPauseScreen.
        closePack(12);
        if (soundPlayer != null && soundPlayer.player != null) {
            soundPlayer.control((byte) 7, (byte) 0);
        }
    }

    // Maps byte values to glyph indices: control codes go to glyph 0, printable characters start at 0.
    private static void buildCharMap() {
        // There is one entry per possible byte value, so any byte read from text can index the
        // table without a range check.
        charMap = new byte[256];
        for (int i = 0; i < 32; i++) {
            charMap[i] = 0;
        }
        for (int i = 32; i < 256; i++) {
            charMap[i] = (byte) (i - 32);
        }
    }

    /**
     * Every font shares the one charMap, so buildCharMap must run before this; loading step 2
     * calls it ahead of loadFonts in step 3.
     */
    private static Sprite loadFont(int resourceId) {
        Sprite font;
        (font = new Sprite()).load(getResource(resourceId), 0);
        font.charMap = charMap;
        font.palette = 0;
        return font;
    }

    // Loading screen handler: 2 = update, 3 = paint, 5 = enter, 4 = leave.
    private static void loadingScreen(int event) {
        if (event == 2) {
            // loadMode 0 is the first start-up load of shared data. loadMode 1 loads one level.
            // Each update runs only the stage chosen by loadStep and then sets loadProgress.
            switch (loadMode) {
                case 0:
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ignored) {}
                    switch (loadStep) {
                        case 0:
                            splashSprite = loadSprite(312);
                            closePack(6);
                            // A progress of -1 hides the bar and percentage in the paint handler
                            // while only the splash is shown.
                            loadProgress = -1;
                            break;
                        case 1:
                            appVersion = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                            // The arrays below have fixed sizes: 2 sides, 24 unit slots per side,
                            // 23 path and move slots, and 196 map cells. Later code indexes them
                            // without bounds checks.
                            textBuffer = new byte[256];
                            unitTypes = new byte[2][24];
                            unitCounts = new byte[2];
                            unitStates = new byte[2][][];
                            sideScores = new int[2];
                            sideMoney = new int[2];
                            sideCounters = new int[4];
                            unitSprites = new Sprite[2][24];
                            hudSprites = new Sprite[3];
                            menuSprites = new Sprite[5];
                            buttonSprites = new Sprite[5];
                            portraitSprites = new Sprite[2];
                            unitPaths = new byte[2][23][];
                            pathCounts = new int[2];
                            unitMoves = new byte[2][23][];
                            moveCounts = new int[2];
                            sideMaps = new byte[2][196];
                            tileMap = new byte[196];
                            mapLoaded = false;
                            rangeMap = new byte[196];
                            pathMap = new byte[196];
                            sideIncome = new int[2];
                            unitStats = new byte[2][24][12];
                            unitUpgrades = new byte[2][24][5];
                            unitEffects = new byte[2][24][5];
                            sideTypes = new byte[2];
                            unitPositions = new int[24];
                            unitHealth = new int[24];
                            sideMorale = new byte[2];
                            sideKills = new int[2];
                            sideLives = new int[2];
                            unitBaseStats = new byte[24][12];
                            effectSprites = new Sprite[3];
                            damageTable = new int[7][7];
                            effectX = new int[16];
                            effectY = new int[16];
                            effectType = new int[16];
                            effectTimers = new int[16];
                            sideNames = new byte[2][];
                            sideBonus = new byte[2];
                            sideRank = new byte[2];
                            sidePenalty = new byte[2];
                            unitModifiers = new int[24][9];
                            sideCommands = new int[2];
                            eventTable = new int[40][12];
                            overlaySprites = new Sprite[7];
                            sideStats = new int[2];
                            sideLastUnit = new int[2];
                            sideLastTarget = new int[2];
                            // initGameData runs after every array above has been allocated, so it
                            // can fill them.
                            initGameData();
                            loadProgress = 0;
                            break;
                        case 2:
                            // Pack 7 stays open for steps 2 to 8 and is closed in step 9. Any
                            // loader that reads from it must stay within those steps.
                            openPack(7);
                            buildCharMap();
                            loadProgress = 10;
                            break;
                        case 3:
                            loadFonts();
                            // Frames are cached right after the fonts load, so they are ready for
                            // the percentage and hint text painted during the rest of loading.
                            cacheFontFrames();
                            loadProgress = 20;
                            break;
                        case 4:
                            loadFactionData();
                            loadUnitData();
                            loadLevelTable();
                            loadProgress = 30;
                            break;
                        case 5:
                            loadScriptData();
                            loadProgress = 40;
                            break;
                        case 6:
                            loadTileData();
                            loadProgress = 50;
                            break;
                        case 7:
                            loadTerrainData();
                            loadEffectData();
                            loadProgress = 60;
                            break;
                        case 8:
                            loadMapData();
                            loadProgress = 70;
                            break;
                        case 9:
                            closePack(7);
                            System.gc();
                            loadProgress = 80;
                            break;
                        case 10:
                            openPack(22);
                            iconSprite = loadSprite(403);
                            panelSprite = loadSprite(404);
                            frameSprite = loadSprite(405);
                            barSprite = loadSprite(406);
                            menuSprites[4] = loadSprite(408);
                            overlaySprites[4] = loadSprite(407);
                            menuSprites[0] = loadSprite(409);
                            for (int i = 0; i < 5; i++) {
                                buttonSprites[i] = loadSpriteData(410 + i, true);
                            }
                            cursorSprite = loadSpriteData(416, false);
                            // Both palettes are cached before imageData is dropped. After that the
                            // raw data is gone, and no other palette can be cached.
                            cursorSprite.cachePalette(0, 0, -1, -1);
                            cursorSprite.cachePalette(1, 0, -1, -1);
                            cursorSprite.imageData = null;
                            selectSprite = loadSprite(415);
                            menuSprites[2] = loadSprite(417);
                            effectSprite = loadSpriteData(418, false);
                            // The effect sprite animation repeats instead of stopping on its last
                            // frame.
                            effectSprite.loop = true;
                            closePack(22);
                            System.gc();
                            loadProgress = 90;
                            break;
                        case 11:
                            lastFrameTime = (int) System.currentTimeMillis();
                            startTime = (int) System.currentTimeMillis();
                            demoMode = false;
                            openPack(24);
                            Menu.enabled = true;
                            Menu.init();
                            closePack(24);
                            System.gc();
                            loadProgress = 100;
                            break;
                        case 12:
                            loadingDone = true;
                            // The last start-up step marks loading as done and switches to state
                            // 1.
                            changeState(1, true);
                            break;
                        default:
                            break;
                    }
                    System.gc();
                    try {
                        Thread.sleep(100L);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                case 1:
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ignored) {}
                    switch (loadStep) {
                        case 0:
                            closePack(6);
                            // Menu resources and font caches are freed before the level loads, to
                            // make room in memory. Fonts are cached again only through
                            // cacheFontFrames.
                            releaseMenuResources();
                            releaseFontFrames();
                            System.gc();
                            Menu.open(nextState);
                            // gameStarted stays 1 while a level is loading and is reset to 0 once
                            // every step has run.
                            gameStarted = 1;
                            loadProgress = 0;
                            break;
                        case 1:
                            loadLevel(levelId, levelVariant);
                            loadProgress = 8;
                            break;
                        case 2:
                            loadSideSprites(playerSide, playerFaction);
                            loadProgress = 16;
                            break;
                        case 3:
                            loadSideSprites(enemySide, enemyFaction);
                            loadProgress = 25;
                            break;
                        case 4:
                            // The cache is indexed by sprite id minus unitSpriteBase, so it is
                            // sized unitSpriteMax + 1. Ids below the base or above the max would
                            // fall outside it.
                            unitSpriteCache = new Sprite[unitSpriteMax + 1];
                            // Unit sprites are spread over packs 19 and 20; load each from the pack that holds it.
                            for (int pack = 19; pack <= 20; pack++) {
                                openPack(pack);
                                // unitTable has 17 entries per unit; entries 15 and 16 hold the
                                // sprite id for each side, and -1 means no sprite.
                                for (int unit = 0; unit < 11; unit++) {
                                    int spriteId;
                                    // With flag 8 set, only units 1 and 2 get sprites.
                                    if (((gameFlags & 8) == 0 || unit == 1 || unit == 2)
                                            && (spriteId = unitTable[unit * 17 + 15 + playerSide]) != -1
                                            && spritePackIds[spriteId] == pack) {
                                        int slot = spriteId - unitSpriteBase;
                                        // The null check stops a second load when several units
                                        // share a sprite id.
                                        if (unitSpriteCache[slot] == null) {
                                            unitSpriteCache[slot] = loadSpriteData(unitTable[unit * 17 + 15 + playerSide], false);
                                        }
                                    }
                                }
                                closePack(pack);
                            }
                            loadProgress = 33;
                            shadowSprite = loadSprite(330);
                            break;
                        case 5:
                            openPack(21);
                            hudSprites[0] = loadSprite(387);
                            hudSprites[1] = loadSprite(388);
                            overlaySprites[5] = hudSprites[0];
                            overlaySprites[6] = hudSprites[1];
                            markerSprite = loadSprite(400);
                            loadProgress = 41;
                            break;
                        case 6:
                            loadProgress = 50;
                            break;
                        case 7:
                            mapSprite = loadPalettedSprite(getResource(389), levelVariant, false);
                            levelFrame = levelVariant;
                            // Levels 8, 9 and 10 use frame 1 of the map palette even when the
                            // variant is 0.
                            if (levelFrame == 0 && (levelId == 8 || levelId == 9 || levelId == 10)) {
                                levelFrame = 1;
                            }
                            mapSprite.cachePalette(levelFrame, 0, -1, -1);
                            // The raw image is dropped once the chosen palette is cached, so the
                            // map sprite can only draw that palette.
                            mapSprite.imageData = null;
                            loadProgress = 58;
                            break;
                        case 8:
                            loadProgress = 66;
                            arrowSprite = loadSprite(394);
                            break;
                        case 9:
                            menuSprites[3] = loadPalettedSprite(getResource(396), levelVariant, true);
                            flagSprite = loadSpriteData(395, false);
                            // The flag palettes are cached per side: side 1 first, then side 0,
                            // then the fixed palette 2. Each side gets its own faction's colours.
                            flagSprite.cachePalette(1 == playerSide ? playerFaction : enemyFaction, 0, -1, -1);
                            flagSprite.cachePalette(0 == playerSide ? playerFaction : enemyFaction, 0, -1, -1);
                            flagSprite.cachePalette(2, 0, -1, -1);
                            flagSprite.imageData = null;
                            prepareHud();
                            prepareMap();
                            loadBackground(402);
                            // prepareHud, prepareMap and loadBackground run while pack 21 is still
                            // open.
                            closePack(21);
                            System.gc();
                            loadProgress = 75;
                            break;
                        case 10:
                            openPack(23);
                            // portraitIds is indexed by faction and then by portrait, so both
                            // values must be 0 or 1.
                            portraitSprites[0] = loadSprite(portraitIds[playerFaction][playerPortrait]);
                            portraitSprites[1] = loadSprite(portraitIds[enemyFaction][enemyPortrait]);
                            closePack(23);
                            loadProgress = 83;
                            break;
                        case 11:
                            initSides();
                            for (int side = 0; side < 2; side++) {
                                sideTypes[side] = (byte) getSideType(side);
                                sideKills[side] = 0;
                                sideIncome[side] = 0;
                                sideBonus[side] = -1;
                                sidePenalty[side] = -1;
                                // Each side starts a level with 3 lives.
                                sideLives[side] = 3;
                            }
                            loadProgress = 91;
                            break;
                        case 12:
                            actionQueue = null;
                            selectedUnitIndex = -1;
                            startingSide = currentSide;
                            lastUnitIndex = -1;
                            unitMoving = false;
                            // The cursor, camera and scroll target all start at the middle cell of
                            // the map. For example, a 14 by 14 map puts them at 7, 7.
                            cursorX = mapWidth >> 1;
                            cursorY = mapHeight >> 1;
                            cameraX = cursorX;
                            cameraY = cursorY;
                            scrollTargetX = cursorX;
                            scrollTargetY = cursorY;
                            cursorTarget = -1;
                            attackX = -1;
                            attackY = -1;
                            defendX = -1;
                            defendY = -1;
                            attackPending = false;
                            eventCount = 0;
                            // 65535 is used here as the value for no unit or target selected.
                            selectedUnit = 65535;
                            selectedTarget = 65535;
                            centerCamera(startingSide, cursorX, cursorY);
                            dialogIndex = -1;
                            scrollX = 0;
                            scrollY = 0;
                            popupTarget = -1;
                            popupIndex = -1;
                            popupX = new int[20];
                            popupY = new int[20];
                            popupCount = 0;
                            resetPopups();
                            popupVisible = false;
                            animFrame = 0;
                            visibilityMaps = new byte[2][196];
                            redraw = true;
                            hudTop = 29;
                            hudBottom = 249;
                            messageBuffer = null;
                            sideMorale = null;
                            resumeState = 0;
                            moveBuffer = null;
                            attackBuffer = null;
                            actionCount = 0;
                            actionPending = false;
                            // In mode 0 the visibility mask starts empty. In any other mode every
                            // bit of the low 16 is set.
                            visibilityMask = gameMode == 0 ? 0 : 65535;
                            if ((gameFlags & 8) == 0 || currentSide == enemySide) {
                                showIntro = true;
                            }
                            for (int side = 0; side < 2; side++) {
                                sideStats[side] = 0;
                                sideLastUnit[side] = -1;
                                sideLastTarget[side] = -1;
                            }
                            effectCount = 0;
                            for (int i = 0; i < effectTimers.length; i++) {
                                effectTimers[i] = 0;
                            }
                            hoverUnit = -1;
                            hoverTimer = 0;
                            comboCount = 0;
                            comboActive = false;
                            bonusCount = 0;
                            bonusActive = false;
                            victoryShown = false;
                            // resetUnits and resetTurn run last, after every per-level field above
                            // has its start value.
                            resetUnits();
                            resetTurn();
                            loadProgress = 96;
                            break;
                        case 13:
                            if (resumeGame) {
                                // A saved game is restored after the fresh set-up above, so saved
                                // values overwrite the defaults.
                                loadSavedGame();
                                restoreSavedGame();
                            }
                            // Flag 4 hands the turn to the player side. This comes after the
                            // restore, so it wins over the saved current side.
                            if ((gameFlags & 4) != 0) {
                                currentSide = playerSide;
                            }
                            System.gc();
                            loadProgress = 100;
                            break;
                        default:
                            // Once every step has run, the game moves to state 3 and the
                            // level-loading flag is cleared.
                            changeState(3, true);
                            gameStarted = 0;
                            break;
                    }
                    try {
                        Thread.sleep(100L);
                        break;
                    } catch (Exception ignored) {
                        break;
                    }
                default:
                    break;
            }
            System.gc();
            return;
        }
        if (event == 3) {
            resetClip();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (splashSprite != null) {
                splashSprite.paintFrame(graphics, 0, 76, 115, 0, 0, 0);
            }
            if (titleTextId >= 0) {
                fonts[2].palette = playerSide == playerSide ? playerFaction : enemyFaction;
                fonts[2].drawString(graphics, getText(titleTextId), 120, 27, 3);
            }
            if (hintTitleId >= 0 && hintTextId >= 0) {
                // The hint box colours depend on the player faction: one pair for faction 0 and
                // another for any other faction.
                graphics.setColor(playerFaction == 0 ? 80 : 5242880);
                graphics.fillRect(0, 69, 240, 116);
                graphics.setColor(playerFaction == 0 ? 3162320 : 13647920);
                graphics.drawRect(-1, 69, 242, 116);
                fonts[1].palette = 0;
                fonts[1].drawString(graphics, getText(hintTitleId), 120, 84, 3);
                fonts[0].palette = 0;
                byte[] hintText = getText(hintTextId);
                fonts[0].wrapText(hintText, 220, true);
                fonts[0].drawTextBlock(graphics, hintText, 120, 105, 1);
                if (isRankShown()) {
                    fonts[1].palette = 0;
                    byte[] rankLabel = getText(9984);
                    int labelWidth = fonts[1].getTextWidth(rankLabel, 0, rankLabel.length - 1);
                    // Every 3 settings[9] values share one rank text. For example, 1 to 3 give
                    // rank 0 and 4 to 6 give rank 1. This needs settings[9] of at least 1 and at
                    // most 21, to stay inside rankTextIds.
                    rankIndex = (settings[9] - 1) / 3;
                    fonts[1].drawTextBlock(graphics, rankLabel, 6, 170, 20);
                    fonts[1].drawTextBlock(graphics, getText(rankTextIds[rankIndex]), 6 + labelWidth, 170, 20);
                }
            }
            if (loadProgress != -1) {
                graphics.setClip(10, 0, 220, 320);
                int frame;
                // The frame number is capped at the last frame of animation 0, so a sprite with
                // fewer than 11 frames still draws.
                if ((frame = loadProgress / 10) > loadingSprite.getAnimLength(0) - 1) {
                    frame = loadingSprite.getAnimLength(0) - 1;
                }
                // Progress 0..100 scaled to the bar width (about 240 pixels at 100%).
                int barWidth = 614 * loadProgress >> 8;
                graphics.setColor(4146687);
                graphics.drawLine(0, 312, 240, 312);
                graphics.fillRect(0, 307, barWidth, 5);
                loadingSprite.paintAnimFrame(graphics, 0, frame, barWidth, 312, 0, 0, 0);
                if (fonts != null && fonts[0] != null) {
                    fonts[0].drawText(graphics, new StringBuffer().append("").append(loadProgress).append("%").toString(), 120, 295, 1);
                }
                return;
            }
        } else if (event == 5) {
            setSoftKeyLabels(-1, -1);
            openPack(6);
            // The loading sprite palette is chosen at random from two, and the same value picks
            // the palette each time the screen is entered.
            loadingVariant = random(2);
            loadingSprite = loadPalettedSprite(getResource(313), loadingVariant, true);
            loadProgress = 0;
            // A hint id below -1 selects a group of (title, text) pairs; pick one pair at random.
            if (hintTextId < -1) {
                short[] hints;
                // The pick is always even. For example, a group of 6 shorts gives random(3)
                // shifted left, which is 0, 2 or 4, so each pick lands on a title id.
                int pick = random((hints = hintGroups[-hintTextId - 2]).length >> 1) << 1;
                hintTitleId = hints[pick + 0];
                hintTextId = hints[pick + 1];
                return;
            }
        } else if (event == 4) {
            // Both sprites are dropped on leave, so the next enter loads them again.
            loadingSprite = null;
            splashSprite = null;
        }
    }

    private static void loadFonts() {
        fonts[0] = loadFont(323);
        fonts[0].lineSpacing = 5;
        fonts[1] = loadFont(324);
        fonts[1].lineSpacing = 5;
        fonts[2] = loadFont(325);
    }

    private static void cacheFontFrames() {
        // The flag makes repeat calls do nothing until releaseFontFrames clears it.
        if (!fontFramesCached) {
            for (int i = 0; i < fonts[0].paletteCount; i++) {
                fonts[0].cachePalette(i, 0, -1, -1);
            }
            for (int i = 0; i < fonts[1].paletteCount; i++) {
                fonts[1].cachePalette(i, 0, -1, -1);
            }
            for (int i = 0; i < fonts[2].paletteCount; i++) {
                fonts[2].cachePalette(i, 0, -1, -1);
            }
            fontFramesCached = true;
        }
    }

    private static void releaseFontFrames() {
        if (fontFramesCached) {
            fonts[0].releaseCache();
            fonts[1].releaseCache();
            fonts[2].releaseCache();
            fontFramesCached = false;
        }
    }

    private static void loadUnitData() {
        try {
            // The array holds 24 units of 12 shorts each, 288 in all. Slots 8 and 9 hold the first
            // list and slots 10 and 11 hold the second, so each count must be 2 or less to stay
            // inside the unit's own block.
            unitData = new short[288];
            DataInputStream stream;
            (stream = openResourceStream(314)).readInt();
            for (int unit = 0; unit < 24; unit++) {
                int base = unit * 12;
                unitData[base + 0] = stream.readShort();
                unitData[base + 1] = stream.readShort();
                unitData[base + 2] = stream.readShort();
                unitData[base + 3] = stream.readShort();
                unitData[base + 4] = stream.readShort();
                unitData[base + 5] = stream.readShort();
                unitData[base + 6] = stream.readShort();
                unitData[base + 7] = stream.readShort();
                int firstCount = stream.readInt();
                for (int i = 0; i < firstCount; i++) {
                    unitData[base + 8 + i] = stream.readShort();
                }
                int secondCount = stream.readInt();
                for (int i = 0; i < secondCount; i++) {
                    unitData[base + 10 + i] = stream.readShort();
                }
            }
            stream.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static void loadFactionData() {
        try {
            // The array holds 11 entries of 31 ints each, 341 in all. Field 3 holds a byte kind,
            // fields 4 onward hold the values, and the 8 rows start at field 7.
            factionData = new int[341];
            DataInputStream stream;
            (stream = openResourceStream(316)).readInt();
            for (int entry = 0; entry < 11; entry++) {
                factionData[entry * 31 + 0] = stream.readShort();
                factionData[entry * 31 + 1] = stream.readShort();
                factionData[entry * 31 + 2] = stream.readShort();
                byte kind = stream.readByte();
                factionData[entry * 31 + 3] = kind;
                int valueCount = stream.readInt();
                for (int i = 0; i < valueCount; i++) {
                    factionData[entry * 31 + 4 + i] = stream.readInt();
                }
                for (int row = 0; row < 8; row++) {
                    int rowLength = stream.readInt();
                    for (int col = 0; col < rowLength; col++) {
                        factionData[entry * 31 + 7 + row * rowLength + col] = stream.readInt();
                    }
                }
            }
            stream.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static void loadScriptData() {
        try {
            // Each of the 74 scripts has a type byte followed by a variable-length short array.
            scriptData = new short[74][];
            scriptTypes = new byte[74];
            DataInputStream stream;
            (stream = openResourceStream(317)).readInt();
            for (int i = 0; i < 74; i++) {
                scriptTypes[i] = stream.readByte();
                scriptData[i] = readShortArray(stream);
            }
            stream.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static void loadTileData() {
        try {
            // The table has 65 tiles of 4 shorts each, read tile by tile.
            tileData = new short[65][4];
            DataInputStream stream;
            (stream = openResourceStream(318)).readInt();
            for (int tile = 0; tile < 65; tile++) {
                for (int i = 0; i < 4; i++) {
                    tileData[tile][i] = stream.readShort();
                }
            }
            stream.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static void loadTerrainData() {
        try {
            // The table has 18 terrain entries of 2 shorts each.
            terrainData = new short[18][2];
            DataInputStream stream;
            (stream = openResourceStream(319)).readInt();
            for (int terrain = 0; terrain < 18; terrain++) {
                for (int i = 0; i < 2; i++) {
                    terrainData[terrain][i] = stream.readShort();
                }
            }
            stream.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }
}
