/*
 * Drives GameCanvas directly: static fields are set by hand and private methods are run through
 * Phone.call, with no emulator loop running. Before each test the record stores are emptied and a
 * battle is staged on a 10x10 map at level index 4, with state 4 alone on the stack. Tests then
 * run loading steps, the pause screen, menu callbacks and the result screen, and read back the
 * static fields, or the saves reloaded by loadSaveFile.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

// Level loading, pause, saves, results and menu callbacks, through GameCanvas' own code.
public class LoadSaveTest {

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        // A proxy MicroEmulator is registered only when none exists yet, so the game's RMS calls
        // reach one in-memory store manager shared by all tests; any other proxy method returns
        // null.
        if (MIDletBridge.getMicroEmulator() == null) {
            final RecordStoreManager rms = new MemoryRecordStoreManager();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                    MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                    (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
        }
        GameCanvas.midlet = new GloftNBCO();
    }

    /**
     * Sets the load mode and the step number read by loadingScreen, then runs loadingScreen(2)
     * once for that single step.
     */
    static void loadStep(int mode, int step) throws Exception {
        GameCanvas.loadMode = mode;
        GameCanvas.stateTicks = step;
        Phone.call("loadingScreen", 2);
    }

    // A fresh phone: start-up step 1 (arrays, RMS "0"), a state stack holding state 4, stand-in texts.
    @Before
    public void battle() throws Exception {
        // The store manager is shared, so emptying it makes each test start without saved
        // progress.
        MIDletBridge.getRecordStoreManager().deleteStores();
        GameCanvas.loadedPacks = new byte[64][][];
        loadStep(0, 1);
        // Every text slot gets a four-byte array so that a text lookup during a callback never
        // finds null.
        GameCanvas.textRows = new byte[48][256][];
        for (byte[][] row : GameCanvas.textRows) {
            for (int i = 0; i < row.length; i++) {
                row[i] = new byte[4];
            }
        }
        GameCanvas.stateStack = new int[32];
        GameCanvas.stateBufferOffsets = new int[33];
        GameCanvas.commandBuffer = new byte[256];
        // With stateIndex at -1, pushState puts state 4 at index 0 as the only state.
        GameCanvas.stateIndex = -1;
        Phone.call("pushState", 4);
        // pageTop 65535 means no page is shown and activeEvent -1 means no event, as the other
        // tests read them.
        GameCanvas.pageTop = 65535;
        GameCanvas.activeEvent = -1;
        GameCanvas.shotLog = new byte[2][196];
        GameCanvas.unitStats = new short[288];
        GameCanvas.unitStats[3] = 2;
        GameCanvas.unitStats[6] = 1;
        GameCanvas.unitCounts[0] = GameCanvas.unitCounts[1] = 1;
        GameCanvas.playerSide = GameCanvas.turnSide = 0;
        GameCanvas.enemySide = 1;
        GameCanvas.mapWidth = GameCanvas.mapHeight = 10;
        // Level index 4 is why a won battle unlocks 5 and its score lands in bestScores[4].
        GameCanvas.levelIndex = 4;
        GameCanvas.gameFlags = 0x800;
    }

    static boolean stacked(int state) {
        for (int i = 0; i <= GameCanvas.stateIndex; i++) {
            if ((GameCanvas.stateStack[i] & 0x7fffffff) == state) {
                return true;
            }
        }
        return false;
    }

    static int top() {
        return GameCanvas.stateStack[GameCanvas.stateIndex] & 0x7fffffff;
    }

    @Test
    public void battleLoadsToPlacement() throws Exception {
        // assumeTrue skips the test, rather than failing it, when the game data is not on the
        // classpath.
        assumeTrue(GameCanvas.class.getResource("/info.bar") != null); // needs the game data
        Phone.call("loadPackIndex");
        Phone.call("loadingScreen", 5);
        // The start-up load runs steps 0 to 12 in mode 0; the battle load then runs steps 0 to 14
        // in whatever mode startBattleLoading set.
        for (int step = 0; step <= 12; step++) {
            loadStep(0, step);
        }
        Phone.call("initSlots"); // as state 1 does on entry
        Phone.call("loadStageState", 1, false);
        Phone.call("startBattleLoading");
        Phone.call("loadingScreen", 5);
        for (int step = 0; step <= 14; step++) {
            loadStep(GameCanvas.loadMode, step);
        }
        assertEquals(100, GameCanvas.loadProgress);
        assertEquals(3, top());
        assertTrue(GameCanvas.hintGroups.length > 0);
    }

    @Test
    public void pauseThenResumeRestoresTheGame() throws Exception {
        Phone.call("setMode", 2);
        // The labels are kept before the pause so the resume can be checked to restore the very
        // same arrays.
        byte[] left = GameCanvas.rightSoftLabel, right = GameCanvas.leftSoftLabel;
        Phone.call("showPauseScreen");
        assertSame(GameCanvas.textRows[4354 >> 8][4354 & 255], GameCanvas.leftSoftLabel);
        // Event 192 resumes the game: HUD mode 2, both soft labels and state 4 come back, and pack
        // slot 12 is left empty.
        Phone.call("handleEvent", 192, 0, 0, 0);
        assertEquals(2, GameCanvas.hudMode);
        assertSame(left, GameCanvas.rightSoftLabel);
        assertSame(right, GameCanvas.leftSoftLabel);
        assertEquals(4, top());
        assertNull(GameCanvas.loadedPacks[12]);
    }

    @Test
    public void savedBattleSurvivesARestartAndIsRestored() throws Exception {
        GameCanvas.shotMaps[1][23] = 1;
        GameCanvas.unitList[1][0][2] = 7;
        GameCanvas.cellHealth[1][0][1] = 0;
        GameCanvas.turnSide = GameCanvas.playerSide = 1;
        GameCanvas.enemySide = 0;
        // Copies of both boards are taken before the save, because the restart below clears them
        // in place.
        byte[][] grid = {GameCanvas.shotMaps[0].clone(), GameCanvas.shotMaps[1].clone()};
        Phone.call("runCallback", 12, 0, 0);
        // restart: the boards, turn and settings are gone until the stores are read again
        GameCanvas.saveData = null;
        GameCanvas.turnSide = 0;
        Phone.call("clearCellMaps");
        GameCanvas.unitList[1][0][2] = 0;
        Phone.call("loadSaveFile");
        // A saved battle leaves saveData[12] at the level index, 4; after the restore it is reset
        // to -1.
        assertEquals(4, GameCanvas.saveData[12]);
        GameCanvas.resumeGame = true;
        // Step 13 of load mode 1, with resumeGame set, reads the saved battle back into the
        // boards, units and turn.
        loadStep(1, 13);
        assertArrayEquals(grid, GameCanvas.shotMaps);
        assertEquals(7, GameCanvas.unitList[1][0][2]);
        assertEquals(0, GameCanvas.cellHealth[1][0][1]);
        assertEquals(1, GameCanvas.turnSide);
        assertEquals(1, GameCanvas.viewSide);
        assertEquals(-1, GameCanvas.saveData[12]);
    }

    // 4 shots, 3 hits (75 %), one of the player's two segments left (50): 75 * 50 / 10 / 100 * 100.
    static void scoreScreen() throws Exception {
        GameCanvas.shotLogLengths[0] = 4;
        GameCanvas.shotLog[0] = new byte[] {2, 2, 0, 2};
        GameCanvas.cellHealth[0][0] = new byte[] {100, 0, 0, 0, 0};
        GameCanvas.resultStep = 2;
        Phone.call("updateResultScreen", 2);
        assertEquals(3, GameCanvas.resultStep);
        assertEquals(300, GameCanvas.bestScores[4]);
    }

    @Test
    public void wonBattleScoresAndUnlocks() throws Exception {
        // endBattle(0) ends with side 0, the player's side in this setup, as the winner and stacks
        // the result screen, state 10.
        Phone.call("endBattle", 0);
        assertTrue(stacked(10));
        scoreScreen();
        // Callback 9 leaves the results; reloading the saves shows the win, the unlock of 5 and
        // the score of 300 reached the stores, not only memory.
        Phone.call("runCallback", 9, 0, 0);
        Phone.call("loadSaveFile");
        assertEquals(1, GameCanvas.saveData[7]);
        assertEquals(5, GameCanvas.saveData[9]);
        assertEquals(5, GameCanvas.saveData[10]);
        assertEquals(300, GameCanvas.saveData[16]);
        assertEquals(300, GameCanvas.bestScores[4]);
    }

    @Test
    public void surrenderLosesTheBattle() throws Exception {
        // Callback 10 surrenders, and the loss is counted at once, before the result screen runs.
        Phone.call("runCallback", 10, 0, 0);
        assertTrue(stacked(10));
        assertEquals(1, GameCanvas.saveData[8]);
        scoreScreen();
        Phone.call("runCallback", 9, 0, 0);
        Phone.call("loadSaveFile");
        // After a loss the unlock stays at 1 and no score is stored, although the score screen
        // still computes 300.
        assertEquals(1, GameCanvas.saveData[9]);
        assertEquals(0, GameCanvas.saveData[16]);
    }

    // Ids 2, 4 and 5 push a page, which needs the page engine and the UI files.
    @Test
    public void callbacksReachTheirActions() throws Exception {
        GameCanvas.saveData[12] = 6;
        // Callback 1 copies saveData[12], here 6, into saveData[11] and sets startPending;
        // callback 0 writes its third argument there instead.
        Phone.call("runCallback", 1, 0, 0);
        assertTrue(GameCanvas.startPending);
        assertEquals(6, GameCanvas.saveData[11]);
        Phone.call("runCallback", 0, 0, 3);
        assertEquals(3, GameCanvas.saveData[11]);
        SoundPlayer.soundEnabled = true;
        // Callback 3 with sound on turns it off and stores 0 in saveData[0]; the reload further
        // down shows that this was saved.
        Phone.call("runCallback", 3, 0, 0);
        assertEquals(0, GameCanvas.saveData[0]);
        assertTrue(!SoundPlayer.soundEnabled);
        GameCanvas.unitList[0][0][5] = 1;
        // Callback 8 turns the 1 at unitList[0][0][5] into -5, sets load mode 1 and leaves only
        // state 0 on the stack.
        Phone.call("runCallback", 8, 0, 0);
        assertEquals(-5, GameCanvas.unitList[0][0][5]);
        assertEquals(1, GameCanvas.loadMode);
        assertEquals(0, top());
        assertEquals(0, GameCanvas.stateIndex);
        Phone.call("runCallback", 9, 0, 0);
        assertEquals(1, top());
        // A non-null gameThread lets the test see callback 6 clear it, the same field Game.stop
        // clears to end the game loop.
        GameCanvas.gameThread = new Thread();
        Phone.call("runCallback", 6, 0, 0);
        assertNull(GameCanvas.gameThread);
        Phone.call("loadSaveFile");
        assertEquals(0, GameCanvas.saveData[0]);
        GameCanvas.entryPackIds = new byte[0];
        GameCanvas.loadedPacks[2] = new byte[0][];
        // Callback 11 sets the current language from its third argument, here 2, and saves it in
        // saveData[1].
        Phone.call("runCallback", 11, 0, 2);
        assertEquals(2, GameCanvas.saveData[1]);
        assertEquals(2, GameCanvas.currentLanguage);
    }
}
