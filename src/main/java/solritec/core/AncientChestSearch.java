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
				&& target.screenPoint.equals(ancientChestTile)
				&& TextUtil2.normalize(target.name).equals("ancient chest")
				&& target.options != null && Arrays.asList(target.options).contains("Search");
	}

	static void searchAncientChest(long deadline, ThievingAgent.Condition confirmation,
			ThievingAgent.AgentContext context) throws Exception {
		ThievingAgent.checkRunning(deadline);
		PlayerState.PlayerSnapshot initial = PlayerState.snapshot();
		if (!RightClawTracker.inArena(initial.position, initial.plane) || !confirmation.get()) {
			throw new ThievingAgent.AgentException(
					"Ancient chest Search requires confirmed Olm defeat inside its arena.");
		}
		Point[] approach = {null};
		ClientThread2.runOnGameThread(() -> {
			PlayerState.PlayerSnapshot snapshot = PlayerState.snapshot();
			List<Point> path = PathFinder.findPathWithin(WalkController.getCollisionMap(),
					new Point(snapshot.position.x - snapshot.offsetX,
							snapshot.position.y - snapshot.offsetY),
					new Point(ancientChestTile.x - snapshot.offsetX,
							ancientChestTile.y - snapshot.offsetY),
					t -> RightClawTracker.inArena(new Point(t.x + snapshot.offsetX,
							t.y + snapshot.offsetY), snapshot.plane), 2);
			if (path.isEmpty() && snapshot.position.distanceSq(ancientChestTile) > 4.0) {
				throw new ThievingAgent.AgentException(
						"No collision-checked Ancient chest approach was found.");
			}
			if (!path.isEmpty()) {
				Point last = path.get(path.size() - 1);
				approach[0] = new Point(last.x + snapshot.offsetX, last.y + snapshot.offsetY);
			}
		});
		if (approach[0] != null && !approach[0].equals(ThievingAgent.mousePosition())) {
			WalkController.walkToPrecise(deadline, approach[0]);
		}
		WalkController.waitForSettledArrival(deadline, false, 0L, 12000L);
		ThievingAgent.checkRunning(deadline);
		PlayerState.PlayerSnapshot arrived = PlayerState.snapshot();
		if (!initial.sameAs(arrived) || !RightClawTracker.inArena(arrived.position, arrived.plane)
				|| arrived.position.distanceSq(ancientChestTile) > 9.0 || !confirmation.get()) {
			throw new ThievingAgent.AgentException(
					"The defeated Olm/chest arrival changed before Search.");
		}
		SceneTargets.Target chest = SceneTargets.findTargets(
						name -> TextUtil2.normalize(name).equals("ancient chest"))
				.stream().filter(AncientChestSearch::isAncientChestObject).findFirst()
				.orElseThrow(() -> new ThievingAgent.AgentException(
						"The recorded Ancient chest was not loaded after Olm defeat."));
		if (!SceneTargets.interactWith(deadline, chest, "Search", context)) {
			throw new ThievingAgent.AgentException(
					"The native Ancient chest Search action was not found.");
		}
		ThievingAgent.log("CoX Ancient chest Search sent after all combat receipts; awaiting separate reward/coffer evidence.");
		ThievingAgent.pause2(deadline, 1000L);
		RaidRewards.chestSearched();
	}

	private AncientChestSearch() {}
}
