package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import org.junit.Test;

/**
 * Job 11, the career hub (frame 8) with its hidden code 1-3-9-7, and job 27, the debug menu
 * (frame 29) it opens; on a layout whose frames have no items.
 */
public class HubTest {
    private final main app = Host.app();
    private final GameEngine engine = Frames.engine(app, Frames.layout(new byte[0][]));

    private void hub() {
        app.running = true;
        Frames.show(app, app.canvas);
        Frames.go(engine, 8);
    }


    /** Types the digits on the hub, one frame each; returns the frame shown afterwards. */
    private int type(String digits) {
        for (char c : digits.toCharArray()) {
            Frames.press(app, c);
            Frames.release(app, c);
            engine.update(40);
            engine.update(40);
        }
        return engine.state.frameIndex;
    }

    @Test
    public void typing1397OnTheHubOpensTheDebugMenuWhoseHotkeyItemEnablesTheCheatKeys() {
        hub();
        assertEquals(8, type("139"));
        assertEquals(29, type("7"));
        // debug item 459: the cheat hotkeys (keys 1 to 9 in the mixer and the performance)
        assertEquals(0, engine.cheatKeyMask);
        Item row = engine.state.items[59];
        row.kind = 3;
        row.resourceId = 459;
        engine.handleEvent(29, 59, 64);
        assertEquals(0x7FC0, engine.cheatKeyMask);
    }

    @Test
    public void aWrongKeyOrLeavingTheHubStartsTheCodeAgain() {
        hub();
        assertEquals("a wrong key", 8, type("13957"));
        assertEquals("the wrong key is not the start of a new try", 8, type("131397"));
        assertEquals(8, type("11397"));
        // frames without a press do not break it
        type("13");
        engine.update(40);
        engine.update(40);
        assertEquals(29, type("97"));
        // leaving the hub forgets the keys typed so far
        Frames.go(engine, 6);
        Frames.go(engine, 8);
        type("13");
        Frames.go(engine, 6);
        Frames.go(engine, 8);
        assertEquals(8, type("97"));
        assertEquals(29, type("1397"));
        // the code works in the tutorial as well (hub stage 7)
        byte[] header = new byte[52];
        header[3 * 4] = 1;
        header[4 * 4] = 7;
        Host.put("/909", header);
        GameEngine tutorial = Frames.engine(app, Frames.layout(new byte[0][]));
        Host.put("/909", new byte[52]);
        app.engine = tutorial;
        assertEquals(1, tutorial.tutorialSection);
        tutorial.state.play(8);
        tutorial.update(40);
        tutorial.update(40);
        for (char c : "1397".toCharArray()) {
            Frames.press(app, c);
            Frames.release(app, c);
            tutorial.update(40);
        }
        tutorial.update(40);
        assertEquals(29, tutorial.state.frameIndex);
    }

    @Test
    public void venuesAboveTheCareerLevelOrClosedShowWhyOnTheirRow() {
        hub();
        // a new career: level 0; the venue templates open records 0-2 and ask levels 1-8 of 3-10
        Item row = engine.state.items[59];
        for (int record = 0; record < 11; record++) {
            assertEquals("record " + record, record < 3 ? 300 : 165, rowText(row, record));
        }
        engine.venues[0].rank |= 2;
        engine.venues[10].rank |= 2;
        assertEquals("closed", 164, rowText(row, 0));
        assertEquals("the level is told first", 165, rowText(row, 10));
        // the select soft key (kind 1) shows only while the focused venue can be entered
        Item select = engine.state.items[58];
        select.kind = 1;
        select.resourceId = 301;
        int[][] focus = {{0, 4}, {10, 4}, {5, 4}, {1, 0}};
        for (int[] f : focus) {
            engine.params[10] = f[0];
            engine.handleEvent(8, 58, 1);
            assertEquals("record " + f[0], f[1], select.flags & 4);
        }
    }

    /** The text id the hub gives a list row for record when it is loaded. */
    private int rowText(Item row, int record) {
        row.kind = 3;
        row.resourceId = 300;
        row.variableValue = record;
        engine.handleEvent(8, 59, 256);
        return row.resourceId;
    }
}
