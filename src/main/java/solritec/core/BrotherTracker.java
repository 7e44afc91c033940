/*
 * Keeps track of which of the six Barrows brothers the server reports as killed. It takes input
 * from panel lines (parseReport, then updateFromPanels), from HP updates of bound combat targets,
 * and from chat lines matched by parseDefeatMessage. A panel line that shows no state gets its
 * status from statusByKey, which records the status seen for each line's text key. When a panel
 * shows all six alive for at least 500 ms after a kill was seen, that is taken as a server-side
 * reset: kills are cleared and known targets retired, so old NPC objects cannot mark kills again.
 * revision rises when kills, the current target or the reset state change; all mutable state is
 * guarded by the object lock.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BrotherTracker {
    enum BrotherStatus {
        UNKNOWN,
        ALIVE,
        KILLED
    }

    static final class BrotherReport {
        final BarrowsHelper.Brother brother;
        final BrotherStatus status;
        final String key;

        BrotherReport(BarrowsHelper.Brother brother, BrotherStatus status, String key) {
            this.brother = brother;
            this.status = status;
            this.key = key;
        }
    }

    private final java.util.EnumSet<BarrowsHelper.Brother> killed =
        java.util.EnumSet.noneOf(BarrowsHelper.Brother.class);
    private final Map<BarrowsHelper.Brother, String> messages =
        new EnumMap<>(BarrowsHelper.Brother.class);
    private final Map<BarrowsHelper.Brother, String> lastKeys =
        new EnumMap<>(BarrowsHelper.Brother.class);
    /**
     * The status learned for each panel line key, so a later line with the same key but no shown
     * state inherits it.
     */
    private final Map<String, BrotherStatus> statusByKey = new HashMap<>();
    /**
     * Maps each combat target object to its brother by identity, so separate objects that compare
     * equal stay separate.
     */
    private final Map<Object, BarrowsHelper.Brother> targetOwners =
        new IdentityHashMap<>();
    /**
     * Targets from before a reset; they are ignored afterwards and held only weakly.
     */
    private final Set<Object> retiredTargets = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Brothers that recordTarget accepted a reading for. Panel KILLED reports do not mark these
     * until clearReported runs.
     */
    private final java.util.EnumSet<BarrowsHelper.Brother> reportedBrothers =
        java.util.EnumSet.noneOf(BarrowsHelper.Brother.class);
    private long revision;
    /**
     * -1 means no all-alive period is being timed.
     */
    private long resetStartedAt = -1L;
    private boolean paused;
    /**
     * Set by reset when the last panel had every status known. While it is set, updateFromPanels
     * only watches for the reset and learns nothing.
     */
    private boolean resetSeen;
    /**
     * A panel showed a kill since the last reset; all-alive counts as a reset only after a kill
     * was seen or resetSeen is set.
     */
    private boolean anyKilled;
    private boolean allKnown;
    private BarrowsHelper.Brother currentTarget;

    synchronized void clear() {
        killed.clear();
        messages.clear();
        lastKeys.clear();
        statusByKey.clear();
        targetOwners.clear();
        retiredTargets.clear();
        reportedBrothers.clear();
        currentTarget = null;
        resetSeen = anyKilled = allKnown = paused = false;
        resetStartedAt = -1L;
        revision++;
    }

    synchronized void clearReported() { reportedBrothers.clear(); }
    synchronized boolean markKilled(BarrowsHelper.Brother brother, String source) {
        if (!killed.add(brother)) return false; messages.put(brother, source); revision++; return true;
    }
    synchronized boolean isKilled(BarrowsHelper.Brother brother) { return killed.contains(brother); }
    synchronized int killedCount() { return killed.size(); }
    synchronized long getRevision() { return revision; }
    synchronized java.util.EnumSet<BarrowsHelper.Brother> getKilled() { return killed.clone(); }
    synchronized String getMessage(BarrowsHelper.Brother brother) { return messages.getOrDefault(brother, ""); }
    synchronized BarrowsHelper.Brother getCurrentTarget() { return currentTarget; }
    synchronized boolean isResetSeen() { return resetSeen; }
    /**
     * True only for a dead reading whose target was retired, or one with a known max HP bound to a
     * brother already killed.
     */
    synchronized boolean matchesTarget(Object target, BarrowsHelper.Brother brother, int hp, int maxHp) {
        return hp <= 0 && (retiredTargets.contains(target)
            || maxHp > 0 && targetOwners.get(target) == brother && killed.contains(brother));
    }

    synchronized void recordTarget(Object target, BarrowsHelper.Brother brother, int hp, int maxHp) {
        // Ignores null targets and dead readings with a known max HP, which updateHp handles. With
        // no max HP, it also ignores negative HP and retired targets.
        if (target == null || hp <= 0 && maxHp > 0 || maxHp <= 0 && (hp < 0
            || retiredTargets.contains(target))) return;
        // Only a live reading with a known max HP binds the target and un-retires it.
        reportedBrothers.add(brother); if (hp > 0 && maxHp > 0) {
            retiredTargets.remove(target); targetOwners.put(target, brother); }
        // Seeing the brother's target again undoes a kill recorded for him.
        if (killed.remove(brother)) { messages.remove(brother); revision++; }
    }

    synchronized void setCurrentTarget(BarrowsHelper.Brother brother) {
        currentTarget = brother; revision++; }

    synchronized BarrowsHelper.Brother nextUnkilled(BarrowsHelper.Brother start) {
        for (BarrowsHelper.Brother brother : BarrowsHelper.brotherOrder(currentTarget == null ? start : currentTarget)) {
            if (!killed.contains(brother)) return brother;
        }
        return null;
    }

    synchronized void bindTarget(Object target, BarrowsHelper.Brother brother) {
        if (target != null && !retiredTargets.contains(target)) targetOwners.put(target, brother);
    }

    synchronized void updateHp(Object target, BarrowsHelper.Brother brother, int hp, int maxHp) {
        // Readings with no max HP, negative HP or HP above the maximum are dropped.
        if (target == null || retiredTargets.contains(target) || maxHp <= 0 || hp < 0 || hp > maxHp) return;
        if (hp > 0) targetOwners.put(target, brother);
        else if (targetOwners.get(target) == brother) markKilled(brother, "native HP update");
    }

    synchronized Map<Object, BarrowsHelper.Brother> snapshotTargets() {
        return new IdentityHashMap<>(targetOwners); }
    synchronized void pause() { paused = true; }
    synchronized void resume() { paused = false; }

    synchronized void reset() {
        // Every bound target is retired, so readings from the pre-reset NPC objects are ignored.
        retiredTargets.addAll(targetOwners.keySet()); targetOwners.clear();
        killed.clear(); messages.clear(); reportedBrothers.clear(); currentTarget = null;
        // If the last panel had every status known, resetSeen makes updateFromPanels wait for the
        // all-alive panel that confirms the reset.
        paused = false; resetSeen = allKnown; anyKilled = false; resetStartedAt = -1L; revision++;
    }

    synchronized void updateFromPanels(Collection<BrotherReport> reports, long now) {
        EnumMap<BarrowsHelper.Brother, BrotherReport> current =
            new EnumMap<>(BarrowsHelper.Brother.class);
        for (BrotherReport report : reports) {
            // A batch that names a brother twice is ignored entirely, and one without all six
            // brothers is ignored too.
            if (current.put(report.brother, report) != null) return;
        }
        if (current.size() != 6) return;
        boolean all = true;
        for (BrotherReport report : current.values()) {
            BrotherStatus status = statusOf(report);
            // Kills are noted for reset detection only while no reset is pending.
            all &= status == BrotherStatus.ALIVE; if (status == BrotherStatus.KILLED && !resetSeen) anyKilled = true;
        }
        // All six shown alive for at least 500 ms means the run was reset server-side.
        if (all && !paused && (resetSeen || anyKilled)) {
            // Example: the first all-alive batch at now 1000 starts timing, and the reset applies
            // to a batch at 1500 or later. Any other batch, or pausing, restarts the timing.
            if (resetStartedAt < 0L) resetStartedAt = now;
            if (now - resetStartedAt >= 500L) {
                killed.clear(); messages.clear(); currentTarget = null;
                retiredTargets.addAll(targetOwners.keySet()); targetOwners.clear();
                resetSeen = anyKilled = false; resetStartedAt = -1L; revision++;
            }
        } else resetStartedAt = -1L;
        // After a reset clears resetSeen, learning continues in the same call.
        if (resetSeen) return;
        for (BrotherReport report : current.values()) {
            String last = lastKeys.get(report.brother);
            // If a brother believed killed now shows a line with no state under a new key, and the
            // old key is not known as KILLED, the change of line text is read as the kill: the old
            // key becomes ALIVE and the new one KILLED.
            if (report.status == BrotherStatus.UNKNOWN && statusOf(report) == BrotherStatus.UNKNOWN
                && killed.contains(report.brother) && last != null && !last.equals(report.key)
                && statusByKey.get(last) != BrotherStatus.KILLED) {
                statusByKey.put(last, BrotherStatus.ALIVE);
                statusByKey.put(report.key, BrotherStatus.KILLED);
            }
            // A status shown on the line always overrides a learned one.
            if (report.status != BrotherStatus.UNKNOWN) statusByKey.put(report.key, report.status);
            lastKeys.put(report.brother, report.key);
            if (statusOf(report) == BrotherStatus.KILLED && !reportedBrothers.contains(report.brother)) {
                markKilled(report.brother, "server brother panel");
            }
        }
        // allKnown is true only when every line in this batch had a shown or learned status.
        allKnown = true; for (BrotherReport report : current.values()) allKnown &= statusOf(report) != BrotherStatus.UNKNOWN;
    }

    private BrotherStatus statusOf(BrotherReport report) {
        return report.status == BrotherStatus.UNKNOWN
            ? statusByKey.getOrDefault(report.key, BrotherStatus.UNKNOWN) : report.status;
    }

    static BrotherReport parseReport(String raw, int rank) {
        String text = SlayerTasks.normalize(raw); BarrowsHelper.Brother brother = null; String state = "";
        for (BarrowsHelper.Brother candidate : BarrowsHelper.Brother.values()) {
            // The brother may be followed by one optional title.
            String name = candidate.brotherName.toLowerCase(Locale.ROOT), modifier =
                "(?: the (?:blighted|wretched|infested|tainted|corrupted|defiled))?";
            // After the name and title, an optional separator (colon, equals sign, dash,
            // whitespace, or directly before a bracket) introduces the state text.
            Matcher match = Pattern.compile("^" + name + modifier
                + "(?:(?:\\s*[:=\\-]\\s*|\\s+|(?=[(\\[]))(.*))?$").matcher(text);
            // A line that is just the name has no state, so its status stays UNKNOWN.
            if (text.equals(name)) { brother = candidate; break; }
            if (match.matches()) {
                brother = candidate; state = match.group(1) == null ? "" : match.group(1).trim(); break;
            }
        }
        if (brother == null) return null;
        // Removes one surrounding bracket pair. Example: for a normalized line reading dharok:
        // 0/1, the state is 0/1, which gives ALIVE.
        String suffix = state.replaceAll("^[\\[(]\\s*|\\s*[\\])]$", "").trim();
        BrotherStatus status = BrotherStatus.UNKNOWN;
        if (suffix.matches("(?:killed|dead|defeated|slain|complete(?:d)?|done|1|1\\s*/\\s*1|yes|true)")) {
            status = BrotherStatus.KILLED;
        } else if (suffix.matches("(?:alive|not killed|not defeated|remaining|0|0\\s*/\\s*1|no|false)")) {
            status = BrotherStatus.ALIVE;
        } else if (!suffix.isEmpty()) {
            // State text that is neither a kill nor an alive form makes the whole line not a
            // report.
            return null;
        }
        // Key identifies the panel line independent of which brother name it shows.
        String key = raw.replaceAll("(?i)ahrim|dharok|guthan|karil|torag|verac|the (?:blighted|wretched|infested|tainted|corrupted|defiled)", "#")
            .toLowerCase(Locale.ROOT).trim() + ":" + Integer.toHexString(rank);
        return new BrotherReport(brother, status, key);
    }

    static BarrowsHelper.Brother parseDefeatMessage(String raw) {
        String text = normalize(raw);
        for (BarrowsHelper.Brother brother : BarrowsHelper.Brother.values()) {
            String name = brother.brotherName.toLowerCase(Locale.ROOT)
                + "(?: the (?:blighted|wretched|infested|tainted|corrupted|defiled))?";
            // Accepts lines such as you have killed ahrim the blighted or verac is already dead.
            if (text.matches("you(?: have|'ve)? (?:already )?(?:killed|defeated|slain) " + name)
                || text.matches(name + " (?:has been |is (?:already )?)(?:killed|dead|defeated|slain)")) {
                return brother;
            }
        }
        return null;
    }

    static boolean isAlreadyKilledMessage(String raw) {
        return normalize(raw).matches("(?:you(?: have|'ve)? (?:already )?(?:killed|defeated|slain)"
            + " (?:this|that) brother|this brother (?:is already dead|has already been (?:killed|defeated|slain)))");
    }

    private static String normalize(String value) {
        // Folds curly quotes to straight ones, joins whitespace runs into one space, and strips
        // trailing periods, exclamation marks and ellipses.
        return SlayerTasks.normalize(value).replace('\u2019', '\'').replace('\u2018', '\'')
            .replaceAll("[\\s\\p{Zs}]+", " ").replaceAll("(?:\\s*[.!\\u2026])+$", "").trim();
    }

    /**
     * Lists confirmed kills and the brothers not yet confirmed; none is shown when a list is
     * empty.
     */
    synchronized String describe() {
        List<String> killedNames = new ArrayList<>(), alive = new ArrayList<>();
        for (BarrowsHelper.Brother brother : BarrowsHelper.Brother.values()) {
            (killed.contains(brother) ? killedNames : alive).add(brother.brotherName);
        }
        return "Confirmed: " + (killedNames.isEmpty() ? "none" : String.join(", ", killedNames))
            + "\nUnconfirmed: " + (alive.isEmpty() ? "none" : String.join(", ", alive));
    }
}
