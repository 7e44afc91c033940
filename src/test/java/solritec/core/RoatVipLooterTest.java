package solritec.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** VIP Wildy Looter: at its stand tile it takes PKP-priced loot by value and skips the ignore list,
 * marking the loot tile with its value. */
class RoatVipLooterTest {
    static final String WORLD = String.join("\n",
            "player.name=Tester",
            "player.tile=3091,3524,0",
            "object.1=23271,Wilderness ditch,3091,3520,Cross",
            "item.1127=Rune platebody|Wear",
            "item.1215=Dragon dagger|Wield",
            "item.9244=Dragon bolts",
            "item.385=Shark|Eat",
            "ground.1=385,1,3092,3526",
            "ground.2=9244,100,3092,3526",
            "ground.3=1215,1,3092,3526",
            "ground.4=1127,1,3092,3526");

    @AfterEach
    void stop() throws Exception {
        RoatHarness.reset();
    }

    @Test
    void takesValuedLootAndSkipsIgnoredItems() throws Exception {
        RoatHarness.start();
        RoatHarness.world(WORLD);
        // The saved configuration, as the VIP Configure dialog writes it: stand tile, ignore Dragon bolts.
        SettingsStore.saveLooterSettings(new BarrowsConfig.LooterConfig(1000, true, false, 3091, 3524,
                List.of(), "gf", List.of(9244), false, 35));
        assertTrue(Files.readString(SettingsStore.vipLooterSettingsPath()).contains("ignoredLoot=9244"));
        RoatIntegration.vipConfig = SettingsStore.loadVipLooterSettings();
        RoatHarness.select("viplooter");
        RoatHarness.lease(true, "roat.viplooter");
        int mark = RoatHarness.mark();
        RoatHarness.pressPlay();

        String first = RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION menu Take"), 10_000);
        assertTrue(first.startsWith("ACTION menu Take | Rune platebody op=234 id=1127"), first);
        RoatHarness.await("the pickup status", () -> RoatIntegration.currentStatus().startsWith("Looting Rune platebody")
                || RoatIntegration.currentStatus().startsWith("Confirming the pickup"), 5_000);
        // The loot tile is marked on the client's ground markers with its estimated value.
        RoatHarness.await("the ground markers", () -> RoatIntegration.groundMarkers != null
                && RoatIntegration.groundMarkers.status.startsWith("Native Ground Markers / 1 tile(s)"), 5_000);
        assertTrue(RoatIntegration.groundMarkers.labels.containsValue("~800 PKP"),
                RoatIntegration.groundMarkers.labels.toString());
        String next = RoatHarness.awaitAction(mark, line -> line.startsWith("ACTION menu Take | Dragon dagger"), 10_000);
        assertTrue(next.contains("op=234 id=1215"), next);
        for (String line : RoatHarness.actionsSince(mark)) {
            assertTrue(!line.contains("Dragon bolts") && !line.contains("Shark"), line);
        }
    }
}
