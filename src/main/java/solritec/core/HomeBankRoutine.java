package solritec.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class HomeBankRoutine {
    final Map<Integer, Integer> requiredItems = new LinkedHashMap<>();
    final Map<Integer, BattleScapeActivities.Item> worn = new LinkedHashMap<>();
    private boolean inventoryBanked, equipmentBanked, finished, tripCounted;
    private final boolean tournamentMode, heal; private int attempts; private long nextRestoreTime;

    HomeBankRoutine(BattleScapeActivities.Frame frame, boolean tournament, boolean tournamentMode, boolean heal) {
        this.tournamentMode = tournamentMode; this.heal = heal;
        if (tournament) {
            for (BattleScapeActivities.Item item : frame.inventory) if (BattleScapeActivities.important(item)) requiredItems.merge(item.id, item.quantity, Integer::sum);
            for (BattleScapeActivities.Item item : frame.equipment) worn.put(item.slot, item);
        }
    }

    void requireItem(int id, int quantity) { requiredItems.put(id, quantity); }

    List<BattleScapeActivities.Act> nextAction(BattleScapeActivities.Frame frame, BattleScapeActivities.Cycle cycle) {
        if (finished) return null;
        if (!frame.home) return cycle.home(frame);
        if (heal && (frame.hp < frame.maxHp || frame.prayer < frame.maxPrayer) && !frame.bank && frame.ui.contains("restore")) {
            if (frame.now < nextRestoreTime) return cycle.waitFor("Waiting for health and prayer restoration.");
            if (++attempts > 4) return cycle.fail("Home restoration was not confirmed. Check access to the Box of Health or restoration pool.");
            nextRestoreTime = frame.now + 2200; return cycle.ui(frame, "restore", "Restoring at the Box of Health / restoration pool.");
        }
        if (!frame.bank) {
            if (inventoryBanked) {
                for (BattleScapeActivities.Item item : worn.values())
                    if (frame.equipment.stream().noneMatch(wearing -> wearing.slot == item.slot && wearing.id == item.id)) {
                        BattleScapeActivities.Item carried = frame.inventory.stream().filter(candidate -> candidate.id == item.id).findFirst().orElse(null);
                        if (carried != null) return cycle.one(frame, BattleScapeActivities.Act.item(carried, carried.has("Wield") ? "Wield" : "Wear"), "Restoring saved equipment.", 900);
                    }
            }
            if (inventoryBanked && equipmentBanked && hasAllRequired(frame)) { finished = true; cycle.pauseReady = true; return null; }
            return cycle.ui(frame, "open-bank", "Opening the Home bank.");
        }
        if (frame.bagCount > 0) {
            if (!frame.ui.contains("bag-bank")) return cycle.fail("The looting bag contains items, but its Deposit-loot control is unavailable. Empty it manually before restarting.");
            return cycle.ui(frame, "bag-bank", "Banking the looting-bag contents.");
        }
        if (!inventoryBanked) {
            if (!frame.inventory.isEmpty()) return cycle.ui(frame, "deposit-inventory", "Banking the full inventory.");
            inventoryBanked = true; if (!tripCounted) { cycle.trips += 1; tripCounted = true; }
        }
        if (tournamentMode && !equipmentBanked) {
            if (!frame.equipment.isEmpty()) return cycle.ui(frame, "deposit-equipment", "Banking equipment before tournament entry.");
            equipmentBanked = true;
        }
        if (!tournamentMode) equipmentBanked = true;
        for (BattleScapeActivities.Item item : worn.values()) {
            boolean equipped = frame.equipment.stream().anyMatch(wearing -> wearing.slot == item.slot && wearing.id == item.id);
            if (!equipped) {
                if (frame.count(item.id) > 0) return cycle.ui(frame, "close", "Closing the bank to equip saved gear.");
                BattleScapeActivities.Item banked = frame.bankItems.stream().filter(candidate -> candidate.id == item.id).findFirst().orElse(null);
                if (banked == null) return cycle.fail("Saved equipment is missing from the bank: " + item.name);
                return cycle.one(frame, BattleScapeActivities.Act.bank(banked, 1), "Withdrawing saved equipment: " + item.name, 1000);
            }
        }
        for (Map.Entry<Integer, Integer> required : requiredItems.entrySet()) {
            int missing = required.getValue() - frame.count(required.getKey()); if (missing <= 0) continue;
            BattleScapeActivities.Item banked = frame.bankItems.stream().filter(item -> item.id == required.getKey() && item.quantity > 0).findFirst().orElse(null);
            if (banked == null) return cycle.fail("The bank is missing required supplies (item " + required.getKey() + ").");
            return cycle.one(frame, BattleScapeActivities.Act.bank(banked, Math.min(missing, banked.quantity)), "Withdrawing " + banked.name + ".", 1000);
        }
        return cycle.ui(frame, "close", "Closing the bank before continuing.");
    }

    private boolean hasAllRequired(BattleScapeActivities.Frame frame) {
        for (Map.Entry<Integer, Integer> required : requiredItems.entrySet()) if (frame.count(required.getKey()) < required.getValue()) return false;
        for (BattleScapeActivities.Item item : worn.values()) if (frame.equipment.stream().noneMatch(wearing -> wearing.slot == item.slot && wearing.id == item.id)) return false;
        return true;
    }
}
