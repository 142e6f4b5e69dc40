/**
 * Holds one ball's position, heading in degrees, a three-entry trail of earlier positions and
 * timed effect flags. advance is the per-tick step: it shifts the trail, moves the ball along its
 * heading unless frozen, and counts down the effect timers. applyEffect sets those flags and turns
 * millisecond durations into tick counts using GameController.processTick.
 */
public final class Ball
{
    int posX, posY, angle, trailX[], trailY[];
    boolean ghostOn, fireOn, iceOn, frozen, resetPending;
    int ghostTicks, fireTicks, iceTicks, frozenTicks;
    
    public Ball(final int posX, final int posY, final int angle)
    {
        this.posX = 0;
        this.posY = 0;
        this.angle = 0;
        // Trail entries start at zero, so until three advances have run they hold zeros rather
        // than real past positions.
        this.trailX = new int[] { 0, 0, 0 };
        this.trailY = new int[] { 0, 0, 0 };
        this.ghostOn = false;
        this.fireOn = false;
        this.iceOn = false;
        this.frozen = false;
        this.resetPending = false;
        this.ghostTicks = 0;
        this.fireTicks = 0;
        this.iceTicks = 0;
        this.frozenTicks = 0;
        this.posX = posX;
        this.posY = posY;
        this.angle = angle;
    }
    
    public final void advance(final int n) {
        // The oldest slot is shifted first so each value moves one step back before being
        // overwritten.
        this.trailX[2] = this.trailX[1];
        this.trailX[1] = this.trailX[0];
        this.trailX[0] = this.posX;
        this.trailY[2] = this.trailY[1];
        this.trailY[1] = this.trailY[0];
        this.trailY[0] = this.posY;
        // resetPending stays set for just one advance after applyEffect(6).
        if (this.resetPending) {
            this.resetPending = false;
        }
        if (!this.frozen) {
            // The step length n is split into x and y parts by the cosine and sine of the angle.
            this.posX += FixedMath.mulFixed(FixedMath.cos(this.angle), n);
            this.posY += FixedMath.mulFixed(FixedMath.sin(this.angle), n);
        }
        else if (--this.frozenTicks == 0) {
            this.frozen = false;
        }
        // Effect timers pause while Paddle.clockOn is set; the freeze countdown above does not.
        if (!Paddle.clockOn) {
            if (this.ghostOn && --this.ghostTicks == 0) {
                this.ghostOn = false;
            }
            if (this.fireOn && --this.fireTicks == 0) {
                this.fireOn = false;
            }
            if (this.iceOn && --this.iceTicks == 0) {
                this.iceOn = false;
            }
        }
    }
    
    public final void reflectAngleX() {
        // Mirrors the horizontal direction, e.g. 30 becomes 150 and 200 becomes -20, then 340.
        this.angle = 180 - this.angle;
        while (this.angle < 0) {
            this.angle += 360;
        }
    }
    
    public final void reflectAngleY() {
        // Mirrors the vertical direction, e.g. 30 becomes -30, then 330.
        this.angle = -this.angle;
        while (this.angle < 0) {
            this.angle += 360;
        }
    }
    
    public final void applyEffect(final int n) {
        switch (n) {
            // Ghost, fire and ice exclude one another; each of cases 1 to 3 clears the other two.
            case 0: {
                this.iceOn = (this.fireOn = (this.ghostOn = false));
                break;
            }
            case 1: {
                if (this.fireOn) {
                    this.fireOn = false;
                }
                if (this.iceOn) {
                    this.iceOn = false;
                }
                this.ghostOn = true;
                // With a processTick of 20, this gives 5000 / 20 = 250 ticks.
                this.ghostTicks = 5000 / GameController.processTick;
                break;
            }
            case 2: {
                if (this.ghostOn) {
                    this.ghostOn = false;
                }
                if (this.iceOn) {
                    this.iceOn = false;
                }
                this.fireOn = true;
                this.fireTicks = 30000 / GameController.processTick;
                break;
            }
            case 3: {
                if (this.ghostOn) {
                    this.ghostOn = false;
                }
                if (this.fireOn) {
                    this.fireOn = false;
                }
                this.iceOn = true;
                this.iceTicks = 60000 / GameController.processTick;
                break;
            }
            case 4: {
                // Freezing leaves ghost, fire and ice as they are.
                this.frozen = true;
                this.frozenTicks = 1000 / GameController.processTick;
                break;
            }
            case 5: {
                this.frozen = true;
                this.frozenTicks = 5000 / GameController.processTick;
                break;
            }
            case 6: {
                this.resetPending = true;
                break;
            }
        }
    }
}
