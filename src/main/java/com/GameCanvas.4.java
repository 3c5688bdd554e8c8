package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {
    public DrawCanvas screen;
    public SpriteLayout state;
    private MixData board;
    private MenuCursor renderer;
    private Tracker battle;
    int[] params;
    private boolean animating;
    private boolean active;
    int[] counts;
    int[] counts2;
    int selected;
    PackedRecord[] items;
    private PackedRecord[] bosses;
    int cursor2;
    private int lastOption;
    private int fade;
    private int alpha;
    private int flash;
    private int baseLine;
    private int bounce;
    private int ease;
    private boolean dirty;
    private int endY;
    private int animStep;
    int difficulty;
    private Sprite cursor;
    private byte flags;
    private int bonus;
    private int bonusTimer;
    private int idleTicks;
    private int[] menuSlots;
    private int[] picked;
    private int frames;
    private int[] durations;
    
    final void beginStep(int index, int rows) {
        fade = lastOption;
        int jump = rows;
        if(rows == -1) {
            // With -1 the end index comes from the screen's flags for this index.
            jump = index + screen.getFlags(index);
        }
        alpha = 0;
        flash = 0;
        animStep = 0;
        baseLine = 104;
        bounce = DrawCanvas.getLineHeight() << 2;
        int mapped = mapSoftKey(index, 920);
        ease = screen.measureText(mapped, 124, baseLine);
        // Text taller than four lines must scroll before advance() may move on.
        dirty = ease > bounce;
        handleKey(index);
        lastOption = index;
        fade = jump;
        state.loaded = true;
    }
    
    final boolean advance() {
        if(dirty) {
            // Scrolls the text up by the overflow and keeps this step.
            flash = bounce - ease;
            return false;
        }
        if(! animating) {
            if(state.frameIndex != 14) {
                screen.endFrame();
            }
        }
        // The step ends once next reaches the end index kept in fade.
        int next = lastOption + 1;
        lastOption = fade;
        if(next >= fade) {
            animStep = -1;
            state.loaded = false;
            if(endY != -1) {
                // endY holds the image offset plus one, and -1 when no image is loaded; it is
                // reset so the image is released once.
                screen.releaseImage(30 + endY - 1);
            }
            endY = -1;
            return true;
        }
        alpha = 0;
        flash = 0;
        animStep = 0;
        int mapped = mapSoftKey(next, 920);
        ease = screen.measureText(mapped, 124, baseLine);
        dirty = ease > bounce;
        handleKey(next);
        lastOption = next;
        return false;
    }
    
    // Matches the key sequence one key per call; a full match of four keys plays sound 29.
    private boolean processKeys() {
        // A wrong key resets the match, and that key is not tried again as the first of the
        // sequence.
        if(screen.isPressed(durations[frames++])) {
            if(frames == 4) {
                frames = 0;
                state.play(29);
            }
            return true;
        }else {
            frames = 0;
            return false;
        }
    }
    
    private void handleAction(int style, int key) {
        Item keys = this.state.items[style];
        if(key == 4) {
            state.dirty = true;
            screen.loadImage(24);
            Item.setup(screen, params[7], params[8], params[9]);
            // Slots 0 to 6 start at 0 and slots 7 to 9 at -1, so the slot walk for key 8 never
            // stops on 7 to 9.
            for(int l = 0; l < 10; l ++) {
                menuSlots[l] = l <= 6 ? 0 : -1;
            }
            for(int i1 = 0; i1 < 10; i1 ++) {
                if(i1 >= 4 && i1 <= 6) {
                    menuSlots[3] += Sprite.counts[i1];
                }
                switch(i1) {
                    case 1:
                    case 2:
                    case 3:
                        for(int idx = 0; idx < Sprite.counts[i1]; idx++) {
                            if(board.pickRandom(this, 10)) {
                                // menuSlots[4] doubles as the fill count of picked.
                                picked[menuSlots[4] ++] = board.lastSelected;
                            }
                        }
                        break;

                    case 6:
                        for(int idx = 0; idx < Sprite.counts[i1]; idx++) {
                            if(board.pickRandom(this, 5)) {
                                picked[menuSlots[4] ++] = board.lastSelected;
                            }
                        }
                        break;
                    case 9:
                        for(int idx = 0; idx < Sprite.counts[i1]; idx++) {
                            if(board.pickRandom(this, -1)) {
                                picked[menuSlots[4] ++] = board.lastSelected;
                            }
                        }
                        break;
                }
            }
            board.speed += Sprite.extra;
            board.period += Sprite.extra;
            menuSlots[0] = Sprite.threshold;
            menuSlots[1] = board.mode;
            menuSlots[5] = Sprite.extra;
            menuSlots[6] = board.speed;
            int op = params[10];
            if(Sprite.elapsed >= Sprite.threshold) {
                if(op == 4) {
                    applyChannelMask(40, 1);
                }
                if(op == 5) {
                    applyChannelMask(4, 1);
                }
                if(op == 6) {
                    applyChannelMask(16, 1);
                }
                if(op == 10) {
                    applyChannelMask(63, 3);
                }
                // The item's c is moved into the mode, capped at 9, and cleared so it is added
                // only once.
                board.mode = (byte) DrawCanvas.min(board.mode + items[op].c, 9);
                items[op].c = 0;
                if((items[op].g & 3) == 0) {
                    if(op == 2) {
                        items[op].g |= 2;
                        params[10] ++;
                    }else if(op == 9 ||op == 10) {
                        items[op].g |= 2;
                        items[op].g |= 0x10;
                    }else {
                        if((items[op].g & 0x20) == 0) {
                            if(op == 7 || op == 8) {
                                if(board.mode == 7) {
                                    items[op].g |= 0x10;
                                }else {
                                    // XOR with 0xf swaps 7 and 8 (7 ^ 15 = 8), so the other of the
                                    // pair becomes the next op.
                                    params[10] ^= 0xf;
                                }
                                items[op].g |= 1;
                                
                            }else if(op == 5 || op == 6) {
                                if(board.mode < 5) {
                                    items[op].g |= 2;
                                }else {
                                    for(int i1 = 3; i1 <= 6; i1 ++) {
                                        items[i1].g &= ~2;
                                        items[i1].g |= 1;
                                    }

                                }
                                items[op].g |= 0x10;
                            }else {
                                items[op].g |= 0x10;
                                items[op].g |= 2;
                            }
                        }
                        // Reset the record from its stored original.
                        PackedRecord packed2 = bosses[op - 3];
                        items[op].a = packed2.a;
                        items[op].b = packed2.b;
                        items[op].c = packed2.c;
                        for(int j2 = 0; j2 < 6; j2 ++) {
                            items[op].e[j2] = packed2.e[j2];

                        }

                        items[op].f[0] = packed2.f[0];
                        items[op].f[1] = packed2.f[1];
                        items[op].h = packed2.h;
                        // Stored as i + 1 so that 0 still means no record was reset.
                        menuSlots[2] = items[op].i + 1;
                    }
                }
            }
            for(int l = 3; l <= 8; l++) {
                if((items[l].g & 3) != 0) {
                    // Each item 3 to 8 with either low flag bit set marks bit i in the marker.
                    board.marker |= 1 << items[l].i;
                }
            }
            board.writeSaved(screen, items);
            flags = 0;
            cursor.posX = screen.width + 10;
            cursor.posY = 40;
            // Turns the saved starting mode into the gain; 4 before and 6 now leaves 2.
            menuSlots[1] = board.mode - menuSlots[1];
            idleTicks = -1;
            bonus = 45;
            bonusTimer = screen.height - 18 - 15;

        }else if(key == 16) {
            state.dirty = false;
            Item.release(screen);

            screen.releaseImage(24);
        }else if(key == 256) {
            if(keys.kind == 1 && params[10] == 10 && Sprite.elapsed >= Sprite.threshold) {
                keys.value = 27;
                return;
            }
        }else if(key == 8) {
            if(state.layoutMode == 4) {
                // -1 means the result sound is not yet played; 0 to 9 is the slot shown and 10 is
                // past the last slot.
                if(idleTicks < 0) {
                    if(Sprite.elapsed >= Sprite.threshold) {
                        screen.playSound(947);
                    }else {
                        screen.playSound(946);
                    }
                    idleTicks = 0;
                }
                int x = screen.getWidth(28) + 20;
                if(cursor.posX <= x) {
                    // Move on to the next non-empty slot and restart the cursor from the right.
                    while(idleTicks < 10) {
                        idleTicks ++;
                        if(idleTicks < 10 && menuSlots[idleTicks] > 0) {
                            cursor.posX = screen.width + 10;
                            break;
                        }
                    }
                }else {
                    cursor.posX = smoothCoord(cursor.posX, x, 3);
                }
                if(difficulty == 0) {
                    // 8323 is 0x2000 | 0x80 | 2 | 1, the four keys tested below.
                    int pressed =  screen.pressedMask(8323);
                    // Flag bit 1 allows moving down and bit 2 allows moving up.
                    if((flags & 1) == 1) {
                        if(pressed == 1 || pressed == 0x80) {
                            cursor.posY += screen.resultCode;

                        }
                    }
                    if((flags & 2) == 2) {
                        if(pressed == 2 || pressed == 0x2000) {
                            cursor.posY -= screen.resultCode;
                        }
                    }

                }
            }

        }else if(key == 1) {
            if(keys.kind == 10) {
                if(state.layoutMode == 4) {
                    keys.flags &= ~4;
                }
                return;
            }
            if(keys.type == 18) {
                // The timer is capped at 1000 to match the scale of the interpolation for key 2.
                keys.timer = DrawCanvas.min(keys.timer + state.elapsedTicks, 1000);

            }else if(keys.type == 5) {
                // With no flags the item is only marked with bit 4, and its counter resets on the
                // next call that has flags.
                if(flags == 0) {
                    keys.flags |= 4;
                    return;
                }
                if((keys.flags & 4) == 4) {
                    keys.flags &= ~4;
                    keys.counter = 0;
                }

                if(flags == 2) {
                    keys.group = 1;
                    
                }else if(flags == 1) {
                    keys.group = 2;
                }else {
                    keys.group = 0;
                }
            }
        }else if(key == 2) {
            if(keys.type == 18) {
                Item.draw(screen, 8, 107, 8);
                if(state.layoutMode == 4 || state.layoutMode == 8) {
                    drawSlotList(cursor.posX, cursor.posY, screen.getWidth(28) + 20);
                }
                if(board.mode > 0 && keys.posX == keys.targetX) {
                    // Interpolates from 68 at timer 0 to (9 - mode) * 7 + 5 at timer 1000; for
                    // mode 9 and timer 500 that is -63 * 500 / 1000 + 68 = 37.
                    int y = ((9 - board.mode) * 7 + 5 - 68) * keys.timer / 1000 + 68;
                    screen.clipTo(0, keys.posY + y, 0, 0);
                    screen.drawCentered(19, keys.posX + 13, keys.posY + 6, 9);
                }
                state.loopsPending = true;
            }
        }
    }
}
