/**
 * Keeps the player's paddle as static state shared by all callers: position, width step, timed
 * power-up flags and animation counters. The moves shift playerX by moveStep within 0 to
 * FixedMath.toFixed(10), shrink and enlarge change the width step around the centre,
 * activatePowerUp starts a timed effect, and tick counts the timers down and then advances the
 * animation.
 */
public final class Paddle {
	/**
	 * Indexed by paddleIndex; every shown writer clamps the index to 0..2 before reading, so the
	 * array must keep three entries.
	 */
	public static int widths[] = {
		FixedMath.divFixed (23, 10),
		FixedMath.divFixed (3*10, 10),
		FixedMath.divFixed (4*10, 10)
	};
	
	static int playerX = 0;
	static int playerY = 0;
	static int width = 0;
	static int paddleIndex = 0;
	static int moveStep = FixedMath.divFixed (1, 3);

	static boolean glueOn = false;
	static boolean autoOn = false;
	static boolean netOn = false;
	static boolean clockOn = false;
	static boolean radioOn = false;

	static int glueTimer = 0;
	static int autoTimer = 0;
	static int netTimer = 0;
	static int clockTimer = 0;
	static int radioTimer = 0;

	static int moveDir = 0;
	
	static int rightMoveTimer = 0;
	static int leftMoveTimer = 0;
	static int flashTimer = 0;
	static int cycleIndex = 0;
	static int rightAnim = 0;
	static int leftAnim = 0;
	static int frame = 0;

	private final static int[] moveAnimFrames = {
		0, 0, 0, 1, 1, 1,
		0
	};
	
	private final static int[] cycleFrames = {
		0, 0, 0, 1, 1
	};
	
	public static void setPosition (int playerX, int playerY, int paddleIndex) {
		Paddle.playerX = playerX;
		Paddle.playerY = playerY;
		Paddle.paddleIndex = paddleIndex;
		
		if (Paddle.paddleIndex < 0) {
			Paddle.paddleIndex = 0;
		}
		
		if (Paddle.paddleIndex > 2) {
			Paddle.paddleIndex = 2;
		}
		
		width = widths[Paddle.paddleIndex];
	}
	
	public static void reset () {
		radioOn = false;
		clockOn = false;
		netOn = false;
		autoOn = false;
		glueOn = false;
		
		radioTimer = 0;
		clockTimer = 0;
		netTimer = 0;
		autoTimer = 0;
		glueTimer = 0;
	}
	
	public static void tick () {
		// While the clock is on, the other four timers are held; the clock itself only runs down
		// while GamePlay.state is 1.
		if (!clockOn) {	
			if (glueOn) {
				glueTimer--;
				
				if (glueTimer == 0) {
					glueOn = false;
				}
			}	
			
			if (autoOn) {
				autoTimer--;
				
				if (autoTimer == 0) {
					autoOn = false;
				}
			}
			
			if (netOn) {
				netTimer--;
				
				if (netTimer == 0) {
					netOn = false;
				}
			}
			
			if (radioOn) {
				radioTimer--;

				if (radioTimer == 0) {
					radioOn = false;
				}
			}
		}
		
		if (clockOn & (GamePlay.state == 1)) {
			clockTimer--;
			
			if (clockTimer == 0) {
				clockOn = false;
			}
		}

		updateAnimation ();
	}
	
	private static void updateAnimation () {
		rightMoveTimer -= rightMoveTimer > 0 ? 1 : 0;
		// moveLeft and moveRight set the timer to 8; the ticks after it give timer 7 down to 1,
		// read as frames 0, 1, 1, 1, 0, 0, 0, then -1 once the timer reaches 0.
		rightAnim = (rightMoveTimer <= (moveAnimFrames.length) & (rightMoveTimer > 0)) ? moveAnimFrames[rightMoveTimer-1] : -1;
		
		leftMoveTimer -= leftMoveTimer > 0 ? 1 : 0;
		leftAnim = (leftMoveTimer <= (moveAnimFrames.length) & (leftMoveTimer > 0)) ? moveAnimFrames[leftMoveTimer-1] : -1;
		
		// cycleIndex runs 4, 3, 2, 1, 0 and wraps, showing frames 1, 1, 0, 0, 0; a positive
		// flashTimer overrides it with frame 2.
		cycleIndex = cycleIndex == 0 ? cycleFrames.length-1 : cycleIndex - 1;
		
		flashTimer = (flashTimer > 0) ? flashTimer - 1 : flashTimer;
		frame = (flashTimer > 0 ? 2 : cycleFrames[cycleIndex]);
	}

	public static boolean moveLeft () {
		leftMoveTimer = moveAnimFrames.length + 1;
		
		playerX -= moveStep;
		
		if (playerX < 0) {
			playerX = 0;
			return false;
		}
		
		return true;
	}
	
	public static boolean moveRight () {
		rightMoveTimer = moveAnimFrames.length + 1;
		
		playerX += moveStep;
		
		// Uses >=, so landing exactly flush with the right edge also counts as blocked and returns
		// false.
		if ((playerX + width) >= FixedMath.toFixed (10)) {
			playerX = FixedMath.toFixed (10) - width;
			return false;
		}
		
		return true;
	}
	
	public static void shrink () {
		// Adds half the old width, then subtracts half the new: going from width 30 to 23 moves
		// playerX right by 15 - 11 = 4, keeping the centre, before the edge clamps.
		playerX += width >> 1;
		--paddleIndex;
		
		if (paddleIndex < 0) {
			paddleIndex = 0;
		}
		
		width = widths[paddleIndex];
		playerX -= width >> 1;
		
		if (playerX < 0) {
			playerX = 0;
		}
		
		if ((playerX + width) >= FixedMath.toFixed (10)) {
			playerX = FixedMath.toFixed (10) - width;
		}
	}
	
	public static void enlarge () {
		playerX += width >> 1;		
		++paddleIndex;
		
		if (paddleIndex > 2) {
			paddleIndex = 2;
		}
		
		width = widths[paddleIndex];
		playerX -= width >> 1;
		
		if (playerX < 0) {
			playerX = 0;
		}
		
		if ((playerX + width) >= FixedMath.toFixed (10)) {
			playerX = FixedMath.toFixed (10) - width;
		}
	}
	
	public static void activatePowerUp (int type) {
		switch (type) {
			case 0:
				glueOn = true;
				// The duration is 10000 / GameController.processTick ticks, e.g. 200 ticks when
				// processTick is 50; activating again restarts the timer.
				glueTimer = 10000 / GameController.processTick;
				break;
				
			case 1:
				autoOn = true;
				autoTimer = 10000 / GameController.processTick;
				break;
				
			case 2:
				netOn = true;
				netTimer = 10000 / GameController.processTick;
				break;
				
			case 3:
				clockOn = true;
				clockTimer = 10000 / GameController.processTick;
				break;
				
			case 4:
				radioOn = true;
				radioTimer = 10000 / GameController.processTick;
				break;
		}
	}
}
