/*
 * Holds the game's resource, text, image, audio, input and random-number state behind one object
 * that the rest of the program calls into. load must run first: it reads a packed index of 1075
 * entry words plus text and block tables, and allocates the buffers that loadEntryInto, the image,
 * animation and text routines all read through entryTable, indexData and mainData. Images, fonts
 * and animations are cached in fixed slot arrays and released a group at a time, and lockTable
 * keeps locked images alive. Text is either NUL-terminated bytes in mainData found through
 * textOffsets, or Strings in main.strings for ids 139..920. Key events are queued by addKey and
 * take effect once per frame in updateKeys.
 */
package com;

import com.ea.simsdj.main;

import javax.microedition.lcdui.Image;

public final class DrawCanvas {
    /**
     * Renderer used for all drawing, audio, screen size and key mapping; created in the
     * constructor and initialised in load.
     */
    public ScreenRenderer gfx;
    /**
     * Holds eight renderer slots that unload releases and nulls.
     */
    AnimationPlayer cache;
    /**
     * Reads records for load, loadBlock, loadEntryInto and readHeader, each of which closes it
     * after a successful read.
     */
    RecordStream reader = new RecordStream();
    java.util.Hashtable textCache = new java.util.Hashtable();
    /**
     * Used only by writeHeader.
     */
    RecordStream writer = new RecordStream();
    /**
     * Result of the last loadEntryInto: the array holding the payload, where it starts, and its
     * byte length. When the payload was copied out, entryOffset is 0; when it is used in place in
     * indexData, entryOffset points just past its 4-byte length prefix.
     */
    byte[] entryData;
    int entryOffset;
    int entryLength;
    /**
     * 1 for entries 938..1047 and 0 for any other binary entry; set by loadEntryInto and passed on
     * by playSound.
     */
    private int mediaType;
    /**
     * Record slot currently held in indexData, or -1 when none is, which forces the next
     * loadEntryInto to read.
     */
    private int loadedIndex;
    int width;
    int height;
    /**
     * One packed word per entry, read little-endian from the index; the bit layout is described in
     * load.
     */
    int[] entryTable = new int[1075];
    /**
     * Nonzero marks an entry that releaseImage must keep; set by lockEntry and cleared only by
     * unload.
     */
    private byte[] lockTable = new byte[1075];
    /**
     * Image slots for ids 0..138. A null slot was never requested; a holder whose image is null
     * has not been decoded.
     */
    ImageEntry[] images = new ImageEntry[140];
    /**
     * Byte offset in mainData of each text id's NUL-terminated string.
     */
    int[] textOffsets = new int[921];
    /**
     * FrameSet per id 122..138, stored at index id - 122; the bitmap fonts 122..125 share slots
     * 0..3.
     */
    FrameSet[] animations = new FrameSet[18];
    TileData[] scripts = new TileData[2];
    /**
     * Text pool. load puts 692 bytes at index 35884 and then reads the text record with
     * readInto(mainData, 35884); loadBlock repeats that read for other blocks.
     */
    byte[] mainData = null;
    /**
     * Holds the 4300-byte index during load, then whichever record loadEntryInto last read.
     */
    private byte[] indexData = null;
    /**
     * Block tables read in load; loadBlock reads its table at block * 7050.
     */
    private byte[] blockData = null;
    /**
     * Holds a payload longer than indexData when loadEntryInto has no target; dropped at the start
     * of the next loadEntryInto.
     */
    private byte[] overflowData = null;
    /**
     * Audio buffer that playSound loads entries into and playStream hands to the renderer.
     */
    byte[] streamBuffer = null;
    private int[] crcTable = new int[256];
    private int randSeed;
    public int busyCount = 0;
    /**
     * Gates playSound and playStream; load sets it false.
     */
    boolean ready;
    boolean flagA;
    boolean ringtoneEnabled;
    boolean moreGamesEnabled;
    private byte[] versionBytes = new byte[20];
    /**
     * Set by selectFont; lineHeight is 0 after a failed bitmap font prepare.
     */
    int currentFont;
    int lineHeight;
    /**
     * -1 until loadBlock succeeds.
     */
    int loadedBlock = -1;
    /**
     * Key bit masks. pressedNext and releasedNext collect events from addKey between frames, and
     * updateKeys turns them into this frame's presses (plus repeats) and the held set.
     */
    int pressedKeys;
    int heldKeys;
    private int releasedKeys;
    private int pressedNext;
    private int releasedNext;
    /**
     * -1 means no repeat is in progress.
     */
    int repeatTimer;
    private int repeatDelay;
    /**
     * Scratch for the 4-byte reads in readHeader.
     */
    private byte[] wordBuffer = new byte[4];
    /**
     * Intermediate result for the two-argument formatters before the second argument is filled in.
     */
    private byte[] stringBuffer = new byte[256];
    /**
     * Two-byte NUL-terminated placeholder searched for by the formatters; formatWithDelim and
     * formatIntTo each set the middle byte before searching.
     */
    private byte[] formatSpec = new byte[3];
    /**
     * Decimal digits of a number, least significant first.
     */
    private byte[] digitBuffer = new byte[16];
    /**
     * Reused by drawImage and drawAt on every draw: clipRect is the screen area and offset the
     * source position inside the image.
     */
    private Rect clipRect;
    private Sprite offset;

    /**
     * Integer.MIN_VALUE comes back negative because its negation overflows.
     */
    public static final int abs(int value) { return value >= 0 ? value : -value; }

    public static final int min(int a, int b) { return a <= b ? a : b; }

    public static final int max(int a, int b) { return a >= b ? a : b; }

    /**
     * Only creates the renderer and the animation holder; nothing can be loaded or drawn until
     * load has run.
     */
    DrawCanvas() {
        gfx = new ScreenRenderer();
        cache = new AnimationPlayer();
    }

    /**
     * Returns false as soon as an open or read fails, leaving the object partly initialised; true
     * once the index, block tables and first text record are in place.
     */
    final boolean load(main game) {
        gfx.init(game);
        // CRC-32 lookup table
        for (int i = 0; i < 256; ++i) {
            int crc = i;
            // Each of the eight steps shifts right and XORs in the reflected polynomial when the
            // bit shifted out was 1.
            for (int bit = 0; bit < 8; ++bit)
                if ((crc & 1) == 1)
                    crc = 0xEDB88320 ^ crc >>> 1;
                else
                    crc >>>= 1;

            this.crcTable[i] = crc;
        }
        // Index 2 ends the placeholder; index 1 is overwritten by each formatter before use.
        formatSpec[0] = 37;
        formatSpec[1] = 105;
        formatSpec[2] = 0;
        width = gfx.screenWidth;
        height = gfx.screenHeight;
        // Zero width and height mean full screen in clipTo, so this clips to the whole screen.
        clipTo(0, 0, 0, 0);
        reader.init(game, 1);
        writer.init(game, 2);
        clipRect = gfx.newRect();
        offset = gfx.newPoint();
        // Starts every cache empty so that the loaders build holders on demand.
        for (int i = 0; i < 921; ++i)
            textOffsets[i] = 0;

        for (int i = 0; i < 139; ++i)
            images[i] = null;

        for (int i = 0; i < 17; ++i)
            animations[i] = null;

        for (int i = 0; i < 1; ++i)
            scripts[i] = null;

        for (int i = 0; i < 1075; ++i)
            lockTable[i] = 0;

        // These sizes bound later reads: records go into indexData, audio into streamBuffer, block
        // tables into blockData.
        mainData = new byte[37600];
        indexData = new byte[11305];
        streamBuffer = new byte[15000];
        blockData = new byte[7050];
        if (mainData == null || indexData == null || streamBuffer == null)
            return false;
        // Name of the init data file as NUL-terminated bytes.
        byte[] name = {105, 110, 105, 116, 46, 100, 97, 116, 0};
        if (!reader.openFromBytes(name, 0))
            return false;
        // The first 4300 bytes are 1075 little-endian ints, one per entry.
        if (!reader.readBytes(indexData, 0, 4300))
            return false;
        int pos = 0;
        // Copies each entry word into entryTable; for text ids 139..920 its upper 16 bits also
        // become the starting text offset.
        for (int entry = 0; entry < 1075; ++entry) {
            entryTable[entry] = readInt(indexData, pos);
            if (entry >= 139 && entry <= 920)
                textOffsets[entry] = entryTable[entry] >> 16 & 0xffff;

            pos += 4;
        }

        // The file continues with the block tables and then 692 bytes that land at
        // mainData[35884].
        if (!reader.readBytes(blockData, 0, 7050))
            return false;
        if (!reader.readBytes(mainData, 35884, 692))
            return false;
        reader.close();
        // The low 7 bits of an entry pick its record, 840 + value. Bits 8..15 hold the group count
        // read by groupSize, and bits 16..31 hold the byte offset inside the record. Example:
        // 0x01230205 means record 845, 2 entries, offset 0x123.
        int slot = (entryTable[139] & 0x7f) + 840;
        if (!reader.openSlot(slot))
            return false;
        // Reads the text record chosen by entry 139's low bits into mainData.
        if (reader.readInto(mainData, 35884) == 0)
            return false;
        reader.close();
        // indexData now holds the index rather than a record, so the first loadEntryInto must read
        // one.
        loadedIndex = -1;
        // Seeds the generator from the clock.
        randSeed = ScreenRenderer.timeMillis();
        ready = false;
        flagA = false;
        ringtoneEnabled = gfx.checkRingtone();
        moreGamesEnabled = gfx.loadMoreGamesMode();
        gfx.readAppVersion(versionBytes);
        return true;
    }

    /**
     * Clears every lock first so that releaseImage frees locked images too, then releases caches,
     * stops audio, drops the buffers and closes both streams. The object needs load again
     * afterwards.
     */
    final void unload()
    {
        for (int i = 0; i < 1075; ++i) {
            lockTable[i] = 0;
        }
        for (int i = 0; i < 17; ++i) {
            releaseAnimation(i);
        }
        for (int i = 0; i < 139; ++i) {
            releaseImage(i);
        }
        for (int i = 0; i < 1; ++i) {
            releaseScript(i);
        }
        gfx.stopMusic();
        clearOverflow();
        mainData = null;
        indexData = null;
        streamBuffer = null;
        blockData = null;
        reader.close();
        writer.close();
        for (int i = 0; i < 8; ++i) {
            if (cache.renderers[i] != null) {
                cache.renderers[i].release(this);
            }
            cache.renderers[i] = null;
        }
        gfx.stopMedia();
    }

    /**
     * Locks entry and the entries after it in its group so releaseImage keeps them; a group count
     * of 0 locks nothing. Example: entry 5 with count 3 locks 5, 6 and 7. Ids 0..121 are then
     * loaded as images, text ids 139..920 return true with nothing to load, and other ids return
     * false.
     */
    final boolean lockEntry(int entry) {
        int count = groupSize(entry);
        while (count-- > 0) {
            lockTable[entry + count] = 1;
        }
        return entry >= 0 && entry <= 121 ? loadImageSlot(entry, true) : entry >= 139 && entry <= 920;
    }

    /**
     * Switches mainData to another text block and patches offsets from that block's table. On a
     * failed open or read it returns early and loadedBlock keeps its old value.
     */
    final void loadBlock(int block) {
        int i = (entryTable[139] & 0x7f) + 840 + block;
        if (!reader.openSlot(i)) {
            return;
        }
        if (reader.readInto(mainData, 35884) == 0) {
            return;
        }
        reader.close();
        // Table layout: first entry id, count, then count 16-bit offsets for consecutive entries,
        // then one 16-bit offset for each text id 139..839.
        int pos = block * 7050;
        int firstEntry = readShort(blockData, pos);
        pos += 2;
        int entryCount = readShort(blockData, pos);
        pos += 2;
        while (entryCount-- > 0) {
            // Keeps the low 16 bits (record and group count) and replaces the offset. Example: old
            // word 0x01230205 with new offset 0x0040 becomes 0x00400205.
            int packed = entryTable[firstEntry] & 0xffff | readShort(blockData, pos) << 16;
            pos += 2;
            entryTable[firstEntry] = packed;
            firstEntry++;
        }
        for (int k = 139; k < 840; k++) {
            textOffsets[k] = readShort(blockData, pos);
            pos += 2;
        }
        this.loadedBlock = block;
    }

    /**
     * Drops the overflow buffer so it can be collected.
     */
    private void clearOverflow() {
        if (overflowData != null) {
            overflowData = null;
        }
    }

    /**
     * Bits 8..15 of the entry word, and 0 for ids outside 0..1074. Example: 0x01230205 gives 2.
     */
    final int groupSize(int entry) {
        return entry > -1 && entry < 1075 ? entryTable[entry] >> 8 & 0xff : 0;
    }

    /**
     * Loads into the shared buffers, so the result is replaced by the next load.
     */
    final boolean loadEntry(int entry) {
        return loadEntryInto(entry, null, false);
    }

    /**
     * Loads a binary entry's payload and sets entryData, entryOffset and entryLength. A given
     * target receives a copy; otherwise alloc asks for a new array, and without it the payload is
     * used in place in indexData when its length is at most 11305. Text ids 139..920 return true
     * without touching those fields; ids outside 0..1074 return false.
     */
    final boolean loadEntryInto(int entry, byte[] target, boolean alloc) {
        if (entry > -1 && entry < 1075) {
            if (entry >= 139 && entry <= 920)
                return true;
            // Drops any earlier overflow copy; entryData from a previous call may still refer to
            // it.
            clearOverflow();
            int offsetValue = entryTable[entry] >> 16 & 0xffff;
            int recordSlot;
            // Reads a record only when it differs from the cached one; repeated loads from the
            // same record reuse indexData.
            if ((recordSlot = (entryTable[entry] & 0x7f) + 840) != loadedIndex) {
                if (!reader.openSlot(recordSlot)) {
                    return false;
                }

                if (reader.readInto(indexData, 11305) == 0) {
                    return false;
                }
                loadedIndex = recordSlot;
                reader.close();
                ScreenRenderer.collectGarbage();
            }
            entryOffset = offsetValue;
            // Each entry starts with a 4-byte little-endian length. Example: offset 0x123 and
            // length 500 put the payload at 0x127..0x31A.
            int length = readInt(indexData, entryOffset);
            entryOffset += 4;
            byte[] dest = target;
            if (target == null) {
                if (alloc) {
                    dest = new byte[length];
                } else if (length <= 11305) {
                    dest = indexData;
                } else {
                    overflowData = new byte[length];
                    dest = overflowData;
                }
                if (dest == null) {
                    return false;
                }
            }
            // After the copy the payload starts at index 0 of dest, so entryOffset becomes 0.
            if (dest != indexData) {
                System.arraycopy(indexData, entryOffset, dest, 0, length);
                entryOffset = 0;
            }
            if (entry >= 938 && entry <= 1047) {
                mediaType = 1;
            } else {
                mediaType = 0;
            }
            entryData = dest;
            entryLength = length;
            return true;
        }
        return false;
    }

    /**
     * Always loads image 12, whatever i is.
     */
    final boolean loadTitle(int i) {
        return loadImageSlot(12, true);
    }

    final void releaseTitle() {
        releaseImage(12);
    }

    final boolean loadImage(int imageId) {
        return loadImageSlot(imageId, true);
    }

    /**
     * Creates a holder for imageId if needed, decodes its group when imageId has no image yet, and
     * returns whether imageId ends with an image.
     */
    final boolean loadImageSlot(int imageId, boolean alloc) {
        if (imageId >= 0 && imageId < 139) {
            if (images[imageId] == null) {
                images[imageId] = gfx.newImageHolder();
            }

            if (images[imageId].image == null) {
                // Decoding the group's first entry also decodes the groupSize(imageId) entries
                // after it. A count of 0 decodes nothing and the call returns false.
                int count = groupSize(imageId);
                // Goes from the last member down to imageId and decodes each one, even a member
                // that already has an image.
                while (count-- > 0) {
                    int idx = imageId + count;
                    if (images[idx] == null) {
                        images[idx] = gfx.newImageHolder();
                    }

                    decodeImageInto(idx, images[idx]);
                }
            }

            return images[imageId].image != null;
        }
        return false;
    }

    /**
     * Returns false without loading when GameEngine.checkChecksum0 returns true; otherwise loads
     * the entry into the shared buffers and decodes it into target.
     */
    final boolean decodeImageInto(int imageId, ImageEntry target) {
        Object placeholder = null;
        if (GameEngine.checkChecksum0())
            return false;
        boolean result = false;
        if (loadEntryInto(imageId, null, false)) {
            result = ScreenRenderer.loadImage(entryData, entryOffset, entryLength, target);
        }
        return result;
    }

    /**
     * Table-driven CRC-32: start with all ones, fold each byte through crcTable, invert at the
     * end. Used to refresh the PNG palette chunk CRC after palette bytes are edited.
     */
    private int crc(byte[] data, int offset, int length) {
        int value = -1;
        while (length-- > 0) {
            int b = data[offset++] & 255;
            value = crcTable[(value ^ b) & 255] ^ value >>> 8;
        }
        return ~value;
    }

    /**
     * Loads a private copy of the PNG entry, writes rgb into palette entry 1, refreshes the chunk
     * CRC and decodes into target. Example: rgb 0x336699 writes bytes 0x33, 0x66, 0x99.
     */
    final boolean writeHeaderAndDecode(int imageId, ImageEntry target, int rgb, int extra) {
        if (!loadEntryInto(imageId, null, true)) return false;
        int palettePos = 3 + entryOffset;
        entryData[palettePos + 41] = (byte) (rgb >> 16);
        entryData[palettePos + 41 + 1] = (byte) (rgb >> 8);
        entryData[palettePos + 41 + 2] = (byte) rgb;
        // refresh the CRC of the patched palette chunk
        int palSize = (1 << entryData[24 + entryOffset]) * 3;
        // Byte 24 is the PNG bit depth, so depth 4 gives 16 entries and 48 bytes. The CRC covers
        // the 4-byte chunk type at 37 and the palette at 41, and is stored big-endian right after
        // the palette.
        int checksum = crc(entryData, 37 + entryOffset, palSize + 4);
        int crcPos = palSize + entryOffset;
        entryData[crcPos + 41 + 3] = (byte) checksum;
        entryData[crcPos + 41 + 2] = (byte) (checksum >> 8);
        entryData[crcPos + 41 + 1] = (byte) (checksum >> 16);
        entryData[crcPos + 41] = (byte) (checksum >> 24);
        return ScreenRenderer.loadImage(entryData, entryOffset, entryLength, target);
    }

    /**
     * For each group member without an image, loads a private copy, writes palette entries 0..16
     * from tbl, refreshes the CRC and decodes. tbl is read from byte 54 in groups of four with the
     * byte order reversed and the fourth byte skipped; example: tbl[54..57] = B, G, R, X writes
     * entry 0 as R, G, B.
     */
    final boolean loadPalettedImage(int imageId, int i1, int i2, byte[] tbl, int cols) {
        if (imageId < 0 || imageId >= 139) return false;
        int count = groupSize(imageId);
        while (count-- > 0) {
            int idx = imageId + count;
            if (images[idx] == null) images[idx] = gfx.newImageHolder();
            if (images[idx].image != null) continue;
            if (loadEntryInto(idx, null, true)) {
                int p = 54;
                for (int c = 0; c <= 16; ++c) {
                    int q = c * 3 + entryOffset;
                    entryData[q + 41 + 2] = tbl[p++];
                    entryData[q + 41 + 1] = tbl[p++];
                    entryData[q + 41] = tbl[p++];
                    ++p;
                }
                int palSize = (1 << entryData[24 + entryOffset]) * 3;
                int checksum = crc(entryData, 37 + entryOffset, palSize + 4);
                int t = palSize + entryOffset;
                entryData[t + 41 + 3] = (byte) checksum;
                entryData[t + 41 + 2] = (byte) (checksum >> 8);
                entryData[t + 41 + 1] = (byte) (checksum >> 16);
                entryData[t + 41] = (byte) (checksum >> 24);
                ScreenRenderer.loadImage(entryData, entryOffset, entryLength, images[idx]);
            }
        }
        return images[imageId].image != null;
    }

    /**
     * For palette entries 1..15 of each group member, takes the entry's first byte v and, for each
     * channel whose ratio byte is positive, stores v divided by it; other channels keep their
     * value. Example: v 200 with ratio {1, 2, 4} gives 200, 100, 50.
     */
    final boolean loadTintedImage(int imageId, int i1, int i2, byte[] ratio) {
        if (imageId < 0 || imageId >= 139) return false;
        int count = groupSize(imageId);
        while (count-- > 0) {
            int idx = imageId + count;
            if (images[idx] == null) images[idx] = gfx.newImageHolder();
            if (images[idx].image != null) continue;
            if (loadEntryInto(idx, null, true)) {
                for (int c = 1; c <= 15; ++c) {
                    int q = c * 3 + entryOffset;
                    int v = entryData[q + 41] & 0xff;
                    if (ratio[0] > 0) entryData[q + 41] = (byte) (v / ratio[0]);
                    if (ratio[1] > 0) entryData[q + 41 + 1] = (byte) (v / ratio[1]);
                    if (ratio[2] > 0) entryData[q + 41 + 2] = (byte) (v / ratio[2]);
                }
                int palSize = (1 << entryData[24 + entryOffset]) * 3;
                int checksum = crc(entryData, 37 + entryOffset, palSize + 4);
                int t = palSize + entryOffset;
                entryData[t + 41 + 3] = (byte) checksum;
                entryData[t + 41 + 2] = (byte) (checksum >> 8);
                entryData[t + 41 + 1] = (byte) (checksum >> 16);
                entryData[t + 41] = (byte) (checksum >> 24);
                ScreenRenderer.loadImage(entryData, entryOffset, entryLength, images[idx]);
            }
        }
        return images[imageId].image != null;
    }

    final void releaseImage(int imageId) {
        // The whole group of groupSize(imageId) entries is released, except those locked by
        // lockEntry.
        int count = groupSize(imageId);
        while (count-- > 0) {
            int idx = imageId + count;
            // Locked members are kept whole; unlocked ones lose their holder too, so a later load
            // creates a new one.
            if (images[idx] != null && lockTable[idx] == 0) {
                if (images[idx].image != null) {
                    ScreenRenderer.clearImage(images[idx]);
                }
                images[idx] = null;
            }
        }
    }

    /**
     * slot must be 0..17.
     */
    final void releaseAnimation(int slot) {
        if (animations[slot] != null) {
            animations[slot].release(this);
            animations[slot] = null;
        }
    }

    /**
     * Returns the holder only when it has a decoded image, and null otherwise, including for ids
     * outside 0..138.
     */
    final ImageEntry getImage(int imageId) {
        return imageId >= 0 && imageId < 139 ? images[imageId] != null && images[imageId].image != null ? images[imageId] : null : null;
    }

    /**
     * Ids 122..125 are bitmap fonts in FrameSet slots 0..3. A successful prepare sets currentFont
     * and a lineHeight of its frameSpan; a failed one sets lineHeight 0 and keeps the old
     * currentFont. Any other id uses the system font height.
     */
    final void selectFont(int font) {
        if (font >= 122 && font <= 125) {
            int idx = font - 122;
            if (animations[idx] == null) {
                animations[idx] = new FrameSet();
            }
            if (images[font] == null) {
                images[font] = gfx.newImageHolder();
            }
            int result;
            if (!animations[idx].prepare(font, this)) {
                result = 0;
            } else {
                currentFont = font;
                result = animations[idx].frameSpan;
            }
            lineHeight = result;
            return;
        }
        lineHeight = ScreenRenderer.getFontHeight();
        currentFont = font;
    }

    final void releaseFrame(int font) {
        if (font >= 122 && font <= 125) {
            releaseAnimation(font - 122);
        }
    }

    static int getLineHeight() {
        return ScreenRenderer.fontHeight;
    }

    /**
     * For text ids 139..920 the height comes from main.loadStrings: with wrapping and more than
     * one line it is (lines + 1) * fontHeight, else one fontHeight. Example: 3 lines at 12 give
     * 48. Other ids wrap the byte text in font 124 and add one fontHeight per line.
     */
    final int measureText(int textId, int i1, int wrapWidth) {
        if (textId >= 139 && textId <= 920) {
            textId -= 139;
            String[] lines = main.loadStrings(textId, wrapWidth);
            if (wrapWidth > 0) {
                if (lines != null) {
                    if (lines.length > 1) {
                        return lines.length * ScreenRenderer.fontHeight + ScreenRenderer.fontHeight;
                    }
                }
            }
            return ScreenRenderer.fontHeight;
        }
        int pos = textOffsets[textId];
        int lines = 0;
        int lineH = ScreenRenderer.fontHeight;
        // Wrapped lines go to a scratch buffer only so that pos advances.
        byte[] buf = new byte[256];
        while (pos >= 0) {
            if (wrapWidth > 0) {
                int next;
                if ((next = wrapBytes(mainData, pos, buf, 0, wrapWidth, 124)) == pos) {
                    return lines;
                }
                pos = next;
            } else pos = -1;
            lines += lineH;
        }
        return lines;
    }

    /**
     * Draws unwrapped at full alpha.
     */
    final int layoutText(int textId, int x, int y, int color, int anchor) {
        return layoutTextFull(textId, x, y, color, 255, anchor, 0);
    }

    /**
     * Returns 0 when GameEngine.checkChecksum0 returns true. Only text ids 139..920 are drawn,
     * returning the y below the text; other ids return y unchanged.
     */
    final int layoutTextFull(int textId, int x, int y, int color, int alpha, int anchor, int wrapWidth) {
        Object placeholder = null;
        if (GameEngine.checkChecksum0())
            return 0;
        if (textId >= 139 && textId <= 920) {
            // When debugIndex is 0 or more, main.names is reset and each id 139..919 is drawn once
            // through the byte path between printed separator lines, then debugIndex returns to
            // -1.
            if (debugIndex >= 0) {
                main.names = new String[782];
                System.out.println("***************************************");
                System.out.println("***************************************");
                for (int id = 139; id < 920; id++) {
                    debugIndex = id;
                    drawTextWrapped(id, x, y, currentFont, color, alpha, anchor, 0);
                }
                debugIndex = -1;
                System.out.println("***************************************");
                System.out.println("***************************************");
            }
            return drawTextWrapped(textId, x, y, currentFont, color, alpha, anchor, wrapWidth);
        }
        return y;
    }

    /**
     * Draws text 471 in font 124 with anchor 0x12, centred both ways, and returns the y below it.
     */
    final int measureWrapped(int x, int y, int color) {
        return drawTextWrapped(471, x, y, 124, color, 255, 18, 0);
    }

    /**
     * With main.strings loaded and no debug pass, text ids go to the renderer's drawItem.
     * Otherwise draws the bytes at textOffsets[textId] a line at a time, fontHeight apart, and
     * returns y plus the total line height. Example: y 100, two lines of 12 and anchor 4 start at
     * 88 and return 124.
     */
    private int drawTextWrapped(int textId, int x, int y, int font, int color, int alpha, int anchor, int wrapWidth) {
        if (textId >= 139 && textId <= 920 && main.strings != null && debugIndex < 0) {
            return gfx.drawItem(x, y, textId - 139, wrapWidth, anchor, color);
        }
        int pos = textOffsets[textId];
        int lineX = x;
        int lineY = y;
        int fontHeight = ScreenRenderer.fontHeight;
        // Vertical anchor: 4 puts the first line's bottom at y, and 2 alone centres it on y.
        if ((anchor & 6) != 0)
            if ((anchor & 4) == 4)
                lineY = y - fontHeight;
            else
                lineY = y - (fontHeight >> 1);
        byte[] line = new byte[256];
        while (pos >= 0) {
            if (wrapWidth > 0) {
                int next;
                if ((next = wrapBytes(mainData, pos, line, 0, wrapWidth, font)) == pos) {
                    break;
                }

                pos = next;
                lineX = x;
            } else {
                // Without wrapping the whole string is one line.
                copyCString(line, 0, mainData, pos);
                pos = -1;
            }

            // Horizontal anchor: 0x20 right-aligns, otherwise 0x10 centres on lineX.
            if ((anchor & 0x30) != 0) {
                int w = measureBytes(line, 0);
                if ((anchor & 0x20) == 32)
                    lineX -= w;
                else
                    lineX -= w >> 1;
            }

            int length = cStringLength(line, 0);
            gfx.drawText(lineX, lineY, line, length, color);
            lineY += fontHeight;
        }

        if ((anchor & 6) != 0) {
            if ((anchor & 4) == 4) {
                lineY += fontHeight;
            } else {
                lineY += fontHeight >> 1;
            }
        }
        return lineY;
    }

    /**
     * Wraps text textId from byte start into the scratch area of text 919 and returns where the
     * next line starts, relative to the text, or -1 when the rest fits. Example: text at 1000
     * whose next line starts at 1030 gives 30.
     */
    final int measureEntry(int textId, int start, int width, int font) {
        int r;
        if ((r = wrapBytes(mainData, textOffsets[textId] + start, mainData, textOffsets[919], width, font)) != -1) {
            r -= textOffsets[textId];
        }
        return r;
    }

    /**
     * Same as measureEntry but writes the line into the caller's buffer.
     */
    final int measureTextBytes(int textId, int start, byte[] line, int width, int font) {
        int r;
        if ((r = wrapBytes(mainData, textOffsets[textId] + start, line, 0, width, font)) != -1) {
            r -= textOffsets[textId];
        }
        return r;
    }

    /**
     * Copies one display line into dest and returns where the next line starts. It returns -1 when
     * the whole string fits in width and has no newline. Lines break after a space, newline or
     * hyphen, or at NUL. A hyphen stays on the line it ends.
     */
    private int wrapBytes(byte[] src, int pos, byte[] dest, int destPos, int width, int font) {
        byte[] newline = {10, 0};
        // measureBytes measures up to the NUL, so this checks the whole remaining string.
        if (measureBytes(src, pos) < width && findIn(src, pos, newline) == -1) {

            copyCString(dest, destPos, src, pos);
            return -1;
        }
        int start = pos;
        int lenPrev = 0;
        int done = 0;
        while (done == 0) {
            byte ch;
            while (src[pos] != 32 && src[pos] != 0 && (ch = src[pos++]) != 10 && ch != 45) ;

            // A word ending in a newline ends the line; if it still fits, the loop exits with the
            // newline left in dest.
            done = src[pos - 1] == 10 ? 1 : 0;
            // prevLen is the line length before this word, lenPrev the length with it.
            int prevLen = lenPrev;
            lenPrev = pos - start;
            copyBytes(dest, destPos, src, start, lenPrev);
            dest[destPos + lenPrev] = 0;
            if (src[pos] == 32) {
                ++pos;
            }

            int w;
            if ((w = measureBytes(dest, destPos)) < width) {
                continue;
            }

            // A first word wider than width is cut a byte at a time until it fits, and the next
            // line starts at the cut.
            if (prevLen == 0) {
                for (; w >= width; w = measureBytes(dest, destPos)) {
                    --lenPrev;
                    dest[destPos + lenPrev] = 0;
                }

                prevLen = lenPrev;
                pos = start + prevLen;
            } else if (pos != -1) {
                // Otherwise the line ends after the previous word, and the space after it is
                // skipped unless that word ended with a hyphen.
                pos = start + prevLen;
                if (src[pos - 1] != 45)
                    ++pos;
            }

            copyBytes(dest, destPos, src, start, prevLen);
            dest[destPos + prevLen] = 0;
            break;
        }
        return pos;
    }

    /**
     * Width in the system font of main.strings entry textId - 139; textId must be 139..920.
     */
    static int stringWidth(int textId) {
        return ScreenRenderer.font.stringWidth(main.strings[textId - 139]);
    }

    static int stringWidthOf(int textId) {
        return ScreenRenderer.font.stringWidth(main.strings[textId - 139]);
    }

    /**
     * Width of the NUL-terminated bytes starting at pos.
     */
    final int measureBytes(byte[] bytes, int pos) {
        return ScreenRenderer.measureText(bytes, pos, cStringLength(bytes, pos));
    }

    final int measureChar(byte ch) {
        return measureBytes(new byte[]{ch, 0}, 0);
    }

    final void drawEntry(int imageId, int cell, int cells, int x, int y, int anchor) {
        drawImage(imageId, cell, cells, x, y, 255, anchor);
    }

    final void drawImage(int imageId, int cell, int cells, int dstX, int dstY, int alpha, int anchor) {
        if (imageId >= 0 && imageId < 139) {
            ImageEntry entry = images[imageId];
            // Image 1's image is reloaded from a bundled resource on each call, and any exception
            // from that load is ignored.
            if (imageId == 1) {
                try {
                    entry.image = Image.createImage("/trackselect_indicator.png");
                } catch (Exception ex) {
                }
            }
            if (entry != null && entry.image != null) {
                // The image is a horizontal strip of equal cells and cell picks one. Example: width
                // 96 and cells = 4 give cellW 24, and cell 2 is read from x 48. cells must not be
                // 0.
                int cellW = entry.width / cells;
                // Same anchor bits as text: 0x20 right, 0x10 centre, 4 bottom, 2 vertical centre,
                // applied to one cell.
                if ((anchor & 0x30) != 0)
                    if ((anchor & 0x20) == 32)
                        dstX -= cellW;
                    else
                        dstX -= cellW >> 1;
                if ((anchor & 6) != 0)
                    if ((anchor & 4) == 4)
                        dstY -= entry.height;
                    else
                        dstY -= entry.height >> 1;
                clipRect.x = dstX;
                clipRect.y = dstY;
                clipRect.width = cellW;
                clipRect.height = entry.height;
                offset.x = cell * cellW;
                offset.y = 0;
                // Draws only one cell because clipRect limits the screen area to the cell width.
                drawRegion(imageId, clipRect, offset);
                return;
            }
        }
    }

    final void drawRegion(int imageId, Rect rect, Sprite pos) {
        if (imageId >= 0 && imageId < 139 && images[imageId] != null && images[imageId].image != null) {
            gfx.drawClipped(images[imageId], rect, pos, false);
        }
    }

    final void drawAnchored(int imageId, int x, int y, int anchor) {
        drawAt(imageId, x, y, 255, anchor, false);
    }

    /**
     * Anchor 9 sets none of the 0x30 or 6 bits, so x and y give the top-left corner.
     */
    final void drawMirrored(int imageId, int x, int y) {
        drawAt(imageId, x, y, 255, 9, true);
    }

    /**
     * Image 31 is loaded on demand when its slot is empty; other ids draw only if already loaded.
     */
    final void drawAt(int imageId, int x, int y, int alpha, int anchor, boolean mirrored) {
        if (imageId >= 0 && imageId < 139) {
            ImageEntry entry = images[imageId];
            if (imageId == 31 && entry == null) {
                loadImageSlot(imageId, true);
                entry = images[imageId];
            }
            if (entry != null && entry.image != null) {
                if ((anchor & 0x30) != 0)
                    if ((anchor & 0x20) == 32)
                        x -= entry.width;
                    else
                        x -= entry.width >> 1;
                if ((anchor & 6) != 0)
                    if ((anchor & 4) == 4)
                        y -= entry.height;
                    else
                        y -= entry.height >> 1;
                clipRect.x = x;
                clipRect.y = y;
                clipRect.width = entry.width;
                clipRect.height = entry.height;
                offset.x = 0;
                offset.y = 0;
                gfx.drawClipped(entry, clipRect, offset, mirrored);
                return;
            }
        }
    }

    /**
     * 0 when the image is not loaded, and likewise in getHeight.
     */
    final int getWidth(int imageId) {
        if (imageId >= 0 && imageId < 139) {
            ImageEntry entry;
            if ((entry = images[imageId]) != null && entry.image != null) {
                return entry.width;
            }
        }
        return 0;
    }

    final int getHeight(int imageId) {
        if (imageId >= 0 && imageId < 139) {
            ImageEntry entry;
            if ((entry = images[imageId]) != null && entry.image != null) {
                return entry.height;
            }
        }
        return 0;
    }

    /**
     * Parses entry 1048 once into scripts[0]: a little-endian 16-bit count, that many 16-bit
     * values, then a 16-bit byte count and that many bytes. Later calls return true while
     * shortValues is set.
     */
    final boolean loadShortTable(int entry) {
        if (scripts[0] == null) {
            scripts[0] = new TileData();
        }
        if (scripts[0].shortValues != null) {
            return true;
        }
        if (!loadEntryInto(1048, null, false)) {
            return false;
        }
        int pos = entryOffset;
        short count = (short) (((entryData[pos + 1] & 255) << 8) + (entryData[pos] & 255));
        pos += 2;
        scripts[0].shortValues = new short[count];
        for (int i1 = 0; i1 < count; ++i1) {
            scripts[0].shortValues[i1] = (short) (((entryData[pos + 1] & 255) << 8) + (entryData[pos] & 255));
            pos += 2;
        }

        short byteCount = (short) (((entryData[pos + 1] & 255) << 8) + (entryData[pos] & 255));
        pos += 2;
        scripts[0].byteValues = new byte[byteCount];
        for (int i1 = 0; i1 < byteCount; ++i1) {
            scripts[0].byteValues[i1] = entryData[pos++];
        }
        // The parsed values are held in scripts[0], so the overflow copy is no longer needed.
        clearOverflow();
        return true;
    }

    final void releaseScript(int slot) {
        if (scripts[slot] != null) {
            scripts[slot].shortValues = null;
            scripts[slot].byteValues = null;
            scripts[slot] = null;
        }
    }

    /**
     * Ids 122..138 map to FrameSet slot id - 122 and to image id; the group is prepared only while
     * the first slot's count is 0. Ids outside that range return false.
     */
    final boolean prepareAnimation(int id, boolean opaque) {
        if (id >= 122 && id <= 138) {
            int base = id - 122;
            if (animations[base] == null) {
                animations[base] = new FrameSet();
            }
            if (animations[base].count == 0) {
                // Prepares the whole group of groupSize(id) consecutive animations. The first
                // failure stops and returns false, leaving earlier ones prepared.
                int count = groupSize(id);
                for (int n = 0; n < count; ++n) {
                    if (animations[base + n] == null) {
                        animations[base + n] = new FrameSet();
                    }

                    if (images[id + n] == null) {
                        images[id + n] = gfx.newImageHolder();
                    }

                    if (!animations[base + n].prepare(id + n, this)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only while ready: copies the entry into streamBuffer and plays entryLength bytes with the
     * mediaType set by loadEntryInto.
     */
    public final boolean playSound(int entry) {
        if (ready && loadEntryInto(entry, streamBuffer, true)) {
            gfx.playMusic(entry, streamBuffer, entryLength, mediaType);
            return true;
        }
        return false;
    }

    final void stopMusic() {
        gfx.stopMusic();
    }

    /**
     * Reads 13 little-endian ints from record 909 into values, which must hold at least 13.
     */
    final boolean readHeader(int[] values, int count) {
        if (!reader.openSlot(909)) {
            return false;
        }
        for (int i1 = 0; i1 < 13; ++i1) {
            if (!reader.readBytes(wordBuffer, 0, 4)) {
                return false;
            }
            values[i1] = readInt(wordBuffer, 0);
        }
        reader.close();
        return true;
    }

    /**
     * Writes values[0..12] as 52 bytes to record 909, advancing pos by what writeInt returns.
     * Returns true once the record opens.
     */
    final boolean writeHeader(int[] values, int count) {
        if (!writer.openSlot(909)) {
            return false;
        }
        int pos = 0;
        byte[] bs = new byte[52];
        for (int i2 = 0; i2 < 13; ++i2) {
            pos += RecordStream.writeInt(bs, pos, values[i2]);
        }
        writer.writeBytes(bs, pos);
        writer.close();
        return true;
    }

    // linear congruential generator
    final int nextRandom() {
        // Wraps modulo 2^32 and returns bits 16..30, so results are 0..32767. Example: seed 0
        // becomes 1 and returns 0.
        randSeed = 22695477 * randSeed + 1;
        return randSeed >> 16 & 0x7fff;
    }

    /**
     * Covers 0..bound-1 for bound of 1 or more; bound 0 gives a range of 2 through abs, so 0 or 1.
     */
    final int randomBelow(int bound) {
        return randomBetween(0, bound - 1);
    }

    /**
     * low is added to a value in 0..range-1, so when high < low results run upward from low.
     * Example: low 5, high 2 gives 5..8.
     */
    final int randomBetween(int low, int high) {
        int range = abs(high - low) + 1;
        return nextRandom() % range + low;
    }

    final boolean isPressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    final boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }

    /**
     * Call once per frame. Presses are applied before releases, so a key pressed and released in
     * one frame shows in pressedKeys but not heldKeys. Only keys in mask 0x2a8f repeat, and the
     * repeat restarts whenever the held set changes.
     */
    final void updateKeys(int elapsed) {
        int prevHeld = heldKeys;
        pressedKeys = pressedNext;
        heldKeys |= pressedKeys;
        pressedNext = 0;
        releasedKeys = releasedNext;
        releasedNext = 0;
        heldKeys &= ~releasedKeys;
        int repeatKeys;
        if ((repeatKeys = heldKeys & 0x2a8f) == 0 || heldKeys != prevHeld) {
            repeatTimer = -1;
        }

        // A held key re-fires first after 500 ms, then every 125 ms. elapsed is the time in the
        // same units.
        if (repeatKeys != 0) {
            // Example with elapsed 50: the timer goes -1, 49, 99 and on to 549, fires on that
            // frame, resets to 0 and adds 50.
            if (repeatTimer == -1) {
                repeatDelay = 500;
            } else if (repeatTimer >= repeatDelay) {
                pressedKeys |= repeatKeys;
                repeatDelay = 125;
                repeatTimer = 0;
            }

            repeatTimer += elapsed;
        }
    }

    /**
     * repeatTimer is left alone; the next updateKeys resets it because heldKeys is 0.
     */
    final void resetKeys() {
        pressedKeys = 0;
        heldKeys = 0;
        pressedNext = 0;
        releasedKeys = 0;
        releasedNext = 0;
    }

    final int pressedMask(int mask) {
        return pressedKeys & mask;
    }

    /**
     * Maps a device key code through gfx.keyMap rows of {code, mask}; an unmapped key adds 0. The
     * event takes effect at the next updateKeys.
     */
    final void addKey(int key, boolean pressed) {
        int mask = 0;
        for (int row = 0; row < gfx.keyMapCount; ++row) {
            if (gfx.keyMap[row][0] == key) {
                mask = gfx.keyMap[row][1];
                break;
            }
        }
        if (pressed) {
            pressedNext |= mask;
        } else {
            releasedNext |= mask;
        }
    }

    /**
     * Zero width or height means the full screen size. A negative origin shrinks the size and
     * clamps to 0, and the rectangle is trimmed at the right and bottom. Returns whether any part
     * is on screen. Example on a 240-wide screen: x -10, width 50 becomes x 0, width 40.
     */
    final boolean clipTo(int clipX, int clipY, int clipW, int clipH) {
        if (clipW == 0) clipW = width;
        if (clipH == 0) clipH = height;
        if (clipX >= width) clipW = 0;
        if (clipY >= height) clipH = 0;
        if (clipX < 0) {
            clipW += clipX;
            clipX = 0;
        }
        if (clipY < 0) {
            clipH += clipY;
            clipY = 0;
        }
        if (clipX + clipW >= width) clipW -= clipX + clipW - width;
        if (clipY + clipH >= height) clipH -= clipY + clipH - height;
        gfx.clipRect.x = clipX;
        gfx.clipRect.y = clipY;
        gfx.clipRect.width = clipW;
        gfx.clipRect.height = clipH;
        return clipX < width && clipY < height && clipX + clipW >= 0 && clipY + clipH >= 0;
    }

    final void fillBackground(int color) {
        gfx.fillScreen(color);
    }

    final void drawBox(int x1, int y1, int x2, int y2, int color) {
        gfx.drawFrame(x1, y1, x2, y2, color);
    }

    final void fillBox(int x, int y, int width, int height, int fillColor, int borderColor) {
        gfx.fillArea(x, y, width, height, fillColor, borderColor);
    }

    /**
     * When not ready it returns true without doing anything; otherwise stops the music and loads
     * length bytes of streamBuffer.
     */
    final boolean playStream(int length, boolean loop, int i1) {
        if (ready) {
            gfx.stopMusic();
            return gfx.loadMusic(streamBuffer, length, loop, 1);
        }
        return true;
    }

    final boolean startLoadedSound() {
        return gfx.startLoadedMusic();
    }

    /**
     * Unsigned little-endian 16-bit read; bytes 0x34, 0x12 give 0x1234.
     */
    private static int readShort(byte[] data, int pos) {
        return 0 | (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff;
    }

    /**
     * Little-endian 32-bit read, as used for the index and entry lengths.
     */
    static int readInt(byte[] data, int pos) {
        return 0 | (data[pos + 3] & 0xff) << 24 | (data[pos + 2] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff;
    }

    /**
     * Ids 917..920 are formatted as Strings in main.strings; other ids are formatted in place in
     * mainData, overwriting the dest text, which needs room for the result.
     */
    final void formatStringEntry(int dest, int template, int argId) {
        if (isReserved(dest)) {
            main.strings[dest - 139] = TextUtil.replaceToken(main.strings[template - 139], "%s", main.strings[argId - 139]);
        } else {
            formatWithDelim(mainData, textOffsets[dest], mainData, textOffsets[template], mainData, textOffsets[argId]);
        }
    }

    /**
     * Writes into the bytes of text 918.
     */
    private void formatToTemp(int i, byte[] template, int argId) {
        formatWithDelim(mainData, textOffsets[918], template, 0, mainData, textOffsets[argId]);
    }

    final void formatBytes(int dest, int template, byte[] arg) {
        if (isReserved(dest)) {
            main.strings[dest - 139] = TextUtil.replaceToken(main.strings[template - 139], "%s", new String(arg));
        } else {
            formatWithDelim(mainData, textOffsets[dest], mainData, textOffsets[template], arg, 0);
        }
    }

    /**
     * main.strings[779] is the String for text id 918.
     */
    static void setTitle(byte[] bs) {
        main.strings[779] = new String(bs);
    }

    private static boolean isReserved(int textId) {
        return textId >= 917 && textId <= 920;
    }

    /**
     * Copies template to dest with its first placeholder replaced by the NUL-terminated arg;
     * without a placeholder it is a plain copy. Example: a 6-byte template with the placeholder at
     * bytes 2..3 and a 1-byte arg gives 5 bytes.
     */
    private void formatWithDelim(byte[] dest, int destPos, byte[] template, int templatePos, byte[] arg, int argPos) {
        int pos;
        formatSpec[1] = 115;
        if ((pos = findIn(template, templatePos, formatSpec)) == -1) {
            copyCString(dest, destPos, template, templatePos);
            return;
        }
        int pre = pos - templatePos;
        copyBytes(dest, destPos, template, templatePos, pre);
        copyCString(dest, destPos + pre, arg, argPos);
        // The text after the placeholder is appended where the arg ended, skipping the
        // placeholder's two bytes.
        copyCString(dest, destPos + cStringLength(dest, destPos), template, templatePos + pre + 2);
    }

    final void copyFormatted(byte[] dest, int template, int number) {
        formatIntTo(dest, 0, mainData, textOffsets[template], number);
    }

    /**
     * Ids 917..920 get the number as a String; other ids are formatted in place in mainData.
     */
    final void formatInt(int dest, int template, int number) {
        if (isReserved(dest)) {
            main.strings[dest - 139] = TextUtil.replaceToken(main.strings[template - 139], "%i", new StringBuffer().append("").append(number).toString());
        } else {
            formatIntTo(mainData, textOffsets[dest], mainData, textOffsets[template], number);
        }
    }

    /**
     * Like formatWithDelim, but the placeholder is replaced by the number in decimal. Example:
     * -305 writes a minus sign, stores digits 5, 0, 3 and copies them back reversed as 305.
     */
    private void formatIntTo(byte[] dest, int destPos, byte[] template, int templatePos, int number) {
        formatSpec[1] = 105;
        int pos;
        if ((pos = findIn(template, templatePos, formatSpec)) == -1) {
            copyCString(dest, destPos, template, templatePos);
            return;
        }
        int pre = pos - templatePos;
        copyBytes(dest, destPos, template, templatePos, pre);
        int num = number;
        int out = destPos + pre;
        int digits = 0;
        if (num < 0) {
            dest[out++] = 45;
            num = -num;
        }
        do {
            this.digitBuffer[digits++] = (byte) (num % 10 + 48);
        } while ((num /= 10) != 0);
        while (digits-- > 0) {
            dest[out++] = this.digitBuffer[digits];
        }
        dest[out] = 0;
        copyCString(dest, destPos + cStringLength(dest, destPos), template, templatePos + pre + 2);
    }

    /**
     * Fills text 918 from template and two text ids with two replaceToken passes, the second
     * working on the first's result.
     */
    final void formatTwo(int i, int template, int firstId, int secondId) {
        if (isReserved(918)) {
            main.strings[779] = TextUtil.replaceToken(main.strings[template - 139], "%s", main.strings[firstId - 139]);
            main.strings[779] = TextUtil.replaceToken(main.strings[779], "%s", main.strings[secondId - 139]);
        } else {
            formatWithDelim(stringBuffer, 0, mainData, textOffsets[template], mainData, textOffsets[firstId]);
            formatToTemp(918, stringBuffer, secondId);
        }
    }

    /**
     * Like formatTwo, but both arguments are numbers turned into decimal Strings.
     */
    final void formatIntTwo(int i, int template, int first, int second) {
        if (isReserved(918)) {
            main.strings[779] = TextUtil.replaceToken(main.strings[template - 139], "%i", new StringBuffer().append("").append(first).toString());
            main.strings[779] = TextUtil.replaceToken(main.strings[779], "%i", new StringBuffer().append("").append(second).toString());
        } else {
            copyFormatted(stringBuffer, template, first);
            formatIntTo(mainData, textOffsets[918], stringBuffer, 0, second);
        }
    }

    /**
     * Returns without change when GameEngine.checkChecksum9 returns true; otherwise fills a number
     * then a text argument into text 918.
     */
    final void formatPair(int template, int number, int argId) {
        Object placeholder = null;
        if (GameEngine.checkChecksum9())
            return;
        if (isReserved(918)) {
            main.strings[779] = TextUtil.replaceToken(main.strings[template - 139], "%i", new StringBuffer().append("").append(number).toString());
            main.strings[779] = TextUtil.replaceToken(main.strings[779], "%s", main.strings[argId - 139]);
        } else {
            copyFormatted(stringBuffer, template, number);
            formatToTemp(918, stringBuffer, argId);
        }
    }

    static void copyString(byte[] dest, byte[] src) {
        copyCString(dest, 0, src, 0);
    }

    /**
     * Copies text 920's bytes over text 918's.
     */
    final void copyStatusToTemp() {
        copyCString(mainData, textOffsets[918], mainData, textOffsets[920]);
    }

    /**
     * Only ids 917..920 are stored; others are ignored.
     */
    static void setString(int textId, byte[] bytes) {
        if (textId >= 917 && textId <= 920) {
            main.strings[textId - 139] = new String(bytes);
        }
    }

    /**
     * Copies up to and including the NUL, which the source must contain within range.
     */
    static void copyCString(byte[] dest, int destPos, byte[] src, int srcPos) {
        do {
            dest[destPos++] = src[srcPos];
        } while (src[srcPos++] != 0);
    }

    /**
     * Copies exactly length bytes and adds no NUL.
     */
    private static void copyBytes(byte[] dest, int destPos, byte[] src, int srcPos, int length) {
        for (; length > 0; --length) {
            dest[destPos++] = src[srcPos++];
        }
    }

    private int findIn(byte[] haystack, int pos, byte[] needle) {
        return indexOf(haystack, pos, needle, 0);
    }

    final int findAt(byte[] haystack, int pos, int textId) {
        return indexOf(haystack, pos, mainData, textOffsets[textId]);
    }

    /**
     * Returns the position in haystack where the NUL-terminated needle at needle[needlePos] first
     * matches. Returns -1 for an empty needle or no match.
     */
    private int indexOf(byte[] haystack, int pos, byte[] needle, int needlePos) {
        int matched = 0;
        if (needle[needlePos] == 0) {
            return -1;
        }
        int needleLength = cStringLength(needle, needlePos);
        do {
            int matchStart = pos;
            // A mismatch resets matched, and the outer loop carries on from the byte after the one
            // that failed; reaching the haystack's NUL mid-match gives -1.
            while (haystack[pos] == needle[needlePos + matched++]) {
                if (matched == needleLength || needle[needlePos + matched] == 0) {
                    return matchStart;
                }
                ++pos;
                if (haystack[pos] == 0) {
                    return -1;
                }

            }
            matched = 0;
        } while (haystack[pos++] != 0);
        return -1;
    }

    /**
     * Byte length of text textId, NUL excluded.
     */
    final int measureEntryLength(int textId) {
        return cStringLength(mainData, textOffsets[textId]);
    }

    static int stringLength(byte[] bs) {
        return cStringLength(bs, 0);
    }

    /**
     * Counts bytes before the first NUL, also stopping when the next index reaches the array end.
     * Example: {65, 66, 0} gives 2.
     */
    static int cStringLength(byte[] bytes, int pos) {
        int len = 0;
        while (bytes[pos++] != 0 && pos < bytes.length)
            ++len;

        return len;
    }

    /**
     * -1 normally; 0 or more starts the one-off pass in layoutTextFull and sends drawTextWrapped
     * down the byte path.
     */
    static int debugIndex = -1;
}
