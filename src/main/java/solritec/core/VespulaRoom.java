/*
 * Handles the Vespula room: its fixed 28-slot supply list, portal recognition and choice, room
 * bounds and anti-venom lookup. It also handles walking in to load the portal and moving into
 * casting range. approach runs the loading sequence through the PortalApproach steps, and
 * ensureLoaded supplies the live implementation of them. castOnPortal computes a casting tile on
 * the game thread, then walks onto it exactly. withinWindow checks elapsed time against a fixed
 * limit.
 */
package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

final class VespulaRoom
{
	static final String BREW_LABEL = "CoX Vespula Brews";
	/**
	 * 180,000 ms is 3 minutes, 170,000 ms is 2 minutes 50 seconds, and ROOM_TIMEOUT_MS is 600,000
	 * ms.
	 */
	static final long RESTART_MS = 180_000L;
	static final long SAFE_MS = 170_000L;
	static final long ROOM_TIMEOUT_MS = 10L * 60L * 1000L;

	/**
	 * Example: started at 1,000 and now 179,000 gives 178,000 ms elapsed, which is outside the
	 * window. A start of 0 or a clock before the start is also outside.
	 */
	static boolean withinWindow(long startedAt, long nowMillis)
	{ return startedAt > 0L && nowMillis >= startedAt && nowMillis - startedAt < 178_000L; }

	/**
	 * One item plus 4 plus 8 makes 13 slots; the remaining 15 are filled with 15272, giving 28.
	 * The returned list cannot be modified.
	 */
	static List<CoxBudgetKit.KitItem> supplies()
	{
		List<CoxBudgetKit.KitItem> result = new ArrayList<>();
		result.add(new CoxBudgetKit.KitItem(12908, 1));
		for (int i = 0; i < 4; i++) result.add(new CoxBudgetKit.KitItem(23399, 1));
		for (int i = 0; i < 8; i++) result.add(new CoxBudgetKit.KitItem(23351, 1));
		while (result.size() < 28) result.add(new CoxBudgetKit.KitItem(15272, 1));
		return List.copyOf(result);
	}

	static boolean isPortal(int id, String name)
	{
		String normalized = SlayerTasks.normalize(name);
		return id == 5661 && normalized.equals("vespula") || id == 8460 && normalized.equals("abyssal portal");
	}

	/**
	 * A candidate whose fields cannot be read is dropped. Id 5661 is allowed only when allowEntry
	 * is true, and id 8460 is preferred over it.
	 */
	static SpawnActions.NearbyEntity pickPortal(List<SpawnActions.NearbyEntity> candidates, boolean allowEntry)
	{
		return candidates.stream().filter(npc -> isPortal(npc.id, npc.name)).filter(npc -> {
			try { return ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "N")) == 0
				|| ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "M")) > 0; }
			catch (Exception ex) { return false; }
		}).filter(npc -> npc.id == 8460 || allowEntry).min(Comparator.comparingInt(npc -> npc.id == 8460 ? 0 : 1)).orElse(null);
	}

	/**
	 * Inclusive bounds: x 3328–3359 and y 5248–5279, plane 0.
	 */
	static boolean inVespulaRoom(Point tile, int plane)
	{ return plane == 0 && tile.x >= 3328 && tile.x <= 3359 && tile.y >= 5248 && tile.y <= 5279; }

	/**
	 * The id must be in 12908–12911 and the name must match "anti-venom(1)" through "anti-venom
	 * (4)"; the first match in list order is returned.
	 */
	static SpawnActions.InventoryItem findAntiVenom(List<SpawnActions.InventoryItem> items)
	{
		return items.stream().filter(item -> item.itemId >= 12908 && item.itemId <= 12911
			&& SlayerTasks.normalize(item.name).matches("anti-venom ?\\([1-4]\\)"))
			.findFirst().orElse(null);
	}

	/**
	 * Calls enterRoom at most once, then polls every 100 ms for up to 5 seconds. A checkpoint runs
	 * before each poll.
	 */
	static void approach(PortalApproach session) throws Exception
	{
		session.checkpoint();
		if (session.portal()) return;
		session.enterRoom();
		long deadline = session.time() + 5_000L;
		while (session.time() < deadline)
		{
			session.checkpoint();
			if (session.portal()) return;
			session.pause(100L);
		}
		throw new ThievingAgent.RunStopException(
			"No Vespula portal loaded after the bounded room approach; the protected boss was not attacked.");
	}

	interface PortalApproach
	{
		void checkpoint() throws Exception;
		boolean portal() throws Exception;
		void enterRoom() throws Exception;
		long time();
		void pause(long milliseconds) throws Exception;
	}

	/**
	 * The check passes only if the player is inside the room and at least one portal actor is
	 * already visible nearby.
	 */
	private static void checkRoom(long runToken) throws Exception
	{
		ThievingAgent.checkRunning(runToken);
		LocalPlayer.Entity player = LocalPlayer.snapshot();
		if (!inVespulaRoom(player.tile, player.plane) || SpawnActions.findNearbyUnbounded(
			Set.of(5661, 8460)).stream().noneMatch(npc -> isPortal(npc.id, npc.name)))
			throw new ThievingAgent.RunStopException("The recorded Vespula room changed before approaching its portal.");
	}

	/**
	 * radius is compared against distanceSq, so 4 means within two straight tiles and 0 means
	 * exactly on the tile. The walk is re-sent every 100 ms for up to 20 seconds.
	 */
	private static void walkTo(long runToken, Point tile, int radius) throws Exception
	{
		if (!inVespulaRoom(tile, 0)) throw new ThievingAgent.RunStopException(
			"The portal is outside the recorded Vespula room.");
		long deadline = ThievingAgent.nowMillis() + 20_000L;
		while (ThievingAgent.playerTile().distanceSq(tile) > radius)
		{
			checkRoom(runToken);
			if (ThievingAgent.nowMillis() >= deadline)
				throw new ThievingAgent.RunStopException("The Vespula portal approach did not arrive in time.");
			WalkController.walkToPrecise(runToken, tile);
			ThievingAgent.pause2(runToken, 100L);
		}
	}

	/**
	 * Passes allowEntry false, so only id 8460 counts as loaded.
	 */
	static void ensureLoaded(long runToken) throws Exception
	{
		approach(new PortalApproach() {
			@Override
			public void checkpoint() throws Exception { checkRoom(runToken); }
			@Override
			public boolean portal() throws Exception { return pickPortal(SpawnActions.findNearbyUnbounded(
				Set.of(5661, 8460)), false) != null; }
			@Override
			public void enterRoom() throws Exception
			{
				ThievingAgent.setStatus("CoX practice: moving into the recorded Vespula room to load its portal.");
				walkTo(runToken, new Point(3343, 5264), 4);
			}
			@Override
			public long time() { return ThievingAgent.nowMillis(); }
			@Override
			public void pause(long milliseconds) throws Exception { ThievingAgent.pause2(runToken, milliseconds); }
		});
	}

	/**
	 * Only the 8460 portal is accepted. The cast position is computed on the game thread, and the
	 * player must then stand exactly on it.
	 */
	static void castOnPortal(long runToken, SpawnActions.NearbyEntity portal) throws Exception
	{
		if (portal.id != 8460 || !isPortal(portal.id, portal.name))
			throw new ThievingAgent.RunStopException("The selected actor is not the raid portal.");
		Point[] destination = { null };
		GameThreadDispatcher.runOnGameThread(() -> {
			checkRoom(runToken);
			LocalPlayer.Entity player = LocalPlayer.snapshot();
			destination[0] = castPosition(WalkController.getCollisionMap(), player.baseX, player.baseY,
				player.plane, player.tile, portal.location);
		});
		walkTo(runToken, destination[0], 0);
	}

	/**
	 * Works the same way as VasaRoom.firingPosition: the current tile is kept within distanceSq 36
	 * of the portal, and otherwise the last point of a path toward it is used.
	 */
	static Point castPosition(int[][] collisionMap, int sceneX, int sceneY, int plane, Point playerTile,
		Point portalTile) throws ThievingAgent.RunStopException
	{
		if (!inVespulaRoom(playerTile, plane) || !inVespulaRoom(portalTile, plane))
			throw new ThievingAgent.RunStopException("The portal cast approach is outside the recorded Vespula room.");
		if (playerTile.distanceSq(portalTile) <= 36.0D) return new Point(playerTile);
		List<Point> path = PathFinder.findPathWithin(collisionMap,
			new Point(playerTile.x - sceneX, playerTile.y - sceneY),
			new Point(portalTile.x - sceneX, portalTile.y - sceneY),
			tile -> inVespulaRoom(new Point(tile.x + sceneX, tile.y + sceneY), plane), 6);
		if (path.isEmpty()) throw new ThievingAgent.RunStopException(
			"No reachable casting position within six tiles of the Vespula portal.");
		Point tile = path.get(path.size() - 1);
		return new Point(tile.x + sceneX, tile.y + sceneY);
	}

	private VespulaRoom() {}
}
