/**
 * Holds fixed pixel positions and offsets as int arrays, most of them {x, y} pairs and some of
 * them tables with one row per state or frame. PanelHud reads digitPos, speedLedPos, autoLedPos
 * and timeLedPos as offsets from the panel origin, and levelPos as offsets from the message frame.
 * explosionOffsets has 13 rows and iceBlastOffsets has 7, and both end in {0, 0} rows. The array
 * references are final, but their contents can still be changed.
 */
public final class LayoutConstants {
   public static final int[] progressLampY = new int[]{0, 9, 3};
   public static final int[] autoLedPos = new int[]{85, 8};
   public static final int[] timeLedPos = new int[]{77, 8};
   public static final int[] digitPos = new int[]{154, 11};
   public static final int[] speedLedPos = new int[]{17, 6};
   public static final int[][] levelPos = new int[][]{{72, 6}, {80, 6}};
   public static final int[] paddleCenterX = new int[]{8, 7 << 1, 17};
   public static final int[] leftExhaustX = new int[]{-1, -1, -1};
   public static final int[] rightExhaustX = new int[]{25, 40, 60};
   public static final int[] leftSoftKeyText = new int[]{40, -8};
   public static final int[] rightSoftKeyText = new int[]{-39, -8};
   public static final int[][] infoImagePos = new int[][]{{13, 19}, {32, 22}, {-121, 10}, {-23, 0}, {0, -97}, {-107, -53}};
   public static final int[][] dialogMargins = new int[][]{{16, 24}, {-20, -37}};
   public static final int[][] listMargins = new int[][]{{26, 37}, {-23, -45}};
   public static final int[] titlePos = new int[]{-75, 23};
   public static final int[][] explosionOffsets = new int[][]{{-7, -7}, {-16, -12}, {-17, -18}, {-19, -21}, {-20, -22}, {-20, -22}, {-12, -13}, {-13, -14}, {-13, -15}, {-12, -14}, {0, 0}, {0, 0}, {0, 0}};
   public static final int[][] iceBlastOffsets = new int[][]{{-7, -7}, {-15, -15}, {-18, -17}, {-18, -18}, {0, 0}, {0, 0}, {0, 0}};
   public static final int[] sequence = new int[]{0, 2, 3, 0, 2, 3};
}
