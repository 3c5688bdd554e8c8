/*
 * Shows the two logos from /logo1.png and /logo2.png for three seconds each on its own thread,
 * then a loading message, and hands the display to the next screen. The constructor makes the
 * splash current and starts the thread. The volatile finished flag tells a caller waiting on
 * another thread when the handover is done.
 */
package com.ea.simsdj;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
   private Image[] images;
   private int frameIndex = 0;
   private Display display;
   private Displayable nextDisplayable;
   volatile boolean finished = false;

   public SplashCanvas(Display display, Displayable nextDisplayable) {
      this.finished = false;
      this.loadImages();
      this.display = display;
      this.nextDisplayable = nextDisplayable;
      this.setFullScreenMode(true);
      this.display.setCurrent(this);
      (new Thread(this)).start();
   }

   private void loadImages() {
      try {
         this.images = new Image[2];

         for(int i = 0; i < 2; ++i) {
            this.images[i] = Image.createImage("/logo" + (i + 1) + ".png");
         }
      } catch (Exception e) {
         System.out.println("splashcanvas init error:" + e.toString());
      }

   }

   public final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      // frameIndex 0 and 1 pick a logo, and 2 shows the loading text, which is painted once before
      // the switch.
      if (this.frameIndex < 2) {
         g.drawImage(this.images[this.frameIndex], g.getClipWidth() / 2, g.getClipHeight() / 2, 3);
      } else {
         g.setColor(16777215);
         g.drawString("载入中...", g.getClipWidth() / 2, g.getClipHeight() / 2, 1 | 32);
      }

   }

   // Shows each logo for three seconds, then switches to the next screen.
   public final void run() {
      while(this.frameIndex < 2) {
         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(3000L);
         } catch (InterruptedException e) {
         }

         ++this.frameIndex;
         if (this.frameIndex >= 2) {
            this.repaint();
            this.serviceRepaints();
            // The images are released before the display moves on, and finished is set last so the
            // waiter sees it only after setCurrent.
            this.images = null;
            this.display.setCurrent(this.nextDisplayable);
            this.finished = true;
         }
      }

   }
}
