package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * Canvas that routes item events to per-screen handlers. Each handler takes an item index i into
 * state.items and an event code e.
 */
public final class GameCanvas extends Canvas implements CommandListener, Runnable {

    public ResourceLoader screen;

    public SpriteLayout state;

    private MixData board;

    private MenuCursor renderer;

    private MenuPanel actions;

    BattleState actor;

    private Tracker battle;

    private boolean active2;

    int[] params;

    int counter;

    private boolean autoPlay;

    private boolean closing;

    private boolean ready;

    int[] counts;

    int[] counts2;

    private int[] counters;

    private int frameCount;

    int selected;

    int[] heights;

    PackedRecord[] items;

    private PackedRecord[] allUnits;

    private PackedRecord[] bosses;

    private int cursorRow;

    private int cursorDir;

    int cursor2;

    int currentIndex;

    private int lastX;

    private int hovered;

    int[] costs;

    int[] lastTargets;

    private int[] cumulative;

    int[][] grid;

    private byte[] buffer;

    private byte[] cmdBuffer;

    private int[] charWidths;

    private int phase;

    int lives;

    private int fade;

    int difficulty;

    private int countdown;

    private int[] optionValues;

    private int[] cosTable;

    private int[] cosTable2;

    private Coord cursor;

    private byte flags;

    private int bonus;

    private int bonusTimer;

    private int idleTicks;

    private int[] menuSlots;

    int cursor3;

    boolean dialogOpen;

    public boolean exiting;

    /**
     * Gameplay handler. bs.lastValue goes 1, waiting to start a slot, then 2, playing it, then 3,
     * waiting before the next. After four slots it shows screen 15.
     */
    private void handleGameplay(int i, int e) {
        RecordData ai = state.items[i];
        if (e == 4) {
            closeDialog();
            state.dirty = true;
            frameCount = 0;
            return;
        }
        if (e == 16) {
            state.dirty = false;
            stopPlayback();
            BattleState bs = actor;
            ResourceLoader s = screen;
            bs.updateAverages();
            s.cache.clear();
            // Images 23, 113 and 105, loaded on event 512, are released here.
            s.releaseImage(23);
            s.releaseImage(113);
            s.releaseImage(115);
            s.releaseImage(105);
            return;
        }
        if (e == 8) {
            BattleState bs = actor;
            ResourceLoader s = screen;
            int et = state.elapsedTicks;
            // Both timers count down by elapsed ticks and stop at zero: 150 with 200 elapsed gives
            // 0.
            bs.pauseTime = ResourceLoader.max(bs.pauseTime - et, 0);
            bs.cooldown = ResourceLoader.max(bs.cooldown - et, 0);
            boolean stay;
            switch (bs.lastValue) {
                case 1:
                    // tickCounter runs only when checkCode has returned true.
                    if (bs.checkCode(et, 192) && bs.tickCounter(et, 2)) {
                        bs.cursor = 0;
                        frameCount = 0;
                        // Each played slot sets its own bit. Slots 0 to 3 together give 15, which
                        // the event 1 handler tests.
                        bs.comboBonus |= 1 << bs.slot;
                        bs.lastValue = 2;
                        counter = bs.startTimes[bs.slot];
                        bs.rates[4] = 5;
                        s.cache.clear();
                    }
                    stay = true;
                    break;
                case 2:
                    if (s.isPressed(1040)) {
                        frameCount = bs.lastHit;
                        if (frameCount == 301) {
                            s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.target + bs.sprites[bs.slot].y, 1, 50, 1);
                        } else {
                            if (bs.holding && !bs.released) {
                                frameCount = 302;
                            }
                            bs.working = true;
                            // Negating marks the current note as hit, since later passes skip
                            // entries that are not positive. A time of zero cannot change sign, so
                            // it becomes -1 instead.
                            bs.history[bs.extra] = -bs.history[bs.extra];
                            if (bs.history[bs.extra] == 0) {
                                bs.history[bs.extra] = -1;
                            }
                            s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.target + bs.sprites[bs.slot].y, 0, 50, 1);
                            s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.target + bs.sprites[bs.slot].y, 2, 50, 1);
                        }
                    }
                    // Outside autoPlay, the slot ends once counter passes 1000. offset then names
                    // the next slot and case 3 takes over.
                    if (counter > 1000 && !autoPlay) {
                        bs.drawScore(s, board.rules[0]);
                        stopPlayback();
                        bs.offset = bs.slot + 1;
                        bs.lastValue = 3;
                    } else if (bs.holding) {
                        if (bs.working) {
                            if (bs.lastHit >= 303) {
                                bs.updateSlider(this, 302);
                                bs.history[bs.extra] = -bs.history[bs.extra];
                                s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.target + bs.sprites[bs.slot].y, 0, 25, 1);
                            }
                        } else {
                            bs.updateSlider(this, 0);
                            s.cache.spawn(bs.position + bs.sprites[bs.slot].x, bs.target + bs.sprites[bs.slot].y, 1, 50, 1);
                        }
                    } else if (s.isPressed(cursor3 & 0x4000)) {
                        bs.streak = 0;
                        bs.comboBonus |= 1 << bs.slot;
                        bs.cursor = s.randomBetween(0, 300);
                        bs.drawScore(s, board.rules[0]);
                        stopPlayback();
                        bs.offset = bs.slot + 1;
                        bs.lastValue = 3;
                        // Because counter is reset, case 3 waits for it to pass 1000 again before
                        // the next slot.
                        counter = 0;
                    }
                    if (autoPlay && bs.cursor >= 255 && bs.cooldown == 0) {
                        bs.drawScore(s, board.rules[0]);
                        stopPlayback();
                        bs.offset = bs.slot + 1;
                        bs.lastValue = 3;
                    }
                    stay = true;
                    break;
                case 3:
                    if (bs.tickCounter(et, 0) && bs.checkCode(et, 128) && counter > 1000) {
                        // all four slots played
                        if (bs.offset == 4) {
                            stay = false;
                            break;
                        }
                        // counts for a slot is filled only when that slot begins. Until then it
                        // holds the -1 set on event 512.
                        bs.slot = bs.offset;
                        bs.updateIcon(this, s, bs.slot);
                        bs.lastValue = 1;
                        counts[bs.slot] = lastTargets[bs.slot];
                        buildMidi(false);
                    }
                    stay = true;
                    break;
                default:
                    stay = true;
                    break;
            }
            if (!stay) {
                state.showScreen(15);
                return;
            }
        } else if (e == 512) {
            if (ai.hp == 101) {
                BattleState bs = actor;
                ResourceLoader s = screen;
                s.loadImage(105);
                s.loadImage(23);
                s.loadImageSlot(113, false);
                // A resume keeps the per-slot setup and totals, and only resets the state fields
                // below.
                if (bs.resuming) {
                    bs.resuming = false;
                } else {
                    bs.comboBonus = 0;
                    bs.cursor = 0;
                    bs.total = 0;
                    for (int slot = 0; slot < 4; slot++) {
                        if (slot == 0) {
                            counts[0] = lastTargets[0];
                        } else {
                            counts[slot] = -1;
                        }
                        counts2[slot] = costs[slot];
                        int level = grid[slot][lastTargets[slot]] - 1;
                        // Grid level 3 gives (3 - 1) * 50 + 100 = 200. total is the sum over all
                        // four slots.
                        bs.transitions[slot] = level * 50 + 100;
                        bs.hp[slot] = 0;
                        bs.total += bs.transitions[slot];
                        bs.pending[slot] = 0;
                    }
                    bs.averageTotal = 0;
                    bs.slot = 0;
                    bs.offset = bs.slot;
                    if (board.rules[3] > 0) {
                        // Integer division truncates toward zero: rules[3] of 40 gives -6, and 10
                        // gives -1.
                        bs.rates[0] = -15 * board.rules[3] / 100;
                        bs.rates[1] = -15 * board.rules[3] / 100;
                    }
                }
                bs.working = false;
                bs.holding = false;
                bs.released = false;
                bs.stateTimer = 0;
                bs.stateStep = 0;
                bs.stateValue = 0;
                bs.streak = 0;
                bs.pauseTime = 0;
                bs.cooldown = 0;
                bs.mood = 0;
                // The return value is ignored here, unlike in cases 1 and 3.
                bs.checkCode(0, 128);
                bs.lastValue = 1;
                // Notes below 2000 ticks are hidden, except on difficulty 3 with countdown at most
                // 1.
                bs.penalty = difficulty == 3 && countdown <= 1 ? 0 : 2000;
                bs.lastCode = -1;
                buildMidi(false);
                bs.updateIcon(this, s, bs.slot);
                return;
            }
        } else if (e != 1024) {
            if (e == 2) {
                if (ai.hp == 101) {
                    int w = screen.getWidth(101);
                    int h = screen.getHeight(101);
                    screen.drawCentered(102, ai.startY + w, ai.endX, 9);
                    screen.drawCentered(103, ai.startY, ai.endX + h, 9);
                    screen.drawCentered(104, ai.startY + w, ai.endX + h, 9);
                    BattleState bs = actor;
                    ResourceLoader s = screen;
                    short left = ai.startY;
                    short top = ai.endX;
                    // The drawn origin is kept in bs so that spawns made on event 8 appear at the
                    // same place.
                    bs.position = left;
                    bs.target = top;
                    if (bs.lastValue != 2) {
                        s.drawCentered(105, left + 70 - 29, top + 72 + 23, 9);
                        return;
                    }
                    int meanX = 0;
                    int tipX = 0;
                    int tipY = 0;
                    // Blinks with the slot's period. With period 250, counter 600 gives 2, which
                    // is even, so 106 is not drawn.
                    if (ResourceLoader.abs(counter) / bs.blinkPeriods[bs.slot] % 2 == 1) {
                        s.drawCentered(106, left + 70 - 70, top + 72 - 60, 9);
                    }
                    int meanY = 147;
                    int slot = bs.slot;
                    int length = bs.lengths[slot];
                    int radius = bs.distances[slot];
                    int amplitude = bs.amplitudes[slot];
                    int turns = bs.times[slot];
                    int cutoff = bs.cutoffs[slot];
                    int step = bs.delay;
                    int end = bs.stepCount;
                    int drawn = 0;
                    int startTime = 0;
                    // connecting lines of held notes
                    while (step < end) {
                        int pos;
                        // Maps a time to a track position: 20 plus one unit per 20 ticks ahead of
                        // counter. Time 1400 at counter 1000 gives 40.
                        if ((pos = 20 + (ResourceLoader.abs(bs.history[step++]) - counter) / 20) < length) {
                            if (pos - 20 >= 0 && bs.history[step - 1] > 0) {
                                if (bs.timings[step - 1] >= 2) {
                                    // drawn is even while looking for a hold's start point. It is
                                    // odd once a start is set and its meter has not yet been
                                    // drawn.
                                    if ((drawn & 1) == 0) {
                                        int prev;
                                        // A hold whose start lies below 2000 ticks is dropped. Its
                                        // start timing is cleared and no meter is drawn for it.
                                        if (ResourceLoader.abs(prev = bs.history[step - 2]) < 2000) {
                                            bs.timings[step - 2] = 0;
                                            continue;
                                        }
                                        startTime = prev;
                                        int p = 20 + (ResourceLoader.abs(prev) - counter) / 20;
                                        p -= 20;
                                        int span = length - 20;
                                        int mid = span / 2;
                                        // The & applies after the subtraction, so the index wraps
                                        // into 0..255 even when negative. A full span sweeps 192
                                        // of the 256 table steps.
                                        int angle = p * 192 / span - turns & 0xff;
                                        // The radius is full at both ends of the span and dips by
                                        // 5 at its middle. With span 100, p 50 gives radius - 5
                                        // and p 0 gives radius.
                                        int r = radius - (mid - ResourceLoader.abs(p - mid)) * 5 / mid;
                                        if (p >= 0) {
                                            // The shift by 16 scales the table values back down. y
                                            // is subtracted because screen y grows downward, and
                                            // (70, 72) is the dial centre relative to left and
                                            // top.
                                            meanX = 70 + (cosTable2[angle] * r >> 16);
                                            meanY = 72 - (cosTable[angle] * r >> 16);
                                        } else {
                                            meanX = bs.sprites[bs.slot].x;
                                            meanY = bs.sprites[bs.slot].y;
                                        }
                                        drawn++;
                                    }
                                    int p = 20 + (ResourceLoader.abs(bs.history[step - 1]) - counter) / 20;
                                    p -= 20;
                                    int span = length - 20;
                                    int mid = span / 2;
                                    int angle = p * 192 / span - turns & 0xff;
                                    int r = radius - (mid - ResourceLoader.abs(p - mid)) * amplitude / mid;
                                    tipX = 70 + (cosTable2[angle] * r >> 16);
                                    tipY = 72 - (cosTable[angle] * r >> 16);
                                    continue;
                                }
                                if ((drawn & 1) == 1) {
                                    BattleState.drawMeter(s, meanX, meanY, tipX, tipY, left, top, radius,
                                            bs.holding && bs.working && startTime - counter <= 200);
                                    drawn++;
                                }
                            }
                            continue;
                        }
                        if (bs.timings[step - 1] >= 2) {
                            tipX = 70;
                            tipY = radius + 72;
                            // step - 1 != delay keeps step - 2 at or after the window start. This
                            // means the start entry read below is never before delay and never
                            // index -1.
                            if ((drawn & 1) == 0 && step - 1 != bs.delay) {
                                int prev;
                                if (ResourceLoader.abs(prev = bs.history[step - 2]) < 2000) {
                                    bs.timings[step - 2] = 0;
                                } else {
                                    startTime = prev;
                                    int p = 20 + (ResourceLoader.abs(startTime) - counter) / 20;
                                    p -= 20;
                                    int span = length - 20;
                                    int mid = span / 2;
                                    int angle = p * 192 / span - turns & 0xff;
                                    int r = radius - (mid - ResourceLoader.abs(p - mid)) * 5 / mid;
                                    if (p >= 0) {
                                        meanX = 70 + (cosTable2[angle] * r >> 16);
                                        meanY = 72 - (cosTable[angle] * r >> 16);
                                    } else {
                                        meanX = bs.sprites[bs.slot].x;
                                        meanY = bs.sprites[bs.slot].y;
                                    }
                                    drawn++;
                                    bs.timings[step - 2] = 1;
                                }
                            }
                        }
                        // Once one entry falls past the track length, no later entry is examined,
                        // so entries only show if stored in time order.
                        break;
                    }
                    // A hold whose end lies past the track still gets its meter, ending at the
                    // fixed tip set above.
                    if ((drawn & 1) == 1) {
                        BattleState.drawMeter(s, meanX, meanY, tipX, tipY, left, top, radius,
                                bs.holding && bs.working && startTime - counter <= 200);
                    }
                    s.clipTo(0, 0, 0, 0);
                    // note heads
                    int idx = bs.delay;
                    int count = bs.stepCount;
                    while (idx < count) {
                        int time = bs.history[idx++];
                        int pos;
                        if ((pos = 20 + (ResourceLoader.abs(time) - counter) / 20) >= length) {
                            break;
                        }
                        // Notes that scrolled below cutoff advance delay, so later frames start
                        // after them.
                        if (pos < cutoff) {
                            bs.delay++;
                            continue;
                        }
                        // Only unhit notes that are not hold ends are drawn. Notes below penalty
                        // ticks stay hidden unless their timing is 1.
                        if (bs.history[idx - 1] >= 0 && (bs.timings[idx - 1] != 2
                                && (ResourceLoader.abs(time) >= bs.penalty || bs.timings[idx - 1] == 1))) {
                            pos -= 20;
                            int span = length - 20;
                            int mid = span / 2;
                            // Same wrapped angle and dipping radius as the hold meters, but with
                            // the slot's amplitude.
                            int angle = pos * 192 / span - turns & 0xff;
                            int r = radius - (mid - ResourceLoader.abs(pos - mid)) * amplitude / mid;
                            // Frame 1 is used once the note is more than 10 positions, about 200
                            // ticks, past the dial origin.
                            int frame = pos >= -10 && time >= 0 ? 0 : 1;
                            int x = 70 + (cosTable2[angle] * r >> 16);
                            int y = 72 - (cosTable[angle] * r >> 16);
                            s.drawImage(frame + 113, bs.lastCode, 6, left + x, top + y, frame, 18);
                        }
                    }
                    s.cache.draw(s);
                    s.drawCentered(105, left + 70 - 29, top + 72 + 23, 9);
                    // Cycles 12 frames, advancing one every 100 ticks of counter.
                    s.drawEntry(112, ResourceLoader.abs(counter) / 100 % 12, 12, left + bs.sprites[bs.slot].x,
                            top + bs.sprites[bs.slot].y, 18);
                    s.clipTo(0, 0, 0, 0);
                    return;
                }
                if (ai.hp == 109) {
                    BattleState bs = actor;
                    ResourceLoader s = screen;
                    short left = ai.startY;
                    short top = ai.endX;
                    int ypos = top + 9;
                    if (bs.offset < 4) {
                        int frame = 6;
                        // Blinks with cooldown: shown while cooldown / 200 is even, so 200 ticks
                        // on and 200 off.
                        if (bs.cooldown > 0 && (bs.cooldown / 200 & 1) == 0) {
                            frame = 6 + bs.mood;
                        }
                        s.drawEntry(108, frame, 9, left + 6 + bs.offset * 6, ypos, 9);
                    }
                    // heights[selected] must be non-zero. A value of 120 gives a beat of 500, and
                    // last counts from 10 down to 1 within each beat: counter 1250 gives 10 - 250
                    // * 10 / 500 = 5.
                    int beat = 60000 / heights[selected];
                    int last = 10 - counter % beat * 10 / beat;
                    for (int slot = 0; slot < 4; slot++) {
                        if (bs.lastValue != 2) {
                            last = 10;
                        }
                        // The visible bar height is pending + last. gap is the empty part of the
                        // 61 pixel column, and nothing is drawn when the height is zero or below.
                        int gap = 61 - (bs.pending[slot] + last);
                        if (61 - gap > 0) {
                            int frame = levelFor(lastTargets[slot]);
                            int image = 107 + (slot == bs.offset ? 1 : 0);
                            s.clipTo(0, ypos + 10 + gap, s.width, 61 - gap);
                            s.drawEntry(image, frame, 9, left + 6 + slot * 6, ypos, 9);
                        }
                    }
                    s.clipTo(0, 0, 0, 0);
                    if (bs.streak >= 2) {
                        s.selectFrame(124);
                        s.layoutText(306 + bs.streak - 2, left + 17, top + 108, 16777215, 18);
                    }
                    if (bs.pauseTime > 0) {
                        // The text rises from y 100 at pauseTime 2000 to y 70 at 0.
                        int y = 70 + 30 * bs.pauseTime / 2000;
                        s.selectFrame(123);
                        s.layoutText(306 + bs.streakBonus, left + 17, top + y, 16777215, 18);
                    }
                    if (bs.cooldown > 0 && (bs.cooldown / 200 & 1) == 0) {
                        s.drawEntry(23, bs.mood, 3, bs.position + 70, bs.target + 72 + 2, 18);
                    }
                    return;
                }
                if (ai.hp == 111) {
                    BattleState bs = actor;
                    ResourceLoader s = screen;
                    MixData mix = board;
                    int y = screen.height - 28;
                    if (bs.lastValue == 2) {
                        int slot = bs.slot;
                        s.selectFrame(124);
                        // The entry index is value * 4 + slot + 730: value 3 in slot 1 gives 743.
                        s.formatStringEntry(918, 830, (mix.entries[slot][counts2[slot]] << 2) + slot + 730);
                        s.layoutText(918, s.width / 2 - 13, y + 3, 16777215, 18);
                    }
                    return;
                }
            } else if (e == 1) {
                if (ai.hp == 312) {
                    switch (actor.lastValue) {
                        case 1:
                            return;
                        default:
                            ai.stance = 0;
                            break;
                    }
                } else if (ai.hp == 294) {
                    switch (actor.lastValue) {
                        case 1:
                            // With hp 294, 312 - hp is 18, so level tracks 18 + slot. It is
                            // rewritten only when the slot changes.
                            if (ai.level != 312 + actor.slot - ai.hp) {
                                ai.level = (byte) (312 + actor.slot - ai.hp);
                                ai.total = 0;
                                ai.flags &= ~4;
                                ai.flags |= 0x10;
                                return;
                            }
                            return;
                        case 2:
                            if (frameCount != 0) {
                                // frameCount 301 or 302 gives level 7 or 8.
                                ai.level = (byte) (frameCount - ai.hp);
                                actor.updateSlider(this, frameCount);
                                ai.stance = 0;
                                ai.total = 500;
                                ai.flags &= ~4;
                                ai.flags |= 0x10;
                                frameCount = 0;
                                return;
                            }
                            // After a hit the item holds for 500 ticks, then falls through to set
                            // flag 4.
                            if (ai.total != 0 && ai.stance == 0) {
                                ai.total -= state.elapsedTicks;
                                if (ai.total <= 0) {
                                    ai.total = 0;
                                    break;
                                }
                            }
                            return;
                        case 3:
                            // Here 300 - hp is 6. The end level maps cursor 0..300 to 0..5, e.g.
                            // 255 gives 85 / 17 = 5.
                            if (ai.level >= 300 - ai.hp) {
                                ai.level = (byte) (actor.cursor * 100 / 300 / 17);
                                ai.stance = 4;
                                ai.total = 0;
                                ai.flags &= ~4;
                                ai.flags |= 0x10;
                                return;
                            }
                            return;
                        default:
                            ai.level = 0;
                            break;
                    }
                } else {
                    if (ai.kind != 1) {
                        return;
                    }
                    // 15 means all four slot bits are set.
                    if (actor.lastValue == 1 && actor.comboBonus == 15) {
                        ai.flags &= ~4;
                        return;
                    }
                }
                ai.flags |= 4;
            }
        }
    }

    /**
     * Options handler for the three choices kept in params[7..9]. They are written back with
     * writeHeader on event 16.
     */
    private void handleOptions(int i, int e) {
        RecordData ai = state.items[i];
        if (e == 4) {
            // -1 marks params[7] as unset, so it becomes 0 before being snapshotted.
            if (params[7] == -1) {
                params[7] = 0;
            }
            // This snapshot lets event 64 on a kind 2 item restore all three choices.
            optionValues[0] = params[7];
            optionValues[1] = params[8];
            optionValues[2] = params[9];
            renderer.show(screen, params[7], params[8], params[9]);
            return;
        }
        if (e == 16) {
            renderer.hide(screen);
            screen.writeHeader(params, 13);
            return;
        }
        if (e == 8) {
            if (screen.isPressed(65536)) {
                params[7] = screen.randomBelow(4);
                params[8] = screen.randomBelow(3);
                params[9] = screen.randomBelow(3);
                renderer.update(screen, params[7], params[8], params[9]);
                return;
            }
        } else if (e == 256) {
            if (ai.hp == 917) {
                ResourceLoader.setEntry(917, board.title);
                return;
            }
        } else if (e == 1) {
            if (ai.hp == 13) {
                state.scrollDelta = 0;
                return;
            }
        } else if (e == 1024) {
            if (ai.hp == 13) {
                screen.clipTo(0, 0, 0, 0);
                ai.attack = (short) (screen.width - 103);
                ai.startY = ai.attack;
                screen.clipTo(ai.startY, ai.endX, ai.maxX, ai.maxY);
                return;
            }
        } else if (e == 2) {
            if (ai.hp == 117) {
                renderer.drawIcon(screen, ai.startY + 3, ai.endX + 86, 8);
                return;
            }
            if (ai.hp == 341) {
                if (state.layoutMode == 4) {
                    int value = params[7];
                    int x = screen.width - 53;
                    int y = ai.endX + screen.resultCode - 3;
                    screen.selectFrame(124);
                    // Two values share each entry: value 3 gives entry 343, index 2.
                    screen.formatIndexedEntry(918, 342 + value / 2, value % 2 + 1);
                    screen.layoutText(918, x, y, 16777215, 17);
                    return;
                }
            } else if (ai.hp == 344) {
                if (state.layoutMode == 4) {
                    int x = screen.width - 53 - 7;
                    int y = ai.endX + screen.resultCode - 3;
                    MenuCursor menu = renderer;
                    screen.drawSwatch(x, y, 15, 15, menu.visible ? menu.primaryColors[menu.row][menu.primaryIndex] : 0,
                            8421504);
                    return;
                }
            } else if (ai.hp == 345 && state.layoutMode == 4) {
                int x = screen.width - 53 - 7;
                int y = ai.endX + screen.resultCode - 3;
                MenuCursor menu = renderer;
                screen.drawSwatch(x, y, 15, 15, menu.visible ? menu.secondaryColors[menu.row][menu.secondaryIndex] : 0,
                        8421504);
                return;
            }
        } else if (e == 64) {
            if (ai.hp != 341 && ai.hp != 344 && ai.hp != 345) {
                if (ai.kind == 2) {
                    params[7] = optionValues[0];
                    params[8] = optionValues[1];
                    params[9] = optionValues[2];
                }
            } else if (screen.isPressed(2572)) {
                int dir = screen.isPressed(2052) ? 1 : -1;
                int slot = ai.hp == 341 ? 7 : ai.hp == 344 ? 8 : 9;
                // params[7] takes 0..3, while params[8] and params[9] take 0..2, matching the
                // random ranges above. Keys in 2572 but not in 2052 step backward. Values wrap, so
                // 3 + 1 gives 0 and 0 - 1 gives 3.
                int limit = ai.hp == 341 ? 4 : 3;
                params[slot] += dir;
                if (params[slot] >= limit) {
                    params[slot] = 0;
                }
                if (params[slot] < 0) {
                    params[slot] = limit - 1;
                }
                renderer.update(screen, params[7], params[8], params[9]);
                return;
            }
        }
    }

    /**
     * Menu handler. It slides in the positive entries of menuSlots one at a time from the right
     * edge.
     */
    private void handleMenu(int i, int e) {
        RecordData ai = state.items[i];
        if (e == 4) {
            state.dirty = true;
            screen.loadImage(24);
            renderer.show(screen, params[7], params[8], params[9]);
            for (int slot = 0; slot < 10; slot++) {
                // Slots 0..6 start at 0 and slots 7..9 at -1. Only positive slots are slid in.
                menuSlots[slot] = slot <= 6 ? 0 : -1;
            }
            menuSlots[0] = battle.threshold;
            menuSlots[5] = battle.score;
            menuSlots[6] = board.speed + menuSlots[5];
            flags = 0;
            cursor.x = screen.width + 10;
            cursor.y = 40;
            idleTicks = 0;
            bonus = 45;
            bonusTimer = screen.height - 18 - 15;
            return;
        }
        if (e == 16) {
            state.dirty = false;
            renderer.hide(screen);
            screen.releaseImage(24);
            return;
        }
        if (e == 8) {
            scroll:
            {
                if (state.layoutMode == 4) {
                    int stop = screen.getWidth(28) + 20;
                    if (cursor.x <= stop) {
                        // move on to the next non-empty slot and slide it in from the right edge
                        do {
                            if (idleTicks >= 10) {
                                break scroll;
                            }
                            idleTicks++;
                        } while (idleTicks >= 10 || menuSlots[idleTicks] <= 0);
                        cursor.x = screen.width + 10;
                    } else {
                        cursor.x = smoothCoord(cursor.x, stop, 3);
                    }
                }
            }
            int keys = screen.pressedMask(8323);
            // The comparisons are exact, so a key pressed together with another key from the 8323
            // mask does not move the cursor.
            if ((flags & 1) == 1 && (keys == 1 || keys == 128)) {
                cursor.y += screen.resultCode;
            }
            if ((flags & 2) == 2 && (keys == 2 || keys == 8192)) {
                cursor.y -= screen.resultCode;
            }
            return;
        }
        if (e == 1) {
            if (ai.kind == 10 && state.layoutMode == 4) {
                ai.flags &= ~4;
                return;
            }
        } else if (e == 2 && ai.hp == 18) {
            renderer.drawIcon(screen, 8, 107, 8);
            if (state.layoutMode == 4 || state.layoutMode == 8) {
                drawSlotList(cursor.x, cursor.y, screen.getWidth(28) + 20);
            }
            if (board.mode > 0) {
                // Each mode step moves the clip top by 7: mode 9 gives endX + 5 and mode 1 gives
                // endX + 61.
                screen.clipTo(0, ai.endX + 5 + (9 - board.mode) * 7, 0, 0);
                screen.drawCentered(19, ai.startY + 13, ai.endX + 6, 9);
            }
            state.loopsPending = true;
        }
    }
}
