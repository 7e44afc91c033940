// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api.hooks;

/** The client calls tick() once per game cycle; agents wrap it in a proxy. */
public interface Callbacks {
	void tick();
}
