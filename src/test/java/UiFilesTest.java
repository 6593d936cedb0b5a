/*
 * Checks the UI files 321, 322 and 402 exactly as the build-time UiCompiler.compile produces them:
 * UiCompiler is compiled into a temporary directory, loaded through its own class loader, and
 * compile is called reflectively once per file. walk parses a file's header and records into a
 * per-id type and page root, which one test compares with fixed strings. The other tests load a
 * file into GameCanvas's static fields through reflection, push a page, feed key events and read
 * the page stack back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

// The UI files 321, 322 and 402 as src/build/java/UiCompiler.java makes them from src/main/data/ui
// (compiled here with the JDK's compiler: the build-time sources are not on the test classpath).
public class UiFilesTest {

    /**
     * Static UiCompiler.compile(File, int) method; it stays null until compiler() has run before
     * the tests.
     */
    static Method compile;

    @BeforeClass
    public static void compiler() throws Exception {
        Phone.start();
        File out = Files.createTempDirectory("uicompiler").toFile();
        // A result of 0 means the source compiled; the null arguments leave the compiler on the
        // standard streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(),
                "src/build/java/UiCompiler.java"));
        compile = new URLClassLoader(new URL[] {out.toURI().toURL()}).loadClass("UiCompiler")
                .getMethod("compile", File.class, int.class);
    }

    static byte[] file(int index) throws Exception {
        // A null receiver works because compile is static; the data path is relative to the
        // working directory.
        return (byte[]) compile.invoke(null, new File("src/main/data"), index);
    }

    // Walks the records (as GameCanvas.loadData reads them) and returns per id: type << 16 | root of its page.
    static int[] walk(byte[] b) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        // The header holds n records, l record words and s words of a second table, followed by 4
        // skipped bytes; the size check below then needs (5 + l + s) 16-bit words, so l=10 and s=4
        // give 38 bytes.
        int n = in.readUnsignedShort(), l = in.readUnsignedShort(), s = in.readUnsignedShort();
        in.skipBytes(4);
        int[] d = new int[l], e = new int[n], res = new int[n];
        for (int i = 0; i < l; i++)
            d[i] = in.readUnsignedShort();
        assertEquals(2 * (5 + l + s), b.length);
        int off = 0;
        for (int id = 0; id < n; id++) {
            e[id] = off;
            // Word 2 is either 0xFFFF or an index into the s-word table.
            int h = d[off + 2];
            if (h != 0xFFFF)
                assertEquals(true, h < s);
            // Each record has a type word, a child-count word and word 2; types 1 to 3 add 3 more
            // words, then come three masks, each followed by one word per set bit, so mask 0b101
            // takes 3 words.
            off += 3 + (d[off] >= 1 && d[off] <= 3 ? 3 : 0);
            for (int k = 0; k < 3; k++)
                off += 1 + Integer.bitCount(d[off]);
        }
        // The records must use up all l words exactly, with nothing left over.
        assertEquals(l, off);
        // A record starts a new page only when no children are pending, and each record adds its
        // own child count to left: if id 1 has 2 childless children, ids 2 and 3 get root 1 and id
        // 4 is its own root.
        for (int id = 0, root = 0, left = 0; id < n; id++) {
            if (left == 0)
                root = id;
            else
                left--;
            left += d[e[id] + 1];
            res[id] = d[e[id]] << 16 | root;
        }
        return res;
    }

    // id:type@root for every id the code names , in each file.
    static final String NAMED_321 = "1:3@1 14:1@1 20:3@20 21:3@21 22:0@21 29:3@29 30:0@29 37:3@37 38:0@37 45:3@45 "
            + "46:0@45 59:2@58 163:2@161 243:3@243 255:3@255 261:3@261 266:1@261 267:3@267 272:1@267 273:3@273 "
            + "280:3@280 284:1@280 390:2@388 395:1@388 396:1@388 562:0@560 572:0@560 578:0@560 591:0@560 597:0@560 "
            + "603:0@560 616:0@560 622:0@560 635:0@560 648:0@560 654:0@560 660:0@560 676:0@560 586:2@560 611:2@560 "
            + "630:2@560 643:2@560 668:2@560 684:2@560 694:1@690 695:1@690 708:3@708 736:3@736 741:3@741 757:3@757 "
            + "750:3@750 872:3@872 889:3@889 1080:0@1079 1081:0@1079";
    static final String NAMED_322 = "1:3@1 14:1@1 20:3@20 21:2@20 125:2@123 217:3@217 223:3@223 228:1@223 229:3@229 "
            + "234:1@229 235:3@235 243:3@243 280:3@280 284:1@280 351:2@349 356:1@349 357:1@349 523:0@521 533:0@521 "
            + "539:0@521 552:0@521 558:0@521 564:0@521 577:0@521 583:0@521 596:0@521 609:0@521 615:0@521 621:0@521 "
            + "637:0@521 547:2@521 572:2@521 591:2@521 604:2@521 629:2@521 645:2@521 655:1@651 656:1@651 669:3@669 "
            + "697:3@697 702:3@702 750:3@750 757:3@757 872:3@872 889:3@889 1041:0@1040 1081:0@1040";
    static final String NAMED_402 = "13:0@13 16:3@16 21:1@16 22:3@22 27:1@22 28:3@28 33:1@28 34:3@34 39:1@34 "
            + "40:3@40 44:1@40 75:0@75 76:3@75 77:3@75 78:1@75 79:0@79";

    @Test
    public void namedIdsAreTheElementsTheCodeMeans() throws Exception {
        int[] files = {321, 322, 402};
        String[] named = {NAMED_321, NAMED_322, NAMED_402};
        for (int f = 0; f < 3; f++) {
            int[] el = walk(file(files[f]));
            for (String t : named[f].split(" ")) {
                int id = Integer.parseInt(t.substring(0, t.indexOf(':')));
                // The packed value is unpacked into the same "type@root" form that the expected
                // strings use.
                String got = (el[id] >> 16) + "@" + (el[id] & 0xFFFF);
                assertEquals(files[f] + ": " + id, t.substring(t.indexOf(':') + 1), got);
            }
        }
    }

    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object v) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    static void call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                // The first method whose name and parameter count match is used, and Integer
                // arguments are narrowed for char parameters because reflection does not convert
                // Integer to char.
                for (int i = 0; i < args.length; i++)
                    if (m.getParameterTypes()[i] == char.class)
                        args[i] = Character.valueOf((char) ((Integer) args[i]).intValue());
                m.setAccessible(true);
                m.invoke(null, args);
                return;
            }
    }

    static int top(int field) throws Exception {
        // pageOffsets[pageTop] is where the top page's slots begin in pageSlots: slot 0 holds the
        // focused element and slot 2 the page root.
        return ((char[]) field("pageSlots"))[((char[]) field("pageOffsets"))[(Integer) field("pageTop")] + field];
    }

    // A key event (§1.6 codes) to the focused element of the top page, as the input queue delivers it.
    static void key(int ev) throws Exception {
        call("executeOpcodes", ev, 0, top(0), 0, 0);
    }

    static void load(int index) throws Exception {
        // Fresh text rows are set before loadData, so no text from a previously loaded file
        // carries over.
        byte[][][] texts = new byte[52][256][1];
        set("textRows", texts);
        call("loadData", file(index));
        set("uiFileId", index);
    }

    @Test
    public void eachFileLoadsAndItsFirstPageOpens() throws Exception {
        for (int index : new int[] {321, 322, 402}) {
            load(index);
            int root = index == 402 ? 16 : 1;
            GameCanvas.pushPage(root);
            assertEquals(root, top(2));
            assertEquals(index == 402 ? 21 : 3, top(0));
            // The page stack is emptied because GameCanvas state is static and is shared by the
            // next file and test.
            call("drainPages");
        }
    }

    @Test
    public void mainMenuOptionsSoundOff() throws Exception {
        load(322);
        set("saveData", new int[21]);
        ((int[]) field("saveData"))[0] = 1;
        SoundPlayer.soundEnabled = true;
        GameCanvas.pushPage(1);
        for (int i = 0; i < 5; i++)
            key(1);
        key(4); // Options
        assertEquals(223, top(2));
        for (int i = 0; i < 3; i++)
            key(1);
        // After three presses of key 1, the focus is on element 228, the Sound entry.
        assertEquals(228, top(0));
        key(4); // Sound
        key(1);
        key(4); // Off
        assertEquals(0, ((int[]) field("saveData"))[0]);
        assertFalse(SoundPlayer.soundEnabled);
        // Choosing Off leaves the options page 223 on top.
        assertEquals(223, top(2));
        call("drainPages");
    }
}
