package solritec.core;

import java.awt.Component;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class EmbeddedWindowHandle {
    private static Field peerField;
    private static Method hWndMethod;
    private static Exception initError;

    static void install(Instrumentation instrumentation) {
        if (!System.getProperty("os.name", "").startsWith("Windows")) {
            return;
        }
        try {
            Module javaBase = Component.class.getModule();
            Module agentModule = EmbeddedWindowHandle.class.getModule();
            Map<String, Set<Module>> exports = new HashMap<String, Set<Module>>();
            exports.put("java.awt", Collections.singleton(agentModule));
            exports.put("sun.awt.windows", Collections.singleton(agentModule));
            instrumentation.redefineModule(javaBase, Collections.emptySet(),
                    Collections.emptyMap(), exports, Collections.emptySet(),
                    Collections.emptyMap());

            peerField = Component.class.getDeclaredField("peer");
            peerField.setAccessible(true);
            Class<?> peerClass = Class.forName("sun.awt.windows.WComponentPeer",
                    false, null);
            hWndMethod = peerClass.getMethod("getHWnd");
            hWndMethod.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            initError = e;
        }
    }

    static long getWindowHandle(Component component) throws Exception {
        if (!component.isDisplayable() || component.isLightweight()) {
            throw new IllegalStateException("Embedded viewport is not ready");
        }
        if (peerField == null || hWndMethod == null) {
            throw new IllegalStateException("Windows AWT peer unavailable", initError);
        }
        Object peer = peerField.get(component);
        long handle = peer == null ? 0 : ((Number) hWndMethod.invoke(peer)).longValue();
        if (handle == 0) {
            throw new IllegalStateException("Embedded viewport has no native window");
        }
        return handle;
    }

    private EmbeddedWindowHandle() {}
}
