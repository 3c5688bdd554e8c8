package com;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/**
 * Job 7, start a new career: the confirm on frame 13 resets the career in memory; its saves stop
 * at the guard in MixData.writeSaved (checkChecksum0), so 913, 911 and 909 are not written.
 */
public class CareerTest {
    @Test
    public void confirmingResetsTheCareerToTheDefaultDecksMixesAndClubsUpToItsGuardedSave() {
        MixCareer career = new MixCareer();
        // Star levels: 3 everywhere but samples 2 (1), 3 (2), 7 (1) and 12 (1) on every deck, and
        // sample 4 (0) on deck 0. Samples 0-4 are channel 0, 5-10 channel 1, 11-14 channel 2.
        for (int s = 0; s < 25; s++)
            for (int d = 0; d < 4; d++)
                career.stars[d][s] = s == 2 || s == 7 || s == 12 ? 1 : s == 3 ? 2 : s == 4 && d == 0 ? 0 : 3;
        // an old career, with clubs that differ from the engine's templates
        career.money = 5000;
        career.earnings = 80000;
        career.level = 7;
        career.allowedMask = 0x3f;
        career.order[5] = 3;
        career.upgrades[2] = 100;
        career.decks[2] = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
        for (byte[] club : career.venues) {
            club[0] = 99;
            club[2] = 9;
            club[12] = 5;
            club[13] = 16;
        }
        GameEngine engine = career.start(Host.app());
        MixData board = (MixData) Host.field(engine, "career");
        board.flags[2][1] = 1;
        byte[][] saved = {Host.get("/913"), Host.get("/911"), Host.get("/909")};
        Host.put("/912", SaveFixtures.mixes(1, 1, "AAA", "BBB"));
        engine.state.items[0].kind = 1; // the confirm soft key
        try {
            engine.handleEvent(13, 0, 64);
            fail("the new career was saved");
        } catch (NullPointerException stop) {
            assertEquals("checkChecksum0", LaunchTest.guardIn(stop));
            assertTrue(Host.through(stop, "com.MixData", "writeSaved"));
        }
        assertArrayEquals(saved, new byte[][] {Host.get("/913"), Host.get("/911"), Host.get("/909")});

        assertEquals(0, board.funds);
        assertEquals(0, board.totalEarned);
        assertEquals(0, board.mode);
        assertEquals(0, board.levels[0]);
        assertEquals(6, board.startLevel);
        assertArrayEquals(new byte[7], board.rules);
        assertEquals(3, board.allowedMask); // sample channels 0 and 1
        assertEquals(2, board.count);       // the default mixes
        assertEquals("AAA", new String(board.tracks[0].nameBytes, 0, 3));
        assertEquals(2, board.unlockedCount);
        assertArrayEquals(new byte[] {0, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, board.order);
        PackedRecord[] templates = (PackedRecord[]) Host.field(engine, "venueTemplates");
        for (int i = 0; i < 11; i++) {
            assertEquals(templates[i].kind, engine.venues[i].kind);
            assertEquals(63, engine.venues[i].slot);
            assertEquals(templates[i].state, engine.venues[i].state);
            assertEquals(i == 4 || i == 7 ? -128 : 0, engine.venues[i].rank);
        }
        assertEquals(26, engine.venues[10].kind);

        // Channel 0 and 1 samples of at most one star, sorted by stars then number, plus the
        // cheapest other channel-0 sample that the second default mix takes on decks 1 and 3.
        assertArrayEquals(new byte[] {3, 3, 2, 3}, board.entryCounts);
        assertArrayEquals(new byte[] {4, 2, 7}, Arrays.copyOf(board.entries[0], 3));
        assertArrayEquals(new byte[] {2, 7, 3}, Arrays.copyOf(board.entries[1], 3));
        assertArrayEquals(new byte[] {2, 7}, Arrays.copyOf(board.entries[2], 2));
        assertArrayEquals(new byte[] {2, 7, 3}, Arrays.copyOf(board.entries[3], 3));
        assertArrayEquals(new byte[] {4, 2, 2, 2}, board.tracks[0].deckSlots);
        assertArrayEquals(new byte[] {7, 3, 7, 3}, board.tracks[1].deckSlots);
        for (byte[] flags : board.flags) assertArrayEquals("nothing is marked new", new byte[25], flags);
    }
}
