import org.junit.Before;
import org.junit.BeforeClass;

// Test classes that play from the main menu: the MIDlet started once, each test begins on the menu.
public abstract class FromMainMenu {
    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    /**
     * Returns to the main menu before every test, whatever the last one left.
     */
    @Before
    public void home() throws Exception {
        Play.home();
    }
}
