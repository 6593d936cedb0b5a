/*
 * Drives the battle's state stack directly, with no running game loop. Phone.start runs once for
 * the class, and battle() then rebuilds every static array GameCanvas reads, for two 6x6 boards.
 * ship() adds type-0 ships through the game's own initShip, and update() runs one tick of the top
 * state. Tests push states with Phone.call and then read the stack, the ships' state byte [5],
 * shotMaps and shotLog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The battle's states on two 6x6 boards; type 0 is a two-cell ship that counts and can be hit.
public class BattleTest {

    /**
     * Key bit 18, put in keysPressed for a single update.
     */
    static final int FIRE = 262144;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    static void update() {
        // Only the entry at stateIndex is handled; clearing keysPressed afterwards makes a key
        // press last exactly one tick.
        GameCanvas.handleState(GameCanvas.stateIndex, 2);
        GameCanvas.keysPressed = 0;
    }

    static int state(int index) {
        // Entries may carry the top bit, as shoot() sets it on state 4, so it is masked off to
        // compare bare state numbers.
        return GameCanvas.stateStack[index] & 0x7fffffff;
    }

    // Ships are {side, x, y, state}; state -5 is still to place.
    @Before
    public void battle() throws Exception {
        GameCanvas.stateStack = new int[32];
        GameCanvas.stateBufferOffsets = new int[32];
        GameCanvas.commandBuffer = new byte[256];
        GameCanvas.stateIndex = -1;
        GameCanvas.bufferOffset = 0;
        GameCanvas.mapWidth = GameCanvas.mapHeight = 6;
        // 24 unit types by 12 stats each; only type 0 gets values, and stat 3 = 2 matches the two
        // cells a dropped ship reports as its state.
        GameCanvas.unitStats = new short[24 * 12];
        GameCanvas.unitStats[3] = 2;
        GameCanvas.unitStats[6] = 1;
        GameCanvas.unitStats[7] = 1;
        GameCanvas.unitList = new byte[2][24][12];
        GameCanvas.unitTypes = new byte[2][24];
        GameCanvas.unitCounts = new byte[2];
        GameCanvas.cellHealth = new byte[2][24][5];
        GameCanvas.cellStates = new byte[2][24][5];
        GameCanvas.shotMaps = new byte[2][36];
        // -1 marks a cell as not yet shot; a miss at (4,4) turns index 4*6+4 = 28 into 24.
        Arrays.fill(GameCanvas.shotMaps[0], (byte) -1);
        Arrays.fill(GameCanvas.shotMaps[1], (byte) -1);
        GameCanvas.unitSprites = new Sprite[2][24];
        GameCanvas.boardEntities = new byte[2][23][];
        GameCanvas.drawQueues = new byte[2][23][];
        GameCanvas.boardEntityCounts = new int[2];
        GameCanvas.drawQueueLengths = new int[2];
        GameCanvas.boardOrigins = new int[4];
        GameCanvas.saveData = new int[21];
        GameCanvas.shipsAlive = new byte[] {2, 2};
        GameCanvas.specialCharge = new int[2];
        GameCanvas.sideTurns = new int[2];
        GameCanvas.hintCellX = new int[] {-1, -1};
        GameCanvas.hintCellY = new int[] {-1, -1};
        GameCanvas.shotLogLengths = new int[2];
        GameCanvas.shotLog = new byte[2][196];
        GameCanvas.targetX = new int[24];
        GameCanvas.targetY = new int[24];
        GameCanvas.pendingShots = new byte[24][12];
        GameCanvas.pendingShotCount = 0;
        GameCanvas.effectSlots = new int[24][9];
        GameCanvas.itemSlots = new int[2];
        GameCanvas.candidateCells = new byte[196];
        GameCanvas.effectParticles = new int[40][12];
        GameCanvas.speechLines = new byte[2][];
        GameCanvas.textRows = new byte[64][256][];
        for (byte[][] row : GameCanvas.textRows) {
            // A single empty array fills every slot of a row, which is fine only because it has no
            // bytes to change.
            Arrays.fill(row, new byte[0]);
        }
        GameCanvas.scriptData = new short[74][];
        // Each of the 74 entries is the same two-element array.
        Arrays.fill(GameCanvas.scriptData, new short[] {0, 0});
        GameCanvas.fontSprites[0] = new Sprite();
        GameCanvas.explosionSprite = new Sprite();
        // Parses as version 1, zero modules, zero frames, three animations of zero frames each,
        // zero palettes and no pixel data.
        GameCanvas.explosionSprite.load(new byte[] {1, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0);
        GameCanvas.gameFlags = 0;
        GameCanvas.playerSide = GameCanvas.turnSide = 0;
        GameCanvas.enemySide = GameCanvas.viewSide = 1;
        GameCanvas.tutorialStep = 65535;
        GameCanvas.activeEvent = -1;
        GameCanvas.pageTop = 65535;
        GameCanvas.hotSeatHandover = GameCanvas.handoverConfirmed = false;
        GameCanvas.specialAttack = -1;
        GameCanvas.selectedUnit = null;
        GameCanvas.keysPressed = 0;
        GameCanvas.levelIndex = 1;
        GameCanvas.viewHeight = 249;
        GameCanvas.bannerHeight = 29;
    }

    /**
     * unitCounts is bumped before initShip, so count - 1 is the new ship's index; initShip's x, y
     * and state are then overwritten.
     */
    static byte[] ship(int side, int x, int y, int state) throws Exception {
        GameCanvas.unitTypes[side][GameCanvas.unitCounts[side]++] = 0;
        Phone.call("initShip", side, GameCanvas.unitCounts[side] - 1);
        byte[] ship = GameCanvas.unitList[side][GameCanvas.unitCounts[side] - 1];
        ship[2] = (byte) x;
        ship[3] = (byte) y;
        ship[5] = (byte) state;
        return ship;
    }

    @Test
    public void statesReachTheirHandlers() throws Exception {
        // The 3-frame pan is pushed above the 100-frame one, so three updates pop only the top
        // wait and leave the first, also state 5, at index 0.
        Phone.call("startCameraPan", 100, 0, 0);
        Phone.call("startCameraPan", 3, 0, 0);
        update();
        update();
        assertEquals(1, GameCanvas.stateIndex);
        update();
        assertEquals("the wait (state 5) ends after its 3 frames", 0, GameCanvas.stateIndex);
        assertEquals(5, state(0));
    }

    // The held ship follows the cursor to (x, y), then FIRE.
    static void placeAt(int x, int y) {
        GameCanvas.cursorX = x;
        GameCanvas.cursorY = y;
        // The first tick lets the held ship follow the new cursor, and FIRE is only pressed on the
        // second.
        update();
        GameCanvas.keysPressed = FIRE;
        update();
    }

    @Test
    public void placementRefusesBadCellsAndHandsOverToTheFiringTurn() throws Exception {
        byte[] first = ship(0, 0, 0, -5);
        byte[] second = ship(0, 0, 0, -5);
        byte[] enemy = ship(1, 0, 0, -5);
        // Column 5 leaves no room for a second cell on a 6-wide board, so the first FIRE must be
        // refused.
        GameCanvas.cursorX = 5;
        GameCanvas.cursorY = 0;
        // Entering placement turns the first ship from -5 (to place) into -4 (held).
        Phone.call("changeState", 3, true);
        assertEquals(-4, first[5]);
        GameCanvas.keysPressed = FIRE;
        update();
        assertEquals("off the board", -4, first[5]);
        placeAt(0, 0);
        assertEquals("dropped with its 2 cells", 2, first[5]);
        assertEquals(-4, second[5]);
        placeAt(0, 0);
        assertEquals("on the first ship", -4, second[5]);
        placeAt(0, 2);
        assertEquals(2, second[5]);
        // Once the player's last ship is down, the enemy's ship is placed in the same tick and the
        // pan (6) is pushed above the firing turn (4).
        assertEquals("the AI's ship dropped at once", 2, enemy[5]);
        assertEquals(1, GameCanvas.stateIndex);
        assertEquals(4, state(0));
        assertEquals("the pan to the first side's target board", 6, state(1));
        assertEquals(0, GameCanvas.turnSide);
    }

    // The placement rule: a ship sharing a side with a placed one is refused, one row further it is dropped.
    @Test
    public void placementRefusesAShipBesideAnother() throws Exception {
        ship(0, 0, 0, -5);
        byte[] second = ship(0, 0, 0, -5);
        ship(1, 0, 0, -5);
        GameCanvas.cursorX = GameCanvas.cursorY = 0;
        Phone.call("changeState", 3, true);
        placeAt(0, 0);
        placeAt(0, 1);
        assertEquals("beside the first ship", -4, second[5]);
        placeAt(0, 2);
        assertEquals(2, second[5]);
    }

    // FIRE in the player's turn (state 4) at (x, y), through states 9, 8 and 5; returns the shot's
    // result flag (1 miss, 2 hit, 6 sunk).
    static int shoot(int x, int y) throws Exception {
        // Forces the player's turn with a one-target volley, so a single FIRE starts the shot.
        GameCanvas.stateIndex = 0;
        GameCanvas.stateStack[0] = 4 | 0x80000000;
        GameCanvas.bufferOffset = 0;
        GameCanvas.controlMode = 0;
        GameCanvas.activeScript = 0;
        GameCanvas.volleySize = GameCanvas.targetsToPick = 1;
        GameCanvas.cursorX = x;
        GameCanvas.cursorY = y;
        GameCanvas.keysPressed = FIRE;
        update();
        // After FIRE the stack is 4, 9, 8, 5.
        assertEquals(3, GameCanvas.stateIndex);
        assertEquals(9, state(1));
        assertEquals(8, state(2));
        assertEquals(5, state(3));
        // Popping 5 and 8 leaves 9 on top, and the next update resolves the shot into shotLog.
        Phone.call("popState");
        Phone.call("popState");
        update();
        return GameCanvas.shotLog[0][GameCanvas.shotLogLengths[0] - 1];
    }

    @Test
    public void shotsMissHitAndSink() throws Exception {
        ship(0, 0, 5, 2);
        byte[] target = ship(1, 2, 2, 2);
        ship(1, 0, 5, 2);
        // The miss also lists one flying shot on side 1 and leaves a pan (6) just below the top.
        assertEquals(1, shoot(4, 4));
        assertEquals(24, GameCanvas.shotMaps[0][4 * 6 + 4]);
        assertEquals("the flying shot is listed on the target side", 1, GameCanvas.boardEntityCounts[1]);
        assertEquals(6, state(GameCanvas.stateIndex - 1));
        // The target is at (2,2) with two cells: the first hit drops its state from 2 to 1, the
        // hit at (3,2) sinks it to -2, and side 1's ships alive go from 2 to 1.
        assertEquals(2, shoot(2, 2));
        assertEquals(1, target[5]);
        assertEquals(6, shoot(3, 2));
        assertEquals(-2, target[5]);
        assertEquals(1, GameCanvas.shipsAlive[1]);
    }

    @Test
    public void theAiAimsAndFiresByItself() throws Exception {
        ship(0, 2, 2, 2);
        ship(1, 0, 5, 2);
        // Side 1 fires at side 0's board while side 0 is shown.
        GameCanvas.turnSide = 1;
        GameCanvas.viewSide = 0;
        GameCanvas.stateIndex = 0;
        GameCanvas.stateStack[0] = 4 | 0x80000000;
        // startTurn gives the AI control (controlMode 1).
        Phone.call("startTurn");
        assertEquals(1, GameCanvas.controlMode);
        // At most 300 ticks are allowed for the AI to aim and push its shot state (9) above the
        // turn.
        for (int i = 0; i < 300 && GameCanvas.stateIndex == 0; i++) {
            update();
        }
        assertEquals(9, state(1));
        assertTrue(GameCanvas.targetX[0] >= 0 && GameCanvas.targetX[0] < 6);
    }

    @Test
    public void hudRepaintsOnlyTheDirtyStrip() throws Exception {
        // A new mutable MIDP image starts all white.
        Image screen = Image.createImage(240, 320);
        GameCanvas.graphics = screen.getGraphics();
        GameCanvas.portraitSprites = new Sprite[2];
        GameCanvas.activeScript = -1;
        // Only the redraw bit 0x100 is set, and drawHud clears the mask once it has painted.
        GameCanvas.redrawMask = 0x100;
        Phone.call("drawHud");
        int[] top = new int[1];
        int[] bottom = new int[1];
        screen.getRGB(top, 0, 1, 100, 10, 1, 1);
        screen.getRGB(bottom, 0, 1, 100, 300, 1, 1);
        // Row 10 turns black while row 300 stays white, so only the top strip was painted.
        assertEquals(0xFF000000, top[0]);
        assertEquals(0xFFFFFFFF, bottom[0]);
        assertEquals(0, GameCanvas.redrawMask);
    }
}
