/*
 * Plays whole games through key presses. The tests run in name order because record stores survive
 * from one test to the next: job12 saves a battle and reads it back after its own restart. Every
 * test starts at the main menu. A battle goes through mission choice, fleet placement (state 3)
 * and the first turn (state 4, stateIndex 0, no active event). The pause-menu and cheat checks
 * then read game fields by name through Game.getInt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 11 (pause menu), 12 (save, restart, resume), 15 (two players on one phone), 18 (cheat codes),
// played through the MIDlet with keys, in this order (the record stores stay across the tests).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSaveJobsTest {

    /**
     * Short names for the two keys used most.
     */
    static final int D = Game.DOWN, F = Game.FIRE;

    // The page on top of the page stack, -1 with none.
    static int page() throws Exception {
        int top = Game.getInt("pageTop");
        // 65535 marks an empty page stack, and -1 is returned then.
        return top == 65535 ? -1 : ((char[]) Game.get("pageSlots"))[2 + ((char[]) Game.get("pageOffsets"))[top]];
    }

    /**
     * All keys are queued back to back, and the three frames run only after the last one, so a
     * sequence is handled as one burst.
     */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            Game.key(code);
        }
        Game.frames(3);
    }

    // Start-up to the main menu: sound off, then the title.
    static void mainMenu() throws Exception {
        Game.start();
        // The game waits in state 1 with a page shown. Ten frames let it settle before the keys.
        Game.waitFor("the sound prompt", () -> Game.state() == 1 && page() >= 0);
        Game.frames(10);
        keys(D, F, F);
        assertEquals(1, page());
    }

    // The fleet of the side placing.
    static void placeFleet() throws Exception {
        // Placement has begun when the state becomes 3. Game.placeFleet then places for whichever
        // side is placing.
        Game.waitFor("placement", () -> Game.state() == 3);
        Game.frames(5);
        Game.placeFleet();
    }

    // The campaign's next mission (after the tutorial prompt at the first start), up to its first turn.
    static void campaignBattle(int... keysToMission) throws Exception {
        keys(F);
        keys(keysToMission);
        placeFleet();
        waitForTurn();
    }

    static void waitForTurn() throws Exception {
        // Battle start is only done when the state is 4, stateIndex is 0 and activeEvent is -1.
        Game.waitFor("the first turn", () -> Game.state() == 4 && Game.getInt("stateIndex") == 0
                && Game.getInt("activeEvent") == -1);
        Game.frames(3);
    }

    @Test
    public void job11PauseMenuResumesAndItsItemsWork() throws Exception {
        mainMenu();
        campaignBattle(D, F);
        keys(Game.RIGHT_SOFT);
        assertEquals("RSK opens the pause menu", 16, page());
        keys(F);
        assertEquals("Resume closes it", -1, page());
        assertEquals(4, Game.state());
        // RSK, DOWN and FIRE open the second pause item, the Turn page (22). DOWN and FIRE there
        // close the menu, and the AI moves the cursor onto nextShotX and nextShotY.
        keys(Game.RIGHT_SOFT, D, F);
        assertEquals("Turn", 22, page());
        keys(D, F);
        assertEquals("Let the AI aim", -1, page());
        assertEquals(Game.getInt("nextShotX"), Game.getInt("cursorX"));
        assertEquals(Game.getInt("nextShotY"), Game.getInt("cursorY"));
        // The third pause item opens page 28. Its fourth item returns to the main menu in state 1.
        keys(Game.RIGHT_SOFT, D, D, F);
        assertEquals("Game", 28, page());
        keys(D, D, D, F);
        Game.frames(10);
        assertEquals("Main menu", 1, Game.state());
        assertEquals(1, page());
    }

    /**
     * Collects bytes 2 to 4 of all 24 units of both sides into one array of 2 * 24 * 3 = 144
     * bytes. Unit i of side s starts at offset (s * 24 + i) * 3.
     */
    static byte[] fleets() throws Exception {
        byte[][][] units = (byte[][][]) Game.get("unitList");
        byte[] cells = new byte[2 * 24 * 3];
        for (int side = 0, n = 0; side < 2; side++) {
            for (int i = 0; i < 24; i++, n += 3) {
                System.arraycopy(units[side][i], 2, cells, n, 3);
            }
        }
        return cells;
    }

    @Test
    public void job12ASavedBattleResumesAfterARestart() throws Exception {
        mainMenu();
        campaignBattle(D, F);
        byte[] saved = fleets();
        // FIRE on the Game page's first item asks for confirmation, FIRE again answers Yes, and a
        // third FIRE follows. saveData[12] becomes 1 once the battle is saved.
        keys(Game.RIGHT_SOFT, D, D, F, F, F);
        assertEquals("back on the Game page after Yes", 28, page());
        assertEquals(1, ((int[]) Game.get("saveData"))[12]);
        // The restart keeps the record stores. Two FIREs on the main menu resume the battle
        // without a placement step.
        mainMenu();
        keys(F, F);
        waitForTurn();
        assertArrayEquals("both fleets as saved, no placement", saved, fleets());
        // D, F chose the second campaign entry, which is level 1.
        assertEquals(1, Game.getInt("levelIndex"));
    }

    @Test
    public void job15TwoPlayersPlaceAndAimOnOnePhone() throws Exception {
        mainMenu();
        // Two DOWNs and two FIREs pick the two-player mode.
        keys(D, D, F, F);
        assertEquals("two humans on one phone", 10, Game.getInt("gameFlags") & 14);
        placeFleet();
        // Each placeFleet waits for state 3 again. The second fleet is placed by the side that did
        // not place the first.
        int first = Game.getInt("turnSide");
        placeFleet();
        assertEquals("the other player places the second fleet by hand", 1 - first, Game.getInt("turnSide"));
        waitForTurn();
        assertEquals("not the tutorial", 65535, Game.getInt("tutorialStep"));
        assertEquals("a player aims, not the AI", 0, Game.getInt("controlMode"));
        assertEquals("at the other player's board", 1 - Game.getInt("turnSide"), Game.getInt("viewSide"));
    }

    @Test
    public void job18CheatCodesAreMatched() throws Exception {
        mainMenu();
        // Digits typed on the main menu build cheatValue in base ten: 1, 12, 123, then 1234.
        keys('1', '2', '3', '4');
        assertEquals(1234, Game.getInt("cheatValue"));
        assertEquals("no code: the entry stays open", 0, Game.getInt("cheatRemaining"));
        keys('3', '1', '4', '1');
        assertEquals(3141, Game.getInt("cheatValue"));
        assertEquals("a code ends the entry", -1, Game.getInt("cheatRemaining"));
    }
}
