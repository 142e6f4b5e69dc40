/*
 * Runs the game's menu and information screens. It draws a carousel of steel-plated menu entries
 * whose selection glides over several ticks, and scrollable text pages for help, level results,
 * credits and high scores. It also draws the dialog frame and soft-key labels, keeps the
 * high-score table in the record store "hs", and handles multi-tap name entry. Images are static:
 * `loadImages` fills them and `layout` positions them, and both must run before any painting. Text
 * pages share `textLines`, `valueLines`, `textTop` and `visibleCount`. The `run*` methods build
 * these lazily while `textLines` is null, and `processKeys` nulls them on confirm so the next page
 * rebuilds. A menu instance is filled by `setEntries`, stepped once per tick by `handleInput` and
 * drawn by `paint`.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class InfoScreen {
   
    public static boolean soundPresent = true;
    /**
     * Set true at the end of `loadImages` and false again by `unloadImages`.
     */
    public static boolean assetsLoaded = false;
    /**
     * Set by `setEntries`; `paint` shows per-entry checked marks only while this is true.
     */
    private boolean active = false;
    public static Sprite[] headerImages;
    public static Sprite[] itemSteelImages;
    public static Sprite[] ledNoneImages;
    public static Sprite[] ledOffImages;
    /**
     * Four animation frames, each an array of LED sprites used by part: [0] outer corners, [1]
     * middle strip, [2] inner upper pair, [3] inner lower pair.
     */
    public static Sprite[][] ledOnImages;
    /**
     * Index 0 holds the animation frames of the left selector arrow, index 1 those of the right
     * arrow.
     */
    public static Sprite[][] itemOnImages;
    public static Sprite[] infoImages;
    public static Sprite infoScrollBar;
    public static Sprite infoScrollTop;
    public static Sprite infoScrollBottom;
    public static Sprite[] softKeyImages;
    public static Sprite[] bonusImages;
    /**
     * One row per menu entry, split on '/'. Element 0 is the normal label; element 1, when
     * present, is the label shown while the entry is disabled.
     */
    public String[][] entries;
    /**
     * Filled with true by `parseEntries`; callers clear items to grey out entries.
     */
    public boolean[] entryEnabled;
    public boolean[] entryChecked;
    /**
     * The per-entry geometry arrays below are all sized and computed together in `parseEntries`
     * and are indexed by entry.
     */
    public int[] entryX;
    public int[] textX;
    public int[] rightX;
    public int[] entryY;
    public int[] middleCounts;
    public int[] centerX;
    public int[] textY;
    /**
     * Row 0 holds the left arrow x and row 1 the right arrow x for each entry, in unscrolled
     * coordinates.
     */
    public int[][] selectorPos;
    /**
     * Vertical distance from an entry's top to its lower LED row; `layout` recomputes it as steel
     * height minus LED height.
     */
    public static int rowGap = 15;
    private static int itemFrame = 0;
    private static int ledFrame = 0;
    /**
     * Scroll offset added to every entry when drawing; animated so the target entry ends centred
     * horizontally with its text at `centerY`.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    public int animStepX = 0;
    public int animStepY = 0;
    /**
     * Entry the carousel is moving to; it is valid while `selectedIndex` is -1.
     */
    public int targetIndex = 0;
    /**
     * 0 means idle and accepting up/down as fresh moves; -1 means an animation is running, which
     * makes `selectEntry` use 5 frames instead of 6.
     */
    public int animState = 0;
    /**
     * Counts down once per animated tick. It reaches -1 after the final snap, which also turns off
     * the arrow push-out in `paint`.
     */
    public int animFrames = 0;
    /**
     * -1 while animating. A caller may set -2 to make the next `handleInput` jump straight to
     * entry 0.
     */
    public int selectedIndex = 0;
    /**
     * Current x of the left and right arrows, moved toward `selectorPos` by `posStep` each
     * animated tick.
     */
    public int[] currentPos = new int[] { 0, 0 };
    public int currentY = 0;
    public int[] posStep = new int[] { 0, 0 };
    public int yStep = 0;
    /**
     * Set when confirm is pressed while idle. `handleInput` returns it, and the following call
     * snaps to the target and clears it.
     */
    private boolean pendingRedraw = false;
    /**
     * Direction of the last up/down press; it decides whether the background scrolls by +2 or -2
     * during an animation.
     */
    private boolean scrollingUp = false;
    /**
     * Both flags are cleared at the start of each `processKeys` and set for the tick in which a
     * scroll key is held; `paintScrollBar` then draws the matching arrow.
     */
    public static boolean scrollUp = false;
    public static boolean scrollDown = false;
    public static int[][] headerPos;
    public static int centerY;
    /**
     * Both rectangles are {x, y, width, height}. Width is used both for wrapping and, added to x,
     * as the right edge.
     */
    public static int[] listRect = new int[] { 0, 0, 0, 0 };
    public static int[] dialogRect = new int[] { 0, 0, 0, 0 };
    /**
     * Positions of the six info-frame pieces. Pieces 2, 3 and 5 are measured from the right edge,
     * and pieces 4 and 5 from the bottom edge.
     */
    public static int[] columnX;
    public static int[] columnY;
    /**
     * How many copies of info piece 1 are tiled across the top; only `layout` grows it.
     */
    public static int repeatCount = 1;
    /**
     * Index of the first text row shown; `processKeys` moves it.
     */
    public static int textTop = 0;
    /**
     * Number of text rows that fit in the list height, recomputed by each page builder.
     */
    public static int visibleCount = 0;
    /**
     * Set by `paint` to the y of the first entry on screen, or to -screenHeight when none is
     * visible.
     */
    public static int firstVisibleY = 0;
    /**
     * Number of entries that `paint` found scrolled fully above the screen.
     */
    public static int hiddenCount = 0;
    public static int scrollThumbY = 0;
    /**
     * When true, `valueLines` are drawn right-aligned beside `textLines`.
     */
    private static boolean hasSecondColumn = false;
    /**
     * Display rows. Besides plain text, a row may hold "_img_l_N" (bonus image N at the left),
     * "_img_c_N" (centred image N) or "_img+" (space taken by the image above).
     */
    public static String[] textLines = null;
    private static String[] valueLines = null;
    public static String title = "";
    /**
     * `paintTextPage` repaints only while this is set and then resets it to `keepRedraw`; with
     * `keepRedraw` true it repaints every frame.
     */
    public static boolean redrawPending = true;
    public static boolean keepRedraw = true;
    public static Image logoImage;
    /**
     * Parallel to `hiscoreScores`, ordered from best to worst.
     */
    public static String[] hiscoreNames = null;
    public static int[] hiscoreScores = null;
    public static String playerName = "NEMO";
    /**
     * Ticks left before the letter being multi-tapped is committed to `playerName`.
     */
    private static int cursorTimer = 0;
    /**
     * Key code of the digit key currently being cycled, or 0 when no letter is pending.
     */
    private static int lastKey = 0;
    /**
     * Number of repeat presses on `lastKey`, or -1 when no letter is pending.
     */
    private static int charIndex = -1;
    private static int blinkCounter = 0;
    /**
     * Multi-tap timeout in ticks: 500 ms divided by the tick length. For example, a 50 ms tick
     * gives 10 ticks.
     */
    public static int cursorPeriod = 500 / GameController.processTick;
    public static int maxNameLength = 8;
    /**
     * True until the first `updateNameEntry` of a session; it resets key state and status lines,
     * and is set again after a confirmed name.
     */
    public static boolean nameFresh = true;
    /**
     * Indexed by keypad row from `currentLetter`: key 1 maps to index 1 and key 0 to index 10, so
     * index 0 is not reached there.
     */
    public static String[] keypadLetters = new String[] {
        "ENG", ".,!:()1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " +-=0"
    };
    /**
     * Rows of the name-entry dialog, built on the first paint after `updateNameEntry` nulls them.
     */
    public static String[] statusLines = null;

    public InfoScreen() { }

    /**
     * Recomputes screen-dependent positions and should run after the screen size is known. Passing
     * false reloads all images first, which `unloadImages` makes necessary.
     */
    public static void layout(boolean keepImages) {
        if (!keepImages) {
            loadImages();
        }
        // Vertical anchor that `handleInput` and `selectEntry` align the target entry's text with:
        // one steel height below mid-screen.
        centerY = (GameCanvas.screenHeight >> 1) + itemSteelImages[0].height;
        if (headerImages != null) {
            // With a three-piece header, the centre piece moves 2 px left and is centred
            // vertically against piece 1, and piece 2 sits flush with the right edge. With fewer
            // pieces, only piece 0 is placed, centred.
            headerPos = new int[][] {
                new int[] { (GameCanvas.screenWidth - headerImages[0].width >> 1) + (headerImages.length == 3 ? -2 : 0),
                    headerImages.length == 3 ? headerImages[1].height - headerImages[0].height >> 1 : 0 },
                new int[] { 0, 0 },
                new int[] { headerImages.length == 3 ? GameCanvas.screenWidth - headerImages[2].width : 0, 0 }
            };
        }
        if (infoImages != null) {
            columnX = new int[6];
            columnY = new int[6];
            columnX[0] = LayoutConstants.infoImagePos[0][0];
            columnX[1] = LayoutConstants.infoImagePos[1][0];
            columnX[2] = GameCanvas.screenWidth + LayoutConstants.infoImagePos[2][0];
            columnX[3] = GameCanvas.screenWidth + LayoutConstants.infoImagePos[3][0];
            columnX[4] = LayoutConstants.infoImagePos[4][0];
            columnX[5] = GameCanvas.screenWidth + LayoutConstants.infoImagePos[5][0];
            columnY[0] = LayoutConstants.infoImagePos[0][1];
            columnY[1] = LayoutConstants.infoImagePos[1][1];
            columnY[2] = LayoutConstants.infoImagePos[2][1];
            columnY[3] = LayoutConstants.infoImagePos[3][1];
            columnY[4] = GameCanvas.screenHeight + LayoutConstants.infoImagePos[4][1];
            columnY[5] = GameCanvas.screenHeight + LayoutConstants.infoImagePos[5][1];
            // Grows `repeatCount` until the tiles reach piece 2. For example, a 50 px gap and a 16
            // px tile give 4 copies, since 50-48 is still positive. Counting continues from the
            // current `repeatCount`.
            while (columnX[2] - columnX[1] - repeatCount * infoImages[1].width > 0) {
                ++repeatCount;
            }
            // Margin row 1 is added to the full-screen size, so the rectangle's width and height
            // are the screen size minus the left/top margin plus the second margin.
            dialogRect[0] = LayoutConstants.dialogMargins[0][0];
            dialogRect[1] = LayoutConstants.dialogMargins[0][1];
            dialogRect[2] = GameCanvas.screenWidth - LayoutConstants.dialogMargins[0][0] + LayoutConstants.dialogMargins[1][0];
            dialogRect[3] = GameCanvas.screenHeight - LayoutConstants.dialogMargins[0][1] + LayoutConstants.dialogMargins[1][1];
            listRect[0] = LayoutConstants.listMargins[0][0];
            listRect[1] = LayoutConstants.listMargins[0][1];
            listRect[2] = GameCanvas.screenWidth - LayoutConstants.listMargins[0][0] + LayoutConstants.listMargins[1][0];
            listRect[3] = GameCanvas.screenHeight - LayoutConstants.listMargins[0][1] + LayoutConstants.listMargins[1][1];
        } else {
            // Without info frames, a plain rounded dialog is used. Its list area is inset 8 px at
            // the sides and 24 px at the top, which leaves a band for the title drawn 12 px below
            // the top.
            dialogRect[0] = -LayoutConstants.dialogMargins[1][0];
            dialogRect[1] = -LayoutConstants.dialogMargins[1][0];
            dialogRect[2] = GameCanvas.screenWidth - dialogRect[0] + LayoutConstants.dialogMargins[1][0];
            dialogRect[3] = GameCanvas.screenHeight - dialogRect[1] + LayoutConstants.dialogMargins[1][1];
            listRect[0] = dialogRect[0] + 8;
            listRect[1] = dialogRect[1] + 8 + 16;
            listRect[2] = dialogRect[2] - 16;
            listRect[3] = dialogRect[3] - 32;
        }
        // Needs both `itemSteelImages` and `ledNoneImages`, so images must be loaded before this
        // line.
        rowGap = itemSteelImages[0].height - ledNoneImages[2].height;
    }

    /**
     * Loads every menu sprite while the controller shows a progress screen. It then restores the
     * saved state, so the caller's state survives the load.
     */
    public static void loadImages() {
        int savedState = GameController.state;
        GameController.state = 0;
        GameController.progressVisible = true;
        ImagePack headerPack = new ImagePack("/res/menu.pack", 0, 40);
        headerImages = headerPack.getFrames("header");
        // An optional separate header image replaces frame 0's picture and size; without it the
        // packed frame is kept.
        Image headerImage = GameController.loadImage("/res/header0");
        if (headerImage != null) {
            headerImages[0].image = headerImage;
            headerImages[0].width = headerImage.getWidth();
            headerImages[0].height = headerImage.getHeight();
        }
        itemSteelImages = new Sprite[3];
        itemSteelImages[0] = headerPack.getFrame("itemSteelL");
        itemSteelImages[1] = headerPack.getFrame("itemSteelC");
        itemSteelImages[2] = headerPack.getFrame("itemSteelR");
        ledNoneImages = headerPack.getFrames("ledNone");
        ledOffImages = headerPack.getFrames("ledOff");
        ledOnImages = new Sprite[4][];
        for (int i = 0; i < ledOnImages.length; ++i) {
            // Frame sets are named "ledOn0-" through "ledOn3-", one per LED animation step.
            ledOnImages[i] = headerPack.getFrames("ledOn" + i + "-");
        }
        itemOnImages = new Sprite[2][];
        itemOnImages[0] = headerPack.getFrames("itemLOn");
        itemOnImages[1] = headerPack.getFrames("itemROn");
        infoImages = headerPack.getFrames("info");
        infoScrollBar = headerPack.getFrame("infoScroll");
        infoScrollTop = headerPack.getFrame("infoScrollLU");
        infoScrollBottom = headerPack.getFrame("infoScrollLD");
        softKeyImages = new Sprite[2];
        softKeyImages[0] = headerPack.getFrame("softLeft");
        // Each soft key falls back to the shared "softKey" frame when no side-specific frame
        // exists.
        if (softKeyImages[0] == null) {
            softKeyImages[0] = headerPack.getFrame("softKey");
        }
        softKeyImages[1] = headerPack.getFrame("softRight");
        if (softKeyImages[1] == null) {
            softKeyImages[1] = headerPack.getFrame("softKey");
        }
        // 27 help icons addressed by the number in "_img_l_N"/"_img_c_N" rows. Slot 0 comes from
        // the menu pack and is also the credits fallback when no logo loads.
        bonusImages = new Sprite[27];
        bonusImages[0] = headerPack.getFrame("hlp0");
        // Clears the pack's frame table once the needed frames are held in the static arrays.
        headerPack.frames.clear();
        GameController.yieldThread();
        ImagePack itemPack = new ImagePack("/res/game.pack", 45, 90);
        bonusImages[3] = itemPack.getFrame("bl20");
        bonusImages[4] = itemPack.getFrame("bl30");
        bonusImages[5] = itemPack.getFrame("bl40");
        bonusImages[6] = itemPack.getFrame("bl50");
        bonusImages[7] = itemPack.getFrame("bl60");
        bonusImages[1] = itemPack.getFrame("bl0");
        bonusImages[2] = itemPack.getFrame("bl1");
        bonusImages[8] = itemPack.getFrame("bomb0");
        bonusImages[9] = itemPack.getFrame("rbomb0");
        bonusImages[11] = itemPack.getFrame("s0-0");
        bonusImages[12] = itemPack.getFrame("s1-0");
        bonusImages[13] = itemPack.getFrame("s2-0");
        bonusImages[10] = itemPack.getFrame("teleport1");
        // Slots 14 to 26 are composed icons: an item glyph centred on a bonus background.
        bonusImages[14] = buildBonusIcon(itemPack, "net_g");
        bonusImages[15] = buildBonusIcon(itemPack, "ice_g");
        bonusImages[16] = buildBonusIcon(itemPack, "fire_g");
        bonusImages[17] = buildBonusIcon(itemPack, "speed-up_n");
        bonusImages[18] = buildBonusIcon(itemPack, "speed-down_n");
        bonusImages[19] = buildBonusIcon(itemPack, "enlarge_g");
        bonusImages[20] = buildBonusIcon(itemPack, "shrink_b");
        bonusImages[21] = buildBonusIcon(itemPack, "ghost_b");
        bonusImages[22] = buildBonusIcon(itemPack, "radio_n");
        bonusImages[23] = buildBonusIcon(itemPack, "3balls_g");
        bonusImages[24] = buildBonusIcon(itemPack, "glue_n");
        bonusImages[25] = buildBonusIcon(itemPack, "clock_n");
        bonusImages[26] = buildBonusIcon(itemPack, "auto_n");
        itemPack.frames.clear();
        GameController.yieldThread();
        // Forces a final 100% refresh before the progress display is turned off.
        GameController.loadProgress = 100;
        Main.canvas.refresh();
        GameController.progressVisible = false;
        GameController.state = savedState;
        assetsLoaded = true;
    }

    /**
     * The background frame is chosen by the name suffix: "_b" uses "bonus_b", "_n" uses "bonus_n",
     * and anything else uses "bonus_g". The result is a fresh image of the background's size,
     * filled black, with the icon centred on top. Subtraction binds tighter than the shift, so a
     * 20x20 background with a 12x10 icon puts the icon at (4, 5).
     */
    private static Sprite buildBonusIcon(ImagePack pack, String name) {
        Sprite icon = pack.getFrame(name);
        Sprite result = new Sprite();
        Sprite bg = (name.endsWith("_b") ? pack.getFrame("bonus_b")
            : (name.endsWith("_n") ? pack.getFrame("bonus_n") : pack.getFrame("bonus_g")));
        result.image = Image.createImage(bg.width, bg.height);
        result.width = bg.width;
        result.height = bg.height;
        Graphics g = result.image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, result.width, result.height);
        bg.draw(g, 0, 0);
        icon.draw(g, bg.width - icon.width >> 1, bg.height - icon.height >> 1);
        return result;
    }

    /**
     * Drops every shared sprite reference. `paint` then returns early because `itemOnImages` is
     * null, and the images must be loaded again before any other painter runs.
     */
    public static void unloadImages() {
        headerImages = null;
        itemSteelImages = null;
        ledNoneImages = null;
        ledOffImages = null;
        ledOnImages = null;
        itemOnImages = null;
        infoImages = null;
        infoScrollBar = null;
        infoScrollTop = null;
        infoScrollBottom = null;
        softKeyImages = null;
        bonusImages = null;
        assetsLoaded = false;
    }

    /**
     * `checked` may be null or shorter than the entry list; `paint` treats missing items as
     * unchecked.
     */
    public final void setEntries(String text, boolean[] checked) {
        entryChecked = checked;
        active = true;
        parseEntries(text);
    }

    /**
     * Splits the text on ';' into entries and each entry on '/', sizes every per-entry array, and
     * lays the entries out down a gentle sine curve. It ends by starting an animation to entry 0.
     * `layout` must have run first, because `selectEntry` uses `centerY`.
     */
    public final void parseEntries(String text) {
        String[] parts = Config.split(text, ';');
        entries = new String[parts.length][];
        for (int i = 0; i < parts.length; ++i) {
            entries[i] = Config.split(parts[i], '/');
        }
        entryEnabled = new boolean[entries.length];
        entryX = new int[entries.length];
        textX = new int[entries.length];
        rightX = new int[entries.length];
        entryY = new int[entries.length];
        middleCounts = new int[entries.length];
        centerX = new int[entries.length];
        textY = new int[entries.length];
        selectorPos = new int[2][entries.length];
        int maxExtra = 0;
        for (int i = 0; i < entries.length; ++i) {
            entryEnabled[i] = true;
            int width = 0;
            for (int j = 0; j < entries[i].length; ++j) {
                // The plate is sized for the widest variant, so swapping to the disabled label
                // never overflows.
                if (BitmapFont.getTextWidth(entries[i][j]) > width) {
                    width = BitmapFont.getTextWidth(entries[i][j]);
                }
            }
            middleCounts[i] = 1;
            int extra = 1;
            // Picks enough middle tiles for the text to fit with 30 px of end space. The first
            // pass sets 1 again. For example, a 10 px tile and 55 px of text go 1, 1, 2, 3 and
            // stop at 3, because 55 > 60 fails.
            while (width > 30 + itemSteelImages[1].width * middleCounts[i]) {
                middleCounts[i] = extra;
                ++extra;
            }
            if (middleCounts[i] > maxExtra) {
                maxExtra = middleCounts[i];
            }
        }
        // Sway radius is a quarter of the widest plate plus four arrow widths. For example, with
        // steel ends 8, tile 10, 3 tiles and arrow 6: (16+30+24)>>2 = 17.
        int radius = (itemSteelImages[0].width << 1) + itemSteelImages[1].width * maxExtra
            + (itemOnImages[0][0].width << 2) >> 2;
        int yPos = 0;
        for (int i = 0; i < entries.length; yPos += itemSteelImages[0].height << 1, ++i) {
            // The angle steps 60 per entry from 20 and is kept below 360, so the horizontal
            // pattern repeats every six entries: entry 6 gives 380, reduced to 20.
            int angle = 20 + i * 60;
            while (angle >= 360) {
                angle -= 360;
            }
            centerX[i] = (GameCanvas.screenWidth >> 1) + FixedMath.toInt(FixedMath.sin(angle) * radius);
            // Centres a plate of two ends plus its middle tiles on `centerX`; the shift applies to
            // the whole sum.
            entryX[i] = centerX[i] - ((itemSteelImages[0].width << 1)
                + itemSteelImages[1].width * middleCounts[i] >> 1);
            textX[i] = entryX[i] + itemSteelImages[0].width;
            rightX[i] = textX[i] + itemSteelImages[1].width * middleCounts[i];
            // The left arrow sits one arrow width left of the plate, and the right arrow one
            // end-cap width past the start of the right cap.
            selectorPos[0][i] = entryX[i] - itemOnImages[0][0].width;
            selectorPos[1][i] = rightX[i] + itemSteelImages[0].width;
            // `yPos` grows by two steel heights per entry and is scaled by 3/4. For example, a 16
            // px height gives rows at 0, 24 and 48.
            entryY[i] = yPos * 3 / 4;
            textY[i] = entryY[i] + 8;
        }
        selectEntry(0);
        System.gc();
    }

    /**
     * Drops the entry list. `paint` and `handleInput` must not run again until `setEntries`
     * rebuilds it.
     */
    final void release() {
        entries = null;
        entryEnabled = null;
        GameController.yieldThread();
    }

    /**
     * Draws the arrows, every on-screen entry plate with its LEDs and label, the borders, the
     * header and the soft keys. It also recounts `hiddenCount` and `firstVisibleY` as a side
     * effect.
     */
    final void paint(Graphics g) {
        if (itemOnImages == null) {
            return;
        }
        boolean showBuy = false;
        // Both frame counters advance once per paint and wrap, so animation speed follows the
        // paint rate.
        itemFrame = itemFrame + 1 < itemOnImages[0].length ? itemFrame + 1 : 0;
        ledFrame = ledFrame + 1 < ledOnImages.length ? ledFrame + 1 : 0;
        int arrowOffset = 0;
        // Pushes the arrows outward during a move. They sit half an arrow out at frame 5, one at
        // 4, one and a half at 3 to 1, and one at 0. At 6 and at the idle -1 the offset stays 0,
        // so they rest on `selectorPos`.
        switch (animFrames) {
            case 1:
            case 2:
            case 3:
                arrowOffset = itemOnImages[0][0].width + (itemOnImages[0][0].width >> 1);
                break;
            case 4:
                arrowOffset = itemOnImages[0][0].width;
                break;
            case 5:
                arrowOffset = itemOnImages[0][0].width >> 1;
                break;
            case 0:
                arrowOffset = itemOnImages[0][0].width;
        }
        itemOnImages[0][itemFrame].draw(g, currentPos[0] - arrowOffset + offsetX, currentY + offsetY);
        itemOnImages[1][itemFrame].draw(g, currentPos[1] + arrowOffset + offsetX, currentY + offsetY);
        hiddenCount = 0;
        firstVisibleY = -GameCanvas.screenHeight;
        for (int i = 0; i < entries.length; ++i) {
            int drawY = entryY[i] + offsetY;
            // Draws an entry only if some part of its plate lies between the top and bottom of the
            // screen; plates fully above are counted instead.
            if (entryY[i] + offsetY + itemSteelImages[0].height >= 0
                && entryY[i] + offsetY < GameCanvas.screenHeight) {
                String label = entries[i][0];
                if (firstVisibleY == -GameCanvas.screenHeight) {
                    firstVisibleY = drawY;
                }
                itemSteelImages[0].draw(g, entryX[i] + offsetX, drawY);
                int textDrawX = textX[i] + offsetX;
                for (int j = 0; j < middleCounts[i]; ++j) {
                    itemSteelImages[1].draw(g, textDrawX, drawY);
                    textDrawX += itemSteelImages[1].width;
                }
                itemSteelImages[2].draw(g, rightX[i] + offsetX, drawY);
                // Up and down hint arrows mark the selected entry, except no up arrow on the first
                // entry and no down arrow on the last.
                if (i > 0 & i == selectedIndex) {
                    infoScrollTop.draw(g, centerX[i] + offsetX - (infoScrollTop.width >> 1),
                        drawY - infoScrollTop.height - 1);
                }
                if (i < entries.length - 1 & i == selectedIndex) {
                    infoScrollBottom.draw(g, centerX[i] + offsetX - (infoScrollTop.width >> 1),
                        drawY + 1 + itemSteelImages[0].height);
                }
                boolean checked = active;
                // An entry counts as checked only while the menu is active and the checked array
                // covers this index.
                boolean isChecked = entryChecked != null && entryChecked.length > i
                    ? checked & entryChecked[i] : false;
                // A disabled, unchecked entry lights the "none" LED set; every other entry uses
                // the current animated frame.
                Sprite[] led = !entryEnabled[i] & !isChecked ? ledNoneImages : ledOnImages[ledFrame];
                if (!entryEnabled[i] && entries[i].length == 2) {
                    label = entries[i][1];
                }
                // In controller state 9 with `sblEnabled`, a selected disabled entry turns the
                // left soft key into the buy label.
                if (GameController.state == 9 && GameController.sblEnabled && i == selectedIndex
                    && !entryEnabled[i]) {
                    showBuy = true;
                }
                // `&` binds tighter than `|`: full LEDs go on the selected entry and on disabled,
                // unchecked others. All remaining entries get only the off corner LEDs.
                if (i == selectedIndex | !entryEnabled[i] & !isChecked & i != selectedIndex) {
                    led[0].draw(g, entryX[i] + offsetX + 2, drawY);
                    led[0].draw(g, rightX[i] + offsetX + itemSteelImages[2].width - 2 - led[0].width, drawY);
                    textDrawX = textX[i] + offsetX + 6;
                    for (int j = 0; j < middleCounts[i]; ++j) {
                        led[1].draw(g, textDrawX, drawY);
                        textDrawX += itemSteelImages[1].width;
                    }
                    led[2].draw(g, entryX[i] + offsetX + 10, drawY);
                    led[2].draw(g, rightX[i] + offsetX + itemSteelImages[2].width - 10 - led[2].width, drawY);
                    led[3].draw(g, entryX[i] + offsetX + 10, drawY + rowGap);
                    led[3].draw(g, rightX[i] + offsetX + itemSteelImages[2].width - 10 - led[3].width,
                        drawY + rowGap);
                } else {
                    ledOffImages[0].draw(g, entryX[i] + offsetX + 2, drawY);
                    ledOffImages[0].draw(g, rightX[i] + offsetX + itemSteelImages[2].width - 2
                        - ledOffImages[0].width, drawY);
                }
                BitmapFont.drawText(g, label, centerX[i] + offsetX, textY[i] + offsetY, 65);
            } else if (entryY[i] + offsetY + itemSteelImages[0].height < 0) {
                ++hiddenCount;
            }
        }
        // Borders are drawn after the entries, so plates scrolled near the edges are covered by
        // them.
        for (int x = 0; x < GameCanvas.screenWidth; x += GameController.borderImages[1].width) {
            GameController.borderImages[1].draw(g, x,
                GameCanvas.screenHeight - GameController.borderImages[1].height);
        }
        for (int y = 0; y < GameCanvas.screenHeight; y += GameController.borderImages[0].height) {
            GameController.borderImages[0].draw(g, 0, y);
            GameController.borderImages[0].draw(g, GameCanvas.screenWidth - GameController.borderImages[0].width, y);
        }
        if (headerImages != null) {
            if (headerImages.length == 3) {
                headerImages[1].draw(g, headerPos[1][0], headerPos[1][1]);
                headerImages[2].draw(g, headerPos[2][0], headerPos[2][1]);
            }
            headerImages[0].draw(g, headerPos[0][0], headerPos[0][1]);
        }
        // The right soft key reads cancel in controller state 7 and shows the option entry
        // otherwise.
        paintLeftSoftKey(g, showBuy ? GameController.buyLabel : GameController.okText);
        paintRightSoftKey(g, GameController.state == 7 ? GameController.cancelText : GameController.optionEntry);
    }

    /**
     * Advances the carousel by one tick and reads keys, returning true on the tick when confirm
     * was pressed while idle. The snap, the reset to entry 0, the animation step and the key
     * handling run in that order, so one call can finish a move and start another.
     */
    final boolean handleInput() {
        if (pendingRedraw) {
            // On the call after a confirm, jumps straight to the target. It then restarts a move
            // to the same entry, which has no distance left, and clears the flag.
            offsetX = (GameCanvas.screenWidth >> 1) - centerX[targetIndex];
            offsetY = centerY - textY[targetIndex];
            currentPos[0] = selectorPos[0][targetIndex];
            currentPos[1] = selectorPos[1][targetIndex];
            currentY = entryY[targetIndex];
            selectEntry(selectedIndex);
            pendingRedraw = false;
        }
        if (selectedIndex == -2) {
            offsetX = (GameCanvas.screenWidth >> 1) - centerX[0];
            offsetY = centerY - textY[0];
            currentPos[0] = selectorPos[0][0];
            currentPos[1] = selectorPos[1][0];
            currentY = entryY[0];
            selectEntry(0);
        }
        // Each animated tick adds the precomputed steps. The remainder of the integer division is
        // absorbed by the snap when `animFrames` hits 0. For example, 100 px over 6 frames moves
        // 16 per step, 96 in total, and the snap adds the last 4.
        if (selectedIndex == -1) {
            if (animFrames > 0) {
                BackgroundScene.scrollY = scrollingUp
                    ? BackgroundScene.scrollY + 2 : BackgroundScene.scrollY - 2;
                offsetX += animStepX;
                offsetY += animStepY;
                currentPos[0] += posStep[0];
                currentPos[1] += posStep[1];
                currentY += yStep;
            } else {
                offsetX = (GameCanvas.screenWidth >> 1) - centerX[targetIndex];
                offsetY = centerY - textY[targetIndex];
                currentPos[0] = selectorPos[0][targetIndex];
                currentPos[1] = selectorPos[1][targetIndex];
                currentY = entryY[targetIndex];
                // On arrival, bubbles are spawned at the inner edges of both arrows, at the
                // carousel's centre line.
                BackgroundScene.spawnBubble(
                    currentPos[0] + itemOnImages[0][0].width + offsetX, centerY);
                BackgroundScene.spawnBubble(currentPos[1] + offsetX, centerY);
                selectedIndex = targetIndex;
                animState = 0;
            }
            --animFrames;
        }
        // While idle, up and down move one entry from the selection and stop at the ends; confirm
        // only raises `pendingRedraw`.
        if (animState == 0) {
            if (KeyInput.up) {
                if (selectedIndex > 0) {
                    selectEntry(selectedIndex - 1);
                }
                scrollingUp = true;
            } else if (KeyInput.down) {
                if (selectedIndex < entries.length - 1) {
                    selectEntry(selectedIndex + 1);
                }
                scrollingUp = false;
            } else if (KeyInput.leftSoft | KeyInput.fire) {
                pendingRedraw = true;
            }
        } else if (KeyInput.up) {
            scrollingUp = true;
            if (targetIndex > 0) {
                selectEntry(targetIndex - 1);
            }
        } else if (KeyInput.down) {
            if (targetIndex < entries.length - 1) {
                selectEntry(targetIndex + 1);
            }
            scrollingUp = false;
        }
        return pendingRedraw;
    }

    /**
     * Starts a glide from the current offsets and arrow positions to `index`, which must be in
     * range. A move from rest takes 6 steps; a retarget during a move takes 5. Neither count is
     * zero, so the step divisions are always defined.
     */
    public final void selectEntry(int index) {
        selectedIndex = -1;
        targetIndex = index;
        animFrames = animState != -1 ? 6 : 5;
        animState = -1;
        animStepX = ((GameCanvas.screenWidth >> 1) - centerX[targetIndex] - offsetX) / animFrames;
        animStepY = (centerY - textY[targetIndex] - offsetY) / animFrames;
        posStep[0] = (selectorPos[0][targetIndex] - currentPos[0]) / animFrames;
        posStep[1] = (selectorPos[1][targetIndex] - currentPos[1]) / animFrames;
        yStep = (entryY[targetIndex] - currentY) / animFrames;
    }

    /**
     * Draws nothing when all rows fit (`maxOffset` ≤ 0). The thumb travels over the list height
     * minus its own. For example, with top 30, height 100, bar 20 and offset 3 of 12, it sits at
     * 30 + 3*80/12 = 50.
     */
    private static void paintScrollBar(Graphics g, int offset, int maxOffset) {
        if (maxOffset > 0) {
            int travel = listRect[3] - infoScrollBar.height;
            scrollThumbY = listRect[1] + offset * travel / maxOffset;
            infoScrollBar.draw(g, listRect[0] + listRect[2], scrollThumbY);
            if (scrollUp) {
                infoScrollTop.draw(g, listRect[0] + listRect[2],
                    listRect[1] + offset * travel / maxOffset);
            }
            if (scrollDown) {
                infoScrollBottom.draw(g, listRect[0] + listRect[2],
                    listRect[1] + offset * travel / maxOffset
                        + infoScrollBar.height - infoScrollBottom.height);
            }
        }
    }

    /**
     * Resets the clip to the full screen and fills the dialog black. It then draws the framed
     * version when info pieces are loaded, or a rounded box with a centred title otherwise.
     */
    private static void paintDialog(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        if (infoImages != null) {
            g.fillRect(dialogRect[0], dialogRect[1], dialogRect[2], dialogRect[3]);
            for (int i = 0; i < infoImages.length; ++i) {
                if (i == 1) {
                    // Piece 1 is tiled `repeatCount` times from its own x to bridge the gap to
                    // piece 2.
                    for (int k = 0, x = columnX[i]; k < repeatCount; x += infoImages[i].width, ++k) {
                        infoImages[i].draw(g, x, columnY[i]);
                    }
                } else {
                    infoImages[i].draw(g, columnX[i], columnY[i]);
                }
            }
            // Title position is taken from the right edge using `LayoutConstants.titlePos`.
            BitmapFont.drawText(g, title, GameCanvas.screenWidth + LayoutConstants.titlePos[0],
                LayoutConstants.titlePos[1], 65);
        } else {
            g.fillRoundRect(dialogRect[0], dialogRect[1], dialogRect[2], dialogRect[3], 4, 4);
            BitmapFont.drawText(g, title, GameCanvas.screenWidth >> 1, dialogRect[1] + 12, 65);
        }
    }

    /**
     * A null label hides both the key image and its text; the same holds for the right key.
     */
    private static void paintLeftSoftKey(Graphics g, String text) {
        if (text != null) {
            softKeyImages[0].draw(g, 0, GameCanvas.screenHeight - softKeyImages[0].height);
            BitmapFont.drawText(g, text, LayoutConstants.leftSoftKeyText[0],
                GameCanvas.screenHeight + LayoutConstants.leftSoftKeyText[1], 65);
        }
    }

    private static void paintRightSoftKey(Graphics g, String text) {
        if (text != null) {
            softKeyImages[1].draw(g, GameCanvas.screenWidth - softKeyImages[1].width,
                GameCanvas.screenHeight - softKeyImages[1].height);
            BitmapFont.drawText(g, text, GameCanvas.screenWidth + LayoutConstants.rightSoftKeyText[0],
                GameCanvas.screenHeight + LayoutConstants.rightSoftKeyText[1], 65);
        }
    }

    /**
     * Adds one pad character at a time to both sides while the padded width stays below `width`,
     * which centres `text`. For example, with 40 px of text, 4 px spaces and a width of 100, it
     * stops at 7 spaces per side (96 px wide).
     */
    private static String padText(int width, String text, char padChar) {
        String pad = "";
        while (BitmapFont.getTextWidth(pad + padChar + text + pad + padChar) < width) {
            pad = pad + padChar;
        }
        return pad + text + pad;
    }

    public static void paintMessage(Graphics g) {
        paintTextPage(g, GameController.okText, null);
    }

    /**
     * Paints a page only when `textLines` exists and `redrawPending` is set. It draws the frame,
     * soft keys and scroll bar, then `visibleCount` rows starting at `textTop`.
     */
    private static void paintTextPage(Graphics g, String leftLabel, String rightLabel) {
        if (textLines != null) {
            if (redrawPending) {
                redrawPending = keepRedraw;
                paintDialog(g);
                for (int x = 0; x < GameCanvas.screenWidth; x += GameController.borderImages[1].width) {
                    GameController.borderImages[1].draw(g, x,
                        GameCanvas.screenHeight - GameController.borderImages[1].height);
                }
                paintLeftSoftKey(g, leftLabel);
                paintRightSoftKey(g, rightLabel);
                paintScrollBar(g, textTop, textLines.length - visibleCount);
                int yPos = 0;
                for (int i = 0; i < visibleCount; ++i, yPos += BitmapFont.getHeight2()) {
                    // Rows past the end or null are skipped. "_img+" rows fall through both image
                    // tests and stay blank, leaving room for the image drawn above.
                    if (i + textTop < textLines.length && textLines[i + textTop] != null) {
                        if (!textLines[i + textTop].startsWith("_img")) {
                            BitmapFont.drawText(g, textLines[i + textTop], listRect[0], listRect[1] + yPos, 20);
                            if (hasSecondColumn) {
                                BitmapFont.drawText(g, valueLines[i + textTop], listRect[0] + listRect[2],
                                    listRect[1] + yPos, 24);
                            }
                        } else if (textLines[i + textTop].startsWith("_img_l_")) {
                            // The image number follows the 7-character prefix "_img_l_" or
                            // "_img_c_".
                            bonusImages[Integer.parseInt(textLines[i + textTop].substring(7))]
                                .draw(g, listRect[0], listRect[1] + yPos);
                        } else if (textLines[i + textTop].startsWith("_img_c_")) {
                            int idx = Integer.parseInt(textLines[i + textTop].substring(7));
                            // Centred image 0 is the credits logo when one loaded; otherwise the
                            // bonus image with that number is drawn centred.
                            if (idx == 0 && logoImage != null) {
                                g.drawImage(logoImage,
                                    GameCanvas.screenWidth - logoImage.getWidth() >> 1,
                                    listRect[1] + yPos, 20);
                            } else {
                                bonusImages[idx].draw(g,
                                    GameCanvas.screenWidth
                                        - bonusImages[Integer.parseInt(textLines[i + textTop].substring(7))].width >> 1,
                                    listRect[1] + yPos);
                            }
                        }
                    }
                }
            }
        }
    }

    private static int pollKeys() {
        return processKeys(true);
    }

    /**
     * Returns 0 on confirm (left soft or fire), after clearing the page so the next `run*` call
     * rebuilds it. Returns 1 on back, keeping the page, and -1 otherwise. With `allowBack` false,
     * those keys are ignored and only scrolling is handled.
     */
    public static int processKeys(boolean allowBack) {
        int result = -1;
        scrollUp = false;
        scrollDown = false;
        boolean handled = false;
        if (allowBack) {
            if (KeyInput.leftSoft | KeyInput.fire) {
                hasSecondColumn = false;
                textLines = null;
                valueLines = null;
                GameController.clearKeys();
                result = 0;
                textTop = 0;
                System.gc();
                redrawPending = true;
                return result;
            }
            if (KeyInput.back) {
                GameController.clearKeys();
                return 1;
            }
        }
        if (KeyInput.down) {
            redrawPending = true;
            scrollDown = true;
            // Scrolls one row down when rows remain below. It keeps going while the top row or the
            // first row below the view is "_img+", so an image is not cut at either edge.
            if (textTop + visibleCount < textLines.length) {
                ++textTop;
            }
            handled = false;
            while (!handled) {
                if (textTop + visibleCount < textLines.length) {
                    if (textLines[textTop].startsWith("_img+")) {
                        ++textTop;
                    } else if (textLines[textTop + visibleCount].startsWith("_img+")) {
                        ++textTop;
                    } else {
                        handled = true;
                    }
                } else {
                    handled = true;
                }
            }
        }
        if (KeyInput.up) {
            redrawPending = true;
            scrollUp = true;
            // Scrolls one row up if possible, then skips back over image continuation rows. It
            // returns at row 0 without the edge checks.
            if (textTop - 1 >= 0) {
                --textTop;
            }
            handled = false;
            while (!handled) {
                if (textTop - 1 < 0) {
                    return -1;
                }
                if (textLines[textTop].startsWith("_img+")) {
                    --textTop;
                } else if (textLines[textTop + visibleCount].startsWith("_img+")) {
                    --textTop;
                } else {
                    handled = true;
                }
            }
        }
        return result;
    }

    /**
     * Builds the help page from the resource `path + ".dat"`. It joins its lines with a "_br"
     * break word, counts the wrapped rows in a first pass to size `textLines`, and fills them in a
     * second. It shows a progress screen and restores the saved state, also stored in `subState`.
     * A missing or unreadable file leaves the content empty.
     */
    private static void loadTextFile(String path) {
        int savedState = GameController.subState = GameController.state;
        GameController.state = 0;
        GameController.progressVisible = true;
        GameController.loadProgress = 5;
        Main.canvas.refresh();
        try {
            Thread.sleep(50L);
        } catch (InterruptedException ex) {
            // no-op
        }
        title = GameController.helpText;
        String content = "";
        try {
            DataInputStream stream = new DataInputStream(Main.openResource(path + ".dat"));
            String line;
            try {
                while ((line = Config.readLine(stream, true)) != null) {
                    // Each line read is followed by a " _br " word, so every file line ends a
                    // display row.
                    content = content + line + " _br ";
                }
            } catch (EOFException ex) {
                // no-op
            }
            stream.close();
        } catch (Exception e) {
            // no-op
        }
        GameController.loadProgress = 30;
        Main.canvas.refresh();
        try {
            Thread.sleep(50L);
        } catch (InterruptedException ex) {
            // no-op
        }
        String[] words = Config.split(content, ' ');
        System.gc();
        int lineWidth = 0;
        int lineCount = 0;
        for (int i = 0; i < words.length; ++i) {
            if (i == words.length >> 1) {
                GameController.loadProgress = 45;
                Main.canvas.refresh();
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ex) {
                    // no-op
                }
            }
            if (words[i].startsWith("_br")) {
                ++lineCount;
                lineWidth = 0;
            } else if (words[i].startsWith("_img")) {
                ++lineCount;
                lineCount += bonusImages[Integer.parseInt(words[i].substring(7))].height / BitmapFont.getHeight2() + 1;
                ++lineCount;
                lineWidth = 0;
            } else {
                lineWidth += BitmapFont.getTextWidth(words[i] + " ");
                // Greedy wrap: a word that pushes the row past the list width starts a new row
                // whose width is that word plus its space.
                if (lineWidth > listRect[2]) {
                    ++lineCount;
                    lineWidth = BitmapFont.getTextWidth(words[i] + " ");
                }
            }
        }
        if (lineWidth != 0) {
            ++lineCount;
        }

        GameController.loadProgress = 60;
        Main.canvas.refresh();
        try {
            Thread.sleep(50L);
        } catch (InterruptedException ex) {
            // no-op
        }
        // Three spare rows beyond the counted total; every row starts empty so text can be
        // appended.
        textLines = new String[lineCount + 3];
        for (int i = 0; i < textLines.length; ++i) {
            textLines[i] = "";
        }

        lineWidth = 0;
        lineCount = 0;
        for (int i = 0; i < words.length; ++i) {
            if (i == words.length >> 1) {
                GameController.loadProgress = 80;
                Main.canvas.refresh();
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ex) {
                    // no-op
                }
            }
            if (words[i].startsWith("_br")) {
                ++lineCount;
                lineWidth = 0;
            } else if (words[i].startsWith("_img")) {
                // The marker goes two rows below the current one, followed by continuation rows.
                // For example, a 30 px image with 10 px rows gives idx 4: marker at L+2, "_img+"
                // at L+3 to L+5, and text resumes at L+6.
                ++lineCount;
                ++lineCount;
                textLines[lineCount] = words[i];
                int idx = bonusImages[Integer.parseInt(words[i].substring(7))].height / BitmapFont.getHeight2() + 1;
                // the lines covered by the image are marked as continuation rows
                for (int k = 1; k < idx; ++k) {
                    ++lineCount;
                    textLines[lineCount] = "_img+";
                }
                ++lineCount;
                lineWidth = 0;
            } else {
                int candidate = lineWidth + BitmapFont.getTextWidth(words[i] + " ");
                if (candidate > listRect[2]) {
                    ++lineCount;
                    candidate = BitmapFont.getTextWidth(words[i] + " ");
                }
                lineWidth = candidate;
                textLines[lineCount] = textLines[lineCount] + words[i] + " ";
            }
        }
        // The visible row count comes from the list height, so the page only scrolls when it is
        // taller than that.
        visibleCount = listRect[3] / BitmapFont.getHeight2();
        System.gc();
        GameController.loadProgress = 100;
        Main.canvas.refresh();
        try {
            Thread.sleep(50L);
        } catch (InterruptedException ex) {
            // no-op
        }
        GameController.progressVisible = false;
        GameController.state = savedState;
        Main.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Builds the help page on first use and returns true once the player confirms; back and
     * scrolling leave it open.
     */
    public static boolean runHelp() {
        if (textLines == null) {
            redrawPending = true;
            loadTextFile("/res/hlp");
        }
        return pollKeys() == 0;
    }

    /**
     * Fills a fixed 16-row results page with right-aligned values. It also folds the level and
     * clear bonuses into the score and sets `bonusCounter` to the new score. This mutation is why
     * `runStats` builds the page only while `textLines` is null.
     */
    private static void loadStats() {
        hasSecondColumn = true;
        title = GameController.resultText;
        textLines = new String[16];
        valueLines = new String[16];
        for (int i = 0; i < textLines.length; ++i) {
            textLines[i] = "";
            valueLines[i] = "";
        }
        boolean complete = GamePlay.isLevelEmpty();
        textLines[0] = padText(listRect[2], GameController.worldNames[GamePlay.levelIndex], ' ');
        textLines[2] = "  " + GameController.results[0] + ":";
        textLines[4] = GameController.results[1];
        // Points earned since the last bonus snapshot: `score` minus `bonusCounter`.
        valueLines[4] = GamePlay.score - GamePlay.bonusCounter + "";
        // Level bonus is 100 per level reached, plus one level on game over. Clear bonus is 5000
        // for an emptied level plus 250 on game over. For example, level 3 with game over and
        // bricks left gives 400 and 250.
        int levelBonus = (GamePlay.maxLevel + (GamePlay.gameOver ? 1 : 0)) * 100;
        textLines[5] = GameController.results[2];
        valueLines[5] = levelBonus + "";
        int clearBonus = (complete ? 5000 : 0) + (GamePlay.gameOver ? 250 : 0);
        textLines[6] = GameController.results[3];
        valueLines[6] = clearBonus + "";
        textLines[8] = GameController.results[4];
        valueLines[8] = GamePlay.score - GamePlay.bonusCounter + clearBonus + levelBonus + "";
        textLines[10] = "  " + GameController.results[5] + ":";
        textLines[12] = GameController.results[6];
        valueLines[12] = GamePlay.bricksDestroyed + "";
        textLines[13] = GameController.results[7] + ":";
        valueLines[13] = levelBonus + "";
        textLines[14] = GameController.results[8];
        valueLines[14] = GamePlay.gameOver ? GameController.yesText : GameController.noText;
        GamePlay.score += clearBonus + levelBonus;
        GamePlay.bonusCounter = GamePlay.score;
        visibleCount = listRect[3] / BitmapFont.getHeight2();
        System.gc();
    }

    public static boolean runStats() {
        if (textLines == null) {
            loadStats();
        }
        return pollKeys() == 0;
    }

    /**
     * Builds the about page. It places the logo (or bonus image 0) and a block of name, version
     * and support address, centred vertically when they fit, padding the rest with blank rows.
     */
    private static void loadCredits() {
        visibleCount = listRect[3] / BitmapFont.getHeight2();
        title = GameController.aboutText;
        // Rows taken by the logo: its height in text rows plus one, using bonus image 0's height
        // when the logo file is absent.
        int lines = 1 + bonusImages[0].height / BitmapFont.getHeight2();
        logoImage = GameController.loadImage("/res/alogo");
        if (logoImage != null) {
            lines = 1 + logoImage.getHeight() / BitmapFont.getHeight2();
        }
        int padding = 4;
        // Screens shorter than 128 px get 8 rows of padding instead of 4.
        if (GameCanvas.screenHeight < 128) {
            padding = 8;
        }
        String[] urlParts = Config.split(GameController.supportUrl, ':');
        int total = 0;
        // The page is at least `visibleCount` rows tall, and taller when the logo, padding and
        // address rows need more.
        if (lines + padding + urlParts.length < visibleCount) {
            total = visibleCount;
        } else {
            total = lines + padding + urlParts.length;
        }
        textLines = new String[total];
        for (int i = 0; i < textLines.length; ++i) {
            textLines[i] = " ";
        }
        // Centres the block when it fits. For example, 12 visible rows with 3 logo rows and 4
        // padding rows give an offset of (12-7)>>1 = 2.
        int offset = lines + padding < visibleCount ? visibleCount - (lines + padding) >> 1 : 0;
        textLines[offset] = "_img_c_0";
        for (int i = 1; i < lines; ++i) {
            textLines[offset + i] = "_img+";
        }
        // Reads the version from the application property "MIDlet-Version", falling back to
        // "1.0.0" when the property is absent.
        String version = Main.midlet.getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "1.0.0";
        }
        textLines[offset + lines] = padText(listRect[2], GameController.gameName, ' ');
        textLines[offset + lines + 1] = padText(listRect[2], GameController.versionText + " " + version, ' ');
        // A support address too wide for one row is split at the ':' into two rows. The catch
        // covers an address with no ':' at all, where `urlParts[1]` does not exist.
        if (BitmapFont.getTextWidth(GameController.supportUrl) < listRect[2]) {
            textLines[offset + lines + 2] = padText(listRect[2], GameController.supportUrl, ' ');
        } else {
            try {
                textLines[offset + lines + 2] = padText(listRect[2], urlParts[0] + ":", ' ');
                textLines[offset + lines + 3] = padText(listRect[2], urlParts[1], ' ');
            } catch (Exception e) {
                textLines[offset + lines + 2] = padText(listRect[2], "SUPPORT@", ' ');
                textLines[offset + lines + 3] = padText(listRect[2], "GAMESTUDIO.EXAMPLE", ' ');
            }
        }
    }

    public static boolean runCredits() {
        if (textLines == null) {
            loadCredits();
        }
        return pollKeys() == 0;
    }

    public static void showText(Graphics g, String[] lines) {
        showTextPage(g, lines, GameController.yesText, GameController.noText);
    }

    /**
     * Shows a message with two soft keys. If its total height is under a third of the dialog's
     * right edge (`dialogRect[0] + dialogRect[2]`), it is drawn centred from mid-list downward.
     * Otherwise it becomes the scrollable text page. For example, a right edge of 240 and 10 px
     * rows fit up to 7 lines directly.
     */
    public static void showTextPage(Graphics g, String[] lines, String leftLabel, String rightLabel) {
        if (lines.length * BitmapFont.getHeight2() < (dialogRect[0] + dialogRect[2]) / 3) {
            paintDialog(g);
            for (int x = 0; x < GameCanvas.screenWidth; x += GameController.borderImages[1].width) {
                GameController.borderImages[1].draw(g, x,
                    GameCanvas.screenHeight - GameController.borderImages[1].height);
            }
            paintLeftSoftKey(g, leftLabel);
            paintRightSoftKey(g, rightLabel);
            for (int i = 0; i < lines.length; ++i) {
                BitmapFont.drawText(g, lines[i],
                    listRect[0] + (listRect[2] >> 1),
                    listRect[1] + (listRect[3] >> 1) + BitmapFont.getHeight2() * i,
                    17);
            }
        } else {
            // Long messages replace `textLines` and are painted only while `redrawPending` is set.
            textLines = lines;
            visibleCount = listRect[3] / BitmapFont.getHeight2();
            paintTextPage(g, leftLabel, rightLabel);
        }
    }

    /**
     * Returns 0 when no exit key is held, 2 for back (checked first, so it wins over fire) and 1
     * for left soft or fire.
     */
    public static int handleExitKeys() {
        int result = 0;
        if (KeyInput.leftSoft | KeyInput.fire | KeyInput.back) {
            result = KeyInput.back ? 2 : 1;
            GameController.clearKeys();
            System.gc();
        }
        return result;
    }

    /**
     * Loads the table from the record store. If that fails, it uses ten default names scored 100
     * down to 10 in steps of 10, blanked to empty names and zero scores when high scores are
     * disabled.
     */
    public static void loadHiscores() {
        hiscoreNames = null;
        hiscoreScores = null;
        System.gc();
        if (!readHiscores()) {
            String defaults = "ZEUS,POSEIDON,HADES,ATHENA,APOLLO,ARES,HERMES,APHRODITE,DEMETRA,HERACLES";
            hiscoreNames = Config.split(defaults, ',');
            hiscoreScores = new int[hiscoreNames.length];
            for (int i = 0; i < hiscoreNames.length; ++i) {
                hiscoreScores[i] = 100 - i * 10;
                if (!GameController.hsEnabled) {
                    hiscoreNames[i] = "";
                    hiscoreScores[i] = 0;
                }
            }
            GameController.yieldThread();
        }
        visibleCount = listRect[3] / BitmapFont.getHeight2();
    }

    /**
     * Inserts before the first entry with a strictly lower score, so ties keep the older entry
     * above. Lower rows shift down and the last one drops off. If none of the first rows are
     * beaten, the score overwrites the last row. For example, scores 100 to 10 and a new 55 land
     * at index 5, and 10 falls off.
     */
    public static void addHiscore(String name, int score) {
        for (int i = 0; i < hiscoreNames.length - 1; ++i) {
            if (hiscoreScores[i] < score) {
                System.arraycopy(hiscoreScores, i, hiscoreScores, i + 1, hiscoreScores.length - i - 1);
                System.arraycopy(hiscoreNames, i, hiscoreNames, i + 1, hiscoreNames.length - i - 1);
                hiscoreNames[i] = name;
                hiscoreScores[i] = score;
                saveHiscores();
                return;
            }
        }
        hiscoreNames[hiscoreNames.length - 1] = name;
        hiscoreScores[hiscoreNames.length - 1] = score;
        saveHiscores();
    }

    /**
     * Turns the loaded table into "N.name" rows with right-aligned scores, loading the table first
     * if needed.
     */
    public static void prepareHiscores() {
        if (hiscoreNames == null) {
            loadHiscores();
        }
        hasSecondColumn = true;
        title = GameController.scoreText;
        textLines = new String[hiscoreNames.length];
        valueLines = new String[hiscoreNames.length];
        for (int i = 0; i < hiscoreNames.length; ++i) {
            textLines[i] = "" + (i + 1) + "." + hiscoreNames[i];
            valueLines[i] = "" + hiscoreScores[i];
        }
        visibleCount = listRect[3] / BitmapFont.getHeight2();
    }

    /**
     * Returns the raw `processKeys` result: 0 confirm, 1 back, -1 nothing.
     */
    public static int runHiscores() {
        if (textLines == null) {
            loadHiscores();
            prepareHiscores();
        }
        return pollKeys();
    }

    /**
     * Record 1 holds one byte for the entry count (0 to 255, because `read` is unsigned), then a
     * UTF name and an int score per entry. It returns false for an empty store or on any read
     * error, and the caller then uses defaults. The store is created if absent and closed in every
     * case.
     */
    private static boolean readHiscores() {
        int count;
        DataInputStream stream;
        RecordStore store = null;
        boolean loaded = false;
        try {
            store = RecordStore.openRecordStore("hs", true);
            if (store.getNumRecords() != 0) {
                stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                count = stream.read();
                hiscoreNames = new String[count];
                hiscoreScores = new int[count];
                for (int i = 0; i < count; ++i) {
                    hiscoreNames[i] = stream.readUTF();
                    hiscoreScores[i] = stream.readInt();
                }
                stream.close();
                loaded = true;
            }
        } catch (Exception e) {
            loaded = false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                    // no-op
                }
                GameController.yieldThread();
            }
        }
        return loaded;
    }

    /**
     * Writes the same layout that `readHiscores` expects, with the count as a single byte. It
     * replaces record 1 when the store has records; otherwise it adds one, and the first record of
     * a new store gets ID 1. Errors are swallowed, leaving any older record as it was.
     */
    private static void saveHiscores() {
        RecordStore store = null;
        try {
            try {
                store = RecordStore.openRecordStore("hs", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.write(hiscoreNames.length);
                for (int i = 0; i < hiscoreNames.length; ++i) {
                    out.writeUTF(hiscoreNames[i]);
                    out.writeInt(hiscoreScores[i]);
                }
                byte[] data = bytes.toByteArray();
                if (store.getNumRecords() != 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
                out.close();
            } catch (Exception e) {
                // no-op
            }
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) {
                    // no-op
                }
                GameController.yieldThread();
            }
        }
    }

    /**
     * Draws the name-entry dialog: score, a blank row, the prompt and the name being typed with
     * its pending multi-tap letter. The four rows are centred within `visibleCount` rows, so that
     * count must already be set by a page builder.
     */
    public static void paintNameEntry(Graphics g) {
        if (statusLines == null) {
            title = GameController.scoreText;
            statusLines = new String[4];
            statusLines[0] = GameController.results[0] + ": " + GamePlay.score;
            statusLines[1] = "";
            statusLines[2] = GameController.enterNameText + ":";
        }
        paintDialog(g);
        paintLeftSoftKey(g, GameController.okText);
        paintRightSoftKey(g, GameController.deleteText);
        int centerX = GameCanvas.screenWidth >> 1;
        int lineHeight = BitmapFont.getHeight2();
        int startY = listRect[1] + ((visibleCount - 4) * lineHeight >> 1);
        statusLines[3] = playerName + currentLetter();
        int yPos = startY;
        for (int i = 0; i < statusLines.length; ++i) {
            BitmapFont.drawText(g, statusLines[i], centerX, yPos, 17);
            // The cursor shows only when no letter is pending and blinks 4 paints on and 4 off.
            // `&` binds tighter than `&&`, so the counter advances only on row 3.
            if (i == 3 && currentLetter().length() == 0
                & (++blinkCounter & 7) < 4) {
                BitmapFont.drawText(g,
                    "|",
                    centerX + (BitmapFont.getTextWidth(statusLines[3]) >> 1),
                    yPos,
                    20);
            }
            yPos += lineHeight;
        }
    }

    /**
     * Maps the character code of digit keys '1' to '9' and '0' to keypad rows 1 to 10. It picks
     * the letter at `charIndex` modulo the row length. For example, key '2' with `charIndex` 2
     * gives 'C', and with 4 it wraps to 'A'. It returns "" when no key or press is pending.
     */
    private static String currentLetter() {
        String text = "";
        int keyRow = 0;
        if (lastKey != 0) {
            switch (lastKey) {
                case 49:
                    keyRow = 1;
                    break;
                case 50:
                    keyRow = 2;
                    break;
                case 51:
                    keyRow = 3;
                    break;
                case 52:
                    keyRow = 4;
                    break;
                case 53:
                    keyRow = 5;
                    break;
                case 54:
                    keyRow = 6;
                    break;
                case 55:
                    keyRow = 7;
                    break;
                case 56:
                    keyRow = 8;
                    break;
                case 57:
                    keyRow = 9;
                    break;
                case 48:
                    keyRow = 10;
                    break;
                default:
                    break;
            }
        }
        if (keyRow > 0 & keyRow < 11 & charIndex >= 0) {
            text = text + keypadLetters[keyRow].charAt(charIndex % keypadLetters[keyRow].length());
        }
        return text;
    }

    /**
     * Runs one tick of multi-tap entry and returns true once fire confirms a name. A repeat of the
     * same key within `cursorPeriod` ticks cycles its letter. A different key, a timeout or back
     * commits the pending letter first. The name is clamped to `maxNameLength` and replaced by
     * "NEMO" if left empty.
     */
    public static boolean updateNameEntry() {
        if (nameFresh) {
            KeyInput.lastKeyCode = 0;
            nameFresh = false;
            statusLines = null;
        }
        // Without a pending key event, the last code is cleared so it is not read again this tick.
        if (!KeyInput.keyPending) {
            KeyInput.lastKeyCode = 0;
        }
        // When the timeout runs out, the pending letter is appended and the timer restarts. The
        // timer starts at 0, so the first tick commits nothing and arms it.
        if (cursorTimer < 1) {
            playerName += currentLetter();
            charIndex = -1;
            lastKey = 0;
            cursorTimer = cursorPeriod;
        }
        if (KeyInput.lastKeyCode != 0 && cursorTimer > 0) {
            if (lastKey == KeyInput.lastKeyCode) {
                ++charIndex;
            } else {
                playerName += currentLetter();
                charIndex = 0;
                lastKey = KeyInput.lastKeyCode;
            }
            cursorTimer = cursorPeriod;
        }
        // Back first commits any pending letter, then deletes the last character, so it removes
        // the letter just being cycled.
        if (KeyInput.back) {
            GameController.clearKeys();
            playerName += currentLetter();
            charIndex = -1;
            lastKey = 0;
            cursorTimer = cursorPeriod;
            if (playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
            }
        }
        if (playerName.length() > maxNameLength) {
            playerName = playerName.substring(0, maxNameLength);
        }
        if (KeyInput.fire) {
            GameController.clearKeys();
            if (playerName.length() == 0) {
                playerName = "NEMO";
            }
            nameFresh = true;
            return true;
        }
        // Counts down the multi-tap timeout and clears all keys, so each press is seen on a single
        // tick.
        --cursorTimer;
        KeyInput.lastKeyCode = 0;
        GameController.clearKeys();
        return false;
    }

    /**
     * Greedily packs space-separated words into lines no wider than `maxWidth`. A word too wide on
     * its own is cut to the longest prefix that fits, and the rest continues on the next line.
     * Each finished line goes through `addLines`, so embedded newlines also break lines.
     */
    public static String[] wrapText(int maxWidth, String text) {
        Vector lines = new Vector();
        String currentLine = "";
        int currentWidth = 0;
        int lastBreak = 0;
        boolean finished = false;
        int nextBreak = 0;
        while (!finished) {
            if ((nextBreak = text.indexOf(' ', lastBreak)) == -1) {
                nextBreak = text.length();
                finished = true;
            }
            String word = text.substring(lastBreak, nextBreak);
            // A leading space is counted for every word except the first on a line.
            int wordWidth = BitmapFont.getTextWidth((currentWidth == 0 ? word : " " + word));
            if (currentWidth + wordWidth <= maxWidth) {
                currentLine = currentLine + (currentWidth == 0 ? "" : " ") + word;
                currentWidth += wordWidth;
                if (finished) {
                    addLines(lines, currentLine);
                }
            } else {
                addLines(lines, currentLine);
                int lineWidth = BitmapFont.getTextWidth(word);
                if (lineWidth > maxWidth) {
                    // Shrinks the piece one character at a time until it fits. Clearing `finished`
                    // makes sure the cut-off tail is still processed even for the last word.
                    while (lineWidth > maxWidth) {
                        word = text.substring(lastBreak, --nextBreak);
                        lineWidth = BitmapFont.getTextWidth(word);
                        finished = false;
                    }
                    // Steps back so that `lastBreak`, set to `nextBreak + 1`, resumes exactly at
                    // the first character that did not fit.
                    --nextBreak;
                }
                currentLine = word;
                currentWidth = BitmapFont.getTextWidth(word);
                if (finished) {
                    addLines(lines, currentLine);
                }
            }
            lastBreak = nextBreak + 1;
        }
        String[] results = new String[lines.size()];
        lines.copyInto(results);
        return results;
    }

    /**
     * Splits on '\n' and adds each segment. A non-empty segment before a newline is followed by an
     * extra empty row, so "ab\ncd" gives "ab", "", "cd", while "\ncd" gives "", "cd". The text
     * after the last newline is always added.
     */
    private static void addLines(Vector target, String text) {
        int newlineIndex;
        for (; (newlineIndex = text.indexOf('\n')) != -1;
                text = text.substring(newlineIndex + 1, text.length())) {
            String segment = text.substring(0, newlineIndex);
            target.addElement(segment);
            if (segment.length() > 0) {
                target.addElement("");
            }
        }
        target.addElement(text);
    }
}
