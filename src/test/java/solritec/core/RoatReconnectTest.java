package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A looter that gets disconnected clicks the retained login button once the login form is ready, and keeps its session. */
class RoatReconnectTest {
    @AfterEach
    void stop() throws Exception {
        RoatHarness.reset();
    }

    @Test
    void clicksLoginAfterADisconnect() throws Exception {
        String world = RoatLooterTest.WORLD;
        RoatHarness.start();
        RoatHarness.world(world);
        RoatHarness.select("looter");
        RoatHarness.lease(false, "roat.looter");
        int mark = RoatHarness.mark();
        RoatHarness.pressPlay();
        RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION menu Take"), 10_000);
        BarrowsConfig session = RoatIntegration.looter;

        // Disconnected: the login form keeps the account and character, and shows its login button.
        RoatHarness.world(world + "\nloggedIn=false");
        mark = RoatHarness.mark();
        String click = RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION mouse press"), 8_000);
        // The button's centre on a 765x503 canvas.
        assertEquals("ACTION mouse press 382,297 button=1", click);
        RoatHarness.await("the reconnect status", () -> RoatIntegration.currentStatus()
                .equals("Disconnected. Login requested (1/3); the current loot session is preserved."), 2_000);
        assertTrue(RoatIntegration.looter == session && session.active, "the same looter session is kept");
    }
}
