package com;

import static com.Host.field;
import static com.MixCareer.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 18, play a gig (frame 10, Tracker), and job 19, the gig results and rewards (frame 25, handleAction). */
public class GigTest {
    static final int FIRE = -5, NINE = 57;

    /** Club 4 (goal 25, +1 level) with three mixes in the set list, in the order 2, 0, 1. */
    static MixCareer career() {
        MixCareer career = new MixCareer();
        career.decks = new int[][] {{0, 1}, {5, 6}, {11, 12}, {15, 16}};
        for (int m = 0; m < 3; m++) career.mix("M" + m, new int[] {m, 5, 11, 15}, 2, 50, 200, new int[] {50, 50, 50, 50});
        career.order[0] = 2;
        career.order[1] = 0;
        career.order[2] = 1;
        career.setListCount = 3;
        career.level = 2;
        career.money = 1000;
        career.earnings = 5000;
        career.header[10] = 4;
        return career;
    }

    static void confirmDialog(GameEngine e) {
        e.setScroll(FIRE, true);
        e.update(40);
        e.handleEvent(10, 1, 1);
        e.setScroll(FIRE, false);
    }

    @Test
    public void aGigOpensWithTheClubsGoalPlaysTheSetListInOrderAndEndsOnTheGoal() {
        GameEngine e = career().start(Host.app());
        Tracker gig = (Tracker) field(e, "battle");
        item(e, 1, 0, -2); // the club's dialog
        e.handleEvent(10, 0, 4);
        assertEquals("goal of club 4", 25, gig.threshold);
        assertEquals("rows in the set list", 3, gig.target);
        assertEquals("the club's intro is up", 0, gig.state);
        confirmDialog(e);
        assertEquals(1, gig.state);
        frame(e, 10, 40);
        assertEquals(0, e.boardCursor);
        assertEquals("the first row plays the set list's first mix", 2, e.currentIndex);
        key(e, 10, -3);
        frame(e, 10, 40);
        assertEquals("LEFT wraps to the last row of the set list", 2, e.boardCursor);
        assertEquals(1, e.currentIndex);

        item(e, 2, 0, 459);
        e.handleEvent(29, 2, 64); // debug menu: cheat keys
        key(e, 10, NINE);
        assertEquals(25, gig.elapsed);
        assertEquals("the crowd pays the goal", 25, gig.spawnCount);
        assertEquals("goal reached", 2, gig.stage);
        assertEquals("the club's closing words", 0, gig.state);
        confirmDialog(e);
        for (int i = 0; i < 200 && gig.update(e, e.screen, (MixData) field(e, "board"), 40); i++) ;
        assertEquals(5, gig.stage);
        assertFalse("the round is over: frame 25 follows", gig.update(e, e.screen, (MixData) field(e, "board"), 40));
    }

    @Test
    public void aWonGigPaysTheCrowdRaisesTheLevelAndOpensTheClubsSamples() {
        MixCareer career = career();
        career.stars[0][15] = 1; // a 1-star sample of channel 3
        career.stars[2][23] = 1; // a 1-star sample of channel 5
        career.stars[1][12] = 1; // channel 2 stays closed
        GameEngine e = career.start(Host.app());
        MixData board = (MixData) field(e, "board");
        Tracker gig = (Tracker) field(e, "battle");
        gig.threshold = 25;
        gig.elapsed = 25;
        gig.spawnCount = 300;
        NullPointerException stop = results(e);
        assertEquals("the career save", "checkChecksum0", LaunchTest.guardIn(stop));
        assertEquals(1300, board.speed);
        assertEquals(5300, board.period);
        assertEquals(3, board.mode);
        assertEquals(3 | 8 | 32, board.allowedMask);
        assertEquals(3, board.entryCounts[0]);
        assertEquals("1 star sorts first", 15, board.entries[0][0]);
        assertEquals("marked new", 1, board.flags[0][0]);
        assertEquals(23, board.entries[2][0]);
        assertEquals(2, board.entryCounts[1]);
        assertEquals("the club comes back harder", 12, e.items[4].kind);
        assertEquals(0, e.items[4].state);
        assertEquals(2, e.items[4].rank & 2);
        assertEquals("its effect opens in later gigs", 2, board.marker & 2);

        e = career.start(Host.app());
        board = (MixData) field(e, "board");
        gig = (Tracker) field(e, "battle");
        gig.threshold = 25;
        gig.elapsed = 24;
        gig.spawnCount = 300;
        results(e);
        assertEquals("a lost gig still pays", 1300, board.speed);
        assertEquals(2, board.mode);
        assertEquals(3, board.allowedMask);
        assertEquals(25, e.items[4].kind);

        career.level = 9;
        e = career.start(Host.app());
        board = (MixData) field(e, "board");
        gig = (Tracker) field(e, "battle");
        gig.threshold = 25;
        gig.elapsed = 25;
        results(e);
        assertEquals("the level stops at 9", 9, board.mode);
    }

    /** Opens frame 25; returns the protection layer's stop at the save. */
    static NullPointerException results(GameEngine e) {
        try {
            e.handleEvent(25, 0, 4);
        } catch (NullPointerException stop) {
            return stop;
        }
        fail("the rewards were saved");
        return null;
    }
}
