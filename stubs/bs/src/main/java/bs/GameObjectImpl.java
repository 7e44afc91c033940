// Stand-in for a BattleScape game object (rock, tree, bank booth, furnace, ...) on one tile.
package bs;

import java.awt.Rectangle;
import java.awt.Shape;

import net.runelite.api.GameObject;
import net.runelite.api.Perspective;
import net.runelite.api.Point;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

/**
 * A one-tile object whose canvas, minimap and scene positions all come from its fixed world tile
 * and the client's scene base.
 */
public final class GameObjectImpl implements GameObject {
	private final GameClient client;
	public final int id;
	public final int x;
	public final int y;
	public final int plane;

	GameObjectImpl(final GameClient client, final int id, final int x, final int y, final int plane) {
		this.client = client;
		this.id = id;
		this.x = x;
		this.y = y;
		this.plane = plane;
	}

	@Override public int getId() { return id; }
	@Override public WorldPoint getWorldLocation() { return new WorldPoint(x, y, plane); }

	@Override
	public Point getCanvasLocation() {
		return Perspective.localToCanvas(client, LocalPoint.fromWorld(client, getWorldLocation()), plane);
	}

	@Override
	public Point getMinimapLocation() {
		return Perspective.localToMinimap(client, LocalPoint.fromWorld(client, getWorldLocation()));
	}

	@Override public Point getSceneMinLocation() { return new Point(x - client.baseX, y - client.baseY); }
	/**
	 * Min and max are equal because every object here covers one tile.
	 */
	@Override public Point getSceneMaxLocation() { return getSceneMinLocation(); }

	@Override
	public Shape getClickbox() {
		final Point point = getCanvasLocation();
		return point == null ? null : new Rectangle(point.getX() - 14, point.getY() - 14, 28, 28);
	}
}
