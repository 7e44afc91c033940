// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.rs.api;

import net.runelite.api.Client;

public interface RSClient extends Client {
	RSWidget[][] getWidgets();
	RSNodeHashTable getItemContainers();
	void menuAction(int param0, int param1, int opcode, int identifier, String option, String target, int canvasX, int canvasY);
	void setCheckClick(boolean checkClick);
	void setSelectedSceneTileX(int sceneX);
	void setSelectedSceneTileY(int sceneY);
}
