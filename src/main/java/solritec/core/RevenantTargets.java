package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Short-lived cache of revenant and other target sightings per teleport destination and plane. */
final class RevenantTargets {
    /** How long a sighting stays valid. */
    static final long SIGHTING_TTL_MS = 15L * 60_000L;

    private static final SightingCache CACHE = new SightingCache();

    /** Whether an observed actor is worth recording as a sighting. */
    static boolean isTarget(int id, String name) {
        String jarType = LootingBagTracker.parseJarType(name);
        return !jarType.isEmpty() && !jarType.equals("blood") || CatchTargets.isRareOrSuperior(name)
                || RevenantHunter.tierOf(name) == RevenantHunter.LootTier.SUPERIOR
                || FightTimer.isGuardianImp(id, name) || ClaimTracker.isTrickOrTreatDog(id, name);
    }

    static void reset() { CACHE.reset(); }

    /** Records live targets while a trip is active away from home and outside an escape. */
    static void refresh(LocalPlayer.Entity context, List<SpawnActions.NearbyEntity> observedTargets)
            throws Exception {
        if (!ImplingTask.tripActive || context.home() || SharedSafety.isEscapeActive()) return;
        List<SpawnActions.NearbyEntity> authenticated = new ArrayList<>();
        for (SpawnActions.NearbyEntity entity : observedTargets) {
            // Skip actors whose health bar shows zero health.
            if (ThievingAgent.toInt(ThievingAgent.getField2(entity.entity, "N")) > 0
                    && ThievingAgent.toInt(ThievingAgent.getField2(entity.entity, "M")) == 0) continue;
            authenticated.add(entity);
        }
        CACHE.record(ImplingTeleports.getDestination(), context.tile, context.plane, authenticated,
                ThievingAgent.nowMillis());
    }

    static int sightingBonus(String teleportName) {
        return CACHE.contains(teleportName, ThievingAgent.nowMillis()) ? 8 : 0;
    }

    /** Returns the newest sighting for the current teleport and the given plane, or null. */
    static RevenantSighting latestSighting(int plane) {
        return CACHE.latest(ImplingTeleports.getDestination(), plane, ThievingAgent.nowMillis());
    }

    /** Removes sightings matching the given target and briefly suppresses them. */
    static void forgetSighting(SpawnActions.NearbyEntity observedTarget) {
        CACHE.forget(ImplingTeleports.getDestination(), observedTarget, ThievingAgent.nowMillis());
    }

    static final class RevenantSighting {
        final String teleportName; final String npcName; final int level; final int variant;
        final int plane; final Point position; final long seenAt; long stableSince;

        RevenantSighting(String teleportName, SpawnActions.NearbyEntity entity, int plane, long now) {
            this.teleportName = teleportName; this.npcName = entity.name; this.level = entity.id;
            this.variant = entity.index; this.plane = plane; this.position = new Point(entity.location);
            this.seenAt = now;
        }
        String key() { return ImplingTeleports.normalize(teleportName) + ':' + plane + ':' + level + ':' + variant; }
    }

    /** Thread-safe sighting cache. */
    static final class SightingCache {
        private final Map<String, RevenantSighting> sightings = new LinkedHashMap<>();
        private final Map<String, Long> suppressedUntil = new HashMap<>();

        synchronized void reset() { sightings.clear(); suppressedUntil.clear(); }

        private void expire(long now) {
            sightings.values().removeIf(entry -> now < entry.seenAt || now - entry.seenAt > SIGHTING_TTL_MS);
            suppressedUntil.values().removeIf(until -> now >= until);
        }

        synchronized void record(String teleportName, Point destination, int plane,
                List<SpawnActions.NearbyEntity> modelTargets, long now) {
            expire(now);
            if (!ImplingTeleports.isTeleportName(teleportName)) return;
            for (SpawnActions.NearbyEntity entity : modelTargets) {
                if (!RevenantTargets.isTarget(entity.id, entity.name)) continue;
                RevenantSighting replacement = new RevenantSighting(teleportName, entity, plane, now);
                if (suppressedUntil.getOrDefault(replacement.key(), 0L) > now) continue;
                sightings.values().removeIf(old -> matches(old, teleportName, plane)
                        && old.level == entity.id && old.position.distance(entity.location) <= 12);
                sightings.put(replacement.key(), replacement);
            }
            // Sightings near the given point that stay missing for two seconds are dropped and suppressed.
            Iterator<RevenantSighting> iterator = sightings.values().iterator();
            while (iterator.hasNext()) {
                RevenantSighting old = iterator.next();
                if (!matches(old, teleportName, plane) || destination.distance(old.position) > 6) continue;
                boolean stillPresent = modelTargets.stream().anyMatch(e ->
                        e.id == old.level && SlayerTasks.normalize(e.name).equals(SlayerTasks.normalize(old.npcName))
                                && e.location.distance(old.position) <= 12);
                if (stillPresent) { old.stableSince = 0L; continue; }
                if (old.stableSince == 0L) old.stableSince = now;
                if (now - old.stableSince >= 2_000L) {
                    iterator.remove();
                    suppressedUntil.put(old.key(), now + 5_000L);
                }
            }
            while (sightings.size() > 512) sightings.remove(sightings.keySet().iterator().next());
        }

        private static boolean matches(RevenantSighting sighting, String teleportName, int plane) {
            return sighting.plane == plane
                    && ImplingTeleports.normalize(sighting.teleportName).equals(ImplingTeleports.normalize(teleportName));
        }

        synchronized RevenantSighting latest(String teleportName, int plane, long now) {
            expire(now);
            return sightings.values().stream().filter(entry -> matches(entry, teleportName, plane))
                    .max(Comparator.comparingLong(entry -> entry.seenAt)).orElse(null);
        }

        synchronized boolean contains(String teleportName, long now) {
            expire(now);
            return sightings.values().stream().anyMatch(entry -> ImplingTeleports.normalize(entry.teleportName)
                    .equals(ImplingTeleports.normalize(teleportName)));
        }

        synchronized void forget(String teleportName, SpawnActions.NearbyEntity observedTarget, long now) {
            Iterator<RevenantSighting> iterator = sightings.values().iterator();
            while (iterator.hasNext()) {
                RevenantSighting entry = iterator.next();
                if (!ImplingTeleports.normalize(entry.teleportName)
                        .equals(ImplingTeleports.normalize(teleportName))) continue;
                boolean sameSpawn = entry.level == observedTarget.id
                        && (entry.variant == observedTarget.index
                        || entry.position.distance(observedTarget.location) <= 12);
                if (sameSpawn) { iterator.remove(); suppressedUntil.put(entry.key(), now + 5_000L); }
            }
        }
    }

    /** The deepest wilderness level among the revenants seen at a destination; 0 when none. */
    static int wildernessLevel(String destination) {
        synchronized (CACHE) {
            return CACHE.sightings.values().stream()
                    .filter(entry -> ImplingTeleports.normalize(entry.teleportName).equals(ImplingTeleports.normalize(destination)))
                    .mapToInt(entry -> LootRules.levelFromY(entry.position)).max().orElse(0);
        }
    }

    private RevenantTargets() {}
}
