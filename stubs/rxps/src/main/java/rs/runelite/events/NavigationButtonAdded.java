// Stand-in for the RXPS sidebar event: a navigation button was added.
package rs.runelite.events;

import rs.ui.m;

public class NavigationButtonAdded {
    private final m button;

    public NavigationButtonAdded(m button) {
        this.button = button;
    }

    public m getButton() {
        return button;
    }
}
