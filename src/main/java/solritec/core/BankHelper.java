package solritec.core;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

final class BankHelper {
    static Object injectInstance(String typeName) throws Exception {
        Object injector = Class.forName("rs.p.a", false, ThievingAgent.clientLoader).getMethod("c").invoke(null);
        return Class.forName("com.google.inject.Injector", false, ThievingAgent.clientLoader)
                .getMethod("getInstance", Class.class)
                .invoke(injector, Class.forName(typeName, false, ThievingAgent.clientLoader));
    }

    static int getPrimaryId() throws Exception {
        return ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "cH"));
    }

    static int getTableId() throws Exception {
        int tableIndex = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fL"));
        int[] ids = (int[]) ThievingAgent.getField2(ThievingAgent.client, "eT");
        return ids != null && tableIndex >= 0 && tableIndex < ids.length ? ids[tableIndex] : -1;
    }

    static int getRawId() throws Exception {
        return ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fu"));
    }

    static int getResolvedId() throws Exception {
        int raw = getRawId();
        return raw >= 0 ? raw : getTableId();
    }

    static boolean isKnownId(int id) throws Exception {
        return id >= 0 && (id == getResolvedId() || id == getTableId() || id == 1151 || id == 12424);
    }

    static int getOpenId() throws Exception {
        int id = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "gp"));
        return id != -1 ? id : ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "en"));
    }

    static Dimension dimensionOf(Object widget) throws Exception {
        return new Dimension(ThievingAgent.toInt(ThievingAgent.getField2(widget, "P")),
                ThievingAgent.toInt(ThievingAgent.getField2(widget, "aR")));
    }

    static List<Integer> collectReachable(int rootId) throws Exception {
        List<Integer> ids = new ArrayList<>();
        collectChildIds(rootId, new HashSet<>(), ids);
        return ids;
    }

    private static void collectChildIds(int id, Set<Integer> seen, List<Integer> ids) throws Exception {
        if (id < 0 || !seen.add(id) || seen.size() > 1500) {
            return;
        }
        Object widget = ThievingAgent.getWidget(id);
        if (widget == null) {
            return;
        }
        ids.add(id);
        int[] children = (int[]) ThievingAgent.getField2(widget, "al");
        if (children != null) {
            for (int child : children) {
                collectChildIds(child, seen, ids);
            }
        }
    }

    static String getItemName(int id) throws Exception {
        Object widget = ThievingAgent.getWidget(id);
        if (widget == null) {
            return "";
        }
        Object name = ThievingAgent.getField2(widget, "at");
        if (name == null || String.valueOf(name).trim().isEmpty()) {
            name = ThievingAgent.getField2(widget, "Q");
        }
        return name == null ? "" : SlayerTasks.clean(String.valueOf(name));
    }

    static String getAllNames(int rootId) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int id : collectReachable(rootId)) {
            String name = getItemName(id);
            if (!name.isEmpty() && !name.equals("null")) {
                text.append(name).append('\n');
            }
        }
        return text.toString();
    }

    static boolean clickInAny(long run, Predicate<String> predicate) throws Exception {
        for (int rootId : new int[]{getOpenId(), getPrimaryId()}) {
            if (clickInRoot(run, rootId, predicate)) {
                return true;
            }
        }
        return false;
    }

    static boolean clickInRoot(long run, int rootId, Predicate<String> predicate) throws Exception {
        int dialogueOption = DialogueSelector.count(rootId);
        if (dialogueOption > 0 && getOpenId() == rootId
                && ThievingAgent.getField2(ThievingAgent.client, "ap") != null) {
            return false;
        }

        for (int id : collectReachable(rootId)) {
            if (predicate.test(getItemName(id))) {
                if (RoutineMouseTiming.enabled && DialogueSelector.randomBoolean(ThievingAgent.random)
                        && DialogueSelector.selectDialogueOption(run, rootId, id, predicate)) {
                    return true;
                }
                if (clickItem(run, rootId, id, predicate)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean clickItem(long run, int rootId, int id, Predicate<String> predicate) throws Exception {
        return clickItemWhere(run, rootId, id, predicate, name -> true);
    }

    static boolean clickItemWhere(long run, int rootId, int id, Predicate<String> predicate,
                                  Predicate<String> actionPredicate) throws Exception {
        return tryInteractWhere(run, rootId, id, predicate, actionPredicate, () -> {});
    }

    static boolean tryInteractWhere(long run, int rootId, int id, Predicate<String> predicate,
                                    Predicate<String> actionPredicate, ThievingAgent.Action onSelected)
            throws Exception {
        return tryInteract(run, rootId, id, predicate, (text, action, param0, param1, widgetId) -> widgetId == id
                && isSpecialItem(action, ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.getWidget(id), "M")))
                && actionPredicate.test(text), onSelected);
    }

    static boolean tryInteract(long run, int rootId, int id, Predicate<String> predicate,
                               SpawnActions.ItemMatcher matches, ThievingAgent.Action onSelected) throws Exception {
        ThievingAgent.checkRunning(run);
        Point local = ThievingAgent.findWidgetPoint(rootId, id, new HashSet<>());
        if (local == null) {
            return false;
        }
        Dimension size = dimensionOf(ThievingAgent.getWidget(id));
        int width = size.width;
        int height = size.height;
        if (width <= 0 || height <= 0) {
            return false;
        }

        int viewportWidth = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "at"));
        int viewportHeight = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "as"));
        boolean openRoot = rootId == getOpenId();
        boolean knownRoot = isKnownId(rootId);
        Point[] offsets = openRoot ? new Point[]{
                new Point(20, viewportHeight + 19),
                new Point(20, viewportHeight + 23)
        } : knownRoot ? new Point[]{
                new Point(viewportWidth + 32, 201),
                new Point(viewportWidth + 36, 205)
        } : new Point[]{
                new Point(4, 4),
                new Point(0, 0),
                new Point(Math.max(0, (viewportWidth - 512) / 2), Math.max(0, (viewportHeight - 334) / 2))
        };
        for (Point baseOffset : offsets) {
            for (Point relative : ClickPoints.clickPoints(ThievingAgent.random, width, height,
                    RoutineMouseTiming.enabled)) {
                relative.translate(baseOffset.x + local.x, baseOffset.y + local.y);
                if (relative.x < 0 || relative.y < 0
                        || relative.x >= ThievingAgent.gameCanvas.getWidth()
                        || relative.y >= ThievingAgent.gameCanvas.getHeight()) {
                    continue;
                }
                ThievingAgent.moveMouseHumanly(run, relative);
                ThievingAgent.pause2(run, ThievingAgent.mode.equals("magearena")
                        ? MageArenaRoute.randomDelay(ThievingAgent.random) : 180L);
                if (SpawnActions.runWhenReadyThen(run, (text, action, param0, param1, widgetId) -> widgetId == id
                        && matches.matches(text, action, param0, param1, widgetId)
                        && (openRoot ? getOpenId() == rootId : knownRoot ? getResolvedId() == rootId : getPrimaryId() == rootId)
                        && predicate.test(getItemName(id)), completed -> {
                    completed.run();
                    onSelected.run();
                })) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean dismissContinue(long run) throws Exception {
        return clickInAny(run, name -> SlayerTasks.normalize(name)
                .matches("(?:click here to )?continue(?:\\.\\.\\.)?"));
    }

    static boolean isSpecialItem(int action, int actionIndex) {
        return action == 315 || action == 679 || action == 169 || action == 646
                || (action == 200 && actionIndex == 3);
    }

    static boolean shouldProceed(Random random, boolean bankOpen, boolean timing) {
        return !bankOpen || !timing || random.nextBoolean();
    }

    /** True while a client dialog window (owned by the game frame, not the control panel) is showing. */
    static boolean visible() {
        return !openDialogs().isEmpty();
    }

    private static List<java.awt.Dialog> openDialogs() {
        List<java.awt.Dialog> dialogs = new ArrayList<>();
        for (java.awt.Window window : java.awt.Window.getWindows()) {
            if (!(window instanceof java.awt.Dialog) || !window.isShowing()
                    || !ThievingAgent.isOwnedByGame(window)) continue;
            boolean ours = false;
            for (java.awt.Window owner = window; owner != null; owner = owner.getOwner()) {
                ours |= owner == ThievingAgent.controlDialog;
            }
            if (!ours) dialogs.add((java.awt.Dialog) window);
        }
        return dialogs;
    }

    /** Closes the open client dialogs as their close buttons do and waits until they are gone. */
    static void close(long run) throws Exception {
        ThievingAgent.runOnClient(() -> {
            for (java.awt.Dialog dialog : openDialogs()) {
                dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING));
            }
        });
        ThievingAgent.waitUntil(run, () -> !visible(), 3000, "A client dialog did not close.");
    }

    static void closeBankPrompt(long run) throws Exception {
        ThievingAgent.checkRunning(run);
        if (BankHelper.visible()) {
            BankHelper.close(run);
        }
        if (ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) != 0) {
            throw new ThievingAgent.RunStopException("An input prompt is open; close it first.");
        }
        if (getPrimaryId() == -1 && getOpenId() == -1) {
            return;
        }

        if (!AccountManager.getPinPrompt().isEmpty()) {
            throw new ThievingAgent.RunStopException("Waiting for the recognized account PIN prompt.");
        }

        boolean bankOpen = BankOpening.isBankRoot(getPrimaryId());
        if (shouldProceed(ThievingAgent.random, bankOpen, RoutineMouseTiming.enabled)
                && clickInAny(run, name -> SlayerTasks.normalize(name).replace(" ", "")
                .equals("closewindow"))) {
            ThievingAgent.pause2(run, 100L);
            if (getPrimaryId() == -1 && getOpenId() == -1) {
                return;
            }
        }

        if (getPrimaryId() == -1 && dismissContinue(run)) {
            ThievingAgent.pause2(run, 100L);
            if (getOpenId() == -1) {
                return;
            }
        }

        ThievingAgent.runOnClient(() -> {
            ThievingAgent.checkRunning(run);
            InputInjector.dispatchInput("keyPressed", new KeyEvent(ThievingAgent.gameCanvas,
                    KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE,
                    '\u001b'));
            ThievingAgent.client.getClass().getMethod("keyReleased", KeyEvent.class).invoke(ThievingAgent.client,
                    new KeyEvent(ThievingAgent.gameCanvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0,
                            KeyEvent.VK_ESCAPE, '\u001b'));
        });
        ThievingAgent.pause2(run, 300L);
        // If Escape left the bank open, try its Close button and wait for it to close.
        if (bankOpen && BankOpening.isBankRoot(getPrimaryId())) {
            clickInAny(run, name -> SlayerTasks.normalize(name).replace(" ", "")
                    .equals("closewindow"));
            ThievingAgent.waitUntil(run, () -> !BankOpening.isBankRoot(getPrimaryId()), 2500L,
                    "The bank did not close after Escape/Close; no next action sent.");
        }
    }

    /** The looting bag's contents as its Check view shows them: the stacks and the number of used slots. */
    static final class LootingBag {
        final List<BarrowsLootTracker.LootEntry> items;
        final int count;

        LootingBag(List<BarrowsLootTracker.LootEntry> items, int count) {
            this.items = List.copyOf(items);
            this.count = count;
        }

        /** The bag holds 28 slots, like the inventory. */
        boolean full() {
            return count >= 28;
        }
    }

    /** The carried looting bag (open or closed), or null when the inventory holds none. */
    static SpawnActions.InventoryItem hasLootingBag() throws Exception {
        for (SpawnActions.InventoryItem item : SpawnActions.items(3214)) {
            if (LootRules.isLootingBag(item.name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Opens the bag's Check view and reads its 28-slot item container (item ids in "az", amounts
     * in "ax", as in the inventory widget), then closes the view again.
     */
    static LootingBag lootingBagState(long run) throws Exception {
        SpawnActions.InventoryItem bag = hasLootingBag();
        if (bag == null) {
            return new LootingBag(List.of(), 0);
        }
        String check = null;
        for (String action : bag.actions == null ? new String[0] : bag.actions) {
            if (action != null && action.matches("(?i)check|view")) {
                check = action;
            }
        }
        if (check == null) {
            throw new ThievingAgent.RunStopException("The carried looting bag has no native Check action.");
        }
        closeBankPrompt(run);
        SpawnActions.useItem(run, bag, check);
        final int[] container = {-1, -1};
        ThievingAgent.waitUntil(run, () -> {
            int[] found = findLootingBagContainer();
            container[0] = found[0];
            container[1] = found[1];
            return found[1] != -1;
        }, 4000, "The looting bag's Check view did not open; its contents are unknown.");
        List<BarrowsLootTracker.LootEntry> items = new ArrayList<>();
        final int[] used = {0};
        GameThreadDispatcher.runOnGameThread(() -> {
            Object widget = ThievingAgent.getWidget(container[1]);
            int[] slots = (int[]) ThievingAgent.getField2(widget, "az");
            int[] amounts = (int[]) ThievingAgent.getField2(widget, "ax");
            if (slots == null || amounts == null || amounts.length < slots.length) {
                throw new ThievingAgent.RunStopException("The looting bag contents are unreadable.");
            }
            for (int slot = 0; slot < slots.length; slot++) {
                if (slots[slot] > 0 && amounts[slot] > 0) {
                    int itemId = slots[slot] - 1;
                    items.add(new BarrowsLootTracker.LootEntry(itemId,
                            SpawnActions.loadNativeItem(itemId).name, amounts[slot]));
                    used[0]++;
                }
            }
        });
        if (container[0] == getRawId()) {
            clickInRoot(run, container[0], name -> SlayerTasks.normalize(name).replace(" ", "")
                    .matches("close(?:window)?"));
        }
        closeBankPrompt(run);
        return new LootingBag(items, used[0]);
    }

    /**
     * Returns {root, widget} of an open view (sidebar overlay, open or primary interface, never the
     * bank) holding a 28-slot item container other than the inventory and equipment; {-1, -1} if none.
     */
    private static int[] findLootingBagContainer() throws Exception {
        for (int root : new int[]{getRawId(), getOpenId(), getPrimaryId()}) {
            if (root < 0 || BankOpening.isBankRoot(root)) {
                continue;
            }
            for (int id : collectReachable(root)) {
                if (id == 3214 || id == 1688) {
                    continue;
                }
                Object slots = ThievingAgent.getField2(ThievingAgent.getWidget(id), "az");
                if (slots instanceof int[] && ((int[]) slots).length == 28) {
                    return new int[]{root, id};
                }
            }
        }
        return new int[]{-1, -1};
    }

    /**
     * Opens the home bank and presses its looting-bag deposit control, leaving the carried kit in
     * place. The caller reads the bag again to confirm it is empty.
     */
    static void emptyLootingBag(long run) throws Exception {
        ImplingLoadout.openBank(run, "Blood Reavers");
        if (clickInAny(run, name -> SlayerTasks.normalize(name)
                .matches("(?:deposit|bank) (?:loot|looting bag(?: loot)?)|empty looting bag"))) {
            ThievingAgent.pause2(run, 600L);
        } else {
            ThievingAgent.log("Looting bag: no Deposit loot control was recognized in the open bank.");
        }
        closeBankPrompt(run);
    }

    /**
     * Opens the carried bag when it should collect loot, closes it otherwise, and waits until its
     * native Open/Close action confirms the state.
     */
    static void setLootingBagUse(long run, boolean use) throws Exception {
        SpawnActions.InventoryItem bag = hasLootingBag();
        if (bag == null) {
            return;
        }
        if (use) {
            ImplingLoadout.openLootingBag(run);
            return;
        }
        if (!LootRules.hasClose(SpawnActions.loadNativeItem(bag.itemId).actions)) {
            return;
        }
        SpawnActions.useItem(run, bag, "Close");
        ThievingAgent.waitUntil(run, () -> {
            SpawnActions.InventoryItem current = hasLootingBag();
            return current == null || !LootRules.hasClose(SpawnActions.loadNativeItem(current.itemId).actions);
        }, 4000, "Closing the looting bag was not acknowledged.");
    }

    private BankHelper() {
    }
}
