// Stand-in for a BattleScape NPC: id, name, tile, size and actions as the scenario sets them.
package bs;

import java.awt.Rectangle;
import java.awt.Shape;

import net.runelite.api.Actor;
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.Perspective;
import net.runelite.api.Point;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

/**
 * Holds an NPC's id, name, tile, animation and health in public volatile fields that the scenario
 * or a test sets, and derives local, minimap and canvas positions from the tile through the
 * client.
 */
public final class GameNpc implements NPC {
	private final GameClient client;
	private final int index;
	public volatile int id;
	public volatile String name;
	public volatile int x;
	public volatile int y;
	public volatile int plane;
	public volatile int animation = -1;
	public volatile int health = 10;
	public volatile int healthRatio = -1;
	public volatile Actor interacting;
	public volatile String[] actions;

	GameNpc(final GameClient client, final int index, final int id, final String name, final int x, final int y,
			final int plane, final String[] actions) {
		this.client = client;
		this.index = index;
		this.id = id;
		this.name = name;
		this.x = x;
		this.y = y;
		this.plane = plane;
		this.actions = actions;
	}

	@Override public String getName() { return name; }
	@Override public int getAnimation() { return animation; }
	@Override public int getGraphic() { return -1; }
	@Override public int getHealthRatio() { return healthRatio; }
	@Override public int getHealth() { return health; }
	@Override public Actor getInteracting() { return interacting; }
	@Override public WorldPoint getWorldLocation() { return new WorldPoint(x, y, plane); }
	@Override public LocalPoint getLocalLocation() { return LocalPoint.fromWorld(client, getWorldLocation()); }
	@Override public int getId() { return id; }
	@Override public int getIndex() { return index; }

	@Override
	public NPCComposition getComposition() {
		return new NPCComposition() {
			// Every NPC reports size 1 here, whatever its definition.
			@Override public int getSize() { return 1; }
			@Override public String[] getActions() { return actions; }
		};
	}

	@Override public NPCComposition getTransformedComposition() { return getComposition(); }
	@Override public Point getMinimapLocation() { return Perspective.localToMinimap(client, getLocalLocation()); }

	@Override
	public Shape getConvexHull() {
		final Point point = Perspective.localToCanvas(client, getLocalLocation(), plane);
		// The hull is a fixed 24x44 box above the tile's canvas point, not a shape taken from a
		// model.
		return point == null ? null : new Rectangle(point.getX() - 12, point.getY() - 40, 24, 44);
	}
}
