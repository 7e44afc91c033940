package solritec.core;

/** Validates Roat dialogue options by structure and rendered text before native selection. */
final class DialogueMatcher {
    interface Clicker {
        boolean click(int child) throws Exception;
    }

    static boolean inRange(int parentId, int childId) {
        if (parentId == 2459) return childId >= 2461 && childId <= 2462;
        if (parentId == 2469) return childId >= 2471 && childId <= 2473;
        if (parentId == 2480) return childId >= 2482 && childId <= 2485;
        if (parentId == 2492) return childId >= 2494 && childId <= 2498;
        return false;
    }

    static int rangeIndex(int parentId, int childId) {
        if (!inRange(parentId, childId)) return -1;
        int first = parentId == 2459 ? 2461 : parentId == 2469 ? 2471 : parentId == 2480 ? 2482 : 2494;
        return childId - first + 1;
    }

    static String normalize(String text) {
        return ReflectUtil.cleanLowerText(text).replaceAll("[.!?:,]+", " ").replaceAll("\\s+", " ").trim();
    }

    static boolean matchesCommand(String line, String expected) {
        String actual = normalize(line);
        String wanted = normalize(expected);
        if (actual.contains("forfeit") || actual.matches("^(?:no\\b|don't\\b|do not\\b|cancel\\b).*$")) return false;
        if (wanted.equals("normal")) return actual.equals("normal") || actual.equals("normal mode");
        return actual.equals(wanted) || actual.startsWith(wanted + " ")
                || (wanted.equals("continue") && actual.equals("click here to continue"));
    }

    static boolean clickVipOption(Object parent, Object child, RaidBot.WidgetOption option,
                                  Clicker selector) throws Exception {
        if (!inRange(option.group, option.child)
                || ReflectUtil.readFieldInt(parent, "yft") != option.group
                || child == null
                || ReflectUtil.readFieldInt(child, "TgyMQL") != option.child
                || Boolean.TRUE.equals(ReflectUtil.readField(child, "eLjYy"))) return false;
        String text = normalize(String.valueOf(ReflectUtil.readField(child, "TuVaP")));
        if (!text.equals(normalize(option.text)) || levelFor(child) <= 0) return false;
        return selector.click(option.child);
    }

    static int levelFor(Object widget) throws Exception {
        int buttonType = ReflectUtil.readFieldInt(widget, "BwAYMx");
        return buttonType == 1 ? 315 : buttonType == 6 ? 679 : -1;
    }

    private DialogueMatcher() {}
}
