package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {
    public DrawCanvas screen;
    public SpriteLayout state;
    private MixData board;
    private MenuCursor renderer;
    BattleState actor;
    private boolean busy;
    int[] params;
    int counter;
    private boolean animating;
    private boolean active;
    private boolean ready;
    int[] counts;
    int[] counts2;
    int selected;
    int[] heights;
    PackedRecord[] items;
    private PackedRecord[] allUnits;
    int selectedSlot;
    int currentIndex;
    int[] costs;
    int[] lastTargets;
    private int[] cumulative;
    int[][] grid;
    int lives;
    private int lastOption;
    private int fade;
    private int flash;
    private int gems;
    private boolean fullVelocity;
    private int[] excludedNotes;
    private int minNoteGap;
    private CursorPoint cursor;
    private byte flags;
    private int bonus;
    private int bonusTimer;
    private int idleTicks;
    private int[] menuFocus;
    private int[] picked;

    /**
     * Dispatches on key: 4 sets the screen up, 16 tears it down, 8 advances it one tick, and 1 and
     * 2 act on the item at slot.
     */
    private void handleResultsScreen(int slot, int key) {
        RecordData item = state.items[slot];
        if (key == 4) {
            state.dirty = true;
            screen.loadImage(24);
            screen.loadImage(20);
            renderer.show(screen, params[7], params[8], params[9]);
            for (int i = 0; i < 10; i++) {
                // Entries 0 to 6 start at 0 and 7 to 9 at -1; entries 7, 8 and 9 are filled just
                // below.
                this.menuFocus[i] = i <= 6 ? 0 : -1;
            }
            this.menuFocus[7] = this.board.period;
            int[] slots = menuFocus;
            MixData mix = board;
            int bestIndex = 0;
            int bestScore = -1;
            // Starting from -1, the earliest track with the top score wins ties; with no tracks,
            // index 0 is kept.
            for (int i = 0; i < mix.count; i++) {
                if (mix.tracks[i].score > bestScore) {
                    bestIndex = i;
                    bestScore = mix.tracks[i].score;
                }
            }
            slots[8] = bestIndex;
            int[] slots2 = menuFocus;
            MixData mix1 = board;
            int[] picks = picked;
            MixData mix2 = mix1;
            int[][] tally = new int[4][25];
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 25; j++) {
                    tally[i][j] = 0;
                }
            }
            // Each track's counts must lie in 0 to 24 here, or the tally index is out of range.
            for (int i = 0; i < mix2.count; i++) {
                for (int j = 0; j < 4; j++) {
                    tally[j][mix2.tracks[i].counts[j]]++;
                }
            }
            int best1 = 0;
            int best2 = 0;
            int best3 = 0;
            int found = 0;
            // Keeps the three most frequent pairs, encoded as row * 25 + col (row 2, col 7 gives
            // 57), and shifts lower ranks down. Ties keep the earlier pair, zero tallies are never
            // picked, and unfilled picks keep their old values.
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 25; col++) {
                    if (tally[row][col] > best1) {
                        best3 = best2;
                        best2 = best1;
                        best1 = tally[row][col];
                        picks[2] = picks[1];
                        picks[1] = picks[0];
                        picks[0] = row * 25 + col;
                        found++;
                    } else if (tally[row][col] > best2) {
                        best3 = best2;
                        best2 = tally[row][col];
                        picks[2] = picks[1];
                        picks[1] = row * 25 + col;
                        found++;
                    } else if (tally[row][col] > best3) {
                        best3 = tally[row][col];
                        picks[2] = row * 25 + col;
                        found++;
                    }
                }
            }
            // found counts every rank change, so it can exceed the number of picks; it is capped
            // at 3.
            if (found > 3) {
                found = 3;
            }
            slots2[9] = found;
            flags = 0;
            cursor.x = 15;
            cursor.y = 70;
            bonus = 80;
            bonusTimer = screen.height - 18 - 15;
            idleTicks = 6;
            loadSlot(this.menuFocus[8]);
            return;
        }
        if (key == 16) {
            state.dirty = false;
            stopPlayback();
            screen.cache.clearAll();
            screen.releaseImage(24);
            screen.releaseImage(20);
            renderer.hide(screen);
            return;
        }
        if (key == 8) {
            search: {
                // idleTicks is 6 after setup. So while the cache has no live entries, the cursor
                // is sent to minus half the screen width three times (6 to 9), and it stays once
                // the count reaches 10. Left of 15, the cursor eases back toward 15.
                if (cursor.x >= 15) {
                    do {
                        if (idleTicks >= 10) {
                            break search;
                        }
                        SpriteCache cache = screen.cache;
                        int live = 0;
                        for (int i = 0; i < cache.count; i++) {
                            if (cache.entries[i].active) {
                                live++;
                            }
                        }
                        if (live != 0) {
                            break search;
                        }
                        idleTicks++;
                    } while (idleTicks >= 10);
                    cursor.x = -screen.width / 2;
                } else {
                    cursor.x = smoothCoord(cursor.x, 15, 3);
                }
            }
            screen.cache.advance(state.elapsedTicks);
            int pressed = screen.pressedMask(8323);
            // Flag bit 1 lets pressed values 1 or 128 move the cursor down a line, and bit 2 lets
            // 2 or 8192 move it up. 8323 is the sum of these four bits.
            if ((flags & 1) == 1 && (pressed == 1 || pressed == 128)) {
                cursor.y += DrawCanvas.getLineHeight();
            }
            if ((flags & 2) == 2 && (pressed == 2 || pressed == 8192)) {
                cursor.y -= DrawCanvas.getLineHeight();
            }
            return;
        }
        if (key == 1) {
            // For hp 5 with flags 0, the item is marked with bit 4. Otherwise the mark and total
            // are cleared and level is set from flags: 2 gives 1, 1 gives 2, anything else gives
            // 0.
            if (item.hp == 5) {
                if (flags == 0) {
                    item.flags |= 4;
                    return;
                }
                if ((item.flags & 4) == 4) {
                    item.flags &= ~4;
                    item.total = 0;
                }
                if (flags == 2) {
                    item.level = 1;
                    return;
                }
                if (flags == 1) {
                    item.level = 2;
                    return;
                }
                item.level = 0;
                return;
            }
        } else if (key == 2 && item.hp == 158) {
            screen.cache.render(screen);
            renderer.drawIcon(screen, screen.width - 8, screen.height - 19, 32);
            if (state.layoutMode == 4 || state.layoutMode == 8) {
                drawSlotList(cursor.x, cursor.y, 15);
            }
        }
    }

    /**
     * Searches only the first unlockedCount entries of order; returns -1 when absent.
     */
    private int indexOfSlot(int slot) {
        for (int i = 0; i < board.unlockedCount; i++) {
            if (board.order[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    private void reset() {
        currentIndex = -1;
        selectedSlot = -2;
        for (int i = 0; i < 4; i++) {
            counts2[i] = 0;
            costs[i] = -1;
            lastTargets[i] = -1;
        }
        selected = 2;
    }

    /**
     * Tracks outside 3 to 10 leave lastOption unchanged, so the previous hint is shown again.
     */
    private void showTrackHint(int track) {
        switch (track) {
            case 3:
                lastOption = 626;
                break;
            case 4:
                lastOption = 631;
                break;
            case 5:
                lastOption = 637;
                break;
            case 6:
                lastOption = 644;
                break;
            case 7:
                lastOption = 649;
                break;
            case 8:
                lastOption = 653;
                break;
            case 9:
                lastOption = 658;
                break;
            case 10:
                lastOption = 668;
                break;
            default:
                break;
        }
        beginStep(lastOption, -1);
    }

    /**
     * Tempos outside 3 to 10 reuse the previous hint; 5 and 6 depend on board.mode being below 5.
     */
    private void showTempoHint(int tempo) {
        switch (tempo) {
            case 3:
                lastOption = 669;
                break;
            case 4:
                lastOption = 673;
                break;
            case 5:
            case 6:
                if (board.mode < 5) {
                    lastOption = 676;
                    break;
                }
                lastOption = 679;
                break;
            case 7:
            case 8:
                lastOption = 683;
                break;
            case 9:
                lastOption = 702;
                break;
            case 10:
                lastOption = 705;
                break;
            default:
                break;
        }
        beginStep(lastOption, -1);
    }

    /**
     * excludedNotes[0] is the count; the notes are at 1 to count.
     */
    private boolean isExcluded(int note) {
        for (int i = 1; i <= excludedNotes[0]; i++) {
            if (note == excludedNotes[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Group columns run from cumulative[group - 1] (0 for group 0) to cumulative[group] - 1. Only
     * values below 4 qualify, and ties keep the lowest column. If none qualifies, column 0 is
     * returned and picked.
     */
    private int findCheapestSlot(int group, int row, int skip) {
        int best = 4;
        int bestIndex = 0;
        for (int i = group > 0 ? cumulative[group - 1] : 0; i < cumulative[group]; i++) {
            if (grid[row][i] < best && i != skip) {
                best = grid[row][i];
                bestIndex = i;
            }
        }
        board.pick(this, row, bestIndex);
        return bestIndex;
    }

    private void assignDefaultCosts() {
        board.readTracks(screen, 912);
        board.tracks[0].counts[0] = (byte) findCheapestSlot(0, 0, -1);
        board.tracks[0].counts[1] = (byte) findCheapestSlot(0, 1, -1);
        board.tracks[0].counts[2] = (byte) findCheapestSlot(0, 2, -1);
        board.tracks[0].counts[3] = (byte) findCheapestSlot(0, 3, -1);
        board.tracks[1].counts[0] = (byte) findCheapestSlot(1, 0, -1);
        // Rows 1 and 3 of track 1 draw from group 0 but skip track 0's choice, so the two tracks
        // differ there.
        board.tracks[1].counts[1] = (byte) findCheapestSlot(0, 1, board.tracks[0].counts[1]);
        board.tracks[1].counts[2] = (byte) findCheapestSlot(1, 2, -1);
        board.tracks[1].counts[3] = (byte) findCheapestSlot(0, 3, board.tracks[0].counts[3]);
        board.clearEntries();
    }

    /**
     * Templates are copied first, then channels 0 and 1 are opened with limit 1, then the default
     * choices are made. After that every track is unlocked in index order and both tracks and
     * saved data are written.
     */
    private void resetSong() {
        MixData mix;
        (mix = board).levels[0] = 0;
        mix.speed = 0;
        mix.mode = 0;
        mix.period = 0;
        mix.unlockedCount = 0;
        mix.startLevel = 6;
        mix.marker = 0;
        mix.allowedMask = 0;
        for (int i = 0; i < 12; i++) {
            mix.order[i] = -1;
        }
        for (int i = 0; i < 7; i++) {
            mix.rules[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            mix.entryCounts[i] = 0;
        }
        copyTemplates();
        applyChannelMask(3, 1);
        assignDefaultCosts();
        this.board.clearEntries();
        for (int i = 0; i < this.board.count; i++) {
            this.board.order[i] = (byte) i;
        }
        this.board.unlockedCount = (byte) this.board.count;
        this.board.writeSaved(screen, items);
        this.board.writeTracks(screen);
    }

    /**
     * Bit ch of mask selects channel ch (0 to 5). Every cell in its columns whose grid value is at
     * most limit is picked. allowedMask only gains bits here.
     */
    private void applyChannelMask(int mask, int limit) {
        board.allowedMask |= mask;
        for (int ch = 0; ch < 6; ch++) {
            if ((1 << ch & mask) != 0) {
                for (int row = 0; row < 4; row++) {
                    for (int col = ch > 0 ? cumulative[ch - 1] : 0; col < cumulative[ch]; col++) {
                        if (grid[row][col] <= limit) {
                            board.pick(this, row, col);
                        }
                    }
                }
            }
        }
    }

    private void copyTemplates() {
        for (int i = 0; i < 11; i++) {
            items[i].kind = allUnits[i].kind;
            items[i].level = allUnits[i].level;
            items[i].state = allUnits[i].state;
            for (int j = 0; j < 6; j++) {
                items[i].codes[j] = allUnits[i].codes[j];
            }
            items[i].pair[0] = allUnits[i].pair[0];
            items[i].pair[1] = allUnits[i].pair[1];
            items[i].slot = allUnits[i].slot;
            // 128 cast to byte stores -128 for items 4 and 7; every other item gets 0.
            items[i].rank = (byte) (i != 4 && i != 7 ? 0 : 128);
        }
    }

    /**
     * Values are narrowed to byte; tracks are written before the saved data.
     */
    private void saveSlot(int slot) {
        for (int i = 0; i < 4; i++) {
            board.tracks[slot].counts[i] = (byte) counts[i];
            board.tracks[slot].scores[i] = (byte) actor.scores[i];
        }
        board.tracks[slot].selected = (byte) selected;
        board.tracks[slot].total = actor.averageTotal;
        board.tracks[slot].score = actor.averageScore;
        board.writeTracks(screen);
        board.writeSaved(screen, items);
    }

    private void removeSlot(int slot) {
        int found;
        if ((found = indexOfSlot(currentIndex)) != -1) {
            board.removeAt(found);
        }
        // Order entries above slot are decremented so they still name the same tracks after the
        // shift below.
        for (int i = 0; i < board.unlockedCount; i++) {
            if (board.order[i] > slot) {
                board.order[i]--;
            }
        }
        // Later tracks move down one place; the last track object keeps its old values while count
        // drops by one.
        for (int i = slot + 1; i < board.count; i++) {
            board.tracks[i - 1].kind = board.tracks[i].kind;
            board.tracks[i - 1].selected = board.tracks[i].selected;
            board.tracks[i - 1].total = board.tracks[i].total;
            board.tracks[i - 1].score = board.tracks[i].score;
            board.tracks[i - 1].flags = board.tracks[i].flags;
            for (int k = 0; k < 4; k++) {
                board.tracks[i - 1].counts[k] = board.tracks[i].counts[k];
                board.tracks[i - 1].scores[k] = board.tracks[i].scores[k];
            }
            for (int k = 0; k < 4; k++) {
                board.tracks[i - 1].levels[k] = board.tracks[i].levels[k];
            }
        }
        board.count--;
    }

    final void stopPlayback() {
        screen.endFrame();
        animating = false;
        counter = 0;
    }

    /**
     * Restores the track's choices and its heights index, then rebuilds with full velocity for
     * every part.
     */
    private void loadSlot(int slot) {
        for (int i = 0; i < 4; i++) {
            counts[i] = board.tracks[slot].counts[i];
        }
        selected = board.tracks[slot].selected;
        buildMidi(true);
    }

    final void buildMidi(boolean fullVelocity) {
        int length = 0;
        int trackCount = 0;
        byte[] midi = screen.streamBuffer;
        animating = false;
        gems = 0;
        this.fullVelocity = fullVelocity;
        // Standard MIDI file header: "MThd", length 6, format 1, track count, division 100
        midi[0] = 77;
        midi[1] = 84;
        midi[2] = 104;
        midi[3] = 100;
        writeBigEndian(midi, 4, 6, 4);
        writeBigEndian(midi, 8, 1, 2);
        // The track count starts at 0 and is filled in once all parts are built.
        writeBigEndian(midi, 10, 0, 2);
        // Division is 100 ticks per quarter note; every copied time is rescaled to it.
        writeBigEndian(midi, 12, 100, 2);
        length += 14;
        // The Set Tempo value is microseconds per quarter note, with heights[selected] used as
        // beats per minute, so 120 gives 500000. heights[selected] must be nonzero, and at least 4
        // for the result to fit the 3 bytes written for Set Tempo.
        int tempo = 60000000 / heights[selected];
        ready = true;
        // This counts the tempo-map track, copied from the first source that loads; ready stays
        // true until then.
        trackCount++;
        for (int slot = 0; slot < 4; slot++) {
            if (counts[slot] != -1) {
                // The resource id is 948 + 25 per part + the chosen variant. A counts value of -1
                // leaves the part out.
                int entry = 948 + slot * 25 + counts[slot];
                int base = length;
                int tempoCopy = tempo;
                int slotCopy = slot;
                int start = base;
                int trackStart = start;
                byte[] out = midi;
                int written;
                if (this.screen.loadResource(entry)) {
                    int pos = this.screen.resourceOffset;
                    int format = readBigEndian(this.screen.resourceData, pos + 10, 2);
                    int division = readBigEndian(this.screen.resourceData, pos + 12, 2);
                    // The word at offset 10 of a MIDI header is its track count. Only sources with
                    // exactly three tracks are used: the tempo map, a track scanned for the text
                    // event, and the note track. Any other source adds no track.
                    if (format != 3) {
                        written = 0;
                    } else {
                        pos += 14;
                        // Chunk end = chunk start + 8 header bytes (id and length) + the length
                        // field.
                        int trackEnd = readBigEndian(this.screen.resourceData, pos + 4, 4) + pos + 8;
                        // The first source track (tempo map) is copied only once
                        if (this.ready) {
                            while (pos < trackEnd) {
                                out[start++] = this.screen.resourceData[pos++];
                            }
                            this.ready = false;
                        } else {
                            pos = trackEnd;
                        }
                        // Each source starts with no excluded notes and a 20 ms minimum gap; these
                        // stay if it has no text event.
                        this.excludedNotes[0] = 0;
                        this.minNoteGap = 20;
                        int chunk = pos;
                        int runStatus = 0;
                        int scanPos = chunk;
                        int chunkEnd = readBigEndian(this.screen.resourceData, chunk + 4, 4) + chunk + 8;
                        scanPos += 8;
                        int[] varLen = new int[1];
                        // Read the text meta event listing excluded notes and the minimum note gap
                        while (scanPos < chunkEnd) {
                            scanPos += readPackedInt(this.screen.resourceData, scanPos, varLen);
                            int status;
                            // 255 starts a meta event made of a type, a length and data. Only type
                            // 1 (text) is read, and scanPos then moves past its length field and
                            // data.
                            if ((status = readBigEndian(this.screen.resourceData, scanPos++, 1)) == 255) {
                                int metaType = readBigEndian(this.screen.resourceData, scanPos++, 1);
                                int eventEnd = scanPos + readPackedInt(this.screen.resourceData, scanPos, varLen);
                                if (metaType == 1) {
                                    // The text holds a count after the match for 915, then that
                                    // many comma-separated note numbers (44 is ','), then the gap
                                    // in ms after the match for 916.
                                    int textPos = this.screen.findAt(this.screen.resourceData, eventEnd, 915)
                                            + this.screen.measureEntryLength(915);
                                    this.excludedNotes[0] = parseDecimal(this.screen.resourceData, textPos);
                                    for (int k = 0; k < this.excludedNotes[0]; k++) {
                                        for (; this.screen.resourceData[textPos] != 44; textPos++) {
                                        }
                                        int note = parseDecimal(this.screen.resourceData, ++textPos);
                                        // A number already in the list is not stored again, while
                                        // excludedNotes[0] keeps the full count from the text.
                                        if (!isExcluded(note)) {
                                            this.excludedNotes[k + 1] = note;
                                        }
                                    }
                                    int gapPos = this.screen.findAt(this.screen.resourceData, eventEnd, 916)
                                            + this.screen.measureEntryLength(916);
                                    this.minNoteGap = parseDecimal(this.screen.resourceData, gapPos);
                                }
                                scanPos = eventEnd + varLen[0];
                                continue;
                            }
                            // Sysex events are length-prefixed and skipped whole; they also clear
                            // running status.
                            if (status >= 240) {
                                scanPos = scanPos + readPackedInt(this.screen.resourceData, scanPos, varLen) + varLen[0];
                                runStatus = 0;
                                continue;
                            }

                            if (status >= 128) {
                                runStatus = status;
                                scanPos++;
                            }
                            // Status 192 to 223 carries one data byte, which is already skipped;
                            // other channel messages have a second byte, read here. With no
                            // running status, a stray data byte is passed over.
                            if (runStatus >= 192 && runStatus < 224 || runStatus == 0) {
                                continue;
                            }
                            varLen[0] = readBigEndian(this.screen.resourceData, scanPos++, 1);
                        }
                        int sectionEnd = chunkEnd;
                        // Build the timed note steps for the player's own part
                        if (slotCopy == this.actor.slot) {
                            int div = division;
                            int p = sectionEnd;
                            int running = 0;
                            int elapsed = 0;
                            int pendingNote = -1;
                            int holdStart = 0;
                            int lastNoteTick = -10000;
                            this.actor.stepCount = 0;
                            this.actor.delay = 0;
                            int stepEnd = readBigEndian(this.screen.resourceData, p + 4, 4) + p + 8;
                            p += 8;
                            int[] slotLen = new int[1];
                            while (p < stepEnd) {
                                p += readPackedInt(this.screen.resourceData, p, slotLen);
                                int tick;
                                // Rescales source ticks to division 100, then converts them to
                                // milliseconds as tick * tempo / 100 / 1000. The sum is split into
                                // whole bars, quarters and hundredths so that tick * tempo is
                                // never formed in one go. At tempo 500000, tick 250 gives 2 *
                                // 500000 + 50 * 500000 / 100 = 1250000, which is 1250 ms.
                                int ms = (((tick = (elapsed += slotLen[0]) * 100 / div) / 400 << 2) * tempoCopy + tick / 100 % 4 * tempoCopy
                                        + tick % 100 * tempoCopy / 100) / 1000;
                                int status;
                                if ((status = readBigEndian(this.screen.resourceData, p++, 1)) == 255) {
                                    p++;
                                    p = p + readPackedInt(this.screen.resourceData, p, slotLen) + slotLen[0];
                                    continue;
                                }
                                if (status >= 240) {
                                    p = p + readPackedInt(this.screen.resourceData, p, slotLen) + slotLen[0];
                                    running = 0;
                                    continue;
                                }

                                int note = status;
                                if (status >= 128) {
                                    running = status;
                                    note = readBigEndian(this.screen.resourceData, p++, 1);
                                }
                                if (running >= 192 && running < 224 || running == 0) {
                                    continue;
                                }
                                slotLen[0] = readBigEndian(this.screen.resourceData, p++, 1);
                                // slotLen[0] now holds the velocity. A note-on with velocity 0 is
                                // handled below as a note-off, as in standard MIDI.
                                if ((running & 0xF0) == 144 && slotLen[0] > 0 && !isExcluded(note)) {
                                    // pendingNote is only set once a step exists: lastNoteTick
                                    // starts at -10000, so the first note always adds one. This
                                    // keeps n - 1 from going negative here.
                                    if (pendingNote != -1) {
                                        pendingNote = -1;
                                        int n = this.actor.stepCount;
                                        // A new note-on while a note is still held ends that note
                                        // here. If the note lasted 600 ms or more, its step
                                        // becomes a hold start (1), filler steps (2) are added
                                        // every 200 ms up to 200 ms before now, and the last
                                        // filler becomes the hold end (3). At least one filler is
                                        // added unless the 200-step cap is hit.
                                        if (ms - holdStart >= 600) {
                                            this.actor.timings[n - 1] = 1;
                                            for (holdStart = this.actor.history[n - 1] + 200; holdStart < ms - 200 && this.actor.stepCount < 200; holdStart += 200) {
                                                this.actor.history[n] = holdStart;
                                                this.actor.timings[n++] = 2;
                                                this.actor.stepCount++;
                                            }
                                            this.actor.timings[n - 1] = 3;
                                            lastNoteTick = ms - 200;
                                            if (this.actor.stepCount >= 200) {
                                                break;
                                            }
                                        }
                                    }
                                    int n;
                                    int nNew = n = this.actor.stepCount;
                                    // Notes closer than minNoteGap ms to the previous step are
                                    // dropped. A note at least minNoteGap but no more than 50 ms
                                    // after that step adds no step, but can still start a hold
                                    // timed from that step.
                                    if (ms - lastNoteTick >= this.minNoteGap) {
                                        if (ms - lastNoteTick > 50) {
                                            this.actor.history[nNew] = ms;
                                            this.actor.timings[nNew++] = 0;
                                            lastNoteTick = ms;
                                        }
                                        if (pendingNote == -1) {
                                            pendingNote = note;
                                            holdStart = lastNoteTick;
                                        }
                                    }
                                    if (n != nNew) {
                                        this.actor.stepCount++;
                                        // Building stops at 200 steps; the hold filler loops check
                                        // the same cap.
                                        if (this.actor.stepCount < 200) {
                                            continue;
                                        }
                                        break;
                                    }
                                } else if (((running & 0xF0) == 144 && slotLen[0] == 0 || (running & 0xF0) == 128) && !isExcluded(note)
                                        && note == pendingNote) {
                                    pendingNote = -1;
                                    int n = this.actor.stepCount;
                                    // Same hold expansion on release. A note at 1000 ms released
                                    // at 1800 ms gives steps 1000 (1), 1200 (2) and 1400 (3), so
                                    // the next note must clear 1400 + minNoteGap.
                                    if (ms - holdStart >= 600) {
                                        this.actor.timings[n - 1] = 1;
                                        for (holdStart = this.actor.history[n - 1] + 200; holdStart < ms - 200 && this.actor.stepCount < 200; holdStart += 200) {
                                            this.actor.history[n] = holdStart;
                                            this.actor.timings[n++] = 2;
                                            this.actor.stepCount++;
                                        }
                                        this.actor.timings[n - 1] = 3;
                                        lastNoteTick = holdStart - 200;
                                        if (this.actor.stepCount < 200) {
                                            continue;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // Copy the note track, rescaling times to division 100 and adjusting tempo and velocity
                        int slotCopy2 = slotCopy;
                        byte[] out1 = out;
                        int div = division;
                        int q = sectionEnd;
                        int copyEnd = readBigEndian(this.screen.resourceData, sectionEnd + 4, 4) + sectionEnd + 8;
                        int outPos = start;
                        // Copies the chunk id and the old length; the length is overwritten when
                        // the track is finished.
                        for (int i = 0; i < 8; i++) {
                            out1[outPos++] = this.screen.resourceData[q++];
                        }
                        int channel = 0;
                        int total = 0;
                        int prevTick = 0;
                        int[] varLen2 = new int[1];
                        while (q < copyEnd) {
                            q += readPackedInt(this.screen.resourceData, q, varLen2);
                            int beat;
                            int ms2;
                            // gems ends as the latest event time in ms over all copied parts.
                            if ((ms2 = (((beat = (total += varLen2[0]) * 100 / div) / 400 << 2) * tempo + beat / 100 % 4 * tempo
                                    + beat % 100 * tempo / 100) / 1000) > this.gems) {
                                this.gems = ms2;
                            }
                            int outStart = outPos;
                            int delta = beat - prevTick;
                            int i2 = outPos;
                            int j = 0;
                            // Builds the variable-length delta back to front in an int. Every byte
                            // but the last has bit 7 set. A delta of 200 packs as 0x4881 and is
                            // written as 0x81, 0x48.
                            int nextShift = delta & 0x7F;
                            while ((delta >>= 7) != 0) {
                                nextShift = nextShift << 8 | (delta & 0x7F | 0x80);
                            }
                            while (true) {
                                out1[i2 + j++] = (byte) nextShift;
                                if ((nextShift & 0x80) == 0) {
                                    break;
                                }
                                nextShift >>= 8;
                            }
                            outPos = outStart + j;
                            prevTick = beat;

                            int status2 = readBigEndian(this.screen.resourceData, q, 1);
                            out1[outPos++] = this.screen.resourceData[q++];
                            if (status2 == 255) {
                                int metaType2 = readBigEndian(this.screen.resourceData, q, 1);
                                out1[outPos++] = this.screen.resourceData[q++];
                                int metaLen = readPackedInt(this.screen.resourceData, q, varLen2) + varLen2[0];
                                // Set Tempo (type 81) is replaced by the chosen tempo as length 3
                                // plus three bytes. metaLen covers the old length field and data,
                                // all of which are skipped.
                                if (metaType2 == 81) {
                                    while (metaLen-- > 0) {
                                        q++;
                                    }
                                    int tempo2 = 60000000 / heights[selected];
                                    out1[outPos++] = 3;
                                    outPos += writeBigEndian(out1, outPos, tempo2, 3);
                                } else {
                                    // Other meta events are copied with their length field
                                    // unchanged.
                                    while (metaLen-- > 0) {
                                        out1[outPos++] = this.screen.resourceData[q++];
                                    }
                                }

                                channel = 0;
                            } else {
                                if (status2 >= 240) {
                                    int len = readPackedInt(this.screen.resourceData, q, varLen2) + varLen2[0];
                                    while (len-- > 0) {
                                        out1[outPos++] = this.screen.resourceData[q++];
                                    }

                                    channel = 0;
                                    continue;
                                }

                                if (status2 >= 128) {
                                    channel = status2;
                                    out1[outPos++] = this.screen.resourceData[q++];
                                }
                                if (channel >= 192 && channel < 224 || channel == 0) {
                                    continue;
                                }
                                varLen2[0] = readBigEndian(this.screen.resourceData, q++, 1);
                                // Nonzero note-on velocities become 127. Parts other than the
                                // player's get 63 instead when fullVelocity is false. Velocity 0
                                // stays a note-off.
                                if ((channel & 0xF0) == 144 && varLen2[0] > 0) {
                                    if (!fullVelocity && slotCopy2 != actor.slot) {
                                        varLen2[0] = 63;
                                    } else {
                                        varLen2[0] = 127;
                                    }
                                }

                                outPos += writeBigEndian(out1, outPos, varLen2[0], 1);
                            }
                        }
                        // Appends end-of-track: delta 0, meta 255 (stored as -1 in a signed byte),
                        // type 47, length 0.
                        out1[outPos++] = 0;
                        out1[outPos++] = -1;
                        out1[outPos++] = 47;
                        out1[outPos++] = 0;
                        int endPos = outPos;
                        // The chunk length excludes the 8 header bytes.
                        writeBigEndian(out, start + 4, outPos - start - 8, 4);
                        written = endPos - trackStart;
                    }
                } else {
                    written = 0;
                }
                int add = written;
                if (written > 0) {
                    length += add;
                    ++trackCount;
                }
            }
        }
        writeBigEndian(midi, 10, trackCount, 2);
        // More than one track means at least one part was written; with only the tempo map nothing
        // is played.
        if (trackCount > 1) {
            // When screen is not ready, animating is set instead of starting the stream; active
            // takes the result of playStream.
            if (this.screen.ready) {
                this.active = this.screen.playStream(length, this.fullVelocity, 1);
            } else {
                this.animating = true;
            }
        } else {
            stopPlayback();
        }
        counter = 0;
    }

    /**
     * Reads count bytes, most significant first, as unsigned; count is at most 4.
     */
    private static int readBigEndian(byte[] data, int offset, int count) {
        int index = 0;
        int value = 0;
        while (count-- > 0) {
            value |= (data[offset + index++] & 0xFF) << (count << 3);
        }
        return value;
    }

    /**
     * Writes the low count bytes of value, most significant first, and returns count. 500000 in 3
     * bytes is 0x07, 0xA1, 0x20.
     */
    private static int writeBigEndian(byte[] data, int offset, int value, int count) {
        int index = 0;
        while (count-- > 0) {
            data[offset + index++] = (byte) (value >> (count << 3));
        }
        return index;
    }
}
