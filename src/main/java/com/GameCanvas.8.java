package com;

import com.ea.simsdj.main;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class GameCanvas extends Canvas implements CommandListener, Runnable {
    public ResourceLoader screen;
    public SpriteLayout state;
    private MixData board;
    private MenuCursor renderer;
    private Tracker battle;
    int[] params;
    int counter;
    private boolean animating;
    private boolean active;
    int[] counts;
    int selected;
    int[] heights;
    PackedRecord[] items;
    int cursor2;
    int currentIndex;
    int[] lastTargets;
    int[][] grid;
    private byte[] buffer;
    private byte[] cmdBuffer;
    private int[] charWidths;
    private int phase;
    private int coins;
    private int committedWidth;
    private int lineEnd;
    private int shiftPhase;
    private int combo;
    private int lastChar;
    private int idleTime;
    private Rect cursorRect;
    private int lastOption;
    private int fade;
    private int alpha;
    private int flash;
    private int baseLine;
    private int bounce;
    private boolean dirty;
    private int slideX;
    private int slideSpeed;
    private int endX;
    private int endY;
    private int animStep;
    int difficulty;
    private int countdown;
    private byte flags;
    private int bonus;
    private int bonusTimer;
    private int idleTicks;
    private int[] menuSlots;
    private int[] picked;
    private Image logo;
    private String message;
    private Command okCommand;
    private Command cancelCommand;
    private final byte[] buffer3 = new byte[256];
    private int dirX;
    private int dirY;
    // SHA-1 digest state (see resetHashState)
    private int hashA;
    private int hashB;
    private int animFrame;
    private int animTimer;
    private int animSpeed;
    private long byteCount;
    private int bufferedLen;
    private byte[] blockBuffer;
    private int[] hashWords;
    private static int enabled;

    /**
     * For the listed ids, formats that id's string into slot n and returns n, so the caller shows
     * the formatted text. Any other id is returned unchanged. The two id lists share no value, so
     * at most one branch applies.
     */
    private int mapSoftKey(int toolCmd, int n) {
        if (toolCmd == 475 || toolCmd == 545 || toolCmd == 546 || toolCmd == 632 || toolCmd == 551 || toolCmd == 556 || toolCmd == 640 || toolCmd == 559 || toolCmd == 563 || toolCmd == 565 || toolCmd == 568 || toolCmd == 680 || toolCmd == 682 || toolCmd == 653 || toolCmd == 584 || toolCmd == 589 || toolCmd == 666 || toolCmd == 593 || toolCmd == 709 || toolCmd == 603) {
            int last;
            // Drops trailing zero and space bytes but stops at index 0, so the copy always has at
            // least one byte.
            for (last = this.board.levels.length - 1; (this.board.levels[last] == 0 || this.board.levels[last] == 32) && last > 0; last--) {
            }
            byte[] arr = new byte[last + 1];
            for (int i = 0; i <= last; ++i) {
                arr[i] = this.board.levels[i];
            }
            this.screen.formatBytes(n, toolCmd, arr);
            toolCmd = n;
        }
        if (toolCmd == 543 || toolCmd == 604 || toolCmd == 608 || toolCmd == 552 || toolCmd == 616 || toolCmd == 566 || toolCmd == 560 || toolCmd == 612 || toolCmd == 577 || toolCmd == 620 || toolCmd == 585 || toolCmd == 623 || toolCmd == 590 || toolCmd == 599) {
            int pidx = this.params[10];
            // When bit 7 of rank is set, the value is shown times 100, so kind 3 shows as 300.
            if ((this.items[pidx].rank & 128) == 128) {
                this.screen.formatInt(n, toolCmd, this.items[pidx].kind * 100);
            } else {
                this.screen.formatInt(n, toolCmd, this.items[pidx].kind);
            }
            toolCmd = n;
        }
        return toolCmd;
    }

    private void handleKey(int keyCode) {
        int category;
        // mode is raised for the length of this call and lowered again at the end.
        this.screen.mode++;
        if ((keyCode == 383 || keyCode == 713 || keyCode == 478 || keyCode == 513 || keyCode == 515 || keyCode == 544 || keyCode == 551 || keyCode == 571 || keyCode == 581 || keyCode == 596 || keyCode == 626 || keyCode == 631 || keyCode == 637 || keyCode == 644 || keyCode == 658 || keyCode == 668 || keyCode == 676 || keyCode == 679 || keyCode == 683 || keyCode == 702 || keyCode == 705) && !renderer.enabled) {
            this.renderer.show(this.screen, this.params[7], this.params[8], this.params[9]);
        }
        // Category 0 loads nothing. Any other category loads image 29 + category, so category 2
        // loads 31. endY records the loaded image (-1 for none) so a switch releases the old one
        // first.
        if ((category = this.screen.mainData[this.screen.imageOffsets[keyCode]] - 11) != 0) {
            if (category != this.endY) {
                if (this.endY != -1) {
                    this.screen.releaseImage(30 + this.endY - 1);
                }
                this.endY = category;
            }
            this.screen.loadImage(category + 30 - 1);
        }
        this.screen.mode--;
    }

    private void drawDialog(int xx, int yy, int game) {
        if (this.lastOption == this.fade) {
            return;
        }
        int targetX = 0;
        // Frames 10 and 17 pin the 100-pixel panel near the top. Otherwise the panel is centered
        // vertically.
        int top = this.state.frameIndex == 10 || this.state.frameIndex == 17 ? 20 : this.screen.height / 2 - 50;
        this.screen.drawRawEx(0, top, this.screen.width, 100, 2171970, 0xFFFFFF);
        int category = this.screen.mainData[this.screen.imageOffsets[this.lastOption]] - 11;
        int msgIdx = category + 179;
        this.screen.selectFrame(123);
        if (category == 0) {
            ResourceLoader.setString(917, this.board.levels);
            msgIdx = 917;
        }
        this.screen.clipTo(0, 0, 160, 0);
        this.screen.layoutText(msgIdx, 6, top + 9 + 4, 0xFFFF00, 10);
        this.screen.clipTo(0, 0, 0, 0);
        // The slide restarts only when the category changes. It starts off the left edge for
        // category 0 and off the right edge otherwise.
        if (category != this.endX) {
            if (category == 0) {
                this.slideX = -this.screen.width;
                this.slideSpeed = this.screen.width << 1;
            } else {
                this.slideX = this.screen.width;
                this.slideSpeed = -this.screen.width;
            }
            this.endX = category;
        }
        // From here msgIdx is 917 whenever mapSoftKey formatted the text, which the check below
        // depends on.
        msgIdx = this.mapSoftKey(this.lastOption, 917);
        if (this.animStep == 0) {
            this.animStep = 1;
        }
        top += 20;
        this.screen.selectFrame(123);
        if (category == 0) {
            targetX += 5;
            this.screen.layoutText(190, 15, top + 71, 0xFFFF00, 10);
        } else {
            targetX += 47;
            this.screen.layoutText(190, 72, top + 71, 0xFFFF00, 10);
        }
        if (category == 0) {
            this.slideSpeed = this.smoothCoord(this.slideSpeed, 0 + this.screen.width - 28, 1);
            this.renderer.drawIcon(this.screen, this.slideSpeed, top + 76, 16);
        } else {
            this.slideSpeed = this.smoothCoord(this.slideSpeed, 3, 1);
            if (msgIdx == 527 && category == -71) {
                category = 2;
            }
            this.screen.drawCentered(category + 30 - 1, this.slideSpeed, top + 76, 12);
        }
        this.slideX = this.smoothCoord(this.slideX, targetX, 1);
        // alpha eases toward flash and is added to the text y. A negative alpha moves the text up
        // inside the clip.
        this.alpha = this.smoothCoord(this.alpha, this.flash, 6);
        this.screen.drawRawEx(this.slideX, top, 124, 76, 0, 0xFFFFFF);
        this.screen.selectFrame(124);
        this.screen.clipTo(this.slideX + (category == 0 ? 6 : 8), top + 3, this.baseLine, this.bounce);
        this.screen.layoutTextFull(msgIdx, this.slideX + (category == 0 ? 6 : 8), top + 3 + this.alpha, 0xFFFFFF, 255, 9, this.baseLine);
        this.screen.clipTo(0, 0, 0, 0);
        if (this.alpha < 0) {
            this.screen.drawEntry(17, 0, 2, this.slideX + 121, top + 5, 33);
        }
        if (this.dirty) {
            this.screen.drawEntry(17, 1, 2, this.slideX + 121, top + 5 + this.bounce - ScreenRenderer.fontHeight - 2, 36);
        }
    }

    private void setViewPosition(int p_x, int p_y) {
        this.difficulty = p_x;
        this.countdown = p_y;
        // params must hold the new values before it is handed to writeHeader.
        this.params[3] = this.difficulty;
        this.params[4] = this.countdown;
        this.screen.writeHeader(this.params, 13);
    }

    /**
     * Draws up to ten summary entries. The entry at index idleTicks is drawn last, at lastpos, and
     * earlier entries are drawn at xofs. flags gets bit 0 when the list starts above bonus and bit
     * 1 when any entry ends below bonusTimer.
     */
    private void drawSlotList(int lastpos, int ypos, int xofs) {
        int ypos_ = ypos;
        this.screen.clipTo(0, this.bonus, 0, this.bonusTimer - this.bonus);
        // bit 0: list starts above the view, bit 1: list runs past its bottom
        byte overflow = 0;
        if (ypos < this.bonus) {
            overflow = 1;
        }
        for (int k = 0; k <= this.idleTicks && k != 10; k++) {
            // Negative entries are hidden. Entries 0 to 6 are also hidden when zero, but entries 7
            // to 9 still show a zero.
            if (this.menuSlots[k] >= 0 && (this.menuSlots[k] != 0 || k > 6)) {
                this.screen.gfx.graphics.setClip(0, 30, 240, 260);
                int x = k == this.idleTicks ? lastpos : xofs;
                this.screen.drawCentered(24, x, ypos_, 18);
                if (k < this.idleTicks) {
                    if (k == 0 && this.battle.elapsed < this.menuSlots[k]) {
                        this.screen.drawCentered(26, x, ypos_, 18);
                    } else {
                        this.screen.drawCentered(25, x + 2, ypos_ - 4, 18);
                    }
                }
                x += 10;
                int xx = x < this.screen.getWidth(28) ? this.screen.width / 2 - x : this.screen.width - xofs - 10 - 10;
                this.screen.gfx.graphics.setClip(0, 30, 240, 260);
                switch (k) {
                    case 0: {
                        int msgIdx = 191;
                        if ((this.items[this.battle.kind].rank & 128) == 128) {
                            msgIdx++;
                        } else if ((this.items[this.battle.kind].rank & 64) == 64) {
                            msgIdx = 191 + (this.battle.kind - 2 + 1);
                        }
                        this.screen.selectFrame(124);
                        this.screen.formatInt(917, msgIdx, this.menuSlots[k]);
                        ypos_ = this.screen.layoutTextFull(917, x, ypos_, 0xFFFFFF, 255, 10, xx);
                        break;
                    }
                    case 1: {
                        this.screen.selectFrame(123);
                        this.screen.formatInt(917, 318, this.menuSlots[k]);
                        ypos_ = this.screen.layoutTextFull(917, x, ypos_, 0xFF00, 255, 10, xx);
                        break;
                    }
                    case 2: {
                        this.screen.selectFrame(123);
                        int lineY = this.screen.layoutTextFull(319, x, ypos_, 0xFF00, 255, 10, xx);
                        this.screen.selectFrame(124);
                        ypos_ = this.screen.layoutTextFull(319 + this.menuSlots[k], x, lineY, 0xFFFFFF, 255, 10, xx);
                        break;
                    }
                    case 3: {
                        this.screen.selectFrame(123);
                        ypos_ = this.screen.layoutTextFull(326, x, ypos_, 0xFF00, 255, 10, xx);
                        this.screen.selectFrame(124);
                        for (int slot = 4; slot <= 6; ++slot) {
                            if (this.battle.counts[slot] > 0) {
                                ypos_ = this.screen.layoutTextFull(slot + 326 - 4 + 1, x, ypos_, 0xFFFFFF, 255, 10, xx);
                            }
                        }
                        break;
                    }
                    case 4: {
                        this.screen.selectFrame(123);
                        ypos_ = this.screen.layoutTextFull(330, x, ypos_, 0xFF00, 255, 10, xx);
                        this.screen.selectFrame(124);
                        for (int m = 0; m < this.menuSlots[k]; ++m) {
                            // Splits picked into quotient and remainder by 25, and the string
                            // index is remainder * 4 + quotient. Example: 53 gives 2 and 3, so s =
                            // 14 and the string is 744.
                            int quotient = this.picked[m] / 25;
                            int remainder = this.picked[m] % 25;
                            int s = (remainder << 2) + quotient;
                            int objID = this.levelFor(remainder);
                            this.screen.formatStringEntry(917, 830, s + 730);
                            this.screen.formatTwo(918, 339, 917, objID + 333);
                            ypos_ = this.screen.layoutTextFull(918, x, ypos_, 0xFFFFFF, 255, 10, xx);
                        }
                        break;
                    }
                    case 5: {
                        this.screen.selectFrame(124);
                        this.screen.formatInt(917, 331, this.menuSlots[k]);
                        ypos_ = this.screen.layoutTextFull(917, x, ypos_, 0xFFFFFF, 255, 10, xx);
                        break;
                    }
                    case 6: {
                        this.screen.selectFrame(124);
                        this.screen.formatInt(917, 332, this.menuSlots[k]);
                        ypos_ = this.screen.layoutTextFull(917, x, ypos_, 0xFFFFFF, 255, 10, xx);
                        break;
                    }
                    case 7: {
                        this.screen.selectFrame(123);
                        this.screen.formatInt(917, 160, this.menuSlots[k]);
                        ypos_ = this.screen.layoutText(917, x, ypos_, 0xFFFF00, 10);
                        break;
                    }
                    case 8: {
                        this.screen.selectFrame(123);
                        int lineY = this.screen.layoutText(161, x, ypos_, 0xFFFF00, 10);
                        int roomDef = this.board.tracks[this.menuSlots[k]].defense;
                        // Defense below 45 uses frame 0, 45 to 84 uses frame 1, and 85 or more
                        // uses frame 2.
                        int frame = roomDef < 45 ? 0 : (roomDef < 85 ? 1 : 2);
                        this.screen.drawEntry(20, frame, 3, x, lineY, 10);
                        int textX = x + (this.screen.getWidth(20) / 3 + 5);
                        this.screen.selectFrame(124);
                        this.screen.formatBytes(917, 830, this.board.nameFor(this.menuSlots[k]));
                        ypos_ = this.screen.layoutText(917, textX, lineY, 0xFFFFFF, 10);
                        break;
                    }
                    case 9: {
                        this.screen.selectFrame(123);
                        int lineY = this.screen.layoutText(162, x, ypos_, 0xFFFF00, 10);
                        this.screen.selectFrame(124);
                        for (int m = 0; m < this.menuSlots[k]; ++m) {
                            int quotient = this.picked[m] / 25;
                            int remainder = this.picked[m] % 25;
                            int s = (remainder << 2) + quotient;
                            int objID = this.levelFor(remainder);
                            this.screen.drawEntry(21, objID, 6, x, lineY, 10);
                            this.screen.formatStringEntry(917, 830, s + 730);
                            this.screen.layoutText(917, x + this.screen.getWidth(21) / 6 + 5, lineY, 0xFFFFFF, 10);
                            lineY += this.screen.getHeight(21) + 2;
                        }
                        // Steps back one row height so the 4-pixel gap follows the last drawn row.
                        ypos_ = lineY - (this.screen.getHeight(21) + 2);
                        break;
                    }
                    default:
                        break;
                }
                if (ypos_ > this.bonusTimer) {
                    overflow |= 2;
                }
                ypos_ += 4;
            }
        }
        this.flags = overflow;
        this.state.loopsPending = true;
    }

    /**
     * Clears the first four bytes, copies the preset text from cmdBuffer, and puts the cursor at
     * the start with nothing pending. p_msgIdx becomes the frame used for drawing.
     */
    private void initInput(int p_x, int p_y, int p_w, int p_h, int p_msgIdx) {
        int i = 0;
        while (i < 4) {
            this.buffer[i] = 0;
            ++i;
        }
        i = 0;
        while (i < ResourceLoader.stringLength(this.cmdBuffer)) {
            this.buffer[i] = this.cmdBuffer[i];
            // Every width includes a 1-pixel gap except the first character's, the same rule
            // processKeys uses.
            this.charWidths[i] = this.screen.measureChar(this.buffer[i]) + (i > 0 ? 1 : 0);
            ++i;
        }
        this.phase = p_msgIdx;
        this.coins = 0;
        this.committedWidth = 0;
        this.lineEnd = 0;
        this.shiftPhase = 0;
        this.combo = 0;
        this.lastChar = 0;
        this.idleTime = 0;
        this.cursorRect.x = p_x;
        this.cursorRect.y = p_y;
        this.cursorRect.width = p_w;
        this.cursorRect.height = p_h;
    }

    /**
     * Multi-tap entry into a three-character field. coins is the cursor index, while
     * committedWidth and lineEnd are pixel positions. While those two differ, the letter at coins
     * is pending and can still be cycled. It is committed when another key is pressed or after
     * 2000 ms without a press.
     */
    private void processKeys(int elapsed) {
        boolean bunks;
        screen.repeatTimer = -1;
        if (screen.isPressed(-1)) {
            // If a different key is pressed while a letter is pending, that letter is committed
            // and the cursor moves past it first.
            bunks = this.combo != screen.pressedKeys && this.committedWidth != this.lineEnd;
            if (bunks) {
                ++this.coins;
                this.combo = 0;
                this.committedWidth = this.lineEnd;
            }
            // Accepts the ten number-key bits 0x20 to 0x4000 and the space bit 0x10000. A mask
            // with several bits uses the first bit matched below.
            if (this.screen.pressedKeys >= 32 && this.screen.pressedKeys <= 16384 || this.screen.pressedKeys == 65536) {
                int mask = this.screen.pressedKeys;
                GameCanvas vars = this;
                int digit = 0;
                int start = 0;
                int end = 0;
                int keyChar;
                // multi-tap: repeated presses of one key cycle through its letters, then its digit
                mapKey: {
                    if ((mask & 0x20) == 32) {
                        keyChar = 48;
                    } else if ((mask & 0x40) == 64) {
                        keyChar = 49;
                    } else {
                        if ((mask & 0x80) == 128) {
                            start = 65;
                            end = 67;
                            digit = 50;
                        } else if ((mask & 0x100) == 256) {
                            start = 68;
                            end = 70;
                            digit = 51;
                        } else if ((mask & 0x200) == 512) {
                            start = 71;
                            end = 73;
                            digit = 52;
                        } else if ((mask & 0x400) == 1024) {
                            start = 74;
                            end = 76;
                            digit = 53;
                        } else if ((mask & 0x800) == 2048) {
                            start = 77;
                            end = 79;
                            digit = 54;
                        } else if ((mask & 0x1000) == 4096) {
                            start = 80;
                            end = 83;
                            digit = 55;
                        } else if ((mask & 0x2000) == 8192) {
                            start = 84;
                            end = 86;
                            digit = 56;
                        } else if ((mask & 0x4000) == 16384) {
                            start = 87;
                            end = 90;
                            digit = 57;
                        } else if ((mask & 0x10000) == 65536) {
                            keyChar = 32;
                            break mapKey;
                        }
                        int cycled = 0;
                        if (digit != 0) {
                            cycled = vars.lastChar;
                            boolean same = mask == vars.combo;
                            // Pressing the same key again steps through its letters, then its
                            // digit, then back to the first letter. Example for the 0x80 key: A,
                            // B, C, 2, A.
                            if (same && cycled == end) {
                                cycled = digit;
                            } else if (same && cycled != digit) {
                                cycled++;
                            } else {
                                cycled = start;
                            }
                        }
                        keyChar = cycled;
                    }
                }
                byte c2 = (byte) keyChar;
                System.out.println("Enter key:" + (char) c2);
                if (c2 == 0) {
                    return;
                }
                if (this.coins < 3) {
                    // Inserting inside the text shifts later characters right. The third character
                    // is dropped, since the field holds three.
                    if (this.coins < ResourceLoader.stringLength(this.buffer) && this.committedWidth == this.lineEnd) {
                        for (int i2 = 2; i2 > this.coins; i2--) {
                            this.buffer[i2] = this.buffer[i2 - 1];
                            this.charWidths[i2] = this.charWidths[i2 - 1];
                        }
                    }
                    // Letters stay pending unless shiftPhase is 3. Digits 0 and 1, space, and
                    // every letter in shiftPhase 3 are committed at once and advance the cursor.
                    if (this.shiftPhase != 3 && this.screen.pressedKeys >= 128 && this.screen.pressedKeys <= 16384) {
                        this.buffer[this.coins] = c2;
                        int width = this.screen.measureChar(c2) + (this.coins > 0 ? 1 : 0);
                        this.charWidths[this.coins] = width;
                        this.lineEnd = this.committedWidth + width;
                    } else {
                        this.buffer[this.coins] = c2;
                        int width = this.screen.measureChar(c2) + (this.coins > 0 ? 1 : 0);
                        this.charWidths[this.coins++] = width;
                        this.lineEnd = this.committedWidth + width;
                        this.committedWidth = this.lineEnd;
                        this.combo = 0;
                    }
                }
                this.lastChar = c2;
            } else if (this.screen.pressedKeys == 32768) {
                ++this.shiftPhase;
                // The 0x8000 key cycles shiftPhase through 0, 1, 2 and 3.
                this.shiftPhase %= 4;
            } else if (this.screen.pressedKeys == 2) {
                // cursor left
                if (this.coins > 0) {
                    this.coins--;
                    this.lineEnd -= this.charWidths[this.coins];
                    this.committedWidth = this.lineEnd;
                    this.combo = 0;
                }
            } else if (this.screen.pressedKeys == 4 || this.screen.pressedKeys == 1) {
                // cursor right, or append a space at the end
                if (this.coins < ResourceLoader.stringLength(this.buffer)) {
                    this.lineEnd += this.charWidths[this.coins];
                    ++this.coins;
                    this.committedWidth = this.lineEnd;
                    this.combo = 0;
                } else if (this.coins < 3 && !bunks && (this.coins == 0 || this.buffer[this.coins - 1] != 32)) {
                    this.buffer[this.coins] = 32;
                    int spW = this.screen.measureChar((byte) 32);
                    this.charWidths[this.coins++] = spW;
                    this.lineEnd = this.committedWidth + spW;
                    this.committedWidth = this.lineEnd;
                    this.combo = 0;
                }
            } else if (this.screen.pressedKeys == 16777216 || this.screen.pressedKeys == 8) {
                // delete the character left of the cursor
                if (this.coins > 0) {
                    this.coins--;
                    this.lineEnd -= this.charWidths[this.coins];
                    this.committedWidth = this.lineEnd;
                    this.combo = 0;
                }
                // Moves the tail left over the removed character. Index 3 is read, so buffer and
                // charWidths need at least four entries.
                for (int i3 = this.coins; i3 < 3; i3++) {
                    this.buffer[i3] = this.buffer[i3 + 1];
                    this.charWidths[i3] = this.charWidths[i3 + 1];
                }
            }
            this.idleTime = 0;
            // Saved so the next press can tell whether the same key was pressed again.
            this.combo = this.screen.pressedKeys;
            if (this.screen.pressedKeys >= 128 && this.screen.pressedKeys <= 16384) {
                // Letter presses are consumed here, so one press cycles the letter only once.
                this.screen.pressedKeys = 0;
            }
        }
        this.idleTime += elapsed;
        // idleTime resets on every press, so a pending letter commits 2000 ms after the last
        // press.
        if (this.idleTime >= 2000 && this.committedWidth != this.lineEnd) {
            ++this.coins;
            this.combo = 0;
            this.committedWidth = this.lineEnd;
        }
    }

    private void drawTextField() {
        this.screen.selectFrame(this.phase);
        int ofs_x = this.cursorRect.x + 3;
        int ofs_y = this.cursorRect.y + 1 - 2;
        this.screen.clipTo(ofs_x, ofs_y, this.cursorRect.width - 6, this.cursorRect.height - 2);
        // Moves the text left by half the field width at a time until the caret end fits in the
        // clip.
        while (ofs_x + this.lineEnd >= this.cursorRect.x + 3 + this.cursorRect.width - 6) {
            ofs_x -= this.cursorRect.width / 2;
        }
        ofs_y += (this.cursorRect.height - 2 - this.screen.resultCode) / 2;
        int bufTrimEnd;
        // Trims trailing zero and space bytes but stops at index 0, so an empty field still gives
        // a one-byte string.
        for (bufTrimEnd = this.buffer.length - 1; (this.buffer[bufTrimEnd] == 0 || this.buffer[bufTrimEnd] == 32) && bufTrimEnd > 0; bufTrimEnd--) {
        }
        byte[] bufTrimmed = new byte[bufTrimEnd + 1];
        for (int i = 0; i <= bufTrimEnd; ++i) {
            bufTrimmed[i] = this.buffer[i];
        }
        ResourceLoader.setString(917, bufTrimmed);
        int lenInitRep = 0;
        while (this.buffer[lenInitRep] != 0 && lenInitRep < this.buffer.length) {
            ++lenInitRep;
        }
        String str = new String(this.buffer, 0, lenInitRep);
        int len = str.length();
        int x = this.cursorRect.x + 3;
        this.screen.gfx.graphics.setColor(0xFFFF00);
        int wX = 0;
        int ch_width = 0;
        if (len > 0) {
            for (int i = 0; i < len; ++i) {
                char ch = str.charAt(i);
                ch_width = ScreenRenderer.font.charWidth(ch) + 2;
                this.screen.gfx.graphics.drawString("" + str.charAt(i), x + wX + 1, ofs_y, 0);
                wX += ch_width;
            }
        }
        if (len == 0) {
            this.lineEnd = 0;
            this.committedWidth = 0;
        }
        // Widths are recomputed from the drawn glyphs, each font width plus 2. A pending letter
        // keeps its highlight over the last drawn character only.
        if (this.committedWidth != this.lineEnd) {
            this.committedWidth = wX - ch_width - 1;
            this.lineEnd = wX;
        } else {
            this.lineEnd = wX;
            this.committedWidth = wX;
        }
        // The caret blinks, shown for 500 ms and hidden for 500 ms, timed by idleTime.
        if ((this.idleTime / 500 & 1) == 0) {
            this.screen.drawRaw(ofs_x + this.committedWidth, ofs_y, ofs_x + this.lineEnd, ofs_y + this.screen.resultCode + 2, 0xFFFFFF);
        }
        this.state.loopsPending = true;
        this.screen.gfx.graphics.setClip(0, 0, 240, 320);
        this.screen.gfx.graphics.setColor(0xFFFFFF);
        if (ResourceLoader.stringLength(this.buffer) > 0) {
            // Loaded on first use. If loading fails the field stays null, and loading is tried
            // again on the next draw.
            if (this.logo == null) {
                try {
                    this.logo = Image.createImage("/select.png");
                }
                catch (IOException e) {
                    this.logo = null;
                }
            }
            if (this.logo != null) {
                // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, which puts the image in the
                // bottom-left corner of a 240 x 320 screen.
                this.screen.gfx.graphics.drawImage(this.logo, 0, 320, 36);
            }
        }
    }

    private void closeDialog() {
        this.screen.loadShortTable(122);
        this.screen.loadShortTable(125);
        this.screen.gfx.estimateFreeMemory();
    }

    /**
     * Handle menu choices from the TextBox overlay.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable.equals(null)) {
            if (command.equals(this.okCommand)) {
                this.message = ((TextBox) null).getString();
                for (int i = 0; i < this.buffer.length; i++) {
                    this.buffer[i] = 0;
                }
                if (this.message.length() > 0) {
                    for (int i = 0; i < this.message.length(); i++) {
                        this.buffer[i] = (byte) this.message.charAt(i);
                    }
                }
                this.message = "";
                main.instance.display.setCurrent(main.instance.canvas);
            } else if (command.equals(this.cancelCommand)) {
                main.instance.display.setCurrent(main.instance.canvas);
            }
        }
    }

    // --- RC4 cipher (alleged-RC4 / ARCFOUR) ---
    private void initRc4Key(byte[] key) {
        // This is the RC4 key schedule. It fills the state with the identity permutation, then
        // swaps each slot with one chosen by the key, repeating the key as needed for all 256
        // rounds.
        int i;
        for (i = 0; i < 256; i++) {
            this.buffer3[i] = (byte) i;
        }
        int j = 0;
        for (i = 0; i < 256; i++) {
            // Java bytes are signed, so state and key bytes above 127 add as negatives. The mask
            // with 255 still gives the sum modulo 256. An empty key makes i % key.length throw
            // ArithmeticException.
            j = ((this.buffer3[i] + j) + key[i % key.length]) & 255;
            byte t = this.buffer3[i];
            this.buffer3[i] = this.buffer3[j];
            this.buffer3[j] = t;
        }
        // After every rekey the keystream starts again from its first byte.
        this.dirX = 0;
        this.dirY = 0;
    }

    /**
     * Folds the bytes from last to first as hash = hash * 147 XOR byte, wrapping on overflow.
     * Example: "A" (65) gives 147 * 147 = 21609, and 21609 XOR 65 = 21544. An empty string returns
     * 147. getBytes uses the platform default encoding, and bytes above 127 are negative, so
     * non-ASCII text can hash differently between devices.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            for (int i = bytes.length; i > 0; ) {
                hash = ((hash * 147) ^ bytes[--i]);
            }
            return hash;
        }
        catch (Exception e) {
            return hash;
        }
    }

    /**
     * Current time in milliseconds, or 0 while disabled.
     */
    public static long timeMillis() {
        // enabled is a static field that starts at 0, so this returns 0 until enabled is set to 1
        // or more.
        if (enabled >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Opens a resource stream through the given class, or from the root when no class is given.
     */
    public static InputStream openResource(Class c, String s) {
        if (enabled >= 1) {
            if (c != null) {
                return c.getResourceAsStream(s);
            }
            // Class.getResourceAsStream reads a name without a leading slash relative to the
            // class's package. String is in java.lang, so the slash keeps the lookup at the jar
            // root. When the caller gives a class, the name is passed on unchanged.
            if (!s.startsWith("/")) {
                s = "/" + s;
            }
            return "".getClass().getResourceAsStream(s);
        }
        return null;
    }

    /**
     * Subtracts one from each character and XORs it with its index.
     */
    private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        char key = (char)0;
        for (int i = 0; i < chars.length; i++) {
            // Example: "BB" becomes "A@". The first char gives 66 - 1 = 65 XOR 0, and the second
            // gives 65 XOR 1 = 64.
            chars[i] = (char)((chars[i] - 1) ^ key++);
        }

        return new String(chars);
    }

    /**
     * This continues the keystream from dirX/dirY, so calls over 10 and then 6 bytes give the same
     * output as one call over 16 bytes. Decrypting is the same call with the same key.
     */
    private void rc4Crypt(byte[] in, int ofs, byte[] out, int ofs_out, int len) {
        int x = this.dirX;
        int y = this.dirY;
        for (int i = 0; i < len; i++) {
            x = (x + 1) & 255;
            y = (y + this.buffer3[x]) & 255;
            byte t = this.buffer3[x];
            this.buffer3[x] = this.buffer3[y];
            this.buffer3[y] = t;
            // Both state bytes are signed, so the mask is what makes the index (a + b) mod 256.
            // Only the low eight bits of cipher reach the output byte.
            int cipher = this.buffer3[(this.buffer3[x] + this.buffer3[y]) & 255];
            out[ofs_out + i] = (byte)(in[ofs + i] ^ cipher);
        }
        this.dirX = x;
        this.dirY = y;
    }

    // --- SHA-1 digest ---
    private final void resetHashState() {
        // These are the SHA-1 initial chaining values H0 to H4. They go to hashA, hashB, animFrame
        // and animTimer, and H4 ends up in animSpeed.
        this.hashA = 1732584193;
        this.hashB = -271733879;
        this.animFrame = -1732584194;
        this.animTimer = 271733878;
        this.animSpeed = 0;
        this.byteCount = 0;
        this.bufferedLen = 0;
        this.animSpeed = -1009589776;
        // SHA-1 works on 64-byte blocks and expands each one into an 80-word schedule. byteCount
        // and bufferedLen start at zero for a new message.
        this.blockBuffer = new byte[64];
        this.hashWords = new int[80];
    }

    /**
     * Writes v with the most significant byte first, as SHA-1 requires. Example: 0x12345678
     * becomes 12 34 56 78. The array needs four bytes from offset.
     */
    private static void writeIntBigEndian(byte[] b, int offset, int v) {
        b[offset] = (byte)(v >>> 24);
        b[offset + 1] = (byte)(v >>> 16);
        b[offset + 2] = (byte)(v >>> 8);
        b[offset + 3] = (byte)v;
    }

}
