/*
 * Checks the main menu and its pages from the player's side: moving and backing out, toggling and
 * saving options, scrolling help and reading the about page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends FromMainMenu {
    @Test
    public void startEndsOnTheMainMenu() throws Exception {
        // After start: main menu, entry 1 disabled and assets loaded.
        assertEquals(7, GameController.state);
        assertFalse(GameController.mainMenu.entryEnabled[1]);
        assertTrue(InfoScreen.assetsLoaded);
        // the menu's background starts again after it was released
        Play.between(() -> {
            BackgroundScene.release();
            BackgroundScene.init();
        });
        assertTrue(BackgroundScene.active);
    }

    @Test
    public void menuMovesAndBackGoesToExit() throws Exception {
        // DOWN selects entry 1, BACK jumps to the last entry 7, a second BACK opens state 15, and
        // BACK there returns to the menu with the MIDlet still running.
        Play.press(Play.DOWN);
        Play.settle(GameController.mainMenu);
        assertEquals(1, GameController.mainMenu.selectedIndex);
        Play.press(Play.BACK);
        Play.settle(GameController.mainMenu);
        assertEquals(7, GameController.mainMenu.selectedIndex);
        Play.press(Play.BACK);
        Play.until(() -> GameController.state == 15);
        Play.press(Play.BACK);
        Play.until(() -> GameController.state == 7);
        assertTrue(Main.isRunning);
    }

    @Test
    public void optionsToggleAndAreSaved() throws Exception {
        // Starting values are kept so the check works whatever was saved before.
        boolean angle = GameController.optionMenu.entryEnabled[0];
        boolean easy = GamePlay.easyMode;
        Play.choose(GameController.mainMenu, 2);
        Play.until(() -> GameController.state == 8);
        Play.choose(GameController.optionMenu, 0);
        Play.choose(GameController.optionMenu, 1);
        Play.choose(GameController.optionMenu, 2);
        // Entries 0 and 2 flip the angle option and easy mode; after entry 1 sound is on.
        Play.until(() -> GamePlay.easyMode != easy);
        assertNotEquals(angle, GameController.optionMenu.entryEnabled[0]);
        assertTrue(SoundManager.enabled);
        Play.press(Play.BACK);
        Play.until(() -> GameController.state == 7);
        // Record 1 of store CFG holds three booleans in order: the angle option, sound and easy
        // mode.
        RecordStore store = RecordStore.openRecordStore("CFG", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(!angle, saved.readBoolean());
        assertTrue(saved.readBoolean());
        assertEquals(!easy, saved.readBoolean());
    }

    @Test
    public void helpScrollsThroughTextAndPictures() throws Exception {
        Play.choose(GameController.mainMenu, 4);
        Play.until(() -> GameController.state == 4 && InfoScreen.textLines != null);
        assertTrue(java.util.Arrays.asList(InfoScreen.textLines).contains("_img_l_3"));
        Play.press(Play.DOWN);
        // DOWN scrolls the text by raising textTop; help lines include picture markers such as
        // _img_l_3.
        assertTrue(InfoScreen.textTop > 0);
        Play.press(Play.FIRE);
        Play.until(() -> GameController.state == 7);
    }

    @Test
    public void aboutShowsNameVersionAndAddress() throws Exception {
        Play.choose(GameController.mainMenu, 5);
        Play.until(() -> GameController.state == 12 && InfoScreen.textLines != null);
        // Joined into one string so one check covers all lines and a failure prints the page.
        String page = String.join("|", InfoScreen.textLines);
        assertTrue(page, page.contains("BALL RUSH 2") && page.contains("VERSION") && page.contains("HELP@BR2.EXAMPLE"));
        Play.press(Play.OK);
        Play.until(() -> GameController.state == 7);
    }
}
