package solritec.core;

/** Raid reward steps outside the coffer itself; the reward is confirmed only by the coffer delta. */
final class RaidRewards {
    private RaidRewards() {}

    /** Called once the Ancient chest Search was sent after Olm; tells the user what comes next. */
    static void chestSearched() {
        ThievingAgent.setStatus("CoX practice: Ancient chest searched; checking the coffer for the reward.");
    }
}
