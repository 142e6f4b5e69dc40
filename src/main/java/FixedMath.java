/**
 * Provides integer-degree sine and cosine plus 16.16 fixed-point arithmetic, where 65536
 * represents 1.0; both trig methods fold every angle onto a single quarter-wave table filled in
 * the static initializer.
 */
final class FixedMath {
    // Sine of 0..90 degrees in 16.16 fixed point
    private static final int[] sineTable;
    
    /**
     * Takes whole degrees; each quadrant mirrors or negates the 0..90 table, e.g. 200 degrees
     * reads entry 20 and negates it.
     */
    static int sin(final int angle) {
        if (angle >= 0 & angle < 90) {
            return FixedMath.sineTable[angle];
        }
        else if (angle >= 90 & angle < 180) {
            return FixedMath.sineTable[180 - angle];
        }
        else if (angle >= 180 & angle < 270) {
            return -FixedMath.sineTable[angle - 180];
        }
        else if (angle >= 270 & angle < 360) {
            return -FixedMath.sineTable[360 - angle];
        }
        // Angles below 0 or from 360 up are not wrapped and yield 0.
        return 0;
    }
    
    static int cos(final int angle) {
        if (angle >= 0 & angle < 90) {
            return FixedMath.sineTable[90 - angle];
        }
        else if (angle >= 90 & angle < 180) {
            return -FixedMath.sineTable[angle - 90];
        }
        else if (angle >= 180 & angle < 270) {
            return -FixedMath.sineTable[270 - angle];
        }
        else if (angle >= 270 & angle < 360) {
            return FixedMath.sineTable[angle - 270];
        }
        return 0;
    }
    
    /**
     * The 64-bit product keeps 32 fraction bits before shifting back, e.g. 2.0 times 1.5 gives
     * 196608, which is 3.0.
     */
    static int mulFixed(final int a, final int b) {
        return (int)((long)a * b >> 16);
    }
    
    /**
     * Dividing by zero throws ArithmeticException from the long division.
     */
    static int divFixed(final int a, final int b) {
        return (int)(((long)a << 32) / b >> 16);
    }
    
    static int toInt(final int a) {
        // The arithmetic shift floors, so -1.5 becomes -2.
        return a >> 16;
    }
    
    static int toFixed(final int a) {
        // Values outside -32768..32767 overflow.
        return a << 16;
    }
    
    static {
        // Holds 91 entries, so index 90 is valid and equals 1.0.
        sineTable = new int[] { 0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336, 22414, 23485, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175, 56755, 57319, 57864, 58392, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526, 65536 };
    }
}
