/*
 * Compiles the build-time table generator with the system Java compiler. It asks the generator for
 * every data id, its pack number and its bytes, and places those bytes in 32 packs on GameCanvas's
 * static fields. The game's own loaders then read them. The tests check the data's
 * cross-references: unit stats, cut-scene and map sprites, sheet data, scripts, events, objectives
 * and mission records. Each must name sprites that load and texts that exist. texts is filled from
 * the language files, all six of which must list the same ids.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

// The data of src/build/java/Tables.java (compiled here), packed as info.bar would place it and
// read through the game's own loaders.
public class TablesTest {

    static final File DATA = new File("src/main/data");
    static Set<Integer> texts = new HashSet<Integer>();

    @BeforeClass
    public static void packs() throws Exception {
        Phone.start();
        // Compiled classes go to a new temporary directory. run returns 0 when compilation
        // succeeds.
        File out = Files.createTempDirectory("tables").toFile();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(),
                "src/build/java/Tables.java"));
        Class<?> tables = new URLClassLoader(new URL[] {out.toURI().toURL()}).loadClass("Tables");
        // The last id sizes the lookup arrays, so indices must return the ids in ascending order.
        int[] ids = (int[]) call(tables, "indices", DATA);
        List<List<byte[]>> packs = new ArrayList<List<byte[]>>();
        byte[] packOf = new byte[ids[ids.length - 1] + 1];
        int[] entryOf = new int[packOf.length];
        for (int i = 0; i < 32; i++) {
            packs.add(new ArrayList<byte[]>());
        }
        for (int id : ids) {
            // Each entry's position is taken before it is added, so entryOf[id] is the entry's
            // index within pack packOf[id].
            List<byte[]> pack = packs.get(packOf[id] = (byte) (int) (Integer) call(tables, "pack", id));
            entryOf[id] = pack.size();
            pack.add((byte[]) call(tables, "entry", DATA, id));
        }
        byte[][][] data = new byte[32][][];
        for (int i = 0; i < 32; i++) {
            data[i] = packs.get(i).toArray(new byte[0][]);
        }
        // The loaders read these static fields, so they see the packs built here.
        GameCanvas.loadedPacks = data;
        GameCanvas.entryPackIds = packOf;
        GameCanvas.entryPackPositions = entryOf;
        // The loaders run in this order and fill unitStats, cutSceneTable, mapInfo, scriptData,
        // eventTable, missionObjectives and sineTable, which the tests read.
        for (String s : new String[] {"loadUnitData", "loadCutsceneTable", "loadMapTable", "loadScriptData",
                "loadEventTable", "loadObjectiveTable", "loadSineTable"}) {
            call(GameCanvas.class, s);
        }
        for (int n = 0; n < 6; n++) {
            Set<Integer> lang = new HashSet<Integer>();
            // Each line is a text id, a tab, then the text. Lines starting with # and empty lines
            // are skipped.
            for (String l : Files.readAllLines(new File(DATA, "text/tables_lang" + n + ".txt").toPath())) {
                if (!l.startsWith("#") && !l.isEmpty()) {
                    lang.add(Integer.valueOf(l.substring(0, l.indexOf('\t'))));
                }
            }
            // File 0 only seeds the set, and every later file must equal the one before it, so all
            // six agree. The last file's set stays in texts.
            assertTrue(n == 0 || lang.equals(texts));
            texts = lang;
        }
    }

    static Object call(Class<?> c, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Unlike Phone.call, a failure inside the method reaches the test wrapped in
                // InvocationTargetException.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Sprite sprite(int id) throws Exception {
        // A null result fails with the sprite's id in the message.
        Sprite s = (Sprite) call(GameCanvas.class, "loadSpriteOptional", id, true);
        assertNotNull("sprite " + id, s);
        return s;
    }

    static void text(int id) {
        // -1 passes as no text at all.
        assertTrue("text " + id, id == -1 || texts.contains(id));
    }

    // Types 0-7 are the ships (lengths 2-5, specials 0-7 once each, a focus sound); the board
    // objects and crates are not; terrain (16-18) cannot be aimed at; every sprite named loads.
    @Test
    public void unitTypes() throws Exception {
        short[] u = GameCanvas.unitStats;
        Set<Integer> specials = new HashSet<Integer>();
        for (int t = 0; t < 24; t++) {
            boolean ship = t < 8;
            // Row t starts at t * 12. Column 6 is 1 only for the first eight types, and column 3
            // lies in 2 to 5 for those and 1 to 5 for the others.
            assertEquals("type " + t, ship ? 1 : 0, u[t * 12 + 6]);
            assertTrue(u[t * 12 + 3] >= (ship ? 2 : 1) && u[t * 12 + 3] <= 5);
            // && binds tighter than ||, so the flag must be 1 for types 0 to 12 and 19 to 22, and
            // 0 for 13 to 18.
            assertEquals(t <= 12 || t >= 19 && t <= 22 ? 1 : 0, u[t * 12 + 7]);
            if (ship) {
                specials.add((int) u[t * 12 + 5]);
                assertTrue(u[t * 12 + 2] >= 423 && u[t * 12 + 2] <= 438);
                assertEquals(-1, u[t * 12 + 10]);
            }
            text(u[t * 12]);
            for (int c = 8; c < 12; c++) {
                // Columns 8 to 11 are sprite ids or negative. Each id present must load and have a
                // four-step animation 1.
                if (u[t * 12 + c] >= 0) {
                    assertTrue(sprite(u[t * 12 + c]).getAnimLength(1) == 4);
                }
            }
        }
        // Eight ships giving eight different specials means each value occurs once.
        assertEquals(8, specials.size());
        // Type 8's column 10 must name a sprite that is not its column 8 one.
        assertTrue(u[8 * 12 + 10] != u[8 * 12 + 8] && u[8 * 12 + 10] >= 0);
    }

    // Cut-scene sprites sit in packs 19/20 with an animation per faction and a palette per map variant
    // (runCutscene paints them in levelVariant 0-2); the maps'
    // tilesets have a palette per variant and their sheets give both boards' origins; scripts,
    // events and objectives name existing texts; the sine table is quarter-wave, 16384 = 1.
    @Test
    public void tables() throws Exception {
        int[] cut = GameCanvas.cutSceneTable;
        for (int r = 0; r < 11; r++) {
            for (int f = 0; f < 2; f++) {
                // Rows of cutSceneTable are 17 ints. Columns 15 and 16 are the two factions'
                // sprites, and columns 0 and 1 the animations those sprites must have.
                int id = cut[r * 17 + 15 + f];
                assertTrue(GameCanvas.entryPackIds[id] == 19 || GameCanvas.entryPackIds[id] == 20);
                Sprite s = sprite(id);
                assertTrue(s.paletteCount == 3 && s.getAnimLength(cut[r * 17 + f]) > 0 && s.getAnimLength(1) > 0);
            }
        }
        int[] maps = GameCanvas.mapInfo;
        // readSheetData writes into these static arrays, so they are allocated first at fixed
        // sizes.
        GameCanvas.boardOrigins = new int[4];
        GameCanvas.layerHeights = new int[2];
        GameCanvas.mapLayers = new byte[2][][];
        GameCanvas.bonusOffsetX = new int[16];
        GameCanvas.bonusOffsetY = new int[16];
        GameCanvas.bonusDirections = new int[16];
        GameCanvas.movers = new int[7][7];
        GameCanvas.moverSprites = new Sprite[3];
        for (int m = 0; m < 11; m++) {
            // Rows of mapInfo are 31 ints. Column 0's tileset sprite must have as many palettes as
            // column 3 says.
            assertEquals(maps[m * 31 + 3], sprite(maps[m * 31]).paletteCount);
            GameCanvas.layerWidths = new int[2];
            // Reset for each map, so a positive value afterwards comes from that map's own sheet.
            GameCanvas.boardOrigins[3] = GameCanvas.bonusSpotCount = 0;
            // The pack entry named in column 1 is opened as a stream and read as sheet 0.
            call(GameCanvas.class, "readSheetData", 0, call(GameCanvas.class, "openPackStream", maps[m * 31 + 1]));
            assertTrue(GameCanvas.layerWidths[0] > 0 && GameCanvas.boardOrigins[3] > 0);
        }
        assertTrue(GameCanvas.moverCount > 0 && GameCanvas.moverSprites[0].getAnimLength(1) == 8);
        for (short[] script : GameCanvas.scriptData) {
            assertTrue(script.length >= 2);
            // A script holds pairs, and each odd index is a text id.
            for (int i = 1; i < script.length; i += 2) {
                text(script[i]);
            }
        }
        for (short[] event : GameCanvas.eventTable) {
            text(event[0]);
            text(event[1]);
            text(event[2]);
        }
        for (short[] objective : GameCanvas.missionObjectives) {
            text(objective[0]);
            // Both bounds are strict, so objective[1] lies in 44 to 64.
            assertTrue(objective[1] > 43 && objective[1] < 65);
        }
        short[] sine = GameCanvas.sineTable;
        // Entries 0 to 90 give one per degree. With 16384 as 1, sin 30 degrees = 0.5 gives 8192.
        assertTrue(sine.length == 91 && sine[90] == 16384 && sine[30] == 8192);
    }

    // Mission records 0-25 load: the tutorial's enemy fleet is fixed and the player has the
    // flagship; campaign mission k names medal k-1; fixed units come first and lie on the board, beside
    // no other unit (the placement rule); together the missions hold every board object (8-12, 16-18)
    // and bonus crate (19-22).
    @Test
    public void missions() throws Exception {
        // loadStageState fills these static arrays, so they are allocated at their full sizes
        // first: 2 sides, 24 units, 12 bytes per unit and 5 cells.
        GameCanvas.unitTypes = new byte[2][24];
        GameCanvas.unitCounts = new byte[2];
        GameCanvas.unitList = new byte[2][24][12];
        GameCanvas.cellHealth = new byte[2][24][5];
        GameCanvas.cellStates = new byte[2][24][5];
        GameCanvas.specialAttack = -1;
        Set<Integer> kinds = new HashSet<Integer>();
        for (int stage = 0; stage < 26; stage++) {
            call(GameCanvas.class, "loadStageState", stage, false);
            int w = GameCanvas.mapWidth, h = GameCanvas.mapHeight;
            assertEquals(stage, GameCanvas.levelIndex);
            assertTrue(w >= 8 && w <= 14 && h >= 8 && h <= 14);
            text(GameCanvas.titleTextId);
            text(GameCanvas.hintTitleId);
            text(GameCanvas.hintTextId);
            if (stage >= 1 && stage <= 18) {
                assertEquals(stage - 1, GameCanvas.objectiveIndex);
            }
            for (int side = 0; side < 2; side++) {
                for (int i = 0; i < GameCanvas.unitCounts[side]; i++) {
                    byte[] unit = GameCanvas.unitList[side][i];
                    kinds.add((int) unit[1]);
                    // Bit 4 of byte 8 marks a fixed unit. All of a side's fixed units must come
                    // before its other units.
                    if ((unit[8] & 4) != 0) {
                        assertTrue("stage " + stage + ": fixed units first", i == 0 || (GameCanvas.unitList[side][i - 1][8] & 4) != 0);
                        assertEquals("stage " + stage + ": on the board, beside no unit", true, call(GameCanvas.class, "canPlace", side, unit));
                        unit[5] = 1;
                    } else {
                        // On stage 0 only side 0 may have units that are not fixed.
                        assertTrue(stage != 0 || side == 0);
                    }
                }
            }
            if (stage == 0) {
                assertEquals(0, GameCanvas.unitList[GameCanvas.playerSide][0][1]);
            }
        }
        for (int k : new int[] {8, 9, 10, 11, 12, 16, 17, 18, 19, 20, 21, 22}) {
            assertTrue("kind " + k, kinds.contains(k));
        }
    }

    // The sprites whose users index fixed counts: the loading bar (11 steps, 2 palettes), the
    // generic ship pieces (4 directions x head/middle/tail), the cursor (3 animations, 2 palettes)
    // and the GUI range 337-386.
    @Test
    public void sprites() throws Exception {
        Sprite s = sprite(313);
        assertTrue(s.getAnimLength(0) == 11 && s.paletteCount == 2);
        s = sprite(413);
        assertTrue(s.getAnimLength(3) == 3);
        s = sprite(416);
        assertTrue(s.getAnimLength(2) > 0 && s.paletteCount == 2);
        // Loads 312, 313, 330, 332 to 400 and 403 to 422. It skips 314 to 329, 331, 401 and 402.
        for (int id = 312; id <= 422; id++) {
            if (id < 314 || id == 330 || id > 331 && id != 401 && id != 402) {
                sprite(id);
            }
        }
    }
}
