/*
 * Polls a request file on a daemon thread and redefines the listed classes through
 * java.lang.instrument. A request is acted on only when its revision is new and its pid matches
 * this process. Each class file must pass a name allow-list, a size range and a SHA-256 check, and
 * then the batch is applied in one retransformClasses call. The outcome is written to
 * result.properties under the same revision: success, or the error's class and message. Requests
 * are accepted only when the server key is "roat" and the script is stopped or paused.
 */
package solritec.core;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Hot-swaps a fixed set of solritec.core CoX classes. It is driven by files under
 * .build/cox-live-reload and runs only while the "enabled" file exists.
 */
final class LocalCoxReload {
    static final Set<String> ALLOWED_CLASSES = Set.of("RaidBot", "AcidAvoidance",
            "RoatBarrierPhase", "GameBinding", "PrayerUtil", "ZulrahRestockTask");
    /**
     * Never reset, so once the thread is started, later calls return early even after its loop has
     * ended.
     */
    static boolean installed;

    static boolean isRoatActive(String scriptKey, boolean runtimeRunning,
            boolean running, boolean paused) {
        // install always passes true for runtimeRunning, so there the result depends on the key
        // and on the script being stopped or paused.
        return scriptKey.equals("roat") && runtimeRunning && (!running || paused);
    }

    static byte[] readPatchClass(Path directory, String simpleName, String expectedSha)
            throws Exception {
        // The name whitelist also keeps the resolved path inside classes/solritec/core. The
        // expected hash must be 64 hex characters, the length of a SHA-256 digest.
        if (!ALLOWED_CLASSES.contains(simpleName) || !expectedSha.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("Invalid local CoX patch entry");
        }
        Path classPath = directory.resolve("classes/solritec/core/" + simpleName + ".class");
        // The size is checked before reading so files outside 10 to 500,000 bytes are never
        // loaded.
        long size = Files.size(classPath);
        if (size < 10 || size > 500000) {
            throw new IllegalArgumentException("Invalid patch class size");
        }
        byte[] data = Files.readAllBytes(classPath);
        StringBuilder actual = new StringBuilder();
        // Builds the lowercase hex form of the digest, then compares it case-insensitively with
        // the expected value.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
            actual.append(String.format("%02x", value & 0xff));
        }
        if (!actual.toString().equalsIgnoreCase(expectedSha)) {
            throw new IllegalArgumentException("Patch class hash mismatch");
        }
        return data;
    }

    static void applyPatches(Instrumentation instrumentation, Map<Class<?>, byte[]> patches)
            throws Exception {
        if (!instrumentation.isRetransformClassesSupported()) {
            throw new IllegalStateException("Live code replacement unavailable");
        }
        // Returns the patch bytes for classes in the map and null for any other class, which the
        // instrumentation API treats as no change.
        ClassFileTransformer transformer = new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> clazz, ProtectionDomain domain, byte[] classBytes) {
                return patches.get(clazz);
            }
        };
        // Registered as retransform-capable so retransformClasses invokes it. It is removed in
        // finally so later loads are unaffected even on failure.
        instrumentation.addTransformer(transformer, true);
        try {
            instrumentation.retransformClasses(patches.keySet().toArray(new Class<?>[0]));
        } finally {
            instrumentation.removeTransformer(transformer);
        }
    }

    static synchronized void install(Instrumentation instrumentation) {
        if (installed) {
            return;
        }
        Path debugDir = InstallLocator.installRoot().resolve(".build/cox-live-reload");
        if (!Files.isRegularFile(debugDir.resolve("enabled"))) {
            return;
        }
        installed = true;
        Thread thread = new Thread(() -> {
            // Empty revisions are skipped, so the first non-empty revision seen is always
            // processed.
            String lastRevision = "";
            ThievingAgent.log("Local CoX reload enabled for this test process; pid="
                    + ProcessHandle.current().pid());
            while (Files.isRegularFile(debugDir.resolve("enabled"))) {
                try {
                    Path requestPath = debugDir.resolve("request.properties");
                    // Request files over 8192 bytes are ignored until they are replaced.
                    if (!Files.isRegularFile(requestPath) || Files.size(requestPath) > 8192) {
                        Thread.sleep(250);
                        continue;
                    }
                    Properties request = MessageFiles.readMessage(requestPath);
                    String revision = request.getProperty("revision", "");
                    // Each revision is handled once, and a request addressed to another pid is
                    // left alone.
                    if (revision.isEmpty() || revision.equals(lastRevision)
                            || !request.getProperty("pid", "").equals(Long.toString(ProcessHandle.current().pid()))) {
                        Thread.sleep(250);
                        continue;
                    }
                    // Recorded before validation, so a rejected request is not retried; only a new
                    // revision is processed again.
                    lastRevision = revision;
                    try {
                        if (!isRoatActive(Server.current().key,
                                true,
                                RoatIntegration.running(),
                                RoatIntegration.paused())) {
                            throw new IllegalStateException("Pause or stop the test script before replacing code");
                        }
                        Map<Class<?>, byte[]> patches = new LinkedHashMap<>();
                        // All entries are read and verified before anything is applied, so one bad
                        // entry rejects the whole batch. An empty classes property yields one
                        // empty name, which fails the allow-list.
                        for (String simpleName : request.getProperty("classes", "").split(",")) {
                            byte[] data = readPatchClass(debugDir, simpleName,
                                    request.getProperty(simpleName + ".sha256", ""));
                            // Passing false loads the class without running its static
                            // initialisers, using this class's loader.
                            Class<?> target = Class.forName("solritec.core." + simpleName, false,
                                    LocalCoxReload.class.getClassLoader());
                            if (!instrumentation.isModifiableClass(target)) {
                                throw new IllegalStateException("Class is not modifiable: " + simpleName);
                            }
                            patches.put(target, data);
                        }
                        applyPatches(instrumentation, patches);
                        MessageFiles.writeMessage(debugDir.resolve("result.properties"), "revision="
                                + revision + "\npid=" + ProcessHandle.current().pid() + "\nsuccess=true\n");
                        ThievingAgent.log("Applied local CoX test patch " + revision + " while paused/stopped.");
                    } catch (Throwable error) {
                        MessageFiles.writeMessage(debugDir.resolve("result.properties"), "revision="
                                + revision + "\nsuccess=false\nerror="
                                + error.getClass().getSimpleName() + ": " + error.getMessage() + "\n");
                        ThievingAgent.log("Local CoX patch rejected: " + error);
                    }
                } catch (Exception ignored) {
                    // Try again on the next poll.
                }
                // The loop ends when the enabled file is removed or when the thread is interrupted
                // during this sleep.
                try {
                    Thread.sleep(250);
                } catch (InterruptedException stopped) {
                    return;
                }
            }
        }, "RSPSMate-Local-CoX-Debug");
        // As a daemon, the thread does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    private LocalCoxReload() {
    }
}
