package solritec.core;

final class BarrowsChestLooter {
    enum LootResult { LOOTED, INCOMPLETE }

    interface LootActions {
        void checkpoint() throws Exception;
        long time();
        BarrowsHelper.Brother actor() throws Exception;
        void fight(BarrowsHelper.Brother actor) throws Exception;
        boolean received() throws Exception;
        boolean incomplete() throws Exception;
        String action() throws Exception;
        String click() throws Exception;
        void pause() throws Exception;
    }

    static final class LootState {
        long sentAt;
        String pendingAction;
        int clicks;
    }

    static LootResult runBarrowsLoot(LootActions actions) throws Exception {
        return runBarrowsLoot(actions, new LootState());
    }

    static LootResult runBarrowsLoot(LootActions actions, LootState state)
            throws Exception {
        while (true) {
            actions.checkpoint();
            BarrowsHelper.Brother actor = actions.actor();
            if (actor != null) {
                actions.fight(actor);
                if (actions.actor() != null) {
                    throw new ThievingAgent.RunStopException("A Barrows brother is still present after combat; no loot or routine teleport will be sent.");
                }
                state.pendingAction = null;
                continue;
            }
            if (actions.received()) {
                return LootResult.LOOTED;
            }
            if (actions.incomplete()) {
                return LootResult.INCOMPLETE;
            }
            if (state.pendingAction == null) {
                if (state.clicks >= 4) {
                    throw new ThievingAgent.RunStopException("Barrows chest interactions did not produce a confirmed reward.");
                }
                state.pendingAction = actions.click();
                state.sentAt = actions.time();
                state.clicks++;
            } else {
                if (state.pendingAction.equalsIgnoreCase("Open")
                        && actions.time() - state.sentAt >= 1_500L
                        && "Search".equalsIgnoreCase(actions.action())) {
                    // The opened chest now offers Search; click again.
                    state.pendingAction = null;
                    continue;
                }
                if (actions.time() - state.sentAt >= 15_000L) {
                    throw new ThievingAgent.RunStopException("No Barrows brother, chest reward or server rejection arrived after "
                            + state.pendingAction + ".");
                }
            }
            actions.pause();
        }
    }

    interface BrotherEncounter {
        boolean defeated() throws Exception;
        boolean present() throws Exception;
        void summon() throws Exception;
        void fight() throws Exception;
        void loot() throws Exception;
    }

    /**
     * Defeat is rechecked after every step. The chest is looted only once death is confirmed;
     * otherwise it throws without looting.
     */
    static void lootChest(BrotherEncounter encounter) throws Exception {
        if (!encounter.defeated()) {
            if (!encounter.present()) encounter.summon();
            if (!encounter.defeated()) encounter.fight();
        }
        if (!encounter.defeated()) {
            throw new ThievingAgent.RunStopException("The last Barrows brother's death was not confirmed. The chest will not be looted.");
        }
        encounter.loot();
    }

    private BarrowsChestLooter() {}
}
