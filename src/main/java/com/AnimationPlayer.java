package com;

/**
 * Per slot: width is ticks per frame, offsetX the frame count, offsetY the loops left, height the
 * renderer, and dirty means reverse playback. Only the first count slots are used.
 */
final class AnimationPlayer {

   int count = 0;
   AnimationSlot[] slots = new AnimationSlot[20];
   FrameSet[] renderers = new FrameSet[8];

   final void advance(int elapsed) {
      for(int i = 0; i < this.count; ++i) {
         if(this.slots[i].active) {
            this.slots[i].index += elapsed;
            // A loop lasts frames times width ticks; the overshoot carries into the next loop, and
            // the last loop deactivates the slot.
            if(this.slots[i].index >= this.slots[i].offsetX * this.slots[i].width) {
               this.slots[i].offsetY--;
               if(this.slots[i].offsetY == 0) {
                  this.slots[i].active = false;
               } else {
                  AnimationSlot entry = this.slots[i];
                  entry.index -= this.slots[i].offsetX * this.slots[i].width;
               }
            }
         }
      }

   }

   final void render(DrawCanvas canvas) {
      for(int i = 0; i < this.count; ++i) {
         if(this.slots[i].active) {
            int renderer = this.slots[i].height;
            int frame = this.slots[i].index / this.slots[i].width % this.slots[i].offsetX;
            if(this.slots[i].dirty) {
               frame = this.slots[i].offsetX - 1 - frame;
            }

            this.renderers[renderer].placeEntry(this.slots[i].first.x, this.slots[i].first.y, frame, false, canvas);
         }
      }

   }

   /**
    * Returns the slot used, or -1 for a negative renderer or when none of the first count slots is
    * free.
    */
   final int spawn(int x, int y, int frameRenderer, int frameWidth, int updateFrequency) {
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
      this.slots[slot].first.x = x;
      this.slots[slot].first.y = y;
      this.slots[slot].second.x = 0;
      this.slots[slot].second.y = 0;
      this.slots[slot].third.x = 0;
      this.slots[slot].third.y = 0;
      this.slots[slot].fourth.x = 0;
      this.slots[slot].fourth.y = 0;
      this.slots[slot].index = 0;
      this.slots[slot].width = frameWidth;
      this.slots[slot].offsetY = updateFrequency;
      this.slots[slot].height = frameRenderer;
      this.slots[slot].offsetX = this.renderers[frameRenderer].count;
      this.slots[slot].dirty = false;
      this.slots[slot].active = true;
      return slot;
   }

   final void link(int index, int direction, int frame) {
      if(index >= 0 && index < 20) {
         // Frame 7 of 5 frames at width 2 sets index 4.
         this.slots[index].index = frame % this.slots[index].offsetX * this.slots[index].width;
         this.slots[index].dirty = direction < 0;
      }

   }

   final void clear() {
      for(int i = 0; i < this.count; ++i) {
         this.slots[i].active = false;
      }

   }

}
