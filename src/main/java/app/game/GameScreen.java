package app.game;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	/** Minimum time of one frame in ms */
	public long frameDelay;
	public long frameStartTime;
	public boolean paused = false;
	public long frameElapsed = 0L;
	public int textState = 0;

	public char[] dialogText = null;
	public char[] currentText = null;
	public int animFrame = 0;

	public Graphics screenGraphics;
	public Graphics backGraphics;

	public int prevKeyState = 0;
	public int keyState = 0;
	public int screenMode = 1;

	//MIDI
	/** Current song id, -1 when none is loaded */
	public byte currentSong;
	public byte songCount;

	/** Song table: a 16-bit offset per song, each pointing to a count followed by sound indices */
	public byte[] songTableData;
	public byte soundCount;
	public byte[] soundData;
	public StringBuffer[] textLines;

	/** Per sound: offset and length inside resource S0 */
	public short[] soundOffsets;

	/** Next sound of the current song to load */
	public int songLoadCursor = 0;

	/** One Player per sound id (null entries allowed) */
	public Player[] players;

	/** Currently active player index, or -1 */
	public int activePlayer;
	public int playerCount = 0;

	/*****Text*****/
	public static Font textFont;
	public static int textHeight;
	public static StringBuffer[] textBuffers;
	public static Graphics textGraphics;
	public static int spaceWidth;
	public static int textX;
	public static int textY;
	public static int textW;
	public static int textH;
	public static int maxLines;
	public static int maxCharsPerLine;
	public static int textAnchor;
	public static int textLineCount;
	public static char[] lineChars = new char[64];
	public static char[] wordChars = new char[64];
	public static int textCursor = 0;
	public static int textColor;
	public static int textShadowColor;

	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	public int[] layerOffsets;
	public int[] layerSizes;
	public int scrollX;
	public int scrollY;
	public int scrollSpeedX;
	public int scrollSpeedY;
	public int mapWidth;
	public int mapHeight;
	public int[] tileFlags;
	public Random random;
	public Random levelRandom;
	public int[] spriteX;
	public int[] spriteY;
	public int[] spriteState;
	public int spriteCount;
	public int activeSprite;
	public int lastSprite;
	public int playerX;
	public int playerY;
	public int playerDir;
	public int playerState;
	public int playerFrame;
	public int playerHealth;
	public int playerLives;
	public int score;
	public int hiScore;
	public byte[] tileData;
	public byte[] collisionData;
	public byte[] levelData;
	public int levelWidth;
	public int levelHeight;
	public Image backBuffer;
	public Graphics bufferGraphics;
	public Image tileImage;
	public byte[] saveData;
	public int maxVolume = 100;
	public long levelStartTime;
	public int level = 1;
	public int stage = 0;
	public int difficulty = 1;
	public int menuIndex;
	public byte soundOption = 0;
	public byte vibrationOption = 0;
	public byte languageOption = 0;
	public int bonusTimer = 0;
	public int comboTimer = 0;
	public int hitTimer = 0;
	public int bonusCount = 0;
	public int shakeTimer = 0;
	public int flashTimer = 0;
	public int deathTimer = 0;
	public int fadeLevel = 0;
	public Image logoImage;
	public int lastX;
	public int[] colCounts;
	public int levelIndex = 0;
	public int subLevelIndex = 0;
	public int[] levelScores;
	public int menuCursor = 0;
	public int menuScroll = 0;
	public int selectedItem = -1;
	public Image splashImage = null;
	public int currentState;
	public int bonusStage;
	public int animTick;
	public int[] baseStats;
	public int[] bonusStats;
	public char[] headerChars = {'K', 'I', 'L', 'A', 'G', 'U'};
	public int deathCount;
	public int bossHealth;
	public int pauseTicks;
	public int ammo;
	public int animPhase = 3;
	public int coinsCollected;
	public int enemyCount;
	public int enemyKills;
	public int waveIndex;
	public int activeItem = -1;
	public byte[] layoutIds;
	public int mapCols;
	public int[] inventory = new int[6];
	public int inventoryCount;
	public int currentPage = 1;
	public int pageCount;
	public int menuItemCount;
	public byte menuType;
	public int menuTimer;
	public int[] animLengths = new int[17];
	public short[][] animFrames = new short[17][];
	public int[] eventFlags = new int[30];
	public byte[] itemLevels = new byte[6];
	public byte[] itemMaxLevels = new byte[6];
	public byte[] itemCosts = new byte[6];
	public int[] enemyX;
	public int[] enemyY;
	public int[] enemyState;
	public int tileSize = 16;
	public int tileColumns;
	public int tileRows;
	public int cameraX;
	public int cameraY;
	public int cameraTargetX;
	public long lastUpdateTime;
	public int updateCount;
	public long pauseStartTime;
	public long totalPauseTime;
	public int fps;
	public int frameCounter;
	public int fpsCounter;
	public int keyRepeat = 0;
	public int[] slotItems = {-1, -1, -1, -1, -1, -1};
	public int selectedSlot = -1;
	public long bestTime = 0L;
	public int heroSpeed;
	public int heroHealth;
	public int heroScore;
	public int kills;
	public int[][] shapeRows;
	public int shapeCount;
	public int[][] columnMatrix;
	public int[] levelThresholds = {60, 120, 180};
	public int[] slotY = {57, 145, 234};
	public int backgroundId;
	public int bossPhase;
	public long bossTimer;
	public int bossX;
	public int bossY;
	public int bossDir;
	public int bossHealthMax;
	public int activeBoss;
	public int activeCount;
	public int ammoCount;
	public int clearedRounds;
	public int alertFlag;
	public int bonusTotal;
	public int hasItem = 0;
	public int clipCount = 0;
	public int bootLevel = 0;
	public int armorLevel = 0;
	public int chargeLevel = 0;
	public int pauseValue = 0;
	public int[][] comboPatterns = {{0, -1, -1, -1, -1, -1}, {1, -1, -1, -1, -1, -1}, {0, 0, -1, -1, -1, -1},
			{0, 1, -1, -1, -1, -1}, {1, 1, -1, -1, -1, -1}, {0, 0, 0, -1, -1, -1}, {0, 0, 0, -2, -1, -1},
			{0, 0, 1, -1, -1, -1}, {0, 1, 1, -1, -1, -1}, {1, 1, 1, -1, -1, -1}, {1, 1, 1, -2, -1, -1}};
	public byte[] inputBuffer;
	public byte[] outputBuffer;
	public int[] fontWidths;
	public short cursorPos;
	public int[][] hintRects;
	public int[] hintOrder;
	public int playerLevel;
	public int jumpTarget = -1;
	public int[][] buttonMasks = {
		{589828, 589836, 589844, 589852, 589856, 589860},
		{589824, 589832, 589840, 589848, 589856, 589860}
	};
	public int[] buttonStates;
	public int buttonIndex;
	public int cursorIndex;
	public int inputDelay;
	public int hintIndex;
	public int hintTimer;
	public int introTimer;
	public int fadeTimer;
	public int creditsTimer;
	public int fadeDir;
	public int animCounter;
	public int focusSprite;
	public int actionIndex;
	public int snowCount;
	public int cloudX;
	public int cloudY;
	public int mountainX;
	public int mountainY;
	public int colorIndex;
	public int bushCount;
	public int starCount;
	public int starTimer;
	public int[] keyQueueDown;
	public int keyQueueLength;
	public int[] drawOrder;
	public int drawCount;
	public short[] gateTiles;
	public short[] shadowTiles;
	public byte[] tileTypes;
	public byte[] indexes;
	public short[] tileIds;
	public byte[] tileAttributes;
	public short[] tileLinks;
	public int overlaySprite;
	public int scriptSprite;
	public int animSprite;
	public int animStartX;
	public int animStartY;
	public int animDuration;
	public int animEndX;
	public int animEndY;
	public int animStep;
	public int scriptIndex;
	public int scriptLength;
	public int dataCount;
	public short[] spriteLeft;
	public short[] spriteTop;
	public short[] spriteWidthIdx;
	public short[] spriteHeightIdx;
	public byte[] spriteActive;
	public byte[] spriteFlags;
	public short[] spriteParent;
	public short[] spriteNext;
	public byte[] scriptBytes;
	public int scriptPos;
	public int scriptTarget;
	public int[] linkData;
	public int[][] grid;
	public int gridLayer = 1;
	public int gridWidth;
	public int gridHeight;
	public int gridDepth;
	public int chapterIndex;
	public byte[] dirX = {-1, 0, 1, 0};
	public short[] dirLengths = new short[8];
	public int[] dirCounts = new int[4];
	public int[] dirFlags = new int[4];
	public int[] dirSpeeds = new int[4];
	public int[] cursorBox = new int[4];
	public int[] dirOffsets = new int[4];
	public int[] dirAngles = new int[4];
	public int[] dirRadii = new int[4];
	public int[] dirPhases = new int[4];
	public int[] dirWeights = new int[4];
	public int[] octantWeights = new int[8];
	public int edgeFlags;
	public int edgeMask;
	public int layerIndex;
	public int drawMode;
	public int animTarget = -1;
	public int lastBank = -1;
	public int menuDepth;
	/**
	 * Entry n holds n dots, so indexes run from 0 to 3.
	 */
	public StringBuffer[] dotSuffixes = {
		new StringBuffer(""),
		new StringBuffer("."),
		new StringBuffer(".."),
		new StringBuffer("...")
	};
	public int dotIndex;
	public byte[] rawBytesCopy;
	public short[][] frameOffsetX;
	public short[][] frameOffsetY;
	public short[][] frameRects;
	public short[][] frameCoords;
	public short[][] frameSizes;
	public short[][] frameAnchors;
	public Image[] images;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public int imageCount = 0;
	public byte imageFlags;
	public byte[] imageData;
	public char[][][] glyphTable;
	public int glyphCount = 0;
	public int[][] frameTable;
	public BCII app;
	public boolean initialized = false;
	public int loadProgress = 0;

	public void run() {
		Thread.currentThread();
		removeCommand(null);
		setFullScreenMode(true);
		Graphics graphics = getGraphics();

		// Each frame runs update, draw, input, then flush. While the canvas is hidden, the loop
		// only yields.
		while (this.app.running != 0) {
			if(super.isShown()) {
				this.frameStartTime = System.currentTimeMillis();
				update();
				drawFrame(graphics);
				handleInput();
				flushGraphics();

				// wait until the frame has lasted at least frameDelay ms
				while (true) {
					this.frameElapsed = (System.currentTimeMillis() - this.frameStartTime);

					// Busy-waits until strictly more than frameDelay ms have passed. With 50 ms,
					// each frame lasts just over 50 ms, about 20 frames per second at most.
					if(this.frameElapsed>frameDelay) {
						this.frameElapsed = (System.currentTimeMillis() - this.frameStartTime);
						break;
					}

					Thread.yield();
				}
			}
			Thread.yield();
		}

		//stop any music
		stopAll();

		this.app.destroyApp(false);
		this.app.notifyDestroyed();

		//clean up memory
		resetState();
	}

	public void showText(char[] currentText, char[] dialogText) {
		// A textState of 1 marks new text to show.
		textState = 1;
		this.currentText = currentText;
		this.dialogText = dialogText;
	}

	/**
	 * Stops whichever player is active, not necessarily the one that sent the event.
	 */
	public synchronized void playerUpdate(Player player, String event, Object eventData) {
		if (event.compareTo("endOfMedia") == 0) {
			stopSound(0);
		}
	}

	/** Number of sounds used by the current song */
	public int getSongSoundCount() {
		if (currentSong == -1) {
			return 0;
		}
		// The song table starts with a two-byte offset per song, low byte first. For example,
		// bytes 0x10, 0x01 give offset 272, where the song's sound count is stored.
		int offset = songTableData[currentSong << 1] + (songTableData[(currentSong << 1) + 1] << 8);
		return songTableData[offset];
	}

	/** Loads one more sound of the current song; true once all are loaded */
	public boolean loadNextSongSound() {
		if (currentSong == -1) {
			return true;
		}
		int offset = songTableData[currentSong << 1] + (songTableData[(currentSong << 1) + 1] << 8);
		// The +1 skips the count byte. The cursor selects which of the song's sound ids to load
		// next.
		byte sound = songTableData[offset + 1 + songLoadCursor];
		try {
			// A new stream is opened for every sound because skip is counted from the start of S0.
			InputStream stream = getClass().getResourceAsStream("S0");
			// soundOffsets holds pairs of values. Sound 3 reads its start from soundOffsets[6] and
			// its length from soundOffsets[7].
			stream.skip(soundOffsets[sound << 1]);
			createPlayer(sound, stream, soundOffsets[1 + (sound << 1)]);
			songLoadCursor++;
		} catch (Exception e) {}
		// A song with zero sounds reports completion on the first call.
		return songLoadCursor == getSongSoundCount();
	}

	public void loadSong(int song) {
		if (currentSong == song) {
			return;
		}
		if (song >= songCount) {
			return;
		}
		if (currentSong != -1) {
			unloadSong(false);
		}
		int offset = songTableData[song << 1] + (songTableData[(song << 1) + 1] << 8);
		try {
			for (int count = songTableData[offset++]; count > 0; count--) {
				byte sound = songTableData[offset++];
				InputStream stream = getClass().getResourceAsStream("S0");
				stream.skip(soundOffsets[sound << 1]);
				createPlayer(sound, stream, soundOffsets[1 + (sound << 1)]);
			}
		} catch (Exception e) {}
		currentSong = (byte) song;
	}

	/** Releases the players of the current song; keepSong only rewinds the load cursor */
	public void unloadSong(boolean keepSong) {
		if (currentSong == -1) {
			return;
		}
		// Mute and stop the active player before its player is closed.
		setVolume(0, 0);
		stopSound(0);
		int offset = songTableData[currentSong << 1] + (songTableData[(currentSong << 1) + 1] << 8);
		int count = songTableData[offset++];
		while (true) {
			if (count == 0) {
				if (!keepSong) {
					currentSong = -1;
				} else {
					songLoadCursor = 0;
				}
				return;
			}
			releasePlayer(songTableData[offset++]);
			count--;
		}
	}

	public void initPlayers(int channel, int count) {
		// A count of 0 or less keeps any existing player array.
		if (count <= 0) {
			return;
		}
		players = new Player[count];
		this.playerCount = count;
		activePlayer = -1;
		for (int index = 0; index < this.playerCount; index++) {
			players[index] = null;
		}
	}

	/**
	 * Does nothing when the slot is already filled. Waits until the player is prefetched so
	 * playSound can start it without delay.
	 */
	public void createPlayer(int index, InputStream stream, int length) throws Exception {
		if (players[index] == null) {
			players[index] = Manager.createPlayer(stream, "audio/midi");
			players[index].prefetch();
			while (players[index].getState() != Player.PREFETCHED) {
				Thread.currentThread();
				Thread.yield();
			}
			// Registering here lets end of media stop the active player through playerUpdate.
			players[index].addPlayerListener(this);
		}
	}

	public void playSound(int index, int channel, int volume, int loopCount) {
		if (players == null) {
			return;
		}
		if (volume == 0) {
			return;
		}
		if (index >= playerCount) {
			return;
		}
		if (players[index] == null) {
			return;
		}
		try {
			// Only one player sounds at a time. The previous one is stopped first.
			stopSound(0);
			players[index].setLoopCount(loopCount);
			players[index].setTimeBase(null);
			players[index].start();
			// The index is recorded only once the player has really started, so setVolume affects
			// it.
			while (players[index].getState() != Player.STARTED) {
				Thread.currentThread();
				Thread.yield();
			}
			this.activePlayer = index;
			// VolumeControl levels run from 0 to 100. Volume 1 gives 50 and volume 2 gives 100.
			setVolume(channel, volume * 50);
		} catch (Exception e) {
			this.activePlayer = -1;
		}
	}

	public void setVolume(int channel, int level) {
		if (activePlayer == -1) {
			return;
		}
		if (players == null) {
			return;
		}
		if (players[activePlayer] != null) {
			try {
				VolumeControl control = (VolumeControl) players[activePlayer].getControl("VolumeControl");
				// A level of 0 mutes the player. Any other level unmutes it before setting the
				// level.
				if (level == 0) {
					control.setMute(true);
				} else {
					control.setMute(false);
				}
				control.setLevel(level);
			} catch (Exception e) {}
		}
	}

	/** Stops, deallocates and closes one player, waiting for each state change */
	public void releasePlayer(int index) {
		if (players == null) {
			return;
		}
		try {
			if (players[index] != null) {
				if (players[index].getState() == Player.STARTED) {
					players[index].stop();
					while (players[index].getState() != Player.PREFETCHED) {
						Thread.currentThread();
						Thread.yield();
					}
				}
				if (players[index].getState() == Player.PREFETCHED) {
					players[index].deallocate();
					while (players[index].getState() != Player.REALIZED) {
						Thread.currentThread();
						Thread.yield();
					}
				}
				if (players[index].getState() == Player.REALIZED) {
					players[index].close();
					while (players[index].getState() != Player.CLOSED) {
						Thread.currentThread();
						Thread.yield();
					}
				}
				// Emptying the slot lets createPlayer build it again.
				players[index] = null;
			}
		} catch (Exception e) {}
	}

	/**
	 * Returns 100 when nothing is active. Realized and prefetched players report 0, and other
	 * states, such as Player.STARTED, are passed through.
	 */
	public int getPlayerState(int channel) {
		if (activePlayer == -1) {
			return 100;
		}
		if (players == null) {
			return 100;
		}
		try {
			if (players[activePlayer] != null) {
				int state = players[activePlayer].getState();
				if (state == Player.REALIZED) {
					return 0;
				}
				if (state == Player.PREFETCHED) {
					return 0;
				}
				return state;
			}
		} catch (Exception e) {}
		return 0;
	}

	public void stopSound(int channel) {
		if (activePlayer == -1) {
			return;
		}
		if (players == null) {
			return;
		}
		try {
			if (players[activePlayer] != null && players[activePlayer].getState() == Player.STARTED) {
				players[activePlayer].stop();
				while (players[activePlayer].getState() != Player.PREFETCHED) {
					Thread.currentThread();
					Thread.yield();
				}
			}
		} catch (Exception e) {}
		// Cleared even when nothing was playing or stopping failed.
		activePlayer = -1;
	}

	public void stopAll() {
		setVolume(0, 0);
		stopSound(0);
	}

	public static int toUnsigned(byte value) {
		// Maps a signed byte to 0..255. For example, -1 gives 255.
		return value + 256 & 0xff;
	}

	/** Little-endian int from a byte array */
	public static int readInt(byte[] data, int pos) {
		return data[pos++] + 256 & 0xff | (data[pos++] + 256 & 0xff) << 8 | (data[pos++] + 256 & 0xff) << 16 | data[pos] << 24;
	}

	public static int writeInt(int value, byte[] data, int pos) {
		data[pos++] = (byte) (value & 0xff);
		data[pos++] = (byte) (value >> 8 & 0xff);
		data[pos++] = (byte) (value >> 16 & 0xff);
		data[pos++] = (byte) (value >> 24 & 0xff);
		// Returns the position after the four written bytes, for chained writes.
		return pos;
	}

	public static short readShort(byte[] data, int pos) {
		return (short) (data[pos + 1] << 8 | data[pos] + 256 & 0xff);
	}

	public static int writeShort(short value, byte[] data, int pos) {
		data[pos++] = (byte) (value & 0xff);
		data[pos++] = (byte) (value >> 8 & 0xff);
		return pos;
	}

	public InputStream openResource(String name) {
		return getClass().getResourceAsStream(name);
	}

	public static int read(InputStream stream) {
		try {
			return stream.read();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * End of stream also gives -1, which cannot be told apart from a stored 0xFF byte.
	 */
	public static byte readByte(InputStream stream) {
		try {
			return (byte) stream.read();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Low byte first. At end of stream read returns -1, which ORs to all ones, so the result is
	 * -1.
	 */
	public static short readShort(InputStream stream) {
		short value = 0;
		try {
			value = (short) stream.read();
			value |= stream.read() << 8;
		} catch (Exception e) {}
		return value;
	}

	public static int readInt(InputStream stream) {
		int value = 0;
		try {
			value = (short) stream.read();
			value |= stream.read() << 8;
			value |= stream.read() << 16;
			value |= stream.read() << 24;
		} catch (Exception e) {}
		return value;
	}

	/**
	 * pos + count must fit in data. Otherwise filling stops at the array end without an error.
	 */
	public static void readBytes(InputStream stream, byte[] data, int pos, int count) {
		try {
			for (int index = 0; index < count; index++) {
				data[pos++] = readByte(stream);
			}
			return;
		} catch (Exception e) {}
	}

	public static void readShorts(InputStream stream, short[] data, int pos, int count) {
		try {
			for (int index = 0; index < count; index++) {
				data[pos++] = readShort(stream);
			}
			return;
		} catch (Exception e) {}
	}

	public static void readInts(InputStream stream, int[] data, int pos, int count) {
		try {
			for (int index = 0; index < count; index++) {
				data[pos++] = readInt(stream);
			}
			return;
		} catch (Exception e) {}
	}

	/**
	 * May skip fewer bytes than asked. The count actually skipped is returned, or -1 on error.
	 */
	public static int skip(InputStream stream, int count) {
		try {
			return (int) stream.skip(count);
		} catch (Exception e) {
			return -1;
		}
	}

	public static void close(InputStream stream) {
		try {
			stream.close();
		} catch (Exception e) {}
	}

	/** Recreates the record store and writes data as record index + 1; returns bytes written or -1 */
	public static int saveRecord(String name, int index, int length, byte[] data) {
		index++;
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {}
		int result;
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Padding with empty records makes the record id exist, because setRecord fails on an
			// id that was never added.
			for (int numRecords = store.getNumRecords(); numRecords < index; numRecords++) {
				store.addRecord(null, 0, 0);
			}
			// A record's current size counts as reusable space. A freshly padded record adds 0.
			if (store.getSizeAvailable() + store.getRecordSize(index) < length) {
				store.closeRecordStore();
				return -1;
			}
			store.setRecord(index, data, 0, length);
			result = length;
			if (store != null) {
				store.closeRecordStore();
			}
			return result;
		} catch (RecordStoreException e) {
			result = -1;
		}
		return result;
	}

	/**
	 * Returns null when the store does not exist or has fewer records than index + 1.
	 */
	public static byte[] loadRecord(String name, int index) {
		index++;
		byte[] record;
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			if (store.getNumRecords() < index) {
				store.closeRecordStore();
				return null;
			}
			record = store.getRecord(index);
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			record = null;
		}
		return record;
	}

	/**
	 * graphics may be null, in which case only the font metrics are updated. spaceWidth is kept
	 * for measuring words.
	 */
	public static void setFont(Graphics graphics, int face, int style, int size) {
		textFont = Font.getFont(face, style, size);
		if (graphics != null) {
			graphics.setFont(textFont);
		}
		spaceWidth = textFont.charWidth(' ') + 0;
		textGraphics = graphics;
	}

	public static void setTextArea(int x, int y, int width, int height, int lines, int charsPerLine, int anchor) {
		textX = x;
		textY = y;
		textW = width;
		textH = height;
		maxLines = lines;
		maxCharsPerLine = charsPerLine;
		textAnchor = anchor;
	}

	public static int getTextLineCount() {
		return textLineCount;
	}
}
