/*
 * When the current server's client class loads, this builds a supplier that reads one static
 * String field of that class through sun.misc.Unsafe and hands it to ChatPrivacy. install waits
 * for the class through NativeClassObserver, field checks the field, and unsafeStringSupplier
 * resolves the field's location once so that each later read is a single volatile load. Every read
 * also passes its value to ChatPrivacy.observe.
 */
package solritec.core;

import java.awt.GraphicsEnvironment;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Supplier;

/** Reads the injected client's own login name and hands it to ChatPrivacy. */
final class UsernamePrivacy {
    private UsernamePrivacy() {}

    /**
     * Servers without a mapping get an empty string, which install takes as the signal to do
     * nothing.
     */
    static String clientClassName(Server server) {
        return server == Server.LUNITE ? "org.necrotic.client.Client"
                : server == Server.RXPS ? "rs.v.a"
                : server == Server.ROAT ? "com.roatpkz.client.game.ksanpz" : "";
    }

    static String usernameFieldName(Server server) {
        return server == Server.LUNITE ? "myUsername"
                : server == Server.RXPS ? "q"
                : server == Server.ROAT ? "VNqAWTe" : "";
    }

    static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        // Only a static String field passes, because staticFieldBase and staticFieldOffset apply
        // only to static fields, and the reads expect text.
        if (field.getType() != String.class || !Modifier.isStatic(field.getModifiers()))
            throw new NoSuchFieldException("Unsupported login-name privacy field");
        field.setAccessible(true);
        return field;
    }

    static Supplier<String> unsafeStringSupplier(Field field) throws ReflectiveOperationException {
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field instanceField = unsafeClass.getDeclaredField("theUnsafe");
        instanceField.setAccessible(true);
        Object unsafe = instanceField.get(null);
        // Base and offset are looked up once, when the supplier is built, and reused on every
        // call.
        Object base = unsafeClass.getMethod("staticFieldBase", Field.class).invoke(unsafe, field);
        long offset = ((Number) unsafeClass.getMethod("staticFieldOffset", Field.class)
                .invoke(unsafe, field)).longValue();
        Method get = unsafeClass.getMethod("getObjectVolatile", Object.class, long.class);
        return () -> {
            try {
                Object value = get.invoke(unsafe, base, offset);
                // A null or non-String value becomes an empty string, so observe and callers never
                // see null.
                String text = value instanceof String ? (String) value : "";
                ChatPrivacy.observe(text);
                return text;
            } catch (ReflectiveOperationException e) {
                return "";
            }
        };
    }

    static void install(Instrumentation instrumentation) {
        Server server = Server.current();
        String className = clientClassName(server);
        // Headless runs skip installation even when the server has a mapping.
        if (className.isEmpty() || GraphicsEnvironment.isHeadless()) return;
        NativeClassObserver.observeClassLoad(instrumentation, className, type -> {
            try {
                ChatPrivacy.source(unsafeStringSupplier(field(type, usernameFieldName(server))));
                ThievingAgent.log(server + " render-only username source ready.");
            } catch (ReflectiveOperationException e) {
                ThievingAgent.log(server + " username privacy mapping is unavailable.");
            }
        });
    }
}
