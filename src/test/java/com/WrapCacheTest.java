/*
 * Checks two things: the per-entry cache of wrapped lines that main.loadStrings keeps, and the
 * rules TextUtil.wrapText breaks by. w() takes character widths from the game's font. Widths are
 * built as a multiple of that plus one, so the number of letters that fit on a line is known
 * exactly.
 */
package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import org.junit.Test;

/**
 * The wrap cache (main.loadStrings) and TextUtil.wrapText, which give the height of wrapped
 * dialog and list text (DrawCanvas.measureText) and the lines that drawItem draws.
 */
public class WrapCacheTest {
    static int w(char c) {
        return ScreenRenderer.font.charWidth(c);
    }

    @Test
    public void wrappedTextIsCachedPerEntryAndWidthButNeverForTheScratchEntries() {
        DrawCanvas screen = Host.engine(Host.app()).screen;
        int fh = ScreenRenderer.fontHeight;
        // Adding one pixel lets exactly four letters fit; with exactly 4 * w the last letter
        // breaks off, as the last test shows.
        int width = 4 * w('A') + 1; // four A fit on a line
        // Text ids are entry index plus 139, here 10 + 139 = 149.
        main.strings[10] = "AAAAAAAAAA"; // text id 149
        // Ten letters wrap as 4 + 4 + 2, which is three lines.
        assertEquals("3 lines plus one spare line", 4 * fh, screen.measureText(149, 124, width));
        String[] lines = main.loadStrings(10, width);
        assertArrayEquals(new String[] {"AAAA", "AAAA", "AA"}, lines);
        assertSame("same entry and width: the cached lines", lines, main.loadStrings(10, width));

        main.strings[10] = "AA";
        // Changing the string does not clear the cache, so the same width still returns the stale
        // height.
        assertEquals("the cache still answers for this width", 4 * fh, screen.measureText(149, 124, width));
        assertEquals("a new width wraps the new text", fh, screen.measureText(149, 124, 2 * width));
        assertArrayEquals("one width per entry: the first width is wrapped again",
                new String[] {"AA"}, main.loadStrings(10, width));

        // Entry 778 is text id 917. Entries 778 to 781 are wrapped again on every call, so each
        // call returns a new array, while 777 just below them is cached.
        main.strings[778] = "AAAAAAAAAA"; // text id 917, a runtime scratch slot
        assertEquals(4 * fh, screen.measureText(917, 124, width));
        main.strings[778] = "AA";
        assertEquals("scratch entries are wrapped on every call", fh, screen.measureText(917, 124, width));
        assertNotSame(main.loadStrings(778, width), main.loadStrings(778, width));
        for (int scratch = 779; scratch <= 781; scratch++) {
            main.strings[scratch] = "A";
            main.loadStrings(scratch, width);
            main.strings[scratch] = "B";
            assertArrayEquals(new String[] {"B"}, main.loadStrings(scratch, width));
        }
        main.strings[777] = "A";
        main.loadStrings(777, width);
        main.strings[777] = "B";
        assertArrayEquals("777 is an ordinary cached entry", new String[] {"A"}, main.loadStrings(777, width));
    }

    @Test
    public void wrapTextBreaksOnMarksAndWidthWithMarkupFreeAndPunctuationOverhanging() {
        Host.app();
        javax.microedition.lcdui.Font font = ScreenRenderer.font;
        int four = 4 * w('A') + 1;
        assertArrayEquals("hard breaks", new String[] {"AB", "CD", "EF", "GH"},
                TextUtil.wrapText("AB^CD|EF\nGH", font, 100));
        // A trailing break adds no line, but the empty line between two breaks is kept.
        assertArrayEquals("empty lines between breaks stay, a trailing one goes", new String[] {"A", "", "B"},
                TextUtil.wrapText("A||B|", font, 100));
        // Because the brackets and the tilde have no width, four letters still fit.
        assertArrayEquals("[ ] ~ take no width", new String[] {"[AAAA]~"},
                TextUtil.wrapText("[AAAA]~", font, four));
        // A comma may hang past the width rather than start the next line.
        assertArrayEquals("punctuation stays on the full line", new String[] {"AAAA,", "B"},
                TextUtil.wrapText("AAAA,B", font, four));
        assertArrayEquals("a line that reaches the width exactly breaks before its last letter",
                new String[] {"AAA", "A"}, TextUtil.wrapText("AAAA", font, 4 * w('A')));
        // Two wide characters fit per line. The full-width comma hangs on the first line, leaving
        // two lines after it.
        int two = 2 * w('\u4e2d') + 1;
        assertArrayEquals("Chinese text and its comma", new String[] {"\u4e2d\u6587\uff0c", "\u4e2d\u6587", "\u4e2d"},
                TextUtil.wrapText("\u4e2d\u6587\uff0c\u4e2d\u6587\u4e2d", font, two));
    }
}
