// Stand-in for the BattleScape scene: 4 planes of 104x104 tiles around the scene base, holding
// the scenario's objects and ground items. setViewportWalking() is the client's queued walk
// click on the selected scene tile, printed as an ACTION walk line.
package bs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.runelite.api.DecorativeObject;
import net.runelite.api.GameObject;
import net.runelite.api.GroundObject;
import net.runelite.api.Item;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.WallObject;
import net.runelite.api.coords.WorldPoint;

/**
 * Builds all 4x104x104 tiles once from the client's scene base, so tile locations go stale if the
 * base later changes. Objects and ground items live in copy-on-write lists on each tile.
 */
public final class GameScene implements Scene {
	private final GameClient client;
	private final GameTile[][][] tiles = new GameTile[4][104][104];

	GameScene(final GameClient client) {
		this.client = client;
		for (int plane = 0; plane < 4; plane++) {
			for (int x = 0; x < 104; x++) {
				for (int y = 0; y < 104; y++) {
					tiles[plane][x][y] = new GameTile(client.baseX + x, client.baseY + y, plane);
				}
			}
		}
	}

	@Override
	public Tile[][][] getTiles() {
		return tiles;
	}

	/** The tile at a world position (inside the scene). */
	public GameTile tile(final int worldX, final int worldY, final int plane) {
		return tiles[plane][worldX - client.baseX][worldY - client.baseY];
	}

	public void add(final GameObjectImpl object) {
		tile(object.x, object.y, object.plane).objects.add(object);
	}

	public void setViewportWalking() {
		final int sceneX = client.selectedSceneTileX;
		final int sceneY = client.selectedSceneTileY;
		GameClient.action("walk scene=" + sceneX + "," + sceneY + " world=" + (client.baseX + sceneX) + ","
				+ (client.baseY + sceneY));
	}

	public static final class GameTile implements Tile {
		private final WorldPoint location;
		public final List<GameObject> objects = new CopyOnWriteArrayList<>();
		public final List<Item> groundItems = new CopyOnWriteArrayList<>();

		GameTile(final int x, final int y, final int plane) {
			location = new WorldPoint(x, y, plane);
		}

		@Override public GameObject[] getGameObjects() { return objects.isEmpty() ? null : objects.toArray(new GameObject[0]); }
		/**
		 * Walls, decorations and ground objects are never present in this stub.
		 */
		@Override public WallObject getWallObject() { return null; }
		@Override public DecorativeObject getDecorativeObject() { return null; }
		@Override public GroundObject getGroundObject() { return null; }
		@Override public List<Item> getGroundItems() { return groundItems.isEmpty() ? null : new ArrayList<>(groundItems); }
		@Override public WorldPoint getWorldLocation() { return location; }
	}
}
