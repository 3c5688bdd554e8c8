package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/**
 * Job 22, pause after an interruption ("press 5 to continue"), and the way back from the pause
 * menu (job 23), on a layout whose frames have no items and with sound off, so that the title
 * music runs as a silent timeline.
 */
public class PauseTest {
    private final main app = Host.app();
    private GameEngine engine;

    /** The intro (frame 4) starts the title music from the sample parts, if there are any. */
    private void intro(byte[] part) {
        intro(part, Frames.layout(new byte[0][]));
    }

    private void intro(byte[] part, byte[] layout) {
        main.waitingForKey = false;
        engine = Frames.engine(app, layout, part);
        app.running = true;
        app.hidden = false;
        Frames.show(app, app.canvas);
        Frames.go(engine, 4);
    }


    /** The career of the gig test goes, so that the other engines start a new one. */
    @After
    public void dropTheCareer() {
        for (String name : new String[] {"/841", "/909", "/911", "/913"})
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception absent) {
            }
    }

    /** Another screen takes the display (a call), then the game's canvas is shown again. */
    private void interrupt() {
        Frames.show(app, new Form("call"));
        Frames.show(app, app.canvas);
    }

    @Test
    public void aHiddenGameWaitsFor5ThenOpensThePauseMenuOverTheFrameItLeft() {
        intro(Frames.part());
        Frames.go(engine, 6);
        Frames.press(app, -2);
        interrupt();
        assertTrue(main.waitingForKey);
        assertTrue(app.hidden);
        // keys other than 5 neither end the wait nor reach the engine
        for (int key : new int[] {-5, -6, 49, 35}) {
            Frames.press(app, key);
            Frames.release(app, key);
        }
        assertTrue(main.waitingForKey);
        engine.update(40);
        assertEquals(6, engine.state.frameIndex);
        assertEquals(0, engine.screen.pressedKeys);
        Frames.press(app, 53);
        assertFalse(main.waitingForKey);
        assertFalse(app.hidden);
        engine.update(40);
        assertEquals("pause menu", 9, engine.state.frameIndex);
        assertEquals("its back target is the frame left", 6, engine.state.backTargets[9]);
        assertEquals("keys held before the call are dropped", 0, engine.screen.heldKeys);
        // resume: the back target -1 returns to the frame left
        engine.update(40);
        engine.state.play(-1);
        engine.update(40);
        assertEquals(6, engine.state.frameIndex);
    }

    @Test
    public void onlyRunningMusicAwayFromTheTitleAndPauseMenuOpensThePauseMenu() {
        // no sample parts, so no music: after 5 the game goes on where it was
        intro(null);
        Frames.go(engine, 6);
        interrupt();
        Frames.press(app, 53);
        engine.update(40);
        engine.update(40);
        assertEquals(6, engine.state.frameIndex);
        // on the intro the title music is rebuilt instead; it runs on into the menu
        intro(Frames.part());
        interrupt();
        Frames.press(app, 53);
        engine.update(40);
        engine.update(40);
        assertEquals(4, engine.state.frameIndex);
        Frames.go(engine, 6);
        interrupt();
        Frames.press(app, 53);
        engine.update(40);
        assertEquals(9, engine.state.frameIndex);
        // hidden on the pause menu itself: it is not opened over itself
        intro(Frames.part());
        Frames.go(engine, 9);
        interrupt();
        Frames.press(app, 53);
        engine.update(40);
        assertEquals("not laid out again", 4, engine.state.layoutMode);
        assertEquals("not opened with itself as the frame to go back to", 0, engine.state.backTargets[9]);
    }

    @Test
    public void musicPreparedWhileThePromptShowsStartsOnlyAfter5() {
        intro(null);
        interrupt();
        byte[] midi = Frames.part();
        engine.screen.ready = true;
        System.arraycopy(midi, 0, engine.screen.streamBuffer, 0, midi.length);
        assertTrue(engine.screen.playStream(midi.length, true, 1));
        assertFalse(engine.screen.startLoadedSound());
        assertEquals("still waiting to start", 2, engine.screen.gfx.mediaState);
        Frames.press(app, 53);
        assertTrue(engine.screen.startLoadedSound());
        assertEquals(0, engine.screen.gfx.mediaState);
    }

    @Test
    public void aSoundReleasedWhileThePromptShowsLoadsAgainAfter5() {
        intro(Frames.part());
        engine.screen.ready = true;
        assertTrue(engine.screen.playSound(948));
        assertNotNull(SoundTest.player(engine));
        interrupt();
        assertNull("released while hidden", SoundTest.player(engine));
        Frames.press(app, 53);
        assertTrue(engine.screen.playSound(948));
        assertNotNull("the same sound loads again", SoundTest.player(engine));
    }

    @Test
    public void aGameHiddenWhileItsEngineIsStillLoadingWaitsFor5() {
        main.waitingForKey = false;
        app.hidden = false;
        app.canvas.hideNotify();
        assertTrue(app.hidden);
        assertTrue(main.waitingForKey);
        main.waitingForKey = false;
    }

    /** Pause-menu rows that depend on where it was opened from (list rows, kind 3). */
    private static final int[] ROWS = {202, 217, 391, 206, 204, 205};

    @Test
    public void pauseMenuRowsFollowTheFrameItWasOpenedFrom() {
        // paused on the main menu, every one of these rows is dropped from the list
        byte[][] items = new byte[ROWS.length][];
        for (int i = 0; i < ROWS.length; i++) items[i] = Frames.item(3, 0, ROWS[i]);
        byte[][] frames = new byte[10][];
        frames[9] = Frames.frame(9, items);
        intro(Frames.part(), Frames.layout(frames));
        Frames.go(engine, 6);
        interrupt();
        Frames.press(app, 53);
        engine.update(40);
        assertEquals(9, engine.state.frameIndex);
        assertEquals(6, engine.state.backTargets[9]);
        assertEquals(0, engine.state.itemCount);
        // A row that stays is positioned by the guarded SpriteLayout.updatePosition, and music
        // on the mixer, gig or performance is built through guarded layouts, so the other frames
        // are checked through frame 9's item-loaded event, with the frame left as update stores it.
        assertEquals("", shown(6));
        assertEquals("217 391", shown(11));
        assertEquals("391 206 204", shown(10));
        assertEquals("391 205", shown(14));
        // back to the performance: it resumes where it was
        engine.update(40);
        engine.state.play(-1);
        engine.update(40);
        assertEquals(14, engine.state.frameIndex);
        assertTrue(engine.performance.dirty);
        // tutorial: section 2 (the mixer) has no row 217; section 4 shows 206 from stage 8 on
        assertEquals("391", shownInTutorial(2, 0, 11));
        assertEquals("391 204", shownInTutorial(4, 7, 10));
        assertEquals("391 206 204", shownInTutorial(4, 8, 10));
    }

    @Test
    public void backFromThePauseMenuTheGigGoesOnWhereItWasAndTheHubRowClearsTheNewMarks() {
        engine = GigTest.laidOut(GigTest.career());
        Tracker gig = (Tracker) Host.field(engine, "gig");
        MixData board = (MixData) Host.field(engine, "career");
        Frames.go(engine, 10);
        engine.state.items[1].resourceId = -2; // the club's dialog
        GigTest.confirmDialog(engine);
        GigTest.press(engine, -4);
        engine.update(40);
        assertEquals(1, engine.setListRow);
        engine.state.backTargets[9] = 10; // as update opens it after an interruption
        Frames.go(engine, 9);
        engine.state.play(-1);
        engine.update(40);
        engine.update(40);
        assertEquals(10, engine.state.frameIndex);
        assertFalse("the restart mark is used", gig.restartPending);
        assertEquals("the club's intro does not come again", 1, gig.state);
        assertEquals("the row cursor stays", 1, engine.setListRow);
        assertEquals(0, engine.currentMix);

        Frames.go(engine, 9);
        board.flags[2][3] = 1; // a sample the last gig marked new
        Item row = engine.state.items[59];
        row.transitionTarget = -1;
        engine.handleEvent(9, 59, 64);
        assertEquals("resume keeps the marks", 1, board.flags[2][3]);
        row.transitionTarget = 8;
        engine.handleEvent(9, 59, 64);
        assertEquals("the row back to the hub clears them", 0, board.flags[2][3]);
    }

    private String shown(int from) {
        engine.state.backTargets[9] = (byte) from;
        Item row = engine.state.items[59];
        StringBuilder shown = new StringBuilder();
        for (int id : ROWS) {
            row.kind = 3;
            row.flags = 0;
            row.resourceId = (short) id;
            engine.handleEvent(9, 59, 256);
            if ((row.flags & 6) == 0) shown.append(shown.length() > 0 ? " " : "").append(id);
        }
        return shown.toString();
    }

    private String shownInTutorial(int section, int stage, int from) {
        byte[] header = new byte[52];
        header[3 * 4] = (byte) section;
        header[4 * 4] = (byte) stage;
        Host.put("/909", header);
        engine = Frames.engine(app, Frames.layout(new byte[0][]));
        Host.put("/909", new byte[52]);
        engine.state.play(9);
        assertEquals(9, engine.state.frameIndex);
        return shown(from);
    }
}
