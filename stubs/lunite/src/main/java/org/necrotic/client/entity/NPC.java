// Stand-in for the Lunite client's NPC entity (the real client can't be had here).
package org.necrotic.client.entity;

import java.awt.Polygon;

import org.necrotic.client.cache.definition.MobDefinition;

public final class NPC {
	/** Position in 1/128 tile units (tile * 128 + 64 at a tile's centre). */
	public int x;
	public int y;
	public int currentHealth;
	public int maxHealth;
	public MobDefinition definitionOverride;

	public NPC(final MobDefinition definition, final int tileX, final int tileY, final int health, final int maxHealth) {
		definitionOverride = definition;
		x = tileX * 128 + 64;
		y = tileY * 128 + 64;
		currentHealth = health;
		this.maxHealth = maxHealth;
	}

	/** The tile outline on the canvas; the stand-in draws no scene, so it is a fixed 32 px square. */
	public Polygon getCanvasTilePoly() {
		return new Polygon(new int[] {366, 398, 398, 366}, new int[] {235, 235, 267, 267}, 4);
	}
}
