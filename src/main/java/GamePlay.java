/*
 * Runs the brick-breaking game screen through static state and static methods. layoutBoard and
 * loadSprites set up pixel geometry and sprite tables, loadLevel reads a world of stacked 6×10
 * screens into levelGrid, update advances a state machine once per tick, and paint draws whatever
 * that state shows. Paddle, ball and coin positions are fixed-point values in cell units; drawing
 * turns them into pixels by multiplying by cellSize and adding boardLeft or boardTop. A ball
 * leaving the top moves play up one screen, and losing every ball moves it down one screen, with a
 * scrolled transition in between. updateBall and hitBrick edit levelGrid cells in place and spawn
 * effects and falling coins, whose power-ups triggerAction applies.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GamePlay {


    /**
     * Pixel origin of the 10×6 board and the pixel size of one cell. layoutBoard replaces these
     * defaults using the screen size and the empty-block sprite width.
     */
    public static int boardLeft = 4;
    public static int boardTop = 4;
    public static int cellSize = 12;
    /**
     * leftWallX is where the left wall tile is drawn, and rightWallX is the pixel just right of
     * the tenth column, where the right wall tile starts. layoutBoard sets both.
     */
    public static int leftWallX;
    public static int rightWallX;
    /**
     * These three fields hold vertical positions in fixed cell units, whatever their names say.
     * paddleBottomY is the paddle's row. paddleRightX lies 0.4 cell below it and serves as the net
     * line and the base of the lost-ball test. paddleLeftX lies one cell below paddleBottomY.
     * layoutBoard recomputes all three.
     */
    public static int paddleLeftX = FixedMath.toFixed(9);
    public static int paddleRightX = FixedMath.divFixed(23, 3);
    public static int paddleBottomY = FixedMath.toFixed(7);
    /**
     * Ball radius in fixed cell units. After layout, ballEdgeOffset becomes radius × cos 55°, the
     * offset on each axis of the diagonal probe point that updateBall tests when the straight
     * probes miss.
     */
    private static int ballRadius = FixedMath.divFixed(8, 24);
    private static int ballEdgeOffset = FixedMath.mulFixed(ballRadius, FixedMath.divFixed(1, 2));
    /**
     * Two thirds of a cell. It is only used as the paddle's vertical extent when a falling coin is
     * tested for pickup.
     */
    private static final int paddleWidth = FixedMath.divFixed(2, 3);
    /**
     * Added to the net line (paddleRightX) to get the depth past which updateBall drops a ball as
     * lost.
     */
    private static final int paddleCollisionPad = FixedMath.divFixed(10, 3);
    /**
     * Distances from each paddle end, in ninths of a cell. When the edge-bounce option is on,
     * every zone a landing ball falls inside nudges its angle by 20 degrees, so a ball nearer an
     * end matches more zones and is deflected further.
     */
    private static final int[] paddleEdgeZones =
        {FixedMath.divFixed(2, 9), FixedMath.divFixed(4, 9),
         FixedMath.divFixed(6, 9), FixedMath.divFixed(8, 9)};
    /**
     * Distance moved per tick at speed levels 0 to 3, indexed by ballLevel. updateBall spends a
     * quarter of it in each of four collision sub-steps. The values depend on
     * GameController.aspectNorm, and layoutBoard rebuilds the table.
     */
    private static int[] ballSpeeds =
        {FixedMath.divFixed(GameController.aspectNorm ? 8 : 10, 32), FixedMath.divFixed(GameController.aspectNorm ? 9 : 11, 32),
         FixedMath.divFixed(GameController.aspectNorm ? 10 : 12, 32), FixedMath.divFixed(GameController.aspectNorm ? 12 : 13, 32)};

    /**
     * Resting y of a ball on the paddle, which after layout is paddleBottomY minus the ball
     * diameter. It is also the top of the band in which a descending ball can hit the paddle.
     */
    public static int ballStartY = FixedMath.divFixed(66, 10);
    /**
     * A fixed-point amount added to every X at which a ball is placed relative to the paddle
     * centre, both when serving and while the paddle carries it before launch.
     */
    public static int playfieldBottom = 6656;

    /**
     * animFrameDelay is the number of ticks per frame of the glue overlay on the paddle.
     * columnFrames is that overlay's frame count, after which frameIndex wraps to 0.
     */
    static int animFrameDelay;
    static int columnFrames;
    /**
     * Indexed by effect type: 0 explosion, 1 ice blast, 2 ice, 3 speech, 4 teleport out, 5
     * teleport in. spriteFrameCounts gives the frame count and spriteFrameLimits the last argument
     * that addEffect passes to Animation.
     */
    static int[] spriteFrameLimits;
    static int[] spriteFrameCounts;
    /**
     * Shared animation channels. Channels 0–3 are the four blockSprites sets, 4 is block6, 5 bomb,
     * 6–8 the spark sets and 9 rbomb. animTicks gives the ticks per frame and frameCountLimits the
     * frame count; update steps them and drawBricks reads the resulting animIndex.
     */
    static int[] animTicks;
    static int[] frameCountLimits;

    /**
     * ready is set once layoutBoard finishes. loaded is true while the sprite tables below are
     * filled; loadSprites sets it and releaseSprites clears it.
     */
    public static boolean ready;
    public static boolean loaded;

    /**
     * Sprite tables filled by loadSprites from one image pack. In two-level arrays the first index
     * picks a variant (paddle size, block strength, spark kind or ball effect) and the second
     * picks a frame.
     */
    public static Sprite[] ballSprites;
    public static Sprite[] speechSprites;
    public static Sprite[][] ballStateSprites;
    public static Sprite[] paddleSprites;
    public static Sprite[][] paddleFrameSprites;
    public static Sprite antennaSprite;
    public static Sprite[] paddleLeftExhaustSprites;
    public static Sprite[] paddleRightExhaustSprites;
    public static Sprite[][] paddleCenterSprites;

    public static Sprite[] explosionSprites;
    public static Sprite[] iceBlastSprites;
    public static Sprite[] iceSprites;
    public static Sprite[] teleportSprites;
    public static Sprite emptyBlockSprite;
    public static Sprite blockSprite;
    public static Sprite[][] blockSprites;
    public static Sprite[] bombSprites;
    public static Sprite[] rbombSprites;
    public static Sprite[] block6Sprites;
    public static Sprite[] bonusSprites;
    public static Sprite[] bonusEffectSprites;
    public static Sprite[][] sparkSprites;
    public static Sprite[] teleportSpriteSet;

    /**
     * paint draws nothing unless this is true. State 4 sets it once a screen is built, and
     * clearLevelData resets it.
     */
    public static boolean levelActive;
    /**
     * Number of stacked screens in the loaded world. loadLevel overwrites this default from the
     * resource, and it sizes the first dimension of levelGrid, which is indexed
     * [screen][row][column].
     */
    static int levelCount = 5;
    // Cell layout: bits 0-7 block type, bits 8-15 bonus type + 1, bits 16+ index into bricks or bonusBricks
    private static int[][][] levelGrid;

    /**
     * Up to twelve balls, where null marks a free slot. State 4 allocates the array for the first
     * screen of a world and reuses it on later screens.
     */
    public static Ball[] balls;

    /**
     * Pool of 48 running effects. Finished entries are set back to null by update and reused by
     * addEffect.
     */
    private static Animation[] effects;
    /**
     * One Animation per teleporter cell (type 11) on the current screen, found through the index
     * stored in bits 16 and up of the cell.
     */
    private static Animation[] bonusBricks;
    /**
     * Up to 20 falling bonus coins, removed when caught or when Particle.step reports they are
     * done.
     */
    private static Particle[] coins;
    /**
     * For each of the 13 bonus types, which bonusSprites background to draw behind its icon (0, 1
     * or 2).
     */
    private static int[] spriteKinds;
    /**
     * One Brick per spark cell (types 7–9) on the current screen, indexed by the cell's bits 16
     * and up.
     */
    private static Brick[] bricks;

    /**
     * currentLevel is the screen being shown, or -1 right after loadLevel. maxLevel is the highest
     * screen reached in this world. previousLevel is the screen left at the last switch. nextLevel
     * is the screen that the next state-4 setup builds.
     */
    static int currentLevel;
    static int maxLevel;
    static int previousLevel;
    static int nextLevel;

    /**
     * animFrame counts ticks within the current frame and animIndex holds the current frame of
     * each channel. animDirection is the ping-pong direction, used only by channels 0–3.
     */
    private static int[] animFrame;
    private static int[] animIndex;
    private static int[] animDirection = {1, 1, 1, 1};
    /**
     * Tick counter and current frame for the glue overlay, which advances every animFrameDelay
     * ticks.
     */
    private static int frameTick;
    private static int frameIndex;

    /**
     * Screen state as update handles it: 0 waits for launch, 1 is play, 2 scrolls a screen in, 3
     * scrolls one out, 4 builds the next screen, 5 ends a completed world, 6 ends after the first
     * screen is lost, 7 and 8 load the next world, 9 shows high scores. It starts at 7 so the
     * first update loads a world.
     */
    public static int state = 7;

    /**
     * Current pixel offsets during transitions. scrollY moves bricks, effects and walls, targetX
     * moves the paddle and coins, and cursorY moves the balls. targetY, targetX2 and targetY2 are
     * their respective goals, and velocityY, velocityX and speedY their per-tick steps.
     */
    private static int scrollY;
    private static int targetX;
    private static int cursorY;
    private static int velocityY;
    private static int velocityX;
    private static int speedY;
    private static int targetY;
    private static int targetX2;
    private static int targetY2;
    /**
     * Fixed-point remainder of background scroll. It collects scrollDelta each transition tick
     * until it holds a whole unit to pass to BackgroundScene.
     */
    private static int accumulator;
    /**
     * Half a unit per tick. scrollDelta carries it with a sign chosen by the direction of the
     * current transition.
     */
    private static int scrollSpeed = FixedMath.divFixed(1, 2);
    private static int scrollDelta = scrollSpeed;

    /**
     * Index into ballSpeeds. It is reset to 0 for each world, and triggerAction keeps it within 0
     * to 3.
     */
    public static int ballLevel;
    /**
     * Ticks left before play forces a speed-up. State 4 sets it per screen; after it expires it
     * restarts from timerReset.
     */
    static int timer = 500;
    static int timerReset;

    private static Random random = new Random();

    /**
     * Totals kept across screens. Bricks and bombs add to score in hitBrick, explodeNeighbours and
     * breakIceRegion.
     */
    public static int bricksDestroyed;
    public static int score;
    public static int bonusCounter;
    public static int levelIndex;

    /**
     * gameOver is set on the state-5 path and cleared by loadLevel. easyMode chooses which of a
     * world's two data blocks loadLevel reads.
     */
    public static boolean gameOver;
    public static boolean easyMode = true;


    /**
     * Derives all pixel geometry from the screen and sprite sizes, loading the sprites first when
     * assetsReady is false. It must run before loadLevel, because loadLevel sizes its animation
     * counters from the arrays built here.
     */
    public static void layoutBoard(boolean assetsReady) {
        if (!assetsReady) {
            loadSprites();
        }
        int div3 = GameController.aspectNorm ? 8 : 10;
        int div4 = GameController.aspectNorm ? 9 : 11;
        int div5 = GameController.aspectNorm ? 10 : 12;
        int div6 = GameController.aspectNorm ? 12 : 13;
        // The speed table is rebuilt because aspectNorm may differ from its value when the static
        // initializer ran. For example, 8/32 means a quarter of a cell per tick.
        ballSpeeds = new int[4];
        ballSpeeds[0] = FixedMath.divFixed(div3, 32);
        ballSpeeds[1] = FixedMath.divFixed(div4, 32);
        ballSpeeds[2] = FixedMath.divFixed(div5, 32);
        ballSpeeds[3] = FixedMath.divFixed(div6, 32);
        // Centres the HUD panel horizontally and sits it flush with the bottom of the screen. Its
        // top, PanelHud.offsetY, anchors the paddle row and the scroll distances.
        PanelHud.offsetX = (GameCanvas.screenWidth - PanelHud.panelImage.width) >> 1;
        PanelHud.offsetY = GameCanvas.screenHeight - PanelHud.panelImage.height;
        // One cell equals the width of the empty-block art, and ten cells are centred. For
        // example, a 176-pixel screen with 12-pixel cells gives boardLeft = (176 − 120) >> 1 = 28.
        cellSize = emptyBlockSprite.width;
        boardLeft = (GameCanvas.screenWidth - cellSize * 10) >> 1;
        boardTop = cellSize >> 1;
        // rightWallX briefly holds boardLeft so that the left wall can sit one border-tile width
        // to its left. It then moves ten cells right to the far edge of the board.
        rightWallX = boardLeft;
        leftWallX = rightWallX - GameController.borderImages[0].width;
        rightWallX += cellSize * 10;
        // The paddle sits 1.25 cells above the panel, and the pixel row is then turned into cell
        // units. For example, offsetY 280 and cell 12 give 280 − 15 = 265 pixels, or about 22.08
        // cells in fixed point.
        paddleBottomY = PanelHud.offsetY - (cellSize + (cellSize >> 2));
        paddleBottomY = FixedMath.divFixed(paddleBottomY, cellSize);
        paddleRightX = paddleBottomY + FixedMath.divFixed(2, 5);
        paddleLeftX = paddleBottomY + FixedMath.toFixed(1);
        // Subtraction binds tighter than the shift, so a 7-pixel ball sprite gives (7 − 1) >> 1 =
        // 3 pixels, which is then divided by cellSize into cell units.
        ballRadius = ballSprites[0].width - 1 >> 1;
        ballRadius = FixedMath.divFixed(ballRadius, cellSize);
        ballEdgeOffset = FixedMath.cos(55);
        ballEdgeOffset = FixedMath.mulFixed(ballEdgeOffset, ballRadius);
        // A ball at rest sits one diameter above the paddle row.
        ballStartY = paddleBottomY - (ballRadius << 1);
        int k = 0;
        // Each of the three paddle sizes gets a width in cells of (sprite pixels + 1) / cellSize.
        // For example, a 36-pixel sprite with 12-pixel cells gives 37/12 ≈ 3.08.
        while (k < 3) {
            Paddle.widths[k] = FixedMath.divFixed(FixedMath.toFixed(paddleSprites[k].width + 1), FixedMath.toFixed(cellSize));
            k++;
        }
        animFrameDelay = 1;
        columnFrames = paddleFrameSprites[0].length;
        // The teleport entries use 3n − n/2 frames for n teleport sprites; for example, 6 sprites
        // give 18 − 3 = 15. The speech entry reuses the count of paddle overlay sets, which is 3
        // here.
        spriteFrameCounts = new int[]{explosionSprites.length, iceBlastSprites.length, iceSprites.length, paddleFrameSprites.length,
            3 * teleportSprites.length - (teleportSprites.length / 2), 3 * teleportSprites.length - (teleportSprites.length / 2)};
        spriteFrameLimits = new int[]{3, 2, 2, 10 / spriteFrameCounts[3], 2, 2}; 
        frameCountLimits = new int[]{blockSprites[0].length, blockSprites[1].length, blockSprites[2].length, blockSprites[3].length,
            block6Sprites.length, bombSprites.length, sparkSprites[0].length, sparkSprites[1].length, sparkSprites[2].length,
            rbombSprites.length};
        // Blocks in channels 0–4 get ticks per frame of 12, 16, 20, 24 and 28 divided by their
        // frame count, so each set sweeps its frames in roughly that many ticks. For example, 4
        // frames at 12 give one step every 3 ticks. Channels 5–9 step every 1 or 2 ticks.
        animTicks = new int[]{12 / frameCountLimits[0], 16 / frameCountLimits[1], 20 / frameCountLimits[2], 24 / frameCountLimits[3],
            28 / frameCountLimits[4], 1, 2, 2, 2, 2};
        GameController.yieldThread();
        ready = true;
    }

    /**
     * Stores bonus icon i and picks its coin background from the name suffix: _b gives 0, _g gives
     * 2, and _n or any other ending gives 1.
     */
    private static void loadSprite(ImagePack pack, int i, String name) {
        bonusEffectSprites[i] = pack.getFrame(name);
        spriteKinds[i] = 1;
        if (name.endsWith("_b")) {
            spriteKinds[i] = 0;
        }
        if (name.endsWith("_n")) {
            spriteKinds[i] = 1;
        }
        if (name.endsWith("_g")) {
            spriteKinds[i] = 2;
        }
    }

    /**
     * Loads every game sprite from one pack while the loading screen shows. The controller's state
     * is parked in subState and set to 0 during the load, then restored at the end, so the
     * caller's state comes back unchanged.
     */
    public static void loadSprites() {
        int subState = GameController.state;
        GameController.subState = subState;
        GameController.state = 0;
        GameController.progressVisible = true;
        ImagePack pack;
        ballSprites = (pack = new ImagePack("/res/game.pack", 0, 70)).getFrames("ball");
        ballStateSprites = new Sprite[2][];
        ballStateSprites[0] = pack.getFrames("ball_tf");
        ballStateSprites[1] = pack.getFrames("ball_it");
        speechSprites = pack.getFrames("pls");
        paddleSprites = pack.getFrames("pl");
        paddleFrameSprites = new Sprite[3][];
        // One glue overlay set per paddle size. drawPlayer indexes it by Paddle.paddleIndex.
        for (int idx = 0; idx < 3; idx++) {
            paddleFrameSprites[idx] = pack.getFrames("pl" + idx + "g");
        }
        paddleLeftExhaustSprites = pack.getFrames("plxle");
        paddleRightExhaustSprites = pack.getFrames("plxre");
        paddleCenterSprites = new Sprite[3][];
        for (int idx = 0; idx < 3; idx++) {
            paddleCenterSprites[idx] = pack.getFrames("pl" + idx + "ce");
        }
        emptyBlockSprite = pack.getFrame("bl0");
        blockSprite = pack.getFrame("bl1");
        blockSprites = new Sprite[4][];
        // Files bl2 to bl5 are stored at index 0 to 3, so drawBricks and hitBrick use the block
        // type minus 2 as both the set index and the animation channel.
        for (int idx = 0; idx < 4; idx++) {
            blockSprites[idx] = pack.getFrames("bl" + (idx + 2));
        }
        block6Sprites = pack.getFrames("bl6");
        bombSprites = pack.getFrames("bomb");
        rbombSprites = pack.getFrames("rbomb");
        teleportSpriteSet = pack.getFrames("teleport");
        sparkSprites = new Sprite[3][];
        // Spark sets s0- to s2- line up with cell types 7 to 9, indexed by type minus 7.
        for (int idx = 0; idx < 3; idx++) {
            sparkSprites[idx] = pack.getFrames("s" + idx + "-");
        }
        bonusSprites = new Sprite[3];
        bonusSprites[0] = pack.getFrame("bonus_b");
        bonusSprites[1] = pack.getFrame("bonus_n");
        bonusSprites[2] = pack.getFrame("bonus_g");
        // The index of each icon is the coin type that spawnCoin stores and the action number that
        // triggerAction handles when the coin is caught.
        bonusEffectSprites = new Sprite[13];
        spriteKinds = new int[13];
        loadSprite(pack, 0, "ghost_b"); 
        loadSprite(pack, 1, "fire_g"); 
        loadSprite(pack, 2, "ice_g"); 
        loadSprite(pack, 3, "glue_n"); 
        loadSprite(pack, 4, "speed-down_n"); 
        loadSprite(pack, 5, "speed-up_n"); 
        loadSprite(pack, 6, "shrink_b"); 
        loadSprite(pack, 7, "enlarge_g"); 
        loadSprite(pack, 8, "3balls_g"); 
        loadSprite(pack, 9, "net_g"); 
        loadSprite(pack, 10, "auto_n"); 
        loadSprite(pack, 11, "clock_n"); 
        loadSprite(pack, 12, "radio_n"); 
        antennaSprite = pack.getFrame("antenna");
        explosionSprites = pack.getFrames("fx_expl");
        iceBlastSprites = pack.getFrames("fx_bl_db");
        iceSprites = pack.getFrames("fx_ice_db");
        teleportSprites = pack.getFrames("fx_tel");
        // The pack's frame table is cleared once every sprite has been taken from it.
        pack.frames.clear();
        GameController.yieldThread();
        PanelHud.ensureLoaded(false);
        loaded = true;
        // Progress is forced to 100 and the canvas refreshed so the completed bar is painted
        // before the controller state is restored.
        GameController.loadProgress = 100;
        Main.canvas.refresh();
        GameController.progressVisible = false;
        GameController.state = subState;
        GameController.yieldThread();
    }

    /**
     * Drops the listed sprite references and the HUD assets and clears loaded, so a later
     * layoutBoard(false) call loads them again.
     */
    public static void releaseSprites() {
        PanelHud.unloadAssets();
        ballSprites = null;
        speechSprites = null;
        ballStateSprites = null;
        paddleSprites = null;
        paddleFrameSprites = null;
        antennaSprite = null;
        explosionSprites = null;
        iceBlastSprites = null;
        iceSprites = null;
        emptyBlockSprite = null;
        blockSprite = null;
        blockSprites = null;
        bombSprites = null;
        block6Sprites = null;
        bonusSprites = null;
        bonusEffectSprites = null;
        sparkSprites = null;
        teleportSpriteSet = null;
        loaded = false;
    }

    /**
     * Opens levels.br2 and reads world levelNo, then resets the paddle, the animation counters and
     * currentLevel for a fresh world. Every world holds two blocks, each made of a two-byte
     * little-endian length followed by that many bytes, and hardMode selects the second block.
     */
    private static void loadLevel(int levelNo, boolean hardMode) {
        InputStream stream = Main.openResource("/res/levels.br2");
        try {
            for (int lvl = 0; lvl < levelNo; lvl++) {
                // Skips both blocks of each earlier world. For example, bytes 0x2C and 0x01 form
                // the length 0x012C = 300.
                int size1 = stream.read() & 255;
                int size2 = (stream.read() << 8) & 65280;
                stream.skip(size1 | size2);
                size1 = stream.read() & 255;
                size2 = (stream.read() << 8) & 65280;
                stream.skip(size1 | size2);
            }
            if (hardMode) {
                
                int size1 = stream.read() & 255;
                int size2 = (stream.read() << 8) & 65280;
                stream.skip(size1 | size2);
            }
            // These two bytes are the chosen block's own length prefix, which is not needed once
            // the block has been selected.
            stream.read();
            stream.read();
            // After the prefix come the number of screens and the number of bonus bytes.
            levelCount = stream.read();
            int bonusRows = stream.read();
            levelGrid = null;
            GameController.yieldThread();
            // Each screen takes 30 bytes: six rows of five bytes, each byte holding two cells. A
            // byte whose low nibble is 1 and high nibble is 3 gives column col type 1 and column
            // col+1 type 3.
            levelGrid = new int[levelCount][6][10];
            for (int lvl = 0; lvl < levelCount; lvl++) {
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 10; col += 2) {
                        int packed = stream.read();
                        levelGrid[lvl][row][col] = packed & 0xF;
                        levelGrid[lvl][row][col + 1] = (packed & 0xF0) >> 4;
                    }
                }
            }
            // Each nibble either drops a bonus into a random brick of the current level or, when zero, moves on to the next level
            int slot = 0;
            // When slot reaches levelCount, idx is pushed to bonusRows to end the loop, even if
            // bonus bytes remain.
            for (int idx = 0; idx < bonusRows; idx++) {
                int packed;
                if (((packed = stream.read()) & 0xF) != 0) {
                    for (int tries = 0; tries < 10; tries++) {
                        // Taking the absolute value of the remainder keeps the column within 0 to
                        // 9 and the row within 0 to 6 exclusive, for either sign of nextInt.
                        int randCol = Math.abs(random.nextInt() % 10);
                        int randRow = Math.abs(random.nextInt() % 6);
                        // Only cells whose whole value is 2 to 6 qualify, so a cell that already
                        // carries a bonus (and so holds more than 255) is skipped. A bonus that
                        // misses ten times is dropped. Nibble value n ends up as coin type n − 1
                        // in spawnCoin.
                        if (levelGrid[slot][randRow][randCol] > 1 & levelGrid[slot][randRow][randCol] < 7) {
                            levelGrid[slot][randRow][randCol] |= (packed & 0xF) << 8;
                            tries = 10;
                        }
                    }
                } else {
                    slot++;
                }
                if ((packed & 0xF0) != 0) {
                    for (int tries = 0; tries < 10; tries++) {
                        int randCol = Math.abs(random.nextInt() % 10);
                        int randRow = Math.abs(random.nextInt() % 6);
                        if (levelGrid[slot][randRow][randCol] > 1 & levelGrid[slot][randRow][randCol] < 7) {
                            levelGrid[slot][randRow][randCol] |= (packed & 0xF0) << 4;
                            tries = 10;
                        }
                    }
                } else {
                    slot++;
                }
                if (slot == levelCount) {
                    idx = bonusRows;
                }
            }
        } catch (Exception e) {
            // Any read error stops parsing. The grid keeps whatever was read, and the resets below
            // still run.
            System.out.println("Error on GamePlay::initGame(...) :\n" + e.getMessage());
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        GameController.yieldThread();
        bricksDestroyed = 0;
        // Places the paddle at column 5, the middle of the ten columns, on the paddle row.
        Paddle.setPosition(FixedMath.toFixed(5), paddleBottomY, 1);
        Paddle.reset();
        int idx = 0;
        // Fresh counters for every channel, sized from the arrays layoutBoard built.
        animFrame = new int[animTicks.length];
        for (idx = 0; idx < animFrame.length; idx++) {
            animFrame[idx] = 0;
        }
        animIndex = new int[frameCountLimits.length];
        for (idx = 0; idx < animIndex.length; idx++) {
            animIndex[idx] = 0;
        }
        frameTick = 0;
        frameIndex = 0;
        gameOver = false;
        // With -1 here, the first state-4 setup records previousLevel as -1. That is below any
        // nextLevel, so the forward scroll-in branch is taken.
        currentLevel = -1;
    }

    /**
     * Drops the per-world grid and per-screen objects before the next world loads, and clears
     * levelActive so paint draws nothing in between.
     */
    private static void clearLevelData() {
        levelGrid = null;
        levelActive = false;
        balls = null;
        effects = null;
        coins = null;
        bonusBricks = null;
        bricks = null;
        GameController.yieldThread();
    }

    /**
     * Draws the current screen from the bottom-right cell to the top-left one, so where sprites
     * overlap, cells higher up and further left end up on top. The type in bits 0–7 picks the
     * sprite, and types not handled here draw nothing.
     */
    private static void drawBricks(Graphics g, int scrollOffset) {
        // Starts at the pixel row of row 5; scrollOffset slides the whole grid during transitions.
        int rowY = (5 * cellSize) + boardTop + scrollOffset;
        for (int row = 5; row >= 0; row--) {
            int colX = (9 * cellSize) + boardLeft;
            for (int col = 9; col >= 0; col--) {
                int kind;
                Sprite sprite;
                switch (kind = levelGrid[currentLevel][row][col] & 0xFF) {
                    case 1:
                        sprite = emptyBlockSprite;
                        sprite.draw(g, colX, rowY);
                        break;
                    case 2:
                        sprite = blockSprites[kind - 2][animIndex[kind - 2]];
                        sprite.draw(g, colX, rowY);
                        break;
                    case 3:
                        sprite = blockSprites[kind - 2][animIndex[kind - 2]];
                        sprite.draw(g, colX, rowY);
                        break;
                    case 4:
                        sprite = blockSprites[kind - 2][animIndex[kind - 2]];
                        sprite.draw(g, colX, rowY);
                        break;
                    case 5:
                        sprite = blockSprites[kind - 2][animIndex[kind - 2]];
                        sprite.draw(g, colX, rowY);
                        break;
                    case 13:
                        sprite = blockSprite;
                        sprite.draw(g, colX, rowY);
                        break;
                    case 6:
                        sprite = block6Sprites[animIndex[4]];
                        sprite.draw(g, colX, rowY);
                        break;
                    case 10:
                        sprite = bombSprites[animIndex[5]];
                        sprite.draw(g, colX, rowY);
                        break;
                    case 14:
                        sprite = rbombSprites[animIndex[9]];
                        sprite.draw(g, colX, rowY);
                        break;
                    case 7:
                        // The spark frame comes from this cell's own Brick, found by the index in
                        // bits 16 and up, rather than from a shared channel.
                        sprite = sparkSprites[kind - 7][bricks[levelGrid[currentLevel][row][col] >> 16].cycles];
                        sprite.draw(g, colX, rowY);
                        break;
                    case 8:
                        sprite = sparkSprites[kind - 7][bricks[levelGrid[currentLevel][row][col] >> 16].cycles];
                        sprite.draw(g, colX, rowY);
                        break;
                    case 9:
                        sprite = sparkSprites[kind - 7][bricks[levelGrid[currentLevel][row][col] >> 16].cycles];
                        sprite.draw(g, colX, rowY);
                        break;
                    case 11:
                        // Teleporters show the first sprite once their Animation reports finished,
                        // and the second one otherwise.
                        if (!bonusBricks[levelGrid[currentLevel][row][col] >> 16].finished) {
                            sprite = teleportSpriteSet[0];
                            sprite.draw(g, colX, rowY);
                        } else {
                            sprite = teleportSpriteSet[1];
                            sprite.draw(g, colX, rowY);
                        }
                        break;
                }
                colX -= cellSize;
            }
            rowY -= cellSize;
        }
    }

    private static void drawPlayer(Graphics g, int offsetY) {
        // Lifts all paddle parts by one pixel.
        offsetY--;
        // The net shows whenever netTimer is above PanelHud.blinkTicks. At or below it, the net is
        // hidden on ticks where netTimer is a multiple of 4, which makes it flicker.
        if (Paddle.netOn && (((Paddle.netTimer & 3) != 0) | Paddle.netTimer > PanelHud.blinkTicks)) {
            // The net is drawn on the paddleRightX line, converted from cells to pixels.
            int floorY = FixedMath.toInt(FixedMath.mulFixed(paddleRightX, FixedMath.toFixed(cellSize))) + boardTop + offsetY;
            // Tiles border tiles from boardLeft while a whole tile still fits, then draws one last
            // tile flush against rightWallX. The row therefore ends exactly at the wall even when
            // the board width is not a multiple of the tile width.
            for (int x = boardLeft; x + GameController.borderImages[1].width < rightWallX; x += GameController.borderImages[1].width) {
                GameController.borderImages[1].draw(g, x, floorY);
            }
            GameController.borderImages[1].draw(g, rightWallX - GameController.borderImages[1].width, floorY);
        }
        // Paddle frame 2 shifts the paddle and its attachments down by one pixel.
        int centerOffset = Paddle.frame == 2 ? 1 : 0;
        paddleSprites[Paddle.paddleIndex].draw(g, FixedMath.toInt(FixedMath.mulFixed(Paddle.playerX, FixedMath.toFixed(cellSize))) + boardLeft, FixedMath.toInt(FixedMath.mulFixed(Paddle.playerY, FixedMath.toFixed(cellSize))) + boardTop + offsetY + centerOffset);
        if (Paddle.frame > -1) {
            // The centre and exhaust overlays use per-size x offsets from LayoutConstants and
            // fixed drops of 11 and 6 pixels below the paddle's top.
            paddleCenterSprites[Paddle.paddleIndex][Paddle.frame].draw(g, FixedMath.toInt(FixedMath.mulFixed(Paddle.playerX, FixedMath.toFixed(cellSize))) + boardLeft + LayoutConstants.paddleCenterX[Paddle.paddleIndex], FixedMath.toInt(FixedMath.mulFixed(Paddle.playerY, FixedMath.toFixed(cellSize))) + boardTop + offsetY + 11 + centerOffset);
        }
        if (Paddle.leftAnim > -1) {
            paddleLeftExhaustSprites[Paddle.leftAnim].draw(g, FixedMath.toInt(FixedMath.mulFixed(Paddle.playerX, FixedMath.toFixed(cellSize))) + boardLeft + LayoutConstants.leftExhaustX[Paddle.paddleIndex],
                FixedMath.toInt(FixedMath.mulFixed(Paddle.playerY, FixedMath.toFixed(cellSize))) + boardTop + offsetY + 6 + centerOffset);
        }
        if (Paddle.rightAnim > -1) {
            paddleRightExhaustSprites[Paddle.rightAnim].draw(g, FixedMath.toInt(FixedMath.mulFixed(Paddle.playerX, FixedMath.toFixed(cellSize))) + boardLeft + LayoutConstants.rightExhaustX[Paddle.paddleIndex],
                FixedMath.toInt(FixedMath.mulFixed(Paddle.playerY, FixedMath.toFixed(cellSize))) + boardTop + offsetY + 6 + centerOffset);
        }
        // Centres the antenna on the paddle midpoint (playerX plus half the width, in pixels,
        // minus half the sprite width) and stands it on the paddle's top edge.
        if (Paddle.radioOn && (((Paddle.radioTimer & 3) != 0) | Paddle.radioTimer > PanelHud.antennaBlinkTicks)) {
            antennaSprite.draw(g, FixedMath.toInt(FixedMath.mulFixed(Paddle.playerX + (Paddle.width >> 1), FixedMath.toFixed(cellSize))) + boardLeft - (antennaSprite.width >> 1),
                FixedMath.toInt(FixedMath.mulFixed(Paddle.playerY, FixedMath.toFixed(cellSize))) + boardTop + offsetY - antennaSprite.height);
        }
        // Glue blinks on alternate ticks once glueTimer is at or below blinkTicks. The overlay is
        // centred using (paddle width − overlay width) >> 1; for example, 36 and 30 pixels give 3.
        if (Paddle.glueOn && (((Paddle.glueTimer & 1) != 0) | Paddle.glueTimer > PanelHud.blinkTicks)) {
            paddleFrameSprites[Paddle.paddleIndex][frameIndex].draw(g, FixedMath.toInt(FixedMath.mulFixed(Paddle.playerX, FixedMath.toFixed(cellSize))) + boardLeft + (paddleSprites[Paddle.paddleIndex].width -
                paddleFrameSprites[Paddle.paddleIndex][0].width >> 1), FixedMath.toInt(FixedMath.mulFixed(Paddle.playerY, FixedMath.toFixed(cellSize))) + boardTop + offsetY - 1);
        }
    }

    /**
     * Coin positions are fixed cell units. Multiplying by the integer cellSize and then converting
     * to an integer gives pixels, where the background and the bonus icon are both centred.
     */
    private static void drawCoins(Graphics g, int offsetY) {
        int halfW = bonusSprites[0].width >> 1;
        int halfH = bonusSprites[0].height >> 1;
        for (int idx = 0; idx < coins.length; idx++) {
            if (coins[idx] != null) {
                int px = FixedMath.toInt(coins[idx].x * cellSize) + boardLeft;
                int py = FixedMath.toInt(coins[idx].y * cellSize) + boardTop + offsetY;
                bonusSprites[spriteKinds[coins[idx].type]].draw(g, px - halfW, py - halfH);
                bonusEffectSprites[coins[idx].type].draw(g, px - (bonusEffectSprites[coins[idx].type].width >> 1), py - (bonusEffectSprites[coins[idx].type].height >> 1));
            }
        }
    }

    /**
     * Effect x and y are pixel centres precomputed by addEffect; only speech (type 4) receives raw
     * pixel coordinates from its caller.
     */
    private static void drawEffects(Graphics g, int offsetY) {
        for (int idx = 0; idx < effects.length; idx++) {
            if (effects[idx] != null) {
                switch (effects[idx].type) {
                    case 0:
                        explosionSprites[effects[idx].frameIndex].draw(g, effects[idx].x + LayoutConstants.explosionOffsets[effects[idx].frameIndex][0], effects[idx].y + LayoutConstants.explosionOffsets[effects[idx].frameIndex][1] + offsetY);
                        break;
                    case 1:
                        iceBlastSprites[effects[idx].frameIndex].draw(g, effects[idx].x + LayoutConstants.iceBlastOffsets[effects[idx].frameIndex][0], effects[idx].y + offsetY + LayoutConstants.iceBlastOffsets[effects[idx].frameIndex][1]);
                        break;
                    case 2:
                        iceSprites[effects[idx].frameIndex].draw(g, effects[idx].x - (iceSprites[effects[idx].frameIndex].width >> 1), effects[idx].y - (iceSprites[effects[idx].frameIndex].height >> 1) + offsetY);
                        break;
                    case 3:
                        // Type 3 plays the ice-blast frames backwards. For example, with
                        // frameCount 5, frameIndex 0 shows frame 4.
                        iceBlastSprites[effects[idx].frameCount - effects[idx].frameIndex - 1].draw(g, effects[idx].x + LayoutConstants.iceBlastOffsets[effects[idx].frameCount - effects[idx].frameIndex - 1][0], effects[idx].y + offsetY + LayoutConstants.iceBlastOffsets[effects[idx].frameCount - effects[idx].frameIndex - 1][1]);
                        break;
                    case 4:
                        // Speech can run more frames than there are speech sprites; the extra
                        // frames draw nothing.
                        if (effects[idx].frameIndex < speechSprites.length) {
                            speechSprites[effects[idx].frameIndex].draw(g, effects[idx].x - (speechSprites[effects[idx].frameIndex].width >> 1), effects[idx].y + offsetY);
                        }
                        break;
                    case 5:
                    case 6:
                        // Teleport effects can draw several layered frames at once, and an index
                        // of -1 leaves a layer empty.
                        int[] frameIdxs = effects[idx].getFrameIndices();
                        for (int pos = 0; pos < frameIdxs.length; pos++) {
                            if (frameIdxs[pos] != -1) {
                                teleportSprites[frameIdxs[pos]].draw(g, effects[idx].x - (teleportSprites[frameIdxs[pos]].width >> 1), effects[idx].y - (teleportSprites[frameIdxs[pos]].height >> 1) + offsetY);
                            }
                        }
                }
            }
        }
    }

    /**
     * Draws each ball, with a three-frame trail when fire or ice is on.
     */
    private static void drawBalls(Graphics g, int offsetY) {
        for (int idx = 0; idx < balls.length; idx++) {
            if (balls[idx] != null) {
                // Later checks win, so the sprite priority is ice (3), then fire (2), then a
                // pending reset (4), then ghost (1), then plain (0).
                int kind = 0;
                if (balls[idx].ghostOn) {
                    kind = 1;
                }
                if (balls[idx].resetPending) {
                    kind = 4;
                }
                if (balls[idx].fireOn) {
                    kind = 2;
                }
                if (balls[idx].iceOn) {
                    kind = 3;
                }
                if (balls[idx].fireOn | balls[idx].iceOn) {
                    // Trail points are drawn from the oldest, index 2, to the newest, each centred
                    // on the ball sprite and shifted by the same 3-pixel offset as the ball so
                    // they line up.
                    for (int trail = 2; trail >= 0; trail--) {
                        ballStateSprites[kind - 2][trail].draw(g, FixedMath.toInt(FixedMath.mulFixed(balls[idx].trailX[trail], FixedMath.toFixed(cellSize))) + boardLeft - 3 + (ballSprites[kind].width - ballStateSprites[kind - 2][trail].width >> 1),
                            FixedMath.toInt(FixedMath.mulFixed(balls[idx].trailY[trail], FixedMath.toFixed(cellSize))) + boardTop - 3 + offsetY + (ballSprites[kind].height - ballStateSprites[kind - 2][trail].height >> 1));
                    }
                }
                ballSprites[kind].draw(g, FixedMath.toInt(FixedMath.mulFixed(balls[idx].posX, FixedMath.toFixed(cellSize))) + boardLeft - 3, FixedMath.toInt(FixedMath.mulFixed(balls[idx].posY, FixedMath.toFixed(cellSize))) + boardTop - 3 + offsetY);
            }
        }
    }

    /**
     * Draws a top border just above the board on the last screen only, since that is the screen
     * whose top the ball bounces off. It then draws the side walls, plus optional outer borders.
     */
    private static void drawWalls(Graphics g, int offsetY) {
        if (levelActive && currentLevel == levelCount - 1) {
            int wallY = -GameController.borderImages[1].height + boardTop + offsetY;
            for (int x = 0; x < GameCanvas.screenWidth; x += GameController.borderImages[1].width) {
                GameController.borderImages[1].draw(g, x, wallY);
            }
        }
        // Tiles upward from the bottom of the screen until a tile lies wholly above the top, so a
        // partly visible top tile is still drawn.
        int rowY = GameCanvas.screenHeight;
        while (rowY > -GameController.borderImages[0].height) {
            GameController.borderImages[0].draw(g, leftWallX, rowY);
            GameController.borderImages[0].draw(g, rightWallX, rowY);
            rowY -= GameController.borderImages[0].height;
        }
        // The outer strips sit beyond each wall: left of leftWallX, and right of the right wall
        // tile.
        if (GameController.borderImages[2] != null) {
            int leftX = leftWallX - GameController.borderImages[2].width;
            int rightX = rightWallX + GameController.borderImages[0].width;
            rowY = GameCanvas.screenHeight;
            while (rowY > -GameController.borderImages[2].height) {
                GameController.borderImages[2].draw(g, leftX, rowY);
                GameController.borderImages[2].draw(g, rightX, rowY);
                rowY -= GameController.borderImages[2].height;
            }
        }
    }


    /**
     * Draws only in states 0–3. Bricks, effects and walls follow scrollY, the paddle and coins
     * follow targetX, and balls follow cursorY, so the three layers slide separately during
     * transitions.
     */
    public static void paint(Graphics g) {
        if (!levelActive) {
            return;
        }
        switch (state) {
            case 7:
            case 5:
            case 4:
            default:
                return;
            case 0:
            case 1:
            case 2:
            case 3:
                drawBricks(g, scrollY);
                drawEffects(g, scrollY);
                drawPlayer(g, targetX);
                drawCoins(g, targetX);
                drawBalls(g, cursorY);
                drawWalls(g, scrollY);
                // In states 0 and 2 the HUD message shows, along with the number of screens left
                // including this one. For example, 5 screens on screen 0 shows 5.
                if ((state == 0) | (state == 2)) {
                    PanelHud.drawMessage(
                        g,
                        (currentLevel + 1 != levelCount) ? GameController.task0Text : GameController.task1Text,
                        levelCount - currentLevel);
                }
                return;
        }
    }


    /**
     * Runs one tick of the current state. The shared animation channels and the glue overlay then
     * advance below, whatever the state.
     */
    public static void update() {
        boolean levelComplete = false;
        boolean retry = false;
        int nextState;
        switch (state) {
            // levelIndex is incremented before use, so the world loaded is the one after the
            // current index. Once it runs past the world menu's entries, control falls through to
            // the high-score path.
            case 7:
            case 8:
                maxLevel = 0;
                if (++levelIndex < GameController.worldMenu.entryEnabled.length) {
                    clearLevelData();
                    // hardMode is the inverse of easyMode.
                    loadLevel(levelIndex, easyMode ? false : true);
                    ballLevel = 0;
                    timer = 500;
                    nextState = 4;
                    state = nextState;
                    break;
                }
            case 9:
                GameController.clearKeys();
                InfoScreen.loadHiscores();
                GameController.returnState = 7;
                GameController.state = 10;
                nextState = 7;
                state = nextState;
                break;
            // A completed world hands control to controller state 11, remembers where to return,
            // moves on to state 8 so the next world loads, and sets gameOver.
            case 5:
                GameController.returnState = GameController.state;
                GameController.state = 11;
                state = 8;
                gameOver = true;
                break;
            // Losing the first screen goes to controller state 11, then state 9, which shows high
            // scores. It also asks for the music to restart.
            case 6:
                GameController.returnState = GameController.state;
                GameController.state = 11;
                state = 9;
                GameController.restartSndPending = true;
                break;
            // Builds the screen nextLevel: centres the paddle, serves or recycles balls, indexes
            // spark and teleporter cells, and chooses the scroll-in motion.
            case 4:
                // Centres the paddle: 5 cells minus half its width.
                Paddle.playerX = FixedMath.toFixed(5) - Math.abs(Paddle.width >> 1);
                if (balls == null) {
                    balls = new Ball[12];
                    // Serves with an angle of 270 ± 49 degrees (221 to 319), which points upward
                    // because y grows downward.
                    balls[0] = new Ball(playfieldBottom + Paddle.playerX + ((Paddle.width >> 1)) - ballRadius, ballStartY, 270 + random.nextInt() % 50);
                } else {
                    // Balls above the top edge, the ones that carried play up to this screen, are
                    // moved back onto the paddle and their trails collapsed onto them. All other
                    // balls are removed. If none was moved, a fresh ball is served in slot 0.
                    int recycled = 0;
                    for (int idx = 0; idx < balls.length; idx++) {
                        if (balls[idx] != null) {
                            if (balls[idx].posY - ballRadius < 0) {
                                balls[idx].ghostOn = false;
                                balls[idx].posX = playfieldBottom + Paddle.playerX + ((Paddle.width >> 1)) - ballRadius;
                                balls[idx].posY = ballStartY;
                                balls[idx].angle = 270 + random.nextInt() % 50;
                                for (int trail = 0; trail < balls[idx].trailX.length; trail++) {
                                    balls[idx].trailX[trail] = balls[idx].posX;
                                    balls[idx].trailY[trail] = balls[idx].posY;
                                }
                                recycled = 1;
                            } else {
                                balls[idx] = null;
                            }
                        }
                    }
                    if (recycled == 0) {
                        balls[0] = new Ball(playfieldBottom + Paddle.playerX + ((Paddle.width >> 1)) - ballRadius, ballStartY, 270 + random.nextInt() % 50);
                    }
                }
                effects = new Animation[48];
                coins = new Particle[20];
                // Two passes: the first counts spark cells (types 7–9) to size bricks, the second
                // writes each cell's Brick index into bits 16 and up. The & 0xFF also removes any
                // bonus from those cells.
                int brickCount = 0;
                for (int row = 0; row < levelGrid[0].length; row++) {
                    for (int col = 0; col < levelGrid[0][0].length; col++) {
                        if ((levelGrid[nextLevel][row][col] & 0xFF) > 6 & (levelGrid[nextLevel][row][col] & 0xFF) < 10) {
                            brickCount++;
                        }
                    }
                }
                bricks = new Brick[brickCount];
                int brickIdx = 0;
                for (int row = 0; row < levelGrid[0].length; row++) {
                    for (int col = 0; col < levelGrid[0][0].length; col++) {
                        if ((levelGrid[nextLevel][row][col] & 0xFF) > 6 & (levelGrid[nextLevel][row][col] & 0xFF) < 10) {
                            levelGrid[nextLevel][row][col] = (levelGrid[nextLevel][row][col] & 0xFF) | (brickIdx << 16);
                            // The Brick variant is 0 to 2, the cell type minus 7.
                            bricks[brickIdx++] = new Brick((levelGrid[nextLevel][row][col] & 0xFF) - 7);
                        }
                    }
                }
                int bonusCount = 0;
                for (int row = 0; row < levelGrid[0].length; row++) {
                    for (int col = 0; col < levelGrid[0][0].length; col++) {
                        if ((levelGrid[nextLevel][row][col] & 0xFF) == 11) {
                            bonusCount++;
                        }
                    }
                }
                bonusBricks = new Animation[bonusCount];
                int bonusIdx = 0;
                for (int row = 0; row < levelGrid[0].length; row++) {
                    for (int col = 0; col < levelGrid[0][0].length; col++) {
                        if ((levelGrid[nextLevel][row][col] & 0xFF) == 11) {
                            levelGrid[nextLevel][row][col] = (levelGrid[nextLevel][row][col] & 0xFF) | (bonusIdx << 16);
                            // Teleporters become Animation type 4 (11 − 7), with the column and
                            // row stored as its position.
                            bonusBricks[bonusIdx++] = new Animation((levelGrid[nextLevel][row][col] & 0xFF) - 7, col, row, 10, 10);
                        }
                    }
                }
                Paddle.netOn = false;
                Paddle.netTimer = 0;
                previousLevel = currentLevel;
                currentLevel = nextLevel;
                if (maxLevel < currentLevel) {
                    maxLevel = currentLevel;
                }
                PanelHud.visible = true;
                levelActive = true;
                // Gives each screen a time budget. For example, a processTick of 50 gives 600
                // ticks before triggerAction(5) speeds the ball up.
                timer = 30000 / GameController.processTick;
                int delta;
                // Coming down from a higher screen: all three layers start at the panel top and
                // slide to 0 together. For example, offsetY 280 gives a step of −14 per tick for
                // 20 ticks, with the background scrolling the other way.
                if (previousLevel > nextLevel) {
                    int panelY = PanelHud.offsetY;
                    scrollY = panelY;
                    targetX = panelY;
                    cursorY = panelY;
                    targetY = 0;
                    targetX2 = 0;
                    targetY2 = 0;
                    int step = (targetY2 - cursorY) / 20;
                    velocityX = step;
                    speedY = step;
                    velocityY = step;
                    // A distance under 20 pixels would truncate to a step of 0 and never arrive,
                    // so a step of ±1 is used in its place.
                    if (speedY == 0) {
                        if (targetY2 - cursorY < 0) {
                            velocityX = -1;
                            speedY = -1;
                            velocityY = -1;
                        }
                        if (targetY2 - cursorY > 0) {
                            velocityX = 1;
                            speedY = 1;
                            velocityY = 1;
                        }
                    }
                    delta = -scrollSpeed;
                } else {
                    // Going forward: bricks start one board height above their place and the
                    // paddle and balls start low, all sliding to 0. With boardTop 6, cell 12 and
                    // offsetY 280, the paddle moves 202 pixels at −10 and is clamped on the 21st
                    // tick, while the bricks move 78 pixels at +3 in 26 ticks.
                    targetY = 0;
                    targetX2 = 0;
                    targetY2 = 0;
                    cursorY = targetX = PanelHud.offsetY - (boardTop + (cellSize * 6));
                    speedY = velocityX = (targetY2 - cursorY) / 20;
                    if (speedY == 0) {
                        if (targetY2 - cursorY < 0) {
                            velocityX = -1;
                            speedY = -1;
                        }
                        if (targetY2 - cursorY > 0) {
                            velocityX = 1;
                            speedY = 1;
                        }
                    }
                    scrollY = -(boardTop + (cellSize * 6));
                    velocityY = (targetY - scrollY) / 20;
                    if (velocityY == 0) {
                        if (targetY - scrollY < 0) {
                            velocityY = -1;
                        }
                        if (targetY - scrollY > 0) {
                            velocityY = 1;
                        }
                    }
                    delta = scrollSpeed;
                }
                scrollDelta = delta;
                // Scroll-in runs in state 2, which hands over to the launch wait, state 0, when
                // done.
                state = 2;
                GameController.yieldThread();
                if (previousLevel > nextLevel) {
                    GameController.playSound(1);
                    break;
                } else {
                    GameController.playSound(2);
                    break;
                }
            // Waiting for launch: fire or up starts play, back pauses, and left or right move the
            // paddle with the resting balls.
            case 0:
                if (KeyInput.fire | KeyInput.up) {
                    GameController.clearKeys();
                    state = 1;
                    PanelHud.visible = false;
                }
                if (KeyInput.back) {
                    GameController.clearKeys();
                    GameController.instance.pauseGame();
                }
                if (KeyInput.left | KeyInput.right) {
                    PanelHud.visible = false;
                    updateCursor();
                    if (KeyInput.left) {
                        Paddle.moveLeft();
                    }
                    if (KeyInput.right) {
                        Paddle.moveRight();
                    }
                    // Resting balls follow the paddle centre, and their trails are reset to the
                    // new x so no streak is drawn.
                    for (int idx = 0; idx < balls.length; idx++) {
                        if (balls[idx] != null) {
                            balls[idx].posX = playfieldBottom + Paddle.playerX + ((Paddle.width >> 1)) - ballRadius;
                            for (int trail = 0; trail < balls[idx].trailX.length; trail++) {
                                balls[idx].trailX[trail] = balls[idx].posX;
                            }
                        }
                    }
                } else {
                    Paddle.moveDir = 0;
                }
                Paddle.tick();
                break;
            case 1:
                int movingBalls = 0;
                // Only the last screen can be cleared by breaking blocks: it is clear once no cell
                // of type 2–6 remains. The loop indices are pushed to their limits to stop at the
                // first block found.
                if (currentLevel == levelCount - 1) {
                    int remaining = 0;
                    for (int row = 0; row < 6; row++) {
                        for (int col = 0; col < 10; col++) {
                            if ((levelGrid[currentLevel][row][col] & 0xF) > 1 & (levelGrid[currentLevel][row][col] & 0xF) < 7) {
                                remaining++;
                                col = 10;
                                row = 6;
                            }
                        }
                    }
                    levelComplete = remaining == 0;
                }
                // movingBalls counts balls alive before this tick's movement. A ball lost during
                // this tick is only noticed as a retry on the next tick.
                for (int idx = 0; idx < balls.length; idx++) {
                    if (balls[idx] != null) {
                        levelComplete = updateBall(idx, levelComplete);
                        movingBalls++;
                    }
                }
                Paddle.tick();
                boolean movedLeft = false;
                boolean movedRight = false;
                // Auto-play overrides left and right input and steers toward the first live ball
                // only.
                if (Paddle.autoOn) {
                    KeyInput.left = false;
                    KeyInput.right = false;
                    for (int idx = 0; idx < balls.length; idx++) {
                        if (balls[idx] != null) {
                            if (balls[idx].posX < Paddle.playerX + (Paddle.width >> 1)) {
                                movedLeft = Paddle.moveLeft();
                            }
                            if (balls[idx].posX > Paddle.playerX + (Paddle.width >> 1)) {
                                movedRight = Paddle.moveRight();
                            }
                            idx = balls.length;
                        }
                    }
                }
                if (KeyInput.left | KeyInput.right) {
                    updateCursor();
                } else {
                    Paddle.moveDir = 0;
                }
                if (KeyInput.left) {
                    movedLeft = Paddle.moveLeft();
                }
                if (KeyInput.right) {
                    movedRight = Paddle.moveRight();
                }
                // Glued (frozen) balls move with the paddle by the same step, but only when the
                // move succeeded.
                if (movedLeft | movedRight) {
                    for (int idx = 0; idx < balls.length; idx++) {
                        if (balls[idx] != null && balls[idx].frozen) {
                            if (movedLeft) {
                                balls[idx].posX -= Paddle.moveStep;
                            }
                            if (movedRight) {
                                balls[idx].posX += Paddle.moveStep;
                            }
                        }
                    }
                }
                // With the radio power-up, up and down turn every ball by 15 degrees, kept within
                // 0 to 359.
                if (Paddle.radioOn) {
                    for (int idx = 0; idx < balls.length; idx++) {
                        if (balls[idx] != null) {
                            if (KeyInput.up) {
                                balls[idx].angle -= 15;
                            }
                            if (KeyInput.down) {
                                balls[idx].angle += 15;
                            }
                            if (balls[idx].angle < 0) {
                                balls[idx].angle += 360;
                            }
                            if (balls[idx].angle >= 360) {
                                balls[idx].angle -= 360;
                            }
                        }
                    }
                }
                for (int idx = 0; idx < bricks.length; idx++) {
                    bricks[idx].tick(Paddle.clockOn);
                }
                // Finished effects are freed. A finished type-3 effect turns its cell into a
                // type-2 block, overwriting any bonus bits.
                for (int idx = 0; idx < effects.length; idx++) {
                    if (effects[idx] != null && effects[idx].advance()) {
                        if (effects[idx].type == 3) {
                            levelGrid[currentLevel][effects[idx].dy][effects[idx].dx] = 2;
                        }
                        effects[idx] = null;
                    }
                }
                for (int idx = 0; idx < bonusBricks.length; idx++) {
                    bonusBricks[idx].advance();
                }
                // A coin is caught when its margin box overlaps the paddle box. It applies its
                // bonus and is removed before it can take another step.
                for (int idx = 0; idx < coins.length; idx++) {
                    if (coins[idx] != null) {
                        if (coins[idx].x + Particle.marginX > Paddle.playerX & coins[idx].x - Particle.marginX < Paddle.playerX + Paddle.width
                            & coins[idx].y + Particle.marginY > Paddle.playerY & coins[idx].y - Particle.marginY < Paddle.playerY + paddleWidth) {
                            triggerAction(coins[idx].type);
                            coins[idx] = null;
                        }
                        if (coins[idx] != null && coins[idx].step()) {
                            coins[idx] = null;
                        }
                    }
                }
                if (movingBalls == 0) {
                    retry = true;
                }
                if (KeyInput.back) {
                    GameController.clearKeys();
                    GameController.instance.pauseGame();
                }
                // A matched code sequence jumps straight to building the last screen, with no
                // scroll.
                if (CodeDetector.matchedSeqB) {
                    GameController.clearKeys();
                    nextLevel = levelCount - 1;
                    state = 4;
                    CodeDetector.matchedSeqB = false;
                }
                // Clearing the screen, or a matched code, scrolls out toward currentLevel + 1,
                // with every layer moving from 0 to the panel top. If that would pass the last
                // screen, state 5 ends the world.
                if (levelComplete | CodeDetector.matchedSeqC) {
                    CodeDetector.matchedSeqC = false;
                    GameController.clearKeys();
                    nextLevel = currentLevel + 1;
                    state = 3;
                    targetX = 0;
                    cursorY = 0;
                    scrollY = 0;
                    int panelY = PanelHud.offsetY;
                    targetX2 = panelY;
                    targetY2 = panelY;
                    targetY = panelY;
                    int step = (targetY2 - cursorY) / 20;
                    velocityX = step;
                    speedY = step;
                    velocityY = step;
                    if (speedY == 0) {
                        if (targetY2 - cursorY < 0) {
                            velocityX = -1;
                            speedY = -1;
                            velocityY = -1;
                        }
                        if (targetY2 - cursorY > 0) {
                            velocityX = 1;
                            speedY = 1;
                            velocityY = 1;
                        }
                    }
                    scrollDelta = scrollSpeed;
                    if (nextLevel == levelCount) {
                        GameController.clearKeys();
                        nextLevel = 0;
                        previousLevel = 0;
                        state = 5;
                    }
                }
                // Runs after the completion block, so if both happen in one tick, the retry
                // settings win. The paddle and balls slide down one board height while the bricks
                // slide up off the screen.
                if (retry) {
                    nextLevel = currentLevel - 1;
                    state = 3;
                    scrollY = 0;
                    targetX = 0;
                    cursorY = 0;
                    targetY2 = targetX2 = PanelHud.offsetY - (boardTop + (cellSize * 6));
                    speedY = velocityX = (targetY2 - cursorY) / 20;
                    if (speedY == 0) {
                        if (targetY2 - cursorY < 0) {
                            velocityX = -1;
                            speedY = -1;
                        }
                        if (targetY2 - cursorY > 0) {
                            velocityX = 1;
                            speedY = 1;
                        }
                    }
                    targetY = -(boardTop + (cellSize * 6));
                    velocityY = (targetY - scrollY) / 20;
                    if (velocityY == 0) {
                        if (targetY - scrollY < 0) {
                            velocityY = -1;
                        }
                        if (targetY - scrollY > 0) {
                            velocityY = 1;
                        }
                    }
                    scrollDelta = -scrollSpeed;
                    // Losing screen 0 ends the run: the music stops, a sound plays, and this
                    // thread sleeps for three seconds. Main.lastFrameTime is then restamped to the
                    // time after the pause before state 6.
                    if (nextLevel < 0) {
                        GameController.clearKeys();
                        nextLevel = 0;
                        previousLevel = 0;
                        GameController.sound.stop();
                        GameController.playSound(3);
                        try {
                            Thread.sleep(3000L);
                        } catch (Exception e) {
                        }
                        Main.lastFrameTime = System.currentTimeMillis();
                        state = 6;
                    }
                }
                // When the countdown runs out, ball speed rises one level and the countdown
                // restarts from timerReset.
                if (--timer < 0) {
                    timer = timerReset;
                    triggerAction(5);
                }
                break;
            // Moves each layer one step toward its goal and clamps it on overshoot. Once all three
            // have arrived, scroll-in (state 2) waits for launch and scroll-out (state 3) builds
            // the next screen.
            case 2:
            case 3:
                targetX += velocityX;
                if ((velocityX < 0 & targetX < targetX2) | (velocityX > 0 & targetX > targetX2)) {
                    targetX = targetX2;
                }
                cursorY += speedY;
                if ((speedY < 0 & cursorY < targetY2) | (speedY > 0 & cursorY > targetY2)) {
                    cursorY = targetY2;
                }
                scrollY += velocityY;
                if ((velocityY < 0 & scrollY < targetY) | (velocityY > 0 & scrollY > targetY)) {
                    scrollY = targetY;
                }
                if (targetX == targetX2 & cursorY == targetY2 & scrollY == targetY) {
                    state = (state == 2) ? 0 : 4;
                }
                // The background scrolls only in whole units. For example, at ±0.5 per tick it
                // moves one unit every second tick.
                accumulator += scrollDelta;
                if (FixedMath.toInt(accumulator) >= 1 | FixedMath.toInt(accumulator) <= -1) {
                    BackgroundScene.scrollY += FixedMath.toInt(accumulator);
                    accumulator = 0;
                }
        }
        // Channels 0–3 ping-pong; for example, 3 frames play 0, 1, 2, 1, 0, 1, and so on. A set
        // with a single frame stays at 0. The other channels loop back to 0 after their last
        // frame.
        for (int idx = 0; idx < animTicks.length; idx++) {
            if (++animFrame[idx] == animTicks[idx]) {
                animFrame[idx] = 0;
                if (idx < 4) {
                    if (animIndex[idx] + animDirection[idx] == frameCountLimits[idx]) {
                        animDirection[idx] = -1;
                    }
                    if (animIndex[idx] + animDirection[idx] == -1) {
                        animDirection[idx] = 1;
                    }
                    if (frameCountLimits[idx] > 1) {
                        animIndex[idx] += animDirection[idx];
                    }
                } else if (++animIndex[idx] == frameCountLimits[idx]) {
                    animIndex[idx] = 0;
                }
            }
        }
        // Steps the glue overlay frame, wrapping at columnFrames.
        if (++frameTick == animFrameDelay) {
            frameTick = 0;
            if (++frameIndex >= columnFrames) {
                frameIndex = 0;
            }
        }
    }

    /**
     * Spawns a background bubble at the paddle's trailing edge once per change of direction: the
     * right edge when turning left, the left edge when turning right. moveDir records the
     * direction so holding a key does not spawn more.
     */
    private static void updateCursor() {
        if (KeyInput.left && Paddle.moveDir != -1) {
            BackgroundScene.spawnBubble(FixedMath.toInt(FixedMath.mulFixed(Paddle.playerX, FixedMath.toFixed(cellSize))) + boardLeft + paddleSprites[Paddle.paddleIndex].width,
                FixedMath.toInt(FixedMath.mulFixed(Paddle.playerY, FixedMath.toFixed(cellSize))) + boardTop);
            Paddle.moveDir = -1;
        }
        if (KeyInput.right && Paddle.moveDir != 1) {
            BackgroundScene.spawnBubble(FixedMath.toInt(FixedMath.mulFixed(Paddle.playerX, FixedMath.toFixed(cellSize))) + boardLeft,
                FixedMath.toInt(FixedMath.mulFixed(Paddle.playerY, FixedMath.toFixed(cellSize))) + boardTop);
            Paddle.moveDir = 1;
        }
    }

    /**
     * Moves ball idx through four quarter-speed sub-steps, checking walls, the paddle, the net and
     * bricks at each one. It returns levelComplete, set to true if the ball leaves the top of a
     * screen that is not the last.
     */
    private static boolean updateBall(int idx, boolean levelComplete) {
        boolean result = levelComplete;
        for (int step = 0; step < 4; step++) {
            if (balls[idx] != null) {
                // Fire or up releases a glued ball at any sub-step.
                if (KeyInput.fire || KeyInput.up) {
                    balls[idx].frozen = false;
                }
                boolean bounced = false;
                boolean lost = false;
                // & binds tighter than |, so this is one test per wall: past the left edge while
                // heading left (90 to 270 degrees), or past the right edge while heading right.
                boolean hitHoriz = balls[idx].posX - ballRadius < 0 & (balls[idx].angle > 90 & balls[idx].angle < 270)
                        | balls[idx].posX + (ballRadius << 1) >= FixedMath.toFixed(10) & (balls[idx].angle > 270 | balls[idx].angle < 90);
                // On every screen but the last, a ball more than 2 cells above the top counts as
                // leaving upward. On the last screen it is pushed back to the edge and bounces.
                if (currentLevel != levelCount - 1) {
                    if (balls[idx].posY - ballRadius < FixedMath.toFixed(-2)) {
                        result = true;
                    }
                } else if (balls[idx].posY - ballRadius < 0) {
                    bounced = true;
                    balls[idx].posY = ballRadius;
                }
                // A descending ball in the band just under ballStartY hits the paddle if its x
                // lies within the paddle. It is then snapped to the resting height and the paddle
                // flashes.
                if (balls[idx].posY >= ballStartY & balls[idx].posY <= ballStartY + 61166 & balls[idx].angle < 180) {
                    boolean onPaddle;
                    bounced |= onPaddle = balls[idx].posX >= Paddle.playerX & balls[idx].posX <= Paddle.playerX + Paddle.width;
                    if (onPaddle) {
                        balls[idx].posY = ballStartY;
                        Paddle.flashTimer = 3;
                        if (GameController.optionMenu.entryEnabled[0]) {
                            // Zone example: a ball heading straight down at 90 degrees within 2/9
                            // cell of the left end gains 20 degrees per matching zone while below
                            // 130, so it becomes 110 and then 130 and stops.
                            for (int zone = 0; zone < paddleEdgeZones.length; zone++) {
                                if (balls[idx].posX <= Paddle.playerX + paddleEdgeZones[zone] & balls[idx].angle < 130) {
                                    balls[idx].angle += 20;
                                }
                                if (balls[idx].posX >= Paddle.playerX + Paddle.width - paddleEdgeZones[zone] & balls[idx].angle > 50) {
                                    balls[idx].angle -= 20;
                                }
                            }
                        } else {
                            // Otherwise the angle varies linearly with the offset from the centre:
                            // the centre gives 90, the right end 90 − 80 = 10, and the left end
                            // 170. Every paddle hit also bounces vertically below.
                            int half = Paddle.width >> 1;
                            int offset = balls[idx].posX - (Paddle.playerX + half);
                            balls[idx].angle = 90 - FixedMath.toInt(FixedMath.mulFixed(FixedMath.divFixed(offset, half), FixedMath.toFixed(80)));
                        }
                    }
                    // With glue on, a ball that is not already held gets Ball effect 5 and a
                    // speech effect above the paddle.
                    if (onPaddle & Paddle.glueOn & !balls[idx].frozen) {
                        balls[idx].applyEffect(5);
                        addEffect(4, FixedMath.toInt(FixedMath.mulFixed(balls[idx].posX + ballRadius, FixedMath.toFixed(cellSize))) + boardLeft, 
                            FixedMath.toInt(FixedMath.mulFixed(Paddle.playerY, FixedMath.toFixed(cellSize))) + boardTop - speechSprites[0].height);
                    }
                }
                if (balls[idx].posY + ballRadius >= paddleRightX + paddleCollisionPad) {
                    lost = true;
                }
                // & binds tighter than |, so the ball also bounces when the net is on and its
                // bottom lies within one cell below the net line while it is descending.
                boolean hitVert = bounced | Paddle.netOn & balls[idx].posY + (ballRadius << 1) >= paddleRightX & balls[idx].posY + (ballRadius << 1) < paddleRightX + FixedMath.toFixed(1) & balls[idx].angle < 180;
                if (hitHoriz | hitVert) {
                    GameController.playSound(8);
                }
                // Probes the cells ahead on each axis for the ball's quadrant. Only if both miss
                // is a diagonal point tested, and a diagonal hit bounces on both axes.
                if (balls[idx].angle < 90) {
                    hitVert = hitVert | hitBrick(FixedMath.toInt(balls[idx].posX), FixedMath.toInt(balls[idx].posY + ballRadius), idx);
                    hitHoriz = hitHoriz | hitBrick(FixedMath.toInt(balls[idx].posX + ballRadius), FixedMath.toInt(balls[idx].posY), idx);
                    if (!hitVert & !hitHoriz & hitBrick(FixedMath.toInt(balls[idx].posX + ballEdgeOffset), FixedMath.toInt(balls[idx].posY + ballEdgeOffset), idx)) {
                        hitHoriz = true;
                        hitVert = true;
                    }
                } else if (balls[idx].angle < 180) {
                    hitVert = hitVert | hitBrick(FixedMath.toInt(balls[idx].posX), FixedMath.toInt(balls[idx].posY + ballRadius), idx);
                    hitHoriz = hitHoriz | hitBrick(FixedMath.toInt(balls[idx].posX - ballRadius), FixedMath.toInt(balls[idx].posY), idx);
                    if (!hitVert & !hitHoriz & hitBrick(FixedMath.toInt(balls[idx].posX - ballEdgeOffset), FixedMath.toInt(balls[idx].posY + ballEdgeOffset), idx)) {
                        hitHoriz = true;
                        hitVert = true;
                    }
                } else if (balls[idx].angle < 270) {
                    hitVert = hitVert | hitBrick(FixedMath.toInt(balls[idx].posX), FixedMath.toInt(balls[idx].posY - ballRadius), idx);
                    hitHoriz = hitHoriz | hitBrick(FixedMath.toInt(balls[idx].posX - ballRadius), FixedMath.toInt(balls[idx].posY), idx);
                    if (!hitVert & !hitHoriz & hitBrick(FixedMath.toInt(balls[idx].posX - ballEdgeOffset), FixedMath.toInt(balls[idx].posY - ballEdgeOffset), idx)) {
                        hitHoriz = true;
                        hitVert = true;
                    }
                } else if (balls[idx].angle < 360) {
                    hitVert = hitVert | hitBrick(FixedMath.toInt(balls[idx].posX), FixedMath.toInt(balls[idx].posY - ballRadius), idx);
                    hitHoriz = hitHoriz | hitBrick(FixedMath.toInt(balls[idx].posX + ballRadius), FixedMath.toInt(balls[idx].posY), idx);
                    if (!hitVert & !hitHoriz & hitBrick(FixedMath.toInt(balls[idx].posX + ballEdgeOffset), FixedMath.toInt(balls[idx].posY - ballEdgeOffset), idx)) {
                        hitHoriz = true;
                        hitVert = true;
                    }
                }
                if (lost) {
                    balls[idx] = null;
                } else {
                    if (hitVert) {
                        balls[idx].reflectAngleY();
                    }
                    if (hitHoriz) {
                        balls[idx].reflectAngleX();
                    }
                    // After any bounce, a random jitter of −2 to 2 degrees is added, and the angle
                    // is wrapped back into 0 to 359.
                    if (hitVert | hitHoriz) {
                        int jitter = random.nextInt() % 3;
                        balls[idx].angle += jitter;
                        if (balls[idx].angle < 0) {
                            balls[idx].angle += 360;
                        }
                        if (balls[idx].angle >= 360) {
                            balls[idx].angle -= 360;
                        }
                    }
                    // Ball.advance runs once per tick, on the first sub-step, with the quarter
                    // speed.
                    if (step == 0) {
                        balls[idx].advance(ballSpeeds[ballLevel] >> 2);
                    }
                    // Frozen balls stay put. Others move a quarter of ballSpeeds along cos and sin
                    // of the angle, so four sub-steps cover one full speed per tick.
                    if (!balls[idx].frozen) {
                        balls[idx].posX += FixedMath.mulFixed(FixedMath.cos(balls[idx].angle), ballSpeeds[ballLevel] >> 2);
                        balls[idx].posY += FixedMath.mulFixed(FixedMath.sin(balls[idx].angle), ballSpeeds[ballLevel] >> 2);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when no screen of the loaded world has a block of type 2–6 or a type-14 bomb
     * left.
     */
    public static boolean isLevelEmpty() {
        for (int lvl = 0; lvl < levelCount; lvl++) {
            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 10; col++) {
                    if ((levelGrid[lvl][row][col] & 0xFF) >= 2 & (levelGrid[lvl][row][col] & 0xFF) <= 6 | (levelGrid[lvl][row][col] & 0xFF) == 14) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Applies the effect of a ball touching cell (col, row) of the current screen and returns true
     * when the ball should bounce. Cells outside the 10×6 grid and empty cells return false. The
     * type is taken from the low four bits.
     */
    private static boolean hitBrick(int col, int row, int ballIdx) {
        if (col >= 0 & col < 10 & row >= 0 & row < 6) {
            switch (levelGrid[currentLevel][row][col] & 0xF) {
                case 0:
                    return false;
                // Types 1 and 13 only bounce, even for ghost balls.
                case 13:
                case 1:
                    GameController.playSound(4);
                    return true;
                case 2:
                    if (balls[ballIdx].ghostOn) {
                        return false;
                    }
                    // An ice ball does not break a block; explodeNeighbours turns the 3×3 area
                    // around it into ice blocks.
                    if (balls[ballIdx].iceOn) {
                        GameController.playSound(9);
                        explodeNeighbours(col, row);
                        return true;
                    }
                    // A normal hit on a type-2 block drops any bonus, clears the cell, and scores
                    // 10. A fire ball passes through instead of bouncing.
                    spawnCoin(col, row, balls[ballIdx].angle);
                    levelGrid[currentLevel][row][col] = 0;
                    addEffect(1, col, row);
                    bricksDestroyed++;
                    score += 10;
                    GameController.playSound(10);
                    if (balls[ballIdx].fireOn) {
                        return false;
                    }
                    return true;
                case 3:
                case 4:
                case 5:
                    if (balls[ballIdx].ghostOn) {
                        return false;
                    }
                    if (balls[ballIdx].iceOn) {
                        GameController.playSound(9);
                        explodeNeighbours(col, row);
                        return true;
                    }
                    // Fire breaks types 3–5 outright. Otherwise each hit steps the type down by
                    // one, 5 to 4 to 3, until it reaches the breakable 2.
                    if (balls[ballIdx].fireOn) {
                        spawnCoin(col, row, balls[ballIdx].angle);
                        levelGrid[currentLevel][row][col] = 0;
                        addEffect(1, col, row);
                        bricksDestroyed++;
                        score += 10;
                        GameController.playSound(10);
                        return false;
                    }
                    GameController.playSound(4);
                    levelGrid[currentLevel][row][col]--;
                    return true;
                // The rbomb clears itself and, within the clamped 3×3 area, strengthens types 2–4
                // by one and starts a reverse ice effect on each empty cell. Its own cell is now
                // empty, so it also regrows as a type-2 block when that effect ends.
                case 14:
                    if (balls[ballIdx].ghostOn) {
                        return false;
                    }
                    levelGrid[currentLevel][row][col] = 0;
                    int minCol = (col - 1 < 0) ? 0 : col - 1;
                    int maxCol = (col + 2 > 10) ? 10 : col + 2;
                    int minRow = (row - 1 < 0) ? 0 : row - 1;
                    int maxRow = (row + 2 > 6) ? 6 : row + 2;
                    bricksDestroyed++;
                    score += 3;
                    for (int rr = minRow; rr < maxRow; rr++) {
                        for (int cc = minCol; cc < maxCol; cc++) {
                            if ((levelGrid[currentLevel][rr][cc] & 0xF) == 0) {
                                addEffect(3, cc, rr);
                            } else if ((levelGrid[currentLevel][rr][cc] & 0xF) >= 2 & (levelGrid[currentLevel][rr][cc] & 0xF) < 5) {
                                levelGrid[currentLevel][rr][cc]++;
                            }
                        }
                    }
                    return true;
                case 6:
                    if (balls[ballIdx].ghostOn) {
                        return false;
                    }
                    breakIceRegion(col, row, balls[ballIdx].angle);
                    GameController.playSound(10);
                    if (balls[ballIdx].fireOn) {
                        return false;
                    }
                    return true;
                // The bomb clears its cell before the scan, so the scan skips it. Neighbouring
                // bombs and type-13 cells are left alone, so bombs do not chain. Neighbouring
                // type-1 cells are removed for 25 points, but coins are not spawned here.
                case 10:
                    if (balls[ballIdx].ghostOn) {
                        return false;
                    }
                    GameController.playSound(5);
                    addEffect(0, col, row);
                    levelGrid[currentLevel][row][col] = 0;
                    minCol = (col - 1 < 0) ? 0 : col - 1;
                    maxCol = (col + 2 > 10) ? 10 : col + 2;
                    minRow = (row - 1 < 0) ? 0 : row - 1;
                    maxRow = (row + 2 > 6) ? 6 : row + 2;
                    for (int rr = minRow; rr < maxRow; rr++) {
                        for (int cc = minCol; cc < maxCol; cc++) {
                            switch (levelGrid[currentLevel][rr][cc] & 0xF) {
                                case 6:
                                    breakIceRegion(cc, rr, balls[ballIdx].angle);
                                    continue;
                                case 7:
                                case 8:
                                case 9:
                                    bricks[levelGrid[currentLevel][rr][cc] >> 16].hit();
                                    score += 1;
                                    continue;
                                case 10:
                                    continue;
                                case 1:
                                    levelGrid[currentLevel][rr][cc] = 0;
                                    bricksDestroyed++;
                                    score += 25;
                                    continue;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    addEffect(1, cc, rr);
                                    levelGrid[currentLevel][rr][cc] = 0;
                                    bricksDestroyed++;
                                    score += 10;
                                    continue;
                            }
                        }
                    }
                    return true;
                // Spark bricks bounce and take a hit only while their Brick reports stopped;
                // otherwise the ball passes through.
                case 7:
                case 8:
                case 9:
                    if (balls[ballIdx].ghostOn) {
                        return false;
                    }
                    if (bricks[levelGrid[currentLevel][row][col] >> 16].stopped) {
                        bricks[levelGrid[currentLevel][row][col] >> 16].hit();
                        GameController.playSound(7);
                        return true;
                    }
                    return false;
                // A ready teleporter moves the ball to the centre of another teleporter's cell and
                // never bounces. With only one teleporter, every pick lands on the same index, so
                // after ten tries the ball re-enters the same cell.
                case 11:
                    if (balls[ballIdx].ghostOn) {
                        return false;
                    }
                    if (bonusBricks[levelGrid[currentLevel][row][col] >> 16].finished) {
                        GameController.playSound(6);
                        addEffect(5, col, row);
                        // Pick another teleporter at random, giving up after ten tries
                        int pick = levelGrid[currentLevel][row][col] >> 16;
                        int tries = 0;
                        while ((pick == levelGrid[currentLevel][row][col] >> 16) & (tries < 10)) {
                            pick = Math.abs(random.nextInt() % bonusBricks.length);
                            tries++;
                        }
                        // The target's x and y serve as a column and row here, and adding half a
                        // cell puts the ball at the cell centre.
                        balls[ballIdx].posX = FixedMath.toFixed(bonusBricks[pick].x) + (FixedMath.toFixed(1) >> 1);
                        balls[ballIdx].posY = FixedMath.toFixed(bonusBricks[pick].y) + (FixedMath.toFixed(1) >> 1);
                        bonusBricks[pick].reset();
                        addEffect(6, bonusBricks[pick].x, bonusBricks[pick].y);
                    }
                    return false;
            }
        }
        return false;
    }

    /**
     * Turns every type 2–5 cell in the 3×3 area around (col, row) into type 6, keeping its bonus
     * bits and scoring 2 each. The bounds are clamped; for example, column 0 covers columns 0 to
     * 1.
     */
    private static void explodeNeighbours(int col, int row) {
        int minCol = (col - 1 < 0) ? 0 : col - 1;
        int maxCol = (col + 2 > 10) ? 10 : col + 2;
        int minRow = (row - 1 < 0) ? 0 : row - 1;
        int maxRow = (row + 2 > 6) ? 6 : row + 2;
        for (int rr = minRow; rr < maxRow; rr++) {
            for (int cc = minCol; cc < maxCol; cc++) {
                if ((levelGrid[currentLevel][rr][cc] & 0xF) > 1 & (levelGrid[currentLevel][rr][cc] & 0xF) < 6) {
                    levelGrid[currentLevel][rr][cc] = (levelGrid[currentLevel][rr][cc] & 0xFF00) | 6;
                    score += 2;
                }
            }
        }
    }

    /**
     * Breaks the connected group of ice blocks containing (col, row), where neighbours include
     * diagonals. The starting cell is marked whatever its type.
     */
    private static void breakIceRegion(int col, int row, int angle) {
        boolean[][] reached = new boolean[levelGrid[currentLevel].length][levelGrid[currentLevel][0].length];
        for (int rr = 0; rr < reached.length; rr++) {
            for (int cc = 0; cc < reached[0].length; cc++) {
                reached[rr][cc] = false;
            }
        }
        reached[row][col] = true;
        boolean changed = true;
        // Full sweeps repeat until one adds no new cell. Each sweep marks type-6 neighbours of
        // cells already reached.
        while (changed) {
            changed = false;
            for (int rr = 0; rr < reached.length; rr++) {
                for (int cc = 0; cc < reached[0].length; cc++) {
                    for (int dr = -1; dr < 2; dr++) {
                        for (int dc = -1; dc < 2; dc++) {
                            if (rr + dr >= 0 & rr + dr < reached.length & cc + dc >= 0 & cc + dc < reached[0].length
                                    && reached[rr][cc] & !reached[rr + dr][cc + dc] & (levelGrid[currentLevel][rr + dr][cc + dc] & 0xFF) == 6) {
                                reached[rr + dr][cc + dc] = true;
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        // Each reached cell drops its coin, is cleared, plays an ice effect, and scores 3.
        for (int rr = 0; rr < reached.length; rr++) {
            for (int cc = 0; cc < reached[0].length; cc++) {
                if (reached[rr][cc]) {
                    spawnCoin(cc, rr, angle);
                    levelGrid[currentLevel][rr][cc] = 0;
                    addEffect(2, cc, rr);
                    bricksDestroyed++;
                    score += 3;
                }
            }
        }
    }

    /**
     * Stores an effect in the first free slot of the pool; if no slot is free, slot 0 is replaced.
     * Grid-based types get the pixel centre of their cell; for example, col 2 with cell 12 and
     * boardLeft 28 gives x = 24 + 28 + 6 = 58.
     */
    private static void addEffect(int type, int col, int row) {
        int freeIdx = 0;
        for (int idx = 0; idx < effects.length; idx++) {
            if (effects[idx] == null) {
                freeIdx = idx;
                break;
            }
        }
        switch (type) {
            case 0:
                effects[freeIdx] = new Animation(type, col, row, (col * cellSize) + boardLeft + (cellSize >> 1), (row * cellSize) + boardTop + (cellSize >> 1), spriteFrameCounts[type], spriteFrameLimits[type]);
                break;
            case 1:
                effects[freeIdx] = new Animation(type, col, row, (col * cellSize) + boardLeft + (cellSize >> 1), (row * cellSize) + boardTop + (cellSize >> 1), spriteFrameCounts[type], spriteFrameLimits[type]);
                break;
            case 2:
                effects[freeIdx] = new Animation(type, col, row, (col * cellSize) + boardLeft + (cellSize >> 1), (row * cellSize) + boardTop + (cellSize >> 1), spriteFrameCounts[type], spriteFrameLimits[type]);
                break;
            case 3:
                // The reverse ice effect reuses the ice-blast frame count and timing.
                effects[freeIdx] = new Animation(type, col, row, (col * cellSize) + boardLeft + (cellSize >> 1), (row * cellSize) + boardTop + (cellSize >> 1), spriteFrameCounts[1], spriteFrameLimits[1]);
                break;
            case 4:
                effects[freeIdx] = new Animation(type, col, row, col, row, spriteFrameCounts[3], spriteFrameLimits[3]);
                break;
            case 5:
                effects[freeIdx] = new Animation(type, col, row, (col * cellSize) + boardLeft + (cellSize >> 1), (row * cellSize) + boardTop + (cellSize >> 1), spriteFrameCounts[4], spriteFrameLimits[4]);
                break;
            case 6:
                effects[freeIdx] = new Animation(type, col, row, (col * cellSize) + boardLeft + (cellSize >> 1), (row * cellSize) + boardTop + (cellSize >> 1), spriteFrameCounts[5], spriteFrameLimits[5]);
        }
    }

    /**
     * Drops the bonus stored in bits 8–15 of the cell, if any. The coin starts at the cell's
     * corner in cell units, moving along the ball's angle at the current ball speed. With no free
     * coin slot, nothing is dropped.
     */
    private static void spawnCoin(int col, int row, int angle) {
        int coinKind;
        if ((coinKind = ((levelGrid[currentLevel][row][col] >> 8) & 0xFF) - 1) < 0) {
            return;
        }
        for (int slot = 0; slot < coins.length; slot++) {
            if (coins[slot] == null) {
                coins[slot] = new Particle(FixedMath.toFixed(col), FixedMath.toFixed(row), angle, ballSpeeds[ballLevel], coinKind);
                slot = coins.length;
            }
        }
    }

    /**
     * Applies bonus type action. Types 0–2 give every ball Ball effect 1–3, types 3 and 9–12 start
     * Paddle power-ups, 4 and 5 change speed, 6 and 7 resize the paddle, and 8 splits the balls.
     */
    private static void triggerAction(int action) {
        switch (action) {
            case 0:
            case 1:
            case 2:
                for (int idx = 0; idx < balls.length; idx++) {
                    if (balls[idx] != null) {
                        balls[idx].applyEffect(action + 1);
                    }
                }
                return;
            case 3:
                Paddle.activatePowerUp(0);
                return;
            case 4:
                // Speed changes are clamped to the four levels of ballSpeeds.
                ballLevel--;
                if (ballLevel < 0) {
                    ballLevel = 0;
                }
                return;
            case 5:
                ballLevel++;
                if (ballLevel > 3) {
                    ballLevel = 3;
                }
                return;
            case 6:
                Paddle.shrink();
                return;
            case 7:
                Paddle.enlarge();
                return;
            case 8:
                // Snapshots which slots are filled so that new copies are not split again. Each
                // original ball then fills up to two free slots with copies turned −15 and +15
                // degrees that share all its effects and timers. For example, 10 degrees gives 355
                // and 25; with only one free slot, only the −15 copy is made.
                boolean[] occupied = new boolean[balls.length];
                for (int idx = 0; idx < balls.length; idx++) {
                    occupied[idx] = balls[idx] != null;
                }
                for (int idx = 0; idx < balls.length; idx++) {
                    if (occupied[idx]) {
                        int placed = 0;
                        for (int slot = 0; slot < occupied.length; slot++) {
                            if (balls[slot] == null) {
                                if (placed == 0) {
                                    balls[slot] = new Ball(balls[idx].posX, balls[idx].posY, balls[idx].angle - 15 < 0 ? balls[idx].angle + 345 : balls[idx].angle - 15);
                                    balls[slot].fireOn = balls[idx].fireOn;
                                    balls[slot].frozen = balls[idx].frozen;
                                    balls[slot].ghostOn = balls[idx].ghostOn;
                                    balls[slot].iceOn = balls[idx].iceOn;
                                    balls[slot].fireTicks = balls[idx].fireTicks;
                                    balls[slot].frozenTicks = balls[idx].frozenTicks;
                                    balls[slot].ghostTicks = balls[idx].ghostTicks;
                                    balls[slot].iceTicks = balls[idx].iceTicks;
                                } else {
                                    balls[slot] = new Ball(balls[idx].posX, balls[idx].posY, balls[idx].angle + 15 >= 360 ? balls[idx].angle - 345 : balls[idx].angle + 15);
                                    balls[slot].fireOn = balls[idx].fireOn;
                                    balls[slot].frozen = balls[idx].frozen;
                                    balls[slot].ghostOn = balls[idx].ghostOn;
                                    balls[slot].iceOn = balls[idx].iceOn;
                                    balls[slot].fireTicks = balls[idx].fireTicks;
                                    balls[slot].frozenTicks = balls[idx].frozenTicks;
                                    balls[slot].ghostTicks = balls[idx].ghostTicks;
                                    balls[slot].iceTicks = balls[idx].iceTicks;
                                    slot = occupied.length;
                                }
                                placed = 1;
                            }
                        }
                    }
                }
                return;
            case 9:
                Paddle.activatePowerUp(2);
                return;
            case 10:
                Paddle.activatePowerUp(1);
                return;
            case 11:
                Paddle.activatePowerUp(3);
                return;
            case 12:
                Paddle.activatePowerUp(4);
                return;
        }
    }
}
