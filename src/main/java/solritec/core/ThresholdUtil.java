package solritec.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class ThresholdUtil {

    /**
     * Last remembered threshold per key object, held in memory only.
     */
    static final ThresholdCache SHARED_CACHE = new ThresholdCache();

    /**
     * Keys are compared by identity, so equal but distinct objects get separate entries.
     */
    static final class ThresholdCache {
        private final Map<Object, Integer> thresholdByKey =
                new IdentityHashMap<>();

        synchronized void clear() { thresholdByKey.clear(); }

        /**
         * Remembers a threshold for the given object; null keys and values
         * outside 35..4096 are ignored.
         */
        synchronized void remember(Object image, int threshold) {
            if (image == null || threshold < 35 || threshold > 4096) return;
            // Keeps the cache bounded: a new key at 64 entries clears it first.
            if (thresholdByKey.size() >= 64 && !thresholdByKey.containsKey(image)) {
                thresholdByKey.clear();
            }
            thresholdByKey.put(image, threshold);
        }

        /**
         * A requested value of 0 is out of range, so only the cached value and the sweep are
         * returned.
         */
        synchronized List<Integer> defaultCandidates(Object image) {
            return candidatesFor(image, 0);
        }

        /**
         * Returns candidate thresholds in probe order: the cached value first
         * (unless it exceeds an in-range requested threshold), then fractions
         * of an in-range requested threshold, then a fixed sweep from 35 to 175.
         */
        synchronized List<Integer> candidatesFor(Object image, int requestedThreshold) {
            LinkedHashSet<Integer> ordered = new LinkedHashSet<>();
            Integer cached = thresholdByKey.get(image);
            // The cached value is dropped only when the request is in 256..4096 and the cached
            // value exceeds it.
            if (cached != null && (requestedThreshold < 256
                    || requestedThreshold > 4096 || cached <= requestedThreshold)) {
                ordered.add(cached);
            }

            if (requestedThreshold >= 256 && requestedThreshold <= 4096) {
                // For example, a request of 600 gives 300, 400, 200, 500, 100, then 35, 55, ...
                // 175. A duplicate keeps its first position.
                ordered.add(requestedThreshold / 2);
                ordered.add((requestedThreshold * 2) / 3);
                ordered.add(requestedThreshold / 3);
                ordered.add((requestedThreshold * 5) / 6);
                ordered.add(requestedThreshold / 6);
            }
            for (int threshold = 35; threshold <= 175; threshold += 20) {
                ordered.add(threshold);
            }
            return List.copyOf(ordered);
        }
    }

    static boolean isBossMode(String mode) {
        // A null mode throws NullPointerException.
        return mode.equals("cox") || mode.equals("zulrah") || mode.equals("tob")
                || mode.equals("magearena");
    }

    /**
     * Half of a value in 256..4096, otherwise 70.
     */
    static int defaultScaleFor(int drawMax) {
        return drawMax >= 256 && drawMax <= 4096 ? drawMax / 2 : 70;
    }

    /**
     * Returns 0 unless the threshold exceeds 100 and drawMax lies in
     * 0..threshold. Otherwise returns 1 when drawMax is below the threshold
     * (0 when equal); in inverted mode returns -1 when drawMax exceeds 100,
     * else 1.
     */
    static int compareToThreshold(int drawMax, int threshold, boolean inverted) {
        if (threshold <= 100 || drawMax < 0 || drawMax > threshold) return 0;
        if (!inverted) return drawMax < threshold ? 1 : 0;
        return drawMax > 100 ? -1 : 1;
    }

    private ThresholdUtil() {}
}
