/*
 * Builds a small archive file 840 in memory and patches init.dat so its index points into it, then
 * starts an engine on both. The head holds the texts, one SaveFixtures entry holds a font record
 * and another holds a 1x1 palette PNG used as the deck icon. Each test calls engine() afresh, so
 * what one test writes into mainData or the icon never reaches the next.
 */
package com;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

/**
 * What DrawCanvas makes of the archive (file 840 here) as initGame loads it: text templates and
 * keyword searches, the font's line span (selectFont 123, stopped by the protection layer) and
 * the tinted deck icons of the performance (BattleState.updateIcon).
 */
public class ArchiveTest {
    /**
     * File 840: a one-byte text at 0, text 200 "AB" (no token), text 201 (room for the result),
     * text 916 "GAP", the font records of entry 922 and the icon of entries 115 and 116.
     */
    static GameEngine engine() {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Layout of this head: text 200 'AB' starts at byte 4, the eight-byte room of text 201 at
        // 7, 'GAP' at 16, and the head ends at 20, where the font entry begins.
        byte[] head = {1, 0, 0, 0, 'A', 'B', 0, 'X', 'X', 'X', 'X', 'X', 'X', 'X', 'X', 0, 'G', 'A', 'P', 0};
        file.write(head, 0, head.length);
        // one record: height 200, width 10, no offsets
        byte[] font = SaveFixtures.entry(new byte[] {1, 0, (byte) 200, 10, 0, 0, 0, 0, 0, 0, 0, 0});
        file.write(font, 0, font.length);
        byte[] icon = SaveFixtures.entry(png());
        file.write(icon, 0, icon.length);
        byte[] init = Host.resource("/init.dat");
        // The upper 16 bits of each index word are the entry's offset in file 840, matching the
        // head: 4, 7 and 16 for the texts, 20 for the font, and 20 plus the font entry's length
        // for the icon that entries 115 and 116 share.
        RecordStream.writeInt(init, 200 * 4, 4 << 16);
        RecordStream.writeInt(init, 201 * 4, 7 << 16);
        RecordStream.writeInt(init, 916 * 4, 16 << 16);
        RecordStream.writeInt(init, 922 * 4, 20 << 16 | 1 << 8);
        RecordStream.writeInt(init, 115 * 4, (20 + font.length) << 16 | 1 << 8);
        RecordStream.writeInt(init, 116 * 4, (20 + font.length) << 16 | 1 << 8);
        return Host.engine(Host.app(), init, file.toByteArray());
    }

    /** A 1x1 PNG of 4-bit palette colours; its pixel is colour 1, (200, 30, 40). */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
        chunk(out, "IHDR", new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 4, 3, 0, 0, 0});
        byte[] palette = new byte[48];
        palette[3] = (byte) 200;
        palette[4] = 30;
        palette[5] = 40;
        chunk(out, "PLTE", palette);
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        // Scanline of the single row: filter byte 0, then 0x10, whose high nibble is the one 4-bit
        // pixel, palette index 1.
        deflater.setInput(new byte[] {0, 0x10});
        deflater.finish();
        byte[] z = new byte[64];
        // deflate returns the compressed length, so copyOf trims the 64-byte buffer to the bytes
        // actually produced.
        chunk(out, "IDAT", java.util.Arrays.copyOf(z, deflater.deflate(z)));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        // The CRC covers the type and the data but not the length, as PNG chunks require.
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        bigEndian(out, data.length);
        out.write(type.getBytes(), 0, 4);
        out.write(data, 0, data.length);
        bigEndian(out, (int) crc.getValue());
    }

    private static void bigEndian(ByteArrayOutputStream out, int value) {
        for (int shift = 24; shift >= 0; shift -= 8) out.write(value >>> shift);
    }

    static String text(DrawCanvas screen, int id) {
        return new String(screen.mainData, screen.textOffsets[id], screen.measureEntryLength(id));
    }

    @Test
    public void templatesWithoutTheirTokenAreCopiedWholeAndKeywordsMatchInFull() {
        GameEngine e = engine();
        DrawCanvas screen = e.screen;
        screen.formatInt(201, 200, 7);
        assertEquals("no %i: the template as it is", "AB", text(screen, 201));
        // Refills the room of text 201 with X, so the second check cannot pass on the 'AB' that
        // the first call left there.
        System.arraycopy("XXXXXXXX".getBytes(), 0, screen.mainData, 7, 8);
        screen.formatStringEntry(201, 200, 916);
        assertEquals("no %s: the template as it is", "AB", text(screen, 201));
        byte[] event = "GO GAP50\0".getBytes();
        // 'GAP' starts at index 3 of the event; a match on the first letter alone would already
        // hit the G of 'GO' at 0.
        assertEquals("the whole keyword, not its first letter", 3, screen.findAt(event, 0, 916));
    }

    @Test
    public void fontRecordsTallerThan127PixelsGiveTheirFullSpan() {
        GameEngine e = engine();
        assertEquals("checkChecksum0", LaunchTest.guardIn(Host.stop));
        // Height 200 read as an unsigned byte gives a span of 201; read as a signed byte it would
        // be negative.
        assertEquals(201, e.screen.animations[1].frameSpan);
    }

    @Test
    public void aDeckIconTintedAgainForTheSameLevelHasTheSameColour() {
        GameEngine e = engine();
        BattleState deck = e.performance;
        int[] first = new int[1];
        int[] again = new int[1];
        e.chosenSamples[0] = 11; // level 2: red halved, blue from red
        deck.updateIcon(e, e.screen, 0);
        e.screen.getImage(115).image.getRGB(first, 0, 1, 0, 0, 1, 1);
        // The level 2 tint of colour (200, 30, 40): red halved to 100 (0x64), green kept at 30
        // (0x1E), and blue taken from red, 200 (0xC8).
        assertEquals(0x641EC8, first[0] & 0xFFFFFF);
        e.chosenSamples[0] = 0;
        deck.updateIcon(e, e.screen, 0);
        // Tinting for level 0 in between must leave nothing behind, so tinting for level 2 again
        // gives the first colour.
        e.chosenSamples[0] = 11;
        deck.updateIcon(e, e.screen, 0);
        e.screen.getImage(115).image.getRGB(again, 0, 1, 0, 0, 1, 1);
        assertEquals(first[0], again[0]);
    }
}
