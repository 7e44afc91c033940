/*
 * Decides when a ranged projectile tied to a recent animation lands beside the player, and picks a
 * short reachable tile to step to. An instance keeps keys of projectiles already handled.
 * filterAttackable reacts only when at least one matching shot is new, and remember must be called
 * afterwards to mark them. findFiringTile is static and needs the scene collision map with its
 * origin.
 */
package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class VanguardTargeter
{
	private final Set<String> recentKeys = new HashSet<>();
	/**
	 * The key uses the start cycle and origin only. Two samples from the same origin on the same
	 * cycle therefore share a key even if they land on different tiles.
	 */
	private static String keyOf(CoxCombatTrace.ProjectileSample sample) { return sample.startCycle + ":" + sample.originX + ":" + sample.originY; }

	/**
	 * Example with animation 1000: the start cycle must be ≤ 1050 (no lower bound), and the end
	 * cycle must fall between 1000 and 1100. Both origin and landing point must lie in the room on
	 * plane 0.
	 */
	static boolean matches(CoxCombatTrace.ProjectileSample sample, int rangedAnimation)
	{
		return sample.sourceIndex == 5007
			&& sample.id == 0
			&& sample.startCycle - rangedAnimation <= 50
			&& sample.endCycle >= rangedAnimation
			&& sample.endCycle - rangedAnimation <= 100
			&& VanguardRoom.inVanguardRoom(new Point(sample.originX, sample.originY), 0)
			&& VanguardRoom.inVanguardRoom(new Point(sample.endX, sample.endY), 0);
	}

	/**
	 * Returns every matching sample, including ones already remembered, but only if at least one
	 * is new and lands within distanceSq 2 of the player (adjacent or diagonal). Otherwise it
	 * returns an empty list.
	 */
	List<CoxCombatTrace.ProjectileSample> filterAttackable(List<CoxCombatTrace.ProjectileSample> samples, Point playerTile, int animation)
	{
		List<CoxCombatTrace.ProjectileSample> projectiles = new ArrayList<>();
		for (CoxCombatTrace.ProjectileSample sample : samples)
			if (matches(sample, animation))
				projectiles.add(sample);
		return projectiles.stream().anyMatch(sample -> !recentKeys.contains(keyOf(sample))
			&& playerTile.distanceSq(sample.endX, sample.endY) <= 2.0D) ? projectiles : List.of();
	}

	void remember(List<CoxCombatTrace.ProjectileSample> samples)
	{
		// Once the set exceeds 256 keys it is emptied entirely, so older projectiles could match
		// again afterwards.
		if (recentKeys.size() > 256) recentKeys.clear();
		for (CoxCombatTrace.ProjectileSample sample : samples) recentKeys.add(keyOf(sample));
	}

	/**
	 * Searches a 7×7 square around the player for tiles reachable by a path of at most four
	 * points. Returns the nearest one, preferring on ties the tile farthest from its closest
	 * Vanguard, or null if none qualify.
	 */
	static Point findFiringTile(int[][] collisionMap, int originX, int originY, Point playerTile,
		List<Point> liveVanguards, List<CoxCombatTrace.ProjectileSample> activeProjectiles, int plane)
	{
		if (!VanguardRoom.inVanguardRoom(playerTile, plane) || liveVanguards.isEmpty() || activeProjectiles.isEmpty()) return null;
		List<Point> choices = new ArrayList<>();
		for (int dx = -3; dx <= 3; dx++)
		for (int dy = -3; dy <= 3; dy++)
		{
			Point candidate = new Point(playerTile.x + dx, playerTile.y + dy);
			// A tile is rejected if it is outside the room or beyond distanceSq 10. It is also
			// rejected if it is the player's own tile, within distanceSq 4 of a landing point,
			// within distanceSq 9 of any Vanguard, or more than distanceSq 64 from every Vanguard.
			if (!VanguardRoom.inVanguardRoom(candidate, plane)
				|| candidate.distanceSq(playerTile) > 10.0D || candidate.equals(playerTile)
				|| activeProjectiles.stream().anyMatch(shot -> candidate.distanceSq(shot.endX, shot.endY) < 4.0D)
				|| liveVanguards.stream().anyMatch(point -> candidate.distanceSq(point) < 9.0D)
				|| liveVanguards.stream().allMatch(point -> candidate.distanceSq(point) > 64.0D)) continue;
			// Pathing uses scene-local coordinates, found by subtracting the origin; the predicate
			// adds it back to confine steps to the room.
			List<Point> path = PathFinder.findPathWithin(collisionMap,
				new Point(playerTile.x - originX, playerTile.y - originY),
				new Point(candidate.x - originX, candidate.y - originY),
				local -> VanguardRoom.inVanguardRoom(new Point(local.x + originX, local.y + originY), plane), 0);
			// An empty path means the tile is unreachable.
			if (!path.isEmpty() && path.size() <= 4) choices.add(candidate);
		}
		return choices.stream().min(Comparator.comparingDouble((Point point) -> point.distanceSq(playerTile))
			.thenComparingDouble(point -> -liveVanguards.stream().mapToDouble(point::distanceSq).min().orElse(0.0D))).orElse(null);
	}

	private VanguardTargeter() {}
	/**
	 * Instances are created only through create, and each has its own set of handled keys.
	 */
	static VanguardTargeter create() { return new VanguardTargeter(); }
}
