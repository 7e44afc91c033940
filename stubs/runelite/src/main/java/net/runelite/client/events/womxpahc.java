// Stand-in for the RoatPkz client's RuneLite "navigation button added" event (the real client can't
// be had here).
package net.runelite.client.events;

import net.runelite.client.ui.xrpppes;

public final class womxpahc {
	private final xrpppes button;

	public womxpahc(final xrpppes button) {
		this.button = button;
	}

	public xrpppes LKLeepc() {
		return button;
	}
}
