package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import org.junit.Test;

/**
 * Job 8, the guided tutorial on the hub: section (params[3]) and stage (params[4]) move on as
 * FIRE ends the dialog pages, and the game writes the changes to the header (slot 909).
 */
public class TutorialTest {
    private static final int DIALOG = 58;
    private final main app = Host.app();
    private GameEngine engine;
    private Item dialog;

    /** The hub in section 1 at stage, with the tutorial's dialog item (text -2) as its focused row. */
    private void hub(int stage) {
        byte[] header = new byte[52];
        header[3 * 4] = 1;
        header[4 * 4] = (byte) stage;
        Host.put("/909", header);
        engine = Frames.engine(app, Frames.layout(new byte[0][]));
        Host.put("/909", new byte[52]);
        MixCareer.strings();
        app.running = true;
        Frames.show(app, app.canvas);
        engine.state.play(8);
        engine.update(40);
        engine.state.focusIndex = DIALOG; // the hub list always has a focused row
        dialog = engine.state.items[DIALOG];
        dialog.resourceId = -2;
    }

    /** One frame, with FIRE pressed or not, and the dialog item's per-item update in it. */
    private void frame(boolean fire) {
        if (fire) {
            Frames.press(app, -5);
            Frames.release(app, -5);
        }
        engine.update(40);
        engine.handleEvent(8, DIALOG, 1);
    }

    private int stage() {
        return (Integer) Host.field(engine, "tutorialStage");
    }

    private static int word(int k) {
        byte[] header = Host.get("/909");
        return header[4 * k] & 255 | (header[4 * k + 1] & 255) << 8;
    }

    @Test
    public void fireTurnsTheDialogPagesAndTheLastPageMovesToTheNextStage() {
        hub(1);
        dialog.flags = 4; // the dialog shows: pages 472 and 473 begin
        frame(false);
        assertEquals(0, dialog.flags & 4);
        frame(false);
        assertEquals("a frame without FIRE keeps the page", 1, stage());
        frame(true);
        assertEquals("one page left", 1, stage());
        frame(true);
        assertEquals("the DJ-name stage", 2, stage());
    }

    @Test
    public void aPageTallerThanFourLinesScrollsOnFireAndTurnsOnTheNext() {
        hub(1);
        String page = main.strings[472 - 139];
        main.strings[472 - 139] = "472 472 472 472 472 472 472 472 472 472 472 472 472 472 472 472 472 472 472 472";
        main.loadStrings(472 - 139, 1); // the page is wrapped anew
        try {
            dialog.flags = 4;
            frame(false);
            frame(true);
            assertEquals("scrolled", 472, Host.field(engine, "dialogStep"));
            frame(true);
            assertEquals("turned", 473, Host.field(engine, "dialogStep"));
            frame(true);
            assertEquals(2, stage());
        } finally {
            main.strings[472 - 139] = page;
        }
    }

    @Test
    public void theLastHubStageIsWrittenToTheHeaderAndLeavingForTheMixerStartsSection2() {
        hub(6);
        frame(false);
        assertEquals(6, stage());
        frame(true);
        assertEquals(7, stage());
        assertEquals(7, engine.params[4]);
        assertEquals(1, word(3));
        assertEquals(7, word(4));
        assertEquals("the dialog hides", 4, dialog.flags & 4);
        // leaving the hub for the mixer
        engine.state.play(11);
        engine.update(40);
        assertEquals(11, engine.state.frameIndex);
        assertEquals(2, engine.tutorialSection);
        assertEquals(0, stage());
        assertEquals(2, word(3));
        assertEquals(0, word(4));
    }
}
