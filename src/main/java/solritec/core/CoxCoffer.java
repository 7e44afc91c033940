/*
 * Opens the reward coffer with a game command, checks that the open interface matches a fixed
 * signature, and reads its item stacks repeatedly until the totals stop changing, returning that
 * settled list as a baseline. snapshotCoffer drives the sequence: access check, command, wait for
 * the coffer root, a polling loop over readCofferItems, then closing the interface.
 * readCofferItems reads interface fields on the game thread and turns them into LootEntry values,
 * while toCofferTotals folds entries into an id-to-quantity map so two reads compare by totals
 * regardless of stack order. Access is rechecked before the command, on each poll and before
 * closing.
 */
package solritec.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Native CoX reward-coffer access used as the settled raid-departure baseline. */
final class CoxCoffer {
    static final int COFFER_ROOT_ID = 36_000;
    static final int COFFER_CLAIM_ID = 36_001;
    static final int COFFER_ITEMS_ID = 36_025;

    static boolean isNativeCoffer(final int rootId, final Collection<Integer> reachableIds,
            final String claimName, final int itemCountId) {
        // All five conditions must hold: the root id, both child ids reachable from it, an item
        // count id of 2, and the exact normalized claim label.
        return rootId == COFFER_ROOT_ID
                && reachableIds.contains(COFFER_CLAIM_ID)
                && reachableIds.contains(COFFER_ITEMS_ID)
                && itemCountId == 2
                && SlayerTasks.normalize(claimName).equals("coffer of unclaimed rewards & prizes");
    }

    /**
     * Stacks of the same id are summed, so entries (10, 5) and (10, 3) give {10=8}; a negative id
     * or non-positive quantity throws, and addExact throws on overflow. The returned map is
     * unmodifiable.
     */
    static Map<Integer, Long> toCofferTotals(final Collection<BarrowsLootTracker.LootEntry> entries) {
        final Map<Integer, Long> totals = new TreeMap<>();
        for (final BarrowsLootTracker.LootEntry entry : entries) {
            if (entry.itemId < 0 || entry.quantity <= 0) {
                throw new IllegalArgumentException("Invalid native coffer item");
            }
            totals.merge(entry.itemId, entry.quantity, Math::addExact);
        }
        return Map.copyOf(totals);
    }

    static List<BarrowsLootTracker.LootEntry> snapshotCoffer(final long runId) throws Exception {
        checkCofferAccess(runId);
        // Any open bank prompt is closed before the claim command is sent.
        BankHelper.closeBankPrompt(runId);
        SpawnActions.sendGameCommand(runId, "::claimcoffer");
        try {
            // The coffer must open within 8 seconds; the identifier is read through
            // BankHelper.getPrimaryId.
            ThievingAgent.waitUntil(runId, () -> BankHelper.getPrimaryId() == COFFER_ROOT_ID, 8_000L,
                    "The native claim coffer did not open; no item was withdrawn and no raid was entered.");
        } catch (final ThievingAgent.RunStopException stop) {
            final Path inspection = CoxSnapshot.writeSnapshot();
            ThievingAgent.log("CoX coffer interface mismatch: root=" + BankHelper.getPrimaryId()
                    + "; " + inspection.getFileName());
            throw stop;
        }

        List<BarrowsLootTracker.LootEntry> previous = null;
        Map<Integer, Long> previousComparable = null;
        long stableSince = ThievingAgent.nowMillis();
        final long deadline = ThievingAgent.nowMillis() + 8_000L;
        while (ThievingAgent.nowMillis() < deadline) {
            checkCofferAccess(runId);
            final List<BarrowsLootTracker.LootEntry> current = readCofferItems();
            final Map<Integer, Long> comparable = toCofferTotals(current);
            // On the first pass previousComparable is null, so the totals always count as changed
            // and the stability clock starts there.
            if (!Objects.equals(previousComparable, comparable)) {
                previousComparable = comparable;
                stableSince = ThievingAgent.nowMillis();
            } else if (previous != null && ThievingAgent.nowMillis() - stableSince >= 600L) {
                final Path inspection = CoxSnapshot.writeSnapshot();
                BankHelper.closeBankPrompt(runId);
                checkCofferAccess(runId);
                // A primary id of -1 is treated as the coffer having closed; if that is not seen
                // within 5 seconds the wait stops the run.
                ThievingAgent.waitUntil(runId, () -> BankHelper.getPrimaryId() == -1, 5_000L,
                        "The coffer did not close; raid departure was cancelled.");
                ThievingAgent.log("CoX fresh native coffer baseline: " + current.size()
                        + " item stacks; no withdrawals; " + inspection.getFileName());
                return List.copyOf(current);
            }
            previous = current;
            // Polls every 100 ms; if the totals never hold still before the 8-second deadline, the
            // loop ends and the run stops below.
            ThievingAgent.pause2(runId, 100L);
        }
        throw new ThievingAgent.RunStopException(
                "The native coffer contents did not settle; no raid was entered.");
    }

    private static List<BarrowsLootTracker.LootEntry> readCofferItems() throws Exception {
        final List<BarrowsLootTracker.LootEntry> entries = new ArrayList<>();
        // The lambda fills the local list and throws a stop exception on any mismatch, so nothing
        // is returned from an unverified interface.
        GameThreadDispatcher.runOnGameThread(() -> {
            final boolean verified = isNativeCoffer(
                    BankHelper.getPrimaryId(),
                    BankHelper.collectReachable(COFFER_ROOT_ID),
                    BankHelper.getItemName(COFFER_CLAIM_ID),
                    ThievingAgent.toInt(ThievingAgent.getField2(
                            ThievingAgent.getWidget(COFFER_ITEMS_ID), "aI")));
            if (!verified) {
                throw new ThievingAgent.RunStopException(
                        "The current coffer interface is not the verified native reward container.");
            }
            final Object ids = ThievingAgent.getField2(
                    ThievingAgent.getWidget(COFFER_ITEMS_ID), "az");
            final Object amounts = ThievingAgent.getField2(
                    ThievingAgent.getWidget(COFFER_ITEMS_ID), "ax");
            // Both fields must be int arrays of equal length; anything else stops the run rather
            // than pairing ids with the wrong amounts.
            if (!(ids instanceof int[]) || !(amounts instanceof int[])
                    || ((int[]) ids).length != ((int[]) amounts).length) {
                throw new ThievingAgent.RunStopException(
                        "The native coffer item amounts are unreadable.");
            }
            final int[] itemIds = (int[]) ids;
            final int[] quantities = (int[]) amounts;
            for (int idx = 0; idx < itemIds.length; idx++) {
                // Slots with a zero or negative id or quantity are skipped as empty.
                if (itemIds[idx] <= 0 || quantities[idx] <= 0) {
                    continue;
                }
                // Stored ids are one higher than the canonical id, so a stored 1001 becomes item
                // 1000.
                final int canonicalId = itemIds[idx] - 1;
                entries.add(new BarrowsLootTracker.LootEntry(canonicalId,
                        SpawnActions.loadNativeItem(canonicalId).name,
                        quantities[idx]));
            }
        });
        return List.copyOf(entries);
    }

    /**
     * The run must still be current and the player settled at home; otherwise a stop exception is
     * thrown.
     */
    private static void checkCofferAccess(final long runId) throws Exception {
        ThievingAgent.checkRunning(runId);
        if (!SharedSafety.isHomeArrived()) {
            throw new ThievingAgent.RunStopException(
                    "Coffer inspection requires a settled home position; no withdrawal action was sent.");
        }
    }

    private CoxCoffer() {
    }
}
