package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {

    public DrawCanvas screen;
    public SpriteLayout state;
    private MixData board;
    private MenuCursor renderer;
    private MenuPanel actions;
    private DeckControl clock;
    BattleState actor;
    private Tracker battle;
    private boolean active2;
    /**
     * params slots used here: 1 block id, 3 difficulty, 5 ready flag, 10 selected record, 11 and
     * 12 saved scroll start and focus, 14 menu choice, 15 set to 1 after the upload screen
     * finishes.
     */
    int[] params;
    int counter;
    private boolean animating;
    private boolean active;
    private boolean ready;
    int[] track;
    int[] counts2;
    private int[] counters;
    private int frameCount;
    int selected;
    int[] entryIds;
    PackedRecord[] items;
    private PackedRecord[] allUnits;
    private int cursorRow;
    private int cursorDir;
    int cursor2;
    int currentIndex;
    /**
     * -1 means no list position is waiting to be restored.
     */
    private int lastX;
    private int hovered;
    int[] costs;
    int[] lastTargets;
    int[][] grid;
    private byte[] buffer;
    private byte[] cmdBuffer;
    private int phase;
    private int shiftPhase;
    /**
     * Negative values hold the name marquee still; it is reset to -1000 on input.
     */
    private int idleTime;
    int lives;
    private int lastOption;
    private int fade;
    private int alpha;
    private int flash;
    int difficulty;
    private int countdown;
    private int[] statsA;
    private int[] statsB;
    private int frames;
    int cursor3;
    private boolean pendingFlagA;
    private boolean pendingFlagB;
    boolean dialogOpen;
    public boolean exiting;

    // Dispatches an event code of the screen with the given id to element i of the layout.
    final void handleEvent(int group, int i, int event) {
        // group picks the screen and i indexes state.items, so i must be a valid item index even
        // for events that ignore the item. Event 4 on a screen loads what its event 16 later
        // releases.
        Item item = state.items[i];
        switch (group) {
            case 1:
                if (event == 16) {
                    // The block is reloaded only when params[1] differs from the one already
                    // loaded. The header is written on every exit.
                    if (screen.lastIndex != params[1]) {
                        screen.loadBlock(params[1]);
                    }
                    screen.writeHeader(params, 13);
                    return;
                }
                if (event == 256) {
                    if (item.kind == 3) {
                        if (params[1] == -1) {
                            item.visible = 2;
                            return;
                        }
                        item.visible = -1;
                        return;
                    }
                    if (item.kind == 2 && params[1] == -1) {
                        item.flags |= 6;
                        return;
                    }
                }
                break;
            case 2:
                if (event == 4) {
                    state.play(params[0]);
                    return;
                }
                break;
            case 3:
                if (event == 16) {
                    // screen.ready follows params[5]; only the value 1 counts as set.
                    screen.ready = params[5] == 1;
                    return;
                }
                break;
            case 4:
                if (event == 4) {
                    // All four track values are reset to 10 before the MIDI data is rebuilt.
                    track[0] = 10;
                    track[1] = 10;
                    track[2] = 10;
                    track[3] = 10;
                    buildMidi(true);
                    return;
                }
                if (event != 16 && event == 256 && item.hp == 2) {
                    item.step = 0;
                    return;
                }
                break;
            case 5:
                if (event == 4) {
                    int[] order = {0, 3, 4, 1, 2, 5};
                    for (int slot = 0; slot < 6; slot++) {
                        // Slot k shows source order[k], so the display order is 0, 3, 4, 1, 2, 5.
                        // Each slot's speed is its source weight divided by selected + 1: selected
                        // 2 runs at a third of the weight. Slots are spaced width / 7 apart: with
                        // width 240, x is 34, 68 and so on up to 204.
                        int source = order[slot];
                        battle.slots[slot].prepare(screen, source + 126);
                        battle.slots[slot].setIndex(source);
                        battle.slots[slot].setSpeed(battle.weights[source] / (selected + 1));
                        battle.slotPos[slot].x = (slot + 1) * (screen.width / 7);
                        battle.slotPos[slot].y = screen.height - 20;
                    }
                    return;
                }
                if (event == 16) {
                    for (int slot = 0; slot < 6; slot++) {
                        battle.slots[slot].stop();
                    }
                    break;
                }
                if (event == 8) {
                    for (int slot = 0; slot < 6; slot++) {
                        battle.slots[slot].update(state.elapsedTicks);
                    }
                    break;
                }
                if (event == 2) {
                    if (item.hp == 3) {
                        // Even slots are drawn first and odd slots second, so odd slots overlap
                        // even ones.
                        for (int slot = 0; slot < 6; slot += 2) {
                            battle.slots[slot].draw(screen, battle.slotPos[slot].x, battle.slotPos[slot].y);
                        }
                        for (int slot = 1; slot < 6; slot += 2) {
                            battle.slots[slot].draw(screen, battle.slotPos[slot].x, battle.slotPos[slot].y);
                        }
                    }
                    break;
                }
                if (event == 1 && item.hp == 150) {
                    if (state.mode == 4) {
                        // The 0x4 flag toggles every 500 units of lives: 0 to 499 clears it and
                        // 500 to 999 sets it. Outside state.mode 4, lives is reset to 0 instead.
                        if (lives / 500 % 2 == 0) {
                            item.flags &= ~4;
                        } else {
                            item.flags |= 4;
                        }
                        if (screen.isPressed(-1)) {
                            stopPlayback();
                            state.play(6);
                            return;
                        }
                        break;
                    }
                    lives = 0;
                    return;
                }
                break;
            case 6:
                if (event == 4) {
                    return;
                }
                break;
            case 7:
                handleOptions(i, event);
                return;
            case 8:
                if (!handleKey(group, i, event)) {
                    if (event == 4) {
                        state.dirty = true;
                        frames = 0;
                        // A negative saved record falls back to record 0, and so does a negative
                        // saved scroll start.
                        if (params[10] == -1) {
                            params[10] = 0;
                        }
                        if (params[11] <= -1) {
                            params[10] = 0;
                        }
                        screen.loadTitle(12);
                        return;
                    }
                    if (event == 16) {
                        screen.releaseTitle();
                        state.dirty = false;
                        renderer.release(screen);
                        return;
                    }
                    if (event == 256) {
                        if (item.kind == 3) {
                            int record = item.lastIndex;
                            // A record above board.mode shows text 165. A record with rank bit 0x2
                            // shows 164. The level check comes first.
                            if (board.mode < items[record].level) {
                                item.hp = 165;
                                return;
                            }
                            if ((items[record].rank & 2) == 2) {
                                item.hp = 164;
                                return;
                            }
                        }
                        break;
                    }
                    // Restores the list position saved by event 64. A params[12] of -1 means
                    // nothing was saved.
                    if (event == 4096) {
                        if (params[12] > -1) {
                            state.scrollTo(params[11], params[12]);
                            return;
                        }
                        break;
                    }
                    if (event == 8) {
                        Item focused = state.items[state.focusIndex];
                        params[10] = focused.lastIndex;
                        if (screen.isPressed(-1)) {
                            processKeys();
                        }
                        return;
                    }
                    if (event == 1) {
                        if (item.kind == 1) {
                            int record = params[10];
                            // The item's flag 0x4 is cleared only when the focused record is
                            // within board.mode and rank bit 0x2 is clear; any other record sets
                            // it.
                            if (board.mode >= items[record].level && (items[record].rank & 2) != 2) {
                                item.flags &= ~4;
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        if (item.hp == -2) {
                            int record;
                            // Records 0 and 1 never show a hint in this dialog; the item is
                            // flagged instead.
                            if ((record = params[10]) != 0 && record != 1) {
                                if (board.unlockedCount == 0) {
                                    if ((items[record].rank & 4) == 4) {
                                        // This branch only runs while unlockedCount is 0.
                                        // Confirming clears rank bit 0x4 with a plain ^4 and saves
                                        // nothing here.
                                        if ((item.flags & 4) == 4) {
                                            item.total = 0;
                                            beginStep(832, -1);
                                            item.flags &= ~4;
                                            return;
                                        }
                                        if (screen.isPressed(1040)) {
                                            if (advance()) {
                                                items[record].rank ^= 4;
                                                item.flags |= 4;
                                                return;
                                            }
                                            break;
                                        }
                                        updateScroll();
                                        return;
                                    }
                                    break;
                                }
                                // Each hint dialog uses item flag 0x4 the same way. While the flag
                                // is set, the first pass clears total, opens the text, and clears
                                // the flag. Then each frame waits for the key mask 1040 and
                                // advance(). Only when advance() returns true do the rank bits
                                // change and the flag get set again.
                                if ((items[record].rank & 4) == 4) {
                                    if ((item.flags & 4) == 4) {
                                        item.total = 0;
                                        showTrackHint(record);
                                        // timer is stored as a byte, so the difference between
                                        // fade and lastOption is kept only modulo 256.
                                        item.lastIndex = fade;
                                        item.timer = (byte) (item.lastIndex - lastOption);
                                        item.flags &= ~4;
                                        return;
                                    }
                                    // Confirming this hint flips rank bits 0x4 and 0x8 with ^0xc:
                                    // with 0x4 set and 0x8 clear, 0x4 is cleared and 0x8 is set.
                                    // The save follows at once, so the change is stored before the
                                    // dialog closes.
                                    if (screen.isPressed(1040)) {
                                        if (advance()) {
                                            items[record].rank ^= 0xc;
                                            item.flags |= 4;
                                            board.writeSaved(screen, items);
                                            return;
                                        }
                                        break;
                                    }
                                    updateScroll();
                                    return;
                                }
                                if ((items[record].rank & 0x10) == 16) {
                                    if ((item.flags & 4) == 4) {
                                        item.total = 0;
                                        item.flags &= ~4;
                                        showTempoHint(record);
                                        item.lastIndex = fade;
                                        item.timer = (byte) (item.lastIndex - lastOption);
                                        return;
                                    }
                                    // Once the 0x10 hint is confirmed, rank ^= 0x30 clears 0x10
                                    // and sets 0x20. Record 10 instead marks record 0's hints
                                    // done. Any other record moves the selection to the next
                                    // record. If the next record is still above board.mode it
                                    // steps back one; if its rank has 0x1 or 0x2 set it skips one
                                    // further. For example, from record 5: 6 if open, 4 if 6 is
                                    // level-locked, 7 if 6 is flagged.
                                    if (screen.isPressed(1040)) {
                                        if (advance()) {
                                            items[record].rank ^= 0x30;
                                            item.flags |= 4;
                                            if (record == 10) {
                                                items[0].rank &= ~0x14;
                                                items[0].rank |= 0x28;
                                            } else {
                                                record++;
                                                if (board.mode < items[record].level) {
                                                    record -= 2;
                                                } else if ((items[record].rank & 3) != 0) {
                                                    record++;
                                                }
                                                params[10] = record;
                                            }
                                            board.writeSaved(screen, items);
                                            return;
                                        }
                                        break;
                                    }
                                    updateScroll();
                                    return;
                                }
                                item.flags |= 4;
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        break;
                    }
                    if (event == 128) {
                        screen.formatInt(918, item.hp, items[params[10]].kind);
                        return;
                    }
                    if (event == 2) {
                        if (item.kind == 3) {
                            int record = item.lastIndex;
                            if (state.mode == 4 && (items[record].rank & 3) == 0
                                    && board.mode >= items[record].level && items[record].count > 0) {
                                int iconX = item.drawX + item.frameWidth + 3;
                                screen.drawItem(12, 1, 2, iconX, item.drawY, 9);
                            }
                        }
                        if (item.hp == -2) {
                            drawDialog(item.drawX, item.drawY, item.x);
                            return;
                        }
                        break;
                    }
                    if (event == 64 && item.kind == 1) {
                        // Saves the focused index and scroll start so that event 4096 on return
                        // can restore the list position.
                        params[12] = state.focusIndex;
                        params[11] = state.focusStart;
                        int record;
                        // Records 0 and 1 have their own hint rules. Record 0 queues the 0x10 hint
                        // once board.mode reaches 8, unless 0x20 is already set. Otherwise it
                        // queues the 0x4 hint from mode 3, unless 0x8 is set. Record 1 queues the
                        // 0x4 hint while money is above 0.
                        if ((record = params[10]) == 0) {
                            item.visible = 16;
                            if (board.mode >= 8 && (items[record].rank & 0x20) == 0) {
                                items[record].rank |= 0x10;
                                return;
                            }
                            if (board.mode >= 3 && (items[record].rank & 8) == 0) {
                                items[record].rank |= 4;
                                return;
                            }
                            break;
                        }
                        if (record == 1) {
                            item.visible = 17;
                            if (board.money > 0 && (items[record].rank & 8) == 0) {
                                items[record].rank |= 4;
                                return;
                            }
                            break;
                        }
                        // Other records queue a hint only when their level is unlocked and rank
                        // bits 0x2 and 0x10 are both clear. Record 2, or an entry whose 0x8 hint
                        // is done, is saved instead and goes to visible state 10.
                        if (board.mode >= items[record].level && (items[record].rank & 0x12) == 0) {
                            if (board.unlockedCount == 0) {
                                items[record].rank |= 4;
                                item.visible = 0;
                                return;
                            }
                            if ((items[record].rank & 8) != 8 && record != 2) {
                                items[record].rank |= 4;
                                item.visible = 0;
                                return;
                            }
                            board.writeSaved(screen, items);
                            item.visible = 10;
                            return;
                        }
                        item.visible = 0;
                        return;
                    }
                }
                break;
            case 9:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    // Returning to screen 10 marks a restart, so that screen keeps its cursor rows
                    // on entry; returning to 14 marks actor for redraw.
                    if (state.returnScreen == 10) {
                        battle.restartPending = true;
                        return;
                    }
                    if (state.returnScreen == 14) {
                        actor.dirty = true;
                        return;
                    }
                    break;
                }
                if (event == 256) {
                    if (item.hp == 202) {
                        if (!screen.sfxOn) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.hp == 217) {
                        // The 217 option stays visible only when difficulty is not 2 and the
                        // return label is 11.
                        if (difficulty != 2 && state.labelIndices[state.frameIndex] == 11) {
                            break;
                        }
                        item.flags |= 6;
                        return;
                    }
                    if (item.hp == 391) {
                        if (state.labelIndices[state.frameIndex] != 11
                                && state.labelIndices[state.frameIndex] != 10
                                && state.labelIndices[state.frameIndex] != 14) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.hp == 206) {
                        // The 206 option is hidden when the return label is not 10, or when
                        // difficulty is 4 and countdown is below 8.
                        if (difficulty == 4 && countdown < 8 || state.labelIndices[state.frameIndex] != 10) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.hp == 204) {
                        if (state.labelIndices[state.frameIndex] != 10) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.hp == 205 && state.labelIndices[state.frameIndex] != 14) {
                        item.flags |= 6;
                        return;
                    }
                    break;
                }
                if (event == 64 && item.visible == 8) {
                    board.clearEntries();
                    return;
                }
                break;
            case 10:
                if (!handleKey(group, i, event)) {
                    if (event == 4) {
                        closeDialog();
                        // Cursors reset to their start values only on a fresh entry, not after a
                        // restart set from screen 9.
                        if (!battle.restartPending) {
                            cursor2 = -1;
                            cursorRow = 0;
                        }
                        if (params[10] == 3) {
                            setViewPosition(0, 0);
                        }
                        battle.load(this, screen, board, params[10]);
                        return;
                    }
                    if (event == 16) {
                        renderer.release(screen);
                        battle.saveState(this, screen);
                        return;
                    }
                    if (event == 8) {
                        // When the battle update reports the end, control moves to screen 25 and
                        // the rest of the frame is skipped.
                        if (!battle.update(this, screen, board, state.elapsedTicks)) {
                            state.play(25);
                            return;
                        }
                        // Pending slots are taken and re-added in order 0 to pendingCount - 1
                        // after the flag is reset. The frame ends after the redraw, so no cursor
                        // input is read on that frame.
                        if (battle.pendingCount > 0) {
                            battle.resetFlag();
                            for (int pending = 0; pending < battle.pendingCount; pending++) {
                                int slot = battle.takeSlot(this, pending);
                                battle.addSlot(this, slot);
                            }
                            battle.drawSlots(screen);
                            return;
                        }
                        // A row change stored in cursorRow is handed to battle.selectRow and the
                        // frame ends there, so key handling below resumes only after cursor2 has
                        // caught up.
                        if (cursor2 != cursorRow) {
                            battle.selectRow(this, board, cursorRow, cursorDir);
                            return;
                        }
                        if (battle.phase != 4 && battle.phase != 0) {
                            if (screen.isPressed(2572)) {
                                battle.pendingEvents = 0;
                                battle.eventTimer = 0;
                                battle.timeoutTimer = 0;
                            }
                            // Moves the cursor in the pressed direction, wrapping at both ends. It
                            // keeps stepping in the same direction past rows whose levelFlags
                            // entry is nonzero, stopping early on battle.lastIndex.
                            do {
                                if (screen.isPressed(520)) {
                                    cursorRow--;
                                    cursorDir = -1;
                                    if (cursorRow < 0) {
                                        cursorRow = battle.slotCount - 1;
                                    }
                                } else if (screen.isPressed(2052)) {
                                    cursorRow++;
                                    cursorDir = 1;
                                    if (cursorRow >= battle.slotCount) {
                                        cursorRow = 0;
                                    }
                                }
                            } while (cursorRow != battle.lastIndex && battle.levelFlags[cursorRow] != 0);
                            return;
                        }
                        break;
                    }
                    if (event == 256) {
                        if (item.hp == -2 && difficulty == 0) {
                            alpha = 0;
                            flash = 0;
                            item.flags &= ~4;
                            return;
                        }
                        break;
                    }
                    if (event == 1) {
                        if (item.kind == 2) {
                            if (battle.phase == 4) {
                                item.flags |= 4;
                                return;
                            }
                            item.flags &= ~4;
                            return;
                        }
                        if (item.kind == 1) {
                            if (battle.phase != 4 && battle.pendingEvents <= 0
                                    && (cursor2 != battle.lastIndex || battle.phase == 3)) {
                                item.flags &= ~4;
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        if (item.hp == 85) {
                            int panelHeight = screen.getHeight(85);
                            // movedDist is 1 when the panel sits where the current phase says it
                            // should leave from. The panel then gets a new target: the middle stop
                            // (height - 11), the raised stop (height - panelHeight) in phase 4, or
                            // fully off screen (height). Its old y is kept in y2.
                            int movedDist;
                            if (battle.phase == 5) {
                                movedDist = item.y == screen.height - panelHeight ? 1 : 0;
                            } else if (battle.phase == 4) {
                                movedDist = item.y == screen.height - 1 - 10 ? 1 : 0;
                                item.flags &= ~4;
                            } else if (!battle.perfect) {
                                if (battle.phase != 3 && battle.pendingEvents <= 0) {
                                    movedDist = item.y == screen.height ? 1 : 0;
                                } else {
                                    movedDist = item.y < screen.height ? 1 : 0;
                                }
                                item.flags &= ~4;
                            } else {
                                movedDist = item.y < screen.height ? 1 : 0;
                            }
                            // dialogOpen is true only while the panel rests at its middle stop, 11
                            // px above the bottom edge.
                            this.dialogOpen = item.y == screen.height - 1 - 10;
                            if (movedDist != 0) {
                                item.total = 0;
                                // Leaving phase 5 also restores battle.phase to battle.prevPhase,
                                // so phase 5 is always left by this panel move.
                                if (battle.phase == 5) {
                                    item.y2 = item.y;
                                    item.y = (short) (screen.height - 1 - 10);
                                    battle.phase = battle.prevPhase;
                                } else if (battle.phase == 4) {
                                    item.y2 = item.y;
                                    item.y = (short) (screen.height - panelHeight);
                                } else if (!battle.perfect && battle.phase != 3 && battle.pendingEvents <= 0) {
                                    item.y2 = item.y;
                                    item.y = (short) (screen.height - 1 - 10);
                                } else {
                                    item.y2 = item.y;
                                    item.y = (short) screen.height;
                                }
                            }
                            // waitCount is eased toward 5 only while phase 4 shows a nextValue
                            // above 1 and the panel has reached its raised stop. Any other state
                            // parks it at -10, the start point for the next run.
                            if (battle.phase == 4 && battle.nextValue > 1 && item.drawY == screen.height - panelHeight) {
                                if (battle.waitCount < 5) {
                                    battle.waitCount = smoothCoord(battle.waitCount, 5, 25);
                                    return;
                                }
                            } else {
                                battle.waitCount = -10;
                            }
                            return;
                        }
                        if (item.hp == -2) {
                            if (difficulty == 0) {
                                if (battle.phase == 0) {
                                    if ((item.flags & 4) == 4) {
                                        alpha = 0;
                                        flash = 0;
                                        item.total = 0;
                                        item.flags &= ~4;
                                    }
                                    if (screen.isPressed(1040)) {
                                        battle.chooseAction(this, screen, board, 1);
                                    }
                                    updateScroll();
                                    if (item.drawX == item.x) {
                                        item.lastIndex = smoothCoord(item.lastIndex, 0, 3);
                                        return;
                                    }
                                    item.lastIndex = screen.width;
                                    return;
                                }
                                item.flags |= 4;
                                return;
                            }
                            break;
                        }
                        if (item.hp == 80 && battle.phase != 0) {
                            item.flags &= ~4;
                            return;
                        }
                        break;
                    }
                    if (event == 64) {
                        battle.chooseAction(this, screen, board, item.kind);
                        return;
                    }
                    if (event == 1024) {
                        if (item.hp == 80) {
                            battle.preview.draw(screen, item.drawX, 0);
                            return;
                        }
                        if (item.hp == 79) {
                            battle.drawHudBackground(this, screen, board, item.drawX, item.drawY - 10);
                            return;
                        }
                        break;
                    }
                    if (event == 2) {
                        if (item.hp == 85) {
                            if (battle.phase == 4) {
                                int panelHeight = screen.getHeight(85);
                                int centerX = screen.width / 2;
                                int centerY = item.drawY + panelHeight / 2;
                                // Cursor values below 6 use the first character image and values
                                // from 6 up use the second. The caption frame id is 254 + cursor.
                                int charType = battle.cursor < 6 ? 0 : 1;
                                screen.selectFont(124);
                                screen.drawItem(87, charType, 2, centerX - 50, centerY + 1, 34);
                                screen.drawFrame(254 + battle.cursor, centerX, centerY + 3, 16777215, 18);
                                screen.drawItem(86, 1, 6, centerX, item.drawY, 17);
                                // waitCount doubles as the x of the two side arrows, mirrored from
                                // the left and right edges.
                                screen.drawItem(86, 4, 6, battle.waitCount, centerY + 3, 10);
                                screen.drawItem(86, 5, 6, screen.width - battle.waitCount, centerY + 3, 34);
                                return;
                            }
                            screen.drawItem(86, 0, 6, screen.width / 2, item.drawY, 17);
                            return;
                        }
                        if (item.hp == 79) {
                            screen.drawBottom(79, item.drawX + screen.getWidth(79) - 1, item.drawY + 5);
                            battle.drawHud(this, screen, board, item.drawX, item.drawY - 6);
                            return;
                        }
                        if (item.hp == 80) {
                            screen.drawCentered(81, item.drawX, item.drawY + 16, 12);
                            if (battle.flags == 128) {
                                screen.drawCentered(83, item.drawX, 0, 9);
                            } else {
                                screen.drawCentered(84, item.drawX, 0, 9);
                            }
                            battle.drawStats(screen, item.drawX, item.drawY);
                            return;
                        }
                        if (item.hp == -2 && difficulty == 0) {
                            drawDialog(item.drawX, item.drawY, item.x);
                            return;
                        }
                    }
                }
                break;
            case 11:
                if (!handleKey(group, i, event)) {
                    if (event == 4) {
                        screen.releaseFrame(122);
                        screen.gfx.refresh();
                        clock.start(this, screen);
                        return;
                    }
                    if (event == 16) {
                        clock.stop(screen);
                        return;
                    }
                    if (event == 8) {
                        clock.update(this, screen, board, state.elapsedTicks);
                        return;
                    }
                    if (event == 2) {
                        if (item.hp == -1) {
                            clock.draw(this, screen, board, 32, 50);
                            return;
                        }
                        break;
                    }
                    if (event == 1) {
                        if (item.kind == 3) {
                            if (clock.mode == 7) {
                                if ((item.flags & 4) == 4) {
                                    item.flags &= ~4;
                                    item.total = 0;
                                    item.flags |= 0x10;
                                    return;
                                }
                                break;
                            }
                            item.flags |= 4;
                            return;
                        }
                        if (item.kind == 1) {
                            // The item is enabled only when all four low bits of activeMask are
                            // set.
                            if (clock.activeMask == 15) {
                                item.flags &= ~4;
                                // level alternates between 0 and 1 every 1000 units of lives.
                                item.level = (byte) (lives / 1000 & 1);
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        break;
                    }
                    if (event == 64) {
                        stopPlayback();
                        if (item.kind != 1 && item.kind == 2) {
                            screen.playSound(939);
                            if (params[10] == -1) {
                                item.visible = 8;
                                return;
                            }
                            clock.mode = 7;
                            return;
                        }
                    }
                }
                break;
            case 12:
                if (event == 4) {
                    screen.loadImage(20);
                    loadSlot(currentIndex);
                    return;
                }
                if (event == 16) {
                    stopPlayback();
                    screen.releaseImage(20);
                    return;
                }
                if (event == 256) {
                    // Every layout pass restarts the marquee delay.
                    idleTime = -1000;
                    if (item.hp == 223) {
                        if (indexOfSlot(currentIndex) != -1) {
                            item.level = 1;
                            return;
                        }
                        // The toggle row is hidden when the entry is not in the order list and the
                        // list already holds startLevel entries, so the append in event 64 cannot
                        // overrun that count.
                        if (board.unlockedCount == board.startLevel) {
                            item.flags |= 6;
                            return;
                        }
                        break;
                    }
                    if (item.hp == 221) {
                        item.lastIndex = board.unlockedCount;
                        for (int n = 0; n < 4; n++) {
                            statsA[n] = board.tracks[currentIndex].ratings[n];
                        }
                        break;
                    }
                    if (item.hp == 463) {
                        item.lastIndex = indexOfSlot(currentIndex);
                        DrawCanvas.setText(920, board.nameFor(currentIndex));
                        for (int n = 0; n < 4; n++) {
                            statsB[n] = levelFor(board.tracks[currentIndex].scores[n]);
                        }
                        break;
                    }
                    if (item.hp == 227 && !screen.musicOn) {
                        item.flags |= 6;
                        return;
                    }
                    break;
                }
                if (event == 8) {
                    idleTime += state.elapsedTicks;
                    return;
                }
                if (event == 128) {
                    if (item.hp == 221) {
                        screen.formatIntTwo(918, item.hp, item.lastIndex, board.startLevel);
                        return;
                    }
                    if (item.hp == 463) {
                        screen.clearImage();
                        return;
                    }
                    break;
                }
                if (event == 1) {
                    if (item.kind != 3 && item.kind != 7) {
                        if (item.hp == 228) {
                            if (currentIndex == -1) {
                                item.flags &= ~4;
                                return;
                            }
                            item.flags |= 4;
                            return;
                        }
                        if (item.hp == 5 && currentIndex == -1) {
                            item.flags |= 4;
                            return;
                        }
                        break;
                    }
                    if (currentIndex == -1) {
                        item.flags |= 6;
                        return;
                    }
                    break;
                }
                if (event == 1024) {
                    if (item.hp == 463) {
                        int top;
                        int bottom = (top = item.drawY - item.spacing / 2) + screen.lineHeight + item.spacing;
                        screen.drawPanel(10, top, screen.width - 18, bottom - top + 1, 47165, 1778262);
                        int lineX = 0;
                        // Same column layout as the list screen: step is a sixth of the grid image
                        // width plus one, and the name is clipped to the space left of the fourth
                        // column line.
                        int step = screen.getWidth(21) / 6 + 1;
                        screen.drawLine(30, top, 30, bottom, 1778262);
                        for (int n = 1; n <= 4; n++) {
                            lineX = screen.width - 9 - step * n;
                            screen.drawLine(lineX, top, lineX, bottom, 1778262);
                        }
                        int clipWidth = lineX - 31;
                        int textWidth;
                        // scroll names wider than the column back and forth
                        if (idleTime >= 0 && (textWidth = DrawCanvas.textWidth(920)) >= clipWidth) {
                            int offset;
                            // Marquee: offset grows by one pixel every 25 ticks. Past twice the
                            // text width the clock restarts. Past one width it wraps negative, so
                            // the name slides back in from the right. With textWidth 100 and
                            // idleTime 3000, offset is 120, which becomes -80, shifting the name
                            // 80 px right.
                            if ((offset = idleTime / 25) > textWidth << 1) {
                                idleTime = 0;
                            }
                            if (offset > textWidth) {
                                offset -= textWidth << 1;
                            }
                            item.drawX -= offset;
                        }
                        screen.clipTo(31, 0, clipWidth, 0);
                        return;
                    }
                    break;
                }
                if (event == 2) {
                    if (item.hp == 221) {
                        int step = screen.getWidth(20) / 3 + 1;
                        screen.drawFrame(222, screen.width / 4, item.drawY, 16776960, 17);
                        for (int n = 0; n < 4; n++) {
                            int rating;
                            int frame = (rating = statsA[3 - n]) < 45 ? 0 : rating < 85 ? 1 : 2;
                            screen.drawItem(20, frame, 3, screen.width - 9 - step * n, item.drawY + screen.lineHeight, 36);
                        }
                        return;
                    }
                    if (item.hp == 463) {
                        screen.clipTo(0, 0, 0, 0);
                        int frame = item.lastIndex == -1 ? 0 : 1;
                        screen.drawItem(22, frame, 2, 13, item.drawY + screen.lineHeight / 2, 10);
                        int step = screen.getWidth(21) / 6 + 1;
                        for (int n = 0; n < 4; n++) {
                            int level = statsB[3 - n];
                            screen.drawItem(21, level, 6, screen.width - 9 - step * n, item.drawY + screen.lineHeight / 2, 34);
                        }
                        return;
                    }
                    break;
                }
                if (event == 64) {
                    if (item.kind == 2) {
                        screen.playSound(939);
                        return;
                    }
                    if (item.hp == 223) {
                        int slot;
                        // Toggles the entry in the order list. A missing entry is appended at
                        // unlockedCount, which then grows; a present one is removed by its slot
                        // index.
                        if ((slot = indexOfSlot(currentIndex)) == -1) {
                            board.order[board.unlockedCount++] = (byte) currentIndex;
                            return;
                        }
                        board.removeAt(slot);
                        return;
                    }
                    if (item.hp == 277) {
                        // Loads the editor state for the current entry: its position in the order
                        // list, its four slot lookups (kept twice, in counts2 and costs), its
                        // scores, and its tempo.
                        cursor2 = indexOfSlot(currentIndex);
                        for (int n = 0; n < 4; n++) {
                            counts2[n] = board.findSlot(currentIndex, n);
                            costs[n] = counts2[n];
                            lastTargets[n] = board.tracks[currentIndex].scores[n];
                        }
                        selected = board.tracks[currentIndex].tempo;
                        return;
                    }
                    if (item.hp == 225) {
                        removeSlot(currentIndex);
                        return;
                    }
                    if (item.hp == 226) {
                        cursor2 = indexOfSlot(currentIndex);
                        DrawCanvas.copyText(cmdBuffer, board.nameFor(currentIndex));
                        return;
                    }
                    if (item.hp == 227) {
                        // Copies the four scores and the tempo into track and selected, then marks
                        // a track upload as pending for the upload screen.
                        for (int n = 0; n < 4; n++) {
                            track[n] = board.tracks[currentIndex].scores[n];
                        }
                        selected = board.tracks[currentIndex].tempo;
                        pendingFlagA = true;
                        return;
                    }
                }
                break;
            case 13:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                if (event == 64 && item.kind == 1) {
                    resetSong();
                    setViewPosition(1, 0);
                    return;
                }
                break;
            case 14:
                if (!handleKey(group, i, event)) {
                    handleEvent(i, event);
                    return;
                }
                break;
            case 15:
                if (event == 4) {
                    state.dirty = true;
                    stopPlayback();
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    stopPlayback();
                    return;
                }
                if (event == 256) {
                    if (item.hp != 23 && item.hp != 281 && item.hp != 284) {
                        break;
                    }
                    // Same three bands as the ratings: below 45, 45 to 84, and 85 and up.
                    item.level = (byte) (actor.averageTotal < 45 ? 0 : actor.averageTotal < 85 ? 1 : 2);
                    item.flags |= 0x10;
                    return;
                }
                if (event == 4096) {
                    int widest = 0;
                    for (int n = 0; n < state.itemCount; n++) {
                        Item other;
                        // Two passes: the first finds the widest formatted line among items 287 to
                        // 290. The second gives all four the same left edge, so they line up as a
                        // centred block. With width 240 and widest 100, left is 70.
                        if ((other = state.items[n]).hp >= 287 && other.hp <= 290) {
                            // The text id steps by one for every 17 score points: a score of 50
                            // gives 294 + 2 = 296.
                            int textId = 294 + actor.scores[other.hp - 287] / 17;
                            screen.formatPair(other.hp, n, textId);
                            int width;
                            if ((width = DrawCanvas.textWidth(918)) > widest) {
                                widest = width;
                            }
                        }
                    }
                    int left = screen.width / 2 - widest / 2;
                    for (int n = 0; n < state.itemCount; n++) {
                        Item other;
                        if ((other = state.items[n]).hp >= 287 && other.hp <= 290) {
                            other.lastIndex = left;
                        }
                    }
                    return;
                }
                if (event == 128) {
                    int score = actor.scores[item.hp - 287];
                    int textId = 294 + score / 17;
                    screen.formatPair(item.hp, score, textId);
                    return;
                }
                if (event == 1024) {
                    if (item.hp >= 287 && item.hp <= 290) {
                        // Applies the shared left edge computed on event 4096.
                        item.drawX = (short) item.lastIndex;
                        return;
                    }
                    break;
                }
                if (event == 64 && item.kind == 1) {
                    if (currentIndex == -1) {
                        cmdBuffer[0] = 0;
                        return;
                    }
                    DrawCanvas.copyText(cmdBuffer, board.nameFor(currentIndex));
                    return;
                }
                break;
            case 16:
                if (!handleKey(group, i, event)) {
                    if (event == 4) {
                        state.dirty = true;
                        screen.loadImage(20);
                        return;
                    }
                    if (event == 16) {
                        state.dirty = false;
                        screen.releaseImage(20);
                        return;
                    }
                    if (event == 256) {
                        if (item.kind == 3) {
                            if (item.hp == 280) {
                                // The "new entry" row (hp 280) is hidden once board.count reaches
                                // 40, so this screen never creates a 41st entry.
                                if (board.count == 40) {
                                    item.flags |= 6;
                                }
                            } else {
                                // For name rows, hp arrives as 463 plus a record index. The index
                                // moves into lastIndex and hp goes back to 463, so later events
                                // can test hp == 463. For example, hp 466 becomes record 3. An
                                // index at or past board.count hides the row instead.
                                item.hp -= 463;
                                if (item.hp < board.count) {
                                    item.lastIndex = item.hp;
                                    item.hp = 463;
                                } else {
                                    item.flags |= 6;
                                }
                            }
                            state.layoutBottom = screen.height - 20;
                            return;
                        }
                        break;
                    }
                    if (event == 4096) {
                        // A position saved when an entry was opened (event 64, hp 463) is restored
                        // once; lastX then goes back to -1 so later layouts keep the current
                        // scroll.
                        if (lastX > -1) {
                            state.scrollTo(hovered, lastX);
                            lastX = -1;
                        }
                        idleTime = -1000;
                        return;
                    }
                    if (event == 8) {
                        idleTime += state.elapsedTicks;
                        if (screen.isPressed(8323)) {
                            idleTime = -1000;
                            return;
                        }
                        break;
                    }
                    if (event == 1) {
                        // pending holds record 0's rank bits 0x4 and 0x10. A value of exactly 4
                        // selects text 713 and the ^0xc update; any value with 0x10 set selects
                        // 725 and ^0x30.
                        int pending = items[0].rank & 0x14;
                        if (item.hp == -2) {
                            if (state.mode == 4 && pending != 0) {
                                if ((item.flags & 4) == 4) {
                                    item.total = 0;
                                    beginStep(pending == 4 ? 713 : 725, -1);
                                    if (lastOption == 725) {
                                        items[10].rank &= 4;
                                        items[10].rank |= 8;
                                    }
                                    item.flags &= ~4;
                                    return;
                                }
                                if (!screen.isPressed(1040)) {
                                    updateScroll();
                                    return;
                                }
                                if (advance()) {
                                    if (pending == 4) {
                                        items[0].rank ^= 0xc;
                                    } else {
                                        items[0].rank ^= 0x30;
                                    }
                                    item.flags |= 4;
                                    renderer.release(screen);
                                    board.writeSaved(screen, items);
                                    return;
                                }
                            }
                        } else if (item.kind == 1 || item.kind == 2) {
                            if (state.mode == 4 && pending != 0) {
                                item.flags |= 4;
                                return;
                            }
                            item.flags &= ~4;
                        }
                        return;
                    }
                    if (event == 128) {
                        if (item.hp == 221) {
                            screen.formatIntTwo(918, item.hp, board.unlockedCount, board.startLevel);
                            return;
                        }
                        if (item.hp == 463) {
                            DrawCanvas.setText(918, board.nameFor(item.lastIndex));
                            return;
                        }
                        break;
                    }
                    if (event == 1024) {
                        if (item.kind == 3) {
                            int top;
                            int bottom = (top = item.drawY - item.spacing / 2) + screen.lineHeight + item.spacing + 4;
                            // The focused row gets the highlight colour. Other name rows alternate
                            // colours by the parity of their record index. Rows starting above y =
                            // 90 are drawn 2 px taller at the top.
                            if (i == state.focusIndex || item.hp == 463) {
                                int color = i == state.focusIndex ? 47165 : (item.lastIndex & 1) == 0 ? 21657 : 6715842;
                                if (top < 90) {
                                    screen.drawPanel(10, top - 2, screen.width - 18, bottom - top + 1 + 2, color, 1778262);
                                } else {
                                    screen.drawPanel(10, top, screen.width - 18, bottom - top + 1, color, 1778262);
                                }
                            }
                            if (item.hp == 463) {
                                // Column lines sit at width - 9 - step * n for n = 1 to 4. After
                                // the loop, lineX holds the leftmost line, so the name is clipped
                                // between x = 31 and that line. With width 240 and getWidth(21) =
                                // 60: step is 11, lines fall at 229, 218, 207 and 196, and
                                // clipWidth is 165.
                                int lineX = 0;
                                int step = screen.getWidth(21) / 6 + 1;
                                screen.drawLine(30, top, 30, bottom, 1778262);
                                for (int n = 1; n <= 4; n++) {
                                    lineX = screen.width - 9 - step * n;
                                    screen.drawLine(lineX, top, lineX, bottom, 1778262);
                                }
                                int clipWidth = lineX - 31;
                                int textWidth;
                                // scroll the focused name back and forth when it is wider than the column
                                if (i == state.focusIndex && idleTime >= 0
                                        && (textWidth = screen.measureString(board.nameFor(item.lastIndex), 0)) >= clipWidth) {
                                    int offset;
                                    if ((offset = idleTime / 25) > textWidth << 1) {
                                        idleTime = 0;
                                    }
                                    if (offset > textWidth) {
                                        offset -= textWidth << 1;
                                    }
                                    item.drawX -= offset;
                                }
                                screen.clipTo(31, 0, clipWidth, 0);
                            }
                            return;
                        }
                        break;
                    }
                    if (event == 2) {
                        if (item.hp == 221) {
                            int record = state.items[state.focusIndex].lastIndex;
                            int step = screen.getWidth(20) / 3 + 1;
                            screen.drawFrame(222, screen.width / 4 + 10, item.drawY, 16776960, 17);
                            // The four rating bands for the focused record are drawn unless focus
                            // is on the row just below this header.
                            if (state.focusIndex != i + 1) {
                                for (int n = 0; n < 4; n++) {
                                    byte rating;
                                    int frame = (rating = board.tracks[record].ratings[3 - n]) < 45 ? 0 : rating < 85 ? 1 : 2;
                                    screen.drawItem(20, frame, 3, screen.width - 9 - step * n, item.drawY + screen.lineHeight, 36);
                                }
                            }
                            return;
                        }
                        if (item.hp == 463) {
                            screen.clipTo(0, 0, 0, 0);
                            int frame = indexOfSlot(item.lastIndex) == -1 ? 0 : 1;
                            screen.drawItem(22, frame, 2, 13, item.drawY + screen.lineHeight / 2, 10);
                            int record = item.lastIndex;
                            int step = screen.getWidth(21) / 6 + 1;
                            for (int n = 0; n < 4; n++) {
                                int level = levelFor(board.tracks[record].scores[3 - n]);
                                screen.drawItem(21, level, 6, screen.width - 9 - step * n, item.drawY + screen.lineHeight / 2, 34);
                            }
                            return;
                        }
                        if (item.hp == -2) {
                            drawDialog(item.drawX, item.drawY, item.x);
                            return;
                        }
                        break;
                    }
                    if (event == 64) {
                        if (item.kind == 3) {
                            if (item.hp == 280) {
                                startNewEntry();
                                return;
                            }
                            if (item.hp == 463) {
                                currentIndex = item.lastIndex;
                                lastX = state.focusIndex;
                                hovered = state.focusStart;
                                return;
                            }
                            break;
                        }
                        if (item.kind == 2) {
                            board.writeTracks(screen);
                            board.writeSaved(screen, items);
                            return;
                        }
                    }
                }
                break;
            case 17:
                if (event == 4) {
                    closeDialog();
                    actions.start(this, screen, board);
                    return;
                }
                if (event == 16) {
                    MenuPanel.initScreen(screen);
                    board.writeSaved(screen, items);
                    return;
                }
                if (event == 1) {
                    if (item.kind == 1) {
                        if (actions.canBuy(board)) {
                            item.flags &= ~4;
                            return;
                        }
                        item.flags |= 4;
                        return;
                    }
                    if (item.kind == 2) {
                        // Shop buttons are enabled only after record 1's 0x4 hint is cleared.
                        // Until then, update, draw and buy skip the shop and the hint dialog runs.
                        if ((items[1].rank & 4) == 0) {
                            item.flags &= ~4;
                            return;
                        }
                        item.flags |= 4;
                        return;
                    }
                    if (item.hp == 53) {
                        if ((items[1].rank & 4) == 0) {
                            if ((item.flags & 4) == 4) {
                                item.total = 0;
                                item.flags &= ~4;
                                return;
                            }
                            break;
                        }
                        item.flags |= 4;
                        return;
                    }
                    if (item.hp == -2 && state.mode == 4 && (items[1].rank & 4) == 4) {
                        if ((item.flags & 4) == 4) {
                            item.total = 0;
                            beginStep(383, -1);
                            screen.loadImage(39);
                            item.flags &= ~4;
                            return;
                        }
                        // Confirming the shop hint flips record 1's bits 0x4 and 0x8. It releases
                        // image 39, loaded when the dialog opened, and saves.
                        if (screen.isPressed(1040)) {
                            if (advance()) {
                                items[1].rank ^= 0xc;
                                item.flags |= 4;
                                renderer.release(screen);
                                screen.releaseImage(39);
                                board.writeSaved(screen, items);
                                return;
                            }
                            break;
                        }
                        updateScroll();
                        return;
                    }
                    break;
                }
                if (event == 8) {
                    if ((items[1].rank & 4) == 0) {
                        int value = screen.getValue(10895);
                        actions.update(this, screen, board, state.elapsedTicks, value);
                        return;
                    }
                    break;
                }
                if (event == 2) {
                    if (item.hp == 52) {
                        if ((items[1].rank & 4) == 0) {
                            actions.draw(this, screen, board, item.drawX, item.drawY);
                            return;
                        }
                        break;
                    }
                    if (item.hp == 54) {
                        int panelWidth = screen.getWidth(54);
                        screen.selectFont(123);
                        screen.drawFrame(168, item.drawX + panelWidth - 65, item.drawY + 15, 16777215, 18);
                        screen.formatInt(918, 354, board.money);
                        screen.drawFrame(918, item.drawX + panelWidth - 14, item.drawY + 36, 16777215, 34);
                        return;
                    }
                    if (item.hp == -2) {
                        drawDialog(item.drawX, item.drawY, item.x);
                        return;
                    }
                    break;
                }
                if (event == 64) {
                    if (item.kind == 1) {
                        if ((items[1].rank & 4) == 0) {
                            actions.buy(this, board);
                            return;
                        }
                        break;
                    }
                    if (item.kind == 2) {
                        screen.playSound(939);
                        return;
                    }
                }
                break;
            case 18:
                if (item.hp == 210) {
                    item.flags |= 6;
                }
                if (item.hp == 210) {
                    item.flags |= 6;
                }
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    screen.writeHeader(params, 13);
                    return;
                }
                if (event == 256) {
                    if (item.hp == 149) {
                        item.flags |= 6;
                        return;
                    }
                    break;
                }
                if (event == 64) {
                    if (item.hp == 208) {
                        screen.ready = params[5] == 1;
                        return;
                    }
                    if (item.hp == 210) {
                        state.dirty = false;
                        return;
                    }
                }
                break;
            case 19:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                break;
            case 20:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                if (event == 256) {
                    if (item.kind == 10) {
                        // params[14] values 0 to 5 select the text id; any other value leaves hp
                        // as it is.
                        if (params[14] == 0) {
                            item.hp = 397;
                        }
                        if (params[14] == 1) {
                            item.hp = 403;
                        }
                        if (params[14] == 2) {
                            item.hp = 408;
                        }
                        if (params[14] == 3) {
                            item.hp = 417;
                        }
                        if (params[14] == 4) {
                            item.hp = 425;
                        }
                        if (params[14] == 5) {
                            item.hp = 432;
                            return;
                        }
                    }
                    break;
                }
                if (event == 1 && item.hp == 5) {
                    item.flags &= ~4;
                    int layout;
                    // The low two bits of layoutFlags pick the level: 0 sets flag 0x4, 1 gives
                    // level 2, 2 gives level 1, and 3 gives level 0.
                    if ((layout = state.layoutFlags & 3) == 0) {
                        item.flags |= 4;
                        return;
                    }
                    if (layout == 2) {
                        item.level = 1;
                        return;
                    }
                    if (layout == 1) {
                        item.level = 2;
                        return;
                    }
                    item.level = 0;
                    return;
                }
                break;
            case 21:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                if (event == 1) {
                    if (item.hp == 5) {
                        item.flags &= ~4;
                        int layout;
                        if ((layout = state.layoutFlags & 3) == 0) {
                            item.flags |= 4;
                            return;
                        }
                        if (layout == 2) {
                            item.level = 1;
                            return;
                        }
                        if (layout == 1) {
                            item.level = 2;
                            return;
                        }
                        item.level = 0;
                        return;
                    }
                    break;
                }
                if (event == 128) {
                    return;
                }
                break;
            case 22:
                if (event == 4) {
                    state.dirty = true;
                    params[14] = 0;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                if (event == 8) {
                    // The choice wraps within 0 to 2 in both directions.
                    int choice = params[14];
                    if (screen.isPressed(520)) {
                        if (--choice < 0) {
                            choice = 2;
                        }
                    } else if (screen.isPressed(2052) && ++choice >= 3) {
                        choice = 0;
                    }
                    params[14] = choice;
                    return;
                }
                if (event == 256) {
                    if (item.hp == 837) {
                        item.style = 1;
                        return;
                    }
                    break;
                }
                if (event == 1) {
                    int choice = params[14];
                    if (item.hp == 834) {
                        if (item.level != choice) {
                            item.level = (byte) choice;
                            item.flags |= 0x10;
                            return;
                        }
                        break;
                    }
                    if (item.hp == 837 && item.level != choice) {
                        item.level = (byte) choice;
                        item.flags |= 0x10;
                        return;
                    }
                    break;
                }
                if (event == 64 && item.hp == 833) {
                    pendingFlagB = screen.gfx.hasPending();
                    if (pendingFlagB) {
                        item.visible = 28;
                        return;
                    }
                }
                break;
            case 23:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                break;
            case 24:
                if (event == 4) {
                    state.dirty = true;
                    return;
                }
                if (event == 16) {
                    state.dirty = false;
                    return;
                }
                if (event == 256) {
                    if ((item.flags & 1) == 1) {
                        int width = item.x2 - item.x;
                        int height = item.y2 - item.y;
                        initInput(item.x, item.y, width, height, 122);
                        return;
                    }
                    break;
                }
                if (event == 1) {
                    if (item.kind == 1) {
                        if (DrawCanvas.textLength(buffer) > 0) {
                            item.flags &= ~4;
                            item.visible = 16;
                            return;
                        }
                        item.flags |= 4;
                        item.visible = 0;
                        return;
                    }
                    if (item.hp == 453) {
                        setScroll(state.elapsedTicks);
                        item.level = (byte) shiftPhase;
                        return;
                    }
                    break;
                }
                if (event == 2) {
                    if ((item.flags & 1) == 1) {
                        drawTextField();
                        return;
                    }
                    break;
                }
                if (event == 64 && item.kind == 1 && DrawCanvas.textLength(buffer) > 0) {
                    if (currentIndex == -1) {
                        // A new entry takes the next free index, and board.count grows, before the
                        // name is stored, so setName and the save below always get a valid index.
                        currentIndex = board.count++;
                    }
                    // cursor2 of -2 asks for the entry to be appended to the order list, but only
                    // while unlockedCount is below startLevel. Otherwise the entry is named and
                    // saved without a place in the list.
                    if (cursor2 == -2 && board.unlockedCount < board.startLevel) {
                        cursor2 = board.unlockedCount++;
                    }
                    if (cursor2 > -1) {
                        board.order[cursor2] = (byte) currentIndex;
                    }
                    board.setName(currentIndex, buffer);
                    // Which write is used depends on the label recorded for screen 24. When that
                    // label is 12 the whole track table is rewritten; otherwise only this entry's
                    // slot is saved.
                    if (state.labelIndices[24] == 12) {
                        board.writeTracks(screen);
                    } else {
                        saveSlot(currentIndex);
                    }
                    stopPlayback();
                    return;
                }
                break;
            case 25:
                if (!handleKey(group, i, event)) {
                    handleAction(i, event);
                    return;
                }
                break;
            case 26:
                handleMenu(i, event);
                return;
            case 27:
                handleEvent2(i, event);
                return;
            case 28:
                if (event == 4) {
                    state.dirty = true;
                    screen.loadImage(20);
                    return;
                }
                if (event == 16) {
                    // Leaving the screen drops both pending uploads, so one is only sent from the
                    // screen visit that queued it.
                    pendingFlagA = false;
                    pendingFlagB = false;
                    state.dirty = false;
                    return;
                }
                if (event == 256) {
                    if (item.hp == 154 && (pendingFlagA || pendingFlagB)) {
                        item.level = 1;
                        return;
                    }
                    break;
                }
                if (event == 64 && item.kind == 1) {
                    // Only one pending upload runs per press. The track upload (pendingFlagA, set
                    // on screen 12) goes before the queued one (pendingFlagB, set on screen 22).
                    // task.finish runs whether or not the send succeeded.
                    if (pendingFlagA) {
                        pendingFlagA = false;
                        int rating;
                        // The rating maps to a band: below 45 gives 0, 45 to 84 gives 1, 85 and up
                        // gives 2. Plus one, that gives send a value of 1 to 3.
                        int frame = (rating = board.tracks[currentIndex].rating) < 45 ? 0 : rating < 85 ? 1 : 2;
                        if (screen.gfx.send(board.nameFor(currentIndex), track, frame + 1)) {
                            stopPlayback();
                        }
                        screen.gfx.task.finish();
                        return;
                    }
                    if (pendingFlagB) {
                        pendingFlagB = false;
                        if (screen.gfx.sendPending()) {
                            stopPlayback();
                        }
                        screen.gfx.task.finish();
                        return;
                    }
                    item.visible = -2;
                    params[15] = 1;
                    return;
                }
                break;
            case 29:
                if (event == 64) {
                    if (item.hp == 457) {
                        // Debug option: sets full money, copies templates, sets mode 9, opens
                        // every channel and rule, raises startLevel to 12, and rebuilds the
                        // tracks. It also marks record 0's hints done and saves both the header
                        // and the records.
                        board.money = 1000000;
                        board.totalMoney = board.money;
                        copyTemplates();
                        board.mode = 9;
                        applyChannelMask(63, 3);
                        for (int n = 0; n < 7; n++) {
                            board.setRule(n);
                        }
                        board.unlockMask |= 0x3f;
                        board.startLevel = 12;
                        board.initTracks(screen);
                        board.writeTracks(screen);
                        cursor3 = 32704;
                        difficulty = 0;
                        params[3] = difficulty;
                        screen.writeHeader(params, 13);
                        items[0].rank &= ~0x14;
                        items[0].rank |= 0x28;
                        board.writeSaved(screen, items);
                        return;
                    }
                    // Drops mode back to 1 and relocks record 2's level requirement, while keeping
                    // record 0's hints marked done.
                    if (item.hp == 458) {
                        board.mode = 1;
                        items[2].level = 0;
                        difficulty = 0;
                        params[3] = difficulty;
                        screen.writeHeader(params, 13);
                        items[0].rank &= ~0x14;
                        items[0].rank |= 0x28;
                        board.writeSaved(screen, items);
                        return;
                    }
                    if (item.hp == 459) {
                        cursor3 = 32704;
                        return;
                    }
                    if (item.hp == 460) {
                        board.money = 1000000;
                        board.totalMoney = board.money;
                        board.writeSaved(screen, items);
                        return;
                    }
                    if (item.hp == 461) {
                        copyTemplates();
                        board.mode = 9;
                        applyChannelMask(63, 3);
                        for (int n = 0; n < 7; n++) {
                            board.setRule(n);
                        }
                        board.unlockMask |= 0x3f;
                        board.startLevel = 12;
                        board.writeSaved(screen, items);
                        return;
                    }
                    if (item.hp == 462) {
                        board.initTracks(screen);
                        board.writeTracks(screen);
                    }
                }
                break;
            default:
                break;
        }
    }
}
