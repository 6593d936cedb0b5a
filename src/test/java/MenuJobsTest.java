/*
 * Drives the whole MIDlet through the emulator with key presses. After each step it checks which
 * page is on top of the page stack, which element has focus, what a text id reads, or how many
 * pixels of one colour lie in some screen rows. The helpers read the game's private fields by name
 * through Game.get and Game.getInt, so they depend on how the page stack is laid out. Most tests
 * begin with Game.records cleared. A restart that keeps Game.records is how a test shows that
 * saved settings are read back. Each test ends on the main menu (page 1) or once the game's MIDlet
 * has stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Start, menus, language, options, help/about, "More games", exit,
// played with keys on a fresh phone (menus.ui numbering of UI file 321).
public class MenuJobsTest {

    // The top page's root element and its focused element (page engine stack).
    static int page() throws Exception {
        // A pageTop of 0xFFFF marks an empty stack, and page() returns -1 then instead of indexing
        // with it.
        int k = Game.getInt("pageTop");
        // pageOffsets[pageTop] is where the top entry's slots begin. The focused element is at
        // offset 0 and the page's root element at offset 2.
        return k == 0xFFFF ? -1 : ((char[]) Game.get("pageSlots"))[2 + ((char[]) Game.get("pageOffsets"))[k]];
    }

    static int focus() throws Exception {
        // Unlike page(), there is no empty-stack check here, so callers use it while a page is
        // shown.
        return ((char[]) Game.get("pageSlots"))[((char[]) Game.get("pageOffsets"))[Game.getInt("pageTop")]];
    }

    /**
     * Three frames run after every key, so the game has handled one key before the next arrives.
     */
    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            Game.key(c);
            Game.frames(3);
        }
    }

    static void waitPage(final int p) throws Exception {
        // Polls page() under the given label. Eight more frames pass before the caller goes on, so
        // the new page is settled when keys reach it.
        Game.waitFor("page " + p, () -> page() == p);
        Game.frames(8);
    }

    static String text(int id) throws Exception {
        // A text id holds the row group in its high byte and the entry in its low byte. For
        // example 12801 = 50 * 256 + 1 reads textRows[50][1], and 6400 reads textRows[25][0]. Each
        // byte becomes one char under ISO-8859-1.
        return new String(((byte[][][]) Game.get("textRows"))[id >> 8][id & 255], "ISO-8859-1");
    }

    // Start a fresh phone, answer the sound prompt, reach the main menu.
    static void mainMenu() throws Exception {
        Game.records = null;
        Game.start();
        // With the default locale, page 255 comes up first on a fresh start; page 273 follows it
        // before the main menu.
        waitPage(255);
        keys(Game.FIRE);
        waitPage(273);
        keys(Game.FIRE);
        waitPage(1);
    }

    // Pixels of colour rgb in rows y0..y1.
    static int count(int y0, int y1, int rgb) {
        // The screen is 240 pixels wide and stored row by row, so index y * 240 starts row y. Row
        // y1 itself is not counted.
        int[] s = Game.screen();
        int n = 0;
        // The alpha byte is masked off, so only the RGB part is compared.
        for (int i = y0 * 240; i < y1 * 240; i++) if ((s[i] & 0xFFFFFF) == rgb) n++;
        return n;
    }

    static boolean stopped() {
        // The game counts as stopped once the emulator's current MIDlet is of any class other than
        // the game's.
        return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftNBCO");
    }

    @Test
    public void startShowsSplashLoadingSoundPromptThenMainMenu() throws Exception {
        Game.records = null;
        Game.start();
        // The state is 0 right after start and becomes 1 by the time page 255 is shown.
        assertEquals(0, Game.state());
        waitPage(255);
        assertEquals(1, Game.state());
        // More than 50 white pixels in rows 100 to 123 show that the prompt has been painted.
        assertTrue(count(100, 124, 0xFFFFFF) > 50);
        keys(Game.FIRE);
        waitPage(273);
        keys(Game.FIRE);
        waitPage(1);
        // On the main menu the focus starts on element 3.
        assertEquals(3, focus());
        // the title, the focused first item (yellow) and the last item (white) on screen
        assertTrue(count(20, 50, 0x90B0FF) > 50);
        assertTrue(count(70, 92, 0xFFE040) > 50);
        assertTrue(count(286, 308, 0xFFFFFF) > 50);
    }

    @Test
    public void keypadMovesFocusSelectsAndGoesBack() throws Exception {
        mainMenu();
        keys(Game.DOWN);
        // The '8' key moves focus down as DOWN does, and '2' moves it up as UP does.
        assertEquals(4, focus());
        keys('8');
        assertEquals(5, focus());
        keys(Game.UP, '2');
        assertEquals(3, focus());
        keys(Game.UP);
        // UP from element 3 wraps to element 19, the last item.
        assertEquals(19, focus());
        // Six DOWNs from element 19 pass through the wrap back to element 3 and stop on the item
        // whose FIRE opens page 261.
        keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(261, page());
        // RIGHT_SOFT steps back one page.
        keys(Game.RIGHT_SOFT);
        assertEquals(1, page());
        // Five DOWNs from element 3 reach that same item, so back on page 1 the focus starts again
        // at element 3. The '5' key selects it as FIRE does.
        keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, '5');
        assertEquals(261, page());
        keys(Game.DOWN, Game.LEFT_SOFT);
        assertEquals(141, page());
        // Two backs climb from page 141 through page 261 to the main menu.
        keys(Game.RIGHT_SOFT, Game.RIGHT_SOFT);
        assertEquals(1, page());
    }

    @Test
    public void languageChosenAtFirstStartAndInOptions() throws Exception {
        // The default locale is kept and put back in finally, so later tests run under the
        // original locale.
        Locale locale = Locale.getDefault();
        try {
            // Under locale "xx" the first start shows the language page 243 before page 255. DOWN
            // and FIRE pick the second language, whose text 12801 reads "Campagne".
            Locale.setDefault(new Locale("xx"));
            Game.records = null;
            Game.start();
            waitPage(243);
            keys(Game.DOWN, Game.FIRE);
            waitPage(255);
            assertEquals("Campagne", text(12801));
            keys(Game.FIRE);
            waitPage(273);
            keys(Game.FIRE);
            waitPage(1);
            // The main menu as painted in the first language, compared later with the same screen
            // in the second.
            int[] french = Game.screen();
            // Five UPs from element 3 reach the options item. The second FIRE selects its first
            // choice, which reopens the language page.
            keys(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP, Game.FIRE, Game.FIRE);
            assertEquals(243, page());
            // Two DOWNs pick the third language. Every text and the painted menu change with it.
            keys(Game.DOWN, Game.DOWN, Game.FIRE);
            waitPage(1);
            assertEquals("Kampagne", text(12801));
            assertFalse(java.util.Arrays.equals(french, Game.screen()));
            // the saved language wins over the phone's locale
            Locale.setDefault(Locale.ENGLISH);
            // This start keeps the record store, so the language saved before is read back even
            // though the locale is now English.
            Game.start();
            waitPage(255);
            assertEquals("Kampagne", text(12801));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void optionsKeptAfterRestart() throws Exception {
        mainMenu();
        // Options: key layout (third choice), notifications off, sound off, back to the menu
        keys(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP, Game.FIRE, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
        keys(Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE, Game.DOWN, Game.FIRE, Game.RIGHT_SOFT);
        keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE, Game.RIGHT_SOFT);
        assertEquals(1, page());
        // This restart keeps the record stores, so the three choices must come back in saveData at
        // indices 0, 3 and 4.
        Game.start();
        waitPage(255);
        int[] settings = (int[]) Game.get("saveData");
        assertEquals(0, settings[0]);
        assertEquals(0, settings[3]);
        assertEquals(1, settings[4]);
    }

    @Test
    public void helpAndAboutWithTheVersion() throws Exception {
        mainMenu();
        // Four UPs from element 3, then two FIREs, open the help text on page 34. More than 500
        // white pixels in rows 40 to 299 show the text is painted.
        keys(Game.UP, Game.UP, Game.UP, Game.UP, Game.FIRE, Game.FIRE);
        assertEquals(34, page());
        assertTrue(count(40, 300, 0xFFFFFF) > 500);
        keys(Game.RIGHT_SOFT);
        // Back from the help text lands on page 267, the page that led to it.
        assertEquals(267, page());
        // After one more back, three UPs and FIRE open page 146.
        keys(Game.RIGHT_SOFT, Game.UP, Game.UP, Game.UP, Game.FIRE);
        assertEquals(146, page());
        // getAppProperty reads the MIDlet-Version attribute. Text 6400 must contain "Version
        // <value> ", and the text itself is the failure message.
        String version = MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version");
        assertTrue(text(6400), text(6400).contains("Version " + version + " "));
        keys(Game.RIGHT_SOFT);
        assertEquals(1, page());
    }

    @Test
    public void moreGamesPagesAndALink() throws Exception {
        mainMenu();
        // with none of the four pages' links left, "More games" opens none of them; back leaves it
        boolean[] enabled = (boolean[]) Game.get("igpPageEnabled"), kept = enabled.clone();
        java.util.Arrays.fill(enabled, 0, 4, false);
        keys(Game.UP, Game.UP, Game.FIRE);
        // With no page enabled, "More games" opens page 20, and back returns to the main menu.
        assertEquals(20, page());
        keys(Game.RIGHT_SOFT);
        assertEquals(1, page());
        System.arraycopy(kept, 0, enabled, 0, 4);
        keys(Game.UP, Game.UP, Game.FIRE);
        // With the links restored it opens page 21. RIGHT goes to page 29, and two LEFTs go to
        // page 45.
        assertEquals(21, page());
        keys(Game.RIGHT);
        assertEquals(29, page());
        keys(Game.LEFT, Game.LEFT);
        assertEquals(45, page());
        keys('8');
        // On the link page the '8' key moves linkCursor from 0 to 1.
        assertEquals(1, Game.getInt("linkCursor"));
        // FIRE is pressed straight on the display, with no frames after it. The test then polls
        // until the game has stopped.
        Game.display().keyPressed(Game.FIRE);
        Game.waitFor("the link to stop the game", MenuJobsTest::stopped);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        mainMenu();
        // RIGHT_SOFT and then UP on the main menu open page 151; its FIRE ends the MIDlet.
        keys(Game.RIGHT_SOFT, Game.UP);
        assertEquals(151, page());
        Game.display().keyPressed(Game.FIRE);
        Game.waitFor("the MIDlet destroyed", MenuJobsTest::stopped);
    }
}
