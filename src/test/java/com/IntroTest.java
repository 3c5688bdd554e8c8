/*
 * Exercises the intro's song building end to end. start patches a copy of init.dat so each of the
 * four part ids points into a built archive, stores a header and a layout, and runs initGame until
 * it stops at checkChecksum0. The tests then play frame 4 and split the merged MIDI file in
 * screen.streamBuffer with tracks. part builds the input files, and noteTrackOut gives the
 * expected output.
 */
package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * Job 3, the intro: frame 4's enter sets every deck to variant 10 and buildMidi merges the four
 * MIDI parts 958, 983, 1008 and 1033 (from record stores) into one song for the player.
 */
public class IntroTest {
    /**
     * Resource ids of the deck parts in deck order; start uses 4 times each id as its offset into
     * init.dat.
     */
    static final int[] PARTS = {958, 983, 1008, 1033};

    @Test
    public void theIntroMergesTheFourDeckPartsIntoOneSongAndQueuesIt() {
        GameEngine engine = start(new byte[][] {part(60, 3), part(62, 3), part(64, 3), part(65, 3)});
        engine.state.play(4);
        assertEquals(4, engine.state.frameIndex);
        // Five tracks: the tempo map plus one note track for each of the four decks.
        List<byte[]> tracks = tracks(engine.screen.streamBuffer, 5);
        // Only part(60, ...) carries tempoMap(0), so this shows the map came from deck 0.
        assertArrayEquals("the tempo map of the first part", tempoMap(0), tracks.get(0));
        int[] notes = {60, 62, 64, 65};
        for (int deck = 0; deck < 4; deck++)
            assertStartsWith("deck " + deck, noteTrackOut(notes[deck]), tracks.get(deck + 1));
        assertEquals("the song waits for the loop to start it", 2, engine.screen.gfx.mediaState);
    }

    @Test
    public void partsWithoutExactlyThreeTracksAreLeftOut() {
        // Deck 0 has two tracks and is dropped, leaving four tracks and deck 1's tempoMap(1).
        GameEngine engine = start(new byte[][] {part(60, 2), part(62, 3), part(64, 3), part(65, 3)});
        engine.state.play(4);
        List<byte[]> tracks = tracks(engine.screen.streamBuffer, 4);
        assertArrayEquals("the tempo map comes from the first part that is used", tempoMap(1), tracks.get(0));
        assertStartsWith("deck 1", noteTrackOut(62), tracks.get(1));
        assertStartsWith("deck 3", noteTrackOut(65), tracks.get(3));

        engine = start(new byte[][] {part(60, 2), part(62, 4), part(64, 1), part(65, 2)});
        engine.state.play(4);
        // Byte 11 is the low byte of the header's track count, as tracks reads it.
        assertEquals("only the tempo-map slot is counted", 1, engine.screen.streamBuffer[11]);
        assertEquals("nothing to play", 0, engine.screen.gfx.mediaState);
    }

    /** A fresh engine on init.dat with the four parts in archive 840, a header with sound on and frames 4 and 30. */
    static GameEngine start(byte[][] parts) {
        main app = Host.app();
        byte[] init = Host.resource("/init.dat");
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        for (int deck = 0; deck < 4; deck++) {
            int offset = archive.size();
            // The part's byte offset sits in the upper 16 bits; after a 100-byte deck 0, deck 1's
            // offset is 104, counting the length prefix.
            le(init, 4 * PARTS[deck], offset << 16 | 1 << 8); // archive 840, one entry
            // Each part is prefixed by its length in four little-endian bytes, of which only the
            // low two are written.
            archive.write(parts[deck].length);
            archive.write(parts[deck].length >> 8);
            archive.write(0);
            archive.write(0);
            archive.write(parts[deck], 0, parts[deck].length);
        }
        byte[] header = new byte[52];
        header[5 * 4] = 1;
        Host.put("/909", header);
        Host.put("/910", layout(new byte[] {0, 0, 4, 0, 0}));
        Host.engine(app, init, archive.toByteArray());
        assertNotNull("initGame ran into the protection layer", Host.stop);
        assertEquals("checkChecksum0", LaunchTest.guardIn(Host.stop));
        return app.engine;
    }

    /** Slot 910: 31 (offset, length) pairs, then the given frame records (byte 2 is the frame) and record 30. */
    static byte[] layout(byte[]... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] table = new byte[124];
        // Reserves the 124-byte table (31 four-byte entries) so out.size() counts offsets from the
        // start of the slot.
        out.write(table, 0, 124);
        byte[][] records = new byte[31][];
        for (byte[] frame : frames) records[frame[2]] = frame;
        records[30] = new byte[] {0, 0, 30, 0, 0};
        for (int k = 0; k < 31; k++) {
            // Entry = offset | length << 16; a missing record gets length 0 at the current offset.
            // A 5-byte record at 124 gives 124 | 5 << 16.
            le(table, 4 * k, out.size() | (records[k] == null ? 0 : records[k].length) << 16);
            if (records[k] != null) out.write(records[k], 0, records[k].length);
        }
        byte[] data = out.toByteArray();
        // The table was written as zeros before it was filled, so the finished entries are copied
        // over the front.
        System.arraycopy(table, 0, data, 0, 124);
        return data;
    }

    /** A part: division 200; tempo map, an empty track and a note track (only the first trackCount). */
    static byte[] part(int note, int trackCount) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header chunk with trackCount in byte 11 and division 200 in bytes 12 and 13.
        out.write(bytes(0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 1, 0, trackCount, 0, 200), 0, 14);
        // Chunk order is tempo map, empty track, note track, empty track; a three-track part stops
        // after its note track.
        byte[][] chunks = {tempoMap(note == 60 ? 0 : 1), bytes(0, 0xFF, 0x2F, 0), noteTrackIn(note), bytes(0, 0xFF, 0x2F, 0)};
        for (int t = 0; t < trackCount; t++) {
            byte[] chunk = chunk(chunks[t]);
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    static byte[] tempoMap(int which) {
        return which == 0 ? bytes(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xFF, 0x2F, 0)
                : bytes(0, 0xFF, 0x51, 3, 0x06, 0x1A, 0x80, 0, 0xFF, 0x2F, 0);
    }

    /** Set Tempo 500000, note on at 0, note off 400 ticks later, end of track. */
    static byte[] noteTrackIn(int note) {
        // The delta 0x83 0x10 is a variable-length number: 3 * 128 + 16 = 400 ticks.
        return bytes(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0x90, note, 100, 0x83, 0x10, 0x80, note, 0, 0, 0xFF, 0x2F, 0);
    }

    /** The same at division 100, at the intro tempo (115 bpm = 521739 us) and full velocity. */
    static byte[] noteTrackOut(int note) {
        // 0x81 0x48 = 128 + 72 = 200 ticks, the same two beats at half the division. There is no
        // end-of-track here, so it is compared as a prefix.
        return bytes(0, 0xFF, 0x51, 3, 0x07, 0xF6, 0x0B, 0, 0x90, note, 127, 0x81, 0x48, 0x80, note, 0);
    }

    /** Checks the format-1 header at division 100 and returns the bodies of its tracks. */
    static List<byte[]> tracks(byte[] midi, int count) {
        assertArrayEquals(bytes(0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 1, 0, count, 0, 100), Arrays.copyOf(midi, 14));
        List<byte[]> bodies = new ArrayList<byte[]>();
        for (int at = 14, t = 0; t < count; t++) {
            assertArrayEquals("MTrk", bytes(0x4D, 0x54, 0x72, 0x6B), Arrays.copyOfRange(midi, at, at + 4));
            // Chunk lengths are four bytes, big-endian; & 255 undoes the sign of negative bytes.
            int length = (midi[at + 4] & 255) << 24 | (midi[at + 5] & 255) << 16 | (midi[at + 6] & 255) << 8 | midi[at + 7] & 255;
            bodies.add(Arrays.copyOfRange(midi, at + 8, at + 8 + length));
            at += 8 + length;
        }
        return bodies;
    }

    static void assertStartsWith(String what, byte[] expected, byte[] actual) {
        // Checked first because Arrays.copyOf pads a short array with zeros, which could match
        // trailing zeros in expected.
        assertTrue(what + " too short", actual.length >= expected.length);
        assertArrayEquals(what, expected, Arrays.copyOf(actual, expected.length));
    }

    static byte[] chunk(byte[] body) {
        byte[] out = new byte[8 + body.length];
        // The length goes in the last two bytes only; a 20-byte body gives 0, 0, 0, 20.
        System.arraycopy(bytes(0x4D, 0x54, 0x72, 0x6B, 0, 0, body.length >> 8, body.length), 0, out, 0, 8);
        System.arraycopy(body, 0, out, 8, body.length);
        return out;
    }

    static void le(byte[] data, int at, int value) {
        for (int k = 0; k < 4; k++) data[at + k] = (byte) (value >> 8 * k);
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int k = 0; k < values.length; k++) out[k] = (byte) values[k];
        return out;
    }
}
