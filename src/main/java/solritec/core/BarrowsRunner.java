/*
 * Drives a repeated Barrows cycle through the BarrowsHost callbacks. Each cycle does setup (home,
 * an optional prepared check, bank, loadout), then a teleport and a round, and the loop keeps
 * going while host.active() is true. After every host call the loop checks active() and returns at
 * once if it has turned false, so a stop takes effect between steps. A StageException thrown by
 * any step stores its stage as the reason for the next setup. When a round ends with finished()
 * true, FINISHED is queued, and the check after banking then ends the run.
 */
package solritec.core;

final class BarrowsRunner {
    enum Stage {
        START("starting Barrows"),
        FOOD("food exhausted"),
        RESTORES("super restores exhausted"),
        FULL("inventory full"),
        RELOCATED("player relocated"),
        FINISHED("chest limit reached");

        final String message;

        Stage(String message) {
            this.message = message;
        }
    }

    static class StageException extends Exception {
        private static final long SERIAL_VERSION = 1L;

        final Stage stage;

        StageException(Stage stage) {
            super(stage.message);
            this.stage = stage;
        }
    }

    interface BarrowsHost {
        boolean active();

        boolean finished();

        default boolean prepared() throws Exception {
            return false;
        }

        default boolean resume() throws Exception {
            return false;
        }

        void home(Stage stage) throws Exception;

        void bank(Stage stage) throws Exception;

        void loadout() throws Exception;

        void teleport() throws Exception;

        void round() throws Exception;
    }

    static void run(BarrowsHost host) throws Exception {
        Stage nextSetupStage = Stage.START;

        while (host.active()) {
            try {
                // resume() is tried only while the pending stage is START, which holds on entry
                // and after a StageException carrying START. A true result skips the whole setup
                // block and the teleport, going straight to a round.
                boolean resumed = nextSetupStage == Stage.START && host.resume();
                if (!host.active()) {
                    return;
                }
                if (resumed) {
                    nextSetupStage = null;
                }

                if (nextSetupStage != null) {
                    host.home(nextSetupStage);
                    if (!host.active()) {
                        return;
                    }
                    // prepared() is likewise consulted only for START; a true result skips banking
                    // and loadout but still clears the stage and teleports.
                    boolean prepared = nextSetupStage == Stage.START && host.prepared();
                    if (!host.active()) {
                        return;
                    }
                    if (!prepared) {
                        host.bank(nextSetupStage);
                        // Checking finished() after banking lets a FINISHED setup, or any setup
                        // once the limit is reached, stop the run instead of re-equipping.
                        if (!host.active() || host.finished()) {
                            return;
                        }
                        host.loadout();
                        if (!host.active()) {
                            return;
                        }
                    }
                    // With the stage cleared, later iterations go straight to teleport and round
                    // until an exception or a finish sets it again.
                    nextSetupStage = null;
                }

                if (!resumed) {
                    host.teleport();
                }
                if (!host.active()) {
                    return;
                }
                host.round();
                if (!host.active()) {
                    return;
                }
                if (host.finished()) {
                    nextSetupStage = Stage.FINISHED;
                }
            } catch (StageException failure) {
                // Only StageException is handled here and the loop continues with that stage as
                // the next setup; any other exception propagates out of run.
                nextSetupStage = failure.stage;
            }
        }
    }

    private BarrowsRunner() {
    }
}
