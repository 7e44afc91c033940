// Stand-in for the Impact client's obfuscated classes (the real client can't be had here): the a.*
// classes of the unmapped build, written as bytecode with ASM when the stand-in starts, because they
// hold same-named fields of different types, which Java source can't declare. They hold plain state;
// their methods hand over to Host. GameClassLoader defines them, so the agent's transformers see them.
package local.loader;

import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ACC_SUPER;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.CHECKCAST;
import static org.objectweb.asm.Opcodes.ILOAD;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.IRETURN;
import static org.objectweb.asm.Opcodes.RETURN;
import static org.objectweb.asm.Opcodes.V17;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * generate maps an a.* name to a class that Gen builds. Each class has a no-argument constructor
 * that calls its superclass, and public fields given by name and descriptor. Each method's body
 * only calls the static Host method of the given name. It passes this first unless the method is
 * static, then loads each argument with its own opcode and slot width. a.* types are erased to
 * Object and cast back on return.
 */
public final class ClassGen {
    static final String HOST = "local/loader/Host";
    /** The string the client's loop throws with; the agent recognises the main class by it. */
    static final String LOOP_MARKER = "Game loop entered before the on-demand fetcher was initialized";
    static final String S = "Ljava/lang/String;";

    private ClassGen() {}

    /** The class file of an a.* class, or null for a name this build doesn't have. */
    public static byte[] generate(String name) {
        switch (name) {
            case "a.rM": // actor: local position B/m (tile * 128 + 64), interacting index E
                return new Gen("a/rM", "java/lang/Object").field("B", "I").field("m", "I").field("E", "I")
                        .method(ACC_PUBLIC, "M", "()" + S, "actorName").bytes();
            case "a.AV": // NPC: its definition
                return new Gen("a/AV", "a/rM").field("M", "La/rH;").bytes();
            case "a.Mu": // player: its name
                return new Gen("a/Mu", "a/rM").field("h", S).bytes();
            case "a.rH": // NPC definition: name, actions, id
                return new Gen("a/rH", "java/lang/Object").field("h", S).field("M", "[" + S).field("c", "I").bytes();
            case "a.vo": // canvas holder
                return new Gen("a/vo", "java/lang/Object").field("M", "Ljava/awt/Canvas;").bytes();
            case "a.hs": // widget
                return new Gen("a/hs", "java/lang/Object").staticField("M", "[La/hs;")
                        .field("M", "Z").field("M", S).field("M", "S")
                        .field("Z", "[I").field("Z", S).field("h", S).field("h", "[I")
                        .field("c", "[I").field("c", "I").field("P", "I").field("i", "I")
                        .field("E", "[I").field("V", "[I").field("W", "[[I").bytes();
            case "a.Mp": // scene: object hashes per plane, x, y (M: interactive objects)
                return new Gen("a/Mp", "java/lang/Object").field("M", "[[[J")
                        .method(ACC_PUBLIC, "M", "(III)J", "sceneObject")
                        .method(ACC_PUBLIC, "h", "(III)J", "sceneEmpty")
                        .method(ACC_PUBLIC, "Z", "(III)J", "sceneEmpty")
                        .method(ACC_PUBLIC, "E", "(III)J", "sceneEmpty").bytes();
            case "a.AR":
                return new Gen("a/AR", "java/lang/Object")
                        .method(ACC_PUBLIC | ACC_STATIC, "M", "(J)I", "objectId").bytes();
            case "a.AL": // object definition: name, actions, id
                return new Gen("a/AL", "java/lang/Object").field("M", S).field("M", "[" + S).field("h", "I")
                        .method(ACC_PUBLIC | ACC_STATIC, "M", "(I)La/AL;", "objectDefinition").bytes();
            case "a.AY": // item definition: name, inventory actions, ground actions, id
                return new Gen("a/AY", "java/lang/Object").field("M", S).field("M", "[" + S)
                        .field("Z", "[" + S).field("h", "I")
                        .method(ACC_PUBLIC | ACC_STATIC, "M", "(I)La/AY;", "itemDefinition").bytes();
            case "a.rA": // list node: next
                return new Gen("a/rA", "java/lang/Object").field("M", "La/rA;").bytes();
            case "a.rz": // ground item node: id, stack
                return new Gen("a/rz", "a/rA").field("M", "I").field("Z", "I").bytes();
            case "a.cy": // ground item list of one tile: its head node
                return new Gen("a/cy", "java/lang/Object").field("M", "La/rA;").bytes();
            case "a.MR":
                return new Gen("a/MR", "java/lang/Object")
                        .method(ACC_PUBLIC | ACC_STATIC, "M", "(III)I", "tileHeight").bytes();
            case "a.o":
                return client();
            default:
                return null;
        }
    }

    /** The main class: world state, menu rows, chat, levels, varps, and its game loop Z(). */
    static byte[] client() {
        Gen g = new Gen("a/o", "java/lang/Object")
                .field("M", "[La/AV;").field("M", "[" + S).field("M", "La/vo;").field("M", "La/Mp;")
                .field("M", "[[[La/cy;").staticField("M", "La/Mu;")
                // menu rows: count p, texts M, opcodes Y, ids r, arguments K/O, hashes L; open v
                .field("p", "I").field("Y", "[I").field("r", "[I").field("K", "[I").field("O", "[I")
                .field("L", "[J").field("v", "Z")
                // chat (newest first): types A, names O, texts Y; root widget O
                .field("A", "[I").staticField("O", "I").field("O", "[" + S).field("Y", "[" + S)
                // plane w, projected screen point hX/hA, current levels Q, real levels X, varps V
                .field("w", "I").field("hX", "I").field("hA", "I").field("Q", "[I").field("X", "[I")
                .field("V", "[I")
                .method(ACC_PUBLIC, "M", "(La/rH;La/AV;III)V", "npcMenu")
                .method(ACC_PUBLIC, "P", "(I)V", "menuAction")
                .method(ACC_PUBLIC, "M", "(" + S + "IIIIJ)V", "addMenuRow")
                .method(ACC_PUBLIC, "M", "(ILa/hs;III)V", "widgetMenu")
                .method(ACC_PUBLIC, "M", "(Z" + S + S + S + ")V", "login")
                .method(ACC_PUBLIC, "M", "(IIIIIIIIIZI)Z", "walk")
                .method(ACC_PUBLIC, "Z", "(IIII)V", "project");
        // Z makes a single Host.cycle call with the marker string and then returns; it has no loop
        // of its own.
        MethodVisitor loop = g.cw.visitMethod(ACC_PUBLIC, "Z", "()V", null, null);
        loop.visitCode();
        loop.visitVarInsn(ALOAD, 0);
        loop.visitLdcInsn(LOOP_MARKER);
        loop.visitMethodInsn(INVOKESTATIC, HOST, "cycle", "(Ljava/lang/Object;" + S + ")V", false);
        loop.visitInsn(RETURN);
        loop.visitMaxs(0, 0);
        loop.visitEnd();
        // The real main class is well over 150 000 bytes (the agent checks its size): its bulk is
        // code; here it is three unused constants.
        for (char c = 'a'; c < 'd'; c++) {
            g.cw.newUTF8(String.valueOf(c).repeat(60_000));
        }
        return g.bytes();
    }

    private static final class Gen {
        final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);

        Gen(String name, String superName) {
            cw.visit(V17, ACC_PUBLIC | ACC_SUPER, name, null, superName, null);
            MethodVisitor init = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
            init.visitCode();
            init.visitVarInsn(ALOAD, 0);
            init.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false);
            init.visitInsn(RETURN);
            init.visitMaxs(0, 0);
            init.visitEnd();
        }

        Gen field(String name, String descriptor) {
            cw.visitField(ACC_PUBLIC, name, descriptor, null, null).visitEnd();
            return this;
        }

        Gen staticField(String name, String descriptor) {
            cw.visitField(ACC_PUBLIC | ACC_STATIC, name, descriptor, null, null).visitEnd();
            return this;
        }

        /** A method that passes this (unless static) and its arguments to Host.hostMethod. */
        Gen method(int access, String name, String descriptor, String hostMethod) {
            MethodVisitor mv = cw.visitMethod(access, name, descriptor, null, null);
            mv.visitCode();
            StringBuilder hostDescriptor = new StringBuilder("(");
            int slot = 0;
            if ((access & ACC_STATIC) == 0) {
                mv.visitVarInsn(ALOAD, 0);
                hostDescriptor.append("Ljava/lang/Object;");
                slot = 1;
            }
            for (Type argument : Type.getArgumentTypes(descriptor)) {
                mv.visitVarInsn(argument.getOpcode(ILOAD), slot);
                slot += argument.getSize();
                hostDescriptor.append(erase(argument));
            }
            Type returns = Type.getReturnType(descriptor);
            hostDescriptor.append(')').append(erase(returns));
            mv.visitMethodInsn(INVOKESTATIC, HOST, hostMethod, hostDescriptor.toString(), false);
            if (!erase(returns).equals(returns.getDescriptor())) {
                mv.visitTypeInsn(CHECKCAST, returns.getInternalName());
            }
            mv.visitInsn(returns.getOpcode(IRETURN));
            mv.visitMaxs(0, 0);
            mv.visitEnd();
            return this;
        }

        /** Host can't name the generated types: it takes and returns them as Object. */
        static String erase(Type type) {
            return type.getSort() == Type.OBJECT && type.getInternalName().startsWith("a/")
                    ? "Ljava/lang/Object;" : type.getDescriptor();
        }

        byte[] bytes() {
            cw.visitEnd();
            return cw.toByteArray();
        }
    }
}
