/*
 * Drives a gig on frame 10 through its Tracker: the club's dialog, the set-list rows, the effect
 * menu, the crossfade bonus and the cheat key that reaches the goal. It then checks the rewards of
 * frame 25 and the summary of frame 26. Most tests start a career from career() and set Tracker
 * fields directly. laidOut adds a layout of empty frames, and tick, press and crossfade then drive
 * that gig one 40 ms frame at a time. Saves stop at the guarded checkChecksum0, which results()
 * and the try blocks catch.
 */
package com;

import static com.Host.field;
import static com.MixCareer.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 18, play a gig (frame 10, Tracker), and job 19, the gig results and rewards (frame 25, handleAction) and summary (frame 26, handleMenu). */
public class GigTest {
    /**
     * FIRE is the select key; NINE is the character code of '9', the cheat key that completes the
     * goal.
     */
    static final int FIRE = -5, NINE = 57;

    /** Club 4 (goal 25, +1 level) with three mixes in the set list, in the order 2, 0, 1. */
    static MixCareer career() {
        MixCareer career = new MixCareer();
        career.decks = new int[][] {{0, 1}, {5, 6}, {11, 12}, {15, 16}};
        // Mix m puts sample m on deck 0 and samples 5, 11 and 15 on the other decks, so currentMix
        // tells the set-list order 2, 0, 1 apart.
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
        // FIRE is held through one update before event 1 on item 1, the dialog, so the dialog sees
        // it as a confirm.
        e.setKey(FIRE, true);
        e.update(40);
        e.handleEvent(10, 1, 1);
        e.setKey(FIRE, false);
    }

    @Test
    public void aGigOpensWithTheClubsGoalPlaysTheSetListInOrderAndEndsOnTheGoal() {
        GameEngine e = career().start(Host.app());
        Tracker gig = (Tracker) field(e, "gig");
        item(e, 1, 0, -2); // the club's dialog
        e.handleEvent(10, 0, 4);
        assertEquals("goal of club 4", 25, gig.threshold);
        assertEquals("rows in the set list", 3, gig.target);
        assertEquals("the club's intro is up", 0, gig.state);
        confirmDialog(e);
        assertEquals(1, gig.state);
        frame(e, 10, 40);
        assertEquals(0, e.setListRow);
        assertEquals("the first row plays the set list's first mix", 2, e.currentMix);
        // LEFT from row 0 wraps to row 2, whose mix is order[2], which is 1.
        key(e, 10, -3);
        frame(e, 10, 40);
        assertEquals("LEFT wraps to the last row of the set list", 2, e.setListRow);
        assertEquals(1, e.currentMix);

        item(e, 2, 0, 459);
        // Debug item 459 on frame 29 turns on the cheat keys that NINE needs.
        e.handleEvent(29, 2, 64); // debug menu: cheat keys
        key(e, 10, NINE);
        assertEquals(25, gig.elapsed);
        assertEquals("the crowd pays the goal", 25, gig.spawnCount);
        assertEquals("goal reached", 2, gig.stage);
        assertEquals("the club's closing words", 0, gig.state);
        confirmDialog(e);
        // Runs the closing stages by hand until update returns false, capped at 200 frames.
        for (int i = 0; i < 200 && gig.update(e, e.screen, (MixData) field(e, "career"), 40); i++) ;
        assertEquals(5, gig.stage);
        assertFalse("the round is over: frame 25 follows", gig.update(e, e.screen, (MixData) field(e, "career"), 40));
    }

    @Test
    public void aWonGigPaysTheCrowdRaisesTheLevelAndOpensTheClubsSamples() {
        MixCareer career = career();
        career.stars[0][15] = 1; // a 1-star sample of channel 3
        career.stars[2][23] = 1; // a 1-star sample of channel 5
        career.stars[1][12] = 1; // channel 2 stays closed
        GameEngine e = career.start(Host.app());
        MixData board = (MixData) field(e, "career");
        Tracker gig = (Tracker) field(e, "gig");
        gig.threshold = 25;
        gig.elapsed = 25;
        gig.spawnCount = 300;
        NullPointerException stop = results(e);
        assertEquals("the career save", "checkChecksum0", LaunchTest.guardIn(stop));
        // Funds 1000 + 300 = 1300, earnings 5000 + 300 = 5300, and level 2 + 1 = 3.
        assertEquals(1300, board.funds);
        assertEquals(5300, board.totalEarned);
        assertEquals(3, board.mode);
        // Channels 0 and 1 stay open, and channels 3 and 5 open through their 1-star samples;
        // channel 2 stays shut even though sample 12 has one star.
        assertEquals(3 | 8 | 32, board.allowedMask);
        assertEquals(3, board.entryCounts[0]);
        assertEquals("1 star sorts first", 15, board.entries[0][0]);
        assertEquals("marked new", 1, board.flags[0][0]);
        assertEquals(23, board.entries[2][0]);
        assertEquals(2, board.entryCounts[1]);
        assertEquals("the club comes back harder", 12, e.venues[4].kind);
        assertEquals(0, e.venues[4].state);
        assertEquals(2, e.venues[4].rank & 2);
        assertEquals("its effect opens in later gigs", 2, board.marker & 2);

        e = career.start(Host.app());
        board = (MixData) field(e, "career");
        gig = (Tracker) field(e, "gig");
        gig.threshold = 25;
        // One short of the goal: the crowd is still paid, but the level, the channels and the
        // club's kind stay as they were.
        gig.elapsed = 24;
        gig.spawnCount = 300;
        results(e);
        assertEquals("a lost gig still pays", 1300, board.funds);
        assertEquals(2, board.mode);
        assertEquals(3, board.allowedMask);
        assertEquals(25, e.venues[4].kind);

        // A career already at level 9 stays at 9 after a won gig.
        career.level = 9;
        e = career.start(Host.app());
        board = (MixData) field(e, "career");
        gig = (Tracker) field(e, "gig");
        gig.threshold = 25;
        gig.elapsed = 25;
        results(e);
        assertEquals("the level stops at 9", 9, board.mode);
    }

    @Test
    public void theCrowdGoalCountsTheChosenPawnsInTheClubsCrowdMask() {
        MixCareer career = career();
        career.mix("P", new int[] {0, 1, 5, 6}, 2, 50, 200, new int[] {50, 50, 50, 50}); // pawns 0, 0, 1, 1
        career.order[0] = 3;
        byte[] club = career.venues[4];
        club[4] = 2; // two cards of pawn 0, two of pawn 1, none else
        club[5] = 2;
        // 21 is binary 10101, so bits 0, 2 and 4 are set.
        club[12] = 21; // a return visit's crowd: pawns 0, 2 and 4
        club[13] = 8; // the club's intro hint is done
        GameEngine e = career.start(Host.app());
        Tracker gig = (Tracker) field(e, "gig");
        item(e, 1, 0, -2);
        e.handleEvent(10, 0, 4);
        confirmDialog(e);
        PlayerPanel cards = gig.channelState;
        int marked = 0;
        // Runs up to 500 frames, until all four cards 7 to 10 of the row are marked.
        for (int i = 0; i < 500 && marked < 4; i++) {
            frame(e, 10, 40);
            marked = cards.cardStates[7] + cards.cardStates[8] + cards.cardStates[9] + cards.cardStates[10];
        }
        assertEquals("the four dealt cards are marked for the row", 4, marked);
        gig.ready = true; // as drawStats sets it when the cards stand at rest; its text crosses the protection
        item(e, 2, 1, 0);
        // The play key stops at MixData.getSlots, so the test sets the slider state itself further
        // down.
        try {
            e.handleEvent(10, 2, 64); // the play soft key
            fail("the row's decks were read past the protection");
        } catch (NullPointerException stop) {
            assertTrue(Host.through(stop, "com.MixData", "getSlots"));
        }
        gig.state = 3; // the row's crossfade slider, which the play key opens past getSlots
        frame(e, 10, 40); // the slider runs out: the row is scored, and the engine takes the chosen pawns
        // The two pawn-0 cards are in mask 21, but pawn 1 (bit 1) is not, so elapsed is 2 of the
        // four cards counted in slotCount.
        assertEquals("the two pawns 0 count, the two pawns 1 do not", 2, gig.elapsed);
        assertEquals(4, gig.slotCount);
    }

    @Test
    public void aRowsCrossfadePaysTheMarkersMeetingTheEffectMenuSpendsEffectsAndTheRoundEndsOnFrame25() {
        MixCareer career = career();
        career.unlockMarker = 4; // effect 2 is open
        career.upgrades[6] = 1; // one shop item of kind 6
        GameEngine e = laidOut(career);
        Tracker gig = (Tracker) field(e, "gig");
        MixData board = (MixData) field(e, "career");
        Frames.go(e, 10);
        e.state.items[1].resourceId = -2; // the club's dialog
        confirmDialog(e);
        Item panel = e.state.items[3];
        panel.resourceId = 85; // the dialog panel, off screen
        // A panel at the screen's height is still moving, so UP is ignored until two ticks bring
        // it to rest.
        panel.posY = (short) e.screen.height;
        press(e, -1);
        assertEquals("UP waits for the panel to rest", 1, gig.state);
        tick(e);
        tick(e);
        press(e, -1);
        assertEquals("the effect menu", 4, gig.state);
        assertEquals(2, gig.cursor);
        // With only effect 2 open and one shop item owned, RIGHT jumps from 2 to 8 and LEFT jumps
        // back.
        press(e, -4);
        assertEquals("RIGHT skips to the shop item", 8, gig.cursor);
        press(e, -3);
        assertEquals(2, gig.cursor);
        assertEquals("the row cursor stays", 0, e.setListRow);
        press(e, -2);
        assertEquals("DOWN closes it", 5, gig.state);
        tick(e);
        tick(e);
        assertEquals("the panel is back: the round goes on", 1, gig.state);
        press(e, 50);
        assertEquals("2 opens it too", 4, gig.state);
        press(e, -5);
        assertEquals("effect 2 is spent", 8, gig.cursor);
        assertEquals(5, gig.state);
        assertTrue(gig.perfect);

        // Each frame fewer before the play key halves the bonus, from 100 at 30 frames down to 0
        // at 27.
        assertEquals("the markers meet", 100, crossfade(e, gig, 30));
        assertEquals(50, crossfade(e, gig, 29));
        assertEquals(25, crossfade(e, gig, 28));
        assertEquals(0, crossfade(e, gig, 27));
        // Ticks until the row is back in state 2 with no pending events, for at most 1000 frames.
        for (int i = 0; i < 1000 && (gig.state != 2 || gig.pendingEvents > 0); i++) tick(e);
        assertFalse("the shop item is left", gig.perfect);
        tick(e);
        press(e, -1);
        press(e, -5);
        // UP then FIRE uses the one shop item, which leaves rules[6] at 0.
        assertEquals("the shop item is used up", 0, board.rules[6]);
        assertTrue(gig.channelState.finished);

        e.state.items[5].resourceId = 459;
        e.handleEvent(29, 5, 64); // debug menu: cheat keys
        press(e, NINE);
        for (int i = 0; i < 300 && gig.state != 0; i++) tick(e);
        assertEquals("goal reached", 2, gig.stage);
        confirmDialog(e);
        // Once the goal dialog is confirmed, ticks carry the round on to frame 25, whose save
        // stops in writeSaved.
        try {
            for (int i = 0; i < 300; i++) tick(e);
            fail("frame 25 saved the rewards");
        } catch (NullPointerException stop) {
            assertTrue(Host.through(stop, "com.MixData", "writeSaved"));
        }
        assertEquals("the round is over: the engine opened frame 25", 25, e.state.frameIndex);
    }

    /** The bonus of a row whose slider (runs of 2 and 3 s) is stopped by the play key after n frames. */
    @Test
    public void aReturnVisitsHintsCycleThroughTheClubsOwnGoalText() {
        MixCareer career = career();
        career.header[10] = 8;
        career.venues[8][13] = 1; // a return visit: level 64
        GameEngine e = career.start(Host.app());
        Tracker gig = (Tracker) field(e, "gig");
        item(e, 1, 0, -2);
        e.handleEvent(10, 0, 4);
        assertEquals(64, gig.level);
        int[] shown = new int[4];
        for (int n = 0; n < 4; n++) {
            // A hintTimer of 1 makes each update move to the next hint, so four updates show four
            // hints in turn.
            gig.hintTimer = 1;
            gig.update(e, e.screen, (MixData) field(e, "career"), 40);
            shown[n] = gig.hintType;
        }
        assertArrayEquals("score, club 8's goal, rows left, score", new int[] {238, 198, 239, 238}, shown);
    }

    private static int crossfade(GameEngine e, Tracker gig, int n) {
        // Resets the slider's time and positions to 0, with runs of 2000 and 3000, so every call
        // starts the same and only n varies.
        gig.state = 3; // the play key sets the slider up past getSlots
        for (String f : new String[] {"lastAction", "slideX", "slideY"}) set(gig, f, 0);
        set(gig, "slideXMax", 2000);
        set(gig, "slideYMax", 3000);
        for (int i = 0; i < n; i++) tick(e);
        e.state.items[2].kind = 1; // the play soft key
        e.handleEvent(10, 2, 64);
        return ((Integer) field(gig, "bonus")).intValue();
    }

    @Test
    public void theGigSummaryListsGoalScoreAndTotalAndGrantsNothing() {
        GameEngine e = laidOut(career());
        MixData board = (MixData) field(e, "career");
        Tracker gig = (Tracker) field(e, "gig");
        gig.threshold = 25;
        gig.score = 340;
        gig.spawnCount = 300;
        Frames.go(e, 26);
        // Goal 25, four zero lines, score 340, then a total of 1340 (funds 1000 + score 340), and
        // -1 for the lines not used.
        assertArrayEquals(new int[] {25, 0, 0, 0, 0, 340, 1340, -1, -1, -1}, (int[]) field(e, "summaryValues"));
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            e.update(40);
            int line = ((Integer) field(e, "summaryIndex")).intValue();
            if (!shown.toString().endsWith(" " + line)) shown.append(" " + line);
        }
        assertEquals("goal, then score and total slide in", " 0 5 6 10", shown.toString());
        // The summary grants nothing: funds, earnings and level keep the career's values.
        assertEquals(1000, board.funds);
        assertEquals(5000, board.totalEarned);
        assertEquals(2, board.mode);
    }

    /** The engine on career with a layout of empty frames, so that it lays out the frames it opens. */
    static GameEngine laidOut(MixCareer career) {
        // The layout must be in slot 910 before start reads it; it is deleted afterwards so that
        // engines started later do not find it.
        Host.put("/910", Frames.layout(new byte[0][]));
        GameEngine e = career.start(Host.app());
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("/910");
        } catch (Exception absent) {
            throw new RuntimeException(absent);
        }
        return e;
    }

    /** One frame of the laid-out gig: the dialog panel (item 3) moves, then the layout runs the gig. */
    static void tick(GameEngine e) {
        e.handleEvent(10, 3, 1);
        e.update(40);
    }

    static void press(GameEngine e, int code) {
        // The key is down for that one tick only.
        e.setKey(code, true);
        tick(e);
        e.setKey(code, false);
    }

    private static void set(Object owner, String name, int value) {
        try {
            // getDeclaredField finds only fields declared by the object's own class, not inherited
            // ones.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens frame 25; returns the protection layer's stop at the save. */
    static NullPointerException results(GameEngine e) {
        try {
            e.handleEvent(25, 0, 4);
        } catch (NullPointerException stop) {
            return stop;
        }
        // Reached only when frame 25 finished without stopping at the guarded save.
        fail("the rewards were saved");
        return null;
    }
}
