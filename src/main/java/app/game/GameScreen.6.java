package app.game;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long frameDelay;
    public long savedTime = 0L;
    public char[] leftSoftKey = null;
    public char[] rightSoftKey = null;
    public Graphics graphics;
    public Graphics backGraphics;
    public int activeFlag = 1;
    public byte modeByte;
    // Arguments substituted into formatted texts
    public static StringBuffer[] textArgs;
    public static int sharedIndex;
    public static int sharedCount;
    public static int sharedFlag;
    public int pressedKeys;
    public int[] activeLayout;
    public Random bgRandom;
    public Random gameRandom;
    public int[] stageLayout;
    public int[] battleLayout;
    public Image bufferImage;
    public byte[] dataBytes;
    public long timerValue;
    public int targetScreen = 1;
    public int screenState = 1;
    public int returnScreen;
    public byte loadPhase = 0;
    public byte loadSubPhase = 0;
    public int transitionCode = 0;
    public int menuCursor = 0;
    public int playCount;
    public int[] displayStats;
    public int[] playerStats;
    public char[] titleChars = {'K', 'I', 'L', 'A', 'G', 'U'};
    public byte[] saveData;
    public int dialogFlag;
    public int[] stageSlots = new int[6];
    public int stageTheme;
    public int softKeysDirty = 1;
    public int menuOffset;
    public byte initFlags;
    public int unlockedMask;
    public int[] enemyTypes = new int[17];
    public byte[] slotFlags = new byte[6];
    public int[] baseStats;
    public int[] stats;
    public int battleFlags = 16;
    public int hitSlot;
    public int hitFrames;
    public int healFrames;
    public int shockFrames;
    public int flashFlag;
    public long stageScore;
    public long effectStart;
    public long effectDuration;
    public int incomingDamage;
    public int comboGauge;
    public int specialHits;
    public int hitDelta = 0;
    public int[] slotEffects = {-1, -1, -1, -1, -1, -1};
    public int centerEffect = -1;
    public long lastRegenTime = 0L;
    public int enemyCount;
    public int liveEnemyCount;
    public int defeatedCount;
    public int[][] enemies;
    public int[][] slotEnemy;
    // Screen positions of the six enemy slots (3 columns, 2 rows)
    public int[] slotX = {60, 120, 180};
    public int[] slotY = {57, 145, 234};
    public int bgSeed;
    public int bgSprite;
    public long frameTime;
    public int frameCounter;
    public int specialCount;
    public int penaltyCount;
    public int currentCombo;
    public int maxCombo;
    public int attackCount;
    public int hitCount;
    public int damageTaken;
    public int continued;
    public int bonusCount;
    public int stagePhase = 0;
    public int stageIndex = 0;
    public int totalScore = 0;
    public int highScore = 0;
    public int menuChoice = 0;
    public int selectedOption = 0;
    public byte[] preloadList;
    public int[][] spriteSets = {{589828, 589836, 589844, 589852, 589856, 589860},
            {589824, 589832, 589840, 589848, 589856, 589860}};
    public int[] playerSprites;
    public int step;
    public int listSize;
    public int[] valueBuffer;
    public short[] textOffsets;
    public short[] textLengths;
    public int textCursor;
    public int scrollValue;
    public int repaintFlag;
    public int pendingMusic = -1;
    public int timerLimit;
    public short[][] textTable;

    public int updateBattle() {
        // Bit 4 of initFlags makes this block run only once: records are saved and a move to
        // screen 17 is queued.
        if ((initFlags & 4) == 0) {
            initFlags |= 4;
            saveRecords();
            transitionCode = 196610;
            screenState = 17;
            targetScreen = 17;
        }
        if (softKeysDirty == 1) {
            setSoftKeys(null, getText(7));
            softKeysDirty = 0;
        }
        hitDelta = 0;
        frameCounter++;
        this.frameDelay = 66L;
        activeLayout = battleLayout;
        // The battle runs while enemies remain and stats[3] is above zero. Each running frame
        // returns 4.
        if (defeatedCount != enemyCount && stats[3] != 0) {
            hitSlot = -1;
            flashFlag = 0;
            long previousTime = this.frameTime;
            this.frameTime = System.currentTimeMillis();
            if (hitFrames != 0) {
                // Effect counters rise each frame until effectDuration ms have passed since
                // effectStart, then drop to zero.
                if (this.frameTime - effectStart >= effectDuration) {
                    hitFrames = 0;
                } else {
                    hitFrames++;
                }
                // Setting bit 4 makes the block below shift enemy timers by this frame's time, so
                // enemies stay frozen while the hit lasts.
                battleFlags |= 4;
            }
            // Shift or reset the enemies' timers after a pause
            if ((battleFlags & 0xc) != 0) {
                for (int n = 0; n < enemyCount; n++) {
                    // Bit 4 moves each stored timestamp forward by the time since the last frame,
                    // so time spent in an effect does not count toward enemy timers; bit 8 alone
                    // restarts every timer at the current time.
                    if ((battleFlags & 4) != 0) {
                        int[] enemy = enemies[n];
                        enemy[7] = (int) (enemy[7] + (this.frameTime - previousTime));
                    } else {
                        enemies[n][7] = (int) this.frameTime;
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
                for (int n = 0; n < enemyCount; n++) {
                    int[] enemy = enemies[n];
                    enemy[7] = (int) (enemy[7] + (this.frameTime - previousTime));
                }
            }
            if (shockFrames != 0) {
                if (this.frameTime - effectStart >= effectDuration) {
                    shockFrames = 0;
                } else {
                    shockFrames++;
                }
                for (int n = 0; n < enemyCount; n++) {
                    int[] enemy = enemies[n];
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
                    for (int n = 0; n < liveEnemyCount; n++) {
                        int[] enemy = enemies[n];
                        if (enemy[1] != 10 && enemy[1] != 12 && enemy[0] != 13) {
                            enemy[1] = state;
                            // Damage per pass is stats[7] scaled by enemy[3]/256, then halved:
                            // stats[7] = 40 and enemy[3] = 128 give 5120 >> 8 >> 1 = 10.
                            enemy[11] += stats[7] * enemy[3] >> 8 >> 1;
                            enemy[10] = enemy[11];
                            enemy[7] = (int) this.frameTime;
                            enemy[8] = 1;
                        }
                    }
                    hitSlot = Math.abs(gameRandom.nextInt() % 6);
                    flashFlag = 1;
                }
                if (specialHits == 0) {
                    specialCount++;
                    // Finishing a special refunds 25/256 of stats[6], capped at stats[6]; with
                    // stats[6] = 100 that is 9.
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
                            // A slot effect that ends on an empty slot counts as a miss: the combo
                            // resets and the gauge loses one.
                            if (slotEnemy[n] == null) {
                                currentCombo = 0;
                                hitDelta--;
                            }
                        }
                    }
                }
                updateEnemies();
                // Leave the alternate mode once stats[5] cannot pay for another tap.
                if ((battleFlags & 1) != 0 && 10 > stats[5]) {
                    battleFlags ^= 1;
                }
                if (hitFrames == 0 && shockFrames == 0) {
                    // These are exact matches, so a combined key value never toggles, strikes or
                    // starts a special. 28672 is 7 << 12, just past the six slot keys.
                    if (pressedKeys == 28672) {
                        battleFlags ^= 1;
                    } else if (pressedKeys >= 4096 && pressedKeys <= 24576) {
                        attackCount++;
                        // Key values 4096..24576 step by 4096, so this maps them to slots 0..5;
                        // 12288 gives (12288 - 4096) >> 12 = 2. The subtraction binds before the
                        // shift.
                        int slot = pressedKeys - 4096 >> 12;
                        int[] target = slotEnemy[slot];
                        // In the alternate mode a tap spends 10 of stats[5] on a slot effect
                        // instead of striking, and only if that slot has no effect running.
                        if ((battleFlags & 1) != 0) {
                            if (slotEffects[slot] == -1) {
                                stats[5] -= 10;
                                slotEffects[slot]++;
                            }
                        } else if (target != null) {
                            // Only states 1 and 13 accept a tap. Anything else is a miss: it
                            // breaks the combo and sets slot to -1, so no hit marker is drawn.
                            if (target[1] != 1 && target[1] != 13) {
                                currentCombo = 0;
                                slot = -1;
                            } else if (target[0] == 16) {
                                target[1] = 10;
                                // target[9] holds the slot the item sits in; clearing it takes the
                                // item off the grid, so a later tap there counts as empty.
                                slotEnemy[target[9]] = null;
                                healFrames = 1;
                                // Restores half of stats[4], capped so stats[3] never exceeds
                                // stats[4]. paintBattle shows stats[4] >> 1 even when the cap cuts
                                // the gain.
                                stats[3] += stats[4] >> 1;
                                if (stats[3] > stats[4]) {
                                    stats[3] = stats[4];
                                }
                                effectStart = this.frameTime;
                                effectDuration = 300L;
                            } else {
                                if (target[0] == 13) {
                                    // This overwrites hitDelta with -8, so after the increment
                                    // below this frame moves the gauge by -7, whatever came
                                    // before.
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
                    } else if (pressedKeys == 36864 && comboGauge >= 4) {
                        battleFlags |= 2;
                        specialHits = 12;
                        // A full gauge of 8 buys 12 passes, a gauge of 4..7 only 6. Passes run on
                        // odd frames only, so 12 passes take about 24 frames.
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
                    // stats[9] blocks that share out of 256: 40 incoming damage with stats[9] = 64
                    // loses 10 and deals 30.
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
                // The gauge is frozen while a special runs and is kept within 0..8, the number of
                // segments paintBattle draws.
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
            if (pressedKeys == 128) {
                battleFlags |= 4;
            }
            return 4;
        }
        // Bit 0x10 marks the battle as over; computeScore, paintBattle and updatePause all read
        // it.
        battleFlags |= 0x10;
        // A battle started from the stage screen returns there (5) for scoring.
        if (stagePhase != 0) {
            return 5;
        }
        if (stats[3] == 0) {
            pendingMusic = 8;
            transitionCode = 9;
            screenState = 13;
            targetScreen = 13;
            returnScreen = 19;
            menuCursor = 0;
            dialogFlag = 1;
            startGameOver();
        } else if (stats[0] != 9) {
            pendingMusic = 6;
            screenState = 23;
            targetScreen = 23;
        }
        return 1;
    }

    public void paintBattle() {
        markDirty(0, 0, 240, 297);
        graphics.setClip(0, 0, 240, 297);
        int color = 4144959;
        // Red fills only the first frame of a hit or shock. Otherwise white fills when flashFlag
        // is set, else the tiled background is drawn.
        if (hitFrames != 1 && shockFrames != 1) {
            if (flashFlag != 0) {
                color = 16777215;
            }
        } else {
            color = 16711680;
        }
        if (color == 4144959) {
            // Reseeding on every frame puts the scattered decorations in the same places each
            // frame.
            bgRandom.setSeed(bgSeed);
            for (int y = 0; y < 297; y += 32) {
                for (int x = 0; x < 240; x += 32) {
                    drawSprite(x, y, bgSprite + 2, graphics, backGraphics);
                }
            }
            for (int n = 0; n < 10; n++) {
                drawSprite(Math.abs(bgRandom.nextInt() % 240), Math.abs(bgRandom.nextInt() % 297), bgSprite + 3, graphics, backGraphics);
                drawSprite(Math.abs(bgRandom.nextInt() % 240), Math.abs(bgRandom.nextInt() % 297), bgSprite + 4, graphics, backGraphics);
            }
            drawSprite(0, 0, bgSprite + 0, graphics, backGraphics);
            drawSprite(240, 0, bgSprite + 1, graphics, backGraphics);
        } else {
            graphics.setColor(color);
            graphics.fillRect(0, 0, 240, 297);
        }
        for (int n = 0; n < 6; n++) {
            // Slot n sits at column n % 3 and row n / 3; row slotY[2] is left for the player.
            drawSprite(slotX[n % 3], slotY[n / 3], 1900546, graphics, backGraphics);
        }
        for (int n = 0; n < 6; n++) {
            if (slotEnemy[n] != null) {
                drawEnemy(slotEnemy[n]);
            }
        }
        int playerX = slotX[1];
        int playerY = slotY[2];
        // The player animation advances every 4 frames through a 4-frame cycle.
        drawSprite(playerX, playerY, playerSprites[5] + (frameCounter >> 2) % 4, graphics, backGraphics);
        if (hitFrames != 0 || shockFrames != 0) {
            drawNumber(playerX, playerY, -incomingDamage, 1);
        }
        if (healFrames != 0) {
            drawNumber(playerX, playerY, stats[4] >> 1, 2);
        }
        if ((battleFlags & 0x10) == 0) {
            if (hitSlot != -1 && battleFlags != 1) {
                // The hit marker jitters: x by -13..13 because the remainder keeps its sign, and y
                // upward by 0..28.
                drawSprite(slotX[hitSlot % 3] - gameRandom.nextInt() % 14, slotY[hitSlot / 3] - Math.abs(gameRandom.nextInt() % 29), 1900544, graphics, backGraphics);
            }
            for (int n = 0; n < 6; n++) {
                if (slotEffects[n] != -1) {
                    drawSprite(slotX[n % 3], slotY[n / 3], 1900561 + slotEffects[n], graphics, backGraphics);
                }
            }
            if (centerEffect != -1) {
                drawSprite(playerX, playerY, 1900561 + centerEffect, graphics, backGraphics);
            }
        }
        drawSprite(240, 297, 1900550, graphics, backGraphics);
        // Gauge segments use consecutive sprite ids, 1900551..1900558, for gauge values 1..8.
        for (int n = 0; n < comboGauge; n++) {
            drawSprite(240, 297, 1900551 + n, graphics, backGraphics);
        }
        // Blink the special attack indicator once the gauge is half full
        if (comboGauge >= 4 && (frameCounter & 1) == 1) {
            int sprite = 1900559;
            if (comboGauge == 8) {
                sprite++;
            }
            drawSprite(240, 297, sprite, graphics, backGraphics);
        }
        drawHud(0, stats, 0);
        drawSprite(0, 297, 1900547, graphics, backGraphics);
        drawSprite(0, 297, 1900548 + (battleFlags & 1), graphics, backGraphics);
    }

    public void computeScore() {
        // Only a finished battle is scored, and a zero stats[3] scores nothing.
        if ((battleFlags & 0x10) != 0) {
            if (stats[3] != 0) {
                int penalty = 0;
                stageScore += (long) stats[3];
                stageScore += (long) (20 * maxCombo);
                // Accuracy term: 30 hits in 40 attacks gives 10*3000/40 = 750.
                stageScore += (long) (10 * (hitCount * 100) / attackCount);
                stageScore += (long) (100 * bonusCount);
                stageScore -= (long) (5 * damageTaken);
                // Any difference between penaltyCount and baseStats[5] costs 5%.
                penaltyCount -= baseStats[5];
                if (specialCount != 0) {
                    penalty += 10;
                }
                if (penaltyCount != 0) {
                    penalty += 5;
                }
                // Worked example: 50 + 20*5 + 750 + 100*1 - 5*20 = 900; having used a special
                // gives 900*90/100 = 810, and a continue halves that to 405.
                stageScore *= (long) (100 - penalty);
                stageScore /= 100L;
                if (continued != 0) {
                    stageScore >>= 1;
                }
                // A large damageTaken can push the total below zero, so it is floored at 0.
                if (stageScore < 0L) {
                    stageScore = 0L;
                }
            } else {
                stageScore = 0L;
            }
            // Carries stats[3], stats[5] and the gauge over into the next battle.
            playerStats[3] = stats[3];
            playerStats[5] = stats[5];
            playerStats[17] = comboGauge;
        }
    }

    public void resetStages() {
        stagePhase = 0;
        stageIndex = 0;
        totalScore = 0;
        stageScore = 0L;
        resetProgress();
    }

    public void enterStatus() {
        displayStats = playerStats;
        softKeysDirty = 1;
        menuOffset = 0;
        step = 0;
        playCount = 0;
    }

    public int updateStageScreen() {
        int result = 5;
        activeLayout = stageLayout;
        pendingMusic = 3;
        if (softKeysDirty == 1) {
            setSoftKeys(getText(2), getText(7));
            softKeysDirty = 0;
        }
        // Phase 0 loads one piece per frame and uses stageIndex as its sub-step. repaintFlag
        // requests a redraw between steps.
        if (stagePhase == 0) {
            if (stageIndex == 0) {
                repaintFlag = 1;
                loadBank(4);
                bgSprite = 26;
                step = 0;
                stageIndex++;
            } else if (stageIndex == 1) {
                repaintFlag = 1;
                // A first byte of -1 means no save data exists yet.
                if (saveData[0] == -1) {
                    createSaveData();
                } else {
                    loadSaveData();
                }
                // Each visit starts with stats[3] refilled to playerStats[4].
                playerStats[3] = stats[3] = playerStats[4];
                stageIndex++;
            } else if (stageIndex == 2) {
                repaintFlag = 1;
                if (step != preloadList.length) {
                    loadSpriteSet(preloadList[step++]);
                } else {
                    step = 0;
                    stageIndex++;
                }
            } else if (stageIndex == 3) {
                stageIndex = 0;
                menuChoice = 0;
                stagePhase = 1;
            }
        } else if (stagePhase == 1) {
            // Either key bit in 0x2010 advances. selectedOption is set by pollMenuSelection in
            // paintStageScreen.
            if ((pressedKeys & 0x2010) != 0) {
                menuChoice = selectedOption;
                if (menuChoice == 0) {
                    stagePhase = 2;
                }
            }
        } else if (stagePhase == 2) {
            // fillStageSlots returns 3 to show the built stage, or 8 when no further stage can be
            // built.
            stagePhase = fillStageSlots(stageSlots);
        } else if (stagePhase == 3) {
            if ((pressedKeys & 0x2010) != 0) {
                playerSprites = spriteSets[1];
                stagePhase = 4;
            }
        } else if (stagePhase == 4) {
            repaintFlag = 1;
            if (stageSlots[step] != -1) {
                // The upper 16 bits of an enemyTypes entry select the sprite set to load; empty
                // slots load nothing.
                loadSpriteSet(enemyTypes[stageSlots[step]] >> 16);
            }
            step++;
            if (step == 6) {
                step = 0;
                stagePhase = 5;
                battleFlags = 16;
                result = 4;
            }
        } else {
            if (stagePhase == 5) {
                repaintFlag = 1;
                hitSlot = 0;
                // hitSlot doubles as the loop counter for images 10..22; the battle resets it to
                // -1 on its next running frame.
                while (hitSlot < 13) {
                    loadImage(10 + hitSlot);
                    hitSlot++;
                }
                totalScore = (int) (totalScore + stageScore);
                stagePhase = 6;
                return result;
            }
            if (stagePhase == 6) {
                if (step == 0) {
                    if (stats[3] != 0) {
                        pendingMusic = 6;
                    } else {
                        pendingMusic = 8;
                    }
                    if (playCount > 2 && timerLimit != 400) {
                        pendingMusic = 3;
                        step++;
                    }
                }
                if ((pressedKeys & 0x2010) != 0) {
                    if (highScore < totalScore) {
                        highScore = totalScore;
                        saveRecords();
                    }
                    step = 0;
                    // A surviving player moves to the next stageIndex and builds it; a loss ends
                    // through phase 9.
                    if (stats[3] != 0) {
                        stageIndex++;
                        stagePhase = 2;
                    } else {
                        stagePhase = 9;
                    }
                }
            } else if (stagePhase == 7) {
                if ((pressedKeys & 0x2010) != 0) {
                    stagePhase = 10;
                }
            } else if (stagePhase == 8) {
                if ((pressedKeys & 0x2010) != 0) {
                    // In world 9, phase 8 goes straight to 10; otherwise phase 7 is shown first.
                    if (stageIndex / stageTable.length != 9) {
                        stagePhase = 7;
                    } else {
                        stagePhase = 10;
                    }
                }
            } else if (stagePhase == 9) {
                if ((pressedKeys & 0x2010) != 0) {
                    stagePhase = 10;
                }
            } else if (stagePhase == 10) {
                screenState = 19;
                targetScreen = 19;
                stageIndex = 0;
            }
        }
        return result;
    }

    /**
     * Runs one unload step per call. It returns -1 while steps remain and 0 once done, leaving
     * stagePhase and step at 0.
     */
    public int runUnloadStep() {
        if (step == 0) {
            unloadGroup(4);
        } else if (step == 1) {
            freeSprites();
        } else if (step == 2) {
            refreshResources(false);
        } else if (step == 3) {
            stagePhase = 0;
            step = 0;
            return 0;
        }
        step++;
        return -1;
    }

    public void idleUpdate() {}

    public void paintStageScreen() {
        markDirty(0, 0, 240, 297);
        graphics.setClip(0, 0, 240, 297);
        graphics.setColor(7563520);
        graphics.fillRect(0, 0, 240, 297);
        int panelHeight = drawPanel(10, 4, 220, 23);
        // This is the space left beside the panel, halved: a 37-pixel panel gives (297 - 37) >> 1
        // = 130. The subtraction binds before the shift.
        int margin = 297 - panelHeight >> 1;
        selectFont(graphics, 0, 0, 0);
        setTextBox(23, 0, -1, 0, 232, margin << 1, 0);
        Object o = null;
        char[] message;
        if (stagePhase != 1 && stagePhase < 6) {
            // textArgs must be filled before getText formats the message; the stage number is
            // shown 1-based.
            textArgs[0] = new StringBuffer().append(stageIndex + 1);
            message = getText(262145);
        } else {
            message = getText(28);
        }
        drawText(message, 120, 10, 17, 1);
        int textFlags = 0;
        if (stagePhase == 1) {
            setTextBox(23, 0, -1, 0, 232, margin, menuChoice);
            message = getText(262144);
            textFlags = 4;
        } else if (stagePhase == 3) {
            textArgs[0] = new StringBuffer().append(totalScore);
            textArgs[1] = new StringBuffer().append(highScore);
            message = getText(262150);
        } else if (stagePhase == 7) {
            message = getText(262148);
        } else if (stagePhase == 8) {
            message = getText(262146);
        } else if (stagePhase == 9) {
            message = getText(262147);
        } else if (stagePhase == 6) {
            textArgs[0] = new StringBuffer().append(stageScore);
            textArgs[1] = new StringBuffer().append(totalScore);
            message = getText(262149);
        }
        if (message != null) {
            drawText(message, 120, panelHeight + margin, 17, textFlags | 2);
            selectedOption = pollMenuSelection();
        }
    }

    public int fillStageSlots(int[] slots) {
        // stageIndex packs world and row together: with 5 rows, stageIndex 12 is world 2, row 2.
        int world = stageIndex / stageTable.length;
        // Both this world's bit and the next must be set; world 2 needs mask 4 | 8 = 12.
        int mask = 1 << world | 1 << world + 1;
        if (world == 9) {
            return 8;
        }
        if ((unlockedMask & mask) != mask) {
            return 8;
        }
        int row = stageIndex % stageTable.length;
        // The last row of world 8 always ends the run instead of being built.
        if (world == 8 && row == stageTable.length - 1) {
            return 8;
        }
        // -2 marks the boss slot, -1 an empty slot
        for (int n = 0; n < 6; n++) {
            slots[n] = stageTable[row][n];
            if (slots[n] == -2) {
                slots[n] = 13;
            } else if (slots[n] != -1) {
                // Non-empty entries shift by the world number, so entry 3 becomes type 5 in world
                // 2, while type 13 stays fixed.
                slots[n] += world;
            }
        }
        stageTheme = 26;
        return 3;
    }

    public void openPause() {
        softKeysDirty = 1;
        openPauseMenu();
    }

    public int updatePause() {
        frameDelay = 66L;
        if (softKeysDirty == 1) {
            setSoftKeys(getText(1), getText(7));
            softKeysDirty = 0;
        }
        // Resuming returns to the paused screen: 4 while a battle runs, 5 for the stage screen, 1
        // otherwise. Returning 2 stays paused.
        if ((pressedKeys & 0x2000) != 0) {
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
        markDirty(0, 0, 240, 297);
        graphics.setClip(0, 0, 240, 297);
        loadSpriteSet(32);
        int width = 240;
        width -= 44;
        // Numbers are drawn at 0,0 only to measure their widths. The fillRect below paints over
        // them, so it must stay after the measuring.
        int maxRight = drawNumber(0, 0, displayStats[4], 0);
        int width6 = drawNumber(0, 0, displayStats[6], 0);
        if (width6 > maxRight) {
            maxRight = width6;
        }
        int width2 = drawNumber(0, 0, displayStats[2], 0);
        if (width2 > maxRight) {
            maxRight = width2;
        }
        // Rows are centred in 196 pixels (240 less the 44-pixel offset), using the widest left and
        // right values.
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
        graphics.setColor(7563520);
        graphics.fillRect(0, 0, 240, 297);
        int y = 109;
        selectFont(graphics, 0, 0, 0);
        setTextBox(23, 0, -1, 0, 240, 0, 0);
        drawPanel(44, 4, 184, 23);
        drawText(titleChars, 128, 10, 17, 1);
        drawSprite(2, 34, 2228232, graphics, backGraphics);
        drawSprite(left, y, 2097157, graphics, backGraphics);
        // Each row has a 16-pixel icon, a 10-pixel gap and the separator sprite, then the value 9
        // pixels further on.
        int x1 = left + 16 + 10;
        drawSprite(x1, y, 1966093, graphics, backGraphics);
        x1 += 9;
        // A value of 9 shows text 14 instead of a number; other values are shown 1-based.
        if (displayStats[0] == 9) {
            setTextBox(23, -1, 0, 0, 240, 0, 0);
            drawText(getText(14), x1, y, 68, 0);
        } else {
            drawNumber(x1, y, displayStats[0] + 1, 0);
        }
        y += 16;
        drawSprite(left, y, 2097158, graphics, backGraphics);
        int x2 = left + 16 + 10;
        drawSprite(x2, y, 1966093, graphics, backGraphics);
        x2 += 9;
        int slashX1 = drawNumber(x2, y, displayStats[1], 0);
        drawSprite(slashX1, y, 1966092, graphics, backGraphics);
        slashX1 += 9;
        drawNumber(slashX1, y, displayStats[2], 0);
        y += 26;
        drawSprite(left, y, 2097152, graphics, backGraphics);
        int x3 = left + 16 + 10;
        drawSprite(x3, y, 1966093, graphics, backGraphics);
        x3 += 9;
        int slashX2 = drawNumber(x3, y, displayStats[3], 0);
        drawSprite(slashX2, y, 1966092, graphics, backGraphics);
        slashX2 += 9;
        drawNumber(slashX2, y, displayStats[4], 0);
        y += 16;
        drawSprite(left, y, 2097153, graphics, backGraphics);
        int x4 = left + 16 + 10;
        drawSprite(x4, y, 1966093, graphics, backGraphics);
        x4 += 9;
        int slashX3 = drawNumber(x4, y, displayStats[5], 0);
        drawSprite(slashX3, y, 1966092, graphics, backGraphics);
        slashX3 += 9;
        drawNumber(slashX3, y, displayStats[6], 0);
        y += 16;
        drawSprite(left, y, 2097154, graphics, backGraphics);
        int x5 = left + 16 + 10;
        drawSprite(x5, y, 1966093, graphics, backGraphics);
        x5 += 9;
        drawNumber(x5, y, displayStats[7], 0);
        y += 16;
        drawSprite(left, y, 2097155, graphics, backGraphics);
        int x6 = left + 16 + 10;
        drawSprite(x6, y, 1966093, graphics, backGraphics);
        x6 += 9;
        drawNumber(x6, y, displayStats[8], 0);
        y += 16;
        drawSprite(left, y, 2097156, graphics, backGraphics);
        int x7 = left + 16 + 10;
        drawSprite(x7, y, 1966093, graphics, backGraphics);
        x7 += 9;
        drawNumber(x7, y, displayStats[9], 0);
        y += 16;
    }

    public void idlePaint() {}
}
