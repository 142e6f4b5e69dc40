/*
 * Draws the status panel, with score digits, a speed gauge and blinking auto and time LEDs, and a
 * level message box, using sprites from a panel image pack. ensureLoaded must load the assets
 * before drawHud is called, and unloadAssets drops them. drawMessage falls back to a plain rounded
 * box and text digits when levelInfo is missing.
 */
import javax.microedition.lcdui.Graphics;

public final class PanelHud {
   public static Sprite panelImage = null;
   public static Sprite speedLed = null;
   public static Sprite autoLed = null;
   public static Sprite timeLed = null;
   public static Sprite[] digits = null;
   public static Sprite[] levelInfo = null;
   /**
    * 3000 divided by the tick length; a tick of 50 gives 60.
    */
   public static int blinkTicks = 3000 / GameController.processTick;
   public static int antennaBlinkTicks = 2000 / GameController.processTick;
   public static int offsetX = 0;
   public static int offsetY = 0;
   public static boolean visible = true;

   public static void ensureLoaded(boolean space) {
      if (!space) {
         loadAssets();
      }

   }

   private static void loadAssets() {
      ImagePack boardPack = new ImagePack("/res/panel.pack", 80, 95);
      panelImage = boardPack.getFrame("panel");
      speedLed = boardPack.getFrame("speedLed");
      autoLed = boardPack.getFrame("autoLed");
      timeLed = boardPack.getFrame("timeLed");
      digits = boardPack.getFrames("c");
      levelInfo = boardPack.getFrames("levInfo");
      // Once the table is cleared, only these fields keep the sprites reachable.
      boardPack.frames.clear();
      GameController.yieldThread();
   }

   public static void unloadAssets() {
      levelInfo = null;
      timeLed = null;
      autoLed = null;
      speedLed = null;
      panelImage = null;
      digits = null;
      GameController.yieldThread();
   }

   public static void drawHud(Graphics graphics) {
      panelImage.draw(graphics, offsetX, offsetY);
      String numStr = "" + GamePlay.score;
      int l = numStr.length();
      int c = LayoutConstants.digitPos[0];

      // Score digits are drawn right to left
      for(int pos = l - 1; pos >= 0; --pos) {
         // Score must be non-negative so each character indexes digits 0 to 9; with digits 6 wide,
         // 305 puts 5 at 154, 0 at 148 and 3 at 142.
         digits[numStr.charAt(pos) - 48].draw(graphics, offsetX + c, offsetY + LayoutConstants.digitPos[1]);
         c -= digits[0].width;
      }

      // A quarter of the sprite's width is shown per ball level: level 0 shows one quarter and
      // level 3 the whole sprite.
      graphics.setClip(offsetX + LayoutConstants.speedLedPos[0], offsetY + LayoutConstants.speedLedPos[1], (speedLed.width >> 2) * (GamePlay.ballLevel + 1), speedLed.height);
      speedLed.draw(graphics, offsetX + LayoutConstants.speedLedPos[0], offsetY + LayoutConstants.speedLedPos[1]);
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (Paddle.autoOn) {
         boolean blink = true;
         // Below blinkTicks the LED is hidden whenever bit 1 of the timer is set, so it shows for
         // two ticks and hides for two.
         if (Paddle.autoTimer < blinkTicks && (Paddle.autoTimer & 2) != 0) {
            blink = false;
         }

         if (blink) {
            autoLed.draw(graphics, offsetX + LayoutConstants.autoLedPos[0], offsetY + LayoutConstants.autoLedPos[1]);
         }
      }

      if (Paddle.clockOn) {
         boolean blink = true;
         if (Paddle.clockTimer < blinkTicks && (Paddle.clockTimer & 2) != 0) {
            blink = false;
         }

         if (blink) {
            timeLed.draw(graphics, offsetX + LayoutConstants.timeLedPos[0], offsetY + LayoutConstants.timeLedPos[1]);
         }
      }

   }

   public static void drawMessage(Graphics graphics, String iText, int lvn) {
      if (visible) {
         String[] text = InfoScreen.wrapText(86, iText);
         int[] textY = new int[text.length];
         // A copy, so the shifts below leave the shared constants unchanged.
         int[][] lvl = new int[][]{{LayoutConstants.levelPos[0][0], LayoutConstants.levelPos[0][1]}, {LayoutConstants.levelPos[1][0], LayoutConstants.levelPos[1][1]}};
         if (levelInfo == null) {
            graphics.setColor(0);
            int w = 86 + 8;
            // Leaves room for one extra line for the level number, plus a 4-pixel border.
            int h = BitmapFont.getHeight2() * (text.length + 1) + 8;
            int x = (GameCanvas.screenWidth - w) >> 1;
            int y = (GameCanvas.screenHeight >> 1) - 4;
            graphics.fillRoundRect(x, y, w, h, 4, 4);
            y += 4;
            y += BitmapFont.getHeight2() >> 1;

            for(int i = 0; i < textY.length; ++i) {
               textY[i] = y;
               y += BitmapFont.getHeight2();
            }
         } else {
            int x = (GameCanvas.screenWidth - levelInfo[0].width) >> 1;
            lvl[0][0] += x;
            lvl[1][0] += x;
            // A quarter of the spare height puts the frame above centre; for screen 208, pieces 20
            // and 30, and two 12-pixel lines, (208-20-24-30)>>2 = 33.
            int y = (GameCanvas.screenHeight - levelInfo[0].height - levelInfo[1].height * text.length - levelInfo[2].height) >> 2;
            levelInfo[0].draw(graphics, x, y);
            y += levelInfo[0].height;

            for(int i = 0; i < textY.length; ++i) {
               levelInfo[1].draw(graphics, x, y);
               textY[i] = y + (levelInfo[1].height >> 1);
               y += levelInfo[1].height;
            }

            levelInfo[2].draw(graphics, x, y);
            lvl[0][1] += y;
            lvl[1][1] += y;
         }

         for(int i = 0; i < textY.length; ++i) {
            BitmapFont.drawText(graphics, text[i], GameCanvas.screenWidth >> 1, textY[i], 1 | 64);
         }

         // Splits the level into tens and units, so 12 gives {1, 2} and 7 gives {0, 7}; only
         // levels 0 to 19 split this way.
         int[] lvn1 = new int[]{lvn < 10 ? 0 : 1, lvn < 10 ? lvn : lvn - 10};
         if (levelInfo != null) {
            digits[lvn1[0]].draw(graphics, lvl[0][0], lvl[0][1]);
            digits[lvn1[1]].draw(graphics, lvl[1][0], lvl[1][1]);
         } else {
            BitmapFont.drawText(graphics, "[" + lvn1[0] + lvn1[1] + "]", GameCanvas.screenWidth >> 1, textY[textY.length - 1] + BitmapFont.getHeight2(), 1 | 64);
         }
      }

   }
}
