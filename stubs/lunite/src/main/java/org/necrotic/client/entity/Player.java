// Stand-in for the Lunite client's player entity (the real client can't be had here).
package org.necrotic.client.entity;

public final class Player {
	/** Position in 1/128 tile units (tile * 128 + 64 at a tile's centre). */
	public int x;
	public int y;
	public String name;
	/** Index of the NPC the player interacts with, -1 for none. */
	public int interactingEntity = -1;

	public Player(final String name, final int tileX, final int tileY) {
		this.name = name;
		x = tileX * 128 + 64;
		y = tileY * 128 + 64;
	}
}
