package solritec.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

final class LoadoutValidator {
    static String equipVerb(RaidBot.InventoryItem item) {
        for (String verb : new String[]{"Wield", "Wear", "Equip"})
            if (item.has(verb)) return verb;
        return null;
    }

    static List<String> checkLoadout(RaidBot.Snapshot snap, RaidBot.RaidConfig config) {
        List<String> errors = new ArrayList<>();
        EnumMap<RaidBot.CombatStyle, List<Integer>> loadouts = new EnumMap<>(RaidBot.CombatStyle.class);
        List<RaidBot.InventoryItem> items = new ArrayList<>(snap.equipped);
        items.sort(Comparator.comparingInt(item -> item.slot));
        if (items.stream().noneMatch(item -> item.slot == 3))
            errors.add("Wear your complete magic setup, including its weapon, before Play.");
        List<Integer> magic = new ArrayList<>();
        for (RaidBot.InventoryItem item : items) if (!magic.contains(item.itemId)) magic.add(item.itemId);
        loadouts.put(RaidBot.CombatStyle.MAGIC, magic);

        for (RaidBot.CombatStyle style : new RaidBot.CombatStyle[]{RaidBot.CombatStyle.MELEE, RaidBot.CombatStyle.RANGED}) {
            int base = style == RaidBot.CombatStyle.MELEE ? 0 : 6;
            List<Integer> ids = new ArrayList<>();
            for (int slot = base; slot < base + 6; slot++) {
                int itemSlot = slot;
                RaidBot.InventoryItem item = snap.inventory.stream()
                        .filter(candidate -> candidate.containerId == 3214 && candidate.slot == itemSlot)
                        .findFirst().orElse(null);
                if (item == null) continue;
                if (equipVerb(item) == null) {
                    errors.add("Inventory slot " + (slot + 1) + " contains " + item.name
                            + ". Put only " + style.name().toLowerCase(Locale.ROOT)
                            + " equipment in slots " + (base + 1) + " to " + (base + 6) + ".");
                } else if (!ids.contains(item.itemId)) ids.add(item.itemId);
            }
            if (ids.isEmpty()) errors.add("Put " + style.name().toLowerCase(Locale.ROOT)
                    + " switches in inventory slots " + (base + 1) + " to " + (base + 6) + ".");
            loadouts.put(style, ids);
        }
        if (errors.isEmpty()) {
            config.switches.clear();
            config.switches.putAll(loadouts);
        }
        return errors;
    }

    private LoadoutValidator() {}
}
