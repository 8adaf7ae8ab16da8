package app.game;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public long pausedAt;
	public long snapshotTime;
	public long standTimer = 0L;

	public char[] hdrText = null;
	public char[] ftrText = null;

	public int blinkTimer = 0;

	public Graphics screenGraphics;
	public Graphics bufferGraphics;

	public int inputMode = 1;
	public byte pageSize;
	public byte optionCount;

	public byte[] saveTimer;
	public StringBuffer[] record;
	public int levelIndex;
	public int clipCount = 0;
	public int keyState3;
	public int[] activeGrid;
	public Random rnd;
	public Random rnd2;
	public int[] enemyY;
	public int[] workTable;
	public int[] scratchTable;
	public int tempValue;
	public int resultValue;
	public int auxValue;
	public byte[] lineCharLens;
	public byte[] charBytes;
	public long debugStart;
	public int cursorRow = 1;
	public int cursorCol = 1;
	public int bonusLevel;
	public byte scriptFlag = 0;
	public byte stateFlag = 0;
	public int pendingCode = 0;
	public int bonusCount = 0;
	public int stepCount = 0;
	public int[] rowValues;
	public int[] colValues;
	public int currentState;
	public int exitMode;
	public int boardSeconds;
	public int[] itemTable;
	public int[] baseStats;
	public int deathCount;
	public int tileData2;
	public int idx01;
	public int panelHeight;
	public int panelPhase = 3;
	public int levelMcAct;
	public int boardMinutes;
	public int animTable;
	public int pendingKeys;
	public int activeItem = -1;
	public byte[] boardBytes;
	public int initFlag = 1;
	public int getNewWord;
	public int remapEnabled;
	public byte initBits;
	public int[] slotValues = new int[17];
	public int[] highScores = new int[30];
	public byte[] keyBuffer = new byte[6];
	public byte[] itemSlots = new byte[6];
	public byte[] abilitySlots = new byte[6];
	public int[] itemCounts;
	public int[] colorMap;
	public int[] particleLife;
	public int flags = 16;
	public int saveSlot;
	public long debugTimer;
	public int workWidth;
	public int depth;
	public int baseOffset;
	public int position;
	public int tileIndex = 0;
	public int clipFlag = 0;
	public int scrollY = 0;
	public byte[] dataBytes;
	public int playerLevel;
	public int inputDelay;
	public int hintIndex;
	public int actionIndex;
	public int[] levelData;
	public int dataLength;
	public short[] gateTiles;
	public short[] doorTiles;
	public byte[] indexes;
	public byte[] animFrames2;
	public short[] animCounters;
	public byte[] dataB;
	public int dataCount2;
	public short[] shortTableA;
	public byte[] spriteActive;
	public byte[] flagArr;
	public short[] shortTableB;
	public int[][] grid;
	public int queueSize;
	public int aFlag;
	public int drawMode;
	public short[][] textTable;
	public int offsetX;
	public int layerZ;
	public int delayCount;

	public void resetState4() {
		loadSlot(0);

		baseStats[11] = 1;
		// baseStats[11..16] index the 6-entry keyBuffer and itemSlots in updateState, so they must
		// stay in 0..5.
		for (int i = 1; i < 6; ++i) baseStats[11 + i] = 0;

		baseStats[7] = 0;
		baseStats[8] = 0;
		baseStats[10] = 0;
		baseStats[17] = 0;

		clearFlags(1);
		updateState();
	}

	public void updateState() {
		baseStats[7] = keyBuffer[baseStats[11]];
		baseStats[8] = abilitySlots[baseStats[10]];
		int total = 0;
		for (int i = 1; i < 6; ++i) total += itemSlots[baseStats[11 + i]];
		baseStats[9] = total;
	}

	public void loadSlot(int cmd) {
		// highScores holds three ints per slot, so cmd must be 0..9.
		baseStats[0] = cmd;

		baseStats[3] = particleLife[3] = highScores[(cmd * 3) + 1];
		baseStats[4] = highScores[(cmd * 3) + 1];
		baseStats[5] = particleLife[5] = highScores[(cmd * 3) + 2];
		baseStats[6] = highScores[(cmd * 3) + 2];

		baseStats[1] = 0;
		baseStats[2] = highScores[(cmd * 3) + 0];
	}

	// flags: &1 jitters the digits, &2 puts a sign sprite before positive values
	public int drawNumber(int l, int a2, int val, int flags) {
		int augh = 0;
		if ((flags & 0x01) != 0) {
			augh = (rnd2.nextInt() % 2);
		}

		if (val < 0) {
			drawSprite(l + augh, a2 - augh, 1966080, screenGraphics, bufferGraphics);
			l += 5;
			val = -val;
		} else if ((flags & 2) != 0 && val > 0) {
			drawSprite(l + augh, a2 - augh, 1966081, screenGraphics, bufferGraphics);
			l += 8;
		}

		int rest = val;
		for (int div = 10000; div > 0; div /= 10) {
			int v = rest / div;
			rest %= div;

			// Leading zeros are skipped by comparing the whole value with the divisor, and zero
			// still draws one digit at div 1. Example: 305 draws 3, 0 and 5 at 9-pixel steps. Only
			// values below 100000 keep every digit in 0..9.
			if (val >= div || (div == 1 && val == 0)) {
				drawSprite(l + augh, a2 - augh, 1966082 + v, screenGraphics, bufferGraphics);
				l += 9;
			}

			augh = -augh;
		}

		return l;
	}

	public int drawFrame(int x, int y, int w, int h) {
		int i, j;

		// round the size up to whole 8-pixel tiles and keep it centred
		int fw = ((w + 7) / 8) * 8;
		x -= ((fw - w) >> 1);
		int fh = ((h + 7) / 8) * 8;
		y -= ((fh - h) >> 1);

		screenGraphics.setColor(184, 136, 0);
		screenGraphics.fillRect(x, y, fw, fh);

		for (i = 0; i < fw; i += 8) {
			drawSprite(x + i, y, 2162691, screenGraphics, bufferGraphics);
			drawSprite(x + i, y + fh, 2162692, screenGraphics, bufferGraphics);
		}

		for (j = 0; j < fh; j += 8) {
			drawSprite(x, y + j, 2162689, screenGraphics, bufferGraphics);
			drawSprite(x + fw, y + j, 2162694, screenGraphics, bufferGraphics);
		}

		// After the loops i equals fw and j equals fh, so the corners land on the far edges.
		drawSprite(x, y, 2162688, screenGraphics, bufferGraphics);
		drawSprite(x + i, y, 2162693, screenGraphics, bufferGraphics);
		drawSprite(x, y + j, 2162690, screenGraphics, bufferGraphics);
		drawSprite(x + i, y + j, 2162695, screenGraphics, bufferGraphics);

		return y + j + 8;
	}

	// selects the lowest enabled icon of the mask and opens the menu
	public void setMask(int mask) {
		this.tileData2 = mask;
		deathCount = 1;

		while (0 == (deathCount & this.tileData2)) deathCount <<= 1;

		initFlag = 1;
		idx01 = 1;
		resetInput();
	}

	public void updateMenu() {
		if (initFlag == 1) {
			setTextBuffers(getRecordChars(2), getRecordChars(3));
			initFlag = 0;
		}

		activeGrid = enemyY;

		if (0 != (keyState3 & 1)) {
			// Subtraction binds tighter than &, so this tests for any enabled bit below the
			// current one. Otherwise the selection wraps to 0x40.
			if (0 != (deathCount - 1 & tileData2)) do {
				deathCount >>= 1;
			} while (0 == (deathCount & tileData2));
			else deathCount = 0x40;
		} else if (0 != (keyState3 & 2)) {
			// The right side holds the enabled bits at or above the current one, so a larger value
			// means a higher icon exists. Otherwise the selection wraps to 1.
			if (deathCount < ((tileData2) & (~(deathCount - 1)))) do {
				deathCount <<= 1;
			} while (0 == (deathCount & tileData2));
			else deathCount = 1;
		} else if (0 != (keyState3 & (0x2000 | 0x0010))) {
			if (deathCount == 0x40) {
				cursorCol = cursorRow = 13;
				bonusCount = -1;
				pendingCode = 6;
				bonusLevel = 0;
			} else if (deathCount == 0x20) {
				cursorCol = cursorRow = 13;
				bonusCount = 19;
				pendingCode = 7;
				bonusLevel = idx01 = 0;
			} else if (deathCount == 0x04) {
				cursorCol = cursorRow = 13;
				bonusCount = 24;
				pendingCode = 10;
				bonusLevel = idx01 = 0;
			} else if (deathCount == 0x01) {
				exitMode = 2;
				idx01 = 0;
			} else if (deathCount == 0x02) {
				exitMode = 3;
				idx01 = 0;
			} else if (deathCount == 0x08) {
				// Icons 0x08 and 0x10 are a toggle: choosing one swaps it for the other in the
				// mask and sets inputMode.
				tileData2 &= ~deathCount;
				deathCount = 0x10;
				getNewWord = 0x10;
				tileData2 |= deathCount;
				inputMode = 0;
			} else if (deathCount == 0x10) {
				tileData2 &= ~deathCount;
				deathCount = 0x08;
				getNewWord = 0x08;
				tileData2 |= deathCount;
				inputMode = 1;
			}
		} else if (0 != (keyState3 & 0x0080)) idx01 = 0;

		advanceKeyQueue();

		if (idx01 == 0) {
			initFlag = 1;
			flags |= 4;
			resetInput();
		}
	}

	public void drawIcons() {
		drawFrame(10, 271, 220, 16);

		int l = 15;
		// Only enabled icons take a 21-pixel slot, so later icons shift left when earlier bits are
		// clear.
		for (int col = 0x01, j = 0; j < 7; col <<= 1, ++j) {
			if (0 != (tileData2 & col)) {
				if (deathCount == col) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.fillRect(l + 0, 271 + 2, 12 + 4, 12 + 4);
					screenGraphics.setColor(0);
					screenGraphics.drawRect(l + 0 - 1, 271 + 2 - 1, 12 + 4 + 1, 12 + 4 + 1);
				}

				drawSprite(l, 271 + 16, 2097159 + j, screenGraphics, bufferGraphics);
				l += 21;
			}
		}
	}

	// type 1 jitters the bars; blark 1 draws the alternate set at the top of the screen
	public void drawStats(int type, int[] stats, int blark) {
		int n;

		if (type == 1) type = (rnd2.nextInt() % 2);

		int yoff = 271 + 26;
		if (blark == 1) {
			yoff = 0;
			blark = 8;
		} else blark = 0;

		// Bar widths are scaled to 69, 41 and 57 pixels. Example: 30 of 60 gives 34. stats[4] and
		// stats[2] must not be zero. A zero stats[6] skips the second bar.
		n = stats[3] * 69 / stats[4];

		// the bar blinks once it is down to a fifth
		if ((stats[3] > (stats[4] / 5)) || ((boardSeconds >> 2 & 1) == 0)) {
			drawSpriteLimited(120 - type, yoff + type, blark + 1835013, screenGraphics, bufferGraphics, 0, 0, n, 5);
		}

		if (stats[6] != 0) {
			n = (stats[5] * 41) / stats[6];
			drawSpriteLimited(120 - type, yoff + type, blark + 1835014, screenGraphics, bufferGraphics, 0, 0, n, 5);
		}

		for (n = 0; n < 5; ++n) drawSprite(120 - type, yoff + type, blark + 1835008 + n, screenGraphics, bufferGraphics);

		n = stats[1] * 57 / stats[2];
		drawSpriteLimited(120 - type, yoff + type, blark + 1835015, screenGraphics, bufferGraphics, 0, 0, n, 1);
	}

	public void startAnim(int logo, int progress) {
		levelMcAct = progress;
		boardMinutes = logo;
		panelPhase = 0;
		panelHeight = 0;
		animTable = 0;
		pendingKeys = 0;
	}

	// slides the message panel in, waits for a key, then slides it out
	public int stepAnim() {
		if (panelPhase == 0) {
			// Grows by one plus half the remaining distance: 0, 47, 70, 82, 88, 91, 92, then 93 is
			// clamped to 92.
			panelHeight += 1 + ((92 - panelHeight) >> 1);
			if (panelHeight > 92) {
				panelHeight = 92;
				panelPhase = 1;
			}
			initFlag = 1;
		} else if (panelPhase == 1) {
			if (initFlag == 1) {
				setTextBuffers(getRecordChars(2), null);
				initFlag = 0;
			}

			if ((keyState3 & (0x10 | 0x2000)) != 0) {
				// A nonzero value left by paintOverlay is taken into animTable, and the panel
				// stays open. Only a confirm with none pending starts closing it.
				if (0 != pendingKeys) {
					animTable = pendingKeys;
				} else panelPhase = 2;
			}
		} else if (panelPhase == 2) {
			// Shrinks by two plus half the distance already covered: 92, 90, 87, 83 and so on
			// until it reaches 0 or below.
			panelHeight -= 2 + ((92 - panelHeight) >> 1);
			if (panelHeight <= 0) {
				panelHeight = 0;
				panelPhase = 3;
				initFlag = 1;
			}
		}

		return panelPhase;
	}

	// draws the message panel with its icon; a negative icon is drawn right-aligned
	public void paintOverlay(Graphics g) {
		int y = 271 + 26 - panelHeight;
		int x = 0;
		int i;

		i = levelMcAct;
		// An icon of -1 means none is drawn.
		if (i != -1) {
			if (i < 0) {
				i = -i;
				x = 240 - getFrameWidth(i);
			}

			drawSprite(x, y, i, g, bufferGraphics);
		}

		fillRows(0, y, 240, panelHeight, 0x7f00003f, g);
		g.setColor(0xfff400);
		drawSprite(0, y, 2228233, g, bufferGraphics);
		drawSprite(240, y, 2228234, g, bufferGraphics);
		drawSprite(0, y + 92, 2228235, g, bufferGraphics);
		drawSprite(240, y + 92, 2228236, g, bufferGraphics);
		g.drawRect(0, y, 239, panelHeight - 1);

		setFont(g, 0, 0, 0);

		setCameraBounds(23, 0xfff400, 0, 0, 220, 70, animTable);

		// a negative message id makes the text shake
		int tylem = boardMinutes;
		if (tylem < 0) {
			tylem = -tylem;
			y += (blinkTimer & 1);
		}

		drawWrappedText(getRecordChars(tylem), 10, y + 57 - 11, 20, 6);
		pendingKeys = readKeyStates();
	}

	public void handleInput() {
		activeGrid = enemyY;

		if (initFlag == 1) {
			setTextBuffers(null, getRecordChars(3));
			initFlag = 0;
		}

		activeItem = 0;

		// Keys in 0xb0 close the item screen. Use keys are ignored while drawMode is set.
		if ((keyState3 & 0xb0) == 0 && drawMode == 0) {
			if (0 != (keyState3 & 1)) activeItem = 1;
			else if (0 != (keyState3 & 2)) activeItem = 2;

			if (activeItem != 0) {
				final int cs = activeItem - 1;
				// itemTable holds current/max pairs at 3/4 and 5/6. Slot 0 restores half the max,
				// and slot 1 adds 40. The result is clamped to the max, and a use is only spent
				// when the value was below the max.
				if (0 < itemCounts[5 + cs]) {
					// increase if below max and decrement counter
					if (itemTable[3 + (cs << 1)] != itemTable[4 + (cs << 1)]) {
						if (cs == 0) itemTable[3] += itemTable[4] >> 1;
						else itemTable[5] += 40;

						if (itemTable[3 + (cs << 1)] > itemTable[4 + (cs << 1)]) itemTable[3 + (cs << 1)] = itemTable[4 + (cs << 1)];

						--itemCounts[5 + cs];
					}
				}
			}

			updateKeyState();
		} else {
			initFlag = 1;
			activeItem = -1;
			resetInput();
			flags |= 4;
		}
	}

	public void drawBottomBar() {
		final int side = 81 + 54;

		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, side, 240, 26);

		screenGraphics.setColor(0x7f7f7f);
		// The highlight box sits at 0, 80 or 160 for item 1, none or item 2.
		int boxX = 80;
		if (activeItem == 1) {
			boxX = 0;
		} else if (activeItem == 2) {
			boxX <<= 1;
		}

		screenGraphics.fillRect(boxX, side, 80, 26);

		screenGraphics.setColor(0xffffff);
		screenGraphics.drawLine(0, side, 240, side);
		screenGraphics.drawLine(0, 160, 240, 160);

		drawSprite(3 + 1, side + 2, 2031632, screenGraphics, bufferGraphics);
		drawSprite(3 + 1, side + 2, 2031634, screenGraphics, bufferGraphics);
		drawNumber(26, side + 3 + 15, itemCounts[5], 0);

		drawSprite(214, side + 2, 2031632, screenGraphics, bufferGraphics);
		drawSprite(214, side + 2, 2031633, screenGraphics, bufferGraphics);

		int xoff = 207;
		// A two-digit count moves left by 9 so it stays right-aligned.
		if (itemCounts[6] > 9) xoff -= 9;
		drawNumber(xoff, side + 3 + 15, itemCounts[6], 0);
	}

	public void updateFrame2() {
		if (idx01 == 1) {
			updateMenu();
		} else if (activeItem != -1) {
			handleInput();
		} else {
			// leaveState assigns currentState from exitMode, so it must run before enterState for
			// the new state's setup to run.
			if (exitMode != currentState) {
				resetInput();
				idx01 = 0;
				leaveState();
				enterState();
			}

			refreshState();

			if (cursorRow == 0 && drawMode == 0) {
				if ((keyState3 & 0x80) != 0) {
					if (hdrText == getRecordChars(7)) {
						getNewWord = 0;
						setMask(0x63 | remapEnabled | getNewWord);
					} else if (hdrText == getRecordChars(0)) aFlag = 1;
				}

				if ((keyState3 & 0x20) != 0) {
					resetInput();
					activeItem = 0;
					initFlag = 1;
				}
			}
		}
	}

	public void enterState() {
		if (currentState == 4) reset();
		else if (currentState == 1) resetState2();
		else if (currentState == 5) resetState3();
		else if (currentState == 3) resetFlag();
		else if (currentState == 2) restartGame();
	}

	public void refreshState() {
		if (currentState == 4) exitMode = tick();
		else if (currentState == 1) exitMode = runStateMachine();
		else if (currentState == 5) exitMode = stepScene();
		else if (currentState == 3) exitMode = selectMode();
		else if (currentState == 2) exitMode = pollStart();

		updateKeyState();
	}

	public void leaveState() {
		if (currentState == 4) computeScore();
		else if (currentState == 1) resetScreen();
		else if (currentState == 5) releaseResources();
		else if (currentState == 3) onIdle();
		else if (currentState == 2) onShutdown();
		currentState = exitMode;
	}

	// paints the screen of the current state
	public void exitState() {
		if (currentState == 4) paintGame();
		else if (currentState == 1) paintFrame();
		else if (currentState == 5) paintResult();
		else if (currentState == 3) drawBoard();
		else if (currentState == 2) paintScoreTable();
	}

	public void saveState() {
		int q = 0;
		int i;

		// Layout: baseStats is 18 ints at 10..81, and itemCounts is 42 bytes at 82..123. The
		// sections at 128, 384, 896, 1156 and 1412 hold at most 256 entries each. At most 16
		// gate/door pairs fit, starting at 1925, 1941 and 1973.
		boardBytes[0] = (byte)actionIndex;
		boardBytes[1] = (byte)playerLevel;
		writeInt(inputDelay, boardBytes, 2);
		writeInt(hintIndex, boardBytes, 6);

		for (i = 0; i < 18; ++i) writeInt(baseStats[i], boardBytes, 10 + (i << 2));

		// Counts are stored as bytes, so only -128..127 reads back unchanged.
		for (i = 0; i < 42; ++i) boardBytes[82 + i] = (byte)itemCounts[i];

		writeInt(dataLength, boardBytes, 124);
		if (dataLength != 0) {
			System.arraycopy(animFrames2, 0, boardBytes, 128, dataLength);

			for (i = 0; i < dataLength; ++i) {
				writeShort(animCounters[i], boardBytes, 384 + (i << 1));

				// Only entries whose grid flags have 0x400 store their gate and door tiles, each
				// with its index.
				if ((grid[indexes[i]][2] & 0x400) != 0) {
					boardBytes[1925 + q] = (byte)i;
					writeShort(gateTiles[i], boardBytes, 1941 + 2 * q);
					writeShort(doorTiles[i], boardBytes, 1941 + 32 + 2 * q);
					++q;
				}
			}
			System.arraycopy(dataB, 0, boardBytes, 896, dataLength);
		}
		boardBytes[1924] = (byte)q;

		writeInt(dataCount2, boardBytes, 1152);
		if (dataCount2 != 0) {
			System.arraycopy(flagArr, 0, boardBytes, 1156, dataCount2);

			for (i = 0; i < dataCount2; ++i) writeShort(shortTableB[i], boardBytes, 1412 + (i << 1));
		}

		saveState2();
	}

	public void loadState2() {
		int i;

		inputDelay = readInt(boardBytes, 2);
		hintIndex = readInt(boardBytes, 6);
		for (i = 0; i < 18; ++i) baseStats[i] = readInt(boardBytes, 10 + (i << 2));
		for (i = 0; i < 42; ++i) itemCounts[i] = boardBytes[82 + i];

		// With currentState 5, only the header stats and item counts are restored.
		if (currentState != 5) {
			dataLength = readInt(boardBytes, 124);
			if (dataLength != 0) {
				System.arraycopy(boardBytes, 128, animFrames2, 0, dataLength);
				for (i = 0; i < dataLength; ++i) {
					animCounters[i] = readShort(boardBytes, 384 + (i << 1));
				}
				System.arraycopy(boardBytes, 896, dataB, 0, dataLength);
			}

			int q = boardBytes[1924];
			if (q != 0) {
				while (q > 0) {
					--q;
					// The stored index is read back as unsigned 0..255.
					i = boardBytes[1925 + q] + 256 & 0xff;

					gateTiles[i] = readShort(boardBytes, 1941 + 2 * q);
					doorTiles[i] = readShort(boardBytes, 1941 + 32 + 2 * q);
				}
			}

			dataCount2 = readInt(boardBytes, 1152);
			if (dataCount2 != 0) {
				System.arraycopy(boardBytes, 1156, flagArr, 0, dataCount2);

				for (i = 0; i < dataCount2; ++i) {
					shortTableB[i] = readShort(boardBytes, 1412 + (i << 1));

					// Sprites of type 18 with flag 4 get bit 1 set and their script re-run, so
					// their state is rebuilt after loading.
					if ((spriteActive[i] + 256 & 0xff) == 18) {
						if ((flagArr[i] & 0x04) != 0) {
							flagArr[i] |= 1;
							runSpriteScript((i << 8) | 0x80, 1);
						}
					}
				}
			}
		}
	}

	// 1 clears every item count, otherwise only those flagged for clearing
	public void clearFlags(int has_reset01) {
		int i, j;

		for (i = 0, j = 1; i < 42; ++i, j += 2) {
			// colorMap holds pairs, and the odd entry of each pair carries the item's flags.
			if (has_reset01 == 1 || (0x04000000 & colorMap[j]) != 0) itemCounts[i] = 0;
		}
	}

	public void resetFlag() {
		initFlag = 1;
	}

	public int selectMode() {
		if (initFlag == 1) {
			setTextBuffers(getRecordChars(1), getRecordChars(7));
			initFlag = 0;
		}

		activeGrid = enemyY;

		if ((keyState3 & 0x2000) != 0) {
			// Confirm leads to state 4 when flag 16 is clear, to 5 when tileIndex is set, and
			// otherwise to 1. Without confirm the state stays 3.
			if (0 == (flags & 16)) return 4;
			else if (tileIndex != 0) return 5;
			return 1;
		}
		return 3;
	}

	public void onIdle() {
	}

	public void drawBoard() {
		int y, x, i, q;

		setClip(0, 0, 240, 271 + 26);
		screenGraphics.setClip(0, 0, 240, 271 + 26);
		for (y = 0; y < 271 + 26; y += 32) for (x = 0; x < 240; x += 32) drawSprite(x, y, 2031666, screenGraphics, bufferGraphics);

		for (i = 0; i < 5; ++i) {
			drawSprite(3 + 1, 81 + i * 22, 2031632, screenGraphics, bufferGraphics);
			q = i + 0;

			if (itemCounts[q] != 0) {
				drawSprite(3 + 1, 81 + i * 22, 2031616 + q, screenGraphics, bufferGraphics);
				drawNumber(26, 81 + 15 + 1 + i * 22, itemCounts[q], 0);
			}
		}

		for (i = 0; i < 6; ++i) {
			drawSprite(89, 81, 2031621 + i, screenGraphics, bufferGraphics);
			q = itemTable[11 + i];
			if (q != 0) {
				drawSprite(89 - getPivotX(2031621 + i), 81 - getPivotY(2031621 + i), 2031636 + i * 5 + (q - 1), screenGraphics, bufferGraphics);
			}

			// Draws q pips, one per level held in itemTable[11 + i].
			for (; q != 0; --q) drawSprite(89 - getPivotX(2031621 + i), 81 - getPivotY(2031621 + i), 2031627 + q - 1, screenGraphics, bufferGraphics);
		}

		drawSprite(3 + 1, 273, 2031632, screenGraphics, bufferGraphics);
		drawSprite(3 + 1, 273, 2031634, screenGraphics, bufferGraphics);
		drawNumber(26, 273 + 15 + 1, itemCounts[5], 0);

		drawSprite(214, 273, 2031632, screenGraphics, bufferGraphics);
		drawSprite(214, 273, 2031633, screenGraphics, bufferGraphics);

		x = 207;
		if (itemCounts[6] > 9) x -= 9;
		drawNumber(x, 273 + 15 + 1, itemCounts[6], 0);

		drawStats(0, itemTable, 0);
	}

	public void applyItem(int f) {
		itemCounts[f]++;
		// f is doubled here, so the later range tests compare against doubled item numbers.
		f <<= 1;
		if (colorMap[1 + f] != -1) {
			int p = colorMap[1 + f];
			int a = (p >> 8) & 0xff;

			if ((p & 0x1000000) != 0) {
				// 0x1000000 raises the stat to at least a. 0x2000000 adds a while the stat is
				// below 99, so it can pass 99 by up to a - 1.
				if (itemTable[p & 0xff] < a) itemTable[p & 0xff] = a;
			} else if ((p & 0x2000000) != 0) {
				if (itemTable[p & 0xff] < 99) itemTable[p & 0xff] += a;
			}
		}

		pendingCode = -1;

		// Items 7 to 11 give code 20. Items 12, 18, 24, 30 and 36 give 19. Other items above 12
		// give 18. The first pickup of item 5 or 6 saves and gives 0x30001 once, guarded by bit 1
		// of initBits.
		if (f >= 7 << 1 && f <= 0xb << 1) pendingCode = 20;
		else if (f == 12 << 1 || f == 18 << 1 || f == 24 << 1 || f == 30 << 1 || f == 36 << 1) pendingCode = 19;
		else if (f > 12 << 1) pendingCode = 18;
		else if (f == 5 << 1 || f == 6 << 1) {
			if ((initBits & 1) == 0) {
				initBits |= 1;
				saveState2();
				pendingCode = 0x30001;
			}
		}

		if (pendingCode != -1) {
			cursorCol = cursorRow = 17;
		}
	}

	public int consumeCount(int f) {
		// Returns -1 when none are held. Only items flagged 0x10000000 are used up. Otherwise the
		// unchanged count is returned.
		if (itemCounts[f] != 0) {
			if (0 != (colorMap[1 + (f << 1)] & 0x10000000)) --itemCounts[f];
			return itemCounts[f];
		}
		return -1;
	}

	public byte mapItem(byte f) {
		if (f == -1) return -1;

		int p = colorMap[1 + (f << 1)];
		// Items flagged 0x8000000 map to item 5 while any are held, and -1 passes through.
		if (0 != (p & 0x8000000)) {
			if (itemCounts[f] != 0) f = 5;
		}

		return f;
	}

	public void resetFlags() {
		flags = 16;
	}
}
