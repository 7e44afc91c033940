/*
 * Starts a private ToB raid from home through a fixed series of steps. It walks near tile
 * (3084,3491), talks to the Librarian to open the raid menu (32297 or 32300), and creates a
 * private party. TobPartySetup then sets difficulty and afflictions through a PartyController
 * backed by CoxPartyEntry. The code then marks the player ready, answers the confirmation with
 * Yes, and waits for arrival. RaidState keeps whether Yes was sent across calls, so a repeat call
 * only waits for arrival. verifyParty runs before Ready and before Yes, so a changed party stops
 * with RaidStartException.
 */
package solritec.core;

import java.awt.Point;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Starts a private ToB raid at the Librarian and verifies arrival before continuing. */
final class TobRaidStarter {
    static void startRaid(long runId, TobLoadoutSettings.SavedLoadout loadout,
                          RaidState state) throws Exception {
        // yesSent is set by the callback given to the Yes interaction. Once it is set, later calls
        // skip every menu and never send Ready or Yes again.
        if (state.yesSent) {
            awaitPrivateArrival(runId, state);
            return;
        }
        if (!SharedSafety.isHomeArrived()) {
            throw new RaidStartException("Start ToB at home. The raid has not been queued.");
        }
        // When either raid menu is already open, the walk and Talk-to are skipped. Otherwise the
        // bank prompt is closed and the walk has 20 seconds to get within 2 tiles of the spot.
        if (BankHelper.getPrimaryId() != 32300 && BankHelper.getPrimaryId() != 32297) {
            BankHelper.closeBankPrompt(runId);
        long deadline = ThievingAgent.nowMillis() + 20000L;
        Point stall = new Point(3084, 3491);
        // This is straight-line distance. For example, standing at (3085,3492) gives about 1.41
        // and ends the walk.
        while (ThievingAgent.playerTile().distance(stall) > 2.0) {
            ThievingAgent.checkRunning(runId);
            if (ThievingAgent.nowMillis() > deadline) {
                throw new ThievingAgent.RunStopException("ToB Librarian approach timed out.");
            }
            WalkController.walkToPrecise(runId, stall);
        }
            // The Librarian is the first nearby object with id 2165 whose normalized name is
            // "librarian". If none is found, the run stops before any click.
            if (!SpawnActions.tryAction(runId,
                    SpawnActions.findNearbyUnbounded(Set.of(2165)).stream()
                    .filter(d -> SlayerTasks.normalize(d.name).equals("librarian"))
                    .findFirst().orElseThrow(() -> new ThievingAgent.RunStopException("Home Librarian not loaded.")),
                            "Talk-to")) {
                throw new ThievingAgent.RunStopException("Librarian Talk-to did not dispatch.");
            }
            ThievingAgent.waitUntil(runId, () -> BankHelper.getPrimaryId() == 32297
                    || BankHelper.getPrimaryId() == 32300, 6000L,
                    "The raid menu did not open.");
        }
        // 32297 is the menu shown before a party exists. Selecting 32577 there must lead to 32300
        // within 5 seconds.
        if (BankHelper.getPrimaryId() == 32297) {
            if (!BankHelper.clickItem(runId, 32297, 32577,
                    a -> SlayerTasks.normalize(a).equals("select"))) {
                throw new RaidStartException("Create Private is unavailable.");
            }
            ThievingAgent.waitUntil(runId, () -> BankHelper.getPrimaryId() == 32300, 5000,
                    "Private ToB party not confirmed.");
        }
        // The last listed entry that matches is used.
        List<?> difficulties = (List<?>) ThievingAgent.invokeGetter(ThievingAgent.getWidget(32429), "i");
        // The value stays -1 when no header matches, and it is passed to setupParty unchanged.
        int tobLayer = -1;
        for (int i = 0; i < difficulties.size(); i++) {
            if (RoomRules.isTobHeader(
                    String.valueOf(ThievingAgent.invokeGetter(difficulties.get(i), "a")))) {
                tobLayer = i;
            }
        }
        TobPartySetup.setupParty(new CoxPartyEntry.PartyController() {
                    @Override public void checkpoint() throws Exception { ThievingAgent.checkRunning(runId); }
                    @Override public CoxPartyEntry.PartyState state() throws Exception {
                        return CoxPartyEntry.readState();
                    }
                    @Override public void select(int option, int option2) throws Exception {
                        CoxPartyEntry.selectDropdown(runId, option, option2);
                    }
                    // ToB only removes afflictions. A request to buy one is treated as impossible,
                    // and removal uses the action that starts with "remove affliction" on 32459.
                    @Override public void affliction(boolean buy) throws Exception {
                        if (buy) {
                            throw new AssertionError("ToB never buys/adds afflictions");
                        }
                        if (!BankHelper.clickItem(runId, 32300,
                                32459,
                                a -> SlayerTasks.normalize(a).startsWith("remove affliction"))) {
                            throw new RaidStartException(
                                    "The ToB affliction removal action is unavailable.");
                        }
                    }
                    // Polls the party state every 100 ms for up to 5 seconds and returns false on
                    // timeout instead of throwing. It still stops the run through checkRunning on
                    // each poll.
                    @Override public boolean await(Predicate<CoxPartyEntry.PartyState> test)
                            throws Exception {
                        long end = ThievingAgent.nowMillis() + 5000;
                        while (ThievingAgent.nowMillis() < end) {
                            ThievingAgent.checkRunning(runId);
                            if (test.test(state())) {
                                return true;
                            }
                            ThievingAgent.pause2(runId, 100);
                        }
                        return false;
                    }
                }, loadout.selectedDifficulty, tobLayer);
        verifyParty(loadout);
        // 14170 is the confirmation interface, and when it is already open the Ready step is
        // skipped. The label is checked first, so a label other than "ready" stops the run without
        // clicking anything.
        if (BankHelper.getOpenId() != 14170) {
            if (!SlayerTasks.normalize(CoxPartyEntry.readState().ready).equals("ready")) {
                throw new RaidStartException("ToB Ready is unavailable; no status was toggled.");
            }
            if (!BankHelper.clickItem(runId, 32300, 32419,
                    a -> SlayerTasks.normalize(a).equals("mark yourself as ready for the raid!"))) {
                throw new ThievingAgent.RunStopException("ToB Ready action unavailable.");
            }
            ThievingAgent.waitUntil(runId, () -> BankHelper.getOpenId() == 14170, 5000,
                    "ToB confirmation not opened.");
        }
        verifyParty(loadout);
        // The question text at 14182 must be a raid start question before Yes is sent.
        if (!RaidStart.isRaidStartQuestion(BankHelper.getItemName(14182))) {
            throw new RaidStartException("Unexpected raid confirmation; no Yes sent.");
        }
        // The position is captured before Yes, so arrival is measured from where the player stood
        // at the Librarian.
        state.expectedPosition = LocalPlayer.snapshot();
        if (!BankHelper.tryInteractWhere(runId, 14170, 14175,
                a -> SlayerTasks.normalize(a).equals("yes"),
                a -> SlayerTasks.normalize(a).equals("confirm"),
                () -> state.yesSent = true)) {
            throw new ThievingAgent.RunStopException("ToB Yes action unavailable.");
        }
        awaitPrivateArrival(runId, state);
    }

    /**
     * Requires the header to match the saved difficulty, the members text to pass RaidRules, and
     * the affliction count to be exactly 0.
     */
    private static void verifyParty(TobLoadoutSettings.SavedLoadout ls) throws Exception {
        CoxPartyEntry.PartyState current = CoxPartyEntry.readState();
        if (!RoomRules.headerMatches(current.header, ls.selectedDifficulty)
                || !RaidRules.isTrialMembersText(current.members)
                || current.afflictions != 0) {
            throw new RaidStartException("ToB party changed before Ready/Yes: " + current.describe());
        }
    }

    /** Requires observable movement away from the Librarian with no interface open. */
    private static void awaitPrivateArrival(long runId, RaidState state) throws Exception {
        // Arrival needs a loaded player away from home who is either in another region or more
        // than 30 tiles from the captured position. Both interfaces must also be closed, all
        // within 20 seconds. Moving 31 tiles inside the same region counts as arrival.
        ThievingAgent.waitUntil(runId, () -> {
            LocalPlayer.Entity me = LocalPlayer.current();
            return me.isLoaded() && !me.home()
                    && state.expectedPosition != null
                    && (!state.expectedPosition.sameRegion(me)
                    || state.expectedPosition.tile.distance(me.tile) > 30)
                    && BankHelper.getPrimaryId() == -1 && BankHelper.getOpenId() == -1;
        }, 20_000L, "ToB start was sent, but physical raid arrival was not confirmed; no duplicate Ready sent.");
        // Only after the movement settles is the raid marked active and the scene cache and room
        // router reset.
        WalkController.waitForSettledArrival(runId, false, 0L, 8000L);
        TheatreRaid.raidActive = true;
        TobSceneCache.reset();
        RoomRouter.reset();
        ThievingAgent.log("ToB private raid arrival: " + LocalPlayer.snapshot().describe());
    }

    static final class RaidState {
        boolean yesSent;
        LocalPlayer.Entity expectedPosition;
    }

    static final class RaidStartException extends ThievingAgent.RunStopException {
        private static final long serialVersionUID = 1L;
        RaidStartException(String message) {
            super(message);
        }
    }

    private TobRaidStarter() {
    }
}
