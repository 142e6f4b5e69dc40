import javax.microedition.lcdui.Canvas;

public final class KeyInput {
	public static int softKeyLeft = -6;
	public static int keyZero = 0;
	public static int softKeyRight = -7;
	public static int keyZeroAlt = 0;
	
	public static boolean leftHeld = false;
	public static boolean rightHeld = false;
	public static boolean upHeld = false;
	public static boolean fireHeld = false;
	public static boolean downHeld = false;
	public static boolean leftSoftHeld = false;
	public static boolean rightSoftHeld = false;
	
	public static int lastKeyCode = 0;
	public static boolean keyPending = false;

	public static final void setKeyState (int keyCode, boolean keyState, Canvas c) {
		if (keyCode == 0) {
			return;
		}
		
		if ((keyCode == softKeyLeft) || (keyCode == keyZero)) {
			leftSoftHeld = keyState;
			return;
			
		} else if ((keyCode == softKeyRight) || (keyCode == keyZeroAlt)) {
			rightSoftHeld = keyState;
			return;
			
		} else {
			// Only check these input-methods if the key is not a soft-key.
			int gameAction = c.getGameAction (keyCode);
			
			if ((gameAction == Canvas.UP) || (keyCode == '2')) {
				upHeld = keyState;
			} else if ((gameAction == Canvas.LEFT) || (keyCode == '4')) {
				leftHeld = keyState;
			} else if ((gameAction == Canvas.RIGHT) || (keyCode == '6')) {
				rightHeld = keyState;
			} else if (keyCode == '0') {
				// '0' sets no held state
			} else if ((gameAction == Canvas.DOWN) || (keyCode == '8')) {
				downHeld = keyState;
			} else if ((gameAction == Canvas.FIRE) || (keyCode == '5')) {
				fireHeld = keyState;
			}
		}
		
		// Remember the pressed key.
		if (keyState) {
			keyPending = true;
		}
		
		lastKeyCode = keyCode;
	}
}
