/**
 * Moves a particle launched at an angle and speed through FixedMath units, bouncing it off the
 * sides at 0 and 10 and adding 1/64 to dy on each step until dy reaches 1/2. step returns true
 * once the particle is below GamePlay.paddleBottomY.
 */
public final class Particle {
   int x = 0;
   int y = 0;
   int dx = 0;
   int dy = 0;
   int type = 0;
   static final int marginX = FixedMath.toFixed(1);
   static final int marginY = FixedMath.divFixed(1, 2);

   public Particle(int ix, int iy, int angle, int speed, int itype) {
      this.x = ix;
      this.y = iy;
      this.type = itype;
      this.dx = FixedMath.mulFixed(FixedMath.cos(angle), speed / 2);
      this.dy = FixedMath.mulFixed(FixedMath.sin(angle), speed / 2);
   }

   public final boolean step() {
      this.x += this.dx;
      this.y += this.dy;
      if (this.x - marginX < 0 && this.dx < 0) {
         this.dx = -this.dx;
         // Adding twice the reversed speed reflects the overshoot back inside the wall.
         this.x += this.dx << 1;
      }

      if (this.x + marginX >= FixedMath.toFixed(10) && this.dx > 0) {
         this.dx = -this.dx;
         this.x += this.dx << 1;
      }

      if (this.dy < FixedMath.divFixed(1, 2)) {
         this.dy += FixedMath.divFixed(1, 64);
      }

      return FixedMath.toInt(this.y + marginY) > GamePlay.paddleBottomY;
   }
}
