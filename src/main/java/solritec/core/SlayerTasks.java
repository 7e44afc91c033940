package solritec.core;

import java.awt.Point;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Chat parsing and Slayer task rules. */
final class SlayerTasks {
    /** Turns line-break tags into newlines, then cleans and trims. */
    static String clean(String str) {
        return DailyLogic.clean(str == null ? "" : str.replaceAll("(?i)<br\\s*/?>", "\n")).trim();
    }

    /** Lowercase, underscores to spaces, remove level suffixes and collapse whitespace. */
    static String normalize(String str) {
        return clean(str).toLowerCase(Locale.ROOT).replace('_', ' ')
                .replaceAll("\\s*\\(level[^)]*\\)", "").replaceAll("\\s+", " ").trim();
    }

    /** Reduces a plural monster name to its singular form. */
    static String singularize(String str) {
        String str1 = normalize(str);
        if (str1.endsWith("wolves")) {
            return str1.substring(0, str1.length() - 6) + "wolf";
        }
        if (str1.endsWith("ies")) {
            return str1.substring(0, str1.length() - 3) + "y";
        }
        if (str1.endsWith("s") && !str1.endsWith("ss")) {
            return str1.substring(0, str1.length() - 1);
        }
        return str1;
    }

    /** Compares task names; a plain tzhaar task matches any tzhaar- variant. */
    static boolean sameTask(String str, String str2) {
        String str3 = singularize(str);
        String str4 = singularize(str2);
        if (str4.contains("pet") || str4.contains("master")) {
            return false;
        }
        return str3.equals(str4) || (str3.equals("tzhaar") && str4.startsWith("tzhaar-"));
    }

    /** Parses a kill count and monster name from an assignment sentence. */
    static Assignment parseAssignment(String str) {
        String str1 = clean(str);
        if (!isExcluded(str1)) {
            String[] strArr = {
                    "(?i)(?:assigned to kill|assignment is(?: to kill)?|task is(?: to kill)?|task:|kill)\\s*(\\d{1,4})\\s+([a-z][a-z '\\-]+?)(?=[.!\\n|]|\\s+(?:remaining|left|more)\\b|$)",
                    "(?i)(?:assigned to kill|task is(?: to kill)?|task:|assignment:|monster:)\\s*([a-z][a-z '\\-]+?)\\s*(?:[.!;|]|\\(|-|:)?\\s*(?:you have\\s*)?(\\d{1,4})\\s*(?:remaining|left|more|kills?\\s*left)"
            };
            for (String str2 : strArr) {
                Matcher matcher = Pattern.compile(str2).matcher(str1);
                if (matcher.find()) {
                    boolean zIsDigit = Character.isDigit(matcher.group(1).charAt(0));
                    int i = Integer.parseInt(matcher.group(zIsDigit ? 1 : 2));
                    String str3 = matcher.group(zIsDigit ? 2 : 1).trim();
                    if (i >= 0 && i <= 2000 && isValidName(str3)) {
                        return new Assignment(str3, i);
                    }
                }
            }
            return null;
        }
        return null;
    }

    /** Parses a task from a name, a count and dialogue text. */
    static Assignment parseAssignmentFromText(String name, String countText, String dialogue) {
        Assignment parsed = parseAssignment(name + "\n" + dialogue);
        if (parsed != null) {
            return parsed;
        }
        String cleanName = clean(name);
        String cleanDialogue = clean(dialogue);
        String cleanCount = clean(countText);
        if (!cleanCount.matches("\\d{1,4}")) {
            return null;
        }
        int count = Integer.parseInt(cleanCount);
        if (count > 2000) {
            return null;
        }
        Matcher matcher = Pattern.compile("(?i)(?:task|monster|assignment|target)\\s*:\\s*([a-z][a-z '\\-]+)").matcher(cleanDialogue);
        if (matcher.find() && isValidName(matcher.group(1))) {
            return new Assignment(matcher.group(1), count);
        }
        if (isValidName(cleanName) && !normalize(cleanName).contains("slayer") && !normalize(cleanName).contains("task")) {
            return new Assignment(cleanName, count);
        }
        return null;
    }

    /** Accepts short alphabetic names that are not placeholder words. */
    static boolean isValidName(String str) {
        return str != null && str.length() >= 2 && str.length() <= 70
                && str.matches("[A-Za-z][A-Za-z '\\-]+")
                && !Arrays.asList("normal", "regular", "none", "no task").contains(normalize(str));
    }

    /** Boss, vintage, blood and player tasks are not supported. */
    static boolean isExcluded(String str) {
        return normalize(str).matches(".*\\b(?:blood slayer|boss|bosses|vintage|pvp|player task|player tasks)\\b.*");
    }

    static boolean isSlayerTaskMessage(String msg) {
        String str = normalize(msg);
        return str.contains("slayer task") && !isExcluded(str);
    }

    enum TaskType { NONE, REQUEST, REGULAR }

    /** Classifies a dialogue option as a regular-task choice, a task request or neither. */
    static TaskType classifyRequest(String str) {
        String str1 = normalize(str).replace('\u2019', '\'').replaceAll("[\u2713\u2714\u2705]", "").trim().replaceAll("[.!]$", "");
        if (str1.matches(".*\\b(?:boss|bosses|vintage|cancel|skip|block|reward|rewards|shop|blood|player|players)\\b.*")) {
            return TaskType.NONE;
        }
        if (Arrays.asList("regular", "regular task", "regular tasks", "regular slayer", "regular slayer task",
                "normal", "monsters", "monster tasks", "normal tasks", "normal slayer", "normal slayer task").contains(str1)) {
            return TaskType.REGULAR;
        }
        return str1.matches("(?:i (?:need|want|would like)|i'd like|get|new)(?: a| another)? (?:new |another )?(?:slayer )?(?:task|assignment)")
                || str1.equals("give me a task")
                || str1.equals("give me an assignment")
                ? TaskType.REQUEST
                : TaskType.NONE;
    }

    static boolean isRequest(String msg) {
        return classifyRequest(msg) != TaskType.NONE;
    }

    static boolean isCompletionMessage(String msg) {
        String str = normalize(msg);
        return !isExcluded(str) && !str.matches(".*\\b(?:not|haven't|never|didn't)\\b.*") && Pattern.compile("\\b(?:(?:you have|you've|you) (?:successfully )?(?:completed|finished) (?:your|a) (?:regular |normal )?slayer (?:task|assignment)|your (?:regular |normal )?slayer (?:task|assignment) (?:is|has been) complete(?:d)?|slayer task complete[.!]?$)").matcher(str).find();
    }

    static boolean isNoTaskMessage(String msg) {
        String str = normalize(msg);
        return !isExcluded(str) && (isCompletionMessage(str) || Pattern.compile("\\byou (?:currently )?(?:(?:don't|do not) have (?:a|an)|have no|(?:have not|haven't) (?:currently )?got (?:a|an)) (?:regular |normal |slayer )?(?:task|assignment)\\b").matcher(str).find());
    }

    /** NPC ids of the slayer master. */
    static boolean isSlayerMasterId(int id) {
        return id == 1167 || id == 13045 || id == 30075;
    }

    /** Slayer master in one of the two accepted regions; values from 2000 up are offset by 2000. */
    static boolean isSlayerMasterAt(int id, int variant) {
        int region = variant >= 2000 ? variant - 2000 : variant;
        return isSlayerMasterId(id) && (region == 646 || region == 315);
    }

    /** Area names of the slayer room. */
    static boolean isSlayerRoom(String area) {
        return Arrays.asList("slayer", "slayer room", "slayer master").contains(normalize(area));
    }

    /** Area names of the monster spawner zone. */
    static boolean isSpawnerZone(String area) {
        return Arrays.asList("monster spawner", "monster spawners", "monster spawner zone").contains(normalize(area));
    }

    /** Object names of the monster spawner. */
    static boolean isSpawnerOrb(String object) {
        return Arrays.asList("monster spawn orb", "monster spawner").contains(normalize(object));
    }

    /** True for a known point outside the Barrows area. */
    static boolean isPointFree(Point point, int plane) {
        return point != null && !Planner.isInBarrows(point.x, point.y, plane);
    }

    /** Accepts values below 32768, or exactly 32768 plus the given offset. */
    static boolean isNotInstanced(int value, int offset) {
        return value < 32768 || value == 32768 + offset;
    }

    static boolean isFood(String str) {
        return normalize(str).matches("(?:shark|rocktail|manta ray|anglerfish|karambwan|sea turtle|cooked .+|monkfish|lobster|swordfish)");
    }

    static boolean isPotion(String str) {
        return normalize(str).matches("(?:super restore|prayer potion|sanfew serum)(?: flask)?\\s*\\([1-6]\\)");
    }

    static boolean isUsableItem(String str) {
        String str1 = normalize(str);
        return !str1.isEmpty() && !str1.contains("butterfly net") && !str1.contains("throwing net");
    }

    static boolean hasNoBlockingItems(List<String> names, boolean checkRestores) {
        return names.stream().noneMatch(SlayerTasks::isFood)
                || (checkRestores && names.stream().noneMatch(SlayerTasks::isPotion));
    }

    private SlayerTasks() {}

    static final class Assignment {
        final String name;
        final int count;
        final Object extra;

        Assignment(String n, int c) { this(n, c, null); }
        Assignment(String n, int c, Object e) { this.name = DailyLogic.clean(n).trim(); this.count = c; this.extra = e; }
    }
}
