// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api;

public interface ItemComposition {
	String getName();
	String[] getInventoryActions();
	boolean isStackable();
	int getNote();
	int getInventoryModel();
}
