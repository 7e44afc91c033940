// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api.gameval;

/** Packed widget ids (group << 16 | child) of the interfaces the agent names. */
public final class InterfaceID {
	private InterfaceID() {
	}

	public static final class CombatInterface {
		public static final int RETALIATE = 593 << 16 | 30;

		private CombatInterface() {
		}
	}

	public static final class Prayerbook {
		/** Protect from Magic, Missiles and Melee. */
		public static final int PRAYER17 = 541 << 16 | 21;
		public static final int PRAYER18 = 541 << 16 | 22;
		public static final int PRAYER19 = 541 << 16 | 23;

		private Prayerbook() {
		}
	}
}
