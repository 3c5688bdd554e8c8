package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import org.junit.Test;

/**
 * Job 3, the title screen (frame 5): its blinking text item 150 leaves for the main menu on any
 * key; job 4, the main menu (frame 6), whose keys, targets and click sounds come from the layout data.
 */
public class MenuTest {
    private final main app = Host.app();
    private GameEngine engine;

    @Test
    public void theTitleTextBlinksEveryHalfSecondAndAnyKeyOpensTheMainMenu() {
        // init.dat as Frames.engine has it, with the dancers' script table (1048) in archive 840:
        // six sequences that all show frame 0 and loop (-1)
        byte[] init = Host.resource("/init.dat");
        for (int entry = 921; entry <= 924; entry++) init[4 * entry] = 1;
        init[4 * 1048 + 2] = 4;
        byte[] archive = {0, 0, 0, 0, 18, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, -1};
        Host.put("/910", Frames.layout(new byte[0][]));
        engine = Host.engine(app, init, archive);
        assertTrue(Host.through(Host.stop, "com.MixData", "writeSaved"));
        app.running = true;
        Frames.show(app, app.canvas);
        // the blinking text (item 150, placed by the guarded layout) gets the frame's per-item updates
        Item text = engine.state.items[59];
        text.resourceId = 150;
        engine.state.play(5);
        engine.handleEvent(5, 59, 1); // still laying out: the blink clock restarts
        for (int k = 1; k <= 10; k++) {
            engine.update(100);
            engine.handleEvent(5, 59, 1);
            assertEquals(k * 100 + " ms", k >= 5 && k < 10 ? 4 : 0, text.flags & 4);
        }
        assertEquals(5, engine.state.frameIndex);
        Frames.press(app, 35);
        Frames.release(app, 35);
        engine.update(40);
        engine.handleEvent(5, 59, 1);
        engine.update(40);
        assertEquals(6, engine.state.frameIndex);
    }

    /**
     * Frame id whose header (flags 8) binds the key masks to the action bits 0x1, 0x2, 0x4 and
     * 0x8, then the items.
     */
    private static byte[] menu(int id, int fire, int back, int next, int previous, byte[]... items) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(items.length);
        out.write(new byte[] {0, (byte) id, 0, 8, 0}, 0, 5);
        for (int mask : new int[] {fire, back, next, previous, 0, 0, 0})
            for (int k = 0; k < 4; k++) out.write(mask >> 8 * k);
        for (int k = 0; k < 6; k++) out.write(-1);
        for (byte[] item : items) out.write(item, 0, item.length);
        return out.toByteArray();
    }

    /** An item of kind with no resource and an action block: action bits and target frame. */
    private static byte[] action(int kind, int bits, int target) {
        return new byte[] {(byte) kind, 16, -1, -1, 0, 16, (byte) bits, 0, (byte) target, 0, 0, 0, 0, 0};
    }

    /** The layout pass ends at the guarded positioning of the first item. */
    private static void guarded(Runnable pass) {
        try {
            pass.run();
            fail("no guarded call met");
        } catch (NullPointerException stopped) {
            assertEquals("checkChecksum19", LaunchTest.guardIn(stopped));
            assertTrue(Host.through(stopped, "com.SpriteLayout", "updatePosition"));
        }
    }

    private void key(int code) {
        Frames.press(app, code);
        Frames.release(app, code);
        guarded(() -> engine.update(40));
    }

    @Test
    public void theMenuKeysComeFromTheFrameDataAndATargetOpensAFrameThatGoesBackToTheMenu() {
        // Menu rows are positioned by the guarded SpriteLayout.updatePosition, which stops every
        // layout pass at its first item. The items that take keys before they are positioned are
        // those that are not list rows, so the menu's keys go to its select soft key (kind 1):
        // FIRE selects, DOWN and UP move between the two rows. Frame 19's back key (kind 2) is CLEAR.
        byte[][] frames = new byte[20][];
        frames[6] = menu(6, 16, 0, 2, 1, action(1, 0x0D, 19), Frames.item(3, 0, -1), Frames.item(3, 0, -1));
        frames[19] = menu(19, 0, 1 << 24, 0, 0, action(2, 0x02, -1));
        byte[] soundOn = new byte[52];
        soundOn[5 * 4] = 1;
        Host.put("/909", soundOn);
        engine = Frames.engine(app, Frames.layout(frames), SoundTest.MIDI);
        Host.put("/909", new byte[52]);
        engine.screen.entryTable[939] = engine.screen.entryTable[948]; // the back click's sound
        app.running = true;
        Frames.show(app, app.canvas);
        SpriteLayout menu = engine.state;
        guarded(() -> menu.play(6));
        assertEquals(6, menu.frameIndex);
        assertEquals("the first row has the focus", 1, menu.focusIndex);
        menu.layoutMode = 4; // what the pass sets once the items are placed
        key(-2);
        assertEquals("DOWN: next row", 2, menu.focusIndex);
        key(-1);
        assertEquals("UP: previous row", 1, menu.focusIndex);
        key(-5);
        assertEquals("FIRE: out to the target", 8, menu.layoutMode);
        assertEquals(19, menu.targetFrame);
        assertEquals("the menu is the way back", 6, menu.backTargets[19]);
        assertEquals("the menu sets no clicks", -1, click());
        guarded(() -> menu.layoutAll(19));
        assertEquals(19, menu.frameIndex);
        menu.layoutMode = 4;
        key(-5);
        assertEquals("FIRE is not bound here", 4, menu.layoutMode);
        key(-8);
        assertEquals(8, menu.layoutMode);
        assertEquals("back to the menu", 6, menu.targetFrame);
        assertEquals("frame 19 clicks: the back sound", 939, click());
    }

    /** The sound effect the player last took, or -1. */
    private int click() {
        return (Integer) Host.field(Host.field(engine.screen.gfx, "player"), "currentType");
    }
}
