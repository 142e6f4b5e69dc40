import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

// Starts the MIDlet in MicroEmulator's headless host inside this JVM (one JVM per test class)
// and plays it with key presses on its canvas, as a player does.
final class Play {
    /**
     * MIDP gives the number keys their character codes, so '2' is key code 50; OK and BACK are the
     * negative soft-key codes the game reads.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', OK = -6, BACK = -7;

    /**
     * Unlike Runnable or Supplier, both interfaces allow checked exceptions, so lambdas can use
     * reflection and record stores directly.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    interface Change {
        void apply() throws Exception;
    }

    static void start() throws Exception {
        // With the system class loader, the MIDlet shares this test's classes, so the statics read
        // here are the running game's; memory record stores start empty in each JVM.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Main" });
        until(() -> GameController.state == 7 && GameController.ready);
    }

    // back on the main menu, settled on its first entry
    static void home() throws Exception {
        // All of these writes happen with the loop held, so no frame sees a half-reset menu.
        between(() -> {
            GameController.clearKeys();
            InfoScreen.textLines = null;
            GameController.state = 7;
            GameController.mainMenu.entryEnabled[1] = false;
            GamePlay.state = 7;
            GameController.mainMenu.handleInput();
            GameController.mainMenu.selectEntry(0);
        });
        settle(GameController.mainMenu);
    }

    static void until(Condition c) throws Exception {
        // The wait is bounded at 300 × 50 ms, about 15 s.
        for (int i = 0; i < 300 && !c.holds(); i++) {
            Thread.sleep(50);
        }
        // This is checked again so that a timeout fails the test instead of returning quietly.
        assertTrue(c.holds());
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            Main.canvas.keyPressed(key);
            // Each key is held 200 ms and released for 150 ms, so pressing three keys takes about
            // 1.05 s.
            Thread.sleep(200);
            Main.canvas.keyReleased(key);
            Thread.sleep(150);
        }
    }

    static void settle(InfoScreen menu) throws Exception {
        until(() -> menu.animState == 0 && menu.selectedIndex >= 0);
    }

    // moves to entry index of the menu on screen and chooses it with fire
    static void choose(InfoScreen menu, int index) throws Exception {
        settle(menu);
        // This takes one step at a time and settles after each, so no press lands while the
        // selection is still moving.
        while (menu.selectedIndex != index) {
            press(menu.selectedIndex < index ? DOWN : UP);
            settle(menu);
        }
        press(FIRE);
    }

    // new game in world 0, played until the ball is launched
    static void launch() throws Exception {
        choose(GameController.mainMenu, 0);
        until(() -> GameController.state == 9);
        choose(GameController.worldMenu, 0);
        until(() -> GameController.state == 6 && GamePlay.state == 0);
        press(FIRE);
        until(() -> GamePlay.state == 1);
    }

    // changes the game between two frames, with its loop held
    static void between(Change change) throws Exception {
        // The sleep lets a frame already under way finish before the change is made.
        Main.paused = true;
        Thread.sleep(200);
        change.apply();
        Main.paused = false;
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // The null target allows only static fields; an instance field throws.
        return f.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(Class<?> type, String name, Class<?>[] params, Object... args) throws Exception {
        Method m = type.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m.invoke(null, args);
    }
}
