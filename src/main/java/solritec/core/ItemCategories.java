/*
 * Maps free-text item names to fixed category ids and decides whether a ground loot entry may be
 * picked up. Names are normalised by clean. computeCategory then walks an ordered chain of
 * substring and regex rules where the first match wins, returning an empty string when none
 * applies. categorize memoises that result in a shared concurrent map. CATEGORY_NAMES holds the
 * known ids with display labels, filterKnownCategories drops selections not in it, and isEligible
 * combines the category with the looter settings.
 */
package solritec.core;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ItemCategories {
    /**
     * Keyed by the raw, uncleaned name, so spellings that clean to the same text get separate
     * entries.
     */
    static final Map<String, String> categoryCache = new ConcurrentHashMap<>();
    /**
     * Backed by a LinkedHashMap, so iteration yields the ids in the order they are put below.
     */
    static final Map<String, String> CATEGORY_NAMES;

    static {
        Map<String, String> names = new LinkedHashMap<>();
        names.put("pkp", "PK Points");
        names.put("halloween", "Halloween Tokens");
        names.put("bronze", "Bronze crates");
        names.put("crates", "Other crates / boxes / caskets");
        names.put("keys", "Keys");
        names.put("emblems", "Emblems / statuettes");
        names.put("coins", "Coins / cash bags");
        names.put("bloodmoney", "Blood money");
        names.put("tokens", "Other tokens / tickets");
        names.put("runes", "Runes / rune packs");
        names.put("bolts", "Bolts");
        names.put("arrows", "Arrows");
        names.put("atlatl", "Atlatl darts");
        names.put("ammo", "Other darts / ammunition");
        names.put("prayer", "Prayer potions / flasks");
        names.put("restores", "Restore potions / flasks");
        names.put("stamina", "Stamina / energy potions");
        names.put("antipoison", "Antipoison / Sanfew / antifire");
        names.put("combat", "Combat boost potions / flasks");
        names.put("supplies", "Other potions / resources");
        CATEGORY_NAMES = Collections.unmodifiableMap(names);
    }

    static String clean(String value) {
        // After ReflectUtil.cleanLowerText, a curly apostrophe becomes straight, every character
        // other than a lowercase letter, digit or space becomes a space, and whitespace runs
        // collapse. For lowercase input, "super restore(4)" becomes "super restore 4".
        return ReflectUtil.cleanLowerText(value).replace('’', '\'').replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }

    static boolean isAtlatlDart(String value) {
        // Word boundaries mean "atlatl dart" and "attal darts" match, but "atlatl dartboard" does
        // not, because no boundary follows "dart".
        return clean(value).matches(".*\\b(?:atlatl|attal) darts?\\b.*");
    }

    static boolean isCombatPotion(String value) {
        String name = clean(value);
        // The first pattern accepts short stat names with a dose from 0 to 6, such as "super
        // strength 3" or "divine ranging mix 2 noted". Otherwise the name must contain the word
        // potion, flask or overload.
        if (!name.matches("(?:divine )?(?:(?:super|extreme) )?(?:attack|strength|defence|defense|combat|ranging|ranged|range|magic)(?: mix)? [0-6](?: noted)?")
                && !name.matches(".*\\b(?:potion|flask|overload)\\b.*")) {
            return false;
        }
        // Second gate: a combat stat or boost word must also appear, so "prayer potion 4" passes
        // the first gate but fails here.
        return name.matches(".*\\b(?:attack|strength|defence|defense|combat|ranging|ranged|range|magic|bastion|battlemage|overload)\\b.*");
    }

    static String categorize(String value) {
        String cached = categoryCache.get(value);
        if (cached != null) {
            return cached;
        }
        // The size is checked before inserting, so the map can hold 4097 entries until the next
        // miss clears it.
        if (categoryCache.size() > 4096) {
            // Keep the cache bounded.
            categoryCache.clear();
        }
        String category = computeCategory(value);
        categoryCache.put(value, category);
        return category;
    }

    static String computeCategory(String value) {
        // Rule order decides overlaps. For example, "bronze crate" is caught as bronze before the
        // generic crate rule, and atlatl darts are taken before the bolts, arrows and ammo rules.
        String name = clean(value);
        if (name.matches("pk ?points?")) {
            return "pkp";
        }
        if (name.contains("halloween token") || name.contains("h ween token")) {
            return "halloween";
        }
        if (name.contains("bronze crate")) {
            return "bronze";
        }
        if (name.matches(".*\\b(?:crate|box|casket)s?\\b.*")) {
            return "crates";
        }
        if (name.matches(".*\\bkeys?\\b.*")) {
            return "keys";
        }
        if (name.contains("emblem") || name.contains("statuette")) {
            return "emblems";
        }
        if (name.contains("blood money")) {
            return "bloodmoney";
        }
        // Only the exact names "coin" and "coins" match, so longer names that contain the word
        // fall through to later rules.
        if (name.equals("coins") || name.equals("coin") || name.contains("cash bag")) {
            return "coins";
        }
        if (name.matches(".*\\b(?:token|ticket)s?\\b.*")) {
            return "tokens";
        }
        // The regex must match the whole name, ending in rune or runes with an optional number and
        // at least one character before. "blood runes 100" matches; a bare "runes" does not.
        if (name.contains("rune pack") || name.matches(".+ runes?(?: [0-9]+)?")) {
            return "runes";
        }
        if (isAtlatlDart(name)) {
            return "atlatl";
        }
        if (name.matches(".*\\bbolts?\\b.*")) {
            return "bolts";
        }
        if (name.matches(".*\\barrows?\\b.*")) {
            return "arrows";
        }
        if (name.matches(".*\\b(?:darts?|javelins?|throwing knives|cannonballs?)\\b.*")) {
            return "ammo";
        }
        // The combat test runs before the prayer and restore checks, so a prayer potion reaches
        // the next rule only because it fails the combat word gate.
        if (isCombatPotion(name)) {
            return "combat";
        }
        if (name.contains("prayer") && (name.contains("potion") || name.contains("flask"))) {
            return "prayer";
        }
        if (name.contains("restore") && (name.contains("potion") || name.contains("flask"))) {
            return "restores";
        }
        if (name.contains("stamina") || name.contains("energy potion") || name.contains("energy flask")) {
            return "stamina";
        }
        if (name.contains("sanfew") || name.contains("antipoison") || name.contains("anti poison")
                || name.contains("antidote") || name.contains("anti venom") || name.contains("antifire")) {
            return "antipoison";
        }
        if (name.matches(".*\\b(?:potion|flask|ore|bar|logs|bones|essence|scales|gems?)\\b.*")) {
            return "supplies";
        }
        // The empty result is not a key of CATEGORY_NAMES, so filterKnownCategories never keeps
        // it.
        return "";
    }

    static Set<String> filterKnownCategories(Collection<String> selected) {
        Set<String> valid = new LinkedHashSet<>();
        for (String id : selected) {
            if (CATEGORY_NAMES.containsKey(id)) {
                valid.add(id);
            }
        }
        return Collections.unmodifiableSet(valid);
    }

    static boolean isEligible(BarrowsConfig.LooterConfig settings, BarrowsConfig.LootEntry ground) {
        // Non-VIP: excluded entries are refused. Anything else is allowed unless its category is
        // combat, atlatl or bolts, whatever its value or id.
        if (ground.excluded && !settings.vip) {
            return false;
        }
        String category = categorize(ground.itemName);
        if (!settings.vip) {
            return !category.equals("combat") && !category.equals("atlatl") && !category.equals("bolts");
        }
        // VIP: the excluded flag is ignored. The entry needs a positive unit value, an id absent
        // from protectedIds, and a category not in settings.categories, which acts here as a block
        // list.
        return ground.unitValue > 0 && !settings.protectedIds.contains(ground.itemId)
                && !settings.categories.contains(category);
    }

    private ItemCategories() {
    }
}
