package solritec.core;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

final class ImplingTeleports
{
	private static final Set<String> pkNames = Set.of("graveyard", "brutaldragons", "bloodreavers", "haunteddreadbones", "basiliskknights", "runedragons", "lavadragons", "tormenteddemons", "elderchaosdruids", "darkaraxytes");
	private static final Set<String> bossNames = Set.of("kraken", "revcavesskotizo", "revcaves", "revenants", "revenantcaves", "demonicgorillas", "bloodhydra", "nex", "thenightmare", "nightmare");
	/**
	 * Maps a normalized name to the time in ms when it may be picked again.
	 */
	private static final Map<String, Long> cooldowns = new HashMap<>();
	private static final DestinationCache cache = new DestinationCache();
	private static volatile String currentName = "";
	private static volatile Destination currentTrip;
	private static volatile LocalPlayer.Entity landingPosition;
	private static volatile String status = "Ready";
	private static volatile String lastNote = "None";

	static boolean isShallowTrip() { return currentTrip != null && currentTrip.level == 0; }
	/**
	 * && binds tighter than ||, so this reads: level 0 always passes, a positive level passes only
	 * if the loadout lets it continue, and -1 (unknown or unsafe) passes only when armed. Any
	 * other negative level is refused.
	 */
	static boolean isLevelAllowed(int level, boolean armed) { return level == 0 || level > 0 && ImplingLoadout.canContinue(level, armed) || level == -1 && armed; }
	/**
	 * Only text after the last "teleport to boss" is read, so earlier rows cannot decide the
	 * level. An explicit parsed level wins. A level given as singles or multi, or any danger
	 * wording, gives -1. The result is 0 only when the text has a safe-area marker and the name is
	 * whitelisted for this kind.
	 */
	static int levelOf(TeleportKind kind, String name, String labels)
	{
		String text = SlayerTasks.normalize(labels);
		int boss = text.lastIndexOf("teleport to boss");
		if (boss >= 0)
		{
			text = text.substring(boss + "teleport to boss".length());
		}
		int level = ImplingLoadout.parseLevel(text);
		if (level >= 0)
		{
			return level;
		}
		if (text.matches("(?s).*\\blevel\\s+\\d+\\s+(?:singles?|multi).*"))
		{
			return -1;
		}
		if (text.matches("(?s).*\\b(?:unsafe|not safe|dangerous|danger zone)\\b.*"))
		{
			return -1;
		}
		return isKindName(kind, name)
			&& text.matches("(?s).*\\b(?:safe(?: area| zone)?|non[- ]?wilderness|not in (?:the )?wilderness)\\b.*") ? 0 : -1;
	}

	static void setStatus(String value) { status = value; }
	static void recordReturn(String value) { lastNote = DailyLogic.clean(value); status = "Returning home"; }
	/**
	 * Long notes are cut to 97 characters plus "...", so at most 100 are shown.
	 */
	static String describeTrip() { String note = lastNote.length() > 100 ? lastNote.substring(0, 97) + "..." : lastNote; return "Trip: " + (currentName.isEmpty() ? "Planning" : currentName) + " / " + status + "\nLast return: " + note; }
	static String getLastNote() { return lastNote; }
	static String getDestination() { return currentName; }
	static List<String> getCachedNames() { return cache.allNames(); }

	/**
	 * Only a-z and 0-9 survive after TextUtil2.normalize, so whitelist entries must be written in
	 * that squashed form.
	 */
	static String normalize(String value) { return SlayerTasks.normalize(value).replaceAll("[^a-z0-9]", ""); }
	static boolean isPvpHotspot(String value) { String needle = normalize(value); return needle.contains("blooddragon") || needle.contains("magebank") || needle.contains("purepk") || needle.contains("purepvp") || needle.contains("purezone") || needle.contains("edgepvp") || needle.contains("edgevillepvp") || needle.contains("riskfight"); }
	static boolean isBossName(String value) { return bossNames.contains(normalize(value)); }
	static boolean isKindName(TeleportKind kind, String value) { return (kind == TeleportKind.PK ? pkNames : bossNames).contains(normalize(value)); }
	/**
	 * This matches a bare word such as "next", or a word with a suffix, such as "nextpage".
	 */
	static boolean isPageNavigation(String value) { return normalize(value).matches("(?:next|more|last|previous)(?:page|teleports|options)?"); }
	static boolean isTeleportName(String value) { return isKindName(TeleportKind.PK, value) || isKindName(TeleportKind.BOSSES, value); }
	static boolean isTeleportDestination(String value) { return isTeleportName(value); }
	// Widgets 60412..60424 are the destination rows of the teleport window.
	private static List<Integer> listKindTeleportIds(int rootId, TeleportKind kind) throws Exception
	{
		List<Integer> ids = new ArrayList<>();
		for (int id : BankHelper.collectReachable(rootId))
		{
			if (id < 60412 || id > 60424)
			{
				continue;
			}
			Object widget = ThievingAgent.getWidget(id);
			if (ThievingAgent.toInt(ThievingAgent.getField2(widget, "M")) == 1
				&& normalize(String.valueOf(ThievingAgent.getField2(widget, "Q"))).equals("selectthisteleport")
				&& isKindName(kind, BankHelper.getItemName(id)))
			{
				ids.add(id);
			}
		}
		return ids;
	}
	private static boolean isTripSettled(int rootId, Destination destination)
	{
		try
		{
			// Arming is refreshed only for deep destinations. Shallow ones do not depend on it.
			if (destination.level >= 20)
			{
				ImplingLoadout.setArmed(ImplingLoadout.hasActiveYoshi());
			}
			// Widget 60405 shows the currently selected destination.
			return isNetworkOpen(rootId, destination.kind)
				&& normalize(BankHelper.getItemName(60405)).equals(normalize(destination.name))
				&& isKindName(destination.kind, destination.name)
				&& isLevelAllowed(destination.level, ImplingLoadout.isArmed())
				&& levelOf(destination.kind, destination.name, BankHelper.getAllNames(rootId)) == destination.level;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	static List<Integer> listTeleportIds(int rootId) throws Exception
	{
		List<Integer> ids = new ArrayList<>();
		for (int id : BankHelper.collectReachable(rootId))
		{
			if (id < 60412 || id > 60424)
			{
				continue;
			}
			Object w = ThievingAgent.getWidget(id);
			String action = String.valueOf(ThievingAgent.getField2(w, "Q"));
			if (ThievingAgent.toInt(ThievingAgent.getField2(w, "M")) == 1
				&& normalize(action).equals("selectthisteleport")
				&& isTeleportName(BankHelper.getItemName(id)))
			{
				ids.add(id);
			}
		}
		return ids;
	}
	static List<Integer> filterTeleportIdsOfKind(int rootId, TeleportKind kind) throws Exception
	{
		List<Integer> select = new ArrayList<>();
		for (int id : listTeleportIds(rootId))
		{
			String name = BankHelper.getItemName(id);
			if (isKindName(kind, name)) { select.add(id); }
		}
		return select;
	}

	static boolean isNetworkOpen(int rootId, TeleportKind kind)
	{
		try
		{
			// Widget 60410 carries the teleportation network title.
			return BankHelper.collectReachable(rootId).contains(60410)
				&& kind.matchesNetwork(BankHelper.getItemName(60410));
		}
		catch (Exception e)
		{
			return false;
		}
	}
	static boolean matchesDestination(int rootId, Destination destination)
	{
		try
		{
			return isNetworkOpen(rootId, destination.kind)
				&& normalize(BankHelper.getItemName(60405)).equals(normalize(destination.name))
				&& isKindName(destination.kind, BankHelper.getItemName(60405));
		}
		catch (Exception e)
		{
			return false;
		}
	}
	private static boolean hasNamedTeleportRow(int rootId) throws Exception
	{
		for (int id : BankHelper.collectReachable(rootId))
		{
			if (id < 60412 || id > 60424) continue;
			Object w = ThievingAgent.getWidget(id);
			String name = BankHelper.getItemName(id);
			if (ThievingAgent.toInt(ThievingAgent.getField2(w, "M")) == 1
				&& normalize(String.valueOf(ThievingAgent.getField2(w, "Q"))).equals("selectthisteleport")
				&& !name.isBlank() && !name.equalsIgnoreCase("null")) return true;
		}
		return false;
	}

	static String readTeleportRows(int rootId) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (int id : BankHelper.collectReachable(rootId))
		{
			if (id >= 60412 && id <= 60424)
			{
				sb.append(BankHelper.getItemName(id)).append('\n');
			}
		}
		return sb.toString();
	}

	static String pickDestination(Collection<String> names, String currentName,
		Map<String, Long> availableAt, long nowMillis)
	{
		return pickDestinationByRank(names, currentName, availableAt, nowMillis, name -> 0);
	}

	static String pickDestinationByRank(Collection<String> names, String currentName,
		Map<String, Long> availableAt, long nowMillis, ToIntFunction<String> freshness)
	{
		// Names outside both whitelists and names still on cooldown are dropped. A name with no
		// cooldown entry counts as available at 0. The order is: higher freshness first, then
		// bosses before non-bosses (false sorts first), then names other than the current one,
		// then the earliest cooldown expiry, then the normalized name. This returns null when
		// nothing is left.
		return names.stream()
			.filter(ImplingTeleports::isTeleportName)
			.filter(name -> availableAt.getOrDefault(normalize(name), 0L) <= nowMillis)
			.sorted(Comparator.comparingInt((String name) -> freshness.applyAsInt(name)).reversed()
				.thenComparing(name -> !isBossName(name))
				.thenComparing(name -> normalize(name).equals(normalize(currentName)))
				.thenComparingLong(name -> availableAt.getOrDefault(normalize(name), 0L))
				.thenComparing(ImplingTeleports::normalize))
			.findFirst().orElse(null);
	}
	static boolean isArrivalSettled(LocalPlayer.ArrivalTracker tracker,
		LocalPlayer.Entity position, boolean belowRootClosed, long nowMillis)
	{
		// A closed interface only counts toward settling away from home.
		return tracker.isSettled(position, belowRootClosed && !position.home(), nowMillis);
	}

	static final class NoTeleportException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	static enum TeleportKind
	{
		PK("PK Teleports", "(?:cast)?pkteleports?"),
		BOSSES("Boss Teleports", "(?:cast)?boss(?:es)?teleports?");
		final String label, pattern;
		TeleportKind(String label, String pattern) { this.label = label; this.pattern = pattern; }
		boolean matchesPattern(String name) { return normalize(name).matches(pattern); }
		boolean matchesNetwork(String name) { return normalize(name).matches(this == PK
			? "(?:wilderness|pk)teleportationnetwork" : "boss(?:es)?teleportationnetwork"); }
	}

	static final class Destination
	{
		final String name; final TeleportKind kind; final int level;
		/**
		 * Level -1 means unknown, which isLevelAllowed accepts only when armed.
		 */
		Destination(String name, TeleportKind kind) { this(name, kind, -1); }
		Destination(String name, TeleportKind kind, int level) { this.name = name; this.kind = kind; this.level = level; }
	}
	static final class SettleTracker
	{
		private String lastName; private long since;
		/**
		 * This returns true only after the window has stayed loaded with the same name for at
		 * least 250 ms. For example, a name first seen at 1000 passes from 1250. Unloading, a new
		 * name or a clock going backwards restarts the wait.
		 */
		boolean observe(boolean loaded, String name, long nowMillis)
		{
			if (!loaded) { lastName = null; return false; }
			if (lastName == null || !lastName.equals(name) || nowMillis < since)
			{ lastName = name; since = nowMillis; return false; }
			return nowMillis - since >= 250;
		}
	}
	static final class DestinationCache
	{
		private final Map<String, Destination> entries = new LinkedHashMap<>();
		private final Set<TeleportKind> kindsLoaded = EnumSet.noneOf(TeleportKind.class);
		synchronized void addNames(TeleportKind kind, Collection<String> names)
		{
			// Keys are normalized names. A BOSSES entry replaces a PK entry with the same key, but
			// a PK entry never replaces one that already exists. The kind counts as loaded even if
			// no name passed.
			for (String name : names) if (isKindName(kind, name))
			{
				String key = normalize(name);
				if (entries.get(key) == null || kind == TeleportKind.BOSSES)
				{ entries.put(key, new Destination(name, kind)); }
			}
			kindsLoaded.add(kind);
		}
		synchronized boolean isKindLoaded(TeleportKind kind) { return kindsLoaded.contains(kind); }
		synchronized void addLevels(TeleportKind kind, Map<String, Integer> levels)
		{
			// Levels below -1 are dropped. The same BOSSES-over-PK rule as addNames applies.
			levels.forEach((name, level) -> { if (isKindName(kind, name) && level >= -1)
				{ String key = normalize(name); if (entries.get(key) == null || kind == TeleportKind.BOSSES)
				{ entries.put(key, new Destination(name, kind, level)); } } });
			kindsLoaded.add(kind);
		}
		synchronized List<String> allowedNames()
		{
			List<String> result = new ArrayList<>();
			for (Destination value : entries.values())
				if (isLevelAllowed(value.level, ImplingLoadout.isArmed())) result.add(value.name);
			return result;
		}
		synchronized List<String> allNames()
		{
			List<String> result = new ArrayList<>();
			for (Destination value : entries.values()) result.add(value.name);
			return result;
		}
		synchronized Destination entryFor(String name) { return entries.get(normalize(name)); }
		synchronized void clear() { entries.clear(); kindsLoaded.clear(); }
	}
	static void reset() { cooldowns.clear(); cache.clear(); currentName = ""; currentTrip = null; landingPosition = null; status = "Ready"; lastNote = "None"; }
	static void recordVisit(boolean hadPrize)
	{
		if (currentName.isEmpty()) return;
		// The cooldown runs until the given time. A prize gives 5 minutes. With no sighting rank
		// and no name score it is 45 s. Otherwise it is 0 extra, meaning available now. Merging
		// with max never shortens an existing cooldown.
		cooldowns.merge(normalize(currentName), ThievingAgent.nowMillis() + (hadPrize ? 300000 : ImplingSightings.bestRankAt(currentName) <= 0 && GuardianRegistry.nameScore(currentName) <= 0 ? 45000 : 0), Math::max);
	}
	static void markCooldown()
	{
		// A fixed 90 s hold, again never shortening a later expiry already stored.
		if (!currentName.isEmpty()) cooldowns.merge(normalize(currentName), ThievingAgent.nowMillis() + 90000, Math::max);
	}
	private static void collectLevels(long runId, TeleportKind kind) throws Exception
	{
		// Levels are read once per kind until reset clears the cache.
		if (cache.isKindLoaded(kind)) return;
		Map<String, Integer> levels = new LinkedHashMap<>();
		Set<String> pages = new HashSet<>();
		openSpellbookKind(runId, kind);
		// At most 12 pages are scanned per kind.
		for (int page = 0; page < 12; page++)
		{
			int rootId = root();
			String snapshot = readTeleportRows(rootId);
			// A row snapshot seen before means the pager wrapped or did not move, so scanning
			// stops. This and the 12-page cap bound the loop.
			if (!pages.add(snapshot)) break;
			for (int id : listKindTeleportIds(rootId, kind))
			{
				String name = BankHelper.getItemName(id);
				if (!BankHelper.clickItemWhere(runId, rootId, id, action -> normalize(action).equals(normalize(name)) && isNetworkOpen(rootId, kind), action -> normalize(action).equals("selectthisteleport"))) { continue; }
				SettleTracker settle = new SettleTracker();
				ThievingAgent.waitUntil(runId, () -> settle.observe(normalize(BankHelper.getItemName(60405)).equals(normalize(name)), BankHelper.getAllNames(rootId), ThievingAgent.nowMillis()), 5000, "The wilderness destination description did not settle: " + name);
				String labels = BankHelper.getAllNames(rootId);
				levels.put(name, levelOf(kind, name, labels));
			}
			if (!BankHelper.clickInRoot(runId, rootId, ImplingTeleports::isPageNavigation)) break;
			// This waits for the rows to change so that the next pass does not re-read the same
			// page.
			ThievingAgent.waitUntil(runId, () -> !readTeleportRows(root()).equals(snapshot), 4000, "The " + kind.label + " page did not change.");
		}
		cache.addLevels(kind, levels); closeTeleportWindow(runId);
		ThievingAgent.log("Impling native wilderness levels from " + kind.label + ": " + levels);
	}
	static void teleportToNative(long runId) throws Exception { runTeleport(runId, false); }

	static boolean teleportWithFallback(long runId) throws Exception
	{
		// The fallback never gathers levels itself, so both kinds must already be cached by an
		// earlier native trip.
		if (!cache.isKindLoaded(TeleportKind.PK) || !cache.isKindLoaded(TeleportKind.BOSSES)) return false;
		try
		{
			runTeleport(runId, true);
			return true;
		}
		catch (NoTeleportException expected)
		{
			setStatus("Searching nearby; no alternative teleport ready");
			return false;
		}
	}
	static boolean hasMovedFar(LocalPlayer.Entity departure, LocalPlayer.Entity current)
	{
		return departure != null && current != null && current.isLoaded()
			&& (departure.plane != current.plane || departure.tile.distance(current.tile) >= 16);
	}
	private static void runTeleport(long runId, boolean feeding) throws Exception
	{
		if (!feeding) BreakScheduler.startPrepared(runId, started -> ImplingTask.prepareInventory(runId));
		TeleportStages.runTeleportStages(new TeleportStages.TeleportHooks()
		{
			private LocalPlayer.ArrivalTracker arrivalSettle;
			@Override public boolean active() { return ThievingAgent.isRunCurrent(runId); }
			@Override public void select(TeleportStages.TeleportState state) throws Exception
			{ setStatus("Selecting teleport");
				selectAndTeleport(runId, state, feeding); }
			@Override public void arrive(TeleportStages.TeleportState state) throws Exception
			{
				setStatus("Confirming arrival");
				// The tracker is created once and kept across arrive calls on this hook object.
				if (arrivalSettle == null) arrivalSettle = new LocalPlayer.ArrivalTracker(state.sentAt, 750, 600);
				ThievingAgent.setStatus("Implings: confirming arrival at " + currentName + "...");
				// The player has 25 s from the send time to settle.
				while (active() && ThievingAgent.nowMillis() < state.sentAt + 25000)
				{
					LocalPlayer.Entity position = LocalPlayer.current();
					// While feeding, the player must first be 16+ tiles or a plane away from where
					// the click happened. Otherwise the old spot could pass as the arrival.
					if ((feeding && !hasMovedFar(landingPosition, position))
						|| !isArrivalSettled(arrivalSettle, position,
							BankHelper.getPrimaryId() == -1 && BankHelper.getOpenId() == -1,
							ThievingAgent.nowMillis()))
					{
						ThievingAgent.pause2(runId, 150); continue;
					}
					BountyTeleport.rememberPoint(position.tile);
					TargetTracker.reset(); return;
				}
				if (!active()) throw new ThievingAgent.NotRunningException();
				throw new WalkController.SettleTimeout("The selected Impling teleport did not reach a settled destination; returning home to retry.");
			}
			@Override public void protect() throws Exception
			{ setStatus("Checking protection");
				ImplingTask.tripActive = true; ImplingLearning.trackVisit();
				// Nearby players are not counted on level 0 trips. Two or more aborts the trip.
				int skotizoFollowers = isShallowTrip() ? 0
					: SharedSafety.countNearbyPlayers();
				if (skotizoFollowers >= 2) { ImplingTask.abortTrip("Skulled player group at arrival: " + skotizoFollowers + " nearby; escaping immediately"); throw new SharedSafety.EscapeSignal(); }
				ThievingAgent.checkRunning(runId);
				if (ThievingAgent.isAtHome()) { ImplingTask.abortTrip("Relocated home during Impling arrival; restarting the next trip"); throw new SharedSafety.EscapeSignal(); }
				// A deep landing (level 20+) without a Yoshi waits 8 s for one. On timeout it
				// disarms so that later picks stay shallow, then aborts.
				if (!isShallowTrip() && ImplingLoadout.isRunning()
					&& Planner.isInBarrows(ThievingAgent.playerTile().x,
						ThievingAgent.playerTile().y, ThievingAgent.plane())
					&& LootRules.levelFromY(ThievingAgent.playerTile()) >= 20 && !ImplingLoadout.hasActiveYoshi())
				{ try { ThievingAgent.waitUntil(runId, ImplingLoadout::hasActiveYoshi, 8000, "The owned Enchanted Yoshi did not arrive after the deep teleport."); }
					catch (ThievingAgent.RunStopException timeout) { ImplingLoadout.setArmed(false); ImplingTask.abortTrip("Owned Yoshi did not arrive; returning to shallow destinations"); throw new SharedSafety.EscapeSignal(); } }
				ImplingLoadout.setArmed(ImplingLoadout.hasActiveYoshi());
				if (!ImplingLoadout.isSafeClick(ThievingAgent.playerTile(), ThievingAgent.plane()))
				{
					ImplingTask.abortTrip("Wilderness destination exceeds the active below-level-20 limit");
					throw new SharedSafety.EscapeSignal();
				}
				if (!isShallowTrip() && !ImplingLoadout.isArmed() && Hotspots.isDeepWildActive()
					&& (Hotspots.wildernessBand(ThievingAgent.playerTile()) < 10
						|| Hotspots.wildernessBand(ThievingAgent.playerTile()) > 25
						|| Hotspots.isTileAllowed(ThievingAgent.playerTile())))
				{ ImplingTask.abortTrip("Deep Wild hotspot: avoiding a deep or multi destination"); throw new SharedSafety.EscapeSignal(); }
			}
			@Override public void camera() throws Exception
			{ ThievingAgent.checkRunning(runId); CameraController.syncCameraDistance(runId);
				ThievingAgent.log("Impling destination: " + currentName + "; " + LocalPlayer.current().describe());
				setStatus("Hunting"); }
			@Override public void service(SharedSafety.SafetyInterrupt interrupt) throws Exception
			{ SharedSafety.SafetyInterrupt result = SharedSafety.handleSafetyInterrupt(runId, interrupt);
				if (result.action == SharedSafety.SafetyAction.RESUPPLY || result.moved)
				{
					ImplingTask.abortTrip(result.moved ? "AFK relocation during Impling departure" : "Impling supplies exhausted during departure");
					throw new SharedSafety.EscapeSignal();
				} }
			@Override public void loading(TeleportStages.TeleportState state) throws Exception
			{ if (state.stage == TeleportStages.TeleportStage.SELECT)
				{ ImplingTask.abortTrip("Map changed before the Impling teleport was committed"); throw new SharedSafety.EscapeSignal(); }
				if (ThievingAgent.nowMillis() - state.sentAt > 25000) throw new WalkController.SettleTimeout("Impling arrival map did not finish loading."); ThievingAgent.pause2(runId, 100); }
		});
	}

	private static void selectAndTeleport(long runId, TeleportStages.TeleportState state, boolean feeding) throws Exception
	{
		// The first selection must start from home, because only that path gathers native levels
		// and supplies.
		if (!feeding && !SharedSafety.isHomeArrived()) throw new ThievingAgent.RunStopException("Initial Impling teleport selection requires home.");
		ImplingLoadout.setArmed(ImplingLoadout.hasActiveYoshi());
		if (!feeding) for (TeleportKind kind : TeleportKind.values()) collectLevels(runId, kind);
		Hotspots.refreshHotspot();
		List<String> candidates = cache.allowedNames();
		// Feeding means a trip is already under way. The current destination is removed and the
		// pick is redone. A null pick then becomes NoTeleportException, which teleportWithFallback
		// turns into false.
		String destination = ImplingLearning.pickTarget(candidates, currentName, cooldowns, ThievingAgent.nowMillis(), ThievingAgent.random);
		if (feeding)
		{
			candidates.removeIf(name -> normalize(name).equals(normalize(currentName)));
			destination = ImplingLearning.pickTarget(candidates, currentName, cooldowns, ThievingAgent.nowMillis(), ThievingAgent.random);
			if (destination == null) { closeTeleportWindow(runId); throw new NoTeleportException(); }
		}
		if (destination == null)
		{
			closeTeleportWindow(runId);
			if (candidates.isEmpty()) throw new ThievingAgent.RunStopException("No requested destinations meet the native wilderness/safe-area limit. Check the Yoshi option and impling-teleports.txt.");
			// This polls every 10 s until a cooldown expires or the run stops. An empty candidate
			// list fails at once instead, since waiting cannot help.
			while (ThievingAgent.isRunCurrent(runId) && destination == null) { ThievingAgent.setStatus("Implings: destinations cooling down after visits; waiting at home..."); ThievingAgent.pause2(runId, 10000); destination = ImplingLearning.pickTarget(candidates, currentName, cooldowns, ThievingAgent.nowMillis(), ThievingAgent.random); }
			if (!ThievingAgent.isRunCurrent(runId)) throw new ThievingAgent.NotRunningException();
		}
		// The pick is checked again against the cache and the current armed state, because arming
		// may have changed since the candidates were built.
		Destination selected = cache.entryFor(destination);
		if (selected == null || !isKindName(selected.kind, selected.name) || !isLevelAllowed(selected.level, ImplingLoadout.isArmed()))
		{
			throw new ThievingAgent.RunStopException("The selected Impling destination is no longer allowed.");
		}
		openSpellbookKind(runId, selected.kind);
		Set<String> pages = new HashSet<>();
		for (int page = 0; page < 12; page++)
		{
			int rootId = root();
			String snapshot = readTeleportRows(rootId);
			if (!pages.add(snapshot)) break;
			for (int id : listKindTeleportIds(rootId, selected.kind))
			{
				// Only the row matching the picked name is used. Other rows on the page are
				// ignored.
				if (!normalize(BankHelper.getItemName(id)).equals(normalize(selected.name))) continue;
				if (!BankHelper.clickItemWhere(runId, rootId, id, action -> normalize(action).equals(normalize(selected.name)) && isNetworkOpen(rootId, selected.kind), action -> normalize(action).equals("selectthisteleport")))
				{ throw new ThievingAgent.RunStopException("The native destination row could not be selected: " + selected.name); }
				ThievingAgent.waitUntil(runId, () -> normalize(BankHelper.getItemName(60405)).equals(normalize(selected.name)), 5000, "The menu did not confirm the selected destination.");
				SettleTracker settle = new SettleTracker();
				ThievingAgent.waitUntil(runId, () -> settle.observe(normalize(BankHelper.getItemName(60405)).equals(normalize(selected.name)), BankHelper.getAllNames(rootId), ThievingAgent.nowMillis()), 5000, "The selected destination details did not settle.");
				// The level is checked again just before the click, because the description may
				// have changed while the row was being selected.
				if (!isTripSettled(rootId, selected)) throw new ThievingAgent.RunStopException("The selected Impling destination or wilderness level changed.");
				ThievingAgent.setStatus("Implings: teleporting to " + selected.name + " via " + selected.kind.label + "...");
				// Widget 60448 is the native Teleport button.
				if (!BankHelper.tryInteractWhere(runId, rootId, 60448, action -> normalize(action).equals("teleporttoboss") && isTripSettled(rootId, selected), action -> normalize(action).equals("teleporttoboss"), () -> { landingPosition = LocalPlayer.snapshot(); BountyTeleport.markSent(landingPosition); currentName = selected.name; currentTrip = selected; if (feeding) ImplingTask.tripActive = false; ImplingLearning.setActivity(selected.name); state.commit(ThievingAgent.nowMillis()); }))
				{ throw new ThievingAgent.RunStopException("The native Teleport button could not be confirmed."); }
				return;
			}
			if (!BankHelper.clickInRoot(runId, rootId, ImplingTeleports::isPageNavigation)) break;
			ThievingAgent.waitUntil(runId, () -> !readTeleportRows(root()).equals(snapshot), 4000, "The " + selected.kind.label + " page did not change.");
		}
		throw new ThievingAgent.RunStopException("The selected Impling teleport changed before the click; no guessed destination was used.");
	}
	/**
	 * The open interface is preferred over the primary one. The result is negative when neither is
	 * open.
	 */
	static int root() throws Exception { int open = BankHelper.getOpenId(); return open >= 0 ? open : BankHelper.getPrimaryId(); }
	static void openSpellbookKind(long runId, TeleportKind kind) throws Exception
	{
		// This skips reopening when the right network is already showing a named row.
		int rootId = root(); boolean ready = rootId >= 0 && isNetworkOpen(rootId, kind) && hasNamedTeleportRow(rootId);
		if (!ready)
		{ closeTeleportWindow(runId); SpawnActions.openTab(runId, "magic"); int spellbookId = BankHelper.getTableId();
			if (kind == TeleportKind.BOSSES ? !BossTeleports.openBossTeleports(runId, spellbookId) : !BankHelper.clickInRoot(runId, spellbookId, kind::matchesPattern))
			{ throw new ThievingAgent.RunStopException("The " + kind.label + " action was not confirmed in spellbook " + spellbookId + (kind == TeleportKind.BOSSES ? " (button " + BossTeleports.expectedSidebar(spellbookId) + ", present " + BossTeleports.findExpectedButtons(spellbookId) + ")" : "") + "."); } }
		SettleTracker settle = new SettleTracker();
		// The settle key includes the root id and all rows, so both must hold still for 250 ms.
		ThievingAgent.waitUntil(runId, () -> { int current = root(); return settle.observe(current >= 0 && isNetworkOpen(current, kind) && hasNamedTeleportRow(current), current + ":" + readTeleportRows(current), ThievingAgent.nowMillis()); }, 7000, "The " + kind.label + " title and named teleport rows were not confirmed.");
		// A failure writing the diagnostics is only logged and never stops the teleport.
		String labels = BankHelper.getAllNames(root()); try { Files.writeString(ThievingAgent.scriptDirectory().resolve("impling-teleports.txt"), "Native " + kind.label + " root=" + root() + ", requested whitelist only; native level/safe-area confirmation required\n" + labels); } catch (Exception e) { ThievingAgent.log("Impling teleport diagnostics: " + ThievingAgent.describeError(e)); }
	}
	private static void closeTeleportWindow(long runId) throws Exception
	{
		int rootId = root(); if (rootId < 0) return;
		// With a close action present, this waits for both interfaces to report -1. Otherwise it
		// dismisses a bank prompt and waits the same way.
		if (BankHelper.clickInRoot(runId, rootId, s -> normalize(s).equals("closewindow")))
		{ ThievingAgent.waitUntil(runId, () -> BankHelper.getPrimaryId() == -1 && BankHelper.getOpenId() == -1, 3000, "The teleport window did not close."); return; }
		BankHelper.closeBankPrompt(runId);
		ThievingAgent.waitUntil(runId, () -> BankHelper.getPrimaryId() == -1 && BankHelper.getOpenId() == -1, 3000, "Close the other interface before Impling teleport selection.");
	}

	private ImplingTeleports() { }
}
