package com;

import static com.Host.field;
import static com.MixCareer.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 15, perform the mix (frame 14: the note list from the deck's part, the hit window in
 * GameEngine.update, handleGameplay and BattleState scoring), and job 16, the performance results
 * (frame 15).
 */
public class PerformTest {
    static final int FIRE = -5;

    /** A mix of four 2-star samples at 140 bpm on a career that bought upgrade 0 (+5 per deck). */
    static GameEngine mixOnFrame14() {
        MixCareer career = new MixCareer();
        career.decks = new int[][] {{0}, {5}, {11}, {15}};
        career.upgrades[0] = 5;
        career.mix("ABC", new int[] {0, 5, 11, 15}, 3, 0, 0, new int[4]);
        GameEngine e = career.start(Host.app());
        e.chosenSamples = new int[] {0, 5, 11, 15};
        e.chosenPositions = new int[] {0, 0, 0, 0};
        e.tempoIndex = 3;
        e.state.frameIndex = 14;
        item(e, 0, 0, 101); // the dial
        item(e, 1, 0, 294); // the verdict
        return e;
    }

    /** Enters frame 14 and counts in the first deck. */
    static GameEngine performing() {
        GameEngine e = mixOnFrame14();
        e.handleEvent(14, 0, 512);
        for (int i = 0; i < 20 && e.performance.lastValue == 1; i++) frame(e, 14, 100);
        assertEquals(2, e.performance.lastValue);
        return e;
    }

    /** Plays on to time ms of the deck's part, pressing FIRE there or not; returns the verdict shown. */
    static int at(GameEngine e, int ms, boolean press) {
        e.update(ms - e.playTime);
        if (press) e.setKey(FIRE, true);
        frame(e, 14, 0);
        e.setKey(FIRE, false);
        Item verdict = e.state.items[1];
        verdict.valueIndex = 0;
        e.handleEvent(14, 1, 1);
        return verdict.valueIndex == 0 ? 0 : verdict.valueIndex + 294;
    }

    @Test
    public void aDeckIsScoredByTheNotesOfItsPartThatThePlayerHits() {
        GameEngine e = mixOnFrame14();
        BattleState a = e.performance;
        e.handleEvent(14, 0, 512);
        // 140 bpm: quarter 5 is 2142 ms; note 61 is excluded; the note held from 2999 to 4285 ms
        // gets a start, fillers every 200 ms and an end; note 64, 86 ms after 62, is dropped
        assertEquals(8, a.stepCount);
        assertArrayEquals(new int[] {2142, 2999, 3199, 3399, 3599, 3799, 3999, 5142}, java.util.Arrays.copyOf(a.history, 8));
        assertArrayEquals(new int[] {0, 1, 2, 2, 2, 2, 3, 0}, java.util.Arrays.copyOf(a.timings, 8));
        assertEquals("2 stars weigh 150", 150, a.weights[0]);
        for (int i = 0; i < 20 && a.lastValue == 1; i++) frame(e, 14, 100);

        assertEquals(304, at(e, 2142, true));
        assertEquals("the hit note is marked", -2142, a.history[0]);
        assertEquals(5, a.cursor);
        e.update(4000); // the part ends
        e.update(1001);
        frame(e, 14, 0);
        assertEquals("meter 5 of 300 gives 1, plus upgrade 0", 6, a.scores[0]);
        assertEquals(3, a.lastValue);
        assertEquals(1, a.offset);
        for (int i = 0; i < 40 && a.slot == 0; i++) frame(e, 14, 100);
        assertEquals("the second deck comes in", 1, a.slot);
        assertEquals(5, e.mixSamples[1]);
        assertEquals(8, a.stepCount);
    }

    @Test
    public void theHitWindowReachesTenStepsOfTwentyMillisecondsEachSideOfANote() {
        assertEquals(304, at(performing(), 5142 - 200, true));
        assertEquals(304, at(performing(), 5142 + 200, true));
        assertEquals("pressed too early", 301, at(performing(), 5142 - 240, true));
        assertEquals("let pass", 300, at(performing(), 5142 + 220, false));
    }

    @Test
    public void verdictsMoveTheMeterAndStreaksPayABonus() {
        GameEngine e = mixOnFrame14();
        BattleState a = e.performance;
        for (int i = 0; i < 4; i++) a.updateSlider(e, 304);
        assertEquals(20, a.cursor);
        a.updateSlider(e, 304);
        assertEquals("the fifth 304 in a row adds 2*5*5/3", 25 + 16, a.cursor);
        a.updateSlider(e, 301);
        assertEquals(26, a.cursor);
        a.updateSlider(e, 300);
        a.updateSlider(e, 300);
        assertEquals("the meter stops at 0", 0, a.cursor);
        a.updateSlider(e, 302);
        a.updateSlider(e, 303);
        assertEquals(7, a.cursor);
        a.cursor = 130;
        a.updateSlider(e, 303);
        assertEquals("crossing 135 lifts the crowd", 1, a.mood);
        a.cursor = 298;
        a.updateSlider(e, 304);
        a.updateSlider(e, 304);
        a.updateSlider(e, 304);
        assertEquals(300, a.cursor);
        a.slot = 2;
        a.settleScore(e.screen, 1);
        assertEquals("a deck scores at most 100", 100, a.scores[2]);
        assertEquals(61, a.meterLevels[2]);

        e = mixOnFrame14();
        a = e.performance;
        MixData board = (MixData) field(e, "career");
        board.rules[3] = 50; // upgrade 3 softens the penalties
        e.sampleStars[1][5] = 3;
        e.handleEvent(14, 0, 512);
        assertEquals(-7, a.rates[0]);
        assertEquals(-7, a.rates[1]);
        assertEquals("3 stars weigh 200", 200, a.weights[1]);
        a.scores = new int[] {100, 50, 0, 30};
        e.handleEvent(14, 0, 16);
        assertEquals(45, a.averageTotal);
        assertEquals(150 + 100 + 0 + 45, a.averageScore);
    }

    @Test
    public void resultsRateTheMixByTheAverageOfItsDecksAndContinueToNaming() {
        GameEngine e = mixOnFrame14();
        Item rating = item(e, 2, 0, 23);
        int[][] decks = {{44, 44, 44, 44}, {45, 45, 45, 45}, {84, 84, 84, 86}, {85, 85, 85, 85}};
        int[] bands = {0, 1, 1, 2};
        for (int i = 0; i < 4; i++) {
            e.performance.scores = decks[i];
            e.handleEvent(14, 0, 16); // leaving the performance sums up the decks
            e.handleEvent(15, 2, 256);
            assertEquals(bands[i], rating.valueIndex);
        }
        item(e, 3, 1, 0); // continue
        byte[] name = (byte[]) field(e, "presetName");
        e.currentMix = 0;
        e.handleEvent(15, 3, 64);
        assertEquals("a saved mix keeps its name", "ABC", new String(name, 0, 3));
        e.currentMix = -1;
        e.handleEvent(15, 3, 64);
        assertEquals("a new mix starts with an empty name", 0, name[0]);
    }
}
