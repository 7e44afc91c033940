// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.ui.overlay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OverlayManager {
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

	public boolean add(final Overlay overlay) {
		// An overlay that is already in the list is added a second time and true is returned,
		// unlike RuneLite, which refuses a duplicate and returns false.
		return overlay != null && overlays.add(overlay);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}
}
