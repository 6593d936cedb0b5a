import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.intel.bluetooth.emu.EmuServer;

// Job 16: two phones over BlueCove's emulated Bluetooth (its server in this JVM). MicroEmulator's bridge
// and device are static, one phone a JVM: this JVM's phone hosts, a second phone in a JVM of its own
// (main below) joins, its keys sent through its stdin.
public class TwoPhoneJobTest {

    static BufferedReader out;
    static PrintStream in;

    // Sound off, past the title, main menu -> Bluetooth.
    static void toBluetooth() throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        Game.start();
        press(255, Game.DOWN, Game.FIRE);
        press(273, Game.FIRE);
        press(1, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitFor("page 690", () -> page() == 690);
    }

    // The page on top of the page stack.
    static int page() throws Exception {
        int top = Game.getInt("activeKey");
        return top == 0xFFFF ? -1 : ((char[]) Game.get("charTableA"))[2 + ((char[]) Game.get("charTableB"))[top]];
    }

    // Once the page is shown, the keys.
    static void press(int page, int... keys) throws Exception {
        Game.waitFor("page " + page, () -> page() == page);
        for (int k : keys)
            Game.key(k);
    }

    // The second phone: each line "key field" presses the key (0: none) and answers "@state value".
    public static void main(String[] args) throws Exception {
        toBluetooth();
        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        for (String l; (l = lines.readLine()) != null;) {
            String[] w = l.split(" ");
            if (!w[0].equals("0"))
                Game.key(Integer.parseInt(w[0]));
            shot("/tmp/jobE_c.png");
            System.out.println("@" + Game.state() + " " + read(w[1]));
        }
    }

    // A static field of GameCanvas, or a field of its value: "netLink.serviceCount".
    static Object read(String path) throws Exception {
        String[] p = path.split("\\.");
        Object o = Game.get(p[0]);
        for (int i = 1; i < p.length && o != null; i++)
            o = p[i].matches("\\d+") ? java.lang.reflect.Array.get(o, Integer.parseInt(p[i])) : o.getClass().getField(p[i]).get(o);
        if (o instanceof byte[] && ((byte[]) o).length < 20) o = java.util.Arrays.toString((byte[]) o);
        return o;
    }

    // The second phone: key, then its state and a field's value.
    static String two(int key, String field) throws Exception {
        in.println(key + " " + field);
        in.flush();
        for (String l; (l = out.readLine()) != null;)
            if (l.startsWith("@"))
                return l.substring(1);
        throw new AssertionError("the second phone ended");
    }

    static void waitTwo(String field, String value) throws Exception {
        for (int i = 0; !two(0, field).endsWith(" " + value); i++) {
            if (i > 300) throw new AssertionError("second phone: timed out waiting for " + field + " " + value);
            Thread.sleep(100);
        }
    }

    static void shot(String f) throws Exception {
        java.awt.image.BufferedImage im = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) ((org.microemu.app.ui.noui.NoUiDisplayComponent) Game.phone.getDisplayComponent()).getDisplayImage()).getImage();
        javax.imageio.ImageIO.write(im, "png", new File(f));
    }

    // A key (0: none) on phone p (0: this one, 1: the second), then its state and a field.
    static String on(int p, int key, String field) throws Exception {
        if (p == 1) return two(key, field);
        if (key != 0) Game.key(key);
        return Game.state() + " " + read(field);
    }

    @Test
    public void hostJoinAShotEachWayQuit() throws Exception {
        EmuServer.main(new String[0]);
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(TwoPhoneJobTest.class.getName());
        Process phone = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            out = new BufferedReader(new InputStreamReader(phone.getInputStream()));
            in = new PrintStream(phone.getOutputStream());
            toBluetooth();
            shot("/tmp/jobE_h1.png");
            Game.key(Game.FIRE);
            shot("/tmp/jobE_h2.png");
            System.out.println("host " + Game.state() + " " + read("netLink.notifier"));
            System.out.println("two " + two(0, "netLink"));
            two(Game.DOWN, "activeKey");
            System.out.println("two " + two(Game.FIRE, "netLink.inquiring"));
            waitTwo("netLink.serviceCount", "1");
            System.out.println("two " + two(Game.FIRE, "netLink.connection"));
            press(757, Game.FIRE);
            Game.waitFor("host battle", () -> Game.state() == 3);
            waitTwo("levelIndex", "25");
            // Each phone places its fleet from the top of column 5 down, then along the bottom row leftwards.
            for (int p = 0; p < 2; p++) {
                for (int i = 0; i < 5; i++) on(p, Game.UP, "cursorY");
                for (String y = ""; !on(p, Game.FIRE, "movingShipIndex").endsWith(" -1"); )
                    y = on(p, y.endsWith(" 9") ? Game.LEFT : Game.DOWN, "cursorY");
            }
            for (int i = 0; i < 6; i++) {
                System.out.println("host " + Game.state() + " turn " + read("turnSide") + " view " + read("viewSide") + " ctl " + read("controlMode") + " cur " + read("cursorX") + "," + read("cursorY") + " two " + two(0, "turnSide") + " " + two(0, "viewSide")+ " " + two(0, "cursorX") + " " + two(0, "cursorY") + " " + two(0, "controlMode"));
                System.out.println(" grid " + read("collisionGrid.1") + "\n      " + two(0, "collisionGrid.1"));
                System.out.println(" grid " + read("collisionGrid.0") + "\n      " + two(0, "collisionGrid.0"));
                if (i == 1) Game.key(Game.FIRE);
                Thread.sleep(1000);
            }
            shot("/tmp/jobE_h3.png");
        } finally {
            phone.destroy();
        }
    }
}
