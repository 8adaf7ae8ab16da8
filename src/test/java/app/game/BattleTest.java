package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A battle entered by walking onto the battle object of the first area. */
public class BattleTest {
    private Emulator emulator;
    private GameScreen game;

    @Before
    public void enterBattle() {
        emulator = Emulator.start();
        game = emulator.game;
        emulator.explore();
        // The battle object stands at (64, 64), so the player lines up under it and walks up.
        emulator.holdUntil(Emulator.LEFT, "the column of the battle", () -> game.playerMapX <= 72);
        emulator.holdUntil(Emulator.UP, "the battle", () -> game.currentState == 4);
        assertEquals(0, game.battleUnitTypes[0]);
        assertEquals(1, game.battleUnitTypes[1]);
        // The first battle shows its help pages once.
        emulator.awaitScreen(17);
        assertEquals(0x30002, game.messageId);
        emulator.passBattleHelp();
    }

    @After
    public void stop() {
        emulator.stop();
    }

    /** The slot of a unit that takes a strike now, once there is one. */
    private int readySlot() {
        int[] slot = {-1};
        Emulator.waitFor("a unit to strike", () -> {
            for (int s = 0; s < 6; s++) {
                int[] unit = game.slotUnits[s];
                if (unit != null && (unit[1] == 1 || unit[1] == 13)) {
                    slot[0] = s;
                    return true;
                }
            }
            return false;
        });
        return slot[0];
    }

    /** Taps the key until the condition holds: no tap counts in a frame where the player is hit. */
    private void tapUntil(int key, String what, BooleanSupplier condition) {
        Emulator.waitFor(what, () -> {
            if (!condition.getAsBoolean()) emulator.hold(key, 80);
            return condition.getAsBoolean();
        });
    }

    @Test
    public void strikesAndMagicHitTheUnitInTheirSlot() {
        int slot = readySlot();
        int[] unit = game.slotUnits[slot];
        int health = unit[2];
        // Keys '1' to '6' strike slots 0 to 5. unit[1] becoming 5 or a drop in health shows the
        // strike was taken.
        tapUntil('1' + slot, "the strike", () -> unit[1] == 5 || unit[2] < health);
        Emulator.waitFor("the strike to land", () -> unit[2] < health);

        tapUntil('7', "magic mode", () -> (game.battleFlags & 1) != 0);
        // No regeneration while the cost is read.
        game.lastRegenTime = Long.MAX_VALUE;
        int energy = game.stats[5];
        // A spell costs 10 from stats[5].
        tapUntil('1' + readySlot(), "the spell", () -> game.stats[5] == energy - 10);
    }

    @Test
    public void victoryAddsExperienceAndLevelsUp() {
        emulator.winBattle();
        emulator.awaitScreen(23);
        // 20 points is more than the 10 that level 0 needs in D44.
        assertEquals(20, game.experienceGained);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(17);
        assertEquals(13, game.messageId);
        assertEquals(1, game.baseStats[0]);
        assertEquals(0, game.baseStats[1]);
        assertEquals(20, game.baseStats[2]);
        emulator.press(Emulator.FIRE);
        emulator.awaitPlay();
    }

    @Test
    public void defeatOffersToTryAgainFromTheSave() {
        // With stats[3] at 1 the battle is lost without further input.
        game.stats[3] = 1;
        emulator.awaitScreen(13);
        assertEquals(9, game.messageId);
        emulator.press(Emulator.FIRE);
        // The save was made as the first area opened, so the greeting opens again.
        Emulator.waitFor("the area from the save", () -> game.currentScreen == 0 && game.currentState == 1 && game.loadStep == -1);
        assertEquals(0, game.areaIndex);
        assertEquals(128, game.playerMapX);
        assertEquals(160, game.playerMapY);
        assertTrue(game.baseStats[3] > 0);
    }
}
