// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api;

public enum MenuAction {
	ITEM_FIRST_OPTION(33),
	ITEM_SECOND_OPTION(34),
	ITEM_THIRD_OPTION(35),
	ITEM_FOURTH_OPTION(36),
	ITEM_FIFTH_OPTION(37),
	GAME_OBJECT_FIRST_OPTION(3),
	GAME_OBJECT_SECOND_OPTION(4),
	GAME_OBJECT_THIRD_OPTION(5),
	GAME_OBJECT_FOURTH_OPTION(6),
	GAME_OBJECT_FIFTH_OPTION(1001),
	NPC_FIRST_OPTION(9),
	NPC_SECOND_OPTION(10),
	NPC_THIRD_OPTION(11),
	NPC_FOURTH_OPTION(12),
	NPC_FIFTH_OPTION(13),
	GROUND_ITEM_THIRD_OPTION(20),
	WALK(23),
	WIDGET_TYPE_1(24),
	WIDGET_TYPE_3(26),
	WIDGET_FIRST_OPTION(57),
	WIDGET_SECOND_OPTION(1007),
	CC_OP(57),
	CC_OP_LOW_PRIORITY(1007),
	WIDGET_CLOSE(26);

	private final int id;

	MenuAction(final int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
