/*
 * Prepares a solo Theatre of Blood party through a CoxPartyEntry.PartyController before Ready is
 * sent. setupParty checks for a solo party, selects the raid type and then the difficulty when the
 * header disagrees, and removes afflictions one at a time. Each change is followed by a wait for
 * the server to acknowledge it. verifyParty is the final gate: header, membership, and a zero
 * affliction count must all hold, or a RaidStartException stops the start.
 */
package solritec.core;

final class TobPartySetup {

    /**
     * This throws when any condition fails, and the message includes the party's own description.
     */
    static void verifyParty(
            CoxPartyEntry.PartyState state, RaidRules.AfflictionTier difficulty)
            throws TobRaidStarter.RaidStartException {
        if (!RoomRules.headerMatches(state.header, difficulty)
                || !RaidRules.isTrialMembersText(state.members)
                || state.afflictions != 0) {
            throw new TobRaidStarter.RaidStartException(
                    "ToB party changed before Ready/Yes: " + state.describe());
        }
    }

    static void setupParty(
            CoxPartyEntry.PartyController controller,
            RaidRules.AfflictionTier difficulty,
            int raidKindIndex)
            throws Exception {
        // Checkpoints are called before each fresh state read throughout.
        controller.checkpoint();
        CoxPartyEntry.PartyState party = controller.state();
        if (!RaidRules.isTrialMembersText(party.members)) {
            throw new TobRaidStarter.RaidStartException(
                    "ToB requires a private solo party. No group members were removed.");
        }
        // The raid type is changed only when the header is not already ToB; a negative
        // raidKindIndex means no dropdown entry was found.
        if (!RoomRules.isTobHeader(party.header)) {
            if (raidKindIndex < 0) {
                throw new TobRaidStarter.RaidStartException(
                        "The raid dropdown has no Theatre of Blood entry.");
            }
            controller.select(
                    32429,
                    raidKindIndex);
            if (!controller.await(state -> RoomRules.isTobHeader(state.header))) {
                throw new TobRaidStarter.RaidStartException(
                        "The server did not acknowledge Theatre of Blood.");
            }
        }
        controller.checkpoint();
        // The difficulty is selected by the enum's ordinal, so the order of the dropdown entries
        // must match RaidRules.AfflictionTier.
        if (!RoomRules.headerMatches(controller.state().header, difficulty)) {
            controller.select(
                    32430,
                    difficulty.ordinal());
            if (!controller.await(state -> RoomRules.headerMatches(state.header, difficulty))) {
                throw new TobRaidStarter.RaidStartException(
                        "The server did not accept ToB " + difficulty.label
                                + ". Check its raid-count requirement. Observed: "
                                + controller.state().header);
            }
        }
        // Up to 5 removals are made, each awaiting the count to drop by exactly one. For example,
        // 3 afflictions go to 2, then 1, then 0, and the fourth pass breaks; 5 afflictions run all
        // five passes, and verifyParty confirms zero.
        for (int ready = 0; ready < 5; ready++) {
            controller.checkpoint();
            CoxPartyEntry.PartyState state = controller.state();
            // Membership is rechecked on every pass so a player who joins mid-setup stops the
            // start before Ready.
            if (!RaidRules.isTrialMembersText(state.members)) {
                throw new TobRaidStarter.RaidStartException(
                        "A player joined the ToB party; no Ready sent.");
            }
            if (state.afflictions == 0) {
                break;
            }
            if (state.afflictions < 0 || state.afflictions > 5) {
                throw new TobRaidStarter.RaidStartException("ToB affliction count is unreadable.");
            }
            int target = state.afflictions - 1;
            controller.affliction(false);
            if (!controller.await(changed -> changed.afflictions == target)) {
                throw new TobRaidStarter.RaidStartException(
                        "ToB affliction removal was not acknowledged.");
            }
        }
        // Final state read and full verification after all changes.
        controller.checkpoint();
        verifyParty(controller.state(), difficulty);
    }

    private TobPartySetup() {
    }
}
