import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

// Test helper: the MIDlet as the phone runs it (MicroEmulator without a window, the game's classes
// loaded afresh by MicroEmulator's MIDlet class loader each start, record stores kept in memory
// across restarts), keys pressed as a player presses them, the game's state and screen read back.
final class Game {

    // MIDP key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Phone phone;
    static Common emulator;
    static RecordStoreManager records;
    static Class<?> canvas;

    static void start() throws Exception {
        // This is set before any AWT class is touched, so no window is needed.
        System.setProperty("java.awt.headless", "true");
        if (emulator != null) {
            // The previous game's thread is ended first, so two game loops never run at once.
            stop();
        }
        emulator = new Common(phone = new Phone());
        List<String> args = new ArrayList<String>();
        // The 240x320 size matches the width used by screen() and by the pixel checks.
        for (String a : new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath",
                "target/classes", "--propertiesjad", "target/app.jad", "GloftNBCO"}) {
            args.add(a);
        }
        emulator.initParams(args, null, J2SEDevice.class);
        // A repaint left over from the previous start may have made the display image while the
        // device still had its default size: the next repaint makes it again at 240x320.
        Field image = NoUiDisplayComponent.class.getDeclaredField("displayImage");
        image.setAccessible(true);
        image.set(phone.getDisplayComponent(), null);
        // The manager from the first start is handed to every later one, so saves survive
        // restarts.
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        records = emulator.getRecordStoreManager();
        emulator.initMIDlet(true);
        canvas = null;
        // loadClass fails until the MIDlet exists, so its errors are ignored. Waiting gives up
        // after about 100 × 50 ms.
        for (int i = 0; canvas == null || get("instance") == null; i++) {
            if (i > 100) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
            try {
                canvas = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
            } catch (Exception e) {
            }
        }
    }

    // The game's own exit: its loop ends and destroys the MIDlet (unless the game has stopped already).
    static void stop() throws Exception {
        Field f = canvas.getDeclaredField("gameThread");
        f.setAccessible(true);
        Thread thread = (Thread) f.get(null);
        // A null gameThread is the game's exit signal. join waits at most 5 s.
        f.set(null, null);
        if (thread != null) thread.join(5000);
    }

    static Object get(String field) throws Exception {
        Field f = canvas.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    // The state on top of the state stack.
    static int state() throws Exception {
        // Bit 31 of a stack entry is a flag, not part of the state.
        return ((int[]) get("stateStack"))[getInt("stateIndex")] & 0x7fffffff;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // A key pressed and released as a player does, then a few frames.
    static void key(int code) throws Exception {
        display().keyPressed(code);
        // Frames pass with the key held and after its release, so each press is handled before the
        // next.
        frames(2);
        display().keyReleased(code);
        frames(2);
    }

    static void frames(int n) throws Exception {
        int end = getInt("frameCounter") + n;
        for (int i = 0; getInt("frameCounter") < end; i++) {
            // The limit allows 200 + 40n waits of 10 ms. For example, 5 frames get about 4 s
            // before a still counter means a stopped game.
            if (i > 200 + 40 * n) throw new AssertionError("the game stopped running");
            Thread.sleep(10);
        }
    }

    // The fleet of the side placing (ships lie along +x): FIRE on each cell down the first column, up the
    // second and so on, until the side's ships are placed (a ship on or beside a placed one is refused).
    static void placeFleet() throws Exception {
        int side = getInt("turnSide");
        // The walk starts from (0, 0).
        while (getInt("cursorX") + getInt("cursorY") > 0) {
            key(getInt("cursorX") > 0 ? LEFT : UP);
        }
        // The walk stops when placement ends or the turn passes to the other side; 300 keys cap
        // it.
        for (int i = 0; i < 300 && state() == 3 && getInt("turnSide") == side; i++) {
            key(FIRE);
            key(walkKey(getInt("cursorX"), getInt("cursorY"), getInt("mapHeight")));
        }
    }

    // The placement walk's next key from (x, y): down the even columns, up the odd ones, right at their end.
    static int walkKey(int x, int y, int height) {
        // With height 8: (0, 7) gives RIGHT, (1, 0) gives RIGHT and (1, 3) gives UP.
        return y == ((x & 1) == 0 ? height - 1 : 0) ? RIGHT : (x & 1) == 0 ? DOWN : UP;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        for (int i = 0; !c.holds(); i++) {
            // 3000 waits of 20 ms is about 60 s.
            if (i > 3000) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    // The screen as ARGB pixels, row by row (read afresh: getData() grabs the pixels only once).
    static int[] screen() {
        return ((BufferedImage) ((J2SEMutableImage) ((NoUiDisplayComponent) phone.getDisplayComponent())
                .getDisplayImage()).getImage()).getRGB(0, 0, 240, 320, null, 0, 240);
    }
}
