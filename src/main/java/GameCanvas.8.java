import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Loading and saving of stage and game data, sprite tables for layers and units,
// and the persistent save records.
public final class GameCanvas extends Canvas implements Runnable {
	public static char[] textChars;
	public static char[] lineChars;
	public static int activeKey;
	public static char[] nameChars;
	public static char[] scratchChars;
	public static Graphics graphics;
	public static boolean running = true;
	public static int currentScreen = -2;
	public static byte[] levelData2;
	public static int cameraX;
	public static int cameraY;
	public static short[] shortBuffer;
	public static boolean busy;
	public static int cameraX2;
	public static int[] saveData = null;
	public static int frameX;
	public static int frameY;
	public static boolean dataLoaded2;
	public static int flags;
	public static short shortParamA;
	public static short lastRank;
	public static short defaultState;
	public static int cursorX;
	public static int cursorY;
	public static int animFrame;
	public static int playerSide;
	public static int altRowValue;
	public static int activeLayer;
	public static int aiLevel;
	public static int flashTimer;
	public static int cursorX2;
	public static int heroX;
	public static byte[][] animFrames;
	public static byte[] unitCounts;
	public static int[] statIndices;
	public static short[] unitStats;
	public static int[] frameCoords;
	public static final int[][] dirtyFlags = new int[2][27];
	public static final int[][] fontHeights = new int[2][27];
	public static Sprite activeMenu;
	public static byte[][][] animFrames3;
	public static int[] animStarts;
	public static int[] animEnds;
	public static int animIndex;
	public static int animTimer;
	public static int[] animSpeeds;
	public static Sprite[][] unitSprites;
	public static int boardX;
	public static int boardWidth;
	public static int animOffset;
	public static int hudLeft;
	public static int hudTop;
	public static Sprite[] cachedSprites;
	public static int[] activeIndex;
	public static Sprite[] effectSprites;
	public static Sprite cancelButton;
	public static Sprite[] buttonSprites;
	public static Sprite bannerSprite;
	public static Sprite burstSprite;
	public static Sprite commandSprite;
	public static Sprite[] arrowSprites;
	public static byte[][] collisionGrid;
	public static int mapWidth;
	public static int mapHeight;
	public static int cursorColor;
	public static int[] cellCounts = new int[2];
	public static byte[][] cellFlags;
	public static int[] cellRowCount;
	public static int[] bestScores;
	public static int[] attempts;
	public static byte[] configBytes;
	public static byte[] audioTrackC;
	public static byte[][][] layerRows;
	public static byte[][][] layerFlags;
	public static byte[][][] layerMeta;
	public static int currentSide;
	public static int activeSide;
	public static int animSpeed3;
	public static int activeSide2;
	public static int cameraAH;
	public static int actionsLeft;
	public static int actionsMax;
	public static byte[] baseSpeed;
	public static int currentSide2;
	public static int altRowValue2;
	public static int drawFlag;
	public static int cursorX3;
	public static int[] weaponSlots;
	public static int[] itemSlots;
	public static Sprite[] bonusSprites;
	public static int[][] enemyPositions;
	public static int animSpeed2;
	public static Sprite bonusSprite;
	public static int bfState;
	public static int[] bulletXs;
	public static int[] bulletYs;
	public static int[] bonusTypes;
	public static int bonusCount;
	public static boolean attackPending;
	public static int attackableCount;
	public static boolean attackAllPending;
	public static Sprite[] uiSprites;
	public static Image backgroundImage;
	public static Graphics backGraphics;
	public static int loadingPercent;
	public static int loadingStep;
	public static Image[] buttonImages;
	public static final int FEATURE_AUDIO = 8;
	public static final int STATE_SIZE = 224;



	// Reads 11 entries of 17 values each and tracks the range of the frame ids found.
	private static void loadFrameTable() {
		try {
			// 187 slots are 11 entries of 17 values each; inside an entry slots 0-1 hold bytes,
			// 2-5, 6-9 and 10-13 hold ints, 14 one byte and 15-16 the frame ids.
			activeIndex = new int[187];
			DataInputStream dis;
			int count;
			short ch;
			dis = openPackStream(315);
			dis.readInt();
			// Starts at 0xFFFF so the first real id becomes the minimum; ids of -1 mark empty
			// slots and are left out of both the minimum and the maximum.
			animOffset = 0xFFFF;
			hudTop = hudLeft = 0;
			final int STRIDE = 17;
			for (int unit = 0; unit < 11; ++unit) {
				int bi = unit * STRIDE;
				count = dis.readInt();
				for (int i = 0; i < count; ++i)
					activeIndex[bi + 0 + i] = dis.readByte();
				count = dis.readInt();
				for (int i = 0; i < count; ++i)
					activeIndex[bi + 2 + i] = dis.readInt();
				count = dis.readInt();
				for (int i = 0; i < count; ++i)
					activeIndex[bi + 6 + i] = dis.readInt();
				count = dis.readInt();
				for (int i = 0; i < count; ++i)
					activeIndex[bi + 10 + i] = dis.readInt();
				activeIndex[bi + 14] = dis.readByte();
				count = dis.readInt();
				for (int i = 0; i < count; ++i) {
					ch = dis.readShort();
					activeIndex[bi + 15 + i] = ch;
					if (ch != -1) {
						if (ch < animOffset)
							animOffset = ch;
						if (ch > hudLeft)
							hudLeft = ch;
					}
				}
			}
			dis.close();
			// hudTop is the span of the ids seen, for example ids 5 and 12 give animOffset 5,
			// hudLeft 12 and hudTop 7.
			hudTop = hudLeft - animOffset;
		} catch (Exception x) {
		}
	}





	private static void loadTileTable() {
		try {
			DataInputStream dis;
			dis = openPackStream(320);
			shortBuffer = readShortTable(dis);
			dis.close();
		} catch (Exception e) {
		}
	}





	// Reads one stage record; values of -1 leave the current setting unchanged.
	// With commit false the record is only skipped.
	private static void readStateRecord(DataInputStream dis, boolean commit) {
		try {
			byte t;
			t = dis.readByte();
			if (commit && t != -1)
				repaintNeeded(t);
			int n = dis.readInt();
			if (commit && n != -1)
				flags = n;
			short s;
			s = dis.readShort();
			if (commit && s != -1)
				shortParamA = s;
			s = dis.readShort();
			if (commit && s != -1)
				lastRank = s;
			s = dis.readShort();
			if (commit && s != -1)
				defaultState = s;
			t = dis.readByte();
			if (commit && t != -1)
				heroX = t;
			t = dis.readByte();
			if (commit && t != -1)
				cursorX2 = t;
			t = dis.readByte();
			if (commit && t != -1)
				mapWidth = t;
			t = dis.readByte();
			if (commit && t != -1)
				mapHeight = t;
			t = dis.readByte();
			if (commit && t != -1)
				cursorY = t;
			t = dis.readByte();
			if (commit && t != -1)
				animFrame = t;
			t = dis.readByte();
			if (commit && t != -1) {
				altRowValue = (t);
				// aiLevel follows the opposite row value here, but a later byte that is not -1
				// overrides it.
				aiLevel = (1 - altRowValue);
			}
			t = dis.readByte();
			if (commit && t != -1) {
				playerSide = t;
				// playerSide and activeLayer always stay complementary; the next byte, when
				// present, overrides this pair.
				activeLayer = (1 - playerSide);
			}
			t = dis.readByte();
			if (commit && t != -1) {
				activeLayer = t;
				playerSide = (1 - activeLayer);
			}
			t = dis.readByte();
			if (commit && t != -1)
				aiLevel = t;
			t = dis.readByte();
			if (commit && t != -1)
				flashTimer = t;
			t = dis.readByte();
			if (commit && t != -1)
				activeSide = t;
			int count, i = 0;
			byte frame, info;
			for (byte tc = 0; tc < 2; tc++) {
				// A positive count replaces the side's unit list; a count of 0 or less keeps the
				// units already there.
				if ((count = dis.readInt()) > 0)
					unitCounts[tc] = 0;
				// The count is in bytes, not units: i advances per byte, so a unit with info -1
				// takes 2 bytes and any other takes 4, e.g. count 6 holds one short and one long
				// unit.
				for (i = 0; i < count; i++) {
					frame = dis.readByte();
					animFrames[tc][unitCounts[tc]++] = (frame);
					initUnit(tc, (unitCounts[tc] - 1));

					info = dis.readByte();
					i++;
					if (info != -1) {
						byte[] vs;
						byte next, last;
						next = dis.readByte();
						i++;
						last = dis.readByte();
						i++;

						(vs = layerRows[tc][(unitCounts[tc] - 1)])[2] = info;
						vs[3] = next;
						vs[4] = last;
						// Bit 4 in byte 8 records that bytes 2 to 4 came from the stage record.
						vs[8] = (byte) ((vs[8] | 4));
					}
				}
			}
		} catch (Exception x) {
		}
	}





	// Stage 26 keeps the loaded state and only refreshes the frame position.
	private static void loadStageState(int stage, boolean actual) {
		DataInputStream dis;
		// Stage 26 reads no record and leaves cursorX as it was.
		if (stage == 26) {
			frameX = (dirtyFlags[altRowValue][cursorX]);
			frameY = (fontHeights[altRowValue][cursorX]);
			return;
		}
		try {
			dis = openPackStream(327);
			// The leading int is skipped; then the records before the wanted stage are read
			// without effect to reach it.
			dis.readInt();
			for (int mm = 0; mm < stage; mm++)
				readStateRecord(dis, false);
			readStateRecord(dis, true);
			dis.close();

			cursorX = (stage);
			dataLoaded2 = (actual);
			frameX = (dirtyFlags[altRowValue][stage]);
			frameY = (fontHeights[altRowValue][stage]);
		} catch (Exception x) {
		}
	}





	public static void repaintNeeded(int levelIndex) {
		loadStageState(levelIndex, (false));
	}





	private static void readSheetData(int sheet, DataInputStream dis) {
		try {
			int n;

			// The first byte is the row width and the second the row count; the matrix is count
			// rows of width bytes.
			n = dis.readByte();
			animStarts[sheet] = (n);
			n = dis.readByte();
			animEnds[sheet] = (n);
			dis.readInt();
			animFrames3[sheet] = (new byte[n][animStarts[sheet]]);
			for (int i = 0; i < n; i++) {
				byte[] vs = animFrames3[sheet][i];
				for (int j = 0; j < animStarts[sheet]; j++)
					vs[j] = (dis.readByte());
			}
			// Each entry is three shorts, a kind and an x,y pair, so the stored int is divided by
			// 3.
			int n2 = (dis.readInt() / 3);
			animSpeed2 = 0;
			// Row kinds: 0 and 1 hold speed pairs, 2 to 5 bonus spots, 6 to 10 enemy spots.
			for (int i = 0; i < n2; i++) {
				short row = dis.readShort();
				switch (row) {
				case 0: {
					animSpeeds[0] = dis.readShort();
					animSpeeds[1] = dis.readShort();
				}
					break;
				case 1: {
					animSpeeds[2] = dis.readShort();
					animSpeeds[3] = dis.readShort();
				}
					break;
				case 2:
				case 3:
				case 4:
				case 5: {
					// bfState is not reset here, so the second sheet appends to the spots of the
					// first.
					bulletXs[bfState] = dis.readShort();
					bulletYs[bfState] = dis.readShort();
					bonusTypes[bfState] = row - 2;
					bfState++;
				}
					break;
				case 6:
				case 7:
				case 8:
				case 9:
				case 10: {
					// Kind 6 maps to sprite 0, kinds 7 and 8 to 1, kinds 9 and 10 to 2.
					int k = 0;
					if (row != 7 && row != 8) {
						if (row == 9 || row == 10)
							k = 2;
					} else
						k = 1;
					// Slots 0,1 hold the current position and 2,3 keep the starting copy.
					enemyPositions[animSpeed2][0] = (enemyPositions[animSpeed2][2] = dis.readShort());
					enemyPositions[animSpeed2][1] = (enemyPositions[animSpeed2][3] = dis.readShort());

					enemyPositions[animSpeed2][6] = (k);
					enemyPositions[animSpeed2][5] = (row);
					// Slot 4 cycles 0 to 3 by the order enemies appear in.
					enemyPositions[animSpeed2][4] = (animSpeed2 % 4);
					// Each enemy sprite kind is loaded once and shared.
					if (bonusSprites[k] == null)
						bonusSprites[k] = loadSprite(397 + k);
					animSpeed2++;
				}
					break;
				default:
					break;
				}
			}
		} catch (Exception x) {
		}
	}





	// Each stage entry in frameCoords spans 31 values.
	private static void loadStageData(int dataIndex, int pane) {
		byte tc;
		int k = 0, firstOffset, secondOffset, thirdOffset;
		// Slots 0 to 2 of the 31 hold the sprite offset and the two sheet offsets; slot 4 plus
		// pane holds the cursor color.
		firstOffset = (frameCoords[dataIndex * 31 + 0]);
		secondOffset = (frameCoords[dataIndex * 31 + 1]);
		thirdOffset = (frameCoords[dataIndex * 31 + 2]);
		tc = (byte) (levelData2[firstOffset]);
		// The pack stays loaded while the sprite and both sheets are read, and is dropped only
		// afterwards.
		loadPack(tc);

		k = firstOffset;
		activeMenu = (createSprite(readPackBytes(k), pane, (true)));

		k = (frameCoords[dataIndex * 31 + 4 + pane]);
		cursorColor = (k);

		// Reset before the first sheet so bonus spots from both sheets count from zero.
		bfState = 0;
		k = secondOffset;
		readSheetData(0, openPackStream(k));
		// A third offset of -1 means there is no second sheet; its sizes are zeroed so it reads as
		// empty.
		if (thirdOffset != -1) {
			k = thirdOffset;
			readSheetData(1, openPackStream(k));
		} else {
			animFrames3[1] = null;
			animEnds[1] = (animStarts[1] = 0);
		}

		// Pixel size of the first sheet, e.g. width 10 and 8 rows give 320 by 128.
		animTimer = (animStarts[0] * 32);
		animIndex = (animEnds[0] * 16);
		unloadPack(tc);
		finishStageLoad();
		Runtime.getRuntime().gc();
	}





	private static void createBackBuffer() {
		// The back buffer is fixed at 288 by 272 pixels.
		loadingPercent = (288);
		loadingStep = (272);
		backgroundImage = (Image.createImage(loadingPercent, loadingStep));
		backGraphics = (backgroundImage.getGraphics());
		Runtime.getRuntime().gc();
	}





	private static void clearCurrentSprites() {
		activeMenu = null;
		int mm = 0;
		while (mm < animFrames3.length) {

			animFrames3[mm++] = null;
		}
	}





	// Loads the sprites of one side, switching resource packs only when the pack changes.
	private static void loadLayerSprites(int layerIndex, int pane) {
		int layerId;
		Sprite[] vs;
		int objectIndex, loadedPack = -1;

		vs = unitSprites[layerIndex];
		for (int mm = 0; mm < unitCounts[layerIndex]; mm++) {
			layerId = (layerRows[layerIndex][mm][1]);
			objectIndex = (unitStats[layerId * 12 + 8 + pane]);
			// Object offsets of -1 and -2 mean the unit kind has no sprite.
			if (objectIndex == -1 || objectIndex == -2) {
				vs[layerId] = (null);
			} else {
				byte c = (byte) (levelData2[objectIndex]);
				if (c != loadedPack) {
					if (loadedPack != -1)
						unloadPack(loadedPack);
					loadedPack = (c);
					loadPack(loadedPack);
				}

				// Sprites are stored by unit kind, so units of the same kind share one sprite.
				vs[layerId] = (createSprite(readPackBytes(objectIndex), animFrame, (false)));
			}
			objectIndex = -1;
			// Unit kinds 1, 2, 0 and 10 need the extra UI sprites 0, 1, 2 and 3, each loaded once.
			switch (layerId) {
			case 0: {
				objectIndex = 2;
			}
				break;
			case 1: {
				objectIndex = 0;
			}
				break;
			case 2: {
				objectIndex = 1;
			}
				break;
			case 10: {
				objectIndex = 3;
			}
				break;
			}
			if (objectIndex != -1) {

				if (uiSprites[objectIndex] == null) {
					uiSprites[objectIndex] = (loadSpriteOptional(390 + objectIndex, (true)));
				}
			}
		}
		// The last pack in use is released only after the loop.
		if (loadedPack != -1)
			unloadPack(loadedPack);
	}





	private static void clearLayerSprites() {
		Sprite[] vs;
		for (int j = 0; j < unitSprites.length; j++) {
			vs = unitSprites[j];
			for (int i = 0; i < vs.length; i++) {
				vs[i] = null;
			}
		}
	}





	// Rebuilds a shared sprite's frames once the last unit using it has been reached.
	private static void updateLayerSprite(int layerIndex, byte[] levelRow) {
		int layerId;
		Sprite sprite;
		layerId = levelRow[1];
		if ((sprite = unitSprites[layerIndex][layerId]) == null)
			return;
		boolean there;
		byte[][] vs = layerRows[layerIndex];
		there = false;
		for (int mm = (levelRow[0] + 1); mm < unitCounts[layerIndex]; mm++) {
			if (layerId == vs[mm][1]) {
				there = true;
				break;
			}
		}
		if (!there) {
			sprite.clear();

			for (int mm = 0; mm < unitCounts[layerIndex]; mm++) {
				if (layerId == vs[mm][1]) {
					switch (layerId) {
					// Kinds 3 and 17 add a frame at 4 past the direction, then fall through to the
					// base frame.
					case 3: {
						sprite.addFrame(animFrame, (4 + vs[mm][4]));
					}
						break;
					case 8:
					case 10:
					case 11:
					// These kinds take only frame 0; continue skips the base frame.
					case 16: {
						sprite.addFrame(animFrame, (0));
					}
						continue;
					case 9: {
						// Kind 9 gets four fixed frames and no direction frame.
						sprite.addFrame(animFrame, (0));
						sprite.addFrame(animFrame, (4));
						sprite.addFrame(animFrame, (1));
						sprite.addFrame(animFrame, (5));
					}
						continue;
					case 17: {
						sprite.addFrame(animFrame, (4 + vs[mm][4]));
					}
						break;
					default:
						break;
					}
					sprite.addFrame(animFrame, (vs[mm][4]));
				}
			}
		}

		Runtime.getRuntime().gc();
	}





	private static void releaseAllSprites() {
		clearCurrentSprites();
		clearLayerSprites();

		for (int i = 0; i < cachedSprites.length; i++)
			cachedSprites[i] = null;

		for (int i = 0; i < effectSprites.length; i++)
			effectSprites[i] = null;
		uiSprites[5] = null;
		uiSprites[6] = null;

		for (int i = 0; i < bonusSprites.length; i++)
			bonusSprites[i] = null;
		bonusSprite = null;

		cancelButton = null;

		for (int i = 0; i < 4; i++)
			uiSprites[i] = null;
		buttonSprites[3] = null;
		commandSprite = null;

		for (int mm = 0; mm < 2; mm++)
			arrowSprites[mm] = null;
		burstSprite = null;
		// The banner sprite is kept and only emptied, unlike the others which are dropped.
		bannerSprite.clear();

		configBytes = null;
		// The audio track is dropped only when the audio feature bit is set.
		if ((flags & FEATURE_AUDIO) != 0)
			audioTrackC = null;

		Runtime.getRuntime().gc();
	}





	// Packs the 21 settings, 27 best scores and 8 stats as big-endian ints.
	private static byte[] encodeSaveBytes() {
		int i;
		byte[] ret = new byte[STATE_SIZE];
		int ri = 0;
		for (int mm = 0; mm < 21; mm++) {
			i = (saveData[mm]);
			ret[ri++] = ((byte) (((i) >> 24) & 0xff));
			ret[ri++] = ((byte) (((i) >> 16) & 0xff));
			ret[ri++] = ((byte) (((i) >> 8) & 0xff));
			ret[ri++] = ((byte) ((i) & 0xff));
		}

		for (int mm = 0; mm < 27; mm++) {
			i = (bestScores[mm]);
			ret[ri++] = ((byte) (((i) >> 24) & 0xff));
			ret[ri++] = ((byte) (((i) >> 16) & 0xff));
			ret[ri++] = ((byte) (((i) >> 8) & 0xff));
			ret[ri++] = ((byte) ((i) & 0xff));
		}

		for (int mm = 0; mm < 8; mm++) {
			i = (statIndices[mm]);
			ret[ri++] = ((byte) (((i) >> 24) & 0xff));
			ret[ri++] = ((byte) (((i) >> 16) & 0xff));
			ret[ri++] = ((byte) (((i) >> 8) & 0xff));
			ret[ri++] = ((byte) ((i) & 0xff));
		}

		return (ret);
	}





	/**
	 * Reads the same layout back; the buffer must hold at least 224 bytes.
	 */
	private static void decodeSaveBytes(byte[] buf) {
		int ri;

		{
			saveData = new int[21];
			ri = 0;
			for (int mm = 0; mm < 21; mm++) {
				saveData[mm] = (buf[ri++] & 0xFF) << 24;
				saveData[mm] |= (buf[ri++] & 0xFF) << 16;
				saveData[mm] |= (buf[ri++] & 0xFF) << 8;
				saveData[mm] |= buf[ri++] & 0xFF;
			}
		}

		{
			bestScores = new int[27];
			for (int mm = 0; mm < 27; mm++) {
				bestScores[mm] = (buf[ri++] & 0xFF) << 24;
				bestScores[mm] |= (buf[ri++] & 0xFF) << 16;
				bestScores[mm] |= (buf[ri++] & 0xFF) << 8;
				bestScores[mm] |= buf[ri++] & 0xFF;
			}
		}

		{
			statIndices = new int[8];
			for (int mm = 0; mm < 8; ++mm) {
				statIndices[mm] = (buf[ri++] & 0xFF) << 24;
				statIndices[mm] |= (buf[ri++] & 0xFF) << 16;
				statIndices[mm] |= (buf[ri++] & 0xFF) << 8;
				statIndices[mm] |= buf[ri++] & 0xFF;
			}
		}
	}





	// Creates the default save on first run, otherwise loads it, then applies each setting.
	private static void loadSaveFile() {
		try {
			RecordStore rs;
			// A single record is used, with id 1, the first id a record store hands out.
			rs = (RecordStore.openRecordStore("0", true));
			if (rs.getNumRecords() == 0) {
				saveData = new int[21];
				saveData[0] = 1;
				saveData[1] = (cameraX2);
				saveData[2] = 1;
				saveData[3] = 1;
				saveData[4] = (0);
				saveData[5] = (0);
				saveData[6] = (0);
				saveData[7] = (0);
				saveData[8] = (0);
				saveData[9] = (1);
				saveData[10] = (1);
				saveData[11] = (0);
				// Slot 12 starts at -1, the same value readConfigRecord sets before loading.
				saveData[12] = (-1);
				saveData[13] = (0);
				saveData[14] = (0);
				saveData[15] = (0);
				saveData[16] = (0);
				saveData[17] = (0);
				saveData[18] = (0);
				saveData[19] = (0);
				saveData[20] = (0);

				{
					bestScores = new int[27];
					for (int mm = 0; mm < 27; ++mm)
						bestScores[mm] = (0);
				}

				{
					statIndices = new int[8];
					for (int mm = 0; mm < 8; ++mm)
						statIndices[mm] = (0);
				}

				rs.addRecord(encodeSaveBytes(), 0, STATE_SIZE);
			} else {
				decodeSaveBytes(rs.getRecord(1));
			}
			// Each loaded setting is applied in order, so slot 1 reloads the layer data at
			// startup.
			for (byte idx = 0; idx < 21; idx++)
				applySaveValue(idx);
			rs.closeRecordStore();
		} catch (Exception x) {
		}
	}





	private static void writeSaveFile() {
		RecordStore rs;
		try {
			rs = (RecordStore.openRecordStore("0", true));
			rs.setRecord(1, encodeSaveBytes(), 0, STATE_SIZE);
			rs.closeRecordStore();
		} catch (Exception x) {
		}
	}





	private static void applySaveValue(int index) {
		switch (index) {
		case 0: {
			if (saveData[index] != 0) {
				// Sound is started or stopped only when the setting differs from the current
				// state.
				if (!SoundPlayer.enabled) {
					SoundPlayer.start();
					SoundPlayer.enabled = true;
				}
			} else if (SoundPlayer.enabled) {
				SoundPlayer.stop(-1);
				SoundPlayer.enabled = false;
			}
		}
			break;
		case 1: {
			cameraX2 = (saveData[index]);
			loadLayerData(0 + cameraX2);
			// The world is reset only when activeKey is not 65535.
			if (activeKey != 65535)
				resetWorld();
		}
			break;
		}
	}





	private static void writeSoundFlag() {
		RecordStore rs;
		byte[] buf;
		try {
			rs = RecordStore.openRecordStore("2", true);
			buf = new byte[1];
			buf[0] = (1);
			// Each call appends a record, while hasSoundFlag reads only record 1.
			rs.addRecord(buf, 0, 1);
			rs.closeRecordStore();
		} catch (Exception x) {
		}
	}





	private static boolean hasSoundFlag() {
		RecordStore rs;
		byte[] buf;
		try {
			rs = (RecordStore.openRecordStore("2", true));
			// An empty store gives false; any failure to open or read gives true.
			if (rs.getNumRecords() == 0) {
				rs = null;
				return (false);
			}
			buf = (rs.getRecord(1));
			rs.closeRecordStore();
			rs = null;
			if (buf[0] != 1)
				return (false);
		} catch (Exception x) {
			return (true);
		}
		return (true);
	}





	private static void writeConfigRecord() {
		RecordStore rs;
		// The current stage is remembered in slot 12 when the config record is written.
		saveData[12] = (cursorX);
		try {
			rs = (RecordStore.openRecordStore("1", true));
			if (rs.getNumRecords() == 0)
				rs.addRecord(configBytes, 0, configBytes.length);
			else
				rs.setRecord(1, configBytes, 0, configBytes.length);

			rs.closeRecordStore();
		} catch (Exception x) {
		}
	}





	/**
	 * The write order fixes the byte layout, so a reader must consume the arrays and fields in
	 * this exact sequence; a failure part way returns the bytes written so far.
	 */
	private static byte[] encodeState() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {

			for (int i = 0; i < layerRows.length; i++)
				for (int j = 0; j < layerRows[i].length; j++)
					out.write(layerRows[i][j]);

			for (int i = 0; i < layerFlags.length; i++)
				for (int j = 0; j < layerFlags[i].length; j++)
					out.write(layerFlags[i][j]);

			for (int i = 0; i < layerMeta.length; i++)
				for (int j = 0; j < layerMeta[i].length; j++)
					out.write(layerMeta[i][j]);

			for (int i = 0; i < collisionGrid.length; i++)
				out.write(collisionGrid[i]);

			for (int i = 0; i < cellFlags.length; i++)
				out.write(cellFlags[i]);

			for (int i = 0; i < cellRowCount.length; i++)
				out.writeInt(cellRowCount[i]);

			for (int i = 0; i < attempts.length; i++)
				out.writeInt(attempts[i]);

			out.writeInt(activeSide2);
			out.writeInt(cameraAH);
			out.writeInt(bonusCount);

			out.writeBoolean(attackPending);
			out.writeInt(attackableCount);
			out.writeBoolean(attackAllPending);
			out.writeInt(activeSide);
			out.write(baseSpeed);
			out.writeInt(cellCounts[0]);
			out.writeInt(cellCounts[1]);

			for (int i = 0; i < weaponSlots.length; i++)
				out.writeInt(weaponSlots[i]);

			for (int i = 0; i < itemSlots.length; i++)
				out.writeInt(itemSlots[i]);
		} catch (Exception x) {
		}
		return (bos.toByteArray());
	}





	private static void readConfigRecord() {
		RecordStore rs;
		// Slot 12 is cleared before loading, so it stays -1 when no config record exists.
		saveData[12] = (-1);
		try {
			rs = (RecordStore.openRecordStore("1", true));
			if (rs.getNumRecords() != 0)
				loadGameData(rs.getRecord(1));

			rs.closeRecordStore();
		} catch (Exception x) {
		}
	}
}
