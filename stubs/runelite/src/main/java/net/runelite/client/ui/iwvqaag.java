// Stand-in for the RoatPkz client's RuneLite toolbar (the real client can't be had here): it takes
// navigation-button events and hands each button to the window that shows the sidebar.
package net.runelite.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.runelite.client.events.womxpahc;

public class iwvqaag {
	public final List<xrpppes> buttons = new ArrayList<>();
	/** The window's sidebar; it shows each button added here. */
	public volatile Consumer<xrpppes> display = button -> { };

	public iwvqaag() {
	}

	/** Adds the event's navigation button to the sidebar. */
	public void LKLeepc(final womxpahc event) {
		buttons.add(event.LKLeepc());
		display.accept(event.LKLeepc());
	}
}
