package solritec.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({ "rawtypes", "unchecked" })
final class ReflectUtil {
    private static final Map<String, Method> methodCache =
            new ConcurrentHashMap<String, Method>();
    private static final Map<String, Field> fieldCache =
            new ConcurrentHashMap<String, Field>();

    private ReflectUtil() {
    }

    static Object callAnnotated(Object target, String mapping) throws Exception {
        if (target == null) {
            return null;
        }
        String key = target.getClass().getName() + "#" + mapping;
        Method method = methodCache.get(key);
        if (method == null) {
            method = findAnnotatedMethod(target.getClass(), mapping, new HashSet<Class<?>>());
            if (method == null) {
                throw new NoSuchMethodException("Roat @Import " + mapping
                        + " on " + target.getClass().getName());
            }
            methodCache.put(key, method);
        }
        return method.invoke(target);
    }

    // Searches the type, its interfaces and superclasses for a no-arg getter carrying the mapping annotation.
    static Method findAnnotatedMethod(Class<?> owner, String mapping, Set<Class<?>> visited)
            throws Exception {
        if (owner == null || !visited.add(owner)) {
            return null;
        }
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getParameterCount() != 0 || method.getReturnType() == Void.TYPE) {
                continue;
            }
            for (Annotation annotation : method.getDeclaredAnnotations()) {
                if (!annotation.annotationType().getName().equals("net.runelite.mapping.tfher")) {
                    continue;
                }
                if (mapping.equals(annotation.annotationType().getMethod("LKLeepc")
                        .invoke(annotation))) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        for (Class<?> interfaceType : owner.getInterfaces()) {
            Method method = findAnnotatedMethod(interfaceType, mapping, visited);
            if (method != null) {
                return method;
            }
        }
        return findAnnotatedMethod(owner.getSuperclass(), mapping, visited);
    }

    static Field field(Class<?> type, String name) throws Exception {
        String key = type.getName() + "#" + name;
        Field cached = fieldCache.get(key);
        if (cached != null) {
            return cached;
        }
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                fieldCache.put(key, field);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    // A Class target reads a static field; any other target reads an instance field.
    static Object readField(Object target, String name) throws Exception {
        return field(target instanceof Class ? (Class<?>) target : target.getClass(), name)
                .get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target instanceof Class ? (Class<?>) target : target.getClass(), name)
                .set(target instanceof Class ? null : target, value);
    }

    static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    static int callAnnotatedInt(Object target, String mapping) throws Exception {
        return toInt(callAnnotated(target, mapping));
    }

    static int readFieldInt(Object target, String name) throws Exception {
        return toInt(readField(target, name));
    }

    static Method method(Class<?> type, String name, Class<?>... params) throws Exception {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + Arrays.toString(params));
    }

    static Object callMethod(Object target, String name) throws Exception {
        return method(target.getClass(), name).invoke(target);
    }

    // Strips markup tags and @xxx@ colour codes, normalises the right single quote.
    static String cleanText(Object object) {
        String value = object == null ? "" : object.toString();
        value = value.replaceAll("<[^>]*>|@[a-zA-Z0-9]{3}@", "");
        return value.replace('\u2019', '\'').trim();
    }

    static String cleanLowerText(Object object) {
        return cleanText(object).toLowerCase(Locale.ROOT);
    }

    static Throwable rootCause(Throwable throwable) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        Throwable current = throwable;
        while (current.getCause() != null && seen.add(current)) {
            current = current.getCause();
        }
        return current;
    }
}
