package com;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 7, start a new career: the confirm on frame 13 resets the career in memory; its saves stop
 * at the guard in MixData.writeSaved (checkChecksum0), so 913, 911 and 909 are not written.
 */
public class CareerTest {
    GameEngine engine;
    MixData board;

    /**
     * Star levels (entry 1073): 3 everywhere but column 2 (1), 3 (2), 7 (1) and 12 (1) on every
     * deck, and column 4 (0) on deck 0. Columns 0-4 are channel 0, 5-10 channel 1, 11-14 channel 2.
     */
    static byte[] stars() {
        byte[] stars = new byte[100];
        for (int col = 0; col < 25; col++)
            for (int deck = 0; deck < 4; deck++)
                stars[col * 4 + deck] = (byte) (col == 2 || col == 7 || col == 12 ? 1 : col == 3 ? 2 : col == 4 && deck == 0 ? 0 : 3);
        return stars;
    }

    /** An old career, then the confirm; returns what stopped it. */
    NullPointerException confirmReset() {
        engine = Host.engine(Host.app(), Host.resource("/init.dat"), SaveFixtures.entry(stars()));
        board = SaveLoadTest.tracks((MixData) Host.field(engine, "board"));
        PackedRecord[] templates = (PackedRecord[]) Host.field(engine, "allUnits");
        for (int i = 0; i < 11; i++) { // venue templates and venues, as initGame makes them past the guard
            templates[i] = new PackedRecord();
            templates[i].kind = (byte) (i + 1);
            templates[i].slot = (byte) (20 - i);
            engine.items[i] = new PackedRecord();
            engine.items[i].state = 9;
            engine.items[i].rank = 16;
        }
        board.speed = 5000;
        board.period = 80000;
        board.mode = 7;
        board.levels[0] = 'D';
        board.rules[2] = 100;
        board.allowedMask = 0x3f;
        board.order[5] = 3;
        board.entryCounts[2] = 9;
        Host.put("/912", SaveFixtures.mixes(1, 1, "AAA", "BBB"));
        engine.state.items[0].kind = 1; // the confirm soft key
        try {
            engine.handleEvent(13, 0, 64);
        } catch (NullPointerException stop) {
            return stop;
        }
        return null;
    }

    @Test
    public void confirmingResetsTheCareerUpToItsGuardedSave() {
        NullPointerException stop = confirmReset();
        assertEquals("checkChecksum0", LaunchTest.guardIn(stop));
        assertTrue(Host.through(stop, "com.MixData", "writeSaved"));
        assertNull(Host.get("/913"));
        assertNull(Host.get("/911"));
        assertNull(Host.get("/909"));

        assertEquals(0, board.speed);
        assertEquals(0, board.period);
        assertEquals(0, board.mode);
        assertEquals(0, board.levels[0]);
        assertEquals(6, board.startLevel);
        assertArrayEquals(new byte[7], board.rules);
        assertEquals(3, board.allowedMask); // sample channels 0 and 1
        assertEquals(2, board.count);       // the default mixes
        assertEquals("AAA", new String(board.tracks[0].nameBytes, 0, 3));
        assertEquals(2, board.unlockedCount);
        assertArrayEquals(new byte[] {0, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, board.order);
        for (int i = 0; i < 11; i++) {
            assertEquals(i + 1, engine.items[i].kind);
            assertEquals(20 - i, engine.items[i].slot);
            assertEquals(0, engine.items[i].state);
            assertEquals(i == 4 || i == 7 ? -128 : 0, engine.items[i].rank);
        }
    }

    @Test
    public void defaultDecksHoldTheCheapestSamplesOfChannelsZeroAndOne() {
        confirmReset();
        // Channel 0 and 1 samples of at most one star, sorted by stars then number, plus the
        // cheapest other channel-0 sample that the second default mix takes on decks 1 and 3.
        assertArrayEquals(new byte[] {3, 3, 2, 3}, board.entryCounts);
        assertArrayEquals(new byte[] {4, 2, 7}, java.util.Arrays.copyOf(board.entries[0], 3));
        assertArrayEquals(new byte[] {2, 7, 3}, java.util.Arrays.copyOf(board.entries[1], 3));
        assertArrayEquals(new byte[] {2, 7}, java.util.Arrays.copyOf(board.entries[2], 2));
        assertArrayEquals(new byte[] {2, 7, 3}, java.util.Arrays.copyOf(board.entries[3], 3));
        assertArrayEquals(new byte[] {4, 2, 2, 2}, board.tracks[0].counts);
        assertArrayEquals(new byte[] {7, 3, 7, 3}, board.tracks[1].counts);
        for (byte[] flags : board.flags) assertArrayEquals("nothing is marked new", new byte[25], flags);
    }
}
