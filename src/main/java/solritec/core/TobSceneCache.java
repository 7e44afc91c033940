package solritec.core;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TobSceneCache {

    private static volatile SceneSnapshot snapshot;
    private static PlayerState.PlayerSnapshot lastScene;
    private static final Map<Point, Long> hazardExpiry = new HashMap<>();
    private static long lastSampleTime;
    private static long lastNpcScanTime;
    private static long lastErrorLogTime;
    private static List<SceneObjects.Coffin> nearbyNpcs = List.of();

    static void reset() {
        snapshot = null;
        lastScene = null;
        hazardExpiry.clear();
        nearbyNpcs = List.of();
        lastSampleTime = lastNpcScanTime = 0L;
    }

    static SceneSnapshot freshSnapshot() throws ThievingAgent.AgentException {
        SceneSnapshot s = snapshot;
        if (s == null || ThievingAgent.nowMillis() - s.sampledAt > 1000L) {
            throw new ThievingAgent.AgentException(
                    "Waiting for a fresh ToB scene frame.");
        }
        return s;
    }

    static SceneSnapshot peekSnapshot() {
        return snapshot;
    }

    static void sampleScene() {
        if (!ThievingAgent.running || !ThievingAgent.mode.equals("tob")
                || !TobAgent.raidActive
                || ThievingAgent.gameState != 30
                || ThievingAgent.nowMillis() - lastSampleTime < 80L) {
            return;
        }
        lastSampleTime = ThievingAgent.nowMillis();
        try {
            PlayerState.PlayerSnapshot player = PlayerState.capture();
            if (!player.isValid() || player.home()) {
                return;
            }
            if (lastScene == null || !lastScene.isSameScene(player)) {
                lastScene = player;
                hazardExpiry.clear();
                nearbyNpcs = List.of();
                lastNpcScanTime = 0L;
            }
            List<HazardTarget> hazards = new ArrayList<>();
            for (Inventory.NpcTarget object : Inventory.findNearbyUnbounded(null)) {
                if (!TobHelper.hazardIds.contains(object.id)
                        && !TextUtil2.normalize(object.name).matches(
                        ".*(?:tornado|bleeding crab|blood spawn|supporting pillar).*")) {
                    continue;
                }
                hazards.add(new HazardTarget(object,
                        ThievingAgent.toInt(ThievingAgent.getField2(
                                object.nativeEntity, "M")),
                        ThievingAgent.toInt(ThievingAgent.getField2(
                                object.nativeEntity, "N")),
                        ThievingAgent.toInt(ThievingAgent.getField2(
                                object.nativeEntity, "S")),
                        ThievingAgent.toInt(ThievingAgent.getField2(
                                object.nativeEntity, "F")),
                        ThievingAgent.toInt(ThievingAgent.getField2(
                                object.nativeEntity, "I")),
                        (String) ThievingAgent.getField2(
                                object.nativeEntity, "q")));
                if (object.id == 6349
                        || TextUtil2.normalize(object.name).matches(
                        ".*(?:tornado|bleeding crab).*")) {
                    markHazard(object.location, 1,
                            ThievingAgent.nowMillis() + 1200L);
                }
            }
            List<CoxCombatTrace.ProjectileInfo> projectiles =
                    CoxCombatTrace.sampleProjectiles(player);
            int cycle = ClientBuildInfo.getMappedField(ThievingAgent.client.getClass(),
                    "nativeCycle").getInt(null);
            for (Point tile : AraxyteHazards.readGroundEffects(
                    ClientBuildInfo.getMappedField(ThievingAgent.client.getClass(),
                            "nativeGraphics").get(ThievingAgent.client),
                    player.baseX, player.baseY, player.plane)) {
                markHazard(tile, 0, ThievingAgent.nowMillis() + 6000L);
            }
            for (CoxCombatTrace.ProjectileInfo projectile : projectiles) {
                if (projectile.id == 0
                        && projectile.endCycle >= cycle
                        && projectile.endCycle - cycle < 100) {
                    markHazard(new Point(projectile.endX, projectile.endY), 1,
                            ThievingAgent.nowMillis() + 3000L);
                }
            }
            if (ThievingAgent.nowMillis() - lastNpcScanTime >= 650L) {
                lastNpcScanTime = ThievingAgent.nowMillis();
                nearbyNpcs = SceneObjects.findTargetsWide(name ->
                        TobHelper.isRoomObject(name)
                                || TobHelper.isHazardName(name)
                                || TextUtil2.normalize(name)
                                .matches(".*(?:pillar|skeleton|chest|throne).*"));
            }
            for (SceneObjects.Coffin object : nearbyNpcs) {
                if (TobHelper.isHazardName(object.name)) {
                    markHazard(object.screenPoint, 0,
                            ThievingAgent.nowMillis() + 1800L);
                }
            }
            hazardExpiry.entrySet().removeIf(entry ->
                    entry.getValue() < ThievingAgent.nowMillis()
                            || Math.abs(entry.getKey().x - player.location.x) > 56
                            || Math.abs(entry.getKey().y - player.location.y) > 56);
            snapshot = new SceneSnapshot(player, hazards, projectiles,
                    hazardExpiry.keySet(), nearbyNpcs, cycle, ThievingAgent.nowMillis());
            TobAgent.updateState(snapshot);
        } catch (Exception e) {
            if (ThievingAgent.nowMillis() - lastErrorLogTime > 10_000L) {
                lastErrorLogTime = ThievingAgent.nowMillis();
                ThievingAgent.log("ToB scene sample: "
                        + ThievingAgent.describeError(e));
            }
        }
    }

    private static void markHazard(Point center, int radius, long expiry) {
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                hazardExpiry.merge(new Point(
                        center.x + x, center.y + y), expiry, Math::max);
            }
        }
    }

    static void markTile(Point tile) {
        markHazard(tile, 1, ThievingAgent.nowMillis() + 3000L);
    }

    private TobSceneCache() {
    }

    static final class HazardTarget {
        final Inventory.NpcTarget hazard;
        final int hitCount;
        final int stepsLeft;
        final int footprint, maxHit, prayerStyle;
        final String hazardName;

        HazardTarget(Inventory.NpcTarget hazard,
                     int hitCount,
                     int stepsLeft,
                     int footprint,
                     int maxHit,
                     int prayerStyle,
                     String name) {
            this.hazard = hazard;
            this.hitCount = hitCount;
            this.stepsLeft = stepsLeft;
            this.footprint = Math.max(1, footprint);
            this.maxHit = maxHit;
            this.prayerStyle = prayerStyle;
            this.hazardName = name == null ? "" : name;
        }

        Rectangle bounds() {
            return new Rectangle(hazard.location.x, hazard.location.y,
                    footprint, footprint);
        }

        Point center() {
            return TobHelper.centerOf(hazard.location, footprint);
        }

        boolean isThreat() {
            return hitCount > 0 || stepsLeft <= 0;
        }
    }

    static final class SceneSnapshot {
        final PlayerState.PlayerSnapshot scene;
        final List<HazardTarget> hazards;
        final List<CoxCombatTrace.ProjectileInfo> projectiles;
        final Set<Point> hazardTiles;
        final List<SceneObjects.Coffin> npcs;
        final long sampledAt;
        final int cycle;

        SceneSnapshot(PlayerState.PlayerSnapshot scene,
                      List<HazardTarget> hazards,
                      List<CoxCombatTrace.ProjectileInfo> projectiles,
                      Set<Point> hazardTiles,
                      List<SceneObjects.Coffin> npcs,
                      int cycle,
                      long sampledAt) {
            this.scene = scene;
            this.hazards = List.copyOf(hazards);
            this.projectiles = List.copyOf(projectiles);
            this.hazardTiles = Set.copyOf(hazardTiles);
            this.npcs = List.copyOf(npcs);
            this.cycle = cycle;
            this.sampledAt = sampledAt;
        }

        HazardTarget nearestHazard(TobHelper.Role expected) {
            return hazards.stream()
                    .filter(object -> TobHelper.roleOf(object.hazard.id) == expected)
                    .filter(object -> TobHelper.isTrackedId(object.hazard.id))
                    .filter(HazardTarget::isThreat)
                    .min(Comparator.comparingDouble(object ->
                            scene.location.distanceSq(object.hazard.location)))
                    .orElse(null);
        }

        List<Rectangle> hazardRects() {
            List<Rectangle> result = new ArrayList<>();
            for (HazardTarget hazard : hazards) {
                if (!TobHelper.isTrackedId(hazard.hazard.id)
                        && hazard.hazard.id != 3328) {
                    continue;
                }
                result.add(hazard.bounds());
            }
            return result;
        }
    }
}
