import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static char[] textChars;
    public static char[] nameChars;
    public static char[] labelChars;
    public static char[] titleChars;
    public static char[] messageChars;
    public static char[] hintChars;
    public static int[] valueTable;
    public static int pendingSelection = -1;
    public static byte optionCount = 7;
    public static int optionLimit = 8;
    public static GloftNBCO midlet;
    public static int lastKey = -2;
    public static int stateIndex;
    public static int[] stateStack;
    public static int[] cellOwners;
    public static int tick;
    public static byte[] commandBuffer;
    public static int bufferPos2;
    public static int menuCursor;
    public static int spriteVariant;
    public static boolean isPaused;
    public static byte[] settingsData;
    public static int cameraX;
    public static int cameraY;
    public static int cameraSpeed;
    public static int[] achievementBits = null;
    public static int viewWidth;
    public static int viewHeight;
    public static int pendingX = -1;
    public static int pendingY = -1;
    public static boolean needsRepaint;
    public static int flags;
    public static int playerSide;
    public static int playerAnim;
    public static int enemyAnim;
    public static int levelIndex;
    public static int aiLevel;
    public static int difficulty;
    public static byte[] serverCount;
    public static int startSide = ((GameCanvas) null).playerSide;
    public static int turnNumber = 0;
    public static int scriptState;
    public static int[] animTimers;
    public static short[] unitStats;
    public static short[][] levelData;
    public static Sprite fontSprite;
    public static byte[][][] mapLayers;
    public static int mapIndex;
    public static Sprite[] unitSprites;
    public static Sprite cursorSprite;
    public static Sprite bannerSprite;
    public static Sprite menuSprite;
    public static Sprite[] effectSprites2;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[][] cellFlags;
    public static int[] cellRowCount;
    public static int[] attempts;
    public static byte[] replayData;
    public static byte[] replayXs;
    public static byte[] replayYs;
    public static boolean isMoving;
    public static boolean hasSave;
    public static boolean flipped = false;
    public static byte[][][] objList;
    public static int turnPhase;
    public static int focusAngle = -1;
    public static boolean dirtyFlag;
    public static int focusIndex = -1;
    public static int activeSide;
    public static int currentSide;
    public static int actionsLeft;
    public static byte[] baseSpeed;
    public static byte[] activeSideData;
    public static int actionType;
    public static int originX;
    public static int originY;
    public static int attackX;
    public static int attackY;
    public static int[] hitboxIds;
    public static int[] hitboxOffsets;
    public static byte[] selectedUnit;
    public static int[] hudYs;
    public static int waitTimer;
    public static int[] ammoZ;
    public static int[] ammoY;
    public static boolean aiMode;
    public static int jumpX;
    public static int jumpY;
    public static int delayFactor;
    public static int effectCount;
    public static int effectTimer;
    public static int effectFrame;
    public static int[][] effectSlots;
    public static int spiralX;
    public static int spiralY;
    public static int spiralDir;
    public static int spiralStepsLeft;
    public static int spiralLegLength;
    public static int spiralLegCount;
    public static int spiralSteps;
    public static int[] counterG;
    public static boolean attackPending;
    public static boolean attackAllPending;
    public static boolean saveCameraPending;
    public static int[][] effectParticles;
    public static Sprite[] uiSprites;
    public static Image backgroundImage;
    public static Graphics backGraphics;
    public static final byte[] dirX = {1, 0, -1, 0};
    public static final byte[] dirY = {0, -1, 0, 1};

    // dir bit 1 advances the effect, bits 2 and 4 draw it
    private static void animateHit(int slot, int dir) {
        int[] slot_ = effectSlots[slot];
        if ((dir & 1) != 0) {
            // Linear interpolation from start (slots 0,1) to target (slots 2,3) over 40 ticks of
            // the frame counter in slot 8; at tick 20 the point is halfway, and past 40 it
            // overshoots the target.
            slot_[4] = slot_[0] + ((slot_[2] - slot_[0]) * slot_[8]) / 40;
            slot_[5] = slot_[1] + ((slot_[3] - slot_[1]) * slot_[8]) / 40;
            if (slot_[8] <= 32) {
                // Arc height in slot 6 is 80 at tick 16, falling to 0 at ticks 0 and 32 (e.g. tick
                // 8 gives 80 - 80*64/256 = 60); the drawn y subtracts it, so the shot rises and
                // falls.
                slot_[6] = 80 - (80 * ((16 - slot_[8]) * (16 - slot_[8]))) / 256;
            } else {
                // After landing, a small bounce: tick 33 gives -20 + 20*9/16 = -9, and tick 36
                // gives -20, so the value goes negative and the sprite dips below the line.
                slot_[6] = -20 + (20 * ((4 - (slot_[8] - 32)) * (4 - (slot_[8] - 32)))) / 16;
            }

            if (slot_[8] > 40) {
                // Slot 8 set to -1 marks the effect finished; every animate method uses this as
                // its end signal.
                slot_[8] = -1;
            }
        }

        if ((dir & 2) != 0) {
            int sprite = activeSide == playerSide ? playerAnim : enemyAnim;
            if (slot_[8] <= 32) {
                drawSpriteAbsolute(effectSprites2[2], sprite, 0, slot_[4], slot_[5] - slot_[6]);
            }
            // Fixed landing point at tick 33, computed from the same 40-step interpolation so the
            // impact effect lines up with where the projectile lands.
            int rx = slot_[0] + ((slot_[2] - slot_[0]) * 33) / 40;
            int ty = slot_[1] + ((slot_[3] - slot_[1]) * 33) / 40;
            // The impact effect is spawned only on the single draw pass at tick 33, so it is added
            // once per shot, not every frame.
            if (slot_[8] == 33) {
                addEffect(rx + 16 << 8, ty << 8, 256, 0, 0, 0, 3, 4, 2, -1, 0);
            }
        }

        if ((dir & 4) != 0) {
            if (slot_[8] <= 32) {
                setScreenOrigin(slot_[4], slot_[5]);
                drawSprite(effectSprites2[2], 0, originX, originY);
            } else {
                drawSpriteAbsolute(effectSprites2[2], 2, 0, slot_[4], slot_[5] - slot_[6]);
                // The overlay is shown only while the top state, with its high bit masked off, is
                // 8.
                if ((stateStack[stateIndex] & 0x7fffffff) == 8) {
                    drawUnitOverlay(slot);
                }
            }
        }
    }

    private static void animateSpark(int slot, int dir) {
        int[] slot_ = effectSlots[slot];

        // Only the advance pass ends the spark, after 19 frames; the draw pass uses slot 8
        // directly as the sprite frame index.
        if ((dir & 1) != 0 && slot_[8] >= 19) {
            slot_[8] = -1;
        }

        if ((dir & 2) != 0) {
            drawSpriteAbsolute(effectSprites2[1], 0, slot_[8], slot_[2] + 16, slot_[3]);
        }
    }

    private static void moveUnit(int slot, int dir) {
        int[] slot_ = effectSlots[slot];
        int frame;
        byte[] unit;

        if ((dir & 1) != 0) {
            // First 60 ticks travel from start to target; after that the unit moves on toward a
            // second target over ticks 61 to 70, ten ticks in all.
            if (slot_[8] <= 60) {
                slot_[4] = slot_[0] + ((slot_[2] - slot_[0]) * slot_[8]) / 60;
                slot_[5] = slot_[1] + ((slot_[3] - slot_[1]) * slot_[8]) / 60;
            } else {
                slot_[4] = slot_[0] + ((slot_[2] - slot_[0]) * (slot_[8] - 60)) / 10;
                slot_[5] = slot_[1] + ((slot_[3] - slot_[1]) * (slot_[8] - 60)) / 10;
            }

            // A fixed negative height means the sprite is drawn 10 pixels below the interpolated
            // point, since drawing subtracts slot 6.
            slot_[6] = -10;

            // At tick 60 the old target becomes the new start and a second target cell is chosen,
            // so the remaining ten ticks interpolate from there.
            if (slot_[8] == 60) {
                slot_[0] = slot_[2];
                slot_[1] = slot_[3];
                int rx = hitboxIds[slot];
                int ty = hitboxOffsets[slot];
                // A random starting direction from 0 to 3, so the neighbour search does not always
                // favour the same side.
                counterG[slot] = nextRandom(4);

                // When the aimed cell has no enemy unit or cannot be entered, the four neighbours
                // are tried in turn from the random direction, wrapping after 3.
                if ((unit = findUnitAt(1 - activeSide, rx, ty)) == null || !canMoveTo(rx, ty)) {
                    int i = 0;
                    for (; i < 4; i++) {
                        rx = hitboxIds[slot] + dirX[counterG[slot]];
                        ty = hitboxOffsets[slot] + dirY[counterG[slot]];
                        // Bounds are checked before findUnitAt so off-map neighbours are never
                        // looked up.
                        if (rx > -1 && rx < mapWidth && ty > -1 && ty < mapHeight
                                && (unit = findUnitAt(1 - activeSide, rx, ty)) != null && canMoveTo(rx, ty)) {
                            break;
                        }
                        counterG[slot]++;
                        if (counterG[slot] >= 4) {
                            counterG[slot] = 0;
                        }
                    }

                    // If no neighbour held a unit, the unit moves to the originally aimed cell
                    // anyway.
                    if (unit == null) {
                        rx = hitboxIds[slot];
                        ty = hitboxOffsets[slot];
                    }
                }

                // Converts the chosen cell on the opposing side's grid into screen coordinates in
                // originX/originY, read back right after.
                setIsoOriginOffset(1 - activeSide, rx, ty);
                slot_[2] = originX;
                slot_[3] = originY;
            }

            if (slot_[8] > 70) {
                slot_[8] = -1;
            }
        }

        if ((dir & 4) != 0) {
            frame = pickFrame(effectSprites2[2], 3);
            drawSpriteAbsolute(effectSprites2[2], 3, frame, slot_[4], slot_[5] - slot_[6]);
            if ((stateStack[stateIndex] & 0x7fffffff) == 8) {
                drawUnitOverlay(slot);
            }
        }
    }

    // walks outward in a spiral from the start cell, one cell per five frames
    private static void stepWalker(int slot, int dir) {
        int[] slot_ = effectSlots[slot];
        int frame;

        if ((dir & 1) != 0) {
            // Moves one cell per 5 ticks; at tick 5 the walker reaches the target and slot 8 is
            // reset to start the next leg.
            slot_[4] = slot_[0] + ((slot_[2] - slot_[0]) * slot_[8]) / 5;
            slot_[5] = slot_[1] + ((slot_[3] - slot_[1]) * slot_[8]) / 5;
            slot_[6] = 0;

            if (slot_[8] == 5) {
                slot_[0] = slot_[2];
                slot_[1] = slot_[3];
                slot_[8] = 0;
                // The walk stops early (slot 8 = -1) when the current spiral cell is on the map
                // and holds an enemy unit it can move to.
                if (spiralX > -1 && spiralX < mapWidth && spiralY > -1 && spiralY < mapHeight
                        && findUnitAt(1 - activeSide, spiralX, spiralY) != null && canMoveTo(spiralX, spiralY)) {
                    slot_[8] = -1;
                }

                // Spiral pattern: leg lengths go 1,1,2,2,3,3, with a turn after each leg, so the
                // walk circles outward from the start.
                spiralStepsLeft--;
                if (spiralStepsLeft <= 0) {
                    spiralLegCount++;
                    if (spiralLegCount > 1) {
                        spiralLegLength++;
                        spiralLegCount = 0;
                    }
                    spiralStepsLeft = spiralLegLength;
                    // Direction index wraps through dirX/dirY in the order right, up, left, down.
                    spiralDir++;
                    if (spiralDir >= 4) {
                        spiralDir = 0;
                    }
                }
                spiralX += dirX[spiralDir];
                spiralY += dirY[spiralDir];
                // The spiral cell is advanced after the stop test, so the next test checks the new
                // cell one leg step later.
                spiralSteps++;
                setIsoOriginOffset(1 - activeSide, spiralX, spiralY);
                slot_[2] = originX;
                slot_[3] = originY;
            }

            // Caps the walk at 9 cells regardless of whether a target was found.
            if (spiralSteps >= 9) {
                slot_[8] = -1;
            }
        }

        if ((dir & 2) != 0) {
            frame = pickFrame(effectSprites2[3], 0);
            drawSpriteAbsolute(effectSprites2[3], 0, frame, slot_[4], slot_[5]);
        }
    }

    private static void animateBurst(int slot, int dir) {
        int[] slot_ = effectSlots[slot];

        if ((dir & 1) != 0) {
            if (slot_[8] > 40) {
                slot_[8] = -1;
            }
        }

        if ((dir & 2) != 0) {
            // Positions are shifted left 8 bits, so particles use 8 fractional bits. Adding and
            // subtracting two random values gives an offset centred on the target, e.g. -24..+24
            // horizontally.
            addEffect(
                (slot_[2] + 16 - nextRandomB(25) + nextRandomB(25)) << 8,
                (slot_[3] - nextRandomB(12) + nextRandomB(12)) << 8,
                25600,
                0, 0, 0, 30, 3, 0, -1, 512
            );
        }
    }

    private static void animateSplash(int slot, int dir) {
        int[] slot_ = effectSlots[slot];

        if ((dir & 1) != 0) {
            // Fixed point 20/50 = 40% of the way from start to target; particles spawn there every
            // tick, with velocity one tenth of the full distance.
            slot_[4] = slot_[0] + ((slot_[2] - slot_[0]) * 20) / 50;
            slot_[5] = slot_[1] + ((slot_[3] - slot_[1]) * 20) / 50;
            addEffect(
                ((slot_[4] - 32 + nextRandomB(96)) << 8),
                ((slot_[5] - 16 + nextRandomB(48)) - 8) << 8,
                1280,
                ((slot_[2] - slot_[0]) / 10) << 8,
                ((slot_[3] - slot_[1]) / 10) << 8,
                0, 6, 0, 0, -1, 0
            );

            // From tick 22 on, impact particles are also spawned at the target itself.
            if (slot_[8] >= 22) {
                addEffect(
                    ((slot_[2] - 32 + nextRandomB(96)) << 8),
                    ((slot_[3] - 16 + nextRandomB(48)) - 8) << 8,
                    256, 0, 0, 0, 3, 4, 2, -1, 0
                );
            }

            if (slot_[8] > 30) {
                slot_[8] = -1;
            }
        }
    }

    private static void animateBlast(int slot, int dir) {
        int[] slot_ = effectSlots[slot];
        int facing;

        if ((dir & 1) != 0 && slot_[8] > 40) {
            slot_[8] = -1;
        }

        if ((dir & 2) != 0) {
            // Facing is 1 when the source lies to the right of the target, so the effect mirrors
            // toward the source.
            facing = slot_[0] > slot_[2] ? 1 : 0;
            addEffect(
                (slot_[2] + nextRandomB(16)) << 8,
                (slot_[3] + nextRandomB(8)) << 8,
                256, 0, 0, 0, 4, 1, facing, -1, 0
            );

            for (int i = 0; i < 40; i++) {
                int[] particle = effectParticles[i];
                // Only particles with fields 6 and 7 both equal to 1 get an extra effect, placed
                // 16 pixels left (4096 = 16 << 8) and using the last frame of the UI sprite.
                if (particle[6] == 1 && particle[7] == 1) {
                    addEffect(
                        (particle[0] - 4096),
                        particle[1],
                        256, 0, 0, 0, uiSprites[5].getFrameCount(0) - 1, 5, 0, -1, 0
                    );
                }
            }
        }
    }

    private static void animateDust(int slot, int dir) {
        int[] slot_ = effectSlots[slot];

        if ((dir & 1) != 0) {
            // Dust is spawned only once, on the first tick, and the effect lives on for ten more
            // ticks.
            if (slot_[8] == 0) {
                addEffect(
                    (slot_[2] + 16) << 8,
                    slot_[3] << 8,
                    2048, 0, 0, 0, 10, 1, 2, -1, 0
                );
            }
            if (slot_[8] > 10) {
                slot_[8] = -1;
            }
        }
    }

    private static void runTurnStep(int n) {
        if (n == 2) {
            if (isMoving) {
                endPhase();
                return;
            }

            switch (turnPhase) {
                case 0:
                    {
                        endPhase();
                        byte[] unit = null;
                        int killed = 0;
                        dirtyFlag = false;
                        focusIndex = -1;
                        // Records whether this side had a marker set before the action; if the
                        // action hits something, that marker is cleared below.
                        int hadMark = ammoZ[activeSide] != -1 ? 1 : 0;
                        int anyHit = 0;
                        int soundId = -1;
                        for (int i = 0; i < actionsLeft; i++) {
                            int cellX = hitboxIds[i];
                            int cellY = hitboxOffsets[i];

                            switch (actionType) {
                                case 0:
                                    unit = claimCell(cellX, cellY);
                                    break;
                                case 1:
                                    unit = findAdjacentUnit(cellX, cellY);
                                    break;
                                case 2:
                                    unit = markUnitTarget(cellX, cellY);
                                    break;
                                case 3:
                                    unit = findUnitInColumn(cellX);
                                    break;
                                case 4:
                                    unit = findUnitInRow(cellX, cellY);
                                    break;
                                case 5:
                                    unit = findUnitInRange(cellX, cellY);
                                    break;
                                case 6:
                                    unit = pickUnitTowards(cellX, cellY, i);
                                    break;
                                case 7:
                                    unit = endMove();
                                    break;
                                default:
                                    unit = unitAt(cellX, cellY);
                                    break;
                            }

                            // A unit whose byte 5 (used as health) is at or below zero after the
                            // action counts as killed for the whole step.
                            if (unit != null && unit[5] <= 0) {
                                killed = 1;
                                if (actionType == 6 && unit[1] == 5) {
                                    triggerEvent(7);
                                }
                            }

                            byte cellFlag;
                            if (unit != null) {
                                // Units with stat field 6 equal to 1 get flag 2, or 6 when killed;
                                // action type 7 never sets these flags.
                                if (unitStats[unit[1] * 12 + 6] == 1 && actionType != 7) {
                                    cellFlag = 2;
                                    if (killed != 0) {
                                        cellFlag = 6;
                                    }
                                } else {
                                    cellFlag = 0;
                                }
                                if (actionType != 0) {
                                    soundId = 424;
                                }
                            } else {
                                cellFlag = 1;
                                // The miss sound is used only when no hit sound was chosen, so a
                                // hit anywhere in the volley takes priority.
                                if (soundId == -1) {
                                    soundId = 427;
                                }
                            }

                            if (actionType != -1) {
                                // The action type + 1 is packed into bits 3 and up; the low three
                                // bits hold the hit/miss/kill flags.
                                cellFlag |= actionType + 1 << 3;
                            }

                            // Replay coordinates are recorded at the same row index as the flag
                            // just below, so both stay aligned; this row counter is the one the
                            // flag write post-increments.
                            if ((flags & 8) != 0 && !hasSave) {
                                int row = cellRowCount[activeSide];
                                replayXs[row] = (byte) cellX;
                                replayYs[row] = (byte) cellY;
                            }

                            cellFlags[activeSide][cellRowCount[activeSide]++] = cellFlag;

                            if (unit != null && killed == 0 && unit[7] > 0) {
                                byte[] source;
                                if ((source = activeSideData) == null) {
                                    source = pickRandomUnit(activeSide);
                                }
                                int distance = pickRandomTileIndex(activeSide, source);
                                aiMode = true;
                                jumpX = source[2] + dirX[source[4]] * distance;
                                jumpY = source[3] + dirY[source[4]] * distance;
                                byte[][] enemies = objList[1 - activeSide];

                                // Each applicable enemy unit loses one point of byte 7 for every
                                // hit that did not kill.
                                for (int k = 0; k < serverCount[1 - activeSide]; k++) {
                                    byte[] enemy = enemies[k];
                                    if (unitStats[enemy[1] * 12 + 6] == 1) {
                                        enemy[7]--;
                                    }
                                }
                            }

                            if (unit != null && actionType != 7) {
                                anyHit = 1;
                            }
                        }

                        if (anyHit != 0 && hadMark != 0 && focusIndex == -1) {
                            ammoZ[activeSide] = ammoY[activeSide] = -1;
                        } else if (saveCameraPending) {
                            saveCamera();
                            saveCameraPending = false;
                        }

                        if (soundId != -1) {
                            SoundPlayer.play(soundId);
                        }

                        // Usage counters go up only for the player side, or for any side when flag
                        // bit 2 is set, and only for action types 0 to 7.
                        if (((flags & 2) != 0 || activeSide == playerSide) && actionType != -1 && actionType < 8
                                && isSelectionValid()) {
                            animTimers[actionType]++;
                        }

                        if (actionType == 4) {
                            computeCameraOffset();
                        } else {
                            centerOnSelection();
                        }

                        // The origin is saved here because the calls below overwrite
                        // originX/originY before the delayed command uses it.
                        int savedX = originX;
                        int savedY = originY;

                        // A kill ends the turn at once when the opposing side's byte in baseSpeed
                        // is 0.
                        if (killed != 0 && baseSpeed[1 - activeSide] == 0) {
                            attempts[activeSide]++;
                            switchPlayer(activeSide);
                        } else if (actionType != 10 && actionType != 12) {
                            attackPending = true;
                            attackAllPending = true;
                            // && binds tighter than ||, so a scriptState other than 65535 forces
                            // the wait command on its own.
                            if (anyHit != 0 && !aiMode && (flags & 0x20) != 0 || scriptState != 65535) {
                                writeWaitCommand();
                            } else if ((flags & 8) != 0 && replayData != null) {
                                if (achievementBits[2] == 1) {
                                    hasSave = true;
                                    flipped = false;
                                    writeWaitCommand();
                                } else {
                                    attempts[activeSide]++;
                                    writeEndTurnCommand();
                                }
                            } else {
                                attempts[activeSide]++;
                                writeEndTurnCommand();
                            }
                        }

                        byte[] attackUnit;
                        if ((attackUnit = findUnitAt(currentSide, attackX, attackY)) != null) {
                            selectedUnit = null;
                            selectUnit(attackUnit);
                        }

                        if (dirtyFlag) {
                            sendReply();
                        }

                        initSpawnQueue(1 - activeSide);

                        // A pending reply replaces the timed delay command; otherwise the delay is
                        // 60 after a kill, and shorter after hits and misses, scaled by
                        // delayFactor.
                        if (!dirtyFlag) {
                            if (killed != 0 && focusIndex == -1) {
                                writeCommand(60, savedX, savedY);
                            } else if (anyHit != 0) {
                                if (actionType != -1) {
                                    writeCommand(30 + delayFactor * 3, savedX, savedY);
                                } else {
                                    writeCommand(16 + delayFactor * 3, savedX, savedY);
                                }
                            } else {
                                writeCommand(24 + delayFactor * 3, savedX, savedY);
                            }
                        }

                        if (anyHit != 0) {
                            if (scriptState == 6) {
                                nextPhase();
                            } else if (activeSide != playerSide && (flags & 8) == 0) {
                                // Phase offsets are randomised: 5 to 14 for the opponent's hits
                                // outside mode flag 8, and 0 to 4 otherwise.
                                setPhase(5 + nextRandomB(10));
                            } else if (unit != null && actionType != 1 && (unit[1] == 12 || unit[1] == 11)) {
                                setPhase(16);
                            } else if (unit != null && actionType != 1 && unit[1] == 10) {
                                setPhase(17);
                            } else {
                                setPhase(0 + nextRandomB(5));
                            }
                        }

                        for (int i = 0; i < 2; i++) {
                            hudYs[i] = getDirection(i);
                        }
                        break;
                    }

                case 1:
                    {
                        int activeCount = 0;
                        // focusAngle works as a frame counter for this phase and starts again at
                        // -1 when no unit is still animating.
                        focusAngle++;

                        for (int side = 0; side < objList.length; side++) {
                            for (int k = 0; k < objList[side].length; k++) {
                                if ((objList[side][k][8] & 8) != 0) {
                                    switch (objList[side][k][1]) {
                                        case 8:
                                            if (focusAngle > 20) {
                                                // XOR clears bit 3 here because only units with that
                                                // bit set reach this point.
                                                objList[side][k][8] ^= 8;
                                                clearIdleUnits(side);
                                            } else if (focusAngle == 0) {
                                                markIdleUnits(side);
                                            }
                                            break;

                                        case 10:
                                            for (int p = 0; p < 7; p++) {
                                                setIsoOriginOffset(side, objList[side][k][2], objList[side][k][3]);
                                                addEffect(
                                                    (originX + 8 + nextRandomB(16)) << 8,
                                                    (originY + 4 + nextRandomB(8)) << 8,
                                                    2048,
                                                    nextRandomB(1536) - 768,
                                                    nextRandomB(1536) - 768,
                                                    3840, 30, 3, 0, -1, 128
                                                );
                                            }

                                            if (focusAngle > 20) {
                                                objList[side][k][8] ^= 8;
                                            }
                                            break;

                                        case 11:
                                        case 12:
                                            if (focusAngle > 30) {
                                                objList[side][k][8] ^= 8;
                                            }
                                            break;

                                        default:
                                            // The unit clears once the counter reaches 24 minus
                                            // its stat field 4 plus the frame count of the menu
                                            // sprite animation, so slower units finish later.
                                            if (focusAngle >= 24 - unitStats[objList[side][k][1] * 12 + 4]
                                                    + menuSprite.getFrameCount((spriteVariant << 2) + 2)) {
                                                objList[side][k][5] = -1;
                                                objList[side][k][8] ^= 8;
                                            }
                                            break;
                                    }

                                    activeCount++;
                                }
                            }
                        }

                        if (activeCount == 0) {
                            endPhase();
                            focusAngle = -1;
                        }
                        break;
                    }

                default:
                    break;
            }
            return;
        }

        switch (n) {
            case 3:
                drawFrame();
                break;

            case 4:
                clearMarks();
                break;

            case 5:
                setMode(0);
                bufferPos2 = cellOwners[stateIndex];
                // Phase 5 reads the next turn phase byte from the command buffer at this state's
                // saved offset, then moves past it.
                turnPhase = (byte) readByteAt(commandBuffer, bufferPos2);
                bufferPos2++;
                break;
        }
    }

    /**
     * Writes a zero reply byte, then closes command 9; sendReply below writes 1.
     */
    private static void sendNoReply() {
        byte[] commandBuffer2 = commandBuffer;
        int i = bufferPos2;
        bufferPos2 = i + 1;
        commandBuffer2[i] = 0;
        finishCommand(9);
    }

    private static void sendReply() {
        byte[] commandBuffer2 = commandBuffer;
        int i = bufferPos2;
        bufferPos2 = i + 1;
        commandBuffer2[i] = 1;
        finishCommand(9);
    }
}
