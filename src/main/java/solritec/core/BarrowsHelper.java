/*
 * Static helpers for an automated Barrows run. They sort tile coordinates and region ids into the
 * mound and crypt areas, and match NPC names, object names, actions, chat and dialogue text
 * against fixed patterns after passing them through SlayerTasks.normalize. They also decide which
 * supply the inventory still lacks and produce randomized delays and click offsets. No state is
 * kept between calls; actionDelay draws from the shared ThievingAgent.random.
 */
package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

final class BarrowsHelper {
    /**
     * Copies the constants in declaration order, removes the selected one and appends it, so it
     * comes last; for example, TORAG gives Ahrim, Dharok, Guthan, Karil, Verac, Torag.
     */
    static List<Brother> brotherOrder(Brother selected) { List<Brother> order = new ArrayList<>(Arrays.asList(Brother.values())); order.remove(selected); order.add(selected); return order; }
    enum Brother {
        /**
         * Each constant holds its display name, a tile location as a Point and the name of the
         * prayer used against it.
         */
        AHRIM("Ahrim", 3566, 3289, "Protect from Magic"), DHAROK("Dharok", 3575, 3298, "Protect from Melee"), GUTHAN("Guthan", 3577, 3283, "Protect from Melee"),
        KARIL("Karil", 3566, 3275, "Protect from Missiles"), TORAG("Torag", 3553, 3283, "Protect from Melee"), VERAC("Verac", 3557, 3298, "Protect from Melee");
        final String brotherName; final Point location; final String prayer;
        Brother(String brotherName, int x, int y, String prayer) { this.brotherName = brotherName; this.location = new Point(x, y); this.prayer = prayer; }
        /**
         * The normalized name must equal the lowercased brother name or start with it plus " the "
         * (as in "Dharok the Wretched"), and any name containing "pet" is rejected.
         */
        boolean matchesName(String displayName) { String name = SlayerTasks.normalize(displayName); return (name.equals(brotherName.toLowerCase(Locale.ROOT)) || name.startsWith(brotherName.toLowerCase(Locale.ROOT) + " the ")) && !name.contains("pet"); }
        @Override public String toString() { return brotherName; }
    }
    /**
     * The bounds are inclusive and only plane 0 counts.
     */
    static boolean inMoundArea(Point location, int plane) { return plane == 0 && location.x >= 3_540 && location.x <= 3_590 && location.y >= 3_265 && location.y <= 3_310; }
    /**
     * There is no plane check here; isInCrypt adds the plane 0 requirement.
     */
    static boolean inCryptTunnels(Point location) { return location.x >= 3_520 && location.x <= 3_595 && location.y >= 9_660 && location.y <= 9_750; }
    static boolean isInCrypt(Point location, int plane) { return plane == 0 && inCryptTunnels(location); }
    /**
     * Region ids pack the 64x64 map square as (x >> 6) << 8 | (y >> 6). A region counts when its
     * square overlaps the inclusive tile bounds of the areas above.
     */
    private static boolean regionOverlaps(int regionId, int minX, int maxX, int minY, int maxY) { int x = (regionId >> 8) << 6, y = (regionId & 0xFF) << 6; return x <= maxX && x + 63 >= minX && y <= maxY && y + 63 >= minY; }
    /**
     * Example: tile (3540, 3265) lies in square x 55, y 51, so the id is 55 << 8 | 51 = 14131;
     * that square spans x 3520 to 3583 and y 3264 to 3327, which overlaps the mound bounds.
     */
    static boolean isMoundRegion(int regionId, int plane) { return plane == 0 && regionOverlaps(regionId, 3_540, 3_590, 3_265, 3_310); }
    /**
     * Example: tile (3520, 9660) gives 55 << 8 | 150 = 14230; its square spans y 9600 to 9663,
     * which reaches the lower tunnel bound of 9660.
     */
    static boolean isUndergroundRegion(int regionId) { return regionOverlaps(regionId, 3_520, 3_595, 9_660, 9_750); }
    /**
     * The reward room lies inside the crypt tunnels, so callers also require a visible chest.
     */
    static boolean isRewardRegion(int regionId, int plane) { return plane == 0 && isUndergroundRegion(regionId); }
    /**
     * Every action is tried for "search" before any is tried for "open", so "search" wins wherever
     * it appears. The original unnormalized string is returned; a null array or no match gives
     * null.
     */
    static String findSearchAction(String[] actions) { if (actions != null) for (String wanted : new String[] { "search", "open" }) for (String action : actions) if (action != null && SlayerTasks.normalize(action).equals(wanted)) return action; return null; }
    /**
     * A start inside the mound area needs an end there too, on plane 0. Any other start needs both
     * points in the tunnels, with the plane ignored, so a move from the mound into the crypt
     * returns false.
     */
    static boolean isCrossingBarrows(Point start, Point end, int plane) { return inMoundArea(start, plane) ? inMoundArea(end, plane) : inCryptTunnels(start) && inCryptTunnels(end); }
    /**
     * Only the whole names "coffin", "sarcophagus", "barrows coffin" and "barrows sarcophagus"
     * match.
     */
    static boolean isCoffin(String objectName) { return SlayerTasks.normalize(objectName).matches("(?:barrows )?(?:coffin|sarcophagus)"); }
    /**
     * Unlike findSearchAction, only a "search" action counts here; "open" does not.
     */
    static boolean isSearchableCoffin(String objectName, String[] actions) { if (!isCoffin(objectName) || actions == null) return false; return Arrays.stream(actions).filter(Objects::nonNull).anyMatch(action -> SlayerTasks.normalize(action).equals("search")); }
    /**
     * "tunnel" must appear together with one of "enter", "found" or "hidden".
     */
    static boolean isTunnelHint(String message) { String text = SlayerTasks.normalize(message); return text.contains("tunnel") && (text.contains("enter") || text.contains("found") || text.contains("hidden")); }
    /**
     * A negating word anywhere in the text rejects it first, so "yes, but not now" is false. The
     * dot in "don.t" and "i.?ll" stands for any character, so apostrophe variants match. Accepted
     * forms include "yes", "yeah!", "yes please" and "enter the hidden tunnel".
     */
    static boolean isEnterPrompt(String text) { String response = SlayerTasks.normalize(text); if (response.matches(".*\\b(?:no|not|never|don.t)\\b.*")) return false; return response.matches("(?:yes|yeah)[.!]?|(?:yes|yeah)[,.]? (?:please|enter|i.?ll go|let me in|i.?m fearless|i (?:would like|want) to enter).*|enter(?: the (?:hidden )?tunnel)?[.!]?"); }
    /**
     * The pattern must match the whole text: for example "no", "no thanks", "no way" or "leave the
     * crypt".
     */
    static boolean isDeclinePrompt(String text) { return SlayerTasks.normalize(text).matches("no[.!]?|no[,.]? (?:thanks|thank you|leave|i don.t want|not now|way).*|(?:leave|leave the crypt)[.!]?"); }
    /**
     * A chest or reward phrase and a loot verb must both appear, in either order.
     */
    static boolean isChestReward(String text) { return SlayerTasks.normalize(text).matches(".*(?:barrows chest|barrows reward).*(?:looted|received|receive|reward|loot).*|.*(?:received|receive|looted).*(?:barrows reward|barrows chest).*"); }
    static boolean isBrothersRemaining(String text) { return SlayerTasks.normalize(text).matches(".*(?:need to|must|have to|haven't|have not).*(?:kill|defeat).*(?:all|remaining|six|6).*(?:brothers|barrows).*|.*(?:all|six|6) (?:barrows )?brothers.*(?:must be|need to be|not been) (?:killed|defeated).*"); }
    /**
     * Returns the first brother in declaration order whose name matches, or null if none does.
     */
    static Brother findBrother(String npcName) { for (Brother brother : Brother.values()) if (brother.matchesName(npcName)) return brother; return null; }
    static boolean isSkippedItem(String itemName) { return Planner.isSupplyWarning(itemName) || Planner.isDeathWarning(itemName) || CombatBoost.isDosedPotion(itemName) || SlayerTasks.normalize(itemName).equals("spade"); }
    static boolean isInventoryFull(String message) { String text = SlayerTasks.normalize(message); return text.contains("inventory is full") || text.contains("inventory full") || text.contains("not enough inventory space") || text.contains("not enough space in your inventory") || text.contains("don't have enough inventory space") || text.contains("do not have enough inventory space"); }
    static boolean isSuperRestore(String itemName) { return SlayerTasks.normalize(itemName).matches("super restore(?: flask)?\\s*\\([1-6]\\)"); }

    /**
     * Food is checked first, so FOOD is returned when both food and restores are missing; null
     * means both are present.
     */
    static BarrowsRunner.Stage nextSupplyNeeded(List<SpawnActions.InventoryItem> inventory) { if (inventory.stream().noneMatch(item -> Planner.isSupplyWarning(item.name))) return BarrowsRunner.Stage.FOOD; if (inventory.stream().noneMatch(item -> BarrowsHelper.isSuperRestore(item.name))) return BarrowsRunner.Stage.RESTORES; return null; }

    /**
     * nextInt(1_501) yields 0 to 1500, so the delay ranges from 900 to 2400 ms.
     */
    static long randomDelay(Random random) { return 900 + random.nextInt(1_501); }
    /**
     * The pause between scripted Barrows actions: randomDelay at the given pace in percent of the
     * normal pace, so 100 gives 900 to 2400 ms and 200 halves it.
     */
    static long actionDelay(int speedPercent) { return randomDelay(ThievingAgent.random) * 100L / Math.max(1, speedPercent); }
    /**
     * The range on each axis is a sixth of the size, capped at 7 horizontally and 5 vertically and
     * never below 0. Example: width 30 gives offsets from -5 to 5, width 60 is capped at -7 to 7,
     * and widths under 6 give 0.
     */
    static Point randomOffset(Random random, int width, int height) { int rangeX = Math.min(7, Math.max(0, width / 6)), rangeY = Math.min(5, Math.max(0, height / 6)); return new Point(random.nextInt(rangeX * 2 + 1) - rangeX, random.nextInt(rangeY * 2 + 1) - rangeY); }

    private BarrowsHelper() {}
}
