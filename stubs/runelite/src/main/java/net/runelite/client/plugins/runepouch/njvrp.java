// Stand-in for the RoatPkz client's RuneLite rune pouch accessor (the real client can't be had
// here): SLOTS pouch slots; shZcuht(slot) is the rune quantity in a slot.
package net.runelite.client.plugins.runepouch;

public final class njvrp {
	public static final int SLOTS = 4;
	/** Quantity per pouch slot, set by the client. */
	public static final int[] quantities = new int[SLOTS];

	private njvrp() {
	}

	public static int shZcuht(int slot) {
		return slot >= 0 && slot < SLOTS ? quantities[slot] : 0;
	}
}
