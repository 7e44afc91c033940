/*
 * Recognizes a fixed supply room by player position and two scene objects, walks to its passage,
 * enters it and waits for the next encounter, returning which loot source that encounter is.
 * runSupplyRoom orders the steps: confirm the room, approach, confirm again, enter, then await the
 * encounter. enterSupplyRoom supplies live steps built around a player snapshot taken at the
 * start, and each of its checkpoints stops the run if the player is home. Awaiting needs a settled
 * arrival outside the room plus a detected room or the Olm entry gate, and an evidence snapshot is
 * attempted whether that succeeds or fails.
 */
package solritec.core;

import java.awt.Point;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/** Exact recorded supply-room midpoint transition before any encounter. */
final class CoxSupplyRoom {
    static final Point SUPPLY_PASSAGE_POINT = new Point(3311, 5471);
    static final Point GOURD_TREE_POINT = new Point(3304, 5450);

    static boolean isInSupplyRoom(final Point position, final int plane) {
        // Bounds are inclusive and only plane 0 counts, so the passage tile (3311, 5471) lies
        // inside.
        return plane == 0 && position.x >= 3298
                && position.x <= 3325
                && position.y >= 5440
                && position.y <= 5475;
    }

    static boolean isSupplyPassage(final SceneTargets.Target target) {
        // Kind, exact tile, normalized name and an "Enter" option must all match; null options
        // fail the test.
        return target.kind == 29789
                && target.worldTile.equals(SUPPLY_PASSAGE_POINT)
                && SlayerTasks.normalize(target.name).equals("passage")
                && target.options != null
                && Arrays.asList(target.options).contains("Enter");
    }

    static boolean supplyRoomReady(final Point position, final int plane,
            final List<SceneTargets.Target> targets) {
        // Ready means inside the bounds with both the exact passage and the gourd tree at its
        // recorded tile in the given targets.
        return isInSupplyRoom(position, plane)
                && targets.stream().anyMatch(CoxSupplyRoom::isSupplyPassage)
                && targets.stream().anyMatch(target -> target.kind == 29772
                && target.worldTile.equals(GOURD_TREE_POINT)
                && SlayerTasks.normalize(target.name).equals("gourd tree"));
    }

    static boolean present() throws Exception {
        try {
            final LocalPlayer.Entity snapshot = LocalPlayer.snapshot();
            // Scene lookup is narrowed to the two names the readiness test needs; a StateException
            // from the snapshot reports absence instead of failing.
            return isInSupplyRoom(snapshot.tile, snapshot.plane)
                    && supplyRoomReady(snapshot.tile, snapshot.plane, SceneTargets.findTargets(text -> {
                        final String name = SlayerTasks.normalize(text);
                        return name.equals("passage") || name.equals("gourd tree");
                    }));
        } catch (final LocalPlayer.StateException ignored) {
            return false;
        }
    }

    static RaidRules.LootSource runSupplyRoom(final SupplyRoomSteps steps) throws Exception {
        steps.checkpoint();
        if (!steps.camp()) {
            throw new ThievingAgent.RunStopException("The recorded CoX supply room was not confirmed.");
        }
        steps.approach();
        steps.checkpoint();
        // The room is confirmed again after walking because the approach may have moved the player
        // or changed the scene.
        if (!steps.camp()) {
            throw new ThievingAgent.RunStopException("The supply-room signature changed before Passage entry.");
        }
        steps.enter();
        final RaidRules.LootSource source = steps.awaitEncounter();
        steps.checkpoint();
        // A null or UNKNOWN source stops the run, so callers only ever receive a concrete
        // encounter.
        if (source == null || source == RaidRules.LootSource.UNKNOWN) {
            throw new ThievingAgent.RunStopException("No encounter was confirmed after the supply Passage.");
        }
        return source;
    }

    static RaidRules.LootSource enterSupplyRoom(final long runId) throws Exception {
        // Captured before any step runs so awaitEncounter can reject an arrival at the starting
        // spot.
        final LocalPlayer.Entity startSnapshot = LocalPlayer.snapshot();
        return runSupplyRoom(new SupplyRoomSteps() {
            @Override
            public void checkpoint() throws Exception {
                ThievingAgent.checkRunning(runId);
                if (LocalPlayer.snapshot().home()) {
                    throw new ThievingAgent.RunStopException("The supply-room transition returned home.");
                }
            }

            @Override
            public boolean camp() throws Exception {
                return present();
            }

            @Override
            public void approach() throws Exception {
                // Movement is left to settle first, using a 600 ms value and a 7-second limit.
                WalkController.waitForSettledArrival(runId, false, 600L, 7000L);
                final Point[] route = new Point[1];
                GameThreadDispatcher.runOnGameThread(() -> {
                    final LocalPlayer.Entity current = LocalPlayer.snapshot();
                    if (!isInSupplyRoom(current.tile, current.plane)) {
                        throw new ThievingAgent.RunStopException("The player left the recorded supply room.");
                    }
                    // The search runs in local coordinates, world minus base, e.g. tile (3305,
                    // 5460) with base (3264, 5440) becomes (41, 20), and only tiles inside the
                    // room are allowed.
                    final List<Point> path = PathFinder.findPathWithin(
                            WalkController.getCollisionMap(),
                            new Point(current.tile.x - current.baseX,
                                    current.tile.y - current.baseY),
                            new Point(SUPPLY_PASSAGE_POINT.x - current.baseX,
                                    SUPPLY_PASSAGE_POINT.y - current.baseY),
                            point -> isInSupplyRoom(new Point(point.x + current.baseX, point.y + current.baseY),
                                    current.plane),
                            3);
                    // No path is tolerated only within a squared distance of 9, so an offset of
                    // (3, 0) passes while (2, 3), at 13, stops the run.
                    if (path.isEmpty()
                            && current.tile.distanceSq(SUPPLY_PASSAGE_POINT) > 9.0) {
                        throw new ThievingAgent.RunStopException(
                                "No collision-checked supply-room Passage route was found.");
                    }
                    if (!path.isEmpty()) {
                        final Point destination = path.get(path.size() - 1);
                        route[0] = new Point(destination.x + current.baseX,
                                destination.y + current.baseY);
                    }
                });
                // Walks only when the path's last tile differs from the current tile, then waits
                // up to 12 seconds for a settled arrival.
                if (route[0] != null && !route[0].equals(ThievingAgent.playerTile())) {
                    WalkController.walkToPrecise(runId, route[0]);
                }
                WalkController.waitForSettledArrival(runId, false, 0L, 12000L);
            }

            @Override
            public void enter() throws Exception {
                // The passage is looked up again at entry time so a stale target is never used.
                final SceneTargets.Target passage = SceneTargets.findTargets(text ->
                        SlayerTasks.normalize(text).equals("passage")).stream()
                        .filter(CoxSupplyRoom::isSupplyPassage)
                        .findFirst()
                        .orElseThrow(() -> new ThievingAgent.RunStopException(
                                "The recorded supply Passage disappeared."));
                if (!SceneTargets.tryInteract(runId, passage, "Enter")) {
                    throw new ThievingAgent.RunStopException("The supply Passage Enter action was not confirmed.");
                }
                ThievingAgent.log("CoX supply Passage entered at" + SUPPLY_PASSAGE_POINT.x
                        + "," + SUPPLY_PASSAGE_POINT.y + "; waiting for the next encounter.");
            }

            @Override
            public RaidRules.LootSource awaitEncounter() throws Exception {
                // Arrays carry the detected room and Olm flag out of the wait lambda.
                final RaidRules.LootSource[] room = {RaidRules.LootSource.UNKNOWN};
                final boolean[] olm = {false};
                final LocalPlayer.ArrivalTracker arrival = new LocalPlayer.ArrivalTracker(
                        ThievingAgent.nowMillis(), 600L, 300L);
                try {
                    ThievingAgent.waitUntil(runId, () -> {
                        final LocalPlayer.Entity current = LocalPlayer.current();
                        // Arrival means loaded, not home, outside the supply room and away from
                        // the starting spot. Staying in the room never confirms.
                        final boolean physicalArrival = current.isLoaded()
                                && !current.home()
                                && !isInSupplyRoom(current.tile, current.plane)
                                && !startSnapshot.samePosition(current);
                        if (physicalArrival) {
                            // room[0] keeps the last detected value, so a later poll with no
                            // detection does not clear it to UNKNOWN.
                            room[0] = CoxRoomNavigator.detectRoom(SpawnActions.findNearbyUnbounded(
                                    RaidRules.ALL_LOOT_IDS));
                        }
                        olm[0] = physicalArrival && OlmEntryGate.present();
                        final boolean confirmed = physicalArrival
                                && (room[0] != RaidRules.LootSource.UNKNOWN || olm[0]);
                        // ArrivalTracker decides whether a confirmed arrival has held long enough
                        // to end the wait.
                        return arrival.isSettled(current, confirmed, ThievingAgent.nowMillis());
                    }, 15000L,
                            "The supply Passage did not provide a new physical arrival and encounter receipt.");
                } finally {
                    // Runs after success or timeout while the run is still current; a snapshot
                    // failure is only logged, so it never replaces the original outcome.
                    if (ThievingAgent.isRunCurrent(runId)) {
                        try {
                            final Path snapshot = CoxSnapshot.writeSnapshot();
                            ThievingAgent.log("CoX supply exit evidence: " + LocalPlayer.snapshot().describe()
                                    + " / " + room[0] + " / " + snapshot.getFileName());
                        } catch (final Exception e) {
                            ThievingAgent.log("CoX supply exit snapshot unavailable: "
                                    + ThievingAgent.describeError(e));
                        }
                    }
                }
                // The Olm gate takes precedence: when present, entry is delegated to
                // OlmEntryGate.enterOlm instead of returning the detected room.
                return olm[0] ? OlmEntryGate.enterOlm(runId) : room[0];
            }
        });
    }

    private CoxSupplyRoom() {
    }

    interface SupplyRoomSteps {
        void checkpoint() throws Exception;

        boolean camp() throws Exception;

        void approach() throws Exception;

        void enter() throws Exception;

        RaidRules.LootSource awaitEncounter() throws Exception;
    }
}
