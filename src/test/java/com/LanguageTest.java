package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import org.junit.Test;

/** Job 5, choose the language: leaving frame 1 loads the chosen text block (DrawCanvas.loadBlock) and saves the header. */
public class LanguageTest {
    /** init.dat whose block 0 patches entry 1000's offset to 0x0ABC and gives text id k the offset k - 139. */
    static byte[] initDat() {
        byte[] data = Host.resource("/init.dat");
        put16(data, 1000 * 4, 0x0105);        // entry 1000: file 845, 1 entry, offset 0
        int block = 4300;
        put16(data, block, 1000);             // first patched entry
        put16(data, block + 2, 1);            // one patched entry
        put16(data, block + 4, 0x0ABC);
        for (int k = 139; k < 840; k++) put16(data, block + 6 + 2 * (k - 139), k - 139);
        return data;
    }

    /** A text-block file holding one string; its first word is 0 for the archive entries that share file 840. */
    static byte[] block(String text) {
        return ("\0\0\0\0" + text + "\0").getBytes();
    }

    static void put16(byte[] data, int at, int value) {
        data[at] = (byte) value;
        data[at + 1] = (byte) (value >> 8);
    }

    static GameEngine firstRun() {
        main app = Host.app();
        byte[] header = new byte[52];
        for (int i = 4; i < 8; i++) header[i] = -1; // no language chosen yet
        Host.put("/909", header);
        return Host.engine(app, initDat(), block("old"));
    }

    @Test
    public void choosingALanguageLoadsItsTextBlockAndSavesTheChoice() {
        GameEngine engine = firstRun();
        DrawCanvas screen = engine.screen;
        assertEquals(-1, screen.loadedBlock);
        Host.put("/840", block("new"));

        engine.params[1] = 0; // the row's layout variable
        engine.handleEvent(1, 0, 16);
        assertEquals(0, screen.loadedBlock);
        assertEquals("new", new String(screen.mainData, 4, 3));
        assertEquals(0x0ABC0105, screen.entryTable[1000]);
        assertEquals(0, screen.textOffsets[139]);
        assertEquals(361, screen.textOffsets[500]);
        assertEquals(700, screen.textOffsets[839]);
        assertEquals(35884, screen.textOffsets[840]); // the file names are not part of a block
        assertArrayEquals(new byte[] {0, 0, 0, 0}, java.util.Arrays.copyOfRange(Host.get("/909"), 4, 8));
    }

    @Test
    public void firstRunRowsLeadOnAndTheSameChoiceIsNotReloaded() {
        GameEngine engine = firstRun();
        Item row = engine.state.items[0];
        Item back = engine.state.items[1];
        row.kind = 3;
        back.kind = 2;
        engine.params[1] = -1;
        engine.handleEvent(1, 0, 256);
        engine.handleEvent(1, 1, 256);
        assertEquals("first run: a row goes on to frame 2", 2, row.transitionTarget);
        assertEquals("first run: no back soft key", 6, back.flags & 6);

        engine.params[1] = 0;
        back.flags = 0;
        engine.handleEvent(1, 0, 256);
        engine.handleEvent(1, 1, 256);
        assertEquals("later: a row goes back", -1, row.transitionTarget);
        assertEquals(0, back.flags);

        engine.handleEvent(1, 0, 16); // loads block 0
        Host.put("/840", block("two"));
        engine.params[3] = 5;
        engine.handleEvent(1, 0, 16); // the same block again: not reloaded, header still saved
        assertEquals("old", new String(engine.screen.mainData, 4, 3));
        assertEquals(5, Host.get("/909")[12]);
    }
}
