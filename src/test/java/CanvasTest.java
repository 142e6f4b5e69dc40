/*
 * Paints the game canvas into an offscreen image the size of the screen and checks the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CanvasTest extends FromMainMenu {
    private static Image paint() {
        Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        Main.canvas.paint(screen.getGraphics());
        return screen;
    }

    @Test
    public void canvasPaintsTheGame() {
        int[] pixel = new int[1];
        paint().getRGB(pixel, 0, 1, GameCanvas.screenWidth / 2, 10, 1, 1);
        // Alpha is masked off, so only the colour of the pixel at the middle of row 10 is
        // compared.
        assertEquals(0xD2AA28, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void enlargedPaddleMovingRightPaints() throws Exception {
        Play.launch();
        // Two enlarges reach index 2 from any start, since enlarge stops there.
        Play.between(() -> {
            Paddle.enlarge();
            Paddle.enlarge();
        });
        Main.canvas.keyPressed(Play.LEFT);
        Thread.sleep(300);
        Main.canvas.keyReleased(Play.LEFT);
        Main.canvas.keyPressed(Play.RIGHT);
        Thread.sleep(300);
        assertEquals(2, Paddle.paddleIndex);
        assertTrue(Paddle.rightAnim >= 0);
        paint();
        Main.canvas.keyReleased(Play.RIGHT);
    }
}
