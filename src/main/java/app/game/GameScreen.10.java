package app.game;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public long startTime;
    public long elapsedTime;
    public boolean paused = false;
    public long elapsedTime2 = 0;
    public int redrawFlag = 0;
    public char dialogText[] = null;
    public char currentText[] = null;
    public int animFrame = 0;
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public int gameState = 0;
    public int itemCount = 0;
    public int inputMode = 1;
    public byte currentSong;
    public byte levelCount;
    public byte tileData[];
    public byte cursorY;
    public byte saveData[];
    public StringBuffer labels[];
    public short soundOffsets[];
    public int activePlayer;
    public int cursorRow2 = 0;
    public static Font smallFont;
    public static StringBuffer hudText[];
    public static Graphics currentGraphics;
    public int slotFlags[];
    public int animFrames[];
    public int keyState3;
    public int activeGrid[];
    public Random random;
    public Random random2;
    public int enemyY[];
    public int enemyX[];
    public int enemyType[];
    public byte mapData[];
    public int cursorRow = 1;
    public int cursorCol = 1;
    public byte keyDownHeld = 0;
    public int drawOffset = 0;
    public int pendingCode = 0;
    public int fadeLevel = 0;
    public int currentState;
    public int animTick;
    public int baseStats[];
    public int pauseTicks;
    public int activeItem = -1;

    public byte boardBytes[];
    public int initFlag = 1;
    public int levelScores[] = new int[17];
    public short levelLayouts[][] = new short[17][];
    public int highScores[] = new int[30];
    public byte keyBuffer[] = new byte[6];
    public byte itemSlots[] = new byte[6];
    public byte abilitySlots[] = new byte[6];
    public int itemCounts[];
    public int colorMap[];
    public int particleLife[];
    public int flags = 16;
    public int cardRows[][];
    public int columnMatrix[][];
    public int clipCount = 0;
    public byte buffer2[];
    public byte outputBuffer[];
    public int fontWidths[];
    public short cursorPos;
    public int shapeRows[][];
    public int hudValues[];
    public int actionIndex;
    public byte animFrames2[];
    public int extras[];
    public int grid[][];
    public byte dirX[] = {
        -1, 0, 1, 0
    };

    public int aFlag;
    public int layerIndex;
    public int drawMode;
    public int animTarget = -1;
    public int lastBank = -1;
    public int menuDepth;
    public StringBuffer dotSuffixes[] = {
        new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."), new StringBuffer("...")
    };
    public int dotIndex;
    public byte rawBytes[];
    public short frameOffsetX[][];
    public short frameOffsetY[][];
    public short frameRects[][];
    public short frameCoords[][];
    public short frameSizes[][];
    public short frameAnchors[][];
    public Image images[];
    public int clipX2;
    public byte imageFlags;
    public byte imageData[];
    public char glyphTable[][][];
    public boolean dirtyFlag = false;
    public int changeCounter = 0;

    public void loadResources()
    {
        currentSong = -1;
        try {
            // SB holds, in order: a level count byte; a short length followed by that many tile
            // bytes; a count byte n; n save bytes; 2n shorts of sound offsets, two per entry; a
            // label count; then the labels, each ending in a zero byte.
            InputStream is = getClass().getResourceAsStream("SB");
            levelCount = (byte)is.read();
            short size = readShortStream(is);
            tileData = new byte[size];
            readBytes(is, tileData, 0, size);
            cursorY = (byte)is.read();
            saveData = new byte[cursorY];
            readBytes(is, saveData, 0, cursorY);
            soundOffsets = new short[cursorY << 1];
            readShorts(is, soundOffsets, 0, cursorY << 1);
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

        // The player count comes from cursorY, so this call must follow the SB read. If that read
        // fails before cursorY is set, cursorY keeps its default of 0.
        initPlayers(2, cursorY);
        slotFlags = new int[16];
        animFrames = new int[16];
        resetInput();
        setClip(0, 0, 240, 320);

        rawBytes = new byte[35];
        frameOffsetX = new short[35][];
        frameOffsetY = new short[35][];
        frameRects = new short[35][];
        frameCoords = new short[35][];
        frameSizes = new short[35][];
        frameAnchors = new short[35][];
        images = new Image[35];

        for (int i = 0; i < 35; rawBytes[i++] = -1) {
        }

        imageData = new byte[10];
        imageFlags = 0;
        for (int i = 0; i < 10; imageData[i++] = -1) {
        }

        hudText = new StringBuffer[20];
        random = new Random();
        random2 = new Random();
        enemyY = new int[35];
        enemyX = new int[35];
        enemyType = new int[35];
        InputStream is = openResource("D0");
        skipBytes(is, 0);
        readInts(is, enemyY, 0, 35);
        readInts(is, enemyX, 0, 35);
        readInts(is, enemyType, 0, 35);
        closeStream(is);
        // activeGrid refers to the same array as enemyY, not a copy, so writes through either one
        // change both.
        activeGrid = enemyY;
        particleLife = new int[18];
        cardRows = new int[6][14];
        columnMatrix = new int[6][];
        is = openResource("D45");
        buffer2 = new byte[8];
        readBytes(is, buffer2, 0, 8);
        closeStream(is);
        is = openResource("D44");
        readInts(is, levelScores, 0, 17);
        for (int i = 0; i < 17; i++) {
            levelLayouts[i] = new short[15];
            readShorts(is, levelLayouts[i], 0, 15);
        }
        readInts(is, highScores, 0, 30);
        readBytes(is, keyBuffer, 0, 6);
        readBytes(is, itemSlots, 0, 6);
        readBytes(is, abilitySlots, 0, 6);
        itemCounts = new int[42];
        colorMap = new int[84];
        readInts(is, colorMap, 0, 84);
        closeStream(is);
        baseStats = new int[18];
        boardBytes = new byte[2005];
        boardBytes[0] = -1;
        acquireSlot(33);
        loadScreen(this);
        is = openResource("D56");
        outputBuffer = new byte[11];
        readBytes(is, outputBuffer, 0, 11);
        fontWidths = new int[72];
        readInts(is, fontWidths, 0, 72);
        shapeRows = new int[6][];
        // Each shape row is preceded by its length. A length of 0 leaves the row null, so readers
        // must check for null.
        for (int i = 0; i < 6; i++) {
            int count = readIntStream(is);
            if (count != 0) {
                shapeRows[i] = new int[count];
                readInts(is, shapeRows[i], 0, count);
            } else {
                shapeRows[i] = null;
            }
        }
        extras = new int[115];
        readInts(is, extras, 0, 115);
        grid = new int[50][];
        for (int i = 0; i < 50; i++) {
            grid[i] = new int[5];
            readInts(is, grid[i], 0, 5);
        }
        closeStream(is);
    }

    public void updateFrame()
    {
        if (gameState == 7)
        {
            // dirtyFlag is cleared only if nothing changed changeCounter during this update.
            // Otherwise the next frame takes the dirty path again.
            int k = changeCounter;
            dotIndex = getPlayerState(0);
            // A dirty frame skips all other logic and sets aFlag. The first clean frame with
            // drawMode 0 then runs the one-off reset below.
            if (dirtyFlag) {
                menuDepth = 1;
                aFlag = 1;
            } else {

                if (keyState3 != 0) {
                    menuDepth = 0;
                }
                if (drawMode == 0)
                {
                    if (aFlag == 1) {
                        aFlag = 0;
                        initFlag = 1;
                        if (cursorRow == 0)
                        {
                            flags |= 8;
                            pendingCode = 0;
                            cursorRow = 17;
                            cursorCol = 17;
                        } else {
                            keyDownHeld = 1;
                        }
                    }
                    if (layerIndex == 1) {
                        initFlag = layerIndex;
                        layerIndex = 0;
                    }
                }
                // drawMode is reset before the update so it reflects only what this frame set. A
                // value of 1 is carried into layerIndex, which makes the next frame set initFlag
                // again.
                drawMode = 0;
                if (cursorRow == 0) {
                    updateFrame2();
                } else {
                    advanceKeyQueue();
                }
                if (drawMode == 1) {
                    layerIndex = 1;
                }
            }
            if (k == changeCounter) {
                dirtyFlag = false;
            }
        } else {
            // loading runs in three stages, each marked by one bit of gameState
            startTime = 0;
            int i = getSlotCount();
            int j = getRecordCount();
            int l = getSongSoundCount();
            // i is the total number of units across all three loading stages. It becomes the final
            // itemCount.
            i += j + l;
            if ((gameState & 1) == 0)
            {
                if (loadNextSound())
                {
                    // itemCount is the progress count, and render adds one to it before drawing
                    // each frame. Setting it to total minus 1 makes the bar show this stage's
                    // exact total: 5 sounds gives 4 here, which is drawn as 5.
                    itemCount = getSongSoundCount() - 1;
                    gameState |= 1;
                }
            } else
            if ((gameState & 2) == 0)
            {
                // The count is only raised, never lowered, so the bar cannot move backwards when a
                // stage starts.
                if (itemCount < getSongSoundCount()) {
                    itemCount = getSongSoundCount();
                }
                if (advanceLoad())
                {
                    itemCount = getSlotCount() - 1;
                    itemCount += getSongSoundCount();
                    gameState |= 2;
                }
            } else
            if ((gameState & 4) == 0)
            {
                if (itemCount < getSongSoundCount() + getSlotCount()) {
                    itemCount = getSongSoundCount() + getSlotCount();
                }
                if (advanceRecordLoad()) {
                    gameState |= 4;
                }
            }

            // All three bits set means loading is done. Setting animFrame to 0 makes the next
            // render clear the screen to white first.
            if (gameState == 7)
            {
                itemCount = i - 1;
                animFrame = 0;
            }
        }
    }

    public void handleInput2() {
        if (gameState == 7)
        {
            int i = changeCounter;

            // A changed animTarget is first only recorded in lastBank, and a running player is
            // stopped. Playback starts on a later call, once the target has stayed the same.
            if (inputMode == 1 && animTarget != -1 && menuDepth != 1 && drawMode == 0 && animTarget == lastBank)
            {
                // dotIndex is player 0's state, read in updateFrame. 400 is Player.STARTED, so a
                // player that is already running is not started again.
                if (dotIndex != 400) {
                	startPlayer(animTarget, 0, inputMode, 1);
                }
            }
            else
            {
                if (dotIndex == 400) {
                    stopActivePlayer(0);
                }
                lastBank = animTarget;
            }
        }
    }

    public void render(Graphics g)
    {
        screenGraphics = g;
        bufferGraphics = g;
        screenGraphics.setClip(0, 0, 240, 320);
        if (gameState != 7)
        {
            // Only the first loading frame clears the screen; later frames draw just the bar.
            if (animFrame == 0)
            {
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, 240, 320);
            }
            int i = getSlotCount();
            int k = getRecordCount();
            int j = getSongSoundCount();
            i += k + j;
            // While loading, the bar also advances by one each frame, on top of the per-stage
            // values set in updateFrame.
            itemCount++;
            drawProgressBar(0, 300, 240, 20, itemCount, i, 0, 0, screenGraphics);
        } else
        {
            if (dirtyFlag)
            {
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, 240, 320);
                resetInput();
                animFrame = 0;
            }
            if (cursorRow == 0)
            {
                exitState();
                if (pauseTicks == 1) {
                    drawIcons();
                }
                if (activeItem != -1) {
                    drawBottomBar();
                }
                animTick++;
                drawOffset = 0;
            } else
            {
                updateScreen();
            }
            if (drawMode != 0)
            {
                setTextBuffers(null, null);
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 320);
                setFont(screenGraphics, 0, 0, 0);
                setCameraBounds(23, -1, 0, 0, 240, 0, 0);
                // Cycles through "", ".", ".." and "..." as animFrame counts up, repeating every
                // four frames.
                hudText[0] = dotSuffixes[animFrame % dotSuffixes.length];
                drawWrappedText(getRecordChars(8), 0, 297, 36, 0);
                if (cursorRow == 0 && currentState != -1)
                {
                    setFont(null, 0, 0, 0);
                    setCameraBounds(23, 0, -1, 0, 240, 0, 0);
                    // Record 28 is the default. When currentState is 1, record 21 + actionIndex is
                    // used instead.
                    int k = 28;
                    if (currentState == 1) {
                        k = 21 + actionIndex;
                    }
                    int l = drawWrappedText(getRecordChars(k), 120, 0, 17, 0);
                    // Shift binds looser than minus, so this is (297 - l) / 2, which centres a
                    // block of height l in the 297 pixels above the status strip. For example, l =
                    // 97 gives k1 = 100.
                    int k1 = 297 - l >> 1;
                    // The sum is halved here too, giving the midpoint between k1 and the value
                    // drawFrame returns.
                    int k2 = k1 + drawFrame(8, k1, 224, l) >> 1;
                    setFont(screenGraphics, 0, 0, 0);
                    drawWrappedText(getRecordChars(k), 120, k2, 17, 2);
                }
                startTime = 0;
            }
        }
        if (redrawFlag == 1 && drawMode == 0)
        {
            redrawFlag = 0;
            // The status strip is the bottom 23 pixels, rows 297 to 319. It is redrawn only when
            // redrawFlag is set and drawMode is 0.
            screenGraphics.setClip(0, 297, 240, 23);
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(0, 297, 240, 23);
            screenGraphics.setColor(0);
            // System face, plain style, small size.
            smallFont = Font.getFont(0, 0, 8);
            screenGraphics.setFont(smallFont);
            if (dialogText != null) {
                // Anchor 24 is RIGHT|TOP, so this text sits against the right edge. Anchor 20
                // below is LEFT|TOP.
                screenGraphics.drawString(charsToString(dialogText), 238, 299, 24);
            }
            if (currentText != null) {
                screenGraphics.drawString(charsToString(currentText), 2, 299, 20);
            }
        }
        // The Graphics passed to render is held only for the length of this call.
        screenGraphics = null;
        bufferGraphics = null;
        animFrame++;
    }

}
