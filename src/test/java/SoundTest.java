/*
 * Checks that SoundManager stays silent when disabled and never blocks the game on a missing file
 * or device, and that Checksum computes CRC-32.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
    @BeforeClass
    public static void start() throws Exception {
        // The shared Play setup runs once for the class before any SoundManager is built.
        Play.start();
    }

    @Test
    public void nothingPlaysWhileSoundIsOff() {
        SoundManager sound = new SoundManager(new String[] { "/res/intro" });
        sound.setPriority("wav");
        SoundManager.enabled = false;
        sound.play(0, -1);
        // While sound is off, play stores nothing in current.
        assertNull(sound.current);
    }

    @Test
    public void missingFileOrDeviceLeavesTheGameRunning() {
        SoundManager sound = new SoundManager(new String[] { "/res/no_such_sound", "/res/snd_bomb" });
        // The first path names no file, so each of the 40 plays below meets a missing resource or
        // an unplayable format.
        sound.setPriority("mid;wav");
        SoundManager.enabled = true;
        long began = System.currentTimeMillis();
        for (int i = 0; i < 20; i++) {
            sound.play(0, 1);
            sound.play(1, 1);
        }
        sound.stop();
        sound.release();
        SoundManager.enabled = false;
        // Forty plays plus stop and release must finish within two seconds in total, so no failed
        // attempt may wait long.
        assertTrue(System.currentTimeMillis() - began < 2000);
    }

    @Test
    public void checksumIsCrc32() {
        // 0xCBF43926 is the standard CRC-32 check value for "123456789".
        assertEquals(0xCBF43926L, Checksum.compute("123456789"));
        // Strings that differ in a single digit must give different checksums.
        assertNotEquals(Checksum.compute("BR2 100++"), Checksum.compute("BR2 101++"));
    }
}
