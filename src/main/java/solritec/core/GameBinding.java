package solritec.core;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/**
 * The Roat host adapter: reads one RaidBot.Snapshot per tick from the Roat client
 * (com.roatpkz.client.game.Client) and sends every script action through the client's own menu.
 * All calls run on the client's game thread, inside the callbacks proxy RoatIntegration installs.
 *
 * Host surface used here besides the obfuscated names the scripts read themselves:
 * <ul>
 * <li>getters annotated net.runelite.mapping.tfher (mapping name in LKLeepc()): on the client
 * localPlayer, players, npcs, objects, isMenuOpen, baseX, baseY, plane, gameCycle,
 * boostedSkillLevels, realSkillLevels, energy, runEnabled, collisionMaps (elements: flags),
 * groundItems ([plane][local x][local y] lists), projectiles, chatLines (oldest first), clanChannel,
 * menuOptionCount, menuOptions, menuTargets, menuOpcodes, menuIdentifiers, menuArguments1,
 * menuArguments2, openInterface, dialogueInterface, inputPrompt; on actors name, x, y (local
 * fine units), pathLength, interacting, animation, healthRatio, healthScale, combatLevel, index;
 * on NPCs id, size, attackable, definition (actions); on scene objects hash, id, x, y (local
 * tiles), plane, type, name, actions; on projectiles id, x, y, endCycle, interacting; on ground
 * items id, quantity; on item definitions (client BiP(int)) name, inventoryActions; on widgets
 * itemIds, itemQuantities, actions, children, bounds;</li>
 * <li>client methods annotated the same way: menuAction(int argument1, int argument2, int opcode,
 * int identifier, String option, String target) runs one menu action; addMenuRow(String option,
 * String target, int opcode, int identifier, int argument1, int argument2, int itemId, boolean
 * shift) appends a menu row and returns its slot; setMenuOptionCount(int) drops rows;
 * logout() requests a logout;</li>
 * <li>the static interface cache com.roatpkz.client.game.bnpa.BCd (Object[] by widget id) and
 * the widget fields TgyMQL (id), TuVaP (text), eLjYy (hidden), yVI (colour), TBtwm (item
 * count), TLc/lLE (padding), sNv/Rwmps (offsets);</li>
 * <li>the canvas: the client component itself (key events for typed commands and amounts).</li>
 * </ul>
 * Each action sent is recorded as a SentClick; waitFor checks the records a call produced.
 */
final class GameBinding implements RaidBot.GameClient, RivalAttack.RivalActions, BarrowsConfig.ChatClient {
    static final String GAME = "com.roatpkz.client.game.";
    static final int INVENTORY_ID = 3214;
    static final int EQUIPMENT_ID = 1688;
    static final int BANK_ID = 5382;
    static final int REWARD_ID = 34474;
    static final int SHOP_ID = 26406;
    static final int OP_WALK = 519;
    static final int OP_TAKE = 234;
    static final int OP_BUTTON = 315;
    static final int OP_CLOSE = 200;
    static final int OP_CANCEL = 1107;
    static final int OP_USE = 447;
    static final int OP_USE_ON_ITEM = 870;
    static final int OP_SPELL_ON_NPC = 131;
    static final int OP_SPELL_ON_PLAYER = 365;
    static final int OP_SELECT_SPELL = 626;
    static final int OP_SPELL_ON_OBJECT = 956;
    static final int[] NPC_OPS = { 20, 412, 225, 965, 478 };
    static final int[] OBJECT_OPS = { 502, 900, 113, 872, 1062 };
    static final int[] INVENTORY_OPS = { 74, 454, 539, 493, 847 };
    static final int[] INTERFACE_ITEM_OPS = { 632, 78, 867, 431, 53 };

    /** One row of the client's menu. */
    static final class ClickInfo {
        final int index;
        final int type;
        final String option;
        final String action;
        final String optionText;
        final int itemId;
        final int targetId;

        ClickInfo(int index, int type, String option, String target, int itemId, int targetId) {
            this.index = index;
            this.type = type;
            this.option = option == null ? "" : option;
            this.action = ReflectUtil.cleanText(option);
            this.optionText = (ReflectUtil.cleanText(option) + " " + ReflectUtil.cleanText(target)).trim();
            this.itemId = itemId;
            this.targetId = targetId;
        }
    }

    /** One menu action this binding ran through the client. */
    static final class SentClick {
        final int slot;
        final int opcode;
        final int targetIndex;
        final int widget;
        final String text;

        SentClick(int slot, int opcode, int targetIndex, int widget, String text) {
            this.slot = slot;
            this.opcode = opcode;
            this.targetIndex = targetIndex;
            this.widget = widget;
            this.text = text == null ? "" : text;
        }
    }

    /** Work spread over ticks (typed text); cancel drops what is left. */
    static final class InputTask {
        final Deque<Runnable> steps = new ArrayDeque<>();

        boolean isActive() {
            return !steps.isEmpty();
        }

        void advance(long now) {
            Runnable step = steps.poll();
            if (step != null) {
                step.run();
            }
        }

        void cancel() {
            steps.clear();
        }
    }

    /** Ground loot first-seen times, so a pile counts as fresh once. */
    static final class LootTracker {
        final Map<String, Long> firstSeen = new HashMap<>();

        void reset() {
            firstSeen.clear();
        }
    }

    /** The client window's drawing surface. */
    final class Display {
        Component canvas() {
            return client instanceof Component ? (Component) client : null;
        }
    }

    /**
     * Brackets one scripted input: actionMark is the menu row count when it opened, and close
     * drops the rows inserted inside the scope that were not run.
     */
    final class ActionScope implements AutoCloseable {
        final int actionMark;

        ActionScope() throws Exception {
            checkGameThread();
            inputBlocked = true;
            actionMark = menuCount();
        }

        @Override
        public void close() throws Exception {
            inputBlocked = false;
            if (menuCount() > actionMark) {
                setMenuCount(actionMark);
            }
        }
    }

    final Object client;
    final ClassLoader classLoader;
    final Class<?> itemSource;
    final Object widgetManager;
    final Method menuInvoker;
    final Method menuAction;
    final Display display = new Display();
    final Random random = new Random();
    final InputTask walkTask = new InputTask();
    final InputTask interactTask = new InputTask();
    final InputTask itemTask = new InputTask();
    final InputTask dialogTask = new InputTask();
    final InputTask inputSequence = new InputTask();
    final InputTask nameInput = new InputTask();
    final LootTracker lootTracker = new LootTracker();
    final List<SentClick> sentClicks = new ArrayList<>();
    volatile RaidBot.Snapshot snapshot;
    volatile Object localPlayer;
    volatile String debugText = "Roat binding attached.";
    volatile boolean looterMode;
    volatile boolean vipLooter;
    volatile boolean configuring;
    volatile List<ItemPrices.ItemPrice> groundLoot = Collections.emptyList();
    LongSupplier generationSource = () -> -1L;
    long lastLootAt;
    boolean verifyingLogout;
    boolean inputBlocked;
    boolean readActive;
    boolean botCheckActive;
    RaidBot.Snapshot botCheckPrompt;
    Thread gameThread;
    RunePouchReader pouchReader;
    long lastCombatAt;
    static final long COMBAT_MILLIS = 10_000L;

    GameBinding(Object client) throws Exception {
        this.client = client;
        this.classLoader = client.getClass().getClassLoader();
        this.itemSource = Class.forName(GAME + "bnpa", false, classLoader);
        this.widgetManager = client;
        this.menuInvoker = annotatedMethod(client.getClass(), "addMenuRow", 8);
        this.menuAction = annotatedMethod(client.getClass(), "menuAction", 6);
    }

    /** A client method carrying the mapping annotation, with this many parameters. */
    static Method annotatedMethod(Class<?> owner, String mapping, int parameters) throws Exception {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getParameterCount() != parameters) continue;
                for (Annotation annotation : method.getDeclaredAnnotations()) {
                    if (annotation.annotationType().getName().equals("net.runelite.mapping.tfher")
                            && mapping.equals(annotation.annotationType().getMethod("LKLeepc").invoke(annotation))) {
                        method.setAccessible(true);
                        return method;
                    }
                }
            }
        }
        throw new NoSuchMethodException("Roat @Import " + mapping + " on " + owner.getName());
    }

    /** Menu options compare case-insensitively after the colour tags are removed. */
    static boolean optionMatches(String option, String wanted) {
        return option != null && wanted != null
                && ReflectUtil.cleanText(option).equalsIgnoreCase(ReflectUtil.cleanText(wanted));
    }

    // ── reading ────────────────────────────────────────────────────

    Object get(Object target, String mapping) {
        try {
            return ReflectUtil.callAnnotated(target, mapping);
        } catch (Exception missing) {
            return null;
        }
    }

    int getInt(Object target, String mapping, int fallback) {
        Object value = get(target, mapping);
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    void checkGameThread() {
        if (gameThread != null && Thread.currentThread() != gameThread) {
            throw new IllegalStateException("Roat input must run on the game thread.");
        }
    }

    void update(long now) throws Exception {
        gameThread = Thread.currentThread();
        snapshot(now);
        if (groundLoot.isEmpty()) {
            try {
                groundLoot = ItemPrices.readNativePrices(client);
            } catch (Exception ignored) {
                // The client keeps no price table; the loot panel falls back to seen items.
            }
        }
    }

    @Override
    public RaidBot.Snapshot snapshot(long now) throws Exception {
        RaidBot.Snapshot cached = snapshot;
        if (cached != null && cached.now == now) {
            // One read per tick: the binding's update and the running script share it.
            return cached;
        }
        RaidBot.Snapshot s = new RaidBot.Snapshot();
        s.now = now;
        s.tickAt = now;
        s.logged = Boolean.TRUE.equals(ReflectUtil.readField(client, "ntkwNmwJ"));
        s.menuOpen = Boolean.TRUE.equals(get(client, "isMenuOpen"));
        s.cycle = getInt(client, "gameCycle", 0);
        if (!s.logged) {
            snapshot = s;
            debugText = "Roat: logged out.";
            return s;
        }
        Object player = get(client, "localPlayer");
        localPlayer = player;
        s.baseX = getInt(client, "baseX", 0);
        s.baseY = getInt(client, "baseY", 0);
        s.plane = getInt(client, "plane", 0);
        s.stats = (int[]) get(client, "boostedSkillLevels");
        s.levels = (int[]) get(client, "realSkillLevels");
        if (s.stats != null && s.levels != null && s.stats.length > 5 && s.levels.length > 5) {
            s.hp = s.stats[3];
            s.maxHp = s.levels[3];
            s.prayer = s.stats[5];
            s.maxPrayer = s.levels[5];
        }
        s.energy = getInt(client, "energy", 0);
        s.running = getInt(client, "runEnabled", 0) == 1;
        s.runAvailable = s.energy > 0;
        if (player != null) {
            s.tile = localTile(player, s.baseX, s.baseY);
            s.animation = getInt(player, "animation", -1);
            s.interacting = getInt(player, "interacting", -1);
            s.noTarget = getInt(player, "index", 2047);
            s.dead = s.maxHp > 0 && s.hp <= 0;
            s.inCombat = s.interacting >= 0;
        }
        s.bank = widgetVisible(BANK_ID);
        if (!s.bank && widgetVisible(REWARD_ID)) {
            s.shopItems.addAll(items(REWARD_ID));
        }
        // The Chambers of Xeric instance area and the wilderness, in world tiles.
        s.inRaid = s.tile != null && s.tile.x >= 3200 && s.tile.x < 3400 && s.tile.y >= 5100 && s.tile.y < 5800;
        s.inWilderness = s.tile != null && s.tile.y >= 3520 && s.tile.y < 4000 && s.tile.x >= 2944 && s.tile.x < 3392;
        s.inPvpCombat = s.inWilderness && s.interacting >= Competitors.PLAYER_INDEX_BASE;
        s.openInterface = getInt(client, "openInterface", -1);
        s.ownCombatLevel = player == null ? -1 : getInt(player, "combatLevel", -1);
        s.inGame = s.tile != null && (s.baseX > 0 || s.baseY > 0);
        readCollision(s);
        readInventory(s);
        readNpcs(s);
        readPlayers(s, player);
        readGround(s);
        readObjects(s);
        readWidgets(s);
        readProjectiles(s);
        readChat(s);
        readMenu(s);
        readPrayers(s);
        readState(s, player);
        readHelpers(s);
        Object prompt = get(client, "inputPrompt");
        String promptText = ReflectUtil.cleanLowerText(prompt);
        s.levelPromptOpen = promptText.contains("level");
        s.numberPromptOpen = !promptText.isEmpty() && !s.levelPromptOpen;
        botCheckActive = BotCheckDetector.hasBotCheck(s);
        if (botCheckActive) {
            botCheckPrompt = s;
        }
        snapshot = s;
        debugText = "Roat tile " + (s.tile == null ? "?" : s.tile.x + "," + s.tile.y + "," + s.plane)
                + " hp " + s.hp + "/" + s.maxHp + " pray " + s.prayer + "/" + s.maxPrayer
                + " inv " + s.inventory.size() + " npcs " + s.npcs.size() + " players " + s.competitors.size()
                + " loot " + s.groundItems.size() + (s.bank ? " bank" : "") + (s.menuOpen ? " menu" : "");
        return s;
    }

    /** Movement, combat and status fields derived from this and the previous snapshot. */
    void readState(RaidBot.Snapshot s, Object player) {
        RaidBot.Snapshot previous = snapshot;
        s.moving = player != null && (getInt(player, "pathLength", 0) > 0
                || previous != null && previous.tile != null && !previous.tile.equals(s.tile));
        s.busy = s.animation != -1;
        boolean targeted = s.competitors.stream().anyMatch(other -> other.isTargeting(s.noTarget))
                || s.npcs.stream().anyMatch(npc -> getInt(npc.npcRef, "interacting", -1) == Competitors.PLAYER_INDEX_BASE + s.noTarget);
        boolean hit = previous != null && previous.logged && s.hp < previous.hp;
        s.underAttack = targeted || hit;
        if (s.underAttack || s.interacting >= 0) {
            lastCombatAt = s.now;
        }
        long left = lastCombatAt + COMBAT_MILLIS - s.now;
        s.combatTimer = lastCombatAt > 0 && left > 0 ? (int) (left / 600L) : -1;
        s.inCombat = s.combatTimer >= 0;
        s.carried.addAll(s.inventory);
        s.carried.addAll(s.equipped);
        s.statusText = s.chatLines.isEmpty() ? "" : s.chatLines.get(s.chatLines.size() - 1).text;
        Set<String> keys = new HashSet<>();
        for (BarrowsConfig.LootEntry item : s.groundItems) keys.add(item.key());
        s.lootGone = previous != null && previous.groundItems.stream().anyMatch(item -> !keys.contains(item.key()));
        for (ClickInfo row : rows()) {
            if (row.type % 2000 == OP_TAKE) {
                s.pileNames.add(row.itemId + ":" + (s.baseX + menuArgument(1, row.index)) + ":"
                        + (s.baseY + menuArgument(2, row.index)));
            }
        }
        s.lootMenuOpen = s.menuOpen && !s.pileNames.isEmpty();
    }

    int menuArgument(int which, int row) {
        Object values = get(client, which == 1 ? "menuArguments1" : "menuArguments2");
        return values instanceof int[] && row < ((int[]) values).length ? ((int[]) values)[row] : 0;
    }

    /** The scripts' own readers for the kit preview, clan chat and rune pouch. */
    void readHelpers(RaidBot.Snapshot s) {
        try {
            KitLoader.refreshPreview(this, s);
        } catch (Exception missing) {
            s.kitPreview.visible = false;
        }
        try {
            s.chat = ClanChatStep.buildState(this, get(client, "clanChannel"));
        } catch (Exception missing) {
            s.chat = ClanChatStep.ClanChatState.empty();
        }
        try {
            if (pouchReader == null) pouchReader = new RunePouchReader(classLoader);
            pouchReader.refreshPouchContents(s);
        } catch (Exception missing) {
            s.pouchStatus = "Rune pouch unreadable: " + missing.getClass().getSimpleName();
        }
    }

    /** Scene objects of the current plane (world tiles). */
    void readObjects(RaidBot.Snapshot s) {
        Object objects = get(client, "objects");
        if (!(objects instanceof Iterable<?>)) return;
        int order = 0;
        for (Object object : (Iterable<?>) objects) {
            Object actions = get(object, "actions");
            RaidBot.SceneObject scene = new RaidBot.SceneObject(object, get(object, "hash") instanceof Number ? ((Number) get(object, "hash")).longValue() : 0L,
                    getInt(object, "id", -1), s.baseX + getInt(object, "x", 0), s.baseY + getInt(object, "y", 0),
                    getInt(object, "type", 10), String.valueOf(get(object, "name")),
                    actions instanceof String[] ? (String[]) actions : null);
            scene.plane = getInt(object, "plane", s.plane);
            scene.sequence = order++;
            s.sceneObjects.add(scene);
        }
    }

    /** Option rows of the open interface and the chatbox dialogue, plus their texts. */
    void readWidgets(RaidBot.Snapshot s) {
        int[] roots = { s.openInterface, getInt(client, "dialogueInterface", -1) };
        StringBuilder dialogue = new StringBuilder();
        for (int rootIndex = 0; rootIndex < roots.length; rootIndex++) {
            int root = roots[rootIndex];
            if (root < 0) continue;
            String title = textOf(widgetAt(root));
            if (rootIndex == 0) s.interfaceTitle = title;
            else s.dialogueTitle = title;
            for (int child : childIdsOf(root)) {
                Object widget = widgetAt(child);
                if (widget == null) continue;
                try {
                    if (Boolean.TRUE.equals(ReflectUtil.readField(widget, "eLjYy"))) continue;
                } catch (Exception missing) {
                    // Widgets without the hidden flag count as shown.
                }
                String text = textOf(widget);
                Object actions = get(widget, "actions");
                List<String> options = new ArrayList<>();
                if (actions instanceof String[]) {
                    for (String action : (String[]) actions) if (action != null && !action.isEmpty()) options.add(action);
                }
                if (text.isEmpty() && options.isEmpty()) continue;
                s.widgets.add(new RaidBot.WidgetOption(child, root, text, options));
                if (rootIndex == 1 && !text.isEmpty()) dialogue.append(dialogue.length() == 0 ? "" : " ").append(text);
            }
        }
        s.dialogueText = dialogue.toString();
        s.kitInterfaceOpen = s.openInterface == KitLoader.WIDGET_CUSTOM_KITS;
    }

    /** The actor's world tile; actors keep local fine coordinates (128 per tile). */
    Point localTile(Object actor, int baseX, int baseY) {
        return new Point(baseX + (getInt(actor, "x", 0) >> 7), baseY + (getInt(actor, "y", 0) >> 7));
    }

    void readCollision(RaidBot.Snapshot s) {
        Object maps = get(client, "collisionMaps");
        if (maps != null && Array.getLength(maps) > s.plane) {
            Object map = Array.get(maps, s.plane);
            Object flags = map == null ? null : get(map, "flags");
            if (flags instanceof int[][]) {
                s.collision = (int[][]) flags;
            }
        }
    }

    void readInventory(RaidBot.Snapshot s) throws Exception {
        s.inventory.addAll(items(INVENTORY_ID));
        s.equipped.addAll(items(EQUIPMENT_ID));
        if (s.bank) {
            s.shopItems.addAll(items(BANK_ID));
        } else if (widgetVisible(SHOP_ID)) {
            s.shopItems.addAll(items(SHOP_ID));
        }
    }

    void readNpcs(RaidBot.Snapshot s) {
        Object npcs = get(client, "npcs");
        if (npcs == null) return;
        for (int index = 0; index < Array.getLength(npcs); index++) {
            Object npc = Array.get(npcs, index);
            if (npc == null) continue;
            int maxHp = getInt(npc, "healthScale", 0);
            s.npcs.add(new RaidBot.NpcActor(npc, index, getInt(npc, "id", -1),
                    String.valueOf(get(npc, "name")), localTile(npc, s.baseX, s.baseY),
                    getInt(npc, "size", 1), getInt(npc, "healthRatio", maxHp > 0 ? maxHp : 0), maxHp,
                    getInt(npc, "animation", -1), Boolean.TRUE.equals(get(npc, "attackable"))));
        }
    }

    void readPlayers(RaidBot.Snapshot s, Object own) {
        Object players = get(client, "players");
        if (players == null) return;
        for (int index = 0; index < Array.getLength(players); index++) {
            Object other = Array.get(players, index);
            if (other == null || other == own) continue;
            int scale = getInt(other, "healthScale", 0);
            int ratio = getInt(other, "healthRatio", -1);
            int percent = scale > 0 && ratio >= 0 ? ratio * 100 / scale : -1;
            String name;
            try {
                name = ReflectUtil.cleanText(ReflectUtil.readField(other, "lLE"));
            } catch (Exception missing) {
                name = ReflectUtil.cleanText(get(other, "name"));
            }
            s.competitors.add(new Competitors.Competitor(-1, index, name, getInt(other, "combatLevel", -1),
                    percent, localTile(other, s.baseX, s.baseY), 1, other, other,
                    getInt(other, "interacting", -1)));
        }
    }

    void readGround(RaidBot.Snapshot s) {
        Object planes = get(client, "groundItems");
        if (planes == null || Array.getLength(planes) <= s.plane) return;
        Object columns = Array.get(planes, s.plane);
        s.groundItemsVisible = true;
        for (int x = 0; columns != null && x < Array.getLength(columns); x++) {
            Object column = Array.get(columns, x);
            for (int y = 0; column != null && y < Array.getLength(column); y++) {
                Object pile = Array.get(column, y);
                if (!(pile instanceof Iterable<?>)) continue;
                for (Object item : (Iterable<?>) pile) {
                    int id = getInt(item, "id", -1);
                    if (id < 0) continue;
                    Point tile = new Point(s.baseX + x, s.baseY + y);
                    String name = itemName(id);
                    s.groundItems.add(new BarrowsConfig.LootEntry(item, id, getInt(item, "quantity", 1),
                            priceOf(id), tile, name, false, false));
                    String key = id + "@" + tile.x + "," + tile.y;
                    if (lootTracker.firstSeen.putIfAbsent(key, s.now) == null) {
                        lastLootAt = s.now;
                    }
                }
            }
        }
    }

    void readProjectiles(RaidBot.Snapshot s) {
        Object projectiles = get(client, "projectiles");
        if (!(projectiles instanceof Iterable<?>)) return;
        for (Object projectile : (Iterable<?>) projectiles) {
            int target = getInt(projectile, "interacting", 0);
            s.projectiles.add(new RaidBot.Projectile(projectile, getInt(projectile, "id", -1),
                    s.baseX + (getInt(projectile, "x", 0) >> 7), s.baseY + (getInt(projectile, "y", 0) >> 7),
                    getInt(projectile, "endCycle", 0), target, target < 0));
        }
    }

    void readChat(RaidBot.Snapshot s) {
        Object lines = get(client, "chatLines");
        if (lines == null) return;
        for (int index = 0; index < Array.getLength(lines); index++) {
            Object line = Array.get(lines, index);
            if (line != null && !ReflectUtil.cleanText(line).isEmpty()) {
                s.chatLines.add(new RaidBot.ChatLine(line, String.valueOf(line)));
            }
        }
    }

    void readMenu(RaidBot.Snapshot s) {
        for (ClickInfo row : rows()) {
            s.menuOptions.add(row.optionText);
        }
    }

    void readPrayers(RaidBot.Snapshot s) {
        try {
            PrayerUtil.addPrayerFlags(classLoader, s);
        } catch (Exception missing) {
            // Without the prayer enum no prayer counts as active.
        }
    }

    // ── widgets ────────────────────────────────────────────────────

    Object widgetAt(int id) {
        try {
            Object cache = ReflectUtil.readField(itemSource, "BCd");
            return cache != null && id >= 0 && id < Array.getLength(cache) ? Array.get(cache, id) : null;
        } catch (Exception missing) {
            return null;
        }
    }

    String textOf(Object widget) {
        try {
            return ReflectUtil.cleanText(ReflectUtil.readField(widget, "TuVaP"));
        } catch (Exception missing) {
            return "";
        }
    }

    boolean widgetVisible(int id) {
        Object widget = widgetAt(id);
        try {
            return widget != null && !Boolean.TRUE.equals(ReflectUtil.readField(widget, "eLjYy"))
                    && (getInt(client, "openInterface", -1) == id || id == INVENTORY_ID || id == EQUIPMENT_ID
                            || childIdsOf(getInt(client, "openInterface", -1)).contains(id));
        } catch (Exception missing) {
            return false;
        }
    }

    List<Integer> childIdsOf(int id) {
        List<Integer> ids = new ArrayList<>();
        collectChildren(id, ids, new HashSet<>());
        return ids;
    }

    void collectChildren(int id, List<Integer> ids, Set<Integer> seen) {
        Object children = get(widgetAt(id), "children");
        if (!(children instanceof int[]) || !seen.add(id)) return;
        for (int child : (int[]) children) {
            ids.add(child);
            collectChildren(child, ids, seen);
        }
    }

    /** Items shown in an item container widget (ids are stored plus one). */
    List<RaidBot.InventoryItem> items(int id) {
        Object widget = widgetAt(id);
        Object ids = get(widget, "itemIds");
        Object counts = get(widget, "itemQuantities");
        if (!(ids instanceof int[]) || !(counts instanceof int[])) return Collections.emptyList();
        Object actions = get(widget, "actions");
        String[] options = actions instanceof String[] ? (String[]) actions : new String[0];
        List<RaidBot.InventoryItem> result = new ArrayList<>();
        int[] itemIds = (int[]) ids;
        int[] quantities = (int[]) counts;
        for (int slot = 0; slot < itemIds.length; slot++) {
            int itemId = itemIds[slot] - 1;
            if (itemId < 0) continue;
            String[] itemActions = id == INVENTORY_ID ? inventoryActions(itemId) : options;
            RaidBot.InventoryItem item = new RaidBot.InventoryItem(itemId, slot,
                    slot < quantities.length ? quantities[slot] : 1, slot, itemName(itemId), itemActions);
            item.containerId = id;
            result.add(item);
        }
        return result;
    }

    String[] inventoryActions(int itemId) {
        try {
            Object definition = ReflectUtil.method(client.getClass(), "BiP", int.class).invoke(client, itemId);
            Object actions = get(definition, "inventoryActions");
            return actions instanceof String[] ? (String[]) actions : new String[0];
        } catch (Exception missing) {
            return new String[0];
        }
    }

    String itemName(int itemId) {
        try {
            Object definition = ReflectUtil.method(client.getClass(), "BiP", int.class).invoke(client, itemId);
            return definition == null ? "" : ReflectUtil.cleanText(ReflectUtil.callAnnotated(definition, "name"));
        } catch (Exception missing) {
            return "";
        }
    }

    int priceOf(int itemId) {
        for (ItemPrices.ItemPrice price : groundLoot) {
            if (price.id == itemId) return price.price;
        }
        return 0;
    }

    /** Widget ids below a tab's interface (the spellbook for the magic tab). */
    List<Integer> slotsFor(int tabInterface) {
        return tabInterface < 0 ? Collections.emptyList() : childIdsOf(tabInterface);
    }

    Object spellDef(int slot) {
        return widgetAt(slot);
    }

    String spellText(Object definition) {
        return definition == null ? "" : textOf(definition);
    }

    Rectangle getWidgetBounds(int id) {
        Object widget = widgetAt(id);
        if (widget == null) return null;
        Object bounds = get(widget, "bounds");
        return bounds instanceof Rectangle ? (Rectangle) bounds : null;
    }

    /** Bounds of sourceId when drawn under the rendered root; null when not below it. */
    Rectangle findBounds(int root, int sourceId, int index, int childIndex, Set<Integer> seen) {
        if (!seen.add(root)) return null;
        if (root == sourceId) return getWidgetBounds(sourceId);
        for (int child : childIdsOf(root)) {
            if (child == sourceId) return getWidgetBounds(sourceId);
        }
        return null;
    }

    /** A tile's centre on the canvas with a small offset (the click overlay's spot). */
    Point toCanvasPoint(Point tile, int offsetX, int offsetY, int id) {
        RaidBot.Snapshot s = snapshot;
        Component canvas = display.canvas();
        if (tile == null || s == null || s.tile == null || canvas == null) return new Point(offsetX, offsetY);
        int x = canvas.getWidth() / 2 + (tile.x - s.tile.x) * 16 + offsetX;
        int y = canvas.getHeight() / 2 - (tile.y - s.tile.y) * 16 + offsetY;
        return new Point(x, y);
    }

    boolean isPromptOpen() {
        return !ReflectUtil.cleanText(get(client, "inputPrompt")).isEmpty();
    }

    boolean sceneBlocked() {
        int open = getInt(client, "openInterface", -1);
        return open >= 0 && open != INVENTORY_ID;
    }

    boolean vipLootReady() {
        return vipLooter && looterMode && !configuring;
    }

    // ── menu ───────────────────────────────────────────────────────

    int menuCount() {
        return getInt(client, "menuOptionCount", 0);
    }

    void setMenuCount(int count) throws Exception {
        annotatedMethod(client.getClass(), "setMenuOptionCount", 1).invoke(client, count);
    }

    List<ClickInfo> rows() {
        int count = menuCount();
        String[] options = (String[]) get(client, "menuOptions");
        String[] targets = (String[]) get(client, "menuTargets");
        int[] opcodes = (int[]) get(client, "menuOpcodes");
        int[] identifiers = (int[]) get(client, "menuIdentifiers");
        int[] widgets = (int[]) get(client, "menuArguments2");
        List<ClickInfo> rows = new ArrayList<>();
        if (options == null || opcodes == null) return rows;
        for (int row = 0; row < count && row < options.length; row++) {
            int identifier = identifiers == null ? -1 : identifiers[row];
            rows.add(new ClickInfo(row, opcodes[row], options[row], targets == null ? "" : targets[row],
                    isItemOpcode(opcodes[row] % 2000) ? identifier : -1, widgets == null ? -1 : widgets[row]));
        }
        return rows;
    }

    static boolean isItemOpcode(int opcode) {
        if (opcode == OP_TAKE || opcode == OP_USE || opcode == OP_USE_ON_ITEM) return true;
        for (int value : INVENTORY_OPS) if (value == opcode) return true;
        for (int value : INTERFACE_ITEM_OPS) if (value == opcode) return true;
        return false;
    }

    /** Clicks the shown widget whose action or text matches the option. */
    boolean clickOption(RaidBot.Snapshot s, String option) throws Exception {
        for (RaidBot.WidgetOption widget : s.widgets) {
            if (widget.actions.stream().anyMatch(action -> optionMatches(action, option))
                    || optionMatches(widget.text, option)) {
                return sendMenu(option, "", OP_BUTTON, -1, widget.group, widget.child);
            }
        }
        return false;
    }

    /** Runs one menu action through the client and records it. */
    boolean sendMenu(String option, String target, int opcode, int identifier, int argument1, int argument2)
            throws Exception {
        if (verifyingLogout) return false;
        menuAction.invoke(client, argument1, argument2, opcode, identifier, option, target);
        sentClicks.add(new SentClick(sentClicks.size(), opcode, identifier, argument2,
                (ReflectUtil.cleanText(option) + " " + ReflectUtil.cleanText(target)).trim()));
        if (sentClicks.size() > 512) sentClicks.subList(0, 256).clear();
        return true;
    }

    /** Runs the first menu row at or after mark that the predicate accepts. */
    boolean waitFor(int mark, Predicate<SentClick> accepted) throws Exception {
        int count = menuCount();
        String[] options = (String[]) get(client, "menuOptions");
        String[] targets = (String[]) get(client, "menuTargets");
        int[] opcodes = (int[]) get(client, "menuOpcodes");
        int[] identifiers = (int[]) get(client, "menuIdentifiers");
        int[] first = (int[]) get(client, "menuArguments1");
        int[] second = (int[]) get(client, "menuArguments2");
        if (options == null || opcodes == null || identifiers == null || first == null || second == null) return false;
        for (int row = Math.max(0, mark); row < count; row++) {
            SentClick candidate = new SentClick(row, opcodes[row], identifiers[row], second[row],
                    (ReflectUtil.cleanText(options[row]) + " " + ReflectUtil.cleanText(targets[row])).trim());
            if (accepted.test(candidate)) {
                return sendMenu(options[row], targets[row], opcodes[row], identifiers[row], first[row], second[row]);
            }
        }
        return false;
    }

    /** Inserts the widget's select row, then runs it when the predicate accepts it. */
    boolean waitFor(int widget, int slot, Predicate<SentClick> accepted) throws Exception {
        Object definition = widgetAt(widget);
        if (definition == null) return false;
        String option;
        try {
            option = ReflectUtil.cleanText(ReflectUtil.readField(definition, "qdXcfGFX"));
        } catch (Exception missing) {
            option = textOf(definition);
        }
        try (ActionScope scope = new ActionScope()) {
            menuInvoker.invoke(client, option, "", OP_SELECT_SPELL, -1, slot, widget, -1, false);
            return waitFor(scope.actionMark, accepted);
        }
    }

    /** Clicks the widget's first row that the matcher accepts (inserting a button row if none). */
    boolean clickMatching(int widgetId, int slot, Predicate<ClickInfo> matcher) throws Exception {
        Object widget = widgetAt(widgetId);
        if (widget == null) return false;
        Object actions = get(widget, "actions");
        List<String> options = new ArrayList<>();
        if (actions instanceof String[]) {
            for (String action : (String[]) actions) if (action != null) options.add(action);
        }
        if (options.isEmpty()) {
            try {
                options.add(String.valueOf(ReflectUtil.readField(widget, "LKLeepc")));
            } catch (Exception missing) {
                options.add(textOf(widget));
            }
        }
        for (String option : options) {
            ClickInfo row = new ClickInfo(-1, OP_BUTTON, option, "", -1, widgetId);
            if (matcher.test(row)) {
                return sendMenu(option, "", OP_BUTTON, -1, slot, widgetId);
            }
        }
        return false;
    }

    // ── actions ────────────────────────────────────────────────────

    @Override
    public boolean perform(RaidBot.Action action) throws Exception {
        checkGameThread();
        RaidBot.Snapshot s = snapshot;
        if (s == null || !s.logged || verifyingLogout) return false;
        long generation = generationSource.getAsLong();
        if (generation >= 0 && action.serial != generation) {
            // The action belongs to a stopped or restarted run.
            return false;
        }
        Object arg = action.arg;
        switch (action.type) {
            case COMMAND:
                return typeText("::" + (arg == null ? action.target : arg));
            case NPC: {
                RaidBot.NpcActor npc = (RaidBot.NpcActor) arg;
                int option = actionIndex(get(get(npc.npcRef, "definition"), "actions"), action.target, 1);
                return sendMenu(action.target, npc.name, NPC_OPS[option], npc.index, 0, 0);
            }
            case OBJECT: {
                RaidBot.SceneObject object = (RaidBot.SceneObject) arg;
                int option = Math.max(0, Math.min(4, indexOf(object.actions, action.target)));
                return sendMenu(action.target, object.name, OBJECT_OPS[option], (int) object.key,
                        object.x - s.baseX, object.y - s.baseY);
            }
            case WIDGET: {
                RaidBot.WidgetOption widget = (RaidBot.WidgetOption) arg;
                return sendMenu(action.target, "", OP_BUTTON, -1, widget.group, widget.child);
            }
            case ITEM:
                return itemAction(action.target, (RaidBot.InventoryItem) arg);
            case PRAYER:
                return PrayerUtil.tryActivatePrayer(this, String.valueOf(arg == null ? action.target : arg));
            case WALK: {
                Point tile = (Point) arg;
                return sendMenu("Walk here", "", OP_WALK, 0, tile.x - s.baseX, tile.y - s.baseY);
            }
            case RUN:
                return clickOption(s, action.target) || sendMenu(action.target, "", OP_BUTTON, -1, -1, RUN_ORB_ID);
            case WATER: {
                // Select the spell, then cast it on the NPC or the object.
                if (!sendMenu("Cast", action.target, OP_SELECT_SPELL, -1, -1, WATER_STRIKE_ID)) return false;
                if (arg instanceof RaidBot.NpcActor) {
                    RaidBot.NpcActor npc = (RaidBot.NpcActor) arg;
                    return sendMenu("Cast", action.target + " -> " + npc.name, OP_SPELL_ON_NPC, npc.index, 0, 0);
                }
                RaidBot.SceneObject object = (RaidBot.SceneObject) arg;
                return sendMenu("Cast", action.target + " -> " + object.name, OP_SPELL_ON_OBJECT, (int) object.key,
                        object.x - s.baseX, object.y - s.baseY);
            }
            case CLOSE:
                return sendMenu("Close", "", OP_CLOSE, -1, -1, getInt(client, "openInterface", -1));
            case GROUND: {
                BarrowsConfig.LootEntry item = (BarrowsConfig.LootEntry) arg;
                return sendMenu("Take", item.itemName, OP_TAKE, item.itemId,
                        item.tile.x - s.baseX, item.tile.y - s.baseY);
            }
            case LEVEL:
                return clickOption(s, action.target);
            case NUMBER:
                return typeText(String.valueOf(arg));
            case BANK_ALL:
                return clickOption(s, action.target);
            case CLAN:
                if (!sendMenu(action.target, "", OP_BUTTON, -1, -1, ClanChatStep.CLAN_JOIN_WIDGET)) return false;
                return "Leave".equalsIgnoreCase(action.target) || typeText(String.valueOf(arg));
            case MENU:
                for (ClickInfo row : rows()) {
                    if (optionMatches(row.option, action.target)) {
                        return waitFor(row.index, click -> click.slot == row.index);
                    }
                }
                return false;
            case CHARGE: {
                RaidBot.InventoryItem[] pair = (RaidBot.InventoryItem[]) arg;
                if (!sendMenu("Use", pair[0].name, OP_USE, pair[0].itemId, pair[0].slot, INVENTORY_ID)) return false;
                return sendMenu("Use", pair[0].name + " -> " + pair[1].name, OP_USE_ON_ITEM, pair[1].itemId,
                        pair[1].slot, INVENTORY_ID);
            }
            case KIT:
                return KitLoader.tryKitMenuAction(this, action.target, String.valueOf(arg));
            default:
                return false;
        }
    }

    /** The run toggle button and the standard spellbook's Water Strike. */
    static final int RUN_ORB_ID = 152;
    static final int WATER_STRIKE_ID = 1154;

    boolean itemAction(String option, RaidBot.InventoryItem item) throws Exception {
        if (item == null) return false;
        int container = item.containerId < 0 ? INVENTORY_ID : item.containerId;
        // The item keeps its actions as a set, so the option's position comes from the source list.
        Object actions = container == INVENTORY_ID ? inventoryActions(item.itemId) : get(widgetAt(container), "actions");
        int index = actionIndex(actions, option, -1);
        int opcode;
        if (container == INVENTORY_ID) {
            opcode = optionMatches(option, "Use") ? OP_USE
                    : optionMatches(option, "Drop") ? INVENTORY_OPS[4]
                    : INVENTORY_OPS[Math.max(0, Math.min(4, index < 0 ? 1 : index))];
        } else {
            opcode = INTERFACE_ITEM_OPS[Math.max(0, Math.min(4, index < 0 ? 0 : index))];
        }
        return sendMenu(option, item.name, opcode, item.itemId, item.slot, container);
    }

    static int indexOf(List<String> actions, String wanted) {
        for (int index = 0; index < actions.size(); index++) {
            if (optionMatches(actions.get(index), wanted)) return index;
        }
        return -1;
    }

    static int actionIndex(Object actions, String wanted, int fallback) {
        if (actions instanceof String[]) {
            String[] values = (String[]) actions;
            for (int index = 0; index < values.length && index < 5; index++) {
                if (optionMatches(values[index], wanted)) return index;
            }
        }
        return fallback;
    }

    /** Types text into the focused chat or amount prompt, one key per tick, then Enter. */
    boolean typeText(String text) {
        Component canvas = display.canvas();
        if (canvas == null || text == null || inputSequence.isActive()) return false;
        for (char character : text.toCharArray()) {
            inputSequence.steps.add(() -> key(canvas, KeyEvent.VK_UNDEFINED, character));
        }
        inputSequence.steps.add(() -> key(canvas, KeyEvent.VK_ENTER, '\n'));
        inputSequence.advance(System.currentTimeMillis());
        return true;
    }

    static void key(Component canvas, int code, char character) {
        Runnable send = () -> {
            long when = System.currentTimeMillis();
            for (KeyListener listener : canvas.getKeyListeners()) {
                if (code != KeyEvent.VK_UNDEFINED) {
                    listener.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, when, 0, code, character));
                }
                listener.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, character));
                if (code != KeyEvent.VK_UNDEFINED) {
                    listener.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, when, 0, code, character));
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) send.run();
        else SwingUtilities.invokeLater(send);
    }

    @Override
    public void cancelInput() throws Exception {
        walkTask.cancel();
        interactTask.cancel();
        itemTask.cancel();
        dialogTask.cancel();
        inputSequence.cancel();
        if (Boolean.TRUE.equals(get(client, "isMenuOpen"))) {
            sendMenu("Cancel", "", OP_CANCEL, 0, 0, 0);
        }
    }

    @Override
    public boolean cancelLevelPrompt(long now) throws Exception {
        RaidBot.Snapshot s = snapshot;
        if (s == null || !s.levelPromptOpen) return false;
        inputSequence.cancel();
        Component canvas = display.canvas();
        if (canvas == null) return false;
        key(canvas, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
        return true;
    }

    @Override
    public boolean logoutForVerification() throws Exception {
        cancelInput();
        verifyingLogout = true;
        try {
            annotatedMethod(client.getClass(), "logout", 0).invoke(client);
            return true;
        } catch (NoSuchMethodException missing) {
            return false;
        }
    }

    /** False while an anti-bot check is on screen or a verification logout was requested. */
    boolean checkVerification(long now) throws Exception {
        RaidBot.Snapshot s = snapshot(now);
        if (BotCheckDetector.hasBotCheck(s)) {
            botCheckActive = true;
            botCheckPrompt = s;
            return false;
        }
        if (verifyingLogout && !s.logged) {
            // The user logs in again by hand; only a fresh Play clears the handoff.
            verifyingLogout = false;
            botCheckActive = false;
            botCheckPrompt = null;
            return false;
        }
        return !verifyingLogout;
    }

    @Override
    public boolean say(String message, long generation) throws Exception {
        if (generation != generationSource.getAsLong()) return false;
        return typeText(message);
    }

    @Override
    public boolean freeKnife(int itemId, long tick) throws Exception {
        if (tick != generationSource.getAsLong()) return false;
        // The spawn server's item command gives a stack of the knives.
        return typeText("::item " + itemId + " 100");
    }

    @Override
    public boolean attackRival(Competitors.Competitor rival, long tick) throws Exception {
        if (tick != generationSource.getAsLong() || rival == null || rival.actor == null) return false;
        RaidBot.Snapshot s = snapshot;
        if (s == null) return false;
        try (ActionScope scope = new ActionScope()) {
            Class<?> sender = Class.forName(GAME + "leio", false, classLoader);
            ReflectUtil.method(sender, "LKLeepc", int.class, int.class, rival.actor.getClass(), int.class)
                    .invoke(null, rival.position.x - s.baseX, rival.index, rival.actor, rival.position.y - s.baseY);
            return waitFor(scope.actionMark, click -> click.targetIndex == rival.index
                    && click.text.toLowerCase(Locale.ROOT).startsWith("attack "));
        }
    }
}
