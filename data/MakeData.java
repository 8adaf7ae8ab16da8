import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files in their plainest working form: blank sprite sheets, one-note
 * sounds, short English texts and the smallest tables that let every part of the game run.
 * Numbers are little-endian, as GameScreen reads them.
 *
 * Run from the project folder: java data/MakeData.java
 */
public class MakeData {
    /**
     * Data files are written here, relative to the folder the program runs from.
     */
    static final String GAME = "src/main/resources/app/game/";
    static final String SHEETS = "src/main/resources/BCII/";

    /** Frames per sprite sheet: every frame id the game draws from a sheet stays below it. */
    static final int[] FRAMES = {
        8, 5, 9, 1, 2, 1, 1, 2, 16, 41,
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        1, 1, 1, 5, 1, 16, 25, 14, 56, 14, 8, 13
    };

    /** Text groups: group g is file D(46 + g), the same file for all five languages. */
    static final String[][] TEXTS = {
        {
            "Pause", "Continue", "OK", "Back", "More", "Yes", "No", "Menu", "Loading&1",
            "Exit the game?", "Quit to the main menu?", "Start a new game? Saved progress will be lost.",
            "You gain &1 experience.", "Level up!", "MAX", "You were defeated. Try again?",
            "Save the game?", "Game saved.", "You found a piece of armour.", "You found a weapon.",
            "You learned a spell.", "Area 1", "Area 2", "Area 3", "Area 4", "Area 5", "Area 6",
            "Enable sound?", "Arena"
        },
        {
            "A traveller sets out to cross six lands.\u00a4Walk with the arrows, open chests with"
                + " fire and fight what stands in the way.",
            "The last land is crossed and the journey is over.@Thank you for playing."
        },
        {
            "Play", "Options", "About", "Exit", "Continue", "New game", "Arena", "Help", "Language",
            "Exploring", "Fighting", "-", "-", "-", "&1 version &2"
        },
        {
            "Exploring: the arrows walk, fire opens chests and talks. Back opens the menu, * the"
                + " potions.",
            "A potion: use it from the item bar with * and left or right.",
            "Fighting: keys 1 to 6 strike a slot.\u00a4Key 7 switches to magic, key 9 is the special"
                + " attack."
        },
        {
            "Press OK to fight.", "Stage &1", "No more stages.", "You lost.", "All stages cleared.",
            "Stage score &1. Total &2.", "Total &1. Best &2."
        },
        {"Welcome, traveller."},
        {}, {}, {}, {}
    };

    /**
     * Folders come first, because write() does not create them.
     */
    public static void main(String[] args) throws IOException {
        new File(GAME).mkdirs();
        new File(SHEETS).mkdirs();
        writeSounds();
        writeKeys();
        writeSheets();
        writeTexts();
        writeUnits();
        write(GAME + "D45", new byte[] {9, 28, 29, 30, 31, 32, 33, 34});
        // The bundle is built before the areas, because every area row in D56 records its length.
        byte[] bundle = tileBundle();
        write(GAME + "D8", bundle);
        writeAreas(bundle.length);
    }

    /** SB and S0: song 0 holds sounds 0 and 7, song 1 sounds 3, 5, 6 and 8; nine sounds. */
    static void writeSounds() throws IOException {
        Out sb = new Out();
        sb.u8(2);
        // The song bytes are written behind a 16-bit count of 12.
        byte[] songs = {4, 0, 7, 0, 2, 0, 7, 4, 3, 5, 6, 8};
        sb.s16(songs.length);
        sb.bytes(songs);
        sb.u8(9);
        // One zero byte for each of the nine sounds.
        sb.bytes(new byte[9]);
        Out s0 = new Out();
        // Each sound's S0 offset is taken before its MIDI is appended, so offsets add up. Every
        // MIDI here is 37 bytes, so sound 1 is at 37, sound 8 at 296, and S0 ends at 333.
        for (int id = 0; id < 9; id++) {
            // Notes 60 to 68 stay within MIDI's 0 to 127.
            byte[] midi = midiNote(60 + id);
            sb.s16(s0.size());
            sb.s16(midi.length);
            s0.bytes(midi);
        }
        sb.u8(0);
        write(GAME + "SB", sb.toByteArray());
        write(GAME + "S0", s0.toByteArray());
    }

    /** A standard MIDI file with one track that plays one note for a beat. */
    static byte[] midiNote(int note) {
        // Delta times come first: program 0 at once, the note on at velocity 100, the note off 96
        // ticks later, then the end-of-track event.
        byte[] track = {
            0, (byte) 0xC0, 0,
            0, (byte) 0x90, (byte) note, 100,
            96, (byte) 0x80, (byte) note, 64,
            0, (byte) 0xFF, 0x2F, 0
        };
        Out o = new Out();
        o.bytes("MThd".getBytes());
        o.be32(6);
        // Format 0, a single track.
        o.be16(0);
        o.be16(1);
        // 96 ticks per quarter note, so the note off's delta of 96 lasts one beat.
        o.be16(96);
        o.bytes("MTrk".getBytes());
        // The track length is 15, the size of the event bytes above.
        o.be32(track.length);
        o.bytes(track);
        return o.toByteArray();
    }

    /**
     * D0: three key tables of 35 entries (menus, battle, exploring), indexed by key action, then
     * the flag word of the 26 screens.
     */
    static void writeKeys() throws IOException {
        int[] moves = new int[35];
        int[][] pairs = {
            {18, 4}, {23, 4}, {2, 4}, {19, 8}, {24, 8}, {8, 8}, {20, 1}, {25, 1}, {4, 1},
            {21, 2}, {26, 2}, {6, 2}, {27, 0x10}, {5, 0x10}, {15, 0x2000}, {16, 0x80}, {14, 0x80},
            {10, 0x20}
        };
        // The key action number is the index, and the key bit is the value. Actions not listed
        // keep 0.
        for (int[] p : pairs) moves[p[0]] = p[1];
        // Battle is a copy, so clearing entries does not change moves, which is written twice.
        int[] battle = moves.clone();
        // Entry 8 is cleared and not refilled, so in battle it maps to no bit.
        for (int d : new int[] {2, 4, 5, 6, 8}) battle[d] = 0;
        // A digit key gets its own number shifted by 12: key 1 gives 0x1000, key 9 gives 0x9000
        // (36864). The special-attack test feeds in 0x9000.
        for (int d : new int[] {1, 2, 3, 4, 5, 6, 7, 9}) battle[d] = d << 12;
        Out o = new Out();
        o.s32s(moves);
        o.s32s(battle);
        o.s32s(moves);
        for (int screen = 0; screen < 26; screen++) {
            // The help, story and experience screens the tests reach (17, 20 and 23) are among
            // these.
            boolean textPage = screen == 16 || screen == 17 || screen == 20 || screen == 21
                || screen == 23 || screen == 24;
            // The title takes keys from its first frame, so its soft-key label shows.
            o.s32(textPage ? 0x10 : screen == 6 ? 0x20 : 0);
        }
        write(GAME + "D0", o.toByteArray());
    }

    /** Colours of the blank sheets, so that the player, objects and units can be told apart. */
    static final int[] COLOURS = {0xC0C0C0, 0xE08040, 0x40A0E0, 0x60C060, 0xE0E040, 0xC060C0};

    /**
     * The battle background sheet: every battle frame tiles its frame 2 at 32-pixel steps under
     * everything else, so that sheet is a solid 32x32 square that clears the last frame.
     */
    static final int BATTLE_BACKGROUND = 26;

    /**
     * D1 and BS0.png .. BS34.png: 16x16 frames on a blank 16x16 sheet, a one-pixel outline in the
     * sheet's colour with a transparent inside, so that text under a sprite stays readable.
     */
    static void writeSheets() throws IOException {
        Out d1 = new Out();
        // All counts come first, then each frame's six 16-bit values, with the sheet size third
        // and fourth.
        for (int count : FRAMES) d1.s16(count);
        for (int sheet = 0; sheet < FRAMES.length; sheet++) {
            int size = sheet == BATTLE_BACKGROUND ? 32 : 16;
            for (int f = 0; f < FRAMES[sheet]; f++) {
                d1.s16(0); d1.s16(0); d1.s16(size); d1.s16(size); d1.s16(0); d1.s16(0);
            }
            Out png = new Out();
            png.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            int colour = COLOURS[sheet % COLOURS.length];
            png.chunk("IHDR", header(size, size));
            // Index 0 is black, and index 1 is the sheet colour. write() keeps the low byte of
            // each shift, so 0xE08040 gives E0 80 40.
            png.chunk("PLTE", new byte[] {0, 0, 0, (byte) (colour >> 16), (byte) (colour >> 8), (byte) colour});
            if (sheet == BATTLE_BACKGROUND) {
                // 32 one-bit pixels are 4 bytes. All set means every pixel is index 1, and without
                // tRNS the square is opaque.
                byte[] solid = {-1, -1, -1, -1};
                png.chunk("IDAT", pixels(32, solid, solid));
            } else {
                // One tRNS entry of 0 makes index 0 fully transparent and leaves index 1 opaque.
                png.chunk("tRNS", new byte[] {0});
                // 0x80 0x01 sets only the first and last of 16 pixels, which makes the side edges
                // of the outline.
                png.chunk("IDAT", pixels(16, new byte[] {-1, -1}, new byte[] {(byte) 0x80, 1}));
            }
            png.chunk("IEND", new byte[0]);
            write(SHEETS + "BS" + sheet + ".png", png.toByteArray());
        }
        write(GAME + "D1", d1.toByteArray());
    }

    /** IHDR of an image with a 1-bit palette. */
    static byte[] header(int width, int height) {
        Out o = new Out();
        o.be32(width);
        o.be32(height);
        // Bit depth 1, colour type 3 (palette), then deflate compression, standard filtering and
        // no interlace.
        o.bytes(new byte[] {1, 3, 0, 0, 0});
        return o.toByteArray();
    }

    /** The rows, each a filter byte and then the row's bytes (edge first and last), deflated. */
    static byte[] pixels(int height, byte[] edge, byte[] inside) {
        // The new array is zero-filled, so each row's filter byte is 0 (None). Edge and inside
        // must be the same length, because row positions use the length of whichever is copied.
        byte[] rows = new byte[height * (1 + edge.length)];
        for (int y = 0; y < height; y++) {
            byte[] row = y == 0 || y == height - 1 ? edge : inside;
            System.arraycopy(row, 0, rows, y * (1 + row.length) + 1, row.length);
        }
        // Deflater's default zlib wrapping is the stream format IDAT requires.
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        // There is a single deflate call, so the compressed rows must fit in these 64 bytes.
        byte[] buffer = new byte[64];
        int length = deflater.deflate(buffer);
        byte[] out = new byte[length];
        System.arraycopy(buffer, 0, out, 0, length);
        return out;
    }

    /**
     * D8: two tiles, floor (0) and wall (1), in a PNG cut for the game's bundle reader:
     * signature, IHDR, PLTE (palette variant 0), IEND, then the IDAT, then the offsets of the
     * PLTE, IDAT and IEND chunks.
     */
    static byte[] tileBundle() {
        Out o = new Out();
        // Chunk offsets work out to PLTE at 33 (8 signature bytes plus 25 for IHDR), IEND at 51
        // and IDAT at 63. The trailer therefore reads 33, 63, 51, 0.
        o.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width 32 holds two 16-pixel tiles side by side.
        o.chunk("IHDR", header(32, 16));
        int palette = o.size();
        o.chunk("PLTE", new byte[] {0x40, 0x40, 0x40, (byte) 0x90, 0x70, 0x50});
        int end = o.size();
        o.chunk("IEND", new byte[0]);
        int data = o.size();
        // The left 16 pixels are index 0 (grey floor) and the right 16 are index 1 (brown wall).
        // Every row is the same.
        byte[] tiles = {0, 0, -1, -1};
        o.chunk("IDAT", pixels(16, tiles, tiles));
        o.s32(palette);
        o.s32(data);
        o.s32(end);
        o.s32(0);
        return o.toByteArray();
    }

    /** D43 (text index and menu tables) and the text files D46 .. D51. */
    static void writeTexts() throws IOException {
        Out index = new Out();
        // The number of the first text file.
        index.u8(46);
        for (int g = 0; g < TEXTS.length; g++) {
            index.u8(TEXTS[g].length);
            for (int language = 0; language < 5; language++) {
                // An empty group still gets five entries, pointing at D46. It writes no file, so
                // the files written are D46 to D51.
                index.u8(TEXTS[g].length == 0 ? 46 : 46 + g);
                index.s16(0);
            }
            if (TEXTS[g].length == 0) continue;
            Out text = new Out();
            for (String s : TEXTS[g]) {
                text.bytes(s.getBytes("ISO-8859-1"));
                text.u8(0);
            }
            write(GAME + "D" + (46 + g), text.toByteArray());
        }
        // Menu tables 0..10 of text ids packed as group << 10 | index.
        int g2 = 2 << 10;
        int[][] tables = {
            {g2, g2 | 1, g2 | 2, g2 | 3}, {g2 | 4, g2 | 5, g2 | 6}, {g2 | 7, g2 | 8}, {27},
            {g2 | 9, g2 | 10}, {}, {9}, {10}, {11}, {15}, {16}
        };
        for (int[] table : tables) {
            index.s16(table.length);
            for (int id : table) index.s16(id);
        }
        write(GAME + "D43", index.toByteArray());
    }

    /** D44: units, player levels, equipment and items. */
    static void writeUnits() throws IOException {
        Out o = new Out();
        // Types 0 to 12 get 0x0A0000 to 0x160000. Types 13 to 16 get 0x80000 plus 0, 4, 8 and 12.
        for (int t = 0; t < 17; t++) o.s32(t < 13 ? (10 + t) << 16 : 8 << 16 | 4 * (t - 13));
        for (int t = 0; t < 17; t++) {
            // All 17 types share these fifteen 16-bit values.
            for (int v : new int[] {20, 5, 256, 256, 10, 2000, 500, 0, 0, 600, 200, 0, 600, 200, 10}) {
                o.s16(v);
            }
        }
        for (int level = 0; level < 10; level++) {
            // Experience for the next level: the first battle's 20 points pass level 0's 10.
            o.s32(level == 9 ? 99999 : 10 * (level + 1));
            // The second value is 50 at level 0, which is the stats[3] the arena test expects.
            o.s32(50 + 10 * level);
            o.s32(30 + 5 * level);
        }
        // Three six-byte tables. The first and third are the same.
        byte[] steps = {5, 10, 15, 20, 25, 30};
        o.bytes(steps);
        o.bytes(new byte[] {0, 8, 16, 24, 32, 40});
        o.bytes(steps);
        for (int i = 0; i < 42; i++) {
            if (i < 5) {
                o.s32(0x1F0000 + i);
                o.s32(0x10000000);
            } else if (i == 5) {
                o.s32(0x1F0012);
                o.s32(0);
            } else if (i == 6) {
                o.s32(0x1F0011);
                o.s32(0);
            } else if (i < 12) {
                o.s32(0x1F0013);
                o.s32(0x09000000 | (i - 6) << 8 | 10);
            } else {
                // Items 12 to 41 are 6 pieces by 5 levels. Item 19, for example, is piece 1 at
                // level 2: 0x1F001A and 0x0900020C.
                int piece = (i - 12) % 6;
                int level = (i - 12) / 6 + 1;
                o.s32(0x1F0014 + 5 * piece + level - 1);
                o.s32(0x09000000 | level << 8 | (11 + piece));
            }
        }
        write(GAME + "D44", o.toByteArray());
    }

    /**
     * D56 (area tables, object kinds) and the maps D2 .. D7 of the six areas: 4 by 5 blocks of
     * floor with a wall block at the bottom left. Each area has a battle object, a chest and an
     * exit to the next area; the first has a dialog and the last leads to the ending.
     */
    static void writeAreas(int bundleLength) throws IOException {
        Out o = new Out();
        o.bytes(new byte[] {7, 9, 28, 29, 30, 31, 32, 33, 34, 26, 8});
        // Area a names map file D(2 + a) and carries the bundle length as its fifth value.
        for (int a = 0; a < 6; a++) o.s32s(new int[] {0, 2 + a, 0, 8, bundleLength, 9, 0, 0, 26, 3, 5, 0});
        o.s32(2);
        o.s32s(new int[] {0x50000, -1});
        for (int row = 1; row < 6; row++) o.s32(0);
        for (int i = 0; i < 23; i++) o.s32s(new int[] {-1, 0, 0, 0, 0});
        // Rows 0 and 1 match the kind numbers object() writes: 0 for the battle object and 1 for
        // the chest.
        o.s32s(new int[] {0x70000, 0x4010, 0, 0, -1});
        o.s32s(new int[] {0x70001, 36, 256, 0, -1});
        for (int row = 2; row < 50; row++) o.s32s(new int[] {0x70000, 0, 0, 0, -1});
        write(GAME + "D56", o.toByteArray());

        // D9: block 0 of floor tiles, block 1 of wall tiles; the wall tile is solid.
        Out blocks = new Out();
        blocks.u8(2);
        blocks.bytes(new byte[16]);
        blocks.bytes(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        blocks.u8(1);
        blocks.bytes(new byte[] {0, 1});
        write(GAME + "D9", blocks.toByteArray());

        int[] enemies = {0x021, 0x043, 0x065, 0x087, 0x0A9, 0xDCB};
        int[] chestItems = {5, 7, 12, 13, 6, 0};
        for (int a = 0; a < 6; a++) {
            Out map = new Out();
            map.u8(4);
            map.u8(5);
            byte[] mapBlocks = new byte[20];
            // Index 16 is row 4, column 0 in a map 4 blocks wide, which is the bottom left.
            mapBlocks[16] = 1;
            map.bytes(mapBlocks);
            map.u8(1);
            // The start point (128, 160) is where the defeat test expects the player after
            // reloading.
            map.s16(128); map.s16(160); map.s16(0);
            map.u8(2);
            object(map, 0, 64, 64, enemies[a], -1);
            object(map, 1, 192, 64, 0, chestItems[a]);
            if (a == 0) {
                map.u8(2);
                // The box x 112..144, y 144..176 holds the start point, so this trigger fires as
                // the first area opens.
                trigger(map, 112, 144, 32, 32, 9, 5, 0xFF00, -1);
                // The next area's index goes in the high byte: 0x100 from area 0.
                trigger(map, 96, 256, 64, 32, 7, 1, (a + 1) << 8, -1);
            } else if (a < 5) {
                map.u8(1);
                trigger(map, 96, 256, 64, 32, 7, 1, (a + 1) << 8, -1);
            } else {
                map.u8(2);
                trigger(map, 96, 256, 64, 32, 1, 1, 0, 0x0180);
                trigger(map, 0, 0, 0, 0, 22, 1, 11, -1);
            }
            map.s16(0x1FFF);
            map.u8(0);
            write(GAME + "D" + (2 + a), map.toByteArray());
        }
    }

    static void object(Out map, int row, int x, int y, int counters, int item) {
        map.u8(row);
        map.u8(3);
        map.s16(x); map.s16(y);
        map.s16(counters);
        // An item of -1 is written as the byte 0xFF.
        map.u8(item);
        map.s16(-1);
    }

    static void trigger(Out map, int x, int y, int w, int h, int type, int flags, int values, int actions) {
        map.s16(x); map.s16(y); map.s16(w); map.s16(h);
        map.u8(type);
        map.u8(flags);
        map.s16(values);
        map.s16(actions);
    }

    static void write(String name, byte[] data) throws IOException {
        // Any existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(name)) {
            out.write(data);
        }
    }

    static class Out extends ByteArrayOutputStream {
        /**
         * write(int) keeps only the low 8 bits, so larger values are cut without any error.
         */
        void u8(int v) { write(v); }
        void bytes(byte[] b) { write(b, 0, b.length); }
        /**
         * Little-endian, as GameScreen reads it: s16(-1) gives FF FF.
         */
        void s16(int v) { write(v); write(v >> 8); }
        void s32(int v) { s16(v); s16(v >> 16); }
        void s32s(int[] values) { for (int v : values) s32(v); }
        /**
         * PNG and MIDI fields are big-endian.
         */
        void be16(int v) { write(v >> 8); write(v); }
        void be32(int v) { be16(v >> 16); be16(v); }

        void chunk(String type, byte[] data) {
            be32(data.length);
            CRC32 crc = new CRC32();
            // The CRC covers type and data but not the length, as PNG requires.
            crc.update(type.getBytes());
            crc.update(data);
            bytes(type.getBytes());
            bytes(data);
            be32((int) crc.getValue());
        }
    }
}
