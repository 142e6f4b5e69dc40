/*
 * Drives the game from the main menu through its high-score screens by setting static game fields
 * and pressing keys through Play. nameEntry jumps straight to the name-entry state (10) after a
 * 500-point game; the keypad test then checks the table and the record store "hs". The URL test
 * switches on hurlEnabled and switches it off again so later tests reach the table.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ScoresTest extends FromMainMenu {
    // the name entry that follows a game scoring 500
    static void nameEntry() throws Exception {
        Play.between(() -> {
            GamePlay.score = 500;
            InfoScreen.loadHiscores();
            // An empty name means the typed letters alone make up the entry.
            InfoScreen.playerName = "";
            GameController.state = 10;
        });
    }

    @Test
    public void tableShowsAndReturns() throws Exception {
        Play.choose(GameController.mainMenu, 3);
        Play.until(() -> GameController.state == 5 && InfoScreen.textLines != null);
        // The table shows ten lines, and each line is the rank, a dot and the name, so the top
        // line reads "1." plus hiscoreNames[0].
        assertEquals(10, InfoScreen.textLines.length);
        assertEquals("1." + InfoScreen.hiscoreNames[0], InfoScreen.textLines[0]);
        Play.press(Play.FIRE);
        Play.until(() -> GameController.state == 7);
    }

    @Test
    public void nameIsTypedOnTheKeypadAndSaved() throws Exception {
        nameEntry();
        // Two presses of '2' give "B" and one press of '3' adds "D", as the waits below check;
        // BACK then removes the last letter.
        Play.press('2', '2');
        Play.until(() -> InfoScreen.playerName.equals("B"));
        Play.press('3');
        Play.until(() -> InfoScreen.playerName.equals("BD"));
        Play.press(Play.BACK);
        Play.until(() -> InfoScreen.playerName.equals("B"));
        // FIRE saves the name and moves to the table (state 5), where 500 must now rank first.
        Play.press(Play.FIRE);
        Play.until(() -> GameController.state == 5);
        assertEquals("B", InfoScreen.hiscoreNames[0]);
        assertEquals(500, InfoScreen.hiscoreScores[0]);
        RecordStore store = RecordStore.openRecordStore("hs", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Record 1 starts with one byte holding 10, then the first entry's name as UTF and its
        // score as an int.
        assertEquals(10, saved.read());
        assertEquals("B", saved.readUTF());
        assertEquals(500, saved.readInt());
    }

    @Test
    public void highScoreUrlPageShowsInsteadOfTheTableWhenSet() throws Exception {
        GameController.hurlEnabled = true;
        Play.choose(GameController.mainMenu, 3);
        // With hurlEnabled, menu item 3 leads to state 17 rather than to the table (state 5).
        Play.until(() -> GameController.state == 17);
        Play.press(Play.BACK);
        Play.until(() -> GameController.state == 7);
        GameController.hurlEnabled = false;
    }
}
