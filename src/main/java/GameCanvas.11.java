import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static char[] textBuffer;
    public static char[] nameChars;
    public static char[] titleChars;
    public static char[] messageChars;
    public static char[] labelChars;
    public static char[] hintChars;
    public static short[] keyCodes = {8473, 8452, 8466, 8451};
    public static int[] valueTable;
    public static Sprite[] sprites;
    public static int deviceModel = -1;
    public static byte settingValue = 7;
    public static int LINK_SLOTS = 8;
    public static GloftNBCO midlet;
    public static Thread gameThread;
    public static Graphics graphics;
    public static int currentScreen = -2;
    public static int pendingScreen;
    public static Dialog currentLevel = null;
    public static int currentIndex;
    public static int[] flagsArray;
    public static int[] cellOwners;
    public static byte[] commandBuffer;
    public static int bufferPos2;
    public static int cameraX;
    public static int leftFlags;
    public static int tickCount;
    public static short[] shortTable;
    public static int difficulty;
    public static boolean canAct;
    public static boolean paused;
    public static boolean paused2;
    public static int ammo;
    public static int coins;
    public static int bonus;
    public static int reserve;
    public static int frameTimer;
    public static int aOffset;
    public static int[] achievementBits = null;
    public static int choiceA;
    public static int choiceB;
    public static int[] secretCodes = {3141, 1337, 9138, 1174, 3719};
    public static int cheatValue = -1;
    public static int cheatRemaining = -1;
    public static int flags;
    public static short lastKeyC;
    public static int cursorY;
    public static int playerSide;
    public static int lastDir;
    public static int altRowValue;
    public static int activeLayer;
    public static int bossHealth;
    public static int aiLevel;
    public static int flashTimer;
    public static int cursorX2;
    public static int cameraT = 0;
    public static int cameraU;
    public static short[] unitStats;
    public static int[] stageTable;
    public static int[] sheetHeights;
    public static Sprite boardSprite;
    public static Sprite[] effectSprites2;
    public static int X2;
    public static int Y2;
    public static int dirtyMask;
    public static int pendingDirty;
    public static boolean animating;
    public static byte[][] collisionGrid;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] pageStats = new int[2];
    public static byte[][] cellFlags;
    public static int[] enemyStats;
    public static boolean cutsceneDone;
    public static boolean turnStarted;
    public static byte[] configBytes;
    public static byte[] audioTrackB;
    public static byte[] extraBytes;
    public static boolean isPaused;
    public static int bgmVolume;
    public static boolean hasSave;
    public static boolean flipped = false;
    public static byte[][][] layerRows;
    public static int mode;
    public static int facing;
    public static int saveCounterA;
    public static int saveCounterB;
    public static int saveCounterC;
    public static int saveCounterD;
    public static byte[] sidePending;
    public static byte[] activeSideData;
    public static int mode2;
    public static int saveCounterG;
    public static int saveCounterH;
    public static int optionIndex;
    public static boolean cursorActive;
    public static int acceptMenu;
    public static int cancelAction;
    public static int aimPhase;
    public static boolean cursorValid;
    public static int savedCol;
    public static int savedRow;
    public static int[] hitboxIds;
    public static int[] hitboxOffsets;
    public static byte[] selectionBuffer;
    public static byte[] attackBuf;
    public static int[] weaponSlots;
    public static int markerX;
    public static int markerY;
    public static int markerWidth;
    public static int markerHeight;
    public static int[] startCols;
    public static int[] startRows;
    public static boolean syncPending;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int hudState;
    public static int menuIndex;
    public static int menuCount;
    public static int animUnit;
    public static int blockCount;
    public static int moveStep;
    public static int moveStartX;
    public static int moveStartY;
    public static int nextSide;
    public static int lastSide;
    public static int attackerCount;
    public static int[][] effectSlots;
    public static int attackX2;
    public static int attackY2;
    public static int hitChance;
    public static int musicVolume;
    public static int dmgBase;
    public static int dmgMod;
    public static int cooldownA;
    public static int cooldownB;
    public static int[] counterG;
    public static Sprite[] particleSprites;

    private static void handleAimState(int state) {
        if (state == 2) {
            if (isPaused) {
                writeEndTurnCommand();
                return;
            }
            pumpQueue();
            if (optionIndex == 0 && animUnit == -1 && facing == 1 - mode) {
                if (cameraU != 65535) {
                    updatePhase();
                    return;
                }
                if (mode2 == -1 && saveCounterD > 0) {
                    if (weaponSlots[mode] == 6) {
                        setPhase(18);
                        return;
                    }
                    setPhase(19);
                    return;
                }
            }
        } else {
            if (state == 3) {
                paintBoard();
                return;
            }
            if (state == 5) {
                int pending = enemyStats[mode];
                if (turnStarted && pending <= 0) {
                    pageStats[mode] = countRemaining(0);
                }
                if (mode == playerSide) {
                    if (turnStarted && pending <= 0 && cameraU == 4) {
                        nextPhase();
                    }
                    if (cameraU == 8 && weaponSlots[mode] == 6) {
                        nextPhase();
                    }
                    if (cameraU == 7) {
                        nextPhase();
                    }
                    // The top five bits of the last queued cell, minus one, give its action kind.
                    // A result of 0 on the player side moves straight to the next phase.
                    if (cameraU == 10 && pending > 0 && ((cellFlags[mode][pending - 1] & 0xf8) >> 3) - 1 == 0) {
                        nextPhase();
                    }
                }
                cursorActive = true;
                optionIndex = computeActionMode();
                if (optionIndex == 0) {
                    if (turnStarted && pending == 0) {
                        byte[] spot;
                        acceptMenu = (spot = searchSpiral(mapWidth >> 1, mapHeight >> 1, 1000, false))[0];
                        cancelAction = spot[1];
                    }
                    if (mode2 != -1) {
                        setPhase(28 + mode2);
                        if (mode2 == 3 || mode2 == 4 || mode2 == 1) {
                            cursorActive = false;
                        }
                    }
                    if (cameraU == 5 || cameraU == 6) {
                        startCols[mode] = layerRows[activeLayer][0][2];
                        startRows[mode] = layerRows[activeLayer][0][3];
                    }
                }
                if (mode2 == -1 && pending > 0 && (cellFlags[mode][pending - 1] & 4) != 0) {
                    setPhase((mode == playerSide ? 56 : 51) + nextRandomB(5));
                }
                if (mode2 != -1 && (mode == playerSide || (flags & 8) != 0)) {
                    setMode(3);
                } else {
                    setMode(0);
                }
                byte[] unit;
                if ((unit = findUnitAt(facing, acceptMenu, cancelAction)) != null) {
                    selectionBuffer = null;
                    selectUnit(unit);
                }
                cursorValid = canMoveTo(acceptMenu, cancelAction);
                if (turnStarted) {
                    if ((flags & 8) != 0) {
                        if (!hasSave) {
                            if (configBytes == null) {
                                configBytes = snapshotState();
                                audioTrackB = null;
                            }
                        } else {
                            if (configBytes != null) {
                                flipped = true;
                                resetSelection();
                                bgmVolume = enemyStats[mode];
                                extraBytes = new byte[bgmVolume];
                                System.arraycopy(cellFlags[mode], 0, extraBytes, 0, bgmVolume);
                                audioTrackB = snapshotState();
                                loadGameData(configBytes);
                                configBytes = null;
                                enqueueAndPump(mode == 0 ? 39 : 40, -1);
                            }
                            // The action kind comes from the copied cell bytes at index
                            // enemyStats[mode]. Bits 3 to 7 minus one give a value from -1 to 30,
                            // and -1 means no special action.
                            mode2 = ((extraBytes[enemyStats[mode]] & 0xf8) >> 3) - 1;
                            switch (mode2) {
                                case 0:
                                    saveCounterD = 3;
                                    saveCounterC = 3;
                                    break;
                                case 6:
                                    saveCounterD = 2;
                                    saveCounterC = 2;
                                    break;
                                default:
                                    break;
                            }
                            setMode(4);
                        }
                    }
                    processUnitTurn(1 - mode);
                }
                if (currentLevel != null && currentLevel.content != null && optionIndex == 0 && facing == 1 - mode) {
                    currentLevel.moveCursor(acceptMenu, cancelAction);
                }
                if (animUnit != -1 && facing == mode) {
                    animUnit = -1;
                    // Set the two dirty-mask bits for the active side: the side index picks a
                    // byte, so mode 0 gives 6 (bits 1 and 2) and mode 1 gives 6 << 8 = 0x600. Both
                    // pendingDirty and dirtyMask get the bits.
                    dirtyMask |= pendingDirty |= 6 << (mode << 3);
                }
                turnStarted = false;
                return;
            }
            if (state == 4) {
                optionIndex = -1;
                cursorActive = false;
            }
        }
    }

    private static int computeActionMode() {
        if (mode == playerSide) {
            if ((flags & 0x10) != 0) {
                return 1;
            }
            return 0;
        }
        if ((flags & 2) != 0) {
            if ((flags & 8) != 0) {
                return 0;
            }
            return 2;
        }
        return 1;
    }

    private static boolean canMoveTo(int col, int row) {
        byte[] unit = findUnitAt(facing, col, row);
        // Cells are stored row-major, so index = row * mapWidth + col. On a 10-wide map, column 3
        // of row 2 is index 23.
        byte cell = collisionGrid[1 - facing][row * mapWidth + col];
        // A unit blocks the cell unless stat 7 of its type row is 1 (rows are 12 shorts wide).
        // Cells holding 4 or 3 always block.
        if (unit != null && unitStats[unit[1] * 12 + 7] != 1 || cell == 4 || cell == 3) {
            return false;
        }
        // Besides -1, only a cell holding 1 is open, and only while cellValue for that cell is
        // still positive.
        if (cell != -1 && (cell != 1 || cellValue(facing, col, row) <= 0)) {
            return false;
        }
        return true;
    }

    private static void toggleTarget(int col, int row) {
        byte[] grid;
        // A marked cell (value 4) while several targets are allowed toggles the mark off. That
        // only happens when it matches a chosen target.
        if ((grid = collisionGrid[mode])[row * mapWidth + col] == 4 && saveCounterC > 1) {
            for (int i = 0; i < saveCounterC; i++) {
                if (hitboxIds[i] == col && hitboxOffsets[i] == row) {
                    grid[row * mapWidth + col] = -1;
                    moveAndDraw(facing, col, row, 7);
                    saveCounterD++;
                    // Shift the earlier entries up one place to close the gap left by the removed
                    // target. Entry 0 keeps its old value.
                    for (int k = i; k > 0; k--) {
                        hitboxIds[k] = hitboxIds[k - 1];
                        hitboxOffsets[k] = hitboxOffsets[k - 1];
                    }
                    cursorValid = canMoveTo(acceptMenu, cancelAction);
                    return;
                }
            }
            return;
        }
        if (canMoveTo(col, row) || mode2 == 4 || mode2 == 3 || mode2 == 1) {
            // Targets fill from the end: with saveCounterD at 3, the first pick goes into index 2,
            // then 1, then 0.
            hitboxIds[saveCounterD - 1] = col;
            hitboxOffsets[saveCounterD - 1] = row;
            saveCounterD--;
            if (saveCounterC > 1 && mode2 != 4) {
                grid[row * mapWidth + col] = 28;
            }
            // Targeting ends when no picks are left, or when countRemaining(0) reports nothing
            // left to hit.
            if (saveCounterD <= 0 || countRemaining(0) == 0) {
                if (optionIndex == 0) {
                    if (mode2 != -1) {
                        setPhase(42 + mode2);
                    } else if (saveCounterC == 1) {
                        setPhase(39 + nextRandomB(3));
                    } else {
                        animUnit = -1;
                    }
                }
                finishTargeting();
            }
        }
    }

    private static void clearMarks() {
        byte[] grid = collisionGrid[mode];
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                // Only the low three bits are tested, so a value such as 28 (low bits 4) counts as
                // a mark too and is cleared here.
                if ((grid[row * mapWidth + col] & 7) == 4) {
                    grid[row * mapWidth + col] = -1;
                    moveAndDraw(facing, col, row, 7);
                }
            }
        }
    }

    private static void finishTargeting() {
        if (mode2 == 3) {
            // Mode 3 always aims at the far edge row: the last row for side 0, row 0 for side 1.
            cancelAction = mode == 0 ? mapHeight - 1 : 0;
            hitboxOffsets[0] = cancelAction;
        }
        if (mode2 != -1) {
            weaponSlots[mode] = 0;
        }
        updateTargetMarks();
        initMenu();
        if (mode2 != -1) {
            if (((flags & 2) != 0 || mode == playerSide) && (flags & 8) == 0) {
                writeRecord(mode, activeSideData, 0);
                launchAction();
                return;
            }
        } else {
            refreshCursorAfterAction();
        }
    }

    private static void refreshCursorAfterAction() {
        aimPhase = 0;
        if (mode2 == 4) {
            centerOnPair();
        } else {
            centerOnSelection();
        }
        writeCommand(boardSprite.getFrameCount(2) + 2, saveCounterG, saveCounterH);
    }

    private static void updateMoveAnim(int state) {
        if (state == 2) {
            // When the next side differs from the one on screen, the camera returns to that side's
            // saved cursor cell rather than the current one.
            int col = lastSide != facing ? savedCol : acceptMenu;
            int row = lastSide != facing ? savedRow : cancelAction;
            setIsoOriginOffset(lastSide, col, row);
            int targetX = clampCameraX(lastSide, saveCounterG + 16);
            int targetY = clampCameraY(lastSide, saveCounterH);
            // Linear interpolation over 12 steps. With a start of 0, a target of 120 and step 6,
            // X2 = 0 + 6 * 120 / 12 = 60.
            X2 = moveStartX + moveStep * (targetX - moveStartX) / 12;
            Y2 = moveStartY + moveStep * (targetY - moveStartY) / 12;
            animating = true;
            // Stop after step 12, or earlier if both axes already reached the target, so a short
            // move does not wait out every frame.
            if (++moveStep >= 12 || X2 == targetX && Y2 == targetY) {
                if (facing != lastSide) {
                    facing = lastSide;
                }
                finishTurn();
            }
            return;
        }
        if (state == 3) {
            paintBoard();
            return;
        }
        if (state == 5) {
            bufferPos2 = cellOwners[currentIndex];
            // A record starts at cellOwners[currentIndex] and holds the side that ends the turn
            // followed by the next side. A next side of -1 means no switch.
            lastSide = (byte) readChar(commandBuffer, bufferPos2);
            bufferPos2++;
            nextSide = (byte) readChar(commandBuffer, bufferPos2);
            bufferPos2++;
            // This branch restores the snapshot taken before a replay and forces the sides so the
            // other side plays next.
            if ((flags & 8) != 0 && isPaused) {
                loadGameData(audioTrackB);
                nextSide = 1 - mode;
                lastSide = 1 - nextSide;
                resetSelectionAndRefresh();
                resetSelection();
                audioTrackB = null;
                isPaused = false;
            }
            setMode(0);
            moveStartX = X2;
            moveStartY = Y2;
            moveStep = 0;
            if (nextSide != -1) {
                mode2 = -1;
                if (saveCounterB > 0) {
                    // While saveCounterB is positive, turns that would go to saveCounterA are
                    // flipped to the other side. Each such turn uses up one count.
                    if (nextSide == saveCounterA) {
                        nextSide = 1 - nextSide;
                        lastSide = 1 - lastSide;
                    }
                    saveCounterB--;
                } else if (saveCounterA != -1 && nextSide != saveCounterA) {
                    saveCounterA = -1;
                }
            }
            if (enemyStats[mode] > 0) {
                if (sidePending[1 - mode] != 0) {
                    if (unlockAchievements(true) && achievementBits[3] == 1) {
                        Sound.play(423);
                    }
                    processPendingAction();
                }
            } else if (enemyStats[0] == 0 && enemyStats[1] == 0 && cutsceneDone) {
                enqueueAndPump(63, -1);
                cutsceneDone = false;
            }
            resetAnimations();
            // 65535 marks every region dirty so the whole board is redrawn after the move.
            pendingDirty = 65535;
            dirtyMask = 65535;
            return;
        }
        if (state == 4) {
            if (nextSide != -1) {
                if (nextSide == mode) {
                    beginUnitTurn();
                    if (unlockAchievements(true) && achievementBits[3] == 1) {
                        Sound.play(423);
                    }
                    processPendingAction();
                } else {
                    switchToPlayer();
                    if ((flags & 8) != 0) {
                        hasSave = false;
                        syncPending = false;
                        isPaused = false;
                        bgmVolume = 0;
                        if (achievementBits[2] == 0) {
                            enqueueAndPump(mode == 1 ? 39 : 40, -1);
                        } else {
                            animUnit = -1;
                        }
                        enqueueAndPump(mode == 0 ? 41 : 42, -1);
                        resetSelection();
                    }
                }
            }
            clearIdleUnits(1 - mode);
            attackBuf = null;
            byte[] unit;
            if ((unit = findUnitAt(facing, acceptMenu, cancelAction)) != null) {
                selectUnit(unit);
            } else {
                clearSelection();
            }
            pendingDirty = 65535;
            dirtyMask = 65535;
            moveStep = 0;
            nextSide = -1;
        }
    }

    private static void switchToPlayer() {
        mode = nextSide;
        int col = savedCol;
        int row = savedRow;
        // Swap the current and saved cursor cells, so each side gets back its own cursor position
        // when play switches.
        savedCol = acceptMenu;
        savedRow = cancelAction;
        acceptMenu = col;
        cancelAction = row;
        // Fall back to the centre of the map if the saved cell lies outside it.
        if (!isInBounds(acceptMenu, cancelAction)) {
            acceptMenu = mapWidth >> 1;
            cancelAction = mapHeight >> 1;
        }
        dirtyMask |= 0xffff;
        beginUnitTurn();
    }

    private static void writeEndTurnCommand() {
        int side = 1 - mode;
        if ((flags & 0x80) != 0) {
            endTurnDelay();
            // Two bytes are written, the ending side and the next side, and then command 6 is
            // sent. Flag 0x80 writes the opposite side first, after endTurnDelay.
            commandBuffer[bufferPos2++] = (byte) side;
        } else {
            commandBuffer[bufferPos2++] = (byte) (1 - side);
        }
        commandBuffer[bufferPos2++] = (byte) side;
        sendCommand(6);
    }

    private static void writeSkipCommand() {
        commandBuffer[bufferPos2++] = (byte) (1 - facing);
        // A next side of -1 tells the reader in updateMoveAnim that there is no side switch.
        commandBuffer[bufferPos2++] = -1;
        sendCommand(6);
    }

    private static void writeWaitCommand() {
        if ((flags & 0x80) != 0) {
            endTurnDelay();
            commandBuffer[bufferPos2++] = (byte) mode;
        } else {
            commandBuffer[bufferPos2++] = (byte) (1 - mode);
        }
        commandBuffer[bufferPos2++] = (byte) mode;
        sendCommand(6);
    }

    private static void handleRepeat(int state) {
        if (state == 2) {
            if (isPaused) {
                finishTurn();
                return;
            }
            bufferPos2 = cellOwners[currentIndex];
            // The repeat record is a 4-byte count followed by one or more 12-byte command, x and y
            // triples. Only the first triple's x and y are read here, and again on every frame.
            bufferPos2 += 4;
            int targetX = readInt(commandBuffer, bufferPos2);
            bufferPos2 += 4;
            int targetY = readInt(commandBuffer, bufferPos2);
            bufferPos2 += 4;
            moveCameraTowards(1, 4, targetX, targetY);
            // blockCount is read in state 5 and counts the frames left before the turn finishes.
            if (--blockCount <= 0) {
                finishTurn();
            }
            return;
        }
        if (state == 3) {
            paintBoard();
            return;
        }
        if (state == 5) {
            setMode(0);
            bufferPos2 = cellOwners[currentIndex];
            blockCount = readInt(commandBuffer, bufferPos2);
            bufferPos2 += 4;
        }
    }

    private static void queueCommand(int command) {
        setIsoOriginOffset(facing, acceptMenu, cancelAction);
        // The +16 offset matches the x offset used by centerOnSelection and updateMoveAnim, so all
        // of them aim at the same point.
        writeCommand(command, saveCounterG + 16, saveCounterH);
    }

    /**
     * Layout is 12 bytes: the command, then the camera-clamped x and y, each a 4-byte int.
     */
    private static void writeCommand(int command, int x, int y) {
        writeInt(commandBuffer, bufferPos2, command);
        bufferPos2 += 4;
        int screenX = clampCameraX(facing, x);
        int screenY = clampCameraY(facing, y);
        writeInt(commandBuffer, bufferPos2, screenX);
        bufferPos2 += 4;
        writeInt(commandBuffer, bufferPos2, screenY);
        bufferPos2 += 4;
        sendCommand(5);
    }

    private static void handleAttackState(int state) {
        if (state == 2) {
            if (isPaused) {
                finishTurn();
                return;
            }
            int running = 0;
            for (int i = 0; i < attackerCount; i++) {
                updateUnit(i, 1);
                // slot[8] is the frame counter. An effect sets it to -1 when finished, and the
                // post-increment test sees that -1 before it is bumped. Any slot still at 0 or
                // above keeps the attack running.
                if (effectSlots[i][8]++ > -1) {
                    running = 1;
                }
            }
            if (mode2 == 4) {
                centerOnPair();
            } else {
                centerOnSelection();
            }
            int centerX = saveCounterG;
            int centerY = saveCounterH;
            // The camera moves toward the average target point, or toward the middle of the pair
            // in mode 4.
            moveCameraTowards(1, 8, clampCameraX(facing, centerX), clampCameraY(facing, centerY));
            if (running == 0) {
                finishTurn();
            }
            return;
        }
        if (state == 3) {
            if (mode2 != -1) {
                dirtyMask |= 0xffff;
            }
            paintBoard();
            return;
        }
        if (state == 5) {
            setMode(0);
            bufferPos2 = cellOwners[currentIndex];
            attackerCount = saveCounterC;
            if (mode2 == 4) {
                // Mode 4 hits two neighbouring columns on the same row, built from the first
                // target.
                attackerCount = 2;
                for (int i = 0; i < attackerCount; i++) {
                    hitboxIds[i] = hitboxIds[0] + i;
                    hitboxOffsets[i] = hitboxOffsets[0];
                }
            }
            int dir = mode == 0 ? 1 : -1;
            for (int i = 0; i < attackerCount; i++) {
                setIsoOriginOffset(1 - mode, hitboxIds[i], hitboxOffsets[i]);
                int[] slot = effectSlots[i];
                // Effects start 300 px to the side and 150 px up or down from the target, with the
                // direction set by the attacking side.
                slot[0] = saveCounterG + dir * 300;
                slot[1] = saveCounterH + dir * 150;
                slot[4] = slot[0];
                slot[5] = slot[1];
                slot[2] = saveCounterG;
                slot[3] = saveCounterH;
                slot[7] = mapActionToCode();
                switch (slot[7]) {
                    case 0:
                        slot[8] = 27;
                        break;
                    case 1:
                    case 10:
                        slot[8] = 0;
                        break;
                    case 2:
                        slot[8] = 40;
                        counterG[i] = 0;
                        break;
                    case 3:
                        // Code 3 starts at the target itself, so start and current position both
                        // equal the end point.
                        slot[0] = slot[2];
                        slot[1] = slot[3];
                        slot[4] = slot[0];
                        slot[5] = slot[1];
                        slot[8] = 5;
                        attackX2 = hitboxIds[i];
                        attackY2 = hitboxOffsets[i];
                        musicVolume = nextRandom(4);
                        hitChance = musicVolume;
                        dmgBase = 2;
                        dmgMod = 1;
                        cooldownA = 0;
                        cooldownB = 0;
                        break;
                    default:
                        slot[8] = 20;
                        break;
                }
                // Codes 4 and 8 search along the column for the first cell that stops the shot.
                // Code 4 crosses the whole map toward the attacker, and code 8 looks at up to 4
                // rows before the target, clamped to the map.
                if (slot[7] == 8 || slot[7] == 4) {
                    int startRow = -1;
                    int endRow = -1;
                    int step = -1;
                    switch (slot[7]) {
                        case 4:
                            if (mode == 0) {
                                startRow = mapHeight - 1;
                                endRow = -1;
                                step = -1;
                                break;
                            }
                            startRow = 0;
                            endRow = mapHeight;
                            step = 1;
                            break;
                        case 8:
                            if (mode == 0) {
                                step = -1;
                                if ((startRow = (endRow = hitboxOffsets[i]) + 4) > mapHeight - 1) {
                                    startRow = mapHeight - 1;
                                }
                                break;
                            }
                            step = 1;
                            if ((startRow = (endRow = hitboxOffsets[i]) - 4) < 0) {
                                startRow = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // Walk along the column until a cell stops the shot.
                    int row;
                    byte[] unit;
                    // The walk continues while the cell is empty, or holds a passable, unmoveable
                    // unit, and is not a blocking cell. It stops at endRow if nothing is hit.
                    for (row = startRow; row != endRow && ((unit = findUnitAt(1 - mode, hitboxIds[i], row)) == null
                            || unitStats[unit[1] * 12 + 7] == 1 && !canMoveTo(hitboxIds[i], row))
                            && (collisionGrid[mode][row * mapWidth + hitboxIds[i]] != 1 || unit[5] <= 0); row += step) {}
                    setIsoOriginOffset(1 - mode, hitboxIds[i], row);
                    slot[0] = saveCounterG + dir * 300;
                    slot[1] = saveCounterH + dir * 150;
                    slot[4] = slot[0];
                    slot[5] = slot[1];
                    slot[2] = saveCounterG;
                    slot[3] = saveCounterH;
                }
            }
            if (mode2 == -1) {
                Sound.play(428);
                return;
            }
            if (mode2 == 0) {
                Sound.play(433);
            }
            return;
        }
        if (state == 4) {
            attackerCount = 0;
        }
    }

    private static void initMenu() {
        if (activeSideData == null) {
            activeSideData = pickRandomUnit(mode);
        }
        sendCommand(8);
    }

    private static void centerOnSelection() {
        int sumX = 0;
        int sumY = 0;
        for (int i = 0; i < saveCounterC; i++) {
            setIsoOriginOffset(1 - mode, hitboxIds[i], hitboxOffsets[i]);
            sumX += saveCounterG;
            sumY += saveCounterH;
        }
        // Average of the targets' screen points plus 16. Two targets at x 100 and 140 give 136.
        // saveCounterC must be at least 1 here.
        saveCounterG = sumX / saveCounterC + 16;
        saveCounterH = sumY / saveCounterC;
    }

    private static int mapActionToCode() {
        switch (mode2) {
            case 0:
                return 6;
            case 1:
                return 7;
            case 2:
                return 9;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 3;
            case 6:
                return 2;
            case 7:
                return 1;
            case 10:
                return 10;
            case 12:
                return 11;
            default:
                return 0;
        }
    }

    private static void updateUnit(int slotIndex, int phaseMask) {
        switch (effectSlots[slotIndex][7]) {
            case 0:
                updateMissileEffect(slotIndex, phaseMask);
                return;
            case 1:
                updateBeamEffect(slotIndex, phaseMask);
                return;
            case 2:
                updateBarrageEffect(slotIndex, phaseMask);
                return;
            case 3:
                updateScanEffect(slotIndex, phaseMask);
                return;
            case 4:
                updateTorpedoEffect(slotIndex, phaseMask);
                return;
            case 6:
                updateSalvoEffect(slotIndex, phaseMask);
                return;
            case 7:
                updateShieldEffect(slotIndex, phaseMask);
                return;
            case 8:
                updateSweepEffect(slotIndex, phaseMask);
                return;
            case 9:
                updateRepairEffect(slotIndex, phaseMask);
                return;
            case 10:
                updateBombEffect(slotIndex, phaseMask);
                return;
            case 11:
                updateStormEffect(slotIndex, phaseMask);
                break;
            default:
                break;
        }
    }

    private static void drawUnitOverlay(int slotIndex) {
        // Snap to the 32 x 16 grid and cover the cell with four cursor tiles in a 2 x 2 block,
        // corrected by the height in slot[6].
        int x = effectSlots[slotIndex][4] / 32 * 32;
        int y = (effectSlots[slotIndex][5] - effectSlots[slotIndex][6] - 8) / 16 * 16;
        drawCursor(graphics, x, y, true);
        drawCursor(graphics, x + 32, y, true);
        drawCursor(graphics, x, y + 16, true);
        drawCursor(graphics, x + 32, y + 16, true);
    }

    private static void updateMissileEffect(int slotIndex, int phaseMask) {
        int[] slot = effectSlots[slotIndex];
        if ((phaseMask & 1) != 0) {
            // Position moves linearly over 30 frames from start to end. slot[6] is the height,
            // falling from 1000 by 33 each frame, so it is 10 at frame 30.
            slot[4] = slot[0] + (slot[2] - slot[0]) * slot[8] / 30;
            slot[5] = slot[1] + (slot[3] - slot[1]) * slot[8] / 30;
            slot[6] = 1000 - slot[8] * 33;
            // After frame 30 the slot is marked finished with -1.
            if (slot[8] > 30) {
                slot[8] = -1;
            }
        }
        // The missile is drawn only in the last few frames, once the height is 80 or less.
        if ((phaseMask & 2) != 0 && slot[6] <= 80) {
            int frame = slot[0] > slot[2] ? 0 : 1;
            drawSpriteAbsolute(effectSprites2[0], frame, 0, slot[4], slot[5] - slot[6]);
            for (int k = 0; k < 3; k++) {
                // Three trail particles spaced a third of one frame's travel behind the missile.
                // Positions are shifted left by 8 into fixed point.
                int trailX = -((slot[2] - slot[0]) / 30 / 3) * k;
                int trailY = -((slot[3] - slot[1]) / 30 / 3) * k;
                addEffect(slot[4] + trailX + (frame == 0 ? 22 : 10) << 8, slot[5] + trailY << 8, slot[6] + 11 * k + 20 << 8,
                        nextRandomB(256) - 128, nextRandomB(256) - 128, nextRandomB(256) - 128,
                        particleSprites[4].getFrameCount(3) - 1, 4, 3, -1, 0);
            }
        }
        if ((phaseMask & 4) != 0) {
            int frame = slot[0] > slot[2] ? 2 : 3;
            setScreenOrigin(slot[4], slot[5]);
            drawSprite(effectSprites2[0], frame, saveCounterG, saveCounterH);
        }
    }

    private static void updateTorpedoEffect(int slotIndex, int phaseMask) {
        int[] slot = effectSlots[slotIndex];
        if ((phaseMask & 1) != 0) {
            // Same straight-line path as the missile, but over 35 frames and at ground level.
            slot[4] = slot[0] + (slot[2] - slot[0]) * slot[8] / 35;
            slot[5] = slot[1] + (slot[3] - slot[1]) * slot[8] / 35;
            slot[6] = 0;
            if (slot[8] > 35) {
                slot[8] = -1;
            }
        }
        if ((phaseMask & 4) != 0) {
            int frame = slot[0] > slot[2] ? 0 : 1;
            drawSpriteAbsolute(effectSprites2[4], frame, 0, slot[4], slot[5] - slot[6]);
            if ((flagsArray[currentIndex] & 0x7fffffff) == 8) {
                drawUnitOverlay(slotIndex);
            }
        }
    }

    private static void updateSalvoEffect(int slotIndex, int phaseMask) {
        int[] slot = effectSlots[slotIndex];
        if ((phaseMask & 1) != 0) {
            // The burst is spawned only on the first frame, while the current x still equals the
            // start x.
            if (slot[4] == slot[0]) {
                int frame = slot[0] > slot[2] ? 0 : 1;
                slot[4] = slot[0] + (slot[2] - slot[0]) * slot[8] / 30;
                slot[5] = slot[1] + (slot[3] - slot[1]) * slot[8] / 30;
                slot[6] = 30;
                addEffect(slot[4] << 8, slot[5] << 8, slot[6] << 8, (slot[2] - slot[0]) / 30 << 8,
                        (slot[3] - slot[1]) / 30 << 8, 0, 30, 2, 0 + frame, 2 + frame, 0);
            }
            if (slot[8] > 30) {
                slot[8] = -1;
            }
        }
    }
}
