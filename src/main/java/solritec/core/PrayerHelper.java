package solritec.core;

import java.lang.reflect.Array;

// ========================================================================
// PrayerHelper: Dynamic prayer overlay for combat targets
// ========================================================================
// In the "implings" and "reavers" modes, picks a protection prayer from the
// weapons of nearby players or the names of nearby NPCs interacting with
// the local player, and uses it in place of the preset's prayer.
// Re-evaluated at most every 100ms.

final class PrayerHelper {
    private PrayerHelper() {}

    static volatile String targetPrayer;
    private static long lastCheckTime;

    // Returns the needed protect prayer for the given NPC name, or null to use default.
    static String prayerForNpc(String name) {
        String n = SlayerTasks.normalize(name);
        if (n.matches("elder (?:chaos )?(?:mages?|druids?)|chaos druid|dark wizard|elder chaos druid"))
            return "Protect from Magic";
        return null;
    }

    // Returns the needed protect prayer for the given equipped weapon name, or null for default.
    static String prayerForWeapon(String name) {
        String n = SlayerTasks.normalize(name);
        if (n.matches(".*(?:staff|wand|sceptre|scepter|trident|kodai|tumeken.*shadow).*")) return "Protect from Magic";
        if (n.matches(".*(?:bow|crossbow|blowpipe|ballista|javelin|throwing|dart|knives|knife|chinchompa|atlatl).*")) return "Protect from Missiles";
        if (n.matches(".*(?:sword|whip|rapier|scimitar|dagger|maul|axe|mace|halberd|spear|claws|blade).*")) return "Protect from Melee";
        return null;
    }

    // Reads slot 3 of the player's 12-entry "br" int[]; values from 512 up hold an item id
    // offset by 512. Returns that id, or -1 if the slot holds none.
    static int readTargetIndex(Object player) throws Exception {
        int[] targetSlot = (int[]) ThievingAgent.getField2(player, "br");
        if (targetSlot == null || targetSlot.length != 12 || targetSlot[3] < 512) return -1;
        return targetSlot[3] - 512;
    }

    // Updates targetPrayer from nearby players' weapons and nearby NPCs.
    static void updateTargetPrayer() {
        if (ThievingAgent.client == null) return;
        if (!ThievingAgent.running || (!ThievingAgent.mode.equals("implings") && !ThievingAgent.mode.equals("reavers"))) return;
        if (ThievingAgent.gameState != 30) { return; }
        if (ThievingAgent.nowMillis() - lastCheckTime < 100) return;
        lastCheckTime = ThievingAgent.nowMillis();
        try {
            int myIdx = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di"));
            String prayer = null;
            // --- Player-based prayer: weapon of other players on this plane interacting with us ---
            Object players = ThievingAgent.getField2(ThievingAgent.client, "do");
            Object local = ThievingAgent.invokeGetter(ThievingAgent.client, "aJ");
            for (int i = 0; players != null && i < Array.getLength(players); i++) {
                Object player = Array.get(players, i);
                if (player == null || player == local || i == myIdx) continue;
                if (!Boolean.TRUE.equals(ThievingAgent.invokeGetter(player, "l"))) continue;
                if (!Planner.isPackedIndex(ThievingAgent.toInt(ThievingAgent.getField2(player, "m")), myIdx)) continue;
                Object tile = ThievingAgent.invokeGetter(player, "g");
                if (tile == null || ThievingAgent.toInt(ThievingAgent.invokeGetter(tile, "g")) != ThievingAgent.plane()) continue;
                int targetIndex = readTargetIndex(player);
                if (targetIndex >= 0) {
                    CombatKitChecker.LoadoutItem item = SpawnActions.loadNativeItem(targetIndex);
                    prayer = prayerForWeapon(item.name);
                }
                if (prayer != null) break;
            }
            if (prayer == null) {
                for (SpawnActions.NearbyEntity e : SpawnActions.findNearbyUnbounded(null)) {
                    if (!Planner.isPackedIndex(ThievingAgent.toInt(ThievingAgent.getField2(e.entity, "m")), myIdx)) continue;
                    prayer = prayerForNpc(e.name);
                    if (prayer != null) break;
                }
            }
            targetPrayer = prayer;
        } catch (Exception e) {
            targetPrayer = null;
        }
    }

    // Returns targetPrayer when one is set, otherwise the given prayer.
    static String overrideOrDefault(String prayer) {
        return targetPrayer != null ? targetPrayer : prayer;
    }

    // Orchestrates the full prayer protection cycle for combat targets,
    // including the target-based protection-prayer reaction.
    static void runCycle(long end) throws Exception {
        updateTargetPrayer();
        String mainPrayer = CombatBoost.forPreset(ThievingAgent.mode).prayer.label;
        String needed = overrideOrDefault(mainPrayer);
        if (needed.equals(CombatBoost.PrayerMode.MANUAL.label)) return;
        if (SpawnActions.currentStat(5) <= 0) return; // no prayer points

        if (!SpawnActions.isPrayerActive(needed)) {
            BankHelper.closeBankPrompt(end);
            SpawnActions.enablePrayer(end, needed);
        }
        if (SpawnActions.statValue(5) >= 25 && !SpawnActions.isProtectItemActive())
            SpawnActions.enableProtectItem(end);
    }
}
