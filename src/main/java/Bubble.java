/*
 * Animates a rising bubble sprite: spawn picks a random frame from BackgroundScene.bubbleFrames,
 * centres it on the given point and randomises its sway and rise speed, update moves it each tick,
 * and draw renders it with a sideways offset. A spriteIndex of -1 marks the bubble inactive, so
 * draw and update do nothing until spawn runs again.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Bubble {
	private int x;
	private int y;
	private int spin;
	private int speed;
	private int radius;
	private int angle = 0;
	public int spriteIndex = -1;
	public static Random random = new Random ();
	
	public Bubble () {
		speed = 0;
		spin = 0;
		y = 0;
		x = 0;
	}
	
	public final void spawn (int x, int y) {
		spriteIndex = Math.abs (random.nextInt () % BackgroundScene.bubbleFrames.length);

		this.x = x - (BackgroundScene.bubbleFrames[spriteIndex].width >> 1);
		this.y = y - (BackgroundScene.bubbleFrames[spriteIndex].height >> 1);
		this.spin = Math.abs (random.nextInt () % 45);
		this.radius = FixedMath.toFixed (5 + Math.abs (random.nextInt () % 5));
		this.speed = 1 + Math.abs (random.nextInt () % 10);
		this.angle = Math.abs (random.nextInt () % 360);
	}
	
	public final void draw (Graphics g) {
		if (spriteIndex >= 0) {
			// The sideways offset is sin(angle) times radius in fixed point, so a radius of 7
			// swings up to 7 pixels either side of x.
			BackgroundScene.bubbleFrames[spriteIndex].draw (g, x + FixedMath.toInt (FixedMath.mulFixed (FixedMath.sin (angle), radius)), y);
		}
	}
	
	public final void update () {
		if (spriteIndex >= 0) {
			angle += spin;
			
			if (angle >= 360) {
				angle -= 360;
			}
			
			y -= speed;
			
			if (y < -10) {
				spriteIndex = -1;
			}
		}
	}
}
