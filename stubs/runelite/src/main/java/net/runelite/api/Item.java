// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api;

/**
 * Lacks RuneLite's value equals and hashCode.
 */
public class Item {
	private final int id;
	private final int quantity;

	public Item(final int id, final int quantity) {
		this.id = id;
		this.quantity = quantity;
	}

	public int getId() {
		return id;
	}

	public int getQuantity() {
		return quantity;
	}
}
