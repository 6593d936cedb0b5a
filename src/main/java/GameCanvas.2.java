import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	public static boolean[] unlocked;

	public static int activeLayer;

	public static int aimX;

	public static Sprite sprite;

	public static int activeEvent;

	public static int pendingTasks;

	public static int deviceModel = -1;

	public static byte[][] cellGrid;

	public static byte[] buffer;

	public static byte[] auxBuffer;

	public static int stateMode;

	public static short defaultState;

	public static int actionType;

	public static int attackMode;

	public static char[] charTableA;

	public static char[] charTableH;

	public static GloftNBCO midlet;

	public static boolean gameOver3;

	public static byte cellShift = 7;

	public static boolean busy;

	public static GameCanvas instance;

	public static Sprite[] hudSprites = new Sprite[3];

	public static Thread gameThread;

	public static int cameraY;

	public static int cameraX;

	public static boolean paused = true;

	public static boolean cheatMode = false;

	public static int blockCount;

	public static int currentSide;

	public static boolean running2 = false;

	public static int cameraX2;

	public static int progress;

	public static int unusedK;

	public static int unusedL;

	public static char[] charTableE;

	public static int frameCounter;

	public static long lastFrameTime;

	public static int currentIndex;

	public static int blackScore;

	public static int clipMask;

	public static int dirtyMask;

	public static Graphics graphics;

	public static int frameFlags;

	public static int[] cellOwners;

	public static int frameDelay = 8;

	public static Dialog currentLevel = null;

	public static int bufferPos2;

	public static boolean cellReady;

	public static char[] charTableG;

	public static String[] labelStrings;

	public static boolean hasSave;

	public static int loadStep = 0;

	public static int anchorX;

	public static short[][] animFrames2;

	public static int animUnit;

	public static int aimY;

	public static short shortParamA;

	public static byte slotCount = 5;

	public static byte frameState = 0;

	public static byte menuSize = 0;

	public static byte[] commandBuffer;

	public static int currentScreen = -2;

	public static byte animPhase;

	public static boolean dirty;

	public static int leftFlags;

	public static int tmpFlags;

	public static short lastRank;

	public static int[] flagsArray;

	public static boolean[] collisionFlags;

	public static boolean menuOpen;

	public static Sprite[] slotLayers;

	public static char[] charTableB;

	public static int mapHeight;

	public static int[] frameDelays;

	public static byte[] byteBufferA;

	public static byte[] byteBufferB;

	public static byte[] replayData;

	public static boolean isPaused;

	public static char[] charTableF;

	public static int flags;

	public static int activeKey;

	public static short[][] levelData;

	public static int mapWidth;

	public static boolean dataLoaded = false;

	public static boolean gameOver;

	public static int[] frameIndices;

	public static Sprite sprite2;

	public static short[] textIds = new short[] { 8473, 8452, 8466, 8451 };

	public static char[] charTableC;

	public static byte[][][] tileMaps;

	/**
	 * Drops the entry matching (targetCode, targetStation, flagIndex); with updateProperty set it
	 * first writes the stored value at offset 6 back to the property at offset 4.
	 */
	private static void removeEntry(int targetCode, int targetStation,
			int flagIndex, boolean updateProperty) {
		// 65535 marks "no key" and "no flag", so there is nothing to look up.
		if (activeKey == 65535 || flagIndex == 65535) {
			return;
		}
		int index = findEntry(targetCode, targetStation, flagIndex);
		if (index != -1) {
			if (updateProperty) {
				int value = charTableH[index + 6];
				// Properties 5 and 6 hold signed 16-bit values; the cast turns a stored char such
				// as 0xFFFE back into -2 instead of 65534.
				switch (charTableH[index + 4]) {
				case 5:
				case 6:
					value = (short) value;
					break;
				}
				setProperty(targetCode << 16 | targetStation,
						charTableH[index + 4], value);
			}
			// Clearing the first char frees the ten-char entry, since lookups and inserts test
			// that char against 65535.
			charTableH[index] = '\uffff';
			// The lookup uses the chars at offsets 3 and 2 of the freed entry; opcode 15 runs only
			// when no entry matches them.
			int fallbackIndex = findEntry(targetCode,
					charTableH[index + 3], charTableH[index + 2]);
			if (fallbackIndex == -1) {
				executeOpcodes(15, targetCode, targetStation, 0, 0);
			}
		}
	}

	// Each key owns four entries of ten chars in charTableH.
	private static void addEntry(int targetCode, int targetStation,
			int beforeCode, int beforeStation, int afterCode,
			int afterStation, int startX, int startY, int width) {
		// Key k's block starts at (activeKey - k) * 40, so k = activeKey maps to offset 0 and k =
		// activeKey - 1 to offset 40.
		int offset = (activeKey - targetCode) * 40;
		boolean duplicate = false;
		// This scan stops only at a free entry. A full block of four entries therefore runs into
		// the next key's block, and the bound check below then skips the insert.
		while (charTableH[offset] != 65535) {
			if (charTableH[offset] == beforeCode
					&& charTableH[offset + 1] == targetStation) {
				duplicate = true;
				break;
			}
			offset += 10;
		}
		// The insert happens only on a new (beforeCode, targetStation) pair that lands inside this
		// key's own 40 chars; a duplicate or a full block is silently ignored.
		if (!duplicate && offset < (activeKey - targetCode) * 40 + 40) {
			charTableH[offset] = (char) beforeCode;
			charTableH[offset + 1] = (char) targetStation;
			charTableH[offset + 2] = (char) afterStation;
			charTableH[offset + 3] = (char) afterCode;
			charTableH[offset + 4] = (char) beforeStation;
			// Offset 5 keeps the property value read at insertion time.
			charTableH[offset + 5] = (char) readProperty(
					targetCode << 16 | targetStation, beforeStation);
			charTableH[offset + 6] = (char) startX;
			charTableH[offset + 7] = (char) startY;
			charTableH[offset + 8] = (char) 0;
			charTableH[offset + 9] = (char) width;
		}
	}

	/**
	 * Checks all four entries of the key's block, free ones included, and returns the char offset
	 * of the match or -1.
	 */
	private static int findEntry(int beforeCode, int beforeStation,
			int afterCode) {
		int offset = (activeKey - beforeCode) * 40;
		for (int i = 0; i < 4; i++) {
			if (charTableH[offset] == afterCode
					&& charTableH[offset + 1] == beforeStation) {
				return offset;
			}
			offset += 10;
		}
		return -1;
	}

	/**
	 * Sets bit 0x100 on each slot along a chain. The walk continues while the slot has bit 0x400
	 * and its next-station char (offset 1) is not 65535.
	 */
	private static void markLinked(int code, int station) {
		boolean chained;
		do {
			charTableA[5 + findSlotIndex(code, station)] |= 0x100;
			chained = (charTableA[5 + findSlotIndex(code, station)] & 0x400) != 0;
		} while ((station = charTableA[1
				+ findSlotIndex(code, station)]) != 65535
				&& chained);
	}

	/**
	 * Runs once per key from 0 to activeKey inclusive, so activeKey must not be 65535 here;
	 * callers check this.
	 */
	private static void refreshLinks() {
		for (int i = 0; i <= activeKey; i++) {
			markLinked(i, charTableA[2 + charTableB[activeKey - i]]);
		}
	}

	/**
	 * The pack is loaded before deviceModel changes, so deviceModel still holds the previous value
	 * while loadData runs.
	 */
	private static void selectItem(int index) {
		loadData(readPackBytes(index));
		deviceModel = index;
	}

	/**
	 * Turns held flags into queued directions. Several flags map to the same code, so one frame
	 * can enqueue the same direction more than once.
	 */
	private static void applyFlagDirections() {
		if (hasInput()) {
			enqueue(6);
		}
		if (isFlagSet(1024)) {
			enqueue(0);
		}
		if (isFlagSet(4096)) {
			enqueue(1);
		}
		if (isFlagSet(2048)) {
			enqueue(2);
		}
		if (isFlagSet(8192)) {
			enqueue(3);
		}
		if (isFlagSet(4)) {
			enqueue(0);
		}
		if (isFlagSet(256)) {
			enqueue(1);
		}
		if (isFlagSet(16)) {
			enqueue(2);
		}
		if (isFlagSet(64)) {
			enqueue(3);
		}
		if (isFlagSet(32)) {
			enqueue(4);
		}
		if (isFlagSet(262144)) {
			enqueue(4);
		}
		if (isFlagSet(131072)) {
			enqueue(4);
		}
		if (isFlagSet(65536)) {
			enqueue(5);
		}
	}

	/**
	 * A frameDelays entry of -1 marks a free slot. In use, frameDelays holds the sprite pack code
	 * and frameIndices its reference count.
	 */
	private static void initSlots() {
		frameDelays = new int[32];
		frameIndices = new int[32];
		slotLayers = new Sprite[32];
		for (int i = 0; i < 32; i++) {
			frameDelays[i] = -1;
			frameIndices[i] = 0;
			slotLayers[i] = null;
		}
	}

	/**
	 * Only unit 1 is counted. The first acquire of a code takes a free slot with count 1, and
	 * later acquires increment that count.
	 */
	private static void acquireSlot(int unit, int code) {
		switch (unit) {
		case 0:
			break;
		case 1:
			int i = 0;
			while (i < 32 && frameDelays[i] != code) {
				i++;
			}
			if (i == 32) {
				int j = 0;
				// When all 32 slots are taken, j reaches 32 and the store below throws
				// ArrayIndexOutOfBoundsException.
				while (j < 32 && frameDelays[j] != -1) {
					j++;
				}
				frameDelays[j] = code;
				frameIndices[j] = 1;
			} else {
				frameIndices[i]++;
			}
			break;
		case 2:
			break;
		}
	}

	/**
	 * The code must already hold a slot; otherwise i is 32 and the decrement throws.
	 */
	private static void releaseSlot(int unit, int code) {
		switch (unit) {
		case 0:
			break;
		case 1:
			int i = 0;
			while (i < 32 && frameDelays[i] != code) {
				i++;
			}
			frameIndices[i]--;
			break;
		case 2:
			break;
		}
	}

	/**
	 * Frees slots whose count dropped to 0 and discards their cached sprite, so the next draw
	 * reloads it.
	 */
	private static void pruneSlots() {
		for (int i = 0; i < 32; i++) {
			if (frameDelays[i] != -1 && frameIndices[i] == 0) {
				frameDelays[i] = -1;
				frameIndices[i] = 0;
				slotLayers[i] = null;
			}
		}
	}

	/**
	 * Returns the next frame index. At the end of the animation it wraps to 0 when play is set;
	 * otherwise it stays on the last frame.
	 */
	private static int drawAnimatedFrame(Graphics g, int code, int x, int i,
			boolean play, int anchorX, int anchorY) {
		int j = 0;
		while (j < 32 && frameDelays[j] != code) {
			j++;
		}
		Sprite sprite = slotLayers[j];
		// The sprite is loaded lazily on first draw. Its raw data is nulled once the modules are
		// built, to free memory.
		if (sprite == null) {
			sprite = new Sprite();
			sprite.load(readPackBytes(frameDelays[j]), 0);
			sprite.buildModules(0, 0, -1, -1);
			sprite.data = null;
			slotLayers[j] = sprite;
		}
		sprite.paintAnimFrame(g, x, i, anchorX, anchorY, 0, 0, 0);
		i++;
		if (i >= sprite.getAnimLength(x)) {
			if (play) {
				i = 0;
			} else {
				i--;
			}
		}
		return i;
	}

	/**
	 * Bits 0x3000 of index choose the horizontal anchor and bits 0xC000 the vertical one; the low
	 * bits select the HUD sprite.
	 */
	private static void drawSpriteSlot(Graphics g, int code, int index,
			int unit, int x, int y, int anchorX, int anchorY) {
		if ((short) code == -1) {
			return;
		}
		int offset = 0;
		switch (index & 0x3000) {
		case 4096:
			offset = 4;
			break;
		case 8192:
			offset = 8;
			x += anchorX;
			if (code == 4623) {
				x--;
			}
			if (code == 2612) {
				x -= 4;
			}
			break;
		default:
			offset = 1;
			// Without an explicit horizontal alignment the text is centred: x moves by half the
			// width and the anchor is HCENTER (1).
			x += anchorX >> 1;
			break;
		}
		int baseAnchor = 0;
		switch (index & 0xc000) {
		case 16384:
			baseAnchor = offset | 32;
			y += anchorY;
			break;
		case 32768:
			baseAnchor = offset | 16;
			break;
		default:
			baseAnchor = offset | 2;
			// Likewise, y moves by half of anchorY and the anchor is VCENTER (2).
			y += anchorY >> 1;
			break;
		}
		// -61441 is ~0xF000, which clears both alignment fields and leaves the HUD sprite index.
		int slotIndex = index & -61441;
		hudSprites[slotIndex].palette = unit;
		if (code != 8467) {
			hudSprites[slotIndex].wrapText(getTile((short) code), anchorX, true);
		} else {
			hudSprites[slotIndex].wrapText(getTile((short) code), anchorX, false);
		}
		hudSprites[slotIndex].drawWrappedText(g, getTile((short) code), x, y, baseAnchor);
	}

	private static void initSlotFlags() {
		int i = 0;
		frameState = 0;
		menuSize = 0;
		// The unlocked array has cellShift (7) entries, enough for slots 0..slotCount (5)
		// inclusive. collisionFlags gets one entry per link property.
		unlocked = new boolean[cellShift];
		collisionFlags = new boolean[frameDelay];
		for (i = 0; i < slotCount; i++) {
			String key = readAppProperty(i);
			if (key.trim().toLowerCase().equals("del") && i != 4) {
				unlocked[i] = false;
			} else if (i == 4
					&& !key.toLowerCase().startsWith("http://")) {
				unlocked[i] = false;
			} else {
				unlocked[i] = true;
				frameState++;
			}
		}
		labelStrings = new String[8];
		// Properties 5 onward hold link URLs; each valid one is stored in labelStrings, which
		// holds at most 8.
		for (i = 0; i < frameDelay; i++) {
			String key = readAppProperty(i + 5);
			if (!key.trim().toLowerCase().startsWith("http://")) {
				collisionFlags[i] = false;
			} else {
				collisionFlags[i] = true;
				labelStrings[(int) menuSize] = key;
				menuSize++;
			}
		}
		if (menuSize == 0) {
			// Slot slotCount is shown only when at least one link URL exists.
			unlocked[(int) slotCount] = false;
		} else {
			unlocked[(int) slotCount] = true;
			frameState++;
		}
	}

	/**
	 * When actionType is 4, the last column is excluded and three rows are reserved on the side
	 * given by currentSide.
	 */
	private static boolean isInside(int targetCode, int targetStation) {
		return targetCode >= 0
				&& targetCode < mapWidth
						- (actionType == 4 ? 1 : 0)
				&& targetStation >= (actionType == 4
						&& currentSide == 0 ? 3 : 0)
				&& targetStation < mapHeight
						- (actionType == 4
								&& currentSide == 1 ? 3 : 0);
	}

	public GameCanvas() {
		setFullScreenMode(true);
		instance = this;
		flagsArray = new int[32];
		cellOwners = new int[32];
		commandBuffer = new byte[256];
		currentIndex = -1;
		bufferPos2 = 0;
		// The save slot is loaded first because it may set cameraX2; a value of -1 means no
		// language was stored.
		loadSaveSlot();
		// Without a stored language, pick one from the device locale; English otherwise.
		if (cameraX2 == -1) {
			try {
				String s = System.getProperty("microedition.locale")
						.toLowerCase();
				if (s.startsWith("en")) {
					cameraX2 = 0;
				} else if (s.startsWith("fr")) {
					cameraX2 = 1;
				} else if (s.startsWith("de")) {
					cameraX2 = 3;
				} else if (s.startsWith("es")) {
					cameraX2 = 2;
				} else if (s.startsWith("it")) {
					cameraX2 = 4;
				} else if (s.startsWith("pt")) {
					cameraX2 = 5;
				}
			} catch (Exception e) {
			} finally {
				// menuOpen is set when no locale matched, or when reading the locale threw, so
				// that a language can be chosen.
				if (cameraX2 == -1) {
					menuOpen = true;
					cameraX2 = 0;
				} else {
					menuOpen = false;
				}
			}
		}
		try {
			Class.forName("javax.bluetooth.LocalDevice");
		} catch (Exception e_0_) {
		}
		// activeKey 65535 means no key is active; the sentinel checks below and in other methods
		// depend on it.
		activeKey = 65535;
		stateMode = 0;
		shortParamA = -1;
		lastRank = -1;
		defaultState = -1;
		loadPackIndex();
		pushState(0);
	}

	public synchronized final void showNotify() {
		resetInput();
		// Clears the input queue, so key events received while hidden are not replayed.
		while (pendingTasks > 0) {
			dequeue();
		}
		if (activeKey != 65535) {
			refreshLinks();
		}
		running2 = true;
		if (SoundPlayer.resumeMusic) {
			SoundPlayer.resumeMusic = false;
			SoundPlayer.play(436);
		}
		// Action 7 is the resume event, so state handlers see the same event that paint sends
		// after the currentScreen countdown.
		handleState(currentIndex, 7);
	}

	public final void hideNotify() {
		cameraX = 0;
		try {
			// The sleeps on either side of stopAll give the audio player time to settle before and
			// after it is stopped.
			Thread.sleep(350);
		} catch (Exception exception) {
		}
		SoundPlayer.stopAll();
		try {
			Thread.sleep(100);
		} catch (Exception exception_2_) {
		}
		handleState(currentIndex, 6);
	}

	/**
	 * The loop runs until gameThread is set to null. It repaints only after 83 ms (about 12 fps)
	 * since the last paint, and closes a sound 50 ms before its length runs out.
	 */
	public final void run() {
		lastFrameTime = System.currentTimeMillis();
		while (gameThread != null) {
			Thread.yield();
			if (!paused) {
				if (SoundPlayer.delayedStart
						&& System.currentTimeMillis() - SoundPlayer.lastStartTime >= 370L) {
					SoundPlayer.delayedStart = false;
					SoundPlayer.play(SoundPlayer.delayedSound);
				}
				if (SoundPlayer.currentSound != -1
						&& SoundPlayer.playing
						&& (System.currentTimeMillis() - SoundPlayer.lastStartTime) >= SoundPlayer.soundLengths[SoundPlayer.currentSound
								- 423] - 50) {
					SoundPlayer.playing = false;
					SoundPlayer.lastStartTime = System.currentTimeMillis();
					System.out.println("Going to StopSound() 1");
					// In MIDP Player states, 400 is STARTED and 300 is PREFETCHED; the player is
					// stopped and deallocated before it is closed.
					if (SoundPlayer.player.getState() == 400) {
						try {
							SoundPlayer.player.stop();
						} catch (Exception exception_3_) {
						}
					}
					if (SoundPlayer.player.getState() == 300) {
						SoundPlayer.player.deallocate();
					}
					SoundPlayer.player.close();
					SoundPlayer.player = null;
				}
				if (System.currentTimeMillis() - lastFrameTime < 83L) {
					if (SoundPlayer.currentSound != -1
							&& SoundPlayer.playing
							&& (System.currentTimeMillis() - SoundPlayer.lastStartTime) >= SoundPlayer.soundLengths[SoundPlayer.currentSound
									- 423] - 50) {
						SoundPlayer.playing = false;
						SoundPlayer.lastStartTime = System.currentTimeMillis();
						if (SoundPlayer.player.getState() == 400) {
							try {
								SoundPlayer.player.stop();
							} catch (Exception exception_4_) {
							}
						}
						if (SoundPlayer.player.getState() == 300) {
							SoundPlayer.player.deallocate();
						}
						SoundPlayer.player.close();
						SoundPlayer.player = null;
					}
					Thread.yield();
				} else {
					Thread.yield();
					repaint();
					if (SoundPlayer.currentSound != -1
							&& SoundPlayer.playing
							&& (System.currentTimeMillis() - SoundPlayer.lastStartTime) >= SoundPlayer.soundLengths[SoundPlayer.currentSound
									- 423] - 50) {
						SoundPlayer.playing = false;
						SoundPlayer.lastStartTime = System.currentTimeMillis();
						System.out.println("Going to StopSound() 2");
						if (SoundPlayer.player.getState() == 400) {
							try {
								SoundPlayer.player.stop();
							} catch (Exception exception_5_) {
							}
						}
						if (SoundPlayer.player.getState() == 300) {
							SoundPlayer.player.deallocate();
						}
						SoundPlayer.player.close();
						SoundPlayer.player = null;
					}
					Thread.yield();
				}
			} else {
				Thread.yield();
			}
		}
		midlet.destroyApp(true);
	}

	public final void paint(Graphics g) {
		if (gameThread != null) {
			lastFrameTime = System.currentTimeMillis();
			// currentScreen counts frames down after a resume; at -1 the resume event is sent
			// again, and values below 0 are idle.
			if (currentScreen >= 0) {
				currentScreen--;
				if (currentScreen == -1) {
					handleState(currentIndex, 7);
				}
			}
			// The keys pressed since the last frame are latched into cameraX and cameraY, and the
			// accumulator is cleared for the next frame.
			cameraX = leftFlags;
			cameraY = tmpFlags;
			leftFlags = 0;
			frameFlags = 0;
			// graphics is null during the update pass (action 2) and set only for the draw pass
			// (action 3), so update code must not draw.
			graphics = null;
			handleState(currentIndex, 2);
			graphics = g;
			handleState(currentIndex, 3);
			if (dirty) {
				drawBanners();
			}
			frameCounter++;
		}
	}

	private static void drawBanners() {
		// The banner strip is the bottom 12 px of a 240x320 screen.
		graphics.setClip(0, 308, 240, 12);
		if (byteBufferA != null) {
			hudSprites[0].palette = animPhase;
			hudSprites[0].drawText(graphics, byteBufferA, 3, 318, 36);
		}
		if (byteBufferB != null) {
			hudSprites[0].palette = animPhase;
			hudSprites[0].drawText(graphics, byteBufferB, 237, 318, 40);
		}
		dirty = false;
	}

	private static void setBanners(byte[] leftCmd, byte[] rightCmd) {
		// Arrays are compared by reference, so passing the same arrays again does not force a
		// redraw.
		if (byteBufferA != rightCmd || byteBufferB != leftCmd) {
			dirty = true;
		}
		byteBufferA = rightCmd;
		byteBufferB = leftCmd;
	}

	private static void setBannerIds(int leftId, int rightId) {
		setBanners((short) leftId != -1 ? getTile((short) leftId)
				: null, (short) rightId != -1 ? getTile((short) rightId)
				: null);
	}

	private static int readUnsignedByte(byte[] data, int i) {
		return data[i] & 0xff;
	}

	/**
	 * Big-endian, the reverse of writeInt, which returns the offset just past the four bytes it
	 * wrote.
	 */
	private static int readInt(byte[] data, int i) {
		return ((data[i] & 0xff) << 24) + ((data[i + 1] & 0xff) << 16)
				+ ((data[i + 2] & 0xff) << 8) + (data[i + 3] & 0xff);
	}

	private static int writeInt(byte[] data, int i, int value) {
		data[i] = (byte) ((value >> 24) & 0xff);
		data[i + 1] = (byte) ((value >> 16) & 0xff);
		data[i + 2] = (byte) ((value >> 8) & 0xff);
		data[i + 3] = (byte) (value & 0xff);
		return i + 4;
	}

	private static void readShorts(short[] array, int offset,
			DataInputStream stream, int j) {
		try {
			for (int i = 0; i < j; i++) {
				array[offset + i] = stream.readShort();
			}
		} catch (Exception exception) {
			return;
		}
	}

	private static short[] readShortArray(DataInputStream stream, int i) {
		try {
			// The stream gives a count that is multiplied by i. On any exception null is returned,
			// so callers must check for it.
			short[] tempArray = new short[stream.readInt() * i];
			readShorts(tempArray, 0, stream, tempArray.length);
			return tempArray;
		} catch (Exception exception) {
			return null;
		}
	}

	private static short[] readShortArray(DataInputStream stream) {
		return readShortArray(stream, 1);
	}

	// The high bit of a stack entry marks a state that has been entered.
	private static void pushState(int stateId) {
		// An entered state on top gets action 4 before the new state is pushed above it.
		if (currentIndex >= 0 && (flagsArray[currentIndex] & 0x80000000) != 0) {
			flagsArray[currentIndex] &= 0x7fffffff;
			handleState(currentIndex, 4);
		}
		flagsArray[++currentIndex] = stateId;
		// cellOwners[n + 1] saves bufferPos2 as it was when level n was pushed; popState restores
		// it.
		cellOwners[currentIndex + 1] = bufferPos2;
		handleState(currentIndex, 0);
	}

	private static void popState() {
		if ((flagsArray[currentIndex] & 0x80000000) != 0) {
			flagsArray[currentIndex] &= 0x7fffffff;
			handleState(currentIndex, 4);
		}
		handleState(currentIndex, 1);
		// Action 1 runs while the state is still on top, then the entry is reset to -1.
		flagsArray[currentIndex--] = -1;
		bufferPos2 = cellOwners[currentIndex + 1];
	}

	/**
	 * Replaces the top state; when flag is set, the whole stack is cleared and the new state
	 * becomes the only entry.
	 */
	private static void changeState(int stateId, boolean flag) {
		if (currentIndex >= 0) {
			popState();
		}
		if (flag) {
			while (currentIndex >= 0) {
				popState();
			}
		}
		pushState(stateId);
	}

	public static void handleState(int id, int action) {
		switch (action) {
		case 2: {
			handleCheatCode();
			// The first update after a push marks the state as entered and sends action 5 with
			// progress reset to 0.
			if ((flagsArray[currentIndex] & 0x80000000) == 0) {
				flagsArray[currentIndex] |= 0x80000000;
				progress = 0;
				handleState(id, 5);
			}
			if (currentLevel != null) {
				if (currentLevel.connection != null) {
					currentLevel.update();
					// Every 32 frames the link sends its handshake once, then keep-alive messages.
					if ((frameCounter & 0x1f) == 0) {
						if (!currentLevel.handshakeSent) {
							currentLevel.sendMessage((byte) 5, (byte) 0);
							currentLevel.handshakeSent = true;
						} else {
							currentLevel.sendKeepAlive();
						}
					}
				} else if (currentLevel.connecting) {
					currentLevel.connect();
				}
				if (currentLevel.ended) {
					if (isStageCompleted()) {
						drainPages();
						pushPage(deviceModel == 321 ? 708 : 669);
						if (currentLevel.result == 1) {
							pushPage(deviceModel == 321 ? 741 : 702);
						} else {
							pushPage(deviceModel == 321 ? 736 : 697);
						}
						currentLevel.ended = false;
					} else if (isTurnTypeValid()) {
						if (activeKey == 65535
								|| (charTableA[2 + charTableB[activeKey]] != 75 && charTableA[2
										+ charTableB[activeKey]] != 79)) {
							if (activeKey != 65535) {
								drainPages();
							} else {
								loadPack(12);
							}
							pushPage(75);
						}
					}
				}
			}
			if (isTurnTypeValid()) {
				boolean flag = gameOver;
				gameOver = handleFire();
				// While game over holds, the update stops here. A full-screen redraw is requested
				// only on the first frame of game over.
				if (gameOver) {
					if (!flag) {
						gameOver3 = true;
						clipMask = 65535;
						dirtyMask = 65535;
					}
					return;
				}
				if (currentLevel != null && currentLevel.connection != null
						&& currentLevel.blocking) {
					return;
				}
				if (activeEvent != -1) {
					if ((flags & 4) == 0) {
						if (levelData[activeEvent][3] == 8 && hasInput()
								|| isFlagSet(393248)) {
							cellReady = true;
						}
						return;
					}
					return;
				}
				if (flag) {
					clipMask = 65535;
					dirtyMask = 65535;
				}
				if (hasSave
						&& (flagsArray[currentIndex] & 0x7fffffff) != 6
						&& replayData == null && isFlagSet(393248)) {
					isPaused = true;
					animUnit = -1;
				}
			} else {
				gameOver = false;
			}
			break;
		}
		case 3: {
			if (isTurnTypeValid() && gameOver && handlePress()) {
				if (dirty) {
					resetClip();
					graphics.setColor(0);
					graphics.fillRect(0, 307, 240, 13);
				}
				return;
			}
			break;
		}
		case 6: {
			if (currentLevel != null && currentLevel.connection != null) {
				currentLevel.sendMessage((byte) 8, (byte) 1);
				currentLevel.setFlag(1, false);
			}
			break;
		}
		case 7: {
			if (currentLevel != null && currentLevel.connection != null
					&& currentLevel.ended && currentLevel.result == 1) {
				currentLevel.setFlag(1, true);
			}
			cheatMode = true;
			if (isTurnTypeValid()) {
				if (activeKey == 65535) {
					resetState();
					if (dataLoaded) {
						int flag = 262144;
						leftFlags |= flag;
						tmpFlags |= flag;
					}
				} else {
					switch (charTableA[2 + charTableB[activeKey]]) {
					case 16:
						setCurrentPage(21);
						break;
					case 22:
						setCurrentPage(27);
						break;
					case 28:
						setCurrentPage(33);
						break;
					case 34:
						setCurrentPage(39);
						break;
					case 40:
						setCurrentPage(44);
						break;
					}
				}
				gameOver3 = true;
				clipMask = 65535;
				dirtyMask = 65535;
				refreshLinks();
			} else if (activeKey != 65535) {
				refreshLinks();
				char c = charTableA[2 + charTableB[activeKey]];
				if ((c == 1 || charTableA[2 + charTableB[activeKey]] == (deviceModel == 321 ? 273
						: 235))
						&& SoundPlayer.enabled) {
					SoundPlayer.play(436);
					try {
						Thread.sleep(25L);
					} catch (Exception exception) {
					}
					busy = true;
				}
				if (charTableA[2 + charTableB[activeKey]] == (deviceModel == 321 ? 261
						: 223)) {
					setCurrentPage(deviceModel == 321 ? 266 : 228);
				}
				if (charTableA[2 + charTableB[activeKey]] == 280) {
					setCurrentPage(284);
				}
				if (charTableA[2 + charTableB[activeKey]] == (deviceModel == 321 ? 267
						: 229)) {
					setCurrentPage(deviceModel == 321 ? 272 : 234);
					setCurrentPage(272);
				}
				if (charTableA[2 + charTableB[activeKey]] == 16) {
					setCurrentPage(21);
				}
				if (charTableA[2 + charTableB[activeKey]] == 22) {
					setCurrentPage(27);
				}
			}
			if (loadStep == 2) {
				SoundPlayer.play(blackScore);
				loadStep = 1;
			}
			dirty = true;
			if (running2) {
				currentScreen = 2;
				running2 = false;
			}
			break;
		}
		}
		// A state that has not been entered yet does not draw; only the banner strip is cleared.
		if (action == 3 && (flagsArray[currentIndex] & 0x80000000) == 0) {
			if (dirty) {
				resetClip();
				graphics.setColor(0);
				graphics.fillRect(0, 307, 240, 13);
			}
			return;
		}
		dispatchAction(flagsArray[currentIndex] & 0x7fffffff, id, action);
		if (action == 2) {
			progress++;
			// Action 5 can still fire here when the state's own update ran before the entered bit
			// was set.
			if ((flagsArray[currentIndex] & 0x80000000) == 0) {
				flagsArray[currentIndex] |= 0x80000000;
				progress = 0;
				handleState(id, 5);
			}
		} else if (action == 3 && isTurnTypeValid() && dirty) {
			resetClip();
			graphics.setColor(0);
			graphics.fillRect(0, 307, 240, 13);
		}
	}
}
