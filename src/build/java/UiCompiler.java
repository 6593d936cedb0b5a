/*
 * Compiles an indented UI source into the u16 data of entries 321, 322 or 402. parse builds one
 * Node tree per page and drops elements that don't belong to the entry being built. Ids are then
 * given in pre-order: anchored pages sit at their anchor, other pages fill the gaps, and fillers
 * pad up to each anchor. Only after every id is fixed are #names resolved and handler scripts
 * compiled, so a script may name an element defined later. The output holds a header, the element
 * data array d in id order, and the shared handler code array f, where identical scripts and
 * tables are stored once.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

/**
 * Compiles the UI sources src/main/data/ui/menus.ui (entries 321 and 322) and ingame.ui (402) into the
 * UI file format that GameCanvas.loadData reads (scripts: executeOpcodes). Source syntax (one element a line,
 * two spaces of indentation per tree level, a line at column 0 starts a page root):
 *   KIND [#name] [@id | @id321/id322] [only321|only322] [f=flags] [at=x,y,w,h] [p=a,b,c]
 *        [d=k:v,..] [s0=k:v,..] [s1=k:v,..] [on EVENT: OP args; OP args ...]
 *   on EVENT: OP args; ...        (a further handler of the element above)
 * KIND: box (type 0), text (1), spr (2), rect (3), item (text: focusable, highlighted when focused,
 * UP/DOWN move to the previous/next item). at/f go to block 0, d= to block 0 (properties 5..9),
 * s0/s1 to the blocks applied by applyState 0/1. @ fixes the element's id (fillers pad up to it).
 * Arguments: numbers (0x.. hex), '.' = this element (0xFFFF), #name = that element's id in this file.
 */
public class UiCompiler {
    /**
     * An event's position is its number and its bit in a handler mask: "sel" is 4, bit 0x10.
     */
    static final String[] EVENTS = {"up", "down", "left", "right", "sel", "back", "any", "show", "create",
            "destroy", "blur", "tick", "enable", "disable", "post", "anim"};
    /**
     * An op's code is 32 plus its position, "goto" giving 35; a word not listed here is taken as a
     * raw number.
     */
    static final String[] OPS = {"focus", "push", "pop", "goto", "set", "anim", "stop", "stopall", "enable",
            "visible", "post", "send", "state", "igp", "popall", "sib", "callback"};

    @SuppressWarnings("unchecked")
    static class Node {
        /**
         * anchor -1 means no fixed id; p holds the three parameters written for kinds 1..3; blocks
         * map property keys to values for blocks 0..2; on maps event numbers to script text.
         */
        int kind, anchor = -1, id, line, p[] = new int[3];
        String name;
        Node parent;
        List<Node> kids = new ArrayList<>();
        TreeMap<Integer, Integer>[] blocks = new TreeMap[] {new TreeMap<>(), new TreeMap<>(), new TreeMap<>()};
        TreeMap<Integer, String> on = new TreeMap<>();
        /**
         * Counts the node and all its descendants, which is the run of ids it takes in pre-order.
         */
        int size() { int s = 1; for (Node k : kids) s += k.size(); return s; }
    }

    public static byte[] compile(File dataDir, int index) throws IOException {
        // 321 and 322 both come from menus.ui and differ only through only321/only322 and @a/b.
        File src = new File(dataDir, index == 402 ? "ui/ingame.ui" : "ui/menus.ui");
        List<Node> roots = parse(Files.readAllLines(src.toPath(), StandardCharsets.UTF_8), index);
        List<Node> all = new ArrayList<>();
        // Pages whose ids the code names sit at their anchors; the others fill the gaps in source order.
        List<Node> fixed = new ArrayList<>(), free = new ArrayList<>();
        for (Node r : roots) (r.anchor >= 0 ? fixed : free).add(r);
        // Before each anchored page, free pages that still fit wholly below its anchor are placed
        // in source order. With cur 0, anchor 10 and free pages of sizes 4, 8 and 3: 4 fits (cur
        // 4), 8 does not (12 > 10), 3 fits (cur 7); fillers then take 7..9 and the page starts at
        // 10.
        fixed.sort((a, b) -> a.anchor - b.anchor);
        int cur = 0;
        for (Node r : fixed) {
            for (Iterator<Node> it = free.iterator(); it.hasNext();) {
                Node f = it.next();
                if (cur + f.size() <= r.anchor) { cur = place(f, cur, all); it.remove(); }
            }
            cur = place(r, cur, all);
        }
        for (Node f : free) cur = place(f, cur, all);
        // d must follow id order, since an element's id is its position there.
        all.sort((a, b) -> a.id - b.id);
        Map<String, Integer> ids = new HashMap<>();
        // Names map to final ids; a repeated name fails.
        for (Node n : all) if (n.name != null && ids.put(n.name, n.id) != null) throw new IOException("name twice: " + n.name);
        // Handlers: identical code is stored once.
        List<Integer> f = new ArrayList<>();
        Map<String, Integer> shared = new HashMap<>();
        List<Integer> d = new ArrayList<>();
        int biggest[] = new int[8];
        for (Node n : all) {
            // 0xFFFF marks an element with no handlers.
            int h = 0xFFFF;
            if (!n.on.isEmpty()) {
                List<Integer> table = new ArrayList<>();
                int mask = 0;
                for (Map.Entry<Integer, String> e : n.on.entrySet()) {
                    // Entries follow ascending event numbers because on is sorted, so the table
                    // order matches the mask bits.
                    mask |= 1 << e.getKey();
                    List<Integer> code = script(e.getValue(), ids, n);
                    // Identical code, compared by its text form, is stored once and its offset
                    // reused.
                    Integer at = shared.get(code.toString());
                    if (at == null) { at = f.size(); shared.put(code.toString(), at); f.addAll(code); }
                    table.add(at);
                }
                // A handler table is the mask followed by the code offsets; its key gets a "T"
                // prefix so it never equals a code key.
                table.add(0, mask);
                Integer at = shared.get("T" + table);
                if (at == null) { at = f.size(); shared.put("T" + table, at); f.addAll(table); }
                h = at;
            }
            // Per element: kind, child count and handler offset, then the three parameters for
            // text, spr and rect, then per block a key mask and the values in key order. A filler
            // writes kind 0, 0 children, 0xFFFF and three empty masks.
            d.add(n.kind); d.add(n.kids.size()); d.add(h);
            if (n.kind >= 1 && n.kind <= 3) for (int v : n.p) d.add(v);
            for (TreeMap<Integer, Integer> b : n.blocks) {
                int mask = 0;
                for (int k : b.keySet()) mask |= 1 << k;
                d.add(mask);
                for (int v : b.values()) d.add(v & 0xFFFF);
            }
            if (n.parent == null) {
                int s = n.size();
                // Keeps the 8 largest page sizes in descending order, carrying each displaced size
                // down the list.
                for (int i = 0; i < 8; i++) if (s > biggest[i]) { int t = biggest[i]; biggest[i] = s; s = t; }
            }
        }
        int stack = 16;
        // With only two pages of sizes 10 and 5, stack is 16 + 15 * 15 = 241.
        for (int s : biggest) stack += 15 * s;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : new int[] {all.size(), d.size(), f.size(), 8, stack}) out.writeShort(v);
        for (int v : d) out.writeShort(v);
        for (int v : f) out.writeShort(v);
        return bytes.toByteArray();
    }

    /** Gives ids in pre-order from cur, padding with fillers before anchored elements; returns the next id. */
    static int place(Node n, int cur, List<Node> all) throws IOException {
        if (n.anchor >= 0) {
            // An anchor below the next free id cannot be met and fails.
            if (n.anchor < cur) throw new IOException("line " + n.line + ": id " + n.anchor + " already used, at " + cur);
            for (; cur < n.anchor; cur++) {
                Node pad = new Node();
                pad.id = cur;
                all.add(pad);
                // Fillers go into the parent's child list just before n, so the parent's child
                // count includes them.
                if (n.parent != null) { pad.parent = n.parent; n.parent.kids.add(n.parent.kids.indexOf(n), pad); }
            }
        }
        n.id = cur++;
        all.add(n);
        // Iterates over a copy because placing an anchored child inserts fillers into this list.
        for (Node k : new ArrayList<>(n.kids)) cur = place(k, cur, all);
        return cur;
    }

    static List<Node> parse(List<String> lines, int index) throws IOException {
        List<Node> roots = new ArrayList<>();
        // open[depth] is the latest kept element at each depth, the parent for lines one level
        // deeper.
        Node[] open = new Node[32];
        Node last = null;
        int skipBelow = Integer.MAX_VALUE;
        for (int ln = 0; ln < lines.size(); ln++) {
            String s = lines.get(ln);
            String t = s.trim();
            if (t.isEmpty() || t.startsWith("#")) continue;
            // Depth is the number of leading spaces divided by 2.
            int depth = (s.length() - s.replaceAll("^ +", "").length()) / 2;
            if (t.startsWith("on ")) {
                // A handler line joins the latest kept element and is dropped after a dropped
                // element.
                if (last != null) handler(last, t, ln);
                continue;
            }
            // Lines deeper than a dropped element go with it; the first line at its depth or above
            // ends the skipping.
            if (depth > skipBelow) continue;
            skipBelow = Integer.MAX_VALUE;
            Node n = new Node();
            n.line = ln + 1;
            String body = t, script = null;
            int on = t.indexOf(" on ");
            // An inline handler starts at " on "; script keeps the text from "on".
            if (on >= 0) { body = t.substring(0, on); script = t.substring(on + 1); }
            String[] w = body.split("\\s+");
            n.kind = Arrays.asList("box", "text", "spr", "rect", "item").indexOf(w[0]);
            if (n.kind < 0) throw new IOException("line " + n.line + ": kind " + w[0]);
            boolean keep = true;
            // item becomes a text element with preset properties and handlers for up, down, show
            // and blur; attributes and handlers given on the line run later and can override them.
            if (n.kind == 4) {
                n.kind = 1;
                n.p[2] = 1;
                n.blocks[0].put(0, 0x0401);
                n.blocks[0].put(3, 200);
                n.blocks[0].put(4, 22);
                n.blocks[1].put(8, 0);
                n.blocks[2].put(8, 3);
                n.on.put(0, "sib 0xFFFF");
                n.on.put(1, "sib 1");
                n.on.put(7, "state . 1");
                n.on.put(10, "state . 0");
            }
            for (int i = 1; i < w.length; i++) {
                String a = w[i];
                if (a.startsWith("#")) n.name = a.substring(1);
                else if (a.startsWith("@")) {
                    String[] v = a.substring(1).split("/");
                    // "@a/b" takes b when compiling 322 and a otherwise.
                    n.anchor = num(v.length > 1 && index == 322 ? v[1] : v[0]);
                } else if (a.equals("only321") || a.equals("only322")) keep = index == num(a.substring(4));
                else if (a.startsWith("f=")) n.blocks[0].put(0, num(a.substring(2)));
                else if (a.startsWith("at=")) {
                    String[] v = a.substring(3).split(",");
                    // at= fills block 0 keys 1..4 with x, y, w and h; f= fills key 0.
                    for (int k = 0; k < 4; k++) n.blocks[0].put(k + 1, num(v[k]));
                } else if (a.startsWith("p=")) {
                    String[] v = a.substring(2).split(",");
                    for (int k = 0; k < v.length; k++) n.p[k] = num(v[k]);
                } else if (a.matches("(d|s0|s1)=.*")) {
                    // d goes to block 0, s0 to block 1 and s1 to block 2, one k:v pair at a time.
                    TreeMap<Integer, Integer> b = n.blocks[a.charAt(0) == 'd' ? 0 : a.charAt(1) == '0' ? 1 : 2];
                    for (String kv : a.substring(a.indexOf('=') + 1).split(",")) {
                        String[] v = kv.split(":");
                        b.put(num(v[0]), num(v[1]));
                    }
                } else throw new IOException("line " + n.line + ": " + a);
            }
            if (script != null) handler(n, script, ln);
            // An element is dropped when it is not kept or its parent was dropped; its subtree is
            // then skipped.
            if (!keep || (depth > 0 && open[depth - 1] == null)) { skipBelow = depth; last = null; open[depth] = null; continue; }
            if (depth == 0) roots.add(n);
            else { n.parent = open[depth - 1]; n.parent.kids.add(n); }
            open[depth] = n;
            last = n;
        }
        return roots;
    }

    static void handler(Node n, String t, int ln) throws IOException {
        int c = t.indexOf(':');
        // The event name lies between "on " and the colon; a later handler for the same event
        // replaces an earlier one, item presets included.
        int ev = Arrays.asList(EVENTS).indexOf(t.substring(3, c).trim());
        if (ev < 0) throw new IOException("line " + (ln + 1) + ": event " + t);
        n.on.put(ev, t.substring(c + 1).trim());
    }

    static List<Integer> script(String text, Map<String, Integer> ids, Node self) throws IOException {
        List<Integer> code = new ArrayList<>();
        // Each ';'-separated instruction becomes op, argument count and arguments, and 0xFFFF ends
        // the script. With #menu at id 5, "goto #menu 2" gives 35, 2, 5, 2.
        for (String ins : text.split(";")) {
            String[] w = ins.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            int op = Arrays.asList(OPS).indexOf(w[0]);
            code.add(op >= 0 ? 32 + op : num(w[0]));
            code.add(w.length - 1);
            for (int i = 1; i < w.length; i++) {
                String a = w[i];
                // '.' becomes 0xFFFF, #name the named element's id (or an error if unknown), and
                // anything else a number.
                Integer v = a.equals(".") ? Integer.valueOf(0xFFFF) : a.startsWith("#") ? ids.get(a.substring(1)) : Integer.valueOf(num(a));
                if (v == null) throw new IOException("line " + self.line + ": no element " + a);
                code.add(v & 0xFFFF);
            }
        }
        code.add(0xFFFF);
        return code;
    }

    static int num(String s) {
        // Unlike Tables.num, hex goes through Integer.parseInt, so it must fit in 0x7FFFFFFF.
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }
}
