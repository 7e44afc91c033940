package solritec.core;

import java.awt.Point;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings live in two layers. The volatile *On fields and sets are what the UI and the properties
 * file edit. The private *Active copies are snapshotted in begin(), so a change made during a run
 * only applies from the next begin().
 */
class Settings {
    static volatile String configuredName = "Blood imps";
    private static volatile String activeName = "Blood imps";

    static volatile boolean runningOn;
    private static volatile boolean running;

    enum WitchRarity { NONE, UNCOMMON, SUPERIOR, RARE }

    static volatile boolean witchesOn = true;
    static volatile boolean revenantsOn = true;
    static volatile boolean repeatClicksOn = true;
    static volatile boolean hexedOn = true;
    private static volatile boolean witchesActive = true;
    private static volatile boolean revenantsActive = true;
    private static volatile boolean repeatClicksActive = true;
    private static volatile boolean hexedActive = true;

    static volatile Set<WitchRarity> witchRarities =
        Set.of(WitchRarity.RARE, WitchRarity.UNCOMMON, WitchRarity.SUPERIOR);
    static volatile Set<RevenantHunter.RevenantKind> revenantKinds =
        Set.copyOf(EnumSet.allOf(RevenantHunter.RevenantKind.class));
    static volatile Set<String> catchTypes = Set.of(
        "blood", "cursed", "infernal", "elderblood", "lucky");
    private static volatile Set<WitchRarity> witchRaritiesActive = witchRarities;
    private static volatile Set<RevenantHunter.RevenantKind> revenantKindsActive = revenantKinds;
    private static volatile Set<String> catchTypesActive = catchTypes;

    static volatile boolean collectDogOn = true;
    static volatile boolean repairCoinsOn = true;
    static volatile boolean skipBountyOn = true;
    static volatile boolean openJarsOn;
    private static volatile boolean collectDogActive = true;
    private static volatile boolean repairCoinsActive = true;
    private static volatile boolean skipBountyActive = true;
    private static volatile boolean openJarsActive;

    /**
     * Also disarms, so every run starts unarmed until setArmed(true). A blank name falls back to
     * "Blood imps".
     */
    static void begin() {
        activeName = configuredName.isBlank()
            ? "Blood imps" : configuredName;
        running = runningOn;
        witchesActive = witchesOn;
        revenantsActive = revenantsOn;
        repeatClicksActive = repeatClicksOn;
        hexedActive = hexedOn;
        witchRaritiesActive = Set.copyOf(witchRarities);
        revenantKindsActive = Set.copyOf(revenantKinds);
        catchTypesActive = Set.copyOf(catchTypes);
        collectDogActive = collectDogOn;
        repairCoinsActive = repairCoinsOn;
        skipBountyActive = skipBountyOn;
        openJarsActive = openJarsOn;
        armed = false;
    }

    static String getActiveName() {
        return activeName;
    }

    /**
     * An empty rarity set turns witches off even when the toggle is on.
     */
    static boolean witchesEnabled() {
        return witchesActive && !witchRaritiesActive.isEmpty();
    }

    static boolean revenantsEnabled() {
        return revenantsActive && !revenantKindsActive.isEmpty();
    }

    static boolean isWitchEnabled(String npcName) {
        return witchesEnabled() && witchRaritiesActive.contains(witchRarityOf(npcName));
    }

    /**
     * Names with no known kind are never enabled.
     */
    static boolean isRevenantEnabled(String npcName) {
        RevenantHunter.RevenantKind kind = RevenantHunter.kindOf(npcName);
        return kind != null && revenantsEnabled() && revenantKindsActive.contains(kind);
    }

    static boolean isRepeatClicks() {
        return repeatClicksActive;
    }

    static boolean isHexed() {
        return hexedActive;
    }

    static boolean isCollectDog() {
        return collectDogActive;
    }

    static boolean isRepairCoins() {
        return repairCoinsActive;
    }

    static boolean isSkipBounty() {
        return skipBountyActive;
    }

    static boolean isOpenJars() {
        return openJarsActive;
    }

    /**
     * Blood jars are never caught while rare sniping is on, even if blood is selected.
     */
    static boolean isCatchEnabled(String action) {
        String type = LootingBagTracker.parseJarType(action);
        return catchTypesActive.contains(type)
            && (!ImplingRadar.isSnipeRare() || !type.equals("blood"));
    }

    /**
     * Copy-on-write: a reader of the volatile set sees either the old or the new immutable set,
     * never a half-changed one.
     */
    static void setCatch(String type, boolean enabled) {
        Set<String> next = new HashSet<>(catchTypes);
        if (enabled) next.add(type);
        else next.remove(type);
        catchTypes = Set.copyOf(next);
    }

    static void setWitch(WitchRarity rarity, boolean enabled) {
        Set<WitchRarity> next = new HashSet<>(witchRarities);
        // NONE is never added.
        if (enabled && rarity != WitchRarity.NONE) next.add(rarity);
        else next.remove(rarity);
        witchRarities = Set.copyOf(next);
    }

    static void setRevenant(RevenantHunter.RevenantKind kind, boolean enabled) {
        Set<RevenantHunter.RevenantKind> next = new HashSet<>(revenantKinds);
        if (enabled) next.add(kind);
        else next.remove(kind);
        revenantKinds = Set.copyOf(next);
    }

    /**
     * Fills only the configured values. Missing keys default to true, except openJars, which
     * defaults to false. Boolean.parseBoolean reads anything other than "true" (ignoring case) as
     * false.
     */
    static void loadSettings(Properties settings) {
        openJarsOn = Boolean.parseBoolean(settings.getProperty(
            "implings.openJars", "false"));
        skipBountyOn = Boolean.parseBoolean(settings.getProperty(
            "implings.skipBounty", "true"));
        repairCoinsOn = Boolean.parseBoolean(settings.getProperty(
            "implings.repairCoins", "true"));
        repeatClicksOn = Boolean.parseBoolean(settings.getProperty(
            "implings.repeatClicks", "true"));
        hexedOn = Boolean.parseBoolean(settings.getProperty(
            "implings.hexed", "true"));
        collectDogOn = Boolean.parseBoolean(settings.getProperty(
            "implings.collectDog", "true"));
        Set<String> catches = new HashSet<>();
        for (String type : List.of("blood", "cursed", "infernal", "elderblood", "lucky")) {
            if (Boolean.parseBoolean(settings.getProperty(
                    "implings.catch." + type, "true"))) catches.add(type);
        }
        catchTypes = Set.copyOf(catches);
        Set<WitchRarity> witches = EnumSet.noneOf(WitchRarity.class);
        for (WitchRarity rarity : WitchRarity.values()) {
            if (rarity == WitchRarity.NONE) continue;
            if (Boolean.parseBoolean(settings.getProperty("implings.witches."
                + rarity.name().toLowerCase(Locale.ROOT), "true"))) witches.add(rarity);
        }
        witchRarities = Set.copyOf(witches);
        Set<RevenantHunter.RevenantKind> revenants = EnumSet.noneOf(RevenantHunter.RevenantKind.class);
        for (RevenantHunter.RevenantKind kind : RevenantHunter.RevenantKind.values()) {
            if (Boolean.parseBoolean(settings.getProperty("implings.revenants."
                + kind.name().toLowerCase(Locale.ROOT), "true"))) revenants.add(kind);
        }
        revenantKinds = Set.copyOf(revenants);
    }

    /**
     * Writes the configured values, not the snapshot the current run uses.
     */
    static void saveSettings(Properties settings) {
        settings.setProperty("implings.openJars", Boolean.toString(openJarsOn));
        settings.setProperty("implings.skipBounty", Boolean.toString(skipBountyOn));
        settings.setProperty("implings.repairCoins", Boolean.toString(repairCoinsOn));
        settings.setProperty("implings.repeatClicks", Boolean.toString(repeatClicksOn));
        settings.setProperty("implings.hexed", Boolean.toString(hexedOn));
        settings.setProperty("implings.collectDog", Boolean.toString(collectDogOn));
        for (String type : List.of("blood", "cursed", "infernal", "elderblood", "lucky")) {
            settings.setProperty("implings.catch." + type, Boolean.toString(catchTypes.contains(type)));
        }
        for (WitchRarity rarity : WitchRarity.values()) {
            if (rarity != WitchRarity.NONE) settings.setProperty("implings.witches."
                + rarity.name().toLowerCase(Locale.ROOT), Boolean.toString(witchRarities.contains(rarity)));
        }
        for (RevenantHunter.RevenantKind kind : RevenantHunter.RevenantKind.values()) {
            settings.setProperty("implings.revenants." + kind.name().toLowerCase(Locale.ROOT),
                Boolean.toString(revenantKinds.contains(kind)));
        }
    }

    private static volatile boolean armed;

    static void setArmed(boolean next) {
        armed = next;
    }

    static boolean isArmed() {
        // Armed has no effect while not running.
        return running && armed;
    }

    static boolean isRunning() {
        return running;
    }

    /**
     * Zero failures never continue. Otherwise up to 19 failures continue, and manualLocalBarrows
     * lifts the cap of 20.
     */
    static boolean canContinue(int failureCount, boolean manualLocalBarrows) {
        return failureCount > 0
            && (manualLocalBarrows || failureCount < 20);
    }

    /**
     * Only lanes 0 to 3 are accepted. A point inside Barrows is allowed only while armed or when
     * its level reads below 20.
     */
    static boolean isSafeClick(Point point, int lane) {
        return point != null && lane >= 0 && lane <= 3
            && (!Planner.isInBarrows(point.x, point.y, lane)
            || isArmed()
            || LootRules.levelFromY(point) < 20);
    }

    static boolean isSafePair(Point first, Point second, int lane) {
        // The second point is optional; when it is null, only the first has to pass.
        return isSafeClick(first, lane)
            && (second == null || isSafeClick(second, lane));
    }

    /**
     * Returns the level named with a single or multi combat tag, or -1 when none is found or two
     * mentions disagree. Example: "level 15 singles ... level 15 multi" gives 15, while "level 15
     * singles ... level 20 multi" gives -1.
     */
    static int parseLevel(String text) {
        Matcher matcher = Pattern.compile("(?i)\\blevel\\s+(\\d{1,2})\\s+"
            + "(?:single(?:s| combat)?|multi(?:combat| combat)?)\\b")
            .matcher(SlayerTasks.clean(text));
        int level = -1;
        while (matcher.find()) {
            int next = Integer.parseInt(matcher.group(1));
            if (level >= 0 && level != next) return -1;
            level = next;
        }
        return level;
    }
    static WitchRarity witchRarityOf(String name) {
        // Any run of spaces before the opening parenthesis becomes exactly one, so a name with no
        // space or several spaces there still matches.
        String clean = SlayerTasks.normalize(name).replaceAll("\\s*\\(", " (");
        if (clean.equals("dark witch (rare)")) return WitchRarity.RARE;
        if (clean.equals("dark witch (uncommon)")) return WitchRarity.UNCOMMON;
        if (clean.equals("dark witch (superior)")) return WitchRarity.SUPERIOR;
        return WitchRarity.NONE;
    }
    static final class Debouncer {
        private long since = -1;

        // Fires once the condition has stayed unmet for ten seconds; a met condition resets the timer.
        boolean shouldFire(boolean active, long now) {
            if (active) {
                since = -1;
                return false;
            }
            // A clock that went backwards restarts the wait instead of firing early. Example: a
            // condition unmet from 0 fires at 10,000.
            if (since < 0 || now < since) since = now;
            return now - since >= 10_000;
        }
    }

    static boolean isDeferred(boolean queueEligible, boolean witchEligible, boolean revenantEligible) {
        return !queueEligible && (witchEligible || revenantEligible);
    }

    /**
     * Requires the whole word poltergust, none of the listed kit or token words, and a wield or
     * equip action matched in full, ignoring case. Null actions are skipped.
     */
    static boolean isPoltergustWeapon(CombatKitChecker.LoadoutItem item) {
        String name = SlayerTasks.normalize(item.name);
        return name.matches(".*\\bpoltergust\\b.*")
            && !name.matches(".*\\b(?:kit|scroll|box|empty|token)\\b.*")
            && java.util.Arrays.stream(item.actions)
            .filter(java.util.Objects::nonNull)
            .anyMatch(action -> action.matches("(?i)wield|equip"));
    }

    /**
     * Reads forms such as "tier 2", "tier2" or "t3". Names with no tier default to 1.
     */
    static int tierOf(String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern
            .compile("(?:tier\\s*|t)([123])\\b").matcher(SlayerTasks.normalize(name));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 1;
    }

    Settings() {
    }
}
