// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api.widgets;

public enum WidgetInfo {
	BANK_CONTAINER(12, 0),
	BANK_PIN_CONTAINER(213, 0),
	BANK_ITEM_CONTAINER(12, 13),
	BANK_INVENTORY_ITEMS_CONTAINER(15, 3),
	BANK_DEPOSIT_EQUIPMENT(12, 44),
	DEPOSIT_BOX_INVENTORY_ITEMS_CONTAINER(192, 2),
	BARROWS_REWARD_INVENTORY(155, 3),
	INVENTORY(149, 0),
	FIXED_VIEWPORT_INVENTORY_TAB(548, 58),
	RESIZABLE_VIEWPORT_INVENTORY_TAB(161, 61),
	RESIZABLE_VIEWPORT_BOTTOM_LINE_INVENTORY_TAB(164, 61),
	FIXED_VIEWPORT_COMBAT_TAB(548, 49),
	RESIZABLE_VIEWPORT_COMBAT_TAB(161, 48),
	COMBAT_STYLE_ONE(593, 4),
	COMBAT_STYLE_TWO(593, 8),
	COMBAT_STYLE_THREE(593, 12),
	COMBAT_STYLE_FOUR(593, 16),
	FIXED_VIEWPORT_MAGIC_TAB(548, 55),
	RESIZABLE_VIEWPORT_MAGIC_TAB(161, 54),
	RESIZABLE_VIEWPORT_BOTTOM_LINE_MAGIC_TAB(164, 54),
	SPELL_LUMBRIDGE_HOME_TELEPORT(218, 5),
	SPELL_EDGEVILLE_HOME_TELEPORT(218, 150),
	SPELL_LUNAR_HOME_TELEPORT(218, 101),
	SPELL_ARCEUUS_HOME_TELEPORT(218, 122);

	private final int groupId;
	private final int childId;

	WidgetInfo(final int groupId, final int childId) {
		this.groupId = groupId;
		this.childId = childId;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getChildId() {
		return childId;
	}

	public int getId() {
		return groupId << 16 | childId;
	}
}
