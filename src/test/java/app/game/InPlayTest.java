/*
 * Checks what play offers besides walking, starting each test inside the first area. The icon menu
 * is opened with chooseIcon and tested for wrapping and disabled icons; its icons lead to status,
 * inventory, save, return to the menu and quit, each checked by screen, state or message. A potion
 * is tested against health, and hiding the canvas behind another Form is tested to pause play.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** What play offers besides walking: the icon menu, status, inventory, potions and pause. */
public class InPlayTest {
    private Emulator emulator;
    private GameScreen game;

    @Before
    public void start() {
        emulator = Emulator.start();
        game = emulator.game;
        emulator.explore();
    }

    @After
    public void stop() {
        emulator.stop();
    }

    @Test
    public void iconMenuMovesBetweenItsIconsAndWraps() {
        emulator.chooseIcon(0x01);
        // 0x67 enables icons 0x01, 0x02, 0x04, 0x20 and 0x40, so 0x08 and 0x10 are skipped when
        // moving.
        assertEquals(0x67, game.enabledIcons);
        // Left from the first icon wraps to 0x40, and right from 0x40 wraps back to 0x01.
        emulator.press(Emulator.LEFT);
        Emulator.waitFor("the last icon", () -> game.selectedIcon == 0x40);
        emulator.press(Emulator.RIGHT);
        Emulator.waitFor("the first icon", () -> game.selectedIcon == 0x01);
        emulator.press(Emulator.RIGHT);
        Emulator.waitFor("the second icon", () -> game.selectedIcon == 0x02);
        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the menu to close", () -> game.iconMenuOpen == 0);
    }

    @Test
    public void statusShowsTheStatsAndReturns() {
        emulator.chooseIcon(0x01);
        emulator.press(Emulator.FIRE);
        Emulator.waitFor("the status screen", () -> game.currentState == 2);
        // Stat 7 on the status screen is read from attackTable, indexed by base stat 11.
        assertEquals(game.attackTable[game.baseStats[11]], game.displayStats[7]);
        emulator.hold(Emulator.SOFT_LEFT, 150);
        emulator.awaitPlay();
        // Leaving status puts the player back on the starting spot, 128, 160.
        assertEquals(128, game.playerMapX);
        assertEquals(160, game.playerMapY);
    }

    @Test
    public void inventoryShowsAndReturns() {
        emulator.chooseIcon(0x02);
        emulator.press(Emulator.FIRE);
        Emulator.waitFor("the inventory", () -> game.currentState == 3);
        emulator.hold(Emulator.SOFT_LEFT, 150);
        emulator.awaitPlay();
    }

    @Test
    public void saveExitAndQuitIconsAskFirst() {
        emulator.chooseIcon(0x04);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(13);
        assertEquals(10, game.messageId);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(17);
        assertEquals(17, game.messageId);
        // After confirming message 10 and then message 17, savedGame[0] at 0 shows the save was
        // written.
        assertEquals(0, game.savedGame[0]);
        emulator.press(Emulator.FIRE);
        emulator.awaitPlay();

        emulator.chooseIcon(0x40);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(13);
        assertEquals(6, game.messageId);
        // Declining message 6 with SOFT_RIGHT returns to the open icon menu, which a second
        // SOFT_RIGHT closes.
        emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the icon menu again", () -> game.currentScreen == 0 && game.iconMenuOpen == 1);
        emulator.press(Emulator.SOFT_RIGHT);

        emulator.chooseIcon(0x20);
        emulator.press(Emulator.FIRE);
        emulator.awaitScreen(13);
        assertEquals(7, game.messageId);
        emulator.press(Emulator.FIRE);
        // Confirming message 7 leaves play for the main menu, screen 8.
        emulator.awaitScreen(8);
    }

    @Test
    public void potionHealsOnlyBelowTheMax() {
        emulator.openChest();
        emulator.press(Emulator.FIRE);
        emulator.awaitPlay();

        // The star key opens the item bar on the first item, 0.
        emulator.hold('*', 150);
        Emulator.waitFor("the item bar", () -> game.activeItem == 0);
        // Used while health is not below the max, the potion stays in slot 5.
        emulator.hold(Emulator.LEFT, 150);
        Emulator.waitFor("the bar to settle", () -> game.activeItem == 0);
        assertEquals(1, game.itemCounts[5]);

        // Lowering stat 3 to 10 lets the potion work; it adds half of stat 4, rounded down, so a
        // stat 4 of 30 would give 25.
        game.baseStats[3] = 10;
        emulator.hold(Emulator.LEFT, 150);
        Emulator.waitFor("the potion", () -> game.itemCounts[5] == 0);
        assertEquals(10 + game.baseStats[4] / 2, game.baseStats[3]);
        emulator.hold(Emulator.SOFT_RIGHT, 150);
        Emulator.waitFor("the bar to close", () -> game.activeItem == -1);
    }

    @Test
    public void hidingTheGamePausesIt() {
        emulator.midlet.display.setCurrent(new Form("elsewhere"));
        Emulator.waitFor("the game to be hidden", () -> !game.isShown());
        emulator.midlet.display.setCurrent(game);
        // Showing the game again opens screen 17 with message 0, and fire returns to play.
        emulator.awaitScreen(17);
        assertEquals(0, game.messageId);
        emulator.press(Emulator.FIRE);
        emulator.awaitPlay();
    }
}
