package solritec.core;

/**
 * Schedules enchanted-heart activations at a validated interval. A missing
 * heart still consumes the normal interval.
 */
final class EnchantedHeartTimer {
    static final long DEFAULT_INTERVAL = 45_000L;

    interface HeartAction {
        long time();
        boolean ready() throws Exception;
        boolean available() throws Exception;
        void activate(ThievingAgent.AgentContext success) throws Exception;
        void missing();
        default long interval() { return DEFAULT_INTERVAL; }
        default long maxInterval() { return 55_000L; }
    }

    private volatile long lastBeat = -1;
    private volatile long nextBeatAt;
    private volatile long delay = DEFAULT_INTERVAL;

    long getDelay() {
        return delay;
    }

    private void applyTiming(HeartAction heart) {
        long interval = heart.interval();
        long maxInterval = heart.maxInterval();
        if (maxInterval < DEFAULT_INTERVAL || maxInterval > 150_000L
                || interval < DEFAULT_INTERVAL || interval > maxInterval) {
            throw new IllegalArgumentException(
                    "Heart interval is outside this script's validated range");
        }
        lastBeat = heart.time();
        delay = interval;
        nextBeatAt = lastBeat + interval;
    }

    boolean tryActivate(HeartAction heart) throws Exception {
        long time = heart.time();
        if (lastBeat >= 0 && time < nextBeatAt) {
            return false;
        }
        if (!heart.ready()) {
            return false;
        }
        if (!heart.available()) {
            applyTiming(heart);
            heart.missing();
            return false;
        }

        boolean[] activated = {false};
        heart.activate(() -> {
            // Timing is only applied once the activation is confirmed.
            applyTiming(heart);
            activated[0] = true;
        });
        if (!activated[0]) {
            throw new ThievingAgent.RunStopException("Enchanted heart activation had no confirmed native action.");
        }
        return true;
    }
}
