package app.game;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game screen that drives level loading, the in-level state machine, player movement and drawing.
 * lightLevel selects a loading or teardown step and is -1 while a level runs. gameState2 selects
 * the in-level phase.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long startTime;

    public long elapsedTime;

    public char[] dialogText = null;

    public char[] currentText = null;

    public int animFrame = 0;

    public Graphics screenGraphics;

    public Graphics bufferGraphics;

    public byte currentSong;

    public byte levelCount;

    public byte[] tileData;

    public int cursorRow2 = 0;

    public static Font smallFont;

    public static StringBuffer[] hudText;

    /**
     * Screen size in pixels, used for full-screen fills and for the collapsing outline.
     */
    private static final int W = 240;

    private static final int H = 297;

    public static int clipX;

    public static int clipWidth2;

    public int[] keyQueueDown;

    public int frameCursor;

    public int keyState3;

    public int[] activeGrid;

    public int[] cellCopy;

    public int bulletCount;

    public int cameraY;

    public int coins;

    public int bufferWidth;

    public int viewHeight;

    public byte[] paletteData;

    public long lastKeyTime;

    public int cursorRow = 1;

    public int cursorCol = 1;

    public byte keyUpHeld = 0;

    public int pendingCode = 0;

    public int fadeLevel = 0;

    public int[] colCounts;

    public int loaded = -1;

    public int currentState;

    public int exitMode;

    public int animTick;

    public int[] playerStats;

    public int[] baseStats;

    public int animPhase = 3;

    public byte[] boardBytes;

    public int mapCols;

    public int initFlag = 1;

    public int moveMode;

    public byte initBits;

    public int[] levelScores = new int[17];

    public int[] colorMap;

    public int[] particleLife;

    public int cameraTop;

    public long gameTime;

    public int comboCount;

    public int frameCounter;

    public int bonusLives;

    public int pressCount;

    public int bonusTotal;

    public int bootLevel = 0;

    public int pauseValue = 0;

    public byte[] outputBuffer;

    public int[] fontWidths;

    public short cursorPos;

    public int[][] shapeRows;

    public int[] pathTable;

    public int playerLevel;

    public int jumpTarget = -1;

    /**
     * Two rows of six sprite frame ids. Entries 0 to 3 are chosen by facing direction, and entry 4
     * is used in gameState2 5 and 7. The level table picks the row.
     */
    public int[][] buttonMasks = { { 589828, 589836, 589844, 589852, 589856, 589860 }, 
                                    { 589824, 589832, 589840, 589848, 589856, 589860 }};

    public int[] buttonStates;

    public int buttonIndex;

    public int cursorIndex;

    public int inputDelay;

    public int hintIndex;

    public int hintTimer;

    public int introTimer;

    public int creditsIndex;

    public int creditsTimer;

    public int fadeTimer;

    public int fadeDir;

    public int animCounter;

    public int focusSprite;

    public int actionIndex;

    public int snowCount;

    public int lightLevel;

    public int cloudX;

    public int cloudY;

    public int mountainX;

    public int mountainY;

    public int colorIndex;

    public int bushCount;

    public int[] keyTable;

    public int objectCount;

    public int[] drawOrder;

    public int dataLength;

    public short[] gateTiles;

    public short[] doorTiles;

    public byte[] indexes;

    public byte[] animFrames2;

    public short[] animCounters;

    public byte[] dataB;

    public short[] shadowTiles;

    public int hitSprite;

    public int overlaySprite;

    public int chestCount;

    public int keyCount;

    public int doorCount;

    public int scriptSprite;

    public int leverCount;

    public int animSprite;

    public int animStartX;

    public int animStartY;

    public int animDuration;

    public int dataCount2;

    public short[] spriteLeft;

    public short[] spriteTop;

    public short[] spriteWidthIdx;

    public short[] shortTableA;

    public byte[] spriteActive;

    public byte[] flagArr;

    public short[] shortTableB;

    public short[] spriteNext;

    public byte[] scriptBytes;

    public int activeSprite;

    public int lastSprite;

    public int[][] grid;

    public int gameState2 = 1;

    public int gridWidth;

    public int gridHeight;

    public int gridDepth;

    public int chapterIndex;

    /**
     * Sideways drift of the floating item sprite, with one entry per two frames.
     */
    public byte[] dirX = { -1, 0, 1, 0 };

    /**
     * The four outline corners as x,y pairs: indexes 0-1, 2-3, 4-5 and 6-7.
     */
    public short[] dirLengths = new short[8];

    public int edgeFlags;

    public int drawMode;

    public int animTarget = -1;

    public short[][] frameAnchors;

    /**
     * Reads a level. The read order below is the stream order, so one read out of step misaligns
     * every later table. Only the entrance record at buttonIndex is kept. Every other record is
     * skipped as six bytes, so the kept record's three shorts must span the same size.
     */
    public void loadLevel(InputStream stream) {
        byte count = readByteStream(stream);
        for (int i = 0; i < count; i++) {
            if (i == buttonIndex) {
                inputDelay = readShortStream(stream);
                hintIndex = readShortStream(stream);
                cursorIndex = (byte) readShortStream(stream);
                continue;
            }
            skipBytes(stream, 6);
        }
        // The byte arrives signed. Adding 256 and masking gives an unsigned count of 0..255, so
        // -56 becomes 200. A count of 0 yields empty tables.
        dataLength = readByteStream(stream);
        dataLength += 256;
        dataLength &= 0xff;
        gateTiles = new short[dataLength];
        doorTiles = new short[dataLength];
        indexes = new byte[dataLength];
        animFrames2 = new byte[dataLength];
        dataB = new byte[dataLength];
        shadowTiles = new short[dataLength];
        animCounters = new short[dataLength];
        keyTable = new int[dataLength];
        drawOrder = new int[dataLength];
        for (int i = 0; i < dataLength; i++) {
            indexes[i] = readByteStream(stream);
            animFrames2[i] = readByteStream(stream);
            gateTiles[i] = readShortStream(stream);
            doorTiles[i] = readShortStream(stream);
            animCounters[i] = readShortStream(stream);
            dataB[i] = readByteStream(stream);
            shadowTiles[i] = readShortStream(stream);
        }
        // Same unsigned conversion as dataLength.
        dataCount2 = readByteStream(stream);
        dataCount2 += 256;
        dataCount2 &= 0xff;
        spriteLeft = new short[dataCount2];
        spriteTop = new short[dataCount2];
        spriteWidthIdx = new short[dataCount2];
        shortTableA = new short[dataCount2];
        spriteActive = new byte[dataCount2];
        flagArr = new byte[dataCount2];
        spriteNext = new short[dataCount2];
        shortTableB = new short[dataCount2];
        for (int i = 0; i < dataCount2; i++) {
            spriteLeft[i] = readShortStream(stream);
            spriteTop[i] = readShortStream(stream);
            spriteWidthIdx[i] = readShortStream(stream);
            shortTableA[i] = readShortStream(stream);
            spriteActive[i] = readByteStream(stream);
            flagArr[i] = readByteStream(stream);
            shortTableB[i] = readShortStream(stream);
            spriteNext[i] = readShortStream(stream);
            // type 24 entries depend on the player level; failed ones are switched to type 26
            if (spriteActive[i] == 24) {
                boolean flag = false;
                // The low six bits hold the level operand, 0..63. The masks are tested on the
                // sign-extended short, so -32640 is 0x8080, -32704 is 0x8040 and -32768 is 0x8000.
                // 0x8080 must be tested first because the two tests after it also match it. For
                // example, 0x8085 means playerLevel >= 5. With none of these bits set, the test
                // fails.
                int arg = shortTableB[i] & 63;
                short target = spriteNext[i];
                if ((shortTableB[i] & -32640) == -32640) {
                    flag = playerLevel >= arg;
                } else if ((shortTableB[i] & -32704) == -32704) {
                    flag = playerLevel <= arg;
                } else if ((shortTableB[i] & -32768) == -32768) {
                    flag = playerLevel == arg;
                } else if ((shortTableB[i] & 64) == 64)
                    flag = playerLevel < arg;
                else if ((shortTableB[i] & 128) == 128)
                    flag = playerLevel > arg;
                // A passing entry stays type 24 unless its target is 64. In that case snowCount
                // takes the entry's flag byte and the entry is switched to 26 as well.
                if (flag != false) {
                    if (target == 64) {
                        snowCount = flagArr[i];
                        spriteActive[i] = 26;
                    }
                } else
                    spriteActive[i] = 26;
            }
        }
        cursorPos = readShortStream(stream);
        // This length is used signed, so the script block holds at most 127 bytes.
        byte len = readByteStream(stream);
        scriptBytes = new byte[len];
        readBytes(stream, scriptBytes, 0, len);
    }

    public void resetState2() {
        lightLevel = 0;
        initFlag = 1;
        // This shares the array rather than copying it, so later writes through playerStats also
        // change baseStats.
        playerStats = baseStats;
    }

    public void startLevel() {
        currentState = -1;
        exitMode = 1;
        animTick = 0;
        gameState2 = 0;
        gridHeight = 0;
        animPhase = 3;
        // mapCols 0 means a fresh start with progress zeroed. Setting it to 2 makes step 4 of
        // runStateMachine call saveState. Otherwise the action and level come from the first two
        // board bytes.
        if (mapCols == 0) {
            initBits = 0;
            playerLevel = 0;
            actionIndex = 0;
            snowCount = 0;
            mapCols = 2;
        }
        else {
            actionIndex = boardBytes[0];
            playerLevel = boardBytes[1];
        }
        lightLevel = 0;
        resetFlags();
    }

    /**
     * Tears the level down one step per call. When called with lightLevel 0 it only advances. It
     * returns -1 until step 5 frees the level tables, sets gameState2 to 1 and returns 0.
     */
    public int stepState() {
        animTarget = -1;
        if (lightLevel == 1)
            stepWait();
        else if (lightLevel == 2)
            stopSong(false);
        else if (lightLevel == 3)
            releaseAll();
        else if (lightLevel == 4) {
            if (jumpTarget != -1) {
                releaseRecord(jumpTarget);
                jumpTarget = -1;
            }
        }
        else if (lightLevel == 5) {
            releaseImages();
            gameState2 = 1;
            lightLevel = 0;
            gateTiles = null;
            doorTiles = null;
            indexes = null;
            animFrames2 = null;
            dataB = null;
            shadowTiles = null;
            animCounters = null;
            keyTable = null;
            drawOrder = null;
            spriteLeft = null;
            spriteTop = null;
            spriteWidthIdx = null;
            shortTableA = null;
            spriteActive = null;
            flagArr = null;
            spriteNext = null;
            shortTableB = null;
            scriptBytes = null;
            return 0;
        }
        lightLevel++;
        return -1;
    }

    /**
     * Called once per frame. It returns 4 once the closing outline of gameState2 4 has collapsed,
     * and 1 otherwise. Loading steps 0 to 4 each do one slice of work per call. cloudX serves as
     * the loop counter during loading and as the camera x once lightLevel is -1.
     */
    public int runStateMachine() {
        startTime=66;
        activeGrid = cellCopy;
        if (lightLevel == 0) {
            cloudX = 0;
            lightLevel = 2;
            // Only a level change (gameState2 0) releases slots 10..22 and reloads map data. Any
            // other state goes straight to slot acquisition.
            if (gameState2 == 0) {
                cloudX = 0;
                while (cloudX < 13) {
                    releaseSlot(10 + cloudX);
                    cloudX++;
                }
                if (jumpTarget != -1) {
                    releaseRecord(jumpTarget);
                    jumpTarget = -1;
                }

                System.gc();
                releaseImages();
                // Each action owns 12 ints in fontWidths:
                cloudX = actionIndex * 12;
                snowCount = fontWidths[cloudX++];
                loadMap(new StringBuffer("D").append(fontWidths[cloudX++]), fontWidths[cloudX]);
                lightLevel = 1;
                clearFlags(0);
                return 1;
            }
            return 1;
        }
        if (lightLevel == 1) {
            cloudX = actionIndex * 12 + 3;
            // Repeats every frame until loadStage returns 100.
            if (loadStage(new StringBuffer("D").append(fontWidths[cloudX++]), fontWidths[cloudX++], snowCount, new StringBuffer("D").append(fontWidths[cloudX++]),
                    fontWidths[cloudX]) == 100) {
                cloudX = 0;
                lightLevel = 2;
            }
            return 1;
        }
        if (lightLevel == 2) {
            if (cloudX != outputBuffer.length)
                acquireSlot(outputBuffer[cloudX++]);
            else {
                cloudX = 0;
                lightLevel = 3;
            }
            return 1;
        }
        if (lightLevel == 3) {
            // Bits 0..12 of cursorPos choose which levelScores entries to load, and the slot id is
            // the entry's high 16 bits. For example, cursorPos 5 loads entries 0 and 2.
            if ((cursorPos & 1 << cloudX) != 0)
                acquireSlot(levelScores[cloudX] >> 16);
            cloudX++;
            if (cloudX == 13)
                lightLevel = 4;
            return 1;
        }
        if (lightLevel == 4) {
            if (gameState2 == 0) {
                // Entries still at type 24 passed their level test in loadLevel. Each script byte
                // becomes the high byte of a flag id whose low byte is the entry's spriteNext.
                for (int i = 0; i < dataCount2; i++) {
                    if (spriteActive[i] == 24) {
                        short x = spriteNext[i];
                        int item;
                        while ((item = nextScriptByte(i)) != -1)
                            setSpriteFlags((x & 0xff | (item << 8)), 1);
                    }
                }
            }
            if (mapCols == 1)
                loadState2();
            else if (mapCols == 2)
                saveState();
            mapCols = 0;
            cloudX = inputDelay;
            cloudY = hintIndex;
            colorIndex = 0;
            bushCount = 0;
            setScrollClamped(cloudX, cloudY);
            lightLevel = -1;
            animSprite = -1;
            focusSprite = -1;
            fadeTimer = 0;
            fadeDir = 0;
            gridHeight = 255;
            gameState2 = 2;
            // ARGB fill with the alpha in the top byte over dark grey. An alpha of 255 gives
            // 0xFF1F1F1F, which fully covers the screen before the fade-in.
            gridWidth = gridHeight << 24 | 0x1f1f1f;
            pathTable = shapeRows[fontWidths[actionIndex * 12 + 11]];
            activeSprite = -1;
            lastSprite = -1;
            leverCount = -1;
            scriptSprite = -1;
            overlaySprite = -1;
            buttonStates = buttonMasks[fontWidths[actionIndex * 12 + 7]];
            stopActivePlayer(0);
            jumpTarget = fontWidths[actionIndex * 12 + 10];
            acquireRecord(jumpTarget);
            resetInput();
            initFlag = 1;
            return 1;
        }
        if (lightLevel == -1) {
            animTarget = fontWidths[actionIndex * 12 + 9];
            int animResult;
            char[] textBuf;
            if (animPhase == 3 && initFlag == 1) {
                textBuf = getRecordChars(7);
                if (gameState2 != 3)
                    textBuf = getRecordChars(0);
                if (overlaySprite == -1)
                    setTextBuffers(null, textBuf);
                else
                    setTextBuffers(getRecordChars(2), textBuf);
                initFlag = 0;
            }
            collectVisible();
            if (playerLevel == 11) {
                cursorCol = 21;
                cursorRow = 21;
            }
            if (gameState2 == 3) {
                chooseDirection();
                updateSprites();
                checkActiveSprite();
                advancePlayer();
                moveMode = 4;
                if (gameState2 != 3)
                    initFlag = 1;
            }
            else {
                fadeTimer = 0;
                fadeDir = 0;
                moveMode = 0;
                    if (gameState2 == 1) {
                        // Fades out in steps of 32, so from 0 it reaches 255 after eight frames.
                        // When it completes, the exit taken sets the next action from the high
                        // byte of its shortTableB and the entrance from the low byte.
                        gridHeight += 32;
                        if (gridHeight >= 255) {
                            gridHeight = 255;
                            lightLevel = 0;
                            if (lastSprite != -1) {
                                actionIndex = shortTableB[lastSprite] >> 8 & 0xff;
                                buttonIndex = shortTableB[lastSprite] & 0xff;
                                lastSprite = -1;
                            }
                            gameState2 = 0;
                        }
                        gridWidth = gridHeight << 24 | 0x1f1f1f;
                    }
                    else if (gameState2 == 2) {
                        // Fades in from 255 and reaches 0 after eight frames, after which play
                        // begins in state 3.
                        gridHeight -= 32;
                        if (gridHeight <= 0) {
                            gameState2 = 3;
                            gridHeight = 0;
                        }
                        gridWidth = gridHeight << 24 | 0x1f1f1f;
                    }
                    else if (gameState2 == 5) {
                        // Advances on every other tick, so four frames take eight ticks.
                        if ((animTick & 1) == 0) {
                            animCounter++;
                            if (animCounter == 4) {
                                animCounter = 3;
                                gameState2 = 6;
                                cloudX = mountainX;
                                cloudY = mountainY;
                            }
                        }
                    }
                    else if (gameState2 == 6) {
                        cloudX = mountainX;
                        cloudY = mountainY;
                        if (coins == 0)
                            gameState2 = 7;
                    }
                    else if (gameState2 == 7) {
                        if ((animTick & 1) == 0) {
                            animCounter--;
                            if (animCounter == -1) {
                                animCounter = 0;
                                gameState2 = 3;
                            }
                        }
                        inputDelay = mountainX;
                        hintIndex = mountainY;
                    }
                    else if (gameState2 == 8) {
                        cloudX = mountainX;
                        cloudY = mountainY;
                        if (coins == 0) {
                            gameState2 = 9;
                            doorCount = 10;
                        }
                    }
                    else if (gameState2 == 9) {
                        // The first shake frame applies the pending flag change, and only that
                        // frame does.
                        if (doorCount == 10 && chestCount != -1)
                            setSpriteFlags(chestCount, keyCount);
                        // The camera shakes one pixel diagonally, alternating direction, for ten
                        // frames.
                        if ((doorCount & 1) == 0) {
                            cloudX = mountainX - 1;
                            cloudY = mountainY - 1;
                        }
                        else {
                            cloudX = mountainX + 1;
                            cloudY = mountainY + 1;
                        }
                        doorCount--;
                        // After the shake, the running script continues with its next byte.
                        // Failing that it follows spriteNext, and failing that it runs any pending
                        // lever action. With nothing left, state 11 returns the camera to the
                        // player.
                        if (doorCount <= 0) {
                            if (scriptSprite != -1) {
                                int item = nextScriptByte(scriptSprite);
                                if (item != -1) {
                                    chestCount &= 0xff;
                                    chestCount |= item << 8;
                                    startAction(chestCount, keyCount);
                                }
                                else if (spriteNext[scriptSprite] != -1) {
                                    chestCount = spriteNext[scriptSprite];
                                    scriptSprite = -1;
                                    startAction(chestCount, keyCount);
                                }
                                else {
                                    scriptSprite = -1;
                                    chestCount = -1;
                                }
                            }
                            else
                                chestCount = -1;
                            if (chestCount == -1) {
                                if (leverCount == -1) {
                                    cloudX = inputDelay;
                                    cloudY = hintIndex;
                                    gameState2 = 11;
                                    chestCount = -1;
                                }
                                else
                                    startAction(leverCount, 1);
                            }
                        }
                    }
                    else if (gameState2 == 11) {
                        cloudX = inputDelay;
                        cloudY = hintIndex;
                        if (coins == 0)
                            gameState2 = 3;
                    }
                    else if (gameState2 == 4) {
                        // The fade colour with alpha 0x1F, since 522133279 is 0x1F1F1F1F.
                        gridWidth = 522133279;
                        if (hitSprite == -1)
                            return 4;
                    }
                    else if (gameState2 == 10) {
                        fadeDir = 0;
                        fadeTimer = 0;
                        animResult = stepAnim();
                        if (animResult == 3) {
                            if (spriteNext[scriptSprite] != -1) {
                                chestCount = spriteNext[scriptSprite];
                                scriptSprite = -1;
                                startAction(chestCount, 1);
                            }
                            else {
                                gameState2 = 11;
                                scriptSprite = -1;
                            }
                        }
                    }
                    else if ((keyState3 & 16) != 0)
                        gameState2 = 3;
                if (gameState2 == 3)
                    initFlag = 1;
            }
            if (fadeTimer > 0) {
                // Eases the camera lead toward ±16 by a quarter of the remaining distance, with
                // the shift applied to the whole difference. Rounding down stops the positive side
                // short: 0, 4, 7, 9, 10, 11, 12, 13, then it stays at 13. With no input it halves
                // back toward 0 and snaps ±1 to 0, for example 13, 7, 4, 2, 1, 0.
                colorIndex += 16 - colorIndex >> 2;
                if (colorIndex > 16)
                    colorIndex = 16;
            }
            else if (fadeTimer < 0) {
                colorIndex += -16 - colorIndex >> 2;
                if (colorIndex < -16)
                    colorIndex = -16;
            }
            else if (colorIndex <= 1 && colorIndex >= -1)
                colorIndex = 0;
            else
                colorIndex = colorIndex + 1 >> 1;
            if (fadeDir > 0) {
                bushCount += 16 - bushCount >> 2;
                if (bushCount > 16)
                    bushCount = 16;
            }
            else if (fadeDir < 0) {
                bushCount += -16 - bushCount >> 2;
                if (bushCount < -16)
                    bushCount = -16;
            }
            else if (bushCount <= 1 && bushCount >= -1)
                bushCount = 0;
            else
                bushCount = bushCount + 1 >> 1;
            // The camera leads the player in the direction of movement.
            cloudX += colorIndex;
            cloudY += bushCount;
            // Bit 2 of initBits limits this save to the first entry into play.
            if (gameState2 == 3 && (initBits & 2) == 0) {
                initBits |= 2;
                saveState2();
                pendingCode |= 196608;
                cursorCol = 17;
                cursorRow = 17;
            }
        }
        return 1;
    }

    public void stepWait() {
    }

    /**
     * Reads the direction bits of frameCursor. Bit 4 moves y by -4, bit 8 by +4, bit 1 moves x by
     * -4 and bit 2 by +4. The horizontal bits are handled last, so on a diagonal the facing comes
     * from the horizontal one. chapterIndex (-5/+5) and gridDepth (-1/+1) offset the collision
     * probes toward the leading edge.
     */
    public void chooseDirection() {
        int direction = cursorIndex;
        hintTimer = 0;
        introTimer = 0;
        chapterIndex = -5;
        gridDepth = -1;
        if ((frameCursor & 4) != 0) {
            direction = 1;
            fadeTimer = 0;
            fadeDir = -1;
            introTimer = -4;
        }
        else if ((frameCursor & 8) != 0) {
            direction = 0;
            fadeTimer = 0;
            fadeDir = 1;
            introTimer = 4;
            gridDepth = -gridDepth;
        }
        if ((frameCursor & 1) != 0) {
            direction = 2;
            fadeTimer = -1;
            fadeDir = 0;
            hintTimer = -4;
        }
        else if ((frameCursor & 2) != 0) {
            direction = 3;
            fadeTimer = 1;
            fadeDir = 0;
            hintTimer = 4;
            chapterIndex = -chapterIndex;
        }
        if (focusSprite == -1)
            cursorIndex = direction;
        if (hintTimer == 0 && introTimer == 0)
            animCounter = 0;
        creditsIndex = hintTimer;
        creditsTimer = introTimer;
        if (creditsTimer != 0) {
            // Probes just beyond the leading edge across x-5..x+5. If that is blocked and there is
            // no horizontal input, edgeFlags bits 1 and 2 turn the move into a sideways slide of
            // 4.
            if (checkEdgeCollision(inputDelay - 5, inputDelay + 5, hintIndex + creditsTimer + gridDepth)
                    != 0) {
                creditsTimer = 0;
                if (creditsIndex == 0) {
                    if ((edgeFlags & 1) != 0)
                        creditsIndex = -4;
                    else if ((edgeFlags & 2) != 0) {
                        creditsIndex = 4;
                        chapterIndex = -chapterIndex;
                    }
                }
            }
        }
        if (creditsIndex != 0) {
            // The same check for horizontal movement, probing y-1..y+1 at the leading column. A
            // blocked horizontal move with no vertical input may slide vertically, and that slide
            // is rechecked with the vertical probe.
            if (checkPointBlocked(inputDelay + creditsIndex + chapterIndex, hintIndex + creditsTimer - 1,
                    hintIndex + creditsTimer + 1) != 0) {
                creditsIndex = 0;
                if (introTimer == 0) {
                    gridDepth = -1;
                    if ((edgeFlags & 1) != 0)
                        creditsTimer = -4;
                    else if ((edgeFlags & 2) != 0) {
                        creditsTimer = 4;
                        gridDepth = -gridDepth;
                    }
                    if (checkEdgeCollision(inputDelay - 5, inputDelay + 5, hintIndex + creditsTimer + gridDepth) != 0)
                        creditsTimer = 0;
                }
            }
        }
    }

    public void advancePlayer() {
        inputDelay += creditsIndex;
        hintIndex += creditsTimer;
        // Walking frames cycle through 0..3, advancing every other tick and only while a direction
        // bit is held.
        if ((frameCursor & 15) != 0) {
            if ((animTick & 1) == 0) {
                animCounter++;
                if (animCounter == 4)
                    animCounter = 0;
            }
        }
        if (gameState2 == 3) {
            cloudX = inputDelay;
            cloudY = hintIndex;
        }
    }

    public void drawPlayer() {
        // Screen position is world position minus the camera (bulletCount, cameraY). The frame id
        // is the direction's base from buttonStates plus the walking frame.
        if (playerLevel >= 10)
            drawSprite(inputDelay - bulletCount, hintIndex - cameraY, 917504 + (animTick % 4), screenGraphics, bufferGraphics);
        else if (gameState2 == 5 || gameState2 == 7)
            drawSprite(inputDelay - bulletCount, hintIndex - cameraY, buttonStates[4] + animCounter, screenGraphics, bufferGraphics);
        else if (gameState2 == 6) {
            // the player is not drawn in this state
        }
        else
            drawSprite(inputDelay - bulletCount, hintIndex - cameraY, buttonStates[cursorIndex] + animCounter, screenGraphics, bufferGraphics);
    }

    public void paintFrame() {
        int spriteW;
        int spriteH;
        if (lightLevel == -1) {
            // In state 4 the map is drawn only on the outline's first frame.
            if (gameState2 != 4 || hitSprite == 0) {
                centerOn(cloudX, cloudY);
                paintMap();
                drawObjects();
            }
            if (animSprite != -1) {
                // colorMap stores pairs, and the first of each pair is the sprite id. The sprite
                // rises one pixel per frame while drifting sideways. It is also shown boxed at the
                // top right, inset to x 235.
                int spriteId = colorMap[animSprite * 2 + 0];
                spriteW = getFrameWidth(spriteId);
                spriteH = getFrameHeight(spriteId);
                drawSprite(animStartX - bulletCount - (spriteW >> 1), animStartY - cameraY - (spriteH >> 1), spriteId, screenGraphics, bufferGraphics);
                animStartX += dirX[(animFrame >> 1) % 4];
                animStartY--;
                animDuration--;
                if (animDuration <= 0)
                    animSprite = -1;
                screenGraphics.setColor(184, 136, 0);
                screenGraphics.fillRect(235 - spriteW - 3, 2, spriteW + 6, spriteH + 6);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(235 - spriteW - 3, 2, spriteW + 6 - 1, spriteH + 6 - 1);
                drawSprite(235 - getFrameWidth(spriteId) + getPivotX(spriteId), 5 + getPivotY(spriteId), spriteId, screenGraphics, bufferGraphics);
            }
            if ((gameState2 == 1 || gameState2 == 2 || gameState2 == 4) && cursorRow == 0)
                fillRows(0, 0, W, H, gridWidth, screenGraphics);
            if (gameState2 == 4) {
                // a screen-sized outline whose corners move toward each other each frame
                if (hitSprite == 0) {
                    short[] pts = dirLengths;
                    dirLengths[6] = 0;
                    pts[3] = 0;
                    pts[1] = 0;
                    pts[0] = 0;
                    dirLengths[4] = W;
                    pts[2] = W;
                    dirLengths[7] = H;
                    pts[5] = H;
                    hitSprite = 1;
                }
                else if (cursorRow == 0)
                    for (spriteH = 0; spriteH < 8; spriteH++)
                        dirLengths[spriteH] += (dirLengths[spriteH + 2 & 7] - dirLengths[spriteH]) / 10;
                spriteW = dirLengths[2] - dirLengths[0];
                // Once the top edge is under 10 pixels, hitSprite becomes -1 and runStateMachine
                // returns 4.
                if (spriteW < 10)
                    hitSprite = -1;
                startTime = 0;
                // At the full width of 240 the colour is (240, 15, 0). As the width shrinks, red
                // falls and green rises.
                screenGraphics.setColor(spriteW & 255, 255 - (spriteW & 255), 0);
                screenGraphics.drawLine(dirLengths[0], dirLengths[1], dirLengths[2], dirLengths[3]);
                screenGraphics.drawLine(dirLengths[2], dirLengths[3], dirLengths[4], dirLengths[5]);
                screenGraphics.drawLine(dirLengths[4], dirLengths[5], dirLengths[6], dirLengths[7]);
                screenGraphics.drawLine(dirLengths[6], dirLengths[7], dirLengths[0], dirLengths[1]);
            }
            if (gameState2 == 3) {
                spriteH = 0;
                // The flag is 1 when the player is below screen row 273.
                if (hintIndex - cameraY > 273)
                    spriteH = 1;
                drawStats(0, playerStats, spriteH);
            }
            if (gameState2 == 10)
                paintOverlay(screenGraphics);
        }
        else
            drawMode = 1;
    }

    /**
     * Lists objects that have bit 2 set in animFrames2 and whose frame, placed by its pivot,
     * overlaps the view. Both lists receive the same indexes. They are sized dataLength, so
     * objectCount cannot overflow them.
     */
    public void collectVisible() {
        objectCount = 0;
        for (int i = 0; i < dataLength; i++) {
            if ((animFrames2[i] & 2) != 0) {
                short x = gateTiles[i];
                int[] info = grid[indexes[i]];
                int extra = info[2];
                int spriteId = info[0];
                int dx = x - getPivotX(spriteId);
                if (dx <= bulletCount + bufferWidth && dx + getFrameWidth(spriteId) >= bulletCount) {
                    int dy = doorTiles[i] - getPivotY(spriteId);
                    if (dy <= cameraY + viewHeight && dy + getFrameHeight(spriteId) >= cameraY) {
                        drawOrder[objectCount] = i;
                        keyTable[objectCount++] = i;
                    }
                }
            }
        }
    }
}
