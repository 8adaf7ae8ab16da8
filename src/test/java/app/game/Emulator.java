package app.game;

import BCII.BCII_2;
import java.util.function.BooleanSupplier;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless host and gives it keys. */
final class Emulator {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    final BCII_2 midlet;
    final GameScreen game;

    private Emulator(BCII_2 midlet) {
        this.midlet = midlet;
        this.game = midlet.worker;
    }

    static Emulator start() {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "BCII.BCII_2"});
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof BCII_2);
        return new Emulator((BCII_2) MIDletBridge.getCurrentMIDlet());
    }

    /** Destroys the MIDlet as the host does and waits until it has left. */
    void stop() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == midlet) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    void press(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    /** Waits until the menu screen is shown and takes keys. */
    void awaitScreen(int screen) {
        waitFor("screen " + screen, () -> game.gameState == 7 && game.cursorRow == screen
            && game.cursorCol == screen && game.keyUpHeld == 1);
    }

    /** Boots as a first-time user with sound on and stops on the main menu. */
    void toMainMenu() {
        awaitScreen(1);
        press(FIRE);
        awaitScreen(2);
        press(FIRE);
        awaitScreen(6);
        press(FIRE);
        awaitScreen(8);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
