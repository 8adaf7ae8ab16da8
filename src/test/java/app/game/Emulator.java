package app.game;

import BCII.BCII_2;
import java.io.File;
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

    /** Starts as a first-time user: no record stores. */
    static Emulator start() {
        deleteRecordStores(new File(System.getProperty("user.home"), ".microemulator"));
        return startAgain();
    }

    /** Starts with the record stores that the last run left. */
    static Emulator startAgain() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "BCII.BCII_2"});
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() instanceof BCII_2);
        return new Emulator((BCII_2) MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Asks the MIDlet to end, as its Exit does: the frame loop then stops the music and tells the
     * host. (Destroying it from the host can leave the loop waiting in flushGraphics for good.)
     */
    void stop() {
        midlet.destroyApp(true);
        waitFor("the frame loop to end", () -> !frameLoopRuns());
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    static boolean frameLoopRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(GameScreen.class.getName()) && frame.getMethodName().equals("run")) return true;
            }
        }
        return false;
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

    private static void deleteRecordStores(File file) {
        File[] files = file.listFiles();
        if (files != null) for (File f : files) deleteRecordStores(f);
        file.delete();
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
