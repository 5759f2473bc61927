import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sequence rules on the game's sprite, and queue rules on channel 1 of the game's sound player.
 */
public class SoundPlayerTest {
   SoundPlayer sequence = new SoundPlayer(GameScreen.sprites[0], 0, 0);

   @BeforeClass
   public static void start() throws Exception {
      GameTest.start();
   }

   @Test
   public void seekToReducesByWholeTrackLengths() {
      this.sequence.startTrack(0, 1);
      assertEquals(2, this.sequence.seekTo(10));
      assertEquals(4, this.sequence.seekTo(4));
   }

   @Test
   public void trackStopsOnItsLastFrameWhenItsLoopsRunOut() {
      this.sequence.startTrack(0, 2);
      this.sequence.advance(7 * 80);
      assertEquals(3, this.sequence.segmentIndex);
      assertFalse(this.sequence.isDone());
      this.sequence.advance(80);
      assertEquals(3, this.sequence.segmentIndex);
      assertTrue(this.sequence.isDone());
   }

   @Test
   public void queueDropsReplacesByPriorityAndLoops() throws Exception {
      SoundPlayer.queuePlay(1, 0, 1, 100, 0);
      Thread.sleep(300L);
      assertEquals(0, SoundPlayer.getCurrentSound(1));
      SoundPlayer.queuePlay(1, -1, 1, 100, 0);
      SoundPlayer.queuePlay(1, 1, 1, 0, 0);
      Thread.sleep(200L);
      assertEquals(0, SoundPlayer.getCurrentSound(1));
      SoundPlayer.queuePlay(1, 1, 1, 100, 1);
      Thread.sleep(200L);
      assertEquals(0, SoundPlayer.getCurrentSound(1));

      // The jingle lasts half a second; with loops 0 it is still playing well after that.
      SoundPlayer.queuePlay(1, 1, 0, 100, 0);
      Thread.sleep(1200L);
      assertEquals(1, SoundPlayer.getCurrentSound(1));
      assertTrue(SoundPlayer.isStarted(1));
      SoundPlayer.queueStop(1);
   }

   @Test
   public void finishedPlayerNoLongerBlocksANewPlay() throws Exception {
      // MicroEmulator closes a player at its end; a finished MMAPI player is prefetched (300).
      ((Player[])field("players"))[1] = (Player)Proxy.newProxyInstance(this.getClass().getClassLoader(), new Class[] {Player.class}, (proxy, method, args) -> method.getName().equals("getState")?300:null);
      ((int[])field("playerState"))[1] = 2;
      ((int[])field("loopTarget"))[1] = 0;
      ((int[])field("currentSound"))[1] = 1;
      SoundPlayer.queuePlay(1, 0, 1, 100, 9);
      Thread.sleep(300L);
      assertEquals(0, SoundPlayer.getCurrentSound(1));
      assertTrue(SoundPlayer.isStarted(1));
      SoundPlayer.queueStop(1);
   }

   @Test
   public void masterVolumeScalesTheChannelLevel() throws Exception {
      int[] level = {-1};
      ClassLoader loader = this.getClass().getClassLoader();
      Object control = Proxy.newProxyInstance(loader, new Class[] {VolumeControl.class}, (proxy, method, args) -> level[0] = (Integer)args[0]);
      Player[] players = (Player[])field("players");
      int[] volumes = (int[])field("volumes");
      Player player = players[1];
      int volume = volumes[1];
      players[1] = (Player)Proxy.newProxyInstance(loader, new Class[] {Player.class}, (proxy, method, args) -> control);
      volumes[1] = 80;
      SoundPlayer.setMasterVolume(50);
      players[1] = player;
      volumes[1] = volume;
      SoundPlayer.setMasterVolume(100);
      assertEquals(40, level[0]);
   }

   private static Object field(String name) throws Exception {
      Field field = SoundPlayer.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }
}
