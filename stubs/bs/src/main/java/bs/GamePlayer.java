// Stand-in for a BattleScape player (RSPlayer): name, tile, animation and equipment as the
// scenario or a test sets them.
package bs;

import java.awt.Rectangle;
import java.awt.Shape;

import net.runelite.api.Actor;
import net.runelite.api.HeadIcon;
import net.runelite.api.Perspective;
import net.runelite.api.PlayerComposition;
import net.runelite.api.Point;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.rs.api.RSPlayer;

/**
 * Holds a player's tile, animation, graphic, health and overhead icon in public fields, and
 * derives its positions through the client.
 */
public final class GamePlayer implements RSPlayer {
	private static int nextId;
	private final GameClient client;
	/**
	 * Ids come from one static counter shared by all clients, starting at 0.
	 */
	private final int id = nextId++;
	public volatile String name;
	public volatile int x;
	public volatile int y;
	public volatile int plane;
	public volatile int animation = -1;
	public volatile int graphic = -1;
	public volatile int health = 10;
	public volatile int healthRatio = -1;
	public volatile int weapon = -1;
	public volatile HeadIcon overheadIcon;
	public volatile Actor interacting;

	GamePlayer(final GameClient client, final String name, final int x, final int y, final int plane) {
		this.client = client;
		this.name = name;
		this.x = x;
		this.y = y;
		this.plane = plane;
	}

	@Override public String getName() { return name; }
	@Override public int getAnimation() { return animation; }
	@Override public int getGraphic() { return graphic; }
	@Override public int getHealthRatio() { return healthRatio; }
	@Override public int getHealth() { return health; }
	@Override public Actor getInteracting() { return interacting; }
	@Override public WorldPoint getWorldLocation() { return new WorldPoint(x, y, plane); }
	@Override public LocalPoint getLocalLocation() { return LocalPoint.fromWorld(client, getWorldLocation()); }
	/**
	 * Every equipment slot answers with the single weapon id.
	 */
	@Override public PlayerComposition getPlayerComposition() { return kit -> weapon; }
	@Override public HeadIcon getOverheadIcon() { return overheadIcon; }
	@Override public int getPlayerId() { return id; }

	@Override
	public Shape getConvexHull() {
		final Point point = Perspective.localToCanvas(client, getLocalLocation(), plane);
		return point == null ? null : new Rectangle(point.getX() - 12, point.getY() - 40, 24, 44);
	}
}
