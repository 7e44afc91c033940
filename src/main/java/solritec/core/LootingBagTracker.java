package solritec.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses looting bag impling jar messages and keeps per-type caught and loot counts. */
final class LootingBagTracker {
    private static final Pattern LOOTING_JAR_PATTERN = Pattern.compile(
        "you collected x([1-9][0-9]{0,5}) ((?:blood|cursed|infernal|elderblood|lucky) "
            + "impling jar) in your looting bag[.!]*");
    private static final Pattern LOOTING_ANY_PATTERN = Pattern.compile(
        "you collected x([1-9][0-9]{0,5}) .+ in your looting bag[.!]*");

    volatile long totalItems;
    volatile long totalMatches;
    volatile boolean hasNonBlood;
    volatile boolean hasLucky;
    // When the last looting-bag loot message arrived; a new time means loot since the baseline.
    volatile long lootingBag;
    private final Map<String, Long> countsByType = new LinkedHashMap<>();
    private final Map<String, Long> lootByType = new HashMap<>();
    private String currentType = "";
    private long windowStart;
    private long windowBaseline;
    private long lastCredited;

    static String parseJarType(String name) {
        String normalized = SlayerTasks.normalize(name);
        for (String type : new String[]{"elderblood", "lucky", "infernal", "cursed", "blood"}) {
            if (normalized.equals(type + " impling")
                || normalized.equals(type + " impling jar")) return type;
        }
        return "";
    }

    static String parseJarTypeFromMessage(ChatParser.ChatMessage msg) {
        if (!msg.isGameMessage()) return "";
        Matcher lootingJar = LOOTING_JAR_PATTERN.matcher(SlayerTasks.normalize(msg.text));
        return lootingJar.matches() ? parseJarType(lootingJar.group(2)) : "";
    }

    synchronized void beginTracking(String jarType, long baseline, long now) {
        currentType = parseJarType(jarType);
        windowStart = now;
        windowBaseline = baseline;
        lastCredited = 0L;
    }

    synchronized void stopTracking() {
        currentType = "";
        lastCredited = 0L;
    }

    synchronized String getCurrentType() { return currentType; }

    synchronized long getCaughtCount(String type) { return countsByType.getOrDefault(type, 0L); }

    synchronized long getLootCount(String type) { return lootByType.getOrDefault(type, 0L); }

    synchronized String describeCaught() {
        return "Caught: Blood " + getCaughtCount("blood")
            + " / Cursed " + getCaughtCount("cursed")
            + " / Infernal " + getCaughtCount("infernal")
            + " / Elderblood " + getCaughtCount("elderblood")
            + " / Lucky " + getCaughtCount("lucky");
    }

    synchronized String compactSummary() {
        return "Caught B/C/I/E/L: " + getCaughtCount("blood")
            + " / " + getCaughtCount("cursed")
            + " / " + getCaughtCount("infernal")
            + " / " + getCaughtCount("elderblood")
            + " / " + getCaughtCount("lucky");
    }

    synchronized String fullSummary() {
        return "Blood: " + getCaughtCount("blood")
            + "\nCursed: " + getCaughtCount("cursed")
            + "\nInfernal: " + getCaughtCount("infernal")
            + "\nElderblood: " + getCaughtCount("elderblood")
            + "\nLucky: " + getCaughtCount("lucky");
    }

    private void addCount(String type, long amount) {
        countsByType.merge(type, amount, Long::sum);
        hasNonBlood = hasNonBlood || !"blood".equals(type);
        hasLucky = hasLucky || "lucky".equals(type);
    }

    /** Credits only the increase over the tracking baseline that was not credited yet. */
    synchronized long creditLoot(long totalItems, long now) {
        if (currentType.isEmpty() || now < windowStart || now - windowStart > 12_000L) return 0L;
        long delta = Math.max(0L, totalItems - windowBaseline);
        long increment = Math.max(0L, delta - lastCredited);
        if (increment > 0L) {
            addCount(currentType, increment);
            lastCredited = delta;
        }
        return increment;
    }

    synchronized String recordMessage(ChatParser.ChatMessage msg) {
        return recordMessageWithCredit(msg, true);
    }

    /** Always updates the totals; the typed count is credited only when creditTypedCount is set. */
    synchronized String recordMessageWithCredit(ChatParser.ChatMessage msg, boolean creditTypedCount) {
        if (!msg.isGameMessage()) return null;
        String normalized = SlayerTasks.normalize(msg.text);
        Matcher any = LOOTING_ANY_PATTERN.matcher(normalized);
        if (any.matches()) totalItems = Math.addExact(totalItems, Long.parseLong(any.group(1)));
        if (any.matches()) lootingBag = ThievingAgent.nowMillis();
        Matcher m = LOOTING_JAR_PATTERN.matcher(normalized);
        if (!m.matches()) return null;
        long quantity = Long.parseLong(m.group(1));
        String type = parseJarType(m.group(2));
        lootByType.merge(type, quantity, Math::addExact);
        totalMatches = Math.addExact(totalMatches, quantity);
        long now = ThievingAgent.nowMillis();
        boolean currentWindow = type.equals(currentType)
            && now >= windowStart && now - windowStart <= 12_000L;
        if (creditTypedCount) {
            addCount(type, currentWindow ? Math.max(0L, quantity - lastCredited) : quantity);
            if (currentWindow) lastCredited = Math.max(lastCredited, quantity);
        }
        hasNonBlood = hasNonBlood || !"blood".equals(type);
        hasLucky = hasLucky || "lucky".equals(type);
        return m.group(1) + " " + m.group(2);
    }

    synchronized void resetDetection() {
        hasNonBlood = false;
        hasLucky = false;
        currentType = "";
        lastCredited = 0L;
    }

    synchronized void reset() {
        totalItems = 0L;
        totalMatches = 0L;
        lootingBag = 0L;
        hasNonBlood = false;
        hasLucky = false;
        countsByType.clear();
        lootByType.clear();
        currentType = "";
        lastCredited = 0L;
    }
}
