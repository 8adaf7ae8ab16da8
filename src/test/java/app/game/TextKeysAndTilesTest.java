/*
 * Checks rules that the screens rely on, using a canvas that is loaded but not running: wrapping
 * and paging text, key press timing, tile blocking at the map edge, camera limits, copying map
 * blocks, reading song offsets and loading saved records. Setup draws into an offscreen 240 by 320
 * image to set the text font, so width() can measure strings in the same font that the wrapping
 * uses. Each test sets only the fields it reads before calling the method.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** Rules that every screen rests on, checked on a loaded canvas that is not running. */
public class TextKeysAndTilesTest {
    private GameScreen screen;

    @Before
    public void loadCanvas() {
        screen = Emulator.idleCanvas();
        Graphics graphics = Image.createImage(240, 320).getGraphics();
        GameScreen.setFont(graphics, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    private static int width(String s) {
        return GameScreen.textFont.stringWidth(s);
    }

    @Test
    public void textWrapsBreaksAtAndInsertsValues() {
        // One pixel wider than "aaa", the box fits one word per line, so three lines of 20 end at
        // 100 + 60.
        GameScreen.setTextBox(20, 0xffffff, 0, 0, width("aaa") + 1, 0, 0);
        assertEquals(100 + 3 * 20, GameScreen.drawWrappedText("aaa bbb ccc".toCharArray(), 0, 100, 20, 0));
        assertEquals(width("aaa"), GameScreen.widestLineWidth);

        GameScreen.setTextBox(20, 0xffffff, 0, 0, 240, 0, 0);
        // The box is wide enough for the whole text, so the second line can only come from the @,
        // which breaks the line.
        assertEquals(100 + 2 * 20, GameScreen.drawWrappedText("aa@bb".toCharArray(), 0, 100, 20, 0));

        GameScreen.textArguments[0] = new StringBuffer("WWWW");
        // &1 inserts textArguments[0], so the widest line is measured on "WWWW".
        GameScreen.drawWrappedText("&1".toCharArray(), 0, 100, 20, 0);
        assertEquals(width("WWWW"), GameScreen.widestLineWidth);
    }

    @Test
    public void pagedTextResumesWhereThePageEnded() {
        char[] text = "aaa bbb ccc".toCharArray();
        // A height of 40 holds two 20-pixel lines, so "ccc" is left over.
        GameScreen.setTextBox(20, 0xffffff, 0, 0, width("aaa") + 1, 40, 0);
        GameScreen.drawWrappedText(text, 0, 100, 20, 4);
        // 8 is the index of "ccc" in "aaa bbb ccc": 3 letters, a space, 3 letters, a space.
        assertEquals(8, GameScreen.getNextPageOffset());

        GameScreen.setTextBox(20, 0xffffff, 0, 0, width("aaa") + 1, 40, GameScreen.getNextPageOffset());
        // Starting at 8, the page draws one line, and a next-page offset of 0 means no more pages.
        assertEquals(100 + 20, GameScreen.drawWrappedText(text, 0, 100, 20, 4));
        assertEquals(0, GameScreen.getNextPageOffset());
    }

    @Test
    public void pressAndReleaseBetweenTwoFramesAreBothSeen() {
        screen.keyPressed(Emulator.FIRE);
        screen.keyReleased(Emulator.FIRE);
        boolean pressed = false;
        // Both events arrive before any frame; within three frames, FIRE must appear as newly
        // pressed, mask 0x10.
        for (int frame = 0; frame < 3 && !pressed; frame++) {
            screen.advanceKeyQueue();
            pressed = screen.newlyPressedKeys == 0x10;
        }
        assertTrue(pressed);
        // One more frame must show the release, with no key held.
        screen.advanceKeyQueue();
        assertEquals(0, screen.heldKeys);
    }

    @Test
    public void tilesPastTheMapEdgeAreBlocked() {
        // Two blocks by two, all tiles free.
        screen.mapWidth = 2;
        screen.blockCount = 4;
        screen.mapData = new byte[4];
        screen.blockTiles = new byte[16];
        // Every block is 0 and every tile flag is 0, so any 1 returned comes from the edge check.
        screen.tileFlags = new byte[] {0};

        // Only the first call stays on the map and reads the tile flag 0; each other case gives 1.
        assertEquals(0, screen.getTileFlag(0, 4, 0));
        assertEquals(1, screen.getTileFlag(1, 4, 0));
        assertEquals(1, screen.getTileFlag(0, -1, 0));
        assertEquals(1, screen.getTileFlag(0, 0, -1));
        assertEquals(1, screen.getTileFlag(2, 0, 4));

        // The map is 128 pixels wide, so 96 to 120 is free; edgeFlags drops from 3 to 1 when the
        // span runs past 128 at 140.
        assertEquals(0, screen.checkHorizontalSpanBlocked(96, 120, 8));
        assertEquals(3, screen.edgeFlags);
        assertEquals(1, screen.checkHorizontalSpanBlocked(112, 140, 8));
        assertEquals(1, screen.edgeFlags);
    }

    @Test
    public void aMapSmallerThanTheViewScrollsNowhereAndACopiedBlockRedrawsOnlyItself() {
        // Two blocks by two, 128 pixels square.
        screen.initBuffers();
        screen.tileSheet = Image.createImage(256, 16);
        screen.mapWidth = 2;
        screen.mapData = new byte[4];
        // Room for six blocks of 16 tiles, because block value 5 below uses the sixth group.
        screen.blockTiles = new byte[6 * 16];
        screen.maxPixelX = 128;
        screen.maxPixelY = 128;
        screen.cameraX = 0;
        screen.cameraY = 0;
        // The camera stays at 0, 0 when asked to scroll the 128-pixel map to 10, 10.
        screen.scrollTo(10, 10);
        assertEquals(0, screen.cameraX);
        assertEquals(0, screen.cameraY);

        // Block 1 copied to block 2, at the bottom left: its four tile columns only, not the
        // ring's sixteen, which would run past the last block.
        screen.mapData[1] = 5;
        screen.copyMapRegion(1, 0, 0, 1, 1, 1);
        assertEquals(5, screen.mapData[2]);
    }

    @Test
    public void songOffsetsAreReadUnsigned() {
        // Song 0 at offset 0x90, with two sounds.
        screen.songTableData = new byte[0x93];
        // As a Java byte, 0x90 is negative; read unsigned it is 144, the index where the count 2
        // sits.
        screen.songTableData[0] = (byte) 0x90;
        screen.songTableData[0x90] = 2;
        screen.currentSong = 0;
        assertEquals(2, screen.getSongSoundCount());
    }

    @Test
    public void savedRecordWithAWrongMarkerIsIgnored() {
        byte[] record = new byte[2021];
        // Byte 6 holds the language, 3 here, and the first four bytes hold the marker.
        record[6] = 3;
        GameScreen.writeInt(2020, record, 0);
        GameScreen.saveRecord("S0", 0, 2021, record);
        // With marker 2020 the record is ignored, so language stays 0 and there is no save.
        GameScreen loaded = Emulator.idleCanvas();
        assertEquals(0, loaded.language);
        assertEquals(-1, loaded.savedGame[0]);

        // With marker 2021 the same record loads the language 3 and a save.
        GameScreen.writeInt(2021, record, 0);
        GameScreen.saveRecord("S0", 0, 2021, record);
        loaded = Emulator.idleCanvas();
        assertEquals(3, loaded.language);
        assertEquals(0, loaded.savedGame[0]);
    }
}
