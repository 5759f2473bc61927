import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sequence rules on the game's sprite, and queue rules on channel 1 of the game's sound player.
 */
public class SoundPlayerTest {
   /**
    * This is its own sequence at 0, 0 on the shared sprite, so it does not change the game's
    * sequence.
    */
   SoundPlayer sequence = new SoundPlayer(GameScreen.sprites[0], 0, 0);

   @BeforeClass
   public static void start() throws Exception {
      GameTest.start();
   }

   @Test
   public void seekToReducesByWholeTrackLengths() {
      this.sequence.startTrack(0, 1);
      // The track has four frames, so 10 drops by two track lengths to 2, while 4 is kept as it
      // is.
      assertEquals(2, this.sequence.seekTo(10));
      assertEquals(4, this.sequence.seekTo(4));
   }

   @Test
   public void trackStopsOnItsLastFrameWhenItsLoopsRunOut() {
      this.sequence.startTrack(0, 2);
      // Two loops of four frames last eight frame times. After seven, the last frame shows but the
      // track is not done.
      this.sequence.advance(7 * 80);
      assertEquals(3, this.sequence.frameIndex);
      assertFalse(this.sequence.isDone());
      this.sequence.advance(80);
      assertEquals(3, this.sequence.frameIndex);
      assertTrue(this.sequence.isDone());
   }

   /**
    * Sound 0 is the music, sound 1 the jingle, which lasts half a second.
    */
   @Test
   public void queueDropsReplacesByPriorityAndLoops() throws Exception {
      play(0, 1, 100, 0, 0);
      SoundPlayer.queuePlay(1, -1, 1, 100, 0);
      play(1, 1, 0, 0, 0);
      play(1, 1, 100, 1, 0);
      play(1, 0, 100, 0, 1);
      // After twice the jingle's length the channel still plays, so loops 0 keeps it repeating.
      Thread.sleep(1000L);
      assertTrue(SoundPlayer.isStarted(1));
      SoundPlayer.queueStop(1);
   }

   @Test
   public void finishedPlayerNoLongerBlocksANewPlay() throws Exception {
      // MicroEmulator closes a player at its end; a finished MMAPI player is prefetched.
      ((Player[])field("players"))[1] = fake(Player.class, (proxy, method, args) -> method.getName().equals("getState")?Player.PREFETCHED:null);
      ((int[])field("playerState"))[1] = 2;
      ((int[])field("playingPriority"))[1] = 0;
      ((int[])field("currentSound"))[1] = 1;
      play(0, 1, 100, 9, 0);
      assertTrue(SoundPlayer.isStarted(1));
      SoundPlayer.queueStop(1);
   }

   @Test
   public void masterVolumeScalesTheChannelLevel() throws Exception {
      int[] level = {-1};
      // The fake records the level passed to it.
      Object control = fake(VolumeControl.class, (proxy, method, args) -> level[0] = (Integer)args[0]);
      Player[] players = (Player[])field("players");
      int[] volumes = (int[])field("volumes");
      Player player = players[1];
      int volume = volumes[1];
      // Every method of this fake returns the control, including getControl.
      players[1] = fake(Player.class, (proxy, method, args) -> control);
      volumes[1] = 80;
      SoundPlayer.setMasterVolume(50);
      // The real player and volume are restored before the assert, so a failure leaves the channel
      // unchanged for other tests.
      players[1] = player;
      volumes[1] = volume;
      SoundPlayer.setMasterVolume(100);
      // A channel level of 80 at master 50 gives 80 × 50 / 100 = 40.
      assertEquals(40, level[0]);
   }

   /**
    * Queues a play on channel 1, lets the worker take it and checks which sound the channel holds.
    */
   private static void play(int sound, int loops, int volume, int priority, int expected) throws Exception {
      SoundPlayer.queuePlay(1, sound, loops, volume, priority);
      // Long enough for the worker to take the request; opening a new player may take longer.
      for(int wait = 0; wait < 30 && (wait < 3 || SoundPlayer.getCurrentSound(1) != expected); ++wait) {
         Thread.sleep(100L);
      }

      assertEquals(expected, SoundPlayer.getCurrentSound(1));
   }

   private static Object field(String name) throws Exception {
      Field field = SoundPlayer.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
   }

   @SuppressWarnings("unchecked")
   private static <T> T fake(Class<T> type, InvocationHandler handler) {
      return (T)Proxy.newProxyInstance(SoundPlayerTest.class.getClassLoader(), new Class[] {type}, handler);
   }
}
