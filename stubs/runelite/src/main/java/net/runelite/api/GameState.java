// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api;

public enum GameState {
	LOGIN_SCREEN,
	LOGGING_IN,
	LOADING,
	LOGGED_IN
}
