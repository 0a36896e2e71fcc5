import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game board logic: matching cells, clearing and placing gems, scoring and goal progress.
// The board has 8 columns and 10 rows, stored row by row in 80 cells.
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

	private static int[] intData;
	private static int dataOffset;
	private static int dataLength;
	private static byte[] resourceData = new byte[126146];
	private static byte[] resourceDataCopy = new byte[126146];
	private static int screenWidth;
	private static int screenHeight;
	private static Graphics bufferGraphics = null;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static byte[] levelData;
	private static byte loadStage;
	private static int resourcePosition;
	private static DataInputStream resourceStream;
	private static int resourceSize;
	private static int resourceCount = 0;
	private static boolean piecePlaced;
	private static int keyCode;
	private static int keyStates;
	private static int playMode;
	private static short poppedCount;
	private static byte bonusCount;
	private static int[] thresholds;
	private static int[] distinctColors;
	private static int levelNumber;
	private static int phase;
	private static int checkpoint;
	private static int currentProgress;
	private static int firstMove;
	private static byte collectedMask;
	private static int inputState;
	private static int score;
	private static byte nextGem;
	private static boolean boardChanged;
	private static byte bulletDir;
	private static int lastPlacedCell;
	private static boolean chainPending;
	private static short matchesCleared;
	private static boolean bombAlert;
	private static boolean[] visited;
	private static int[] group;
	private static short groupSize;
	private static int[] cellGroup;
	private static int[] menuH;
	private static byte[] shapeOffsets;
	private static byte[] gemPool;
	private static int cursorCell;
	private static boolean dropping;
	private static int[] cellTimer;
	private static int[] cellOffset;
	private static int[] cellDelay;
	private static byte[] cellGem;
	private static int[] cellCounter;
	private static int[] cellState;
	private static int gemPoolSize;
	private static int lockState;
	private static int specialCooldown;
	private static int[] cellSpecial;
	private static int nextSpecial;
	private static int swappedSpecial;
	private static byte poppedBonus;
	private static byte comboCount;
	private static boolean bigMatchUnlocked;
	private static boolean specialMatchUnlocked;
	private static byte bonusA;
	private static byte bonusB;
	private static boolean longShapeUnlocked;
	private static boolean multiColorUnlocked;
	private static boolean allColorsUnlocked;
	private static boolean chainShapeUnlocked;
	private static int swapTimer;
	private static int swappedGem;
	private static byte[] protogenData;
	private static int shapeTextX;
	private static int shapeTextY;
	private static int busyCount;
	private static int cellSize;

	private static void resolveMatch(int matchLen, int kind) {
		if (matchLen >= 4) {
			addBonus(1000);
			addBonus((matchLen - 4) * 500);
			if (phase >= 7 && phase <= 12) {
				if (kind == firstMove) {
					currentProgress += matchLen;
					if (currentProgress >= checkpoint) {
						currentProgress = checkpoint;
					}
				}
			}
			bombAlert = true;
			int tmp;
			// Bubble sort of the group by cell index, so the smallest index comes first and the
			// offsets below can be compared against the shape table in order.
			for (int i = 0; i < groupSize; i++) {
				for (int t = 0; t < groupSize - 1; t++) {
					if (group[t] > group[t + 1]) {
						tmp = group[t];
						group[t] = group[t + 1];
						group[t + 1] = tmp;
					}
				}
			}
			// Offsets are taken relative to the smallest cell, so the same shape matches wherever
			// it sits on the board. Example: cells 9, 10, 17, 18 become 0, 1, 8, 9.
			int first = group[0];
			for (int i = 0; i < groupSize; i++) {
				group[i] -= first;
			}
			// Look the sorted group up in the shape table: each entry is a cell count followed
			// by that many cell offsets.
			int index = 0;
			int m = 0, v;
			int found = -1;
			// Each table entry is a count v followed by v offsets; m is advanced past the count
			// before comparing, then by v to reach the next entry, and index counts entries to
			// pick the text position and progress branch.
			while (m < menuH.length) {
				v = menuH[m];
				m++;
				if (groupSize == v) {
					boolean thisC = true;
					for (int i = 0; i < v; i++) {
						if (group[i] != menuH[i + m]) {
							thisC = false;
							break;
						}
					}
					if (thisC) {
						if (v >= thresholds[16]) {
							longShapeUnlocked = true;
						}
						// Converts the top-left cell of the matched shape into screen pixels: the
						// board is centred horizontally and placed 49 pixels below the vertical
						// centre of the space left by 98+4 pixels of chrome. Example with cellSize
						// 20 on a 240x320 screen: cell 10 gives x = 120 - 80 + 2*20 = 80.
						shapeTextX = (screenWidth >> 1) - 8 * cellSize / 2 + first % 8 * cellSize;
						shapeTextY = (screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 + first / 8 * cellSize;
						// Each shape has four bytes in shapeOffsets; the first two shift the bonus
						// text position.
						shapeTextX += shapeOffsets[index << 2];
						shapeTextY += shapeOffsets[(index << 2) + 1];
						found = index;
						break;
					}
				}
				m += v;
				index++;
			}
			// found stays -1 when no table entry has the same size and offsets, and then no shape
			// bonus or progress is given.
			index = found;
			if (index > -1) {
				int score;
				// The shape bonus is on top of the plain 1000 + 500 per cell beyond four already
				// added above, e.g. a five-cell shape adds 2000 + 5000.
				score = 2000 + (groupSize * 1000);
				addBonus(score);
				if (phase == 6) {
					if (index >= 0 && index <= 3) {
						// In phase 6 each shape family counts toward progress only once, tracked
						// by one bit per family in collectedMask.
						if ((collectedMask & 0x00000001) == 0) {
							collectedMask |= 0x00000001;
							currentProgress++;
						}
					} else {
						if (index == 4) {
							if ((collectedMask & 0x00000002) == 0) {
								collectedMask |= 0x00000002;
								currentProgress++;
							}
						} else {
							if (index >= 5 && index <= 6) {
								if ((collectedMask & 0x00000004) == 0) {
									collectedMask |= 0x00000004;
									currentProgress++;
								}
							} else {
								if (index >= 7 && index <= 10) {
									if ((collectedMask & 0x00000008) == 0) {
										collectedMask |= 0x00000008;
										currentProgress++;
									}
								} else {
									if (index >= 11 && index <= 14) {
										if ((collectedMask & 0x00000010) == 0) {
											collectedMask |= 0x00000010;
											currentProgress++;
										}
									} else {
										if (index == 15) {
											if ((collectedMask & 0x00000020) == 0) {
												collectedMask |= 0x00000020;
												currentProgress++;
											}
										}
									}
								}
							}
						}
					}
				}
				{
					if (index == 0 || index == 1 || index == 2 || index == 3) {
						if (phase == 0) {
							currentProgress++;
						}
						if (levelData[18] == 0) {
							bonusA++;
						}
						if (phase == 13) {
							currentProgress += 2000;
						}
					} else {
						if (index == 4) {
							if (phase == 1) {
								currentProgress++;
							}
							if (phase == 13) {
								currentProgress += 5000;
							}
						} else {
							if (index == 5 || index == 6) {
								if (phase == 2) {
									currentProgress++;
								}
								if (phase == 13) {
									currentProgress += 10000;
								}
							} else {
								if (index == 7 || index == 8 || index == 9 || index == 10) {
									if (phase == 3) {
										currentProgress++;
									}
									if (phase == 13) {
										currentProgress += 6000;
									}
								} else {
									if (index == 11 || index == 12 || index == 13 || index == 14) {
										if (phase == 4) {
											currentProgress++;
										}
										if (levelData[22] == 0) {
											if (bulletDir >= thresholds[18]) {
												chainShapeUnlocked = true;
											}
										}
										if (phase == 13) {
											currentProgress += 4000;
										}
									} else {
										if (index == 15) {
											if (phase == 5) {
												currentProgress++;
											}
											if (levelData[21] == 0) {
												bonusCount++;
											}
											if (phase == 13) {
												currentProgress += 3000;
											}
										}
									}
								}
							}
						}
					}
					if (levelData[19] == 0) {
						bonusB++;
					}
					// Records the shape index in the first free slot, marked by -1; when all slots
					// are taken nothing is recorded.
					for (byte slot = 0; slot < protogenData.length; slot++) {
						if (protogenData[slot] == -1) {
							protogenData[slot] = (byte) index;
							break;
						}
					}
					// Selects one of three sounds, 23 to 25, according to the shape index range.
					int soundOffset = 0;
					if (index > 5) {
						soundOffset = 1;
					}
					if (index > 11) {
						soundOffset = 2;
					}
					changeState(23 + soundOffset, 1, 1, false);
				}
			}
		}
	}

	/**
	 * All score gains go through here so that phases 15 and 16 can also count points as goal
	 * progress.
	 */
	private static void addBonus(int bonus) {
		score += bonus;
		if (phase == 15 || phase == 16) {
			currentProgress += bonus;
		}
	}

	private static void dropPiece() {
		if (lockState > 0) {
			return;
		}
		if (cursorCell >= 0 && !dropping && busyCount == 0) {
			setCellState(cursorCell, 2, true);
			// Move the cursor to the top row of its column.
			if ((cursorCell -= cursorCell / 8 << 3) < 0) {
				cursorCell = 0;
			}
			dropping = true;
			changeState(15, 1, 1, false);
		}
	}

	private static void placePiece() {
		// No more pieces once the goal is reached in mode 0; input must be in state 2 with nothing
		// dropping or locked.
		if (playMode == 0 && currentProgress >= checkpoint) {
			return;
		}
		if (inputState != 2) {
			return;
		}
		if (dropping) {
			return;
		}
		if (lockState > 0) {
			return;
		}
		if ((cursorCell -= cursorCell / 8 << 3) < 0) {
			cursorCell = 0;
		}
		// If the cell below the top cell holds a settled gem (state 4), the placed piece lands
		// already settled and placing is locked.
		if (cursorCell + 8 < 80 && cellGem[cursorCell + 8] > -1 && cellState[cursorCell + 8] == 4) {
			lockState = 1;
		}
		if (phase == 14) {
			bombAlert = true;
			// In phase 14 each placement counts as progress; reaching the checkpoint ends placing
			// before the gem is set down.
			if (++currentProgress >= checkpoint) {
				currentProgress = checkpoint;
				return;
			}
		}
		setCellState(cursorCell, 0, true);
		cellGem[cursorCell] = nextGem;
		cellSpecial[cursorCell] = nextSpecial;
		cellGroup[cursorCell] = -1;
		cellTimer[cursorCell] = 0;
		cellOffset[cursorCell] = 0;
		cellDelay[cursorCell] = 0;
		cellCounter[cursorCell] = 0;
		if (lockState == 1) {
			cellState[cursorCell] = 4;
		} else {
			cellState[cursorCell] = 1;
		}
		checkSpecialHints();
		byte gem = randomGem(true);
		// A plain gem is never followed by the same gem.
		if (cellSpecial[cursorCell] == -1) {
			// Rerolls until the gem differs, relying on the pool holding more than one gem.
			for (; gem == cellGem[cursorCell]; gem = randomGem(true)) {
			}
		}
		nextGem = gem;
		piecePlaced = true;
	}

	private static void swapNextPiece() {
		if (playMode == 0 && currentProgress >= checkpoint) {
			return;
		}
		if (inputState != 2) {
			return;
		}
		if (dropping) {
			return;
		}
		if (nextGem > -1 && cursorCell > -1) {
			swappedGem = nextGem;
			swappedSpecial = nextSpecial;
			byte gem = cellGem[cursorCell];
			int special = cellSpecial[cursorCell];
			cellGem[cursorCell] = nextGem;
			cellSpecial[cursorCell] = nextSpecial;
			nextGem = gem;
			nextSpecial = special;
			swapTimer = 500;
			checkSpecialHints();
		}
	}

	private static byte randomGem(boolean allowSpecial) {
		byte gem;
		// In phases 0 to 12, a gem other than the first pool entry is replaced by the first entry
		// 25% of the time, so that gem comes up more often.
		if ((gem = gemPool[nextRandom() % gemPoolSize]) != gemPool[0] && (phase >= 7 && phase <= 12 || phase >= 0 && phase <= 6)
				&& nextRandom() % 100 < 25) {
			gem = gemPool[0];
		}
		if (allowSpecial) {
			// Only one special may be pending at a time, none during the cooldown set below, none
			// on a cell already holding a special, and never in phases 0 to 6.
			if (specialCooldown > 0 || nextSpecial > -1 || cellSpecial[cursorCell] > -1) {
				allowSpecial = false;
			}
			if (phase >= 0 && phase <= 6) {
				allowSpecial = false;
			}
		}
		// About 15% of eligible draws try for a special; a kind not yet unlocked yields none.
		if (allowSpecial && nextRandom() % 100 >= 85) {
			int special = nextRandom() % 4;
			boolean available = false;
			if (playMode == 1) {
				available = true;
			}
			// Each special kind becomes available from a certain level on.
			if (special == 0 && levelNumber >= 2) {
				available = true;
			} else if (special == 1 && levelNumber >= 12) {
				available = true;
			} else if (special == 2 && levelNumber >= 22) {
				available = true;
			} else if (special == 3 && levelNumber >= 32) {
				available = true;
			}
			if (available) {
				nextSpecial = (byte) special;
				// Cooldown of 3 is counted down each time a cell is cleared to state 0 in
				// setCellState.
				specialCooldown = 3;
			} else {
				nextSpecial = -1;
			}
		} else {
			nextSpecial = -1;
		}
		return gem;
	}

	private static byte randomNonMatchingGem(int cell) {
		byte gem = randomGem(false);
		boolean retry = true;
		byte triesLeft = 100;
		// Rerolls while the gem equals a neighbouring gem; the byte counter gives up after about a
		// hundred tries, and then the last gem is kept even if it matches.
		while (retry) {
			retry = false;
			if (cell - 8 >= 0 && cellGem[cell - 8] == gem) {
				retry = true;
			} else if (cell + 1 < 80 && cellGem[cell + 1] == gem) {
				retry = true;
			} else if (cell + 8 < 80 && cellGem[cell + 8] == gem) {
				retry = true;
			} else if (cell - 1 + 8 < 80 && cellGem[cell - 1 + 8] == gem) {
				retry = true;
			} else if (cell - 2 >= 0 && gem == cellGem[cell - 2]) {
				retry = true;
			} else if (cell - 1 - 8 >= 0 && cellGem[cell - 1 - 8] == gem) {
				retry = true;
			}
			if (retry) {
				gem = randomGem(false);
			}
			byte tries = triesLeft;
			triesLeft = (byte) (tries - 1);
			if (tries < 0) {
				retry = false;
			}
		}
		return gem;
	}

	// Shows the hint for a special gem the first time one is placed.
	private static void checkSpecialHints() {
		// Each hint is shown once; its flag in levelData is set and saved right away so it is not
		// shown again.
		if (cellSpecial[cursorCell] == 0 && levelData[30] == 0) {
			showHint(160);
			levelData[30] = 1;
			saveProgress();
		}
		if (cellSpecial[cursorCell] == 1 && levelData[33] == 0) {
			showHint(163);
			levelData[33] = 1;
			saveProgress();
		}
		if (cellSpecial[cursorCell] == 2 && levelData[31] == 0) {
			showHint(161);
			levelData[31] = 1;
			saveProgress();
		}
		if (cellSpecial[cursorCell] == 3 && levelData[32] == 0) {
			showHint(162);
			levelData[32] = 1;
			saveProgress();
		}
	}

	private static void setCellState(int cell, int state, boolean wholeGroup) {
		if (cell < 0) {
			return;
		}
		boolean updateCounters = true;
		// A cell that was in state 3 does not tick the counters of other cells when it settles.
		if (cellState[cell] == 3) {
			updateCounters = false;
		}
		// A falling or fresh piece that settles into state 4 starts a new chain: the combo resets
		// and the cell is kept for the chain check in findMatches.
		if ((cellState[cell] == 2 || cellState[cell] == 1) && state == 4) {
			comboCount = 0;
			chainPending = true;
			lastPlacedCell = cell;
			if (cellState[cell] == 1) {
				changeState(15, 1, 1, false);
			}
		}
		cellState[cell] = state;
		// With wholeGroup, every cell sharing the group id takes the same state and side effects.
		if (wholeGroup && cellGroup[cell] > -1) {
			for (int i = 0; i < 80; i++) {
				if (cellGroup[i] == cellGroup[cell]) {
					cellState[i] = state;
					if (state == 4) {
						cellTimer[i] = 0;
					} else if (state == 0) {
						resetCell(i);
					} else if (state == 5) {
						cellDelay[i] = 0;
						spawnEffect(1, 2, (screenWidth >> 1) - 8 * cellSize / 2 + i % 8 * cellSize,
								(screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 + i / 8 * cellSize, cellSize, cellSize, 3);
					}
				}
			}
		}
		if (state == 4) {
			cellTimer[cell] = 0;
			if (cellGroup[cell] == -1 && cellSpecial[cell] == -1) {
				cellDelay[cell] = 200;
			}
		} else if (state == 0) {
			if (specialCooldown > 0) {
				specialCooldown--;
			}
			resetCell(cell);
		} else if (state == 5) {
			cellDelay[cell] = 0;
			if (!wholeGroup) {
				spawnEffect(1, 2, (screenWidth >> 1) - 8 * cellSize / 2 + cell % 8 * cellSize,
						(screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 + cell / 8 * cellSize, cellSize, cellSize, 3);
			}
		} else if (state == 7) {
			spawnEffect(5, 1, (screenWidth >> 1) - 8 * cellSize / 2 + cell % 8 * cellSize,
					(screenHeight - 10 * cellSize - 98 - 4) / 2 + 49 + cell / 8 * cellSize, cellSize, cellSize, 3);
			// A cell entering state 7 gets a random counter from 0 to 3.
			cellCounter[cell] = nextRandom() % 4;
		}
		if (updateCounters && state == 4) {
			for (int i = 0; i < 80; i++) {
				// Every other settled type-3 special counts down by one each time a cell settles,
				// stopping at zero.
				if (cellGem[i] > -1 && cell != i && cellSpecial[i] == 3 && cellState[i] == 4 && cellCounter[i] > 0) {
					cellCounter[i]--;
				}
			}
		}
		boardChanged = true;
		if (state == 4) {
			if (cellSpecial[cell] == 2) {
				changeState(18, 1, 1, false);
			} else if (cellSpecial[cell] == 3) {
				changeState(21, 1, 1, false);
			} else if (cellSpecial[cell] == 1) {
				changeState(20, 1, 1, false);
			} else if (cellSpecial[cell] == 0) {
				changeState(19, 1, 1, false);
			}
			// Each settle triggers a full match scan, which returns early while any cell is in
			// state 3.
			findMatches();
		}
	}

	private static void popCell(int cell) {
		if (cell >= 0 && cell < 80) {
			// The cell under the cursor, empty cells and cells not settled are never popped.
			if (cell == cursorCell) {
				return;
			}
			if (cellGem[cell] == -1) {
				return;
			}
			if (cellState[cell] != 4) {
				return;
			}
			addBonus(125);
			if (phase >= 7 && phase <= 12 && cellGem[cell] == firstMove && ++currentProgress >= checkpoint) {
				currentProgress = checkpoint;
			}
			if (levelData[15] == 0) {
				poppedCount++;
			}
			if (levelData[14] == 0) {
				poppedBonus++;
			}
			cellGroup[cell] = -1;
			setCellState(cell, 6, false);
			return;
		}
	}

	private static void findMatches() {
		boolean busy = false;
		for (int i = 0; i < 80; i++) {
			visited[i] = false;
			// Matching waits until no cell is in state 3, so groups are not judged mid-move.
			if (cellState[i] == 3) {
				busy = true;
			}
		}
		if (busy) {
			return;
		}
		boolean chainHit = false;
		boolean hasWildcard = false;
		int comboCell = -1;
		int cell = 0;
		for (int row = 0; row < 10; row++) {
			int col = 0;
			while (col < 8) {
				// Type 0 and type 2 specials never start a group, although type 2 can join one
				// through countConnected.
				if (cellGem[cell] > -1 && cellSpecial[cell] != 2 && cellSpecial[cell] != 0
						&& (cellState[cell] == 4 || cellSpecial[cell] == 2 && cellState[cell] == 5)) {
					group[0] = cell;
					groupSize = 1;
					visited[cell] = true;
					int count = 1 + countConnected(cellGem[cell], col - 1, row, 1) + countConnected(cellGem[cell], col + 1, row, 0)
							+ countConnected(cellGem[cell], col, row - 1, 2) + countConnected(cellGem[cell], col, row + 1, 3);
					// Two or more connected cells share a group id so they move and clear
					// together; an existing id in the group is reused, otherwise a free one is
					// chosen.
					if (count >= 2) {
						// Join the connected cells into one group, reusing an existing group id if any.
						int groupId = -1;
						for (int i = 0; i < groupSize; i++) {
							if (cellGroup[group[i]] > groupId && cellGem[cell] == cellGem[group[i]]) {
								groupId = cellGroup[group[i]];
							}
						}
						if (groupId == -1) {
							int lowestFree = 0;
							int highestFree = 0;
							for (int i = 0; i < 80; i++) {
								if (cellGroup[i] > -1) {
									if (cellGroup[i] <= lowestFree) {
										lowestFree = cellGroup[i];
										lowestFree--;
									}
									if (cellGroup[i] >= highestFree) {
										highestFree = cellGroup[i];
										highestFree++;
									}
								}
							}
							// lowestFree ends below the smallest id in use, or stays 0 when 0 is
							// unused; if it went negative the next id above the highest is used
							// instead.
							if (lowestFree > -1) {
								groupId = lowestFree;
							} else {
								groupId = highestFree;
							}
						}
						for (int i = 0; i < groupSize; i++) {
							if (cellGem[cell] == cellGem[group[i]]) {
								cellGroup[group[i]] = groupId;
							}
						}
					}
					// Four or more connected cells clear: each goes to state 5 and resolveMatch
					// scores the match.
					if (count >= 4) {
						if (chainPending && lastPlacedCell > -1) {
							for (int i = 0; i < groupSize; i++) {
								if (group[i] == lastPlacedCell) {
									// bulletDir counts successive chains that include the last
									// settled cell; the bonus starts at the second, e.g. the third
									// pays 1500.
									if (++bulletDir > 1) {
										addBonus(bulletDir * 500);
										showBonusText(148, bulletDir, lastPlacedCell);
									}
									chainHit = true;
									break;
								}
							}
						}
						// A second and later match in one scan raises the combo and notes the
						// middle cell for the combo text.
						if (++comboCount > 1) {
							comboCell = group[groupSize / 2];
						}
						for (int i = 0; i < groupSize; i++) {
							if (cellSpecial[group[i]] == 3) {
								if (count >= thresholds[13]) {
									specialMatchUnlocked = true;
								}
							} else if (cellSpecial[group[i]] == 2) {
								hasWildcard = true;
							}
						}
						if (levelData[13] == 0 && count >= thresholds[9]) {
							bigMatchUnlocked = true;
						}
						for (int i = 0; i < groupSize; i++) {
							setCellState(group[i], 5, false);
						}
						if (count >= 8) {
							showBonusText(145, count - 4, group[groupSize / 2]);
						} else if (count >= 6) {
							showBonusText(144, count - 4, group[groupSize / 2]);
						}
						resolveMatch(count, cellGem[cell]);
						if (phase == 16) {
							matchesCleared++;
						}
					}
				}
				col++;
				cell++;
			}
		}
		// A wildcard gets 1000 per distinct colour cleared in this scan, only when more than one.
		if (hasWildcard) {
			// Count the distinct gem colours cleared together with a wildcard.
			byte colors = 0;
			for (byte i = 0; i < 80; i++) {
				if (cellState[i] == 5 && cellSpecial[i] != 2) {
					boolean isNew = true;
					for (byte j = 0; j < colors; j++) {
						if (distinctColors[j] == cellGem[i]) {
							isNew = false;
							break;
						}
					}
					if (isNew) {
						distinctColors[colors] = cellGem[i];
						colors++;
					}
				}
			}
			if (colors > 1) {
				addBonus(colors * 1000);
			}
			if (levelData[12] == 0) {
				if (colors >= thresholds[7]) {
					multiColorUnlocked = true;
				}
				if (colors >= thresholds[8]) {
					allColorsUnlocked = true;
				}
			}
		}
		if (chainPending) {
			chainPending = false;
			// The chain streak resets when the settled cell did not take part in a clear.
			if (!chainHit) {
				bulletDir = 0;
			}
		}
		if (comboCount > 1 && comboCell > -1) {
			showBonusText(149, comboCount, comboCell);
			addBonus(comboCount * 500);
			// comboCount is above 1 here, so sound 13 always plays and the line after is never
			// reached.
			if (comboCount > 1) {
				changeState(13, 1, 1, false);
				return;
			}
			changeState(14, 1, 1, false);
		}
	}

	// Counts the cells of the given colour connected to (col, row), not going back the way it came.
	private static int countConnected(int color, int col, int row, int fromDir) {
		if (col >= 0 && col < 8 && row >= 0 && row < 10) {
			int cell = (row << 3) + col;
			if (visited[cell]) {
				return 0;
			}
			if (cellGem[cell] < 0) {
				return 0;
			}
			// Type 0 and type 1 specials stop the search; a type 2 wildcard joins any colour and
			// is left unvisited so it can join several groups.
			if (cellSpecial[cell] != 1 && cellSpecial[cell] != 0) {
				if (cellSpecial[cell] != 2 && cellGem[cell] != color) {
					return 0;
				}
				int found = 0;
				if (cellState[cell] == 4 || cellSpecial[cell] == 2 && cellState[cell] == 5) {
					boolean isNew = true;
					for (byte i = 0; i < groupSize; i++) {
						if (group[i] == cell) {
							isNew = false;
							break;
						}
					}
					if (isNew) {
						group[groupSize] = cell;
						groupSize++;
						if (cellSpecial[cell] != 2) {
							visited[cell] = true;
						}
						found++;
						// fromDir is the side it came from: 0 right, 1 left, 2 below, 3 above;
						// that side is not searched again.
						if (fromDir != 0) {
							// Assigning here instead of adding keeps the same total, since found
							// is exactly 1 at this point.
							found = 1 + countConnected(color, col - 1, row, 1);
						}
						if (fromDir != 1) {
							found += countConnected(color, col + 1, row, 0);
						}
						if (fromDir != 3) {
							found += countConnected(color, col, row - 1, 2);
						}
						if (fromDir != 2) {
							return found + countConnected(color, col, row + 1, 3);
						}
					}
					return found;
				}
				return found;
			}
			return 0;
		}
		return 0;
	}
}
