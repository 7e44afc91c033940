package solritec.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Prepares the Ahrim's staff Blood Barrage setup: the kit definitions, the autocast configuration
 * and the Ancients checks.
 */
final class BloodPreparation {
	static final String bloodPrepPreset = "CoX Blood Preparation",
			budgetBloodPreset = "CoX Budget Blood";
	static final int staffId = 4710, staffCombatRoot = 328,
			spellSelectGroup = 350, spellSelectChild = 108,
			spellPickerRoot = 1689, bloodBarrageChild = 13_178;
	// The Ahrim's staff loadout and the full Blood raid loadout built on it.
	static final GearSwitch.StyleLoadout ahrimKit = buildAhrimKit();
	/**
	 * buildBloodKit reads ahrimKit, so this declaration must stay below ahrimKit. If it is moved
	 * above, static initialization sees null.
	 */
	static final GearSwitch.StyleLoadout bloodKit = buildBloodKit();

	interface BloodSpellSteps {
		void checkpoint() throws Exception;

		void open() throws Exception;

		void select() throws Exception;

		boolean acknowledged() throws Exception;
	}

	interface StaffSpellSteps {
		void checkpoint() throws Exception;

		void combatTab() throws Exception;

		void awaitStaff() throws Exception;

		int root() throws Exception;

		boolean active() throws Exception;

		boolean openSelect() throws Exception;

		void awaitDisabledOrPicker() throws Exception;

		void awaitPicker() throws Exception;
	}

	/**
	 * A checkpoint runs before and after each client action, so a stop or a lost kit aborts before
	 * the next click.
	 */
	static void runBloodSpellSteps(BloodSpellSteps steps) throws Exception {
		steps.checkpoint();
		steps.open();
		steps.checkpoint();
		steps.select();
		steps.checkpoint();
		if (!steps.acknowledged()) {
			throw new ThievingAgent.RunStopException("Blood Barrage autocast was not acknowledged; no attack was sent.");
		}
	}

	static void runStaffSpellSteps(StaffSpellSteps steps) throws Exception {
		runStaffSpellSteps(steps, spellPickerRoot);
	}

	// An already active autocast is turned off before the picker is opened.
	static void runStaffSpellSteps(StaffSpellSteps steps,
			int challengeRoot) throws Exception {
		// Picker root already showing means the picker is already open, so there is nothing to do.
		// This is checked again after the checkpoint in case it opened meanwhile.
		steps.checkpoint();
		steps.combatTab();
		steps.awaitStaff();
		if (steps.root() == challengeRoot) {
			return;
		}
		steps.checkpoint();
		if (steps.root() == challengeRoot) {
			return;
		}
		if (steps.root() != staffCombatRoot) {
			throw new ThievingAgent.RunStopException("The staff combat layout changed before spell selection.");
		}
		// An active autocast is toggled off first, then reopened. A failed Select is tolerated
		// only if the picker opened anyway.
		if (steps.active()) {
			if (!steps.openSelect() && steps.root() != challengeRoot) {
				throw new ThievingAgent.RunStopException("The active staff spell could not be opened for replacement.");
			}
			steps.awaitDisabledOrPicker();
			steps.checkpoint();
			if (steps.root() == challengeRoot) {
				return;
			}
			if (steps.root() != staffCombatRoot || steps.active()) {
				throw new ThievingAgent.RunStopException("The old staff autocast did not turn off before Blood selection.");
			}
		}
		if (!steps.openSelect() && steps.root() != challengeRoot) {
			throw new ThievingAgent.RunStopException("The native staff spell selector was not found.");
		}
		steps.awaitPicker();
		steps.checkpoint();
		if (steps.root() != challengeRoot) {
			throw new ThievingAgent.RunStopException("The native staff spell picker was not confirmed.");
		}
	}

	// Reads the autocast state through the select widget's client binding.
	static boolean active() throws Exception {
		// The select widget's binding must be exactly {{5, spellSelectChild, 0}}. Any other layout
		// throws instead of reading a wrong autocast state.
		Object guard = ThievingAgent.getWidget(spellSelectGroup);
		Object binding = guard == null ? null : ThievingAgent.getField2(guard, "X");
		if (guard == null || !java.util.Arrays.deepEquals(
				(int[][]) binding, new int[][] {{5, spellSelectChild, 0}})) {
			throw new ThievingAgent.RunStopException("The native staff autocast binding changed.");
		}
		Object result = ThievingAgent.client.getClass().getMethod("a",
				guard.getClass(), int.class).invoke(ThievingAgent.client, guard, 0);
		return ThievingAgent.toInt(result) == 1;
	}

	static void prepareBloodBarrage(long generation) throws Exception {
		configureBloodBarrage(generation, false);
	}

	static void configureBloodBarrage(long generation,
			boolean useRecoveryKit) throws Exception {
		// The recovery kit tops Magic up to 92 here and again in each checkpoint. The standard kit
		// instead aborts on low Magic.
		if (useRecoveryKit) {
			CoxMagic.ensureMagic(generation, 92);
		}
		runBloodSpellSteps(new BloodSpellSteps() {
			@Override
			public void checkpoint() throws Exception {
				ThievingAgent.checkRunning(generation);
				if (useRecoveryKit) {
					CoxRecoveryKit.validateKitRequirements();
					verifyAncients();
				} else {
					checkKit(false);
				}
				int staff = useRecoveryKit ? CoxRecoveryKit.getMagicWeaponId() : staffId;
				// The staff must be the equipped item in slot 3. The recovery kit supplies its own
				// weapon id.
				if (SpawnActions.items(1688).stream().noneMatch(item -> item.slot == 3 && item.itemId == staff)) {
					throw new ThievingAgent.RunStopException("The saved Blood staff must be equipped before configuring Blood Barrage.");
				}
				if (SpawnActions.currentStat(6) < 92) {
					if (!useRecoveryKit) {
						throw new ThievingAgent.RunStopException("Blood Barrage needs restored Magic92 before autocast or attack.");
					}
					CoxMagic.ensureMagic(generation, 92);
				}
			}

			@Override
			public void open() throws Exception {
				BloodPreparation.runStaffSpellSteps(new StaffSpellSteps() {
					@Override
					public void checkpoint() throws Exception {
						ThievingAgent.checkRunning(generation);
					}

					@Override
					public void combatTab() throws Exception {
						SpawnActions.openTab(generation, "combat");
					}

					@Override
					public int root() throws Exception {
						return BankHelper.getResolvedId();
					}

					@Override
					public boolean active() throws Exception {
						return BloodPreparation.active();
					}

					@Override
					public void awaitStaff() throws Exception {
						ThievingAgent.waitUntil(generation, () -> root() == staffCombatRoot
								|| root() == spellPickerRoot, 3_500,
								"The equipped staff's combat layout did not finish loading.");
					}

					@Override
					public boolean openSelect() throws Exception {
						return BankHelper.clickItem(generation, staffCombatRoot, spellSelectGroup,
								action -> SlayerTasks.normalize(action).equals("select"));
					}

					@Override
					public void awaitDisabledOrPicker() throws Exception {
						ThievingAgent.waitUntil(generation, () -> root() == spellPickerRoot
								|| root() == staffCombatRoot && !active(), 3_500,
								"The previous staff autocast did not turn off; no second Select was sent.");
					}

					@Override
					public void awaitPicker() throws Exception {
						ThievingAgent.waitUntil(generation, () -> root() == spellPickerRoot, 3_500,
								"The native combat spell picker did not open.");
					}
				});
			}

			@Override
			public void select() throws Exception {
				// The spell label must read exactly "level 92 : blood barrage", and the matched
				// entry must use opcode 315 with param bloodBarrageChild. Both checks guard
				// against clicking a different spell.
				if (!SlayerTasks.normalize(BankHelper.getItemName(13181)).equals("level 92 : blood barrage")
						|| !BankHelper.tryInteract(generation,
								spellPickerRoot, bloodBarrageChild,
								action -> SlayerTasks.normalize(action).equals("ok"),
								(action, opcode, arg1, arg2, param) -> opcode == 315
										&& param == bloodBarrageChild, () -> {
								})) {
					throw new ThievingAgent.RunStopException("The native Blood Barrage combat spell was not found.");
				}
			}

			@Override
			public boolean acknowledged() throws Exception {
				// Waits up to 3,500 ms for the combat tab to return with autocast active.
				ThievingAgent.waitUntil(generation, () -> BankHelper.getResolvedId() == staffCombatRoot
						&& BloodPreparation.active(), 3_500,
						"Blood Barrage selection was not acknowledged by the staff combat tab.");
				return true;
			}
		});
		ThievingAgent.log("CoX Blood Barrage native selection and autocast acknowledgement confirmed.");
	}

	static boolean isBloodPreset(String preset) {
		return bloodPrepPreset.equals(preset) || budgetBloodPreset.equals(preset)
				|| "CoX Budget Recovery III".equals(preset)
				|| CoxRoutine.isActiveRoomKey(preset);
	}

	private static GearSwitch.StyleLoadout buildBloodKit() {
		Map<GearSwitch.Style, Map<Integer, Integer>> styles
				= new EnumMap<>(GearSwitch.Style.class);
		// Each style map is copied before it is changed, so ahrimKit keeps its own maps. Styles
		// other than these three still share the maps from ahrimKit.
		styles.putAll(ahrimKit.styleItems);
		Map<Integer, Integer> melee = new HashMap<>(
				styles.get(GearSwitch.Style.MELEE));
		melee.putAll(Map.of(4, 13_884, 7, 13_890, 5, 17_273));
		styles.put(GearSwitch.Style.MELEE, melee);
		Map<Integer, Integer> ranged = new HashMap<>(
				styles.get(GearSwitch.Style.RANGED));
		ranged.putAll(Map.of(4, 13_870, 7, 13_873));
		styles.put(GearSwitch.Style.RANGED, ranged);
		Map<Integer, Integer> magic = new HashMap<>(
				styles.get(GearSwitch.Style.MAGIC));
		// Magic drops slot 5 entirely rather than replacing it.
		magic.remove(5);
		magic.putAll(Map.of(4, 13_858, 7, 13_861));
		styles.put(GearSwitch.Style.MAGIC, magic);
		return new GearSwitch.StyleLoadout(styles, Set.of(12_926));
	}

	// Everything except the melee set, plus supplies; must fill exactly 28 slots.
	static List<CoxBudgetKit.KitItem> raidKit() {
		// The TreeSet gives ascending item ids, so the kit order is the same on every call. Melee
		// items are left out.
		List<CoxBudgetKit.KitItem> kit = new ArrayList<>();
		java.util.Set<Integer> equipped = new HashSet<>(
				bloodKit.styleItems.get(GearSwitch.Style.MELEE).values());
		for (int item : new TreeSet<>(bloodKit.allItems())) {
			if (!equipped.contains(item)) {
				kit.add(new CoxBudgetKit.KitItem(item, 1));
			}
		}
		for (int item : new int[] {1_275, 12_908, 2_452}) {
			kit.add(new CoxBudgetKit.KitItem(item, 1));
		}
		for (int rune : new int[] {560, 565, 566}) {
			kit.add(new CoxBudgetKit.KitItem(rune, 10_000));
		}
		for (int charge = 0; charge < 5; charge++) {
			kit.add(new CoxBudgetKit.KitItem(23_399, 1));
		}
		kit.add(new CoxBudgetKit.KitItem(20_559, 1));
		kit.add(new CoxBudgetKit.KitItem(23_303, 1));
		for (int i = 0; i < 8; i++) {
			kit.add(new CoxBudgetKit.KitItem(23_351, 1));
		}
		kit.add(new CoxBudgetKit.KitItem(15_272, 1));
		// The fixed supplies add up to 22 entries (3+3+5+1+1+8+1). The non-melee gear must
		// therefore contribute exactly 6 distinct ids.
		if (kit.size() != 28) {
			throw new IllegalStateException(
					"The complete Blood raid kit does not fit28slots");
		}
		return List.copyOf(kit);
	}

	private static GearSwitch.StyleLoadout buildAhrimKit() {
		Map<GearSwitch.Style, Map<Integer, Integer>> styles
				= new EnumMap<>(GearSwitch.Style.class);
		styles.putAll(CoxBudgetKit.budgetLayout.styleItems);
		Map<Integer, Integer> magic = new HashMap<>(
				styles.get(GearSwitch.Style.MAGIC));
		magic.put(3, staffId);
		styles.put(GearSwitch.Style.MAGIC, magic);
		return new GearSwitch.StyleLoadout(styles, Set.of(12_926));
	}

	static List<CoxBudgetKit.KitItem> supplies() {
		List<CoxBudgetKit.KitItem> kit = new ArrayList<>();
		for (int rune : new int[] {560, 565, 566}) {
			kit.add(new CoxBudgetKit.KitItem(rune, 10_000));
		}
		kit.add(new CoxBudgetKit.KitItem(12_908, 1));
		for (int i = 0; i < 4; i++) {
			kit.add(new CoxBudgetKit.KitItem(23_399, 1));
		}
		for (int i = 0; i < 8; i++) {
			kit.add(new CoxBudgetKit.KitItem(23_351, 1));
		}
		// 16 fixed entries (3+1+4+8) are padded with 12 copies of 15_272 to reach 28.
		while (kit.size() < 28) {
			kit.add(new CoxBudgetKit.KitItem(15_272, 1));
		}
		return List.copyOf(kit);
	}

	static void selectAncientsPreset(ClassLoader detection,
			Object presets) throws Exception {
		Class<?> choiceType = Class.forName("rs.gui.b.a$a", false, detection);
		Object ancients = null;
		// If several choices are labelled "Ancients", the last one wins. The selection is read
		// back afterwards.
		for (Object choice : choiceType.getEnumConstants()) {
			if (String.valueOf(ThievingAgent.invokeGetter(choice, "b")).equals("Ancients")) {
				ancients = choice;
			}
		}
		if (ancients == null) {
			throw new ThievingAgent.RunStopException("The native Ancients loadout choice was not recognized.");
		}
		presets.getClass().getMethod("a", choiceType).invoke(presets, ancients);
		Object active = ThievingAgent.invokeGetter(presets, "g");
		if (!String.valueOf(ThievingAgent.invokeGetter(active, "b")).equals("Ancients")) {
			throw new ThievingAgent.RunStopException("The native Ancients preset was not acknowledged.");
		}
	}

	static void ensureKitLoaded() throws Exception {
		checkKit(false);
	}

	static void checkKit(boolean fullKit) throws Exception {
		// Uses the unboosted statValue, so drained Magic does not block preparation.
		if (SpawnActions.statValue(6) < 92) {
			throw new ThievingAgent.RunStopException("Blood Barrage preparation needs real Magic92; no raid was entered.");
		}
		java.util.Set<Integer> owned = new HashSet<>();
		for (SpawnActions.InventoryItem item : SpawnActions.items(3214)) {
			owned.add(item.itemId);
		}
		for (SpawnActions.InventoryItem item : SpawnActions.items(1688)) {
			owned.add(item.itemId);
		}
		// The full check needs every Blood kit item. Otherwise only the magic style items of the
		// Ahrim's kit are needed. Inventory and equipment count together.
		Set<Integer> required = fullKit ? bloodKit.allItems()
				: new HashSet<>(ahrimKit.styleItems
						.get(GearSwitch.Style.MAGIC).values());
		if (!owned.containsAll(required)) {
			throw new ThievingAgent.RunStopException("The Ahrim's staff/Blood kit is incomplete.");
		}
		verifyAncients();
	}

	static boolean hasRunes(Map<Integer, Long> items) {
		// Either of these ids must be present with a quantity of exactly 1. Failing that, all
		// three rune ids need at least 1,000 each.
		boolean proc = items.getOrDefault(6_819, 0L) == 1
				|| items.getOrDefault(23_111, 0L) == 1;
		return proc || (items.getOrDefault(560, 0L) >= 1_000
				&& items.getOrDefault(565, 0L) >= 1_000
				&& items.getOrDefault(566, 0L) >= 1_000);
	}

	private static void verifyAncients() throws Exception {
		Map<Integer, Long> items = new HashMap<>();
		for (BarrowsLootTracker.LootEntry item : SpawnActions.inventoryQuantities()) {
			// Stacks of the same id are summed before the rune thresholds are checked.
			items.merge(item.itemId, item.quantity, Long::sum);
		}
		if (!hasRunes(items)) {
			throw new ThievingAgent.RunStopException("Blood Barrage needs its native Rune pouch or all three rune stacks.");
		}
		int[] flags = (int[]) ThievingAgent.getField2(ThievingAgent.client, "eT");
		// The length check keeps index 6 in range before comparing it with 12_855.
		if (flags == null || flags.length <= 6 || flags[6] != 12_855) {
			throw new ThievingAgent.RunStopException("The loaded Blood preparation kit did not activate Ancients.");
		}
	}

	private BloodPreparation() {}

}
