/**
 * Plays a timed sprite sequence: each advance call counts ticks and moves to the next frame every
 * frameDelay calls, marking the animation finished when frameIndex reaches frameCount. Neither
 * constructor sets finished, so it stays true until reset is called. getFrameIndices turns the
 * current frame into three indices into GamePlay.teleportSprites, counting forward for type 5 and
 * backward for type 6, with -1 for any index outside the array.
 */
public final class Animation {
   int type;
   int x;
   int y;
   int dx;
   int dy;
   int frameCount;
   int frameIndex;
   int frameDelay;
   int tick;
   boolean finished = true;

   Animation(int itype, int ix, int iy, int length, int delay) {
      this.type = itype;
      this.x = ix;
      this.y = iy;
      this.frameCount = length;
      this.frameDelay = delay;
      this.frameIndex = 0;
      this.dx = 0;
      this.dy = 0;
      this.tick = 0;
   }

   Animation(int itype, int delta_x, int delta_y, int ix, int iy, int frames, int delay) {
      this.type = itype;
      this.x = ix;
      this.y = iy;
      this.frameCount = frames;
      this.dx = delta_x;
      this.dy = delta_y;
      this.frameIndex = 0;
      this.frameDelay = delay;
      this.tick = 0;
   }

   public final void reset() {
      this.frameIndex = 0;
      this.tick = 0;
      this.finished = false;
   }

   /**
    * Returns true only on the call where frameIndex reaches frameCount; for example, with delay 3
    * and frameCount 2 the sixth call returns true.
    */
   public final boolean advance() {
      ++this.tick;
      if (this.tick >= this.frameDelay) {
         this.tick = 0;
         ++this.frameIndex;
         if (this.frameIndex >= this.frameCount) {
            this.finished = true;
            return true;
         }
      }

      return false;
   }

   /**
    * The three indices are offset by one and two halves of the sprite array; with 8 sprites (half
    * 4) and frameIndex 5, type 5 gives {5, 1, -3}, then -3 becomes -1.
    */
   public final int[] getFrameIndices() {
      int[] ids = null;
      if (this.type == 5) {
         ids = new int[]{this.frameIndex, this.frameIndex - (GamePlay.teleportSprites.length >> 1), this.frameIndex - (GamePlay.teleportSprites.length >> 1 << 1)};
      }

      if (this.type == 6) {
         // Type 6 counts down from the last frame of sprite group 5, so the sequence plays in
         // reverse.
         int b = GamePlay.spriteFrameCounts[5] - 1;
         ids = new int[]{b - this.frameIndex, b - this.frameIndex - (GamePlay.teleportSprites.length >> 1), b - this.frameIndex - (GamePlay.teleportSprites.length >> 1 << 1)};
      }

      // Out-of-range frames are marked as not drawn
      for(int i = 0; i < ids.length; ++i) {
         if (ids[i] < 0 | ids[i] >= GamePlay.teleportSprites.length) {
            ids[i] = -1;
         }
      }

      return ids;
   }
}
