/*
 * Drives a running game through the emulator to check exploring: the new-game state, a wall that
 * stops the walk, a chest that hands over its item, an exit that saves and loads the next area,
 * and the chain of exits that ends at the ending screens. Every test starts a fresh emulator
 * before it runs and stops it afterward. The shared takeExit helper walks down to an exit and
 * confirms both prompts, and the last test calls it once for each area.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A new game, and walking the areas: walls, the chest, the exit and the ending. */
public class ExploreTest {
    private Emulator emulator;
    private GameScreen game;

    @Before
    public void start() {
        emulator = Emulator.start();
        game = emulator.game;
    }

    @After
    public void stop() {
        emulator.stop();
    }

    @Test
    public void newGameOpensTheFirstAreaWithFreshStatsAndItsGreeting() {
        emulator.newGame();
        assertEquals(1, game.currentState);
        assertEquals(0, game.areaIndex);
        // Stats 2 and 3 of a fresh character must both be above zero.
        assertTrue(game.baseStats[2] > 0 && game.baseStats[3] > 0);
        // assertSame requires the display to use the very same array as the base stats, not a
        // copy.
        assertSame(game.baseStats, game.displayStats);
        assertEquals(0x50000, game.messageTextId);
        // Holding fire closes the greeting, and levelPhase 3 marks play resuming.
        emulator.hold(Emulator.FIRE, 150);
        Emulator.waitFor("the greeting to close", () -> game.levelPhase == 3);
    }

    @Test
    public void wallStopsTheWalk() {
        emulator.explore();
        // Walk down to the wall's row, then push left for two seconds; x must stay at 72.
        emulator.holdUntil(Emulator.DOWN, "the row of the wall", () -> game.playerMapY >= 280);
        emulator.hold(Emulator.LEFT, 2000);
        assertEquals(72, game.playerMapX);
    }

    @Test
    public void chestGivesItsItem() {
        emulator.explore();
        emulator.openChest();
        // 0x30001 is the chest message; afterwards the chest's slot in objectItems reads -1 and
        // one item is counted in slot 5.
        assertEquals(0x30001, game.messageId);
        assertEquals(1, game.itemCounts[5]);
        assertEquals(-1, game.objectItems[1]);
        emulator.press(Emulator.FIRE);
        emulator.awaitPlay();
    }

    /** Walks into the exit at the bottom, confirms the save and waits for the next area. */
    private void takeExit(int next) {
        emulator.holdUntil(Emulator.DOWN, "the exit", () -> game.playerMapY > 264);
        emulator.hold(Emulator.FIRE, 150);
        // Screen 13 shows message 10, and confirming leads to screen 17 with message 17 before the
        // area changes.
        emulator.awaitScreen(13);
        assertEquals(10, game.messageId);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(17);
        assertEquals(17, game.messageId);
        emulator.press(Emulator.FIRE);
        // Waiting for levelPhase 3 as well as the index keeps the next step from starting while
        // the area is still loading.
        Emulator.waitFor("area " + next, () -> game.areaIndex == next && game.levelPhase == 3);
    }

    @Test
    public void exitSavesAndLoadsTheNextArea() {
        emulator.explore();
        takeExit(1);
        // Each area starts the player at 128, 160; savedGame[0] at 0 shows the exit wrote a save.
        assertEquals(128, game.playerMapX);
        assertEquals(160, game.playerMapY);
        assertEquals(0, game.savedGame[0]);
    }

    @Test
    public void levelElevenLeadsToTheEnding() {
        emulator.explore();
        // Five exits take the player through areas 1 to 5, and walking down in the last area
        // reaches screen 21 at level 11.
        for (int area = 1; area <= 5; area++) takeExit(area);
        emulator.holdUntil(Emulator.DOWN, "the ending", () -> game.currentScreen == 21);
        assertEquals(11, game.playerLevel);
        emulator.awaitScreen(21);
        // The ending runs through screens 21 and 22 and returns to screen 8.
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(22);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(8);
    }
}
