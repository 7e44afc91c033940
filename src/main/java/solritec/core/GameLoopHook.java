package solritec.core;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;

/**
 * Hooks Impact's game loop. The client's main class is recognised by
 * ClientCompat.matchVersionSignature; its loop method is kept under a new private name and
 * replaced by one that calls ImpactAgent.pulse(this) and then the original, once per cycle on
 * the game thread.
 */
final class GameLoopHook {
    static final String loopMethodName = "rspsmate$loop";

    private GameLoopHook() {}

    static void install(Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                              ProtectionDomain domain, byte[] raw) {
                if (name == null || !name.startsWith("a/") || redefined != null) return null;
                String loop = ClientCompat.matchVersionSignature(name, raw);
                if (loop == null) {
                    // A client main class under an unknown path is only recorded, never patched.
                    if (raw.length >= 150_000 && new String(raw, StandardCharsets.ISO_8859_1)
                            .contains(NativeLoopScanner.LOOP_MARKER)) {
                        NativeLoopScanner.recordMainClass(loader, name);
                    }
                    return null;
                }
                NativeLoopScanner.recordMainClass(loader, name);
                try {
                    byte[] patched = patch(raw, loop);
                    if (patched == null) {
                        NativeLoopScanner.loaderErrors.putIfAbsent(loader,
                                "Impact game loop " + name + "." + loop + "()V was not found.");
                    } else {
                        ThievingAgent.log("Impact game loop hooked in " + name + "." + loop + "().");
                    }
                    return patched;
                } catch (Exception error) {
                    NativeLoopScanner.loaderErrors.put(loader, "Impact game loop hook failed: "
                            + error.getClass().getSimpleName());
                    ThievingAgent.log("Impact game loop hook unavailable: " + error.getClass().getSimpleName());
                    return null;
                }
            }
        });
    }

    /** Returns the patched class, or null when it is already patched or has no instance loop()V. */
    static byte[] patch(byte[] original, String loop) throws IOException {
        ChatPrivacy.ClassFileReader reader = new ChatPrivacy.ClassFileReader(original);
        if (reader.utf8Strings.containsValue(loopMethodName)) return null;
        ChatPrivacy.MethodInfo target = null;
        for (ChatPrivacy.MethodInfo method : reader.methods) {
            if (reader.utf8At(method.nameIndex).equals(loop)
                    && reader.utf8At(method.descriptorIndex).equals("()V")
                    && (method.accessFlags & 0x0508) == 0) target = method;
        }
        if (target == null) return null;

        return InventoryDrawPatch.wrap(original, reader, target, "solritec/core/ImpactAgent", "pulse", "(Ljava/lang/Object;)V",
                loopMethodName, 1, 1, (codeOut, oldCount) -> {
            // aload_0; invokestatic ImpactAgent.pulse; aload_0; invokespecial the original; return
            codeOut.writeByte(42);
            codeOut.writeByte(184); codeOut.writeShort(oldCount + 5);
            codeOut.writeByte(42);
            codeOut.writeByte(183); codeOut.writeShort(oldCount + 9);
            codeOut.writeByte(177);
        });
    }
}
