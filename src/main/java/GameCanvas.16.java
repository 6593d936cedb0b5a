import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static char[] charTableA;
    public static char[] charTableB;
    public static char[] charsC;
    public static char[] charTableE;
    public static char[] charTableH;
    public static int[] intTable;
    public static Graphics graphics;
    public static Dialog currentLevel = null;
    public static int currentIndex;
    public static int[] cellOwners;
    public static byte[] commandBuffer;
    public static int bufferPos2;
    public static byte[][][] boardCells;
    public static byte[][][] mapData;
    public static byte[] levelData2;
    public static int[] mapOffsets;
    public static int cameraX;
    public static int cameraY;
    public static int cellCount;
    public static int animTimer;
    public static int tickCount;
    public static short[] shortBuffer;
    public static int animFrame;
    public static int leftX;
    public static int altRowValue;
    public static int stateCounter;
    public static int aiLevel;
    public static byte[] byteTable;
    public static int[] valueTable;
    public static int countY;
    public static int boardX;
    public static int aaState;
    public static int anchorX;
    public static int boardWidth;
    public static int animOffset;
    public static int hudRight;
    public static Sprite[] cachedSprites;
    public static int[] activeIndex;
    public static Sprite currentSprite;
    public static int[] indexTable;
    public static byte[][][] tileMaps;
    public static int[] offsetTable;
    public static byte[][][] unitList;
    public static byte[][] cellGrid;
    public static int activeLayer;
    public static int blockCount;
    public static byte[][] mapRows;
    public static int selectedSlot;
    public static int drawPhase;
    public static Image[] buttonImages;
    public static int lastEntrySize;

    /**
     * Drives a panel that opens and closes in stages kept in hudRight. 1 grows boardWidth by 15
     * until it passes 109, 3 grows it to 160, 5 plays the sprite animation, 4 switches to 2, and 2
     * shrinks it back to 29 and then ends the phase.
     */
    private static void runPhase2(int phase) {
        if (phase == 2) {
            // While this input flag is set and there is no level or it has no slotKeys, the panel
            // is sent to closing on every tick.
            if (isFlagSet(393248) && (currentLevel == null || currentLevel.slotKeys == null)) {
                hudRight = 4;
            }

            switch (hudRight) {
                case 1: {
                    // Steps of 15 from 0 pass 109 at 120, so stage 3 starts from 120 and is
                    // clamped at 160.
                    boardWidth += 15;
                    if (boardWidth > 109) {
                        hudRight = 3;
                    }
                    break;
                }
                case 2: {
                    if (boardWidth > 29) {
                        boardWidth -= 15;
                        if (boardWidth < 29) {
                            boardWidth = 29;
                        }
                    } else {
                        stopPhase();
                    }
                    break;
                }
                case 3: {
                    if (boardWidth < 160) {
                        boardWidth += 15;
                        if (boardWidth > 160) {
                            boardWidth = 160;
                        }
                    } else {
                        hudRight = 5;
                    }
                    break;
                }
                case 4:
                    hudRight = 2;
                    break;
                case 5: {
                    // Each entry in activeIndex is a row of 17 ints. Offset 15 plus the side holds
                    // the sprite number and offset 0 plus the side holds the start frame. The side
                    // is altRowValue when countY equals leftX and aiLevel otherwise.
                    int spriteIndex = activeIndex[anchorX * 17 + 15 + (countY == leftX ? altRowValue : aiLevel)] - animOffset;
                    int startFrame = activeIndex[anchorX * 17 + 0 + (countY == leftX ? altRowValue : aiLevel)];
                    int frameCount = cachedSprites[spriteIndex].getDelay(startFrame);
                    // The animation ends once aaState reaches the delay that the sprite reports
                    // for the start frame.
                    if (++aaState >= frameCount) {
                        hudRight = 4;
                    }
                    break;
                }
            }
        } else if (phase == 3) {
            switch (hudRight) {
                case 1:
                case 2:
                case 3:
                case 4: {
                    drawWorld();
                    break;
                }
                case 5: {
                    drawPhase = 0;
                    break;
                }
            }

            resetClip();

            // Offsets 2 to 13 of the row hold four colours for each animFrame, so animFrame must
            // stay within 0 to 2.
            int[] icolours = new int[4];
            for (int i = 0; i < 4; ++i) {
                icolours[i] = activeIndex[anchorX * 17 + 2 + (animFrame << 2) + i];
            }
            // A first colour of -1 turns the bars off, and they only appear once the panel is
            // wider than 109.
            if (icolours[0] != -1 && boardWidth > 109) {
                int colour1, colour2;
                // A second colour of -1 means a single blended colour is used for both inner ends.
                if (icolours[1] == -1) {
                    colour1 = colour2 = blendColor(icolours[3], icolours[0]);
                } else {
                    colour1 = icolours[2];
                    colour2 = icolours[1];
                }
                int y2 = activeIndex[anchorX * 17 + 14];
                // At boardWidth 160, h is 51, so each bar is 51 pixels tall before the row's
                // offset at 14 shifts them.
                int h = boardWidth - 109;
                drawGradientBar(graphics, 0, 109, 240, h + y2, icolours[3], colour1, 1);
                drawGradientBar(graphics, 0, 198 - h + y2, 240, h + (-y2), colour2, icolours[0], 1);
            }

            switch (hudRight) {
                case 5: {
                    // An aaState of -1, set when the phase is torn down, keeps the sprite from
                    // being drawn.
                    if (aaState != -1) {
                        int spriteIndex = activeIndex[anchorX * 17 + 15 + (countY == leftX ? altRowValue : aiLevel)] - animOffset;
                        int startFrame = activeIndex[anchorX * 17 + 0 + (countY == leftX ? altRowValue : aiLevel)];
                        graphics.setClip(0, 109, 240, 102);
                        cachedSprites[spriteIndex].draw(graphics,
                                startFrame, aaState,
                                0,
                                109,
                                0, 0, 0);
                    }
                    break;
                }
            }
            resetClip();

            graphics.setColor(0x000000);
            // The black bands cover from 29 down to the panel edge and the mirror image up from
            // 278. They stop growing once the panel is past 109.
            int covery = boardWidth > 109 ? 109 : boardWidth;
            graphics.fillRect(0, 29, 240, covery - 29);
            graphics.fillRect(0, 278 - (covery - 29), 240, covery - 29);
            renderFrame();
        } else if (phase == 5) {
            // Reads the three-byte record for the current index: owner, unit and kind.
            bufferPos2 = cellOwners[currentIndex];
            countY = (byte) readByteValue(commandBuffer, bufferPos2);
            bufferPos2++;
            boardX = (byte) readByteValue(commandBuffer, bufferPos2);
            bufferPos2++;
            anchorX = (byte) readByteValue(commandBuffer, bufferPos2);
            bufferPos2++;
            byte id = unitList[countY][boardX][1];

            // Kind 0 is replaced by 3 plus the unit's id, so that record selects its row in
            // activeIndex from the unit type.
            switch (anchorX) {
                case 0: {
                    anchorX = (byte) (3 + id);
                    break;
                }
            }

            int spriteIndex = activeIndex[anchorX * 17 + 15 + (countY == leftX ? altRowValue : aiLevel)] - animOffset;
            Sprite sprite;
            if ((sprite = cachedSprites[spriteIndex]) != null) {
                int x = activeIndex[anchorX * 17 + 0 + (countY == leftX ? altRowValue : aiLevel)];
                int y = animFrame;
                // Units with these ids are always placed at offset 0 instead of the current
                // animFrame.
                if ((id == 7) || (id == 6) || (id == 4) || (id == 3)) {
                    y = 0;
                }

                sprite.setPosition(y, x);
                sprite.offsetY = y;
            }
            hudRight = 1;
            changePhase(2);
            // The read position is put back to the start of the record after the phase change.
            bufferPos2 = cellOwners[currentIndex];
        } else if (phase == 4) {
            int spriteIndex = activeIndex[anchorX * 17 + 15 + (countY == leftX ? altRowValue : aiLevel)] - animOffset;
            cachedSprites[spriteIndex].reset();
            aaState = -1;
            boardWidth = 0;
            System.gc();
        }
    }

    /**
     * Writes a three-byte record in the same layout that phase 5 reads, and advances bufferPos2 by
     * 3.
     */
    private static void writeRecord(int type, byte[] data, int offset) {
        commandBuffer[bufferPos2++] = (byte) type;
        commandBuffer[bufferPos2++] = data[0];
        commandBuffer[bufferPos2++] = (byte) offset;
    }

    private static void refreshInput() {
        queueAction(12);
    }

    /**
     * animTimer collects presses since it was last cleared, and cellCount holds the keys that are
     * currently down.
     */
    public final void keyPressed(int keyCode) {
        int key = keyToMask(keyCode);
        animTimer |= key;
        cellCount |= key;
    }

    /**
     * tickCount collects releases, and the released key is dropped from the held set.
     */
    public final void keyReleased(int keyCode) {
        int key = keyToMask(keyCode);
        tickCount |= key;
        cellCount &= ~key;
    }

    private static boolean isKeyHeld(int mask) {
        return (cameraY & mask) != 0;
    }

    private static boolean hasInput() {
        return cameraX != 0;
    }

    private static boolean isFlagSet(int mask) {
        return (cameraX & mask) != 0;
    }

    private static void resetInput() {
        cameraX = 0;
        cameraY = 0;
        cellCount = 0;
        animTimer = 0;
        tickCount = 0;
    }

    // Maps a key code to its bit in the key masks; digit keys take the low bits.
    private int keyToMask(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 1 << (keyCode - Canvas.KEY_NUM0);
        }

        // Negative and soft-key codes are checked before getGameAction, so they keep fixed bits.
        // The codes 6 and 7 share their bits with -6 and -7.
        if (keyCode == -1) {
            return 1024;
        } else if (keyCode == -3) {
            return 2048;
        } else if (keyCode == -2) {
            return 4096;
        } else if (keyCode == -4) {
            return 8192;
        } else if (keyCode == -5) {
            return 262144;
        } else if (keyCode == KEY_STAR) {
            return 32768;
        } else if (keyCode == KEY_POUND) {
            return 16384;
        } else if (keyCode == -6) {
            return 131072;
        } else if (keyCode == -7) {
            return 65536;
        } else if (keyCode == 6) {
            return 131072;
        } else if (keyCode == 7) {
            return 65536;
        }

        // Any other key is mapped through its game action. A key with none is tested as a raw code
        // against the star and pound keys.
        int gameKey = getGameAction(keyCode);
        if (gameKey != 0) {
            keyCode = gameKey;
        }
        if (keyCode == Canvas.UP) {
            return 1024;
        } else if (keyCode == Canvas.LEFT) {
            return 2048;
        } else if (keyCode == Canvas.DOWN) {
            return 4096;
        } else if (keyCode == Canvas.RIGHT) {
            return 8192;
        } else if (keyCode == Canvas.FIRE) {
            return 262144;
        } else if (keyCode == KEY_POUND) {
            return 16384;
        } else if (keyCode == KEY_STAR) {
            return 32768;
        }

        return 0;
    }

    // Integer square root, computed bit by bit.
    private static int isqrt(int n) {
        int sqrt = 0;
        // Starts at 1 << 28, the largest power of four below 2^31, so all non-negative ints are
        // covered. isqrt(10) gives 3.
        for (int big = 268435456; big != 0; big >>= 2) {
            int trial = sqrt + big;
            sqrt >>= 1;
            if (trial <= n) {
                n -= trial;
                sqrt += big;
            }
        }
        return sqrt;
    }

    /**
     * Folds any angle into 0 to 90 before the table lookup, so shortBuffer needs 91 entries.
     * sin(200) is -sin(20), and sin(-30) is sin(330), which is -sin(150), which is -sin(30).
     */
    private static int sin(int angle) {
        if (angle >= 360) {
            return sin(angle - 360);
        } else if (angle < 0) {
            return sin(angle + 360);
        } else if (angle > 180) {
            return -sin(angle - 180);
        } else if (angle > 90) {
            return sin(180 - angle);
        }
        return shortBuffer[angle];
    }

    private static DataInputStream openResource(String name) {
        return new DataInputStream("".getClass().getResourceAsStream("/" + name));
    }

    // Each index entry holds the pack file number in its top byte and the entry number in the low 24 bits.
    private static void loadPackIndex() {
        try {
            DataInputStream in = openResource("info.bar");
            int pa = in.readUnsignedByte();
            mapData = new byte[pa][][];
            levelData2 = new byte[in.readInt()];
            mapOffsets = new int[levelData2.length];

            for (int i = 0; i < levelData2.length; i++) {
                int id = in.readInt();
                // The high bit of the file byte is masked off. 0x02000005 names entry 5 of file 2.
                levelData2[i] = (byte) ((id >> 24) & 0x7F);
                mapOffsets[i] = id & 0x00FFFFFF;
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    private static DataInputStream openPackFile(int id) {
        // Pads to three digits: 7 gives data007.bar. Numbers above 999 keep only their last three
        // digits.
        String p = "00" + id;
        p = p.substring(p.length() - 3, p.length());

        return openResource("data" + p + ".bar");
    }

    private static DataInputStream openPackStream(int index) {
        return new DataInputStream(new ByteArrayInputStream(readPackBytes(index)));
    }

    public static byte[] readPackBytes(int chapterId) {
        byte[] cc = null;
        byte info = levelData2[chapterId];
        int entry = mapOffsets[chapterId];

        if (mapData[info] == null) {
            DataInputStream in = openPackFile(info);
            try {
                // Skips the entry count. Every entry before the wanted one is skipped by its
                // 4-byte length prefix.
                in.readInt();
                while (--entry >= 0) {
                    in.skip(in.readInt());
                }
                cc = new byte[in.readInt()];
                in.readFully(cc);
                in.close();
            } catch (Exception ex) {
            }
        } else {
            // Once a pack is loaded, entries are served from memory instead of the file.
            cc = mapData[info][entry];
        }
        return cc;
    }

    private static InputStream openPackEntryStream(int index) {
        InputStream in = null;
        byte file = levelData2[index];
        int entry = mapOffsets[index];
        int size = 0;

        if (mapData[file] == null) {
            String p = "00" + file;
            p = p.substring(p.length() - 3, p.length());
            in = "".getClass().getResourceAsStream("/data" + p + ".bar");

            try {
                in.skip(4L);
                while (--entry >= 0) {
                    // Reads each big-endian length byte by byte. The stream is left at the start
                    // of the wanted entry's data, and its size goes into lastEntrySize.
                    in.skip((in.read() << 24) + (in.read() << 16) + (in.read() << 8) + (in.read() << 0));
                }
                size = (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + (in.read() << 0);
            } catch (Exception ex) {
            }
        } else {
            in = new ByteArrayInputStream(mapData[file][entry]);
            size = mapData[file][entry].length;
        }
        lastEntrySize = size;

        return in;
    }

    private static void loadPack(int packNumber) {
        if (mapData[packNumber] == null) {
            DataInputStream in = openPackFile(packNumber);
            try {
                // A pack file is an entry count followed by length-prefixed entries.
                mapData[packNumber] = new byte[in.readInt()][];
                for (int i = 0; i < mapData[packNumber].length; i++) {
                    mapData[packNumber][i] = new byte[in.readInt()];
                    in.readFully(mapData[packNumber][i]);
                }
                in.close();
            } catch (Exception ex) {
            }
        }
    }

    private static void loadLayerData(int packNumber) {
        boardCells = null;
        // The pack is loaded first so the per-row reads come from memory, and it is dropped again
        // afterwards.
        loadPack(packNumber);
        // Finds the first index entry in this pack. The loop below assumes the pack's entries
        // follow it in order. If none matches, chapter ends up equal to the index length.
        int chapter = 0;
        while (chapter < levelData2.length) {
            if (levelData2[chapter] == packNumber) {
                break;
            }
            chapter++;
        }
        boardCells = new byte[mapData[packNumber].length][][];
        for (int l = 0; l < mapData[packNumber].length; l++) {
            loadTileRow(l, chapter);
        }
        unloadPack(packNumber);
    }

    private static void unloadPack(int id) {
        mapData[id] = null;
    }

    // The high bits select the row, the low 8 bits the entry within it.
    private static byte[] getTile(int index) {
        // Index 0x0203 gives entry 3 of row 2.
        return boardCells[index >> 8][index & 0xFF];
    }

    private static byte[][] loadTileRow(int id, int chapterOffset) {
        if (boardCells[id] == null) {
            try {
                DataInputStream in = openPackStream(id + chapterOffset);
                byte[][] cc = new byte[in.readUnsignedByte()][];
                for (int i = 0; i < cc.length; i++) {
                    int count = in.readUnsignedByte();
                    // A count of 255 is an escape: the real length follows as an unsigned 16-bit
                    // value.
                    if (count == 255) {
                        count = in.readUnsignedShort();
                    }
                    cc[i] = new byte[count];
                    in.readFully(cc[i]);
                }
                boardCells[id] = cc;
                in.close();
            } catch (Exception ex) {
            }
        }
        return boardCells[id];
    }

}
