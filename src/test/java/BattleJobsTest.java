import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Played from the main menu: "Battle vs AI", "Small sea" (8x8, four ships a side,
// energy and specials on), placement, firing, the AI's turn.
public class BattleJobsTest {

    static int page() throws Exception {
        char[] a = (char[]) Game.get("pageSlots"), b = (char[]) Game.get("pageOffsets");
        int k = Game.getInt("pageTop");
        // 65535 means no page is open; otherwise the page number sits two slots into the top
        // page's entry.
        return k == 65535 ? -1 : a[2 + b[k]];
    }

    static byte[] ship(int side, int i) throws Exception {
        return ((byte[][][]) Game.get("unitList"))[side][i];
    }

    static int shots(int side) throws Exception {
        return ((int[]) Game.get("shotLogLengths"))[side];
    }

    // Sound prompt (yes; only at the first start) and the title's "press a key", up to the main menu.
    static void mainMenu() throws Exception {
        Game.start();
        Game.waitFor("the first page", () -> Game.state() == 1 && page() >= 0);
        // Up to 5 presses, 10 frames apart, because the sound prompt only comes at the first
        // start.
        for (int i = 0; i < 5 && page() != 1; i++) {
            Game.frames(10);
            Game.key(Game.FIRE);
        }
    }

    // The main menu, then "Battle vs AI" and "Small sea".
    static void customBattle() throws Exception {
        mainMenu();
        Game.frames(10);
        // DOWN moves to the second entry, "Battle vs AI"; the second FIRE takes the first size,
        // "Small sea".
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.frames(5);
        Game.key(Game.FIRE);
        Game.waitFor("placement", () -> Game.state() == 3);
        Game.frames(10);
    }

    static void waitPlayerTurn() throws Exception {
        Game.waitFor("the player's turn", () -> Game.state() == 4 && Game.getInt("controlMode") == 0
                && Game.getInt("activeEvent") == -1);
    }

    // The cursor snakes over the board (row by row) and FIRE picks each cell not yet shot, until the
    // volley runs.
    static void volley() throws Exception {
        // 64 is the 8x8 board; it stops as soon as the game leaves aiming.
        for (int k = 0; k < 64 && Game.state() == 4 && Game.getInt("controlMode") == 0; k++) {
            int x = Game.getInt("cursorX"), y = Game.getInt("cursorY");
            // Even rows move right and odd rows move left, with DOWN at the edge, so no cell is
            // visited twice.
            Game.key((y & 1) == 0 ? (x < 7 ? Game.RIGHT : Game.DOWN) : (x > 0 ? Game.LEFT : Game.DOWN));
            Game.key(Game.FIRE);
        }
    }

    @Test
    public void customBattleVsAi() throws Exception {
        customBattle();
        assertEquals(26, Game.getInt("levelIndex"));
        assertEquals(65535, Game.getInt("tutorialStep"));
        assertEquals(8, Game.getInt("mapWidth"));
        assertEquals(0x500, Game.getInt("gameFlags"));
        byte[] counts = (byte[]) Game.get("unitCounts");
        assertEquals(4, counts[0]);
        assertEquals(4, counts[1]);
        // -4 is the ship held for placement.
        assertEquals(-4, ship(0, 0)[5]);
    }

    @Test
    public void fleetPlacement() throws Exception {
        customBattle();
        for (int i = 0; i < 4; i++) {
            Game.key(Game.LEFT);
        }
        Game.key(Game.FIRE);
        // Dropped, the ship's state becomes its cell count.
        assertEquals(5, ship(0, 0)[5]);
        assertEquals(1, Game.getInt("movingShipIndex"));
        Game.key(Game.FIRE);
        assertEquals("refused on the first ship", 1, Game.getInt("movingShipIndex"));
        assertEquals(-4, ship(0, 1)[5]);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals("refused beside the first ship", -4, ship(0, 1)[5]);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals(4, ship(0, 1)[5]);
        assertEquals(2, Game.getInt("movingShipIndex"));
        for (int i = 0; i < 4; i++) {
            Game.key(Game.UP);
        }
        for (int i = 0; i < 2; i++) {
            Game.key(Game.FIRE);
            Game.key(Game.UP);
            Game.key(Game.UP);
        }
        Game.waitFor("the battle", () -> Game.state() == 4 || Game.state() == 6);
    }

    @Test
    public void aimFireAndTheAiTurn() throws Exception {
        customBattle();
        Game.placeFleet();
        waitPlayerTurn();
        int ai = shots(1), picks = Game.getInt("targetsToPick");
        boolean[] seen = new boolean[13];
        volley();
        // At most 15 seconds, noting each state passed until the AI's turn begins.
        for (int i = 0; i < 1500 && !(Game.state() == 4 && Game.getInt("turnSide") == 1); i++) {
            seen[Game.state()] = true;
            Thread.sleep(10);
        }
        assertEquals(picks, shots(0));
        assertTrue(seen[5] && seen[8] && seen[9] && seen[6]);
        waitPlayerTurn();
        assertTrue("the AI fired", shots(1) > ai);
    }

    // Misses charge the energy to 6 (custom battles); key 0 opens the ship choice (state 11), FIRE takes the
    // ship's special, and its shots are recorded with the special's id.
    @Test
    public void specialAttack() throws Exception {
        customBattle();
        Game.placeFleet();
        for (int r = 0; r < 6; r++) {
            waitPlayerTurn();
            if (((int[]) Game.get("specialCharge"))[0] == 6) {
                break;
            }
            volley();
        }
        assertEquals(6, ((int[]) Game.get("specialCharge"))[0]);
        for (int t = 0; t < 3 && Game.state() == 4; t++) {
            // 48 is the key code of '0'.
            Game.key(48);
        }
        assertEquals(11, Game.state());
        Game.key(Game.FIRE);
        int special = Game.getInt("specialAttack");
        assertTrue(special >= 0);
        int row = shots(0);
        volley();
        Game.waitFor("the special's shots", () -> shots(0) > row);
        // The high bits hold the special's id plus one; the low 3 bits hold the result flag.
        assertEquals(special + 1, ((byte[][]) Game.get("shotLog"))[0][row] >> 3);
        waitPlayerTurn();
    }

    // Campaign mission 1 (tutorial declined): the enemy's board holds mines (type 8); one shot on a mine
    // destroys it.
    @Test
    public void boardObject() throws Exception {
        mainMenu();
        Game.frames(10);
        Game.key(Game.FIRE);
        Game.frames(10);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.waitFor("placement", () -> Game.state() == 3);
        Game.frames(10);
        assertEquals(1, Game.getInt("levelIndex"));
        Game.placeFleet();
        waitPlayerTurn();
        byte[] mine = null;
        for (int i = 0; i < ((byte[]) Game.get("unitCounts"))[1]; i++) {
            if (ship(1, i)[1] == 8) {
                mine = ship(1, i);
            }
        }
        while (Game.getInt("cursorX") != mine[2]) {
            Game.key(Game.getInt("cursorX") < mine[2] ? Game.RIGHT : Game.LEFT);
        }
        while (Game.getInt("cursorY") != mine[3]) {
            Game.key(Game.getInt("cursorY") < mine[3] ? Game.DOWN : Game.UP);
        }
        Game.key(Game.FIRE);
        Game.waitFor("the mine's end", () -> Game.state() == 6);
        // mine is the ship's own row, so it shows the state after the shot.
        assertEquals(0, mine[5]);
    }
}
