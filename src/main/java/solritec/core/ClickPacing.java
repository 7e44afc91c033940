/*
 * Randomizes how many clicks an action gets and performs the extra ones, pausing and re-checking
 * the session before each so a burst ends once the target stops being current or a click fails.
 */
package solritec.core;

import java.util.Random;

/** Randomized extra-click counts and short click bursts. */
final class ClickPacing {
    private ClickPacing() {}

    static int rollClickCount(Random rng, boolean enabled) {
        if (!enabled) return 1;
        int draw = rng.nextInt(32);
        // Of 32 equally likely draws, 0 gives 3 clicks, 1 to 4 give 2, and the other 27 give 1.
        return draw == 0 ? 3 : draw < 5 ? 2 : 1;
    }

    static int clickBurst(ClickSession session, Random rng, int available) throws Exception {
        int extras = 0;
        int limit = Math.min(3, available);
        // Starting at 1 means at most two extra clicks, and none when available is 1 or less.
        for (int i = 1; i < limit; i++) {
            session.checkpoint();
            if (!session.current()) return extras;
            session.waitBetween(170 + rng.nextInt(251));
            session.checkpoint();
            if (!session.current() || !session.click()) return extras;
            extras++;
        }
        return extras;
    }

    interface ClickSession {
        void checkpoint() throws Exception;
        boolean current() throws Exception;
        void waitBetween(long milliseconds) throws Exception;
        boolean click() throws Exception;
    }
}
