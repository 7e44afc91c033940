// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api;

import java.awt.Canvas;
import java.util.List;
import java.util.Map;

import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;

public interface Client {
	GameState getGameState();
	void setGameState(GameState state);
	Player getLocalPlayer();
	String getUsername();
	void setUsername(String username);
	void setPassword(String password);
	int getTickCount();

	int getRealSkillLevel(Skill skill);
	int getBoostedSkillLevel(Skill skill);
	int getSkillExperience(Skill skill);
	int getVar(VarPlayer var);
	int getVarbitValue(int varbit);
	boolean isPrayerActive(Prayer prayer);

	ItemContainer getItemContainer(InventoryID id);
	ItemComposition getItemDefinition(int id);
	ObjectComposition getObjectDefinition(int id);

	int getBaseX();
	int getBaseY();
	Scene getScene();
	CollisionData[] getCollisionMaps();
	List<NPC> getNpcs();
	List<Player> getPlayers();
	String[] getPlayerOptions();
	Player getHintArrowPlayer();

	Widget[] getWidgetRoots();
	Widget getWidget(WidgetInfo info);
	Widget getWidget(int groupId, int childId);

	Map<Integer, ChatLineBuffer> getChatLineMap();

	Canvas getCanvas();
	int getCanvasWidth();
	int getCanvasHeight();
	boolean isMenuOpen();
	/** Sends a menu action as if the user had clicked that menu entry. */
	void menuAction(int p0, int p1, MenuAction action, int id, int itemId, String option, String target);
	ScriptEvent createScriptEvent(Object... arguments);
}
