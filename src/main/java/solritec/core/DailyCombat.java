/*
 * Runs one combat daily activity as a loop. It checks the saved bank preset, prepares the loadout,
 * teleports to the activity's camp and records where it landed. It then keeps picking the nearest
 * eligible matching NPC, fights it until its death is confirmed, and loots around the death tile.
 * All methods share static state (stage, camp centre, plane, base coordinates, source object and
 * the armed flag), which runDailyCombat resets and teleportToCamp fills in; isNearCamp and
 * attackCamp read it to refuse input outside the camp. Safety interrupts, escapes and deaths clear
 * combatArmed, so the next pass prepares and teleports again, and the finally block clears the
 * camp state on exit.
 */
package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class DailyCombat {
	/**
	 * combatArmed is set only by teleportToCamp after a confirmed arrival, and respawnPending is
	 * true only while a death is being waited out; volatile makes writes visible to threads that
	 * read them, such as callers of protectionPrayer.
	 */
	static volatile boolean combatArmed, respawnPending;
	private static DailyActivityPlanning.Activity stage;
	private static Point campCenter;
	private static int campPlane, baseX, baseY;
	/**
	 * Source object of the snapshot taken at arrival; attackCamp compares it by reference, so any
	 * replaced source counts as a changed camp.
	 */
	private static Object source;
	/**
	 * Millisecond time of the last antifire dose; 0 means no dose since the camp was last armed,
	 * which makes prepare drink at once.
	 */
	private static long lastDragonfireTime;
	/**
	 * Per-NPC time in milliseconds until which the entity is skipped after a route failure; weak
	 * keys let entries vanish once the client no longer holds the entity object.
	 */
	private static final Map<Object, Long> retryDeadlines = new WeakHashMap<>();

	/**
	 * Returns null while disarmed or awaiting respawn; otherwise it gives the same prayer choice
	 * that prepare enables: Magic for dragons, Melee for every other stage.
	 */
	static String protectionPrayer() {
		return combatArmed && !respawnPending
				? stage == DailyActivityPlanning.Activity.DRAGONS ? "Protect from Magic" : "Protect from Melee"
				: null;
	}

	/**
	 * Euclidean distance of at most 24 tiles on the camp plane; always false before a teleport,
	 * because campCenter is null then. Example: a tile 18 east and 18 north of centre is about
	 * 25.5 away, so it is outside.
	 */
	static boolean isNearCamp(Point tile, int plane) {
		return campCenter != null && plane == campPlane && tile.distance(campCenter) <= 24;
	}

	/**
	 * Runs an input action only while the camp still matches the one recorded at arrival: armed,
	 * same source object, same base coordinates, and the player inside the radius. The action then
	 * runs with temporary collision limited to camp tiles, so a route cannot lead out of the camp.
	 */
	static void attackCamp(ThievingAgent.AgentContext action) throws Exception {
		var live = LocalPlayer.snapshot();
		if (!combatArmed || live.source != source || live.baseX != baseX || live.baseY != baseY
				|| !isNearCamp(live.tile, live.plane)) {
			throw new ThievingAgent.RunStopException("Daily combat camp changed before input.");
		}
		WalkController.runWithTemporaryCollision(ThievingAgent.client, baseX, baseY,
				campPlane, tile -> isNearCamp(tile, campPlane), action);
	}

	/**
	 * The name is normalized first; any name that contains one of the five phrases counts, so
	 * longer variant names also match.
	 */
	static boolean isAntiDragonShield(String name) {
		var clean = SlayerTasks.normalize(name);
		return clean.contains("anti-dragon shield") || clean.contains("antidragon shield")
				|| clean.contains("dragonfire shield") || clean.contains("dragonfire ward")
				|| clean.contains("ancient wyvern shield");
	}

	/**
	 * Returns the first dosed potion whose normalized name contains "antifire", or null when there
	 * is none.
	 */
	static SpawnActions.InventoryItem findAntifireDose(List<SpawnActions.InventoryItem> inventory) {
		return inventory.stream().filter(item ->
				SlayerTasks.normalize(item.name).contains("antifire")
						&& CombatBoost.isDosedPotion(item.name))
				.findFirst().orElse(null);
	}

	/**
	 * Returns readable phrases for each unmet requirement; an empty list means the loadout is
	 * complete. It is used on the live items in validate and on the saved preset in
	 * checkBankPreset. For dragons, either an equipped shield or one antifire dose is enough.
	 */
	static List<String> missingLoadout(DailyActivityPlanning.Activity target,
			List<SpawnActions.InventoryItem> inventory, List<SpawnActions.InventoryItem> equipment) {
		var missing = new ArrayList<String>();
		// Only an equipment entry in slot 3 with a usable name meets the weapon requirement.
		boolean weapon = equipment.stream().anyMatch(item ->
				item.slot == 3 && SlayerTasks.isUsableItem(item.name));
		if (!weapon) missing.add("an equipped combat weapon");
		if (SharedSafety.firstEdible(inventory) == null) missing.add("food");
		if (SharedSafety.findRestore(inventory) == null) missing.add("prayer / restore doses");
		if (target == DailyActivityPlanning.Activity.DRAGONS
				&& equipment.stream().noneMatch(item -> isAntiDragonShield(item.name))
				&& findAntifireDose(inventory) == null) {
			missing.add("an equipped anti-dragon/dragonfire shield or antifire doses");
		}
		return missing;
	}

	/**
	 * Resets every piece of shared state first, so a camp left over from an earlier run cannot
	 * pass isNearCamp. The loop ends when the run or activity stops being current, or returns once
	 * checkActivity reports completion.
	 */
	static void runDailyCombat(long capturedRun, DailyActivityPlanning.Activity target) throws Exception {
		stage = target;
		ThievingAgent.mode = "dailycombat";
		respawnPending = false;
		combatArmed = false;
		campCenter = null;
		retryDeadlines.clear();
		lastDragonfireTime = 0;
		try {
			// Stops the run before any banking if the saved preset itself cannot meet
			// missingLoadout.
			checkBankPreset(capturedRun);
			while (ThievingAgent.isRunCurrent(capturedRun) && DailyActivities.isCurrent(stage)) {
				try {
					ThievingAgent.checkRunning(capturedRun);
					if (DailyActivities.checkActivity(stage)) return;
					// When disarmed, the order is: loadout, validate, clear the antifire timer so
					// prepare drinks a fresh dose, prepare, then teleport, which re-arms.
					if (!combatArmed) {
						DailyActivities.prepareLoadout(capturedRun, stage);
						validate();
						lastDragonfireTime = 0;
						prepare(capturedRun);
						teleportToCamp(capturedRun);
					}
					ThievingAgent.checkRunning(capturedRun);
					// Runs on every pass so that protection stays on and the 120 s antifire
					// refresh in prepare is checked between fights.
					prepare(capturedRun);
					if (DailyActivities.checkActivity(stage)) return;
					var targets = SpawnActions.findNearbyMatching(
							name -> DailyActivityPlanning.isSpecialTarget(stage, name));
					int instance = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di"));
					// Drops NPCs that are outside the camp, inside their retry window, rejected by
					// isNotInstanced against the client's "di" value, or whose "N" field is
					// positive while "M" is zero or less; any read failure also drops the NPC.
					targets.removeIf(npc -> {
						try {
							return !isNearCamp(npc.location, campPlane)
									|| retryDeadlines.getOrDefault(npc.entity, 0L)
											> ThievingAgent.nowMillis()
									|| !SlayerTasks.isNotInstanced(
											ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "m")), instance)
									|| ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "N")) > 0
											&& ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "M")) <= 0;
						} catch (Exception ignored) { return true; }
					});
					// The closest NPC to the camp centre comes first; squared distance gives the
					// same order without a square root.
					targets.sort(Comparator.comparingDouble(npc ->
							npc.location.distanceSq(campCenter)));
					if (targets.isEmpty()) {
						ThievingAgent.setStatus("Daily Activities: waiting for "
								+ stage.label + " / " + DailyActivities.progress());
						ThievingAgent.pause2(capturedRun, 500);
						continue;
					}
					var nextTarget = targets.get(0);
					try {
						// attackTarget returns a tile only if an attack was actually sent, so
						// kills made by others are not looted.
						var deathPoint = attackTarget(capturedRun, nextTarget);
						if (deathPoint != null) lootAt(capturedRun, deathPoint);
					} catch (WalkController.WalkBlocked routeFailure) {
						// The entity is skipped for 30 seconds, so the next pass falls through to
						// the next-nearest NPC.
						retryDeadlines.put(nextTarget.entity,
								ThievingAgent.nowMillis() + 30_000);
						ThievingAgent.log("Daily target route unavailable; trying another exact NPC: "
								+ ThievingAgent.describeError(routeFailure));
					}
				} catch (SharedSafety.SafetyInterrupt safety) {
					var response = SharedSafety.handleSafetyInterrupt(capturedRun, safety);
					// The camp is abandoned only when the handler moved the player or chose to
					// resupply; otherwise the loop resumes while still armed.
					if (response.moved || response.action == SharedSafety.SafetyAction.RESUPPLY) {
						combatArmed = false;
						DailyActivities.returnHome(capturedRun);
					}
				} catch (SharedSafety.EscapeSignal failed) {
					combatArmed = false;
					DailyActivities.returnHome(capturedRun);
				} catch (SharedSafety.ReplanSignal death) {
					combatArmed = false;
					// While this is true, protectionPrayer returns null. The wait lasts up to 30 s
					// for gameState 30 and a positive stat 3; the player is then sent home, and
					// since the camp is disarmed the next pass teleports again.
					respawnPending = true;
					SharedSafety.runInRecheckScope(() -> ThievingAgent.waitUntil(
							capturedRun,
							() -> {
								ThievingAgent.refreshGameState();
								return ThievingAgent.gameState == 30
										&& SpawnActions.currentStat(3) > 0;
							}, 30_000, "Daily combat respawn was not confirmed."));
					respawnPending = false;
					DailyActivities.returnHome(capturedRun);
				}
			}
		} finally {
			// Runs on both normal and exceptional exits, so isNearCamp is false and
			// protectionPrayer is null once the activity ends.
			respawnPending = false;
			combatArmed = false;
			campCenter = null;
		}
	}

	private static void validate() throws Exception {
		// Checks the live item lists 3214 and 1688, passed to missingLoadout as inventory and
		// equipment. It then compares stat 5 against 37 for dragons and 43 for other stages.
		var missing = missingLoadout(stage, SpawnActions.items(3214), SpawnActions.items(1688));
		if (!missing.isEmpty()) {
			throw new ThievingAgent.RunStopException("The selected " + stage.label + " loadout needs "
					+ String.join(", ", missing) + '.');
		}
		int requiredPrayer = stage == DailyActivityPlanning.Activity.DRAGONS ? 37 : 43;
		if (SpawnActions.statValue(5) < requiredPrayer) {
			throw new ThievingAgent.RunStopException("This daily combat activity needs Prayer "
					+ requiredPrayer + " for its protection.");
		}
	}

	private static void checkBankPreset(long capturedRun) throws Exception {
		// Resolves the saved preset's item ids into named items inside a game-thread task, and
		// then applies the same missingLoadout rule that validate uses on live items.
		var preset = SpawnActions.findLoadout(capturedRun,
				DailyActivities.loadoutFor(stage));
		var slotItems = new ArrayList<SpawnActions.InventoryItem>();
		var equippedItems = new ArrayList<SpawnActions.InventoryItem>();
		GameThreadDispatcher.runOnGameThread(() -> {
			for (var entry : preset.slotItemIds.entrySet()) {
				var definition = SpawnActions.loadNativeItem(entry.getValue());
				slotItems.add(new SpawnActions.InventoryItem(
						definition.itemId, entry.getKey(), definition.name));
			}
			for (var entry : preset.equipmentIds.entrySet()) {
				var definition = SpawnActions.loadNativeItem(entry.getValue());
				equippedItems.add(new SpawnActions.InventoryItem(
						definition.itemId, entry.getKey(), definition.name));
			}
		});
		var missing = missingLoadout(stage, slotItems, equippedItems);
		if (!missing.isEmpty()) {
			throw new ThievingAgent.RunStopException("Before banking, fix the saved " + stage.label
					+ " preset: " + String.join(", ", missing) + '.');
		}
	}

	/**
	 * Enables the stage's protection prayer. For dragons it drinks antifire when no dose has been
	 * taken or 120000 ms have passed. Example: a dose at t=10000 is repeated at t=130000. With no
	 * dose and no equipped shield it throws EscapeSignal, which runDailyCombat catches to disarm
	 * and return home.
	 */
	private static void prepare(long capturedRun) throws Exception {
		SpawnActions.enablePrayer(capturedRun,
				stage == DailyActivityPlanning.Activity.DRAGONS
						? "Protect from Magic" : "Protect from Melee");
		if (stage == DailyActivityPlanning.Activity.DRAGONS
				&& (lastDragonfireTime == 0
						|| ThievingAgent.nowMillis() - lastDragonfireTime >= 120_000)) {
			var dose = findAntifireDose(SpawnActions.items(3214));
			if (dose != null) {
				CoxPotions.drinkDoseSimply(capturedRun, dose);
				lastDragonfireTime = ThievingAgent.nowMillis();
			} else if (SpawnActions.items(1688).stream()
					.noneMatch(item -> isAntiDragonShield(item.name))) {
				ThievingAgent.log("Dragonfire protection expired; returning for the saved antifire loadout.");
				throw new SharedSafety.EscapeSignal();
			}
		}
	}

	private static void teleportToCamp(long capturedRun) throws Exception {
		// Hands prepare to BreakScheduler as the prepared callback. The position before
		// teleporting is kept so arrival can be judged against it by shouldWalkTo.
		BreakScheduler.startPrepared(capturedRun, prepared -> prepare(capturedRun));
		var previous = LocalPlayer.snapshot();
		BankHelper.closeBankPrompt(capturedRun);
		ImplingTask.openMoneyMaking(capturedRun);
		ImplingTask.selectMoneyActivity(capturedRun, stage.shortLabel);
		ThievingAgent.clickWidget(capturedRun, 55012, "teleport");
		long deadline = ThievingAgent.nowMillis() + 25_000;
		while (ThievingAgent.isRunCurrent(capturedRun)
				&& ThievingAgent.nowMillis() < deadline) {
			ThievingAgent.checkRunning(capturedRun);
			var current = LocalPlayer.snapshot();
			// Arrival needs a loaded position away from home that shouldWalkTo accepts relative to
			// the starting snapshot; only then is the camp recorded and armed.
			if (current.isLoaded() && !current.home()
					&& RegularSlayer.shouldWalkTo(previous, current)) {
				source = current.source;
				baseX = current.baseX;
				baseY = current.baseY;
				campPlane = current.plane;
				// A copy, so later changes to the snapshot's tile object cannot move the camp
				// centre.
				campCenter = new Point(current.tile);
				combatArmed = true;
				BankHelper.closeBankPrompt(capturedRun);
				WalkController.waitForSettledArrival(capturedRun, false, 600, 15_000);
				return;
			}
			// Until arrival is seen, each 100 ms poll clicks any answer in the open interface that
			// isWildernessAnswer accepts.
			String names = BankHelper.getAllNames(BankHelper.getOpenId());
			BankHelper.clickInRoot(capturedRun, BankHelper.getOpenId(),
					answer -> LootRules.isWildernessAnswer(answer, names));
			ThievingAgent.pause2(capturedRun, 100);
		}
		throw new ThievingAgent.RunStopException("The native " + stage.shortLabel
				+ " daily teleport was not confirmed; no guessed destination was used.");
	}

	/**
	 * Fights one NPC for up to 180 s, polling every 150 ms. Health read from "M" and "N" feeds a
	 * DeathTracker that decides when death is confirmed. The method returns the last tile where
	 * the NPC was seen if an attack was sent, or null otherwise.
	 */
	private static Point attackTarget(long capturedRun, SpawnActions.NearbyEntity target) throws Exception {
		FightTimer.DeathTracker observed = new FightTimer.DeathTracker();
		var attackTile = new Point(target.location);
		long deadline = ThievingAgent.nowMillis() + 180_000, lastClick = 0;
		boolean attacked = false;
		while (ThievingAgent.isRunCurrent(capturedRun)
				&& ThievingAgent.nowMillis() < deadline) {
			ThievingAgent.checkRunning(capturedRun);
			// Stops if disarmed or if the player's tile is outside the camp.
			if (!combatArmed || !isNearCamp(ThievingAgent.playerTile(),
					ThievingAgent.plane())) {
				throw new ThievingAgent.RunStopException("The daily combat camp was left; no further attack was sent.");
			}
			boolean visible = SpawnActions.isStillPresent(target);
			if (visible) {
				observed.setHealth(ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "M")),
						ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "N")));
				// Kept current while the NPC is visible, so after it vanishes the last seen tile
				// is used for looting.
				attackTile = ThievingAgent.entityTile(target.entity);
			}
			if (observed.confirmDeath(visible, ThievingAgent.nowMillis())) {
				return attacked ? attackTile : null;
			}
			if (!visible) {
				if (DailyActivities.checkActivity(stage)) return attacked ? attackTile : null;
				ThievingAgent.pause2(capturedRun, 100);
				continue;
			}
			// Death has been seen but not yet confirmed, so no further attack is clicked.
			if (observed.dead()) {
				ThievingAgent.pause2(capturedRun, 100);
				continue;
			}
			// lastClick starts at 0, so the first click is allowed at once. Later clicks need 1800
			// ms, or 8000 ms while the target is still selected. Example: a click at t=0 repeats
			// at t=2000 if the target lost selection, and otherwise not before t=8000. The guard
			// is checked again by tryActionGuarded.
			if (ThievingAgent.nowMillis() - lastClick >= 1800
					&& (!SpawnActions.isSelected(target)
						|| ThievingAgent.nowMillis() - lastClick >= 8000)
					&& SpawnActions.tryActionGuarded(capturedRun, target, "Attack",
							() -> {},
							() -> combatArmed && CampCheck.isValidNpc(target)
									&& isNearCamp(ThievingAgent.entityTile(target.entity),
											ThievingAgent.plane()))) {
				lastClick = ThievingAgent.nowMillis();
				attacked = true;
			}
			ThievingAgent.setStatus("Daily Activities: " + stage.label + " / "
					+ DailyActivities.progress());
			ThievingAgent.pause2(capturedRun, 150);
		}
		throw new ThievingAgent.RunStopException("The daily target made no confirmed kill progress before its combat deadline.");
	}

	/**
	 * Loots for up to 45 s around the death tile; a full inventory (28 entries) disarms and sends
	 * the player home instead.
	 */
	private static void lootAt(long capturedRun, Point deathTile) throws Exception {
		long started = ThievingAgent.nowMillis(), deadline = started + 45_000;
		int emptyPolls = 0;
		Map<Object, Integer> clickAttempts = new HashMap<>();
		while (ThievingAgent.isRunCurrent(capturedRun)
				&& ThievingAgent.nowMillis() < deadline) {
			ThievingAgent.checkRunning(capturedRun);
			if (SpawnActions.items(3214).size() >= 28) {
				combatArmed = false;
				DailyActivities.returnHome(capturedRun);
				return;
			}
			// Takes drops within 3 tiles of the death tile that are also inside the camp, ordered
			// by ascending ticketValue.
			var drops = GroundLoot.wantedLootNear(deathTile, campPlane, 3);
			drops.removeIf(drop -> !isNearCamp(drop.tile, drop.plane));
			drops.sort(Comparator.comparingInt(drop ->
					LootRules.ticketValue(drop.itemName)));
			if (drops.isEmpty()) {
				// Empty polls are not counted during the first 1800 ms; after that, two more empty
				// polls end the loot. Example: empty at 2000 ms gives count 1 and a wait, and
				// empty again gives count 2 and a return.
				if (ThievingAgent.nowMillis() - started < 1800 || ++emptyPolls < 2) {
					ThievingAgent.pause2(capturedRun, 350);
					continue;
				}
				return;
			}
			emptyPolls = 0;
			for (var drop : drops) {
				ThievingAgent.checkRunning(capturedRun);
				if (!GroundLoot.stillPresent(drop)) continue;
				// Counts clicks per drop key across the whole call; a fourth attempt on the same
				// drop stops the run.
				int attempts = clickAttempts.merge(drop.toKey(), 1, Integer::sum);
				if (attempts > 3) {
					throw new ThievingAgent.RunStopException("Daily loot was not acknowledged after three tries: "
							+ drop.itemName);
				}
				if (ThievingAgent.playerTile().distance(drop.tile) > 4) {
					// Walking goes through attackCamp, so the camp check happens before the route
					// is taken.
					attackCamp(() -> WalkController.walkTo(capturedRun, drop.tile));
					WalkController.waitForSettledArrival(capturedRun, false, 0, 8_000);
				}
				boolean taken = false;
				// Offsets from the drop's base; each projected point of the tile is tried, and
				// points outside the viewport are skipped.
				int dx = drop.tile.x - drop.baseX, dy = drop.tile.y - drop.baseY;
				for (var clickPoint : GroundLoot.tileProjections(
						dx, dy, ThievingAgent.groundHeight(dx, dy), ThievingAgent::project)) {
					ThievingAgent.checkRunning(capturedRun);
					if (!ThievingAgent.isInViewport(clickPoint)) continue;
					ThievingAgent.moveMouseHumanly(capturedRun, clickPoint);
					ThievingAgent.pause2(capturedRun, 100);
					if (ClickVerifier.takeItemWith(capturedRun, drop, clickPoint,
							() -> ThievingAgent.checkRunning(capturedRun),
							() -> combatArmed && isNearCamp(drop.tile, drop.plane)
									&& GroundLoot.stillPresent(drop),
							DailyCombat::attackCamp)) {
						taken = true;
						break;
					}
				}
				if (taken) {
					// Waits up to 4 s for the drop to disappear before moving on to the next one.
					long observeDeadline = ThievingAgent.nowMillis() + 4_000;
					while (ThievingAgent.nowMillis() < observeDeadline
							&& GroundLoot.stillPresent(drop)) {
						ThievingAgent.checkRunning(capturedRun);
						ThievingAgent.pause2(capturedRun, 100);
					}
				} else {
					// No projection worked, so the camera turns toward the tile's offset point.
					// Example: dx=5 gives 5*128+64=704, at ground height minus 24.
					CameraController.adjustTowardPoint(capturedRun, drop.itemName,
							dx * 128 + 64, dy * 128 + 64,
							ThievingAgent.groundHeight(dx, dy) - 24, 1);
				}
			}
		}
	}
	private DailyCombat() {}
}
