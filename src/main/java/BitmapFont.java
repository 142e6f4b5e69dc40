/*
 * Draws and measures text either with the device default font or with up to three bitmap font
 * strips, chosen by useSystemFont. load reads each strip image plus a data file giving its glyph
 * characters and widths, and builds running x offsets into the strip. drawText and getTextWidth
 * both upper-case the text, look each character up in the first loaded strip that contains it, and
 * advance by its width plus the shared spacing. load must run before any bitmap-mode call.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
   private static Image[] fontImages;
   /**
    * For strip i, charOffsets[i][j] is the x position of glyph j inside the image: the sum of the
    * widths of the glyphs before it.
    */
   private static int[][] charOffsets;
   private static byte[][] charWidths;
   public static String[] charMap;
   /**
    * Extra spacing added after every glyph; each data file overwrites it, so the last one read is
    * used.
    */
   private static int cNbAdd = 0;
   /**
    * Number of data files read without error; lookups search strips 0 to fontCount - 1 only.
    */
   private static int fontCount = 0;
   public static boolean useSystemFont = false;

   /**
    * Does nothing in system-font mode. Each data file holds a count byte, a spacing byte, then
    * count pairs of a UTF string and a width byte.
    */
   public static void load(MIDlet midlet, String path) {
      if (!useSystemFont) {
         fontCount = 0;
         charMap = new String[3];
         fontImages = new Image[3];
         charOffsets = new int[3][];
         charWidths = new byte[3][];

         for(int i = 0; i < fontImages.length; ++i) {
            try {
               fontImages[i] = Image.createImage(path + "font_" + i + ".png");
               StringBuffer buffer = new StringBuffer();
               DataInputStream inputStream = new DataInputStream(midlet.getClass().getResourceAsStream(path + "font_" + i + ".dat"));

               try {
                  byte count = inputStream.readByte();
                  cNbAdd = inputStream.readByte();
                  // One extra slot so the offsets also hold the end position; widths 5 and 7 give
                  // offsets 0, 5, 12.
                  charOffsets[i] = new int[count + 1];
                  charWidths[i] = new byte[count + 1];

                  for(int j = 0; j < count; ++j) {
                     buffer.append(inputStream.readUTF());
                     charWidths[i][j] = inputStream.readByte();
                     charOffsets[i][j + 1] = charOffsets[i][j] + charWidths[i][j];
                  }

                  inputStream.close();
                  ++fontCount;
               } catch (Exception e) {
               }

               // The glyph string is stored even if reading stopped early, keeping the characters
               // read so far.
               charMap[i] = buffer.toString();
            } catch (Exception e) {
            }
         }
      }

   }

   public static void drawText(Graphics graphics, String text, int x, int y, int textAlign) {
      if (useSystemFont) {
         try {
            graphics.drawString(text, x, y, textAlign);
         } catch (Exception e) {
         }
      } else {
         int minX = graphics.getClipX();
         int minY = graphics.getClipY();
         int clipW = graphics.getClipWidth();
         int clipH = graphics.getClipHeight();
         // Bit 1 (Graphics.HCENTER) centres on x; text 30 wide anchored at x = 100 starts at 85.
         // Bit 8 (RIGHT) ends the text at x.
         if ((textAlign & 1) == 1) {
            x -= getTextWidth(text) >> 1;
         }

         if ((textAlign & 8) == 8) {
            x -= getTextWidth(text);
         }

         // Bit 64 (Graphics.BASELINE) is treated here as vertical centring; bit 32 (BOTTOM) moves
         // the text up by its full height.
         if ((textAlign & 64) == 64) {
            y -= getHeight2() >> 1;
         }

         if ((textAlign & 32) == 32) {
            y -= getHeight2();
         }

         // Text lying wholly above the screen or below screenHeight is not drawn.
         if (y + getHeight2() < 0 || y >= GameCanvas.screenHeight) {
            return;
         }

         int p;
         String stg = text.toUpperCase();

         for(int i = 0; i < stg.length(); ++i) {
            if (stg.charAt(i) != ' ') {
               for(int fontImg = 0; fontImg < fontCount; ++fontImg) {
                  if ((p = charMap[fontImg].indexOf(stg.charAt(i))) != -1) {
                     // Clip to the glyph and draw the font strip shifted to it
                     graphics.clipRect(x, y, charWidths[fontImg][p], fontImages[fontImg].getHeight());
                     graphics.drawImage(fontImages[fontImg], x - charOffsets[fontImg][p], y, 20);
                     // Restores the caller's clip so the next glyph is not limited to this glyph's
                     // rectangle.
                     graphics.setClip(minX, minY, clipW, clipH);
                     x += charWidths[fontImg][p];
                     x += cNbAdd;
                     break;
                  }
               }
            } else {
               // A space advances by the width of strip 0's first glyph. Characters found in no
               // strip are skipped without advancing.
               x += charWidths[0][0];
               x += cNbAdd;
            }
         }

      }
   }

   public static int getHeight2() {
      // In bitmap mode, the height of strip 0 serves as the height of all strips.
      return useSystemFont ? Font.getDefaultFont().getHeight() : fontImages[0].getHeight();
   }

   /**
    * Uses the same advance rules as drawText, including the spacing after the last character.
    */
   public static int getTextWidth(String text) {
      if (useSystemFont) {
         return Font.getDefaultFont().stringWidth(text);
      } else {
         int p;
         int x = 0;
         String stg = text.toUpperCase();

         for(int i = 0; i < stg.length(); ++i) {
            if (stg.charAt(i) != ' ') {
               for(int fontImg = 0; fontImg < fontCount; ++fontImg) {
                  if ((p = charMap[fontImg].indexOf(stg.charAt(i))) != -1) {
                     x += charWidths[fontImg][p];
                     x += cNbAdd;
                     break;
                  }
               }
            } else {
               x += charWidths[0][0];
               x += cNbAdd;
            }
         }

         return x;
      }
   }
}
