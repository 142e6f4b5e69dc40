/*
 * Starts a game, holds its loop, and calls the private GamePlay.hitBrick by reflection on
 * hand-made cells of the current level. A cell keeps its brick kind in the low bits and a bonus
 * from bit 8 up, as in 2 | 8 << 8. Each test starts from six empty rows, a new ball 0 and a zero
 * score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules of GamePlay.hitBrick and of the bonuses, on a level held still between two frames.
public class BrickRulesTest {
    private static int[][] level;

    @BeforeClass
    public static void start() throws Exception {
        Play.start();
        Play.launch();
        Main.paused = true;
        // The sleep lets the loop reach the pause before any cell is edited.
        Thread.sleep(200);
    }

    @AfterClass
    public static void resume() {
        Main.paused = false;
    }

    @Before
    public void emptyLevel() throws Exception {
        level = ((int[][][]) Play.get(GamePlay.class, "levelGrid"))[GamePlay.currentLevel];
        for (int row = 0; row < 6; row++) {
            java.util.Arrays.fill(level[row], 0);
        }
        GamePlay.balls[0] = new Ball(FixedMath.toFixed(5), FixedMath.toFixed(8), 270);
        GamePlay.score = 0;
    }

    private static boolean hit(int col, int row) throws Exception {
        // Column comes first here while the grid is indexed [row][col]; the third argument is
        // passed as 0.
        return (Boolean) Play.call(GamePlay.class, "hitBrick", new Class[] { int.class, int.class, int.class }, col, row, 0);
    }

    @Test
    public void plainStrongAndSteelBricks() throws Exception {
        // Kind 2 clears for 10 points, kind 4 steps down to 3, kinds 1 and 13 stay but still count
        // as hits, and an empty cell is no hit.
        level[2][2] = 2;
        level[2][3] = 4;
        level[2][4] = 1;
        level[2][5] = 13;
        assertTrue(hit(2, 2));
        assertEquals(0, level[2][2]);
        assertEquals(10, GamePlay.score);
        assertTrue(hit(3, 2));
        assertEquals(3, level[2][3]);
        assertTrue(hit(4, 2) & hit(5, 2));
        assertEquals(1, level[2][4]);
        assertEquals(13, level[2][5]);
        assertFalse(hit(6, 2));
    }

    @Test
    public void ghostFireAndIceBalls() throws Exception {
        level[1][1] = 3;
        level[1][2] = 4;
        level[1][3] = 2;
        level[2][3] = 3;
        // With effect 1 the ball passes kind 3 untouched, with effect 2 it clears kind 4 yet
        // hitBrick returns false, and effect 3 turns the hit brick and the one below it into kind
        // 6.
        GamePlay.balls[0].applyEffect(1);
        assertFalse(hit(1, 1));
        assertEquals(3, level[1][1]);
        GamePlay.balls[0].applyEffect(2);
        assertFalse(hit(2, 1));
        assertEquals(0, level[1][2]);
        GamePlay.balls[0].applyEffect(3);
        assertTrue(hit(3, 1));
        assertEquals(6, level[2][3]);
        assertEquals(6, level[1][3]);
    }

    @Test
    public void iceBreaksWholeAndBombsClearAround() throws Exception {
        level[0][0] = 6;
        level[1][1] = 6;
        level[1][2] = 6;
        level[3][0] = 6;
        // Kind 6 cells that touch, diagonals included, break together while the one two rows away
        // stays; kind 10 clears its neighbours, and kind 14 goes alone, only stepping a kind 2
        // neighbour to 3.
        assertTrue(hit(0, 0));
        assertEquals(0, level[1][2]);
        assertEquals(6, level[3][0]);
        level[4][5] = 10;
        level[3][4] = 2;
        level[5][6] = 5;
        level[4][6] = 1;
        assertTrue(hit(5, 4));
        assertEquals(0, level[4][5] | level[3][4] | level[5][6] | level[4][6]);
        level[4][5] = 14;
        level[3][5] = 2;
        assertTrue(hit(5, 4));
        assertEquals(0, level[4][5]);
        assertEquals(3, level[3][5]);
    }

    @Test
    public void flashingBricksAndTeleports() throws Exception {
        Brick[] bricks = (Brick[]) Play.get(GamePlay.class, "bricks");
        Animation[] teleports = (Animation[]) Play.get(GamePlay.class, "bonusBricks");
        Play.set(GamePlay.class, "bricks", new Brick[] { new Brick(0) });
        level[2][2] = 7;
        assertTrue(hit(2, 2));
        assertFalse(hit(2, 2));
        Play.set(GamePlay.class, "bricks", bricks);
        Play.set(GamePlay.class, "bonusBricks", new Animation[] { new Animation(4, 1, 1, 10, 10), new Animation(4, 8, 4, 10, 10) });
        level[1][1] = 11;
        // Hitting the teleport at column 1, row 1 returns false and sets ball 0 to the centre of
        // the other teleport cell, column 8, row 4.
        level[4][8] = 11 | 1 << 16;
        assertFalse(hit(1, 1));
        assertEquals(FixedMath.toFixed(8) + FixedMath.toFixed(1) / 2, GamePlay.balls[0].posX);
        assertEquals(FixedMath.toFixed(4) + FixedMath.toFixed(1) / 2, GamePlay.balls[0].posY);
        Play.set(GamePlay.class, "bonusBricks", teleports);
    }

    @Test
    public void bonusFallsFromItsBrickAndIsCaught() throws Exception {
        Particle[] coins = (Particle[]) Play.get(GamePlay.class, "coins");
        java.util.Arrays.fill(coins, null);
        // Bonus 8 on a kind 2 brick drops a coin of type 7 that falls as it steps; set on the
        // paddle's middle, one update catches it, enlarging the paddle by one step up to index 2
        // and emptying the slot.
        level[3][3] = 2 | 8 << 8;
        hit(3, 3);
        Particle coin = coins[0];
        assertNotNull(coin);
        assertEquals(7, coin.type);
        int y = coin.y;
        for (int i = 0; i < 60; i++) {
            coin.step();
        }
        assertTrue(coin.y > y);
        int size = Paddle.paddleIndex;
        coin.x = Paddle.playerX + Paddle.width / 2;
        coin.y = Paddle.playerY;
        GamePlay.update();
        assertEquals(Math.min(size + 1, 2), Paddle.paddleIndex);
        assertEquals(null, coins[0]);
    }
}
