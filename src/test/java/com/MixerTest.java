/*
 * Tests the mixer frame (11) on a career whose four decks hold 3, 2, 2 and 4 samples. Each test
 * builds the engine with newMix, drives it with key presses or direct handleEvent calls, then
 * reads the engine's chosen samples, deck cursors and item flags. The "done" row (item 2) is the
 * main signal: enabled reports whether its per-item update left bit 4 clear.
 */
package com;

import static com.Host.field;
import static com.MixCareer.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14, build a mix on the decks (frame 11, DeckControl). */
public class MixerTest {
    /**
     * The negative values are the cursor and fire key codes the engine reads; 54 and 35 are the
     * character codes of '6' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SIX = 54, HASH = 35;

    /** A career whose decks own samples {0,1,2}, {5,6}, {11,12} and {15,16,17,18}; the library's "new mix" opened the mixer. */
    static GameEngine newMix() {
        // The deck sizes matter: deck 0's three samples are why its cursor stops at position 2.
        MixCareer career = new MixCareer();
        career.decks[0] = new int[] {0, 1, 2};
        career.decks[1] = new int[] {5, 6};
        career.decks[2] = new int[] {11, 12};
        career.decks[3] = new int[] {15, 16, 17, 18};
        GameEngine e = career.start(Host.app());
        item(e, 1, 3, 280);
        e.handleEvent(16, 1, 64);
        e.handleEvent(11, 0, 4);
        item(e, 2, 1, 0); // "done"
        item(e, 3, 2, 0); // back
        item(e, 4, 3, 0); // a row shown only when the mixer resumes
        return e;
    }

    static boolean enabled(GameEngine e, int i) {
        // Event 1 is the per-item update, so the flag is refreshed before it is read.
        e.handleEvent(11, i, 1);
        return (e.state.items[i].flags & 4) == 0;
    }

    @Test
    public void aMixTakesOneSampleFromEachDeckAndPlaysThemTogether() {
        GameEngine e = newMix();
        // Trace: RIGHT, FIRE picks deck 0's sample 1 at position 1; DOWN, FIRE picks 5 at position
        // 0; DOWN, RIGHT, FIRE picks 12 at position 1; DOWN, RIGHT, RIGHT, FIRE picks 17 at
        // position 2.
        key(e, 11, RIGHT);
        key(e, 11, FIRE);
        assertFalse("done waits for all four decks", enabled(e, 2));
        key(e, 11, DOWN);
        key(e, 11, FIRE);
        key(e, 11, DOWN);
        key(e, 11, RIGHT);
        key(e, 11, FIRE);
        key(e, 11, DOWN);
        key(e, 11, RIGHT);
        key(e, 11, RIGHT);
        key(e, 11, FIRE);
        assertArrayEquals(new int[] {1, 5, 12, 17}, e.chosenSamples);
        assertArrayEquals(new int[] {1, 0, 1, 2}, e.chosenPositions);
        assertArrayEquals("the mix the preview and the performance play", new int[] {1, 5, 12, 17}, e.mixSamples);
        assertTrue(enabled(e, 2));
        for (int i = 0; i < 5; i++) frame(e, 11, 40); // the deck markers slide home, then the mix is rebuilt
        byte[] midi = e.screen.streamBuffer;
        assertEquals("MThd", new String(midi, 0, 4));
        // Byte 11 is the low byte of the MIDI header's track count.
        assertEquals("a tempo map and one part per deck", 5, midi[11]);
    }

    @Test
    public void theCursorWrapsOverTheDecksAndStopsAtTheEndsOfADeck() {
        GameEngine e = newMix();
        // UP from deck 0 wraps to deck 3, whose cursor RIGHT then moves to 1.
        key(e, 11, UP); // from the first deck to the last
        key(e, 11, RIGHT);
        assertArrayEquals(new int[] {0, 0, 0, 1}, e.deckCursors);
        key(e, 11, DOWN); // and back round to the first
        // LEFT at position 0 stays put, and the four RIGHTs stop at deck 0's last position, 2.
        key(e, 11, LEFT);
        key(e, 11, RIGHT);
        key(e, 11, RIGHT);
        key(e, 11, RIGHT);
        key(e, 11, RIGHT);
        assertArrayEquals("deck 0 owns three samples", new int[] {2, 0, 0, 1}, e.deckCursors);
        e.setKey(LEFT, true);
        e.setKey(DOWN, true);
        frame(e, 11, 40);
        e.setKey(LEFT, false);
        e.setKey(DOWN, false);
        assertArrayEquals("two keys at once move nothing", new int[] {2, 0, 0, 1}, e.deckCursors);
        key(e, 11, FIRE);
        assertEquals(2, e.chosenSamples[0]);
        key(e, 11, FIRE);
        assertEquals("choosing the chosen sample again clears the deck", -1, e.chosenSamples[0]);
        assertEquals(-1, e.chosenPositions[0]);
    }

    @Test
    public void reshufflingChoosesANewSampleOnEveryDeckAndBackKeepsTheMix() {
        GameEngine e = newMix();
        int[] shown = (int[]) e.deckCursors.clone();
        key(e, 11, HASH);
        // The reshuffle animates over frames, so this polls up to 60 frames until all decks are
        // chosen.
        for (int i = 0; i < 60 && !enabled(e, 2); i++) frame(e, 11, 40);
        assertTrue("all four decks chosen", enabled(e, 2));
        MixData board = (MixData) field(e, "career");
        for (int d = 0; d < 4; d++) {
            assertTrue("deck " + d + " moved", e.deckCursors[d] != shown[d]);
            // Each chosen sample must be the deck entry under that deck's new cursor.
            assertEquals(board.entries[d][e.deckCursors[d]], e.chosenSamples[d]);
        }
        int[] mix = (int[]) e.chosenSamples.clone();

        Item back = e.state.items[3];
        e.params[10] = 4; // opened from a club's intro
        assertFalse(enabled(e, 4));
        // Event 64 activates the back row; params[10] decides where it leads.
        e.handleEvent(11, 3, 64);
        assertTrue("the row offered on return shows", enabled(e, 4));
        e.handleEvent(11, 0, 16);
        e.handleEvent(11, 0, 4);
        assertArrayEquals("the mix survives the pause", mix, e.chosenSamples);
        assertTrue(enabled(e, 2));

        e.params[10] = -1; // opened from the library
        e.handleEvent(11, 3, 64);
        assertEquals("back goes to the career hub", 8, back.transitionTarget);
    }

    @Test
    public void theAllDecksKeyChoosesTheShownSamplesWithTheMarkersOfTheirLevels() {
        GameEngine e = newMix();
        e.cheatKeyMask = 32704; // the number-key shortcuts, as the debug menu opens them
        key(e, 11, SIX);
        assertArrayEquals(new int[] {1, 5, 11, 15}, e.chosenSamples);
        // Each deck gets its own marker colour, matching its index.
        assertArrayEquals(new int[] {0, 1, 2, 3}, (int[]) field(field(e, "mixer"), "deckColor"));
    }
}
