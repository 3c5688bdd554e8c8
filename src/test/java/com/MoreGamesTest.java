package com;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 25, more games: with MoreGames_Impl in the app properties the pause menu shows item 202;
 * frame 22 pages through three entries (params[14]) with LEFT/RIGHT, its items 834 and 837
 * following; the launch task (ScreenRenderer.startDownload, UrlLaunchTask) opens
 * MoreGames_WAP_URI. Frame 22's item 833 queues that launch only in "wap" mode, which
 * loadMoreGamesMode never leaves set, so the engine does not reach it here.
 */
public class MoreGamesTest {
    static final String MORE = "http://localhost:1/more";

    /** Frame 9 (pause menu) with the more-games row; frame 22 with items 834, 837 and 833; their texts. */
    static byte[] layout() {
        for (int id : new int[] {202, 833, 834, 837}) com.ea.simsdj.main.strings[id - 139] = "x";
        return IntroTest.layout(
                pauseMenuRecord(),
                IntroTest.bytes(3, 0, 22, 0, 0, 0, 0, 834 & 255, 834 >> 8, 0, 0, 0, 837 & 255, 837 >> 8, 0, 3, 0, 833 & 255, 833 >> 8, 0));
    }

    @BeforeClass
    public static void emulator() throws Exception {
        RingtoneTest.start("MoreGames_Impl: WapStatic\nMoreGames_WAP_URI: " + MORE + "\nRingtone_Impl: true\n");
    }

    @Test
    public void thePauseMenuLeadsToThreePagesAndTheLaunchOpensTheUri() throws Exception {
        Host.put("/910", layout());
        GameEngine engine = Host.engine(Host.app());
        pauseMenu(engine);
        assertTrue("pause menu: the more-games row is listed", listed(engine, 202));

        engine.params[14] = 2;
        try {
            engine.state.layoutAll(22);
            fail("placing the items crossed no guarded call");
        } catch (NullPointerException stopped) {
            assertNotNull("stopped by the protection layer", LaunchTest.guardIn(stopped));
        }
        assertEquals("the first page", 0, engine.params[14]);
        assertEquals(837, engine.state.items[1].resourceId);
        assertEquals(1, engine.state.items[1].status);

        // Per-frame (8) and per-item (1) updates run in GameEngine.update after item positions,
        // which the protection layer guards, so they are sent to the handler directly.
        int[] keys = {-4, -4, -4, -3, -3}; // RIGHT, RIGHT, RIGHT (wraps), LEFT (wraps), LEFT
        int[] pages = {1, 2, 0, 2, 1};
        for (int k = 0; k < keys.length; k++) {
            engine.setKey(keys[k], true);
            engine.screen.updateKeys(40);
            engine.handleEvent(22, 0, 8);
            engine.setKey(keys[k], false);
            engine.screen.updateKeys(40);
            assertEquals("page after key " + k, pages[k], engine.params[14]);
            for (int item = 0; item < 2; item++) {
                engine.state.items[item].flags = 0;
                engine.handleEvent(22, item, 1);
                assertEquals(pages[k], engine.state.items[item].valueIndex);
                assertEquals("placed again", 0x10, engine.state.items[item].flags & 0x10);
            }
        }

        int before = RingtoneTest.opened.size();
        assertTrue(engine.screen.gfx.startDownload());
        assertEquals(MORE, RingtoneTest.opened(before + 1));
    }

    @Test
    public void modesFromTheAppProperties() {
        GameEngine engine = Host.engine(Host.app());
        assertTrue("MoreGames_Impl in any case", engine.screen.moreGamesEnabled);
        assertFalse("wapstatic ends as static", engine.screen.gfx.isWapMode());
        assertEquals(MORE, engine.screen.gfx.moreGamesUri);
        assertFalse("Ringtone_Impl without httpURL", engine.screen.ringtoneEnabled);
        Item ringtone = engine.state.items[0];
        ringtone.resourceId = 227;
        engine.handleEvent(12, 0, 256); // the mix card lays out item 227
        assertEquals("item 227 hidden", 6, ringtone.flags & 6);
    }

    /** One row, 202; a key block (frame flag 8) with no masks and no scroll-arrow or soft-key images. */
    static byte[] pauseMenuRecord() {
        byte[] record = new byte[5 + 1 + 28 + 6 + 5];
        System.arraycopy(IntroTest.bytes(1, 0, 9, 0, 8), 0, record, 0, 5);
        java.util.Arrays.fill(record, 34, 40, (byte) -1);
        System.arraycopy(IntroTest.bytes(3, 0, 202, 0, 0), 0, record, 40, 5);
        return record;
    }

    /** Whether the laid-out frame lists a shown type-3 row with text resourceId. */
    static boolean listed(GameEngine engine, int hp) {
        for (int k = 0; k < engine.state.itemCount; k++) {
            Item item = engine.state.items[k];
            if (item.kind == 3 && item.resourceId == hp && (item.flags & 6) == 0) return true;
        }
        return false;
    }

    /** Lays out the pause menu up to the protection layer; a hidden row is dropped before it. */
    static void pauseMenu(GameEngine engine) {
        try {
            engine.state.layoutAll(9);
        } catch (NullPointerException stopped) {
            assertNotNull("stopped by the protection layer", LaunchTest.guardIn(stopped));
        }
        assertEquals(9, engine.state.frameIndex);
    }
}
