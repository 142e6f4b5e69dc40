public final class Ship
{
    int posX, posY, angle, trailX[], trailY[];
    boolean boostOn, shieldOn, slowOn, frozen, resetPending;
    int boostTicks, shieldTicks, slowTicks, frozenTicks;
    
    public Ship(final int posX, final int posY, final int angle)
    {
        this.posX = 0;
        this.posY = 0;
        this.angle = 0;
        this.trailX = new int[] { 0, 0, 0 };
        this.trailY = new int[] { 0, 0, 0 };
        this.boostOn = false;
        this.shieldOn = false;
        this.slowOn = false;
        this.frozen = false;
        this.resetPending = false;
        this.boostTicks = 0;
        this.shieldTicks = 0;
        this.slowTicks = 0;
        this.frozenTicks = 0;
        this.posX = posX;
        this.posY = posY;
        this.angle = angle;
    }
    
    public final void advance(final int n) {
        this.trailX[2] = this.trailX[1];
        this.trailX[1] = this.trailX[0];
        this.trailX[0] = this.posX;
        this.trailY[2] = this.trailY[1];
        this.trailY[1] = this.trailY[0];
        this.trailY[0] = this.posY;
        if (this.resetPending) {
            this.resetPending = false;
        }
        if (!this.frozen) {
            this.posX += FixedMath.mulFixed(FixedMath.cos(this.angle), n);
            this.posY += FixedMath.mulFixed(FixedMath.sin(this.angle), n);
        }
        else if (--this.frozenTicks == 0) {
            this.frozen = false;
        }
        if (!Paddle.clockOn) {
            if (this.boostOn && --this.boostTicks == 0) {
                this.boostOn = false;
            }
            if (this.shieldOn && --this.shieldTicks == 0) {
                this.shieldOn = false;
            }
            if (this.slowOn && --this.slowTicks == 0) {
                this.slowOn = false;
            }
        }
    }
    
    public final void reflectAngleX() {
        this.angle = 180 - this.angle;
        while (this.angle < 0) {
            this.angle += 360;
        }
    }
    
    public final void reflectAngleY() {
        this.angle = -this.angle;
        while (this.angle < 0) {
            this.angle += 360;
        }
    }
    
    public final void applyEffect(final int n) {
        switch (n) {
            case 0: {
                this.slowOn = (this.shieldOn = (this.boostOn = false));
                break;
            }
            case 1: {
                if (this.shieldOn) {
                    this.shieldOn = false;
                }
                if (this.slowOn) {
                    this.slowOn = false;
                }
                this.boostOn = true;
                this.boostTicks = 5000 / GameController.processTick;
                break;
            }
            case 2: {
                if (this.boostOn) {
                    this.boostOn = false;
                }
                if (this.slowOn) {
                    this.slowOn = false;
                }
                this.shieldOn = true;
                this.shieldTicks = 30000 / GameController.processTick;
                break;
            }
            case 3: {
                if (this.boostOn) {
                    this.boostOn = false;
                }
                if (this.shieldOn) {
                    this.shieldOn = false;
                }
                this.slowOn = true;
                this.slowTicks = 60000 / GameController.processTick;
                break;
            }
            case 4: {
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
