/*
 * Tracks hazards with id 6356 by entity identity and picks one to target. recordSplats stores
 * state for threatening hazards near the maiden target, and refresh later starts each entry's
 * expiry timer and drops entries whose entity is no longer listed. pickTarget reads that state to
 * rank current threats. All three methods lock the tracker, so they share the one map.
 */
package solritec.core;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import solritec.core.TobSceneCache.HazardTarget;
import solritec.core.TobSceneCache.SceneSnapshot;

final class MaidenSplatTracker {
  private final Map<Object, SplatState> splats = new IdentityHashMap<>();

  static MaidenSplatTracker create() {
    return new MaidenSplatTracker();
  }

  synchronized void recordSplats(List<HazardTarget> hazards, HazardTarget maiden,
      int maidenLevel, long now) {
    // With a level below 94 the range is 0.0, so only hazards at exactly the maiden's location are
    // recorded.
    double range = maidenLevel >= 94 ? 1.5 : 0.0;
    for (HazardTarget hazard : hazards) {
      if (hazard.hazard.id == 6356
          && hazard.isThreat()
          && hazard.hazard.location.distance(maiden.hazard.location) <= range) {
        // Recording an entity again replaces its state, which resets recordedAt and clears
        // expiresAt.
        splats.put(hazard.hazard.entity,
            new SplatState(now, maidenLevel >= 94 ? 18_000L : 14_000L, hazard.hitCount));
      }
    }
  }

  synchronized void refresh(List<HazardTarget> hazards, long now) {
    Set<Object> live = Collections.newSetFromMap(new IdentityHashMap<>());
    for (HazardTarget hazard : hazards) {
      if (hazard.hazard.id != 6356) {
        continue;
      }
      live.add(hazard.hazard.entity);
      SplatState state = splats.get(hazard.hazard.entity);
      // The timer starts only once, within 3500 ms of recording, after the hit count drops below
      // the recorded count (or below stepsLeft if none was recorded). Example: recorded at 1000
      // with count 3, refreshed at 3000 with count 2, giving expiresAt = 3000 + 18000.
      if (state != null
          && state.expiresAt == 0L
          && now - state.recordedAt < 3_500L
          && hazard.stepsLeft > 0
          && hazard.hitCount
              < (state.hitCountAtRecord > 0 ? state.hitCountAtRecord : hazard.stepsLeft)) {
        state.expiresAt = now + state.lifetimeMs;
      }
    }
    // Keeps only entities seen in this list, compared by identity.
    splats.keySet().retainAll(live);
  }

  synchronized HazardTarget pickTarget(SceneSnapshot snapshot, HazardTarget reference,
      long now) {
    return snapshot.hazards.stream()
        .filter(hazard -> hazard.hazard.id == 6356 && hazard.isThreat())
        .min(Comparator
            .comparingInt((HazardTarget hazard) -> {
              SplatState state = splats.get(hazard.hazard.entity);
              return state != null && state.expiresAt > now ? 1 : 0;
            })
            .thenComparingDouble(hazard -> reference == null
                ? snapshot.scene.tile.distanceSq(hazard.hazard.location)
                : reference.hazard.location.distanceSq(hazard.hazard.location)))
        .orElse(null);
  }

  private static final class SplatState {
    final long recordedAt;
    final long lifetimeMs;
    final int hitCountAtRecord;
    /**
     * Stays 0 until refresh starts the timer.
     */
    long expiresAt;

    SplatState(long recordedAt, long lifetimeMs, int hitCountAtRecord) {
      this.recordedAt = recordedAt;
      this.lifetimeMs = lifetimeMs;
      this.hitCountAtRecord = hitCountAtRecord;
    }
  }

  private MaidenSplatTracker() {
  }
}
