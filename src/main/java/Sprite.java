/*
 * Holds a MIDP image with its width and height and draws it by its top-left corner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
   public Image image;
   public int width;
   public int height;

   public Sprite() {
   }

   public Sprite(Image ImageAsset) {
      this.image = ImageAsset;
      this.width = ImageAsset.getWidth();
      this.height = ImageAsset.getHeight();
   }

   public final void draw(Graphics graphics, int x, int y) {
      // Skips drawing when the image lies wholly off screen.
      if (x < GameCanvas.screenWidth & y < GameCanvas.screenHeight & x + this.width >= 0 & y + this.height >= 0) {
         graphics.drawImage(this.image, x, y, 20);
      }

   }
}
