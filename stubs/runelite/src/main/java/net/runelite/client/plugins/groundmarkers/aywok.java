// Stand-in for the RoatPkz client's RuneLite ground marker store (the real client can't be had
// here): the points the overlay draws.
package net.runelite.client.plugins.groundmarkers;

import java.util.ArrayList;
import java.util.List;

public class aywok {
	public List<njvrp> points = new ArrayList<>();

	public aywok() {
	}
}
