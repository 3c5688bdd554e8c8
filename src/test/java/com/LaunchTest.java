package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import org.junit.Test;

/** Job 1, launch: initGame reads init.dat, the text-block file and the header, then meets the protection. */
public class LaunchTest {
    @Test
    public void initGameLoadsTheArchiveAndHeaderUpToTheFirstGuardedDecode() {
        main app = Host.app();
        byte[] header = new byte[52];
        header[5 * 4] = 1; // sound on
        header[3 * 4] = 2; // tutorial section
        Host.put("/909", header);
        GameEngine engine = Host.engine(app);
        assertNotNull("initGame ran into the protection layer", Host.stop);
        assertEquals("checkChecksum0", guardIn(Host.stop));
        assertEquals(840, (engine.screen.entryTable[139] & 0x7f) + 840);
        assertEquals(0x8C2C, engine.screen.imageOffsets[840]);
        assertTrue(engine.screen.ready);
        assertEquals(2, engine.difficulty);
        assertEquals(2, engine.params[3]);
    }

    static String guardIn(Throwable t) {
        for (StackTraceElement e : t.getStackTrace())
            if (e.getClassName().equals("com.GameEngine") && e.getMethodName().startsWith("checkChecksum"))
                return e.getMethodName();
        return null;
    }
}
