package solritec.core;

/** Runs an Impling teleport through resumable stages. */
final class TeleportStages {
    private TeleportStages() {}

    enum TeleportStage { SELECT, ARRIVAL, PROTECTION, CAMERA, COMPLETE }

    /** Stage and send time of one teleport, shared across resumptions. */
    static final class TeleportState {
        volatile TeleportStage stage = TeleportStage.SELECT;
        volatile long sentAt;

        /**
         * Moves from SELECT to ARRIVAL once the teleport was sent; throws if
         * the teleport was already committed.
         */
        void commit(long sentAtMillis) {
            if (stage != TeleportStage.SELECT) {
                throw new IllegalStateException("Teleport already committed");
            }
            sentAt = sentAtMillis;
            stage = TeleportStage.ARRIVAL;
        }
    }

    interface TeleportHooks {
        boolean active();
        void select(TeleportState state) throws Exception;
        void arrive(TeleportState state) throws Exception;
        void protect() throws Exception;
        void camera() throws Exception;
        void service(SharedSafety.SafetyInterrupt interrupt) throws Exception;
        void loading(TeleportState state) throws Exception;
    }

    static void runTeleportStages(TeleportHooks hooks) throws Exception {
        TeleportState state = new TeleportState();
        while (hooks.active() && state.stage != TeleportStage.COMPLETE) {
            try {
                switch (state.stage) {
                    case SELECT:
                        hooks.select(state);
                        // Returning without committing must never look like a
                        // successful teleport to the caller.
                        if (state.stage == TeleportStage.SELECT) {
                            throw new ThievingAgent.RunStopException(
                                "No Impling teleport action was committed.");
                        }
                        break;
                    case ARRIVAL:
                        hooks.arrive(state);
                        state.stage = TeleportStage.PROTECTION;
                        break;
                    case PROTECTION:
                        hooks.protect();
                        state.stage = TeleportStage.CAMERA;
                        break;
                    case CAMERA:
                        hooks.camera();
                        state.stage = TeleportStage.COMPLETE;
                        break;
                    default:
                        break;
                }
            } catch (SharedSafety.SafetyInterrupt interruption) {
                hooks.service(interruption);
            } catch (LocalPlayer.AreaLoadingException loading) {
                hooks.loading(state);
            }
        }
        if (!hooks.active()) throw new ThievingAgent.NotRunningException();
    }
}
