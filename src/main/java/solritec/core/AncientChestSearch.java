package solritec.core;

import java.awt.Point;
import java.util.Arrays;
import java.util.List;

/**
 * Performs one recorded, confirmed Ancient chest search for a completed CoX raid.
 */
final class AncientChestSearch {
	static final Point ancientChestTile = new Point(3233, 5751);

	static boolean isAncientChestObject(SceneTargets.Target target) {
		return target.kind == 30028
				&& target.worldTile.equals(ancientChestTile)
				&& SlayerTasks.normalize(target.name).equals("ancient chest")
				&& target.options != null && Arrays.asList(target.options).contains("Search");
	}

	static void searchAncientChest(long deadline, ThievingAgent.BooleanCheck confirmation,
			ThievingAgent.AgentContext context) throws Exception {
		ThievingAgent.checkRunning(deadline);
		LocalPlayer.Entity initial = LocalPlayer.snapshot();
		if (!RightClawTracker.inArena(initial.tile, initial.plane) || !confirmation.get()) {
			throw new ThievingAgent.RunStopException(
					"Ancient chest Search requires confirmed Olm defeat inside its arena.");
		}
		Point[] approach = {null};
		GameThreadDispatcher.runOnGameThread(() -> {
			LocalPlayer.Entity snapshot = LocalPlayer.snapshot();
			List<Point> path = PathFinder.findPathWithin(WalkController.getCollisionMap(),
					new Point(snapshot.tile.x - snapshot.baseX,
							snapshot.tile.y - snapshot.baseY),
					new Point(ancientChestTile.x - snapshot.baseX,
							ancientChestTile.y - snapshot.baseY),
					t -> RightClawTracker.inArena(new Point(t.x + snapshot.baseX,
							t.y + snapshot.baseY), snapshot.plane), 2);
			if (path.isEmpty() && snapshot.tile.distanceSq(ancientChestTile) > 4.0) {
				throw new ThievingAgent.RunStopException(
						"No collision-checked Ancient chest approach was found.");
			}
			if (!path.isEmpty()) {
				Point last = path.get(path.size() - 1);
				approach[0] = new Point(last.x + snapshot.baseX, last.y + snapshot.baseY);
			}
		});
		if (approach[0] != null && !approach[0].equals(ThievingAgent.playerTile())) {
			WalkController.walkToPrecise(deadline, approach[0]);
		}
		WalkController.waitForSettledArrival(deadline, false, 0L, 12000L);
		ThievingAgent.checkRunning(deadline);
		LocalPlayer.Entity arrived = LocalPlayer.snapshot();
		if (!initial.sameRegion(arrived) || !RightClawTracker.inArena(arrived.tile, arrived.plane)
				|| arrived.tile.distanceSq(ancientChestTile) > 9.0 || !confirmation.get()) {
			throw new ThievingAgent.RunStopException(
					"The defeated Olm/chest arrival changed before Search.");
		}
		SceneTargets.Target chest = SceneTargets.findTargets(
						name -> SlayerTasks.normalize(name).equals("ancient chest"))
				.stream().filter(AncientChestSearch::isAncientChestObject).findFirst()
				.orElseThrow(() -> new ThievingAgent.RunStopException(
						"The recorded Ancient chest was not loaded after Olm defeat."));
		if (!SceneTargets.interactWith(deadline, chest, "Search", context)) {
			throw new ThievingAgent.RunStopException(
					"The native Ancient chest Search action was not found.");
		}
		ThievingAgent.log("CoX Ancient chest Search sent after all combat receipts; awaiting separate reward/coffer evidence.");
		ThievingAgent.pause2(deadline, 1000L);
		RaidRewards.chestSearched();
	}

	private AncientChestSearch() {}
}
