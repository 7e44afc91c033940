// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api;

import java.awt.Shape;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

public interface Actor {
	String getName();
	int getAnimation();
	int getGraphic();
	int getHealthRatio();
	int getHealth();
	Actor getInteracting();
	WorldPoint getWorldLocation();
	LocalPoint getLocalLocation();
	Shape getConvexHull();
}
