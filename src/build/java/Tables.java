/*
 * Turns the text sources under data/tables and data/sprites into binary entries. ids lists every
 * index this class provides, and pack maps an index to its pack by fixed ranges. bytes builds one
 * entry, dispatching on the index to a table layout, the mission list, a map sheet or a
 * placeholder sprite. indices and entry rethrow IOException as UncheckedIOException so callers
 * need no checked handling. All parsing goes through lines, which strips # comments and splits at
 * blanks, and through num, which accepts decimal or 0x hex.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/*
 * Build-time maker of the tables 314-320, the missions 327, the placeholder sprites and the map
 * sheets, from the readable sources in data/tables and data/sprites (formats: the loaders in GameCanvas,
 * Sprite.java). Every number written is big-endian, as the game's DataInputStream reads it.
 */
public class Tables {

    /**
     * Unchecked form of ids.
     */
    static int[] indices(File dataDir) {
        try {
            return ids(dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Unchecked form of bytes for one index.
     */
    static byte[] entry(File dataDir, int index) {
        try {
            return bytes(dataDir, index);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static int[] ids(File dataDir) throws IOException {
        // Sorted and free of duplicates: the fixed tables 314..320, 327, each index of every
        // sprite range (a line "400-402" adds 400, 401 and 402) and each sheet id.
        TreeSet<Integer> ids = new TreeSet<>();
        for (int i = 314; i <= 320; i++) {
            ids.add(i);
        }
        ids.add(327);
        for (String[] s : lines(new File(dataDir, "sprites/sprites.txt"))) {
            int[] r = range(s[0]);
            for (int i = r[0]; i <= r[1]; i++) {
                ids.add(i);
            }
        }
        for (String[] s : lines(new File(dataDir, "tables/sheets.txt"))) {
            if (s[0].equals("sheet")) {
                ids.add(num(s[1]));
            }
        }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    // Packs: 312-320, 327 start-up packs 6/7; 387-400 level pack 21, 403-418 pack 22,
    // portraits 23; cut-scene sprites must sit in 19/20; the rest: 8 IGP, 9 GUI, 25 units, 26 maps.
    static int pack(int index) {
        // Ranges are tested in ascending order, so each bound is the last index of its pack: 465
        // gives 19, 470 gives 20 and 500 gives 26.
        if (index <= 313) return 6;
        if (index <= 327) return 7;
        if (index <= 336) return 8;
        if (index <= 386) return 9;
        if (index <= 400) return 21;
        if (index <= 418) return 22;
        if (index <= 422) return 23;
        if (index <= 462) return 25;
        if (index <= 468) return 19;
        if (index <= 473) return 20;
        return 26;
    }

    static byte[] bytes(File dataDir, int index) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        File t = new File(dataDir, "tables");
        switch (index) {
            case 314:
                // Most tables open with an s32 0; only 320 writes its real count.
                out.writeInt(0);
                // Each units row of 12 numbers becomes 8 plain shorts, then two counted pairs of
                // shorts (s32 2, then 2 shorts, twice).
                for (int[] r : rows(new File(t, "units.txt"), 12)) {
                    shorts(out, r, 0, 8, false);
                    shorts(out, r, 8, 2, true);
                    shorts(out, r, 10, 2, true);
                }
                break;
            case 315:
                out.writeInt(0);
                // Each 17-number row: a constant s32 2, two bytes, three counted groups of 4 ints
                // from columns 2..13, the byte of column 14 and a counted pair of shorts from
                // columns 15 and 16.
                for (int[] r : rows(new File(t, "cutscenes.txt"), 17)) {
                    out.writeInt(2);
                    out.writeByte(r[0]);
                    out.writeByte(r[1]);
                    for (int v = 0; v < 3; v++) {
                        ints(out, r, 2 + v * 4, 4, true);
                    }
                    out.writeByte(r[14]);
                    shorts(out, r, 15, 2, true);
                }
                break;
            case 316:
                out.writeInt(0);
                // Each 31-number row: 3 shorts, a byte, a counted group of 3 ints (columns 4..6),
                // then 8 counted groups of 3 ints covering columns 7..30.
                for (int[] r : rows(new File(t, "maps.txt"), 31)) {
                    shorts(out, r, 0, 3, false);
                    out.writeByte(r[3]);
                    ints(out, r, 4, 3, true);
                    for (int g = 0; g < 8; g++) {
                        ints(out, r, 7 + g * 3, 3, true);
                    }
                }
                break;
            case 317:
                out.writeInt(0);
                // Rows of any width: the first number as a byte, the rest as counted shorts; a
                // one-number row gets count 0.
                for (int[] r : rows(new File(t, "scripts.txt"), -1)) {
                    out.writeByte(r[0]);
                    shorts(out, r, 1, r.length - 1, true);
                }
                break;
            case 318:
            case 319:
                out.writeInt(0);
                // events rows are 4 plain shorts, objectives rows 2, with no count.
                for (int[] r : rows(new File(t, index == 318 ? "events.txt" : "objectives.txt"), index == 318 ? 4 : 2)) {
                    shorts(out, r, 0, r.length, false);
                }
                break;
            case 320:
                out.writeInt(91);
                for (int a = 0; a <= 90; a++) {
                    // sin of each whole degree 0..90 scaled by 16384: 30 degrees gives 8192 and 90
                    // gives 16384.
                    out.writeShort((int) Math.round(Math.sin(Math.toRadians(a)) * 16384));
                }
                break;
            case 327:
                missions(out, new File(t, "missions.txt"));
                break;
            default:
                // A sheet id wins; otherwise sprite must find the index or it throws.
                if (!sheet(out, new File(t, "sheets.txt"), index)) {
                    sprite(out, new File(dataDir, "sprites/sprites.txt"), index);
                }
        }
        return bytes.toByteArray();
    }

    // Non-empty lines without comments, split at blanks.
    static List<String[]> lines(File f) throws IOException {
        List<String[]> l = new ArrayList<>();
        for (String s : Files.readAllLines(f.toPath())) {
            // Everything from a # to the end of the line is dropped before trimming.
            s = s.replaceAll("#.*", "").trim();
            if (!s.isEmpty()) {
                l.add(s.split("\\s+"));
            }
        }
        return l;
    }

    static int num(String s) {
        // Hex is parsed as a long and cut to int, so 0xFFFFFFFF gives -1.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    static int[] range(String s) {
        // Splits only at a hyphen followed by a digit; a single number such as "400" gives {400,
        // 400}.
        String[] p = s.split("-(?=\\d)", 2);
        return new int[] {num(p[0]), num(p[p.length - 1])};
    }

    // Rows of numbers; width -1 = any.
    static List<int[]> rows(File f, int width) throws IOException {
        List<int[]> l = new ArrayList<>();
        for (String[] s : lines(f)) {
            // A row with the wrong count of numbers fails, naming the file and the row.
            if (width != -1 && s.length != width) {
                throw new IOException(f + ": row of " + s.length + " numbers, not " + width + ": " + String.join(" ", s));
            }
            int[] r = new int[s.length];
            for (int i = 0; i < r.length; i++) {
                r[i] = num(s[i]);
            }
            l.add(r);
        }
        return l;
    }

    /**
     * With counted, an s32 n precedes the values; writeShort keeps the low 16 bits of each.
     */
    static void shorts(DataOutputStream out, int[] r, int from, int n, boolean counted) throws IOException {
        if (counted) {
            out.writeInt(n);
        }
        for (int i = 0; i < n; i++) {
            out.writeShort(r[from + i]);
        }
    }

    /**
     * As shorts, but each value takes 4 bytes.
     */
    static void ints(DataOutputStream out, int[] r, int from, int n, boolean counted) throws IOException {
        if (counted) {
            out.writeInt(n);
        }
        for (int i = 0; i < n; i++) {
            out.writeInt(r[from + i]);
        }
    }

    // 327: "mission" lines (base, flags, 3 text ids, then 13 bytes) each followed by "side" lines
    // whose units are "type" (placed in the game) or "type@x,y,dir"; a missing side keeps its units.
    static void missions(DataOutputStream out, File f) throws IOException {
        // Record layout: s32 0 first, then per mission its fields followed by its two sides.
        out.writeInt(0);
        // Stays null until the first mission line; each later mission line first closes the record
        // before it.
        ByteArrayOutputStream[] sides = null;
        int slot = 0;
        for (String[] s : lines(f)) {
            if (s[0].equals("mission")) {
                if (sides != null) {
                    endRecord(out, sides);
                }
                // Slots must run 0, 1, 2 in order and a mission line must have 19 tokens.
                if (num(s[1]) != slot++ || s.length != 19) {
                    throw new IOException("mission " + s[1] + ": slots in order, 17 values each");
                }
                // Writes the byte of s[2], the int of s[3], three shorts from s[4..6] and 12 bytes
                // from s[7..18].
                out.writeByte(num(s[2]));
                out.writeInt(num(s[3]));
                for (int i = 4; i < 7; i++) {
                    out.writeShort(num(s[i]));
                }
                for (int i = 7; i < 19; i++) {
                    out.writeByte(num(s[i]));
                }
                // A fresh pair of sides; a side with no line stays null and is written with length
                // 0.
                sides = new ByteArrayOutputStream[2];
            } else {
                // "side n ..." fills side n; a second line for the same side replaces the first.
                ByteArrayOutputStream side = sides[num(s[1])] = new ByteArrayOutputStream();
                for (int i = 2; i < s.length; i++) {
                    // "3@4,5,1" writes the bytes 3, 4, 5, 1; a plain "3" writes 3 then 0xFF, since
                    // write(-1) keeps the low byte.
                    for (String v : s[i].split("[@,]")) {
                        side.write(num(v));
                    }
                    if (s[i].indexOf('@') < 0) {
                        side.write(-1);
                    }
                }
            }
        }
        // Closes the last mission, which no following mission line does.
        endRecord(out, sides);
    }

    static void endRecord(DataOutputStream out, ByteArrayOutputStream[] sides) throws IOException {
        // Exactly two sides per record, each as an s32 length followed by its bytes.
        for (ByteArrayOutputStream side : sides) {
            out.writeInt(side == null ? 0 : side.size());
            if (side != null) {
                side.writeTo(out);
            }
        }
    }

    // Map sheet (GameCanvas.readSheetData): "sheet id width height pattern" then "object kind x y" lines.
    // Patterns: water = modules 0-3 in diagonal stripes; islands = empty but for module 4 (flipped
    // every other column) on a sparse grid.
    static boolean sheet(DataOutputStream out, File f, int index) throws IOException {
        // Collects the object lines that follow the matching sheet line and stops at the next
        // sheet line.
        List<int[]> objects = new ArrayList<>();
        String[] head = null;
        for (String[] s : lines(f)) {
            if (s[0].equals("sheet")) {
                if (head != null) {
                    break;
                }
                if (num(s[1]) == index) {
                    head = s;
                }
            } else if (head != null) {
                // Keeps kind, x and y from each object line; the leading word is not checked.
                objects.add(new int[] {num(s[1]), num(s[2]), num(s[3])});
            }
        }
        if (head == null) {
            return false;
        }
        int w = num(head[2]), h = num(head[3]);
        out.writeByte(w);
        out.writeByte(h);
        // Width and height as bytes, then the s32 cell count and the cells row by row.
        out.writeInt(w * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Water: (x + y) & 3 cycles modules 0..3 along diagonals, so (2, 1) gives 3.
                // Otherwise a cell with (7x + 3y) % 11 == 0 gets module 4, with bit 6 set on odd
                // columns: (0, 0) gives 4 and (3, 4) gives 0x44; all other cells get 0xFF.
                out.writeByte(head[4].equals("water") ? (x + y) & 3 : (x * 7 + y * 3) % 11 == 0 ? 4 | (x & 1) << 6 : -1);
            }
        }
        // Objects flattened into one counted list of shorts, 3 per object.
        shorts(out, objects.stream().flatMapToInt(java.util.Arrays::stream).toArray(), 0, objects.size() * 3, true);
        return true;
    }

    // A placeholder sprite in Sprite's format: "index[-last] WxH modules frames animLengths colours".
    // Frame f shows module f % modules; animation a shows the frames that follow those of the
    // animations before it (wrapping); palette p is colour p, every module a flat rectangle of it.
    static void sprite(DataOutputStream out, File f, int index) throws IOException {
        // The first line whose range holds the index is used.
        for (String[] s : lines(f)) {
            int[] r = range(s[0]);
            if (index < r[0] || index > r[1]) {
                continue;
            }
            String[] size = s[1].split("x");
            int w = num(size[0]), h = num(size[1]), modules = num(s[2]), frames = num(s[3]);
            String[] anims = s[4].split(","), colours = s[5].split(",");
            // Module table: the leading 1 and modules entries of w by h.
            out.writeByte(1);
            out.writeShort(modules);
            for (int m = 0; m < modules; m++) {
                out.writeShort(w);
                out.writeShort(h);
            }
            out.writeShort(frames);
            // Each frame has one part; frame i shows module i % modules.
            for (int i = 0; i < frames; i++) {
                out.writeShort(1);
            }
            for (int i = 0; i < frames; i++) {
                part(out, i % modules);
            }
            out.writeShort(anims.length);
            for (String a : anims) {
                out.writeShort(num(a));
            }
            int frame = 0;
            // Animation parts continue a shared frame counter: with 3 frames and "2,2", the first
            // animation shows frames 0, 1 and the second frames 2, 0.
            for (String a : anims) {
                for (int i = 0; i < num(a); i++) {
                    part(out, frame++ % frames);
                }
            }
            // Colours are bare hex digits with no 0x; each palette has 2 colours, transparent and
            // the opaque colour.
            out.writeByte(colours.length);
            out.writeShort(2);
            for (String c : colours) {
                out.writeInt(0);
                out.writeInt(0xFF000000 | Integer.parseInt(c, 16));
            }
            // Every pixel of every module is colour 1, so modules are flat rectangles.
            for (int i = 0; i < modules * w * h; i++) {
                out.writeByte(1);
            }
            return;
        }
        throw new IOException("no sprite or sheet " + index);
    }

    static void part(DataOutputStream out, int id) throws IOException {
        // The id, then two zero shorts and a zero byte.
        out.writeShort(id);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
    }
}
