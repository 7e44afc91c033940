package solritec.core;

import java.awt.Point;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CoxRoomNavigator {
    static final class RoomEntryState {
        volatile boolean entered;
        LocalPlayer.Entity lastPosition;
    }

    // Recorded Passage tile for each room's exit.
    private static final Map<RaidRules.LootSource, Point> ROOM_EXITS = Map.of(
        RaidRules.LootSource.MUTTADILE, new Point(3311, 5276),
        RaidRules.LootSource.TEKTON, new Point(3352, 5328),
        RaidRules.LootSource.VESPULA, new Point(3354, 5264),
        RaidRules.LootSource.VANGUARDS, new Point(3265, 5327),
        RaidRules.LootSource.VASA, new Point(3356, 5295));

    // Walks to the end of a collision-checked route toward the room's recorded Passage.
    private static void approachExit(long runId, RaidRules.LootSource room) throws Exception {
        Point exit = ROOM_EXITS.get(room);
        Point[] target = new Point[1];
        GameThreadDispatcher.runOnGameThread(() -> {
        LocalPlayer.Entity local = LocalPlayer.snapshot();
        // The path is searched in coordinates relative to the scene base, then the last step is
        // converted back to world coordinates.
        List<Point> path = PathFinder.findPathWithin(WalkController.getCollisionMap(),
                new Point(local.tile.x - local.baseX, local.tile.y - local.baseY),
                new Point(exit.x - local.baseX, exit.y - local.baseY),
            tile -> CoxRoutine.isPathClear(local.tile, new Point(tile.x + local.baseX, tile.y + local.baseY), local.plane), 3);
        // With no route, the move is tolerated only within 3 tiles of the exit (distanceSq 9).
        if (path.isEmpty() && local.tile.distanceSq(exit) > 9) {
            throw new ThievingAgent.RunStopException("No collision-checked route to the recorded Passage was found.");
        }
        if (!path.isEmpty()) {
            Point next = path.get(path.size() - 1);
            target[0] = new Point(next.x + local.baseX, next.y + local.baseY);
        }
        });
        if (target[0] != null && !ThievingAgent.playerTile().equals(target[0])) {
            WalkController.walkToPrecise(runId, target[0]);
        }
        // Waits up to 8 s for arrival, whether or not a walk was issued.
        WalkController.waitForSettledArrival(runId, false, 0, 8_000);
    }

    interface RoomEntryHost {
        void checkpoint() throws Exception;

        boolean cleared() throws Exception;

        void approach() throws Exception;

        void enter(ThievingAgent.Action onAccepted) throws Exception;

        RaidRules.LootSource awaitNext() throws Exception;
    }

    static RaidRules.LootSource enterNextRoom(RoomEntryHost host, RaidRules.LootSource current) throws Exception {
        return enterRoomWith(new RoomEntryState(), host, current);
    }

    /**
     * state.entered survives across calls. After a dispatch was accepted, a retry skips the clear
     * check and the click and only waits for arrival.
     */
    static RaidRules.LootSource enterRoomWith(RoomEntryState state, RoomEntryHost host, RaidRules.LootSource current) throws Exception {
        if (!ROOM_EXITS.containsKey(current)) {
            throw new ThievingAgent.RunStopException("This CoX room has no recorded exit.");
        }
        host.checkpoint();
        if (!state.entered) {
            if (!host.cleared()) {
                throw new ThievingAgent.RunStopException("The room's kill receipts are incomplete; its Passage was not clicked.");
            }
            host.approach();
            host.checkpoint();
            // Clearance is checked again after walking, so an actor reappearing during the
            // approach prevents the click.
            if (!host.cleared()) {
                throw new ThievingAgent.RunStopException("A room actor returned before Passage entry.");
            }
            // entered is set only by the acceptance callback. A click that is not acknowledged
            // stops the run.
            host.enter(() -> state.entered = true);
            if (!state.entered) {
                throw new ThievingAgent.RunStopException("The native Passage dispatch was not acknowledged.");
            }
        }
        RaidRules.LootSource next = host.awaitNext();
        host.checkpoint();
        // Arrival must name a room other than the one just left.
        if (next == null || next == RaidRules.LootSource.UNKNOWN || next == current) {
            throw new ThievingAgent.RunStopException("A different CoX room was not confirmed after Passage entry.");
        }
        return next;
    }

    // A room is identified only when every loaded entity maps to the same one.
    static RaidRules.LootSource detectRoom(List<SpawnActions.NearbyEntity> loot) {
        // An empty list leaves the set empty and yields UNKNOWN.
        Set<RaidRules.LootSource> rooms = new HashSet<>();
        for (SpawnActions.NearbyEntity item : loot) {
            rooms.add(RaidRules.lootSourceOf(item.id));
        }
        return rooms.size() == 1 ? rooms.iterator().next() : RaidRules.LootSource.UNKNOWN;
    }

    static RaidRules.LootSource transitionRoom(long runId, RaidRules.LootSource current,
                                  ThievingAgent.BooleanCheck roomCleared, RoomEntryState state) throws Exception {
        Point exit = ROOM_EXITS.get(current);
        if (exit == null) {
            throw new ThievingAgent.RunStopException("No recorded CoX exit for this encounter.");
        }
        ThievingAgent.checkRunning(runId);
        // Once the Passage was entered, the clear check is skipped so a retry can finish the
        // arrival wait.
        if (!state.entered && !roomCleared.get()) {
            throw new ThievingAgent.RunStopException("The previous room's kill receipts are incomplete.");
        }
        // The Olm gate and the supply room take precedence over the recorded Passage.
        if (OlmEntryGate.present()) {
            return OlmEntryGate.enterOlm(runId);
        }
        if (CoxSupplyRoom.present()) {
            return CoxSupplyRoom.enterSupplyRoom(runId);
        }
        // The departure position is recorded once per state, so retries compare against the
        // original spot, not a mid-transition one.
        if (state.lastPosition == null) {
            state.lastPosition = LocalPlayer.snapshot();
        }
        LocalPlayer.Entity departure = state.lastPosition;
        return enterRoomWith(state, new RoomEntryHost() {
            @Override
            public void checkpoint() throws Exception {
                ThievingAgent.checkRunning(runId);
                LocalPlayer.Entity current = LocalPlayer.snapshot();
                // Any position at home or off plane 0 aborts entry.
                if (current.home() || current.plane != 0) {
                    throw new ThievingAgent.RunStopException("The raid position changed during room entry.");
                }
            }

            @Override
            public boolean cleared() throws Exception {
                return roomCleared.get();
            }

            @Override
            public void approach() throws Exception {
                approachExit(runId, current);
            }

            @Override
            public void enter(ThievingAgent.Action onAccepted) throws Exception {
                SceneTargets.Target passage = SceneTargets.findTargets(name -> SlayerTasks.normalize(name).equals("passage")).stream()
                        .filter(target -> target.kind == 29789 && target.worldTile.equals(exit)).findFirst()
                        .orElseThrow(() -> new ThievingAgent.RunStopException("The recorded room Passage is not loaded."));
                if (!SceneTargets.interactWith(runId, passage, "Enter", onAccepted)) {
                    throw new ThievingAgent.RunStopException("The recorded Passage Enter action was not found.");
                }
            }

            @Override
            public RaidRules.LootSource awaitNext() throws Exception {
                RaidRules.LootSource[] next = {RaidRules.LootSource.UNKNOWN};
                boolean[] supplyReached = {false};
                try {
                    ThievingAgent.waitUntil(runId, () -> {
                        LocalPlayer.Entity now = LocalPlayer.snapshot();
                        // Arrival requires a loaded position that is not home and differs from the
                        // departure.
                        if (!now.isLoaded() || now.home() || departure.samePosition(now)) {
                            return false;
                        }
                        next[0] = detectRoom(SpawnActions.findNearbyUnbounded(RaidRules.ALL_LOOT_IDS));
                        supplyReached[0] = CoxSupplyRoom.present();
                        return supplyReached[0] || next[0] != RaidRules.LootSource.UNKNOWN && next[0] != current;
                    }, 12_000, "The next CoX room did not provide a physical arrival and loaded encounter receipt.");
                } finally {
                    // The evidence snapshot is also written when the wait times out, but only for
                    // the current run. A snapshot failure is logged, never thrown.
                    if (ThievingAgent.isRunCurrent(runId)) {
                        try {
                            Path evidence = CoxSnapshot.writeSnapshot();
                            ThievingAgent.log("CoX Passage arrival evidence: " + LocalPlayer.snapshot().describe()
                                    + " / " + next[0] + " / " + evidence.getFileName());
                        } catch (Exception failure) {
                            ThievingAgent.log("CoX Passage snapshot unavailable: " + ThievingAgent.describeError(failure));
                        }
                    }
                }
                // Reaching the supply room hands over to its own entry, which decides the returned
                // room.
                if (supplyReached[0]) {
                    next[0] = CoxSupplyRoom.enterSupplyRoom(runId);
                }
                ThievingAgent.log("CoX room transition confirmed: " + current + " -> " + next[0]);
                return next[0];
            }
        }, current);
    }

    private CoxRoomNavigator() {
    }
}
