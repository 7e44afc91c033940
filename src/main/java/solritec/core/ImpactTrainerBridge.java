package solritec.core;

import java.awt.Canvas;
import java.awt.Point;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import solritec.core.CombatTrainer.TrainerActions;

final class ImpactTrainerBridge implements TrainerActions {
    final Object target;
    final Class<?> itemClass, nameClass, positionClass, npcClass;
    final Field entityArray, loginNameField;
    final Field optionsArray, menuCount, menuActions, menuIdentifiers;
    final Method entityActionMethod, menuOptionMethod, entityNameMethod;
    final Method nameTextMethod;
    final Thread gameThread;
    final FairyTreeTeleporter gameState;
    final ChatParser parser = new ChatParser();
    Set<String> pendingNames;
    boolean verifyingLogout;
    final GameBridge actions;
    final Random random = new Random();

    ImpactTrainerBridge(Object target) throws Exception {
        this.target = target;
        this.gameThread = Thread.currentThread();
        ClassLoader loader = target.getClass().getClassLoader();
        itemClass = ClientCompat.loadMappedClass("a.AV", false, loader);
        nameClass = ClientCompat.loadMappedClass("a.Mu", false, loader);
        positionClass = ClientCompat.loadMappedClass("a.rM", false, loader);
        npcClass = ClientCompat.loadMappedClass("a.rH", false, loader);
        entityArray = findField(target.getClass(), "M", Array.newInstance(itemClass, 0).getClass());
        loginNameField = findField(target.getClass(), "M", nameClass);
        optionsArray = findField(target.getClass(), "M", String[].class);
        menuCount = findField(target.getClass(), "p", int.class);
        menuActions = findField(target.getClass(), "Y", int[].class);
        menuIdentifiers = findField(target.getClass(), "r", int[].class);
        entityActionMethod = findMethod(target.getClass(), "M", void.class,
                npcClass, itemClass, int.class, int.class, int.class);
        menuOptionMethod = findMethod(target.getClass(), "P", void.class, int.class);
        entityNameMethod = findMethod(itemClass, "M", String.class);
        nameTextMethod = findMethod(nameClass, "M", String.class);
        gameState = new FairyTreeTeleporter(this);
        actions = new GameBridge(this);
    }

    /** Returns the logged-in player name, or empty when it is unavailable. */
    String loggedInName() {
        try {
            Object name = loginNameField.get(target);
            return name == null ? "" : String.valueOf(nameTextMethod.invoke(name));
        } catch (ReflectiveOperationException ignored) { return ""; }
    }

    static Field findField(Class<?> owner, String name, Class<?> type)
            throws Exception {
        String targetName = ClientCompat.mapMemberName(owner, name);
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(targetName)
                        && field.getType() == type) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new NoSuchFieldException(owner + "." + targetName + ":" + type);
    }

    static Method findMethod(Class<?> owner, String name, Class<?> returns,
            Class<?>... params) throws Exception {
        String targetName = ClientCompat.mapMemberName(owner, name);
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(targetName) && m.getReturnType() == returns
                        && Arrays.equals(params, m.getParameterTypes())) {
                    m.setAccessible(true); return m;
                }
            }
        }
        throw new NoSuchMethodException(owner + "." + targetName);
    }
    void checkGameThread() {
        if (Thread.currentThread() != gameThread) {
            throw new IllegalStateException("Impact input outside its game thread");
        }
    }

    Point readPosition(Object position) throws Exception {
        return new Point(findField(positionClass, "B", int.class).getInt(position) >> 7,
                findField(positionClass, "m", int.class).getInt(position) >> 7);
    }

    @Override
    public RockCrabTask.Snapshot snapshot() throws Exception {
        checkGameThread();
        RockCrabTask.Snapshot s = new RockCrabTask.Snapshot();
        Object name = this.loginNameField.get(null);
        s.logged = name != null; if (!s.logged) return s;
        s.ended = this.hasFlaggedEntry();
        s.position = this.readPosition(name);
        Object[] entities = (Object[]) entityArray.get(target);
        int local = findField(positionClass, "E", int.class).getInt(name);
        s.inCombat = local >= 0 && (local >= 32768 || entities != null
                && local < entities.length && entities[local] != null);
        for (ChatParser.ChatMessage msg : parser.parse((int[])
                findField(target.getClass(), "A", int[].class).get(target),
                (String[]) findField(target.getClass(), "O", String[].class).get(target),
                (String[]) findField(target.getClass(), "Y", String[].class).get(target))) {
            if (msg.isGameMessage() && ReflectUtil.cleanLowerText(msg.text)
                    .matches("oh dear[,!]? you are dead[!.]?")) s.dead = true;
        }
        if (entities != null) for (int i = 0; i < entities.length; i++) {
            Object entity = entities[i];
            if (entity == null) continue;
            Point tile = this.readPosition(entity);
            if (tile.distance(s.position) > 20) continue;
            s.npcs.add(new RockCrabTask.Npc(entity, i,
                    (String) entityNameMethod.invoke(entity), tile));
        }
        s.busy = this.gameState.open();
        if (!s.inCombat && s.npcs.stream().noneMatch(n ->
                n.name.equalsIgnoreCase("Rock crab")
                        || n.name.equalsIgnoreCase("Rock crabs"))) {
            s.crabsPassive = this.gameState.findFairyTree(s.position);
        }
        this.actions.fillState(s);
        return s;
    }

    boolean hasFlaggedEntry() throws Exception {
        for (int wid : this.gameState.openWidgetIds()) {
            if (BotCheckDetector.isBotCheckMessage(
                    this.gameState.widgetText(this.gameState.widgetAt(wid)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean logoutForVerification() throws Exception {
        checkGameThread();
        if (verifyingLogout || !hasFlaggedEntry()) return false;
        this.verifyingLogout = true;
        int button = findLogoutCandidate(); if (button < 0) return false;
        Object widget = this.gameState.widgetAt(button);
        String action = FairyTreeTeleporter.cleanText(
                this.gameState.getField(widget, "M", String.class));
        return this.gameState.selectOption(button, action.isEmpty()
                ? FairyTreeTeleporter.cleanText(this.gameState.getField(widget, "h", String.class))
                : action);
    }

    int findLogoutCandidate() throws Exception {
        Object[] widgets = (Object[]) this.gameState.widgetsField.get(null);
        if (widgets == null) return -1;
        for (int i = 0; i < Math.min(100000, widgets.length); i++) {
            Object widget = widgets[i]; if (widget == null) continue;
            String action = FairyTreeTeleporter.cleanText(this.gameState.getField(widget, "M", String.class));
            String text = FairyTreeTeleporter.cleanText(this.gameState.getField(widget, "h", String.class));
            if ((Short) this.gameState.getField(widget, "M", short.class) <= 0) continue;
            if (BotCheckDetector.isLogoutText(action) || BotCheckDetector.isLogoutText(text)) return i;
        }
        return -1;
    }

    /** Clears the verification flag once the player is logged in without a flagged entry. */
    boolean clearVerificationIfLoggedIn() throws Exception {
        if (!verifyingLogout) return true;
        RockCrabTask.Snapshot s = this.snapshot();
        if (!s.logged || s.ended) return false;
        this.verifyingLogout = false; return true;
    }
    @Override
    public boolean returnToCrabs() throws Exception {
        return this.gameState.returnToCrabs();
    }
    @Override
    public boolean consume(RockCrabTask.InventoryItem item, String wantedAction) throws Exception {
        return this.actions.consume(item, wantedAction);
    }

    @Override
    public boolean take(RockCrabTask.GroundItem item) throws Exception {
        return this.actions.take(item);
    }
    static Method findWalkMethod(Class<?> owner) throws Exception {
        return findMethod(owner, "M", boolean.class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class,
                int.class, int.class, boolean.class, int.class);
    }

    @Override public boolean walk(Point tile) throws Exception {
        checkGameThread();
        Object name = loginNameField.get(null);
        if (name == null || tile == null || tile.x < 1 || tile.y < 1
                || tile.x > 102 || tile.y > 102 || gameState.open()) return false;
        Point position = readPosition(name);
        Method method = findWalkMethod(target.getClass());
        boolean walked = (Boolean) method.invoke(target, 0, 0, 0, 0, position.y,
                0, 0, tile.y, position.x, false, tile.x);
        if (walked) drawTileMarker(tile, "Walk");
        return walked;
    }

    @Override public boolean attack(RockCrabTask.Npc npc) throws Exception {
        return attackConfigured(npc, "Rock crab");
    }
    @Override public boolean attackConfigured(RockCrabTask.Npc npc, String exact) throws Exception {
        checkGameThread();
        Object[] entities = (Object[]) entityArray.get(target);
        if (entities == null || npc.combatLevel < 0 || npc.combatLevel >= entities.length
                || entities[npc.combatLevel] != npc.key
                || !ReflectUtil.cleanText(entityNameMethod.invoke(npc.key)).equalsIgnoreCase(exact)) return false;
        Object npcEntity = findField(itemClass, "M", npcClass).get(npc.key);
        if (npcEntity == null) return false;
        int original = menuCount.getInt(target);
        String[] options = (String[]) optionsArray.get(target);
        int[] actions = (int[]) menuActions.get(target);
        int[] ids = (int[]) menuIdentifiers.get(target);
        if (original < 0 || original >= options.length - 8) return false;
        try {
            entityActionMethod.invoke(target, npcEntity, npc.key, npc.combatLevel,
                    npc.tile.x, npc.tile.y);
            int end = Math.min(menuCount.getInt(target), Math.min(options.length,
                    Math.min(actions.length, ids.length)));
            for (int i = original; i < end; i++) {
                String option = ReflectUtil.cleanLowerText(options[i]);
                int filteredType = actions[i] % 2000;
                if (ids[i] == npc.combatLevel && option.matches("attack "
                        + Pattern.quote(exact.toLowerCase(Locale.ROOT)) + "(?: \\(.*|$)")
                        && Arrays.binarySearch(new int[] {20, 225, 412, 478, 965}, filteredType) >= 0) {
                    menuOptionMethod.invoke(target, i);
                    drawTileMarker(npc.tile, "Attack"); return true;
                }
            }
            return false;
        } finally { menuCount.setInt(target, original); }
    }

    @Override public boolean travel(String from, String to) throws Exception {
        return gameState.teleportTo(from, to);
    }

    @Override public boolean protect(TrainerConfig.PrayerLevel level) throws Exception {
        return VarpLocator.activateProtectionPrayer(this, level);
    }

    /** Returns the client's game canvas, or null when it does not exist yet. */
    java.awt.Component canvas() throws Exception {
        Class<?> holderClass = ClientCompat.loadMappedClass("a.vo", false,
                target.getClass().getClassLoader());
        Object holder = findField(target.getClass(), "M", holderClass).get(target);
        return holder == null ? null
                : (java.awt.Component) findField(holderClass, "M", Canvas.class).get(holder);
    }

    /**
     * Projects a tile to screen coordinates with the client's own transform,
     * restores the client's fields and shows a labelled marker on the canvas.
     */
    void drawTileMarker(Point tile, String label) {
        try {
            Class<?> clientClass = target.getClass();
            ClassLoader loader = clientClass.getClassLoader();
            ClientCompat compat = ClientCompat.forLoader(loader);
            boolean current = compat.current;
            Field xField = clientClass.getDeclaredField(compat.localXFieldName());
            Field yField = clientClass.getDeclaredField(compat.localYFieldName());
            xField.setAccessible(true); yField.setAccessible(true);
            int localX = xField.getInt(target), localY = yField.getInt(target);
            Point marker;
            try {
                Class<?> frustum = ClientCompat.loadMappedClass("a.MR", false, loader);
                Method project = frustum.getDeclaredMethod(compat.mapName("M"),
                        int.class, int.class, int.class);
                project.setAccessible(true);
                int localTileX = tile.x * 128 + 64;
                int localTileY = tile.y * 128 + 64;
                int y = ((Number) project.invoke(null, gameState.planeField.getInt(target),
                        localTileY, localTileX)).intValue();
                findMethod(clientClass, "Z", void.class, int.class, int.class,
                        int.class, int.class).invoke(target, localTileX, 0, localTileY, y);
                marker = new Point(xField.getInt(target), yField.getInt(target));
            } finally { xField.setInt(target, localX); yField.setInt(target, localY); }
            ClickOverlay.clickAt(canvas(), marker, label);
        } catch (Exception ignored) {}
    }
}
