/*
 * Confirms the exit page with OK and waits until Main stops running and drops its game thread.
 */
import org.junit.Test;

public class QuitTest {
    @Test
    public void exitPageYesEndsTheMidlet() throws Exception {
        Play.start();
        Play.home();
        Play.choose(GameController.mainMenu, 7);
        Play.until(() -> GameController.state == 15);
        Play.press(Play.OK);
        Play.until(() -> !Main.isRunning && Main.gameThread == null);
    }
}
