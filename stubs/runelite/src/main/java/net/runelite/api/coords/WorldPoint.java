// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api.coords;

public final class WorldPoint {
	private final int x;
	private final int y;
	private final int plane;

	public WorldPoint(final int x, final int y, final int plane) {
		this.x = x;
		this.y = y;
		this.plane = plane;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getPlane() {
		return plane;
	}

	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof WorldPoint)) {
			return false;
		}
		final WorldPoint point = (WorldPoint) other;
		return point.x == x && point.y == y && point.plane == plane;
	}

	@Override
	public int hashCode() {
		return (x * 31 + y) * 31 + plane;
	}

	@Override
	public String toString() {
		// RuneLite's Lombok-made toString gives WorldPoint(x=…, y=…, plane=…) rather than this
		// comma form.
		return x + "," + y + "," + plane;
	}
}
