/*
 * Walks the menus a player meets from launch: language choice, sound choice, main menu, the
 * options and help screens, the about screen, and exit. Each test starts its own emulator and
 * moves between screens by pressing keys, then waits for a screen number or a field value before
 * going on. The language test stops and restarts the emulator to show that the choice survives a
 * restart. The sound tests check the game's player array through the playing helper.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus a player meets from the start: language, sound, main menu, help and exit. */
public class FrontEndTest {
    private Emulator emulator;

    @After
    public void stop() {
        emulator.stop();
    }

    private GameScreen game() {
        return emulator.game;
    }

    @Test
    public void languageChoiceIsStoredAndOfferedAgain() throws Exception {
        emulator = Emulator.start();
        emulator.awaitScreen(1);
        // Pressing up from the first flag wraps round to the last, option 4.
        emulator.press(Emulator.UP);
        Emulator.waitFor("the last flag", () -> game().highlightedOption == 4);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        // Three presses down from 4 wrap through 0 and 1 to option 2.
        emulator.press(Emulator.DOWN);
        Emulator.waitFor("the third flag", () -> game().highlightedOption == 2);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(2);
        assertEquals(2, game().language);
        assertEquals(2, game().textLanguage);
        emulator.stop();

        // startAgain keeps what the first run stored, so the language screen opens on flag 2.
        emulator = Emulator.startAgain();
        emulator.awaitScreen(1);
        assertEquals(2, game().highlightedOption);
        assertEquals(2, game().textLanguage);
        emulator.toMainMenu();
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        // Main menu item two opens screen 10, and its second item opens the language list on
        // screen 14.
        emulator.awaitScreen(10);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(14);
        assertEquals(2, game().highlightedOption);
        emulator.press(Emulator.DOWN);
        Emulator.waitFor("the next flag", () -> game().highlightedOption == 3);
        // SOFT_RIGHT leaves the list without choosing, so moving the highlight to 3 changes
        // nothing and the language stays 2.
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.awaitScreen(10);
        assertEquals(2, game().language);
        assertEquals(2, game().textLanguage);
    }

    /**
     * A sound counts as playing only if it is the active index, its player exists and that player
     * is STARTED.
     */
    private boolean playing(int sound) {
        Player player = game().players[sound];
        return game().activePlayer == sound && player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void soundOnPlaysMusicFromTheIntro() {
        emulator = Emulator.start();
        emulator.awaitScreen(1);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(2);
        // Fire on screen 2 turns sound on, and song 0 starts during the intro, before screen 6.
        emulator.press(Emulator.FIRE);
        Emulator.waitFor("the intro song to play", () -> playing(0));
        assertEquals(1, game().soundOn);
        emulator.awaitScreen(6);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(8);
        Emulator.waitFor("the menu song to play", () -> playing(5));
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        emulator = Emulator.start();
        emulator.awaitScreen(1);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(2);
        // SOFT_RIGHT on screen 2 turns sound off.
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.awaitScreen(6);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(8);
        assertEquals(0, game().soundOn);
        // The pause gives a song that was about to start time to do so; activePlayer staying -1
        // shows that none did.
        Thread.sleep(500);
        assertEquals(-1, game().activePlayer);
    }

    @Test
    public void mainMenuOpensPlayOptionsAboutAndExit() {
        emulator = Emulator.start();
        emulator.toMainMenu();
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(9);
        // With no save, savedGame[0] is -1 and the Play menu offers 2 options; SaveTest expects 3
        // once a save exists.
        assertEquals(-1, game().savedGame[0]);
        assertEquals(2, game().optionCount);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.awaitScreen(8);

        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(10);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.awaitScreen(8);

        // Clearing both arguments first means that non-null values afterwards can only come from
        // opening this screen.
        GameScreen.textArguments[0] = GameScreen.textArguments[1] = null;
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(16);
        assertEquals(0x2000E, game().messageId);
        assertNotNull(GameScreen.textArguments[0]);
        // The second argument holds the version text shown on the about screen.
        assertEquals("1.3.9", GameScreen.textArguments[1].toString());
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(8);

        // Up from the first main menu item wraps to exit, screen 12, and SOFT_RIGHT backs out of
        // it.
        emulator.press(Emulator.UP);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(12);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.awaitScreen(8);
    }

    @Test
    public void helpPagesThroughItsTextsAndReturns() {
        emulator = Emulator.start();
        emulator.toMainMenu();
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(10);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(11);
        emulator.press(Emulator.DOWN);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(16);
        assertEquals(0x30002, game().messageId);
        // A nonzero next-page start means the help text did not fit on one page.
        assertTrue(game().panelNextPageStart != 0);
        emulator.press(Emulator.FIRE);
        // On the last page the next-page start falls back to 0, and fire there returns to the help
        // list, screen 11.
        Emulator.waitFor("the second page", () -> game().panelPageStart != 0 && game().panelNextPageStart == 0);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(11);
        emulator.press(Emulator.SOFT_RIGHT);
        emulator.awaitScreen(10);
    }

    @Test
    public void exitEndsTheMidlet() {
        emulator = Emulator.start();
        emulator.toMainMenu();
        emulator.press(Emulator.UP);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(12);
        emulator.press(Emulator.FIRE);
        // The MIDlet has ended once the bridge no longer reports it as current; the menu song's
        // player, slot 5, is then released.
        Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != emulator.midlet);
        assertEquals(0, emulator.midlet.state);
        assertNull(game().players[5]);
    }
}
