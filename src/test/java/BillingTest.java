/*
 * Drives the commandTargets purchase flow with MidletLauncher's paid and serverReachable switches
 * and its numbered stored values: value 5 marks a purchase as pending, 7 counts verify tries and 4
 * ends the request url. A paid send leaves a pending purchase, and a new flow started while one is
 * pending asks to verify it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class BillingTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    /**
     * Puts the shared switches and value 5 back after each test, so the tests do not depend on
     * their order.
     */
    @After
    public void unpaid() {
        MidletLauncher.paid = false;
        MidletLauncher.serverReachable = true;
        MidletLauncher.writeValue(5, 0);
    }

    private static String shown() {
        return ((StringItem) MidletLauncher.form.get(0)).getText();
    }

    private static commandTargets paidPurchase() {
        MidletLauncher.paid = true;
        commandTargets flow = new commandTargets();
        flow.init();
        // The try count is set to 2 before sending; the paid test expects 0 afterwards, so a send
        // resets it.
        MidletLauncher.writeValue(7, 2);
        flow.send();
        return flow;
    }

    @Test
    public void unpaidSendLeavesNothingPending() {
        commandTargets flow = new commandTargets();
        flow.init();
        flow.send();
        assertEquals(3, flow.state);
        assertEquals(0, MidletLauncher.readValue(5));
    }

    @Test
    public void paidSendStoresThePendingId() {
        commandTargets flow = paidPurchase();
        assertEquals(4, flow.state);
        assertEquals(1, MidletLauncher.readValue(5));
        assertEquals(0, MidletLauncher.readValue(7));
        assertTrue(flow.url.endsWith("a" + MidletLauncher.readValue(4)));
    }

    @Test
    public void refusingServerCountsThreeTries() {
        paidPurchase();
        commandTargets flow = new commandTargets();
        flow.init();
        flow.start();
        assertEquals(6, flow.state);
        assertTrue(shown().startsWith("To verify the purchase"));
        // Each key press -1 starts a check (state 7) and update fails it; the first two failures
        // wait in state 8 with the try count 1, then 2, and the third returns to state 3.
        for (int tries = 1; tries <= 3; tries++) {
            flow.keyPressed(-1);
            assertEquals(7, flow.state);
            flow.update();
            assertTrue(shown().startsWith("Failed to verify the purchase"));
            if (tries < 3) {
                assertEquals(8, flow.state);
                assertEquals(tries, MidletLauncher.readValue(7));
                flow.keyPressed(-1);
            }
        }
        assertEquals(3, flow.state);
        assertEquals(0, MidletLauncher.readValue(0));
    }

    @Test
    public void unreachableServerShowsTheConnectError() {
        paidPurchase();
        MidletLauncher.serverReachable = false;
        commandTargets flow = new commandTargets();
        flow.init();
        flow.start();
        flow.keyPressed(-1);
        flow.update();
        assertEquals(8, flow.state);
        assertTrue(shown().startsWith("Couldn't connect to the server"));
        assertEquals(0, MidletLauncher.readValue(7));
    }
}
