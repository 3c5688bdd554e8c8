package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Job 28, automatic save and load, and the formats of the three saved records: header 909,
 * mixes 911/912 and career 913. The 911/913 writes are behind checkChecksum0 (MixData.writeSaved
 * and writeTracks); their reads are not.
 */
public class SaveLoadTest {
    @Test
    public void progressSavedWhenTheGameStopsIsLoadedByTheNextStart() {
        main first = Host.app();
        GameEngine before = Host.engine(first);
        int[] progress = {0, 0, 0, 3, 5, 1, 0, 2, 1, 2, 4, 2, 3};
        System.arraycopy(progress, 0, before.params, 0, 13);
        first.destroyApp(true);

        GameEngine after = Host.engine(Host.app());
        assertEquals(3, after.tutorialSection);           // tutorial section
        assertEquals(5, after.params[4]);            // tutorial stage
        assertTrue(after.screen.ready);              // sound on
        assertArrayEquals(new int[] {2, 1, 2, 4, 2, 3}, Arrays.copyOfRange(after.params, 7, 13)); // avatar, hub position
    }

    @Test
    public void headerRecordIsThirteenLittleEndianWords() throws Exception {
        DrawCanvas screen = Host.engine(Host.app()).screen;
        int[] values = {6, 0, 7, 2, 8, 1, -1, 3, 2, 1, 5, 0x01020304, 9};
        assertTrue(screen.writeHeader(values, 13));
        byte[] record = Host.get("/909");
        assertEquals(52, record.length);
        assertArrayEquals(new byte[] {4, 3, 2, 1}, Arrays.copyOfRange(record, 44, 48));
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, Arrays.copyOfRange(record, 24, 28));

        int[] read = new int[17];
        Arrays.fill(read, 99);
        assertTrue(screen.readHeader(read, 13));
        assertArrayEquals(values, Arrays.copyOf(read, 13));
        assertEquals(99, read[13]);

        // A later save replaces the record instead of adding one after it.
        values[0] = 11;
        screen.writeHeader(values, 13);
        assertEquals(11, Host.get("/909")[0]);
        RecordStore store = RecordStore.openRecordStore("/909", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // Invalid: a record shorter than 13 words; absent: no record and no readable resource.
        Host.put("/909", new byte[51]);
        assertFalse(screen.readHeader(read, 13));
        SaveFixtures.drop("/909");
        assertFalse(screen.readHeader(read, 13));
    }

    @Test
    public void mixRecordLoadsOnlyWhenItsTrailingSeedMatches() {
        DrawCanvas screen = Host.engine(Host.app()).screen;
        MixData board = tracks(new MixData());
        Host.put("/911", SaveFixtures.mixes(0x1234, 0x1234, "AB", "XYZ"));
        assertEquals(2, board.readTracks(screen, 911));
        RecordBuffer second = board.tracks[1];
        assertEquals(4, second.nameLength);
        assertEquals("XYZ", new String(second.nameBytes, 0, 3));
        assertEquals(0, second.nameBytes[3]);
        assertArrayEquals(new byte[] {1, 2, 3, 24}, second.deckSlots);
        assertEquals(3, second.offset);
        assertEquals(71, second.size);
        assertEquals(401, second.score);
        assertArrayEquals(new byte[] {90, 80, 70, 60}, second.tagBytes);

        // A trailer that differs from the seed makes the record invalid.
        Host.put("/911", SaveFixtures.mixes(0x1234, 0x1235, "AB"));
        assertEquals(-1, board.readTracks(screen, 911));
        assertEquals(0, board.count);
        // No record at all.
        SaveFixtures.drop("/911");
        assertEquals(-1, board.readTracks(screen, 911));
    }

    @Test
    public void careerRecordLoadsOnlyWhenItsTrailingSeedMatches() {
        DrawCanvas screen = Host.engine(Host.app()).screen;
        MixData board = new MixData();
        PackedRecord[] venues = venues();
        Host.put("/913", career(0x4321, 0x4321));
        assertTrue(board.readSaved(screen, venues));
        assertEquals("DJX", new String(board.levels, 0, 3));
        assertEquals(123456, board.funds);          // money
        assertEquals(654321, board.totalEarned);         // total earnings
        assertEquals(4, board.mode);                // career level
        assertEquals(8, board.startLevel);
        assertEquals(3, board.unlockedCount);
        assertEquals(1, board.marker);
        assertEquals(7, board.allowedMask);
        assertEquals(11, board.order[11]);
        assertEquals(6, board.rules[6]);
        assertEquals(10, venues[10].kind);
        assertEquals(15, venues[10].codes[5]);
        assertEquals(-3, venues[10].rank);
        assertArrayEquals(new byte[] {2, 0, 1, 0}, board.entryCounts);
        assertEquals(9, board.entries[0][1]);
        assertEquals(1, board.flags[0][0]);
        assertEquals(24, board.entries[2][0]);

        // A trailer that differs from the seed makes the record invalid, so a new career starts.
        Host.put("/913", career(0x4321, 0x4322));
        assertFalse(board.readSaved(screen, venues()));
        // No record at all.
        SaveFixtures.drop("/913");
        assertFalse(board.readSaved(screen, venues()));
    }

    /** The 40 mix slots, as initGame makes them past the guard. */
    static MixData tracks(MixData board) {
        for (int i = 0; i < 40; i++) board.tracks[i] = new RecordBuffer();
        return board;
    }

    static PackedRecord[] venues() {
        PackedRecord[] venues = new PackedRecord[11];
        for (int i = 0; i < 11; i++) venues[i] = new PackedRecord();
        return venues;
    }

    static byte[] career(int seed, int trailer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SaveFixtures.write16(out, seed);
        byte[] name = new byte[13];
        name[0] = 'D'; name[1] = 'J'; name[2] = 'X';
        out.write(name, 0, 13);
        SaveFixtures.write32(out, 123456);
        SaveFixtures.write32(out, 654321);
        out.write(4); out.write(8); out.write(3); out.write(1); out.write(7);
        for (int i = 0; i < 12; i++) out.write(i);                  // set-list order
        for (int i = 0; i < 7; i++) out.write(i);                   // upgrades
        for (int v = 0; v < 11; v++) {                              // venues, 14 bytes each
            out.write(v); out.write(1); out.write(2); out.write(3);
            for (int c = 0; c < 6; c++) out.write(10 + c);
            out.write(20); out.write(21); out.write(22); out.write(-3);
        }
        out.write(2); out.write(5); out.write(1); out.write(9); out.write(0); // deck 0: two samples
        out.write(0);                                                       // deck 1: none
        out.write(1); out.write(24); out.write(1);                          // deck 2: one
        out.write(0);                                                       // deck 3: none
        SaveFixtures.write16(out, trailer);
        return out.toByteArray();
    }
}
