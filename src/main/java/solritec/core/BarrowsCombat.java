/*
 * Tries, within a bounded time, to get a fight going with one named monster, reading the clock and
 * the game and acting only through the CombatState the caller supplies. runCombat polls that state
 * until the monster is defeated, gone or confirmed fighting, and sends at most three attacks with
 * a recovery step before each retry. Every other ending throws a RunStopException instead of
 * assuming a kill.
 */
package solritec.core;

final class BarrowsCombat {

    enum CombatOutcome { FIGHTING, DEFEATED, REACQUIRE }

    interface CombatState {
        long time();
        void checkpoint() throws Exception;
        boolean defeated() throws Exception;
        boolean present() throws Exception;
        boolean fighting() throws Exception;
        boolean attack() throws Exception;
        void engaged() throws Exception;
        void recover(int attempt) throws Exception;
        void pause() throws Exception;
    }

    static CombatOutcome runCombat(CombatState state, String monster) throws Exception {
        // The deadline is 15 seconds. When every attack is issued, the attempts fall due at about
        // 0, 1.8 and 3.6 s, so the three-attempt stop fires around 5.4 s at the earliest, well
        // before this timeout.
        long deadline = state.time() + 15_000;
        int attempts = 0; long nextAttempt = 0;
        while (state.time() < deadline) {
            state.checkpoint();
            if (state.defeated()) return CombatOutcome.DEFEATED;
            if (!state.present()) return CombatOutcome.REACQUIRE;
            if (state.fighting()) {
                state.engaged();
                return CombatOutcome.FIGHTING;
            }
            if (state.time() >= nextAttempt) {
                if (attempts >= 3) throw new ThievingAgent.RunStopException(
                        "Barrows could not confirm combat with " + monster + " after three bounded attempts.");
                // recover gets the number of attacks already made, so only 1 or 2. The three
                // outcome checks are repeated after it before another attack is sent.
                if (attempts > 0) {
                    state.recover(attempts);
                    state.checkpoint();
                    if (state.defeated()) return CombatOutcome.DEFEATED;
                    if (!state.present()) return CombatOutcome.REACQUIRE;
                    if (state.fighting()) { state.engaged(); return CombatOutcome.FIGHTING; }
                }
                boolean issued = state.attack(); attempts++;
                state.checkpoint();
                if (state.defeated()) return CombatOutcome.DEFEATED;
                if (!state.present()) return CombatOutcome.REACQUIRE;
                if (state.fighting()) { state.engaged(); return CombatOutcome.FIGHTING; }
                // A failed attack is retried after 350 ms instead of 1,800 ms.
                nextAttempt = state.time() + (issued ? 1_800 : 350);
            }
            state.pause();
        }
        throw new ThievingAgent.RunStopException("Barrows combat interaction timed out for " + monster
                + "; no kill was assumed.");
    }

    private BarrowsCombat() {
    }
}
