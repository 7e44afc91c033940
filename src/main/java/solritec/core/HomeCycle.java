package solritec.core;

/** Runs the validate/home/bank/loadout/depart/hunt cycle and recovers from its signals. */
final class HomeCycle {
    private HomeCycle() {}

    interface HomeCycleHooks {
        boolean active();
        void validate() throws Exception;
        void home() throws Exception;
        /** Defaults to banking every round. */
        default boolean needsBank() throws Exception { return true; }
        void bank() throws Exception;
        void loadout() throws Exception;
        void depart() throws Exception;
        void hunt() throws Exception;
        default void recoverDeath() throws Exception {
            throw new ThievingAgent.RunStopException("Respawn recovery is unavailable.");
        }
        default void recoverMovement(Exception escape) throws Exception { throw escape; }
        /** Defaults to returning home. */
        default void recoverEscape() throws Exception { home(); }
    }

    static void runHomeCycle(HomeCycleHooks hooks) throws Exception {
        boolean validated = false;
        while (hooks.active()) {
            try {
                if (!validated) {
                    hooks.validate();
                    validated = true;
                }
                hooks.home();
                if (!hooks.active()) return;
                boolean needsBank = hooks.needsBank();
                if (!hooks.active()) return;
                if (needsBank) hooks.bank();
                if (!hooks.active()) return;
                hooks.loadout();
                if (!hooks.active()) return;
                hooks.depart();
                if (!hooks.active()) return;
                hooks.hunt();
            } catch (SharedSafety.EscapeSignal escape) {
                if (!hooks.active()) return;
                hooks.recoverEscape();
            } catch (SharedSafety.ReplanSignal death) {
                if (!hooks.active()) return;
                hooks.recoverDeath();
            } catch (WalkController.SettleTimeout | WalkController.WalkBlocked movement) {
                if (!hooks.active()) return;
                hooks.recoverMovement(movement);
            }
        }
    }
}
