package solritec.core;

import java.awt.Point;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/** Walks to the Great Olm barrier, quick-passes it and waits for the Olm actors. */
final class OlmEntryGate {
    static final Point barrierPoint = new Point(3231, 5729);
    static final Point ropePoint = new Point(3232, 5718);

    static boolean inEntryRegion(Point position, int plane) {
        return plane == 0 && (position.x >> 6) == 50 && (position.y >> 6) == 89;
    }

    static boolean inCorridor(Point position, int plane) {
        return plane == 0 && position.x >= 3228 && position.x <= 3237 && position.y >= 5718 && position.y <= 5732;
    }

    static boolean isPastBarrier(Point position, int plane) {
        return inEntryRegion(position, plane) && position.y >= 5730;
    }

    // Matches the barrier by object id, position, name and its Quick-pass option.
    static boolean isBarrierObject(SceneTargets.Target target) {
        return target.kind == 29879 && target.worldTile.equals(barrierPoint)
                && SlayerTasks.normalize(target.name).equals("mystical barrier")
                && target.options != null && Arrays.asList(target.options).contains("Quick-pass");
    }

    static boolean isReadyToEnter(Point position, int plane, List<SceneTargets.Target> targets) {
        return inEntryRegion(position, plane)
                && targets.stream().anyMatch(OlmEntryGate::isBarrierObject)
                && targets.stream().anyMatch(target -> target.kind == 29996 && target.worldTile.equals(ropePoint)
                        && SlayerTasks.normalize(target.name).equals("rope"));
    }

    static boolean present() throws Exception {
        try {
            LocalPlayer.Entity player = LocalPlayer.snapshot();
            return inEntryRegion(player.tile, player.plane)
                    && isReadyToEnter(player.tile, player.plane,
                    SceneTargets.findTargets(name -> {
                        String normalized = SlayerTasks.normalize(name);
                        return normalized.equals("mystical barrier") || normalized.equals("rope");
                    }));
        } catch (LocalPlayer.UnavailableException ignored) {
            return false;
        }
    }

    interface EntryStep {
        void checkpoint() throws Exception;
        boolean recognized() throws Exception;
        boolean crossed() throws Exception;
        void prepare() throws Exception;
        void approach() throws Exception;
        void pass() throws Exception;
        boolean awaitOlm() throws Exception;
    }

    static void runEntry(EntryStep step) throws Exception {
        step.checkpoint();
        if (!step.recognized())
            throw new ThievingAgent.RunStopException("The recorded Olm antechamber was not confirmed.");
        if (!step.crossed()) {
            step.prepare();
            step.checkpoint();
            if (!step.recognized() || step.crossed())
                throw new ThievingAgent.RunStopException("The Olm entry position changed during preparation; no barrier action was sent.");
            step.approach();
            step.checkpoint();
            if (!step.recognized())
                throw new ThievingAgent.RunStopException("The Olm barrier changed before entry.");
            if (!step.crossed()) step.pass();
        }
        if (!step.awaitOlm())
            throw new ThievingAgent.RunStopException(
                    "A settled Great Olm encounter was not confirmed after the barrier.");
        step.checkpoint();
    }

    static RaidRules.LootSource enterOlm(long token) throws Exception {
        runEntry(new EntryStep() {
            @Override public void checkpoint() throws Exception {
                ThievingAgent.checkRunning(token);
                if (LocalPlayer.snapshot().home()) throw new ThievingAgent.RunStopException("Olm entry returned home.");
            }

            @Override public boolean recognized() throws Exception {
                return present();
            }

            @Override public boolean crossed() throws Exception {
                LocalPlayer.Entity player = LocalPlayer.snapshot();
                return isPastBarrier(player.tile, player.plane);
            }

            @Override public void prepare() throws Exception {
                CoxRoutine.prepareOlmEntry(token);
            }

            @Override public void approach() throws Exception {
                WalkController.waitForSettledArrival(token, false, 600L, 7000L);
                final Point[] destination = {null};
                GameThreadDispatcher.runOnGameThread(() -> {
                    LocalPlayer.Entity player = LocalPlayer.snapshot();
                    if (!inCorridor(player.tile, player.plane))
                        throw new ThievingAgent.RunStopException("The player is outside the recorded Olm entry corridor.");
                    List<Point> path = PathFinder.findPathWithin(WalkController.getCollisionMap(),
                            new Point(player.tile.x - player.baseX, player.tile.y - player.baseY),
                            new Point(barrierPoint.x - player.baseX, barrierPoint.y - player.baseY),
                            point -> inCorridor(new Point(point.x + player.baseX, point.y + player.baseY), player.plane),
                            2);
                    if (path.isEmpty() && player.tile.distanceSq(barrierPoint) > 4)
                        throw new ThievingAgent.RunStopException("No collision-checked route to the Olm barrier was found.");
                    if (!path.isEmpty()) {
                        Point endpoint = path.get(path.size() - 1);
                        destination[0] = new Point(endpoint.x + player.baseX, endpoint.y + player.baseY);
                    }
                });
                if (destination[0] != null && !destination[0].equals(ThievingAgent.playerTile()))
                    WalkController.walkToPrecise(token, destination[0]);
                WalkController.waitForSettledArrival(token, false, 0L, 7000L);
            }

            @Override public void pass() throws Exception {
                SceneTargets.Target barrier = SceneTargets.findTargets(name -> SlayerTasks.normalize(name).equals("mystical barrier")).stream()
                        .filter(OlmEntryGate::isBarrierObject).findFirst()
                        .orElseThrow(() -> new ThievingAgent.RunStopException("The recorded Olm barrier disappeared."));
                if (!SceneTargets.tryInteract(token, barrier, "Quick-pass"))
                    throw new ThievingAgent.RunStopException("The native Olm Quick-pass action was not confirmed.");
                ThievingAgent.log("CoX Olm barrier Quick-pass sent; waiting for settled crossing and Great Olm actors.");
            }

            @Override public boolean awaitOlm() throws Exception {
                LocalPlayer.ArrivalTracker confirmation = new LocalPlayer.ArrivalTracker(ThievingAgent.nowMillis(), 600L, 300L);
                try {
                    ThievingAgent.waitUntil(token, () -> {
                        LocalPlayer.Entity player = LocalPlayer.current();
                        boolean arena = player.isLoaded() && isPastBarrier(player.tile, player.plane)
                                && CoxRoutine.hasGreatOlm(SpawnActions.findNearbyUnbounded(RaidRules.ALL_LOOT_IDS));
                        return confirmation.isSettled(player, arena, ThievingAgent.nowMillis());
                    }, 20_000L, "The Olm barrier did not provide a settled crossing and loaded head/claw receipt.");
                    return true;
                } finally {
                    if (ThievingAgent.isRunCurrent(token)) {
                        try {
                            Path evidence = CoxSnapshot.writeSnapshot();
                            ThievingAgent.log("CoX Olm barrier evidence: " + LocalPlayer.snapshot().describe()
                                    + " / " + evidence.getFileName());
                        } catch (Exception snapshotError) {
                            ThievingAgent.log("CoX Olm entry snapshot unavailable: " + ThievingAgent.describeError(snapshotError));
                        }
                    }
                }
            }
        });
        return RaidRules.LootSource.OLM;
    }

    private OlmEntryGate() {
    }
}
