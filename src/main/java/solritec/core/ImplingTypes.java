/*
 * Holds impling id sets with their rank order and pure decision helpers. These turn supply and
 * inventory state into the next hunt step, sort nearby NPCs, and classify menu lines, jar names
 * and skull icons. No state is kept beyond the constant sets; every method works from its
 * arguments and the text helpers of DailyLogic and SlayerTasks. implingRank is the shared ordering
 * used by filterAndSort here and by the sighting store's selection and summary.
 */
package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Impling ids, ranks, jar names and hunt decisions.
 */
final class ImplingTypes {

    static final Set<Integer> IMPLING_IDS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(8085, 8086, 8087, 8150, 8151)));
    static final int SPECIAL_WORLD_PORT = 8153;

    static final Set<Integer> IMPLING_NPC_IDS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(26991, 26992, 26993, 26994,
                    27431, 27432, 27433, 27434)));
    static final Set<Integer> BANK_IMPLING_IDS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(21259, 21260)));

    enum HuntMode { HOME, RESTORE, PROTECT, EAT, GUARDIAN, CATCH }

    /** Chooses the next hunt step from the current supplies and state. */
    static HuntMode chooseMode(boolean levelsActive, boolean storageOpen,
                               boolean logoutVisible, int restoreDoses,
                               boolean boostedStats, boolean protectionActive,
                               int filledSlots, int totalSlots,
                               boolean pouchFull,
                               boolean guardianAvailable) {
        // Any one of these three flags sends HOME before supplies are looked at.
        if (levelsActive || storageOpen || logoutVisible) return HuntMode.HOME;
        // HOME when restore doses are at 5 or below, at 25 or below without boosted stats, when no
        // slots are filled, or when slots are at most half full without a full pouch. For example,
        // 10 of 28 slots gives 10*100/28 = 35, which is at most 50.
        if (restoreDoses <= 5
                || (restoreDoses <= 25 && !boostedStats)
                || filledSlots <= 0
                || (filledSlots * 100 / Math.max(1, totalSlots) <= 50 && !pouchFull)) return HuntMode.HOME;
        // Reaching here with 6–25 doses implies boosted stats.
        if (restoreDoses <= 25) return HuntMode.RESTORE;
        if (!protectionActive) return HuntMode.PROTECT;
        // Max(1, totalSlots) prevents division by zero. Above 65 percent, such as 20 of 28 = 71,
        // leads to GUARDIAN or CATCH; 51–65 percent falls through to EAT.
        if (filledSlots * 100 / Math.max(1, totalSlots) > 65) {
            return guardianAvailable ? HuntMode.GUARDIAN : HuntMode.CATCH;
        }
        return HuntMode.EAT;
    }

    /**
     * Negative slots and 0xff are rejected.
     */
    static boolean isValidSlot(int slot) { return slot >= 0 && slot != 0xff; }

    static int implingRank(int id) {
        switch (id) {
            // Ranks run 5 down to 1 for these ids; any other id ranks 0.
            case 8150: return 5; case 8151: return 4; case 8087: return 3;
            case 8086: return 2; case 8085: return 1; default: return 0;
        }
    }

    static List<SpawnActions.NearbyEntity> filterAndSort(
            List<SpawnActions.NearbyEntity> nearby, Point origin, boolean rareOnly) {
        List<SpawnActions.NearbyEntity> result = new ArrayList<>();
        for (SpawnActions.NearbyEntity npc : nearby) {
            if (ZoneCheck.isImplingId(npc.id, rareOnly)) {
                result.add(npc);
            }
        }
        // Sorts highest rank first, then nearest to origin by squared distance.
        result.sort(Comparator.comparingInt((SpawnActions.NearbyEntity n) -> -implingRank(n.id))
                .thenComparingDouble(n -> origin.distanceSq(n.location)));
        return result;
    }

    /**
     * nextInt(551) gives 0–550, so the delay is 350–900 ms inclusive.
     */
    static long randomDelay(Random r) { return 350L + r.nextInt(551); }
    enum CatchPlan {
        GUARDIAN, BANK, CATCH
    }
    /**
     * Guardian dispatch comes first, then banking when the inventory is full, else catching.
     */
    static CatchPlan planCatch(boolean guardianDispatchReady, boolean inventoryFull) {
        // Guardian readiness wins even when the inventory is full.
        if (guardianDispatchReady) return CatchPlan.GUARDIAN;
        return inventoryFull ? CatchPlan.BANK : CatchPlan.CATCH;
    }

    /** Sums positive impling jar quantities, failing on long overflow. */
    static long sumImplingJars(List<BarrowsLootTracker.LootEntry> loot) {
        long total = 0L;
        for (BarrowsLootTracker.LootEntry entry : loot) {
            // Skips non-jar names and non-positive quantities; addExact throws ArithmeticException
            // rather than wrapping on overflow.
            if (isImplingJar(entry.name) && entry.quantity > 0L) total = Math.addExact(total, entry.quantity);
        }
        return total;
    }

    /** Checks whether a menu entry is the given action on the expected NPC name. */
    static boolean isMatchingNpcLine(String rawText, int actionId, int actionOption,
                                     int menuCount, String action, String expectedName) {
        // Action ids of 2000 or more are reduced by 2000 before the option check.
        int option = actionId >= 2000 ? actionId - 2000 : actionId;
        String text = DailyLogic.clean(rawText).toLowerCase(java.util.Locale.ROOT);
        String prefix = action.toLowerCase(java.util.Locale.ROOT) + ' ';
        if (!text.startsWith(prefix)) return false;
        // Strips a trailing "(level ...)" suffix so the label compares against the bare name.
        String label = text.substring(prefix.length())
                .replaceFirst("\\s*\\(level[^)]*\\)\\s*$", "").trim();
        // Only these option values qualify, and the action must also be the last menu entry
        // (actionOption equal to menuCount).
        boolean knownTwoOption = option == 20 || option == 412 || option == 225 || option == 965 || option == 478;
        return knownTwoOption && actionOption == menuCount
                && label.equals(DailyLogic.clean(expectedName)
                        .toLowerCase(java.util.Locale.ROOT));
    }

    /** Recognizes a container named like any impling jar without limiting the list to known variants. */
    static boolean isImplingJar(String rawName) {
        String name = DailyLogic.clean(rawName).toLowerCase(java.util.Locale.ROOT);
        // Both substrings may sit anywhere, so "impling jar" and any tier-prefixed jar match.
        return name.contains("impling") && name.contains("jar");
    }

    /** True for impling jars other than the plain and blood impling jars. */
    static boolean isNonBasicImplingJar(String rawName) {
        String name = DailyLogic.clean(rawName).toLowerCase(java.util.Locale.ROOT);
        // Excludes the exact names "blood impling jar" and "impling jar"; every other jar name
        // passes.
        return isImplingJar(name) && !name.equals("blood impling jar") && !name.equals("impling jar");
    }

    /** Recognizes the lucky impling jar by its normalized name. */
    static boolean isLuckyJar(String rawName) {
        return SlayerTasks.normalize(rawName).equals("lucky impling jar");
    }

    /** A player's skull icon; -1 means no skull. */
    static boolean isSkulled(int skullIcon) {
        // Any icon 0 or above counts as a skull.
        return skullIcon >= 0;
    }

    private ImplingTypes() {}
}
