package solritec.core;

import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Menu checks and guards for the thieving daily task. */
public final class DailyLogic {
    public static final long STALL_TIMEOUT_MS = 45_000;
    public static final long TASK_TIMEOUT_MS = 300_000;
    private static final Pattern progressPattern = Pattern.compile("\\(\\s*(\\d+)\\s*/\\s*(\\d+)\\s*\\)");

    private DailyLogic() {}

    /** Outside daily mode stealing is always allowed; in daily mode only while fewer than 25 are done. */
    public static boolean dailyAllowsSteal(boolean daily, int cyclesCompletedToday) {
        return !daily || (cyclesCompletedToday >= 0 && cyclesCompletedToday < 25);
    }

    /** True when health is within 0..24 and the level is known to the planner or negative. */
    static boolean isDailyInRange(int level, int cycles, double health) {
        boolean known = Planner.isPackedIndex(level, cycles);
        return health >= 0 && health <= 24 && (known || level < 0);
    }

    /** Maps login and daily state to a game-state code. */
    public static int currentGameState(boolean loggedIn, boolean daily) {
        return !loggedIn ? 10 : daily ? 30 : 25;
    }

    /** The daily flag counts only when state is 2. */
    static int gameStateFor(boolean loggedIn, boolean daily, int state) {
        return currentGameState(loggedIn, daily && state == 2);
    }

    /** Removes RS color codes and tags and trims the result. */
    public static String clean(String text) {
        String removeColor = text == null ? "" : text.replaceAll("@[a-zA-Z0-9]{3}@|<[^>]*>", "");
        return removeColor.trim();
    }

    /** Reads the count from a "(n/25)" progress label, or returns -1. */
    public static int progress(String raw) {
        String text = clean(raw);
        Matcher matcher = progressPattern.matcher(text);
        if (!matcher.find()) return -1;
        try {
            int value = Integer.parseInt(matcher.group(1));
            int maximum = Integer.parseInt(matcher.group(2));
            return maximum == 25 && value >= 0 && value <= maximum ? value : -1;
        } catch (NumberFormatException practicallyImpossible) {
            return -1;
        }
    }

    /** Thieving skill with a steal action on a stall or chest. */
    public static boolean isThieving(String skill, String action) {
        String label = clean(skill).toLowerCase(Locale.ROOT);
        String verb = clean(action).toLowerCase(Locale.ROOT);
        return label.equals("thieving") && verb.contains("steal")
                && (verb.contains("stall") || verb.contains("chest"));
    }

    /** A stall target that offers a steal action. */
    public static boolean isStall(String target, String[] actions) {
        if (!clean(target).toLowerCase(Locale.ROOT).contains("stall") || actions == null) return false;
        for (String action : actions) {
            if (clean(action).toLowerCase(Locale.ROOT).startsWith("steal")) return true;
        }
        return false;
    }

    /** A steal option with one of the known object opcodes and the expected param. */
    public static boolean isStealMenu(String option, int action, int param, int expected) {
        int menu = action >= 2000 ? action - 2000 : action;
        boolean stealOpcode = menu == 502 || menu == 900 || menu == 113
                || menu == 872 || menu == 1062;
        return stealOpcode && param == expected && clean(option).toLowerCase(Locale.ROOT).startsWith("steal");
    }

    /**
     * Like {@link #isStealMenu}, also requiring x and y to equal the low and the
     * next seven bits of the expected value.
     */
    static boolean isStealMenuAt(String option, int action, int param,
                                 int x, int y, int expected) {
        return isStealMenu(option, action, param, expected)
                && x == (expected & 0x7F) && y == ((expected >>> 7) & 0x7F);
    }

    /** Matches the given target name or one of the AFK guard names. */
    public static boolean isPatrol(String option, String target) {
        String name = clean(option).toLowerCase(Locale.ROOT);
        return !name.isEmpty() && (name.equals(clean(target).toLowerCase(Locale.ROOT))
                || name.equals("afk patrol guard") || name.equals("afk jail guard")
                || name.equals("afk guard"));
    }

    /** A talk-to option for the given NPC with one of the known NPC opcodes and the expected param. */
    public static boolean isTalkMenu(String option, int action, int param,
                                     int expected, String npc) {
        boolean talk = false;
        int menu = action >= 2000 ? action - 2000 : action;
        if (menu == 20 || menu == 412 || menu == 225 || menu == 965 || menu == 478) talk = true;
        String text = clean(option).toLowerCase(Locale.ROOT);
        return talk && param == expected && text.startsWith("talk-to ")
                && text.contains(clean(npc).toLowerCase(Locale.ROOT));
    }

    /** A "Walk here" option with the walk opcode. */
    public static boolean isWalkMenu(String option, int action) {
        int menu = action >= 2000 ? action - 2000 : action;
        return menu == 516 && clean(option).equalsIgnoreCase("Walk here");
    }

    /** Resolves the required stall level from the menu label, without a stall id. */
    public static int stallRequirement(String option, int param, int expected,
                                       int actionX, int actionY,
                                       Properties levels) {
        return stallRequirement(-1, option, param, expected, actionX, actionY, levels);
    }

    /**
     * Resolves the required stall level from the stall id 4874..4878 or the menu
     * label; otherwise 1 when the coordinates match, else -1.
     */
    public static int stallRequirement(int canonicalStall, String option, int param,
                                       int expected, int actionX, int actionY,
                                       Properties levels) {
        String[] names = {"crafting", "food", "general", "magic", "scimitar"};
        if (canonicalStall >= 4874 && canonicalStall <= 4878) {
            return Integer.parseInt(levels.getProperty("stall.level." + names[canonicalStall - 4874]));
        }
        String text = clean(option).toLowerCase(Locale.ROOT);
        String[] markers = {"250k stall", "350k stall", "450k stall", "650k stall", "850k stall"};
        for (int index = 0; index < names.length; index++) {
            if (text.equals(markers[index]) || text.contains(names[index])) {
                return Integer.parseInt(levels.getProperty("stall.level." + names[index]));
            }
        }
        return param == actionX && expected == actionY ? 1 : -1;
    }

    /** Within 26 tiles of home on the same plane. */
    public static boolean isHomeArea(int x, int y, int plane,
                                     int homeX, int homeY, int homePlane) {
        return plane == homePlane && Math.abs(x - homeX) <= 26 && Math.abs(y - homeY) <= 26;
    }

    /** Usually 1.6 to 3.2 seconds; one time in twelve 4.5 to 7 seconds. */
    public static long nextDelay(Random random) {
        return random.nextInt(12) == 0 ? 4_500 + random.nextInt(2_501)
                : 1_600 + random.nextInt(1_601);
    }

    /** Tracks daily progress against the stall and task time limits. */
    public static final class Guard {
        public final long started;
        private long breakMillis;
        public long lastProgress;
        public int count;

        public Guard(int firstCount, long now) {
            if (firstCount < 0 || firstCount > 25) throw new IllegalArgumentException("Invalid daily count");
            this.count = firstCount;
            this.lastProgress = now;
            this.started = now;
        }

        /** Returns a terminal user-facing reason, or null while the cycle remains healthy. */
        public String update(int nextCount, long now) {
            if (nextCount < 0) return "The daily counter is unreadable. Select Thieving again.";
            if (nextCount < count) return "The daily counter changed. Check the task.";
            if (nextCount > count) {
                count = nextCount;
                lastProgress = now;
            }
            if (count >= 25) return "Complete: Thieving daily 25/25.";
            if (now - started - breakMillis >= TASK_TIMEOUT_MS) {
                return "Stopped: the daily-mode five-minute limit was reached.";
            }
            if (now - lastProgress >= STALL_TIMEOUT_MS) {
                return "Stopped: no daily progress for 45 seconds.";
            }
            return null;
        }

        /** Recovery time up to one minute does not count as a stall. */
        public void accountForRecovery(long millis) {
            lastProgress += Math.max(0, Math.min(60_000, millis));
        }

        /** Break time counts neither toward the task limit nor as a stall. */
        public void accountForBreak(long millis) {
            long clamped = Math.max(0, millis);
            breakMillis += clamped;
            lastProgress += clamped;
        }
    }

    /** Stops training when Thieving XP and cash stop increasing. */
    public static final class TrainingGuard {
        public final long started; public long lastProgress;
        private long xp, coins;

        public TrainingGuard(long firstXp, long firstCoins, long now) {
            if (firstXp < 0 || firstCoins < 0) throw new IllegalArgumentException("Invalid training snapshot");
            xp = firstXp; coins = firstCoins; lastProgress = now; started = now;
        }

        /** Returns a terminal reason, or null. */
        public String update(long nextXp, long nextCoins, long now) {
            if (nextXp < 0 || nextCoins < 0)
                return "Stopped: Thieving XP or inventory cash is unreadable.";
            if (nextXp < xp)
                return "Stopped: Thieving XP decreased unexpectedly.";
            if (nextXp > xp || nextCoins > coins) lastProgress = now;
            xp = nextXp; coins = nextCoins;
            if (now - lastProgress >= STALL_TIMEOUT_MS)
                return "Stopped: no Thieving XP or cash progress for 45 seconds.";
            return null;
        }

        /** Recovery time up to one minute does not count as a stall. */
        public void accountForRecovery(long millis) {
            lastProgress += Math.max(0, Math.min(60_000, millis));
        }

        /** Break time does not count as a stall. */
        public void accountForBreak(long millis) {
            lastProgress += Math.max(0, millis);
        }
    }
}
