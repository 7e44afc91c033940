package solritec.core;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Remembers, per owner object, the last matched target and its index.
 * Entries expire after a short time.
 */
final class TimedObjectMemory {
    private static final long EXPIRY_MS = 1_800L;

    private static final class MemoryEntry {
        final Object target;
        final int index;
        final long time;

        MemoryEntry(Object target, int index, long time) {
            this.target = target;
            this.index = index;
            this.time = time;
        }
    }

    private final Map<Object, MemoryEntry> entries =
            new IdentityHashMap<Object, MemoryEntry>();

    synchronized boolean rememberRoute(Object owner, int concreteIndex, Object target,
                                       int localX, boolean consumeRemembered,
                                       boolean replaceWithCurrent, long timestamp) {
        MemoryEntry previous = entries.get(owner);
        if (consumeRemembered && concreteIndex >= 0 && concreteIndex < 32768) {
            entries.put(owner, new MemoryEntry(target, localX, timestamp));
            return true;
        }

        boolean remembered = concreteIndex < 0 && previous != null
                && previous.target == target && previous.index == localX
                && consumeRemembered && replaceWithCurrent
                && timestamp >= previous.time
                && timestamp - previous.time <= EXPIRY_MS;
        if (!remembered) {
            entries.remove(owner);
        }
        if (entries.size() > 256) {
            entries.entrySet().removeIf(entry ->
                    timestamp - entry.getValue().time > EXPIRY_MS);
        }
        return remembered;
    }

    synchronized int lastIndex(Object owner) {
        MemoryEntry entry = entries.get(owner);
        return entry == null ? -1 : entry.index;
    }

    synchronized Object lastTarget(Object owner) {
        MemoryEntry entry = entries.get(owner);
        return entry == null ? null : entry.target;
    }

    synchronized void reset() {
        entries.clear();
    }
}
