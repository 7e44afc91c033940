/*
 * Name and item tests for a setup check. missingRequirements turns inventory and equipment lists
 * into readable gaps, using isSuperRestoreDose for the restore check. canRestock and the name
 * predicates stand alone.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Setup predicates for inventory and equipment checks. */
final class PrerequisiteChecks {
    private PrerequisiteChecks() {}

    static boolean target(String name) {
        return SlayerTasks.normalize(name).equals("undead pker");
    }

    static boolean isUsefulDrop(String name) {
        String normalized = SlayerTasks.normalize(name);
        // Blank names are rejected, as are names containing the whole word bone or bones, such as
        // "big bones".
        return !normalized.isBlank() && !normalized.matches(".*\\bbones?\\b.*");
    }

    static boolean isSuperRestoreDose(SpawnActions.InventoryItem item) {
        // Accepts unflagged super restore flasks with 1 to 6 doses in parentheses, with an
        // optional space before them, that offer a Drink action in any letter case.
        return !item.flagged && SlayerTasks.normalize(item.name).matches("super restore flask ?\\([1-6]\\)")
                && item.actions != null && Arrays.stream(item.actions).filter(Objects::nonNull)
                .anyMatch(action -> action.equalsIgnoreCase("Drink"));
    }

    static boolean canRestock(List<SpawnActions.InventoryItem> freeSpaceItems) {
        // True when the list holds 28 or more entries, or when none of them is a dose.
        return freeSpaceItems.size() >= 28
                || freeSpaceItems.stream().noneMatch(PrerequisiteChecks::isSuperRestoreDose);
    }

    static List<String> missingRequirements(List<SpawnActions.InventoryItem> inventory,
                                            List<SpawnActions.InventoryItem> equipment) {
        List<String> missing = new ArrayList<>();
        // 28 entries counts as no free slot.
        if (inventory.size() >= 28) missing.add("at least one free inventory slot");
        if (inventory.stream().noneMatch(PrerequisiteChecks::isSuperRestoreDose))
            missing.add("unnoted super restore flask doses");
        // The weapon is looked for in equipment slot 3 only.
        if (equipment.stream().noneMatch(item -> item.slot == 3 && SlayerTasks.isUsableItem(item.name)))
            missing.add("an equipped combat weapon");
        return missing;
    }
}
