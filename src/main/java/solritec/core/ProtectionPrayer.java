/*
 * Chooses a protection prayer from projectile samples and holds it until its deadline. pickPrayer
 * filters the samples and returns the one that ends earliest, with three cycles added.
 * PrayerTracker keeps that choice across calls, and when nothing applies it falls back on the
 * active settings and the melee flag.
 */
package solritec.core;

import java.awt.Point;
import java.util.List;

/**
 * Picks one prayer from the timed projectiles that target the local player and start near a
 * marker. The earliest impact wins; on an equal deadline Magic is preferred.
 */
final class ProtectionPrayer
{
	static final String PROTECT_MAGIC = "Protect from Magic";
	static final String PROTECT_MISSILES = "Protect from Missiles";
	static final String PROTECT_MELEE = "Protect from Melee";

	static String prayerName(int graphic)
	{
		// Graphic 394 maps to Magic and 5004 to Missiles. Any other value gives null, and
		// pickPrayer skips that sample.
		return graphic == 394 ? PROTECT_MAGIC : graphic == 5004 ? PROTECT_MISSILES : null;
	}

	static TimedPrayer pickPrayer(List<CoxCombatTrace.ProjectileSample> samples, int localLane,
	                               int nowCycle, List<Point> causalMarkers)
	{
		CoxCombatTrace.ProjectileSample chosen = null;
		for (CoxCombatTrace.ProjectileSample sample : samples)
		{
			// Skips samples that are not aimed at this lane, are already past their end cycle, or
			// have an unmapped graphic.
			if (!sample.isTargeting(localLane) || sample.endCycle < nowCycle
					|| prayerName(sample.sourceIndex) == null)
			{
				continue;
			}
			// A sample counts only if its origin lies within 8 units of some marker, so an empty
			// marker list rejects every sample.
			if (causalMarkers.stream().noneMatch(marker -> marker.distance(sample.originX, sample.originY) <= 8d))
			{
				continue;
			}
			if (chosen == null || sample.endCycle < chosen.endCycle
					|| (sample.endCycle == chosen.endCycle && sample.sourceIndex == 394))
			{
				chosen = sample;
			}
		}
		// The deadline is the end cycle plus 3; for example, end cycle 100 gives tick 103.
		return chosen == null ? null : new TimedPrayer(prayerName(chosen.sourceIndex), chosen.endCycle + 3);
	}

	/** Keeps the chosen prayer until its deadline passes, then falls back to the active settings. */
	static final class PrayerTracker
	{
		private TimedPrayer lastProtectionPrayer;

		String selectPrayer(List<CoxCombatTrace.ProjectileSample> samples,
		                         int localLane, int nowCycle, List<Point> causalMarkers,
		                         List<Integer> activeSettings, boolean meleeThreat)
		{
			TimedPrayer update = pickPrayer(samples, localLane, nowCycle, causalMarkers);
			// The kept prayer stays while its tick has not passed, unless the new pick has an
			// earlier tick, or the same tick and is Magic. Example: Missiles kept to 103 and a new
			// Magic pick to 103 replace the kept prayer with Magic.
			if (lastProtectionPrayer != null && nowCycle <= lastProtectionPrayer.tick
					&& (update == null || update.tick > lastProtectionPrayer.tick
					|| (update.tick == lastProtectionPrayer.tick
					&& !PROTECT_MAGIC.equals(update.name))))
			{
				return lastProtectionPrayer.name; // the earlier, still active deadline wins
			}
			if (update != null)
			{
				lastProtectionPrayer = update;
				return update.name;
			}
			if (lastProtectionPrayer != null && nowCycle <= lastProtectionPrayer.tick)
			{
				return lastProtectionPrayer.name;
			}
			// With no pick and an expired deadline, the order is: setting 16012 gives Magic, a
			// melee threat gives Melee, setting 16011 gives Missiles, and otherwise Magic.
			lastProtectionPrayer = null;
			if (activeSettings.contains(16012)) return PROTECT_MAGIC;
			if (meleeThreat) return PROTECT_MELEE;
			if (activeSettings.contains(16011)) return PROTECT_MISSILES;
			return PROTECT_MAGIC;
		}
	}

	static final class TimedPrayer
	{
		final String name;
		final int tick;

		TimedPrayer(String name, int tick)
		{
			this.name = name;
			this.tick = tick;
		}
	}

	private ProtectionPrayer()
	{
	}
}
