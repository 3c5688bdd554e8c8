package com;

import com.ea.simsdj.main;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

/**
 * Test host: runs MicroEmulator in this JVM (record stores in memory, the game's classes on the
 * system class loader) and builds the game's objects the way the game joins them.
 */
final class Host {
    private static boolean started;
    /** What stopped the last engine(app): the protection layer's first call. */
    static NullPointerException stop;

    /** Starts the emulator once; its own start of the MIDlet ends at the missing payload. */
    static synchronized void emulator() {
        if (started || org.microemu.MIDletBridge.getMicroEmulator() != null) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        try {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "com.ea.simsdj.main"});
        } catch (Throwable expected) {
        }
    }

    /** A MIDlet as the game uses it: the single instance that the engine and its readers share. */
    static main app() {
        emulator();
        main app = new main();
        main.instance = app;
        try {
            java.lang.reflect.Constructor<com.ea.simsdj.GameCanvas> made = com.ea.simsdj.GameCanvas.class.getDeclaredConstructor(main.class);
            made.setAccessible(true);
            app.canvas = made.newInstance(app);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        app.display = javax.microedition.lcdui.Display.getDisplay(app);
        return app;
    }

    /**
     * An engine on app whose initGame ran through init.dat, the text-block file and the saved
     * records up to the first call of the protection layer, which throws without the payload.
     */
    static GameEngine engine(main app) {
        return engine(app, resource("/init.dat"), resource("/840"));
    }

    /** As engine(app), on the given init.dat and text-block file 840. */
    static GameEngine engine(main app, byte[] initDat, byte[] file840) {
        put("/init.dat", initDat);
        put("/840", file840);
        stop = null;
        app.engine = new GameEngine();
        try {
            app.engine.initGame(app);
        } catch (NullPointerException stopped) {
            stop = stopped;
        }
        return app.engine;
    }

    /** True when the stack of t passed through cls.method. */
    static boolean through(Throwable t, String cls, String method) {
        for (StackTraceElement e : t.getStackTrace())
            if (e.getClassName().equals(cls) && e.getMethodName().equals(method)) return true;
        return false;
    }

    /** Replaces the record store name with one record holding data. */
    static void put(String name, byte[] data) {
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception absent) {
            }
            RecordStore rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The first record of store name, or null when there is no such store. */
    static byte[] get(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception absent) {
            return null;
        }
    }

    /** A private field of an engine object that a job's result lives in. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] resource(String name) {
        try {
            InputStream in = Host.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0;) out.write(b);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
