package solritec.core;

import java.awt.Point;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import solritec.core.RaidBot.ActionType;
import solritec.core.RaidBot.NpcActor;
import solritec.core.RaidBot.OlmPart;
import solritec.core.RaidBot.Projectile;
import solritec.core.RaidBot.SceneObject;
import solritec.core.RaidBot.Snapshot;

/** Predicts Olm acid danger and creates collision-safe straight escapes. */
final class AcidAvoidance
{
	static final long ACID_DURATION = 13_800L;
	static final long POOL_DURATION = 9_000L;

	final Set<Point> acidTiles = new HashSet<>();
	final Map<Point, Long> poolExpiry = new HashMap<>();
	final Set<Object> seenProjectiles = Collections.newSetFromMap(new IdentityHashMap<>());
	long acidStart;
	long acidEnd;
	long moveStartedAt;
	Point escapeTile;
	Point lastTile;
	int lastDirection = -1;

	void reset()
	{
		acidTiles.clear();
		poolExpiry.clear();
		seenProjectiles.clear();
		acidStart = 0L;
		acidEnd = 0L;
		moveStartedAt = 0L;
		escapeTile = null;
		lastTile = null;
		lastDirection = -1;
	}

	void onMessage(String text, Snapshot snapshot)
	{
		if (text.contains("smothered you in acid") || text.contains("you are covered in acid"))
		{
			acidStart = snapshot.now;
			acidEnd = snapshot.now + ACID_DURATION;
			escapeTile = null;
		}
	}

	void update(Snapshot snapshot)
	{
		poolExpiry.entrySet().removeIf(entry -> entry.getValue() <= snapshot.now);
		acidTiles.clear();
		for (SceneObject object : snapshot.sceneObjects)
		{
			if (object.id == 30_032
					|| ReflectUtil.cleanLowerText(object.name).equals("acid pool"))
			{
				acidTiles.add(object.tile());
			}
		}
		for (Projectile projectile : snapshot.projectiles)
		{
			if (!projectile.active || projectile.id != 1354 || projectile.arrival < snapshot.cycle)
			{
				continue;
			}
			long start = snapshot.now
					+ Math.max(0, projectile.arrival - snapshot.cycle) * 20L;
			poolExpiry.merge(new Point(projectile.x, projectile.y),
					start + POOL_DURATION, Math::max);
			if (projectile.target < 0 && -projectile.target - 1 == snapshot.noTarget
					&& (projectile.source == null ? acidEnd == 0L : seenProjectiles.add(projectile.source)))
			{
				acidStart = start;
				acidEnd = start + ACID_DURATION;
				escapeTile = null;
			}
		}
		if (isAcidActive(snapshot.now) && snapshot.tile != null)
		{
			poolExpiry.put(new Point(snapshot.tile), snapshot.now + POOL_DURATION);
		}
		if (lastTile == null || !lastTile.equals(snapshot.tile))
		{
			lastTile = snapshot.tile == null ? null : new Point(snapshot.tile);
			moveStartedAt = snapshot.now;
		}
		if (!isAcidActive(snapshot.now) && !isOnAcid(snapshot))
		{
			escapeTile = null;
		}
	}

	boolean isAcidActive(long now)
	{
		return acidEnd > 0L && now >= acidStart && now < acidEnd;
	}

	Set<Point> blockedTiles()
	{
		Set<Point> blocked = new HashSet<>(acidTiles);
		blocked.addAll(poolExpiry.keySet());
		return blocked;
	}

	boolean isOnAcid(Snapshot snapshot)
	{
		return snapshot.tile != null
				&& (acidTiles.contains(snapshot.tile) || poolExpiry.containsKey(snapshot.tile));
	}

	boolean isEscapeNeeded(Snapshot snapshot)
	{
		return (isAcidActive(snapshot.now) || isOnAcid(snapshot))
				&& (escapeTile == null || snapshot.tile.equals(escapeTile)
				|| snapshot.now - moveStartedAt >= 1_200L
				|| !canReach(snapshot, escapeTile, blockedTiles()));
	}

	static boolean isInHazard(Snapshot snapshot, Point tile)
	{
		for (NpcActor npc : snapshot.npcs)
		{
			if (npc.part != OlmPart.OTHER && tile.x >= npc.tile.x && tile.x < npc.tile.x + npc.size
					&& tile.y >= npc.tile.y && tile.y < npc.tile.y + npc.size)
			{
				return true;
			}
		}
		return false;
	}

	static boolean canReach(Snapshot snapshot, Point target, Set<Point> blocked)
	{
		if (target == null || snapshot.tile == null || target.equals(snapshot.tile)
				|| target.x != snapshot.tile.x && target.y != snapshot.tile.y)
		{
			return false;
		}
		Point current = new Point(snapshot.tile);
		int dx = Integer.signum(target.x - current.x);
		int dy = Integer.signum(target.y - current.y);
		for (int step = 0; step < 12 && !current.equals(target); step++)
		{
			Point next = new Point(current.x + dx, current.y + dy);
			if (isInHazard(snapshot, next) || !SnapshotPathFinder.canStep(snapshot, current, next, blocked))
			{
				return false;
			}
			current = next;
		}
		return current.equals(target);
	}

	Point findEscape(Snapshot snapshot, Set<Point> blocked)
	{
		Point best = null;
		int bestDirection = -1;
		int bestScore = Integer.MIN_VALUE;
		for (int direction = 0; direction < 4; direction++)
		{
			Point position = new Point(snapshot.tile);
			int clear = 0;
			for (int step = 0; step < 6; step++)
			{
				Point next = new Point(position.x + SnapshotPathFinder.DX[direction],
						position.y + SnapshotPathFinder.DY[direction]);
				if (isInHazard(snapshot, next) || !SnapshotPathFinder.canStep(snapshot, position, next, blocked))
				{
					break;
				}
				position = next;
				clear++;
			}
			int score = clear * 10 + (lastDirection == direction ? 4 : 0)
					- (lastDirection >= 0 && (lastDirection ^ 1) == direction ? 8 : 0);
			if (clear > 0 && score > bestScore)
			{
				best = position;
				bestDirection = direction;
				bestScore = score;
			}
		}
		if (best != null)
		{
			lastDirection = bestDirection;
		}
		return best;
	}

	boolean moveClear(RaidBot bot, Snapshot snapshot, Set<Point> extraBlocked) throws Exception
	{
		if (!isAcidActive(snapshot.now) && !isOnAcid(snapshot))
		{
			return false;
		}
		Set<Point> blocked = blockedTiles();
		blocked.addAll(extraBlocked);
		if (escapeTile != null && !snapshot.tile.equals(escapeTile)
				&& snapshot.now - moveStartedAt < 1_200L && canReach(snapshot, escapeTile, blocked))
		{
			return false;
		}
		escapeTile = findEscape(snapshot, blocked);
		if (escapeTile == null)
		{
			return false;
		}
		if (bot.perform2(snapshot, ActionType.WALK, "Keep moving clear of acid", escapeTile, 100L))
		{
			moveStartedAt = snapshot.now;
			return true;
		}
		escapeTile = null;
		return false;
	}
}
