public final class GameState {
	public static int levelWidths[] = {
		FixedMath.divFixed (23, 10),
		FixedMath.divFixed (3*10, 10),
		FixedMath.divFixed (4*10, 10)
	};
	
	static int offset = 0;
	static int baseY = 0;
	static int levelWidth = 0;
	static int level = 0;
	static int step = FixedMath.divFixed (1, 3);

	static boolean boostOn = false;
	static boolean slowOn = false;
	static boolean freezeOn = false;
	static boolean stunOn = false;
	static boolean shieldOn = false;

	static int boostTimer = 0;
	static int slowTimer = 0;
	static int freezeTimer = 0;
	static int stunTimer = 0;
	static int shieldTimer = 0;

	static int pulseCount = 0;
	
	static int rightMoveTimer = 0;
	static int leftMoveTimer = 0;
	static int flashTimer = 0;
	static int cycleIndex = 0;
	static int rightAnim = 0;
	static int leftAnim = 0;
	static int frame = 0;

	private final static int[] rightAnimFrames = {
		0, 0, 0, 1, 1, 1,
		0
	};
	
	private final static int[] cycleFrames = {
		0, 0, 0, 1, 1
	};
	
	public static void setLevel (int offset, int baseY, int level) {
		GameState.offset = offset;
		GameState.baseY = baseY;
		GameState.level = level;
		
		if (GameState.level < 0) {
			GameState.level = 0;
		}
		
		if (GameState.level > 2) {
			GameState.level = 2;
		}
		
		levelWidth = levelWidths[GameState.level];
	}
	
	public static void reset () {
		shieldOn = false;
		stunOn = false;
		freezeOn = false;
		slowOn = false;
		boostOn = false;
		
		shieldTimer = 0;
		stunTimer = 0;
		freezeTimer = 0;
		slowTimer = 0;
		boostTimer = 0;
	}
	
	public static void updateTimers () {
		if (!stunOn) {	
			if (boostOn) {
				boostTimer--;
				
				if (boostTimer == 0) {
					boostOn = false;
				}
			}	
			
			if (slowOn) {
				slowTimer--;
				
				if (slowTimer == 0) {
					slowOn = false;
				}
			}
			
			if (freezeOn) {
				freezeTimer--;
				
				if (freezeTimer == 0) {
					freezeOn = false;
				}
			}
			
			if (shieldOn) {
				shieldTimer--;

				if (shieldTimer == 0) {
					shieldOn = false;
				}
			}
		}
		
		if (stunOn & (GamePlay.state == 1)) {
			stunTimer--;
			
			if (stunTimer == 0) {
				stunOn = false;
			}
		}

		updateAnimation ();
	}
	
	private static void updateAnimation () {
		rightMoveTimer -= rightMoveTimer > 0 ? 1 : 0;
		rightAnim = (rightMoveTimer <= (rightAnimFrames.length) & (rightMoveTimer > 0)) ? rightAnimFrames[rightMoveTimer-1] : -1;
		
		leftMoveTimer -= leftMoveTimer > 0 ? 1 : 0;
		leftAnim = (leftMoveTimer <= (rightAnimFrames.length) & (leftMoveTimer > 0)) ? rightAnimFrames[leftMoveTimer-1] : -1;
		
		cycleIndex = cycleIndex == 0 ? cycleFrames.length-1 : cycleIndex - 1;
		
		flashTimer = (flashTimer > 0) ? flashTimer - 1 : flashTimer;
		frame = (flashTimer > 0 ? 2 : cycleFrames[cycleIndex]);
	}

	public static boolean moveLeft () {
		leftMoveTimer = rightAnimFrames.length + 1;
		
		offset -= step;
		
		if (offset < 0) {
			offset = 0;
			return false;
		}
		
		return true;
	}
	
	public static boolean moveRight () {
		rightMoveTimer = rightAnimFrames.length + 1;
		
		offset += step;
		
		if ((offset + levelWidth) >= FixedMath.toFixed (10)) {
			offset = FixedMath.toFixed (10) - levelWidth;
			return false;
		}
		
		return true;
	}
	
	public static void stepDown () {
		offset += levelWidth >> 1;
		--level;
		
		if (level < 0) {
			level = 0;
		}
		
		levelWidth = levelWidths[level];
		offset -= levelWidth >> 1;
		
		if (offset < 0) {
			offset = 0;
		}
		
		if ((offset + levelWidth) >= FixedMath.toFixed (10)) {
			offset = FixedMath.toFixed (10) - levelWidth;
		}
	}
	
	public static void stepUp () {
		offset += levelWidth >> 1;		
		++level;
		
		if (level > 2) {
			level = 2;
		}
		
		levelWidth = levelWidths[level];
		offset -= levelWidth >> 1;
		
		if (offset < 0) {
			offset = 0;
		}
		
		if ((offset + levelWidth) >= FixedMath.toFixed (10)) {
			offset = FixedMath.toFixed (10) - levelWidth;
		}
	}
	
	public static void activatePowerUp (int type) {
		switch (type) {
			case 0:
				boostOn = true;
				boostTimer = 10000 / GameController.processTick;
				break;
				
			case 1:
				slowOn = true;
				slowTimer = 10000 / GameController.processTick;
				break;
				
			case 2:
				freezeOn = true;
				freezeTimer = 10000 / GameController.processTick;
				break;
				
			case 3:
				stunOn = true;
				stunTimer = 10000 / GameController.processTick;
				break;
				
			case 4:
				shieldOn = true;
				shieldTimer = 10000 / GameController.processTick;
				break;
		}
	}
}
