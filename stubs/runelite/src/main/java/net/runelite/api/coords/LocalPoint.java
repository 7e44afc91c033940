// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api.coords;

import net.runelite.api.Client;

public final class LocalPoint {
	private final int x;
	private final int y;

	public LocalPoint(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/** The centre of a scene tile, 128 local units per tile. */
	public static LocalPoint fromScene(final int sceneX, final int sceneY) {
		return new LocalPoint(sceneX * 128 + 64, sceneY * 128 + 64);
	}

	/** Null when the world tile lies outside the loaded 104x104 scene. */
	public static LocalPoint fromWorld(final Client client, final WorldPoint world) {
		if (client == null || world == null) {
			return null;
		}
		// The plane is never compared here, whereas RuneLite returns null when the point's plane
		// differs from the client's current plane.
		final int sceneX = world.getX() - client.getBaseX();
		final int sceneY = world.getY() - client.getBaseY();
		if (sceneX < 0 || sceneY < 0 || sceneX > 103 || sceneY > 103) {
			return null;
		}
		return fromScene(sceneX, sceneY);
	}

	/** The same for world coordinates x, y. */
	public static LocalPoint fromWorld(final Client client, final int x, final int y) {
		return client == null ? null : fromWorld(client, new WorldPoint(x, y, 0));
	}
}
