import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.bluetooth.DiscoveryAgent;

import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

// Two phones in one JVM, each with its own device on BlueCove's emulated stack; GameCanvas's
// statics are the game that both links feed.
public class BluetoothTest {

    /**
     * Written on the emulator's thread and read on the test's thread.
     */
    static volatile Dialog host;

    static void waitFor(Dialog link, boolean connected) throws InterruptedException {
        // Up to 4 seconds.
        for (int i = 0; i < 200 && (link.connection != null) != connected; i++)
            Thread.sleep(20);
    }

    @Test
    public void hostAndJoinCarryCursorShotPlacementAndTheEnd() throws Exception {
        Phone.start();
        GameCanvas.stateStack = new int[32];
        GameCanvas.stateStack[GameCanvas.stateIndex = 0] = 4;
        GameCanvas.textRows = new byte[27][][];
        GameCanvas.textRows[26] = new byte[256][];
        // The search writes found device names into these 24-byte rows, from row 20 on.
        for (int i = 20; i < 28; i++)
            GameCanvas.textRows[26][i] = new byte[24];
        GameCanvas.unitList = new byte[2][24][12];
        GameCanvas.cellHealth = new byte[2][24][5];
        GameCanvas.cellHealth[1][2] = new byte[] {100, 100, 100, 0, 0};
        GameCanvas.unitStats = new short[24 * 12];
        // Type 5 has 3 cells, which the placed ship's state shows.
        GameCanvas.unitStats[5 * 12 + 3] = 3;
        GameCanvas.unitSprites = new Sprite[2][24];
        GameCanvas.boardOrigins = new int[4];
        GameCanvas.cameraX = 30000;
        GameCanvas.enemySide = 1;
        GameCanvas.pageTop = 0xFFFF;

        EmulatorTestsHelper.startInProcessServer();
        // startHosting without its waiting page (the page engine is not loaded here)
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    host = new Dialog();
                    host.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                host.run();
            }
        });
        // This thread gets its own emulated device, apart from the host's.
        EmulatorTestsHelper.useThreadLocalEmulator();
        Dialog join = GameCanvas.netLink = new Dialog();
        join.searchForHosts();
        for (int i = 0; i < 500 && (join.inquiring || join.serviceCount == 0); i++) {
            join.advanceSearch();
            Thread.sleep(10);
        }
        assertEquals(1, join.serviceCount);
        assertEquals(host.localDevice.getFriendlyName(), new String(GameCanvas.textRows[26][20]).trim());
        join.connectTo(0);
        waitFor(host, true);
        host.sendCursor(7, 3);
        host.sendFire();
        GameCanvas.unitList[1][2][0] = 2;
        GameCanvas.unitList[1][2][1] = 5;
        // Ship 2 of type 5 at (4, 6), direction 1.
        join.sendShipPlaced((byte) 2, new byte[] {2, 5, 4, 6, 1});
        Thread.sleep(200);
        // The non-short-circuit | polls both links on every pass until neither receives anything.
        while (join.receivePackets() | host.receivePackets())
            ;
        assertEquals(7, GameCanvas.pendingCursorX);
        assertEquals(3, GameCanvas.pendingCursorY);
        assertTrue(GameCanvas.remoteFirePending);
        byte[] ship = GameCanvas.unitList[1][2];
        assertEquals("x y dir, afloat with 3 cells", "4 6 1 3", ship[2] + " " + ship[3] + " " + ship[4] + " " + ship[5]);

        // the host's phone drops out: the next keep-alive ping fails, and the link ends with code 0,
        // which picks the "connection lost" result pages (697/736) over "opponent quit" (702/741)
        host.reset();
        join.sendBytePair((byte) 5, (byte) 0);
        assertTrue(join.failed && join.errorCode == 0 && join.connection == null);

        // a search while the phone's radio is busy with another fails at once with the error (code 0)
        Dialog busy = new Dialog();
        busy.searchForHosts();
        // busy's search still holds the radio.
        join.searchForHosts();
        assertTrue(join.failed && join.errorCode == 0 && !join.inquiring);
        busy.reset();

        // the two-phone page's event 161 makes the link (value 1) and drops it (value 0)
        Method event = GameCanvas.class.getDeclaredMethod("handleEvent", int.class, int.class, int.class, int.class);
        event.setAccessible(true);
        GameCanvas.netLink = null;
        // The static method is invoked with a null target; the third argument is the value.
        event.invoke(null, 161, 0, 1, 0);
        assertTrue(GameCanvas.netLink != null);
        event.invoke(null, 161, 0, 0, 0);
        assertTrue(GameCanvas.netLink == null);
    }
}
