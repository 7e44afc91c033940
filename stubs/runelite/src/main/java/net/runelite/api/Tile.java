// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api;

import java.util.List;

import net.runelite.api.coords.WorldPoint;

public interface Tile {
	GameObject[] getGameObjects();
	WallObject getWallObject();
	DecorativeObject getDecorativeObject();
	GroundObject getGroundObject();
	List<Item> getGroundItems();
	WorldPoint getWorldLocation();
}
