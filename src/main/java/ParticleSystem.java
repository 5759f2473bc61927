/**
 * Simulates a field of drifting sprites that fall or rise. configure must run first: it allocates
 * a flat array of five ints per particle (variant, frame column, x, y, visible flag) and scatters
 * every particle. tick or advanceAll then moves each particle sideways and vertically, clamping or
 * wrapping x by layout and respawning any particle that passes spread beyond baseLine. draw
 * renders visible particles from one of five sprite sets. The weights array goes to
 * GameScreen.pickWeighted on every step to choose each particle's frame column.
 */
public final class ParticleSystem {
   /**
    * Five ints per particle: variant, frame column, x, y, visible flag (1 draws, 0 hides).
    */
   int[] particleData;
   int spriteSet;
   int count;
   int spread;
   int center;
   int baseLine;
   int variantCount;
   int weightCount;
   /**
    * Selection weights for frame columns, parallel to indices; configure sets all to 40 and
    * resetWeights makes them rise with the index.
    */
   int[] weights;
   int[] indices;
   /**
    * When true, draw renders only odd or only even particles on each call, chosen by phase, so
    * each particle is drawn every other frame.
    */
   public boolean alternating;
   public int phase;
   int spreadRange;
   int minStep;
   int maxStep;
   int turnSteps;
   /**
    * 1 moves particles upward, 2 downward, 3 downward with leftward drift.
    */
   int mode;
   /**
    * 0 clamps x to center plus or minus spreadRange, 1 wraps x between minLimit and maxLimit.
    */
   int layout;
   int minLimit;
   int maxLimit;
   /**
    * Countdown in elapsed units; -1 disables it.
    */
   long timer;

   public ParticleSystem() {
      this.spreadRange = 35;
      this.minStep = 4;
      this.maxStep = 6;
      this.turnSteps = 4;
      this.mode = 2;
      this.timer = -1L;
   }

   public final void configure(int spriteSet, int center, int baseLine, int spread, int count, int variantCount, int weightCount) {
      this.spriteSet = spriteSet;
      this.count = count;
      this.variantCount = variantCount;
      this.weightCount = weightCount;
      this.weights = new int[this.weightCount];
      this.indices = new int[this.weightCount];

      int i;
      for(i = 0; i < this.weightCount; ++i) {
         this.weights[i] = 40;
         this.indices[i] = i;
      }

      this.particleData = new int[this.count * 5];
      this.spread = spread;
      this.center = center;
      this.baseLine = baseLine;

      for(i = 0; i < this.count; ++i) {
         this.resetParticle(i);
      }

      this.alternating = false;
      this.phase = 0;
      // In layout 1 the wrap bounds equal the clamp bounds of layout 0.
      this.minLimit = this.center - this.spreadRange;
      this.maxLimit = this.center + this.spreadRange;
      this.layout = 0;
   }

   public final void setLayout(int layout) {
      this.layout = layout;

      for(int i = 0; i < this.count; ++i) {
         this.resetParticle(i);
      }

   }

   private void resetParticle(int particle) {
      int offset = particle * 5;
      this.particleData[offset++] = GameCanvas.random(0, this.variantCount);
      this.particleData[offset++] = GameCanvas.random(0, this.weightCount);
      switch(this.layout) {
      case 0:
         this.particleData[offset++] = GameCanvas.random(this.center - this.spreadRange, this.center + this.spreadRange);
         break;
      case 1:
         this.particleData[offset++] = GameCanvas.random(this.minLimit, this.maxLimit);
      }

      // Respawns at or above baseLine, up to spread above it, so falling particles enter from
      // above.
      this.particleData[offset++] = -GameCanvas.random(0, this.spread) + this.baseLine;
      // Hidden only while the timer is negative but not the -1 sentinel; with the default -1 every
      // respawn is visible.
      this.particleData[offset] = this.timer < 0L && this.timer != -1L?0:1;
   }

   private void updateParticle(int particle, int dx, int dy, int weightIndex) {
      // Starts at field 1, skipping the variant, so the writes hit frame column, then x, then y.
      int offset = particle * 5 + 1;
      this.particleData[offset++] = weightIndex;
      this.particleData[offset] += dx;
      switch(this.layout) {
      case 0:
         if(this.particleData[offset] < this.center - this.spreadRange) {
            this.particleData[offset] = this.center - this.spreadRange;
         } else if(this.particleData[offset] > this.center + this.spreadRange) {
            this.particleData[offset] = this.center + this.spreadRange;
         }
         break;
      case 1:
         // Wrap around horizontally within the limits
         if(this.particleData[offset] < this.minLimit) {
            // For example, with minLimit 5 and maxLimit 75, x = 3 becomes 73 and x = 77 becomes 7.
            this.particleData[offset] += this.maxLimit - this.minLimit;
         } else if(this.particleData[offset] > this.maxLimit) {
            this.particleData[offset] += this.minLimit - this.maxLimit;
         }
      }

      ++offset;
      this.particleData[offset] += dy;
      // Mode 1 has negated dy, so it respawns above baseLine minus spread; modes 2 and 3 respawn
      // below baseLine plus spread.
      if(this.mode == 1) {
         if(this.particleData[offset] < this.baseLine - this.spread) {
            this.resetParticle(particle);
         }
      } else if(this.mode == 2 || this.mode == 3) {
         if(this.particleData[offset] > this.baseLine + this.spread) {
            this.resetParticle(particle);
         }
      }

   }

   public final void tick(long elapsed) {
      if(this.timer != -1L) {
         this.timer -= elapsed;
      }

      this.advanceAll();
   }

   public final void advanceAll() {
      for(int i = 0; i < this.count; ++i) {
         // With turnSteps 4 (half is 2): in mode 3 dx is -turn; otherwise turn 1 gives -1, turn 3
         // gives +1, turn 2 gives 0, and turn 0 gives -1.
         int turn = GameCanvas.random(0, this.turnSteps);
         int dx;
         if(this.mode == 3) {
            dx = -turn;
         } else if(turn % 2 != 0) {
            dx = turn - (this.turnSteps >> 1);
         } else if(turn != this.turnSteps >> 1 && turn != (this.turnSteps >> 1) - 1) {
            dx = turn - ((this.turnSteps >> 1) - 1);
         } else {
            dx = 0;
         }

         int weightIndex = GameScreen.pickWeighted(this.weights, this.indices);
         // With defaults minStep 4 and maxStep 6, this is random(0, 2) plus 4; mode 1 then negates
         // it so particles rise.
         int dy = GameCanvas.random(0, this.maxStep - this.minStep) + this.minStep;
         if(this.mode == 1) {
            dy = -dy;
         }

         this.updateParticle(i, dx, dy, weightIndex);
      }

   }

   public final void draw() {
      // Flips every call, so the alternating filter picks odd and even particles in turn.
      this.phase = 1 - this.phase;

      for(int i = 0; i < this.count; ++i) {
         if(!this.alternating || (i & 1) == this.phase) {
            int offset = i * 5;
            int variant = this.particleData[offset++];
            int weightIndex = this.particleData[offset++];
            int x = this.particleData[offset++];
            int y = this.particleData[offset++];
            if(this.particleData[offset] == 1) {
               if(this.spriteSet == 1) {
                  // The frame is variant * weightCount + weightIndex; for example, variant 2 with
                  // weightCount 3 and column 1 draws frame 7. A spriteSet outside 1 to 5 draws
                  // nothing.
                  GameScreen.sprites[40].drawFrame(GameCanvas.graphics, variant * this.weightCount + weightIndex, x, y, 0, 0, 0);
               } else if(this.spriteSet == 2) {
                  GameScreen.sprites[41].drawFrame(GameCanvas.graphics, variant * this.weightCount + weightIndex, x, y, 0, 0, 0);
               } else if(this.spriteSet == 3) {
                  GameScreen.sprites[42].drawFrame(GameCanvas.graphics, variant * this.weightCount + weightIndex, x, y, 0, 0, 0);
               } else if(this.spriteSet == 4) {
                  GameScreen.sprites[45].drawFrame(GameCanvas.graphics, variant * this.weightCount + weightIndex, x, y, 0, 0, 0);
               } else if(this.spriteSet == 5) {
                  GameScreen.sprites[46].drawFrame(GameCanvas.graphics, variant * this.weightCount + weightIndex, x, y, 0, 0, 0);
               }
            }
         }
      }

   }

   public final void resetWeights() {
      for(int i = 0; i < this.weightCount; ++i) {
         // Gives 40, 80, 120, ... so later frame columns weigh more than with the uniform 40 from
         // configure.
         this.weights[i] = 40 * (i + 1);
      }

   }

   public final void randomizeY() {
      for(int i = 0; i < this.count; ++i) {
         // Unlike resetParticle, this scatters y at or below baseLine, within spread.
         this.particleData[i * 5 + 3] = GameCanvas.random(this.baseLine, this.baseLine + this.spread);
      }

   }
}
