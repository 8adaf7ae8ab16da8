package app.game;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

// This section of GameScreen keeps the unit table, the slot bookkeeping and the per-frame
// unit updates, together with the drawing of each unit. Members declared elsewhere that
// this section calls:
// public void saveState2()
// public void updateState()
// public int acquireSlot(int)
// public int getPivotX(int)
// public int getPivotY(int)
// public int getFrameWidth(int)
// public int getFrameHeight(int)
// drawSprite(...), drawSpriteLimited(...), drawNumber(...)
//
// A unit row holds: [0] type, [1] state, [2] health, [3] and [4] damage factors,
// [5] and [6] coin values, [7] timer start, [8] timer length, [9] screen slot,
// [10] damage or value shown, [11] forced damage, [12] type-specific counter,
// [13] row of the unit that spawned it.
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long startTime;
    public long lastTime;
    public char[] textChars = null;
    public Graphics screenGraphics;
    public Graphics bufferGraphics;
    public byte[] resourceData;
    public static StringBuffer[] textLines;
    public static int textLineCount;
    public static int textIndex;
    public Random random2;
    public int[] spriteTable;
    public byte[] saveData;
    public Image bufferImage;
    public int[] layoutValues;
    public int spriteCount;
    public int[] activeStats;
    public int[] baseStats;
    public int[] actionSlots = new int[6];
    public int actionTarget;
    public int initFlag = 1;
    public int saveLevel;
    public int[] levelScores = new int[17];
    public short[][] levelLayouts = new short[17][];
    public int[] itemCounts;
    public int[] particleLife;
    public int flags = 0x10;
    public int freezeCounter;
    public int kills;
    public int cameraLeft;
    public int cameraTop;
    public long gameTime;
    public int bonus;
    public long frameTime;
    public long cooldown;
    public int coins2;
    public int comboCount;
    public int chainDelta = 0;
    public int[] slotIds = {-1, -1, -1, -1, -1, -1};
    public int currentSlot = -1;
    public int bossPhase;
    public int activeCount;
    public int bossY;
    public int bossDir;
    public int[][] cardRows;
    public int ammoCount;
    /**
     * Indexed by slot 0 to 5; each entry holds the row occupying that slot, or null when the slot
     * is free.
     */
    public int[][] columnMatrix;
    /**
     * Slot k is drawn at slotX[k % 3], slotY[k / 3], so slots use only slotY[0] and slotY[1].
     * slotY[2] gives the attack position.
     */
    public int[] slotX = {60, 120, 180};
    public int[] slotY = {57, 145, 234};
    public int depth;
    public int backgroundId;
    public long bestTime;
    public int frameCounter;
    public int clearedRounds;
    public int alertFlag;
    public int rankIndex;
    public int bestCombo;
    public int bonusLives;
    public int pressCount;
    public int attacks;
    public int pageIndex;
    public int bonusTotal;
    public int screenMode = -1;

    /**
     * A full reset happens only when flags has 0x10, which this method clears, so a later call
     * only sets bit 4. Both paths make activeStats the same array as particleLife.
     */
    public void reset() {
        frameCounter = 0;
        if ((flags & 0x10) != 0) {
            gameTime = 0L;
            comboCount = baseStats[17];
            activeCount = 0;
            bossY = 6;
            ammoCount = 0;
            bonus = 0;
            freezeCounter = 0;
            kills = 0;
            cameraLeft = 0;
            cameraTop = 0;
            bestTime = System.currentTimeMillis();
            int i = 0;
            // Slots and rows must be cleared before units are created, because allocateSlot only
            // takes null slots and the free-row scans look for state 10. cardRows needs 6 rows,
            // matching bossY.
            do {
                columnMatrix[i++] = null;
            } while (i < 6);
            flags = 0;
            i = 0;
            do {
                cardRows[i][1] = 10;
            } while (++i < 6);
            i = 0;
            do {
                if (actionSlots[i] != -1) {
                    initUnit(actionSlots[i], i);
                    // Type 13 is left out of activeCount; it is counted when it turns into type 3.
                    if (actionSlots[i] != 13) {
                        activeCount++;
                    }
                    saveLevel |= 1 << actionSlots[i];
                }
            } while (++i < 6);
            saveState2();
            bossDir = 0;
            updateState();
            // particleLife[8] from this copy is the base hit damage in updateUnits.
            System.arraycopy(baseStats, 0, particleLife, 0, 18);
            depth = (int) bestTime;
            backgroundId = actionTarget;
            // acquireSlot receives the unshifted id; the shift afterwards moves it to the upper 16
            // bits.
            acquireSlot(backgroundId);
            backgroundId <<= 16;
            clearedRounds = 0;
            alertFlag = itemCounts[5];
            rankIndex = 0;
            bestCombo = 0;
            bonusLives = 0;
            pressCount = 0;
            attacks = 0;
            pageIndex = 0;
            bonusTotal = 0;
        } else {
            flags |= 4;
        }
        activeStats = particleLife;
        screenMode = 2;
        initFlag = 1;
    }

    // Picks a random free slot; after 60 failed tries the unit keeps its current slot.
    public int allocateSlot(int[] pUnitRow) {
        int tries = 0;
        int slot;
        do {
            if (++tries > 60) {
                slot = -1;
                break;
            }
            slot = Math.abs(random2.nextInt() % 6);
        } while (columnMatrix[slot] != null);
        // The kept slot is not written to columnMatrix. With few free slots, 60 random tries can
        // miss one that exists.
        if (slot == -1) {
            return pUnitRow[9];
        }
        columnMatrix[slot] = pUnitRow;
        return slot;
    }

    // Moves to the next free slot going round the 2x3 grid in a ring.
    public int nextFreeSlot(int[] pUnitRow) {
        int startSlot = pUnitRow[9];
        // Ring order is the top row left to right, then the bottom row right to left; slot % 3 is
        // the column and slot / 3 the row.
        byte[] slotOrder = {0, 1, 2, 5, 4, 3};
        int idx = -1;
        do {
            idx++;
        } while (startSlot != slotOrder[idx]);
        do {
            if (++idx > 5) {
                idx = 0;
            }
        } while (columnMatrix[slotOrder[idx]] != null);
        columnMatrix[slotOrder[idx]] = pUnitRow;
        return slotOrder[idx];
    }

    public void swapSlot(int[] pUnitRow, int targetSlot) {
        int oldSlot = pUnitRow[9];
        int newSlot = targetSlot;
        int[] other = pUnitRow;
        // Every row is scanned, free ones included, and the last match wins.
        for (int r = 0; r < bossY; r++) {
            if (cardRows[r][9] == targetSlot) {
                other = cardRows[r];
            }
        }
        columnMatrix[newSlot] = pUnitRow;
        columnMatrix[oldSlot] = other;
        pUnitRow[9] = newSlot;
        other[9] = oldSlot;
    }

    public void initUnit(int subtype, int row) {
        final int pUnit[] = cardRows[row];
        short[] unitParams = levelLayouts[subtype];
        pUnit[0] = subtype;
        // Types 14 and 15 skip spawning and start active, with a timer running from now.
        if (subtype == 14 || subtype == 15) {
            pUnit[1] = 1;
        } else {
            pUnit[1] = 0;
        }
        pUnit[2] = unitParams[0];
        pUnit[4] = unitParams[3];
        pUnit[3] = unitParams[2];
        pUnit[6] = unitParams[4];
        pUnit[5] = unitParams[1];
        if (subtype == 14 || subtype == 15) {
            pUnit[8] = unitParams[5];
            pUnit[7] = (int) bestTime;
        } else {
            pUnit[8] = 0;
        }
        // allocateSlot reads only [9], which here may still hold the row's previous slot.
        pUnit[9] = allocateSlot(pUnit);
        pUnit[12] = 0;
        if (subtype == 14 || subtype == 15) {
            // A child records its parent row. Other types get -1 so they never match the parent
            // scans.
            pUnit[13] = bossPhase;
        } else {
            pUnit[13] = -1;
        }
        pUnit[10] = 0;
        pUnit[11] = 0;
    }

    /**
     * Advances every unit by one frame. States here are: 0 spawning, 1 waiting on its timer, 2 and
     * 3 attacking, 4 waiting for the shared cooldown, 5 and 6 hit, 7 recoiling, 9 dying, 10 free
     * row, 12 after death, and 13 showing a heal. Branches request a new timer through drawCard
     * and a relocation through move. The final state is written to [1] at the end.
     */
    public void updateUnits() {
        int digitOffset = 0;
        short digitScale = 0;
        int digitSlot = 0;
        // Rows run from last to first, so a row initialised during the loop at a lower index is
        // updated in the same call. bossPhase holds the current row so initUnit can record it as
        // the parent of type 14 and 15 units.
        for (int row = bossY - 1; row >= 0; row--) {
            bossPhase = row;
            int pUnitRow[] = cardRows[row];
            if (pUnitRow != null) {
                int state = pUnitRow[1];
                int drawCard = 0;
                // [7] holds bestTime truncated to int, and the subtraction is done in int, so the
                // difference stays correct across a wrap of the truncated clock as long as the
                // real gap fits in an int.
                long elapsed = (int) bestTime - pUnitRow[7];
                // 1: random slot, 2: next slot in the ring, 3: take the slot of digitSlot
                int move = 0;

                short[] subtypeParams = levelLayouts[pUnitRow[0]];
                if (state == 0) {
                    pUnitRow[8]++;
                    // In state 0, [8] counts frames. On the eighth it is replaced by the first
                    // real timer.
                    if (pUnitRow[8] == 8) {
                        digitOffset = subtypeParams[5];
                        digitScale = subtypeParams[6];
                        drawCard = 1;
                        state = 1;
                    }
                } else if (state != 5 && state != 6) {
                    if (state == 7) {
                        if (pUnitRow[2] <= 0) {
                            if (pUnitRow[0] == 13) {
                                pageIndex++;
                                rankIndex = 0;
                            }
                            digitOffset = 1000;
                            digitScale = 1;
                            drawCard = 1;
                            state = 9;
                            // The low frame bit picks how drawUnit splits the dying sprite. Offset
                            // 1000 with scale 1 makes dying last exactly 1000 ms.
                            pUnitRow[10] = frameCounter & 1;
                        } else {
                            if (elapsed >= pUnitRow[8]) {
                                digitOffset = subtypeParams[5];
                                digitScale = subtypeParams[6];
                                drawCard = 1;
                                state = 1;
                                move = 1;
                            }
                            if (pUnitRow[0] == 7 || pUnitRow[0] == 8) {
                                pUnitRow[12] = 0;
                                move = 0;
                            }
                            if (pUnitRow[0] == 10 && pUnitRow[12] > 3) {
                                pUnitRow[12] = 0;
                            }

                        }
                    } else if (state == 13) {
                        if (elapsed >= pUnitRow[8]) {
                            digitOffset = subtypeParams[5];
                            digitScale = subtypeParams[6];
                            drawCard = 1;
                            state = 1;
                        }

                    } else if (state == 2) {
                        state = 3;
                    } else if (state == 3) {
                        digitOffset = subtypeParams[5];
                        digitScale = subtypeParams[6];
                        drawCard = 1;
                        // Types 1, 6 and 7 stay in their slot after attacking; the others
                        // relocate.
                        if (pUnitRow[0] != 1 && pUnitRow[0] != 6 && pUnitRow[0] != 7) {
                            move = 1;
                        }
                        if (pUnitRow[0] == 7 || pUnitRow[0] == 8) {
                            pUnitRow[12] = 0;
                        }

                        state = 1;
                    } else if (state == 4) {
                        if (bestTime - frameTime >= cooldown) {
                            digitOffset = subtypeParams[5];
                            digitScale = subtypeParams[6];
                            drawCard = 1;
                            move = 1;
                            state = 1;
                            if (pUnitRow[0] == 7 || pUnitRow[0] == 8) {
                                pUnitRow[12] = 0;
                            }

                        }
                    } else if (state == 1) {
                        // Any entry other than -1 in slotIds for this slot is a hit.
                        // particleLife[8] is the base damage, scaled on the next update. For type
                        // 13, chainDelta ends at -7.
                        if (slotIds[pUnitRow[9]] != -1) {
                            if (pUnitRow[0] == 13) {
                                chainDelta = -8;
                            }
                            state = 6;
                            pUnitRow[10] = particleLife[8];
                            chainDelta++;
                            pressCount++;
                            rankIndex++;

                        } else if (elapsed < pUnitRow[8]) {
                            if (pUnitRow[0] == 7) {
                                // Type 7 steps round the ring every 300 ms in the first half of
                                // its timer, at most once per frame. For example, 2000 gives steps
                                // near 0, 300, 600 and 900 ms.
                                if (elapsed < pUnitRow[8] >> 1) {
                                    if (elapsed > 300 * pUnitRow[12]) {
                                        pUnitRow[12]++;
                                        move = 2;
                                    }
                                } else {
                                    pUnitRow[12] = 0;
                                }

                            }
                            // Type 8 jumps to random slots the same way. Between half and three
                            // quarters it sets [12] to 20, which hides it in drawUnit, and then
                            // counts past 20 so it shows again. With 2000 it is hidden from 1000
                            // to 1500 ms.
                            if (pUnitRow[0] == 8) {
                                if (elapsed < (pUnitRow[8] >> 1)) {
                                    if (elapsed > 300 * pUnitRow[12]) {
                                        pUnitRow[12]++;
                                        move = 1;
                                    }
                                } else if (elapsed < (pUnitRow[8] - (pUnitRow[8] >> 2))) {
                                    pUnitRow[12] = 20;
                                } else {
                                    pUnitRow[12]++;
                                }

                            }
                            // [12] leaves 0 here, so types 4 and 5 get this 1-in-6 chance only
                            // once until the row is reinitialised.
                            if ((pUnitRow[0] == 4 || pUnitRow[0] == 5) && elapsed > pUnitRow[8] >> 1 && pUnitRow[12] == 0) {
                                if (Math.abs(random2.nextInt() % 6) == 0) {
                                    move = 1;
                                }
                                pUnitRow[12]++;
                            }

                        } else {
                            int action = 1;
                            if (pUnitRow[0] == 13) {
                                action = 0;
                            }
                            if (pUnitRow[0] == 4) {
                                int found = 0;
                                for (int k = 0; k < bossY; k++) {
                                    if (cardRows[k][1] == 10 || cardRows[k][0] != 16) {
                                        continue;
                                    }
                                    found = 1;
                                    digitSlot = cardRows[k][9];
                                    action = 3;
                                    // The type 16 row is only marked free; its slot stays in
                                    // columnMatrix because the swap below hands it to this unit.
                                    // If several are live, all are consumed and the last one's
                                    // slot is used. The heal is half of max health, capped at max,
                                    // and [10] keeps it for the state 13 number.
                                    cardRows[k][1] = 10;
                                    pUnitRow[10] = subtypeParams[0] >> 1;
                                    pUnitRow[2] += pUnitRow[10];
                                    if (pUnitRow[2] >= subtypeParams[0]) {
                                        pUnitRow[2] = subtypeParams[0];
                                    }

                                }

                                // Only when no type 16 is live: a 1-in-3 chance spawns one in the
                                // first free row, and the unit relocates instead of attacking.
                                if (found == 0 && Math.abs(random2.nextInt() % 3) == 0) {
                                    for (int k = 0; k < bossY; k++) {
                                        if (cardRows[k][1] != 10 && cardRows[k][0] == 16) {
                                            found = 1;
                                        }
                                    }

                                    for (int k = 0; k < bossY; k++) {
                                        if (cardRows[k][1] == 10 && found == 0) {
                                            initUnit(16, k);
                                            found = 1;
                                            action = 0;
                                        }
                                    }

                                }
                            }
                            if (pUnitRow[0] == 5) {
                                int found = 0;
                                for (int k = 0; k < bossY; k++) {
                                    if (cardRows[k][1] == 10 || cardRows[k][0] != 16) {
                                        continue;
                                    }
                                    found = 1;
                                    digitSlot = cardRows[k][9];
                                    action = 3;
                                    cardRows[k][1] = 10;
                                    pUnitRow[10] = 40;
                                    pUnitRow[2] += pUnitRow[10];
                                    if (pUnitRow[2] >= subtypeParams[0]) {
                                        pUnitRow[2] = subtypeParams[0];
                                    }

                                }

                                if (found == 0 && Math.abs(random2.nextInt() % 4) == 0) {
                                    action = 2;
                                }
                            }
                            if (pUnitRow[0] == 11 && Math.abs(random2.nextInt() % 3) == 0) {
                                action = 2;
                            }
                            if (pUnitRow[0] == 14 || pUnitRow[0] == 15) {
                                action = 0;
                            }
                            if (pUnitRow[0] == 12) {
                                action = 2;
                            }
                            // Type 16 matches no action, so its state and timer stay unchanged and
                            // this branch runs again every frame.
                            if (pUnitRow[0] == 16) {
                                action = -1;
                            }
                            // Checked last so it overrides the default attack. After more than
                            // three relocations, type 10 attacks for a quarter of [5] on the
                            // quarter-length timer set in the move block.
                            if (pUnitRow[0] == 10 && pUnitRow[12] > 3) {
                                action = 4;
                            }
                            if (action == 0) {
                                move = 1;
                                digitOffset = subtypeParams[5];
                                digitScale = subtypeParams[6];
                                drawCard = 1;
                            }
                            if (action == 1) {
                                state = 3;
                                freezeCounter = 1;
                                coins2 += pUnitRow[5];
                                chainDelta--;
                                attacks++;

                            }
                            if (action == 2) {
                                digitOffset = 1000;
                                digitScale = 1;
                                drawCard = 1;
                                state = 4;
                                cameraLeft = 1;
                                coins2 += pUnitRow[6];
                                currentSlot = 0;
                                chainDelta--;
                                attacks++;

                            }
                            if (action == 3) {
                                move = 3;
                                digitOffset = subtypeParams[5];
                                digitScale = subtypeParams[6];
                                drawCard = 1;
                            }
                            if (action == 4) {
                                state = 3;
                                freezeCounter = 1;
                                coins2 += pUnitRow[5] >> 2;
                                chainDelta--;
                                attacks++;

                            }
                        }
                    } else if (state == 9) {
                        if (elapsed >= pUnitRow[8]) {
                            // Kills and bonus count only for types other than 13 to 16.
                            if (pUnitRow[0] != 13 && pUnitRow[0] != 14 && pUnitRow[0] != 15 && pUnitRow[0] != 16) {
                                bossDir++;
                                bonus += subtypeParams[14];
                                bonusTotal++;
                            }
                            state = 10;
                            if (pUnitRow[0] != 2 && pUnitRow[0] != 13) {
                                // Types 2 and 13 keep their slot through state 12; every other
                                // type releases it and its row becomes free (state 10).
                                columnMatrix[pUnitRow[9]] = null;
                            }
                            if (pUnitRow[0] == 2) {
                                digitOffset = subtypeParams[5];
                                digitScale = subtypeParams[6];
                                drawCard = 1;
                                state = 12;
                            }
                            if (pUnitRow[0] == 13) {
                                state = 12;
                            }
                        }
                    } else if (state == 12) {
                        if (pUnitRow[0] == 2) {
                            if (elapsed > pUnitRow[8]) {
                                if (Math.abs(random2.nextInt() % 6) == 0) {
                                    columnMatrix[pUnitRow[9]] = null;
                                    // initUnit writes [1] = 0, but the local state is written back
                                    // at the end, so it is set to 0 as well. bossDir-- undoes the
                                    // kill counted when this unit died.
                                    initUnit(2, row);
                                    state = 0;
                                    bossDir--;
                                } else {
                                    digitOffset = subtypeParams[5];
                                    digitScale = subtypeParams[6];
                                    drawCard = 1;
                                }
                            }
                        } else if (pUnitRow[0] == 13) {
                            // Type 13 becomes type 3 in the same row. Its slot is freed first so
                            // allocateSlot may pick any free slot, this one included. activeCount
                            // rises because reset counts type 3 but not type 13.
                            columnMatrix[pUnitRow[9]] = null;
                            initUnit(3, row);
                            state = 0;
                            activeCount++;
                        }

                    }
                } else {
                    // Hitting a type 9 or 12 frees every live row whose [13] points here, before
                    // the damage is applied.
                    if (pUnitRow[0] == 12 || pUnitRow[0] == 9) {
                        for (int k = 0; k < bossY; k++) {
                            if (cardRows[k][13] == row && cardRows[k][1] != 10) {
                                cardRows[k][1] = 10;
                                columnMatrix[cardRows[k][9]] = null;
                            }
                        }

                    }
                    // Hitting a type 15 makes its parent attack: state 2 goes to 3 on its next
                    // update, then back to 1. This is skipped while the parent is in state 5.
                    if (pUnitRow[0] == 15 && cardRows[pUnitRow[13]][1] != 5) {
                        cardRows[pUnitRow[13]][1] = 2;
                        freezeCounter = 1;
                        coins2 += cardRows[pUnitRow[13]][5];
                        attacks++;
                    }
                    if (state == 6) {
                        digitOffset = subtypeParams[12];
                        digitScale = subtypeParams[13];
                        drawCard = 1;
                        // Damage is in 256ths. For example, 50 with [4] = 128 gives 25. The state
                        // 5 path adds 1, so it never gives 0 for non-negative input. [11] then
                        // replaces either result once.
                        pUnitRow[10] = pUnitRow[10] * pUnitRow[4] >> 8;
                    } else {
                        digitOffset = subtypeParams[9];
                        digitScale = subtypeParams[10];
                        drawCard = 1;
                        pUnitRow[10] = 1 + (pUnitRow[10] * pUnitRow[3] >> 8);
                    }
                    if (pUnitRow[11] != 0) {
                        pUnitRow[10] = pUnitRow[11];
                        pUnitRow[11] = 0;
                    }
                    gameTime += pUnitRow[10];
                    pUnitRow[2] -= pUnitRow[10];
                    state = 7;
                    if (pUnitRow[0] == 11) {
                        // Health is compared in 128ths, so 96 is 75% and 32 is 25%. For example,
                        // 60 of 100 gives 7680/100 = 76. The first crossing moves [12] from 0 to 1
                        // and the second from 5 to 6. The doubled offset doubles this recoil.
                        if (pUnitRow[12] == 0 && (pUnitRow[2] << 7) / subtypeParams[0] < 96) {
                            pUnitRow[12]++;
                            digitOffset = subtypeParams[9] << 1;
                        }
                        if (pUnitRow[12] == 5 && (pUnitRow[2] << 7) / subtypeParams[0] < 32) {
                            pUnitRow[12]++;
                            digitOffset = subtypeParams[9] << 1;
                        }
                    }
                }
                if (move == 1) {
                    int oldSlot = pUnitRow[9];
                    pUnitRow[9] = allocateSlot(pUnitRow);
                    state = 1;
                    // A failed allocateSlot returns the slot this row still holds, so the old slot
                    // is cleared only if it changed.
                    if (oldSlot != pUnitRow[9]) {
                        columnMatrix[oldSlot] = null;
                    }
                    if (pUnitRow[0] == 10) {
                        pUnitRow[12]++;
                        if (pUnitRow[12] > 3) {
                            digitOffset = subtypeParams[5] >> 2;
                        }
                        if (pUnitRow[12] > 9) {
                            pUnitRow[12] = 0;
                        }

                    }
                    // Type 11 phases, advanced on each relocation. At 1 and 6 it fills free rows
                    // with type 5 units while activeCount is below 3. At 4 and 9 it removes every
                    // live type 5 unit. At 5 it waits for the 25% crossing in the hit branch. From
                    // 10 on nothing more happens.
                    if (pUnitRow[0] == 11 && pUnitRow[12] != 0) {
                        if (pUnitRow[12] == 1) {
                            pUnitRow[12]++;
                            for (int k = 0; k < bossY; k++) {
                                if (cardRows[k][1] != 10 || activeCount >= 3) {
                                    continue;
                                }
                                initUnit(5, k);
                                activeCount++;
                            }

                        } else if (pUnitRow[12] < 4) {
                            pUnitRow[12]++;
                        } else if (pUnitRow[12] == 4) {
                            pUnitRow[12]++;
                            for (int k = 0; k < bossY; k++) {
                                if (cardRows[k][1] == 10 || cardRows[k][0] != 5) {
                                    continue;
                                }
                                cardRows[k][1] = 10;
                                columnMatrix[cardRows[k][9]] = null;
                                activeCount--;
                            }

                        } else if (pUnitRow[12] != 5) {
                            if (pUnitRow[12] == 6) {
                                pUnitRow[12]++;
                                for (int k = 0; k < bossY; k++) {
                                    if (cardRows[k][1] != 10 || activeCount >= 3) {
                                        continue;
                                    }
                                    initUnit(5, k);
                                    activeCount++;
                                }

                            } else if (pUnitRow[12] < 9) {
                                pUnitRow[12]++;
                            } else if (pUnitRow[12] == 9) {
                                pUnitRow[12]++;
                                for (int k = 0; k < bossY; k++) {
                                    if (cardRows[k][1] == 10 || cardRows[k][0] != 5) {
                                        continue;
                                    }
                                    cardRows[k][1] = 10;
                                    columnMatrix[cardRows[k][9]] = null;
                                    activeCount--;
                                }

                            }
                        }
                    }
                    // `3 - pUnitRow[12] << 7` is (3 - [12]) << 7, so the limits are 96, 64, 32 and
                    // 0 out of 128. [12] climbs to 1, 2 and 3 as health drops below 75%, 50% and
                    // 25%, at most one step per relocation, and caps the type 15 children spawned
                    // below.
                    if (pUnitRow[0] == 12 && (pUnitRow[2] << 7) / subtypeParams[0] < (3 - pUnitRow[12] << 7) / 4) {
                        pUnitRow[12]++;
                    }
                    if (pUnitRow[0] == 9 || pUnitRow[0] == 12) {
                        int freeRow = -1;
                        int childCount = 0;
                        for (int k = 0; k < bossY; k++) {
                            if (cardRows[k][13] == row && cardRows[k][1] != 10) {
                                childCount++;
                            }
                            if (cardRows[k][1] == 10) {
                                freeRow = k;
                            }
                        }

                        if (childCount != 3 && freeRow != -1) {
                            if (pUnitRow[0] == 9 && childCount == 0) {
                                initUnit(14, freeRow);
                            }
                            if (pUnitRow[0] == 12) {
                                for (int k = 0; k < bossY; k++) {
                                    if (cardRows[k][1] == 10 && childCount < pUnitRow[12]) {
                                        initUnit(15, k);
                                        childCount++;
                                    }
                                }

                            }
                        }
                    }
                }
                if (move == 2) {
                    int oldSlot = pUnitRow[9];
                    pUnitRow[9] = nextFreeSlot(pUnitRow);
                    state = 1;
                    // Cleared unconditionally because nextFreeSlot searches while this row still
                    // occupies oldSlot, so it never returns it.
                    columnMatrix[oldSlot] = null;
                }
                if (move == 3) {
                    int oldSlot = pUnitRow[9];
                    swapSlot(pUnitRow, digitSlot);
                    state = 13;
                    // swapSlot put the consumed type 16 row in oldSlot; that row is already state
                    // 10, so the slot is released.
                    columnMatrix[oldSlot] = null;
                }
                if (drawCard == 1) {
                    pUnitRow[7] = (int) bestTime;
                    // New timer is digitOffset minus 0 to digitScale-1. For example, 2000 and 500
                    // give 1501 to 2000 ms. A digitScale of 1 gives exactly digitOffset, and 0
                    // would throw ArithmeticException.
                    pUnitRow[8] = digitOffset - Math.abs(random2.nextInt() % digitScale);
                }
                pUnitRow[1] = state;
            }
        }
    }

    public void drawUnit(int pUnitRow[]) {
        int state = pUnitRow[1];
        // State 11 is drawn only on odd frames, so it flickers.
        if (state == 11 && (frameCounter & 1) == 0) {
            return;

        }
        // Dead and free rows draw nothing, except type 2, which stays visible at its slot while it
        // may revive.
        if (state == 10 || state == 12) {
            if (pUnitRow[0] == 2) {
                int k = pUnitRow[9];
                drawSprite(slotX[k % 3] - getPivotX(589864), slotY[k / 3] - getPivotY(589864), 589864, screenGraphics, bufferGraphics);
            }
            return;
        }
        int slot = pUnitRow[9];

        int subtype = pUnitRow[0];
        // The animation frame changes every 4 frames and is offset by slot so units do not animate
        // in step.
        int frame = ((frameCounter >> 2) + slot) % 4;
        int x = slotX[slot % 3];
        int y = slotY[slot / 3];
        if (state == 7) {
            // nextInt() % 3 is -2 to 2, so a recoiling unit shakes by up to 2 pixels.
            x += random2.nextInt() % 3;
            y += random2.nextInt() % 3;
        } else if (state == 3) {
            // Attacking units are drawn at one fixed spot whatever their slot.
            x = slotX[1];
            y = slotY[2] - 41;
        }
        boolean drawCard = true;
        // While spawning, the card is hidden until [8] reaches 4.
        if (state == 0 && pUnitRow[8] >> 1 < 2) {
            drawCard = false;
        }
        if (state == 9) {
            drawCard = false;
            int jitter = random2.nextInt() & 3;

            // the dying unit is drawn as two halves drifting apart
            if ((pUnitRow[10] & 1) == 0) {
                drawSpriteLimited(x - (getFrameWidth(levelScores[subtype]) >> 2) + jitter, y, levelScores[subtype], screenGraphics, bufferGraphics, 0, 0, getFrameWidth(levelScores[subtype]), getFrameHeight(levelScores[subtype]) >> 1);
                drawSpriteLimited(x + (getFrameWidth(levelScores[subtype]) >> 2) - jitter, y + (getFrameHeight(levelScores[subtype]) >> 1), levelScores[subtype], screenGraphics, bufferGraphics, 0, getFrameHeight(levelScores[subtype]) >> 1, getFrameWidth(levelScores[subtype]), getFrameHeight(levelScores[subtype]) >> 1);
            } else {
                drawSpriteLimited(x, (y - (getFrameHeight(levelScores[subtype]) >> 2)) + jitter, levelScores[subtype], screenGraphics, bufferGraphics, 0, 0, getFrameWidth(levelScores[subtype]) >> 1, getFrameHeight(levelScores[subtype]));
                drawSpriteLimited(x + (getFrameWidth(levelScores[subtype]) >> 1), (y + (getFrameHeight(levelScores[subtype]) >> 2)) - jitter, levelScores[subtype], screenGraphics, bufferGraphics, getFrameWidth(levelScores[subtype]) >> 1, 0, getFrameWidth(levelScores[subtype]) >> 1, getFrameHeight(levelScores[subtype]));
            }
        }
        if (state == 7 || state == 6 || state == 0 || pUnitRow[0] == 16) {
            frame = 0;
        }
        if (pUnitRow[12] == 20) {
            drawCard = false;
        }
        if (drawCard) {
            drawSprite(x, y, levelScores[subtype] + frame, screenGraphics, bufferGraphics);
        }
        if (state == 0) {
            // [8] is 1 to 7 when drawn in state 0, giving sprite offsets 0 to 3.
            drawSprite(x, y, 0x1d0015 + (pUnitRow[8] >> 1), screenGraphics, bufferGraphics);
        }
        if (state == 7) {
            drawNumber(x, y, -pUnitRow[10], 1);
        }
        if (state == 13) {
            drawNumber(x, y, pUnitRow[10], 2);
        }
        if (state == 3) {
            drawSprite(x, y, 0x1d0001, screenGraphics, bufferGraphics);
        } else if (state == 6) {
            // [8] serves as an animation counter here, capped at step 3; the next update replaces
            // it with a timer.
            pUnitRow[8]++;
            int frameStep = pUnitRow[8] >> 2;

            if (frameStep >= 4) {
                frameStep = 3;
            }
            drawSprite(x, y, 0x1d0011 + frameStep, screenGraphics, bufferGraphics);
        }
        x -= 16;
        y += 10;
        short[] unitParams = levelLayouts[pUnitRow[0]];
        // For example, 50 of 100 health gives 15 pixels inside the 32-pixel frame. A result of 0
        // is raised to 1.
        int barWidth = (30 * pUnitRow[2]) / unitParams[0];
        // Types 13 and 16 and a hidden type 8 get no bars; types 14 and 15 get only the outlines.
        if (pUnitRow[0] != 13 && pUnitRow[0] != 16 && pUnitRow[12] != 20) {
            if (state != 9) {

                if (barWidth == 0) {
                    barWidth = 1;
                }
                if (pUnitRow[0] != 14 && pUnitRow[0] != 15) {
                    screenGraphics.setColor(0xff0000);
                    screenGraphics.fillRect(x + 1, y + 1, barWidth, 4);
                }
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(x, y, 32, 4);
            }
            if (state == 1) {
                y += 4;
                // The timer fill is clamped at 0 but not at 32.
                int progress = (32 * ((int) bestTime - pUnitRow[7])) / pUnitRow[8];
                if (progress < 0) {
                    progress = 0;
                }
                if (pUnitRow[0] != 14 && pUnitRow[0] != 15) {
                    screenGraphics.setColor(0xffff00);
                    screenGraphics.fillRect(x, y, progress, 4);
                }
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(x, y, 32, 4);
            }
        }
    }
}
