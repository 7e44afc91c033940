/*
 * Sets resize-mode enum fields on a frame to fixed values. A ClassValue finds and caches, once per
 * class, the instance enum fields in the class hierarchy whose constants match one of two known
 * sets. applyResizeOptions writes the chosen constant into each such field and returns how many
 * were applied.
 */
package solritec.core;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

final class ResizeModeFixer {
	/**
	 * Walks from the class up to, but not including, Frame, and looks only at classes whose full
	 * name starts with one of the two prefixes. An enum with exactly KEEP_WINDOW_SIZE and
	 * KEEP_GAME_SIZE gets KEEP_WINDOW_SIZE; one with exactly ALWAYS, RESIZING and NEVER gets
	 * NEVER. Other enums are ignored.
	 */
	private static final ClassValue<List<ResizeOption>> optionsCache = new ClassValue<>() {
		@Override protected List<ResizeOption> computeValue(Class<?> type) {
			var options = new ArrayList<ResizeOption>();
			for (var current = type; current != null && current != Frame.class;
					current = current.getSuperclass()) {
				String packageName = current.getName();
				if (!packageName.startsWith("net.runelite.client.ui.")
						&& !packageName.startsWith("rs.gui.")) continue;
				for (var field : current.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || !field.getType().isEnum()) continue;
					var constants = new HashMap<String, Object>();
					for (var constant : field.getType().getEnumConstants()) {
						constants.put(((Enum<?>) constant).name(), constant);
					}
					if (constants.keySet().equals(Set.of("KEEP_WINDOW_SIZE", "KEEP_GAME_SIZE"))) {
						options.add(new ResizeOption(field, constants.get("KEEP_WINDOW_SIZE")));
					} else if (constants.keySet().equals(Set.of("ALWAYS", "RESIZING", "NEVER"))) {
						options.add(new ResizeOption(field, constants.get("NEVER")));
					}
				}
			}
			return Collections.unmodifiableList(options);
		}
	};

	/**
	 * A failure ends the loop silently, and the count covers only the options applied before it.
	 * Example: with three options where the second throws, the result is 1.
	 */
	static int applyResizeOptions(Frame window) {
		int applied = 0;
		try {
			for (var option : optionsCache.get(window.getClass())) {
				option.apply(window);
				applied++;
			}
		} catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
		return applied;
	}

	private static final class ResizeOption {
		final Field field;
		final Object value;

		ResizeOption(Field field, Object value) {
			this.field = field;
			this.value = value;
			// Runs while the cache value is computed, so a refused access surfaces from
			// optionsCache.get and is caught by applyResizeOptions.
			field.setAccessible(true);
		}

		void apply(Object holder) throws IllegalAccessException {
			// Enum constants are singletons, so a reference comparison is enough, and the field is
			// written only when it differs.
			if (field.get(holder) != value) field.set(holder, value);
		}
	}
	private ResizeModeFixer() {}
}
