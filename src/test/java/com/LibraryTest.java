/*
 * Drives frame 16 on engines started from a MixCareer with a chosen number of saved mixes. Items
 * are set up by hand with MixCareer.item and then fed events through handleEvent: 4 enters the
 * frame, 256 loads an item, 128 and 1 are per-row and per-frame calls, and 64 activates an item.
 * Saving the library ends in an exception thrown inside a guarded call, and guardIn names that
 * call.
 */
package com;

import static com.MixCareer.*;
import static org.junit.Assert.*;

import com.ea.simsdj.main;
import org.junit.Test;

/** Job 12, the mix library (frame 16): one row per saved mix, "new mix", back. */
public class LibraryTest {
    /**
     * Each mix is named M0, M1 and so on, with tempo 1, average 60 and score 100. The m % 25 keeps
     * its first-deck sample inside the 25 samples a deck holds, so with forty mixes, mix 25 reuses
     * sample 0.
     */
    static MixCareer career(int mixes) {
        MixCareer career = new MixCareer();
        for (int m = 0; m < mixes; m++) career.mix("M" + m, new int[] {m % 25, 1, 2, 3}, 1, 60, 100, new int[] {60, 60, 60, 60});
        return career;
    }

    /** Loads rows 1.. as the layout loads them: list items with resource 463 + row. */
    static Item[] rows(GameEngine e, int count) {
        Item[] rows = new Item[count];
        for (int r = 0; r < count; r++) {
            // Row r is given resource 463 + r. Loading it with event 256 turns it back into
            // resource 463, with mix r in variableValue; the test checks both.
            rows[r] = item(e, r + 1, 3, 463 + r);
            e.handleEvent(16, r + 1, 256);
        }
        return rows;
    }

    @Test
    public void theLibraryListsTheSavedMixesAndOpensTheOneChosen() {
        GameEngine e = career(3).start(Host.app());
        e.handleEvent(16, 0, 4);
        Item[] rows = rows(e, 4);
        for (int r = 0; r < 3; r++) {
            assertEquals(463, rows[r].resourceId);
            assertEquals(r, rows[r].variableValue);
            // Event 128 on a row puts that mix's name into text 918. The index subtracts 139
            // because main.strings starts at text 139.
            e.handleEvent(16, r + 1, 128);
            assertEquals("M" + r, main.strings[918 - 139].substring(0, 2));
        }
        assertEquals("no fourth mix", 6, rows[3].flags & 6);
        // A row's mix is its item index minus one, so activating row 2 opens mix 1.
        e.handleEvent(16, 2, 64);
        assertEquals(1, e.currentMix);
        item(e, 5, 2, 0);
        try {
            // Item 5 is a kind-2 back item. Activating it writes the mixes, and that write stops
            // at checkChecksum0.
            e.handleEvent(16, 5, 64);
            fail("the library was saved");
        } catch (NullPointerException stop) {
            assertEquals("back saves the mixes", "checkChecksum0", LaunchTest.guardIn(stop));
        }
    }

    @Test
    public void newMixIsOfferedBelowFortyMixesAndStartsWithEmptyDecks() {
        // The new-mix item (resource 280) is hidden at forty mixes and shown at thirty-nine.
        GameEngine e = career(40).start(Host.app());
        Item add = item(e, 1, 3, 280);
        e.handleEvent(16, 1, 256);
        assertEquals(6, add.flags & 6);

        e = career(39).start(Host.app());
        add = item(e, 1, 3, 280);
        e.handleEvent(16, 1, 256);
        assertEquals(0, add.flags & 6);
        e.currentMix = 5;
        e.tempoIndex = 0;
        e.chosenSamples = new int[] {1, 2, 3, 4};
        e.handleEvent(16, 1, 64);
        assertEquals(-1, e.currentMix);
        assertArrayEquals(new int[] {-1, -1, -1, -1}, e.chosenSamples);
        assertArrayEquals(new int[] {-1, -1, -1, -1}, e.chosenPositions);
        assertEquals("default tempo", 2, e.tempoIndex);
    }

    @Test
    public void theLibrarysSecondHintMarksClub10sHintDoneAndKeepsItsOtherBits() {
        MixCareer career = career(1);
        // Byte 13 of a venue is its flags byte, which the engine exposes as rank. With item 1
        // activated while layoutMode is 4, 0x16 becomes 0x1A: bit 0x04 gives way to 0x08, while
        // 0x10 and 0x02 are kept.
        career.venues[0][13] = 0x10; // the library's hint is pending
        career.venues[10][13] = 0x16;
        GameEngine e = career.start(Host.app());
        e.handleEvent(16, 0, 4);
        e.state.layoutMode = 4;
        item(e, 1, 0, -2).flags = 4;
        e.handleEvent(16, 1, 1);
        assertEquals(725, Host.field(e, "dialogStep"));
        assertEquals(0x1A, e.venues[10].rank);
    }

    @Test
    public void aMixLabelIsDrawnFromTheSameTextOnEveryFrame() {
        GameEngine e = career(1).start(Host.app());
        // render needs real Graphics to draw on, so it gets those of a 240 by 320 image.
        e.screen.gfx.graphics = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        e.state.frameIndex = 16;
        item(e, 0, 0, 463);
        String text = main.strings[463 - 139];
        main.strings[463 - 139] = "Hip Hop";
        try {
            for (int frame = 0; frame < 2; frame++) {
                try {
                    e.render();
                    fail("the label's text layout");
                } catch (NullPointerException stop) {
                    assertEquals("checkChecksum0", LaunchTest.guardIn(stop));
                }
                assertEquals("\u6df7\u4e501", main.strings[918 - 139]);
            }
            assertEquals("Hip Hop", main.strings[463 - 139]);
        } finally {
            // main.strings is static and shared, so text 463 is put back for the tests that run
            // afterwards.
            main.strings[463 - 139] = text;
        }
    }
}
