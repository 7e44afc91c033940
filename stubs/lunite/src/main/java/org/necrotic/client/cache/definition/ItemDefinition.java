// Stand-in for the Lunite client's item definition table (the real client can't be had here).
package org.necrotic.client.cache.definition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ItemDefinition {
	/** The definitions the scenario names; others are plain "Item N" with no options. */
	public static final Map<Integer, ItemDefinition> definitions = new ConcurrentHashMap<>();

	public int id;
	public String name;
	/** Up to five inventory options; null where a slot has none. */
	public String[] actions;

	public ItemDefinition(final int id, final String name, final String[] actions) {
		this.id = id;
		this.name = name;
		this.actions = actions;
	}

	public static ItemDefinition get(final int id) {
		return definitions.computeIfAbsent(id, key -> new ItemDefinition(key, "Item " + key, new String[5]));
	}
}
