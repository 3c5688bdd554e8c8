/*
 * Opens avatar frame 7 with three value rows and a cancel item, then checks both the MenuCursor
 * fields and the engine's params 7 to 9. Each value is changed by holding a key through one update
 * and then sending the row's event 64. Closing the frame writes header slot 909, whose words 7 to
 * 9 then hold the figure and the two colours. Cancelling puts back the values the header started
 * with.
 */
package com;

import static com.Host.field;
import static com.MixCareer.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10, the DJ avatar (frame 7, handleOptions and MenuCursor): figure and colours, kept in the header. */
public class AvatarTest {
    /**
     * LEFT and RIGHT are the engine's negative direction codes; HASH is the character code of '#'.
     */
    static final int LEFT = -3, RIGHT = -4, HASH = 35;

    /** The avatar screen: rows 341 (figure), 344 and 345 (colours), and cancel. */
    static GameEngine avatar(MixCareer career) {
        GameEngine e = career.start(Host.app());
        item(e, 1, 0, 341);
        item(e, 2, 0, 344);
        item(e, 3, 0, 345);
        item(e, 4, 2, 0);
        e.handleEvent(7, 0, 4);
        return e;
    }

    static void change(GameEngine e, int row, int key) {
        // The key is held across one update before the row's event 64 arrives, then released so
        // the next change starts with no key down.
        e.setKey(key, true);
        e.update(40);
        e.handleEvent(7, row, 64);
        e.setKey(key, false);
    }

    static int word(byte[] header, int i) {
        return DrawCanvas.readInt(header, i * 4);
    }

    @Test
    public void theChosenFigureAndColoursAreShownAndKeptInTheHeader() {
        MixCareer career = new MixCareer();
        // A figure of -1 is shown as figure 0, as the first assertions check.
        career.header[7] = -1; // never chosen
        GameEngine e = avatar(career);
        MenuCursor shown = (MenuCursor) field(e, "avatar");
        assertTrue(shown.enabled);
        assertEquals(0, shown.currentType);
        change(e, 1, RIGHT);
        change(e, 2, RIGHT);
        change(e, 3, LEFT);
        assertEquals(1, shown.currentType);
        assertEquals(1, shown.energyLevel);
        assertEquals(2, shown.shieldLevel);
        e.handleEvent(7, 0, 16);
        assertFalse(shown.enabled);
        byte[] header = Host.get("/909");
        // 52 bytes make thirteen 4-byte words; word() reads word i at byte i * 4.
        assertEquals(52, header.length);
        assertEquals(1, word(header, 7));
        assertEquals(1, word(header, 8));
        assertEquals(2, word(header, 9));
    }

    @Test
    public void valuesWrapHashRandomisesAndCancelRestores() {
        MixCareer career = new MixCareer();
        career.header[7] = 3;
        career.header[8] = 2;
        career.header[9] = 0;
        GameEngine e = avatar(career);
        // Four figures wrap 3 to 0 and back again; three colours wrap 2 to 0 and 0 to 2, which
        // leaves params 3, 0, 2.
        change(e, 1, RIGHT);
        assertEquals("four figures", 0, e.params[7]);
        change(e, 1, LEFT);
        assertEquals(3, e.params[7]);
        change(e, 2, RIGHT);
        assertEquals("three colours", 0, e.params[8]);
        change(e, 3, LEFT);
        assertEquals(2, e.params[9]);
        // the game's generator (seeded from the clock) keeps 3, 0, 2 for at most 6 presses in a row
        boolean changed = false;
        for (int i = 0; i < 30; i++) {
            key(e, 7, HASH);
            assertTrue(e.params[7] >= 0 && e.params[7] < 4);
            assertTrue(e.params[8] >= 0 && e.params[8] < 3);
            assertTrue(e.params[9] >= 0 && e.params[9] < 3);
            changed |= e.params[7] != 3 || e.params[8] != 0 || e.params[9] != 2;
        }
        assertTrue("# randomises", changed);
        // Event 64 on row 4, the cancel item, restores the header's 3, 2, 0.
        e.handleEvent(7, 4, 64);
        assertArrayEquals("cancel", new int[] {3, 2, 0}, java.util.Arrays.copyOfRange(e.params, 7, 10));
    }
}
