/*
 * Decodes frame records from frameData into a fixed pool of Item objects, lays them out inside the
 * view, and animates each one between an off-screen origin (fromX/fromY) and its placed position
 * (posX/posY). play either lays out a frame at once through layoutAll, when layoutMode is 0, or
 * starts the exit animation through startTransition. layoutAll calls loadFrame, then runs
 * computeBounds, placeItem and updateItem for each item, shrinking the free region held in the
 * limit fields as it goes. moveFocus, scrollTo and applyEffect move the focus over the type-3 rows
 * between firstRow and lastRow, and updatePosition clips those rows and keeps focusEnd current. At
 * fixed points the code calls engine.handleEvent, and loadFrame stops early when frameIndex no
 * longer equals the requested frame after such a call.
 */
package com;

import javax.microedition.lcdui.Image;

public final class SpriteLayout {
   GameEngine engine = null;
   byte[] frameData = null;
   /**
    * Byte position of each frame record in frameData, indexed by frame number; entry 30 is the
    * style record that loadFrame reloads before a frame that used override blocks.
    */
   int[] frameOffsets = new int[31];
   /**
    * Used as a bit value: updateItem and updatePosition AND it with item.animMask. loadFrame sets
    * 0, layoutAll and applyEffect set 1, startTransition sets 8, and modes 2 and 4 are compared
    * against in updateItem and updatePosition.
    */
   byte layoutMode;
   /**
    * loadFrame sets this to -1; it takes an item index when an item with actionFlags 0x80 is
    * activated in applyEffect or finishes its time in mode 4.
    */
   byte selectedItemIndex;
   /**
    * Amount added to animTime of each animating item on every updateItem call.
    */
   int elapsedTicks;
   /**
    * firstRow..lastRow spans every enabled type-3 row of the frame; focusStart..focusEnd is the
    * window of rows that is currently visible inside it.
    */
   private int firstRow;
   int focusStart;
   int focusIndex;
   private int focusEnd;
   private int lastRow;
   /**
    * updateItem adds one for each item whose in or out animation has not finished; loadFrame
    * resets it to 0.
    */
   int animatingCount;
   int drawId;
   int drawLeft;
   int drawTop;
   int drawColor;
   boolean clipDirty;
   /**
    * Free region still open for flowing items; layoutAll resets it to the full view and then only
    * narrows it.
    */
   private int leftLimit;
   private int rightLimit;
   private int topLimit;
   /**
    * Also lowered to scrollY by updatePosition when a row would overlap the scroll arrows.
    */
   int layoutBottom;
   int layoutFlags;
   short defaultWidthX;
   short defaultWidthY;
   short focusBorderColor;
   int scrollArrowFlags;
   /**
    * Top of the scroll arrow items (kinds 8 and 9), or the view height when there are none.
    */
   int scrollY;
   /**
    * Chooses how applyEffect moves valueIndex for actionFlags 0x100/0x200: when true it moves
    * stackDepth and restores the saved value from stack, otherwise it steps by one.
    */
   boolean firstPass = true;
   int stackDepth;
   /**
    * Saved valueIndex per depth for the stack navigation in applyEffect; a kind-10 item resets the
    * depth to 0 and stores 0 at that depth.
    */
   byte[] stack = new byte[50];
   /**
    * Frame to return to, indexed by frame number; applyEffect records the current frame here
    * before a forward transition, and a target of -1 reads it back.
    */
   byte[] backTargets = new byte[30];
   /**
    * Set by moveFocus to plus or minus one row step with a timer of 250 for a smooth scroll, or
    * both to 0 when the window jumps.
    */
   int scrollDelta;
   int scrollTimer;
   int viewWidth;
   int viewHeight;
   boolean inputLocked;
   boolean dirty;
   /**
    * Grows during loadFrame for repeated items and the two scroll arrow items, so the total has to
    * fit in the 60 slots of items.
    */
   byte itemCount;
   private byte groupCount;
   byte frameIndex;
   byte targetFrame;
   byte frameFlags;
   boolean ready;
   /**
    * When nonzero, replaces the default row spacing (twice the row's marginY) in moveFocus and
    * updatePosition.
    */
   private byte gapOverride;
   /**
    * The six key masks are read from the frame header only when frameFlags has bit 8.
    */
   int primaryKeyMask;
   int secondaryKeyMask;
   int nextKeyMask;
   int prevKeyMask;
   int incrementKeyMask;
   int decrementKeyMask;
   int backdropColor;
   private short scrollArrowId;
   private short leftIconId;
   private short rightIconId;
   private short defaultFont;
   private int defaultColor;
   private short titleFont;
   private int titleColor;
   short focusFont;
   int focusColor;
   short disabledFont;
   private int disabledColor;
   private short iconFont;
   private int iconColor;
   /**
    * Fixed pool reused by every frame; its elements have to exist already, since loadFrame
    * dereferences and resets them without creating new ones.
    */
   Item[] items = new Item[60];
   /**
    * Default animation per item kind 0..4, indexed by kind; loadFrame writes the slot named in
    * each group record.
    */
   Item[] styleSlots = new Item[5];
   Image cursorImage = null;
   Image backdropImage = null;
   Image selectionBoxImage = null;

   /**
    * When layoutMode is 0 the frame is decoded and laid out right away; in any other mode only the
    * exit animation starts, and the frame is kept in targetFrame.
    */
   final void play(int frame) {
      // -1 means the back target recorded in backTargets for the current frame.
      if(frame == -1) {
         frame = this.backTargets[this.frameIndex];
      }

      if(this.layoutMode == 0) {
         this.layoutAll(frame);
      } else {
         this.startTransition(frame);
      }

   }

   // Offsets with bits 0x7000 set are stored relative to the given span (end, half, quarter, ...).
   private static short adjustOffset(short value, int span, int parity) {
      // Bits 0x7000 select the base. The +256 lets a negative low byte carry into them. For 0x1FFF
      // (base 0x2000 with offset -1): 0x1FFF + 256 = 0x20FF, masked gives 0x2000, and (byte)0x1FFF
      // is -1, so with span 240 the result is -1 + 239 = 238.
      int flags = value + 256 & 28672;
      // Values of zero or below, and values without base bits, are returned unchanged; the (byte)
      // cast limits the offset to -128..127.
      if(value > 0 && (flags & 28672) != 0) {
         value = (byte)value;
         if(flags == 8192) {
            value += span - 1;
         } else if(flags == 16384) {
            value += span >> 1;
         } else if(flags == 20480) {
            value += span >> 2;
         } else if(flags == 24576) {
            // Three quarters of the span, as (span + span/2)/2; for span 240 that is (240 + 120)
            // >> 1 = 180.
            value += span + (span >> 1) >> 1;
         } else if(flags == 12288) {
            // The base depends on the item index: odd items get value - 1, which lies before 0,
            // and even items get value + span + 1, which lies past the far edge.
            if((parity & 1) == 1) {
               --value;
            } else {
               value += span + 1;
            }
         }
      }

      return value;
   }

   /**
    * Clears the fields that the record blocks and the layout code set, so that values do not carry
    * over between frames. size becomes -1, and fields not touched here, such as width, height,
    * iconId and scrollPos, keep their old values until computeBounds or layoutAll writes them.
    */
   private static void resetItem(Item item) {
      item.posX = 0;
      item.posY = 0;
      item.transitionTarget = 0;
      item.valueIndex = 0;
      item.valueCount = 0;
      item.font = 0;
      item.color = 0;
      item.placeFlags = 0;
      item.animMask = 0;
      item.duration = 0;
      item.inDelay = 0;
      item.outDelay = 0;
      item.actionFlags = 0;
      item.fromX = 0;
      item.fromY = 0;
      item.marginX = 0;
      item.marginY = 0;
      item.drawX = 0;
      item.drawY = 0;
      item.animTime = 0;
      item.activeFont = 0;
      item.status = 0;
      item.flags = 0;
      item.anchor = 0;
      item.varIndex = 0;
      item.variableValue = 0;
      item.size = -1;
   }

   // Reads a frame record; multi-byte values are little-endian.
   private boolean loadFrame(int frame) {
      // A frame that used header or style overrides (bits 8 or 16) is followed by a reload of
      // frame 30 to restore the defaults. frameFlags is cleared first, so the nested call does not
      // recurse again.
      if((this.frameFlags & 24) != 0) {
         this.frameFlags = 0;
         this.loadFrame(30);
      }

      int repeatCount = 0;
      if(this.frameData == null) {
         return false;
      } else {
         // Header: itemCount, groupCount, frameIndex, targetFrame and frameFlags, one byte each.
         int pos = this.frameOffsets[frame];
         this.itemCount = this.frameData[pos++];
         this.groupCount = this.frameData[pos++];
         this.frameIndex = this.frameData[pos++];
         this.targetFrame = this.frameData[pos++];
         this.frameFlags = this.frameData[pos++];
         // Header block of 35 bytes: a gap byte, seven 32-bit values (six key masks and the
         // backdrop color), and three 16-bit ids.
         if((this.frameFlags & 8) == 8) {
            this.gapOverride = this.frameData[pos++];
            this.primaryKeyMask = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
            pos += 4;
            this.secondaryKeyMask = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
            pos += 4;
            this.nextKeyMask = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
            pos += 4;
            this.prevKeyMask = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
            pos += 4;
            this.incrementKeyMask = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
            pos += 4;
            this.decrementKeyMask = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
            pos += 4;
            this.backdropColor = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
            pos += 4;
            this.scrollArrowId = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
            this.leftIconId = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
            this.rightIconId = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
         }

         // Style block of 30 bytes: five pairs of a 16-bit font and a 32-bit color, for default,
         // title, focus, disabled and icon text.
         if((this.frameFlags & 16) == 16) {
            this.defaultFont = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
            this.defaultColor = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
            pos += 4;
            this.titleFont = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
            this.titleColor = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
            pos += 4;
            this.focusFont = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
            this.focusColor = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
            pos += 4;
            this.disabledFont = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
            this.disabledColor = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
            pos += 4;
            this.iconFont = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
            this.iconColor = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
            pos += 4;
         }

         // Each group record is 12 bytes: a slot byte, which has to be 0..4, an animMask byte and
         // five shorts.
         for(int group = 0; group < this.groupCount; ++group) {
            byte slot = this.frameData[pos++];
            this.styleSlots[slot].animMask = this.frameData[pos++];
            this.styleSlots[slot].fromX = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
            this.styleSlots[slot].fromY = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
            this.styleSlots[slot].duration = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
            this.styleSlots[slot].inDelay = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
            this.styleSlots[slot].outDelay = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
            pos += 2;
         }

         // Frame 30 holds only header and groups and no items; frameFlags is zeroed so that the
         // next load does not reload it again.
         if(frame == 30) {
            this.frameFlags = 0;
            return true;
         } else {
            // Per-frame state is reset before the callback with event 4, which may load another
            // frame; the check below then returns false.
            this.layoutFlags = 0;
            this.layoutMode = 0;
            this.selectedItemIndex = -1;
            this.animatingCount = 0;
            this.focusIndex = -1;
            this.scrollDelta = 0;
            this.scrollTimer = 0;
            this.inputLocked = false;
            this.engine.handleEvent(this.frameIndex, 0, 4);
            if(this.frameIndex != frame) {
               return false;
            } else {
               int hasSpecial = 0;
               short prevInDelay = 0;
               short prevOutDelay = 0;

               // Each item record is kind, flags, a 16-bit resourceId and anchor, then an optional
               // block mask with its blocks.
               for(int itemIndex = 0; itemIndex < this.itemCount; ++itemIndex) {
                  Item item = this.items[itemIndex];
                  resetItem(item);
                  int itemStart = pos;
                  item.index = (short)itemIndex;
                  item.kind = this.frameData[pos++];
                  item.flags = this.frameData[pos++];
                  item.resourceId = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
                  pos += 2;
                  item.anchor = this.frameData[pos++];
                  // Flags bit 0x10 only marks that a block mask follows. It is cleared so that the
                  // bit can take its later meaning, copied from bit 8 further down.
                  if((item.flags & 16) == 16) {
                     byte blockMask = this.frameData[pos++];
                     item.flags &= -17;
                     // Blocks are read in the fixed order 2, 8, 32, 4, 1, 16 and not in bit order,
                     // so records have to be written in that same order.
                     if((blockMask & 2) == 2) {
                        item.posX = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
                        pos += 2;
                        item.posY = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
                        pos += 2;
                        // The item index is passed as parity, so offsets with base 0x3000 put odd
                        // and even items on opposite sides.
                        item.posX = adjustOffset(item.posX, this.viewWidth, itemIndex);
                        item.posY = adjustOffset(item.posY, this.viewHeight, itemIndex);
                     }

                     if((blockMask & 8) == 8) {
                        item.marginX = this.frameData[pos++];
                        item.marginY = this.frameData[pos++];
                        // Margins are stored as bytes, so adjusted margins are cut to byte range.
                        item.marginX = (byte)adjustOffset(item.marginX, this.viewWidth, itemIndex);
                        item.marginY = (byte)adjustOffset(item.marginY, this.viewHeight, itemIndex);
                     }

                     if((blockMask & 32) == 32) {
                        item.valueIndex = this.frameData[pos++];
                        item.valueCount = this.frameData[pos++];
                        item.placeFlags = this.frameData[pos++];
                        item.size = this.frameData[pos++];
                     }

                     if((blockMask & 4) == 4) {
                        item.font = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
                        pos += 2;
                        item.color = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
                        pos += 4;
                     }

                     if((blockMask & 1) == 1) {
                        item.animMask = this.frameData[pos++];
                        item.fromX = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
                        pos += 2;
                        item.fromY = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
                        pos += 2;
                        item.duration = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
                        pos += 2;
                        item.inDelay = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
                        pos += 2;
                        item.outDelay = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
                        pos += 2;
                     }

                     if((blockMask & 16) == 16) {
                        item.actionFlags = (short)(((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255));
                        pos += 2;
                        item.transitionTarget = this.frameData[pos++];
                        item.varIndex = this.frameData[pos++];
                        item.variableValue = ((this.frameData[pos + 3] & 255) << 24) + ((this.frameData[pos + 2] & 255) << 16) + ((this.frameData[pos + 1] & 255) << 8) + (this.frameData[pos] & 255);
                        pos += 4;
                        // With 0x1000, an item whose variable does not equal variableValue gets
                        // flags 2 and 4. A type-3 item in that state is dropped from the list
                        // further down.
                        if((item.actionFlags & 4096) == 4096) {
                           if(this.engine.params[item.varIndex] != item.variableValue) {
                              item.flags = (byte)(item.flags | 6);
                           }
                        } else if((item.actionFlags & 64) == 64 && (item.flags & 32) != 32 && repeatCount == 0) {
                           byte stored = (byte)this.engine.params[item.varIndex];
                           if((item.actionFlags & 16384) == 16384) {
                              item.resourceId = (short)(item.resourceId + stored);
                           } else {
                              item.valueIndex = stored;
                           }
                        }
                     }
                  }

                  // A font or color of 0 means unset: kinds 0 and 4 take the title style, kinds 1
                  // and 2 the icon style, and the rest the default.
                  if(item.font == 0) {
                     if(item.kind == 4 || item.kind == 0) {
                        item.font = this.titleFont;
                     } else if(item.kind == 1 || item.kind == 2) {
                        item.font = this.iconFont;
                     } else {
                        item.font = this.defaultFont;
                     }
                  }

                  // computeBounds measures text with activeFont, so it has to be set before
                  // layout.
                  item.activeFont = item.font;
                  if(item.color == 0) {
                     if(item.kind == 4 || item.kind == 0) {
                        item.color = this.titleColor;
                     } else if(item.kind == 1 || item.kind == 2) {
                        item.color = this.iconColor;
                     } else {
                        item.color = this.defaultColor;
                     }
                  }

                  // Flags bit 8 turns into bit 16, which is free again after the block mask bit
                  // was cleared.
                  if((item.flags & 8) != 0) {
                     item.flags = (byte)(item.flags | 16);
                  }

                  if(item.kind == 1 || item.kind == 2) {
                     item.status = (byte)(item.status | 4);
                  }

                  // An item takes the style slot of its kind only when it has no animation of its
                  // own, has a resource, and its kind is a valid slot index.
                  if(item.animMask == 0 && item.resourceId > -1 && item.kind < 5) {
                     byte styleIndex = item.kind;
                     if(this.styleSlots[styleIndex].animMask != 0) {
                        item.animMask = this.styleSlots[styleIndex].animMask;
                        item.fromX = this.styleSlots[styleIndex].fromX;
                        item.fromY = this.styleSlots[styleIndex].fromY;
                        item.duration = this.styleSlots[styleIndex].duration;
                        item.inDelay = this.styleSlots[styleIndex].inDelay;
                        item.outDelay = this.styleSlots[styleIndex].outDelay;
                     }
                  }

                  // Delays add up over the animated items. With inDelays 2, 3 and 0, the items
                  // start at 2, 5 and 5, so each one enters after the ones before it.
                  if(item.animMask != 0) {
                     item.inDelay += prevInDelay;
                     item.outDelay += prevOutDelay;
                     prevInDelay = item.inDelay;
                     prevOutDelay = item.outDelay;
                  }

                  // Applied after the style slot is inherited, so inherited origins can use the
                  // relative bases too.
                  item.fromX = adjustOffset(item.fromX, this.viewWidth, itemIndex);
                  item.fromY = adjustOffset(item.fromY, this.viewHeight, itemIndex);
                  // Items flagged 0x20 are expanded into valueCount copies by re-reading the same record.
                  if(repeatCount > 0) {
                     // For valueCount 3 and resourceId 50, the first pass sets repeatCount 2 and
                     // rewinds. The second copy gets 50 + (3 - 2) = 51 and rewinds with
                     // repeatCount 1. The third gets 52 and, with repeatCount 0, does not rewind.
                     item.resourceId = (short)(item.resourceId + (item.valueCount - repeatCount));
                     if(item.varIndex > 0) {
                        item.variableValue += item.valueCount - repeatCount;
                     }

                     if(--repeatCount > 0) {
                        pos = itemStart;
                     }
                  } else if((item.flags & 32) == 32) {
                     repeatCount = item.valueCount - 1;
                     if(repeatCount > 0) {
                        this.itemCount = (byte)(this.itemCount + repeatCount);
                        pos = itemStart;
                     } else {
                        repeatCount = 0;
                     }
                  }

                  // Callback with event 256 after each item; a frame change inside it ends the
                  // load.
                  this.engine.handleEvent(this.frameIndex, itemIndex, 256);
                  if(this.frameIndex != frame) {
                     return false;
                  }

                  // Lowering both itemIndex and itemCount makes the next record overwrite this
                  // slot.
                  if(item.kind == 3) {
                     if((item.flags & 4) != 0) {
                        if((item.flags & 2) == 2) {
                           --itemIndex;
                           --this.itemCount;
                        }
                     } else {
                        // The first enabled type-3 item opens the focus range. Each later one
                        // extends firstRow..lastRow.
                        if(this.focusIndex <= -1) {
                           this.firstRow = itemIndex;
                           this.focusStart = itemIndex;
                           this.focusIndex = itemIndex;
                        }

                        this.focusEnd = itemIndex;
                        this.lastRow = itemIndex;
                     }
                  }

                  // Any list row or kind-10 item causes the scroll arrow items to be added below.
                  if(item.kind == 3 || item.kind == 10) {
                     hasSpecial = 1;
                  }
               }

               // When the frame has a list or a type-10 item, two items of types 8 and 9 are
               // appended. They share resource scrollArrowId and have values 0 and 1.
               if(hasSpecial != 0 && this.scrollArrowId > -1) {
                  for(int extra = 0; extra < 2; ++extra) {
                     Item padding = this.items[this.itemCount++];
                     resetItem(padding);
                     padding.kind = (byte)(extra + 8);
                     padding.resourceId = this.scrollArrowId;
                     padding.valueIndex = (byte)extra;
                     padding.valueCount = 2;
                  }
               }

               // Callback with event 2048 once all items and extras are in place.
               this.engine.handleEvent(this.frameIndex, 0, 2048);
               return true;
            }
         }
      }
   }

   /**
    * Flags bit 1 gives an explicit box in which fromX/fromY hold the last coordinate, so width is
    * fromX + 1. Ids 0 through 121 are loaded as images. Other non-negative ids are measured as
    * text, except for kind 10, whose size layoutAll sets later.
    */
   private void computeBounds(Item item) {
      item.width = 0;
      item.height = 0;
      if((item.flags & 1) == 1) {
         item.width = (short)(item.fromX + 1);
         item.height = (short)(item.fromY + 1);
      } else if(item.resourceId > -1) {
         int frames = this.engine.screen.groupSize(item.resourceId);
         // An image with several frames and no valueCount switches to one resource per frame
         // (0x4000), using resourceId + valueIndex.
         if(item.valueCount == 0) {
            item.valueCount = (byte)frames;
            if(item.valueCount > 1 && item.resourceId >= 0 && item.resourceId <= 121) {
               item.actionFlags = (short)(item.actionFlags | 16384);
            }
         }

         if(item.resourceId >= 0 && item.resourceId <= 121) {
            this.engine.screen.loadImage(item.resourceId);
            if(item.valueCount > frames && (item.actionFlags & 16384) == 16384) {
               for(; frames < item.valueCount; ++frames) {
                  this.engine.screen.loadImage(item.resourceId + frames);
               }
            }

            // With 0x4000 each frame is its own image, so the size comes from the frame selected
            // by valueIndex.
            byte offset = (item.actionFlags & 16384) == 16384?item.valueIndex:0;
            ImageEntry size = this.engine.screen.getImage(item.resourceId + offset);
            item.width = (short)size.width;
            item.height = (short)size.height;
            // Otherwise the frames lie side by side in one image: a 96-pixel image with valueCount
            // 4 gives width 24, and status becomes 8, replacing any earlier status bits.
            if(item.valueCount > 1 && (item.actionFlags & 16384) == 0 && (item.flags & 32) == 0) {
               item.width = (short)(item.width / item.valueCount);
               item.status = 8;
            }

         } else if(item.kind != 10) {
            this.engine.screen.selectFont(item.activeFont);
            // When the entry has bit 0x80 the callback runs with event 128, and the width is taken
            // from text entry 918, whose first byte layoutAll clears at the start of each layout.
            if((this.engine.screen.entryTable[item.resourceId + item.valueIndex] & 128) == 128) {
               this.engine.handleEvent(this.frameIndex, item.index, 128);
               item.width = (short)DrawCanvas.stringWidthOf(918);
            } else {
               item.width = (short)DrawCanvas.stringWidthOf(item.resourceId + item.valueIndex);
            }

            // Text height is one line of the font chosen above; placeItem multiplies it when
            // wrapping.
            item.height = (short)this.engine.screen.lineHeight;
         }
      }
   }

   /**
    * A posX or posY of 0 means unset, so the x/y default is used and an explicit 0 cannot be
    * stored. Anchor bits 8/16/32 mean left/center/right and 1/2/4 mean top/middle/bottom. The
    * given flags fill only the groups the item leaves empty.
    */
   private void placeItem(Item item, int x, int y, int flags) {
      if(item.posX == 0) {
         item.posX = (short)x;
      }

      if(item.posY == 0) {
         item.posY = (short)y;
      }

      if((item.anchor & 56) == 0) {
         item.anchor = (byte)(item.anchor | flags & 56);
      }

      if((item.anchor & 7) == 0) {
         item.anchor = (byte)(item.anchor | flags & 7);
      }

      // Kind-10 items keep the raw point; they get no margins, alignment or origin setup here.
      if(item.kind != 10) {
         item.posX = (short)(item.posX + item.marginX);
         if((item.anchor & 32) == 32) {
            // Right alignment makes posX the last column. For x 200 and width 40 that gives 200 -
            // 39 = 161, and for center alignment 200 - 20 = 180.
            item.posX = (short)(item.posX - (item.width - 1));
         } else if((item.anchor & 16) == 16) {
            item.posX = (short)(item.posX - (item.width >> 1));
         }

         item.posY = (short)(item.posY + item.marginY);
         if((item.anchor & 4) == 4) {
            item.posY = (short)(item.posY - (item.height - 1));
         } else if((item.anchor & 2) == 2) {
            item.posY = (short)(item.posY - (item.height >> 1));
         }

         // Bit 0x80 is cleared and then set again only when the text still needs wrapping.
         item.anchor = (byte)(item.anchor & -129);
         // Text that does not fit the view is wrapped to the full width and flagged with 0x80.
         if(item.resourceId >= 139 && item.resourceId <= 920 && item.posX + item.width > this.viewWidth - (item.marginX << 1) && item.kind != 3) {
            item.anchor = (byte)(item.anchor | 128);
            // The alignment shift and the margin are undone, so that wrapped text starts at the
            // raw x and spans the full width between margins.
            if((item.anchor & 16) == 16) {
               item.posX = (short)(item.posX + (item.width >> 1));
            }

            if((item.anchor & 32) == 32) {
               item.posX = (short)(item.posX + (item.width - 1));
            }

            item.posX = (short)(item.posX - item.marginX);
            int lineIndex = 0;
            short savedHeight = item.height;
            item.width = (short)(this.viewWidth - (item.marginX << 1));
            item.height = 0;
            // Scratch buffer for each measured line of up to 256 bytes.
            byte[] lineBuffer = new byte[256];

            // One line height is added for each measureTextBytes call, including the call that
            // returns a negative index.
            while(lineIndex >= 0) {
               lineIndex = this.engine.screen.measureTextBytes(item.resourceId + item.valueIndex, lineIndex, lineBuffer, item.width, this.engine.screen.currentFont);
               item.height = (short)(item.height + savedHeight);
            }
         } else if((item.anchor & 16) == 16) {
            item.posX = (short)(item.posX - item.marginX);
         }

         // A negative origin starts the item just off the near edge by its own size, and an origin
         // at or past the view size starts it just off the far edge.
         if(item.fromX < 0) {
            item.fromX = (short)(-item.width);
         }

         if(item.fromY < 0) {
            item.fromY = (short)(-item.height);
         }

         if(item.fromX >= this.viewWidth) {
            item.fromX = (short)(this.viewWidth + item.width);
         }

         if(item.fromY >= this.viewHeight) {
            item.fromY = (short)(this.viewHeight + item.height);
         }

         // An origin of 0 means no movement on that axis, so the item starts where it ends. This
         // has to run after the edge checks above.
         if(item.fromX == 0) {
            item.fromX = item.posX;
         }

         if(item.fromY == 0) {
            item.fromY = item.posY;
         }

      }
   }

   /**
    * Undoes the alignment and margin offsets that placeItem applied, which restores the raw anchor
    * point. It then remeasures the item and places it again. Origins inside the view are zeroed so
    * that placeItem resets them to the new position, while off-screen origins are kept.
    */
   final void positionItem(Item item) {
      if((item.anchor & 128) == 0) {
         item.posX = (short)(item.posX - item.marginX);
         if((item.anchor & 32) == 32) {
            item.posX = (short)(item.posX + (item.width - 1));
         }

         if((item.anchor & 16) == 16) {
            item.posX = (short)(item.posX + item.marginX);
            item.posX = (short)(item.posX + (item.width >> 1));
         }
      }

      if((item.anchor & 4) == 4) {
         item.posY = (short)(item.posY + (item.height - 1));
      }

      if((item.anchor & 2) == 2) {
         item.posY = (short)(item.posY + (item.height >> 1));
      }

      item.posY = (short)(item.posY - item.marginY);
      if(item.fromX >= 0 && item.fromX < this.viewWidth) {
         item.fromX = 0;
      }

      if(item.fromY >= 0 && item.fromY < this.viewHeight) {
         item.fromY = 0;
      }

      this.computeBounds(item);
      this.placeItem(item, item.posX, item.posY, item.anchor);
   }

   /**
    * Places a soft-key label centered on its icon at the bottom of the view and returns the new
    * bottom limit, the icon top minus marginY: for viewHeight 320, icon height 24 and marginY 2
    * that is 294. When the icon fails to load it returns 0, which layoutAll uses as the bottom.
    */
   private int placeIcon(Item item, int center) {
      if(!this.engine.screen.loadImage(item.iconId)) {
         return 0;
      } else {
         ImageEntry size = this.engine.screen.getImage(item.iconId);
         int width = size.width;
         int height = size.height;
         int x;
         // With center 0 the icon is flush with the left edge; otherwise it ends at the given
         // right edge.
         if(center == 0) {
            x = width >> 1;
         } else {
            x = center - (width >> 1);
         }

         this.placeItem(item, x, this.viewHeight - (height >> 1) - 1, 18);
         // Off-screen origins are pushed out by half the size difference between icon and label,
         // plus 1, so that the label leaves together with its icon.
         if(item.fromX < 0) {
            item.fromX = (short)(item.fromX - ((width - item.width >> 1) + 1));
         }

         if(item.fromY < 0) {
            item.fromY = (short)(item.fromY - ((height - item.height >> 1) + 1));
         }

         if(item.fromX >= this.viewWidth) {
            item.fromX = (short)(item.fromX + ((width - item.width >> 1) + 1));
         }

         if(item.fromY >= this.viewHeight) {
            item.fromY = (short)(item.fromY + ((height - item.height >> 1) + 1));
         }

         return this.viewHeight - height - item.marginY;
      }
   }

   final void updateItem(int idx) {
      Item item = this.items[idx];
      // Time advances only for items that animate in the current mode and are neither clipped
      // (state 1) nor hidden (flags 4). animatingCount counts the items whose in or out animation
      // is still running.
      if((item.animMask & this.layoutMode) != 0 && (item.status & 1) != 1 && (item.flags & 4) != 4) {
         // remaining is computed before animTime advances, so the count reflects the state as of
         // the previous tick.
         if(this.layoutMode == 2) {
            int remaining = item.animTime - item.inDelay;
            if(item.drawX != item.posX || item.drawY != item.posY || remaining < item.duration) {
               ++this.animatingCount;
            }
         } else if(this.layoutMode == 8) {
            int remaining = item.animTime - item.outDelay;
            if(item.drawX != item.fromX || item.drawY != item.fromY || remaining < item.duration) {
               ++this.animatingCount;
            }
         } else if(this.layoutMode == 4 && item.animTime >= item.duration) {
            if((item.actionFlags & 128) == 128) {
               this.selectedItemIndex = (byte)idx;
            }

            if(item.transitionTarget != 0) {
               this.startTransition(item.transitionTarget);
            }
         }

         item.animTime += this.elapsedTicks;
         this.updatePosition(idx);
      } else {
         // Items that do not animate still get their draw position and row clipping refreshed.
         this.updatePosition(idx);
      }

   }

   final void layoutAll(int frame) {
      // Limits start at the full view; each item can only narrow them.
      this.leftLimit = 0;
      this.topLimit = 0;
      this.rightLimit = this.viewWidth;
      this.layoutBottom = this.viewHeight;
      this.scrollY = this.layoutBottom;
      // screen.busyCount is raised for the whole layout and must be lowered on both paths.
      ++this.engine.screen.busyCount;
      if(!this.loadFrame(frame)) {
         --this.engine.screen.busyCount;
      } else {
         // The text cache is cleared, and so is the first byte of text entries 918 and 919.
         this.engine.screen.textCache.clear();
         this.engine.screen.mainData[this.engine.screen.textOffsets[918]] = 0;
         this.engine.screen.mainData[this.engine.screen.textOffsets[919]] = 0;
         this.layoutMode = 1;
         // lastY is the y just below the previous item that advances the flow.
         int lastY = 0;

         for(int idx = 0; idx < this.itemCount; ++idx) {
            Item item = this.items[idx];
            // Items that are both disabled and hidden (flags 2 and 4) get no bounds, no callback
            // and no position update.
            if((item.flags & 6) != 6) {
               this.computeBounds(item);
               // Each case may tighten these local copies; the max/min below then merges them, so
               // the limits never grow.
               int top = this.topLimit;
               int bottom = this.layoutBottom;
               int left = this.leftLimit;
               int right = this.rightLimit;
               switch(item.kind) {
               // Title-like kinds 0 and 4 are centered at the flow position and move the top limit
               // below them. Items with any of placeFlags 0x70 leave the flow unchanged.
               case 0:
                  this.placeItem(item, this.viewWidth >> 1, lastY, 17);
                  if((item.placeFlags & 112) == 0) {
                     lastY = top = item.posY + item.height + item.marginY;
                  }
                  break;
               case 1:
                  // Soft-key items appear only when frameFlags has bit 4; otherwise they lose
                  // their animation and icon.
                  if((this.frameFlags & 4) == 4) {
                     int rightEdge = this.viewWidth - 1;
                     item.iconId = this.rightIconId;
                     if(item.iconId > -1) {
                        bottom = this.placeIcon(item, rightEdge);
                     } else {
                        this.placeItem(item, rightEdge, this.viewHeight - 1, 36);
                        bottom = item.posY - item.marginY;
                     }
                  } else {
                     item.animMask = 0;
                     item.iconId = -1;
                  }
                  break;
               case 2:
                  if((this.frameFlags & 4) == 4) {
                     item.iconId = this.leftIconId;
                     if(item.iconId > -1) {
                        bottom = this.placeIcon(item, 0);
                     } else {
                        this.placeItem(item, 0, this.viewHeight - 1, 12);
                        bottom = item.posY - item.marginY;
                     }
                  } else {
                     item.animMask = 0;
                     item.iconId = -1;
                  }
                  break;
               case 3:
                  // Rows after the first that have no explicit y are marked 0x10, so
                  // updatePosition stacks each one under the previous visible item.
                  if(idx != this.firstRow && item.posY == 0) {
                     item.placeFlags = (byte)(item.placeFlags | 16);
                  }

                  if((item.anchor & 32) == 32) {
                     this.placeItem(item, this.rightLimit, lastY, 33);
                  } else {
                     this.placeItem(item, this.leftLimit, lastY, 9);
                  }

                  if(idx == this.firstRow) {
                     // The top of the first row becomes the top limit, so rows scrolled above it
                     // are clipped.
                     top = item.posY - item.marginY;
                  }

                  if((item.placeFlags & 112) == 0) {
                     lastY = item.posY + item.height + item.marginY;
                  }
                  break;
               case 4:
                  this.placeItem(item, this.viewWidth >> 1, lastY, 17);
                  if((item.placeFlags & 112) == 0) {
                     lastY = top = item.posY + item.height + item.marginY;
                  }
                  break;
               case 5:
                  this.placeItem(item, this.leftLimit, lastY, 9);
                  if((item.flags & 1) == 1) {
                     // With an explicit box, fromY holds the bottom coordinate, so for posY 40 and
                     // fromY 99 the height becomes 60.
                     item.height = (short)(item.fromY - item.posY + 1);
                  }

                  if((item.placeFlags & 112) == 0) {
                     lastY = item.posY + item.height + item.marginY;
                  }
                  break;
               case 6:
                  // A set anchor aligns the item to the view origin; otherwise it is centered in
                  // the view. frameFlags bit 2 is cleared when the item covers the whole view and
                  // set when it has no resource.
                  if(item.anchor != 0) {
                     this.placeItem(item, 0, 0, 18);
                  } else {
                     this.placeItem(item, this.viewWidth >> 1, this.viewHeight >> 1, 18);
                  }

                  if(item.width >= this.viewWidth && item.height >= this.viewHeight) {
                     this.frameFlags = (byte)(this.frameFlags & -3);
                  } else if(item.resourceId <= -1) {
                     this.frameFlags = (byte)(this.frameFlags | 2);
                  }
                  break;
               case 7:
                  // Kind 7 is hidden and laid out with anchor 9, and its saved anchor decides
                  // which side it takes from the free region. For savedAnchor 8, leftLimit 0,
                  // marginX 4 and width 30, left becomes 4 + 30 + 4 = 38; with 0x40 only the
                  // margin is reserved.
                  item.savedAnchor = item.anchor;
                  item.anchor = 9;
                  item.flags = (byte)(item.flags | 4);
                  item.placeFlags = (byte)(item.placeFlags | 4);
                  if(item.fromX < 0) {
                     item.fromX = (short)(-item.width);
                  }

                  if(item.fromY < 0) {
                     item.fromY = (short)(-item.height);
                  }

                  if((item.savedAnchor & 8) == 8) {
                     int anchorX = item.posX == 0?this.leftLimit:item.posX;
                     if((item.savedAnchor & 64) == 64) {
                        left = anchorX + item.marginX;
                     } else {
                        left = anchorX + item.marginX + item.width + item.marginX;
                     }
                  } else if((item.savedAnchor & 32) == 32) {
                     int anchorX = item.posX == 0?this.rightLimit:item.posX;
                     if((item.savedAnchor & 64) == 64) {
                        right = anchorX - item.marginX;
                     } else {
                        right = anchorX - (item.marginX + item.width + item.marginX);
                     }
                  }
                  break;
               case 8:
                  // The two scroll arrows sit just left and just right of center at the bottom;
                  // scrollY records their top.
                  this.placeItem(item, (this.viewWidth >> 1) - 1, this.viewHeight - 1, 36);
                  this.scrollY = item.posY - item.marginY;
                  break;
               case 9:
                  this.placeItem(item, (this.viewWidth >> 1) + 1, this.viewHeight - 1, 12);
                  this.scrollY = item.posY - item.marginY;
                  break;
               case 10:
                  // Kind 10 fills what is left of the region. For limits 0..240 with marginX 4 its
                  // width is 232. It gets actionFlags 0x100|0x200 for stack navigation and resets
                  // the stack.
                  this.placeItem(item, this.leftLimit, lastY, 9);
                  item.width = (short)(this.rightLimit - item.marginX - (this.leftLimit + item.marginX));
                  item.height = (short)(this.layoutBottom - item.marginY - (lastY + item.marginY));
                  item.actionFlags = (short)(item.actionFlags | 768);
                  this.stackDepth = 0;
                  this.stack[this.stackDepth] = 0;
               }

               if((item.placeFlags & 4) == 4) {
                  item.scrollPos = 0;
                  item.scrollRange = 100;
               }

               // Callback with event 512 after placement. Flags set afterwards can cap the bottom
               // at the item's top (0x40) or at its bottom (0x80).
               this.engine.handleEvent(this.frameIndex, idx, 512);
               if((item.flags & 64) == 64) {
                  bottom = item.posY - item.marginY;
               }

               if((item.flags & 128) == 128) {
                  bottom = item.posY + item.height;
               }

               this.topLimit = DrawCanvas.max(this.topLimit, top);
               this.layoutBottom = DrawCanvas.min(this.layoutBottom, bottom);
               this.leftLimit = DrawCanvas.max(this.leftLimit, left);
               this.rightLimit = DrawCanvas.min(this.rightLimit, right);
               // Run in mode 1, so draw positions are set before the first frame is drawn.
               this.updateItem(idx);
            }
         }

         // Callback with event 4096 once the whole frame is laid out.
         this.engine.handleEvent(this.frameIndex, 0, 4096);
         --this.engine.screen.busyCount;
      }
   }

   final void scrollTo(int from, int to) {
      // delta is the offset of the target inside the window. For from 5 and to 7, focus ends on
      // row 7 once focusStart reaches 5, or on lastRow if that is smaller.
      int delta = to - from;

      // Refreshing positions first updates the clipping and focusEnd that the loop condition
      // reads.
      for(int idx = 0; idx < this.itemCount; ++idx) {
         this.updatePosition(idx);
      }

      // The window is moved down until it starts at from or reaches the last row. The new focus
      // then keeps its distance from the window start, capped at lastRow.
      while(this.focusStart != from && this.focusEnd != this.lastRow) {
         this.moveFocus(1);

         for(int idx = 0; idx < this.itemCount; ++idx) {
            this.updatePosition(idx);
         }
      }

      this.focusIndex = this.focusStart + delta;
      if(this.focusIndex > this.lastRow) {
         this.focusIndex = this.lastRow;
      }

   }

   final void moveFocus(int dir) {
      if(this.focusIndex > -1) {
         int prevFocus = this.focusIndex;
         int wrapped = 0;
         Item focusItem = this.items[this.focusIndex];
         // The old row loses its focus highlight (status 2) before the search.
         focusItem.status = (byte)(focusItem.status & -3);
         if(dir == 0 && (focusItem.flags & 2) == 2) {
            ++dir;
         }

         // For marginY 3 and no gap override, rows are 6 pixels apart.
         int spacing = this.gapOverride != 0?this.gapOverride:focusItem.marginY << 1;

         // A dir of 0 would start with idx equal to focusIndex and skip the loop. This is why a
         // disabled focus is bumped to 1 above. Outside firstRow..lastRow the search wraps
         // around.
         for(int idx = this.focusIndex + dir; idx != this.focusIndex; idx += dir) {
            if(idx < this.firstRow) {
               idx = this.lastRow;
            } else if(idx > this.lastRow) {
               idx = this.firstRow;
            }

            Item candidate = this.items[idx];
            if(candidate.kind == 3 && (candidate.flags & 6) == 0) {
               this.focusIndex = idx;
               // When the new focus lies outside the window, the window slides by the distance,
               // and the first row moves by distance times the row step. The other rows follow
               // because updatePosition stacks them. For distance 1, height 20 and spacing 6 that
               // shift is 26 pixels up.
               if(idx > this.focusEnd || idx < this.focusStart) {
                  int distance;
                  if(idx > this.focusEnd) {
                     distance = idx - this.focusEnd;
                  } else {
                     distance = idx - this.focusStart;
                  }

                  this.focusEnd += distance;
                  this.focusStart += distance;
                  int shift = distance * (candidate.height + spacing);
                  Item firstItem = this.items[this.firstRow];
                  firstItem.posY = (short)(firstItem.posY - shift);
                  firstItem.fromY = (short)(firstItem.fromY - shift);
                  wrapped = 1;
               }
               break;
            }

            // A wrap can set idx back to focusIndex, so the loop has to stop here as well.
            if(idx == this.focusIndex) {
               break;
            }
         }

         Item focused = this.items[this.focusIndex];
         // When the focus ends on a disabled row, there is no focus at all.
         if((focused.flags & 2) == 0) {
            int step = focused.height + spacing;
            focused.status = (byte)(focused.status | 2);
            // A window jump, an unchanged focus, or a wrap between the first row and the window
            // end leaves no smooth scroll. Any other move scrolls by one step over a timer of 250.
            if(wrapped != 0 || this.focusIndex == prevFocus || prevFocus == this.firstRow && this.focusIndex == this.focusEnd && dir == -1 || this.focusIndex == this.firstRow && prevFocus == this.focusEnd && dir == 1) {
               this.scrollDelta = 0;
               this.scrollTimer = 0;
            } else {
               this.scrollDelta = dir > 0?step:-step;
               this.scrollTimer = 250;
            }
         } else {
            this.focusIndex = -1;
         }

      }
   }

   /**
    * Starts the exit animation: mode 8, focus highlight cleared, and every item restarting from
    * animTime 0. Kind-7 items without the exit bit 8 are hidden at once.
    */
   final void startTransition(int frame) {
      this.targetFrame = (byte)frame;
      if(this.focusIndex > -1) {
         this.items[this.focusIndex].status = (byte)(this.items[this.focusIndex].status & -3);
      }

      this.layoutFlags = 0;
      this.layoutMode = 8;

      for(int idx = 0; idx < this.itemCount; ++idx) {
         Item item = this.items[idx];
         if(item.kind == 7 && (item.animMask & 8) == 0) {
            item.flags = (byte)(item.flags | 4);
         }

         item.animTime = 0;
         this.updateItem(idx);
      }

   }

   /**
    * Only the input bits that the item also has in actionFlags take effect. 0x200 and 0x100 move
    * through the stack, 4 and 8 move focus, 16 and 32 step the value, and 1 and 2 activate.
    */
   final void applyEffect(int idx, int mask, int arg) {
      Item item = this.items[idx];
      int bits;
      if((bits = mask & item.actionFlags) == 0) {
         return;
      }

      byte dirChange = 0;
      byte valueStep = 0;
      if((bits & 512) == 512) {
         // Forward stack navigation works only while layoutFlags has bit 2, which updatePosition
         // sets in mode 4 when rows remain below the window.
         if((this.layoutFlags & 2) == 2) {
            if(this.firstPass) {
               ++this.stackDepth;
               item.valueIndex = this.stack[this.stackDepth];
            } else {
               item.valueIndex = (byte)(item.valueIndex + 1);
            }
         }
      } else if((bits & 256) == 256 && item.valueIndex > 0) {
         if(this.firstPass) {
            --this.stackDepth;
            item.valueIndex = this.stack[this.stackDepth];
         } else {
            item.valueIndex = (byte)(item.valueIndex - 1);
         }
      }

      if((bits & 12) != 0) {
         dirChange = (byte)((bits & 4) == 4?1:-1);
      }

      if((bits & 48) != 0 && (item.flags & 2) == 0) {
         valueStep = (byte)((bits & 16) == 16?1:-1);
      }

      // An item with actionFlags 0x801 steps its value on activation instead of running its
      // action.
      if((bits & 1) == 1 && (item.actionFlags & 2049) == 2049 && (item.flags & 2) == 0) {
         valueStep = 1;
      } else if((bits & 3) != 0 && (item.flags & 2) == 0) {
         // Activation records the selection, sends event 64, and, when dirty is set and there is a
         // target, plays sound 938 for bit 1 and 939 otherwise.
         if((item.actionFlags & 128) == 128) {
            this.selectedItemIndex = (byte)idx;
         }

         this.engine.handleEvent(this.frameIndex, idx, 64);
         if(this.dirty && item.transitionTarget != 0) {
            if((bits & 1) == 1) {
               this.engine.screen.playSound(938);
            } else {
               this.engine.screen.playSound(939);
            }
         }

         // A target of -1 goes back to the frame stored for the current one. A positive target
         // first stores the current frame as its back target.
         if(item.transitionTarget < 0) {
            this.startTransition(item.transitionTarget == -1?this.backTargets[this.frameIndex]:item.transitionTarget);
         } else if(item.transitionTarget > 0) {
            this.backTargets[item.transitionTarget] = this.frameIndex;
            this.startTransition(item.transitionTarget);
         }
      }

      if(dirChange != 0) {
         this.moveFocus(dirChange);
      }

      // The value wraps by one step: with valueCount 3, 2 + 1 becomes 0 and 0 - 1 becomes 2.
      if(valueStep != 0) {
         item.valueIndex = (byte)(item.valueIndex + valueStep);
         if(item.valueIndex < 0) {
            item.valueIndex = (byte)(item.valueIndex + item.valueCount);
         } else if(item.valueIndex >= item.valueCount) {
            item.valueIndex = (byte)(item.valueIndex - item.valueCount);
         }

         if((item.actionFlags & 128) == 128) {
            this.engine.params[item.varIndex] = item.valueIndex;
         }

         // dirty is saved and restored around the callback, so the callback's setting only decides
         // whether the sound plays.
         boolean prevDirty = this.dirty;
         this.engine.handleEvent(this.frameIndex, idx, 64);
         if(this.dirty) {
            this.engine.screen.playSound(938);
         }

         this.dirty = prevDirty;
         // With 0x400, every item is refreshed again in mode 1 after the value changes.
         if((item.actionFlags & 1024) == 1024) {
            this.layoutMode = 1;

            for(int other = 0; other < this.itemCount; ++other) {
               this.updateItem(other);
            }
         }
      }

   }

   final int itemColor(Item item) {
      // Disabled items (flags 2) use disabledColor, focused ones (status 2) use focusColor, and the
      // rest use their own color.
      return (item.flags & 2) == 2?this.disabledColor:((item.status & 2) == 2?this.focusColor:item.color);
   }

   private void updatePosition(int idx) {
      Object unused = null;
      // Nothing is updated while GameEngine.checkChecksum19() returns true.
      if(!GameEngine.checkChecksum19()) {
         Item item = this.items[idx];
         short duration = item.duration;
         // placeFlags 0x10 stacks the item below the nearest earlier item that is neither hidden
         // nor 0x80, and 0x20 aligns it with that item's top. For an anchor at y 50 with height 20
         // and marginY 3, and this item's marginY 3, the result is 50 + 3 + 20 + 3 = 76. Some
         // earlier item has to qualify.
         if((item.placeFlags & 48) != 0) {
            int offset = item.marginY;
            int prevIdx = idx - 1;
            Item anchor;
            // Skip hidden and detached items to find the one this item is stacked under.
            for(anchor = this.items[prevIdx]; (anchor.flags & 4) == 4 || (anchor.placeFlags & 128) == 128; anchor = this.items[--prevIdx]) {
               ;
            }

            if((item.placeFlags & 16) == 16) {
               if(anchor.kind == 3 && this.gapOverride != 0) {
                  offset += anchor.height + this.gapOverride;
               } else {
                  offset += anchor.height + anchor.marginY;
               }
            }

            item.posY = (short)(anchor.posY + offset);
            // Stacked items get fromY equal to posY, so they move only horizontally.
            item.fromY = item.posY;
         }

         if((item.animMask & this.layoutMode) == 0) {
            // Items that do not animate in this mode wait at their origin in mode 1 if they have
            // an entry animation (bits 2 or 4), and in mode 2 if they have bit 4. Otherwise they
            // sit at their final position.
            if((this.layoutMode != 1 || (item.animMask & 6) == 0) && (this.layoutMode != 2 || (item.animMask & 4) == 0)) {
               item.drawX = item.posX;
               item.drawY = item.posY;
            } else {
               item.drawX = item.fromX;
               item.drawY = item.fromY;
            }
         } else if(this.layoutMode == 2 || this.layoutMode == 4) {
            // Linear move after the delay. For fromX -40, posX 20, duration 10 and elapsed 5: -40
            // + 60 * 5 / 10 = -10. A duration of 0 goes straight to the end, so it never divides
            // by zero.
            int elapsed = item.animTime - item.inDelay;
            if(elapsed >= 0) {
               if(elapsed < duration) {
                  item.drawX = (short)(item.fromX + (item.posX - item.fromX) * elapsed / duration);
                  item.drawY = (short)(item.fromY + (item.posY - item.fromY) * elapsed / duration);
               } else {
                  item.drawX = item.posX;
                  item.drawY = item.posY;
               }
            } else {
               item.drawX = item.fromX;
               item.drawY = item.fromY;
            }
         } else if(this.layoutMode == 8) {
            // The exit runs the same interpolation in reverse, from posX/posY to the origin, after
            // outDelay.
            int elapsed = item.animTime - item.outDelay;
            if(elapsed < 0) {
               item.drawX = item.posX;
               item.drawY = item.posY;
            } else if(elapsed < duration) {
               item.drawX = (short)(item.posX + (item.fromX - item.posX) * elapsed / duration);
               item.drawY = (short)(item.posY + (item.fromY - item.posY) * elapsed / duration);
            } else {
               item.drawX = item.fromX;
               item.drawY = item.fromY;
            }
         }

         if(item.kind == 3) {
            // Rows outside the top or bottom limit are clipped (status 1). A row, other than the
            // last, that reaches the arrows is clipped too and pulls layoutBottom up to scrollY.
            if(item.drawY < this.topLimit || item.drawY + item.height >= this.layoutBottom) {
               item.status = (byte)(item.status | 1);
            } else if(item.drawY + item.height >= this.scrollY && idx != this.lastRow) {
               item.status = (byte)(item.status | 1);
               this.layoutBottom = this.scrollY;
            } else {
               // Rows are visited in index order, so focusEnd ends on the last visible row.
               item.status = (byte)(item.status & -2);
               this.focusEnd = idx;
            }

            // At the last row, layoutFlags is rebuilt. In mode 4, bit 1 means rows are hidden
            // above the window and bit 2 means rows are hidden below it.
            if(idx == this.lastRow) {
               this.layoutFlags = 0;
               if(this.layoutMode == 4) {
                  if(this.focusStart != this.firstRow) {
                     this.layoutFlags |= 1;
                  }

                  if(this.focusEnd != this.lastRow) {
                     this.layoutFlags |= 2;
                  }
               }
            }
         }

      }
   }
}
