/*
 * Runs a Routine over and over while it reports itself active. Each pass does exactly one of three
 * things: it returns home, it enters the area, or it fights and then pauses. A SafetyInterrupt is
 * handed to the routine, and the loop keeps going.
 */
package solritec.core;

final class CombatLoop {
    interface Routine {
        boolean active();
        void checkpoint() throws Exception;
        boolean needsHome() throws Exception;
        void home() throws Exception;
        boolean inArea() throws Exception;
        void enter() throws Exception;
        void fight() throws Exception;
        void attention(SharedSafety.SafetyInterrupt interruption) throws Exception;
        void pause() throws Exception;
    }

    static void runLoop(Routine routine) throws Exception {
        while (routine.active()) {
            try {
                // Going home takes priority over everything else, and checkpoint runs only on
                // passes that do not go home, before the area check.
                if (routine.needsHome()) {
                    routine.home();
                } else {
                    routine.checkpoint();
                    if (!routine.inArea()) {
                        routine.enter();
                    } else {
                        routine.fight();
                        routine.pause();
                    }
                }
            } catch (SharedSafety.SafetyInterrupt interruption) {
                routine.attention(interruption);
            }
        }
    }

    private CombatLoop() {
    }
}
