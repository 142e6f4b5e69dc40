/*
 * Plays whole games by key presses from the main menu and waits on game state. The tests read
 * GameController.state 7 as the main menu, 9 as the world menu and 6 as play, and GamePlay.state 0
 * as a ball waiting for launch and 1 as a ball in play. A ball leaving the top climbs a level and
 * losing every ball drops one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameTest extends FromMainMenu {
    private static void typeCode(int... keys) throws Exception {
        Play.press(keys);
        Play.press(Play.FIRE);
    }

    private static void loseAllBalls() throws Exception {
        // Emptying the array between frames loses every ball at once.
        Play.between(() -> java.util.Arrays.fill(GamePlay.balls, null));
    }

    @Test
    public void paddleMovesBallClimbsAndDrops() throws Exception {
        Play.launch();
        int offset = Paddle.playerX;
        Play.press(Play.LEFT);
        assertTrue(Paddle.playerX < offset);
        Play.between(() -> GamePlay.balls[0].posY = FixedMath.toFixed(-3));
        Play.until(() -> GamePlay.currentLevel == 1 && GamePlay.state == 0);
        Play.press(Play.UP);
        Play.until(() -> GamePlay.state == 1);
        loseAllBalls();
        Play.until(() -> GamePlay.currentLevel == 0 && GamePlay.state == 0);
    }

    @Test
    public void pausedGameContinuesWhereItWas() throws Exception {
        Play.launch();
        Play.press(Play.BACK);
        // BACK leaves play for the main menu and enables entry 1, which resumes the game.
        Play.until(() -> GameController.state == 7 && GameController.mainMenu.entryEnabled[1]);
        int level = GamePlay.currentLevel;
        Ball[] balls = GamePlay.balls;
        Play.choose(GameController.mainMenu, 1);
        Play.until(() -> GameController.state == 6);
        assertEquals(level, GamePlay.currentLevel);
        // The same array, not a copy, shows the game was not set up again.
        assertTrue(balls == GamePlay.balls);
    }

    @Test
    public void newGameOverAGameInProgressAsksFirstAndBeginsOnTheFirstLevel() throws Exception {
        Play.launch();
        Play.between(() -> GamePlay.balls[0].posY = FixedMath.toFixed(-3));
        Play.until(() -> GamePlay.currentLevel == 1 && GamePlay.state == 0);
        Play.press(Play.BACK);
        Play.until(() -> GameController.mainMenu.entryEnabled[1]);
        Play.choose(GameController.mainMenu, 0);
        // Choosing a new game mid-game first asks on state 14; OK goes to the world menu with
        // entry 1 disabled and GamePlay.state 7.
        Play.until(() -> GameController.state == 14);
        Play.press(Play.OK);
        Play.until(() -> GameController.state == 9);
        assertFalse(GameController.mainMenu.entryEnabled[1]);
        assertEquals(7, GamePlay.state);
        Play.choose(GameController.worldMenu, 0);
        Play.until(() -> GameController.state == 6 && GamePlay.state == 0);
        assertEquals(0, GamePlay.currentLevel);
    }

    @Test
    public void hiddenOrStalledGamePauses() throws Exception {
        Play.launch();
        Main.canvas.hideNotify();
        assertEquals(7, GameController.state);
        GameController.state = 6;
        // A zero stall timeout lets the loop pause on its own; 3000 is put back for the later
        // tests.
        Main.stallTimeout = 0;
        Play.until(() -> GameController.state == 7);
        Main.stallTimeout = 3000;
    }

    @Test
    public void gameGoesOnAfterTheMidletIsPausedAndStartedAgain() throws Exception {
        Play.launch();
        Ball[] balls = GamePlay.balls;
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        access.startApp();
        Play.until(() -> GameController.state == 7);
        Play.press(Play.DOWN);
        Play.choose(GameController.mainMenu, 1);
        Play.until(() -> GameController.state == 6);
        assertTrue(balls == GamePlay.balls);
    }

    @Test
    public void keyCodesUnlockWorldsAndSkipALevel() throws Exception {
        Play.choose(GameController.mainMenu, 0);
        Play.until(() -> GameController.state == 9);
        // World 1 is disabled first so that code 4376 visibly enables it; code 2677 keeps the
        // world menu open and makes the first launch go up to level 1.
        GameController.worldMenu.entryEnabled[1] = false;
        typeCode('4', '3', '7', '6');
        assertTrue(GameController.worldMenu.entryEnabled[1]);
        typeCode('2', '6', '7', '7');
        assertEquals(9, GameController.state);
        Play.press(Play.DOWN);
        Play.choose(GameController.worldMenu, 0);
        Play.until(() -> GamePlay.state == 0);
        Play.press(Play.FIRE);
        Play.until(() -> GamePlay.currentLevel == 1);
    }

    @Test
    public void lastLevelHasACeilingAndClearingItEndsTheWorld() throws Exception {
        Play.choose(GameController.mainMenu, 0);
        Play.until(() -> GameController.state == 9);
        // Code 6398 makes the first launch go to the last level.
        typeCode('6', '3', '9', '8');
        Play.choose(GameController.worldMenu, 0);
        Play.until(() -> GamePlay.state == 0);
        Play.press(Play.FIRE);
        Play.until(() -> GamePlay.currentLevel == GamePlay.levelCount - 1 && GamePlay.state == 0);
        Play.press(Play.FIRE);
        Play.between(() -> {
            GamePlay.balls[0].posY = FixedMath.toFixed(1) / 4;
            GamePlay.balls[0].angle = 270;
        });
        // A ball sent up near the top comes back down (angle under 180) or is lost, and the level
        // stays the last: the ceiling.
        Play.until(() -> GamePlay.balls[0] == null || GamePlay.balls[0].angle < 180);
        assertEquals(GamePlay.levelCount - 1, GamePlay.currentLevel);
        Play.between(() -> {
            int[][][] grid = (int[][][]) Play.get(GamePlay.class, "levelGrid");
            int[][] level = grid[GamePlay.currentLevel];
            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 10; col++) {
                    // Clears kinds 2 to 6 and 14, by the low four bits, from the last level and
                    // every cell of the levels below it, leaving only the bonus brick placed next.
                    level[row][col] = (level[row][col] & 0xF) > 1 & (level[row][col] & 0xF) < 7 | (level[row][col] & 0xF) == 14 ? 0 : level[row][col];
                    for (int below = 0; below < GamePlay.currentLevel; below++) {
                        grid[below][row][col] = 0;
                    }
                }
            }
            // one brick left below, and it carries a bonus: no world bonus
            grid[0][0][0] = 2 | 8 << 8;
        });
        Play.until(() -> GameController.state == 11 && InfoScreen.textLines != null);
        assertTrue(GamePlay.gameOver);
        assertEquals("250", ((String[]) Play.get(InfoScreen.class, "valueLines"))[6]);
        Play.press(Play.FIRE);
        Play.until(() -> GameController.state == 6 && GamePlay.levelIndex == 1);
        assertTrue(GameController.worldMenu.entryEnabled[1]);
    }

    @Test
    public void losingTheBottomLevelEndsTheGame() throws Exception {
        Play.launch();
        loseAllBalls();
        Play.until(() -> GameController.state == 11 && InfoScreen.textLines != null);
        assertEquals(GameController.results[8], InfoScreen.textLines[14]);
        assertFalse(GamePlay.gameOver);
        Play.press(Play.FIRE);
        Play.until(() -> GameController.state == 5 || GameController.state == 10);
    }
}
