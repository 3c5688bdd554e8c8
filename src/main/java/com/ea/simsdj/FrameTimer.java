/*
 * Drives the animation clock on its own thread until game.state reaches 2. Every 10 ms it adds the
 * clamped time step to a counter and turns that counter into the four-step animFrame that the
 * canvas reads. If the engine screen reports busyCount zero, it clears frameReady and restarts the
 * count. Otherwise it sets frameReady and repaints.
 */
package com.ea.simsdj;

import com.GameEngine;

public final class FrameTimer implements Runnable {
   private final main game;

   public FrameTimer(main game) {
      this.game = game;
   }

   public final void run() {
      try {
         int elapsed = 0;
         int last = (int)GameEngine.timeMillis();

         while(this.game.state != 2) {
            Thread.currentThread();
            Thread.sleep(10L);
            int now;
            int delta = (now = (int)GameEngine.timeMillis()) - last;
            last = now;
            if (delta < 0) {
               delta = 0;
            }

            elapsed += main.clampDelta(delta);
            // Each step lasts 100 ms: elapsed 250 gives 250 / 100 = 2, then 2 % 4 = 2.
            this.game.animFrame = elapsed / 100 % 4;
            // With no engine or screen, or while hidden, these checks are skipped, so the frame is
            // still marked ready and repainted.
            if (this.game.engine != null && this.game.engine.screen != null && !this.game.hidden) {
               if (this.game.engine.screen.busyCount == 0) {
                  this.game.frameReady = false;
                  elapsed = 0;
                  continue;
               }

               if (elapsed <= 0 || !this.game.canvas.isShown()) {
                  continue;
               }
            }

            this.game.frameReady = true;
            this.game.canvas.repaint();
            this.game.canvas.serviceRepaints();
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }
   }
}
