// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api;

public final class Varbits {
	/**
	 * These ids are plain static fields, not final, unlike the static final constants in
	 * RuneLite's Varbits, so they are read at run time, cannot be switch labels and can be
	 * reassigned.
	 */
	public static int BARROWS_KILLED_AHRIM = 457;
	public static int BARROWS_KILLED_DHAROK = 458;
	public static int BARROWS_KILLED_GUTHAN = 459;
	public static int BARROWS_KILLED_KARIL = 460;
	public static int BARROWS_KILLED_TORAG = 461;
	public static int BARROWS_KILLED_VERAC = 462;

	private Varbits() {
	}
}
