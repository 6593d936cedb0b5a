import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    public static char charTableA[], charTableB[], labelChars[], charTableE[], charTableF[], labelText[];
    public static int gameSeed = -1;
    public static int gameTicks = 0;
    public static Thread gameThread;
    public static Graphics graphics;
    public static boolean running = true;
    public static int nextState = -2;
    public static int frameCounter;
    public static int elapsed;
    public static int lastTick;
    public static int stateIndex;
    public static int[] flagsArray;
    public static int scrollX;
    public static int scrollY;
    public static Sprite[] hudSprites = new Sprite[3];
    public static int menuIndex;
    public static int menuCount;
    public static boolean dirty;
    public static int modeTimer;
    public static boolean dataLoaded;
    public static boolean paused;
    public static int hudMode;
    public static int selectX;
    public static int selectY;
    public static boolean gameOver;
    public static int[] achievementBits = null;
    public static int itemCount;
    public static int[] seedValues = {3141, 1337, 9138, 1174, 3719};
    public static int difficulty = -1;
    public static int newAchieve = -1;
    public static boolean showAchieve;
    public static boolean achieveFlag;
    public static boolean saveFlag;
    public static boolean resetNeeded;
    public static int flags;
    public static int currentIndex;
    public static int roundCount;
    public static int shotCount;
    public static int hitCount;
    public static int playerSide;
    public static int playerCharacter;
    public static int enemyLevel;
    public static int enemySide;
    public static int enemyCharacter;
    public static int bonusPoints;
    public static int bonusLevel;
    public static int currentLevel;
    public static byte[] unitCounts;
    public static int baseIndex = ((GameCanvas) null).playerSide;
    public static int tutorialStep;
    public static int[] typeCounts;
    public static short[] unitStats;
    public static int[] stageTable;
    public static short[][] animFrames2;
    public static short[][] levelData;
    public static short[][] levelSpriteRefs;
    public static int[] sheetWidths;
    public static int[] sheetHeights;
    public static int waitTicks;
    public static int pageBounds[];
    public static Sprite[][] unitSprites;
    public static int levelCount;
    public static int unlockedLevels;
    public static int selectedLevel;
    public static int animOffset;
    public static Sprite[] cachedSprites;
    public static int[] frameTable;
    public static int hintTimer;
    public static int cameraX;
    public static int cameraY;
    public static int bannerHeight;
    public static int cellSize;
    public static int dirtyMask;
    public static int redrawMask;
    public static boolean animating;
    public static int cameraX2;
    public static int cameraY2;
    public static byte[] candidateCells;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] cellCounts = new int[2];
    public static byte[][] cellFlags;
    public static int[] cellRowCount;
    public static int achievementMask;
    public static byte replayData[];
    public static boolean canAct;
    public static byte[][][] layerRows;
    public static byte[][][] layerFlags;
    public static int activeSide;
    public static int currentSide;
    public static byte[] reservedUnits;
    public static int drawFlagB;
    public static int cursorX3;
    public static int cursorY2;
    public static int attackMode;
    public static int cursorX4;
    public static int cursorY3;
    public static int[] healthY;
    public static int[] ammoZ;
    public static int currentItem = -1;
    // Ring buffer of 20 pending events.
    public static int[] eventX;
    public static int[] eventY;
    public static int queuedEvents;
    public static int activeEvent;
    public static byte[] cellBytesA, cellBytesB, cellBytesC;
    public static int cellCount;
    public static int cellWidth;
    public static int cellHeight;
    public static int bufferPos;
    public static boolean cellReady;
    public static boolean cellLocked;
    public static int animUnit;
    public static int animFrame2;
    public static byte[][] cellGrid;
    public static int drawPhase;
    public static int selectedUnit;
    public static boolean dragging;
    public static int activeOwner;
    public static int loadingPercent;
    public static int loadingStep;
    public static int scrollTileX;
    public static int loadingTimer;
    public static final byte dirX[] = {1, 0, -1, 0};
    public static final byte dirY[] = {0, -1, 0, 1};
    public static int queueHead = 0;
    public static int queueTail = -1;
    public static int frameCount;

    /**
     * Collects every cell that canMoveTo accepts and whose cellValue for this side is at most
     * zero, then picks one of them through nextRandom; with no candidate it falls back to
     * moveRandomly.
     */
    private static void pickRandomTile(int side) {
        int count = 0;
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (canMoveTo(i, j) &&
                        cellValue(side, i, j) <= 0) {
                    // Packs the cell into one byte: column in the high nibble, row in the low
                    // nibble, so only coordinates 0 to 15 survive; for example, column 3 and row 7
                    // pack to 0x37.
                    candidateCells[count++] =
                            (byte) ((i & 0xf) << 4 | j & 0xf);
                }
            }
        }
        if (count > 0) {
            int k = nextRandom(count);
            // Unpacks the nibbles written above; the mask after the shift stops a sign-extended
            // byte such as 0xF7 from producing a negative column.
            cursorX4 = candidateCells[k] >> 4 & 0xf;
            cursorY3 = candidateCells[k] & 0xf;
        } else {
            moveRandomly();
        }
    }

    private static void saveCamera() {
        placeCursor(1 - activeSide);
        healthY[activeSide] = cursorX3;
        ammoZ[activeSide] = cursorY2;
    }

    private static void playEffect(int effectId) {
        enqueueAndPump(0 + effectId, -1);
    }

    /**
     * Returns false at once unless flag 0x400 is set and the player side has at least one row.
     * Each of the 30 checks runs only while its bit in achievementBits[13] is still clear, so an
     * unlocked entry is never tested or announced again.
     */
    private static boolean unlockAchievements(boolean showMessage) {
        if ((flags & 0x400) == 0) {
            return false;
        }
        int i;
        if ((i = cellRowCount[playerSide]) <= 0) {
            return false;
        }
        byte rowStats;
        // Bits 3 to 7 of the last row byte hold a type number stored one higher, so a stored 1
        // gives type 0 and a stored 0 gives -1.
        int iBuild = (((rowStats = cellFlags[playerSide][i - 1]) & 0xf8) >> 3) - 1;
        int deltaN = countActiveUnits(playerSide) - reservedUnits[playerSide];
        int iTotal;
        int iNDelta = (iTotal = countActiveUnits(enemySide)) -
                reservedUnits[enemySide];
        // Integer percentage of flagged rows among the last i rows; for example, 7 of 9 gives 77.
        int matched = (countFlagged(playerSide, i) * 100) / i;
        int lastFlag = (rowStats & 4) != 0 ? 1 : 0;
        int playerRun = countLeftFlagStreak(playerSide);
        int enemyRun = countRightFlagStreak(playerSide);
        int scoreDiff =
                cellCounts[playerSide] - damageTotal(0);
        boolean unlocked = false;
        for (int j = 0; j < 30; j++) {
            int mask = 1 << j;
            if ((achievementBits[13] & mask) != 0) {
                continue;
            }
            int statsCond = 0;
            switch (j) {
                case 0:
                    statsCond = lastFlag;
                    break;
                case 1:
                    statsCond = (activeOwner == playerSide) &&
                            (currentIndex == 1) ? 1 : 0;
                    break;
                case 2:
                    statsCond = (i == 1) && ((rowStats & 2) != 0) ? 1 : 0;
                    break;
                case 3:
                    statsCond = playerRun >= 2 ? 1 : 0;
                    break;
                case 4:
                    statsCond = playerRun >= 4 ? 1 : 0;
                    break;
                case 5:
                    statsCond = playerRun >=
                            countActiveUnits(enemySide) ? 1 : 0;
                    break;
                case 6:
                    statsCond = enemyRun >= 5 ? 1 : 0;
                    break;
                case 7:
                    statsCond = enemyRun >= 10 ? 1 : 0;
                    break;
                case 8:
                    statsCond = enemyRun >= 15 ? 1 : 0;
                    break;
                case 9:
                    // This divides by cellCounts[activeSide], not by the player side's count that
                    // scoreDiff is built from; a zero count there throws ArithmeticException.
                    statsCond = (scoreDiff * 100) / cellCounts[activeSide] > 90
                            ? 1 : 0;
                    break;
                case 10:
                    statsCond = (activeOwner == playerSide) && (deltaN == 3)
                            ? 1 : 0;
                    break;
                case 11:
                    statsCond = (activeOwner == playerSide) && (deltaN == 2)
                            ? 1 : 0;
                    break;
                case 12:
                    statsCond = (activeOwner == playerSide) && (deltaN == 1)
                            ? 1 : 0;
                    break;
                case 13:
                    statsCond = (activeOwner == playerSide) && (deltaN == 0)
                            ? 1 : 0;
                    break;
                case 14:
                    statsCond = (activeOwner == playerSide) &&
                            (iNDelta > iTotal / 2) &&
                            (matched >= 60) && (matched < 80) ? 1 : 0;
                    break;
                case 15:
                    statsCond = (activeOwner == playerSide) &&
                            (iNDelta > iTotal / 2) &&
                            (matched >= 80) && (matched < 90) ? 1 : 0;
                    break;
                case 16:
                    statsCond = (activeOwner == playerSide) &&
                            (iNDelta > iTotal / 2) &&
                            (matched >= 90) ? 1 : 0;
                    break;
                case 17:
                    statsCond = (activeOwner == playerSide) &&
                            (currentIndex == 6) ? 1 : 0;
                    break;
                case 18:
                    statsCond = (activeOwner == playerSide) &&
                            (currentIndex == 12) ? 1 : 0;
                    break;
                case 19:
                    statsCond = (activeOwner == playerSide) &&
                            (currentIndex == 18) ? 1 : 0;
                    break;
                case 20:
                    if (iBuild == 0) {
                        statsCond = countTypeFlagged(playerSide, 0) == 4
                                ? 1 : 0;
                    }
                    break;
                case 21:
                    if (iBuild == 1) {
                        statsCond = countTypeFlagged(playerSide, 1) == 4
                                ? 1 : 0;
                    }
                    break;
                case 22:
                    if (iBuild == 2) {
                        statsCond = countTypeFlagged(playerSide, 2) == 2
                                ? 1 : 0;
                    }
                    break;
                case 23:
                    if (iBuild == 3) {
                        statsCond = countTypeFlagged(playerSide, 3) == 4
                                ? 1 : 0;
                    }
                    break;
                case 24:
                    if (iBuild == 4) {
                        statsCond = countTypeFlagged(playerSide, 4) == 4
                                ? 1 : 0;
                    }
                    break;
                case 25:
                    if (iBuild == 5) {
                        statsCond = countTypeFlagged(playerSide, 5) == 2
                                ? 1 : 0;
                    }
                    break;
                case 26:
                    if (iBuild == 6) {
                        statsCond = countTypeFlagged(playerSide, 6) == 2
                                ? 1 : 0;
                    }
                    break;
                case 27:
                    if (iBuild == 7) {
                        statsCond = countTypeMatch(playerSide, 7) == 4
                                ? 1 : 0;
                    }
                    break;
                case 28:
                    statsCond = (typeCounts[0] >= 1) &&
                            (typeCounts[1] >= 1) &&
                            (typeCounts[2] >= 1) &&
                            (typeCounts[3] >= 1) &&
                            (typeCounts[4] >= 1) &&
                            (typeCounts[5] >= 1) &&
                            (typeCounts[6] >= 1) &&
                            (typeCounts[7] >= 1) ? 1 : 0;
                    break;
                case 29:
                    statsCond = (typeCounts[0] >= 2) &&
                            (typeCounts[1] >= 2) &&
                            (typeCounts[2] >= 2) &&
                            (typeCounts[3] >= 2) &&
                            (typeCounts[4] >= 2) &&
                            (typeCounts[5] >= 2) &&
                            (typeCounts[6] >= 2) &&
                            (typeCounts[7] >= 2) ? 1 : 0;
                    break;
                default:
                    break;
            }
            if (statsCond != 0) {
                achievementMask |= mask;
                // achievementMask gathers every bit set so far and is ORed in whole, so bits
                // raised on earlier calls are written to achievementBits[13] again.
                achievementBits[13] |= achievementMask;
                if (showMessage) {
                    // The achievement index j is passed as the effect id, and enqueueEvent drops
                    // ids up to 30 unless achievementBits[3] is 1.
                    playEffect(j);
                }
                unlocked = true;
            }
        }
        return unlocked;
    }

    private static void advanceLevel() {
        if (currentLevel < 0) {
            return;
        }
        // With no active event the entry goes through the queue. Otherwise the current head slot
        // is overwritten and loaded at once, without moving the head or the count.
        if (activeEvent == -1) {
            enqueueAndPump(43, 438);
            return;
        }
        eventX[queueHead] = 43;
        eventY[queueHead] = 438;
        loadLevel(eventX[queueHead], eventY[queueHead]);
        setMode(2);
    }

    private static boolean processPendingAction() {
        if (drawFlagB == 1) {
            enqueueAndPump(levelSpriteRefs[currentLevel][1], 423);
            drawFlagB = 2;
            return true;
        }
        return false;
    }

    /**
     * Marks level i selected only when it is the current level, nothing is pending yet, and either
     * flag bit 2 is set or the active side is the player's; it also records i in the bitfield
     * achievementBits[14].
     */
    private static void markSelected(int i) {
        if ((currentLevel != i) || (drawFlagB != 0) ||
                (((flags & 2) == 0) && (activeSide != playerSide))) {
            return;
        }
        drawFlagB = 1;
        achievementBits[14] |= 1 << i;
    }

    /**
     * Walks back over the last count rows of a side; a count larger than the row count makes the
     * index go negative and throws.
     */
    private static int countFlagged(int side, int count) {
        int hits = 0;
        for (int i = cellRowCount[side] - 1; i >=
                cellRowCount[side] - count; i--) {
            if ((cellFlags[side][i] & 2) != 0) {
                hits++;
            }
        }
        return hits;
    }

    private static int countFlaggedForSide(int side, int count) {
        int hits = 0;
        for (int i = cellRowCount[side] - 1; i >=
                cellRowCount[side] - count; i--) {
            // Reads the active side's rows while the bounds come from the side argument, so the
            // two row counts must agree for the indexes to stay valid.
            if ((cellFlags[activeSide][i] & 1) != 0) {
                hits++;
            }
        }
        return hits;
    }

    private static int countTypeMatch(int side, int typeMask) {
        int withTypeMatch = 0;
        for (int i = cellRowCount[side] - 1; i >= 0; i--) {
            if ((((cellFlags[side][i] & 0xf8) >> 3) - 1) == typeMask) {
                withTypeMatch++;
            }
        }
        return withTypeMatch;
    }

    private static int countTypeFlagged(int side, int typeMask) {
        int withTypeFlag = 0;
        for (int i = cellRowCount[side] - 1; i >= 0; i--) {
            if (((((cellFlags[side][i] & 0xf8) >> 3) - 1) == typeMask) &&
                    ((cellFlags[side][i] & 2) != 0)) {
                withTypeFlag++;
            }
        }
        return withTypeFlag;
    }

    /**
     * Counts rows with bit 4 back from the newest row, stopping at the first row with bit 1; it
     * returns 0 when the newest row lacks bit 4. A side with no rows throws on the first read.
     */
    private static int countLeftFlagStreak(int side) {
        int total = cellRowCount[side];
        int last = (cellFlags[side][total - 1] & 4) != 0 ? 1 : 0;
        int score = 0;
        if (last != 0) {
            score = 1;
            for (int i = cellRowCount[side] - 2; i >= 0; i--) {
                if ((cellFlags[side][i] & 1) != 0) {
                    break;
                }
                if ((cellFlags[side][i] & 4) != 0) {
                    score++;
                }
            }
        }
        return score;
    }

    /**
     * Same streak rule as countLeftFlagStreak, but it counts bit 2.
     */
    private static int countRightFlagStreak(int side) {
        int total = cellRowCount[side];
        int last = (cellFlags[side][total - 1] & 2) != 0 ? 1 : 0;
        int score = 0;
        if (last != 0) {
            score = 1;
            for (int i = cellRowCount[side] - 2; i >= 0; i--) {
                if ((cellFlags[side][i] & 1) != 0) {
                    break;
                }
                if ((cellFlags[side][i] & 2) != 0) {
                    score++;
                }
            }
        }
        return score;
    }

    private static int computeRatio(int side, int factor) {
        int total = 0;
        int count = 0;
        for (int i = 0; i < unitCounts[side]; i++) {
            byte row[] = layerRows[side][i];
            // unitStats holds 12 shorts per unit type; slot 6 equal to 1 marks an active unit and
            // slot 3 gives its cell count.
            if (unitStats[row[1] * 12 + 6] == 1) {
                short size = unitStats[row[1] * 12 + 3];
                total += size;
                byte rowFlags[] =
                        layerFlags[side][row[0]];
                for (int j = 0; j < size; j++) {
                    if (rowFlags[j] > 0) {
                        count++;
                    }
                }
            }
        }
        // Scales the share of positive cells to factor, for example 3 of 12 with factor 100 gives
        // 25; it throws when no active unit adds any size.
        return (count * factor) / total;
    }

    private static int getDirection(int target) {
        int last = cellRowCount[activeSide] - 1;
        // A side with no rows reads as unflagged instead of indexing at -1.
        int flag = last == -1 ? 0 :
                ((cellFlags[activeSide][last] & 2) != 0 ? 1 : 0);
        if (target == activeSide) {
            return flag != 0 ? 3 : 4;
        }
        return flag != 0 ? 0 : 4;
    }

    private static int countActiveUnits(int side) {
        int count = 0;
        for (int i = 0; i < unitCounts[side]; i++) {
            if (unitStats[layerRows[side]
                    [i][1] *
                    12 + 6] ==
                    1) {
                count++;
            }
        }
        return count;
    }

    private static void setPhase(int phase) {
        animUnit = phase;
        animFrame2 = 0;
        loadPhaseData();
    }

    private static void updatePhase() {
        switch (tutorialStep) {
            case 0:
                if (achievementBits[4] == 2) {
                    setPhase(62);
                } else {
                    setPhase(61);
                }
                return;
            case 1:
                setPhase(63);
                return;
            case 2:
                setPhase(64);
                return;
            case 3:
                setPhase(65);
                return;
            case 4:
                setPhase(66);
                return;
            case 5:
                setPhase(67);
                return;
            case 6:
                setPhase(68);
                return;
            case 7:
                setPhase(69);
                return;
            case 9:
                setPhase(70);
                return;
            case 10:
                setPhase(71);
                return;
            case 11:
                setPhase(72);
                return;
            default:
                return;
        }
    }

    private static void nextPhase() {
        tutorialStep++;
        updatePhase();
    }

    private static void loadPhaseData() {
        int frame = animFrame2;
        if (tutorialStep == 65535) {
        }
        // Each group of 36 frames takes one pair of entries: the speaker code, then the tile id.
        // Frame 80, for example, selects pair 2, which starts at index 4.
        int i1 = frame / 36 << 1;
        int j1 = animFrames2[animUnit][i1];
        // With flag bit 8 set and the enemy acting, the speaker codes are read the other way
        // round, so code 1 means the player and not code 0.
        if (((flags & 0x08) != 0) && (activeSide == enemySide)) {
            j1 = j1 == 1 ? playerSide : enemySide;
        } else {
            j1 = j1 == 0 ? playerSide : enemySide;
        }
        byte abyte1[] =
                formatMessage(getTile(animFrames2[animUnit][i1 + 1]));
        cellGrid[j1] = abyte1;
        hudSprites[0].setText(abyte1, 198, true);
        // Each side owns 8 bits of the redraw masks, and value 6 sets bits 1 and 2 of that byte;
        // side 1 gives 0x600.
        dirtyMask |= redrawMask |= 6 << (j1 << 3);
    }

    private static void enqueueEvent(int id, int value) {
        // Ids up to 30 are dropped unless achievementBits[3] is 1.
        if (id <= 30) {
            if (achievementBits[3] != 1) {
                return;
            }
        }
        // The tail starts at -1, so the first entry lands in slot 0. Nothing guards against 20 or
        // more pending entries, which would overwrite unread slots.
        queueTail = (queueTail + 1) % 20;
        eventX[queueTail] = id;
        eventY[queueTail] = value;
        queuedEvents++;
    }

    private static void enqueueAndPump(int id, int value) {
        enqueueEvent(id, value);
        pumpQueue();
    }

    private static void pumpQueue() {
        // Only one event is shown at a time; the next one is taken from the queue only after
        // activeEvent goes back to -1.
        if ((activeEvent == -1) && (queuedEvents > 0)) {
            dequeueEvent();
        }
    }

    private static void dequeueEvent() {
        // setMode must run after loadLevel because setMode forces mode 2 whenever an event is
        // active.
        loadLevel(eventX[queueHead], eventY[queueHead]);
        queuedEvents--;
        queueHead = (queueHead + 1) % 20;
        setMode(2);
    }

    private static void clearQueue() {
        for (int i = 0; i < 20; i++) {
            eventX[i] = -1;
            eventY[i] = -1;
        }
        queueHead = 0;
        queueTail = -1;
        queuedEvents = 0;
    }

    private static void loadLevel(int levelIndex, int sfxId) {
        int previousLevel = activeEvent;
        int previousCell = cellCount;
        activeEvent = levelIndex;
        // The first event starts its cell animation from 0. When it replaces a running event it
        // starts at 6 and is locked.
        if (previousLevel == -1) {
            cellCount = 0;
        } else {
            cellCount = 6;
            cellLocked = true;
        }
        cellWidth = 96;
        cellHeight = 180;
        cellBytesA = levelData[activeEvent][0] == -1 ? null :
                formatMessage(getTile(levelData[activeEvent][0]));
        cellBytesB = levelData[activeEvent][1] == -1 ? null :
                formatMessage(getTile(levelData[activeEvent][1]));
        cellBytesC = levelData[activeEvent][2] == -1 ? null :
                formatMessage(getTile(levelData[activeEvent][2]));
        // Column 3 of the level entry selects a layout: 4 takes its text from the current level's
        // sprite ref, 8 uses a fixed large size, 5 and 6 size the box around a character sprite,
        // and 2 only locks it.
        if (levelData[activeEvent][3] == 4) {
            cellBytesC = getTile(levelSpriteRefs[currentLevel][0]);
        } else if (levelData[activeEvent][3] == 8) {
            cellHeight = 321;
            cellWidth = 43200;
        } else if ((levelData[activeEvent][3] == 5) ||
                (levelData[activeEvent][3] == 6)) {
            int boardY = levelData[activeEvent][3] == 5 ?
                    playerSide : activeOwner;
            int scoreBonus = boardY == playerSide ?
                    playerCharacter : enemyCharacter;
            int creditBonus = levelData[activeEvent][3] == 6 ?
                    (activeOwner == playerSide ?
                            playerCharacter : enemyCharacter) : 0;
            Sprite sprite =
                    getSpriteFor(levelData[activeEvent], activeSide == playerSide ? playerCharacter : enemyCharacter);
            sprite.setOrigin(scoreBonus, creditBonus);
            sprite.boardY = scoreBonus;
            cellWidth = 6 + sprite.measure(creditBonus) + 6;
            cellHeight = 141;
        } else if (levelData[activeEvent][3] == 2) {
            cellLocked = true;
        }
        if (cellBytesC != null) {
            hudSprites[0].setText(cellBytesC, 236, true);
        }
        // The sound plays only when nothing was showing or the previous event had already started
        // animating, and only when sfxId is not -1.
        if (((previousLevel == -1) || (previousCell > 0)) && (sfxId != -1)) {
            SoundPlayer.play(sfxId);
        }
        // Centres the box vertically on a 320-pixel screen; for example, height 180 gives 160 - 90
        // - 1 = 69.
        bufferPos = 160 - (cellHeight >> 1) - 1;
        cellReady = false;
    }

    private static Sprite getSpriteFor(short entryBytes[], int index) {
        // Used only for layout types 5 and 6, which map to rows 1 and 2 of frameTable. Each row is
        // 17 ints wide, and the character index is added from slot 15.
        int i1 = 1 + (entryBytes[3] - 5);
        int j1 = frameTable[i1 * 17 + 15 + index] - animOffset;
        return cachedSprites[j1];
    }

    private static void setMode(int i) {
        // While the player can act outside a replay, every mode except 4 is turned into 4. Any
        // active event then overrides that with 2.
        if (canAct && (i != 4) && (replayData == null)) {
            i = 4;
            dirty = true;
        }
        if (activeEvent != -1) {
            i = 2;
            dirty = true;
        }
        hudMode = i;
        switch (i) {
            case 1:
                setHudState(4364, 4354);
                return;
            case 2:
                if ((flags & 4) != 0) {
                    setHudState(4364, -1);
                } else {
                    setHudState(4364, 4387);
                }
                return;
            case 3:
                setHudState(4364, 4385);
                return;
            case 4:
                setHudState(4364, 4387);
                return;
            case 5:
                setHudState(4364, -1);
                return;
            default:
                if ((activeEvent == -1) ||
                        (cellCount >= cellWidth - 1)) {
                    if ((attackMode == 0) &&
                            (((flagsArray[stateIndex] & 0x7fffffff) == 4) || ((flagsArray[stateIndex] & 0x7fffffff) == 3))) {
                        if ((currentSide == activeSide) &&
                                ((flagsArray[stateIndex] & 0x7fffffff) == 4)) {
                            setHudState(4364, 4381);
                        } else {
                            setHudState(4364, 4385);
                        }
                    } else {
                        setHudState(4364, -1);
                    }
                }
                return;
        }
    }

    private static Sprite loadSprite(int id) {
        return loadSpriteOptional(id, true);
    }

    private static Sprite loadSpriteOptional(int id, boolean check) {
        return loadSpriteFromResource(id, 0, check);
    }

    private static Sprite createSprite(byte data[], int param, boolean check) {
        Sprite sprite = new Sprite();
        sprite.loadData(data, 0);
        if (check) {
            sprite.applyPalette(param, 0, -1, -1);
            sprite.palette = null;
        }
        sprite.boardY = param;
        return sprite;
    }

    private static Sprite loadSpriteFromResource(int id, int param, boolean check) {
        Sprite sprite = new Sprite();
        try {
            InputStream handle = openPackEntryStream(id);
            sprite.loadStream(handle, 0, frameCount);
            handle.close();
            // Collects garbage after each stream load to free memory before the next sprite. Any
            // failure while loading returns null, so callers must check for it.
            System.gc();
            if (check) {
                sprite.applyPalette(param, 0, -1, -1);
                sprite.palette = null;
            }
            sprite.boardY = param;
        } catch (Exception e) {
            sprite = null;
        }
        System.gc();
        return sprite;
    }

    private static void clipToMap() {
        graphics.setClip(0, bannerHeight, 240, cellSize);
    }

    private static void clipToTop() {
        graphics.setClip(0, 0, 240, bannerHeight);
    }

    private static void clipToBottom() {
        int startY = bannerHeight + cellSize;
        graphics.setClip(0, startY, 240, 29);
    }

    private static void resetClip() {
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Isometric projection with 32x16 tiles; for example, tile (2,1) gives screen offset (48, -8).
     */
    private static void setIsoOrigin(int isoX, int isoY) {
        cursorX3 = 16 * isoX + 16 * isoY;
        cursorY2 = -8 * isoX + 8 * isoY;
    }

    private static void setIsoOriginOffset(int mapType, int isoX, int isoY) {
        setIsoOrigin(isoX, isoY);
        cursorX3 += pageBounds[(mapType << 1) + 0];
        cursorY2 += pageBounds[(mapType << 1) + 1];
    }

    private static void setScreenOrigin(int screenX, int screenY) {
        // Converts world coordinates to the screen so the camera point, offset by 3, lands at x
        // 120 and at the middle of the map area.
        cursorX3 = (screenX - (cameraX + cameraX2 + 3)) + 120;
        cursorY2 = (screenY - (cameraY + cameraY2 + 3)) + bannerHeight +
                (cellSize >> 1);
    }

    private static void screenToIso(int mapType, int screenX, int screenY) {
        // Inverse of the projection above for one page. Integer division truncates toward zero, so
        // points left of or above the page origin round the wrong way.
        cursorX3 = ((screenX - pageBounds[(mapType << 1) + 0]) / 16 -
                (screenY - pageBounds[(mapType << 1) + 1]) / 8) / 2;
        cursorY2 = ((screenY - pageBounds[(mapType << 1) + 1]) / 8) +
                cursorX3;
    }


    private static void drawSpriteAtIso(
            Sprite sprite,
            int frame,
            int mapType,
            int isoX,
            int isoY) {
        setIsoOriginOffset(mapType, isoX, isoY);
        drawSpriteAtScreen(sprite, frame, cursorX3, cursorY2);
    }

    private static void drawSpriteAtScreen(
            Sprite sprite,
            int frame,
            int screenX,
            int screenY) {
        setScreenOrigin(screenX, screenY);
        drawSprite(sprite, frame, cursorX3, cursorY2);
    }

    private static void drawSprite(Sprite sprite, int frame, int screenX, int screenY) {
        sprite.paint(graphics, frame, screenX, screenY, 0, 0, 0);
    }


    private static void drawSpriteFrame(
            Sprite sprite,
            int frame,
            int col,
            int row,
            int frameId) {
        sprite.paintPart(graphics, frame, col, row, frameId, 0, 0, 0);
    }

    private static void drawSpriteTiled(
            Sprite sprite,
            int fixedX,
            int frame,
            int mapType,
            int isoX,
            int isoY) {
        setIsoOriginOffset(mapType, isoX, isoY);
        setScreenOrigin(cursorX3, cursorY2);
        sprite.paintPart(graphics, fixedX, frame, cursorX3, cursorY2, 0, 0, 0);
    }

    private static void drawSpriteAbsolute(
            Sprite sprite,
            int fixedX,
            int frame,
            int screenX,
            int screenY) {
        setScreenOrigin(screenX, screenY);
        sprite.paintPart(graphics, fixedX, frame, cursorX3, cursorY2, 0, 0, 0);
    }

    private static void setOffsetForDirection(int dir) {
        setIsoOrigin(dirX[dir], dirY[dir]);
    }


    /**
     * The painting order sets the overlap: lower layers, movers and tiles first, then markers and
     * effects on top. Side 1 is painted before side 0 in each pass.
     */
    private static void drawWorld() {
        drawPhase = 0;
        if (!paused) {
            tickSpawnQueue();
        }
        clipToMap();
        // The map is drawn shifted down by the banner height plus 4. The closing translate must
        // undo exactly this so the HUD draws in screen space.
        graphics.translate(0, bannerHeight + 4);
        updateCamera2();
        paintLayerA(1);
        paintLayerA(0);
        updateMovers(2);
        markTiles(false, 1);
        markTiles(false, 0);
        paintFrame();
        updateMovers(1);
        drawSelectionMarks();
        // While a unit is being held in state 3, layer B is left out here because drawFrame paints
        // it again over the held unit.
        if (((flagsArray[stateIndex] & 0x7fffffff) != 3) ||
                (selectedUnit == -1) || dragging) {
            if (currentSide == 1) {
                paintLayerB(1);
            } else {
                paintLayerB(0);
            }
        }
        drawMoveMarkers();
        markTiles(true, 1);
        markTiles(true, 0);
        paintLayerC(1);
        paintLayerC(0);
        if (!paused) {
            updateEffects();
        }
        drawEffects();
        updateTargeting();


        updateMovers(0);
        graphics.translate(0, - (bannerHeight + 4));
    }

    private static void drawFrame() {
        // The world is repainted only when no event box is open or the box has almost finished
        // opening; resetNeeded forces one repaint.
        boolean redraw = (activeEvent == -1) || (cellCount >= cellWidth - 6);
        if (redraw || resetNeeded) {
            drawWorld();
            resetNeeded = false;
        }

        if (((flagsArray[stateIndex] & 0x7fffffff) == 3) &&
                (selectedUnit != -1) && !dragging) {
            byte rowData[] =
                    layerRows[activeSide][selectedUnit];
            if (unitSprites[activeSide][rowData[1]] != null) {
                graphics.translate(0, bannerHeight + 4);
                paintUnitBase(activeSide, rowData);
                paintLayerB(activeSide);
                paintEntity(activeSide, rowData);
                graphics.translate(0, - (bannerHeight + 4));
            }
        }


        if (canAct && (replayData == null)) {
            resetClip();
            if (redraw) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, bannerHeight);
                graphics.fillRect(0, bannerHeight + cellSize, 240, 29);
                // (frameCounter & 4) is either 0 or 4, so this blinks the prompt on for 4 frames
                // and off for 4.
                if (!paused && ((frameCounter & 4) < 2)) {
                    hudSprites[2].boardY = 1;
                    hudSprites[2].drawText(
                            graphics,
                            getTile(12032),
                            238,
                            33,
                            10);
                }
            }
            updateTurnPanel();
            // Marks every region dirty so the next normal render repaints everything after the
            // input overlay.
            redrawMask = 65535;
            dirtyMask = 65535;
            return;
        }
        renderFrame();
    }

    private static void updateCamera2() {
        // Camera tile under the screen centre, with 32x16 tiles and the centre at (120, 160).
        int camX = ((cameraX + cameraX2 + 3) - 120) / 32;
        int camY = ((cameraY + cameraY2 + 3) - 160) / 16;
        if (animating) {
            refreshViewport(camX, camY);
            animating = false;
        }
        drawBackground();
    }

    private static void resetCamera() {
        // Whole-tile scroll derived from the loading offsets; animating makes the next
        // updateCamera2 rebuild the viewport.
        scrollTileX = -loadingPercent / 32;
        loadingTimer = -loadingStep / 16;
        animating = true;
    }
}
