package solritec.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class CategoryResolver {
    static boolean isTrackedCategoryId(final int categoryId) {
        return categoryId == 1164 || categoryId == 13035 || categoryId == 30064;
    }

    static boolean isTrackedSelection(final int categoryId, final int identifier) {
        final int normalized = identifier >= 2000 ? identifier - 2000 : identifier;
        return isTrackedCategoryId(categoryId) && (normalized == 646 || normalized == 315);
    }

    static Field findCategoryField(final Class<?> type) throws NoSuchFieldException {
        for (final String name : new String[]{"bJ", "bI"}) {
            try {
                final Field field = type.getDeclaredField(name);
                if (field.getType() != Integer.TYPE || !Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                return field;
            } catch (final NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException("The Money Making selected-category binding is unavailable in this client version.");
    }

    static List<Integer> resolveCategories(final Object categoryMap, final String displayName, final int categoryId) {
        final LinkedHashSet<Integer> known = new LinkedHashSet<Integer>();
        if (categoryMap instanceof Map) {
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) categoryMap).entrySet()) {
                if (!(entry.getKey() instanceof Number) || !(entry.getValue() instanceof List)) {
                    continue;
                }
                final int candidate = ((Number) entry.getKey()).intValue();
                for (final Object option : (List<?>) entry.getValue()) {
                    if (candidate >= 1 && candidate <= 3 && DailyLogic.clean(String.valueOf(option)).equalsIgnoreCase(displayName)) {
                        known.add(candidate);
                    }
                }
            }
        }
        if (categoryId >= 1 && categoryId <= 3) {
            known.add(categoryId);
        }
        for (int defaultCategory = 1; defaultCategory <= 3; defaultCategory++) {
            known.add(defaultCategory);
        }
        return new ArrayList<Integer>(known);
    }

    private CategoryResolver() {
    }
}
