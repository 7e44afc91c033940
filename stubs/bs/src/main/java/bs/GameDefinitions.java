// Stand-in for the BattleScape item and object definitions a scenario names:
// item.ID=name|action;action|stackable and objdef.ID=name|action;action (empty action = none).
package bs;

import net.runelite.api.ItemComposition;
import net.runelite.api.ObjectComposition;

/**
 * Parses scenario values of the form name|action;action|stackable into fixed definitions: blank
 * actions become null, only the first five are kept, and a missing action part gives five null
 * actions.
 */
final class GameDefinitions {
	static ItemDefinition item(final String value) {
		final String[] f = value.split("\\|", -1);
		return new ItemDefinition(f[0].trim(), f.length > 1 ? actions(f[1]) : new String[5],
				f.length > 2 && Boolean.parseBoolean(f[2].trim()));
	}

	static ObjectDefinition object(final String value) {
		final String[] f = value.split("\\|", -1);
		return new ObjectDefinition(f[0].trim(), f.length > 1 ? actions(f[1]) : new String[5]);
	}

	private static String[] actions(final String value) {
		final String[] actions = new String[5];
		final String[] given = value.split(";", -1);
		for (int i = 0; i < Math.min(5, given.length); i++) {
			actions[i] = given[i].isBlank() ? null : given[i].trim();
		}
		return actions;
	}

	static final class ItemDefinition implements ItemComposition {
		private final String name;
		private final String[] actions;
		private final boolean stackable;

		ItemDefinition(final String name, final String[] actions, final boolean stackable) {
			this.name = name;
			this.actions = actions;
			this.stackable = stackable;
		}

		@Override public String getName() { return name; }
		@Override public String[] getInventoryActions() { return actions; }
		@Override public boolean isStackable() { return stackable; }
		@Override public int getNote() { return -1; }
		@Override public int getInventoryModel() { return 0; }
	}

	static final class ObjectDefinition implements ObjectComposition {
		private final String name;
		private final String[] actions;

		ObjectDefinition(final String name, final String[] actions) {
			this.name = name;
			this.actions = actions;
		}

		@Override public String getName() { return name; }
		@Override public String[] getActions() { return actions; }
		@Override public int[] getImpostorIds() { return null; }
		@Override public ObjectComposition getImpostor() { return null; }
	}

	private GameDefinitions() {
	}
}
