package solritec.core;

import java.awt.Point;
import java.util.Locale;
import solritec.core.RaidBot.ActionType;
import solritec.core.RaidBot.InventoryItem;
import solritec.core.RaidBot.NpcActor;
import solritec.core.RaidBot.OlmPart;
import solritec.core.RaidBot.RaidStage;
import solritec.core.RaidBot.SceneObject;
import solritec.core.RaidBot.Snapshot;

/** Barrier entry and server-position confirmation before the Olm fight. */
final class RoatBarrierPhase
{
	Point clickTile;
	long enteredAt;
	Point barrierFrom;
	int baseX;
	int baseY;
	int plane;

	void reset()
	{
		clickTile = null;
		enteredAt = 0L;
		barrierFrom = null;
	}

	void refreshTimer(long now)
	{
		if (enteredAt > 0L)
		{
			enteredAt = now;
		}
	}

	void step(RaidBot bot, Snapshot snapshot) throws Exception
	{
		NpcActor head = snapshot.npcPart(OlmPart.HEAD);
		SceneObject barrier = RaidBot.findObject(snapshot, "barrier");
		if (!bot.fightEntered && barrier == null)
		{
			RaidStage detected = RaidBot.stageOf(snapshot);
			if (detected == RaidStage.PASSAGE || detected == RaidStage.PREPARE)
			{
				bot.enterStage(detected, snapshot.now, "Current raid room rechecked. Continuing "
						+ detected.name().toLowerCase(Locale.ROOT) + "...");
				return;
			}
		}
		if (bot.fightEntered && head != null)
		{
			boolean compoundChanged = snapshot.baseX != baseX || snapshot.baseY != baseY
					|| snapshot.plane != plane;
			boolean crossed = barrier != null && barrierFrom != null
					&& !RaidBot.isPastLine(barrierFrom, bot.barrierTile, head.tile)
					&& RaidBot.isPastLine(snapshot.tile, bot.barrierTile, head.tile);
			if (crossed || compoundChanged && barrier == null)
			{
				ThievingAgent.log("Roat barrier placement: from=" + barrierFrom
						+ " barrier=" + bot.barrierTile + " current=" + snapshot.tile
						+ " head=" + head.tile + " side=" + crossed + " map=" + compoundChanged);
				bot.enterStage(RaidStage.FIGHT, snapshot.now,
						"Barrier crossing confirmed. Normal Olm / phase " + bot.phase);
				return;
			}
		}
		if (!bot.fightEntered && !RaidBot.hasFullKit(snapshot))
		{
			bot.enterStage(RaidStage.PREPARE, snapshot.now,
					"Collecting the missing free raid supplies before entering Olm.");
			return;
		}
		if (!bot.fightEntered)
		{
			if (bot.consumptionPending(snapshot))
			{
				return;
			}
			InventoryItem staminaPotion = RaidBot.findConsumable(snapshot, "stamina potion");
			if (staminaPotion != null && snapshot.energy < 70
					&& snapshot.now >= bot.staminaCooldowns.getOrDefault(OlmPart.OTHER, 0L))
			{
				if (bot.perform2(snapshot, ActionType.ITEM, "Drink", staminaPotion, 450L))
				{
					bot.staminaCooldowns.put(OlmPart.OTHER, snapshot.now + 120_000L);
				}
				return;
			}
			InventoryItem serum = RaidBot.findConsumable(snapshot, "sanfew serum");
			if (serum != null && snapshot.now >= bot.sanfewUntil)
			{
				if (bot.perform2(snapshot, ActionType.ITEM, "Drink", serum, 600L))
				{
					bot.sanfewUntil = snapshot.now + 360_000L;
				}
				return;
			}
			InventoryItem overload = RaidBot.findConsumable(snapshot, "overload");
			if (overload != null && snapshot.now >= bot.overloadUntil && snapshot.hp > 50)
			{
				if (bot.perform2(snapshot, ActionType.ITEM, "Drink", overload, 600L))
				{
					bot.overloadUntil = snapshot.now + 300_000L;
				}
				return;
			}
			if (bot.overloadUntil > snapshot.now && snapshot.now < bot.overloadUntil - 294_000L)
			{
				bot.note = "Waiting for the Overload drain and healing before crossing Olm.";
				bot.nextActionAt = snapshot.now + 100L;
				return;
			}
			if (bot.overloadUntil > snapshot.now && snapshot.hp < snapshot.maxHp)
			{
				bot.heal(snapshot);
				return;
			}
			InventoryItem enhance = RaidBot.findConsumable(snapshot, "prayer enhance");
			if (enhance != null && snapshot.now >= bot.prayerEnhanceUntil)
			{
				if (bot.perform2(snapshot, ActionType.ITEM, "Drink", enhance, 600L))
				{
					bot.prayerEnhanceUntil = snapshot.now + 290_000L;
				}
				return;
			}
			if (RaidBot.lowStats(snapshot) ||
					snapshot.levels != null && snapshot.stats != null
					&& snapshot.levels.length > 6 && snapshot.stats.length > 6
					&& snapshot.stats[6] < snapshot.levels[6])
			{
				InventoryItem restore = RaidBot.findConsumable(snapshot, "revitalisation", "super restore");
				if (restore != null)
				{
					bot.perform2(snapshot, ActionType.ITEM, "Drink", restore, 600L);
					return;
				}
			}
			if (bot.dropDose(snapshot))
			{
				bot.enterStage(RaidStage.PREPARE, snapshot.now,
						"Refilling the free raid doses used during preparation before crossing Olm.");
				return;
			}
		}
		if (!bot.ensureProtectionPrayer(snapshot))
		{
			return;
		}
		if (bot.selectWidget(snapshot, "begin the raid", "enter", "pass", "yes", "continue"))
		{
			if (bot.pendingWidget != null && DialogueMatcher.matchesCommand(bot.pendingWidget.text, "yes"))
			{
				clickTile = new Point(snapshot.tile);
				enteredAt = snapshot.now;
				bot.fightEntered = true;
				barrierFrom = new Point(snapshot.tile);
				if (barrier != null)
				{
					bot.barrierTile = barrier.tile();
				}
				baseX = snapshot.baseX;
				baseY = snapshot.baseY;
				plane = snapshot.plane;
				ThievingAgent.log("Roat barrier confirmation: from=" + barrierFrom
						+ " barrier=" + bot.barrierTile + " head=" + (head == null ? null : head.tile));
			}
			return;
		}
		if (bot.fightEntered)
		{
			if (snapshot.now - enteredAt > 10_000L)
			{
				bot.stopWith("Barrier entry was not confirmed. No repeated Pass or raid-forfeit confirmation was sent.");
			}
			else
			{
				bot.note = "Waiting for the server to place the character inside Olm. Holding the barrier click.";
				bot.nextActionAt = snapshot.now + 150L;
			}
			return;
		}
		if (barrier != null)
		{
			if (bot.interactObject(snapshot, barrier, "Pass", "Enter", "Open", "Quick-enter"))
			{
				bot.fightEntered = true;
				bot.barrierTile = barrier.tile();
				barrierFrom = new Point(snapshot.tile);
				clickTile = null;
				enteredAt = snapshot.now;
				baseX = snapshot.baseX;
				baseY = snapshot.baseY;
				plane = snapshot.plane;
			}
		}
		else
		{
			RaidStage detected = RaidBot.stageOf(snapshot);
			if (detected == RaidStage.PASSAGE || detected == RaidStage.PREPARE)
			{
				bot.enterStage(detected, snapshot.now, "Current raid room rechecked. Continuing "
						+ detected.name().toLowerCase(Locale.ROOT) + "...");
			}
			else
			{
				bot.note = "Waiting for the actual chamber barrier.";
			}
		}
	}
}
