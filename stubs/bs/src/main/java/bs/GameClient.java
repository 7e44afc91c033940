// Stand-in for the BattleScape client object (net.runelite.api.Client, also an RSClient): it holds
// the world a scenario file sets, runs the client thread and prints each menu action, walk, script
// event, login and canvas choice or typed amount it is sent as one ACTION line. It applies no game rules.
package bs;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.CollisionData;
import net.runelite.api.GameState;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemComposition;
import net.runelite.api.ItemContainer;
import net.runelite.api.MessageNode;
import net.runelite.api.NPC;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Player;
import net.runelite.api.Prayer;
import net.runelite.api.Scene;
import net.runelite.api.ScriptEvent;
import net.runelite.api.Skill;
import net.runelite.api.VarPlayer;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.rs.api.RSClient;
import net.runelite.rs.api.RSItemContainer;
import net.runelite.rs.api.RSNode;
import net.runelite.rs.api.RSNodeHashTable;
import net.runelite.rs.api.RSWidget;

public final class GameClient implements RSClient {
	/** Item container ids, as the client's item container table keys them (516 is the looting bag). */
	public static final Map<InventoryID, Integer> CONTAINER_IDS = Map.of(InventoryID.INVENTORY, 93,
			InventoryID.EQUIPMENT, 94, InventoryID.BANK, 95);

	public volatile GameState gameState;
	public volatile String username;
	public volatile String password = "";
	public volatile int tickCount;
	public volatile int baseX;
	public volatile int baseY;
	public volatile GamePlayer localPlayer;
	public final List<Player> players = new CopyOnWriteArrayList<>();
	public final List<NPC> npcs = new CopyOnWriteArrayList<>();
	public final Map<Skill, Integer> levels = new EnumMap<>(Skill.class);
	public final Map<Skill, Integer> boosted = new EnumMap<>(Skill.class);
	public final Map<Skill, Integer> experience = new EnumMap<>(Skill.class);
	public final Map<VarPlayer, Integer> vars = new EnumMap<>(VarPlayer.class);
	public final Map<Integer, Integer> varbits = new ConcurrentHashMap<>();
	public final Set<Prayer> prayers = ConcurrentHashMap.newKeySet();
	/** Container id (93 inventory, 94 equipment, 95 bank, 516 looting bag) to its items. */
	public final Map<Integer, GameContainer> containers = new ConcurrentHashMap<>();
	public final Map<Integer, GameDefinitions.ItemDefinition> itemDefinitions = new ConcurrentHashMap<>();
	public final Map<Integer, GameDefinitions.ObjectDefinition> objectDefinitions = new ConcurrentHashMap<>();
	/** Widget id (group << 16 | child) to widget. */
	public final Map<Integer, GameWidget> widgets = new ConcurrentHashMap<>();
	public final List<MessageNode> chat = new CopyOnWriteArrayList<>();
	public volatile String[] playerOptions = new String[8];
	public volatile String hintArrowPlayer = "";
	public volatile GameScene scene;
	public final CollisionData[] collisionMaps = new CollisionData[4];
	volatile OverlayManager overlays;
	private final GameCanvas canvas;
	private volatile Thread clientThread;
	private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<>();
	private volatile boolean checkClick = true;
	private final StringBuilder typed = new StringBuilder();
	volatile int selectedSceneTileX;
	volatile int selectedSceneTileY;

	public GameClient(final Properties scenario) {
		canvas = new GameCanvas(num(scenario, "canvas.width", 765), num(scenario, "canvas.height", 503));
		load(scenario);
	}

	/**
	 * Replaces the whole world with the one a scenario describes (the client reads its scenario
	 * file this way at start; a test may load another world while the agent runs).
	 */
	public void load(final Properties scenario) {
		final Thread thread = clientThread;
		if (thread == null || thread == Thread.currentThread()) {
			apply(scenario);
			return;
		}
		// The agent reads the world on the client thread, so a new world is swapped in there, whole.
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		final RuntimeException[] failure = {null};
		invokeLater(() -> {
			try {
				apply(scenario);
			} catch (final RuntimeException error) {
				failure[0] = error;
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (final InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null) {
			throw new IllegalArgumentException("Bad scenario: " + failure[0], failure[0]);
		}
	}

	private void apply(final Properties scenario) {
		players.clear();
		npcs.clear();
		varbits.clear();
		prayers.clear();
		containers.clear();
		itemDefinitions.clear();
		objectDefinitions.clear();
		widgets.clear();
		chat.clear();
		gameState = GameState.valueOf(scenario.getProperty("gameState", "LOGGED_IN"));
		username = scenario.getProperty("username", "tester");
		localPlayer = new GamePlayer(this, scenario.getProperty("player.name", username), num(scenario, "player.x", 3200),
				num(scenario, "player.y", 3200), num(scenario, "player.plane", 0));
		localPlayer.animation = num(scenario, "player.animation", -1);
		players.add(localPlayer);
		baseX = num(scenario, "base.x", localPlayer.x - 52);
		baseY = num(scenario, "base.y", localPlayer.y - 52);
		for (final Skill skill : Skill.values()) {
			final int level = num(scenario, "level." + skill.name(), skill == Skill.HITPOINTS ? 10 : 1);
			levels.put(skill, level);
			boosted.put(skill, num(scenario, "boosted." + skill.name(), level));
			experience.put(skill, num(scenario, "xp." + skill.name(), 0));
		}
		for (final VarPlayer var : VarPlayer.values()) {
			vars.put(var, num(scenario, "var." + var.name(), 0));
		}
		for (final String prayer : list(scenario.getProperty("prayers", ""), ",")) {
			prayers.add(Prayer.valueOf(prayer));
		}
		for (final InventoryID id : InventoryID.values()) {
			containers.put(CONTAINER_IDS.get(id), new GameContainer(items(scenario.getProperty(id.name().toLowerCase()))));
		}
		containers.put(516, new GameContainer(items(scenario.getProperty("lootingBag"))));
		scene = new GameScene(this);
		for (int plane = 0; plane < collisionMaps.length; plane++) {
			final int[][] flags = new int[104][104];
			// Every plane's flags stay zero, so no tile is ever blocked here, unlike the game's
			// collision data, which marks walls and objects.
			collisionMaps[plane] = () -> flags;
		}
		playerOptions = Arrays.copyOf(list(scenario.getProperty("playerOptions", ""), ",").toArray(new String[0]), 8);
		hintArrowPlayer = scenario.getProperty("hintArrowPlayer", "");
		for (final String key : scenario.stringPropertyNames()) {
			final String value = scenario.getProperty(key);
			final String[] parts = key.split("\\.");
			if (key.startsWith("item.") && parts.length == 2) {
				itemDefinitions.put(Integer.parseInt(parts[1]), GameDefinitions.item(value));
			} else if (key.startsWith("objdef.") && parts.length == 2) {
				objectDefinitions.put(Integer.parseInt(parts[1]), GameDefinitions.object(value));
			} else if (key.startsWith("object.") && parts.length == 2) {
				final int[] f = ints(value);
				scene.add(new GameObjectImpl(this, f[0], f[1], f[2], f.length > 3 ? f[3] : 0));
			} else if (key.startsWith("ground.") && parts.length == 2) {
				final int[] f = ints(value);
				scene.tile(f[2], f[3], f.length > 4 ? f[4] : 0).groundItems.add(new Item(f[0], f[1]));
			} else if (key.startsWith("npc.") && parts.length == 2) {
				final String[] f = value.split(",");
				npcs.add(new GameNpc(this, Integer.parseInt(parts[1]), Integer.parseInt(f[0].trim()), f[1].trim(),
						Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()), f.length > 4 ? Integer.parseInt(f[4].trim()) : 0,
						list(scenario.getProperty(key + ".actions", ""), ";").toArray(new String[0])));
			} else if (key.startsWith("player.") && parts.length == 2 && parts[1].matches("\\d+")) {
				final String[] f = value.split(",");
				players.add(new GamePlayer(this, f[0].trim(), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()),
						f.length > 3 ? Integer.parseInt(f[3].trim()) : 0));
			} else if (key.startsWith("varbit.") && parts.length == 2) {
				varbits.put(Integer.parseInt(parts[1]), Integer.parseInt(value.trim()));
			} else if (key.startsWith("widget.") && parts.length == 3) {
				final int group = Integer.parseInt(parts[1]);
				final int child = Integer.parseInt(parts[2]);
				widgets.put(group << 16 | child, new GameWidget(this, group, child, scenario, key));
			} else if (key.startsWith("chat.") && parts.length == 2) {
				final String[] f = value.split("\\|", 2);
				chat.add(new GameMessage(ChatMessageType.valueOf(f[0].trim()), Integer.parseInt(parts[1]), f.length > 1 ? f[1] : ""));
			}
		}
	}

	/** Queues work for the client thread (ClientThread.invokeLater hands its runnables here). */
	public void invokeLater(final Runnable runnable) {
		pending.add(runnable);
	}

	/** The client thread: runs queued work every 20 ms cycle and advances the game tick every 600 ms. */
	void startClientThread() {
		final Thread thread = clientThread = new Thread(() -> {
			long nextTick = System.currentTimeMillis() + 600;
			while (true) {
				for (Runnable work; (work = pending.poll()) != null;) {
					try {
						work.run();
					} catch (final Throwable error) {
						error.printStackTrace();
					}
				}
				if (System.currentTimeMillis() >= nextTick) {
					tickCount++;
					nextTick += 600;
					canvas.repaint();
				}
				try {
					Thread.sleep(20);
				} catch (final InterruptedException stop) {
					return;
				}
			}
		}, "Client");
		thread.setDaemon(true);
		thread.start();
	}

	static void action(final String line) {
		System.out.println("ACTION " + line);
	}

	// --- net.runelite.api.Client ---

	@Override public GameState getGameState() { return gameState; }

	@Override
	public void setGameState(final GameState state) {
		if (state == GameState.LOGGING_IN) {
			action("login " + username);
		}
		gameState = state;
	}

	@Override public Player getLocalPlayer() { return gameState == GameState.LOGGED_IN ? localPlayer : null; }
	@Override public String getUsername() { return username; }
	@Override public void setUsername(final String value) { username = value; }
	@Override public void setPassword(final String value) { password = value; }
	@Override public int getTickCount() { return tickCount; }
	@Override public int getRealSkillLevel(final Skill skill) { return levels.getOrDefault(skill, 1); }
	@Override public int getBoostedSkillLevel(final Skill skill) { return boosted.getOrDefault(skill, 1); }
	@Override public int getSkillExperience(final Skill skill) { return experience.getOrDefault(skill, 0); }
	@Override public int getVar(final VarPlayer var) { return vars.getOrDefault(var, 0); }
	@Override public int getVarbitValue(final int varbit) { return varbits.getOrDefault(varbit, 0); }
	@Override public boolean isPrayerActive(final Prayer prayer) { return prayers.contains(prayer); }
	@Override public ItemContainer getItemContainer(final InventoryID id) { return containers.get(CONTAINER_IDS.get(id)); }

	@Override
	public ItemComposition getItemDefinition(final int id) {
		return itemDefinitions.computeIfAbsent(id, missing -> GameDefinitions.item("Item " + missing));
	}

	@Override public ObjectComposition getObjectDefinition(final int id) { return objectDefinitions.get(id); }
	@Override public int getBaseX() { return baseX; }
	@Override public int getBaseY() { return baseY; }
	@Override public Scene getScene() { return scene; }
	@Override public CollisionData[] getCollisionMaps() { return collisionMaps; }
	@Override public List<NPC> getNpcs() { return new ArrayList<>(npcs); }
	@Override public List<Player> getPlayers() { return new ArrayList<>(players); }
	@Override public String[] getPlayerOptions() { return playerOptions; }

	@Override
	public Player getHintArrowPlayer() {
		return players.stream().filter(player -> player.getName().equals(hintArrowPlayer)).findFirst().orElse(null);
	}

	@Override
	public Widget[] getWidgetRoots() {
		return widgets.values().stream().filter(widget -> widget.getParent() == null).toArray(Widget[]::new);
	}

	@Override public Widget getWidget(final WidgetInfo info) { return widgets.get(info.getId()); }
	@Override public Widget getWidget(final int groupId, final int childId) { return widgets.get(groupId << 16 | childId); }

	@Override
	public Map<Integer, ChatLineBuffer> getChatLineMap() {
		// All messages go into one buffer under key 0, rebuilt on each call; RuneLite keys this
		// map by chat message type.
		final Map<Integer, ChatLineBuffer> map = new HashMap<>();
		final MessageNode[] lines = chat.toArray(new MessageNode[0]);
		map.put(0, () -> lines);
		return map;
	}

	@Override public Canvas getCanvas() { return canvas; }
	@Override public int getCanvasWidth() { return canvas.width; }
	@Override public int getCanvasHeight() { return canvas.height; }
	/**
	 * Always false, so code that waits for a right-click menu never sees one open; RuneLite's
	 * client reports whether the menu is actually shown.
	 */
	@Override public boolean isMenuOpen() { return false; }

	@Override
	public ScriptEvent createScriptEvent(final Object... arguments) {
		return new ScriptEvent() {
			private Widget source;

			@Override
			public ScriptEvent setSource(final Widget widget) {
				source = widget;
				return this;
			}

			@Override
			public void run() {
				// Only prints the source widget and arguments; in RuneLite, running a script event
				// runs the client script.
				action("scriptEvent widget=" + (source == null ? -1 : source.getId()) + " args=" + Arrays.deepToString(arguments));
			}
		};
	}

	// --- net.runelite.rs.api.RSClient ---

	@Override
	public RSWidget[][] getWidgets() {
		final RSWidget[][] table = new RSWidget[1024][];
		for (final GameWidget widget : widgets.values()) {
			final int group = widget.getId() >>> 16;
			final int child = widget.getId() & 0xffff;
			if (table[group] == null || table[group].length <= child) {
				table[group] = Arrays.copyOf(table[group] == null ? new RSWidget[0] : table[group], child + 1);
			}
			table[group][child] = widget;
		}
		return table;
	}

	@Override public RSNodeHashTable getItemContainers() { return containers::get; }

	@Override
	public void menuAction(final int param0, final int param1, final int opcode, final int identifier, final String option,
			final String target, final int canvasX, final int canvasY) {
		// Both menuAction overloads only print their arguments as an ACTION line; in the game
		// client, menuAction carries the option out.
		action("menuAction p0=" + param0 + " p1=" + param1 + " opcode=" + opcode + " id=" + identifier + " option=" + option
				+ " target=" + target + " canvas=" + canvasX + "," + canvasY);
	}

	@Override
	public void menuAction(final int p0, final int p1, final net.runelite.api.MenuAction action, final int id, final int itemId,
			final String option, final String target) {
		action("menuAction p0=" + p0 + " p1=" + p1 + " opcode=" + action.getId() + " id=" + id + " item=" + itemId
				+ " option=" + option + " target=" + target);
	}

	/**
	 * Nothing here reads checkClick or the selected scene tile, so these three setters change no
	 * behaviour, unlike in the game client.
	 */
	@Override public void setCheckClick(final boolean value) { checkClick = value; }
	@Override public void setSelectedSceneTileX(final int sceneX) { selectedSceneTileX = sceneX; }
	@Override public void setSelectedSceneTileY(final int sceneY) { selectedSceneTileY = sceneY; }

	// --- canvas input, as the game takes it ---

	/**
	 * A key on the canvas: Space or digit N picks option N of an open production menu (group 270,
	 * options from child 15); otherwise digits go into the amount prompt and Enter sends them.
	 */
	synchronized void key(final char key) {
		final GameWidget option = key == ' ' || key >= '1' && key <= '9' ? widgets.get(270 << 16 | 15 + Math.max(0, key - '1')) : null;
		if (option != null && !option.isHidden()) {
			choose(option);
		} else if (key >= '0' && key <= '9') {
			typed.append(key);
		} else if (key == '\n' && typed.length() > 0) {
			action("amount " + typed);
			typed.setLength(0);
		}
	}

	/** A left click on the canvas: the smallest shown interface component under it is chosen. */
	void click(final int x, final int y) {
		widgets.values().stream().filter(widget -> !widget.isHidden() && widget.getBounds().contains(x, y))
				.min(Comparator.comparingInt(widget -> widget.getBounds().width * widget.getBounds().height)).ifPresent(GameClient::choose);
	}

	private static void choose(final GameWidget widget) {
		action("choose widget=" + widget.getId() + " item=" + widget.getItemId() + " text=" + widget.getText());
	}

	// --- scenario parsing ---

	static int num(final Properties scenario, final String key, final int fallback) {
		final String value = scenario.getProperty(key);
		return value == null ? fallback : Integer.parseInt(value.trim());
	}

	static List<String> list(final String value, final String separator) {
		final List<String> parts = new ArrayList<>();
		if (value != null && !value.isBlank()) {
			for (final String part : value.split(separator, -1)) {
				parts.add(part.trim());
			}
		}
		return parts;
	}

	private static int[] ints(final String value) {
		return Arrays.stream(value.split(",")).mapToInt(part -> Integer.parseInt(part.trim())).toArray();
	}

	/** "id:quantity,id:quantity"; an empty slot is written "-1:0". */
	private static List<Item> items(final String value) {
		final List<Item> items = new ArrayList<>();
		for (final String slot : list(value, ",")) {
			if (slot.isEmpty()) {
				continue;
			}
			final String[] f = slot.split(":");
			items.add(new Item(Integer.parseInt(f[0].trim()), f.length > 1 ? Integer.parseInt(f[1].trim()) : 1));
		}
		return items;
	}

	/** An item container (inventory, equipment, bank, looting bag); a test may replace its items. */
	public static final class GameContainer implements RSItemContainer, RSNode {
		public final List<Item> items;

		GameContainer(final List<Item> items) {
			this.items = new CopyOnWriteArrayList<>(items);
		}

		@Override
		public Item[] getItems() {
			return items.toArray(new Item[0]);
		}
	}

	private static final class GameMessage implements MessageNode {
		private final ChatMessageType type;
		private final int id;
		private final String value;
		private final int timestamp = (int) (System.currentTimeMillis() / 1000);

		GameMessage(final ChatMessageType type, final int id, final String value) {
			this.type = type;
			this.id = id;
			this.value = value;
		}

		@Override public ChatMessageType getType() { return type; }
		@Override public int getId() { return id; }
		@Override public int getTimestamp() { return timestamp; }
		@Override public String getValue() { return value; }
	}

	/** The game canvas: draws the overlays added to the OverlayManager and takes keys and clicks. */
	private final class GameCanvas extends Canvas {
		private static final long serialVersionUID = 1L;
		final int width;
		final int height;

		GameCanvas(final int width, final int height) {
			this.width = width;
			this.height = height;
			setPreferredSize(new Dimension(width, height));
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(final KeyEvent event) {
					key(event.getKeyChar());
				}
			});
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(final MouseEvent event) {
					click(event.getX(), event.getY());
				}
			});
		}

		@Override
		public void paint(final Graphics graphics) {
			final OverlayManager manager = overlays;
			if (manager != null) {
				for (final Overlay overlay : manager.getOverlays()) {
					try {
						overlay.render((Graphics2D) graphics);
					} catch (final RuntimeException ignored) {
					}
				}
			}
		}
	}
}
