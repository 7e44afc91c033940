// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.plugins.fishing;

public enum FishingSpot {
	SHRIMP("Shrimp, Anchovies", 1518, 1530),
	SALMON("Salmon, Trout", 1526, 1527),
	LOBSTER("Lobster, Swordfish, Tuna", 1519, 1522),
	SHARK("Shark, Bass", 1520, 1535),
	SHARK_BASS("Shark, Bass", 1521),
	MONKFISH("Monkfish", 4316),
	ANGLERFISH("Anglerfish", 6825),
	DARK_CRAB("Dark crab", 1536);

	private final String name;
	private final int[] ids;

	FishingSpot(final String name, final int... ids) {
		this.name = name;
		this.ids = ids;
	}

	/** The spot whose NPC ids include the given id, or null. */
	public static FishingSpot findSpot(final int npcId) {
		for (final FishingSpot spot : values()) {
			for (final int id : spot.ids) {
				if (id == npcId) {
					return spot;
				}
			}
		}
		return null;
	}
}
