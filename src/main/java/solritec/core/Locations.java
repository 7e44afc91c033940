/*
 * Static, stateless matching rules for the activity: activity-name and teleport-menu matching,
 * fixed tile rectangles for the arena areas, safety checks that combine those rectangles with the
 * home area and Barrows, name patterns for targets, loot and weapons, and a requirements check
 * before starting. Names pass through SlayerTasks.normalize or DailyLogic.clean before any pattern
 * is applied. The checks build on one another: canAttackTarget uses target and inArena,
 * isSafeRegion uses isSafePair and isSafeAt, and missingRequirements uses isSlashWeapon together
 * with the SharedSafety lookups.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Target, area and loot matching rules. */
final class Locations {
    static final String DEFAULT_ACTIVITY = "Battle mages";

    /**
     * Null, blank and any spelling of Battle mages with spaces or hyphens return DEFAULT_ACTIVITY.
     * Other names come back cleaned and trimmed. Example: "battle-mages" gives "Battle mages".
     */
    static String normalizeActivity(String s) {
        s = DailyLogic.clean(s == null ? "" : s).trim();
        // Removing whitespace and hyphens lets "battle mages", "Battle-Mages" and "BATTLEMAGES"
        // all reduce to the same key.
        String key = s.replaceAll("[\\s-]+", "");
        return s.isEmpty() || key.equalsIgnoreCase("Battlemages") ? DEFAULT_ACTIVITY : s;
    }

    /**
     * The fixed group and child ids and both text matches are all required. Null text or option
     * counts as empty.
     */
    static boolean matchesTeleport(String text, String activity, String option, int group, int child) {
        // The ids are tested first, so a mismatch returns before any text is cleaned; the activity
        // is normalised, so a null activity is compared with DEFAULT_ACTIVITY.
        return child == 55012 && group == 315
            && DailyLogic.clean(text == null ? "" : text).equalsIgnoreCase(normalizeActivity(activity))
            && DailyLogic.clean(option == null ? "" : option).equalsIgnoreCase("Teleport to this activity");
    }

    /**
     * The arena is a 35 by 35 tile square: x from 3084 to 3118 and y from 3920 to 3954.
     */
    static boolean inArena(java.awt.Point p, int plane) {
        // Bounds are inclusive, and only plane 0 qualifies.
        return p != null && plane == 0 && p.x >= 3084 && p.x <= 3118 && p.y >= 3920 && p.y <= 3954;
    }

    /** Strip lying just beyond the arena's upper y bound. */
    static boolean inArenaSouth(java.awt.Point p, int plane) {
        // A 27 by 9 tile strip, x from 3086 to 3112 and y from 3955 to 3963, so it starts on the
        // row right after the arena's last one.
        return p != null && plane == 0 && p.x >= 3086 && p.x <= 3112 && p.y >= 3955 && p.y <= 3963;
    }

    static boolean inCaveArea(java.awt.Point p, int plane) {
        // A 21 by 23 tile rectangle on plane 0.
        return p != null && plane == 0 && p.x >= 2528 && p.x <= 2548 && p.y >= 4700 && p.y <= 4722;
    }

    /** True inside any of the three areas above. */
    static boolean inAnyArena(java.awt.Point p, int plane) {
        return inArena(p, plane) || inArenaSouth(p, plane) || inCaveArea(p, plane);
    }

    static boolean isSafeAt(java.awt.Point p, int pl, java.awt.Point home, int hp) {
        // Both points must be non-null, and a tile inside the home area still fails when Planner
        // reports it as in Barrows.
        return p != null && home != null && DailyLogic.isHomeArea(p.x, p.y, pl, home.x, home.y, hp) && !Planner.isInBarrows(p.x, p.y, pl);
    }

    static boolean isSafePair(java.awt.Point p, java.awt.Point ig, int pl, java.awt.Point home, int hp) {
        // Inside any arena area, the second point only needs to be in an arena too. The home and
        // Barrows checks apply only outside.
        return inAnyArena(p, pl) ? inAnyArena(ig, pl) : isSafeAt(p, pl, home, hp) && isSafeAt(ig, pl, home, hp);
    }

    /** With arenaOnly set, both points must lie inside the arena. */
    static boolean isSafeRegion(java.awt.Point p, java.awt.Point ig, int pl,
                                java.awt.Point home, int hp, boolean arenaOnly) {
        // arenaOnly leaves out the south strip and the cave area, which isSafePair would accept.
        return arenaOnly ? inArena(p, pl) && inArena(ig, pl) : isSafePair(p, ig, pl, home, hp);
    }

    /**
     * An exact match after normalising, so a plural or any extra word fails.
     */
    static boolean isArcaneDemon(String n) { return SlayerTasks.normalize(n).equals("arcane demon"); }
    /**
     * The whole name must match, for example "battlemage" or "imbued zamorak battle mage". A
     * plural such as "battle mages" does not match.
     */
    static boolean isBattleMage(String n) { return SlayerTasks.normalize(n).matches("(?:imbued )?(?:battle ?mage|(?:saradomin|guthix|zamorak) battle ?mage)"); }
    static boolean target(String n) { return isArcaneDemon(n) || isBattleMage(n); }
    /**
     * The player's tile is tested against the target's plane, and inArena accepts only plane 0;
     * the target's own tile only has to pass SlayerTasks.isNotInstanced.
     */
    static boolean canAttackTarget(String name, java.awt.Point player, int targetPlane, int targetX, int targetY, int attackable, int maxAttackable) {
        // The attackable count is ignored when maxAttackable is 0 or less.
        return target(name) && inArena(player, targetPlane) && SlayerTasks.isNotInstanced(targetX, targetY) && (maxAttackable <= 0 || attackable > 0);
    }
    static boolean isLoot(String n) {
        return isLootWorthy(n, false);
    }

    static boolean isLootWorthy(String n, boolean stackExists) {
        // A name containing "bones" is always rejected, a name containing the word "shard" passes,
        // and any other non-empty name passes only when stackExists is set.
        n = SlayerTasks.normalize(n);
        // Bones never count. Without an existing stack, only magic tokens and whole-word shards
        // qualify.
        return !n.isEmpty() && !n.matches(".*\\bbones?\\b.*")
            && (stackExists || isMagicToken(n) || n.matches(".*\\bshards?\\b.*"));
    }
    static boolean isShard(String n) { return SlayerTasks.normalize(n).matches(".*\\bshards?\\b.*"); }
    /**
     * Shards are checked first (0), then magic tokens (1); everything else is 2.
     */
    static int lootCategory(String n) { return isShard(n) ? 0 : isMagicToken(n) ? 1 : 2; }
    /**
     * Only "magic token" or "magic tokens" as the whole name.
     */
    static boolean isMagicToken(String n) { return SlayerTasks.normalize(n).matches("magic tokens?"); }

    /** Returns the name of the first recorded shard with a positive quantity. */
    static String findShardName(java.util.List<BarrowsLootTracker.LootEntry> history) {
        // The first match in history order wins, entries with a zero or negative quantity are
        // skipped, and the raw name is returned rather than the normalised one.
        for (BarrowsLootTracker.LootEntry entry : history) {
            if (entry.quantity > 0L && isShard(entry.name)) return entry.name;
        }
        return null;
    }

    static SpawnActions.InventoryItem findDropVial(List<SpawnActions.InventoryItem> inv) {
        // An unflagged, droppable vial or flask comes first. Otherwise an edible is offered only
        // when more than one eatable item is held.
        for (SpawnActions.InventoryItem i : inv) if (!i.flagged && SlayerTasks.normalize(i.name).matches("(?:empty )?(?:vial|flask)") && i.actions != null && Arrays.stream(i.actions).anyMatch("Drop"::equalsIgnoreCase)) return i;
        // More than one eatable is required, so at least one eatable is still held after one is
        // dropped; the item returned is whatever SharedSafety.firstEdible picks.
        return inv.stream().filter(SpawnActions.InventoryItem::isEatable).count() > 1 ? SharedSafety.firstEdible(inv) : null;
    }

    static boolean hasRoomForLoot(int occupiedSlots, boolean stackExists, long amount) {
        // A full 28-slot inventory still has room when a positive amount joins an existing stack.
        return occupiedSlots < 28 || stackExists && amount > 0L;
    }

    /**
     * An optional "of the dead" and one parenthesised suffix are allowed, so "toxic staff (e)"
     * matches but "toxic staff of" does not.
     */
    static boolean isToxicStaff(SpawnActions.InventoryItem i) { return !i.flagged && SlayerTasks.normalize(i.name).matches("toxic staff(?: of the dead)?(?: \\([^)]*\\))?"); }
    static boolean isSlashWeapon(SpawnActions.InventoryItem i) {
        // "Dragon scimitar" passes when it is wieldable, "Saradomin godsword" is excluded, and
        // "swordfish" fails because \bsword\b needs a word boundary after "sword".
        String n = SlayerTasks.normalize(i.name);
        // Two-handed names are excluded even when they contain "sword". The toxic staff skips the
        // name test but still needs to be unflagged and wieldable.
        return !i.flagged && (isToxicStaff(i)
            || (!n.matches(".*(?:2h|two.hand|godsword|scythe|claws).*")
                && n.matches(".*\\b(?:scimitar|sword|dagger|whip|machete)\\b.*")))
            && i.actions != null && Arrays.stream(i.actions).anyMatch("Wield"::equalsIgnoreCase);
    }

    static boolean isTargetSelection(ClickModel.Observation o) {
        return o != null && o.kind == ClickModel.ObservationKind.TARGET;
    }

    /** Lists what the inventory and equipment still lack before starting. */
    static List<String> missingRequirements(List<SpawnActions.InventoryItem> inventory, List<SpawnActions.InventoryItem> equipment) {
        List<String> missing = new ArrayList<>();
        // The free-slot test counts listed items, so 28 or more leaves no free loot slot.
        if (inventory.size() >= 28) missing.add("one free loot slot");
        if (SharedSafety.firstEdible(inventory) == null) missing.add("edible food");
        if (SharedSafety.findRestore(inventory) == null) missing.add("prayer restores");
        // Only slot 3 is checked, and trident specials do not qualify.
        if (equipment.stream().noneMatch(i -> i.slot == 3 && WeaponHelper.classifyStyle(i.name) == WeaponHelper.AttackStyle.MAGIC && !WeaponHelper.isTridentSpecial(i.name))) missing.add("an equipped Flames of Zamorak autocast staff and runes (normal spellbook)");
        // A slash weapon that is carried, or one worn in slot 3, satisfies this requirement.
        if (inventory.stream().noneMatch(Locations::isSlashWeapon) && equipment.stream().noneMatch(i -> i.slot == 3 && isSlashWeapon(i))) missing.add("a Toxic staff or one-handed slash weapon for the webs");
        // An empty list means nothing is missing, and the messages keep the order of the checks
        // above.
        return missing;
    }

    private Locations() {}
}
