/*
 * Brings current Magic up to a required level before casting, drinking a restore when current is
 * below both base and required, and otherwise using a boost. raiseMagic holds the decision loop
 * against the MagicSteps interface, so it can be driven by any implementation. ensureMagic
 * supplies the live steps that read stats, drink doses, activate a heart or apply a boost, and
 * throttle status messages. The loop ends with an exception when base is short and no boost is
 * available, or after 65 seconds.
 */
package solritec.core;

/** Live Magic preflight that preserves the loaded raid setup. */
final class CoxMagic {
    static int lowerOf(final int current, final int base) {
        return Math.min(current, base);
    }

    static void raiseMagic(final MagicSteps steps, final int required) throws Exception {
        final long deadline = steps.time() + 65_000L;
        while (true) {
            steps.checkpoint();
            final int current = steps.current();
            final int base = steps.maximum();
            if (current >= required) {
                return;
            }
            // When base is below the requirement only a boost can close the gap, so without one
            // the loop gives up at once instead of waiting.
            if (base < required && !steps.boostAvailable()) {
                throw new CoxFailures.CoxStopException("CoX needs current Magic " + required
                        + " for this spell (current " + current + ", base " + base + ")."
                        + " Save an Enchanted heart or a suitable magic boost; the loadout was not reloaded.");
            }
            // The 65-second deadline is measured from entry and checked on each pass after the
            // availability test.
            if (steps.time() >= deadline) {
                throw new CoxFailures.CoxStopException("CoX current Magic did not reach " + required
                        + " after waiting for the saved boost/cooldown (current " + current + ", base "
                        + base + "). Check the boost; automatic loadout reloads were stopped.");
            }
            // Example: required 94, base 99, current 80 gives lowerOf 94, so it restores; with
            // base 90, current 88 restores to base, while current 90 boosts.
            if (current < lowerOf(base, required)) {
                steps.restore();
            } else {
                steps.boost();
            }
            // Pausing only when still short lets a successful restore or boost return on the next
            // pass without delay.
            if (steps.current() < required) {
                steps.pause();
            }
        }
    }

    static void ensureMagic(final long runId, final int required) throws Exception {
        raiseMagic(new MagicSteps() {
            // Starts at zero, so the first pause always posts a status.
            private long lastStatusMillis;

            @Override public void checkpoint() throws Exception { ThievingAgent.checkRunning(runId); }
            @Override public long time() { return ThievingAgent.nowMillis(); }
            @Override public int current() throws Exception {
                return SpawnActions.currentStat(6);
            }
            @Override public int maximum() throws Exception {
                return SpawnActions.statValue(6);
            }
            @Override public boolean boostAvailable() throws Exception {
                // True when the heart is required, or when the heart is lacking and a potion
                // matching "magic" is found in items(3214).
                return CoxRecoveryKit.requiresEnchantedHeart()
                        || (CoxRecoveryKit.lacksEnchantedHeart()
                        && BoostPolicy.findPotion(
                        SpawnActions.items(3214), "magic") != null);
            }
            @Override public void restore() throws Exception {
                // Current Magic is captured before drinking so the wait below can require an
                // actual increase.
                final int before = current();
                final SpawnActions.InventoryItem dose =
                        CoxPotions.findRestoreDose(SpawnActions.items(3214));
                if (dose == null) {
                    throw new ThievingAgent.RunStopException(
                            "CoX needs a restore for its drained Magic before casting.");
                }
                CoxPotions.drinkDoseSimply(runId, dose);
                ThievingAgent.waitUntil(runId, () -> current() > before,
                        3_500L, "The Magic restore effect was not acknowledged.");
            }
            @Override public void boost() throws Exception {
                BankHelper.closeBankPrompt(runId);
                // The heart path runs inside SharedSafety.runInSafeScope; every other case goes
                // through CoxRoutine.applyMagicBoost with the required level.
                if (CoxRecoveryKit.requiresEnchantedHeart()) {
                    SharedSafety.runInSafeScope(() ->
                            CombatBoost.forPreset("cox").activateHeart(runId));
                } else {
                    CoxRoutine.applyMagicBoost(runId, required);
                }
            }

            @Override
            public void pause() throws Exception {
                // The status line is refreshed at most once per second while each pause still
                // lasts 100 ms.
                if (ThievingAgent.nowMillis() - lastStatusMillis >= 1_000L) {
                    lastStatusMillis = ThievingAgent.nowMillis();
                    ThievingAgent.setStatus("CoX: waiting for current Magic " + required
                            + " / boost cooldown; keeping the loaded kit ("
                            + current() + "/" + maximum() + ").");
                }
                ThievingAgent.pause2(runId, 100L);
            }
        }, required);
    }

    private CoxMagic() {
    }

    interface MagicSteps {
        void checkpoint() throws Exception;

        long time();

        int current() throws Exception;

        int maximum() throws Exception;

        boolean boostAvailable() throws Exception;

        void restore() throws Exception;

        void boost() throws Exception;

        void pause() throws Exception;
    }
}
