// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.events;

import net.runelite.client.ui.NavigationButton;

public final class NavigationButtonAdded {
	private final NavigationButton button;

	public NavigationButtonAdded(final NavigationButton button) {
		this.button = button;
	}

	public NavigationButton getButton() {
		return button;
	}
}
