/*
 * Full-screen canvas that records the real screen size, forwards key presses and releases to
 * KeyInput, hands painting to the game object and pauses the game when hidden.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
   public static int screenWidth;
   public static int screenHeight;
   public static boolean wapEnabled = false;

   public GameCanvas() {
      screenWidth = 500;
      screenHeight = 500;
   }

   /**
    * serviceRepaints makes paint run before this returns, so progress updates show during blocking
    * loads.
    */
   public final void refresh() {
      this.repaint();
      this.serviceRepaints();
   }

   public final void paint(Graphics graphics) {
      // First paint: clear with the placeholder size, then read the real canvas size
      if (screenWidth == 500) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         screenWidth = this.getWidth();
         screenHeight = this.getHeight();
      }

      if (Main.canvas != null) {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         Main.game.paint(graphics);
      }

   }

   protected final void keyPressed(int keyCode) {
      KeyInput.handleKey(keyCode, true, this);
   }

   protected final void keyReleased(int keyCode) {
      KeyInput.handleKey(keyCode, false, this);
   }

   protected final void hideNotify() {
      Main.hidden = true;
      Main.game.pauseGame();
   }

   /**
    * Only the flag is cleared; nothing is resumed here.
    */
   protected final void showNotify() {
      Main.hidden = false;
   }

   /**
    * Returns platformRequest's result for GameController.wapLink, or false on any exception.
    */
   static boolean openWapLink() {
      try {
         return Main.midlet.platformRequest(GameController.wapLink);
      } catch (Exception e) {
         return false;
      }
   }
}
