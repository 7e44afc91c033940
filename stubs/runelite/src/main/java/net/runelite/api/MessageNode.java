// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api;

public interface MessageNode {
	ChatMessageType getType();
	int getId();
	int getTimestamp();
	String getValue();
}
