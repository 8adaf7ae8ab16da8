/*
 * Checks three rules directly on an idle canvas, without running the game: how object flag
 * operations combine with flags already set, how a code lock counts keyed codes and then fires a
 * linked trigger, and when a zone rectangle counts as touching a box. Each test sets the arrays it
 * needs on the canvas before calling the method under test.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The object flag operations, the code lock and the zone test that exploring rests on. */
public class ExploreRulesTest {
    private GameScreen screen;

    @Before
    public void loadCanvas() {
        screen = Emulator.idleCanvas();
    }

    @Test
    public void flagOperationsSetClearAndToggleBothBits() {
        // The expected values chain, because each call starts from the flags the previous call
        // left: 0 becomes 3, then 1, then 2, then 3. Moving or dropping a call changes every
        // assertion after it.
        screen.objectFlags = new byte[2];
        // Object 0's parameter is 1, so object 1 is the linked object that the bit-16 operation
        // below writes to.
        screen.objectParameters = new short[] {1, 0};
        screen.setObjectFlags(2 | 4, 1);
        assertEquals(3, screen.objectFlags[0]);
        screen.setObjectFlags(1, 1);
        assertEquals(1, screen.objectFlags[0]);
        screen.setObjectFlags(3 | 12, 1);
        assertEquals(2, screen.objectFlags[0]);
        screen.setObjectFlags(8, 0);
        assertEquals(3, screen.objectFlags[0]);

        // Bit 16 clears the object and sets bit 1 on its linked object.
        screen.setObjectFlags(16, 1);
        assertEquals(0, screen.objectFlags[0]);
        assertEquals(2, screen.objectFlags[1]);
    }

    @Test
    public void codeLockOpensOnlyForItsSequence() {
        // Trigger 0 is a lock expecting 1, 2, 3; it runs trigger 1, which raises the level to 5.
        screen.triggerTypes = new byte[] {12, 22};
        // Both triggers start with bit 0 set; the last assertion expects the lock to clear that
        // bit once it opens.
        screen.triggerFlags = new byte[] {1, 1};
        screen.triggerX = new short[] {0x0102, 0};
        screen.triggerY = new short[] {0x03FF, 0};
        screen.triggerWidth = new short[2];
        screen.triggerValues = new short[] {0, 5};
        screen.triggerActions = new short[] {0x0180, -1};
        // -1 leaves no trigger waiting when the codes arrive.
        screen.pendingTrigger = -1;

        // The stray 3 does not add to the lock's count, which stands at 2 after the final 1 and 2.
        for (int code : new int[] {1, 3, 1, 2}) screen.runTrigger(code, 1);
        // The count is kept in triggerValues[0], so the linked trigger must not have run yet and
        // the level is still 0.
        assertEquals(2, screen.triggerValues[0]);
        assertEquals(0, screen.playerLevel);
        // The third correct code completes the lock, which runs trigger 1 and sets the level to
        // that trigger's value, 5.
        screen.runTrigger(3, 1);
        assertEquals(5, screen.playerLevel);
        assertEquals(0, screen.triggerFlags[0] & 1);
    }

    @Test
    public void zonesThatTouchTheBoxCount() {
        // The box and zones read as x, y, width, height, and the two middle arguments shift the
        // box.
        int[] box = {0, 0, 10, 2};
        // A zone starting at x 10, exactly where the 10-wide box ends, still counts as touching
        // and gives 2.
        assertEquals(2, screen.intersectsRect(box, 0, 0, new int[] {10, 0, 5, 5}));
        // This zone ends at x 0 and starts at y 2, so only a corner meets the box, and it still
        // counts.
        assertEquals(2, screen.intersectsRect(box, 0, 0, new int[] {-5, 2, 5, 5}));
        // A one-pixel gap at x 11 gives 0.
        assertEquals(0, screen.intersectsRect(box, 0, 0, new int[] {11, 0, 5, 5}));
        // Shifted down by 3, the box spans y 3 to 5 and the zone ends at 2, so a one-pixel gap
        // gives 0 again.
        assertEquals(0, screen.intersectsRect(box, 0, 3, new int[] {0, 0, 5, 2}));
    }
}
