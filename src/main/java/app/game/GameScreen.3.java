package app.game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	public long startTime2;
	public long elapsedTime2 = 0L;

	public char[] dialogText = null;
	public char[] currentText = null;

	public int animFrame = 0;

	public Graphics screenGraphics;
	public Graphics bufferGraphics;
	public int inputMode = 1;

	/** Current bgm track being played */
	public byte currentSong;
	public Player[] players;
	public int cursorRow2 = 0;

	/** Text values inserted into the panel texts. */
	public static StringBuffer[] hudText;
	public static Graphics currentGraphics;
	public static int coinCount;

	/** Key bits pressed in the current frame. */
	public int keyState3;
	public int[] currentTable;
	public int[] defaultTable;
	public int mapWidth;
	public Image backBuffer;
	public long lastKeyTime;

	/** Current menu screen. */
	public int cursorRow = 1;
	/** Menu screen to switch to. */
	public int cursorCol = 1;
	/** Menu screen shown before the current one. */
	public int bonusLevel;

	/** Screen phase: 0 entering, 1 active, 2 leaving. */
	public byte keyUpHeld = 0;
	/** Set when the panel has to be rebuilt. */
	public byte keyDownHeld = 0;
	/**
	 * Choice stored by screens 1 and 14.
	 */
	public byte keyFireHeld = 0;
	/** Frame counter within the current screen phase. */
	public int drawOffset = 0;
	public int pendingCode = 0;
	public int dialogIndex = 0;
	public int bonusCount = 0;
	public int deathTimer = 0;
	/** Selected option of the current screen. */
	public int flashTimer = 0;
	public int lastFlashTimer = 0;
	/** Number of options of the current screen. */
	public int fadeLevel = 0;

	public Image logoImage;
	/** Height of the panel image. */
	public int lastX;
	/**
	 * Cursor saved for each screen id when it is left.
	 */
	public int[] animTable;
	/** Flags of the current screen. */
	public int animIndex = 0;
	/**
	 * Flag word for each screen id, read from resource D0.
	 */
	public int[] colCounts;
	/**
	 * Start of the text page being shown; 0 is the first page.
	 */
	public int levelIndex = 0;
	public int bonusValue = 0;
	public Image cursorImage = null;
	public int currentState;
	public int exitMode;
	public int[] baseStats;
	public int cameraTop;
	public byte[] boardBytes;
	public int mapCols;
	public int initFlag = 1;
	public int[] highScores = new int[30];
	public int activeSetType;
	public int bonus;
	public long creationTimestamp;
	public int hasItem = 0;
	public int clipCount = 0;
	public int jumpTarget = -1;
	public int[] buttonStates;
	public int frameIdx;
	public short[] shortTableB;
	public int drawMode;
	public int animTarget = -1;
	public int dotIndex;
	public short[][] frameAnchors;
	public Image[] images;
	public GameHost app;

	// Renders the given text into a panel image of the given width
	public void buildTextPanel(int frame, int width, int y) {
		setFont(null, 0, 0, 0);
		setCameraBounds(23, -1, 0, 0, width - 5, y, levelIndex);
		int textFlags = 0;
		if ((animIndex & 0x10) != 0) textFlags = 4;
		// The returned value is used as the text height. The text is then drawn a second time into
		// the panel once its size is known.
		int panelHeight = drawWrappedText(getRecordChars(frame), 0, 0, 17, textFlags);
		panelHeight += 4;// padding bottom

		logoImage = Image.createImage(width, panelHeight);
		Graphics panelGraphics = logoImage.getGraphics();
		// With any of flags 0x10, 0x100 or 0x400 the panel stays plain black; otherwise a backdrop
		// sprite is centred behind the text.
		if ((animIndex & 0x510) != 0) {
			panelGraphics.setColor(0);
			panelGraphics.fillRect(0, 0, width, panelHeight);
		} else {
			panelGraphics.setColor(0);
			panelGraphics.fillRect(0, 0, width, panelHeight);
			drawSprite(width >> 1, panelHeight >> 1, 0x40001, panelGraphics, null);
		}

		int labelY = 4;
		// Flag 0x800 puts the text at the top, 4 pixels down; without it the text is centred
		// vertically.
		if ((animIndex & 0x800) == 0) {// centered by default
			textFlags |= 2;
			labelY = panelHeight >> 1;
		}
		setFont(panelGraphics, 0, 0, 0);
		drawWrappedText(getRecordChars(frame), width >> 1, labelY, 17, textFlags);

		// Read after the page is drawn. A nonzero value is where the next page starts and becomes
		// levelIndex on confirm; 0 means this was the last page.
		bonusValue = nextPageOffset();

		if ((animIndex & 0x1000) == 0) {
			if ((animIndex & 0x410) == 0) {
				panelGraphics.setColor(0xFFF400);
				panelGraphics.drawLine(0, 0, 240, 0);
				panelGraphics.drawLine(0, panelHeight - 1, 240, panelHeight - 1);
			} else if ((animIndex & 0x10) != 0) {
				panelGraphics.setColor(0xFFF400);
				panelGraphics.drawRect(0, 0, width - 1, panelHeight - 1);
			}
		}
		// drawPanel uses this height to centre the panel and to place the arrows under it.
		lastX = panelHeight;
	}

	public void drawPanel() {
		if (this.logoImage != null) {
			// Subtraction binds before the shift, so this is (297 - lastX) / 2, which centres the
			// panel in the 297-pixel area. For example, a 48-pixel icon gives 124.
			int panelY = 297 - lastX >> 1;

			if (((this.cursorRow == 20) || (this.cursorRow == 21))) panelY = 56;

			// Likewise (240 - width) / 2, which centres the panel horizontally. For example, a
			// width of 230 gives 5.
			this.screenGraphics.drawImage(this.logoImage, 240 - this.logoImage.getWidth() >> 1, panelY, 0);

			if (((this.keyUpHeld == 1) && (this.fadeLevel > 1))) {
				// (drawOffset >> 2) & 1 flips every 4 frames, so the arrows above and below the
				// panel bob by one pixel.
				drawSprite(120, (panelY - (this.drawOffset >> 2 & 1)), 0x20000, this.screenGraphics, this.bufferGraphics);
				drawSprite(120, ((panelY + this.lastX) + (this.drawOffset >> 2 & 1)), 0x20001, this.screenGraphics, this.bufferGraphics);
			}
		}
	}

	// Handles option scrolling; returns -1 on back, the chosen entry on confirm, else 128
	public int updateSelection(Graphics graphics, int[] table, int min, int max) {
		// Screens with flag 0x10 skip option handling entirely, so 128 is always returned.
		if ((this.animIndex & 0x10) == 0) {
			// On entry the cursor is restored from the choice saved for this screen when it was
			// last left.
			if (this.drawOffset == 0 && this.keyUpHeld == 0) this.flashTimer = this.animTable[this.cursorRow];

			if (this.keyDownHeld == 1) {
				// The panel shows the entry at flashTimer + min. A nonzero min skips leading
				// entries, and the caller shrinks max to match.
				buildTextPanel(table[this.flashTimer + min], 240, 0);
				this.levelIndex = 0;
				this.keyDownHeld = 0;
			}

			this.fadeLevel = max;

			if (this.keyUpHeld == 1) {
				if ((this.keyState3 & 128) != 0) {
					return -1;
				}

				if ((this.keyState3 & 0x8) != 0) {
					++this.flashTimer;
					// The rebuild is not done here: updateScreen sees flashTimer differ from
					// lastFlashTimer and raises keyDownHeld for the next frame.
					this.keyDownHeld = 0;
				} else if ((this.keyState3 & 0x4) != 0) {
					--this.flashTimer;
					this.keyDownHeld = 0;
				} else if ((this.keyState3 & 0x2010) != 0) {
					return this.flashTimer + min;
				}

				// Wrap around the option list
				if (this.flashTimer < 0) {
					this.flashTimer = this.fadeLevel - 1;
				}

				if (this.flashTimer == this.fadeLevel) {
					this.flashTimer = 0;
				}
			}
		}

		return 128;
	}

	public void loadScreen(GameScreen screen) {
		this.animTable = new int[26];
		this.logoImage = null;
		loadState();

		this.colCounts = new int[26];

		// Skips 420 bytes of the resource, then reads one flag word for each of the 26 screen ids.
		// This must stay the same size as animTable.
		InputStream stream = openResource("D0");

		skipBytes(stream, 420);
		readInts(stream, this.colCounts, 0, 26);
		closeStream(stream);
	}

	public void buildIcon(int type) {
		int width = 64;
		int height = 48;
		// The image is created once and reused. Screens 1 and 14 show it directly as the panel, so
		// redrawing it changes what is on screen.
		if (this.cursorImage == null) {
			this.cursorImage = Image.createImage(width, height);
		}

		Graphics iconGraphics = this.cursorImage.getGraphics();

		// Example for 64x48: the white bands are 12 pixels high at y 18 and 16 wide at x 24. The
		// red bands inside them are 6 pixels high at y 21 and 8 wide at x 28.
		if (type == 0) {
			iconGraphics.setColor(0x0000FF);
			iconGraphics.fillRect(0, 0, width, height);
			iconGraphics.setColor(0xFFFFFF);

			int step;
			for (step = 8; step > 0; --step) {
				iconGraphics.drawLine(0, step, width - step, height);
			}

			for (step = 0; step < 8; ++step) {
				iconGraphics.drawLine(step, 0, width, height - step);
			}

			for (step = 8; step > 0; --step) {
				iconGraphics.drawLine(width - step, 0, 0, height - step);
			}

			for (step = 0; step < 8; ++step) {
				iconGraphics.drawLine(width, step, step, height);
			}

			iconGraphics.setColor(0xFF0000);

			for (step = 3; step > 0; --step) {
				iconGraphics.drawLine(0, step, width - step, height);
			}

			for (step = 0; step < 3; ++step) {
				iconGraphics.drawLine(step, 0, width, height - step);
			}

			for (step = 3; step > 0; --step) {
				iconGraphics.drawLine(width - step, 0, 0, height - step);
			}

			for (step = 0; step < 3; ++step) {
				iconGraphics.drawLine(width, step, step, height);
			}

			iconGraphics.setColor(0xFFFFFF);
			iconGraphics.fillRect(0, (height >> 1) - (height >> 3), width, height >> 2);
			iconGraphics.fillRect((width >> 1) - (width >> 3), 0, width >> 2, height);
			iconGraphics.setColor(0xFF0000);
			iconGraphics.fillRect(0, (height >> 1) - (height >> 4), width, height >> 3);
			iconGraphics.fillRect((width >> 1) - (width >> 4), 0, width >> 3, height);
		} else if (type == 1) {
			iconGraphics.setColor(0xFFFFFF);
			iconGraphics.fillRect(0, 0, width, height);
			iconGraphics.setColor(0x0000FF);
			iconGraphics.fillRect(0, 0, width / 3, height);
			iconGraphics.setColor(0xFF0000);
			iconGraphics.fillRect(width - width / 3, 0, width >> 1, height);
		} else if (type == 2) {
			iconGraphics.setColor(0xFF0000);
			iconGraphics.fillRect(0, 0, width, height);
			iconGraphics.setColor(0x000000);
			iconGraphics.fillRect(0, 0, width, height / 3);
			iconGraphics.setColor(0xFFFF00);
			iconGraphics.fillRect(0, height - height / 3, width, height / 3);
		} else if (type == 3) {
			iconGraphics.setColor(0xFFFF00);
			iconGraphics.fillRect(0, 0, width, height);
			iconGraphics.setColor(0xFF0000);
			iconGraphics.fillRect(0, 0, width, height >> 2);
			iconGraphics.fillRect(0, height - (height >> 2), width, height >> 2);
			drawSprite(width / 3, height >> 1, 0x20008, iconGraphics, this.bufferGraphics);
		} else if (type == 4) {
			iconGraphics.setColor(0xFFFFFF);
			iconGraphics.fillRect(0, 0, width, height);
			iconGraphics.setColor(0x309716);
			iconGraphics.fillRect(0, 0, width / 3, height);
			iconGraphics.setColor(0xFF0000);
			iconGraphics.fillRect(width - width / 3, 0, width >> 1, height);
		}

		iconGraphics.setColor(0xFFFFFF);
		iconGraphics.drawRect(0, 0, width - 1, height - 1);
		iconGraphics = null;
		System.gc();
	}

	// Runs one frame of the current menu screen
	public void updateScreen() {
		this.currentTable = this.defaultTable;
		this.startTime2 = 55L;

		if (this.animFrame == 0) {
			this.drawOffset = 0;
			this.keyUpHeld = 0;
		}

		// keyUpHeld is the phase and drawOffset counts frames within it.
		if (this.keyUpHeld == 0) {
			if (this.drawOffset == 0) {
				this.keyDownHeld = 1;
			}

			this.animIndex = this.colCounts[this.cursorRow];

			// Entering ends after two frames, on any key after the first frame, or at frame 1 when
			// flag 32 is set.
			if ((this.drawOffset > 1) || ((this.keyState3 != 0) && (this.drawOffset != 0)) || (((this.animIndex & 32) != 0) && (this.drawOffset == 1))) {
				resetInput();
				this.keyUpHeld = 1;
				this.keyState3 = 0;
			}
		} else if (this.keyUpHeld == 2) {
			// Leaving finishes on the frame where drawOffset is 1; a key or flag 64 forces that.
			if ((this.drawOffset == 1) || (this.keyState3 != 0) || ((this.animIndex & 64) != 0)) {
				this.drawOffset = 1;
				this.keyState3 = 0;
			}
		}

		int clipHeight = 320;
		// Flag 128 extends the clip to the full 320 lines; otherwise drawing is limited to the top
		// 297.
		if ((this.animIndex & 128) == 0) {
			clipHeight = 297;
		}

		setClip(0, 0, 240, clipHeight);
		this.screenGraphics.setClip(0, 0, 240, clipHeight);
		// Flag 256 skips the clear here and all border decoration below.
		if ((this.animIndex & 256) == 0) {
			this.screenGraphics.setColor(0);
			this.screenGraphics.fillRect(0, 0, 240, clipHeight);
		} else {
			exitState();
		}

		if (this.cursorRow == 3) {
			if (this.keyDownHeld == 1) {
				// drawOffset works as a step counter: one load per frame, then the move to screen
				// 4 at step 6. Step 2 does nothing.
				if (this.drawOffset == 0) acquireSlot(0);
				else if (this.drawOffset == 1) acquireSlot(3);
				else if (this.drawOffset == 3) acquireSlot(1);
				else if (this.drawOffset == 4) acquireSlot(2);
				else if (this.drawOffset == 5) playSong(0);
				else if (this.drawOffset == 6) {
					this.cursorCol = 4;
					this.keyDownHeld = 0;
				}
			}

			this.drawMode = 1;
		} else if (this.cursorRow == 4) {
			if (this.drawOffset == 0 && this.keyUpHeld == 0) {
				setTextBuffers((char[]) null, (char[]) null);
				this.lastKeyTime = System.currentTimeMillis();
			}
			this.animTarget = 0;
			int spriteId = 0;

			if (this.keyUpHeld == 1) {
				if (this.drawOffset <= 7) {
					// This equals drawOffset, so frames 1 to 7 show sprites 1 to 7. Each refreshes
					// lastKeyTime, so the 2-second wait starts after the last one.
					spriteId = 1 + this.drawOffset - 1;
					this.lastKeyTime = System.currentTimeMillis();
				} else if ((System.currentTimeMillis() - this.lastKeyTime) > 2000L) {
					this.cursorCol = 5;
				}

				drawSprite(120, 160, spriteId, this.screenGraphics, this.bufferGraphics);
			}
		} else if (this.cursorRow == 5) {
			if (this.drawOffset == 0 && this.keyUpHeld == 0) {
				setTextBuffers((char[]) null, (char[]) null);
				this.lastKeyTime = System.currentTimeMillis();
			}
			this.animTarget = 0;

			drawSprite(120, 57, 0x10000, this.screenGraphics, this.bufferGraphics);
			drawSprite(120, 85, 0x10001, this.screenGraphics, this.bufferGraphics);
			drawSprite(120, 186, 0x10002, this.screenGraphics, this.bufferGraphics);
			drawSprite(120, 219, 0x10003, this.screenGraphics, this.bufferGraphics);
			drawSprite(120, 229, 0x10004, this.screenGraphics, this.bufferGraphics);

			if ((System.currentTimeMillis() - this.lastKeyTime) > 2000L) {
				this.cursorCol = 6;
			}
		} else if (this.cursorRow == 6) {
			if (this.drawOffset == 0 && this.keyUpHeld == 0) {
				releaseSlot(0);
			}
			if (this.drawOffset == 1 && this.keyUpHeld == 1) {
				setTextBuffers(getRecordChars(1), (char[]) null);
			}

			if (this.dotIndex != 400) {
				this.animTarget = -1;
			}

			drawSprite(120, 148, 0x30000, this.screenGraphics, this.bufferGraphics);
			this.screenGraphics.setColor(0xFFF400);
			int frameX = 32;
			int frameY = 41;
			int frameWidth = 174;
			int frameHeight = 214;
			if (frameX < 0) {
				frameX = 0;
				frameWidth = 239;
			}

			if (frameY < 0) {
				frameY = 0;
				frameHeight = 296;
			}

			this.screenGraphics.drawRect(frameX, frameY, frameWidth, frameHeight);
			drawSprite(120, 292, 0x20007, this.screenGraphics, this.bufferGraphics);

			if ((this.keyState3 & 0x2010) != 0) {
				this.cursorCol = 7;
			}
		} else if ((this.cursorRow == 14) || (this.cursorRow == 1)) {
			// Starts from the choice stored in keyFireHeld.
			if (this.keyUpHeld == 0) this.flashTimer = this.keyFireHeld;

			if (this.drawOffset == 0) {
				if (this.cursorRow == 14) setTextBuffers(getRecordChars(2), getRecordChars(3));
				else {
					setStage(this.flashTimer);
					setTextBuffers(getRecordChars(2), (char[]) null);
				}

				buildIcon(this.flashTimer);
				this.fadeLevel = 5;
				this.logoImage = this.cursorImage;
				// Matches the 48-pixel icon height so drawPanel centres it.
				this.lastX = 48;
			}

			if (this.keyUpHeld == 1) {
				// Compared with == rather than masked, so only a lone left or right key moves
				// between the five icons (0 to 4).
				if (this.keyState3 == 4) {
					--this.flashTimer;
					if (this.flashTimer < 0) this.flashTimer = 4;

					// Setting -1 makes the next frame count 0, so the entry block runs again and
					// redraws the icon for the new choice.
					this.drawOffset = -1;
				} else if (this.keyState3 == 8) {
					++this.flashTimer;
					if (this.flashTimer == 5) this.flashTimer = 0;

					this.drawOffset = -1;
				} else if ((this.keyState3 & 0x2010) != 0) {
					// Stored before saveState2 so the choice is kept. Screen 14 returns to 10 and
					// screen 1 continues to 2.
					this.keyFireHeld = (byte) this.flashTimer;
					saveState2();

					if (this.cursorRow == 14) this.cursorCol = 10;
					else this.cursorCol = 2;

					setStage(this.keyFireHeld);
				} else if ((this.cursorRow == 14) && ((this.keyState3 & 128) != 0)) {
					this.cursorCol = 10;
				}
			}
		} else if ((this.cursorRow == 15) || (this.cursorRow == 2)) {
			if (this.drawOffset == 0 && this.keyUpHeld == 0) {
				setTextBuffers(getRecordChars(5), getRecordChars(6));
			}

			this.dialogIndex = updateSelection(this.screenGraphics, getFrameTable(3), 0, getFrameTable(3).length);

			if ((this.keyUpHeld == 1) && ((this.keyState3 & 0x2090) != 0)) {
				// Back gives inputMode 0 and confirm gives 1. Either key leaves the screen.
				if ((this.keyState3 & 128) != 0) {
					this.inputMode = 0;
				} else {
					this.inputMode = 1;
				}

				if (this.cursorRow == 15) this.cursorCol = 10;
				else this.cursorCol = 3;
			}
		} else if (this.cursorRow == 7) {
			if (this.keyDownHeld == 1) {
				if (this.drawOffset == 0) {
					this.animTarget = -1;
					releaseSlot(0);
					releaseSlot(1);
					releaseSlot(6);
				} else if (this.drawOffset == 1) releaseSlot(3);
				else if (this.drawOffset == 2) stopSong(false);
				else if (this.drawOffset == 3) acquireRecord(2);
				else if (this.drawOffset == 4) acquireSlot(4);
				else if (this.drawOffset == 5) playSong(1);
				else if (this.drawOffset == 6) {
					acquireSlot(2);
				} else if (this.drawOffset == 7) {
					this.animTarget = 5;
				} else if (this.drawOffset == 8) {
					this.keyDownHeld = 0;
					this.cursorCol = 8;
				}
			}

			this.drawMode = 1;
		} else if (this.cursorRow == 8) {
			if (this.drawOffset == 0 && this.keyUpHeld == 0) {
				setTextBuffers(getRecordChars(2), (char[]) null);
				// Clears the saved cursor so this menu always opens on its first option.
				this.animTable[this.cursorRow] = 0;
			}

			this.dialogIndex = updateSelection(this.screenGraphics, getFrameTable(0), 0, getFrameTable(0).length);

			if (this.dialogIndex == 0) this.cursorCol = 9;
			else if (this.dialogIndex == 1) this.cursorCol = 10;
			else if (this.dialogIndex == 2) {
				hudText[0] = new StringBuffer().append("BlackCitadel2");
				hudText[1] = new StringBuffer().append("1.3.9");
				this.pendingCode = 0x2000E;
				this.cursorCol = 16;
			} else if (this.dialogIndex == 3) {
				this.cursorCol = 12;
				this.bonusCount = -1;
				this.pendingCode = 6;
			}
		} else if (this.cursorRow == 9) {
			if (this.drawOffset == 0 && this.keyUpHeld == 0) {
				setTextBuffers(getRecordChars(2), getRecordChars(3));
			}

			int firstOption = 0;

			// When boardBytes[0] is -1, option 0 is left out; returned indices still count from
			// the full table.
			if (this.boardBytes[0] == -1) ++firstOption;

			this.dialogIndex = updateSelection(this.screenGraphics, getFrameTable(1), firstOption, getFrameTable(1).length - firstOption);

			if (this.dialogIndex == -1) {
				this.cursorCol = 8;
			} else if (this.dialogIndex == 0) {
				this.mapCols = 1;
				this.cursorCol = 18;
				this.exitMode = 1;
			} else if (this.dialogIndex == 1) {
				if (this.boardBytes[0] == -1) {
					this.cursorCol = 18;
					this.mapCols = 0;
				} else {
					this.pendingCode = 8;
					this.cursorCol = 12;
					this.bonusCount = 18;
				}
				this.exitMode = 1;
			} else if (this.dialogIndex == 2) {
				this.mapCols = 1;
				this.cursorCol = 18;
				this.exitMode = 5;
			}
		} else if (this.cursorRow == 18) {
			this.animTarget = -1;
			this.currentState = -1;

			if (this.drawOffset == 0) {
				setTextBuffers(null, null);
			} else if (this.drawOffset == 1) {
				releaseSlot(4);
			} else if (this.drawOffset == 2) {
				releaseSlot(2);
			} else if (this.drawOffset == 3) {
				stopSong(false);
			} else if (this.drawOffset == 4) {
				releaseRecord(2);
			} else if (this.drawOffset > 5) {
				// exitMode 5 comes from option 2 of screen 9 and resets the round instead of
				// starting a level.
				if (this.exitMode != 5) {
					if (this.bonusLevel == 12) {
						// Screen 12 sets deathTimer to 1 on confirm, so arriving from it gives
						// mapCols 0.
						this.mapCols = 1 - this.deathTimer;
					}
					startLevel();
				} else resetRound();

				if (this.mapCols == 1) {
					this.cursorCol = 0;
				} else {
					this.cursorCol = 20;
				}
			}

			this.drawMode = 1;
		} else if (this.cursorRow == 19) {
			this.drawMode = 1;
			if (this.drawOffset == 0) {
				setTextBuffers(null, null);
				prepareState();
			}

			if (this.hasItem != 0) {
				if (stepFinish() == 0) this.cursorCol = 7;
			} else if (stepState() == 0) {
				this.cursorCol = 7;
			}
		} else if ((this.cursorRow == 20) || (this.cursorRow == 21)) {
			// Frames 0 to 3 do one load step each; the text is shown from frame 4.
			if (this.drawOffset < 4) {
				this.drawMode = 1;
				if (this.drawOffset == 0) {
					int slot = 5;
					if (this.cursorRow == 21) slot = 6;

					acquireSlot(slot);
				} else if (this.drawOffset == 1) {
					acquireRecord(1);
					this.jumpTarget = 1;
				} else if (this.drawOffset == 2) {
					if (this.cursorRow == 20) {
						this.pendingCode = 0x10000;
					} else {
						this.pendingCode = 0x10001;
					}
				} else if (this.drawOffset == 3 && this.cursorRow == 21) {
					playSong(0);
				}
			} else {
				if (this.drawOffset == 4) {
					this.levelIndex = 0;
					this.bonusValue = 0;

					if (this.cursorRow == 20) {
						this.animTarget = 7;
					} else {
						this.animTarget = 0;
					}
				}

				this.drawMode = 0;
				int topOffset = 0;
				if (this.cursorRow == 20) {
					// Matches the fixed panelY of 56 that drawPanel uses for screens 20 and 21,
					// leaving 241 lines for the text.
					topOffset = 56;
					drawSprite(120, 28, 0x50000, this.screenGraphics, this.bufferGraphics);
				}

				if (this.keyDownHeld == 1) {
					buildTextPanel(this.pendingCode, 240, 297 - topOffset);
					this.keyDownHeld = 0;

					if (this.bonusValue != 0) {
						setTextBuffers(getRecordChars(4), (char[]) null);
					} else {
						setTextBuffers(getRecordChars(2), (char[]) null);
					}
				}

				if (((this.keyState3 & 0x2010) != 0)) {
					this.levelIndex = this.bonusValue;
					// More text pages follow
					if (this.levelIndex != 0) {
						this.logoImage = null;
						this.keyDownHeld = 1;
					} else {
						releaseRecord(1);
						if (this.cursorRow == 21) this.cursorCol = 22;
						else {
							leaveState();
							this.cursorCol = 0;
						}
					}
				}
			}
		} else if ((this.cursorRow == 12) || (this.cursorRow == 13)) {
			if (this.drawOffset == 0 && this.keyUpHeld == 0) {
				setTextBuffers(getRecordChars(5), getRecordChars(6));
				this.deathTimer = 0;
			}

			if (this.drawOffset > 2 && this.pendingCode == 9 && this.dotIndex != 400) {
				this.animTarget = -1;
			}

			// max is 1, so this screen offers a single option: confirm or back.
			this.dialogIndex = updateSelection(this.screenGraphics, getFrameTable(this.pendingCode), 0, 1);

			if (this.keyUpHeld == 1) {
				if (this.dialogIndex == -1) {
					this.cursorCol = this.bonusLevel;
					this.deathTimer = 0;
				} else if (this.dialogIndex == 0) {
					if (this.bonusCount == -1) {
						// bonusCount -1 comes only from option 3 of screen 8.
						this.app.runState = 0;
					} else {
						this.cursorCol = this.bonusCount;
					}
					this.deathTimer = 1;
				}
			}
		} else if (this.cursorRow == 10) {
			if (this.drawOffset == 0 && this.keyUpHeld == 0) {
				setTextBuffers(getRecordChars(2), getRecordChars(3));
			}

			this.dialogIndex = updateSelection(this.screenGraphics, getFrameTable(2), 0, getFrameTable(2).length);

			if (this.dialogIndex == -1) {
				this.cursorCol = 8;
			} else if (this.dialogIndex == 1) this.cursorCol = 14;
			else if (this.dialogIndex == 0) this.cursorCol = 11;
		} else if (this.cursorRow == 11) {
			if ((this.drawOffset == 0) && (this.keyUpHeld == 0)) setTextBuffers(getRecordChars(2), getRecordChars(3));

			this.dialogIndex = updateSelection(this.screenGraphics, getFrameTable(4), 0, getFrameTable(4).length);

			if (this.dialogIndex == -1) this.cursorCol = 10;
			else if (this.dialogIndex == 0) {
				this.pendingCode = 0x30000;
				this.cursorCol = 16;
			} else if (this.dialogIndex == 1) {
				this.pendingCode = 0x30002;
				this.cursorCol = 16;
			}
		} else if ((this.cursorRow == 16) || (this.cursorRow == 17) || (this.cursorRow == 24)) {
			if ((this.drawOffset == 0) && (this.keyUpHeld == 0)) {
				this.levelIndex = 0;
				this.bonusValue = 0;

				// Screen 24 saves and then turns into screen 17 directly by setting both cursorRow
				// and cursorCol, so no leaving phase runs.
				if (this.cursorRow == 24) {
					saveState();
					this.cursorCol = 17;
					this.cursorRow = 17;
					this.pendingCode = 17;
				} else {
					acquireRecord(3);
				}
			}

			if ((this.pendingCode == 13) && (this.dotIndex != 400)) {
				this.animTarget = -1;
			}

			// Builds on first entry and again after each page change, which clears logoImage.
			if ((this.logoImage == null) || (this.keyDownHeld == 1)) {
				buildTextPanel(this.pendingCode, 0xE6, 0x112);

				if (this.bonusValue != 0) {
					setTextBuffers(getRecordChars(4), (char[]) null);
				} else {
					setTextBuffers(getRecordChars(2), (char[]) null);
				}

				this.keyDownHeld = 0;
			}

			if ((this.keyUpHeld == 1) && ((this.keyState3 & 0x2010) != 0)) {
				this.levelIndex = this.bonusValue;

				if (this.levelIndex != 0) this.logoImage = null;
				else {
					if (this.cursorRow == 17) this.cursorCol = 0;
					else this.cursorCol = this.bonusLevel;

					releaseRecord(3);
				}
			}
		} else if (this.cursorRow == 23) {
			if (this.drawOffset == 0 && this.keyUpHeld == 0) {
				setTextBuffers(null, null);
				this.levelIndex = 0;
				this.bonusValue = 0;
			} else if (this.drawOffset == 2) {
				setTextBuffers(getRecordChars(2), null);
			} else if (this.drawOffset > 2 && this.dotIndex != 400) {
				this.animTarget = -1;
			}

			if (this.logoImage == null) {
				this.hudText[0] = new StringBuffer().append(this.bonus);
				buildTextPanel(12, 0xE6, 0x112);
			}
			if (((this.keyState3 & 0x2010) != 0)) {
				this.baseStats[1] += this.bonus;
				// Crossing baseStats[2] loads the next slot and shows text 13 on screen 17.
				// Otherwise play returns to the game.
				if (this.baseStats[1] > this.baseStats[2]) {
					loadSlot(this.baseStats[0] + 1);
					this.pendingCode = 13;
					this.cursorCol = 17;
				} else {
					this.cursorCol = 0;
				}
			}
		} else if (this.cursorRow == 22) {
			if (this.drawOffset == 0) {
				setTextBuffers(getRecordChars(2), (char[]) null);
			}

			drawSprite(120, 148, 0x60000, this.screenGraphics, this.bufferGraphics);

			if ((this.keyState3 & 0x2010) != 0) {
				this.cursorCol = 19;
			}
		}

		if ((this.animIndex & 256) == 0) {
			if ((this.animIndex & 2) != 0) {
				drawSprite(120, 148, 0x40000, this.screenGraphics, this.bufferGraphics);
				int topBorderY = 72;
				int bottomBorderY = topBorderY + 153;
				// Tiles the border every 6 pixels on lines 72 and 225 (72 + 153), then caps both
				// ends.
				for (int borderX = 0; borderX < 240; borderX += 6) {
					drawSprite(borderX, topBorderY, 0x20004, this.screenGraphics, this.bufferGraphics);
					drawSprite(borderX, bottomBorderY, 0x20004, this.screenGraphics, this.bufferGraphics);
				}
				drawSprite(0, topBorderY, 0x20002, this.screenGraphics, this.bufferGraphics);
				drawSprite(0, bottomBorderY, 0x20002, this.screenGraphics, this.bufferGraphics);
				drawSprite(240, topBorderY, 0x20003, this.screenGraphics, this.bufferGraphics);
				drawSprite(240, bottomBorderY, 0x20003, this.screenGraphics, this.bufferGraphics);
				drawSprite(120, bottomBorderY, 0x20005, this.screenGraphics, this.bufferGraphics);
			}
			if ((this.animIndex & 1) != 0) {
				drawSprite(120, 5, 0x20006, this.screenGraphics, this.bufferGraphics);
			}
		}

		drawPanel();

		// Switch to the next screen once the leaving phase is done
		if (this.keyUpHeld == 2 && this.drawOffset == 1) {
			this.bonusLevel = this.cursorRow;
			this.cursorRow = this.cursorCol;
			// Set to -1 so the increment below makes the new screen's first frame 0, which runs
			// its entry setup.
			this.drawOffset = -1;
			this.keyUpHeld = 0;
			this.fadeLevel = 0;
			this.logoImage = null;
		}
		this.drawOffset++;

		// Screen 0 is the game itself: restore the 297-line clip, resume, and reset menu state for
		// the next time it opens.
		if (this.cursorRow == 0) {
			this.screenGraphics.setClip(0, 0, 240, 297);
			setClip(0, 0, 240, 297);
			resumeGame();
			setTextBuffers(null, null);
			this.drawOffset = 0;
			this.initFlag = 1;
			resetInput();
		} else if (this.cursorCol != this.cursorRow) {
			// Saves this screen's cursor (restored at entry) and starts the leaving phase only
			// once.
			this.animTable[this.cursorRow] = this.flashTimer;
			if (this.keyUpHeld != 2) {
				this.keyUpHeld = 2;
				this.drawOffset = 0;
			}
		} else if (this.flashTimer != this.lastFlashTimer) {
			this.lastFlashTimer = this.flashTimer;
			this.keyDownHeld = 1;
		}
	}
}
