package solritec.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntFunction;

import solritec.core.CombatKitChecker.LoadoutItem;

/**
 * Builds CoX room-specific combat loadouts from a saved preset.
 */
final class LoadoutBuilder {

	enum WeaponStyle { NONE, MELEE, RANGED, BLOOD, POWERED }

	private static String getItemName(LoadoutItem item) {
		return SlayerTasks.normalize(item.name);
	}

	/** Detect weapon style from item name. */
	static WeaponStyle getWeaponStyle(LoadoutItem item) {
		String name = getItemName(item);
		if (!hasWieldAction(item)) return WeaponStyle.NONE;
		if (name.contains("trident") || name.contains("sanguinesti")
				|| (name.contains("tumeken") && name.contains("shadow"))) return WeaponStyle.POWERED;
		if (name.contains("blowpipe") || name.contains("bow")) return WeaponStyle.RANGED;
		if (name.contains("staff") || name.contains("sceptre") || name.contains("wand")) return WeaponStyle.BLOOD;
		if (name.contains("pickaxe")) return WeaponStyle.NONE;
		if (name.matches(".*(?:rapier|halberd|sword|blade|whip|scimitar|mace|spear|lance|scythe|maul|dagger|bludgeon|claws|flail|anchor|axe).*"))
			return WeaponStyle.MELEE;
		return WeaponStyle.NONE;
	}

	/** True when the item has a Wear, Wield or Equip action. */
	static boolean hasWieldAction(LoadoutItem item) {
		return item.actions != null && Arrays.stream(item.actions).filter(Objects::nonNull)
				.anyMatch(action -> action.matches("(?i)wear|wield|equip"));
	}

	/** Whether an item requires the off-hand slot to remain empty. */
	static boolean isTwoHanded(LoadoutItem item) {
		String name = getItemName(item);
		return name.contains("blowpipe") || (name.contains("bow") && !name.contains("crossbow"))
				|| name.matches(".*(?:halberd|2h|godsword|scythe|maul|bludgeon|spear|claws|tumeken).*");
	}

	/** Classify a set name into a combat style. */
	static GearSwitch.Style getCombatStyle(String name) {
		if (name.matches(".*(?:ahrim|zuriel|ancestral|virtus|mystic|infinity|dagon.hai|bloodbark|swampbark|elder chaos|void mage|void magic|3rd age mage|enchanted robe).*"))
			return GearSwitch.Style.MAGIC;
		if (name.matches(".*(?:morrigan|karil|armadyl|masori|dragonhide|d.hide|leather|crystal|void ranger|void ranged|3rd age range).*"))
			return GearSwitch.Style.RANGED;
		if (name.matches(".*(?:vesta|statius|bandos|torva|inquisitor|fighter|dharok|verac|guthan|justiciar|obsidian|proselyte).*"))
			return GearSwitch.Style.MELEE;
		return null;
	}

	/** Equipment slot of an armour piece, from its name; -1 when unknown. */
	static int getArmourSlot(String name) {
		if (name.matches(".*(?:helm|mask|hood|hat|coif|cowl|cap)(?:\\b|s\\b).*")) {
			return 0;
		}
		if (name.matches(".*(?:body|top|hauberk|torso|chestplate|brassard).*")) return 4;
		if (name.matches(".*(?:legs|skirt|bottom|chaps|tassets).*")) return 7;
		return -1;
	}

	/** Builds the standard and alternate loadouts from a preset's equipment and inventory. */
	static CoxRecoveryKit.KitPlan buildLoadout(Map<Integer, Integer> equipmentSlots,
			Map<Integer, Integer> inventoryItems, Map<Integer, LoadoutItem> itemCache)
			throws ThievingAgent.RunStopException {
		// Distinct inventory items in slot order.
		List<Integer> allItems = new ArrayList<>();
		for (int slot : new TreeSet<>(inventoryItems.keySet())) {
			Integer itemId = inventoryItems.get(slot);
			if (!allItems.contains(itemId)) allItems.add(inventoryItems.get(slot));
		}
		// The equipped weapon is also a candidate for the style weapons.
		List<Integer> candidates = new ArrayList<>(allItems);
		if (equipmentSlots.containsKey(3)) {
			candidates.add(equipmentSlots.get(3));
		}
		IntFunction<LoadoutItem> definitionFor = id -> itemCache.getOrDefault(id, getItemDefinition(id));
		int melee = equipmentSlots.containsKey(3)
				&& getWeaponStyle(definitionFor.apply(
						equipmentSlots.get(3)))
						== WeaponStyle.MELEE
				? equipmentSlots.get(3)
				: findFirstItemOfStyle(candidates, WeaponStyle.MELEE, definitionFor);
		int ranged = findFirstItemOfStyle(candidates, WeaponStyle.RANGED, definitionFor);
		int staff = candidates.contains(CoxRecoveryKit.TOXIC_STAFF_ID)
				? CoxRecoveryKit.TOXIC_STAFF_ID : findFirstItemOfStyle(candidates, WeaponStyle.BLOOD, definitionFor);
		int powered = findFirstItemOfStyle(candidates, WeaponStyle.POWERED, definitionFor);
		if (powered < 0) powered = staff;

		List<String> missing = new ArrayList<>();
		if (melee < 0) missing.add("melee weapon");
		if (ranged < 0) missing.add("ranged weapon");
		if (staff < 0) missing.add("Blood Barrage staff/wand");
		if (!missing.isEmpty()) {
			throw new ThievingAgent.RunStopException("The selected CoX preset is missing a recognized "
					+ String.join(", ", missing)
					+ ". Save the weapons with Wield/Equip actions in this loadout; their inventory positions may vary.");
		}

		// Each style gets its weapon plus the inventory armour of that style.
		EnumMap<GearSwitch.Style, Map<Integer, Integer>> styles = new EnumMap<>(GearSwitch.Style.class);
		for (GearSwitch.Style style : GearSwitch.Style.values()) {
			Map<Integer, Integer> slots = new HashMap<>(equipmentSlots);
			slots.put(3, style == GearSwitch.Style.MELEE ? melee
					: style == GearSwitch.Style.RANGED ? ranged : staff);
			Set<Integer> usedArmourSlots = new HashSet<>();
			for (int itemId : allItems) {
				LoadoutItem item = definitionFor.apply(itemId);
				if (!hasWieldAction(item)) continue;
				String itemName = getItemName(item);
				if (getCombatStyle(itemName) != style) continue;
				int target = getArmourSlot(itemName);
				if (target < 0) continue;
				if (!usedArmourSlots.add(target)) {
					throw new ThievingAgent.RunStopException(
							"The selected CoX loadout has two " + style
								+ " armour switches for equipment slot "
								+ target + ". Keep one switch for each slot.");
				}
				slots.put(target, itemId);
			}
			if (isTwoHanded(definitionFor.apply(slots.get(3)))) {
				slots.remove(5);
			}
			styles.put(style, slots);
		}
		GearSwitch.StyleLoadout standard = buildLoadoutObject(styles, definitionFor);
		// The alternate loadout swaps the magic weapon for the powered one.
		Map<Integer, Integer> alternateSlots = new HashMap<>(styles.get(GearSwitch.Style.MAGIC));
		alternateSlots.put(3, powered);
		if (isTwoHanded(definitionFor.apply(powered))) {
			alternateSlots.remove(5);
		} else if (equipmentSlots.containsKey(5)) {
			alternateSlots.put(5, equipmentSlots.get(5));
		}
		styles.put(GearSwitch.Style.MAGIC, alternateSlots);
		return new CoxRecoveryKit.KitPlan(standard, buildLoadoutObject(styles, definitionFor),
				candidates.contains(CoxRecoveryKit.ENCHANTED_HEART_ID),
				new CoxRecoveryKit.SlotItems(inventoryItems), new CoxRecoveryKit.SlotItems(equipmentSlots));
	}

	private static int findFirstItemOfStyle(List<Integer> items, WeaponStyle style, IntFunction<LoadoutItem> definitionFor) {
		for (int itemId : items) {
			if (getWeaponStyle(definitionFor.apply(itemId)) == style) return itemId;
		}
		return -1;
	}

	private static GearSwitch.StyleLoadout buildLoadoutObject(Map<GearSwitch.Style, Map<Integer, Integer>> styles, IntFunction<LoadoutItem> definitionFor) {
		Set<Integer> twoHanded = new HashSet<>();
		for (Map<Integer, Integer> slots : styles.values())
			if (isTwoHanded(definitionFor.apply(slots.get(3)))) twoHanded.add(slots.get(3));
		return new GearSwitch.StyleLoadout(styles, twoHanded);
	}

	/** Fallback definitions for a few known items; others get no actions. */
	static LoadoutItem getItemDefinition(int itemId) {
		String name;
		switch (itemId) {
			case 4710: name = "Ahrim's staff"; break;
			case 4712: name = "Ahrim's robetop"; break;
			case 4714: name = "Ahrim's robeskirt"; break;
			case 4736: name = "Karil's leathertop"; break;
			case 4738: name = "Karil's leatherskirt"; break;
			case 12899: name = "Trident of the swamp"; break;
			case CoxRecoveryKit.TOXIC_STAFF_ID: name = "Toxic staff of the dead"; break;
			case 12926: name = "Toxic blowpipe"; break;
			case 13858: name = "Zuriel's robe top"; break;
			case 13861: name = "Zuriel's robe bottom"; break;
			case 13870: name = "Morrigan's leather body"; break;
			case 13873: name = "Morrigan's leather chaps"; break;
			case CoxRecoveryKit.SWIFT_BOW_ID: name = "Swift bow"; break;
			case CoxRecoveryKit.MELEE_WEAPON_ID: name = "Ghrazi rapier"; break;
			case CoxRecoveryKit.NOXIOUS_HALBERD_ID: name = "Noxious halberd"; break;
			default: return new LoadoutItem(itemId, "Unknown #" + itemId, null);
		}
		return new LoadoutItem(itemId, name, new String[]{"Wield"});
	}

	private LoadoutBuilder() {}
}
