/*
 * Writes sprites byte by byte in the layout Sprite.load reads and paints them into MIDP images.
 * Pixel rows are then compared with expected colours. The three tests cover a frame and a flipped
 * animation frame, word wrapping with a made-up font, and a palette change inside a drawn string.
 * Phone.start comes first because Image and Graphics need the emulator device.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

    /**
     * Opaque ARGB values as getRGB returns them. A new mutable image starts white.
     */
    static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    // One sprite in Sprite's format: modules {w, h}, frames and animations as lists of
    // {id, dx, dy, flags}, palettes, then each module's pixels.
    static byte[] sprite(int[][] modules, int[][][] frames, int[][][] anims, int[][] palettes,
            int[][] pixels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        // Module sizes are written as two shorts each.
        out.writeShort(modules.length);
        for (int[] m : modules) {
            out.writeShort(m[0]);
            out.writeShort(m[1]);
        }
        // Frames and animations share one layout: the list count, then each list's length, then
        // every entry as id, dx and dy in shorts plus a one-byte flags value.
        for (int[][][] parts : new int[][][][] {frames, anims}) {
            out.writeShort(parts.length);
            for (int[][] p : parts) {
                out.writeShort(p.length);
            }
            for (int[][] p : parts) {
                for (int[] part : p) {
                    out.writeShort(part[0]);
                    out.writeShort(part[1]);
                    out.writeShort(part[2]);
                    out.writeByte(part[3]);
                }
            }
        }
        out.writeByte(palettes.length);
        // One colour count is taken from the first palette and used for all of them, so every
        // palette must have that length. Colours are written as four-byte ints.
        out.writeShort(palettes[0].length);
        for (int[] palette : palettes) {
            for (int c : palette) {
                out.writeInt(c);
            }
        }
        // One palette-index byte per pixel, module after module, w * h bytes each.
        for (int[] p : pixels) {
            for (int i : p) {
                out.writeByte(i);
            }
        }
        return bytes.toByteArray();
    }

    // A font: the space is 3 pixels wide, every other glyph a filled 4x5 block of colour 1.
    static Sprite font(int[][] palettes) throws IOException {
        // The 224 glyphs cover the bytes 32 to 255. Glyph 0 uses module 0, 3x5 of index 0. Every
        // other glyph uses module 1, 4x5 of index 1, so with palette {0, RED} it paints red.
        int[][] glyphs = new int[224][];
        glyphs[0] = new int[] {0, 0, 0, 0};
        for (int g = 1; g < 224; g++) {
            glyphs[g] = new int[] {1, 0, 0, 0};
        }
        Sprite font = new Sprite();
        font.load(sprite(new int[][] {{3, 5}, {4, 5}}, new int[][][] {glyphs}, new int[0][][], palettes,
                new int[][] {new int[15], {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}}), 0);
        font.charMap = new byte[256];
        // Byte b maps to glyph b - 32, so the space is glyph 0.
        for (int b = 32; b < 256; b++) {
            font.charMap[b] = (byte) (b - 32);
        }
        return font;
    }

    static int[] row(Image image, int y) {
        int[] rgb = new int[image.getWidth()];
        image.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
        return rgb;
    }

    static Image canvas(int w, int h) {
        Image image = Image.createImage(w, h);
        return image;
    }

    @Test
    public void framePaintsItsModulePixelsAndFlips() throws IOException {
        Sprite s = new Sprite();
        // Module 0 is 2x1 with colours RED and BLUE. Frame 0 draws it at dx 1. Animation 0 has one
        // step: frame 0 at dy 1 with flag 1.
        s.load(sprite(new int[][] {{2, 1}}, new int[][][] {{{0, 1, 0, 0}}}, new int[][][] {{{0, 0, 1, 1}}},
                new int[][] {{0, RED, BLUE}}, new int[][] {{1, 2}}), 0);
        Image image = canvas(6, 3);
        Graphics g = image.getGraphics();
        s.paintFrame(g, 0, 0, 0, 0, 0, 0);
        // the animation frame flips X around x = 6 and moves down by 1
        s.paintAnimFrame(g, 0, 0, 6, 1, 0, 0, 0);
        assertArrayEquals(new int[] {WHITE, RED, BLUE, WHITE, WHITE, WHITE}, row(image, 0));
        assertArrayEquals(new int[] {WHITE, WHITE, WHITE, BLUE, RED, WHITE}, row(image, 2));
        assertEquals(1, s.getAnimLength(0));
        // An animation index the sprite lacks gives length 0.
        assertEquals(0, s.getAnimLength(1));
    }

    @Test
    public void wrapBreaksALongLineAtTheWidth() throws IOException {
        Sprite font = font(new int[][] {{0, RED}});
        byte[] text = "AB CD EF".getBytes();
        // "AB" is 4 + 4 = 8 wide, and adding " CD" gives 8 + 3 + 8 = 19, more than 12. So each
        // space becomes a break and three lines of 5 rows are left.
        font.wrapText(text, 12, true);
        assertEquals(8, font.getTextWidth(text, 0, text.length - 1));
        Image image = canvas(12, 15);
        font.drawString(image.getGraphics(), text, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Rows 0, 5 and 10 are the first rows of the three lines. Each line is two glyphs in red,
        // then white.
        for (int y = 0; y < 15; y += 5) {
            assertArrayEquals(new int[] {RED, RED, RED, RED, RED, RED, RED, RED, WHITE, WHITE, WHITE, WHITE},
                    row(image, y));
        }
        // wrapping again at a wider width first takes the old breaks out
        font.wrapText(text, 30, true);
        // At width 30 the whole text, 8 + 3 + 8 + 3 + 8 = 30, fits on one line.
        assertEquals(3 * 8 + 2 * 3, font.getTextWidth(text, 0, text.length - 1));
    }

    @Test
    public void paletteByteChangesTheColoursForTheRestOfTheCall() throws IOException {
        Sprite font = font(new int[][] {{0, RED}, {0, GREEN}});
        Image image = canvas(12, 5);
        // The bytes 1, 1 between A and B take no width, and B is painted in the second palette,
        // GREEN.
        font.drawString(image.getGraphics(), new byte[] {'A', 1, 1, 'B'}, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The next call starts over in palette 0, so C at x 8 is red again and the palette field
        // ends at 0.
        font.drawString(image.getGraphics(), "C", 8, 0, Graphics.TOP | Graphics.LEFT);
        assertArrayEquals(new int[] {RED, RED, RED, RED, GREEN, GREEN, GREEN, GREEN, RED, RED, RED, RED},
                row(image, 0));
        assertEquals(0, font.palette);
    }
}
