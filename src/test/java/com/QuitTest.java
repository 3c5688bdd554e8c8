package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import java.lang.reflect.Field;
import org.junit.Test;

/** Job 26, quit: the confirm on frame 28 ends the loop, and destroyApp saves the header and unloads. */
public class QuitTest {
    @Test
    public void confirmingExitEndsTheLoopAndQuittingSavesTheHeader() throws Exception {
        main app = Host.app();
        Host.put("/910", new byte[124]); // a layout table with empty frames
        GameEngine engine = Host.engine(app);
        assertNotNull(engine.state.frameData);
        Field active = GameEngine.class.getDeclaredField("gameRunning");
        active.setAccessible(true);
        active.setBoolean(engine, true); // the last step of initGame, past the guard
        engine.params[3] = 4;
        engine.params[5] = 1;
        engine.params[10] = 7;
        assertTrue(engine.update(40));

        Item ok = engine.state.items[0];
        ok.kind = 1; // the confirm soft key, with no launch pending
        engine.handleEvent(28, 0, 64);
        assertEquals(-2, ok.transitionTarget);
        assertFalse("the game loop stops", engine.update(40));

        app.destroyApp(true); // what main.exitGame does before notifyDestroyed
        byte[] header = Host.get("/909");
        assertEquals("params[15] is not saved", 52, header.length);
        assertEquals(4, header[12]);
        assertEquals(1, header[20]);
        assertEquals(7, header[40]);
        assertNull(app.engine);
        assertNull(engine.state.frameData);
        assertNull(engine.screen.mainData);
    }
}
