/*
 * Polls a crypt through a caller-supplied SearchContext for up to 8 seconds until the brother
 * appears or is defeated, the player is in the tunnel, the coffin is searched or a chest is seen.
 * Each step toward a coffin (approach, pace, search) is preceded by checkpoint() and a fresh state
 * check, so any change in state ends the sequence early with that outcome. When no coffin is
 * loaded, a visible chest returns CHEST; otherwise the loop pauses and polls again.
 */
package solritec.core;

final class CoffinSearcher {
    interface SearchContext {
        long time();
        void checkpoint() throws Exception;
        boolean defeated() throws Exception;
        boolean present() throws Exception;
        /**
         * Defaults to false, so a context that does not override it never produces TUNNEL.
         */
        default boolean inTunnel() throws Exception {
            return false;
        }
        boolean chest() throws Exception;
        SceneTargets.Target coffin() throws Exception;
        void approach(SceneTargets.Target target) throws Exception;
        void pace() throws Exception;
        boolean search(SceneTargets.Target target) throws Exception;
        void pause() throws Exception;
    }

    enum SearchOutcome { WAIT, DEFEATED, PRESENT, TUNNEL, CHEST, SEARCHED }

    /**
     * Throws RunStopException when the deadline passes with nothing found. missingName only fills
     * in that message.
     */
    static SearchOutcome searchFor(SearchContext context, String missingName) throws Exception {
        long deadline = context.time() + 8000L;
        while (context.time() < deadline) {
            context.checkpoint();
            SearchOutcome outcome = stateOf(context);
            if (outcome != SearchOutcome.WAIT) return outcome;

            SceneTargets.Target coffin = context.coffin();
            if (coffin != null) {
                context.checkpoint();
                outcome = stateOf(context);
                if (outcome != SearchOutcome.WAIT) return outcome;
                context.approach(coffin);
                context.checkpoint();
                outcome = stateOf(context);
                if (outcome != SearchOutcome.WAIT) return outcome;
                context.pace();
                context.checkpoint();
                outcome = stateOf(context);
                if (outcome != SearchOutcome.WAIT) return outcome;
                // A search that returns false is not retried: if the state is still WAIT
                // afterwards, the run is stopped.
                if (context.search(coffin)) return SearchOutcome.SEARCHED;
                outcome = stateOf(context);
                if (outcome != SearchOutcome.WAIT) return outcome;
                throw new ThievingAgent.RunStopException(
                        "No confirmed Search action on the Barrows sarcophagus.");
            }
            if (context.chest()) return SearchOutcome.CHEST;
            context.pause();
        }
        throw new ThievingAgent.RunStopException("Neither a loaded " + missingName
                + " nor a searchable coffin/sarcophagus was found in this crypt.");
    }

    /**
     * Checks run in order, so a visible brother is reported as PRESENT even if defeated() would
     * also be true.
     */
    private static SearchOutcome stateOf(SearchContext context) throws Exception {
        if (context.present()) return SearchOutcome.PRESENT;
        if (context.defeated()) return SearchOutcome.DEFEATED;
        if (context.inTunnel()) return SearchOutcome.TUNNEL;
        return SearchOutcome.WAIT;
    }

    private CoffinSearcher() {
    }
}
