package solritec.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

/**
 * Randomizes click counts and the order of candidate levels.
 */
final class ClickRandomizer {
    /** When enabled, one click about 40% of the time and 2-10 clicks otherwise; one click when disabled. */
    static int rollClickCount(Random random, boolean enabled) {
        return !enabled || random.nextInt(100) < 40 ? 1 : 2 + random.nextInt(9);
    }

    static int performClicks(ClickPacing.ClickSession session, Random random,
            int remaining) throws Exception {
        int completed = 0;
        for (int index = 1; index < Math.min(10, remaining); index++) {
            session.checkpoint();
            if (!session.current()) break;
            session.waitBetween(110 + random.nextInt(221));
            session.checkpoint();
            if (!session.current() || !session.click()) break;
            completed++;
        }
        return completed;
    }

    /**
     * Builds a candidate order whose first value varies randomly around half
     * the clamped maximum, followed by fixed fallback levels.
     */
    static List<Integer> buildCandidateLevels(Random random, int maximumLevel) {
        int maximum = Math.max(16, Math.min(300, maximumLevel));
        int spread = Math.max(2, maximum / 8);
        int startingLevel = Math.max(8,
            Math.min(maximum - 2, maximum / 2 + random.nextInt(spread * 2 + 1) - spread));
        return new ArrayList<Integer>(new LinkedHashSet<Integer>(Arrays.asList(
            startingLevel, Math.max(8, maximum / 3), Math.max(8, maximum * 2 / 3), 35, 55, 75,
            95, 115, 135, 155, 175)));
    }

    private ClickRandomizer() {}
}
