import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ParticleSystemTest {
   ParticleSystem particles = new ParticleSystem();

   @BeforeClass
   public static void start() throws Exception {
      GameTest.start();
   }

   @Test
   public void layoutZeroClampsXAndLayoutOneWrapsItByTheFullWidth() {
      this.particles.configure(1, 120, 100, 30, 1, 1, 1);
      this.particles.particleData[2] = 200;
      this.particles.particleData[3] = 100;
      this.particles.advanceAll();
      assertEquals(155, this.particles.particleData[2]);

      this.particles.setLayout(1);
      this.particles.particleData[2] = 80;
      this.particles.particleData[3] = 100;
      this.particles.advanceAll();
      assertTrue(this.particles.particleData[2] >= 149 && this.particles.particleData[2] <= 151);
   }

   @Test
   public void modeOneRisesAndModeTwoFallsAndBothRespawnInTheBand() {
      this.particles.configure(1, 120, 100, 30, 2, 1, 1);
      this.particles.mode = 1;
      this.particles.particleData[3] = 100;
      this.particles.particleData[8] = 70;
      this.particles.advanceAll();
      assertTrue(this.particles.particleData[3] >= 95 && this.particles.particleData[3] <= 96);
      assertTrue(this.particles.particleData[8] > 70 && this.particles.particleData[8] <= 100);

      this.particles.mode = 2;
      this.particles.particleData[3] = 100;
      this.particles.particleData[8] = 130;
      this.particles.advanceAll();
      assertTrue(this.particles.particleData[3] >= 104 && this.particles.particleData[3] <= 105);
      assertTrue(this.particles.particleData[8] > 70 && this.particles.particleData[8] <= 100);
   }

   @Test
   public void countdownRunBelowZeroHidesRespawnedParticles() {
      this.particles.configure(1, 120, 100, 30, 2, 1, 1);
      this.particles.timer = 30L;
      this.particles.particleData[3] = 100;
      this.particles.particleData[8] = 130;
      this.particles.tick(50L);
      assertEquals(1, this.particles.particleData[4]);
      assertEquals(0, this.particles.particleData[9]);
   }

   @Test
   public void alternatingDrawsEverySecondParticlePerFrame() throws Exception {
      this.particles.configure(1, 10, 0, 5, 2, 1, 1);
      this.particles.particleData[2] = 0;
      this.particles.particleData[3] = 0;
      this.particles.particleData[7] = 20;
      this.particles.particleData[8] = 0;
      this.particles.alternating = true;
      // Runs between the game's paints, which set the same static graphics.
      FutureTask<int[]> frames = new FutureTask<int[]>(() -> {
         Image image = Image.createImage(30, 8);
         Graphics g = image.getGraphics();
         GameCanvas.graphics = g;
         int[] drawn = new int[4];

         for(int frame = 0; frame < 2; ++frame) {
            g.setColor(0);
            g.fillRect(0, 0, 30, 8);
            this.particles.draw();
            image.getRGB(drawn, frame * 2, 1, 1, 1, 1, 1);
            image.getRGB(drawn, frame * 2 + 1, 1, 21, 1, 1, 1);
         }

         for(int i = 0; i < 4; ++i) {
            drawn[i] &= 0xffffff;
         }

         return drawn;
      });
      Display.getDisplay(GameTest.midlet).callSerially(frames);
      int[] drawn = frames.get(5L, TimeUnit.SECONDS);
      assertEquals(0, drawn[0]);
      assertTrue(drawn[1] != 0);
      assertTrue(drawn[2] != 0);
      assertEquals(0, drawn[3]);
   }

   @Test
   public void laterWeightIndicesComeUpMoreOftenAfterResetWeights() {
      this.particles.configure(1, 120, 100, 30, 1, 1, 3);
      this.particles.resetWeights();
      int[] counts = new int[3];

      for(int i = 0; i < 3000; ++i) {
         ++counts[GameScreen.pickWeighted(this.particles.weights, this.particles.indices)];
      }

      assertTrue(counts[0] < counts[1] && counts[1] < counts[2]);
   }
}
