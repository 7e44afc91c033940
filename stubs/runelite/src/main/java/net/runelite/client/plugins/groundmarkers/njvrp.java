// Stand-in for the RoatPkz client's RuneLite ground marker point (the real client can't be had
// here): a marked tile with its colour and label.
package net.runelite.client.plugins.groundmarkers;

import java.awt.Color;

import net.runelite.api.coords.iwvqaag;

public final class njvrp {
	public final iwvqaag point;
	public final Color color;
	public final String label;

	public njvrp(iwvqaag point, Color color, String label) {
		this.point = point;
		this.color = color;
		this.label = label;
	}
}
