package solritec.core;

import java.util.Arrays;

/** Recognises Roat foods plus saved supply-warning tokens that may lack client actions. */
final class FoodRules {
    static boolean isEdible(String name, String[] actions) {
        if (actions != null && Arrays.stream(actions).anyMatch(action -> "Eat".equalsIgnoreCase(action))) return true;
        String value = ReflectUtil.cleanLowerText(name).replaceAll(" ?\\((?:noted|[1-9][0-9]?)\\)$", "")
                .replaceFirst("^(?:raw |burnt |cooked )", "");
        return Planner.isSupplyWarning(value)
                || value.matches("(?:halibut|marlin|dark crab|salmon|trout|tuna|shrimp|shrimps|anchovies|sardine|herring|pike|cod|bass|mackerel|chicken|meat|beef|bread|cake|chocolate cake|.* pizza|.* pie|potato(?: with .+)?|.* potato|jug of wine|purple sweets|choc-ice|rock cake|guthix rest)");
    }

    private FoodRules() {}
}
