// Stand-in for the Lunite client's NPC definition (the real client can't be had here).
package org.necrotic.client.cache.definition;

public final class MobDefinition {
	public int id;
	public String name;
	/** Up to five menu options; null where a slot has none. */
	public String[] actions;

	public MobDefinition(final int id, final String name, final String[] actions) {
		this.id = id;
		this.name = name;
		this.actions = actions;
	}
}
