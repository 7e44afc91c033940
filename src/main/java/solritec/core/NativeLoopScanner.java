/*
 * Stores per-loader findings in two synchronized weak maps. recordMainClass fills mainClasses and
 * flags a conflicting loop class, and findBridge turns a recorded class outside four accepted
 * names into an error. findBridge always returns null, so it can only add errors.
 */
package solritec.core;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps what GameLoopHook saw of each Impact class loader: the class file that holds the native
 * game loop, and why a loader's loop could not be hooked. ClientCompat asks it first; a main
 * class under a path no known build uses is refused here instead of being guessed.
 */
final class NativeLoopScanner {
    static final String LOOP_MARKER = "Game loop entered before the on-demand fetcher was initialized";
    /**
     * Weak keys let a class loader be collected once nothing else refers to it. The synchronized
     * wrapper serializes single calls across threads.
     */
    static final Map<ClassLoader, String> mainClasses =
            Collections.synchronizedMap(new WeakHashMap<ClassLoader, String>());
    static final Map<ClassLoader, String> loaderErrors =
            Collections.synchronizedMap(new WeakHashMap<ClassLoader, String>());

    private NativeLoopScanner() {}

    /** Records the loop class of a loader; a second, different one is an error. */
    static void recordMainClass(ClassLoader loader, String internalName) {
        // putIfAbsent keeps the first class recorded. Recording the same name again does nothing,
        // and a different name records the conflict without replacing the first.
        String previous = mainClasses.putIfAbsent(loader, internalName);
        if (previous != null && !previous.equals(internalName)) {
            loaderErrors.put(loader, "Two Impact game loops were found (" + previous + ", "
                    + internalName + ").");
        }
    }

    /**
     * Returns an override bridge for a build without built-in names, or null so ClientCompat
     * probes the known builds. No override tables are shipped, so an unknown main class is
     * recorded as an error and null is returned.
     */
    static ClientCompat findBridge(ClassLoader loader) {
        String main = mainClasses.get(loader);
        // A loader with no recorded class, or with one of a/o, a/f, a/n or a/e, gets no error.
        if (main != null && !main.equals("a/o") && !main.equals("a/f")
                && !main.equals("a/n") && !main.equals("a/e")) {
            // putIfAbsent keeps an earlier error, such as a two-loop conflict, instead of
            // overwriting it.
            loaderErrors.putIfAbsent(loader, "Unsupported Impact build (game loop in " + main + ").");
        }
        return null;
    }
}
