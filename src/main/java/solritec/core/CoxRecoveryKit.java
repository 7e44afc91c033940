package solritec.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Resolves and validates the recovery kit used for CoX raids.
 */
final class CoxRecoveryKit {
	static final String RAID_NAME = "CoX Budget Recovery III";
	static final int HELM_ID = 12931, SHIELD_ID = 1540, RUNE_POUCH_ID = 6819;
	static final int FIRE_POTION_DOSES = 8, VENOM_POTION_DOSES = 5;
	static final int MELEE_WEAPON_ID = 27242;
	static final GearSwitch.StyleLoadout DEFAULT_LOADOUT = buildDefaultLoadout();
	static final GearSwitch.StyleLoadout ALTERNATE_LOADOUT = buildAlternateLoadout();
	static final int ENCHANTED_HEART_ID = 21095;
	static final int TOXIC_STAFF_ID = 12904;
	static final int SWIFT_BOW_ID = 22218;
	static final int NOXIOUS_HALBERD_ID = 27928;
	static final int BOUND_RUNE_POUCH_ID = 23111;

	static final class KitPlan {
		final GearSwitch.StyleLoadout standardLoadout, alternateLoadout;
		final boolean enchantedHeartPresent;
		/** The preset's inventory and worn items the kit was built from; empty for the defaults. */
		final SlotItems inventory, equipment;
		KitPlan(GearSwitch.StyleLoadout standard, GearSwitch.StyleLoadout alternate,
				boolean heart) {
			this(standard, alternate, heart, new SlotItems(Map.of()), new SlotItems(Map.of()));
		}
		KitPlan(GearSwitch.StyleLoadout standard, GearSwitch.StyleLoadout alternate,
				boolean heart, SlotItems inventory, SlotItems equipment) {
			standardLoadout = standard;
			alternateLoadout = alternate;
			enchantedHeartPresent = heart;
			this.inventory = inventory;
			this.equipment = equipment;
		}
	}

	/** Item ids by slot. */
	static final class SlotItems {
		final Map<Integer, Integer> slots;
		SlotItems(Map<Integer, Integer> slots) { this.slots = Map.copyOf(slots); }
		java.util.Collection<Integer> items() { return slots.values(); }
	}

	private static volatile KitPlan currentKit = new KitPlan(DEFAULT_LOADOUT,
			ALTERNATE_LOADOUT, false);
	private static volatile Map<Integer, CombatKitChecker.LoadoutItem> itemDefinitions = Map.of();

	static void setItemDefinitions(Map<Integer, CombatKitChecker.LoadoutItem> definitions) {
		itemDefinitions = Map.copyOf(definitions);
	}

	static KitPlan buildKit(Map<Integer, Integer> equipment,
			Map<Integer, Integer> withdrawableItems) throws ThievingAgent.RunStopException {
		return LoadoutBuilder.buildLoadout(equipment, withdrawableItems, Map.of());
	}

	static void applyLoadout(LoadoutResolver.SavedLoadout entry) throws ThievingAgent.RunStopException {
		currentKit = LoadoutBuilder.buildLoadout(entry.equipmentIds, entry.slotItemIds,
				itemDefinitions);
		CombatBoost.forPreset("cox").boost = requiresEnchantedHeart()
				? CombatBoost.BoostType.HEART : CombatBoost.BoostType.NONE;
	}

	static GearSwitch.StyleLoadout getPrimaryLoadout() { return currentKit.standardLoadout; }
	static int getMagicWeaponId() { return currentKit.standardLoadout.styleItems.get(
			GearSwitch.Style.MAGIC).get(3); }
	static boolean requiresEnchantedHeart() { return BoostPolicy.wantsHeart(
			CoxSettings.current().boost, currentKit.enchantedHeartPresent); }
	static boolean lacksEnchantedHeart() { return BoostPolicy.wantsPotions(
			CoxSettings.current().boost, currentKit.enchantedHeartPresent); }

	/** True when the alternate (Olm, Vespula) loadout keeps the standard magic weapon, the Blood Barrage staff. */
	static boolean isMagicWeaponChanged() {
		return Objects.equals(currentKit.alternateLoadout.styleItems
						.get(GearSwitch.Style.MAGIC)
						.get(3),
				currentKit.standardLoadout.styleItems
						.get(GearSwitch.Style.MAGIC)
						.get(3));
	}

	static boolean hasEnchantedHeartItem(List<SpawnActions.InventoryItem> kitItems) {
		if (!requiresEnchantedHeart()) return true;
		return kitItems.stream().anyMatch(item -> item.itemId == ENCHANTED_HEART_ID
				&& SlayerTasks.normalize(item.name).equals("enchanted heart"));
	}

	/** Returns the slot of a surplus flask to replace, or -1 when an Antifire is already saved. */
	static int findAntifireSlot(Map<Integer, Integer> bankItems)
			throws ThievingAgent.RunStopException {
		if (bankItems.values().stream().anyMatch(AntifireSetup::isAntifireId)) return -1;
		for (int tradeId : new int[] {23399, 23351}) {
			int slot = -1, count = 0;
			for (var item : bankItems.entrySet()) {
				if (item.getValue() == tradeId) {
					count++;
					slot = Math.max(slot, item.getKey());
				}
			}
			if (count > (tradeId == 23399 ? FIRE_POTION_DOSES : VENOM_POTION_DOSES)) return slot;
		}
		throw new ThievingAgent.RunStopException(
				"Save a usable Antifire potion in the recovery kit, or leave a surplus full restore/brew flask for automatic replacement.");
	}

	private static GearSwitch.StyleLoadout buildDefaultLoadout() {
		EnumMap<GearSwitch.Style, Map<Integer, Integer>> styles = new EnumMap<>(
				GearSwitch.Style.class);
		for (GearSwitch.Style style : GearSwitch.Style.values()) {
			Map<Integer, Integer> items = new HashMap<>(
					BloodPreparation.bloodKit.styleItems.get(style));
			items.put(0, HELM_ID);
			if (style == GearSwitch.Style.MELEE) items.put(3, MELEE_WEAPON_ID);
			if (style != GearSwitch.Style.RANGED) items.put(5, SHIELD_ID);
			styles.put(style, items);
		}
		// 12926 is the two-handed Toxic blowpipe
		return new GearSwitch.StyleLoadout(styles, Set.of(12926));
	}

	private static GearSwitch.StyleLoadout buildAlternateLoadout() {
		EnumMap<GearSwitch.Style, Map<Integer, Integer>> styles = new EnumMap<>(
				GearSwitch.Style.class);
		styles.putAll(DEFAULT_LOADOUT.styleItems);
		Map<Integer, Integer> magic = new HashMap<>(styles.get(GearSwitch.Style.MAGIC));
		magic.put(3, 12899);
		styles.put(GearSwitch.Style.MAGIC, magic);
		return new GearSwitch.StyleLoadout(styles, Set.of(12926));
	}

	static GearSwitch.StyleLoadout getLoadoutFor(RaidRules.LootSource room) {
		return room == RaidRules.LootSource.VESPULA || room == RaidRules.LootSource.OLM
				? currentKit.alternateLoadout : currentKit.standardLoadout;
	}

	static Set<Integer> getAllItemIds() {
		Set<Integer> ids = new HashSet<>(currentKit.standardLoadout.allItems());
		ids.addAll(currentKit.alternateLoadout.allItems());
		if (requiresEnchantedHeart()) ids.add(ENCHANTED_HEART_ID);
		return ids;
	}

	static List<CoxBudgetKit.KitItem> supplies() {
		List<CoxBudgetKit.KitItem> items = new ArrayList<>();
		// Items of the default melee style are worn, so they are not packed.
		Set<Integer> previewed = new HashSet<>(DEFAULT_LOADOUT.styleItems
				.get(GearSwitch.Style.MELEE).values());
		Set<Integer> loadoutItems = new HashSet<>(DEFAULT_LOADOUT.allItems());
		loadoutItems.addAll(ALTERNATE_LOADOUT.allItems());
		for (int id : new TreeSet<>(loadoutItems)) {
			if (!previewed.contains(id)) items.add(new CoxBudgetKit.KitItem(id, 1));
		}
		for (int consumable : new int[] {RUNE_POUCH_ID, 1275, 12908, 12908, 2452}) {
			items.add(new CoxBudgetKit.KitItem(consumable, 1));
		}
		for (int dose = 0; dose < 8; dose++) items.add(new CoxBudgetKit.KitItem(23399, 1));
		items.add(new CoxBudgetKit.KitItem(20559, 1));
		items.add(new CoxBudgetKit.KitItem(23303, 1));
		for (int dose = 0; dose < VENOM_POTION_DOSES; dose++) {
			items.add(new CoxBudgetKit.KitItem(23351, 1));
		}
		items.add(new CoxBudgetKit.KitItem(15272, 1));
		if (items.size() != 28) {
			throw new IllegalStateException("The complete hybrid kit does not fit28slots");
		}
		return List.copyOf(items);
	}

	static void validateKitRequirements() throws Exception {
		List<String> missingStats = CoxBudgetKit.missingStatShortfalls();
		if (SpawnActions.statValue(1) < 75) missingStats.add("Defence75 for the recovery armour");
		if (!missingStats.isEmpty()) throw new ThievingAgent.RunStopException(
				"The sustain raid kit needs: " + String.join(", ", missingStats));
		Set<Integer> available = new HashSet<>();
		for (var item : SpawnActions.items(3214)) available.add(item.itemId);
		for (var item : SpawnActions.items(1688)) available.add(item.itemId);
		Set<Integer> missing = new TreeSet<>(getAllItemIds());
		missing.removeAll(available);
		if (!missing.isEmpty()) {
			throw new ThievingAgent.RunStopException(
					"The sustain raid switch kit is missing item IDs: " + missing);
		}
		if (SpawnActions.items(3214).stream().noneMatch(CoxRecoveryKit::isRunePouch)) {
			throw new ThievingAgent.RunStopException(
					"The recovery raid kit needs its native Rune pouch; no raid was entered.");
		}
	}

	static boolean isRunePouch(SpawnActions.InventoryItem item) {
		return item.itemId == RUNE_POUCH_ID && SlayerTasks.normalize(item.name).equals("rune pouch")
				|| item.itemId == BOUND_RUNE_POUCH_ID && SlayerTasks.normalize(item.name).equals("bound rune pouch");
	}

	static boolean isKitComplete(List<SpawnActions.InventoryItem> kit) {
		return listKitMissing(kit).isEmpty();
	}

	/** Lists the consumables missing from the given kit. */
	static List<String> listKitMissing(List<SpawnActions.InventoryItem> kit) {
		List<String> missing = new ArrayList<>();
		if (VespulaRoom.findAntiVenom(kit) == null) missing.add("Anti-venom dose 0/1");
		if (kit.stream().noneMatch(AntifireSetup::isAntifirePotion)) missing.add("Antifire dose 0/1");
		return missing;
	}

	private CoxRecoveryKit() {}
}
