/*
 * Runs the main update loop. It creates and initialises the engine once, then roughly every 40 ms
 * computes the time step, reacts to the canvas being shown or hidden, and updates the engine while
 * shown, repainting when not hidden. When update returns false, init fails or anything is thrown,
 * it sets state 2, which also ends FrameTimer, and exits the MIDlet.
 */
package com.ea.simsdj;

import com.GameEngine;

public final class GameLoop implements Runnable {
   private final main game;

   public GameLoop(main game) {
      this.game = game;
   }

   public final void run() {
      this.game.state = 0;
      int last = (int)GameEngine.timeMillis();

      try {
         // If initGame returns false, running stays false, the loop is skipped and the app exits
         // at once.
         if (this.game.engine == null) {
            this.game.engine = new GameEngine();
            if (this.game.engine != null && this.game.engine.initGame(main.instance)) {
               this.game.running = true;
               this.game.state = 1;
            }
         }

         while(this.game.running) {
            int now;
            int delta;
            if ((delta = (now = (int)GameEngine.timeMillis()) - last) < 0) {
               delta = 0;
            }

            last = now;
            boolean shown;
            // Only changes of visibility act here: losing it calls pauseApp, and gaining it calls
            // resumeGame, which does nothing unless hidden is set.
            if ((shown = this.game.canvas.isShown()) != this.game.wasShown) {
               if (this.game.wasShown) {
                  this.game.pauseApp();
               } else {
                  this.game.resumeGame();
               }

               this.game.wasShown = shown;
            }

            if (shown) {
               this.game.running = this.game.engine.update(delta);
               if (this.game.running && !this.game.hidden) {
                  if (this.game.engine.screen.gfx.mediaState != 0) {
                     this.game.engine.startLoadedPlayback();
                     if (this.game.engine.screen.gfx.mediaState == 0) {
                        GameEngine.timeMillis();
                     }
                  }

                  this.game.canvas.repaint();
                  this.game.canvas.serviceRepaints();
               }
            }

            Thread.currentThread();
            Thread.yield();

            try {
               Thread.sleep(40L);
            } catch (Exception e) {
            }
         }
      } catch (Throwable e) {
         e.printStackTrace();
      }

      this.game.state = 2;
      main.instance.exitGame();
   }
}
