package solritec.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * Adds a rendered setup guide to Roat's inventory drawing. The original draw method is kept
 * under a new private name and still runs before the guide.
 */
final class InventoryDrawPatch {
    static final String drawDescriptor = "(IILcom/roatpkz/client/game/bnpa;IZ)V";
    static final String drawMethodName = "rspsmate$inventory$draw";

    static void install(Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                                              ProtectionDomain domain, byte[] raw) {
                if (!"com/roatpkz/client/game/Client".equals(name) || redefined != null) return null;
                try {
                    return patch(raw);
                } catch (Exception error) {
                    ThievingAgent.log("Roat inventory guide unavailable: " + error.getClass().getSimpleName());
                    return null;
                }
            }
        }, false);
    }

    private InventoryDrawPatch() {}
    static void utf(DataOutputStream out, String value) throws IOException { out.writeByte(1); out.writeUTF(value); }

    static void writeRefEntry(DataOutputStream out, int tag, int first, int second) throws IOException {
        out.writeByte(tag); out.writeShort(first); out.writeShort(second);
    }

    static byte[] patch(byte[] original) throws IOException {
        ChatPrivacy.ClassFileReader reader = new ChatPrivacy.ClassFileReader(original);
        if (reader.utf8Strings.containsValue(drawMethodName)) return null;
        ChatPrivacy.MethodInfo target = null;
        for (ChatPrivacy.MethodInfo method : reader.methods) {
            if (reader.utf8At(method.nameIndex).equals("LKLeepc")
                    && reader.utf8At(method.descriptorIndex).equals(drawDescriptor) && (method.accessFlags & 0x0008) == 0) target = method;
        }
        if (target == null) return null;

        return wrap(original, reader, target, "solritec/core/OverlayHints", "rendered", "(Ljava/lang/Object;II)V", drawMethodName, 6, 6,
                (codeOut, oldCount) -> {
            // Call the original draw first, then let the guide render over it.
            codeOut.write(new byte[]{42, 27, 28, 45, 21, 4, 21, 5});
            codeOut.writeByte(183); codeOut.writeShort(oldCount + 9);
            codeOut.write(new byte[]{45, 28, 21, 4});
            codeOut.writeByte(184); codeOut.writeShort(oldCount + 5);
            codeOut.writeByte(177);
        });
    }

    /** Writes the body of the replacement method; the hook is constant oldCount + 5, the kept original oldCount + 9. */
    interface Body { void write(DataOutputStream codeOut, int oldCount) throws IOException; }

    /**
     * Keeps target under the private name renamedName and gives its old name the body that code writes,
     * which may call the static hookClass.hookName(hookDescriptor) and the kept original.
     */
    static byte[] wrap(byte[] original, ChatPrivacy.ClassFileReader reader, ChatPrivacy.MethodInfo target, String hookClass,
                       String hookName, String hookDescriptor, String renamedName, int maxStack, int maxLocals, Body code) throws IOException {
        int oldCount = reader.count;
        if (oldCount + 10 >= 65535) throw new IOException("Constant pool full");
        ByteArrayOutputStream prefix = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(prefix);
        out.write(original, 0, 8);
        out.writeShort(oldCount + 10);
        out.write(original, 10, reader.constantPoolEnd - 10);
        utf(out, hookClass);                           // +0
        out.writeByte(7); out.writeShort(oldCount);    // +1 Class
        utf(out, hookName);                            // +2
        utf(out, hookDescriptor);                      // +3
        writeRefEntry(out, 12, oldCount + 2, oldCount + 3);       // +4
        writeRefEntry(out, 10, oldCount + 1, oldCount + 4);       // +5
        utf(out, "Code");                              // +6
        utf(out, renamedName);                         // +7
        writeRefEntry(out, 12, oldCount + 7, target.descriptorIndex); // +8
        writeRefEntry(out, 10, reader.thisClassIndex, oldCount + 8);  // +9

        out.write(original, reader.constantPoolEnd, reader.methodsStart - reader.constantPoolEnd);
        out.writeShort(reader.methods.size() + 1);
        for (ChatPrivacy.MethodInfo method : reader.methods) {
            if (method != target) { out.write(original, method.start, method.end - method.start); continue; }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            code.write(new DataOutputStream(body), oldCount);
            out.writeShort(method.accessFlags); out.writeShort(method.nameIndex); out.writeShort(method.descriptorIndex);
            out.writeShort(1); out.writeShort(oldCount + 6);
            out.writeInt(body.size() + 12); out.writeShort(maxStack); out.writeShort(maxLocals); out.writeInt(body.size());
            body.writeTo(out); out.writeShort(0); out.writeShort(0);
            out.writeShort((method.accessFlags & ~0x0005) | 0x1002);
            out.writeShort(oldCount + 7); out.write(original, method.start + 4, method.end - method.start - 4);
        }
        out.write(original, reader.attributesStart, original.length - reader.attributesStart);
        return prefix.toByteArray();
    }
}
