import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.bluetooth.BluetoothStateException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    // ===== static state =====

    public static final int EV_UPDATE = 2;
    public static final int EV_DRAW = 3;
    public static char[] pageSlots; // element slot data
    public static char[] pageOffsets; // offset of each page in pageSlots
    public static char[] walkStack; // stack
    public static int pageTop; // top of the page stack, 0xFFFF when empty
    public static char[] elementRecords; // element definitions
    public static char[] elementOffsets; // offset of each element definition in elementRecords
    public static char[] pageScripts;
    public static char[] pageEvents; // event queue
    public static int pageEventHead;
    public static int pageEventCount;
    public static int eventType;
    public static int boardY;
    public static char[] pageAnims; // animation entries, 4 per page, 10 chars each
    public static Image[] linkImages;
    public static Sprite igpLogoSprite;
    public static Sprite igpArrowSprite;
    public static short[] linkTextIds = {8473, 8452, 8466, 8451};
    public static int[] slotCodes;
    public static int[] slotRefCounts;
    public static Sprite[] slotSprites;
    public static int uiFileId = -1;
    public static boolean[] igpPageEnabled;
    public static byte igpPageCount = 0;
    public static byte igpKeyCount = 5;
    public static byte igpPageSlots = 7;
    public static boolean[] linkValid;
    public static byte linkCount = 0;
    public static int LINK_SLOTS = 8;
    public static int linkCursor = 0;
    public static String[] linkUrls;
    public static GloftNBCO midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    public static Graphics graphics;
    public static boolean suspended = false;
    public static long lastFrameTime;
    public static boolean midletPaused = true;
    /** Frames left before paint sends the resume action again; below 0 when idle. */
    public static int resumeCountdown = -2;
    public static int frameCounter;
    public static int randomSeed;
    public static int altRandomSeed;
    public static Dialog netLink = null;
    public static int stateIndex;
    public static int[] stateStack;
    public static int[] stateBufferOffsets;
    /** Ticks spent in the current screen state. */
    public static int stateTicks;
    public static byte[] commandBuffer;
    public static int bufferOffset;
    public static byte[][][] textRows;
    public static byte[][][] loadedPacks;
    public static byte[] entryPackIds;
    public static int[] entryPackPositions;
    public static Sprite[] fontSprites = new Sprite[3];
    public static int keysPressed;
    public static int keysDown;
    public static int keysHeld;
    public static int pressesSinceFrame;
    public static int releasesSinceFrame;
    public static short[] sineTable;
    public static boolean bannersDirty;
    public static byte[] leftSoftLabel;
    public static byte[] rightSoftLabel;
    public static int currentLanguage;
    public static boolean loadingDone;
    public static boolean busy;
    public static byte[] charMap;
    public static boolean fontFramesCached;
    public static int animSet;
    public static boolean paused;
    public static byte softKeyPalette;
    public static byte[] formatBuffer;
    public static int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    public static String appVersion;
    public static int currentHint;
    public static int carouselEntry;
    public static int hudMode;
    public static int menuSelection;
    public static int shotsFired;
    public static int carouselCountdown;
    public static boolean awardBitSet;
    /** Persistent progress and statistics counters. */
    public static int[] saveData = null;
    public static int winPage;
    public static int lossPage;
    public static int[] secretCodes = {3141, 1337, 9138, 1174, 3719};
    public static int cheatValue = -1;
    public static int cheatRemaining = -1;
    public static boolean startPending;
    public static boolean igpPending;
    public static boolean resumeGame;
    public static boolean redrawWorld;
    /**
     * Game options; bit 0x100 enables the energy gain.
     */
    public static int gameFlags;
    public static short titleTextId;
    public static short hintTitleId;
    public static short hintTextId;
    /** Loading-screen hints: group k (hint id -2-k) holds (title, text) text-id pairs. */
    public static short[][] hintGroups;
    public static int levelIndex;
    public static int levelId;
    public static int levelVariant;
    public static int boardEdgePalette;
    /**
     * Side the player controls.
     */
    public static int playerSide;
    /**
     * Faction (sprite variant) of the player and of the rival.
     */
    public static int playerFaction;
    public static int playerPortrait;
    public static int enemySide;
    public static int enemyFaction;
    public static int enemyPortrait;
    public static int fixedActions;
    public static int objectiveIndex;
    public static byte[][] unitTypes;
    /**
     * Number of units of each side.
     */
    public static byte[] unitCounts;
    /**
     * Side whose fleet the fleet panel lists; it starts as playerSide's value at class
     * initialisation.
     */
    public static int fleetPanelSide = playerSide;
    public static int boxHeight = 0;
    public static int tutorialStep;
    public static int loadingVariant;
    public static int[] specialUseCounts;
    /** Unit type table, 12 entries per type. */
    public static short[] unitStats;
    public static int[] mapInfo;
    public static short[][] scriptData;
    public static byte[] scriptTypes;
    public static short[][] eventTable;
    public static short[][] missionObjectives;
    public static final int[][] winPages = new int[2][27];
    public static final int[][] lossPages = new int[2][27];
    public static Sprite tileSprite;
    public static byte[][][] mapLayers;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int mapPixelHeight;
    public static int mapPixelWidth;
    public static int[] boardOrigins;
    public static Sprite[][] unitSprites;
    public static Sprite cursorSprite;
    public static Sprite aimSprite;
    public static int cutSceneSide;
    public static int cutSceneUnit;
    public static int cutSceneFrame;
    public static int cutSceneRow;
    public static int cutSceneOpening;
    public static int minCutSceneSpriteId;
    public static int cutSceneStage;
    public static int maxCutSceneSpriteId;
    public static int cutSceneSpriteSpan;
    public static Sprite[] cutSceneSprites;
    public static int[] cutSceneTable;
    public static Sprite[] extraParticleSprites;
    public static Sprite iconSprite;
    public static Sprite boardEdgeSprite;
    public static Sprite[] cellEffectSprites;
    public static Sprite effectSprite;
    public static Sprite[] shipCellSprites;
    public static Sprite explosionSprite;
    public static Sprite[] shotSprites;
    public static Sprite arrowSprite;
    public static Sprite selectSprite;
    public static Sprite frameSprite;
    public static Sprite flagSprite;
    public static Sprite barSprite;
    public static Sprite[] portraitSprites;
    public static final int[][] portraitIds = {{419, 420}, {421, 422}};
    public static Sprite loadingSprite;
    public static Sprite splashSprite;
    public static boolean askLanguage;
    public static int pendingSound;
    public static int loadMode;
    public static int loadProgress;
    public static int nextSoundId;
    public static int levelLoading = 0;
    public static int introStep;
    public static int cameraX;
    public static int cameraY;
    public static int bannerHeight;
    public static int viewHeight;
    public static int dirtyMask;
    public static int redrawMask;
    public static boolean cameraMoving;
    /**
     * Desplazamiento de la pantalla al temblar.
     */
    public static int shakeX;
    public static int shakeY;
    public static byte[][][] drawQueues;
    public static int[] drawQueueLengths;
    public static byte[][][] boardEntities;
    public static int[] boardEntityCounts;
    /**
     * What each side knows of the rival board, one byte per cell.
     */
    public static byte[][] shotMaps;
    public static byte[] candidateCells;
    /**
     * Width and height of the board in cells.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int gridColor;
    public static int[] initialOpenCells = new int[2];
    public static byte[][] shotLog;
    public static int[] shotLogLengths;
    public static int achievementMask;
    public static int savedAchievementMask;
    public static int savedUnlockedMask;
    public static boolean showIntro;
    public static int[] bestScores;
    public static int[] sideTurns;
    public static byte[] lastSunkShip;
    public static boolean turnStarted;
    public static byte[] stateSnapshot;
    public static byte[] afterTurnSnapshot;
    public static byte[] replayData;
    public static byte[] replayX;
    public static byte[] replayY;
    public static boolean handoverConfirmed;
    public static int replayLength;
    public static boolean hotSeatHandover;
    public static boolean flipped = false;
    public static boolean replayMode;
    /**
     * Unit records per side: [0] index, [1] type, [2] x, [3] y, [4] direction, [5] intact cells, [8] flags.
     */
    public static byte[][][] unitList;
    /**
     * Health of each cell of each unit.
     */
    public static byte[][][] cellHealth;
    /**
     * Drawing state of each cell of each unit.
     */
    public static byte[][][] cellStates;
    public static int turnPhase;
    public static int sinkFrame = -1;
    public static boolean sinkPending;
    public static int bonusTypeHit = -1;
    public static int resultStep;
    /**
     * Side whose turn it is.
     */
    public static int turnSide;
    public static int viewSide;
    /**
     * Side that loses turns, and how many.
     */
    public static int skippedSide;
    public static int skippedTurns;
    public static int volleySize;
    public static int targetsToPick;
    public static byte[] shipsAlive;
    public static byte[] selectedUnit;
    /**
     * Special attack type of the selected unit, -1 for a plain shot.
     */
    public static int specialAttack;
    public static int cursorCol;
    public static int objectiveState;
    /**
     * Screen position computed for the current cell.
     */
    public static int screenX;
    public static int screenY;
    public static int lastTargetRow;
    public static int[] aiTarget = new int[1];
    public static int controlMode;
    public static boolean cursorVisible;
    public static int cursorX;
    public static int cursorY;
    public static int markerFrame;
    public static boolean cursorValid;
    public static int savedCol;
    public static int savedRow;
    public static int[] targetX;
    public static int[] targetY;
    public static byte[] hoveredShip;
    public static byte[] hoveredShipName;
    /**
     * Energy of each side, at most 6.
     */
    public static int[] specialCharge;
    public static int[] itemSlots;
    public static int attackX;
    public static int lastHitX;
    public static int lastHitY;
    public static int moveTimer;
    public static int[] hintCellX;
    public static int[] hintCellY;
    public static int currentItem = -1;
    /**
     * Disparos pendientes de animar: [1] tipo, [2] x, [3] y, [4] frame, [5] retardo.
     */
    public static byte[][] pendingShots;
    public static int pendingShotCount;
    public static int shotSide;
    public static boolean shotsAnimating;
    public static boolean shaking;
    public static Sprite[] moverSprites;
    public static int[][] movers;
    public static boolean shotPending;
    public static byte[][] unitBaseStats;
    public static int eventCount;
    public static boolean loadDemoMode;
    public static Sprite[] effectSprites;
    public static int[][] damageTable;
    public static Sprite markerSprite;
    public static Sprite shadowSprite;
    public static int[] effectX;
    public static int[] effectY;
    public static int[] effectType;
    public static int effectCount;
    public static int[] effectTimers;
    public static int nextShotX;
    // Ring buffer of 20 pending events.
    public static int[] eventQueueIds;
    public static int nextShotY;
    public static int[] eventQueueSounds;
    public static int cursorStepDelay;
    public static int messageTimer;
    public static int huntCellX;
    public static int huntCellY;
    public static Sprite insigniaSprite;
    public static int queuedEvents;
    public static int hudState;
    public static int moverCount;
    public static int activeEvent;
    public static int menuCount;
    public static byte[] panelTitle;
    public static byte[] panelText;
    public static byte[] panelFooter;
    public static int panelFrame;
    public static int panelDuration;
    public static int panelHeight;
    public static Sprite bonusSprite;
    public static int panelY;
    public static int bonusSpotCount;
    public static boolean panelSkip;
    public static boolean skipAnimation;
    public static int[] bonusOffsetX;
    public static int effectTimer;
    public static int[] bonusOffsetY;
    public static int effectFrame;
    public static int selectedMenuItem;
    public static boolean cellLocked;
    public static int[] bonusDirections;
    public static int bonusTimer;
    public static int[] bonusSlots;
    public static int arrowX = -1;
    public static int arrowY = -1;
    public static int activeScript;
    public static int scriptTicks;
    public static int waitFramesLeft;
    public static int moveStep;
    public static int moveStartX;
    public static int moveStartY;
    public static int nextSide;
    public static int lastSide;
    public static int shotEffectCount;
    public static int arrowDir = -1;
    public static byte[][] speechLines;
    public static int focusDelay;
    public static int focusSide;
    public static int raidCount;
    public static boolean raidPending;
    public static int targetCount;
    public static boolean fireSpreadPending;
    public static byte[] sideBonus;
    public static byte[] sideRank;
    public static byte[] sidePenalty;
    public static int drawPhase;
    public static int[][] effectSlots;
    public static int spiralX;
    public static int spiralY;
    public static int spiralDir;
    public static int spiralStartDir;
    public static int movingShipIndex;
    public static boolean dragging;
    public static int spiralStepsLeft;
    public static int spiralLegLength;
    public static int spiralLegCount;
    public static int spiralSteps;
    public static int[] searchDirections;
    public static int bonusCount;
    public static boolean attackPending;
    public static int attackableCount;
    public static boolean attackAllPending;
    public static boolean saveCameraPending;
    public static int[][] effectParticles;
    public static Sprite[] particleSprites;
    public static int frameOffset;
    public static int selectionIndex;
    public static int particleIndex = 0;
    public static Image backgroundImage;
    public static Graphics backGraphics;
    public static int activeOwner;
    public static boolean showMenuLoadBar = false;
    public static boolean clearScreenPending = false;
    public static boolean focusMoreGames = false;
    public static int backBufferWidth;
    public static int backBufferHeight;
    public static int backBufferTileX;
    public static int backBufferTileY;
    public static int rankIndex;
    /** Pairs of minimum score and rank text id. */
    public static final short[] SCORE_RANKS = {0, 10240, 100, 10241, 200, 10242, 300, 10243, 400, 10244, 500, 10245, 600,
            10246, 700, 10247};
    /**
     * Step per direction: right, up, left, down.
     */
    public static final byte[] dirX = {1, 0, -1, 0};
    public static final byte[] dirY = {0, -1, 0, 1};
    public static String[] urlKeys = {"URL-GANG", "URL-ASP3", "URL-AS44", "URL-OPERATOR", "URL-ARCADE", "URL-WH-SCDA",
			"URL-WH-PSOL", "URL-WH-DOGZ", "URL-WH", "URL-BS-LMNS", "URL-BS-PHBJ", "URL-BS-BRBO", "URL-BS"};
    public static final byte[] DIAG_X = new byte[] { 2, -2, -2, 2 };
    public static final byte[] DIAG_Y = new byte[] { -1, -1, 1, 1 };
    public static final byte[] OCT_X = new byte[] { 0, -2, -2, -2, 0, 2, 2, 2 };
    public static final byte[] OCT_Y = new byte[] { -1, -1, 0, 1, 1, 1, 0, -1 };
    public static int eventQueueHead = 0;
    public static int eventQueueTail = -1;
    public static int frameCount;
    // Key masks per layout: four move directions followed by their alternative keys.
    public static final int[][] KEY_LAYOUTS = {{64, 4, 16, 256, 8192, 1024, 2048, 4096},
            {4, 16, 256, 64, 1024, 2048, 4096, 8192}, {8, 2, 128, 512, 8192, 1024, 2048, 4096}};
    public static int pendingCursorX;
    public static int pendingCursorY;
    public static boolean remoteFirePending;
    public static boolean resultShown = false;
    public static final short[] rankTextIds = {9985, 9986, 9987, 9988, 9989, 9990, 9991};
    public static boolean aboutSeen = false;
    public static boolean returnFromAbout = false;
    public static int statsBoxX;
    public static int statsBoxY;
    public static int statsBoxWidth;
    public static int statsBoxHeight;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static boolean backBufferReady = false;
    public static boolean netReady = false;
    public static int[] igpState;
    public static String[] labels;
    public static Sprite[] icons = new Sprite[6];
    public static int whCount = 0;
    public static int bsCount = 0;
    public static int pageCount;
    public static boolean[] pagePresent;
    public static boolean haveFirstPage;
    public static boolean haveSecondPage;
    public static boolean haveThirdPage;
    public static boolean hasWhSection;
    public static boolean hasBsSection;
    public static boolean hasCategoryPage;
    public static boolean hasOperatorPage;
    public static Image[] listImages;
    public static boolean blinkOn;
    public static boolean linkEnabled;
    public static String[] igpUrls;
    public static String[] whLinks;
    public static String[] bsLinks;
    public static String[] whLabels;
    public static String[] bsLabels;
    public static int frameCap = 32;
    public static int lastEntrySize;
    public static final int FEATURE_AUDIO = 8;
    public static final int STATE_SIZE = 224;
    public static int stateMode;
    public static boolean resumePending = false;
    public static boolean selectOnResume = false;
    public static boolean pageOpen;
    public static int unusedK;
    public static int unusedL;

    // ===== Page management =====

    public static void pushPage(int page) {
        int root = page & 0xFFFF;

        // A new page's slots start right after the current top page's: its header is 2 chars plus
        // 15 chars per element. An empty stack starts at 0.
        int headerOffset = (pageTop == 0xFFFF) ? 0
                : 2 + pageOffsets[pageTop] + pageSlots[1 + pageOffsets[pageTop]] * 15;

        if (pageTop == 0xFFFF) {
            pageTop = 0;
        } else {
            pageTop++;
        }

        pageOffsets[pageTop] = (char) headerOffset;
        // Animation entries left at this stack position by a popped page are freed.
        for (int j = 0; j < 40; j += 10) {
            pageAnims[pageTop * 40 + j] = 65535;
        }
        // Header layout: [0] focused element (65535 = none), [1] element count, [2] first element
        // index.
        pageSlots[pageOffsets[pageTop]] = 65535;
        pageSlots[2 + pageOffsets[pageTop]] = (char) root;

        int node = elementOffsets[root];
        int current = root;
        int count = 0;
        int stackTop = 0;

        // walkStack holds (parent, remaining children) pairs; the sentinel pair (65535, 1) makes the
        // root's parent 65535 and lets exactly one root be read.
        walkStack[stackTop++] = 65535;
        walkStack[stackTop++] = 1;

        while (stackTop > 0) {
            pageSlots[slotIndexOf(0, current)] = (char) current;
            pageSlots[1 + slotIndexOf(0, current)] = walkStack[stackTop - 2];
            char childCount = elementRecords[1 + node];
            pageSlots[2 + slotIndexOf(0, current)] = (char) childCount;
            walkStack[stackTop++] = (char) current;
            walkStack[stackTop++] = (char) childCount;
            // Skips the element definition record to the next one: fixed header plus a
            // level-dependent cost, then three bit-counted variable blocks.
            int next = node + (3 + typeParamCount(elementRecords[node]));
            int bits = bitCount(elementRecords[next++]);
            node = next + bits;
            for (int k = 0; k < 2; k++) {
                node = node + bitCount(elementRecords[node]) + 1;
            }
            applyState(0, current, -1);
            current++;
            count++;
            // Pops every parent whose children are all placed and decrements the next one up; when
            // the stack empties the tree is complete.
            while (walkStack[stackTop - 1] == 0) {
                stackTop -= 2;
                if (stackTop <= 0) break;
                walkStack[stackTop - 1]--;
            }
        }

        // The element count is written only after the walk, because slotIndexOf during the walk
        // must not depend on it.
        pageSlots[1 + pageOffsets[pageTop]] = (char) count;

        int end = pageSlots[2 + pageOffsets[pageTop]] + pageSlots[1 + pageOffsets[pageTop]];
        for (int k = pageSlots[2 + pageOffsets[pageTop]]; k < end; k++) {
            executeOpcodes(8, 0, k, 0, 0);
        }
        propagateBounds();
        executeOpcodes(7, 0, pageSlots[2 + pageOffsets[pageTop]], 0, 0);

        // On device model 321, page 20 also opens the menu chain starting at target 21.
        if (page == 20 && uiFileId == 321) {
            System.out.println("Goes in Orla");
            // paintMenu's (page 45) logo and page arrows, as the IGP state draws them (312, 336 at y 150)
            igpLogoSprite = loadSprite(312);
            igpArrowSprite = loadSprite(336);
            pushIgpPage(3, 21);
        }
    }

    /**
     * Offset in pageSlots of the slot of element `element` on the page at `depth` (0 = top): the
     * page's 2 header chars, then 15 chars per element counted from the root.
     */
    private static int slotIndexOf(int depth, int element) {
        return pageOffsets[pageTop - depth] + 2 + 15 * (element - pageSlots[2 + pageOffsets[pageTop - depth]]);
    }

    // Number of type chars after an element record's 3-char header: p7..p9 of text, sprite, rectangle.
    private static int typeParamCount(char type) {
        return type >= 1 && type <= 3 ? 3 : 0;
    }

    /**
     * Fills the slot of an element from its record. State -1 (pushPage) zeroes fields 3..14, copies
     * the type chars to p7.. and block 0 raw, marks the slot dirty and takes the sprite of a type 2
     * (popPage releases it); states 0 and 1 apply block 1 or 2 through setProperty.
     */
    private static void applyState(int depth, int element, int state) {
        element &= 0xFFFF;
        int slot = slotIndexOf(depth, element);
        int p = elementOffsets[element];
        int cost = typeParamCount(elementRecords[p]);
        p += 3;
        if (state == -1) {
            for (int k = 3; k < 15; k++) {
                pageSlots[slot + k] = (char) (k >= 12 && k < 12 + cost ? elementRecords[p + k - 12] : 0);
            }
        }
        p += cost;
        for (int k = -1; k < state; k++) {
            p += 1 + bitCount(elementRecords[p]);
        }
        int mask = elementRecords[p];
        for (int k = 0; k < 10; k++) {
            if ((mask & 1 << k) != 0) {
                int v = elementRecords[++p];
                if (state == -1) {
                    pageSlots[slot + 5 + k] = (char) v;
                } else {
                    setProperty(depth << 16 | element, k, k == 5 || k == 6 ? (short) v : v);
                }
            }
        }
        if (state == -1) {
            pageSlots[slot + 5] |= 0x0100;
            if (elementRecords[elementOffsets[element]] == 2) {
                acquireSlot(1, pageSlots[slot + 12]);
            }
        }
    }

    /**
     * Script interpreter. handleEvent sees every event first; then the element's handler for the
     * event runs (events 0-6 are keys: up, down, left, right, select, back, any; 7 focus/page
     * shown, 8 created, 9 destroyed, 10 blur, 11 tick, 12/13 enabled/disabled, 14 posted, 15
     * animation done). A key without a handler bubbles to the parent, up to the root. Instructions
     * are [op][n][n args]; element args 0xFFFF mean the handler's element. Built-in ops: 32 FOCUS
     * e, 33 PUSH root, 34 POP, 35 GOTO root, 36 SET e prop value, 37 ANIM e prop end ms easing id
     * waitE waitId, 38 STOP e id jump, 39 STOPALL e, 40 ENABLE e on, 41 SHOW e visible, 42 POST ev,
     * 43 SEND e ev [a b], 44 STATE e s, 45 IGP mode target, 46 POPALL, 47 FOCUSSIB step (1 or
     * 0xFFFF, among siblings with flag 0x0001 and not 0x0006), 48 CALL id value (runCallback);
     * any other op goes to handleEvent(op, depth << 16 | element, arg1, arg2). A handler stops
     * as soon as a page is pushed or popped.
     */
    private static void executeOpcodes(int event, int depth, int element, int a, int b) {
        if (pageTop == 65535 || depth > pageTop) {
            return;
        }
        int root = pageSlots[2 + pageOffsets[pageTop - depth]];
        if (element < root || element >= root + pageSlots[1 + pageOffsets[pageTop - depth]]) {
            if (event > 6) {
                return;
            }
            element = root;
        }
        int top = pageTop;
        handleEvent(event, depth << 16 | element, a, b);
        int pc;
        while (true) {
            int handlers = elementRecords[2 + elementOffsets[element]];
            if (handlers != 65535 && (pageScripts[handlers] & 1 << event) != 0) {
                pc = pageScripts[handlers + 1 + bitCount(pageScripts[handlers] & (1 << event) - 1)];
                break;
            }
            if (event > 6 || element == root) {
                return;
            }
            element = pageSlots[1 + slotIndexOf(depth, element)];
        }
        int op;
        while (pageTop == top && pageSlots[2 + pageOffsets[top - depth]] == root
                && (op = pageScripts[pc]) != 65535) {
            int n = pageScripts[pc + 1];
            int arg1 = n > 0 ? pageScripts[pc + 2] : 0;
            int arg2 = n > 1 ? pageScripts[pc + 3] : 0;
            int arg3 = n > 2 ? pageScripts[pc + 4] : 0;
            int target = arg1 == 65535 ? element : arg1;
            int instr = pc;
            pc += 2 + n;
            switch (op) {
                case 32:
                    setFocus(depth << 16 | target);
                    break;
                case 33:
                    pushPage(arg1);
                    break;
                case 34:
                    popPage(true);
                    break;
                case 35:
                    popPage(false);
                    pushPage(arg1);
                    break;
                case 36:
                    setProperty(depth << 16 | target, arg2, arg2 == 5 || arg2 == 6 ? (short) arg3 : arg3);
                    break;
                case 37:
                    addEntry(depth, target, pageScripts[instr + 7], arg2, pageScripts[instr + 8] == 65535 ? element : pageScripts[instr + 8],
                            pageScripts[instr + 9], arg3, pageScripts[instr + 5], pageScripts[instr + 6]);
                    break;
                case 38:
                    removeEntry(depth, target, arg2, arg3 != 0);
                    break;
                case 39:
                    finishAnimations(depth, target);
                    break;
                case 40:
                    setElementEnabled(depth << 16 | target, arg2 != 0);
                    break;
                case 41:
                    if (arg2 != 0) {
                        pageSlots[5 + slotIndexOf(depth, target)] &= ~0x0002;
                    } else {
                        pageSlots[5 + slotIndexOf(depth, target)] |= 0x0002;
                    }
                    int up = pageSlots[1 + slotIndexOf(depth, target)];
                    markDirty(depth, up == 65535 ? target : up);
                    break;
                case 42:
                    enqueue(arg1);
                    break;
                case 43:
                    executeOpcodes(arg2, depth, target, arg3, n > 3 ? pageScripts[instr + 5] : 0);
                    break;
                case 44:
                    applyState(depth, target, (short) arg2);
                    break;
                case 45:
                    popPage(false);
                    pushIgpPage(arg1, arg2);
                    break;
                case 46:
                    drainPages();
                    break;
                case 47:
                    int focus = pageSlots[pageOffsets[pageTop - depth]];
                    int parent = focus == 65535 ? 65535 : pageSlots[1 + slotIndexOf(depth, focus)];
                    if (parent != 65535) {
                        int count = pageSlots[2 + slotIndexOf(depth, parent)];
                        int[] kids = new int[count];
                        int from = 0;
                        for (int i = 0, k = parent + 1; i < count; k += subtreeSize(depth, k), i++) {
                            if (k == focus) {
                                from = i;
                            }
                            kids[i] = k;
                        }
                        for (int i = 1; i < count; i++) {
                            int k = kids[((from + (short) arg1 * i) % count + count) % count];
                            if ((pageSlots[5 + slotIndexOf(depth, k)] & 0x0007) == 0x0001) {
                                setFocus(depth << 16 | k);
                                break;
                            }
                        }
                    }
                    break;
                case 48:
                    runCallback(arg1, 0, arg2);
                    break;
                default:
                    handleEvent(op, depth << 16 | element, arg1, arg2);
            }
        }
    }

    /**
     * Mode 3 walks the locked-item ring forward 21 -> 29 -> 37 -> 45 -> 21 and mode 2 walks it
     * backward, skipping entries whose igpPageEnabled flag is false. If all four are locked no page is
     * pushed.
     */
    private static void pushIgpPage(int mode, int target) {
        System.out.println("OrlaPushMenuIGP = " + target);
        if (!igpPageEnabled[0] && !igpPageEnabled[1] && !igpPageEnabled[2] && !igpPageEnabled[3])
            return;
        try {
            switch (target) {
                case 21:
                    System.out.println("Orla 1");
                    if (mode == 3 && !igpPageEnabled[0]) { pushIgpPage(mode, 29); return; }
                    if (mode == 2 && !igpPageEnabled[0]) { pushIgpPage(mode, 45); return; }
                    break;
                case 29:
                    if (mode == 3 && !igpPageEnabled[1]) { pushIgpPage(mode, 37); return; }
                    if (mode == 2 && !igpPageEnabled[1]) { pushIgpPage(mode, 21); return; }
                    break;
                case 37:
                    if (mode == 3 && !igpPageEnabled[2]) { try { pushIgpPage(mode, 45); } catch (Exception ignore) { } return; }
                    if (mode == 2 && !igpPageEnabled[2]) { pushIgpPage(mode, 29); return; }
                    break;
                case 45:
                    if (mode == 3 && !igpPageEnabled[3]) { pushIgpPage(mode, 21); return; }
                    if (mode == 2 && !igpPageEnabled[3]) { pushIgpPage(mode, 37); return; }
                    break;
            }
            pushPage(target);
        } catch (Exception ignore) { /* swallow */ }
    }

    /**
     * Pops the top page: every element gets opcode 9 first, and counts held by type-2 elements are
     * released, before the stack shrinks.
     */
    public static void popPage(boolean notifyShown) {
        if (pageTop == 0xFFFF) return;

        int end = pageSlots[2 + pageOffsets[pageTop]] + pageSlots[1 + pageOffsets[pageTop]];
        for (int k = pageSlots[2 + pageOffsets[pageTop]]; k < end; k++) {
            executeOpcodes(9, 0, k, 0, 0);
        }
        for (int k = pageSlots[2 + pageOffsets[pageTop]]; k < end; k++) {
            if (elementRecords[elementOffsets[pageSlots[slotIndexOf(0, k)]]] == 2) {
                releaseSlot(1, pageSlots[12 + slotIndexOf(0, k)]);
            }
        }
        if (pageTop == 0) {
            pageTop = 0xFFFF;
        } else {
            pageTop--;
            // Every remaining page is refreshed from its root, since the popped page may have
            // covered them.
            for (int k = 0; k <= pageTop; k++) {
                markDirty(k, pageSlots[2 + pageOffsets[pageTop - k]]);
            }
            if (notifyShown) {
                executeOpcodes(7, 0, pageSlots[2 + pageOffsets[pageTop]], 0, 0);
            }
        }
    }

    private static void drainPages() {
        while (pageTop != 0xFFFF) {
            popPage(false);
        }
    }

    // Expands a 12-bit colour 0xRGB to 24-bit 0xRRGGBB.
    private static int spreadNibbles(int v) {
        int t = (v & 0xFFFFFFF0) << 8;
        t = v | t;
        return (t & 0xFFFF00FF) << 4 | t & 0xFFFFF00F;
    }

    private static void paintPage(Graphics g, int depth) {
        if (g == null) return;

        int end = pageSlots[2 + pageOffsets[pageTop - depth]] + pageSlots[1 + pageOffsets[pageTop - depth]];
        paintElement(g, depth, pageSlots[2 + pageOffsets[pageTop - depth]]);
        for (int k = pageSlots[2 + pageOffsets[pageTop - depth]]; k < end; k++) {
            char flags;
            // Flag 0x0800 marks an element whose drawing changed during this paint; it is cleared
            // and refreshed so it repaints next frame, otherwise the dirty bit 0x0100 is dropped.
            if (((flags = pageSlots[5 + slotIndexOf(depth, k)]) & 0x0800) != 0) {
                pageSlots[5 + slotIndexOf(depth, k)] = (char) (flags & ~0x0800);
                markDirty(depth, k);
            } else {
                pageSlots[5 + slotIndexOf(depth, k)] &= ~0x0100;
            }
        }
    }

    /**
     * Returns the number of slots in the subtree rooted at element, the element itself included,
     * by recursing over children laid out depth-first right after it.
     */
    private static int subtreeSize(int depth, int element) {
        char childCount = pageSlots[2 + slotIndexOf(depth, element)];
        int next = element + 1;
        for (int k = 0; k < childCount; k++) {
            next = next + subtreeSize(depth, next);
        }
        return next - element;
    }

    // ===== render main menu =====

    private static void paintMenu(Graphics g) {
        igpLogoSprite.paintModule(g, 0, 76, 10, 0);

        fontSprites[2].palette = 1;
        fontSprites[2].drawString(g, getText(8457), 120, 39, 1);

        int y = 45;
        fontSprites[1].palette = 0;
        for (int i = 0; i < LINK_SLOTS; i++) {
            if (linkValid[i]) {
                try {
                    if (linkImages[i] != null) {
                        g.drawImage(linkImages[i], 30, y + 39, 0);
                    }
                    fontSprites[1].drawString(g, getText(linkTextIds[i]), 75, y + 39 + 15, 6);
                    y += 50;
                } catch (Exception e) {
                }
            }
        }

        // selection box, one slot every 50px
        g.setColor(0xFF0000);
        // Boxes start at y 84 and are 50px apart, matching the y += 50 step used for each drawn
        // entry.
        g.drawRect(28, 84 + 50 * linkCursor - 2, 180, 34);

        int frameA = frameCounter % igpArrowSprite.getAnimLength(0);
        igpArrowSprite.paintAnimFrame(g, 0, frameA, 4, 150, 0, 0, 0);
        int frameB = frameCounter % igpArrowSprite.getAnimLength(1);
        igpArrowSprite.paintAnimFrame(g, 1, frameB, 217, 150, 0, 0, 0);
    }

    private static void moveMenuCursor() {
        if (hasInput()) {
            if (isKeyPressed(4)) {
                if (--linkCursor < 0) {
                    linkCursor = linkCount - 1;
                }
            } else {
                if (isKeyPressed(256)) {
                    // The cursor wraps at both ends over linkCount entries; with linkCount 0 it
                    // stays at -1 going up.
                    if (++linkCursor > linkCount - 1) {
                        linkCursor = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns how many slots this subtree occupies so the caller can step to the next sibling even
     * when nothing is drawn.
     */
    private static int paintElement(Graphics g, int depth, int element) {
        if (element == 45 && uiFileId == 321) {
            paintMenu(g);
            moveMenuCursor();
            return 1;
        }

        int x = pageSlots[6 + slotIndexOf(depth, element)];
        int y = pageSlots[7 + slotIndexOf(depth, element)];
        int clipX = x;
        int clipY = y;
        int clipRight = clipX + pageSlots[8 + slotIndexOf(depth, element)];
        int clipBottom = clipY + pageSlots[9 + slotIndexOf(depth, element)];

        if (elementRecords[elementOffsets[pageSlots[slotIndexOf(depth, element)]]] == 1
                && (pageSlots[14 + slotIndexOf(depth, element)] & 0x8000) != 0) {
            clipY -= 10;
        }

        char flags = pageSlots[5 + slotIndexOf(depth, element)];
        boolean hidden = (flags & 0x0002) != 0;
        boolean redraw = (flags & 0x0100) != 0 || (flags & 0x0200) != 0;

        if (hidden) {
            return subtreeSize(depth, element);
        }

        // Walks up the parent chain, shifting by each parent's scroll offset (fields 10/11) and
        // narrowing the clip to each parent's box. A hidden ancestor (0x0002) stops drawing.
        char ancestor = pageSlots[1 + slotIndexOf(depth, element)];
        while (ancestor != 65535) {
            char ancestorFlags = pageSlots[5 + slotIndexOf(depth, ancestor)];
            hidden |= (ancestorFlags & 0x0002) != 0;
            redraw |= (ancestorFlags & 0x0100) != 0 || (ancestorFlags & 0x0200) != 0;

            if (hidden) {
                break;
            }

            char ancestorX = pageSlots[6 + slotIndexOf(depth, ancestor)];
            char ancestorY = pageSlots[7 + slotIndexOf(depth, ancestor)];
            int dx = ancestorX - (short) pageSlots[10 + slotIndexOf(depth, ancestor)];
            int dy = ancestorY - (short) pageSlots[11 + slotIndexOf(depth, ancestor)];
            x += dx;
            y += dy;
            clipX += dx;
            clipY += dy;
            clipRight += dx;
            clipBottom += dy;

            int ancestorRight = ancestorX + pageSlots[8 + slotIndexOf(depth, ancestor)];
            int ancestorBottom = ancestorY + pageSlots[9 + slotIndexOf(depth, ancestor)];

            if (clipX < ancestorX) {
                clipX = ancestorX;
            }

            if (clipY < ancestorY) {
                clipY = ancestorY;
            }

            if (clipRight > ancestorRight) {
                clipRight = ancestorRight;
            }

            if (clipBottom > ancestorBottom) {
                clipBottom = ancestorBottom;
            }

            ancestor = pageSlots[1 + slotIndexOf(depth, ancestor)];
        }

        if (hidden) {
            return subtreeSize(depth, element);
        }

        if (redraw) {
            // An empty intersection means the element is entirely outside its ancestors' boxes.
            if (clipX >= clipRight || clipY >= clipBottom) {
                return subtreeSize(depth, element);
            }

            g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
            if (engineHook(17, depth, element, x, y)) {
                return subtreeSize(depth, element);
            }

            switch (elementRecords[elementOffsets[pageSlots[slotIndexOf(depth, element)]]]) {
                case 1:
                    drawElementText(g, pageSlots[12 + slotIndexOf(depth, element)],
                            pageSlots[14 + slotIndexOf(depth, element)],
                            pageSlots[13 + slotIndexOf(depth, element)],
                            x, y,
                            pageSlots[8 + slotIndexOf(depth, element)],
                            pageSlots[9 + slotIndexOf(depth, element)]);
                    break;
                case 2:
                    char oldFrame = pageSlots[14 + slotIndexOf(depth, element)];
                    int newFrame;
                    // A type-2 element gets its state back from drawAnimatedFrame; a change sets
                    // 0x0800 so paintPage schedules another refresh.
                    pageSlots[14 + slotIndexOf(depth, element)] = (char) (newFrame = drawAnimatedFrame(g,
                            pageSlots[12 + slotIndexOf(depth, element)],
                            pageSlots[13 + slotIndexOf(depth, element)],
                            pageSlots[14 + slotIndexOf(depth, element)],
                            (pageSlots[5 + slotIndexOf(depth, element)] & 0x1000) != 0,
                            x, y));
                    if (oldFrame != newFrame) {
                        pageSlots[5 + slotIndexOf(depth, element)] |= 0x0800;
                    }
                    break;
                case 3:
                    int fillColor = spreadNibbles(pageSlots[13 + slotIndexOf(depth, element)]);
                    int borderColor = spreadNibbles(pageSlots[12 + slotIndexOf(depth, element)]);
                    char corner = pageSlots[14 + slotIndexOf(depth, element)];
                    g.setColor(fillColor);
                    if (corner != 0) {
                        g.fillRoundRect(x, y,
                                pageSlots[8 + slotIndexOf(depth, element)],
                                pageSlots[9 + slotIndexOf(depth, element)],
                                corner + 1, corner + 1);
                    } else {
                        g.fillRect(x, y,
                                pageSlots[8 + slotIndexOf(depth, element)],
                                pageSlots[9 + slotIndexOf(depth, element)]);
                    }
                    if (borderColor != fillColor) {
                        g.setColor(borderColor);
                        if (corner != 0) {
                            g.drawRoundRect(x, y,
                                    pageSlots[8 + slotIndexOf(depth, element)] - 1,
                                    pageSlots[9 + slotIndexOf(depth, element)] - 1,
                                    corner, corner);
                        } else {
                            g.drawRect(x, y,
                                    pageSlots[8 + slotIndexOf(depth, element)] - 1,
                                    pageSlots[9 + slotIndexOf(depth, element)] - 1);
                        }
                    }
            }
        }

        char childCount = pageSlots[2 + slotIndexOf(depth, element)];
        int scroll;
        // With flag 0x0040 the children are also drawn shifted by one content height (field 4)
        // when scrolled past either end, so wrapping content appears continuous; the scroll is
        // restored afterwards.
        if ((pageSlots[5 + slotIndexOf(depth, element)] & 0x0040) != 0
                && (scroll = (short) pageSlots[11 + slotIndexOf(depth, element)]) < 0) {
            setProperty(depth << 16 | element, 6,
                scroll + pageSlots[4 + slotIndexOf(depth, element)]);

            int next = element + 1;
            for (int k = 0; k < childCount; k++) {
                next = next + paintElement(g, depth, next);
            }
            setProperty(depth << 16 | element, 6, scroll);
        }

        int next = element + 1;
        for (int k = 0; k < childCount; k++) {
            next = next + paintElement(g, depth, next);
        }

        if ((pageSlots[5 + slotIndexOf(depth, element)] & 0x0040) != 0
                && (scroll = (short) pageSlots[11 + slotIndexOf(depth, element)]) > pageSlots[4 + slotIndexOf(depth, element)] - pageSlots[9 + slotIndexOf(depth, element)]) {
            setProperty(depth << 16 | element, 6,
                    scroll - pageSlots[4 + slotIndexOf(depth, element)]);
            int after = element + 1;
            for (int k = 0; k < childCount; k++) {
                after = after + paintElement(g, depth, after);
            }
            setProperty(depth << 16 | element, 6, scroll);
        }
        return next - element;
    }

    private static void paintPages(Graphics g) {
        if (g == null) return;
        if (pageTop == 0xFFFF) return;
        int firstVisible = pageTop;
        // The lowest page whose root has flag 0x0080 is where drawing starts; pages under it are
        // fully covered.
        for (int depth = pageTop; depth >= 0; depth--) {
            int rootSlot = slotIndexOf(depth, pageSlots[2 + pageOffsets[pageTop - depth]]);
            if ((pageSlots[5 + rootSlot] & 0x0080) != 0) {
                firstVisible = depth;
            }
        }

        boolean painting = false;
        for (int depth = firstVisible; depth > 0; depth--) {
            int rootSlot = slotIndexOf(depth, pageSlots[2 + pageOffsets[pageTop - depth]]);
            // Once a page with dirty flag 0x0100 is found, it and every page above it are painted,
            // because upper pages overlap it. Page 0 is always painted last.
            if (!painting && (pageSlots[5 + rootSlot] & 0x0100) == 0) {
                painting = false;
            } else {
                painting = true;
            }
            if (painting) {
                paintPage(g, depth);
            }
        }

        paintPage(g, 0);
    }

    private static void enqueue(int value) {
        // The queue is a ring of 4; further tasks are dropped while it is full.
        if (pageEvents == null || pageEventCount == 4) {
            return;
        }

        int index = pageEventHead + pageEventCount;
        if (index >= 4) {
            index -= 4;
        }

        pageEvents[index] = (char) value;
        pageEventCount++;
    }

    /**
     * The caller must check pageEventCount > 0; the ring is not checked here.
     */
    private static int dequeue() {
        char value = pageEvents[pageEventHead];

        pageEventCount--;
        pageEventHead++;
        if (pageEventHead == 4) {
            pageEventHead = 0;
        }

        return value;
    }

    private static void updateAnimations(int delta) {
        if (pageTop == 0xFFFF) {
            return;
        }

        for (int depth = 0; depth <= pageTop; depth++) {
            // Each page owns 4 animation entries of 10 chars, so the block starts at (stack position
            // << 2) * 10; the bottom page (depth == pageTop) is at 0, the one above at 40.
            int entry = (pageTop - depth << 2) * 10;

            for (int j = 0; j < 4; j++) {
                // First pass: an entry waiting on another (field 2 set) is released once
                // findEntry reports nothing or itself, and its start value is taken from the
                // property's current value at that moment.
                if (pageAnims[entry] != 65535
                        && pageAnims[entry + 2] != 65535) {
                    int waitedOn = findEntry(depth, pageAnims[entry + 3], pageAnims[entry + 2]);
                    if (waitedOn == -1 || waitedOn == entry) {
                        pageAnims[entry + 2] = 65535;
                        pageAnims[entry + 5] = (char) readProperty(depth << 16 | pageAnims[entry + 1], pageAnims[entry + 4]);
                    }
                }

                entry += 10;
            }

            entry = (pageTop - depth << 2) * 10;

            for (int j = 0; j < 4; j++) {
                char animId;
                // Only active entries that are not waiting are advanced; waiting ones keep their
                // timer until released in the first pass.
                if ((animId = pageAnims[entry]) == 65535 || pageAnims[entry + 2] != 65535) {
                    entry += 10;
                    continue;
                }

                char elapsed = pageAnims[entry + 8] += delta;

                char duration;
                if ((duration = pageAnims[entry + 7]) < elapsed) {
                    removeEntry(depth, pageAnims[entry + 1], animId, true);
                } else {
                    int from = pageAnims[entry + 5];
                    int to = pageAnims[entry + 6];
                    char target = pageAnims[entry + 1];
                    char property = pageAnims[entry + 4];
                    char curve = pageAnims[entry + 9];
                    int steps = 1;
                    boolean reverse = false;

                    switch (property) {
                        case 5:
                        case 6:
                            // Properties 5 and 6 hold signed values stored in chars, so they must
                            // be sign-extended before interpolating or negative positions would
                            // jump near 65535.
                            from = (short) from;
                            to = (short) to;
                    }

                    // Progress as 16.16 fixed point: elapsed 50 of duration 200 gives 16384, a quarter
                    // of 65536. The elapsed time is a char, so it wraps above 65535.
                    int ratio = (elapsed << 16) / duration;
                    // Odd curves fall through into the next even case: they keep its step count
                    // but also run reversed. Curves outside 2..7 keep steps = 1, which is linear.
                    switch (curve) {
                        case 7:
                            reverse = true;
                        case 6:
                            steps = 4;
                            break;
                        case 5:
                            reverse = true;
                        case 4:
                            steps = 3;
                            break;
                        case 3:
                            reverse = true;
                        case 2:
                            steps = 2;
                            break;
                    }

                    if (reverse) {
                        ratio = 65536 - ratio;
                    }

                    // Squaring the ratio steps-1 times gives t^2, t^3 or t^4; with reverse the
                    // ratio is mirrored before and after, giving the ease-out form, e.g. 0.25 ->
                    // 1-(0.75^2) = 0.4375.
                    for (int s = 1; s < steps; s++) {
                        ratio = (int) ((long) ratio * ratio >>> 16);
                    }

                    if (reverse) {
                        ratio = 65536 - ratio;
                    }

                    // The shift keeps the sign of (to - from), so moving downward also
                    // interpolates correctly; the product must fit in an int, which holds for
                    // 16-bit deltas times 65536 only up to about 32767.
                    int current = from + (((to - from) * ratio) >> 16);
                    setProperty(depth << 16 | target, property, current);
                }

                entry += 10;
            }
        }

        // The root of the top page is remembered so that if an opcode pushes or pops a page, the
        // loops below stop instead of running on the new page's elements.
        int topRoot = pageSlots[2 + pageOffsets[pageTop]];
        for (int element = topRoot; pageTop != 65535
                && element < pageSlots[2 + pageOffsets[pageTop]] + pageSlots[1 + pageOffsets[pageTop]]
                && pageSlots[2 + pageOffsets[pageTop]] == topRoot; element++) {
            if ((pageSlots[5 + slotIndexOf(0, element)] & 0x0004) == 0) {
                executeOpcodes(11, 0, element, 0, 0);
            }
        }

        while (pageEventCount > 0
                && pageTop != 65535
                && pageSlots[2 + pageOffsets[pageTop]] == topRoot) {
            executeOpcodes(dequeue(), 0, pageSlots[pageOffsets[pageTop]], 0, 0);
        }

        // Tasks left after the page changed are discarded rather than run against another page.
        while (pageEventCount > 0) {
            dequeue();
        }

        if (pageTop != 65535
                && pageSlots[2 + pageOffsets[pageTop]] == topRoot) {
            propagateBounds();
            pruneSlots();
        }
    }

    /**
     * Recomputes each content extent (fields 3/4) as the furthest right and bottom edge of its
     * visible children, only for parents with flag 0x0008.
     */
    private static void propagateBounds() {
        int end = pageSlots[2 + pageOffsets[pageTop]] + pageSlots[1 + pageOffsets[pageTop]];

        for (int k = pageSlots[2 + pageOffsets[pageTop]]; k < end; k++) {
            pageSlots[3 + slotIndexOf(0, k)] = 0;
            pageSlots[4 + slotIndexOf(0, k)] = 0;
        }

        for (int k = pageSlots[2 + pageOffsets[pageTop]]; k < end; k++) {
            if ((pageSlots[5 + slotIndexOf(0, k)] & 0x0002) != 0) {
                continue;
            }

            char parent;
            if ((parent = pageSlots[1 + slotIndexOf(0, k)]) == 65535) {
                continue;
            }

            if ((pageSlots[5 + slotIndexOf(0, parent)] & 0x0008) == 0) {
                continue;
            }

            int maxX;
            int maxY;

            int right = pageSlots[6 + slotIndexOf(0, k)] + pageSlots[8 + slotIndexOf(0, k)];
            int bottom = pageSlots[7 + slotIndexOf(0, k)] + pageSlots[9 + slotIndexOf(0, k)];
            maxX = pageSlots[3 + slotIndexOf(0, parent)];
            maxY = pageSlots[4 + slotIndexOf(0, parent)];

            if (maxX < right) {
                maxX = right;
            }

            if (maxY < bottom) {
                maxY = bottom;
            }

            pageSlots[3 + slotIndexOf(0, parent)] = (char) maxX;
            pageSlots[4 + slotIndexOf(0, parent)] = (char) maxY;
        }
    }

    /**
     * Properties are read at offset 5 + property within a slot, so property 1 is field 6 (x) and 2
     * is field 7 (y).
     */
    private static int readProperty(int encoded, int property) {
        int value = pageSlots[5 + property + slotIndexOf(encoded >> 16 & 0xFFFF, encoded & 0xFFFF)];
        switch (property) {
            case 5:
            case 6:
                value = (short) value;
                break;
        }
        return value;
    }

    /**
     * Adds a property along the parent chain, giving an absolute coordinate from relative ones;
     * the chain ends at 65535.
     */
    private static int absoluteX(int encoded) {
        int sum = 0;

        while ((encoded & 0xFFFF) != 65535) {
            sum += readProperty(encoded, 1);
            encoded = encoded & 0xFFFF0000 | pageSlots[1 + slotIndexOf(encoded >> 16 & 0xFFFF, encoded & 0xFFFF)];
        }

        return sum;
    }

    private static int absoluteY(int encoded) {
        int sum = 0;

        while ((encoded & 0xFFFF) != 65535) {
            sum += readProperty(encoded, 2);
            encoded = encoded & 0xFFFF0000 | pageSlots[1 + slotIndexOf(encoded >> 16 & 0xFFFF, encoded & 0xFFFF)];
        }

        return sum;
    }

    /**
     * Engine hooks answered by handleEvent: 17 before an element is painted (a, b = x, y; true
     * skips it and its subtree), 19 before a property is set (a, b = property, value; true vetoes).
     */
    private static boolean engineHook(int event, int depth, int element, int a, int b) {
        return handleEvent(event, depth << 16 | element, a, b);
    }

    private static void setProperty(int encoded, int property, int value) {
        int element = encoded & 0xFFFF;
        int depth = encoded >> 16 & 0xFFFF;

        // A collision handler may veto the change before clamping or writing.
        if (engineHook(19, depth, element, property, value)) {
            return;
        }

        switch (property) {
            case 5:
                value = clampX(depth, element, value);
                break;
            case 6:
                value = clampY(depth, element, value);
                break;
        }

        char oldValue = pageSlots[5 + property + slotIndexOf(depth, element)];
        pageSlots[5 + property + slotIndexOf(depth, element)] = (char) value;

        // Refresh happens only on a real change, so repeated writes of the same value stay cheap.
        if (oldValue != value) {
            markDirty(depth, element);
        }

        if (elementRecords[elementOffsets[pageSlots[slotIndexOf(depth, element)]]] == 2) {
            // For type-2 elements, property 7 holds a counted resource: the old value is released
            // and the new one claimed.
            if (property == 7 && oldValue != value) {
                releaseSlot(1, oldValue);
                acquireSlot(1, value);
            }
        }

        if (elementRecords[elementOffsets[pageSlots[slotIndexOf(depth, element)]]] == 2) {
            if (property == 7 || property == 8) {
                pageSlots[14 + slotIndexOf(depth, element)] = 0;
            }
        }
    }

    // Scroll x of a container (flag 0x0008) stays within 0..content width - width.
    private static int clampX(int depth, int element, int value) {
        int slot = slotIndexOf(depth, element);
        if ((pageSlots[5 + slot] & 0x0008) == 0) {
            return value;
        }
        return Math.max(0, Math.min(value, pageSlots[3 + slot] - pageSlots[8 + slot]));
    }

    // Scroll y likewise against the heights; with flag 0x0040 (wrap-around) modulo the content height.
    private static int clampY(int depth, int element, int value) {
        int slot = slotIndexOf(depth, element);
        if ((pageSlots[5 + slot] & 0x0008) == 0) {
            return value;
        }
        if ((pageSlots[5 + slot] & 0x0040) != 0) {
            return value % Math.max(1, pageSlots[4 + slot]);
        }
        return Math.max(0, Math.min(value, pageSlots[4 + slot] - pageSlots[9 + slot]));
    }

    private static void setFocus(int encoded) {
        int element = encoded & 0xFFFF;
        int depth = encoded >> 16 & 0xFFFF;
        int root = pageSlots[2 + pageOffsets[pageTop - depth]];

        // An id outside the page (the other UI pack's numbering) is ignored.
        if (element < root || element >= root + pageSlots[1 + pageOffsets[pageTop - depth]]) {
            return;
        }

        // Setting the already-focused slot is a no-op, so blur/focus opcodes 10 and 7 run only on
        // a real change.
        if (element == pageSlots[pageOffsets[pageTop - depth]]) {
            return;
        }

        char oldFocus = pageSlots[pageOffsets[pageTop - depth]];
        pageSlots[pageOffsets[pageTop - depth]] = (char) element;
        executeOpcodes(10, depth, oldFocus, 0, 0);
        executeOpcodes(7, depth, element, 0, 0);

        char parent;
        // A parent with 0x0008 and centring flags (0x0030) follows the new focus.
        if ((parent = pageSlots[1 + slotIndexOf(depth, element)]) != 65535
                && (pageSlots[5 + slotIndexOf(depth, parent)] & 0x0008) != 0
                && (pageSlots[5 + slotIndexOf(depth, parent)] & 0x0030) != 0) {
            scrollToChild(depth, parent, element);
        }
    }

    private static void setElementEnabled(int encoded, boolean enabled) {
        int element = encoded & 0xFFFF;
        int depth = encoded >> 16 & 0xFFFF;

        if (enabled) {
            pageSlots[5 + slotIndexOf(depth, element)] &= ~0x0004;
            executeOpcodes(12, depth, element, 0, 0);
        } else {
            pageSlots[5 + slotIndexOf(depth, element)] |= 0x0004;
            executeOpcodes(13, depth, element, 0, 0);
        }
    }

    /**
     * Scrolls the container to centre the child: scroll = child.x + child.w/2 - container.w/2,
     * e.g. 10 + 40 - 15 = 35 for widths 80 and 30.
     */
    private static void scrollToChild(int depth, int container, int child) {
        if ((pageSlots[5 + slotIndexOf(depth, container)] & 0x0010) != 0) {
            setProperty((depth << 16 | container), 5,
                    pageSlots[6 + slotIndexOf(depth, child)] + (pageSlots[8 + slotIndexOf(depth, child)] >> 1)
                            - (pageSlots[8 + slotIndexOf(depth, container)] >> 1));
        }

        if ((pageSlots[5 + slotIndexOf(depth, container)] & 0x0020) != 0) {
            setProperty((depth << 16 | container), 6,
                    pageSlots[7 + slotIndexOf(depth, child)] + (pageSlots[9 + slotIndexOf(depth, child)] >> 1)
                            - (pageSlots[9 + slotIndexOf(depth, container)] >> 1));
        }
    }

    private static void finishAnimations(int depth, int element) {
        if (pageTop == 0xFFFF) {
            return;
        }

        // Finishing a timer jumps its property straight to the end value; opcode 15 fires once no
        // linked entry still refers to the chain.
        int entryOffset = (pageTop - depth << 2) * 10;

        for (int j = 0; j < 4; j++) {
            if (pageAnims[entryOffset] != 65535
                    && pageAnims[entryOffset + 1] == element) {
                int endValue = pageAnims[entryOffset + 6];
                char property = pageAnims[entryOffset + 4];

                switch (property) {
                    case 5:
                    case 6:
                        endValue = (short) endValue;
                        break;
                }

                setProperty(depth << 16 | element, property, endValue);

                pageAnims[entryOffset] = 65535;
                if (findEntry(depth, pageAnims[entryOffset + 3], pageAnims[entryOffset + 2]) == -1) {
                    executeOpcodes(15, depth, element, 0, 0);
                }
            }

            entryOffset += 10;
        }
    }

	/**
	 * Drops the entry matching (depth, element, animId); with updateProperty set it
	 * first writes the stored value at offset 6 back to the property at offset 4.
	 */
	private static void removeEntry(int depth, int element,
			int animId, boolean updateProperty) {
		// 65535 marks "no page" and "no animation", so there is nothing to look up.
		if (pageTop == 65535 || animId == 65535) {
			return;
		}
		int index = findEntry(depth, element, animId);
		if (index != -1) {
			if (updateProperty) {
				int value = pageAnims[index + 6];
				// Properties 5 and 6 hold signed 16-bit values; the cast turns a stored char such
				// as 0xFFFE back into -2 instead of 65534.
				switch (pageAnims[index + 4]) {
				case 5:
				case 6:
					value = (short) value;
					break;
				}
				setProperty(depth << 16 | element,
						pageAnims[index + 4], value);
			}
			// Clearing the first char frees the ten-char entry, since lookups and inserts test
			// that char against 65535.
			pageAnims[index] = '\uffff';
			// The lookup uses the chars at offsets 3 and 2 of the freed entry; opcode 15 runs only
			// when no entry matches them.
			int waitIndex = findEntry(depth,
					pageAnims[index + 3], pageAnims[index + 2]);
			if (waitIndex == -1) {
				executeOpcodes(15, depth, element, 0, 0);
			}
		}
	}

	// Each key owns four entries of ten chars in pageAnims.
	private static void addEntry(int depth, int element,
			int animId, int property, int waitElement,
			int waitAnimId, int endValue, int duration, int easing) {
		// Key k's block starts at (pageTop - k) * 40, so k = pageTop maps to offset 0 and k =
		// pageTop - 1 to offset 40.
		int offset = (pageTop - depth) * 40;
		boolean duplicate = false;
		// This scan stops only at a free entry. A full block of four entries therefore runs into
		// the next key's block, and the bound check below then skips the insert.
		while (pageAnims[offset] != 65535) {
			if (pageAnims[offset] == animId
					&& pageAnims[offset + 1] == element) {
				duplicate = true;
				break;
			}
			offset += 10;
		}
		// The insert happens only on a new (animId, element) pair that lands inside this
		// key's own 40 chars; a duplicate or a full block is silently ignored.
		if (!duplicate && offset < (pageTop - depth) * 40 + 40) {
			pageAnims[offset] = (char) animId;
			pageAnims[offset + 1] = (char) element;
			pageAnims[offset + 2] = (char) waitAnimId;
			pageAnims[offset + 3] = (char) waitElement;
			pageAnims[offset + 4] = (char) property;
			// Offset 5 keeps the property value read at insertion time.
			pageAnims[offset + 5] = (char) readProperty(
					depth << 16 | element, property);
			pageAnims[offset + 6] = (char) endValue;
			pageAnims[offset + 7] = (char) duration;
			pageAnims[offset + 8] = 0;
			pageAnims[offset + 9] = (char) easing;
		}
	}

	/**
	 * Checks all four entries of the key's block, free ones included, and returns the char offset
	 * of the match or -1.
	 */
	private static int findEntry(int depth, int element,
			int animId) {
		int offset = (pageTop - depth) * 40;
		for (int i = 0; i < 4; i++) {
			if (pageAnims[offset] == animId
					&& pageAnims[offset + 1] == element) {
				return offset;
			}
			offset += 10;
		}
		return -1;
	}

	/**
	 * Sets bit 0x100 on each slot along a chain. The walk continues while the slot has bit 0x400
	 * and its parent (offset 1) is not 65535.
	 */
	private static void markDirty(int depth, int element) {
		boolean chained;
		do {
			pageSlots[5 + slotIndexOf(depth, element)] |= 0x100;
			chained = (pageSlots[5 + slotIndexOf(depth, element)] & 0x400) != 0;
		} while ((element = pageSlots[1
				+ slotIndexOf(depth, element)]) != 65535
				&& chained);
	}

	/**
	 * Runs once per key from 0 to pageTop inclusive, so pageTop must not be 65535 here;
	 * callers check this.
	 */
	private static void markAllPagesDirty() {
		for (int i = 0; i <= pageTop; i++) {
			markDirty(i, pageSlots[2 + pageOffsets[pageTop - i]]);
		}
	}

	/**
	 * Reads a UI file (pack entry 321, 322 or 402) and allocates every engine table; the page
	 * stack starts empty. Big-endian u16 words: N elements, L chars of element records, S chars
	 * of scripts, P pages the stack holds, A chars of page slots (at most 2 P + 15 N); then the
	 * L chars of elementRecords and the S chars of pageScripts. Element records follow in id order,
	 * a page's elements being its root's subtree in pre-order: type (0 group, 1 text, 2 sprite,
	 * 3 rectangle), number of direct children, offset of the handler table in pageScripts (0xFFFF
	 * none), typeParamCount(type) chars p7..p9, then three blocks, each a mask of properties 0..9
	 * and one value per set bit in ascending order: block 0 applied on push, blocks 1 and 2 by
	 * applyState 0 and 1. A handler table is an event mask (bit e = handler for event e) and the
	 * start offset of each handler in ascending event order; handlers are described at
	 * executeOpcodes.
	 */
	private static void loadData(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int count = in.readChar();
			elementRecords = new char[in.readChar()];
			pageScripts = new char[in.readChar()];
			int pages = in.readChar();
			pageSlots = new char[in.readChar()];
			for (int i = 0; i < elementRecords.length; i++) {
				elementRecords[i] = in.readChar();
			}
			for (int i = 0; i < pageScripts.length; i++) {
				pageScripts[i] = in.readChar();
			}
			elementOffsets = new char[count];
			for (int id = 0, off = 0; id < count; id++) {
				elementOffsets[id] = (char) off;
				off += 3 + typeParamCount(elementRecords[off]);
				for (int k = 0; k < 3; k++) {
					off += 1 + bitCount(elementRecords[off]);
				}
			}
			pageOffsets = new char[pages];
			walkStack = new char[64];
			pageEvents = new char[4];
			pageAnims = new char[40 * pages];
			for (int i = 0; i < pageAnims.length; i++) {
				pageAnims[i] = 65535;
			}
			pageTop = 65535;
			pageEventHead = pageEventCount = 0;
			if (slotCodes == null) {
				initSlots();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The pack is loaded before uiFileId changes, so uiFileId still holds the previous value
	 * while loadData runs.
	 */
	private static void loadUiFile(int index) {
		loadData(readPackBytes(index));
		uiFileId = index;
	}

	/**
	 * Turns held flags into queued directions. Several flags map to the same code, so one frame
	 * can enqueue the same direction more than once.
	 */
	private static void queueUiKeys() {
		if (hasInput()) {
			enqueue(6);
		}
		if (isKeyPressed(1024)) {
			enqueue(0);
		}
		if (isKeyPressed(4096)) {
			enqueue(1);
		}
		if (isKeyPressed(2048)) {
			enqueue(2);
		}
		if (isKeyPressed(8192)) {
			enqueue(3);
		}
		if (isKeyPressed(4)) {
			enqueue(0);
		}
		if (isKeyPressed(256)) {
			enqueue(1);
		}
		if (isKeyPressed(16)) {
			enqueue(2);
		}
		if (isKeyPressed(64)) {
			enqueue(3);
		}
		if (isKeyPressed(32)) {
			enqueue(4);
		}
		if (isKeyPressed(262144)) {
			enqueue(4);
		}
		if (isKeyPressed(131072)) {
			enqueue(4);
		}
		if (isKeyPressed(65536)) {
			enqueue(5);
		}
	}

	/**
	 * A slotCodes entry of -1 marks a free slot. In use, slotCodes holds the sprite pack code
	 * and slotRefCounts its reference count.
	 */
	private static void initSlots() {
		slotCodes = new int[32];
		slotRefCounts = new int[32];
		slotSprites = new Sprite[32];
		for (int i = 0; i < 32; i++) {
			slotCodes[i] = -1;
			slotRefCounts[i] = 0;
			slotSprites[i] = null;
		}
	}

	/**
	 * Only unit 1 is counted. The first acquire of a code takes a free slot with count 1, and
	 * later acquires increment that count.
	 */
	private static void acquireSlot(int unit, int code) {
		switch (unit) {
		case 0:
			break;
		case 1:
			int i = 0;
			while (i < 32 && slotCodes[i] != code) {
				i++;
			}
			if (i == 32) {
				int j = 0;
				// When all 32 slots are taken, j reaches 32 and the store below throws
				// ArrayIndexOutOfBoundsException.
				while (j < 32 && slotCodes[j] != -1) {
					j++;
				}
				slotCodes[j] = code;
				slotRefCounts[j] = 1;
			} else {
				slotRefCounts[i]++;
			}
			break;
		case 2:
			break;
		}
	}

	/**
	 * The code must already hold a slot; otherwise i is 32 and the decrement throws.
	 */
	private static void releaseSlot(int unit, int code) {
		switch (unit) {
		case 0:
			break;
		case 1:
			int i = 0;
			while (i < 32 && slotCodes[i] != code) {
				i++;
			}
			slotRefCounts[i]--;
			break;
		case 2:
			break;
		}
	}

	/**
	 * Frees slots whose count dropped to 0 and discards their cached sprite, so the next draw
	 * reloads it.
	 */
	private static void pruneSlots() {
		for (int i = 0; i < 32; i++) {
			if (slotCodes[i] != -1 && slotRefCounts[i] == 0) {
				slotCodes[i] = -1;
				slotRefCounts[i] = 0;
				slotSprites[i] = null;
			}
		}
	}

	/**
	 * Returns the next frame index. At the end of the animation it wraps to 0 when loop is set;
	 * otherwise it stays on the last frame.
	 */
	private static int drawAnimatedFrame(Graphics g, int code, int anim, int frame,
			boolean loop, int x, int y) {
		int j = 0;
		while (j < 32 && slotCodes[j] != code) {
			j++;
		}
		Sprite sprite = slotSprites[j];
		// The sprite is loaded lazily on first draw. Its raw data is nulled once the modules are
		// built, to free memory.
		if (sprite == null) {
			sprite = new Sprite();
			sprite.load(readPackBytes(slotCodes[j]), 0);
			sprite.cachePalette(0, 0, -1, -1);
			sprite.imageData = null;
			slotSprites[j] = sprite;
		}
		sprite.paintAnimFrame(g, anim, frame, x, y, 0, 0, 0);
		frame++;
		if (frame >= sprite.getAnimLength(anim)) {
			if (loop) {
				frame = 0;
			} else {
				frame--;
			}
		}
		return frame;
	}

	/**
	 * Bits 0x3000 of format choose the horizontal anchor and bits 0xC000 the vertical one; the low
	 * bits select the HUD sprite.
	 */
	private static void drawElementText(Graphics g, int textId, int format,
			int palette, int x, int y, int width, int height) {
		if ((short) textId == -1) {
			return;
		}
		int hAnchor = 0;
		switch (format & 0x3000) {
		case 4096:
			hAnchor = 4;
			break;
		case 8192:
			hAnchor = 8;
			x += width;
			if (textId == 4623) {
				x--;
			}
			if (textId == 2612) {
				x -= 4;
			}
			break;
		default:
			hAnchor = 1;
			// Without an explicit horizontal alignment the text is centred: x moves by half the
			// width and the anchor is HCENTER (1).
			x += width >> 1;
			break;
		}
		int anchor = 0;
		switch (format & 0xc000) {
		case 16384:
			anchor = hAnchor | 32;
			y += height;
			break;
		case 32768:
			anchor = hAnchor | 16;
			break;
		default:
			anchor = hAnchor | 2;
			// Likewise, y moves by half the height and the anchor is VCENTER (2).
			y += height >> 1;
			break;
		}
		// -61441 is ~0xF000, which clears both alignment fields and leaves the HUD sprite index.
		int font = format & -61441;
		fontSprites[font].palette = palette;
		if (textId != 8467) {
			fontSprites[font].wrapText(getText((short) textId), width, true);
		} else {
			fontSprites[font].wrapText(getText((short) textId), width, false);
		}
		fontSprites[font].drawWrappedText(g, getText((short) textId), x, y, anchor);
	}

	// JAD property urlKeys[i], "" when absent.
	private static String readAppProperty(int i) {
		String s = midlet.getAppProperty(urlKeys[i]);
		return s == null ? "" : s;
	}

	private static void readIgpProperties() {
		int i = 0;
		igpPageCount = 0;
		linkCount = 0;
		// The igpPageEnabled array has igpPageSlots (7) entries, enough for slots 0..igpKeyCount (5)
		// inclusive. linkValid gets one entry per link property.
		igpPageEnabled = new boolean[igpPageSlots];
		linkValid = new boolean[LINK_SLOTS];
		for (i = 0; i < igpKeyCount; i++) {
			String value = readAppProperty(i);
			if (value.trim().toLowerCase().equals("del") && i != 4) {
				igpPageEnabled[i] = false;
			} else if (i == 4
					&& !value.toLowerCase().startsWith("http://")) {
				igpPageEnabled[i] = false;
			} else {
				igpPageEnabled[i] = true;
				igpPageCount++;
			}
		}
		linkUrls = new String[8];
		// Properties 5 onward hold link URLs; each valid one is stored in linkUrls, which
		// holds at most 8.
		for (i = 0; i < LINK_SLOTS; i++) {
			String value = readAppProperty(i + 5);
			if (!value.trim().toLowerCase().startsWith("http://")) {
				linkValid[i] = false;
			} else {
				linkValid[i] = true;
				linkUrls[linkCount] = value;
				linkCount++;
			}
		}
		if (linkCount == 0) {
			// Slot igpKeyCount is shown only when at least one link URL exists.
			igpPageEnabled[igpKeyCount] = false;
		} else {
			igpPageEnabled[igpKeyCount] = true;
			igpPageCount++;
		}
	}

	/**
	 * When specialAttack is 4, the last column is excluded and three rows are reserved on the side
	 * given by viewSide.
	 */
	private static boolean isInside(int x, int y) {
		return x >= 0
				&& x < mapWidth
						- (specialAttack == 4 ? 1 : 0)
				&& y >= (specialAttack == 4
						&& viewSide == 0 ? 3 : 0)
				&& y < mapHeight
						- (specialAttack == 4
								&& viewSide == 1 ? 3 : 0);
	}

	public GameCanvas() {
		setFullScreenMode(true);
		instance = this;
		stateStack = new int[32];
		stateBufferOffsets = new int[32];
		commandBuffer = new byte[256];
		stateIndex = -1;
		bufferOffset = 0;
		// The save slot is loaded first because it may set currentLanguage; a value of -1 means no
		// language was stored.
		loadStoredLanguage();
		// Without a stored language, pick one from the device locale; English otherwise.
		if (currentLanguage == -1) {
			try {
				String locale = System.getProperty("microedition.locale")
						.toLowerCase();
				if (locale.startsWith("en")) {
					currentLanguage = 0;
				} else if (locale.startsWith("fr")) {
					currentLanguage = 1;
				} else if (locale.startsWith("de")) {
					currentLanguage = 3;
				} else if (locale.startsWith("es")) {
					currentLanguage = 2;
				} else if (locale.startsWith("it")) {
					currentLanguage = 4;
				} else if (locale.startsWith("pt")) {
					currentLanguage = 5;
				}
			} catch (Exception e) {
			} finally {
				// askLanguage is set when no locale matched, or when reading the locale threw, so
				// that a language can be chosen.
				if (currentLanguage == -1) {
					askLanguage = true;
					currentLanguage = 0;
				} else {
					askLanguage = false;
				}
			}
		}
		try {
			Class.forName("javax.bluetooth.LocalDevice");
		} catch (Exception e) {
		}
		// pageTop 65535 means no key is active; the sentinel checks below and in other methods
		// depend on it.
		pageTop = 65535;
		stateMode = 0;
		titleTextId = -1;
		hintTitleId = -1;
		hintTextId = -1;
		loadPackIndex();
		pushState(0);
	}

	public synchronized final void showNotify() {
		resetInput();
		// Clears the input queue, so key events received while hidden are not replayed.
		while (pageEventCount > 0) {
			dequeue();
		}
		if (pageTop != 65535) {
			markAllPagesDirty();
		}
		resumePending = true;
		if (SoundPlayer.replayRequested) {
			SoundPlayer.replayRequested = false;
			SoundPlayer.playSound(436);
		}
		// Action 7 is the resume event, so state handlers see the same event that paint sends
		// after the resumeCountdown countdown.
		handleState(stateIndex, 7);
	}

	public final void hideNotify() {
		keysPressed = 0;
		try {
			// The sleeps on either side of releasePlayer give the audio player time to settle before and
			// after it is stopped.
			Thread.sleep(350);
		} catch (Exception exception) {
		}
		SoundPlayer.releasePlayer();
		try {
			Thread.sleep(100);
		} catch (Exception exception) {
		}
		handleState(stateIndex, 6);
	}

	/**
	 * The loop runs until gameThread is set to null. It repaints only after 83 ms (about 12 fps)
	 * since the last paint, and closes a sound 50 ms before its length runs out.
	 */
	public final void run() {
		lastFrameTime = System.currentTimeMillis();
		while (gameThread != null) {
			Thread.yield();
			if (!midletPaused) {
				if (SoundPlayer.soundQueued
						&& System.currentTimeMillis() - SoundPlayer.lastStartTime >= 370L) {
					SoundPlayer.soundQueued = false;
					SoundPlayer.playSound(SoundPlayer.queuedSound);
				}
				if (SoundPlayer.currentSound != -1
						&& SoundPlayer.isPlaying
						&& (System.currentTimeMillis() - SoundPlayer.lastStartTime) >= SoundPlayer.soundLengths[SoundPlayer.currentSound
								- 423] - 50) {
					SoundPlayer.isPlaying = false;
					SoundPlayer.lastStartTime = System.currentTimeMillis();
					System.out.println("Going to StopSound() 1");
					// In MIDP Player states, 400 is STARTED and 300 is PREFETCHED; the player is
					// stopped and deallocated before it is closed.
					if (SoundPlayer.player.getState() == 400) {
						try {
							SoundPlayer.player.stop();
						} catch (Exception exception) {
						}
					}
					if (SoundPlayer.player.getState() == 300) {
						SoundPlayer.player.deallocate();
					}
					SoundPlayer.player.close();
					SoundPlayer.player = null;
				}
				if (System.currentTimeMillis() - lastFrameTime < 83L) {
					if (SoundPlayer.currentSound != -1
							&& SoundPlayer.isPlaying
							&& (System.currentTimeMillis() - SoundPlayer.lastStartTime) >= SoundPlayer.soundLengths[SoundPlayer.currentSound
									- 423] - 50) {
						SoundPlayer.isPlaying = false;
						SoundPlayer.lastStartTime = System.currentTimeMillis();
						if (SoundPlayer.player.getState() == 400) {
							try {
								SoundPlayer.player.stop();
							} catch (Exception exception) {
							}
						}
						if (SoundPlayer.player.getState() == 300) {
							SoundPlayer.player.deallocate();
						}
						SoundPlayer.player.close();
						SoundPlayer.player = null;
					}
					Thread.yield();
				} else {
					Thread.yield();
					repaint();
					if (SoundPlayer.currentSound != -1
							&& SoundPlayer.isPlaying
							&& (System.currentTimeMillis() - SoundPlayer.lastStartTime) >= SoundPlayer.soundLengths[SoundPlayer.currentSound
									- 423] - 50) {
						SoundPlayer.isPlaying = false;
						SoundPlayer.lastStartTime = System.currentTimeMillis();
						System.out.println("Going to StopSound() 2");
						if (SoundPlayer.player.getState() == 400) {
							try {
								SoundPlayer.player.stop();
							} catch (Exception exception) {
							}
						}
						if (SoundPlayer.player.getState() == 300) {
							SoundPlayer.player.deallocate();
						}
						SoundPlayer.player.close();
						SoundPlayer.player = null;
					}
					Thread.yield();
				}
			} else {
				Thread.yield();
			}
		}
		midlet.destroyApp(true);
	}

	public final void paint(Graphics g) {
		if (gameThread != null) {
			lastFrameTime = System.currentTimeMillis();
			// resumeCountdown counts frames down after a resume; at -1 the resume event is sent
			// again, and values below 0 are idle.
			if (resumeCountdown >= 0) {
				resumeCountdown--;
				if (resumeCountdown == -1) {
					handleState(stateIndex, 7);
				}
			}
			// The keys pressed since the last frame are latched into keysPressed and keysDown, and the
			// accumulator is cleared for the next frame.
			keysPressed = pressesSinceFrame;
			keysDown = keysHeld;
			pressesSinceFrame = 0;
			releasesSinceFrame = 0;
			// graphics is null during the update pass (action 2) and set only for the draw pass
			// (action 3), so update code must not draw.
			graphics = null;
			handleState(stateIndex, EV_UPDATE);
			graphics = g;
			handleState(stateIndex, EV_DRAW);
			if (bannersDirty) {
				drawBanners();
			}
			frameCounter++;
		}
	}

	private static void drawBanners() {
		// The banner strip is the bottom 12 px of a 240x320 screen.
		graphics.setClip(0, 308, 240, 12);
		if (leftSoftLabel != null) {
			fontSprites[0].palette = softKeyPalette;
			fontSprites[0].drawString(graphics, leftSoftLabel, 3, 318, 36);
		}
		if (rightSoftLabel != null) {
			fontSprites[0].palette = softKeyPalette;
			fontSprites[0].drawString(graphics, rightSoftLabel, 237, 318, 40);
		}
		bannersDirty = false;
	}

	private static void setBanners(byte[] rightLabel, byte[] leftLabel) {
		// Arrays are compared by reference, so passing the same arrays again does not force a
		// redraw.
		if (leftSoftLabel != leftLabel || rightSoftLabel != rightLabel) {
			bannersDirty = true;
		}
		leftSoftLabel = leftLabel;
		rightSoftLabel = rightLabel;
	}

	private static void setBannerIds(int rightId, int leftId) {
		setBanners((short) rightId != -1 ? getText((short) rightId)
				: null, (short) leftId != -1 ? getText((short) leftId)
				: null);
	}

	private static int readUnsignedByte(byte[] data, int offset) {
		return data[offset] & 0xff;
	}

	/**
	 * Big-endian, the reverse of writeInt, which returns the offset just past the four bytes it
	 * wrote.
	 */
	private static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16)
				+ ((data[offset + 2] & 0xff) << 8) + (data[offset + 3] & 0xff);
	}

	private static int writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) ((value >> 24) & 0xff);
		data[offset + 1] = (byte) ((value >> 16) & 0xff);
		data[offset + 2] = (byte) ((value >> 8) & 0xff);
		data[offset + 3] = (byte) (value & 0xff);
		return offset + 4;
	}

	private static void readShorts(short[] array, int offset,
			DataInputStream stream, int count) {
		try {
			for (int i = 0; i < count; i++) {
				array[offset + i] = stream.readShort();
			}
		} catch (Exception exception) {
			return;
		}
	}

	private static short[] readShortArray(DataInputStream stream, int groupSize) {
		try {
			// The stream gives a count that is multiplied by groupSize. On any exception null is returned,
			// so callers must check for it.
			short[] values = new short[stream.readInt() * groupSize];
			readShorts(values, 0, stream, values.length);
			return values;
		} catch (Exception exception) {
			return null;
		}
	}

	private static short[] readShortArray(DataInputStream stream) {
		return readShortArray(stream, 1);
	}

	// The high bit of a stack entry marks a state that has been entered.
	private static void pushState(int stateId) {
		// An entered state on top gets action 4 before the new state is pushed above it.
		if (stateIndex >= 0 && (stateStack[stateIndex] & 0x80000000) != 0) {
			stateStack[stateIndex] &= 0x7fffffff;
			handleState(stateIndex, 4);
		}
		stateStack[++stateIndex] = stateId;
		// stateBufferOffsets[n + 1] saves bufferOffset as it was when level n was pushed: where the record
		// of level n + 1 starts. Popping level n restores stateBufferOffsets[n], which frees its record.
		stateBufferOffsets[stateIndex + 1] = bufferOffset;
		handleState(stateIndex, 0);
	}

	private static void popState() {
		if ((stateStack[stateIndex] & 0x80000000) != 0) {
			stateStack[stateIndex] &= 0x7fffffff;
			handleState(stateIndex, 4);
		}
		handleState(stateIndex, 1);
		// Action 1 runs while the state is still on top, then the entry is reset to -1.
		stateStack[stateIndex--] = -1;
		bufferOffset = stateBufferOffsets[stateIndex + 1];
	}

	/**
	 * Replaces the top state; when clearStack is set, the whole stack is cleared and the new state
	 * becomes the only entry.
	 */
	private static void changeState(int stateId, boolean clearStack) {
		if (stateIndex >= 0) {
			popState();
		}
		if (clearStack) {
			while (stateIndex >= 0) {
				popState();
			}
		}
		pushState(stateId);
	}

	public static void handleState(int stackIndex, int action) {
		switch (action) {
		case EV_UPDATE: {
			handleCheatCode();
			// The first update after a push marks the state as entered and sends action 5 with
			// progress reset to 0.
			if ((stateStack[stateIndex] & 0x80000000) == 0) {
				stateStack[stateIndex] |= 0x80000000;
				stateTicks = 0;
				handleState(stackIndex, 5);
			}
			if (netLink != null) {
				if (netLink.connection != null) {
					netLink.receivePackets();
					// Every 32 frames the link sends its handshake once, then keep-alive messages.
					if ((frameCounter & 0x1f) == 0) {
						if (!netLink.pingPending) {
							netLink.sendBytePair((byte) 5, (byte) 0);
							netLink.pingPending = true;
						} else {
							netLink.handleError();
						}
					}
				} else if (netLink.inquiring) {
					netLink.advanceSearch();
				}
				if (netLink.failed) {
					if (isMenuReady()) {
						drainPages();
						pushPage(uiFileId == 321 ? 708 : 669);
						if (netLink.errorCode == 1) {
							pushPage(uiFileId == 321 ? 741 : 702);
						} else {
							pushPage(uiFileId == 321 ? 736 : 697);
						}
						netLink.failed = false;
					} else if (isBattleState()) {
						if (pageTop == 65535
								|| (pageSlots[2 + pageOffsets[pageTop]] != 75 && pageSlots[2
										+ pageOffsets[pageTop]] != 79)) {
							if (pageTop != 65535) {
								drainPages();
							} else {
								loadPack(12);
							}
							pushPage(75);
						}
					}
				}
			}
			if (isBattleState()) {
				boolean wasGameOver = pageOpen;
				pageOpen = updateBattleMenu();
				// While game over holds, the update stops here. A full-screen redraw is requested
				// only on the first frame of game over.
				if (pageOpen) {
					if (!wasGameOver) {
						redrawWorld = true;
						redrawMask = 65535;
						dirtyMask = 65535;
					}
					return;
				}
				if (netLink != null && netLink.connection != null
						&& netLink.peerPaused) {
					return;
				}
				if (activeEvent != -1) {
					if ((gameFlags & 4) == 0) {
						if (eventTable[activeEvent][3] == 8 && hasInput()
								|| isKeyPressed(393248)) {
							panelSkip = true;
						}
						return;
					}
					return;
				}
				if (wasGameOver) {
					redrawMask = 65535;
					dirtyMask = 65535;
				}
				if (hotSeatHandover
						&& (stateStack[stateIndex] & 0x7fffffff) != 6
						&& replayData == null && isKeyPressed(393248)) {
					handoverConfirmed = true;
					activeScript = -1;
				}
			} else {
				pageOpen = false;
			}
			break;
		}
		case EV_DRAW: {
			if (isBattleState() && pageOpen && paintBattleMenu()) {
				if (bannersDirty) {
					resetClip();
					graphics.setColor(0);
					graphics.fillRect(0, 307, 240, 13);
				}
				return;
			}
			break;
		}
		case 6: {
			if (netLink != null && netLink.connection != null) {
				netLink.sendBytePair((byte) 8, (byte) 1);
				netLink.abort(1, false);
			}
			break;
		}
		case 7: {
			if (netLink != null && netLink.connection != null
					&& netLink.failed && netLink.errorCode == 1) {
				netLink.abort(1, true);
			}
			clearScreenPending = true;
			if (isBattleState()) {
				if (pageTop == 65535) {
					showPauseScreen();
					if (selectOnResume) {
						int fireKey = 262144;
						pressesSinceFrame |= fireKey;
						keysHeld |= fireKey;
					}
				} else {
					switch (pageSlots[2 + pageOffsets[pageTop]]) {
					case 16:
						setFocus(21);
						break;
					case 22:
						setFocus(27);
						break;
					case 28:
						setFocus(33);
						break;
					case 34:
						setFocus(39);
						break;
					case 40:
						setFocus(44);
						break;
					}
				}
				redrawWorld = true;
				redrawMask = 65535;
				dirtyMask = 65535;
				markAllPagesDirty();
			} else if (pageTop != 65535) {
				markAllPagesDirty();
				if ((pageSlots[2 + pageOffsets[pageTop]] == 1 || pageSlots[2 + pageOffsets[pageTop]] == (uiFileId == 321 ? 273
						: 235))
						&& SoundPlayer.soundEnabled) {
					SoundPlayer.playSound(436);
					try {
						Thread.sleep(25L);
					} catch (Exception exception) {
					}
					busy = true;
				}
				if (pageSlots[2 + pageOffsets[pageTop]] == (uiFileId == 321 ? 261
						: 223)) {
					setFocus(uiFileId == 321 ? 266 : 228);
				}
				if (pageSlots[2 + pageOffsets[pageTop]] == 280) {
					setFocus(284);
				}
				if (pageSlots[2 + pageOffsets[pageTop]] == (uiFileId == 321 ? 267
						: 229)) {
					setFocus(uiFileId == 321 ? 272 : 234);
				}
				if (pageSlots[2 + pageOffsets[pageTop]] == 16) {
					setFocus(21);
				}
				if (pageSlots[2 + pageOffsets[pageTop]] == 22) {
					setFocus(27);
				}
			}
			if (levelLoading == 2) {
				SoundPlayer.playSound(pendingSound);
				levelLoading = 1;
			}
			bannersDirty = true;
			if (resumePending) {
				resumeCountdown = 2;
				resumePending = false;
			}
			break;
		}
		}
		// A state that has not been entered yet does not draw; only the banner strip is cleared.
		if (action == EV_DRAW && (stateStack[stateIndex] & 0x80000000) == 0) {
			if (bannersDirty) {
				resetClip();
				graphics.setColor(0);
				graphics.fillRect(0, 307, 240, 13);
			}
			return;
		}
		dispatchAction(stateStack[stateIndex] & 0x7fffffff, stackIndex, action);
		if (action == EV_UPDATE) {
			stateTicks++;
			// Action 5 can still fire here when the state's own update ran before the entered bit
			// was set.
			if ((stateStack[stateIndex] & 0x80000000) == 0) {
				stateStack[stateIndex] |= 0x80000000;
				stateTicks = 0;
				handleState(stackIndex, 5);
			}
		} else if (action == EV_DRAW && isBattleState() && bannersDirty) {
			resetClip();
			graphics.setColor(0);
			graphics.fillRect(0, 307, 240, 13);
		}
	}

    /**
     * Digit keys shift into cheatValue; from the fourth digit on, the last four are compared with
     * secretCodes. The code shows no effect for any of them, so a match only ends the entry and
     * leaves the code in cheatValue.
     */
    private static void handleCheatCode() {
        for (int digit = 0; digit < 10; digit++) {
            if (isKeyPressed(1 << digit)) {
                if (cheatRemaining < 0) {
                    cheatValue = 0;
                    cheatRemaining = 4;
                }
                cheatValue = cheatValue % 1000 * 10 + digit;
                if (cheatRemaining > 0) {
                    cheatRemaining--;
                }
                for (int i = 0; cheatRemaining == 0 && i < secretCodes.length; i++) {
                    if (cheatValue == secretCodes[i]) {
                        cheatRemaining = -1;
                    }
                }
            }
        }
    }

	// Hands the action to the handler of state id; index is the stack entry, which no handler needs.
	private static void dispatchAction(int id, int index, int action) {
		switch (id) {
		case 0: loadingScreen(action); break;
		case 1: menuScreen(action); break;
		case 2: runIgpScreen(action); break;
		case 3: handlePlacement(action); break;
		case 4: handleAimState(action); break;
		case 5: runCameraPan(action); break;
		case 6: runSideSwitch(action); break;
		case 8: handleAttackState(action); break;
		case 9: runTurnStep(action); break;
		case 10: updateResultScreen(action); break;
		case 11: updateSelectScreen(action); break;
		case 12: runCutscene(action); break;
		}
	}

    // Routes a menu callback id to its handler.
    private static void runCallback(int callbackId, int reserved, int value) {
        switch (callbackId) {
            case 0:
                onStartGame(value);
                return;
            case 1:
                onResumeGame(value);
                return;
            case 2:
                onOptions(value);
                return;
            case 3:
                onToggleSound(value);
                return;
            case 4:
                onHelp(value);
                return;
            case 5:
                onAbout(value);
                return;
            case 6:
                onExitRequest(value);
                return;
            case 8:
                onRestart(value);
                return;
            case 9:
                onMainMenu(value);
                return;
            case 10:
                onSurrender(value);
                return;
            case 11:
                onLanguage(value);
                return;
            case 12:
                onSaveGame(value);
                break;
            default:
                break;
        }
    }

    private static void onStartGame(int value) {
        handleEvent(132, 0, value, 0);
        startPending = true;
    }

    // The saved battle if there is one, otherwise the next mission.
    private static void onResumeGame(int value) {
        onStartGame(65534);
    }

    private static void onOptions(int value) {
        pushPage(value);
    }

    private static void onToggleSound(int value) {
        saveData[0] = SoundPlayer.soundEnabled ? 0 : 1;
        applySaveValue(0);
    }

    private static void onHelp(int value) {
        pushPage(value);
    }

    private static void onAbout(int value) {
        pushPage(value);
    }

    private static void onExitRequest(int value) {
        handleEvent(134, 0, value, 0);
    }

    // Ships are set up again; a mission record then puts its own fleets back.
    private static void onRestart(int value) {
        hidePauseScreen(true);
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < unitCounts[side]; slot++) {
                initShip(side, slot);
            }
        }
        loadStageState(levelIndex, false);
        startBattleLoading();
    }

    private static void onMainMenu(int value) {
        writeSaveFile();
        hidePauseScreen(true);
        enterMenuState();
    }

    private static void onSurrender(int value) {
        hidePauseScreen(true);
        endBattle(enemySide);
    }

    private static void onLanguage(int value) {
        saveData[1] = value;
        applySaveValue(1);
    }

    private static void onSaveGame(int value) {
        handleEvent(133, 0, value, 0);
    }

    // Linear congruential generator.
    private static int nextRandom(int bound) {
        randomSeed = 1664525 * randomSeed + 1013904223;
        return (randomSeed >>> 16) % bound;
    }

    /**
     * Both ends are inclusive. For example, min 2 and max 5 call nextRandom(4), which gives 0..3,
     * and the result is 2..5.
     */
    private static int randomRange(int min, int max) {
        return nextRandom(max + 1 - min) + min;
    }

    // Second generator with its own seed.
    private static int nextAltRandom(int bound) {
        altRandomSeed = 1664525 * altRandomSeed + 1013904223;
        return (altRandomSeed >>> 16) % bound;
    }

    private static int altRandomRange(int min, int max) {
        return nextAltRandom(max + 1 - min) + min;
    }

    // Expands %c (cursor cell), %l, %o, %s (target ship name) and %t (last shot cell); "%%" gives '%'.
    // Each inserted value is wrapped in 1,0 marker bytes.
    private static byte[] formatText(byte[] text) {
        int length = 0;
        int expanded = 0;
        for (int pos = 0; pos < text.length; pos++) {
            byte ch;
            if ((ch = text[pos]) == 37) {
                pos++;
                ch = text[pos];
                expanded = 1;
                if (ch != 37) {
                    formatBuffer[length++] = 1;
                    formatBuffer[length++] = 0;
                    switch (ch) {
                        case 99:
                            // Cell label is a row letter, a dash and a 1-based column. For
                            // example, cursorY 2 and cursorX 9 give "C-10": 'C', '-', then '1'
                            // because x >= 9, then (9 + 1) % 10 = 0, giving '0'.
                            formatBuffer[length++] = (byte) (65 + cursorY);
                            formatBuffer[length++] = 45;
                            if (cursorX >= 9) {
                                formatBuffer[length++] = 49;
                            }
                            formatBuffer[length++] = (byte) (48 + (cursorX + 1) % 10);
                            break;
                        case 108:
                            formatBuffer[length++] = (byte) (48 + shipsAlive[playerSide]);
                            break;
                        case 111:
                            formatBuffer[length++] = (byte) (48 + shipsAlive[enemySide]);
                            break;
                        case 115:
                            if (lastSunkShip != null) {
                                // The ship type indexes unitStats, which has 12 shorts per type.
                                // Entry 0 is the text id of the type's name.
                                byte[] name = getText(unitStats[lastSunkShip[1] * 12]);
                                for (int index = 0; index < name.length; index++) {
                                    formatBuffer[length++] = name[index];
                                }
                            }
                            break;
                        case 116:
                            formatBuffer[length++] = (byte) (65 + hintCellY[turnSide]);
                            formatBuffer[length++] = 45;
                            if (hintCellX[turnSide] >= 9) {
                                formatBuffer[length++] = 49;
                            }
                            formatBuffer[length++] = (byte) (48 + (hintCellX[turnSide] + 1) % 10);
                            break;
                        default:
                            break;
                    }
                    formatBuffer[length++] = 1;
                    formatBuffer[length++] = 0;
                    continue;
                }
            }
            formatBuffer[length++] = ch;
        }
        // Without any '%' the caller's own array comes back, so callers must not modify the result
        // in place.
        if (expanded != 0) {
            byte[] result = new byte[length];
            System.arraycopy(formatBuffer, 0, result, 0, result.length);
            return result;
        }
        return text;
    }

    private static void clearCellMaps() {
        for (int side = 0; side < shotMaps.length; side++) {
            for (int cell = 0; cell < shotMaps[side].length; cell++) {
                shotMaps[side][cell] = -1;
            }
        }
    }

    // Ship record: [0] slot, [1] type, [2] x, [3] y, [4] direction, [5] state, [6] type stat 4, [8] flags.
    private static void initShip(int side, int slot) {
        // The stat index 12 * type + k is used everywhere. Entry 3 is the ship length in segments.
        byte[] ship;
        (ship = unitList[side][slot])[0] = (byte) slot;
        ship[1] = unitTypes[side][slot];
        ship[2] = 0;
        ship[3] = 0;
        ship[4] = 0;
        ship[6] = (byte) unitStats[ship[1] * 12 + 4];
        // A state of -5 keeps the ship out of findShipAt, which only sees ships with state >= -3,
        // until the state is raised.
        ship[5] = -5;
        ship[7] = 0;
        ship[8] = 0;
        ship[9] = 0;
        ship[10] = 0;
        short shipLength = unitStats[ship[1] * 12 + 3];
        for (int segment = 0; segment < shipLength; segment++) {
            // Only the first `length` segments are reset, so arrays for longer types keep their
            // old values past that point.
            cellStates[side][ship[0]][segment] = 0;
            cellHealth[side][ship[0]][segment] = 100;
        }
        if (ship[1] == 16 || ship[1] == 8 || ship[1] == 10 || ship[1] == 9 || ship[1] == 17 || ship[1] == 18 || ship[1] == 12
                || ship[1] == 11) {
            // Flag bit 1 marks these types. hoverShip shows ships with this bit, and
            // pickRandomShipWithFlag can select only them.
            ship[8] |= 1;
        }
    }

    private static boolean isBonusCrate(byte[] ship) {
        switch (ship[1]) {
            case 19:
            case 20:
            case 21:
            case 22:
                return true;
            default:
                return false;
        }
    }

    private static void startBattleLoading() {
        loadMode = 1;
        changeState(0, true);
    }

    private static boolean isBattleState() {
        // The top bit of a command entry is masked off before the id is compared.
        int command = stateStack[stateIndex] & 0x7fffffff;
        if (3 <= command && command <= 12) {
            return true;
        }
        return false;
    }

    private static boolean isCampaignMission() {
        if (levelIndex >= 0 && levelIndex < 19) {
            return true;
        }
        return false;
    }

    private static void enterMenuState() {
        resultShown = true;
        changeState(1, true);
        if (pageTop != 65535) {
            markAllPagesDirty();
        }
    }

    private static void updateTurn() {
        updateControl();
        moveCameraToCursor();
    }

    // State 3, fleet placement, set up on the push so that a fleet placed at once hands over
    // before any update. nextSide keeps the side that fires first while the placing sides take
    // turns.
    private static void handlePlacement(int action) {
        if (action == 0) {
            nextSide = turnSide;
            cursorVisible = true;
            nextPlacement();
        } else if (action == EV_UPDATE) {
            // While the tutorial runs and no hint is shown, steps 1 and 3 (FIRE refused by
            // handleCommand) go on to the next step; every other step shows its hint again.
            if (tutorialStep != 65535 && activeScript == -1) {
                if (tutorialStep == 1 || tutorialStep == 3) {
                    nextTutorialStep();
                } else {
                    showTutorialScript();
                }
            }
            // With no ship held the peer's fleet is still awaited.
            if (movingShipIndex == -1) {
                nextPlacement();
                return;
            }
            updateTurn();
            if (movingShipIndex != -1 && (unitList[turnSide][movingShipIndex][2] != cursorX || unitList[turnSide][movingShipIndex][3] != cursorY)) {
                holdShip(unitList[turnSide][movingShipIndex], true);
            }
        } else if (action == EV_DRAW) {
            drawFrame();
        }
    }

    // Holds the first ship still off the board (state -5) of a side played on this phone. The AI's
    // ships and those with a stage position (flag 4) drop at once; the peer's come as message 3.
    // When none is left the first side's turn starts.
    private static void nextPlacement() {
        movingShipIndex = -1;
        controlMode = -1;
        boolean waiting = false;
        for (int n = 0; n < 2; n++) {
            turnSide = n == 0 ? nextSide : 1 - nextSide;
            int mode = computeControlMode();
            for (int i = 0; i < unitCounts[turnSide]; i++) {
                byte[] ship = unitList[turnSide][i];
                if (ship[5] != -5) {
                    continue;
                }
                if (mode == 2) {
                    waiting = true;
                } else if (mode == 0 && (ship[8] & 4) == 0) {
                    movingShipIndex = i;
                    viewSide = turnSide;
                    controlMode = 0;
                    ship[5] = -4;
                    holdShip(ship, false);
                    return;
                } else {
                    if ((ship[8] & 4) == 0) {
                        do {
                            ship[2] = (byte) nextRandom(mapWidth);
                            ship[3] = (byte) nextRandom(mapHeight);
                            ship[4] = (byte) nextRandom(4);
                        } while (!canPlace(turnSide, ship));
                    }
                    dropShip(ship, true);
                }
            }
        }
        turnSide = nextSide;
        if (!waiting) {
            changeState(4, true);
            writeKeepTurnCommand();
        }
    }

    // The held ship is the last of its side's draw list; it follows the cursor.
    private static void holdShip(byte[] ship, boolean listed) {
        boolean drawn = unitSprites[turnSide][ship[1]] != null;
        if (listed && drawn) {
            removeLastUnit(turnSide);
            rebuildQueue(turnSide);
            redrawShipTiles(turnSide, ship, 7);
        }
        ship[2] = (byte) cursorX;
        ship[3] = (byte) cursorY;
        if (drawn) {
            addUnit(turnSide, ship);
            rebuildQueue(turnSide);
            redrawShipTiles(turnSide, ship, 7);
        }
    }

    // Every segment must lie on the board, on no placed ship and beside none: the hits of touching
    // ships could close a square, which findPath (the AI's aim) goes round without end.
    private static boolean canPlace(int side, byte[] ship) {
        for (int i = 0; i < unitStats[ship[1] * 12 + 3]; i++) {
            int x = ship[2] + dirX[ship[4]] * i;
            int y = ship[3] + dirY[ship[4]] * i;
            if (!isInside(x, y) || findShipAt(side, x, y) != null) {
                return false;
            }
            for (int d = 0; d < 4; d++) {
                if (findShipAt(side, x + dirX[d], y + dirY[d]) != null) {
                    return false;
                }
            }
        }
        return true;
    }

    // A placed ship's state is its count of intact segments.
    private static void dropShip(byte[] ship, boolean add) {
        ship[5] = (byte) countIntactCells(turnSide, ship);
        if (unitSprites[turnSide][ship[1]] != null) {
            if (add) {
                addUnit(turnSide, ship);
            }
            rebuildQueue(turnSide);
            redrawShipTiles(turnSide, ship, 7);
        }
        rebuildUnitSpriteFrames(turnSide, ship);
    }

    // Returns the index of the ship segment lying on the given cell, or -1.
    private static int getSegmentIndex(byte[] ship, int x, int y) {
        int cellX = ship[2];
        int cellY = ship[3];
        byte stepX = dirX[ship[4]];
        byte stepY = dirY[ship[4]];
        short shipLength = unitStats[ship[1] * 12 + 3];
        for (int segment = 0; segment < shipLength; segment++) {
            if (x == cellX && y == cellY) {
                return segment;
            }
            cellX += stepX;
            cellY += stepY;
        }
        return -1;
    }

    private static byte[] findShipAt(int side, int x, int y) {
        byte[][] fleet = unitList[side];
        byte count = unitCounts[side];
        for (int slot = 0; slot < count; slot++) {
            byte[] ship;
            // Ships below state -3 are ignored, so placed but inactive ships cannot be found or
            // hit.
            if ((ship = fleet[slot])[5] >= -3 && getSegmentIndex(ship, x, y) != -1) {
                return ship;
            }
        }
        return null;
    }

    // Stores the screen position of the ship's middle in screenX/screenY.
    private static void computeShipCenter(int side, byte[] ship) {
        setIsoOriginOffset(side, ship[2], ship[3]);
        int startX = screenX + 16;
        int startY = screenY;
        setIsoOriginOffset(side, ship[2] + dirX[ship[4]] * (unitStats[ship[1] * 12 + 3] - 1), ship[3] + dirY[ship[4]] * (unitStats[ship[1] * 12 + 3] - 1));
        int endX = screenX + 16;
        int endY = screenY;
        screenX = (startX + endX) / 2;
        screenY = (startY + endY) / 2;
    }

    // FIRE closes an open event panel and skips on the hot-seat screen (handleState), so it aims nothing then.
    private static boolean isInputAllowed() {
        return activeEvent == -1 && !hotSeatHandover;
    }

    // Hints 0, 1 (FIRE on a used crate shows its text, handleCommand) and 5 use the soft-key modes of the same number.
    private static void showHint(int hint) {
        currentHint = hint;
        setMode(hint);
    }

    private static void handlePlayerInput() {
        int deltaX = 0;
        int deltaY = 0;
        if (isInputAllowed()) {
            // Command keys take priority; when they are pressed, no cursor movement happens this
            // frame.
            if (isKeyPressed(393248)) {
                handleCommand();
                return;
            }
            if (isKeyPressed(1)) {
                // Bit 0x100 enables specials and bit 0x80 blocks them. A special is only available
                // with a full charge of 6, which is the same cap used in resetShipFlags.
                if ((gameFlags & 0x100) != 0 && (gameFlags & 0x80) == 0 && specialCharge[turnSide] == 6) {
                    if (specialAttack == -1) {
                        SoundPlayer.playSound(426);
                        showUnitSelect();
                        if (tutorialStep == 9) {
                            nextTutorialStep();
                            return;
                        }
                    } else if (tutorialStep != 10) {
                        selectUnit(null);
                        cursorVisible = true;
                        selectedMenuItem = -1;
                        SoundPlayer.playSound(425);
                        showHint(0);
                        return;
                    }
                }
            } else if (tutorialStep != 6) {
                // settings[4] selects one of the KEY_LAYOUTS rows and must be 0..2. Each direction
                // accepts its primary mask or its alternative mask.
                if (isKeyPressed(KEY_LAYOUTS[saveData[4]][0] | KEY_LAYOUTS[saveData[4]][4])) {
                    SoundPlayer.playSound(429);
                    deltaX = 1;
                } else if (isKeyPressed(KEY_LAYOUTS[saveData[4]][1] | KEY_LAYOUTS[saveData[4]][5])) {
                    SoundPlayer.playSound(429);
                    deltaY = -1;
                } else if (isKeyPressed(KEY_LAYOUTS[saveData[4]][2] | KEY_LAYOUTS[saveData[4]][6])) {
                    SoundPlayer.playSound(429);
                    deltaX = -1;
                } else if (isKeyPressed(KEY_LAYOUTS[saveData[4]][3] | KEY_LAYOUTS[saveData[4]][7])) {
                    SoundPlayer.playSound(429);
                    deltaY = 1;
                }
                int newX = cursorX + deltaX;
                int newY = cursorY + deltaY;
                // Moves that leave the grid are dropped whole, so the cursor never leaves the
                // board.
                if (isInside(newX, newY)) {
                    cursorX = newX;
                    cursorY = newY;
                    if (deltaX != 0 || deltaY != 0) {
                        if (tutorialStep == 0) {
                            nextTutorialStep();
                        }
                        if (tutorialStep == 5 && cursorX == hintCellX[turnSide] && cursorY == hintCellY[turnSide]) {
                            nextTutorialStep();
                        }
                    }
                    // The cursor is mirrored to the peer only while aiming at the opponent's
                    // board.
                    if (netLink != null && netLink.connection != null && viewSide == 1 - turnSide) {
                        netLink.sendCursor(cursorX, cursorY);
                    }
                    // Hover tracking is skipped while a ship is being moved.
                    if (movingShipIndex == -1) {
                        byte[] ship = findShipAt(viewSide, cursorX, cursorY);
                        if (currentHint == 1 && pageTop == 65535) {
                            showHint(0);
                        }
                        if (ship != null) {
                            hoverShip(ship);
                        } else {
                            clearHoveredShip();
                        }
                    }
                    cursorValid = canTargetCell(cursorX, cursorY);
                }
            }
        }
    }

    private static void handleAiTurn() {
        stepMove();
    }

    private static void handleRemoteTurn() {
        // A value of -1 in either coordinate means no remote cursor update is waiting. Both are
        // reset after use, so each update is applied once.
        if (pendingCursorX != -1 && pendingCursorY != -1) {
            cursorX = pendingCursorX;
            cursorY = pendingCursorY;
            cursorValid = canTargetCell(cursorX, cursorY);
            pendingCursorY = -1;
            pendingCursorX = -1;
        }
        // The fire flag is read after the cursor update, so a remote shot lands on the newly
        // received cell.
        if (remoteFirePending) {
            remoteFirePending = false;
            toggleTarget(cursorX, cursorY);
        }
    }

    private static void updateControl() {
        if (replayMode) {
            // The replay entry for this action is sideTurns + targetsToPick - 1. The replay data
            // is released once its last entry has been consumed.
            int index = sideTurns[turnSide] + targetsToPick - 1;
            if (replayLength > index) {
                shotPending = true;
                nextShotX = replayX[index];
                nextShotY = replayY[index];
                cursorX = nextShotX;
                cursorY = nextShotY;
                if (index == replayLength - 1) {
                    replayData = null;
                }
            }
        }
        // A queued shot is fired before any control handler runs and uses up this frame.
        if (shotPending) {
            shotPending = false;
            toggleTarget(nextShotX, nextShotY);
            return;
        }
        switch (controlMode) {
            case 0:
                handlePlayerInput();
                return;
            case 1:
                handleAiTurn();
                return;
            case 2:
                handleRemoteTurn();
                break;
            default:
                break;
        }
    }

    private static void hoverShip(byte[] ship) {
        if (ship != hoveredShip) {
            clearHoveredShip();
            switch (ship[1]) {
                case 8:
                    if ((saveData[20] & 1) == 0) {
                        showScript(50);
                        saveData[20] |= 1;
                    }
                    hoveredShip = ship;
                    return;
                case 9:
                case 10:
                case 11:
                case 12:
                    hoveredShip = ship;
                    return;
                case 19:
                case 20:
                case 21:
                case 22:
                    // An unused special ship only shows a hint, and only when no event is active
                    // and no special is armed.
                    if (ship[5] <= 0 && pageTop == 65535 && currentHint != 1 && specialAttack == -1) {
                        showHint(1);
                        return;
                    }
                    break;
                default:
                    if (unitStats[ship[1] * 12 + 6] == 1
                            && ((ship[8] & 1) != 0 || (gameFlags & 8) == 0 && ((gameFlags & 0x40) != 0 || viewSide == turnSide))) {
                        hoveredShip = ship;
                        hoveredShipName = getText(unitStats[hoveredShip[1] * 12]);
                        // The shift parses as 30 << ((1 - turnSide) << 3). With turnSide 0
                        // this marks bits 1..4 of the second byte (30 << 8). With turnSide 1 it
                        // marks bits 1..4 of the low byte.
                        dirtyMask |= redrawMask |= 30 << (1 - turnSide << 3);
                    }
                    break;
            }
        }
    }

    private static void clearHoveredShip() {
        if (hoveredShip != null) {
            hoveredShip = null;
            hoveredShipName = null;
            dirtyMask |= redrawMask |= 30 << (1 - turnSide << 3);
        }
    }

    private static int getCellValue(int side, int x, int y) {
        byte value;
        // Empty cells hold -1. Otherwise only the low 3 bits carry the value, so higher bits are
        // stripped.
        if ((value = shotMaps[side][y * mapWidth + x]) != -1) {
            return value & 7;
        }
        return -1;
    }

    private static void handleCommand() {
        switch (stateStack[stateIndex] & 0x7fffffff) {
            case 3:
                if (tutorialStep >= 2 && tutorialStep != 3) {
                    confirmPlacement();
                    if (tutorialStep == 2) {
                        showHint(5);
                        nextTutorialStep();
                        return;
                    }
                }
                break;
            case 4:
                if (tutorialStep >= 6 && tutorialStep != 9) {
                    if (currentHint == 1) {
                        byte[] ship;
                        if ((ship = findShipAt(viewSide, cursorX, cursorY)) != null) {
                            switch (ship[1]) {
                                case 19:
                                    enqueueAndPump(31, 423);
                                    return;
                                case 20:
                                    enqueueAndPump(32, 423);
                                    return;
                                case 21:
                                    enqueueAndPump(33, 423);
                                    return;
                                case 22:
                                    enqueueAndPump(34, 423);
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    // Firing at the opponent's board also notifies the peer before the shot
                    // resolves locally.
                    if (viewSide == 1 - turnSide) {
                        if (netLink != null && netLink.connection != null) {
                            netLink.sendFire();
                        }
                        toggleTarget(cursorX, cursorY);
                        return;
                    }
                    if ((gameFlags & 2) == 0 && turnSide != playerSide || (stateStack[stateIndex] & 0x7fffffff) != 4) {
                        break;
                    }
                    selectShipAtCursor();
                }
                break;
            default:
                break;
        }
    }

    // Drops the held ship where it is valid (the cells paintEntity does not mark), then holds the next.
    private static void confirmPlacement() {
        byte[] ship = unitList[turnSide][movingShipIndex];
        if (!canPlace(turnSide, ship)) {
            SoundPlayer.playSound(425);
            return;
        }
        SoundPlayer.playSound(426);
        dropShip(ship, false);
        if (netLink != null && netLink.connection != null) {
            netLink.sendShipPlaced(ship[0], ship);
        }
        nextPlacement();
    }

    // FIRE on an own ship during the own turn makes it the ship that fires (startAttackState's attacker).
    private static void selectShipAtCursor() {
        byte[] ship = findShipAt(viewSide, cursorX, cursorY);
        if (ship != null && ship[5] > 0 && unitStats[ship[1] * 12 + 6] == 1) {
            SoundPlayer.playSound(426);
            selectedUnit = ship;
        }
    }

    private static void centerCameraOnCell(int side, int x, int y) {
        setIsoOriginOffset(side, x, y);
        cameraX = screenX + 16;
        cameraY = screenY;
    }

    // Keeps the camera x within the side's board; centres it when the board is narrower than the view.
    private static int clampCameraX(int side, int x) {
        int originX;
        int minX = (originX = boardOrigins[side << 1]) + 120;
        int maxX;
        if ((maxX = originX + mapHeight * 16 + mapWidth * 16 - 120) < minX) {
            x = maxX + minX >> 1;
        } else if (x < minX) {
            x = minX;
        } else if (x > maxX) {
            x = maxX;
        }
        return x;
    }

    private static int clampCameraY(int side, int y) {
        int originY;
        // Same rule as clampCameraX, vertically. Both bounds shift by bannerHeight.
        int minY = (originY = boardOrigins[(side << 1) + 1]) - (mapWidth << 3) - 50 + (viewHeight >> 1) + bannerHeight;
        int maxY;
        if ((maxY = originY + (mapHeight << 3) + 25 - (viewHeight >> 1) + bannerHeight) < minY) {
            y = maxY + minY >> 1;
        } else if (y < minY) {
            y = minY;
        } else if (y > maxY) {
            y = maxY;
        }
        return y;
    }

    private static void computeCursorPosition() {
        setIsoOriginOffset(viewSide, cursorX, cursorY);
        screenX += 16;
        // Special 4 shifts the aim point by a different amount on each side.
        if (specialAttack == 4) {
            if (viewSide == 0) {
                screenX -= 16;
                screenY -= 16;
                return;
            }
            screenX += 32;
            screenY += 8;
        }
    }

    private static void moveCameraToCursor() {
        computeCursorPosition();
        stepCamera(1, 4, clampCameraX(viewSide, screenX), clampCameraY(viewSide, screenY));
    }

    // Moves the camera a fraction of the way to the target; returns true once it is there.
    private static boolean stepCamera(int numerator, int denominator, int destX, int destY) {
        if (cameraX == destX && cameraY == destY) {
            return true;
        }
        cameraMoving = true;
        int previousX = cameraX;
        int previousY = cameraY;
        int distanceX = destX - cameraX;
        int distanceY = destY - cameraY;
        cameraX += distanceX * numerator / denominator;
        cameraY += distanceY * numerator / denominator;
        if (cameraX == previousX) {
            cameraX += distanceX >> 1;
            if (cameraX == previousX) {
                cameraX += distanceX;
            }
        }
        if (cameraY == previousY) {
            cameraY += distanceY >> 1;
            if (cameraY == previousY) {
                cameraY += distanceY;
            }
        }
        return false;
    }

    private static void resetShipFlags(int side) {
        byte count = unitCounts[side];
        for (int slot = 0; slot < count; slot++) {
            unitList[side][slot][8] &= ~2;
            if ((gameFlags & 0x100) != 0) {
                specialCharge[side] += 0;
                if (specialCharge[side] > 6) {
                    specialCharge[side] = 6;
                }
            }
        }
    }

    private static void startTurn() {
        if (fixedActions == 0) {
            // A nonzero fixedActions overrides the per-side action count.
            volleySize = targetsToPick = shipsAlive[turnSide];
        } else {
            volleySize = targetsToPick = fixedActions;
        }
        controlMode = computeControlMode();
        lastHitX = -1;
        lastHitY = -1;
        specialAttack = -1;
        selectedUnit = null;
        if (controlMode == 1) {
            startMove();
        }
        // The bonus applies only to the player side when rule bit 2 is clear. It also needs at
        // least five turns with no shot yet, no replay, and misses with all of the last five shots
        // (countMisses(turnSide, 5)).
        if ((gameFlags & 2) == 0 && ((gameFlags & 2) != 0 || turnSide == playerSide) && sideTurns[turnSide] >= 5 && hintCellX[turnSide] == -1 && !replayMode && countMisses(turnSide, 5) == 5) {
            pickHintTarget();
            showScript(36 + nextAltRandom(2));
        }
        turnStarted = true;
    }

    private static void processEffects(int side) {
        byte[][] fleet = unitList[side];
        byte count = unitCounts[side];
        if (fireSpreadPending) {
            // The three passes run over all ships in order. Targets are collected before fire
            // spreads, and new fires become burning only after spreading. As a result, a freshly
            // ignited segment neither burns nor spreads in the same round.
            targetCount = 0;
            for (int pass = 0; pass < 3; pass++) {
                for (int slot = 0; slot < count; slot++) {
                    processBurningSegments(side, fleet[slot], pass);
                }
            }
            if (targetCount > 0) {
                specialAttack = 10;
                volleySize = targetCount;
                startResolveStep();
                startAttackState();
                panToTargets();
                fireSpreadPending = false;
            }
        }
        for (int slot = 0; slot < count; slot++) {
            if ((gameFlags & 0x100) != 0) {
                specialCharge[side] += 0;
                if (specialCharge[side] > 6) {
                    specialCharge[side] = 6;
                }
            }
            // Each raid needs a type-10 ship. The do-while retries until canTargetCell accepts a
            // cell, so at least one targetable cell must remain.
            if (raidPending && raidCount > 0 && fleet[slot][1] == 10) {
                fleet[slot][8] |= 8;
                specialAttack = 12;
                volleySize = 3;
                for (int target = 0; target < volleySize; target++) {
                    int randomX;
                    int randomY;
                    do {
                        randomX = nextRandom(mapWidth);
                        randomY = nextRandom(mapHeight);
                    } while (!canTargetCell(randomX, randomY));
                    targetX[target] = randomX;
                    targetY[target] = randomY;
                }
                startResolveStep();
                startAttackState();
                panToTargets();
                SoundPlayer.playSound(433);
                raidCount--;
                raidPending = false;
            }
        }
    }

    // Segment state bit 8 marks a segment catching fire, bit 0x10 a burning one.
    // Pass 0 collects targets, pass 1 spreads burning to neighbours, pass 2 turns new fires into burning ones.
    private static void processBurningSegments(int side, byte[] ship, int pass) {
        short shipLength = unitStats[ship[1] * 12 + 3];
        for (int segment = 0; segment < shipLength; segment++) {
            if ((cellStates[side][ship[0]][segment] & 8) != 0 || (cellStates[side][ship[0]][segment] & 0x10) != 0) {
                if (pass == 0) {
                    int cellX = ship[2] + dirX[ship[4]] * segment;
                    int cellY = ship[3] + dirY[ship[4]] * segment;
                    if (canTargetCell(cellX, cellY)) {
                        // targetCount grows with every burning segment, so targetX and targetY
                        // must be large enough to hold all of them.
                        targetX[targetCount] = cellX;
                        targetY[targetCount] = cellY;
                        targetCount++;
                    }
                } else if (pass == 1 && (cellStates[side][ship[0]][segment] & 0x10) != 0) {
                    // Only ships with a positive state spread fire.
                    if (ship[5] > 0) {
                        int cellX = ship[2] + dirX[ship[4]] * segment;
                        int cellY = ship[3] + dirY[ship[4]] * segment;
                        igniteCell(side, cellX - 1, cellY);
                        igniteCell(side, cellX + 1, cellY);
                        igniteCell(side, cellX, cellY - 1);
                        igniteCell(side, cellX, cellY + 1);
                    }
                } else if (pass == 2 && (cellStates[side][ship[0]][segment] & 8) != 0) {
                    cellStates[side][ship[0]][segment] |= 0x10;
                }
            }
        }
    }

    private static byte[] igniteCell(int side, int x, int y) {
        // The bounds check comes before canTargetCell, so neighbours off the board are ignored.
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && canTargetCell(x, y)) {
            byte[] ship;
            if ((ship = findShipAt(side, x, y)) != null) {
                int segment = getSegmentIndex(ship, x, y);
                // A segment that is already catching fire or burning is left unchanged, so
                // ignition never resets its state.
                if ((cellStates[side][ship[0]][segment] & 8) == 0 && (cellStates[side][ship[0]][segment] & 0x10) == 0) {
                    cellStates[side][ship[0]][segment] |= 8;
                }
            }
            return ship;
        }
        return null;
    }

    private static byte[] pickRandomShip(int side) {
        return pickRandomShipWithFlag(side, false);
    }

    // Picks a random living ship; with flaggedOnly set, only ships carrying flag bit 1.
    private static byte[] pickRandomShipWithFlag(int side, boolean flaggedOnly) {
        int candidates = 0;
        for (int slot = 0; slot < unitCounts[side]; slot++) {
            byte[] ship;
            if ((ship = unitList[side][slot])[5] > 0 && unitStats[ship[1] * 12 + 6] == 1 && (!flaggedOnly || (ship[8] & 1) != 0)) {
                candidates++;
            }
        }
        if (candidates > 0) {
            int remaining = nextRandom(candidates);
            for (int slot = 0; slot < unitCounts[side]; slot++) {
                byte[] ship;
                if ((ship = unitList[side][slot])[5] > 0 && unitStats[ship[1] * 12 + 6] == 1 && (!flaggedOnly || (ship[8] & 1) != 0)) {
                    int current = remaining;
                    remaining = current - 1;
                    if (current == 0) {
                        return ship;
                    }
                }
            }
        }
        return null;
    }

    private static int pickRandomSegment(int side, byte[] ship) {
        // ship[5] acts as the count of intact segments here. It must be positive and must match
        // the segments with health > 0.
        int remaining = nextRandom(ship[5]);
        short shipLength = unitStats[ship[1] * 12 + 3];
        for (int segment = 0; segment < shipLength; segment++) {
            if (cellHealth[side][ship[0]][segment] > 0) {
                int current = remaining;
                remaining = current - 1;
                if (current == 0) {
                    return segment;
                }
            }
        }
        return -1;
    }

    // Stores the cell of a random intact segment of a random ship in screenX/screenY.
    private static void pickRandomTarget(int side) {
        byte[] ship = pickRandomShip(side);
        int segment = pickRandomSegment(side, ship);
        screenX = ship[2] + dirX[ship[4]] * segment;
        screenY = ship[3] + dirY[ship[4]] * segment;
    }

    /**
     * Collects every cell that canTargetCell accepts and whose cellHealthAt for this side is at most
     * zero, then picks one of them through nextRandom; with no candidate it falls back to
     * moveRandomly.
     */
    private static void pickRandomTile(int side) {
        int count = 0;
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (canTargetCell(i, j) &&
                        cellHealthAt(side, i, j) <= 0) {
                    // Packs the cell into one byte: column in the high nibble, row in the low
                    // nibble, so only coordinates 0 to 15 survive; for example, column 3 and row 7
                    // pack to 0x37.
                    candidateCells[count++] =
                            (byte) ((i & 0xf) << 4 | j & 0xf);
                }
            }
        }
        if (count > 0) {
            int k = nextRandom(count);
            // Unpacks the nibbles written above; the mask after the shift stops a sign-extended
            // byte such as 0xF7 from producing a negative column.
            nextShotX = candidateCells[k] >> 4 & 0xf;
            nextShotY = candidateCells[k] & 0xf;
        } else {
            moveRandomly();
        }
    }

    private static void pickHintTarget() {
        pickRandomTarget(1 - turnSide);
        hintCellX[turnSide] = screenX;
        hintCellY[turnSide] = screenY;
    }

    private static void announceAchievement(int effectId) {
        enqueueAndPump(effectId, -1);
    }

    /**
     * Returns false at once unless flag 0x400 is set and the player side has at least one row.
     * Each of the 30 checks runs only while its bit in saveData[13] is still clear, so an
     * unlocked entry is never tested or announced again.
     */
    private static boolean unlockAchievements(boolean showMessage) {
        if ((gameFlags & 0x400) == 0) {
            return false;
        }
        int rowCount;
        if ((rowCount = shotLogLengths[playerSide]) <= 0) {
            return false;
        }
        byte lastRow;
        // Bits 3 to 7 of the last row byte hold a type number stored one higher, so a stored 1
        // gives type 0 and a stored 0 gives -1.
        int lastSpecial = (((lastRow = shotLog[playerSide][rowCount - 1]) & 0xf8) >> 3) - 1;
        int playerLost = countShips(playerSide) - shipsAlive[playerSide];
        int enemyTotal;
        int enemyLost = (enemyTotal = countShips(enemySide)) -
                shipsAlive[enemySide];
        // Integer percentage of flagged rows among the last rowCount rows; for example, 7 of 9 gives 77.
        int hitPercent = (countHits(playerSide, rowCount) * 100) / rowCount;
        int lastSank = (lastRow & 4) != 0 ? 1 : 0;
        int sinkStreak = countSinkStreak(playerSide);
        int hitStreak = countHitStreak(playerSide);
        int scoreDiff =
                initialOpenCells[playerSide] - pickCell(0);
        boolean anyUnlocked = false;
        for (int j = 0; j < 30; j++) {
            int mask = 1 << j;
            if ((saveData[13] & mask) != 0) {
                continue;
            }
            int achieved = 0;
            switch (j) {
                case 0:
                    achieved = lastSank;
                    break;
                case 1:
                    achieved = (activeOwner == playerSide) &&
                            (levelIndex == 1) ? 1 : 0;
                    break;
                case 2:
                    achieved = (rowCount == 1) && ((lastRow & 2) != 0) ? 1 : 0;
                    break;
                case 3:
                    achieved = sinkStreak >= 2 ? 1 : 0;
                    break;
                case 4:
                    achieved = sinkStreak >= 4 ? 1 : 0;
                    break;
                case 5:
                    achieved = sinkStreak >=
                            countShips(enemySide) ? 1 : 0;
                    break;
                case 6:
                    achieved = hitStreak >= 5 ? 1 : 0;
                    break;
                case 7:
                    achieved = hitStreak >= 10 ? 1 : 0;
                    break;
                case 8:
                    achieved = hitStreak >= 15 ? 1 : 0;
                    break;
                case 9:
                    // This divides by initialOpenCells[turnSide], not by the player side's count that
                    // scoreDiff is built from; a zero count there throws ArithmeticException.
                    achieved = (scoreDiff * 100) / initialOpenCells[turnSide] > 90
                            ? 1 : 0;
                    break;
                case 10:
                    achieved = (activeOwner == playerSide) && (playerLost == 3)
                            ? 1 : 0;
                    break;
                case 11:
                    achieved = (activeOwner == playerSide) && (playerLost == 2)
                            ? 1 : 0;
                    break;
                case 12:
                    achieved = (activeOwner == playerSide) && (playerLost == 1)
                            ? 1 : 0;
                    break;
                case 13:
                    achieved = (activeOwner == playerSide) && (playerLost == 0)
                            ? 1 : 0;
                    break;
                case 14:
                    achieved = (activeOwner == playerSide) &&
                            (enemyLost > enemyTotal / 2) &&
                            (hitPercent >= 60) && (hitPercent < 80) ? 1 : 0;
                    break;
                case 15:
                    achieved = (activeOwner == playerSide) &&
                            (enemyLost > enemyTotal / 2) &&
                            (hitPercent >= 80) && (hitPercent < 90) ? 1 : 0;
                    break;
                case 16:
                    achieved = (activeOwner == playerSide) &&
                            (enemyLost > enemyTotal / 2) &&
                            (hitPercent >= 90) ? 1 : 0;
                    break;
                case 17:
                    achieved = (activeOwner == playerSide) &&
                            (levelIndex == 6) ? 1 : 0;
                    break;
                case 18:
                    achieved = (activeOwner == playerSide) &&
                            (levelIndex == 12) ? 1 : 0;
                    break;
                case 19:
                    achieved = (activeOwner == playerSide) &&
                            (levelIndex == 18) ? 1 : 0;
                    break;
                case 20:
                    if (lastSpecial == 0) {
                        achieved = countSpecialHits(playerSide, 0) == 4
                                ? 1 : 0;
                    }
                    break;
                case 21:
                    if (lastSpecial == 1) {
                        achieved = countSpecialHits(playerSide, 1) == 4
                                ? 1 : 0;
                    }
                    break;
                case 22:
                    if (lastSpecial == 2) {
                        achieved = countSpecialHits(playerSide, 2) == 2
                                ? 1 : 0;
                    }
                    break;
                case 23:
                    if (lastSpecial == 3) {
                        achieved = countSpecialHits(playerSide, 3) == 4
                                ? 1 : 0;
                    }
                    break;
                case 24:
                    if (lastSpecial == 4) {
                        achieved = countSpecialHits(playerSide, 4) == 4
                                ? 1 : 0;
                    }
                    break;
                case 25:
                    if (lastSpecial == 5) {
                        achieved = countSpecialHits(playerSide, 5) == 2
                                ? 1 : 0;
                    }
                    break;
                case 26:
                    if (lastSpecial == 6) {
                        achieved = countSpecialHits(playerSide, 6) == 2
                                ? 1 : 0;
                    }
                    break;
                case 27:
                    if (lastSpecial == 7) {
                        achieved = countSpecialShots(playerSide, 7) == 4
                                ? 1 : 0;
                    }
                    break;
                case 28:
                    achieved = (specialUseCounts[0] >= 1) &&
                            (specialUseCounts[1] >= 1) &&
                            (specialUseCounts[2] >= 1) &&
                            (specialUseCounts[3] >= 1) &&
                            (specialUseCounts[4] >= 1) &&
                            (specialUseCounts[5] >= 1) &&
                            (specialUseCounts[6] >= 1) &&
                            (specialUseCounts[7] >= 1) ? 1 : 0;
                    break;
                case 29:
                    achieved = (specialUseCounts[0] >= 2) &&
                            (specialUseCounts[1] >= 2) &&
                            (specialUseCounts[2] >= 2) &&
                            (specialUseCounts[3] >= 2) &&
                            (specialUseCounts[4] >= 2) &&
                            (specialUseCounts[5] >= 2) &&
                            (specialUseCounts[6] >= 2) &&
                            (specialUseCounts[7] >= 2) ? 1 : 0;
                    break;
                default:
                    break;
            }
            if (achieved != 0) {
                achievementMask |= mask;
                // achievementMask gathers every bit set so far and is ORed in whole, so bits
                // raised on earlier calls are written to saveData[13] again.
                saveData[13] |= achievementMask;
                if (showMessage) {
                    // The achievement index j is passed as the effect id, and enqueueEvent drops
                    // ids up to 30 unless saveData[3] is 1.
                    announceAchievement(j);
                }
                anyUnlocked = true;
            }
        }
        return anyUnlocked;
    }

    private static void showObjective() {
        if (objectiveIndex < 0) {
            return;
        }
        // With no active event the entry goes through the queue. Otherwise the current head slot
        // is overwritten and loaded at once, without moving the head or the count.
        if (activeEvent == -1) {
            enqueueAndPump(43, 438);
            return;
        }
        eventQueueIds[eventQueueHead] = 43;
        eventQueueSounds[eventQueueHead] = 438;
        showEvent(eventQueueIds[eventQueueHead], eventQueueSounds[eventQueueHead]);
        setMode(2);
    }

    private static boolean announceMedal() {
        if (objectiveState == 1) {
            enqueueAndPump(missionObjectives[objectiveIndex][1], 423);
            objectiveState = 2;
            return true;
        }
        return false;
    }

    /**
     * Marks award selected only when it is the current level's award, nothing is pending yet, and
     * either flag bit 2 is set or the active side is the player's; it also records award in the bitfield
     * saveData[14].
     */
    private static void completeObjective(int award) {
        if ((objectiveIndex != award) || (objectiveState != 0) ||
                (((gameFlags & 2) == 0) && (turnSide != playerSide))) {
            return;
        }
        objectiveState = 1;
        saveData[14] |= 1 << award;
    }

    /**
     * Walks back over the last count rows of a side; a count larger than the row count makes the
     * index go negative and throws.
     */
    private static int countHits(int side, int count) {
        int hits = 0;
        for (int i = shotLogLengths[side] - 1; i >=
                shotLogLengths[side] - count; i--) {
            if ((shotLog[side][i] & 2) != 0) {
                hits++;
            }
        }
        return hits;
    }

    private static int countMisses(int side, int count) {
        int hits = 0;
        for (int i = shotLogLengths[side] - 1; i >=
                shotLogLengths[side] - count; i--) {
            // Reads the active side's rows while the bounds come from the side argument, so the
            // two row counts must agree for the indexes to stay valid.
            if ((shotLog[turnSide][i] & 1) != 0) {
                hits++;
            }
        }
        return hits;
    }

    private static int countSpecialShots(int side, int type) {
        int withTypeMatch = 0;
        for (int i = shotLogLengths[side] - 1; i >= 0; i--) {
            if ((((shotLog[side][i] & 0xf8) >> 3) - 1) == type) {
                withTypeMatch++;
            }
        }
        return withTypeMatch;
    }

    private static int countSpecialHits(int side, int type) {
        int withTypeFlag = 0;
        for (int i = shotLogLengths[side] - 1; i >= 0; i--) {
            if (((((shotLog[side][i] & 0xf8) >> 3) - 1) == type) &&
                    ((shotLog[side][i] & 2) != 0)) {
                withTypeFlag++;
            }
        }
        return withTypeFlag;
    }

    /**
     * Counts rows with bit 4 back from the newest row, stopping at the first row with bit 1; it
     * returns 0 when the newest row lacks bit 4. A side with no rows throws on the first read.
     */
    private static int countSinkStreak(int side) {
        int last = (shotLog[side][shotLogLengths[side] - 1] & 4) != 0 ? 1 : 0;
        int score = 0;
        if (last != 0) {
            score = 1;
            for (int i = shotLogLengths[side] - 2; i >= 0; i--) {
                if ((shotLog[side][i] & 1) != 0) {
                    break;
                }
                if ((shotLog[side][i] & 4) != 0) {
                    score++;
                }
            }
        }
        return score;
    }

    /**
     * Same streak rule as countSinkStreak, but it counts bit 2.
     */
    private static int countHitStreak(int side) {
        int last = (shotLog[side][shotLogLengths[side] - 1] & 2) != 0 ? 1 : 0;
        int score = 0;
        if (last != 0) {
            score = 1;
            for (int i = shotLogLengths[side] - 2; i >= 0; i--) {
                if ((shotLog[side][i] & 1) != 0) {
                    break;
                }
                if ((shotLog[side][i] & 2) != 0) {
                    score++;
                }
            }
        }
        return score;
    }

    private static int computeRatio(int side, int factor) {
        int total = 0;
        int count = 0;
        for (int i = 0; i < unitCounts[side]; i++) {
            byte ship[] = unitList[side][i];
            // unitStats holds 12 shorts per unit type; slot 6 equal to 1 marks an active unit and
            // slot 3 gives its cell count.
            if (unitStats[ship[1] * 12 + 6] == 1) {
                short size = unitStats[ship[1] * 12 + 3];
                total += size;
                byte health[] =
                        cellHealth[side][ship[0]];
                for (int j = 0; j < size; j++) {
                    if (health[j] > 0) {
                        count++;
                    }
                }
            }
        }
        // Scales the share of positive cells to factor, for example 3 of 12 with factor 100 gives
        // 25; it throws when no active unit adds any size.
        return (count * factor) / total;
    }

    private static int getDirection(int target) {
        int last = shotLogLengths[turnSide] - 1;
        // A side with no rows reads as unflagged instead of indexing at -1.
        int lastHit = last == -1 ? 0 :
                ((shotLog[turnSide][last] & 2) != 0 ? 1 : 0);
        if (target == turnSide) {
            return lastHit != 0 ? 3 : 4;
        }
        return lastHit != 0 ? 0 : 4;
    }

    private static int countShips(int side) {
        int count = 0;
        for (int i = 0; i < unitCounts[side]; i++) {
            if (unitStats[unitList[side]
                    [i][1] *
                    12 + 6] ==
                    1) {
                count++;
            }
        }
        return count;
    }

    private static void showScript(int phase) {
        activeScript = phase;
        scriptTicks = 0;
        loadScriptLine();
    }

    private static void showTutorialScript() {
        switch (tutorialStep) {
            case 0:
                if (saveData[4] == 2) {
                    showScript(62);
                } else {
                    showScript(61);
                }
                return;
            case 1:
                showScript(63);
                return;
            case 2:
                showScript(64);
                return;
            case 3:
                showScript(65);
                return;
            case 4:
                showScript(66);
                return;
            case 5:
                showScript(67);
                return;
            case 6:
                showScript(68);
                return;
            case 7:
                showScript(69);
                return;
            case 9:
                showScript(70);
                return;
            case 10:
                showScript(71);
                return;
            case 11:
                showScript(72);
                return;
            default:
                return;
        }
    }

    private static void nextTutorialStep() {
        tutorialStep++;
        showTutorialScript();
    }

    private static void loadScriptLine() {
        if (tutorialStep == 65535) {
        }
        // Each group of 36 frames takes one pair of entries: the speaker code, then the tile id.
        // Frame 80, for example, selects pair 2, which starts at index 4.
        int pairStart = scriptTicks / 36 << 1;
        int speaker = scriptData[activeScript][pairStart];
        // With flag bit 8 set and the enemy acting, the speaker codes are read the other way
        // round, so code 1 means the player and not code 0.
        if (((gameFlags & 0x08) != 0) && (turnSide == enemySide)) {
            speaker = speaker == 1 ? playerSide : enemySide;
        } else {
            speaker = speaker == 0 ? playerSide : enemySide;
        }
        byte text[] =
                formatText(getText(scriptData[activeScript][pairStart + 1]));
        speechLines[speaker] = text;
        fontSprites[0].wrapText(text, 198, true);
        // Each side owns 8 bits of the redraw masks, and value 6 sets bits 1 and 2 of that byte;
        // side 1 gives 0x600.
        dirtyMask |= redrawMask |= 6 << (speaker << 3);
    }

    private static void enqueueEvent(int id, int value) {
        // Ids up to 30 are dropped unless saveData[3] is 1.
        if (id <= 30) {
            if (saveData[3] != 1) {
                return;
            }
        }
        // The tail starts at -1, so the first entry lands in slot 0. Nothing guards against 20 or
        // more pending entries, which would overwrite unread slots.
        eventQueueTail = (eventQueueTail + 1) % 20;
        eventQueueIds[eventQueueTail] = id;
        eventQueueSounds[eventQueueTail] = value;
        queuedEvents++;
    }

    private static void enqueueAndPump(int id, int value) {
        enqueueEvent(id, value);
        pumpQueue();
    }

    private static void pumpQueue() {
        // Only one event is shown at a time; the next one is taken from the queue only after
        // activeEvent goes back to -1.
        if ((activeEvent == -1) && (queuedEvents > 0)) {
            dequeueEvent();
        }
    }

    private static void dequeueEvent() {
        // setMode must run after showEvent because setMode forces mode 2 whenever an event is
        // active.
        showEvent(eventQueueIds[eventQueueHead], eventQueueSounds[eventQueueHead]);
        queuedEvents--;
        eventQueueHead = (eventQueueHead + 1) % 20;
        setMode(2);
    }

    private static void clearQueue() {
        for (int i = 0; i < 20; i++) {
            eventQueueIds[i] = -1;
            eventQueueSounds[i] = -1;
        }
        eventQueueHead = 0;
        eventQueueTail = -1;
        queuedEvents = 0;
    }

    private static void showEvent(int eventIndex, int sfxId) {
        int previousEvent = activeEvent;
        int previousFrame = panelFrame;
        activeEvent = eventIndex;
        // The first event starts its cell animation from 0. When it replaces a running event it
        // starts at 6 and is locked.
        if (previousEvent == -1) {
            panelFrame = 0;
        } else {
            panelFrame = 6;
            cellLocked = true;
        }
        panelDuration = 96;
        panelHeight = 180;
        panelTitle = eventTable[activeEvent][0] == -1 ? null :
                formatText(getText(eventTable[activeEvent][0]));
        panelText = eventTable[activeEvent][1] == -1 ? null :
                formatText(getText(eventTable[activeEvent][1]));
        panelFooter = eventTable[activeEvent][2] == -1 ? null :
                formatText(getText(eventTable[activeEvent][2]));
        // Column 3 of the level entry selects a layout: 4 takes its text from the current level's
        // sprite ref, 8 uses a fixed large size, 5 and 6 size the box around a character sprite,
        // and 2 only locks it.
        if (eventTable[activeEvent][3] == 4) {
            panelFooter = getText(missionObjectives[objectiveIndex][0]);
        } else if (eventTable[activeEvent][3] == 8) {
            panelHeight = 321;
            panelDuration = 43200;
        } else if ((eventTable[activeEvent][3] == 5) ||
                (eventTable[activeEvent][3] == 6)) {
            int ownerSide = eventTable[activeEvent][3] == 5 ?
                    playerSide : activeOwner;
            int palette = ownerSide == playerSide ?
                    playerFaction : enemyFaction;
            int animation = eventTable[activeEvent][3] == 6 ?
                    (activeOwner == playerSide ?
                            playerFaction : enemyFaction) : 0;
            Sprite sprite =
                    getCommanderSprite(eventTable[activeEvent], palette);
            sprite.cacheAnimation(palette, animation);
            sprite.palette = palette;
            panelDuration = 6 + sprite.getAnimLength(animation) + 6;
            panelHeight = 141;
        } else if (eventTable[activeEvent][3] == 2) {
            cellLocked = true;
        }
        if (panelFooter != null) {
            fontSprites[0].wrapText(panelFooter, 236, true);
        }
        // The sound plays only when nothing was showing or the previous event had already started
        // animating, and only when sfxId is not -1.
        if (((previousEvent == -1) || (previousFrame > 0)) && (sfxId != -1)) {
            SoundPlayer.playSound(sfxId);
        }
        // Centres the box vertically on a 320-pixel screen; for example, height 180 gives 160 - 90
        // - 1 = 69.
        panelY = 160 - (panelHeight >> 1) - 1;
        panelSkip = false;
    }

    private static Sprite getCommanderSprite(short event[], int index) {
        // Used only for layout types 5 and 6, which map to rows 1 and 2 of cutSceneTable. Each row is
        // 17 ints wide, and the character index is added from slot 15.
        int row = 1 + (event[3] - 5);
        return cutSceneSprites[cutSceneTable[row * 17 + 15 + index] - minCutSceneSpriteId];
    }

    private static void setMode(int mode) {
        // While the player can act outside a replay, every mode except 4 is turned into 4. Any
        // active event then overrides that with 2.
        if (hotSeatHandover && (mode != 4) && (replayData == null)) {
            mode = 4;
            bannersDirty = true;
        }
        if (activeEvent != -1) {
            mode = 2;
            bannersDirty = true;
        }
        hudMode = mode;
        switch (mode) {
            case 1:
                setBannerIds(4364, 4354);
                return;
            case 2:
                if ((gameFlags & 4) != 0) {
                    setBannerIds(4364, -1);
                } else {
                    setBannerIds(4364, 4387);
                }
                return;
            case 3:
                setBannerIds(4364, 4385);
                return;
            case 4:
                setBannerIds(4364, 4387);
                return;
            case 5:
                setBannerIds(4364, -1);
                return;
            default:
                if ((activeEvent == -1) ||
                        (panelFrame >= panelDuration - 1)) {
                    if ((controlMode == 0) &&
                            (((stateStack[stateIndex] & 0x7fffffff) == 4) || ((stateStack[stateIndex] & 0x7fffffff) == 3))) {
                        if ((viewSide == turnSide) &&
                                ((stateStack[stateIndex] & 0x7fffffff) == 4)) {
                            setBannerIds(4364, 4381);
                        } else {
                            setBannerIds(4364, 4385);
                        }
                    } else {
                        setBannerIds(4364, -1);
                    }
                }
                return;
        }
    }

    private static Sprite loadSprite(int id) {
        return loadSpriteOptional(id, true);
    }

    private static Sprite loadSpriteOptional(int id, boolean cache) {
        return loadSpriteFromResource(id, 0, cache);
    }

    private static Sprite createSprite(byte data[], int palette, boolean cache) {
        Sprite sprite = new Sprite();
        sprite.load(data, 0);
        if (cache) {
            sprite.cachePalette(palette, 0, -1, -1);
            sprite.imageData = null;
        }
        sprite.palette = palette;
        return sprite;
    }

    private static Sprite loadSpriteFromResource(int id, int palette, boolean cache) {
        Sprite sprite = new Sprite();
        try {
            InputStream stream = openPackEntryStream(id);
            sprite.loadStream(stream, 0, frameCount);
            stream.close();
            // Collects garbage after each stream load to free memory before the next sprite. Any
            // failure while loading returns null, so callers must check for it.
            System.gc();
            if (cache) {
                sprite.cachePalette(palette, 0, -1, -1);
                sprite.imageData = null;
            }
            sprite.palette = palette;
        } catch (Exception e) {
            sprite = null;
        }
        System.gc();
        return sprite;
    }

    private static void clipToMap() {
        graphics.setClip(0, bannerHeight, 240, viewHeight);
    }

    private static void clipToTop() {
        graphics.setClip(0, 0, 240, bannerHeight);
    }

    private static void clipToBottom() {
        graphics.setClip(0, bannerHeight + viewHeight, 240, 29);
    }

    private static void resetClip() {
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Isometric projection with 32x16 tiles; for example, tile (2,1) gives screen offset (48, -8).
     */
    private static void setIsoOrigin(int isoX, int isoY) {
        screenX = 16 * isoX + 16 * isoY;
        screenY = -8 * isoX + 8 * isoY;
    }

    private static void setIsoOriginOffset(int side, int isoX, int isoY) {
        setIsoOrigin(isoX, isoY);
        screenX += boardOrigins[side << 1];
        screenY += boardOrigins[(side << 1) + 1];
    }

    private static void setScreenOrigin(int worldX, int worldY) {
        // Converts world coordinates to the screen so the camera point, offset by 3, lands at x
        // 120 and at the middle of the map area.
        GameCanvas.screenX = (worldX - (cameraX + shakeX + 3)) + 120;
        GameCanvas.screenY = (worldY - (cameraY + shakeY + 3)) + bannerHeight +
                (viewHeight >> 1);
    }

    private static void screenToIso(int side, int worldX, int worldY) {
        // Inverse of the projection above for one page. Integer division truncates toward zero, so
        // points left of or above the page origin round the wrong way.
        GameCanvas.screenX = ((worldX - boardOrigins[side << 1]) / 16 -
                (worldY - boardOrigins[(side << 1) + 1]) / 8) / 2;
        GameCanvas.screenY = ((worldY - boardOrigins[(side << 1) + 1]) / 8) +
                GameCanvas.screenX;
    }

    private static void drawSpriteAtIso(
            Sprite sprite,
            int frame,
            int side,
            int isoX,
            int isoY) {
        setIsoOriginOffset(side, isoX, isoY);
        drawSpriteAtScreen(sprite, frame, screenX, screenY);
    }

    private static void drawSpriteAtScreen(
            Sprite sprite,
            int frame,
            int worldX,
            int worldY) {
        setScreenOrigin(worldX, worldY);
        drawSprite(sprite, frame, GameCanvas.screenX, GameCanvas.screenY);
    }

    private static void drawSprite(Sprite sprite, int frame, int x, int y) {
        sprite.paintFrame(graphics, frame, x, y, 0, 0, 0);
    }

    private static void drawSpriteFrame(
            Sprite sprite,
            int animation,
            int frame,
            int x,
            int y) {
        sprite.paintAnimFrame(graphics, animation, frame, x, y, 0, 0, 0);
    }

    private static void drawSpriteTiled(
            Sprite sprite,
            int animation,
            int frame,
            int side,
            int isoX,
            int isoY) {
        setIsoOriginOffset(side, isoX, isoY);
        setScreenOrigin(screenX, screenY);
        sprite.paintAnimFrame(graphics, animation, frame, screenX, screenY, 0, 0, 0);
    }

    private static void drawSpriteAbsolute(
            Sprite sprite,
            int animation,
            int frame,
            int worldX,
            int worldY) {
        setScreenOrigin(worldX, worldY);
        sprite.paintAnimFrame(graphics, animation, frame, GameCanvas.screenX, GameCanvas.screenY, 0, 0, 0);
    }

    private static void setOffsetForDirection(int dir) {
        setIsoOrigin(dirX[dir], dirY[dir]);
    }

    /**
     * The painting order sets the overlap: lower layers, movers and tiles first, then markers and
     * effects on top. Side 1 is painted before side 0 in each pass.
     */
    private static void drawWorld() {
        drawPhase = 0;
        if (!paused) {
            updateShots();
        }
        clipToMap();
        // The map is drawn shifted down by the banner height plus 4. The closing translate must
        // undo exactly this so the HUD draws in screen space.
        graphics.translate(0, bannerHeight + 4);
        drawMapView();
        updateEntities(1);
        updateEntities(0);
        updateMovers(2);
        drawUnbufferedCells(false, 1);
        drawUnbufferedCells(false, 0);
        drawOverlays();
        updateMovers(1);
        drawGroundAttackEffects();
        // While a unit is being held in state 3, layer B is left out here because drawFrame paints
        // it again over the held unit.
        if (((stateStack[stateIndex] & 0x7fffffff) != 3) ||
                (movingShipIndex == -1) || dragging) {
            if (viewSide == 1) {
                paintEntities(1);
            } else {
                paintEntities(0);
            }
        }
        drawAirAttackEffects();
        drawUnbufferedCells(true, 1);
        drawUnbufferedCells(true, 0);
        paintEffects(1);
        paintEffects(0);
        if (!paused) {
            updateEffects();
        }
        drawEffects();
        drawTargetCursor();

        updateMovers(0);
        graphics.translate(0, - (bannerHeight + 4));
    }

    private static void drawFrame() {
        // The world is repainted only when no event box is open or the box has almost finished
        // opening; redrawWorld forces one repaint.
        boolean redraw = (activeEvent == -1) || (panelFrame >= panelDuration - 6);
        if (redraw || redrawWorld) {
            drawWorld();
            redrawWorld = false;
        }

        if (((stateStack[stateIndex] & 0x7fffffff) == 3) &&
                (movingShipIndex != -1) && !dragging) {
            byte unit[] =
                    unitList[turnSide][movingShipIndex];
            if (unitSprites[turnSide][unit[1]] != null) {
                graphics.translate(0, bannerHeight + 4);
                drawShipOutline(turnSide, unit);
                paintEntities(turnSide);
                paintEntity(turnSide, unit);
                graphics.translate(0, - (bannerHeight + 4));
            }
        }

        if (hotSeatHandover && (replayData == null)) {
            resetClip();
            if (redraw) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, bannerHeight);
                graphics.fillRect(0, bannerHeight + viewHeight, 240, 29);
                // (frameCounter & 4) is either 0 or 4, so this blinks the prompt on for 4 frames
                // and off for 4.
                if (!paused && ((frameCounter & 4) < 2)) {
                    fontSprites[2].palette = 1;
                    fontSprites[2].drawString(
                            graphics,
                            getText(12032),
                            238,
                            33,
                            10);
                }
            }
            updateEventPanel();
            // Marks every region dirty so the next normal render repaints everything after the
            // input overlay.
            redrawMask = 65535;
            dirtyMask = 65535;
            return;
        }
        drawHud();
    }

    // Shot-map cells with bit 8 stay out of the back buffer and are drawn here each frame: the
    // target picks and taken crates (kinds 4 and 3) over the ships, the other marks under them.
    private static void drawUnbufferedCells(boolean top, int side) {
        byte[] grid = shotMaps[1 - side];
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int cell = grid[y * mapWidth + x];
                if (cell != -1 && (cell & 8) != 0 && ((cell & 7) >= 3) == top) {
                    setIsoOriginOffset(side, x, y);
                    setScreenOrigin(screenX, screenY - 1);
                    drawCellObject(graphics, side, x, y, cell, screenX, screenY);
                }
            }
        }
    }

    // The attack effects' ground pass (phase bit 4) goes under the ships, their airborne pass
    // (phase bit 2) over them.
    private static void drawGroundAttackEffects() {
        for (int i = 0; i < shotEffectCount; i++) {
            updateAttackEffect(i, 4);
        }
    }

    private static void drawAirAttackEffects() {
        for (int i = 0; i < shotEffectCount; i++) {
            updateAttackEffect(i, 2);
        }
    }

    // The HUD after the world: side 1's strip at the top, side 0's at the bottom, each repainted
    // while its byte of the dirty masks is set (portrait, then the comment or the hovered ship's
    // name on the board being aimed at). Then the energy bars, the event panel, and the comment
    // moving to its next line every 36 frames until it ends.
    private static void drawHud() {
        for (int side = 0; side < 2; side++) {
            if (((redrawMask | dirtyMask) >> (side << 3) & 0xff) != 0) {
                int y = side == 0 ? bannerHeight + viewHeight : 0;
                if (side == 0) {
                    clipToBottom();
                } else {
                    clipToTop();
                }
                graphics.setColor(0);
                graphics.fillRect(0, y, 240, 29);
                Sprite portrait = portraitSprites[side == playerSide ? 0 : 1];
                if (portrait != null) {
                    portrait.paintAnimFrame(graphics, 0, 0, side == 0 ? 220 : 20, y + 14, 0, 0, 0);
                }
                if (activeScript != -1 && speechLines[side] != null) {
                    fontSprites[0].drawWrappedText(graphics, speechLines[side], side == 0 ? 2 : 42, y + 14, 6);
                } else if (hoveredShipName != null && side == 1 - turnSide) {
                    fontSprites[1].drawString(graphics, hoveredShipName, side == 0 ? 2 : 42, y + 14, 6);
                }
            }
        }
        redrawMask = 0;
        dirtyMask = 0;
        resetClip();
        if ((gameFlags & 0x100) != 0) {
            drawProgressBar(0);
            drawProgressBar(1);
        }
        updateEventPanel();
        if (activeScript != -1 && !paused && ++scriptTicks % 36 == 0) {
            if ((scriptTicks / 36 << 1) < scriptData[activeScript].length) {
                loadScriptLine();
            } else {
                activeScript = -1;
                speechLines[0] = null;
                speechLines[1] = null;
                dirtyMask |= redrawMask |= 0x606;
            }
        }
    }

    private static void drawMapView() {
        // Camera tile under the screen centre, with 32x16 tiles and the centre at (120, 160).
        int camX = ((cameraX + shakeX + 3) - 120) / 32;
        int camY = ((cameraY + shakeY + 3) - 160) / 16;
        if (cameraMoving) {
            refreshViewport(camX, camY);
            cameraMoving = false;
        }
        drawBackground();
    }

    private static void resetCamera() {
        // Whole-tile scroll derived from the loading offsets; animating makes the next
        // drawMapView rebuild the viewport.
        backBufferTileX = -backBufferWidth / 32;
        backBufferTileY = -backBufferHeight / 16;
        cameraMoving = true;
    }

    private static void refreshViewport(int newX, int newY) {
        int tilesW = backBufferWidth / 32;
        int tilesH = backBufferHeight / 16;
        int minX = newX;
        int maxX = newX;
        int minY = newY;
        int maxY = newY;

        // When the view moves, only the newly exposed strip of the wrapped back buffer is redrawn.
        // tilesW and tilesH are the buffer size in tiles (32x16 pixel tiles). Example: a
        // 256-pixel-wide buffer gives tilesW = 8.
        if (backBufferTileX < newX) {
            minX = backBufferTileX + tilesW;
            maxX = newX + tilesW;
            // A jump wider than the buffer is clamped to one buffer width, so no tile is drawn
            // twice into the same wrapped slot.
            if (minX < maxX - tilesW) minX = maxX - tilesW;
            // layerWidths[0] and layerHeights[0] are the tile width and height of the base layer, and
            // every range here is clipped to them.
            if (maxX > layerWidths[0]) maxX = layerWidths[0];
        } else if (newX < backBufferTileX) {
            maxX = backBufferTileX;
            minX = newX;
            if (maxX > minX + tilesW) maxX = minX + tilesW;
            if (minX < 0) minX = 0;
        }

        if (backBufferTileY < newY) {
            minY = backBufferTileY + tilesH;
            maxY = newY + tilesH;
            if (minY < maxY - tilesH) minY = maxY - tilesH;
            if (maxY > layerHeights[0]) maxY = layerHeights[0];
        } else if (newY < backBufferTileY) {
            maxY = backBufferTileY;
            minY = newY;
            if (maxY > minY + tilesH) maxY = minY + tilesH;
            if (minY < 0) minY = 0;
        }

        // Each layer bit is painted in turn over the whole exposed area, so terrain (1) is
        // finished before units (2) and the cursor (4) are drawn over it.
        for (int layer = 0; layer < 3; ++layer) {

            if (minX < maxX) {
                int yEnd = minY;
                if (minY > layerHeights[0]) yEnd = layerHeights[0];
                int yStart = newY;
                if (newY < 0) yStart = 0;
                for (int y = yStart; y < yEnd; ++y) {
                    fillTileRange(minX, maxX, y, 1 << layer);
                }
            }

            if (minY < maxY) {
                int xEnd = newX + tilesW;
                if (xEnd > layerWidths[0]) xEnd = layerWidths[0];
                for (int y = minY; y < maxY; ++y) {
                    fillTileRange(newX, xEnd, y, 1 << layer);
                }
            }

            if (minX < maxX) {
                int yEnd = newY + tilesH;
                if (yEnd > layerHeights[0]) yEnd = layerHeights[0];
                int yStart = maxY;
                if (maxY < 0) yStart = 0;
                for (int y = yStart; y < yEnd; ++y) {
                    fillTileRange(minX, maxX, y, 1 << layer);
                }
            }
        }

        // Saves the new origin so the next call only redraws the difference. Tiles are not redrawn
        // when the origin is unchanged.
        backBufferTileX = newX;
        backBufferTileY = newY;
    }

    // Calls drawTile for each cell of row y in [startX, endX).
    private static void fillTileRange(int startX, int endX, int y, int bit) {
        for (int x = startX; x < endX; ++x) {
            drawTile(x, y, bit);
        }
    }

    // Cells inside the map return the grid value; the cells one step outside the map edge return made-up border flags.
    private static int getCellFlags(byte[] grid, int x, int y) {
        // -1 means "nothing here". Callers skip -1, so it must never be a real grid byte that
        // matters.
        int result = -1;
        if (x >= 0 && x < mapWidth) {
            if (y >= 0 && y < mapHeight) {
                result = grid[y * mapWidth + x];
            } else if (y == -1) {
                // The border cells are built as kind 5, with the frame set to the coordinate along
                // the edge (bits 4..7). Bit 256 picks the frame set, and bit 512 marks the left or
                // top edge, which drawCellObject shifts by 20 pixels instead of 10. Example: x =
                // 3, y = -1 gives 0x30 | 5 | 0x300 = 0x335.
                result = x << 4 | 5 | 256 | 512;
            } else if (y == mapHeight) {
                result = x << 4 | 5 | 256;
            }
        } else if (y >= 0 && y < mapHeight) {
            if (x == -1) {
                result = y << 4 | 5 | 512;
            } else if (x == mapWidth) {
                result = y << 4 | 5;
            }
        }

        return result;
    }

    private static void drawCellObject(Graphics gfx, int side, int cellX, int cellY, int cell, int x, int y) {
        // Cell layout: bits 0..2 are the kind, bits 4..7 are the frame, bit 8 is set to 0 for the
        // frame set, and bit 9 is the wider x shift. Bit 3 (8) hides the cell and is tested by the
        // callers.
        int kind = cell & 7;
        int frame = (cell & 240) >> 4;
        if (kind == 5) {
            x += (cell & 512) != 0 ? 20 : 10;
            y -= 2;
            boardEdgeSprite.palette = boardEdgePalette;
            boardEdgeSprite.paintAnimFrame(gfx, (cell & 256) != 0 ? 0 : 1, frame, x, y, 0, 0, 0);
        } else {
            byte[] unit;
            if (kind == 4) {
                // The cursor uses its second frame set only while the other side is active and
                // flag 8 is clear.
                boolean alt = (turnSide != playerSide) && ((gameFlags & 8) == 0);
                cursorSprite.paintAnimFrame(gfx, alt ? 1 : 0, frame, x, y, 0, 0, 0);
            } else {
                switch (kind) {
                    case 0:
                        drawGradientBar(gfx, x, y - 8, 32, 16,
                                mapInfo[levelId * 31 + 13 + levelVariant],
                                mapInfo[levelId * 31 + 16 + levelVariant], 5);
                        break;
                    case 1:
                        if ((unit = findShipAt(side, cellX, cellY)) != null) {
                            // Unit state -1 and -3 get their own colour pair; every other state
                            // uses the normal pair at offsets 7/10.
                            if (unit[5] != -1 && unit[5] != -3) {
                                drawGradientBar(gfx, x, y - 8, 32, 16,
                                        mapInfo[levelId * 31 + 7 + levelVariant],
                                        mapInfo[levelId * 31 + 10 + levelVariant], 5);
                            } else {
                                drawGradientBar(gfx, x, y - 8, 32, 16,
                                        mapInfo[levelId * 31 + 19 + levelVariant],
                                        mapInfo[levelId * 31 + 22 + levelVariant], 5);
                            }
                        }
                        break;
                    case 3:
                        drawGradientBar(gfx, x, y - 8, 32, 16,
                                mapInfo[levelId * 31 + 25 + levelVariant],
                                mapInfo[levelId * 31 + 28 + levelVariant], 5);
                        fontSprites[1].palette = 0;
                        fontSprites[1].drawString(gfx, "B", x + 16, y, 3);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * The colour channels are in 8.8 fixed point: each channel is shifted left 8 before dividing,
     * so small steps are not lost. Example: red going from 0 to 255 over 16 steps gives (65280 -
     * 0) / 16 = 4080 per step, which is about 15.9 per step.
     */
    private static int redDelta(int from, int to, int steps) {
        return (((to >> 16 & 255) << 8) - ((from >> 16 & 255) << 8)) / steps;
    }

    private static int greenDelta(int from, int to, int steps) {
        return (((to >> 8 & 255) << 8) - ((from >> 8 & 255) << 8)) / steps;
    }

    private static int blueDelta(int from, int to, int steps) {
        return (((to & 255) << 8) - ((from & 255) << 8)) / steps;
    }

    /**
     * Gives the colour halfway between the two, channel by channel. steps is fixed at 2, so it
     * never divides by zero.
     */
    private static int blendColor(int from, int to) {
        return (((from >> 16 & 255) << 8) + redDelta(from, to, 2) >> 8) << 16
                | (((from >> 8 & 255) << 8) + greenDelta(from, to, 2) >> 8) << 8
                | ((from & 255) << 8) + blueDelta(from, to, 2) >> 8;
    }

    // style: 1 = horizontal lines, 4 = diamond, 8 = every other line
    private static void drawGradientBar(Graphics gfx, int x, int y,
                                        int width, int height, int fromColor, int toColor, int style) {
        // -1 is the "no colour" marker from mapInfo; if either end is -1, nothing is drawn.
        if (fromColor != -1 && toColor != -1) {
            int steps;
            int span;
            int start;
            if ((style & 1) != 0) {
                steps = height;
                span = width;
                start = (style & 4) != 0 ? 1 : 0;
            } else {
                steps = width;
                span = height;
                start = (style & 4) != 0 ? 2 : 0;
            }

            // A zero or negative extent draws nothing, which also keeps the delta helpers from
            // dividing by zero.
            if (steps > 0) {
                int red = (fromColor >> 16 & 255) << 8;
                int green = (fromColor >> 8 & 255) << 8;
                int blue = (fromColor & 255) << 8;
                int redStep = redDelta(fromColor, toColor, steps);
                int greenStep = greenDelta(fromColor, toColor, steps);
                int blueStep = blueDelta(fromColor, toColor, steps);
                int increment = (style & 8) != 0 ? 2 : 1;

                for (int i = start; i < steps; i += increment) {
                    gfx.setColor(red + redStep * i >> 8,
                            green + greenStep * i >> 8, blue + blueStep * i >> 8);
                    if ((style & 4) != 0) {
                        int left = span >> 1;
                        int right = span >> 1;
                        int from;
                        int to;
                        if ((style & 1) != 0) {
                            // With style 4 each line shrinks toward the centre from both ends,
                            // giving a diamond. Horizontal lines move 2 pixels per row; vertical
                            // lines move half a pixel per column.
                            from = left + (i << 1);
                            to = right - (i << 1);
                        } else {
                            from = left + (i >> 1);
                            to = right - (i >> 1);
                        }

                        // Out-of-range ends wrap back into [0, span]. If they cross, the XOR swap
                        // puts them back in order, so drawLine always runs from low to high.
                        if (from > span) {
                            from -= span;
                        }

                        if (to < 0) {
                            to += span;
                        }

                        if (to <= from) {
                            int swap = from ^ to;
                            to = swap ^ to;
                            from = swap ^ to;
                        }

                        if ((style & 1) != 0) {
                            gfx.drawLine(x + from + 1, y + i,
                                    x + to - 2, y + i);
                        } else {
                            gfx.drawLine(x + i - 1, y + from + 1,
                                    x + i - 1, y + to - 1);
                        }
                    } else if ((style & 1) != 0) {
                        gfx.drawLine(x, y + i, x + width, y + i);
                    } else {
                        gfx.drawLine(x + i, y, x + i, y + height);
                    }
                }

            }
        }
    }

    // layers: 1 = terrain, 2 = units, 4 = cursor
    private static void drawTile(int tileX, int tileY, int layers) {
        if (tileX >= 0 && tileY >= 0
                && tileX < layerWidths[0] && tileY < layerHeights[0]) {
            int worldX = tileX * 32;
            int worldY = tileY * 16;
            // The back buffer is a wrapping ring of backBufferWidth x backBufferHeight pixels, so world
            // positions are reduced modulo its size. Both sizes should be multiples of 32 and 16
            // so tiles line up.
            int bufX = worldX % backBufferWidth;
            int bufY = worldY % backBufferHeight;

            byte tile;
            // Base tile -1 means empty, and then nothing on the tile is drawn, not even units. In
            // a tile byte, the low 6 bits are the tile index and the top 2 bits are the transform.
            if ((tile = mapLayers[0][tileY][tileX]) != -1) {
                Graphics back = backGraphics;
                back.setClip(bufX, bufY, 32, 16);
                if ((layers & 1) != 0) {
                    tileSprite.paintModule(back, tile & 63, bufX, bufY, (tile & 192) >> 6);
                    byte overlay;
                    // The overlay layer can be smaller than the base, so it is checked against its
                    // own bounds.
                    if (mapLayers[1] != null && tileX < layerWidths[1] && tileY < layerHeights[1] && (overlay = mapLayers[1][tileY][tileX]) != -1) {
                        tileSprite.paintModule(back, overlay & 63, bufX, bufY, (overlay & 192) >> 6);
                    }
                }

                if ((layers & 2) != 0) {
                    for (int side = 0; side < 2; ++side) {
                        for (int idx = 0; idx < drawQueueLengths[side]; ++idx) {
                            byte[] unit = drawQueues[side][idx];
                            byte state = unit[5];
                            byte type = unit[1];
                            // This tests which units to draw here. Units of type 9 or 17, and
                            // units in state -1 or -3, always pass. Type 3 also passes except in
                            // state -4, or when, on the other side, flags 64 and 8 are both clear.
                            if (!(state != -1 && state != -3
                                    && (type != 3 || state == -4 || (gameFlags & 64) == 0 && side != playerSide && (gameFlags & 8) == 0)
                                    && type != 9 && type != 17)) {
                                byte unitX = unit[2];
                                byte unitY = unit[3];
                                byte dir = unit[4];
                                byte dx = dirX[dir];
                                byte dy = dirY[dir];
                                setIsoOriginOffset(side, unitX, unitY);
                                int offX = screenX - worldX;
                                int offY = screenY - worldY + unit[6];
                                if ((type != 3 && type != 17 || state == -1 || state == -3) && type != 9) {
                                    // A stat slot of -1 means the unit is drawn as a chain: a
                                    // head, length-2 middle pieces stepped along its direction,
                                    // and a tail. Otherwise it is drawn as one whole sprite.
                                    if (unitStats[unit[1] * 12 + 10 + (side == playerSide ? playerFaction : enemyFaction)] == -1) {
                                        if (unitX != 0 && unitX + dx * (unitStats[unit[1] * 12 + 3] - 1) != 0) {
                                            shipCellSprites[3].paintAnimFrame(back, dir, 0, bufX + offX, bufY + offY, 0, 0, 0);
                                            int stepX = dx * 16;
                                            int stepY = dy * 16;
                                            int halfX = dx << 3;
                                            int halfY = dy << 3;
                                            // One cell step along the direction is (+16*(dx+dy),
                                            // +8*(dy-dx)) pixels in the isometric view. Example:
                                            // dir 0 (dx 1, dy 0) moves each piece by (+16, -8).
                                            int segX = offX + (stepX + stepY);
                                            int segY = offY + (halfY - halfX);
                                            for (int seg = 1; seg < unitStats[unit[1] * 12 + 3] - 1; ++seg) {
                                                shipCellSprites[3].paintAnimFrame(back, dir, 1, bufX + segX, bufY + segY, 0, 0, 0);
                                                segX += stepX + stepY;
                                                segY += halfY - halfX;
                                            }
                                            shipCellSprites[3].paintAnimFrame(back, dir, 2, bufX + segX, bufY + segY, 0, 0, 0);
                                        }
                                    } else {
                                        unitSprites[side][type].paintAnimFrame(back, 0, dir, bufX + offX, bufY + offY, 0, 0, 0);
                                    }
                                } else if ((gameFlags & 8) == 0
                                        || (turnSide == side || hotSeatHandover) && (turnSide != side || !hotSeatHandover || replayData != null)
                                        || (stateStack[stateIndex] & Integer.MAX_VALUE) == 3 || (unit[8] & 1) != 0) {
                                    unitSprites[side][type].paintAnimFrame(back, 1, dir, bufX + offX, bufY + offY, 0, 0, 0);
                                }
                            }
                        }
                    }
                }

                if ((layers & 4) != 0) {
                    drawGridCell(back, worldX, worldY, true);
                }
            }
        }
    }

    private static boolean isInView(int x, int y) {
        // Tests whether the point is inside a rectangle around the camera centre, with a margin of
        // one tile on the right and one half-tile on the left.
        return x <= cameraX + shakeX + 3 + 120 + 32 && y <= cameraY + shakeY + 3 + 124 - 16
                && x >= cameraX + shakeX + 3 - 120 - 16 && y >= cameraY + shakeY + 3 - 124;
    }

    private static void redrawCellTiles(int side, int cellX, int cellY, int layers) {
        setIsoOriginOffset(side, cellX, cellY);
        screenY -= 8;
        // The isometric origin may fall between tiles. In that case it can touch up to four buffer
        // tiles, so all four are redrawn.
        if (screenX % 32 == 0 && screenY % 16 == 0) {
            if (isInView(screenX, screenY)) {
                drawTile(screenX / 32, screenY / 16, layers);
            }
        } else {
            int baseX = screenX;
            int baseY = screenY;
            int tileX = baseX / 32;
            int tileY = baseY / 16;
            if (isInView(baseX, baseY)) {
                drawTile(tileX, tileY, layers);
            }

            if (isInView(baseX + 32, baseY)) {
                drawTile(tileX + 1, tileY, layers);
            }

            if (isInView(baseX, baseY + 16)) {
                drawTile(tileX, tileY + 1, layers);
            }

            if (isInView(baseX + 32, baseY + 16)) {
                drawTile(tileX + 1, tileY + 1, layers);
            }

        }
    }

    private static void redrawShipTiles(int side, byte[] unit, int layers) {
        int x = unit[2];
        int y = unit[3];
        byte dir = unit[4];
        byte dx = dirX[dir];
        byte dy = dirY[dir];

        for (int i = 0; i < unitStats[unit[1] * 12 + 3]; ++i) {
            for (int j = 0; j < 2; ++j) {
                redrawCellTiles(side, x - j, y + j, layers);
            }

            x += dx;
            y += dy;
        }

    }

    private static void drawShipOutline(int side, byte[] unit) {
        int x = unit[2];
        int y = unit[3];
        byte dir = unit[4];
        byte dx = dirX[dir];
        byte dy = dirY[dir];

        for (int i = 0; i < unitStats[unit[1] * 12 + 3]; ++i) {
            for (int j = 0; j < 2; ++j) {
                setIsoOriginOffset(side, x - j, y + j);
                drawGridCell(graphics, screenX, screenY - 8, false);
            }

            x += dx;
            y += dy;
        }

    }

    private static void drawGridCell(Graphics gfx, int worldX, int worldY, boolean full) {
        int sx;
        int sy;
        // Drawing straight to the screen uses screen coordinates; drawing to the back buffer uses
        // the wrapped buffer position.
        if (gfx == graphics) {
            setScreenOrigin(worldX, worldY);
            sx = screenX;
            sy = screenY;
        } else {
            sx = worldX % backBufferWidth;
            sy = worldY % backBufferHeight;
        }
        int side = -1;
        // The first side whose map, extended by one border cell, contains the point owns the
        // cursor. If neither side does, nothing is drawn.
        for (int i = 0; i < 2; ++i) {
            screenToIso(i, worldX, worldY + 8);
            if (screenX >= -1 && screenX < mapWidth + 1 && screenY >= -1 && screenY < mapHeight + 1) {
                side = i;
                break;
            }
        }

        if (side != -1) {
            sy += 7;
            gfx.setColor(gridColor);
            if (screenX >= 0 && screenX < mapWidth) {
                if (screenY >= 0 && screenY < mapHeight) {
                    gfx.drawLine(sx, sy, sx + 16, sy + 8);
                    gfx.drawLine(sx, sy, sx + 16, sy - 8);
                    gfx.drawLine(sx + 16, sy + 8, sx + 32, sy);
                    gfx.drawLine(sx + 16, sy - 8, sx + 32, sy);
                } else if (screenY == -1) {
                    gfx.drawLine(sx + 16 - 2, sy + 8 + 1, sx + 32, sy);
                } else if (screenY == mapHeight) {
                    gfx.drawLine(sx, sy, sx + 16, sy - 8);
                }
            } else if (screenY >= 0 && screenY < mapHeight) {
                if (screenX == -1) {
                    gfx.drawLine(sx + 16, sy - 8, sx + 32, sy);
                } else if (screenX == mapWidth) {
                    gfx.drawLine(sx, sy, sx + 16, sy + 8);
                }
            }

            // The cell objects come from the opposite side's grid (1 - side).
            byte[] grid = shotMaps[1 - side];
            int cell;
            if ((cell = getCellFlags(grid, screenX, screenY)) != -1 && (cell & 8) == 0) {
                drawCellObject(gfx, side, screenX, screenY, cell, sx, sy);
            }

            // In a full redraw the four neighbouring cells are also drawn, since their objects
            // reach into this tile's area.
            if (full) {
                int neighbour;
                if ((neighbour = getCellFlags(grid, screenX, screenY - 1)) != -1 && (neighbour & 8) == 0) {
                    drawCellObject(gfx, side, screenX, screenY - 1, neighbour, sx - 16, sy - 8);
                }

                if ((neighbour = getCellFlags(grid, screenX, screenY + 1)) != -1 && (neighbour & 8) == 0) {
                    drawCellObject(gfx, side, screenX, screenY + 1, neighbour, sx + 16, sy + 8);
                }

                if ((neighbour = getCellFlags(grid, screenX - 1, screenY)) != -1 && (neighbour & 8) == 0) {
                    drawCellObject(gfx, side, screenX - 1, screenY, neighbour, sx - 16, sy + 8);
                }

                if ((neighbour = getCellFlags(grid, screenX + 1, screenY)) != -1 && (neighbour & 8) == 0) {
                    drawCellObject(gfx, side, screenX + 1, screenY, neighbour, sx + 16, sy - 8);
                }
            }

        }
    }

    private static void drawBackground() {
        // The four copies of the wrapped buffer cover the screen, whatever the scroll phase is.
        int x = -(cameraX + shakeX + 3 - 120) % backBufferWidth;
        int y = (-(cameraY + shakeY + 3 - (viewHeight >> 1)) + bannerHeight) % backBufferHeight;
        graphics.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(backgroundImage, x + backBufferWidth, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(backgroundImage, x, y + backBufferHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(backgroundImage, x + backBufferWidth, y + backBufferHeight, Graphics.TOP | Graphics.LEFT);
    }

    private static void resetUnitLists() {
        for (int side = 0; side < 2; side++) {
            clearUnitList(side);
            loadUnitList(side);
        }
    }

    private static void clearUnitList(int side) {
        for (int i = 0; i < boardEntities[side].length; i++) {
            boardEntities[side][i] = null;
        }
        boardEntityCounts[side] = 0;
    }

    // Lists again every placed ship (state -3 and up) that has a sprite, as placement and message 3 do.
    private static void loadUnitList(int side) {
        for (int i = 0; i < unitCounts[side]; i++) {
            if (unitList[side][i][5] >= -3 && unitSprites[side][unitList[side][i][1]] != null) {
                addUnit(side, unitList[side][i]);
            }
        }
        rebuildQueue(side);
    }

    /**
     * The caller must ensure boardEntities[side] has room. Overlap masks in bytes 9..11 hold only 24
     * indices, so one side is limited to 24 units. Bytes 9 to 11 are reset here.
     */
    public static void addUnit(int side, byte[] unit) {
        int count = boardEntityCounts[side];
        boardEntities[side][count] = unit;
        unit[9] = 0;
        unit[10] = 0;
        unit[11] = 0;
        boardEntityCounts[side]++;
        // Units are compared by the diagonal band x + y they cover. When two bands overlap,
        // markOverlap records which of the two must be drawn first.
        int start = getStartX(unit) + getStartY(unit);
        int end = start + unitStats[unit[1] * 12 + 3] + 1;
        for (int i = 0; i < count; i++) {
            byte[] other = boardEntities[side][i];
            int otherStart = getStartX(other) + getStartY(other);
            int otherEnd = otherStart + unitStats[other[1] * 12 + 3] + 1;
            if (otherStart <= start && start < otherEnd) {
                markOverlap(other, unit, i, count);
            } else if (start <= otherStart && otherStart < end) {
                markOverlap(unit, other, count, i);
            }
        }
    }

    // Commits a ship the peer placed: afloat with all its cells, its frames made, its tiles redrawn.
    public static void placeUnit(int side, byte[] unit) {
        unit[5] = (byte) countIntactCells(side, unit);
        rebuildUnitSpriteFrames(side, unit);
        redrawShipTiles(side, unit, 7);
    }

    private static void removeLastUnit(int side) {
        // Only the last-added unit can be removed. Its bit is cleared from every other unit's
        // mask, so indices stay dense.
        int count = --boardEntityCounts[side];
        boardEntities[side][count] = null;
        for (int i = 0; i < count; i++) {
            if (count < 8) {
                boardEntities[side][i][9] &= ~(1 << count);
            } else if (count < 16) {
                boardEntities[side][i][10] &= ~(1 << count - 8);
            } else {
                boardEntities[side][i][11] &= ~(1 << count - 16);
            }
        }
    }

    // Records the other unit's index in one unit's bit mask (bytes 9..11).
    private static void markOverlap(byte[] first, byte[] second, int firstIndex, int secondIndex) {
        // Odd directions (up and down) order the two units by start x; even directions order them
        // by start y. Whichever comes first gets the other's index in its mask.
        if ((first[4] & 1) != 0) {
            if (getStartX(second) > getStartX(first)) {
                if (secondIndex < 8) {
                    first[9] |= 1 << secondIndex;
                    return;
                }
                if (secondIndex < 16) {
                    first[10] |= 1 << secondIndex - 8;
                    return;
                }
                first[11] |= 1 << secondIndex - 16;
                return;
            }
            if (firstIndex < 8) {
                second[9] |= 1 << firstIndex;
                return;
            }
            if (firstIndex < 16) {
                second[10] |= 1 << firstIndex - 8;
                return;
            }
            second[11] |= 1 << firstIndex - 16;
            return;
        }
        if (getStartY(second) < getStartY(first) + 1) {
            if (secondIndex < 8) {
                first[9] |= 1 << secondIndex;
                return;
            }
            if (secondIndex < 16) {
                first[10] |= 1 << secondIndex - 8;
                return;
            }
            first[11] |= 1 << secondIndex - 16;
            return;
        }
        if (firstIndex < 8) {
            second[9] |= 1 << firstIndex;
            return;
        }
        if (firstIndex < 16) {
            second[10] |= 1 << firstIndex - 8;
            return;
        }
        second[11] |= 1 << firstIndex - 16;
    }

    /**
     * This is the lowest x the unit covers. A unit facing direction 2 (west) extends back from its
     * head, so the start is head - length + 1. Example: head 5, length 3 gives 3.
     */
    private static int getStartX(byte[] unit) {
        if (unit[4] == 2) {
            return unit[2] - unitStats[unit[1] * 12 + 3] + 1;
        }
        return unit[2];
    }

    /**
     * In the same way, direction 1 (up, dy -1) extends back in y from the head.
     */
    private static int getStartY(byte[] unit) {
        if (unit[4] == 1) {
            return unit[3] - unitStats[unit[1] * 12 + 3] + 1;
        }
        return unit[3];
    }

    // Draws the event panel, animating it open and closed, and moves on to the next queued event once it is done.
    private static void updateEventPanel() {
        if (activeEvent != -1) {
            // Above the banner line the map clip would hide the panel, so the full screen clip is
            // set here and the map clip is put back at the end.
            if (panelY < bannerHeight)
                resetClip();
            // panelFrame runs from 0 to panelDuration: frames 0 to 5 open the panel, frames up to
            // panelDuration - 6 show its content, and the last 6 frames close it.
            if (panelFrame < 6) {
                graphics.setColor(0);
                drawPanelBand(0, panelY, 240, panelHeight, panelFrame, 6);
            }
            else if (panelFrame < panelDuration - 6) {
                graphics.setColor(0);
                graphics.fillRect(0, panelY, 240, panelHeight);
                graphics.setColor(6513507);
                graphics.drawLine(0, panelY + 2, 240, panelY + 2);
                graphics.drawLine(0, panelY + panelHeight - 2 - 1, 240, panelY + panelHeight - 2 - 1);
                final short[] event = eventTable[activeEvent];
                switch (event[3]) {
                    case 0: {
                        drawMessagePanel(event, iconSprite);
                        break;
                    }
                    case 1: {
                        drawMessagePanel(event, null);
                        break;
                    }
                    case 2: {
                        drawMessagePanel(event, insigniaSprite);
                        break;
                    }
                    case 3: {
                        drawMessagePanel(event, effectSprite);
                        break;
                    }
                    case 4: {
                        drawObjectivePanel();
                        break;
                    }
                    case 5:
                    case 6: {
                        drawCommanderPanel(event);
                        break;
                    }
                    case 7: {
                        drawFooterPanel();
                        break;
                    }
                    case 8: {
                        drawResultPanel();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else if (queuedEvents > 0) {
                // With more events queued the closing animation is skipped, so the next event
                // follows at once.
                panelFrame = panelDuration;
            }
            else {
                graphics.setColor(0);
                drawPanelBand(0, panelY, 240, panelHeight, panelDuration - panelFrame, 6);
                if (panelY < bannerHeight) {
                    // 65535 marks the pointer as not set, so a tap made while the panel closes is
                    // not passed on to the map.
                    redrawMask = 65535;
                    dirtyMask = 65535;
                }
            }
            final int lastFrame = panelDuration - 6;
            // The Event 36 panel stays on its open frame until panelSkip is set; other events
            // advance every unpaused frame.
            if (!paused && (activeEvent != 36 || panelFrame < 6 || panelFrame >= lastFrame))
                ++panelFrame;
            // panelSkip cuts the open phase short by jumping panelFrame straight to the closing
            // animation at panelDuration - 6.
            if (panelSkip && panelFrame >= 6 && panelFrame < lastFrame)
                panelFrame = panelDuration - 6;
            // The panel is finished once panelFrame reaches panelDuration; unit sprites loaded for
            // events 5 and 6 are unloaded here before the next event is shown.
            if (panelFrame >= panelDuration) {
                final short[] finished = eventTable[activeEvent];
                if (finished[3] == 5 || finished[3] == 6) {
                    getCommanderSprite(finished, ((finished[3] == 5) ? playerSide : activeOwner) == playerSide ? playerFaction : enemyFaction).releaseCache();
                }
                if (queuedEvents > 0) {
                    dequeueEvent();
                    // Recursing draws the newly dequeued event in this same frame, so no blank
                    // frame appears between panels.
                    updateEventPanel();
                }
                else {
                    activeEvent = -1;
                    // A panel depth of 0 or 1 goes to mode 5; deeper panels go back to mode 0.
                    if (tutorialStep <= 1) {
                        setMode(5);
                    }
                    else {
                        setMode(0);
                    }
                    final byte[] unit;
                    // The unit under the cursor is selected again after the panel closes;
                    // hoveredShip is cleared first so that selectUnit sees a fresh choice.
                    if ((unit = findShipAt(viewSide, cursorX, cursorY)) != null) {
                        hoveredShip = null;
                        hoverShip(unit);
                    }
                    if (panelY < bannerHeight) {
                        redrawMask = 65535;
                        dirtyMask = 65535;
                    }
                }
            }
            if (panelY < bannerHeight) {
                clipToMap();
            }
        }
    }

    // The panel's black band grows from its middle line (opening) or shrinks back (closing).
    private static void drawPanelBand(int x, int y, int width, int height, int step, int steps) {
        int band = height * step / steps;
        graphics.fillRect(x, y + (height - band) / 2, width, band);
    }

    private static void drawMessagePanel(final short[] event, final Sprite sprite) {
        if (skipAnimation) {
            // Skipping jumps past the intro animation, which is frame-count(0) frames long after
            // the 6 opening frames.
            panelFrame = 6 + ((sprite != null) ? sprite.getAnimLength(0) : 0);
            skipAnimation = false;
        }
        // While the intro animation of animation 0 is still running, only the sprite is drawn and
        // the text waits for it to end.
        if (sprite != null && panelFrame < 6 + sprite.getAnimLength(0)) {
            int y = 2;
            if (panelTitle != null)
                y += 21;
            if (panelText != null)
                y += 21;
            sprite.paintAnimFrame(graphics, 0, panelFrame - 6, 120, panelY + y + 32, 0, 0, 0);
            return;
        }
        int y = 2;
        if (panelTitle != null) {
            // Event id 10754 draws its title in palette 3 and its footer in the side font with the
            // bonus text for rankIndex.
            final int titlePalette = event[0] == 10754 ? 3 : 0;
            fontSprites[1].palette = titlePalette;
            fontSprites[1].drawWrappedText(graphics, panelTitle, 2, panelY + 2 + 10, 6);
            y += 21;
        }
        if (event[3] == 1) {
            y += 21;
            fontSprites[2].palette = ((playerSide == playerSide) ? playerFaction : enemyFaction);
            fontSprites[2].drawString(graphics, getText(10758), 120, panelY + y, 3);
            // Each text block moves y down by 21 pixels; the player-name row adds a quarter of the
            // panel height as well.
            y += panelHeight >> 2;
        }
        if (panelText != null) {
            if (event[3] == 5)
                y += panelHeight >> 2;
            fontSprites[1].palette = 3;
            fontSprites[1].drawWrappedText(graphics, panelText, 120, panelY + y + 10, 3);
            y += 21;
        }
        if (sprite != null) {
            int animation = 1;
            int frame = frameCounter % sprite.getAnimLength(1);
            int x = 120;
            int spriteY = panelY + y + 32;
            // The bonus sprite is drawn still, as frame 0 of animation rankIndex, inside a 36 by
            // 50 box coloured for the current layer.
            if (sprite == insigniaSprite) {
                animation = rankIndex;
                frame = 0;
                x -= 18;
                spriteY -= 25;
                graphics.setColor((playerFaction == 0) ? 80 : 5242880);
                graphics.fillRect(102, spriteY, 36, 50);
                graphics.setColor((playerFaction == 0) ? 3162320 : 13647920);
                graphics.drawLine(102, spriteY, 102, spriteY + 50 - 1);
                graphics.drawLine(137, spriteY, 137, spriteY + 50 - 1);
            }
            sprite.paintAnimFrame(graphics, animation, frame, x + 1, spriteY, 0, 0, 0);
            y += 65;
        }
        else if (event[3] == 5) {
            y += panelHeight >> 3;
        }
        if (panelFooter != null) {
            Sprite font = fontSprites[0];
            int footerPalette = 0;
            if (event[0] == 10754) {
                font = fontSprites[2];
                footerPalette = playerFaction;
                panelFooter = getText(rankTextIds[rankIndex]);
            }
            font.palette = footerPalette;
            font.drawWrappedText(graphics, panelFooter, 120, panelY + y + 18, 3);
        }
    }

    private static void drawObjectivePanel() {
        int y = 2;
        fontSprites[1].palette = 0;
        fontSprites[1].drawWrappedText(graphics, getText(9487), 2, panelY + 2 + 10, 6);
        y += 21;
        fontSprites[1].palette = 0;
        if (panelTitle != null) {
            fontSprites[1].palette = 3;
            fontSprites[1].drawWrappedText(graphics, panelTitle, 120, panelY + 23 + 10, 3);
            y += 21;
        }
        if (panelText != null) {
            fontSprites[0].palette = 0;
            fontSprites[0].drawWrappedText(graphics, panelText, 120, panelY + y + 10, 3);
            y += 21;
        }
        y += 9;
        fontSprites[1].drawWrappedText(graphics, getText(9489), 120, panelY + y + 10, 3);
        y += 21;
        if (panelFooter != null) {
            fontSprites[0].palette = 0;
            fontSprites[0].drawWrappedText(graphics, panelFooter, 120, panelY + y, 17);
        }
    }

    private static void drawFooterPanel() {
        if (panelTitle != null) {
            fontSprites[1].palette = 0;
            fontSprites[1].drawWrappedText(graphics, panelTitle, 2, panelY + 2 + 10, 6);
        }
        if (panelFooter != null) {
            fontSprites[0].palette = 0;
            fontSprites[0].drawWrappedText(graphics, panelFooter, 120, panelY + 90, 3);
        }
    }

    private static void drawCommanderPanel(final short[] event) {
        // In event 5 the palette is always the player's own layer; in event 6 it follows the owner
        // of the unit.
        final int palette = ((event[3] == 5) ? playerSide : activeOwner) == playerSide ? playerFaction : enemyFaction;
        final int animation = (event[3] == 6) ? ((activeOwner == playerSide) ? playerFaction : enemyFaction) : 0;
        getCommanderSprite(event, palette).paintAnimFrame(graphics, animation, panelFrame - 6, 0, panelY + 2 + 1, 0, 0, 0);
        int tile = -1;
        switch (event[3]) {
            case 5: {
                tile = 12034;
                break;
            }
            case 6: {
                // Flag 0x4 together with a selection reverses the win and lose tiles compared with
                // the other cases.
                if ((gameFlags & 0x4) != 0x0) {
                    if (netLink.notifier != null) {
                        tile = ((activeOwner == playerSide) ? 1027 : 1028);
                        break;
                    }
                    tile = ((activeOwner == playerSide) ? 1028 : 1027);
                    break;
                }
                if ((gameFlags & 0x8) != 0x0) {
                    tile = ((activeOwner == playerSide) ? 1027 : 1028);
                    break;
                }
                tile = ((activeOwner == playerSide) ? 1029 : 1026);
                break;
            }
            default: {
                break;
            }
        }
        fontSprites[2].palette = palette;
        fontSprites[2].drawString(graphics, getText(tile), 120, panelY + 31, 3);
    }

    private static void drawResultPanel() {
        fontSprites[2].palette = ((turnSide == playerSide) ? playerFaction : enemyFaction);
        fontSprites[2].drawString(graphics, panelText, 120, 115, 3);
        fontSprites[1].palette = 0;
        fontSprites[1].drawWrappedText(graphics, panelFooter, 120, 205, 3);
        // (frameCounter & 2) < 2 is true on two of every four frames, so the prompt blinks while
        // no key is held.
        if ((frameCounter & 0x2) < 2 && pageTop == 65535) {
            fontSprites[0].drawString(graphics, getText(11777), 120, 300, 3);
        }
    }

    private static void drawProgressBar(final int side) {
        final int charge = specialCharge[side];
        int fullColor;
        int emptyColor;
        // Only the side that is acting, while the focus is on the current side, is drawn in its
        // layer colours; otherwise the bar is grey.
        if (side == turnSide && focusSide == viewSide) {
            if (((side == playerSide) ? playerFaction : enemyFaction) == 0) {
                fullColor = 44270;
                emptyColor = 18281;
            }
            else {
                fullColor = 16725504;
                emptyColor = 6890496;
            }
        }
        else {
            fullColor = 11316396;
            emptyColor = 6908265;
        }
        int x;
        int y;
        // Side 0 draws its bar at the bottom right and side 1 at the top left.
        if (side == 0) {
            x = 204;
            y = 265;
        }
        else {
            x = 1;
            y = 37;
        }
        // 6 * charge / 6 is simply charge, so the bar shows one cell per charge point, from 0 to
        // 6.
        int filled = 6 * charge / 6;
        // A full bar of the active side blinks
        if (side == turnSide && filled == 6 && frameCounter % 6 > 3) {
            filled = 0;
        }
        graphics.setColor(fullColor);
        for (int i = 0; i < filled; ++i) {
            graphics.fillRect(x, y, 5, 5);
            x += 6;
        }
        graphics.setColor(emptyColor);
        for (int i = filled; i < 6; ++i) {
            graphics.fillRect(x, y, 5, 5);
            x += 6;
        }
    }

    private static void clearEffects() {
        // The 40 particle slots are marked free by a life of -1; drawing and updating skip any
        // slot whose life is below 0.
        for (int i = 0; i < 40; ++i) {
            effectParticles[i][6] = -1;
        }
    }

    /**
     * Positions and speeds are 8.8 fixed point; for example, z = 256 is a height of 1 pixel.
     */
    private static void addEffect(final int x, final int y, final int z, final int dx, final int dy, final int dz, final int life, final int spriteIndex, final int animation, final int shadowAnimation, final int gravity) {
        // Slots are reused round-robin, so the 41st effect overwrites the oldest one, whether or
        // not it is still alive.
        ++particleIndex;
        if (particleIndex >= 40) {
            particleIndex = 0;
        }
        final int[] particle;
        (particle = effectParticles[particleIndex])[0] = x;
        particle[1] = y;
        particle[2] = z;
        particle[3] = dx;
        particle[4] = dy;
        particle[5] = dz;
        particle[6] = life;
        particle[7] = spriteIndex;
        particle[8] = animation;
        particle[9] = 0;
        particle[10] = shadowAnimation;
        particle[11] = gravity;
    }

    private static void updateEffects() {
        for (int i = 0; i < 40; ++i) {
            final int[] particle;
            if ((particle = effectParticles[i])[6] >= 0) {
                particle[0] += effectParticles[i][3];
                particle[1] += effectParticles[i][4];
                particle[2] += effectParticles[i][5];
                // On hitting the ground the particle ends and spawns an impact effect
                if (particle[2] >> 8 <= 0) {
                    particle[6] = -1;
                    addEffect(particle[0], particle[1], 256, 0, 0, 0, 3, 4, 2, -1, 0);
                }
                // Gravity is taken off the vertical speed after the move, so it acts from the next
                // frame onwards.
                particle[5] -= particle[11];
                --particle[6];
            }
        }
    }

    private static void drawEffects() {
        for (int i = 0; i < 40; ++i) {
            final int[] particle;
            if ((particle = effectParticles[i])[6] >= 0) {
                setScreenOrigin(particle[0] >> 8, particle[1] >> 8);
                if (particle[10] != -1) {
                    drawSpriteFrame(particleSprites[particle[7]], particle[10], pickFrame(particleSprites[particle[7]], particle[10]), screenX, screenY);
                }
                // Element 9 counts up each frame and is wrapped by the frame count of the
                // animation; the sprite is raised by its height above the shadow.
                drawSpriteFrame(particleSprites[particle[7]], particle[8], particle[9]++ % particleSprites[particle[7]].getAnimLength(particle[8]), screenX, screenY - (particle[2] >> 8));
            }
        }
    }

    private static void drawFleetPanel(final int id) {
        resetClip();
        final int left = absoluteX(id);
        final int top = absoluteY(id);
        final int width = readProperty(id, 3);
        fontSprites[1].palette = 0;
        final int side = fleetPanelSide;
        // With flag 0x8 the acting side is treated as the own side; flipping turns this the other
        // way when it is enabled.
        int ownSide = ((gameFlags & 0x8) != 0x0) ? turnSide : playerSide;
        if (hotSeatHandover && flipped) {
            ownSide = 1 - ownSide;
        }
        fontSprites[1].drawString(graphics, getText((side == ownSide) ? 4866 : 4864), left + (width >> 1), top + 5, 17);
        final int lineHeight = fontSprites[1].getLineHeight();
        final int textX = left + 5;
        int rowY = top + 5 + lineHeight + 5;
        boolean allHidden = false;
        // Only units whose attribute 6 equals 1 are listed; each attribute record in unitStats is
        // 12 shorts long.
        for (int i = 0; i < unitCounts[side]; ++i) {
            final byte[] unit = unitList[side][i];
            if (unitStats[unit[1] * 12 + 6] == 1) {
                fontSprites[1].drawString(graphics, getText(unitStats[unit[1] * 12]), textX, rowY, 20);
                final short length = unitStats[unit[1] * 12 + 3];
                int markX = left + width - 5 - length * 7;
                final int markY = rowY;
                if (side == 1 - ownSide) {
                    int cell;
                    // For the opposing side the marks are shown only once any cell has been hit;
                    // while all are still 0 the unit is drawn as hidden.
                    for (cell = 0; cell < length && cellHealth[side][unit[0]][cell] == 0; ++cell) {}
                    allHidden = cell == length;
                }
                for (int cell = 0; cell < length; ++cell) {
                    final byte mark = cellHealth[side][unit[0]][cell];
                    int frame;
                    if (side == ownSide) {
                        frame = mark > 0 ? 1 : 0;
                    }
                    else {
                        frame = allHidden ? 0 : 1;
                    }
                    flagSprite.paintAnimFrame(graphics, (side == playerSide) ? playerFaction : enemyFaction, frame, markX, markY, 0, 0, 0);
                    markX += 7;
                }
                rowY += lineHeight + 2;
            }
        }
    }

    private static void drawStatsScreen(final int id, final int rows) {
        graphics.setClip(0, 0, 240, 320);
        // Id 562 keeps the last box layout and is not drawn at all while a selection is valid.
        if (id != 562) {
            statsBoxX = absoluteX(id);
            statsBoxY = absoluteY(id);
            statsBoxWidth = readProperty(id, 3);
            statsBoxHeight = readProperty(id, 4);
        }
        else if (isCampaignMission()) {
            return;
        }
        final Sprite titleFont;
        (titleFont = fontSprites[1]).palette = 0;
        final int titleX = statsBoxX + (statsBoxWidth >> 1);
        // The title is centred in the top 20 percent of the box height.
        final int titleY = statsBoxY + (statsBoxHeight * 20 / 100 - titleFont.heights[0] - 1) / 2;
        titleFont.drawString(graphics, getText(6675), titleX, titleY, 1);
        final Sprite font;
        (font = fontSprites[0]).palette = 0;
        final int textX = statsBoxX + 6;
        final int rowsTop = statsBoxY + (statsBoxHeight >> 1) - 54;
        final int firstRowY = rowsTop + (21 - font.heights[0] - 1) / 2;
        // 109 pixels are shared among the rows; for example, 5 rows gives a step of 21 and 6 rows
        // a step of 18.
        final int rowStep = 109 / rows;
        font.drawString(graphics, getText(6656), textX, firstRowY, 4);
        font.drawString(graphics, getText(6657), textX + 120, firstRowY, 4);
        final int secondRowY = firstRowY + rowStep;
        font.drawString(graphics, getText(6658), textX, secondRowY, 4);
        font.drawString(graphics, getText(6659), textX + 120, secondRowY, 4);
        final int thirdRowY = secondRowY + rowStep;
        font.drawString(graphics, getText(6660), textX, thirdRowY, 4);
        font.drawString(graphics, getText(6661), textX + 120, thirdRowY, 4);
        final int fourthRowY = thirdRowY + rowStep;
        font.drawString(graphics, getText(6662), textX, fourthRowY, 4);
        font.drawString(graphics, getText(6663), textX + 120, fourthRowY, 4);
        final int fifthRowY = fourthRowY + rowStep;
        font.drawString(graphics, getText(6664), textX, fifthRowY, 4);
        font.drawString(graphics, getText(6665), textX + 120, fifthRowY, 4);
        if (rows == 6) {
            final int sixthRowY = fifthRowY + rowStep;
            font.drawString(graphics, getText(6666), textX, sixthRowY, 4);
            font.drawString(graphics, getText(6667), textX + 120, sixthRowY, 4);
        }
    }

    private static boolean isSunkShipAt(final int side, final int x, final int y) {
        final byte[] unitAt;
        if ((unitAt = findShipAt(1 - side, x, y)) != null) {
            // A cell counts as free only when the enemy unit there has a value of 0 or less in
            // element 5; an empty cell returns false.
            return unitAt[5] <= 0;
        }
        return false;
    }

    private static int cellHealthAt(final int side, final int x, final int y) {
        final byte[] unitAt;
        if ((unitAt = findShipAt(side, x, y)) != null) {
            return cellHealth[side][unitAt[0]][getSegmentIndex(unitAt, x, y)];
        }
        // -1 means that no unit of this side covers the cell.
        return -1;
    }

    private static void startMove() {
        moveTimer = 0;
        cursorStepDelay = randomRange(3, 6);
        // At a full charge of 6, with no action pending and levelIndex of 4 or more, the AI uses its
        // special before it moves.
        if (specialCharge[turnSide] == 6 && specialAttack == -1 && levelIndex >= 4) {
            selectUnit(findSelectableUnit(turnSide));
        }
        chooseAiMove();
    }

    // Moves the cursor one step towards the aim cell every few frames and acts once it is there.
    private static void stepMove() {
        // cursorStepDelay is drawn again from 3 to 6 after each step, so the cursor moves at an uneven,
        // human-like pace.
        if (moveTimer == cursorStepDelay) {
            if (cursorX == nextShotX && cursorY == nextShotY) {
                // Once on the aim the tap is made, and a new move is planned only while actions
                // are left.
                toggleTarget(cursorX, cursorY);
                if (targetsToPick > 0) {
                    startMove();
                }
            }
            else {
                SoundPlayer.playSound(429);
                final int dx = nextShotX - cursorX;
                final int dy = nextShotY - cursorY;
                // x and y both step in the same tick, so the cursor can move diagonally.
                if (dx > 0) {
                    ++cursorX;
                }
                else if (dx < 0) {
                    --cursorX;
                }
                if (dy > 0) {
                    ++cursorY;
                }
                else if (dy < 0) {
                    --cursorY;
                }
                final byte[] unitAt;
                if ((unitAt = findShipAt(viewSide, cursorX, cursorY)) != null) {
                    hoverShip(unitAt);
                }
                else {
                    clearHoveredShip();
                }
                cursorValid = canTargetCell(cursorX, cursorY);
            }
            moveTimer = 0;
            cursorStepDelay = randomRange(3, 6);
        }
        ++moveTimer;
    }

    private static void chooseAiMove() {
        // While an action type is set, 90 percent of moves go to a random reachable cell.
        if (specialAttack != -1 && nextRandom(100) < 90) {
            moveRandomly();
            return;
        }
        final byte[] hitShip;
        // A known target that is still partly hit is finished first, by aiming along its direction
        // at a chosen tile offset.
        if ((hitShip = pickRandomShipWithFlag(1 - turnSide, true)) != null) {
            final int segment = pickRandomSegment(1 - turnSide, hitShip);
            nextShotX = hitShip[2] + dirX[hitShip[4]] * segment;
            nextShotY = hitShip[3] + dirY[hitShip[4]] * segment;
        }
        else {
            boolean moved = false;
            if (!isCampaignMission() || levelIndex > 7) {
                huntCellX = -1;
                huntCellY = -1;
                findUnsunkHit();
                if (huntCellX != -1) {
                    moved = moveToward(huntCellX, huntCellY);
                }
            }
            if (!moved) {
                if (isCampaignMission()) {
                    final int targetChance = 75 * levelIndex;
                    final int randomChance = 25 * levelIndex;
                    final int roll;
                    // The roll of nextRandom(100) * 19 lies between 0 and 1881; targetChance of 75
                    // * levelIndex against it makes higher levels aim more often.
                    if ((roll = nextRandom(100) * 19) < targetChance) {
                        pickRandomTarget(1 - turnSide);
                        nextShotX = screenX;
                        nextShotY = screenY;
                    }
                    else if (roll < targetChance + randomChance) {
                        moveRandomly();
                    }
                    else {
                        pickRandomTile(1 - turnSide);
                    }
                }
                else {
                    moveRandomly();
                }
            }
        }
    }

    private static void findUnsunkHit() {
        // An earlier capture cell is kept until the enemy there stops counting as present.
        if (huntCellX != -1) {
            if (!isSunkShipAt(turnSide, huntCellX, huntCellY)) {
                return;
            }
            huntCellX = -1;
            huntCellY = -1;
        }
        for (int y = 0; y < mapHeight; ++y) {
            for (int x = 0; x < mapWidth; ++x) {
                if (getCellValue(turnSide, x, y) == 1 && !isSunkShipAt(turnSide, x, y)) {
                    huntCellX = x;
                    huntCellY = y;
                    return;
                }
            }
        }
    }

    private static void moveRandomly() {
        // The first call counts the reachable cells; the second picks the cell at a random 1-based
        // index. With no reachable cell the count is 0.
        pickCell(1 + nextAltRandom(pickCell(0)));
    }

    // Counts down the reachable cells; the n-th one becomes the aim and -1 is returned, otherwise the count left over.
    private static int pickCell(int remaining) {
        for (int y = 0; y < mapHeight; ++y) {
            for (int x = 0; x < mapWidth; ++x) {
                if (canTargetCell(x, y) && (specialAttack != 4 || isInside(x, y)) && --remaining == 0) {
                    nextShotX = x;
                    nextShotY = y;
                    return -1;
                }
            }
        }
        // The result is how many cells were still needed, given as a negative number; pickCell(0)
        // returns the number of reachable cells.
        return -remaining;
    }

    private static boolean moveToward(final int x, final int y) {
        int direction;
        for (direction = 0; direction < 4; ++direction) {
            final int nextX = x + dirX[direction];
            final int nextY = y + dirY[direction];
            if (isInside(nextX, nextY) && getCellValue(turnSide, nextX, nextY) == 1 && !isSunkShipAt(turnSide, nextX, nextY)) {
                break;
            }
        }
        // When no neighbour continues the target, a random direction is tried instead.
        if (direction == 4) {
            direction = nextRandom(4);
        }
        return findPath(x, y, direction, true);
    }

    // Searches from (x, y), starting in the given direction, for a reachable cell and stores it as the aim.
    private static boolean findPath(final int x, final int y, final int direction, final boolean mayTurnBack) {
        if (canTargetCell(x, y)) {
            nextShotX = x;
            nextShotY = y;
            return true;
        }
        final int tileFlags = getCellValue(turnSide, x, y);
        // XOR with 2 gives the opposite direction, because dirX and dirY list right, up, left and
        // down.
        final int opposite = direction ^ 0x2;
        final int start = direction;
        int current = direction;
        do {
            if (current != opposite) {
                final int nextX = x + dirX[current];
                final int nextY = y + dirY[current];
                if (isInside(nextX, nextY)) {
                    final int nextFlags;
                    if ((nextFlags = getCellValue(turnSide, nextX, nextY)) == 1 && !isSunkShipAt(turnSide, nextX, nextY)) {
                        // The path keeps following connected flag-1 cells; turning back is allowed
                        // again after any change of direction.
                        if (findPath(nextX, nextY, current, mayTurnBack || current != direction)) {
                            return true;
                        }
                    }
                    else {
                        if (canTargetCell(nextX, nextY) && nextFlags != 4) {
                            nextShotX = nextX;
                            nextShotY = nextY;
                            return true;
                        }
                        // Turning back is tried only once, from the first direction, so the search
                        // cannot bounce back and forth without end.
                        if (mayTurnBack && current == direction && findPath(x, y, opposite, false)) {
                            return true;
                        }
                    }
                }
                else if (mayTurnBack && current == direction && findPath(x, y, opposite, false)) {
                    return true;
                }
            }
        } while ((current = (current + 1) % 4) != start && tileFlags != 4);
        return false;
    }

    private static boolean updateBattleMenu() {
        boolean keyDown;
        if (keyDown = (pageTop != 65535)) {
            queueUiKeys();
            updateAnimations(83);
        }
        else if (isKeyPressed(65536) && (activeEvent == -1 || eventTable[activeEvent][3] != 8)) {
            showPauseScreen();
        }
        return keyDown;
    }

    private static boolean paintBattleMenu() {
        if (pageTop != 65535) {
            if (redrawWorld) {
                redrawMask = 65535;
                dirtyMask = 65535;
                bannersDirty = true;
                // The top bit of the flag word is masked off before the action id is passed on.
                dispatchAction(stateStack[stateIndex] & 0x7fffffff, stateIndex, 3);
                markAllPagesDirty();
            }
            paintPages(graphics);
        }
        else {
            redrawMask = 65535;
            dirtyMask = 65535;
            bannersDirty = true;
            dispatchAction(stateStack[stateIndex] & 0x7fffffff, stateIndex, 3);
        }
        return pageTop != 65535;
    }

    /**
     * Opens the pause screen: loads pack 12 and sends control command 7 with argument 1 to the
     * sound player. hidePauseScreen sends the same command with 0 and closes the pack, so the two
     * calls must stay paired.
     */
    private static void showPauseScreen() {
        redrawWorld = false;
        loadPack(12);
        pushPage(16);
        setBannerIds(4364, 4354);
        SoundPlayer.stopSound(-1);
        // Both the player object and its inner player can be null, for example before sound is set
        // up, so both are checked before any call.
        if (netLink != null && netLink.connection != null) {
            netLink.sendBytePair((byte) 7, (byte) 1);
        }
    }

    private static void hidePauseScreen(boolean keepState) {
        if (!keepState) {
            // A refresh is queued when no unit is selected, or when it is not the player's turn
            // and flag 8 is clear.
            if (specialAttack == -1 || turnSide != playerSide && (gameFlags & 8) == 0) {
                redrawWorld = true;
            }
            // The saved resume state is applied only when keepState is false; with keepState the
            // current state is left as it is.
            setMode(hudMode);
        }
        drainPages();
        // Pack 12 is closed only after gameplay has resumed, which reverses the order used in
        // showPauseScreen.
        unloadPack(12);
        if (netLink != null && netLink.connection != null) {
            netLink.sendBytePair((byte) 7, (byte) 0);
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
        (font = new Sprite()).load(readPackBytes(resourceId), 0);
        font.charMap = charMap;
        font.palette = 0;
        return font;
    }

    // Loading screen handler: 2 = update, 3 = paint, 5 = enter, 4 = leave.
    private static void loadingScreen(int event) {
        if (event == EV_UPDATE) {
            // loadMode 0 is the first start-up load of shared data. loadMode 1 loads one level.
            // Each update runs only the stage chosen by stateTicks and then sets loadProgress.
            switch (loadMode) {
                case 0:
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ignored) {}
                    switch (stateTicks) {
                        case 0:
                            splashSprite = loadSprite(312);
                            unloadPack(6);
                            // A progress of -1 hides the bar and percentage in the paint handler
                            // while only the splash is shown.
                            loadProgress = -1;
                            break;
                        case 1:
                            appVersion = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
                            // The arrays below have fixed sizes: 2 sides, 24 unit slots per side,
                            // 23 path and move slots, and 196 map cells. Later code indexes them
                            // without bounds checks.
                            formatBuffer = new byte[256];
                            unitTypes = new byte[2][24];
                            unitCounts = new byte[2];
                            mapLayers = new byte[2][][];
                            layerWidths = new int[2];
                            layerHeights = new int[2];
                            boardOrigins = new int[4];
                            unitSprites = new Sprite[2][24];
                            extraParticleSprites = new Sprite[3];
                            cellEffectSprites = new Sprite[5];
                            shipCellSprites = new Sprite[5];
                            portraitSprites = new Sprite[2];
                            drawQueues = new byte[2][23][];
                            drawQueueLengths = new int[2];
                            boardEntities = new byte[2][23][];
                            boardEntityCounts = new int[2];
                            shotMaps = new byte[2][196];
                            candidateCells = new byte[196];
                            backBufferReady = false;
                            replayX = new byte[196];
                            replayY = new byte[196];
                            shotLogLengths = new int[2];
                            unitList = new byte[2][24][12];
                            cellHealth = new byte[2][24][5];
                            cellStates = new byte[2][24][5];
                            shipsAlive = new byte[2];
                            targetX = new int[24];
                            targetY = new int[24];
                            pendingShots = new byte[24][12];
                            hoveredShipName = new byte[2];
                            specialCharge = new int[2];
                            itemSlots = new int[2];
                            effectSprites = new Sprite[3];
                            damageTable = new int[7][7];
                            effectX = new int[16];
                            effectY = new int[16];
                            effectType = new int[16];
                            effectTimers = new int[16];
                            speechLines = new byte[2][];
                            sideBonus = new byte[2];
                            sideRank = new byte[2];
                            sidePenalty = new byte[2];
                            effectSlots = new int[24][9];
                            searchDirections = new int[2];
                            effectParticles = new int[40][12];
                            particleSprites = new Sprite[7];
                            sideTurns = new int[2];
                            hintCellX = new int[2];
                            hintCellY = new int[2];
                            // The settings and progress load after every array above has been
                            // allocated.
                            loadSaveFile();
                            loadProgress = 0;
                            break;
                        case 2:
                            // Pack 7 stays open for steps 2 to 8 and is closed in step 9. Any
                            // loader that reads from it must stay within those steps.
                            loadPack(7);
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
                            loadMapTable();
                            loadUnitData();
                            loadCutsceneTable();
                            loadProgress = 30;
                            break;
                        case 5:
                            loadScriptData();
                            loadProgress = 40;
                            break;
                        case 6:
                            loadEventTable();
                            loadProgress = 50;
                            break;
                        case 7:
                            loadObjectiveTable();
                            loadSineTable();
                            loadProgress = 60;
                            break;
                        case 8:
                            loadHintGroups();
                            loadProgress = 70;
                            break;
                        case 9:
                            unloadPack(7);
                            System.gc();
                            loadProgress = 80;
                            break;
                        case 10:
                            loadPack(22);
                            iconSprite = loadSprite(403);
                            aimSprite = loadSprite(404);
                            frameSprite = loadSprite(405);
                            barSprite = loadSprite(406);
                            cellEffectSprites[4] = loadSprite(408);
                            particleSprites[4] = loadSprite(407);
                            // Shot sprites (effects, shot overlays): 390-393 and the particles.
                            shotSprites = new Sprite[] {loadSprite(390), loadSprite(391), loadSprite(392), loadSprite(393), particleSprites[4]};
                            cellEffectSprites[0] = loadSprite(409);
                            for (int i = 0; i < 5; i++) {
                                shipCellSprites[i] = loadSpriteOptional(410 + i, true);
                            }
                            cursorSprite = loadSpriteOptional(416, false);
                            // Both palettes are cached before imageData is dropped. After that the
                            // raw data is gone, and no other palette can be cached.
                            cursorSprite.cachePalette(0, 0, -1, -1);
                            cursorSprite.cachePalette(1, 0, -1, -1);
                            cursorSprite.imageData = null;
                            selectSprite = loadSprite(415);
                            cellEffectSprites[2] = loadSprite(417);
                            effectSprite = loadSpriteOptional(418, false);
                            // The effect sprite animation repeats instead of stopping on its last
                            // frame.
                            effectSprite.loop = true;
                            unloadPack(22);
                            System.gc();
                            loadProgress = 90;
                            break;
                        case 11:
                            randomSeed = (int) System.currentTimeMillis();
                            altRandomSeed = (int) System.currentTimeMillis();
                            loadDemoMode = false;
                            loadPack(24);
                            SoundPlayer.soundEnabled = true;
                            SoundPlayer.cacheAllSounds();
                            unloadPack(24);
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
                    switch (stateTicks) {
                        case 0:
                            unloadPack(6);
                            // Menu resources and font caches are freed before the level loads, to
                            // make room in memory. Fonts are cached again only through
                            // cacheFontFrames.
                            pruneSlots();
                            releaseFontFrames();
                            System.gc();
                            SoundPlayer.stopSound(nextSoundId);
                            // levelLoading stays 1 while a level is loading and is reset to 0 once
                            // every step has run.
                            levelLoading = 1;
                            loadProgress = 0;
                            break;
                        case 1:
                            loadStageData(levelId, levelVariant);
                            loadProgress = 8;
                            break;
                        case 2:
                            loadUnitSprites(playerSide, playerFaction);
                            loadProgress = 16;
                            break;
                        case 3:
                            loadUnitSprites(enemySide, enemyFaction);
                            loadProgress = 25;
                            break;
                        case 4:
                            // The cache is indexed by sprite id minus minCutSceneSpriteId, so it is
                            // sized cutSceneSpriteSpan + 1. Ids below the base or above the max would
                            // fall outside it.
                            cutSceneSprites = new Sprite[cutSceneSpriteSpan + 1];
                            // Unit sprites are spread over packs 19 and 20; load each from the pack that holds it.
                            for (int pack = 19; pack <= 20; pack++) {
                                loadPack(pack);
                                // cutSceneTable has 17 entries per unit; entries 15 and 16 hold the
                                // sprite id for each side, and -1 means no sprite.
                                for (int unit = 0; unit < 11; unit++) {
                                    int spriteId;
                                    // With flag 8 set, only units 1 and 2 get sprites.
                                    if (((gameFlags & 8) == 0 || unit == 1 || unit == 2)
                                            && (spriteId = cutSceneTable[unit * 17 + 15 + playerSide]) != -1
                                            && entryPackIds[spriteId] == pack) {
                                        int slot = spriteId - minCutSceneSpriteId;
                                        // The null check stops a second load when several units
                                        // share a sprite id.
                                        if (cutSceneSprites[slot] == null) {
                                            cutSceneSprites[slot] = loadSpriteOptional(cutSceneTable[unit * 17 + 15 + playerSide], false);
                                        }
                                    }
                                }
                                unloadPack(pack);
                            }
                            loadProgress = 33;
                            shadowSprite = loadSprite(330);
                            break;
                        case 5:
                            loadPack(21);
                            extraParticleSprites[0] = loadSprite(387);
                            extraParticleSprites[1] = loadSprite(388);
                            particleSprites[5] = extraParticleSprites[0];
                            particleSprites[6] = extraParticleSprites[1];
                            markerSprite = loadSprite(400);
                            loadProgress = 41;
                            break;
                        case 6:
                            loadProgress = 50;
                            break;
                        case 7:
                            boardEdgeSprite = createSprite(readPackBytes(389), levelVariant, false);
                            boardEdgePalette = levelVariant;
                            // Levels 8, 9 and 10 use frame 1 of the map palette even when the
                            // variant is 0.
                            if (boardEdgePalette == 0 && (levelId == 8 || levelId == 9 || levelId == 10)) {
                                boardEdgePalette = 1;
                            }
                            boardEdgeSprite.cachePalette(boardEdgePalette, 0, -1, -1);
                            // The raw image is dropped once the chosen palette is cached, so the
                            // map sprite can only draw that palette.
                            boardEdgeSprite.imageData = null;
                            loadProgress = 58;
                            break;
                        case 8:
                            loadProgress = 66;
                            arrowSprite = loadSprite(394);
                            break;
                        case 9:
                            cellEffectSprites[3] = createSprite(readPackBytes(396), levelVariant, true);
                            // Sprite 395 also holds the explosions (palette 2) that explosionSprite draws.
                            explosionSprite = flagSprite = loadSpriteOptional(395, false);
                            // The flag palettes are cached per side: side 1 first, then side 0,
                            // then the fixed palette 2. Each side gets its own faction's colours.
                            flagSprite.cachePalette(1 == playerSide ? playerFaction : enemyFaction, 0, -1, -1);
                            flagSprite.cachePalette(0 == playerSide ? playerFaction : enemyFaction, 0, -1, -1);
                            flagSprite.cachePalette(2, 0, -1, -1);
                            flagSprite.imageData = null;
                            cacheFontFrames();
                            prepareMap();
                            loadUiFile(402);
                            // prepareMap and the in-game UI file 402 run while pack 21 is still
                            // open.
                            unloadPack(21);
                            System.gc();
                            loadProgress = 75;
                            break;
                        case 10:
                            loadPack(23);
                            // portraitIds is indexed by faction and then by portrait, so both
                            // values must be 0 or 1.
                            portraitSprites[0] = loadSprite(portraitIds[playerFaction][playerPortrait]);
                            portraitSprites[1] = loadSprite(portraitIds[enemyFaction][enemyPortrait]);
                            unloadPack(23);
                            loadProgress = 83;
                            break;
                        case 11:
                            initSides();
                            for (int side = 0; side < 2; side++) {
                                shipsAlive[side] = (byte) countShips(side);
                                specialCharge[side] = 0;
                                shotLogLengths[side] = 0;
                                sideBonus[side] = -1;
                                sidePenalty[side] = -1;
                                // Each side starts a level with 3 lives.
                                itemSlots[side] = 3;
                            }
                            loadProgress = 91;
                            break;
                        case 12:
                            selectedUnit = null;
                            specialAttack = -1;
                            viewSide = turnSide;
                            controlMode = -1;
                            cursorVisible = false;
                            // The cursor, camera and scroll target all start at the middle cell of
                            // the map. For example, a 14 by 14 map puts them at 7, 7.
                            cursorX = mapWidth >> 1;
                            cursorY = mapHeight >> 1;
                            savedCol = cursorX;
                            savedRow = cursorY;
                            scrollTargetX = cursorX;
                            scrollTargetY = cursorY;
                            markerFrame = -1;
                            attackX = -1;
                            lastHitX = -1;
                            lastHitY = -1;
                            moveTimer = -1;
                            shotPending = false;
                            eventCount = 0;
                            // 65535 is used here as the value for no unit or target selected.
                            redrawMask = 65535;
                            dirtyMask = 65535;
                            centerCameraOnCell(viewSide, cursorX, cursorY);
                            activeOwner = -1;
                            achievementMask = 0;
                            savedAchievementMask = 0;
                            activeScript = -1;
                            activeEvent = -1;
                            eventQueueIds = new int[20];
                            eventQueueSounds = new int[20];
                            queuedEvents = 0;
                            clearQueue();
                            cellLocked = false;
                            objectiveState = 0;
                            shotLog = new byte[2][196];
                            cursorValid = true;
                            bannerHeight = 29;
                            viewHeight = 249;
                            hoveredShip = null;
                            hoveredShipName = null;
                            hudMode = 0;
                            stateSnapshot = null;
                            replayData = null;
                            replayLength = 0;
                            replayMode = false;
                            // In mode 0 the visibility mask starts empty. In any other mode every
                            // bit of the low 16 is set.
                            tutorialStep = levelIndex == 0 ? 0 : 65535;
                            if ((gameFlags & 8) == 0 || turnSide == enemySide) {
                                showIntro = true;
                            }
                            for (int side = 0; side < 2; side++) {
                                sideTurns[side] = 0;
                                hintCellX[side] = -1;
                                hintCellY[side] = -1;
                            }
                            effectCount = 0;
                            for (int i = 0; i < effectTimers.length; i++) {
                                effectTimers[i] = 0;
                            }
                            skippedSide = -1;
                            skippedTurns = 0;
                            bonusCount = 0;
                            attackPending = false;
                            attackableCount = 0;
                            attackAllPending = false;
                            saveCameraPending = false;
                            // The shot maps are cleared and the first turn starts last, after
                            // every per-level field above has its start value.
                            clearCellMaps();
                            startTurn();
                            loadProgress = 96;
                            break;
                        case 13:
                            if (resumeGame) {
                                // A saved game is restored after the fresh set-up above, so saved
                                // values overwrite the defaults.
                                readSavedBattle();
                                restoreSavedGame();
                            }
                            // Flag 4 (two phones) hands the first turn to the host's side 0 on
                            // both phones. This comes after the restore, so it wins over the saved
                            // current side.
                            if ((gameFlags & 4) != 0) {
                                turnSide = 0;
                            }
                            System.gc();
                            loadProgress = 100;
                            break;
                        default:
                            // Once every step has run, the game moves to state 3 and the
                            // level-loading flag is cleared.
                            changeState(3, true);
                            levelLoading = 0;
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
        if (event == EV_DRAW) {
            resetClip();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (splashSprite != null) {
                splashSprite.paintFrame(graphics, 0, 76, 115, 0, 0, 0);
            }
            if (titleTextId >= 0) {
                fontSprites[2].palette = playerSide == playerSide ? playerFaction : enemyFaction;
                fontSprites[2].drawString(graphics, getText(titleTextId), 120, 27, 3);
            }
            if (hintTitleId >= 0 && hintTextId >= 0) {
                // The hint box colours depend on the player faction: one pair for faction 0 and
                // another for any other faction.
                graphics.setColor(playerFaction == 0 ? 80 : 5242880);
                graphics.fillRect(0, 69, 240, 116);
                graphics.setColor(playerFaction == 0 ? 3162320 : 13647920);
                graphics.drawRect(-1, 69, 242, 116);
                fontSprites[1].palette = 0;
                fontSprites[1].drawString(graphics, getText(hintTitleId), 120, 84, 3);
                fontSprites[0].palette = 0;
                byte[] hintText = getText(hintTextId);
                fontSprites[0].wrapText(hintText, 220, true);
                fontSprites[0].drawWrappedText(graphics, hintText, 120, 105, 1);
                if (isCampaignMission()) {
                    fontSprites[1].palette = 0;
                    byte[] rankLabel = getText(9984);
                    int labelWidth = fontSprites[1].getTextWidth(rankLabel, 0, rankLabel.length - 1);
                    // Every 3 settings[9] values share one rank text. For example, 1 to 3 give
                    // rank 0 and 4 to 6 give rank 1. This needs settings[9] of at least 1 and at
                    // most 21, to stay inside rankTextIds.
                    rankIndex = (saveData[9] - 1) / 3;
                    fontSprites[1].drawWrappedText(graphics, rankLabel, 6, 170, 20);
                    fontSprites[1].drawWrappedText(graphics, getText(rankTextIds[rankIndex]), 6 + labelWidth, 170, 20);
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
                if (fontSprites != null && fontSprites[0] != null) {
                    fontSprites[0].drawString(graphics, new StringBuffer().append(loadProgress).append("%").toString(), 120, 295, 1);
                }
                return;
            }
        } else if (event == 5) {
            setBannerIds(-1, -1);
            loadPack(6);
            // The loading sprite palette is chosen at random from two, and the same value picks
            // the palette each time the screen is entered.
            loadingVariant = nextAltRandom(2);
            loadingSprite = createSprite(readPackBytes(313), loadingVariant, true);
            loadProgress = 0;
            // A hint id below -1 selects a group of (title, text) pairs; pick one pair at random.
            if (hintTextId < -1) {
                short[] hints;
                // The pick is always even. For example, a group of 6 shorts gives random(3)
                // shifted left, which is 0, 2 or 4, so each pick lands on a title id.
                int pick = nextAltRandom((hints = hintGroups[-hintTextId - 2]).length >> 1) << 1;
                hintTitleId = hints[pick];
                hintTextId = hints[pick + 1];
                return;
            }
        } else if (event == 4) {
            // Both sprites are dropped on leave, so the next enter loads them again.
            loadingSprite = null;
            splashSprite = null;
        }
    }

    private static void loadHintGroups() {
        hintGroups = new short[][] {
                {9993, 9994, 9993, 9995, 9993, 9996, 9993, 9997},
                {9993, 9998, 9993, 9999, 9993, 10000}};
    }

    // The scroll buffer is made at the first battle only; the camera is then reset on it.
    private static void prepareMap() {
        if (!backBufferReady) {
            createBackBuffer();
            backBufferReady = true;
        }
        resetCamera();
    }

    private static void initSides() {
        resetUnitLists();
        for (int side = 0; side < 2; side++) {
            rebuildQueue(side);
        }
    }

    // A restored battle gets its unit frames, draw lists, turn and camera from the saved boards.
    private static void restoreSavedGame() {
        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < unitCounts[side]; slot++) {
                rebuildUnitSpriteFrames(side, unitList[side][slot]);
            }
        }
        initSides();
        startTurn();
        viewSide = turnSide;
        centerCameraOnCell(viewSide, cursorX, cursorY);
    }

    private static void loadFonts() {
        fontSprites[0] = loadFont(323);
        fontSprites[0].lineSpacing = 5;
        fontSprites[1] = loadFont(324);
        fontSprites[1].lineSpacing = 5;
        fontSprites[2] = loadFont(325);
    }

    private static void cacheFontFrames() {
        // The flag makes repeat calls do nothing until releaseFontFrames clears it.
        if (!fontFramesCached) {
            for (int i = 0; i < fontSprites[0].paletteCount; i++) {
                fontSprites[0].cachePalette(i, 0, -1, -1);
            }
            for (int i = 0; i < fontSprites[1].paletteCount; i++) {
                fontSprites[1].cachePalette(i, 0, -1, -1);
            }
            for (int i = 0; i < fontSprites[2].paletteCount; i++) {
                fontSprites[2].cachePalette(i, 0, -1, -1);
            }
            fontFramesCached = true;
        }
    }

    private static void releaseFontFrames() {
        if (fontFramesCached) {
            fontSprites[0].releaseCache();
            fontSprites[1].releaseCache();
            fontSprites[2].releaseCache();
            fontFramesCached = false;
        }
    }

    private static void loadUnitData() {
        try {
            // The array holds 24 units of 12 shorts each, 288 in all. Slots 8 and 9 hold the first
            // list and slots 10 and 11 hold the second, so each count must be 2 or less to stay
            // inside the unit's own block.
            unitStats = new short[288];
            DataInputStream stream;
            (stream = openPackStream(314)).readInt();
            for (int unit = 0; unit < 24; unit++) {
                int base = unit * 12;
                unitStats[base] = stream.readShort();
                unitStats[base + 1] = stream.readShort();
                unitStats[base + 2] = stream.readShort();
                unitStats[base + 3] = stream.readShort();
                unitStats[base + 4] = stream.readShort();
                unitStats[base + 5] = stream.readShort();
                unitStats[base + 6] = stream.readShort();
                unitStats[base + 7] = stream.readShort();
                int firstCount = stream.readInt();
                for (int i = 0; i < firstCount; i++) {
                    unitStats[base + 8 + i] = stream.readShort();
                }
                int secondCount = stream.readInt();
                for (int i = 0; i < secondCount; i++) {
                    unitStats[base + 10 + i] = stream.readShort();
                }
            }
            stream.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static void loadMapTable() {
        try {
            // The array holds 11 entries of 31 ints each, 341 in all. Field 3 holds a byte kind,
            // fields 4 onward hold the values, and the 8 rows start at field 7.
            mapInfo = new int[341];
            DataInputStream stream;
            (stream = openPackStream(316)).readInt();
            for (int entry = 0; entry < 11; entry++) {
                mapInfo[entry * 31] = stream.readShort();
                mapInfo[entry * 31 + 1] = stream.readShort();
                mapInfo[entry * 31 + 2] = stream.readShort();
                byte kind = stream.readByte();
                mapInfo[entry * 31 + 3] = kind;
                int valueCount = stream.readInt();
                for (int i = 0; i < valueCount; i++) {
                    mapInfo[entry * 31 + 4 + i] = stream.readInt();
                }
                for (int row = 0; row < 8; row++) {
                    int rowLength = stream.readInt();
                    for (int col = 0; col < rowLength; col++) {
                        mapInfo[entry * 31 + 7 + row * rowLength + col] = stream.readInt();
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
            (stream = openPackStream(317)).readInt();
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

    private static void loadEventTable() {
        try {
            // The table has 65 tiles of 4 shorts each, read tile by tile.
            eventTable = new short[65][4];
            DataInputStream stream;
            (stream = openPackStream(318)).readInt();
            for (int tile = 0; tile < 65; tile++) {
                for (int i = 0; i < 4; i++) {
                    eventTable[tile][i] = stream.readShort();
                }
            }
            stream.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static void loadObjectiveTable() {
        try {
            // The table has 18 terrain entries of 2 shorts each.
            missionObjectives = new short[18][2];
            DataInputStream stream;
            (stream = openPackStream(319)).readInt();
            for (int terrain = 0; terrain < 18; terrain++) {
                for (int i = 0; i < 2; i++) {
                    missionObjectives[terrain][i] = stream.readShort();
                }
            }
            stream.close();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

	// Loading and saving of stage and game data, sprite tables for layers and units,
	// and the persistent save records.

	// Reads 11 entries of 17 values each and tracks the range of the frame ids found.
	private static void loadCutsceneTable() {
		try {
			// 187 slots are 11 entries of 17 values each; inside an entry slots 0-1 hold bytes,
			// 2-5, 6-9 and 10-13 hold ints, 14 one byte and 15-16 the frame ids.
			cutSceneTable = new int[187];
			DataInputStream dis;
			int count;
			short spriteId;
			dis = openPackStream(315);
			dis.readInt();
			// Starts at 0xFFFF so the first real id becomes the minimum; ids of -1 mark empty
			// slots and are left out of both the minimum and the maximum.
			minCutSceneSpriteId = 0xFFFF;
			cutSceneSpriteSpan = maxCutSceneSpriteId = 0;
			final int STRIDE = 17;
			for (int unit = 0; unit < 11; ++unit) {
				int base = unit * STRIDE;
				count = dis.readInt();
				for (int i = 0; i < count; ++i)
					cutSceneTable[base + i] = dis.readByte();
				count = dis.readInt();
				for (int i = 0; i < count; ++i)
					cutSceneTable[base + 2 + i] = dis.readInt();
				count = dis.readInt();
				for (int i = 0; i < count; ++i)
					cutSceneTable[base + 6 + i] = dis.readInt();
				count = dis.readInt();
				for (int i = 0; i < count; ++i)
					cutSceneTable[base + 10 + i] = dis.readInt();
				cutSceneTable[base + 14] = dis.readByte();
				count = dis.readInt();
				for (int i = 0; i < count; ++i) {
					spriteId = dis.readShort();
					cutSceneTable[base + 15 + i] = spriteId;
					if (spriteId != -1) {
						if (spriteId < minCutSceneSpriteId)
							minCutSceneSpriteId = spriteId;
						if (spriteId > maxCutSceneSpriteId)
							maxCutSceneSpriteId = spriteId;
					}
				}
			}
			dis.close();
			// cutSceneSpriteSpan is the span of the ids seen, for example ids 5 and 12 give minCutSceneSpriteId 5,
			// maxCutSceneSpriteId 12 and cutSceneSpriteSpan 7.
			cutSceneSpriteSpan = maxCutSceneSpriteId - minCutSceneSpriteId;
		} catch (Exception e) {
		}
	}

	private static void loadSineTable() {
		try {
			DataInputStream dis;
			dis = openPackStream(320);
			sineTable = readShortArray(dis);
			dis.close();
		} catch (Exception e) {
		}
	}

	// Reads one stage record; values of -1 leave the current setting unchanged.
	// With commit false the record is only skipped.
	private static void readStageRecord(DataInputStream dis, boolean commit) {
		try {
			byte value;
			value = dis.readByte();
			if (commit && value != -1)
				loadStage(value);
			int flags = dis.readInt();
			if (commit && flags != -1)
				gameFlags = flags;
			short textId;
			textId = dis.readShort();
			if (commit && textId != -1)
				titleTextId = textId;
			textId = dis.readShort();
			if (commit && textId != -1)
				hintTitleId = textId;
			textId = dis.readShort();
			if (commit && textId != -1)
				hintTextId = textId;
			value = dis.readByte();
			if (commit && value != -1)
				objectiveIndex = value;
			value = dis.readByte();
			if (commit && value != -1)
				fixedActions = value;
			value = dis.readByte();
			if (commit && value != -1)
				mapWidth = value;
			value = dis.readByte();
			if (commit && value != -1)
				mapHeight = value;
			value = dis.readByte();
			if (commit && value != -1)
				levelId = value;
			value = dis.readByte();
			if (commit && value != -1)
				levelVariant = value;
			value = dis.readByte();
			if (commit && value != -1) {
				playerFaction = value;
				// enemyFaction follows the opposite row value here, but a later byte that is not -1
				// overrides it.
				enemyFaction = 1 - playerFaction;
			}
			value = dis.readByte();
			if (commit && value != -1) {
				playerSide = value;
				// playerSide and enemySide always stay complementary; the next byte, when
				// present, overrides this pair.
				enemySide = 1 - playerSide;
			}
			value = dis.readByte();
			if (commit && value != -1) {
				enemySide = value;
				playerSide = 1 - enemySide;
			}
			value = dis.readByte();
			if (commit && value != -1)
				enemyFaction = value;
			value = dis.readByte();
			if (commit && value != -1)
				enemyPortrait = value;
			value = dis.readByte();
			if (commit && value != -1)
				turnSide = value;
			int count, i = 0;
			byte shipType, cellX;
			for (byte side = 0; side < 2; side++) {
				// A positive count replaces the side's unit list; a count of 0 or less keeps the
				// units already there.
				if ((count = dis.readInt()) > 0 && commit)
					unitCounts[side] = 0;
				// The count is in bytes, not units: i advances per byte, so a unit with cellX -1
				// takes 2 bytes and any other takes 4, e.g. count 6 holds one short and one long
				// unit.
				for (i = 0; i < count; i++) {
					shipType = dis.readByte();
					if (commit) {
						unitTypes[side][unitCounts[side]++] = shipType;
						initShip(side, unitCounts[side] - 1);
					}

					cellX = dis.readByte();
					i++;
					if (cellX != -1) {
						byte[] ship;
						byte cellY, direction;
						cellY = dis.readByte();
						i++;
						direction = dis.readByte();
						i++;
						if (!commit)
							continue;

						(ship = unitList[side][unitCounts[side] - 1])[2] = cellX;
						ship[3] = cellY;
						ship[4] = direction;
						// Bit 4 in byte 8 records that bytes 2 to 4 came from the stage record.
						ship[8] = (byte) (ship[8] | 4);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	// Stage 26 keeps the loaded state and only refreshes the frame position.
	private static void loadStageState(int stage, boolean resume) {
		DataInputStream dis;
		// Stage 26 (the menu's custom battle) reads no record: it keeps the menu's settings.
		if (stage == 26) {
			winPage = winPages[playerFaction][levelIndex];
			lossPage = lossPages[playerFaction][levelIndex];
			return;
		}
		try {
			dis = openPackStream(327);
			// The leading int is skipped; then the records before the wanted stage are read
			// without effect to reach it.
			dis.readInt();
			for (int i = 0; i < stage; i++)
				readStageRecord(dis, false);
			readStageRecord(dis, true);
			dis.close();

			levelIndex = stage;
			resumeGame = resume;
			winPage = winPages[playerFaction][stage];
			lossPage = lossPages[playerFaction][stage];
		} catch (Exception e) {
		}
	}

	public static void loadStage(int stage) {
		loadStageState(stage, false);
	}

	private static void readSheetData(int sheet, DataInputStream dis) {
		try {
			int n;

			// The first byte is the row width and the second the row count; the matrix is count
			// rows of width bytes.
			n = dis.readByte();
			layerWidths[sheet] = n;
			n = dis.readByte();
			layerHeights[sheet] = n;
			dis.readInt();
			mapLayers[sheet] = new byte[n][layerWidths[sheet]];
			for (int i = 0; i < n; i++) {
				byte[] rowBytes = mapLayers[sheet][i];
				for (int j = 0; j < layerWidths[sheet]; j++)
					rowBytes[j] = dis.readByte();
			}
			// Each entry is three shorts, a kind and an x,y pair, so the stored int is divided by
			// 3.
			int entryCount = dis.readInt() / 3;
			moverCount = 0;
			// Entry kinds: 0 and 1 hold the origins of boards 0 and 1, 2 to 5 bonus spots, 6 to 10 movers.
			for (int i = 0; i < entryCount; i++) {
				short kind = dis.readShort();
				switch (kind) {
				case 0: {
					boardOrigins[0] = dis.readShort();
					boardOrigins[1] = dis.readShort();
				}
					break;
				case 1: {
					boardOrigins[2] = dis.readShort();
					boardOrigins[3] = dis.readShort();
				}
					break;
				case 2:
				case 3:
				case 4:
				case 5: {
					// bonusSpotCount is not reset here, so the second sheet appends to the spots of the
					// first.
					bonusOffsetX[bonusSpotCount] = dis.readShort();
					bonusOffsetY[bonusSpotCount] = dis.readShort();
					bonusDirections[bonusSpotCount] = kind - 2;
					bonusSpotCount++;
				}
					break;
				case 6:
				case 7:
				case 8:
				case 9:
				case 10: {
					// Kind 6 maps to sprite 0, kinds 7 and 8 to 1, kinds 9 and 10 to 2.
					int spriteIndex = 0;
					if (kind != 7 && kind != 8) {
						if (kind == 9 || kind == 10)
							spriteIndex = 2;
					} else
						spriteIndex = 1;
					// Slots 0,1 hold the current position and 2,3 keep the starting copy.
					movers[moverCount][0] = (movers[moverCount][2] = dis.readShort());
					movers[moverCount][1] = (movers[moverCount][3] = dis.readShort());

					movers[moverCount][6] = spriteIndex;
					movers[moverCount][5] = kind;
					// Slot 4 cycles 0 to 3 by the order enemies appear in.
					movers[moverCount][4] = moverCount % 4;
					// Each enemy sprite kind is loaded once and shared.
					if (moverSprites[spriteIndex] == null)
						moverSprites[spriteIndex] = loadSprite(397 + spriteIndex);
					moverCount++;
				}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	// Each stage entry in mapInfo spans 31 values.
	private static void loadStageData(int level, int variant) {
		byte pack;
		int tileSpriteId, firstSheetId, secondSheetId;
		// Slots 0 to 2 of the 31 hold the sprite offset and the two sheet offsets; slot 4 plus
		// variant holds the cursor color.
		tileSpriteId = mapInfo[level * 31];
		firstSheetId = mapInfo[level * 31 + 1];
		secondSheetId = mapInfo[level * 31 + 2];
		pack = entryPackIds[tileSpriteId];
		// The pack stays loaded while the sprite and both sheets are read, and is dropped only
		// afterwards.
		loadPack(pack);

		tileSprite = createSprite(readPackBytes(tileSpriteId), variant, true);

		gridColor = mapInfo[level * 31 + 4 + variant];

		// Reset before the first sheet so bonus spots from both sheets count from zero.
		bonusSpotCount = 0;
		readSheetData(0, openPackStream(firstSheetId));
		// A third offset of -1 means there is no second sheet; its sizes are zeroed so it reads as
		// empty.
		if (secondSheetId != -1) {
			readSheetData(1, openPackStream(secondSheetId));
		} else {
			mapLayers[1] = null;
			layerHeights[1] = (layerWidths[1] = 0);
		}

		// Pixel size of the first sheet, e.g. width 10 and 8 rows give 320 by 128.
		mapPixelWidth = layerWidths[0] * 32;
		mapPixelHeight = layerHeights[0] * 16;
		unloadPack(pack);
		resetCamera();
		Runtime.getRuntime().gc();
	}

	private static void createBackBuffer() {
		// The back buffer is fixed at 288 by 272 pixels.
		backBufferWidth = 288;
		backBufferHeight = 272;
		backgroundImage = Image.createImage(backBufferWidth, backBufferHeight);
		backGraphics = backgroundImage.getGraphics();
		Runtime.getRuntime().gc();
	}

	private static void clearCurrentSprites() {
		tileSprite = null;
		int i = 0;
		while (i < mapLayers.length) {

			mapLayers[i++] = null;
		}
	}

	// Loads the sprites of one side, switching resource packs only when the pack changes.
	private static void loadUnitSprites(int side, int faction) {
		int kind;
		Sprite[] sprites;
		int spriteIndex, loadedPack = -1;

		sprites = unitSprites[side];
		for (int i = 0; i < unitCounts[side]; i++) {
			kind = unitList[side][i][1];
			spriteIndex = unitStats[kind * 12 + 8 + faction];
			// Sprite indexes of -1 and -2 mean the unit kind has no sprite.
			if (spriteIndex == -1 || spriteIndex == -2) {
				sprites[kind] = null;
			} else {
				byte pack = entryPackIds[spriteIndex];
				if (pack != loadedPack) {
					if (loadedPack != -1)
						unloadPack(loadedPack);
					loadedPack = pack;
					loadPack(loadedPack);
				}

				// Sprites are stored by unit kind, so units of the same kind share one sprite.
				sprites[kind] = createSprite(readPackBytes(spriteIndex), levelVariant, false);
			}
			spriteIndex = -1;
			// Unit kinds 1, 2, 0 and 10 need the extra UI sprites 0, 1, 2 and 3, each loaded once.
			switch (kind) {
			case 0: {
				spriteIndex = 2;
			}
				break;
			case 1: {
				spriteIndex = 0;
			}
				break;
			case 2: {
				spriteIndex = 1;
			}
				break;
			case 10: {
				spriteIndex = 3;
			}
				break;
			}
			if (spriteIndex != -1) {

				if (particleSprites[spriteIndex] == null) {
					particleSprites[spriteIndex] = loadSpriteOptional(390 + spriteIndex, true);
				}
			}
		}
		// The last pack in use is released only after the loop.
		if (loadedPack != -1)
			unloadPack(loadedPack);
	}

	private static void clearUnitSprites() {
		Sprite[] sprites;
		for (int j = 0; j < unitSprites.length; j++) {
			sprites = unitSprites[j];
			for (int i = 0; i < sprites.length; i++) {
				sprites[i] = null;
			}
		}
	}

	// Rebuilds a shared sprite's frames once the last unit using it has been reached.
	private static void rebuildUnitSpriteFrames(int side, byte[] ship) {
		int kind;
		Sprite sprite;
		kind = ship[1];
		if ((sprite = unitSprites[side][kind]) == null)
			return;
		boolean usedLater;
		byte[][] ships = unitList[side];
		usedLater = false;
		for (int i = ship[0] + 1; i < unitCounts[side]; i++) {
			if (kind == ships[i][1]) {
				usedLater = true;
				break;
			}
		}
		if (!usedLater) {
			sprite.releaseCache();

			for (int i = 0; i < unitCounts[side]; i++) {
				if (kind == ships[i][1]) {
					switch (kind) {
					// Kinds 3 and 17 add a frame at 4 past the direction, then fall through to the
					// base frame.
					case 3: {
						sprite.cacheFrame(levelVariant, 4 + ships[i][4]);
					}
						break;
					case 8:
					case 10:
					case 11:
					// These kinds take only frame 0; continue skips the base frame.
					case 16: {
						sprite.cacheFrame(levelVariant, 0);
					}
						continue;
					case 9: {
						// Kind 9 gets four fixed frames and no direction frame.
						sprite.cacheFrame(levelVariant, 0);
						sprite.cacheFrame(levelVariant, 4);
						sprite.cacheFrame(levelVariant, 1);
						sprite.cacheFrame(levelVariant, 5);
					}
						continue;
					case 17: {
						sprite.cacheFrame(levelVariant, 4 + ships[i][4]);
					}
						break;
					default:
						break;
					}
					sprite.cacheFrame(levelVariant, ships[i][4]);
				}
			}
		}

		Runtime.getRuntime().gc();
	}

	private static void releaseAllSprites() {
		clearCurrentSprites();
		clearUnitSprites();

		for (int i = 0; i < cutSceneSprites.length; i++)
			cutSceneSprites[i] = null;

		for (int i = 0; i < extraParticleSprites.length; i++)
			extraParticleSprites[i] = null;
		particleSprites[5] = null;
		particleSprites[6] = null;

		for (int i = 0; i < moverSprites.length; i++)
			moverSprites[i] = null;
		bonusSprite = null;

		boardEdgeSprite = null;

		for (int i = 0; i < 4; i++)
			particleSprites[i] = null;
		shipCellSprites[3] = null;
		flagSprite = null;

		for (int i = 0; i < 2; i++)
			portraitSprites[i] = null;
		arrowSprite = null;
		// The banner sprite is kept and only emptied, unlike the others which are dropped.
		explosionSprite.releaseCache();

		stateSnapshot = null;
		// The audio track is dropped only when the audio feature bit is set.
		if ((gameFlags & FEATURE_AUDIO) != 0)
			afterTurnSnapshot = null;

		Runtime.getRuntime().gc();
	}

	// Packs the 21 settings, 27 best scores and 8 stats as big-endian ints.
	private static byte[] encodeSaveBytes() {
		int value;
		byte[] bytes = new byte[STATE_SIZE];
		int pos = 0;
		for (int i = 0; i < 21; i++) {
			value = saveData[i];
			bytes[pos++] = (byte) ((value >> 24) & 0xff);
			bytes[pos++] = (byte) ((value >> 16) & 0xff);
			bytes[pos++] = (byte) ((value >> 8) & 0xff);
			bytes[pos++] = (byte) (value & 0xff);
		}

		for (int i = 0; i < 27; i++) {
			value = bestScores[i];
			bytes[pos++] = (byte) ((value >> 24) & 0xff);
			bytes[pos++] = (byte) ((value >> 16) & 0xff);
			bytes[pos++] = (byte) ((value >> 8) & 0xff);
			bytes[pos++] = (byte) (value & 0xff);
		}

		for (int i = 0; i < 8; i++) {
			value = specialUseCounts[i];
			bytes[pos++] = (byte) ((value >> 24) & 0xff);
			bytes[pos++] = (byte) ((value >> 16) & 0xff);
			bytes[pos++] = (byte) ((value >> 8) & 0xff);
			bytes[pos++] = (byte) (value & 0xff);
		}

		return bytes;
	}

	/**
	 * Reads the same layout back; the buffer must hold at least 224 bytes.
	 */
	private static void decodeSaveBytes(byte[] buf) {
		int pos;

		{
			saveData = new int[21];
			pos = 0;
			for (int i = 0; i < 21; i++) {
				saveData[i] = (buf[pos++] & 0xFF) << 24;
				saveData[i] |= (buf[pos++] & 0xFF) << 16;
				saveData[i] |= (buf[pos++] & 0xFF) << 8;
				saveData[i] |= buf[pos++] & 0xFF;
			}
		}

		{
			bestScores = new int[27];
			for (int i = 0; i < 27; i++) {
				bestScores[i] = (buf[pos++] & 0xFF) << 24;
				bestScores[i] |= (buf[pos++] & 0xFF) << 16;
				bestScores[i] |= (buf[pos++] & 0xFF) << 8;
				bestScores[i] |= buf[pos++] & 0xFF;
			}
		}

		{
			specialUseCounts = new int[8];
			for (int i = 0; i < 8; ++i) {
				specialUseCounts[i] = (buf[pos++] & 0xFF) << 24;
				specialUseCounts[i] |= (buf[pos++] & 0xFF) << 16;
				specialUseCounts[i] |= (buf[pos++] & 0xFF) << 8;
				specialUseCounts[i] |= buf[pos++] & 0xFF;
			}
		}
	}

	// Creates the default save on first run, otherwise loads it, then applies each setting.
	private static void loadSaveFile() {
		try {
			RecordStore rs;
			// A single record is used, with id 1, the first id a record store hands out.
			rs = RecordStore.openRecordStore("0", true);
			if (rs.getNumRecords() == 0) {
				saveData = new int[21];
				saveData[0] = 1;
				saveData[1] = currentLanguage;
				saveData[2] = 1;
				saveData[3] = 1;
				saveData[4] = 0;
				saveData[5] = 0;
				saveData[6] = 0;
				saveData[7] = 0;
				saveData[8] = 0;
				saveData[9] = 1;
				saveData[10] = 1;
				saveData[11] = 0;
				// Slot 12 starts at -1, the same value readSavedBattle sets before loading.
				saveData[12] = -1;
				saveData[13] = 0;
				saveData[14] = 0;
				saveData[15] = 0;
				saveData[16] = 0;
				saveData[17] = 0;
				saveData[18] = 0;
				saveData[19] = 0;
				saveData[20] = 0;

				{
					bestScores = new int[27];
					for (int i = 0; i < 27; ++i)
						bestScores[i] = 0;
				}

				{
					specialUseCounts = new int[8];
					for (int i = 0; i < 8; ++i)
						specialUseCounts[i] = 0;
				}

				rs.addRecord(encodeSaveBytes(), 0, STATE_SIZE);
			} else {
				decodeSaveBytes(rs.getRecord(1));
			}
			// Each loaded setting is applied in order, so slot 1 reloads the layer data at
			// startup.
			for (byte idx = 0; idx < 21; idx++)
				applySaveValue(idx);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void writeSaveFile() {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore("0", true);
			rs.setRecord(1, encodeSaveBytes(), 0, STATE_SIZE);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void applySaveValue(int index) {
		switch (index) {
		case 0: {
			if (saveData[index] != 0) {
				// Sound is started or stopped only when the setting differs from the current
				// state.
				if (!SoundPlayer.soundEnabled) {
					SoundPlayer.cacheAllSounds();
					SoundPlayer.soundEnabled = true;
				}
			} else if (SoundPlayer.soundEnabled) {
				SoundPlayer.stopSound(-1);
				SoundPlayer.soundEnabled = false;
			}
		}
			break;
		case 1: {
			currentLanguage = saveData[index];
			loadTextPack(currentLanguage);
			// The world is reset only when pageTop is not 65535.
			if (pageTop != 65535)
				markAllPagesDirty();
		}
			break;
		}
	}

	private static void writeAboutSeenFlag() {
		RecordStore rs;
		byte[] buf;
		try {
			rs = RecordStore.openRecordStore("2", true);
			buf = new byte[1];
			buf[0] = 1;
			// Each call appends a record, while hasAboutSeenFlag reads only record 1.
			rs.addRecord(buf, 0, 1);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static boolean hasAboutSeenFlag() {
		RecordStore rs;
		byte[] buf;
		try {
			rs = RecordStore.openRecordStore("2", true);
			// An empty store gives false; any failure to open or read gives true.
			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				rs = null;
				return false;
			}
			buf = rs.getRecord(1);
			rs.closeRecordStore();
			rs = null;
			if (buf[0] != 1)
				return false;
		} catch (Exception e) {
			return true;
		}
		return true;
	}

	private static void writeSavedBattle() {
		RecordStore rs;
		// The current stage is remembered in slot 12 when the config record is written.
		saveData[12] = levelIndex;
		try {
			rs = RecordStore.openRecordStore("1", true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(stateSnapshot, 0, stateSnapshot.length);
			else
				rs.setRecord(1, stateSnapshot, 0, stateSnapshot.length);

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The write order fixes the byte layout, so a reader must consume the arrays and fields in
	 * this exact sequence; a failure part way returns the bytes written so far.
	 */
	private static byte[] encodeState() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {

			for (int i = 0; i < unitList.length; i++)
				for (int j = 0; j < unitList[i].length; j++)
					out.write(unitList[i][j]);

			for (int i = 0; i < cellHealth.length; i++)
				for (int j = 0; j < cellHealth[i].length; j++)
					out.write(cellHealth[i][j]);

			for (int i = 0; i < cellStates.length; i++)
				for (int j = 0; j < cellStates[i].length; j++)
					out.write(cellStates[i][j]);

			for (int i = 0; i < shotMaps.length; i++)
				out.write(shotMaps[i]);

			for (int i = 0; i < shotLog.length; i++)
				out.write(shotLog[i]);

			for (int i = 0; i < shotLogLengths.length; i++)
				out.writeInt(shotLogLengths[i]);

			for (int i = 0; i < sideTurns.length; i++)
				out.writeInt(sideTurns[i]);

			out.writeInt(skippedSide);
			out.writeInt(skippedTurns);
			out.writeInt(bonusCount);

			out.writeBoolean(attackPending);
			out.writeInt(attackableCount);
			out.writeBoolean(attackAllPending);
			out.writeInt(turnSide);
			out.write(shipsAlive);
			out.writeInt(initialOpenCells[0]);
			out.writeInt(initialOpenCells[1]);

			for (int i = 0; i < specialCharge.length; i++)
				out.writeInt(specialCharge[i]);

			for (int i = 0; i < itemSlots.length; i++)
				out.writeInt(itemSlots[i]);
		} catch (Exception e) {
		}
		return bos.toByteArray();
	}

	private static void readSavedBattle() {
		RecordStore rs;
		// Slot 12 is cleared before loading, so it stays -1 when no config record exists.
		saveData[12] = -1;
		try {
			rs = RecordStore.openRecordStore("1", true);
			if (rs.getNumRecords() != 0)
				loadGameData(rs.getRecord(1));

			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

  // Restores the saved game state from a serialized payload
  private static void loadGameData(byte[] payload)
  {
    ByteArrayInputStream in = new ByteArrayInputStream(payload);
    DataInputStream data = new DataInputStream(in);
    try
    {	
      // Reads the save in a fixed order that must mirror how it was written; array shapes are
      // taken from the already-allocated fields, so those must be sized before this runs.
      for (int i = 0; i < unitList.length; i++)
      	for (int j = 0; j < unitList[i].length; j++)
      		data.read(unitList[i][j]);
      
      for (int i = 0; i < cellHealth.length; i++)
      	for (int j = 0; j < cellHealth[i].length; j++)
      		data.read(cellHealth[i][j]);

      for (int i = 0; i < cellStates.length; i++)
      	for (int j = 0; j < cellStates[i].length; j++)
      		data.read(cellStates[i][j]);

      for (int i = 0; i < shotMaps.length; i++)
      		data.read(shotMaps[i]);
      
      for (int i = 0; i < shotLog.length; i++)
  		data.read(shotLog[i]);
      
      for (int i = 0; i < shotLogLengths.length; i++)
    	shotLogLengths[i] = data.readInt();
      
      for (int i = 0; i < sideTurns.length; i++)
      	sideTurns[i] = data.readInt();
      
      // After the per-array blocks come scalars in a fixed order: three ints, boolean, int,
      // boolean, int; reordering or changing a type misaligns every later field.
      skippedSide = data.readInt();
      skippedTurns = data.readInt();
      bonusCount = data.readInt();
     
      attackPending = data.readBoolean();
      attackableCount = data.readInt();
      attackAllPending = data.readBoolean();
      
      turnSide = data.readInt();
      
      data.read(shipsAlive);

      initialOpenCells[0] = data.readInt();
      initialOpenCells[1] = data.readInt();
      
      for (int i = 0; i < specialCharge.length; i++)
        	specialCharge[i] = data.readInt();
      
      // An exception (for example end of stream) stops loading at that point and is swallowed,
      // leaving earlier fields updated and later ones unchanged.
      for (int i = 0; i < itemSlots.length; i++)
        	itemSlots[i] = data.readInt();
    }
    catch (Exception e) 
    {
    	
    }
  }
  
  private static void loadStoredLanguage()
  {
	try
	{
		RecordStore recordstore = null;
		// Stays -1 when the store holds no records, so the language becomes -1 in that case.
		int language = -1;
		
	    recordstore = RecordStore.openRecordStore("0",true);
	    if(recordstore.getNumRecords() > 0){
	    	// The record needs at least 5 bytes; a shorter one throws, is swallowed, and leaves
	    	// the language untouched and the store unclosed.
	    	byte[] payload = recordstore.getRecord(1);
	    	// bytes 1..4 of the first record hold a big-endian int
	    	language = ((payload[1] & 0XFF) << 24)
	            | ((payload[2] & 0XFF) << 16)
	           | ((payload[3] & 0XFF) <<  8)
	           | (payload[4] & 0XFF);
	    	}    
	    	recordstore.closeRecordStore();
	    	
	    	currentLanguage = language;
	}
	catch(Exception e){}
  }

  private static void menuScreen(int event)
  {
    if (event == EV_UPDATE) 
    {
      // Input reset, queue draining and collection run only for progress 0..6, before the
      // progress-specific step.
      if (stateTicks <= 6) 
      {
         resetInput();
         
         // Loops until dequeue brings pageEventCount to zero; if dequeue never lowers it this does
         // not end.
         while (pageEventCount > 0)
      	   dequeue();
         
         System.gc(); 
      }
      switch (stateTicks) 
      {
      case 0: initSlots();break;
      case 1: 
    	  initSlots();
    	  readIgpProperties();
    	  pruneSlots();
    	  // igpPageCount above zero selects item 321, otherwise 322; later page choices test
    	  // uiFileId == 321 to pick between page sets.
    	  if (igpPageCount <= 0)
    		  loadUiFile(322);
    	  else
    		  loadUiFile(321);
         break;
      
      case 2: 
    	  loadPack(9); 
      	  break;
      
      case 3: 
        if (GameCanvas.askLanguage) 
        {
          pushPage(243); 
          break;
        } 
        if (GameCanvas.loadingDone) 
        {
          pushPage(uiFileId == 321 ? 255 : 217);
          GameCanvas.loadingDone = false;
          break;
        } 
        // Pending level result pushes a header page, then a second page chosen by level mode, and
        // clears the flag so it shows once.
        if ((netLink != null) && (netLink.failed)) 
        {
          pushPage(uiFileId == 321 ? 708 : 669);
          if (netLink.errorCode == 1) {
            pushPage(uiFileId == 321 ? 741 : 702);
          }
          else 
          {
            pushPage(uiFileId == 321 ? 736 : 697);
          }
          netLink.failed = false;
        } else if (focusMoreGames) 
        {
          focusMoreGames = false;
          pushPage(1);
          setFocus(14);
        } 
        else 
        {
          int page;
          
          // Owner matching playerSide uses winPage, matching enemySide uses lossPage, otherwise
          // page 1.
          if (activeOwner == playerSide) 
          {
            page = winPage;
          } 
          else if (activeOwner == enemySide) 
          {
            page = lossPage;
          }
          else
          {
            page = 1;
          }
          pushPage(page);
        }
        
        // Both choices are reset to 1 after every progress-3 pass, whichever branch ran.
        lossPage = winPage = 1;
        
        pendingSound = -1;
        break;
      default:
        // The fade flags return early, skipping tickFrame and updateAnimations for that event.
        if (startPending)
        {
        	startPending = false;
        	startBattleLoading();
        	return;
        }
        if (igpPending)
        {
          System.out.println("starting IGP");	
          igpPending = false;
          startIgpScreen();
          System.out.println("IGP started");
          return;
        }
      }
      queueUiKeys();    
      
      updateAnimations(83);
      
      if (stateTicks == 5 && showMenuLoadBar == true)
    		showMenuLoadBar = false;
    } 
    else if (event == EV_DRAW) 
    {
      if (showMenuLoadBar) 
      {

      	if (clearScreenPending)
      	{
      		graphics.setColor(0);
      		// Clip and fill cover a fixed 240x320 area once, then clearScreenPending is cleared so the
      		// clear is not repeated.
      		graphics.setClip(0, 0, 240, 320);
      		graphics.fillRect(0, 0, 240, 320);
      		clearScreenPending = false;
      	}

    	bannersDirty = false;
        // loading progress bar
        graphics.setColor(0x3F45FF);
        // Width is 220*(progress+1)/6: progress 2 gives 110, progress 5 gives the full 220.
        graphics.fillRect(10, 310, 220 * (stateTicks + 1) / 6, 5);      
      } 
      else 
      {
        bannersDirty = true;
        paintPages(graphics);
      }
    } 
    else if (event == 5) 
    {
      startPending = false;
      igpPending  = false;
      resumeGame  = false;
      busy = false;
    }
    else if (event == 4)
    {
      // do cleanup
    	setBanners((byte[])null,(byte[])null);
    	drainPages();
    	unloadPack(9);
    }
  }
  
  // Bluetooth link (Dialog) callbacks: the join page's host names, the host's waiting page, the start.
  public static void buildMenuLabels() {
    for (int i = 0; i < 8; i++) {
      String name = null;
      if (i < netLink.serviceCount) {
        try {
          name = netLink.servicedDevices[i].getFriendlyName(false);
        } catch (Exception e) {
          name = netLink.servicedDevices[i].getBluetoothAddress();
        }
      }
      setSlotString((short) (6676 + i), name);
    }
    if (pageTop != 65535)
      markAllPagesDirty();
  }

  public static void showHostingPage() {
    pushPage(750);
  }

  public static void requestStart() {
    startPending = true;
  }

  private static boolean isMenuReady()
  {
    // The top bit is masked off, so only the lower 31 bits must equal 1; also requires progress
    // above 3.
    if ((((stateStack[stateIndex] & 0x7FFFFFFF) == 1) && (stateTicks > 3))) {
      return true;
    }
    return false;
  }

    /**
     * Dispatches one scripted UI or game event. `code` packs a page id in its high 16 bits and an
     * element id in its low 16 bits, and `value` and `extra` are event parameters. The method
     * always returns false because nothing assigns `result`.
     */
    private static boolean handleEvent(int event, int code, int value, int extra) {
        boolean result = false;
        switch (event) {
            case 128:
                loadStageState(26, false);
                requestStart();
                break;

            case 129:
                gameFlags = 0;
                // The custom battles set up after 129 play as stage 26 (its score slot), not the tutorial.
                levelIndex = 26;
                break;

            case 130:
                // Only variables 21 and 22 are forwarded to a level that has pages. Local state is
                // updated after forwarding either way.
                if (netLink != null && netLink.connection != null && (value == 21 || value == 22))
                    netLink.sendBytePair((byte) value, (byte) extra);
                // Variable ids below 12 are single bits of `gameFlags`. Id 3 with extra 0 clears bit 3
                // (value 8), and any nonzero extra sets it.
                if (value < 12) {
                    if (extra == 0)
                        gameFlags &= ~(1 << value);
                    else
                        gameFlags |= 1 << value;
                } else
                if (value == 12)
                    fixedActions = extra;
                else
                if (value == 13)
                    titleTextId = (short) extra;
                else
                if (value == 14)
                    hintTextId = (short) extra;
                else
                if (value == 15)
                    objectiveIndex = (short) extra;
                else
                if (value == 16)
                    mapWidth = extra;
                else
                if (value == 17)
                    mapHeight = extra;
                else
                if (value == 18)
                    levelId = extra != 65535 ? extra : nextRandom(11);
                else
                if (value == 19)
                    levelVariant = extra != 65535 ? extra : nextRandom(mapInfo[levelId * 31 + 3]);
                else
                if (value == 20) {
                    // 65535 is the "random" sentinel across these variables. `enemySide` is kept
                    // as the other side, so side 0 gives layer 1.
                    playerSide = extra != 65535 ? extra : nextRandom(2);
                    enemySide = 1 - playerSide;
                } else
                if (value == 21) {
                    // 65533 and 65532 both read the stored setting in `saveData` instead of
                    // a literal or random value.
                    if (extra != 65533 && extra != 65532)
                        playerFaction = extra != 65535 ? extra : nextRandom(2);
                    else
                        playerFaction = saveData[17];
                    // `enemyFaction` always mirrors `playerFaction` as 1 minus it. Any change to
                    // `playerFaction` must be followed by this line.
                    enemyFaction = 1 - playerFaction;
                } else
                if (value == 22) {
                    if (extra != 65533 && extra != 65532)
                        playerPortrait = extra != 65535 ? extra : nextRandom(2);
                    else
                        playerPortrait = saveData[18];
                } else
                if (value == 25) {
                    if (extra != 65533 && extra != 65532)
                        enemyPortrait = extra != 65535 ? extra : nextRandom(2);
                    else
                        enemyPortrait = saveData[19];
                } else
                if (value == 26)
                    turnSide = extra != 65535 ? extra : nextRandom(2);
                else
                if (value == 27) {
                    // Resetting both counts discards every queued unit before new ones are
                    // appended with ids 30 to 32.
                    unitCounts[0] = 0;
                    unitCounts[1] = 0;
                } else
                if (value == 28)
                    unitCounts[0] = 0;
                else
                if (value == 29)
                    unitCounts[1] = 0;
                else
                if (value == 30) {
                    // The post-increment appends the unit, then `initShip` receives the index just
                    // filled, count minus 1. No bounds check is made against the row length of
                    // `unitTypes`.
                    unitTypes[0][unitCounts[0]++] = (byte) extra;
                    initShip(0, unitCounts[0] - 1);
                    unitTypes[1][unitCounts[1]++] = (byte) extra;
                    initShip(1, unitCounts[1] - 1);
                } else
                if (value == 31) {
                    unitTypes[0][unitCounts[0]++] = (byte) extra;
                    initShip(0, unitCounts[0] - 1);
                } else
                if (value == 32) {
                    unitTypes[1][unitCounts[1]++] = (byte) extra;
                    initShip(1, unitCounts[1] - 1);
                } else
                if (value == 33)
                    activeOwner = (short) extra;
                break;

            case 131:
                {
                    resumeGame = false;
                    // `loadStage` may rewrite `gameFlags`. The backup is restored only for the 65533
                    // case, which re-enters the current stage at `levelIndex`.
                    int backup = gameFlags;
                    int stage = value;
                    if (value == 65533)
                        stage = levelIndex;
                    loadStage(stage);
                    if (value == 65533)
                        gameFlags = backup;
                    // Entering any stage other than 26 notifies the level and sets flag bits 1 and
                    // 2 (mask 6). It also picks the player side from whether the level has
                    // choices.
                    if (netLink != null && netLink.connection != null && value != 26) {
                        netLink.sendBytePair((byte) -125, (byte) stage);
                        gameFlags |= 6;
                        playerSide = netLink.notifier != null ? 0 : 1;
                        enemySide = 1 - playerSide;
                    }
                }
                break;

            case 132:
                {
                    boolean resume = false;
                    if (value == 65535) {
                        // The random level is the stored value at index 10 minus 0 to 3, floored
                        // at 1. For example, 10 minus 3 gives 7, and 2 minus 3 gives 1.
                        value = saveData[10] - nextRandom(4);
                        if (value < 1)
                            value = 1;
                    } else
                    if (value == 65533) {
                        if (saveData[12] == -1)
                            value = saveData[10];
                        else {
                            value = saveData[12];
                            resume = true;
                        }
                    } else
                    if (value == 65534) {
                        if (saveData[12] == -1) {
                            // The stored value 19 is stepped back to 18 before use.
                            if ((value = saveData[9]) == 19)
                                value--;
                        } else {
                            value = saveData[12];
                            resume = true;
                        }
                    } else
                    if (value == 65532)
                        value = saveData[11];
                    else
                        if (value == 65531)
                            value = levelIndex + 1;

                    // The chosen level is remembered in slot 11, so a later 65532 request replays
                    // the same one.
                    saveData[11] = value;
                    loadStageState(value, resume);
                }
                break;

            case 133:
                // The battle is saved only in a campaign mission other than 0, and with the
                // current state equal to 4. The top bit of `stateStack` entries is masked off for
                // this comparison.
                if (isCampaignMission() && levelIndex != 0 && (stateStack[stateIndex] & 0x7fffffff) == 4) {
                    stateSnapshot = encodeState();
                    writeSavedBattle();
                    writeSaveFile();
                }
                break;

            case 134:
                writeSaveFile();
                // Clearing `gameThread` is the signal for the run loop to stop.
                gameThread = null;
                break;

            case 136:
                setBannerIds(value, extra);
                markAllPagesDirty();
                break;

            case 138:
                if (objectiveIndex >= 0) {
                    showObjective();
                    hidePauseScreen(false);
                }
                break;

            case 139:
                setBannerIds(4352, -1);
                if (value == 1) {
                    int maxCount = -1;
                    for (int side = 0; side < 2; side++) {
                        int count = 0;
                        for (int unit = 0; unit < unitCounts[side]; unit++)
                            if (unitStats[unitList[side][unit][1] * 12 + 6] == 1)
                                count++;
                        if (count > maxCount)
                            maxCount = count;
                    }
                    int lineHeight = fontSprites[1].getLineHeight();
                    // Panel height is 5 px of margin, one row header, 5 px of gap, then the
                    // tallest side's count of matching units with 2 px of spacing, plus 5 px at
                    // the bottom. The row height is 12 px for all of these. For 3 units this gives
                    // 5+12+5+28+12+5 = 67. With 0 units, `maxCount - 1` is negative and the formula
                    // still yields a value.
                    boxHeight = 5 + lineHeight + 5 + (lineHeight + 2) * (maxCount - 1) + lineHeight + 5;
                    setProperty(code, 4, boxHeight);
                    // Centres the panel vertically on the 320 px screen using a shift for halving.
                    setProperty(code, 2, 320 - boxHeight >> 1);
                } else {
                    fleetPanelSide = 1 - fleetPanelSide;
                    markDirty(code >> 16 & 0xffff, code & 0xffff);
                }
                break;

            case 140:
                {
                    // Each taken cell or flag is worth 50.
                    int takenCells = bitCount(saveData[13]) * 50;
                    int takenFlags = countAwardBits() * 50;
                    int bonuses = takenCells + takenFlags;
                    for (int slot = 0; slot < 27; slot++)
                        bonuses += bestScores[slot];
                    setSlotString((short) 3853, "" + bonuses);
                    setSlotString((short) 3858, "" + takenCells);
                    setSlotString((short) 3861, "" + takenFlags);
                    setSlotString((short) 3850, "" + saveData[16]);
                    if (saveData[16] > 0)
                        setSlotText((short) 3849, (short) saveData[15]);
                    else
                        setSlotString((short) 3849, "                              ");
                }
                break;

            case 141:
                if (bestScores[value] > 0)
                    setSlotString((short) 3850, "" + bestScores[value]);
                else
                    setSlotString((short) 3850, "0   ");
                break;

            case 160:
                netLink.connectTo(value);
                break;

            case 161:
                // Entering two-phone play (value 1) makes the link; leaving it (0) drops it.
                if (value != 0) {
                    if (netLink == null) {
                        try {
                            netLink = new Dialog();
                        } catch (BluetoothStateException e) {
                            pushPage(uiFileId == 321 ? 708 : 669);
                            pushPage(uiFileId == 321 ? 736 : 697);
                        }
                    }
                } else if (netLink != null) {
                    netLink.reset();
                    netLink = null;
                }
                break;

            case 163:
                netLink.startHosting();
                break;

            case 166:
                netLink.reset();
                break;

            case 167:
                if (netLink != null)
                    netLink.searchForHosts();
                break;

            case 177:
                // The page id is taken from `code` and the element id from `value`.
                setElementEnabled((code >> 16 & 0xffff) << 16 | value, false);
                break;

            case 168:
            case 21:
                if (value == 0) {
                    SoundPlayer.stopSound(-1);
                    break;
                }
                // When playing sound 436 in state 1 with sound enabled, `busy` is set so other
                // code can wait for it.
                if ((stateStack[stateIndex] & 0x7fffffff) == 1 && value == 436
                        && SoundPlayer.soundEnabled)
                    busy = true;
                // Both branches make the same call, so `extra` has no effect here.
                if (extra == 0)
                    SoundPlayer.playSound(value);
                else
                    SoundPlayer.playSound(value);
                break;

            case 208:
                {
                    String link = readAppProperty(extra);
                    // A nonempty app property other than "no" leaves the element hidden and the
                    // menu state untouched.
                    if (link.length() > 0 && !link.toLowerCase().equals("no"))
                        break;
                    setElementEnabled((code >> 16 & 0xffff) << 16 | value, false);
                    setBannerIds(4352, -1);
                }
                break;

            case 173:
                if (saveData[4] == 0) {
                    setFocus((code >> 16 & 0xffff) << 16 | value);
                } else
                if (saveData[4] == 1)
                    setFocus((code >> 16 & 0xffff) << 16 | extra);
                break;

            case 172:
                setFocus((code >> 16 & 0xffff) << 16 | ((saveData[2] == 1) ? value : extra));
                break;

            case 171:
                setFocus((code >> 16 & 0xffff) << 16 | ((saveData[3] == 1) ? value : extra));
                break;

            case 170:
                setFocus((code >> 16 & 0xffff) << 16 | (SoundPlayer.soundEnabled ? value : extra));
                break;

            case 169:
                pendingSound = value;
                break;

            case 174:
                if (currentLanguage == extra)
                    setFocus((code >> 16 & 0xffff) << 16 | value);
                break;

            case 175:
                // The top 16 bits of `value` select the page, and the third argument is 0 or 1
                // taken from setting slot 5.
                applyState(value >> 16 & 0xffff, value, saveData[5] == 0 ? 0 : 1);
                break;

            case 178:
                setReturnPage(winPages[0], value, extra);
                break;

            case 179:
                setReturnPage(winPages[1], value, extra);
                break;

            case 180:
                setReturnPage(lossPages[0], value, extra);
                break;

            case 181:
                setReturnPage(lossPages[1], value, extra);
                break;

            case 182:
                // Elements whose threshold `extra` is below the progress value in slot 9 are
                // hidden. At progress 1, two extra elements are always shown.
                setElementEnabled((code >> 16 & 0xffff) << 16 | value, extra < saveData[9]);
                if (saveData[9] == 1) {
                    // Element ids differ per device model, which is why each id is chosen by
                    // `uiFileId` 321.
                    setElementEnabled(uiFileId == 321 ? 395 : 356, false);
                    setElementEnabled(uiFileId == 321 ? 396 : 357, false);
                }
                break;

            case 183:
                // Rows are 31 px apart, starting at y 10. For example, `rankIndex` 2 places the
                // element at 72.
                setProperty(code, 1, 10 + rankIndex * 31);
                if (code == (uiFileId == 321 ? 586 : 547)
                        || code == (uiFileId == 321 ? 630 : 591)
                        || code == (uiFileId == 321 ? 611 : 572)
                        || code == (uiFileId == 321 ? 643 : 604)
                        || code == (uiFileId == 321 ? 684 : 645)
                        || code == (uiFileId == 321 ? 668 : 629))
                    setProperty(code, 8, rankIndex);
                break;

            case 184:
                if (saveData[9] <= 1 && saveData[12] == -1)
                    pushPage(value);
                else
                    pushPage(extra);
                break;

            case 185:
                if (saveData[6] == 0 && saveData[9] == 1 && saveData[12] == -1)
                    pushPage(value);
                else
                    pushPage(extra);
                break;

            case 186:
                // The value is narrowed to short before being stored in the int array.
                // `applySaveValue` applies the new setting.
                saveData[value] = (short) extra;
                applySaveValue(value);
                if (askLanguage) {
                    askLanguage = false;
                }
                // Changing setting 19 also writes the save file.
                if (value == 19)
                    writeSaveFile();
                enemyFaction = 1 - playerFaction;
                break;

            case 187:
                loadSaveFile();
                break;

            case 188:
                writeSaveFile();
                break;

            case 189:
            case 190:
                // Event 189 applies to row value 0 and event 190 to row value 1. A zero parameter
                // falls back to 1 on both device branches.
                if (playerFaction == 0 && event == 189 || playerFaction == 1 && event == 190) {
                    if (value == 0)
                        value = uiFileId == 321 ? 1 : 1;
                    if (extra == 0)
                        extra = uiFileId == 321 ? 1 : 1;
                    winPage = value;
                    lossPage = extra;
                }
                break;

            case 191:
                redrawWorld = true;
                break;

            case 192:
                hidePauseScreen(false);
                break;

            case 203:
                if ((saveData[13] & 1 << value) == 0) {
                    setProperty(uiFileId == 321 ? 59 : 21, 8, 3);
                    break;
                }
                setProperty(uiFileId == 321 ? 59 : 21, 8, 2);
                break;

            case 204:
                // Tests bit `value` of the mask in slot 14. Frame 2 means set and frame 3 means
                // clear.
                awardBitSet = (saveData[14] & 1 << value) != 0;
                setProperty(uiFileId == 321 ? 163 : 125, 8, awardBitSet ? 2 : 3);
                break;

            case 205:
                // Replace the '*' placeholder with the status text and pad the rest with spaces
                byte[] tile = getText(6400);
                // Only the first '*' is replaced. `t` advances through the status text, and every
                // remaining byte becomes a space (32). A status longer than the tile from that
                // point overruns the array.
                for (int t = 0; t < tile.length; t++) {
                    if (tile[t] != '*')
                        continue;
                    for (int t2 = 0; t2 < appVersion.length(); t2++)
                        tile[t++] = (byte) appVersion.charAt(t2);

                    for (; t < tile.length; t++)
                        tile[t] = 32;

                    break;
                }

                break;

            case 206:
                // Shifting `extra` by 4 before masking tests a higher bit group of `frameCounter`
                // against `extra` itself.
                if ((frameCounter & extra << 4) < extra)
                    applyState(value >> 16 & 0xffff, value, 0);
                else
                    applyState(value >> 16 & 0xffff, value, 1);
                break;

            case 207:
                {
                    if (value == 3) {
                        try {
                            // Destroying the app is final, so any exception is ignored and nothing
                            // more runs for this event.
                            midlet.destroyApp(true);
                        } catch (Exception ex) {
                        }
                        break;
                    }
                    String url = readAppProperty(value);
                    // A property of "no", or an empty one, suppresses the platform request. After
                    // a request the game thread is stopped.
                    if (url.length() > 0 && !url.toLowerCase().equals("no")) {
                        try {
                            midlet.platformRequest(url);
                        } catch (Exception ex) {
                        }
                        gameThread = null;
                    }
                }
                break;

            case 194:
                // Hidden only in state 4 with no save, control mode 0, tutorial step 65535 and no
                // active event. Case 193 checks the same conditions apart from the event check.
                setElementEnabled((code >> 16 & 0xffff) << 16 | value, (stateStack[stateIndex] & 0x7fffffff) == 4 && !hotSeatHandover && controlMode == 0
                        && tutorialStep == 65535 && activeEvent == -1);
                break;

            case 193:
                if ((stateStack[stateIndex] & 0x7fffffff) == 4 && !hotSeatHandover && controlMode == 0 && tutorialStep == 65535) {
                    hidePauseScreen(false);
                    selectUnit(null);
                    writeSkipCommand();
                }
                break;

            case 195:
                setElementEnabled((code >> 16 & 0xffff) << 16 | value, objectiveIndex >= 0 && activeEvent != 43);
                break;

            case 196:
                if (turnSide == playerSide && (stateStack[stateIndex] & 0x7fffffff) == 4) {
                    hidePauseScreen(false);
                    chooseAiMove();
                    cursorX = nextShotX;
                    cursorY = nextShotY;
                }
                break;

            case 197:
                hidePauseScreen(true);
                enterMenuState();
                break;

            case 198:
                if (isCampaignMission() && levelIndex != 0 && (stateStack[stateIndex] & 0x7fffffff) == 4)
                    pushPage(value);
                else
                    pushPage(extra);
                break;

            case 199:
                // A choice is applied only on the player's own turn in state 11, and only if the
                // tile is usable.
                if (turnSide == playerSide && (stateStack[stateIndex] & 0x7fffffff) == 11 && isOptionEnabled(value))
                    applyUnitAction(value);
                break;

            case 200:
                if (selectedUnit != null) {
                    computeShipCenter(viewSide, selectedUnit);
                    setScreenOrigin(screenX, screenY);
                    // Center the element on the cursor, clamped to the 240x320 screen
                    int width = readProperty(code, 3);
                    int x;
                    // Clamp so that 0 <= x <= 240 - width. If the element is wider than the
                    // screen, the second clamp makes x negative.
                    if ((x = screenX - width / 2) < 0)
                        x = 0;
                    if (x > 240 - width)
                        x = 240 - width;
                    int height = readProperty(code, 4);
                    int y;
                    if ((y = screenY - height / 2) < 0)
                        y = 0;
                    if (y > 320 - height)
                        y = 320 - height;
                    setProperty(code, 1, x);
                    setProperty(code, 2, y);
                }
                break;

            case 201:
                {
                    // Progress 1 to 3 maps to group 0 and 4 to 6 to group 1. `rankTextIds` has 7
                    // entries, so progress up to 21 stays in range.
                    rankIndex = (saveData[9] - 1) / 3;
                    setSlotText((short) 3843, rankTextIds[rankIndex]);
                    setSlotString(
                            (short) 3845,
                            ""
                                    + bitCount(saveData[13])
                                    + " "
                                    + new String(getText(3863))
                                    + " "
                                    + 30);
                    setSlotString(
                            (short) 3847,
                            ""
                                    + countAwardBits()
                                    + " "
                                    + new String(getText(3863))
                                    + " "
                                    + 18);
                    setSlotString(
                            (short) 3841,
                            ""
                                    + (new String(getText(3864)))
                                    + saveData[7]
                                    + " "
                                    + (new String(getText(3856)))
                                    + saveData[8]);
                }
                break;

            case 202:
                rankIndex = (saveData[9] - 1) / 3;
                setSlotText((short) 3843, rankTextIds[rankIndex]);
                setProperty(uiFileId == 321 ? 390 : 351, 8, rankIndex);
                break;

            default:
                break;

            case 210:
                {
                    String link1 = readAppProperty(1);
                    String link2 = readAppProperty(2);
                    readAppProperty(3);
                    readAppProperty(4);
                    // A "del" property removes that link from the choice. If both are "del", no
                    // page is pushed.
                    if (!link1.toLowerCase().equals("del")) {
                        popPage(false);
                        pushPage(value);
                    } else
                    if (!link2.toLowerCase().equals("del")) {
                        popPage(false);
                        pushPage(extra);
                    }
                }
                break;

            case 212:
                System.out.println("Alex after gameOver");
                // `returnFromAbout` is set by event 214 and consumed here once, then cleared.
                if (returnFromAbout) {
                    popPage(false);
                    pushPage(extra);
                    returnFromAbout = false;
                } else {
                    System.out.println("Alex must go in " + value);
                    popPage(false);
                    pushPage(value);
                }
                break;

            case 214:
                System.out.println("Go to About");
                if (aboutSeen) {
                    System.out.println("Return to MM");
                    popPage(false);
                    pushPage(value);
                } else {
                    System.out.println("Return to About");
                    popPage(false);
                    pushPage(extra);
                    writeAboutSeenFlag();
                    returnFromAbout = true;
                }
                break;

            case 215:
                // Demo availability decides which menu range is enabled. The demo branch first
                // clears the state with -1, -1.
                aboutSeen = hasAboutSeenFlag();
                if (!aboutSeen)
                    setBannerIds(4352, 4369);
                else {
                    setBannerIds(-1, -1);
                    setBannerIds(4352, 4362);
                }
                break;

            case 216:
                String link = readAppProperty(2);
                if (!link.toLowerCase().equals("del")) {
                    popPage(false);
                    pushPage(value);
                } else {
                    popPage(false);
                    pushPage(extra);
                }
                break;

            case 217:
                System.out.println("Pushing param 1");
                pushPage(value);
                System.out.println("param 1 pushed");
                break;

            case 218:
                System.out.println("requesting empty mode");
                loadStageState(26, false);
                requestIgpScreen();
                System.out.println("done");
                break;

            case 221:
                if (netLink == null) {
                    setElementEnabled(uiFileId == 321 ? 694 : 655, false);
                    setProperty(uiFileId == 321 ? 695 : 656, 7, 2647);
                }
                break;
            
            case 222:
                setProperty(78, 8, playerFaction == 0 ? 0 : 1);
                setProperty(76, 8, playerFaction == 0 ? 845 : 3395);
                setProperty(76, 7, playerFaction == 0 ? 845 : 3395);
                setProperty(77, 8, playerFaction == 0 ? 5 : 1280);
                setProperty(77, 7, playerFaction == 0 ? 5 : 1280);
                break;
            
            case 223:
                finishAnimations(value, extra);
                break;
            
            case 224:
                clearHoveredShip();
                break;
            
            case 225:
                writeSaveFile();
                // Pending pages are drained before any new page is queued. Queued pages run in
                // push order.
                drainPages();
                if (loadingDone) {
                    pushPage(uiFileId == 321 ? 255 : 217);
                    loadingDone = false;
                    break;
                } else {
                    // A pending level advance pushes the result page and then the win page (result
                    // 1) or the other outcome page. The flag is cleared so this happens only once.
                    if (netLink != null && netLink.failed) {
                        pushPage(uiFileId == 321 ? 708 : 669);
                        if (netLink.errorCode == 1) {
                            pushPage(uiFileId == 321 ? 741 : 702);
                        } else {
                            pushPage(uiFileId == 321 ? 736 : 697);
                        }
                        netLink.failed = false;
                    } else {
                        int page = 0;
                        // The page follows the choice stored for whichever side owns the event,
                        // defaulting to 1.
                        if (activeOwner == playerSide) {
                            page = winPage;
                        } else if (activeOwner == enemySide) {
                            page = lossPage;
                        } else {
                            page = uiFileId == 321 ? 1 : 1;
                        }
                        pushPage(page);
                    }
                }
                // Choices reset to 1 and `pendingSound` to -1 after every dispatch, so each turn
                // sets its own.
                winPage = uiFileId == 321 ? 1 : 1;
                lossPage = uiFileId == 321 ? 1 : 1;
                pendingSound = -1;
                break;

            case 8:
                if ((code & 0xffff) == (uiFileId == 321 ? 1080 : 1041))
                    resetCarousel(code);
                break;

            case 11:
                {
                    int elementId;
                    if ((elementId = code & 0xffff) == 1081) {
                        markDirty(code >> 16 & 0xffff, code & 0xffff);
                        // Holding key mask 0x8000 while the cell opens stores setting 5 and jumps
                        // to page 20.
                        if (isKeyHeld(0x8000)) {
                            saveData[5] = 1;
                            applySaveValue(5);
                            enemyFaction = 1 - playerFaction;
                            writeSaveFile();
                            System.out.println("Text1");
                            popPage(false);
                            System.out.println("Text2");
                            pushPage(20);
                            System.out.println("Text3");
                        }
                        resetInput();
                    }
                    if (elementId == (uiFileId == 321 ? 1080 : 1041)) {
                        int oldCoins = carouselEntry;
                        // `carouselCountdown` is a countdown. The entry steps only when it reaches 0, or
                        // backwards while 1028 is set. The values wrap mod 11, so 0 minus 1 gives
                        // 10. Any change reloads the countdown to 36.
                        if (!isKeyPressed(4352) && --carouselCountdown > 0) {
                            if (isKeyPressed(1028)) {
                                carouselEntry = (carouselEntry - 1 + 11) % 11;
                            }
                        } else {
                            carouselEntry = (carouselEntry + 1) % 11;
                        }
                        if (carouselEntry != oldCoins) {
                            carouselCountdown = 36;
                            markDirty(code >> 16 & 0xffff, code & 0xffff);
                        }
                    }
                }
                break;

            case 17:
                if (uiFileId == 402) {
                    switch (code) {
                        // On model 402 only element 13 is drawn here.
                        case 13:
                        drawFleetPanel(code);
                    }
                } else {
                    if (code == (uiFileId == 321 ? 616 : 577)
                            || code == (uiFileId == 321 ? 572 : 533)
                            || code == (uiFileId == 321 ? 654 : 615)
                            || code == (uiFileId == 321 ? 648 : 609)
                            || code == (uiFileId == 321 ? 591 : 552)
                            || code == (uiFileId == 321 ? 597 : 558)
                            || code == (uiFileId == 321 ? 562 : 523)) {
                        drawStatsScreen(code, 5);
                    }
                    if (code == (uiFileId == 321 ? 603 : 564)
                            || code == (uiFileId == 321 ? 578 : 539)
                            || code == (uiFileId == 321 ? 635 : 596)
                            || code == (uiFileId == 321 ? 622 : 583)
                            || code == (uiFileId == 321 ? 660 : 621)
                            || code == (uiFileId == 321 ? 676 : 637)) {
                        drawStatsScreen(code, 6);
                    }
                    if (uiFileId == 321 && (code == 22 || code == 30 || code == 38 || code == 46)) {
                        // Packs the frame from property 8 into bits 12 and up above the 12-bit
                        // colour. The top half draws a gradient toward the colour and the bottom
                        // half draws back from it.
                        int frame = readProperty(code, 8) & 0xfff;
                        int color = readProperty(code, 7) & 0xfff;
                        color |= frame << 12;
                        drawGradientBar(
                                graphics,
                                readProperty(code, 1),
                                readProperty(code, 2),
                                readProperty(code, 3),
                                readProperty(code, 4) >> 1,
                                0,
                                color,
                                1);
                        drawGradientBar(
                                graphics,
                                readProperty(code, 1),
                                readProperty(code, 2) + (readProperty(code, 4) >> 1),
                                readProperty(code, 3),
                                readProperty(code, 4) >> 1,
                                color,
                                0,
                                1);
                    }
                    if (code == (uiFileId == 321 ? 1080 : 1041))
                        drawCarousel();
                }
                break;
        }
        return result;
    }

    // Cases 178-181: entry `index` of a per-stage table (return pages after a stage) is set to value.
    private static void setReturnPage(int[] table, int index, int value) {
        table[index] = value;
    }

    // Case 8: the carousel element (1041, 1080 on 321) is created; it starts on entry 0 with the
    // full countdown.
    private static void resetCarousel(int code) {
        carouselEntry = 0;
        carouselCountdown = 36;
    }

    // Case 17: the carousel draws entry `carouselEntry` as text p7 + carouselEntry with its own palette p8 and font
    // p9 in its box.
    private static void drawCarousel() {
        int code = uiFileId == 321 ? 1080 : 1041;
        drawElementText(graphics, readProperty(code, 7) + carouselEntry, readProperty(code, 9), readProperty(code, 8),
                absoluteX(code), absoluteY(code), readProperty(code, 3), readProperty(code, 4));
    }

    // Case 218: the menu update starts the IGP state on its next pass.
    private static void requestIgpScreen() {
        igpPending = true;
    }

    private static void handleAimState(int state) {
        if (state == 2) {
            if (handoverConfirmed) {
                writeEndTurnCommand();
                return;
            }
            pumpQueue();
            if (controlMode == 0 && activeScript == -1 && viewSide == 1 - turnSide) {
                if (tutorialStep != 65535) {
                    showTutorialScript();
                    return;
                }
                if (specialAttack == -1 && targetsToPick > 0) {
                    if (specialCharge[turnSide] == 6) {
                        showScript(18);
                        return;
                    }
                    showScript(19);
                    return;
                }
            }
            updateTurn();
        } else {
            if (state == 3) {
                drawFrame();
                return;
            }
            if (state == 5) {
                int pending = shotLogLengths[turnSide];
                if (turnStarted && pending <= 0) {
                    initialOpenCells[turnSide] = pickCell(0);
                }
                if (turnSide == playerSide) {
                    if (turnStarted && pending <= 0 && tutorialStep == 4) {
                        nextTutorialStep();
                    }
                    // Step 8 has no hint and blocks input, so step 7 passes it in the same enter.
                    if (tutorialStep == 7) {
                        nextTutorialStep();
                    }
                    if (tutorialStep == 8 && specialCharge[turnSide] == 6) {
                        nextTutorialStep();
                    }
                    // The top five bits of the last queued cell, minus one, give its action kind.
                    // A result of 0 on the player side moves straight to the next phase.
                    if (tutorialStep == 10 && pending > 0 && ((shotLog[turnSide][pending - 1] & 0xf8) >> 3) - 1 == 0) {
                        nextTutorialStep();
                    }
                }
                cursorVisible = true;
                controlMode = computeControlMode();
                if (controlMode == 0) {
                    if (turnStarted && pending == 0) {
                        byte[] spot;
                        cursorX = (spot = spiralSearch(mapWidth >> 1, mapHeight >> 1, 1000, false))[0];
                        cursorY = spot[1];
                    }
                    if (specialAttack != -1) {
                        showScript(28 + specialAttack);
                        if (specialAttack == 3 || specialAttack == 4 || specialAttack == 1) {
                            cursorVisible = false;
                        }
                    }
                    if (tutorialStep == 5 || tutorialStep == 6) {
                        hintCellX[turnSide] = unitList[enemySide][0][2];
                        hintCellY[turnSide] = unitList[enemySide][0][3];
                    }
                }
                if (specialAttack == -1 && pending > 0 && (shotLog[turnSide][pending - 1] & 4) != 0) {
                    showScript((turnSide == playerSide ? 56 : 51) + nextAltRandom(5));
                }
                if (specialAttack != -1 && (turnSide == playerSide || (gameFlags & 8) != 0)) {
                    setMode(3);
                } else {
                    setMode(0);
                }
                byte[] unit;
                if ((unit = findShipAt(viewSide, cursorX, cursorY)) != null) {
                    hoveredShip = null;
                    hoverShip(unit);
                }
                cursorValid = canTargetCell(cursorX, cursorY);
                if (turnStarted) {
                    if ((gameFlags & 8) != 0) {
                        if (!hotSeatHandover) {
                            if (stateSnapshot == null) {
                                stateSnapshot = encodeState();
                                afterTurnSnapshot = null;
                            }
                        } else {
                            if (stateSnapshot != null) {
                                flipped = true;
                                clearHoveredShip();
                                replayLength = shotLogLengths[turnSide];
                                replayData = new byte[replayLength];
                                System.arraycopy(shotLog[turnSide], 0, replayData, 0, replayLength);
                                afterTurnSnapshot = encodeState();
                                loadGameData(stateSnapshot);
                                stateSnapshot = null;
                                enqueueAndPump(turnSide == 0 ? 39 : 40, -1);
                            }
                            // The action kind comes from the copied cell bytes at index
                            // shotLogLengths[turnSide]. Bits 3 to 7 minus one give a value from -1 to 30,
                            // and -1 means no special action.
                            specialAttack = ((replayData[shotLogLengths[turnSide]] & 0xf8) >> 3) - 1;
                            switch (specialAttack) {
                                case 0:
                                    targetsToPick = 3;
                                    volleySize = 3;
                                    break;
                                case 6:
                                    targetsToPick = 2;
                                    volleySize = 2;
                                    break;
                                default:
                                    break;
                            }
                            setMode(4);
                        }
                    }
                    processEffects(1 - turnSide);
                }
                if (netLink != null && netLink.connection != null && controlMode == 0 && viewSide == 1 - turnSide) {
                    netLink.sendCursor(cursorX, cursorY);
                }
                if (activeScript != -1 && viewSide == turnSide) {
                    activeScript = -1;
                    // Set the two dirty-mask bits for the active side: the side index picks a
                    // byte, so side 0 gives 6 (bits 1 and 2) and side 1 gives 6 << 8 = 0x600. Both
                    // redrawMask and dirtyMask get the bits.
                    dirtyMask |= redrawMask |= 6 << (turnSide << 3);
                }
                turnStarted = false;
                return;
            }
            if (state == 4) {
                controlMode = -1;
                cursorVisible = false;
            }
        }
    }

    private static int computeControlMode() {
        if (turnSide == playerSide) {
            if ((gameFlags & 0x10) != 0) {
                return 1;
            }
            return 0;
        }
        if ((gameFlags & 2) != 0) {
            if ((gameFlags & 8) != 0) {
                return 0;
            }
            return 2;
        }
        return 1;
    }

    private static boolean canTargetCell(int col, int row) {
        byte[] unit = findShipAt(viewSide, col, row);
        // Cells are stored row-major, so index = row * mapWidth + col. On a 10-wide map, column 3
        // of row 2 is index 23.
        byte cell = shotMaps[1 - viewSide][row * mapWidth + col];
        // A unit blocks the cell unless stat 7 of its type row is 1 (rows are 12 shorts wide).
        // Cells holding 4 or 3 always block.
        if (unit != null && unitStats[unit[1] * 12 + 7] != 1 || cell == 4 || cell == 3) {
            return false;
        }
        // Besides -1, only a cell holding 1 is open, and only while cellHealthAt for that cell is
        // still positive.
        if (cell != -1 && (cell != 1 || cellHealthAt(viewSide, col, row) <= 0)) {
            return false;
        }
        return true;
    }

    private static void toggleTarget(int col, int row) {
        byte[] grid;
        // A marked cell (value 4) while several targets are allowed toggles the mark off. That
        // only happens when it matches a chosen target.
        if ((grid = shotMaps[turnSide])[row * mapWidth + col] == 4 && volleySize > 1) {
            for (int i = 0; i < volleySize; i++) {
                if (targetX[i] == col && targetY[i] == row) {
                    grid[row * mapWidth + col] = -1;
                    redrawCellTiles(viewSide, col, row, 7);
                    targetsToPick++;
                    // Shift the earlier entries up one place to close the gap left by the removed
                    // target. Entry 0 keeps its old value.
                    for (int k = i; k > 0; k--) {
                        targetX[k] = targetX[k - 1];
                        targetY[k] = targetY[k - 1];
                    }
                    cursorValid = canTargetCell(cursorX, cursorY);
                    return;
                }
            }
            return;
        }
        if (canTargetCell(col, row) || specialAttack == 4 || specialAttack == 3 || specialAttack == 1) {
            // Targets fill from the end: with targetsToPick at 3, the first pick goes into index 2,
            // then 1, then 0.
            targetX[targetsToPick - 1] = col;
            targetY[targetsToPick - 1] = row;
            targetsToPick--;
            if (volleySize > 1 && specialAttack != 4) {
                grid[row * mapWidth + col] = 28;
            }
            // Targeting ends when no picks are left, or when pickCell(0) reports nothing
            // left to hit.
            if (targetsToPick <= 0 || pickCell(0) == 0) {
                if (controlMode == 0) {
                    if (specialAttack != -1) {
                        showScript(42 + specialAttack);
                    } else if (volleySize == 1) {
                        showScript(39 + nextAltRandom(3));
                    } else {
                        activeScript = -1;
                    }
                }
                finishTargeting();
            }
        }
    }

    private static void clearMarks() {
        byte[] grid = shotMaps[turnSide];
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // Only the low three bits are tested, so a value such as 28 (low bits 4) counts as
                // a mark too and is cleared here.
                if ((grid[row * mapWidth + col] & 7) == 4) {
                    grid[row * mapWidth + col] = -1;
                    redrawCellTiles(viewSide, col, row, 7);
                }
            }
        }
    }

    private static void finishTargeting() {
        if (specialAttack == 3) {
            // Mode 3 always aims at the far edge row: the last row for side 0, row 0 for side 1.
            cursorY = turnSide == 0 ? mapHeight - 1 : 0;
            targetY[0] = cursorY;
        }
        if (specialAttack != -1) {
            specialCharge[turnSide] = 0;
        }
        startResolveStep();
        startAttackState();
        if (specialAttack != -1) {
            if (((gameFlags & 2) != 0 || turnSide == playerSide) && (gameFlags & 8) == 0) {
                writeCutsceneRecord(turnSide, selectedUnit, 0);
                startCutscene();
                return;
            }
        } else {
            panToTargets();
        }
    }

    private static void panToTargets() {
        markerFrame = 0;
        if (specialAttack == 4) {
            computeCursorPosition();
        } else {
            computeTargetCenter();
        }
        startCameraPan(explosionSprite.getAnimLength(2) + 2, screenX, screenY);
    }

    private static void runSideSwitch(int state) {
        if (state == 2) {
            // When the next side differs from the one on screen, the camera returns to that side's
            // saved cursor cell rather than the current one.
            int col = lastSide != viewSide ? savedCol : cursorX;
            int row = lastSide != viewSide ? savedRow : cursorY;
            setIsoOriginOffset(lastSide, col, row);
            int goalX = clampCameraX(lastSide, screenX + 16);
            int goalY = clampCameraY(lastSide, screenY);
            // Linear interpolation over 12 steps. With a start of 0, a target of 120 and step 6,
            // cameraX = 0 + 6 * 120 / 12 = 60.
            cameraX = moveStartX + moveStep * (goalX - moveStartX) / 12;
            cameraY = moveStartY + moveStep * (goalY - moveStartY) / 12;
            cameraMoving = true;
            // Stop after step 12, or earlier if both axes already reached the target, so a short
            // move does not wait out every frame.
            if (++moveStep >= 12 || cameraX == goalX && cameraY == goalY) {
                if (viewSide != lastSide) {
                    viewSide = lastSide;
                }
                popState();
            }
            return;
        }
        if (state == 3) {
            drawFrame();
            return;
        }
        if (state == 5) {
            bufferOffset = stateBufferOffsets[stateIndex];
            // A record starts at stateBufferOffsets[stateIndex] and holds the side that ends the turn
            // followed by the next side. A next side of -1 means no switch.
            lastSide = (byte) readUnsignedByte(commandBuffer, bufferOffset);
            bufferOffset++;
            nextSide = (byte) readUnsignedByte(commandBuffer, bufferOffset);
            bufferOffset++;
            // This branch restores the snapshot taken before a replay and forces the sides so the
            // other side plays next.
            if ((gameFlags & 8) != 0 && handoverConfirmed) {
                loadGameData(afterTurnSnapshot);
                nextSide = 1 - turnSide;
                lastSide = 1 - nextSide;
                resetUnitLists();
                clearHoveredShip();
                afterTurnSnapshot = null;
                handoverConfirmed = false;
            }
            setMode(0);
            moveStartX = cameraX;
            moveStartY = cameraY;
            moveStep = 0;
            if (nextSide != -1) {
                specialAttack = -1;
                if (skippedTurns > 0) {
                    // While skippedTurns is positive, turns that would go to skippedSide are
                    // flipped to the other side. Each such turn uses up one count.
                    if (nextSide == skippedSide) {
                        nextSide = 1 - nextSide;
                        lastSide = 1 - lastSide;
                    }
                    skippedTurns--;
                } else if (skippedSide != -1 && nextSide != skippedSide) {
                    skippedSide = -1;
                }
            }
            if (shotLogLengths[turnSide] > 0) {
                if (shipsAlive[1 - turnSide] != 0) {
                    if (unlockAchievements(true) && saveData[3] == 1) {
                        SoundPlayer.playSound(423);
                    }
                    announceMedal();
                }
            } else if (shotLogLengths[0] == 0 && shotLogLengths[1] == 0 && showIntro) {
                enqueueAndPump(63, -1);
                showIntro = false;
            }
            clearEffects();
            // 65535 marks every region dirty so the whole board is redrawn after the move.
            redrawMask = 65535;
            dirtyMask = 65535;
            return;
        }
        if (state == 4) {
            if (nextSide != -1) {
                if (nextSide == turnSide) {
                    startTurn();
                    if (unlockAchievements(true) && saveData[3] == 1) {
                        SoundPlayer.playSound(423);
                    }
                    announceMedal();
                } else {
                    switchToPlayer();
                    if ((gameFlags & 8) != 0) {
                        hotSeatHandover = false;
                        shotPending = false;
                        handoverConfirmed = false;
                        replayLength = 0;
                        if (saveData[2] == 0) {
                            enqueueAndPump(turnSide == 1 ? 39 : 40, -1);
                        } else {
                            activeScript = -1;
                        }
                        enqueueAndPump(turnSide == 0 ? 41 : 42, -1);
                        clearHoveredShip();
                    }
                }
            }
            hideShips(1 - turnSide);
            hoveredShipName = null;
            byte[] unit;
            if ((unit = findShipAt(viewSide, cursorX, cursorY)) != null) {
                hoverShip(unit);
            } else {
                clearHoveredShip();
            }
            redrawMask = 65535;
            dirtyMask = 65535;
            moveStep = 0;
            nextSide = -1;
        }
    }

    private static void switchToPlayer() {
        turnSide = nextSide;
        int col = savedCol;
        int row = savedRow;
        // Swap the current and saved cursor cells, so each side gets back its own cursor position
        // when play switches.
        savedCol = cursorX;
        savedRow = cursorY;
        cursorX = col;
        cursorY = row;
        // Fall back to the centre of the map if the saved cell lies outside it.
        if (!isInside(cursorX, cursorY)) {
            cursorX = mapWidth >> 1;
            cursorY = mapHeight >> 1;
        }
        dirtyMask |= 0xffff;
        startTurn();
    }

    private static void writeEndTurnCommand() {
        int side = 1 - turnSide;
        if ((gameFlags & 0x80) != 0) {
            panToCursor(24);
            // Two bytes are written, the ending side and the next side, and then command 6 is
            // sent. Flag 0x80 writes the opposite side first, and a 24-frame wait (state 5) follows the pan.
            commandBuffer[bufferOffset++] = (byte) side;
        } else {
            commandBuffer[bufferOffset++] = (byte) (1 - side);
        }
        commandBuffer[bufferOffset++] = (byte) side;
        pushState(6);
    }

    private static void writeSkipCommand() {
        commandBuffer[bufferOffset++] = (byte) (1 - viewSide);
        // A next side of -1 tells the reader in runSideSwitch that there is no side switch.
        commandBuffer[bufferOffset++] = -1;
        pushState(6);
    }

    private static void writeKeepTurnCommand() {
        if ((gameFlags & 0x80) != 0) {
            panToCursor(24);
            commandBuffer[bufferOffset++] = (byte) turnSide;
        } else {
            commandBuffer[bufferOffset++] = (byte) (1 - turnSide);
        }
        commandBuffer[bufferOffset++] = (byte) turnSide;
        pushState(6);
    }

    private static void runCameraPan(int state) {
        if (state == 2) {
            if (handoverConfirmed) {
                popState();
                return;
            }
            bufferOffset = stateBufferOffsets[stateIndex];
            // The repeat record is a 4-byte count followed by one or more 12-byte command, x and y
            // triples. Only the first triple's x and y are read here, and again on every frame.
            bufferOffset += 4;
            int goalX = readInt(commandBuffer, bufferOffset);
            bufferOffset += 4;
            int goalY = readInt(commandBuffer, bufferOffset);
            bufferOffset += 4;
            stepCamera(1, 4, goalX, goalY);
            // waitFramesLeft is read in state 5 and counts the frames left of the camera pan.
            if (--waitFramesLeft <= 0) {
                popState();
            }
            return;
        }
        if (state == 3) {
            drawFrame();
            return;
        }
        if (state == 5) {
            setMode(0);
            bufferOffset = stateBufferOffsets[stateIndex];
            waitFramesLeft = readInt(commandBuffer, bufferOffset);
            bufferOffset += 4;
        }
    }

    private static void panToCursor(int command) {
        setIsoOriginOffset(viewSide, cursorX, cursorY);
        // The +16 offset matches the x offset used by computeTargetCenter and runSideSwitch, so all
        // of them aim at the same point.
        startCameraPan(command, screenX + 16, screenY);
    }

    /**
     * Layout is 12 bytes: the command, then the camera-clamped x and y, each a 4-byte int.
     */
    private static void startCameraPan(int command, int x, int y) {
        writeInt(commandBuffer, bufferOffset, command);
        bufferOffset += 4;
        int clampedX = clampCameraX(viewSide, x);
        int clampedY = clampCameraY(viewSide, y);
        writeInt(commandBuffer, bufferOffset, clampedX);
        bufferOffset += 4;
        writeInt(commandBuffer, bufferOffset, clampedY);
        bufferOffset += 4;
        pushState(5);
    }

    private static void handleAttackState(int state) {
        if (state == 2) {
            if (handoverConfirmed) {
                popState();
                return;
            }
            int effectsRunning = 0;
            for (int i = 0; i < shotEffectCount; i++) {
                updateAttackEffect(i, 1);
                // slot[8] is the frame counter. An effect sets it to -1 when finished, and the
                // post-increment test sees that -1 before it is bumped. Any slot still at 0 or
                // above keeps the attack running.
                if (effectSlots[i][8]++ > -1) {
                    effectsRunning = 1;
                }
            }
            if (specialAttack == 4) {
                computeCursorPosition();
            } else {
                computeTargetCenter();
            }
            // The camera moves toward the average target point, or toward the middle of the pair
            // in mode 4.
            stepCamera(1, 8, clampCameraX(viewSide, screenX), clampCameraY(viewSide, screenY));
            if (effectsRunning == 0) {
                popState();
            }
            return;
        }
        if (state == 3) {
            if (specialAttack != -1) {
                dirtyMask |= 0xffff;
            }
            drawFrame();
            return;
        }
        if (state == 5) {
            setMode(0);
            bufferOffset = stateBufferOffsets[stateIndex];
            shotEffectCount = volleySize;
            if (specialAttack == 4) {
                // Mode 4 hits two neighbouring columns on the same row, built from the first
                // target.
                shotEffectCount = 2;
                for (int i = 0; i < shotEffectCount; i++) {
                    targetX[i] = targetX[0] + i;
                    targetY[i] = targetY[0];
                }
            }
            int dir = turnSide == 0 ? 1 : -1;
            for (int i = 0; i < shotEffectCount; i++) {
                setIsoOriginOffset(1 - turnSide, targetX[i], targetY[i]);
                int[] slot = effectSlots[i];
                // Effects start 300 px to the side and 150 px up or down from the target, with the
                // direction set by the attacking side.
                slot[0] = screenX + dir * 300;
                slot[1] = screenY + dir * 150;
                slot[4] = slot[0];
                slot[5] = slot[1];
                slot[2] = screenX;
                slot[3] = screenY;
                slot[7] = effectTypeForAttack();
                switch (slot[7]) {
                    case 0:
                        slot[8] = 27;
                        break;
                    case 1:
                    case 10:
                        slot[8] = 0;
                        break;
                    case 2:
                        slot[8] = 40;
                        searchDirections[i] = 0;
                        break;
                    case 3:
                        // Code 3 starts at the target itself, so start and current position both
                        // equal the end point.
                        slot[0] = slot[2];
                        slot[1] = slot[3];
                        slot[4] = slot[0];
                        slot[5] = slot[1];
                        slot[8] = 5;
                        spiralX = targetX[i];
                        spiralY = targetY[i];
                        spiralStartDir = nextRandom(4);
                        spiralDir = spiralStartDir;
                        spiralStepsLeft = 2;
                        spiralLegLength = 1;
                        spiralLegCount = 0;
                        spiralSteps = 0;
                        break;
                    default:
                        slot[8] = 20;
                        break;
                }
                // Codes 4 and 8 search along the column for the first cell that stops the shot.
                // Code 4 crosses the whole map toward the attacker, and code 8 looks at up to 4
                // rows before the target, clamped to the map.
                if (slot[7] == 8 || slot[7] == 4) {
                    int startRow = -1;
                    int endRow = -1;
                    int step = -1;
                    switch (slot[7]) {
                        case 4:
                            if (turnSide == 0) {
                                startRow = mapHeight - 1;
                                endRow = -1;
                                step = -1;
                                break;
                            }
                            startRow = 0;
                            endRow = mapHeight;
                            step = 1;
                            break;
                        case 8:
                            if (turnSide == 0) {
                                step = -1;
                                if ((startRow = (endRow = targetY[i]) + 4) > mapHeight - 1) {
                                    startRow = mapHeight - 1;
                                }
                                break;
                            }
                            step = 1;
                            if ((startRow = (endRow = targetY[i]) - 4) < 0) {
                                startRow = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // Walk along the column until a cell stops the shot.
                    int row;
                    byte[] unit;
                    // The walk continues while the cell is empty, or holds a passable, unmoveable
                    // unit, and is not a blocking cell. It stops at endRow if nothing is hit.
                    for (row = startRow; row != endRow && ((unit = findShipAt(1 - turnSide, targetX[i], row)) == null
                            || unitStats[unit[1] * 12 + 7] == 1 && !canTargetCell(targetX[i], row))
                            && (shotMaps[turnSide][row * mapWidth + targetX[i]] != 1 || unit[5] <= 0); row += step) {}
                    setIsoOriginOffset(1 - turnSide, targetX[i], row);
                    slot[0] = screenX + dir * 300;
                    slot[1] = screenY + dir * 150;
                    slot[4] = slot[0];
                    slot[5] = slot[1];
                    slot[2] = screenX;
                    slot[3] = screenY;
                }
            }
            if (specialAttack == -1) {
                SoundPlayer.playSound(428);
                return;
            }
            if (specialAttack == 0) {
                SoundPlayer.playSound(433);
            }
            return;
        }
        if (state == 4) {
            shotEffectCount = 0;
        }
    }

    private static void startAttackState() {
        if (selectedUnit == null) {
            selectedUnit = pickRandomShip(turnSide);
        }
        pushState(8);
    }

    private static void computeTargetCenter() {
        int sumX = 0;
        int sumY = 0;
        for (int i = 0; i < volleySize; i++) {
            setIsoOriginOffset(1 - turnSide, targetX[i], targetY[i]);
            sumX += screenX;
            sumY += screenY;
        }
        // Average of the targets' screen points plus 16. Two targets at x 100 and 140 give 136.
        // volleySize must be at least 1 here.
        screenX = sumX / volleySize + 16;
        screenY = sumY / volleySize;
    }

    private static int effectTypeForAttack() {
        switch (specialAttack) {
            case 0:
                return 6;
            case 1:
                return 7;
            case 2:
                return 9;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 3;
            case 6:
                return 2;
            case 7:
                return 1;
            case 10:
                return 10;
            case 12:
                return 11;
            default:
                return 0;
        }
    }

    private static void updateAttackEffect(int index, int phaseMask) {
        switch (effectSlots[index][7]) {
            case 0:
                updateMissileEffect(index, phaseMask);
                return;
            case 1:
                animateSpark(index, phaseMask);
                return;
            case 2:
                animateGuidedShot(index, phaseMask);
                return;
            case 3:
                animateSpiralShot(index, phaseMask);
                return;
            case 4:
                updateTorpedoEffect(index, phaseMask);
                return;
            case 6:
                updateSalvoEffect(index, phaseMask);
                return;
            case 7:
                animateBlast(index, phaseMask);
                return;
            case 8:
                animateHit(index, phaseMask);
                return;
            case 9:
                animateSplash(index, phaseMask);
                return;
            case 10:
                animateDust(index, phaseMask);
                return;
            case 11:
                animateBurst(index, phaseMask);
                break;
            default:
                break;
        }
    }

    private static void drawGridOverEffect(int index) {
        // Snap to the 32 x 16 grid and cover the cell with four cursor tiles in a 2 x 2 block,
        // corrected by the height in slot[6].
        int x = effectSlots[index][4] / 32 * 32;
        int y = (effectSlots[index][5] - effectSlots[index][6] - 8) / 16 * 16;
        drawGridCell(graphics, x, y, true);
        drawGridCell(graphics, x + 32, y, true);
        drawGridCell(graphics, x, y + 16, true);
        drawGridCell(graphics, x + 32, y + 16, true);
    }

    private static void updateMissileEffect(int index, int phaseMask) {
        int[] slot = effectSlots[index];
        if ((phaseMask & 1) != 0) {
            // Position moves linearly over 30 frames from start to end. slot[6] is the height,
            // falling from 1000 by 33 each frame, so it is 10 at frame 30.
            slot[4] = slot[0] + (slot[2] - slot[0]) * slot[8] / 30;
            slot[5] = slot[1] + (slot[3] - slot[1]) * slot[8] / 30;
            slot[6] = 1000 - slot[8] * 33;
            // After frame 30 the slot is marked finished with -1.
            if (slot[8] > 30) {
                slot[8] = -1;
            }
        }
        // The missile is drawn only in the last few frames, once the height is 80 or less.
        if ((phaseMask & 2) != 0 && slot[6] <= 80) {
            int frame = slot[0] > slot[2] ? 0 : 1;
            drawSpriteAbsolute(shotSprites[0], frame, 0, slot[4], slot[5] - slot[6]);
            for (int k = 0; k < 3; k++) {
                // Three trail particles spaced a third of one frame's travel behind the missile.
                // Positions are shifted left by 8 into fixed point.
                int trailX = -((slot[2] - slot[0]) / 30 / 3) * k;
                int trailY = -((slot[3] - slot[1]) / 30 / 3) * k;
                addEffect(slot[4] + trailX + (frame == 0 ? 22 : 10) << 8, slot[5] + trailY << 8, slot[6] + 11 * k + 20 << 8,
                        nextAltRandom(256) - 128, nextAltRandom(256) - 128, nextAltRandom(256) - 128,
                        particleSprites[4].getAnimLength(3) - 1, 4, 3, -1, 0);
            }
        }
        if ((phaseMask & 4) != 0) {
            int frame = slot[0] > slot[2] ? 2 : 3;
            setScreenOrigin(slot[4], slot[5]);
            drawSprite(shotSprites[0], frame, screenX, screenY);
        }
    }

    private static void updateTorpedoEffect(int index, int phaseMask) {
        int[] slot = effectSlots[index];
        if ((phaseMask & 1) != 0) {
            // Same straight-line path as the missile, but over 35 frames and at ground level.
            slot[4] = slot[0] + (slot[2] - slot[0]) * slot[8] / 35;
            slot[5] = slot[1] + (slot[3] - slot[1]) * slot[8] / 35;
            slot[6] = 0;
            if (slot[8] > 35) {
                slot[8] = -1;
            }
        }
        if ((phaseMask & 4) != 0) {
            int frame = slot[0] > slot[2] ? 0 : 1;
            drawSpriteAbsolute(shotSprites[4], frame, 0, slot[4], slot[5] - slot[6]);
            if ((stateStack[stateIndex] & 0x7fffffff) == 8) {
                drawGridOverEffect(index);
            }
        }
    }

    private static void updateSalvoEffect(int index, int phaseMask) {
        int[] slot = effectSlots[index];
        if ((phaseMask & 1) != 0) {
            // The burst is spawned only on the first frame, while the current x still equals the
            // start x.
            if (slot[4] == slot[0]) {
                int frame = slot[0] > slot[2] ? 0 : 1;
                slot[4] = slot[0] + (slot[2] - slot[0]) * slot[8] / 30;
                slot[5] = slot[1] + (slot[3] - slot[1]) * slot[8] / 30;
                slot[6] = 30;
                addEffect(slot[4] << 8, slot[5] << 8, slot[6] << 8, (slot[2] - slot[0]) / 30 << 8,
                        (slot[3] - slot[1]) / 30 << 8, 0, 30, 2, frame, 2 + frame, 0);
            }
            if (slot[8] > 30) {
                slot[8] = -1;
            }
        }
    }

    // phaseMask bit 1 advances the effect, bits 2 and 4 draw it
    private static void animateHit(int index, int phaseMask) {
        int[] slot = effectSlots[index];
        if ((phaseMask & 1) != 0) {
            // Linear interpolation from start (slots 0,1) to target (slots 2,3) over 40 ticks of
            // the frame counter in slot 8; at tick 20 the point is halfway, and past 40 it
            // overshoots the target.
            slot[4] = slot[0] + ((slot[2] - slot[0]) * slot[8]) / 40;
            slot[5] = slot[1] + ((slot[3] - slot[1]) * slot[8]) / 40;
            if (slot[8] <= 32) {
                // Arc height in slot 6 is 80 at tick 16, falling to 0 at ticks 0 and 32 (e.g. tick
                // 8 gives 80 - 80*64/256 = 60); the drawn y subtracts it, so the shot rises and
                // falls.
                slot[6] = 80 - (80 * ((16 - slot[8]) * (16 - slot[8]))) / 256;
            } else {
                // After landing, a small bounce: tick 33 gives -20 + 20*9/16 = -9, and tick 36
                // gives -20, so the value goes negative and the sprite dips below the line.
                slot[6] = -20 + (20 * ((4 - (slot[8] - 32)) * (4 - (slot[8] - 32)))) / 16;
            }

            if (slot[8] > 40) {
                // Slot 8 set to -1 marks the effect finished; every animate method uses this as
                // its end signal.
                slot[8] = -1;
            }
        }

        if ((phaseMask & 2) != 0) {
            int animation = turnSide == playerSide ? playerFaction : enemyFaction;
            if (slot[8] <= 32) {
                drawSpriteAbsolute(shotSprites[2], animation, 0, slot[4], slot[5] - slot[6]);
            }
            // Fixed landing point at tick 33, computed from the same 40-step interpolation so the
            // impact effect lines up with where the projectile lands.
            int landX = slot[0] + ((slot[2] - slot[0]) * 33) / 40;
            int landY = slot[1] + ((slot[3] - slot[1]) * 33) / 40;
            // The impact effect is spawned only on the single draw pass at tick 33, so it is added
            // once per shot, not every frame.
            if (slot[8] == 33) {
                addEffect(landX + 16 << 8, landY << 8, 256, 0, 0, 0, 3, 4, 2, -1, 0);
            }
        }

        if ((phaseMask & 4) != 0) {
            if (slot[8] <= 32) {
                setScreenOrigin(slot[4], slot[5]);
                drawSprite(shotSprites[2], 0, screenX, screenY);
            } else {
                drawSpriteAbsolute(shotSprites[2], 2, 0, slot[4], slot[5] - slot[6]);
                // The overlay is shown only while the top state, with its high bit masked off, is
                // 8.
                if ((stateStack[stateIndex] & 0x7fffffff) == 8) {
                    drawGridOverEffect(index);
                }
            }
        }
    }

    private static void animateSpark(int index, int phaseMask) {
        int[] slot = effectSlots[index];

        // Only the advance pass ends the spark, after 19 frames; the draw pass uses slot 8
        // directly as the sprite frame index.
        if ((phaseMask & 1) != 0 && slot[8] >= 19) {
            slot[8] = -1;
        }

        if ((phaseMask & 2) != 0) {
            drawSpriteAbsolute(shotSprites[1], 0, slot[8], slot[2] + 16, slot[3]);
        }
    }

    private static void animateGuidedShot(int index, int phaseMask) {
        int[] slot = effectSlots[index];
        int frame;
        byte[] unit;

        if ((phaseMask & 1) != 0) {
            // First 60 ticks travel from start to target; after that the unit moves on toward a
            // second target over ticks 61 to 70, ten ticks in all.
            if (slot[8] <= 60) {
                slot[4] = slot[0] + ((slot[2] - slot[0]) * slot[8]) / 60;
                slot[5] = slot[1] + ((slot[3] - slot[1]) * slot[8]) / 60;
            } else {
                slot[4] = slot[0] + ((slot[2] - slot[0]) * (slot[8] - 60)) / 10;
                slot[5] = slot[1] + ((slot[3] - slot[1]) * (slot[8] - 60)) / 10;
            }

            // A fixed negative height means the sprite is drawn 10 pixels below the interpolated
            // point, since drawing subtracts slot 6.
            slot[6] = -10;

            // At tick 60 the old target becomes the new start and a second target cell is chosen,
            // so the remaining ten ticks interpolate from there.
            if (slot[8] == 60) {
                slot[0] = slot[2];
                slot[1] = slot[3];
                int cellX = targetX[index];
                int cellY = targetY[index];
                // A random starting direction from 0 to 3, so the neighbour search does not always
                // favour the same side.
                searchDirections[index] = nextRandom(4);

                // When the aimed cell has no enemy unit or cannot be entered, the four neighbours
                // are tried in turn from the random direction, wrapping after 3.
                if ((unit = findShipAt(1 - turnSide, cellX, cellY)) == null || !canTargetCell(cellX, cellY)) {
                    int i = 0;
                    for (; i < 4; i++) {
                        cellX = targetX[index] + dirX[searchDirections[index]];
                        cellY = targetY[index] + dirY[searchDirections[index]];
                        // Bounds are checked before findShipAt so off-map neighbours are never
                        // looked up.
                        if (cellX > -1 && cellX < mapWidth && cellY > -1 && cellY < mapHeight
                                && (unit = findShipAt(1 - turnSide, cellX, cellY)) != null && canTargetCell(cellX, cellY)) {
                            break;
                        }
                        searchDirections[index]++;
                        if (searchDirections[index] >= 4) {
                            searchDirections[index] = 0;
                        }
                    }

                    // If no neighbour held a unit, the unit moves to the originally aimed cell
                    // anyway.
                    if (unit == null) {
                        cellX = targetX[index];
                        cellY = targetY[index];
                    }
                }

                // Converts the chosen cell on the opposing side's grid into screen coordinates in
                // screenX/screenY, read back right after.
                setIsoOriginOffset(1 - turnSide, cellX, cellY);
                slot[2] = screenX;
                slot[3] = screenY;
            }

            if (slot[8] > 70) {
                slot[8] = -1;
            }
        }

        if ((phaseMask & 4) != 0) {
            frame = pickFrame(shotSprites[2], 3);
            drawSpriteAbsolute(shotSprites[2], 3, frame, slot[4], slot[5] - slot[6]);
            if ((stateStack[stateIndex] & 0x7fffffff) == 8) {
                drawGridOverEffect(index);
            }
        }
    }

    // walks outward in a spiral from the start cell, one cell per five frames
    private static void animateSpiralShot(int index, int phaseMask) {
        int[] slot = effectSlots[index];
        int frame;

        if ((phaseMask & 1) != 0) {
            // Moves one cell per 5 ticks; at tick 5 the walker reaches the target and slot 8 is
            // reset to start the next leg.
            slot[4] = slot[0] + ((slot[2] - slot[0]) * slot[8]) / 5;
            slot[5] = slot[1] + ((slot[3] - slot[1]) * slot[8]) / 5;
            slot[6] = 0;

            if (slot[8] == 5) {
                slot[0] = slot[2];
                slot[1] = slot[3];
                slot[8] = 0;
                // The walk stops early (slot 8 = -1) when the current spiral cell is on the map
                // and holds an enemy unit it can move to.
                if (spiralX > -1 && spiralX < mapWidth && spiralY > -1 && spiralY < mapHeight
                        && findShipAt(1 - turnSide, spiralX, spiralY) != null && canTargetCell(spiralX, spiralY)) {
                    slot[8] = -1;
                }

                // Spiral pattern: leg lengths go 1,1,2,2,3,3, with a turn after each leg, so the
                // walk circles outward from the start.
                spiralStepsLeft--;
                if (spiralStepsLeft <= 0) {
                    spiralLegCount++;
                    if (spiralLegCount > 1) {
                        spiralLegLength++;
                        spiralLegCount = 0;
                    }
                    spiralStepsLeft = spiralLegLength;
                    // Direction index wraps through dirX/dirY in the order right, up, left, down.
                    spiralDir++;
                    if (spiralDir >= 4) {
                        spiralDir = 0;
                    }
                }
                spiralX += dirX[spiralDir];
                spiralY += dirY[spiralDir];
                // The spiral cell is advanced after the stop test, so the next test checks the new
                // cell one leg step later.
                spiralSteps++;
                setIsoOriginOffset(1 - turnSide, spiralX, spiralY);
                slot[2] = screenX;
                slot[3] = screenY;
            }

            // Caps the walk at 9 cells regardless of whether a target was found.
            if (spiralSteps >= 9) {
                slot[8] = -1;
            }
        }

        if ((phaseMask & 2) != 0) {
            frame = pickFrame(shotSprites[3], 0);
            drawSpriteAbsolute(shotSprites[3], 0, frame, slot[4], slot[5]);
        }
    }

    private static void animateBurst(int index, int phaseMask) {
        int[] slot = effectSlots[index];

        if ((phaseMask & 1) != 0) {
            if (slot[8] > 40) {
                slot[8] = -1;
            }
        }

        if ((phaseMask & 2) != 0) {
            // Positions are shifted left 8 bits, so particles use 8 fractional bits. Adding and
            // subtracting two random values gives an offset centred on the target, e.g. -24..+24
            // horizontally.
            addEffect(
                (slot[2] + 16 - nextAltRandom(25) + nextAltRandom(25)) << 8,
                (slot[3] - nextAltRandom(12) + nextAltRandom(12)) << 8,
                25600,
                0, 0, 0, 30, 3, 0, -1, 512
            );
        }
    }

    private static void animateSplash(int index, int phaseMask) {
        int[] slot = effectSlots[index];

        if ((phaseMask & 1) != 0) {
            // Fixed point 20/50 = 40% of the way from start to target; particles spawn there every
            // tick, with velocity one tenth of the full distance.
            slot[4] = slot[0] + ((slot[2] - slot[0]) * 20) / 50;
            slot[5] = slot[1] + ((slot[3] - slot[1]) * 20) / 50;
            addEffect(
                ((slot[4] - 32 + nextAltRandom(96)) << 8),
                ((slot[5] - 16 + nextAltRandom(48)) - 8) << 8,
                1280,
                ((slot[2] - slot[0]) / 10) << 8,
                ((slot[3] - slot[1]) / 10) << 8,
                0, 6, 0, 0, -1, 0
            );

            // From tick 22 on, impact particles are also spawned at the target itself.
            if (slot[8] >= 22) {
                addEffect(
                    ((slot[2] - 32 + nextAltRandom(96)) << 8),
                    ((slot[3] - 16 + nextAltRandom(48)) - 8) << 8,
                    256, 0, 0, 0, 3, 4, 2, -1, 0
                );
            }

            if (slot[8] > 30) {
                slot[8] = -1;
            }
        }
    }

    private static void animateBlast(int index, int phaseMask) {
        int[] slot = effectSlots[index];
        int facing;

        if ((phaseMask & 1) != 0 && slot[8] > 40) {
            slot[8] = -1;
        }

        if ((phaseMask & 2) != 0) {
            // Facing is 1 when the source lies to the right of the target, so the effect mirrors
            // toward the source.
            facing = slot[0] > slot[2] ? 1 : 0;
            addEffect(
                (slot[2] + nextAltRandom(16)) << 8,
                (slot[3] + nextAltRandom(8)) << 8,
                256, 0, 0, 0, 4, 1, facing, -1, 0
            );

            for (int i = 0; i < 40; i++) {
                int[] particle = effectParticles[i];
                // Only particles with fields 6 and 7 both equal to 1 get an extra effect, placed
                // 16 pixels left (4096 = 16 << 8) and using the last frame of the UI sprite.
                if (particle[6] == 1 && particle[7] == 1) {
                    addEffect(
                        (particle[0] - 4096),
                        particle[1],
                        256, 0, 0, 0, particleSprites[5].getAnimLength(0) - 1, 5, 0, -1, 0
                    );
                }
            }
        }
    }

    private static void animateDust(int index, int phaseMask) {
        int[] slot = effectSlots[index];

        if ((phaseMask & 1) != 0) {
            // Dust is spawned only once, on the first tick, and the effect lives on for ten more
            // ticks.
            if (slot[8] == 0) {
                addEffect(
                    (slot[2] + 16) << 8,
                    slot[3] << 8,
                    2048, 0, 0, 0, 10, 1, 2, -1, 0
                );
            }
            if (slot[8] > 10) {
                slot[8] = -1;
            }
        }
    }

    private static void runTurnStep(int event) {
        if (event == EV_UPDATE) {
            if (handoverConfirmed) {
                popState();
                return;
            }

            switch (turnPhase) {
                case 0:
                    {
                        popState();
                        byte[] unit = null;
                        int killed = 0;
                        sinkPending = false;
                        bonusTypeHit = -1;
                        // Records whether this side had a marker set before the action; if the
                        // action hits something, that marker is cleared below.
                        int hadMark = hintCellX[turnSide] != -1 ? 1 : 0;
                        int anyHit = 0;
                        int soundId = -1;
                        for (int i = 0; i < volleySize; i++) {
                            int cellX = targetX[i];
                            int cellY = targetY[i];

                            switch (specialAttack) {
                                case 0:
                                    unit = markTarget(cellX, cellY);
                                    break;
                                case 1:
                                    unit = attackCross(cellX, cellY);
                                    break;
                                case 2:
                                    unit = fireAndIgnite(cellX, cellY);
                                    break;
                                case 3:
                                    unit = attackColumn(cellX);
                                    break;
                                case 4:
                                    unit = attackColumns(cellX, cellY);
                                    break;
                                case 5:
                                    unit = attackSpiral(cellX, cellY);
                                    break;
                                case 6:
                                    unit = attackAdjacent(cellX, cellY, i);
                                    break;
                                case 7:
                                    unit = skipEnemyTurns();
                                    break;
                                default:
                                    unit = fireAt(cellX, cellY);
                                    break;
                            }

                            // A unit whose byte 5 (used as health) is at or below zero after the
                            // action counts as killed for the whole step.
                            if (unit != null && unit[5] <= 0) {
                                killed = 1;
                                if (specialAttack == 6 && unit[1] == 5) {
                                    completeObjective(7);
                                }
                            }

                            byte cellFlag;
                            if (unit != null) {
                                // Units with stat field 6 equal to 1 get flag 2, or 6 when killed;
                                // action type 7 never sets these flags.
                                if (unitStats[unit[1] * 12 + 6] == 1 && specialAttack != 7) {
                                    cellFlag = 2;
                                    if (killed != 0) {
                                        cellFlag = 6;
                                    }
                                } else {
                                    cellFlag = 0;
                                }
                                if (specialAttack != 0) {
                                    soundId = 424;
                                }
                            } else {
                                cellFlag = 1;
                                // The miss sound is used only when no hit sound was chosen, so a
                                // hit anywhere in the volley takes priority.
                                if (soundId == -1) {
                                    soundId = 427;
                                }
                            }

                            if (specialAttack != -1) {
                                // The action type + 1 is packed into bits 3 and up; the low three
                                // bits hold the hit/miss/kill flags.
                                cellFlag |= specialAttack + 1 << 3;
                            }

                            // Replay coordinates are recorded at the same row index as the flag
                            // just below, so both stay aligned; this row counter is the one the
                            // flag write post-increments.
                            if ((gameFlags & 8) != 0 && !hotSeatHandover) {
                                int row = shotLogLengths[turnSide];
                                replayX[row] = (byte) cellX;
                                replayY[row] = (byte) cellY;
                            }

                            shotLog[turnSide][shotLogLengths[turnSide]++] = cellFlag;

                            if (unit != null && killed == 0 && unit[7] > 0) {
                                byte[] source;
                                if ((source = selectedUnit) == null) {
                                    source = pickRandomShip(turnSide);
                                }
                                int distance = pickRandomSegment(turnSide, source);
                                shotPending = true;
                                nextShotX = source[2] + dirX[source[4]] * distance;
                                nextShotY = source[3] + dirY[source[4]] * distance;
                                byte[][] enemies = unitList[1 - turnSide];

                                // Each applicable enemy unit loses one point of byte 7 for every
                                // hit that did not kill.
                                for (int k = 0; k < unitCounts[1 - turnSide]; k++) {
                                    byte[] enemy = enemies[k];
                                    if (unitStats[enemy[1] * 12 + 6] == 1) {
                                        enemy[7]--;
                                    }
                                }
                            }

                            if (unit != null && specialAttack != 7) {
                                anyHit = 1;
                            }
                        }

                        if (anyHit != 0 && hadMark != 0 && bonusTypeHit == -1) {
                            hintCellX[turnSide] = hintCellY[turnSide] = -1;
                        } else if (saveCameraPending) {
                            pickHintTarget();
                            saveCameraPending = false;
                        }

                        if (soundId != -1) {
                            SoundPlayer.playSound(soundId);
                        }

                        // Usage counters go up only for the player side, or for any side when flag
                        // bit 2 is set, and only for action types 0 to 7.
                        if (((gameFlags & 2) != 0 || turnSide == playerSide) && specialAttack != -1 && specialAttack < 8
                                && isCampaignMission()) {
                            specialUseCounts[specialAttack]++;
                        }

                        if (specialAttack == 4) {
                            computeCursorPosition();
                        } else {
                            computeTargetCenter();
                        }

                        // The origin is saved here because the calls below overwrite
                        // screenX/screenY before the delayed command uses it.
                        int savedX = screenX;
                        int savedY = screenY;

                        // A kill ends the turn at once when the opposing side's byte in shipsAlive
                        // is 0.
                        if (killed != 0 && shipsAlive[1 - turnSide] == 0) {
                            sideTurns[turnSide]++;
                            endBattle(turnSide);
                        } else if (specialAttack != 10 && specialAttack != 12) {
                            attackPending = true;
                            attackAllPending = true;
                            // && binds tighter than ||, so a tutorialStep other than 65535 forces
                            // the wait command on its own.
                            if (anyHit != 0 && !shotPending && (gameFlags & 0x20) != 0 || tutorialStep != 65535) {
                                writeKeepTurnCommand();
                            } else if ((gameFlags & 8) != 0 && replayData != null) {
                                if (saveData[2] == 1) {
                                    hotSeatHandover = true;
                                    flipped = false;
                                    writeKeepTurnCommand();
                                } else {
                                    sideTurns[turnSide]++;
                                    writeEndTurnCommand();
                                }
                            } else {
                                sideTurns[turnSide]++;
                                writeEndTurnCommand();
                            }
                        }

                        byte[] cursorShip;
                        if ((cursorShip = findShipAt(viewSide, cursorX, cursorY)) != null) {
                            hoveredShip = null;
                            hoverShip(cursorShip);
                        }

                        if (sinkPending) {
                            startSinkStep();
                        }

                        startShots(1 - turnSide);

                        // A pending reply replaces the timed delay command; otherwise the delay is
                        // 60 after a kill, and shorter after hits and misses, scaled by
                        // cursorStepDelay.
                        if (!sinkPending) {
                            if (killed != 0 && bonusTypeHit == -1) {
                                startCameraPan(60, savedX, savedY);
                            } else if (anyHit != 0) {
                                if (specialAttack != -1) {
                                    startCameraPan(30 + cursorStepDelay * 3, savedX, savedY);
                                } else {
                                    startCameraPan(16 + cursorStepDelay * 3, savedX, savedY);
                                }
                            } else {
                                startCameraPan(24 + cursorStepDelay * 3, savedX, savedY);
                            }
                        }

                        if (anyHit != 0) {
                            if (tutorialStep == 6) {
                                nextTutorialStep();
                            } else if (turnSide != playerSide && (gameFlags & 8) == 0) {
                                // Phase offsets are randomised: 5 to 14 for the opponent's hits
                                // outside mode flag 8, and 0 to 4 otherwise.
                                showScript(5 + nextAltRandom(10));
                            } else if (unit != null && specialAttack != 1 && (unit[1] == 12 || unit[1] == 11)) {
                                showScript(16);
                            } else if (unit != null && specialAttack != 1 && unit[1] == 10) {
                                showScript(17);
                            } else {
                                showScript(nextAltRandom(5));
                            }
                        }

                        for (int i = 0; i < 2; i++) {
                            itemSlots[i] = getDirection(i);
                        }
                        break;
                    }

                case 1:
                    {
                        int activeCount = 0;
                        // sinkFrame works as a frame counter for this phase and starts again at
                        // -1 when no unit is still animating.
                        sinkFrame++;

                        for (int side = 0; side < unitList.length; side++) {
                            for (int k = 0; k < unitList[side].length; k++) {
                                if ((unitList[side][k][8] & 8) != 0) {
                                    switch (unitList[side][k][1]) {
                                        case 8:
                                            if (sinkFrame > 20) {
                                                // XOR clears bit 3 here because only units with that
                                                // bit set reach this point.
                                                unitList[side][k][8] ^= 8;
                                                hideShips(side);
                                            } else if (sinkFrame == 0) {
                                                revealShips(side);
                                            }
                                            break;

                                        case 10:
                                            for (int p = 0; p < 7; p++) {
                                                setIsoOriginOffset(side, unitList[side][k][2], unitList[side][k][3]);
                                                addEffect(
                                                    (screenX + 8 + nextAltRandom(16)) << 8,
                                                    (screenY + 4 + nextAltRandom(8)) << 8,
                                                    2048,
                                                    nextAltRandom(1536) - 768,
                                                    nextAltRandom(1536) - 768,
                                                    3840, 30, 3, 0, -1, 128
                                                );
                                            }

                                            if (sinkFrame > 20) {
                                                unitList[side][k][8] ^= 8;
                                            }
                                            break;

                                        case 11:
                                        case 12:
                                            if (sinkFrame > 30) {
                                                unitList[side][k][8] ^= 8;
                                            }
                                            break;

                                        default:
                                            // The unit clears once the counter reaches 24 minus
                                            // its stat field 4 plus the frame count of the explosion
                                            // sprite animation, so slower units finish later.
                                            if (sinkFrame >= 24 - unitStats[unitList[side][k][1] * 12 + 4]
                                                    + explosionSprite.getAnimLength((animSet << 2) + 2)) {
                                                unitList[side][k][5] = -1;
                                                unitList[side][k][8] ^= 8;
                                            }
                                            break;
                                    }

                                    activeCount++;
                                }
                            }
                        }

                        if (activeCount == 0) {
                            popState();
                            sinkFrame = -1;
                        }
                        break;
                    }

                default:
                    break;
            }
            return;
        }

        switch (event) {
            case EV_DRAW:
                drawFrame();
                break;

            case 4:
                clearMarks();
                break;

            case 5:
                setMode(0);
                bufferOffset = stateBufferOffsets[stateIndex];
                // Phase 5 reads the next turn phase byte from the command buffer at this state's
                // saved offset, then moves past it.
                turnPhase = (byte) readUnsignedByte(commandBuffer, bufferOffset);
                bufferOffset++;
                break;
        }
    }

    /**
     * Writes a zero reply byte, then closes command 9; startSinkStep below writes 1.
     */
    private static void startResolveStep() {
        commandBuffer[bufferOffset++] = 0;
        pushState(9);
    }

    private static void startSinkStep() {
        commandBuffer[bufferOffset++] = 1;
        pushState(9);
    }

	/**
	 * Fires at a cell of the rival board and applies the effect of whatever is in it.
	 */
	private static byte[] fireAt(int x, int y) {
		// Area attacks pass coordinates that may lie off the board, so the bounds check here drops
		// those cells. Inside a mission, a cell already in this batch is not fired on twice.
		// Outside a mission it can be.
		if (x >= 0 && x <= mapWidth - 1 && y >= 0 && y <= mapHeight - 1 && canTargetCell(x, y)
				&& (specialAttack == -1 || !isPendingShot(x, y))) {
			byte[] ship;
			// The rival side is 1 - turnSide, because sides are only 0 or 1.
			if ((ship = findShipAt(1 - turnSide, x, y)) == null) {
				queueShot(1 - turnSide, 1, x, y);
				// With option 0x100 set outside a mission, a miss gives +1 energy, capped at 6.
				if (specialAttack == -1 && (gameFlags & 0x100) != 0) {
					specialCharge[turnSide]++;
					if (specialCharge[turnSide] > 6) {
						specialCharge[turnSide] = 6;
					}
				}
			} else {
				int cell = getSegmentIndex(ship, x, y);
				switch (ship[1]) {
					case 8: {
						// A type 8 unit with intact cells is destroyed in one shot. If it is
						// already at 0, it reloads its sprite and sets off a cross attack on the
						// neighbouring cells.
						if (ship[5] != 0) {
							sinkPending = true;
							ship[8] |= 8;
							cellHealth[1 - turnSide][ship[0]][cell] -= 100;
							if (cellHealth[1 - turnSide][ship[0]][cell] < 0) {
								cellHealth[1 - turnSide][ship[0]][cell] = 0;
							}
							ship[5] = 0;
							completeObjective(0);
							break;
						}
						// The sprite resource is chosen from stat 10 or 11, depending on the
						// faction of the side that owns the unit.
						unitSprites[1 - turnSide][ship[1]] = createSprite(readPackBytes(
								unitStats[ship[1] * 12 + 10 + (1 - turnSide == playerSide ? playerFaction : enemyFaction)]), 0, false);
						unitSprites[1 - turnSide][ship[1]].cacheAnimation(0, 0);
						queueShot(1 - turnSide, 0, x, y);
						attackCross(x, y);
						break;
					}
					case 9:
						if (specialAttack != 11) {
							ship[4] = 1;
							queueShot(1 - turnSide, 0, x, y);
							cellHealth[1 - turnSide][ship[0]][cell] -= 100;
							if (cellHealth[1 - turnSide][ship[0]][cell] < 0) {
								cellHealth[1 - turnSide][ship[0]][cell] = 0;
							}
							// A value of -1 in slot 5 marks the unit as used up. It is kept apart
							// from 0 (no cells left) and from -2 (sunk).
							ship[5] = -1;
							// The shot map is stored by rows: index = y * mapWidth + x. For
							// example, cell (3, 2) on a board 10 wide is index 23.
							shotMaps[turnSide][y * mapWidth + x] = 1;
							resetUnitLists();
							attackCross(x, y);
							if (specialAttack == 3) {
								completeObjective(9);
							}
						}
						break;
					case 10:
						if (specialAttack == 1) {
							queueShot(1 - turnSide, 0, x, y);
							cellHealth[1 - turnSide][ship[0]][cell] -= 100;
							if (cellHealth[1 - turnSide][ship[0]][cell] < 0) {
								cellHealth[1 - turnSide][ship[0]][cell] = 0;
							}
							shotMaps[turnSide][y * mapWidth + x] = 1;
							attackPending = true;
							bonusCount = 3;
							completeObjective(8);
							break;
						}
						// Outside the mission that allows it, this unit only shows an effect and
						// takes no damage.
						setIsoOriginOffset(1 - turnSide, x, y);
						addEffect(screenX << 8, screenY << 8, 256, 0, 0, 0, particleSprites[5].getAnimLength(0) - 1, 5, 0, -1, 0);
						break;
					case 11:
					case 12:
						if (specialAttack == 1) {
							byte baseX = 0;
							byte baseY = 0;
							for (int i = 0; i < unitList[1 - turnSide].length; i++) {
								byte[] other;
								switch ((other = unitList[1 - turnSide][i])[1]) {
									// There is no break after type 11: the base unit records its
									// position and then takes the same full damage as type 12.
									case 11:
										baseX = other[2];
										baseY = other[3];
									case 12:
										for (int c = 0; c < unitStats[other[1] * 12 + 3]; c++) {
											cellHealth[1 - turnSide][other[0]][c] -= 100;
											if (cellHealth[1 - turnSide][other[0]][c] < 0) {
												cellHealth[1 - turnSide][other[0]][c] = 0;
											}
											other[5] = (byte) countIntactCells(1 - turnSide, other);
											// This replaces the low three bits of the state and
											// sets the 0x60 flags.
											cellStates[1 - turnSide][other[0]][c] = (byte) (cellStates[1 - turnSide][other[0]][c] & ~7 | 0x62);
											shotMaps[turnSide][(other[3] + dirY[other[4]] * c) * mapWidth + (other[2] + dirX[other[4]] * c)] = 1;
										}
										break;
									default:
										break;
								}
							}
							sinkPending = true;
							ship[8] |= 8;
							attackCluster(baseX, baseY);
							// Destroying the base complex makes the rival lose 5 turns. This
							// replaces any count that was already pending.
							skippedSide = 1 - turnSide;
							skippedTurns = 5;
							completeObjective(4);
							break;
						}
						setIsoOriginOffset(1 - turnSide, x, y);
						addEffect(screenX << 8, screenY << 8, 256, 0, 0, 0, particleSprites[5].getAnimLength(0) - 1, 5, 0, -1, 0);
						break;
					case 19:
					case 20:
					case 21:
					case 22:
						bonusTypeHit = ship[1];
						spawnBonusEffect(x, y);
						shotMaps[turnSide][y * mapWidth + x] = 27;
						ship[5] = -1;
						switch (bonusTypeHit) {
							case 19:
								enqueueAndPump(31, 423);
								completeObjective(5);
								completeObjective(6);
								skippedSide = 1 - turnSide;
								// The lost turns add up, so taking the bonus twice gives 6.
								skippedTurns += 3;
								break;
							case 20:
								enqueueAndPump(32, 423);
								specialCharge[turnSide] = 6;
								break;
							case 21: {
								enqueueAndPump(33, 423);
								byte[][] ownShips = unitList[turnSide];
								for (int i = 0; i < unitCounts[turnSide]; i++) {
									byte[] own = ownShips[i];
									// Only units whose stat 6 equals 1 get an increase in slot 7.
									if (unitStats[own[1] * 12 + 6] == 1) {
										own[7]++;
									}
								}
								completeObjective(2);
								break;
							}
							case 22:
								enqueueAndPump(34, 423);
								saveCameraPending = true;
								completeObjective(3);
								break;
							default:
								break;
						}
						break;
					default:
						applyHit(turnSide, selectedUnit, ship, cell, 4);
						queueShot(1 - turnSide, 0, x, y);
						if (specialAttack == 1 && unitStats[ship[1] * 12 + 6] == 1) {
							completeObjective(11);
						}
						break;
				}
			}
			return ship;
		}
		return null;
	}

	private static void revealShips(int side) {
		for (int i = 0; i < unitCounts[side]; i++) {
			if (unitStats[unitList[side][i][1] * 12 + 6] == 1 && unitList[side][i][5] > 0) {
				unitList[side][i][8] |= 1;
			}
		}
	}

	private static void hideShips(int side) {
		for (int i = 0; i < unitCounts[side]; i++) {
			byte[] ship = unitList[side][i];
			// Units that are revealed or that still count are hidden again.
			if (unitStats[ship[1] * 12 + 6] == 1 && ship[5] > 0 || isBonusCrate(ship)) {
				ship[8] &= ~1;
			}
		}
	}

	private static byte[] markTarget(int x, int y) {
		byte[] ship;
		if ((ship = findShipAt(1 - turnSide, x, y)) == null) {
			shotMaps[turnSide][y * mapWidth + x] = 0;
			redrawCellTiles(1 - turnSide, x, y, 4);
		} else {
			ship[8] |= 1;
			// In the shot map, -1 marks a cell that has been spotted but not yet fired on.
			shotMaps[turnSide][y * mapWidth + x] = -1;
			if (ship[1] == 6) {
				completeObjective(1);
			}
		}
		if (tutorialStep == 9) {
			nextTutorialStep();
			showScript(24);
		}
		return ship;
	}

	/**
	 * Fires on the pattern of cells that starts at (x, y).
	 */
	private static byte[] attackCluster(int x, int y) {
		byte[] result = null;
		for (int col = x + 3; col < x + 5; col++) {
			for (int row = y; row < y + 2; row++) {
				byte[] hit = fireAt(col, row);
				if (result == null) {
					result = hit;
				}
			}
		}
		byte[] hit = fireAt(x + 3, y + 2);
		if (result == null) {
			result = hit;
		}
		for (int col = x; col < x + 3; col++) {
			for (int row = y + 2; row < y + 4; row++) {
				byte[] other = fireAt(col, row);
				if (result == null) {
					result = other;
				}
			}
		}
		return result;
	}

	/**
	 * Fires at the four neighbouring cells, and also at the centre cell in mission 1.
	 */
	private static byte[] attackCross(int x, int y) {
		byte[] result = fireAt(x - 1, y);
		byte[] right = fireAt(x + 1, y);
		if (result == null) {
			result = right;
		}
		byte[] up = fireAt(x, y - 1);
		if (result == null) {
			result = up;
		}
		byte[] down = fireAt(x, y + 1);
		if (result == null) {
			result = down;
		}
		if (specialAttack == 1) {
			byte[] center = fireAt(x, y);
			if (result == null) {
				result = center;
			}
		}
		return result;
	}

	/**
	 * Walks the column from the player's side and fires at the first marked cell.
	 */
	private static byte[] attackColumn(int column) {
		byte[] result = null;
		int start;
		int end;
		int step;
		// Side 0 scans upward from the bottom row. Side 1 scans downward from row 0.
		if (turnSide == 0) {
			start = mapHeight - 1;
			end = -1;
			step = -1;
		} else {
			start = 0;
			end = mapHeight;
			step = 1;
		}
		int hitRow = -1;
		byte[] ship;
		// The scan stops at the first unit it cannot pass, meaning one whose stat 7 is not 1. The
		// shot goes through empty cells and passable units until it hits a cell marked -1.
		for (int row = start; row != end && result == null
				&& ((ship = findShipAt(1 - turnSide, column, row)) == null || unitStats[ship[1] * 12 + 7] == 1); row += step) {
			byte mark;
			if ((mark = shotMaps[turnSide][row * mapWidth + column]) == -1) {
				if ((result = fireAt(column, row)) != null) {
					hitRow = row;
				}
			} else {
				if (mark == 1 && ship[5] > 0) {
					break;
				}
				result = null;
			}
		}
		if (result != null) {
			if (unitStats[result[1] * 12 + 6] == 1) {
				completeObjective(14);
			}
			lastTargetRow = hitRow;
			aiTarget[0] = hitRow;
		}
		return result;
	}

	/**
	 * Fires in two adjacent columns, up to four cells before the given row.
	 */
	private static byte[] attackColumns(int x, int y) {
		byte[] result = null;
		int pass = 0;
		while (pass < 2) {
			byte[] found = null;
			int step;
			int end;
			int start;
			if (turnSide == 0) {
				step = -1;
				// This scans up to four rows on the near side of y. For example, with y = 5, side
				// 0 scans rows 8 to 5 and side 1 scans rows 2 to 5, clamped to the board.
				if ((start = (end = y - 1) + 4) > mapHeight - 1) {
					start = mapHeight - 1;
				}
			} else {
				step = 1;
				if ((start = (end = y + 1) - 4) < 0) {
					start = 0;
				}
			}
			for (int row = start; row != end && found == null; row += step) {
				byte[] ship;
				if ((ship = findShipAt(1 - turnSide, x, row)) == null || unitStats[ship[1] * 12 + 7] == 1) {
					byte mark;
					if ((mark = shotMaps[turnSide][row * mapWidth + x]) == -1) {
						found = fireAt(x, row);
					} else if (mark != 1 || ship[5] <= 0) {
						found = null;
					}
				}
			}
			if (result == null) {
				result = found;
			}
			pass++;
			// The second pass repeats the scan on column x + 1. The result is the first unit found
			// in either column.
			x++;
		}
		if (result != null && unitStats[result[1] * 12 + 6] == 1) {
			completeObjective(13);
		}
		return result;
	}

	private static byte[] fireAndIgnite(int x, int y) {
		byte[] ship;
		if ((ship = fireAt(x, y)) != null) {
			cellStates[1 - turnSide][ship[0]][getSegmentIndex(ship, x, y)] |= 0x10;
			attackAllPending = true;
		}
		if (ship != null && unitStats[ship[1] * 12 + 6] == 1) {
			completeObjective(12);
		}
		return ship;
	}

	/**
	 * Fires at the given cell or, if it holds no unit, at a neighbouring cell that holds one.
	 */
	private static byte[] attackAdjacent(int x, int y, int index) {
		int cellX = x;
		int cellY = y;
		byte[] ship;
		if ((ship = findShipAt(1 - turnSide, cellX, cellY)) == null || !canTargetCell(cellX, cellY)) {
			for (int i = 0; i < 4; i++) {
				cellX = x + dirX[searchDirections[index]];
				cellY = y + dirY[searchDirections[index]];
				if (cellX > -1 && cellX < mapWidth && cellY > -1 && cellY < mapHeight
						&& (ship = findShipAt(1 - turnSide, cellX, cellY)) != null && canTargetCell(cellX, cellY)) {
					break;
				}
				// The search direction for this index keeps turning between calls, so the next
				// search starts where this one stopped.
				searchDirections[index]++;
				if (searchDirections[index] >= 4) {
					searchDirections[index] = 0;
				}
			}
		}
		byte[] result;
		// If no neighbour holds a unit, the original cell is still fired on.
		if (ship == null) {
			result = fireAt(x, y);
		} else {
			result = fireAt(cellX, cellY);
		}
		if (result != null && unitStats[result[1] * 12 + 6] == 1) {
			completeObjective(16);
		}
		return result;
	}

	private static byte[] skipEnemyTurns() {
		skippedSide = 1 - turnSide;
		skippedTurns += 3;
		completeObjective(17);
		return null;
	}

	private static byte[] attackSpiral(int x, int y) {
		byte[] ship;
		if ((ship = spiralSearch(x, y, 9, true)) != null && unitStats[ship[1] * 12 + 6] == 1) {
			completeObjective(15);
			if (ship[1] == 7) {
				completeObjective(10);
			}
		}
		return ship;
	}

	/**
	 * Walks a spiral over up to count cells from (x, y); fires at, or only returns, the first valid cell.
	 */
	private static byte[] spiralSearch(int x, int y, int count, boolean fire) {
		byte[] result = null;
		int cx = x;
		int cy = y;
		int direction = spiralDir;
		// The legs of the spiral are 1, 1, 2, 2, 3, 3 cells long. With count 9 it covers the 3x3
		// square around (x, y).
		int stepsLeft = 2;
		int legLength = 1;
		int legs = 0;
		for (int i = 0; i < count; i++) {
			if (cx > -1 && cx < mapWidth && cy > -1 && cy < mapHeight && canTargetCell(cx, cy)) {
				if (fire) {
					result = fireAt(cx, cy);
				} else {
					(result = new byte[2])[0] = (byte) cx;
					result[1] = (byte) cy;
				}
				if (result != null) {
					return result;
				}
			}
			if (--stepsLeft <= 0) {
				if (++legs > 1) {
					legLength++;
					legs = 0;
				}
				stepsLeft = legLength;
				if (++direction >= 4) {
					direction = 0;
				}
			}
			cx += dirX[direction];
			cy += dirY[direction];
		}
		return result;
	}

	/**
	 * Applies a hit to cell of the rival unit and updates energy and sinking.
	 */
	private static void applyHit(int side, byte[] attacker, byte[] ship, int cell, int state) {
		short length = unitStats[ship[1] * 12 + 3];
		for (int i = 0; i < length; i++) {
			int current;
			// Every hit moves the states 2 and 3 of the unit's cells one step towards 1.
			if ((current = cellStates[1 - side][ship[0]][i] & 7) > 1 && current < 4) {
				cellStates[1 - side][ship[0]][i] = (byte) (cellStates[1 - side][ship[0]][i] & ~7 | current - 1);
			}
		}
		// Each hit takes 100 health from the cell, and the value is clamped so it never goes below
		// 0.
		cellHealth[1 - side][ship[0]][cell] -= 100;
		if (cellHealth[1 - side][ship[0]][cell] < 0) {
			cellHealth[1 - side][ship[0]][cell] = 0;
		}
		// Slot 5 is counted again from the cell health, so cells that are already at zero are
		// never counted twice.
		ship[5] = (byte) countIntactCells(1 - side, ship);
		if ((gameFlags & 0x100) != 0) {
			specialCharge[1 - side]++;
			if (specialCharge[1 - side] > 6) {
				specialCharge[1 - side] = 6;
			}
		}
		if (attacker != null && specialAttack == -1 && (gameFlags & 0x100) != 0) {
			specialCharge[side] += 2;
			if (specialCharge[side] > 6) {
				specialCharge[side] = 6;
			}
		}
		// Only units whose stat 6 equals 1 count towards shipsAlive.
		if (unitStats[ship[1] * 12 + 6] == 1 && ship[5] <= 0) {
			shipsAlive[1 - side]--;
			lastSunkShip = ship;
			if (attacker != null && specialAttack == -1 && (gameFlags & 0x100) != 0) {
				specialCharge[side] += 0;
				if (specialCharge[side] > 6) {
					specialCharge[side] = 6;
				}
			}
		}
		if (cellHealth[1 - side][ship[0]][cell] == 0) {
			cellStates[1 - side][ship[0]][cell] = (byte) (cellStates[1 - side][ship[0]][cell] & ~7 | state);
		}
		if (ship[5] == 0) {
			// A value of -2 marks the unit as sunk, so this block runs only once per unit.
			ship[5] = -2;
			sinkPending = true;
			ship[8] |= 8;
		}
	}

	private static int countIntactCells(int side, byte[] ship) {
		byte[] health = cellHealth[side][ship[0]];
		short length = unitStats[ship[1] * 12 + 3];
		int count = 0;
		for (int i = 0; i < length; i++) {
			if (health[i] > 0) {
				count++;
			}
		}
		return count;
	}

	private static void spawnExplosion(int x, int y) {
		setIsoOriginOffset(shotSide, x, y);
		for (int i = 0; i < 10; i++) {
			addEffect(screenX + 16 << 8, screenY << 8, 0, nextAltRandom(1536) - 768, nextAltRandom(1536) - 768, nextAltRandom(1280) + 1280, 30, 4, 0, -1, 192);
		}
	}

	private static void spawnSplash(int x, int y) {
		setIsoOriginOffset(shotSide, x, y);
		for (int i = 0; i < 10; i++) {
			addEffect(screenX + 16 << 8, screenY << 8, 0, nextAltRandom(512) - 256, nextAltRandom(512) - 256, nextAltRandom(1280) + 1280, 30, 4, 1, -1, 192);
		}
	}

	private static void spawnBonusEffect(int x, int y) {
		setIsoOriginOffset(viewSide, x, y);
		for (int i = 0; i < 40; i++) {
			addEffect(screenX + 16 << 8, screenY << 8, 0, nextAltRandom(1536) - 768, nextAltRandom(1536) - 768, nextAltRandom(1280) + 1280, 30, 4, 4 + nextAltRandom(3), -1, 192);
		}
	}

	/**
	 * Records the result of a shot in the rival's shot map.
	 */
	private static void markShotResult(int side, byte[] shot) {
		int other = 1 - side;
		if (shot[1] == 0) {
			byte[] ship = findShipAt(side, shot[2], shot[3]);
			// The shot map gets 25 for a hit on a counted unit, 1 for a hit on anything else, and
			// 24 for a miss.
			shotMaps[other][shot[3] * mapWidth + shot[2]] = (byte) (ship != null && unitStats[ship[1] * 12 + 6] == 1 ? 25 : 1);
			return;
		}
		if (shot[1] == 1) {
			shotMaps[other][shot[3] * mapWidth + shot[2]] = 24;
			return;
		}
		if (shot[1] == 2) {
			shotMaps[other][shot[3] * mapWidth + shot[2]] = 24;
		}
	}

	private static void startShots(int target) {
		shotSide = target;
		for (int i = 0; i < pendingShotCount; i++) {
			byte[] shot;
			(shot = pendingShots[i])[5] = -6;
			// Shots start in a staggered order: shot 0 at frame -1, shot 1 at -3, shot 2 at -5.
			// Each effect appears two frames after the one before, when its frame reaches 0.
			shot[4] = (byte) (-(i << 1) - 1);
			// Any shot that hits a unit (type 0) makes the screen shake. Misses alone do not.
			shaking = shaking || shot[1] == 0;
		}
		startShotAnimation();
	}

	private static boolean isPendingShot(int x, int y) {
		for (int i = 0; i < pendingShotCount; i++) {
			if (pendingShots[i][2] == x && pendingShots[i][3] == y) {
				return true;
			}
		}
		return false;
	}

	private static void queueShot(int side, int type, int x, int y) {
		byte[] shot;
		(shot = pendingShots[pendingShotCount])[1] = (byte) type;
		shot[2] = (byte) x;
		shot[3] = (byte) y;
		pendingShotCount++;
		// Misses are registered with the rival side when they are queued. Hits are registered only
		// later, through the shot animation.
		if (type != 0) {
			markShotResult(side, shot);
		}
	}

	private static void startShotAnimation() {
		shotsAnimating = true;
		listPendingShots(shotSide);
	}

	// Flying shots (state -6) are listed last on the target side, so paintEntity draws them.
	private static void listPendingShots(int side) {
		while(boardEntityCounts[side] > 0 && boardEntities[side][boardEntityCounts[side] - 1][5] == -6) removeLastUnit(side);
		// addUnit needs room in the list.
		for(int i = 0; i < pendingShotCount && boardEntityCounts[side] < boardEntities[side].length; i++) addUnit(side, pendingShots[i]);
		rebuildQueue(side);
	}

	// A landed miss repaints the target side's HUD strip.
	private static void refreshSide(int side) {
		dirtyMask |= redrawMask |= 0xff << (side << 3);
	}

	private static void finishShots() {
		for (int i = 0; i < pendingShotCount; i++) {
			byte[] shot;
			byte type;
			if (((type = (shot = pendingShots[i])[1]) & 3) != 0) {
				refreshSide(shotSide);
			}
			if ((type & 4) == 0) {
				markShotResult(shotSide, shot);
				// This sets the same flag as updateShots, so every shot writes its result exactly
				// once, whichever of the two reaches it first.
				shot[1] |= 4;
			}
		}
		pendingShotCount = 0;
		listPendingShots(shotSide);
		shotsAnimating = false;
	}

	/**
	 * Advances the animation of the pending shots and the screen shake.
	 */
	private static void updateShots() {
		if (shotsAnimating) {
			for (int i = 0; i < pendingShotCount; i++) {
				byte[] shot;
				byte frame = (shot = pendingShots[i])[4];
				byte type = shot[1];
				if (frame == 0) {
					switch (type & 3) {
						case 0:
							spawnExplosion(shot[2], shot[3]);
							break;
						case 1:
							spawnSplash(shot[2], shot[3]);
							break;
						default:
							break;
					}
				}
				// Bit 4 marks a result as already written, so finishShots does not record it a
				// second time.
				if ((type & 4) == 0 && frame >= shotSprites[type].getAnimLength(0) - 1) {
					markShotResult(shotSide, shot);
					shot[1] |= 4;
				}
				shot[4]++;
			}
			byte frame;
			// Shot 0 starts first and has the highest frame, so the whole batch finishes once it
			// reaches 30, even if later shots are still running.
			if ((frame = pendingShots[0][4]) >= 30 || pendingShotCount == 0) {
				finishShots();
				shaking = false;
			}
			if (shaking) {
				int amplitude = (30 - frame) * 3 / 30;
				// The sine value is scaled down by 2^14 and multiplied by the amplitude. That
				// amplitude falls from 3 at frame 0 to 1 at frame 20 and to 0 from frame 21 on, so
				// the shake fades out before the animation ends.
				shakeX = sin(frame * 180 + 90) * amplitude >> 14;
				shakeY = 0;
			}
		}
	}

    private static void updateResultScreen(int event) {
        if (event == EV_UPDATE) {
            resetInput();
            switch (resultStep) {
                case 0:
                    for (int step = 0; step < unitCounts[enemySide]; step++) {
                        // Alternates out and in while the ticks go by, once per enemy unit. It
                        // ends on an out step once stateTicks passes 14.
                        if ((stateTicks & 4) < 2) {
                            revealShips(enemySide);
                        } else {
                            hideShips(enemySide);
                        }
                    }
                    if (stateTicks > 14) {
                        revealShips(enemySide);
                        resultStep = 1;
                        panToCursor(24);
                        return;
                    }
                    break;
                case 1:
                    {
                        enqueueAndPump(64, activeOwner == playerSide ? 437 : 435);
                        // Bonus mask and progress[13] are saved before the preview evaluation and
                        // restored in step 2. This lets unlockAchievements(false) show results
                        // without the preview's changes persisting into the real evaluation.
                        savedAchievementMask = achievementMask;
                        savedUnlockedMask = saveData[13];
                        unlockAchievements(false);
                        resetView();
                        resultStep = 2;
                        return;
                    }
                case 2:
                    {
                        // Restores the values captured in step 1 so that unlockAchievements(true)
                        // starts from the same state the preview saw.
                        achievementMask = savedAchievementMask;
                        saveData[13] = savedUnlockedMask;
                        unlockAchievements(true);
                        writeSaveFile();
                        int attacks = shotLogLengths[playerSide];
                        setSlotString((short) 6657, new StringBuffer().append("").append(attacks).toString());
                        setSlotString((short) 6669, new StringBuffer().append("").append(countHits(playerSide, attacks)).toString());
                        setSlotString((short) 6671, new StringBuffer().append("").append(countMisses(playerSide, attacks)).toString());
                        setSlotString((short) 6663, new StringBuffer().append("").append(countShips(enemySide) - shipsAlive[enemySide]).toString());
                        setSlotString((short) 6665, new StringBuffer().append("").append(countShips(playerSide) - shipsAlive[playerSide]).toString());
                        // A side with no attacks gets zero accuracy, which avoids a division by
                        // zero. Zero accuracy also makes the score below zero.
                        int accuracy = attacks > 0 ? countHits(playerSide, attacks) * 100 / attacks : 0;
                        setSlotString((short) 6659, new StringBuffer().append("").append(accuracy).toString());
                        setSlotString((short) 6661, new StringBuffer().append("").append(sideTurns[playerSide]).toString());
                        setSlotString((short) 6667, new StringBuffer().append("").append(bitCount(achievementMask)).toString());
                        int score;
                        // Score is truncated to a multiple of 100 by the divide then multiply,
                        // e.g. accuracy 73 and a scaled value of 840 give 73*840=61320, /10=6132,
                        // /100=61, *100=6100. This keeps it on the SCORE_RANKS thresholds.
                        if ((score = accuracy * computeRatio(playerSide, 100) / 10 / 100 * 100) > bestScores[levelIndex]) {
                            bestScores[levelIndex] = score;
                        }
                        int rank;
                        // Scans from the highest pair down to find the largest threshold not above
                        // score. Scores are never negative, so the loop stops at rank 0 at the
                        // latest and the index stays in range.
                        for (rank = 7; rank >= 0 && score < SCORE_RANKS[rank << 1]; rank--) {}
                        setSlotText((short) 6673, SCORE_RANKS[(rank << 1) + 1]);
                        if (isCampaignMission()) {
                            if (activeOwner == playerSide && score >= saveData[16]) {
                                saveData[15] = titleTextId;
                                saveData[16] = score;
                            }
                            if ((gameFlags & 0x800) != 0 && activeOwner == playerSide) {
                                int unlockedLevel;
                                // The next unlocked level is capped at 18, so winning level 18 or
                                // later unlocks nothing beyond it.
                                if ((unlockedLevel = levelIndex) < 18) {
                                    unlockedLevel++;
                                }
                                if (levelIndex + 1 > saveData[9]) {
                                    // The popup fires when the previous highest level was a
                                    // multiple of 3, which is also when the rank title below may
                                    // advance.
                                    if (saveData[9] % 3 == 0) {
                                        enqueueAndPump(35, -1);
                                    }
                                    saveData[9] = levelIndex + 1;
                                }
                                if (unlockedLevel > saveData[10]) {
                                    saveData[10] = unlockedLevel;
                                }
                            }
                            // Every three cleared levels raise the rank. progress[9] of 1 to 3
                            // gives index 0, and 4 to 6 gives index 1. With seven titles this
                            // expects progress[9] between 1 and 21.
                            rankIndex = (saveData[9] - 1) / 3;
                            setSlotText((short) 9992, rankTextIds[rankIndex]);
                        }
                        resultStep = 3;
                        return;
                    }
                case 3:
                    if (messageTimer == 0) {
                        resultStep = 4;
                        return;
                    }
                    break;
                case 4:
                    resumeGame = false;
                    loadPack(12);
                    pushPage(75);
                    break;
                default:
                    break;
            }
            return;
        }
        if (event == EV_DRAW) {
            drawFrame();
        }
    }

    // The result screen shows the boards without the cursor or a hovered ship.
    private static void resetView() {
        cursorVisible = false;
        clearHoveredShip();
    }

    /**
     * Counts set bits by clearing the lowest one each pass, so the loop runs once per set bit.
     */
    private static int bitCount(int value) {
        int rest = value;
        int count = 0;
        while (rest != 0) {
            rest &= rest - 1;
            count++;
        }
        return count;
    }

    /**
     * Same bit count applied to the award flags in progress[14].
     */
    private static int countAwardBits() {
        int rest = saveData[14];
        int count = 0;
        while (rest != 0) {
            rest &= rest - 1;
            count++;
        }
        return count;
    }

    private static void endBattle(int winner) {
        activeOwner = winner;
        pushState(10);
        int practice = (gameFlags & 2) != 0 ? 1 : 0;
        // When practice is off and the player did not lose, the losing animation in step 0 is
        // skipped and results start directly at step 1. Outcome counters are only bumped outside
        // practice.
        if ((gameFlags & 2) == 0 && 1 - winner != playerSide) {
            resultStep = 1;
            if (practice == 0) {
                saveData[7]++;
            }
        } else {
            resultStep = 0;
            writeSkipCommand();
            if (practice == 0) {
                saveData[8]++;
            }
        }
        panToCursor(12);
    }

    private static void setSlotText(short slot, short textId) {
        copyPadded(getText(textId), getText(slot));
    }

    private static void setSlotString(short slot, String text) {
        // A null string is treated as empty, which clears the slot.
        if (text == null) {
            text = "";
        }
        copyPadded(text.getBytes(), getText(slot));
    }

    /** Copies source into target, filling the rest of target with zeros. */
    private static void copyPadded(byte[] source, byte[] target) {
        for (int index = 0; index < target.length; index++) {
            if (index < source.length) {
                target[index] = source[index];
            } else {
                target[index] = 0;
            }
        }
    }

    private static void updateSelectScreen(int event) {
        if (event == EV_UPDATE) {
            switch (computeControlMode()) {
                case 0:
                    handleUnitSelection();
                    return;
                case 1:
                    // Confirmation is held back for 12 ticks after entering this mode.
                    if (stateTicks >= 12) {
                        confirmSelection();
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (event == EV_DRAW) {
            drawFrame();
            return;
        }
        if (event == 5) {
            showScript(3);
            selectedUnit = findSelectableUnit(turnSide);
            if (computeControlMode() == 0) {
                hoverShip(selectedUnit);
                focusDelay = 2;
            }
            // Each side owns one byte of the masks, at bit turnSide*8. Side 1 sets bit 8.
            dirtyMask |= redrawMask |= 1 << (turnSide << 3);
            return;
        }
        if (event == 4) {
            effectTimer = -1;
        }
    }

    /**
     * Returns the first living unit that has not acted and whose type has selectable flag 1. If
     * none exists, the side's units are reset and the search is repeated. This recursion only ends
     * if the reset makes a unit eligible.
     */
    private static byte[] findSelectableUnit(int side) {
        byte count = unitCounts[side];
        for (int index = 0; index < count; index++) {
            byte[] unit;
            if ((unit = unitList[side][index])[5] > 0 && (unit[8] & 2) == 0 && unitStats[unit[1] * 12 + 6] == 1) {
                return unit;
            }
        }
        resetShipFlags(side);
        return findSelectableUnit(side);
    }

    private static void showUnitSelect() {
        pushState(11);
    }

    private static void confirmSelection() {
        switch (computeControlMode()) {
            case 0:
                applyUnitAction(1);
                return;
            case 1:
                applyUnitAction(0);
                break;
            default:
                break;
        }
    }

    private static void handleUnitSelection() {
        if (hasInput()) {
            int direction = 0;
            if (isKeyPressed(4352)) {
                direction = 1;
            } else if (isKeyPressed(1028)) {
                direction = -1;
            }
            // Cycle to the next unit that is alive, unused and selectable.
            do {
                // Adding the count before the modulo keeps the index non-negative when stepping
                // back from index 0. For example, with 5 units, 0 - 1 + 5 gives 4. With direction
                // 0 the current unit is kept if it is eligible. The loop never ends if no unit in
                // the side is eligible.
                int nextIndex = (selectedUnit[0] + direction + unitCounts[turnSide]) % unitCounts[turnSide];
                selectedUnit = unitList[turnSide][nextIndex];
            } while (selectedUnit[5] <= 0 || (selectedUnit[8] & 2) != 0 || unitStats[selectedUnit[1] * 12 + 6] != 1);
            hoverShip(selectedUnit);
            focusDelay = 2;
            // In mode 10 only units of type 0 may be confirmed, and the end-turn key is ignored.
            if (isKeyPressed(393248) && (tutorialStep != 10 || selectedUnit[1] == 0)) {
                SoundPlayer.playSound(426);
                confirmSelection();
            } else if (isKeyPressed(1) && tutorialStep != 10) {
                SoundPlayer.playSound(425);
                popState();
                if (viewSide == turnSide) {
                    writeSkipCommand();
                }
            }
            dirtyMask |= redrawMask |= 1 << (turnSide << 3);
        }
        // focusDelay is set to 2 when focusing, so the unit sound plays on the second tick after a
        // focus change rather than immediately.
        if (--focusDelay == 0 && tutorialStep != 10) {
            SoundPlayer.playSound(unitStats[selectedUnit[1] * 12 + 2]);
        }
        if (viewSide == turnSide) {
            computeShipCenter(viewSide, selectedUnit);
            stepCamera(1, 4, clampCameraX(viewSide, cursorCol), clampCameraY(viewSide, objectiveState));
        }
    }

    private static boolean isOptionEnabled(int option) {
        switch (option) {
            case 0:
                return true;
            case 1:
                if (specialCharge[turnSide] == 6) {
                    return true;
                }
                return false;
            case 2:
                return true;
            default:
                return false;
        }
    }

    private static void applyUnitAction(int action) {
        switch (action) {
            case 0:
                skipUnit();
                break;
            case 1:
                activateUnit();
                break;
            default:
                break;
        }
        if ((gameFlags & 0x200) != 0) {
            // With flag 0x200 set, the unit is marked as used, and the selection loops then skip
            // it.
            selectedUnit[8] |= 2;
        }
    }

    private static void skipUnit() {
        popState();
        if (viewSide == turnSide) {
            writeSkipCommand();
        }
    }

    public static void selectUnit(byte[] unit) {
        clearMarks();
        if (fixedActions == 0) {
            // Both ranges start from the side's base value unless an override is set. Type kinds 0
            // and 6 then force fixed ranges of 3 and 2.
            volleySize = targetsToPick = shipsAlive[turnSide];
        } else {
            volleySize = targetsToPick = fixedActions;
        }
        selectedUnit = unit;
        if (unit == null) {
            specialAttack = -1;
        } else {
            specialAttack = unitStats[selectedUnit[1] * 12 + 5];
            switch (specialAttack) {
                case 0:
                    targetsToPick = 3;
                    volleySize = 3;
                    break;
                case 6:
                    targetsToPick = 2;
                    volleySize = 2;
                    break;
                default:
                    break;
            }
        }
        // When the cursor is off the map it is recentred. Kind 4 is shifted one column left and
        // two rows up from the centre.
        if (!isInside(cursorX, cursorY)) {
            cursorX = mapWidth >> 1;
            cursorY = mapHeight >> 1;
            if (specialAttack == 4) {
                cursorX--;
                cursorY -= 2;
            }
        }
        // Only the local player's own selections are sent to the link. A null unit is sent as
        // index -1.
        if (netLink != null && netLink.connection != null && turnSide == playerSide) {
            byte unitIndex = -1;
            if (unit != null) {
                unitIndex = unit[0];
            }
            netLink.sendBytePair((byte) 4, unitIndex);
        }
    }

    private static void activateUnit() {
        selectUnit(selectedUnit);
        popState();
        if (viewSide == turnSide) {
            writeSkipCommand();
        }
    }

    // Phase 0 reads the promotion links from the application properties, 2 handles input, 3 draws the current page.
    private static void runIgpScreen(int phase) {
        switch (phase) {
            case 0: {
                System.out.println("in Constructor");
                if (midlet == null)
                    System.out.println("midlet == null");
                igpUrls = new String[13];
                if (midlet.getAppProperty("URL-GANG") == null)
                    System.out.println("link == nul");
                // igpUrls slots 0..4 feed pages 0, 1, 2, 5 and 6 (pages 5 and 6 read slot index
                // minus 2); slots 5..8 feed the WH list on page 3 and slots 9..12 feed the BS list
                // on page 4.
                igpUrls[0] = midlet.getAppProperty("URL-GANG");
                igpUrls[1] = midlet.getAppProperty("URL-ASP3");
                igpUrls[2] = midlet.getAppProperty("URL-AS44");
                igpUrls[3] = midlet.getAppProperty("URL-ARCADE");
                igpUrls[4] = midlet.getAppProperty("URL-OPERATOR");
                igpUrls[5] = midlet.getAppProperty("URL-WH-SCDA");
                igpUrls[6] = midlet.getAppProperty("URL-WH-PSOL");
                igpUrls[7] = midlet.getAppProperty("URL-WH-DOGZ");
                igpUrls[8] = midlet.getAppProperty("URL-WH");
                igpUrls[9] = midlet.getAppProperty("URL-BS-LMNS");
                igpUrls[10] = midlet.getAppProperty("URL-BS-PHBJ");
                igpUrls[11] = midlet.getAppProperty("URL-BS-BRBO");
                igpUrls[12] = midlet.getAppProperty("URL-BS");
                for (int i = 0; i < 13; i++)
                    if (igpUrls[i] != null)
                        igpUrls[i] = igpUrls[i].trim().toLowerCase();
                System.out.println("minava");
                boolean hasWh = false;
                boolean hasBs = false;
                whCount = 0;
                bsCount = 0;
                whLinks = new String[4];
                bsLinks = new String[4];
                whLabels = new String[4];
                bsLabels = new String[4];
                pageCount = 0;
                for (int i = 0; i < 4; i++) {
                    if (igpUrls[5 + i] != null && !igpUrls[5 + i].equals("") && !igpUrls[5 + i].equals("del") && !igpUrls[5 + i].equals("no") && igpUrls[5 + i].startsWith("http://")) {
                        hasWh = true;
                        whLinks[whCount] = igpUrls[5 + i];
                        whLabels[i] = new String(getText(8469 + i));
                        whCount++;
                        continue;
                    }
                    continue;
                }
                for (int i = 0; i < 4; i++) {
                    // Same rule as the WH list. bsLinks is packed by bsCount and bsLabels is
                    // indexed by property position, so a missing middle link leaves a null in
                    // bsLabels only.
                    if (igpUrls[9 + i] != null && !igpUrls[9 + i].equals("") && !igpUrls[9 + i].equals("del") && !igpUrls[9 + i].equals("no") && igpUrls[9 + i].startsWith("http://")) {
                        hasBs = true;
                        bsLinks[bsCount] = igpUrls[9 + i];
                        bsLabels[i] = new String(getText(8453 + i));
                        bsCount++;
                        continue;
                    }
                    continue;
                }
                hasWhSection = hasWh;
                hasBsSection = hasBs;
                if (igpUrls[0] == null || (igpUrls[0] != null && !igpUrls[0].equals("del"))) {
                    haveFirstPage = true;
                } else {
                    haveFirstPage = false;
                }
                if (igpUrls[1] == null || (igpUrls[1] != null && !igpUrls[1].equals("del"))) {
                    haveSecondPage = true;
                } else {
                    haveSecondPage = false;
                }
                if (igpUrls[2] == null || (igpUrls[2] != null && !igpUrls[2].equals("del"))) {
                    haveThirdPage = true;
                } else {
                    haveThirdPage = false;
                }
                if (igpUrls[3] != null && !igpUrls[3].equals("") && !igpUrls[3].equals("del") && !igpUrls[3].equals("no") && igpUrls[3].startsWith("http://")) {
                    hasCategoryPage = true;
                } else {
                    hasCategoryPage = false;
                }
                if (igpUrls[4] == null || (igpUrls[4] != null && !igpUrls[4].equals("del"))) {
                    hasOperatorPage = true;
                } else {
                    hasOperatorPage = false;
                }
                System.out.println(new StringBuffer().append("IGP_HAVE_FIRST_PAGE: ").append(haveFirstPage).toString());
                System.out.println(new StringBuffer().append("IGP_HAVE_SECOND_PAGE: ").append(haveSecondPage).toString());
                System.out.println(new StringBuffer().append("IGP_HAVE_THIRD_PAGE: ").append(haveThirdPage).toString());
                System.out.println(new StringBuffer().append("IGP_HAVE_CATEGORY_PAGE: ").append(hasCategoryPage).toString());
                System.out.println(new StringBuffer().append("IGP_HAVE_OPERATOR_PAGE: ").append(hasOperatorPage).toString());
                System.out.println(new StringBuffer().append("IGP_HAVE_WH_SECTION: ").append(hasWhSection).toString());
                System.out.println(new StringBuffer().append("IGP_HAVE_BS_SECTION: ").append(hasBsSection).toString());
                // pagePresent is indexed by page number 0..6. Its order must match the page
                // numbers used in the navigation code and in the draw switch.
                pagePresent = new boolean[7];
                pagePresent[0] = haveFirstPage;
                pagePresent[1] = haveSecondPage;
                pagePresent[2] = haveThirdPage;
                pagePresent[3] = hasWhSection;
                pagePresent[4] = hasBsSection;
                pagePresent[5] = hasCategoryPage;
                pagePresent[6] = hasOperatorPage;
                for (int i = 0; i < 7; i++)
                    System.out.println(new StringBuffer().append("page_present[").append(i).append("]: ").append(
                            pagePresent[i]).toString());

                // igpState holds page state rather than colours. [0] is the current page, [1]
                // is the blink tick counter, [5] and [6] are reset together when a list page is
                // entered, and [6] is the selected row on pages 3 and 4. [2], [3] and [4] are set
                // at the end of phase 0.
                igpState = new int[7];
                labels = new String[15];
                for (int i = 0; i < 7; i++)
                    if (pagePresent[i])
                        pageCount++;

                // Start on the first page that is present.
                for (int i = 0; i < 7; i++) {
                    if (!pagePresent[i])
                        continue;
                    System.out.println(new StringBuffer().append("IGP_CURRENT_INDEX: ").append(i).toString());
                    igpState[0] = i;
                    break;
                }
                listImages = new Image[4];
                icons[0] = loadSprite(332);
                icons[1] = loadSprite(333);
                icons[2] = loadSprite(334);
                icons[3] = loadSprite(335);
                icons[4] = loadSprite(336);
                icons[5] = loadSprite(312);
                blinkOn = false;
                // linkEnabled decides whether the select key opens a URL. Pages 3 to 5 follow
                // presence, pages 0 to 2 need their own link, and page 6 checks igpUrls[4].
                // Unlike the presence test, a value of "del" is not rejected here.
                if (igpState[0] > 2 && igpState[0] < 6) {
                    if (pagePresent[igpState[0]]) {
                        linkEnabled = true;
                        // The second argument is 4376 when there is something to open and -1
                        // otherwise; the first argument is 4352 in both cases.
                        setBannerIds(4352, 4376);
                    } else {
                        linkEnabled = false;
                        setBannerIds(4352, -1);
                    }
                } else if (igpState[0] <= 2) {
                    if (igpUrls[igpState[0]] != null && !igpUrls[igpState[0]].equals("") && !igpUrls[igpState[0]].equals("no") && igpUrls[igpState[0]].startsWith("http://")) {
                        linkEnabled = true;
                        setBannerIds(4352, 4376);
                    } else {
                        linkEnabled = false;
                        setBannerIds(4352, -1);
                    }
                } else if (igpState[0] == 6) {
                    if (igpUrls[igpState[0] - 2] != null && !igpUrls[igpState[0] - 2].equals("") && !igpUrls[igpState[0] - 2].equals("no") && igpUrls[igpState[0] - 2].startsWith("http://")) {
                        linkEnabled = true;
                        setBannerIds(4352, 4376);
                    } else {
                        linkEnabled = false;
                        setBannerIds(4352, -1);
                    }
                }
                // The list pages keep their four row images in listImages, so starting on page 3
                // or 4 needs them loaded now. Navigation loads them again on entry.
                if (igpState[0] != 3) ;
                else {
                    try {
                        for (int i = 0; i < 4; i++)
                            listImages[i] = Image.createImage(new StringBuffer().append("/wh_").append(i + 1).toString());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (igpState[0] != 4) ;
                else {

                    try {
                        for (int i = 0; i < 4; i++)
                            listImages[i] = Image.createImage(new StringBuffer().append("/bs_").append(i + 1).toString());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // labels slots 7, 8, 9 and 13 are never filled here; the draw code reads only 0 to
                // 6, 10 to 12 and 14.
                labels[0] = new String(getText(8448));
                labels[1] = new String(getText(8449));
                labels[2] = new String(getText(8450));
                labels[3] = new String(getText(8467));
                labels[4] = new String(getText(8468));
                labels[5] = new String(getText(8463));
                labels[6] = new String(getText(8464));
                labels[10] = new String(getText(8460));
                labels[11] = new String(getText(8461));
                labels[12] = new String(getText(8462));
                labels[14] = new String(getText(8457));
                igpState[3] = 67;
                igpState[4] = 26;
                igpState[2] = 152;
                return;
            }
            case 2:
                // The flag tests below read key state through isKeyPressed. The exit test comes
                // first, so an exit on the same tick as a select returns before the URL is opened.
                if (isKeyPressed(65536)) {
                    netReady = true;
                    changeState(1, true);
                    return;
                } else if (isKeyPressed(393248) && linkEnabled && (igpState[0] <= 2 && igpUrls[igpState[0]] != null && igpUrls[igpState[0]].indexOf("http://") >= 0 || igpState[0] == 3 || igpState[0] == 4 || igpState[0] == 5 || igpState[0] == 6 && igpUrls[igpState[0] - 2] != null && igpUrls[igpState[0] - 2].indexOf(
                        "http://") >= 0)) {
                    try {
                        if (igpState[0] <= 2) {
                            midlet.platformRequest(igpUrls[igpState[0]]);
                        } else if (igpState[0] == 3) {
                            // igpState[6] indexes the packed whLinks or bsLinks arrays. It
                            // stays within 0..whCount-1 or 0..bsCount-1 through the wrap logic
                            // below.
                            midlet.platformRequest(whLinks[igpState[6]]);
                        } else if (igpState[0] == 4) {
                            midlet.platformRequest(bsLinks[igpState[6]]);
                        } else {
                            midlet.platformRequest(igpUrls[igpState[0] - 2]);
                        }
                        // Clearing gameThread after a successful platformRequest is the only place
                        // this method stops the game loop reference.
                        gameThread = null;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Next page: skip pages that are not present.
                if (isKeyPressed(8256)) {
                    // The wrap-around search stops only on a present page. It depends on at least
                    // one entry in pagePresent being true, which otherwise would leave the loop
                    // spinning forever.
                    if (++igpState[0] >= 7)
                        igpState[0] = 0;

                    while (true) {
                        if (pagePresent[igpState[0]]) {
                            break;
                        }
                        if (++igpState[0] >= 7) {
                            igpState[0] = 0;
                        }
                    }
                    // Entering a list page resets the selection to the first row, so the highlight
                    // never points past a shorter list.
                    if (igpState[0] == 3 || igpState[0] == 4) {
                        igpState[5] = 0;
                        igpState[6] = 0;
                    }
                    // Page 5 without a category link is skipped forward to page 6. This step is
                    // taken without checking pagePresent[6].
                    if (igpState[0] == 5 && (igpUrls[igpState[0] - 2] == null || igpUrls[igpState[0] - 2].indexOf("http://") < 0)) {
                        igpState[0]++;
                    }
                    // The old row images are dropped and System.gc() is called before loading, so
                    // both image sets are never held at once.
                    if (igpState[0] == 3) {
                        listImages[0] = null;
                        listImages[1] = null;
                        listImages[2] = null;
                        listImages[3] = null;
                        System.gc();

                        try {
                            for (int i = 0; i < 4; i++)
                                listImages[i] = Image.createImage(new StringBuffer().append("/wh_").append(i + 1).toString());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (igpState[0] == 4) {
                        listImages[0] = null;
                        listImages[1] = null;
                        listImages[2] = null;
                        listImages[3] = null;
                        System.gc();

                        try {
                            for (int i = 0; i < 4; i++)
                                listImages[i] = Image.createImage(new StringBuffer().append("/bs_").append(i + 1).toString());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Previous page: skip pages that are not present.
                if (isKeyPressed(2064)) {
                    // This mirrors the forward search, wrapping from 0 to 6.
                    if (--igpState[0] < 0)
                        igpState[0] = 6;

                    while (true)
                    {
                        if (pagePresent[igpState[0]])
                        {
                            break;
                        }
                        if (--igpState[0] < 0)
                        {
                            igpState[0] = 6;
                        }
                    }
                    if (igpState[0] == 3 || igpState[0] == 4)
                    {
                        igpState[5] = 0;
                        igpState[6] = 0;
                    }
                    // Going backwards, page 5 without a link steps down to page 4, again without a
                    // presence check.
                    if (igpState[0] == 5 && (igpUrls[igpState[0] - 2] == null || igpUrls[igpState[0] - 2].indexOf("http://") < 0))
                    {
                        igpState[0]--;
                    }
                    if (igpState[0] == 3)
                    {
                        listImages[0] = null;
                        listImages[1] = null;
                        listImages[2] = null;
                        listImages[3] = null;
                        System.gc();

                        try
                        {
                            for (int i = 0; i < 4; i++)
                                listImages[i] = Image.createImage(new StringBuffer().append("/wh_").append(i + 1).toString());
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (igpState[0] == 4)
                    {
                        listImages[0] = null;
                        listImages[1] = null;
                        listImages[2] = null;
                        listImages[3] = null;
                        System.gc();

                        try
                        {
                            for (int i = 0; i < 4; i++)
                                listImages[i] = Image.createImage(new StringBuffer().append("/bs_").append(i + 1).toString());
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }
                else if (isKeyPressed(4352) && hasWhSection && igpState[0] == 3)
                {
                    // The row wraps modulo the number of valid links. For example, with whCount
                    // 3 the row goes 0, 1, 2, 0.
                    if (++igpState[6] >= whCount)
                        igpState[6] = 0;
                }
                else if (isKeyPressed(4352) && hasBsSection && igpState[0] == 4)
                {
                    if (++igpState[6] >= bsCount)
                        igpState[6] = 0;
                }
                else if (isKeyPressed(1028) && hasWhSection && igpState[0] == 3)
                {
                    if (--igpState[6] < 0)
                        igpState[6] = whCount - 1;
                }
                else if (isKeyPressed(1028) && hasBsSection && igpState[0] == 4)
                {
                    if (--igpState[6] < 0)
                        igpState[6] = bsCount - 1;

                }
                // linkEnabled is recomputed after every possible page change, using the same rules
                // as phase 0.
                if (igpState[0] > 2 && igpState[0] < 6)
                {
                    if (pagePresent[igpState[0]] == true)
                    {
                        linkEnabled = true;
                    } else
                    {
                        linkEnabled = false;
                    }
                } else if (igpState[0] <= 2)
                {
                    if (igpUrls[igpState[0]] != null && !igpUrls[igpState[0]].equals("") && !igpUrls[igpState[0]].equals("no") && igpUrls[igpState[0]].startsWith("http://"))
                    {
                        linkEnabled = true;
                    } else
                    {
                        linkEnabled = false;
                    }
                } else if (igpState[0] == 6)
                {
                    if (igpUrls[igpState[0] - 2] != null && !igpUrls[igpState[0] - 2].equals("") && !igpUrls[igpState[0] - 2].equals("no") && igpUrls[igpState[0] - 2].startsWith("http://"))
                    {
                        linkEnabled = true;
                    } else
                    {
                        linkEnabled = false;
                    }

                }
                // Toggle the blinking highlight every 6 ticks.
                if (++igpState[1] % 6 == 0)
                {
                    blinkOn = !blinkOn;
                    igpState[1] = 0;

                }
                break;
            case 3:
                if (igpState[0] == 5)
                {
                    // Page 5 uses its own background gradient; every other page fades from 255 to
                    // 0.
                    fillGradient(graphics, 5310631, 1376812);
                } else
                {
                    fillGradient(graphics, 255, 0);
                }
                graphics.setColor(0xff0000);
                // The palette is shared state on fontSprites[1], so each page sets it explicitly
                // before drawing text.
                fontSprites[1].palette = 0;
                if (igpState[0] == 5)
                {
                    icons[3].paintAnimFrame(graphics, 0, 0, 120, 15, 0, 0, 0);
                    int y = 150;
                    for (int i = 0; i < 2; i++) {
                        if (i == 1) {
                            fontSprites[1].palette = 3;
                        } else {
                            fontSprites[1].palette = 0;
                        }
                        fontSprites[1].drawString(graphics, labels[5 + i], 120, y, 17);

                        y += 18;
                    }
                    if (blinkOn == true && linkEnabled == true) {
                        graphics.setColor(0xff0000);
                        // The highlight box and its label are drawn only in the "on" half of the
                        // blink, and only when the select key would open something.
                        graphics.fillRect(40, 278, 160, 16);
                        fontSprites[1].palette = 0;
                        fontSprites[1].drawString(graphics, labels[4], 120, 280, 17);
                    }
                } else if (igpState[0] == 6)
                {
                    icons[5].paintAnimFrame(graphics, 0, 0, 77, 12, 0, 0, 0);

                    fontSprites[1].palette = 3;
                    fontSprites[1].drawString(graphics, labels[14], 120, 37, 17);
                    int y = 145;
                    for (int i = 0; i < 3; i++) {
                        if (i == 1) {
                            fontSprites[1].palette = 3;
                        } else {
                            fontSprites[1].palette = 0;
                        }
                        fontSprites[1].drawString(graphics, labels[10 + i], 120, y, 17);

                        y += 18;
                    }
                    if (blinkOn == true && linkEnabled == true) {
                        graphics.setColor(0xff0000);
                        graphics.fillRect(40, 278, 160, 16);
                        fontSprites[1].palette = 0;
                        fontSprites[1].drawString(graphics, labels[4], 120, 280, 17);
                    }
                } else if (igpState[0] >= 0 && igpState[0] <= 2) {
                    icons[igpState[0]].paintAnimFrame(graphics, 0, 0, 28, 33, 0, 0, 0);
                    fontSprites[1].drawString(graphics, labels[igpState[0]],
                            120, 280, 17);
                    if (blinkOn == true && linkEnabled == true) {
                        // The clip is narrowed for the highlight box. It is reset to the full
                        // 240x320 screen after the switch, so later drawing is not cut off.
                        graphics.setClip(83, 145, 75, 30);
                        graphics.setColor(0xff0000);
                        graphics.fillRect(83, 145, 75, 30);
                        fontSprites[1].drawString(graphics, labels[3], 120, 147, 17);
                    }
                } else if (igpState[0] == 3) {
                    int row = 0;
                    icons[5].paintAnimFrame(graphics, 0, 0, 77, 12, 0, 0, 0);
                    fontSprites[1].palette = 3;
                    fontSprites[1].drawString(graphics, getText(8473), 120, 37, 17);
                    // Rows are laid out by a separate counter rather than by i, so skipped links
                    // leave no gap. Row n is drawn at y = 110 + 35n, for example row 2 at y = 180.
                    for (int i = 0; i < 4; i++) {
                        if (igpUrls[5 + i] != null && !igpUrls[5 + i].equals("") && !igpUrls[5 + i].equals("del") && !igpUrls[5 + i].equals("no") && igpUrls[5 + i].startsWith("http://")) {
                            // This compares against the last label id (8469 + 3), so only the
                            // fourth entry uses palette 3.
                            if (8469 + i == 8472) {
                                fontSprites[1].palette = 3;
                            } else {
                                fontSprites[1].palette = 0;
                            }
                            graphics.drawImage(listImages[i], 32, 110 + row * 35, 0);
                            fontSprites[1].drawString(graphics, whLabels[i], 52, 110 + row * 35 + 7, 2);

                            row++;
                        }
                    }
                    graphics.setColor(0xff0000);
                    // The selection box starts 8 pixels above its row and is 30 pixels high.
                    // igpState[6] is a packed index, which matches the packed row counter used
                    // while drawing.
                    graphics.drawRect(26, 102 + igpState[6] * 35, 188, 30);
                } else if (igpState[0] == 4) {
                    int row = 0;
                    icons[5].paintAnimFrame(graphics, 0, 0, 77, 12, 0, 0, 0);
                    fontSprites[1].palette = 3;
                    fontSprites[1].drawString(graphics, getText(8452), 120, 37, 17);
                    for (int i = 0; i < 4; i++) {
                        if (igpUrls[9 + i] != null && !igpUrls[9 + i].equals("") && !igpUrls[9 + i].equals("del") && !igpUrls[9 + i].equals("no") && igpUrls[9 + i].startsWith("http://")) {
                            // This compares against the last BS label id (8453 + 3), so only the
                            // fourth entry uses palette 3.
                            if (8453 + i == 8456) {
                                fontSprites[1].palette = 3;
                            } else {
                                fontSprites[1].palette = 0;
                            }
                            graphics.drawImage(listImages[i], 32, 110 + row * 35, 0);
                            fontSprites[1].drawString(graphics, bsLabels[i], 52, 110 + row * 35 + 7, 2);
                            row++;
                        }
                    }
                    graphics.setColor(0xff0000);
                    graphics.drawRect(26, 102 + igpState[6] * 35, 188, 30);
                }
                graphics.setClip(0, 0, 240, 320);
                // The page-arrow sprite is drawn only when there is more than one present page to
                // move between.
                if (pageCount > 1) {
                    graphics.setClip(0, 0, 240, 320);
                    icons[4].paintAnimFrame(graphics, 0, 0, 120, 150, 0, 0, 0);
                }
                markAllPagesDirty();
            }
    }

    // Fills the screen with bands fading from startColor at the centre towards endColor at the top and bottom.
    private static void fillGradient(Graphics g, int startColor, int endColor)
    {
        g.setClip(0, 0, 240, 320);
        int startRed = (startColor & 0xff0000) >> 16;
        int startGreen = (startColor & 0xff00) >> 8;
        int startBlue = startColor & 0xff;
        int endRed = (endColor & 0xff0000) >> 16;
        int endGreen = (endColor & 0xff00) >> 8;
        int endBlue = endColor & 0xff;
        // The steps use integer division, so the last band may not reach endColor. For example,
        // blue going from 255 to 0 steps by 255/32 = 7 and ends at 31 rather than 0.
        int stepRed = (startRed - endRed) / frameCap;
        int stepGreen = (startGreen - endGreen) / frameCap;
        int stepBlue = (startBlue - endBlue) / frameCap;
        int red = startRed;
        int green = startGreen;
        int blue = startBlue;
        for (int band = 0; band < frameCap; band++)
        {
            g.setColor((red << 16) | (green << 8) | blue);
            // The two fillRect calls mirror each band about y = 160. With frameCap 32, band 0
            // covers y 160 to 170 and y 155 to 165.
            g.fillRect(0, 160 + (160 * band / frameCap), 240, 320 / frameCap + 1);
            g.fillRect(0, 160 - (160 * (band + 1) / frameCap), 240, 320 / frameCap + 1);
            red -= stepRed;
            green -= stepGreen;
            blue -= stepBlue;
        }

    }

    /**
     * This moves straight to state 2 with the flag set to true.
     */
    private static void startIgpScreen() {
        changeState(2, true);

    }

    /**
     * Drives a panel that opens and closes in stages kept in cutSceneStage. 1 grows cutSceneOpening by 15
     * until it passes 109, 3 grows it to 160, 5 plays the sprite animation, 4 switches to 2, and 2
     * shrinks it back to 29 and then ends the phase.
     */
    private static void runCutscene(int phase) {
        if (phase == 2) {
            // While this input flag is set and there is no link or it has no connection, the panel
            // is sent to closing on every tick.
            if (isKeyPressed(393248) && (netLink == null || netLink.connection == null)) {
                cutSceneStage = 4;
            }

            switch (cutSceneStage) {
                case 1: {
                    // Steps of 15 from 0 pass 109 at 120, so stage 3 starts from 120 and is
                    // clamped at 160.
                    cutSceneOpening += 15;
                    if (cutSceneOpening > 109) {
                        cutSceneStage = 3;
                    }
                    break;
                }
                case 2: {
                    if (cutSceneOpening > 29) {
                        cutSceneOpening -= 15;
                        if (cutSceneOpening < 29) {
                            cutSceneOpening = 29;
                        }
                    } else {
                        popState();
                    }
                    break;
                }
                case 3: {
                    if (cutSceneOpening < 160) {
                        cutSceneOpening += 15;
                        if (cutSceneOpening > 160) {
                            cutSceneOpening = 160;
                        }
                    } else {
                        cutSceneStage = 5;
                    }
                    break;
                }
                case 4:
                    cutSceneStage = 2;
                    break;
                case 5: {
                    // Each entry in cutSceneTable is a row of 17 ints. Offset 15 plus the side holds
                    // the sprite number and offset 0 plus the side holds the animation. The side
                    // is playerFaction when cutSceneSide equals playerSide and enemyFaction otherwise.
                    int spriteIndex = cutSceneTable[cutSceneRow * 17 + 15 + (cutSceneSide == playerSide ? playerFaction : enemyFaction)] - minCutSceneSpriteId;
                    int anim = cutSceneTable[cutSceneRow * 17 + (cutSceneSide == playerSide ? playerFaction : enemyFaction)];
                    int animLength = cutSceneSprites[spriteIndex].getAnimLength(anim);
                    // The animation ends once cutSceneFrame reaches the length that the sprite reports
                    // for it.
                    if (++cutSceneFrame >= animLength) {
                        cutSceneStage = 4;
                    }
                    break;
                }
            }
        } else if (phase == 3) {
            switch (cutSceneStage) {
                case 1:
                case 2:
                case 3:
                case 4: {
                    drawWorld();
                    break;
                }
                case 5: {
                    drawPhase = 0;
                    break;
                }
            }

            resetClip();

            // Offsets 2 to 13 of the row hold four colours for each levelVariant, so levelVariant must
            // stay within 0 to 2.
            int[] colours = new int[4];
            for (int i = 0; i < 4; ++i) {
                colours[i] = cutSceneTable[cutSceneRow * 17 + 2 + (levelVariant << 2) + i];
            }
            // A first colour of -1 turns the bars off, and they only appear once the panel is
            // wider than 109.
            if (colours[0] != -1 && cutSceneOpening > 109) {
                int colour1, colour2;
                // A second colour of -1 means a single blended colour is used for both inner ends.
                if (colours[1] == -1) {
                    colour1 = colour2 = blendColor(colours[3], colours[0]);
                } else {
                    colour1 = colours[2];
                    colour2 = colours[1];
                }
                int barShift = cutSceneTable[cutSceneRow * 17 + 14];
                // At cutSceneOpening 160, h is 51, so each bar is 51 pixels tall before the row's
                // offset at 14 shifts them.
                int h = cutSceneOpening - 109;
                drawGradientBar(graphics, 0, 109, 240, h + barShift, colours[3], colour1, 1);
                drawGradientBar(graphics, 0, 198 - h + barShift, 240, h - barShift, colour2, colours[0], 1);
            }

            switch (cutSceneStage) {
                case 5: {
                    // An cutSceneFrame of -1, set when the phase is torn down, keeps the sprite from
                    // being drawn.
                    if (cutSceneFrame != -1) {
                        int spriteIndex = cutSceneTable[cutSceneRow * 17 + 15 + (cutSceneSide == playerSide ? playerFaction : enemyFaction)] - minCutSceneSpriteId;
                        int anim = cutSceneTable[cutSceneRow * 17 + (cutSceneSide == playerSide ? playerFaction : enemyFaction)];
                        graphics.setClip(0, 109, 240, 102);
                        cutSceneSprites[spriteIndex].paintAnimFrame(graphics,
                                anim, cutSceneFrame,
                                0,
                                109,
                                0, 0, 0);
                    }
                    break;
                }
            }
            resetClip();

            graphics.setColor(0x000000);
            // The black bands cover from 29 down to the panel edge and the mirror image up from
            // 278. They stop growing once the panel is past 109.
            int coverY = cutSceneOpening > 109 ? 109 : cutSceneOpening;
            graphics.fillRect(0, 29, 240, coverY - 29);
            graphics.fillRect(0, 278 - (coverY - 29), 240, coverY - 29);
            drawHud();
        } else if (phase == 5) {
            // Reads the three-byte record for the current index: owner, unit and kind.
            bufferOffset = stateBufferOffsets[stateIndex];
            cutSceneSide = (byte) readUnsignedByte(commandBuffer, bufferOffset);
            bufferOffset++;
            cutSceneUnit = (byte) readUnsignedByte(commandBuffer, bufferOffset);
            bufferOffset++;
            cutSceneRow = (byte) readUnsignedByte(commandBuffer, bufferOffset);
            bufferOffset++;
            byte id = unitList[cutSceneSide][cutSceneUnit][1];

            // Kind 0 is replaced by 3 plus the unit's id, so that record selects its row in
            // cutSceneTable from the unit type.
            switch (cutSceneRow) {
                case 0: {
                    cutSceneRow = (byte) (3 + id);
                    break;
                }
            }

            int spriteIndex = cutSceneTable[cutSceneRow * 17 + 15 + (cutSceneSide == playerSide ? playerFaction : enemyFaction)] - minCutSceneSpriteId;
            Sprite sprite;
            if ((sprite = cutSceneSprites[spriteIndex]) != null) {
                int anim = cutSceneTable[cutSceneRow * 17 + (cutSceneSide == playerSide ? playerFaction : enemyFaction)];
                int palette = levelVariant;
                // Units with these ids always use palette 0 instead of the current
                // levelVariant.
                if ((id == 7) || (id == 6) || (id == 4) || (id == 3)) {
                    palette = 0;
                }

                sprite.cacheAnimation(palette, anim);
                sprite.palette = palette;
            }
            cutSceneStage = 1;
            setMode(2);
            // The read position is put back to the start of the record after the phase change.
            bufferOffset = stateBufferOffsets[stateIndex];
        } else if (phase == 4) {
            int spriteIndex = cutSceneTable[cutSceneRow * 17 + 15 + (cutSceneSide == playerSide ? playerFaction : enemyFaction)] - minCutSceneSpriteId;
            cutSceneSprites[spriteIndex].releaseCache();
            cutSceneFrame = -1;
            cutSceneOpening = 0;
            System.gc();
        }
    }

    /**
     * Writes a three-byte record in the same layout that phase 5 reads, and advances bufferOffset by
     * 3.
     */
    private static void writeCutsceneRecord(int side, byte[] unit, int kind) {
        commandBuffer[bufferOffset++] = (byte) side;
        commandBuffer[bufferOffset++] = unit[0];
        commandBuffer[bufferOffset++] = (byte) kind;
    }

    private static void startCutscene() {
        pushState(12);
    }

    /**
     * pressesSinceFrame collects presses since it was last cleared, and keysHeld holds the keys that are
     * currently down.
     */
    public final void keyPressed(int keyCode) {
        int key = keyToMask(keyCode);
        pressesSinceFrame |= key;
        keysHeld |= key;
    }

    /**
     * releasesSinceFrame collects releases, and the released key is dropped from the held set.
     */
    public final void keyReleased(int keyCode) {
        int key = keyToMask(keyCode);
        releasesSinceFrame |= key;
        keysHeld &= ~key;
    }

    private static boolean isKeyHeld(int mask) {
        return (keysDown & mask) != 0;
    }

    private static boolean hasInput() {
        return keysPressed != 0;
    }

    private static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    private static void resetInput() {
        keysPressed = 0;
        keysDown = 0;
        keysHeld = 0;
        pressesSinceFrame = 0;
        releasesSinceFrame = 0;
    }

    // Maps a key code to its bit in the key masks; digit keys take the low bits.
    private int keyToMask(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 1 << (keyCode - Canvas.KEY_NUM0);
        }

        // Negative and soft-key codes are checked before getGameAction, so they keep fixed bits.
        // The codes 6 and 7 share their bits with -6 and -7.
        if (keyCode == -1) {
            return 1024;
        } else if (keyCode == -3) {
            return 2048;
        } else if (keyCode == -2) {
            return 4096;
        } else if (keyCode == -4) {
            return 8192;
        } else if (keyCode == -5) {
            return 262144;
        } else if (keyCode == KEY_STAR) {
            return 32768;
        } else if (keyCode == KEY_POUND) {
            return 16384;
        } else if (keyCode == -6) {
            return 131072;
        } else if (keyCode == -7) {
            return 65536;
        } else if (keyCode == 6) {
            return 131072;
        } else if (keyCode == 7) {
            return 65536;
        }

        // Any other key is mapped through its game action. A key with none is tested as a raw code
        // against the star and pound keys.
        int gameKey = getGameAction(keyCode);
        if (gameKey != 0) {
            keyCode = gameKey;
        }
        if (keyCode == Canvas.UP) {
            return 1024;
        } else if (keyCode == Canvas.LEFT) {
            return 2048;
        } else if (keyCode == Canvas.DOWN) {
            return 4096;
        } else if (keyCode == Canvas.RIGHT) {
            return 8192;
        } else if (keyCode == Canvas.FIRE) {
            return 262144;
        } else if (keyCode == KEY_POUND) {
            return 16384;
        } else if (keyCode == KEY_STAR) {
            return 32768;
        }

        return 0;
    }

    // Integer square root, computed bit by bit.
    private static int isqrt(int n) {
        int sqrt = 0;
        // Starts at 1 << 28, the largest power of four below 2^31, so all non-negative ints are
        // covered. isqrt(10) gives 3.
        for (int big = 268435456; big != 0; big >>= 2) {
            int trial = sqrt + big;
            sqrt >>= 1;
            if (trial <= n) {
                n -= trial;
                sqrt += big;
            }
        }
        return sqrt;
    }

    /**
     * Folds any angle into 0 to 90 before the table lookup, so sineTable needs 91 entries.
     * sin(200) is -sin(20), and sin(-30) is sin(330), which is -sin(150), which is -sin(30).
     */
    private static int sin(int angle) {
        if (angle >= 360) {
            return sin(angle - 360);
        } else if (angle < 0) {
            return sin(angle + 360);
        } else if (angle > 180) {
            return -sin(angle - 180);
        } else if (angle > 90) {
            return sin(180 - angle);
        }
        return sineTable[angle];
    }

    private static DataInputStream openResource(String name) {
        return new DataInputStream("".getClass().getResourceAsStream("/" + name));
    }

    // Each index entry holds the pack file number in its top byte and the entry number in the low 24 bits.
    private static void loadPackIndex() {
        try {
            DataInputStream in = openResource("info.bar");
            int packCount = in.readUnsignedByte();
            loadedPacks = new byte[packCount][][];
            entryPackIds = new byte[in.readInt()];
            entryPackPositions = new int[entryPackIds.length];

            for (int i = 0; i < entryPackIds.length; i++) {
                int packed = in.readInt();
                // The high bit of the file byte is masked off. 0x02000005 names entry 5 of file 2.
                entryPackIds[i] = (byte) ((packed >> 24) & 0x7F);
                entryPackPositions[i] = packed & 0x00FFFFFF;
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    private static DataInputStream openPackFile(int id) {
        // Pads to three digits: 7 gives data007.bar. Numbers above 999 keep only their last three
        // digits.
        String number = "00" + id;
        number = number.substring(number.length() - 3, number.length());

        return openResource("data" + number + ".bar");
    }

    private static DataInputStream openPackStream(int index) {
        return new DataInputStream(new ByteArrayInputStream(readPackBytes(index)));
    }

    public static byte[] readPackBytes(int index) {
        byte[] bytes = null;
        byte file = entryPackIds[index];
        int entry = entryPackPositions[index];

        if (loadedPacks[file] == null) {
            DataInputStream in = openPackFile(file);
            try {
                // Skips the entry count. Every entry before the wanted one is skipped by its
                // 4-byte length prefix.
                in.readInt();
                while (--entry >= 0) {
                    in.skip(in.readInt());
                }
                bytes = new byte[in.readInt()];
                in.readFully(bytes);
                in.close();
            } catch (Exception ex) {
            }
        } else {
            // Once a pack is loaded, entries are served from memory instead of the file.
            bytes = loadedPacks[file][entry];
        }
        return bytes;
    }

    private static InputStream openPackEntryStream(int index) {
        InputStream in = null;
        byte file = entryPackIds[index];
        int entry = entryPackPositions[index];
        int size = 0;

        if (loadedPacks[file] == null) {
            String number = "00" + file;
            number = number.substring(number.length() - 3, number.length());
            in = "".getClass().getResourceAsStream("/data" + number + ".bar");

            try {
                in.skip(4L);
                while (--entry >= 0) {
                    // Reads each big-endian length byte by byte. The stream is left at the start
                    // of the wanted entry's data, and its size goes into lastEntrySize.
                    in.skip((in.read() << 24) + (in.read() << 16) + (in.read() << 8) + in.read());
                }
                size = (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + in.read();
            } catch (Exception ex) {
            }
        } else {
            in = new ByteArrayInputStream(loadedPacks[file][entry]);
            size = loadedPacks[file][entry].length;
        }
        lastEntrySize = size;

        return in;
    }

    private static void loadPack(int packNumber) {
        if (loadedPacks[packNumber] == null) {
            DataInputStream in = openPackFile(packNumber);
            try {
                // A pack file is an entry count followed by length-prefixed entries.
                loadedPacks[packNumber] = new byte[in.readInt()][];
                for (int i = 0; i < loadedPacks[packNumber].length; i++) {
                    loadedPacks[packNumber][i] = new byte[in.readInt()];
                    in.readFully(loadedPacks[packNumber][i]);
                }
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    private static void loadTextPack(int packNumber) {
        textRows = null;
        // The pack is loaded first so the per-row reads come from memory, and it is dropped again
        // afterwards.
        loadPack(packNumber);
        // Finds the first index entry in this pack. The loop below assumes the pack's entries
        // follow it in order. If none matches, chapter ends up equal to the index length.
        int chapter = 0;
        while (chapter < entryPackIds.length) {
            if (entryPackIds[chapter] == packNumber) {
                break;
            }
            chapter++;
        }
        textRows = new byte[loadedPacks[packNumber].length][][];
        for (int l = 0; l < loadedPacks[packNumber].length; l++) {
            loadTextRow(l, chapter);
        }
        unloadPack(packNumber);
    }

    private static void unloadPack(int packNumber) {
        loadedPacks[packNumber] = null;
    }

    // The high bits select the row, the low 8 bits the entry within it.
    private static byte[] getText(int index) {
        // Index 0x0203 gives entry 3 of row 2.
        return textRows[index >> 8][index & 0xFF];
    }

    private static byte[][] loadTextRow(int row, int chapterOffset) {
        if (textRows[row] == null) {
            try {
                DataInputStream in = openPackStream(row + chapterOffset);
                byte[][] entries = new byte[in.readUnsignedByte()][];
                for (int i = 0; i < entries.length; i++) {
                    int count = in.readUnsignedByte();
                    // A count of 255 is an escape: the real length follows as an unsigned 16-bit
                    // value.
                    if (count == 255) {
                        count = in.readUnsignedShort();
                    }
                    entries[i] = new byte[count];
                    in.readFully(entries[i]);
                }
                textRows[row] = entries;
                in.close();
            } catch (Exception ex) {
            }
        }
        return textRows[row];
    }

	// Queues an entity after the not yet queued entities named by its dependency bits.
	private static void queueEntity(int side, byte data[]) {
		// Sets bit 7 of byte 11 before any dependency is visited, so a cycle of dependency bits
		// ends instead of recursing forever; clearDrawQueue is the only place that clears it again.
		data[11] |= 0x80;
		// Bytes 9, 10 and 11 hold one dependency bit per entity: index 0-7 in byte 9, 8-15 in byte
		// 10, 16 and up in byte 11, where bit 7 is the queued flag, so index 23 can never be
		// named.
		for(int i = 0; i < boardEntityCounts[side]; i++)
			if(i < 8 ? (data[9] & 1 << i) != 0 : i < 16 ? (data[10] & 1 << i - 8) != 0 : (data[11] & 1 << i - 16) != 0)
				if((boardEntities[side][i][11] & 0x80) == 0) queueEntity(side, boardEntities[side][i]);
		
		// An entity is appended only after every dependency it names is queued, so the queue is in
		// dependency order and each entity appears once.
		drawQueues[side][drawQueueLengths[side]] = data;
		drawQueueLengths[side]++;
	}

	/**
	 * Empties the side's draw queue and clears every queued flag; rebuildQueue relies on both
	 * being reset before it refills the queue.
	 */
	private static void clearDrawQueue(int side) {
		for(int k = 0; k < drawQueues[side].length; k++) drawQueues[side][k] = null;
		drawQueueLengths[side] = 0;
		for(int k = 0; k < boardEntityCounts[side]; k++) boardEntities[side][k][11] &= 0x7f;
	}

	public static void rebuildQueue(int side) {
		clearDrawQueue(side);
		// The flag check skips entities already queued as a dependency of an earlier one.
		for(int k = 0; k < boardEntityCounts[side]; k++) if((boardEntities[side][k][11] & 0x80) == 0) queueEntity(side, boardEntities[side][k]);
	}

	private static void updateEntities(int side) {
		// The three layer passes walk the same queue, so each shares the dependency order built by
		// queueEntity.
		for(int k = 0; k < drawQueueLengths[side]; k++) updateEntity(side, drawQueues[side][k]);
	}

	private static void paintEntities(int side) {
		for(int k = 0; k < drawQueueLengths[side]; k++) paintEntity(side, drawQueues[side][k]);
	}

	private static void paintEffects(int side) {
		for(int k = 0; k < drawQueueLengths[side]; k++) paintEffect(side, drawQueues[side][k]);
	}

	private static void updateMovers(int type) {
		for(int i = 0; i < moverCount; i++) {
			int moverType;
			// Only movers whose slot 6 matches the requested type are handled, so callers draw one
			// mover type per call.
			if((moverType = movers[i][6]) != type) continue;
			int x = movers[i][0];
			int y = movers[i][1];
			int heading = movers[i][4];
			switch(moverType) {
			default: break;
			case 1:
			case 2:
				int kind = movers[i][5];
				drawSpriteAbsolute(moverSprites[moverType], heading, pickFrame(moverSprites[moverType], heading >> 1), x, y);
				int dx = x - movers[i][2];
				int dy = y - movers[i][3];
				// Past 80 pixels from the start point in slots 2 and 3, the heading moves two
				// steps on and so points the other way.
				if(isqrt(dx * dx + dy * dy) > 80) heading += 2;
				// With slot 5 at 7, 8, 9 or 10 the heading moves one more step on, as kept by the
				// modulo below.
				if((heading == 1 || heading == 3) && (kind == 8 || kind == 10) || (heading == 0 || heading == 2) && (kind == 7 || kind == 9)) heading++;
				heading %= 4;
				// One diagonal step is 2 pixels across and 1 down or up, for example heading 0
				// gives (+2, -1).
				x += DIAG_X[heading];
				y += DIAG_Y[heading];
				if(moverType == 2) {
					// Snaps to a 32 by 16 cell grid; x = 70, y = 30 gives cell corner (64, 16),
					// and four cursors cover the 2 by 2 block from there.
					int cornerX = x / 32 * 32;
					int cornerY = (y - 8) / 16 * 16;
					drawGridCell(graphics, cornerX, cornerY, true);
					drawGridCell(graphics, cornerX + 32, cornerY, true);
					drawGridCell(graphics, cornerX, cornerY + 16, true);
					drawGridCell(graphics, cornerX + 32, cornerY + 16, true);
				}
				break;
			case 0:
				// A mover that leaves the map restarts from its start point with a random one of
				// the eight headings.
				if(x < 0 || y < 0 || x > mapPixelWidth || y > mapPixelHeight) {
					x = movers[i][2];
					y = movers[i][3];
					heading = nextAltRandom(8);
				}
				drawSpriteAbsolute(moverSprites[0], 1, heading, x, y);
				// The second frame is drawn 50 pixels higher than the first at the same x.
				drawSpriteAbsolute(moverSprites[0], 0, heading, x, y - 50);
				if(nextAltRandom(15) == 0) {
					heading++;
					heading %= 8;
				}
				// Each step moves three times the octant vector, for example heading 2 moves 6
				// pixels left.
				x += 3 * OCT_X[heading];
				y += 3 * OCT_Y[heading];
				break;
			}
			// While paused the mover is still drawn but its position and heading are not saved.
			if(!paused) {
				movers[i][0] = x;
				movers[i][1] = y;
				movers[i][4] = heading;
			}
		}

	}

	// Packs a bonus slot: frame in bits 0-7, steps along both axes in bits 8-15 and 16-23,
	// direction in bits 24-25 and bonus type in bits 26-31.
	private static int makeBonusSlot() {
		// Directions come from bonusDirections indexed by the chosen type; the frame starts at 0
		// because the low byte is left empty.
		int type = nextAltRandom(bonusSpotCount);
		int dir = bonusDirections[type];
		return ((0xff & altRandomRange(0, 2)) << 8) + ((0xff & altRandomRange(0, 2)) << 16) + ((3 & dir) << 24) + ((63 & type) << 26);
	}

	private static void updateBonuses() {
		if(bonusSpotCount != 0) {
			for(int i = 0; i < bonusSlots.length; i++) {
				int slot;
				// A slot of 0 means empty, which a packed slot cannot be only if direction or type
				// bits are set.
				if((slot = bonusSlots[i]) != 0) {
					int dir = (slot & 0x3000000) >> 24;
					int frame = slot & 0xff;
					int type;
					setOffsetForDirection(dir);
					// The step count in bits 8-15 scales the direction vector from
					// setOffsetForDirection; bits 16-23 scale the next direction.
					int x = screenX * ((slot & 0xff00) >> 8);
					int y = screenY * ((slot & 0xff00) >> 8);
					setOffsetForDirection((dir + 1) % 4);
					x += screenX * ((slot & 0xff0000) >> 16);
					y += screenY * ((slot & 0xff0000) >> 16);
					drawSpriteAbsolute(bonusSprite, dir, frame, x + bonusOffsetX[type = (slot & 0xfc000000) >> 26], y + bonusOffsetY[type]);
					// Advances the frame in the low byte; after the direction's last frame the
					// slot is emptied.
					if(frame < bonusSprite.getAnimLength(dir) - 1) bonusSlots[i] = slot & -256 | 1 + (slot & 0xff);
					else bonusSlots[i] = 0;
				} else if(bonusTimer <= 0) {
					bonusSlots[i] = makeBonusSlot();
					// The wait before the next spawn shrinks with more types; with 3 types it is
					// drawn from 12 to 20 frames.
					bonusTimer = altRandomRange(36 / bonusSpotCount, 60 / bonusSpotCount);
				}
			}

			// bonusTimer counts down once per call, not once per slot, and can go negative until a
			// slot is filled.
			bonusTimer--;
		}
	}

	private static void updateArrow() {
		// The arrow is active while inside the map; mapWidth and mapHeight themselves count as
		// inside.
		if(arrowX >= 0 && arrowX <= mapWidth && arrowY >= 0 && arrowY <= mapHeight) {
			setIsoOriginOffset(viewSide, arrowX, arrowY);
			setScreenOrigin(screenX, screenY - 1);
			// offsetX is 16 or -16 for headings 0 and 2, offsetY is -8 or 8 for headings 1 and 3;
			// the other one is 0.
			int offsetX = dirX[arrowDir] * 16;
			int offsetY = dirY[arrowDir] << 3;
			switch(arrowDir) {
			case 0:
			case 2:
				graphics.setColor(0xffffaa);
				graphics.drawLine(screenX, screenY, screenX - (offsetX << 1), screenY + (offsetX >> 1 << 1));
				graphics.fillArc(screenX - 1, screenY - 1, 3, 3, 0, 360);
				graphics.setColor(0xff00);
				graphics.drawLine(screenX - offsetX, screenY + (offsetX >> 1), screenX - (offsetX << 1), screenY + (offsetX >> 1 << 1));
				break;

			case 1:
			case 3:
				graphics.setColor(0xffffaa);
				graphics.drawLine(screenX, screenY, screenX - (offsetY << 1 << 1), screenY - (offsetY << 1));
				graphics.fillArc(screenX - 1, screenY - 1, 3, 3, 0, 360);
				graphics.setColor(0xff00);
				graphics.drawLine(screenX - (offsetY << 1), screenY - offsetY, screenX - (offsetY << 1 << 1), screenY - (offsetY << 1));
				break;
			}
			if(!paused) {
				// The arrow moves two cells per unpaused frame in its heading.
				arrowX += dirX[arrowDir] << 1;
				arrowY += dirY[arrowDir] << 1;
			}
		} else if(!paused && nextAltRandom(2) == 0) switch(arrowDir = nextAltRandom(4)) {
		case 0:
			arrowX = 2;
			arrowY = nextAltRandom(mapHeight);
			break;

		case 1:
			arrowX = nextAltRandom(mapWidth);
			arrowY = mapHeight - 2;
			break;

		case 2:
			arrowX = mapWidth - 2;
			arrowY = nextAltRandom(mapHeight);
			break;

		case 3:
			arrowX = nextAltRandom(mapWidth);
			arrowY = 2;
			break;
		}
	}

	private static void drawOverlays() {
		if(viewSide == enemySide) {
			byte count = unitCounts[viewSide];
			for(int i = 0; i < count; i++) {
				byte unit[];
				// Hidden-side special units get a marker only with game flag 0x40 or when bit 0 of
				// byte 8 is set.
				if(isBonusCrate(unit = unitList[viewSide][i]) && ((gameFlags & 0x40) != 0 || (unit[8] & 1) != 0)) {
					setIsoOriginOffset(viewSide, unit[2], unit[3]);
					setScreenOrigin(screenX, screenY);
					// The palette has 31 entries per row; the bar uses columns 25 and 28 shifted
					// by levelVariant.
					drawGradientBar(graphics, screenX, screenY - 8 - 1, 32, 16, mapInfo[levelId * 31 + 25 + levelVariant], mapInfo[levelId * 31 + 28 + levelVariant], 5);
					fontSprites[1].palette = 0;
					fontSprites[1].drawString(graphics, "B", screenX + 16, screenY - 1, 3);
				}
			}

		}
		drawAttackMarkers();
		if(viewSide == skippedSide) updateArrow();
		// Input modes 1, 3 and 4 hide cursors and markers.
		if(specialAttack != 3 && specialAttack != 4 && specialAttack != 1) drawCursorMarkers();
		updateBonuses();
	}

	// Specials 1, 3 and 4 hide the cursor; their aim is marked instead: the cell, the torpedo's column,
	// or the two columns up to 4 rows before the aim toward the attacker.
	private static void drawAttackMarkers() {
		if(controlMode == -1 || viewSide != 1 - turnSide || specialAttack != 1 && specialAttack != 3 && specialAttack != 4) return;
		int rows = specialAttack == 3 ? mapHeight : specialAttack == 4 ? 5 : 1;
		for(int c = 0; c < (specialAttack == 4 ? 2 : 1); c++) {
			for(int r = 0; r < rows; r++) {
				int y = specialAttack == 3 ? r : cursorY + (turnSide == 0 ? r : -r);
				if(y >= 0 && y < mapHeight) drawSpriteTiled(cursorSprite, 0, frameCounter % cursorSprite.getAnimLength(0), viewSide, cursorX + c, y);
			}
		}
	}

	private static void updateEntity(int side, byte data[]) {
		byte state = data[5];
		byte dir = data[4];
		byte type = data[1];
		int lastCell = unitStats[data[1] * 12 + 3] - 1;
		// States -5 and -6 are not drawn in this pass.
		if(state == -5 || state == -6) return;
		// While state is -4 the sprite is drawn only when frameCounter & 4 is nonzero, giving a
		// blink, or always while paused.
		if(type == 3 && (state == -4 && ((frameCounter & 4) >= 2 || paused) || (data[8] & 1) != 0)) {
			setIsoOriginOffset(side, data[2], data[3]);
			setScreenOrigin(screenX, screenY);
			drawSpriteFrame(unitSprites[side][type], 1, dir, screenX, screenY + data[6]);
			drawShipOutline(side, data);
		} else if(state == -2) {
			setIsoOriginOffset(side, data[2], data[3]);
			setScreenOrigin(screenX, screenY);
			// Until byte 6 reaches 4 only the single sprite is drawn; after that the body is drawn
			// as start, middle and end pieces.
			if(data[6] >= 4) {
				int x = screenX;
				int y = screenY;
				byte stepX = dirX[dir];
				byte stepY = dirY[dir];
				if(data[2] != 0 && data[2] + stepX * (unitStats[data[1] * 12 + 3] - 1) != 0) {
					drawSpriteFrame(shipCellSprites[3], dir, 0, x + (sin(data[6] * 15) >> 12), y + data[6]);
					x += stepX * 16 + stepY * 16;
					y += (stepY << 3) - (stepX << 3);
					// Middle pieces fill between the end pieces; a length of 2 has none.
					for(int piece = 1; piece < lastCell; piece++) {
						drawSpriteFrame(shipCellSprites[3], dir, 1, x + (sin(data[6] * 15) >> 12), y + data[6]);
						x += stepX * 16 + stepY * 16;
						y += (stepY << 3) - (stepX << 3);
					}

					drawSpriteFrame(shipCellSprites[3], dir, 2, x + (sin(data[6] * 15) >> 12), y + data[6]);
				}
			} else {
				drawSprite(unitSprites[side][type], dir, screenX + (sin(data[6] * 15) >> 12), screenY + data[6]);
			}
			int baseX = data[2];
			int baseY = data[3];
			if(data[4] == 2) {
				baseY = data[3];
				baseX = data[2] - lastCell;
			} else if(data[4] == 3) {
				baseY = data[3] + lastCell;
				baseX = data[2];
			}
			// Cells two before the start and two past the end are marked, skipping cells covered
			// by the body itself.
			for(int cellX = baseX - 2; cellX <= baseX + Math.abs(lastCell * dirX[dir]); cellX++) {
				for(int cellY = baseY - Math.abs(lastCell * dirY[dir]); cellY <= baseY + 2; cellY++) if(cellX < baseX || cellY > baseY) {
					setIsoOriginOffset(side, cellX, cellY);
					drawGridCell(graphics, screenX, screenY - 8, false);
				}

			}

			if(!paused) {
				data[6]++;
				// The sound plays once at step 12, and that frame returns without the
				// end-of-sequence check.
				if(data[6] == 12) {
					SoundPlayer.playSound(turnSide != playerSide ? 432 : 431);
					return;
				}
				// After step 24 state becomes -3; type 3 uses row 7, others row 6.
				if(data[6] > 24) {
					data[5] = -3;
					if(data[1] == 3) redrawShipTiles(side, data, 7);
					else redrawShipTiles(side, data, 6);
				}
			}
		}
	}

	private static void paintEntity(int side, byte data[]) {
		// Other sides are drawn only while the mission flag, ignoring the top bit, equals 6.
		if(side != viewSide && (stateStack[stateIndex] & 0x7fffffff) != 6) return;
		byte state = data[5];
		byte dir = data[4];
		byte type = data[1];
		if(state != -1 || type == 9) if(state != -5) {
			Sprite sprite;
			if(state == -6 && side == shotSide) {
				if((type & 4) != 0 || dir < 0) return;
				sprite = shotSprites[type & 3];
			} else {
				sprite = unitSprites[side][type];
			}
			// A stat of -1 or -2 in column 8 plus side hides the unit; type 9 is always shown.
			boolean visible = unitStats[data[1] * 12 + 8 + side] != -1 && unitStats[data[1] * 12 + 8 + side] != -2 &&
					state != -1 && state != -3 && state != -2 &&
					((gameFlags & 0x40) != 0 || side != enemySide || state == -6 || (data[8] & 1) != 0) ||
					type == 9;
			if((gameFlags & 8) != 0) {
				visible = !((stateStack[stateIndex] & 0x7fffffff) != 3 && state != -6 && (data[8] & 1) == 0 &&
						(side != turnSide || hotSeatHandover) && (side != 1 - turnSide || !hotSeatHandover || replayData != null) ||
						state == -1 || state == -3 || state == -2);
			}
			if(visible && (state != -4 || (frameCounter & 4) >= 2 || paused)) {
				setIsoOriginOffset(side, data[2], data[3]);
				setScreenOrigin(screenX, screenY);
				drawSprite(sprite, dir, screenX, screenY + data[6]);
			}
			if(state != -6) {
				int length = unitStats[data[1] * 12 + 3];
				int cellX = data[2];
				int cellY = data[3];
				int stepX = dirX[dir];
				int stepY = dirY[dir];
				int step;
				int first;
				int end;
				// Segments facing directions 0 and 1 are walked from the far end.
				if(dir == 0 || dir == 1) {
					step = -1;
					first = length - 1;
					end = -1;
					cellX += stepX * (length - 1);
					cellY += stepY * (length - 1);
					stepX = -stepX;
					stepY = -stepY;
				} else {
					step = 1;
					first = 0;
					end = length;
				}
				// Walks each segment cell; length of 3 gives indices 0..2 forwards or 2..0 backwards.
				for(int cell = first; cell != end; cell += step) {
					boolean free = true;
					if(state == -4) free = isInside(cellX, cellY) && findShipAt(turnSide, cellX, cellY) == null;
					if(!free) {
						drawSpriteAtIso(arrowSprite, 0, viewSide, cellX, cellY);
					} else if(state > -3 && state < length) {
						int shotIndex = -1;
						if(shotsAnimating) for(int i = 0; i < pendingShotCount; i++) {
								byte shot[];
								if((shot = pendingShots[i])[4] < 0 || (shot[1] & 4) != 0 || shot[2] != cellX || shot[3] != cellY) continue;
								shotIndex = i;
							}

						if(state == -2) {
							drawSpriteTiled(shipCellSprites[4], 0, pickFrame(shipCellSprites[4], 0), side, cellX, cellY);
							drawSpriteAtIso(cellEffectSprites[0], pickFrame(cellEffectSprites[0], 0), side, cellX, cellY);
						} else {
							int cellMark;
							if((cellMark = cellStates[side][data[0]][cell] & 7) >= 1 && cellMark < 4 && (visible || unitStats[data[1] * 12 + 8 + side] == -2)) {
								// A value of 2 is drawn with the sprite for 1, so 1 and 2 look
								// alike.
								if(cellMark - 1 == 1) cellMark--;
								Sprite cellSprite = shipCellSprites[cellMark - 1];
								if(cellMark - 1 == 0) {
									drawSpriteTiled(cellSprite, 0, dir, side, cellX, cellY);
									if(nextAltRandom(15) == 0) {
										setIsoOriginOffset(side, cellX, cellY);
										addEffect(screenX + 16 << 8, screenY << 8, 0xa00, nextAltRandom(256) - 128, nextAltRandom(256) - 128, nextAltRandom(256) - 128, particleSprites[4].getAnimLength(3) - 1, 4, 3, -1, -20);
									}
								} else {
									drawSpriteTiled(cellSprite, 0, pickFrame(cellSprite, 0), side, cellX, cellY);
								}
							}
							// A cell with value 4 under an overlay drops to 3.
							if(shotIndex != -1 && cellMark == 4) cellStates[side][data[0]][cell] = (byte)(cellStates[side][data[0]][cell] & -8 | --cellMark);
						}
						if(shotIndex != -1) drawSpriteAtIso(shotSprites[pendingShots[shotIndex][1] & 3], pendingShots[shotIndex][4], side, cellX, cellY);
					}
					cellX += stepX;
					cellY += stepY;
				}

			}
		}
	}

	private static void paintEffect(int side, byte data[]) {
		if((data[8] & 8) == 0 || sinkFrame == -1) return;
		switch(data[1]) {
		case 8:
			setIsoOriginOffset(side, data[2], data[3]);
			setScreenOrigin(screenX, screenY);
			graphics.setColor(0xffff82);
			graphics.fillArc(screenX - 500 + 16, screenY - 250 - 50, 1000, 500, sinkFrame << 4, 20);
			graphics.fillArc(screenX - 500 + 16, screenY - 250 - 50, 1000, 500, (sinkFrame << 4) + 180, 20);
			break;

		case 11:
		case 12:
			int rowDir = data[1] != 11 ? -1 : 1;
			for(int row = 0; row < 2; row++) {
				for(int col = 0; col < unitStats[data[1] * 12 + 3]; col++) {
					drawSpriteAtIso(cellEffectSprites[0], pickFrame(cellEffectSprites[0], 0), side, data[2] + col, data[3] + row * rowDir);
				}

			}

			break;

		default:
			// The explosion starts 24 minus column 4 frames into sinkFrame; before that the
			// frame index would be negative.
			if(data[5] == -3 && sinkFrame + 1 < 24 - unitStats[data[1] * 12 + 4] + explosionSprite.getAnimLength((animSet << 2) + 2)) {
				computeShipCenter(side, data);
				explosionSprite.palette = 2;
				drawSpriteAbsolute(explosionSprite, (animSet << 2) + 2, sinkFrame + 1 - (24 - unitStats[data[1] * 12 + 4]), screenX - 16, screenY);
			}
			break;
		}
	}

	private static int pickFrame(Sprite sprite, int anim) {
		// frameOffset grows on every call so objects drawn in one frame start on different
		// animation frames.
		return (frameCounter + frameOffset++) % sprite.getAnimLength(anim);
	}

	private static void drawCursorMarkers() {
		if(cursorVisible || selectionIndex != -1) drawCursorOutline();
		cursorSprite.palette = turnSide != playerSide && (gameFlags & 8) == 0 ? 1 : 0;
		if(markerFrame != -1) {
			int markerLength = cursorSprite.getAnimLength(2);
			for(int i = 0; i < volleySize; i++) drawSpriteTiled(cursorSprite, 2, markerFrame, viewSide, targetX[i], targetY[i]);

			markerFrame++;
			// The marker animation plays once through row 2, then markerFrame is reset to -1.
			if(markerFrame == markerLength) markerFrame = -1;
		} else if(controlMode != -1 && cursorVisible) {
			int anim = !cursorValid ? 1 : 0;
			int cursorLength;
			if((cursorLength = cursorSprite.getAnimLength(anim)) > 0) {
				drawSpriteTiled(cursorSprite, anim, frameCounter % cursorLength, viewSide, cursorX, cursorY);
				if(controlMode != 1 && hintCellX[1 - viewSide] != -1) {
					int markerLength = cursorSprite.getAnimLength(2);
					// The enemy cursor shows for one animation cycle out of three.
					if(frameCounter % (3 * markerLength) < markerLength) drawSpriteTiled(cursorSprite, 2, frameCounter % markerLength, viewSide, hintCellX[1 - viewSide], hintCellY[1 - viewSide]);
				}
			}
		}
	}

	// Outlines the cursor cell, and the cells of the ship chosen to fire when it is on the viewed board.
	private static void drawCursorOutline() {
		if(cursorVisible) {
			setIsoOriginOffset(viewSide, cursorX, cursorY);
			drawGridCell(graphics, screenX, screenY - 8, false);
		}
		if(selectedUnit != null && viewSide == turnSide) drawShipOutline(viewSide, selectedUnit);
	}

	private static void drawTargetCursor() {
		if(controlMode == 0 && cursorVisible && viewSide == 1 - turnSide) {
			boolean blocked = false;
			if(!cursorValid) {
				// A terrain value of 4 on the other side's map is treated as not a hit.
				blocked = shotMaps[1 - viewSide][cursorY * mapWidth + cursorX] != 4;
				if(blocked) drawSpriteAtIso(arrowSprite, 1, viewSide, cursorX, cursorY);
			}
			int anim = !blocked ? 0 : 1;
			int length = aimSprite.getAnimLength(anim);
			drawSpriteTiled(aimSprite, anim, frameCounter % length, viewSide, cursorX, cursorY);
		}
	}
}
