// Stand-in for the Lunite game client (a 317 client injected into a RuneLite shell; the real one
// can't be had here). It holds the world a scenario file sets, in public fields a test can change,
// calls tick() on its callbacks field once per game cycle on its client thread, and prints every
// menu action and login the agent sends as one ACTION line. No game rules: nothing moves, spawns
// or fights on its own.
package org.necrotic.client;

import java.awt.Canvas;
import java.awt.Dimension;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.CollisionData;
import net.runelite.api.GameState;
import net.runelite.api.InventoryID;
import net.runelite.api.ItemComposition;
import net.runelite.api.ItemContainer;
import net.runelite.api.MenuAction;
import net.runelite.api.NPC;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Player;
import net.runelite.api.Prayer;
import net.runelite.api.Scene;
import net.runelite.api.ScriptEvent;
import net.runelite.api.Skill;
import net.runelite.api.VarPlayer;
import net.runelite.api.hooks.Callbacks;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;

import org.necrotic.client.cache.definition.ItemDefinition;
import org.necrotic.client.cache.definition.MobDefinition;

public class Client implements net.runelite.api.Client {
	/** The login name shown in the client. */
	public static String myUsername = "";

	/** The game cycle hook: tick() is called each cycle; the agent swaps in its proxy. */
	public Callbacks callbacks = () -> { };
	public final Stopwatch clickDelay = new Stopwatch();
	public volatile boolean loggedIn;
	public org.necrotic.client.entity.Player myPlayer;
	/** Current and maximum level per skill index (3 is Hitpoints). */
	public int[] currentStats = new int[25];
	public int[] maxStats = new int[25];
	public int openInterfaceID = -1;
	public int backDialogID = -1;
	public org.necrotic.client.entity.NPC[] npcArray = new org.necrotic.client.entity.NPC[16384];
	public int[] npcIndices = new int[16384];
	public int npcCount;
	/** The right-click menu: menuActionRow rows, each an action id, three arguments and a text. */
	public boolean menuOpen;
	public int menuActionRow;
	public int[] menuActionID = new int[500];
	public int[] menuActionCmd1 = new int[500];
	public int[] menuActionCmd2 = new int[500];
	public int[] menuActionCmd3 = new int[500];
	public String[] menuActionName = new String[500];
	public final long tickMillis;
	private final Canvas canvas = new Canvas();

	public Client(final Properties scenario) {
		myUsername = scenario.getProperty("username", "");
		loggedIn = Boolean.parseBoolean(scenario.getProperty("loggedIn", "true"));
		tickMillis = Long.parseLong(scenario.getProperty("tickMillis", "600"));
		myPlayer = new org.necrotic.client.entity.Player(scenario.getProperty("player.name", myUsername),
				Integer.parseInt(scenario.getProperty("player.x", "2673")), Integer.parseInt(scenario.getProperty("player.y", "3713")));
		for (int skill = 0; skill < currentStats.length; skill++) {
			final String[] stat = scenario.getProperty("stat." + skill, skill == 3 ? "10,10" : "1,1").split(",");
			currentStats[skill] = Integer.parseInt(stat[0].trim());
			maxStats[skill] = Integer.parseInt(stat[stat.length - 1].trim());
		}
		openInterfaceID = Integer.parseInt(scenario.getProperty("openInterface", "-1"));
		backDialogID = Integer.parseInt(scenario.getProperty("backDialog", "-1"));
		for (final String key : scenario.stringPropertyNames()) {
			if (key.startsWith("itemdef.")) {
				final String[] item = scenario.getProperty(key).split(",");
				final int id = Integer.parseInt(key.substring(8));
				ItemDefinition.definitions.put(id, new ItemDefinition(id, item[0].trim(), options(item, 1)));
			}
		}
		for (int index = 0; scenario.getProperty("npc." + index) != null; index++) {
			final String[] npc = scenario.getProperty("npc." + index).split(",");
			final MobDefinition definition = new MobDefinition(Integer.parseInt(npc[1].trim()), npc[0].trim(), options(npc, 6));
			npcArray[index] = new org.necrotic.client.entity.NPC(definition, Integer.parseInt(npc[2].trim()), Integer.parseInt(npc[3].trim()),
					Integer.parseInt(npc[4].trim()), Integer.parseInt(npc[5].trim()));
			npcIndices[npcCount++] = index;
		}
		final RSInterface inventory = new RSInterface();
		inventory.id = 3214;
		inventory.type = 2;
		inventory.width = 4;
		inventory.height = 7;
		inventory.invSpritePadX = 10;
		inventory.invSpritePadY = 4;
		inventory.inv = new int[28];
		inventory.invStackSizes = new int[28];
		for (int slot = 0; slot < 28; slot++) {
			final String item = scenario.getProperty("inv." + slot);
			if (item != null) {
				final String[] parts = item.split(",");
				inventory.inv[slot] = Integer.parseInt(parts[0].trim()) + 1;
				inventory.invStackSizes[slot] = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
			}
		}
		RSInterface.interfaceCache[3214] = inventory;
		for (final String key : scenario.stringPropertyNames()) {
			if (key.startsWith("widget.") && key.endsWith(".message")) {
				final int id = Integer.parseInt(key.substring(7, key.length() - 8));
				final RSInterface widget = RSInterface.interfaceCache[id] == null ? new RSInterface() : RSInterface.interfaceCache[id];
				widget.id = id;
				widget.message = scenario.getProperty(key);
				RSInterface.interfaceCache[id] = widget;
			}
		}
		canvas.setPreferredSize(new Dimension(765, 503));
	}

	/** Five option slots from "a|b|..." (an empty part leaves its slot null). */
	static String[] options(final String[] parts, final int from) {
		final String[] options = new String[5];
		if (parts.length > from) {
			final String[] given = parts[from].split("\\|", -1);
			for (int i = 0; i < Math.min(5, given.length); i++) {
				options[i] = given[i].trim().isEmpty() ? null : given[i].trim();
			}
		}
		return options;
	}

	/** Runs the client thread: one cycle every tickMillis, each calling the cycle hook. */
	public void startClientThread() {
		final Thread thread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(tickMillis);
					callbacks.tick();
				} catch (final InterruptedException stop) {
					return;
				} catch (final RuntimeException error) {
					System.out.println("CLIENT tick failed: " + error);
				}
			}
		}, "Client");
		thread.setDaemon(true);
		thread.start();
	}

	private void addRow(final String name, final int action, final int cmd1, final int cmd2, final int cmd3) {
		menuActionName[menuActionRow] = name;
		menuActionID[menuActionRow] = action;
		menuActionCmd1[menuActionRow] = cmd1;
		menuActionCmd2[menuActionRow] = cmd2;
		menuActionCmd3[menuActionRow] = cmd3;
		menuActionRow++;
	}

	/** Adds the NPC's menu rows (its options, then Examine) for the NPC at index, tile (x, y). */
	public void buildAtNPCMenu(final MobDefinition definition, final int index, final int y, final int x) {
		if (definition == null || menuActionRow >= 400) {
			return;
		}
		final int[] opcodes = {20, 412, 225, 965, 478};
		if (definition.actions != null) {
			for (int option = 4; option >= 0; option--) {
				if (definition.actions[option] != null) {
					addRow(definition.actions[option] + " @yel@" + definition.name, opcodes[option], index, x, y);
				}
			}
		}
		addRow("Examine @yel@" + definition.name, 1025, index, x, y);
	}

	/**
	 * Adds the rows of the interface children under the mouse: for an inventory grid, the options of
	 * the item in the slot at (mouseX, mouseY), with the item id, the slot and the grid's id.
	 */
	public void buildInterfaceMenu(final int x, final RSInterface parent, final int mouseX, final int y, final int mouseY, final int scroll) {
		if (parent == null || parent.children == null) {
			return;
		}
		final int[] opcodes = {74, 454, 539, 493, 847};
		for (int child = 0; child < parent.children.length; child++) {
			final RSInterface widget = RSInterface.interfaceCache[parent.children[child]];
			if (widget == null || widget.type != 2 || widget.inv == null) {
				continue;
			}
			final int left = x + parent.childX[child];
			final int top = y + parent.childY[child] - scroll;
			for (int slot = 0; slot < Math.min(widget.inv.length, widget.width * widget.height); slot++) {
				final int slotX = left + (slot % widget.width) * (32 + widget.invSpritePadX);
				final int slotY = top + (slot / widget.width) * (32 + widget.invSpritePadY);
				if (widget.inv[slot] <= 0 || mouseX < slotX || mouseX >= slotX + 32 || mouseY < slotY || mouseY >= slotY + 32) {
					continue;
				}
				final ItemDefinition item = ItemDefinition.get(widget.inv[slot] - 1);
				for (int option = 4; option >= 0; option--) {
					if (item.actions != null && item.actions[option] != null) {
						addRow(item.actions[option] + " @lre@" + item.name, opcodes[option], item.id, slot, widget.id);
					}
				}
				addRow("Examine @lre@" + item.name, 1125, item.id, slot, widget.id);
			}
		}
	}

	/** Sends the menu row as if the user had clicked it. */
	public void doAction(final int row) {
		System.out.println("ACTION menu " + menuActionName[row].replaceAll("@[a-zA-Z0-9]{3}@", "") + " id=" + menuActionID[row]
				+ " cmd1=" + menuActionCmd1[row] + " cmd2=" + menuActionCmd2[row] + " cmd3=" + menuActionCmd3[row]);
	}

	public void login(final String password, final boolean reconnecting, final String username, final Client client) {
		System.out.println("ACTION login " + username + (reconnecting ? " reconnecting" : ""));
	}

	@Override
	public Canvas getCanvas() {
		return canvas;
	}

	@Override
	public GameState getGameState() {
		return loggedIn ? GameState.LOGGED_IN : GameState.LOGIN_SCREEN;
	}

	@Override
	public void setGameState(final GameState state) {
		loggedIn = state == GameState.LOGGED_IN;
	}

	/**
	 * Gives null even while logged in, unlike the RuneLite client, which gives the logged-in local
	 * player.
	 */
	@Override
	public Player getLocalPlayer() {
		return null;
	}

	@Override
	public String getUsername() {
		return myUsername;
	}

	@Override
	public void setUsername(final String username) {
		myUsername = username;
	}

	/**
	 * Ignores the password in this stub; the RuneLite client stores it for the login screen.
	 */
	@Override
	public void setPassword(final String password) {
	}

	/**
	 * Always 0 here; in the RuneLite client this count goes up by one each game tick.
	 */
	@Override
	public int getTickCount() {
		return 0;
	}

	@Override
	public int getRealSkillLevel(final Skill skill) {
		return skill.ordinal() < maxStats.length ? maxStats[skill.ordinal()] : 1;
	}

	@Override
	public int getBoostedSkillLevel(final Skill skill) {
		return skill.ordinal() < currentStats.length ? currentStats[skill.ordinal()] : 1;
	}

	/**
	 * Always 0, where the RuneLite client gives the experience the player has in the skill.
	 */
	@Override
	public int getSkillExperience(final Skill skill) {
		return 0;
	}

	/**
	 * Always 0 whatever the varp, as getVarbitValue below is for any varbit; the RuneLite client
	 * gives the values the game has sent.
	 */
	@Override
	public int getVar(final VarPlayer var) {
		return 0;
	}

	@Override
	public int getVarbitValue(final int varbit) {
		return 0;
	}

	/**
	 * Always false in this stub; the RuneLite client reports whether the prayer is switched on.
	 */
	@Override
	public boolean isPrayerActive(final Prayer prayer) {
		return false;
	}

	/**
	 * Null even with inv.SLOT items in widget 3214, where the RuneLite client gives the loaded
	 * container for the id.
	 */
	@Override
	public ItemContainer getItemContainer(final InventoryID id) {
		return null;
	}

	@Override
	public ItemComposition getItemDefinition(final int id) {
		return null;
	}

	@Override
	public ObjectComposition getObjectDefinition(final int id) {
		return null;
	}

	@Override
	public int getBaseX() {
		return 0;
	}

	@Override
	public int getBaseY() {
		return 0;
	}

	@Override
	public Scene getScene() {
		return null;
	}

	@Override
	public CollisionData[] getCollisionMaps() {
		return null;
	}

	/**
	 * Empty even when npc.N keys have filled npcArray; the RuneLite client lists the NPCs loaded
	 * in the scene.
	 */
	@Override
	public List<NPC> getNpcs() {
		return List.of();
	}

	/**
	 * Empty, where the RuneLite client lists the players in the scene, the local player among
	 * them.
	 */
	@Override
	public List<Player> getPlayers() {
		return List.of();
	}

	@Override
	public String[] getPlayerOptions() {
		return new String[8];
	}

	@Override
	public Player getHintArrowPlayer() {
		return null;
	}

	/**
	 * No roots here; the RuneLite client gives the root widgets of the interfaces that are open.
	 */
	@Override
	public Widget[] getWidgetRoots() {
		return new Widget[0];
	}

	@Override
	public Widget getWidget(final WidgetInfo info) {
		return null;
	}

	/**
	 * Null for every id, even those the constructor put in interfaceCache, unlike the RuneLite
	 * client, which gives the loaded widget.
	 */
	@Override
	public Widget getWidget(final int groupId, final int childId) {
		return null;
	}

	@Override
	public Map<Integer, ChatLineBuffer> getChatLineMap() {
		return Map.of();
	}

	@Override
	public int getCanvasWidth() {
		return canvas.getWidth();
	}

	@Override
	public int getCanvasHeight() {
		return canvas.getHeight();
	}

	@Override
	public boolean isMenuOpen() {
		return menuOpen;
	}

	@Override
	public ScriptEvent createScriptEvent(final Object... arguments) {
		return null;
	}

	/**
	 * Only prints the action; the RuneLite client hands it to the game as if the row had been
	 * clicked.
	 */
	@Override
	public void menuAction(final int p0, final int p1, final MenuAction action, final int id, final int itemId, final String option, final String target) {
		System.out.println("ACTION menu " + option + " " + target + " type=" + action + " id=" + id + " item=" + itemId);
	}
}
