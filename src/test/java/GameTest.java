/*
 * Starts the game once in the emulator and shares that single running instance with every test
 * class that calls start. The tests check the game through the MIDlet's own lifecycle calls,
 * pauseApp and startApp, and through direct calls to the engine's update. Particle state is read
 * from particleData, where each particle takes five ints and the one at offset 3 changes as the
 * particle moves. After all tests have run, destroyApp must end both the loop thread and the music
 * on channel 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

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
      // The check on engine lets other test classes call start again without launching a second
      // game.
      if(GloftTVSK.engine == null) {
         Headless.main(new String[] {"--usesystemclassloader", "GloftTVSK"});
         // The music takes a moment to start; the queue holds only seven commands meanwhile.
         for(int wait = 0; wait < 50 && !SoundPlayer.isStarted(0); ++wait) {
            Thread.sleep(100L);
         }
      }

      // Fetched on every call, so midlet is set even when the game was already running.
      midlet = (GloftTVSK)MIDletBridge.getCurrentMIDlet();
   }

   @AfterClass
   public static void destroyEndsLoopAndMusic() throws Exception {
      // The thread is kept before destroyApp because the field may be cleared. The run loop ends
      // once loop no longer refers to its own thread.
      Thread loop = GameCanvas.loop;
      midlet.destroyApp(true);
      loop.join(1000L);
      assertFalse(loop.isAlive());
      // This gives the sound worker time to carry out the stop queued at shutdown before channel 0
      // is checked.
      Thread.sleep(200L);
      assertFalse(SoundPlayer.isStarted(0));
   }

   @Test
   public void engineShowsUpdatesAndPausesWithTheApp() throws Exception {
      GameScreen engine = GloftTVSK.engine;
      assertSame(engine, Display.getDisplay(midlet).getCurrent());
      int[] before = engine.particles.particleData.clone();
      // 200 ms covers about five 40 ms passes of the loop, so a running game must have moved the
      // first particle.
      Thread.sleep(200L);
      assertNotEquals(before[3], engine.particles.particleData[3]);

      midlet.pauseApp();
      // This lets any update already in progress finish before the snapshot, so the later equality
      // check sees only what happens while paused.
      Thread.sleep(100L);
      before = engine.particles.particleData.clone();
      Thread.sleep(200L);
      assertArrayEquals(before, engine.particles.particleData);

      // Resuming must reuse the same engine and not build a new one.
      midlet.startApp();
      assertSame(engine, GloftTVSK.engine);
      Thread.sleep(200L);
      assertNotEquals(before[3], engine.particles.particleData[3]);
   }

   /**
    * Ends with a sound pack name that isn't in the resources, which fails.
    */
   @Test(expected = IOException.class)
   public void musicPlaysPausesAndResumes() throws Exception {
      // Gives the worker time to run a resume that another test has just queued.
      Thread.sleep(100L);
      assertTrue(SoundPlayer.isStarted(0));
      assertEquals(0, SoundPlayer.getCurrentSound(0));
      assertTrue(SoundPlayer.getMediaTime(0) > 0L);
      midlet.pauseApp();
      Thread.sleep(200L);
      assertFalse(SoundPlayer.isStarted(0));
      midlet.startApp();
      Thread.sleep(200L);
      assertTrue(SoundPlayer.isStarted(0));
      SoundPlayer.loadSound("/missing.bin", 0);
   }

   /**
    * Drives the paused game's own update, so that no frame is seen half done.
    */
   @Test
   public void particlesFallAndRespawnWithinTheirBand() {
      midlet.pauseApp();
      ParticleSystem particles = GloftTVSK.engine.particles;
      boolean respawned = false;

      // Each of the 100 updates of 40 ms must move every particle, so a run without any respawn
      // would fail at the end.
      for(int step = 0; step < 100; ++step) {
         int[] before = particles.particleData.clone();
         GloftTVSK.engine.update(40L);

         for(int i = 3; i < particles.particleData.length; i += 5) {
            int y = particles.particleData[i];
            // i - 1 is the particle's x, which has to stay within 35 of the center.
            assertTrue(Math.abs(particles.particleData[i - 1] - particles.center) <= 35);
            assertTrue(y > particles.baseLine - particles.spread && y <= particles.baseLine + particles.spread);
            assertNotEquals(before[i], y);
            // A y that goes down marks a particle that wrapped back into its band.
            respawned |= y < before[i];
         }
      }

      assertTrue(respawned);
      midlet.startApp();
   }

   @Test
   public void sequenceStepsAndWraps() {
      midlet.pauseApp();
      SoundPlayer sequence = GloftTVSK.engine.sequence;
      int frame = sequence.frameIndex;

      // Two full passes, for example 8 updates on a 4-frame track, check that the index wraps from
      // the last frame to 0 both times.
      for(int step = 0; step < 2 * sequence.getLength(); ++step) {
         // A frame lasts 80 ticks.
         GloftTVSK.engine.update(80L);
         frame = (frame + 1) % sequence.getLength();
         assertEquals(frame, sequence.frameIndex);
      }

      midlet.startApp();
   }
}
