/*
 * Withdraws blood, cursed or infernal impling jars from the bank one stack at a time and opens
 * them from zero-based slot 27 of container 3214, banking the loot after each batch. openJars
 * holds the loop and works only through JarOpenSteps, while openBankedJars binds those steps to
 * the live client: openJarTab, withdrawJar with wheel scrolling, dragJarToSlot28 and reflected
 * reads of widget item arrays. The static openState must be armed with reset(true) before
 * openBankedJars does anything, and it becomes done once no eligible jar is left in the bank. Item
 * definitions are cached per id and cleared at the start of each openBankedJars call.
 */
package solritec.core;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Withdraws eligible Impling jars from the bank and opens them from inventory slot 28.
 */
final class ImplingJarOpener {
    static final int BANK_ITEMS_WIDGET = 5382;
    static final int BANK_SCROLL_WIDGET = 5385;
    static final int BANK_TAB_WIDGET = 10324;
    /**
     * Zero-based, so this is the 28th slot that the messages call slot 28.
     */
    static final int BATCH_TARGET_SLOT = 27;
    /**
     * Starts done through the static block below, so nothing runs until reset(true) arms it.
     */
    private static OpenState openState = new OpenState();
    /**
     * Filled lazily by loadItemDefinition, keyed by item id.
     */
    private static final Map<Integer, CombatKitChecker.LoadoutItem> definitionCache = new HashMap<>();

    static {
        openState.done = true;
    }

    /**
     * Snapshot built by view() in openBankedJars: bankItems holds the jars read from container
     * 3214, and inventoryItems those read from the bank items widget, or an empty list while no
     * bank root is primary.
     */
    static final class BankView {
        final List<JarSlot> bankItems;
        final List<JarSlot> inventoryItems;

        BankView(List<JarSlot> bankItems, List<JarSlot> inventoryItems) {
            this.bankItems = bankItems;
            this.inventoryItems = inventoryItems;
        }

        /**
         * Sums the quantities of every listed stack with the id, so stacks of 3 and 2 give 5; zero
         * when none is listed.
         */
        long countOf(int itemId) {
            return bankItems.stream().filter(slot -> slot.itemId == itemId)
                    .mapToLong(slot -> slot.quantity).sum();
        }

        /**
         * The eligible jar with the given id in bankItems at slot 27, or null.
         */
        JarSlot findSlot28Jar(int itemId) {
            return bankItems.stream()
                    .filter(slot -> slot.slot == BATCH_TARGET_SLOT
                            && slot.itemId == itemId && isJarName(slot.itemName))
                    .findFirst().orElse(null);
        }

        /**
         * The lowest-numbered slot in inventoryItems holding a positive quantity of an eligible
         * jar, or null when there is none.
         */
        JarSlot nextJarToWithdraw() {
            return inventoryItems.stream()
                    .filter(slot -> isJarName(slot.itemName) && slot.quantity > 0L)
                    .min(Comparator.comparingInt(slot -> slot.slot)).orElse(null);
        }
    }

    static final class JarSlot {
        final int itemId;
        final int slot;
        final String itemName;
        final long quantity;

        JarSlot(int itemId, int slot, String itemName, long quantity) {
            this.itemId = itemId;
            this.slot = slot;
            this.itemName = itemName;
            this.quantity = quantity;
        }
    }

    /**
     * done stops openJars; openedCount adds up confirmed quantity drops, and batchCount counts
     * finished withdraw-open-bank cycles.
     */
    static final class OpenState {
        boolean done;
        long openedCount;
        long batchCount;
    }

    /**
     * Callbacks used by openJars; active() turning false ends its loops with NotRunningException,
     * and the steps may throw to stop the run.
     */
    interface JarOpenSteps {
        boolean active();
        long time();
        void checkpoint() throws Exception;
        void bank() throws Exception;
        void openBank() throws Exception;
        BankView view() throws Exception;
        void withdraw(JarSlot jar) throws Exception;
        void closeBank() throws Exception;
        void last(JarSlot jar) throws Exception;
        boolean open(JarSlot jar) throws Exception;
        void pause(long milliseconds) throws Exception;
        void report(String message);
    }

    /**
     * The whole normalized name must be one of the three jar names, so any other jar is neither
     * withdrawn nor opened.
     */
    static boolean isJarName(String name) {
        return SlayerTasks.normalize(name).matches("(?:blood|cursed|infernal) impling jar");
    }

    /**
     * nextInt(131) yields 0 to 130, so the delay ranges from 20 to 150 ms inclusive.
     */
    static long randomDelay(Random random) {
        return 20 + random.nextInt(131);
    }

    /**
     * Returns an empty string for a non-eligible name or when no non-null action equals Open or
     * Loot ignoring case; callers treat the empty string as no usable action.
     */
    static String findOpenAction(CombatKitChecker.LoadoutItem definition) {
        if (!isJarName(definition.name)) {
            return "";
        }
        // First native Open or Loot action of the jar.
        return Arrays.stream(definition.actions)
                .filter(Objects::nonNull)
                .filter(action -> action.matches("(?i)open|loot"))
                .findFirst().orElse("");
    }

    /**
     * Returns at once when done. Otherwise it banks first, then repeats: open the jar tab,
     * withdraw the lowest-slot eligible bank stack, close the bank, open jars until none of that
     * id remains in container 3214, report the batch and bank the loot. It returns only after
     * marking done when no eligible jar is left in the bank; a stopped run ends with
     * NotRunningException.
     */
    static void openJars(OpenState state, JarOpenSteps steps, Random random) throws Exception {
        if (state.done) {
            return;
        }
        steps.bank();
        while (steps.active()) {
            steps.checkpoint();
            steps.openBank();
            BankView view = steps.view();
            JarSlot carried = view.nextJarToWithdraw();
            // An empty read is checked once more after 500 ms before the run is declared finished,
            // in case the view was read too early.
            if (carried == null) {
                steps.pause(500L);
                steps.checkpoint();
                if (steps.view().nextJarToWithdraw() != null) {
                    continue;
                }
                steps.closeBank();
                state.done = true;
                steps.report("Eligible jars exhausted; Elderblood/Lucky were not withdrawn. Opened "
                        + state.openedCount + " jars in " + state.batchCount + " batches.");
                return;
            }
            steps.withdraw(carried);
            steps.closeBank();
            JarSlot current = carried;
            // openedInBatch is the quantity found in container 3214 right after the withdrawal and
            // is reported as the batch size; openedCount grows only by confirmed drops.
            long openedInBatch = steps.view().countOf(carried.itemId);
            long expected = openedInBatch;
            long noProgressStart = steps.time();
            // If none of the withdrawn id arrived, the run stops before any open click.
            if (expected < 1L) {
                throw new ThievingAgent.RunStopException("Withdraw All did not supply openable "
                        + carried.itemName + "; hunting was not started.");
            }
            // Each pass rereads the count: with expected 5 and remaining 3, openedCount gains 2,
            // expected becomes 3 and the ten-second no-progress timer restarts.
            while (steps.active() && expected > 0L) {
                steps.checkpoint();
                BankView state28 = steps.view();
                long remaining = state28.countOf(current.itemId);
                if (remaining < expected) {
                    state.openedCount += expected - remaining;
                    expected = remaining;
                    noProgressStart = steps.time();
                }
                if (expected == 0L) {
                    break;
                }
                if (steps.time() - noProgressStart > 10_000L) {
                    throw new ThievingAgent.RunStopException("Opening "
                            + current.itemName + " made no confirmed progress for ten seconds; "
                            + "no other item was clicked.");
                }
                // A jar already in slot 27 is clicked; otherwise another stack of the same id is
                // dragged there, and the loop ends when no such stack is left.
                JarSlot slot28 = state28.findSlot28Jar(current.itemId);
                if (slot28 != null) {
                    steps.open(slot28);
                    steps.pause(randomDelay(random));
                    continue;
                }
                JarSlot same = state28.bankItems.stream()
                        .filter(slot -> slot.itemId == current.itemId && isJarName(slot.itemName))
                        .findFirst().orElse(null);
                if (same == null) {
                    break;
                }
                steps.last(same);
            }
            // Leaving the inner loop because the run stopped must not be counted or reported as a
            // finished batch.
            if (!steps.active()) throw new ThievingAgent.NotRunningException();
            state.batchCount++;
            steps.report("Jar batch " + state.batchCount + ": " + openedInBatch
                    + " " + current.itemName + "; total confirmed openings "
                    + state.openedCount + ". Banking loot...");
            // Loot is banked before the next pass, which reopens the jar tab.
            steps.bank();
        }
        throw new ThievingAgent.NotRunningException();
    }

    /**
     * Replaces the counters with a fresh state; armed true lets the next openBankedJars call run,
     * while false keeps it idle.
     */
    static void reset(boolean armed) {
        openState = new OpenState();
        openState.done = !armed;
    }

    static boolean isActive() {
        return !openState.done;
    }

    /**
     * Every condition must hold: opcode 431 or 2431, the bank items widget, the jar's id and slot,
     * an eligible name, and an option equal to "withdraw all " followed by the normalized jar
     * name.
     */
    static boolean matchesWithdrawAll(String option, int opcode, int itemId, int slot,
                                      int widgetId, JarSlot jar) {
        return (opcode == 431 || opcode == 2431)
                && widgetId == BANK_ITEMS_WIDGET && itemId == jar.itemId
                && slot == jar.slot && isJarName(jar.itemName)
                && SlayerTasks.normalize(option).equals("withdraw all "
                + SlayerTasks.normalize(jar.itemName));
    }

    /**
     * Also requires widget 3214, slot 27, a non-empty action and an option equal to the lowercased
     * action, a space and the normalized jar name, such as "open " plus the name for an Open
     * action.
     */
    static boolean matchesJarAction(String option, int opcode, int itemId, int slot,
                                    int widgetId, JarSlot jar, String openAction) {
        // Values of 2000 or more are reduced by 2000 first, so 2454 is checked as 454.
        int normalizedOpcode = opcode >= 2000 ? opcode - 2000 : opcode;
        return (normalizedOpcode == 74 || normalizedOpcode == 454
                || normalizedOpcode == 539 || normalizedOpcode == 493
                || normalizedOpcode == 847)
                && widgetId == 3214 && slot == BATCH_TARGET_SLOT
                && itemId == jar.itemId && isJarName(jar.itemName) && !openAction.isEmpty()
                && SlayerTasks.normalize(option).equals(openAction.toLowerCase(Locale.ROOT)
                + " " + SlayerTasks.normalize(jar.itemName));
    }

    /**
     * Loads from SpawnActions only on the first request for an id after the cache was cleared;
     * later requests reuse that entry.
     */
    private static CombatKitChecker.LoadoutItem loadItemDefinition(int itemId) throws Exception {
        CombatKitChecker.LoadoutItem cached = definitionCache.get(itemId);
        if (cached == null) {
            cached = SpawnActions.loadNativeItem(itemId);
            definitionCache.put(itemId, cached);
        }
        return cached;
    }

    /**
     * Reads parallel id and quantity arrays from fields az and ax of the container widget; a
     * missing array or a length mismatch stops the run rather than returning a partial list.
     */
    private static List<JarSlot> readJarSlots(int containerId, boolean validateReadableAction)
            throws Exception {
        Object container = ThievingAgent.getWidget(containerId);
        if (container == null) {
            throw new ThievingAgent.RunStopException("Jar inventory/bank container is not loaded: "
                    + containerId);
        }
        int[] items = (int[]) ThievingAgent.getField2(container, "az");
        int[] quantities = (int[]) ThievingAgent.getField2(container, "ax");
        if (items == null || quantities == null || items.length != quantities.length) {
            throw new ThievingAgent.RunStopException("Jar container is unreadable: " + containerId);
        }
        List<JarSlot> result = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) {
            // A non-positive stored id or quantity marks an empty slot; stored ids are one above
            // the item id, so the id used is the stored value minus one.
            if (items[slot] <= 0 || quantities[slot] <= 0) {
                continue;
            }
            int itemId = items[slot] - 1;
            CombatKitChecker.LoadoutItem definition = loadItemDefinition(itemId);
            if (!isJarName(definition.name)) {
                continue;
            }
            // Only reads of container 3214 pass true, so an eligible jar there without an Open or
            // Loot action stops the run, while bank reads skip this check.
            if (validateReadableAction && findOpenAction(definition).isEmpty()) {
                throw new ThievingAgent.RunStopException("Withdrawn " + definition.name
                        + " has no native Open/Loot action; check item withdrawal mode.");
            }
            result.add(new JarSlot(itemId, slot, definition.name, quantities[slot]));
        }
        return result;
    }

    /**
     * Stops the run when this run id is no longer current or the home position has not settled; it
     * is repeated before each input step.
     */
    private static void requireSafeHome(long run) throws Exception {
        ThievingAgent.checkRunning(run);
        if (!SharedSafety.isHomeArrived()) {
            throw new ThievingAgent.RunStopException(
                    "Jar opening requires a settled safe home position.");
        }
    }

    /**
     * Requires the widget position of 3214 and its fields P and aR to read 4 and 7, otherwise the
     * run stops. The position is shifted by fields aJ and aP, slots below 20 add per-slot offsets
     * from K and as, and SpawnActions.gridSlotPoint computes the final point.
     */
    private static Point inventorySlotPoint(int slot) throws Exception {
        int resourceId = BankHelper.getTableId();
        Object inventory = ThievingAgent.getWidget(3214);
        Point grid = ThievingAgent.findWidgetPoint(resourceId, 3214, new HashSet<>());
        if (grid == null || ThievingAgent.toInt(ThievingAgent.getField2(inventory, "P")) != 4
                || ThievingAgent.toInt(ThievingAgent.getField2(inventory, "aR")) != 7) {
            throw new ThievingAgent.RunStopException("Fixed inventory grid is unavailable for jar opening.");
        }
        grid.translate(ThievingAgent.toInt(ThievingAgent.getField2(inventory, "aJ")),
                ThievingAgent.toInt(ThievingAgent.getField2(inventory, "aP")));
        int dx = 0;
        int dy = 0;
        if (slot < 20) {
            dx = ((int[]) ThievingAgent.getField2(inventory, "K"))[slot];
            dy = ((int[]) ThievingAgent.getField2(inventory, "as"))[slot];
        }
        return SpawnActions.gridSlotPoint(
                new Point(ThievingAgent.toInt(ThievingAgent.invokeGetter(
                        ThievingAgent.client, "at")) + 32, 201), grid, 4,
                ThievingAgent.toInt(ThievingAgent.getField2(inventory, "ac")),
                ThievingAgent.toInt(ThievingAgent.getField2(inventory, "ap")),
                slot, dx, dy, 0, 0);
    }

    /**
     * Lays slots out row by row with P columns, allowed from 1 to 16, each cell 32 pixels plus the
     * spacing ac or ap. For example 8 columns, slot 19 and ac 12 give column 3, row 2 and x =
     * grid.x + 3 * 44 + dx. Per-slot offsets apply only below slot 20 and only where the arrays
     * reach that slot.
     */
    private static Rectangle bankSlotBounds(int slot) throws Exception {
        Object bank = ThievingAgent.getWidget(BANK_ITEMS_WIDGET);
        Point grid = ThievingAgent.findWidgetPoint(BankHelper.getPrimaryId(), BANK_ITEMS_WIDGET,
                new HashSet<>());
        int columns = ThievingAgent.toInt(ThievingAgent.getField2(bank, "P"));
        if (grid == null || columns < 1 || columns > 16 || slot < 0) {
            throw new ThievingAgent.RunStopException("The native bank jar grid is unavailable.");
        }
        int dx = 0;
        int dy = 0;
        if (slot < 20) {
            int[] horizontal = (int[]) ThievingAgent.getField2(bank, "K");
            int[] vertical = (int[]) ThievingAgent.getField2(bank, "as");
            if (horizontal != null && horizontal.length > slot) {
                dx = horizontal[slot];
            }
            if (vertical != null && vertical.length > slot) {
                dy = vertical[slot];
            }
        }
        return new Rectangle(
                grid.x + (slot % columns)
                        * (32 + ThievingAgent.toInt(ThievingAgent.getField2(bank, "ac"))) + dx,
                grid.y + (slot / columns)
                        * (32 + ThievingAgent.toInt(ThievingAgent.getField2(bank, "ap"))) + dy,
                32, 32);
    }

    /**
     * The visible bank scroll area; withdrawJar tests whether a slot lies fully inside it before
     * clicking.
     */
    private static Rectangle bankScrollBounds() throws Exception {
        Point point = ThievingAgent.findWidgetPoint(BankHelper.getPrimaryId(), BANK_SCROLL_WIDGET,
                new HashSet<>());
        if (point == null) {
            throw new ThievingAgent.RunStopException("Bank scroll bounds are unavailable.");
        }
        Dimension dimension = BankHelper.dimensionOf(ThievingAgent.getWidget(BANK_SCROLL_WIDGET));
        return new Rectangle(point.x, point.y, dimension.width, dimension.height);
    }

    /**
     * Stops the run unless widget 26008 exists and reads "toggle note"; the mode is the boolean
     * result of the client's method b applied to that widget.
     */
    private static boolean isNoteMode() throws Exception {
        Object toggle = ThievingAgent.getWidget(26008);
        if (toggle == null || !SlayerTasks.normalize(BankHelper.getItemName(26008)).equals("toggle note")) {
            throw new ThievingAgent.RunStopException("The native item/note mode toggle is unavailable.");
        }
        return Boolean.TRUE.equals(ThievingAgent.client.getClass()
                .getMethod("b", Class.forName("rs.n.e", false, ThievingAgent.clientLoader))
                .invoke(ThievingAgent.client, toggle));
    }

    /**
     * Opens the bank, waits up to 5 seconds for the home position to settle, and requires the bank
     * root with both the items and tab widgets reachable. On the game thread it calls the client's
     * method l with -1 and checks that nativeBankTab reads -1, then turns note mode off if it is
     * on, waiting up to 3 seconds for confirmation.
     */
    private static void openJarTab(long run) throws Exception {
        ImplingLoadout.openBank(run, "Opening Impling jars");
        ThievingAgent.waitUntil(run, () -> SharedSafety.isHomeArrived(), 5_000L,
                "The banker approach did not settle.");
        requireSafeHome(run);
        int root = BankHelper.getPrimaryId();
        if (!BankOpening.isBankRoot(root) || !BankHelper.collectReachable(root).contains(BANK_ITEMS_WIDGET)
                || !BankHelper.collectReachable(root).contains(BANK_TAB_WIDGET)) {
            throw new ThievingAgent.RunStopException("The full native bank/jar tab is not loaded.");
        }
        GameThreadDispatcher.runOnGameThread(() -> {
            requireSafeHome(run);
            ThievingAgent.client.getClass().getMethod("l", int.class).invoke(ThievingAgent.client, -1);
            if (ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "nativeBankTab")) != -1) {
                throw new ThievingAgent.RunStopException("All bank tabs were not selected.");
            }
        });
        ThievingAgent.pause2(run, 250L);
        if (isNoteMode()) {
            if (!BankHelper.clickItem(run, BankHelper.getPrimaryId(), 26008,
                    name -> SlayerTasks.normalize(name).equals("toggle note"))) {
                throw new ThievingAgent.RunStopException("Item withdrawal mode could not be selected.");
            }
            ThievingAgent.waitUntil(run, () -> !isNoteMode(), 3_000L,
                    "Unnoted item withdrawal was not confirmed.");
        }
    }

    /**
     * Makes at most 100 passes. A pass either clicks the slot when it lies fully inside the scroll
     * area, or rolls the wheel three units toward it and tries again; a slot outside the area
     * horizontally cannot be reached by scrolling and stops the run.
     */
    private static void withdrawJar(long run, JarSlot jar) throws Exception {
        if (!isJarName(jar.itemName)) {
            throw new ThievingAgent.RunStopException("Protected/unrecognized jars cannot be withdrawn.");
        }
        for (int attempt = 0; attempt < 100; attempt++) {
            requireSafeHome(run);
            if (!BankOpening.isBankRoot(BankHelper.getPrimaryId())) {
                throw new ThievingAgent.RunStopException("Bank closed before jar withdrawal.");
            }
            Rectangle slot = bankSlotBounds(jar.slot);
            Rectangle scroll = bankScrollBounds();
            if (scroll.contains(slot)) {
                // Hovers the slot centre shifted by 4 pixels, then the exact centre; if neither
                // hover yields the exact Withdraw All row, the run stops.
                for (Point local : List.of(new Point(4, 4), new Point(0, 0))) {
                    ThievingAgent.moveMouseHumanly(run, new Point(
                            slot.x + local.x + slot.width / 2,
                            slot.y + local.y + slot.height / 2));
                    ThievingAgent.pause2(run, 70L);
                    // The matcher is checked again when the entry is ready, so the bank must still
                    // be open, not in note mode and still hold the jar in that slot.
                    if (SpawnActions.runWhenReady(run,
                            (option, opcode, itemId, actionSlot, widgetId) -> matchesWithdrawAll(option,
                                    opcode, itemId, actionSlot, widgetId, jar)
                                    && BankOpening.isBankRoot(BankHelper.getPrimaryId())
                                    && !isNoteMode()
                                    && readJarSlots(BANK_ITEMS_WIDGET, false).stream()
                                            .anyMatch(item -> item.itemId == jar.itemId
                                                    && item.slot == jar.slot && item.quantity > 0L))) {
                        // Wait for the jars to reach the inventory instead of sending another withdrawal.
                        ThievingAgent.waitUntil(run, () -> readJarSlots(3214, true).stream()
                                .anyMatch(item -> item.itemId == jar.itemId), 8_000L,
                                "Withdraw All jars was not acknowledged; no duplicate withdrawal was sent.");
                        return;
                    }
                }
                throw new ThievingAgent.RunStopException(
                        "Exact Withdraw All row not found for " + jar.itemName);
            }
            if (slot.x < scroll.x || slot.x + slot.width > scroll.x + scroll.width) {
                throw new ThievingAgent.RunStopException("Jar bank slot lies outside the verified columns.");
            }
            // A slot above the area scrolls with rotation -3 and one below with 3.
            int edge = slot.y < scroll.y ? -1 : 1;
            Point wheelAt = new Point(4 + scroll.x + scroll.width / 2,
                    4 + scroll.y + scroll.height / 2);
            ThievingAgent.moveMouseHumanly(run, wheelAt);
            ThievingAgent.runOnClient(() -> {
                requireSafeHome(run);
                InputInjector.dispatchInput("mouseWheelMoved", new MouseWheelEvent(
                        ThievingAgent.gameCanvas, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                        0, wheelAt.x, wheelAt.y, 0, false,
                        MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, edge * 3));
            });
            ThievingAgent.pause2(run, 100L);
        }
        throw new ThievingAgent.RunStopException("The jar bank slot could not be scrolled into view.");
    }

    /**
     * Drags a jar stack from its slot to slot 27 with a press, eight interpolated drag moves and a
     * release, then confirms that the jar sits at slot 27 and that the total quantity of that jar
     * is unchanged.
     */
    private static void dragJarToSlot28(long run, JarSlot jar) throws Exception {
        if (!isJarName(jar.itemName)) {
            throw new ThievingAgent.RunStopException("Only an eligible jar can be moved to slot 28.");
        }
        SpawnActions.openTab(run, "inventory");
        Point source = inventorySlotPoint(jar.slot);
        Point target = inventorySlotPoint(BATCH_TARGET_SLOT);
        // An array so the client-thread lambda can record that the press was sent; the release in
        // finally is dispatched only in that case.
        boolean[] pressed = {false};
        long before = readJarSlots(3214, true).stream()
                .filter(item -> item.itemId == jar.itemId).mapToLong(item -> item.quantity).sum();
        ThievingAgent.moveMouseHumanly(run, source);
        ThievingAgent.pause2(run, 100L);
        try {
            ThievingAgent.runOnClient(() -> {
                requireSafeHome(run);
                // Checked on the client thread right before pressing, so a jar that moved after
                // the points were computed is not dragged.
                if (readJarSlots(3214, true).stream().noneMatch(item -> item.itemId == jar.itemId
                        && item.slot == jar.slot)) {
                    throw new ThievingAgent.RunStopException("Jar moved before drag.");
                }
                pressed[0] = true;
                InputInjector.dispatchInput("mousePressed", new MouseEvent(
                        ThievingAgent.gameCanvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        MouseEvent.BUTTON1_DOWN_MASK, source.x, source.y, 1, false,
                        MouseEvent.BUTTON1));
            });
            ThievingAgent.pause2(run, 300L);
            for (int step = 1; step <= 8; step++) {
                // Step k lies k/8 of the way, so source x 100 and target x 180 give 110, 120 and
                // so on up to 180, with the last step on the target.
                Point point = new Point(source.x + (target.x - source.x) * step / 8,
                        source.y + (target.y - source.y) * step / 8);
                ThievingAgent.runOnClient(() -> {
                    requireSafeHome(run);
                    InputInjector.dispatchInput("mouseDragged", new MouseEvent(
                            ThievingAgent.gameCanvas, MouseEvent.MOUSE_DRAGGED,
                            System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK,
                            point.x, point.y, 0, false, MouseEvent.NOBUTTON));
                });
                ThievingAgent.pause2(run, 30L);
            }
        } finally {
            if (pressed[0]) {
                // The release goes straight to the client's mouseReleased at the target point,
                // even when a drag step threw.
                ThievingAgent.runOnClient(() -> ThievingAgent.client.getClass()
                        .getMethod("mouseReleased", MouseEvent.class)
                        .invoke(ThievingAgent.client, new MouseEvent(
                                ThievingAgent.gameCanvas, MouseEvent.MOUSE_RELEASED,
                                System.currentTimeMillis(), 0, target.x, target.y, 1, false,
                                MouseEvent.BUTTON1)));
            }
        }
        ThievingAgent.waitUntil(run, () -> readJarSlots(3214, true).stream()
                .anyMatch(item -> item.itemId == jar.itemId && item.slot == BATCH_TARGET_SLOT), 4_000L,
                "Moving the final jar batch to slot 28 was not confirmed.");
        long after = readJarSlots(3214, true).stream()
                .filter(item -> item.itemId == jar.itemId).mapToLong(item -> item.quantity).sum();
        // A different total across the drag stops the run before any open click.
        if (after != before) {
            throw new ThievingAgent.RunStopException(
                    "Jar contents changed during the drag; the batch will be rechecked before another click.");
        }
        ThievingAgent.pause2(run, 100L);
    }

    /**
     * Does nothing while disarmed; otherwise clears the definition cache and runs openJars with
     * steps tied to this run id. It returns normally only when openJars finds no eligible jar
     * left, which the log line after it reports.
     */
    static void openBankedJars(long run) throws Exception {
        if (openState.done) {
            return;
        }
        definitionCache.clear();
        ImplingTeleports.setStatus("Opening banked jars");
        openJars(openState, new JarOpenSteps() {
            @Override
            public boolean active() {
                return ThievingAgent.isRunCurrent(run);
            }

            @Override
            public long time() {
                return ThievingAgent.nowMillis();
            }

            @Override
            public void checkpoint() throws Exception {
                requireSafeHome(run);
            }

            @Override
            public void bank() throws Exception {
                BankAllRoutine.bankAllForImplings(run);
            }

            @Override
            public void openBank() throws Exception {
                openJarTab(run);
            }

            @Override
            public BankView view() throws Exception {
                // The reads run on the game thread; the bank container is read only while a bank
                // root is primary, otherwise that list is empty.
                BankView[] result = {null};
                GameThreadDispatcher.runOnGameThread(() -> {
                    checkpoint();
                    result[0] = new BankView(readJarSlots(3214, true),
                            BankOpening.isBankRoot(BankHelper.getPrimaryId())
                                    ? readJarSlots(BANK_ITEMS_WIDGET, false)
                                    : List.of());
                });
                return result[0];
            }

            @Override
            public void withdraw(JarSlot jar) throws Exception {
                withdrawJar(run, jar);
            }

            // Also selects the inventory tab, from which the slot 27 clicks and drags work.
            @Override
            public void closeBank() throws Exception {
                BankHelper.closeBankPrompt(run);
                SpawnActions.openTab(run, "inventory");
            }

            @Override
            public void last(JarSlot jar) throws Exception {
                dragJarToSlot28(run, jar);
            }

            @Override
            public boolean open(JarSlot expected) throws Exception {
                checkpoint();
                String action = findOpenAction(loadItemDefinition(expected.itemId));
                // A click is allowed only while no bank is primary or open and slot 27 of
                // container 3214 still holds this jar; the matcher repeats the guard when the
                // entry is ready.
                ThievingAgent.BooleanCheck guard = () -> BankHelper.getPrimaryId() == -1
                        && BankHelper.getOpenId() == -1
                        && readJarSlots(3214, true).stream()
                                .anyMatch(item -> item.slot == BATCH_TARGET_SLOT
                                        && item.itemId == expected.itemId);
                if (!guard.get()) {
                    return false;
                }
                SpawnActions.ItemMatcher matcher = (option, opcode, itemId, slot, widgetId) ->
                        matchesJarAction(option, opcode, itemId, slot, widgetId, expected,
                                action) && guard.get();
                // Tries first at the current mouse position, then hovers slot 27 and tries once
                // more.
                if (SpawnActions.runWhenReady(run, matcher)) {
                    return true;
                }
                ThievingAgent.moveMouseHumanly(run, inventorySlotPoint(BATCH_TARGET_SLOT));
                ThievingAgent.pause2(run, 50L);
                return SpawnActions.runWhenReady(run, matcher);
            }

            @Override
            public void pause(long milliseconds) throws Exception {
                ThievingAgent.pause2(run, milliseconds);
            }

            @Override
            public void report(String message) {
                ThievingAgent.log("Impling jars: " + message);
                ThievingAgent.setStatus("Impling jars: " + message);
            }
        }, ThievingAgent.random);
        ThievingAgent.log("Impling jar opening finished; continuing with the selected hunting loadout.");
    }
}
