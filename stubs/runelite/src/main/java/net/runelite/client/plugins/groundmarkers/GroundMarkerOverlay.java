// Stand-in for the RoatPkz client's RuneLite ground marker overlay (the real client can't be had
// here): draws the store's marked tiles around the local player's tile, with their labels.
package net.runelite.client.plugins.groundmarkers;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.function.Function;

import net.runelite.api.ytacaups;

public class GroundMarkerOverlay extends net.runelite.client.ui.overlay.njvrp {
	/** Where a world tile is drawn on the canvas; set by the client (null = not drawn). */
	public static volatile Function<net.runelite.api.coords.iwvqaag, java.awt.Point> projection;
	final ytacaups client;
	final zwmv config;
	final aywok store;

	GroundMarkerOverlay(ytacaups client, zwmv config, aywok store) {
		this.client = client;
		this.config = config;
		this.store = store;
	}

	@Override
	public Dimension LKLeepc(Graphics2D graphics) {
		Function<net.runelite.api.coords.iwvqaag, java.awt.Point> project = projection;
		if (project == null) return null;
		for (njvrp marker : store.points) {
			java.awt.Point spot = project.apply(marker.point);
			if (spot == null) continue;
			graphics.setColor(marker.color == null ? config.LKLeepc() : marker.color);
			graphics.drawRect(spot.x - 8, spot.y - 8, 16, 16);
			if (marker.label != null && config.shZcuht()) graphics.drawString(marker.label, spot.x - 8, spot.y - 10);
		}
		return null;
	}
}
