package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Wilderness Auto Looter: north of the ditch it takes PK points first, then loot by value, never bolts or food,
 * and stops on Stop. */
class RoatLooterTest {
    static final String WORLD = String.join("\n",
            "player.name=Tester",
            "player.tile=3093,3524,0",
            "object.1=23271,Wilderness ditch,3093,3520,Cross",
            "item.13204=PK points",
            "item.1215=Dragon dagger|Wield",
            "item.9244=Dragon bolts",
            "item.385=Shark|Eat",
            "ground.1=385,1,3094,3526",
            "ground.2=9244,100,3094,3526",
            "ground.3=1215,1,3094,3526",
            "ground.4=13204,50,3094,3526");

    @AfterEach
    void stop() throws Exception {
        RoatHarness.reset();
    }

    @Test
    void takesPkPointsThenTheValuedItemAndSkipsIgnoredLoot() throws Exception {
        RoatHarness.start();
        RoatHarness.world(WORLD);
        RoatHarness.select("looter");
        RoatHarness.lease(false, "roat.looter");
        int mark = RoatHarness.mark();
        RoatHarness.pressPlay();

        String first = RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION menu Take"), 10_000);
        assertTrue(first.startsWith("ACTION menu Take | PK points op=234 id=13204"), first);
        RoatSidebar sidebar = RoatHarness.sidebar();
        RoatHarness.awaitShown("the pickup status", () -> sidebar.statusText.getText().startsWith("Looting PK points")
                || sidebar.statusText.getText().startsWith("Confirming the pickup"));
        assertTrue(sidebar.summary.getText().startsWith("0 items picked / 0 PKP banked"), sidebar.summary.getText());

        // The stand-in has no game rules: the points stay, so the looter gives up on them and moves on.
        String next = RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION menu Take | Dragon dagger"), 10_000);
        assertTrue(next.contains("op=234 id=1215"), next);
        for (String line : RoatHarness.actionsSince(mark)) {
            assertTrue(!line.contains("Dragon bolts") && !line.contains("Shark"), line);
        }

        // Stop ends the run: its status says so and no further game action is sent.
        SwingUtilities.invokeAndWait(sidebar.stopButton::doClick);
        RoatHarness.await("the looter to stop", () -> !RoatIntegration.running(), 5_000);
        assertTrue(RoatIntegration.currentStatus().startsWith("Stopped by you."), RoatIntegration.currentStatus());
        int stopped = RoatHarness.mark();
        Thread.sleep(1_000);
        assertTrue(RoatHarness.actionsSince(stopped).isEmpty(), RoatHarness.actionsSince(stopped).toString());
    }
}
