package solritec.core;

import java.awt.Point;
import java.util.Set;
import solritec.core.RaidBot.ActionType;
import solritec.core.RaidBot.CombatStyle;
import solritec.core.RaidBot.NpcActor;
import solritec.core.RaidBot.Snapshot;

/** Short acid escapes between finishing hits on an Olm part. */
final class AcidEscape
{
	int lastBarrierIndex = -1;
	long lastSessionKey = -1L;
	Point escapeTile;
	long nextAllowedAt;
	long confirmedAt;
	boolean finishPending;
	long lastStepAt;
	boolean leave;

	void reset()
	{
		lastBarrierIndex = -1;
		escapeTile = null;
		nextAllowedAt = 0L;
		confirmedAt = 0L;
		finishPending = false;
		leave = false;
		lastStepAt = 0L;
	}

	boolean step(RaidBot bot, Snapshot snapshot, NpcActor head, Set<Point> blocked, boolean shortEscapePending)
			throws Exception
	{
		if (lastBarrierIndex != head.index || lastSessionKey != bot.actionSerial)
		{
			reset();
			lastBarrierIndex = head.index;
			lastSessionKey = bot.actionSerial;
		}
		if (finishPending)
		{
			if (bot.lastAttackTick <= confirmedAt && snapshot.now - confirmedAt < 1_200L)
			{
				if (!shortEscapePending)
				{
					bot.note = "Confirming the finishing shot before the next short acid escape.";
					bot.nextActionAt = snapshot.now + 60L;
					return true;
				}
			}
			else
			{
				nextAllowedAt = Math.max(confirmedAt, bot.lastAttackTick);
				finishPending = false;
				leave = true;
			}
		}
		if (escapeTile != null && !snapshot.tile.equals(escapeTile)
				&& snapshot.now - lastStepAt < 1_200L && AcidAvoidance.canReach(snapshot, escapeTile, blocked))
		{
			bot.note = "Holding the short acid escape between finishing hits.";
			bot.nextActionAt = snapshot.now + 60L;
			return true;
		}
		escapeTile = null;
		if (leave || shortEscapePending || snapshot.now < nextAllowedAt + 2_400L)
		{
			Point target = SnapshotPathFinder.findApproachPoint(snapshot, blocked, head);
			if (target != null && bot.perform2(snapshot, ActionType.WALK,
					"Step clear of acid between finishing hits", target, 100L))
			{
				escapeTile = new Point(target);
				lastStepAt = bot.lastMoveAt = snapshot.now;
				leave = false;
			}
			else
			{
				bot.note = "Rechecking a short safe acid escape; no stationary finishing spam.";
				bot.nextActionAt = snapshot.now + 60L;
			}
		}
		else if (bot.perform2(snapshot, ActionType.NPC, "Attack", head, 100L))
		{
			confirmedAt = snapshot.now;
			finishPending = true;
			bot.note = "Firing a finishing hit between acid escapes.";
		}
		return true;
	}

	static boolean statsDrained(Snapshot snapshot, CombatStyle style)
	{
		if (snapshot.levels == null || snapshot.stats == null
				|| snapshot.levels.length < 7 || snapshot.stats.length < 7)
		{
			return false;
		}
		for (int skill : style == CombatStyle.MAGIC ? new int[] { 6 } : new int[] { 0, 2 })
		{
			if (snapshot.stats[skill] < snapshot.levels[skill] * 0.95)
			{
				return true;
			}
		}
		return false;
	}
}
