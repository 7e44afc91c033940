package solritec.core;

import java.awt.Point;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Tekton room helpers: interior approach and enchanted crystal mining. */
final class TektonCrystalMining {
    static final int CRYSTAL_OBJECT_ID = 9522, BRONZE_PICKAXE_ID = 1265;

    private TektonCrystalMining() {
    }

    static boolean isPickaxe(int itemId) {
        // Exactly these two item IDs count as a pickaxe; the first equals BRONZE_PICKAXE_ID.
        return itemId == 1265 || itemId == 1275;
    }

    static boolean inCrystalArea(Point position, int plane) {
        // Bounds are inclusive, and only plane 0 qualifies.
        return plane == 0 && position.x >= 3_328 && position.x <= 3_365
            && position.y >= 5_310 && position.y <= 5_350;
    }

    /**
     * Returns the in-chamber tile when standing just outside the chamber, otherwise null.
     */
    static Point interiorApproachPoint(Point position, int plane) {
        // The band x 3340–3349, y 5310–5321 lies inside the crystal area. The returned tile sits
        // one row above the band's top edge.
        return plane == 0 && position.x >= 3_340 && position.x <= 3_349
            && position.y >= 5_310 && position.y <= 5_321 ? new Point(3_344, 5_322) : null;
    }

    static Point approachPointIfReady(Point position, int plane, int bossHitpoints, int baseline, int resources) {
        // The long multiply avoids overflow. Tekton must be above half of the baseline and
        // resources must exceed 2: 600 of 1000 gives 60000 > 50000, but 500 is equal and fails.
        return bossHitpoints > 0 && baseline > 0 && bossHitpoints * 100L > baseline * 50L
            && resources > 2 ? interiorApproachPoint(position, plane) : null;
    }

    static void approachInterior(long runId) throws Exception {
        ThievingAgent.checkRunning(runId);
        LocalPlayer.Entity player = LocalPlayer.snapshot();
        Point target = interiorApproachPoint(player.tile, player.plane);
        if (target == null) {
            return;
        }
        // The encounter is loaded only if an NPC with ID 5657 normalizes to "tekton".
        if (SpawnActions.findNearbyUnbounded(Set.of(5_657)).stream()
            .noneMatch(npc -> SlayerTasks.normalize(npc.name).equals("tekton"))) {
            throw new ThievingAgent.RunStopException("The Tekton interior approach requires its loaded encounter.");
        }
        WalkController.walkToPrecise(runId, target);
        WalkController.waitForSettledArrival(runId, false, 0L, 8_000L);
        ThievingAgent.log("CoX Tekton interior arrival acknowledged before the first Attack: " + ThievingAgent.playerTile());
    }

    static boolean isCrystal(SceneTargets.Target object) {
        // The object ID, the area, the name and a non-null "mine" option must all match. A null
        // options array rejects the object.
        return object != null && object.kind == CRYSTAL_OBJECT_ID && inCrystalArea(object.worldTile, 0)
            && SlayerTasks.normalize(object.name).equals("enchanted crystals")
            && object.options != null && Arrays.stream(object.options)
            .anyMatch(option -> option != null && "mine".equals(SlayerTasks.normalize(option)));
    }

    /** Room-specific actions used by mineCrystals. */
    interface MiningActions {
        void checkpoint() throws Exception;

        long time();

        List<SceneTargets.Target> loaded() throws Exception;

        boolean pickaxe() throws Exception;

        void mine(SceneTargets.Target crystal) throws Exception;

        void pause(long milliseconds) throws Exception;
    }

    /** Mines up to three crystals, trying each at most twice, then confirms none remain. */
    static boolean mineCrystals(MiningActions actions) throws Exception {
        actions.checkpoint();
        // With no crystals there is nothing to do, so the pickaxe is not checked.
        if (requireCrystalLayout(actions.loaded()).isEmpty()) {
            return false;
        }
        if (!actions.pickaxe()) {
            throw new ThievingAgent.RunStopException("The Tekton crystal phase requires a carried bronze or rune pickaxe.");
        }
        // Three passes match the layout cap of three crystals.
        for (int pass = 0; pass < 3; pass++) {
            actions.checkpoint();
            List<SceneTargets.Target> remaining = requireCrystalLayout(actions.loaded());
            if (remaining.isEmpty()) {
                return true;
            }
            // The crystal is followed by key, so the list order changing between reads does not
            // matter.
            SceneTargets.Target crystal = remaining.get(0);
            boolean removed = false;
            for (int attempt = 0; attempt < 2 && !removed; attempt++) {
                actions.checkpoint();
                SceneTargets.Target current = requireCrystalLayout(actions.loaded()).stream()
                    .filter(candidate -> candidate.key == crystal.key).findFirst().orElse(null);
                // A crystal already gone counts as removed without sending Mine.
                if (current == null) {
                    removed = true;
                    break;
                }
                actions.mine(current);
                // Each attempt polls every 250 ms for up to 25 s, and there are two attempts per
                // crystal.
                long deadline = actions.time() + 25_000L;
                while (actions.time() < deadline) {
                    actions.checkpoint();
                    if (requireCrystalLayout(actions.loaded()).stream()
                        .noneMatch(candidate -> candidate.key == crystal.key)) {
                        removed = true;
                        break;
                    }
                    actions.pause(250L);
                }
            }
            if (!removed) {
                throw new ThievingAgent.RunStopException("Tekton crystal mining had no removal receipt after two attempts.");
            }
        }
        actions.checkpoint();
        // After three passes the layout must be empty; anything left aborts the run.
        if (!requireCrystalLayout(actions.loaded()).isEmpty()) {
            throw new ThievingAgent.RunStopException("Unexpected extra Tekton crystals remain; the phase is not confirmed.");
        }
        return true;
    }

    private static List<SceneTargets.Target> requireCrystalLayout(List<SceneTargets.Target> observed)
        throws ThievingAgent.RunStopException {
        // More than three entries, or any that fail isCrystal, abort the run before any action. An
        // empty list passes.
        if (observed.size() > 3 || observed.stream().anyMatch(target -> !isCrystal(target))) {
            throw new ThievingAgent.RunStopException("The loaded Tekton crystal layout changed; no mining action was sent.");
        }
        return observed;
    }

    static List<SceneTargets.Target> loaded() throws Exception {
        return requireCrystalLayout(SceneTargets.findTargets(value -> SlayerTasks.normalize(value).equals("enchanted crystals")));
    }

    static boolean mineTektonCrystals(long runId) throws Exception {
        return mineCrystals(new MiningActions() {
            @Override
            public void checkpoint() throws Exception {
                ThievingAgent.checkRunning(runId);
                LocalPlayer.Entity player = LocalPlayer.snapshot();
                // Leaving the crystal area, or losing sight of NPC 5657, aborts the run at the
                // next checkpoint.
                if (!inCrystalArea(player.tile, player.plane) || SpawnActions.findNearbyUnbounded(Set.of(5_657)).isEmpty()) {
                    throw new ThievingAgent.RunStopException("The loaded Tekton room changed during mining.");
                }
            }

            @Override
            public long time() {
                return ThievingAgent.nowMillis();
            }

            @Override
            public List<SceneTargets.Target> loaded() throws Exception {
                return TektonCrystalMining.loaded();
            }

            @Override
            public boolean pickaxe() throws Exception {
                // Both item containers are searched, and a pickaxe in either one is enough.
                return SpawnActions.items(3214)
                        .stream().anyMatch(item -> isPickaxe(item.itemId))
                    || SpawnActions.items(1688)
                    .stream().anyMatch(item -> isPickaxe(item.itemId));
            }

            @Override
            public void mine(SceneTargets.Target crystal) throws Exception {
                // Auto-retaliate and all prayers are turned off before each Mine.
                CoxPreparation.disableAutoRetaliate(runId);
                PrayerSwitcher.deactivateAll(runId);
                ThievingAgent.setStatus("CoX practice: mining Tekton's enchanted crystals / "
                    + crystal.worldTile.x + ", " + crystal.worldTile.y + ".");
                long deadline = ThievingAgent.nowMillis() + 20_000L;
                // The walk repeats every 100 ms until the player is within 3 tiles of the crystal's
                // tile, giving up after 20 s.
                while (ThievingAgent.playerTile().distance(crystal.worldTile) > 3.0) {
                    checkpoint();
                    if (ThievingAgent.nowMillis() >= deadline) {
                        throw new ThievingAgent.RunStopException("The crystal approach did not arrive in time.");
                    }
                    WalkController.walkTo(runId, crystal.worldTile);
                    ThievingAgent.pause2(runId, 100L);
                }
                if (!SceneTargets.tryInteract(runId, crystal, "Mine")) {
                    throw new ThievingAgent.RunStopException("The recorded crystal did not provide its Mine action.");
                }
                ThievingAgent.log("CoX Tekton Mine: #" + crystal.kind + " at " + crystal.worldTile.x + "," + crystal.worldTile.y);
            }

            @Override
            public void pause(long milliseconds) throws Exception {
                ThievingAgent.pause2(runId, milliseconds);
            }
        });
    }
}
