package solritec.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Tracks the Great Olm head, claws and spirits by actor identity. */
final class OlmActorUtil {
    enum OlmActorKind { SPIRIT, RIGHT, LEFT, HEAD }

    static final long oneMinuteMs = 60_000L;
    static final long longTimeoutMs = 20 * oneMinuteMs;
    static final long settleMs = 600L;
    static final long stableMs = 2_000L;
    static final Set<Integer> olmObjectIds = Set.of(7598, 3747, 3748, 3749, 3750, 3751,
            5651, 5652, 5653, 5654, 5655, 5656);

    static OlmActorKind kindOf(int id, String name) {
        String normalized = SlayerTasks.normalize(name);
        if ((id == 7598 && normalized.equals("servant spirit"))
                || (RaidRules.AFFLICTION_ITEM_IDS.contains(id) && normalized.equals("spinner"))) {
            return OlmActorKind.SPIRIT;
        }
        if ((id == 5651 || id == 5654) && normalized.equals("great olm (right claw)")) return OlmActorKind.RIGHT;
        if ((id == 5653 || id == 5656) && normalized.equals("great olm (left claw)")) return OlmActorKind.LEFT;
        if ((id == 5652 || id == 5655) && normalized.equals("great olm")) return OlmActorKind.HEAD;
        return null;
    }

    static GearSwitch.Style attackStyleOf(OlmActorKind kind) {
        Objects.requireNonNull(kind);
        return kind == OlmActorKind.SPIRIT ? GearSwitch.Style.MAGIC : GearSwitch.Style.MELEE;
    }

    static final class ActorSnapshot {
        final SpawnActions.NearbyEntity actor;
        final int health;
        final int maxHealth;

        ActorSnapshot(SpawnActions.NearbyEntity actor, int health, int maxHealth) {
            this.actor = actor;
            this.health = health;
            this.maxHealth = maxHealth;
        }
    }

    private static final class TrackedActor {
        final Object key;
        final int definitionType;
        final OlmActorKind kind;
        SpawnActions.NearbyEntity definition;
        boolean present;
        boolean alive;
        // Set when a replaced actor at the same index was still unresolved.
        boolean wasStale;
        int hp;
        int maximum;
        // Incremented each time the actor shows health again after a settled death.
        int settledCount;
        // Time the health first read zero after being alive; -1 while alive.
        long deadSince = -1L;

        TrackedActor(ActorSnapshot snapshot, OlmActorKind kind) {
            this.key = snapshot.actor.entity;
            this.definitionType = snapshot.actor.id;
            this.kind = kind;
            this.definition = snapshot.actor;
        }

        boolean isSettledDead(long now) {
            return alive && deadSince >= 0L && (!present || now - deadSince >= settleMs);
        }

        boolean isTargetable() {
            if (!present) return false;
            if (maximum == 0) return true;
            return hp > 0;
        }

        boolean isStale(long now) {
            return !isSettledDead(now) && (present || alive || wasStale);
        }
    }

    private OlmActorUtil() {
    }

    static final class ActorTracker {
        private final Map<Object, TrackedActor> actors = new IdentityHashMap<>();
        private TrackedActor current;
        private int currentSettledCount;
        private int minimum = Integer.MAX_VALUE;
        private long lowestHealthTick = -1L;
        private long completeSince = -1L;

        synchronized void update(List<ActorSnapshot> actors, long now) throws ThievingAgent.RunStopException {
            Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            Set<Integer> seenIndexes = new HashSet<>();
            for (ActorSnapshot observation : actors) {
                OlmActorKind kind = OlmActorUtil.kindOf(observation.actor.id, observation.actor.name);
                if (kind == null) continue;
                if (observation.actor.entity == null || !seen.add(observation.actor.entity) || !seenIndexes.add(observation.actor.index)
                        || observation.health < 0 || observation.maxHealth < 0
                        || observation.health > observation.maxHealth)
                    throw new ThievingAgent.RunStopException("The Olm actor/health snapshot is inconsistent.");
                boolean concurrentWasStale = false;
                for (var iterator = this.actors.values().iterator(); iterator.hasNext();) {
                    TrackedActor other = iterator.next();
                    if (other.key != observation.actor.entity && other.definition.index == observation.actor.index && other.kind == kind) {
                        concurrentWasStale |= other.isStale(now);
                        if (current == other) current = null;
                        iterator.remove();
                    }
                }
                TrackedActor existing = this.actors.get(observation.actor.entity);
                if (existing == null || existing.definitionType != observation.actor.id) {
                    if (existing != null) {
                        existing.present = false;
                        if (current == existing) current = null;
                    }
                    existing = new TrackedActor(observation, kind);
                    this.actors.put(observation.actor.entity, existing);
                    if (this.actors.size() > 64) throw new ThievingAgent.RunStopException("The bounded Olm trial exceeded its actor limit.");
                } else if (observation.maxHealth > 0 && existing.maximum > 0
                        && observation.maxHealth != existing.maximum) {
                    throw new ThievingAgent.RunStopException("The Olm actor's maximum HP changed without a definition transition.");
                }
                existing.wasStale |= concurrentWasStale;
                boolean deathReset = observation.health > 0 && existing.isSettledDead(now);
                if (deathReset) existing.settledCount++;
                existing.definition = observation.actor;
                existing.present = true;
                existing.hp = observation.health;
                if (observation.maxHealth > 0) {
                    existing.maximum = observation.maxHealth;
                    if (observation.health > 0) {
                        existing.alive = true;
                        existing.deadSince = -1L;
                    } else if (existing.alive && existing.deadSince < 0L) {
                        existing.deadSince = now;
                    }
                }
            }
            for (TrackedActor tracked : this.actors.values()) {
                if (!seen.contains(tracked.key)) tracked.present = false;
            }
            if (current != null && currentSettledCount == current.settledCount && current.maximum > 0 && current.hp < minimum) {
                minimum = current.hp;
                lowestHealthTick = now;
            }
            boolean complete = isKindSettled(OlmActorKind.RIGHT, now)
                    && isKindSettled(OlmActorKind.LEFT, now) && isKindSettled(OlmActorKind.HEAD, now)
                    && !hasStaleKind(OlmActorKind.SPIRIT, now);
            if (!complete) {
                completeSince = -1L;
            } else if (completeSince < 0L) {
                completeSince = now;
            }
        }

        private boolean isKindSettled(OlmActorKind kind, long now) {
            boolean dead = false;
            for (TrackedActor tracked : actors.values()) {
                if (tracked.kind != kind) continue;
                if (tracked.isSettledDead(now)) {
                    dead = true;
                } else if (tracked.isStale(now)) {
                    return false;
                }
            }
            return dead;
        }

        private boolean hasStaleKind(OlmActorKind kind, long now) {
            return actors.values().stream().anyMatch(tracked -> tracked.kind == kind && tracked.isStale(now));
        }

        synchronized SpawnActions.NearbyEntity currentTarget(long now) {
            if (lowestHealthTick < 0L) lowestHealthTick = now;
            // Kinds are handled in enum order; the first one still needing attention decides the target.
            for (OlmActorKind kind : OlmActorKind.values()) {
                if (kind == OlmActorKind.SPIRIT ? !hasStaleKind(kind, now) : isKindSettled(kind, now)) continue;
                TrackedActor best = null;
                if (current != null && current.kind == kind && current.isTargetable()) best = current;
                if (best == null) {
                    for (TrackedActor tracked : actors.values()) {
                        if (tracked.kind != kind || !tracked.isTargetable()) continue;
                        if (best == null || tracked.definition.index < best.definition.index) best = tracked;
                    }
                }
                if (best == null) return null;
                if (current != best || currentSettledCount != best.settledCount) {
                    current = best;
                    currentSettledCount = best.settledCount;
                    minimum = best.maximum > 0 ? best.hp : Integer.MAX_VALUE;
                    lowestHealthTick = now;
                }
                return best.definition;
            }
            return null;
        }

        synchronized boolean isCurrent(SpawnActions.NearbyEntity expected, long now) {
            SpawnActions.NearbyEntity candidate = currentTarget(now);
            return candidate != null && candidate.entity == expected.entity && candidate.id == expected.id;
        }

        synchronized boolean isStableComplete(long now) {
            return completeSince >= 0L && now - completeSince >= stableMs;
        }

        // True once the current target's health has not dropped for a minute while the fight is unfinished.
        synchronized boolean isStalled(long now) {
            return lowestHealthTick >= 0L && !isStableComplete(now) && now - lowestHealthTick >= oneMinuteMs;
        }

        synchronized String describe() {
            return current == null ? "loading actors" : current.kind.name().toLowerCase(Locale.ROOT)
                    + " / " + current.hp + "/" + current.maximum;
        }
    }
}
