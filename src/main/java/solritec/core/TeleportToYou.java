package solritec.core;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Teleport-to-you for enabled witches and, when dog collecting is on, Trick-or-treat dogs. */
final class TeleportToYou {
    private static final Map<Object, Long> teleportCooldowns =
        Collections.synchronizedMap(new WeakHashMap<>());

    private TeleportToYou() {
    }

    static boolean isTeleportable(int id, String name) {
        return id >= 0
            && (Settings.isWitchEnabled(name)
                || Settings.isCollectDog() && ClaimTracker.isTrickOrTreatDog(id, name));
    }

    /** Clears the per-target teleport cooldowns. */
    static void reset() {
        teleportCooldowns.clear();
    }

    static boolean teleportToYou(long runId, SpawnActions.NearbyEntity npc) throws Exception {
        if (!isTeleportable(npc.id, npc.name)
            || !CampCheck.isValidNpc(npc)
            || teleportCooldowns.getOrDefault(npc.entity, 0L)
                > ThievingAgent.nowMillis()) return false;
        // Already close enough; no teleport is sent.
        if (ThievingAgent.playerTile().distance(ThievingAgent.entityTile(npc.entity)) <= 3.0)
            return true;

        ImplingTask.checkTripState(runId);
        if (!SpawnActions.tryActionGuarded(runId, npc, "Teleport-to-you",
            () -> teleportCooldowns.put(npc.entity, ThievingAgent.nowMillis() + 20_000L),
            () -> isTeleportable(npc.id, npc.name) && CampCheck.isValidNpc(npc)
                && Settings.isSafeClick(ThievingAgent.entityTile(npc.entity),
                    ThievingAgent.plane()))) {
            teleportCooldowns.put(npc.entity, ThievingAgent.nowMillis() + 5_000L);
            return false;
        }
        // Wait up to 3 s for arrival next to the target.
        long deadline = ThievingAgent.nowMillis() + 3_000L;
        while (ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < deadline) {
            ImplingTask.checkTripState(runId);
            if (!CampCheck.isValidNpc(npc)) return false;
            if (ThievingAgent.playerTile().distance(ThievingAgent.entityTile(npc.entity)) <= 3.0) {
                ThievingAgent.log("Event Teleport-to-you confirmed: "
                    + npc.name + " index=" + npc.index);
                return true;
            }
            ThievingAgent.pause2(runId, 100L);
        }
        ThievingAgent.log("Event Teleport-to-you sent but arrival is unconfirmed: "
            + npc.name);
        return false;
    }
}
