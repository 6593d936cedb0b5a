import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The tutorial mission and the records pages, played with keys from the main menu.
public class CampaignJobsTest {

    // Start, answer the sound prompt, leave the title: the main menu with "Campaign" focused.
    static void mainMenu() throws Exception {
        Game.start();
        Game.waitFor("the menu", () -> Game.state() == 1);
        Game.frames(10);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
    }

    static int step() throws Exception {
        return Game.getInt("tutorialStep");
    }

    static void waitStep(int s) throws Exception {
        Game.waitFor("tutorial step " + s, () -> step() == s);
    }

    static String slot(int id) throws Exception {
        // The id packs row and index: id >> 8 is the row, id & 0xFF the text in it. For example,
        // 6657 is row 26, text 1. ISO-8859-1 turns each byte into one char, and trim drops the
        // slot's padding.
        byte[] b = ((byte[][][]) Game.get("textRows"))[id >> 8][id & 0xFF];
        return new String(b, "ISO-8859-1").trim();
    }

    // The hint shown on the player's side (wrapText breaks its lines with CR).
    static String hint() throws Exception {
        // Returning carriage returns to spaces lets a wrapped hint be compared as one sentence.
        return new String(((byte[][]) Game.get("speechLines"))[0], "ISO-8859-1").replace('\r', ' ').trim();
    }

    static boolean aiming() throws Exception {
        return Game.state() == 4 && Game.getInt("controlMode") == 0 && Game.getInt("activeEvent") == -1;
    }

    // Moves the aim cursor to (x, y) with the arrows, then FIRE until the cell is picked (a frame that
    // restarts a tutorial hint takes no key, so a player presses again).
    static void fire(int x, int y) throws Exception {
        Game.waitFor("the player's turn", CampaignJobsTest::aiming);
        while (Game.getInt("cursorX") != x) Game.key(Game.getInt("cursorX") < x ? Game.RIGHT : Game.LEFT);
        while (Game.getInt("cursorY") != y) Game.key(Game.getInt("cursorY") < y ? Game.DOWN : Game.UP);
        // The count is read before the first press. A pick lowers it, and the end of the turn
        // leaves aiming(), so either one ends the presses.
        for (int left = Game.getInt("targetsToPick"); aiming() && Game.getInt("targetsToPick") == left; ) Game.key(Game.FIRE);
    }

    // Tutorial (mission 0): each hint waits for its action; the player places, aims, fires, hits the
    // energy crate, arms the special with key 0, lets the flagship fire its salvo and sinks the
    // frigate: a won battle, counted, on the result screen.
    @Test
    public void tutorial() throws Exception {
        mainMenu();
        Game.key(Game.FIRE); // Campaign: the tutorial prompt at first start
        Game.key(Game.FIRE); // Yes
        Game.waitFor("placement", () -> Game.state() == 3);
        assertEquals(0, step());
        Game.waitFor("the step-0 hint", () -> ((byte[][]) Game.get("speechLines"))[0] != null
                && hint().equals("Use the arrows to move the cursor."));
        Game.key(Game.LEFT);
        assertEquals(1, step());
        Game.key(Game.FIRE); // refused while the hint is read
        assertEquals(1, step());
        waitStep(2);
        assertEquals("Press FIRE to place the ship.", hint());
        Game.key(Game.FIRE);
        waitStep(4);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        for (int i = 0; i < 4; i++) Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitFor("the first turn", () -> Game.state() == 4);
        waitStep(5);
        assertEquals("Move the cursor to the marked cell.", hint());
        fire(1, 1); // reaching the crate is step 6, FIRE there hits it
        // The 60-press bound makes a stuck tutorial fail with its step instead of hanging.
        for (int i = 0; step() < 9; i++) {
            assertTrue("tutorial stuck at step " + step(), i < 60);
            Game.key(Game.FIRE);
        }
        assertEquals(6, ((int[]) Game.get("specialCharge"))[0]);
        while (step() == 9) Game.key('0');
        assertEquals(10, step());
        assertEquals(11, Game.state());
        while (Game.state() == 11) Game.key(Game.FIRE); // the flagship acts
        assertEquals(0, Game.getInt("specialAttack"));
        fire(5, 5); // the salvo's three picks
        fire(6, 5);
        fire(6, 6);
        waitStep(11);
        fire(6, 6);
        fire(6, 7);
        Game.waitFor("the result screen", () -> Game.state() == 10);
        // saveData[7] counts won battles.
        assertEquals(1, ((int[]) Game.get("saveData"))[7]);
        for (int i = 0; Game.getInt("resultStep") < 3; i++) {
            assertTrue("results stuck at " + Game.getInt("resultStep"), i < 40);
            Game.key(Game.FIRE); // closes the victory box
        }
        // shots, hits, accuracy, turns, grade; the score is the mission's best
        int shots = Integer.parseInt(slot(6657)), hits = Integer.parseInt(slot(6669));
        assertTrue(shots + " " + hits, shots >= 3 && hits >= 3);
        // Accuracy is an integer percent. For example, 3 hits of 4 shots gives "75".
        assertEquals("" + hits * 100 / shots, slot(6659));
        assertTrue(Integer.parseInt(slot(6661)) >= 1);
        assertTrue(slot(6673).length() > 0);
        assertTrue(((int[]) Game.get("bestScores"))[0] > 0);
    }

    // Records after a battle (Battle vs AI, surrendered at once): the profile page fills rank, achievements
    // N/30, medals M/18, wins/losses and total score; Statistics draws the battle's numbers in a box on the
    // screen, and RIGHT shows the next box (six rows, with Medals).
    @Test
    public void records() throws Exception {
        BattleJobsTest.customBattle();
        Game.placeFleet();
        Game.waitFor("the player's turn", CampaignJobsTest::aiming);
        // Right soft opens the pause. Down twice and FIRE picks Game, then down twice and FIRE
        // picks Surrender.
        for (int k : new int[] {Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE}) Game.key(k);
        Game.waitFor("the result screen", () -> Game.state() == 10);
        // A pageTop of 65535 means no page is shown, so the presses go on until state 1 has its
        // page up.
        for (int i = 0; Game.state() != 1 || Game.getInt("pageTop") == 65535; i++) {
            assertTrue("results stuck in state " + Game.state(), i < 60);
            Game.key(Game.FIRE);
        }
        Game.frames(5);
        Game.key(Game.RIGHT_SOFT); // Back: the main menu
        for (int i = 0; i < 4; i++) Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.frames(5);
        int[] saved = (int[]) Game.get("saveData");
        // Each achievement bit and each medal bit is worth 50, plus every mission's best score.
        // For example, 3 achievements, 1 medal and one best of 300 give 500.
        int total = 50 * Integer.bitCount(saved[13]) + 50 * Integer.bitCount(saved[14]);
        for (int score : (int[]) Game.get("bestScores")) total += score;
        // The bits set in saveData[13] are the achievements out of 30; those in saveData[14] are
        // the medals out of 18.
        assertTrue(slot(3845), slot(3845).matches(Integer.bitCount(saved[13]) + " .* 30"));
        assertTrue(slot(3847), slot(3847).matches(Integer.bitCount(saved[14]) + " .* 18"));
        // \D* skips the labels, so only the win and loss counts are matched, in that order.
        assertTrue(slot(3841), slot(3841).matches("\\D*" + saved[7] + " \\D*" + saved[8]));
        assertEquals("" + total, slot(3853));
        assertEquals(slot(((short[]) Game.get("rankTextIds"))[0]), slot(3843));
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        Game.frames(5);
        assertEquals("no shot fired", "0", slot(6657));
        int[] screen = Game.screen();
        assertTrue("the shots' value drawn", lit(screen, 130, 88, 150, 104));
        assertEquals("five rows", 5, rows(screen));
        Game.key(Game.RIGHT);
        Game.frames(5);
        assertEquals("the next box: six rows, with Medals", 6, rows(Game.screen()));
    }

    // The lines of text in the statistics box's label column.
    static int rows(int[] screen) {
        int rows = 0;
        // A row of text is counted where a lit scan line follows an unlit one. is & ~was is 1 only
        // on that edge.
        for (int y = 85, was = 0; y < 200; y++) {
            int is = lit(screen, 10, y, 120, y + 1) ? 1 : 0;
            rows += is & ~was;
            was = is;
        }
        return rows;
    }

    // Whether a pixel of the rectangle (x0, y0)-(x1, y1) is not black.
    static boolean lit(int[] screen, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if ((screen[y * 240 + x] & 0xFFFFFF) != 0) return true;
        return false;
    }
}
