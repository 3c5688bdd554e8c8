package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import org.junit.Test;

/** Job 2, sound on/off: the header, the prompt (frame 3) and Options (frame 18) set screen.ready, which gates all sound. */
public class SoundTest {
    /** A format-0 MIDI file with one empty track: sound effect 938 (file 840, offset 0). */
    static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};

    static GameEngine engine(int soundWord) {
        main app = Host.app();
        byte[] header = new byte[52];
        header[20] = (byte) soundWord;
        Host.put("/909", header);
        return Host.engine(app, Host.resource("/init.dat"), SaveFixtures.entry(MIDI));
    }

    static Object player(GameEngine engine) {
        return ((MusicPlayer) Host.field(engine.screen.gfx, "player")).player;
    }

    @Test
    public void soundSwitchedOffInOptionsIsSavedAndOnAgainFromThePrompt() {
        GameEngine engine = engine(1); // saved as on
        assertTrue(engine.screen.ready);
        assertTrue(engine.screen.playSound(938));
        assertNotNull("the click plays", player(engine));

        Item sound = engine.state.items[0];
        sound.resourceId = 208;
        engine.params[5] = 0;
        engine.handleEvent(18, 0, 64);
        assertFalse(engine.screen.ready);
        engine.handleEvent(18, 0, 16); // leaving Options saves the header
        assertEquals(0, Host.get("/909")[20]);
        engine.screen.gfx.stopMusic();
        assertFalse(engine.screen.playSound(938));
        assertNull(player(engine));

        engine.params[5] = 1; // "yes" on the sound prompt
        engine.handleEvent(3, 0, 16);
        assertTrue(engine.screen.ready);
    }

    @Test
    public void onlyTheValueOneTurnsSoundOnAndOffSilencesEffectsAndMusic() {
        GameEngine engine = engine(0);
        engine.params[5] = 2;
        engine.handleEvent(3, 0, 16);
        assertFalse(engine.screen.ready);

        // Off: no effect is loaded or played, and music is reported as sent without a player.
        System.arraycopy(MIDI, 0, engine.screen.streamBuffer, 0, MIDI.length);
        assertFalse(engine.screen.playSound(938));
        assertTrue(engine.screen.playStream(MIDI.length, true, 0));
        assertEquals(0, engine.screen.gfx.mediaState);
        assertNull(player(engine));

        // On: the music is loaded and waits to start.
        engine.params[5] = 1;
        engine.handleEvent(3, 0, 16);
        assertTrue(engine.screen.playStream(MIDI.length, true, 0));
        assertEquals(2, engine.screen.gfx.mediaState);
        assertNotNull(player(engine));
    }
}
