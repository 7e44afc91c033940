package solritec.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

final class PanelLoader {
    private PanelLoader() {
    }

    static JPanel loadPanel(Class<?> host) throws Exception {
        String name = "solritec.bridge.RSPSMatePanel";
        byte[] bytes = buildClassBytes(name.replace('.', '/'), host.getName().replace('.', '/'));
        ClassLoader loader = new ClassLoader(host.getClassLoader()) {
            Class<?> define() {
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
        Method define = loader.getClass().getDeclaredMethod("define");
        define.setAccessible(true);
        Class<?> panel = (Class<?>) define.invoke(loader);
        return (JPanel) panel.getConstructor().newInstance();
    }

    static byte[] buildClassBytes(String name, String superName) throws IOException {
        ConstantPool pool = new ConstantPool();
        int thisClass = pool.addClassRef(name);
        int superClass = pool.addClassRef(superName);
        int dimension = pool.addClassRef("java/awt/Dimension");
        int initName = pool.addUtf8("<init>");
        int noArguments = pool.addUtf8("()V");
        int codeName = pool.addUtf8("Code");
        int getPreferredSize = pool.addUtf8("getPreferredSize");
        int getPreferredSizeType = pool.addUtf8("()Ljava/awt/Dimension;");
        int superInit = pool.addMethodRef(superClass, "<init>", "()V");
        int dimensionInit = pool.addMethodRef(dimension, "<init>", "(II)V");

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(output);
        data.writeInt(0xcafebabe);
        data.writeShort(0);
        data.writeShort(52);
        data.writeShort(pool.entries.size() + 1);
        for (byte[] entry : pool.entries) {
            data.write(entry);
        }
        data.writeShort(0x0021); // public super
        data.writeShort(thisClass);
        data.writeShort(superClass);
        data.writeShort(0); // interfaces
        data.writeShort(0); // fields

        data.writeShort(2); // methods
        writeMethod(data, initName, noArguments, codeName, 2, new byte[]{42, (byte) 183, (byte) (superInit >> 8), (byte) superInit, (byte) 177});
        // new Dimension(242, 600): the sidebar width RuneLite panels use.
        writeMethod(data, getPreferredSize, getPreferredSizeType, codeName, 4, new byte[]{(byte) 187, (byte) (dimension >> 8), (byte) dimension, 89,
                17, 0, (byte) 242, 17, 2, 88, (byte) 183, (byte) (dimensionInit >> 8), (byte) dimensionInit, (byte) 176});

        data.writeShort(0); // class attributes
        return output.toByteArray();
    }

    static void writeMethod(DataOutputStream data, int name, int descriptor, int codeName, int stack, byte[] code) throws IOException {
        data.writeShort(1); // public
        data.writeShort(name);
        data.writeShort(descriptor);
        data.writeShort(1); // attributes
        data.writeShort(codeName);
        data.writeInt(12 + code.length);
        data.writeShort(stack);
        data.writeShort(1); // locals
        data.writeInt(code.length);
        data.write(code);
        data.writeShort(0); // exceptions
        data.writeShort(0); // attributes
    }

    static final class ConstantPool {
        final List<byte[]> entries = new ArrayList<>();

        int addEntry(int tag, byte[] value) throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.writeByte(tag);
            data.write(value);
            entries.add(output.toByteArray());
            return entries.size();
        }

        int addUtf8(String value) throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            data.writeUTF(value);
            return addEntry(1, output.toByteArray());
        }

        int addShorts(int tag, int... values) throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);
            for (int value : values) {
                data.writeShort(value);
            }
            return addEntry(tag, output.toByteArray());
        }

        int addClassRef(String name) throws IOException {
            return addShorts(7, addUtf8(name));
        }

        int addMethodRef(int owner, String name, String descriptor) throws IOException {
            return addShorts(10, owner, addShorts(12, addUtf8(name), addUtf8(descriptor)));
        }
    }
}
