/*
 * Serves two roles. Instances play a frame animation from a Sprite track: startTrack picks a track
 * and a loop count, advance turns elapsed ticks into frame steps, and draw renders the current
 * frame. The static side drives two audio channels through MMAPI Players. Callers enqueue play,
 * stop, pause and resume commands into a per-channel ring of seven slots, and a worker thread
 * started by initialize drains both rings every 40 ms. It creates, starts and releases players
 * from sound bytes stored by loadSound. The queue methods are synchronized because the game thread
 * writes the rings while the worker reads them.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable {
   int posX;
   int posY;
   int flags;
   Sprite sequence;
   int trackIndex;
   int frameIndex;
   public int elapsedTicks;
   /**
    * Negative loops forever; 0 stops at the end of the current pass.
    */
   private int loopsLeft;
   private boolean stopped;
   /**
    * Multiplies each frame duration from the sprite into ticks.
    */
   private static int ticksPerStep = 40;
   private static final int CHANNELS = 2;
   static int masterVolume;
   static int maxSlots;
   private static boolean initialized;
   private static byte[][] soundData;
   private static int[] soundTypes;
   private static Player[] players;
   private static int[] currentSound;
   /**
    * Priority of the sound now playing; a new play goes through only if its priority value is at
    * most this one.
    */
   private static int[] playingPriority;
   // Per channel: 0 = no player, 1 = prefetched, 2 = playing, 3 = paused
   private static int[] playerState;
   /**
    * Per-channel levels before master scaling, kept so setMasterVolume can rescale live players.
    */
   private static int[] volumes;
   private static int[] loopCounts;
   private static Thread worker;
   private static SoundPlayer workerTask;
   // Ring of 7 commands per channel, 5 ints each: type, sound, priority, volume, loops
   private static int[] commandQueue;
   /**
    * Index 0 to 6 of each channel's oldest pending command; queueCount holds how many follow.
    */
   private static int[] queueHead;
   private static int[] queueCount;

   SoundPlayer() {
      this.resetState();
   }

   SoundPlayer(Sprite sprite, int x, int y) {
      this.resetState();
      this.posX = x;
      this.posY = y;
      this.setSequence(sprite);
   }

   private void resetState() {
      this.posX = 0;
      this.posY = 0;
      this.trackIndex = -1;
      this.sequence = null;
      this.flags = 0;
      this.frameIndex = 0;
      this.elapsedTicks = 0;
      this.loopsLeft = 1;
      this.stopped = true;
   }

   private void setSequence(Sprite sprite) {
      this.sequence = sprite;
      // Track -1 leaves no track, so draw and advance do nothing until startTrack gets a real
      // track.
      this.startTrack(-1, -1);
   }

   final void startTrack(int track, int loops) {
      // Restarts only when stopped or switching tracks, so repeated calls with the running track
      // keep its position.
      if(this.stopped || track != this.trackIndex) {
         this.trackIndex = track;
         this.seekTo(0);
         // For example, loops 1 gives 0 and plays one pass, loops 3 adds two more passes, and
         // loops 0 gives -1, which loops forever.
         this.loopsLeft = loops - 1;
         this.stopped = false;
      }

   }

   final int seekTo(int frame) {
      if(this.trackIndex < 0) {
         return -1;
      } else {
         int length;
         // Subtracts the length while frame exceeds it: with length 4, frame 9 becomes 5, then 1.
         // A frame equal to the length is kept.
         for(length = this.getLength(); frame > length; frame -= length) {
            ;
         }

         this.frameIndex = frame;
         this.elapsedTicks = 0;
         return frame;
      }
   }

   final int getLength() {
      return this.trackIndex >= 0?this.sequence.getTrackLength(this.trackIndex):-1;
   }

   private int getStepDuration() {
      return this.trackIndex >= 0?this.sequence.getFrameDuration(this.trackIndex, this.frameIndex) * ticksPerStep:0;
   }

   final boolean isDone() {
      // With no track this reports done; an endless loop never does; otherwise done means stopped.
      return this.trackIndex < 0?true:(this.loopsLeft < 0?false:this.stopped);
   }

   final void draw() {
      if(this.trackIndex < 0) {
         return;
      }

      this.sequence.drawAnimFrame(GameCanvas.graphics, this.trackIndex, this.frameIndex, this.posX, this.posY, this.flags, 0, 0);
   }

   final void advance(int ticks) {
      if(!this.stopped && this.trackIndex >= 0) {
         this.elapsedTicks += ticks;

         // Carries the remainder, so one large tick can step several frames: a duration of 2 * 40
         // = 80 with 170 elapsed steps twice and leaves 10.
         for(int duration = this.getStepDuration(); this.elapsedTicks >= duration; duration = this.getStepDuration()) {
            this.elapsedTicks -= duration;
            if(this.frameIndex < this.sequence.getTrackLength(this.trackIndex) - 1) {
               ++this.frameIndex;
            } else {
               // The animation stops on its last frame, which draw keeps showing.
               if(this.loopsLeft == 0) {
                  this.stopped = true;
                  return;
               }

               if(this.loopsLeft > 0) {
                  --this.loopsLeft;
               }

               this.frameIndex = 0;
            }
         }

      }
   }

   private static int wrapIndex(int index) {
      // Folds any index into 0 to 6, so -1 becomes 6 and 9 becomes 2.
      while(true) {
         if(index >= 7) {
            index -= 7;
            continue;
         }

         while(index < 0) {
            index += 7;
         }

         return index;
      }
   }

   private static int slotIndex(int channel, int slot) {
      // Flat offset of a slot: channel 1, slot 2 gives 35 + 10 = 45.
      return channel * 7 * 5 + slot * 5;
   }

   private static synchronized int getCommand(int channel, int field) {
      return commandQueue[slotIndex(channel, queueHead[channel]) + field];
   }

   private static synchronized void addCommand(int channel, int type, int sound, int priority, int volume, int loops) {
      if(initialized) {
         int head = queueHead[channel];
         int count = queueCount[channel];
         int tail = wrapIndex(head + count);

         // Cancel pending commands of the same type that this one supersedes
         for(int i = 0; i < count; ++i) {
            // Walks the pending slots from newest to oldest.
            int pending = slotIndex(channel, wrapIndex(tail - i - 1));
            if(commandQueue[pending + 0] == type) {
               // Stop, pause and resume always cancel an earlier command of the same type. Play
               // cancels a pending play only if that play's priority value is at least the new
               // one. Cancelled slots get type 0, which the worker pops without acting.
               if(type != 3 && type != 1 || commandQueue[pending + 2] >= priority) {
                  commandQueue[pending + 0] = 0;
               }
            }
         }

         int slot = slotIndex(channel, tail);
         commandQueue[slot + 0] = type;
         commandQueue[slot + 1] = sound;
         commandQueue[slot + 2] = priority;
         commandQueue[slot + 3] = volume;
         commandQueue[slot + 4] = loops;
         ++queueCount[channel];
      }
   }

   private static void addSimpleCommand(int channel, int type) {
      addCommand(channel, type, -1, -1, -1, -1);
   }

   private static synchronized void popCommand(int channel) {
      queueHead[channel] = wrapIndex(queueHead[channel] + 1);
      --queueCount[channel];
   }

   static void initialize(int slots) throws Exception {
      players = new Player[CHANNELS];
      currentSound = new int[CHANNELS];
      playingPriority = new int[CHANNELS];
      playerState = new int[CHANNELS];
      volumes = new int[CHANNELS];
      loopCounts = new int[CHANNELS];
      // 2 channels × 7 slots × 5 fields = 70 ints.
      commandQueue = new int[CHANNELS * 7 * 5];
      queueHead = new int[CHANNELS];
      queueCount = new int[CHANNELS];

      for(int channel = 0; channel < CHANNELS; ++channel) {
         currentSound[channel] = -1;
         queueHead[channel] = 0;
         queueCount[channel] = 0;
      }

      maxSlots = slots;
      soundData = new byte[maxSlots][];
      soundTypes = new int[maxSlots];
      masterVolume = 100;
      // addCommand and loadSoundData ignore calls until this is set; it is set before the worker
      // starts, so the first poll already sees the arrays.
      initialized = true;
      workerTask = new SoundPlayer();
      worker = new Thread(workerTask);
      worker.start();
   }

   static void loadSound(String resource, int slot) throws Exception {
      loadSoundData(resource, slot, true);
   }

   private static void loadSoundData(String resource, int slot, boolean cache) throws Exception {
      if(initialized && slot >= 0) {
         GameCanvas.loadResource(resource);
         // The same slot number goes to readSoundBytes and serves as the storage index.
         byte[] data = GameCanvas.readSoundBytes(slot);
         storeSoundData(data, GameCanvas.lastResourceType, slot, cache);
      }
   }

   private static void storeSoundData(byte[] data, int type, int slot, boolean cache) throws Exception {
      if(initialized) {
         soundData[slot] = data;
         soundTypes[slot] = type;
      }
   }

   static void queuePlay(int channel, int sound, int loops, int volume, int priority) {
      // A negative sound or zero volume enqueues nothing.
      if(sound >= 0 && volume != 0) {
         addCommand(channel, 3, sound, priority, volume, loops);
      }
   }

   static final void queueStop(int channel) {
      addSimpleCommand(channel, 4);
   }

   static final void queuePause(int channel) {
      addSimpleCommand(channel, 5);
   }

   static final void queueResume(int channel) {
      addSimpleCommand(channel, 6);
   }

   private static void createPlayer(int channel) throws Exception {
      int sound = getCommand(channel, 1);
      int priority = getCommand(channel, 2);
      // Proceeds unless the channel is playing something more important: while playing priority 2,
      // a request with priority 1 goes through and one with priority 3 is ignored.
      if(playerState[channel] != 2 || playingPriority[channel] >= priority) {
         // Keeps the existing player when the same sound is already loaded.
         if(currentSound[channel] != sound || playerState[channel] == 0) {
            releasePlayer(channel);
            players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), GameCanvas.getMimeType(soundTypes[sound]));
            if(players[channel] != null) {
               players[channel].prefetch();
               playerState[channel] = 1;
               currentSound[channel] = sound;
            }
         }
      }
   }

   private static void startPlayer(int channel) throws Exception {
      createPlayer(channel);
      // If createPlayer was skipped, or the same sound is still playing (state 2), nothing
      // restarts.
      if(playerState[channel] == 1 && players[channel] != null) {
         int sound = getCommand(channel, 1);
         int priority = getCommand(channel, 2);
         int loops = getCommand(channel, 4);
         // Applied as volume * masterVolume / 100; volume 80 with master 50 gives level 40.
         int volume = getCommand(channel, 3);
         // Loops 0 maps to the MMAPI value -1, which repeats endlessly.
         if(loops == 0) {
            players[channel].setLoopCount(-1);
         } else {
            players[channel].setLoopCount(loops);
         }

         ((VolumeControl)players[channel].getControl("VolumeControl")).setLevel(volume * masterVolume * 100 / 10000);
         // Rewinds, so a reused prefetched player starts from the beginning.
         players[channel].setMediaTime(0L);
         players[channel].start();
         playerState[channel] = 2;
         volumes[channel] = volume;
         loopCounts[channel] = loops;
         playingPriority[channel] = priority;
         currentSound[channel] = sound;
      }
   }

   static void setMasterVolume(int volume) throws Exception {
      if(initialized) {
         masterVolume = volume;
         int channel = 0;

         try {
            // masterVolume is already stored, but an exception skips the remaining channels.
            for(; channel < CHANNELS; ++channel) {
               if(players[channel] != null) {
                  ((VolumeControl)players[channel].getControl("VolumeControl")).setLevel(volumes[channel] * masterVolume * 100 / 10000);
               }
            }
         } catch (Exception e) {
            return;
         }

      }
   }

   private static void stopPlayer(int channel) throws Exception {
      if(players[channel] != null) {
         players[channel].stop();
         // Back to prefetched, so a later play of the same sound reuses this player.
         playerState[channel] = 1;
      }
   }

   private static void pausePlayer(int channel) throws Exception {
      // Only a playing channel can pause and only a paused one can resume; other states are
      // ignored.
      if(playerState[channel] == 2) {
         if(players[channel] != null) {
            players[channel].stop();
            playerState[channel] = 3;
         }
      }
   }

   private static void resumePlayer(int channel) throws Exception {
      if(playerState[channel] == 3) {
         if(players[channel] != null) {
            players[channel].start();
            playerState[channel] = 2;
         }
      }
   }

   static void ensureThreadRunning() {
      if(worker != null && !worker.isAlive()) {
         worker.start();
      }

   }

   private static void processQueue() {
      if(initialized) {
         for(int channel = 0; channel < CHANNELS; ++channel) {
            // Demotes players that have finished on their own, so a later play of the same sound
            // restarts instead of being treated as still playing.
            if(queueCount[channel] > 0 && playerState[channel] == 2) {
               boolean started;
               try {
                  started = isStarted(channel);
               } catch (Exception e) {
                  started = false;
               }

               if(!started) {
                  playerState[channel] = 1;
               }
            }

            while(queueCount[channel] > 0) {
               try {
                  // Type 0 (cancelled) matches no case.
                  switch(getCommand(channel, 0)) {
                  case 1:
                     createPlayer(channel);
                     break;
                  case 2:
                     releasePlayer(channel);
                     break;
                  case 3:
                     startPlayer(channel);
                     break;
                  case 4:
                     stopPlayer(channel);
                     break;
                  case 5:
                     pausePlayer(channel);
                     break;
                  case 6:
                     resumePlayer(channel);
                  }
               } catch (Exception e) {
                  ;
               }

               // Pops even after an exception, so a failing command cannot block the channel.
               popCommand(channel);
            }
         }

      }
   }

   public final void run() {
      // Polls as long as worker is non-null.
      while(worker != null) {
         processQueue();

         try {
            Thread.sleep(40L);
         } catch (Exception e) {
            ;
         }
      }

   }

   protected static boolean isStarted(int channel) throws Exception {
      if(!initialized) {
         return false;
      } else if(players[channel] == null) {
         return false;
      } else {
         return players[channel].getState() == Player.STARTED;
      }
   }

   private static void releasePlayer(int channel) throws Exception {
      if(initialized) {
         if(players[channel] != null) {
            players[channel].stop();
            players[channel].deallocate();
            players[channel].close();
            players[channel] = null;
            // Requests a collection so the closed player's memory can be reclaimed before another
            // is created.
            System.gc();
         }

         playerState[channel] = 0;
      }
   }

   static int getCurrentSound(int channel) {
      if(!initialized) {
         return -1;
      } else {
         return currentSound != null?currentSound[channel]:-1;
      }
   }

   static long getMediaTime(int channel) {
      long mediaTime;
      if(!initialized) {
         mediaTime = -1L;
      } else {
         try {
            // A missing player raises an exception here, which yields -1.
            mediaTime = players[channel].getMediaTime();
         } catch (Exception e) {
            mediaTime = -1L;
         }
      }

      return mediaTime;
   }
}
