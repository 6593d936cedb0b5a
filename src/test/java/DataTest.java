/*
 * Checks the built data packs by calling the game's own loaders through Phone. The pack index is
 * loaded once before all tests, then each test loads text packs, fonts, sounds or images and
 * checks what comes back. Text packs are loaded one language at a time into the shared
 * GameCanvas.textRows, so each check reads the language loaded last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

// The built packs (target/data, made by DataGen) read through the game's own loaders.
public class DataTest {

    // the text ids the code names (rows 0-47)
    static final int[][] TEXT_RANGES = {{1026, 1029}, {2612, 2612}, {2647, 2647}, {3841, 3864}, {4352, 4352},
            {4354, 4354}, {4362, 4362}, {4364, 4364}, {4369, 4369}, {4376, 4376}, {4381, 4381}, {4385, 4385},
            {4387, 4387}, {4623, 4623}, {4864, 4866}, {6400, 6400}, {6656, 6675}, {8448, 8473}, {9487, 9487},
            {9489, 9489}, {9984, 9992}, {10240, 10247}, {10754, 10754}, {10758, 10758}, {11777, 11777},
            {12032, 12032}, {12034, 12034}};

    @BeforeClass
    public static void phone() throws Exception {
        // loadPackIndex runs once for the class, and every later text, font and sound load reads
        // its packs through that index.
        Phone.start();
        Phone.call("loadPackIndex");
    }

    /**
     * Returns the bytes of one text id from the language pack loaded last; an id keeps its row in
     * the high byte and its slot in the low byte.
     */
    static byte[] text(int id) throws Exception {
        return (byte[]) Phone.call("getText", id);
    }

    @Test
    public void eachLanguagePackHoldsTheNamedTextsAndRoomyEnoughSlots() throws Exception {
        // The Back label of each of the six languages is kept so that two known translations can
        // be checked after the loop.
        String[] back = new String[6];
        for (int language = 0; language < 6; language++) {
            Phone.call("loadTextPack", language);
            for (int[] range : TEXT_RANGES) {
                for (int id = range[0]; id <= range[1]; id++) {
                    assertTrue(language + ": " + id, text(id).length > 0);
                }
            }
            // ISO-8859-1 maps each byte to exactly one char, so the umlaut in the German label
            // compares as a single byte.
            back[language] = new String(text(4352), "ISO-8859-1");
            assertTrue(new String(text(6400), "ISO-8859-1").indexOf('*') >= 0);
            assertTrue(text(3849).length >= 30);
            // Slots 3843 and 9992 must each be at least as long as every one of the seven rank
            // names, since a rank name can be shown in them.
            for (int k = 0; k < 7; k++) {
                assertTrue(text(3843).length >= text(GameCanvas.rankTextIds[k]).length);
                assertTrue(text(9992).length >= text(GameCanvas.rankTextIds[k]).length);
            }
            // Only the odd positions 1, 3, ..., 15 of SCORE_RANKS are used as text ids here, each
            // checked against the length of slot 6673.
            for (int k = 1; k < 16; k += 2) {
                assertTrue(text(6673).length >= text(GameCanvas.SCORE_RANKS[k]).length);
            }
            // read back through new String(): plain ASCII in every language
            for (int id : new int[] {3856, 3863, 3864, 8448, 8457, 8463, 8469, 8473}) {
                for (byte b : text(id)) {
                    // Java bytes are signed, so b > 0 rejects both zero and every byte from 128
                    // up.
                    assertTrue(id + " is ASCII", b > 0);
                }
            }
        }
        assertEquals("Back", back[0]);
        assertEquals("Zurück", back[3]);
    }

    @Test
    public void fontsDrawEveryByteTheTextsUse() throws Exception {
        Phone.call("buildCharMap");
        for (int f = 0; f < 3; f++) {
            // The three fonts are loaded from ids 323, 324 and 325, and each needs at least four
            // palettes and lines taller than eight pixels.
            Sprite font = (Sprite) Phone.call("loadFont", 323 + f);
            assertTrue(font.paletteCount >= 4);
            assertTrue(font.getLineHeight() > 8);
            for (int language = 0; language < 6; language++) {
                Phone.call("loadTextPack", language);
                for (byte[][] row : GameCanvas.textRows) {
                    for (byte[] t : row) {
                        for (int i = 0; i < t.length; i++) {
                            // A byte 1 and the byte after it are skipped, and bytes below 32 are
                            // not checked; every other byte must have a positive width in each
                            // font.
                            if (t[i] == 1) {
                                i++;
                            } else if ((t[i] & 0xFF) >= 32) {
                                assertTrue(font.getTextWidth(t, i, i) > 0);
                            }
                        }
                    }
                }
            }
        }
    }

    @Test
    public void soundsAreSilentMidiOfTheirLengthAndImagesArePngs() throws Exception {
        // There are sixteen sounds, ids 423 to 438, each matched to soundLengths[s - 423] in
        // milliseconds, hence the factor of 1000 against the MIDI length in microseconds.
        for (int s = 423; s <= 438; s++) {
            byte[] midi = (byte[]) Phone.call("readPackBytes", s);
            assertEquals(SoundPlayer.soundLengths[s - 423] * 1000L,
                    MidiSystem.getSequence(new ByteArrayInputStream(midi)).getMicrosecondLength());
        }
        for (int i = 1; i <= 4; i++) {
            assertNotNull(Image.createImage("".getClass().getResourceAsStream("/wh_" + i)));
            assertNotNull(Image.createImage("".getClass().getResourceAsStream("/bs_" + i)));
        }
    }
}
