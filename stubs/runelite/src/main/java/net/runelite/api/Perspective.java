// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;

public final class Perspective {
	/** Tiles are 128 local units wide; the stand-in projects flat, 4 canvas pixels per tile unit of 32. */
	private static final int UNITS_PER_PIXEL = 4;

	private Perspective() {
	}

	public static Point localToCanvas(final Client client, final LocalPoint point, final int plane) {
		return localToCanvas(client, point, plane, 0);
	}

	/**
	 * Ignores plane and projects flat, never null for non-null input, unlike RuneLite's camera
	 * projection.
	 */
	public static Point localToCanvas(final Client client, final LocalPoint point, final int plane, final int zOffset) {
		if (client == null || point == null) {
			return null;
		}
		final Player player = client.getLocalPlayer();
		final LocalPoint centre = player == null ? null : player.getLocalLocation();
		final int cx = centre == null ? 0 : centre.getX();
		final int cy = centre == null ? 0 : centre.getY();
		final int x = client.getCanvasWidth() / 2 + (point.getX() - cx) / UNITS_PER_PIXEL;
		final int y = client.getCanvasHeight() / 2 - (point.getY() - cy) / UNITS_PER_PIXEL - zOffset / UNITS_PER_PIXEL;
		return new Point(x, y);
	}

	/**
	 * No camera rotation or minimap zoom here, unlike RuneLite.
	 */
	public static Point localToMinimap(final Client client, final LocalPoint point) {
		if (client == null || point == null) {
			return null;
		}
		final Player player = client.getLocalPlayer();
		final LocalPoint centre = player == null ? null : player.getLocalLocation();
		final int cx = centre == null ? 0 : centre.getX();
		final int cy = centre == null ? 0 : centre.getY();
		final int dx = (point.getX() - cx) / 32;
		final int dy = (point.getY() - cy) / 32;
		if (dx * dx + dy * dy > 72 * 72) {
			return null;
		}
		return new Point(client.getCanvasWidth() - 80 + dx, 80 - dy);
	}
}
