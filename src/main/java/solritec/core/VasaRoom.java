/*
 * Handles the Vasa room, where boss actors (ids 5658 and 5659) and crystal actors (5660) are
 * recognised by id and normalised name within a fixed arena on plane 0. Loaded actors are ordered
 * crystals first. Safe, firing and dodge tiles are computed around the player and the boss, each
 * checked by a path confined to the arena. VasaTracker turns repeated health readings into
 * crystal-phase and boss-kill state and throws when health stops falling. ShotTracker picks out,
 * once each, boss projectiles landing next to the player.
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

final class VasaRoom
{
	static final Set<Integer> VASA_IDS = Set.of(5658, 5659, 5660);

	static boolean isVasa(int id, String name)
	{
		String normalized = SlayerTasks.normalize(name);
		return (id == 5658 || id == 5659) && normalized.equals("vasa nistirio")
			|| id == 5660 && normalized.equals("glowing crystal");
	}

	/**
	 * Inclusive bounds: x 3328–3359 and y 5278–5311, plane 0.
	 */
	static boolean inVasaArena(Point tile, int plane)
	{ return plane == 0 && tile.x >= 3328 && tile.x <= 3359 && tile.y >= 5278 && tile.y <= 5311; }

	/**
	 * Field "N" is read as health and field "M" as max. An actor is dropped only when its health
	 * is non-zero and its max is not positive. Any actor outside the arena aborts the call.
	 */
	static List<SpawnActions.NearbyEntity> loadedVasa(List<SpawnActions.NearbyEntity> candidates) throws Exception
	{
		List<SpawnActions.NearbyEntity> loaded = new ArrayList<>();
		GameThreadDispatcher.runOnGameThread(() -> {
			for (SpawnActions.NearbyEntity npc : candidates)
			{
				if (!isVasa(npc.id, npc.name)) continue;
				if (!inVasaArena(npc.location, ThievingAgent.plane())) throw new ThievingAgent.RunStopException(
					"A Vasa actor is outside its recorded arena.");
				int health = ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "N"));
				int max = ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "M"));
				if (health == 0 || max > 0) loaded.add(npc);
			}
		});
		return loaded;
	}

	/**
	 * Any crystal sorts before any boss actor; an empty list yields null.
	 */
	static SpawnActions.NearbyEntity pickNext(List<SpawnActions.NearbyEntity> loadedActors)
	{
		return loadedActors.stream().min(Comparator.comparingInt(npc -> npc.id == 5660 ? 0 : 1)).orElse(null);
	}

	/**
	 * Considers a 5×5 square around the player. A tile is kept if it is at least distanceSq 4 from
	 * the hazard, between distanceSq 9 and 36 of the boss, and reachable by a path of at most
	 * three points.
	 */
	static Point findSafeTile(int[][] collisionMap, int sceneX, int sceneY, Point playerTile,
		Point bossTile, Point hazardTile, int plane)
	{
		if (!inVasaArena(playerTile, plane) || !inVasaArena(bossTile, plane) || !inVasaArena(hazardTile, plane)) return null;
		List<Point> choices = new ArrayList<>();
		for (int dx = -2; dx <= 2; dx++)
		for (int dy = -2; dy <= 2; dy++)
		{
			Point candidate = new Point(playerTile.x + dx, playerTile.y + dy);
			if (!inVasaArena(candidate, plane) || candidate.distanceSq(hazardTile) < 4.0D
				|| candidate.distanceSq(bossTile) < 9.0D || candidate.distanceSq(bossTile) > 36.0D) continue;
			List<Point> path = PathFinder.findPathWithin(collisionMap,
				new Point(playerTile.x - sceneX, playerTile.y - sceneY),
				new Point(candidate.x - sceneX, candidate.y - sceneY),
				tile -> inVasaArena(new Point(tile.x + sceneX, tile.y + sceneY), plane), 0);
			if (!path.isEmpty() && path.size() <= 3) choices.add(candidate);
		}
		// Nearest reachable tile first, then the one farthest from the hazard.
		return choices.stream().min(Comparator.comparingDouble((Point point) -> point.distanceSq(playerTile))
			.thenComparingDouble(point -> -point.distanceSq(hazardTile))).orElse(null);
	}

	/**
	 * Stays put when the player is already within distanceSq 36 of the boss, for example 4 tiles
	 * across and 4 up (32). Otherwise it takes the last point of a path toward the boss, converted
	 * back to world coordinates.
	 */
	static Point firingPosition(int[][] collisionMap, int sceneX, int sceneY, Point playerTile,
		Point bossTile, int plane) throws ThievingAgent.RunStopException
	{
		if (!inVasaArena(playerTile, plane) || !inVasaArena(bossTile, plane))
			throw new ThievingAgent.RunStopException("The ranged Vasa approach left the recorded arena.");
		if (playerTile.distanceSq(bossTile) <= 36.0D) return new Point(playerTile);
		List<Point> path = PathFinder.findPathWithin(collisionMap,
			new Point(playerTile.x - sceneX, playerTile.y - sceneY),
			new Point(bossTile.x - sceneX, bossTile.y - sceneY),
			tile -> inVasaArena(new Point(tile.x + sceneX, tile.y + sceneY), plane), 6);
		if (path.isEmpty()) throw new ThievingAgent.RunStopException(
			"No collision-checked Vasa firing position was found.");
		Point tile = path.get(path.size() - 1);
		return new Point(tile.x + sceneX, tile.y + sceneY);
	}

	/**
	 * The position is computed on the game thread, but the walk is sent from the calling thread.
	 */
	static void moveNearVasa(long runToken, SpawnActions.NearbyEntity vasa) throws Exception
	{
		Point[] destination = { null };
		GameThreadDispatcher.runOnGameThread(() -> {
			LocalPlayer.Entity player = LocalPlayer.snapshot();
			destination[0] = firingPosition(WalkController.getCollisionMap(), player.baseX, player.baseY,
				player.tile, vasa.location, player.plane);
		});
		// A walk is only sent when playerTile differs from the target, and arrival then has up
		// to 10 seconds.
		if (!ThievingAgent.playerTile().equals(destination[0]))
		{
			WalkController.walkToPrecise(runToken, destination[0]);
			WalkController.waitForSettledArrival(runToken, false, 0L, 10_000L);
		}
	}

	/**
	 * Tries eight offsets two tiles away in a rotated order, starting at floorMod(random, 8). For
	 * example, random 5 starts at (-2,2), then (-2,-2), (2,-2), (2,0), and so on, and -1 starts at
	 * (2,-2). Returns the first tile that stays 3–6 tiles from the boss and has a path of two to
	 * four points.
	 */
	static Point findDodgeTile(int[][] collisionMap, int sceneX, int sceneY, Point playerTile,
		Point bossTile, int plane, int random)
	{
		if (!inVasaArena(playerTile, plane) || !inVasaArena(bossTile, plane)) return null;
		int[][] dodgeOffsets = { {2,0}, {0,2}, {-2,0}, {0,-2}, {2,2}, {-2,2}, {-2,-2}, {2,-2} };
		for (int index = 0; index < dodgeOffsets.length; index++)
		{
			int[] offset = dodgeOffsets[Math.floorMod(random + index, dodgeOffsets.length)];
			Point candidate = new Point(playerTile.x + offset[0], playerTile.y + offset[1]);
			if (!inVasaArena(candidate, plane) || candidate.distanceSq(bossTile) < 9.0D
				|| candidate.distanceSq(bossTile) > 36.0D) continue;
			List<Point> path = PathFinder.findPathWithin(collisionMap,
				new Point(playerTile.x - sceneX, playerTile.y - sceneY),
				new Point(candidate.x - sceneX, candidate.y - sceneY),
				tile -> inVasaArena(new Point(tile.x + sceneX, tile.y + sceneY), plane), 0);
			if (path.size() > 1 && path.size() <= 4) return candidate;
		}
		return null;
	}

	/**
	 * Returns true once the walk is sent, without waiting for arrival. The case where no tile is
	 * found is reported by throwing, never by returning false.
	 */
	static boolean dodgeTo(long runToken, SpawnActions.NearbyEntity vasa, int random) throws Exception
	{
		Point[] destination = { null };
		GameThreadDispatcher.runOnGameThread(() -> {
			LocalPlayer.Entity player = LocalPlayer.snapshot();
			destination[0] = findDodgeTile(WalkController.getCollisionMap(), player.baseX, player.baseY,
				player.tile, vasa.location, player.plane, random);
		});
		if (destination[0] == null) throw new ThievingAgent.RunStopException(
			"No short collision-checked Vasa dodge was available; returning home.");
		WalkController.walkToPrecise(runToken, destination[0]);
		return true;
	}

	/**
	 * alive is set the first time both hp and maximum are positive. downed is set when hp later
	 * reads 0 with a positive maximum, and cleared again if hp rises. dead also requires the actor
	 * to be absent.
	 */
	static final class VasaActor
	{
		SpawnActions.NearbyEntity npc;
		boolean present;
		boolean alive;
		boolean downed;
		boolean credited;
		int hp, maximum;
		VasaActor(SpawnActions.NearbyEntity npc) { this.npc = npc; }
		void update(int hp, int maximum, boolean present)
		{
			this.hp = hp; this.maximum = maximum; this.present = present;
			if (hp > 0 && maximum > 0) { alive = true; downed = false; }
			else if (hp == 0 && maximum > 0 && alive) downed = true;
		}
		boolean dead() { return alive && downed && !present; }
	}

	/**
	 * All methods are synchronized, so record and refresh may be called from different threads.
	 */
	static final class VasaTracker
	{
		static final class VasaReading
		{
			final int hp;
			final int maximum;
			final boolean present;
			VasaReading(int hp, int maximum, boolean present)
			{ this.hp = hp; this.maximum = maximum; this.present = present; }
		}

		interface VasaReader
		{
			VasaReading read(SpawnActions.NearbyEntity vasa) throws Exception;
		}

		private static final long STALL_MS = 2L * 60L * 1000L;
		private final Map<Object, VasaActor> actors = new IdentityHashMap<>();
		private boolean crystalsDone;
		private long lastProgress;
		private boolean started;

		synchronized void record(SpawnActions.NearbyEntity actor, int hp, int maximum, boolean present, long nowMillis)
		{
			// Invalid readings are ignored before the stall clock starts, so they neither start
			// the clock nor count as progress.
			if (!isVasa(actor.id, actor.name) || hp < 0 || maximum < 0 || hp > maximum) return;
			if (!started) { started = true; lastProgress = nowMillis; }
			VasaActor current = actors.get(actor.entity);
			// A new record is made for an unseen entity or when the same entity now reports a
			// different id; this resets its alive and credited flags.
			if (current == null || current.npc.id != actor.id)
				actors.put(actor.entity, current = new VasaActor(actor));
			// Compares against the hp stored before this update; only a drop on an actor already
			// seen alive counts as progress.
			if (current.alive && maximum > 0 && hp < current.hp) lastProgress = nowMillis;
			current.npc = actor;
			current.update(hp, maximum, present);
			// The phase counts as done when at least four crystal records are dead and no crystal
			// record is present or still alive. Because && binds tighter than ||, this means
			// present, or alive and not dead.
			boolean allCrystalsDead = actors.values().stream()
				.filter(vasa -> vasa.npc.id == 5660 && vasa.dead()).count() >= 4
				&& actors.values().stream().noneMatch(vasa -> vasa.npc.id == 5660 && (vasa.present || vasa.alive && !vasa.dead()));
			if (crystalsDone && !allCrystalsDead)
				// The crystal phase is no longer complete, so earlier boss credits are cleared.
				for (VasaActor vasa : actors.values()) vasa.credited = false;
			crystalsDone = allCrystalsDead;
			// A boss actor is credited only when it is seen alive and present after the crystal
			// phase is done.
			if (crystalsDone && actor.id != 5660 && hp > 0 && maximum > 0 && present) current.credited = true;
		}

		/**
		 * Iterates over a copy because record may replace a map entry during the loop. A null
		 * reading leaves that actor unchanged.
		 */
		synchronized void refresh(VasaReader reader, long nowMillis) throws Exception
		{
			for (VasaActor vasa : new ArrayList<>(actors.values()))
			{
				VasaReading reading = reader.read(vasa.npc);
				if (reading != null) record(vasa.npc, reading.hp, reading.maximum, reading.present, nowMillis);
			}
		}

		/**
		 * Done when the crystal phase is complete, nothing is loaded, and a credited boss actor is
		 * dead.
		 */
		synchronized boolean completed() { return crystalsDone && actors.values().stream().noneMatch(vasa -> vasa.present)
			&& actors.values().stream().anyMatch(vasa -> vasa.npc.id != 5660 && vasa.credited && vasa.dead()); }
		synchronized boolean isCrystalPhaseDone() { return crystalsDone; }
		synchronized boolean stalled(long nowMillis) { return started && nowMillis - lastProgress >= STALL_MS; }

		synchronized void checkStall(long nowMillis) throws ThievingAgent.RunStopException
		{
			if (completed() || !stalled(nowMillis)) return;
			throw new ThievingAgent.RunStopException("Vasa made no health progress for 120 seconds; "
				+ describe() + ". Returning home to retry the raid.");
		}

		synchronized String describe()
		{
			return "crystal kills=" + actors.values().stream().filter(vasa -> vasa.npc.id == 5660 && vasa.dead()).count()
				+ "/4, loaded actors=" + actors.values().stream().filter(vasa -> vasa.present).count()
				+ ", final boss kill=" + actors.values().stream().anyMatch(vasa -> vasa.npc.id != 5660 && vasa.credited && vasa.dead());
		}
	}

	/**
	 * Unlike VanguardTargeter, the key includes endCycle, and the end cycle has no upper bound
	 * relative to the animation.
	 */
	static final class ShotTracker
	{
		private final Set<String> recentKeys = new HashSet<>();
		static String keyOf(CoxCombatTrace.ProjectileSample sample)
		{ return sample.startCycle + ":" + sample.endCycle + ":" + sample.originX + ":" + sample.originY; }

		/**
		 * Returns the first not-yet-remembered boss projectile that lands within distanceSq 2 of
		 * the player, or null if there is none.
		 */
		CoxCombatTrace.ProjectileSample findShot(List<CoxCombatTrace.ProjectileSample> active, Point playerTile,
			int animationCycle)
		{
			for (CoxCombatTrace.ProjectileSample sample : active)
			{
				if (sample.sourceIndex != 5000 || sample.id != 0 || sample.startCycle - animationCycle > 50
					|| sample.endCycle < animationCycle || !inVasaArena(new Point(sample.originX, sample.originY), 0)
					|| !inVasaArena(new Point(sample.endX, sample.endY), 0)
					|| playerTile.distanceSq(sample.endX, sample.endY) > 2.0D || recentKeys.contains(keyOf(sample)))
					continue;
				return sample;
			}
			return null;
		}

		void remember(CoxCombatTrace.ProjectileSample sample)
		{ if (recentKeys.size() > 256) recentKeys.clear(); recentKeys.add(keyOf(sample)); }
	}

	private VasaRoom() {}
}
