package solritec.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Maps Impact client class and member names to the obfuscated names used by
 * each supported client build, detected per class loader.
 */
final class ClientCompat {
    final ClassLoader loader;
    final boolean current;
    final int version;
    final String overrideName;
    final String xFieldName;
    final String yFieldName;
    final Map<String, String> remapTable;
    static final Map<ClassLoader, ClientCompat> loaderCache =
            Collections.synchronizedMap(new WeakHashMap<ClassLoader, ClientCompat>());
    static final Map<String, String> currentNames = new HashMap<String, String>();
    static final Map<String, String> v204Names = new HashMap<String, String>();
    static final Map<String, String> v205Names = new HashMap<String, String>();
    static final String alias204Alphabet =
            "hgEaoDCJlyvTZFANiBkStfGjuenQXMYVWLmpPsbUIOwKzdrHRqcx";
    static final String alias205Alphabet =
            "dOHMolyWribLBKektGQZpIFhYuVDnSzgTPjUvJAfEmRNCXwxqcsa";
    static final String standardAlphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static final String alias202Alphabet =
            "bzxWkXaMtlrGoVqhKHdPRYOQcNiIyJAUpDsFeBLmZjwvTECgfSun";

    static {
        for (String[] p : new String[][] {
                {"o","f"},{"AV","oO"},{"Mu","wz"},{"rM","TI"},{"rH","Tu"},
                {"vo","lG"},{"hs","Jk"},{"Mp","wV"},{"AL","oK"},{"AR","oC"},
                {"rz","Ty"},{"cy","Jw"},{"rA","To"},{"rp","TH"},{"AY","oN"},
                {"AA","ow"},{"Iq","in"},{"Xd","IQ"},{"Ne","vv"}
        }) currentNames.put("a." + p[0], "a." + p[1]);
        if (standardAlphabet.length() != alias202Alphabet.length()) {
            throw new ExceptionInInitializerError("Invalid Impact member aliases");
        }
        for (String[] p : new String[][] {
                {"o","n"},{"AV","Kd"},{"Mu","jm"},{"rM","Je"},{"rH","Ja"},
                {"vo","Eb"},{"hs","Qa"},{"Mp","jw"},{"AL","KF"},{"AR","Kh"},
                {"rz","Jd"},{"cy","QK"},{"rA","JK"},{"rp","JB"},{"AY","Kf"},
                {"AA","Kj"},{"Iq","lM"},{"Xd","eS"},{"Ne","mT"},{"MR","jk"}
        }) v204Names.put("a." + p[0], "a." + p[1]);
        currentNames.put("a.MR", "a.wY");
        for (String[] p : new String[][] {
                {"o","e"},{"AV","Rg"},{"Mu","jt"},{"rM","dE"},{"rH","dG"},
                {"vo","mk"},{"hs","rG"},{"Mp","ji"},{"AL","RY"},{"AR","RU"},
                {"rz","dg"},{"cy","rR"},{"rA","dR"},{"rp","dl"},{"AY","RP"},
                {"AA","Rj"},{"Iq","AH"},{"Xd","Ef"},{"Ne","tF"},{"MR","ju"}
        }) v205Names.put("a." + p[0], "a." + p[1]);
    }

    ClientCompat(ClassLoader loader, int version) {
        this(loader, version, null, null, null, null);
    }

    ClientCompat(ClassLoader loader, int version, String overrideName,
            Map<String, String> remapTable,
            String xFieldName, String yFieldName) {
        this.loader = loader;
        this.version = version;
        this.current = version >= 203;
        this.overrideName = overrideName;
        this.remapTable = remapTable == null ? null
                : Collections.unmodifiableMap(new HashMap<String, String>(remapTable));
        this.xFieldName = xFieldName;
        this.yFieldName = yFieldName;
    }

    boolean hasOverrideName() { return overrideName != null; }

    String internalClassPath() {
        return hasOverrideName() ? remapTable.get("a.o").replace('.', '/')
                : version == 205 ? "a/e" : version == 204 ? "a/n"
                : current ? "a/f" : "a/o";
    }

    /** True when the owner class has the given entity array field and no-arg void method. */
    static boolean probeVersion(ClassLoader cl, String owner, String method,
            String staticArray, String entityClass) {
        try {
            Class<?> c = Class.forName(owner, false, cl);
            Class<?> entity = Class.forName(entityClass, false, cl);
            boolean hasArray = false;
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(staticArray)
                        && field.getType().isArray()
                        && field.getType().getComponentType() == entity) {
                    hasArray = true;
                }
            }
            for (Method candidate : c.getDeclaredMethods()) {
                if (hasArray && candidate.getName().equals(method)
                        && candidate.getReturnType() == Void.TYPE
                        && candidate.getParameterCount() == 0) {
                    return true;
                }
            }
            return false;
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }

    static ClientCompat forLoader(ClassLoader cl) {
        synchronized (loaderCache) {
            ClientCompat cached = loaderCache.get(cl);
            if (cached != null) return cached;
            ClientCompat selected = NativeLoopScanner.findBridge(cl);
            if (selected != null) return selected;
            int version = probeVersion(cl, "a.e", "u", "B", "a.Rg") ? 205
                    : probeVersion(cl, "a.n", "e", "Z", "a.Kd") ? 204
                    : probeVersion(cl, "a.f", "N", "o", "a.oO") ? 203
                    : probeVersion(cl, "a.o", "Z", "M", "a.AV") ? 202
                    : 0;
            if (version == 0 || (version >= 204
                    && NativeLoopScanner.loaderErrors.containsKey(cl))) {
                throw new IllegalStateException("Impact compatibility could not be "
                        + "verified; scripts are stopped safely. "
                        + (String) NativeLoopScanner.loaderErrors.getOrDefault(cl,
                                "Native ABI unavailable."));
            }
            ClientCompat created = new ClientCompat(cl, version);
            loaderCache.put(cl, created);
            return created;
        }
    }

    /** Translates a one-letter member name through this build's alias alphabet. */
    String mapName(String name) {
        if (!current || name.length() != 1) return name;
        int index = standardAlphabet.indexOf(name.charAt(0));
        return index < 0 ? name
                : String.valueOf((hasOverrideName() ? overrideName
                : version == 205 ? alias205Alphabet
                : version == 204 ? alias204Alphabet
                : alias202Alphabet).charAt(index));
    }

    String localXFieldName() {
        return hasOverrideName() ? xFieldName
                : version == 205 ? "Pt" : version == 204 ? "Lj"
                : current ? "Dd" : "hX";
    }

    String localYFieldName() {
        return hasOverrideName() ? yFieldName
                : version == 205 ? "Pa" : version == 204 ? "Lh"
                : current ? "D9" : "hA";
    }

    static String mapMemberName(Class<?> owner, String name) {
        return owner.getName().startsWith("a.")
                ? forLoader(owner.getClassLoader()).mapName(name) : name;
    }

    static Class<?> loadMappedClass(String name, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
        if (initialize) {
            throw new IllegalArgumentException("Native metadata lookup must not initialize a client");
        }
        ClientCompat compat = forLoader(loader);
        String mapped = compat.hasOverrideName() ? compat.remapTable.get(name)
                : compat.version == 205 ? v205Names.get(name)
                : compat.version == 204 ? v204Names.get(name)
                : compat.current ? currentNames.get(name) : name;
        if (mapped == null) throw new ClassNotFoundException("Unmapped Impact type " + name);
        return Class.forName(mapped, false, loader);
    }

    /** Returns the game-loop method name for a known main class path when the bytes belong to a client, else null. */
    static String matchVersionSignature(String name, byte[] bytes) {
        if (bytes.length < 150_000) return null;
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.contains("Game loop entered before the on-demand fetcher was initialized")) return null;
        return name.equals("a/o") ? "Z"
                : name.equals("a/f") ? "N"
                : name.equals("a/n") ? "e"
                : name.equals("a/e") ? "u" : null;
    }

}
