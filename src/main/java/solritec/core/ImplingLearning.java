/*
 * Learns which teleport destinations and map tiles yield rare impling catches or deaths, and uses
 * that to choose trips and to vet spots and routes. Events from trackVisit, recordDeath and
 * recordCatch pass through logEvent into one shared Learner. The Learner keeps time-decayed scores
 * per normalized area name and per 32-tile square. The same events are queued as CSV rows for a
 * daemon thread from startJournal, which first rebuilds the Learner from the journal (or migrates
 * the older observations file) and then appends rows indefinitely. pickTargetWith turns
 * Learner.score into a weighted random choice, isSafeSpot and isRouteSafe filter by wilderness
 * band and nearby threat points, and buildPanel and refresh display Learner.summary.
 */
package solritec.core;

import java.awt.Component;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.ToIntFunction;

import javax.swing.JPanel;
import javax.swing.JTextArea;

final class ImplingLearning
{
	/**
	 * Counters for one area or tile: deaths and catches are raw totals used by the summary, while
	 * visits, deathScore and catchScore fade with a 14-day time constant.
	 */
	static final class SpotStats
	{
		String name;
		Point spot;
		int plane;
		boolean safe;
		long time;
		long deaths;
		long catches;
		double visits, deathScore, catchScore;

		/**
		 * Ages the scores from time to now and never moves time backwards; a fresh record (time 0)
		 * is not scaled. For example, 14 days elapsed multiplies each score by e^-1, about 0.37.
		 */
		void decay(long now)
		{
			if (time > 0 && now > time)
			{
				double factor = Math.exp(-(now - time) / (14.0 * 24 * 60 * 60 * 1000.0));
				visits *= factor;
				deathScore *= factor;
				catchScore *= factor;
			}
			time = Math.max(time, now);
		}
	}

	static final class Learner
	{
		/**
		 * Both maps are TreeMaps, so iteration follows key order, which the summary and the tile
		 * cap rely on.
		 */
		final Map<String, SpotStats> byArea = new TreeMap<>();
		final Map<String, SpotStats> byTile = new TreeMap<>();

		/**
		 * Groups positions into 32x32 squares per level; for example, (3210, 3425) on level 0
		 * gives "0:100:107".
		 */
		private static String tileKey(Point p, int level)
		{
			return level + ":" + p.x / 32 + ":" + p.y / 32;
		}

		synchronized void record(String event, String locationName, Point spot,
				int level, long amount, boolean safe, String catchName, long time)
		{
			// Invalid input is dropped silently: unknown events, catch types outside the five
			// listed, an empty name, a null spot, coordinates outside 1..16000, levels outside
			// 0..3, or amounts outside 1..1,000,000.
			if (!event.matches("visit|death|catch")
					|| event.equals("catch") && !catchName.matches("blood|cursed|infernal|elderblood|lucky")
					|| locationName.isEmpty() || spot == null || spot.x < 1 || spot.y < 1
					|| spot.x > 16000 || spot.y > 16000 || level < 0 || level > 3
					|| amount < 1 || amount > 1_000_000)
				return;

			SpotStats stats = byArea.computeIfAbsent(ImplingTeleports.normalize(locationName), k -> new SpotStats());
			stats.name = locationName;
			SpotStats precise = byTile.computeIfAbsent(tileKey(spot, level), k -> new SpotStats());
			precise.name = locationName;

			for (SpotStats item : new SpotStats[] { stats, precise })
			{
				// Because decay only moves forward, an event older than the record is discounted
				// by its age instead. A replayed event 14 days older adds about 0.37, and only an
				// event at least as new as the record overwrites spot, plane and safe.
				boolean latest = time >= item.time;
				double factor = Math.exp(-Math.max(0, item.time - time) /
						(14.0 * 24 * 60 * 60 * 1000.0));
				item.decay(time);
				if (event.equals("visit"))
				{
					item.visits += factor;
					if (latest)
					{
						item.spot = new Point(spot);
						item.plane = level;
						item.safe = safe;
					}
				}
				else if (event.equals("death"))
				{
					item.deathScore += factor;
					item.deaths += 1;
				}
				else if (event.equals("catch") && !catchName.equals("blood"))
				{
					// Rarer types weigh more; for example, 2 lucky catches at factor 1 add 10 to
					// catchScore.
					item.catchScore += amount * ImplingLearning.catchWeight(catchName) * factor;
					item.catches += amount;
				}
			}
			// Caps tile records at 2048 by evicting the smallest key in TreeMap order, which is
			// not necessarily the oldest tile.
			if (byTile.size() > 2048)
				byTile.remove(byTile.keySet().iterator().next());
		}

		/**
		 * Starts from a prior that grows with band: band 0 or 1 gives 2, band 5 gives 10. Learned
		 * data adds the catch rate (capped at 25) and divides by a death penalty. With prior 2,
		 * visits 8, catchScore 50 and deathScore 1, the result is (2 + 5) / 1.8 ≈ 3.89. The result
		 * is floored at 0.05, so only the safeOnly branch can return 0.
		 */
		synchronized double score(String name, String area, int band, boolean safeOnly, long now)
		{
			SpotStats stats = byArea.get(ImplingTeleports.normalize(name));
			double prior = 2 + Math.max(0, band - 1) * 2;
			if (stats != null)
			{
				stats.decay(now);
				prior = (prior + Math.min(25.0, stats.catchScore / (stats.visits + 2.0)))
						/ (1.0 + 8.0 * stats.deathScore / (stats.visits + 2.0));
			}
			if (ImplingTeleports.isBossName(name))
				prior *= 1.25;
			if (ImplingTeleports.normalize(area).equals(ImplingTeleports.normalize(name)))
				prior *= 0.6;
			if (safeOnly)
			{
				// Favour verified level 10-25 Deep Wild spots; unknown areas are down-weighted.
				if (stats != null && stats.spot != null)
				{
					int verified = Hotspots.wildernessBand(stats.spot);
					if (stats.plane != 0 || verified < 10 || verified > 25  || stats.safe )
						return 0;
					prior *= 4.0;
				}
				else
				{
					prior *= 0.25;
				}
			}
			return Math.max(0.05, prior);
		}

		/**
		 * Returns the tile's catch rate capped at 8 minus a death penalty capped at 20, so the
		 * range is -20..8 and an unseen tile gives 0. For example, catchScore 6, visits 1 and
		 * deathScore 1 give 2 - 4 = -2.
		 */
		synchronized double tileScore(Point spot, int level, long now)
		{
			SpotStats stats = byTile.get(tileKey(spot, level));
			if (stats == null) return 0;
			stats.decay(now);
			return Math.min(8.0, stats.catchScore / (stats.visits + 2.0)) -
					Math.min(20.0, stats.deathScore * 4.0);
		}

		synchronized String summary()
		{
			StringBuilder output = new StringBuilder(Hotspots.describePolicy())
					.append("\nLearned destinations: ").append(byArea.size()).append('\n');
			// Lists the four destinations with the most raw catches, highest first.
			byArea.values().stream()
					.sorted(Comparator.comparingLong((SpotStats item) -> item.catches).reversed())
					.limit(4)
					.forEach(item -> output.append(item.name).append(": rare ").append(item.catches)
							.append(" | deaths ").append(item.deaths).append('\n'));
			return output.toString();
		}
	}

	/**
	 * The single shared instance; its methods are synchronized because the journal thread replays
	 * into it while game code records.
	 */
	private static final Learner learner = new Learner();
	/**
	 * Bounded at 256 rows; logEvent drops rows once the queue is full.
	 */
	private static final BlockingQueue<String> journalQueue = new ArrayBlockingQueue<>(256);
	private static volatile boolean journaling;
	/**
	 * Limits trackVisit to one visit row per activity; setActivity resets it.
	 */
	private static volatile boolean visitLogged;
	private static volatile String activity = "";
	/**
	 * Last loaded player sample taken away from home; recordDeath charges deaths here and
	 * recordCatch takes its plane.
	 */
	private static volatile LocalPlayer.Entity currentSpot;
	private static int catchWeight(String catchName)
	{
		switch (catchName)
		{
			case "lucky": return 5;
			case "elderblood": return 4;
			case "infernal": return 3;
			case "cursed": return 2;
			default: return 1;
		}
	}

	/**
	 * Only the first call starts the writer. An existing journal is replayed; otherwise older
	 * observations are migrated, and CREATE_NEW never overwrites an existing journal.
	 */
	static void startJournal()
	{
		if (journaling) return;
		journaling = true;
		Path file = ThievingAgent.scriptDirectory().resolve("impling-experience.csv");
		Thread thread = new Thread(() -> {
			try
			{
				if (Files.isRegularFile(file))
					ImplingLearning.replayJournal(learner, file, System.currentTimeMillis());
				else
				{
					List<String> migrated = new ArrayList<>();
					ImplingLearning.importObservations(learner, ThievingAgent.scriptDirectory().resolve("impling-observations.csv"), System.currentTimeMillis(), migrated);
					if (!migrated.isEmpty()) Files.writeString(file, "event,time,area_b64,x,y,plane,amount,multi,type\n" + String.join("\n", migrated) + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
				}
				// Writes the header whenever the file is missing or empty, so each row stays in
				// the nine-field layout that replayJournal expects.
				while (true)
				{
					String row = journalQueue.take();
					boolean fresh = !Files.exists(file) || Files.size(file) == 0;
					Files.writeString(file, (fresh ? "event,time,area_b64,x,y,plane,amount,multi,type\n" : "") + row + "\n",
							StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
			}
			catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
			catch (Exception ex) { ThievingAgent.log("Impling learning journal: " + ThievingAgent.describeError(ex)); }
		}, "RSPSMate-Impling-Experience");
		// Daemon, so the endless take loop does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Switching activity allows one new visit row and forgets the old sample, so a later death is
	 * not charged to the previous area.
	 */
	static void setActivity(String area)
	{
		activity = area;
		visitLogged = false;
		currentSpot = null;
	}

	/**
	 * Meant to be called repeatedly; it only samples while journaling in implings mode, outside
	 * respawn waits, and with an activity set.
	 */
	static void trackVisit()
	{
		if (!journaling || !ThievingAgent.running || !ThievingAgent.mode.equals("implings") ||
				ImplingTask.respawnWaiting || activity.isEmpty()) return;
		try
		{
			LocalPlayer.Entity player = LocalPlayer.current();
			if (!player.isLoaded())
			{
				return;
			}
			if (player.home())
			{
				currentSpot = null;
				return;
			}
			// Samples with currentStat(3) at or below zero are not kept as currentSpot.
			if (SpawnActions.currentStat(3) <= 0) return;
			currentSpot = player;
			if (!visitLogged)
			{
				visitLogged = true;

				logEvent("visit", activity, player.tile, player.plane, 1, Hotspots.isTileAllowed(player.tile), "");

			}
		}
		catch (Exception failed)
		{
			/*~ Player state is optional for observation only. ~*/
		}
	}

	/**
	 * Clearing currentSpot means a second call without a new sample records nothing.
	 */
	static void recordDeath()
	{
		LocalPlayer.Entity death = currentSpot;
		if (death != null && !death.home())
		{
			logEvent("death", activity, death.tile, death.plane, 1, Hotspots.isTileAllowed(death.tile), "");
		}
		currentSpot = null;
	}

	static void recordCatch(SpawnActions.NearbyEntity impling, String type, long size)
	{
		if (!journaling || type.isEmpty()) return;
		// Falls back to plane 0 when no sample exists, and attributes the catch to the current
		// teleport destination.
		int level = currentSpot == null ? 0 : currentSpot.plane;
		logEvent("catch", ImplingTeleports.getDestination(), impling.location, level, size, Hotspots.isTileAllowed(impling.location), type);
	}

	/**
	 * Base64 keeps commas in area names from breaking the CSV columns.
	 */
	private static String encodeArea(String area)
	{
		return Base64.getEncoder().encodeToString(area.getBytes(StandardCharsets.UTF_8));
	}

	private static void logEvent(String event, String area, Point spot, int plane,
			long amount, boolean safe, String catchName)
	{
		// The Learner is updated before the journaling check, so in-memory scores change even when
		// nothing is written.
		long now = System.currentTimeMillis();
		learner.record(event, area, spot, plane, amount, safe, catchName, now);
		/*~ Keep live learning even if the journal queue is saturated. ~*/
		if (!journaling) return;

		String row = event + ',' + now + ',' + encodeArea(area) + ',' + spot.x + ','
				+ spot.y + ',' + plane + ',' + amount + ',' + safe + ',' + catchName;
		if (!journalQueue.offer(row))
		{
			ThievingAgent.log("Impling learning journal queue full; in-memory learning retained.");
		}
	}

	/**
	 * The header and malformed rows fail the field-count or event check. Future timestamps are
	 * skipped, and bad numbers or Base64 throw IllegalArgumentException subclasses that skip just
	 * that row.
	 */
	static void replayJournal(Learner target, Path file, long now) throws IOException
	{
		try (BufferedReader reader = Files.newBufferedReader(file))
		{
			for (String line; (line = reader.readLine()) != null;)
			{
				String[] parts = line.split(",", -1);
				if (parts.length != 9 || !parts[0].matches("visit|death|catch")) continue;
				try
				{
					long time = Long.parseLong(parts[1]);
					if (time < 0 || time > now) continue;
					target.record(parts[0], new String(Base64.getDecoder().decode(parts[2]),
							StandardCharsets.UTF_8), new Point(Integer.parseInt(parts[3]),
							Integer.parseInt(parts[4])), Integer.parseInt(parts[5]),
						Long.parseLong(parts[6]), Boolean.parseBoolean(parts[7]), parts[8], time);
				}
				catch (IllegalArgumentException ignored) { }
			}
		}
	}

	/*~ Import older mate observations without double-counting confirmed catches. ~*/
	static void loadObservations(Learner target, Path file, long now) throws IOException
	{
		importObservations(target, file, now, null);
	}

	/**
	 * Reads only nine-field "caught" rows: field 2 is the type, 3 is the Base64 area, 4 and 5 are
	 * x and y, 6 is the plane, and 8 is a Base64 confirmation.
	 */
	private static void importObservations(Learner target, Path file, long now, List<String> migrated) throws IOException
	{
		if (!Files.isRegularFile(file)) return;
		Map<String, Long> seen = new HashMap<>();
		try (BufferedReader reader = Files.newBufferedReader(file))
		{
			for (String line; (line = reader.readLine()) != null;)
			{
				String[] parts = line.split(",", -1);
				if (parts.length != 9 || !parts[0].equals("caught")) 
				{
					continue;
				}
				try
				{
					long time = Long.parseLong(parts[1]);
					if (time < 0 || time > now) continue;
					String confirmation = new String(Base64.getDecoder().decode(parts[8]), StandardCharsets.UTF_8);
					// "Confirmed own catch x3" yields a size of 3; any other text yields 1.
					long size = confirmation.matches("Confirmed own catch x[1-9][0-9]*") ? Long.parseLong(confirmation.substring(confirmation.lastIndexOf('x') + 1)) : 1;
					Long previous = seen.put(parts[2] + ':' + parts[3] + ':' + parts[4] + ':' + parts[5] + ':' + parts[7], time);
					// Rows with the same key within 12 s of the previous one are skipped. The
					// stored time updates even on a skip, so times 0, 10000 and 25000 record the
					// first and last rows.
					if (previous != null && time >= previous && time - previous <= 12000) continue;

					target.record("catch", new String(Base64.getDecoder().decode(
							parts[3]), StandardCharsets.UTF_8), new Point(
							Integer.parseInt(parts[4]), Integer.parseInt(parts[5])),
							Integer.parseInt(parts[6]), size, false, parts[2], time);
					// Re-emits the row in journal layout with safe false.
					if (migrated != null) migrated.add("catch," + time + ',' + parts[3] + ',' + parts[4] + ',' + parts[5] + ',' + parts[6] + ',' + size + ',' + false + ',' + parts[2]);
				}
				catch (IllegalArgumentException ignored) { }
			}
		}
	}

	static String pickTarget(Collection<String> known, String avoidArea,
			Map<String, Long> notBefore, long now, Random random)
	{
		// Uses the highest wilderness level among the three registries as the band; safeOnly
		// applies while Deep Wild is active and not armed.
		return pickTargetWith(learner, known, avoidArea, notBefore, now, random,
				Hotspots.isDeepWildActive() && !Settings.isArmed(), System.currentTimeMillis(),
				name -> Math.max(RevenantTargets.wildernessLevel(name), Math.max(
				ImplingSightings.wildernessLevel(name), GuardianRegistry.wildernessLevel(name))));
	}

	static String pickTargetWith(Learner target, Collection<String> known, String avoidArea,
			Map<String, Long> notBefore, long now, Random random, boolean safeOnly,
			long verificationTime, ToIntFunction<String> wilderness)
	{
		List<String> keys = new ArrayList<>();
		List<Double> weights = new ArrayList<>();
		double total = 0;
		String forcedSeedTarget = null;
		double forcedSeedScore = 0;
		for (String name : known)
		{
			// Eligibility uses the destination list while implings mode runs and the name list
			// otherwise; a notBefore time still in the future excludes the name.
			boolean eligible = ThievingAgent.running && ThievingAgent.mode.equals("implings") ?
					ImplingTeleports.isTeleportDestination(name) : ImplingTeleports.isTeleportName(name);
			if (!eligible ||
					notBefore.getOrDefault(ImplingTeleports.normalize(name), 0L) > now) continue;
			int band = wilderness.applyAsInt(name);
			double weight = target.score(name, avoidArea, band, safeOnly, verificationTime);
			if (weight <= 0) continue;
			keys.add(name);
			weights.add(weight);
			total += weight;
			if (band == 8 && weight > forcedSeedScore)
			{
				forcedSeedTarget = name;
				forcedSeedScore = weight;
			}
		}
		// The best-scoring band-8 destination is returned outright, bypassing random choice.
		if (forcedSeedTarget != null) return forcedSeedTarget;
		if (keys.isEmpty()) return null;
		/*~ Retain a small exploration share without selecting a known-bad spot. ~*/
		if (!safeOnly && random.nextInt(20) == 0) return keys.get(random.nextInt(keys.size()));

		// Roulette choice: with weights 3 and 1 and pick 3.5, the remainder goes 0.5 then -0.5,
		// selecting the second. The final return covers floating-point leftovers.
		double pick = random.nextDouble() * total;
		for (int i = 0; i < keys.size(); i++)
		{
			pick -= weights.get(i);
			if (pick <= 0) return keys.get(i);
		}
		return keys.get(keys.size() - 1);
	}

	static double expectedValueAt(Point spot)
	{
		// Always looks up level 0.
		return learner.tileScore(spot, 0, System.currentTimeMillis());
	}

	static boolean isSafeSpot(Point spot)
	{
		if (!AraxyteHazards.isClearTile(spot)) return false;
		if (ThievingAgent.running && ThievingAgent.mode.equals("implings") &&
				!SharedSafety.isRecheckScope() && !Settings.isSafeClick(spot, 0)) return false;
		// Outside recheck scope, shallow trips and armed play, Deep Wild rejects tiles outside
		// band 10..25 or where isTileAllowed is true.
		if (!SharedSafety.isRecheckScope() && !ImplingTeleports.isShallowTrip() &&
				!Settings.isArmed() && Hotspots.isDeepWildActive() &&
				(Hotspots.wildernessBand(spot) < 10 || Hotspots.wildernessBand(spot) > 25  || Hotspots.isTileAllowed(spot))) return false;
		/*~ Reject spots within six tiles of any shared threat point. ~*/
		return SharedSafety.getTargetPoints().stream()
				.noneMatch(point -> point.distance(spot) < 6.0);
	}

	static boolean isRouteUsable(Point origin, Point destination)
	{
		return AraxyteHazards.isClearTile(origin) && isRouteSafe(origin, destination);
	}

	/**
	 * Applies the same click and band checks as isSafeSpot, but only to the origin.
	 */
	static boolean isRouteSafe(Point origin, Point destination)
	{
		if (ThievingAgent.running && ThievingAgent.mode.equals("implings") &&
				!SharedSafety.isRecheckScope() && !Settings.isSafeClick(origin, 0))
		{
			return false;
		}
		if (!SharedSafety.isRecheckScope() && !ImplingTeleports.isShallowTrip() &&
				!Settings.isArmed() && Hotspots.isDeepWildActive() &&
				(Hotspots.wildernessBand(origin) < 10 ||
				Hotspots.wildernessBand(origin) > 25  || Hotspots.isTileAllowed(origin))) return false;
		/*~ Only threats near the origin and closer to it than to the destination block the route. ~*/
		return SharedSafety.getTargetPoints().stream()
				.noneMatch(point -> point.distance(origin) < 6.0 &&
						point.distance(origin) < point.distance(destination));
	}

	/**
	 * Every built panel is kept here for refresh and never removed.
	 */
	private static final List<JTextArea> textAreas = new ArrayList<>();

	private ImplingLearning()
	{
	}

	static JPanel createPanel()
	{
		return buildPanel(learner);
	}

	static JPanel buildPanel(Learner source)
	{
		JTextArea summary = ControlPanel.createWrappedText(source.summary() + GuardianRegistry.describeUnfinished(), 10);
		textAreas.add(summary);
		return ControlPanel.createSection("Learning / World Events", summary,
				ControlPanel.createWrappedText("Confirmed rare catches and deaths guide future trips. "
						+ "Deep Wild prefers level 10-25 in single combat. Unfinished Guardians "
						+ "are revisited after the PK cooldown; checked absence or another attacker clears the hint.", 5));
	}

	static void refresh()
	{
		// Skips building the summary when no panel is visible.
		if (textAreas.stream().noneMatch(Component::isShowing)) return;
		String summary = learner.summary() + GuardianRegistry.describeUnfinished();
		for (JTextArea area : textAreas)
		{
			if (area.isShowing()) area.setText(summary);
		}
	}
}
