package solritec.core;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

final class SpawnActions {

    static final class InventoryItem {
        final int itemId, slot; final String name; final boolean flagged; final String[] actions;
        InventoryItem(int itemId, int slot, String name) { this(itemId, slot, name, null, false); }
        InventoryItem(int i, int s, String n, String[] a, boolean f) { itemId = i; slot = s; name = DailyLogic.clean(n); actions = a == null ? null : a.clone(); flagged = f; }
        boolean isEatable() { return !flagged && Planner.isSupplyWarning(name) && (actions == null || Arrays.stream(actions).anyMatch("Eat"::equalsIgnoreCase)); }
    }

    static final class NearbyEntity {
        final Object entity; final int index, id; final String name; final Point location;
        NearbyEntity(Object entity, int index, int id, String name, Point location) {
            this.entity = entity; this.index = index; this.id = id; this.name = DailyLogic.clean(name); this.location = location;
        }
    }

    @FunctionalInterface interface ItemMatcher {
        boolean matches(String option, int currentType, int itemId, int entityIndex, int widgetId) throws Exception;
    }
    @FunctionalInterface interface ClientAction { void invoke(ThievingAgent.AgentContext expectedState) throws Exception; }

    static List<InventoryItem> items(int inventoryWidgetId) throws Exception {
        Object inv = ThievingAgent.getWidget(inventoryWidgetId);
        if (inv == null) throw new ThievingAgent.RunStopException("Inventory/equipment interface is not loaded (" + inventoryWidgetId + ").");
        int[] slots = (int[]) ThievingAgent.getField2(inv, "az");
        if (slots == null) throw new ThievingAgent.RunStopException("Inventory/equipment items are unreadable.");
        Method itemDef = Class.forName("rs.d.k", false, ThievingAgent.clientLoader).getMethod("f", int.class);
        List<InventoryItem> items = new ArrayList<>();
        for (int slot = 0; slot < slots.length; slot++) if (slots[slot] > 0) {
            int itemId = slots[slot] - 1;
            items.add(readItem(itemId, slot, itemDef.invoke(null, itemId)));
        }
        return items;
    }

    static InventoryItem readItem(int itemId, int slot, Object def) throws Exception {
        String[] actions = (String[]) ThievingAgent.getField2(def, "L");
        return new InventoryItem(itemId, slot, String.valueOf(ThievingAgent.getField2(def, "w")),
                actions == null ? new String[0] : actions, ThievingAgent.toInt(ThievingAgent.getField2(def, "p")) >= 0);
    }

    static int currentStat(int stat) throws Exception {
        int[] levels = GameReflection.readLevels(ThievingAgent.client);
        if (levels == null || stat >= levels.length || levels[stat] < 0)
            throw new ThievingAgent.RunStopException("Current stats are unreadable.");
        return levels[stat];
    }

    static List<BarrowsLootTracker.LootEntry> inventoryQuantities() throws Exception {
        ArrayList<BarrowsLootTracker.LootEntry> out = new ArrayList<>();
        GameThreadDispatcher.runOnGameThread(() -> {
            Object inventory = ThievingAgent.getWidget(3214);
            int[] quantities = (int[]) ThievingAgent.getField2(inventory, "ax");
            for (InventoryItem item : items(3214)) {
                if (quantities == null || item.slot >= quantities.length)
                    throw new ThievingAgent.RunStopException("Inventory quantities are unreadable.");
                if (quantities[item.slot] > 0) out.add(new BarrowsLootTracker.LootEntry(item.itemId, item.name, quantities[item.slot]));
            }
        });
        return out;
    }

    static int statValue(int skill) throws Exception { return ((int[]) ThievingAgent.getField2(ThievingAgent.client, "eo"))[skill]; }

    static List<NearbyEntity> findNearbyWithin24(Set<Integer> ids) throws Exception { return findNearby(ids, 24); }
    static List<NearbyEntity> findNearbyUnbounded(Set<Integer> ids) throws Exception { return findNearby(ids, Double.MAX_VALUE); }
    static List<NearbyEntity> findNearbyMatching(Predicate<String> name) throws Exception {
        List<NearbyEntity> out = findNearby(null, 24);
        out.removeIf(entity -> !name.test(entity.name));
        return out;
    }

    private static List<NearbyEntity> findNearby(Set<Integer> ids, double maxDistance) throws Exception {
        Object entities = ThievingAgent.invokeGetter(ThievingAgent.client, "aK"); List<NearbyEntity> out = new ArrayList<>();
        Point playerTile = ThievingAgent.playerTile(); if (entities == null) return out;
        for (int index = 0; index < Array.getLength(entities); index++) {
            Object entity = Array.get(entities, index);
            if (entity == null || !Boolean.TRUE.equals(ThievingAgent.invokeGetter(entity, "l"))) continue;
            int id = ThievingAgent.toInt(ThievingAgent.invokeGetter(entity, "n"));
            if (ids != null && !ids.contains(id)) continue;
            int x = ThievingAgent.toInt(ThievingAgent.getField2(entity, "ac")), y = ThievingAgent.toInt(ThievingAgent.getField2(entity, "ad"));
            if (x < 128 || y < 128 || x >= 13312 || y >= 13312) continue;
            Object tile = ThievingAgent.invokeGetter(entity, "g");
            if (tile == null || ThievingAgent.toInt(ThievingAgent.invokeGetter(tile, "g")) != ThievingAgent.plane()) continue;
            Point location = ThievingAgent.entityTile(entity);
            if (playerTile.distance(location) <= maxDistance) out.add(new NearbyEntity(entity, index,
                    id, String.valueOf(ThievingAgent.invokeGetter(entity, "o")), location));
        }
        out.sort(Comparator.comparingDouble(entity -> playerTile.distance(entity.location))); return out;
    }

    static boolean isStillPresent(NearbyEntity target) throws Exception {
        Object entities = ThievingAgent.invokeGetter(ThievingAgent.client, "aK");
        return entities != null && target.index < Array.getLength(entities) && Array.get(entities, target.index) == target.entity
                && Boolean.TRUE.equals(ThievingAgent.invokeGetter(target.entity, "l"));
    }

    static boolean isSelected(NearbyEntity target) throws Exception {
        Object selected = ThievingAgent.invokeGetter(ThievingAgent.client, "aJ");
        return selected != null && ThievingAgent.toInt(ThievingAgent.getField2(selected, "m")) == target.index;
    }

    static boolean tryAction(long runId, NearbyEntity target, String option) throws Exception {
        return tryActionWithCallback(runId, target, option, () -> {});
    }

    static boolean tryActionWithCallback(long runId, NearbyEntity target, String option, ThievingAgent.AgentContext onLeftClick) throws Exception {
        return tryActionGuarded(runId, target, option, onLeftClick, () -> true);
    }

    static boolean tryActionGuarded(long runId, NearbyEntity target, String option, ThievingAgent.AgentContext onLeftClick,
                                           ThievingAgent.BooleanCheck mayActivate) throws Exception {
        final boolean implingAction = option.equalsIgnoreCase("Catch");
        if (!CampCheck.isAllowedOption(ThievingAgent.mode, target.id, target.name, option)) return false;
        int maxAttempts = ThievingAgent.mode.equals("magearena") ? 2 : 4;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            List<Integer> levels = ThresholdUtil.isBossMode(ThievingAgent.mode)
                    ? ThresholdUtil.SHARED_CACHE.candidatesFor(target.entity, ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "r")))
                    : List.of(35, 55, 75, 95, 115, 135, 155, 175);
            if (ThievingAgent.mode.equals("zulrah"))
                levels = RouteHelper.withJitter(ThievingAgent.random, levels,
                        ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "r")));
            if (implingAction && RoutineMouseTiming.enabled)
                levels = ClickRandomizer.buildCandidateLevels(ThievingAgent.random,
                        ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "r")));
            for (int levelOffset : levels) {
                ThievingAgent.checkRunning(runId); if (!CampCheck.isValidNpc(target) || !mayActivate.get()) return false;
                int tileX = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ac"));
                int tileY = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ad"));
                int aimRange = ThievingAgent.mode.equals("zulrah") ? 32 : 10;
                int aimX = tileX + ThievingAgent.random.nextInt(aimRange * 2 + 1) - aimRange;
                int aimY = tileY + ThievingAgent.random.nextInt(aimRange * 2 + 1) - aimRange;
                Point clickPoint = ThievingAgent.project(aimX, aimY, ThievingAgent.groundHeight(tileX / 128, tileY / 128) - levelOffset);
                if (!ThievingAgent.isInViewport(clickPoint)) continue;
                ThievingAgent.moveMouseHumanly(runId, clickPoint);
                ThievingAgent.pause2(runId, RoutineMouseTiming.enabled ? 70 + ThievingAgent.random.nextInt(101) : 150);
                if (implingAction) { if (CampCheck.tryCatchRightClick(runId, target, clickPoint, onLeftClick, mayActivate)) return true; continue; }
                if (runWhenReadyThen(runId, (o, type, itemId, entityIndex, widget) ->
                        ImplingTypes.isMatchingNpcLine(o, type, itemId, target.index, option, target.name)
                                && CampCheck.isValidNpc(target) && mayActivate.get(), click -> {
                    if (VintageExchange.inExchange && !SharedSafety.isEscapeScope() && !SharedSafety.isRecheckScope())
                        VintageExchange.tradeHelms(click);
                    else if (ThievingAgent.mode.equals("reavers") && (option.equalsIgnoreCase("Attack")
                            || option.equalsIgnoreCase("Collect"))) BloodReaverBot.interactCamp(click);
                    else if (ThievingAgent.mode.equals("implings")
                            && (option.equalsIgnoreCase("Attack") || option.equalsIgnoreCase("Collect")
                            || option.equalsIgnoreCase("Teleport-to-you")))
                        ImplingTask.runWithRouting(click);
                    else if (ThievingAgent.mode.equals("tob") && option.equalsIgnoreCase("Attack"))
                        TheatreRaid.moveToSafeTile(click);
                    else if (ThievingAgent.mode.equals("cerberus") && option.equalsIgnoreCase("Attack"))
                        CerberusDailies.attack(click);
                    else if (ThievingAgent.mode.equals("magearena") && option.equalsIgnoreCase("Attack"))
                        MageArena.attackFromCamp(click);
                    else if (ThievingAgent.mode.equals("undead") && option.equalsIgnoreCase("Attack"))
                        UndeadAgent.clickWithinCamp(click);
                    else if (ThievingAgent.mode.equals("dailycombat") && option.equalsIgnoreCase("Attack"))
                        DailyCombat.attackCamp(click);
                    else if (ThievingAgent.mode.equals("zulrah") && option.equalsIgnoreCase("Attack"))
                        ZulrahTrip.sendInputInLair(click);
                    else click.run();
                    onLeftClick.run();
                })) {
                    if (ThresholdUtil.isBossMode(ThievingAgent.mode))
                        ThresholdUtil.SHARED_CACHE.remember(target.entity, levelOffset);
                    return true;
                }
            }
            if (ThievingAgent.mode.equals("magearena") && option.equalsIgnoreCase("Attack")
                    && NativeMenuBinder.tryNativeAcquire(runId, target, onLeftClick, mayActivate))
                return true;
            int targetX = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ac"));
            int targetY = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ad"));
            if (!CameraController.isAllowedAction(ThievingAgent.mode, option) || !isStillPresent(target)
                    || !mayActivate.get() || !CameraController.frameTarget(runId, target, targetX, targetY, attempt)) break;
        }
        return false;
    }

    /** Returns the last menu row accepted by the matcher, skipping walk and attack rows, or -1. */
    static int findMatchingMenuEntry(int menuOptionCount, String[] options, int[] actionTypes, int[] itemIds,
                                     int[] entityIndices, int[] widgetIds, ItemMatcher matches) throws Exception {
        if (options == null || actionTypes == null || itemIds == null || entityIndices == null || widgetIds == null) return -1;
        int safeMenuOptionCount = Math.min(menuOptionCount, Math.min(options.length, Math.min(actionTypes.length,
                Math.min(itemIds.length, Math.min(entityIndices.length, widgetIds.length)))));
        for (int menuIndex = safeMenuOptionCount - 1; menuIndex >= 0; menuIndex--) {
            int currentType = actionTypes[menuIndex] >= 2000 ? actionTypes[menuIndex] - 2000 : actionTypes[menuIndex];
            if (!DailyLogic.isWalkMenu(options[menuIndex], currentType)
                    && !isAttackOnTarget(options[menuIndex], currentType)
                    && matches.matches(options[menuIndex], currentType, itemIds[menuIndex],
                    entityIndices[menuIndex], widgetIds[menuIndex])) {
                return menuIndex;
            }
        }
        return -1;
    }

    static boolean isAttackOnTarget(String option, int currentType) {
        int opcode = currentType >= 2000 ? currentType - 2000 : currentType;
        return DailyLogic.clean(option).toLowerCase(Locale.ROOT).startsWith("attack ") && (opcode == 561 || opcode == 779 || opcode == 27 || opcode == 577 || opcode == 729);
    }

    static boolean runWhenReady(long runId, ItemMatcher matches) throws Exception { return runWhenReadyThen(runId, matches, ThievingAgent.AgentContext::run); }

    static boolean runWhenReadyThen(long runId, ItemMatcher matches, ClientAction onClick) throws Exception {
        final boolean[] clicked = {false};
        GameThreadDispatcher.runOnGameThread(() -> { ThievingAgent.checkRunning(runId); int index = findMatchingMenuEntry(
                ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "eV")),
                (String[]) ThievingAgent.getField2(ThievingAgent.client, "fx"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eI"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eJ"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eF"),
                (int[]) ThievingAgent.getField2(ThievingAgent.client, "eG"), matches); if (index < 0) return;
            Method click = ClientMapper.getIndexedMethod(ThievingAgent.client.getClass());
            Point mouse = new Point(ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "hP")),
                    ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "hQ")));
            SwingUtilities.invokeLater(() -> { if (ThievingAgent.isRunCurrent(runId)) ClickOverlay.moveCursor(ThievingAgent.gameCanvas, mouse, true); });
            onClick.invoke(() -> { ThievingAgent.checkRunning(runId); click.invoke(ThievingAgent.client, index); });
            clicked[0] = true; return;
        });
        return clicked[0];
    }

    static boolean isAllowedGameCommand(String command) {
        return "::home".equals(command) || "::train".equals(command) || "::bankall".equals(command)
                || "::spawn_loadout".equals(command) || "::normalpray".equals(command)
                || "::claimcoffer".equals(command) || "::e".equals(command)
                || Arrays.stream(CerberusRules.CerberusZone.values()).anyMatch(zone -> zone.command.equals(command));
    }

    static void sendGameCommand(long runId, String command) throws Exception {
        if (!isAllowedGameCommand(command)) throw new IllegalArgumentException("Unsupported game command");
        ThievingAgent.waitUntil(runId, () -> ThievingAgent.getField2(ThievingAgent.client, "at") == null,
                2500, "The game command queue is busy.");
        GameThreadDispatcher.runOnGameThread(() -> { ThievingAgent.checkRunning(runId);
            ThievingAgent.setField(ThievingAgent.client, "at", command); });
        ThievingAgent.waitUntil(runId, () -> ThievingAgent.getField2(ThievingAgent.client, "at") == null,
                2500, "SpawnPK did not process the command.");
    }

    static void openDefaultLoadout(long runId) throws Exception { openLoadout(runId, null); }

    static LoadoutResolver.SavedLoadout openLoadout(long runId, String requestedName) throws Exception {
        return spawnLoadout(runId, requestedName, () -> {});
    }

    static LoadoutResolver.SavedLoadout findLoadout(long runId, String requestedName) throws Exception {
        final LoadoutResolver.SavedLoadout[] selected = { null };
        ThievingAgent.runOnClient(() -> { ThievingAgent.checkRunning(runId);
            Object launcher = Class.forName("rs.gui.Launcher", false, ThievingAgent.clientLoader)
                    .getMethod("n").invoke(null);
            Object saver = ThievingAgent.invokeGetter(launcher, "k");
            if (saver == null) throw new ThievingAgent.RunStopException("The saved SpawnPK loadouts are unavailable.");
            selected[0] = LoadoutResolver.findLoadout(ThievingAgent.invokeGetter(saver, "f"), requestedName);
        });
        return selected[0];
    }

    static CombatKitChecker.LoadoutItem loadNativeItem(int itemId) throws Exception {
        Object definition = Class.forName("rs.d.k", false, ThievingAgent.clientLoader)
                .getMethod("f", int.class).invoke(null, itemId);
        return new CombatKitChecker.LoadoutItem(itemId, String.valueOf(ThievingAgent.getField2(definition, "w")),
                (String[]) ThievingAgent.getField2(definition, "L"));
    }

    static LoadoutResolver.SavedLoadout spawnLoadout(long runId, String requestedName,
                                                            ThievingAgent.AgentContext onClick) throws Exception {
        return spawnLoadoutOrSelect(runId, requestedName, onClick, true);
    }

    /** Without spawn, the native Spawn Loadout listener is fired on the game thread instead of clicking the button. */
    static LoadoutResolver.SavedLoadout spawnLoadoutOrSelect(long runId, String requestedName,
                                                                    ThievingAgent.AgentContext onClick,
                                                                    boolean spawn) throws Exception {
        ThievingAgent.waitUntil(runId, () -> isQueueEmpty(), 5000, "A previous loadout or game command is still queued.");
        final LoadoutResolver.SavedLoadout[] selected = { null };
        final Object[] gui = { null };
        final JButton[] button = { null };
        ThievingAgent.runOnClient(() -> { ThievingAgent.checkRunning(runId); Object launcher = Class
                .forName("rs.gui.Launcher", false, ThievingAgent.clientLoader)
                .getMethod("n").invoke(null);
            Object loadoutGui = ThievingAgent.invokeGetter(launcher, "k");
            if (loadoutGui == null) throw new ThievingAgent.RunStopException("Open the loadout tab and select your saved loadout.");
            if (requestedName != null) selected[0] = LoadoutResolver.selectLoadout(loadoutGui, requestedName);
            if (ThievingAgent.invokeGetter(ThievingAgent.invokeGetter(loadoutGui, "f"), "c") == null)
                throw new ThievingAgent.RunStopException("Select your saved loadout in SpawnPK first.");
            Object spawnButton = Class.forName("rs.gui.b.a.B", false, ThievingAgent.clientLoader)
                    .getMethod("a", loadoutGui.getClass()).invoke(null, loadoutGui);
            if (!(spawnButton instanceof JButton) || !((JButton) spawnButton).getText().equals("Spawn Loadout"))
                throw new ThievingAgent.RunStopException("The Spawn Loadout button was not recognized.");
            gui[0] = loadoutGui; button[0] = (JButton) spawnButton; if (spawn) { ThievingAgent.checkRunning(runId);
                button[0].doClick(0); onClick.run(); } });
        if (!spawn) GameThreadDispatcher.runOnGameThread(() -> {
            ThievingAgent.checkRunning(runId);
            if (selected[0] != null && ThievingAgent.invokeGetter(ThievingAgent.invokeGetter(gui[0], "f"),
                    "c") != selected[0].entry)
                throw new ThievingAgent.RunStopException("The selected saved loadout changed before spawning.");
            clickNativeSpawnButton(ThievingAgent.client, button[0], onClick);
        });
        ThievingAgent.waitUntil(runId, () -> isQueueEmpty(), 5000, "SpawnPK did not process the saved loadout commands.");
        return selected[0];
    }

    /** Fires the native Spawn Loadout listener directly and clears a queued pet-loadout command. */
    static void clickNativeSpawnButton(Object client, JButton button, ThievingAgent.AgentContext onClick) throws Exception {
        ActionListener[] listeners = button.getActionListeners();
        if (listeners.length != 1 || !listeners[0].getClass().getName().equals("rs.gui.b.a.C"))
            throw new ThievingAgent.RunStopException("The native Spawn Loadout action was not recognized; no kit was spawned.");
        listeners[0].actionPerformed(new ActionEvent(button, ActionEvent.ACTION_FIRST, button.getText()));
        Object pendingNativeCommand = ThievingAgent.getField2(client, "aq");
        if (pendingNativeCommand != null) {
            String value = String.valueOf(pendingNativeCommand);
            if (!value.startsWith("::pet_loadout "))
                throw new ThievingAgent.RunStopException("The native pet-loadout queue was not recognized.");
            ThievingAgent.setField(client, "aq", null);
        }
        onClick.run();
    }

    private static boolean isQueueEmpty() throws Exception {
        for (String field : new String[] { "an", "ao", "ap", "aq", "ar", "as", "at" })
            if (ThievingAgent.getField2(ThievingAgent.client, field) != null) return false;
        return true;
    }

    static void useItem(long runId, InventoryItem item, String option) throws Exception {
        useItemThen(runId, item, option, () -> {});
    }

    static void useItemThen(long runId, InventoryItem item, String option, ThievingAgent.AgentContext onClick) throws Exception {
        useItemIf(runId, item, option, () -> true, onClick);
    }

    static Point gridSlotPoint(Point containerLocation, Point containerOffset, int columns, int columnGap,
                                      int rowGap, int slot, int dragOffsetX, int dragOffsetY,
                                      int clickX, int clickY) {
        if (columns != 4 || columnGap < 0 || columnGap > 64 || rowGap < 0 || rowGap > 64 || slot < 0 || slot >= 28
                || clickX < -15 || clickX > 15 || clickY < -15 || clickY > 15)
            throw new IllegalArgumentException("Invalid native inventory grid");
        return new Point(containerLocation.x + containerOffset.x + slot % columns * (32 + columnGap)
                + dragOffsetX + 16 + clickX, containerLocation.y + containerOffset.y
                + slot / columns * (32 + rowGap) + dragOffsetY + 16 + clickY);
    }

    static void useItemIf(long runId, InventoryItem item, String option, ThievingAgent.BooleanCheck mayClick,
                                 ThievingAgent.AgentContext onClick) throws Exception {
        if (ThievingAgent.mode.equals("cox") && option.equalsIgnoreCase("Drink")) CoxPotions.waitDoseCooldown(runId);
        openTab(runId, "inventory"); int originX = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "at"));
        int inventoryRoot = BankHelper.getTableId(); Object inventory = ThievingAgent.getWidget(3214);
        Point rootLocation = ThievingAgent.findWidgetPoint(inventoryRoot, 3214, new HashSet<>());
        // Item clicks are only sent when the inventory widget has the expected four-column grid layout.
        if (rootLocation == null || ThievingAgent.toInt(ThievingAgent.getField2(inventory, "P")) != 4
                || ThievingAgent.toInt(ThievingAgent.getField2(inventory, "aR")) != 7)
            throw new ThievingAgent.RunStopException("The native inventory slot grid is not available; no item action was sent.");
        rootLocation.translate(ThievingAgent.toInt(ThievingAgent.getField2(inventory, "aJ")),
                ThievingAgent.toInt(ThievingAgent.getField2(inventory, "aP")));
        int dragOffsetX = 0, dragOffsetY = 0;
        if (item.slot < 20) {
            int[] xOffsets = (int[]) ThievingAgent.getField2(inventory, "K");
            int[] yOffsets = (int[]) ThievingAgent.getField2(inventory, "as");
            if (xOffsets == null || yOffsets == null || xOffsets.length <= item.slot || yOffsets.length <= item.slot)
                throw new ThievingAgent.RunStopException("The native item slot offsets are unreadable.");
            dragOffsetX = xOffsets[item.slot];
            dragOffsetY = yOffsets[item.slot];
        }
        Point[] aimPoints = new Point[] { new Point(originX + 32, 201), new Point(originX + 36, 205) };
        for (Point aimPoint : aimPoints) {
            Point jitter = ThievingAgent.mode.equals("zulrah") ? RouteHelper.randomOffset(ThievingAgent.random)
                    : new Point(ThievingAgent.random.nextInt(7) - 3, ThievingAgent.random.nextInt(7) - 3);
            ThievingAgent.moveMouseHumanly(runId, gridSlotPoint(aimPoint, rootLocation, 4,
                    ThievingAgent.toInt(ThievingAgent.getField2(inventory, "ac")),
                    ThievingAgent.toInt(ThievingAgent.getField2(inventory, "ap")), item.slot, dragOffsetX, dragOffsetY, jitter.x, jitter.y));
            ThievingAgent.pause2(runId, RouteHelper.isNested() ? 25 + ThievingAgent.random.nextInt(31) : 140);
            if (runWhenReadyThen(runId, (o, type, itemId, ignored, widgetId) -> widgetId == 3214
                    && ignored == item.slot && itemId == item.itemId && (type == 74 || type == 454
                    || type == 539 || type == 493 || type == 847)
                    && DailyLogic.clean(o).toLowerCase(Locale.ROOT).startsWith(option.toLowerCase(Locale.ROOT) + " ")
                    && items(3214).stream().anyMatch(value -> value.slot == item.slot && value.itemId == item.itemId)
                    && mayClick.get(), click -> {
                click.run();
                if (ThievingAgent.mode.equals("cox") && option.equalsIgnoreCase("Drink")) CoxPotions.markDoseTime();
                if (ThievingAgent.mode.equals("reavers")) BloodReaverBot.lootBag.recordItemAction(item.name, option);
                onClick.run(); })) {
                if (ThievingAgent.mode.equals("barrows")) BarrowsAgent.lootTracker.recordConsumption(item.name, option); return; }
        }
        ThievingAgent.log("Inventory action missing: " + option + " " + item.name + " slot=" + item.slot
                + " expectedRoot=" + inventoryRoot + " actualRoot=" + BankHelper.getResolvedId()
                + " cursor=" + ThievingAgent.getField2(ThievingAgent.client, "hP") + ","
                + ThievingAgent.getField2(ThievingAgent.client, "hQ"));
        throw new ThievingAgent.RunStopException("No confirmed " + option + " action for " + item.name + ".");
    }

    static void clickAt(long runId, Point location) throws Exception {
        WalkController.walkTo(runId, location);
    }

    static boolean isRemoveAction(String option, int currentType, int itemId, int entityIndex, int widgetId,
                                         int expectedWidget, InventoryItem net) {
        return widgetId == expectedWidget && itemId == net.itemId && entityIndex == net.slot
                && (currentType == 632 || currentType == 78 || currentType == 867
                || currentType == 431 || currentType == 53)
                && SlayerTasks.normalize(option).equals("remove " + SlayerTasks.normalize(net.name));
    }

    static void removeEquippedNet(long runId, InventoryItem net) throws Exception {
        BankHelper.closeBankPrompt(runId); int originX = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "at"));
        Point equipTab = new Point(originX + 162, 184); ThievingAgent.moveMouseHumanly(runId, equipTab); ThievingAgent.pause2(runId, 100);
        ThievingAgent.clickPointLeft(runId, equipTab, () -> BankHelper.getPrimaryId() == -1); ThievingAgent.pause2(runId, 180);
        int root = BankHelper.getTableId();
        for (Integer id : BankHelper.collectReachable(root)) {
            Object widget = ThievingAgent.getWidget(id); int[] slots = (int[]) ThievingAgent.getField2(widget, "az");
            if (slots == null || Arrays.stream(slots).noneMatch(value -> value == net.itemId + 1)) continue;
            Point location = ThievingAgent.findWidgetPoint(root, id, new HashSet<>()); if (location == null) continue;
            int columns = ThievingAgent.toInt(ThievingAgent.getField2(widget, "P"));
            if (columns <= 0 || net.slot >= slots.length) continue;
            int[] xOffsets = (int[]) ThievingAgent.getField2(widget, "K");
            int[] yOffsets = (int[]) ThievingAgent.getField2(widget, "as");
            int x = (net.slot % columns) * (32 + ThievingAgent.toInt(ThievingAgent.getField2(widget, "ac")));
            int y = (net.slot / columns) * (32 + ThievingAgent.toInt(ThievingAgent.getField2(widget, "ap")));
            if (xOffsets != null && net.slot < xOffsets.length) x += xOffsets[net.slot];
            if (yOffsets != null && net.slot < yOffsets.length) y += yOffsets[net.slot];
            ThievingAgent.moveMouseHumanly(runId, new Point(originX + 32 + location.x + x + 16
                    + (RoutineMouseTiming.enabled ? ThievingAgent.random.nextInt(7) - 3 : 0),
                    201 + location.y + y + 16 + (RoutineMouseTiming.enabled ? ThievingAgent.random.nextInt(7) - 3 : 0)));
            ThievingAgent.pause2(runId, 150);
            if (runWhenReady(runId, (o, type, itemId, ignored, widgetId) -> isRemoveAction(o, type, itemId, ignored, widgetId, id, net)
                    && items(1688).stream().anyMatch(value -> value.slot == net.slot && value.itemId == net.itemId))) return;
        }
        throw new ThievingAgent.RunStopException("The equipped net's Remove action was not found.");
    }

    static void openTab(long runId, String tab) throws Exception {
        int stone = tab.equals("combat") ? 0 : tab.equals("prayer") ? 5
                : tab.equals("magic") ? 6 : tab.equals("inventory") ? 3 : -1;
        if (stone < 0) throw new ThievingAgent.RunStopException("Unknown game tab: " + tab);
        GameThreadDispatcher.runOnGameThread(() -> { ThievingAgent.checkRunning(runId); ensureTab(ThievingAgent.client, stone, tab); });
    }

    static void ensureTab(Object client, int stone, String tab) throws Exception {
        int[] root = (int[]) ThievingAgent.getField2(client, "eT");
        if (stone < 0 || root == null || stone >= root.length || root[stone] < 0)
            throw new ThievingAgent.RunStopException("The " + tab + " tab is not loaded yet.");
        if (ThievingAgent.toInt(ThievingAgent.getField2(client, "fL")) != stone)
            client.getClass().getMethod("n", int.class).invoke(null, stone);
    }

    static int findProtectItemWidget() throws Exception { return findPrayerWidget("protect item"); }

    static int activePrayerBook() throws Exception {
        int[] roots = (int[]) ThievingAgent.getField2(ThievingAgent.client, "eT");
        if (roots == null || roots.length <= 5 || roots[5] < 0)
            throw new ThievingAgent.RunStopException("The active prayer book is not loaded yet.");
        return roots[5];
    }

    static boolean prayerNameMatches(String actualName, String requestedName) {
        String actual = SlayerTasks.normalize(actualName)
                .replaceFirst("^(?:activate|deactivate)\\s*", "");
        String requested = SlayerTasks.normalize(requestedName);
        // Protection prayers also match their "Deflect" counterparts.
        if (actual.equals(requested)) return true;
        return switch (requested) {
            case "protect from melee" -> actual.equals("deflect melee");
            case "protect from magic" -> actual.equals("deflect magic");
            case "protect from missiles" -> actual.equals("deflect missiles");
            default -> false;
        };
    }

    static int findPrayerWidget(String name) throws Exception {
        // Only the active prayer book is searched.
        for (Integer root : BankHelper.collectReachable(activePrayerBook())) {
            Object widget = ThievingAgent.getWidget(root);
            int iconWidget = ThievingAgent.toInt(ThievingAgent.getField2(widget, "P"));
            int textWidget = ThievingAgent.toInt(ThievingAgent.getField2(widget, "aR"));
            if (ThievingAgent.toInt(ThievingAgent.getField2(widget, "M")) == 4 && iconWidget > 0
                    && iconWidget <= 45 && textWidget > 0 && textWidget <= 45
                    && ThievingAgent.getField2(widget, "X") != null
                    && prayerNameMatches(String.valueOf(ThievingAgent.getField2(widget, "Q")), name)) return root;
        }
        return -1;
    }

    static boolean isProtectItemActive() throws Exception { return isPrayerActive("Protect Item"); }

    static boolean isPrayerActive(String name) throws Exception {
        int root = findPrayerWidget(name);
        if (root < 0) throw new ThievingAgent.RunStopException("The " + name + " prayer interface was not recognized.");
        Object widget = ThievingAgent.getWidget(root); int[] texts = (int[]) ThievingAgent.getField2(widget, "aq");
        int[][] actions = (int[][]) ThievingAgent.getField2(widget, "X");
        if (texts == null || texts.length == 0 || texts[0] != 1 || actions.length == 0
                || actions[0].length < 2
                || actions[0][0] != 5) throw new ThievingAgent.RunStopException(name + " state is unreadable.");
        int state = ThievingAgent.toInt(ThievingAgent.client.getClass().getMethod("a",
                widget.getClass(), int.class).invoke(ThievingAgent.client, widget, 0));
        if (state != 0 && state != 1) throw new ThievingAgent.RunStopException(name + " state is unavailable.");
        return state == 1;
    }

    static void enableProtectItem(long runId) throws Exception { enablePrayer(runId, "Protect Item"); }

    static void disablePrayer(long runId, String name) throws Exception {
        if (!isPrayerActive(name)) return; openTab(runId, "prayer"); int book = activePrayerBook(); int root = findPrayerWidget(name);
        if (root < 0) throw new ThievingAgent.RunStopException("The active " + name + " prayer was not found.");
        if (!BankHelper.tryInteract(runId, book, root, o -> prayerNameMatches(o, name),
                (o, type, itemId, ignored, widgetId) -> widgetId == root && type == 169 && prayerNameMatches(o, name)
                        && activePrayerBook() == book && isPrayerActive(name), () -> {})) {
            if (!isPrayerActive(name)) return;
            throw new ThievingAgent.RunStopException("The active " + name
                    + " prayer could not be disabled.");
        }
        ThievingAgent.waitUntil(runId, () -> !isPrayerActive(name), 2500, "The client did not confirm disabling " + name + ".");
    }

    static void enablePrayer(long runId, String name) throws Exception {
        if (isPrayerActive(name)) return;
        openTab(runId, "prayer");
        int book = activePrayerBook();
        int root = findPrayerWidget(name);
        if (root < 0) throw new ThievingAgent.RunStopException(name + " was not found in active prayer book " + book + ".");
        if (!BankHelper.tryInteract(runId, book, root, o -> prayerNameMatches(o, name),
                (o, type, itemId, ignored, widgetId) -> widgetId == root && type == 169
                        && prayerNameMatches(o, name) && activePrayerBook() == book && !isPrayerActive(name), () -> {})) {
            if (isPrayerActive(name)) return;
            throw new ThievingAgent.RunStopException(name + " is not clickable (active prayer book " + book
                    + ", widget " + root + "). Retrying at home.");
        }
        ThievingAgent.waitUntil(runId, () -> isPrayerActive(name), 2500, "The client did not confirm " + name + ".");
    }

    private SpawnActions() {}
}
