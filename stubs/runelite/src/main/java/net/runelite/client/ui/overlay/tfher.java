// Stand-in for the RoatPkz client's RuneLite overlay manager (the real client can't be had here):
// LKLeepc adds an overlay, shZcuht removes one; the client renders the overlays list.
package net.runelite.client.ui.overlay;

import java.util.ArrayList;
import java.util.List;

public class tfher {
	public final List<njvrp> overlays = new ArrayList<>();

	public synchronized boolean LKLeepc(njvrp overlay) {
		return !overlays.contains(overlay) && overlays.add(overlay);
	}

	public synchronized boolean shZcuht(njvrp overlay) {
		return overlays.remove(overlay);
	}

	/** A copy to render from. */
	public synchronized List<njvrp> snapshot() {
		return new ArrayList<>(overlays);
	}
}
