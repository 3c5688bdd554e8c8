package com;

import com.ea.simsdj.main;

import javax.microedition.lcdui.Image;

public final class DrawCanvas {
    public ScreenRenderer gfx;
    AnimationPlayer cache;
    RecordStream reader = new RecordStream();
    java.util.Hashtable textCache = new java.util.Hashtable();
    RecordStream writer = new RecordStream();
    byte[] entryData;
    int entryOffset;
    int entryLength;
    private int pendingFlag;
    private int loadedIndex;
    int width;
    int height;
    int[] entryTable = new int[1075];
    private byte[] lockTable = new byte[1075];
    ImageEntry[] images = new ImageEntry[140];
    int[] imageOffsets = new int[921];
    FrameSet[] animations = new FrameSet[18];
    TileData[] scripts = new TileData[2];
    byte[] mainData = null;
    private byte[] indexData = null;
    private byte[] blockData = null;
    private byte[] overflowData = null;
    byte[] streamBuffer = null;
    private int[] crcTable = new int[256];
    private int randSeed;
    public int mode = 0;
    boolean ready;
    boolean flagA;
    boolean musicOn;
    boolean sfxOn;
    private byte[] saveBuffer = new byte[20];
    int currentIndex;
    int resultCode;
    int lastIndex = -1;
    int pressedKeys;
    int heldKeys;
    private int releasedKeys;
    private int pressedNext;
    private int releasedNext;
    int repeatTimer;
    private int repeatDelay;
    private byte[] wordBuffer = new byte[4];
    private byte[] stringBuffer = new byte[256];
    private byte[] formatSpec = new byte[3];
    private byte[] digitBuffer = new byte[16];
    private Rect clipRect;
    private Sprite offset;

    public static final int abs(int value) { return value >= 0 ? value : -value; }

    public static final int min(int a, int b) { return a <= b ? a : b; }

    public static final int max(int a, int b) { return a >= b ? a : b; }

    DrawCanvas() {
        gfx = new ScreenRenderer();
        cache = new AnimationPlayer();
    }

    final boolean load(main game) {
        gfx.init(game);
        DrawCanvas self = this;
        // CRC-32 lookup table
        for (int i = 0; i < 256; ++i) {
            int crc = i;
            for (int bit = 0; bit < 8; ++bit)
                if ((crc & 1) == 1)
                    crc = 0xEDB88320 ^ crc >>> 1;
                else
                    crc >>>= 1;

            self.crcTable[i] = crc;
        }
        formatSpec[0] = 37;
        formatSpec[1] = 105;
        formatSpec[2] = 0;
        width = gfx.screenWidth;
        height = gfx.screenHeight;
        clipTo(0, 0, 0, 0);
        reader.init(game, 1);
        writer.init(game, 2);
        clipRect = gfx.newRect();
        offset = gfx.newPoint();
        for (int i = 0; i < 921; ++i)
            imageOffsets[i] = 0;

        for (int i = 0; i < 139; ++i)
            images[i] = null;

        for (int i = 0; i < 17; ++i)
            animations[i] = null;

        for (int i = 0; i < 1; ++i)
            scripts[i] = null;

        for (int i = 0; i < 1075; ++i)
            lockTable[i] = 0;

        mainData = new byte[37600];
        indexData = new byte[11305];
        streamBuffer = new byte[15000];
        blockData = new byte[7050];
        if (mainData == null || indexData == null || streamBuffer == null)
            return false;
        byte[] name = {105, 110, 105, 116, 46, 100, 97, 116, 0};
        if (!reader.openFromBytes(name, 0))
            return false;
        byte[] idx = indexData;
        // The read order matters: entryTable[139] must be filled before the record it names is
        // opened below.
        if (!reader.readBytes(idx, 0, 4300))
            return false;
        int pos = 0;
        // The index is 1075 little-endian ints (4300 bytes). For text entries 139..920 the high
        // half is also the string's offset into mainData.
        for (int idx2 = 0; idx2 < 1075; ++idx2) {
            entryTable[idx2] = readInt(indexData, pos);
            if (idx2 >= 139 && idx2 <= 920)
                imageOffsets[idx2] = entryTable[idx2] >> 16 & 0xffff;

            pos += 4;
        }

        byte[] blk = blockData;
        if (!reader.readBytes(blk, 0, 7050))
            return false;
        if (!reader.readBytes(mainData, 35884, 692))
            return false;
        reader.close();
        // The low 7 bits of an entry pick its record, 840 + value. Bits 8..15 hold the group count
        // read by getFlags, and bits 16..31 hold the byte offset inside the record. Example:
        // 0x01230205 means record 845, 2 entries, offset 0x123.
        int slot = (entryTable[139] & 0x7f) + 840;
        if (!reader.openSlot(slot))
            return false;
        if (reader.readInto(mainData, 35884) == 0)
            return false;
        reader.close();
        loadedIndex = -1;
        randSeed = ScreenRenderer.timeMillis();
        ready = false;
        flagA = false;
        musicOn = gfx.checkRingtone();
        sfxOn = gfx.loadMoreGamesMode();
        gfx.readAppVersion(saveBuffer);
        return true;
    }

    final void unload()
    {
        // Locks are cleared first so the release loops below can free every image.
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
        gfx.resetInput();
        clearOverflow();
        mainData = null;
        indexData = null;
        streamBuffer = null;
        blockData = null;
        reader.close();
        writer.close();
        AnimationPlayer player = cache;
        DrawCanvas self = this;
        AnimationPlayer anim = player;
        for (int i = 0; i < 8; ++i) {
            if (anim.renderers[i] != null) {
                anim.renderers[i].release(self);
            }
            anim.renderers[i] = null;
        }
        gfx.stopMedia();
    }

    /**
     * Locked entries survive releaseImage; only unload clears the locks.
     */
    final boolean lockEntry(int i) {
        int count = getFlags(i);
        while (count-- > 0) {
            lockTable[i + count] = 1;
        }
        return i >= 0 && i <= 121 ? loadImageSlot(i, true) : i >= 139 && i <= 920;
    }

    final void loadBlock(int block) {
        int i = (entryTable[139] & 0x7f) + 840 + block;
        if (!reader.openSlot(i)) {
            return;
        }
        if (reader.readInto(mainData, 35884) == 0) {
            return;
        }
        reader.close();
        // Each block is 7050 bytes: a first-entry index, a count, that many shorts replacing the
        // high half of consecutive entries, then 701 shorts giving new text offsets for 139..839.
        int pos = block * 7050;
        int count = readShort(blockData, pos);
        pos += 2;
        int count1 = readShort(blockData, pos);
        pos += 2;
        while (count1-- > 0) {
            // Only the offset half is replaced; the record and count bits of the entry stay as
            // they are.
            int packed = entryTable[count] & 0xffff | readShort(blockData, pos) << 16;
            pos += 2;
            entryTable[count] = packed;
            count++;
        }
        for (int k = 139; k < 840; k++) {
            imageOffsets[k] = readShort(blockData, pos);
            pos += 2;
        }
        this.lastIndex = block;
    }

    private void clearOverflow() {
        if (overflowData != null) {
            overflowData = null;
        }
    }

    final int getFlags(int i) {
        return i > -1 && i < 1075 ? entryTable[i] >> 8 & 0xff : 0;
    }

    final boolean loadEntry(int i) {
        return loadEntryInto(i, null, false);
    }

    final boolean loadEntryInto(int i, byte[] target, boolean alloc) {
        if (i > -1 && i < 1075) {
            // Text entries live in mainData, so there is nothing to read for them.
            if (i >= 139 && i <= 920)
                return true;
            clearOverflow();
            int offsetValue = entryTable[i] >> 16 & 0xffff;
            int sizeIdx;
            // indexData caches one record, and loadedIndex names it. Loading an entry from another
            // record overwrites the buffer, so entryData from an earlier call is only valid until
            // the next call that switches records.
            if ((sizeIdx = (entryTable[i] & 0x7f) + 840) != loadedIndex) {
                if (!reader.openSlot(sizeIdx)) {
                    return false;
                }

                if (reader.readInto(indexData, 11305) == 0) {
                    return false;
                }
                loadedIndex = sizeIdx;
                reader.close();
                ScreenRenderer.collectGarbage();
            }
            entryOffset = offsetValue;
            // Each entry starts with a 4-byte little-endian length, and the payload follows it.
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
            // When a separate buffer is used, the payload starts at 0 in it. Otherwise entryOffset
            // keeps pointing inside indexData.
            if (dest != indexData) {
                System.arraycopy(indexData, entryOffset, dest, 0, length);
                entryOffset = 0;
            }
            if (i >= 938 && i <= 1047) {
                pendingFlag = 1;
            } else {
                pendingFlag = 0;
            }
            entryData = dest;
            entryLength = length;
            return true;
        }
        return false;
    }

    final boolean loadTitle(int i) {
        return loadImageSlot(12, true);
    }

    final void releaseTitle() {
        releaseImage(12);
    }

    final boolean loadImage(int i) {
        return loadImageSlot(i, true);
    }

    final boolean loadImageSlot(int i, boolean alloc) {
        if (i >= 0 && i < 139) {
            if (images[i] == null) {
                images[i] = gfx.newImageHolder();
            }

            if (images[i].image == null) {
                // Decoding the group's first entry also decodes the getFlags(i) entries after it.
                // A count of 0 decodes nothing and the call returns false.
                int count = getFlags(i);
                while (count-- > 0) {
                    int idx = i + count;
                    if (images[idx] == null) {
                        images[idx] = gfx.newImageHolder();
                    }

                    decodeImageInto(idx, images[idx]);
                }
            }

            return images[i].image != null;
        }
        return false;
    }

    final boolean decodeImageInto(int i, ImageEntry target) {
        Object placeholder = null;
        if (GameEngine.checkChecksum0())
            return false;
        boolean result = false;
        int idx = i;
        if (loadEntryInto(i, null, false)) {
            result = ScreenRenderer.loadImage(entryData, entryOffset, entryLength, target);
        }
        return result;
    }

    /**
     * Standard CRC-32: start at all ones and invert the result.
     */
    private int crc(byte[] data, int offset, int length) {
        int value = -1;
        while (length-- > 0) {
            int b = data[offset++] & 255;
            value = crcTable[(value ^ b) & 255] ^ value >>> 8;
        }
        return ~value;
    }

    final boolean writeHeaderAndDecode(int i, ImageEntry target, int rgb, int extra) {
        int idx = i;
        if (!loadEntryInto(i, null, true)) return false;
        // Starting at 3 skips palette entry 0, so only entry 1 gets the given colour.
        int p4 = 3 + entryOffset;
        entryData[p4 + 41] = (byte) (rgb >> 16);
        entryData[p4 + 41 + 1] = (byte) (rgb >> 8);
        entryData[p4 + 41 + 2] = (byte) rgb;
        // refresh the CRC of the patched palette chunk
        int palSize = (1 << entryData[24 + entryOffset]) * 3;
        int checksum = crc(entryData, 37 + entryOffset, palSize + 4);
        int p6 = palSize + entryOffset;
        entryData[p6 + 41 + 3] = (byte) checksum;
        entryData[p6 + 41 + 2] = (byte) (checksum >> 8);
        entryData[p6 + 41 + 1] = (byte) (checksum >> 16);
        entryData[p6 + 41] = (byte) (checksum >> 24);
        return ScreenRenderer.loadImage(entryData, entryOffset, entryLength, target);
    }

    final boolean loadPalettedImage(int i, int i1, int i2, byte[] tbl, int cols) {
        if (i < 0 || i >= 139) return false;
        int count = getFlags(i);
        while (count-- > 0) {
            int idx = i + count;
            if (images[idx] == null) images[idx] = gfx.newImageHolder();
            if (images[idx].image != null) continue;
            int unusedIdx = idx;
            if (loadEntryInto(idx, null, true)) {
                int p = 54;
                // Source palette entries are 4 bytes from tbl[54]. The first three are written in
                // reverse channel order and the fourth is skipped. Example: entry c reads tbl[54 +
                // 4c .. 54 + 4c + 2].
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
        return images[i].image != null;
    }

    final boolean loadTintedImage(int i, int i1, int i2, byte[] ratio) {
        if (i < 0 || i >= 139) return false;
        int count = getFlags(i);
        while (count-- > 0) {
            int idx = i + count;
            if (images[idx] == null) images[idx] = gfx.newImageHolder();
            if (images[idx].image != null) continue;
            int unusedIdx = idx;
            if (loadEntryInto(idx, null, true)) {
                // Entry 0 is left unchanged. All three channels are derived from the original
                // first byte v, and a ratio of 0 or less leaves that channel as it is.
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
        return images[i].image != null;
    }

    final void releaseImage(int i) {
        // The whole group of getFlags(i) entries is released, except those locked by lockEntry.
        int count = getFlags(i);
        while (count-- > 0) {
            int idx = i + count;
            if (images[idx] != null && lockTable[idx] == 0) {
                if (images[idx].image != null) {
                    ScreenRenderer.clearImage(images[idx]);
                }
                images[idx] = null;
            }
        }
    }

    final void releaseAnimation(int i) {
        if (animations[i] != null) {
            animations[i].release(this);
            animations[i] = null;
        }
    }

    final ImageEntry getImage(int i) {
        return i >= 0 && i < 139 ? images[i] != null && images[i].image != null ? images[i] : null : null;
    }

    final void selectFrame(int v) {
        // Entries 122..125 map to animation slots 0..3. Otherwise the font height is reported.
        if (v >= 122 && v <= 125) {
            DrawCanvas self = this;
            int idx = v - 122;
            if (self.animations[idx] == null) {
                self.animations[idx] = new FrameSet();
            }
            if (self.images[v] == null) {
                self.images[v] = self.gfx.newImageHolder();
            }
            int result;
            if (!self.animations[idx].prepare(v, self)) {
                result = 0;
            } else {
                self.currentIndex = v;
                result = self.animations[idx].minIndex;
            }
            resultCode = result;
            return;
        }
        resultCode = ScreenRenderer.getFontHeight();
        currentIndex = v;
    }

    final void releaseFrame(int i) {
        if (i >= 122 && i <= 125) {
            releaseAnimation(i - 122);
        }
    }

    static int getLineHeight() {
        return ScreenRenderer.fontHeight;
    }

    final int measureText(int i, int i1, int i2) {
        if (i >= 139 && i <= 920) {
            i -= 139;
            String[] ss = main.loadStrings(i, i2);
            if (i2 > 0) {
                if (ss != null) {
                    if (ss.length > 1) {
                        return ss.length * ScreenRenderer.fontHeight + ScreenRenderer.fontHeight;
                    }
                }
            }
            return ScreenRenderer.fontHeight;
        }
        int offset0 = imageOffsets[i];
        int lines = 0;
        int lineH = ScreenRenderer.fontHeight;
        byte[] buf = new byte[256];
        while (offset0 >= 0) {
            if (i2 > 0) {
                int next;
                if ((next = wrapBytes(mainData, offset0, buf, 0, i2, 124)) == offset0) {
                    return lines;
                }
                offset0 = next;
            } else offset0 = -1;
            lines += lineH;
        }
        return lines;
    }

    final int layoutText(int i, int i1, int i2, int i3, int i4) {
        return layoutTextFull(i, i1, i2, i3, 255, i4, 0);
    }

    final int layoutTextFull(int i, int i1, int i2, int i3, int i4, int i5, int i6) {
        Object placeholder = null;
        if (GameEngine.checkChecksum0())
            return 0;
        if (i >= 139 && i <= 920) {
            if (debugIndex >= 0) {
                main.names = new String[782];
                System.out.println("***************************************");
                System.out.println("***************************************");
                for (int i7 = 139; i7 < 920; i7++) {
                    debugIndex = i7;
                    drawTextWrapped(i7, i1, i2, currentIndex, i3, i4, i5, 0);
                }
                debugIndex = -1;
                System.out.println("***************************************");
                System.out.println("***************************************");
            }
            return drawTextWrapped(i, i1, i2, currentIndex, i3, i4, i5, i6);
        }
        return i2;
    }

    final int measureWrapped(int i, int i1, int i2) {
        return drawTextWrapped(471, i, i1, 124, i2, 255, 18, 0);
    }

    private int drawTextWrapped(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        if (i >= 139 && i <= 920 && main.strings != null && debugIndex < 0) {
            return gfx.drawItem(i1, i2, i - 139, i7, i6, i4);
        }
        byte[] bs = mainData;
        int offset0 = imageOffsets[i];
        int i9 = i6;
        int i10 = i4;
        int i11 = i3;
        int i12 = i2;
        int i13 = i1;
        int i14 = offset0;
        byte[] bs0 = bs;
        DrawCanvas self = this;
        int i15 = i13;
        int i16 = i12;
        int k = ScreenRenderer.fontHeight;
        // Anchor bits: 4 puts y at the bottom and 2 at the middle. The same offset is added back
        // after drawing so the return value is the y below the text block.
        if ((i9 & 6) != 0)
            if ((i9 & 4) == 4)
                i16 = i12 - k;
            else
                i16 = i12 - (k >> 1);
        byte[] bs1 = new byte[256];
        while (i14 >= 0) {
            if (i7 > 0) {
                int next;
                // No progress means wrapBytes could place nothing more, so stop rather than loop
                // forever.
                if ((next = self.wrapBytes(bs0, i14, bs1, 0, i7, i11)) == i14) {
                    break;
                }

                i14 = next;
                i15 = i13;
            } else {
                copyCString(bs1, 0, bs0, i14);
                i14 = -1;
            }

            // Horizontal anchor: 0x20 right-aligns, otherwise 0x10 centres on i15.
            if ((i9 & 0x30) != 0) {
                int w = self.measureBytes(bs1, 0);
                if ((i9 & 0x20) == 32)
                    i15 -= w;
                else
                    i15 -= w >> 1;
            }

            int c1 = cStringLength(bs1, 0);
            gfx.drawText(i15, i16, bs1, c1, i10);
            i16 += k;
        }

        if ((i9 & 6) != 0) {
            if ((i9 & 4) == 4) {
                i16 += k;
            } else {
                i16 += k >> 1;
            }
        }
        return i16;
    }

    final int measureEntry(int i, int i1, int i2, int i3) {
        int r;
        if ((r = wrapBytes(mainData, imageOffsets[i] + i1, mainData, imageOffsets[919], i2, i3)) != -1) {
            r -= imageOffsets[i];
        }
        return r;
    }

    final int measureTextBytes(int i, int i1, byte[] bs, int i2, int i3) {
        int r;
        if ((r = wrapBytes(mainData, imageOffsets[i] + i1, bs, 0, i2, i3)) != -1) {
            r -= imageOffsets[i];
        }
        return r;
    }

    /**
     * Copies one display line into bs1 and returns where the next line starts. It returns -1 when
     * the whole string fits in width i2 and has no newline. Lines break after a space, newline or
     * hyphen, or at NUL. A hyphen stays on the line it ends.
     */
    private int wrapBytes(byte[] bs, int i, byte[] bs1, int i1, int i2, int i3) {
        byte[] bs2 = {10, 0};
        if (measureBytes(bs, i) < i2 && findIn(bs, i, bs2) == -1) {

            copyCString(bs1, i1, bs, i);
            return -1;
        }
        int start = i;
        int lenPrev = 0;
        int done = 0;
        while (done == 0) {
            byte ch;
            while (bs[i] != 32 && bs[i] != 0 && (ch = bs[i++]) != 10 && ch != 45) ;

            done = bs[i - 1] == 10 ? 1 : 0;
            int prevLen = lenPrev;
            lenPrev = i - start;
            copyBytes(bs1, i1, bs, start, lenPrev);
            bs1[i1 + lenPrev] = 0;
            if (bs[i] == 32) {
                ++i;
            }

            int w;
            if ((w = measureBytes(bs1, i1)) < i2) {
                continue;
            }

            // Even the first word is too wide, so characters are trimmed until it fits and the
            // next line resumes mid-word.
            if (prevLen == 0) {
                for (; w >= i2; w = measureBytes(bs1, i1)) {
                    --lenPrev;
                    bs1[i1 + lenPrev] = 0;
                }

                prevLen = lenPrev;
                i = start + prevLen;
            } else if (i != -1) {
                i = start + prevLen;
                // Past the space that ended the last fitting word; a hyphen break has nothing to
                // skip.
                if (bs[i - 1] != 45)
                    ++i;
            }

            copyBytes(bs1, i1, bs, start, prevLen);
            bs1[i1 + prevLen] = 0;
            break;
        }
        return i;
    }

    static int stringWidth(int i) {
        return ScreenRenderer.font.stringWidth(main.strings[i - 139]);
    }

    static int stringWidthOf(int i) {
        return ScreenRenderer.font.stringWidth(main.strings[i - 139]);
    }

    final int measureBytes(byte[] bs, int i) {
        return ScreenRenderer.measureText(bs, i, cStringLength(bs, i));
    }

    final int measureChar(byte ch) {
        return measureBytes(new byte[]{ch, 0}, 0);
    }

    final void drawEntry(int i, int i1, int i2, int i3, int i4, int i5) {
        drawImage(i, i1, i2, i3, i4, 255, i5);
    }

    final void drawImage(int i, int i1, int i2, int dstX, int dstY, int alpha, int anchor) {
        if (i >= 0 && i < 139) {
            ImageEntry l1 = images[i];
            if (i == 1) {
                try {
                    l1.image = Image.createImage("/trackselect_indicator.png");
                } catch (Exception ex) {
                }
            }
            if (l1 != null && l1.image != null) {
                // The image is a horizontal strip of i2 equal cells and i1 picks one. Example:
                // width 96 and i2 = 4 give cellW 24, and cell 2 is read from x 48. i2 must not be
                // 0.
                int cellW = l1.width / i2;
                if ((anchor & 0x30) != 0)
                    if ((anchor & 0x20) == 32)
                        dstX -= cellW;
                    else
                        dstX -= cellW >> 1;
                if ((anchor & 6) != 0)
                    if ((anchor & 4) == 4)
                        dstY -= l1.height;
                    else
                        dstY -= l1.height >> 1;
                clipRect.x = dstX;
                clipRect.y = dstY;
                clipRect.width = cellW;
                clipRect.height = l1.height;
                offset.x = i1 * cellW;
                offset.y = 0;
                drawRegion(i, clipRect, offset);
                return;
            }
        }
    }

    final void drawRegion(int i, Rect rect, Sprite pos) {
        if (i >= 0 && i < 139 && images[i] != null && images[i].image != null) {
            gfx.drawClipped(images[i], rect, pos, false);
        }
    }

    final void drawCentered(int i, int i1, int i2, int i3) {
        drawAt(i, i1, i2, 255, i3, false);
    }

    final void drawBottom(int i, int i1, int i2) {
        drawAt(i, i1, i2, 255, 9, true);
    }

    final void drawAt(int i, int x, int y, int i1, int anchor, boolean clip) {
        if (i >= 0 && i < 139) {
            ImageEntry l1 = images[i];
            if (i == 31 && l1 == null) {
                loadImageSlot(i, true);
                l1 = images[i];
            }
            if (l1 != null && l1.image != null) {
                if ((anchor & 0x30) != 0)
                    if ((anchor & 0x20) == 32)
                        x -= l1.width;
                    else
                        x -= l1.width >> 1;
                if ((anchor & 6) != 0)
                    if ((anchor & 4) == 4)
                        y -= l1.height;
                    else
                        y -= l1.height >> 1;
                clipRect.x = x;
                clipRect.y = y;
                clipRect.width = l1.width;
                clipRect.height = l1.height;
                offset.x = 0;
                offset.y = 0;
                gfx.drawClipped(l1, clipRect, offset, clip);
                return;
            }
        }
    }

    final int getWidth(int i) {
        if (i >= 0 && i < 139) {
            ImageEntry l1;
            if ((l1 = images[i]) != null && l1.image != null) {
                return l1.width;
            }
        }
        return 0;
    }

    final int getHeight(int i) {
        if (i >= 0 && i < 139) {
            ImageEntry l1;
            if ((l1 = images[i]) != null && l1.image != null) {
                return l1.height;
            }
        }
        return 0;
    }

    final boolean loadShortTable(int i) {
        if (scripts[0] == null) {
            scripts[0] = new TileData();
        }
        if (scripts[0].shortValues != null) {
            return true;
        }
        if (!loadEntryInto(1048, null, false)) {
            return false;
        }
        int f = entryOffset;
        short count = (short) (((entryData[f + 1] & 255) << 8) + (entryData[f] & 255));
        f += 2;
        scripts[0].shortValues = new short[count];
        for (int i1 = 0; i1 < count; ++i1) {
            scripts[0].shortValues[i1] = (short) (((entryData[f + 1] & 255) << 8) + (entryData[f] & 255));
            f += 2;
        }

        short count1 = (short) (((entryData[f + 1] & 255) << 8) + (entryData[f] & 255));
        f += 2;
        scripts[0].byteValues = new byte[count1];
        for (int i1 = 0; i1 < count1; ++i1) {
            scripts[0].byteValues[i1] = entryData[f++];
        }
        clearOverflow();
        return true;
    }

    final void releaseScript(int i) {
        if (scripts[i] != null) {
            scripts[i].shortValues = null;
            scripts[i].byteValues = null;
            scripts[i] = null;
        }
    }

    final boolean prepareAnimation(int i, boolean z) {
        if (i >= 122 && i <= 138) {
            int base = i - 122;
            if (animations[base] == null) {
                animations[base] = new FrameSet();
            }
            if (animations[base].count == 0) {
                // Prepares the whole group of getFlags(i) consecutive animations. The first
                // failure stops and returns false, leaving earlier ones prepared.
                int d = getFlags(i);
                for (int i2 = 0; i2 < d; ++i2) {
                    if (animations[base + i2] == null) {
                        animations[base + i2] = new FrameSet();
                    }

                    if (images[i + i2] == null) {
                        images[i + i2] = gfx.newImageHolder();
                    }

                    if (!animations[base + i2].prepare(i + i2, this)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public final boolean playSound(int i) {
        // The payload is copied into streamBuffer, so its length must fit 15000 bytes.
        if (ready && loadEntryInto(i, streamBuffer, true)) {
            int len = entryLength;
            gfx.writeData(i, streamBuffer, len, pendingFlag);
            return true;
        }
        return false;
    }

    final void endFrame() {
        gfx.resetInput();
    }

    final boolean readHeader(int[] values, int i) {
        if (!reader.openSlot(909)) {
            return false;
        }
        // The header is 13 little-endian ints (52 bytes) in record 909. writeHeader uses the same
        // layout.
        for (int i1 = 0; i1 < 13; ++i1) {
            byte[] bs = wordBuffer;
            if (!reader.readBytes(bs, 0, 4)) {
                return false;
            }
            values[i1] = readInt(wordBuffer, 0);
        }
        reader.close();
        return true;
    }

    final boolean writeHeader(int[] values, int i) {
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
        // Returns 15 bits, 0..32767. The seed wraps mod 2^32 through int overflow.
        randSeed = 22695477 * randSeed + 1;
        return randSeed >> 16 & 0x7fff;
    }

    final int randomBelow(int i) {
        return randomBetween(0, i - 1);
    }

    final int randomBetween(int i, int i1) {
        // Both ends are inclusive. Example: (3, 7) gives range 5 and results 3..7.
        int range = abs(i1 - i) + 1;
        return nextRandom() % range + i;
    }

    final boolean isPressed(int i) {
        return (pressedKeys & i) != 0;
    }

    final boolean isHeld(int i) {
        return (heldKeys & i) != 0;
    }

    /**
     * Presses and releases from addKey are latched into the Next fields and take effect here once
     * per frame, so pressedKeys holds only new presses for one frame.
     */
    final void updateKeys(int i) {
        int prevHeld = heldKeys;
        pressedKeys = pressedNext;
        heldKeys |= pressedKeys;
        pressedNext = 0;
        releasedKeys = releasedNext;
        releasedNext = 0;
        heldKeys &= ~releasedKeys;
        int i1;
        // Only keys in mask 0x2a8f auto-repeat. Any change in the held set restarts the repeat
        // delay.
        if ((i1 = heldKeys & 0x2a8f) == 0 || heldKeys != prevHeld) {
            repeatTimer = -1;
        }

        // A held key re-fires first after 500 ms, then every 125 ms. i is the elapsed time in the
        // same units.
        if (i1 != 0) {
            if (repeatTimer == -1) {
                repeatDelay = 500;
            } else if (repeatTimer >= repeatDelay) {
                pressedKeys |= i1;
                repeatDelay = 125;
                repeatTimer = 0;
            }

            repeatTimer += i;
        }
    }

    final void resetKeys() {
        pressedKeys = 0;
        heldKeys = 0;
        pressedNext = 0;
        releasedKeys = 0;
        releasedNext = 0;
    }

    final int pressedMask(int i) {
        return pressedKeys & i;
    }

    final void addKey(int key, boolean pressed) {
        int mask = 0;
        for (int i2 = 0; i2 < gfx.vendorCount; ++i2) {
            // A key with no mapping gives mask 0 and is ignored.
            if (gfx.keyMap[i2][0] == key) {
                mask = gfx.keyMap[i2][1];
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
     * A width or height of 0 means the full screen. The rectangle is then clipped to the screen.
     * Example: (-10, 0, 50, 0) becomes x 0, width 40, full height. Returns whether any part is on
     * screen.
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

    final void setDrawMode(int i) {
        gfx.fillScreen(i);
    }

    final void drawRaw(int i, int i1, int i2, int i3, int i4) {
        gfx.drawFrame(i, i1, i2, i3, i4);
    }

    final void drawRawEx(int i, int i1, int i2, int i3, int i4, int i5) {
        gfx.fillArea(i, i1, i2, i3, i4, i5);
    }

    final boolean playStream(int i, boolean z, int i1) {
        if (ready) {
            gfx.resetInput();
            return gfx.sendRecord(streamBuffer, i, z, 1);
        }
        return true;
    }

    final boolean isSoundReady() {
        return gfx.isReady();
    }

    /**
     * Little-endian, as are all index and header values.
     */
    private static int readShort(byte[] bs, int i) {
        return 0 | (bs[i + 1] & 0xff) << 8 | bs[i] & 0xff;
    }

    static int readInt(byte[] bs, int i) {
        return 0 | (bs[i + 3] & 0xff) << 24 | (bs[i + 2] & 0xff) << 16 | (bs[i + 1] & 0xff) << 8 | bs[i] & 0xff;
    }

    final void formatStringEntry(int i, int i1, int i2) {
        if (isReserved(i)) {
            main.strings[i - 139] = TextUtil.replaceToken(main.strings[i1 - 139], "%s", main.strings[i2 - 139]);
        } else {
            formatWithDelim(mainData, imageOffsets[i], mainData, imageOffsets[i1], mainData, imageOffsets[i2]);
        }
    }

    private void formatToTemp(int i, byte[] bs, int i1) {
        formatWithDelim(mainData, imageOffsets[918], bs, 0, mainData, imageOffsets[i1]);
    }

    final void formatBytes(int i, int i1, byte[] bs) {
        if (isReserved(i)) {
            main.strings[i - 139] = TextUtil.replaceToken(main.strings[i1 - 139], "%s", new String(bs));
        } else {
            formatWithDelim(mainData, imageOffsets[i], mainData, imageOffsets[i1], bs, 0);
        }
    }

    static void setTitle(byte[] bs) {
        main.strings[779] = new String(bs);
    }

    /**
     * Entries 917..920 are kept as Strings in main.strings at index i - 139, so 918 is 779. They
     * are formatted with replaceToken instead of in mainData.
     */
    private static boolean isReserved(int i) {
        return i >= 917 && i <= 920;
    }

    private void formatWithDelim(byte[] bs, int i, byte[] bs1, int i1, byte[] bs2, int i2) {
        int pos;
        // formatSpec is a NUL-terminated two-byte token. Its second byte is set before each search
        // so one buffer serves both formats.
        formatSpec[1] = 115;
        if ((pos = findIn(bs1, i1, formatSpec)) == -1) {
            byte[] bs3 = bs1;
            byte[] bs4 = bs;
            copyCString(bs, i, bs3, i1);
            return;
        }
        int pre = pos - i1;
        copyBytes(bs, i, bs1, i1, pre);
        copyCString(bs, i + pre, bs2, i2);
        // Skips the two-byte token and appends the rest of the template after the inserted text.
        copyCString(bs, i + cStringLength(bs, i), bs1, i1 + pre + 2);
    }

    final void copyFormatted(byte[] bs, int i, int i1) {
        formatIntTo(bs, 0, mainData, imageOffsets[i], i1);
    }

    final void formatInt(int i, int i1, int i2) {
        if (isReserved(i)) {
            main.strings[i - 139] = TextUtil.replaceToken(main.strings[i1 - 139], "%i", new StringBuffer().append("").append(i2).toString());
        } else {
            formatIntTo(mainData, imageOffsets[i], mainData, imageOffsets[i1], i2);
        }
    }

    private void formatIntTo(byte[] bs, int i, byte[] bs1, int i1, int i2) {
        formatSpec[1] = 105;
        int pos;
        if ((pos = findIn(bs1, i1, formatSpec)) == -1) {
            byte[] bs2 = bs1;
            byte[] bs3 = bs;
            copyCString(bs, i, bs2, i1);
            return;
        }
        int pre = pos - i1;
        copyBytes(bs, i, bs1, i1, pre);
        int num = i2;
        int dst = i + pre;
        byte[] bs2 = bs;
        DrawCanvas self = this;
        int out = dst;
        int digits = 0;
        if (num < 0) {
            bs2[out++] = 45;
            num = -num;
        }
        // Digits come out least significant first, so they are buffered and written in reverse.
        do {
            self.digitBuffer[digits++] = (byte) (num % 10 + 48);
        } while ((num /= 10) != 0);
        while (digits-- > 0) {
            bs2[out++] = self.digitBuffer[digits];
        }
        bs2[out] = 0;
        copyCString(bs, i + cStringLength(bs, i), bs1, i1 + pre + 2);
    }

    final void formatTwo(int i, int i1, int i2, int i3) {
        if (isReserved(918)) {
            main.strings[779] = TextUtil.replaceToken(main.strings[i1 - 139], "%s", main.strings[i2 - 139]);
            main.strings[779] = TextUtil.replaceToken(main.strings[779], "%s", main.strings[i3 - 139]);
        } else {
            byte[] bs = stringBuffer;
            int i4 = i2;
            int i5 = i1;
            byte[] bs1 = bs;
            DrawCanvas self = this;
            formatWithDelim(bs1, 0, self.mainData, self.imageOffsets[i5], self.mainData, self.imageOffsets[i4]);
            formatToTemp(918, stringBuffer, i3);
        }
    }

    final void formatIntTwo(int i, int i1, int i2, int i3) {
        if (isReserved(918)) {
            main.strings[779] = TextUtil.replaceToken(main.strings[i1 - 139], "%i", new StringBuffer().append("").append(i2).toString());
            main.strings[779] = TextUtil.replaceToken(main.strings[779], "%i", new StringBuffer().append("").append(i3).toString());
        } else {
            copyFormatted(stringBuffer, i1, i2);
            byte[] bs = stringBuffer;
            formatIntTo(mainData, imageOffsets[918], bs, 0, i3);
        }
    }

    final void formatPair(int i, int i1, int i2) {
        Object placeholder = null;
        if (GameEngine.checkChecksum9())
            return;
        if (isReserved(918)) {
            main.strings[779] = TextUtil.replaceToken(main.strings[i - 139], "%i", new StringBuffer().append("").append(i1).toString());
            main.strings[779] = TextUtil.replaceToken(main.strings[779], "%s", main.strings[i2 - 139]);
        } else {
            copyFormatted(stringBuffer, i, i1);
            formatToTemp(918, stringBuffer, i2);
        }
    }

    static void copyString(byte[] bs, byte[] bs1) {
        copyCString(bs, 0, bs1, 0);
    }

    final void drawStatus() {
        copyCString(mainData, imageOffsets[918], mainData, imageOffsets[920]);
    }

    static void setString(int i, byte[] bs) {
        if (i >= 917 && i <= 920) {
            main.strings[i - 139] = new String(bs);
        }
    }

    /**
     * Copies through the terminating NUL. There is no bound check, so the destination must have
     * room.
     */
    static void copyCString(byte[] bs, int i, byte[] bs1, int i1) {
        do {
            bs[i++] = bs1[i1];
        } while (bs1[i1++] != 0);
    }

    private static void copyBytes(byte[] bs, int i, byte[] bs1, int i1, int i2) {
        for (; i2 > 0; --i2) {
            bs[i++] = bs1[i1++];
        }
    }

    private int findIn(byte[] bs, int i, byte[] bs1) {
        return indexOf(bs, i, bs1, 0);
    }

    final int findAt(byte[] bs, int i, int i1) {
        return indexOf(bs, i, mainData, imageOffsets[i1]);
    }

    /**
     * Returns the position in bs where the NUL-terminated needle at bs1[i1] first matches. Returns
     * -1 for an empty needle or no match.
     */
    private int indexOf(byte[] bs, int i, byte[] bs1, int i1) {
        int i2 = 0;
        if (bs1[i1] == 0) {
            return -1;
        }
        byte[] bs2 = bs1;
        int c1 = cStringLength(bs1, i1);
        do {
            int i3 = i;
            while (bs[i] == bs1[i1 + i2++]) {
                if (i2 == c1 || bs1[i1 + i2] == 0) {
                    return i3;
                }
                ++i;
                if (bs[i] == 0) {
                    return -1;
                }

            }
            i2 = 0;
        } while (bs[i++] != 0);
        return -1;
    }

    final int measureEntryLength(int i) {
        return cStringLength(mainData, imageOffsets[i]);
    }

    static int stringLength(byte[] bs) {
        return cStringLength(bs, 0);
    }

    /**
     * Stops at NUL or at the end of the array, whichever comes first.
     */
    static int cStringLength(byte[] bs, int i) {
        int len = 0;
        while (bs[i++] != 0 && i < bs.length)
            ++len;

        return len;
    }

    static int debugIndex = -1;
}
