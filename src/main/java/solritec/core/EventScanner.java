/*
 * Finds trick-or-treat dog entities near the player, keeps the ones inside the camp as collection
 * targets ordered nearest first, and publishes a status with a screen marker for every matching
 * dog loaded. scan clears all state and returns unless the agent is running in reavers mode with
 * event collection on and no escape active, and it rescans at most once per 200 ms. Results sit in
 * static volatile fields that are replaced whole, so readers on other threads see either the old
 * list and status or the new ones. currentTargets hides the targets once the last full scan is a
 * second old.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

final class EventScanner {
    private static volatile ImplingOverlay.ScanStatus scanResult = ImplingOverlay.ScanStatus.forMessage("Event scan idle.");
    private static volatile List<SpawnActions.NearbyEntity> targets = List.of();
    private static long lastScanMs;

    static void clear() {
        targets = List.of();
        scanResult = ImplingOverlay.ScanStatus.forMessage("Event scan idle.");
        // Resetting the timestamp to zero lets the next enabled scan run at once instead of
        // waiting out the 200 ms throttle.
        lastScanMs = 0;
    }

    static void scan() throws Exception {
        if (!ThievingAgent.running || !ThievingAgent.mode.equals("reavers") || !BloodReaverBot.active || !BloodReaverBot.collectEvents
                || SharedSafety.isEscapeActive()) {
            clear();
            return;
        }
        if (ThievingAgent.nowMillis() - lastScanMs < 200) {
            return;
        }
        lastScanMs = ThievingAgent.nowMillis();

        LocalPlayer.Entity player = LocalPlayer.snapshot();
        List<SpawnActions.NearbyEntity> camp = new ArrayList<>();
        List<ImplingOverlay.ImplingMarker> markers = new ArrayList<>();
        // Candidates are fetched by the dog id and then checked again by name, so other entities
        // that share the id are skipped.
        for (SpawnActions.NearbyEntity target : SpawnActions.findNearbyUnbounded(Set.of(ClaimTracker.dogItemId))) {
            if (!ClaimTracker.isTrickOrTreatDog(target.id, target.name)) {
                continue;
            }
            boolean inCamp = BloodReaverBot.isInCamp(target.location, player.plane);
            if (inCamp) {
                camp.add(target);
            }
            int x = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ac"));
            int y = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ad"));
            var screen = ThievingAgent.project(x, y, ThievingAgent.groundHeight(x / 128, y / 128) - 100);
            // Every matching dog gets a marker whether or not it is in camp; the flag records
            // which case applies.
            markers.add(new ImplingOverlay.ImplingMarker(target, player.tile, screen, inCamp));
        }
        // Squared distance keeps the same order as true distance, so the nearest in-camp dog ends
        // up first.
        camp.sort(Comparator.comparingDouble(x -> player.tile.distanceSq(x.location)));
        targets = List.copyOf(camp);
        String status = "H'ween scan: " + camp.size() + " in camp / " + markers.size() + " loaded";
        if (!camp.isEmpty()) {
            status += " | Collect @ " + camp.get(0).location.x + "," + camp.get(0).location.y;
        }
        // The name shown is the nearest in-camp dog's, or "None" when no dog is in camp.
        scanResult = new ImplingOverlay.ScanStatus(ThievingAgent.nowMillis(), markers, status, camp.isEmpty() ? "None" : camp.get(0).name);
    }

    static List<SpawnActions.NearbyEntity> currentTargets() {
        // Staleness is measured from the last full scan: a scan at 10,000 ms serves targets until
        // 10,999 ms and an empty list from 11,000 ms on.
        return ThievingAgent.nowMillis() - scanResult.time < 1_000 ? targets : List.of();
    }

    static ImplingOverlay.ScanStatus getScanResult() {
        return scanResult;
    }

    static String status() {
        return BloodReaverBot.collectEvents ? scanResult.header : "H'ween scan disabled.";
    }

    private EventScanner() {}
}
