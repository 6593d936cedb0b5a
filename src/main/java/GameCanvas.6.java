import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    public static char[] charTableA;
    public static char[] charTableB;
    public static char[] charsC;
    public static int activeKey;
    public static char[] charTableE;
    public static int viewX;
    public static int viewY;
    public static short[] keyCodes = { 8473, 8452, 8466, 8451 };
    public static int deviceModel = -1;
    public static byte cellShift = 7;
    public static byte menuSize = 0;
    public static int frameDelay = 8;
    public static GloftNBCO midlet;
    public static GameCanvas instance;
    public static Graphics graphics;
    public static int currentScreen = -2;
    public static int frameCounter;
    public static int keyState;
    public static int keyPressed;
    public static Dialog currentLevel = null;
    public static int currentIndex;
    public static int[] flagsArray;
    public static int[] levelFlags;
    public static int bufferOffset;
    public static byte[][][] boardCells;
    public static Sprite[] spriteSlots = new Sprite[3];
    public static int cameraX;
    public static int tickCount;
    public static boolean dirty;
    public static byte[] byteBuffer;
    public static boolean canAct;
    public static boolean busy;
    public static boolean paused;
    public static String statusText;
    public static int cellX;
    public static int[] seedValues = { 3141, 1337, 9138, 1174, 3719 };
    public static int cheatValue = -1;
    public static int cheatRemaining = -1;
    public static boolean resetNeeded;
    public static int flags;
    public static int aiLevel;
    public static int pendingCount;
    public static int playerSide;
    public static int layer;
    public static int clipState;
    public static int layerInv;
    public static byte[] unitCounts;
    public static int baseIndex = ((GameCanvas) null).playerSide;
    public static int panelDepth;
    public static short[] tileAttrs;
    public static short[][] levelData;
    public static int[] sheetHeights;
    public static Sprite iconSprite;
    public static Sprite exitButton;
    public static Sprite markerSprite;
    public static int activeSlot;
    public static int loadStep;
    public static int camTargetX;
    public static int animTick = 0;
    public static int cellSize;
    public static int dirtyMask;
    public static int bannerHeight;
    public static int camBaseX;
    public static int pointerX;
    public static int pointerY;
    public static int camBaseY;
    public static int scrollSpeed;
    public static byte[][][] tileMaps;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean flipped;
    public static boolean flipEnabled = false;
    public static byte[][][] unitList;
    public static byte[][][] hitMarks;
    public static int activeSide;
    public static int currentSide;
    public static int actionsMax;
    public static int actionType;
    public static int screenX;
    public static int screenY;
    public static int attackX;
    public static int attackY;
    public static boolean cursorMovable;
    public static byte[] selectedUnit;
    public static int[] weaponSlots;
    public static int moveTimer;
    public static int aimX;
    public static int aimY;
    public static int moveDelay;
    public static int captureX;
    public static int captureY;
    public static Sprite enemyBullet;
    public static int pendingEvents;
    public static int activeEvent;
    public static byte[] cellBytesA;
    public static byte[] cellBytesB;
    public static byte[] cellBytesC;
    public static int cellCount;
    public static int cellWidth;
    public static int cellHeight;
    public static int bufferPos;
    public static boolean cellReady;
    public static boolean skipAnimation;
    public static byte[][] textTable;
    public static int focusSide;
    public static int[][] effectParticles;
    public static Sprite[] animSprites;
    public static int levelIndex = 0;
    public static int activeOwner;
    public static int bonusIndex;
    public static final byte[] dirX = { 1, 0, -1, 0 };
    public static final byte[] dirY = { 0, -1, 0, 1 };
    public static final short[] bonusIds = { 9985, 9986, 9987, 9988, 9989, 9990, 9991 };
    public static int gameRound;
    public static int gameTurn;
    public static int gameWin;
    public static int gameLoss;

    // Draws the event panel, animating it open and closed, and moves on to the next queued event once it is done.
    private static void updateTurnPanel() {
        if (activeEvent != -1) {
            // Above the banner line the map clip would hide the panel, so the full screen clip is
            // set here and the map clip is put back at the end.
            if (bufferPos < bannerHeight)
                resetClip();
            // cellCount runs from 0 to cellWidth: frames 0 to 5 open the panel, frames up to
            // cellWidth - 6 show its content, and the last 6 frames close it.
            if (cellCount < 6) {
                graphics.setColor(0);
                drawGauge(0, bufferPos, 240, cellHeight, cellCount, 6);
            }
            else if (cellCount < cellWidth - 6) {
                graphics.setColor(0);
                graphics.fillRect(0, bufferPos, 240, cellHeight);
                graphics.setColor(6513507);
                graphics.drawLine(0, bufferPos + 2, 240, bufferPos + 2);
                graphics.drawLine(0, bufferPos + cellHeight - 2 - 1, 240, bufferPos + cellHeight - 2 - 1);
                final short[] event = levelData[activeEvent];
                switch (event[3]) {
                    case 0: {
                        drawPlayerPanel(event, iconSprite);
                        break;
                    }
                    case 1: {
                        drawPlayerPanel(event, null);
                        break;
                    }
                    case 2: {
                        drawPlayerPanel(event, enemyBullet);
                        break;
                    }
                    case 3: {
                        drawPlayerPanel(event, exitButton);
                        break;
                    }
                    case 4: {
                        drawHeaderPanel();
                        break;
                    }
                    case 5:
                    case 6: {
                        drawUnitPanel(event);
                        break;
                    }
                    case 7: {
                        drawFooterPanel();
                        break;
                    }
                    case 8: {
                        drawResultPanel();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else if (pendingEvents > 0) {
                // With more events queued the closing animation is skipped, so the next event
                // follows at once.
                cellCount = cellWidth;
            }
            else {
                graphics.setColor(0);
                drawGauge(0, bufferPos, 240, cellHeight, cellWidth - cellCount, 6);
                if (bufferPos < bannerHeight) {
                    // 65535 marks the pointer as not set, so a tap made while the panel closes is
                    // not passed on to the map.
                    pointerY = 65535;
                    pointerX = 65535;
                }
            }
            final int lastFrame = cellWidth - 6;
            // The Event 36 panel stays on its open frame until cellReady is set; other events
            // advance every unpaused frame.
            if (!paused && (activeEvent != 36 || cellCount < 6 || cellCount >= lastFrame))
                ++cellCount;
            // cellReady cuts the open phase short by jumping cellCount straight to the closing
            // animation at cellWidth - 6.
            if (cellReady && cellCount >= 6 && cellCount < lastFrame)
                cellCount = cellWidth - 6;
            // The panel is finished once cellCount reaches cellWidth; unit sprites loaded for
            // events 5 and 6 are unloaded here before the next event is shown.
            if (cellCount >= cellWidth) {
                final short[] finished = levelData[activeEvent];
                if (finished[3] == 5 || finished[3] == 6) {
                    getSpriteFor(finished, ((finished[3] == 5) ? activeSide : activeOwner) == playerSide ? layer : layerInv).unload();
                }
                if (pendingEvents > 0) {
                    dequeueEvent();
                    // Recursing draws the newly dequeued event in this same frame, so no blank
                    // frame appears between panels.
                    updateTurnPanel();
                }
                else {
                    activeEvent = -1;
                    // A panel depth of 0 or 1 goes to mode 5; deeper panels go back to mode 0.
                    if (panelDepth <= 1) {
                        setMode(5);
                    }
                    else {
                        setMode(0);
                    }
                    final byte[] unit;
                    // The unit under the cursor is selected again after the panel closes;
                    // selectedUnit is cleared first so that selectUnit sees a fresh choice.
                    if ((unit = findUnitAt(currentSide, attackX, attackY)) != null) {
                        selectedUnit = null;
                        selectUnit(unit);
                    }
                    if (bufferPos < bannerHeight) {
                        pointerY = 65535;
                        pointerX = 65535;
                    }
                }
            }
            if (bufferPos < bannerHeight) {
                clipToMap();
            }
        }
    }

    private static void drawPlayerPanel(final short[] event, final Sprite sprite) {
        if (skipAnimation) {
            // Skipping jumps past the intro animation, which is frame-count(0) frames long after
            // the 6 opening frames.
            cellCount = 6 + ((sprite != null) ? sprite.getFrameCount(0) : 0);
            skipAnimation = false;
        }
        // While the intro animation of animation 0 is still running, only the sprite is drawn and
        // the text waits for it to end.
        if (sprite != null && cellCount < 6 + sprite.getFrameCount(0)) {
            int y = 2;
            if (cellBytesA != null)
                y += 21;
            if (cellBytesB != null)
                y += 21;
            sprite.drawFrame(graphics, 0, cellCount - 6, 120, bufferPos + y + 32, 0, 0, 0);
            return;
        }
        int y = 2;
        if (cellBytesA != null) {
            // Event id 10754 draws its title in palette 3 and its footer in the side font with the
            // bonus text for bonusIndex.
            final int titlePalette = event[0] == 10754 ? 3 : 0;
            spriteSlots[1].palette = titlePalette;
            spriteSlots[1].drawWrapped(graphics, cellBytesA, 2, bufferPos + 2 + 10, 6);
            y += 21;
        }
        if (event[3] == 1) {
            y += 21;
            spriteSlots[2].palette = ((playerSide == playerSide) ? layer : layerInv);
            spriteSlots[2].drawString(graphics, getTile(10758), 120, bufferPos + y, 3);
            // Each text block moves y down by 21 pixels; the player-name row adds a quarter of the
            // panel height as well.
            y += cellHeight >> 2;
        }
        if (cellBytesB != null) {
            if (event[3] == 5)
                y += cellHeight >> 2;
            spriteSlots[1].palette = 3;
            spriteSlots[1].drawWrapped(graphics, cellBytesB, 120, bufferPos + y + 10, 3);
            y += 21;
        }
        if (sprite != null) {
            int animation = 1;
            int frame = frameCounter % sprite.getFrameCount(1);
            int x = 120;
            int spriteY = bufferPos + y + 32;
            // The bonus sprite is drawn still, as frame 0 of animation bonusIndex, inside a 36 by
            // 50 box coloured for the current layer.
            if (sprite == enemyBullet) {
                animation = bonusIndex;
                frame = 0;
                x -= 18;
                spriteY -= 25;
                graphics.setColor((layer == 0) ? 80 : 5242880);
                graphics.fillRect(102, spriteY, 36, 50);
                graphics.setColor((layer == 0) ? 3162320 : 13647920);
                graphics.drawLine(102, spriteY, 102, spriteY + 50 - 1);
                graphics.drawLine(137, spriteY, 137, spriteY + 50 - 1);
            }
            sprite.drawFrame(graphics, animation, frame, x + 1, spriteY, 0, 0, 0);
            y += 65;
        }
        else if (event[3] == 5) {
            y += cellHeight >> 3;
        }
        if (cellBytesC != null) {
            Sprite font = spriteSlots[0];
            int footerPalette = 0;
            if (event[0] == 10754) {
                font = spriteSlots[2];
                footerPalette = layer;
                cellBytesC = getTile(bonusIds[bonusIndex]);
            }
            font.palette = footerPalette;
            font.drawWrapped(graphics, cellBytesC, 120, bufferPos + y + 18, 3);
        }
    }

    private static void drawHeaderPanel() {
        int y = 2;
        spriteSlots[1].palette = 0;
        spriteSlots[1].drawWrapped(graphics, getTile(9487), 2, bufferPos + 2 + 10, 6);
        y += 21;
        spriteSlots[1].palette = 0;
        if (cellBytesA != null) {
            spriteSlots[1].palette = 3;
            spriteSlots[1].drawWrapped(graphics, cellBytesA, 120, bufferPos + 23 + 10, 3);
            y += 21;
        }
        if (cellBytesB != null) {
            spriteSlots[0].palette = 0;
            spriteSlots[0].drawWrapped(graphics, cellBytesB, 120, bufferPos + y + 10, 3);
            y += 21;
        }
        y += 9;
        spriteSlots[1].drawWrapped(graphics, getTile(9489), 120, bufferPos + y + 10, 3);
        y += 21;
        if (cellBytesC != null) {
            spriteSlots[0].palette = 0;
            spriteSlots[0].drawWrapped(graphics, cellBytesC, 120, bufferPos + y, 17);
        }
    }

    private static void drawFooterPanel() {
        if (cellBytesA != null) {
            spriteSlots[1].palette = 0;
            spriteSlots[1].drawWrapped(graphics, cellBytesA, 2, bufferPos + 2 + 10, 6);
        }
        if (cellBytesC != null) {
            spriteSlots[0].palette = 0;
            spriteSlots[0].drawWrapped(graphics, cellBytesC, 120, bufferPos + 90, 3);
        }
    }

    private static void drawUnitPanel(final short[] event) {
        // In event 5 the palette is always the player's own layer; in event 6 it follows the owner
        // of the unit.
        final int palette = ((event[3] == 5) ? playerSide : activeOwner) == playerSide ? layer : layerInv;
        final int animation = (event[3] == 6) ? ((activeOwner == playerSide) ? layer : layerInv) : 0;
        final Sprite sprite;
        (sprite = getSpriteFor(event, palette)).drawFrame(graphics, animation, cellCount - 6, 0, bufferPos + 2 + 1, 0, 0, 0);
        int tile = -1;
        switch (event[3]) {
            case 5: {
                tile = 12034;
                break;
            }
            case 6: {
                // Flag 0x4 together with a selection reverses the win and lose tiles compared with
                // the other cases.
                if ((flags & 0x4) != 0x0) {
                    if (currentLevel.selection != null) {
                        tile = ((activeOwner == playerSide) ? 1027 : 1028);
                        break;
                    }
                    tile = ((activeOwner == playerSide) ? 1028 : 1027);
                    break;
                }
                if ((flags & 0x8) != 0x0) {
                    tile = ((activeOwner == playerSide) ? 1027 : 1028);
                    break;
                }
                tile = ((activeOwner == playerSide) ? 1029 : 1026);
                break;
            }
            default: {
                break;
            }
        }
        spriteSlots[2].palette = palette;
        spriteSlots[2].drawString(graphics, getTile(tile), 120, bufferPos + 31, 3);
    }

    private static void drawResultPanel() {
        spriteSlots[2].palette = ((activeSide == playerSide) ? layer : layerInv);
        spriteSlots[2].drawString(graphics, cellBytesB, 120, 115, 3);
        spriteSlots[1].palette = 0;
        spriteSlots[1].drawWrapped(graphics, cellBytesC, 120, 205, 3);
        // (frameCounter & 2) < 2 is true on two of every four frames, so the prompt blinks while
        // no key is held.
        if ((frameCounter & 0x2) < 2 && activeKey == 65535) {
            spriteSlots[0].drawString(graphics, getTile(11777), 120, 300, 3);
        }
    }

    private static void drawProgressBar(final int side) {
        final int charge = weaponSlots[side];
        int fullColor;
        int emptyColor;
        // Only the side that is acting, while the focus is on the current side, is drawn in its
        // layer colours; otherwise the bar is grey.
        if (side == activeSide && focusSide == currentSide) {
            if (((side == playerSide) ? layer : layerInv) == 0) {
                fullColor = 44270;
                emptyColor = 18281;
            }
            else {
                fullColor = 16725504;
                emptyColor = 6890496;
            }
        }
        else {
            fullColor = 11316396;
            emptyColor = 6908265;
        }
        int x;
        int y;
        // Side 0 draws its bar at the bottom right and side 1 at the top left.
        if (side == 0) {
            x = 204;
            y = 265;
        }
        else {
            x = 1;
            y = 37;
        }
        // 6 * charge / 6 is simply charge, so the bar shows one cell per charge point, from 0 to
        // 6.
        int filled = 6 * charge / 6;
        // A full bar of the active side blinks
        if (side == activeSide && filled == 6 && frameCounter % 6 > 3) {
            filled = 0;
        }
        graphics.setColor(fullColor);
        for (int i = 0; i < filled; ++i) {
            graphics.fillRect(x, y, 5, 5);
            x += 6;
        }
        graphics.setColor(emptyColor);
        for (int i = filled; i < 6; ++i) {
            graphics.fillRect(x, y, 5, 5);
            x += 6;
        }
    }

    private static void clearEffects() {
        // The 40 particle slots are marked free by a life of -1; drawing and updating skip any
        // slot whose life is below 0.
        for (int i = 0; i < 40; ++i) {
            effectParticles[i][6] = -1;
        }
    }

    /**
     * Positions and speeds are 8.8 fixed point; for example, z = 256 is a height of 1 pixel.
     */
    private static void addEffect(final int x, final int y, final int z, final int dx, final int dy, final int dz, final int life, final int spriteIndex, final int animation, final int shadowAnimation, final int gravity) {
        // Slots are reused round-robin, so the 41st effect overwrites the oldest one, whether or
        // not it is still alive.
        ++levelIndex;
        if (levelIndex >= 40) {
            levelIndex = 0;
        }
        final int[] particle;
        (particle = effectParticles[levelIndex])[0] = x;
        particle[1] = y;
        particle[2] = z;
        particle[3] = dx;
        particle[4] = dy;
        particle[5] = dz;
        particle[6] = life;
        particle[7] = spriteIndex;
        particle[8] = animation;
        particle[9] = 0;
        particle[10] = shadowAnimation;
        particle[11] = gravity;
    }

    private static void updateEffects() {
        for (int i = 0; i < 40; ++i) {
            final int[] particle;
            if ((particle = effectParticles[i])[6] >= 0) {
                particle[0] += effectParticles[i][3];
                particle[1] += effectParticles[i][4];
                particle[2] += effectParticles[i][5];
                // On hitting the ground the particle ends and spawns an impact effect
                if (particle[2] >> 8 <= 0) {
                    particle[6] = -1;
                    addEffect(particle[0], particle[1], 256, 0, 0, 0, 3, 4, 2, -1, 0);
                }
                // Gravity is taken off the vertical speed after the move, so it acts from the next
                // frame onwards.
                particle[5] -= particle[11];
                --particle[6];
            }
        }
    }

    private static void drawEffects() {
        for (int i = 0; i < 40; ++i) {
            final int[] particle;
            if ((particle = effectParticles[i])[6] >= 0) {
                setScreenOrigin(particle[0] >> 8, particle[1] >> 8);
                if (particle[10] != -1) {
                    drawSpriteAnim(animSprites[particle[7]], particle[10], screenX, screenY);
                }
                // Element 9 counts up each frame and is wrapped by the frame count of the
                // animation; the sprite is raised by its height above the shadow.
                drawSpriteFrame(animSprites[particle[7]], particle[8], particle[9]++ % animSprites[particle[7]].getFrameCount(particle[8]), screenX, screenY - (particle[2] >> 8));
            }
        }
    }

    private static void drawMenuEntry(final int id) {
        resetClip();
        final int left = sumFirstProperty(id);
        final int top = sumSecondProperty(id);
        final int width = readProperty(id, 3);
        spriteSlots[1].palette = 0;
        final int side = baseIndex;
        // With flag 0x8 the acting side is treated as the own side; flipping turns this the other
        // way when it is enabled.
        int ownSide = ((flags & 0x8) != 0x0) ? activeSide : playerSide;
        if (flipped && flipEnabled) {
            ownSide = 1 - ownSide;
        }
        spriteSlots[1].drawString(graphics, getTile((side == ownSide) ? 4866 : 4864), left + (width >> 1), top + 5, 17);
        final int lineHeight = spriteSlots[1].getLineHeight();
        final int textX = left + 5;
        int rowY = top + 5 + lineHeight + 5;
        boolean allHidden = false;
        // Only units whose attribute 6 equals 1 are listed; each attribute record in tileAttrs is
        // 12 shorts long.
        for (int i = 0; i < unitCounts[side]; ++i) {
            final byte[] unit = unitList[side][i];
            if (tileAttrs[unit[1] * 12 + 6] == 1) {
                spriteSlots[1].drawString(graphics, getTile(tileAttrs[unit[1] * 12 + 0]), textX, rowY, 20);
                final short length = tileAttrs[unit[1] * 12 + 3];
                int markX = left + width - 5 - length * 7;
                final int markY = rowY;
                if (side == 1 - ownSide) {
                    int cell;
                    // For the opposing side the marks are shown only once any cell has been hit;
                    // while all are still 0 the unit is drawn as hidden.
                    for (cell = 0; cell < length && hitMarks[side][unit[0]][cell] == 0; ++cell) {}
                    allHidden = cell == length;
                }
                for (int cell = 0; cell < length; ++cell) {
                    final byte mark = hitMarks[side][unit[0]][cell];
                    int frame;
                    if (side == ownSide) {
                        frame = mark > 0 ? 1 : 0;
                    }
                    else {
                        frame = allHidden ? 0 : 1;
                    }
                    markerSprite.drawFrame(graphics, (side == playerSide) ? layer : layerInv, frame, markX, markY, 0, 0, 0);
                    markX += 7;
                }
                rowY += lineHeight + 2;
            }
        }
    }

    private static void drawStatsScreen(final int id, final int rows) {
        graphics.setClip(0, 0, 240, 320);
        // Id 562 keeps the last box layout and is not drawn at all while a selection is valid.
        if (id != 562) {
            gameRound = sumFirstProperty(id);
            gameTurn = sumSecondProperty(id);
            gameWin = readProperty(id, 3);
            gameLoss = readProperty(id, 4);
        }
        else if (isSelectionValid()) {
            return;
        }
        final Sprite titleFont;
        (titleFont = spriteSlots[1]).palette = 0;
        final int titleX = gameRound + (gameWin >> 1);
        // The title is centred in the top 20 percent of the box height.
        final int titleY = gameTurn + (gameLoss * 20 / 100 - titleFont.heights[0] - 1) / 2;
        titleFont.drawString(graphics, getTile(6675), titleX, titleY, 1);
        final Sprite font;
        (font = spriteSlots[0]).palette = 0;
        final int textX = gameRound + 6;
        final int rowsTop = gameTurn + (gameLoss >> 1) - 54;
        final int firstRowY = rowsTop + (21 - font.heights[0] - 1) / 2;
        // 109 pixels are shared among the rows; for example, 5 rows gives a step of 21 and 6 rows
        // a step of 18.
        final int rowStep = 109 / rows;
        font.drawString(graphics, getTile(6656), textX + 0, firstRowY + 0, 4);
        font.drawString(graphics, getTile(6657), textX + 120, firstRowY + 0, 4);
        final int secondRowY = firstRowY + rowStep;
        font.drawString(graphics, getTile(6658), textX + 0, secondRowY + 0, 4);
        font.drawString(graphics, getTile(6659), textX + 120, secondRowY + 0, 4);
        final int thirdRowY = secondRowY + rowStep;
        font.drawString(graphics, getTile(6660), textX + 0, thirdRowY + 0, 4);
        font.drawString(graphics, getTile(6661), textX + 120, thirdRowY + 0, 4);
        final int fourthRowY = thirdRowY + rowStep;
        font.drawString(graphics, getTile(6662), textX + 0, fourthRowY + 0, 4);
        font.drawString(graphics, getTile(6663), textX + 120, fourthRowY + 0, 4);
        final int fifthRowY = fourthRowY + rowStep;
        font.drawString(graphics, getTile(6664), textX + 0, fifthRowY + 0, 4);
        font.drawString(graphics, getTile(6665), textX + 120, fifthRowY + 0, 4);
        if (rows == 6) {
            final int sixthRowY = fifthRowY + rowStep;
            font.drawString(graphics, getTile(6666), textX + 0, sixthRowY + 0, 4);
            font.drawString(graphics, getTile(6667), textX + 120, sixthRowY + 0, 4);
        }
    }

    private static boolean isCellFree(final int side, final int x, final int y) {
        final byte[] unitAt;
        if ((unitAt = findUnitAt(1 - side, x, y)) != null) {
            // A cell counts as free only when the enemy unit there has a value of 0 or less in
            // element 5; an empty cell returns false.
            return unitAt[5] <= 0;
        }
        return false;
    }

    private static int cellValue(final int side, final int x, final int y) {
        final byte[] unitAt;
        if ((unitAt = findUnitAt(side, x, y)) != null) {
            return hitMarks[side][unitAt[0]][findUnitIndex(unitAt, x, y)];
        }
        // -1 means that no unit of this side covers the cell.
        return -1;
    }

    private static void startMove() {
        moveTimer = 0;
        moveDelay = randomRange(3, 6);
        // At a full charge of 6, with no action pending and aiLevel of 4 or more, the AI uses its
        // special before it moves.
        if (weaponSlots[activeSide] == 6 && actionType == -1 && aiLevel >= 4) {
            activateSpecial(chooseSpecial(activeSide));
        }
        chooseAiMove();
    }

    // Moves the cursor one step towards the aim cell every few frames and acts once it is there.
    private static void stepMove() {
        // moveDelay is drawn again from 3 to 6 after each step, so the cursor moves at an uneven,
        // human-like pace.
        if (moveTimer == moveDelay) {
            if (attackX == aimX && attackY == aimY) {
                // Once on the aim the tap is made, and a new move is planned only while actions
                // are left.
                handleTileTap(attackX, attackY);
                if (actionsMax > 0) {
                    startMove();
                }
            }
            else {
                SoundPlayer.play(429);
                final int dx = aimX - attackX;
                final int dy = aimY - attackY;
                // x and y both step in the same tick, so the cursor can move diagonally.
                if (dx > 0) {
                    ++attackX;
                }
                else if (dx < 0) {
                    --attackX;
                }
                if (dy > 0) {
                    ++attackY;
                }
                else if (dy < 0) {
                    --attackY;
                }
                final byte[] unitAt;
                if ((unitAt = findUnitAt(currentSide, attackX, attackY)) != null) {
                    selectUnit(unitAt);
                }
                else {
                    clearSelection();
                }
                cursorMovable = canMoveTo(attackX, attackY);
            }
            moveTimer = 0;
            moveDelay = randomRange(3, 6);
        }
        ++moveTimer;
    }

    private static void chooseAiMove() {
        // While an action type is set, 90 percent of moves go to a random reachable cell.
        if (actionType != -1 && nextRandom(100) < 90) {
            moveRandomly();
            return;
        }
        final byte[] selectable;
        // A known target that is still partly hit is finished first, by aiming along its direction
        // at a chosen tile offset.
        if ((selectable = pickRandomSelectable(1 - activeSide, true)) != null) {
            final int tileIndex = pickRandomTileIndex(1 - activeSide, selectable);
            aimX = selectable[2] + dirX[selectable[4]] * tileIndex;
            aimY = selectable[3] + dirY[selectable[4]] * tileIndex;
        }
        else {
            boolean moved = false;
            if (!isSelectionValid() || aiLevel > 7) {
                captureX = -1;
                captureY = -1;
                findCaptureTarget();
                if (captureX != -1) {
                    moved = moveToward(captureX, captureY);
                }
            }
            if (!moved) {
                if (isSelectionValid()) {
                    final int targetChance = 75 * aiLevel;
                    final int randomChance = 25 * aiLevel;
                    final int roll;
                    // The roll of nextRandom(100) * 19 lies between 0 and 1881; targetChance of 75
                    // * aiLevel against it makes higher levels aim more often.
                    if ((roll = nextRandom(100) * 19) < targetChance) {
                        moveToRandomTile(1 - activeSide);
                        aimX = screenX;
                        aimY = screenY;
                    }
                    else if (roll < targetChance + randomChance) {
                        moveRandomly();
                    }
                    else {
                        pickRandomTile(1 - activeSide);
                    }
                }
                else {
                    moveRandomly();
                }
            }
        }
    }

    private static void findCaptureTarget() {
        // An earlier capture cell is kept until the enemy there stops counting as present.
        if (captureX != -1) {
            if (!isCellFree(activeSide, captureX, captureY)) {
                return;
            }
            captureX = -1;
            captureY = -1;
        }
        for (int y = 0; y < mapHeight; ++y) {
            for (int x = 0; x < mapWidth; ++x) {
                if (getTileFlags(activeSide, x, y) == 1 && !isCellFree(activeSide, x, y)) {
                    captureX = x;
                    captureY = y;
                    return;
                }
            }
        }
    }

    private static void moveRandomly() {
        // The first call counts the reachable cells; the second picks the cell at a random 1-based
        // index. With no reachable cell the count is 0.
        pickCell(1 + randomBelow(pickCell(0)));
    }

    // Counts down the reachable cells; the n-th one becomes the aim and -1 is returned, otherwise the count left over.
    private static int pickCell(int remaining) {
        for (int y = 0; y < mapHeight; ++y) {
            for (int x = 0; x < mapWidth; ++x) {
                if (canMoveTo(x, y) && (actionType != 4 || isInBounds(x, y)) && --remaining == 0) {
                    aimX = x;
                    aimY = y;
                    return -1;
                }
            }
        }
        // The result is how many cells were still needed, given as a negative number; pickCell(0)
        // returns the number of reachable cells.
        return -remaining;
    }

    private static boolean moveToward(final int x, final int y) {
        int direction;
        for (direction = 0; direction < 4; ++direction) {
            final int nextX = x + dirX[direction];
            final int nextY = y + dirY[direction];
            if (isInBounds(nextX, nextY) && getTileFlags(activeSide, nextX, nextY) == 1 && !isCellFree(activeSide, nextX, nextY)) {
                break;
            }
        }
        // When no neighbour continues the target, a random direction is tried instead.
        if (direction == 4) {
            direction = nextRandom(4);
        }
        return findPath(x, y, direction, true);
    }

    // Searches from (x, y), starting in the given direction, for a reachable cell and stores it as the aim.
    private static boolean findPath(final int x, final int y, final int direction, final boolean mayTurnBack) {
        if (canMoveTo(x, y)) {
            aimX = x;
            aimY = y;
            return true;
        }
        final int tileFlags = getTileFlags(activeSide, x, y);
        // XOR with 2 gives the opposite direction, because dirX and dirY list right, up, left and
        // down.
        final int opposite = direction ^ 0x2;
        final int start = direction;
        int current = direction;
        do {
            if (current != opposite) {
                final int nextX = x + dirX[current];
                final int nextY = y + dirY[current];
                if (isInBounds(nextX, nextY)) {
                    final int nextFlags;
                    if ((nextFlags = getTileFlags(activeSide, nextX, nextY)) == 1 && !isCellFree(activeSide, nextX, nextY)) {
                        // The path keeps following connected flag-1 cells; turning back is allowed
                        // again after any change of direction.
                        if (findPath(nextX, nextY, current, mayTurnBack || current != direction)) {
                            return true;
                        }
                    }
                    else {
                        if (canMoveTo(nextX, nextY) && nextFlags != 4) {
                            aimX = nextX;
                            aimY = nextY;
                            return true;
                        }
                        // Turning back is tried only once, from the first direction, so the search
                        // cannot bounce back and forth without end.
                        if (mayTurnBack && current == direction && findPath(x, y, opposite, false)) {
                            return true;
                        }
                    }
                }
                else if (mayTurnBack && current == direction && findPath(x, y, opposite, false)) {
                    return true;
                }
            }
        } while ((current = (current + 1) % 4) != start && tileFlags != 4);
        return false;
    }

    private static boolean handleFire() {
        boolean keyDown;
        if (keyDown = (activeKey != 65535)) {
            endCurrentAction();
            updateAnimations(83);
        }
        else if (isFlagSet(65536) && (activeEvent == -1 || levelData[activeEvent][3] != 8)) {
            resetState();
        }
        return keyDown;
    }

    private static boolean handlePress() {
        if (activeKey != 65535) {
            if (resetNeeded) {
                pointerY = 65535;
                pointerX = 65535;
                dirty = true;
                // The top bit of the flag word is masked off before the action id is passed on.
                dispatchAction(flagsArray[currentIndex] & 0x7fffffff, currentIndex, 3);
                refreshScreen();
            }
            paintPages(graphics);
        }
        else {
            pointerY = 65535;
            pointerX = 65535;
            dirty = true;
            dispatchAction(flagsArray[currentIndex] & 0x7fffffff, currentIndex, 3);
        }
        return activeKey != 65535;
    }
}
