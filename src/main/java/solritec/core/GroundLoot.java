package solritec.core;

import java.awt.Point;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;

final class GroundLoot {
    static final class GroundItem {
        final int itemId;
        final int quantity;
        final String itemName;
        final Point tile;
        final int plane;
        final int baseX;
        final int baseY;

        GroundItem(int itemId, int quantity, String itemName, Point tile, int plane,
                   int baseX, int baseY) {
            this.itemId = itemId;
            this.quantity = quantity;
            this.itemName = itemName;
            this.tile = new Point(tile);
            this.plane = plane;
            this.baseX = baseX;
            this.baseY = baseY;
        }

        String toKey() {
            return itemId + "@" + tile.x + "," + tile.y + "," + plane;
        }
    }

    interface PickupStep {
        void checkpoint() throws Exception;
        boolean current() throws Exception;
        boolean dispatch() throws Exception;
        boolean acknowledge() throws Exception;

        default PickupOutcome missed() {
            return PickupOutcome.MENU_RETRY;
        }

        default void recover() throws Exception {
        }
    }

    @FunctionalInterface
    interface Projector {
        Point project(int x, int y, int z) throws Exception;
    }

    enum PickupOutcome {
        ACKNOWLEDGED(0L, "pickup confirmed"),
        GONE(0L, "loot no longer present"),
        MENU_RETRY(1_500L, "loot menu not ready; retrying"),
        VIEW_RETRY(1_500L, "adjusting the view before retrying"),
        MOVING(750L, "waiting for movement before retrying"),
        ROUTE_BLOCKED(5_000L, "route blocked for now; retrying later"),
        PICKUP_PENDING(1_500L, "pickup not confirmed yet; rechecking");

        final long delayMs;
        final String description;

        PickupOutcome(long delayMs, String description) {
            this.delayMs = delayMs;
            this.description = description;
        }

        boolean isRetryable() {
            return this == MENU_RETRY || this == VIEW_RETRY;
        }
    }

    static List<GroundItem> wantedLootNear(Point center, int plane, int radius) throws Exception {
        return scanLoot(center, plane, radius, LootRules::isValuable);
    }

    static List<GroundItem> allLootNear(Point center, int plane, int radius) throws Exception {
        return scanLoot(center, plane, radius,
                (itemId, name) -> itemId.intValue() >= 0 && !SlayerTasks.normalize(name).matches("(?:null)?"));
    }

    private static List<GroundItem> scanLoot(Point center, int plane, int radius,
                                             BiPredicate<Integer, String> predicate) throws Exception {
        List<GroundItem> items = new ArrayList<>();
        GameThreadDispatcher.runOnGameThread(() -> {
            LocalPlayer.Entity base = LocalPlayer.snapshot();
            if (base.plane != plane) {
                return;
            }
            items.addAll(scanTilesWhere(GameReflection.readField(ThievingAgent.client, GameReflection.ClientField.GROUND), base,
                    center, plane, radius, SpawnActions::loadNativeItem, predicate));
        });
        Point player = ThievingAgent.playerTile();
        // Highest priority first, then nearest to the player.
        items.sort(Comparator.comparingInt((GroundItem item) -> LootRules.ticketValue(item.itemName))
                .thenComparingDouble(item -> player.distanceSq(item.tile)));
        return items;
    }

    static List<GroundItem> scanTiles(Object tiles, LocalPlayer.Entity base, Point center, int plane, int radius,
                                      CombatKitChecker.ItemLookup definitions) throws Exception {
        return scanTilesWhere(tiles, base, center, plane, radius, definitions, LootRules::isValuable);
    }

    static List<GroundItem> scanTilesWhere(Object tiles, LocalPlayer.Entity base, Point center, int plane, int radius,
                                           CombatKitChecker.ItemLookup definitions,
                                           BiPredicate<Integer, String> predicate) throws Exception {
        List<GroundItem> items = new ArrayList<>();
        if (base.plane != plane) {
            return items;
        }
        Object planeTiles = Array.get(tiles, plane);
        for (int x = Math.max(0, center.x - base.baseX - radius);
             x <= Math.min(103, center.x - base.baseX + radius); x++) {
            for (int y = Math.max(0, center.y - base.baseY - radius);
                 y <= Math.min(103, center.y - base.baseY + radius); y++) {
                Object tile = Array.get(Array.get(planeTiles, x), y);
                if (tile != null) {
                    Object head = ThievingAgent.getField2(tile, "a");
                    Object node = ThievingAgent.getField2(head, "e");
                    // Walk the tile's linked node list, guarding against cycles.
                    Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                    for (; node != null && node != head && seen.add(node) && seen.size() < 200;
                         node = ThievingAgent.getField2(node, "e")) {
                        if (node.getClass().getName().equals("rs.a.g")) {
                            int itemId = ThievingAgent.toInt(ThievingAgent.getField2(node, "h"));
                            int quantity = ThievingAgent.toInt(ThievingAgent.getField2(node, "k"));
                            String name = definitions.get(itemId).name;
                            if (quantity > 0 && predicate.test(itemId, name)) {
                                items.add(new GroundItem(itemId, quantity, name,
                                        new Point(base.baseX + x, base.baseY + y), plane, base.baseX, base.baseY));
                            }
                        }
                    }
                }
            }
        }
        return items;
    }

    static boolean stillPresent(GroundItem item) throws Exception {
        LocalPlayer.Entity base = LocalPlayer.snapshot();
        if (base.plane == item.plane && base.baseX == item.baseX && base.baseY == item.baseY) {
            return allLootNear(item.tile, item.plane, 0).stream()
                    .anyMatch(other -> other.itemId == item.itemId && other.quantity > 0);
        }
        return false;
    }

    static long quantityAt(GroundItem item, List<GroundItem> items) {
        return items.stream()
                .filter(other -> other.itemId == item.itemId && other.plane == item.plane
                        && other.tile.equals(item.tile))
                .mapToLong(other -> other.quantity).sum();
    }

    static boolean pickupObserved(long inventoryBefore, long inventoryAfter, long groundBefore, long groundAfter,
                                  long trackedBefore, long trackedAfter) {
        return inventoryAfter > inventoryBefore || groundAfter < groundBefore || trackedAfter > trackedBefore;
    }

    private static long inventoryQuantity(int itemId) throws Exception {
        return SpawnActions.inventoryQuantities().stream().filter(item -> item.itemId == itemId)
                .mapToLong(item -> item.quantity).sum();
    }

    static List<Point> tileProjections(int tileX, int tileY, int plane,
                                       Projector converter) throws Exception {
        Set<Point> projections = new LinkedHashSet<>();
        int centerX = tileX * 128 + 64;
        int centerY = tileY * 128 + 64;
        for (int[] offset : new int[][]{
                {0, 0, 0}, {0, 0, -24}, {0, 0, -48},
                {-24, 0, -12}, {24, 0, -12}, {0, -24, -12}, {0, 24, -12}
        }) {
            Point screen = converter.project(centerX + offset[0], centerY + offset[1],
                    plane + offset[2]);
            if (screen != null) {
                projections.add(screen);
            }
        }
        return new ArrayList<>(projections);
    }

    static List<Point> randomTileProjections(int tileX, int tileY, int plane,
                                             Projector converter,
                                             Random random) throws Exception {
        Set<Point> projections = new LinkedHashSet<>();
        for (int attempt = 0; attempt < 2; attempt++) {
            Point screen = converter.project(
                    tileX * 128 + 64 + random.nextInt(41) - 20,
                    tileY * 128 + 64 + random.nextInt(41) - 20,
                    plane - random.nextInt(33));
            if (screen != null) {
                projections.add(screen);
            }
        }
        // The fixed tile projections follow the sampled points.
        projections.addAll(tileProjections(tileX, tileY, plane, converter));
        return new ArrayList<>(projections);
    }

    static boolean pickUp(PickupStep step) throws Exception {
        return attemptPickup(step) == PickupOutcome.ACKNOWLEDGED;
    }

    private static PickupOutcome attemptPickup(PickupStep step) throws Exception {
        step.checkpoint();
        if (!step.current()) {
            return PickupOutcome.GONE;
        }
        if (!step.dispatch()) {
            step.checkpoint();
            return step.current() ? step.missed() : PickupOutcome.GONE;
        }
        step.checkpoint();
        if (step.acknowledge()) {
            return PickupOutcome.ACKNOWLEDGED;
        }
        step.checkpoint();
        return step.current() ? PickupOutcome.PICKUP_PENDING : PickupOutcome.GONE;
    }

    /** Retries once after recovery when the first attempt ended with a retryable outcome. */
    static PickupOutcome pickUpWithRecovery(PickupStep step) throws Exception {
        PickupOutcome outcome = attemptPickup(step);
        if (!outcome.isRetryable()) {
            return outcome;
        }
        step.checkpoint();
        if (!step.current()) {
            return PickupOutcome.GONE;
        }
        step.recover();
        return attemptPickup(step);
    }

    static boolean pickUpItem(long run, GroundItem item) throws Exception {
        return pickUpGroundItem(run, item) == PickupOutcome.ACKNOWLEDGED;
    }

    static PickupOutcome pickUpGroundItem(long run, GroundItem item) throws Exception {
        if (LootRules.isValuable(item.itemId, item.itemName) && BloodReaverBot.isInCamp(item.tile, item.plane)) {
            return pickUpWithRecovery(new PickupStep() {
                long inventoryBefore;
                long groundBefore;
                long trackedBefore;
                PickupOutcome failure = PickupOutcome.MENU_RETRY;

                @Override
                public void checkpoint() throws Exception {
                    BloodReaverBot.checkpoint(run);
                }

                @Override
                public boolean current() throws Exception {
                    return BloodReaverBot.active && BloodReaverBot.isInCamp(item.tile, item.plane)
                            && GroundLoot.stillPresent(item);
                }

                @Override
                public PickupOutcome missed() {
                    return failure;
                }

                @Override
                public void recover() throws Exception {
                    checkpoint();
                    if (!current()) {
                        return;
                    }
                    ThievingAgent.log("Ground loot recovery: " + failure + " item=" + item.itemName
                            + " tile=" + item.tile + " from=" + ThievingAgent.playerTile());
                    ThievingAgent.setStatus("Blood Reavers: checking a closer view of " + item.itemName + "...");
                    BankHelper.closeBankPrompt(run);
                    int localX = item.tile.x - item.baseX;
                    int localY = item.tile.y - item.baseY;
                    CameraController.adjustTowardPoint(run, item.itemName, localX * 128 + 64, localY * 128 + 64,
                            ThievingAgent.groundHeight(localX, localY) - 24, 1);
                    checkpoint();
                    if (!current()) {
                        return;
                    }
                    try {
                        if (ThievingAgent.playerTile().distance(item.tile) > 1.5) {
                            WalkController.walkTo(run, item.tile);
                        } else if (ThievingAgent.playerTile().equals(item.tile)) {
                            // Standing on the loot: step to the first usable neighbouring tile.
                            for (int[] offset : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                                Point neighbour = new Point(item.tile.x + offset[0], item.tile.y + offset[1]);
                                checkpoint();
                                if (BloodReaverBot.isInCamp(neighbour, item.plane) && WalkController.canWalkTo(run, neighbour)) {
                                    WalkController.walkToNoFallback(run, neighbour);
                                    return;
                                }
                            }
                        }
                    } catch (WalkController.WalkBlocked | WalkController.SettleTimeout e) {
                        ThievingAgent.log("Ground loot view recovery deferred: " + ThievingAgent.describeError(e));
                    }
                }

                @Override
                public boolean dispatch() throws Exception {
                    failure = PickupOutcome.MENU_RETRY;
                    long deadline = ThievingAgent.nowMillis() + 20000L;
                    while (ThievingAgent.playerTile().distance(item.tile) > 4.0) {
                        checkpoint();
                        if (!current()) {
                            return false;
                        }
                        if (ThievingAgent.nowMillis() >= deadline) {
                            failure = PickupOutcome.MOVING;
                            return false;
                        }
                        try {
                            WalkController.walkTo(run, item.tile);
                        } catch (WalkController.WalkBlocked e) {
                            failure = PickupOutcome.ROUTE_BLOCKED;
                            ThievingAgent.log("Ground loot approach deferred: " + item.itemName + "; "
                                    + ThievingAgent.describeError(e));
                            return false;
                        } catch (WalkController.SettleTimeout e) {
                            failure = PickupOutcome.MOVING;
                            return false;
                        }
                    }
                    long settleDeadline = ThievingAgent.nowMillis() + 2500L;
                    while (!LocalPlayer.snapshot().isSettled() && ThievingAgent.nowMillis() < settleDeadline) {
                        checkpoint();
                        if (!current()) {
                            return false;
                        }
                        ThievingAgent.pause2(run, 100L);
                    }
                    if (!LocalPlayer.snapshot().isSettled()) {
                        failure = PickupOutcome.MOVING;
                        return false;
                    }
                    int localX = item.tile.x - item.baseX;
                    int localY = item.tile.y - item.baseY;
                    boolean clicked = false;
                    for (Point point : GroundLoot.tileProjections(localX, localY,
                            ThievingAgent.groundHeight(localX, localY), ThievingAgent::project)) {
                        checkpoint();
                        if (!current()) {
                            return false;
                        }
                        if (!ThievingAgent.isInViewport(point)) {
                            continue;
                        }
                        clicked = true;
                        ThievingAgent.moveMouseHumanly(run, point);
                        ThievingAgent.pause2(run, 120L);
                        inventoryBefore = GroundLoot.inventoryQuantity(item.itemId);
                        groundBefore = GroundLoot.quantityAt(item, GroundLoot.wantedLootNear(item.tile, item.plane, 0));
                        trackedBefore = BloodReaverBot.lootBag.getLoot(item.itemName);
                        if (ClickVerifier.takeItem(run, item, point)) {
                            return true;
                        }
                    }
                    failure = clicked ? PickupOutcome.MENU_RETRY : PickupOutcome.VIEW_RETRY;
                    return false;
                }

                @Override
                public boolean acknowledge() throws Exception {
                    long deadline = ThievingAgent.nowMillis() + 4000L;
                    long hardDeadline = ThievingAgent.nowMillis() + 10000L;
                    LocalPlayer.Entity previous = LocalPlayer.snapshot();
                    while (ThievingAgent.isRunCurrent(run) && ThievingAgent.nowMillis() < deadline) {
                        checkpoint();
                        long groundAfter = GroundLoot.quantityAt(item,
                                GroundLoot.wantedLootNear(item.tile, item.plane, 0));
                        if (GroundLoot.pickupObserved(inventoryBefore, GroundLoot.inventoryQuantity(item.itemId),
                                groundBefore, groundAfter, trackedBefore, BloodReaverBot.lootBag.getLoot(item.itemName))) {
                            return true;
                        }
                        LocalPlayer.Entity latest = LocalPlayer.snapshot();
                        // Extend the wait while the snapshot keeps changing, up to the hard deadline.
                        if (previous.sameRegion(latest) && !previous.samePosition(latest)) {
                            deadline = Math.min(hardDeadline, ThievingAgent.nowMillis() + 4000L);
                        }
                        previous = latest;
                        ThievingAgent.pause2(run, 100L);
                    }
                    return false;
                }
            });
        }
        return PickupOutcome.GONE;
    }

    private GroundLoot() {
    }
}
