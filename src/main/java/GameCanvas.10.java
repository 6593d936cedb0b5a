import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static char[] textBuffer;
    public static char[] nameBuffer;
    public static char[] lineBuffer;
    public static char[] wordBuffer;
    public static char[] inputBuffer;
    public static char[] outputBuffer;
    public static char[] tempBuffer;
    public static Image[] images;
    public static Sprite primarySprite;
    public static Sprite secondarySprite;
    public static int deviceModel = -1;
    public static GloftNBCO midlet;
    public static Thread gameThread;
    public static Graphics graphics;
    public static int nextState = -2;
    public static int stateMask;
    public static int tickCount;
    public static Level currentLevel = null;
    public static int currentIndex;
    public static int[] flagsArray;
    public static int scrollOffset;
    public static Sprite[] hudSprites = new Sprite[3];
    public static int round;
    public static short[] mapTiles;
    public static boolean stateFlag;
    public static int cameraX2;
    public static boolean canAct;
    public static boolean busy;
    public static String statusText;
    public static int coins;
    public static int aOffset;
    public static boolean exitFlag;
    public static int[] achievementBits = null;
    public static int choiceA;
    public static int choiceB;
    public static int targetIndex = -1;
    public static int targetPage = -1;
    public static boolean dataLoaded2;
    public static boolean gameOver3;
    public static int flags;
    public static short shortParamA;
    public static short shortParamB;
    public static short defaultState;
    public static int cursorX;
    public static int cursorY;
    public static int animFrame;
    public static int playerSide;
    public static int altRowValue;
    public static int bossHealth;
    public static int activeLayer;
    public static int aiLevel;
    public static int flashTimer;
    public static int cursorX2;
    public static int selectedIndex;
    public static byte[][] animFrames;
    public static byte[] unitCounts;
    public static int baseIndex = ((GameCanvas) null).playerSide;
    public static int cameraT = 0;
    public static int cameraU;
    public static short[] unitStats;
    public static int[] frameCoords;
    public static short[][] shortTables;
    public static final int[][] dirtyFlags = new int[2][27];
    public static final int[][] fontHeights = new int[2][27];
    public static int selectedChoice;
    public static Sprite[] tileSprites;
    public static Sprite[] unitSprites;
    public static boolean menuOpen;
    public static int blackScore;
    public static int moveCount;
    public static byte[][][] levelData;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] bestScores;
    public static byte[] replayData;
    public static boolean hasSave;
    public static byte[][][] unitList;
    public static int activeSide;
    public static int currentSide;
    public static int actionState;
    public static byte[] activeSideData;
    public static int actionType;
    public static int drawFlags;
    public static int cursorX3;
    public static int cursorY2;
    public static int attackMode;
    public static int pauseState;
    public static int cursorFrame;
    public static int skipCount;
    public static byte[][] tileData;
    public static int activeEvent;
    public static int inputState;
    public static byte[][] tiles;
    public static int activeOwner;
    public static int bonusBN;
    public static final short[] bonusIds = {9985, 9986, 9987, 9988, 9989, 9990, 9991};
    public static boolean demoMode = false;
    public static boolean returnFromAbout = false;

    /**
     * Dispatches one scripted UI or game event. `code` packs a page id in its high 16 bits and an
     * element id in its low 16 bits, and `value` and `extra` are event parameters. The method
     * always returns false because nothing assigns `result`.
     */
    private static boolean handleEvent(int event, int code, int value, int extra) {
        boolean result = false;
        switch (event) {
            case 128: // '\200'
                selectScreen(26, false);
                requestRedraw();
                break;

            case 129: // '\201'
                flags = 0;
                break;

            case 130: // '\202'
                // Only variables 21 and 22 are forwarded to a level that has pages. Local state is
                // updated after forwarding either way.
                if (currentLevel != null && currentLevel.pages != null && (value == 21 || value == 22))
                    currentLevel.sendEvent((byte) value, (byte) extra);
                // Variable ids below 12 are single bits of `flags`. Id 3 with extra 0 clears bit 3
                // (value 8), and any nonzero extra sets it.
                if (value < 12) {
                    if (extra == 0)
                        flags &= ~(1 << value);
                    else
                        flags |= 1 << value;
                } else
                if (value == 12)
                    cursorX2 = extra;
                else
                if (value == 13)
                    shortParamA = (short) extra;
                else
                if (value == 14)
                    defaultState = (short) extra;
                else
                if (value == 15)
                    selectedIndex = (short) extra;
                else
                if (value == 16)
                    mapWidth = extra;
                else
                if (value == 17)
                    mapHeight = extra;
                else
                if (value == 18)
                    cursorY = extra != 65535 ? extra : nextRandom(11);
                else
                if (value == 19)
                    animFrame = extra != 65535 ? extra : nextRandom(frameCoords[cursorY * 31 + 3]);
                else
                if (value == 20) {
                    // 65535 is the "random" sentinel across these variables. `activeLayer` is kept
                    // as the other side, so side 0 gives layer 1.
                    playerSide = extra != 65535 ? extra : nextRandom(2);
                    activeLayer = 1 - playerSide;
                } else
                if (value == 21) {
                    // 65533 and 65532 both read the stored setting in `achievementBits` instead of
                    // a literal or random value.
                    if (extra != 65533 && extra != 65532)
                        altRowValue = extra != 65535 ? extra : nextRandom(2);
                    else
                        altRowValue = achievementBits[17];
                    // `aiLevel` always mirrors `altRowValue` as 1 minus it. Any change to
                    // `altRowValue` must be followed by this line.
                    aiLevel = 1 - altRowValue;
                } else
                if (value == 22) {
                    if (extra != 65533 && extra != 65532)
                        bossHealth = extra != 65535 ? extra : nextRandom(2);
                    else
                        bossHealth = achievementBits[18];
                } else
                if (value == 25) {
                    if (extra != 65533 && extra != 65532)
                        flashTimer = extra != 65535 ? extra : nextRandom(2);
                    else
                        flashTimer = achievementBits[19];
                } else
                if (value == 26)
                    activeSide = extra != 65535 ? extra : nextRandom(2);
                else
                if (value == 27) {
                    // Resetting both counts discards every queued unit before new ones are
                    // appended with ids 30 to 32.
                    unitCounts[0] = 0;
                    unitCounts[1] = 0;
                } else
                if (value == 28)
                    unitCounts[0] = 0;
                else
                if (value == 29)
                    unitCounts[1] = 0;
                else
                if (value == 30) {
                    // The post-increment appends the unit, then `initUnit` receives the index just
                    // filled, count minus 1. No bounds check is made against the row length of
                    // `animFrames`.
                    animFrames[0][unitCounts[0]++] = (byte) extra;
                    initUnit(0, unitCounts[0] - 1);
                    animFrames[1][unitCounts[1]++] = (byte) extra;
                    initUnit(1, unitCounts[1] - 1);
                } else
                if (value == 31) {
                    animFrames[0][unitCounts[0]++] = (byte) extra;
                    initUnit(0, unitCounts[0] - 1);
                } else
                if (value == 32) {
                    animFrames[1][unitCounts[1]++] = (byte) extra;
                    initUnit(1, unitCounts[1] - 1);
                } else
                if (value == 33)
                    activeOwner = (short) extra;
                break;

            case 131: // '\203'
                {
                    dataLoaded2 = false;
                    // `applyPage` may rewrite `flags`. The backup is restored only for the 65533
                    // case, which re-enters the current page at `cursorX`.
                    int backup = flags;
                    int oldPage = value;
                    if (value == 65533)
                        oldPage = cursorX;
                    applyPage(oldPage);
                    if (value == 65533)
                        flags = backup;
                    // Entering any page other than 26 notifies the level and sets flag bits 1 and
                    // 2 (mask 6). It also picks the player side from whether the level has
                    // choices.
                    if (currentLevel != null && currentLevel.pages != null && value != 26) {
                        currentLevel.sendEvent((byte) -125, (byte) oldPage);
                        flags |= 6;
                        playerSide = currentLevel.choices != null ? 0 : 1;
                        activeLayer = 1 - playerSide;
                    }
                }
                break;

            case 132: // '\204'
                {
                    boolean p2 = false;
                    if (value == 65535) {
                        // The random level is the stored value at index 10 minus 0 to 3, floored
                        // at 1. For example, 10 minus 3 gives 7, and 2 minus 3 gives 1.
                        value = achievementBits[10] - nextRandom(4);
                        if (value < 1)
                            value = 1;
                    } else
                    if (value == 65533) {
                        if (achievementBits[12] == -1)
                            value = achievementBits[10];
                        else {
                            value = achievementBits[12];
                            p2 = true;
                        }
                    } else
                    if (value == 65534) {
                        if (achievementBits[12] == -1) {
                            // The stored value 19 is stepped back to 18 before use.
                            if ((value = achievementBits[9]) == 19)
                                value--;
                        } else {
                            value = achievementBits[12];
                            p2 = true;
                        }
                    } else
                    if (value == 65532)
                        value = achievementBits[11];
                    else
                        if (value == 65531)
                            value = cursorX + 1;

                    // The chosen level is remembered in slot 11, so a later 65532 request replays
                    // the same one.
                    achievementBits[11] = value;
                    selectScreen(value, p2);
                }
                break;

            case 133: // '\205'
                // A replay is captured only with a valid selection, a nonzero `cursorX`, and the
                // current state equal to 4. The top bit of `flagsArray` entries is masked off for
                // this comparison.
                if (isSelectionValid() && cursorX != 0 && (flagsArray[currentIndex] & 0x7fffffff) == 4) {
                    replayData = captureReplay();
                    refreshLayout();
                    resetActionType();
                }
                break;

            case 134: // '\206'
                resetActionType();
                // Clearing `gameThread` is the signal for the run loop to stop.
                gameThread = null;
                break;

            case 136: // '\210'
                setMenuState(value, extra);
                refreshUi();
                break;

            case 138: // '\212'
                if (selectedIndex >= 0) {
                    advanceLevel();
                    exitLevel(false);
                }
                break;

            case 139: // '\213'
                setMenuState(4352, -1);
                if (value == 1) {
                    int ii = -1;
                    for (int turn = 0; turn < 2; turn++) {
                        int asd = 0;
                        for (int unit = 0; unit < unitCounts[turn]; unit++)
                            if (unitStats[unitList[turn][unit][1] * 12 + 6] == 1)
                                asd++;
                        if (asd > ii)
                            ii = asd;
                    }
                    int wasd = hudSprites[1].getHeight();
                    // Panel height is 5 px of margin, one row header, 5 px of gap, then the
                    // tallest side's count of matching units with 2 px of spacing, plus 5 px at
                    // the bottom. The row height is 12 px for all of these. For 3 units this gives
                    // 5+12+5+28+12+5 = 67. With 0 units, `ii - 1` is negative and the formula
                    // still yields a value.
                    cameraT = 5 + wasd + 5 + (wasd + 2) * (ii - 1) + wasd + 5;
                    setProperty(code, 4, cameraT);
                    // Centres the panel vertically on the 320 px screen using a shift for halving.
                    setProperty(code, 2, 320 - cameraT >> 1);
                } else {
                    baseIndex = 1 - baseIndex;
                    refreshCell(code >> 16 & 0xffff, code & 0xffff);
                }
                break;

            case 140: // '\214'
                {
                    // The `*100/100` leaves the value unchanged, so each taken cell or flag is
                    // worth 50.
                    int takenCells = countBits2(achievementBits[13]) * 50 * 100 / 100;
                    int takenFlags = countSetFlags() * 50 * 100 / 100;
                    int bonuses = takenCells + takenFlags;
                    for (int slot = 0; slot < 27; slot++)
                        bonuses += bestScores[slot];
                    setText((short) 3853, "" + bonuses);
                    setText((short) 3858, "" + takenCells);
                    setText((short) 3861, "" + takenFlags);
                    setText((short) 3850, "" + achievementBits[16]);
                    if (achievementBits[16] > 0)
                        copyText((short) 3849, (short) achievementBits[15]);
                    else
                        setText((short) 3849, "                              ");
                }
                break;

            case 141: // '\215'
                if (bestScores[value] > 0)
                    setText((short) 3850, "" + bestScores[value]);
                else
                    setText((short) 3850, "0   ");
                break;

            case 160: // ' '
                currentLevel.setPhaseIndex(value);
                break;

            case 163: // '\243'
                currentLevel.start();
                break;

            case 166: // '\246'
                currentLevel.stop();
                break;

            case 167: // '\247'
                if (currentLevel != null)
                    currentLevel.tick();
                break;

            case 177: // '\261'
                // The page id is taken from `code` and the element id from `value`.
                setElementHidden((code >> 16 & 0xffff) << 16 | value, false);
                break;

            case 168: // '\250'
            case 21: // '\025'
                if (value == 0) {
                    SoundPlayer.setSound(-1);
                    break;
                }
                // When playing sound 436 in state 1 with sound enabled, `busy` is set so other
                // code can wait for it.
                if ((flagsArray[currentIndex] & 0x7fffffff) == 1 && value == 436
                        && SoundPlayer.enabled)
                    busy = true;
                // Both branches make the same call, so `extra` has no effect here.
                if (extra == 0)
                    SoundPlayer.play(value);
                else
                    SoundPlayer.play(value);
                break;

            case 208: // '\320'
                {
                    String link = readAppProperty(extra);
                    // A nonempty app property other than "no" leaves the element hidden and the
                    // menu state untouched.
                    if (link.length() > 0 && !link.toLowerCase().equals("no"))
                        break;
                    setElementHidden((code >> 16 & 0xffff) << 16 | value, false);
                    setMenuState(4352, -1);
                }
                break;

            case 173: // '\255'
                if (achievementBits[4] == 0) {
                    setCurrentPage((code >> 16 & 0xffff) << 16 | value);
                } else
                if (achievementBits[4] == 1)
                    setCurrentPage((code >> 16 & 0xffff) << 16 | extra);
                break;

            case 172: // '\254'
                setCurrentPage((code >> 16 & 0xffff) << 16 | ((achievementBits[2] == 1) ? value : extra));
                break;

            case 171: // '\253'
                setCurrentPage((code >> 16 & 0xffff) << 16 | ((achievementBits[3] == 1) ? value : extra));
                break;

            case 170: // '\252'
                setCurrentPage((code >> 16 & 0xffff) << 16 | (SoundPlayer.enabled ? value : extra));
                break;

            case 169: // '\251'
                blackScore = value;
                break;

            case 174: // '\256'
                if (cameraX2 == extra)
                    setCurrentPage((code >> 16 & 0xffff) << 16 | value);
                break;

            case 175: // '\257'
                // The top 16 bits of `value` select the page, and the third argument is 0 or 1
                // taken from setting slot 5.
                applyState(value >> 16 & 0xffff, value, achievementBits[5] == 0 ? 0 : 1);
                break;

            case 178: // '\262'
                GameCanvas.fillIntArray(dirtyFlags[0], value, extra);
                break;

            case 179: // '\263'
                GameCanvas.fillIntArray(dirtyFlags[1], value, extra);
                break;

            case 180: // '\264'
                GameCanvas.fillIntArray(fontHeights[0], value, extra);
                break;

            case 181: // '\265'
                GameCanvas.fillIntArray(fontHeights[1], value, extra);
                break;

            case 182: // '\266'
                // Elements whose threshold `extra` is below the progress value in slot 9 are
                // hidden. At progress 1, two extra elements are always shown.
                setElementHidden((code >> 16 & 0xffff) << 16 | value, extra < achievementBits[9]);
                if (achievementBits[9] == 1) {
                    // Element ids differ per device model, which is why each id is chosen by
                    // `deviceModel` 321.
                    setElementHidden(deviceModel == 321 ? 395 : 356, false);
                    setElementHidden(deviceModel == 321 ? 396 : 357, false);
                }
                break;

            case 183: // '\267'
                // Rows are 31 px apart, starting at y 10. For example, `bonusBN` 2 places the
                // element at 72.
                setProperty(code, 1, 10 + bonusBN * 31);
                if (code == (deviceModel == 321 ? 586 : 547)
                        || code == (deviceModel == 321 ? 630 : 591)
                        || code == (deviceModel == 321 ? 611 : 572)
                        || code == (deviceModel == 321 ? 643 : 604)
                        || code == (deviceModel == 321 ? 684 : 645)
                        || code == (deviceModel == 321 ? 668 : 629))
                    setProperty(code, 8, bonusBN);
                break;

            case 184: // '\270'
                if (achievementBits[9] <= 1 && achievementBits[12] == -1)
                    pushPage(value);
                else
                    pushPage(extra);
                break;

            case 185: // '\271'
                if (achievementBits[6] == 0 && achievementBits[9] == 1 && achievementBits[12] == -1)
                    pushPage(value);
                else
                    pushPage(extra);
                break;

            case 186: // '\272'
                // The value is narrowed to short before being stored in the int array.
                // `markFlagDirty` marks the slot for saving.
                achievementBits[value] = (short) extra;
                markFlagDirty(value);
                if (menuOpen) {
                    menuOpen = false;
                }
                // Changing setting 19 also resets the pending action.
                if (value == 19)
                    resetActionType();
                aiLevel = 1 - altRowValue;
                break;

            case 187: // '\273'
                finishAction();
                break;

            case 188: // '\274'
                resetActionType();
                break;

            case 189: // '\275'
            case 190: // '\276'
                // Event 189 applies to row value 0 and event 190 to row value 1. A zero parameter
                // falls back to 1 on both device branches.
                if (altRowValue == 0 && event == 189 || altRowValue == 1 && event == 190) {
                    if (value == 0)
                        value = deviceModel == 321 ? 1 : 1;
                    if (extra == 0)
                        extra = deviceModel == 321 ? 1 : 1;
                    choiceA = value;
                    choiceB = extra;
                }
                break;

            case 191: // '\277'
                gameOver3 = true;
                break;

            case 192: // 'À'
                exitLevel(false);
                break;

            case 203: // '\313'
                if ((achievementBits[13] & 1 << value) == 0) {
                    setProperty(deviceModel == 321 ? 59 : 21, 8, 3);
                    break;
                }
                setProperty(deviceModel == 321 ? 59 : 21, 8, 2);
                break;

            case 204: // 'Ì'
                // Tests bit `value` of the mask in slot 14. Frame 2 means set and frame 3 means
                // clear.
                exitFlag = (achievementBits[14] & 1 << value) != 0;
                setProperty(deviceModel == 321 ? 163 : 125, 8, exitFlag ? 2 : 3);
                break;

            case 205: // 'Í'
                // Replace the '*' placeholder with the status text and pad the rest with spaces
                byte[] temp = getTile(6400);
                // Only the first '*' is replaced. `t` advances through the status text, and every
                // remaining byte becomes a space (32). A status longer than the tile from that
                // point overruns the array.
                for (int t = 0; t < temp.length; t++) {
                    if (temp[t] != '*')
                        continue;
                    for (int t2 = 0; t2 < statusText.length(); t2++)
                        temp[t++] = (byte) statusText.charAt(t2);

                    for (; t < temp.length; t++)
                        temp[t] = 32;

                    break;
                }

                break;

            case 206: // '\316'
                // Shifting `extra` by 4 before masking tests a higher bit group of `stateMask`
                // against `extra` itself.
                if ((stateMask & extra << 4) < extra)
                    applyState(value >> 16 & 0xffff, value, 0);
                else
                    applyState(value >> 16 & 0xffff, value, 1);
                break;

            case 207: // '\317'
                {
                    if (value == 3) {
                        try {
                            // Destroying the app is final, so any exception is ignored and nothing
                            // more runs for this event.
                            midlet.destroyApp(true);
                        } catch (Exception ex) {
                        }
                        break;
                    }
                    String url = readAppProperty(value);
                    // A property of "no", or an empty one, suppresses the platform request. After
                    // a request the game thread is stopped.
                    if (url.length() > 0 && !url.toLowerCase().equals("no")) {
                        try {
                            ((MIDlet) midlet).platformRequest(url);
                        } catch (Exception ex) {
                        }
                        gameThread = null;
                    }
                }
                break;

            case 194: // 'Â'
                // Hidden only in state 4 with no save, attack mode 0, camera sentinel 65535 and no
                // active event. Case 193 checks the same conditions apart from the event check.
                setElementHidden((code >> 16 & 0xffff) << 16 | value, (flagsArray[currentIndex] & 0x7fffffff) == 4 && !hasSave && attackMode == 0
                        && cameraU == 65535 && activeEvent == -1);
                break;

            case 193: // 'Á'
                if ((flagsArray[currentIndex] & 0x7fffffff) == 4 && !hasSave && attackMode == 0 && cameraU == 65535) {
                    exitLevel(false);
                    setCurrentFrame(null);
                    writeSkipCommand();
                }
                break;

            case 195: // 'Ã'
                setElementHidden((code >> 16 & 0xffff) << 16 | value, selectedIndex >= 0 && activeEvent != 43);
                break;

            case 196: // 'Ä'
                if (activeSide == playerSide && (flagsArray[currentIndex] & 0x7fffffff) == 4) {
                    exitLevel(false);
                    chooseAiMove();
                }
                break;

            case 197: // 'Å'
                exitLevel(true);
                startBattle();
                break;

            case 198: // 'Æ'
                if (isSelectionValid() && cursorX != 0 && (flagsArray[currentIndex] & 0x7fffffff) == 4)
                    pushPage(value);
                else
                    pushPage(extra);
                break;

            case 199: // 'Ç'
                // A choice is applied only on the player's own turn in state 11, and only if the
                // tile is usable.
                if (activeSide == playerSide && (flagsArray[currentIndex] & 0x7fffffff) == 11 && canUseTile(value))
                    applyChoice(value);
                break;

            case 200: // 'È'
                if (activeSideData != null) {
                    scrollToUnit(currentSide, activeSideData);
                    setScreenOrigin(cursorX3, cursorY2);
                    // Center the element on the cursor, clamped to the 240x320 screen
                    int width = readProperty(code, 3);
                    int x;
                    // Clamp so that 0 <= x <= 240 - width. If the element is wider than the
                    // screen, the second clamp makes x negative.
                    if ((x = cursorX3 - width / 2) < 0)
                        x = 0;
                    if (x > 240 - width)
                        x = 240 - width;
                    int height = readProperty(code, 4);
                    int y;
                    if ((y = cursorY2 - height / 2) < 0)
                        y = 0;
                    if (y > 320 - height)
                        y = 320 - height;
                    setProperty(code, 1, x);
                    setProperty(code, 2, y);
                }
                break;

            case 201: // 'É'
                {
                    // Progress 1 to 3 maps to group 0 and 4 to 6 to group 1. `bonusIds` has 7
                    // entries, so progress up to 21 stays in range.
                    bonusBN = (achievementBits[9] - 1) / 3;
                    copyText((short) 3843, bonusIds[bonusBN]);
                    setText(
                            (short) 3845,
                            ""
                                    + countBits2(achievementBits[13])
                                    + " "
                                    + new String(getTile(3863))
                                    + " "
                                    + 30);
                    setText(
                            (short) 3847,
                            ""
                                    + countSetFlags()
                                    + " "
                                    + new String(getTile(3863))
                                    + " "
                                    + 18);
                    setText(
                            (short) 3841,
                            ""
                                    + (new String(getTile(3864)))
                                    + achievementBits[7]
                                    + " "
                                    + (new String(getTile(3856)))
                                    + achievementBits[8]);
                }
                break;

            case 202: // 'Ê'
                bonusBN = (achievementBits[9] - 1) / 3;
                copyText((short) 3843, bonusIds[bonusBN]);
                setProperty(deviceModel == 321 ? 390 : 351, 8, bonusBN);
                break;

            default:
                break;

            case 210: // 'Ò'
                {
                    String link1 = readAppProperty(1);
                    String link2 = readAppProperty(2);
                    readAppProperty(3);
                    readAppProperty(4);
                    // A "del" property removes that link from the choice. If both are "del", no
                    // page is pushed.
                    if (!link1.toLowerCase().equals("del")) {
                        processPending(false);
                        pushPage(value);
                    } else
                    if (!link2.toLowerCase().equals("del")) {
                        processPending(false);
                        pushPage(extra);
                    }
                }
                break;

            case 212: // 'Ô'
                System.out.println("Alex after gameOver");
                // `returnFromAbout` is set by event 214 and consumed here once, then cleared.
                if (returnFromAbout) {
                    processPending(false);
                    pushPage(extra);
                    returnFromAbout = false;
                } else {
                    System.out.println("Alex must go in " + value);
                    processPending(false);
                    pushPage(value);
                }
                break;

            case 214: // 'Ö'
                System.out.println("Go to About");
                if (demoMode) {
                    System.out.println("Return to MM");
                    processPending(false);
                    pushPage(value);
                } else {
                    System.out.println("Return to About");
                    processPending(false);
                    pushPage(extra);
                    clearDrawFlags();
                    returnFromAbout = true;
                }
                break;

            case 215: // '×'
                // Demo availability decides which menu range is enabled. The demo branch first
                // clears the state with -1, -1.
                demoMode = isDemoAvailable();
                if (!demoMode)
                    setMenuState(4352, 4369);
                else {
                    setMenuState(-1, -1);
                    setMenuState(4352, 4362);
                }
                break;

            case 216: // 'Ø'
                String link5 = readAppProperty(2);
                if (!link5.toLowerCase().equals("del")) {
                    processPending(false);
                    pushPage(value);
                } else {
                    processPending(false);
                    pushPage(extra);
                }
                break;

            case 217: // 'Ù'
                System.out.println("Pushing param 1");
                pushPage(value);
                System.out.println("param 1 pushed");
                break;

            case 218: // 'Ú'
                System.out.println("requesting empty mode");
                selectScreen(26, false);
                setPauseRequested();
                System.out.println("done");
                break;

            case 221: // '\335'
                if (currentLevel == null) {
                    setElementHidden(deviceModel == 321 ? 694 : 655, false);
                    setProperty(deviceModel == 321 ? 695 : 656, 7, 2647);
                }
                break;
            
            case 222: // '\336'
                setProperty(78, 8, altRowValue == 0 ? 0 : 1);
                setProperty(76, 8, altRowValue == 0 ? 845 : 3395);
                setProperty(76, 7, altRowValue == 0 ? 845 : 3395);
                setProperty(77, 8, altRowValue == 0 ? 5 : 1280);
                setProperty(77, 7, altRowValue == 0 ? 5 : 1280);
                break;
            
            case 223: // 'ß'
                refreshSlot(value, extra);
                break;
            
            case 224: // 'à'
                clearSelection();
                break;
            
            case 225: // 'á'
                resetActionType();
                // Pending pages are drained before any new page is queued. Queued pages run in
                // push order.
                drainPages();
                if (canAct) {
                    pushPage(deviceModel == 321 ? 255 : 217);
                    canAct = false;
                    break;
                } else {
                    // A pending level advance pushes the result page and then the win page (result
                    // 1) or the other outcome page. The flag is cleared so this happens only once.
                    if (currentLevel != null && currentLevel.pendingAdvance) {
                        pushPage(deviceModel == 321 ? 708 : 669);
                        if (currentLevel.resultCode == 1) {
                            pushPage(deviceModel == 321 ? 741 : 702);
                        } else {
                            pushPage(deviceModel == 321 ? 736 : 697);
                        }
                        currentLevel.pendingAdvance = false;
                    } else {
                        int evt = 0;
                        // The page follows the choice stored for whichever side owns the event,
                        // defaulting to 1.
                        if (activeOwner == playerSide) {
                            evt = choiceA;
                        } else if (activeOwner == activeLayer) {
                            evt = choiceB;
                        } else {
                            evt = deviceModel == 321 ? 1 : 1;
                        }
                        pushPage(evt);
                    }
                }
                // Choices reset to 1 and `blackScore` to -1 after every dispatch, so each turn
                // sets its own.
                choiceA = deviceModel == 321 ? 1 : 1;
                choiceB = deviceModel == 321 ? 1 : 1;
                blackScore = -1;
                break;

            case 8: // '\b'
                if ((code & 0xffff) == (deviceModel == 321 ? 1080 : 1041))
                    updateCursor(code);
                break;

            case 11: // '\013'
                {
                    int openCount;
                    if ((openCount = code & 0xffff) == 1081) {
                        refreshCell(code >> 16 & 0xffff, code & 0xffff);
                        // Holding key mask 0x8000 while the cell opens stores setting 5 and jumps
                        // to page 20.
                        if (isKeyHeld(0x8000)) {
                            achievementBits[5] = 1;
                            markFlagDirty(5);
                            aiLevel = 1 - altRowValue;
                            resetActionType();
                            System.out.println("Text1");
                            processPending(false);
                            System.out.println("Text2");
                            pushPage(20);
                            System.out.println("Text3");
                        }
                        resetInput();
                    }
                    if (openCount == (deviceModel == 321 ? 1080 : 1041)) {
                        int oldCoins = coins;
                        // `aOffset` is a countdown. Coins step only when it reaches 0, or
                        // backwards while 1028 is set. The values wrap mod 11, so 0 minus 1 gives
                        // 10. Any change reloads the countdown to 36.
                        if (!isFlagSet(4352) && --aOffset > 0) {
                            if (isFlagSet(1028)) {
                                coins = (coins - 1 + 11) % 11;
                            }
                        } else {
                            coins = (coins + 1) % 11;
                        }
                        if (coins != oldCoins) {
                            aOffset = 36;
                            refreshCell(code >> 16 & 0xffff, code & 0xffff);
                        }
                    }
                }
                break;

            case 17: // '\021'
                if (deviceModel == 402) {
                    switch (code) {
                        // On model 402 only element 13 is drawn here.
                        case 13: // '\r'
                        drawMenuEntry(code);
                    }
                } else {
                    if (code == (deviceModel == 321 ? 616 : 577)
                            || code == (deviceModel == 321 ? 572 : 533)
                            || code == (deviceModel == 321 ? 654 : 615)
                            || code == (deviceModel == 321 ? 648 : 609)
                            || code == (deviceModel == 321 ? 591 : 552)
                            || code == (deviceModel == 321 ? 597 : 558)
                            || code == (deviceModel == 321 ? 562 : 523)) {
                        drawStatsScreen(code, 5);
                    }
                    if (code == (deviceModel == 321 ? 603 : 564)
                            || code == (deviceModel == 321 ? 578 : 539)
                            || code == (deviceModel == 321 ? 635 : 596)
                            || code == (deviceModel == 321 ? 622 : 583)
                            || code == (deviceModel == 321 ? 660 : 621)
                            || code == (deviceModel == 321 ? 676 : 637)) {
                        drawStatsScreen(code, 6);
                    }
                    if (deviceModel == 321 && (code == 22 || code == 30 || code == 38 || code == 46)) {
                        // Packs the frame from property 8 into bits 12 and up above the 12-bit
                        // colour. The top half draws a gradient toward the colour and the bottom
                        // half draws back from it.
                        int ii = readProperty(code, 8) & 0xfff;
                        int color = readProperty(code, 7) & 0xfff;
                        color |= ii << 12;
                        drawGradientBar(
                                graphics,
                                readProperty(code, 1),
                                readProperty(code, 2),
                                readProperty(code, 3),
                                readProperty(code, 4) >> 1,
                                0,
                                color,
                                1);
                        drawGradientBar(
                                graphics,
                                readProperty(code, 1),
                                (readProperty(code, 2) + readProperty(code, 4)) >> 1,
                                readProperty(code, 3),
                                readProperty(code, 4) >> 1,
                                color,
                                0,
                                1);
                    }
                    if (code == (deviceModel == 321 ? 1080 : 1041))
                        drawCursor();
                }
                break;
        }
        return result;
    }
}
