import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A campaign mission won unlocks the next one, and a lost battle's result screen,
// played with keys from the main menu, in this order (the record stores stay across restarts).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignWinJobTest {

    /**
     * Short names keep the key sequences readable.
     */
    static final int D = Game.DOWN, F = Game.FIRE;

    static int page() throws Exception {
        int top = Game.getInt("pageTop");
        // The top page's id sits two entries past its offset in pageSlots. With no page shown this
        // returns -1.
        return top == 65535 ? -1 : ((char[]) Game.get("pageSlots"))[2 + ((char[]) Game.get("pageOffsets"))[top]];
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) Game.key(code);
        // Three frames after the last key, so the game has handled it before the caller reads
        // state.
        Game.frames(3);
    }

    static int saved(int i) throws Exception {
        return ((int[]) Game.get("saveData"))[i];
    }

    // Start (sound off, title) and Campaign: the tutorial prompt while nothing is won, answered No.
    static void campaign() throws Exception {
        Game.start();
        Game.waitFor("the sound prompt", () -> Game.state() == 1 && page() >= 0);
        Game.frames(10);
        // Down and FIRE turns the sound off, FIRE leaves the title and FIRE picks Campaign. Page
        // 280 is the Campaign page; if the tutorial prompt is up instead, Down and FIRE answers
        // No.
        keys(D, F, F, F);
        if (page() != 280) keys(D, F);
    }

    // Mission 1 (8x8, the enemy: a frigate and a mine): the fleet placed.
    static void battle() throws Exception {
        Game.waitFor("placement", () -> Game.state() == 3);
        Game.frames(5);
        assertEquals(1, Game.getInt("levelIndex"));
        Game.placeFleet();
    }

    static boolean aiming() throws Exception {
        return Game.state() == 4 && Game.getInt("stateIndex") == 0 && Game.getInt("controlMode") == 0
                && Game.getInt("activeEvent") == -1;
    }

    // The result screen's box (event 64) shown, then FIRE through it and the post-battle pages, back to
    // the Campaign page.
    static void results() throws Exception {
        // Keys are pressed only once event 64 is up; earlier presses would land before the box.
        Game.waitFor("the result box", () -> Game.state() == 10 && Game.getInt("activeEvent") == 64);
        Game.frames(12);
        for (int i = 0; Game.state() != 1 || page() != 280; i++) {
            if (i > 60) throw new AssertionError("results stuck in state " + Game.state());
            Game.key(F);
        }
    }

    // Surrender (pause, Game, Surrender): the result screen shows the defeat, the Campaign page follows,
    // a loss is counted and no mission is unlocked; Back there leads to the main menu.
    @Test
    public void a_lostBattleLeavesProgress() throws Exception {
        campaign();
        battle();
        Game.waitFor("the player's turn", CampaignWinJobTest::aiming);
        keys(Game.RIGHT_SOFT, D, D, F, D, D, F);
        results();
        assertEquals(1, saved(8));
        assertEquals(0, saved(7));
        // saveData[9] and saveData[10] stay at mission 1 after a loss, so nothing is unlocked.
        assertEquals(1, saved(9));
        assertEquals(1, saved(10));
        keys(Game.RIGHT_SOFT); // Back on the page shown after the battle: the main menu
        assertEquals(1, page());
    }

    // The frigate's two cells hit: a win counted, mission 2 unlocked in the saved progress, and the
    // Campaign page's "Next mission" starts mission 2.
    @Test
    public void b_wonMissionUnlocksTheNext() throws Exception {
        campaign();
        battle();
        byte[][] units = ((byte[][][]) Game.get("unitList"))[1];
        // The unit whose byte 1 is 5 is the frigate. Bytes 2 and 3 are its first cell, and byte 4
        // indexes dirX and dirY.
        byte[] frigate = units[0][1] == 5 ? units[0] : units[1], dx = (byte[]) Game.get("dirX"), dy = (byte[]) Game.get("dirY");
        for (int k = 0; k < 2; k++) {
            // Cell k lies k steps along the ship's direction. For example, (3, 4) with dirX 1 and
            // dirY 0 gives (3, 4) and then (4, 4).
            int x = frigate[2] + dx[frigate[4]] * k, y = frigate[3] + dy[frigate[4]] * k;
            Game.waitFor("the player's turn", CampaignWinJobTest::aiming);
            while (Game.getInt("cursorX") != x) Game.key(Game.getInt("cursorX") < x ? Game.RIGHT : Game.LEFT);
            while (Game.getInt("cursorY") != y) Game.key(Game.getInt("cursorY") < y ? D : Game.UP);
            for (int left = Game.getInt("targetsToPick"); aiming() && Game.getInt("targetsToPick") == left; ) Game.key(F);
            // Frames run until the player aims again or the result screen comes, capped at 1000
            // tries.
            for (int i = 0; !aiming() && Game.state() != 10; i++) {
                if (i > 1000) throw new AssertionError("stuck in state " + Game.state());
                if (Game.getInt("activeEvent") != -1) Game.key(F); // a player closes the pop-ups
                else Game.frames(1);
            }
        }
        results();
        assertEquals(1, saved(7));
        RecordStore rs = Game.records.openRecordStore("0", false);
        ByteBuffer progress = ByteBuffer.wrap(rs.getRecord(1));
        rs.closeRecordStore();
        // The record holds big-endian ints (ByteBuffer's default), so ints 9 and 10 sit at bytes
        // 36 and 40.
        assertEquals("missions cleared", 2, progress.getInt(9 * 4));
        assertEquals("highest unlocked", 2, progress.getInt(10 * 4));
        // FIRE on the Campaign page after the win picks the focused "Next mission".
        keys(F);
        Game.waitFor("mission 2", () -> Game.state() == 3);
        assertEquals(2, Game.getInt("levelIndex"));
    }

    // After the won mission, Campaign, "Choose mission" and its "Random" item (two above the focused
    // Mission 1): a battle starts.
    @Test
    public void c_randomMissionStartsABattle() throws Exception {
        campaign();
        keys(D, D, F);
        assertEquals("Choose mission", 388, page());
        keys(Game.UP, Game.UP, F);
        Game.waitFor("a random mission's placement", () -> Game.state() == 3);
        // winPage is the page shown after the battle: Choose mission.
        assertEquals("the page after it", 388, Game.getInt("winPage"));
    }
}
