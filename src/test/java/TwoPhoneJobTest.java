import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.intel.bluetooth.emu.EmuServer;

// Job 16: two phones over BlueCove's emulated Bluetooth (its server in this JVM). MicroEmulator's bridge
// and device are static, one phone a JVM: this JVM's phone hosts, a second phone in a JVM of its own
// (main below) joins, its keys sent through its stdin.
public class TwoPhoneJobTest {

    /**
     * Reads the second phone's stdout, where its answers arrive.
     */
    static BufferedReader out;
    /**
     * Writes to the second phone's stdin, one "key field" line per request.
     */
    static PrintStream in;

    // Sound off, past the title, main menu -> Bluetooth.
    static void toBluetooth() throws Exception {
        // Set before Game.start so that BlueCove picks the emulated stack rather than a real one.
        System.setProperty("bluecove.stack", "emulator");
        Game.start();
        press(255, Game.DOWN, Game.FIRE);
        press(273, Game.FIRE);
        press(1, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor("page 690", () -> page() == 690);
    }

    // The page on top of the page stack.
    static int page() throws Exception {
        int top = Game.getInt("pageTop");
        // A pageTop of 0xFFFF means the stack is empty, giving -1. Otherwise the page id sits two
        // slots past the top entry's offset.
        return top == 0xFFFF ? -1 : ((char[]) Game.get("pageSlots"))[2 + ((char[]) Game.get("pageOffsets"))[top]];
    }

    // Once the page is shown, the keys.
    static void press(int page, int... keys) throws Exception {
        Game.waitFor("page " + page, () -> page() == page);
        for (int k : keys)
            Game.key(k);
    }

    // The second phone: each line "key field" presses the key (0: none; q: the phone puts the game
    // aside, as when its player leaves it) and answers "@state value".
    public static void main(String[] args) throws Exception {
        toBluetooth();
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        // The loop runs until the host closes this phone's stdin or ends the process.
        for (String l; (l = lines.readLine()) != null;) {
            String[] w = l.split(" ");
            // Every line needs a second word, since w[1] is read even for "0" and "q".
            if (w[0].equals("q"))
                MIDletBridge.getMIDletAccess().pauseApp();
            else if (!w[0].equals("0"))
                Game.key(Integer.parseInt(w[0]));
            // The "@" prefix lets the host skip any other line this phone prints.
            System.out.println("@" + Game.state() + " " + read(w[1]));
        }
    }

    // A static field of GameCanvas, or a field of its value: "netLink.serviceCount".
    static Object read(String path) throws Exception {
        String[] p = path.split("\\.");
        Object o = Game.get(p[0]);
        for (int i = 1; i < p.length && o != null; i++)
            o = p[i].matches("\\d+") ? Array.get(o, Integer.parseInt(p[i])) : o.getClass().getField(p[i]).get(o);
        // Byte arrays come back as trimmed text, so a text row compares as a string.
        return o instanceof byte[] ? new String((byte[]) o).trim() : o;
    }

    // The second phone: key, then its state and a field's value.
    static String two(Object key, String field) throws Exception {
        in.println(key + " " + field);
        in.flush();
        for (String l; (l = out.readLine()) != null;)
            if (l.startsWith("@"))
                return l.substring(1);
        // Reached when the second phone's stdout closes before an answer arrives.
        throw new AssertionError("the second phone ended");
    }

    static void waitTwo(String field, String value) throws Exception {
        // Each poll presses no key. There are up to 301 polls 100 ms apart, about 30 s plus the
        // round trips.
        for (int i = 0; !two(0, field).endsWith(" " + value); i++) {
            if (i > 300) throw new AssertionError("second phone: timed out waiting for " + field + " " + value);
            Thread.sleep(100);
        }
    }

    // A key (0: none) on phone p (0: this one, 1: the second), then its state and a field.
    static String on(int p, int key, String field) throws Exception {
        if (p == 1) return two(key, field);
        if (key != 0) Game.key(key);
        return Game.state() + " " + read(field);
    }

    @Test
    public void hostJoinAShotEachWayQuit() throws Exception {
        // The emulated Bluetooth server runs in this JVM and must be up before either phone looks
        // for it.
        EmuServer.main(new String[0]);
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // The child runs with this JVM's arguments and classpath, so both phones see the same
        // setup.
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(TwoPhoneJobTest.class.getName());
        // Only stdout is piped for answers, and stderr goes straight to this console.
        Process phone = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            out = new BufferedReader(new InputStreamReader(phone.getInputStream()));
            in = new PrintStream(phone.getOutputStream());
            toBluetooth();
            Game.key(Game.FIRE);
            assertEquals(750, page());
            two(Game.DOWN, "pageTop");
            two(Game.FIRE, "pageTop");
            waitTwo("netLink.serviceCount", "1");
            assertTrue("the host is listed", two(0, "textRows.26.20").length() > 4);
            two(Game.FIRE, "pageTop");
            press(757, Game.FIRE);
            // both phones load the host's stage as a two-phone game (flags 2|4), the host on side 0
            Game.waitFor("host placement", () -> Game.state() == 3);
            waitTwo("playerSide", "1");
            assertEquals(6, Game.getInt("gameFlags") & 6);
            // The answer is "state value", and the value is masked to the same flags 2|4.
            assertEquals(6, Integer.parseInt(two(0, "gameFlags").split(" ")[1]) & 6);
            // each places its fleet on Game.placeFleet's walk from the top-left cell (FIRE beside a placed
            // ship is refused); the battle starts only when the other's fleet has come
            for (int p = 0; p < 2; p++) {
                // Five UP and five LEFT presses bring a cursor within five cells of the corner to
                // the top-left cell the walk starts from.
                for (int i = 0; i < 5; i++) {
                    on(p, Game.UP, "cursorY");
                    on(p, Game.LEFT, "cursorY");
                }
                // After FIRE, a movingShipIndex of -1 means no ship is left to place. Otherwise
                // the cursor takes one more step.
                for (int x = 0, y = 0; !on(p, Game.FIRE, "movingShipIndex").endsWith(" -1");) {
                    int k = Game.walkKey(x, y, 10);
                    on(p, k, "cursorY");
                    x += k == Game.RIGHT ? 1 : 0;
                    y += k == Game.DOWN ? 1 : k == Game.UP ? -1 : 0;
                }
            }
            // the host's turn on both phones; a shot each way
            for (int p = 0; p < 2; p++) {
                // Copied because the lambda needs an effectively final value.
                int q = p;
                // On turn p the host's controlMode is 2p and the second phone's is 2-2p. For p = 0
                // that gives 0 and 2.
                Game.waitFor("host's control", () -> Game.getInt("controlMode") == 2 * q);
                waitTwo("controlMode", 2 - 2 * p + "");
                waitBoth("turnSide", p + "");
                // Up to three FIREs, stopping once side p's shot log has an entry.
                for (int t = 0; t < 3 && on(p, 0, "shotLogLengths." + p).endsWith(" 0"); t++)
                    on(p, Game.FIRE, "turnSide");
                waitBoth("shotLogLengths." + p, "1");
            }
            // the joining phone quits (the player leaves it): the host shows its end pages
            two("q", "pageTop");
            Game.waitFor("the host's end page", () -> page() == 75);
        } finally {
            // In finally, so the second JVM never outlives a failed test.
            phone.destroy();
        }
    }

    // Both phones' field at the value.
    static void waitBoth(String field, String value) throws Exception {
        Game.waitFor(field + " " + value, () -> read(field).toString().equals(value));
        waitTwo(field, value);
    }
}
