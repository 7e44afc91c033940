// Stand-in for the RoatPkz client (the real client can't be had here): the scene-click handler. A
// click on an actor inserts its menu rows into the client's menu (nothing is run yet).
package com.roatpkz.client.game;

public final class leio {
	/** The client the clicks go to. */
	public static volatile Client client;

	private leio() {
	}

	/** Left click on a player at a local tile: adds the player's menu rows. */
	public static void LKLeepc(int localX, int index, aqcn actor, int localY) {
		Client target = client;
		if (target == null || actor == null) return;
		String name = actor.lLE + "  (level-" + actor.combatLevel + ")";
		target.addMenuRow("Walk here", "", 519, 0, localX, localY, -1, false);
		target.addMenuRow("Attack", name, 45, index, localX, localY, -1, false);
	}
}
