/*
 * Recognises Vanguard NPCs by id and normalised name, keeps them inside a fixed rectangle on plane
 * 0, and decides which one to attack. waitForVanguards runs first: it checks that the player is in
 * the room, walks to an anchor tile if needed, and waits until all three ids are loaded. toTargets
 * then snapshots two fields of each Vanguard on the game thread into VanguardTarget records.
 * pickTarget ranks those records, and VanguardTracker watches them for health drops so that a
 * stalled fight can be detected. Any inconsistent reading throws RunStopException instead of
 * guessing.
 */
package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class VanguardRoom
{
	/**
	 * A candidate counts only when its id is in this set and its normalised name is also
	 * "vanguard".
	 */
	static final Set<Integer> VANGUARD_IDS = Set.of(5664, 8461, 8462);
	/**
	 * 15 × 60 × 1000 = 900,000 ms.
	 */
	static final long LONG_TIMEOUT_MS = 15L * 60L * 1000L;
	/**
	 * 120,000 ms without a recorded health drop makes VanguardTracker.stalled return true.
	 */
	static final long STALL_MS = 2L * 60L * 1000L;

	static boolean isVanguard(int id, String name)
	{ return VANGUARD_IDS.contains(id) && SlayerTasks.normalize(name).equals("vanguard"); }

	/**
	 * Bounds are inclusive: x 3264–3296 (33 columns) and y 5312–5343 (32 rows), on plane 0 only.
	 */
	static boolean inVanguardRoom(Point tile, int plane)
	{ return plane == 0 && tile.x >= 3264 && tile.x <= 3296 && tile.y >= 5312 && tile.y <= 5343; }

	/**
	 * Non-Vanguard candidates are skipped. A single Vanguard outside the room aborts the whole
	 * call, so no partial list is returned in that case.
	 */
	static List<VanguardTarget> toTargets(List<SpawnActions.NearbyEntity> candidates) throws Exception
	{
		List<VanguardTarget> targets = new ArrayList<>();
		GameThreadDispatcher.runOnGameThread(() -> {
			for (SpawnActions.NearbyEntity npc : candidates)
			{
				if (!isVanguard(npc.id, npc.name)) continue;
				if (!inVanguardRoom(npc.location, ThievingAgent.plane())) throw new ThievingAgent.RunStopException(
					"A Vanguard is outside its recorded room.");
				// Field "M" becomes health and field "N" becomes maxHealth.
				targets.add(new VanguardTarget(npc, ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "M")),
					ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "N"))));
			}
		});
		return targets;
	}

	/**
	 * Returns a Vanguard with maxHealth 0 if there is one. Otherwise it ranks the rest by health
	 * fraction, but keeps lastTarget when it is within 8 percentage points of the ranked pick. It
	 * returns null when nothing is attackable.
	 */
	static SpawnActions.NearbyEntity pickTarget(List<VanguardTarget> living, Object lastTarget)
		throws ThievingAgent.RunStopException
	{
		Set<Integer> identities = new HashSet<>();
		List<VanguardTarget> attackable = new ArrayList<>();
		for (VanguardTarget target : living)
		{
			if (!isVanguard(target.npc.id, target.npc.name)) continue;
			// A repeated id, a negative value, or health above max aborts selection entirely.
			if (!identities.add(target.npc.id) || target.health < 0 || target.maxHealth < 0
				|| target.health > target.maxHealth) throw new ThievingAgent.RunStopException(
				"Vanguard identities or health changed; no further attack was sent.");
			if (target.canAttack()) attackable.add(target);
		}
		// A maxHealth of 0 marks a Vanguard not yet engaged. The lowest id wins so that repeated
		// calls choose the same one.
		SpawnActions.NearbyEntity untouched = attackable.stream().filter(t -> t.maxHealth == 0)
			.min(Comparator.comparingInt(t -> t.npc.id)).map(t -> t.npc).orElse(null);
		if (untouched != null) return untouched;
		VanguardTarget weakest = null;
		VanguardTarget lastAttackable = null;
		for (VanguardTarget target : attackable)
		{
			// Compares health/maxHealth fractions by cross-multiplying in long, so there is no
			// division and no int overflow. Every maxHealth here is positive, because any zero-max
			// entry was already returned above.
			if (weakest == null || (long) target.health * weakest.maxHealth
				> (long) weakest.health * target.maxHealth) weakest = target;
			// Matches the previous target by object identity, not by id.
			if (target.npc.entity == lastTarget) lastAttackable = target;
		}
		if (weakest == null) return null;
		// Example: pick at 50/100, last target at 45/100. Then 45·100·100 + 8·100·100 = 530,000,
		// which is ≥ 50·100·100 = 500,000, so the last target is kept.
		if (lastAttackable != null && lastAttackable.health * 100L * weakest.maxHealth
			+ 8L * lastAttackable.maxHealth * weakest.maxHealth >= weakest.health * 100L * lastAttackable.maxHealth)
			return lastAttackable.npc;
		return weakest.npc;
	}

	/**
	 * Callers must ensure the room is fully loaded before targeting. Returns immediately if all
	 * three ids are already visible; otherwise it walks to the anchor, then waits up to 5 seconds
	 * for all three.
	 */
	static void waitForVanguards(long runToken) throws Exception
	{
		ThievingAgent.checkRunning(runToken);
		LocalPlayer.Entity player = LocalPlayer.snapshot();
		if (!inVanguardRoom(player.tile, player.plane)) throw new ThievingAgent.RunStopException(
			"Vanguard discovery requires the recorded room.");
		Set<Integer> present = new HashSet<>();
		for (SpawnActions.NearbyEntity npc : SpawnActions.findNearbyUnbounded(VANGUARD_IDS))
			if (isVanguard(npc.id, npc.name)) present.add(npc.id);
		if (present.containsAll(VANGUARD_IDS)) return;
		// This 20-second deadline bounds only the walking loop; the load wait below has its own 5
		// seconds.
		long deadline = ThievingAgent.nowMillis() + 20_000L;
		Point anchor = new Point(3282, 5325);
		// Walking is retried every 100 ms until playerTile is within distanceSq 4 of the
		// anchor. It stops on leaving the room or after 20 seconds.
		while (ThievingAgent.playerTile().distanceSq(anchor) > 4.0D)
		{
			ThievingAgent.checkRunning(runToken);
			LocalPlayer.Entity current = LocalPlayer.snapshot();
			if (!inVanguardRoom(current.tile, current.plane) || ThievingAgent.nowMillis() >= deadline)
				throw new ThievingAgent.RunStopException("Vanguard discovery made no confirmed progress.");
			WalkController.walkToPrecise(runToken, anchor);
			ThievingAgent.pause2(runToken, 100L);
		}
		// Each poll re-checks that the player is still in the room, then rescans nearby NPCs. Only
		// a full set of the three ids ends the wait.
		ThievingAgent.waitUntil(runToken, () -> {
			LocalPlayer.Entity current = LocalPlayer.snapshot();
			if (!inVanguardRoom(current.tile, current.plane)) throw new ThievingAgent.RunStopException(
				"The Vanguard room changed during discovery.");
			Set<Integer> seen = new HashSet<>();
			for (SpawnActions.NearbyEntity npc : SpawnActions.findNearbyUnbounded(VANGUARD_IDS))
				if (isVanguard(npc.id, npc.name)) seen.add(npc.id);
			return seen.containsAll(VANGUARD_IDS);
		}, 5_000L, "Not all three Vanguards loaded; no partial room completion or attack was assumed.");
	}

	/**
	 * An immutable reading of one Vanguard. canAttack treats maxHealth 0 as not yet engaged and
	 * therefore attackable; otherwise health must be positive.
	 */
	static final class VanguardTarget
	{
		final SpawnActions.NearbyEntity npc;
		final int health;
		final int maxHealth;
		VanguardTarget(SpawnActions.NearbyEntity npc, int health, int maxHealth)
		{ this.npc = npc; this.health = health; this.maxHealth = maxHealth; }
		boolean canAttack() { return maxHealth == 0 || health > 0; }
	}

	/**
	 * Entries are keyed by entity identity. Progress means a health drop on an entity already seen
	 * with a positive max. The stall clock starts at the first update, so stalled is false until
	 * update has been called once.
	 */
	static final class VanguardTracker
	{
		private final Map<Object, Integer> lastHealth = new IdentityHashMap<>();
		private final Set<Integer> seenIds = new HashSet<>();
		private long lastProgressTime;
		private boolean started;

		void update(List<VanguardTarget> targets, long nowMillis)
		{
			if (!started) { started = true; lastProgressTime = nowMillis; }
			for (VanguardTarget target : targets)
			{
				if (!isVanguard(target.npc.id, target.npc.name)) continue;
				seenIds.add(target.npc.id);
				Integer previous = lastHealth.put(target.npc.entity, target.health);
				// A first sighting (previous is null) or a rise in health never counts as
				// progress.
				if (previous != null && target.maxHealth > 0 && target.health < previous)
					lastProgressTime = nowMillis;
			}
		}

		boolean stalled(long nowMillis) { return started && nowMillis - lastProgressTime >= STALL_MS; }
		boolean allSeen() { return seenIds.containsAll(VANGUARD_IDS); }
	}

	private VanguardRoom() {}
}
