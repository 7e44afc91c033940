package solritec.core;

import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

final class CountLimiter {
    private final Set<Object> seen = Collections.newSetFromMap(new WeakHashMap<>());
    private int count;
    private int threshold;

    synchronized void reset(Random random) {
        seen.clear();
        count = 0;
        threshold = 30 + random.nextInt(11);
    }

    // Returns true only on the call that first reaches the threshold.
    synchronized boolean record(Object identity) {
        if (identity == null || threshold == 0 || !seen.add(identity)) {
            return false;
        }
        boolean wasReached = reached();
        count++;
        return !wasReached && reached();
    }

    synchronized boolean reached() {
        return threshold > 0 && count >= threshold;
    }

    synchronized void restart(Random random) {
        count = 0;
        threshold = 30 + random.nextInt(11);
    }

    synchronized String progress() {
        return count + "/" + threshold;
    }
}
