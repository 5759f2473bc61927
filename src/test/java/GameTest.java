import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's Headless host and checks each job through it.
 */
public class GameTest {
   static GloftTVSK midlet;

   @BeforeClass
   public static void start() throws Exception {
      if(GloftTVSK.engine == null) {
         Headless.main(new String[] {"--usesystemclassloader", "GloftTVSK"});
         // The music takes a moment to start; the queue holds only seven commands meanwhile.
         for(int wait = 0; wait < 50 && !SoundPlayer.isStarted(0); ++wait) {
            Thread.sleep(100L);
         }
      }

      midlet = (GloftTVSK)MIDletBridge.getCurrentMIDlet();
   }

   @AfterClass
   public static void destroyEndsLoopAndMusic() throws Exception {
      Thread loop = GameCanvas.loop;
      midlet.destroyApp(true);
      loop.join(1000L);
      assertFalse(loop.isAlive());
      Thread.sleep(200L);
      assertFalse(SoundPlayer.isStarted(0));
   }

   @Test
   public void engineShowsUpdatesAndPausesWithTheApp() throws Exception {
      GameScreen engine = GloftTVSK.engine;
      assertNotNull(engine);
      assertSame(engine, Display.getDisplay(midlet).getCurrent());
      int[] before = engine.particles.particleData.clone();
      Thread.sleep(200L);
      assertFalse(Arrays.equals(before, engine.particles.particleData));

      midlet.pauseApp();
      Thread.sleep(100L);
      before = engine.particles.particleData.clone();
      Thread.sleep(200L);
      assertTrue(Arrays.equals(before, engine.particles.particleData));

      midlet.startApp();
      assertSame(engine, GloftTVSK.engine);
      Thread.sleep(200L);
      assertFalse(Arrays.equals(before, engine.particles.particleData));
   }

   @Test
   public void musicPlaysPausesAndResumes() throws Exception {
      assertTrue(SoundPlayer.isStarted(0));
      assertEquals(0, SoundPlayer.getCurrentSound(0));
      assertTrue(SoundPlayer.getMediaTime2(0) > 0L);

      midlet.pauseApp();
      Thread.sleep(200L);
      assertFalse(SoundPlayer.isStarted(0));
      midlet.startApp();
      Thread.sleep(200L);
      assertTrue(SoundPlayer.isStarted(0));

      try {
         SoundPlayer.loadSound("/missing.bin", 0);
         fail();
      } catch (IOException e) {
         ;
      }
   }

   @Test
   public void particlesFallAndRespawnWithinTheirBand() {
      midlet.pauseApp();
      ParticleSystem particles = GloftTVSK.engine.particles;
      boolean respawned = false;

      for(int frame = 0; frame < 100; ++frame) {
         int[] before = particles.particleData.clone();
         GloftTVSK.engine.update(40L);

         for(int i = 0; i < particles.count; ++i) {
            int x = particles.particleData[i * 5 + 2];
            int y = particles.particleData[i * 5 + 3];
            assertTrue(x >= particles.center - 35 && x <= particles.center + 35);
            assertTrue(y > particles.baseLine - particles.spread && y <= particles.baseLine + particles.spread);
            assertNotSame(before[i * 5 + 3], y);
            respawned |= y < before[i * 5 + 3];
         }
      }

      assertTrue(respawned);
      midlet.startApp();
   }

   @Test
   public void sequenceStepsAndWraps() {
      midlet.pauseApp();
      SoundPlayer sequence = GloftTVSK.engine.sequence;
      int frame = sequence.segmentIndex;

      for(int step = 0; step < 2 * sequence.getLength(); ++step) {
         GloftTVSK.engine.update(80L);
         frame = (frame + 1) % sequence.getLength();
         assertEquals(frame, sequence.segmentIndex);
      }

      assertFalse(sequence.isDone());
      midlet.startApp();
   }
}
