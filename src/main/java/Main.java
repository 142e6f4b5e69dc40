/*
 * The constructor builds the canvas and the controller and starts a game thread. That thread waits
 * until startApp marks the app as running, loads the config, then loops update and repaint at a
 * fixed tick. While paused it skips updates, and once isRunning drops it saves settings, tears
 * down the controller and ends the MIDlet.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {
	public static boolean isRunning = false;
	
	public static Main midlet;
	
	/**
	 * Works only after the constructor has set midlet.
	 */
	public static final InputStream openResource (String fn) {
		return midlet.getClass ().getResourceAsStream (fn);
	}
	
	public static GameController game;
	public static Thread gameThread;
	public static int tick = 70;
	public static GameCanvas canvas;

	public static long lastFrameTime;
	public static long stallTimeout = 3000;
	public static boolean paused = false;
	public static boolean hidden = false;
	public long sleepTime = 0;
	
	public Main () {
		midlet = this;
		canvas = new GameCanvas ();
		game = new GameController ();
		gameThread = new Thread (this);
		gameThread.start ();
	}
	
	private static void loadGame () {
		try {	
			game.loadConfig ();
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
	
	protected final void startApp () {
		MidletLauncher.attach (this);
		paused = false;
		Display.getDisplay (this).setCurrent (canvas);
		isRunning = true;
	}
	
	protected final void pauseApp () {
		paused = true;
		game.pauseGame ();
	}

	protected final void destroyApp (boolean unconditional) {
		MidletLauncher.detach ();
		isRunning = false;
		GameController.saveSettings ();
	}

	public final void run () {
		// Polls every 10 ms until startApp sets isRunning.
		while (!isRunning) {
			try {
				Thread.sleep (10);
			} catch (InterruptedException e) {
			}
		}
		
		loadGame ();

		lastFrameTime = System.currentTimeMillis ();
		try {
			while (isRunning) {
				if (!paused) {
					game.update ();
					canvas.refresh ();

					// A frame that takes longer than stallTimeout, 3000 ms, pauses the game.
					if (((System.currentTimeMillis () - lastFrameTime) > stallTimeout)) {
						game.pauseGame ();
					}

					// Sleeps for the rest of the tick, so with tick 70 and 30 ms spent since
					// lastFrameTime it sleeps 40 ms.
					sleepTime = tick - ((System.currentTimeMillis () - lastFrameTime));
					if (sleepTime > 0) {
						try {
							Thread.sleep (sleepTime);
						} catch (InterruptedException e) {
						}
					} else {
						Thread.yield ();
					}
					
					lastFrameTime = System.currentTimeMillis ();
				} else {
					Thread.yield ();
				}
			}
		} catch (Exception e) {
			e.printStackTrace ();
		}
		
		
		GameController.saveSettings ();
		GameController.destroy ();
		
		gameThread = null;
		GameController.yieldThread ();
		
		destroyApp (true);
		notifyDestroyed ();
	}
}
