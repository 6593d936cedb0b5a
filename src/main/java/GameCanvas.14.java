import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static char[] textLine;
    public static char[] nameText;
    public static char[] titleText;
    public static char[] infoText;
    public static char[] hintText;
    public static Sprite mainSprite;
    public static short[] menuTextIds = {8473, 8452, 8466, 8451};
    public static int loadProgress = 0;
    public static Thread gameThread;

    /** Id of the currently displayed screen. */
    static int currentScreen = -2;

    public static int previousScreen;
    public static NetLink netLink = null;

    /** Ticks spent in the current screen state. */
    public static int stateTicks;

    public static int keyCode;
    public static int keysDown;
    public static int keysHeld;
    public static boolean paused;
    public static boolean soundEnabled;

    /** Persistent progress and statistics counters. */
    public static int[] progress = null;

    public static boolean needsRepaint;
    public static boolean inBattle;
    public static int gameFlags;
    public static short currentLevelId;
    public static short mapId;
    public static int levelIndex;
    public static int playerSide;
    public static int enemySide;
    public static int originX;
    public static int originY;
    public static int rangeOverride;
    public static byte[] unitCounts;
    /**
     * The static field is read through a null reference. Java resolves this by type, so no
     * exception occurs and the field takes playerSide's value at class initialisation.
     */
    public static int startSide = ((GameCanvas) null).playerSide;
    public static int turnCount = 0;
    public static int gameMode;
    public static int difficulty;

    /** Unit type table, 12 entries per type. */
    public static short[] unitTypeTable;

    public static int[] sideColors;
    public static byte[] mapData;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static Sprite[] unitSprites;
    public static Sprite[] effectSprites;
    public static boolean mapLoaded;
    public static int visitedMask;
    public static int selectedMask;
    public static byte[][][] layerTiles;
    public static byte[][][] overlayTiles;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] attackCounts;
    public static int bonusMask;
    public static int savedBonusMask;
    public static int savedProgress13;
    public static int[] bestScores;
    public static int[] sideTurns;

    /** Unit records per side. */
    public static byte[][][] units;

    public static int resultStep;
    public static int activeSide;
    public static int viewedSide;
    public static int moveRange;
    public static int moveRangeLeft;
    public static byte[] baseRange;
    public static byte[] selectedUnit;
    public static int selectedKind;
    public static int cursorCol;
    public static int cursorRow;
    public static int cursorX;
    public static int cursorY;
    public static int[] sideStates;
    public static int animTimer;
    public static int animFrame;
    public static int messageTimer;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int hoverIndex;
    public static byte[][] textSlots;
    public static int focusDelay;
    public static int winnerSide;
    public static int rankIndex;

    /** Pairs of minimum score and rank text id. */
    public static final short[] SCORE_RANKS = {0, 10240, 100, 10241, 200, 10242, 300, 10243, 400, 10244, 500, 10245, 600,
            10246, 700, 10247};
    public static final short[] RANK_TITLES = {9985, 9986, 9987, 9988, 9989, 9990, 9991};

    private static void updateResultScreen(int event) {
        if (event == 2) {
            clearKeys();
            switch (resultStep) {
                case 0:
                    for (int step = 0; step < unitCounts[enemySide]; step++) {
                        // Alternates out and in while the ticks go by, once per enemy unit. It
                        // ends on an out step once stateTicks passes 14.
                        if ((stateTicks & 4) < 2) {
                            stepUnitsOut(enemySide);
                        } else {
                            stepUnitsIn(enemySide);
                        }
                    }
                    if (stateTicks > 14) {
                        stepUnitsOut(enemySide);
                        resultStep = 1;
                        startDelay(24);
                        return;
                    }
                    break;
                case 1:
                    {
                        showPopup(64, winnerSide == playerSide ? 437 : 435);
                        // Bonus mask and progress[13] are saved before the preview evaluation and
                        // restored in step 2. This lets evaluateBonuses(false) show results
                        // without the preview's changes persisting into the real evaluation.
                        savedBonusMask = bonusMask;
                        savedProgress13 = progress[13];
                        evaluateBonuses(false);
                        resetView();
                        resultStep = 2;
                        return;
                    }
                case 2:
                    {
                        // Restores the values captured in step 1 so that evaluateBonuses(true)
                        // starts from the same state the preview saw.
                        bonusMask = savedBonusMask;
                        progress[13] = savedProgress13;
                        evaluateBonuses(true);
                        updateStats();
                        int attacks = attackCounts[playerSide];
                        setSlotString((short) 6657, new StringBuffer().append("").append(attacks).toString());
                        setSlotString((short) 6669, new StringBuffer().append("").append(countHits(playerSide, attacks)).toString());
                        setSlotString((short) 6671, new StringBuffer().append("").append(countKills(playerSide, attacks)).toString());
                        setSlotString((short) 6663, new StringBuffer().append("").append(unitTotal(enemySide) - baseRange[enemySide]).toString());
                        setSlotString((short) 6665, new StringBuffer().append("").append(unitTotal(playerSide) - baseRange[playerSide]).toString());
                        // A side with no attacks gets zero accuracy, which avoids a division by
                        // zero. Zero accuracy also makes the score below zero.
                        int accuracy = attacks > 0 ? countHits(playerSide, attacks) * 100 / attacks : 0;
                        setSlotString((short) 6659, new StringBuffer().append("").append(accuracy).toString());
                        setSlotString((short) 6661, new StringBuffer().append("").append(sideTurns[playerSide]).toString());
                        setSlotString((short) 6667, new StringBuffer().append("").append(bitCount(bonusMask)).toString());
                        int score;
                        // Score is truncated to a multiple of 100 by the divide then multiply,
                        // e.g. accuracy 73 and a scaled value of 840 give 73*840=61320, /10=6132,
                        // /100=61, *100=6100. This keeps it on the SCORE_RANKS thresholds.
                        if ((score = accuracy * scaleScore(playerSide, 100) / 10 / 100 * 100) > bestScores[levelIndex]) {
                            bestScores[levelIndex] = score;
                        }
                        int rank;
                        // Scans from the highest pair down to find the largest threshold not above
                        // score. Scores are never negative, so the loop stops at rank 0 at the
                        // latest and the index stays in range.
                        for (rank = 7; rank >= 0 && score < SCORE_RANKS[rank << 1]; rank--) {}
                        setSlotText((short) 6673, SCORE_RANKS[(rank << 1) + 1]);
                        if (isCampaign()) {
                            if (winnerSide == playerSide && score >= progress[16]) {
                                progress[15] = currentLevelId;
                                progress[16] = score;
                            }
                            if ((gameFlags & 0x800) != 0 && winnerSide == playerSide) {
                                int unlockedLevel;
                                // The next unlocked level is capped at 18, so winning level 18 or
                                // later unlocks nothing beyond it.
                                if ((unlockedLevel = levelIndex) < 18) {
                                    unlockedLevel++;
                                }
                                if (levelIndex + 1 > progress[9]) {
                                    // The popup fires when the previous highest level was a
                                    // multiple of 3, which is also when the rank title below may
                                    // advance.
                                    if (progress[9] % 3 == 0) {
                                        showPopup(35, -1);
                                    }
                                    progress[9] = levelIndex + 1;
                                }
                                if (unlockedLevel > progress[10]) {
                                    progress[10] = unlockedLevel;
                                }
                            }
                            // Every three cleared levels raise the rank. progress[9] of 1 to 3
                            // gives index 0, and 4 to 6 gives index 1. With seven titles this
                            // expects progress[9] between 1 and 21.
                            rankIndex = (progress[9] - 1) / 3;
                            setSlotText((short) 9992, RANK_TITLES[rankIndex]);
                        }
                        resultStep = 3;
                        return;
                    }
                case 3:
                    if (messageTimer == 0) {
                        resultStep = 4;
                        return;
                    }
                    break;
                case 4:
                    inBattle = false;
                    changeScreen(12);
                    transitionTo(75);
                    break;
                default:
                    break;
            }
            return;
        }
        if (event == 3) {
            paintBattle();
        }
    }

    /**
     * Counts set bits by clearing the lowest one each pass, so the loop runs once per set bit.
     */
    private static int bitCount(int value) {
        int rest = value;
        int count = 0;
        while (rest != 0) {
            rest &= rest - 1;
            count++;
        }
        return count;
    }

    /**
     * Same bit count applied to the award flags in progress[14].
     */
    private static int countAwardBits() {
        int rest = progress[14];
        int count = 0;
        while (rest != 0) {
            rest &= rest - 1;
            count++;
        }
        return count;
    }

    private static void endBattle(int winner) {
        winnerSide = winner;
        openScreen(10);
        int practice = (gameFlags & 2) != 0 ? 1 : 0;
        // When practice is off and the player did not lose, the losing animation in step 0 is
        // skipped and results start directly at step 1. Outcome counters are only bumped outside
        // practice.
        if ((gameFlags & 2) == 0 && 1 - winner != playerSide) {
            resultStep = 1;
            if (practice == 0) {
                progress[7]++;
            }
        } else {
            resultStep = 0;
            centerCamera();
            if (practice == 0) {
                progress[8]++;
            }
        }
        startDelay(12);
    }

    private static void setSlotText(short slot, short textId) {
        copyPadded(textSlot(textId), textSlot(slot));
    }

    private static void setSlotString(short slot, String text) {
        // A null string is treated as empty, which clears the slot.
        if (text == null) {
            text = "";
        }
        copyPadded(text.getBytes(), textSlot(slot));
    }

    /** Copies source into target, filling the rest of target with zeros. */
    private static void copyPadded(byte[] source, byte[] target) {
        for (int index = 0; index < target.length; index++) {
            if (index < source.length) {
                target[index] = source[index];
            } else {
                target[index] = 0;
            }
        }
    }

    private static void updateSelectScreen(int event) {
        if (event == 2) {
            switch (selectionMode()) {
                case 0:
                    handleUnitSelection();
                    return;
                case 1:
                    // Confirmation is held back for 12 ticks after entering this mode.
                    if (stateTicks >= 12) {
                        confirmSelection();
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (event == 3) {
            paintBattle();
            return;
        }
        if (event == 5) {
            setPhase(3);
            selectedUnit = findSelectableUnit(activeSide);
            if (selectionMode() == 0) {
                focusUnit(selectedUnit);
                focusDelay = 2;
            }
            // Each side owns one byte of the masks, at bit activeSide*8. Side 1 sets bit 8.
            visitedMask |= selectedMask |= 1 << (activeSide << 3);
            return;
        }
        if (event == 4) {
            hoverIndex = -1;
        }
    }

    /**
     * Returns the first living unit that has not acted and whose type has selectable flag 1. If
     * none exists, the side's units are reset and the search is repeated. This recursion only ends
     * if the reset makes a unit eligible.
     */
    private static byte[] findSelectableUnit(int side) {
        byte count = unitCounts[side];
        for (int index = 0; index < count; index++) {
            byte[] unit;
            if ((unit = units[side][index])[5] > 0 && (unit[8] & 2) == 0 && unitTypeTable[unit[1] * 12 + 6] == 1) {
                return unit;
            }
        }
        resetUnits(side);
        return findSelectableUnit(side);
    }

    private static void showSubMenu() {
        openScreen(11);
    }

    private static void confirmSelection() {
        switch (selectionMode()) {
            case 0:
                applyUnitAction(1);
                return;
            case 1:
                applyUnitAction(0);
                break;
            default:
                break;
        }
    }

    private static void handleUnitSelection() {
        if (hasInput()) {
            int direction = 0;
            if (isKeyPressed(4352)) {
                direction = 1;
            } else if (isKeyPressed(1028)) {
                direction = -1;
            }
            // Cycle to the next unit that is alive, unused and selectable.
            do {
                // Adding the count before the modulo keeps the index non-negative when stepping
                // back from index 0. For example, with 5 units, 0 - 1 + 5 gives 4. With direction
                // 0 the current unit is kept if it is eligible. The loop never ends if no unit in
                // the side is eligible.
                int nextIndex = (selectedUnit[0] + direction + unitCounts[activeSide]) % unitCounts[activeSide];
                selectedUnit = units[activeSide][nextIndex];
            } while (selectedUnit[5] <= 0 || (selectedUnit[8] & 2) != 0 || unitTypeTable[selectedUnit[1] * 12 + 6] != 1);
            focusUnit(selectedUnit);
            focusDelay = 2;
            // In mode 10 only units of type 0 may be confirmed, and the end-turn key is ignored.
            if (isKeyPressed(393248) && (gameMode != 10 || selectedUnit[1] == 0)) {
                Sound.play(426);
                confirmSelection();
            } else if (isKeyPressed(1) && gameMode != 10) {
                Sound.play(425);
                endUnitTurn();
                if (viewedSide == activeSide) {
                    centerCamera();
                }
            }
            visitedMask |= selectedMask |= 1 << (activeSide << 3);
        }
        // focusDelay is set to 2 when focusing, so the unit sound plays on the second tick after a
        // focus change rather than immediately.
        if (--focusDelay == 0 && gameMode != 10) {
            playUnitSound(unitTypeTable[selectedUnit[1] * 12 + 2]);
        }
        if (viewedSide == activeSide) {
            placeCursorOnUnit(viewedSide, selectedUnit);
            drawMarker(1, 4, toScreenX(viewedSide, cursorCol), toScreenY(viewedSide, cursorRow));
        }
    }

    private static boolean isOptionEnabled(int option) {
        switch (option) {
            case 0:
                return true;
            case 1:
                if (sideStates[activeSide] == 6) {
                    return true;
                }
                return false;
            case 2:
                return true;
            default:
                return false;
        }
    }

    private static void applyUnitAction(int action) {
        switch (action) {
            case 0:
                skipUnit();
                break;
            case 1:
                activateUnit();
                break;
            default:
                break;
        }
        if ((gameFlags & 0x200) != 0) {
            // With flag 0x200 set, the unit is marked as used, and the selection loops then skip
            // it.
            selectedUnit[8] |= 2;
        }
    }

    private static void skipUnit() {
        endUnitTurn();
        if (viewedSide == activeSide) {
            centerCamera();
        }
    }

    public static void selectUnit(byte[] unit) {
        clearHighlights();
        if (rangeOverride == 0) {
            // Both ranges start from the side's base value unless an override is set. Type kinds 0
            // and 6 then force fixed ranges of 3 and 2.
            moveRange = moveRangeLeft = baseRange[activeSide];
        } else {
            moveRange = moveRangeLeft = rangeOverride;
        }
        selectedUnit = unit;
        if (unit == null) {
            selectedKind = -1;
        } else {
            selectedKind = unitTypeTable[selectedUnit[1] * 12 + 5];
            switch (selectedKind) {
                case 0:
                    moveRangeLeft = 3;
                    moveRange = 3;
                    break;
                case 6:
                    moveRangeLeft = 2;
                    moveRange = 2;
                    break;
                default:
                    break;
            }
        }
        // When the cursor is off the map it is recentred. Kind 4 is shifted one column left and
        // two rows up from the centre.
        if (!isInsideMap(cursorX, cursorY)) {
            cursorX = mapWidth >> 1;
            cursorY = mapHeight >> 1;
            if (selectedKind == 4) {
                cursorX--;
                cursorY -= 2;
            }
        }
        // Only the local player's own selections are sent to the link. A null unit is sent as
        // index -1.
        if (netLink != null && netLink.connection != null && activeSide == playerSide) {
            byte unitIndex = -1;
            if (unit != null) {
                unitIndex = unit[0];
            }
            netLink.send((byte) 4, unitIndex);
        }
    }

    private static void activateUnit() {
        selectUnit(selectedUnit);
        endUnitTurn();
        if (viewedSide == activeSide) {
            centerCamera();
        }
    }
}
