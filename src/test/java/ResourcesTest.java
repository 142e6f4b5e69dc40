/*
 * Loads the game's image packs and checks each frame name and frame count listed here, checks menu
 * and label sizes read from settings, and loads every world's levels in both modes to see which
 * cell kinds occur.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    /**
     * A name passes when getFrames finds it, its frame count lies in min..max inclusive, and its
     * first frame is as wide as its image and wider than zero.
     */
    private static void frames(ImagePack pack, String name, int min, int max) {
        Sprite[] frames = pack.getFrames(name);
        assertNotNull(name, frames);
        assertTrue(name + " " + frames.length, frames.length >= min && frames.length <= max);
        assertTrue(name, frames[0].image.getWidth() == frames[0].width && frames[0].width > 0);
    }

    @Test
    public void packsHoldEveryFrameTheGameLooksUp() {
        ImagePack game = new ImagePack("/res/game.pack", 0, 10);
        // Each of these names must give a frame through getFrame.
        String[] single = { "bl0", "bl1", "bonus_b", "bonus_n", "bonus_g", "antenna", "ghost_b", "fire_g", "ice_g",
            "glue_n", "speed-down_n", "speed-up_n", "shrink_b", "enlarge_g", "3balls_g", "net_g", "auto_n", "clock_n",
            "radio_n", "border-v", "border-h" };
        for (int i = 0; i < single.length; i++) {
            assertNotNull(single[i], game.getFrame(single[i]));
        }
        frames(game, "ball", 5, 5);
        frames(game, "ball_tf", 3, 3);
        frames(game, "ball_it", 3, 3);
        frames(game, "pl", 3, 3);
        frames(game, "fx_expl", 1, 13);
        frames(game, "fx_bl_db", 1, 7);
        frames(game, "s0-", 2, 99);
        frames(game, "teleport", 2, 99);
        String[] many = { "pls", "pl0g", "pl2g", "pl0ce", "pl2ce", "plxle", "plxre", "bl2", "bl5", "bl6", "bomb", "rbomb",
            "s2-", "fx_ice_db", "fx_tel" };
        for (int i = 0; i < many.length; i++) {
            frames(game, many[i], 1, 99);
        }
        ImagePack menu = new ImagePack("/res/menu.pack", 0, 10);
        frames(menu, "header", 1, 3);
        frames(menu, "ledNone", 4, 4);
        frames(menu, "ledOn3-", 4, 4);
        frames(menu, "itemLOn", 1, 99);
        assertNotNull(menu.getFrame("softKey"));
        assertNotNull(menu.getFrame("hlp0"));
        ImagePack panel = new ImagePack("/res/panel.pack", 0, 10);
        frames(panel, "c", 10, 10);
        assertNotNull(panel.getFrame("speedLed"));
        // more progress steps than frames
        ImagePack back = new ImagePack("/res/back.pack", 0, 100);
        frames(back, "0", 1, 99);
        frames(back, "bubble", 1, 99);
        assertNotNull(ImagePack.loadImage("progressBarOn", "/res/progress.pack"));
    }

    @Test
    public void settingsHoldTheMenusAndLabels() {
        // The main menu has 8 entries, the options 4, the world menu one per world name, and there
        // are 9 result texts; the option entry label is BACK.
        assertEquals(8, GameController.mainMenu.entries.length);
        assertEquals(4, GameController.optionMenu.entries.length);
        assertEquals(GameController.worldNames.length, GameController.worldMenu.entries.length);
        assertEquals(9, GameController.results.length);
        assertEquals("BACK", GameController.optionEntry);
    }

    @Test
    public void levelsUseEveryCellKind() throws Exception {
        GamePlay.layoutBoard(false);
        Set<Integer> kinds = new HashSet<Integer>();
        boolean bonuses = false;
        for (int world = 0; world < GameController.worldNames.length; world++) {
            for (int hard = 0; hard < 2; hard++) {
                // The boolean picks the second mode; each call refills levelGrid and levelCount,
                // and every world must have at least three levels.
                Play.call(GamePlay.class, "loadLevel", new Class[] { int.class, boolean.class }, world, hard == 1);
                int[][][] grid = (int[][][]) Play.get(GamePlay.class, "levelGrid");
                assertTrue(GamePlay.levelCount >= 3);
                for (int level = 0; level < grid.length; level++) {
                    int teleports = 0;
                    for (int row = 0; row < 6; row++) {
                        for (int col = 0; col < 10; col++) {
                            // The low byte is the cell kind; any value above 0xFF carries a bonus,
                            // and at least one cell across all the levels must.
                            kinds.add(grid[level][row][col] & 0xFF);
                            teleports += (grid[level][row][col] & 0xFF) == 11 ? 1 : 0;
                            bonuses |= grid[level][row][col] > 0xFF;
                        }
                    }
                    // Each level has no teleport (kind 11) or at least two.
                    assertTrue(teleports != 1);
                }
            }
        }
        for (int kind = 1; kind <= 14; kind++) {
            // Every kind from 1 to 14 must occur in some level, except 12.
            assertTrue("cell " + kind, kind == 12 || kinds.contains(kind));
        }
        assertTrue(bonuses);
    }
}
