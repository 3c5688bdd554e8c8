/*
 * Acts as the MIDlet and as the shared state that the canvas, frame timer and game loop threads
 * all read and write through public fields. The first startApp hands the MIDlet to a new
 * GameEngine and starts its loop; later calls run loadResources. loadResources runs only once: it
 * records the instance, reads the text table from /text.txt and runs initGame. initGame blocks
 * until the splash finishes, then shows the game canvas and starts the timer and loop threads.
 * loadStrings wraps a text entry to a width and caches the result per entry.
 */
package com.ea.simsdj;

import com.GameEngine;
import com.ScreenRenderer;
import com.TextUtil;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class main extends MIDlet implements CommandListener {
   public static main instance = null;
   public GameCanvas canvas;
   public Display display;
   public GameEngine engine;
   public boolean running;
   public boolean hidden;
   public boolean frameReady;
   public boolean painting;
   public int state;
   public int animFrame;
   public boolean wasShown;
   public int memPeak;
   public int memLast;
   public static String[] names = null;
   public static boolean waitingForKey = false;
   /**
    * Number of text lines read after the skipped first line; strings is sized by it.
    */
   private static int stringCount = 782;
   public static String[] strings;
   private static Hashtable cachedWidths;
   private static Hashtable cachedLines;
   /**
    * Counts startApp calls that took the first-run branch, so it stays at 1 after the first call.
    */
   public static int initCount;

   public final void startApp() {
      if (initCount == 0) {
         (new GameEngine(this)).startLoop();
         ++initCount;
      } else {
         this.loadResources();
      }

   }

   public final void pauseApp() {
   }

   /**
    * Acts only when hidden; resumeAfterHide runs before hidden is cleared.
    */
   public final void resumeGame() {
      if (this.hidden) {
         if (this.engine != null) {
            this.engine.resumeAfterHide();
         }

         this.hidden = false;
      }

   }

   public final void destroyApp(boolean unconditional) {
      this.running = false;
      if (this.engine != null) {
         this.engine.stopGame();
         this.engine = null;
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
   }

   private boolean initGame() {
      this.canvas = new GameCanvas(this);
      this.display = Display.getDisplay(instance);
      SplashCanvas splash = new SplashCanvas(this.display, this.canvas);

      // Blocks the calling thread, checking every 500 ms, until the splash has switched screens.
      while(!splash.finished) {
         try {
            Thread.sleep(500L);
         } catch (Exception e) {
         }
      }

      this.display.setCurrent(this.canvas);
      Thread timerThread = new Thread(new FrameTimer(this));
      // The loop thread gets the maximum priority, 10, and the timer gets the normal one, 5.
      timerThread.setPriority(5);
      timerThread.start();
      Thread loopThread = new Thread(new GameLoop(this));
      loopThread.setPriority(10);
      loopThread.start();
      this.canvas.repaint();
      this.canvas.serviceRepaints();
      return true;
   }

   protected final void exitGame() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }

   public final void quit() {
      this.exitGame();
   }

   public static int clampDelta(int delta) {
      // Caps a time step at 100 ms, so a 250 ms stall advances the animation by only 100.
      return delta < 100 ? delta : 100;
   }

   // Wraps a text entry to the given width; results are cached per entry and width.
   public static String[] loadStrings(int index, int width) {
      String[] lines;
      // Entries 778 to 781 are wrapped on every call and never cached.
      if (index >= 778 && index <= 781) {
         lines = TextUtil.wrapText(strings[index], ScreenRenderer.font, width);
         return lines;
      } else if (cachedWidths.containsKey("" + index)) {
         // The cache keeps one width per entry: entry 5 wrapped at 200 is reused for later calls
         // at 200, while a call at 180 rewraps it and replaces the cached lines.
         if (cachedWidths.get("" + index).equals("" + width)) {
            return (String[])cachedLines.get("" + index);
         } else {
            cachedWidths.remove("" + index);
            cachedLines.remove("" + index);
            lines = TextUtil.wrapText(strings[index], ScreenRenderer.font, width);
            cachedWidths.put("" + index, "" + width);
            cachedLines.put("" + index, lines);
            return lines;
         }
      } else {
         lines = TextUtil.wrapText(strings[index], ScreenRenderer.font, width);
         cachedWidths.put("" + index, "" + width);
         cachedLines.put("" + index, lines);
         return lines;
      }
   }

   public void resetState() {
      // Only instance fields are cleared; instance, strings, the caches and initCount keep their
      // values, so a later loadResources still returns at once because instance is set.
      this.canvas = null;
      this.display = null;
      this.engine = null;
      this.running = false;
      this.hidden = false;
      this.frameReady = false;
      this.painting = false;
      this.state = 0;
      this.animFrame = 0;
      this.wasShown = false;
      this.memPeak = 0;
      this.memLast = 0;
   }

   public void loadResources() {
      // instance also serves as a once-only guard, so the text is read and initGame runs a single
      // time.
      if (instance == null) {
         instance = this;
         String path = "/text.txt";
         InputStream in = null;

         try {
            in = "".getClass().getResourceAsStream(path);
            // the first entry is skipped
            TextUtil.readLine(in);

            for(int i = 0; i < stringCount; ++i) {
               strings[i] = TextUtil.readLine(in);
            }
         } catch (Exception e) {
            System.out.println("there is a error when load string.");
         }

         try {
            in.close();
         } catch (Exception e) {
         }

         this.initGame();
      }
   }

   public void restartGame() {
      this.resetState();
   }

   public void reloadResources() {
      this.loadResources();
   }

   static {
      strings = new String[stringCount];
      new Vector();
      cachedWidths = new Hashtable();
      cachedLines = new Hashtable();
      initCount = 0;
   }
}
