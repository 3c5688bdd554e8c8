package com;

/**
 * Sprite atlas metadata container.
 *
 * <p>Parses and stores a collection of sub-image records extracted from
 * a mix data entry. Each record defines a frame's source rectangle and
 * alignment offsets.
 *
 * <p>Animation frames share a base sprite sheet image; see {@link #prepare(int, DrawCanvas)}
 * for the reference-counted sharing mechanism.
 */
final class FrameSet {

    // Sub-image records from the entry data
    private ByteRecord[] entries = null;
    int count = 0;

    // Overall animation properties
    private int index;
    int limit;
    int frameSpan;

    // Values derived while parsing the records
    private byte topAnchor;
    private byte mode;
    private int pending;

    // Sharing mechanism — animations share one image
    private int parent = -1;
    private byte refCount = 0;

    // Pre-allocated frame (reused per frame draw call)
    private Rect drawRect;
    private Sprite position;

    /**
     * Load animation data and initialize the image atlas.
     *
     * <p>If the image is already loaded, returns immediately. Otherwise:
     * <ol>
     *   <li>Sets frame limit to 255 and creates pre-allocated frames</li>
     *   <li>If entries are not loaded, loads entry data from archive</li>
     *   <li>For entries in the animation range whose entry data is 4 bytes long:
     *       references a shared parent entry and copies its data</li>
     *   <li>For other entries: parses the entry data directly</li>
     *   <li>Decodes and loads image data via {@code canvas.decodeImageInto()}</li>
     * </ol>
     */
    final boolean prepare(int index, DrawCanvas canvas) {
        // An already decoded image means this set is prepared, so the refCount is left unchanged.
        if (canvas.images[index].image != null) {
            return true;
        }
        this.index = index;
        limit = 255;
        drawRect = canvas.gfx.newRect();
        position = canvas.gfx.newPoint();

        if (entries == null) {
            // Entry ids are the index plus 799, so index 122 loads entry 921.
            if (!canvas.loadEntry(this.index - 122 + 921)) {
                return false;
            }

            // Indexes 122 to 125 with a 4-byte entry hold only a header. They borrow the records
            // of their group's first animation.
            if (this.index >= 122 && this.index <= 125 && canvas.entryLength == 4) {
                // Shared animation — reference parent entry
                int metaOff = canvas.entryOffset;
                // The four header bytes are read little-endian. For example, bytes 01 02 03 04
                // give 0x04030201.
                int header = (canvas.entryData[metaOff + 3] & 0xFF) << 24
                        | (canvas.entryData[metaOff + 2] & 0xFF) << 16
                        | (canvas.entryData[metaOff + 1] & 0xFF) << 8
                        | canvas.entryData[metaOff] & 0xFF;

                // Walk back to find the parent (first) entry of the group
                for (parent = this.index;
                        parent > 122
                        && ((canvas.entryTable[parent] >> 8) & 0xFF) == 1;
                        parent--) {
                }
                // The walk above stops at 122 at the lowest, so parent becomes a slot from 0 to 3.
                // For example, index 124 walking back to 122 gives slot 0.
                parent -= 122;

                if (canvas.animations[parent] == null) {
                    canvas.animations[parent] = new FrameSet();
                }

                // The first borrower parses the parent's records, which sets its refCount to 1.
                // Later borrowers add one reference each.
                if (canvas.animations[parent].entries == null) {
                    if (!canvas.loadEntry(parent + 921)) {
                        return false;
                    }
                    if (!canvas.animations[parent].parseEntries(
                            canvas.entryData, canvas.entryOffset)) {
                        return false;
                    }
                } else {
                    canvas.animations[parent].refCount++;
                }

                // This shares the parent's array reference, so unref must go through the parent
                // and not free records itself.
                entries = canvas.animations[parent].entries;
                count = canvas.animations[parent].count;
                mode = canvas.animations[parent].mode;
                topAnchor = canvas.animations[parent].topAnchor;
                frameSpan = canvas.animations[parent].frameSpan;
                pending = canvas.animations[parent].pending;

                // On decode failure, the parent reference taken above is given back.
                if (!canvas.writeHeaderAndDecode(
                        this.index, canvas.images[this.index], header, 1)) {
                    unref(canvas);
                    return false;
                }
                return true;
            }

            if (!parseEntries(canvas.entryData, canvas.entryOffset)) {
                return false;
            }
        } else {
            // Records are already held, so this is one more user of them.
            refCount++;
        }

        // On decode failure, the reference counted above is given back.
        if (!canvas.decodeImageInto(this.index, canvas.images[this.index])) {
            unref(canvas);
            return false;
        }
        return true;
    }

    /**
     * Parse sub-image records from a mix entry's byte data:
     * a count byte, a mode byte, then 10-byte records.
     *
     * <pre>
     *   struct record {       // 10 bytes each
     *     byte  flags;        // offset 0: frame height
     *     byte  volume;       // offset 1: frame width
     *     byte  pan;          // offset 2: x offset
     *     byte  pitch;        // offset 3: y offset
     *     byte  attack;       // offset 4: x anchor
     *     byte  release;      // offset 5: y anchor
     *     short length;       // offset 6: srcX (atlas source rectangle)
     *     short offset;       // offset 8: srcY (atlas source rectangle)
     *   }
     * </pre>
     */
    private boolean parseEntries(byte[] data, int offset) {
        int pos = offset;
        // The count byte is read unsigned, 0 to 255.
        count = data[pos++] & 0xFF;
        mode = data[pos++];
        pending = 0;
        entries = new ByteRecord[count];
        if (entries == null) {
            count = 0;
            return false;
        }

        for (int i = 0; i < count; i++) {
            entries[i] = new ByteRecord();
            entries[i].height = data[pos++];
            entries[i].width = data[pos++];
            entries[i].offsetX = data[pos++];
            entries[i].offsetY = data[pos++];
            entries[i].anchorX = data[pos++];
            entries[i].anchorY = data[pos++];
            // length and offset are little-endian shorts
            entries[i].sourceX = (short) ((data[pos + 1] & 0xFF) << 8
                    | data[pos] & 0xFF);
            pos += 2;
            entries[i].sourceY = (short) ((data[pos + 1] & 0xFF) << 8
                    | data[pos] & 0xFF);
            pos += 2;
        }

        // Smallest release value and largest release + flags give the spread
        int maxExtent = 0;
        // frameSpan is the vertical span. For example, releases 2 and 5 with flags 10 and 8 give 13
        // - 2 + 1 = 12. With no records it is 0 - 99 + 1 = -98.
        topAnchor = 99;
        frameSpan = 0;
        for (int i = 0; i < count; i++) {
            if (topAnchor > entries[i].anchorY) {
                topAnchor = entries[i].anchorY;
            }
            if (entries[i].anchorY + (entries[i].height & 0xFF) > maxExtent) {
                maxExtent = entries[i].anchorY + (entries[i].height & 0xFF);
            }
        }
        frameSpan = maxExtent - topAnchor + 1;

        // After parsing, this set is the only holder. Each later prepare or borrower adds one.
        refCount = 1;
        return true;
    }

    /** Release the animation's image and sub-image entries. */
    final void release(DrawCanvas canvas) {
        // This does nothing once count is 0, which happens when the records are dropped.
        if (count > 0) {
            canvas.releaseImage(index);
            unref(canvas);
        }
    }

    /**
     * Reference-counted unload.
     *
     * <p>If parent is set, forwards to the parent. When refCount reaches 0,
     * releases the sub-image entry data.
     */
    private void unref(DrawCanvas canvas) {
        // A borrowing set forwards the release to its parent and drops its own view of the shared
        // records at once.
        if (parent != -1) {
            if (canvas.animations[parent] != null) {
                canvas.animations[parent].unref(canvas);
            }
            entries = null;
            count = 0;
        } else {
            refCount--;
            if (refCount == 0) {
                entries = null;
                count = 0;
            }
        }
    }

    /**
     * Render an animation sub-image at a specific position.
     *
     * <p>Adjusts the draw point by the alignment offsets stored in the entry,
     * then calls {@link DrawCanvas#drawRegion(int, Rect, Sprite)} with
     * the source rectangle from the atlas metadata. Uses pre-allocated context
     * and position fields to avoid per-frame allocation.
     */
    final void placeEntry(int x, int y, int spriteIdx, boolean renderMode,
            DrawCanvas canvas) {
        // The draw point is shifted by anchor minus offset. For example, y 100, pitch 3 and
        // release 5 give 102.
        drawRect.y = y - (entries[spriteIdx].offsetY - entries[spriteIdx].anchorY);
        // Width and height are read as unsigned bytes, 0 to 255.
        drawRect.width = entries[spriteIdx].width & 0xFF;
        drawRect.height = entries[spriteIdx].height & 0xFF;
        // The source corner goes into the reused Sprite, so no object is allocated per draw.
        position.x = entries[spriteIdx].sourceX;
        position.y = entries[spriteIdx].sourceY;
        drawRect.x = x - (entries[spriteIdx].offsetX - entries[spriteIdx].anchorX);
        canvas.drawRegion(index, drawRect, position);
    }

}
