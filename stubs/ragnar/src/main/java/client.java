// Stand-in for the Ragnar game client (a RuneLite-based client whose injected client class is named
// "client"; the real one can't be had here). It holds the world a scenario file sets, in public
// fields a test can change, calls tick() on its Callbacks field once per game tick on its client
// thread, and prints everything the agent sends as one ACTION line. No game rules: nothing moves,
// spawns or fights on its own.
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.Client;
import net.runelite.api.CollisionData;
import net.runelite.api.DecorativeObject;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.GroundObject;
import net.runelite.api.HeadIcon;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemComposition;
import net.runelite.api.ItemContainer;
import net.runelite.api.MenuAction;
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Player;
import net.runelite.api.PlayerComposition;
import net.runelite.api.Point;
import net.runelite.api.Prayer;
import net.runelite.api.Scene;
import net.runelite.api.ScriptEvent;
import net.runelite.api.Skill;
import net.runelite.api.Tile;
import net.runelite.api.VarPlayer;
import net.runelite.api.WallObject;
import net.runelite.api.Actor;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.hooks.Callbacks;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.api.widgets.WidgetItem;

public class client implements Client {
	/** The game tick hook: the client calls tick() on it each game tick; the agent swaps in its proxy. */
	private Callbacks callbacks = () -> { };

	public volatile GameState gameState;
	public volatile String username;
	public volatile int tickCount;
	public volatile int baseX;
	public volatile int baseY;
	public volatile int plane;
	public final LocalActor player;
	public final Map<Skill, Integer> realLevels = new EnumMap<>(Skill.class);
	public final Map<Skill, Integer> boostedLevels = new EnumMap<>(Skill.class);
	public final Map<Integer, Integer> varps = new HashMap<>();
	public final Set<Prayer> activePrayers = Collections.synchronizedSet(new HashSet<>());
	public final List<NPC> npcs = new CopyOnWriteArrayList<>();
	public final List<SceneObject> objects = new CopyOnWriteArrayList<>();
	/** Item containers by id (93 inventory, 94 equipment, 95 bank, 612 rewards). */
	public final Map<Integer, Item[]> containers = new HashMap<>();
	public final List<Projectile> projectiles = new CopyOnWriteArrayList<>();
	public final List<GraphicsObject> graphicsObjects = new CopyOnWriteArrayList<>();
	/** Shown interface components by id (group << 16 | child). */
	public final Map<Integer, InterfaceComponent> widgets = Collections.synchronizedMap(new LinkedHashMap<>());
	public final List<MenuEntry> menuEntries = new CopyOnWriteArrayList<>();
	public final Map<Integer, ItemDef> itemDefinitions = new HashMap<>();
	public volatile WorldPoint hintArrow;
	public volatile boolean menuOpen;
	public volatile java.awt.Point mouse = new java.awt.Point(-1, -1);
	public final long tickMillis;
	private final Canvas canvas = new Canvas();

	public client(final Properties scenario) {
		gameState = GameState.valueOf(scenario.getProperty("gameState", "LOGGED_IN"));
		username = scenario.getProperty("username", "");
		tickMillis = Long.parseLong(scenario.getProperty("tickMillis", "600"));
		player = new LocalActor(this, scenario.getProperty("player.name", username), null);
		load(scenario);
		canvas.setPreferredSize(new Dimension(765, 503));
		final MouseInput input = new MouseInput();
		canvas.addMouseListener(input);
		canvas.addMouseMotionListener(input);
	}

	/**
	 * Sets the whole world from a scenario, as at start: a test calls it to put the player in the
	 * next place. Lists the scenario doesn't name become empty. Never runs during a game tick.
	 */
	public synchronized void load(final Properties scenario) {
		final int x = Integer.parseInt(scenario.getProperty("player.x", "3168"));
		final int y = Integer.parseInt(scenario.getProperty("player.y", "4320"));
		plane = Integer.parseInt(scenario.getProperty("player.plane", "0"));
		baseX = Integer.parseInt(scenario.getProperty("base.x", Integer.toString(x - 52)));
		baseY = Integer.parseInt(scenario.getProperty("base.y", Integer.toString(y - 52)));
		player.location = new WorldPoint(x, y, plane);
		for (final Skill skill : Skill.values()) {
			final int real = Integer.parseInt(scenario.getProperty("level." + skill, skill == Skill.HITPOINTS ? "10" : "1"));
			realLevels.put(skill, real);
			boostedLevels.put(skill, Integer.parseInt(scenario.getProperty("boost." + skill, Integer.toString(real))));
		}
		varps.clear();
		itemDefinitions.clear();
		activePrayers.clear();
		for (final String key : scenario.stringPropertyNames()) {
			final String[] value = scenario.getProperty(key).split(",");
			if (key.startsWith("varp.")) {
				varps.put(Integer.parseInt(key.substring(5)), Integer.parseInt(value[0].trim()));
			} else if (key.startsWith("itemdef.")) {
				itemDefinitions.put(Integer.parseInt(key.substring(8)), new ItemDef(value[0].trim(), actions(value, 1)));
			}
		}
		for (final String prayer : scenario.getProperty("prayers", "").split(",")) {
			if (!prayer.isBlank()) {
				activePrayers.add(Prayer.valueOf(prayer.trim()));
			}
		}
		final List<NPC> newNpcs = new ArrayList<>();
		for (int index = 0; scenario.getProperty("npc." + index) != null; index++) {
			final String[] npc = scenario.getProperty("npc." + index).split(",");
			newNpcs.add(new Npc(this, index, npc[0].trim(), Integer.parseInt(npc[1].trim()),
					new WorldPoint(Integer.parseInt(npc[2].trim()), Integer.parseInt(npc[3].trim()), plane), actions(npc, 4)));
		}
		npcs.clear();
		npcs.addAll(newNpcs);
		// player.interacting: the index of the NPC the player is fighting.
		final String target = scenario.getProperty("player.interacting");
		player.interacting = target == null ? null : newNpcs.get(Integer.parseInt(target.trim()));
		final List<SceneObject> newObjects = new ArrayList<>();
		for (int index = 0; scenario.getProperty("object." + index) != null; index++) {
			final String[] object = scenario.getProperty("object." + index).split(",");
			newObjects.add(new SceneObject(this, Integer.parseInt(object[0].trim()), object[1].trim(),
					new WorldPoint(Integer.parseInt(object[2].trim()), Integer.parseInt(object[3].trim()), plane), actions(object, 4)));
		}
		objects.clear();
		objects.addAll(newObjects);
		// projectile.N=id,remainingCycles: a projectile in flight toward the local player.
		final List<Projectile> newProjectiles = new ArrayList<>();
		for (int index = 0; scenario.getProperty("projectile." + index) != null; index++) {
			final String[] projectile = scenario.getProperty("projectile." + index).split(",");
			newProjectiles.add(new Projectile(player, Integer.parseInt(projectile[0].trim()), Integer.parseInt(projectile[1].trim())));
		}
		projectiles.clear();
		projectiles.addAll(newProjectiles);
		// graphic.N=id,x,y: a graphics object (spot animation) on a world tile.
		final List<GraphicsObject> newGraphics = new ArrayList<>();
		for (int index = 0; scenario.getProperty("graphic." + index) != null; index++) {
			final String[] graphic = scenario.getProperty("graphic." + index).split(",");
			newGraphics.add(new GraphicsObject(this, Integer.parseInt(graphic[0].trim()),
					new WorldPoint(Integer.parseInt(graphic[1].trim()), Integer.parseInt(graphic[2].trim()), plane)));
		}
		graphicsObjects.clear();
		graphicsObjects.addAll(newGraphics);
		// widget.N=group,child,name,action|action: a shown interface component.
		final Map<Integer, InterfaceComponent> newWidgets = new LinkedHashMap<>();
		for (int index = 0; scenario.getProperty("widget." + index) != null; index++) {
			final String[] widget = scenario.getProperty("widget." + index).split(",");
			final int id = Integer.parseInt(widget[0].trim()) << 16 | Integer.parseInt(widget[1].trim());
			newWidgets.put(id, new InterfaceComponent(id, widget.length > 2 ? widget[2].trim() : "", actions(widget, 3)));
		}
		widgets.clear();
		widgets.putAll(newWidgets);
		// menu.N=option,target,type,identifier,itemId,param0,param1: an entry of the open menu.
		final List<MenuEntry> newMenu = new ArrayList<>();
		for (int index = 0; scenario.getProperty("menu." + index) != null; index++) {
			final String[] entry = scenario.getProperty("menu." + index).split(",", -1);
			newMenu.add(new MenuEntry(entry[0].trim(), entry[1].trim(), MenuAction.valueOf(entry[2].trim()), Integer.parseInt(entry[3].trim()),
					Integer.parseInt(entry[4].trim()), Integer.parseInt(entry[5].trim()), Integer.parseInt(entry[6].trim())));
		}
		menuEntries.clear();
		menuEntries.addAll(newMenu);
		containers.clear();
		for (final int container : new int[] {93, 94, 95, 612}) {
			final List<Item> items = new ArrayList<>();
			for (int slot = 0; slot < 28; slot++) {
				final String item = scenario.getProperty("item." + container + "." + slot);
				final String[] parts = item == null ? new String[] {"-1", "0"} : item.split(",");
				items.add(new Item(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())));
			}
			if (container == 93 || items.stream().anyMatch(item -> item.getId() >= 0)) {
				containers.put(container, items.toArray(new Item[0]));
			}
		}
		hintArrow = scenario.getProperty("hint.x") == null ? null
				: new WorldPoint(Integer.parseInt(scenario.getProperty("hint.x")), Integer.parseInt(scenario.getProperty("hint.y")), plane);
	}

	static String[] actions(final String[] parts, final int from) {
		return parts.length > from ? parts[from].trim().split("\\|") : new String[0];
	}

	/** Runs the client thread: one game tick every tickMillis, each calling the tick hook. */
	public void startClientThread() {
		final Thread thread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(tickMillis);
					synchronized (this) {
						tickCount++;
						callbacks.tick();
					}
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

	public Callbacks getCallbacks() {
		return callbacks;
	}

	@Override
	public void menuAction(final int p0, final int p1, final MenuAction action, final int id, final int itemId, final String option, final String target) {
		System.out.println("ACTION menu " + option + " " + target + " type=" + action + " id=" + id + " item=" + itemId + " p0=" + p0 + " p1=" + p1);
	}

	@Override
	public GameState getGameState() {
		return gameState;
	}

	@Override
	public void setGameState(final GameState state) {
		gameState = state;
	}

	@Override
	public Player getLocalPlayer() {
		return gameState == GameState.LOGGED_IN || gameState == GameState.LOADING ? player : null;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public void setUsername(final String value) {
		System.out.println("ACTION username " + value);
		username = value;
	}

	@Override
	public void setPassword(final String password) {
		System.out.println("ACTION password");
	}

	@Override
	public int getTickCount() {
		return tickCount;
	}

	@Override
	public int getRealSkillLevel(final Skill skill) {
		return realLevels.getOrDefault(skill, 1);
	}

	@Override
	public int getBoostedSkillLevel(final Skill skill) {
		return boostedLevels.getOrDefault(skill, 1);
	}

	/**
	 * Always 0, unlike RuneLite, where this is the player's experience in the skill; the stub
	 * keeps only real and boosted levels.
	 */
	@Override
	public int getSkillExperience(final Skill skill) {
		return 0;
	}

	/**
	 * Always 0 and never reads the varps map, unlike RuneLite, which returns the player variable;
	 * the scenario's varp.N values reach a caller only through getVarpValue.
	 */
	@Override
	public int getVar(final VarPlayer var) {
		return 0;
	}

	/**
	 * Always 0, unlike RuneLite, which reads the varbit from the player's variables.
	 */
	@Override
	public int getVarbitValue(final int varbit) {
		return 0;
	}

	public int getVarpValue(final int varp) {
		return varps.getOrDefault(varp, 0);
	}

	@Override
	public boolean isPrayerActive(final Prayer prayer) {
		return activePrayers.contains(prayer);
	}

	@Override
	public ItemContainer getItemContainer(final InventoryID id) {
		return getItemContainer(id == InventoryID.INVENTORY ? 93 : id == InventoryID.EQUIPMENT ? 94 : 95);
	}

	public ItemContainer getItemContainer(final int id) {
		final Item[] items = containers.get(id);
		return items == null ? null : new Container(items);
	}

	@Override
	public ItemComposition getItemDefinition(final int id) {
		// An id the scenario doesn't define gets a fresh "Item N" with no inventory actions, where
		// RuneLite loads the definition from the game cache.
		return itemDefinitions.getOrDefault(id, new ItemDef("Item " + id, new String[0]));
	}

	@Override
	public ObjectComposition getObjectDefinition(final int id) {
		for (final SceneObject object : objects) {
			if (object.id == id) {
				return object;
			}
		}
		return null;
	}

	@Override
	public int getBaseX() {
		return baseX;
	}

	@Override
	public int getBaseY() {
		return baseY;
	}

	public int getPlane() {
		return plane;
	}

	public WorldPoint getHintArrowPoint() {
		return hintArrow;
	}

	/** A 104x104 scene per plane; tiles that hold a scenario object carry it. */
	@Override
	public Scene getScene() {
		final Tile[][][] tiles = new Tile[4][104][104];
		for (final SceneObject object : objects) {
			final int x = object.location.getX() - baseX;
			final int y = object.location.getY() - baseY;
			if (x >= 0 && y >= 0 && x < 104 && y < 104) {
				// Tiles with no object stay null, and a later object on the same tile replaces the
				// earlier one, so a tile holds at most one game object; a new scene is built on
				// every call.
				tiles[object.location.getPlane()][x][y] = new SceneTile(object);
			}
		}
		return () -> tiles;
	}

	@Override
	public CollisionData[] getCollisionMaps() {
		// All four planes share one map whose flags are all zero, so nothing blocks movement,
		// unlike RuneLite, which returns the loaded region's collision flags.
		final CollisionData open = () -> new int[104][104];
		return new CollisionData[] {open, open, open, open};
	}

	@Override
	public List<NPC> getNpcs() {
		return npcs;
	}

	@Override
	public List<Player> getPlayers() {
		return getLocalPlayer() == null ? List.of() : List.of(player);
	}

	@Override
	public String[] getPlayerOptions() {
		// Eight null options, where RuneLite returns the right-click options the game has set for
		// players.
		return new String[8];
	}

	@Override
	public Player getHintArrowPlayer() {
		return null;
	}

	public List<Projectile> getProjectiles() {
		return projectiles;
	}

	public List<GraphicsObject> getGraphicsObjects() {
		return graphicsObjects;
	}

	@Override
	public Widget[] getWidgetRoots() {
		synchronized (widgets) {
			return widgets.values().toArray(new Widget[0]);
		}
	}

	@Override
	public Widget getWidget(final WidgetInfo info) {
		// Always null, even for a component the scenario shows, unlike RuneLite, which returns the
		// loaded widget; only the group and child lookup reaches the widgets map.
		return null;
	}

	@Override
	public Widget getWidget(final int groupId, final int childId) {
		return getWidget(groupId << 16 | childId);
	}

	public Widget getWidget(final int packedId) {
		return widgets.get(packedId);
	}

	@Override
	public Map<Integer, ChatLineBuffer> getChatLineMap() {
		// Always empty, as the stub keeps no chat lines.
		return Map.of();
	}

	@Override
	public Canvas getCanvas() {
		return canvas;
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

	public MenuEntry[] getMenuEntries() {
		return menuEntries.toArray(new MenuEntry[0]);
	}

	@Override
	public ScriptEvent createScriptEvent(final Object... arguments) {
		// Always null, unlike RuneLite, which returns an event a script can be run with.
		return null;
	}

	public boolean isStretchedEnabled() {
		return false;
	}

	public Dimension getRealDimensions() {
		return canvas.getSize();
	}

	public Dimension getStretchedDimensions() {
		return canvas.getSize();
	}

	public int getViewportXOffset() {
		return 0;
	}

	public int getViewportYOffset() {
		return 0;
	}

	public int getViewportWidth() {
		return canvas.getWidth();
	}

	public int getViewportHeight() {
		return canvas.getHeight();
	}

	public Point getMouseCanvasPosition() {
		return new Point(mouse.x, mouse.y);
	}

	LocalPoint local(final WorldPoint world) {
		return LocalPoint.fromWorld(this, world);
	}

	/** The client's own mouse handler on the canvas: records the pointer and prints what arrives. */
	final class MouseInput implements MouseListener, MouseMotionListener {
		@Override
		public void mouseMoved(final MouseEvent event) {
			mouse = event.getPoint();
			System.out.println("ACTION mouse move " + event.getX() + "," + event.getY());
		}

		@Override
		public void mouseDragged(final MouseEvent event) {
			mouseMoved(event);
		}

		@Override
		public void mouseClicked(final MouseEvent event) {
		}

		@Override
		public void mousePressed(final MouseEvent event) {
			System.out.println("ACTION mouse press " + event.getX() + "," + event.getY() + " button=" + event.getButton());
		}

		@Override
		public void mouseReleased(final MouseEvent event) {
		}

		@Override
		public void mouseEntered(final MouseEvent event) {
		}

		@Override
		public void mouseExited(final MouseEvent event) {
		}
	}

	/** Shared by the local player and NPCs. */
	public abstract static class Body implements Actor {
		final client owner;
		public volatile String name;
		public volatile WorldPoint location;
		public volatile Actor interacting;
		public volatile int animation = -1;

		Body(final client owner, final String name, final WorldPoint location) {
			this.owner = owner;
			this.name = name;
			this.location = location;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int getAnimation() {
			return animation;
		}

		@Override
		public int getGraphic() {
			return -1;
		}

		@Override
		public int getHealthRatio() {
			return -1;
		}

		@Override
		public int getHealth() {
			return -1;
		}

		@Override
		public Actor getInteracting() {
			return interacting;
		}

		@Override
		public WorldPoint getWorldLocation() {
			return location;
		}

		@Override
		public LocalPoint getLocalLocation() {
			return owner.local(location);
		}

		@Override
		public Shape getConvexHull() {
			return null;
		}
	}

	public static final class LocalActor extends Body implements Player {
		LocalActor(final client owner, final String name, final WorldPoint location) {
			super(owner, name, location);
		}

		@Override
		public PlayerComposition getPlayerComposition() {
			return type -> -1;
		}

		@Override
		public HeadIcon getOverheadIcon() {
			return null;
		}
	}

	public static final class Npc extends Body implements NPC, NPCComposition {
		public final int index;
		public volatile int id;
		public final String[] actions;

		Npc(final client owner, final int index, final String name, final int id, final WorldPoint location, final String[] actions) {
			super(owner, name, location);
			this.index = index;
			this.id = id;
			this.actions = actions;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getIndex() {
			return index;
		}

		@Override
		public NPCComposition getComposition() {
			return this;
		}

		@Override
		public NPCComposition getTransformedComposition() {
			return this;
		}

		@Override
		public Point getMinimapLocation() {
			return null;
		}

		@Override
		public int getSize() {
			return 1;
		}

		@Override
		public String[] getActions() {
			return actions;
		}
	}

	/** A scenario object: its own definition (name, actions) and its place in the scene. */
	public static final class SceneObject implements GameObject, ObjectComposition {
		final client owner;
		public final int id;
		public final String name;
		public final WorldPoint location;
		public final String[] actions;

		SceneObject(final client owner, final int id, final String name, final WorldPoint location, final String[] actions) {
			this.owner = owner;
			this.id = id;
			this.name = name;
			this.location = location;
			this.actions = actions;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public WorldPoint getWorldLocation() {
			return location;
		}

		public LocalPoint getLocalLocation() {
			return owner.local(location);
		}

		@Override
		public Point getCanvasLocation() {
			return null;
		}

		@Override
		public Point getMinimapLocation() {
			return null;
		}

		@Override
		public Point getSceneMinLocation() {
			return new Point(location.getX() - owner.baseX, location.getY() - owner.baseY);
		}

		@Override
		public Point getSceneMaxLocation() {
			return getSceneMinLocation();
		}

		@Override
		public Shape getClickbox() {
			return null;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String[] getActions() {
			return actions;
		}

		@Override
		public int[] getImpostorIds() {
			return null;
		}

		@Override
		public ObjectComposition getImpostor() {
			return null;
		}
	}

	static final class SceneTile implements Tile {
		private final SceneObject object;

		SceneTile(final SceneObject object) {
			this.object = object;
		}

		@Override
		public GameObject[] getGameObjects() {
			return new GameObject[] {object};
		}

		@Override
		public WallObject getWallObject() {
			return null;
		}

		@Override
		public DecorativeObject getDecorativeObject() {
			return null;
		}

		@Override
		public GroundObject getGroundObject() {
			return null;
		}

		@Override
		public List<Item> getGroundItems() {
			return List.of();
		}

		@Override
		public WorldPoint getWorldLocation() {
			return object.location;
		}
	}

	public static final class ItemDef implements ItemComposition {
		public final String name;
		public final String[] actions;

		public ItemDef(final String name, final String[] actions) {
			this.name = name;
			this.actions = actions;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String[] getInventoryActions() {
			return actions;
		}

		@Override
		public boolean isStackable() {
			return false;
		}

		@Override
		public int getNote() {
			return -1;
		}

		@Override
		public int getInventoryModel() {
			return -1;
		}
	}

	static final class Container implements ItemContainer {
		private final Item[] items;

		Container(final Item[] items) {
			this.items = items;
		}

		@Override
		public Item[] getItems() {
			return items;
		}
	}

	/** A projectile in flight toward the local player. */
	public static final class Projectile {
		private final Actor target;
		public final int id;
		public volatile int remainingCycles;

		Projectile(final Actor target, final int id, final int remainingCycles) {
			this.target = target;
			this.id = id;
			this.remainingCycles = remainingCycles;
		}

		public int getId() {
			return id;
		}

		public Actor getInteracting() {
			return target;
		}

		public int getRemainingCycles() {
			return remainingCycles;
		}
	}

	/** A graphics object (spot animation) on a world tile. */
	public static final class GraphicsObject {
		private final client owner;
		public final int id;
		public final WorldPoint location;

		GraphicsObject(final client owner, final int id, final WorldPoint location) {
			this.owner = owner;
			this.id = id;
			this.location = location;
		}

		public int getId() {
			return id;
		}

		public LocalPoint getLocation() {
			return owner.local(location);
		}
	}

	/** A shown interface component: its id, name and menu actions; no children. */
	public static final class InterfaceComponent implements Widget {
		public final int id;
		public final String name;
		public final String[] actions;
		public volatile boolean hidden;

		InterfaceComponent(final int id, final String name, final String[] actions) {
			this.id = id;
			this.name = name;
			this.actions = actions;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getIndex() {
			return -1;
		}

		@Override
		public String getText() {
			return "";
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getTargetVerb() {
			return "";
		}

		@Override
		public String[] getActions() {
			return actions;
		}

		@Override
		public int getItemId() {
			return -1;
		}

		@Override
		public int getModelId() {
			return -1;
		}

		@Override
		public Widget getParent() {
			return null;
		}

		@Override
		public Widget[] getChildren() {
			return new Widget[0];
		}

		@Override
		public Widget[] getStaticChildren() {
			return new Widget[0];
		}

		@Override
		public Widget[] getDynamicChildren() {
			return new Widget[0];
		}

		@Override
		public Widget[] getNestedChildren() {
			return new Widget[0];
		}

		@Override
		public boolean isHidden() {
			return hidden;
		}

		@Override
		public boolean isSelfHidden() {
			return hidden;
		}

		@Override
		public boolean isIf3() {
			return true;
		}

		@Override
		public Rectangle getBounds() {
			return new Rectangle();
		}

		@Override
		public Collection<WidgetItem> getWidgetItems() {
			return List.of();
		}

		@Override
		public Object[] getOnOpListener() {
			return null;
		}

		@Override
		public Object[] getOnClickListener() {
			return null;
		}
	}

	/** An entry of the open right-click menu. */
	public static final class MenuEntry {
		public final String option;
		public final String target;
		public final MenuAction type;
		public final int identifier;
		public final int itemId;
		public final int param0;
		public final int param1;

		MenuEntry(final String option, final String target, final MenuAction type, final int identifier, final int itemId, final int param0, final int param1) {
			this.option = option;
			this.target = target;
			this.type = type;
			this.identifier = identifier;
			this.itemId = itemId;
			this.param0 = param0;
			this.param1 = param1;
		}

		public String getOption() {
			return option;
		}

		public String getTarget() {
			return target;
		}

		public MenuAction getType() {
			return type;
		}

		public int getIdentifier() {
			return identifier;
		}

		public int getItemId() {
			return itemId;
		}

		public int getParam0() {
			return param0;
		}

		public int getParam1() {
			return param1;
		}
	}
}
