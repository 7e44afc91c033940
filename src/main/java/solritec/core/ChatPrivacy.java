package solritec.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Render-only username privacy: known usernames are masked in drawn text while
 * the strings held by the client stay unchanged.
 */
public final class ChatPrivacy {
    public static volatile boolean enabled = !Boolean.getBoolean("solritec.showUsername");

    /** Supplies the current username. */
    private static volatile Supplier<String> source = () -> "";
    private static volatile String current = "";
    private static volatile String rawCurrent = "";
    private static volatile Pattern pattern;
    private static final Set<String> remembered = new LinkedHashSet<>();
    private static volatile long revision;
    private static final ThreadLocal<MaskCache> cache =
            ThreadLocal.withInitial(MaskCache::new);

    private static final Set<String> NATIVE_FONTS = Set.of(
            "org/necrotic/client/graphics/fonts/TextDrawingArea",
            "org/necrotic/client/graphics/fonts/RSFontSystem",
            "rs/l/h", "rs/l/l", "rs/l/P", "rs/l/i", "rs/l/m",
            "rs/l/Q", "com/roatpkz/client/game/ail", "com/roatpkz/client/game/dfo"
    );

    private ChatPrivacy() {}

    /** Sets the supplier of the current username. */
    public static void source(Supplier<String> accounts) {
        source = Objects.requireNonNull(accounts);
    }

    /** Remembers a username to mask; at most 32 are kept. */
    public static synchronized void observe(String username) {
        String cleaned = clean(username);
        if (cleaned.isEmpty() || !remembered.add(cleaned)) return;
        while (remembered.size() > 32) remembered.remove(remembered.iterator().next());
        rebuild();
    }

    /** Strips tags, normalizes separators and accepts only plausible usernames. */
    private static String clean(String raw) {
        if (raw == null) return "";
        String cleaned = raw.replaceAll("<[^>]*>", "")
                .replace('_', ' ').replace('\u00A0', ' ').trim();
        return cleaned.matches("[A-Za-z0-9 -]{1,12}") ? cleaned : "";
    }

    private static synchronized void update(String username) {
        rawCurrent = username;
        String cleaned = clean(username);
        if (current.equals(cleaned)) return;
        current = cleaned;
        rebuild();
    }

    private static void rebuild() {
        Set<String> names = new LinkedHashSet<>(remembered);
        if (!current.isEmpty()) names.add(current);
        List<String> parts = new ArrayList<>();
        for (String name : names) {
            StringBuilder part = new StringBuilder();
            for (char c : name.toCharArray()) {
                // A space may appear as a space, an underscore or an NBSP.
                part.append(c == ' ' ? "[ _\u00A0]" : Pattern.quote(String.valueOf(c)));
            }
            parts.add(part.toString());
        }
        pattern = parts.isEmpty() ? null : Pattern.compile("(?<![A-Za-z0-9_])(?:"
                + String.join("|", parts) + ")(?![A-Za-z0-9_])",
                Pattern.CASE_INSENSITIVE);
        revision++;
    }

    /**
     * Returns the text with every known username replaced by asterisks of the
     * same length.
     */
    public static String mask(String text) {
        if (!enabled || text == null || text.isEmpty()) return text;
        try {
            String latest = source.get();
            if (latest != null && !latest.equals(rawCurrent)) update(latest);
        } catch (RuntimeException ignored) {
            // A source lookup must never interrupt chat rendering.
        }
        Pattern local = pattern;
        if (local == null) return text;
        MaskCache local_cache = cache.get();
        long now = revision;
        if (local_cache.revision != now) {
            local_cache.maskCache.clear();
            local_cache.revision = now;
        }
        String existing = local_cache.maskCache.get(text);
        if (existing != null) return existing;
        String masked = local.matcher(text).replaceAll(match -> "*".repeat(match.group().length()));
        local_cache.maskCache.put(text, masked);
        return masked;
    }

    /**
     * Registers a transformer that routes the string argument of font drawing
     * methods through {@link #mask(String)}.
     */
    static void install(Instrumentation inst) {
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefinedClass,
                                    ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                boolean ragnar = Server.current() == Server.RAGNAR;
                boolean impact = className != null && className.startsWith("a/")
                        && Server.current() == Server.IMPACT;
                if (className == null || (!NATIVE_FONTS.contains(className)
                        && !className.startsWith("class") && !ragnar && !impact)) return null;
                try {
                    String classBytes = new String(classfileBuffer, StandardCharsets.ISO_8859_1);
                    if (!NATIVE_FONTS.contains(className) && (!(impact || ragnar)
                            || !classBytes.contains("[[B"))
                            && !classBytes.contains("net/runelite/rs/api/RSFontTypeFace")) {
                        return null;
                    }
                    if (!font(className, classfileBuffer)) return null;
                    byte[] redefined = patch(classfileBuffer);
                    if (redefined != null) {
                        BattleScapeAgent.log("Render-only username privacy installed for " + className + '.');
                    }
                    return redefined;
                } catch (Exception e) {
                    BattleScapeAgent.log("Chat privacy renderer unavailable: " + e.getClass().getSimpleName());
                    return null;
                }
            }
        });
    }

    static boolean font(String className, byte[] classFile) throws IOException {
        ClassFileReader reader = new ClassFileReader(classFile);
        if (NATIVE_FONTS.contains(className)) {
            return reader.utf8Strings.containsValue("[[B")
                    && reader.methods.stream().filter(method -> drawing(reader, method)).count() >= 3;
        }
        if (className.startsWith("a/") || Server.current() == Server.RAGNAR) {
            return reader.utf8Strings.containsValue("[[B")
                    && reader.utf8Strings.containsValue("[I")
                    && reader.methods.stream().filter(method -> drawing(reader, method)).count() >= 3
                    && (reader.utf8Strings.containsValue("</col>") && reader.utf8Strings.containsValue(" at char: ")
                    || reader.utf8Strings.containsValue("img=") && reader.utf8Strings.containsValue("/shad")
                    && reader.utf8Strings.containsValue("/col"));
        }
        int interfaceCount = reader.interfaces.length;
        for (int index = 0; index < interfaceCount; index++) {
            if ("net/runelite/rs/api/RSFontTypeFace".equals(reader.classNameAt(reader.interfaces[index]))) return true;
        }
        return false;
    }

    /**
     * A drawing method is a public or protected, non-native, non-abstract void
     * method with one String and at least two int or float parameters.
     */
    private static boolean drawing(ClassFileReader reader, MethodInfo method) {
        String descriptor = reader.utf8At(method.descriptorIndex);
        String name = reader.utf8At(method.nameIndex);
        if (descriptor == null || !descriptor.endsWith(")V") || name.startsWith("<")
                || (method.accessFlags & 0x0500) != 0 || (method.accessFlags & 0x0005) == 0) {
            return false;
        }
        List<String> parameters = parameters(descriptor);
        long stringCount = parameters.stream().filter("Ljava/lang/String;"::equals).count();
        long geometryCount = parameters.stream()
                .filter(parameter -> parameter.equals("I") || parameter.equals("F")).count();
        return stringCount == 1 && geometryCount >= 2;
    }

    /** Splits a method descriptor into its parameter types. */
    private static List<String> parameters(String descriptor) {
        List<String> result = new ArrayList<>();
        int index = 1;
        while (descriptor.charAt(index) != ')') {
            int start = index;
            while (descriptor.charAt(index) == '[') index++;
            if (descriptor.charAt(index++) == 'L') index = descriptor.indexOf(';', index) + 1;
            result.add(descriptor.substring(start, index));
        }
        return result;
    }

    static byte[] patch(byte[] classFile) throws IOException {
        ClassFileReader reader = new ClassFileReader(classFile);
        for (String utf8 : reader.utf8Strings.values()) {
            if (utf8.startsWith("rspsmate$privacy$")) return null;
        }
        List<MethodInfo> targets = new ArrayList<>();
        for (MethodInfo method : reader.methods) if (drawing(reader, method)) targets.add(method);
        if (targets.isEmpty()) return null;

        int additions = 7 + targets.size() * 3;
        if (reader.count + additions >= 0xFFFF) throw new IOException("Font constant pool is full");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(classFile, 0, 8);
        data.writeShort(reader.count + additions);
        data.write(classFile, 10, reader.constantPoolEnd - 10);

        int selfClass = reader.count;
        int chatPrivacyClass = selfClass + 1;
        int maskName = selfClass + 2;
        int maskDescriptor = selfClass + 3;
        int maskNameType = selfClass + 4;
        int maskRef = selfClass + 5;
        int codeAttribute = selfClass + 6;
        utf(data, ChatPrivacy.class.getName().replace('.', '/'));
        data.writeByte(7); data.writeShort(selfClass);
        utf(data, "mask"); utf(data, "(Ljava/lang/String;)Ljava/lang/String;");
        nameType(data, maskName, maskDescriptor);
        methodRef(data, chatPrivacyClass, maskNameType);
        utf(data, "Code");

        Map<MethodInfo, Integer> renamed = new IdentityHashMap<>();
        for (int index = 0; index < targets.size(); index++) {
            MethodInfo method = targets.get(index);
            int refCursor = reader.count + 7 + index * 3;
            renamed.put(method, refCursor);
            utf(data, "rspsmate$privacy$" + index);
            nameType(data, refCursor, method.descriptorIndex);
            methodRef(data, reader.thisClassIndex, refCursor + 1);
        }
        data.write(classFile, reader.constantPoolEnd, reader.methodsStart - reader.constantPoolEnd);
        data.writeShort(reader.methods.size() + targets.size());

        for (MethodInfo method : reader.methods) {
            Integer renamedRef = renamed.get(method);
            if (renamedRef == null) {
                data.write(classFile, method.start, method.end - method.start);
                continue;
            }
            String descriptor = reader.utf8At(method.descriptorIndex);
            boolean isStatic = (method.accessFlags & 0x0008) != 0;
            ByteArrayOutputStream codeBytes = new ByteArrayOutputStream();
            DataOutputStream code = new DataOutputStream(codeBytes);
            int local = isStatic ? 0 : 1, stack = isStatic ? 0 : 1;
            if (!isStatic) { code.writeByte(0x19); code.writeByte(0); }
            for (String parameter : parameters(descriptor)) {
                char type = parameter.charAt(0);
                int load = 0x15, slots = 1;
                if (type == '[' || type == 'L') { load = 0x19; }
                else if (type == 'J') { load = 0x16; slots = 2; }
                else if (type == 'D') { load = 0x18; slots = 2; }
                else if (type == 'F') load = 0x17;
                code.writeByte(load); code.writeByte(local);
                if (parameter.equals("Ljava/lang/String;")) { code.writeByte(0xB8); code.writeShort(maskRef); }
                local += slots; stack += slots;
            }
            code.writeByte(isStatic ? 0xB8 : 0xB7); code.writeShort(renamedRef + 2);
            code.writeByte(0xB1);
            byte[] bytes = codeBytes.toByteArray();
            data.writeShort(method.accessFlags); data.writeShort(method.nameIndex);
            data.writeShort(method.descriptorIndex); data.writeShort(1);
            data.writeShort(codeAttribute); data.writeInt(bytes.length + 12);
            data.writeShort(Math.max(2, stack)); data.writeShort(local);
            data.writeInt(bytes.length); data.write(bytes); data.writeShort(0); data.writeShort(0);
            data.writeShort((method.accessFlags & ~0x0005) | 0x1002);
            data.writeShort(renamedRef);
            data.write(classFile, method.start + 4, method.end - method.start - 4);
        }
        data.write(classFile, reader.attributesStart, classFile.length - reader.attributesStart);
        data.flush();
        return out.toByteArray();
    }

    private static void utf(DataOutputStream out, String value) throws IOException {
        out.writeByte(1); out.writeUTF(value);
    }
    private static void nameType(DataOutputStream out, int name, int descriptor) throws IOException {
        out.writeByte(12); out.writeShort(name); out.writeShort(descriptor);
    }
    private static void methodRef(DataOutputStream out, int clazz, int nameType) throws IOException {
        out.writeByte(10); out.writeShort(clazz); out.writeShort(nameType);
    }

    static final class MethodInfo {
        int start, end, accessFlags, nameIndex, descriptorIndex;
    }

    static final class ClassFileReader {
        final byte[] data; int position, count, constantPoolEnd, thisClassIndex;
        int methodsStart, attributesStart;
        final Map<Integer, String> utf8Strings = new HashMap<>();
        final Map<Integer, Integer> classNameIndices = new HashMap<>();
        final List<MethodInfo> methods = new ArrayList<>();
        int[] interfaces;

        ClassFileReader(byte[] data) throws IOException {
            this.data = data;
            if (u4() != 0xCAFEBABE) throw new IOException("Invalid font");
            skip(4); count = u2();
            for (int index = 1; index < count; index++) {
                int tag = u1();
                switch (tag) {
                    case 1 -> { int length = u2(); utf8Strings.put(index, new String(data, position, length, StandardCharsets.UTF_8)); skip(length); }
                    case 7 -> classNameIndices.put(index, u2());
                    case 8,16,19,20 -> skip(tag == 3 || tag == 4 ? 4 : 2);
                    case 3,4,9,10,11,12,17,18 -> skip(4);
                    case 5,6 -> { skip(8); index++; }
                    case 15 -> skip(3);
                    default -> throw new IOException("Unknown constant tag");
                }
            }
            constantPoolEnd = position; u2(); thisClassIndex = u2(); u2();
            interfaces = new int[u2()];
            for (int index = 0; index < interfaces.length; index++) interfaces[index] = u2();
            int fields = u2(); for (int index = 0; index < fields; index++) method();
            methodsStart = position; int methodCount = u2();
            for (int index = 0; index < methodCount; index++) methods.add(method());
            attributesStart = position;
        }
        String utf8At(int index) { return utf8Strings.get(index); }
        String classNameAt(int index) { return utf8Strings.get(classNameIndices.get(index)); }
        int u1() throws IOException { if (position >= data.length) throw new EOFException(); return data[position++] & 255; }
        int u2() throws IOException { return (u1() << 8) | u1(); }
        int u4() throws IOException { return (u2() << 16) | u2(); }
        void skip(int length) throws IOException {
            if (length < 0 || position + length > data.length) throw new EOFException();
            position += length;
        }
        MethodInfo method() throws IOException {
            MethodInfo method = new MethodInfo();
            method.start = position; method.accessFlags = u2();
            method.nameIndex = u2(); method.descriptorIndex = u2();
            int attributeCount = u2();
            for (int index = 0; index < attributeCount; index++) { u2(); skip(u4()); }
            method.end = position; return method;
        }
    }
    /** Per-thread LRU cache of masked strings, cleared when the pattern changes. */
    private static final class MaskCache {
        long revision = -1;
        final Map<String, String> maskCache =
                new LinkedHashMap<String, String>(128, 0.75f, true) {
                    @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                        return size() > 512;
                    }
                };
    }

}
