/*
 * Walks both SMS offers to their failed pages and back. After name entry, FIRE with SmsSender
 * enabled shows the score offer (16); OK fails to 19, OK there retries at 16, and BACK leaves for
 * the table (5). The world purchase shows its offer (20), fails to 21 and returns to the world
 * menu (9) with the world still locked.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

// The host's SMS connection never sends, so both offers meet their failed pages.
public class SmsTest extends FromMainMenu {
    @Test
    public void scoreSmsFailsThenRetriesOrSkipsToTheTable() throws Exception {
        SmsSender.enabled = true;
        ScoresTest.nameEntry();
        Play.press(Play.FIRE);
        Play.until(() -> GameController.state == 16);
        Play.press(Play.OK);
        Play.until(() -> GameController.state == 19);
        Play.press(Play.OK);
        Play.until(() -> GameController.state == 16);
        Play.press(Play.BACK);
        Play.until(() -> GameController.state == 5);
    }

    @Test
    public void failedWorldPurchaseKeepsTheWorldLocked() throws Exception {
        Play.between(() -> {
            GameController.sblEnabled = true;
            GameController.buyLabel = "BUY";
            // The offer text is wrapped to fit listRect[2], so it is split into lines before the
            // page is shown.
            GameController.sblBuyMenu = InfoScreen.wrapText(InfoScreen.listRect[2], "UNLOCK THIS WORLD FOR 1 EUR BY SMS?");
            // World 1 starts locked, so choosing it opens the purchase offer instead of the game.
            GameController.worldMenu.entryEnabled[1] = false;
        });
        Play.choose(GameController.mainMenu, 0);
        Play.until(() -> GameController.state == 9);
        Play.choose(GameController.worldMenu, 1);
        Play.until(() -> GameController.state == 20);
        Play.press(Play.OK);
        Play.until(() -> GameController.state == 21);
        Play.press(Play.OK);
        Play.until(() -> GameController.state == 9);
        // A failed send must not enable the entry.
        assertFalse(GameController.worldMenu.entryEnabled[1]);
    }
}
