// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.ui;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.runelite.client.events.NavigationButtonAdded;

/** Hands added buttons to its listener (the client UI) as NavigationButtonAdded events. */
public class ClientToolbar {
	private final Set<NavigationButton> buttons = new LinkedHashSet<>();
	private final Consumer<NavigationButtonAdded> listener;

	public ClientToolbar(final Consumer<NavigationButtonAdded> listener) {
		this.listener = listener;
	}

	public void addNavigation(final NavigationButton button) {
		if (buttons.add(button) && listener != null) {
			// The event is delivered at once on the caller's thread, whereas RuneLite posts it on
			// its event bus later, from the Swing event thread.
			listener.accept(new NavigationButtonAdded(button));
		}
	}

	/** Shows the button's panel, as a click on the button does (its onSelect, set by the client UI). */
	public void openPanel(final NavigationButton button) {
		if (button.getOnSelect() != null) {
			button.getOnSelect().run();
		}
	}
}
