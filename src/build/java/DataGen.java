/*
 * Builds the game's packed data files from a source directory. main gathers every entry (text rows
 * per language, drawn bitmap fonts, silent MIDI sounds, compiled UI files and the Tables entries)
 * into the shared entries and packs maps through put, which rejects a repeated index. write then
 * lays them out as one index file plus one file per pack. Placeholder PNG icons are written last,
 * outside the packs. An entry's position inside its pack comes from index order, not from the
 * order of the put calls.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/*
 * Build-time generator of the game data (README, "Game data"). Args: data source dir, output dir.
 * Writes info.bar, dataNNN.bar and the IGP images /wh_1..4, /bs_1..4.
 * Texts: every text/*langN.txt file gives language N's 52 rows, indices N*52.. in pack N.
 * Fonts 323-325 are drawn from a standard font, sounds 423-438 are silent MIDI files; the UI files
 * (UiCompiler: 321, 322 in pack 7, 402 in pack 21) and the tables and sprites (Tables) join them.
 */
public class DataGen {

    /**
     * NO_PACK is the pack recorded for every index nobody supplies; info.bar announces NO_PACK + 1
     * packs so that this value stays a valid pack number.
     */
    static final int LANGUAGES = 6, ROWS = 52, NO_PACK = 127;
    // milliseconds of sounds 423..438 (SoundPlayer.soundLengths)
    static final int[] SOUND_MS = {1442, 1265, 370, 960, 626, 959, 370, 625, 474, 2165, 2571, 9485, 9000,
            29319, 8229, 641};
    // font 0 small, 1 medium, 2 titles: style, size, outline; palettes: fill and outline colours
    static final int[][] FONTS = {{Font.PLAIN, 10, 0}, {Font.BOLD, 11, 0}, {Font.BOLD, 13, 1}};
    /**
     * One row per font in FONTS, one palette per colour; font() makes each palette transparent,
     * the opaque colour and opaque black, so the outline colour is always black.
     */
    static final int[][] FONT_COLOURS = {{0xFFFFFF, 0x80C0FF, 0x80FF80, 0xFFE040},
            {0xFFFFFF, 0x80C0FF, 0x80FF80, 0xFFE040}, {0x90B0FF, 0xFF7050, 0xFFFFFF, 0xFFE040}};

    /**
     * Keyed by entry index; being sorted, write visits indices in ascending order.
     */
    static TreeMap<Integer, byte[]> entries = new TreeMap<Integer, byte[]>();
    /**
     * Pack number of each index in entries, filled by the same put call.
     */
    static TreeMap<Integer, Integer> packs = new TreeMap<Integer, Integer>();

    public static void main(String[] args) throws Exception {
        File data = new File(args[0]), out = new File(args[1]);
        // Creates the output directory so the file writes below don't fail on a fresh build.
        out.mkdirs();
        for (int n = 0; n < LANGUAGES; n++) {
            byte[][][] rows = texts(new File(data, "text"), n);
            for (int r = 0; r < ROWS; r++) {
                // Language n, row r becomes index n * 52 + r in pack n; for example language 2,
                // row 5 is index 109 in pack 2.
                put(n * ROWS + r, n, row(rows[r]));
            }
        }
        for (int f = 0; f < 3; f++) {
            put(323 + f, 7, font(FONTS[f], FONT_COLOURS[f]));
        }
        // The 16 durations become indices 423..438 in pack 24; s = 0 gives index 423 lasting 1442
        // ms.
        for (int s = 0; s < SOUND_MS.length; s++) {
            put(423 + s, 24, midi(SOUND_MS[s]));
        }
        for (int ui : new int[] {321, 322, 402}) {
            // 402 goes to pack 21, 321 and 322 to pack 7.
            put(ui, ui == 402 ? 21 : 7, UiCompiler.compile(data, ui));
        }
        // Tables chooses both the index and the pack; an index already given above makes put
        // throw.
        for (int i : Tables.indices(data)) {
            put(i, Tables.pack(i), Tables.entry(data, i));
        }
        // Must come after every put, since it reads the finished maps.
        write(out);
        for (String name : new String[] {"wh_", "bs_"}) {
            for (int i = 1; i <= 4; i++) {
                // TYPE_INT_RGB is what makes the DataBufferInt cast below valid; each icon is a
                // flat grey 16x16 image in a file named without extension, wh_1 to bs_4.
                BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
                Arrays.fill(((java.awt.image.DataBufferInt) icon.getRaster().getDataBuffer()).getData(), 0x808080);
                ImageIO.write(icon, "png", new File(out, name + i));
            }
        }
    }

    static void put(int index, int pack, byte[] bytes) {
        // The return value of put is the previous entry, so a non-null result means a second
        // producer for the same index.
        if (entries.put(index, bytes) != null) {
            throw new IllegalStateException("index " + index + " given twice");
        }
        packs.put(index, pack);
    }

    // info.bar: u8 pack count, s32 index count, per index s32 (pack << 24 | entry); indices nobody
    // gives point at pack 127, which has no file. dataNNN.bar: s32 count, per entry s32 length + bytes.
    static void write(File out) throws IOException {
        // The table covers at least indices 0..438, the last sound, or up to the highest given
        // index.
        int count = Math.max(439, entries.lastKey() + 1), lastPack = 0;
        int[] index = new int[count];
        // Every slot starts as pack 127, entry 0, until an entry overwrites it.
        Arrays.fill(index, NO_PACK << 24);
        TreeMap<Integer, ByteArrayOutputStream> files = new TreeMap<Integer, ByteArrayOutputStream>();
        TreeMap<Integer, Integer> sizes = new TreeMap<Integer, Integer>();
        // Ascending index order fixes each entry's position in its pack: if pack 7 receives 321,
        // 322 and 323, they become its entries 0, 1 and 2.
        for (int i : entries.keySet()) {
            int p = packs.get(i);
            lastPack = Math.max(lastPack, p);
            if (!files.containsKey(p)) {
                files.put(p, new ByteArrayOutputStream());
                sizes.put(p, 0);
            }
            // Pack number in the top byte, position within the pack in the low 24 bits; 323 above
            // gives 7 << 24 | 2.
            index[i] = p << 24 | sizes.get(p);
            sizes.put(p, sizes.get(p) + 1);
            // DataOutputStream does not buffer, so a fresh wrapper per entry writes straight into
            // the pack's buffer without a flush.
            DataOutputStream d = new DataOutputStream(files.get(p));
            d.writeInt(entries.get(i).length);
            d.write(entries.get(i));
        }
        DataOutputStream info = new DataOutputStream(new FileOutputStream(new File(out, "info.bar")));
        info.writeByte(NO_PACK + 1);
        info.writeInt(count);
        for (int i : index) {
            info.writeInt(i);
        }
        info.close();
        // Every pack number from 0 to the highest used gets a file; a number with no entries gets
        // a file holding only a count of 0.
        for (int p = 0; p <= lastPack; p++) {
            DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(out,
                    "data" + String.format("%03d", p) + ".bar")));
            d.writeInt(files.containsKey(p) ? sizes.get(p) : 0);
            if (files.containsKey(p)) {
                files.get(p).writeTo(d);
            }
            d.close();
        }
    }

    // Rows of language n from every *langN.txt file: "<id>\t<text>" lines, id = row << 8 | string;
    // escapes \n, \\ and \xHH; lines starting with # and empty lines are skipped.
    static byte[][][] texts(File dir, int n) throws IOException {
        // Each row starts with no strings and grows to its highest string number; gaps stay null.
        byte[][][] rows = new byte[ROWS][0][];
        File[] files = dir.listFiles();
        // Sorted for a stable reading order; output does not depend on it because each slot may be
        // set only once.
        Arrays.sort(files);
        for (File f : files) {
            if (!f.getName().endsWith("lang" + n + ".txt")) {
                continue;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The id before the tab is split into row and string: 0x0203 (515) is row 2,
                // string 3; a row of 52 or more is out of the array's range.
                int tab = line.indexOf('\t'), id = Integer.parseInt(line.substring(0, tab));
                byte[][] row = rows[id >> 8];
                if (row.length <= (id & 0xFF)) {
                    // Grows the row to hold string number id & 0xFF; strings skipped on the way
                    // stay null.
                    row = rows[id >> 8] = Arrays.copyOf(row, (id & 0xFF) + 1);
                }
                if (row[id & 0xFF] != null) {
                    throw new IllegalStateException(f + ": text " + id + " given twice");
                }
                row[id & 0xFF] = bytes(line.substring(tab + 1), f + ": text " + id);
            }
            in.close();
        }
        return rows;
    }

    static byte[] bytes(String s, String where) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                // A backslash takes the next character: x reads two hex digits, n becomes 10, and
                // anything else, such as a second backslash, stands for itself. For example \x41
                // yields the byte 0x41.
                c = s.charAt(++i);
                if (c == 'x') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
                    i += 2;
                } else if (c == 'n') {
                    c = 10;
                }
            }
            // Each output byte is the character's own code, so only codes up to 255 fit.
            if (c > 255) {
                throw new IllegalStateException(where + ": '" + c + "' is not ISO-8859-1");
            }
            b.write(c);
        }
        return b.toByteArray();
    }

    // u8 count; per string u8 length (255: u16 length follows) and the bytes
    static byte[] row(byte[][] strings) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The string count is a single byte.
        d.writeByte(strings.length);
        for (byte[] s : strings) {
            // Strings never given in the sources are written as empty strings.
            s = s == null ? new byte[0] : s;
            // Lengths under 255 take one byte; a 300-byte string is written as 255 then the u16
            // 300.
            if (s.length < 255) {
                d.writeByte(s.length);
            } else {
                d.writeByte(255);
                d.writeShort(s.length);
            }
            d.write(s);
        }
        return b.toByteArray();
    }

    // A font in Sprite's format: module g draws byte 32 + g (module 0, the space, has the line
    // height), frame 0 lists modules 0..223; colour 1 fills a glyph, colour 2 outlines it. Every
    // glyph keeps the rows from the highest to the lowest inked row of all glyphs.
    static byte[] font(int[] style, int[] colours) throws IOException {
        Font font = new Font(Font.SANS_SERIF, style[0], style[1]);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        // The title font's border of 1 widens every glyph and the line by 2 pixels; top starts at
        // the height and bottom at 0 so the first inked pixel sets both.
        int border = style[2], height = metrics.getHeight() + 2 * border, top = height, bottom = 0;
        byte[][] glyphs = new byte[224][];
        int[] widths = new int[224];
        for (int g = 0; g < 224; g++) {
            char c = (char) (32 + g);
            // Codes 127..159 keep width 0 and no pixels; they are written as 0-by-0 modules with
            // no pixel data.
            if (c >= 127 && c < 160) {
                continue;
            }
            // Characters the font cannot show are drawn as '?'.
            c = font.canDisplay(c) ? c : '?';
            int w = widths[g] = metrics.charWidth(c) + 2 * border;
            BufferedImage image = new BufferedImage(w, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = image.createGraphics();
            g2.setFont(font);
            g2.setColor(Color.WHITE);
            g2.drawString(String.valueOf(c), border, border + metrics.getAscent());
            glyphs[g] = new byte[w * height];
            for (int i = 0; i < glyphs[g].length; i++) {
                // A pixel is colour 1 when its alpha exceeds 0x80.
                int x = i % w, y = i / w, colour = ink(image, x, y) ? 1 : 0;
                // With a border, an empty pixel becomes colour 2 if any pixel of the 3x3 block
                // around it is inked; d % 3 - 1 and d / 3 - 1 run over offsets -1..1.
                for (int d = 0; colour == 0 && border > 0 && d < 9; d++) {
                    colour = ink(image, x + d % 3 - 1, y + d / 3 - 1) ? 2 : 0;
                }
                // Tracks the inked rows over all glyphs, so every glyph shares one trimmed height.
                if ((glyphs[g][i] = (byte) colour) != 0) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Module table: the leading 1, then per glyph its width and the shared trimmed height, or
        // 0 by 0 for a skipped code.
        d.writeByte(1);
        d.writeShort(224);
        for (int w : widths) {
            d.writeShort(w);
            d.writeShort(w == 0 ? 0 : bottom + 1 - top);
        }
        // One frame made of 224 parts, part g showing module g, followed by two zero shorts and a
        // zero byte.
        d.writeShort(1);
        d.writeShort(224);
        for (int g = 0; g < 224; g++) {
            d.writeShort(g);
            d.writeShort(0);
            d.writeShort(0);
            d.writeByte(0);
        }
        // No animations; then the palette count and 3 colours per palette.
        d.writeShort(0);
        d.writeByte(colours.length);
        d.writeShort(3);
        for (int c : colours) {
            d.writeInt(0);
            d.writeInt(0xFF000000 | c);
            d.writeInt(0xFF000000);
        }
        // Only rows top..bottom of each glyph are written: with top 2, bottom 11 and width 6 that
        // is bytes 12..71, 60 bytes.
        for (int g = 0; g < 224; g++) {
            if (widths[g] > 0) {
                d.write(glyphs[g], top * widths[g], (bottom + 1 - top) * widths[g]);
            }
        }
        return b.toByteArray();
    }

    static boolean ink(BufferedImage image, int x, int y) {
        // Coordinates outside the image count as empty, so the outline test at the glyph's edges
        // needs no special case.
        return x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight() && image.getRGB(x, y) >>> 24 > 0x80;
    }

    // A silent MIDI file (format 0, 500 ticks a quarter at 120 bpm: 1 tick = 1 ms) lasting ms.
    static byte[] midi(int ms) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        // Header chunk: length 6, format 0, one track, 500 ticks per quarter note.
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(500);
        ByteArrayOutputStream delta = new ByteArrayOutputStream();
        // Writes the delay as a MIDI variable-length number: 7-bit groups, highest first, each but
        // the last with bit 7 set, leading zero groups skipped. 1442 gives 0x8B (1442 >> 7 = 11)
        // then 0x22 (1442 & 0x7F = 34).
        for (int shift = 21; shift > 0; shift -= 7) {
            if (ms >> shift != 0) {
                delta.write(0x80 | ms >> shift & 0x7F);
            }
        }
        delta.write(ms & 0x7F);
        d.writeBytes("MTrk");
        // Track length is the delay bytes plus the 3-byte end-of-track event; the delay sits on
        // that event, so the track lasts ms ticks.
        d.writeInt(delta.size() + 3);
        delta.writeTo(d);
        d.write(new byte[] {(byte) 0xFF, 0x2F, 0});
        return b.toByteArray();
    }
}
