/*
 * Checks that the loader ends on the language screen and that its keys lead on to the main menu.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class BootTest {
    private Emulator emulator;

    @After
    public void stop() {
        emulator.stop();
    }

    @Test
    public void loaderFinishesOnTheLanguageScreen() {
        emulator = Emulator.start();
        emulator.awaitScreen(1);
        // Seven loaded stages is also what awaitScreen waits for.
        assertEquals(7, emulator.game.loadedStages);
        assertEquals(0, emulator.game.highlightedOption);
    }

    @Test
    public void keysLeadThroughLanguageSoundAndIntroToTheMainMenu() {
        emulator = Emulator.start();
        emulator.awaitScreen(1);
        emulator.press(Emulator.DOWN);
        // DOWN moves the highlight to the second flag, and UP moves it back.
        Emulator.waitFor("the second flag", () -> emulator.game.highlightedOption == 1);
        emulator.press(Emulator.UP);
        Emulator.waitFor("the first flag", () -> emulator.game.highlightedOption == 0);
        emulator.toMainMenu();
        // Four entries, as in the first menu table that MakeData writes.
        assertEquals(4, emulator.game.getOptionTable(0).length);
    }
}
