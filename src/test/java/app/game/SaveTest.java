/*
 * Checks that a save made during play survives a restart: Continue brings back place, stats, items
 * and objects, and New game over a save asks first and then starts empty. Both tests build the
 * save with openChestAndSave, which stops its emulator, and then use startAgain, which keeps the
 * stored save.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Saving in play, Continue after a restart, and New game over a save. */
public class SaveTest {
    private Emulator emulator;
    private GameScreen game;

    @After
    public void stop() {
        emulator.stop();
    }

    /**
     * Reassigns both fields, so values from the previous run must be read before calling it.
     */
    private void start(boolean firstTime) {
        emulator = firstTime ? Emulator.start() : Emulator.startAgain();
        game = emulator.game;
    }

    /** A new game, the chest opened and the game saved from the icon menu a few steps away. */
    private void openChestAndSave() {
        start(true);
        emulator.explore();
        emulator.openChest();
        emulator.press(Emulator.FIRE);
        emulator.awaitPlay();
        // Stepping left before saving makes the saved place differ from the starting spot.
        emulator.hold(Emulator.LEFT, 300);
        emulator.chooseIcon(0x04);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(13);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(17);
        emulator.press(Emulator.FIRE);
        emulator.awaitPlay();
        emulator.stop();
    }

    @Test
    public void continueRestoresPlaceStatsItemsAndObjects() {
        openChestAndSave();
        // These are read from the stopped game, before start(false) replaces it; the stats are
        // cloned so they cannot be the array compared below.
        int x = game.playerMapX;
        int y = game.playerMapY;
        int[] stats = game.baseStats.clone();

        start(false);
        emulator.toMainMenu();
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(9);
        // With a save the Play menu offers 3 options, one more than without; its first option
        // continues.
        assertEquals(3, game.optionCount);
        emulator.press(Emulator.FIRE);
        emulator.awaitPlay();
        assertEquals(0, game.areaIndex);
        assertEquals(x, game.playerMapX);
        assertEquals(y, game.playerMapY);
        assertArrayEquals(stats, game.baseStats);
        assertEquals(1, game.itemCounts[5]);
        assertEquals(-1, game.objectItems[1]);
        // Bit 0 of trigger 0 cleared after loading shows that trigger state comes back from the
        // save as well.
        assertEquals(0, game.triggerFlags[0] & 1);
    }

    @Test
    public void newGameOverASaveAsksFirst() {
        openChestAndSave();
        start(false);
        emulator.toMainMenu();
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(9);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(12);
        // Message 8 asks before a new game overwrites the save, and SOFT_RIGHT declines it.
        assertEquals(8, game.messageId);
        emulator.press(Emulator.SOFT_RIGHT);
        // The Play menu opens again on the option it was left at.
        emulator.awaitScreen(9);
        // Because the Play menu reopens on the option it was left at, fire here chooses New game
        // again, not Continue.
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(12);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(20);
        // Confirming starts over, so the potion from the saved chest is gone.
        assertEquals(0, game.itemCounts[5]);
    }
}
