import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Engine base: shows the game full screen, runs its loop and reads the sound pack.
 */
abstract class GameCanvas extends Canvas implements Runnable {
   static Graphics graphics;
   static int lastResourceType;
   static Thread loop;
   static byte[][] packData;
   private static int[] packTypes;
   private static Random generator = new Random();
   private static final String[] MIME_TYPES = {"audio/midi", "audio/x-wav"};
   Display display;
   boolean running;

   GameCanvas(Display display) {
      this.display = display;
   }

   abstract void update(long elapsed);

   abstract void draw(Graphics g);

   final void init() {
      this.setFullScreenMode(true);
      this.display.setCurrent(this);
      loop = new Thread(this);
      loop.start();
   }

   /**
    * Updates the game with the milliseconds since the last pass, only while it runs, and repaints.
    */
   public final void run() {
      long last = System.currentTimeMillis();

      // The loop runs only while GameCanvas.loop is this thread. Shutdown clears the field, and a
      // second init replaces it, so the old thread ends after its current pass.
      while(loop == Thread.currentThread()) {
         long now = System.currentTimeMillis();
         if(this.running) {
            this.update(now - last);
         }

         // This moves forward even while paused, so resuming does not pass the whole pause to
         // update as one elapsed time.
         last = now;
         this.repaint();
         this.serviceRepaints();

         try {
            // This allows at most about 25 passes a second; elapsed also counts the update and
            // paint time.
            Thread.sleep(40L);
         } catch (InterruptedException e) {
            ;
         }
      }

   }

   protected final void paint(Graphics g) {
      graphics = g;
      this.draw(g);
   }

   static void shutdown() {
      loop = null;
      SoundPlayer.queueStop(0);
   }

   /**
    * A whole number from min up to max - 1.
    */
   static int random(int min, int max) {
      // max must exceed min, or nextInt throws. For example, random(0, 3) yields 0, 1 or 2.
      return min + generator.nextInt(max - min);
   }

   /**
    * Reads the sound pack: one byte with the entry count, then per entry a type byte (0 MIDI,
    * 1 WAV), an int length and that many bytes.
    */
   static void loadResource(String resource) throws IOException {
      InputStream stream = GameCanvas.class.getResourceAsStream(resource);
      if(stream == null) {
         throw new IOException(resource);
      }

      DataInputStream in = new DataInputStream(stream);
      // The count is one unsigned byte, so the pack holds at most 255 entries. A stream that ends
      // early throws EOFException.
      packData = new byte[in.readUnsignedByte()][];
      packTypes = new int[packData.length];

      for(int i = 0; i < packData.length; ++i) {
         packTypes[i] = in.readUnsignedByte();
         packData[i] = new byte[in.readInt()];
         in.readFully(packData[i]);
      }

      in.close();
   }

   static byte[] readSoundBytes(int slot) {
      // This records the entry's type so the caller can pick its MIME type next.
      lastResourceType = packTypes[slot];
      return packData[slot];
   }

   static String getMimeType(int type) {
      // Type 0 gives MIDI and type 1 gives WAV; any other value throws.
      return MIME_TYPES[type];
   }
}
