// Stand-in for the RoatPkz client's RuneLite overlay base (the real client can't be had here):
// LKLeepc(Graphics2D) renders the overlay.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class njvrp {
	public abstract Dimension LKLeepc(Graphics2D graphics);
}
