/*
 * Starts a private solo raid from home, enters the lobby and then the first room. runRaidStart
 * fixes the order: affliction check, open and configure the party, verify the party, press Ready
 * if the confirmation is not already up, verify the exact question, send Yes, and await the lobby.
 * runPartyRaid supplies StartSteps that act on the live client through widget ids and the home
 * Librarian. The caller's StartState records when Yes or the lobby Passage has been sent, so a
 * repeated call waits instead of acting twice.
 */
package solritec.core;

import java.awt.Point;
import java.util.Set;

final class RaidStart {
    static final int PRIVATE_CREATE_STATE = 32297;
    static final int CONFIRM_WIDGET = 14170;
    static final int YES_WIDGET = 14175;
    static final int QUESTION_WIDGET = 14182;

    /**
     * Lobby is a fixed rectangle on plane 0 with inclusive bounds: x 3290..3355, y 5176..5220.
     */
    static boolean inLobbyRegion(int x, int y, int plane) {
        return plane == 0 && x >= 3290 && x <= 3355 && y >= 5176 && y <= 5220;
    }

    /**
     * Home means plane 0 together with either the rectangle x 3060..3110, y 3470..3515 or a tile
     * that CoxRoutine reports as protected.
     */
    static boolean isAtHome(Point point, int plane) {
        return plane == 0
                && (point.x>=3060 && point.x<=3110 && point.y>=3470 && point.y<=3515
                || CoxRoutine.isProtectedTile(point.x, point.y, plane));
    }

    static boolean isRaidStartQuestion(String text) {
        // The right single quote is turned into an ASCII apostrophe after normalizing, so both
        // apostrophe forms of "you're" match.
        return SlayerTasks.normalize(text).replace('’', '\'')
                .equals("are you sure you're ready to start the raid?");
    }

    static void startRaidParty(StartSteps steps,
                               RaidRules.AfflictionTier affliction, int prayerBook) throws Exception {
        // A fresh StartState means nothing is resumed from an earlier attempt.
        runRaidStart(steps, affliction, prayerBook, new StartState());
    }

    static void runRaidStart(StartSteps steps, RaidRules.AfflictionTier affliction,
                             int prayerBook, StartState state) throws Exception {
        // Once Yes has been sent, a retry only rechecks and waits for the lobby; the party is not
        // reopened and Yes is never sent twice.
        if (state.confirmDispatched) {
            steps.recheck();
            steps.awaitLobby();
            return;
        }
        // The affliction count is checked before any client action.
        RaidRules.checkAfflictionCount(affliction, prayerBook);
        steps.checkpoint();
        steps.open();
        steps.configure(affliction, prayerBook);
        steps.checkpoint();
        requireSoloParty(steps.state(), affliction, prayerBook);
        // Ready is pressed only when the confirmation is not already showing, and only if the
        // ready label normalizes to exactly "ready".
        if (!steps.confirmationOpen()) {
            if (!SlayerTasks.normalize(steps.state().ready).equals("ready")) {
                throw new ThievingAgent.RunStopException("CoX Ready is not available; no ready status was toggled.");
            }
            steps.ready();
            steps.awaitConfirmation();
        }
        steps.checkpoint();
        // Party state is read again after Ready, so a party that changed meanwhile stops the run
        // before Yes.
        requireSoloParty(steps.state(), affliction, prayerBook);
        if (!steps.confirmationOpen() || !isRaidStartQuestion(steps.question())) {
            throw new ThievingAgent.RunStopException("The raid start question changed; no confirmation was sent.");
        }
        // The flag marks the confirmation as sent, so a later call only waits for the lobby.
        steps.yes(() -> state.confirmDispatched = true);
        // The flag is set only by the callback given to yes. runPartyRaid hands that callback to
        // tryInteractWhere, and the default yes(Action) runs it after yes() returns. A yes that
        // returns without running it stops the run here.
        if (!state.confirmDispatched) {
            throw new ThievingAgent.RunStopException(
                    "The native raid confirmation was not dispatched; lobby entry remains unconfirmed.");
        }
        steps.awaitLobby();
    }

    /**
     * Stops the run unless the party state reports it is ready for this affliction tier and prayer
     * book.
     */
    private static void requireSoloParty(CoxPartyEntry.PartyState state,
                                         RaidRules.AfflictionTier affliction, int prayerBook)
            throws ThievingAgent.RunStopException {
        if (!state.isReady(affliction, prayerBook)) {
            throw new ThievingAgent.RunStopException(
                    "The solo CoX party changed before entry; no further start action was sent.");
        }
    }

    static void startPartyRaid(long clientId, RaidRules.AfflictionTier affliction,
                               int prayerBook) throws Exception {
        runPartyRaid(clientId, affliction, prayerBook, new StartState());
    }

    static void runPartyRaid(long clientId, RaidRules.AfflictionTier affliction,
                             int prayerBook, StartState state) throws Exception {
        // Each step below acts on the live client. Its checkpoint also demands that the player is
        // at home, so every checkpoint fails once the player has left home.
        runRaidStart(new StartSteps() {
            @Override public void checkpoint() throws Exception {
                ThievingAgent.checkRunning(clientId);
                if (!LocalPlayer.snapshot().home())
                    throw new ThievingAgent.RunStopException("CoX party entry requires home.");
            }
            @Override public void open() throws Exception {
                // When the open primary id is neither 32300 nor the private-create menu, the
                // player walks to within squared distance 1 of (3084, 3491). It then talks to a
                // nearby entity with id 2165 whose name normalizes to "librarian" and waits up to
                // 6000 ms for either id.
                if (BankHelper.getPrimaryId()!=32300&&BankHelper.getPrimaryId()!=PRIVATE_CREATE_STATE) {
                    BankHelper.closeBankPrompt(clientId);
                    walkTowardPoint(clientId, new Point(3084, 3491), 1);
                    SpawnActions.NearbyEntity librarian=SpawnActions.findNearbyUnbounded(Set.of(2165)).stream()
                            .filter(candidate->SlayerTasks.normalize(candidate.name).equals("librarian"))
                            .findFirst().orElseThrow(()->new ThievingAgent.RunStopException("The home Librarian was not loaded."));
                    if (!SpawnActions.tryAction(clientId, librarian, "Talk-to"))
                        throw new ThievingAgent.RunStopException("Talk-to Librarian was not confirmed.");
                    ThievingAgent.waitUntil(clientId, () -> BankHelper.getPrimaryId()==PRIVATE_CREATE_STATE||
                                    BankHelper.getPrimaryId()==32300, 6_000,
                            "The Librarian raid menu did not open.");
                }
                // The label must read "create (private)" before its "select" action is clicked,
                // and 32300 must become the primary id within 5000 ms.
                if (BankHelper.getPrimaryId()==PRIVATE_CREATE_STATE) {
                    if (!SlayerTasks.normalize(BankHelper.getItemName(32573)).equals("create (private)"))
                        throw new ThievingAgent.RunStopException("The private raid creation label changed.");
                    if (!BankHelper.clickItem(clientId, PRIVATE_CREATE_STATE, 32577,
                            s->SlayerTasks.normalize(s).equals("select")))
                        throw new ThievingAgent.RunStopException("Create Private did not provide its native action.");
                    ThievingAgent.waitUntil(clientId, () -> BankHelper.getPrimaryId()==32300, 5_000,
                            "Private party creation was not acknowledged.");
                }
            }
            @Override public void configure(RaidRules.AfflictionTier tier, int book)
                    throws Exception { CoxPartyEntry.enterRaid(clientId, tier, book); }
            @Override public CoxPartyEntry.PartyState state() throws Exception { return CoxPartyEntry.readState(); }
            @Override public boolean confirmationOpen() throws Exception { return BankHelper.getOpenId()==CONFIRM_WIDGET; }
            @Override public void ready() throws Exception {
                // Ready is clicked only through an action whose text normalizes to the exact ready
                // phrase, so a changed label stops the run.
                if (!BankHelper.clickItem(clientId, 32300, 32419,
                        s->SlayerTasks.normalize(s).equals("mark yourself as ready for the raid!")))
                    throw new ThievingAgent.RunStopException("The native Ready action was not confirmed.");
            }
            @Override public void awaitConfirmation() throws Exception {
                ThievingAgent.waitUntil(clientId, this::confirmationOpen, 5_000,
                        "The raid start confirmation did not open.");
            }
            @Override public String question() throws Exception { return BankHelper.getItemName(QUESTION_WIDGET); }
            @Override public void yes() throws Exception { yes(()->{}); }
            // The question and the Yes label are checked again right before the click. The
            // checkpoint action goes to tryInteractWhere together with predicates matching "yes"
            // and "confirm".
            @Override public void yes(ThievingAgent.Action checkpoint) throws Exception {
                if (!isRaidStartQuestion(question()) || !SlayerTasks.normalize(BankHelper.getItemName(YES_WIDGET))
                        .equals("yes")) throw new ThievingAgent.RunStopException(
                        "The raid confirmation changed before Yes.");
                if (!BankHelper.tryInteractWhere(clientId, CONFIRM_WIDGET, YES_WIDGET,
                        s->SlayerTasks.normalize(s).equals("yes"),
                        s->SlayerTasks.normalize(s).equals("confirm"), checkpoint))
                    throw new ThievingAgent.RunStopException("The raid Yes/Confirm action was not found.");
            }
            // Only the run check, because the default recheck would call checkpoint, whose home
            // test fails once Yes has taken the player away from home.
            @Override public void recheck() throws Exception { ThievingAgent.checkRunning(clientId); }
            @Override public void awaitLobby() throws Exception {
                // Arrival needs a loaded player inside the lobby rectangle with both primary and
                // open ids at -1 within 15000 ms, followed by a settled-arrival wait of up to 8000
                // ms.
                ThievingAgent.waitUntil(clientId, () -> {
                    LocalPlayer.Entity player=LocalPlayer.current();
                    return player.isLoaded()&&inLobbyRegion(player.tile.x,player.tile.y,player.plane)
                            &&BankHelper.getPrimaryId()==-1&&BankHelper.getOpenId()==-1;
                }, 15_000, "CoX lobby arrival was not confirmed.");
                WalkController.waitForSettledArrival(clientId,false,0,8_000);
                ThievingAgent.log("CoX private lobby confirmed: "+LocalPlayer.snapshot().describe());
            }
        }, affliction, prayerBook, state);
    }

    /**
     * Repeats a precise walk every 100 ms until the squared distance is at most tolerance and
     * fails after 20000 ms. If the run stops being current, it returns without throwing. Tolerance
     * 4 allows two tiles along one axis.
     */
    private static void walkTowardPoint(long clientId, Point target, int tolerance) throws Exception {
        long deadline=ThievingAgent.nowMillis()+20_000;
        while (ThievingAgent.isRunCurrent(clientId)
                && ThievingAgent.playerTile().distanceSq(target)>tolerance) {
            if (ThievingAgent.nowMillis()>=deadline)
                throw new ThievingAgent.RunStopException("The bounded CoX approach made no confirmed progress.");
            WalkController.walkToPrecise(clientId, target);
            ThievingAgent.pause2(clientId,100);
        }
    }

    static void enterFirstRoomDefault(long clientId) throws Exception {
        enterFirstRoom(clientId,new StartState());
    }

    static void enterFirstRoom(long clientId, StartState entryState) throws Exception {
        LocalPlayer.Entity player=LocalPlayer.snapshot();
        // First-room entry starts only from a player already inside the lobby rectangle.
        if (!inLobbyRegion(player.tile.x,player.tile.y,player.plane))
            throw new ThievingAgent.RunStopException("First-room entry requires the confirmed CoX lobby.");
        // The Passage is clicked only if it is not already recorded as entered; interactWith's
        // callback sets the flag, so a retry after a failed wait only waits again.
        if (!entryState.passageEntered) {
            BankHelper.closeBankPrompt(clientId);
            walkTowardPoint(clientId,new Point(3348,5196),4);
            // The target must be named "passage", have kind 29789 and stand exactly at (3352,
            // 5196), or the run stops.
            SceneTargets.Target passage=SceneTargets.findTargets(s->SlayerTasks.normalize(s).equals("passage"))
                    .stream()
                    .filter(target->target.kind==29789&&target.worldTile.equals(new Point(3352,5196)))
                    .findFirst().orElseThrow(()->new ThievingAgent.RunStopException(
                            "The recorded lobby Passage was not loaded."));
            if (!SceneTargets.interactWith(clientId,passage,"Enter",()->entryState.passageEntered=true))
                throw new ThievingAgent.RunStopException("The lobby Passage Enter action was not found.");
        }
        // The room is confirmed when a loaded player is neither at home nor in the lobby and any
        // entity from ALL_LOOT_IDS is nearby, within 10000 ms; a 600 ms pause follows.
        ThievingAgent.waitUntil(clientId, () -> {
            LocalPlayer.Entity current=LocalPlayer.current();
            return current.isLoaded()&&!current.home()&&!inLobbyRegion(current.tile.x,current.tile.y,current.plane)
                    &&!SpawnActions.findNearbyUnbounded(RaidRules.ALL_LOOT_IDS).isEmpty();
        }, 10_000, "The first CoX room was not confirmed.");
        ThievingAgent.pause2(clientId,600);
    }

    static void ensureHomeForTest(long clientId) throws Exception {
        // Returns at once when already home; otherwise it sends ::home in a recheck scope and
        // waits up to 15000 ms, then for a settled arrival.
        if (LocalPlayer.current().home()) return;
        SharedSafety.runInRecheckScope(() -> {
            SpawnActions.sendGameCommand(clientId, "::home");
            ThievingAgent.waitUntil(clientId, () -> LocalPlayer.current().isLoaded()&&LocalPlayer.current().home(),
                    15_000, "CoX test home arrival was not confirmed.");
            WalkController.waitForSettledArrival(clientId, true, 0, 8_000);
        });
    }

    private RaidStart() {}
    /**
     * Steps that runRaidStart calls in a fixed order. The default yes(Action) runs beforeSend only
     * after yes() returns without throwing, and the default recheck simply repeats checkpoint.
     */
    interface StartSteps {
        void checkpoint() throws Exception;
        void open() throws Exception;
        void configure(RaidRules.AfflictionTier affliction, int prayerBook) throws Exception;
        CoxPartyEntry.PartyState state() throws Exception;
        boolean confirmationOpen() throws Exception;
        void ready() throws Exception;
        void awaitConfirmation() throws Exception;
        String question() throws Exception;
        void yes() throws Exception;
        default void yes(ThievingAgent.Action beforeSend) throws Exception { yes(); beforeSend.run(); }
        default void recheck() throws Exception { checkpoint(); }
        void awaitLobby() throws Exception;
    }

    /**
     * State shared across calls of runRaidStart and enterFirstRoom; the fields are volatile, so a
     * flag set in a callback is visible to other threads.
     */
    static final class StartState {
        volatile boolean confirmDispatched;
        volatile boolean passageEntered;
    }
}
