import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game: falling particles and a looping sprite sequence over the music of the sound pack.
 */
final class GameScreen extends GameCanvas {
   static Sprite[] sprites = new Sprite[47];
   ParticleSystem particles;
   SoundPlayer sequence;

   GameScreen(MIDlet midlet, Display display) {
      super(display);

      try {
         // Placeholder art: one sprite of eight 8x8 frames for the sequence and every particle set.
         Sprite sprite = new Sprite(Image.createImage("/sprite.png"), 8, 8, new int[][] {{0, 2, 1, 2, 2, 2, 3, 2}});
         // These slots share the one sprite; every other slot stays null.
         sprites[0] = sprites[40] = sprites[41] = sprites[42] = sprites[45] = sprites[46] = sprite;
         GameCanvas.loadResource("/sounds.bin");
         // The player is told the pack's entry count before any slot is loaded.
         SoundPlayer.initialize(packData.length);

         for(int slot = 0; slot < packData.length; ++slot) {
            SoundPlayer.loadSound("/sounds.bin", slot);
         }

         SoundPlayer.queuePlay(0, 0, 0, 100, 1);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.particles = new ParticleSystem();
      this.particles.configure(1, this.getWidth() / 2, this.getHeight() / 2, 60, 24, 2, 4);
      this.sequence = new SoundPlayer(sprites[0], 20, 20);
      this.sequence.startTrack(0, 0);
   }

   final void onShow() {
      this.running = true;
      SoundPlayer.ensureThreadRunning();
      SoundPlayer.queueResume(0);
   }

   final void onHide() {
      this.running = false;
      SoundPlayer.queuePause(0);
   }

   /**
    * Picks position k with chance weights[k] / sum of weights and returns indices[k].
    */
   static int pickWeighted(int[] weights, int[] indices) {
      int sum = 0;

      int k;
      for(k = 0; k < weights.length; ++k) {
         sum += weights[k];
      }

      int pick = GameCanvas.random(0, sum);
      // pick is below sum, so the walk stops inside the array. For example, weights {1, 2, 3} give
      // sum 6; pick 4 becomes 3, then 1, which is below 3, so k is 2. If all weights are zero, the
      // sum is 0 and random throws.
      for(k = 0; pick >= weights[k]; ++k) {
         pick -= weights[k];
      }

      return indices[k];
   }

   final void update(long elapsed) {
      this.particles.tick(elapsed);
      this.sequence.advance((int)elapsed);
   }

   final void draw(Graphics g) {
      g.setColor(0x203050);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      this.particles.draw();
      this.sequence.draw();
   }
}
