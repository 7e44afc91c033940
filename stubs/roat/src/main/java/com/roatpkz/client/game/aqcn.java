// Stand-in for the RoatPkz client (the real client can't be had here): an actor (player or NPC).
// Positions are local fine units (128 per tile) from the client's region base.
package com.roatpkz.client.game;

import net.runelite.mapping.tfher;

public class aqcn {
	/** Display name. */
	public String lLE = "";
	/** Clan-chat owner name shown for the local player. */
	public String DxR = "";
	/** Appearance parameters; [3] is the wielded weapon's item id. */
	public int[] HvzQm = { -1, -1, -1, -1 };
	public int index;
	public int x;
	public int y;
	public int pathLength;
	public int interacting = -1;
	public int animation = -1;
	public int healthRatio = -1;
	public int healthScale;
	public int combatLevel;
	/** NPC fields (unused for players). */
	public int id = -1;
	public int size = 1;
	public boolean attackable;
	public NpcDefinition definition;

	@tfher(LKLeepc = "name") public String name() { return lLE; }
	@tfher(LKLeepc = "x") public int x() { return x; }
	@tfher(LKLeepc = "y") public int y() { return y; }
	@tfher(LKLeepc = "pathLength") public int pathLength() { return pathLength; }
	@tfher(LKLeepc = "interacting") public int interacting() { return interacting; }
	@tfher(LKLeepc = "animation") public int animation() { return animation; }
	@tfher(LKLeepc = "healthRatio") public int healthRatio() { return healthRatio; }
	@tfher(LKLeepc = "healthScale") public int healthScale() { return healthScale; }
	@tfher(LKLeepc = "combatLevel") public int combatLevel() { return combatLevel; }
	@tfher(LKLeepc = "index") public int index() { return index; }
	@tfher(LKLeepc = "id") public int id() { return id; }
	@tfher(LKLeepc = "size") public int size() { return size; }
	@tfher(LKLeepc = "attackable") public boolean attackable() { return attackable; }
	@tfher(LKLeepc = "definition") public NpcDefinition definition() { return definition; }

	/** An NPC's menu options. */
	public static class NpcDefinition {
		public String[] actions = new String[5];

		@tfher(LKLeepc = "actions") public String[] actions() { return actions; }
	}
}
