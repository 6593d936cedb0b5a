import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static char[] fontChars;
    public static char[] smallFontChars;
    public static char[] boldFontChars;
    public static int lastEventId;
    public static char[] digitChars;
    public static char[] symbolChars;
    public static char[] extraChars;
    public static short[] specialGlyphs = {8473, 8452, 8466, 8451};
    public static int[] colorTable;
    public static int selectedOption = -1;
    public static byte fontStyle = 0;
    public static byte lineSpacing = 7;
    public static byte textAlign = 0;
    public static int charSpacing = 8;
    public static String[] strings;
    public static GloftNBCO midlet;
    public static GameCanvas instance;
    public static int currentScreen = -2;
    public static int frameCounter;
    public static int randomSeed;
    public static int altRandomSeed;
    public static Connection connection = null;
    public static int commandIndex;
    public static int[] commands;
    public static int[] commandLabels;
    public static int commandCount;
    public static int[] menuItems;
    public static int menuSelection;
    public static int menuFirstVisible;
    public static int menuLeft;
    public static int menuTop;
    public static int menuWidth;
    public static int menuHeight;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean paused;
    public static byte[] formatBuffer;
    public static int gameType;
    public static int difficulty;
    public static int scoreLeft;
    public static int scoreRight;
    public static int shotsFired;
    public static int shotsHit;
    public static int[] settings = null;
    public static int turnNumber;
    public static int roundNumber;
    public static int gameRules;
    public static short levelId;
    public static int gameState;
    public static int nextState;
    public static int stateTimer;
    public static int playerSide;
    public static int resultCode;
    public static int resultTimer;
    public static int opponentSide;
    public static int bonusPoints;
    public static int fixedActions;
    public static int totalScore;
    public static byte[][] fleetTypes;
    public static byte[] fleetSizes;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static short[] shipStats;
    public static int[] scores;
    public static byte[] mapData;
    public static int mapId;
    public static int[] boardOrigins;
    public static int boardSpacing;
    public static int viewOffsetX;
    public static int introStep;
    public static int cameraX;
    public static int cameraY;
    public static int cameraOffsetY;
    public static int viewHeight;
    public static int dirtyFlags;
    public static int pendingDirtyFlags;
    public static boolean cameraMoving;
    public static byte[][][] fleetLayouts;
    public static byte[][] cellMaps;
    public static int boardWidth;
    public static int boardHeight;
    public static int[] turnCounts;
    public static byte[] targetShip;
    public static boolean turnStarted;
    public static byte[] replayData;
    public static byte[] replayX;
    public static byte[] replayY;
    public static int replayLength;
    public static boolean replayMode;
    public static byte[][][] fleets;
    public static byte[][][] segmentHealth;
    public static byte[][][] segmentStates;
    public static int currentSide;
    public static int cursorSide;
    public static int actionsLeft;
    public static int actionsPerTurn;
    public static byte[] sideActions;
    public static byte[] attackPattern;
    public static int specialAttack;
    public static int posX;
    public static int posY;
    public static int controlMode;
    public static boolean specialCancelled;
    public static int cursorX;
    public static int cursorY;
    public static boolean cursorValid;
    public static int[] targetX;
    public static int[] targetY;
    public static byte[] hoveredShip;
    public static byte[] hoveredShipName;
    public static int[] specialCharge;
    public static int shotResult;
    public static int lastHitX;
    public static int lastHitY;
    public static int[] lastShotX;
    public static int[] lastShotY;
    public static boolean shotPending;
    public static int pendingShotX;
    public static int pendingShotY;
    public static int animFrame;
    public static int animTimer;
    public static int animStep;
    public static int effectTimer;
    public static int effectFrame;
    public static int selectedMenuItem;
    public static byte[][] texts;
    public static int raidCount;
    public static boolean raidPending;
    public static int targetCount;
    public static boolean fireSpreadPending;
    public static int movingShipIndex;
    public static final byte[] DIR_X = {1, 0, -1, 0};
    public static final byte[] DIR_Y = {0, -1, 0, 1};
    // Key masks per layout: four move directions followed by their alternative keys.
    public static final int[][] KEY_LAYOUTS = {{64, 4, 16, 256, 8192, 1024, 2048, 4096},
            {4, 16, 256, 64, 1024, 2048, 4096, 8192}, {8, 2, 128, 512, 8192, 1024, 2048, 4096}};
    public static int pendingCursorX;
    public static int pendingCursorY;
    public static boolean remoteFirePending;
    public static boolean resultShown = false;

    // Routes a menu callback id to its handler.
    private static void runCallback(int callbackId, int reserved, int value) {
        switch (callbackId) {
            case 0:
                onStartGame(value);
                return;
            case 1:
                onResumeGame(value);
                return;
            case 2:
                onOptions(value);
                return;
            case 3:
                onToggleSound(value);
                return;
            case 4:
                onHelp(value);
                return;
            case 5:
                onAbout(value);
                return;
            case 6:
                onExitRequest(value);
                return;
            case 8:
                onRestart(value);
                return;
            case 9:
                onMainMenu(value);
                return;
            case 10:
                onSurrender(value);
                return;
            case 11:
                onLanguage(value);
                return;
            case 12:
                onSaveGame(value);
                break;
            default:
                break;
        }
    }

    // Linear congruential generator.
    private static int nextRandom(int bound) {
        randomSeed = 1664525 * randomSeed + 1013904223;
        return (randomSeed >>> 16) % bound;
    }

    /**
     * Both ends are inclusive. For example, min 2 and max 5 call nextRandom(4), which gives 0..3,
     * and the result is 2..5.
     */
    private static int randomRange(int min, int max) {
        return nextRandom(max + 1 - min) + min;
    }

    // Second generator with its own seed.
    private static int nextAltRandom(int bound) {
        altRandomSeed = 1664525 * altRandomSeed + 1013904223;
        return (altRandomSeed >>> 16) % bound;
    }

    private static int altRandomRange(int min, int max) {
        return nextAltRandom(max + 1 - min) + min;
    }

    // Expands %c (cursor cell), %l, %o, %s (target ship name) and %t (last shot cell); "%%" gives '%'.
    // Each inserted value is wrapped in 1,0 marker bytes.
    private static byte[] formatText(byte[] text) {
        int length = 0;
        int expanded = 0;
        for (int pos = 0; pos < text.length; pos++) {
            byte ch;
            if ((ch = text[pos]) == 37) {
                pos++;
                ch = text[pos];
                expanded = 1;
                if (ch != 37) {
                    formatBuffer[length++] = 1;
                    formatBuffer[length++] = 0;
                    switch (ch) {
                        case 99:
                            // Cell label is a row letter, a dash and a 1-based column. For
                            // example, cursorY 2 and cursorX 9 give "C-10": 'C', '-', then '1'
                            // because x >= 9, then (9 + 1) % 10 = 0, giving '0'.
                            formatBuffer[length++] = (byte) (65 + cursorY);
                            formatBuffer[length++] = 45;
                            if (cursorX >= 9) {
                                formatBuffer[length++] = 49;
                            }
                            formatBuffer[length++] = (byte) (48 + (cursorX + 1) % 10);
                            break;
                        case 108:
                            formatBuffer[length++] = (byte) (48 + sideActions[playerSide]);
                            break;
                        case 111:
                            formatBuffer[length++] = (byte) (48 + sideActions[opponentSide]);
                            break;
                        case 115:
                            if (targetShip != null) {
                                // The ship type indexes shipStats, which has 12 shorts per type.
                                // Entry 0 is the text id of the type's name.
                                byte[] name = getText(shipStats[targetShip[1] * 12 + 0]);
                                for (int index = 0; index < name.length; index++) {
                                    formatBuffer[length++] = name[index];
                                }
                            }
                            break;
                        case 116:
                            formatBuffer[length++] = (byte) (65 + lastShotY[currentSide]);
                            formatBuffer[length++] = 45;
                            if (lastShotX[currentSide] >= 9) {
                                formatBuffer[length++] = 49;
                            }
                            formatBuffer[length++] = (byte) (48 + (lastShotX[currentSide] + 1) % 10);
                            break;
                        default:
                            break;
                    }
                    formatBuffer[length++] = 1;
                    formatBuffer[length++] = 0;
                    continue;
                }
            }
            formatBuffer[length++] = ch;
        }
        // Without any '%' the caller's own array comes back, so callers must not modify the result
        // in place.
        if (expanded != 0) {
            byte[] result = new byte[length];
            System.arraycopy(formatBuffer, 0, result, 0, result.length);
            return result;
        }
        return text;
    }

    private static void clearCellMaps() {
        for (int side = 0; side < cellMaps.length; side++) {
            for (int cell = 0; cell < cellMaps[side].length; cell++) {
                cellMaps[side][cell] = -1;
            }
        }
    }

    // Ship record: [0] slot, [1] type, [2] x, [3] y, [4] direction, [5] state, [6] type stat 4, [8] flags.
    private static void initShip(int side, int slot) {
        // The stat index 12 * type + k is used everywhere. Entry 3 is the ship length in segments.
        byte[] ship;
        (ship = fleets[side][slot])[0] = (byte) slot;
        ship[1] = fleetTypes[side][slot];
        ship[2] = 0;
        ship[3] = 0;
        ship[4] = 0;
        ship[6] = (byte) shipStats[ship[1] * 12 + 4];
        // A state of -5 keeps the ship out of findShipAt, which only sees ships with state >= -3,
        // until the state is raised.
        ship[5] = -5;
        ship[7] = 0;
        ship[8] = 0;
        ship[9] = 0;
        ship[10] = 0;
        short shipLength = shipStats[ship[1] * 12 + 3];
        for (int segment = 0; segment < shipLength; segment++) {
            // Only the first `length` segments are reset, so arrays for longer types keep their
            // old values past that point.
            segmentStates[side][ship[0]][segment] = 0;
            segmentHealth[side][ship[0]][segment] = 100;
        }
        if (ship[1] == 16 || ship[1] == 8 || ship[1] == 10 || ship[1] == 9 || ship[1] == 17 || ship[1] == 18 || ship[1] == 12
                || ship[1] == 11) {
            // Flag bit 1 marks these types. hoverShip shows ships with this bit, and
            // pickRandomShipWithFlag can select only them.
            ship[8] |= 1;
        }
    }

    private static boolean isSpecialType(byte[] ship) {
        switch (ship[1]) {
            case 19:
            case 20:
            case 21:
            case 22:
                return true;
            default:
                return false;
        }
    }

    private static void enterInitialState() {
        introStep = 1;
        changeState(0, true);
    }

    private static boolean isActionCommand() {
        // The top bit of a command entry is masked off before the id is compared.
        int command = commands[commandIndex] & 0x7fffffff;
        if (3 <= command && command <= 12) {
            return true;
        }
        return false;
    }

    private static boolean isGameStateActive() {
        if (gameState >= 0 && gameState < 19) {
            return true;
        }
        return false;
    }

    private static void enterResultState() {
        resultShown = true;
        changeState(1, true);
        refreshScreen();
    }

    private static void updateTurn() {
        updateControl();
        moveCameraToCursor();
    }

    // Returns the index of the ship segment lying on the given cell, or -1.
    private static int getSegmentIndex(byte[] ship, int x, int y) {
        int cellX = ship[2];
        int cellY = ship[3];
        byte stepX = DIR_X[ship[4]];
        byte stepY = DIR_Y[ship[4]];
        short shipLength = shipStats[ship[1] * 12 + 3];
        for (int segment = 0; segment < shipLength; segment++) {
            if (x == cellX && y == cellY) {
                return segment;
            }
            cellX += stepX;
            cellY += stepY;
        }
        return -1;
    }

    private static byte[] findShipAt(int side, int x, int y) {
        byte[][] fleet = fleets[side];
        byte count = fleetSizes[side];
        for (int slot = 0; slot < count; slot++) {
            byte[] ship;
            // Ships below state -3 are ignored, so placed but inactive ships cannot be found or
            // hit.
            if ((ship = fleet[slot])[5] >= -3 && getSegmentIndex(ship, x, y) != -1) {
                return ship;
            }
        }
        return null;
    }

    // Stores the screen position of the ship's middle in posX/posY.
    private static void computeShipCenter(int side, byte[] ship) {
        computeCellPosition(side, ship[2], ship[3]);
        int startX = posX + 16;
        int startY = posY;
        computeCellPosition(side, ship[2] + DIR_X[ship[4]] * (shipStats[ship[1] * 12 + 3] - 1), ship[3] + DIR_Y[ship[4]] * (shipStats[ship[1] * 12 + 3] - 1));
        int endX = posX + 16;
        int endY = posY;
        posX = (startX + endX) / 2;
        posY = (startY + endY) / 2;
    }

    private static void handlePlayerInput() {
        int deltaX = 0;
        int deltaY = 0;
        if (isInputAllowed()) {
            // Command keys take priority; when they are pressed, no cursor movement happens this
            // frame.
            if (isKeyPressed(393248)) {
                handleCommand();
                return;
            }
            if (isKeyPressed(1)) {
                // Bit 0x100 enables specials and bit 0x80 blocks them. A special is only available
                // with a full charge of 6, which is the same cap used in resetShipFlags.
                if ((gameRules & 0x100) != 0 && (gameRules & 0x80) == 0 && specialCharge[currentSide] == 6) {
                    if (specialAttack == -1) {
                        SoundManager.play(426);
                        armSpecialAttack();
                        if (tutorialStep == 9) {
                            nextTutorialStep();
                            return;
                        }
                    } else if (tutorialStep != 10) {
                        setSelection(null);
                        specialCancelled = true;
                        selectedMenuItem = -1;
                        SoundManager.play(425);
                        showHint(0);
                        return;
                    }
                }
            } else if (tutorialStep != 6) {
                // settings[4] selects one of the KEY_LAYOUTS rows and must be 0..2. Each direction
                // accepts its primary mask or its alternative mask.
                if (isKeyPressed(KEY_LAYOUTS[settings[4]][0] | KEY_LAYOUTS[settings[4]][4])) {
                    SoundManager.play(429);
                    deltaX = 1;
                } else if (isKeyPressed(KEY_LAYOUTS[settings[4]][1] | KEY_LAYOUTS[settings[4]][5])) {
                    SoundManager.play(429);
                    deltaY = -1;
                } else if (isKeyPressed(KEY_LAYOUTS[settings[4]][2] | KEY_LAYOUTS[settings[4]][6])) {
                    SoundManager.play(429);
                    deltaX = -1;
                } else if (isKeyPressed(KEY_LAYOUTS[settings[4]][3] | KEY_LAYOUTS[settings[4]][7])) {
                    SoundManager.play(429);
                    deltaY = 1;
                }
                int newX = cursorX + deltaX;
                int newY = cursorY + deltaY;
                // Moves that leave the grid are dropped whole, so the cursor never leaves the
                // board.
                if (isInsideGrid(newX, newY)) {
                    cursorX = newX;
                    cursorY = newY;
                    if (deltaX != 0 || deltaY != 0) {
                        if (tutorialStep == 0) {
                            nextTutorialStep();
                        }
                        if (tutorialStep == 5 && cursorX == lastShotX[currentSide] && cursorY == lastShotY[currentSide]) {
                            nextTutorialStep();
                        }
                    }
                    // The cursor is mirrored to the peer only while aiming at the opponent's
                    // board.
                    if (connection != null && connection.peer != null && cursorSide == 1 - currentSide) {
                        connection.sendCursor(cursorX, cursorY);
                    }
                    // Hover tracking is skipped while a ship is being moved.
                    if (movingShipIndex == -1) {
                        byte[] ship = findShipAt(cursorSide, cursorX, cursorY);
                        if (gameType == 1 && lastEventId == 65535) {
                            showHint(0);
                        }
                        if (ship != null) {
                            hoverShip(ship);
                        } else {
                            clearHoveredShip();
                        }
                    }
                    cursorValid = canTargetCell(cursorX, cursorY);
                }
            }
        }
    }

    private static void handleAiTurn() {
        updateAi();
    }

    private static void handleRemoteTurn() {
        // A value of -1 in either coordinate means no remote cursor update is waiting. Both are
        // reset after use, so each update is applied once.
        if (pendingCursorX != -1 && pendingCursorY != -1) {
            cursorX = pendingCursorX;
            cursorY = pendingCursorY;
            cursorValid = canTargetCell(cursorX, cursorY);
            pendingCursorY = -1;
            pendingCursorX = -1;
        }
        // The fire flag is read after the cursor update, so a remote shot lands on the newly
        // received cell.
        if (remoteFirePending) {
            remoteFirePending = false;
            fireAt(cursorX, cursorY);
        }
    }

    private static void updateControl() {
        if (replayMode) {
            // The replay entry for this action is turnCounts + actionsPerTurn - 1. The replay data
            // is released once its last entry has been consumed.
            int index = turnCounts[currentSide] + actionsPerTurn - 1;
            if (replayLength > index) {
                shotPending = true;
                pendingShotX = replayX[index];
                pendingShotY = replayY[index];
                cursorX = pendingShotX;
                cursorY = pendingShotY;
                if (index == replayLength - 1) {
                    replayData = null;
                }
            }
        }
        // A queued shot is fired before any control handler runs and uses up this frame.
        if (shotPending) {
            shotPending = false;
            fireAt(pendingShotX, pendingShotY);
            return;
        }
        switch (controlMode) {
            case 0:
                handlePlayerInput();
                return;
            case 1:
                handleAiTurn();
                return;
            case 2:
                handleRemoteTurn();
                break;
            default:
                break;
        }
    }

    private static void hoverShip(byte[] ship) {
        if (ship != hoveredShip) {
            clearHoveredShip();
            switch (ship[1]) {
                case 8:
                    if ((settings[20] & 1) == 0) {
                        showComment(50);
                        settings[20] |= 1;
                    }
                    hoveredShip = ship;
                    return;
                case 9:
                case 10:
                case 11:
                case 12:
                    hoveredShip = ship;
                    return;
                case 19:
                case 20:
                case 21:
                case 22:
                    // An unused special ship only shows a hint, and only when no event is active
                    // and no special is armed.
                    if (ship[5] <= 0 && lastEventId == 65535 && gameType != 1 && specialAttack == -1) {
                        showHint(1);
                        return;
                    }
                    break;
                default:
                    if (shipStats[ship[1] * 12 + 6] == 1
                            && ((ship[8] & 1) != 0 || (gameRules & 8) == 0 && ((gameRules & 0x40) != 0 || cursorSide == currentSide))) {
                        hoveredShip = ship;
                        hoveredShipName = getText(shipStats[hoveredShip[1] * 12 + 0]);
                        // The shift parses as 30 << ((1 - currentSide) << 3). With currentSide 0
                        // this marks bits 1..4 of the second byte (30 << 8). With currentSide 1 it
                        // marks bits 1..4 of the low byte.
                        dirtyFlags |= pendingDirtyFlags |= 30 << (1 - currentSide << 3);
                    }
                    break;
            }
        }
    }

    private static void clearHoveredShip() {
        if (hoveredShip != null) {
            hoveredShip = null;
            hoveredShipName = null;
            dirtyFlags |= pendingDirtyFlags |= 30 << (1 - currentSide << 3);
        }
    }

    private static int getCellValue(int side, int x, int y) {
        byte value;
        // Empty cells hold -1. Otherwise only the low 3 bits carry the value, so higher bits are
        // stripped.
        if ((value = cellMaps[side][y * boardWidth + x]) != -1) {
            return value & 7;
        }
        return -1;
    }

    private static void handleCommand() {
        switch (commands[commandIndex] & 0x7fffffff) {
            case 3:
                if (tutorialStep >= 2 && tutorialStep != 3) {
                    confirmPlacement();
                    if (tutorialStep == 2) {
                        showHint(5);
                        nextTutorialStep();
                        return;
                    }
                }
                break;
            case 4:
                if (tutorialStep >= 6 && tutorialStep != 9) {
                    if (gameType == 1) {
                        byte[] ship;
                        if ((ship = findShipAt(cursorSide, cursorX, cursorY)) != null) {
                            switch (ship[1]) {
                                case 19:
                                    showInfo(31, 423);
                                    return;
                                case 20:
                                    showInfo(32, 423);
                                    return;
                                case 21:
                                    showInfo(33, 423);
                                    return;
                                case 22:
                                    showInfo(34, 423);
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    // Firing at the opponent's board also notifies the peer before the shot
                    // resolves locally.
                    if (cursorSide == 1 - currentSide) {
                        if (connection != null && connection.peer != null) {
                            connection.sendFire();
                        }
                        fireAt(cursorX, cursorY);
                        return;
                    }
                    if ((gameRules & 2) == 0 && currentSide != playerSide || (commands[commandIndex] & 0x7fffffff) != 4) {
                        break;
                    }
                    selectShipAtCursor();
                }
                break;
            default:
                break;
        }
    }

    private static void centerCameraOnCell(int side, int x, int y) {
        computeCellPosition(side, x, y);
        cameraX = posX + 16;
        cameraY = posY;
    }

    // Keeps the camera x within the side's board; centres it when the board is narrower than the view.
    private static int clampCameraX(int side, int x) {
        int originX;
        int minX = (originX = boardOrigins[(side << 1) + 0]) + 0 + 120;
        int maxX;
        if ((maxX = originX + boardHeight * 16 + boardWidth * 16 + 0 - 120) < minX) {
            x = maxX + minX >> 1;
        } else if (x < minX) {
            x = minX;
        } else if (x > maxX) {
            x = maxX;
        }
        return x;
    }

    private static int clampCameraY(int side, int y) {
        int originY;
        // Same rule as clampCameraX, vertically. Both bounds shift by cameraOffsetY.
        int minY = (originY = boardOrigins[(side << 1) + 1]) - (boardWidth << 3) - 50 + (viewHeight >> 1) + cameraOffsetY;
        int maxY;
        if ((maxY = originY + (boardHeight << 3) + 25 - (viewHeight >> 1) + cameraOffsetY) < minY) {
            y = maxY + minY >> 1;
        } else if (y < minY) {
            y = minY;
        } else if (y > maxY) {
            y = maxY;
        }
        return y;
    }

    private static void computeCursorPosition() {
        computeCellPosition(cursorSide, cursorX, cursorY);
        posX += 16;
        posY = posY;
        // Special 4 shifts the aim point by a different amount on each side.
        if (specialAttack == 4) {
            if (cursorSide == 0) {
                posX -= 16;
                posY -= 16;
                return;
            }
            posX += 32;
            posY += 8;
        }
    }

    private static void moveCameraToCursor() {
        computeCursorPosition();
        stepCamera(1, 4, clampCameraX(cursorSide, posX), clampCameraY(cursorSide, posY));
    }

    // Moves the camera a fraction of the way to the target; returns true once it is there.
    private static boolean stepCamera(int numerator, int denominator, int destX, int destY) {
        if (cameraX == destX && cameraY == destY) {
            return true;
        }
        cameraMoving = true;
        int previousX = cameraX;
        int previousY = cameraY;
        int distanceX = destX - cameraX;
        int distanceY = destY - cameraY;
        cameraX += distanceX * numerator / denominator;
        cameraY += distanceY * numerator / denominator;
        if (cameraX == previousX) {
            cameraX += distanceX >> 1;
            if (cameraX == previousX) {
                cameraX += distanceX;
            }
        }
        if (cameraY == previousY) {
            cameraY += distanceY >> 1;
            if (cameraY == previousY) {
                cameraY += distanceY;
            }
        }
        return false;
    }

    private static void resetShipFlags(int side) {
        byte count = fleetSizes[side];
        for (int slot = 0; slot < count; slot++) {
            fleets[side][slot][8] &= ~2;
            if ((gameRules & 0x100) != 0) {
                specialCharge[side] += 0;
                if (specialCharge[side] > 6) {
                    specialCharge[side] = 6;
                }
            }
        }
    }

    private static void startTurn() {
        if (fixedActions == 0) {
            // A nonzero fixedActions overrides the per-side action count.
            actionsLeft = actionsPerTurn = sideActions[currentSide];
        } else {
            actionsLeft = actionsPerTurn = fixedActions;
        }
        controlMode = getControlMode();
        lastHitX = -1;
        lastHitY = -1;
        specialAttack = -1;
        attackPattern = null;
        if (controlMode == 1) {
            startAiTurn();
        }
        // The bonus applies only to the player side when rule bit 2 is clear. It also needs at
        // least five turns with no shot yet, no replay, and five ships for which
        // countShipsWith(currentSide, 5) holds.
        if ((gameRules & 2) == 0 && ((gameRules & 2) != 0 || currentSide == playerSide) && turnCounts[currentSide] >= 5 && lastShotX[currentSide] == -1 && !replayMode && countShipsWith(currentSide, 5) == 5) {
            grantBonus();
            showComment(36 + nextAltRandom(2));
        }
        turnStarted = true;
    }

    private static void processEffects(int side) {
        byte[][] fleet = fleets[side];
        byte count = fleetSizes[side];
        if (fireSpreadPending) {
            // The three passes run over all ships in order. Targets are collected before fire
            // spreads, and new fires become burning only after spreading. As a result, a freshly
            // ignited segment neither burns nor spreads in the same round.
            targetCount = 0;
            for (int pass = 0; pass < 3; pass++) {
                for (int slot = 0; slot < count; slot++) {
                    processBurningSegments(side, fleet[slot], pass);
                }
            }
            if (targetCount > 0) {
                specialAttack = 10;
                actionsLeft = targetCount;
                prepareAttack();
                updateAttackView();
                startAttackAnimation();
                fireSpreadPending = false;
            }
        }
        for (int slot = 0; slot < count; slot++) {
            if ((gameRules & 0x100) != 0) {
                specialCharge[side] += 0;
                if (specialCharge[side] > 6) {
                    specialCharge[side] = 6;
                }
            }
            // Each raid needs a type-10 ship. The do-while retries until canTargetCell accepts a
            // cell, so at least one targetable cell must remain.
            if (raidPending && raidCount > 0 && fleet[slot][1] == 10) {
                fleet[slot][8] |= 8;
                specialAttack = 12;
                actionsLeft = 3;
                for (int target = 0; target < actionsLeft; target++) {
                    int randomX;
                    int randomY;
                    do {
                        randomX = nextRandom(boardWidth);
                        randomY = nextRandom(boardHeight);
                    } while (!canTargetCell(randomX, randomY));
                    targetX[target] = randomX;
                    targetY[target] = randomY;
                }
                prepareAttack();
                updateAttackView();
                startAttackAnimation();
                playSpecialEffect();
                raidCount--;
                raidPending = false;
            }
        }
    }

    // Segment state bit 8 marks a segment catching fire, bit 0x10 a burning one.
    // Pass 0 collects targets, pass 1 spreads burning to neighbours, pass 2 turns new fires into burning ones.
    private static void processBurningSegments(int side, byte[] ship, int pass) {
        short shipLength = shipStats[ship[1] * 12 + 3];
        for (int segment = 0; segment < shipLength; segment++) {
            if ((segmentStates[side][ship[0]][segment] & 8) != 0 || (segmentStates[side][ship[0]][segment] & 0x10) != 0) {
                if (pass == 0) {
                    int cellX = ship[2] + DIR_X[ship[4]] * segment;
                    int cellY = ship[3] + DIR_Y[ship[4]] * segment;
                    if (canTargetCell(cellX, cellY)) {
                        // targetCount grows with every burning segment, so targetX and targetY
                        // must be large enough to hold all of them.
                        targetX[targetCount] = cellX;
                        targetY[targetCount] = cellY;
                        targetCount++;
                    }
                } else if (pass == 1 && (segmentStates[side][ship[0]][segment] & 0x10) != 0) {
                    // Only ships with a positive state spread fire.
                    if (ship[5] > 0) {
                        int cellX = ship[2] + DIR_X[ship[4]] * segment;
                        int cellY = ship[3] + DIR_Y[ship[4]] * segment;
                        igniteCell(side, cellX - 1, cellY);
                        igniteCell(side, cellX + 1, cellY);
                        igniteCell(side, cellX, cellY - 1);
                        igniteCell(side, cellX, cellY + 1);
                    }
                } else if (pass == 2 && (segmentStates[side][ship[0]][segment] & 8) != 0) {
                    segmentStates[side][ship[0]][segment] |= 0x10;
                }
            }
        }
    }

    private static byte[] igniteCell(int side, int x, int y) {
        // The bounds check comes before canTargetCell, so neighbours off the board are ignored.
        if (x >= 0 && x < boardWidth && y >= 0 && y < boardHeight && canTargetCell(x, y)) {
            byte[] ship;
            if ((ship = findShipAt(side, x, y)) != null) {
                int segment = getSegmentIndex(ship, x, y);
                // A segment that is already catching fire or burning is left unchanged, so
                // ignition never resets its state.
                if ((segmentStates[side][ship[0]][segment] & 8) == 0 && (segmentStates[side][ship[0]][segment] & 0x10) == 0) {
                    segmentStates[side][ship[0]][segment] |= 8;
                }
            }
            return ship;
        }
        return null;
    }

    private static byte[] pickRandomShip(int side) {
        return pickRandomShipWithFlag(side, false);
    }

    // Picks a random living ship; with flaggedOnly set, only ships carrying flag bit 1.
    private static byte[] pickRandomShipWithFlag(int side, boolean flaggedOnly) {
        int candidates = 0;
        for (int slot = 0; slot < fleetSizes[side]; slot++) {
            byte[] ship;
            if ((ship = fleets[side][slot])[5] > 0 && shipStats[ship[1] * 12 + 6] == 1 && (!flaggedOnly || (ship[8] & 1) != 0)) {
                candidates++;
            }
        }
        if (candidates > 0) {
            int remaining = nextRandom(candidates);
            for (int slot = 0; slot < fleetSizes[side]; slot++) {
                byte[] ship;
                if ((ship = fleets[side][slot])[5] > 0 && shipStats[ship[1] * 12 + 6] == 1 && (!flaggedOnly || (ship[8] & 1) != 0)) {
                    int current = remaining;
                    remaining = current - 1;
                    if (current == 0) {
                        return ship;
                    }
                }
            }
        }
        return null;
    }

    private static int pickRandomSegment(int side, byte[] ship) {
        // ship[5] acts as the count of intact segments here. It must be positive and must match
        // the segments with health > 0.
        int remaining = nextRandom(ship[5]);
        short shipLength = shipStats[ship[1] * 12 + 3];
        for (int segment = 0; segment < shipLength; segment++) {
            if (segmentHealth[side][ship[0]][segment] > 0) {
                int current = remaining;
                remaining = current - 1;
                if (current == 0) {
                    return segment;
                }
            }
        }
        return -1;
    }

    // Stores the cell of a random intact segment of a random ship in posX/posY.
    private static void pickRandomTarget(int side) {
        byte[] ship = pickRandomShip(side);
        int segment = pickRandomSegment(side, ship);
        posX = ship[2] + DIR_X[ship[4]] * segment;
        posY = ship[3] + DIR_Y[ship[4]] * segment;
    }
}
