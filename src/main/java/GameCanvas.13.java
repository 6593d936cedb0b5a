import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
		extends Canvas
		implements Runnable {

	public static char[] charTableA;
	public static char[] charTableB;
	public static char[] charTableE;
	public static char[] labelText;
	public static byte loadStep = 0;
	public static int frameDelay = 8;
	public static GloftNBCO midlet;
	public static int keyState;
	public static GameData gameData = null;
	public static int frameCounter;
	public static byte[][][] spriteData;
	public static int gameState;
	public static boolean paused;
	public static byte[] saveData;
	/**
	 * Opciones de la partida; el bit 0x100 activa la ganancia de energía.
	 */
	public static int optionFlags;
	public static int difficulty;
	public static int turnNumber;
	public static int menuIndex;
	/**
	 * Lado que controla el jugador.
	 */
	public static int playerSide;
	/**
	 * Bando (variante de sprites) del jugador y del rival.
	 */
	public static int playerFaction;
	public static int messageTimer;
	public static int enemyFaction;
	/**
	 * Número de unidades de cada lado.
	 */
	public static byte[] shipCount;
	public static int savedSide = playerSide;
	public static int scrollSpeed = 0;
	public static int tutorialStep;
	public static int[] tempValues;
	/**
	 * Estadísticas de las unidades, 12 valores por tipo.
	 */
	public static short[] unitStats;
	public static short[][] statTables;
	public static Sprite cursorSprite;
	public static byte[][][] mapData;
	public static Sprite[][] unitSprites;
	public static Sprite iconSprite;
	public static Sprite[] shotSprites;
	public static Sprite menuSprite;
	public static Sprite panelSprite;
	/**
	 * Desplazamiento de la pantalla al temblar.
	 */
	public static int shakeX;
	public static int shakeY;
	public static int[] sineTable;
	/**
	 * Lo que cada lado sabe del tablero rival, una celda por casilla.
	 */
	public static byte[][] shotMap;
	/**
	 * Anchura y altura del tablero en casillas.
	 */
	public static int gridWidth;
	public static int gridHeight;
	public static byte[] lastSunkShip;
	/**
	 * Unidades de cada lado: [0] índice, [1] tipo, [2] x, [3] y, [4] dirección, [5] casillas intactas, [8] banderas.
	 */
	public static byte[][][] ships;
	/**
	 * Vida de cada casilla de cada unidad.
	 */
	public static byte[][][] cellHealth;
	/**
	 * Estado gráfico de cada casilla de cada unidad.
	 */
	public static byte[][][] cellStates;
	public static boolean sinkPending;
	public static int lastBonusType = -1;
	/**
	 * Lado que tiene el turno.
	 */
	public static int currentPlayer;
	public static int viewSide;
	/**
	 * Lado que pierde turnos y cuántos.
	 */
	public static int skippedPlayer;
	public static int skippedTurns;
	public static byte[] shipsAlive;
	public static byte[] attackerData;
	/**
	 * Misión actual, -1 fuera de misión.
	 */
	public static int missionId;
	/**
	 * Posición en pantalla calculada para la casilla actual.
	 */
	public static int screenX;
	public static int screenY;
	public static int lastTargetRow;
	public static int[] aiTarget;
	/**
	 * Energía de cada lado, como máximo 6.
	 */
	public static int[] energy;
	/**
	 * Disparos pendientes de animar: [1] tipo, [2] x, [3] y, [4] frame, [5] retardo.
	 */
	public static byte[][] pendingShots;
	public static int pendingShotCount;
	public static int shotTarget;
	public static boolean shotsAnimating;
	public static boolean shaking;
	public static int selectedX = -1;
	public static int selectedY = -1;
	public static int selectedShip = -1;
	public static int spiralDirection;
	public static int[] searchDirections;
	public static int bonusCounter;
	public static boolean bonusActive;
	public static boolean targetMarked;
	public static boolean bonusShield;
	public static Sprite[] effectSprites;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	/**
	 * Desplazamiento por dirección: derecha, arriba, izquierda, abajo.
	 */
	public static final byte[] DIR_X = {1, 0, -1, 0};
	public static final byte[] DIR_Y = {0, -1, 0, 1};
	public static String[] urlKeys = {"URL-GANG", "URL-ASP3", "URL-AS44", "URL-OPERATOR", "URL-ARCADE", "URL-WH-SCDA",
			"URL-WH-PSOL", "URL-WH-DOGZ", "URL-WH", "URL-BS-LMNS", "URL-BS-PHBJ", "URL-BS-BRBO", "URL-BS"};

	/**
	 * Dispara a una casilla del tablero rival y aplica el efecto de lo que haya en ella.
	 */
	private static byte[] fireAt(int x, int y) {
		// Area attacks pass coordinates that may lie off the board, so the bounds check here drops
		// those cells. Inside a mission, a cell already in this batch is not fired on twice.
		// Outside a mission it can be.
		if (x >= 0 && x <= gridWidth - 1 && y >= 0 && y <= gridHeight - 1 && canTarget(x, y)
				&& (missionId == -1 || !isPendingShot(x, y))) {
			byte[] ship;
			// The rival side is 1 - currentPlayer, because sides are only 0 or 1.
			if ((ship = shipAt(1 - currentPlayer, x, y)) == null) {
				queueShot(1 - currentPlayer, 1, x, y);
				// With option 0x100 set outside a mission, a miss gives +1 energy, capped at 6.
				if (missionId == -1 && (optionFlags & 0x100) != 0) {
					energy[currentPlayer]++;
					if (energy[currentPlayer] > 6) {
						energy[currentPlayer] = 6;
					}
				}
			} else {
				int cell = cellIndex(ship, x, y);
				switch (ship[1]) {
					case 8: {
						// A type 8 unit with intact cells is destroyed in one shot. If it is
						// already at 0, it reloads its sprite and sets off a cross attack on the
						// neighbouring cells.
						if (ship[5] != 0) {
							sinkPending = true;
							ship[8] |= 8;
							cellHealth[1 - currentPlayer][ship[0]][cell] -= 100;
							if (cellHealth[1 - currentPlayer][ship[0]][cell] < 0) {
								cellHealth[1 - currentPlayer][ship[0]][cell] = 0;
							}
							ship[5] = 0;
							onGameEvent(0);
							break;
						}
						// The sprite resource is chosen from stat 10 or 11, depending on the
						// faction of the side that owns the unit.
						unitSprites[1 - currentPlayer][ship[1]] = createSprite(loadResource(
								unitStats[ship[1] * 12 + 10 + (1 - currentPlayer == playerSide ? playerFaction : enemyFaction)]), 0, false);
						unitSprites[1 - currentPlayer][ship[1]].setAnimation(0, 0);
						queueShot(1 - currentPlayer, 0, x, y);
						attackCross(x, y);
						break;
					}
					case 9:
						if (missionId != 11) {
							ship[4] = 1;
							queueShot(1 - currentPlayer, 0, x, y);
							cellHealth[1 - currentPlayer][ship[0]][cell] -= 100;
							if (cellHealth[1 - currentPlayer][ship[0]][cell] < 0) {
								cellHealth[1 - currentPlayer][ship[0]][cell] = 0;
							}
							// A value of -1 in slot 5 marks the unit as used up. It is kept apart
							// from 0 (no cells left) and from -2 (sunk).
							ship[5] = -1;
							// The shot map is stored by rows: index = y * gridWidth + x. For
							// example, cell (3, 2) on a board 10 wide is index 23.
							shotMap[currentPlayer][y * gridWidth + x] = 1;
							refreshBoard();
							attackCross(x, y);
							if (missionId == 3) {
								onGameEvent(9);
							}
						}
						break;
					case 10:
						if (missionId == 1) {
							queueShot(1 - currentPlayer, 0, x, y);
							cellHealth[1 - currentPlayer][ship[0]][cell] -= 100;
							if (cellHealth[1 - currentPlayer][ship[0]][cell] < 0) {
								cellHealth[1 - currentPlayer][ship[0]][cell] = 0;
							}
							shotMap[currentPlayer][y * gridWidth + x] = 1;
							bonusActive = true;
							bonusCounter = 3;
							onGameEvent(8);
							break;
						}
						// Outside the mission that allows it, this unit only shows an effect and
						// takes no damage.
						toScreen(1 - currentPlayer, x, y);
						spawnParticle(screenX << 8, screenY << 8, 256, 0, 0, 0, effectSprites[5].getFrameCount(0) - 1, 5, 0, -1, 0);
						break;
					case 11:
					case 12:
						if (missionId == 1) {
							byte baseX = 0;
							byte baseY = 0;
							for (int i = 0; i < ships[1 - currentPlayer].length; i++) {
								byte[] other;
								switch ((other = ships[1 - currentPlayer][i])[1]) {
									// There is no break after type 11: the base unit records its
									// position and then takes the same full damage as type 12.
									case 11:
										baseX = other[2];
										baseY = other[3];
										// sigue con el caso 12
									case 12:
										for (int c = 0; c < unitStats[other[1] * 12 + 3]; c++) {
											cellHealth[1 - currentPlayer][other[0]][c] -= 100;
											if (cellHealth[1 - currentPlayer][other[0]][c] < 0) {
												cellHealth[1 - currentPlayer][other[0]][c] = 0;
											}
											other[5] = (byte) countIntactCells(1 - currentPlayer, other);
											// This replaces the low three bits of the state and
											// sets the 0x60 flags.
											cellStates[1 - currentPlayer][other[0]][c] = (byte) (cellStates[1 - currentPlayer][other[0]][c] & ~7 | 0x62);
											shotMap[currentPlayer][(other[3] + DIR_Y[other[4]] * c) * gridWidth + (other[2] + DIR_X[other[4]] * c)] = 1;
										}
										break;
									default:
										break;
								}
							}
							sinkPending = true;
							ship[8] |= 8;
							attackCluster(baseX, baseY);
							// Destroying the base complex makes the rival lose 5 turns. This
							// replaces any count that was already pending.
							skippedPlayer = 1 - currentPlayer;
							skippedTurns = 5;
							onGameEvent(4);
							break;
						}
						toScreen(1 - currentPlayer, x, y);
						spawnParticle(screenX << 8, screenY << 8, 256, 0, 0, 0, effectSprites[5].getFrameCount(0) - 1, 5, 0, -1, 0);
						break;
					case 19:
					case 20:
					case 21:
					case 22:
						lastBonusType = ship[1];
						spawnBonusEffect(x, y);
						shotMap[currentPlayer][y * gridWidth + x] = 27;
						ship[5] = -1;
						switch (lastBonusType) {
							case 19:
								showMessage(31, 423);
								onGameEvent(5);
								onGameEvent(6);
								skippedPlayer = 1 - currentPlayer;
								// The lost turns add up, so taking the bonus twice gives 6.
								skippedTurns += 3;
								break;
							case 20:
								showMessage(32, 423);
								energy[currentPlayer] = 6;
								break;
							case 21: {
								showMessage(33, 423);
								byte[][] ownShips = ships[currentPlayer];
								for (int i = 0; i < shipCount[currentPlayer]; i++) {
									byte[] own = ownShips[i];
									// Only units whose stat 6 equals 1 get an increase in slot 7.
									if (unitStats[own[1] * 12 + 6] == 1) {
										own[7]++;
									}
								}
								onGameEvent(2);
								break;
							}
							case 22:
								showMessage(34, 423);
								bonusShield = true;
								onGameEvent(3);
								break;
							default:
								break;
						}
						break;
					default:
						applyHit(currentPlayer, attackerData, ship, cell, 4);
						queueShot(1 - currentPlayer, 0, x, y);
						if (missionId == 1 && unitStats[ship[1] * 12 + 6] == 1) {
							onGameEvent(11);
						}
						break;
				}
			}
			return ship;
		}
		return null;
	}

	private static void revealShips(int side) {
		for (int i = 0; i < shipCount[side]; i++) {
			if (unitStats[ships[side][i][1] * 12 + 6] == 1 && ships[side][i][5] > 0) {
				ships[side][i][8] |= 1;
			}
		}
	}

	private static void hideShips(int side) {
		for (int i = 0; i < shipCount[side]; i++) {
			byte[] ship = ships[side][i];
			// Units that are revealed or that still count are hidden again.
			if (unitStats[ship[1] * 12 + 6] == 1 && ship[5] > 0 || isRevealed(ship)) {
				ship[8] &= ~1;
			}
		}
	}

	private static byte[] markTarget(int x, int y) {
		byte[] ship;
		if ((ship = shipAt(1 - currentPlayer, x, y)) == null) {
			shotMap[currentPlayer][y * gridWidth + x] = 0;
			markEmptyCell(1 - currentPlayer, x, y, 4);
		} else {
			ship[8] |= 1;
			// In the shot map, -1 marks a cell that has been spotted but not yet fired on.
			shotMap[currentPlayer][y * gridWidth + x] = -1;
			if (ship[1] == 6) {
				onGameEvent(1);
			}
		}
		if (tutorialStep == 9) {
			nextTutorialStep();
			showTutorialText(24);
		}
		return ship;
	}

	/**
	 * Dispara sobre la figura de casillas que parte de (x, y).
	 */
	private static byte[] attackCluster(int x, int y) {
		byte[] result = null;
		for (int col = x + 3; col < x + 5; col++) {
			for (int row = y; row < y + 2; row++) {
				byte[] hit = fireAt(col, row);
				if (result == null) {
					result = hit;
				}
			}
		}
		byte[] hit = fireAt(x + 3, y + 2);
		if (result == null) {
			result = hit;
		}
		for (int col = x; col < x + 3; col++) {
			for (int row = y + 2; row < y + 4; row++) {
				byte[] other = fireAt(col, row);
				if (result == null) {
					result = other;
				}
			}
		}
		return result;
	}

	/**
	 * Dispara a las cuatro casillas vecinas, y a la central en la misión 1.
	 */
	private static byte[] attackCross(int x, int y) {
		byte[] result = fireAt(x - 1, y);
		byte[] right = fireAt(x + 1, y);
		if (result == null) {
			result = right;
		}
		byte[] up = fireAt(x, y - 1);
		if (result == null) {
			result = up;
		}
		byte[] down = fireAt(x, y + 1);
		if (result == null) {
			result = down;
		}
		if (missionId == 1) {
			byte[] center = fireAt(x, y);
			if (result == null) {
				result = center;
			}
		}
		return result;
	}

	/**
	 * Recorre la columna desde el lado del jugador y dispara a la primera casilla marcada.
	 */
	private static byte[] attackColumn(int column) {
		byte[] result = null;
		int start;
		int end;
		int step;
		// Side 0 scans upward from the bottom row. Side 1 scans downward from row 0.
		if (currentPlayer == 0) {
			start = gridHeight - 1;
			end = -1;
			step = -1;
		} else {
			start = 0;
			end = gridHeight;
			step = 1;
		}
		int hitRow = -1;
		byte[] ship;
		// The scan stops at the first unit it cannot pass, meaning one whose stat 7 is not 1. The
		// shot goes through empty cells and passable units until it hits a cell marked -1.
		for (int row = start; row != end && result == null
				&& ((ship = shipAt(1 - currentPlayer, column, row)) == null || unitStats[ship[1] * 12 + 7] == 1); row += step) {
			byte mark;
			if ((mark = shotMap[currentPlayer][row * gridWidth + column]) == -1) {
				if ((result = fireAt(column, row)) != null) {
					hitRow = row;
				}
			} else {
				if (mark == 1 && ship[5] > 0) {
					break;
				}
				result = null;
			}
		}
		if (result != null) {
			if (unitStats[result[1] * 12 + 6] == 1) {
				onGameEvent(14);
			}
			lastTargetRow = hitRow;
			aiTarget[0] = hitRow;
		}
		return result;
	}

	/**
	 * Dispara en dos columnas contiguas, hasta cuatro casillas antes de la fila dada.
	 */
	private static byte[] attackColumns(int x, int y) {
		byte[] result = null;
		int pass = 0;
		while (pass < 2) {
			byte[] found = null;
			int step;
			int end;
			int start;
			if (currentPlayer == 0) {
				step = -1;
				// This scans up to four rows on the near side of y. For example, with y = 5, side
				// 0 scans rows 8 to 5 and side 1 scans rows 2 to 5, clamped to the board.
				if ((start = (end = y - 1) - -4) > gridHeight - 1) {
					start = gridHeight - 1;
				}
			} else {
				step = 1;
				if ((start = (end = y + 1) - 4) < 0) {
					start = 0;
				}
			}
			for (int row = start; row != end && found == null; row += step) {
				byte[] ship;
				if ((ship = shipAt(1 - currentPlayer, x, row)) == null || unitStats[ship[1] * 12 + 7] == 1) {
					byte mark;
					if ((mark = shotMap[currentPlayer][row * gridWidth + x]) == -1) {
						found = fireAt(x, row);
					} else if (mark != 1 || ship[5] <= 0) {
						found = null;
					}
				}
			}
			if (result == null) {
				result = found;
			}
			pass++;
			// The second pass repeats the scan on column x + 1. The result is the first unit found
			// in either column.
			x++;
		}
		if (result != null && unitStats[result[1] * 12 + 6] == 1) {
			onGameEvent(13);
		}
		return result;
	}

	private static byte[] attackAndMark(int x, int y) {
		byte[] ship;
		if ((ship = fireAt(x, y)) != null) {
			cellStates[1 - currentPlayer][ship[0]][cellIndex(ship, x, y)] |= 0x10;
			targetMarked = true;
		}
		if (ship != null && unitStats[ship[1] * 12 + 6] == 1) {
			onGameEvent(12);
		}
		return ship;
	}

	/**
	 * Dispara a la casilla dada o, si no hay unidad en ella, a una vecina con unidad.
	 */
	private static byte[] attackAdjacent(int x, int y, int index) {
		int targetX = x;
		int targetY = y;
		byte[] ship;
		if ((ship = shipAt(1 - currentPlayer, targetX, targetY)) == null || !canTarget(targetX, targetY)) {
			for (int i = 0; i < 4; i++) {
				targetX = x + DIR_X[searchDirections[index]];
				targetY = y + DIR_Y[searchDirections[index]];
				if (targetX > -1 && targetX < gridWidth && targetY > -1 && targetY < gridHeight
						&& (ship = shipAt(1 - currentPlayer, targetX, targetY)) != null && canTarget(targetX, targetY)) {
					break;
				}
				// The search direction for this index keeps turning between calls, so the next
				// search starts where this one stopped.
				searchDirections[index]++;
				if (searchDirections[index] >= 4) {
					searchDirections[index] = 0;
				}
			}
		}
		byte[] result;
		// If no neighbour holds a unit, the original cell is still fired on.
		if (ship == null) {
			result = fireAt(x, y);
		} else {
			result = fireAt(targetX, targetY);
		}
		if (result != null && unitStats[result[1] * 12 + 6] == 1) {
			onGameEvent(16);
		}
		return result;
	}

	private static byte[] skipEnemyTurns() {
		skippedPlayer = 1 - currentPlayer;
		skippedTurns += 3;
		onGameEvent(17);
		return null;
	}

	private static byte[] attackSpiral(int x, int y) {
		byte[] ship;
		if ((ship = spiralSearch(x, y, 9, true)) != null && unitStats[ship[1] * 12 + 6] == 1) {
			onGameEvent(15);
			if (ship[1] == 7) {
				onGameEvent(10);
			}
		}
		return ship;
	}

	/**
	 * Recorre en espiral hasta count casillas desde (x, y); dispara o solo devuelve la primera casilla válida.
	 */
	private static byte[] spiralSearch(int x, int y, int count, boolean fire) {
		byte[] result = null;
		int cx = x;
		int cy = y;
		int direction = spiralDirection;
		// The legs of the spiral are 1, 1, 2, 2, 3, 3 cells long. With count 9 it covers the 3x3
		// square around (x, y).
		int stepsLeft = 2;
		int legLength = 1;
		int legs = 0;
		for (int i = 0; i < count; i++) {
			if (cx > -1 && cx < gridWidth && cy > -1 && cy < gridHeight && canTarget(cx, cy)) {
				if (fire) {
					result = fireAt(cx, cy);
				} else {
					(result = new byte[2])[0] = (byte) cx;
					result[1] = (byte) cy;
				}
				if (result != null) {
					return result;
				}
			}
			if (--stepsLeft <= 0) {
				if (++legs > 1) {
					legLength++;
					legs = 0;
				}
				stepsLeft = legLength;
				if (++direction >= 4) {
					direction = 0;
				}
			}
			cx += DIR_X[direction];
			cy += DIR_Y[direction];
		}
		return result;
	}

	/**
	 * Aplica un impacto a la casilla cell de la unidad rival y actualiza energía y hundimiento.
	 */
	private static void applyHit(int side, byte[] attacker, byte[] ship, int cell, int state) {
		short length = unitStats[ship[1] * 12 + 3];
		for (int i = 0; i < length; i++) {
			int current;
			// Every hit moves the states 2 and 3 of the unit's cells one step towards 1.
			if ((current = cellStates[1 - side][ship[0]][i] & 7) > 1 && current < 4) {
				cellStates[1 - side][ship[0]][i] = (byte) (cellStates[1 - side][ship[0]][i] & ~7 | current - 1);
			}
		}
		// Each hit takes 100 health from the cell, and the value is clamped so it never goes below
		// 0.
		cellHealth[1 - side][ship[0]][cell] -= 100;
		if (cellHealth[1 - side][ship[0]][cell] < 0) {
			cellHealth[1 - side][ship[0]][cell] = 0;
		}
		// Slot 5 is counted again from the cell health, so cells that are already at zero are
		// never counted twice.
		ship[5] = (byte) countIntactCells(1 - side, ship);
		if ((optionFlags & 0x100) != 0) {
			energy[1 - side]++;
			if (energy[1 - side] > 6) {
				energy[1 - side] = 6;
			}
		}
		if (attacker != null && missionId == -1 && (optionFlags & 0x100) != 0) {
			energy[side] += 2;
			if (energy[side] > 6) {
				energy[side] = 6;
			}
		}
		// Only units whose stat 6 equals 1 count towards shipsAlive.
		if (unitStats[ship[1] * 12 + 6] == 1 && ship[5] <= 0) {
			shipsAlive[1 - side]--;
			lastSunkShip = ship;
			if (attacker != null && missionId == -1 && (optionFlags & 0x100) != 0) {
				energy[side] += 0;
				if (energy[side] > 6) {
					energy[side] = 6;
				}
			}
		}
		if (cellHealth[1 - side][ship[0]][cell] == 0) {
			cellStates[1 - side][ship[0]][cell] = (byte) (cellStates[1 - side][ship[0]][cell] & ~7 | state);
		}
		if (ship[5] == 0) {
			// A value of -2 marks the unit as sunk, so this block runs only once per unit.
			ship[5] = -2;
			sinkPending = true;
			ship[8] |= 8;
		}
	}

	private static int countIntactCells(int side, byte[] ship) {
		byte[] health = cellHealth[side][ship[0]];
		short length = unitStats[ship[1] * 12 + 3];
		int count = 0;
		for (int i = 0; i < length; i++) {
			if (health[i] > 0) {
				count++;
			}
		}
		return count;
	}

	private static void spawnExplosion(int x, int y) {
		toScreen(shotTarget, x, y);
		for (int i = 0; i < 10; i++) {
			spawnParticle(screenX + 16 << 8, screenY << 8, 0, random(1536) - 768, random(1536) - 768, random(1280) + 1280, 30, 4, 0, -1, 192);
		}
	}

	private static void spawnSplash(int x, int y) {
		toScreen(shotTarget, x, y);
		for (int i = 0; i < 10; i++) {
			spawnParticle(screenX + 16 << 8, screenY << 8, 0, random(512) - 256, random(512) - 256, random(1280) + 1280, 30, 4, 1, -1, 192);
		}
	}

	private static void spawnBonusEffect(int x, int y) {
		toScreen(viewSide, x, y);
		for (int i = 0; i < 40; i++) {
			spawnParticle(screenX + 16 << 8, screenY << 8, 0, random(1536) - 768, random(1536) - 768, random(1280) + 1280, 30, 4, 4 + random(3), -1, 192);
		}
	}

	/**
	 * Anota en el mapa de disparos del rival el resultado de un disparo.
	 */
	private static void markShotResult(int side, byte[] shot) {
		int other = 1 - side;
		if (shot[1] == 0) {
			byte[] ship = shipAt(side, shot[2], shot[3]);
			// The shot map gets 25 for a hit on a counted unit, 1 for a hit on anything else, and
			// 24 for a miss.
			shotMap[other][shot[3] * gridWidth + shot[2]] = (byte) (ship != null && unitStats[ship[1] * 12 + 6] == 1 ? 25 : 1);
			return;
		}
		if (shot[1] == 1) {
			shotMap[other][shot[3] * gridWidth + shot[2]] = 24;
			return;
		}
		if (shot[1] == 2) {
			shotMap[other][shot[3] * gridWidth + shot[2]] = 24;
		}
	}

	private static void startShots(int target) {
		shotTarget = target;
		for (int i = 0; i < pendingShotCount; i++) {
			byte[] shot;
			(shot = pendingShots[i])[5] = -6;
			// Shots start in a staggered order: shot 0 at frame -1, shot 1 at -3, shot 2 at -5.
			// Each effect appears two frames after the one before, when its frame reaches 0.
			shot[4] = (byte) (-(i << 1) - 1);
			// Any shot that hits a unit (type 0) makes the screen shake. Misses alone do not.
			shaking = shaking || shot[1] == 0;
		}
		startShotAnimation();
	}

	private static boolean isPendingShot(int x, int y) {
		for (int i = 0; i < pendingShotCount; i++) {
			if (pendingShots[i][2] == x && pendingShots[i][3] == y) {
				return true;
			}
		}
		return false;
	}

	private static void queueShot(int side, int type, int x, int y) {
		byte[] shot;
		(shot = pendingShots[pendingShotCount])[1] = (byte) type;
		shot[2] = (byte) x;
		shot[3] = (byte) y;
		pendingShotCount++;
		// Misses are registered with the rival side when they are queued. Hits are registered only
		// later, through the shot animation.
		if (type != 0) {
			registerMiss(side, shot);
		}
	}

	private static void startShotAnimation() {
		shotsAnimating = true;
		redrawBoard(shotTarget);
	}

	private static void finishShots() {
		for (int i = 0; i < pendingShotCount; i++) {
			byte[] shot;
			byte type;
			if (((type = (shot = pendingShots[i])[1]) & 3) != 0) {
				refreshSide(shotTarget);
			}
			if ((type & 4) == 0) {
				markShotResult(shotTarget, shot);
				// This sets the same flag as updateShots, so every shot writes its result exactly
				// once, whichever of the two reaches it first.
				shot[1] |= 4;
			}
		}
		pendingShotCount = 0;
		redrawBoard(shotTarget);
		shotsAnimating = false;
	}

	/**
	 * Avanza la animación de los disparos pendientes y el temblor de pantalla.
	 */
	private static void updateShots() {
		if (shotsAnimating) {
			for (int i = 0; i < pendingShotCount; i++) {
				byte[] shot;
				byte frame = (shot = pendingShots[i])[4];
				byte type = shot[1];
				if (frame == 0) {
					switch (type & 3) {
						case 0:
							spawnExplosion(shot[2], shot[3]);
							break;
						case 1:
							spawnSplash(shot[2], shot[3]);
							break;
						default:
							break;
					}
				}
				// Bit 4 marks a result as already written, so finishShots does not record it a
				// second time.
				if ((type & 4) == 0 && frame >= shotSprites[type].getFrameCount(0) - 1) {
					markShotResult(shotTarget, shot);
					shot[1] |= 4;
				}
				shot[4]++;
			}
			byte frame;
			// Shot 0 starts first and has the highest frame, so the whole batch finishes once it
			// reaches 30, even if later shots are still running.
			if ((frame = pendingShots[0][4]) >= 30 || pendingShotCount == 0) {
				finishShots();
				shaking = false;
			}
			if (shaking) {
				int amplitude = (30 - frame) * 3 / 30;
				// The sine value is scaled down by 2^14 and multiplied by the amplitude. That
				// amplitude falls from 3 at frame 0 to 1 at frame 20 and to 0 from frame 21 on, so
				// the shake fades out before the animation ends.
				shakeX = sin(frame * 180 + 90) * amplitude >> 14;
				shakeY = 0;
			}
		}
	}
}
