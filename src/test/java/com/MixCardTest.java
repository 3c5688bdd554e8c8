/*
 * Builds a three-mix career with fixed deck ownership and drives frame 12, one mix's card, and
 * frame 24, naming a mix, through handleEvent. Results are read from the MixData that the engine
 * keeps in its private career field. The first test walks the card's items: the preview on
 * entering, the set-list toggle (223), edit (277), rename (226) and delete (225). The second types
 * a name on frame 24 and checks the difference between saves: a new mix goes through saveSlot and
 * writeTracks, while a rename only writes tracks. Both saves end inside a guarded call.
 */
package com;

import static com.Host.field;
import static com.MixCareer.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 13 and 17: one mix's card (frame 12) and naming and saving a mix (frame 24). */
public class MixCardTest {
    /** Mixes AAA, BBB and CCC; the decks own samples {0,1,2}, {5,6}, {11,12}, {15,16,17}. */
    static MixCareer career() {
        MixCareer career = new MixCareer();
        career.decks = new int[][] {{0, 1, 2}, {5, 6}, {11, 12}, {15, 16, 17}};
        int[] ratings = {60, 60, 60, 60};
        return career.mix("AAA", new int[] {0, 5, 11, 15}, 1, 60, 100, ratings)
            .mix("BBB", new int[] {1, 6, 12, 17}, 3, 60, 100, ratings)
            .mix("CCC", new int[] {2, 5, 11, 16}, 2, 60, 100, ratings);
    }

    /**
     * All the test names are three letters long, so the first three bytes are the whole name.
     */
    static String name(MixData board, int mix) {
        return new String(board.nameFor(mix), 0, 3);
    }

    @Test
    public void theCardPlaysTheMixAndListsEditsRenamesAndDeletesIt() {
        MixCareer career = career();
        career.setListLength = 2;
        career.order[0] = 2;
        career.setListCount = 1;
        GameEngine e = career.start(Host.app());
        MixData board = (MixData) field(e, "career");
        e.currentMix = 1;
        e.handleEvent(12, 0, 4);
        assertArrayEquals("the preview plays the mix", new int[] {1, 6, 12, 17}, e.mixSamples);
        assertEquals(3, e.tempoIndex);
        assertEquals("MThd", new String(e.screen.streamBuffer, 0, 4));
        // Byte 11 of an MThd header is the low byte of the track count: a tempo map plus one part
        // for each of the four decks gives 5.
        assertEquals("a tempo map and one part per deck", 5, e.screen.streamBuffer[11]);

        Item list = item(e, 1, 3, 223);
        e.handleEvent(12, 1, 256);
        assertEquals(0, list.flags & 6);
        e.handleEvent(12, 1, 64);
        assertEquals(2, board.unlockedCount);
        assertEquals(1, board.order[1]);
        e.currentMix = 0;
        list = item(e, 1, 3, 223);
        e.handleEvent(12, 1, 256);
        // The set list holds two entries (CCC and BBB), so AAA cannot be added.
        assertEquals("hidden when the set list is full", 6, list.flags & 6);
        e.currentMix = 1;
        list = item(e, 1, 3, 223);
        e.handleEvent(12, 1, 256);
        assertEquals("shown as listed", 1, list.valueIndex);
        e.handleEvent(12, 1, 64);
        assertEquals(1, board.unlockedCount);
        assertArrayEquals(new byte[] {2, -1}, new byte[] {board.order[0], board.order[1]});
        // This re-adds BBB, giving order {2, 1}. Deleting BBB later shifts CCC from index 2 to 1,
        // so the set list becomes {1, -1} with one entry.
        e.handleEvent(12, 1, 64);

        item(e, 2, 3, 277);
        e.tempoIndex = 0;
        e.handleEvent(12, 2, 64);
        // BBB's samples {1, 6, 12, 17} sit at positions 1, 1, 1 and 2 in the decks {0,1,2}, {5,6},
        // {11,12} and {15,16,17}.
        assertArrayEquals("edit: the mixer's deck cursors", new int[] {1, 1, 1, 2}, e.deckCursors);
        assertArrayEquals(e.deckCursors, e.chosenPositions);
        assertArrayEquals(new int[] {1, 6, 12, 17}, e.chosenSamples);
        assertEquals(3, e.tempoIndex);

        item(e, 3, 3, 226);
        e.handleEvent(12, 3, 64);
        assertEquals("rename: the name to edit", "BBB", new String((byte[]) field(e, "presetName"), 0, 3));

        item(e, 4, 3, 225);
        e.handleEvent(12, 4, 64);
        assertEquals(2, board.count);
        assertEquals("CCC", name(board, 1));
        // CCC's first-deck sample is 2, which shows that its record moved down with it.
        assertEquals(2, board.tracks[1].deckSlots[0]);
        assertEquals("the set list drops it and follows the shift", 1, board.unlockedCount);
        assertArrayEquals(new byte[] {1, -1}, new byte[] {board.order[0], board.order[1]});
    }

    /** Loads frame 24's field and key items, types keys (one frame each), then activates OK. */
    static void nameAndSave(GameEngine e, String keys) {
        // Event 4 enters frame 24. Item 1 is the name field and item 2 the key item; each
        // character is held for one update with a per-frame event on item 2, then released on the
        // next update. Item 3, kind 1, is OK.
        e.handleEvent(24, 0, 4);
        Item field = item(e, 1, 3, 0);
        field.flags = 1;
        e.handleEvent(24, 1, 256);
        item(e, 2, 3, 453);
        for (char c : keys.toCharArray()) {
            e.setKey(c, true);
            e.update(40);
            e.handleEvent(24, 2, 1);
            e.setKey(c, false);
            e.update(40);
        }
        item(e, 3, 1, 0);
        e.handleEvent(24, 3, 64);
    }

    @Test
    public void okNamesANewMixAtTheNextIndexOrRenamesOneAndSavesThroughTheGuardedWrites() {
        MixCareer career = career();
        career.order[0] = 0;
        career.setListCount = 1;
        GameEngine e = career.start(Host.app());
        MixData board = (MixData) field(e, "career");
        item(e, 1, 3, 280);
        e.handleEvent(16, 1, 64); // the library's "new mix"
        try {
            nameAndSave(e, "01");
            fail("saved");
        } catch (NullPointerException stop) {
            // A new mix goes through saveSlot as well as writeTracks.
            assertTrue(Host.through(stop, "com.GameEngine", "saveSlot"));
            assertTrue(Host.through(stop, "com.MixData", "writeTracks"));
        }
        // The new mix takes the next index, 3, and is appended after AAA in the set list.
        assertEquals(3, e.currentMix);
        assertEquals(4, board.count);
        assertEquals("01", new String(board.nameFor(3), 0, 2));
        assertEquals("appended to the set list", 2, board.unlockedCount);
        assertEquals(3, board.order[1]);

        e.currentMix = 1;
        item(e, 1, 3, 226);
        e.handleEvent(12, 1, 64);
        e.state.backTargets[24] = 12; // frame 24 opened by the card's rename item
        try {
            nameAndSave(e, "1");
            fail("saved");
        } catch (NullPointerException stop) {
            assertFalse(Host.through(stop, "com.GameEngine", "saveSlot"));
            assertTrue(Host.through(stop, "com.MixData", "writeTracks"));
        }
        // Only the first three bytes are compared, so the typed 1 followed by the old BBB reads
        // 1BB.
        assertEquals("the typed key goes in before the old name", "1BB", name(board, 1));
        assertEquals(4, board.count);
        assertEquals(2, board.unlockedCount);
    }
}
