package solritec.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BankMessages {

    static final long STOCK_WAIT_MS = 60_000;
    /**
     * Matched against the normalized text as a whole message. Group 1 is the quoted item name.
     */
    private static final Pattern BANK_MISS_PATTERN = Pattern.compile("you can't spawn \"([^\"]+)\" and there's none in your bank!");

    static final class StockWaitFailure extends ThievingAgent.RunStopException {
        StockWaitFailure(String message) {super(message);}
    }

    interface StockWaitHost {
        long time();
        void checkpoint() throws Exception;
        boolean home() throws Exception;
        void pause() throws Exception;
    }

    static String parseMissingItem(ChatParser.ChatMessage event) {
        if (!event.isGameMessage()) {return null;}
        Matcher matcher = BANK_MISS_PATTERN.matcher(SlayerTasks.normalize(event.text));
        return matcher.matches() ? matcher.group(1) : null;
    }

    static final class StockWaitState {
        private long deadlineMillis;
        private boolean waiting;
        private String reason = "";

        /**
         * A second start while waiting is ignored, so repeated misses neither extend the deadline
         * nor replace the first reason. Example: a start at 1_000 gives a deadline of 61_000.
         */
        void start(String reason, long nowMillis) {
            if (waiting) {
                return;
            }
            this.reason = reason;
            deadlineMillis = nowMillis + STOCK_WAIT_MS;
            waiting = true;
        }

        boolean isWaiting() {
            return waiting;
        }

        String getReason() {
            return reason;
        }

        /**
         * Returns only once the deadline passes. An exception from the host, including leaving
         * home, leaves waiting set, so a later call resumes the same deadline.
         */
        void awaitWait(StockWaitHost host) throws Exception {
            while (waiting) {
                host.checkpoint();
                if (!host.home()) {
                    throw new ThievingAgent.RunStopException("CoX stock wait requires a confirmed home position.");
                }
                if (host.time() >= deadlineMillis) {
                    waiting = false;
                    return;
                }
                host.pause();
            }
        }
    }

    private BankMessages() {
    }
}
