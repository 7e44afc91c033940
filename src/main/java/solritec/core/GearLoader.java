/*
 * Loads and checks the ToB magic kit. validateSavedKit looks for a rune pouch in containers 3214
 * and 1688 and checks the "eT" client array. It drinks the heart boost and throws
 * RaidStartException when the Magic level, brews or restores fall short. equipLoadout applies a
 * copy of the standard loadout with item 21652 in slot 3 of the magic style, and selects rapid
 * when that item was not already present. equipLoadoutStyle applies either saved loadout for any
 * style, and freezeMagicLevel and freezeSpellName map a level to a freeze spell tier.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** ToB preset selection, style switching, and attack-boost maintenance. */
final class GearLoader {
    /**
     * equipLoadout calls this before switching gear, so the result tells whether item 21652 is
     * about to be newly placed in slot 3.
     */
    static boolean hasPouchItem(int itemId) throws Exception {
        return SpawnActions.items(1688).stream()
                .anyMatch(item -> item.slot == 3 && item.itemId == itemId);
    }

    static void equipLoadoutStyle(long runId, TobLoadoutSettings.SavedLoadout saved, GearSwitch.Style style,
                           boolean standard) throws Exception {
        // The style is recorded before the switch. The hook refreshes the scene snapshot only
        // while a raid is active.
        TheatreRaid.attackStyle = style;
        GearSwitch.applyGearStyleWithHook(runId,
                standard ? saved.layout.standardLoadout : saved.layout.alternateLoadout, style,
                () -> { if (TheatreRaid.raidActive) TobSceneCache.freshSnapshot(); });
    }

    /**
     * Checks the loaded kit: rune pouch and Ancients spellbook, then drinks the boost and
     * checks the Magic level, brews and restores.
     */
    static void validateSavedKit(long runId) throws Exception {
        // Copying into a new list lets both containers be searched in one pass without adding to
        // the list that items returned.
        List<SpawnActions.InventoryItem> gear = new ArrayList<>(SpawnActions.items(3214));
        gear.addAll(SpawnActions.items(1688));
        if (gear.stream().noneMatch(item -> item.itemId == 6819 || item.itemId == 23111)) {
            throw new TobRaidStarter.RaidStartException(
                    "ToB Rune/Bound rune pouch is missing after loading the saved kit.");
        }
        int[] spells = (int[]) ThievingAgent.getField2(ThievingAgent.client, "eT");
        // The length guard keeps the read of element 6 in range. A null or short array is rejected
        // the same way as a different spellbook value.
        if (spells == null || spells.length <= 6 || spells[6] != 12855) {
            throw new TobRaidStarter.RaidStartException(
                    "Save the ToB preset on Ancients for Ice Barrage, then Stop/Play. The saved preset was kept.");
        }
        CombatBoost.forPreset("tob").boost = CombatBoost.BoostType.HEART;
        // Drinking first lets the current-level check see the boosted value. Both statValue(6) and
        // currentStat(6) must each reach 82.
        CombatBoost.forPreset("tob").maybeDrinkBoost(runId);
        if (SpawnActions.statValue(6) < 82
                || SpawnActions.currentStat(6) < 82) {
            throw new TobRaidStarter.RaidStartException(
                    "ToB needs base Magic82 for Ice Blitz after brew restores; "
                    + "Magic94 is recommended for consistent Ice Barrage.");
        }
        if (CoxPotions.findBrewDose(SpawnActions.items(3214)) == null
                || CoxPotions.findRestoreDose(SpawnActions.items(3214)) == null) {
            throw new TobRaidStarter.RaidStartException(
                    "The ToB preset needs Saradomin brews and Super restores.");
        }
    }

    /**
     * The value is compared with Magic levels. For example, 94 or more gives 94, 82 through 93
     * gives 82, and 81 throws.
     */
    static int freezeMagicLevel(int groupSize) throws ThievingAgent.RunStopException {
        if (groupSize >= 94) {
            return 94;
        }
        if (groupSize >= 82) {
            return 82;
        }
        throw new ThievingAgent.RunStopException("Restore Magic82 before freezing ToB healers.");
    }

    static String freezeSpellName(int magic) {
        return magic >= 94 ? "ice barrage" : "ice blitz";
    }

    /** Standard loadout with item 21652 put in slot 3 of the magic style. */
    static GearSwitch.StyleLoadout buildMagicPreset(CoxRecoveryKit.KitPlan layout) {
        // The EnumMap copy does not copy the inner slot maps. The magic map is therefore copied
        // separately, so the put below does not change the saved layout.
        EnumMap<GearSwitch.Style, Map<Integer, Integer>> styles =
                new EnumMap<>(layout.standardLoadout.styleItems);
        Map<Integer, Integer> magic = new HashMap<>(styles.get(GearSwitch.Style.MAGIC));
        magic.put(3, 21652);
        styles.put(GearSwitch.Style.MAGIC, magic);
        Set<Integer> used = new HashSet<>();
        for (Map<Integer, Integer> slots : styles.values()) {
            used.addAll(slots.values());
        }
        // Only two-handed weapons still used by some style are kept. A two-handed weapon that
        // appeared only in the replaced magic slot drops out of the set.
        Set<Integer> twoHanded = new HashSet<>(layout.standardLoadout.twoHandedWeapons);
        twoHanded.retainAll(used);
        return new GearSwitch.StyleLoadout(styles, twoHanded);
    }

    static void equipLoadout(long runId, TobLoadoutSettings.SavedLoadout saved) throws Exception {
        TheatreRaid.attackStyle = GearSwitch.Style.MAGIC;
        // This must be read before applyGearStyle, because after the switch the pouch check would
        // no longer show whether the item was new.
        boolean replace = !hasPouchItem(21652);
        GearSwitch.applyGearStyle(runId, buildMagicPreset(saved.layout), GearSwitch.Style.MAGIC);
        if (replace) {
            // A newly equipped weapon needs the rapid attack style selected.
            SpawnActions.openTab(runId, "combat");
            BankHelper.clickInRoot(runId, BankHelper.getResolvedId(),
                    s -> SlayerTasks.normalize(s).matches("rapid|.*\\(rapid\\).*"));
        }
    }

    private GearLoader() {
    }
}
