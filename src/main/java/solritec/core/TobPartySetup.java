package solritec.core;

final class TobPartySetup {

    static void verifyParty(
            CoxPartyEntry.PartyState state, CharacterType.AfflictionTier difficulty)
            throws TaskControl.StepException {
        if (!TobHelper.headerMatches(state.header, difficulty)
                || !CharacterType.isTrialMembersText(state.members)
                || state.afflictions != 0) {
            throw new TaskControl.StepException(
                    "ToB party changed before Ready/Yes: " + state.describe());
        }
    }

    static void setupParty(
            CoxPartyEntry.PartyController controller,
            CharacterType.AfflictionTier difficulty,
            int raidKindIndex)
            throws Exception {
        controller.checkpoint();
        CoxPartyEntry.PartyState party = controller.state();
        if (!CharacterType.isTrialMembersText(party.members)) {
            throw new TaskControl.StepException(
                    "ToB requires a private solo party. No group members were removed.");
        }
        if (!TobHelper.isTobHeader(party.header)) {
            if (raidKindIndex < 0) {
                throw new TaskControl.StepException(
                        "The raid dropdown has no Theatre of Blood entry.");
            }
            controller.select(
                    32429,
                    raidKindIndex);
            if (!controller.await(state -> TobHelper.isTobHeader(state.header))) {
                throw new TaskControl.StepException(
                        "The server did not acknowledge Theatre of Blood.");
            }
        }
        controller.checkpoint();
        if (!TobHelper.headerMatches(controller.state().header, difficulty)) {
            controller.select(
                    32430,
                    difficulty.ordinal());
            if (!controller.await(state -> TobHelper.headerMatches(state.header, difficulty))) {
                throw new TaskControl.StepException(
                        "The server did not accept ToB " + difficulty.label
                                + ". Check its raid-count requirement. Observed: "
                                + controller.state().header);
            }
        }
        for (int ready = 0; ready < 5; ready++) {
            controller.checkpoint();
            CoxPartyEntry.PartyState state = controller.state();
            if (!CharacterType.isTrialMembersText(state.members)) {
                throw new TaskControl.StepException(
                        "A player joined the ToB party; no Ready sent.");
            }
            if (state.afflictions == 0) {
                break;
            }
            if (state.afflictions < 0 || state.afflictions > 5) {
                throw new TaskControl.StepException("ToB affliction count is unreadable.");
            }
            int target = state.afflictions - 1;
            controller.affliction(false);
            if (!controller.await(changed -> changed.afflictions == target)) {
                throw new TaskControl.StepException(
                        "ToB affliction removal was not acknowledged.");
            }
        }
        controller.checkpoint();
        verifyParty(controller.state(), difficulty);
    }

    private TobPartySetup() {
    }
}
