import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static char[] textBuffer;
    public static char[] nameBuffer;
    public static char[] lineBuffer;
    public static char[] wordBuffer;
    public static char[] titleBuffer;
    public static char[] messageBuffer;
    public static char[] inputBuffer;
    public static boolean[] keyFlags;
    public static GloftNBCO midlet;
    public static Graphics graphics;
    public static boolean suspended = false;
    public static long lastTime;
    public static GameData gameData = null;
    public static int currentIndex;
    public static int[] flagsArray;
    public static int frameCount;
    public static byte[] dataBuffer;
    public static Sprite[] hudSprites = new Sprite[3];
    public static int menuState;
    public static int menuSelection;
    public static int menuTimer;
    public static byte gameMode;
    public static byte[] modeData;
    public static int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    public static int flags;
    public static int cursorY;
    public static int animFrame;
    public static int bestCombo;
    public static int playerSide;
    public static int playerStatSlot;
    public static int enemyStatSlot;
    public static int startSide = playerSide;
    public static int stepCounter = 0;
    public static short[] unitStats;
    public static int[] frameCoords;
    public static Sprite activeMenu;
    public static byte[][][] animFrames3;
    public static int[] animStarts;
    public static int[] animEnds;
    public static int[] layerOffsets;
    public static Sprite[][] unitSprites;
    public static Sprite cursorSprite;
    public static Sprite cancelButton;
    public static Sprite[] buttonSprites;
    public static int cameraX;
    public static int animTick;
    public static int viewOffsetY;
    public static int cellSize;
    public static int cameraT;
    public static int bannerHeight;
    public static byte[][][] drawQueues;
    public static int[] mapOffsets2;
    public static byte[][][] unitLists;
    public static int[] unitListCounts;
    public static byte[][] collisionGrid;
    public static int mapWidth;
    public static int mapHeight;
    public static int cursorColor;
    public static byte[] replayData;
    public static boolean hasSave;
    public static int activeSide;
    public static int camBaseX;
    public static int camBaseY;
    public static Image backgroundImage;
    public static Graphics backGraphics;
    public static int loadingPercent;
    public static int loadingStep;
    public static int loadingTotal;
    public static int loadingTimer;
    public static final byte[] dirX = {1, 0, -1, 0};
    public static final byte[] dirY = {0, -1, 0, 1};

    private static void refreshViewport(int newX, int newY) {
        int tilesW = loadingPercent / 32;
        int tilesH = loadingStep / 16;
        int minX = newX;
        int maxX = newX;
        int minY = newY;
        int maxY = newY;

        // When the view moves, only the newly exposed strip of the wrapped back buffer is redrawn.
        // tilesW and tilesH are the buffer size in tiles (32x16 pixel tiles). Example: a
        // 256-pixel-wide buffer gives tilesW = 8.
        if (loadingTotal < newX) {
            minX = loadingTotal + tilesW;
            maxX = newX + tilesW;
            // A jump wider than the buffer is clamped to one buffer width, so no tile is drawn
            // twice into the same wrapped slot.
            if (minX < maxX - tilesW) minX = maxX - tilesW;
            // animStarts[0] and animEnds[0] are the tile width and height of the base layer, and
            // every range here is clipped to them.
            if (maxX > animStarts[0]) maxX = animStarts[0];
        } else if (newX < loadingTotal) {
            maxX = loadingTotal;
            minX = newX;
            if (maxX > minX + tilesW) maxX = minX + tilesW;
            if (minX < 0) minX = 0;
        }

        if (loadingTimer < newY) {
            minY = loadingTimer + tilesH;
            maxY = newY + tilesH;
            if (minY < maxY - tilesH) minY = maxY - tilesH;
            if (maxY > animEnds[0]) maxY = animEnds[0];
        } else if (newY < loadingTimer) {
            maxY = loadingTimer;
            minY = newY;
            if (maxY > minY + tilesH) maxY = minY + tilesH;
            if (minY < 0) minY = 0;
        }

        // Each layer bit is painted in turn over the whole exposed area, so terrain (1) is
        // finished before units (2) and the cursor (4) are drawn over it.
        for (int layer = 0; layer < 3; ++layer) {

            if (minX < maxX) {
                int yEnd = minY;
                if (minY > animEnds[0]) yEnd = animEnds[0];
                int yStart = newY;
                if (newY < 0) yStart = 0;
                for (int y = yStart; y < yEnd; ++y) {
                    fillTileRange(minX, maxX, y, 1 << layer);
                }
            }

            if (minY < maxY) {
                int xEnd = newX + tilesW;
                if (xEnd > animStarts[0]) xEnd = animStarts[0];
                for (int y = minY; y < maxY; ++y) {
                    fillTileRange(newX, xEnd, y, 1 << layer);
                }
            }

            if (minX < maxX) {
                int yEnd = newY + tilesH;
                if (yEnd > animEnds[0]) yEnd = animEnds[0];
                int yStart = maxY;
                if (maxY < 0) yStart = 0;
                for (int y = yStart; y < yEnd; ++y) {
                    fillTileRange(minX, maxX, y, 1 << layer);
                }
            }
        }

        // Saves the new origin so the next call only redraws the difference. Tiles are not redrawn
        // when the origin is unchanged.
        loadingTotal = newX;
        loadingTimer = newY;
    }

    // 对第 y 行 [startX, endX) 的每个格子调用 drawTile
    private static void fillTileRange(int startX, int endX, int y, int bit) {
        for (int x = startX; x < endX; ++x) {
            drawTile(x, y, bit);
        }
    }

    // 地图内的格子返回网格中的值;紧贴地图边缘外一格返回合成的边框标志
    private static int getCellFlags(byte[] grid, int x, int y) {
        // -1 means "nothing here". Callers skip -1, so it must never be a real grid byte that
        // matters.
        int result = -1;
        if (x >= 0 && x < mapWidth) {
            if (y >= 0 && y < mapHeight) {
                result = grid[y * mapWidth + x];
            } else if (y == -1) {
                // The border cells are built as kind 5, with the frame set to the coordinate along
                // the edge (bits 4..7). Bit 256 picks the frame set, and bit 512 marks the left or
                // top edge, which drawCellObject shifts by 20 pixels instead of 10. Example: x =
                // 3, y = -1 gives 0x30 | 5 | 0x300 = 0x335.
                result = x << 4 | 5 | 256 | 512;
            } else if (y == mapHeight) {
                result = x << 4 | 5 | 256;
            }
        } else if (y >= 0 && y < mapHeight) {
            if (x == -1) {
                result = y << 4 | 5 | 512;
            } else if (x == mapWidth) {
                result = y << 4 | 5;
            }
        }

        return result;
    }

    private static void drawCellObject(Graphics gfx, int side, int cellX, int cellY, int cell, int x, int y) {
        // Cell layout: bits 0..2 are the kind, bits 4..7 are the frame, bit 8 is set to 0 for the
        // frame set, and bit 9 is the wider x shift. Bit 3 (8) hides the cell and is tested by the
        // callers.
        int kind = cell & 7;
        int frame = (cell & 240) >> 4;
        if (kind == 5) {
            x += (cell & 512) != 0 ? 20 : 10;
            y -= 2;
            cancelButton.value = bestCombo;
            cancelButton.paintFrame(gfx, (cell & 256) != 0 ? 0 : 1, frame, x, y, 0, 0, 0);
        } else {
            byte[] unit;
            if (kind == 4) {
                // The cursor uses its second frame set only while the other side is active and
                // flag 8 is clear.
                boolean alt = (activeSide != playerSide) && ((flags & 8) == 0);
                cursorSprite.paintFrame(gfx, alt ? 1 : 0, frame, x, y, 0, 0, 0);
            } else {
                switch (kind) {
                    case 0:
                        drawGradientBar(gfx, x, y - 8, 32, 16,
                                frameCoords[cursorY * 31 + 13 + animFrame],
                                frameCoords[cursorY * 31 + 16 + animFrame], 5);
                        break;
                    case 1:
                        if ((unit = findUnitAt(side, cellX, cellY)) != null) {
                            // Unit state -1 and -3 get their own colour pair; every other state
                            // uses the normal pair at offsets 7/10.
                            if (unit[5] != -1 && unit[5] != -3) {
                                drawGradientBar(gfx, x, y - 8, 32, 16,
                                        frameCoords[cursorY * 31 + 7 + animFrame],
                                        frameCoords[cursorY * 31 + 10 + animFrame], 5);
                            } else {
                                drawGradientBar(gfx, x, y - 8, 32, 16,
                                        frameCoords[cursorY * 31 + 19 + animFrame],
                                        frameCoords[cursorY * 31 + 22 + animFrame], 5);
                            }
                        }
                        break;
                    case 3:
                        drawGradientBar(gfx, x, y - 8, 32, 16,
                                frameCoords[cursorY * 31 + 25 + animFrame],
                                frameCoords[cursorY * 31 + 28 + animFrame], 5);
                        hudSprites[1].value = 0;
                        hudSprites[1].paintText(gfx, "B", x + 16, y, 3);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * The colour channels are in 8.8 fixed point: each channel is shifted left 8 before dividing,
     * so small steps are not lost. Example: red going from 0 to 255 over 16 steps gives (65280 -
     * 0) / 16 = 4080 per step, which is about 15.9 per step.
     */
    private static int redDelta(int from, int to, int steps) {
        return (((to >> 16 & 255) << 8) - ((from >> 16 & 255) << 8)) / steps;
    }

    private static int greenDelta(int from, int to, int steps) {
        return (((to >> 8 & 255) << 8) - ((from >> 8 & 255) << 8)) / steps;
    }

    private static int blueDelta(int from, int to, int steps) {
        return (((to & 255) << 8) - ((from & 255) << 8)) / steps;
    }

    /**
     * Gives the colour halfway between the two, channel by channel. steps is fixed at 2, so it
     * never divides by zero.
     */
    private static int blendColor(int from, int to) {
        return (((from >> 16 & 255) << 8) + redDelta(from, to, 2) >> 8) << 16
                | (((from >> 8 & 255) << 8) + greenDelta(from, to, 2) >> 8) << 8
                | ((from & 255) << 8) + blueDelta(from, to, 2) >> 8;
    }

    // style: 1 = 横线填充, 4 = 菱形, 8 = 隔行
    private static void drawGradientBar(Graphics gfx, int x, int y,
                                        int width, int height, int fromColor, int toColor, int style) {
        // -1 is the "no colour" marker from frameCoords; if either end is -1, nothing is drawn.
        if (fromColor != -1 && toColor != -1) {
            int steps;
            int span;
            int start;
            if ((style & 1) != 0) {
                steps = height;
                span = width;
                start = (style & 4) != 0 ? 1 : 0;
            } else {
                steps = width;
                span = height;
                start = (style & 4) != 0 ? 2 : 0;
            }

            // A zero or negative extent draws nothing, which also keeps the delta helpers from
            // dividing by zero.
            if (steps > 0) {
                int red = (fromColor >> 16 & 255) << 8;
                int green = (fromColor >> 8 & 255) << 8;
                int blue = (fromColor & 255) << 8;
                int redStep = redDelta(fromColor, toColor, steps);
                int greenStep = greenDelta(fromColor, toColor, steps);
                int blueStep = blueDelta(fromColor, toColor, steps);
                int increment = (style & 8) != 0 ? 2 : 1;

                for (int i = start; i < steps; i += increment) {
                    gfx.setColor(red + redStep * i >> 8,
                            green + greenStep * i >> 8, blue + blueStep * i >> 8);
                    if ((style & 4) != 0) {
                        int left = span >> 1;
                        int right = span >> 1;
                        int from;
                        int to;
                        if ((style & 1) != 0) {
                            // With style 4 each line shrinks toward the centre from both ends,
                            // giving a diamond. Horizontal lines move 2 pixels per row; vertical
                            // lines move half a pixel per column.
                            from = left + (i << 1);
                            to = right - (i << 1);
                        } else {
                            from = left + (i >> 1);
                            to = right - (i >> 1);
                        }

                        // Out-of-range ends wrap back into [0, span]. If they cross, the XOR swap
                        // puts them back in order, so drawLine always runs from low to high.
                        if (from > span) {
                            from -= span;
                        }

                        if (to < 0) {
                            to += span;
                        }

                        if (to <= from) {
                            int swap = from ^ to;
                            to = swap ^ to;
                            from = swap ^ to;
                        }

                        if ((style & 1) != 0) {
                            gfx.drawLine(x + from + 1, y + i,
                                    x + to - 2, y + i);
                        } else {
                            gfx.drawLine(x + i - 1, y + from + 1,
                                    x + i - 1, y + to - 1);
                        }
                    } else if ((style & 1) != 0) {
                        gfx.drawLine(x, y + i, x + width, y + i);
                    } else {
                        gfx.drawLine(x + i, y, x + i, y + height);
                    }
                }

            }
        }
    }

    // layers: 1 = 地形, 2 = 单位, 4 = 光标
    private static void drawTile(int tileX, int tileY, int layers) {
        if (tileX >= 0 && tileY >= 0
                && tileX < animStarts[0] && tileY < animEnds[0]) {
            int worldX = tileX * 32;
            int worldY = tileY * 16;
            // The back buffer is a wrapping ring of loadingPercent x loadingStep pixels, so world
            // positions are reduced modulo its size. Both sizes should be multiples of 32 and 16
            // so tiles line up.
            int bufX = worldX % loadingPercent;
            int bufY = worldY % loadingStep;

            byte tile;
            // Base tile -1 means empty, and then nothing on the tile is drawn, not even units. In
            // a tile byte, the low 6 bits are the tile index and the top 2 bits are the transform.
            if ((tile = animFrames3[0][tileY][tileX]) != -1) {
                Graphics back = backGraphics;
                back.setClip(bufX, bufY, 32, 16);
                if ((layers & 1) != 0) {
                    activeMenu.paintTile(back, tile & 63, bufX, bufY, (tile & 192) >> 6);
                    byte overlay;
                    // The overlay layer can be smaller than the base, so it is checked against its
                    // own bounds.
                    if (animFrames3[1] != null && tileX < animStarts[1] && tileY < animEnds[1] && (overlay = animFrames3[1][tileY][tileX]) != -1) {
                        activeMenu.paintTile(back, overlay & 63, bufX, bufY, (overlay & 192) >> 6);
                    }
                }

                if ((layers & 2) != 0) {
                    for (int side = 0; side < 2; ++side) {
                        for (int idx = 0; idx < mapOffsets2[side]; ++idx) {
                            byte[] unit = drawQueues[side][idx];
                            byte state = unit[5];
                            byte type = unit[1];
                            // This tests which units to draw here. Units of type 9 or 17, and
                            // units in state -1 or -3, always pass. Type 3 also passes except in
                            // state -4, or when, on the other side, flags 64 and 8 are both clear.
                            if (!(state != -1 && state != -3
                                    && (type != 3 || state == -4 || (flags & 64) == 0 && side != playerSide && (flags & 8) == 0)
                                    && type != 9 && type != 17)) {
                                byte unitX = unit[2];
                                byte unitY = unit[3];
                                byte dir = unit[4];
                                byte dx = dirX[dir];
                                byte dy = dirY[dir];
                                setIsoOriginOffset(side, unitX, unitY);
                                int offX = camBaseX - worldX;
                                int offY = camBaseY - worldY + unit[6];
                                if ((type != 3 && type != 17 || state == -1 || state == -3) && type != 9) {
                                    // A stat slot of -1 means the unit is drawn as a chain: a
                                    // head, length-2 middle pieces stepped along its direction,
                                    // and a tail. Otherwise it is drawn as one whole sprite.
                                    if (unitStats[unit[1] * 12 + 10 + (side == playerSide ? playerStatSlot : enemyStatSlot)] == -1) {
                                        if (unitX != 0 && unitX + dx * (unitStats[unit[1] * 12 + 3] - 1) != 0) {
                                            buttonSprites[3].paintFrame(back, dir, 0, bufX + offX, bufY + offY, 0, 0, 0);
                                            int stepX = dx * 16;
                                            int stepY = dy * 16;
                                            int halfX = dx << 3;
                                            int halfY = dy << 3;
                                            // One cell step along the direction is (+16*(dx+dy),
                                            // +8*(dy-dx)) pixels in the isometric view. Example:
                                            // dir 0 (dx 1, dy 0) moves each piece by (+16, -8).
                                            int segX = offX + (stepX + stepY);
                                            int segY = offY + (halfY - halfX);
                                            for (int seg = 1; seg < unitStats[unit[1] * 12 + 3] - 1; ++seg) {
                                                buttonSprites[3].paintFrame(back, dir, 1, bufX + segX, bufY + segY, 0, 0, 0);
                                                segX += stepX + stepY;
                                                segY += halfY - halfX;
                                            }
                                            buttonSprites[3].paintFrame(back, dir, 2, bufX + segX, bufY + segY, 0, 0, 0);
                                        }
                                    } else {
                                        unitSprites[side][type].paintFrame(back, 0, dir, bufX + offX, bufY + offY, 0, 0, 0);
                                    }
                                } else if ((flags & 8) == 0
                                        || (activeSide == side || hasSave) && (activeSide != side || !hasSave || replayData != null)
                                        || (flagsArray[currentIndex] & Integer.MAX_VALUE) == 3 || (unit[8] & 1) != 0) {
                                    unitSprites[side][type].paintFrame(back, 1, dir, bufX + offX, bufY + offY, 0, 0, 0);
                                }
                            }
                        }
                    }
                }

                if ((layers & 4) != 0) {
                    drawCursor(back, worldX, worldY, true);
                }
            }
        }
    }

    private static boolean isInView(int x, int y) {
        // Tests whether the point is inside a rectangle around the camera centre, with a margin of
        // one tile on the right and one half-tile on the left.
        return x <= cameraX + cameraT + 3 + 120 + 32 && y <= animTick + bannerHeight + 3 + 124 - 16
                && x >= cameraX + cameraT + 3 - 120 - 16 && y >= animTick + bannerHeight + 3 - 124;
    }

    private static void moveAndDraw(int side, int cellX, int cellY, int layers) {
        setIsoOriginOffset(side, cellX, cellY);
        camBaseY -= 8;
        // The isometric origin may fall between tiles. In that case it can touch up to four buffer
        // tiles, so all four are redrawn.
        if (camBaseX % 32 == 0 && camBaseY % 16 == 0) {
            if (isInView(camBaseX, camBaseY)) {
                drawTile(camBaseX / 32, camBaseY / 16, layers);
            }
        } else {
            int baseX = camBaseX;
            int baseY = camBaseY;
            int tileX = baseX / 32;
            int tileY = baseY / 16;
            if (isInView(baseX, baseY)) {
                drawTile(tileX, tileY, layers);
            }

            if (isInView(baseX + 32, baseY)) {
                drawTile(tileX + 1, tileY, layers);
            }

            if (isInView(baseX, baseY + 16)) {
                drawTile(tileX, tileY + 1, layers);
            }

            if (isInView(baseX + 32, baseY + 16)) {
                drawTile(tileX + 1, tileY + 1, layers);
            }

        }
    }

    private static void drawSpriteRow(int side, byte[] unit, int layers) {
        int x = unit[2];
        int y = unit[3];
        byte dir = unit[4];
        byte dx = dirX[dir];
        byte dy = dirY[dir];

        for (int i = 0; i < unitStats[unit[1] * 12 + 3]; ++i) {
            for (int j = 0; j < 2; ++j) {
                moveAndDraw(side, x - j, y + j, layers);
            }

            x += dx;
            y += dy;
        }

    }

    private static void drawSpriteSide(int side, byte[] unit) {
        int x = unit[2];
        int y = unit[3];
        byte dir = unit[4];
        byte dx = dirX[dir];
        byte dy = dirY[dir];

        for (int i = 0; i < unitStats[unit[1] * 12 + 3]; ++i) {
            for (int j = 0; j < 2; ++j) {
                setIsoOriginOffset(side, x - j, y + j);
                drawCursor(graphics, camBaseX, camBaseY - 8, false);
            }

            x += dx;
            y += dy;
        }

    }

    private static void drawCursor(Graphics gfx, int worldX, int worldY, boolean full) {
        int sx;
        int sy;
        // Drawing straight to the screen uses screen coordinates; drawing to the back buffer uses
        // the wrapped buffer position.
        if (gfx == graphics) {
            setScreenOrigin(worldX, worldY);
            sx = camBaseX;
            sy = camBaseY;
        } else {
            sx = worldX % loadingPercent;
            sy = worldY % loadingStep;
        }
        int side = -1;
        // The first side whose map, extended by one border cell, contains the point owns the
        // cursor. If neither side does, nothing is drawn.
        for (int i = 0; i < 2; ++i) {
            screenToMap(i, worldX, worldY + 8);
            if (camBaseX >= -1 && camBaseX < mapWidth + 1 && camBaseY >= -1 && camBaseY < mapHeight + 1) {
                side = i;
                break;
            }
        }

        if (side != -1) {
            sy += 7;
            gfx.setColor(cursorColor);
            if (camBaseX >= 0 && camBaseX < mapWidth) {
                if (camBaseY >= 0 && camBaseY < mapHeight) {
                    gfx.drawLine(sx, sy, sx + 16, sy + 8);
                    gfx.drawLine(sx, sy, sx + 16, sy - 8);
                    gfx.drawLine(sx + 16, sy + 8, sx + 32, sy);
                    gfx.drawLine(sx + 16, sy - 8, sx + 32, sy);
                } else if (camBaseY == -1) {
                    gfx.drawLine(sx + 16 - 2, sy + 8 + 1, sx + 32, sy);
                } else if (camBaseY == mapHeight) {
                    gfx.drawLine(sx, sy, sx + 16, sy - 8);
                }
            } else if (camBaseY >= 0 && camBaseY < mapHeight) {
                if (camBaseX == -1) {
                    gfx.drawLine(sx + 16, sy - 8, sx + 32, sy);
                } else if (camBaseX == mapWidth) {
                    gfx.drawLine(sx, sy, sx + 16, sy + 8);
                }
            }

            // The cell objects come from the opposite side's grid (1 - side).
            byte[] grid = collisionGrid[1 - side];
            int cell;
            if ((cell = getCellFlags(grid, camBaseX, camBaseY)) != -1 && (cell & 8) == 0) {
                drawCellObject(gfx, side, camBaseX, camBaseY, cell, sx, sy);
            }

            // In a full redraw the four neighbouring cells are also drawn, since their objects
            // reach into this tile's area.
            if (full) {
                int neighbour;
                if ((neighbour = getCellFlags(grid, camBaseX, camBaseY - 1)) != -1 && (neighbour & 8) == 0) {
                    drawCellObject(gfx, side, camBaseX, camBaseY - 1, neighbour, sx - 16, sy - 8);
                }

                if ((neighbour = getCellFlags(grid, camBaseX, camBaseY + 1)) != -1 && (neighbour & 8) == 0) {
                    drawCellObject(gfx, side, camBaseX, camBaseY + 1, neighbour, sx + 16, sy + 8);
                }

                if ((neighbour = getCellFlags(grid, camBaseX - 1, camBaseY)) != -1 && (neighbour & 8) == 0) {
                    drawCellObject(gfx, side, camBaseX - 1, camBaseY, neighbour, sx - 16, sy + 8);
                }

                if ((neighbour = getCellFlags(grid, camBaseX + 1, camBaseY)) != -1 && (neighbour & 8) == 0) {
                    drawCellObject(gfx, side, camBaseX + 1, camBaseY, neighbour, sx + 16, sy - 8);
                }
            }

        }
    }

    private static void drawBackground() {
        // The four copies of the wrapped buffer cover the screen, whatever the scroll phase is.
        int x = -(cameraX + cameraT + 3 - 120) % loadingPercent;
        int y = (-(animTick + bannerHeight + 3 - (cellSize >> 1)) + viewOffsetY) % loadingStep;
        graphics.drawImage(backgroundImage, x, y, 20);
        graphics.drawImage(backgroundImage, x + loadingPercent, y, 20);
        graphics.drawImage(backgroundImage, x, y + loadingStep, 20);
        graphics.drawImage(backgroundImage, x + loadingPercent, y + loadingStep, 20);
    }

    private static void resetUnitLists() {
        for (int side = 0; side < 2; side++) {
            clearUnitList(side);
            loadUnitList(side);
        }
    }

    private static void clearUnitList(int side) {
        for (int i = 0; i < unitLists[side].length; i++) {
            unitLists[side][i] = null;
        }
        unitListCounts[side] = 0;
    }

    /**
     * The caller must ensure unitLists[side] has room. Overlap masks in bytes 9..11 hold only 24
     * indices, so one side is limited to 24 units. Bytes 9 and 10 are reset here, but byte 11 is
     * not.
     */
    public static void addUnit(int side, byte[] unit) {
        int count = unitListCounts[side];
        unitLists[side][count] = unit;
        unit[9] = 0;
        unit[10] = 0;
        unitListCounts[side]++;
        // Units are compared by the diagonal band x + y they cover. When two bands overlap,
        // markOverlap records which of the two must be drawn first.
        int start = getStartX(unit) + getStartY(unit);
        int end = start + unitStats[unit[1] * 12 + 3] + 1;
        for (int i = 0; i < count; i++) {
            byte[] other = unitLists[side][i];
            int otherStart = getStartX(other) + getStartY(other);
            int otherEnd = otherStart + unitStats[other[1] * 12 + 3] + 1;
            if (otherStart <= start && start < otherEnd) {
                markOverlap(other, unit, i, count);
            } else if (start <= otherStart && otherStart < end) {
                markOverlap(unit, other, count, i);
            }
        }
    }

    private static void removeLastUnit(int side) {
        // Only the last-added unit can be removed. Its bit is cleared from every other unit's
        // mask, so indices stay dense.
        int count = --unitListCounts[side];
        unitLists[side][count] = null;
        for (int i = 0; i < count; i++) {
            if (count < 8) {
                unitLists[side][i][9] &= ~(1 << count);
            } else if (count < 16) {
                unitLists[side][i][10] &= ~(1 << count - 8);
            } else {
                unitLists[side][i][11] &= ~(1 << count - 16);
            }
        }
    }

    // 在其中一个单位的位掩码(字节 9..11)中记下另一个单位的序号
    private static void markOverlap(byte[] first, byte[] second, int firstIndex, int secondIndex) {
        // Odd directions (up and down) order the two units by start x; even directions order them
        // by start y. Whichever comes first gets the other's index in its mask.
        if ((first[4] & 1) != 0) {
            if (getStartX(second) > getStartX(first)) {
                if (secondIndex < 8) {
                    first[9] |= 1 << secondIndex;
                    return;
                }
                if (secondIndex < 16) {
                    first[10] |= 1 << secondIndex - 8;
                    return;
                }
                first[11] |= 1 << secondIndex - 16;
                return;
            }
            if (firstIndex < 8) {
                second[9] |= 1 << firstIndex;
                return;
            }
            if (firstIndex < 16) {
                second[10] |= 1 << firstIndex - 8;
                return;
            }
            second[11] |= 1 << firstIndex - 16;
            return;
        }
        if (getStartY(second) < getStartY(first) + 1) {
            if (secondIndex < 8) {
                first[9] |= 1 << secondIndex;
                return;
            }
            if (secondIndex < 16) {
                first[10] |= 1 << secondIndex - 8;
                return;
            }
            first[11] |= 1 << secondIndex - 16;
            return;
        }
        if (firstIndex < 8) {
            second[9] |= 1 << firstIndex;
            return;
        }
        if (firstIndex < 16) {
            second[10] |= 1 << firstIndex - 8;
            return;
        }
        second[11] |= 1 << firstIndex - 16;
    }

    /**
     * This is the lowest x the unit covers. A unit facing direction 2 (west) extends back from its
     * head, so the start is head - length + 1. Example: head 5, length 3 gives 3.
     */
    private static int getStartX(byte[] unit) {
        if (unit[4] == 2) {
            return unit[2] - unitStats[unit[1] * 12 + 3] + 1;
        }
        return unit[2];
    }

    /**
     * In the same way, direction 1 (up, dy -1) extends back in y from the head.
     */
    private static int getStartY(byte[] unit) {
        if (unit[4] == 1) {
            return unit[3] - unitStats[unit[1] * 12 + 3] + 1;
        }
        return unit[3];
    }
}
