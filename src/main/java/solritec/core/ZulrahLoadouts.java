package solritec.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntFunction;

final class ZulrahLoadouts {
    static GearSwitch.StyleLoadout buildZulrahLoadout(Map<Integer, Integer> base, Map<Integer, Integer> combat,
                                                      Map<Integer, CombatKitChecker.LoadoutItem> definitions) throws ThievingAgent.RunStopException {
        List<Integer> gear = new ArrayList<>();
        for (int slot : new TreeSet<>(combat.keySet())) {
            Integer item = combat.get(slot);
            if (!gear.contains(item)) {
                gear.add(combat.get(slot));
            }
        }
        List<Integer> required = new ArrayList<>(gear);
        // slot 3 holds the weapon
        if (base.containsKey(3)) {
            required.add(base.get(3));
        }

        IntFunction<CombatKitChecker.LoadoutItem> describe =
                itemId -> definitions.getOrDefault(itemId, LoadoutBuilder.getItemDefinition(itemId));
        int rangeWeapon = -1;
        int poweredWeapon = -1;
        for (int item : required) {
            LoadoutBuilder.WeaponStyle style = LoadoutBuilder.getWeaponStyle(describe.apply(item));
            if (rangeWeapon < 0 && style == LoadoutBuilder.WeaponStyle.RANGED) {
                rangeWeapon = item;
            }
            if (poweredWeapon < 0 && style == LoadoutBuilder.WeaponStyle.POWERED) {
                poweredWeapon = item;
            }
        }
        if (rangeWeapon < 0 || poweredWeapon < 0) {
            throw new ThievingAgent.RunStopException("The selected Zulrah loadout needs "
                    + (rangeWeapon < 0 ? "a ranged weapon" : "")
                    + (rangeWeapon < 0 && poweredWeapon < 0 ? " and " : "")
                    + (poweredWeapon < 0 ? "a powered magic weapon (for example a Trident)" : "")
                    + ". No Enchanted heart or melee weapon is required.");
        }

        Map<GearSwitch.Style, Map<Integer, Integer>> variants = new EnumMap<>(GearSwitch.Style.class);
        Set<Integer> twoHanded = new HashSet<>();
        for (GearSwitch.Style style : List.of(GearSwitch.Style.RANGED, GearSwitch.Style.MAGIC)) {
            Map<Integer, Integer> variant = new HashMap<>(base);
            variant.put(3,
                    style == GearSwitch.Style.MAGIC ? poweredWeapon : rangeWeapon);
            Set<Integer> occupiedSlots = new HashSet<>();
            for (int item : gear) {
                CombatKitChecker.LoadoutItem definition = describe.apply(item);
                if (!LoadoutBuilder.hasWieldAction(definition)
                        || LoadoutBuilder.getCombatStyle(SlayerTasks.normalize(definition.name)) != style) {
                    continue;
                }
                int slot = LoadoutBuilder.getArmourSlot(SlayerTasks.normalize(definition.name));
                if (slot >= 0) {
                    if (!occupiedSlots.add(slot)) {
                        throw new ThievingAgent.RunStopException("The selected Zulrah preset has two "
                                + style + " switches for equipment slot " + slot + ". Keep one per slot.");
                    }
                    variant.put(slot, item);
                }
            }
            // a two-handed weapon leaves slot 5 empty
            if (LoadoutBuilder.isTwoHanded(describe.apply(variant.get(3)))) {
                twoHanded.add(variant.get(3));
                variant.remove(5);
            }
            variants.put(style, variant);
        }
        variants.put(GearSwitch.Style.MELEE, variants.get(GearSwitch.Style.RANGED));
        return new GearSwitch.StyleLoadout(variants, twoHanded);
    }

    private ZulrahLoadouts() {}
}
