package solritec.battlescape;

import java.lang.reflect.Field;

import net.runelite.api.widgets.Widget;

final class WidgetFields {
	private static final ClassValue<Field[]> fieldCache = new ClassValue<Field[]>() {
		@Override
		protected Field[] computeValue(final Class<?> runtimeType) {
			return new Field[] { findField(runtimeType, "field2660", int.class),
					findField(runtimeType, "field2781", String.class), findField(runtimeType, "field2780", String.class) };
		}
	};

	private static Field findField(final Class<?> runtimeType, final String name, final Class<?> expectedType) {
		try {
			final Field field = runtimeType.getField(name);
			return field.getType() == expectedType ? field : null;
		} catch (final Exception ignored) {
			return null;
		}
	}

	static int getIndex(final Widget widget) {
		try {
			final Field field = fieldCache.get(widget.getClass())[0];
			return field == null ? 0 : field.getInt(widget);
		} catch (final Exception ignored) {
			return 0;
		}
	}

	static String describe(final Widget widget) {
		final StringBuilder description = new StringBuilder();
		appendPart(description, widget.getName());
		appendPart(description, widget.getText());
		appendPart(description, widget.getTargetVerb());
		final Field[] fields = fieldCache.get(widget.getClass());
		for (int index = 1; index < fields.length; index++) {
			try {
				if (fields[index] != null)
					appendPart(description, (String) fields[index].get(widget));
			} catch (final Exception ignored) {
			}
		}
		return description.toString();
	}

	static String getSecondaryText(final Widget widget) {
		try {
			final Field field = fieldCache.get(widget.getClass())[1];
			final Object value = field == null ? null : field.get(widget);
			return value == null ? "" : value.toString();
		} catch (final Exception ignored) {
			return "";
		}
	}

	private static void appendPart(final StringBuilder description, final String value) {
		if (value != null)
			description.append(' ').append(value);
	}

	private WidgetFields() {
	}
}
