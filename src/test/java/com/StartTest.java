package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, with the protection layer's payload absent. */
public class StartTest {
    @Test
    public void startEndsInTheEngineConstructorWithTheGatesClosed() throws Exception {
        Host.emulator();
        // The constructor found no payload and called notifyDestroyed: the emulator dropped the
        // MIDlet, startLoop never ran and the splash never unlocked time or resources.
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof main);
        assertEquals(0, main.initCount);
        assertNull(main.instance);
        assertEquals(0L, GameEngine.timeMillis());
        assertNull(GameEngine.openResource(Host.class, "/init.dat"));
    }
}
