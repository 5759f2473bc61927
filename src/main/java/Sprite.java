import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames are equal cells of one image, numbered row by row; each track lists pairs of frame and
 * duration in steps.
 */
final class Sprite {
   Image image;
   int frameWidth;
   int frameHeight;
   int[][] tracks;

   Sprite(Image image, int frameWidth, int frameHeight, int[][] tracks) {
      this.image = image;
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.tracks = tracks;
   }

   final int getTrackLength(int track) {
      // Each frame takes a frame and duration pair, so {0,2,1,2,2,2,3,2} has four frames.
      return this.tracks[track].length / 2;
   }

   final int getFrameDuration(int track, int index) {
      return this.tracks[track][index * 2 + 1];
   }

   final void drawAnimFrame(Graphics g, int track, int index, int x, int y, int flags, int dx, int dy) {
      this.drawFrame(g, this.tracks[track][index * 2], x, y, flags, dx, dy);
   }

   /**
    * flags is the transform that Graphics.drawRegion takes; dx and dy shift the frame.
    */
   final void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
      // For example, a 64 pixel wide image with 8 pixel frames has 8 columns, and frame 10 is at
      // column 2, row 1.
      int columns = this.image.getWidth() / this.frameWidth;
      g.drawRegion(this.image, frame % columns * this.frameWidth, frame / columns * this.frameHeight, this.frameWidth, this.frameHeight, flags, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
   }
}
