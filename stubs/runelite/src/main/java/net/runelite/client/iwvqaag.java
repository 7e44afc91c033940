// Stand-in for the RoatPkz client's RuneLite main class (the real client can't be had here): it holds
// the client's Guice injector in the static field the agent reads.
package net.runelite.client;

public final class iwvqaag {
	/** The client's com.google.inject.Injector, set by the client when it starts. */
	public static Object injector;

	private iwvqaag() {
	}
}
