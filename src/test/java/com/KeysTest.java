package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Keys: the phone's key codes become the engine's key masks (ScreenRenderer.init, DrawCanvas). */
public class KeysTest {
    private final main app = Host.app();
    private final GameEngine engine = Host.engine(app);

    private void running() {
        app.running = true;
        Frames.show(app, app.canvas);
    }

    @Test
    public void everyKeyReachesTheEngineAsItsMaskForOneFrame() {
        running();
        int[][] keys = {
            {48, 0x20}, {49, 0x40}, {50, 0x80}, {51, 0x100}, {52, 0x200},
            {53, 0x400}, {54, 0x800}, {55, 0x1000}, {56, 0x2000}, {57, 0x4000},
            {-1, 1}, {-2, 2}, {-4, 4}, {-3, 8}, {-5, 16},
            {-8, 1 << 24}, {42, 0x8000}, {35, 0x10000}, {100, 0}};
        for (int[] key : keys) {
            String name = "key " + key[0];
            Frames.press(app, key[0]);
            engine.update(40);
            assertEquals(name + " pressed", key[1], engine.screen.pressedKeys);
            assertEquals(name + " held", key[1], engine.screen.heldKeys);
            engine.update(40);
            assertEquals(name + " is a press for one frame only", 0, engine.screen.pressedKeys);
            assertEquals(name + " still held", key[1], engine.screen.heldKeys);
            Frames.release(app, key[0]);
            engine.update(40);
            assertEquals(name + " released", 0, engine.screen.heldKeys);
        }
        // the combined masks of the menus: FIRE or 5 confirm
        Frames.press(app, 53);
        engine.update(40);
        assertTrue(engine.screen.isPressed(1040));
        assertFalse(engine.screen.isPressed(8194));
        Frames.release(app, 53);
    }

    @Test
    public void directionsAnd2468RepeatAfter500msThenFaster() {
        running();
        // 40 ms frames as GameLoop runs them. The held time is checked before the frame's time is
        // added and the count restarts at 0 after a repeat, so the first repeat comes in the frame
        // at 520 ms and the next ones every 160 ms: the first frames past 500 and 125 ms.
        List<Integer> expected = Arrays.asList(0, 520, 680, 840, 1000);
        for (int key : new int[] {-1, -2, -3, -4, 50, 52, 54, 56}) {
            assertEquals("key " + key, expected, pressesWhileHeld(key, 1000));
        }
        for (int key : new int[] {-5, 53, 48, 42, -6}) {
            assertEquals("key " + key + " does not repeat", Arrays.asList(0), pressesWhileHeld(key, 1000));
        }
        // another key joining the held ones starts the delay again
        Frames.press(app, -2);
        engine.update(40);
        for (int t = 40; t <= 400; t += 40) engine.update(40);
        Frames.press(app, -5);
        engine.update(40);
        List<Integer> after = new ArrayList<Integer>();
        for (int t = 40; t <= 600; t += 40) {
            engine.update(40);
            if (engine.screen.isPressed(2)) after.add(t);
        }
        assertEquals(Arrays.asList(520), after);
        Frames.release(app, -2);
        Frames.release(app, -5);
        engine.update(40);
    }

    /** The times (ms after the press) of the frames in which key counts as pressed. */
    private List<Integer> pressesWhileHeld(int key, int ms) {
        List<Integer> times = new ArrayList<Integer>();
        Frames.press(app, key);
        engine.update(40);
        int mask = engine.screen.pressedKeys;
        assertTrue(mask != 0);
        times.add(0);
        for (int t = 40; t <= ms; t += 40) {
            engine.update(40);
            if ((engine.screen.pressedKeys & mask) != 0) times.add(t);
        }
        Frames.release(app, key);
        engine.update(40);
        return times;
    }

    @Test
    public void softKeysAreSwappedAndBottomCornerTapsActAsSoftKeys() {
        running();
        // physical left soft key (-6) arrives as the engine's 1<<26, the right one (-7) as 1<<25
        assertEquals(1 << 26, pressAndRelease(-6));
        assertEquals(1 << 25, pressAndRelease(-7));
        // taps below y 280: left 60 px as the left soft key, right 60 px as the right one
        assertEquals(1 << 26, tap(10, 300));
        assertEquals(1 << 26, tap(59, 281));
        assertEquals(1 << 25, tap(230, 300));
        assertEquals(1 << 25, tap(181, 281));
        assertEquals(0, tap(60, 300));
        assertEquals(0, tap(120, 300));
        assertEquals(0, tap(180, 300));
        assertEquals(0, tap(10, 200));
        assertEquals(0, tap(230, 280));
        // no input reaches the engine while the game is not running or is hidden
        app.running = false;
        assertEquals(0, pressAndRelease(-5));
        app.running = true;
        app.hidden = true;
        assertEquals(0, pressAndRelease(-5));
        app.hidden = false;
        assertEquals(16, pressAndRelease(-5));
    }

    /** The mask the engine saw pressed; asserts that the release cleared the same mask. */
    private int pressAndRelease(int key) {
        Frames.press(app, key);
        engine.update(40);
        int pressed = engine.screen.pressedKeys;
        Frames.release(app, key);
        engine.update(40);
        assertEquals("the release of key " + key + " clears what its press set", 0, engine.screen.heldKeys);
        return pressed;
    }

    private int tap(int x, int y) {
        Frames.touch(app, x, y, true);
        engine.update(40);
        int pressed = engine.screen.pressedKeys;
        Frames.touch(app, x, y, false);
        engine.update(40);
        assertEquals(0, engine.screen.heldKeys);
        return pressed;
    }
}
