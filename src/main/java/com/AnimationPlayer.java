/*
 * Runs a pool of looping animations. spawn claims the first inactive slot among the first count
 * slots and binds it to a FrameSet. advance adds elapsed ticks and retires a slot when its loops
 * run out. render turns each active slot's tick count into a frame and draws it. The slot and
 * renderer objects are read but never created here, so they must already be in place, and count
 * must be set.
 */
package com;

/**
 * Per slot: frameTicks is ticks per frame, frameCount the frame count, loopsLeft the loops left,
 * rendererIndex the renderer, and dirty means reverse playback. Only the first count slots are
 * used.
 */
final class AnimationPlayer {

   int count = 0;
   AnimationSlot[] slots = new AnimationSlot[20];
   FrameSet[] renderers = new FrameSet[8];

   /**
    * One loop ends when tickCount reaches frameCount*frameTicks, and the overshoot carries into
    * the next loop: with 4 frames of 10 ticks, 43 becomes 3. At most one loop is counted per call.
    * A slot spawned with loops 0 goes to -1 and keeps playing until clear.
    */
   final void advance(int elapsed) {
      for(int i = 0; i < this.count; ++i) {
         if(this.slots[i].active) {
            this.slots[i].tickCount += elapsed;
            if(this.slots[i].tickCount >= this.slots[i].frameCount * this.slots[i].frameTicks) {
               this.slots[i].loopsLeft--;
               if(this.slots[i].loopsLeft == 0) {
                  this.slots[i].active = false;
               } else {
                  this.slots[i].tickCount -= this.slots[i].frameCount * this.slots[i].frameTicks;
               }
            }
         }
      }

   }

   final void render(DrawCanvas canvas) {
      for(int i = 0; i < this.count; ++i) {
         if(this.slots[i].active) {
            int renderer = this.slots[i].rendererIndex;
            // With 10 ticks per frame and 4 frames, tickCount 25 gives frame 2, and reversed
            // playback mirrors that to 4-1-2 = 1.
            int frame = this.slots[i].tickCount / this.slots[i].frameTicks % this.slots[i].frameCount;
            if(this.slots[i].reversed) {
               frame = this.slots[i].frameCount - 1 - frame;
            }

            this.renderers[renderer].placeEntry(this.slots[i].drawPoint.x, this.slots[i].drawPoint.y, frame, false, canvas);
         }
      }

   }

   /**
    * Returns the slot index, or -1 if frameRenderer is negative or the first count slots are all
    * active. The frame count is copied from the renderer at spawn time.
    */
   final int spawn(int x, int y, int frameRenderer, int frameTicks, int loops) {
      if (frameRenderer <= -1) {
         return -1;
      }
      int slot = -1;
      for (int i = 0; i < this.count; i++) {
         if (!this.slots[i].active) {
            slot = i;
            break;
         }
      }
      if (slot == -1) {
         return slot;
      }
      this.slots[slot].drawPoint.x = x;
      this.slots[slot].drawPoint.y = y;
      this.slots[slot].second.x = 0;
      this.slots[slot].second.y = 0;
      this.slots[slot].third.x = 0;
      this.slots[slot].third.y = 0;
      this.slots[slot].fourth.x = 0;
      this.slots[slot].fourth.y = 0;
      this.slots[slot].tickCount = 0;
      this.slots[slot].frameTicks = frameTicks;
      this.slots[slot].loopsLeft = loops;
      this.slots[slot].rendererIndex = frameRenderer;
      this.slots[slot].frameCount = this.renderers[frameRenderer].count;
      this.slots[slot].reversed = false;
      this.slots[slot].active = true;
      return slot;
   }

   final void seekFrame(int index, int direction, int frame) {
      if(index >= 0 && index < 20) {
         // Jumps to the start of the given frame, taken modulo the frame count; frame 6 of 4 at 10
         // ticks gives tickCount 20. The index check uses the array size 20, not count.
         this.slots[index].tickCount = frame % this.slots[index].frameCount * this.slots[index].frameTicks;
         this.slots[index].reversed = direction < 0;
      }

   }

   final void clear() {
      for(int i = 0; i < this.count; ++i) {
         this.slots[i].active = false;
      }

   }

}
