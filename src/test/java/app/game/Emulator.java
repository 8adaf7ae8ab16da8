package app.game;

import BCII.BCII_2;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless host and gives it keys. */
final class Emulator {
    /**
     * Game keys use the host's negative codes. Digits are sent as their characters, '1' and so on.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    final BCII_2 midlet;
    final GameScreen game;
    /**
     * Static so the emulator boots only once per JVM for every idle canvas.
     */
    private static BCII_2 endedMidlet;

    private Emulator(BCII_2 midlet) {
        this.midlet = midlet;
        this.game = midlet.worker;
    }

    /** Starts as a first-time user: no record stores. */
    static Emulator start() {
        // Deleted first so that no earlier run's record stores, and so no save or best score,
        // remain.
        deleteRecordStores(new File(System.getProperty("user.home"), ".microemulator"));
        return startAgain();
    }

    /** Starts with the record stores that the last run left. */
    static Emulator startAgain() {
        // File record stores persist on disk, which startAgain depends on.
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
                // Any thread inside GameScreen.run counts as a running frame loop.
                if (frame.getClassName().equals(GameScreen.class.getName()) && frame.getMethodName().equals("run")) return true;
            }
        }
        return false;
    }

    /**
     * Presses and lets go at the start of a frame: a key sent while a frame still runs can be wiped
     * by that frame's move to another screen.
     */
    void press(int key) {
        DisplayAccess display = display();
        awaitNextFrame();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    /** A loaded canvas whose MIDlet has ended, for rules that need no frame loop. */
    static GameScreen idleCanvas() {
        if (endedMidlet == null) {
            Emulator emulator = start();
            waitFor("the loader", () -> emulator.game.loadedStages == 7);
            emulator.stop();
            endedMidlet = emulator.midlet;
        }
        // A fresh canvas on each call, with no frame loop. Tests drive its update methods
        // themselves.
        GameScreen screen = new GameScreen(endedMidlet);
        screen.loadResources();
        return screen;
    }

    /**
     * Holds a key for at least the given time and two frames, then lets it go for two frames: play
     * reads the keys held, not the queue, and sees a press only after a frame without it.
     */
    void hold(int key, long millis) {
        // The deadline is counted from the call, before waiting for a frame.
        long end = System.currentTimeMillis() + millis;
        DisplayAccess display = display();
        awaitNextFrame();
        display.keyPressed(key);
        awaitFrames(end);
        display.keyReleased(key);
        awaitFrames(0);
    }

    /**
     * Waits until the keys sent so far have reached the canvas (the host hands them on from its own
     * event thread, which lags on a busy machine), two frames have started since, and the time has
     * come.
     */
    private void awaitFrames(long end) {
        AtomicBoolean delivered = new AtomicBoolean();
        // callSerially runs after the key events already queued for the display.
        display().getDisplay().callSerially(() -> delivered.set(true));
        waitFor("the key to reach the canvas", delivered::get);
        awaitNextFrame();
        // One frame above and at least one here, so two frames in all.
        do awaitNextFrame(); while (System.currentTimeMillis() < end);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private void awaitNextFrame() {
        long start = game.frameStartTime;
        waitFor("the next frame", () -> game.frameStartTime != start);
    }

    /** Holds a key until the condition holds. */
    void holdUntil(int key, String what, BooleanSupplier condition) {
        DisplayAccess display = display();
        awaitNextFrame();
        display.keyPressed(key);
        // Released even on a timeout, so the key is not still held when stop runs.
        try {
            waitFor(what, condition);
        } finally {
            display.keyReleased(key);
        }
        awaitFrames(0);
    }

    /** Waits until the menu screen is shown and takes keys. */
    void awaitScreen(int screen) {
        // nextScreen must match too, so a move to another screen is not already under way.
        waitFor("screen " + screen, () -> game.loadedStages == 7 && game.currentScreen == screen
            && game.nextScreen == screen && game.screenPhase == 1);
    }

    /** From the language screen, with sound on, through the intro to the main menu. */
    void toMainMenu() {
        awaitScreen(1);
        press(FIRE);
        awaitScreen(2);
        press(FIRE);
        // Screen 6 takes keys from its first frame, through its flag in D0.
        awaitScreen(6);
        press(FIRE);
        awaitScreen(8);
    }

    private static void deleteRecordStores(File file) {
        File[] files = file.listFiles();
        // Children go first so each folder is empty before it is deleted. Failed deletes are
        // ignored. listFiles gives null for files and missing paths.
        if (files != null) for (File f : files) deleteRecordStores(f);
        file.delete();
    }

    /**
     * From a first start, Play > New game, through both story pages and the first-play help into
     * the first area, where the greeting is open.
     */
    void newGame() {
        toMainMenu();
        press(FIRE);
        awaitScreen(9);
        press(FIRE);
        awaitScreen(20);
        press(FIRE);
        waitFor("the second story page", () -> game.panelPageStart != 0 && game.panelNeedsRebuild == 0);
        press(FIRE);
        awaitScreen(17);
        press(FIRE);
        waitFor("the greeting", () -> game.currentScreen == 0 && game.levelPhase == 10 && game.panelPhase == 1);
    }

    /** newGame, then closes the greeting. */
    void explore() {
        newGame();
        hold(FIRE, 150);
        awaitPlay();
    }

    /** From the entrance of the first area, walks up to the chest and opens it; its page shows. */
    void openChest() {
        holdUntil(UP, "the row of the chest", () -> game.playerMapY <= 100);
        holdUntil(RIGHT, "the column of the chest", () -> game.playerMapX >= 192);
        hold(UP, 500);
        hold(FIRE, 150);
        awaitScreen(17);
    }

    /** On the first battle's help page: pages through both help pages into the battle. */
    void passBattleHelp() {
        awaitScreen(17);
        press(FIRE);
        waitFor("the second help page", () -> game.panelPageStart != 0 && game.panelNextPageStart == 0);
        press(FIRE);
        waitFor("the battle", () -> game.currentScreen == 0 && game.currentState == 4);
    }

    /** Strikes every unit that takes a strike, frame after frame, until the battle is over. */
    void winBattle() {
        while (game.currentState == 4 && game.currentScreen == 0) {
            for (int s = 0; s < 6; s++) {
                int[] unit = game.slotUnits[s];
                // Each unit ready for a strike gets 80 ms on its slot's digit.
                if (unit != null && unit[1] == 1) hold('1' + s, 80);
            }
            awaitNextFrame();
        }
    }

    /** Waits until the player walks and a frame of play has set the Menu label. */
    void awaitPlay() {
        // == compares the arrays themselves. The label must be the very array getTextChars(7)
        // returns, which is "Menu", group 0 text 7.
        waitFor("play", () -> game.currentScreen == 0 && game.currentState == 1 && game.levelPhase == 3
            && game.iconMenuOpen == 0 && game.activeItem == -1 && game.rightSoftKeyLabel == game.getTextChars(7));
    }

    /** In play, opens the icon menu and moves to the icon. */
    void chooseIcon(int icon) {
        awaitPlay();
        hold(SOFT_RIGHT, 150);
        waitFor("the icon menu", () -> game.iconMenuOpen == 1);
        while (game.selectedIcon != icon) {
            int selected = game.selectedIcon;
            press(RIGHT);
            waitFor("the next icon", () -> game.selectedIcon != selected);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Each wait fails after 20 seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
