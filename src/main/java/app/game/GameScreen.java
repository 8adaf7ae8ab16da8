/*
 * Runs the whole game on one thread of a full-screen canvas: run calls updateFrame, render,
 * updateMusic and flushGraphics each frame, then waits out minFrameTime. Until the loadedStages
 * bits show that song sounds, sprite sheets and text groups are loaded, frames only load and draw
 * a progress bar. After that, render runs the numbered menu screens through updateScreen or, on
 * screen 0, paints the play state in currentState, whose logic updatePlay runs from updateFrame.
 * Keys arrive as bit masks through activeKeyMap and a 16-slot queue. Sprites and text load on
 * demand into slot caches, and progress goes to one record store record.
 */
package app.game;

import BCII.BCII_2;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

	/** Minimum time of one frame in ms */
	public long minFrameTime;
	/**
	 * Time in ms when the current frame started; run measures frameElapsed from it to hold each
	 * frame to at least minFrameTime.
	 */
	public long frameStartTime;
	/**
	 * Set by hideNotify and cleared by showNotify.
	 */
	public boolean paused = false;
	/**
	 * Length of the current frame in ms, updated by the pacing loop in run.
	 */
	public long frameElapsed = 0L;
	/**
	 * 1 when setSoftKeyLabels has stored labels that render has not drawn yet. render clears it
	 * after repainting the bottom strip, which it does only while showingLoadingScreen is 0.
	 */
	public int softKeyLabelsChanged = 0;

	/**
	 * Held by reference, not copied. updatePlay decides what the right key does by comparing this
	 * array with getTextChars results using ==, so a label must be the very array that
	 * getTextChars returns.
	 */
	public char[] rightSoftKeyLabel = null;
	public char[] leftSoftKeyLabel = null;
	/**
	 * Counts rendered frames, because render bumps it at the end of every call. hideNotify,
	 * showNotify and the end of loading set it to 0, and updateScreen restarts the current
	 * screen's entering phase when it sees 0.
	 */
	public int animFrame = 0;

	/**
	 * screenGraphics and bufferGraphics are both set to the canvas Graphics when render starts and
	 * set to null when it ends, so code that draws through them has to run inside render.
	 */
	public Graphics screenGraphics;
	public Graphics bufferGraphics;

	/**
	 * Loading stage bits: 1 for song sounds, 2 for sprite sheets, 4 for text groups. The game runs
	 * only at 7. Hide and show clear bit 1 so the song is loaded again.
	 */
	public int loadedStages = 0;
	/**
	 * Progress count for the loading bar, measured against the total of sheets, text groups and
	 * song sounds.
	 */
	public int loadProgress = 0;
	/**
	 * 1 plays music and 0 keeps silent. It is written to byte 5 of the save record, and
	 * updateMusic also passes it to playSound as the volume multiplier.
	 */
	public int soundOn = 1;

	//MIDI
	/** Current song id, -1 when none is loaded */
	public byte currentSong;
	/**
	 * Number of songs in songTableData; loadSong ignores ids at or above it.
	 */
	public byte songCount;

	/** Song table: a 16-bit offset per song, each pointing to a count followed by sound indices */
	public byte[] songTableData;
	/**
	 * Number of sounds in S0. It sizes players, saveData and soundOffsets, which has two shorts
	 * per sound.
	 */
	public byte soundCount;
	/**
	 * One byte per sound, read from SB right after the sound count.
	 */
	public byte[] saveData;
	/**
	 * Zero-terminated strings read at the end of SB.
	 */
	public StringBuffer[] labels;

	/** Per sound: offset and length inside resource S0 */
	public short[] soundOffsets;

	/** Next sound of the current song to load */
	public int songLoadCursor = 0;

	/** One Player per sound id (null entries allowed) */
	public Player[] players;

	/** Currently active player index, or -1 */
	public int activePlayer;
	/**
	 * Length of players; playSound rejects indices at or above it.
	 */
	public int playerCount = 0;

	/*****Text*****/
	public static Font textFont;
	// widest line measured by the last drawWrappedText call
	public static int widestLineWidth;
	/** Text values inserted into the panel texts. */
	// Arguments substituted into formatted texts
	public static StringBuffer[] textArguments;
	/**
	 * Target of drawWrappedText. When null, as after setFont(null, ...), drawWrappedText only
	 * measures.
	 */
	public static Graphics currentGraphics;
	/**
	 * Width of a space in textFont, added between words as a line is built.
	 */
	public static int spaceWidth;
	// line height used by drawWrappedText
	public static int lineHeight;
	// text colour
	public static int textColor;
	// outline colour
	public static int outlineColor;
	/**
	 * Stored by setTextBox.
	 */
	public static int textH;
	// maximum line width
	public static int maxLineWidth;
	// maximum text block height when paging
	public static int maxTextHeight;
	// offset at which drawWrappedText starts reading
	public static int textStartOffset;
	// offset at which the next page continues, 0 when the text is done
	public static int nextPageOffset;
	/**
	 * lineChars and wordChars are 64-character scratch buffers, so a single wrapped line or word
	 * must stay within 64 characters.
	 */
	public static char[] lineChars = new char[64];
	public static char[] wordChars = new char[64];
	public static int textCursor = 0;
	/**
	 * imageWidth and imageHeight hold the size of the last image made by loadImage or
	 * loadImageFromBundle.
	 */
	public static int imageWidth;
	public static int imageHeight;

	/**
	 * keyQueueHead and keyQueueTail index a 16-slot ring of pressed and released bits; both wrap
	 * with & 15.
	 */
	public int keyQueueHead;
	public int keyQueueTail;
	/**
	 * Live key bits, set by pressKeys and cleared by releaseKeys as key events arrive.
	 */
	public int keyState;
	/**
	 * Key bits rebuilt from the queue one slot at a time by advanceKeyQueue.
	 */
	public int queuedKeyState;
	/**
	 * Bits pressed per queue slot; advanceKeyQueue clears a slot after applying it.
	 */
	public int[] keyQueueDown;
	/**
	 * Bits released per queue slot, applied before the presses of the same slot.
	 */
	public int[] keyQueueUp;
	/**
	 * Keys held as of the last updateKeyState or advanceKeyQueue call.
	 */
	public int heldKeys;
	/**
	 * heldKeys from the previous read, used to find the bits that are newly pressed.
	 */
	public int previousHeldKeys;
	/** Key bits pressed in the current frame. */
	public int newlyPressedKeys;
	/**
	 * Code of the last pressed key, compared by keyPressed to count repeats.
	 */
	public int lastKeyCode;
	/**
	 * animFrame at the time of the last key press.
	 */
	public int lastKeyPressFrame;
	public int keyRepeatCount;
	/**
	 * Table from a mapKeyToAction index to key bits. The code that runs each frame switches it
	 * between menuKeyMap, battleKeyMap and exploreKeyMap.
	 */
	public int[] activeKeyMap;
	/**
	 * Reseeded with backgroundSeed on every battle paint, so the scattered background sprites land
	 * in the same places on each frame.
	 */
	public Random bgRandom;
	/**
	 * Shared source of gameplay randomness: slot choice, enemy behaviour and number jitter.
	 */
	public Random random;
	/**
	 * The three key maps each hold 35 ints read from D0, one per mapKeyToAction index.
	 */
	public int[] menuKeyMap;
	public int[] battleKeyMap;
	public int[] exploreKeyMap;
	/**
	 * cameraX and cameraY give the map pixel at the top-left corner of the view.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Nonzero when the last scrollTo moved the camera. Level phases wait for 0 to know that the
	 * camera has arrived.
	 */
	public int viewChanged;
	/**
	 * tileColumns and tileRows give the size of the map buffer ring in 16-pixel tiles, 16 by 20 as
	 * set by initBuffers.
	 */
	public int tileColumns;
	public int tileRows;
	/**
	 * bufferWidth and bufferHeight give the ring size in pixels, 256 by 320.
	 */
	public int bufferWidth;
	public int bufferHeight;
	/**
	 * Map width counted in blocks; a block is 4 by 4 tiles of 16 pixels, so 64 pixels wide.
	 */
	public int mapWidth;
	/**
	 * Map height in blocks.
	 */
	public int mapHeightBlocks;
	/**
	 * maxPixelX and maxPixelY give the map size in pixels, the block count times 64.
	 */
	public int maxPixelX;
	public int maxPixelY;
	/**
	 * mapWidth times mapHeightBlocks, the length of mapData.
	 */
	public int blockCount;
	/**
	 * 16 tile indices per block type, stored row by row with four to a row.
	 */
	public byte[] blockTiles;
	/**
	 * One block type per map block, stored row by row and read as unsigned.
	 */
	public byte[] mapData;
	/**
	 * One entry per tile; getTileFlag reads its low 4 bits as the collision flag.
	 */
	public byte[] tileFlags;
	/**
	 * mapViewX and mapViewY place the map on screen; both are set to 0.
	 */
	public int mapViewX;
	public int mapViewY;
	/**
	 * Ring buffer image of the map around the camera, filled by drawTile.
	 */
	public Image mapBuffer;
	public Graphics mapBufferGraphics;
	/**
	 * Tile image with 16 tiles of 16 pixels per row.
	 */
	public Image tileSheet;
	/**
	 * The whole tile bundle, kept until releaseMap drops it.
	 */
	public byte[] tileBundle;
	/**
	 * Step of loadTileset: 100 before the first call and after the last, with 20 and 40 in
	 * between.
	 */
	public int tileLoadStep = 100;
	/**
	 * Start time of the timed waits on screens 4 and 5.
	 */
	public long waitStartTime;
	/** Current menu screen. */
	public int currentScreen = 1;
	public int stage = 0;
	/** Menu screen to switch to. */
	public int nextScreen = 1;
	/** Menu screen shown before the current one. */
	public int previousScreen;
	/** Screen phase: 0 entering, 1 active, 2 leaving. */
	public byte screenPhase = 0;
	/** Set when the panel has to be rebuilt. */
	public byte panelNeedsRebuild = 0;
	/**
	 * Language index 0 to 4, chosen on screens 1 and 14 and stored in the save record.
	 */
	public byte language = 0;
	/** Frame counter within the current screen phase. */
	public int phaseFrame = 0;
	/**
	 * Text id shown by the message and confirmation screens; its high 16 bits are the text group.
	 */
	public int messageId = 0;
	/**
	 * Last result of updateSelection: -1 for back, 128 for nothing, or else the chosen entry.
	 */
	public int selectionResult = 0;
	/**
	 * Screen opened when a confirmation screen is confirmed; -1 ends the application instead.
	 */
	public int screenAfterConfirm = 0;
	/**
	 * 1 when the last confirmation screen was confirmed, 0 when it was backed out of.
	 */
	public int confirmed = 0;
	/** Selected option of the current screen. */
	public int highlightedOption = 0;
	/**
	 * Option highlighted on the previous frame; when it differs, updateScreen rebuilds the panel.
	 */
	public int lastHighlightedOption = 0;
	/** Number of options of the current screen. */
	public int optionCount = 0;
	/**
	 * Image that drawPanel draws centred; setting it to null makes screens rebuild it.
	 */
	public Image panelImage;
	/** Height of the panel image. */
	public int panelImageHeight;
	/**
	 * Highlighted option per screen id, restored when a screen is entered again.
	 */
	public int[] savedHighlightedOptions;
	/** Flags of the current screen. */
	public int currentScreenFlags = 0;
	public int subLevelIndex = 0;
	/**
	 * One flag word per screen id, read from D0. This code reads bits 1, 2, 0x10, 0x20, 0x40,
	 * 0x80, 0x100, 0x400, 0x800 and 0x1000.
	 */
	public int[] screenFlags;
	/**
	 * Text offsets of the current and the next page of the panel text; a next page of 0 means the
	 * last page.
	 */
	public int panelPageStart = 0;
	public int panelNextPageStart = 0;
	/**
	 * Set to 1 once readSaveRecord has run, so the store is read only once.
	 */
	public int saveRecordLoaded = -1;
	/**
	 * 64 by 48 language icon, created once and redrawn in place.
	 */
	public Image flagIconImage = null;
	/**
	 * Play state: 1 explore, 2 status, 3 inventory, 4 battle, 5 stage screen, -1 none. Changes go
	 * through nextState and take effect in updatePlay.
	 */
	public int currentState;
	/**
	 * State that the current state's update asked for; updatePlay switches when it differs from
	 * currentState.
	 */
	public int nextState;
	/**
	 * Counts rendered frames while playing and drives the walk, blink and object animations.
	 */
	public int animTick;
	/**
	 * Stats used by the status, inventory and bar drawing: the stats array during battle,
	 * baseStats elsewhere.
	 */
	public int[] displayStats;
	/**
	 * 18 player values: [0] level, [1] experience, [2] experience needed, [3]/[4] and [5]/[6]
	 * current and maximum pairs, [7] to [9] the values from the three equipment tables, [10] to
	 * [16] table indices, and [17] the saved combo gauge.
	 */
	public int[] baseStats;
	/**
	 * Title text drawn on the status screen.
	 */
	public char[] titleChars = {'K', 'I', 'L', 'A', 'G', 'U'};
	/**
	 * Single bit of the icon selected in the icon menu.
	 */
	public int selectedIcon;
	/**
	 * Bit mask of the icons shown in the icon menu.
	 */
	public int enabledIcons;
	/**
	 * 1 while the icon menu takes over input in updatePlay.
	 */
	public int iconMenuOpen;
	/**
	 * Height of the message panel, 0 to 92 pixels.
	 */
	public int panelHeight;
	/**
	 * Message panel phase: 0 opening, 1 shown, 2 closing, 3 closed.
	 */
	public int panelPhase = 3;
	/**
	 * Sprite frame id drawn with the message: -1 for none, and a negative id is drawn
	 * right-aligned.
	 */
	public int messageIcon;
	/**
	 * Text id of the message; a negative id makes the text shake.
	 */
	public int messageTextId;
	public int messagePageStart;
	public int messageNextPageStart;
	/**
	 * Item bar state: -1 closed, 0 open with nothing used, 1 or 2 for the slot used this frame.
	 */
	public int activeItem = -1;
	/**
	 * 2005-byte saved game, laid out as saveProgress writes it; byte 0 at -1 means there is none.
	 */
	public byte[] savedGame;
	/**
	 * 0 starts a new game, 1 restores savedGame, 2 starts new and saves at the end of area
	 * loading.
	 */
	public int gameStartMode;
	/**
	 * Enemy type for each of the six battle slots, -1 when empty.
	 */
	public int[] battleUnitTypes = new int[6];
	/**
	 * Sprite sheet id of the battle background.
	 */
	public int battleBackgroundSheet;
	/**
	 * 1 asks the running state to set its soft key labels on its next update.
	 */
	public int softKeyLabelsPending = 1;
	/**
	 * Bit added to the icon menu mask for the sound toggle, 0x08 or 0x10.
	 */
	public int soundIconBit;
	/**
	 * Bit added to the icon menu mask for saving: 4 while walking, 0 otherwise.
	 */
	public int saveIconBit;
	/**
	 * One-time help bits: 1 after the first pickup of item 5 or 6, 2 after the first walking
	 * frame, 4 after the first battle.
	 */
	public byte helpShownFlags;
	/**
	 * One bit per enemy type met. fillStageSlots reads it, and a new save starts at 3, the bits of
	 * types 0 and 1.
	 */
	public int unitTypesMet;
	/**
	 * Frame id per enemy type; its high 16 bits select the sheet.
	 */
	public int[] unitTypeSprites = new int[17];
	/**
	 * 15 shorts per enemy type: [0] max health, [1] and [4] attack damages, [2] and [3] damage
	 * factors, [5]/[6], [9]/[10] and [12]/[13] timer bases and spreads, [14] experience.
	 */
	public short[][] unitTypeParams = new short[17][];
	/**
	 * Three ints per level: experience needed, the maximum for [3]/[4], and the maximum for
	 * [5]/[6].
	 */
	public int[] levelStatsTable = new int[30];
	/**
	 * The three six-entry tables map equipment levels 0 to 5 to the values stored in baseStats[7],
	 * [9] and [8].
	 */
	public byte[] attackTable = new byte[6];
	public byte[] defenceTable = new byte[6];
	public byte[] magicTable = new byte[6];
	/**
	 * Count per item for 42 items; [5] and [6] are the two used from the item bar.
	 */
	public int[] itemCounts;
	/**
	 * Two ints per item: a sprite frame id, then effect and flag bits.
	 */
	public int[] itemTable;
	/**
	 * Battle copy of baseStats, filled when a battle starts and partly written back by
	 * computeScore.
	 */
	public int[] stats;
	/**
	 * Battle bits: 1 magic mode, 2 special attack running, 4 shift enemy timers by the pause, 8
	 * restart them, 16 battle over or to be reset.
	 */
	public int battleFlags = 16;
	/**
	 * Slot struck this frame, used for the hit sprite; -1 for none.
	 */
	public int hitSlot;
	/**
	 * hitFrames, healFrames and shockFrames count the frames of an effect while nonzero; each ends
	 * effectDuration ms after effectStart.
	 */
	public int hitFrames;
	public int healFrames;
	public int shockFrames;
	/**
	 * 1 flashes the battle background white for this frame.
	 */
	public int flashFlag;
	/**
	 * Score of the current battle: damage dealt adds to it and computeScore finalises it.
	 */
	public long stageScore;
	/**
	 * Experience from defeated enemies, added to baseStats[1] on screen 23.
	 */
	public int experienceGained;
	public long effectStart;
	public long effectDuration;
	/**
	 * Damage gathered from enemy attacks this frame, before defence.
	 */
	public int incomingDamage;
	/**
	 * Combo gauge from 0 to 8; 4 or more allows the special attack.
	 */
	public int comboGauge;
	/**
	 * Hits left in the special attack.
	 */
	public int specialHits;
	/**
	 * Change to comboGauge this frame: hits add, and misses and enemy attacks subtract.
	 */
	public int hitDelta = 0;
	/**
	 * Magic effect frame per slot, -1 for none; updateUnits treats any other value as a magic hit
	 * on that slot.
	 */
	public int[] slotEffects = {-1, -1, -1, -1, -1, -1};
	/**
	 * Frame of the effect drawn on the player, -1 for none.
	 */
	public int centerEffect = -1;
	/**
	 * Time of the last energy regeneration.
	 */
	public long lastRegenTime = 0L;
	/**
	 * Row that updateUnits is processing; initUnit records it as the parent of types 14 and 15.
	 */
	public int currentUnitRow;
	/**
	 * The battle ends when unitsDefeated reaches this count.
	 */
	public int unitsToDefeat;
	/**
	 * Number of unit rows scanned; enterBattle sets it to 6.
	 */
	public int unitRowCount;
	/**
	 * Enemies defeated in this battle.
	 */
	public int unitsDefeated;
	/**
	 * Six rows of 14 ints, one enemy each; the layout is given at the battle section.
	 */
	public int[][] unitRows;
	/**
	 * Set to 0 when a battle resets.
	 */
	public int ammoCount;
	/**
	 * Row array that occupies each of the six screen slots, or null.
	 */
	public int[][] slotUnits;
	/**
	 * Slot k is drawn at slotX[k % 3], slotY[k / 3], so slots use only slotY[0] and slotY[1].
	 * slotY[2] gives the attack position.
	 */
	// Screen positions of the six enemy slots (3 columns, 2 rows)
	public int[] slotX = {60, 120, 180};
	public int[] slotY = {57, 145, 234};
	/**
	 * Seed for bgRandom, taken from the clock when a battle resets.
	 */
	public int backgroundSeed;
	/**
	 * Base frame id of the background, with the sheet in the high 16 bits; frames +0 to +4 are
	 * used.
	 */
	public int bgSprite;
	/**
	 * Time of the current battle frame in ms.
	 */
	public long frameTime;
	/**
	 * Battle frames since the battle was entered; animates units and effects.
	 */
	public int frameCounter;
	/**
	 * Special attacks finished in this battle; any of them costs 10% in computeScore.
	 */
	public int specialCount;
	/**
	 * itemCounts[5] at the time the battle reset.
	 */
	public int potionsAtBattleStart;
	/**
	 * currentCombo and maxCombo count consecutive hits and the best run.
	 */
	public int currentCombo;
	public int maxCombo;
	/**
	 * Player attacks, player hits and enemy attacks all feed computeScore.
	 */
	public int attackCount;
	public int hitCount;
	public int enemyAttackCount;
	/**
	 * Type 13 units beaten in this battle; any of them halves the score.
	 */
	public int type13DefeatCount;
	/**
	 * Kills that gave experience in this battle.
	 */
	public int scoredKillCount;
	/**
	 * Stage screen phase: 0 loading, 1 intro, 2 choose stage, 3 summary, 4 load enemies, 5 after
	 * battle, 6 result, 7 to 9 endings, 10 leave.
	 */
	public int stagePhase = 0;
	/**
	 * Stage number, also used as the sub-step while stagePhase is 0.
	 */
	public int stageIndex = 0;
	/**
	 * Sum of the stage scores in this run.
	 */
	public int totalScore = 0;
	/**
	 * Best totalScore, kept in the save record.
	 */
	public int highScore = 0;
	/**
	 * Text offsets used to page the stage intro.
	 */
	public int stagePageStart = 0;
	public int stageNextPageStart = 0;
	/**
	 * 11 stage rows of six slots: -1 empty, -2 a type 13 unit, and other values are added to the
	 * world number to give the enemy type.
	 */
	public int[][] stageTable = {{0, -1, -1, -1, -1, -1}, {1, -1, -1, -1, -1, -1}, {0, 0, -1, -1, -1, -1},
			{0, 1, -1, -1, -1, -1}, {1, 1, -1, -1, -1, -1}, {0, 0, 0, -1, -1, -1}, {0, 0, 0, -2, -1, -1},
			{0, 0, 1, -1, -1, -1}, {0, 1, 1, -1, -1, -1}, {1, 1, 1, -1, -1, -1}, {1, 1, 1, -2, -1, -1}};
	/**
	 * Eight sheet ids loaded by the stage screen.
	 */
	public byte[] preloadList;
	/**
	 * Eleven sheet ids loaded when an area is entered.
	 */
	public byte[] areaPreloadList;
	/**
	 * 12 ints per area for six areas: [0] tile variant, [1]/[2] map resource and offset, [3] to
	 * [6] tile and block resources, [7] player frame set, [8] battle background, [9] music, [10]
	 * text group, [11] message list.
	 */
	public int[] areaTable;
	/**
	 * One bit per enemy type whose sheet the area preloads.
	 */
	public short unitTypeLoadMask;
	/**
	 * Six lists of (text id, icon) pairs; a list may be null.
	 */
	public int[][] messagePairLists;
	/**
	 * The list that areaTable [11] selects for the current area.
	 */
	public int[] areaMessagePairs;
	/**
	 * Story level. Triggers test and raise it, 10 and above changes the player sprite, and 11
	 * starts the ending screen.
	 */
	public int playerLevel;
	/**
	 * Text group loaded for the area or the intro, -1 for none.
	 */
	public int loadedTextGroup = -1;
	/**
	 * Two rows of six sprite frame ids. Entries 0 to 3 are chosen by facing direction, and entry 4
	 * is used in levelPhase 5 and 7. The level table picks the row.
	 */
	public int[][] playerFrameSets = {
		{589828, 589836, 589844, 589852, 589856, 589860},
		{589824, 589832, 589840, 589848, 589856, 589860}
	};
	/**
	 * One row of playerFrameSets, chosen by the area or by stage mode.
	 */
	public int[] playerFrames;
	/**
	 * Entrance record that loadLevelObjects uses to place the player.
	 */
	public int entranceIndex;
	/**
	 * 0 down, 1 up, 2 left, 3 right; used as an index into playerFrames.
	 */
	public int facingDirection;
	/**
	 * playerMapX and playerMapY give the player's position in map pixels.
	 */
	public int playerMapX;
	public int playerMapY;
	/**
	 * Step the keys asked for this frame, ±4 pixels.
	 */
	public int requestedStepX;
	public int requestedStepY;
	/**
	 * Step left after the collision checks, applied by advancePlayer.
	 */
	public int stepX;
	public int stepY;
	/**
	 * Facing per axis as -1, 0 or 1; drives the camera lead and pushing.
	 */
	public int facingX;
	public int facingY;
	/**
	 * Walk frame 0 to 3, also used as the warp animation frame.
	 */
	public int playerAnimFrame;
	/**
	 * Object being pushed, -1 for none.
	 */
	public int heldObject;
	/**
	 * Current area, 0 to 5 in areaTable.
	 */
	public int areaIndex;
	/**
	 * Variant passed to loadTileset; a level trigger may change it.
	 */
	public int tileVariant;
	/**
	 * Step of multi-frame loading or teardown; -1 while a level runs.
	 */
	public int loadStep;
	/**
	 * Point the camera centres on; also a loop counter while loading.
	 */
	public int cameraTargetX;
	public int cameraTargetY;
	/**
	 * Point that an event moves the camera to.
	 */
	public int eventFocusX;
	public int eventFocusY;
	/**
	 * Offset toward the facing direction, up to ±16, added to the camera target.
	 */
	public int cameraLeadX;
	public int cameraLeadY;
	/**
	 * visibleObjects and drawOrder list the indices of the objects in view; drawOrder is re-sorted
	 * for drawing.
	 */
	public int[] visibleObjects;
	public int visibleObjectCount;
	public int[] drawOrder;
	/**
	 * Objects in the area; every object array has this length.
	 */
	public int areaObjectCount;
	/**
	 * Per object: position, type, flags, parameter, item and action, all read by loadLevelObjects.
	 */
	public short[] objectX;
	public short[] objectY;
	public byte[] objectTypes;
	public byte[] objectFlags;
	public short[] objectParameters;
	public byte[] objectItems;
	public short[] objectActions;
	/**
	 * While walking, the object hit this frame or -1. During levelPhase 4 it holds the outline
	 * state 0, 1 or -1.
	 */
	public int hitSprite;
	/**
	 * Prompt sprite at the top-left, -1 for none. With bit 32768 the low byte is an item whose
	 * sprite is drawn, and bit 16384 makes it blink.
	 */
	public int overlaySprite;
	/**
	 * Action started by the last event, applied during the shake; -1 for none.
	 */
	public int pendingActionCode;
	/**
	 * State passed along with pendingActionCode.
	 */
	public int pendingActionState;
	/**
	 * Frames of camera shake left.
	 */
	public int shakeFrames;
	/**
	 * Trigger whose script is running, -1 for none.
	 */
	public int scriptTrigger;
	/**
	 * Action to run when the current one ends, -1 for none.
	 */
	public int pendingTrigger;
	/**
	 * Item shown rising from where it was found, -1 for none.
	 */
	public int floatingItem;
	public int floatingItemX;
	public int floatingItemY;
	/**
	 * Frames left for the rising item.
	 */
	public int floatingItemFrames;
	/**
	 * Triggers in the area; every trigger array has this length.
	 */
	public int triggerCount;
	public short[] triggerX;
	public short[] triggerY;
	public short[] triggerWidth;
	public short[] triggerHeight;
	/**
	 * Trigger type, which runTrigger reads as unsigned; odd types are zones the player walks into.
	 */
	public byte[] triggerTypes;
	/**
	 * Trigger bits: 1 enabled, 4 one-shot or already done.
	 */
	public byte[] triggerFlags;
	/**
	 * Value whose meaning depends on the type: a counter, a level test, a target or a packed list.
	 */
	public short[] triggerValues;
	/**
	 * Action code run when the trigger fires, -1 for none.
	 */
	public short[] triggerActions;
	/**
	 * Bytes of the trigger scripts; a -1 byte ends a list.
	 */
	public byte[] scriptBytes;
	/**
	 * Zone the player is standing in, -1 for none.
	 */
	public int activeTrigger;
	/**
	 * Exit zone chosen; read when the fade out ends.
	 */
	public int exitTrigger;
	/**
	 * Records of 5 ints that give a hit box per frame.
	 */
	public int[] frameHitRects;
	/**
	 * 50 object types of 5 ints: [0] frame id, [1] behaviour bits, [2] flags, [3] frame count, [4]
	 * required item or -1.
	 */
	public int[][] objectDefinitions;
	/**
	 * In-level phase: 0 reload, 1 fade out, 2 fade in, 3 walking, 4 to battle, 5 to 7 warp, 8 and
	 * 9 camera move and shake, 10 message, 11 camera back.
	 */
	public int levelPhase = 1;
	/**
	 * ARGB fill used for fades; its alpha comes from fadeAlpha.
	 */
	public int fadeColor;
	public int fadeAlpha;
	/**
	 * Offsets of the collision probes toward the leading edge.
	 */
	public int probeOffsetY;
	public int probeOffsetX;
	public byte[] wobbleOffsets = {-1, 0, 1, 0};
	/**
	 * Four x, y corners of the collapsing outline.
	 */
	public short[] outlineCorners = new short[8];
	/**
	 * Each box is x, y, width, height.
	 */
	public int[] playerFrameBox = new int[4];
	public int[] objectDrawBox = new int[4];
	public int[] playerReachBox = new int[4];
	public int[] playerCollisionBox = new int[4];
	public int[] objectHitBox = new int[4];
	public int[] secondObjectDrawBox = new int[4];
	public int[] secondObjectHitBox = new int[4];
	public int[] triggerBox = new int[4];
	public int[] actionObjectBox = new int[4];
	/**
	 * Up to eight unpacked bytes of a trigger's list.
	 */
	public int[] triggerListEntries = new int[8];
	/**
	 * Free ends found by the last span check: 1 the start, 2 the end.
	 */
	public int edgeFlags;
	/**
	 * 1 asks updateFrame to open the pause screen.
	 */
	public int pauseRequested;
	/**
	 * 1 when the previous frame showed the loading screen.
	 */
	public int wasShowingLoadingScreen;
	/**
	 * 1 when this frame shows the loading overlay; updateFrame resets it every frame.
	 */
	public int showingLoadingScreen;
	/**
	 * Song to play, -1 for none. updateMusic starts it once the request has stayed the same for a
	 * frame.
	 */
	public int requestedMusic = -1;
	public int lastRequestedMusic = -1;
	/**
	 * 1 after a hide until a key is pressed; updateMusic waits while it is set.
	 */
	public int musicWaitsForKey;
	/**
	 * Suffixes cycled into the loading text.
	 */
	public StringBuffer[] dotSuffixes = {
		new StringBuffer(""),
		new StringBuffer("."),
		new StringBuffer(".."),
		new StringBuffer("...")
	};
	/**
	 * Player state from getPlayerState, read once per frame.
	 */
	public int activePlayerState;
	/**
	 * Cache slot of each sheet id, -1 when not loaded.
	 */
	public byte[] sheetSlots;
	/**
	 * Frame tables per cache slot, one short per frame; widths carry the mirror bit 32768.
	 */
	public short[][] frameSourceX;
	public short[][] frameSourceY;
	public short[][] frameWidths;
	public short[][] frameHeights;
	public short[][] framePivotX;
	public short[][] framePivotY;
	/**
	 * Sheet image per cache slot.
	 */
	public Image[] images;
	/**
	 * Sprite clip used by drawSprite and set by setClip, separate from the Graphics clip.
	 */
	public int spriteClipX;
	public int spriteClipY;
	public int spriteClipWidth;
	public int spriteClipHeight;
	/**
	 * Next sheet that advanceSheetLoad checks.
	 */
	public int sheetReloadCursor = 0;
	/**
	 * Language the cached text was loaded in.
	 */
	public byte textLanguage;
	/**
	 * Cache slot of each text group, -1 when not loaded.
	 */
	public byte[] textGroupSlots;
	/**
	 * Strings per cache slot.
	 */
	public char[][][] textSlots;
	/**
	 * Next group that advanceTextGroupLoad checks.
	 */
	public int textReloadCursor = 0;
	/**
	 * 11 option tables, read once by getOptionTable.
	 */
	public int[][] optionTables;
	/**
	 * The MIDlet; setting its state to 0 ends run.
	 */
	public BCII_2 app;
	/**
	 * wasHidden is set by hideNotify and cleared by updateFrame once a frame passes with no new
	 * hide.
	 */
	public boolean wasHidden = false;
	/**
	 * Counts hides; updateFrame compares it before and after a frame.
	 */
	public int hideCount = 0;

	/**
	 * Size of the game view in pixels, above the 23-pixel soft key strip, used for full-view fills
	 * and for the collapsing outline.
	 */
	private static final int VIEW_WIDTH = 240;
	private static final int VIEW_HEIGHT = 297;

	public void run() {
		// Full-screen mode removes the platform soft key bar; the game draws its own labels in the
		// bottom 23 rows.
		setFullScreenMode(true);
		// For a GameCanvas this is the off-screen buffer, which flushGraphics copies to the
		// display each frame.
		Graphics graphics = getGraphics();

		// The loop ends only when something sets app.state to 0, such as confirming screen 12
		// while screenAfterConfirm is -1.
		while (this.app.state != 0) {
			// While the canvas is hidden no frame runs and the loop only yields.
			if(super.isShown()) {
				this.frameStartTime = System.currentTimeMillis();
				// Update runs before render and updateMusic after it. Menu screens run their logic
				// inside render and may set requestedMusic there, so the music sees it in the same
				// frame.
				updateFrame();
				render(graphics);
				updateMusic();
				flushGraphics();

				// wait until the frame has lasted at least minFrameTime ms
				while (true) {
					this.frameElapsed = (System.currentTimeMillis() - this.frameStartTime);

					// Busy-waits until strictly more than minFrameTime ms have passed. With 50 ms,
					// each frame lasts just over 50 ms, about 20 frames per second at most.
					if(this.frameElapsed>minFrameTime) {
						this.frameElapsed = (System.currentTimeMillis() - this.frameStartTime);
						break;
					}

					Thread.yield();
				}
			}
			// Yields between frames as well, so other threads such as event delivery get time.
			Thread.yield();
		}

		//stop any music
		stopAll();

		// destroyApp(false) lets the MIDlet clean up, then notifyDestroyed tells the platform that
		// it has ended.
		this.app.destroyApp(false);
		this.app.notifyDestroyed();

		//clean up memory
		resetState();
	}

	public void setSoftKeyLabels(char[] leftLabel, char[] rightLabel) {
		// A softKeyLabelsChanged of 1 marks new labels to show.
		softKeyLabelsChanged = 1;
		// Both arrays are kept by reference, and render draws them on a later frame.
		this.leftSoftKeyLabel = leftLabel;
		this.rightSoftKeyLabel = rightLabel;
	}

	/**
	 * Called by the media system for each player event. At end of media the active player is
	 * stopped and activePlayer becomes -1, so getPlayerState reports 100 and updateMusic starts
	 * the requested song again if it is still wanted.
	 */
	public synchronized void playerUpdate(Player player, String event, Object eventData) {
		// "endOfMedia" is the MMAPI END_OF_MEDIA event string.
		if (event.compareTo("endOfMedia") == 0) {
			stopSound(0);
		}
	}

	/** Number of sounds used by the current song */
	public int getSongSoundCount() {
		if (currentSong == -1) {
			return 0;
		}
		// Each song has a two-byte entry, low byte first, giving the offset of its record in
		// songTableData. The record's first byte is the sound count and the sound ids follow.
		// Entry bytes 0x10 and 0x00 point at offset 16.
		int offset = (songTableData[currentSong << 1] & 0xFF) + (songTableData[(currentSong << 1) + 1] << 8);
		return songTableData[offset];
	}

	/** Loads one more sound of the current song; true once all are loaded */
	public boolean loadNextSongSound() {
		if (currentSong == -1) {
			return true;
		}
		// The record's sound ids start one byte after the count, so songLoadCursor 0 reads offset
		// + 1.
		int offset = (songTableData[currentSong << 1] & 0xFF) + (songTableData[(currentSong << 1) + 1] << 8);
		byte sound = songTableData[offset + 1 + songLoadCursor];
		try {
			// A new stream is opened for each sound and skipped to the sound's offset;
			// soundOffsets holds the offset and then the length, two shorts per sound.
			InputStream stream = getClass().getResourceAsStream("S0");
			stream.skip(soundOffsets[sound << 1]);
			createPlayer(sound, stream, soundOffsets[1 + (sound << 1)]);
			// On an exception the cursor is not advanced, so the same sound is tried again on the
			// next call.
			songLoadCursor++;
		} catch (Exception e) {}
		// The loading stage polls this once per frame until it returns true.
		return songLoadCursor == getSongSoundCount();
	}

	/**
	 * Loads every sound of the song in one call, unlike loadNextSongSound, which loads one per
	 * call.
	 */
	public void loadSong(int song) {
		if (currentSong == song) {
			return;
		}
		// Ids out of range are ignored and the current song stays.
		if (song >= songCount) {
			return;
		}
		// Only one song's players are held at a time.
		if (currentSong != -1) {
			unloadSong(false);
		}
		int offset = (songTableData[song << 1] & 0xFF) + (songTableData[(song << 1) + 1] << 8);
		try {
			for (int count = songTableData[offset++]; count > 0; count--) {
				byte sound = songTableData[offset++];
				InputStream stream = getClass().getResourceAsStream("S0");
				stream.skip(soundOffsets[sound << 1]);
				createPlayer(sound, stream, soundOffsets[1 + (sound << 1)]);
			}
		} catch (Exception e) {}
		// currentSong is set even when a sound failed, because the catch only ends the loop early.
		currentSong = (byte) song;
	}

	/** Releases the players of the current song; keepSong only rewinds the load cursor */
	public void unloadSong(boolean keepSong) {
		if (currentSong == -1) {
			return;
		}
		// Mutes and stops the active player before its player is released.
		setVolume(0, 0);
		stopSound(0);
		int offset = (songTableData[currentSong << 1] & 0xFF) + (songTableData[(currentSong << 1) + 1] << 8);
		int count = songTableData[offset++];
		while (true) {
			if (count == 0) {
				// keepSong false forgets the song. true keeps currentSong and rewinds
				// songLoadCursor so loadNextSongSound loads the same sounds again, which
				// hideNotify relies on.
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

	/**
	 * The channel argument is not read. A count of 0 or less leaves players null, so playSound and
	 * the other player calls return at once.
	 */
	public void initPlayers(int channel, int count) {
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
	 * An existing player for the index is kept. A new one is prefetched, the thread yields until
	 * it reaches PREFETCHED, and this canvas is added as listener so that playerUpdate sees end of
	 * media.
	 */
	public void createPlayer(int index, InputStream stream, int length) throws Exception {
		if (players[index] == null) {
			players[index] = Manager.createPlayer(stream, "audio/midi");
			players[index].prefetch();
			while (players[index].getState() != Player.PREFETCHED) {
				Thread.yield();
			}
			players[index].addPlayerListener(this);
		}
	}

	/**
	 * Starts a sound after stopping the active one. A volume of 0 does nothing, so passing soundOn
	 * 0 keeps the game silent.
	 */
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
			stopSound(0);
			players[index].setLoopCount(loopCount);
			players[index].start();
			// start can return before the state changes, so the thread yields until STARTED.
			while (players[index].getState() != Player.STARTED) {
				Thread.yield();
			}
			this.activePlayer = index;
			// The volume is scaled by 50, so soundOn 1 gives level 50 of the 0 to 100
			// VolumeControl range.
			setVolume(channel, volume * 50);
		} catch (Exception e) {
			// Any failure leaves no active player.
			this.activePlayer = -1;
		}
	}

	/**
	 * Acts only on the active player. Level 0 mutes it; any other level unmutes it and sets that
	 * level.
	 */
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
				// Each step runs only if the player is in that state, so a player already in a
				// lower state skips the earlier steps; the thread yields until each change is
				// seen.
				if (players[index].getState() == Player.STARTED) {
					players[index].stop();
					while (players[index].getState() != Player.PREFETCHED) {
						Thread.yield();
					}
				}
				if (players[index].getState() == Player.PREFETCHED) {
					players[index].deallocate();
					while (players[index].getState() != Player.REALIZED) {
						Thread.yield();
					}
				}
				if (players[index].getState() == Player.REALIZED) {
					players[index].close();
					while (players[index].getState() != Player.CLOSED) {
						Thread.yield();
					}
				}
				players[index] = null;
			}
		} catch (Exception e) {}
	}

	/**
	 * Returns 100 when nothing is active. REALIZED and PREFETCHED both report 0, as does a
	 * failure, so callers only compare the result with Player.STARTED.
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

	/**
	 * Stops the active player and waits until it is back in PREFETCHED. activePlayer becomes -1
	 * even when stopping fails.
	 */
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
					Thread.yield();
				}
			}
		} catch (Exception e) {}
		activePlayer = -1;
	}

	public void stopAll() {
		setVolume(0, 0);
		stopSound(0);
	}

	/**
	 * + binds tighter than &, so this is (value + 256) & 0xff: -1 gives 255 and 5 stays 5.
	 */
	public static int toUnsigned(byte value) {
		return value + 256 & 0xff;
	}

	/** Little-endian int from a byte array */
	public static int readInt(byte[] data, int pos) {
		// Little-endian: the three low bytes are made unsigned and only the top byte stays signed,
		// so it gives the result its sign. Bytes 0x10, 0, 0, 0 give 16.
		return data[pos++] + 256 & 0xff | (data[pos++] + 256 & 0xff) << 8 | (data[pos++] + 256 & 0xff) << 16 | data[pos] << 24;
	}

	/**
	 * Writes value little-endian and returns the position after the four bytes, so writes can be
	 * chained.
	 */
	public static int writeInt(int value, byte[] data, int pos) {
		data[pos++] = (byte) (value & 0xff);
		data[pos++] = (byte) (value >> 8 & 0xff);
		data[pos++] = (byte) (value >> 16 & 0xff);
		data[pos++] = (byte) (value >> 24 & 0xff);
		return pos;
	}

	public static short readShort(byte[] data, int pos) {
		// Little-endian with a signed high byte, so bytes 0xFE, 0xFF give -2.
		return (short) (data[pos + 1] << 8 | data[pos] + 256 & 0xff);
	}

	/**
	 * Writes the low byte first and returns the position after the two bytes.
	 */
	public static int writeShort(short value, byte[] data, int pos) {
		data[pos++] = (byte) (value & 0xff);
		data[pos++] = (byte) (value >> 8 & 0xff);
		return pos;
	}

	public InputStream openResource(String name) {
		return getClass().getResourceAsStream(name);
	}

	/**
	 * Returns 0 to 255, or -1 at the end of the stream or on an error.
	 */
	public static int readUnsignedByte(InputStream stream) {
		try {
			return stream.read();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Signed result: a 0xFF byte, the end of the stream and an error all give -1.
	 */
	public static byte readByteStream(InputStream stream) {
		try {
			return (byte) stream.read();
		} catch (Exception e) {
			return -1;
		}
	}

	public static short readShortStream(InputStream stream) {
		// Low byte first. At the end of the stream read returns -1, which sets every bit, so the
		// result is -1.
		short value = 0;
		try {
			value = (short) stream.read();
			value |= stream.read() << 8;
		} catch (Exception e) {}
		return value;
	}

	/**
	 * Low byte first, matching readInt on arrays.
	 */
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
	 * Reads through readByteStream, so bytes past the end of the stream become -1.
	 */
	public static void readBytes(InputStream stream, byte[] data, int pos, int count) {
		try {
			for (int index = 0; index < count; index++) {
				data[pos++] = readByteStream(stream);
			}
			return;
		} catch (Exception e) {}
	}

	/**
	 * Reads count little-endian shorts into data starting at pos.
	 */
	public static void readShorts(InputStream stream, short[] data, int pos, int count) {
		try {
			for (int index = 0; index < count; index++) {
				data[pos++] = readShortStream(stream);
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
	 * Returns the number of bytes skipped, which may be less than count, or -1 on an error.
	 */
	public static int skipBytes(InputStream stream, int count) {
		try {
			return (int) stream.skip(count);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Errors on close are ignored.
	 */
	public static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (Exception e) {}
	}

	/** Recreates the record store and writes data as record index + 1; returns bytes written or -1 */
	public static int saveRecord(String name, int index, int length, byte[] data) {
		// RecordStore ids start at 1, so index 0 is stored as record 1.
		index++;
		try {
			// Deleting the whole store first drops every other record. A missing store throws, and
			// that is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {}
		int result;
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Adds empty records until the record at index exists.
			for (int numRecords = store.getNumRecords(); numRecords < index; numRecords++) {
				store.addRecord(null, 0, 0);
			}
			// The record's current size counts as space that setRecord can reuse.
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
	 * Returns null when the store is missing, has too few records, or fails.
	 */
	public static byte[] readRecord(String name, int index) {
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
	 * Face, style and size 0 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_MEDIUM. A null graphics
	 * makes drawWrappedText measure only.
	 */
	public static void setFont(Graphics graphics, int face, int style, int size) {
		textFont = Font.getFont(face, style, size);
		if (graphics != null) {
			graphics.setFont(textFont);
		}
		spaceWidth = textFont.charWidth(' ') + 0;
		currentGraphics = graphics;
	}

	/**
	 * Sets the state drawWrappedText reads: line spacing, colours, line width, page height and
	 * start offset. Callers that draw unpaged text pass 0 as the offset.
	 */
	public static void setTextBox(int spacing, int color, int outline, int height, int maxWidth, int maxHeight, int startOffset) {
		lineHeight = spacing;
		textColor = color;
		outlineColor = outline;
		textH = height;
		maxLineWidth = maxWidth;
		maxTextHeight = maxHeight;
		textStartOffset = startOffset;
	}

	/**
	 * Offset where the last paged drawWrappedText stopped, or 0 when the text ended.
	 */
	public static int getNextPageOffset() {
		return nextPageOffset;
	}


  /*
   * Word-wraps and draws the text. ' ' ends a word, '\u00a7' is a non-breaking
   * space, '@' breaks the line, '\u00a4' ends the page and '&' followed by a digit
   * inserts the matching textArguments entry.
   * Flag 1 draws an outline, flag 2 measures first and then draws vertically
   * centred, flag 4 stops at maxTextHeight and keeps the resume offset in nextPageOffset.
   */
  public static int drawWrappedText(char[] text, int x, int y, int anchor, int flags)
  {
    // Control bits in pending: 1 means a word is waiting to be placed, 2 ends the line, 4 ends the
    // page. A new character is read only when none of them is set.
    int textLength = text.length;
    // Last offset that is safe to resume from; it moves only past placed words and inserted
    // arguments.
    int resumeOffset = 0;

    // Reading resumes at the offset left by the previous page, so a paged text is shown by calling
    // again with textStartOffset set to the last nextPageOffset.
    if (textStartOffset != 0)
    {
      resumeOffset = textStartOffset;
    }
    // Next character to read; it can run ahead of resumeOffset by the length of the word not yet
    // placed.
    int readOffset = resumeOffset;
    int lineLength = 0;
    int wordLength = 0;

    // Sum of the line heights drawn or measured, used for paging and centring.
    int blockHeight = 0;

    int lineWidth = 0;

    int pending = 0;

    // Each call measures its own widest line, which callers read after a measuring pass.
    widestLineWidth = 0;
    do
    {
      int value;
      if ((pending & 0x7) == 0)
      {
        // A character is read only when nothing is pending, so a word that did not fit is placed
        // on the next line before more text is read.
        char c = text[(readOffset++)];
        switch (c) {
        case ' ':
          pending |= 1;

          break;
        case '\u00a7':
          wordChars[(wordLength++)] = ' ';

          break;
        case '\u00a4':
          // A page end sets all three bits: place the word, end the line, end the page.
          pending |= 7;

          break;
        case '@':
          // '@' places the word and ends the line.
          pending |= 3;

          break;
        case '&':
          // The digit after '&' counts from '1', so "&1" inserts textArguments[0].
          value = text[(readOffset++)] - '1';
          int argumentLength = textArguments[value].length();
          // The argument's characters join the current word and count toward its width.
          textArguments[value].getChars(0, argumentLength, wordChars, wordLength);
          wordLength += argumentLength;
          resumeOffset = readOffset;

          break;
        default:
          wordChars[(wordLength++)] = c;
        }
        // Reaching the end of the text places the last word and ends the line.
        if (readOffset >= textLength)
        {
          pending |= 3;
        }

      }

      if ((pending & 0x1) != 0)
      {
        // An empty word, as after two spaces in a row, only clears the bit.
        if (wordLength != 0)
        {
          // Width of the whole word; the added term is always zero.
          value = textFont.charsWidth(wordChars, 0, wordLength) + 0 * wordLength;
          // A word that does not fit sets only the line-end bit and stays in wordChars, so it
          // opens the next line.
          if (lineWidth + value >= maxLineWidth)
          {
            pending |= 2;
          }
          else
          {
            // A space goes before every word except the first on a line.
            if (lineLength != 0)
            {
              lineChars[(lineLength++)] = ' ';

              lineWidth += spaceWidth;
            }
            // Only the drawing pass fills lineChars; the measuring pass counts only widths and
            // lengths.
            if (((flags & 0x2) == 0) && (currentGraphics != null))
            {
              System.arraycopy(wordChars, 0, lineChars, lineLength, wordLength);
            }
            // resumeOffset moves only after a whole word is committed, so a resume offset never splits a
            // word.
            resumeOffset = readOffset;

            lineWidth += value;

            lineLength += wordLength;

            wordLength = 0;

            pending &= -2;
            // The final word also ends the line, so the loop condition can end the loop.
            if (readOffset == textLength)
              pending |= 2;
          }
        }
        else {
          resumeOffset = readOffset;

          pending &= -2;
        }
      }

      // Bit 2 or 4 ends the line: it is drawn, and the next line starts.
      if ((pending & 0x6) != 0)
      {
        if (lineWidth > widestLineWidth)
        {
          widestLineWidth = lineWidth;
        }
        // Only the drawing pass draws. An empty line is skipped but still takes lineHeight.
        if ((lineLength != 0) && ((flags & 0x2) == 0) && (currentGraphics != null))
        {
          value = 0;

          if ((anchor & 0x1) != 0)
          {
            // lineLength * 0 is 0, so value is 0 for every line and the alignment comes only from
            // the anchor given to drawChars.
            value = lineLength * 0 >> 1;
          }

          // Flag 1 draws the line in outlineColor at the eight neighbouring one-pixel offsets
          // before the text itself, which gives an outline.
          if ((flags & 0x1) != 0)
          {
            currentGraphics.setColor(outlineColor);

            currentGraphics.drawChars(lineChars, 0, lineLength, x - value - 1, y - 1, anchor);

            currentGraphics.drawChars(lineChars, 0, lineLength, x - value, y - 1, anchor);

            currentGraphics.drawChars(lineChars, 0, lineLength, x - value + 1, y - 1, anchor);

            currentGraphics.drawChars(lineChars, 0, lineLength, x - value - 1, y, anchor);

            currentGraphics.drawChars(lineChars, 0, lineLength, x - value + 1, y, anchor);

            currentGraphics.drawChars(lineChars, 0, lineLength, x - value - 1, y + 1, anchor);

            currentGraphics.drawChars(lineChars, 0, lineLength, x - value, y + 1, anchor);

            currentGraphics.drawChars(lineChars, 0, lineLength, x - value + 1, y + 1, anchor);

          }

          currentGraphics.setColor(textColor);

          currentGraphics.drawChars(lineChars, 0, lineLength, x - value, y, anchor);

        }

        lineLength = 0;
        lineWidth = 0;

        // y and blockHeight grow by lineHeight for each line ended, empty or not.
        y += lineHeight;
        blockHeight += lineHeight;

        // Clears the line bit and keeps the page bit if it was set.
        pending &= -3;

        // Example: maxTextHeight 70 and lineHeight 23 stop after 3 lines, because 69 + 23 > 70.
        if (((flags & 0x4) != 0) && (
          (blockHeight + lineHeight > maxTextHeight) || (pending == 4))) {
          break;
        }
      }
    } while ((resumeOffset < textLength) || (pending != 0));

    if ((flags & 0x2) != 0)
    {
      // The measuring pass has moved y down by blockHeight, so this starts half a block above the
      // original y. Example: 3 lines of 12 pixels gives a blockHeight of 36, and drawing starts 18
      // pixels above.
      return drawWrappedText(text, x, y - blockHeight - (blockHeight >> 1), anchor, flags & -3);
    }
    if ((flags & 0x4) != 0)
    {
      // Offsets at or past the end are reported as 0, meaning there are no more pages.
      nextPageOffset = resumeOffset >= textLength ? 0 : resumeOffset;
    }
    else
    {
      nextPageOffset = 0;
    }
    // Returns the y below the last line, so a call that starts at 0 returns the block height.
    return y;
  }

  /**
   * Loads /BCII/name and records its size in imageWidth and imageHeight. It returns null if the
   * image can't be made, leaving the sizes unchanged.
   */
  public static Image loadImage(String name)
  {
    String path = new StringBuffer().append("/BCII/").append(name).toString();
    try
    {
      Image image;
      imageWidth = (image = Image.createImage(path)).getWidth();

      imageHeight = image.getHeight();
      return image;
    }
    catch (Exception e) {
    }
    return null;
  }

  // Rebuilds a PNG from the bundle: the shared chunks, the selected variant chunk and the selected data chunk.
  public static Image loadImageFromBundle(byte[] bundle, int variant, int skip)
  {
    Image image = null;

    // The last 16 bytes are a footer of little-endian ints: at -16 the offset of the variant slot
    // chunk, at -12 the first data chunk, at -8 the trailing chunk.
    int variantSlot = readInt(bundle, bundle.length - 16);
    int dataChunk = readInt(bundle, bundle.length - 12);
    int trailerChunk = readInt(bundle, bundle.length - 8);

    // A chunk stores its length big-endian in its first four bytes, as in PNG; adding 12 covers
    // the length, type and CRC fields. A 100-byte payload gives 112.
    int trailerLength = (bundle[trailerChunk] << 24 | (bundle[(trailerChunk + 1)] + 256 & 0xFF) << 16 | (bundle[(trailerChunk + 2)] + 256 & 0xFF) << 8 | bundle[(trailerChunk + 3)] + 256 & 0xFF) + 12;

    int variantLength = (bundle[variantSlot] << 24 | (bundle[(variantSlot + 1)] + 256 & 0xFF) << 16 | (bundle[(variantSlot + 2)] + 256 & 0xFF) << 8 | bundle[(variantSlot + 3)] + 256 & 0xFF) + 12;

    int variantSource;
    if (variant == 0)
    {
      variantSource = variantSlot;
    }
    else {
      // Variant chunks follow the trailing chunk and each is the size of the slot chunk, so
      // variant n starts n - 1 chunk sizes after the trailer ends.
      variantSource = trailerChunk + trailerLength + variantLength * (variant - 1);
    }

    // skip steps over that many data chunks to select a later one.
    for (; skip > 0; skip--) dataChunk += (bundle[dataChunk] << 24 | (bundle[(dataChunk + 1)] + 256 & 0xFF) << 16 | (bundle[(dataChunk + 2)] + 256 & 0xFF) << 8 | bundle[(dataChunk + 3)] + 256 & 0xFF) + 12;

    int dataLength = (bundle[dataChunk] << 24 | (bundle[(dataChunk + 1)] + 256 & 0xFF) << 16 | (bundle[(dataChunk + 2)] + 256 & 0xFF) << 8 | bundle[(dataChunk + 3)] + 256 & 0xFF) + 12;

    // The header is everything before trailerChunk, so the result is the header, one data chunk
    // and the trailer.
    int size = trailerChunk + dataLength + trailerLength;
    byte[] data = new byte[size];

    // Layout of the result: the header up to trailerChunk, with the variant chunk written over its
    // slot at variantSlot, then the chosen data chunk, then the trailing chunk.
    System.arraycopy(bundle, 0, data, 0, trailerChunk);

    System.arraycopy(bundle, variantSource, data, variantSlot, variantLength);

    System.arraycopy(bundle, dataChunk, data, trailerChunk, dataLength);

    System.arraycopy(bundle, trailerChunk, data, trailerChunk + dataLength, trailerLength);
    try
    {
      image = Image.createImage(data, 0, size);
    } catch (Exception e) {
    }
    // The assembled copy is released for collection once the image is made.
    System.gc();

    imageWidth = image.getWidth();

    imageHeight = image.getHeight();
    return image;
  }

  /**
   * Draws a white box with a border and fills value/max of the inner width. Example: width 240,
   * value 20 and max 50 fill 94 of 236 pixels.
   */
  public static void drawProgressBar(int x, int y, int width, int height, int value, int max, int borderColor, int fillColor, Graphics g)
  {
    int innerWidth = width - 4;

    g.setColor(16777215);
    g.fillRect(x, y, width, height);

    g.setColor(borderColor);
    g.drawRect(x, y, width - 1, height - 1);

    int fillWidth = value * innerWidth / max;

    g.setColor(fillColor);
    g.fillRect(x + 2, y + 2, fillWidth, height - 4);
  }

  /**
   * Fills one row at a time with drawRGB. processAlpha is true, so the top byte of color blends
   * with what is underneath, and one row buffer serves every row.
   */
  public static void fillRows(int x, int y, int width, int rows, int color, Graphics g)
  {
    int[] line = new int[width]; for (int i = width; i != 0; ) line[(--i)] = color;

    while (rows != 0)
    {
      g.drawRGB(line, 0, width, x, y++, width, 1, true);

      rows--;
    }
  }

  /**
   * The result indexes activeKeyMap, which needs at least 35 entries. 34 is the fallback for keys
   * with no mapping.
   */
  public int mapKeyToAction(int keyCode)
  {
    // Number keys give 0 to 9, star 10 and pound 11; several raw codes get fixed indices.
    switch (keyCode) {
    case KEY_NUM0:
      return 0;
    case KEY_NUM1:
      return 1;
    case KEY_NUM2:
      return 2;
    case KEY_NUM3:
      return 3;
    case KEY_NUM4:
      return 4;
    case KEY_NUM5:
      return 5;
    case KEY_NUM6:
      return 6;
    case KEY_NUM7:
      return 7;
    case KEY_NUM8:
      return 8;
    case KEY_NUM9:
      return 9;
    case KEY_STAR:
      return 10;
    case KEY_POUND:
      return 11;
    case 32768:
      return 32;
    case 32769:
      return 33;
    case -3:
      return 20;
    case -4:
      return 21;
    case -1:
      return 18;
    case -2:
      return 19;
    case -6:
      return 15;
    case -7:
      return 16;
    case -10:
      return 12;
    case -8:
      return 14;
    } int gameAction = getGameAction(keyCode);
    if (gameAction == UP) {
      return 23;
    }
    if (gameAction == DOWN) {
      return 24;
    }
    if (gameAction == LEFT) {
      return 25;
    }
    if (gameAction == RIGHT) {
      return 26;
    }
    if (gameAction == FIRE) {
      return 27;
    }
    if (gameAction == GAME_A) {
      return 28;
    }
    if (gameAction == GAME_B) {
      return 29;
    }
    if (gameAction == GAME_C) {
      return 30;
    }
    if (gameAction == GAME_D) {
      return 31;
    }
    return 34;
  }

  protected void keyReleased(int keyCode)
  {
    // The map entry is a bit mask; releasing clears those bits and queues a release.
    releaseKeys(this.activeKeyMap[mapKeyToAction(keyCode)]);
  }

  protected void keyPressed(int keyCode)
  {
    this.lastKeyPressFrame = this.animFrame;

    // keyRepeatCount counts repeated presses of the same key and restarts at 1 when the key changes.
    if (this.lastKeyCode == keyCode)
    {
      this.keyRepeatCount += 1;
    }
    else
    {
      this.keyRepeatCount = 1;
    }
    this.lastKeyCode = keyCode;

    // Looks up the key's bit mask and marks it pressed.
    pressKeys(this.activeKeyMap[mapKeyToAction(keyCode)]);
  }

  /**
   * Sets bits in the live state, ORs them into the down slot at the tail, then advances the tail
   * modulo 16.
   */
  public void pressKeys(int bits)
  {
    this.keyState |= bits;

    int tail = this.keyQueueTail;

    this.keyQueueTail = (tail + 1);
    this.keyQueueDown[tail] |= bits;

    this.keyQueueTail &= 15;
  }

  /**
   * Clears bits in the live state (-1 - bits equals ~bits) and ORs them into the up slot at the
   * tail.
   */
  public void releaseKeys(int bits)
  {
    this.keyState &= (-1 - bits);

    int tail = this.keyQueueTail;

    this.keyQueueTail = (tail + 1);
    this.keyQueueUp[tail] |= bits;

    this.keyQueueTail &= 15;
  }

  /**
   * Reads the live key state and skips the queue. newlyPressedKeys holds only the bits newly pressed
   * since the previous call.
   */
  public void updateKeyState()
  {
    this.heldKeys = this.keyState;

    this.newlyPressedKeys = ((this.previousHeldKeys ^ this.heldKeys) & this.heldKeys);

    this.previousHeldKeys = this.heldKeys;
  }

  /**
   * Applies one queue slot per call, releases first and then presses. A press and a release queued
   * in separate slots are seen on separate frames, so a quick tap still shows as pressed for one
   * frame.
   */
  public void advanceKeyQueue()
  {
    this.queuedKeyState &= (-1 - this.keyQueueUp[this.keyQueueHead]);

    this.queuedKeyState |= this.keyQueueDown[this.keyQueueHead];

    this.keyQueueUp[this.keyQueueHead] = (this.keyQueueDown[this.keyQueueHead] = 0);

    // The head stops at the tail, so with an empty queue the same cleared slot is read again.
    if (this.keyQueueHead != this.keyQueueTail) {
      this.keyQueueHead = (this.keyQueueHead + 1 & 0xF);
    }
    this.heldKeys = this.queuedKeyState;

    // Only bits that went from 0 to 1 since the previous read count as new.
    this.newlyPressedKeys = ((this.previousHeldKeys ^ this.heldKeys) & this.heldKeys);

    this.previousHeldKeys = this.heldKeys;
  }

  public void resetInput()
  {
    // Clears every slot of both queues.
    for (this.keyQueueHead = 0; this.keyQueueHead < 16; )
    {
      this.keyQueueDown[this.keyQueueHead] = (this.keyQueueUp[this.keyQueueHead] = 0);

      this.keyQueueHead += 1;
    }
    this.keyRepeatCount = (this.lastKeyPressFrame = this.lastKeyCode = this.newlyPressedKeys = this.previousHeldKeys = this.heldKeys = this.queuedKeyState = this.keyState = this.keyQueueTail = 0);

    // Head 15 with tail 0 means the next read consumes the empty slot 15 and moves on to slot 0,
    // where the next key event lands.
    this.keyQueueHead = 15;
  }

  /**
   * Drops the map, the buffer and the tile data so a new area can use their memory.
   */
  public void releaseMap()
  {
    this.mapData = null;

    this.mapBuffer = null;

    this.tileBundle = null;

    this.tileSheet = null;

    System.gc();
  }

  /**
   * The view is 240 by 297. 16 columns and 20 rows of 16 pixels give 256 by 320, one spare tile in
   * each direction, so a scroll of up to 16 pixels needs only the new edge drawn.
   */
  public void initBuffers()
  {
    this.tileColumns = 16;

    this.bufferWidth = (this.tileColumns * 16);

    this.mapViewX = 0;

    this.tileRows = (19 + 1);

    this.bufferHeight = (this.tileRows * 16);

    this.mapViewY = 0;

    this.mapBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);

    this.mapBufferGraphics = this.mapBuffer.getGraphics();
  }

  /**
   * Reads an area: width and height in blocks, the block ids, then the objects and triggers
   * through loadLevelObjects.
   */
  public void loadMap(StringBuffer path, int offset)
  {
    InputStream stream = openResource(path.toString());

    skipBytes(stream, offset);

    // The dimensions are signed bytes.
    this.mapWidth = readByteStream(stream);

    this.mapHeightBlocks = readByteStream(stream);

    this.blockCount = (this.mapWidth * this.mapHeightBlocks);

    this.mapData = new byte[this.blockCount];

    readBytes(stream, this.mapData, 0, this.blockCount);

    loadLevelObjects(stream);

    closeStream(stream);

    // Each block is 4 tiles of 16 pixels, so a map 10 blocks wide is 640 pixels.
    this.maxPixelX = (this.mapWidth * 4 * 16);

    this.maxPixelY = (this.mapHeightBlocks * 4 * 16);

    this.cameraX = 0;

    this.cameraY = 0;
  }

  // Loads in steps: returns 20 after the tile image, 40 after the block data, 100 when the buffers are ready.
  public int loadTileset(StringBuffer tilesPath, int tilesSize, int variant, StringBuffer blocksPath, int blocksOffset)
  {
    if (this.tileLoadStep == 100)
    {
      // The whole bundle is read into memory so loadImageFromBundle can rebuild the image from it.
      this.tileBundle = new byte[tilesSize];

      InputStream stream = openResource(tilesPath.toString());

      readBytes(stream, this.tileBundle, 0, tilesSize);

      closeStream(stream);

      // variant selects which variant chunk goes into the image; the first data chunk is used.
      this.tileSheet = loadImageFromBundle(this.tileBundle, variant, 0);

      this.tileLoadStep = 20;

      return 20;
    }

    if (this.tileLoadStep == 20)
    {
      InputStream stream = openResource(blocksPath.toString());

      skipBytes(stream, blocksOffset);

      // Block count read as unsigned, 0 to 255.
      int blocks = readByteStream(stream) + 256 & 0xFF;

      this.blockTiles = new byte[blocks * 4 * 4];
      for (int block = 0; block < blocks; block++)
      {
        readBytes(stream, this.blockTiles, block * 4 * 4, 16);
      }

      // The stored tile count is one less than the real count, so it ranges from 1 to 256.
      int tileCount = toUnsigned(readByteStream(stream));
      tileCount++;
      this.tileFlags = new byte[tileCount];
      readBytes(stream, this.tileFlags, 0, tileCount);

      closeStream(stream);

      this.tileLoadStep = 40;

      return 40;
    }

    // Third call: the buffers are made and the step returns to 100 for the next load.
    initBuffers();

    this.tileLoadStep = 100;

    return 100;
  }

  /**
   * Centres the view on (x, y), with 120 and 148 about half of 240 by 297, clamps to the map and
   * redraws the whole buffer. Example: x 100 gives -20, clamped to 0.
   */
  public void centerOnImmediately(int x, int y)
  {
    x -= 120;

    int top = y - 148;

    if (x > this.maxPixelX - VIEW_WIDTH)
    {
      x = this.maxPixelX - VIEW_WIDTH;
    }

    if (top > this.maxPixelY - VIEW_HEIGHT)
    {
      top = this.maxPixelY - VIEW_HEIGHT;
    }

    if (x < 0)
    {
      x = 0;
    }

    if (top < 0)
    {
      top = 0;
    }

    this.cameraX = x;

    this.cameraY = top;

    // A jump can move farther than 16 pixels, so every row is redrawn.
    redrawAll();
  }

  /**
   * Same centring as centerOnImmediately, but through scrollTo, which moves at most 16 pixels per
   * axis per call.
   */
  public void centerOn(int x, int y)
  {
    scrollTo(x - 120, y - 148);
  }

  // Scrolls at most 16 pixels per axis and redraws the newly exposed column and row.
  public void scrollTo(int x, int y)
  {
    int oldX = this.cameraX;
    int oldY = this.cameraY;

    // As in centerOnImmediately, the lower bound comes last, so a map smaller than the view pins
    // the view to 0.
    if (x > this.maxPixelX - VIEW_WIDTH)
    {
      x = this.maxPixelX - VIEW_WIDTH;
    }

    if (y > this.maxPixelY - VIEW_HEIGHT)
    {
      y = this.maxPixelY - VIEW_HEIGHT;
    }

    if (x < 0)
    {
      x = 0;
    }

    if (y < 0)
    {
      y = 0;
    }

    int edgeX;
    // Each axis moves at most 16 pixels per call, so only one tile column and one tile row are
    // newly exposed. edgeX is the leading edge: x + 240 when moving right, x when moving left.
    if (this.cameraX <= x)
    {
      if (this.cameraX + 16 < x)
      {
        x = this.cameraX + 16;
      }

      edgeX = x + VIEW_WIDTH;
    }
    else
    {
      if (this.cameraX - 16 > x)
      {
        x = this.cameraX - 16;
      }

      edgeX = x;
    }

    this.cameraX = x;

    int edgeY;
    if (this.cameraY <= y)
    {
      if (this.cameraY + 16 < y)
      {
        y = this.cameraY + 16;
      }

      edgeY = y + VIEW_HEIGHT;
    }
    else
    {
      if (this.cameraY - 16 > y)
      {
        y = this.cameraY - 16;
      }

      edgeY = y;
    }

    this.cameraY = y;

    // The leading column and row are drawn into the ring even when that axis did not move.
    drawColumn(edgeX, this.cameraY);
    drawRow(this.cameraX, edgeY, -1);

    // OR of both differences, nonzero when either axis moved.
    this.viewChanged = (oldX - this.cameraX | oldY - this.cameraY);
  }

  /**
   * Copies a rectangle of block ids within mapData row by row, then redraws the affected tile rows
   * in the buffer so the change shows without a full redraw.
   */
  public void copyMapRegion(int srcX, int srcY, int dstX, int dstY, int width, int height)
  {
    int source = srcY * this.mapWidth + srcX;
    int target = dstX + dstY * this.mapWidth;
    int k;
    int tileRowsLeft;
    int n;
    for (n = 0; n < height; n++)
    {
      for (k = 0; k < width; k++)
      {
        this.mapData[(target + k)] = this.mapData[(source + k)];
      }

      target += this.mapWidth;
      source += this.mapWidth;
    }

    // Block coordinates to pixels: a block is 64 pixels, which is 4 tile rows.
    int px = dstX << 6;
    int py = dstY << 6;
    k = width << 6;
    tileRowsLeft = height << 2;
    // Limits the redraw to the part inside the buffered span.
    if (px < this.cameraX)
    {
      k -= this.cameraX - px;
      px = this.cameraX;
    }
    if (px + k > this.cameraX + this.bufferWidth)
    {
      k = this.cameraX + this.bufferWidth - px;
    }
    // Number of tiles per row to redraw.
    n = k >> 4;
    while (tileRowsLeft > 0)
    {
      // Rows above the buffer are skipped, and the loop ends once it passes below the buffer.
      if (py >= this.cameraY - 16)
      {
        drawRow(px, py, n);
      }

      py += 16;
      tileRowsLeft--;
      if (py >= this.cameraY + this.bufferHeight)
      {
        break;
      }
    }
  }

  /**
   * Redraws every buffer row starting at the camera and marks the view as changed.
   */
  public void redrawAll()
  {
    for (int i = 0; i < this.tileRows; i++)
    {
      drawRow(this.cameraX, this.cameraY + (i << 4), -1);
    }

    this.viewChanged = 1;
  }

  /**
   * Draws one column of tiles at pixel x, from y downward, into the ring.
   */
  public void drawColumn(int x, int y)
  {
    // Negative coordinates are folded to positive, which keeps the indices in range.
    if (x < 0)
    {
      x = -x;
    }

    if (y < 0)
    {
      y = -y;
    }

    // A leading edge at maxPixelX is pulled back to the last pixel column.
    if (x >= this.maxPixelX)
    {
      x = this.maxPixelX - 1;
    }

    int tileX = x >> 4;
    int tileY = y >> 4;
    // ringX and ringY are the tile's slot in the buffer ring. The blockTiles index is block × 16 + row
    // within the block × 4 + column within the block.
    int ringX = tileX % this.tileColumns;
    int ringY = tileY % this.tileRows;
    int columnInBlock = tileX & 0x3;
    int rowInBlock = tileY & 0x3;

    int block = (tileX >> 2) + (tileY >> 2) * this.mapWidth;

    // The unsigned block id times 16, plus the tile's position within the block.
    int tile = ((this.mapData[block] + 256 & 0xFF) << 4) + columnInBlock + (rowInBlock << 2);

    // Tile rows left to the bottom of the map, capped at the ring height.
    int count = this.maxPixelY - 1 - y >> 4;
    if (count >= this.tileRows)
    {
      count = this.tileRows;
    }
    for (int index = 0; index < count; index++)
    {
      drawTile(ringX, ringY, this.blockTiles[tile]);

      ringY++;
      if (ringY == this.tileRows)
      {
        ringY = 0;
      }

      // After the fourth row of a block, the block below is read.
      rowInBlock++;
      if (rowInBlock == 4)
      {
        block += this.mapWidth;
        rowInBlock = 0;

        tile = ((this.mapData[block] + 256 & 0xFF) << 4) + columnInBlock + (rowInBlock << 2);
      }
      else
      {
        tile += 4;
      }
    }
  }

  /**
   * Draws one row of tiles at y, from pixel x to the right; a count of -1 fills the ring width or
   * up to the map edge.
   */
  public void drawRow(int x, int y, int count)
  {
    if (x < 0)
    {
      x = -x;
    }

    if (y < 0)
    {
      y = -y;
    }

    // A leading edge at maxPixelY is pulled back to the last pixel row.
    if (y >= this.maxPixelY)
    {
      y = this.maxPixelY - 1;
    }

    int tileX = x >> 4;
    int tileY = y >> 4;
    int ringX = tileX % this.tileColumns;
    int ringY = tileY % this.tileRows;
    int columnInBlock = tileX & 0x3;
    int rowOffset = (tileY & 0x3) << 2;

    int block = (tileX >> 2) + (tileY >> 2) * this.mapWidth;

    int tile = ((this.mapData[block] + 256 & 0xFF) << 4) + columnInBlock + rowOffset;
    if (count == -1)
    {
      count = this.maxPixelX - 1 - x >> 4;
      if (count >= this.tileColumns)
      {
        count = this.tileColumns;
      }

    }

    for (int index = 0; index < count; index++)
    {
      drawTile(ringX, ringY, this.blockTiles[tile]);

      ringX++;
      if (ringX == this.tileColumns)
      {
        ringX = 0;
      }

      // After the fourth column of a block, the block to the right is read.
      columnInBlock++;
      if (columnInBlock == 4)
      {
        block++;
        columnInBlock = 0;

        tile = ((this.mapData[block] + 256 & 0xFF) << 4) + columnInBlock + rowOffset;
      }
      else
      {
        tile++;
      }
    }
  }

  public void drawTile(int column, int row, int tile)
  {
    // Tile bytes are signed, so negative values are moved into 128 to 255.
    if (tile < 0)
    {
      tile += 256;
    }

    column <<= 4;

    row <<= 4;

    // The tile sheet has 16 tiles per row, so tile 35 is column 3, row 2, at (48, 32).
    int sourceX = (tile & 0xF) << 4;

    // The clip limits drawing to the 16-pixel cell, and the whole sheet is drawn offset so only
    // the wanted tile shows.
    this.mapBufferGraphics.setClip(column, row, 16, 16);

    this.mapBufferGraphics.drawImage(this.tileSheet, -sourceX + column, -(tile >> 4 << 4) + row, Graphics.TOP | Graphics.LEFT);
  }

  public void paintMap()
  {
    // Both branches set the same clip.
    if ((this.rightSoftKeyLabel == null) && (this.leftSoftKeyLabel == null))
    {
      this.screenGraphics.setClip(this.mapViewX, this.mapViewY, VIEW_WIDTH, VIEW_HEIGHT);
    }
    else this.screenGraphics.setClip(this.mapViewX, this.mapViewY, VIEW_WIDTH, VIEW_HEIGHT);

    // The ring buffer wraps, so up to four copies are drawn to cover the seams. Example:
    // cameraX 300 gives offsetX = 44, and 256 − 44 = 212 < 240 needs a second copy 256 pixels to the
    // right.
    int offsetX = this.cameraX % this.bufferWidth;
    int offsetY = this.cameraY % this.bufferHeight;

    this.screenGraphics.drawImage(this.mapBuffer, this.mapViewX - offsetX, this.mapViewY - offsetY, Graphics.TOP | Graphics.LEFT);

    // A second copy goes to the right when the buffer's right part is narrower than the view.
    if (this.bufferWidth - offsetX < VIEW_WIDTH)
    {
      this.screenGraphics.drawImage(this.mapBuffer, this.mapViewX - offsetX + this.bufferWidth, this.mapViewY - offsetY, Graphics.TOP | Graphics.LEFT);
    }

    // Copies below, and below-right, when the lower seam is in view.
    if (this.bufferHeight - offsetY < VIEW_HEIGHT)
    {
      this.screenGraphics.drawImage(this.mapBuffer, this.mapViewX - offsetX, this.mapViewY - offsetY + this.bufferHeight, Graphics.TOP | Graphics.LEFT);

      if (this.bufferWidth - offsetX < VIEW_WIDTH)
      {
        this.screenGraphics.drawImage(this.mapBuffer, this.mapViewX - offsetX + this.bufferWidth, this.mapViewY - offsetY + this.bufferHeight, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public void writeSaveRecord()
  {
    // Record layout: length marker at 0, soundOn at 5, language at 6, helpShownFlags at 7,
    // unitTypesMet at 8, highScore at 12 and the 2005 savedGame bytes from 16. savedGame must hold
    // at least 2005 bytes.
    byte[] data = new byte[2021];

    data[5] = (byte)this.soundOn;
    data[6] = this.language;
    data[7] = this.helpShownFlags;
    writeInt(this.unitTypesMet, data, 8);
    writeInt(this.highScore, data, 12);
    System.arraycopy(this.savedGame, 0, data, 16, 2005);

    writeInt(2021, data, 0);
    // On a short write the marker is zeroed, so readSaveRecord rejects the partial record and uses the
    // defaults.
    if (saveRecord("S0", 0, 2021, data) != 2021)
    {
      writeInt(0, data, 0);
      // saveRecord deletes the store first, so the old save is gone either way; the 4-byte record
      // holds only the zero marker.
      saveRecord("S0", 0, 4, data);
    }
  }

  public void readSaveRecord()
  {
    if (this.saveRecordLoaded == 1)
    {
      return;
    }
    this.saveRecordLoaded = 1;

    byte[] data = readRecord("S0", 0);
    // A missing record or a wrong length marker means defaults are used.
    if ((data != null) && (readInt(data, 0) == 2021))
    {
      this.soundOn = data[5];
      this.language = data[6];
      this.helpShownFlags = data[7];
      this.unitTypesMet = readInt(data, 8);
      this.highScore = readInt(data, 12);
      System.arraycopy(data, 16, this.savedGame, 0, 2005);
    }
    else
    {
      this.soundOn = 1;
      // savedGame[0] at -1 means no saved game, which hides option 0 on screen 9.
      this.savedGame[0] = -1;
      this.helpShownFlags = 0;
      this.unitTypesMet = 3;
      this.highScore = 0;
    }
  }

  public void releasePanelImage()
  {
    this.panelImage = null;

    System.gc();
  }


	// Renders the given text into a panel image of the given width
	public void buildTextPanel(int textId, int width, int maxTextHeight) {
		// The first pass measures: with no graphics, drawWrappedText only computes the height.
		setFont(null, 0, 0, 0);
		// Spacing 23, white (the low 24 bits of -1), wrap width 5 pixels narrower than the panel,
		// and pages of maxTextHeight starting at panelPageStart.
		setTextBox(23, -1, 0, 0, width - 5, maxTextHeight, panelPageStart);
		int textFlags = 0;
		// Screens with flag 0x10 page their text.
		if ((currentScreenFlags & 0x10) != 0) textFlags = 4;
		// The measuring pass starts at y 0, so its return is the text height.
		int panelHeight = drawWrappedText(getTextChars(textId), 0, 0, 17, textFlags);
		panelHeight += 4;// padding bottom

		panelImage = Image.createImage(width, panelHeight);
		Graphics panelGraphics = panelImage.getGraphics();
		// Flags 0x100, 0x400 or 0x10 give a plain black panel; otherwise a background sprite is
		// drawn centred on it as well.
		if ((currentScreenFlags & 0x510) != 0) {
			panelGraphics.setColor(0);
			panelGraphics.fillRect(0, 0, width, panelHeight);
		} else {
			panelGraphics.setColor(0);
			panelGraphics.fillRect(0, 0, width, panelHeight);
			drawSprite(width >> 1, panelHeight >> 1, 0x40001, panelGraphics, null);
		}

		int labelY = 4;
		// Text is centred vertically unless flag 0x800 puts it at y 4.
		if ((currentScreenFlags & 0x800) == 0) {// centered by default
			textFlags |= 2;
			labelY = panelHeight >> 1;
		}
		// Draws into the panel image with the default font.
		setFont(panelGraphics, 0, 0, 0);
		drawWrappedText(getTextChars(textId), width >> 1, labelY, 17, textFlags);

		// Read after the page is drawn. A nonzero value is where the next page starts and becomes
		// panelPageStart on confirm; 0 means this was the last page.
		panelNextPageStart = getNextPageOffset();

		// Flag 0x1000 means no border. Without 0x400 and 0x10 two horizontal lines are drawn; with
		// 0x10 a rectangle is drawn.
		if ((currentScreenFlags & 0x1000) == 0) {
			if ((currentScreenFlags & 0x410) == 0) {
				panelGraphics.setColor(0xFFF400);
				panelGraphics.drawLine(0, 0, VIEW_WIDTH, 0);
				panelGraphics.drawLine(0, panelHeight - 1, VIEW_WIDTH, panelHeight - 1);
			} else if ((currentScreenFlags & 0x10) != 0) {
				panelGraphics.setColor(0xFFF400);
				panelGraphics.drawRect(0, 0, width - 1, panelHeight - 1);
			}
		}
		panelImageHeight = panelHeight;
	}

	public void drawPanel() {
		if (this.panelImage != null) {
			// Subtraction binds before the shift, so this is (297 - panelImageHeight) / 2, which
			// centres the panel in the 297-pixel area. For example, a 48-pixel icon gives 124.
			int panelY = VIEW_HEIGHT - panelImageHeight >> 1;

			// Screens 20 and 21 put the panel at 56, under the header sprite drawn at 28 on screen
			// 20.
			if (((this.currentScreen == 20) || (this.currentScreen == 21))) panelY = 56;

			// Centred horizontally.
			this.screenGraphics.drawImage(this.panelImage, VIEW_WIDTH - this.panelImage.getWidth() >> 1, panelY, 0);

			if (((this.screenPhase == 1) && (this.optionCount > 1))) {
				// (phaseFrame >> 2) & 1 flips every 4 frames, so the arrows above and below the
				// panel bob by one pixel.
				drawSprite(120, (panelY - (this.phaseFrame >> 2 & 1)), 0x20000, this.screenGraphics, this.bufferGraphics);
				drawSprite(120, ((panelY + this.panelImageHeight) + (this.phaseFrame >> 2 & 1)), 0x20001, this.screenGraphics, this.bufferGraphics);
			}
		}
	}

	// Handles option scrolling; returns -1 on back, the chosen entry on confirm, else 128
	public int updateSelection(Graphics graphics, int[] table, int firstOption, int count) {
		// Screens with flag 0x10 have no options and always get 128.
		if ((this.currentScreenFlags & 0x10) == 0) {
			// The first frame of entering restores the option last chosen on this screen.
			if (this.phaseFrame == 0 && this.screenPhase == 0) this.highlightedOption = this.savedHighlightedOptions[this.currentScreen];

			if (this.panelNeedsRebuild == 1) {
				// The panel shows the entry at highlightedOption + firstOption. A nonzero firstOption
				// skips leading entries, and the caller shrinks count to match.
				buildTextPanel(table[this.highlightedOption + firstOption], VIEW_WIDTH, 0);
				this.panelPageStart = 0;
				this.panelNeedsRebuild = 0;
			}

			// optionCount is set on every call, so wrapping and drawPanel's arrows use the current
			// count.
			this.optionCount = count;

			if (this.screenPhase == 1) {
				// Bit 128 is back.
				if ((this.newlyPressedKeys & 128) != 0) {
					return -1;
				}

				if ((this.newlyPressedKeys & 0x8) != 0) {
					++this.highlightedOption;
					// The rebuild is not done here: updateScreen sees highlightedOption differ from
					// lastHighlightedOption and raises panelNeedsRebuild for the next frame.
					this.panelNeedsRebuild = 0;
				} else if ((this.newlyPressedKeys & 0x4) != 0) {
					--this.highlightedOption;
					this.panelNeedsRebuild = 0;
				} else if ((this.newlyPressedKeys & 0x2010) != 0) {
					return this.highlightedOption + firstOption;
				}

				// Wrap around the option list
				if (this.highlightedOption < 0) {
					this.highlightedOption = this.optionCount - 1;
				}

				if (this.highlightedOption == this.optionCount) {
					this.highlightedOption = 0;
				}
			}
		}

		return 128;
	}

	public void initMenuScreens(GameScreen screen) {
		this.savedHighlightedOptions = new int[26];
		this.panelImage = null;
		// readSaveRecord fills savedGame, which loadResources allocates before calling here.
		readSaveRecord();

		this.screenFlags = new int[26];

		// Skips 420 bytes of the resource, then reads one flag word for each of the 26 screen ids.
		// This must stay the same size as savedHighlightedOptions.
		InputStream stream = openResource("D0");

		skipBytes(stream, 420);
		readInts(stream, this.screenFlags, 0, 26);
		closeStream(stream);
	}

	/**
	 * Draws the icon for a language index into a 64 by 48 image reused across calls. Other indices
	 * keep the previous picture and only redraw the border.
	 */
	public void buildFlagIcon(int language) {
		int width = 64;
		int height = 48;
		if (this.flagIconImage == null) {
			this.flagIconImage = Image.createImage(width, height);
		}

		Graphics iconGraphics = this.flagIconImage.getGraphics();

		// Language 0: a blue field with white diagonal bands from the corners, narrower red bands
		// over them, then a white cross with a narrower red cross on top.
		if (language == 0) {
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
		} else if (language == 1) {
			// Language 1: blue, white and red vertical bands. The red fill is wider than the last
			// third, and the image bounds clip it.
			iconGraphics.setColor(0xFFFFFF);
			iconGraphics.fillRect(0, 0, width, height);
			iconGraphics.setColor(0x0000FF);
			iconGraphics.fillRect(0, 0, width / 3, height);
			iconGraphics.setColor(0xFF0000);
			iconGraphics.fillRect(width - width / 3, 0, width >> 1, height);
		} else if (language == 2) {
			// Language 2: black, red and yellow horizontal bands.
			iconGraphics.setColor(0xFF0000);
			iconGraphics.fillRect(0, 0, width, height);
			iconGraphics.setColor(0x000000);
			iconGraphics.fillRect(0, 0, width, height / 3);
			iconGraphics.setColor(0xFFFF00);
			iconGraphics.fillRect(0, height - height / 3, width, height / 3);
		} else if (language == 3) {
			// Language 3: yellow with red bands across the top and bottom quarters and a sprite at
			// a third of the width.
			iconGraphics.setColor(0xFFFF00);
			iconGraphics.fillRect(0, 0, width, height);
			iconGraphics.setColor(0xFF0000);
			iconGraphics.fillRect(0, 0, width, height >> 2);
			iconGraphics.fillRect(0, height - (height >> 2), width, height >> 2);
			drawSprite(width / 3, height >> 1, 0x20008, iconGraphics, this.bufferGraphics);
		} else if (language == 4) {
			// Language 4: green, white and red vertical bands.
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
		this.activeKeyMap = this.menuKeyMap;
		// Menus run at 55 ms per frame.
		this.minFrameTime = 55L;

		// After loading or a hide, animFrame is 0 and the screen restarts its entering phase.
		if (this.animFrame == 0) {
			this.phaseFrame = 0;
			this.screenPhase = 0;
		}

		// screenPhase is the phase and phaseFrame counts frames within it.
		if (this.screenPhase == 0) {
			if (this.phaseFrame == 0) {
				// Entering rebuilds the panel on its first frame.
				this.panelNeedsRebuild = 1;
			}

			// Flags are read again on each entering frame, in case currentScreen changed.
			this.currentScreenFlags = this.screenFlags[this.currentScreen];

			// Entering lasts two frames, or ends at frame 1 on a key press or when flag 32 is set.
			if ((this.phaseFrame > 1) || ((this.newlyPressedKeys != 0) && (this.phaseFrame != 0)) || (((this.currentScreenFlags & 32) != 0) && (this.phaseFrame == 1))) {
				// Keys pressed while entering are discarded.
				resetInput();
				this.screenPhase = 1;
				this.newlyPressedKeys = 0;
			}
		} else if (this.screenPhase == 2) {
			// Leaving finishes on the frame where phaseFrame is 1; a key or flag 64 forces that.
			if ((this.phaseFrame == 1) || (this.newlyPressedKeys != 0) || ((this.currentScreenFlags & 64) != 0)) {
				this.phaseFrame = 1;
				this.newlyPressedKeys = 0;
			}
		}

		// Flag 128 clips to all 320 rows, including the label strip; otherwise to the 297-row
		// view.
		int clipHeight = 320;
		if ((this.currentScreenFlags & 128) == 0) {
			clipHeight = VIEW_HEIGHT;
		}

		setClip(0, 0, VIEW_WIDTH, clipHeight);
		this.screenGraphics.setClip(0, 0, VIEW_WIDTH, clipHeight);
		// Flag 256 paints the current play state behind the panel; otherwise the view is filled
		// with black.
		if ((this.currentScreenFlags & 256) == 0) {
			this.screenGraphics.setColor(0);
			this.screenGraphics.fillRect(0, 0, VIEW_WIDTH, clipHeight);
		} else {
			paintState();
		}

		if (this.currentScreen == 3) {
			if (this.panelNeedsRebuild == 1) {
				// phaseFrame works as a step counter: one load per frame, then the move to screen
				// 4 at step 6. Step 2 does nothing.
				if (this.phaseFrame == 0) acquireSheet(0);
				else if (this.phaseFrame == 1) acquireSheet(3);
				else if (this.phaseFrame == 3) acquireSheet(1);
				else if (this.phaseFrame == 4) acquireSheet(2);
				else if (this.phaseFrame == 5) loadSong(0);
				else if (this.phaseFrame == 6) {
					this.nextScreen = 4;
					this.panelNeedsRebuild = 0;
				}
			}

			// Screen 3 shows the loading overlay while its steps run.
			this.showingLoadingScreen = 1;
		} else if (this.currentScreen == 4) {
			if (this.phaseFrame == 0 && this.screenPhase == 0) {
				// Screen 4 clears the labels and starts its timer.
				setSoftKeyLabels(null, null);
				this.waitStartTime = System.currentTimeMillis();
			}
			this.requestedMusic = 0;
			int spriteId = 0;

			if (this.screenPhase == 1) {
				if (this.phaseFrame <= 7) {
					// This equals phaseFrame, so frames 1 to 7 show sprites 1 to 7. Each refreshes
					// waitStartTime, so the 2-second wait starts after the last one.
					spriteId = 1 + this.phaseFrame - 1;
					this.waitStartTime = System.currentTimeMillis();
				} else if ((System.currentTimeMillis() - this.waitStartTime) > 2000L) {
					this.nextScreen = 5;
				}

				// Drawn only while active; after frame 7 sprite 0 is drawn.
				drawSprite(120, 160, spriteId, this.screenGraphics, this.bufferGraphics);
			}
		} else if (this.currentScreen == 5) {
			if (this.phaseFrame == 0 && this.screenPhase == 0) {
				setSoftKeyLabels(null, null);
				this.waitStartTime = System.currentTimeMillis();
			}
			this.requestedMusic = 0;

			// Screen 5 shows five parts of sheet 1 for 2 seconds.
			drawSprite(120, 57, 0x10000, this.screenGraphics, this.bufferGraphics);
			drawSprite(120, 85, 0x10001, this.screenGraphics, this.bufferGraphics);
			drawSprite(120, 186, 0x10002, this.screenGraphics, this.bufferGraphics);
			drawSprite(120, 219, 0x10003, this.screenGraphics, this.bufferGraphics);
			drawSprite(120, 229, 0x10004, this.screenGraphics, this.bufferGraphics);

			if ((System.currentTimeMillis() - this.waitStartTime) > 2000L) {
				this.nextScreen = 6;
			}
		} else if (this.currentScreen == 6) {
			if (this.phaseFrame == 0 && this.screenPhase == 0) {
				// Sheet 0, used by screen 4, is released on entry.
				releaseSheet(0);
			}
			if (this.phaseFrame == 1 && this.screenPhase == 1) {
				setSoftKeyLabels(getTextChars(1), null);
			}

			// The song from screen 5 is left to finish; once it stops, the request is cleared so
			// it does not start again.
			if (this.activePlayerState != Player.STARTED) {
				this.requestedMusic = -1;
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

			// Confirm moves on to screen 7.
			if ((this.newlyPressedKeys & 0x2010) != 0) {
				this.nextScreen = 7;
			}
		} else if ((this.currentScreen == 14) || (this.currentScreen == 1)) {
			// Starts from the choice stored in language.
			if (this.screenPhase == 0) this.highlightedOption = this.language;

			if (this.phaseFrame == 0) {
				// Screen 14 gets a back label. Screen 1 applies the browsed language at once, so
				// its texts preview that language.
				if (this.currentScreen == 14) setSoftKeyLabels(getTextChars(2), getTextChars(3));
				else {
					setLanguage(this.highlightedOption);
					setSoftKeyLabels(getTextChars(2), null);
				}

				// The icon serves as the panel.
				buildFlagIcon(this.highlightedOption);
				this.optionCount = 5;
				this.panelImage = this.flagIconImage;
				this.panelImageHeight = 48;
			}

			if (this.screenPhase == 1) {
				// An exact comparison: only bit 4 on its own moves back, and only bit 8 on its own
				// moves forward.
				if (this.newlyPressedKeys == 4) {
					--this.highlightedOption;
					if (this.highlightedOption < 0) this.highlightedOption = 4;

					// phaseFrame -1 becomes 0 after the increment, so the next frame redraws the
					// icon and labels.
					this.phaseFrame = -1;
				} else if (this.newlyPressedKeys == 8) {
					++this.highlightedOption;
					if (this.highlightedOption == 5) this.highlightedOption = 0;

					this.phaseFrame = -1;
				} else if ((this.newlyPressedKeys & 0x2010) != 0) {
					// Stored before writeSaveRecord so the choice is kept. Screen 14 returns to 10 and
					// screen 1 continues to 2.
					this.language = (byte) this.highlightedOption;
					writeSaveRecord();

					if (this.currentScreen == 14) this.nextScreen = 10;
					else this.nextScreen = 2;

					// Texts are loaded again in the chosen language.
					setLanguage(this.language);
				} else if ((this.currentScreen == 14) && ((this.newlyPressedKeys & 128) != 0)) {
					// Back on screen 14 returns to screen 10 without changing the language.
					this.nextScreen = 10;
				}
			}
		} else if ((this.currentScreen == 15) || (this.currentScreen == 2)) {
			if (this.phaseFrame == 0 && this.screenPhase == 0) {
				// Screens 15 and 2 ask whether to play sound.
				setSoftKeyLabels(getTextChars(5), getTextChars(6));
			}

			this.selectionResult = updateSelection(this.screenGraphics, getOptionTable(3), 0, getOptionTable(3).length);

			if ((this.screenPhase == 1) && ((this.newlyPressedKeys & 0x2090) != 0)) {
				// Back gives soundOn 0 and confirm gives 1. Either key leaves the screen.
				if ((this.newlyPressedKeys & 128) != 0) {
					this.soundOn = 0;
				} else {
					this.soundOn = 1;
				}

				// Screen 15 returns to 10, and screen 2 continues to 3.
				if (this.currentScreen == 15) this.nextScreen = 10;
				else this.nextScreen = 3;
			}
		} else if (this.currentScreen == 7) {
			// Screen 7 swaps loaded resources one step per frame before the main menu.
			if (this.panelNeedsRebuild == 1) {
				if (this.phaseFrame == 0) {
					this.requestedMusic = -1;
					releaseSheet(0);
					releaseSheet(1);
					releaseSheet(6);
				} else if (this.phaseFrame == 1) releaseSheet(3);
				else if (this.phaseFrame == 2) unloadSong(false);
				else if (this.phaseFrame == 3) acquireTextGroup(2);
				else if (this.phaseFrame == 4) acquireSheet(4);
				else if (this.phaseFrame == 5) loadSong(1);
				else if (this.phaseFrame == 6) {
					acquireSheet(2);
				} else if (this.phaseFrame == 7) {
					this.requestedMusic = 5;
				} else if (this.phaseFrame == 8) {
					this.panelNeedsRebuild = 0;
					this.nextScreen = 8;
				}
			}

			this.showingLoadingScreen = 1;
		} else if (this.currentScreen == 8) {
			if (this.phaseFrame == 0 && this.screenPhase == 0) {
				setSoftKeyLabels(getTextChars(2), null);
				// Screen 8 always opens at option 0.
				this.savedHighlightedOptions[this.currentScreen] = 0;
			}

			this.selectionResult = updateSelection(this.screenGraphics, getOptionTable(0), 0, getOptionTable(0).length);

			// Option 0 opens screen 9, 1 opens screen 10, 2 shows message 0x2000E on screen 16,
			// and 3 opens screen 12 with message 6, where confirming ends the application.
			if (this.selectionResult == 0) this.nextScreen = 9;
			else if (this.selectionResult == 1) this.nextScreen = 10;
			else if (this.selectionResult == 2) {
				// Fills &1 and &2 for message 0x2000E.
				textArguments[0] = new StringBuffer().append("BlackCitadel2");
				textArguments[1] = new StringBuffer().append("1.3.9");
				this.messageId = 0x2000E;
				this.nextScreen = 16;
			} else if (this.selectionResult == 3) {
				this.nextScreen = 12;
				this.screenAfterConfirm = -1;
				this.messageId = 6;
			}
		} else if (this.currentScreen == 9) {
			if (this.phaseFrame == 0 && this.screenPhase == 0) {
				setSoftKeyLabels(getTextChars(2), getTextChars(3));
			}

			int firstOption = 0;

			// When savedGame[0] is -1, option 0 is left out; returned indices still count from
			// the full table.
			if (this.savedGame[0] == -1) ++firstOption;

			this.selectionResult = updateSelection(this.screenGraphics, getOptionTable(1), firstOption, getOptionTable(1).length - firstOption);

			if (this.selectionResult == -1) {
				this.nextScreen = 8;
			} else if (this.selectionResult == 0) {
				// Option 0 restores the saved game and enters exploring.
				this.gameStartMode = 1;
				this.nextScreen = 18;
				this.nextState = 1;
			} else if (this.selectionResult == 1) {
				// Option 1 starts fresh; when a save exists, it asks for confirmation with message
				// 8 first.
				if (this.savedGame[0] == -1) {
					this.nextScreen = 18;
					this.gameStartMode = 0;
				} else {
					this.messageId = 8;
					this.nextScreen = 12;
					this.screenAfterConfirm = 18;
				}
				this.nextState = 1;
			} else if (this.selectionResult == 2) {
				// Option 2 enters stage mode (state 5) through screen 18.
				this.gameStartMode = 1;
				this.nextScreen = 18;
				this.nextState = 5;
			}
		} else if (this.currentScreen == 18) {
			// Screen 18 releases menu resources, one per frame, before play starts.
			this.requestedMusic = -1;
			this.currentState = -1;

			if (this.phaseFrame == 0) {
				setSoftKeyLabels(null, null);
			} else if (this.phaseFrame == 1) {
				releaseSheet(4);
			} else if (this.phaseFrame == 2) {
				releaseSheet(2);
			} else if (this.phaseFrame == 3) {
				unloadSong(false);
			} else if (this.phaseFrame == 4) {
				releaseTextGroup(2);
			} else if (this.phaseFrame > 5) {
				// nextState 5 comes from option 2 of screen 9 and resets the round instead of
				// starting a level.
				if (this.nextState != 5) {
					if (this.previousScreen == 12) {
						// Screen 12 sets confirmed to 1 on confirm, so arriving from it gives
						// gameStartMode 0.
						this.gameStartMode = 1 - this.confirmed;
					}
					startLevel();
				} else resetStages();

				// Mode 1 goes straight to play; a fresh start, which startLevel changed to 2,
				// shows intro screen 20.
				if (this.gameStartMode == 1) {
					this.nextScreen = 0;
				} else {
					this.nextScreen = 20;
				}
			}

			this.showingLoadingScreen = 1;
		} else if (this.currentScreen == 19) {
			// Screen 19 tears play down one step per frame and then returns to screen 7.
			this.showingLoadingScreen = 1;
			if (this.phaseFrame == 0) {
				setSoftKeyLabels(null, null);
				prepareUnload();
			}

			// A nonzero stagePhase means stage mode is running.
			if (this.stagePhase != 0) {
				if (runStageUnloadStep() == 0) this.nextScreen = 7;
			} else if (runLevelUnloadStep() == 0) {
				this.nextScreen = 7;
			}
		} else if ((this.currentScreen == 20) || (this.currentScreen == 21)) {
			// Screens 20 and 21 load during frames 0 to 3, then show paged text.
			if (this.phaseFrame < 4) {
				this.showingLoadingScreen = 1;
				if (this.phaseFrame == 0) {
					int slot = 5;
					if (this.currentScreen == 21) slot = 6;

					// Sheet 5 for screen 20, sheet 6 for screen 21.
					acquireSheet(slot);
				} else if (this.phaseFrame == 1) {
					acquireTextGroup(1);
					this.loadedTextGroup = 1;
				} else if (this.phaseFrame == 2) {
					if (this.currentScreen == 20) {
						this.messageId = 0x10000;
					} else {
						this.messageId = 0x10001;
					}
				} else if (this.phaseFrame == 3 && this.currentScreen == 21) {
					loadSong(0);
				}
			} else {
				if (this.phaseFrame == 4) {
					this.panelPageStart = 0;
					this.panelNextPageStart = 0;

					if (this.currentScreen == 20) {
						// Music 7 on screen 20, music 0 on screen 21.
						this.requestedMusic = 7;
					} else {
						this.requestedMusic = 0;
					}
				}

				this.showingLoadingScreen = 0;
				int topOffset = 0;
				if (this.currentScreen == 20) {
					topOffset = 56;
					// Screen 20 draws a header sprite, and the panel's height limit shrinks by 56
					// to fit under it.
					drawSprite(120, 28, 0x50000, this.screenGraphics, this.bufferGraphics);
				}

				if (this.panelNeedsRebuild == 1) {
					buildTextPanel(this.messageId, VIEW_WIDTH, VIEW_HEIGHT - topOffset);
					this.panelNeedsRebuild = 0;

					// Text 4 is the label while more pages follow, text 2 on the last page.
					if (this.panelNextPageStart != 0) {
						setSoftKeyLabels(getTextChars(4), null);
					} else {
						setSoftKeyLabels(getTextChars(2), null);
					}
				}

				if (((this.newlyPressedKeys & 0x2010) != 0)) {
					this.panelPageStart = this.panelNextPageStart;
					// More text pages follow
					if (this.panelPageStart != 0) {
						this.panelImage = null;
						this.panelNeedsRebuild = 1;
					} else {
						releaseTextGroup(1);
						if (this.currentScreen == 21) this.nextScreen = 22;
						else {
							// leaveState sets currentState to nextState, which startLevel set to
							// 1, and enterState then sets up exploring.
							leaveState();
							enterState();
							this.nextScreen = 0;
						}
					}
				}
			}
		} else if ((this.currentScreen == 12) || (this.currentScreen == 13)) {
			if (this.phaseFrame == 0 && this.screenPhase == 0) {
				setSoftKeyLabels(getTextChars(5), getTextChars(6));
				// Each entry resets confirmed.
				this.confirmed = 0;
			}

			// The song for message 9 plays only once.
			if (this.phaseFrame > 2 && this.messageId == 9 && this.activePlayerState != Player.STARTED) {
				this.requestedMusic = -1;
			}

			// count is 1, so this screen offers a single option: confirm or back.
			this.selectionResult = updateSelection(this.screenGraphics, getOptionTable(this.messageId), 0, 1);

			if (this.screenPhase == 1) {
				if (this.selectionResult == -1) {
					// Back returns to the screen that opened the confirmation.
					this.nextScreen = this.previousScreen;
					this.confirmed = 0;
				} else if (this.selectionResult == 0) {
					if (this.screenAfterConfirm == -1) {
						// screenAfterConfirm -1 comes only from option 3 of screen 8.
						this.app.state = 0;
					} else {
						this.nextScreen = this.screenAfterConfirm;
					}
					this.confirmed = 1;
				}
			}
		} else if (this.currentScreen == 10) {
			if (this.phaseFrame == 0 && this.screenPhase == 0) {
				setSoftKeyLabels(getTextChars(2), getTextChars(3));
			}

			// Screen 10: option 0 opens 11, option 1 opens language screen 14, back returns to 8.
			this.selectionResult = updateSelection(this.screenGraphics, getOptionTable(2), 0, getOptionTable(2).length);

			if (this.selectionResult == -1) {
				this.nextScreen = 8;
			} else if (this.selectionResult == 1) this.nextScreen = 14;
			else if (this.selectionResult == 0) this.nextScreen = 11;
		} else if (this.currentScreen == 11) {
			if ((this.phaseFrame == 0) && (this.screenPhase == 0)) setSoftKeyLabels(getTextChars(2), getTextChars(3));

			// Screen 11 shows one of two texts on screen 16.
			this.selectionResult = updateSelection(this.screenGraphics, getOptionTable(4), 0, getOptionTable(4).length);

			if (this.selectionResult == -1) this.nextScreen = 10;
			else if (this.selectionResult == 0) {
				this.messageId = 0x30000;
				this.nextScreen = 16;
			} else if (this.selectionResult == 1) {
				this.messageId = 0x30002;
				this.nextScreen = 16;
			}
		} else if ((this.currentScreen == 16) || (this.currentScreen == 17) || (this.currentScreen == 24)) {
			if ((this.phaseFrame == 0) && (this.screenPhase == 0)) {
				this.panelPageStart = 0;
				this.panelNextPageStart = 0;

				// Screen 24 saves and then turns into screen 17 directly by setting both currentScreen
				// and nextScreen, so no leaving phase runs.
				if (this.currentScreen == 24) {
					saveProgress();
					this.nextScreen = 17;
					this.currentScreen = 17;
					this.messageId = 17;
				} else {
					// Screens 16 and 17 read their texts from group 3.
					acquireTextGroup(3);
				}
			}

			// The song for message 13 plays only once.
			if ((this.messageId == 13) && (this.activePlayerState != Player.STARTED)) {
				this.requestedMusic = -1;
			}

			// Builds on first entry and again after each page change, which clears panelImage.
			if ((this.panelImage == null) || (this.panelNeedsRebuild == 1)) {
				buildTextPanel(this.messageId, 0xE6, 0x112);

				if (this.panelNextPageStart != 0) {
					setSoftKeyLabels(getTextChars(4), null);
				} else {
					setSoftKeyLabels(getTextChars(2), null);
				}

				this.panelNeedsRebuild = 0;
			}

			if ((this.screenPhase == 1) && ((this.newlyPressedKeys & 0x2010) != 0)) {
				this.panelPageStart = this.panelNextPageStart;

				if (this.panelPageStart != 0) this.panelImage = null;
				else {
					// Screen 17 returns to play, and screen 16 to the screen that opened it.
					if (this.currentScreen == 17) this.nextScreen = 0;
					else this.nextScreen = this.previousScreen;

					releaseTextGroup(3);
				}
			}
		} else if (this.currentScreen == 23) {
			if (this.phaseFrame == 0 && this.screenPhase == 0) {
				// Screen 23 shows the experience gained and waits for confirm.
				setSoftKeyLabels(null, null);
				this.panelPageStart = 0;
				this.panelNextPageStart = 0;
			} else if (this.phaseFrame == 2) {
				setSoftKeyLabels(getTextChars(2), null);
			} else if (this.phaseFrame > 2 && this.activePlayerState != Player.STARTED) {
				this.requestedMusic = -1;
			}

			if (this.panelImage == null) {
				this.textArguments[0] = new StringBuffer().append(this.experienceGained);
				buildTextPanel(12, 0xE6, 0x112);
			}
			if (((this.newlyPressedKeys & 0x2010) != 0)) {
				this.baseStats[1] += this.experienceGained;
				// Crossing baseStats[2] loads the next level's stats and shows text 13 on screen 17.
				// Otherwise play returns to the game.
				if (this.baseStats[1] > this.baseStats[2]) {
					loadLevelStats(this.baseStats[0] + 1);
					this.messageId = 13;
					this.nextScreen = 17;
				} else {
					this.nextScreen = 0;
				}
			}
		} else if (this.currentScreen == 22) {
			if (this.phaseFrame == 0) {
				// Screen 22 shows a picture, and confirm leads to screen 19, which tears down
				// play.
				setSoftKeyLabels(getTextChars(2), null);
			}

			drawSprite(120, 148, 0x60000, this.screenGraphics, this.bufferGraphics);

			if ((this.newlyPressedKeys & 0x2010) != 0) {
				this.nextScreen = 19;
			}
		}

		if ((this.currentScreenFlags & 256) == 0) {
			// Flag 2 draws a backdrop and two rows of border sprites at 72 and 225, tiled every 6
			// pixels with end caps.
			if ((this.currentScreenFlags & 2) != 0) {
				drawSprite(120, 148, 0x40000, this.screenGraphics, this.bufferGraphics);
				int topBorderY = 72;
				int bottomBorderY = topBorderY + 153;
				for (int borderX = 0; borderX < VIEW_WIDTH; borderX += 6) {
					drawSprite(borderX, topBorderY, 0x20004, this.screenGraphics, this.bufferGraphics);
					drawSprite(borderX, bottomBorderY, 0x20004, this.screenGraphics, this.bufferGraphics);
				}
				drawSprite(0, topBorderY, 0x20002, this.screenGraphics, this.bufferGraphics);
				drawSprite(0, bottomBorderY, 0x20002, this.screenGraphics, this.bufferGraphics);
				drawSprite(VIEW_WIDTH, topBorderY, 0x20003, this.screenGraphics, this.bufferGraphics);
				drawSprite(VIEW_WIDTH, bottomBorderY, 0x20003, this.screenGraphics, this.bufferGraphics);
				drawSprite(120, bottomBorderY, 0x20005, this.screenGraphics, this.bufferGraphics);
			}
			if ((this.currentScreenFlags & 1) != 0) {
				// Flag 1 adds a header sprite.
				drawSprite(120, 5, 0x20006, this.screenGraphics, this.bufferGraphics);
			}
		}

		drawPanel();

		// Switch to the next screen once the leaving phase is done
		if (this.screenPhase == 2 && this.phaseFrame == 1) {
			this.previousScreen = this.currentScreen;
			this.currentScreen = this.nextScreen;
			// phaseFrame -1 becomes 0 below, so the new screen starts at frame 0 of entering.
			this.phaseFrame = -1;
			this.screenPhase = 0;
			this.optionCount = 0;
			this.panelImage = null;
		}
		this.phaseFrame++;

		// Screen 0 hands control to play with a full clip, no panel, no labels and cleared input.
		if (this.currentScreen == 0) {
			this.screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			releasePanelImage();
			setSoftKeyLabels(null, null);
			this.phaseFrame = 0;
			this.softKeyLabelsPending = 1;
			resetInput();
		} else if (this.nextScreen != this.currentScreen) {
			// Leaving stores this screen's highlighted option and starts the leaving phase only
			// once.
			this.savedHighlightedOptions[this.currentScreen] = this.highlightedOption;
			if (this.screenPhase != 2) {
				this.screenPhase = 2;
				this.phaseFrame = 0;
			}
		} else if (this.highlightedOption != this.lastHighlightedOption) {
			this.lastHighlightedOption = this.highlightedOption;
			this.panelNeedsRebuild = 1;
		}
	}


	/**
	 * Sets level 0 stats, equipment index 1 in [11] and 0 in [12] to [16], clears [7], [8], [10]
	 * and [17] and all items, then recomputes the combat values.
	 */
	public void resetStatsAndItems() {
		loadLevelStats(0);

		baseStats[11] = 1;
		// baseStats[11..16] index the 6-entry attackTable and defenceTable in updateCombatStats, so
		// they must stay in 0..5.
		for (int i = 1; i < 6; ++i) baseStats[11 + i] = 0;

		baseStats[7] = 0;
		baseStats[8] = 0;
		baseStats[10] = 0;
		baseStats[17] = 0;

		clearItemCounts(1);
		updateCombatStats();
	}

	/**
	 * [7] comes from attackTable at [11], [8] from magicTable at [10], and [9] is the sum of
	 * defenceTable at [12] to [16]. With all indices 0, [9] is five times defenceTable[0].
	 */
	public void updateCombatStats() {
		baseStats[7] = attackTable[baseStats[11]];
		baseStats[8] = magicTable[baseStats[10]];
		int total = 0;
		for (int i = 1; i < 6; ++i) total += defenceTable[baseStats[11 + i]];
		baseStats[9] = total;
	}

	public void loadLevelStats(int level) {
		// levelStatsTable holds three ints per level, so level must be 0..9.
		baseStats[0] = level;

		// [3] and [5] are also written to stats, so the battle copy is refilled.
		baseStats[3] = stats[3] = levelStatsTable[(level * 3) + 1];
		baseStats[4] = levelStatsTable[(level * 3) + 1];
		baseStats[5] = stats[5] = levelStatsTable[(level * 3) + 2];
		baseStats[6] = levelStatsTable[(level * 3) + 2];

		baseStats[1] = 0;
		// [2] holds the experience needed for the next level.
		baseStats[2] = levelStatsTable[(level * 3) + 0];
	}

	// flags: &1 jitters the digits, &2 puts a sign sprite before positive values
	public int drawNumber(int x, int y, int val, int flags) {
		int jitter = 0;
		if ((flags & 0x01) != 0) {
			// nextInt() % 2 gives -1, 0 or 1.
			jitter = (random.nextInt() % 2);
		}

		if (val < 0) {
			// A negative value draws a minus sprite, advances 5 pixels, and then draws the digits
			// of its absolute value.
			drawSprite(x + jitter, y - jitter, 1966080, screenGraphics, bufferGraphics);
			x += 5;
			val = -val;
		} else if ((flags & 2) != 0 && val > 0) {
			drawSprite(x + jitter, y - jitter, 1966081, screenGraphics, bufferGraphics);
			x += 8;
		}

		int rest = val;
		// Five digit places from 10000 to 1. val >= div skips leading zeros, and 0 draws one
		// digit. 305 draws 3, 0 and 5 at x, x + 9 and x + 18 and returns x + 27.
		for (int div = 10000; div > 0; div /= 10) {
			int v = rest / div;
			rest %= div;

			if (val >= div || (div == 1 && val == 0)) {
				drawSprite(x + jitter, y - jitter, 1966082 + v, screenGraphics, bufferGraphics);
				x += 9;
			}

			// The jitter flips sign at each place, so the digits shake apart.
			jitter = -jitter;
		}

		return x;
	}

	/**
	 * Draws a filled box with a tiled 8-pixel border and returns the y below its bottom edge.
	 */
	public int drawFrame(int x, int y, int w, int h) {
		int i, j;

		// round the size up to whole 8-pixel tiles and keep it centred
		int fw = ((w + 7) / 8) * 8;
		// Width 220 rounds up to 224, and x moves 2 to the left to stay centred.
		x -= ((fw - w) >> 1);
		int fh = ((h + 7) / 8) * 8;
		y -= ((fh - h) >> 1);

		screenGraphics.setColor(184, 136, 0);
		screenGraphics.fillRect(x, y, fw, fh);

		// Top and bottom edges every 8 pixels.
		for (i = 0; i < fw; i += 8) {
			drawSprite(x + i, y, 2162691, screenGraphics, bufferGraphics);
			drawSprite(x + i, y + fh, 2162692, screenGraphics, bufferGraphics);
		}

		for (j = 0; j < fh; j += 8) {
			drawSprite(x, y + j, 2162689, screenGraphics, bufferGraphics);
			drawSprite(x + fw, y + j, 2162694, screenGraphics, bufferGraphics);
		}

		// After the loops, i and j equal the rounded width and height, so the corners go at the
		// far ends.
		drawSprite(x, y, 2162688, screenGraphics, bufferGraphics);
		drawSprite(x + i, y, 2162693, screenGraphics, bufferGraphics);
		drawSprite(x, y + j, 2162690, screenGraphics, bufferGraphics);
		drawSprite(x + i, y + j, 2162695, screenGraphics, bufferGraphics);

		return y + j + 8;
	}

	// selects the lowest enabled icon of icons and opens the menu
	public void openIconMenu(int icons) {
		this.enabledIcons = icons;
		selectedIcon = 1;

		while (0 == (selectedIcon & this.enabledIcons)) selectedIcon <<= 1;

		softKeyLabelsPending = 1;
		iconMenuOpen = 1;
		resetInput();
	}

	public void updateIconMenu() {
		if (softKeyLabelsPending == 1) {
			setSoftKeyLabels(getTextChars(2), getTextChars(3));
			softKeyLabelsPending = 0;
		}

		activeKeyMap = menuKeyMap;

		// Bit 1 moves to the next lower enabled icon, or wraps to 0x40, which updatePlay always
		// enables through 0x63.
		if (0 != (newlyPressedKeys & 1)) {
			if (0 != (selectedIcon - 1 & enabledIcons)) do {
				selectedIcon >>= 1;
			} while (0 == (selectedIcon & enabledIcons));
			else selectedIcon = 0x40;
		} else if (0 != (newlyPressedKeys & 2)) {
			// enabledIcons & ~(selectedIcon - 1) keeps the enabled bits at or above the selection;
			// a value above the selection means a higher icon exists. Enabled 0x63 with 0x02
			// selected gives 0x62 and moves to 0x20; otherwise the selection wraps to 1.
			if (selectedIcon < ((enabledIcons) & (~(selectedIcon - 1)))) do {
				selectedIcon <<= 1;
			} while (0 == (selectedIcon & enabledIcons));
			else selectedIcon = 1;
		} else if (0 != (newlyPressedKeys & (0x2000 | 0x0010))) {
			// 0x40 asks to quit with message 6, 0x20 to leave through screen 19, 0x04 to save
			// through screen 24; 0x01 opens status and 0x02 the inventory.
			if (selectedIcon == 0x40) {
				nextScreen = currentScreen = 13;
				screenAfterConfirm = -1;
				messageId = 6;
				previousScreen = 0;
			} else if (selectedIcon == 0x20) {
				nextScreen = currentScreen = 13;
				screenAfterConfirm = 19;
				messageId = 7;
				previousScreen = iconMenuOpen = 0;
			} else if (selectedIcon == 0x04) {
				nextScreen = currentScreen = 13;
				screenAfterConfirm = 24;
				messageId = 10;
				previousScreen = iconMenuOpen = 0;
			} else if (selectedIcon == 0x01) {
				nextState = 2;
				iconMenuOpen = 0;
			} else if (selectedIcon == 0x02) {
				nextState = 3;
				iconMenuOpen = 0;
			} else if (selectedIcon == 0x08) {
				// Icons 0x08 and 0x10 are a toggle: choosing one swaps it for the other in the
				// mask and sets soundOn.
				enabledIcons &= ~selectedIcon;
				selectedIcon = 0x10;
				soundIconBit = 0x10;
				enabledIcons |= selectedIcon;
				soundOn = 0;
			} else if (selectedIcon == 0x10) {
				enabledIcons &= ~selectedIcon;
				selectedIcon = 0x08;
				soundIconBit = 0x08;
				enabledIcons |= selectedIcon;
				soundOn = 1;
			}
		} else if (0 != (newlyPressedKeys & 0x0080)) iconMenuOpen = 0;

		// updatePlay skips refreshState while the menu is open, so the queue is advanced here.
		advanceKeyQueue();

		// Closing sets battle bit 4, so enemy timers skip the time spent in the menu.
		if (iconMenuOpen == 0) {
			softKeyLabelsPending = 1;
			battleFlags |= 4;
			resetInput();
		}
	}

	/**
	 * Draws the enabled icons among seven bits, 21 pixels apart from x 15, with a white box behind
	 * the selected one.
	 */
	public void drawIcons() {
		drawFrame(10, 271, 220, 16);

		int x = 15;
		for (int iconBit = 0x01, icon = 0; icon < 7; iconBit <<= 1, ++icon) {
			if (0 != (enabledIcons & iconBit)) {
				if (selectedIcon == iconBit) {
					screenGraphics.setColor(0xffffff);
					screenGraphics.fillRect(x + 0, 271 + 2, 12 + 4, 12 + 4);
					screenGraphics.setColor(0);
					screenGraphics.drawRect(x + 0 - 1, 271 + 2 - 1, 12 + 4 + 1, 12 + 4 + 1);
				}

				drawSprite(x, 271 + 16, 2097159 + icon, screenGraphics, bufferGraphics);
				x += 21;
			}
		}
	}

	// jitter 1 jitters the bars; atTop 1 draws the alternate set at the top of the screen
	public void drawStats(int jitter, int[] stats, int atTop) {
		int n;

		// nextInt() % 2 gives -1, 0 or 1.
		if (jitter == 1) jitter = (random.nextInt() % 2);

		int yoff = 271 + 26;
		// atTop draws at y 0 and uses the frames 8 ids later.
		if (atTop == 1) {
			yoff = 0;
			atTop = 8;
		} else atTop = 0;

		// At full value the bars are 69, 41 and 57 pixels; [3] of 50 out of 100 gives 34.
		n = stats[3] * 69 / stats[4];

		// the bar blinks once it is down to a fifth
		if ((stats[3] > (stats[4] / 5)) || ((animTick >> 2 & 1) == 0)) {
			drawSpriteLimited(120 - jitter, yoff + jitter, atTop + 1835013, screenGraphics, bufferGraphics, 0, 0, n, 5);
		}

		// The second bar is skipped when its maximum is 0.
		if (stats[6] != 0) {
			n = (stats[5] * 41) / stats[6];
			drawSpriteLimited(120 - jitter, yoff + jitter, atTop + 1835014, screenGraphics, bufferGraphics, 0, 0, n, 5);
		}

		// Five frame parts drawn over the bars.
		for (n = 0; n < 5; ++n) drawSprite(120 - jitter, yoff + jitter, atTop + 1835008 + n, screenGraphics, bufferGraphics);

		n = stats[1] * 57 / stats[2];
		drawSpriteLimited(120 - jitter, yoff + jitter, atTop + 1835015, screenGraphics, bufferGraphics, 0, 0, n, 1);
	}

	public void openMessagePanel(int textId, int icon) {
		messageIcon = icon;
		messageTextId = textId;
		panelPhase = 0;
		panelHeight = 0;
		messagePageStart = 0;
		messageNextPageStart = 0;
	}

	// slides the message panel in, waits for a key, then slides it out
	public int updateMessagePanel() {
		if (panelPhase == 0) {
			// Opening grows by 1 plus half of the remaining height: 47, 70, 82, 88, 91, 92, and
			// the next step passes 92, is clamped, and the panel is shown.
			panelHeight += 1 + ((92 - panelHeight) >> 1);
			if (panelHeight > 92) {
				panelHeight = 92;
				panelPhase = 1;
			}
			softKeyLabelsPending = 1;
		} else if (panelPhase == 1) {
			if (softKeyLabelsPending == 1) {
				setSoftKeyLabels(getTextChars(2), null);
				softKeyLabelsPending = 0;
			}

			if ((newlyPressedKeys & (0x10 | 0x2000)) != 0) {
				// A nonzero value left by paintMessagePanel is taken into messagePageStart, and the
				// panel stays open. Only a confirm with none pending starts closing it.
				if (0 != messageNextPageStart) {
					messagePageStart = messageNextPageStart;
				} else panelPhase = 2;
			}
		} else if (panelPhase == 2) {
			// Closing shrinks by 2 plus half the gap to 92, speeding up: 90, 87, 83, 77, 68, 54,
			// 33, 2, then 0.
			panelHeight -= 2 + ((92 - panelHeight) >> 1);
			if (panelHeight <= 0) {
				panelHeight = 0;
				panelPhase = 3;
				softKeyLabelsPending = 1;
			}
		}

		return panelPhase;
	}

	// draws the message panel with its icon; a negative icon is drawn right-aligned
	public void paintMessagePanel(Graphics g) {
		// The panel rises from the bottom of the view at 297 by panelHeight.
		int y = 271 + 26 - panelHeight;
		int x = 0;
		int icon;

		icon = messageIcon;
		if (icon != -1) {
			if (icon < 0) {
				icon = -icon;
				x = VIEW_WIDTH - getFrameWidth(icon);
			}

			drawSprite(x, y, icon, g, bufferGraphics);
		}

		// Alpha 0x7f blends the fill halfway over the scene.
		fillRows(0, y, VIEW_WIDTH, panelHeight, 0x7f00003f, g);
		g.setColor(0xfff400);
		drawSprite(0, y, 2228233, g, bufferGraphics);
		drawSprite(VIEW_WIDTH, y, 2228234, g, bufferGraphics);
		drawSprite(0, y + 92, 2228235, g, bufferGraphics);
		drawSprite(VIEW_WIDTH, y + 92, 2228236, g, bufferGraphics);
		g.drawRect(0, y, 239, panelHeight - 1);

		setFont(g, 0, 0, 0);

		// The text box is 220 wide and 70 high and starts at messagePageStart.
		setTextBox(23, 0xfff400, 0, 0, 220, 70, messagePageStart);

		// a negative message id makes the text shake
		int textId = messageTextId;
		if (textId < 0) {
			textId = -textId;
			y += (animFrame & 1);
		}

		// Flags 6 measure first, then draw centred and paged; anchor 20 is TOP | LEFT.
		drawWrappedText(getTextChars(textId), 10, y + 57 - 11, 20, 6);
		messageNextPageStart = getNextPageOffset();
	}

	public void updateItemBar() {
		activeKeyMap = menuKeyMap;

		if (softKeyLabelsPending == 1) {
			setSoftKeyLabels(null, getTextChars(3));
			softKeyLabelsPending = 0;
		}

		activeItem = 0;

		// Keys in 0xb0 close the item bar. Use keys are ignored while showingLoadingScreen is set.
		if ((newlyPressedKeys & 0xb0) == 0 && showingLoadingScreen == 0) {
			if (0 != (newlyPressedKeys & 1)) activeItem = 1;
			else if (0 != (newlyPressedKeys & 2)) activeItem = 2;

			if (activeItem != 0) {
				final int item = activeItem - 1;
				// displayStats holds current/max pairs at 3/4 and 5/6. Slot 0 restores half the max,
				// and slot 1 adds 40. The result is clamped to the max, and a use is only spent
				// when the value was below the max.
				if (0 < itemCounts[5 + item]) {
					// increase if below max and decrement counter
					if (displayStats[3 + (item << 1)] != displayStats[4 + (item << 1)]) {
						if (item == 0) displayStats[3] += displayStats[4] >> 1;
						else displayStats[5] += 40;

						if (displayStats[3 + (item << 1)] > displayStats[4 + (item << 1)]) displayStats[3 + (item << 1)] = displayStats[4 + (item << 1)];

						--itemCounts[5 + item];
					}
				}
			}

			// updatePlay does not call refreshState while the bar is open, so key state is read
			// here.
			updateKeyState();
		} else {
			softKeyLabelsPending = 1;
			activeItem = -1;
			resetInput();
			// Battle bit 4 moves enemy timers past the time spent in the bar.
			battleFlags |= 4;
		}
	}

	public void drawItemBar() {
		// The bar sits at y 135 and is 26 high; the grey box marks slot 1 at 0, slot 2 at 160, or
		// the middle when neither is used.
		final int barY = 81 + 54;

		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, barY, VIEW_WIDTH, 26);

		screenGraphics.setColor(0x7f7f7f);
		int boxX = 80;
		if (activeItem == 1) {
			boxX = 0;
		} else if (activeItem == 2) {
			boxX <<= 1;
		}

		screenGraphics.fillRect(boxX, barY, 80, 26);

		screenGraphics.setColor(0xffffff);
		screenGraphics.drawLine(0, barY, VIEW_WIDTH, barY);
		screenGraphics.drawLine(0, 160, VIEW_WIDTH, 160);

		drawSprite(3 + 1, barY + 2, 2031632, screenGraphics, bufferGraphics);
		drawSprite(3 + 1, barY + 2, 2031634, screenGraphics, bufferGraphics);
		drawNumber(26, barY + 3 + 15, itemCounts[5], 0);

		drawSprite(214, barY + 2, 2031632, screenGraphics, bufferGraphics);
		drawSprite(214, barY + 2, 2031633, screenGraphics, bufferGraphics);

		int xoff = 207;
		// Two-digit counts start 9 pixels further left.
		if (itemCounts[6] > 9) xoff -= 9;
		drawNumber(xoff, barY + 3 + 15, itemCounts[6], 0);
	}

	public void updatePlay() {
		if (iconMenuOpen == 1) {
			updateIconMenu();
		} else if (activeItem != -1) {
			updateItemBar();
		} else {
			// leaveState assigns currentState from nextState, so it must run before enterState for
			// the new state's setup to run.
			if (nextState != currentState) {
				resetInput();
				iconMenuOpen = 0;
				leaveState();
				enterState();
			}

			refreshState();

			if (currentScreen == 0 && showingLoadingScreen == 0) {
				if ((newlyPressedKeys & 0x80) != 0) {
					// Compared by reference: a label from getTextChars(7) opens the icon menu, and
					// one from getTextChars(0) requests the pause screen.
					if (rightSoftKeyLabel == getTextChars(7)) {
						soundIconBit = 0;
						openIconMenu(0x63 | saveIconBit | soundIconBit);
					} else if (rightSoftKeyLabel == getTextChars(0)) pauseRequested = 1;
				}

				// Bit 0x20 opens the item bar.
				if ((newlyPressedKeys & 0x20) != 0) {
					resetInput();
					activeItem = 0;
					softKeyLabelsPending = 1;
				}
			}
		}
	}

	/**
	 * Runs the setup of currentState.
	 */
	public void enterState() {
		if (currentState == 4) enterBattle();
		else if (currentState == 1) enterExplore();
		else if (currentState == 5) enterStageScreen();
		else if (currentState == 3) enterInventory();
		else if (currentState == 2) enterStatusScreen();
	}

	public void refreshState() {
		if (currentState == 4) nextState = updateBattle();
		else if (currentState == 1) nextState = updateExplore();
		else if (currentState == 5) nextState = updateStageScreen();
		else if (currentState == 3) nextState = updateInventory();
		else if (currentState == 2) nextState = updateStatusScreen();

		// Play reads the live key state rather than the queue.
		updateKeyState();
	}

	public void leaveState() {
		if (currentState == 4) computeScore();
		else if (currentState == 1) leaveExplore();
		else if (currentState == 5) leaveStageScreen();
		else if (currentState == 3) leaveInventory();
		else if (currentState == 2) leaveStatusScreen();
		currentState = nextState;
	}

	// paints the screen of the current state
	public void paintState() {
		if (currentState == 4) paintBattle();
		else if (currentState == 1) paintExplore();
		else if (currentState == 5) paintStageScreen();
		else if (currentState == 3) paintInventory();
		else if (currentState == 2) paintStatus();
	}

	public void saveProgress() {
		int movedCount = 0;
		int i;

		// Layout: baseStats is 18 ints at 10..81, and itemCounts is 42 bytes at 82..123. The
		// sections at 128, 384, 896, 1156 and 1412 hold at most 256 entries each. At most 16 moved
		// object positions fit, starting at 1925, 1941 and 1973.
		savedGame[0] = (byte)areaIndex;
		savedGame[1] = (byte)playerLevel;
		writeInt(playerMapX, savedGame, 2);
		writeInt(playerMapY, savedGame, 6);

		for (i = 0; i < 18; ++i) writeInt(baseStats[i], savedGame, 10 + (i << 2));

		for (i = 0; i < 42; ++i) savedGame[82 + i] = (byte)itemCounts[i];

		writeInt(areaObjectCount, savedGame, 124);
		// The flags, parameters and items of objects are copied only when objects exist.
		if (areaObjectCount != 0) {
			System.arraycopy(objectFlags, 0, savedGame, 128, areaObjectCount);

			for (i = 0; i < areaObjectCount; ++i) {
				writeShort(objectParameters[i], savedGame, 384 + (i << 1));

				// Only objects whose definition flags have 0x400 store their x and y, each with its
				// index.
				if ((objectDefinitions[objectTypes[i]][2] & 0x400) != 0) {
					savedGame[1925 + movedCount] = (byte)i;
					writeShort(objectX[i], savedGame, 1941 + 2 * movedCount);
					// Y positions start 32 bytes after the x positions, which is 16 shorts.
					writeShort(objectY[i], savedGame, 1941 + 32 + 2 * movedCount);
					++movedCount;
				}
			}
			System.arraycopy(objectItems, 0, savedGame, 896, areaObjectCount);
		}
		savedGame[1924] = (byte)movedCount;

		// Trigger flags and values, at most 256 of them.
		writeInt(triggerCount, savedGame, 1152);
		if (triggerCount != 0) {
			System.arraycopy(triggerFlags, 0, savedGame, 1156, triggerCount);

			for (i = 0; i < triggerCount; ++i) writeShort(triggerValues[i], savedGame, 1412 + (i << 1));
		}

		writeSaveRecord();
	}

	public void restoreProgress() {
		int i;

		// Position, stats and items are restored in every mode.
		playerMapX = readInt(savedGame, 2);
		playerMapY = readInt(savedGame, 6);
		for (i = 0; i < 18; ++i) baseStats[i] = readInt(savedGame, 10 + (i << 2));
		for (i = 0; i < 42; ++i) itemCounts[i] = savedGame[82 + i];

		// Stage mode restores only the player, since no level is loaded then.
		if (currentState != 5) {
			areaObjectCount = readInt(savedGame, 124);
			if (areaObjectCount != 0) {
				System.arraycopy(savedGame, 128, objectFlags, 0, areaObjectCount);
				for (i = 0; i < areaObjectCount; ++i) {
					objectParameters[i] = readShort(savedGame, 384 + (i << 1));
				}
				System.arraycopy(savedGame, 896, objectItems, 0, areaObjectCount);
			}

			int movedCount = savedGame[1924];
			if (movedCount != 0) {
				while (movedCount > 0) {
					--movedCount;
					// Indices are read as unsigned.
					i = savedGame[1925 + movedCount] + 256 & 0xff;

					objectX[i] = readShort(savedGame, 1941 + 2 * movedCount);
					objectY[i] = readShort(savedGame, 1941 + 32 + 2 * movedCount);
				}
			}

			triggerCount = readInt(savedGame, 1152);
			if (triggerCount != 0) {
				System.arraycopy(savedGame, 1156, triggerFlags, 0, triggerCount);

				for (i = 0; i < triggerCount; ++i) {
					triggerValues[i] = readShort(savedGame, 1412 + (i << 1));

					// Triggers of type 18 with flag 4 get flag 1 set and run again, so their state is
					// rebuilt after loading.
					if ((triggerTypes[i] + 256 & 0xff) == 18) {
						if ((triggerFlags[i] & 0x04) != 0) {
							triggerFlags[i] |= 1;
							// (i << 8) | 0x80 addresses trigger i in runTrigger.
							runTrigger((i << 8) | 0x80, 1);
						}
					}
				}
			}
		}
	}

	// 1 clears every item count, otherwise only those flagged for clearing
	public void clearItemCounts(int clearAll) {
		int i, j;

		for (i = 0, j = 1; i < 42; ++i, j += 2) {
			// itemTable holds pairs, and the odd entry of each pair carries the item's flags.
			if (clearAll == 1 || (0x04000000 & itemTable[j]) != 0) itemCounts[i] = 0;
		}
	}

	public void enterInventory() {
		softKeyLabelsPending = 1;
	}

	public int updateInventory() {
		if (softKeyLabelsPending == 1) {
			setSoftKeyLabels(getTextChars(1), getTextChars(7));
			softKeyLabelsPending = 0;
		}

		activeKeyMap = menuKeyMap;

		if ((newlyPressedKeys & 0x2000) != 0) {
			// Confirm leads to state 4 when flag 16 is clear, to 5 when stagePhase is set, and
			// otherwise to 1. Without confirm the state stays 3.
			if (0 == (battleFlags & 16)) return 4;
			else if (stagePhase != 0) return 5;
			return 1;
		}
		return 3;
	}

	public void leaveInventory() {
	}

	public void paintInventory() {
		int y, x, i, q;

		// The Graphics clip and the sprite clip both cover the 297-row view.
		setClip(0, 0, VIEW_WIDTH, 271 + 26);
		screenGraphics.setClip(0, 0, VIEW_WIDTH, 271 + 26);
		// The background is tiled with 32-pixel sprites.
		for (y = 0; y < 271 + 26; y += 32) for (x = 0; x < VIEW_WIDTH; x += 32) drawSprite(x, y, 2031666, screenGraphics, bufferGraphics);

		// Items 0 to 4 go in a column 22 pixels apart; the icon and count are drawn only when the
		// item is held.
		for (i = 0; i < 5; ++i) {
			drawSprite(3 + 1, 81 + i * 22, 2031632, screenGraphics, bufferGraphics);
			q = i + 0;

			if (itemCounts[q] != 0) {
				drawSprite(3 + 1, 81 + i * 22, 2031616 + q, screenGraphics, bufferGraphics);
				drawNumber(26, 81 + 15 + 1 + i * 22, itemCounts[q], 0);
			}
		}

		// Six equipment entries share one point, and each frame's pivot offsets its level sprite.
		for (i = 0; i < 6; ++i) {
			drawSprite(89, 81, 2031621 + i, screenGraphics, bufferGraphics);
			q = displayStats[11 + i];
			if (q != 0) {
				drawSprite(89 - getPivotX(2031621 + i), 81 - getPivotY(2031621 + i), 2031636 + i * 5 + (q - 1), screenGraphics, bufferGraphics);
			}

			// Draws q pips, one per level held in displayStats[11 + i].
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

		// The bars at the bottom come from displayStats.
		drawStats(0, displayStats, 0);
	}

	public void applyItem(int item) {
		// The count rises before the effect is applied.
		itemCounts[item]++;
		// item is doubled here, so the later range tests compare against doubled item numbers.
		item <<= 1;
		if (itemTable[1 + item] != -1) {
			int effect = itemTable[1 + item];
			// The amount comes from bits 8 to 15 and the stat index from the low byte.
			int amount = (effect >> 8) & 0xff;

			if ((effect & 0x1000000) != 0) {
				// 0x1000000 raises the stat to at least amount. 0x2000000 adds amount while the stat
				// is below 99, so it can pass 99 by up to amount - 1.
				if (displayStats[effect & 0xff] < amount) displayStats[effect & 0xff] = amount;
			} else if ((effect & 0x2000000) != 0) {
				if (displayStats[effect & 0xff] < 99) displayStats[effect & 0xff] += amount;
			}
		}

		messageId = -1;

		// Items 7 to 11 give code 20. Items 12, 18, 24, 30 and 36 give 19. Other items above 12
		// give 18. The first pickup of item 5 or 6 saves and gives 0x30001 once, guarded by bit 1
		// of helpShownFlags.
		if (item >= 7 << 1 && item <= 0xb << 1) messageId = 20;
		else if (item == 12 << 1 || item == 18 << 1 || item == 24 << 1 || item == 30 << 1 || item == 36 << 1) messageId = 19;
		else if (item > 12 << 1) messageId = 18;
		else if (item == 5 << 1 || item == 6 << 1) {
			if ((helpShownFlags & 1) == 0) {
				helpShownFlags |= 1;
				writeSaveRecord();
				messageId = 0x30001;
			}
		}

		if (messageId != -1) {
			// A message goes on screen 17 at once.
			nextScreen = currentScreen = 17;
		}
	}

	/**
	 * Items flagged 0x10000000 are used up. Returns the count after use, or -1 when none is held.
	 */
	public int consumeItem(int item) {
		if (itemCounts[item] != 0) {
			if (0 != (itemTable[1 + (item << 1)] & 0x10000000)) --itemCounts[item];
			return itemCounts[item];
		}
		return -1;
	}

	/**
	 * An item flagged 0x8000000 becomes item 5 once one is held, so a flagged item 7 that is
	 * already held gives item 5.
	 */
	public byte mapItem(byte item) {
		if (item == -1) return -1;

		int effect = itemTable[1 + (item << 1)];
		if (0 != (effect & 0x8000000)) {
			if (itemCounts[item] != 0) item = 5;
		}

		return item;
	}

	/**
	 * 16 makes enterBattle do a full reset.
	 */
	public void resetBattleFlags() {
		battleFlags = 16;
	}

	// This section of GameScreen keeps the unit table, the slot bookkeeping and the per-frame
	// unit updates, together with the drawing of each unit.
	//
	// A unit row holds: [0] type, [1] state, [2] health, [3] and [4] damage factors,
	// [5] and [6] coin values, [7] timer start, [8] timer length, [9] screen slot,
	// [10] damage or value shown, [11] forced damage, [12] type-specific counter,
	// [13] row of the unit that spawned it.


    /**
     * A full reset happens only when battleFlags has 0x10, which this method clears, so a later call
     * only sets bit 4. Both paths make displayStats the same array as stats.
     */
    public void enterBattle() {
        frameCounter = 0;
        if ((battleFlags & 0x10) != 0) {
            stageScore = 0L;
            comboGauge = baseStats[17];
            unitsToDefeat = 0;
            unitRowCount = 6;
            ammoCount = 0;
            experienceGained = 0;
            hitFrames = 0;
            healFrames = 0;
            shockFrames = 0;
            flashFlag = 0;
            frameTime = System.currentTimeMillis();
            int i = 0;
            // Slots and rows must be cleared before units are created, because allocateSlot only
            // takes null slots and the free-row scans look for state 10. unitRows needs 6 rows,
            // matching unitRowCount.
            do {
                slotUnits[i++] = null;
            } while (i < 6);
            battleFlags = 0;
            i = 0;
            do {
                unitRows[i][1] = 10;
            } while (++i < 6);
            i = 0;
            do {
                // Each non-empty slot creates a unit in the row with the same index.
                if (battleUnitTypes[i] != -1) {
                    initUnit(battleUnitTypes[i], i);
                    // Type 13 is left out of unitsToDefeat; it is counted when it turns into type 3.
                    if (battleUnitTypes[i] != 13) {
                        unitsToDefeat++;
                    }
                    // Meeting a type sets its bit, and the save is written right away.
                    unitTypesMet |= 1 << battleUnitTypes[i];
                }
            } while (++i < 6);
            writeSaveRecord();
            unitsDefeated = 0;
            updateCombatStats();
            // stats[8] from this copy is the base hit damage in updateUnits.
            System.arraycopy(baseStats, 0, stats, 0, 18);
            // The seed stays the same for the whole battle, so the background layout does not
            // change.
            backgroundSeed = (int) frameTime;
            bgSprite = battleBackgroundSheet;
            // acquireSheet receives the unshifted id; the shift afterwards moves it to the upper 16
            // bits.
            acquireSheet(bgSprite);
            bgSprite <<= 16;
            specialCount = 0;
            potionsAtBattleStart = itemCounts[5];
            currentCombo = 0;
            maxCombo = 0;
            attackCount = 0;
            hitCount = 0;
            enemyAttackCount = 0;
            type13DefeatCount = 0;
            scoredKillCount = 0;
        } else {
            battleFlags |= 4;
        }
        // Shared, not copied, so drawing reads the live battle values.
        displayStats = stats;
        // Music 2 and new labels on every entry.
        requestedMusic = 2;
        softKeyLabelsPending = 1;
    }

    // Picks a random free slot; after 60 failed tries the unit keeps its current slot.
    public int allocateSlot(int[] unit) {
        int tries = 0;
        int slot;
        do {
            if (++tries > 60) {
                slot = -1;
                break;
            }
            slot = Math.abs(random.nextInt() % 6);
        } while (slotUnits[slot] != null);
        // The kept slot is not written to slotUnits. With few free slots, 60 random tries can
        // miss one that exists.
        if (slot == -1) {
            return unit[9];
        }
        slotUnits[slot] = unit;
        return slot;
    }

    // Moves to the next free slot going round the 2x3 grid in a ring.
    public int nextFreeSlot(int[] unit) {
        int startSlot = unit[9];
        // The ring order runs along the top row and back along the bottom row.
        byte[] slotOrder = {0, 1, 2, 5, 4, 3};
        int idx = -1;
        // unit[9] must be a slot from 0 to 5 for this search to find it.
        do {
            idx++;
        } while (startSlot != slotOrder[idx]);
        // With every other slot taken, the search comes back round to the unit's own slot.
        do {
            if (++idx > 5) {
                idx = 0;
            }
        } while (slotUnits[slotOrder[idx]] != null && slotOrder[idx] != startSlot);
        slotUnits[slotOrder[idx]] = unit;
        return slotOrder[idx];
    }

    /**
     * Puts unit in targetSlot and the row found there in the unit's old slot. The loop keeps the
     * last row whose [9] matches, including freed rows that still point there.
     */
    public void swapSlot(int[] unit, int targetSlot) {
        int oldSlot = unit[9];
        int newSlot = targetSlot;
        int[] other = unit;
        for (int r = 0; r < unitRowCount; r++) {
            if (unitRows[r][9] == targetSlot) {
                other = unitRows[r];
            }
        }
        slotUnits[newSlot] = unit;
        slotUnits[oldSlot] = other;
        unit[9] = newSlot;
        other[9] = oldSlot;
    }

    public void initUnit(int subtype, int row) {
        final int unit[] = unitRows[row];
        short[] unitParams = unitTypeParams[subtype];
        unit[0] = subtype;
        // Types 14 and 15 start waiting (state 1) on a timer from param 5 and record their parent
        // row. Other types start spawning (state 0) with [8] counting frames.
        if (subtype == 14 || subtype == 15) {
            unit[1] = 1;
        } else {
            unit[1] = 0;
        }
        // [2] max health from param 0, [3] and [4] damage factors from params 2 and 3, [5] and [6]
        // attack damages from params 1 and 4.
        unit[2] = unitParams[0];
        unit[4] = unitParams[3];
        unit[3] = unitParams[2];
        unit[6] = unitParams[4];
        unit[5] = unitParams[1];
        if (subtype == 14 || subtype == 15) {
            unit[8] = unitParams[5];
            unit[7] = (int) frameTime;
        } else {
            unit[8] = 0;
        }
        unit[9] = allocateSlot(unit);
        unit[12] = 0;
        if (subtype == 14 || subtype == 15) {
            unit[13] = currentUnitRow;
        } else {
            unit[13] = -1;
        }
        unit[10] = 0;
        unit[11] = 0;
    }

    /**
     * Advances every unit by one frame. States here are: 0 spawning, 1 waiting on its timer, 2 and
     * 3 attacking, 4 waiting for the shared cooldown, 5 and 6 hit, 7 recoiling, 9 dying, 10 free
     * row, 12 after death, and 13 showing a heal. Branches request a new timer through restartTimer
     * and a relocation through move. The final state is written to [1] at the end.
     */
    public void updateUnits() {
        int timerBase = 0;
        short timerSpread = 0;
        int itemSlot = 0;
        // Rows run from last to first, so a row initialised during the loop at a lower index is
        // updated in the same call. currentUnitRow holds the current row so initUnit can record it
        // as the parent of type 14 and 15 units.
        for (int row = unitRowCount - 1; row >= 0; row--) {
            currentUnitRow = row;
            int unit[] = unitRows[row];
            if (unit != null) {
                int state = unit[1];
                int restartTimer = 0;
                // [7] holds frameTime truncated to int, and the subtraction is done in int, so the
                // difference stays correct across a wrap of the truncated clock as long as the
                // real gap fits in an int.
                long elapsed = (int) frameTime - unit[7];
                // 1: random slot, 2: next slot in the ring, 3: take the slot of itemSlot
                int move = 0;

                short[] subtypeParams = unitTypeParams[unit[0]];
                if (state == 0) {
                    // Spawning lasts 8 frames, then the unit waits on a timer.
                    unit[8]++;
                    if (unit[8] == 8) {
                        timerBase = subtypeParams[5];
                        timerSpread = subtypeParams[6];
                        restartTimer = 1;
                        state = 1;
                    }
                } else if (state != 5 && state != 6) {
                    if (state == 7) {
                        // Recoil with no health left leads to dying for exactly 1000 ms.
                        if (unit[2] <= 0) {
                            if (unit[0] == 13) {
                                type13DefeatCount++;
                                currentCombo = 0;
                            }
                            timerBase = 1000;
                            timerSpread = 1;
                            restartTimer = 1;
                            state = 9;
                            // The frame parity picks how drawUnit splits the dying sprite.
                            unit[10] = frameCounter & 1;
                        } else {
                            // Recoil ends with the timer, and most types then move to a random
                            // slot.
                            if (elapsed >= unit[8]) {
                                timerBase = subtypeParams[5];
                                timerSpread = subtypeParams[6];
                                restartTimer = 1;
                                state = 1;
                                move = 1;
                            }
                            // Types 7 and 8 stay where they are and restart their move counter.
                            if (unit[0] == 7 || unit[0] == 8) {
                                unit[12] = 0;
                                move = 0;
                            }
                            if (unit[0] == 10 && unit[12] > 3) {
                                unit[12] = 0;
                            }

                        }
                    } else if (state == 13) {
                        // Shows a heal until the timer ends.
                        if (elapsed >= unit[8]) {
                            timerBase = subtypeParams[5];
                            timerSpread = subtypeParams[6];
                            restartTimer = 1;
                            state = 1;
                        }

                    } else if (state == 2) {
                        // State 2, set by a type 15 child, turns into an attack on the next frame.
                        state = 3;
                    } else if (state == 3) {
                        // An attack lasts one frame; the unit then waits and, except types 1, 6
                        // and 7, moves.
                        timerBase = subtypeParams[5];
                        timerSpread = subtypeParams[6];
                        restartTimer = 1;
                        if (unit[0] != 1 && unit[0] != 6 && unit[0] != 7) {
                            move = 1;
                        }
                        if (unit[0] == 7 || unit[0] == 8) {
                            unit[12] = 0;
                        }

                        state = 1;
                    } else if (state == 4) {
                        // Waits until the shared effect time is over before waiting again.
                        if (frameTime - effectStart >= effectDuration) {
                            timerBase = subtypeParams[5];
                            timerSpread = subtypeParams[6];
                            restartTimer = 1;
                            move = 1;
                            state = 1;
                            if (unit[0] == 7 || unit[0] == 8) {
                                unit[12] = 0;
                            }

                        }
                    } else if (state == 1) {
                        // Any entry other than -1 in slotEffects for this slot is a hit.
                        // stats[8] is the base damage, scaled on the next update. For type
                        // 13, hitDelta ends at -7.
                        if (slotEffects[unit[9]] != -1) {
                            if (unit[0] == 13) {
                                hitDelta = -8;
                            }
                            state = 6;
                            unit[10] = stats[8];
                            hitDelta++;
                            hitCount++;
                            currentCombo++;

                        } else if (elapsed < unit[8]) {
                            // While the timer runs, type 7 steps round the ring every 300 ms in
                            // the first half.
                            if (unit[0] == 7) {
                                if (elapsed < unit[8] >> 1) {
                                    if (elapsed > 300 * unit[12]) {
                                        unit[12]++;
                                        move = 2;
                                    }
                                } else {
                                    unit[12] = 0;
                                }

                            }
                            // Type 8 jumps to random slots every 300 ms in the first half, then
                            // hides ([12] 20 hides it in drawUnit), then counts up.
                            if (unit[0] == 8) {
                                if (elapsed < (unit[8] >> 1)) {
                                    if (elapsed > 300 * unit[12]) {
                                        unit[12]++;
                                        move = 1;
                                    }
                                } else if (elapsed < (unit[8] - (unit[8] >> 2))) {
                                    unit[12] = 20;
                                } else {
                                    unit[12]++;
                                }

                            }
                            // Types 4 and 5 may jump once after half the timer, with a 1 in 6
                            // chance.
                            if ((unit[0] == 4 || unit[0] == 5) && elapsed > unit[8] >> 1 && unit[12] == 0) {
                                if (Math.abs(random.nextInt() % 6) == 0) {
                                    move = 1;
                                }
                                unit[12]++;
                            }

                        } else {
                            // Timer over: action 1, an attack, is the default, while type 13 only
                            // moves.
                            int action = 1;
                            if (unit[0] == 13) {
                                action = 0;
                            }
                            if (unit[0] == 4) {
                                int found = 0;
                                for (int k = 0; k < unitRowCount; k++) {
                                    if (unitRows[k][1] == 10 || unitRows[k][0] != 16) {
                                        continue;
                                    }
                                    found = 1;
                                    itemSlot = unitRows[k][9];
                                    action = 3;
                                    // The type 16 row is only marked free; its slot stays in
                                    // slotUnits because the swap below hands it to this unit.
                                    // If several are live, all are consumed and the last one's
                                    // slot is used. The heal is half of max health, capped at max,
                                    // and [10] keeps it for the state 13 number.
                                    unitRows[k][1] = 10;
                                    unit[10] = subtypeParams[0] >> 1;
                                    unit[2] += unit[10];
                                    if (unit[2] >= subtypeParams[0]) {
                                        unit[2] = subtypeParams[0];
                                    }

                                }

                                // Type 4 with no healer spawns a type 16 unit in a free row 1 time
                                // in 3, unless one is already live.
                                if (found == 0 && Math.abs(random.nextInt() % 3) == 0) {
                                    for (int k = 0; k < unitRowCount; k++) {
                                        if (unitRows[k][1] != 10 && unitRows[k][0] == 16) {
                                            found = 1;
                                        }
                                    }

                                    for (int k = 0; k < unitRowCount; k++) {
                                        if (unitRows[k][1] == 10 && found == 0) {
                                            initUnit(16, k);
                                            found = 1;
                                            action = 0;
                                        }
                                    }

                                }
                            }
                            // Type 5 heals a fixed 40 from a type 16; without one, it uses action
                            // 2 one time in 4.
                            if (unit[0] == 5) {
                                int found = 0;
                                for (int k = 0; k < unitRowCount; k++) {
                                    if (unitRows[k][1] == 10 || unitRows[k][0] != 16) {
                                        continue;
                                    }
                                    found = 1;
                                    itemSlot = unitRows[k][9];
                                    action = 3;
                                    unitRows[k][1] = 10;
                                    unit[10] = 40;
                                    unit[2] += unit[10];
                                    if (unit[2] >= subtypeParams[0]) {
                                        unit[2] = subtypeParams[0];
                                    }

                                }

                                if (found == 0 && Math.abs(random.nextInt() % 4) == 0) {
                                    action = 2;
                                }
                            }
                            if (unit[0] == 11 && Math.abs(random.nextInt() % 3) == 0) {
                                action = 2;
                            }
                            if (unit[0] == 14 || unit[0] == 15) {
                                action = 0;
                            }
                            if (unit[0] == 12) {
                                action = 2;
                            }
                            if (unit[0] == 16) {
                                action = -1;
                            }
                            if (unit[0] == 10 && unit[12] > 3) {
                                action = 4;
                            }
                            if (action == 0) {
                                move = 1;
                                timerBase = subtypeParams[5];
                                timerSpread = subtypeParams[6];
                                restartTimer = 1;
                            }
                            if (action == 1) {
                                state = 3;
                                hitFrames = 1;
                                incomingDamage += unit[5];
                                hitDelta--;
                                enemyAttackCount++;

                            }
                            if (action == 2) {
                                timerBase = 1000;
                                timerSpread = 1;
                                restartTimer = 1;
                                state = 4;
                                shockFrames = 1;
                                incomingDamage += unit[6];
                                centerEffect = 0;
                                hitDelta--;
                                enemyAttackCount++;

                            }
                            if (action == 3) {
                                move = 3;
                                timerBase = subtypeParams[5];
                                timerSpread = subtypeParams[6];
                                restartTimer = 1;
                            }
                            if (action == 4) {
                                state = 3;
                                hitFrames = 1;
                                incomingDamage += unit[5] >> 2;
                                hitDelta--;
                                enemyAttackCount++;

                            }
                        }
                    } else if (state == 9) {
                        if (elapsed >= unit[8]) {
                            // Kills and experience count only for types other than 13 to 16.
                            if (unit[0] != 13 && unit[0] != 14 && unit[0] != 15 && unit[0] != 16) {
                                unitsDefeated++;
                                experienceGained += subtypeParams[14];
                                scoredKillCount++;
                            }
                            state = 10;
                            if (unit[0] != 2 && unit[0] != 13) {
                                slotUnits[unit[9]] = null;
                            }
                            if (unit[0] == 2) {
                                timerBase = subtypeParams[5];
                                timerSpread = subtypeParams[6];
                                restartTimer = 1;
                                state = 12;
                            }
                            if (unit[0] == 13) {
                                state = 12;
                            }
                        }
                    } else if (state == 12) {
                        if (unit[0] == 2) {
                            if (elapsed > unit[8]) {
                                if (Math.abs(random.nextInt() % 6) == 0) {
                                    slotUnits[unit[9]] = null;
                                    // initUnit writes [1] = 0, but the local state is written back
                                    // at the end, so it is set to 0 as well. unitsDefeated-- undoes
                                    // the kill counted when this unit died.
                                    initUnit(2, row);
                                    state = 0;
                                    unitsDefeated--;
                                } else {
                                    timerBase = subtypeParams[5];
                                    timerSpread = subtypeParams[6];
                                    restartTimer = 1;
                                }
                            }
                        } else if (unit[0] == 13) {
                            // Type 13 becomes type 3 in the same row. Its slot is freed first so
                            // allocateSlot may pick any free slot, this one included. unitsToDefeat
                            // rises because enterBattle counts type 3 but not type 13.
                            slotUnits[unit[9]] = null;
                            initUnit(3, row);
                            state = 0;
                            unitsToDefeat++;
                        }

                    }
                } else {
                    if (unit[0] == 12 || unit[0] == 9) {
                        for (int k = 0; k < unitRowCount; k++) {
                            if (unitRows[k][13] == row && unitRows[k][1] != 10) {
                                unitRows[k][1] = 10;
                                slotUnits[unitRows[k][9]] = null;
                            }
                        }

                    }
                    if (unit[0] == 15 && unitRows[unit[13]][1] != 5) {
                        unitRows[unit[13]][1] = 2;
                        hitFrames = 1;
                        incomingDamage += unitRows[unit[13]][5];
                        enemyAttackCount++;
                    }
                    if (state == 6) {
                        timerBase = subtypeParams[12];
                        timerSpread = subtypeParams[13];
                        restartTimer = 1;
                        unit[10] = unit[10] * unit[4] >> 8;
                    } else {
                        timerBase = subtypeParams[9];
                        timerSpread = subtypeParams[10];
                        restartTimer = 1;
                        unit[10] = 1 + (unit[10] * unit[3] >> 8);
                    }
                    if (unit[11] != 0) {
                        unit[10] = unit[11];
                        unit[11] = 0;
                    }
                    stageScore += unit[10];
                    unit[2] -= unit[10];
                    state = 7;
                    if (unit[0] == 11) {
                        if (unit[12] == 0 && (unit[2] << 7) / subtypeParams[0] < 96) {
                            unit[12]++;
                            timerBase = subtypeParams[9] << 1;
                        }
                        if (unit[12] == 5 && (unit[2] << 7) / subtypeParams[0] < 32) {
                            unit[12]++;
                            timerBase = subtypeParams[9] << 1;
                        }
                    }
                }
                if (move == 1) {
                    int oldSlot = unit[9];
                    unit[9] = allocateSlot(unit);
                    state = 1;
                    if (oldSlot != unit[9]) {
                        slotUnits[oldSlot] = null;
                    }
                    if (unit[0] == 10) {
                        unit[12]++;
                        if (unit[12] > 3) {
                            timerBase = subtypeParams[5] >> 2;
                        }
                        if (unit[12] > 9) {
                            unit[12] = 0;
                        }

                    }
                    // Type 11 phases, advanced on each relocation. At 1 and 6 it fills free rows
                    // with type 5 units while unitsToDefeat is below 3. At 4 and 9 it removes every
                    // live type 5 unit. At 5 it waits for the 25% crossing in the hit branch. From
                    // 10 on nothing more happens.
                    if (unit[0] == 11 && unit[12] != 0) {
                        if (unit[12] == 1) {
                            unit[12]++;
                            for (int k = 0; k < unitRowCount; k++) {
                                if (unitRows[k][1] != 10 || unitsToDefeat >= 3) {
                                    continue;
                                }
                                initUnit(5, k);
                                unitsToDefeat++;
                            }

                        } else if (unit[12] < 4) {
                            unit[12]++;
                        } else if (unit[12] == 4) {
                            unit[12]++;
                            for (int k = 0; k < unitRowCount; k++) {
                                if (unitRows[k][1] == 10 || unitRows[k][0] != 5) {
                                    continue;
                                }
                                unitRows[k][1] = 10;
                                slotUnits[unitRows[k][9]] = null;
                                unitsToDefeat--;
                            }

                        } else if (unit[12] != 5) {
                            if (unit[12] == 6) {
                                unit[12]++;
                                for (int k = 0; k < unitRowCount; k++) {
                                    if (unitRows[k][1] != 10 || unitsToDefeat >= 3) {
                                        continue;
                                    }
                                    initUnit(5, k);
                                    unitsToDefeat++;
                                }

                            } else if (unit[12] < 9) {
                                unit[12]++;
                            } else if (unit[12] == 9) {
                                unit[12]++;
                                for (int k = 0; k < unitRowCount; k++) {
                                    if (unitRows[k][1] == 10 || unitRows[k][0] != 5) {
                                        continue;
                                    }
                                    unitRows[k][1] = 10;
                                    slotUnits[unitRows[k][9]] = null;
                                    unitsToDefeat--;
                                }

                            }
                        }
                    }
                    // `3 - unit[12] << 7` is (3 - [12]) << 7, so the limits are 96, 64, 32 and
                    // 0 out of 128. [12] climbs to 1, 2 and 3 as health drops below 75%, 50% and
                    // 25%, at most one step per relocation, and caps the type 15 children spawned
                    // below.
                    if (unit[0] == 12 && (unit[2] << 7) / subtypeParams[0] < (3 - unit[12] << 7) / 4) {
                        unit[12]++;
                    }
                    if (unit[0] == 9 || unit[0] == 12) {
                        int freeRow = -1;
                        int childCount = 0;
                        for (int k = 0; k < unitRowCount; k++) {
                            if (unitRows[k][13] == row && unitRows[k][1] != 10) {
                                childCount++;
                            }
                            if (unitRows[k][1] == 10) {
                                freeRow = k;
                            }
                        }

                        if (childCount != 3 && freeRow != -1) {
                            if (unit[0] == 9 && childCount == 0) {
                                initUnit(14, freeRow);
                            }
                            if (unit[0] == 12) {
                                for (int k = 0; k < unitRowCount; k++) {
                                    if (unitRows[k][1] == 10 && childCount < unit[12]) {
                                        initUnit(15, k);
                                        childCount++;
                                    }
                                }

                            }
                        }
                    }
                }
                if (move == 2) {
                    int oldSlot = unit[9];
                    unit[9] = nextFreeSlot(unit);
                    state = 1;
                    // nextFreeSlot returns oldSlot only when no other slot is free.
                    if (oldSlot != unit[9]) {
                        slotUnits[oldSlot] = null;
                    }
                }
                if (move == 3) {
                    int oldSlot = unit[9];
                    swapSlot(unit, itemSlot);
                    state = 13;
                    slotUnits[oldSlot] = null;
                }
                if (restartTimer == 1) {
                    unit[7] = (int) frameTime;
                    // New timer is timerBase minus 0 to timerSpread-1. For example, 2000 and 500
                    // give 1501 to 2000 ms. A timerSpread of 1 gives exactly timerBase, and 0
                    // would throw ArithmeticException.
                    unit[8] = timerBase - Math.abs(random.nextInt() % timerSpread);
                }
                unit[1] = state;
            }
        }
    }

    public void drawUnit(int unit[]) {
        int state = unit[1];
        if (state == 11 && (frameCounter & 1) == 0) {
            return;

        }
        if (state == 10 || state == 12) {
            if (unit[0] == 2) {
                int k = unit[9];
                drawSprite(slotX[k % 3] - getPivotX(589864), slotY[k / 3] - getPivotY(589864), 589864, screenGraphics, bufferGraphics);
            }
            return;
        }
        int slot = unit[9];

        int subtype = unit[0];
        int frame = ((frameCounter >> 2) + slot) % 4;
        int x = slotX[slot % 3];
        int y = slotY[slot / 3];
        if (state == 7) {
            x += random.nextInt() % 3;
            y += random.nextInt() % 3;
        } else if (state == 3) {
            x = slotX[1];
            y = slotY[2] - 41;
        }
        boolean showUnit = true;
        // While spawning, the unit is hidden until [8] reaches 4.
        if (state == 0 && unit[8] >> 1 < 2) {
            showUnit = false;
        }
        if (state == 9) {
            showUnit = false;
            int jitter = random.nextInt() & 3;

            // the dying unit is drawn as two halves drifting apart
            if ((unit[10] & 1) == 0) {
                drawSpriteLimited(x - (getFrameWidth(unitTypeSprites[subtype]) >> 2) + jitter, y, unitTypeSprites[subtype], screenGraphics, bufferGraphics, 0, 0, getFrameWidth(unitTypeSprites[subtype]), getFrameHeight(unitTypeSprites[subtype]) >> 1);
                drawSpriteLimited(x + (getFrameWidth(unitTypeSprites[subtype]) >> 2) - jitter, y + (getFrameHeight(unitTypeSprites[subtype]) >> 1), unitTypeSprites[subtype], screenGraphics, bufferGraphics, 0, getFrameHeight(unitTypeSprites[subtype]) >> 1, getFrameWidth(unitTypeSprites[subtype]), getFrameHeight(unitTypeSprites[subtype]) >> 1);
            } else {
                drawSpriteLimited(x, (y - (getFrameHeight(unitTypeSprites[subtype]) >> 2)) + jitter, unitTypeSprites[subtype], screenGraphics, bufferGraphics, 0, 0, getFrameWidth(unitTypeSprites[subtype]) >> 1, getFrameHeight(unitTypeSprites[subtype]));
                drawSpriteLimited(x + (getFrameWidth(unitTypeSprites[subtype]) >> 1), (y + (getFrameHeight(unitTypeSprites[subtype]) >> 2)) - jitter, unitTypeSprites[subtype], screenGraphics, bufferGraphics, getFrameWidth(unitTypeSprites[subtype]) >> 1, 0, getFrameWidth(unitTypeSprites[subtype]) >> 1, getFrameHeight(unitTypeSprites[subtype]));
            }
        }
        if (state == 7 || state == 6 || state == 0 || unit[0] == 16) {
            frame = 0;
        }
        if (unit[12] == 20) {
            showUnit = false;
        }
        if (showUnit) {
            drawSprite(x, y, unitTypeSprites[subtype] + frame, screenGraphics, bufferGraphics);
        }
        if (state == 0) {
            drawSprite(x, y, 0x1d0015 + (unit[8] >> 1), screenGraphics, bufferGraphics);
        }
        if (state == 7) {
            drawNumber(x, y, -unit[10], 1);
        }
        if (state == 13) {
            drawNumber(x, y, unit[10], 2);
        }
        if (state == 3) {
            drawSprite(x, y, 0x1d0001, screenGraphics, bufferGraphics);
        } else if (state == 6) {
            unit[8]++;
            int frameStep = unit[8] >> 2;

            if (frameStep >= 4) {
                frameStep = 3;
            }
            drawSprite(x, y, 0x1d0011 + frameStep, screenGraphics, bufferGraphics);
        }
        x -= 16;
        y += 10;
        short[] unitParams = unitTypeParams[unit[0]];
        int barWidth = (30 * unit[2]) / unitParams[0];
        if (unit[0] != 13 && unit[0] != 16 && unit[12] != 20) {
            if (state != 9) {

                if (barWidth == 0) {
                    barWidth = 1;
                }
                if (unit[0] != 14 && unit[0] != 15) {
                    screenGraphics.setColor(0xff0000);
                    screenGraphics.fillRect(x + 1, y + 1, barWidth, 4);
                }
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(x, y, 32, 4);
            }
            if (state == 1) {
                y += 4;
                int progress = (32 * ((int) frameTime - unit[7])) / unit[8];
                if (progress < 0) {
                    progress = 0;
                }
                if (unit[0] != 14 && unit[0] != 15) {
                    screenGraphics.setColor(0xffff00);
                    screenGraphics.fillRect(x, y, progress, 4);
                }
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(x, y, 32, 4);
            }
        }
    }


    public int updateBattle() {
        // Bit 4 of helpShownFlags makes this block run only once: records are saved and a move to
        // screen 17 is queued.
        if ((helpShownFlags & 4) == 0) {
            helpShownFlags |= 4;
            writeSaveRecord();
            messageId = 196610;
            nextScreen = 17;
            currentScreen = 17;
        }
        if (softKeyLabelsPending == 1) {
            setSoftKeyLabels(null, getTextChars(7));
            softKeyLabelsPending = 0;
        }
        hitDelta = 0;
        frameCounter++;
        this.minFrameTime = 66L;
        activeKeyMap = battleKeyMap;
        if (unitsDefeated != unitsToDefeat && stats[3] != 0) {
            hitSlot = -1;
            flashFlag = 0;
            long previousTime = this.frameTime;
            this.frameTime = System.currentTimeMillis();
            if (hitFrames != 0) {
                if (this.frameTime - effectStart >= effectDuration) {
                    hitFrames = 0;
                } else {
                    hitFrames++;
                }
                battleFlags |= 4;
            }
            // Shift or reset the enemies' timers after a pause
            if ((battleFlags & 0xc) != 0) {
                for (int n = 0; n < unitsToDefeat; n++) {
                    if ((battleFlags & 4) != 0) {
                        int[] enemy = unitRows[n];
                        enemy[7] = (int) (enemy[7] + (this.frameTime - previousTime));
                    } else {
                        unitRows[n][7] = (int) this.frameTime;
                    }
                }
                battleFlags &= ~0xc;
            }
            if (healFrames != 0) {
                if (this.frameTime - effectStart >= effectDuration) {
                    healFrames = 0;
                } else {
                    healFrames++;
                }
                for (int n = 0; n < unitsToDefeat; n++) {
                    int[] enemy = unitRows[n];
                    enemy[7] = (int) (enemy[7] + (this.frameTime - previousTime));
                }
            }
            if (shockFrames != 0) {
                if (this.frameTime - effectStart >= effectDuration) {
                    shockFrames = 0;
                } else {
                    shockFrames++;
                }
                for (int n = 0; n < unitsToDefeat; n++) {
                    int[] enemy = unitRows[n];
                    enemy[7] = (int) (enemy[7] + (this.frameTime - previousTime));
                }
            }
            if (centerEffect != -1) {
                centerEffect++;
                if (centerEffect >= 4) {
                    centerEffect = -1;
                }
            }
            if ((battleFlags & 2) != 0) {
                // Special attack in progress: hits every enemy on every other frame
                if ((frameCounter & 1) != 0) {
                    int state = 7;
                    specialHits--;
                    if (specialHits == 0) {
                        state = 5;
                    }
                    for (int n = 0; n < unitRowCount; n++) {
                        int[] enemy = unitRows[n];
                        if (enemy[1] != 10 && enemy[1] != 12 && enemy[0] != 13) {
                            enemy[1] = state;
                            enemy[11] += stats[7] * enemy[3] >> 8 >> 1;
                            enemy[10] = enemy[11];
                            enemy[7] = (int) this.frameTime;
                            enemy[8] = 1;
                        }
                    }
                    hitSlot = Math.abs(random.nextInt() % 6);
                    flashFlag = 1;
                }
                if (specialHits == 0) {
                    specialCount++;
                    stats[5] += stats[6] * 25 >> 8;
                    if (stats[5] > stats[6]) {
                        stats[5] = stats[6];
                    }
                    battleFlags &= ~2;
                }
            } else if (hitFrames == 0 && shockFrames == 0 && healFrames == 0) {
                incomingDamage = 0;
                for (int n = 0; n < 6; n++) {
                    if (slotEffects[n] != -1) {
                        slotEffects[n]++;
                        if (slotEffects[n] >= 4) {
                            slotEffects[n] = -1;
                            if (slotUnits[n] == null) {
                                currentCombo = 0;
                                hitDelta--;
                            }
                        }
                    }
                }
                updateUnits();
                if ((battleFlags & 1) != 0 && 10 > stats[5]) {
                    battleFlags ^= 1;
                }
                if (hitFrames == 0 && shockFrames == 0) {
                    if (newlyPressedKeys == 28672) {
                        battleFlags ^= 1;
                    } else if (newlyPressedKeys >= 4096 && newlyPressedKeys <= 24576) {
                        attackCount++;
                        int slot = newlyPressedKeys - 4096 >> 12;
                        int[] target = slotUnits[slot];
                        if ((battleFlags & 1) != 0) {
                            if (slotEffects[slot] == -1) {
                                stats[5] -= 10;
                                slotEffects[slot]++;
                            }
                        } else if (target != null) {
                            if (target[1] != 1 && target[1] != 13) {
                                currentCombo = 0;
                                slot = -1;
                            } else if (target[0] == 16) {
                                target[1] = 10;
                                slotUnits[target[9]] = null;
                                healFrames = 1;
                                stats[3] += stats[4] >> 1;
                                if (stats[3] > stats[4]) {
                                    stats[3] = stats[4];
                                }
                                effectStart = this.frameTime;
                                effectDuration = 300L;
                            } else {
                                if (target[0] == 13) {
                                    hitDelta = -8;
                                }
                                flashFlag = 1;
                                target[8] = 0;
                                target[1] = 5 + (battleFlags & 1);
                                target[10] = stats[7 + (battleFlags & 1)];
                                hitDelta++;
                                hitCount++;
                                currentCombo++;
                            }
                        } else {
                            hitDelta--;
                        }
                        hitSlot = slot;
                    } else if (newlyPressedKeys == 36864 && comboGauge >= 4) {
                        battleFlags |= 2;
                        specialHits = 12;
                        if (comboGauge != 8) {
                            specialHits >>= 1;
                        }
                        comboGauge = 0;
                        attackCount++;
                        hitCount++;
                        currentCombo++;
                    }
                    if (currentCombo > maxCombo) {
                        maxCombo = currentCombo;
                    }
                    // Regenerate one point of energy every two seconds
                    if (this.frameTime - lastRegenTime > 2000L) {
                        stats[5]++;
                        if (stats[5] > stats[6]) {
                            stats[5] = stats[6];
                        }
                        lastRegenTime = System.currentTimeMillis();
                    }
                } else {
                    currentCombo = 0;
                    incomingDamage -= incomingDamage * stats[9] >> 8;
                    if (incomingDamage < 0) {
                        incomingDamage = 0;
                    }
                    stats[3] -= incomingDamage;
                    if (stats[3] < 0) {
                        stats[3] = 0;
                    }
                    effectStart = this.frameTime;
                    effectDuration = 300L;
                }
                if ((battleFlags & 2) == 0) {
                    comboGauge += hitDelta;
                    if (comboGauge < 0) {
                        comboGauge = 0;
                    }
                    if (comboGauge > 8) {
                        comboGauge = 8;
                    }
                }
            }
            if (newlyPressedKeys == 128) {
                battleFlags |= 4;
            }
            return 4;
        }
        // Bit 0x10 marks the battle as over; computeScore, paintBattle and updateStatusScreen all
        // read it.
        battleFlags |= 0x10;
        if (stagePhase != 0) {
            return 5;
        }
        if (stats[3] == 0) {
            requestedMusic = 8;
            messageId = 9;
            nextScreen = 13;
            currentScreen = 13;
            previousScreen = 19;
            screenAfterConfirm = 0;
            gameStartMode = 1;
            startLevel();
        } else if (stats[0] != 9) {
            requestedMusic = 6;
            nextScreen = 23;
            currentScreen = 23;
        }
        return 1;
    }

    public void paintBattle() {
        setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        int color = 4144959;
        if (hitFrames != 1 && shockFrames != 1) {
            if (flashFlag != 0) {
                color = 16777215;
            }
        } else {
            color = 16711680;
        }
        if (color == 4144959) {
            bgRandom.setSeed(backgroundSeed);
            for (int y = 0; y < VIEW_HEIGHT; y += 32) {
                for (int x = 0; x < VIEW_WIDTH; x += 32) {
                    drawSprite(x, y, bgSprite + 2, screenGraphics, bufferGraphics);
                }
            }
            for (int n = 0; n < 10; n++) {
                drawSprite(Math.abs(bgRandom.nextInt() % VIEW_WIDTH), Math.abs(bgRandom.nextInt() % VIEW_HEIGHT), bgSprite + 3, screenGraphics, bufferGraphics);
                drawSprite(Math.abs(bgRandom.nextInt() % VIEW_WIDTH), Math.abs(bgRandom.nextInt() % VIEW_HEIGHT), bgSprite + 4, screenGraphics, bufferGraphics);
            }
            drawSprite(0, 0, bgSprite + 0, screenGraphics, bufferGraphics);
            drawSprite(VIEW_WIDTH, 0, bgSprite + 1, screenGraphics, bufferGraphics);
        } else {
            screenGraphics.setColor(color);
            screenGraphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        }
        for (int n = 0; n < 6; n++) {
            drawSprite(slotX[n % 3], slotY[n / 3], 1900546, screenGraphics, bufferGraphics);
        }
        for (int n = 0; n < 6; n++) {
            if (slotUnits[n] != null) {
                drawUnit(slotUnits[n]);
            }
        }
        int playerX = slotX[1];
        int playerY = slotY[2];
        drawSprite(playerX, playerY, playerFrames[5] + (frameCounter >> 2) % 4, screenGraphics, bufferGraphics);
        if (hitFrames != 0 || shockFrames != 0) {
            drawNumber(playerX, playerY, -incomingDamage, 1);
        }
        if (healFrames != 0) {
            drawNumber(playerX, playerY, stats[4] >> 1, 2);
        }
        if ((battleFlags & 0x10) == 0) {
            if (hitSlot != -1 && battleFlags != 1) {
                drawSprite(slotX[hitSlot % 3] - random.nextInt() % 14, slotY[hitSlot / 3] - Math.abs(random.nextInt() % 29), 1900544, screenGraphics, bufferGraphics);
            }
            for (int n = 0; n < 6; n++) {
                if (slotEffects[n] != -1) {
                    drawSprite(slotX[n % 3], slotY[n / 3], 1900561 + slotEffects[n], screenGraphics, bufferGraphics);
                }
            }
            if (centerEffect != -1) {
                drawSprite(playerX, playerY, 1900561 + centerEffect, screenGraphics, bufferGraphics);
            }
        }
        drawSprite(VIEW_WIDTH, VIEW_HEIGHT, 1900550, screenGraphics, bufferGraphics);
        for (int n = 0; n < comboGauge; n++) {
            drawSprite(VIEW_WIDTH, VIEW_HEIGHT, 1900551 + n, screenGraphics, bufferGraphics);
        }
        // Blink the special attack indicator once the gauge is half full
        if (comboGauge >= 4 && (frameCounter & 1) == 1) {
            int sprite = 1900559;
            if (comboGauge == 8) {
                sprite++;
            }
            drawSprite(VIEW_WIDTH, VIEW_HEIGHT, sprite, screenGraphics, bufferGraphics);
        }
        drawStats(0, stats, 0);
        drawSprite(0, VIEW_HEIGHT, 1900547, screenGraphics, bufferGraphics);
        drawSprite(0, VIEW_HEIGHT, 1900548 + (battleFlags & 1), screenGraphics, bufferGraphics);
    }

    public void computeScore() {
        if ((battleFlags & 0x10) != 0) {
            if (stats[3] != 0) {
                int penalty = 0;
                stageScore += stats[3];
                stageScore += 20 * maxCombo;
                stageScore += 10 * (hitCount * 100) / attackCount;
                stageScore += 100 * scoredKillCount;
                stageScore -= 5 * enemyAttackCount;
                // Any difference between potionsAtBattleStart and itemCounts[5] costs 5%.
                potionsAtBattleStart -= itemCounts[5];
                if (specialCount != 0) {
                    penalty += 10;
                }
                if (potionsAtBattleStart != 0) {
                    penalty += 5;
                }
                // Worked example: 50 + 20*5 + 750 + 100*1 - 5*20 = 900; having used a special
                // gives 900*90/100 = 810, and a defeated type 13 unit halves that to 405.
                stageScore *= 100 - penalty;
                stageScore /= 100L;
                if (type13DefeatCount != 0) {
                    stageScore >>= 1;
                }
                // A large enemyAttackCount can push the total below zero, so it is floored at 0.
                if (stageScore < 0L) {
                    stageScore = 0L;
                }
            } else {
                stageScore = 0L;
            }
            baseStats[3] = stats[3];
            baseStats[5] = stats[5];
            baseStats[17] = comboGauge;
        }
    }

    public void resetStages() {
        stagePhase = 0;
        stageIndex = 0;
        totalScore = 0;
        stageScore = 0L;
        resetBattleFlags();
    }

    public void enterStageScreen() {
        displayStats = baseStats;
        softKeyLabelsPending = 1;
        saveIconBit = 0;
        loadStep = 0;
        animTick = 0;
    }

    public int updateStageScreen() {
        int result = 5;
        activeKeyMap = menuKeyMap;
        requestedMusic = 3;
        if (softKeyLabelsPending == 1) {
            setSoftKeyLabels(getTextChars(2), getTextChars(7));
            softKeyLabelsPending = 0;
        }
        // Phase 0 loads one piece per frame and uses stageIndex as its sub-step. showingLoadingScreen
        // shows the loading screen during the steps.
        if (stagePhase == 0) {
            if (stageIndex == 0) {
                showingLoadingScreen = 1;
                acquireTextGroup(4);
                bgSprite = 26;
                loadStep = 0;
                stageIndex++;
            } else if (stageIndex == 1) {
                showingLoadingScreen = 1;
                if (savedGame[0] == -1) {
                    resetStatsAndItems();
                } else {
                    restoreProgress();
                }
                // Each visit starts with stats[3] refilled to baseStats[4].
                baseStats[3] = stats[3] = baseStats[4];
                stageIndex++;
            } else if (stageIndex == 2) {
                showingLoadingScreen = 1;
                if (loadStep != preloadList.length) {
                    acquireSheet(preloadList[loadStep++]);
                } else {
                    loadStep = 0;
                    stageIndex++;
                }
            } else if (stageIndex == 3) {
                stageIndex = 0;
                stagePageStart = 0;
                stagePhase = 1;
            }
        } else if (stagePhase == 1) {
            // Either key bit in 0x2010 advances. stageNextPageStart is set by getNextPageOffset in
            // paintStageScreen.
            if ((newlyPressedKeys & 0x2010) != 0) {
                stagePageStart = stageNextPageStart;
                if (stagePageStart == 0) {
                    stagePhase = 2;
                }
            }
        } else if (stagePhase == 2) {
            stagePhase = fillStageSlots(battleUnitTypes);
        } else if (stagePhase == 3) {
            if ((newlyPressedKeys & 0x2010) != 0) {
                playerFrames = playerFrameSets[1];
                stagePhase = 4;
            }
        } else if (stagePhase == 4) {
            showingLoadingScreen = 1;
            if (battleUnitTypes[loadStep] != -1) {
                // The upper 16 bits of a unitTypeSprites entry select the sprite sheet to load; empty
                // slots load nothing.
                acquireSheet(unitTypeSprites[battleUnitTypes[loadStep]] >> 16);
            }
            loadStep++;
            if (loadStep == 6) {
                loadStep = 0;
                stagePhase = 5;
                battleFlags = 16;
                result = 4;
            }
        } else {
            if (stagePhase == 5) {
                showingLoadingScreen = 1;
                hitSlot = 0;
                // hitSlot doubles as the loop counter for sheets 10..22; the battle resets it to
                // -1 on its next running frame.
                while (hitSlot < 13) {
                    releaseSheet(10 + hitSlot);
                    hitSlot++;
                }
                totalScore = (int) (totalScore + stageScore);
                stagePhase = 6;
                return result;
            }
            if (stagePhase == 6) {
                if (loadStep == 0) {
                    if (stats[3] != 0) {
                        requestedMusic = 6;
                    } else {
                        requestedMusic = 8;
                    }
                    if (animTick > 2 && activePlayerState != Player.STARTED) {
                        requestedMusic = 3;
                        loadStep++;
                    }
                }
                if ((newlyPressedKeys & 0x2010) != 0) {
                    if (highScore < totalScore) {
                        highScore = totalScore;
                        writeSaveRecord();
                    }
                    loadStep = 0;
                    if (stats[3] != 0) {
                        stageIndex++;
                        stagePhase = 2;
                    } else {
                        stagePhase = 9;
                    }
                }
            } else if (stagePhase == 7) {
                if ((newlyPressedKeys & 0x2010) != 0) {
                    stagePhase = 10;
                }
            } else if (stagePhase == 8) {
                if ((newlyPressedKeys & 0x2010) != 0) {
                    if (stageIndex / stageTable.length != 9) {
                        stagePhase = 7;
                    } else {
                        stagePhase = 10;
                    }
                }
            } else if (stagePhase == 9) {
                if ((newlyPressedKeys & 0x2010) != 0) {
                    stagePhase = 10;
                }
            } else if (stagePhase == 10) {
                nextScreen = 19;
                currentScreen = 19;
                stageIndex = 0;
            }
        }
        return result;
    }

    /**
     * Runs one unload step per call. It returns -1 while steps remain and 0 once done, leaving
     * stagePhase and loadStep at 0.
     */
    public int runStageUnloadStep() {
        if (loadStep == 0) {
            releaseTextGroup(4);
        } else if (loadStep == 1) {
            releaseAllSheets();
        } else if (loadStep == 2) {
            unloadSong(false);
        } else if (loadStep == 3) {
            stagePhase = 0;
            loadStep = 0;
            return 0;
        }
        loadStep++;
        return -1;
    }

    public void leaveStageScreen() {}

    public void paintStageScreen() {
        setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setColor(7563520);
        screenGraphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        int panelHeight = drawFrame(10, 4, 220, 23);
        int margin = VIEW_HEIGHT - panelHeight >> 1;
        setFont(screenGraphics, 0, 0, 0);
        setTextBox(23, 0, -1, 0, 232, margin << 1, 0);
        char[] message;
        if (stagePhase != 1 && stagePhase < 6) {
            // textArguments must be filled before getTextChars formats the message; the stage number
            // is shown 1-based.
            textArguments[0] = new StringBuffer().append(stageIndex + 1);
            message = getTextChars(262145);
        } else {
            message = getTextChars(28);
        }
        drawWrappedText(message, 120, 10, 17, 1);
        int textFlags = 0;
        if (stagePhase == 1) {
            setTextBox(23, 0, -1, 0, 232, margin, stagePageStart);
            message = getTextChars(262144);
            textFlags = 4;
        } else if (stagePhase == 3) {
            textArguments[0] = new StringBuffer().append(totalScore);
            textArguments[1] = new StringBuffer().append(highScore);
            message = getTextChars(262150);
        } else if (stagePhase == 7) {
            message = getTextChars(262148);
        } else if (stagePhase == 8) {
            message = getTextChars(262146);
        } else if (stagePhase == 9) {
            message = getTextChars(262147);
        } else if (stagePhase == 6) {
            textArguments[0] = new StringBuffer().append(stageScore);
            textArguments[1] = new StringBuffer().append(totalScore);
            message = getTextChars(262149);
        }
        if (message != null) {
            drawWrappedText(message, 120, panelHeight + margin, 17, textFlags | 2);
            stageNextPageStart = getNextPageOffset();
        }
    }

    public int fillStageSlots(int[] slots) {
        int world = stageIndex / stageTable.length;
        int mask = 1 << world | 1 << world + 1;
        if (world == 9) {
            return 8;
        }
        if ((unitTypesMet & mask) != mask) {
            return 8;
        }
        int row = stageIndex % stageTable.length;
        if (world == 8 && row == stageTable.length - 1) {
            return 8;
        }
        // -2 marks a type 13 unit, -1 an empty slot
        for (int n = 0; n < 6; n++) {
            slots[n] = stageTable[row][n];
            if (slots[n] == -2) {
                slots[n] = 13;
            } else if (slots[n] != -1) {
                slots[n] += world;
            }
        }
        battleBackgroundSheet = 26;
        return 3;
    }

    public void enterStatusScreen() {
        softKeyLabelsPending = 1;
        refreshStatusValues();
    }

    /**
     * Brings the attack, magic and defence values shown by paintStatus up to date with the
     * equipment picked up since the last battle.
     */
    public void refreshStatusValues() {
        updateCombatStats();
    }

    public int updateStatusScreen() {
        minFrameTime = 66L;
        if (softKeyLabelsPending == 1) {
            setSoftKeyLabels(getTextChars(1), getTextChars(7));
            softKeyLabelsPending = 0;
        }
        // Leaving returns to the state the status screen was opened from: 4 while a battle runs, 5
        // for the stage screen, 1 otherwise. Returning 2 stays on the status screen.
        if ((newlyPressedKeys & 0x2000) != 0) {
            if ((battleFlags & 0x10) == 0) {
                return 4;
            }
            if (stagePhase != 0) {
                return 5;
            }
            return 1;
        }
        return 2;
    }

    public void paintStatus() {
        setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        screenGraphics.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        acquireSheet(32);
        int width = VIEW_WIDTH;
        width -= 44;
        int maxRight = drawNumber(0, 0, displayStats[4], 0);
        int width6 = drawNumber(0, 0, displayStats[6], 0);
        if (width6 > maxRight) {
            maxRight = width6;
        }
        int width2 = drawNumber(0, 0, displayStats[2], 0);
        if (width2 > maxRight) {
            maxRight = width2;
        }
        int space = width - maxRight;
        int maxLeft = drawNumber(0, 0, displayStats[3], 0);
        int width5 = drawNumber(0, 0, displayStats[5], 0);
        if (width5 > maxLeft) {
            maxLeft = width5;
        }
        int width1 = drawNumber(0, 0, displayStats[1], 0);
        if (width1 > maxLeft) {
            maxLeft = width1;
        }
        int left = space - maxLeft >> 1;
        screenGraphics.setColor(7563520);
        screenGraphics.fillRect(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
        int y = 109;
        setFont(screenGraphics, 0, 0, 0);
        setTextBox(23, 0, -1, 0, VIEW_WIDTH, 0, 0);
        drawFrame(44, 4, 184, 23);
        drawWrappedText(titleChars, 128, 10, 17, 1);
        drawSprite(2, 34, 2228232, screenGraphics, bufferGraphics);
        drawSprite(left, y, 2097157, screenGraphics, bufferGraphics);
        int x1 = left + 16 + 10;
        drawSprite(x1, y, 1966093, screenGraphics, bufferGraphics);
        x1 += 9;
        if (displayStats[0] == 9) {
            setTextBox(23, -1, 0, 0, VIEW_WIDTH, 0, 0);
            drawWrappedText(getTextChars(14), x1, y, 68, 0);
        } else {
            drawNumber(x1, y, displayStats[0] + 1, 0);
        }
        y += 16;
        drawSprite(left, y, 2097158, screenGraphics, bufferGraphics);
        int x2 = left + 16 + 10;
        drawSprite(x2, y, 1966093, screenGraphics, bufferGraphics);
        x2 += 9;
        int slashX1 = drawNumber(x2, y, displayStats[1], 0);
        drawSprite(slashX1, y, 1966092, screenGraphics, bufferGraphics);
        slashX1 += 9;
        drawNumber(slashX1, y, displayStats[2], 0);
        y += 26;
        drawSprite(left, y, 2097152, screenGraphics, bufferGraphics);
        int x3 = left + 16 + 10;
        drawSprite(x3, y, 1966093, screenGraphics, bufferGraphics);
        x3 += 9;
        int slashX2 = drawNumber(x3, y, displayStats[3], 0);
        drawSprite(slashX2, y, 1966092, screenGraphics, bufferGraphics);
        slashX2 += 9;
        drawNumber(slashX2, y, displayStats[4], 0);
        y += 16;
        drawSprite(left, y, 2097153, screenGraphics, bufferGraphics);
        int x4 = left + 16 + 10;
        drawSprite(x4, y, 1966093, screenGraphics, bufferGraphics);
        x4 += 9;
        int slashX3 = drawNumber(x4, y, displayStats[5], 0);
        drawSprite(slashX3, y, 1966092, screenGraphics, bufferGraphics);
        slashX3 += 9;
        drawNumber(slashX3, y, displayStats[6], 0);
        y += 16;
        drawSprite(left, y, 2097154, screenGraphics, bufferGraphics);
        int x5 = left + 16 + 10;
        drawSprite(x5, y, 1966093, screenGraphics, bufferGraphics);
        x5 += 9;
        drawNumber(x5, y, displayStats[7], 0);
        y += 16;
        drawSprite(left, y, 2097155, screenGraphics, bufferGraphics);
        int x6 = left + 16 + 10;
        drawSprite(x6, y, 1966093, screenGraphics, bufferGraphics);
        x6 += 9;
        drawNumber(x6, y, displayStats[8], 0);
        y += 16;
        drawSprite(left, y, 2097156, screenGraphics, bufferGraphics);
        int x7 = left + 16 + 10;
        drawSprite(x7, y, 1966093, screenGraphics, bufferGraphics);
        x7 += 9;
        drawNumber(x7, y, displayStats[9], 0);
        y += 16;
    }

    public void leaveStatusScreen() {}

	/*
	 * Game screen that drives level loading, the in-level state machine, player movement and drawing.
	 * loadStep selects a loading or teardown step and is -1 while a level runs. levelPhase selects
	 * the in-level phase.
	 */


    /**
     * Reads a level. The read order below is the stream order, so one read out of step misaligns
     * every later table. Only the entrance record at entranceIndex is kept. Every other record is
     * skipped as six bytes, so the kept record's three shorts must span the same size.
     */
    public void loadLevelObjects(InputStream stream) {
        byte count = readByteStream(stream);
        for (int i = 0; i < count; i++) {
            if (i == entranceIndex) {
                playerMapX = readShortStream(stream);
                playerMapY = readShortStream(stream);
                facingDirection = (byte) readShortStream(stream);
                continue;
            }
            skipBytes(stream, 6);
        }
        areaObjectCount = readByteStream(stream);
        areaObjectCount += 256;
        areaObjectCount &= 0xff;
        objectX = new short[areaObjectCount];
        objectY = new short[areaObjectCount];
        objectTypes = new byte[areaObjectCount];
        objectFlags = new byte[areaObjectCount];
        objectItems = new byte[areaObjectCount];
        objectActions = new short[areaObjectCount];
        objectParameters = new short[areaObjectCount];
        visibleObjects = new int[areaObjectCount];
        drawOrder = new int[areaObjectCount];
        for (int i = 0; i < areaObjectCount; i++) {
            objectTypes[i] = readByteStream(stream);
            objectFlags[i] = readByteStream(stream);
            objectX[i] = readShortStream(stream);
            objectY[i] = readShortStream(stream);
            objectParameters[i] = readShortStream(stream);
            objectItems[i] = readByteStream(stream);
            objectActions[i] = readShortStream(stream);
        }
        // Same unsigned conversion as areaObjectCount.
        triggerCount = readByteStream(stream);
        triggerCount += 256;
        triggerCount &= 0xff;
        triggerX = new short[triggerCount];
        triggerY = new short[triggerCount];
        triggerWidth = new short[triggerCount];
        triggerHeight = new short[triggerCount];
        triggerTypes = new byte[triggerCount];
        triggerFlags = new byte[triggerCount];
        triggerActions = new short[triggerCount];
        triggerValues = new short[triggerCount];
        for (int i = 0; i < triggerCount; i++) {
            triggerX[i] = readShortStream(stream);
            triggerY[i] = readShortStream(stream);
            triggerWidth[i] = readShortStream(stream);
            triggerHeight[i] = readShortStream(stream);
            triggerTypes[i] = readByteStream(stream);
            triggerFlags[i] = readByteStream(stream);
            triggerValues[i] = readShortStream(stream);
            triggerActions[i] = readShortStream(stream);
            // type 24 entries depend on the player level; failed ones are switched to type 26
            if (triggerTypes[i] == 24) {
                boolean flag = false;
                int arg = triggerValues[i] & 63;
                short target = triggerActions[i];
                if ((triggerValues[i] & -32640) == -32640) {
                    flag = playerLevel >= arg;
                } else if ((triggerValues[i] & -32704) == -32704) {
                    flag = playerLevel <= arg;
                } else if ((triggerValues[i] & -32768) == -32768) {
                    flag = playerLevel == arg;
                } else if ((triggerValues[i] & 64) == 64)
                    flag = playerLevel < arg;
                else if ((triggerValues[i] & 128) == 128)
                    flag = playerLevel > arg;
                // A passing entry stays type 24 unless its target is 64. In that case tileVariant
                // takes the entry's flag byte and the entry is switched to 26 as well.
                if (flag != false) {
                    if (target == 64) {
                        tileVariant = triggerFlags[i];
                        triggerTypes[i] = 26;
                    }
                } else
                    triggerTypes[i] = 26;
            }
        }
        unitTypeLoadMask = readShortStream(stream);
        byte len = readByteStream(stream);
        scriptBytes = new byte[len];
        readBytes(stream, scriptBytes, 0, len);
    }

    public void enterExplore() {
        loadStep = 0;
        softKeyLabelsPending = 1;
        // This shares the array rather than copying it, so later writes through displayStats also
        // change baseStats.
        displayStats = baseStats;
    }

    public void startLevel() {
        currentState = -1;
        nextState = 1;
        animTick = 0;
        levelPhase = 0;
        fadeAlpha = 0;
        panelPhase = 3;
        // gameStartMode 0 means a fresh start with progress zeroed. Setting it to 2 makes step 4 of
        // updateExplore call saveProgress. Otherwise the area and level come from the first two
        // savedGame bytes.
        if (gameStartMode == 0) {
            helpShownFlags = 0;
            playerLevel = 0;
            areaIndex = 0;
            tileVariant = 0;
            resetStatsAndItems();
            gameStartMode = 2;
        }
        else {
            areaIndex = savedGame[0];
            playerLevel = savedGame[1];
        }
        loadStep = 0;
        resetBattleFlags();
    }

    /**
     * Readies the teardown of screen 19: both runStageUnloadStep and runLevelUnloadStep count their
     * steps in loadStep from 0.
     */
    public void prepareUnload() {
        loadStep = 0;
    }

    /**
     * Tears the level down one step per call. When called with loadStep 0 it only advances. It
     * returns -1 until step 5 frees the level tables, sets levelPhase to 1 and returns 0.
     */
    public int runLevelUnloadStep() {
        requestedMusic = -1;
        if (loadStep == 1)
            leaveExplore();
        else if (loadStep == 2)
            unloadSong(false);
        else if (loadStep == 3)
            releaseAllSheets();
        else if (loadStep == 4) {
            if (loadedTextGroup != -1) {
                releaseTextGroup(loadedTextGroup);
                loadedTextGroup = -1;
            }
        }
        else if (loadStep == 5) {
            releaseMap();
            levelPhase = 1;
            loadStep = 0;
            objectX = null;
            objectY = null;
            objectTypes = null;
            objectFlags = null;
            objectItems = null;
            objectActions = null;
            objectParameters = null;
            visibleObjects = null;
            drawOrder = null;
            triggerX = null;
            triggerY = null;
            triggerWidth = null;
            triggerHeight = null;
            triggerTypes = null;
            triggerFlags = null;
            triggerActions = null;
            triggerValues = null;
            scriptBytes = null;
            return 0;
        }
        loadStep++;
        return -1;
    }

    /**
     * Called once per frame. It returns 4 once the closing outline of levelPhase 4 has collapsed,
     * and 1 otherwise. Loading steps 0 to 4 each do one slice of work per call. cameraTargetX serves
     * as the loop counter during loading and as the camera x once loadStep is -1.
     */
    public int updateExplore() {
        minFrameTime=66;
        activeKeyMap = exploreKeyMap;
        if (loadStep == 0) {
            cameraTargetX = 0;
            loadStep = 2;
            // Only a level change (levelPhase 0) releases sheets 10..22 and reloads map data. Any
            // other state goes straight to loading sheets.
            if (levelPhase == 0) {
                cameraTargetX = 0;
                while (cameraTargetX < 13) {
                    releaseSheet(10 + cameraTargetX);
                    cameraTargetX++;
                }
                if (loadedTextGroup != -1) {
                    releaseTextGroup(loadedTextGroup);
                    loadedTextGroup = -1;
                }

                System.gc();
                releaseMap();
                // Each area owns 12 ints in areaTable:
                cameraTargetX = areaIndex * 12;
                tileVariant = areaTable[cameraTargetX++];
                loadMap(new StringBuffer("D").append(areaTable[cameraTargetX++]), areaTable[cameraTargetX]);
                loadStep = 1;
                clearItemCounts(0);
                return 1;
            }
            return 1;
        }
        if (loadStep == 1) {
            cameraTargetX = areaIndex * 12 + 3;
            // Repeats every frame until loadTileset returns 100.
            if (loadTileset(new StringBuffer("D").append(areaTable[cameraTargetX++]), areaTable[cameraTargetX++], tileVariant, new StringBuffer("D").append(areaTable[cameraTargetX++]),
                    areaTable[cameraTargetX]) == 100) {
                cameraTargetX = 0;
                loadStep = 2;
            }
            return 1;
        }
        if (loadStep == 2) {
            if (cameraTargetX != areaPreloadList.length)
                acquireSheet(areaPreloadList[cameraTargetX++]);
            else {
                cameraTargetX = 0;
                loadStep = 3;
            }
            return 1;
        }
        if (loadStep == 3) {
            // Bits 0..12 of unitTypeLoadMask choose which unitTypeSprites entries to load, and the
            // sheet id is the entry's high 16 bits. For example, unitTypeLoadMask 5 loads entries 0
            // and 2.
            if ((unitTypeLoadMask & 1 << cameraTargetX) != 0)
                acquireSheet(unitTypeSprites[cameraTargetX] >> 16);
            cameraTargetX++;
            if (cameraTargetX == 13)
                loadStep = 4;
            return 1;
        }
        if (loadStep == 4) {
            if (levelPhase == 0) {
                // Entries still at type 24 passed their level test in loadLevelObjects. Each script
                // byte becomes the high byte of a flag id whose low byte is the entry's
                // triggerActions.
                for (int i = 0; i < triggerCount; i++) {
                    if (triggerTypes[i] == 24) {
                        short x = triggerActions[i];
                        int item;
                        while ((item = nextScriptByte(i)) != -1)
                            setObjectFlags((x & 0xff | (item << 8)), 1);
                    }
                }
            }
            if (gameStartMode == 1)
                restoreProgress();
            else if (gameStartMode == 2)
                saveProgress();
            gameStartMode = 0;
            cameraTargetX = playerMapX;
            cameraTargetY = playerMapY;
            cameraLeadX = 0;
            cameraLeadY = 0;
            centerOnImmediately(cameraTargetX, cameraTargetY);
            loadStep = -1;
            floatingItem = -1;
            heldObject = -1;
            facingX = 0;
            facingY = 0;
            fadeAlpha = 255;
            levelPhase = 2;
            fadeColor = fadeAlpha << 24 | 0x1f1f1f;
            areaMessagePairs = messagePairLists[areaTable[areaIndex * 12 + 11]];
            activeTrigger = -1;
            exitTrigger = -1;
            pendingTrigger = -1;
            scriptTrigger = -1;
            overlaySprite = -1;
            playerFrames = playerFrameSets[areaTable[areaIndex * 12 + 7]];
            stopSound(0);
            loadedTextGroup = areaTable[areaIndex * 12 + 10];
            acquireTextGroup(loadedTextGroup);
            resetInput();
            softKeyLabelsPending = 1;
            return 1;
        }
        if (loadStep == -1) {
            requestedMusic = areaTable[areaIndex * 12 + 9];
            int animResult;
            char[] textBuf;
            if (panelPhase == 3 && softKeyLabelsPending == 1) {
                textBuf = getTextChars(7);
                if (levelPhase != 3)
                    textBuf = getTextChars(0);
                if (overlaySprite == -1)
                    setSoftKeyLabels(null, textBuf);
                else
                    setSoftKeyLabels(getTextChars(2), textBuf);
                softKeyLabelsPending = 0;
            }
            collectVisible();
            if (playerLevel == 11) {
                nextScreen = 21;
                currentScreen = 21;
            }
            if (levelPhase == 3) {
                chooseDirection();
                updateSprites();
                checkTriggerZones();
                advancePlayer();
                saveIconBit = 4;
                if (levelPhase != 3)
                    softKeyLabelsPending = 1;
            }
            else {
                facingX = 0;
                facingY = 0;
                saveIconBit = 0;
                    if (levelPhase == 1) {
                        // Fades out in steps of 32, so from 0 it reaches 255 after eight frames.
                        // When it completes, the exit taken sets the next area from the high
                        // byte of its triggerValues and the entrance from the low byte.
                        fadeAlpha += 32;
                        if (fadeAlpha >= 255) {
                            fadeAlpha = 255;
                            loadStep = 0;
                            if (exitTrigger != -1) {
                                areaIndex = triggerValues[exitTrigger] >> 8 & 0xff;
                                entranceIndex = triggerValues[exitTrigger] & 0xff;
                                exitTrigger = -1;
                            }
                            levelPhase = 0;
                        }
                        fadeColor = fadeAlpha << 24 | 0x1f1f1f;
                    }
                    else if (levelPhase == 2) {
                        fadeAlpha -= 32;
                        if (fadeAlpha <= 0) {
                            levelPhase = 3;
                            fadeAlpha = 0;
                        }
                        fadeColor = fadeAlpha << 24 | 0x1f1f1f;
                    }
                    else if (levelPhase == 5) {
                        if ((animTick & 1) == 0) {
                            playerAnimFrame++;
                            if (playerAnimFrame == 4) {
                                playerAnimFrame = 3;
                                levelPhase = 6;
                                cameraTargetX = eventFocusX;
                                cameraTargetY = eventFocusY;
                            }
                        }
                    }
                    else if (levelPhase == 6) {
                        cameraTargetX = eventFocusX;
                        cameraTargetY = eventFocusY;
                        if (viewChanged == 0)
                            levelPhase = 7;
                    }
                    else if (levelPhase == 7) {
                        if ((animTick & 1) == 0) {
                            playerAnimFrame--;
                            if (playerAnimFrame == -1) {
                                playerAnimFrame = 0;
                                levelPhase = 3;
                            }
                        }
                        playerMapX = eventFocusX;
                        playerMapY = eventFocusY;
                    }
                    else if (levelPhase == 8) {
                        cameraTargetX = eventFocusX;
                        cameraTargetY = eventFocusY;
                        if (viewChanged == 0) {
                            levelPhase = 9;
                            shakeFrames = 10;
                        }
                    }
                    else if (levelPhase == 9) {
                        if (shakeFrames == 10 && pendingActionCode != -1)
                            setObjectFlags(pendingActionCode, pendingActionState);
                        if ((shakeFrames & 1) == 0) {
                            cameraTargetX = eventFocusX - 1;
                            cameraTargetY = eventFocusY - 1;
                        }
                        else {
                            cameraTargetX = eventFocusX + 1;
                            cameraTargetY = eventFocusY + 1;
                        }
                        shakeFrames--;
                        // After the shake, the running script continues with its next byte.
                        // Failing that it follows triggerActions, and failing that it runs any pending
                        // lever action. With nothing left, state 11 returns the camera to the
                        // player.
                        if (shakeFrames <= 0) {
                            if (scriptTrigger != -1) {
                                int item = nextScriptByte(scriptTrigger);
                                if (item != -1) {
                                    pendingActionCode &= 0xff;
                                    pendingActionCode |= item << 8;
                                    startAction(pendingActionCode, pendingActionState);
                                }
                                else if (triggerActions[scriptTrigger] != -1) {
                                    pendingActionCode = triggerActions[scriptTrigger];
                                    scriptTrigger = -1;
                                    startAction(pendingActionCode, pendingActionState);
                                }
                                else {
                                    scriptTrigger = -1;
                                    pendingActionCode = -1;
                                }
                            }
                            else
                                pendingActionCode = -1;
                            if (pendingActionCode == -1) {
                                if (pendingTrigger == -1) {
                                    cameraTargetX = playerMapX;
                                    cameraTargetY = playerMapY;
                                    levelPhase = 11;
                                    pendingActionCode = -1;
                                }
                                else
                                    startAction(pendingTrigger, 1);
                            }
                        }
                    }
                    else if (levelPhase == 11) {
                        cameraTargetX = playerMapX;
                        cameraTargetY = playerMapY;
                        if (viewChanged == 0)
                            levelPhase = 3;
                    }
                    else if (levelPhase == 4) {
                        fadeColor = 522133279;
                        if (hitSprite == -1)
                            return 4;
                    }
                    else if (levelPhase == 10) {
                        facingY = 0;
                        facingX = 0;
                        animResult = updateMessagePanel();
                        if (animResult == 3) {
                            if (triggerActions[scriptTrigger] != -1) {
                                pendingActionCode = triggerActions[scriptTrigger];
                                scriptTrigger = -1;
                                startAction(pendingActionCode, 1);
                            }
                            else {
                                levelPhase = 11;
                                scriptTrigger = -1;
                            }
                        }
                    }
                    else if ((newlyPressedKeys & 16) != 0)
                        levelPhase = 3;
                if (levelPhase == 3)
                    softKeyLabelsPending = 1;
            }
            if (facingX > 0) {
                // Eases the camera lead toward ±16 by a quarter of the remaining distance, with
                // the shift applied to the whole difference. Rounding down stops the positive side
                // short: 0, 4, 7, 9, 10, 11, 12, 13, then it stays at 13. Facing along the other
                // axis, it halves back toward 0 and snaps ±1 to 0, for example 13, 7, 4, 2, 1, 0.
                cameraLeadX += 16 - cameraLeadX >> 2;
                if (cameraLeadX > 16)
                    cameraLeadX = 16;
            }
            else if (facingX < 0) {
                cameraLeadX += -16 - cameraLeadX >> 2;
                if (cameraLeadX < -16)
                    cameraLeadX = -16;
            }
            else if (cameraLeadX <= 1 && cameraLeadX >= -1)
                cameraLeadX = 0;
            else
                cameraLeadX = cameraLeadX + 1 >> 1;
            if (facingY > 0) {
                cameraLeadY += 16 - cameraLeadY >> 2;
                if (cameraLeadY > 16)
                    cameraLeadY = 16;
            }
            else if (facingY < 0) {
                cameraLeadY += -16 - cameraLeadY >> 2;
                if (cameraLeadY < -16)
                    cameraLeadY = -16;
            }
            else if (cameraLeadY <= 1 && cameraLeadY >= -1)
                cameraLeadY = 0;
            else
                cameraLeadY = cameraLeadY + 1 >> 1;
            cameraTargetX += cameraLeadX;
            cameraTargetY += cameraLeadY;
            // Bit 2 of helpShownFlags limits this save and its help page to the first entry into play.
            if (levelPhase == 3 && (helpShownFlags & 2) == 0) {
                helpShownFlags |= 2;
                writeSaveRecord();
                messageId |= 196608;
                nextScreen = 17;
                currentScreen = 17;
            }
        }
        return 1;
    }

    public void leaveExplore() {
    }

    /**
     * Reads the direction bits of heldKeys. Bit 4 moves y by -4, bit 8 by +4, bit 1 moves x by
     * -4 and bit 2 by +4. The horizontal bits are handled last, so on a diagonal the facing comes
     * from the horizontal one. probeOffsetX (-5/+5) and probeOffsetY (-1/+1) offset the collision
     * probes toward the leading edge.
     */
    public void chooseDirection() {
        int direction = facingDirection;
        requestedStepX = 0;
        requestedStepY = 0;
        probeOffsetX = -5;
        probeOffsetY = -1;
        if ((heldKeys & 4) != 0) {
            direction = 1;
            facingX = 0;
            facingY = -1;
            requestedStepY = -4;
        }
        else if ((heldKeys & 8) != 0) {
            direction = 0;
            facingX = 0;
            facingY = 1;
            requestedStepY = 4;
            probeOffsetY = -probeOffsetY;
        }
        if ((heldKeys & 1) != 0) {
            direction = 2;
            facingX = -1;
            facingY = 0;
            requestedStepX = -4;
        }
        else if ((heldKeys & 2) != 0) {
            direction = 3;
            facingX = 1;
            facingY = 0;
            requestedStepX = 4;
            probeOffsetX = -probeOffsetX;
        }
        if (heldObject == -1)
            facingDirection = direction;
        if (requestedStepX == 0 && requestedStepY == 0)
            playerAnimFrame = 0;
        stepX = requestedStepX;
        stepY = requestedStepY;
        if (stepY != 0) {
            if (checkHorizontalSpanBlocked(playerMapX - 5, playerMapX + 5, playerMapY + stepY + probeOffsetY)
                    != 0) {
                stepY = 0;
                if (stepX == 0) {
                    if ((edgeFlags & 1) != 0)
                        stepX = -4;
                    else if ((edgeFlags & 2) != 0) {
                        stepX = 4;
                        probeOffsetX = -probeOffsetX;
                    }
                }
            }
        }
        if (stepX != 0) {
            if (checkVerticalSpanBlocked(playerMapX + stepX + probeOffsetX, playerMapY + stepY - 1,
                    playerMapY + stepY + 1) != 0) {
                stepX = 0;
                if (requestedStepY == 0) {
                    probeOffsetY = -1;
                    if ((edgeFlags & 1) != 0)
                        stepY = -4;
                    else if ((edgeFlags & 2) != 0) {
                        stepY = 4;
                        probeOffsetY = -probeOffsetY;
                    }
                    if (checkHorizontalSpanBlocked(playerMapX - 5, playerMapX + 5, playerMapY + stepY + probeOffsetY) != 0)
                        stepY = 0;
                }
            }
        }
    }

    public void advancePlayer() {
        playerMapX += stepX;
        playerMapY += stepY;
        if ((heldKeys & 15) != 0) {
            if ((animTick & 1) == 0) {
                playerAnimFrame++;
                if (playerAnimFrame == 4)
                    playerAnimFrame = 0;
            }
        }
        if (levelPhase == 3) {
            cameraTargetX = playerMapX;
            cameraTargetY = playerMapY;
        }
    }

    public void drawPlayer() {
        // Screen position is world position minus the camera (cameraX, cameraY). The frame id
        // is the direction's base from playerFrames plus the walking frame.
        if (playerLevel >= 10)
            drawSprite(playerMapX - cameraX, playerMapY - cameraY, 917504 + (animTick % 4), screenGraphics, bufferGraphics);
        else if (levelPhase == 5 || levelPhase == 7)
            drawSprite(playerMapX - cameraX, playerMapY - cameraY, playerFrames[4] + playerAnimFrame, screenGraphics, bufferGraphics);
        else if (levelPhase == 6) {
            // the player is not drawn in this state
        }
        else
            drawSprite(playerMapX - cameraX, playerMapY - cameraY, playerFrames[facingDirection] + playerAnimFrame, screenGraphics, bufferGraphics);
    }

    public void paintExplore() {
        int spriteW;
        int spriteH;
        if (loadStep == -1) {
            if (levelPhase != 4 || hitSprite == 0) {
                centerOn(cameraTargetX, cameraTargetY);
                paintMap();
                drawObjects();
            }
            if (floatingItem != -1) {
                // itemTable stores pairs, and the first of each pair is the sprite id. The sprite
                // rises one pixel per frame while drifting sideways. It is also shown boxed at the
                // top right, inset to x 235.
                int spriteId = itemTable[floatingItem * 2 + 0];
                spriteW = getFrameWidth(spriteId);
                spriteH = getFrameHeight(spriteId);
                drawSprite(floatingItemX - cameraX - (spriteW >> 1), floatingItemY - cameraY - (spriteH >> 1), spriteId, screenGraphics, bufferGraphics);
                floatingItemX += wobbleOffsets[(animFrame >> 1) % 4];
                floatingItemY--;
                floatingItemFrames--;
                if (floatingItemFrames <= 0)
                    floatingItem = -1;
                screenGraphics.setColor(184, 136, 0);
                screenGraphics.fillRect(235 - spriteW - 3, 2, spriteW + 6, spriteH + 6);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(235 - spriteW - 3, 2, spriteW + 6 - 1, spriteH + 6 - 1);
                drawSprite(235 - getFrameWidth(spriteId) + getPivotX(spriteId), 5 + getPivotY(spriteId), spriteId, screenGraphics, bufferGraphics);
            }
            if ((levelPhase == 1 || levelPhase == 2 || levelPhase == 4) && currentScreen == 0)
                fillRows(0, 0, VIEW_WIDTH, VIEW_HEIGHT, fadeColor, screenGraphics);
            if (levelPhase == 4) {
                // a screen-sized outline whose corners move toward each other each frame
                if (hitSprite == 0) {
                    outlineCorners[6] = 0;
                    outlineCorners[3] = 0;
                    outlineCorners[1] = 0;
                    outlineCorners[0] = 0;
                    outlineCorners[4] = VIEW_WIDTH;
                    outlineCorners[2] = VIEW_WIDTH;
                    outlineCorners[7] = VIEW_HEIGHT;
                    outlineCorners[5] = VIEW_HEIGHT;
                    hitSprite = 1;
                }
                else if (currentScreen == 0)
                    for (spriteH = 0; spriteH < 8; spriteH++)
                        outlineCorners[spriteH] += (outlineCorners[spriteH + 2 & 7] - outlineCorners[spriteH]) / 10;
                spriteW = outlineCorners[2] - outlineCorners[0];
                // Once the top edge is under 10 pixels, hitSprite becomes -1 and updateExplore
                // returns 4.
                if (spriteW < 10)
                    hitSprite = -1;
                minFrameTime = 0;
                screenGraphics.setColor(spriteW & 255, 255 - (spriteW & 255), 0);
                screenGraphics.drawLine(outlineCorners[0], outlineCorners[1], outlineCorners[2], outlineCorners[3]);
                screenGraphics.drawLine(outlineCorners[2], outlineCorners[3], outlineCorners[4], outlineCorners[5]);
                screenGraphics.drawLine(outlineCorners[4], outlineCorners[5], outlineCorners[6], outlineCorners[7]);
                screenGraphics.drawLine(outlineCorners[6], outlineCorners[7], outlineCorners[0], outlineCorners[1]);
            }
            if (levelPhase == 3) {
                spriteH = 0;
                if (playerMapY - cameraY > 273)
                    spriteH = 1;
                drawStats(0, displayStats, spriteH);
            }
            if (levelPhase == 10)
                paintMessagePanel(screenGraphics);
        }
        else
            showingLoadingScreen = 1;
    }

    /**
     * Lists objects that have bit 2 set in objectFlags and whose frame, placed by its pivot,
     * overlaps the view. Both lists receive the same indexes. They are sized areaObjectCount, so
     * visibleObjectCount cannot overflow them.
     */
    public void collectVisible() {
        visibleObjectCount = 0;
        for (int i = 0; i < areaObjectCount; i++) {
            if ((objectFlags[i] & 2) != 0) {
                short x = objectX[i];
                int[] info = objectDefinitions[objectTypes[i]];
                int spriteId = info[0];
                int dx = x - getPivotX(spriteId);
                if (dx <= cameraX + bufferWidth && dx + getFrameWidth(spriteId) >= cameraX) {
                    int dy = objectY[i] - getPivotY(spriteId);
                    if (dy <= cameraY + bufferHeight && dy + getFrameHeight(spriteId) >= cameraY) {
                        drawOrder[visibleObjectCount] = i;
                        visibleObjects[visibleObjectCount++] = i;
                    }
                }
            }
        }
    }

	// Sprite interaction and trigger script handling.


   /**
    * Runs once per frame. It resolves the player's movement against objects, picks the object the
    * player interacts with, and moves a held object. stepX and stepY carry the x and y deltas and
    * are zeroed when blocked. requestedStepX and requestedStepY carry the requested deltas.
    */
   public void updateSprites() {
      int prevFocus = this.heldObject;
      int overlapX = 0;
      int overlapY = 0;
      int push = 0;
      int hit = 0;
      int prevOverlay = this.overlaySprite;
      this.hitSprite = -1;
      this.pendingActionCode = -1;
      this.overlaySprite = -1;
      int cursorFrame = this.playerFrames[this.facingDirection];
      this.playerFrameBox[0] = this.playerMapX - getPivotX(cursorFrame);
      this.playerFrameBox[1] = this.playerMapY - getPivotY(cursorFrame);
      this.playerFrameBox[2] = getFrameWidth(cursorFrame);
      this.playerFrameBox[3] = getFrameHeight(cursorFrame);
      // The player's box is 10 wide and 2 tall around (playerMapX, playerMapY). The 20 by 12 box
      // below is the reach used for nearHit.
      this.playerCollisionBox[0] = this.playerMapX - 5;
      this.playerCollisionBox[1] = this.playerMapY - 1;
      this.playerCollisionBox[2] = 10;
      this.playerCollisionBox[3] = 2;
      this.playerReachBox[0] = this.playerMapX - 10;
      this.playerReachBox[1] = this.playerMapY - 6;
      this.playerReachBox[2] = 20;
      this.playerReachBox[3] = 12;

      for (int slot = 0; slot < this.visibleObjectCount; slot++) {
         int sprite = this.visibleObjects[slot];
         int[] def = this.objectDefinitions[this.objectTypes[sprite]];
         int behavior = def[1];
         int frame = def[0];
         int flags = def[2] | this.objectFlags[sprite];
         if (def[1] == 21042) {
            this.objectHitBox[0] = this.objectX[sprite] - 32;
            this.objectHitBox[1] = this.objectY[sprite] - 32;
            this.objectHitBox[2] = 64;
            this.objectHitBox[3] = 64;
         } else {
            computeSpriteBounds(this.objectDrawBox, this.objectHitBox, frame, this.objectX[sprite], this.objectY[sprite]);
         }

         int centerX = this.objectHitBox[0] + (this.objectHitBox[2] >> 1);
         int centerY = this.objectHitBox[1] + (this.objectHitBox[3] >> 1);
         if ((flags & 256) == 256) {
            // solid sprite: stop the player's movement into it
            if (this.heldObject != sprite) {
               // The held sprite is skipped, so it never blocks the player that pushes it.
               if (this.stepX != 0 && intersectsRect(this.playerCollisionBox, this.stepX, 0, this.objectHitBox) != 0) {
                  this.stepX = 0;
               }

               if (this.stepY != 0 && intersectsRect(this.playerCollisionBox, this.stepX, this.stepY, this.objectHitBox) != 0) {
                  this.stepY = 0;
               }
            }
         } else if ((flags & 513) == 513 && intersectsRect(this.playerCollisionBox, this.requestedStepX, this.requestedStepY, this.objectHitBox) != 0) {
            int width = getFrameWidth(frame);
            int height = getFrameHeight(frame);
            if (this.requestedStepX != this.stepX && inRange(this.playerMapY - 1, this.playerMapY + 1, this.objectY[sprite], this.objectY[sprite] + height) != 0) {
               short edge = this.objectX[sprite];
               int target = this.playerMapX + this.requestedStepX;
               if (this.requestedStepX > 0) {
                  target += 5;
                  target = edge + width - target;
               } else {
                  target -= 5;
                  target = -(edge - target);
               }

               if (target >= 0) {
                  this.stepX = this.requestedStepX;
               }
            }

            if (this.requestedStepY != this.stepY && inRange(this.playerMapX - 5, this.playerMapX + 5, this.objectX[sprite], this.objectX[sprite] + width) != 0) {
               short edge = this.objectY[sprite];
               int target = this.playerMapY + this.requestedStepY;
               if (this.requestedStepY > 0) {
                  target++;
                  target = edge + height - target;
               } else {
                  target--;
                  target = -(edge - target);
               }

               if (target >= 0) {
                  this.stepY = this.requestedStepY;
               }
            }
         }

         int nearHit = intersectsRect(this.playerReachBox, 0, 0, this.objectHitBox);
         if ((behavior & 80 | flags & 2048) != 0) {
            push = 0;
            overlapX = inRange(this.playerMapX, this.playerMapX, this.objectHitBox[0], this.objectHitBox[0] + this.objectHitBox[2]);
            overlapY = inRange(this.playerMapY, this.playerMapY, this.objectHitBox[1], this.objectHitBox[1] + this.objectHitBox[3]);
            if (this.facingX != 0 && overlapY != 0) {
               // push is negative when the sign in facingX or facingY points from the player
               // toward the sprite's centre. For example, a player 10 left of centre with
               // facingX 1 gives -10. When both apply, facingY wins.
               push = (this.playerMapX - centerX) * this.facingX;
            }

            if (this.facingY != 0 && overlapX != 0) {
               push = (this.playerMapY - centerY) * this.facingY;
            }
         }

         if (this.hitSprite == -1 && this.heldObject == -1 || (behavior & 16392) != 0) {
            hit = 0;
            if ((behavior & 32) != 0) {
               hit = nearHit;
            }

            if ((behavior & 16) != 0) {
               hit |= overlapX * overlapY;
            }

            if ((behavior & 8) != 0 && hit == 0) {
               int linked = 0;
               // objectParameters means something different for each behavior. For bit 8 it is the
               // linked resting sprite. For bit 16384 it holds three packed slot nibbles. For bit
               // 8192 it is a target sprite index.
               short link = this.objectParameters[sprite];
               if (link == -1) {
                  // look for a sprite flagged 2048 lying on this one
                  for (int other = 0; other < this.visibleObjectCount; other++) {
                     int otherSprite = this.visibleObjects[other];
                     if (otherSprite != sprite) {
                        int[] otherDef = this.objectDefinitions[this.objectTypes[otherSprite]];
                        if ((otherDef[2] & 2048) != 0) {
                           computeSpriteBounds(this.secondObjectDrawBox, this.secondObjectHitBox, otherDef[0], this.objectX[otherSprite], this.objectY[otherSprite]);
                           linked = intersectsRect(this.objectHitBox, 0, 0, this.secondObjectHitBox);
                           if (linked != 0) {
                              this.objectParameters[sprite] = (short)otherSprite;
                              break;
                           }
                        }
                     }
                  }
               } else {
                  int[] otherDef = this.objectDefinitions[this.objectTypes[link]];
                  computeSpriteBounds(this.secondObjectDrawBox, this.secondObjectHitBox, otherDef[0], this.objectX[link], this.objectY[link]);
                  linked = intersectsRect(this.objectHitBox, 0, 0, this.secondObjectHitBox);
                  if (linked != 0) {
                     continue;
                  }

                  this.objectParameters[sprite] = -1;
                  if ((behavior & 1024) != 0) {
                     behavior |= 2;
                  }
               }

               hit |= linked;
            }

            if (hit != 0) {
               if ((behavior & 4) != 0) {
                  if (mapItem(this.objectItems[sprite]) == -1 && this.objectActions[sprite] == -1) {
                     hit = 0;
                  } else {
                     behavior |= 1;
                  }
               }

               if ((behavior & 1) != 0) {
                  // A hit needs newlyPressedKeys bits 8208 pressed while the prompt shows. Behaviors
                  // 512 and 8192 stay silent unless flag bit 0 is set.
                  if ((behavior & 8704) != 0 && (flags & 1) == 0) {
                     hit = 0;
                  } else {
                     this.overlaySprite = 2031667;
                     if ((this.newlyPressedKeys & 8208) != 0) {
                        hit = 1;
                     } else {
                        hit = 0;
                     }
                  }
               } else if ((behavior & 2) != 0 && (flags & 1) == 0) {
                  hit = 0;
               }

               if (def[4] != -1) {
                  this.overlaySprite = def[4];
                  if (this.itemCounts[this.overlaySprite] == 0) {
                     hit = 0;
                     this.overlaySprite |= 16384;
                  }

                  this.overlaySprite |= 32768;
               }

               // Behavior 64 needs push below zero, meaning the player faces the sprite's centre.
               if ((behavior & 64) != 0 && push >= 0) {
                  hit = 0;
                  this.overlaySprite = -1;
               }

               if (hit != 0) {
                  if ((behavior & 16384) != 0 && (this.objectParameters[sprite] & 4095) != 4095) {
                     this.battleUnitTypes[0] = (this.objectParameters[sprite] >> 0 & 15) - 1;
                     this.battleUnitTypes[1] = (this.objectParameters[sprite] >> 4 & 15) - 1;
                     this.battleUnitTypes[2] = (this.objectParameters[sprite] >> 8 & 15) - 1;
                     this.battleUnitTypes[3] = -1;
                     this.battleUnitTypes[4] = -1;
                     this.battleUnitTypes[5] = -1;
                     this.battleBackgroundSheet = this.areaTable[this.areaIndex * 12 + 8];
                     this.levelPhase = 4;
                     this.objectParameters[sprite] |= 4095;
                     this.hitSprite = 0;
                     this.floatingItem = -1;
                     this.stepY = 0;
                     this.stepX = 0;
                     return;
                  }

                  this.hitSprite = sprite;
                  // The target point is the sprite named in objectParameters, offset by half of this
                  // sprite's size.
                  if ((behavior & 8192) != 0) {
                     this.levelPhase = 5;
                     this.playerAnimFrame = 0;
                     this.eventFocusX = this.objectX[this.objectParameters[sprite]] + (this.objectHitBox[2] >> 1);
                     this.eventFocusY = this.objectY[this.objectParameters[sprite]] + (this.objectHitBox[3] >> 1);
                     return;
                  }

                  if (this.overlaySprite != -1 && (this.overlaySprite & 32768) != 0) {
                     consumeItem(this.overlaySprite & 255);
                  }

                  if ((behavior & 16384) != 0 && (this.objectParameters[sprite] & 4096) != 0) {
                     behavior &= -4097;
                  }

                  if ((behavior & 4096) != 0) {
                     this.objectFlags[sprite] ^= 2;
                  }

                  if (mapItem(this.objectItems[sprite]) != -1) {
                     this.floatingItem = mapItem(this.objectItems[sprite]);
                     this.floatingItemX = centerX;
                     this.floatingItemY = this.objectHitBox[1];
                     this.floatingItemFrames = 45;
                     this.objectItems[sprite] = -1;
                     applyItem(this.floatingItem);
                  }

                  hit = this.objectFlags[sprite] & 1;
                  if ((behavior & 256) == 0) {
                     this.objectFlags[sprite] ^= 1;
                  }

                  // Starting an action stops the player's movement for this frame and ends the
                  // scan.
                  if (this.objectActions[sprite] != -1) {
                     this.overlaySprite = -1;
                     startAction(this.objectActions[sprite], hit);
                     this.stepY = 0;
                     this.stepX = 0;
                     return;
                  }
               }
            } else if ((behavior & 2) != 0 && (behavior & 1024) != 0 && (this.objectFlags[sprite] & 1) == 0) {
               this.objectFlags[sprite] |= 1;
               if (this.objectActions[sprite] != -1) {
                  startAction(this.objectActions[sprite], 0);
               }
            }
         }

         // A movable sprite (flag 1024) can be grabbed only when it is near, faced and not already
         // hit. The press sets heldObject, but the sprite does not move until the next frame.
         if (this.heldObject == -1 && hit == 0 && (flags & 1024) != 0 && nearHit != 0 && push < 0) {
            this.overlaySprite = 2031668;
            if ((this.newlyPressedKeys & 8208) != 0) {
               this.heldObject = sprite;
            }
         }
      }

      if (this.heldObject == prevFocus && this.heldObject != -1) {
         // move the held sprite unless something blocks it
         this.overlaySprite = 2031669;
         int frame = this.objectDefinitions[this.objectTypes[this.heldObject]][0];
         computeSpriteBounds(this.secondObjectDrawBox, this.secondObjectHitBox, frame, this.objectX[this.heldObject], this.objectY[this.heldObject]);
         if (this.stepY != 0) {
            int extent = 0;
            if (this.stepY > 0) {
               extent = this.secondObjectHitBox[3];
            }

            if (checkHorizontalSpanBlocked(this.secondObjectHitBox[0], this.secondObjectHitBox[0] + this.secondObjectHitBox[2], this.secondObjectHitBox[1] + this.stepY + extent) != 0) {
               this.stepY = 0;
            }
         }

         if (this.stepX != 0) {
            int extent = 0;
            if (this.stepX > 0) {
               extent = this.secondObjectHitBox[2];
            }

            if (checkVerticalSpanBlocked(this.secondObjectHitBox[0] + this.stepX + extent, this.secondObjectHitBox[1] + this.stepY, this.secondObjectHitBox[1] + this.stepY + this.secondObjectHitBox[3]) != 0) {
               this.stepX = 0;
            }
         }

         for (int slot = 0; slot < this.visibleObjectCount && (this.stepX != 0 || this.stepY != 0); slot++) {
            int other = this.visibleObjects[slot];
            if (other != this.heldObject) {
               int[] def = this.objectDefinitions[this.objectTypes[other]];
               int otherFrame = def[0];
               if ((def[2] & 256) != 0) {
                  computeSpriteBounds(this.objectDrawBox, this.objectHitBox, otherFrame, this.objectX[other], this.objectY[other]);
                  if (this.stepX != 0 && intersectsRect(this.secondObjectHitBox, this.stepX, 0, this.objectHitBox) != 0) {
                     this.stepX = 0;
                  }

                  if (this.stepY != 0 && intersectsRect(this.secondObjectHitBox, this.stepX, this.stepY, this.objectHitBox) != 0) {
                     this.stepY = 0;
                  }
               }
            }
         }

         this.objectX[this.heldObject] += this.stepX;
         this.objectY[this.heldObject] += this.stepY;
         if ((this.newlyPressedKeys & 8208) != 0) {
            this.heldObject = -1;
         }
      }

      // softKeyLabelsPending is raised only when the prompt value differs from the one at the start
      // of this call.
      if (prevOverlay != this.overlaySprite) {
         this.softKeyLabelsPending = 1;
      }
   }

   /**
    * Keeps the current zone while the player overlaps it and it is still enabled. Otherwise it
    * picks the first enabled zone in index order and runs its script with state 1. A script that
    * clears activeTrigger lets the search continue.
    */
   public void checkTriggerZones() {
      if (this.activeTrigger != -1) {
         if ((this.triggerFlags[this.activeTrigger] & 1) != 0) {
            this.triggerBox[0] = this.triggerX[this.activeTrigger];
            this.triggerBox[1] = this.triggerY[this.activeTrigger];
            this.triggerBox[2] = this.triggerWidth[this.activeTrigger];
            this.triggerBox[3] = this.triggerHeight[this.activeTrigger];
            if (intersectsRect(this.playerCollisionBox, 0, 0, this.triggerBox) != 0) {
               return;
            }
         }

         this.activeTrigger = -1;
      }

      for (int index = 0; index < this.triggerCount && this.activeTrigger == -1; index++) {
         if ((this.triggerTypes[index] & 1) != 0 && (this.triggerFlags[index] & 1) != 0) {
            this.triggerBox[0] = this.triggerX[index];
            this.triggerBox[1] = this.triggerY[index];
            this.triggerBox[2] = this.triggerWidth[index];
            this.triggerBox[3] = this.triggerHeight[index];
            if (intersectsRect(this.playerCollisionBox, 0, 0, this.triggerBox) != 0) {
               this.activeTrigger = index;
               runTrigger(index << 8, 1);
            }
         }
      }
   }

   /**
    * Layout of code: bits 8-15 are the index, and bit 7 selects a trigger script over a sprite.
    * For a sprite, bit 5 leads to state 5. Otherwise state 8 is used, with code and state kept in
    * pendingActionCode and pendingActionState.
    */
   public void startAction(int code, int state) {
      if ((code & 128) == 0) {
         int sprite = code >> 8 & 255;
         int frame = this.objectDefinitions[this.objectTypes[sprite]][0];
         short x = this.objectX[sprite];
         short y = this.objectY[sprite];
         computeSpriteBounds(this.actionObjectBox, this.actionObjectBox, frame, x, y);
         this.eventFocusX = x + (this.actionObjectBox[2] >> 1);
         this.cameraTargetX = this.eventFocusX;
         this.eventFocusY = y + (this.actionObjectBox[3] >> 1);
         this.cameraTargetY = this.eventFocusY;
         if ((code & 32) != 0) {
            this.levelPhase = 5;
            this.playerAnimFrame = 0;
         } else {
            this.levelPhase = 8;
            this.pendingActionCode = code;
            this.pendingActionState = state;
         }
      } else {
         runTrigger(code, state);
      }
   }

   public void setObjectFlags(int code, int state) {
      int sprite = code >> 8 & 255;
      if ((code & 16) != 0) {
         this.objectFlags[sprite] &= -4;
         sprite = this.objectParameters[sprite];
         code |= 2;
      }

      if (state == 0) {
         if ((code & 3) != 0 && (code & 3) != 3) {
            code ^= 3;
         }

         if ((code & 12) != 0 && (code & 12) != 12) {
            code ^= 12;
         }
      }

      int bits = this.objectFlags[sprite] & 15;
      this.objectFlags[sprite] &= -16;
      if ((code & 3) == 3) {
         bits ^= 2;
      } else if ((code & 2) != 0) {
         bits |= 2;
      } else if ((code & 1) != 0) {
         bits &= -3;
      }

      if ((code & 12) == 12) {
         bits ^= 1;
      } else if ((code & 4) != 0) {
         bits |= 1;
      } else if ((code & 8) != 0) {
         bits &= -2;
      }

      this.objectFlags[sprite] |= bits;
   }

   /**
    * Returns -1 when the trigger is disabled (triggerFlags bit 0 clear) or when a level test fails
    * with no fallback. Otherwise returns the index. The type byte is read as unsigned.
    */
   public int runTrigger(int code, int state) {
      int index = code >> 8 & 255;
      int type = this.triggerTypes[index] + 256 & 255;
      if ((this.triggerFlags[index] & 1) == 0) {
         return -1;
      }

      if ((this.pendingTrigger >> 8 & 255) == index) {
         this.pendingTrigger = -1;
      }

      if ((this.triggerFlags[index] & 4) != 0) {
         this.triggerFlags[index] &= -2;
      }

      if (type == 10) {
         this.scriptTrigger = index;
         // Type 10 plays a list from scriptBytes. The low byte of triggerWidth is the start offset
         // and the high byte is the step, reset to 0 here. Each byte names a sprite to act on, and
         // -1 ends the list.
         this.triggerWidth[index] &= 255;
         int nextByte = nextScriptByte(index);
         if (nextByte != -1) {
            startAction(code & -129 & 255 | nextByte << 8, state);
         }
      } else if (type == 21) {
         // compare the player level against the stored limit
         boolean passed = false;
         short value = this.triggerValues[index];
         int limit = value & 63;
         int next = this.triggerActions[index];
         if ((value & 32896) == 32896) {
            passed = this.playerLevel >= limit;
         } else if ((value & 32832) == 32832) {
            passed = this.playerLevel <= limit;
         } else if ((value & 32768) == 32768) {
            passed = this.playerLevel == limit;
         } else if ((value & 64) == 64) {
            passed = this.playerLevel < limit;
         } else if ((value & 128) == 128) {
            passed = this.playerLevel > limit;
         }

         if (!passed) {
            int jump = value & 32512;
            if (jump == 32512) {
               return -1;
            }

            next = jump | 128 | 4;
         }

         startAction(next, state);
      } else if (type == 22) {
         short value = this.triggerValues[index];
         if (this.playerLevel < value) {
            this.playerLevel = value;
         }

         if (this.triggerActions[index] != -1) {
            startAction(this.triggerActions[index], 1);
         } else {
            this.levelPhase = 3;
         }
      } else if (type == 1) {
         this.triggerFlags[index] &= -2;
         startAction(this.triggerActions[index], state);
      } else if (type == 3) {
         if ((this.triggerFlags[index] & 1) != 0) {
            if (state != 0) {
               this.triggerValues[index]--;
            } else {
               this.triggerValues[index]++;
            }

            if (this.triggerValues[index] == 0) {
               this.triggerFlags[index] &= -2;
               startAction(this.triggerActions[index], state);
            }
         }
      } else if (type == 7) {
         this.overlaySprite = 2031671;
         if ((this.newlyPressedKeys & 8208) != 0) {
            this.levelPhase = 1;
            this.nextScreen = 13;
            this.currentScreen = 13;
            this.screenAfterConfirm = 24;
            this.messageId = 10;
            this.previousScreen = 0;
            this.exitTrigger = index;
         }

         // This is cleared every time, so the zone is re-entered and the prompt shown again on
         // each call while the player stays inside.
         this.activeTrigger = -1;
      } else if (type == 9) {
         int pair = this.triggerValues[index] & 255;
         int target = this.triggerValues[index] >> 8 & 255;
         if (target == 255) {
            this.cameraTargetX = this.eventFocusX = this.playerMapX;
            this.cameraTargetY = this.eventFocusY = this.playerMapY;
            this.levelPhase = 8;
         } else {
            startAction(target << 8, 1);
         }

         // levelPhase ends as 10 whichever branch above ran.
         this.levelPhase = 10;
         int pairIndex = pair << 1;
         this.openMessagePanel(this.areaMessagePairs[pairIndex], this.areaMessagePairs[pairIndex + 1]);
         this.scriptTrigger = index;
      } else if (type == 12) {
         // sequence lock: codes must arrive in the stored order
         if (state == 1) {
            this.triggerListEntries[0] = this.triggerX[index] >> 8 & 255;
            this.triggerListEntries[1] = this.triggerX[index] & 255;
            this.triggerListEntries[2] = this.triggerY[index] >> 8 & 255;
            this.triggerListEntries[3] = this.triggerY[index] & 255;
            if (this.triggerListEntries[this.triggerValues[index]] == (code & 255)) {
               this.triggerValues[index]++;
               if (this.triggerValues[index] == 4 || this.triggerListEntries[this.triggerValues[index]] == 255) {
                  startAction(this.triggerActions[index], 1);
                  this.triggerValues[index] = 0;
                  this.triggerFlags[index] &= -2;
               }
            } else {
               this.triggerValues[index] = 0;
               if (this.triggerListEntries[this.triggerValues[index]] == (code & 255)) {
                  this.triggerValues[index]++;
               }
            }
         }
      } else if (type == 14) {
         // fires when the watched sprites' states match the stored pattern
         this.triggerListEntries[0] = this.triggerX[index] >> 8 & 255;
         this.triggerListEntries[1] = this.triggerX[index] & 255;
         this.triggerListEntries[2] = this.triggerY[index] >> 8 & 255;
         this.triggerListEntries[3] = this.triggerY[index] & 255;
         int expected = this.triggerValues[index] >> 8 & 255;
         int next = this.triggerValues[index] & 255;
         boolean matched = true;

         for (int pos = 0; pos < 4 && this.triggerListEntries[pos] != 255; pos++) {
            if ((this.objectFlags[this.triggerListEntries[pos]] & 1) != (expected & 1)) {
               matched = false;
               break;
            }

            expected >>= 1;
         }

         int change = -1;
         if (matched) {
            if ((this.triggerValues[index] & 32768) == 0) {
               change = 1;
            }

            this.triggerValues[index] |= 32768;
         } else {
            if ((this.triggerValues[index] & 32768) != 0) {
               change = 0;
            }

            this.triggerValues[index] &= -32769;
         }

         int followUp;
         if (next != 255) {
            followUp = next << 8 | 128 | 4;
         } else {
            followUp = -1;
         }

         if (change != -1) {
            this.pendingTrigger = followUp;
            startAction(this.triggerActions[index], change);
         } else if (followUp != -1) {
            startAction(followUp, 1);
         }
      } else if (type == 16) {
         this.triggerListEntries[0] = this.triggerX[index] >> 8 & 255;
         this.triggerListEntries[1] = this.triggerX[index] & 255;
         this.triggerListEntries[2] = this.triggerY[index] >> 8 & 255;
         this.triggerListEntries[3] = this.triggerY[index] & 255;
         this.triggerListEntries[4] = this.triggerWidth[index] >> 8 & 255;
         this.triggerListEntries[5] = this.triggerWidth[index] & 255;
         this.triggerListEntries[6] = this.triggerHeight[index] >> 8 & 255;
         this.triggerListEntries[7] = this.triggerHeight[index] & 255;
         int bitCode = code & -129;
         if (state == 1) {
            this.triggerValues[index] |= bitCode & 255;
         } else {
            this.triggerValues[index] &= ~(bitCode & 255);
         }

         for (int pos = 0; pos < 8 && this.triggerListEntries[pos] != 255; pos++) {
            int selected = 0;
            if (pos == this.triggerValues[index]) {
               selected = 1;
            }

            this.setObjectFlags(this.triggerActions[index] & 255 | this.triggerListEntries[pos] << 8, selected);
         }
      } else if (type == 18) {
         if ((this.triggerFlags[index] & 4) == 0) {
            this.cameraTargetX = this.eventFocusX = this.triggerX[index] * 16 * 4 + (this.triggerWidth[index] * 16 * 4 >> 1);
            this.cameraTargetY = this.eventFocusY = this.triggerY[index] * 16 * 4 + (this.triggerHeight[index] * 16 * 4 >> 1);
            this.levelPhase = 8;
            this.pendingActionCode = -1;
            this.scriptTrigger = -1;
            this.pendingTrigger = index << 8 | 128;
            this.triggerFlags[index] |= 1;
            this.triggerFlags[index] |= 4;
         } else {
            this.copyMapRegion(this.triggerValues[index] >> 8 & 255, this.triggerValues[index] & 255, this.triggerX[index], this.triggerY[index], this.triggerWidth[index], this.triggerHeight[index]);
            if (this.triggerActions[index] != -1) {
               startAction(this.triggerActions[index], 1);
            } else {
               this.shakeFrames = 5;
            }
         }
      }

      return index;
   }

   public int nextScriptByte(int index) {
      // For example, triggerWidth 0x0310 reads scriptBytes[19] and becomes 0x0410. The byte is
      // signed, so only 0xFF gives the -1 end marker.
      int offset = (this.triggerWidth[index] >> 8) + (this.triggerWidth[index] & 255);
      byte value = this.scriptBytes[offset];
      this.triggerWidth[index] += 256;
      return value;
   }


   public void drawObjects() {
      boolean needPlayer = false;
      boolean sorted = false;

      // bubble sort of the draw order: by depth layer, then by bottom edge, then by x
      while(!sorted && this.visibleObjectCount > 1) {
         sorted = true;

         for(int i = 0; i < this.visibleObjectCount - 1; ++i) {
            int idx0 = this.drawOrder[i];
            int idx1 = this.drawOrder[i + 1];
            int flag0 = this.objectDefinitions[this.objectTypes[idx0]][2];
            int flag1 = this.objectDefinitions[this.objectTypes[idx1]][2];
            int depth0 = flag0 & 48;
            int depth1 = flag1 & 48;
            if (depth0 == depth1) {
               depth0 = this.objectY[idx0];
               depth1 = this.objectY[idx1];
               int frameIdx0 = this.objectDefinitions[this.objectTypes[idx0]][0];
               if ((flag0 & 4096) == 0) {
                  depth0 += this.getFrameHeight(frameIdx0);
               }

               int frameIdx1 = this.objectDefinitions[this.objectTypes[idx1]][0];
               if ((flag1 & 4096) == 0) {
                  depth1 += this.getFrameHeight(frameIdx1);
               }
            }

            if (depth1 < depth0 || depth0 == depth1 && this.objectX[idx1] < this.objectX[idx0]) {
               sorted = false;
               this.drawOrder[i] = idx1;
               this.drawOrder[i + 1] = idx0;
            }
         }
      }

      for(int k = 0; k < this.visibleObjectCount; ++k) {
         int obj = this.drawOrder[k];
         int[] entry = this.objectDefinitions[this.objectTypes[obj]];
         int frameIdx = entry[0];
         int currentFrame = entry[2] | this.objectFlags[obj];
         // The player is drawn once, just before the first object with nonzero depth bits. In
         // layer 16, objects whose bottom is above playerMapY are still drawn before the player.
         if (!needPlayer) {
            int depthMask = currentFrame & 48;
            if (depthMask != 0) {
               needPlayer = true;
               if (depthMask == 16) {
                  int doorDepth = this.objectY[obj];
                  if ((currentFrame & 4096) == 0) {
                     doorDepth += this.getFrameHeight(frameIdx);
                  }

                  if (doorDepth < this.playerMapY) {
                     needPlayer = false;
                  }
               }

               if (needPlayer) {
                  this.drawPlayer();
               }
            }
         }

         if ((currentFrame & 64) != 0) {
            frameIdx += ((this.animTick >> 1) + obj) % entry[3];
         } else if ((currentFrame & 128) != 0) {
            frameIdx += this.objectParameters[obj] >> 1;
            if (this.objectParameters[obj] != entry[3] << 1) {
               ++this.objectParameters[obj];
            }
         } else if ((currentFrame & 1) == 0) {
            frameIdx += entry[3];
         }

         int drawX = this.objectX[obj];
         int drawY = this.objectY[obj];
         int effect;
         // Makes this frame jitter one pixel around a small circle, moving every 4 ticks.
         // wobbleOffsets is -1,0,1,0, so the (x, y) steps are (-1,0), (0,1), (1,0), (0,-1).
         if (frameIdx == 458772 && (currentFrame & 1) != 0) {
            effect = (this.animTick >> 2) % 4;
            drawX += this.wobbleOffsets[effect];
            drawY += this.wobbleOffsets[((this.animTick >> 2) + 1) % 4];
         }

         this.drawSprite(drawX - this.cameraX, drawY - this.cameraY, frameIdx, this.screenGraphics, this.bufferGraphics);
         if (frameIdx == 458764 && (currentFrame & 1) != 0) {
            effect = (this.animTick >> 1) % 6;
            if (effect != 0) {
               this.drawSprite(drawX - this.cameraX, drawY - this.cameraY, frameIdx + effect, this.screenGraphics, this.bufferGraphics);
            }
         }
      }

      if (!needPlayer) {
         this.drawPlayer();
      }

      if (this.levelPhase == 3 && this.overlaySprite != -1) {
         int sprite = this.overlaySprite;
         // Bit 16384 makes the overlay blink every 2 ticks. The high bit means the low byte
         // selects an entry in itemTable.
         if ((sprite & 16384) == 0 || (this.animTick >> 1 & 1) != 0) {
            if ((sprite & 32768) != 0) {
               sprite = this.itemTable[(sprite & 255) * 2];
            }

            this.drawSprite(5, 5, sprite, this.screenGraphics, this.bufferGraphics);
         }
      }
   }

   // Returns the collision flag of a sub-tile; positions outside the map count as blocked.
   public byte getTileFlag(int blockIndex, int tx, int ty) {
      byte blocked;
      for(blocked = 1; tx < 0; tx += 4) {
         if (blockIndex % this.mapWidth == 0) {
            return blocked;
         }

         --blockIndex;
      }

      while(tx >= 4) {
         if (blockIndex % this.mapWidth == this.mapWidth - 1) {
            return blocked;
         }

         ++blockIndex;
         tx -= 4;
      }

      while(ty < 0) {
         blockIndex -= this.mapWidth;
         ty += 4;
      }

      while(ty >= 4) {
         blockIndex += this.mapWidth;
         ty -= 4;
      }

      if (blockIndex < 0) {
         return blocked;
      } else if (blockIndex >= this.blockCount) {
         return blocked;
      } else {
         // Each block is 4x4 sub-tiles of 16 entries in blockTiles. For block type 3, tx 2, ty 1
         // the offset is 48 + 2 + 4 = 54. Only the low 4 bits of the tile's tileFlags entry are the
         // collision flag.
         int offset = (this.mapData[blockIndex] << 4) + tx + (ty << 2);
         return (byte)(this.tileFlags[this.blockTiles[offset]] & 15);
      }
   }

   // edgeFlags: bit 1 = start of the span is free, bit 2 = end of the span is free
   public int checkHorizontalSpanBlocked(int startX, int endX, int y) {
      boolean hasCollision = false;
      int tileX = startX >> 4;
      int tileY = y >> 4;
      int firstColumn = tileX & 3;
      // Coordinates are pixels: a sub-tile is 16 pixels and a block 4 sub-tiles. For startX 70,
      // endX 100 and y 40, block 1 is checked in sub-tile row 2, columns 0–2.
      int lastColumn = (endX - (tileX << 4) >> 4) + firstColumn;
      int rowInBlock = tileY & 3;
      int block = (tileX >> 2) + (tileY >> 2) * this.mapWidth;
      this.edgeFlags = 0;

      for(int i = firstColumn; i <= lastColumn; ++i) {
         if (this.getTileFlag(block, i, rowInBlock) == 1) {
            hasCollision = true;
         } else {
            if (i == firstColumn) {
               this.edgeFlags |= 1;
            }

            if (i == lastColumn) {
               this.edgeFlags |= 2;
            }
         }
      }

      if (hasCollision && this.edgeFlags == 0) {
         if (this.getTileFlag(block, firstColumn - 1, rowInBlock) == 0) {
            this.edgeFlags |= 1;
         }

         if (this.getTileFlag(block, lastColumn + 1, rowInBlock) == 0) {
            this.edgeFlags |= 2;
         }
      }

      return hasCollision ? 1 : 0;
   }

   /**
    * Vertical counterpart of checkHorizontalSpanBlocked at column x. Bit 1 of edgeFlags marks the
    * top as free and bit 2 the bottom. x outside 0..maxPixelX is blocked.
    */
   public int checkVerticalSpanBlocked(int x, int startY, int endY) {
      boolean hasCollision = false;
      if (x >= 0 && x <= this.maxPixelX) {
         int tileX = x >> 4;
         int tileY = startY >> 4;
         int rowSpan = endY - (tileY << 4) >> 4;
         int columnInBlock = tileX & 3;
         int firstRow = tileY & 3;
         int lastRow = rowSpan + firstRow;
         int block = (tileX >> 2) + (tileY >> 2) * this.mapWidth;
         this.edgeFlags = 0;

         for(int i = firstRow; i <= lastRow; ++i) {
            if (this.getTileFlag(block, columnInBlock, i) == 1) {
               hasCollision = true;
            } else {
               if (i == firstRow) {
                  this.edgeFlags |= 1;
               }

               if (i == lastRow) {
                  this.edgeFlags |= 2;
               }
            }
         }

         if (hasCollision && this.edgeFlags == 0) {
            if (this.getTileFlag(block, columnInBlock, firstRow - 1) == 0) {
               this.edgeFlags |= 1;
            }

            if (this.getTileFlag(block, columnInBlock, lastRow + 1) == 0) {
               this.edgeFlags |= 2;
            }
         }

         return hasCollision ? 1 : 0;
      } else {
         return 1;
      }
   }

   public void computeSpriteBounds(int[] drawBox, int[] hitBox, int frame, int x, int y) {
      drawBox[0] = x - this.getPivotX(frame);
      drawBox[1] = y - this.getPivotY(frame);
      drawBox[2] = this.getFrameWidth(frame);
      drawBox[3] = this.getFrameHeight(frame);

      // frameHitRects is records of 5 ints: frame, x offset, y offset, width, height. The first
      // match gives the hit rect; otherwise hitBox equals the drawn box.
      for(int i = 0; i < this.frameHitRects.length; i += 5) {
         if (this.frameHitRects[i] == frame) {
            hitBox[0] = -this.frameHitRects[++i] + x;
            hitBox[1] = -this.frameHitRects[++i] + y;
            hitBox[2] = this.frameHitRects[++i];
            hitBox[3] = this.frameHitRects[++i];
            return;
         }
      }

      hitBox[0] = drawBox[0];
      hitBox[1] = drawBox[1];
      hitBox[2] = drawBox[2];
      hitBox[3] = drawBox[3];
   }

   /**
    * Returns 1 only when both start and end lie in min..max, bounds included.
    */
   public int inRange(int start, int end, int min, int max) {
      if (start > max) {
         return 0;
      } else if (start < min) {
         return 0;
      } else if (end > max) {
         return 0;
      } else {
         return end < min ? 0 : 1;
      }
   }

   public int intersectsRect(int[] box, int x, int y, int[] rect) {
      int val = box[0] + x;
      if (rect[0] + rect[2] < val) {
         return 0;
      } else {
         int val2 = val + box[2];
         if (rect[0] > val2) {
            return 0;
         } else {
            val = box[1] + y;
            if (rect[1] + rect[3] < val) {
               return 0;
            } else {
               val2 = val + box[3];
               return rect[1] > val2 ? 0 : 2;
            }
         }
      }
   }

   public void resetState() {
   }

   public int getSheetCount() {
      return 35;
   }

   public boolean advanceSheetLoad() {
      if (this.sheetSlots[this.sheetReloadCursor] >= 0) {
         this.loadSheet(this.sheetReloadCursor, this.sheetSlots[this.sheetReloadCursor]);
      }

      ++this.sheetReloadCursor;
      return this.sheetReloadCursor == 35;
   }

   public void releaseAllSheets() {
      for(int i = 0; i < 35; ++i) {
         this.images[i] = null;
         this.frameSourceX[i] = this.frameSourceY[i] = this.frameWidths[i] = this.frameHeights[i] = this.framePivotX[i] = this.framePivotY[i] = null;
         this.sheetSlots[i] = -1;
      }

      System.gc();
   }

   public void releaseSheet(int index) {
      byte slot = this.sheetSlots[index];
      if (slot >= 0) {
         this.images[slot] = null;
         this.frameSourceX[slot] = this.frameSourceY[slot] = this.frameWidths[slot] = this.frameHeights[slot] = this.framePivotX[slot] = this.framePivotY[slot] = null;
         this.sheetSlots[index] = -1;
         System.gc();
      }
   }

   public int acquireSheet(int index) {
      if (this.sheetSlots[index] > 0) {
         return this.sheetSlots[index];
      } else {
         for(int slot = 1; slot < 35; ++slot) {
            if (this.images[slot] == null) {
               return this.loadSheet(index, slot);
            }
         }

         return this.loadSheet(index, 0);
      }
   }

   // Loads sprite sheet 'index' into cache slot 'target' and returns the slot.
   public int loadSheet(int index, int target) {
      if (this.sheetSlots[index] == (byte)target && this.images[target] != null) {
         return target;
      } else {
         for(int i = 0; i < 35; ++i) {
            if (this.sheetSlots[i] == target) {
               this.sheetSlots[i] = -1;
            }
         }

         this.images[target] = null;
         this.frameSourceX[target] = this.frameSourceY[target] = this.frameWidths[target] = this.frameHeights[target] = this.framePivotX[target] = this.framePivotY[target] = null;
         System.gc();
         InputStream spriteStream = openResource("D1");
         skipBytes(spriteStream, 0);
         int framesBefore = 0;

         for(int i = 0; i < index; ++i) {
            framesBefore += readShortStream(spriteStream);
         }

         short frameCount = readShortStream(spriteStream);

         for(int i = 0; i < (35 - index - 1) * 2; ++i) {
            readUnsignedByte(spriteStream);
         }

         // Frame records follow the header, 12 bytes each, stored sheet after sheet. With counts
         // 10 and 4 before sheet 2, framesBefore is 14 and 168 bytes are skipped.
         skipBytes(spriteStream, framesBefore * 12);
         this.frameSourceX[target] = new short[frameCount];
         this.frameSourceY[target] = new short[frameCount];
         this.frameWidths[target] = new short[frameCount];
         this.frameHeights[target] = new short[frameCount];
         this.framePivotX[target] = new short[frameCount];
         this.framePivotY[target] = new short[frameCount];

         for(int i = 0; i < frameCount; ++i) {
            this.frameSourceX[target][i] = readShortStream(spriteStream);
            this.frameSourceY[target][i] = readShortStream(spriteStream);
            this.frameWidths[target][i] = readShortStream(spriteStream);
            this.frameHeights[target][i] = readShortStream(spriteStream);
            this.framePivotX[target][i] = readShortStream(spriteStream);
            this.framePivotY[target][i] = readShortStream(spriteStream);
         }

         closeStream(spriteStream);
         this.images[target] = loadImage("BS" + index + ".png");
         this.sheetSlots[index] = (byte)target;
         return target;
      }
   }

   // Frame ids hold the sprite sheet in the high 16 bits and the frame in the low 16 bits.
   public int getPivotX(int frameIdx) {
      int sheet = frameIdx >> 16;
      int frame = frameIdx & 0xFFFF;
      int slot = this.sheetSlots[sheet];
      if (slot < 0) {
         slot = this.loadSheet(sheet, 0);
      }

      return this.framePivotX[slot][frame];
   }

   public int getPivotY(int frameIdx) {
      int sheet = frameIdx >> 16;
      int frame = frameIdx & 0xFFFF;
      int slot = this.sheetSlots[sheet];
      if (slot < 0) {
         slot = this.loadSheet(sheet, 0);
      }

      return this.framePivotY[slot][frame];
   }

   public int getFrameWidth(int frameIdx) {
      int sheet = frameIdx >> 16;
      int frame = frameIdx & 0xFFFF;
      int slot = this.sheetSlots[sheet];
      if (slot < 0) {
         slot = this.loadSheet(sheet, 0);
      }

      return this.frameWidths[slot][frame] & 32767;
   }

   public int getFrameHeight(int frameIdx) {
      int sheet = frameIdx >> 16;
      int frame = frameIdx & 0xFFFF;
      int slot = this.sheetSlots[sheet];
      if (slot < 0) {
         slot = this.loadSheet(sheet, 0);
      }

      return this.frameHeights[slot][frame] & 32767;
   }

   public void setClip(int x, int y, int width, int height) {
      this.spriteClipX = x;
      this.spriteClipY = y;
      this.spriteClipWidth = width;
      this.spriteClipHeight = height;
   }

   public void drawSpriteLimited(int x, int y, int frameIdx, Graphics dst0, Graphics dst1, int cropLeft, int cropTop, int maxWidth, int maxHeight) {
      int sheet = frameIdx >> 16;
      int frame = frameIdx & 0xFFFF;
      int slot = this.sheetSlots[sheet];
      if (slot < 0) {
         slot = this.loadSheet(sheet, 0);
      }

      // The crop is applied to frame tables shared by every draw of this frame, so it is undone
      // right after the draw. Width 40, cropLeft 10, maxWidth 20 gives source x + 10 and width 20.
      // The high bit is kept.
      if (cropLeft < 0) {
         cropLeft = 0;
      }

      if (cropTop < 0) {
         cropTop = 0;
      }

      short originalSX = this.frameWidths[slot][frame];
      short originalSY = this.frameHeights[slot][frame];
      this.frameSourceX[slot][frame] += cropLeft;
      this.frameSourceY[slot][frame] += cropTop;
      this.frameWidths[slot][frame] = (short)(this.frameWidths[slot][frame] & 32768 | (this.frameWidths[slot][frame] & 32767) - cropLeft);
      this.frameHeights[slot][frame] = (short)(this.frameHeights[slot][frame] & 32768 | (this.frameHeights[slot][frame] & 32767) - cropTop);
      if ((this.frameWidths[slot][frame] & 32767) > maxWidth) {
         this.frameWidths[slot][frame] = (short)(this.frameWidths[slot][frame] & 32768 | maxWidth);
      }

      if ((this.frameHeights[slot][frame] & 32767) > maxHeight) {
         this.frameHeights[slot][frame] = (short)(this.frameHeights[slot][frame] & 32768 | maxHeight);
      }

      this.drawSprite(x, y, frameIdx, dst0, dst1);
      this.frameSourceX[slot][frame] -= cropLeft;
      this.frameSourceY[slot][frame] -= cropTop;
      this.frameWidths[slot][frame] = originalSX;
      this.frameHeights[slot][frame] = originalSY;
   }

   public void drawSprite(int x, int y, int frameIdx, Graphics dst0, Graphics dst1) {
      int sheet = frameIdx >> 16;
      int frame = frameIdx & 0xFFFF;
      int slot = this.sheetSlots[sheet];
      if (slot < 0) {
         slot = this.loadSheet(sheet, 0);
      }

      // the high bit of the width marks a mirrored frame
      int transform = 0;
      if ((this.frameWidths[slot][frame] & 32768) != 0) {
         transform = Sprite.TRANS_MIRROR;
      }

      int anchorX = this.framePivotX[slot][frame];
      int anchorY = this.framePivotY[slot][frame];
      int drawX = x - anchorX;
      int drawY = y - anchorY;
      int originX = drawX;
      int originY = drawY;
      int drawW = this.frameWidths[slot][frame] & 32767;
      int drawH = this.frameHeights[slot][frame] & 32767;
      int edge = drawX + drawW;
      int limit = this.spriteClipX + this.spriteClipWidth;
      if (edge > limit) {
         drawW -= edge - limit;
      }

      edge = drawY + drawH;
      limit = this.spriteClipY + this.spriteClipHeight;
      if (edge > limit) {
         drawH -= edge - limit;
      }

      if (drawX < this.spriteClipX) {
         drawW -= this.spriteClipX - drawX;
         drawX = this.spriteClipX;
      }

      if (drawY < this.spriteClipY) {
         drawH -= this.spriteClipY - drawY;
         drawY = this.spriteClipY;
      }

      if (drawW > 0 && drawH > 0) {
         if (transform != 0) {
            dst0.drawRegion(this.images[slot], this.frameSourceX[slot][frame] + ((this.frameWidths[slot][frame] & 32767) - drawX + originX) - drawW, this.frameSourceY[slot][frame] + drawY - originY, drawW, drawH, transform, drawX, drawY, 0);
         } else {
            dst0.drawRegion(this.images[slot], this.frameSourceX[slot][frame] + drawX - originX, this.frameSourceY[slot][frame] + drawY - originY, drawW, drawH, transform, drawX, drawY, 0);
         }
      }

   }

   /**
    * Loaded text depends on the language, so every cached group is reread when it changes.
    */
   public void setLanguage(int language) {
      if (this.textLanguage != language) {
         this.releaseTextGroups();
         this.textLanguage = (byte)language;
         this.reloadTextGroups();
      }

   }

   public int getTextGroupCount() {
      return 10;
   }

   public boolean advanceTextGroupLoad() {
      if (this.textGroupSlots[this.textReloadCursor] != -1) {
         this.loadTextGroup(this.textReloadCursor, this.textGroupSlots[this.textReloadCursor]);
      }

      if (this.textReloadCursor == 0 && this.textGroupSlots[0] == -2) {
         this.loadIndexData();
      }

      ++this.textReloadCursor;
      return this.textReloadCursor == 10;
   }

   public void releaseTextGroups() {
      if (this.textSlots != null) {
         for(int i = 0; i < 10; ++i) {
            if (this.textSlots[i] != null) {
               for(int j = 0; j < this.textSlots[i].length; ++j) {
                  this.textSlots[i][j] = null;
               }

               this.textSlots[i] = null;
            }
         }

         this.textSlots = null;
         System.gc();
      }
   }

   public void reloadTextGroups() {
      for(int i = 0; i < 10; ++i) {
         if (this.textGroupSlots[i] != -1) {
            this.loadTextGroup(i, this.textGroupSlots[i]);
         }
      }

      if (this.textGroupSlots[0] == -2) {
         this.loadIndexData();
      }

   }

   public void releaseTextGroup(int index) {
      byte slot = this.textGroupSlots[index];
      if (slot != -1) {
         for(int j = 0; j < this.textSlots[slot].length; ++j) {
            this.textSlots[slot][j] = null;
         }

         this.textSlots[slot] = null;
         this.textGroupSlots[index] = -1;
      }

      System.gc();
   }

   public int loadIndexData() {
      this.loadTextGroup(-2, 0);
      return 5;
   }

   public char[] getTextChars(int textId) {
      int group = textId >> 16;
      int slot = this.textGroupSlots[group];
      if (slot < 0) {
         slot = this.loadTextGroup(group, 0);
      }

      return this.textSlots[slot][textId & 0xFFFF];
   }

   public String charsToString(char[] chars) {
      return new String(chars);
   }

   /**
    * Unlike acquireSheet, slot 0 counts as cached here. Otherwise the first free slot 1–9 is used,
    * then slot 0.
    */
   public int acquireTextGroup(int index) {
      if (this.textGroupSlots[index] != -1) {
         return this.textGroupSlots[index];
      } else {
         for(int slot = 1; slot < 10; ++slot) {
            if (this.textSlots == null || this.textSlots[slot] == null) {
               return this.loadTextGroup(index, slot);
            }
         }

         return this.loadTextGroup(index, 0);
      }
   }

   // Loads text group 'index' (-2 for the index data) into slot 'target'; strings are zero-terminated bytes.
   public int loadTextGroup(int index, int target) {
      if (this.textSlots == null) {
         this.textSlots = new char[10][][];
      }

      for(int i = 0; i < 10; ++i) {
         if (this.textGroupSlots[i] == target) {
            this.textGroupSlots[i] = -1;
         }
      }

      if (this.textSlots[target] != null) {
         for(int i = 0; i < this.textSlots[target].length; ++i) {
            this.textSlots[target][i] = null;
         }

         this.textSlots[target] = null;
         System.gc();
      }

      short offset = 0;
      int fileNumber = 0;
      int count = 5;
      InputStream tableStream = openResource("D43");
      skipBytes(tableStream, 0);
      if (index != -2) {
         readUnsignedByte(tableStream);

         // Groups before index are read only to advance the stream. The last pass leaves count,
         // fileNumber and offset for this group.
         for(int i = 0; i <= index; ++i) {
            count = readUnsignedByte(tableStream);

            int j;
            // Each group has 5 entries, one per language, of (file byte, offset short). Reading up
            // to textLanguage keeps the entry for the current language, so textLanguage must be
            // 0..4 for the skip loop to stay aligned.
            for(j = 0; j <= this.textLanguage; ++j) {
               fileNumber = readUnsignedByte(tableStream);
               offset = readShortStream(tableStream);
            }

            for(; j < 5; ++j) {
               readUnsignedByte(tableStream);
               readShortStream(tableStream);
            }
         }
      } else {
         fileNumber = readUnsignedByte(tableStream);
      }

      closeStream(tableStream);
      InputStream textStream = openResource("D" + Integer.toString(fileNumber));
      skipBytes(textStream, offset);
      char[] buffer = new char[1024];
      this.textSlots[target] = new char[count][];

      for(int i = 0; i < count; ++i) {
         int len = 0;

         int ch;
         for(ch = readUnsignedByte(textStream); ch != 0; ch = readUnsignedByte(textStream)) {
            buffer[len++] = (char)ch;
         }

         this.textSlots[target][i] = new char[len];
         System.arraycopy(buffer, 0, this.textSlots[target][i], 0, len);
      }

      closeStream(textStream);
      // Index data is never recorded in textGroupSlots.
      if (index >= 0) {
         this.textGroupSlots[index] = (byte)target;
      }

      return target;
   }

   /**
    * Read once on first use: 11 option tables at byte 161 of the table, each a count followed by
    * packed text ids. table must be 0..10.
    */
   public int[] getOptionTable(int table) {
      if (this.optionTables == null) {
         this.optionTables = new int[11][];
         InputStream tableStream = openResource("D43");
         skipBytes(tableStream, 161);

         for(int i = 0; i < 11; ++i) {
            int count = readShortStream(tableStream);
            this.optionTables[i] = new int[count];

            for(int j = 0; j < count; ++j) {
               // The packed id moves to the group part of the text id. 0x0C05 becomes 0x30005:
               // group 3, text 5.
               int packedId = readShortStream(tableStream);
               // top 6 bits move to the group part of the text id, low 10 bits stay the text
               this.optionTables[i][j] = (packedId & 0xFC00) << 6 | packedId & 1023;
            }
         }

         closeStream(tableStream);
      }

      return this.optionTables[table];
   }

   public GameScreen(BCII_2 app) {
      super(false);
      this.app = app;
   }

   /**
    * Hiding pauses the game, stops music and clears bit 0 of loadedStages.
    */
   protected void hideNotify() {
      this.paused = true;
      this.unloadSong(true);
      this.loadedStages &= -2;
      this.loadProgress = 0;
      this.wasHidden = true;
      this.animFrame = 0;
      ++this.hideCount;
   }

   protected void showNotify() {
      this.loadedStages &= -2;
      this.songLoadCursor = 0;
      this.loadProgress = 0;
      this.animFrame = 0;
      this.paused = false;
   }


    public void loadResources()
    {
        currentSong = -1;
        try {
            // SB holds, in order: the song count byte; a short length followed by that many song
            // table bytes; the sound count byte n; n saveData bytes; 2n shorts of sound offsets, two
            // per entry; a label count; then the labels, each ending in a zero byte.
            InputStream is = getClass().getResourceAsStream("SB");
            songCount = (byte)is.read();
            short size = readShortStream(is);
            songTableData = new byte[size];
            readBytes(is, songTableData, 0, size);
            soundCount = (byte)is.read();
            saveData = new byte[soundCount];
            readBytes(is, saveData, 0, soundCount);
            soundOffsets = new short[soundCount << 1];
            readShorts(is, soundOffsets, 0, soundCount << 1);
            int count = is.read();
            labels = new StringBuffer[count];
            for (int i = 0; i < count; i++) {
                labels[i] = new StringBuffer();
                int ch;
                // labels are zero-terminated
                for (ch = is.read(); ch != 0; ch = is.read()) {
                    labels[i].append((char)ch);
                }
            }
            is.close();
        } catch (Exception e) {
        }

        // The player count comes from soundCount, so this call must follow the SB read. If that
        // read fails before soundCount is set, soundCount keeps its default of 0.
        initPlayers(2, soundCount);
        keyQueueDown = new int[16];
        keyQueueUp = new int[16];
        resetInput();
        setClip(0, 0, VIEW_WIDTH, 320);

        sheetSlots = new byte[35];
        frameSourceX = new short[35][];
        frameSourceY = new short[35][];
        frameWidths = new short[35][];
        frameHeights = new short[35][];
        framePivotX = new short[35][];
        framePivotY = new short[35][];
        images = new Image[35];

        for (int i = 0; i < 35; sheetSlots[i++] = -1) {
        }

        textGroupSlots = new byte[10];
        textLanguage = 0;
        for (int i = 0; i < 10; textGroupSlots[i++] = -1) {
        }

        textArguments = new StringBuffer[20];
        bgRandom = new Random();
        random = new Random();
        menuKeyMap = new int[35];
        battleKeyMap = new int[35];
        exploreKeyMap = new int[35];
        InputStream is = openResource("D0");
        skipBytes(is, 0);
        readInts(is, menuKeyMap, 0, 35);
        readInts(is, battleKeyMap, 0, 35);
        readInts(is, exploreKeyMap, 0, 35);
        closeStream(is);
        // activeKeyMap refers to the same array as menuKeyMap, not a copy, so writes through either
        // one change both.
        activeKeyMap = menuKeyMap;
        stats = new int[18];
        unitRows = new int[6][14];
        slotUnits = new int[6][];
        is = openResource("D45");
        preloadList = new byte[8];
        readBytes(is, preloadList, 0, 8);
        closeStream(is);
        is = openResource("D44");
        readInts(is, unitTypeSprites, 0, 17);
        for (int i = 0; i < 17; i++) {
            unitTypeParams[i] = new short[15];
            readShorts(is, unitTypeParams[i], 0, 15);
        }
        readInts(is, levelStatsTable, 0, 30);
        readBytes(is, attackTable, 0, 6);
        readBytes(is, defenceTable, 0, 6);
        readBytes(is, magicTable, 0, 6);
        itemCounts = new int[42];
        itemTable = new int[84];
        readInts(is, itemTable, 0, 84);
        closeStream(is);
        baseStats = new int[18];
        savedGame = new byte[2005];
        savedGame[0] = -1;
        acquireSheet(33);
        initMenuScreens(this);
        is = openResource("D56");
        areaPreloadList = new byte[11];
        readBytes(is, areaPreloadList, 0, 11);
        areaTable = new int[72];
        readInts(is, areaTable, 0, 72);
        messagePairLists = new int[6][];
        // Each message pair list is preceded by its length. A length of 0 leaves the row null, so readers
        // must check for null.
        for (int i = 0; i < 6; i++) {
            int count = readInt(is);
            if (count != 0) {
                messagePairLists[i] = new int[count];
                readInts(is, messagePairLists[i], 0, count);
            } else {
                messagePairLists[i] = null;
            }
        }
        frameHitRects = new int[115];
        readInts(is, frameHitRects, 0, 115);
        objectDefinitions = new int[50][];
        for (int i = 0; i < 50; i++) {
            objectDefinitions[i] = new int[5];
            readInts(is, objectDefinitions[i], 0, 5);
        }
        closeStream(is);
    }

    public void updateFrame()
    {
        if (loadedStages == 7)
        {
            // wasHidden is cleared only if nothing changed hideCount during this update.
            // Otherwise the next frame takes the dirty path again.
            int hideCountBefore = hideCount;
            activePlayerState = getPlayerState(0);
            // A dirty frame skips all other logic and sets pauseRequested. The first clean frame
            // with showingLoadingScreen 0 then runs the one-off reset below.
            if (wasHidden) {
                musicWaitsForKey = 1;
                pauseRequested = 1;
            } else {

                if (newlyPressedKeys != 0) {
                    musicWaitsForKey = 0;
                }
                if (showingLoadingScreen == 0)
                {
                    if (pauseRequested == 1) {
                        pauseRequested = 0;
                        softKeyLabelsPending = 1;
                        if (currentScreen == 0)
                        {
                            battleFlags |= 8;
                            messageId = 0;
                            currentScreen = 17;
                            nextScreen = 17;
                        } else {
                            panelNeedsRebuild = 1;
                        }
                    }
                    if (wasShowingLoadingScreen == 1) {
                        softKeyLabelsPending = wasShowingLoadingScreen;
                        wasShowingLoadingScreen = 0;
                    }
                }
                // showingLoadingScreen is reset before the update so it reflects only what this frame
                // set. A value of 1 is carried into wasShowingLoadingScreen, which makes the next
                // frame set softKeyLabelsPending again.
                showingLoadingScreen = 0;
                if (currentScreen == 0) {
                    updatePlay();
                } else {
                    advanceKeyQueue();
                }
                if (showingLoadingScreen == 1) {
                    wasShowingLoadingScreen = 1;
                }
            }
            if (hideCountBefore == hideCount) {
                wasHidden = false;
            }
        } else {
            // loading runs in three stages, each marked by one bit of loadedStages
            minFrameTime = 0;
            // total is the number of units across all three loading stages. It becomes the final
            // loadProgress.
            int total = getSheetCount() + getTextGroupCount() + getSongSoundCount();
            if ((loadedStages & 1) == 0)
            {
                if (loadNextSongSound())
                {
                    // loadProgress is the progress count, and render adds one to it before drawing
                    // each frame. Setting it to total minus 1 makes the bar show this stage's
                    // exact total: 5 sounds gives 4 here, which is drawn as 5.
                    loadProgress = getSongSoundCount() - 1;
                    loadedStages |= 1;
                }
            } else
            if ((loadedStages & 2) == 0)
            {
                if (loadProgress < getSongSoundCount()) {
                    loadProgress = getSongSoundCount();
                }
                if (advanceSheetLoad())
                {
                    loadProgress = getSheetCount() - 1;
                    loadProgress += getSongSoundCount();
                    loadedStages |= 2;
                }
            } else
            if ((loadedStages & 4) == 0)
            {
                if (loadProgress < getSongSoundCount() + getSheetCount()) {
                    loadProgress = getSongSoundCount() + getSheetCount();
                }
                if (advanceTextGroupLoad()) {
                    loadedStages |= 4;
                }
            }

            if (loadedStages == 7)
            {
                loadProgress = total - 1;
                animFrame = 0;
            }
        }
    }

    public void updateMusic() {
        if (loadedStages == 7)
        {
            // A changed requestedMusic is first only recorded in lastRequestedMusic, and a running
            // player is stopped. Playback starts on a later call, once the request has stayed the
            // same.
            if (soundOn == 1 && requestedMusic != -1 && musicWaitsForKey != 1 && showingLoadingScreen == 0 && requestedMusic == lastRequestedMusic)
            {
                // activePlayerState is player 0's state, read in updateFrame, so a player that is
                // already running is not started again.
                if (activePlayerState != Player.STARTED) {
                	playSound(requestedMusic, 0, soundOn, 1);
                }
            }
            else
            {
                if (activePlayerState == Player.STARTED) {
                    stopSound(0);
                }
                lastRequestedMusic = requestedMusic;
            }
        }
    }

    public void render(Graphics g)
    {
        screenGraphics = g;
        bufferGraphics = g;
        screenGraphics.setClip(0, 0, VIEW_WIDTH, 320);
        if (loadedStages != 7)
        {
            if (animFrame == 0)
            {
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, VIEW_WIDTH, 320);
            }
            int total = getSheetCount() + getTextGroupCount() + getSongSoundCount();
            loadProgress++;
            drawProgressBar(0, 300, VIEW_WIDTH, 20, loadProgress, total, 0, 0, screenGraphics);
        } else
        {
            if (wasHidden)
            {
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, VIEW_WIDTH, 320);
                resetInput();
                animFrame = 0;
            }
            if (currentScreen == 0)
            {
                paintState();
                if (iconMenuOpen == 1) {
                    drawIcons();
                }
                if (activeItem != -1) {
                    drawItemBar();
                }
                animTick++;
                phaseFrame = 0;
            } else
            {
                updateScreen();
            }
            if (showingLoadingScreen != 0)
            {
                setSoftKeyLabels(null, null);
                screenGraphics.setClip(0, 0, VIEW_WIDTH, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, VIEW_WIDTH, 320);
                setFont(screenGraphics, 0, 0, 0);
                setTextBox(23, -1, 0, 0, VIEW_WIDTH, 0, 0);
                textArguments[0] = dotSuffixes[animFrame % dotSuffixes.length];
                drawWrappedText(getTextChars(8), 0, VIEW_HEIGHT, 36, 0);
                if (currentScreen == 0 && currentState != -1)
                {
                    setFont(null, 0, 0, 0);
                    setTextBox(23, 0, -1, 0, VIEW_WIDTH, 0, 0);
                    // Record 28 is the default. When currentState is 1, record 21 + areaIndex is
                    // used instead.
                    int textId = 28;
                    if (currentState == 1) {
                        textId = 21 + areaIndex;
                    }
                    int textHeight = drawWrappedText(getTextChars(textId), 120, 0, 17, 0);
                    // Shift binds looser than minus, so this is (297 - textHeight) / 2, which centres
                    // a block of that height in the 297 pixels above the status strip. For example,
                    // a textHeight of 97 gives boxY = 100.
                    int boxY = VIEW_HEIGHT - textHeight >> 1;
                    // The sum is halved here too, giving the midpoint between boxY and the value
                    // drawFrame returns.
                    int textY = boxY + drawFrame(8, boxY, 224, textHeight) >> 1;
                    setFont(screenGraphics, 0, 0, 0);
                    drawWrappedText(getTextChars(textId), 120, textY, 17, 2);
                }
                minFrameTime = 0;
            }
        }
        if (softKeyLabelsChanged == 1 && showingLoadingScreen == 0)
        {
            softKeyLabelsChanged = 0;
            // The status strip is the bottom 23 pixels, rows 297 to 319. It is redrawn only when
            // softKeyLabelsChanged is set and showingLoadingScreen is 0.
            screenGraphics.setClip(0, VIEW_HEIGHT, VIEW_WIDTH, 23);
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, VIEW_HEIGHT, VIEW_WIDTH, 23);
            screenGraphics.setColor(0);
            textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            screenGraphics.setFont(textFont);
            if (rightSoftKeyLabel != null) {
                screenGraphics.drawString(charsToString(rightSoftKeyLabel), 238, 299, Graphics.RIGHT | Graphics.TOP);
            }
            if (leftSoftKeyLabel != null) {
                screenGraphics.drawString(charsToString(leftSoftKeyLabel), 2, 299, Graphics.LEFT | Graphics.TOP);
            }
        }
        screenGraphics = null;
        bufferGraphics = null;
        animFrame++;
    }
}
