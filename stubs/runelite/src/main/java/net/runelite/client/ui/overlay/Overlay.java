// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Overlay {
	/**
	 * The setters only store these values and nothing here reads them back, while RuneLite's
	 * overlay manager places and orders overlays by them.
	 */
	private OverlayPosition position = OverlayPosition.DYNAMIC;
	private OverlayLayer layer = OverlayLayer.ABOVE_WIDGETS;
	private OverlayPriority priority = OverlayPriority.HIGHEST;

	public abstract Dimension render(Graphics2D graphics);

	public void setPosition(final OverlayPosition position) {
		this.position = position;
	}

	public void setLayer(final OverlayLayer layer) {
		this.layer = layer;
	}

	public void setPriority(final OverlayPriority priority) {
		this.priority = priority;
	}
}
