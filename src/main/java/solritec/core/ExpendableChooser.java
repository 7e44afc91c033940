package solritec.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ExpendableChooser {
    private static final Pattern NUMBER_PATTERN = Pattern.compile("");

    private ExpendableChooser() {
    }

    static int priorityOf(String name) {
        String normalized = SlayerTasks.normalize(name);
        if (normalized.matches("(?:empty )?(?:vial|flask)")) {
            return 0;
        }
        if (BoostPolicy.matchesPotionName(name, "magic") || BoostPolicy.matchesPotionName(name, "ranging")) {
            return 1;
        }
        if (Planner.isDeathWarning(name)) {
            return 2;
        }
        if (normalized.contains("saradomin brew")) {
            return 3;
        }
        if (normalized.matches("(?:anti-venom|anti venom|antivenom).*")) {
            return 4;
        }
        return Integer.MAX_VALUE;
    }

    static int extractCount(String name) {
        Matcher matcher = NUMBER_PATTERN.matcher(SlayerTasks.normalize(name));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 99;
    }

    static Selection chooseExpendable(List<SpawnActions.InventoryItem> inventory, Set<Integer> protectedIds,
                                      int freeSlots, int targetFreeSlots, CombatKitChecker.ItemLookup lookup)
            throws Exception {
        List<SpawnActions.InventoryItem> droppable = new ArrayList<>();
        SpawnActions.InventoryItem supply = null;
        for (SpawnActions.InventoryItem item : inventory) {
            if (protectedIds.contains(item.itemId)
                    || (priorityOf(item.name) == Integer.MAX_VALUE && !Planner.isSupplyWarning(item.name))) {
                continue;
            }
            CombatKitChecker.LoadoutItem definition = lookup.get(item.itemId);
            List<String> actions = Arrays.asList(definition.actions);
            if (priorityOf(item.name) < Integer.MAX_VALUE
                    && actions.stream().anyMatch(action -> "Drop".equalsIgnoreCase(action))) {
                droppable.add(item);
            }
            if (supply == null && freeSlots < targetFreeSlots && Planner.isSupplyWarning(item.name)
                    && actions.stream().anyMatch(action -> "".equalsIgnoreCase(action))) {
                supply = item;
            }
        }

        droppable.sort(Comparator.comparingInt((SpawnActions.InventoryItem item) -> priorityOf(item.name))
                .thenComparingInt(item -> extractCount(item.name))
                .thenComparingInt(item -> item.slot));
        if (!droppable.isEmpty() && priorityOf(droppable.get(0).name) == 0) {
            return new Selection(droppable.get(0), "Drop");
        }
        if (supply != null) {
            return new Selection(supply, "");
        }
        return droppable.isEmpty() ? null : new Selection(droppable.get(0), "Drop");
    }

    static boolean isAbovePercent(int current, int maximum) {
        return current > 0 && current * 100L / Math.max(1, maximum) > 35L;
    }

    static final class Selection {
        final SpawnActions.InventoryItem item;
        final String action;

        Selection(SpawnActions.InventoryItem item, String action) {
            this.item = item;
            this.action = action;
        }
    }

    /**
     * Decides when to drink, based on the time since the last restart
     * and on how long the player has been free since then.
     */
    static final class DrinkTimer {
        long actionTime;
        long firstSeenTime = -1;
        boolean interrupted;

        void restart(long now) {
            actionTime = now;
            firstSeenTime = -1;
            interrupted = false;
        }

        boolean shouldDrink(long now, boolean fromEvent, boolean busy) {
            if (fromEvent) {
                interrupted = true;
                firstSeenTime = -1;
                return false;
            }
            if (busy) {
                firstSeenTime = -1;
                return false;
            }
            if (firstSeenTime < 0) {
                firstSeenTime = now;
            }
            return now - actionTime >= 8_000L
                    && now - firstSeenTime >= 2_500L
                    && (interrupted || now - actionTime >= 15_000L);
        }
    }

    static final class NoFlaskException extends Exception {
        NoFlaskException() {
            super("All remaining inventory slots contain gear or loot; no expendable flask is available.");
        }
    }
}
