package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import java.lang.reflect.Field;
import org.junit.Test;

/**
 * Jobs 17 and 9: the 3-character multi-tap name entry (GameEngine.processKeys(int)), as frame 24
 * (name a mix) and the tutorial's DJ-name stage drive it.
 */
public class NameEntryTest {
    private static final int FIELD = 57, KEYS = 58, OK = 59;
    private final main app = Host.app();
    private GameEngine engine;

    /**
     * Frame 24 laid out with no items of its own (its items are positioned by the guarded
     * SpriteLayout.updatePosition); its three items get the events the layout gives them: the
     * field (flags 1) is loaded, and every frame the key item (text 453) and the confirm soft key
     * (kind 1) are updated.
     */
    private void mixName() {
        engine = Frames.engine(app, Frames.layout(new byte[0][]));
        app.running = true;
        Frames.show(app, app.canvas);
        engine.state.play(24);
        engine.update(40);
        engine.update(40);
        assertEquals(24, engine.state.frameIndex);
        Item field = engine.state.items[FIELD];
        field.flags = 1;
        field.posX = 60;
        field.posY = 150;
        field.fromX = 160;
        field.fromY = 170;
        engine.handleEvent(24, FIELD, 256);
        engine.state.items[KEYS].resourceId = 453;
        engine.state.items[OK].kind = 1;
    }

    /** One frame: the engine's update, then the per-item updates its layout pass would give. */
    private void frame(int ms) {
        engine.update(ms);
        if (engine.state.frameIndex == 24) {
            engine.handleEvent(24, KEYS, 1);
            engine.handleEvent(24, OK, 1);
        } else {
            engine.handleEvent(engine.state.frameIndex, KEYS, 1);
        }
    }

    private void idle(int ms) {
        for (int t = 0; t < ms; t += 40) frame(40);
    }

    /** Each character is one press and release of a key; '<' LEFT, '>' RIGHT, 'v' DOWN, '^' UP, 'c' CLEAR. */
    private void keys(String presses) {
        for (char c : presses.toCharArray()) {
            int code = c == '<' ? -3 : c == '>' ? -4 : c == 'v' ? -2 : c == '^' ? -1 : c == 'c' ? -8 : c;
            Frames.press(app, code);
            Frames.release(app, code);
            frame(40);
        }
    }

    private String text() {
        try {
            Field f = GameEngine.class.getDeclaredField("nameBuffer");
            f.setAccessible(true);
            byte[] b = (byte[]) f.get(engine);
            int n = 0;
            while (n < b.length && b[n] != 0) n++;
            return new String(b, 0, n);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String typed(String presses) {
        mixName();
        keys(presses);
        idle(2000);
        return text();
    }

    @Test
    public void aMixNameTypedByMultiTapShowsTheConfirmKey() {
        mixName();
        frame(40);
        Item ok = engine.state.items[OK];
        assertEquals("no confirm key for an empty name", 4, ok.flags & 4);
        keys("7777444");
        assertEquals("SI", text());
        keys("6");
        assertEquals("the pending letter shows", "SIM", text());
        idle(2000);
        keys("6");
        assertEquals("the field holds three characters", "SIM", text());
        assertEquals(0, ok.flags & 4);
        assertEquals("the confirm key leads to the mix library", 16, ok.transitionTarget);
    }

    @Test
    public void aRepeatedKeyCyclesItsLettersThenItsDigitAndAPauseOrAnotherKeyCommits() {
        assertEquals("2", typed("2222"));
        assertEquals("A", typed("22222"));
        assertEquals("S", typed("7777"));
        assertEquals("another key commits", "AD", typed("23"));
        assertEquals("0 and 1 commit at once", "001", typed("001"));
        assertEquals("# is a space", "A D", typed("2#3"));
        // the 2 s count restarts with each press
        mixName();
        keys("2");
        idle(1880);
        keys("2");
        idle(1880);
        keys("2");
        assertEquals("C", text());
        idle(2000);
        keys("2");
        assertEquals("CA", text());
        // * steps the mode 0-3 (shown as the key item's value); mode 3 commits letters at once,
        // so RIGHT right after a letter adds a space there instead of committing the letter
        assertEquals("A", typed("2>"));
        mixName();
        Item mode = engine.state.items[KEYS];
        keys("**");
        assertEquals(2, mode.valueIndex);
        keys("*");
        assertEquals(3, mode.valueIndex);
        keys("2>");
        assertEquals("A ", text());
        keys("*");
        assertEquals(0, mode.valueIndex);
    }

    @Test
    public void theCursorKeysMoveInsertAndDelete() {
        mixName();
        keys("234");
        idle(2000);
        assertEquals("ADG", text());
        keys("c");
        assertEquals("CLEAR deletes left of the cursor", "AD", text());
        keys("<");
        assertEquals("so does LEFT", "A", text());
        keys(">");
        assertEquals("RIGHT at the end adds a space", "A ", text());
        keys("^");
        assertEquals("but not a second one", "A ", text());
        keys("vv0");
        assertEquals("DOWN moves left; a key there inserts", "0A ", text());
        keys("<");
        assertEquals("A ", text());
    }

    @Test
    public void theTutorialsDjNameStageTakesTheSameKeysAndTheLeftSoftKeySavesTheTrimmedName() {
        // tutorial section 1, stage 2, on the hub; the dialog item (text -2) takes the keys
        byte[] header = new byte[52];
        header[3 * 4] = 1;
        header[4 * 4] = 2;
        Host.put("/909", header);
        engine = Frames.engine(app, Frames.layout(new byte[0][]));
        Host.put("/909", new byte[52]);
        app.running = true;
        Frames.show(app, app.canvas);
        engine.state.play(8);
        engine.state.focusIndex = KEYS; // the hub list always has a focused row
        engine.state.items[KEYS].variableValue = 5;
        engine.update(40);
        engine.update(40);
        assertEquals(8, engine.state.frameIndex);
        assertEquals("the tutorial follows the focused row's record", 5, engine.params[10]);
        engine.state.items[KEYS].resourceId = -2;
        // The physical left soft key confirms, and a confirm saves the name through the guarded
        // MixData.writeSaved, which would throw here; with no name yet it does nothing.
        Frames.press(app, -6);
        Frames.release(app, -6);
        frame(40);
        keys("35");
        idle(2000);
        assertEquals("DJ", text());
        // the right soft key does not confirm (no save either)
        Frames.press(app, -7);
        Frames.release(app, -7);
        frame(40);
        assertEquals("DJ", text());
        assertEquals(1, engine.tutorialSection);
        keys("#");
        assertEquals("DJ ", text());
        MixData board = (MixData) Host.field(engine, "career");
        java.util.Arrays.fill(board.levels, (byte) 'X');
        Frames.press(app, -6);
        Frames.release(app, -6);
        try {
            frame(40);
            fail("the name was saved");
        } catch (NullPointerException stop) {
            assertTrue(Host.through(stop, "com.MixData", "writeSaved"));
        }
        assertArrayEquals("the trimmed name", IntroTest.bytes('D', 'J', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), board.levels);
    }
}
