/*
 * Draws the game screen and turns key and touch input into engine key events. Painting picks one
 * of three views: the key-wait prompt, the engine's frame, or a black screen with a moving bar
 * before the engine runs. The engine's frame is a caption step while frameReady is set and a full
 * render otherwise. Output goes to a back buffer image when the platform does not double buffer,
 * and that image is copied to the screen at the end. Hiding the canvas sets the shared hidden and
 * waitingForKey flags, and the prompt stays up until key 53 is pressed.
 */
package com.ea.simsdj;

import com.ScreenRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
   private Image backBuffer;
   private final main game;

   GameCanvas(main game) {
      this.game = game;
      this.backBuffer = null;
      this.setFullScreenMode(true);
      // The buffer exists only when the platform lacks double buffering, so in the other case
      // paint draws straight onto g.
      if (!this.isDoubleBuffered()) {
         this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
      }

   }

   protected final void paint(Graphics g) {
      // While waiting for key 53, the prompt covers a fixed 240 by 320 area whatever the real
      // screen size.
      if (main.waitingForKey) {
         g.setFont(ScreenRenderer.font);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("按5键继续", 120, 140, 17);
      } else if (!this.game.hidden && !this.game.painting) {
         // The painting flag makes a paint that overlaps one already in progress return without
         // drawing.
         this.game.painting = true;
         Graphics target = this.backBuffer != null ? this.backBuffer.getGraphics() : g;
         if (this.game.running && this.game.engine != null) {
            // The engine draws through the graphics object set here, so it has to point at the
            // current target before the engine draws.
            this.game.engine.screen.gfx.graphics = target;
            if (this.game.frameReady) {
               this.game.engine.drawCaption(this.game.animFrame);
            } else {
               this.game.engine.render();
            }
         } else {
            int width = this.getWidth();
            int height = this.getHeight();
            target.setColor(0);
            target.fillRect(0, 0, width, height);
            if (this.game.frameReady) {
               // moving bar shown while the engine is not running yet
               target.setColor(8421504);
               target.fillRect(0, height - 5, width, 5);
               target.setColor(-1);
               // The 15 pixel block steps across a 60 pixel span: on a 240 wide screen, animFrame
               // 2 puts it at 120 - 30 + 30 = 120.
               target.fillRect(width / 2 - 30 + 15 * this.game.animFrame, height - 5, 15, 5);
            }
         }

         if (this.game.engine != null) {
            // memory overlay, switched off by clearing the flag first
            this.game.engine.showMemory = false;
            if (this.game.engine.showMemory && this.game.engine.screen.busyCount == 0) {
               int total = (int)Runtime.getRuntime().totalMemory();
               int free;
               if ((free = (int)Runtime.getRuntime().freeMemory()) > this.game.memPeak) {
                  this.game.memPeak = free;
               }

               this.game.memLast = free;
               int width = this.getWidth();
               target.setClip(0, 0, width, 20);
               target.setColor(16711680);
               target.fillRect(0, 0, width, 20);
               target.setColor(255);
               target.fillRect(0, 0, this.game.memPeak * width / total, 20);
               target.setColor(-1);
               target.drawString("" + total / 1024, width, 0, 8 | 16);
               target.drawString("" + this.game.memPeak / 1024, this.game.memPeak * width / total, 0, 4 | 16);
               target.drawString("" + this.game.memLast / 1024, 0, 0, 4 | 16);
            }
         }

         if (this.backBuffer != null) {
            // 4 | 16 anchors the buffer by its top-left corner.
            g.drawImage(this.backBuffer, 0, 0, 4 | 16);
         }

         this.game.painting = false;
      }

   }

   private void sendKey(int keyCode, boolean pressed) {
      // Input is dropped until the engine runs and while the canvas is hidden.
      if (this.game.running && !this.game.hidden) {
         if (this.game.engine != null) {
            this.game.engine.setKey(keyCode, pressed);
         }

      }
   }

   /**
    * Only the first hide acts. It switches to the key-wait prompt, stops the music once and
    * prepares a frame. Later hides do nothing until resumeGame clears hidden.
    */
   public final void hideNotify() {
      if (!this.game.hidden) {
         this.game.hidden = true;
         if (!main.waitingForKey) {
            main.waitingForKey = true;
            if (this.game.engine != null) {
               this.game.engine.screen.gfx.stopMusic();
            }
         }

         if (this.game.engine != null) {
            this.game.engine.suspendPlayback();
         }
      }

   }

   public final void showNotify() {
   }

   // Taps in the bottom corners act as the soft keys.
   protected final void pointerPressed(int x, int y) {
      // Only taps below y 280 count. An x under 60 sends -6 and an x over 180 sends -7, and
      // keyPressed then swaps them, so a left tap reaches the engine as -7.
      if (y > 280) {
         if (x < 60) {
            this.keyPressed(-6);
         } else if (x > 180) {
            this.keyPressed(-7);
         }
      }

   }

   protected final void pointerReleased(int x, int y) {
      if (y > 280) {
         if (x < 60) {
            this.keyReleased(-6);
         } else if (x > 180) {
            this.keyReleased(-7);
         }
      }

   }

   protected final void keyPressed(int keyCode) {
      if (main.waitingForKey) {
         // While the prompt shows, every key but 53 is ignored, and that press itself is not
         // passed to the engine.
         if (keyCode == 53) {
            main.waitingForKey = false;
            this.game.resumeGame();
         }

      } else {
         // left and right soft keys are swapped
         if (keyCode == -6) {
            keyCode = -7;
         } else if (keyCode == -7) {
            keyCode = -6;
         }

         this.sendKey(keyCode, true);
      }
   }

   protected final void keyReleased(int keyCode) {
      // Releases are swapped the same way as presses and are sent even while the prompt shows, so
      // a release of 53 after resuming reaches the engine although its press did not.
      if (keyCode == -6) {
         keyCode = -7;
      } else if (keyCode == -7) {
         keyCode = -6;
      }

      this.sendKey(keyCode, false);
   }
}
