package solritec.core;

import static solritec.core.ThievingAgent.*;

import java.awt.Point;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

final class SceneTargets
{
	static final class Target
	{
		final Object node;
		final int key;
		final int kind;
		final int tileX;
		final int tileY;
		final int height;
		final String name;
		final String[] options;
		final Point worldTile;
		Target(Object node, int key, int tileX, int tileY, int height,
			String name, String[] options, Point worldTile)
		{
			this(node, key, (key >>> 14) & 0x7FFF, tileX, tileY, height, name, options, worldTile);
		}
		Target(Object node, int key, int kind, int tileX, int tileY, int height,
			String name, String[] options, Point worldTile)
		{
			this.node = node;
			this.key = key;
			this.kind = kind;
			this.tileX = tileX;
			this.tileY = tileY;
			this.height = height;
			this.name = DailyLogic.clean(name);
			this.options = options;
			this.worldTile = worldTile;
		}
	}
	static List<Target> findTargets(Predicate<String> m) throws Exception
	{
		return findTargetsSync(m, false);
	}
	/** Like findTargets, but also scans each tile's additional object slots. */
	static List<Target> findTargetsWide(Predicate<String> m) throws Exception
	{
		return findTargetsSync(m, true);
	}
	private static List<Target> findTargetsSync(Predicate<String> m,
		boolean wide) throws Exception
	{
		if (GameThreadDispatcher.isCallbackRegistered() && !GameThreadDispatcher.onGameThread())
		{
			AtomicReference<List<Target>> result = new AtomicReference<>();
			GameThreadDispatcher.runOnGameThread(() -> result.set(collectTargets(m, wide)));
			return result.get();
		}
		return collectTargets(m, wide);
	}
	private static List<Target> collectTargets(Predicate<String> matchesName, boolean wide) throws Exception
	{
		Object sceneTiles = getField2(client, "dF");
		if (sceneTiles == null) throw new ThievingAgent.RunStopException("The scene is not loaded.");
		Object tiles = getField2(sceneTiles, "i");
		int plane = plane();
		Map<Integer, Target> found = new HashMap<>();
		Object floor = Array.get(tiles, plane);
		Point playerTile = playerTile();
		Method getDef = GameReflection.sceneObjectMethod(clientLoader);
		int offsetX = toInt(invokeGetter(client, "aR"));
		int offsetY = toInt(invokeGetter(client, "aS"));
		for (int x = 0; x < Array.getLength(floor); x++)
		{
			Object col = Array.get(floor, x);
			if (col == null) continue;
			for (int y = 0; y < Array.getLength(col); y++)
			{
				Object tile = Array.get(col, y);
				if (tile == null) continue;
				Object decorations = getField2(tile, "o");
				if (decorations != null)
					for (int i = 0; i < Array.getLength(decorations); i++)
						addCandidate(found, Array.get(decorations, i), getDef, matchesName, offsetX, offsetY);
				addCandidate(found, getField2(tile, "l"), getDef, matchesName, offsetX, offsetY);
				if (wide)
				{
					addCandidate(found, getField2(tile, "j"), getDef, matchesName, offsetX, offsetY);
					addCandidate(found, getField2(tile, "k"), getDef, matchesName, offsetX, offsetY);
				}
			}
		}
		List<Target> targets = new ArrayList<>(found.values());
		targets.sort(Comparator.comparingDouble(t -> playerTile.distanceSq(t.worldTile)));
		return targets;
	}
	private static void addCandidate(Map<Integer, Target> found, Object node,
		Method getDef, Predicate<String> matchesName, int offsetX, int offsetY) throws Exception
	{
		if (node == null) return;
		int key = toInt(getField2(node, "m"));
		if (key == 0 || found.containsKey(key)) return;
		int kind = extractId(node, key);
		Object def = getDef.invoke(null, kind);
		if (def != null && getField2(def, "ad") != null)
			def = invokeGetter(def, "d");
		if (def == null) return;
		String rawName = String.valueOf(getField2(def, "R"));
		if (!matchesName.test(rawName)) return;
		int tileX = toInt(getField2(node, "n"));
		int tileY = toInt(getField2(node, "o"));
		String heightField = Set.of("rs.m", "rs.T").contains(node.getClass().getName()) ? "b" : "c";
		int height = toInt(getField2(node, heightField));
		found.put(key, new Target(node, key, kind, tileX, tileY, height,
			rawName, (String[]) getField2(def, "ay"),
			new Point(offsetX + (key & 0x7F), offsetY + ((key >>> 7) & 0x7F))));
	}
	static int extractId(Object node, int key) throws Exception
	{
		String className = node.getClass().getName();
		if (!Set.of("rs.l", "rs.m", "rs.U", "rs.T").contains(className))
			return (key >>> 14) & 0x7FFF;
		int id = toInt(getField2(node, className.equals("rs.U") ? "b" : "a"));
		return id > 0 ? id : (key >>> 14) & 0x7FFF;
	}
	static boolean tryInteract(long runDeadlineMs, Target spawn, String option) throws Exception
	{
		return interactWith(runDeadlineMs, spawn, option, () -> {});
	}
	/** Hovers the object at increasing heights and dispatches the option; in some modes the camera is adjusted between passes. */
	static boolean interactWith(long runDeadlineMs, Target spawn, String option, ThievingAgent.AgentContext afterPendingStarts) throws Exception
	{
		for (int heightStep = 0; heightStep < 4; heightStep++)
		{
			for (int offset = 0; offset < 8; offset++)
			{
				checkRunning(runDeadlineMs);
				Point projection = project(spawn.tileX, spawn.tileY, spawn.height - 25 - offset * 25);
				if (mode.equals("magearena")) projection = MageArenaRoute.jitter(projection, random);
				else if (mode.equals("barrows")) projection.translate(random.nextInt(9) - 4, random.nextInt(7) - 3);
				if (!isInViewport(projection)) continue;
				moveMouseHumanly(runDeadlineMs, projection);
				pause2(runDeadlineMs, mode.equals("magearena") ? MageArenaRoute.randomDelay(random) : 160L);
				boolean slayerOrbReady = SpawnActions.runWhenReadyThen(runDeadlineMs,
					(optionText, typeId, key, param, actionId) -> key == spawn.key
						&& (typeId == 502 || typeId == 900 || typeId == 113 || typeId == 872 || typeId == 1062)
						&& SlayerTasks.normalize(optionText).startsWith(SlayerTasks.normalize(option) + " ")
						// Re-scan to confirm the same object key is still present at its tile.
						&& findTargetsSync(name -> SlayerTasks.normalize(name).equals(SlayerTasks.normalize(spawn.name)),
							mode.equals("tob") || mode.equals("magearena")).stream().anyMatch(candidate -> candidate.key == spawn.key
								&& candidate.worldTile.equals(spawn.worldTile)),
					select ->
				{
					if (mode.equals("cox") && TektonCrystalMining.isCrystal(spawn) && option.equalsIgnoreCase("Mine"))
					{
						LocalPlayer.Entity me = LocalPlayer.snapshot();
						WalkController.runWithTemporaryCollision(client, me.baseX, me.baseY, me.plane,
							tile -> TektonCrystalMining.inCrystalArea(tile, me.plane), select);
					}
					else if (mode.equals("cox") && ((spawn.kind == 29789 && option.equalsIgnoreCase("Enter"))
						|| (AncientChestSearch.isAncientChestObject(spawn) && option.equalsIgnoreCase("Search"))))
					{
						LocalPlayer.Entity me = LocalPlayer.snapshot();
						WalkController.runWithTemporaryCollision(client, me.baseX, me.baseY, me.plane,
							tile -> CoxRoutine.isPathClear(me.tile, tile, me.plane), select);
					}
					else if (mode.equals("cox") && OlmEntryGate.isBarrierObject(spawn) && option.equalsIgnoreCase("Quick-pass"))
					{
						LocalPlayer.Entity me = LocalPlayer.snapshot();
						WalkController.runWithTemporaryCollision(client, me.baseX, me.baseY, me.plane,
							tile -> OlmEntryGate.inCorridor(tile, me.plane), select);
					}
					else if (mode.equals("implings") && HexedDemonHunter.active()
						&& SlayerTasks.normalize(spawn.name).equals("hole") && option.equalsIgnoreCase("Enter"))
					{
						HexedDemonHunter.runInSafeScope(select);
					}
					else if (mode.equals("magearena"))
					{
						LocalPlayer.Entity me = LocalPlayer.snapshot();
						WalkController.runWithTemporaryCollision(client, me.baseX, me.baseY, me.plane,
							tile -> Locations.inAnyArena(tile, me.plane),
							select);
					}
					else if (mode.equals("tob") && TheatreRaid.raidActive)
						RoomRouter.routeFallback(select);
					else select.run();
					afterPendingStarts.run();
				});
				if (slayerOrbReady) return true;
			}
			if (!mode.equals("barrows") && !mode.equals("tob") && !mode.equals("magearena") && !(mode.equals("implings")
				&& HexedDemonHunter.active() && SlayerTasks.normalize(spawn.name).equals("hole")
				&& option.equalsIgnoreCase("Enter"))
				&& !(mode.equals("cox") && ((spawn.kind == 29789 && option.equalsIgnoreCase("Enter"))
				|| (AncientChestSearch.isAncientChestObject(spawn) && option.equalsIgnoreCase("Search"))
				|| (TektonCrystalMining.isCrystal(spawn) && option.equalsIgnoreCase("Mine"))
				|| (OlmEntryGate.isBarrierObject(spawn) && option.equalsIgnoreCase("Quick-pass"))))
				&& !(mode.equals("slayer") && SlayerTasks.isSpawnerOrb(spawn.name) && option.equalsIgnoreCase("Spawn"))) break;
			if (!CameraController.adjustTowardPoint(runDeadlineMs, spawn.name,
				spawn.tileX, spawn.tileY, spawn.height - 45, heightStep)) break;
		}
		return false;
	}
	private SceneTargets() {}
}
