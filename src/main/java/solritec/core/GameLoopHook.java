package solritec.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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

        int oldCount = reader.count;
        if (oldCount + 10 >= 65535) throw new IOException("Constant pool full");
        ByteArrayOutputStream prefix = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(prefix);
        out.write(original, 0, 8);
        out.writeShort(oldCount + 10);
        out.write(original, 10, reader.constantPoolEnd - 10);
        InventoryDrawPatch.utf(out, "solritec/core/ImpactAgent");                   // +0
        out.writeByte(7); out.writeShort(oldCount);                                 // +1 Class
        InventoryDrawPatch.utf(out, "pulse");                                       // +2
        InventoryDrawPatch.utf(out, "(Ljava/lang/Object;)V");                       // +3
        InventoryDrawPatch.writeRefEntry(out, 12, oldCount + 2, oldCount + 3);      // +4
        InventoryDrawPatch.writeRefEntry(out, 10, oldCount + 1, oldCount + 4);      // +5
        InventoryDrawPatch.utf(out, "Code");                                        // +6
        InventoryDrawPatch.utf(out, loopMethodName);                                // +7
        InventoryDrawPatch.writeRefEntry(out, 12, oldCount + 7, target.descriptorIndex); // +8
        InventoryDrawPatch.writeRefEntry(out, 10, reader.thisClassIndex, oldCount + 8);  // +9

        out.write(original, reader.constantPoolEnd, reader.methodsStart - reader.constantPoolEnd);
        out.writeShort(reader.methods.size() + 1);
        for (ChatPrivacy.MethodInfo method : reader.methods) {
            if (method != target) { out.write(original, method.start, method.end - method.start); continue; }
            ByteArrayOutputStream code = new ByteArrayOutputStream();
            DataOutputStream codeOut = new DataOutputStream(code);
            // aload_0; invokestatic ImpactAgent.pulse; aload_0; invokespecial the original; return
            codeOut.writeByte(42);
            codeOut.writeByte(184); codeOut.writeShort(oldCount + 5);
            codeOut.writeByte(42);
            codeOut.writeByte(183); codeOut.writeShort(oldCount + 9);
            codeOut.writeByte(177);
            byte[] body = code.toByteArray();
            out.writeShort(method.accessFlags); out.writeShort(method.nameIndex); out.writeShort(method.descriptorIndex);
            out.writeShort(1); out.writeShort(oldCount + 6);
            out.writeInt(body.length + 12); out.writeShort(1); out.writeShort(1); out.writeInt(body.length);
            out.write(body); out.writeShort(0); out.writeShort(0);
            out.writeShort((method.accessFlags & ~0x0005) | 0x1002);
            out.writeShort(oldCount + 7); out.write(original, method.start + 4, method.end - method.start - 4);
        }
        out.write(original, reader.attributesStart, original.length - reader.attributesStart);
        return prefix.toByteArray();
    }
}
