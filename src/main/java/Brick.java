/**
 * Animates a brick after a hit. hit() starts it, then each tick() counts ticks down, raising
 * cycles to one below its GamePlay frame limit, holding there for a scaled delay, then lowering
 * cycles back to zero and stopping. frameStart selects the delay and, offset by 6, the GamePlay
 * frame limit and per-frame ticks.
 */
public final class Brick {
	final static int[] baseDelays = { 
		15000,
		10000,
		5000,
		1000,
		1000,
	};

	/**
	 * Integer division converts each base delay into ticks, so any delay below processTick becomes
	 * zero.
	 */
	final static int[] scaledDelays = {
		baseDelays[0] / GameController.processTick,
		baseDelays[1] / GameController.processTick,
		baseDelays[2] / GameController.processTick,
		baseDelays[3] / GameController.processTick,
		baseDelays[4] / GameController.processTick,
	};	
		
	int frameStart = 0;

	int cycles = 0;
	int ticks = 0;
	boolean stopped = true;
	boolean rising = true;
	boolean holding = false;
	
	public Brick (int frameStart) {
		this.frameStart = frameStart;
		cycles = 0;
		stopped = true;
	}
	
	public final void tick (boolean keepRunning) {
		
		if (!stopped) {
			if (!holding) {
				if (rising) {
					ticks--;
					
					if (ticks <= 0) {
						cycles++;
						
						if (cycles == GamePlay.frameCountLimits[6 + frameStart]-1) {
							holding = true;
							rising = false;
							ticks = scaledDelays[frameStart];
						} else {
							ticks = GamePlay.animTicks[6 + frameStart];
						}
					}
					
				} else if (!keepRunning){
					ticks--;
					
					if (ticks <= 0) {
						cycles--;
						
						if (cycles == 0) {
							stopped = true;
							rising = true;
							ticks = scaledDelays[frameStart];
						} else {
							ticks = GamePlay.animTicks[6 + frameStart];
						}
					}
				}
			} else {
				ticks--;
				
				if (ticks <= 0) {
					holding = false;
					ticks = GamePlay.animTicks[6 + frameStart];
				}
			}
		}
	}
	
	public final void hit () {
		stopped = false;
		ticks = GamePlay.animTicks[6 + frameStart];
	}
}
