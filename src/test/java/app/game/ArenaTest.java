/*
 * Drives the arena through the real MIDlet. Each test starts as a first-time user, presses Play,
 * then down one entry and fire, and waits for arena phase 1. Holding fire moves the arena on.
 * awaitPhase polls for screen 0, state 5 and the wanted stagePhase, so the tests follow phase 1,
 * then 3 once a stage is built, 6 after its battle, and 9 after a loss.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Play > Arena: stages of battles, their scores and the best total. */
public class ArenaTest {
    private Emulator emulator;
    private GameScreen game;

    @Before
    public void openArena() {
        emulator = Emulator.start();
        game = emulator.game;
        emulator.toMainMenu();
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(9);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        awaitPhase(1);
    }

    @After
    public void stop() {
        emulator.stop();
    }

    private void awaitPhase(int phase) {
        Emulator.waitFor("arena phase " + phase, () -> game.currentScreen == 0 && game.currentState == 5
            && game.stagePhase == phase);
    }

    /** From the built stage, into its battle and past the first battle's help pages. */
    private void fight() {
        emulator.hold(Emulator.FIRE, 150);
        emulator.passBattleHelp();
    }

    @Test
    public void arenaBuildsTheFirstStageFromItsTable() {
        assertEquals(50, game.stats[3]);
        emulator.hold(Emulator.FIRE, 150);
        awaitPhase(3);
        // Only slot 0 holds a unit, of type 0; -1 marks an empty slot.
        assertArrayEquals(new int[] {0, -1, -1, -1, -1, -1}, game.battleUnitTypes);
    }

    @Test
    public void wonStageAddsItsScoreMovesOnAndTheBestIsKept() {
        emulator.hold(Emulator.FIRE, 150);
        awaitPhase(3);
        fight();
        emulator.winBattle();
        awaitPhase(6);
        assertTrue(game.stageScore > 0);
        // On the first stage the total is just that stage's score.
        assertEquals(game.stageScore, game.totalScore);
        int total = game.totalScore;
        emulator.hold(Emulator.FIRE, 150);
        awaitPhase(3);
        assertEquals(1, game.stageIndex);
        assertArrayEquals(new int[] {1, -1, -1, -1, -1, -1}, game.battleUnitTypes);
        // The best total is already stored by the time the next stage is built.
        assertEquals(total, game.highScore);
        emulator.stop();

        // startAgain keeps this run's record stores, so the best total must come back from them by
        // the language screen.
        emulator = Emulator.startAgain();
        game = emulator.game;
        emulator.awaitScreen(1);
        assertEquals(total, game.highScore);
    }

    @Test
    public void lostStageEndsTheRunAndReturnsToTheMenus() {
        emulator.hold(Emulator.FIRE, 150);
        awaitPhase(3);
        fight();
        // Setting stats[3] to 1 lets the running battle bring it to 0, which must end the stage in
        // phase 6 and then lead back to the main menu.
        game.stats[3] = 1;
        awaitPhase(6);
        assertEquals(0, game.stats[3]);
        emulator.hold(Emulator.FIRE, 150);
        awaitPhase(9);
        emulator.hold(Emulator.FIRE, 150);
        emulator.awaitScreen(8);
        assertEquals(0, game.stagePhase);
    }
}
