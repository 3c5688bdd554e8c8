/*
 * Runs initGame on the bundled init.dat with a seven-byte text-block file, and checks that it
 * stops at the first guarded decode only after reading text offset 840 and that file.
 */
package com;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1, launch: initGame reads init.dat and the text-block file it names, then meets the protection. */
public class LaunchTest {
    @Test
    public void initGameLoadsTheArchiveAndTheTextBlockFileUpToTheFirstGuardedDecode() {
        GameEngine engine = Host.engine(Host.app(), Host.resource("/init.dat"), new byte[] {0, 0, 0, 0, 5, 6, 7});
        assertNotNull("initGame ran into the protection layer", Host.stop);
        assertEquals("checkChecksum0", guardIn(Host.stop));
        assertEquals(0x8C2C, engine.screen.textOffsets[840]);
        assertArrayEquals("the file named at that offset, read to the start of the text data",
            new byte[] {0, 0, 0, 0, 5, 6, 7, 0}, java.util.Arrays.copyOf(engine.screen.mainData, 8));
    }

    /**
     * Walks the stack from the innermost frame outward and returns the first GameEngine method
     * whose name starts with checkChecksum, or null if there is none.
     */
    static String guardIn(Throwable t) {
        for (StackTraceElement e : t.getStackTrace())
            if (e.getClassName().equals("com.GameEngine") && e.getMethodName().startsWith("checkChecksum"))
                return e.getMethodName();
        return null;
    }
}
