/*
 * Runs unit checks on a fresh ParticleSystem for each test, while GameTest.start keeps the game
 * running so that images and the display exist. Each test puts particles at known places by
 * writing particleData directly: x at offsets 2 and 7, y at 3 and 8. It then runs one step through
 * advanceAll, tick or draw and compares the new values or sampled pixels with expected numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ParticleSystemTest {
   ParticleSystem particles = new ParticleSystem();

   @BeforeClass
   public static void start() throws Exception {
      GameTest.start();
   }

   /**
    * Configures two particles at x 120 and y 100 in a band of 70 to 130, with one variant and
    * weightCount weights.
    */
   private int[] configure(int weightCount) {
      // Spawning places particles at random, so their positions are overwritten next to make each
      // step's result exact.
      this.particles.configure(1, 120, 100, 30, 2, 1, weightCount);
      int[] data = this.particles.particleData;
      data[2] = data[7] = 120;
      data[3] = data[8] = 100;
      return data;
   }

   private static void assertWithin(int min, int max, int value) {
      assertTrue(value + " not in " + min + ".." + max, value >= min && value <= max);
   }

   @Test
   public void layoutZeroClampsXAndLayoutOneWrapsItByTheFullWidth() {
      int[] data = this.configure(1);
      // An x of 200 lies past the right edge and must be held at 155 under layout 0.
      data[2] = 200;
      this.particles.advanceAll();
      assertEquals(155, data[2]);

      this.particles.setLayout(1);
      data[2] = 80;
      data[3] = 100;
      this.particles.advanceAll();
      // A tolerance of one either way allows for the particle's own step after wrapping.
      assertWithin(149, 151, data[2]);
   }

   @Test
   public void modeOneRisesAndModeTwoFallsAndBothRespawnInTheBand() {
      int[] data = this.configure(1);
      this.particles.mode = 1;
      // A y of 70 sits on the band's top edge, so mode 1 must respawn this particle, while the one
      // at 100 just rises by four or five.
      data[8] = 70;
      this.particles.advanceAll();
      assertWithin(95, 96, data[3]);
      assertWithin(71, 100, data[8]);

      this.particles.mode = 2;
      data[3] = 100;
      data[8] = 130;
      this.particles.advanceAll();
      assertWithin(104, 105, data[3]);
      assertWithin(71, 100, data[8]);
   }

   @Test
   public void countdownRunBelowZeroHidesRespawnedParticles() {
      int[] data = this.configure(1);
      // A timer of 30 ticked by 50 ms runs below zero. The particle that stays keeps 1 in its
      // fifth value, and the respawned one gets 0.
      this.particles.timer = 30L;
      data[8] = 130;
      this.particles.tick(50L);
      assertEquals(1, data[4]);
      assertEquals(0, data[9]);
   }

   @Test
   public void alternatingDrawsEverySecondParticlePerFrame() throws Exception {
      int[] data = this.configure(1);
      // Both particles sit at y 0, at x 0 and x 20, so the pixels sampled at (1,1) and (21,1) fall
      // inside their frames.
      data[2] = data[3] = data[8] = 0;
      data[7] = 20;
      this.particles.alternating = true;
      // Drawn between the game's paints, which set the same static graphics.
      FutureTask<int[]> frames = new FutureTask<int[]>(() -> {
         Image image = Image.createImage(30, 8);
         GameCanvas.graphics = image.getGraphics();
         int[] drawn = new int[4];

         // Each frame is cleared with the graphics' default black before drawing. drawn holds
         // frame 0's two samples, then frame 1's.
         for(int frame = 0; frame < 2; ++frame) {
            GameCanvas.graphics.fillRect(0, 0, 30, 8);
            this.particles.draw();
            image.getRGB(drawn, frame * 2, 1, 1, 1, 1, 1);
            image.getRGB(drawn, frame * 2 + 1, 1, 21, 1, 1, 1);
         }

         return drawn;
      });
      // callSerially runs the task on the display's event thread, and the task's get waits at most
      // five seconds for the pixels.
      Display.getDisplay(GameTest.midlet).callSerially(frames);
      int[] drawn = frames.get(5L, TimeUnit.SECONDS);
      // Black where a particle is skipped, the placeholder's colour where it is drawn.
      assertArrayEquals(new int[] {0xff000000, 0xffe8e8d0, 0xffe8e8d0, 0xff000000}, drawn);
   }

   @Test
   public void laterWeightIndicesComeUpMoreOftenAfterResetWeights() {
      this.configure(3);
      this.particles.resetWeights();
      int[] counts = new int[3];

      // Over 3000 picks, the rising weights set by resetWeights should make the counts rise
      // strictly from index 0 to index 2.
      for(int i = 0; i < 3000; ++i) {
         ++counts[GameScreen.pickWeighted(this.particles.weights, this.particles.indices)];
      }

      assertTrue(counts[0] < counts[1] && counts[1] < counts[2]);
   }
}
