/*
 * Checks Config reads of two settings files and Config.split.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    @Test
    public void readsKeyValueLinesWithFallbacks() {
        Config config = new Config("/res/cfg.dat", true);
        assertEquals("OK", config.getString("STR_OK"));
        assertEquals(70, config.getInt("TICK", 0));
        // STR_OK holds "OK", not a number, so getInt returns the fallback 5, as it does for a
        // missing key.
        assertEquals(5, config.getInt("STR_OK", 5));
        // A missing key makes getString return the key itself, while a key with an empty value
        // gives "".
        assertEquals("NO_SUCH_KEY", config.getString("NO_SUCH_KEY"));
        assertEquals(7, config.getInt("NO_SUCH_KEY", 7));
        assertEquals("", config.getString("CMCC"));
    }

    @Test
    public void plainTextLinesAreReadPastABlankLineAndAnEmptyValue() {
        Config config = new Config("/plain.cfg", false);
        assertEquals("1", config.getString("A"));
        assertEquals("", config.getString("B"));
        assertEquals("3", config.getString("C"));
    }

    @Test
    public void splitKeepsEmptyParts() {
        assertArrayEquals(new String[] { "A", "", "B C" }, Config.split("A;;B C", ';'));
        // Empty input still yields one empty part.
        assertArrayEquals(new String[] { "" }, Config.split("", '|'));
    }
}
