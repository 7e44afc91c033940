package solritec.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class ImplingCollector {
    private static final ClaimTracker tracker = new ClaimTracker();
    private static final TripLootTally drops = new TripLootTally();
    private static final ChatParser chatScanner = new ChatParser();
    private static final Map<Object, Long> cooldowns = Collections.synchronizedMap(new WeakHashMap<>());
    private static SpawnActions.NearbyEntity pendingTarget;

    private ImplingCollector() {
    }

    static void reset() {
        tracker.reset();
        drops.reset();
        drops.beginTrip(List.of(), List.of());
        chatScanner.reset();
        cooldowns.clear();
        pendingTarget = null;
    }

    static void scanNearbyImplings() {
        if (!tracker.hasPending() || !ThievingAgent.running
            || !ThievingAgent.mode.equals("implings") || !ImplingTask.tripActive
            || ThievingAgent.gameState != 30) return;
        try {
            for (ChatParser.ChatMessage message : BarrowsProgress.collectItems(
                ThievingAgent.client, chatScanner)) drops.onMessage(message);
        } catch (Exception ignored) {
            // Chat read failures are ignored.
        }
    }

    private static boolean isCollectable(SpawnActions.NearbyEntity entity) throws Exception {
        return ClaimTracker.isTrickOrTreatDog(entity.id, entity.name)
            && CampCheck.isValidNpc(entity)
            && tracker.canClaim(entity.entity)
            && Settings.isSafeClick(ThievingAgent.entityTile(entity.entity), ThievingAgent.plane())
            && ImplingLearning.isSafeSpot(ThievingAgent.entityTile(entity.entity))
            && !RevenantHunter.hasTarget();
    }

    static boolean available() throws Exception {
        if (!Settings.isCollectDog()) return false;
        for (SpawnActions.NearbyEntity npc : ImplingOverlay.getSecondaryTargets()) {
            if (cooldowns.getOrDefault(npc.entity, 0L) <= ThievingAgent.nowMillis()
                    && isCollectable(npc)) return true;
        }
        return false;
    }

    private static boolean received() throws Exception {
        if (!tracker.hasPending()) return false;
        scanNearbyImplings();
        List<BarrowsLootTracker.LootEntry> inventory = SpawnActions.inventoryQuantities();
        drops.recordInventory(inventory);
        if (!tracker.releaseIfOver(ClaimTracker.countTokens(inventory),
            drops.getLoot("H'ween token (2026)"))) return false;
        if (pendingTarget != null) {
            RevenantTargets.forgetSighting(pendingTarget);
            pendingTarget = null;
        }
        drops.recordEvent();
        ThievingAgent.log("Implings: Trick-or-treat dog Collect confirmed by current-season token receipt; total="
            + drops.getLoot("H'ween token (2026)"));
        ImplingTask.onEventTokensConfirmed();
        return true;
    }

    static boolean collectImpling(long runId) throws Exception {
        if (!Settings.isCollectDog()) return false;
        ImplingTask.checkTripState(runId);
        if (received()) return true;
        tracker.expire(ThievingAgent.nowMillis());
        for (SpawnActions.NearbyEntity npc : ImplingOverlay.getSecondaryTargets()) {
            if (cooldowns.getOrDefault(npc.entity, 0L) > ThievingAgent.nowMillis()
                || !isCollectable(npc)) {
                continue;
            }
            ImplingLoot.clearRound();
            TeleportToYou.teleportToYou(runId, npc);
            BarrowsProgress.collectItems(ThievingAgent.client, chatScanner);
            drops.recordInventory(SpawnActions.inventoryQuantities());
            for (int attempt = 0; attempt < 3; attempt++) {
                ImplingTask.checkTripState(runId);
                if (received()) return true;
                if (!isCollectable(npc)) break;
                final long inventoryBefore =
                    ClaimTracker.countTokens(SpawnActions.inventoryQuantities());
                final long lootBefore = drops.getLoot("H'ween token (2026)");
                ThievingAgent.setStatus("Implings: Collect Trick-or-treat dog (rare); PK escape stays active.");
                if (!ObjectInteraction.interactWithTarget(new ObjectInteraction.InteractionTarget() {
                    @Override
                    public void checkpoint() throws Exception {
                        ImplingTask.checkTripState(runId);
                    }

                    @Override
                    public boolean current() throws Exception {
                        return isCollectable(npc);
                    }

                    @Override
                    public boolean interact() throws Exception {
                        return SpawnActions.tryActionGuarded(runId, npc, "Collect", () -> {
                            tracker.claim(npc.entity, inventoryBefore, lootBefore,
                                ThievingAgent.nowMillis());
                            pendingTarget = npc;
                        }, this::current);
                    }

                    @Override
                    public void approach() throws Exception {
                        WalkController.walkToNoFallback(runId, ThievingAgent.entityTile(npc.entity));
                    }
                }, attempt > 0)) break;
                // Wait up to 6 s for the token receipt.
                long deadline = ThievingAgent.nowMillis() + 6_000L;
                while (ThievingAgent.isRunCurrent(runId)
                        && ThievingAgent.nowMillis() < deadline) {
                    ImplingTask.checkTripState(runId);
                    if (received()) return true;
                    if (RevenantHunter.hasTarget()) return false;
                    ThievingAgent.pause2(runId, 100L);
                }
            }
            // Skip this dog for 20 s after the failed attempts.
            cooldowns.put(npc.entity, ThievingAgent.nowMillis() + 20_000L);
            return false;
        }
        return false;
    }
}
