// Stand-in for the RoatPkz client's RuneLite world point (the real client can't be had here).
package net.runelite.api.coords;

public final class iwvqaag {
	public final int x;
	public final int y;
	public final int plane;

	public iwvqaag(int x, int y, int plane) {
		this.x = x;
		this.y = y;
		this.plane = plane;
	}

	@Override
	public String toString() {
		return x + "," + y + "," + plane;
	}
}
