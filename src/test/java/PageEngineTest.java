/*
 * Builds a five-element UI file in memory and loads it through the private loadData by reflection.
 * Pages from it are then pushed onto GameCanvas's static page stack. Each test runs key events one
 * frame at a time and checks focus moves, the scripts that handle them, clamped property writes,
 * sprite reference counts and animation cleanup. Every test calls load() again first, since the
 * stack, the elements and their properties are static state shared by all tests in the class.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

// The page engine driven through a small UI file in loadData's format (the worked example of the
// format notes: a page 1 with two menu items 2 and 3, plus a sprite page 4).
public class PageEngineTest {

    /**
     * Records are packed back to back, and each element's id is its place in that order: the
     * filler is 0, the page root is 1, and so on.
     */
    static final char[] ELEMENTS = {
        0, 0, 0xFFFF, 0, 0, 0,                                                  // 0 filler
        3, 2, 0, 0, 0, 0, 0x1F, 0x80, 0, 0, 240, 308, 0, 0,                     // 1 page root
        1, 0, 13, 0x1101, 0, 1, 0x1F, 1, 20, 100, 200, 20, 0x100, 0, 0x100, 1,  // 2 item, p8 by state
        1, 0, 37, 0x1102, 0, 1, 0x1F, 1, 20, 130, 200, 20, 0x100, 0, 0x100, 1,  // 3 item
        2, 0, 0xFFFF, 999, 0, 0, 0, 0, 0,                                       // 4 sprite 999
    };
    /**
     * The numbers in the comments are the char offsets where each script starts. Records point at
     * them: the root's third field is 0, and the two items hold 13 and 37. Each action list ends
     * with 0xFFFF.
     */
    static final char[] SCRIPTS = {
        0xA0, 3, 9,                 // 0 root: back (5) at 3, shown (7) at 9
        34, 0, 32, 1, 2, 0xFFFF,    // 3 POP, then FOCUS 2 (must not run: the page is gone)
        32, 1, 2, 0xFFFF,           // 9 FOCUS 2
        0x492, 18, 22, 27, 32,      // 13 item 2: down, select, focus, blur
        32, 1, 3, 0xFFFF,           // 18 FOCUS 3
        217, 2, 0, 0, 0xFFFF,       // 22 handleEvent 217: pushPage(0)
        44, 2, 0xFFFF, 1, 0xFFFF,   // 27 STATE self 1
        44, 2, 0xFFFF, 0, 0xFFFF,   // 32 STATE self 0
        0x491, 42, 46, 27, 32,      // 37 item 3: up, select, focus, blur
        47, 1, 0xFFFF, 0xFFFF,      // 42 FOCUSSIB previous (item 2)
        0x86, 0, 0xFFFF,            // 46 handleEvent 134
    };

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    static void load() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A header of five shorts, each written big-endian as two bytes. The records that follow
        // are written with writeChar, two bytes each, so the loader reads everything as 16-bit
        // values.
        for (int v : new int[] {5, ELEMENTS.length, SCRIPTS.length, 8, 2 * 8 + 15 * 5}) {
            out.writeShort(v);
        }
        for (char c : ELEMENTS) {
            out.writeChar(c);
        }
        for (char c : SCRIPTS) {
            out.writeChar(c);
        }
        Phone.call("loadData", bytes.toByteArray());
    }

    static int focus() {
        // Slot 0 of the top entry, as MenuJobsTest's focus() reads it.
        return GameCanvas.pageSlots[GameCanvas.pageOffsets[GameCanvas.pageTop]];
    }

    static int prop(int element, int property) throws Exception {
        return (Integer) Phone.call("readProperty", element, property);
    }

    static void set(int element, int property, int value) throws Exception {
        Phone.call("setProperty", element, property, value);
    }

    // One frame with key event `key` queued, as queueUiKeys queues it.
    static void key(int key) throws Exception {
        // The key is queued first. A single updateAnimations(83) call then handles it, so each
        // call to key is one frame.
        Phone.call("enqueue", key);
        Phone.call("updateAnimations", 83);
    }

    @Test
    public void keysMoveFocusThroughScriptsAndSelectReachesHandleEvent() throws Exception {
        load();
        GameCanvas.pushPage(1);
        // pushPage runs the root's shown script, FOCUS 2. Item 2's focus script sets its property
        // 8 to 1. Property 1 reads 20, the value its record holds.
        assertEquals(2, focus());
        assertEquals(20, prop(2, 1));
        assertEquals(1, prop(2, 8));
        // Key 1 runs item 2's down script, FOCUS 3. Item 2's blur script sets its state back to 0,
        // and item 3's focus script sets its own to 1.
        key(1);
        assertEquals(3, focus());
        assertEquals(0, prop(2, 8));
        assertEquals(1, prop(3, 8));
        // Key 0 runs item 3's up script, FOCUSSIB previous, which moves focus back to item 2.
        key(0);
        assertEquals(2, focus());
        // Key 4 selects item 2. handleEvent 217 pushes page 0, so pageTop becomes 1 and the new
        // top entry's root slot holds 0.
        key(4);
        assertEquals(1, GameCanvas.pageTop);
        assertEquals(0, GameCanvas.pageSlots[2 + GameCanvas.pageOffsets[1]]);
    }

    @Test
    public void backBubblesToTheRootAndItsHandlerStopsWhenThePageIsPopped() throws Exception {
        load();
        GameCanvas.pushPage(1);
        // Item 2 has no script for key 5, so the key passes up to the root. The root's back script
        // pops the page. The FOCUS 2 after the POP must not run, and the stack ends empty (pageTop
        // 65535).
        key(5);
        assertEquals(65535, GameCanvas.pageTop);
    }

    @Test
    public void setPropertyPassesTheVetoHookAndClampsScroll() throws Exception {
        load();
        GameCanvas.pushPage(1);
        set(1, 0, 0x88);
        set(1, 4, 100);
        // After this frame, writes to property 6 are clamped and not stored as given: 80 reads 50
        // and -5 reads 0. A write of 30 to property 5 is refused. Once property 0 is 0xC8, a write
        // of 160 to property 6 reads 10.
        Phone.call("updateAnimations", 83);
        set(1, 6, 80);
        assertEquals(50, prop(1, 6));
        set(1, 6, -5);
        assertEquals(0, prop(1, 6));
        set(1, 5, 30);
        assertEquals(0, prop(1, 5));
        set(1, 0, 0xC8);
        set(1, 6, 160);
        assertEquals(10, prop(1, 6));
    }

    @Test
    public void spritePageTakesItsSpriteAndGivesItBackWhenPopped() throws Exception {
        load();
        GameCanvas.pushPage(4);
        int slot = 0;
        // Finds the slot holding element 4's sprite code 999. If the sprite was never loaded, the
        // loop runs past the array's end and the test fails with an exception.
        while (GameCanvas.slotCodes[slot] != 999) {
            slot++;
        }
        assertEquals(1, GameCanvas.slotRefCounts[slot]);
        // popPage(false) gives back the one reference the page took.
        Phone.call("popPage", false);
        assertEquals(0, GameCanvas.slotRefCounts[slot]);
    }

    @Test
    public void animationOfAPoppedPageDoesNotRunOnTheNextPage() throws Exception {
        load();
        GameCanvas.pushPage(1);
        // The animation entry is queued while page 1 is on top. It is popped, the page is pushed
        // again, and 13 frames later element 2's property 1 must still read 20.
        Phone.call("addEntry", 0, 2, 7, 1, 65535, 65535, 200, 1000, 0);
        Phone.call("popPage", false);
        GameCanvas.pushPage(1);
        for (int i = 0; i < 13; i++) {
            Phone.call("updateAnimations", 83);
        }
        assertEquals(20, prop(2, 1));
    }

    @Test
    public void focusOnAnElementOfTheOtherPackIsIgnored() throws Exception {
        load();
        GameCanvas.pushPage(1);
        // 272 is none of the five loaded elements, so the call must leave the focus on element 2.
        Phone.call("setFocus", 272);
        assertEquals(2, focus());
    }
}
