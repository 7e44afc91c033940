package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * State machine for the VIP looter's optional response to a competing player.
 */
final class RivalAttack
{
	enum RivalState
	{
		NONE, BANK, LEVELS, SPAWN, EQUIP, ENTER, FIGHT, COLLECT, RESTORE
	}

	interface RivalActions
	{
		boolean freeKnife(int itemId, long tick) throws Exception;

		boolean attackRival(Competitors.Competitor rival, long tick) throws Exception;
	}
	static int combatLevelOf(int[] l)
	{
		if (l == null || l.length < 7)
		{
			return -1;
		}
		int b = (int) (.25
				* (l[1] + l[3] + l[5] / 2)
				+ .325 * Math.max(l[0] + l[2],
				Math.max(l[4] * 3 / 2, l[6] * 3 / 2)));
		return b;
	}

	static int[] statsForCombat(int combat)
	{
		if (combat < 5 || combat > 58)
		{
			return null;
		}
		int[] best = null;
		for (int mage = 40; mage >= 1; mage--)
		{
			int meleeFloor = mage * 3 / 2;
			for (int melee = Math.max(2, meleeFloor); melee <= 80; melee++)
			{
				// Starting estimate for the remaining summed levels from the combat formula.
				int minimumAttack = (40 * combat - 13
						* melee + 9) / 10;
				for (int attack = minimumAttack; attack < minimumAttack + 4; attack++)
				{
					int hitpoints = Math.min(70, attack - 1);
					if (hitpoints < 20)
					{
						continue;
					}
					int remainder = attack - hitpoints;
					int strength = Math.min(40, remainder);
					int defence = remainder - strength;
					if (strength < 1 || defence < 0 || defence > 20)
					{
						continue;
					}
					int ranged = defence == 0 ? 1 : 2 * defence;
					int mageMain = melee > meleeFloor ? Math.min(40, melee - 1) : 1;
					int filler = melee > meleeFloor ? melee - mageMain : 1;
					int[] levels = {mageMain, strength, filler, hitpoints, mage,
							ranged, 1};
					if (isValidStats(levels) && combatLevelOf(levels) == combat && (best == null
							|| statScore(levels) > statScore(best)))
					{
						best = levels;
					}
				}
			}
			if (best != null)
			{
				break;
			}
		}
		return best;
	}

	static boolean isValidStats(int[] l)
	{
		if (l == null || l.length < 7)
		{
			return false;
		}
		for (int i = 0; i < 7; i++)
		{
			int minimum = i == 3 ? 20 : 1, maximum = i == 3 ? 70 : 40;
			if (l[i] < minimum || l[i] > maximum)
			{
				return false;
			}
		}
		return true;
	}

	static int[] clampStats(int[] l)
	{
		int[] copy = Arrays.copyOf(l, 7);
		for (int i = 0; i < 7; i++)
		{
			copy[i] = Math.max(i == 3 ? 20 : 1, Math.min(i == 3 ? 70 : 40, copy[i]));
		}
		return copy;
	}

	static int statScore(int[] l)
	{
		return l[4] * 100000 + l[3] * 100 - l[0] - l[2] - l[1] - l[5];
	}

	static int knifeItemFor(int magic)
	{
		return magic >= 40 ? 868 : magic >= 30 ? 867 : magic >= 20 ? 866
				: magic >= 5 ? 865 : 863;
	}

	RivalState state = RivalState.NONE;
	Competitors.RivalTarget target;
	int[] savedLevels, buildLevels;
	int skill, subPhase, attempts, knifeItemId;
	long phaseStartedAt, deadline, resumeAt;
	Point targetPoint;
	boolean active()
	{
		return state != RivalState.NONE;
	}
	boolean isPreparing()
	{
		return state == RivalState.LEVELS || state == RivalState.RESTORE
				|| state == RivalState.SPAWN || state == RivalState.EQUIP;
	}
	boolean fighting()
	{
		return state == RivalState.FIGHT;
	}
	Competitors.Competitor activeCompetitor()
	{
		return target == null || !active()
				|| state == RivalState.RESTORE || state == RivalState.COLLECT ? null
				: target.competitor;
	}
	void reset()
	{
		state = RivalState.NONE;
		target = null;
		buildLevels = savedLevels = null;
		skill = subPhase = attempts = 0;
		resumeAt = 0;
	}
	void interruptForRestore(long now)
	{
		phaseStartedAt = now;
		if (active())
		{
			state = RivalState.RESTORE;
			skill = subPhase = attempts = 0;
			resumeAt = 0;
		}
	}

	/** True while the matched target is still present with the same combat level before the deadline. */
	boolean isSameTargetPresent(RaidBot.Snapshot s)
	{
		if (target == null || s.now > deadline || s.plane != 0)
		{
			return false;
		}
		Competitors.Competitor match = findMatchingTarget(s);
		return match != null && match.combatLevel == target.competitor.combatLevel;
	}

	Competitors.Competitor findMatchingTarget(RaidBot.Snapshot s)
	{
		if (target == null)
		{
			return null;
		}
		return s.competitors.stream().filter(candidate -> candidate.npcId == target.competitor.npcId
				&& candidate.index == target.competitor.index && Competitors.normalizeName(
						candidate.name).equals(Competitors.normalizeName(target.competitor.name)))
				.findFirst().orElse(null);
	}

	void tryStartResponse(BarrowsConfig c, RaidBot.Snapshot s)
	{
		if (active() || !c.config.autoRecover || !c.config.vip || c.pickupTarget != null
				|| c.phase != BarrowsConfig.LooterPhase.LOOT || !c.isNorthOfDitch(s) || !(c.client instanceof RivalActions)
				|| s.levels == null || s.levels.length < 7 || !s.carried.isEmpty() || s.interacting >= 0)
		{
			return;
		}
		Competitors.RivalTarget current = c.competitors.target;
		if (current == null || s.now - current.seenAt > 6000 || current.competitor.combatLevel < 3
				|| current.competitor.combatLevel > c.config.searchRange
				|| current.competitor.hitpoints == 0 || current.competitor.position.distance(s.tile) > 12)
		{
			return;
		}
		int[] build = statsForCombat(current.competitor.combatLevel);
		if (build == null)
		{
			return;
		}
		target = current;
		savedLevels = clampStats(s.levels);
		buildLevels = build;
		knifeItemId = knifeItemFor(build[4]);
		deadline = s.now + 120000;
		state = RivalState.BANK;
		phaseStartedAt = s.now;
		skill = subPhase = attempts = 0;
		c.competitors.target = null;
		c.lootBlocked = true;
		c.phase = BarrowsConfig.LooterPhase.RETURN;
		c.note = "Fresh competing pickup near " + current.competitor.name + " (combat "
				+ current.competitor.combatLevel
				+ "). Banking carried loot before the optional knife response.";
	}

	boolean advance(BarrowsConfig c, RaidBot.Snapshot s) throws Exception
	{
		if (!active())
		{
			return false;
		}
		if (s.now < resumeAt)
		{
			return true;
		}
		if (s.now > deadline && state != RivalState.RESTORE && state != RivalState.COLLECT)
		{
			state = RivalState.RESTORE;
			skill = subPhase = attempts = 0;
			phaseStartedAt = s.now;
			c.phase = BarrowsConfig.LooterPhase.RETURN;
			c.note = "The competitor incident expired. Returning to bank without acquiring another player.";
		}
		boolean trusted = c.ditch != null && c.canReachBank(s) && s.interacting < 0;
		if (state == RivalState.BANK)
		{
			if (c.phase != BarrowsConfig.LooterPhase.BANKED || !trusted)
			{
				return false;
			}
			state = RivalState.LEVELS;
			phaseStartedAt = s.now;
		}
		if (state == RivalState.RESTORE)
		{
			if (!trusted)
			{
				return false;
			}
			if (s.bank)
			{
				return false;
			}
			RaidBot.InventoryItem knife = s.carried.stream()
					.filter(item -> item.containerId == 1688 && item.itemId == knifeItemId)
					.findFirst().orElse(null);
			if (knife != null)
			{
				performAction(c, s, RaidBot.ActionType.ITEM, "Remove", knife, 650);
				return true;
			}
			if (!s.inventory.isEmpty())
			{
				c.phase = BarrowsConfig.LooterPhase.BANK;
				return false;
			}
			if (savedLevels == null)
			{
				reset();
				return false;
			}
			if (applyLevels(c, s, savedLevels))
			{
				reset();
				c.phase = BarrowsConfig.LooterPhase.ENTER;
				c.lootReady = true;
				c.lastProgress = s.now;
				c.note = "Original levels restored. Returning to normal VIP looting.";
			}
			return true;
		}
		if (state == RivalState.LEVELS)
		{
			if (!trusted)
			{
				c.phase = BarrowsConfig.LooterPhase.RETURN;
				return false;
			}
			if (s.bank)
			{
				performAction(c, s, RaidBot.ActionType.CLOSE, "Close", null, 500);
				return true;
			}
			if (applyLevels(c, s, buildLevels))
			{
				state = RivalState.SPAWN;
				attempts = 0;
				phaseStartedAt = s.now;
			}
			return true;
		}
		if (state == RivalState.SPAWN)
		{
			if (!trusted)
			{
				return abortTo(c, s, "Safe-zone preparation interrupted.");
			}
			if (s.inventoryItem(knifeItemId) != null)
			{
				state = RivalState.EQUIP;
				attempts = 0;
				return true;
			}
			if (++attempts > 3 || s.now - phaseStartedAt > 15000)
			{
				return abortTo(c, s, "Free knives were not confirmed. No competitor attack was sent.");
			}
			boolean sent = ((RivalActions) c.client).freeKnife(knifeItemId, c.inputGeneration);
			resumeAt = s.now + 2500;
			c.note = sent ? "Spawning a free knife stack; waiting for the inventory receipt."
					: "The free knife is unavailable on this server. Retrying within the preparation limit.";
			return true;
		}
		if (state == RivalState.EQUIP)
		{
			if (s.hasEquipped(knifeItemId))
			{
				state = RivalState.ENTER;
				c.phase = BarrowsConfig.LooterPhase.ENTER;
				return false;
			}
			RaidBot.InventoryItem knife = s.inventoryItem(knifeItemId);
			if (knife == null || ++attempts > 4)
			{
				return abortTo(c, s, "Knife equipment was not confirmed.");
			}
			String verb = LoadoutValidator.equipVerb(knife);
			if (verb == null)
			{
				return abortTo(c, s, "The spawned item is not a usable knife.");
			}
			performAction(c, s, RaidBot.ActionType.ITEM, verb, knife, 700);
			return true;
		}
		if (state == RivalState.ENTER)
		{
			if (!c.isNorthOfDitch(s))
			{
				return false;
			}
			List<Competitors.Competitor> matches = new ArrayList<>();
			for (Competitors.Competitor candidate : s.competitors)
			{
				if (Competitors.normalizeName(candidate.name).equals(Competitors.normalizeName(target.competitor.name))
						&& candidate.combatLevel == target.competitor.combatLevel
						&& candidate.hitpoints != 0)
				{
					matches.add(candidate);
				}
			}
			if (matches.size() != 1)
			{
				return abortTo(c, s, "The same named competitor was not visible after banking. Returning to normal looting.");
			}
			target = new Competitors.RivalTarget(matches.get(0), target.seenAt,
					target.sourceTag);
			state = RivalState.FIGHT;
			attempts = 0;
			phaseStartedAt = s.now;
			resumeAt = 0;
		}
		if (state == RivalState.FIGHT)
		{
			Competitors.Competitor current = findMatchingTarget(s);
			if (current != null && current.combatLevel != target.competitor.combatLevel)
			{
				return abortTo(c, s, "The same target changed combat level to " + current.combatLevel
						+ ". Banking before any new build; no replacement target selected.");
			}
			if (current != null && current.hitpoints == 0)
			{
				targetPoint = new Point(current.position);
				state = RivalState.COLLECT;
				phaseStartedAt = s.now;
				c.phase = BarrowsConfig.LooterPhase.LOOT;
				c.lootBlocked = false;
				c.lootTarget = null;
				c.pickupTarget = null;
				c.note = "The same target's zero-HP receipt was observed. Collecting nearby eligible drops, then banking immediately.";
				return true;
			}
			boolean targetOrder = isSameTargetPresent(s) && current != null
					&& current.position.y > c.ditch.y + 1
					&& current.position.y <= c.ditch.y + 22
					&& current.position.distance(s.tile) <= 15 && s.hasEquipped(knifeItemId)
					&& s.ownCombatLevel == current.combatLevel;
			if (!targetOrder)
			{
				return abortTo(c, s, "Target, combat match or knife receipt changed. No replacement target selected.");
			}
			if (s.hp <= Math.max(5, s.maxHp * 35 / 100) || s.now - phaseStartedAt > 45000)
			{
				return abortTo(c, s, "Returning to safety before the optional response runs out of health or time.");
			}
			if (s.interacting == 32768 + current.index)
			{
				resumeAt = s.now + 250;
				c.lastProgress = s.now;
				c.note = "Fighting the same fresh competitor: " + current.name + ".";
				return true;
			}
			if (!((RivalActions) c.client).attackRival(current, c.inputGeneration)
					&& ++attempts >= 4)
			{
				return abortTo(c, s, "No native Attack option was available for the matched competitor. Returning to looting.");
			}
			resumeAt = s.now + 1200;
			c.note = "Requesting a native Attack on " + current.name + "; waiting for engagement.";
			return true;
		}
		if (state == RivalState.COLLECT)
		{
			if (c.phase == BarrowsConfig.LooterPhase.BANKED)
			{
				state = RivalState.RESTORE;
				skill = subPhase = attempts = 0;
				phaseStartedAt = s.now;
				return true;
			}
			if (c.phase == BarrowsConfig.LooterPhase.LOOT)
			{
				c.lootBlocked = false;
				if (s.now - phaseStartedAt < 1500)
				{
					resumeAt = s.now + 150;
					return true;
				}
				if (!s.groundItemsVisible)
				{
					return true;
				}
				boolean currentTileLoot = s.groundItems.stream().anyMatch(item -> c.isLootTarget(s, item)
						&& item.tile.distance(targetPoint) <= 4);
				if (!currentTileLoot && c.pickupTarget == null)
				{
					c.phase = BarrowsConfig.LooterPhase.RETURN;
					state = RivalState.RESTORE;
					skill = subPhase = attempts = 0;
					phaseStartedAt = s.now;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	boolean abortTo(BarrowsConfig c, RaidBot.Snapshot s, String reason)
	{
		state = RivalState.RESTORE;
		skill = subPhase = attempts = 0;
		phaseStartedAt = s.now;
		resumeAt = 0;
		c.phase = BarrowsConfig.LooterPhase.RETURN;
		c.note = reason;
		return true;
	}
	boolean applyLevels(BarrowsConfig c, RaidBot.Snapshot s, int[] target) throws Exception
	{
		if (s.levels == null || s.levels.length < 7)
		{
			return false;
		}
		if (s.levelPromptOpen && (skill == 7 || subPhase == 0 || s.levels[skill] == target[skill]))
		{
			c.closeLevelPrompt(s);
			phaseStartedAt = s.now;
			return false;
		}
		while (skill < 7 && s.levels[skill] == target[skill])
		{
			skill++;
			subPhase = 0;
			attempts = 0;
			phaseStartedAt = s.now;
		}
		if (skill == 7)
		{
			return true;
		}
		if (s.now - phaseStartedAt > 15000 || attempts >= 4)
		{
			c.stopWith("Competitor build/restore could not confirm skill " + skill
					+ ". Check the native level restriction; restart manually.");
			return false;
		}
		if (subPhase > 0 && !s.levelPromptOpen && s.now - phaseStartedAt >= 1800)
		{
			subPhase = 0;
			attempts++;
		}
		if (subPhase == 0)
		{
			if (performAction(c, s, RaidBot.ActionType.LEVEL, "Set competitor build level", skill, 600))
			{
				subPhase = 1;
				phaseStartedAt = s.now;
			}
			else
			{
				attempts++;
			}
		}
		else if (subPhase == 1 && s.levelPromptOpen && performAction(c, s, RaidBot.ActionType.NUMBER,
				"Enter level", Integer.toString(target[skill]), 700))
		{
			subPhase = 2;
		}
		return false;
	}

	boolean performAction(BarrowsConfig c, RaidBot.Snapshot s, RaidBot.ActionType type, String label,
			Object value, int pause) throws Exception
	{
		boolean performed = c.client.perform(
				new RaidBot.Action(type, label, value, c.inputGeneration));
		resumeAt = s.now + (performed ? pause : 500);
		c.lastProgress = s.now;
		return performed;
	}

}
