/*
 * Checks battle and arena rules by calling GameScreen methods directly on an idle canvas. That
 * canvas is a loaded screen whose MIDlet has ended, so no frame loop changes its fields between
 * the set-up and the assertions.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** Slot allocation, the special attack, the battle score and the arena's stages. */
public class BattleAndArenaRulesTest {
    private GameScreen screen;

    @Before
    public void loadCanvas() {
        screen = Emulator.idleCanvas();
    }

    @Test
    public void allocateSlotNeverTakesAFilledSlot() {
        // unit[9] is 4, yet slot 2 is the only free one, so the unit goes there.
        int[] unit = new int[14];
        unit[9] = 4;
        for (int s = 0; s < 6; s++) screen.slotUnits[s] = s == 2 ? null : new int[14];
        assertEquals(2, screen.allocateSlot(unit));
        assertSame(unit, screen.slotUnits[2]);

        int[] other = new int[14];
        other[9] = 4;
        int[] kept = screen.slotUnits[4];
        // With no slot free, the call returns the unit's own slot 4 but leaves the unit already
        // there in place.
        assertEquals(4, screen.allocateSlot(other));
        assertSame(kept, screen.slotUnits[4]);
    }

    /**
     * The timeout ends the test if updateUnits never returns while all six slots are filled.
     */
    @Test(timeout = 10000)
    public void ringStepWithEverySlotTakenKeepsTheUnitInItsSlot() {
        screen.resetStatsAndItems();
        screen.battleUnitTypes = new int[] {7, 0, 0, 0, 0, 0};
        screen.battleFlags = 0x10;
        screen.enterBattle();
        for (int r = 0; r < 6; r++) {
            int[] unit = screen.unitRows[r];
            unit[1] = 1;
            unit[7] = (int) screen.frameTime - 100;
            unit[8] = 2000;
            unit[9] = r;
            screen.slotUnits[r] = unit;
        }
        screen.updateUnits();
        assertEquals(0, screen.unitRows[0][9]);
        assertSame(screen.unitRows[0], screen.slotUnits[0]);
    }

    /** A battle against one unit, with the gauge at the given value and key 9 just pressed. */
    private GameScreen specialWithGauge(int gauge) {
        GameScreen battle = Emulator.idleCanvas();
        battle.resetStatsAndItems();
        battle.battleUnitTypes = new int[] {0, -1, -1, -1, -1, -1};
        battle.battleFlags = 0x10;
        battle.enterBattle();
        battle.helpShownFlags = 4;
        battle.comboGauge = gauge;
        // 36864 is 9 << 12, the code that MakeData's battle key table gives key 9.
        battle.newlyPressedKeys = 36864;
        battle.updateBattle();
        return battle;
    }

    @Test
    public void specialAttackRunsTwelvePassesOnAFullGaugeAndSixBelow() {
        GameScreen full = specialWithGauge(8);
        assertEquals(2, full.battleFlags & 2);
        assertEquals(12, full.specialHits);
        assertEquals(0, full.comboGauge);
        assertEquals(6, specialWithGauge(4).specialHits);
        // Gauges 4 and 7 both give six passes; a gauge of 3 leaves bit 2 of battleFlags clear, so
        // no special attack starts.
        assertEquals(6, specialWithGauge(7).specialHits);
        assertEquals(0, specialWithGauge(3).battleFlags & 2);
    }

    private long score(int special, int potionsUsed, int type13Defeats) {
        screen.battleFlags = 0x10;
        screen.stats[3] = 50;
        screen.maxCombo = 5;
        screen.hitCount = 30;
        screen.attackCount = 40;
        screen.scoredKillCount = 1;
        screen.enemyAttackCount = 20;
        screen.stageScore = 0;
        screen.specialCount = special;
        // Potions used is potionsAtBattleStart minus itemCounts[5], so passing 1 leaves one
        // potion: 2 - 1 = 1.
        screen.itemCounts[5] = 2 - potionsUsed;
        screen.potionsAtBattleStart = 2;
        screen.type13DefeatCount = type13Defeats;
        screen.computeScore();
        return screen.stageScore;
    }

    @Test
    public void scoreLosesTenPercentForASpecialFiveForAPotionAndHalfForADefeatedType13Unit() {
        assertEquals(900, score(0, 0, 0));
        assertEquals(810, score(1, 0, 0));
        // The cuts are taken from the base 900 and add up: 900 - 90 - 45 = 765, not 810 less five
        // percent.
        assertEquals(765, score(1, 1, 0));
        assertEquals(450, score(0, 0, 1));
        screen.stats[3] = 0;
        screen.computeScore();
        assertEquals(0, screen.stageScore);
    }

    @Test
    public void stageOfAWorldIsBuiltOnlyWhenItsTwoUnitTypesHaveBeenMet() {
        int[] slots = new int[6];
        screen.unitTypesMet = 3;
        screen.stageIndex = 6;
        assertEquals(3, screen.fillStageSlots(slots));
        // Mask 3 at stage 6 gives three slots of type 0 and one of type 13.
        assertArrayEquals(new int[] {0, 0, 0, 13, -1, -1}, slots);

        screen.stageIndex = screen.stageTable.length + 6;
        // One table length further on, mask 3 gives 8 and builds no stage; mask 7, with bit 2 set,
        // builds three slots of type 1 and one of type 13.
        assertEquals(8, screen.fillStageSlots(slots));
        screen.unitTypesMet = 7;
        assertEquals(3, screen.fillStageSlots(slots));
        assertArrayEquals(new int[] {1, 1, 1, 13, -1, -1}, slots);

        screen.unitTypesMet = -1;
        screen.stageIndex = 9 * screen.stageTable.length - 1;
        // With every bit set, the last index of the ninth pass and the index after it both still
        // give 8.
        assertEquals(8, screen.fillStageSlots(slots));
        screen.stageIndex = 9 * screen.stageTable.length;
        assertEquals(8, screen.fillStageSlots(slots));
    }
}
