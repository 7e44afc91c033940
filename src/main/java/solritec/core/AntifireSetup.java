package solritec.core;

/** Olm entry setup steps, which must run outside the barrier, and the antifire potion check. */
final class AntifireSetup {
    static boolean isAntifireId(int id) {
        return id == 2452 || id == 2454 || id == 2456 || id == 2458;
    }

    static boolean isAntifirePotion(SpawnActions.InventoryItem item) {
        return item != null && isAntifireId(item.itemId)
                && SlayerTasks.normalize(item.name).matches("antifire potion ?\\([1-4]\\)");
    }

    enum SetupStep { GEAR, CASTING, VENOM, FIRE, PRAYERS }

    static final class SetupRunner {
        private int nextStep;
        private boolean done;

        boolean complete() {
            return done;
        }

        void run(SetupEnvironment environment) throws Exception {
            while (nextStep < SetupStep.values().length) {
                verifyOutside(environment);
                environment.perform(SetupStep.values()[nextStep]);
                nextStep++;
            }
            verifyOutside(environment);
            if (!environment.ready())
                throw new ThievingAgent.RunStopException("The full Olm entry kit was not acknowledged outside the barrier.");
            done = true;
        }

        private static void verifyOutside(SetupEnvironment environment) throws Exception {
            environment.checkpoint();
            if (!environment.outside())
                throw new ThievingAgent.RunStopException("Olm setup must finish outside the barrier; no setup input was sent inside the arena.");
        }
    }

    interface SetupEnvironment {
        void checkpoint() throws Exception;
        boolean outside() throws Exception;
        void perform(SetupStep step) throws Exception;
        boolean ready() throws Exception;
    }

    private AntifireSetup() {
    }
}
