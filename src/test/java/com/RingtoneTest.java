/*
 * Boots the emulator once with app properties that enable the ringtone store, then walks a mix
 * card through frames 12 and 28 until submitScore builds the store URL. The emulator reports each
 * platformRequest as a message, and a listener copies the URL into the shared static list opened.
 * opened(count) then waits for the launch thread to add it. Tests compare that list and the static
 * ScreenRenderer.requestUrl with the expected address, so later tests see earlier entries and
 * count from the current size.
 */
package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Job 24, a mix as a ringtone: with Ringtone_Impl and httpURL in the app properties the mix card
 * offers item 227, and ScreenRenderer.submitScore opens httpURL?code=..&performance=..&name=..
 * through StoreLaunchTask and platformRequest.
 */
public class RingtoneTest {
    /**
     * Port 1 on localhost is never actually fetched here; the test only compares the URL the
     * emulator is asked to open.
     */
    static final String STORE = "http://localhost:1/tone";
    /** The URLs the emulator was asked to open (its platformRequest reports each one). */
    static final List<String> opened = new ArrayList<String>();

    @BeforeClass
    public static void emulator() throws Exception {
        // Ringtone_Impl with httpURL turns the ringtone item on, while the MoreGames lines let the
        // last test check that the wap mode reads as off although its URI is still read.
        start("Ringtone_Impl: True\nhttpURL: " + STORE + "\nMoreGames_Impl: wap\nMoreGames_WAP_URI: http://localhost:1/more\n");
    }

    @Test
    public void theMixCardsRingtoneItemSendsTheMixToTheStoreFromFrame28() throws Exception {
        GameEngine e = new MixCareer().mix("DJ1", new int[] {3, 7, 12, 23}, 1, 60, 100, new int[] {60, 60, 60, 60}).start(Host.app());
        assertTrue(e.screen.ringtoneEnabled);
        e.currentMix = 0;
        Item ringtone = MixCareer.item(e, 1, 3, 227);
        e.handleEvent(12, 1, 256);
        // The test treats bits 2 and 4 of flags, both clear, as the item being shown.
        assertEquals("item 227 shown", 0, ringtone.flags & 6);
        e.handleEvent(12, 1, 64);
        e.handleEvent(12, 0, 16);
        e.handleEvent(28, 0, 4);
        Item launch = MixCareer.item(e, 2, 3, 154);
        e.handleEvent(28, 2, 256);
        assertEquals("the launch variant", 1, launch.valueIndex);
        MixCareer.item(e, 3, 1, 0);
        // Counting from the current size makes opened(before + 1) wait for exactly this test's
        // URL, whatever earlier tests added to the shared list.
        int before = opened.size();
        e.handleEvent(28, 3, 64); // confirm: the mix goes to the store, then the game quits
        String url = STORE + "?code=03101836&performance=2&name=DJ1";
        assertEquals(url, ScreenRenderer.requestUrl);
        assertEquals(url, opened(before + 1));
    }

    @Test
    public void theNameIsTrimmedWithSpacesAsUnderscoresAndEndsAtItsTerminator() {
        ScreenRenderer gfx = Host.engine(Host.app()).screen.gfx;
        int[] samples = {0, 4, 5, 10};
        // The three names trace the rule: a space between letters becomes an underscore, a
        // trailing space is dropped, and the zero byte ends the name, so the Y after it never
        // appears.
        gfx.submitScore(IntroTest.bytes('A', ' ', 'B', 0), samples, 1);
        assertTrue(ScreenRenderer.requestUrl, ScreenRenderer.requestUrl.endsWith("&name=A_B"));
        gfx.submitScore(IntroTest.bytes('A', 'B', ' ', 0), samples, 1);
        assertTrue(ScreenRenderer.requestUrl, ScreenRenderer.requestUrl.endsWith("&name=AB"));
        gfx.submitScore(IntroTest.bytes('X', 0, 'Y', 0), samples, 1);
        assertTrue(ScreenRenderer.requestUrl, ScreenRenderer.requestUrl.endsWith("&name=X"));
    }

    @Test
    public void modesFromTheAppProperties() {
        // The layout fixture gives the engine a pause menu, which the last check needs.
        Host.put("/910", MoreGamesTest.layout());
        GameEngine engine = Host.engine(Host.app());
        assertTrue("Ringtone_Impl in any case, with httpURL", engine.screen.ringtoneEnabled);
        assertFalse("MoreGames_Impl wap counts as off", engine.screen.moreGamesEnabled);
        assertEquals("the URI is still read", "http://localhost:1/more", engine.screen.gfx.moreGamesUri);
        MoreGamesTest.pauseMenu(engine);
        assertFalse("pause menu: the more-games row is dropped", MoreGamesTest.listed(engine, 202));
    }

    /** Starts the emulator in this JVM with app properties read from a JAD made of lines. */
    static void start(String lines) throws Exception {
        File jad = File.createTempFile("props", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(lines);
        out.close();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                // The substring after the five characters of "URL: " is the address, and a message
                // with null text is skipped.
                int at = text == null ? -1 : text.indexOf("URL: ");
                // Notifying under the list's lock wakes opened(count) as soon as the launch thread
                // reports a URL.
                if (at >= 0) synchronized (opened) {
                    opened.add(text.substring(at + 5));
                    opened.notifyAll();
                }
            }
        });
        System.setProperty("java.awt.headless", "true");
        try {
            // Any throwable from the emulator's start is swallowed so the class setup still
            // finishes, and the tests then work on the app through Host.
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "com.ea.simsdj.main", "--propertiesjad", jad.getPath()});
        } catch (Throwable expected) {
        }
    }


    /** The count-th URL opened, waiting up to 3 s for the launch thread. */
    static String opened(int count) throws InterruptedException {
        synchronized (opened) {
            // Waiting in 100 ms slices against a 3000 ms deadline means a missed notify costs at
            // most one slice, and a URL that never arrives fails the count assertion.
            long end = System.currentTimeMillis() + 3000;
            while (opened.size() < count && System.currentTimeMillis() < end) opened.wait(100);
            assertEquals("URLs opened", count, opened.size());
            // count is 1-based, so entry count - 1 is the newest one awaited.
            return opened.get(count - 1);
        }
    }
}
