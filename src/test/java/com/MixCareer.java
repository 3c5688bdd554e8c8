package com;

import com.ea.simsdj.main;
import java.io.InputStream;

/**
 * Game data a test makes: an index (init.dat) whose only archive file holds the star levels (1073),
 * the gig positions (1074) and one sample part for every deck and sample (948..1047), a text-block
 * file with the two MIDI keywords, saved mixes (911) and a career save (913). It has no art: the
 * fonts and the avatar and dial images it names are in a file that does not exist, so nothing is
 * decoded and initGame runs to its end without reaching the protection layer.
 */
final class MixCareer {
    static final int NAMES = 4300 + 7050;
    /** Star level of every sample on every deck, [deck][sample]. */
    final int[][] stars = new int[4][25];
    /** Owned samples of each deck. */
    int[][] decks = {{}, {}, {}, {}};
    int money;
    int earnings;
    int level;
    int setListLength = 6;
    final byte[] order = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    int setListCount;
    int unlockMarker;
    int allowedMask = 3;
    final byte[] upgrades = new byte[7];
    /** Per venue: kind (goal), required level, level gain, count, 6 card counts, 2 grouped, slot, flags. */
    final byte[][] venues = new byte[11][14];
    final java.util.Vector mixes = new java.util.Vector();
    final int[] header = new int[13];

    MixCareer() {
        for (int d = 0; d < 4; d++)
            for (int s = 0; s < 25; s++)
                stars[d][s] = 2;
        // the clubs as a new career copies them from the engine's templates
        int[][] clubs = {{0, 0, 0, 12}, {0, 0, 0, 6}, {8, 0, 1, 7, 15, 15}, {12, 1, 1, 11, 20, 10}, {25, 2, 1, 17, 10, 20},
            {15, 3, 1, 20, 5, 5, 0, 5, 0, 20, 5}, {15, 3, 1, 12, 5, 5, 0, 20, 0, 5, 5}, {30, 5, 1, 19, 5, 5, 20, 5, 5, 5, 7, 3},
            {18, 5, 1, 18, 5, 5, 5, 5, 20, 5, 7, 3}, {22, 7, 1, 4, 10, 10, 10, 10, 10, 10, 15, 10},
            {26, 8, 1, 6, 10, 10, 10, 10, 10, 10, 20, 20}};
        for (int v = 0; v < 11; v++) {
            for (int k = 0; k < clubs[v].length; k++) venues[v][k] = (byte) clubs[v][k];
            venues[v][12] = 63;
        }
    }


    /** One frame of screen `frame` as the layout runs it: keys and timers, then its update event. */
    static void frame(GameEngine e, int frame, int ms) {
        e.update(ms);
        e.state.elapsedTicks = ms;
        e.handleEvent(frame, 0, 8);
    }

    /** Presses key `code` (as the canvas hands it on) for one frame of screen `frame`. */
    static void key(GameEngine e, int frame, int code) {
        e.setKey(code, true);
        frame(e, frame, 40);
        e.setKey(code, false);
    }

    /** Item i of the current layout, made a `kind` item showing resource `id`. */
    static Item item(GameEngine e, int i, int kind, int id) {
        Item item = e.state.items[i];
        item.kind = (byte) kind;
        item.resourceId = (short) id;
        item.flags = 0;
        if (e.state.itemCount <= i) e.state.itemCount = (byte) (i + 1);
        return item;
    }

    /** Adds a saved mix: name, the sample of each deck, tempo index, average, weighted score, ratings. */
    MixCareer mix(String name, int[] samples, int tempo, int average, int score, int[] ratings) {
        mixes.addElement(new Object[] {name, samples, new int[] {tempo, average, score}, ratings});
        return this;
    }

    /** The engine on app after initGame ran on this data. */
    GameEngine start(main app) {
        strings();
        Host.put("/init.dat", index());
        Host.put("/840", textBlock());
        Host.put("/841", archive());
        Host.put("/911", mixTable());
        Host.put("/913", save());
        byte[] h = new byte[52];
        for (int i = 0; i < 13; i++) RecordStream.writeInt(h, i * 4, header[i]);
        Host.put("/909", h);
        app.engine = new GameEngine();
        if (!app.engine.initGame(app)) throw new IllegalStateException("initGame failed");
        return app.engine;
    }

    /** The texts, read as main.loadResources reads them. */
    static void strings() {
        if (main.strings[0] != null) return;
        InputStream in = Host.class.getResourceAsStream("/text.txt");
        TextUtil.readLine(in);
        for (int i = 0; i < main.strings.length; i++) main.strings[i] = TextUtil.readLine(in);
    }

    private static void word(byte[] b, int entry, int value) {
        RecordStream.writeInt(b, entry * 4, value);
    }

    private byte[] index() {
        byte[] b = Host.resource("/init.dat");
        byte[] name = {'8', '4', '1', 0};
        System.arraycopy(name, 0, b, NAMES + 24, 4);
        word(b, 841, (35884 + 24) << 16); // file 1 is the record store "841"
        word(b, 915, 4 << 16); // keyword before the excluded notes
        word(b, 916, 10 << 16); // keyword before the minimum gap
        int[] offsets = archiveOffsets();
        word(b, 1073, offsets[0] << 16 | 1 << 8 | 1);
        word(b, 1074, offsets[1] << 16 | 1 << 8 | 1);
        for (int e = 948; e <= 1047; e++) word(b, e, offsets[2] << 16 | 1 << 8 | 1);
        // file 2 does not exist: fonts, animation scripts and the avatar and dial images stay blank
        for (int e = 921; e <= 937; e++) word(b, e, 2);
        word(b, 1048, 2);
        for (int e = 61; e <= 68; e++) word(b, e, 1 << 8 | 2);
        word(b, 115, 1 << 8 | 2);
        word(b, 116, 1 << 8 | 2);
        return b;
    }

    private static byte[] textBlock() {
        return new byte[] {0, 0, 0, 0, 'N', 'O', 'T', 'E', 'S', 0, 'G', 'A', 'P', 0};
    }

    private int[] archiveOffsets() {
        return new int[] {0, 104, 104 + 228};
    }

    private byte[] archive() {
        byte[] midi = part();
        byte[] b = new byte[104 + 228 + 4 + midi.length];
        RecordStream.writeInt(b, 0, 100);
        for (int s = 0; s < 25; s++)
            for (int d = 0; d < 4; d++)
                b[4 + s * 4 + d] = (byte) stars[d][s];
        RecordStream.writeInt(b, 104, 224);
        for (int t = 0; t < 10; t++) RecordStream.writeInt(b, 108 + 8 * t, t); // the crowd's 10 places stand apart
        RecordStream.writeInt(b, 332, midi.length);
        System.arraycopy(midi, 0, b, 336, midi.length);
        return b;
    }

    /**
     * A sample part: a 3-track MIDI file, 100 ticks per quarter. Track 2 says note 61 is excluded and
     * notes closer than 100 ms to the last step are dropped. Track 3 plays note 60 at quarter 5 (short),
     * 61 at quarter 6, 60 from quarter 7 to 10 (held), 62 at quarter 12 and 64 at 12.2.
     */
    static byte[] part() {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        byte[] text = "NOTES1,61GAP100".getBytes();
        byte[] t2 = new byte[4 + text.length + 4];
        t2[0] = 0; t2[1] = (byte) 0xFF; t2[2] = 1; t2[3] = (byte) text.length;
        System.arraycopy(text, 0, t2, 4, text.length);
        t2[4 + text.length] = 0; t2[5 + text.length] = (byte) 0xFF; t2[6 + text.length] = 0x2F; t2[7 + text.length] = 0;
        int[][] notes = { // tick, status, note, velocity
            {500, 0x90, 60, 100}, {550, 0x80, 60, 0}, {600, 0x90, 61, 100}, {650, 0x80, 61, 0},
            {700, 0x90, 60, 100}, {1000, 0x80, 60, 0}, {1200, 0x90, 62, 100}, {1220, 0x90, 64, 100},
            {1250, 0x80, 64, 0}, {1250, 0x80, 62, 0}};
        java.io.ByteArrayOutputStream t3 = new java.io.ByteArrayOutputStream();
        int last = 0;
        for (int i = 0; i < notes.length; i++) {
            int delta = notes[i][0] - last;
            last = notes[i][0];
            if (delta >= 128) t3.write(0x80 | delta >> 7);
            t3.write(delta & 0x7F);
            t3.write(notes[i][1]);
            t3.write(notes[i][2]);
            t3.write(notes[i][3]);
        }
        t3.write(100); t3.write(0xFF); t3.write(0x2F); t3.write(0); // ends at quarter 13.5
        byte[] t1 = {0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, 0, (byte) 0xFF, 0x2F, 0};
        o.write('M'); o.write('T'); o.write('h'); o.write('d');
        o.write(0); o.write(0); o.write(0); o.write(6); o.write(0); o.write(1); o.write(0); o.write(3); o.write(0); o.write(100);
        chunk(o, t1);
        chunk(o, t2);
        chunk(o, t3.toByteArray());
        return o.toByteArray();
    }

    private static void chunk(java.io.ByteArrayOutputStream o, byte[] body) {
        o.write('M'); o.write('T'); o.write('r'); o.write('k');
        o.write(body.length >>> 24); o.write(body.length >>> 16); o.write(body.length >>> 8); o.write(body.length);
        o.write(body, 0, body.length);
    }

    private byte[] mixTable() {
        byte[] b = new byte[5 + 31 * mixes.size()];
        b[0] = 7; b[1] = 7;
        b[2] = (byte) mixes.size();
        int p = 3;
        for (int m = 0; m < mixes.size(); m++) {
            Object[] mix = (Object[]) mixes.elementAt(m);
            byte[] name = ((String) mix[0]).getBytes();
            b[p++] = (byte) (name.length + 1);
            System.arraycopy(name, 0, b, p, name.length);
            p += name.length + 1;
            int[] samples = (int[]) mix[1];
            for (int d = 0; d < 4; d++) b[p++] = (byte) samples[d];
            int[] values = (int[]) mix[2];
            b[p++] = (byte) values[0];
            p += RecordStream.writeInt(b, p, values[1]);
            p += RecordStream.writeInt(b, p, values[2]);
            int[] ratings = (int[]) mix[3];
            for (int d = 0; d < 4; d++) b[p++] = (byte) ratings[d];
        }
        b[p++] = 7; b[p++] = 7;
        byte[] out = new byte[p];
        System.arraycopy(b, 0, out, 0, p);
        return out;
    }

    private byte[] save() {
        byte[] b = new byte[413];
        b[0] = 5; b[1] = 5;
        byte[] name = "DJ".getBytes();
        System.arraycopy(name, 0, b, 2, name.length);
        int p = 15;
        p += RecordStream.writeInt(b, p, money);
        p += RecordStream.writeInt(b, p, earnings);
        b[p++] = (byte) level;
        b[p++] = (byte) setListLength;
        b[p++] = (byte) setListCount;
        b[p++] = (byte) unlockMarker;
        b[p++] = (byte) allowedMask;
        System.arraycopy(order, 0, b, p, 12);
        p += 12;
        System.arraycopy(upgrades, 0, b, p, 7);
        p += 7;
        for (int v = 0; v < 11; v++) {
            System.arraycopy(venues[v], 0, b, p, 14);
            p += 14;
        }
        for (int d = 0; d < 4; d++) {
            b[p++] = (byte) decks[d].length;
            for (int s = 0; s < decks[d].length; s++) {
                b[p++] = (byte) decks[d][s];
                b[p++] = 0;
            }
        }
        b[p++] = 5; b[p++] = 5;
        byte[] out = new byte[p];
        System.arraycopy(b, 0, out, 0, p);
        return out;
    }
}
