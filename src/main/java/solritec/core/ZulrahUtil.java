package solritec.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ZulrahUtil {
    static final Set<Integer> ZULRAH_JEWEL_IDS = Set.of(2042, 2043, 2044, 2045, 2046, 2047);
    static final Set<Integer> SNAKELING_ID = Set.of(2039);

    enum ZulrahForm {
        SERPENTINE(2043, "Serpentine", "Protect from Missiles", GearSwitch.Style.MAGIC),
        MAGMA(2044, "Magma", "Protect from Melee", GearSwitch.Style.MAGIC),
        TANZANITE(2042, "Tanzanite", "Protect from Magic", GearSwitch.Style.RANGED);

        final int npcId;
        final String displayName;
        final String protection;
        final GearSwitch.Style combatStyle;

        ZulrahForm(int npcId, String displayName, String protection, GearSwitch.Style style) {
            this.npcId = npcId;
            this.displayName = displayName;
            this.protection = protection;
            this.combatStyle = style;
        }
    }

    static ZulrahForm forNpc(int npcId, String name) {
        if (!SlayerTasks.normalize(name).equals("zulrah")) {
            return null;
        }
        if (npcId >= 2045 && npcId <= 2047) {
            return ZulrahForm.SERPENTINE;
        }
        for (ZulrahForm form : ZulrahForm.values()) {
            if (form.npcId == npcId) {
                return form;
            }
        }
        return null;
    }

    static boolean isSnakeling(int npcId, String name) {
        return npcId == 2039 && SlayerTasks.normalize(name).equals("snakeling");
    }

    static boolean isKillCountMessage(ChatParser.ChatMessage message) {
        if (!message.isGameMessage()) {
            return false;
        }
        String text = SlayerTasks.normalize(message.text).replace(",", "");
        return text.matches("your zulrah kill count is[: ]+\\d+[.!]?")
                || text.matches("you have (?:defeated|killed) zulrah[.!]?");
    }

    static boolean hasCompleteDrops(List<SpawnActions.InventoryItem> inventory) {
        return (CoxPotions.findBrewDose(inventory) != null || SharedSafety.firstEdible(inventory) != null)
                && CoxPotions.findRestoreDose(inventory) != null;
    }

    static boolean isConsumable(String name) {
        String normalized = SlayerTasks.normalize(name);
        return Planner.isSupplyWarning(name) || Planner.isDeathWarning(name)
                || normalized.contains("saradomin brew")
                || BoostPolicy.matchesPotionName(name, "magic")
                || BoostPolicy.matchesPotionName(name, "ranging")
                || normalized.matches("(?:anti-venom|anti venom|antivenom|antifire|super combat|ranging).*|(?:empty )?(?:vial|flask)");
    }

    static Map<Integer, Long> sumQuantities(List<BarrowsLootTracker.LootEntry> loot) {
        Map<Integer, Long> quantities = new HashMap<>();
        for (BarrowsLootTracker.LootEntry drop : loot) {
            quantities.merge(drop.itemId, drop.quantity, Long::sum);
        }
        return quantities;
    }

    static int classifyLoot(String name) {
        String normalized = SlayerTasks.normalize(name);
        if (normalized.matches(".*(?:fang|visage|tanzanite|serpentine|zulrah pet|magma mutagen|tanzanite mutagen).*")) {
            return 0;
        }
        return normalized.equals("coins") ? 3 : normalized.contains("bones") ? 4 : 1;
    }

    private ZulrahUtil() {
    }

    static final class FightTracker {
        boolean engaged;
        boolean killCounted;
        int kills;
        long lastSeen;
        long engageStart;
        int phase = -1;

        void begin() {
            engaged = false;
            killCounted = false;
            phase = -1;
            lastSeen = 0;
            engageStart = 0;
        }

        void update(int hp, int maxHp, long now) {
            lastSeen = now;
            if (maxHp <= 0) {
                return;
            }
            if (hp > 0) {
                engaged = true;
                if (phase < 0 || hp < phase) {
                    engageStart = now;
                }
                phase = hp;
            }
        }

        void markKill() {
            if (engaged && !killCounted) {
                killCounted = true;
                kills++;
            }
        }

        void onTick(long now) {
        }

        boolean isStalled(long now) {
            return engaged && !killCounted && engageStart > 0L && now - engageStart > 90_000L;
        }
    }
}
