/*
 * Wraps the emulator in a proxy that records each platformRequest and answers with mustExit,
 * forwarding every other call to the real host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// "More games" asks the host to open the WAP link; the MIDlet ends when the host says it must.
public class WapLinkTest {
    /**
     * Static, so the proxy's handler can set asked and the test can later flip mustExit.
     */
    static String asked;
    static boolean mustExit;

    @Test
    public void moreGamesOpensTheLinkAndEndsWhenTheHostSaysSo() throws Exception {
        Play.start();
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                if (method.getName().equals("platformRequest")) {
                    asked = (String) args[0];
                    // Under MIDP, true tells the MIDlet it must exit before the request can be
                    // served.
                    return mustExit;
                }
                return method.invoke(host, args);
            }));
        Play.home();
        Play.choose(GameController.mainMenu, 6);
        Play.until(() -> GameController.state == 13);
        Play.press(Play.OK);
        // While the host answers false, the game returns to the main menu (7) and keeps running.
        Play.until(() -> GameController.state == 7);
        assertEquals("http://games.example/", asked);
        assertTrue(Main.isRunning);
        mustExit = true;
        Play.choose(GameController.mainMenu, 6);
        Play.until(() -> GameController.state == 13);
        Play.press(Play.OK);
        // A null gameThread means the MIDlet ended after the host said it must.
        Play.until(() -> Main.gameThread == null);
    }
}
