import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
	public static char continueText[];
	public static char skipText[];
	public static char optionText[];
	public static char mainMenuText[];
	public static char gameTypeText[];
	public static char gameSpeedText[];
	public static char scoresTitleText[];
	public static short glyphCodes[] = new short[] { 0x2119, 0x2104, 0x2112, 0x2103 };
	public static byte displayMode = 0;
	public static int gameSpeed = 8;
	public static GloftNBCO midlet;
	public static Graphics graphics;
	public static int frameCounter;
	public static int missionIndex;
	public static int flagsArray[];
	public static byte levelTables[][][];
	public static byte levelBuffer[];
	public static int valueTable[];
	public static Sprite fontSprites[] = new Sprite[3];
	public static int gameState;
	public static int subState;
	public static int animSet;
	public static boolean paused;
	public static int menuSelection;
	public static int menuOffset;
	public static int menuCount;
	public static int gameFlags;
	public static int paletteRow;
	public static int paletteColumn;
	public static int humanSide;
	public static int hiddenSide;
	public static byte specialUnitCounts[];
	public static int cameraX;
	public static int cameraY;
	public static short unitStats[];
	public static int palette[];
	public static int mapPixelHeight;
	public static int mapPixelWidth;
	public static Sprite unitSprites[][];
	public static Sprite targetSprite;
	public static Sprite iconSprite;
	public static int scrollTargetX;
	public static int scrollTargetY;
	public static int scrollSpeed;
	public static Sprite effectSprites[];
	public static Sprite buttonSprites[];
	public static Sprite explosionSprite;
	public static Sprite burstSprite;
	public static byte drawQueues[][][];
	public static int queueLengths[];
	public static byte sideEntities[][][];
	public static int entityCounts[];
	public static byte terrainMaps[][];
	public static int mapWidth;
	public static int mapHeight;
	public static byte pendingUnit[];
	public static boolean showEnemy;
	public static byte specialUnits[][][];
	public static byte animDataH[][][];
	public static int effectFrame = -1;
	public static int turnSide;
	public static int viewSide;
	public static int planeSide;
	public static int markerCount;
	public static int inputMode;
	public static int screenX;
	public static int screenY;
	public static int cursorMode;
	public static boolean cursorVisible;
	public static int cursorX;
	public static int cursorY;
	public static int markerFrame;
	public static boolean cursorInvalid;
	public static int markerXs[];
	public static int markerYs[];
	public static int enemyCursorX[];
	public static int enemyCursorY[];
	public static byte overlayEntries[][];
	public static int overlayCount;
	public static int activeSide3;
	public static boolean overlaysEnabled;
	public static Sprite moverSprites[];
	public static int movers[][];
	public static int moverCount;
	public static Sprite bonusSprite;
	public static int bonusTypeCount;
	public static int bonusOffsetX[];
	public static int bonusOffsetY[];
	public static int bonusDirections[];
	public static int bonusTimer;
	public static int bonusSlots[];
	public static int arrowX = -1;
	public static int arrowY = -1;
	public static int arrowDir = -1;
	public static Sprite animSprites[];
	public static int frameOffset;
	public static int selectionIndex;
	public static final byte DIR_X[] = new byte[] { 1, 0, -1, 0 };
	public static final byte DIR_Y[] = new byte[] { 0, -1, 0, 1 };
	public static final byte DIAG_X[] = new byte[] { 2, -2, -2, 2 };
	public static final byte DIAG_Y[] = new byte[] { -1, -1, 1, 1 };
	public static final byte OCT_X[] = new byte[] { 0, -2, -2, -2, 0, 2, 2, 2 };
	public static final byte OCT_Y[] = new byte[] { -1, -1, 0, 1, 1, 1, 0, -1 };

	// Queues an entity after the not yet queued entities named by its dependency bits.
	private static void queueSprite(int side, byte data[]) {
		// Sets bit 7 of byte 11 before any dependency is visited, so a cycle of dependency bits
		// ends instead of recursing forever; clearQueue2 is the only place that clears it again.
		data[11] |= 0x80;
		// Bytes 9, 10 and 11 hold one dependency bit per entity: index 0-7 in byte 9, 8-15 in byte
		// 10, 16 and up in byte 11, where bit 7 is the queued flag, so index 23 can never be
		// named.
		for(int l = 0; l < entityCounts[side]; l++)
			if(l < 8 ? (data[9] & 1 << l) != 0 : l < 16 ? (data[10] & 1 << l - 8) != 0 : (data[11] & 1 << l - 16) != 0)
				if((sideEntities[side][l][11] & 0x80) == 0) queueSprite(side, sideEntities[side][l]);
		
		// An entity is appended only after every dependency it names is queued, so the queue is in
		// dependency order and each entity appears once.
		drawQueues[side][queueLengths[side]] = data;
		queueLengths[side]++;
	}

	/**
	 * Empties the side's draw queue and clears every queued flag; rebuildQueue relies on both
	 * being reset before it refills the queue.
	 */
	private static void clearQueue2(int side) {
		for(int k = 0; k < drawQueues[side].length; k++) drawQueues[side][k] = null;
		queueLengths[side] = 0;
		for(int k = 0; k < entityCounts[side]; k++) sideEntities[side][k][11] &= 0x7f;
	}

	public static void rebuildQueue(int side) {
		clearQueue2(side);
		// The flag check skips entities already queued as a dependency of an earlier one.
		for(int k = 0; k < entityCounts[side]; k++) if((sideEntities[side][k][11] & 0x80) == 0) queueSprite(side, sideEntities[side][k]);
	}

	private static void paintLayerA(int side) {
		// The three layer passes walk the same queue, so each shares the dependency order built by
		// queueSprite.
		for(int k = 0; k < queueLengths[side]; k++) updateEntity(side, drawQueues[side][k]);
	}

	private static void paintLayerB(int side) {
		for(int k = 0; k < queueLengths[side]; k++) paintEntity(side, drawQueues[side][k]);
	}

	private static void paintLayerC(int side) {
		for(int k = 0; k < queueLengths[side]; k++) paintEffect(side, drawQueues[side][k]);
	}

	private static void updateMovers(int type) {
		for(int h = 0; h < moverCount; h++) {
			int type2;
			// Only movers whose slot 6 matches the requested type are handled, so callers draw one
			// mover type per call.
			if((type2 = movers[h][6]) != type) continue;
			int x = movers[h][0];
			int y = movers[h][1];
			int f = movers[h][4];
			switch(type2) {
			default: break;
			case 1:
			case 2:
				int ff = movers[h][5];
				drawSpriteAbsolute(moverSprites[type2], f, pickFrame(moverSprites[type2], f >> 1), x, y);
				int i5 = x - movers[h][2];
				int j5 = y - movers[h][3];
				// Past 80 pixels from the start point in slots 2 and 3, the heading moves two
				// steps on and so points the other way.
				if(isqrt(i5 * i5 + j5 * j5) > 80) f += 2;
				// With slot 5 at 7, 8, 9 or 10 the heading moves one more step on, as kept by the
				// modulo below.
				if((f == 1 || f == 3) && (ff == 8 || ff == 10) || (f == 0 || f == 2) && (ff == 7 || ff == 9)) f++;
				f %= 4;
				// One diagonal step is 2 pixels across and 1 down or up, for example heading 0
				// gives (+2, -1).
				x += 1 * DIAG_X[f];
				y += 1 * DIAG_Y[f];
				if(type2 == 2) {
					// Snaps to a 32 by 16 cell grid; x = 70, y = 30 gives cell corner (64, 16),
					// and four cursors cover the 2 by 2 block from there.
					int l5 = x / 32 * 32;
					int j6 = (y - 8) / 16 * 16;
					drawCursor(graphics, l5, j6, true);
					drawCursor(graphics, l5 + 32, j6, true);
					drawCursor(graphics, l5, j6 + 16, true);
					drawCursor(graphics, l5 + 32, j6 + 16, true);
				}
				break;
			case 0:
				// A mover that leaves the map restarts from its start point with a random one of
				// the eight headings.
				if(x < 0 || y < 0 || x > mapPixelWidth || y > mapPixelHeight) {
					x = movers[h][2];
					y = movers[h][3];
					f = nextRandomB(8);
				}
				drawSpriteAbsolute(moverSprites[0], 1, f, x, y);
				// The second frame is drawn 50 pixels higher than the first at the same x.
				drawSpriteAbsolute(moverSprites[0], 0, f, x, y - 50);
				if(nextRandomB(15) == 0) {
					f++;
					f %= 8;
				}
				// Each step moves three times the octant vector, for example heading 2 moves 6
				// pixels left.
				x += 3 * OCT_X[f];
				y += 3 * OCT_Y[f];
				break;
			}
			// While paused the mover is still drawn but its position and heading are not saved.
			if(!paused) {
				movers[h][0] = x;
				movers[h][1] = y;
				movers[h][4] = f;
			}
		}

	}

	// Packs a bonus slot: frame in bits 0-7, steps along both axes in bits 8-15 and 16-23,
	// direction in bits 24-25 and bonus type in bits 26-31.
	private static int makeBonusSlot() {
		// Directions come from bonusDirections indexed by the chosen type; the frame starts at 0
		// because the low byte is left empty.
		int k = nextRandomB(bonusTypeCount);
		int l = bonusDirections[k];
		return ((0xff & randomRangeB(0, 2)) << 8) + ((0xff & randomRangeB(0, 2)) << 16) + ((3 & l) << 24) + ((63 & k) << 26);
	}

	private static void updateBonuses() {
		if(bonusTypeCount != 0) {
			for(int i = 0; i < bonusSlots.length; i++) {
				int val;
				// A slot of 0 means empty, which a packed slot cannot be only if direction or type
				// bits are set.
				if((val = bonusSlots[i]) != 0) {
					int dir = (val & 0x3000000) >> 24;
					int frame = (val & 0xff) >> 0;
					int k2;
					setOffsetForDirection(dir);
					// The step count in bits 8-15 scales the direction vector from
					// setOffsetForDirection; bits 16-23 scale the next direction.
					int k1 = 0 + screenX * ((val & 0xff00) >> 8);
					int l1 = 0 + screenY * ((val & 0xff00) >> 8);
					setOffsetForDirection((dir + 1) % 4);
					k1 += screenX * ((val & 0xff0000) >> 16);
					l1 += screenY * ((val & 0xff0000) >> 16);
					drawSpriteAbsolute(bonusSprite, dir, frame, k1 + bonusOffsetX[k2 = (val & 0xfc000000) >> 26], l1 + bonusOffsetY[k2]);
					// Advances the frame in the low byte; after the direction's last frame the
					// slot is emptied.
					if(frame < bonusSprite.getFrameCount(dir) - 1) bonusSlots[i] = val & -256 | 1 + (val & 0xff);
					else bonusSlots[i] = 0;
				} else if(bonusTimer <= 0) {
					bonusSlots[i] = makeBonusSlot();
					// The wait before the next spawn shrinks with more types; with 3 types it is
					// drawn from 12 to 20 frames.
					bonusTimer = randomRangeB(36 / bonusTypeCount, 60 / bonusTypeCount);
				}
			}

			// bonusTimer counts down once per call, not once per slot, and can go negative until a
			// slot is filled.
			bonusTimer--;
		}
	}

	private static void updateArrow() {
		// The arrow is active while inside the map; mapWidth and mapHeight themselves count as
		// inside.
		if(arrowX >= 0 && arrowX <= mapWidth && arrowY >= 0 && arrowY <= mapHeight) {
			setIsoOriginOffset(viewSide, arrowX, arrowY);
			setScreenOrigin(screenX, screenY - 1);
			// k2 is 16 or -16 for headings 0 and 2, k1 is -8 or 8 for headings 1 and 3; the other
			// one is 0.
			int k2 = DIR_X[arrowDir] * 16;
			int k1 = DIR_Y[arrowDir] << 3;
			switch(arrowDir) {
			case 0:
			case 2:
				graphics.setColor(0xffffaa);
				graphics.drawLine(screenX, screenY, screenX - (k2 << 1), screenY + (k2 >> 1 << 1));
				graphics.fillArc(screenX - 1, screenY - 1, 3, 3, 0, 360);
				graphics.setColor(0xff00);
				graphics.drawLine(screenX - k2, screenY + (k2 >> 1), screenX - (k2 << 1), screenY + (k2 >> 1 << 1));
				break;

			case 1:
			case 3:
				graphics.setColor(0xffffaa);
				graphics.drawLine(screenX, screenY, screenX - (k1 << 1 << 1), screenY - (k1 << 1));
				graphics.fillArc(screenX - 1, screenY - 1, 3, 3, 0, 360);
				graphics.setColor(0xff00);
				graphics.drawLine(screenX - (k1 << 1), screenY - k1, screenX - (k1 << 1 << 1), screenY - (k1 << 1));
				break;
			}
			if(!paused) {
				// The arrow moves two cells per unpaused frame in its heading.
				arrowX += DIR_X[arrowDir] << 1;
				arrowY += DIR_Y[arrowDir] << 1;
			}
		} else if(!paused && nextRandomB(2) == 0) switch(arrowDir = nextRandomB(4)) {
		case 0:
			arrowX = 2;
			arrowY = nextRandomB(mapHeight);
			break;

		case 1:
			arrowX = nextRandomB(mapWidth);
			arrowY = mapHeight - 2;
			break;

		case 2:
			arrowX = mapWidth - 2;
			arrowY = nextRandomB(mapHeight);
			break;

		case 3:
			arrowX = nextRandomB(mapWidth);
			arrowY = 2;
			break;
		}
	}

	private static void paintFrame() {
		if(viewSide == hiddenSide) {
			byte byte0 = specialUnitCounts[viewSide];
			for(int i = 0; i < byte0; i++) {
				byte b0[];
				// Hidden-side special units get a marker only with game flag 0x40 or when bit 0 of
				// byte 8 is set.
				if(isSpecialUnit(b0 = specialUnits[viewSide][i]) && ((gameFlags & 0x40) != 0 || (b0[8] & 1) != 0)) {
					setIsoOriginOffset(viewSide, b0[2], b0[3]);
					setScreenOrigin(screenX, screenY);
					// The palette has 31 entries per row; the bar uses columns 25 and 28 shifted
					// by paletteColumn.
					drawGradientBar(graphics, screenX, screenY - 8 - 1, 32, 16, palette[paletteRow * 31 + 25 + paletteColumn], palette[paletteRow * 31 + 28 + paletteColumn], 5);
					fontSprites[1].drawMode = 0;
					fontSprites[1].drawString(graphics, "B", screenX + 16, screenY - 1, 3);
				}
			}

		}
		drawAttackMarkers();
		if(viewSide == planeSide) updateArrow();
		// Input modes 1, 3 and 4 hide cursors and markers.
		if(inputMode != 3 && inputMode != 4 && inputMode != 1) updateProjectiles();
		updateBonuses();
	}

	private static void updateEntity(int b0, byte data[]) {
		byte byte5 = data[5];
		byte byte6 = data[4];
		byte byte4 = data[1];
		int i2 = unitStats[data[1] * 12 + 3] - 1;
		// States -5 and -6 are not drawn in this pass.
		if(byte5 == -5 || byte5 == -6) return;
		// While state is -4 the sprite is drawn only when frameCounter & 4 is nonzero, giving a
		// blink, or always while paused.
		if(byte4 == 3 && (byte5 == -4 && ((frameCounter & 4) >= 2 || paused) || (data[8] & 1) != 0)) {
			setIsoOriginOffset(b0, data[2], data[3]);
			setScreenOrigin(screenX, screenY);
			drawSpriteFrame(unitSprites[b0][byte4], 1, byte6, screenX, screenY + data[6]);
			drawSpriteSide(b0, data);
		} else if(byte5 == -2) {
			setIsoOriginOffset(b0, data[2], data[3]);
			setScreenOrigin(screenX, screenY);
			// Until byte 6 reaches 4 only the single sprite is drawn; after that the body is drawn
			// as start, middle and end pieces.
			if(data[6] >= 4) {
				int j2 = screenX;
				int k2 = screenY;
				byte byte1 = DIR_X[byte6];
				byte byte2 = DIR_Y[byte6];
				if(data[2] != 0 && data[2] + byte1 * (unitStats[data[1] * 12 + 3] - 1) != 0) {
					drawSpriteFrame(buttonSprites[3], byte6, 0, j2 + (sinFixed(data[6] * 15) >> 12), k2 + data[6]);
					j2 += byte1 * 16 + byte2 * 16;
					k2 += (byte2 << 3) - (byte1 << 3);
					// Middle pieces fill between the end pieces; a length of 2 has none.
					for(int l2 = 1; l2 < i2; l2++) {
						drawSpriteFrame(buttonSprites[3], byte6, 1, j2 + (sinFixed(data[6] * 15) >> 12), k2 + data[6]);
						j2 += byte1 * 16 + byte2 * 16;
						k2 += (byte2 << 3) - (byte1 << 3);
					}

					drawSpriteFrame(buttonSprites[3], byte6, 2, j2 + (sinFixed(data[6] * 15) >> 12), k2 + data[6]);
				}
			} else {
				drawSprite(unitSprites[b0][byte4], byte6, screenX + (sinFixed(data[6] * 15) >> 12), screenY + data[6]);
			}
			int k3 = data[2];
			int i3 = data[3];
			if(data[4] == 2) {
				i3 = data[3];
				k3 = data[2] - i2;
			} else if(data[4] == 3) {
				i3 = data[3] + i2;
				k3 = data[2];
			}
			// Cells two before the start and two past the end are marked, skipping cells covered
			// by the body itself.
			for(int i1 = k3 - 2; i1 <= k3 + Math.abs(i2 * DIR_X[byte6]); i1++) {
				for(int j3 = i3 - Math.abs(i2 * DIR_Y[byte6]); j3 <= i3 + 2; j3++) if(i1 < k3 || j3 > i3) {
					setIsoOriginOffset(b0, i1, j3);
					drawCursor(graphics, screenX, screenY - 8, false);
				}

			}

			if(!paused) {
				data[6]++;
				// The sound plays once at step 12, and that frame returns without the
				// end-of-sequence check.
				if(data[6] == 12) {
					SoundPlayer.playSound(turnSide != humanSide ? 432 : 431);
					return;
				}
				// After step 24 state becomes -3; type 3 uses row 7, others row 6.
				if(data[6] > 24) {
					data[5] = -3;
					if(data[1] == 3) drawSpriteRow(b0, data, 7);
					else drawSpriteRow(b0, data, 6);
				}
			}
		}
	}

	private static void paintEntity(int b0, byte data[]) {
		// Other sides are drawn only while the mission flag, ignoring the top bit, equals 6.
		if(b0 != viewSide && (flagsArray[missionIndex] & 0x7fffffff) != 6) return;
		byte byte5 = data[5];
		byte byte4 = data[4];
		byte byte3 = data[1];
		if(byte5 != -1 || byte3 == 9) if(byte5 != -5) {
			Sprite s;
			if(byte5 == -6 && b0 == activeSide3) {
				if((byte3 & 4) != 0 || byte4 < 0) return;
				s = effectSprites[byte3 & 3];
			} else {
				s = unitSprites[b0][byte3];
			}
			// A stat of -1 or -2 in column 8 plus side hides the unit; type 9 is always shown.
			boolean flag4 = unitStats[data[1] * 12 + 8 + b0] != -1 && unitStats[data[1] * 12 + 8 + b0] != -2 &&
					byte5 != -1 && byte5 != -3 && byte5 != -2 &&
					((gameFlags & 0x40) != 0 || b0 != hiddenSide || byte5 == -6 || (data[8] & 1) != 0) ||
					byte3 == 9;
			if((gameFlags & 8) != 0) {
				flag4 = !((flagsArray[missionIndex] & 0x7fffffff) != 3 && byte5 != -6 && (data[8] & 1) == 0 &&
						(b0 != turnSide || showEnemy) && (b0 != 1 - turnSide || !showEnemy || pendingUnit != null) ||
						byte5 == -1 || byte5 == -3 || byte5 == -2);
			}
			if(flag4 && (byte5 != -4 || (frameCounter & 4) >= 2 || paused)) {
				setIsoOriginOffset(b0, data[2], data[3]);
				setScreenOrigin(screenX, screenY);
				drawSprite(s, byte4, screenX, screenY + data[6]);
			}
			if(byte5 != -6) {
				int i2 = unitStats[data[1] * 12 + 3];
				int j2 = data[2];
				int k2 = data[3];
				int l2 = DIR_X[byte4];
				int i3 = DIR_Y[byte4];
				int k1;
				int l1;
				int j1;
				// Segments facing directions 0 and 1 are walked from the far end.
				if(byte4 == 0 || byte4 == 1) {
					k1 = -1;
					l1 = i2 - 1;
					j1 = -1;
					j2 += l2 * (i2 - 1);
					k2 += i3 * (i2 - 1);
					l2 = -l2;
					i3 = -i3;
				} else {
					k1 = 1;
					l1 = 0;
					j1 = i2;
				}
				// Walks each segment cell; i2 of 3 gives indices 0..2 forwards or 2..0 backwards.
				for(int j3 = l1; j3 != j1; j3 += k1) {
					boolean flag5 = true;
					if(byte5 == -4) flag5 = isPassable(j2, k2) && findUnitAt(turnSide, j2, k2) == null;
					if(!flag5) {
						drawSpriteIso(burstSprite, 0, viewSide, j2, k2);
					} else if(byte5 > -3 && byte5 < i2) {
						int k3 = -1;
						if(overlaysEnabled) for(int i4 = 0; i4 < overlayCount; i4++) {
								byte byte1[];
								if((byte1 = overlayEntries[i4])[4] < 0 || (byte1[1] & 4) != 0 || byte1[2] != j2 || byte1[3] != k2) continue;
								k3 = i4;
							}

						if(byte5 == -2) {
							drawSpriteTiled(buttonSprites[4], 0, pickFrame(buttonSprites[4], 0), b0, j2, k2);
							drawSpriteIso(effectSprites[0], pickFrame(effectSprites[0], 0), b0, j2, k2);
						} else {
							int l3;
							if((l3 = animDataH[b0][data[0]][j3] & 7) >= 1 && l3 < 4 && (flag4 || unitStats[data[1] * 12 + 8 + b0] == -2)) {
								// A value of 2 is drawn with the sprite for 1, so 1 and 2 look
								// alike.
								if(l3 - 1 == 1) l3--;
								Sprite sprite1 = buttonSprites[l3 - 1];
								if(l3 - 1 == 0) {
									drawSpriteTiled(sprite1, 0, byte4, b0, j2, k2);
									if(nextRandomB(15) == 0) {
										setIsoOriginOffset(b0, j2, k2);
										addEffect(screenX + 16 << 8, screenY << 8, 0xa00, nextRandomB(256) - 128, nextRandomB(256) - 128, nextRandomB(256) - 128, animSprites[4].getFrameCount(3) - 1, 4, 3, -1, -20);
									}
								} else {
									drawSpriteTiled(sprite1, 0, pickFrame(sprite1, 0), b0, j2, k2);
								}
							}
							// A cell with value 4 under an overlay drops to 3.
							if(k3 != -1 && l3 == 4) animDataH[b0][data[0]][j3] = (byte)(animDataH[b0][data[0]][j3] & -8 | --l3);
						}
						if(k3 != -1) drawSpriteIso(effectSprites[overlayEntries[k3][1] & 3], overlayEntries[k3][4], b0, j2, k2);
					}
					j2 += l2;
					k2 += i3;
				}

			}
		}
	}

	private static void paintEffect(int b0, byte data[]) {
		if((data[8] & 8) == 0 || effectFrame == -1) return;
		switch(data[1]) {
		case 8:
			setIsoOriginOffset(b0, data[2], data[3]);
			setScreenOrigin(screenX, screenY);
			graphics.setColor(0xffff82);
			graphics.fillArc(screenX - 500 + 16, screenY - 250 - 50, 1000, 500, effectFrame << 4, 20);
			graphics.fillArc(screenX - 500 + 16, screenY - 250 - 50, 1000, 500, (effectFrame << 4) + 180, 20);
			break;

		case 11:
		case 12:
			int i2 = data[1] != 11 ? -1 : 1;
			for(int j2 = 0; j2 < 2; j2++) {
				for(int k2 = 0; k2 < unitStats[data[1] * 12 + 3]; k2++) {
					drawSpriteIso(effectSprites[0], pickFrame(effectSprites[0], 0), b0, data[2] + k2, data[3] + j2 * i2);
				}

			}

			break;

		default:
			// The explosion starts 24 minus column 4 frames into effectFrame; before that the
			// frame index would be negative.
			if(data[5] == -3 && effectFrame + 1 < 24 - unitStats[data[1] * 12 + 4] + explosionSprite.getFrameCount((animSet << 2) + 2)) {
				scrollToUnit(b0, data);
				explosionSprite.drawMode = 2;
				drawSpriteAbsolute(explosionSprite, (animSet << 2) + 2, effectFrame + 1 - (24 - unitStats[data[1] * 12 + 4]), screenX - 16, screenY);
			}
			break;
		}
	}

	private static int pickFrame(Sprite sprite, int i) {
		// frameOffset grows on every call so objects drawn in one frame start on different
		// animation frames.
		return (frameCounter + frameOffset++) % sprite.getFrameCount(i);
	}

	private static void updateProjectiles() {
		if(cursorVisible || selectionIndex != -1) drawCursorOutline();
		targetSprite.drawMode = turnSide != humanSide && (gameFlags & 8) == 0 ? 1 : 0;
		if(markerFrame != -1) {
			int i2 = targetSprite.getFrameCount(2);
			for(int i1 = 0; i1 < markerCount; i1++) drawSpriteTiled(targetSprite, 2, markerFrame, viewSide, markerXs[i1], markerYs[i1]);

			markerFrame++;
			// The marker animation plays once through row 2, then markerFrame is reset to -1.
			if(markerFrame == i2) markerFrame = -1;
		} else if(cursorMode != -1 && cursorVisible) {
			int j1 = !cursorInvalid ? 1 : 0;
			int k1;
			if((k1 = targetSprite.getFrameCount(j1)) > 0) {
				drawSpriteTiled(targetSprite, j1, frameCounter % k1, viewSide, cursorX, cursorY);
				if(cursorMode != 1 && enemyCursorX[1 - viewSide] != -1) {
					int l1 = targetSprite.getFrameCount(2);
					// The enemy cursor shows for one animation cycle out of three.
					if(frameCounter % (3 * l1) < l1) drawSpriteTiled(targetSprite, 2, frameCounter % l1, viewSide, enemyCursorX[1 - viewSide], enemyCursorY[1 - viewSide]);
				}
			}
		}
	}

	private static void updateTargeting() {
		if(cursorMode == 0 && cursorVisible && viewSide == 1 - turnSide) {
			boolean flag = false;
			if(!cursorInvalid) {
				// A terrain value of 4 on the other side's map is treated as not a hit.
				flag = terrainMaps[1 - viewSide][cursorY * mapWidth + cursorX] != 4;
				if(flag) drawSpriteIso(burstSprite, 1, viewSide, cursorX, cursorY);
			}
			int i2 = !flag ? 0 : 1;
			int j2 = iconSprite.getFrameCount(i2);
			drawSpriteTiled(iconSprite, i2, frameCounter % j2, viewSide, cursorX, cursorY);
		}
	}
}
