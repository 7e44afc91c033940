/*
 * Keeps a rolling picture of the Theatre of Blood room around the player for the other raid code.
 * sampleScene is throttled to one sample per 80 ms and runs only during an active raid in "tob"
 * mode. It collects hazard entities, projectiles, ground effects, and nearby NPCs, and marks
 * dangerous tiles with expiry times in hazardExpiry. It then publishes an immutable SceneSnapshot
 * through the volatile snapshot field and passes it to TheatreRaid.updateState. Readers use
 * freshSnapshot, which refuses data older than one second, or peekSnapshot, which returns whatever
 * is stored, possibly null.
 */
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

    /**
     * This is the latest published snapshot; it is replaced whole on every successful sample and
     * never mutated.
     */
    private static volatile SceneSnapshot snapshot;
    /**
     * This is the player snapshot used to detect a region change; a change clears the tile marks
     * and the cached NPC list.
     */
    private static LocalPlayer.Entity lastScene;
    /**
     * Maps each tile to the time in milliseconds after which it is no longer treated as dangerous.
     */
    private static final Map<Point, Long> hazardExpiry = new HashMap<>();
    private static long lastSampleTime;
    private static long lastNpcScanTime;
    private static long lastErrorLogTime;
    /**
     * These are NPC scan results reused between scans that run at most every 650 ms.
     */
    private static List<SceneTargets.Target> nearbyNpcs = List.of();

    static void reset() {
        snapshot = null;
        lastScene = null;
        hazardExpiry.clear();
        nearbyNpcs = List.of();
        lastSampleTime = lastNpcScanTime = 0L;
    }

    /**
     * Throws instead of returning null or stale data; after a reset, callers keep getting this
     * exception until a new sample arrives.
     */
    static SceneSnapshot freshSnapshot() throws ThievingAgent.RunStopException {
        SceneSnapshot s = snapshot;
        if (s == null || ThievingAgent.nowMillis() - s.sampledAt > 1000L) {
            throw new ThievingAgent.RunStopException(
                    "Waiting for a fresh ToB scene frame.");
        }
        return s;
    }

    static SceneSnapshot peekSnapshot() {
        return snapshot;
    }

    static void sampleScene() {
        // Returns immediately outside a ToB run, when no raid is active, when gameState is not 30,
        // or when less than 80 ms have passed since the last sample.
        if (!ThievingAgent.running || !ThievingAgent.mode.equals("tob")
                || !TheatreRaid.raidActive
                || ThievingAgent.gameState != 30
                || ThievingAgent.nowMillis() - lastSampleTime < 80L) {
            return;
        }
        lastSampleTime = ThievingAgent.nowMillis();
        try {
            LocalPlayer.Entity player = LocalPlayer.snapshot();
            if (!player.isLoaded() || player.home()) {
                return;
            }
            // On the first sample or after moving to another region, old tile marks and NPC
            // results are cleared and an immediate NPC scan is forced.
            if (lastScene == null || !lastScene.sameRegion(player)) {
                lastScene = player;
                hazardExpiry.clear();
                nearbyNpcs = List.of();
                lastNpcScanTime = 0L;
            }
            List<HazardTarget> hazards = new ArrayList<>();
            for (SpawnActions.NearbyEntity object : SpawnActions.findNearbyUnbounded(null)) {
                // An object is kept if its id is in KNOWN_IDS or its normalized name matches one
                // of the listed hazard words.
                if (!RoomRules.KNOWN_IDS.contains(object.id)
                        && !SlayerTasks.normalize(object.name).matches(
                        ".*(?:tornado|bleeding crab|blood spawn|supporting pillar).*")) {
                    continue;
                }
                hazards.add(new HazardTarget(object,
                        ThievingAgent.toInt(ThievingAgent.getField2(
                                object.entity, "M")),
                        ThievingAgent.toInt(ThievingAgent.getField2(
                                object.entity, "N")),
                        ThievingAgent.toInt(ThievingAgent.getField2(
                                object.entity, "S")),
                        ThievingAgent.toInt(ThievingAgent.getField2(
                                object.entity, "F")),
                        ThievingAgent.toInt(ThievingAgent.getField2(
                                object.entity, "I")),
                        (String) ThievingAgent.getField2(
                                object.entity, "q")));
                // Id 6349, tornadoes, and bleeding crabs mark a 3x3 area for 1.2 s.
                if (object.id == 6349
                        || SlayerTasks.normalize(object.name).matches(
                        ".*(?:tornado|bleeding crab).*")) {
                    markHazard(object.location, 1,
                            ThievingAgent.nowMillis() + 1200L);
                }
            }
            List<CoxCombatTrace.ProjectileSample> projectiles =
                    CoxCombatTrace.sampleProjectiles(player);
            int cycle = ClientMapper.getMappedField(ThievingAgent.client.getClass(),
                    "nativeCycle").getInt(null);
            for (Point tile : AraxyteHazards.readGroundEffects(
                    ClientMapper.getMappedField(ThievingAgent.client.getClass(),
                            "nativeGraphics").get(ThievingAgent.client),
                    player.plane, player.baseX, player.baseY)) {
                // Each ground effect tile is marked alone (radius 0) for 6 s.
                markHazard(tile, 0, ThievingAgent.nowMillis() + 6000L);
            }
            for (CoxCombatTrace.ProjectileSample projectile : projectiles) {
                // Only projectiles with id 0 that land within the next 100 client cycles mark a
                // 3x3 area at their end tile for 3 s.
                if (projectile.id == 0
                        && projectile.endCycle >= cycle
                        && projectile.endCycle - cycle < 100) {
                    markHazard(new Point(projectile.endX, projectile.endY), 1,
                            ThievingAgent.nowMillis() + 3000L);
                }
            }
            if (ThievingAgent.nowMillis() - lastNpcScanTime >= 650L) {
                lastNpcScanTime = ThievingAgent.nowMillis();
                nearbyNpcs = SceneTargets.findTargetsWide(name ->
                        RoomRules.isEntranceName(name)
                                || RoomRules.isHazardName(name)
                                || SlayerTasks.normalize(name)
                                .matches(".*(?:pillar|skeleton|chest|throne).*"));
            }
            for (SceneTargets.Target object : nearbyNpcs) {
                if (RoomRules.isHazardName(object.name)) {
                    markHazard(object.worldTile, 0,
                            ThievingAgent.nowMillis() + 1800L);
                }
            }
            // Marks are dropped once expired or more than 56 tiles away on either axis from the
            // player.
            hazardExpiry.entrySet().removeIf(entry ->
                    entry.getValue() < ThievingAgent.nowMillis()
                            || Math.abs(entry.getKey().x - player.tile.x) > 56
                            || Math.abs(entry.getKey().y - player.tile.y) > 56);
            snapshot = new SceneSnapshot(player, hazards, projectiles,
                    hazardExpiry.keySet(), nearbyNpcs, cycle, ThievingAgent.nowMillis());
            TheatreRaid.updateState(snapshot);
        } catch (Exception e) {
            // A failed sample is skipped, and its error is logged at most once every 10 s to avoid
            // flooding the log.
            if (ThievingAgent.nowMillis() - lastErrorLogTime > 10_000L) {
                lastErrorLogTime = ThievingAgent.nowMillis();
                ThievingAgent.log("ToB scene sample: "
                        + ThievingAgent.describeError(e));
            }
        }
    }

    /**
     * Marks a (2·radius+1)-square of tiles; for example, radius 1 gives 9 tiles. merge with max
     * keeps the later expiry when marks overlap.
     */
    private static void markHazard(Point center, int radius, long expiry) {
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                hazardExpiry.merge(new Point(
                        center.x + x, center.y + y), expiry, Math::max);
            }
        }
    }

    /**
     * Marks a 3x3 area around the tile for 3 s.
     */
    static void markTile(Point tile) {
        markHazard(tile, 1, ThievingAgent.nowMillis() + 3000L);
    }

    private TobSceneCache() {
    }

    /**
     * Pairs a nearby entity with numeric fields read from it when it was sampled, plus its name.
     */
    static final class HazardTarget {
        final SpawnActions.NearbyEntity hazard;
        final int hitCount;
        final int stepsLeft;
        final int footprint, maxHit, prayerStyle;
        final String hazardName;

        HazardTarget(SpawnActions.NearbyEntity hazard,
                     int hitCount,
                     int stepsLeft,
                     int footprint,
                     int maxHit,
                     int prayerStyle,
                     String name) {
            this.hazard = hazard;
            this.hitCount = hitCount;
            this.stepsLeft = stepsLeft;
            // A footprint of 0 or less becomes 1, so bounds() always covers at least one tile.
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
            return RoomRules.halfOffset(hazard.location, footprint);
        }

        /**
         * The target counts as a threat when it has a hit count, or when stepsLeft has reached
         * zero or below.
         */
        boolean isThreat() {
            return hitCount > 0 || stepsLeft <= 0;
        }
    }

    static final class SceneSnapshot {
        final LocalPlayer.Entity scene;
        final List<HazardTarget> hazards;
        final List<CoxCombatTrace.ProjectileSample> projectiles;
        final Set<Point> hazardTiles;
        final List<SceneTargets.Target> npcs;
        final long sampledAt;
        final int cycle;

        SceneSnapshot(LocalPlayer.Entity scene,
                      List<HazardTarget> hazards,
                      List<CoxCombatTrace.ProjectileSample> projectiles,
                      Set<Point> hazardTiles,
                      List<SceneTargets.Target> npcs,
                      int cycle,
                      long sampledAt) {
            this.scene = scene;
            // The copies make the snapshot independent of later changes to hazardExpiry and the
            // working lists.
            this.hazards = List.copyOf(hazards);
            this.projectiles = List.copyOf(projectiles);
            this.hazardTiles = Set.copyOf(hazardTiles);
            this.npcs = List.copyOf(npcs);
            this.cycle = cycle;
            this.sampledAt = sampledAt;
        }

        /**
         * Returns the tracked threat in the expected room that is closest to the player by squared
         * tile distance, or null if there is none.
         */
        HazardTarget nearestHazard(RoomRules.Room expected) {
            return hazards.stream()
                    .filter(object -> RoomRules.roomOf(object.hazard.id) == expected)
                    .filter(object -> RoomRules.isTrackedId(object.hazard.id))
                    .filter(HazardTarget::isThreat)
                    .min(Comparator.comparingDouble(object ->
                            scene.tile.distanceSq(object.hazard.location)))
                    .orElse(null);
        }

        List<Rectangle> hazardRects() {
            List<Rectangle> result = new ArrayList<>();
            for (HazardTarget hazard : hazards) {
                // Tracked ids and id 3328 contribute their footprint rectangle; all other hazards
                // are skipped.
                if (!RoomRules.isTrackedId(hazard.hazard.id)
                        && hazard.hazard.id != 3328) {
                    continue;
                }
                result.add(hazard.bounds());
            }
            return result;
        }
    }
}
