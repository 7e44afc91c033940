package solritec.core;

// Applies the one-drink invariant to useful dose boosts. A boost on its own
// is not proof: the server may reject its use or consume one dose without
// raising the targeted stat.
final class PotionDrinker {
        interface PotionContext {
                void checkpoint() throws Exception;

                long time();

                int current(int stat) throws Exception;

                int maximum(int stat) throws Exception;

                SpawnActions.InventoryItem potion(String doseName) throws Exception;

                boolean carried(SpawnActions.InventoryItem potion) throws Exception;

                void drink(SpawnActions.InventoryItem potion) throws Exception;

                void pause(long milliseconds) throws Exception;
        }

        /**
         * Shared across calls on the same instance, so the 1,800 ms spacing also holds between
         * separate tryDrink calls.
         */
        private long nextDrinkTime;

        // Reports whether a dose was consumed and raised the stat.
        boolean tryDrink(PotionContext context, int stat,
                        String doseName) throws Exception {
                return tryDrink(context, stat, doseName, 0);
        }

        boolean tryDrink(PotionContext context, int stat,
                        String doseName, int minimum) throws Exception {
                context.checkpoint();
                // Skips drinking when the stat is already above its maximum and at least at
                // minimum. With minimum 0, only the maximum matters.
                if (context.current(stat) > context.maximum(stat)
                                && context.current(stat) >= minimum) {
                        return false;
                }

                // At most two doses are sent, and the second only when the server did not consume
                // the first.
                for (int attempt = 0; attempt < 2; attempt++) {
                        while (context.time() < nextDrinkTime) {
                                context.checkpoint();
                                // Waits in steps of at most 100 ms so that checkpoint can
                                // interrupt the wait.
                                context.pause(Math.min(100L, nextDrinkTime - context.time()));
                        }

                        context.checkpoint();
                        if (context.current(stat) > context.maximum(stat)
                                        && context.current(stat) >= minimum) {
                                return false;
                        }
                        SpawnActions.InventoryItem potion = context.potion(doseName);
                        if (potion == null) {
                                return false;
                        }

                        int before = context.current(stat);
                        context.drink(potion);

                        // Cooldown before the next drink attempt.
                        nextDrinkTime = context.time() + 1_800L;
                        long deadline = context.time() + 10_000L;
                        boolean consumed = false;
                        while (context.time() < deadline) {
                                context.checkpoint();
                                // Consumption is sticky: once the dose leaves the inventory, it
                                // stays counted even if the check is later re-run.
                                consumed |= !context.carried(potion);
                                if (consumed && context.current(stat) > before) {
                                        return true;
                                }
                                context.pause(100L);
                        }

                        // One last observation after the deadline before giving up.
                        context.checkpoint();
                        consumed |= !context.carried(potion);
                        if (consumed && context.current(stat) > before) {
                                return true;
                        }
                        // A consumed dose without a confirmed rise stops here without retrying.
                        // This keeps the one-drink rule.
                        if (consumed) {
                                throw new ThievingAgent.RunStopException("The " + doseName
                                                + " dose was consumed, but its boost was not confirmed; no extra dose was sent.");
                        }
                }

                throw new ThievingAgent.RunStopException("The server did not consume the "
                                + doseName + " dose after a bounded retry.");
        }
}
