package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * Scripted canvas logic: in handleKey, counter14 selects the section and counter4 the stage inside
 * it. Most stages move forward one at a time, but some paths reset a stage or step it back.
 */
public final class GameCanvas extends Canvas implements CommandListener, Runnable {
    public DrawCanvas screen;
    public SpriteLayout state;
    private MixData board;
    private MenuCursor renderer;
    private DeckControl clock;
    BattleState actor;
    private Tracker battle;
    int[] params;
    int counter;
    private boolean active;
    private boolean ready;
    int[] counts;
    int[] counts2;
    private int[] counters;
    private int count;
    int selected;
    int[] elements3;
    PackedRecord[] items;
    private int counter5;
    int counter6;
    int index;
    int[] dPointsLeft;
    int[] dPointsRight;
    private int[] cumulative;
    int[][] grid;
    private byte[] buffer;
    private byte[] cmdBuffer;
    private int phase;
    private Rect cursorRect;
    int counter2;
    private int counter3;
    private int targetStep;
    private int currentStep;
    private int counter10;
    private int counter8;
    private int counter11;
    private int counter9;
    private boolean boolVal;
    private int counter12;
    /**
     * Section selector for handleKey; 0 makes handleKey return false for every event.
     */
    int counter14;
    /**
     * Stage within the section chosen by counter14. handleKey moves it forward, and some refs
     * reset it or step it back.
     */
    private int counter4;
    private int counter7;
    public boolean exiting;

    // Reads a 7-bit variable-length integer into out[0] and returns the number of bytes read.
    private static int readVarInt(byte[] data, int offset, int[] out) {
        int length = 1;
        // A first byte below 0x80 is the whole value. Otherwise, its low 7 bits form the most
        // significant group, and each following byte appends 7 more bits until a byte with bit 7
        // clear. Example: 0x81 0x00 gives 1, then (1 << 7) + 0 = 128, and 2 is returned.
        if (((out[0] = data[offset] & 0xff) & 0x80) != 0) {
            out[0] &= 0x7f;
            byte b;
            do {
                // There is no bound check. data must hold a byte with bit 7 clear before its end,
                // or the read throws ArrayIndexOutOfBoundsException.
                out[0] = (out[0] << 7) + ((b = data[offset + length++]) & 0x7f);
            } while ((b & 0x80) != 0);
        }
        return length;
    }

    // Parses the run of decimal digits starting at offset.
    private static int parseDigits(byte[] data, int offset) {
        int value = 0;
        // 48..57 are the ASCII codes of '0'..'9', and parsing stops at the first other byte.
        // Example: "42," gives 42, and a non-digit at offset gives 0. A digit run reaching the end
        // of data throws, so some other byte must follow it.
        for (; data[offset] >= 48 && data[offset] <= 57; offset++) {
            value = value * 10 + (data[offset] - 48);
        }
        return value;
    }

    // Moves value towards target by the step elapsed since the last update.
    final int approach(int value, int target, int duration) {
        // Clamping duration to at least 1 keeps a zero or negative duration from dividing by zero.
        int divisor = DrawCanvas.max(duration, 1);
        // Subtracting two floored quotients counts the multiples of divisor crossed between
        // counter3 and counter2, instead of dividing their difference. Example: duration 100,
        // counter3 250, counter2 420 gives 4 - 2 = 2.
        int step = this.counter2 / divisor - this.counter3 / divisor;
        if (value < target) {
            // The clamp makes value stop at target instead of overshooting it.
            value = DrawCanvas.min(value + step, target);
        } else if (value > target) {
            value = DrawCanvas.max(value - step, target);
        }
        return value;
    }

    /**
     * Returns the first index 0..5 whose cumulative threshold exceeds stars. Stars at or above
     * cumulative[5] also give 5, so the top level has no upper bound. cumulative needs at least
     * six entries.
     */
    final int levelFor(int stars) {
        for (int i = 0; i < 6; ++i) {
            if (stars < this.cumulative[i]) return i;
        }
        return 5;
    }

    private boolean handleKey(int key, int state, int ref) {
        if (this.counter14 == 0) return false;
        // This shortcut runs before any section logic, and processKeys is called only when the
        // three earlier conditions hold.
        if (key == 8 && ref == 8 && this.screen.isPressed(-1) && this.processKeys()) return true;
        // item is read before the switch for every ref, so state must always be a valid index into
        // elements2, even for refs that ignore item.
        Item item = this.state.elements2[state];
        switch (this.counter14) {
            case 1: {
                if (key != 8) return false;
                if (this.counter4 == 0) {
                    if (ref == 4) {
                        // This stage-0 entry resets cmdBuffer[0] and default costs and sets
                        // items[2].level to 1. Returning false passes the event on.
                        this.cmdBuffer[0] = 0;
                        this.assignDefaultCosts();
                        this.items[2].level = 1;
                        return false;
                    }
                    if (ref == 256) {
                        // The checks apply in order: type 1 or 2 sets bit 4, flags 178 clears it,
                        // and only then is type 3 given flags 165 (level above subhead) or 164 (op
                        // bit 1 set).
                        if (item.type != 1 && item.type != 2) {
                            if (item.flags == 178) {
                                item.bits &= -5;
                            } else if (item.type == 3) {
                                int itemIndex = item.elemIndex;
                                if (this.board.subhead < this.items[itemIndex].level) {
                                    item.flags = 165;
                                } else if ((this.items[itemIndex].op & 2) == 2) {
                                    item.flags = 164;
                                }
                            }
                        } else {
                            item.bits |= 4;
                        }
                    } else if (ref == 8) {
                        Item activeItem = this.state.elements2[this.state.frameIndex];
                        // params[10] records the active item's elemIndex. Stage 7 ref 64 and case
                        // 4 stage 0 later branch on it.
                        this.params[10] = activeItem.elemIndex;
                        ++this.counter4;
                    } else if (ref == 1024) {
                        if (item.flags == 178) {
                            // The band starts halfHeight + 5 above sY and is 4 * halfHeight + 11
                            // tall. With a line height of 20, halfHeight is 10, giving top sY - 15
                            // and height 51.
                            int halfHeight = DrawCanvas.getLineHeight() / 2;
                            this.screen.drawRaw(0, item.sY - halfHeight - 5, this.screen.width, 4 * halfHeight + 11, 0, 0);
                        }
                    }
                    return true;
                }
                if (this.counter4 == 1) {
                    if (ref == 1) {
                        if (item.flags == 178) {
                            item.bits |= 4;
                        } else if (item.flags == -2) {
                            // Bit 4 (value 4) acts as a one-shot trigger. When it is set on a ref
                            // 1 update, the next dialog step is started and `&= -5` clears it.
                            // Otherwise the stage waits for the 1040 press and advance().
                            if ((item.bits & 4) == 4) {
                                this.beginStep(472, 474);
                                item.bits &= -5;
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    this.beginStep(474, 475);
                                    // With screen height 320 and line height 16, y = 160 - 50 + 25
                                    // + 32 = 167.
                                    this.initInput(59, this.screen.height / 2 - 50 + 25 + (DrawCanvas.getLineHeight() << 1), 100, 20, 123);
                                    ++this.counter4;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 8) {
                        Item activeItem = this.state.elements2[this.state.frameIndex];
                        this.params[10] = activeItem.elemIndex;
                    } else if (ref == 2) {
                        if (item.flags == -2) {
                            this.drawDialog(item.sX, item.sY, item.height);
                        }
                    }
                    return true;
                }
                if (this.counter4 == 2) {
                    if (ref == 1) {
                        if (item.flags == -2) {
                            this.updateTextInput(this.state.elapsed);
                            if (this.screen.isPressed(67108864)) {
                                if (DrawCanvas.stringLength(this.buffer) > 0 && this.advance()) {
                                    // Trailing zero and space bytes are trimmed, but last never
                                    // goes below 0. stringLength > 0 is checked first. Example:
                                    // "AB" followed by two spaces and a zero gives last 1, so two
                                    // bytes are copied.
                                    int last = this.buffer.length - 1;
                                    while ((this.buffer[last] == 0 || this.buffer[last] == 32) && last > 0) {
                                        --last;
                                    }
                                    // levels is zeroed first so a shorter name leaves no bytes
                                    // from an earlier one. levels must hold at least last + 1
                                    // entries.
                                    for (int j = 0; j < this.board.levels.length; ++j) {
                                        this.board.levels[j] = 0;
                                    }
                                    for (int j = 0; j <= last; ++j) {
                                        this.board.levels[j] = this.buffer[j];
                                    }
                                    // The name is saved before counter4 advances, so a throw here
                                    // leaves the stage unchanged.
                                    this.board.writeSaved(this.screen, this.items);
                                    ++this.counter4;
                                    this.beginStep(475, 478);
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 8) {
                        Item activeItem = this.state.elements2[this.state.frameIndex];
                        this.params[10] = activeItem.elemIndex;
                    } else if (ref == 2) {
                        if (item.flags == -2) {
                            this.drawDialog(item.sX, item.sY, item.height);
                            // The cursor rectangle is drawn over the dialog before refreshInput,
                            // so the input is drawn on top of it.
                            this.screen.drawRaw(this.cursorRect.x, this.cursorRect.y, this.cursorRect.width, this.cursorRect.height, 0, 0xFFFFFF);
                            this.refreshInput();
                        }
                    }
                    return true;
                }
                if (this.counter4 == 3) {
                    if (ref == 1) {
                        if (item.flags == -2) {
                            if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    ++this.counter4;
                                    this.state.play(7);
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 8) {
                        Item activeItem = this.state.elements2[this.state.frameIndex];
                        this.params[10] = activeItem.elemIndex;
                    } else if (ref == 2) {
                        if (item.flags == -2) {
                            this.drawDialog(item.sX, item.sY, item.height);
                        }
                    }
                    return true;
                }
                if (this.counter4 == 4) {
                    // This is the only way out of stage 4. It moves to stage 5 and repositions the
                    // view, returning false.
                    if (ref == 16) {
                        ++this.counter4;
                        this.setViewPosition(this.counter14, this.counter4);
                        return false;
                    }
                    break;
                }
                if (this.counter4 == 5) {
                    if (ref == 4) {
                        return false;
                    }
                    if (ref == 256) {
                        if (item.type != 1 && item.type != 2) {
                            if (item.type == 3) {
                                int itemIndex = item.elemIndex;
                                if (this.board.subhead < this.items[itemIndex].level) {
                                    item.flags = 165;
                                } else if ((this.items[itemIndex].op & 2) == 2) {
                                    item.flags = 164;
                                }
                            }
                        } else {
                            item.bits |= 4;
                        }
                    } else if (ref == 8) {
                        Item activeItem = this.state.elements2[this.state.frameIndex];
                        this.params[10] = activeItem.elemIndex;
                    } else if (ref == 1) {
                        if (item.flags == -2) {
                            if ((item.bits & 4) == 4) {
                                this.beginStep(478, 481);
                                item.bits &= -5;
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    this.beginStep(481, -1);
                                    ++this.counter4;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.flags == -2) {
                            this.drawDialog(item.sX, item.sY, item.height);
                        }
                    }
                    return true;
                }
                if (this.counter4 == 6) {
                    if (ref == 16) {
                        return false;
                    }
                    if (ref == 8) {
                        Item activeItem = this.state.elements2[this.state.frameIndex];
                        this.params[10] = activeItem.elemIndex;
                    } else if (ref == 1) {
                        if (item.flags == -2) {
                            if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.bits |= 4;
                                    ++this.counter4;
                                    this.setViewPosition(this.counter14, this.counter4);
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.flags == -2) {
                            this.drawDialog(item.sX, item.sY, item.height);
                        }
                    }
                    return true;
                }
                if (this.counter4 != 7) break;
                if (ref == 16) {
                    // Section 2 is entered only when ref 16 arrives with targetFrame 11. Leaving
                    // section 2 with key 8 returns to section 1, stage 7.
                    if (this.state.targetFrame == 11) {
                        this.setViewPosition(2, 0);
                    }
                    break;
                }
                if (ref == 1) {
                    if (item.type == 2) {
                        item.bits &= -5;
                    }
                    break;
                }
                if (ref != 64 || item.type != 1) break;
                this.params[12] = this.state.frameIndex;
                this.params[11] = this.state.clipX;
                // Only params[10] values 0 and 1 change the frame; any other value keeps it.
                if (this.params[10] == 0) {
                    item.frame = 11;
                } else if (this.params[10] == 1) {
                    item.frame = 17;
                }
                return true;
            }
            case 2: {
                if (key != 11) {
                    if (key == 8) {
                        this.setViewPosition(1, 7);
                    }
                    return false;
                }
                if (ref == 4) {
                    if (this.counter4 == 0) {
                        this.reset();
                    }
                    // There is no break after case 3, but it is the last case. For stage 0,
                    // reset() has already run and nothing here matches.
                    switch (this.counter4) {
                        case 1: {
                            this.counter4 = 0;
                            this.reset();
                            break;
                        }
                        case 3: {
                            this.counter4 = 2;
                            for (int j = 0; j < 4; ++j) {
                                this.counters[j] = -1;
                            }
                        }
                    }
                    break;
                }
                if (ref == 16) {
                    if (this.state.targetFrame == 14) {
                        this.setViewPosition(3, 0);
                    }
                    break;
                }
                if (ref == 8) {
                    // Keys are reset on ref 8 in every stage except 2.
                    if (this.counter4 != 2) {
                        this.screen.resetKeys();
                    }
                    break;
                }
                if (ref == 1) {
                    if (item.type == 1 || item.type == 2) {
                        // Outside stage 2, type 1 and type 2 items get bit 4 and return at once.
                        // In stage 2, only type 2 is cleared.
                        if (this.counter4 != 2) {
                            item.bits |= 4;
                            return true;
                        }
                        if (item.type == 2) {
                            item.bits &= -5;
                        }
                        break;
                    }
                    if (item.flags == -2) {
                        if ((item.bits & 4) == 4) {
                            if (this.counter4 == 0) {
                                this.beginStep(482, 484);
                                item.bits &= -5;
                            } else if (this.counter4 == 2 && this.clock.activeMask == 15) {
                                int same = 0;
                                // The loop stops at the first slot where counts equals counters,
                                // so same stays 0 only when all four slots differ. Clearing
                                // counters to -1 beforehand makes the first comparison pass unless
                                // counts holds -1.
                                for (int j = 0; j < 4 && same == 0; ++j) {
                                    same = this.counts[j] == this.counters[j] ? 1 : 0;
                                }
                                if (same == 0) {
                                    for (int j = 0; j < 4; ++j) {
                                        this.counters[j] = this.counts[j];
                                    }
                                    item.bits &= -5;
                                    // targetStep keeps its current value only when currentStep is
                                    // 491; in every other case it becomes 496 before beginStep.
                                    if (this.currentStep != 491) {
                                        this.targetStep = 496;
                                    }
                                    this.beginStep(this.targetStep, -1);
                                    item.timer = 0;
                                    ++this.counter4;
                                }
                            }
                        } else if (this.screen.isPressed(1040)) {
                            if (this.advance()) {
                                // The branch taken here depends on currentStep and targetStep. At
                                // 484, clock.update runs once and the stage moves on. At 485, 491
                                // is chained without changing counter4. A targetStep of 491 clears
                                // counters and moves forward. Anything else moves counter4 back
                                // one stage.
                                if (this.currentStep == 484) {
                                    this.clock.update(this, this.screen, this.board, this.state.elapsed);
                                    this.beginStep(484, 485);
                                    ++this.counter4;
                                } else if (this.currentStep == 485) {
                                    this.beginStep(485, 491);
                                } else if (this.targetStep == 491) {
                                    for (int j = 0; j < 4; ++j) {
                                        this.counters[j] = -1;
                                    }
                                    item.bits |= 4;
                                    this.screen.resetKeys();
                                    ++this.counter4;
                                } else {
                                    item.bits |= 4;
                                    this.screen.resetKeys();
                                    --this.counter4;
                                }
                            }
                        } else {
                            this.updateScroll();
                        }
                    }
                    break;
                }
                if (ref != 2) break;
                if (item.flags != -2) break;
                this.drawDialog(item.sX, item.sY, item.height);
                break;
            }
            case 3: {
                if (key != 14 && key != 16) {
                    if (key == 8) {
                        // Key 8 goes on to section 4 only from stage 3, clearing items[2].level.
                        // From any other stage it returns to section 1, stage 7.
                        if (this.counter4 == 3) {
                            this.setViewPosition(4, 0);
                            this.items[2].level = 0;
                        } else {
                            this.setViewPosition(1, 7);
                        }
                    }
                    return false;
                }
                if (ref == 4) {
                    switch (this.counter4) {
                        case 1: {
                            this.counter4 = 0;
                            break;
                        }
                        case 3:
                        // Stages 2 and 3 share this branch, saving the board and writing the
                        // header from params[13].
                        case 2: {
                            this.board.writeSaved(this.screen, this.items);
                            this.screen.writeHeader(this.params, 13);
                        }
                    }
                    break;
                }
                if (ref == 16) {
                    if (this.counter4 == 3) {
                        this.setViewPosition(4, 0);
                    }
                    break;
                }
                if (ref == 8) {
                    if (this.counter4 == 0) {
                        return true;
                    }
                    // counter > -2000 makes this fire only once. The ready flag it sets is what
                    // lets stage 1 start step 500 on the next update.
                    if (this.counter4 == 1 && this.actor.comboBonus != 0 && this.counter > -2000) {
                        this.counter = -2000;
                        this.state.ready = true;
                        return true;
                    }
                    break;
                }
                if (ref == 1) {
                    if (item.type == 1 || item.type == 2) {
                        if (!this.state.ready) {
                            if (this.counter4 >= 2) {
                                item.bits &= -5;
                            }
                            // && binds tighter than ||, so execution falls through to set bit 4
                            // only for key 16, type 1 and frameIndex 8 or 9. Otherwise it returns
                            // true.
                            if (key != 16 || item.type != 1 || this.state.frameIndex != 8 && this.state.frameIndex != 9) {
                                return true;
                            }
                        }
                        item.bits |= 4;
                        return true;
                    }
                    if (item.flags == -2) {
                        if ((item.bits & 4) == 4) {
                            if (this.counter4 == 0) {
                                this.beginStep(497, 500);
                                item.bits &= -5;
                            } else if (this.counter4 == 1) {
                                if (this.state.ready) {
                                    item.bits &= -5;
                                    this.beginStep(500, 509);
                                    item.timer = 0;
                                }
                            } else if (this.counter4 == 2 && key == 16) {
                                item.bits &= -5;
                                this.beginStep(511, -1);
                            }
                        } else if (this.screen.isPressed(1040)) {
                            if (this.advance()) {
                                item.bits |= 4;
                                // The penalty, lastValue and buildMidi(false) setup runs only when
                                // leaving stage 1.
                                if (this.counter4 == 1) {
                                    this.actor.penalty = 2000;
                                    this.actor.lastValue = 1;
                                    this.buildMidi(false);
                                }
                                ++this.counter4;
                                if (this.counter4 == 3) {
                                    this.setViewPosition(this.counter14, this.counter4);
                                }
                            }
                        } else {
                            this.updateScroll();
                        }
                    }
                    break;
                }
                if (ref == 2) {
                    if (item.flags != -2) break;
                    this.drawDialog(item.sX, item.sY, item.height);
                    break;
                }
                // && binds tighter than ||; this continues only for ref 64, key 16, type 3 and
                // frameIndex 8 or 9.
                if (ref != 64 || key != 16 || item.type != 3 || this.state.frameIndex != 8 && this.state.frameIndex != 9) break;
                item.frame = 0;
                return true;
            }
            case 4: {
                if (key != 8 && key != 10 && key != 25) {
                    if (key == 16) {
                        this.setViewPosition(3, 3);
                    }
                    return false;
                }
                if (ref == 4) {
                    if (key == 8) {
                        // Key 8 in stage 9 leaves for view (0, 0). In any other stage it restarts
                        // section 4 at stage 0 and clears items[2].level.
                        if (this.counter4 == 9) {
                            this.setViewPosition(0, 0);
                            return false;
                        }
                        this.counter4 = 0;
                        this.items[2].level = 0;
                    } else if (key == 10) {
                        switch (this.counter4) {
                            case 3: {
                                this.counter4 = 2;
                                break;
                            }
                            case 5: {
                                // A targetStep below 530 is pulled back to 526, so the next
                                // stage-5 trigger starts step 526 again.
                                if (this.targetStep < 530) {
                                    this.targetStep = 526;
                                    this.state.ready = true;
                                }
                                this.battle.phase = 2;
                                break;
                            }
                            case 6: {
                                // Leaving stage 6 with key 10 restores counts from the copy taken
                                // when stage 4 completed.
                                for (int j = 0; j < 4; ++j) {
                                    this.counts[j] = this.counters[j];
                                }
                                this.battle.phase = 2;
                                break;
                            }
                            case 7: {
                                this.battle.phase = 2;
                            }
                        }
                    }
                    break;
                }
                if (ref == 16) {
                    break;
                }
                if (this.counter4 == 0) {
                    // Section 4 starts its dialog only when params[10] is 2, which is the
                    // elemIndex recorded on an earlier ref 8.
                    if (ref == 64 && item.type == 1 && this.params[10] == 2) {
                        ++this.counter4;
                        return true;
                    }
                    break;
                }
                if (this.counter4 == 1) {
                    if (ref == 1) {
                        if (item.type == 1 || item.type == 2) {
                            item.bits |= 4;
                            return true;
                        }
                        if (item.flags == -2) {
                            if ((item.bits & 4) == 4) {
                                this.beginStep(513, 515);
                                item.bits &= -5;
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.bits |= 4;
                                    ++this.counter4;
                                    this.state.play(10);
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.flags == -2) {
                            this.drawDialog(item.sX, item.sY, item.height);
                        }
                    } else if (ref == 8) {
                        Item activeItem = this.state.elements2[this.state.frameIndex];
                        this.params[10] = activeItem.elemIndex;
                    }
                    return true;
                }
                if (this.counter4 == 2) {
                    if (ref == 1) {
                        if (item.type == 1 || item.type == 2) {
                            item.bits |= 4;
                            return true;
                        }
                        if (item.flags == -2) {
                            if ((item.bits & 4) == 4) {
                                this.beginStep(515, 522);
                                this.battle.phase = 0;
                                this.battle.offset = 0;
                                this.battle.counter = 0;
                                item.bits &= -5;
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.bits |= 4;
                                    ++this.counter4;
                                    this.battle.phase = 1;
                                    this.state.ready = true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.flags == -2) {
                            this.drawDialog(item.sX, item.sY, item.height);
                        }
                    }
                    break;
                }
                if (this.counter4 == 3) {
                    if (ref == 1) {
                        if (item.type == 1 || item.type == 2) {
                            item.bits |= 4;
                            return true;
                        }
                        if (item.flags == -2) {
                            if ((item.bits & 4) == 4) {
                                // The step starts only once battle.ready holds. Until then bit 4
                                // stays set and the check repeats every update.
                                if (this.battle.ready) {
                                    item.timer = 0;
                                    this.beginStep(522, 525);
                                    this.battle.phase = 0;
                                    this.battle.offset = 0;
                                    this.battle.counter = 0;
                                    item.bits &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.bits |= 4;
                                    ++this.counter4;
                                    this.battle.phase = 1;
                                    this.screen.resetKeys();
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.flags == -2) {
                            this.drawDialog(item.sX, item.sY, item.height);
                        }
                    }
                    break;
                }
                if (this.counter4 == 4) {
                    if (ref == 1) {
                        if (item.type == 1 || item.type == 2) {
                            if (this.state.ready) {
                                item.bits |= 4;
                            } else {
                                item.bits &= -5;
                            }
                            break;
                        }
                        if (item.flags == -2) {
                            if ((item.bits & 4) == 4) {
                                if (this.state.ready && this.battle.ready) {
                                    item.timer = 0;
                                    this.beginStep(525, 526);
                                    this.battle.phase = 0;
                                    this.battle.offset = 0;
                                    this.battle.counter = 0;
                                    item.bits &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    item.bits |= 4;
                                    this.battle.phase = 1;
                                    this.screen.resetKeys();
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.flags == -2) {
                            this.drawDialog(item.sX, item.sY, item.height);
                        }
                    } else if (ref == 64 && item.type == 1) {
                        this.state.ready = true;
                        this.index = this.board.order[this.counter6];
                        this.board.getSlots(this.index, this.counts);
                        // Any slot whose level is not 0 returns true without advancing. Counters
                        // are copied, and the stage moves on, only when all four slots are level
                        // 0.
                        for (int j = 0; j < 4; ++j) {
                            if (this.levelFor(this.counts[j]) == 0) continue;
                            return true;
                        }
                        for (int j = 0; j < 4; ++j) {
                            this.counters[j] = this.counts[j];
                        }
                        ++this.counter4;
                    }
                    break;
                }
                if (this.counter4 == 5) {
                    if (ref == 1) {
                        if (item.type == 1 || item.type == 2) {
                            // In this stage, bit 4 of type 1 and type 2 items mirrors state.ready
                            // on every update.
                            if (this.state.ready) {
                                item.bits |= 4;
                            } else {
                                item.bits &= -5;
                            }
                            break;
                        }
                        if (item.flags == -2) {
                            if ((item.bits & 4) == 4) {
                                if (this.state.ready && this.battle.ready) {
                                    // Returning false here leaves bit 4 set, so the same check
                                    // runs again on a later update until pendingEvents reaches 0.
                                    if (this.targetStep <= 526 && this.battle.pendingEvents > 0) {
                                        return false;
                                    }
                                    if (this.targetStep <= 526) {
                                        this.beginStep(526, 530);
                                    } else {
                                        this.beginStep(530, 531);
                                    }
                                    this.counter10 = 0;
                                    this.counter8 = 0;
                                    item.timer = 0;
                                    this.battle.phase = 0;
                                    this.battle.offset = 0;
                                    this.battle.counter = 0;
                                    item.bits &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    // 531 is mapped back to 530 before beginStep(currentStep, -1).
                                    // Setting ready to false makes the stage wait for another ref
                                    // 64 completion, which sets it again.
                                    if (this.currentStep == 531) {
                                        this.currentStep = 530;
                                    }
                                    this.beginStep(this.currentStep, -1);
                                    this.state.ready = false;
                                    item.bits |= 4;
                                    this.battle.phase = 2;
                                    this.screen.resetKeys();
                                    return true;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.flags == -2) {
                            this.drawDialog(item.sX, item.sY, item.height);
                        }
                    } else if (ref == 64 && item.type == 1 && this.battle.levelFlags[this.counter6] == 0) {
                        int levelCompleteCount = 2;
                        int levelCompleteCount2 = 2;
                        this.state.ready = true;
                        this.index = this.board.order[this.counter6];
                        this.board.getSlots(this.index, this.counts);
                        // levelCompleteCount reaches 0 only with exactly two level-0 slots, and
                        // levelCompleteCount2 only with exactly two level-1 slots. Over four
                        // slots, {0,1,0,1} advances the stage, while {0,0,0,1} gives -1 and 1 and
                        // does not.
                        for (int j = 0; j < 4; ++j) {
                            int level = this.levelFor(this.counts[j]);
                            if (level == 0) {
                                levelCompleteCount--;
                            }
                            if (level != 1) continue;
                            levelCompleteCount2--;
                        }
                        if (levelCompleteCount == 0 && levelCompleteCount2 == 0) {
                            ++this.counter4;
                        }
                        return true;
                    }
                    break;
                }
                if (this.counter4 == 6) {
                    if (ref == 1) {
                        if (item.flags == -2) {
                            if ((item.bits & 4) == 4) {
                                if (this.battle.ready) {
                                    this.beginStep(531, 534);
                                    item.timer = 0;
                                    this.battle.phase = 0;
                                    this.battle.stage = 1;
                                    this.battle.offset = 0;
                                    this.battle.counter = 0;
                                    item.bits &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    ++this.counter4;
                                    item.bits |= 4;
                                    this.battle.phase = 2;
                                    this.battle.handleInput(this, this.screen, this.board, 1);
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.flags == -2) {
                            this.drawDialog(item.sX, item.sY, item.height);
                        }
                    }
                    break;
                }
                if (this.counter4 == 7) {
                    if (ref == 1) {
                        if (item.flags == -2) {
                            if ((item.bits & 4) == 4) {
                                // The step starts only when battle.phase is 2, no events are
                                // pending and battle is ready.
                                if (this.battle.phase == 2 && this.battle.pendingEvents == 0 && this.battle.ready) {
                                    this.beginStep(535, 539);
                                    item.timer = 0;
                                    this.battle.phase = 0;
                                    this.battle.stage = 2;
                                    this.battle.offset = 0;
                                    this.battle.counter = 0;
                                    item.bits &= -5;
                                }
                            } else if (this.screen.isPressed(1040)) {
                                if (this.advance()) {
                                    ++this.counter4;
                                    this.setViewPosition(this.counter14, this.counter4);
                                    item.bits |= 4;
                                    this.battle.phase = 2;
                                }
                            } else {
                                this.updateScroll();
                            }
                        }
                    } else if (ref == 2) {
                        if (item.flags == -2) {
                            this.drawDialog(item.sX, item.sY, item.height);
                        }
                    }
                    break;
                }
                // Stages from 8 on are handled only for key 25. Any other key falls out with
                // false.
                if (this.counter4 < 8 || key != 25) break;
                if (ref == 1) {
                    if (item.flags == -2) {
                        this.state.ready = true;
                        if ((item.bits & 4) == 4) {
                            // Stage 8 jumps straight to 9 only when counter7 is 10. The view is
                            // repositioned at the same time.
                            if (this.counter7 == 10) {
                                this.beginStep(539, -1);
                                item.bits &= -5;
                                this.counter4 = 9;
                                this.setViewPosition(this.counter14, this.counter4);
                            }
                        } else if (this.screen.isPressed(1040)) {
                            if (this.advance()) {
                                item.bits |= 4;
                                this.setViewPosition(0, 0);
                            }
                        } else {
                            this.updateScroll();
                        }
                    }
                    break;
                }
                if (ref != 2 || item.flags != -2) break;
                this.drawDialog(item.sX, item.sY, item.height);
            }
        }
        return false;
    }

    private void updateScroll() {
        if (this.screen.isHeld(129)) {
            // Scrolling with 129 stops once counter8 is no longer negative, so counter8 stays at
            // or below one line height above 0.
            if (this.counter8 < 0) {
                this.counter8 += DrawCanvas.getLineHeight();
            }
        } else if (this.screen.isHeld(8194)) {
            // Scrolling with 8194 uses boolVal from the previous call, so one more line may scroll
            // after the content end is reached.
            if (this.boolVal) {
                this.counter8 -= DrawCanvas.getLineHeight();
            }
        }
        // boolVal records whether counter8 + counter9 still exceeds counter11, which gates the
        // next 8194 scroll.
        this.boolVal = this.counter8 + this.counter9 > this.counter11;
        // A counter12 of 1 is turned into -1 on every call; other values are left as they are.
        if (this.counter12 == 1) {
            this.counter12 = -1;
        }
    }
}
