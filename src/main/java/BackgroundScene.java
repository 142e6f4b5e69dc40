/*
 * Animates and draws a tiled, scrolling background with a pool of 32 bubbles on top of it. init
 * loads the frames and fills the pool. update advances the frame animation and every bubble on
 * each tick, and render tiles the current frame and then draws the bubbles. Both update and render
 * do nothing unless InfoScreen.redrawPending is set.
 */
import javax.microedition.lcdui.Graphics;

public final class BackgroundScene {
   private static ImagePack loader;
   private static Sprite[] backFrames = null;
   public static Sprite[] bubbleFrames = null;
   /**
    * Countdown length for each background frame; it starts at one process tick, so by default the
    * frame changes on every update.
    */
   public static long frameDelay = GameController.processTick;
   public static long frameTimer;
   public static int scrollY = 0;
   public static int frameIndex = 0;
   public static boolean running = false;
   public static boolean active = false;
   public static Bubble[] bubbles = new Bubble[32];

   public static void init() {
      running = false;

      try {
         // Load progress runs from 90 to 100 here; if anything throws, running stays false and no
         // frames are set.
         loader = new ImagePack("/res/back.pack", 90, 100);
         backFrames = loader.getFrames("0");
         bubbleFrames = loader.getFrames("bubble");
         bubbles = new Bubble[32];

         for(int i = 0; i < bubbles.length; ++i) {
            bubbles[i] = new Bubble();
         }

         frameIndex = 0;
         frameTimer = frameDelay;
         active = true;
         running = true;
         loader = null;
      } catch (Exception e) {
      }

      GameController.yieldThread();
   }

   public static void release() {
      BackgroundScene.backFrames = null;
      BackgroundScene.bubbleFrames = null;
      BackgroundScene.bubbles = null;
      active = false;
      running = false;
      GameController.yieldThread();
   }

   public static void render(Graphics g) {
      if (InfoScreen.redrawPending) {
         if (backFrames != null) {
            // Brings scrollY into the range above minus one tile height up to zero, so tiling
            // starts at or above the top edge; with height 20, 5 becomes -15 and -25 becomes -5.
            if (scrollY > 0) {
               scrollY -= backFrames[0].height;
            }

            if (scrollY <= -backFrames[0].height) {
               scrollY += backFrames[0].height;
            }

            int dy = scrollY;

            // Tile the current background frame over the whole screen
            while(true) {
               if (dy >= GameCanvas.screenHeight) {
                  break;
               }

               for(int dx = 0; dx < GameCanvas.screenWidth; dx += backFrames[0].width) {
                  backFrames[frameIndex].draw(g, dx, dy);
               }

               dy += backFrames[0].height;
            }
         } else {
            g.setColor(1322052);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         }

         if (bubbleFrames != null) {
            for(int i = 0; i < bubbles.length; ++i) {
               bubbles[i].draw(g);
            }
         }
      }

   }

   public static void update() {
      if (InfoScreen.redrawPending && running) {
         // The timer only counts down while the scene is active and has frames; at zero it
         // restarts and frameIndex wraps to 0 after the last frame.
         if (active & backFrames != null && (frameTimer -= GameController.processTick) <= 0L) {
            frameTimer = frameDelay;
            ++frameIndex;
            if (frameIndex >= backFrames.length) {
               frameIndex = 0;
            }
         }

         for(int i = 0; i < bubbles.length; ++i) {
            bubbles[i].update();
         }

      }
   }

   public static void spawnBubble(int x, int y) {
      if (running) {
         // Math.abs of nextInt() % 2 is 0 or 1, so each call spawns two or three bubbles.
         int amt = Math.abs(Bubble.random.nextInt() % 2) + 2;
         int j = 0;

         for(int i = 0; i < amt; ++i) {
            boolean b = false;

            // Use the next free slot; stop searching when none is left
            while(!b) {
               if (j >= bubbles.length) {
                  b = true;
               } else {
                  Bubble bi;
                  if ((bi = bubbles[j]).spriteIndex == -1) {
                     bi.spawn(x, y);
                     b = true;
                  } else {
                     ++j;
                  }
               }
            }
         }
      }

   }
}
