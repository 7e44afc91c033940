/*
 * Drives the host through the Monster Spawner teleport dialog within a 25-second budget.
 * selectSpawner opens the dialog once, then loops: it chooses the spawner, confirms Teleport once
 * the selected text reads as a spawner zone, and waits for arrival. Every read and input goes
 * through the SpawnerHost interface, and the host's active() state and clock decide when the loop
 * ends.
 */
package solritec.core;

/** Selects Training > Monster Spawner and confirms its Teleport. */
final class SpawnerTeleport {
    static final int SPAWNER_INTERFACE_ID = 18516;
    static final int SPAWNER_MENU_ID = 18517;
    static final int SPAWNER_BUTTON_ID = 18520;
    static final int SPAWNER_SCRIPT_ID = 63745;

    private SpawnerTeleport() {
    }

    /**
     * True for interface ids 18521 through 18530; both ends are included.
     */
    static boolean inSpawnerIdRange(int interfaceId) {
        return interfaceId >= 18521
                && interfaceId <= 18530;
    }

    /** Host exposes dialog inspection + input for spawner selection. */
    interface SpawnerHost {
        /**
         * Checked before anything else, on every pass, and again after the loop to pick which
         * exception ends the run.
         */
        boolean active();
        /**
         * Read as milliseconds, since the deadline adds 25,000 to it for the 25-second budget.
         */
        long time();
        void checkpoint() throws Exception;
        void open() throws Exception;
        boolean visible() throws Exception;
        String selected() throws Exception;
        /**
         * Its result is kept, so false leaves choosing open for the next pass.
         */
        boolean choose() throws Exception;
        boolean teleport() throws Exception;
        boolean arrived() throws Exception;
        /**
         * Runs at the end of every pass that neither returns nor throws, including passes where
         * the dialog is hidden.
         */
        void pace() throws Exception;
    }

    /**
     * Opens the dialog, chooses the spawner at most once, then confirms Teleport once the
     * selection reads as a spawner zone and waits for arrival, all within 25 seconds. A stopped
     * host ends in NotRunningException; a timeout ends in RunStopException naming the stage that
     * stalled.
     */
    static void selectSpawner(SpawnerHost host) throws Exception {
        if (!host.active()) {
            throw new ThievingAgent.NotRunningException();
        }
        host.checkpoint();
        // open() is called only once; if the dialog is hidden later, passes just wait until
        // visible() is true again or time runs out.
        host.open();
        long deadline = host.time() + 25_000;
        boolean chosen = false;
        boolean activated = false;
        while (host.active() && host.time() < deadline) {
            host.checkpoint();
            // Arrival counts only after Teleport was confirmed, so a player already at the spawner
            // still goes through the dialog.
            if (activated && host.arrived()) {
                return;
            }
            // Once Teleport is confirmed, the dialog is no longer inspected and only arrival is
            // checked.
            if (host.visible() && !activated) {
                if (SlayerTasks.isSpawnerZone(host.selected())) {
                    // A Teleport that cannot be confirmed stops the run at once, with no retry.
                    if (!host.teleport()) {
                        throw new ThievingAgent.RunStopException(
                                "The Monster Spawner Teleport button could not be confirmed.");
                    }
                    activated = true;
                } else if (!chosen) {
                    // Choose the spawner once; later passes wait for the dialog to show it.
                    chosen = host.choose();
                }
            }
            host.pace();
        }
        // A stopped host takes priority over the timeout message.
        if (!host.active()) {
            throw new ThievingAgent.NotRunningException();
        }
        throw new ThievingAgent.RunStopException(activated
                ? "Monster Spawner arrival was not confirmed after Teleport."
                : "Training > Monster Spawner selection was not confirmed.");
    }
}
