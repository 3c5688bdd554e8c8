/*
 * Checks the statistics of frame 27. stats() sends event 4 to frame 27 and reads summaryValues and
 * summarySamples through reflection.
 */
package com;

import static com.Host.field;
import static com.MixCareer.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 21, DJ statistics (frame 27, handleResultsScreen): earnings, the best mix, the most used samples. */
public class StatsTest {
    /** summaryValues 7..9: total earnings, best mix, number of ranked samples; summarySamples 0..2: the ranked samples. */
    static int[] stats(GameEngine e) {
        e.handleEvent(27, 0, 4);
        int[] slots = (int[]) field(e, "summaryValues");
        int[] picked = (int[]) field(e, "summarySamples");
        return new int[] {slots[7], slots[8], slots[9], picked[0], picked[1], picked[2]};
    }

    @Test
    public void statisticsShowEarningsPlayTheBestMixAndRankTheMostUsedSamples() {
        MixCareer career = new MixCareer();
        career.earnings = 12345;
        career.mix("AAA", new int[] {3, 5, 11, 15}, 1, 50, 200, new int[4]);
        career.mix("BBB", new int[] {3, 6, 11, 16}, 3, 50, 400, new int[4]);
        // BBB and CCC tie at 400, and the earlier one, index 1, wins. Its tempo 3 becomes
        // tempoIndex.
        career.mix("CCC", new int[] {4, 6, 12, 16}, 0, 50, 400, new int[4]);
        career.mix("DDD", new int[] {9, 9, 9, 16}, 0, 50, 100, new int[4]);
        GameEngine e = career.start(Host.app());
        int[] s = stats(e);
        assertEquals(12345, s[0]);
        assertEquals("the earlier of two best scores", 1, s[1]);
        assertArrayEquals("the best mix plays", new int[] {3, 6, 11, 16}, e.mixSamples);
        assertEquals(3, e.tempoIndex);
        // Byte 11 of a MIDI file header is the low byte of its track count.
        assertEquals("a tempo map and four parts", 5, e.screen.streamBuffer[11]);
        assertEquals(3, s[2]);
        // Ids are deck * 25 + sample. Deck 3 sample 16 is used three times, and of the samples
        // used twice, ids 3 and 31 come before 61.
        assertArrayEquals("deck 3 sample 16 three times, then the earliest of those used twice",
            new int[] {3 * 25 + 16, 0 * 25 + 3, 1 * 25 + 6}, new int[] {s[3], s[4], s[5]});
    }
}
