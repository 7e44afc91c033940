package solritec.core;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

final class ImpSpawnCounter {
    private static final class ImpState { boolean killed; }

    private final Map<Object, ImpState> stateByObject = new IdentityHashMap<>();
    private final Map<Object, ImpState> stateByKey = new IdentityHashMap<>();
    private long spawns;
    private long kills;

    synchronized boolean registerSpawn(Object npc) {
        return registerSpawnKeyed(npc, npc);
    }

    synchronized boolean registerSpawnKeyed(Object npc, Object key) {
        if (npc == null || key == null || stateByObject.containsKey(npc)) return false;
        ImpState state = stateByKey.get(key);
        if (state != null) {
            stateByObject.put(npc, state);
            return false;
        }
        state = new ImpState();
        stateByKey.put(key, state);
        stateByObject.put(npc, state);
        spawns++;
        return true;
    }

    synchronized boolean recordKill(Object npc, boolean deathConfirmed) {
        ImpState state = stateByObject.get(npc);
        if (!deathConfirmed || state == null || state.killed) return false;
        state.killed = true;
        kills++;
        return true;
    }

    synchronized long getSpawns() {
        return spawns;
    }

    synchronized long getKills() {
        return kills;
    }

    synchronized String getCounts() {
        return kills + "/" + spawns;
    }

    synchronized String describe() {
        return "Guardian imps: " + getCounts() + " (kills/spawns)";
    }

    synchronized void clearSpawns() {
        retainTracked(Collections.emptyList());
    }

    synchronized void retainTracked(Collection<Object> keys) {
        stateByObject.clear();
        stateByKey.keySet().retainAll(keys);
    }

    synchronized void reset() {
        stateByObject.clear();
        stateByKey.clear();
        kills = 0;
        spawns = 0;
    }
}
