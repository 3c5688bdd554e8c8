package com;

import static com.Host.field;
import static com.MixCareer.item;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 27, the debug menu (frame 29): what each item sets, up to the guarded save it ends in. */
public class DebugTest {
    @Test
    public void eachDebugItemChangesItsPartOfTheCareerAndStopsAtTheGuardedSave() {
        MixCareer career = new MixCareer();
        career.money = 100;
        career.level = 2;
        career.header[3] = 2; // in the tutorial
        career.venues[0][13] = 0x14; // hints of venue 0 not seen
        career.venues[2][1] = 5; // required levels; the templates ask 0 and 3
        career.venues[5][1] = 9;
        career.stars[3][24] = 4;
        GameEngine e = start(career);
        MixData board = (MixData) field(e, "career");
        assertEquals(2, e.tutorialSection);

        assertEquals("writeSaved", debug(e, 458));
        assertEquals("career level", 1, board.mode);
        assertEquals(0, e.venues[2].level);
        assertEquals(9, e.venues[5].level);
        assertEquals(0x28, e.venues[0].rank);
        assertEquals("tutorial off", 0, e.tutorialSection);
        assertEquals(0, DrawCanvas.readInt(Host.get("/909"), 3 * 4));
        assertEquals(100, board.funds);

        assertEquals("writeSaved", debug(e, 460));
        assertEquals(1000000, board.funds);
        assertEquals(1000000, board.totalEarned);
        assertEquals(1, board.mode);

        assertEquals("writeSaved", debug(e, 461));
        unlocked(e, board);
        assertEquals(0, board.count);

        assertEquals("writeTracks", debug(e, 462));
        mixes(board);

        e = start(career);
        board = (MixData) field(e, "career");
        assertEquals("writeTracks", debug(e, 457));
        assertEquals(1000000, board.funds);
        assertEquals(1000000, board.totalEarned);
        unlocked(e, board);
        mixes(board);
        assertEquals("stopped before the tutorial and the cheat keys", 2, e.tutorialSection);
        assertEquals(0, e.cheatKeyMask);
        assertEquals(2, DrawCanvas.readInt(Host.get("/909"), 3 * 4));
    }

    /** The career's engine, whose text block holds "M%i" as text 464, the name of a new mix. */
    static GameEngine start(MixCareer career) {
        GameEngine e = career.start(Host.app());
        System.arraycopy(new byte[] {'M', '%', 'i', 0}, 0, e.screen.mainData, 37000, 4);
        e.screen.textOffsets[464] = 37000;
        return e;
    }

    /** Activates debug item id; returns the guarded save it stopped in. */
    static String debug(GameEngine e, int id) {
        item(e, 1, 3, id);
        try {
            e.handleEvent(29, 1, 64);
        } catch (NullPointerException stop) {
            assertEquals("checkChecksum0", LaunchTest.guardIn(stop));
            for (String save : new String[] {"writeSaved", "writeTracks"})
                if (Host.through(stop, "com.MixData", save)) return save;
        }
        return null;
    }

    /** The venue templates, career level 9, every channel and upgrade, set lists of 12. */
    static void unlocked(GameEngine e, MixData board) {
        assertEquals(3, e.venues[5].level);
        assertEquals(9, board.mode);
        assertEquals(63, board.allowedMask);
        assertArrayEquals(new byte[] {5, -6, 100, 50, 1, 1, 1}, board.rules);
        assertEquals(12, board.startLevel);
        assertEquals("up to 3 stars", 24, board.entryCounts[3]);
        assertEquals(25, board.entryCounts[2]);
    }

    /** 40 mixes named from text 464, the first 12 in the set list. */
    static void mixes(MixData board) {
        assertEquals(40, board.count);
        assertEquals("M40", new String(board.tracks[39].nameBytes, 0, board.tracks[39].nameLength - 1));
        assertEquals(400, board.tracks[39].score);
        assertEquals(12, board.unlockedCount);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, board.order);
    }
}
