package com;

import java.io.ByteArrayOutputStream;

/** Data that the save, career, language and sound tests make. */
final class SaveFixtures {

    /** An archive file holding one entry at offset 0: its int32 length, then the payload. */
    static byte[] entry(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write32(out, payload.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /** Deletes the record store name. */
    static void drop(String name) {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A mix record (slots 911/912): seed, count, the mixes, then trailer. */
    static byte[] mixes(int seed, int trailer, String... names) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write16(out, seed);
        out.write(names.length);
        for (int m = 0; m < names.length; m++) {
            out.write(names[m].length() + 1);
            for (char c : names[m].toCharArray()) out.write(c);
            out.write(0);
            out.write(m); out.write(m + 1); out.write(m + 2); out.write(24); // deck samples
            out.write(3);                                                  // tempo index
            write32(out, 70 + m);                                          // rating
            write32(out, 400 + m);
            out.write(90); out.write(80); out.write(70); out.write(60);    // deck ratings
        }
        write16(out, trailer);
        return out.toByteArray();
    }

    static void write16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    static void write32(ByteArrayOutputStream out, int v) {
        write16(out, v);
        write16(out, v >> 16);
    }


}
