package solritec.core;

import java.awt.Point;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GuardianRegistry {
    static final class GuardianEntry {
        final String name; final int npcIndex; final int plane; final Object token = new Object();
        Point tile; long time, missingSince, blockedUntil;
        GuardianEntry(String name, int npcIndex, Point tile, int plane, long time) {
            this.name = name; this.npcIndex = npcIndex; this.tile = new Point(tile); this.plane = plane;
            this.time = time;
        }
    }

    static final class GuardianStore {
        private final Map<String, GuardianEntry> entries = new LinkedHashMap<>();
        private static String key(String destination, int npcIndex) {
            return ImplingTeleports.normalize(destination) + ":" + npcIndex;
        }

        synchronized GuardianEntry recordEntry(String destination, int npcIndex, Point tile,
                                               int plane, long now) {
            String entryKey = key(destination, npcIndex);
            GuardianEntry entry = entries.get(entryKey);
            if (entry == null || entry.plane != plane || entry.tile.distance(tile) > 48.0) {
                entry = new GuardianEntry(destination, npcIndex, tile, plane, now);
                entries.put(entryKey, entry);
            }
            entry.tile = new Point(tile); entry.time = now; entry.missingSince = 0L;
            return entry;
        }

        synchronized void forgetEntry(String destination, int npcIndex) {
            entries.remove(key(destination, npcIndex));
        }

        synchronized GuardianEntry findEntry(String destination, int plane, long now) {
            expire(now);
            return entries.values().stream()
                    .filter(entry -> entry.plane == plane && now >= entry.blockedUntil
                            && ImplingTeleports.normalize(entry.name)
                            .equals(ImplingTeleports.normalize(destination)))
                    .findFirst().orElse(null);
        }

        synchronized void blockAt(String destination, Point tile, long now) {
            for (GuardianEntry entry : entries.values()) {
                if (entry.tile.equals(tile) && ImplingTeleports.normalize(entry.name)
                        .equals(ImplingTeleports.normalize(destination))) entry.blockedUntil = now + 120_000L;
            }
        }

        synchronized void updateMissing(String destination, int plane, Point playerTile,
                                        Collection<Integer> visibleIndexes, long now) {
            expire(now);
            for (GuardianEntry entry : new ArrayList<>(entries.values())) {
                if (entry.plane != plane || !ImplingTeleports.normalize(entry.name)
                        .equals(ImplingTeleports.normalize(destination))
                        || playerTile.distance(entry.tile) > 12.0) continue;
                if (visibleIndexes.contains(entry.npcIndex)) entry.missingSince = 0L;
                else {
                    if (entry.missingSince == 0L) entry.missingSince = now;
                    if (now - entry.missingSince >= 2_000L) {
                        forgetEntry(entry.name, entry.npcIndex);
                    }
                }
            }
        }

        synchronized void expire(long now) {
            entries.values().removeIf(entry -> now < entry.time || now - entry.time > 900_000L);
        }

        synchronized Collection<Object> tokens(long now) {
            expire(now);
            List<Object> tokens = new ArrayList<>();
            for (GuardianEntry entry : entries.values()) tokens.add(entry.token);
            return tokens;
        }

        synchronized String describe(long now) {
            expire(now);
            if (entries.isEmpty()) return "Unfinished Guardians: none";
            StringBuilder output = new StringBuilder("Unfinished Guardians:");
            for (GuardianEntry entry : entries.values()) {
                output.append('\n').append(entry.name)
                        .append(" @ ").append(entry.tile.x).append(',').append(entry.tile.y);
            }
            return output.toString();
        }

        synchronized void reset() { entries.clear(); }
    }

    private static final GuardianStore cache = new GuardianStore();
    static final int matchScore = 8;

    static Object lookupToken(SpawnActions.NearbyEntity target) throws Exception {
        return cache.recordEntry(ImplingTeleports.getDestination(), target.index,
                ThievingAgent.entityTile(target.entity), ThievingAgent.plane(),
                ThievingAgent.nowMillis()).token;
    }

    static void forget(SpawnActions.NearbyEntity target) {
        cache.forgetEntry(ImplingTeleports.getDestination(), target.index);
    }

    static void blockTile(Point targetTile) {
        cache.blockAt(ImplingTeleports.getDestination(), targetTile, ThievingAgent.nowMillis());
    }

    static GuardianEntry currentEntry() {
        return cache.findEntry(ImplingTeleports.getDestination(), currentPlane(), ThievingAgent.nowMillis());
    }

    private static int currentPlane() { try { return ThievingAgent.plane(); } catch (Exception ignored) { return -1; } }

    static int nameScore(String name) {
        return cache.findEntry(name, 0, ThievingAgent.nowMillis()) == null ? 0 : matchScore;
    }

    static Collection<Object> allTokens() { return cache.tokens(ThievingAgent.nowMillis()); }

    static String describeUnfinished() { return cache.describe(ThievingAgent.nowMillis()); }

    static void reset() { cache.reset(); }

    static boolean isOccupied(SpawnActions.NearbyEntity target) throws Exception {
        int actorIndex = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di"));
        int owner = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "m"));
        if (owner >= 32768 && !Planner.isPackedIndex(owner, actorIndex)) return true;
        Object playerArray = null;
        Object localPlayer = ThievingAgent.invokeGetter(ThievingAgent.client, "aJ");
        try { playerArray = ThievingAgent.getField2(ThievingAgent.client, "do"); }
        catch (NoSuchFieldException ignored) { }
        for (int index = 0; playerArray != null && index < Array.getLength(playerArray); index++) {
            Object player = Array.get(playerArray, index);
            if (player == null || player == localPlayer || index == actorIndex
                    || !Boolean.TRUE.equals(ThievingAgent.invokeGetter(player, "l"))) continue;
            Object tile = ThievingAgent.invokeGetter(player, "g");
            if (tile != null && ThievingAgent.toInt(ThievingAgent.invokeGetter(tile, "g")) == ThievingAgent.plane()
                    && ThievingAgent.toInt(ThievingAgent.getField2(player, "m")) == target.index) return true;
        }
        return false;
    }

    static boolean claimIfFree(SpawnActions.NearbyEntity target) throws Exception {
        if (!isOccupied(target)) return true;
        forget(target);
        return false;
    }

    static boolean hasGuardianNearby(SpawnActions.NearbyEntity target) throws Exception {
        int actorIndex = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di"));
        int packedIndex = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "m"));
        Object players = ThievingAgent.getField2(ThievingAgent.client, "do");
        Object localPlayer = ThievingAgent.invokeGetter(ThievingAgent.client, "aJ");
        for (int index = 0; players != null && index < Array.getLength(players); index++) {
            Object player = Array.get(players, index);
            if (player == null || player == localPlayer || index == actorIndex
                    || !Boolean.TRUE.equals(ThievingAgent.invokeGetter(player, "l"))) continue;
            Object location = ThievingAgent.invokeGetter(player, "g");
            if (location == null || ThievingAgent.toInt(ThievingAgent.invokeGetter(
                    location, "g")) != ThievingAgent.plane()) continue;
            if ((packedIndex == 32768 + index
                    || ThievingAgent.toInt(ThievingAgent.getField2(player, "m")) == target.index)
                    && FriendListSync.isFriend(String.valueOf(ThievingAgent.getField2(player, "aZ")))) {
                return true;
            }
        }
        return false;
    }

    static void recordSeen(List<SpawnActions.NearbyEntity> targets) throws Exception {
        List<Integer> indexes = new ArrayList<>();
        for (SpawnActions.NearbyEntity target : targets) indexes.add(target.index);
        cache.updateMissing(ImplingTeleports.getDestination(), ThievingAgent.plane(),
                ThievingAgent.playerTile(), indexes, ThievingAgent.nowMillis());
    }

    /** The deepest wilderness level among the Guardians remembered at a destination; 0 when none. */
    static int wildernessLevel(String destination) {
        synchronized (cache) {
            return cache.entries.values().stream()
                    .filter(entry -> ImplingTeleports.normalize(entry.name).equals(ImplingTeleports.normalize(destination)))
                    .mapToInt(entry -> LootRules.levelFromY(entry.tile)).max().orElse(0);
        }
    }

    private GuardianRegistry() { }
}
