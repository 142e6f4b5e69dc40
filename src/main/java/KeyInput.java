/*
 * Turns key press and release events from a canvas into static flags for the directions, fire and
 * the two soft keys, and keeps the last key code for other code to poll.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyInput {
	/**
	 * A secondary code left at 0 never matches, because a key code of 0 returns at once.
	 */
	public static int leftSoftKey = -6;
	public static int leftSoftKey2 = 0;
	public static int rightSoftKey = -7;
	public static int rightSoftKey2 = 0;
	
	public static boolean left = false;
	public static boolean right = false;
	public static boolean up = false;
	public static boolean fire = false;
	public static boolean down = false;
	public static boolean leftSoft = false;
	public static boolean back = false;
	
	public static int lastKeyCode = 0;
	public static boolean keyPending = false;

	public static final void handleKey (int keyCode, boolean keyState, Canvas c) {
		if (keyCode == 0) {
			return;
		}
		
		if ((keyCode == leftSoftKey) || (keyCode == leftSoftKey2)) {
			leftSoft = keyState;
			return;
			
		} else if ((keyCode == rightSoftKey) || (keyCode == rightSoftKey2)) {
			back = keyState;
			return;
			
		} else {
			// Only check these input-methods if the key is not a soft-key.
			int gameAction = c.getGameAction (keyCode);
			
			// A key sets at most one flag, matched by its game action or its number key, and '0'
			// is caught before the down test so it sets nothing.
			if ((gameAction == Canvas.UP) || (keyCode == '2')) {
				up = keyState;
			} else if ((gameAction == Canvas.LEFT) || (keyCode == '4')) {
				left = keyState;
			} else if ((gameAction == Canvas.RIGHT) || (keyCode == '6')) {
				right = keyState;
			} else if (keyCode == '0') {
				// '0' sets no held state
			} else if ((gameAction == Canvas.DOWN) || (keyCode == '8')) {
				down = keyState;
			} else if ((gameAction == Canvas.FIRE) || (keyCode == '5')) {
				fire = keyState;
			}
		}
		
		// Remember the pressed key.
		if (keyState) {
			// Only a press sets this, and nothing here clears it, while lastKeyCode also changes
			// on release.
			keyPending = true;
		}
		
		lastKeyCode = keyCode;
	}
}
