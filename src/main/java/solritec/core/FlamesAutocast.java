/*
 * Checks that Flames of Zamorak can be cast by using the client's own spell requirements, then
 * drives the client's autocast picker to select it, and stops the run when any check fails.
 * castFlamesWithRecast first drinks a restore if stat 6 is below 60 and finds the slot-3 item. It
 * then runs verifyLoadout and asks needsRecast whether a new cast is due before handing an
 * AutocastSequence to runAutocastSequence. That sequence calls checkpoint before open,
 * selectFlames and acknowledged. The static fields record the last acknowledged cast, and reset
 * clears them so the next cast goes through the picker again.
 */
package solritec.core;

import static solritec.core.ThievingAgent.client;
import static solritec.core.ThievingAgent.getField2;
import static solritec.core.ThievingAgent.getWidget;
import static solritec.core.ThievingAgent.nowMillis;
import static solritec.core.ThievingAgent.toInt;

import solritec.core.ThievingAgent.RunStopException;

/** Verifies and activates the native Flames of Zamorak autocast setting. */
final class FlamesAutocast {
    /**
     * Acts both as a root that isPickerRoot accepts and as the value root() reports once Flames is
     * reachable, so the picker waits compare against this id alone.
     */
    static final int AUTOCAST_PICKER_ID = 12050;
    static final int FLAMES_SPELL_ID = 12055;
    static final int FLAMES_DEFINITION_ID = 12083;

    /**
     * After reset this is -1, so needsRecast returns true for any staff id other than -1.
     */
    static int activeStaffId = -1;
    static long lastCastAt;
    /**
     * Incremented both by reset and by each acknowledged cast.
     */
    static long revision;

    /**
     * A root with either id counts as the picker, but every caller also requires FLAMES_SPELL_ID
     * to be reachable from it.
     */
    static boolean isPickerRoot(int id) {
        return id == AUTOCAST_PICKER_ID || id == 1829;
    }

    /**
     * The fixed set of item ids that verifyLoadout accepts in place of requirement 3.
     */
    static boolean isCompatibleStaff(int id) {
        return id == 2417 || id == 12303 || id == 13416 || id == 27718;
    }

    /**
     * runAutocastSequence fixes the call order. checkpoint and open stop the run by throwing,
     * while selectFlames and acknowledged return false to stop it.
     */
    static interface AutocastSequence {
        void checkpoint() throws Exception;
        void open() throws Exception;
        boolean selectFlames() throws Exception;
        boolean acknowledged() throws Exception;
    }

    /** Stops the run when Flames cannot be selected or its autocast is not acknowledged. */
    static void runAutocastSequence(AutocastSequence sequence)
            throws Exception {
        // Running checkpoint before every step lets a stopped run, a failed loadout check or a
        // swapped staff abort before the next input is sent. The caller records state only after
        // this method returns normally.
        sequence.checkpoint();
        sequence.open();
        sequence.checkpoint();
        if (!sequence.selectFlames())
            throw new RunStopException("Flames of Zamorak was not found in the native autocast picker; no attack was sent.");
        sequence.checkpoint();
        if (!sequence.acknowledged())
            throw new RunStopException("Flames of Zamorak autocast was not acknowledged; no attack was sent.");
    }

    /**
     * String.matches must match the whole text and the pattern is lower-case, so any extra words
     * around the spell name, or text that normalize leaves in capitals, fail the match.
     */
    static boolean matchesFlamesSpell(String description) {
        return SlayerTasks.normalize(description).matches(
            "level 60\\s*:\\s*flames of zamorak");
    }

    static void reset() {
        activeStaffId = -1;
        lastCastAt = 0;
        revision++;
    }

    /**
     * Four conditions force a recast: a different staff, no cast recorded, autocast inactive, or
     * an allowed timer with at least 60s since the last cast. Example: cast at 10_000 and now
     * 69_999 gives 59_999, so no recast; 70_000 does recast. With recastTimerElapsed false, age
     * alone never forces one.
     */
    static boolean needsRecast(int staffId, boolean active, long now, boolean recastTimerElapsed) {
        return activeStaffId != staffId || lastCastAt <= 0 || !active
            || (recastTimerElapsed && now - lastCastAt >= 60_000);
    }

    /**
     * Operator 2 means less than, 3 greater than, 4 not equal, and any other code means equal. A
     * negative actual always fails: actual -1, operator 2, required 5 returns false even though -1
     * < 5.
     */
    static boolean meetsRequirement(int actual, int operator, int required) {
        if (actual < 0) return false;
        return operator == 2 ? actual < required
            : operator == 3 ? actual > required
            : operator == 4 ? actual != required
            : actual == required;
    }

    /** Rejects malformed native metadata before any per-requirement read begins. */
    static int validateRequirements(int[][] expressions, int[] operators, int[] values)
            throws RunStopException {
        // At least four operators are required because verifyLoadout treats index 3 as the staff
        // requirement. Operators and values must have equal length, and extra expressions beyond
        // that length are accepted but never read.
        if (expressions == null || operators == null || values == null
            || operators.length < 4 || operators.length != values.length
            || expressions.length < operators.length)
            throw new RunStopException("The native Flames rune/staff requirements could not be verified.");
        for (int expression = 0; expression < operators.length; expression++) {
            if (expressions[expression] == null || expressions[expression].length == 0)
                throw new RunStopException("A native Flames requirement expression is unavailable.");
        }
        // The operator count becomes the loop bound in verifyLoadout.
        return operators.length;
    }

    static void verifyLoadout() throws Exception {
        if (SpawnActions.currentStat(6) < 60)
            throw new RunStopException("Flames of Zamorak requires restored Magic 60.");
        // A missing or short array fails exactly like a wrong value at index 6.
        int[] spellbook = (int[]) getField2(client, "eT");
        if (spellbook == null || spellbook.length <= 6 || spellbook[6] != 1151)
            throw new RunStopException("Flames of Zamorak requires the normal spellbook in the saved loadout.");
        // If the definition name no longer matches, the run stops before any widget data is
        // trusted.
        if (!matchesFlamesSpell(BankHelper.getItemName(FLAMES_DEFINITION_ID)))
            throw new RunStopException("The client's Flames of Zamorak spell definition changed.");
        Object widget = getWidget(FLAMES_SPELL_ID);
        int[][] expressions = (int[][]) getField2(widget, "X");
        int[] operators = (int[]) getField2(widget, "aq");
        int[] values = (int[]) getField2(widget, "I");
        int requirements = validateRequirements(expressions, operators, values);
        // Each index is evaluated by reflectively calling the client's method "a" with the widget
        // and the index. The result is compared using operators[i] and values[i].
        for (int i = 0; i < requirements; i++) {
            // Evaluates the i-th requirement expression through the client.
            int actual = toInt(client.getClass()
                .getMethod("a", widget.getClass(), int.class)
                .invoke(client, widget, i));
            // Requirement 3 alone is waived when the slot-3 item is a listed or toxic staff; every
            // other index must pass meetsRequirement.
            boolean staffRequirement = i == 3 && SpawnActions.items(1688)
                .stream().anyMatch(item -> item.slot == 3
                    && (isCompatibleStaff(item.itemId) || Locations.isToxicStaff(item)));
            if (!staffRequirement && !meetsRequirement(actual, operators[i], values[i]))
                throw new RunStopException("Flames of Zamorak needs its native required staff and fire/blood/air runes. Check the saved loadout and rune pouch.");
        }
    }

    /**
     * castFlames always lets the 60s timer force a recast.
     */
    static void castFlames(long runId) throws Exception {
        castFlamesWithRecast(runId, true);
    }

    static void castFlamesWithRecast(long runId, boolean recastTimerElapsed)
            throws Exception {
        // A single restore is tried, with a wait of up to 3s for stat 6 to rise above its earlier
        // reading. If no restore is found, execution continues and verifyLoadout stops the run.
        if (SpawnActions.currentStat(6) < 60) {
            int beforeMagic = SpawnActions.currentStat(6);
            SpawnActions.InventoryItem restore = SharedSafety.findRestore(SpawnActions.items(3214));
            if (restore != null) {
                SpawnActions.useItem(runId, restore, "Drink");
                ThievingAgent.waitUntil(runId, () -> SpawnActions.currentStat(6) > beforeMagic, 3_000, "Waiting for Magic to recover before Flames autocast.");
            }
        }
        SpawnActions.InventoryItem staff = SpawnActions.items(1688)
            .stream().filter(item -> item.slot == 3).findFirst()
            .orElseThrow(() -> new RunStopException("Equip the saved Flames staff before Mage Arena."));
        // This runs before needsRecast, so a failing loadout stops the run even when no recast
        // would be sent.
        verifyLoadout();
        if (!needsRecast(staff.itemId, BloodPreparation.active(), nowMillis(), recastTimerElapsed))
            return;
        runAutocastSequence(new AutocastSequence() {
            public void checkpoint() throws Exception {
                ThievingAgent.checkRunning(runId);
                // Every checkpoint re-runs the full loadout check and requires the same item id to
                // remain in slot 3.
                verifyLoadout();
                if (SpawnActions.items(1688).stream()
                    .noneMatch(item -> item.slot == 3 && item.itemId == staff.itemId))
                    throw new RunStopException("The Mage Arena staff changed during spell selection.");
            }

            public void open() throws Exception {
                BloodPreparation.runStaffSpellSteps(new BloodPreparation.StaffSpellSteps() {
                    public void checkpoint() throws Exception {
                        ThievingAgent.checkRunning(runId);
                    }
                    public void combatTab() throws Exception {
                        SpawnActions.openTab(runId, "combat");
                    }
                    // Either picker id is reported as AUTOCAST_PICKER_ID only when Flames is
                    // reachable from it, so a picker without Flames never satisfies the waits
                    // below.
                    public int root() throws Exception {
                        int root = BankHelper.getResolvedId();
                        if (isPickerRoot(root)
                            && BankHelper.collectReachable(root).contains(FLAMES_SPELL_ID))
                            return AUTOCAST_PICKER_ID;
                        return root;
                    }
                    public boolean active() throws Exception {
                        return BloodPreparation.active();
                    }
                    public void awaitStaff() throws Exception {
                        ThievingAgent.waitUntil(runId,
                            () -> root() == 328
                                || root() == AUTOCAST_PICKER_ID,
                            3_500, "The saved staff's native Flames combat layout did not load.");
                    }
                    public boolean openSelect() throws Exception {
                        return BankHelper.clickItem(runId,
                            328, 350,
                            action -> SlayerTasks.normalize(action).equals("select"));
                    }
                    // Waiting for the picker, or for root 328 with autocast inactive, confirms the
                    // old autocast has cleared before any further toggle.
                    public void awaitDisabledOrPicker() throws Exception {
                        ThievingAgent.waitUntil(runId,
                            () -> root() == AUTOCAST_PICKER_ID
                                || (root() == 328 && !active()),
                            3_500, "The old autocast did not turn off; no extra toggle was sent.");
                    }
                    public void awaitPicker() throws Exception {
                        ThievingAgent.waitUntil(runId,
                            () -> root() == AUTOCAST_PICKER_ID, 3_500,
                            "This staff did not open the god-spell autocast picker. Use a Flames-compatible staff.");
                    }
                }, AUTOCAST_PICKER_ID);
            }

            // The picker, reachability and name are re-checked at the moment of clicking.
            // Returning false here produces the "not found" stop in runAutocastSequence.
            public boolean selectFlames() throws Exception {
                int pickerRoot = BankHelper.getResolvedId();
                if (!isPickerRoot(pickerRoot)
                    || !BankHelper.collectReachable(pickerRoot).contains(FLAMES_SPELL_ID)
                    || !matchesFlamesSpell(BankHelper.getItemName(FLAMES_DEFINITION_ID)))
                    return false;
                // Only an "ok" action is accepted, and only on an entry whose option equals 0x13B
                // and whose candidate id is FLAMES_SPELL_ID.
                return BankHelper.tryInteract(runId, pickerRoot,
                    FLAMES_SPELL_ID,
                    action -> SlayerTasks.normalize(action).equals("ok"),
                    (action, option, identifier, type, candidateId) ->
                        option == 0x13B && candidateId == FLAMES_SPELL_ID,
                    () -> {});
            }

            // Both root 328 and active autocast must hold in the same poll.
            public boolean acknowledged() throws Exception {
                ThievingAgent.waitUntil(runId,
                    () -> BankHelper.getResolvedId() == 328
                        && BloodPreparation.active(), 3_500,
                    "Flames selection did not return to active staff autocast.");
                return true;
            }
        });
        // State is recorded only after the whole sequence returns without an exception.
        activeStaffId = staff.itemId;
        lastCastAt = nowMillis();
        revision++;
        ThievingAgent.log("Mage Arena: native Flames of Zamorak selection and autocast acknowledged for staff="
            + staff.itemId);
    }

    private FlamesAutocast() {}

}
