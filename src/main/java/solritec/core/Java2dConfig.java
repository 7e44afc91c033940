/*
 * Sets Java2D pipeline system properties on Windows and recognises rendering properties and JVM
 * memory flags. On Windows, Direct3D and OpenGL default to "false" unless already set. When the
 * current server is BS with BattleScapeRendering compatibility on, both are forced to "false" even
 * over existing values.
 */
package solritec.core;

import java.util.Properties;

final class Java2dConfig {
    static void applyJava2dDefaults() {
        applyJava2dSettings(System.getProperties(),
                Server.current() == Server.BS && BattleScapeRendering.compatibility());
    }

    /** Applies Windows rendering defaults; when forced, disables Direct3D and OpenGL outright. */
    static void applyJava2dSettings(final java.util.Properties properties,
            final boolean hasInjectedJar) {
        applyWindowsDefaults(properties);
        // putIfAbsent above keeps values set earlier, while this branch overwrites them.
        if (hasInjectedJar
                && properties.getProperty("os.name", "").startsWith("Windows")) {
            properties.setProperty("sun.java2d.d3d", "false");
            properties.setProperty("sun.java2d.opengl", "false");
        }
    }

    static void applyWindowsDefaults(final java.util.Properties properties) {
        if (!properties.getProperty("os.name", "").startsWith("Windows")) return;
        properties.putIfAbsent("sun.java2d.d3d", "false");
        properties.putIfAbsent("sun.java2d.opengl", "false");
    }

    static boolean isRenderingProperty(final String key) {
        // Any key with the sun.java2d. prefix counts, for example "sun.java2d.uiScale".
        return key.startsWith("sun.java2d.")
                || key.equals("awt.useSystemAAFontSettings")
                || key.equals("swing.aatext");
    }

    static boolean isJvmMemoryFlag(final String item) {
        // Prefix checks, so "-Xmx2g" matches while "-XX:+UseG1GC" does not.
        return item.startsWith("-Xmx") || item.startsWith("-Xms")
                || item.startsWith("-Xss");
    }

    private Java2dConfig() {}
}
