import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A sprite: modules (rectangles of indexed pixels), frames (modules placed at offsets),
 * animations (frames placed at offsets), palettes, and one cached Image per module and palette.
 * A font is a sprite whose frame 0 lists the glyphs: its frame module g is the glyph of the
 * byte that charMap maps to g, frame module 0 is the space, and module 0's height is the line
 * height.
 *
 * Format, big-endian, self-delimiting:
 *   u8  version = 1
 *   u16 moduleCount M;  M x { u16 w; u16 h }
 *   u16 frameCount F;   F x u16 n (the frame's module count);
 *                       then all frames' modules: sum(n) x { u16 module; s16 dx; s16 dy; u8 flags }
 *   u16 animCount A;    A x u16 n;  then sum(n) x { u16 frame; s16 dx; s16 dy; u8 flags }
 *   u8  paletteCount P; u16 colorCount C;  P x C x s32 ARGB (alpha 0 = transparent)
 *   M x (w*h bytes)     colour indices, row by row
 * Flags: 1 flips X, 2 flips Y.
 */
public class Sprite {

    // palette used by the next draw call
    public int palette;
    public int paletteCount;
    // byte value -> glyph (frame module of frame 0), shared by the fonts
    public byte[] charMap;
    // extra pixels between text lines
    public int lineSpacing;
    public short[] heights;
    public boolean loop;
    // the modules' colour indices; null once freed, after which no new image can be built
    public byte[] imageData;

    private short[] widths;
    private int[] moduleOffsets;
    // frame f's modules are entries frameStarts[f] .. frameStarts[f + 1] - 1, animations alike
    private short[] frameStarts, frameModules, frameXs, frameYs;
    private byte[] frameFlags;
    private short[] animStarts, animFrames, animXs, animYs;
    private byte[] animFlags;
    private int[][] colors;
    private Image[][] cache;

    public void load(byte[] d, int off) {
        // The stream starts at off and runs to the end of d.
        loadStream(new ByteArrayInputStream(d, off, d.length - off), 0, 0);
    }

    public void loadStream(InputStream in, int skip, int length) {
        try {
            DataInputStream data = new DataInputStream(in);
            // Bytes before the sprite are passed over; the version byte comes next and is read
            // past unchecked.
            data.skip(skip);
            data.readUnsignedByte();
            int count = data.readUnsignedShort();
            widths = new short[count];
            heights = new short[count];
            moduleOffsets = new int[count + 1];
            for (int m = 0; m < count; m++) {
                // Sizes are kept as signed shorts; getImage builds no image for a module whose
                // width or height is not positive.
                widths[m] = data.readShort();
                heights[m] = data.readShort();
                // Running pixel total: modules 4x3 and 2x2 give offsets 0, 12, 16, so module 1
                // owns imageData bytes 12..15.
                moduleOffsets[m + 1] = moduleOffsets[m] + widths[m] * heights[m];
            }
            frameStarts = readStarts(data);
            int n = frameStarts[frameStarts.length - 1];
            frameModules = new short[n];
            frameXs = new short[n];
            frameYs = new short[n];
            frameFlags = new byte[n];
            readParts(data, frameModules, frameXs, frameYs, frameFlags);
            animStarts = readStarts(data);
            n = animStarts[animStarts.length - 1];
            animFrames = new short[n];
            animXs = new short[n];
            animYs = new short[n];
            animFlags = new byte[n];
            readParts(data, animFrames, animXs, animYs, animFlags);
            paletteCount = data.readUnsignedByte();
            // Every palette has the same colour count, read once for all of them.
            colors = new int[paletteCount][data.readUnsignedShort()];
            for (int p = 0; p < paletteCount; p++) {
                for (int c = 0; c < colors[p].length; c++) {
                    colors[p][c] = data.readInt();
                }
            }
            imageData = new byte[moduleOffsets[count]];
            data.readFully(imageData);
            cache = new Image[paletteCount][count];
        } catch (IOException e) {
            // A truncated stream also ends up here, as an unchecked exception carrying only the
            // message.
            throw new RuntimeException(e.toString());
        }
    }

    // Reads the part counts of each frame or animation and sums them into start offsets.
    private static short[] readStarts(DataInputStream data) throws IOException {
        int count = data.readUnsignedShort();
        short[] starts = new short[count + 1];
        for (int i = 0; i < count; i++) {
            // Counts 2, 3, 1 give starts 0, 2, 5, 6; the last entry is the total number of parts.
            starts[i + 1] = (short) (starts[i] + data.readUnsignedShort());
        }
        return starts;
    }

    private static void readParts(DataInputStream data, short[] ids, short[] xs, short[] ys,
            byte[] flags) throws IOException {
        for (int i = 0; i < ids.length; i++) {
            ids[i] = data.readShort();
            xs[i] = data.readShort();
            ys[i] = data.readShort();
            flags[i] = data.readByte();
        }
    }

    // ===== image cache =====

    // Builds the images of modules first..last (-1 = the last module) in palette pal; with
    // palCopy >= 0 palette pal shares the images of palette palCopy instead.
    public void cachePalette(int pal, int first, int last, int palCopy) {
        if (palCopy >= 0) {
            // Both palettes then share one array, so an image built later for either shows up in
            // both until releaseCache.
            cache[pal] = cache[palCopy];
            return;
        }
        if (last < 0) {
            last = widths.length - 1;
        }
        for (int m = first; m <= last; m++) {
            getImage(pal, m);
        }
    }

    // Builds the images of the modules that frame uses, in palette pal.
    public void cacheFrame(int pal, int frame) {
        for (int i = frameStarts[frame]; i < frameStarts[frame + 1]; i++) {
            getImage(pal, frameModules[i]);
        }
    }

    // Builds the images of every frame of animation anim, in palette pal.
    public void cacheAnimation(int pal, int anim) {
        for (int i = animStarts[anim]; i < animStarts[anim + 1]; i++) {
            cacheFrame(pal, animFrames[i]);
        }
    }

    public void releaseCache() {
        // Cached images are dropped and rebuilt on demand, but only while imageData is still held.
        cache = new Image[paletteCount][widths.length];
    }

    private Image getImage(int pal, int m) {
        Image image = cache[pal][m];
        // With imageData freed, an image not yet cached stays null and paintModule draws nothing
        // for it.
        if (image == null && imageData != null && widths[m] > 0 && heights[m] > 0) {
            int[] argb = new int[widths[m] * heights[m]];
            for (int i = 0; i < argb.length; i++) {
                // Each pixel byte is an unsigned index of 0..255 and must be below the palette's
                // colour count.
                argb[i] = colors[pal][imageData[moduleOffsets[m] + i] & 0xFF];
            }
            // Alpha is processed, so a colour with alpha 0 leaves its pixel transparent.
            image = cache[pal][m] = Image.createRGBImage(argb, widths[m], heights[m], true);
        }
        return image;
    }

    // ===== queries =====

    // Number of frames of animation anim; 0 for an animation the sprite does not have.
    public int getAnimLength(int anim) {
        // This is the only query that range-checks its index.
        return anim >= 0 && anim < animStarts.length - 1 ? animStarts[anim + 1] - animStarts[anim] : 0;
    }

    public int getLineHeight() {
        return heights[0];
    }

    // Width of the widest line of t[first..last], last included.
    public int getTextWidth(byte[] t, int first, int last) {
        int width = 0;
        // Each step jumps past the break that ends the line; lineEnd returns last + 1 at the end,
        // which stops the loop.
        for (int i = first; i <= last; i = lineEnd(t, i, last) + 1) {
            width = Math.max(width, lineWidth(t, i, last));
        }
        return width;
    }

    // ===== drawing =====

    // Draws module m with its top-left corner at (x, y).
    public void paintModule(Graphics g, int m, int x, int y, int flags) {
        Image image = getImage(palette, m);
        if (image != null) {
            // 2 mirrors, 1 mirrors and turns by 180 degrees (a vertical flip), 3 turns by 180
            int transform = (flags & 1) != 0 ? ((flags & 2) != 0 ? 3 : 2) : ((flags & 2) != 0 ? 1 : 0);
            // With a transform, the top-left anchor applies to the transformed region, so a
            // flipped module keeps its rectangle.
            g.drawRegion(image, 0, 0, widths[m], heights[m], transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        for (int i = frameStarts[frame]; i < frameStarts[frame + 1]; i++) {
            int m = frameModules[i];
            // Mirrored about x: dx 3, width 5, x 100 spans 103..107 unflipped and 92..96 flipped.
            int mx = (flags & 1) != 0 ? x - frameXs[i] - widths[m] : x + frameXs[i];
            int my = (flags & 2) != 0 ? y - frameYs[i] - heights[m] : y + frameYs[i];
            // XOR lets a flipped part inside a flipped frame come out unflipped; hx and hy are
            // subtracted after mirroring and are never mirrored.
            paintModule(g, m, mx - hx, my - hy, flags ^ frameFlags[i]);
        }
    }

    public void paintAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        // aframe is unchecked and must be below getAnimLength(anim).
        int i = animStarts[anim] + aframe;
        // Only the offset is mirrored here, without a width, because paintFrame mirrors each
        // module itself.
        paintFrame(g, animFrames[i], (flags & 1) != 0 ? x - animXs[i] : x + animXs[i],
                (flags & 2) != 0 ? y - animYs[i] : y + animYs[i], flags ^ animFlags[i], hx, hy);
    }

    // ===== text =====
    // In a text, byte 10 and byte 13 (a break put in by wrapText) end a line, byte 1 makes the
    // next byte the palette for the rest of the call, and other bytes below 32 draw nothing.

    public void drawString(Graphics g, byte[] t, int x, int y, int anchor) {
        drawBlock(g, t, x, y, anchor, false);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        byte[] t = new byte[s.length()];
        for (int i = 0; i < t.length; i++) {
            // Only the low 8 bits of each char are kept.
            t[i] = (byte) s.charAt(i);
        }
        drawBlock(g, t, x, y, anchor, false);
    }

    // Like drawString, but each line is aligned by itself.
    public void drawWrappedText(Graphics g, byte[] t, int x, int y, int anchor) {
        drawBlock(g, t, x, y, anchor, true);
    }

    // Breaks t in place, at the last space before a line would pass maxWidth; with reset, the
    // breaks of an earlier call are taken out first.
    public void wrapText(byte[] t, int maxWidth, boolean reset) {
        int width = 0;
        int space = -1;
        int widthAfterSpace = 0;
        for (int i = 0; i < t.length; i++) {
            // wrapText only ever puts 13 on a space, so every 13 turns back into a space.
            if (reset && t[i] == 13) {
                t[i] = 32;
            }
            int b = t[i] & 0xFF;
            if (b == 10 || b == 13) {
                width = 0;
                space = -1;
            } else if (b == 1) {
                // Steps over the palette byte so it is never measured as a glyph.
                i++;
            } else if (b >= 32) {
                width += glyphWidth(b);
                if (b == 32) {
                    space = i;
                    widthAfterSpace = width;
                } else if (width > maxWidth && space >= 0) {
                    t[space] = 13;
                    // Keeps only the width after the space: with glyphs 5 wide and maxWidth 20,
                    // "ab cd" reaches 25 at d and drops the 15 up to and including the space,
                    // leaving 10 for "cd".
                    width -= widthAfterSpace;
                    space = -1;
                }
            }
        }
    }

    private void drawBlock(Graphics g, byte[] t, int x, int y, int anchor, boolean eachLine) {
        int last = t.length - 1;
        int lines = 1;
        // Each break adds one line, so a trailing break counts an empty last line; empty text
        // counts one line and draws nothing.
        for (int i = lineEnd(t, 0, last); i <= last; i = lineEnd(t, i + 1, last)) {
            lines++;
        }
        int blockWidth = getTextWidth(t, 0, last);
        int lineHeight = heights[0] + lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            // The spacing after the last line is left out: 3 lines of height 10 with spacing 2 are
            // 34 tall, so y moves up 17.
            y -= (lines * lineHeight - lineSpacing) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * lineHeight - lineSpacing;
        }
        // Palette changes made by byte 1 hold only for this call.
        int saved = palette;
        for (int i = 0; i <= last; y += lineHeight) {
            int width = eachLine ? lineWidth(t, i, last) : blockWidth;
            int penX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                penX -= width / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                penX -= width;
            }
            int end = lineEnd(t, i, last);
            for (; i < end; i++) {
                int b = t[i] & 0xFF;
                if (b == 1) {
                    palette = t[++i];
                } else if (b >= 32) {
                    int glyph = glyph(b);
                    paintModule(g, frameModules[glyph], penX + frameXs[glyph], y + frameYs[glyph], 0);
                    penX += widths[frameModules[glyph]];
                }
            }
            // Skips the break byte itself.
            i = end + 1;
        }
        palette = saved;
    }

    // Index of the break that ends the line starting at t[i], or last + 1.
    private static int lineEnd(byte[] t, int i, int last) {
        for (; i <= last; i++) {
            if (t[i] == 10 || t[i] == 13) {
                return i;
            }
            // Skipping the palette byte keeps a palette value of 10 or 13 from being taken as a
            // break.
            if (t[i] == 1) {
                i++;
            }
        }
        return last + 1;
    }

    private int lineWidth(byte[] t, int i, int last) {
        int width = 0;
        for (int end = lineEnd(t, i, last); i < end; i++) {
            int b = t[i] & 0xFF;
            if (b == 1) {
                i++;
            } else if (b >= 32) {
                width += glyphWidth(b);
            }
        }
        return width;
    }

    // The frame-0 entry that draws byte b.
    private int glyph(int b) {
        // charMap is indexed by the unsigned byte, so it needs an entry for each byte drawn.
        return frameStarts[0] + (charMap[b] & 0xFF);
    }

    private int glyphWidth(int b) {
        return widths[frameModules[glyph(b)]];
    }
}
