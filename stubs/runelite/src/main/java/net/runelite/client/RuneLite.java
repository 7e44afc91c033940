// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client;

/**
 * Holds the client's dependency injector (the agent reads it through getInjector() by reflection
 * and calls getInstance(Class) on it; a runnable stand-in sets a real injector).
 */
public class RuneLite {
	private static volatile Object injector;

	public static Object getInjector() {
		return injector;
	}

	public static void setInjector(final Object value) {
		injector = value;
	}
}
