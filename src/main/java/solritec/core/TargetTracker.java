package solritec.core;

import java.awt.Point;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class TargetTracker {
    static final class Tracked {
        final Object npc;
        final String name;
        final int id;
        final int plane;
        Point position;
        long lastSeen;

        Tracked(SpawnActions.NearbyEntity entity, int plane, long now) {
            this.npc = entity.entity;
            this.name = entity.name;
            this.id = entity.id;
            this.position = new Point(entity.location);
            this.plane = plane;
            this.lastSeen = now;
        }
    }

    static int priorityOf(String name) {
        return CatchTargets.isLuckyOrElderblood(name) ? 5
                : RevenantHunter.tierOf(name) == RevenantHunter.LootTier.SUPERIOR
                        || CatchTargets.isRareOrSuperior(name) ? 4
                : !LootingBagTracker.parseJarType(name).isEmpty() ? 3
                : Settings.witchRarityOf(name) != Settings.WitchRarity.NONE ? 2 : 1;
    }

    static final class Store {
        final Map<Object, Tracked> byNpc = new IdentityHashMap<>();
        Tracked current;

        synchronized void reset() {
            byNpc.clear();
            current = null;
        }

        synchronized void track(SpawnActions.NearbyEntity entity, int plane,
                boolean visibleInOverlay, long now) {
            Tracked tracked = byNpc.get(entity.entity);
            if (tracked == null && !visibleInOverlay)
                return;
            if (tracked == null)
                byNpc.put(entity.entity, new Tracked(entity, plane, now));
            else {
                tracked.position = new Point(entity.location);
                tracked.lastSeen = now;
            }
        }

        synchronized void forget(Object entity) {
            byNpc.remove(entity);
            if (current != null && current.npc == entity)
                current = null;
        }

        synchronized Tracked select(Point player, int plane, long now,
                Predicate<Tracked> usable) {
            byNpc.values().removeIf(tracked -> tracked.plane != plane
                    || now < tracked.lastSeen
                    || now - tracked.lastSeen > 15_000L
                    || !usable.test(tracked)
                    || player.distance(tracked.position) <= 4.0);
            if (current != null && !byNpc.containsKey(current.npc))
                current = null;
            Tracked best = byNpc.values().stream().max(Comparator
                    .comparingInt((Tracked tracked) -> TargetTracker.priorityOf(tracked.name))
                    .thenComparingDouble(tracked -> -player.distanceSq(tracked.position)))
                    .orElse(null);
            if (current == null || best != null && TargetTracker.priorityOf(best.name)
                    > TargetTracker.priorityOf(current.name))
                current = best;
            return current;
        }
    }

    private static final Store store = new Store();

    private TargetTracker() {}

    static void reset() {
        store.reset();
    }

    static void forget(Object entity) {
        store.forget(entity);
    }

    static void update(LocalPlayer.Entity player, List<SpawnActions.NearbyEntity> entities,
            List<ImplingOverlay.ImplingMarker> markers) throws Exception {
        if (!ImplingTask.tripActive || player.home()
                || SharedSafety.isEscapeActive())
            return;
        int width = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "at"));
        int height = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "as"));
        for (SpawnActions.NearbyEntity entity : entities) {
            if (!isTrackable(entity.name)
                    || ThievingAgent.toInt(ThievingAgent.getField2(entity.entity, "N")) > 0
                            && ThievingAgent.toInt(ThievingAgent.getField2(entity.entity, "M")) == 0) {
                store.forget(entity.entity);
                continue;
            }
            boolean visibleInOverlay = markers.stream().anyMatch(marker ->
                    marker.objectId == entity.index && marker.objectType == entity.id
                            && marker.markerPoint != null
                            && marker.markerPoint.x >= 8 && marker.markerPoint.y >= 8
                            && marker.markerPoint.x < width - 8 && marker.markerPoint.y < height - 8);
            store.track(entity, player.plane, visibleInOverlay, ThievingAgent.nowMillis());
        }
    }

    private static boolean isTrackable(String name) {
        return !LootingBagTracker.parseJarType(name).isEmpty()
                ? Settings.isCatchEnabled(name)
                : Settings.isRevenantEnabled(name) || Settings.isWitchEnabled(name);
    }

    static Tracked pickTarget(LocalPlayer.Entity player) {
        return store.select(player.tile, player.plane, ThievingAgent.nowMillis(),
                tracked -> isTrackable(tracked.name)
                        && CatchTargets.isReady(tracked.npc)
                        && Settings.isSafeClick(tracked.position, tracked.plane)
                        && ImplingLearning.isRouteUsable(tracked.position, player.tile));
    }

    static boolean isApproaching(LocalPlayer.Entity player, Point startPosition) {
        return player.isMoving() && !player.isInteracting()
                && player.lastPosition != null
                && player.tile.distance(startPosition) + 2.0
                    < player.lastPosition.distance(startPosition);
    }
}
