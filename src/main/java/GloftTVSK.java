/*
 * MIDlet lifecycle glue: the first start builds and initialises one shared GameScreen, every start
 * or resume calls onShow, pause calls onHide, and destroy shuts the canvas down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTVSK extends MIDlet {

   public static GameScreen engine;

   public GloftTVSK() { }

   public final void startApp() {
      if(engine == null) {
         engine = new GameScreen(this, Display.getDisplay(this));
         engine.init();
      }

      engine.onShow();
   }

   public final void pauseApp() {
      engine.onHide();
   }

   public final void destroyApp(boolean unconditional) {
      if(engine != null) {
         GameCanvas.shutdown();
      }

   }
}
