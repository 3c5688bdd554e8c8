package com;

import com.ea.simsdj.main;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Data for the key, pause, hub and name-entry tests: a layout (slot 910) of frames whose records
 * the tests write, and an engine started on it.
 */
final class Frames {
    /**
     * An engine on app whose initGame read this layout. The index is the shipped init.dat with
     * the font entries 921-924 moved to archive file 841, which does not exist, so the fonts are
     * not loaded and initGame goes on to the tempo tables, the hub code and the venue templates;
     * it stops at the first save of a new career (MixData.writeSaved, guarded).
     */
    static GameEngine engine(main app, byte[] layout) {
        return engine(app, layout, null);
    }

    /** As engine(app, layout), with part as every one of the 100 sample parts (948-1047). */
    static GameEngine engine(main app, byte[] layout, byte[] part) {
        byte[] init = Host.resource("/init.dat");
        for (int entry = 921; entry <= 924; entry++) init[4 * entry] = 1;
        byte[] archive = Host.resource("/840");
        if (part != null) {
            // archive file 840 keeps its empty string at 0 and holds the part at offset 4
            for (int entry = 948; entry <= 1047; entry++) init[4 * entry + 2] = 4;
            archive = new byte[8 + part.length];
            archive[4] = (byte) part.length;
            archive[5] = (byte) (part.length >> 8);
            System.arraycopy(part, 0, archive, 8, part.length);
        }
        Host.put("/910", layout);
        Host.engine(app, init, archive);
        if (Host.stop == null) throw new AssertionError("initGame passed the protection layer");
        if (!"checkChecksum0".equals(LaunchTest.guardIn(Host.stop)) || !Host.through(Host.stop, "com.MixData", "writeSaved"))
            throw new AssertionError(Host.stop);
        return app.engine;
    }

    /**
     * A sample part as the mixer reads it: a MIDI file of exactly three tracks (tempo map, a track
     * for the part's text event, here none, and one note of a quarter).
     */
    static byte[] part() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 3, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, -1, 0x51, 3, 7, -95, 32, 0, -1, 47, 0,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, -1, 47, 0,
            'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, -112, 60, 64, 96, -128, 60, 0, 0, -1, 47, 0};
    }

    /**
     * Slot 910 with a record for every frame 0-30: records[f] when given, else a frame f with no
     * items. Record 30 (the shared defaults) names no scroll-arrow image, so lists get none.
     */
    static byte[] layout(byte[][] records) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] table = new byte[124];
        for (int f = 0; f < 31; f++) {
            byte[] r = f < records.length && records[f] != null ? records[f] : frame(f);
            if (f == 30) r = defaults();
            int offset = 124 + body.size();
            table[4 * f] = (byte) offset;
            table[4 * f + 1] = (byte) (offset >> 8);
            table[4 * f + 2] = (byte) r.length;
            table[4 * f + 3] = (byte) (r.length >> 8);
            body.write(r, 0, r.length);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(table, 0, 124);
        byte[] b = body.toByteArray();
        all.write(b, 0, b.length);
        return all.toByteArray();
    }

    /** A frame record: item count, no style groups, id, no target, no flags, then the items. */
    static byte[] frame(int id, byte[]... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(items.length);
        out.write(0);
        out.write(id);
        out.write(0);
        out.write(0);
        for (byte[] item : items) out.write(item, 0, item.length);
        return out.toByteArray();
    }

    /** An item record with no optional blocks: kind, flags, resource id (u16), anchor. */
    static byte[] item(int kind, int flags, int resource) {
        return new byte[] {(byte) kind, (byte) flags, (byte) resource, (byte) (resource >> 8), 0};
    }

    /** Record 30: the key-mask block (flags 8) with no masks and resource -1 for scrollArrowId, leftIconId and rightIconId. */
    private static byte[] defaults() {
        byte[] r = new byte[5 + 1 + 28 + 6];
        r[2] = 30;
        r[4] = 8;
        for (int i = 34; i < 40; i++) r[i] = -1;
        return r;
    }

    /**
     * Makes d the current screen, as the phone does (another application, a call, or the game).
     * The emulator hides and shows again a screen set current twice, so that is left out.
     */
    static void show(main app, Displayable d) {
        if (app.display.getCurrent() == d) return;
        app.display.setCurrent(d);
        flush(app);
    }

    /** A key press on the phone's keypad, delivered by the emulator to the current screen. */
    static void press(main app, int code) {
        display(app).keyPressed(code);
        flush(app);
    }

    static void release(main app, int code) {
        display(app).keyReleased(code);
        flush(app);
    }

    static void touch(main app, int x, int y, boolean down) {
        if (down) display(app).pointerPressed(x, y);
        else display(app).pointerReleased(x, y);
        flush(app);
    }

    private static DisplayAccess display(main app) {
        return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    /** Waits until the emulator has delivered every event queued so far. */
    static void flush(main app) {
        for (int round = 0; round < 2; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            app.display.callSerially(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            try {
                if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("emulator events stalled");
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens frame on engine and runs two frames, until its layout is done. */
    static void go(GameEngine engine, int frame) {
        engine.state.play(frame);
        engine.update(40);
        engine.update(40);
        org.junit.Assert.assertEquals(frame, engine.state.frameIndex);
        org.junit.Assert.assertEquals(4, engine.state.layoutMode);
    }
}
