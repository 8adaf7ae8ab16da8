/*
 * Checks how the menu song, sound 5, follows the canvas being shown or hidden, and that starting a
 * game releases the menu's sounds. Setup reaches the main menu and waits until song 5 is playing.
 * The first test hides the canvas behind a Form, shows it again and waits for the reload to
 * finish; the second starts a new game from the Play menu.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menu song: stopped while the game is hidden, reloaded when shown, unloaded when play starts. */
public class MusicTest {
    private Emulator emulator;
    private GameScreen game;

    @Before
    public void toMenuMusic() {
        emulator = Emulator.start();
        game = emulator.game;
        emulator.toMainMenu();
        Emulator.waitFor("the menu song to play", () -> playing(5));
    }

    @After
    public void stop() {
        emulator.stop();
    }

    /**
     * Playing means being the active index, with a player that exists and is STARTED.
     */
    private boolean playing(int sound) {
        Player player = game.players[sound];
        return game.activePlayer == sound && player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void hidingStopsTheSongAndShowingReloadsIt() {
        emulator.midlet.display.setCurrent(new Form("elsewhere"));
        Emulator.waitFor("the song to stop", () -> !game.isShown() && game.players[5] == null);
        // The stopped song's player is released, but currentSong keeps 1 and the load cursor is
        // back at 0, so it can be loaded again.
        assertEquals(1, game.currentSong);
        assertEquals(0, game.songLoadCursor);

        emulator.midlet.display.setCurrent(game);
        // The reload counts as finished only when all 7 stages are loaded, the player exists again
        // and the hidden, pause and rebuild flags are all clear.
        Emulator.waitFor("the song to reload", () -> game.loadedStages == 7 && game.players[5] != null
            && !game.wasHidden && game.pauseRequested == 0 && game.panelNeedsRebuild == 0);
        // The music waits for the first key after the game is shown again.
        assertEquals(1, game.musicWaitsForKey);
        emulator.press(Emulator.DOWN);
        Emulator.waitFor("the menu song to play again", () -> playing(5));
    }

    @Test
    public void startingAGameUnloadsTheMenuSong() {
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(9);
        emulator.press(Emulator.FIRE);
        // Screen 20 is reached from the Play menu; by then currentSong is -1 and sound slots 3, 5,
        // 6 and 8 are empty.
        emulator.awaitScreen(20);
        assertEquals(-1, game.currentSong);
        for (int sound : new int[] {3, 5, 6, 8}) assertNull(game.players[sound]);
    }
}
