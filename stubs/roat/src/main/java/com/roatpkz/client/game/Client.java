// Stand-in for the RoatPkz game client component (the real client can't be had here). It holds the
// world read from a scenario file in plain public fields, calls its callbacks every game cycle and
// prints every action it is sent (menu action, typed text, key, mouse, login) as an ACTION line.
// It has no game rules: nothing moves, spawns or fights on its own.
package com.roatpkz.client.game;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JPanel;

import net.runelite.mapping.tfher;

public class Client extends JPanel implements net.runelite.api.ytacaups {
	private static final long serialVersionUID = 1L;
	public static final int INVENTORY = 3214;
	public static final int EQUIPMENT = 1688;
	static final int MENU_SIZE = 500;

	/** The client's callbacks; the agent replaces this with its proxy. */
	public GameCallbacks callbacks = new GameCallbacks() {
		@Override public void tick() {
			ticks++;
		}

		@Override public void draw(Graphics graphics) {
		}
	};
	public volatile long ticks;
	volatile Thread gameThread;
	public int tickMillis = 20;

	// Login state.
	/** Logged in. */
	public volatile boolean ntkwNmwJ = true;
	/** Login in progress. */
	public volatile boolean MtCLjdJ;
	/** Login form: account name, character name, messages, widgets. */
	public String lpFgi = "";
	public String zbVaHbj = "";
	public String[] UDYH = new String[0];
	public Map<String, Object> qXSLISe = new HashMap<>();
	/** Canvas size. */
	public int aXpl = 765;
	public int OTyLXI = 503;

	// Selection state read by the PK Assistant.
	/** Spell selected (1 = selected). */
	public int KMTk;
	/** Selected spell name. */
	public String OhRT = "";
	/** Selected spell target mask. */
	public int wXTIpC;
	/** Item selected (1 = selected). */
	public int dbWQYwRP;
	/** Special attack orb enabled. */
	public boolean BFRWq;
	/** Menu-type array, parallel to the menu rows. */
	public Object[] liX = new Object[MENU_SIZE];
	/** Open menu id and its click records (Xeric supply menu). */
	public int NIXSq = -1;
	public Object TYYlorta;
	/** Client side-tab toolkit. */
	public Object VuPhcJ = new qmt();
	/** The client's PKP price table. */
	public final Map<Integer, WorldParts.Price> itemPrices = new HashMap<>();

	// World.
	public aqcn localPlayer = new aqcn();
	public aqcn[] players = new aqcn[2048];
	public aqcn[] npcs = new aqcn[32768];
	public final List<WorldParts.SceneObject> objects = new ArrayList<>();
	@SuppressWarnings("unchecked")
	public final List<WorldParts.GroundItem>[][][] groundItems = new List[4][104][104];
	public final List<WorldParts.Projectile> projectiles = new ArrayList<>();
	public final WorldParts.CollisionMap[] collisionMaps = {
			new WorldParts.CollisionMap(), new WorldParts.CollisionMap(),
			new WorldParts.CollisionMap(), new WorldParts.CollisionMap() };
	public final Map<Integer, WorldParts.ItemDefinition> items = new HashMap<>();
	public final int[] varps = new int[4000];
	public int baseX;
	public int baseY;
	public int plane;
	public int gameCycle;
	public int[] boostedSkillLevels = new int[23];
	public int[] realSkillLevels = new int[23];
	public int energy = 100;
	public int runEnabled;
	public final List<String> chatLines = new ArrayList<>();
	public Object clanChannel;
	public int openInterface = -1;
	public int dialogueInterface = -1;
	public String inputPrompt = "";

	// Menu.
	public boolean menuOpen;
	public int menuOptionCount;
	public final String[] menuOptions = new String[MENU_SIZE];
	public final String[] menuTargets = new String[MENU_SIZE];
	public final int[] menuOpcodes = new int[MENU_SIZE];
	public final int[] menuIdentifiers = new int[MENU_SIZE];
	public final int[] menuArguments1 = new int[MENU_SIZE];
	public final int[] menuArguments2 = new int[MENU_SIZE];
	public final int[] menuItemIds = new int[MENU_SIZE];

	private final StringBuilder typed = new StringBuilder();

	/** Canvas spot of a world tile: 16 pixels a tile around the local player in the middle. */
	java.awt.Point project(net.runelite.api.coords.iwvqaag tile) {
		if (tile.plane != plane) return null;
		int ownX = baseX + (localPlayer.x >> 7), ownY = baseY + (localPlayer.y >> 7);
		return new java.awt.Point(getWidth() / 2 + (tile.x - ownX) * 16, getHeight() / 2 - (tile.y - ownY) * 16);
	}

	public Client(Properties scenario) {
		net.runelite.client.plugins.groundmarkers.GroundMarkerOverlay.projection = this::project;
		setPreferredSize(new Dimension(aXpl, OTyLXI));
		setBackground(Color.BLACK);
		setFocusable(true);
		Scenario.load(this, scenario);
		addKeyListener(new KeyAdapter() {
			@Override public void keyTyped(KeyEvent event) {
				char character = event.getKeyChar();
				if (character == '\n') {
					System.out.println("ACTION type " + typed);
					typed.setLength(0);
				} else if (character != KeyEvent.CHAR_UNDEFINED && character >= ' ') {
					typed.append(character);
				}
			}

			@Override public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() != KeyEvent.VK_ENTER) {
					System.out.println("ACTION key " + KeyEvent.getKeyText(event.getKeyCode()));
				}
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override public void mousePressed(MouseEvent event) {
				System.out.println("ACTION mouse press " + event.getX() + "," + event.getY()
						+ " button=" + event.getButton());
			}
		});
	}

	/** Replaces the world with a scenario's (the same keys as the scenario file). */
	public synchronized void reload(Properties scenario) {
		objects.clear();
		projectiles.clear();
		chatLines.clear();
		items.clear();
		itemPrices.clear();
		java.util.Arrays.fill(players, null);
		java.util.Arrays.fill(npcs, null);
		for (List<WorldParts.GroundItem>[][] level : groundItems) {
			for (List<WorldParts.GroundItem>[] column : level) java.util.Arrays.fill(column, null);
		}
		java.util.Arrays.fill(bnpa.BCd, null);
		menuOptionCount = 0;
		menuOpen = false;
		localPlayer = new aqcn();
		Scenario.load(this, scenario);
	}

	/** Loads the client into its window (BorderLayout centre) and starts the game thread. */
	public static void launch(Properties scenario, net.runelite.client.ui.rfor frame) throws Exception {
		Client game = new Client(scenario);
		leio.client = game;
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			frame.getContentPane().add(game, java.awt.BorderLayout.CENTER);
			frame.pack();
			net.runelite.client.ui.rfor.client = game;
		});
		game.startGameThread();
	}

	/** The game thread: one cycle every tickMillis, each calling the callbacks. */
	public void startGameThread() {
		Thread thread = new Thread(() -> {
			while (true) {
				try {
					synchronized (Client.this) {
						gameCycle++;
						callbacks.tick();
					}
				} catch (Throwable error) {
					System.out.println("CLIENT callback error " + error);
				}
				if (gameCycle % 25 == 0) repaint();
				try {
					Thread.sleep(tickMillis);
				} catch (InterruptedException stopped) {
					return;
				}
			}
		}, "Roat game thread");
		thread.setDaemon(true);
		gameThread = thread;
		thread.start();
	}

	/** True while the game thread runs a cycle (the callbacks' tick). */
	public Boolean Wan() {
		return Thread.currentThread() == gameThread;
	}

	// Getters carrying the mapping names the agent reads.
	@tfher(LKLeepc = "localPlayer") public aqcn localPlayer() { return ntkwNmwJ ? localPlayer : null; }
	@tfher(LKLeepc = "players") public aqcn[] players() { return players; }
	@tfher(LKLeepc = "npcs") public aqcn[] npcs() { return npcs; }
	@tfher(LKLeepc = "objects") public List<WorldParts.SceneObject> objects() { return objects; }
	@tfher(LKLeepc = "isMenuOpen") public boolean isMenuOpen() { return menuOpen; }
	@tfher(LKLeepc = "baseX") public int baseX() { return baseX; }
	@tfher(LKLeepc = "baseY") public int baseY() { return baseY; }
	@tfher(LKLeepc = "plane") public int plane() { return plane; }
	@tfher(LKLeepc = "gameCycle") public int gameCycle() { return gameCycle; }
	@tfher(LKLeepc = "boostedSkillLevels") public int[] boostedSkillLevels() { return boostedSkillLevels; }
	@tfher(LKLeepc = "realSkillLevels") public int[] realSkillLevels() { return realSkillLevels; }
	@tfher(LKLeepc = "energy") public int energy() { return energy; }
	@tfher(LKLeepc = "runEnabled") public int runEnabled() { return runEnabled; }
	@tfher(LKLeepc = "collisionMaps") public WorldParts.CollisionMap[] collisionMaps() { return collisionMaps; }
	@tfher(LKLeepc = "groundItems") public List<WorldParts.GroundItem>[][][] groundItems() { return groundItems; }
	@tfher(LKLeepc = "projectiles") public List<WorldParts.Projectile> projectiles() { return projectiles; }
	@tfher(LKLeepc = "chatLines") public String[] chatLines() { return chatLines.toArray(new String[0]); }
	@tfher(LKLeepc = "clanChannel") public Object clanChannel() { return clanChannel; }
	@tfher(LKLeepc = "menuOptionCount") public int menuOptionCount() { return menuOptionCount; }
	@tfher(LKLeepc = "menuOptions") public String[] menuOptions() { return menuOptions; }
	@tfher(LKLeepc = "menuTargets") public String[] menuTargets() { return menuTargets; }
	@tfher(LKLeepc = "menuOpcodes") public int[] menuOpcodes() { return menuOpcodes; }
	@tfher(LKLeepc = "menuIdentifiers") public int[] menuIdentifiers() { return menuIdentifiers; }
	@tfher(LKLeepc = "menuArguments1") public int[] menuArguments1() { return menuArguments1; }
	@tfher(LKLeepc = "menuArguments2") public int[] menuArguments2() { return menuArguments2; }
	@tfher(LKLeepc = "openInterface") public int openInterface() { return openInterface; }
	@tfher(LKLeepc = "dialogueInterface") public int dialogueInterface() { return dialogueInterface; }
	@tfher(LKLeepc = "inputPrompt") public String inputPrompt() { return inputPrompt; }

	/** Runs one menu action: printed, nothing else happens. */
	@tfher(LKLeepc = "menuAction")
	public void menuAction(int argument1, int argument2, int opcode, int identifier, String option, String target) {
		System.out.println("ACTION menu " + option + " | " + target + " op=" + opcode + " id=" + identifier
				+ " a1=" + argument1 + " a2=" + argument2);
	}

	/** Appends a menu row; returns its slot. */
	@tfher(LKLeepc = "addMenuRow")
	public int addMenuRow(String option, String target, int opcode, int identifier, int argument1, int argument2,
			int itemId, boolean shift) {
		if (menuOptionCount >= MENU_SIZE) return -1;
		int row = menuOptionCount++;
		menuOptions[row] = option;
		menuTargets[row] = target;
		menuOpcodes[row] = opcode;
		menuIdentifiers[row] = identifier;
		menuArguments1[row] = argument1;
		menuArguments2[row] = argument2;
		menuItemIds[row] = itemId;
		liX[row] = null;
		return row;
	}

	@tfher(LKLeepc = "setMenuOptionCount")
	public void setMenuOptionCount(int count) {
		menuOptionCount = Math.max(0, Math.min(count, MENU_SIZE));
	}

	@tfher(LKLeepc = "logout")
	public void logout() {
		System.out.println("ACTION logout");
	}

	/** The saved-account login: printed (the password is not). */
	public void LKLeepc(String user, String password, boolean remember) {
		System.out.println("ACTION login " + user);
	}

	/** Item definition. */
	public WorldParts.ItemDefinition BiP(int itemId) {
		WorldParts.ItemDefinition definition = items.get(itemId);
		if (definition == null) {
			definition = new WorldParts.ItemDefinition();
			definition.name = "Item " + itemId;
			definition.inventoryActions = new String[] { null, null, null, null, "Drop" };
		}
		return definition;
	}

	/** Varp value. */
	public int cKHtldW(int varp) {
		return varp >= 0 && varp < varps.length ? varps[varp] : 0;
	}

	/** Opens a side tab. */
	public static void OpLIGq(int tab) {
		System.out.println("ACTION tab " + tab);
	}

	/** Draws an item container widget (the inventory). */
	public void LKLeepc(int x, int y, bnpa widget, int slot, boolean selected) {
		widget.bounds = new Rectangle(x, y, 190, 260);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		graphics.setColor(Color.WHITE);
		aqcn own = localPlayer;
		graphics.drawString("RoatPkz stand-in  " + (ntkwNmwJ ? own.lLE + " at " + (baseX + (own.x >> 7)) + ","
				+ (baseY + (own.y >> 7)) + "," + plane : "logged out") + "  cycle " + gameCycle, 10, 20);
		LKLeepc(aXpl - 200, OTyLXI - 270, bnpa.get(INVENTORY), 0, false);
		net.runelite.client.ui.overlay.tfher overlays = net.runelite.client.ui.rfor.overlays;
		if (overlays != null) {
			for (net.runelite.client.ui.overlay.njvrp overlay : overlays.snapshot()) {
				try {
					overlay.LKLeepc((java.awt.Graphics2D) graphics);
				} catch (RuntimeException ignored) {
					// A failing overlay is skipped, as the client's overlay renderer does.
				}
			}
		}
		try {
			callbacks.draw(graphics);
		} catch (Throwable ignored) {
			// The callbacks' drawing is not the client's concern.
		}
	}
}
