// Stand-in for the SpawnPK game client (the real one can't be had): the canvas, the fields and
// getters the agent reads, a world loaded from a scenario file, and a game thread that calls the
// registered loop listeners each cycle. Everything the agent sends is printed as an ACTION line.
package rs;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import rs.runelite.EventBus;
import rs.runelite.events.ChatMessage;
import rs.runelite.events.GameStateChanged;

public class Client extends Canvas {
    public EventBus p = new EventBus();
    public String fk;
    public String fl = "";
    public String fm = "";
    public Login G = new Login(this);
    public boolean acceptsLogin;
    /** Friend server status (2 = online), friend list li/kC and ignore list kR/jF (names as rs.O longs). */
    public int kD = 2;
    public long[] li = new long[400];
    public int kC;
    public long[] kR = new long[100];
    public int jF;
    public int gameState;
    public boolean fc;
    public int[] eo = new int[25];
    public int[] ka = new int[25];
    public int[] kN = new int[25];
    public static int cH = -1;
    public int eV;
    public String[] fx = new String[500];
    public int[] eI = new int[500];
    public int[] eJ = new int[500];
    public int[] eF = new int[500];
    public int[] eG = new int[500];
    public static int hP = -1;
    public static int hQ = -1;
    public static int di;
    public int plane;
    public int regionX;
    public int regionY;
    public String at;
    public int[] dz = new int[100];
    public String[] dB = new String[100];
    public String[] dC = new String[100];
    public int fN;
    /** Input prompt texts (fN = 1: dW, fN = 2: dX) and the text typed into it (dY). */
    public String dW = "";
    public String dX = "";
    public String dY = "";
    public int gd;
    public int ge;
    public V dF = new V();
    /** Collision maps by plane (all open unless the scenario blocks tiles) and the held-key ring hY. */
    public CollisionMap[] fP = {new CollisionMap(), new CollisionMap(), new CollisionMap(), new CollisionMap()};
    /** Client width ai and height ah (the Heal button sits at ai - 46 in the home layout) and the orbs v. */
    public int ai = 765;
    public int ah = 503;
    public Orbs v = new Orbs();
    public int[] hY = new int[128];
    public E hH;
    /** The game cycle fh, and the scene's projectiles ec and spot graphics ev: rings through their head node's d. */
    public static int fh;
    public GroundItems ec = new GroundItems();
    public GroundItems ev = new GroundItems();
    /** The selected spell: eY 1 while one is selected, np its widget. */
    public int eY;
    public int np = -1;
    public static Entity localPlayer;
    /** The players table (the client's static "do"; renamed from d0 at build) and the attack target x. */
    public static Entity[] d0 = new Entity[2048];
    public Object x;
    /** Open interfaces: dialogue gp and en (-1 none), input prompt fN (0 none), side-tab table eT/fL, fu; chat input dk/fM, dl. */
    public int gp = -1;
    public int en = -1;
    public int fu = -1;
    public static int fL;
    public static int[] eT = new int[15];
    public static boolean dj;
    /** The open right-click menu (dj): its place le, lf and size dI, dJ (rows 15 high below a 22-high title). */
    public int le;
    public int lf;
    public int dI;
    public int dJ;
    public static String dk = "";
    public static boolean fM;
    public String dl;
    /** The native command queue (an..at, consumed by the game thread); only at is sent here. */
    public String an;
    public String ao;
    public String ap;
    public String aq;
    public String ar;
    public String as;
    /** The saved loadouts (rs.gui.Launcher.k()), from the scenario's loadout.<n>.* keys. */
    public rs.gui.b.LoadoutWindow loadoutWindow;
    public int cR;
    public int cS;
    public Entity[] npcs = new Entity[0];
    public int[][][] heights = new int[4][105][105];
    /** Route directions: kG in the newer layout (see src/build/ModernLayout.java), unused here. */
    public int[][] routeDirections = new int[104][104];
    /** Interfaces the server opens for a typed command (scenario opens.<command>). */
    public java.util.Map<String, String> commandOpens = new java.util.HashMap<>();
    /** Ground items by plane and local tile (the client's rs.h[][][] jH; the jar renames GroundItems to rs.h), scenario ground.<n>. */
    public GroundItems[][][] jH = new GroundItems[4][104][104];
    /** Camera distance al and its maxima by camera style (he: fixed style a, hf: home style b). */
    public static int al = 600;
    public static int he = 1200;
    public static int hf = 1400;
    /** The client's settings (varps), set by widget toggles and read by widget state scripts; scenario varp.<n>. */
    public int[] dP = new int[2000];
    /** The selected bank tab (read by this name in this layout), set by l(tab): -1 shows all tabs. */
    public int nativeBankTab;

    public Client(Properties scenario) {
        setPreferredSize(new Dimension(765, 503));
        setMinimumSize(new Dimension(765, 503));
        setSize(765, 503);
        load(scenario);
    }

    /** Sets the world from a scenario: at start, or by a test on a running client (scene and tables anew). */
    public void load(Properties scenario) {
        if (gameThread != null && gameThread.isAlive() && Thread.currentThread() != gameThread
                && !javax.swing.SwingUtilities.isEventDispatchThread()) {
            try {
                loadBetweenCycles(scenario); // a test's new world: never half loaded for the game thread
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        // Every table is built aside and shown once filled (the agent reads them from other threads between
        // game cycles), the player's region and tile last.
        int baseX = Integer.parseInt(scenario.getProperty("region.x", "3048"));
        int baseY = Integer.parseInt(scenario.getProperty("region.y", "3440"));
        int floor = Integer.parseInt(scenario.getProperty("player.plane", "0"));
        V scene = new V();
        int[] settings = new int[2000];
        rs.n.e[] widgets = new rs.n.e[70000];
        List<rs.ui.a.b> counters = new ArrayList<>();
        java.util.Map<Integer, rs.d.r> objectDefinitions = new java.util.concurrent.ConcurrentHashMap<>();
        java.util.Map<Integer, rs.d.k> itemDefinitions = new java.util.concurrent.ConcurrentHashMap<>();
        // tab.<n> = the root widget of side tab n (6 the spellbook), tab = the shown tab; moneymaking.category
        // = the selected Money Making category, moneymaking.category.<n> = its activities (a,b,...).
        int[] tabs = new int[15];
        java.util.Map<Integer, List<String>> activities = new java.util.HashMap<>();
        java.util.Map<String, String> opens = new java.util.HashMap<>();
        rs.n.a.a.b.load(scenario, widgets);
        int[] levels = new int[eo.length], experience = new int[ka.length];
        for (int skill = 0; skill < levels.length; skill++) {
            levels[skill] = Integer.parseInt(scenario.getProperty("level." + skill, "1"));
            experience[skill] = Integer.parseInt(scenario.getProperty("xp." + skill, "0"));
        }
        List<Entity> loaded = new ArrayList<>();
        for (int index = 0; scenario.getProperty("npc." + index) != null; index++) {
            String[] npc = scenario.getProperty("npc." + index).split(",");
            loaded.add(new Entity(npc[0].trim(), Integer.parseInt(npc[1].trim()), floor,
                    Integer.parseInt(npc[2].trim()) - baseX, Integer.parseInt(npc[3].trim()) - baseY));
            // npc.N.hp = its hitpoints (now and at most); npcdef.<id>.actions = its menu actions.
            Entity added = loaded.get(loaded.size() - 1);
            added.M = added.N = Integer.parseInt(scenario.getProperty("npc." + index + ".hp", "0"));
            added.actions = scenario.getProperty("npcdef." + added.id + ".actions", "").split(",", -1);
            // npc.N.m = the packed index it interacts with (32768 + player index), -1 none.
            added.m = Integer.parseInt(scenario.getProperty("npc." + index + ".m", "-1").trim());
        }
        GroundItems graphics = new GroundItems();
        for (int index = 0; scenario.getProperty("graphic." + index) != null; index++) {
            // graphic.N = worldX,worldY: a spot graphic lying on that tile of the player's plane (e.g. a blood splat).
            String[] place = scenario.getProperty("graphic." + index).split(",");
            rs.a.b graphic = new rs.a.b();
            graphic.h = floor;
            graphic.i = (Integer.parseInt(place[0].trim()) - baseX) * 128 + 64;
            graphic.j = (Integer.parseInt(place[1].trim()) - baseY) * 128 + 64;
            graphic.d = graphics.a.d;
            graphics.a.d = graphic;
        }
        // players.N = name,worldX,worldY,skull,interaction[,weapon]: the player at index N of the players table
        // (skull icon -1 none; interaction the packed index it interacts with, 32768 + di is us, -1 none).
        Entity[] players = new Entity[2048];
        for (int index = 0; index < players.length; index++) {
            if (scenario.getProperty("players." + index) == null) continue;
            String[] player = scenario.getProperty("players." + index).split(",");
            int worldX = Integer.parseInt(player[1].trim()), worldY = Integer.parseInt(player[2].trim());
            players[index] = new Entity(player[0].trim(), -1, floor, worldX - baseX, worldY - baseY);
            players[index].g().worldX = worldX;
            players[index].g().worldY = worldY;
            players[index].bf = Integer.parseInt(player[3].trim());
            players[index].m = Integer.parseInt(player[4].trim());
            if (player.length > 5) players[index].br[3] = Integer.parseInt(player[5].trim()) + 512; // its weapon, if given
        }
        for (String key : scenario.stringPropertyNames()) {
            if (key.startsWith("objectdef.") && key.endsWith(".name")) {
                String id = key.substring(10, key.length() - 5);
                objectDefinitions.put(Integer.parseInt(id), new rs.d.r(scenario.getProperty(key),
                        scenario.getProperty("objectdef." + id + ".actions", "").split(",", -1)));
            }
            if (key.startsWith("itemdef.") && key.endsWith(".name")) {
                String id = key.substring(8, key.length() - 5);
                itemDefinitions.put(Integer.parseInt(id), new rs.d.k(scenario.getProperty(key),
                        scenario.getProperty("itemdef." + id + ".actions", ",,,,").split(",", -1)));
            }
            if (key.startsWith("object.")) {
                // object.N = id,worldX,worldY: an interactive object on that tile of the player's plane.
                String[] object = scenario.getProperty(key).split(",");
                int localX = Integer.parseInt(object[1].trim()) - baseX, localY = Integer.parseInt(object[2].trim()) - baseY;
                Tile tile = scene.i[floor][localX][localY];
                if (tile == null) tile = scene.i[floor][localX][localY] = new Tile();
                tile.o = java.util.Arrays.copyOf(tile.o, tile.o.length + 1);
                tile.o[tile.o.length - 1] = new SceneObject(Integer.parseInt(object[0].trim()), localX, localY);
            }
            if (key.startsWith("widget.") && key.endsWith(".text")) {
                int id = Integer.parseInt(key.substring(7, key.length() - 5));
                if (widgets[id] == null) widgets[id] = new rs.n.e();
                widgets[id].at = scenario.getProperty(key);
            }
            if (key.startsWith("opens.")) opens.put(key.substring(6), scenario.getProperty(key));
            if (key.startsWith("widget.") && key.endsWith(".scroll")) { // widget.<id>.scroll = its content height: the wheel scrolls it
                int id = Integer.parseInt(key.substring(7, key.length() - 7));
                if (widgets[id] == null) widgets[id] = new rs.n.e();
                widgets[id].scrollHeight = Integer.parseInt(scenario.getProperty(key).trim());
            }
            if (key.startsWith("widget.") && key.endsWith(".type")) { // widget.<id>.type = its content type aI
                int id = Integer.parseInt(key.substring(7, key.length() - 5));
                if (widgets[id] == null) widgets[id] = new rs.n.e();
                widgets[id].aI = Integer.parseInt(scenario.getProperty(key).trim());
            }
            if (key.startsWith("widget.") && key.endsWith(".amounts")) { // widget.<id>.amounts = n,n,...: its amounts ax alone (a counter)
                int id = Integer.parseInt(key.substring(7, key.length() - 8));
                if (widgets[id] == null) widgets[id] = new rs.n.e();
                widgets[id].ax = java.util.Arrays.stream(scenario.getProperty(key).split(",")).mapToInt(n -> Integer.parseInt(n.trim())).toArray();
            }
            if (key.startsWith("varp.")) settings[Integer.parseInt(key.substring(5))] = Integer.parseInt(scenario.getProperty(key).trim());
            if (key.startsWith("widget.") && (key.endsWith(".name") || key.endsWith(".setting"))) {
                // widget.<id>.name = its name Q; widget.<id>.setting = n: a toggle whose state script reads varp n.
                int id = Integer.parseInt(key.substring(7, key.lastIndexOf('.')));
                if (widgets[id] == null) widgets[id] = new rs.n.e();
                if (key.endsWith(".name")) widgets[id].Q = scenario.getProperty(key);
                else {
                    widgets[id].X = new int[][] {{5, Integer.parseInt(scenario.getProperty(key).trim()), 0}};
                    widgets[id].aq = new int[] {1};
                    widgets[id].I = new int[] {1}; // the value the script's result is compared with
                }
            }
            if (key.startsWith("tab.")) tabs[Integer.parseInt(key.substring(4))] = Integer.parseInt(scenario.getProperty(key).trim());
            // counter.<n> = group|name|value|tooltip: an on-screen counter (rs.ui.a.f), e.g. Slayer Task|Hill giants|15|.
            if (key.startsWith("counter.")) counters.add(new rs.ui.a.b(scenario.getProperty(key)));
            if (key.startsWith("moneymaking.category.")) activities.put(Integer.parseInt(key.substring(21)),
                    List.of(scenario.getProperty(key).split(",")));
            if (key.startsWith("widget.") && (key.endsWith(".children") || key.endsWith(".size") || key.endsWith(".action"))) {
                // widget.<id>.children = child:x:y,...; widget.<id>.size = width,height; widget.<id>.action = type,tooltip.
                int id = Integer.parseInt(key.substring(7, key.lastIndexOf('.')));
                if (widgets[id] == null) widgets[id] = new rs.n.e();
                rs.n.e widget = widgets[id];
                String[] values = scenario.getProperty(key).split(",");
                if (key.endsWith(".size")) {
                    widget.P = Integer.parseInt(values[0].trim());
                    widget.aR = Integer.parseInt(values[1].trim());
                } else if (key.endsWith(".action")) {
                    widget.M = Integer.parseInt(values[0].trim());
                    widget.au = values[1].trim();
                } else {
                    widget.al = new int[values.length];
                    widget.am = new int[values.length];
                    widget.bc = new int[values.length];
                    for (int child = 0; child < values.length; child++) {
                        String[] place = values[child].split(":");
                        widget.al[child] = Integer.parseInt(place[0].trim());
                        widget.am[child] = Integer.parseInt(place[1].trim());
                        widget.bc[child] = Integer.parseInt(place[2].trim());
                    }
                }
            }
            if (key.startsWith("widget.") && key.endsWith(".items")) {
                // widget.<id>.items = itemId:quantity,...: the slots (az holds item id + 1, ax the quantity; blank = empty slot).
                int id = Integer.parseInt(key.substring(7, key.length() - 6));
                if (widgets[id] == null) widgets[id] = new rs.n.e();
                String[] slots = scenario.getProperty(key).split(",");
                int size = id == 1688 ? 14 : Math.max(28, slots.length); // the worn equipment has 14 slots, a bank grid as many as listed
                widgets[id].az = new int[size];
                widgets[id].ax = new int[size];
                widgets[id].K = new int[size];
                widgets[id].as = new int[size];
                for (int slot = 0; slot < slots.length; slot++) {
                    if (slots[slot].isBlank()) continue;
                    widgets[id].az[slot] = Integer.parseInt(slots[slot].split(":")[0].trim()) + 1;
                    widgets[id].ax[slot] = Integer.parseInt(slots[slot].split(":")[1].trim());
                }
            }
        }
        GroundItems[][][] ground = rs.a.g.tiles(scenario, baseX, baseY, floor); // ground.<n> = itemId,quantity,worldX,worldY
        Entity player = new Entity(scenario.getProperty("username", ""), -1, floor,
                Integer.parseInt(scenario.getProperty("player.x", "3099")) - baseX,
                Integer.parseInt(scenario.getProperty("player.y", "3488")) - baseY);
        // The server's answers (interface clicks, equipping, the bank) and the client's tables, each shown whole.
        WidgetClicks.load(scenario);
        Equipment.load(scenario);
        Bank.load(scenario); // itemdef.<id>.consumes = the inventory action that uses the item up (Loot on a jar)
        loadoutWindow = new rs.gui.b.LoadoutWindow(scenario);
        // layout=fixed: the fixed classic layout (camera style a, where Bank all items is); else the home layout b.
        rs.f.a.aj = "fixed".equals(scenario.getProperty("layout")) ? rs.f.a.c.a : rs.f.a.c.b;
        rs.n.c.av.g = activities;
        rs.n.c.av.bJ = Integer.parseInt(scenario.getProperty("moneymaking.category", "0").trim());
        serverWalks = Boolean.parseBoolean(scenario.getProperty("server.walks", "false"));
        commandOpens = opens;
        acceptsLogin = Boolean.parseBoolean(scenario.getProperty("login.accepts", "true"));
        rs.d.r.definitions = objectDefinitions;
        rs.d.k.definitions = itemDefinitions;
        rs.ui.a.f.counters.shown = new java.util.concurrent.CopyOnWriteArrayList<>(counters);
        dP = settings;
        eT = tabs;
        if (scenario.getProperty("tab") != null) fL = Integer.parseInt(scenario.getProperty("tab").trim());
        eo = levels;
        kN = levels.clone();
        ka = experience;
        dF = scene;
        jH = ground;
        ec = new GroundItems();
        ev = graphics;
        npcs = loaded.toArray(new Entity[0]);
        rs.d.z.c = npcs;
        d0 = players;
        cH = -1; // a new world has no interface open
        gp = -1;
        dj = false; // a new world closes the right-click menu
        rs.n.e.H = widgets;
        fk = scenario.getProperty("username", "");
        regionX = baseX;
        regionY = baseY;
        plane = floor;
        localPlayer = player;
        gameState = Integer.parseInt(scenario.getProperty("gameState", "30"));
        fc = gameState == 30;
    }

    private boolean serverWalks;
    private volatile boolean menuOpening;
    /** Menu entries added by plug-ins while a menu opens. */
    public Menu r = new Menu();
    private volatile Properties nextWorld;
    private volatile Thread gameThread;

    /** Sets the world between two game cycles (so the game thread never sees it half loaded) and waits for it. */
    public void loadBetweenCycles(Properties scenario) throws InterruptedException {
        nextWorld = scenario;
        while (nextWorld != null) Thread.sleep(5);
    }

    /** Game thread: each cycle runs the registered loop listeners and consumes the command field. */
    public void startGameThread() {
        Thread thread = new Thread(() -> {
            boolean announced = false;
            while (true) {
                if (!announced && !rs.h.a.listeners.isEmpty()) {
                    p.post(new GameStateChanged(gameState == 30 ? "LOGGED_IN" : "LOGIN_SCREEN"));
                    announced = true;
                }
                try {
                    Properties next = nextWorld;
                    if (next != null) {
                        try {
                            load(next);
                        } finally {
                            nextWorld = null; // a world that fails to load is dropped, not retried
                        }
                    }
                    buildMenu();
                    fh++;
                    if (menuOpening) {
                        menuOpening = false;
                        r.added.clear();
                        p.post(new rs.runelite.events.MenuOpened());
                        synchronized (menuLock) {
                            for (int entry = 0; entry < r.added.size() && eV < fx.length; entry++, eV++) {
                                fx[eV] = (String) r.added.get(entry)[0];
                                eI[eV] = Menu.TYPE;
                                eJ[eV] = entry;
                            }
                            dJ = 22 + eV * 15;
                        }
                    }
                    for (rs.h.e listener : rs.h.a.listeners.values()) listener.loop();
                } catch (RuntimeException failed) {
                    failed.printStackTrace();
                }
                String command = at;
                if (command != null) {
                    at = null;
                    System.out.println("ACTION command " + command);
                    // opens.<command> = <interface>: the server opens that interface for the command (opens.claimcoffer=36000).
                    String opens = commandOpens.get(command.replaceFirst("^::", ""));
                    if (opens != null) cH = Integer.parseInt(opens.trim());
                    if (command.equals("::bankall") && loadoutWindow.serverItems) {
                        for (int widget : new int[] {3214, 1688}) {
                            if (rs.n.e.H[widget] != null && rs.n.e.H[widget].az != null) rs.n.e.H[widget].az = new int[rs.n.e.H[widget].az.length];
                        }
                    }
                }
                String button = ar; // the native button command queue (the home Heal sends ::nurse)
                if (button != null) {
                    ar = null;
                    v.k++;
                    System.out.println("ACTION button " + button);
                    if (button.equals("::bankall") && loadoutWindow.serverItems) { // the Bank all items button, as the command
                        for (int widget : new int[] {3214, 1688}) {
                            if (rs.n.e.H[widget] != null && rs.n.e.H[widget].az != null) rs.n.e.H[widget].az = new int[rs.n.e.H[widget].az.length];
                        }
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }, "game-thread");
        thread.setDaemon(true);
        gameThread = thread;
        thread.start();
    }

    /** Shows a game chat line as the server would send it: newest at index 0, older lines shift down. */
    public synchronized void chat(String message) {
        System.arraycopy(dz, 0, dz, 1, dz.length - 1);
        System.arraycopy(dB, 0, dB, 1, dB.length - 1);
        System.arraycopy(dC, 0, dC, 1, dC.length - 1);
        dz[0] = 0;
        dB[0] = "";
        dC[0] = message;
        p.post(new ChatMessage(message));
    }

    @Override
    public void paint(Graphics graphics) {
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(0, 0, getWidth(), getHeight());
    }

    public Canvas B() {
        return this;
    }

    public boolean aj() {
        return true;
    }

    public boolean ax() {
        return false;
    }

    public int av() {
        return 765;
    }

    public int aw() {
        return 503;
    }

    public int at() {
        return 512;
    }

    public int as() {
        return 334;
    }

    public Entity aJ() {
        return localPlayer;
    }

    public Entity[] aK() {
        return npcs;
    }

    public int[][][] aQ() {
        return heights;
    }

    public int aR() {
        return regionX;
    }

    public int aS() {
        return regionY;
    }

    public void mouseMoved(MouseEvent event) {
        hP = event.getX();
        hQ = event.getY();
        buildMenu();
    }

    /**
     * The projection: a camera looking down on the local player, 4 fine units (1/32 tile) per pixel,
     * height z (negative is up) 8 units per pixel; the viewport point is drawn around rs.l.E s/t.
     */
    public Projection f(int fineX, int fineY, int z) {
        return new Projection(rs.l.E.s + (fineX - localPlayer.ac) / 4, rs.l.E.t - (fineY - localPlayer.ad) / 4 + z / 8);
    }

    /**
     * The menu under the cursor (rows bottom first, the top row eV - 1 is the left-click action):
     * Cancel, Walk here, then each action of the objects whose box (their tile, up to 160 units high)
     * contains the cursor: type eI (502 for the first object action), hash eJ, local x eF, local y eG.
     */
    void buildMenu() {
        if (dj) return; // an open right-click menu keeps its rows
        synchronized (menuLock) {
            List<Object[]> rows = new ArrayList<>();
            rows.add(new Object[] {"Cancel", 1107, 0, 0, 0});
            rows.add(new Object[] {"Walk here", 516, 0, hP, hQ});
            int[] opcodes = {502, 900, 113, 872, 1062};
            Tile[][] tiles = dF.i[plane];
            for (int x = 0; x < 104; x++) {
                for (int y = 0; y < 104; y++) {
                    if (tiles[x][y] == null) continue;
                    for (SceneObject object : tiles[x][y].o) {
                        Projection low = f(x * 128, y * 128, object.c), high = f(x * 128 + 128, y * 128 + 128, object.c - 160);
                        if (hP - 4 < low.a() || hP - 4 >= high.a() || hQ - 4 < high.b() || hQ - 4 >= low.b()) continue;
                        rs.d.r definition = rs.d.r.c(object.m >>> 14);
                        if (definition == null) continue;
                        for (int action = Math.min(definition.ay.length, opcodes.length) - 1; action >= 0; action--) {
                            if (definition.ay[action].isEmpty()) continue;
                            rows.add(new Object[] {definition.ay[action] + " " + definition.R, opcodes[action], object.m, x, y});
                        }
                    }
                }
            }
            // Each NPC under the cursor (its tile, up to 200 units high): its actions, type 20/412/225/965/478, hash = NPC index.
            int[] npcOpcodes = {20, 412, 225, 965, 478};
            for (int index = 0; index < npcs.length; index++) {
                Entity npc = npcs[index];
                if (npc == null || !npc.valid) continue;
                Projection low = f(npc.ac - 64, npc.ad - 64, 0), high = f(npc.ac + 64, npc.ad + 64, -200);
                if (hP - 4 < low.a() || hP - 4 >= high.a() || hQ - 4 < high.b() || hQ - 4 >= low.b()) continue;
                for (int action = Math.min(npc.actions.length, npcOpcodes.length) - 1; action >= 0; action--) {
                    if (npc.actions[action].isEmpty()) continue;
                    rows.add(new Object[] {npc.actions[action] + " " + npc.aZ, npcOpcodes[action], index, npc.ac >> 7, npc.ad >> 7});
                }
            }
            rs.a.g.menuRows(this, rows); // Take on the items lying under the cursor
            // The open interface cH (drawn at 4,4) and the shown side tab eT[fL] (at 548,205): their buttons under the cursor.
            if (cH >= 0) widgetRows(rows, cH, 4, 4);
            // The open chat dialogue (gp, else en) is drawn in the chat box at 20, 353.
            if ((gp != -1 ? gp : en) >= 0) widgetRows(rows, gp != -1 ? gp : en, 20, 353);
            if (fL >= 0 && fL < eT.length && eT[fL] > 0) widgetRows(rows, eT[fL], 548, 205);
            for (int row = 0; row < rows.size(); row++) {
                fx[row] = (String) rows.get(row)[0];
                eI[row] = (Integer) rows.get(row)[1];
                eJ[row] = (Integer) rows.get(row)[2];
                eF[row] = (Integer) rows.get(row)[3];
                eG[row] = (Integer) rows.get(row)[4];
            }
            eV = rows.size();
        }
    }

    private final Object menuLock = new Object();

    /** A widget with an action type (M 1/4/5/6: menu type 315/169/646/679) under the cursor: its tooltip, eG its id; then its children. */
    private void widgetRows(List<Object[]> rows, int id, int x, int y) {
        rs.n.e widget = id >= 0 && id < rs.n.e.H.length ? rs.n.e.H[id] : null;
        if (widget == null) return;
        int type = widget.M == 1 ? 315 : widget.M == 4 ? 169 : widget.M == 5 ? 646 : widget.M == 6 ? 679 : -1;
        if (type > 0 && widget.au != null && hP >= x && hP < x + widget.P && hQ >= y && hQ < y + widget.aR) {
            rows.add(new Object[] {widget.au, type, 0, 0, id});
        }
        // An item grid (4 columns, 7 rows): the actions of the item under the cursor, hash = item id, x = slot.
        int[] itemOpcodes = {74, 454, 539, 493, 847};
        for (int slot = 0; widget.az != null && widget.P == 4 && widget.aR == 7 && slot < widget.az.length; slot++) {
            int cellX = x + slot % 4 * (32 + widget.ac) + (slot < 20 && widget.K != null ? widget.K[slot] : 0);
            int cellY = y + slot / 4 * (32 + widget.ap) + (slot < 20 && widget.as != null ? widget.as[slot] : 0);
            if (widget.az[slot] <= 0 || hP < cellX || hP >= cellX + 32 || hQ < cellY || hQ >= cellY + 32) continue;
            rs.d.k item = rs.d.k.f(widget.az[slot] - 1);
            for (int action = Math.min(item.L.length, itemOpcodes.length) - 1; action >= 0; action--) {
                if (item.L[action] != null && !item.L[action].isEmpty()) {
                    rows.add(new Object[] {item.L[action] + " " + item.w, itemOpcodes[action], widget.az[slot] - 1, slot, id});
                }
            }
        }
        if (id == Bank.GRID) Bank.gridRows(this, rows, widget, x, y); // the bank grid's Withdraw All rows
        for (int child = 0; widget.al != null && child < widget.al.length; child++) {
            widgetRows(rows, widget.al[child], x + widget.am[child], y + widget.bc[child] - widget.V);
        }
    }

    /** Selects side tab (stone) n; the client shows that tab. */
    public static void n(int tab) {
        System.out.println("ACTION tab " + tab);
        fL = tab;
    }

    /** Walks: the route request (start and destination in local tiles); nothing moves here. */
    boolean a(int a, int b, int c, int d, int startY, int e, int f, int destinationY, int startX, boolean g, int destinationX) {
        System.out.println("ACTION walk " + (regionX + destinationX) + "," + (regionY + destinationY));
        gd = destinationX;
        ge = destinationY;
        if (serverWalks) { // server.walks=true: the server puts the player on the destination at once
            localPlayer.ac = destinationX * 128 + 64;
            localPlayer.ad = destinationY * 128 + 64;
        }
        return true;
    }

    public void mousePressed(MouseEvent event) {
        System.out.println("ACTION mouse press " + event.getX() + "," + event.getY() + " button=" + event.getButton());
        if (event.getButton() == MouseEvent.BUTTON1 && dj && event.getY() >= lf + 22) { // a click on the open menu chooses a row
            int row = eV - 1 - (event.getY() - lf - 22) / 15;
            dj = false;
            if (row >= 0 && row < eV) D(row);
        }
        if (event.getButton() == MouseEvent.BUTTON3) { // a right-click opens the menu of the rows under the cursor
            buildMenu();
            le = event.getX();
            lf = event.getY();
            dI = 140;
            dJ = 22 + eV * 15;
            dj = true;
            menuOpening = true; // the game thread tells the plug-ins (MenuOpened), then shows their entries
        }
        Bank.pressed(this, event);
    }

    public void mouseReleased(MouseEvent event) {
        Bank.released(this, event); // a drag between inventory slots
    }

    /** The wheel scrolls the scrolling container of the open interface (drawn at 4,4) under the cursor, 16 pixels a unit. */
    public void mouseWheelMoved(java.awt.event.MouseWheelEvent event) {
        System.out.println("ACTION wheel " + event.getX() + "," + event.getY() + " rotation=" + event.getWheelRotation());
        if (cH >= 0) scroll(cH, 4, 4, event.getX(), event.getY(), event.getWheelRotation() * 16);
    }

    private boolean scroll(int id, int x, int y, int mouseX, int mouseY, int pixels) {
        rs.n.e widget = id >= 0 && id < rs.n.e.H.length ? rs.n.e.H[id] : null;
        if (widget == null) return false;
        for (int child = 0; widget.al != null && child < widget.al.length; child++) {
            if (scroll(widget.al[child], x + widget.am[child], y + widget.bc[child] - widget.V, mouseX, mouseY, pixels)) return true;
        }
        if (widget.scrollHeight <= 0 || mouseX < x || mouseX >= x + widget.P || mouseY < y || mouseY >= y + widget.aR) return false;
        widget.V = Math.max(0, Math.min(widget.scrollHeight - widget.aR, widget.V + pixels));
        return true;
    }

    public void mouseDragged(MouseEvent event) {
        hP = event.getX();
        hQ = event.getY();
    }

    /** Selects bank tab n (-1: all tabs). */
    public void l(int tab) {
        System.out.println("ACTION bank tab " + tab);
        nativeBankTab = tab;
    }

    /** Whether a widget's state script 0 gives its compare value I[0] (e.g. the bank's note-mode toggle 26008 is on). */
    public boolean b(rs.n.e widget) {
        return widget.X != null && widget.I != null && a(widget, 0) == widget.I[0];
    }

    public void keyPressed(KeyEvent event) {
        System.out.println("ACTION key " + KeyEvent.getKeyText(event.getKeyCode()));
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE) cH = -1; // Escape closes the open interface
    }

    public void keyReleased(KeyEvent event) {
    }

    /** Adds a friend: the client puts the name on its own list. */
    public synchronized void a(long name) {
        System.out.println("ACTION friend " + O.a(name));
        li[kC++] = name;
    }

    void D(int row) {
        System.out.println("ACTION menu " + fx[row] + " type=" + eI[row] + " hash=" + eJ[row]);
        if (eI[row] == Menu.TYPE && eJ[row] >= 0 && eJ[row] < r.added.size()) ((rs.h.b) r.added.get(eJ[row])[1]).invoke();
        // A toggle button (type 169) flips the setting its state script reads, as the client does.
        rs.n.e widget = eI[row] == 169 && eG[row] >= 0 && eG[row] < rs.n.e.H.length ? rs.n.e.H[eG[row]] : null;
        if (widget != null && widget.X != null && widget.X[0][0] == 5) dP[widget.X[0][1]] = 1 - dP[widget.X[0][1]];
        if (eI[row] == 315 || eI[row] == 169) WidgetClicks.clicked(this, eG[row]); // what the scenario says the button does
        if (eI[row] == 234 && loadoutWindow.serverItems) rs.a.g.take(this, eJ[row], eF[row], eG[row]);
        if (eI[row] == 454 && loadoutWindow.serverItems) Equipment.clicked(fx[row], eJ[row], eF[row]); // an item's second action
        if (loadoutWindow.serverItems) Bank.clicked(this, row); // Withdraw All, or an action that uses an item up
        boolean onNpc = eI[row] == 20 || eI[row] == 412 || eI[row] == 225 || eI[row] == 965 || eI[row] == 478;
        if (onNpc && eJ[row] >= 0 && eJ[row] < npcs.length && npcs[eJ[row]] != null) WidgetClicks.npcClicked(this, npcs[eJ[row]].id);
    }

    /** The newer client's direct menu action (type, its operands, label): done as a menu row would be. */
    void a(int type, int hash, int x, int widgetId, int unused, String label) {
        int row = fx.length - 1;
        fx[row] = label;
        eI[row] = type;
        eJ[row] = hash;
        eF[row] = x;
        eG[row] = widgetId;
        D(row);
    }

    /** Runs a widget's state script X[index]: opcode 5 reads setting X[index][1]; others give -1. */
    public int a(rs.n.e widget, int index) {
        int[][] scripts = widget.X;
        if (scripts == null || index >= scripts.length || scripts[index].length < 2 || scripts[index][0] != 5) return -1;
        return dP[scripts[index][1]];
    }
}
