package solritec.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// ========================================================================
// ClientMapper: Version-Agnostic Field and Class Resolution
// ========================================================================
// Translates the field, method and class names used by the bot into the
// names of the loaded client build, based on a detected client revision
// (154 or 158) and a table of known field mappings.

final class ClientMapper {
    private ClientMapper() {}

    // --- Mapping registry (name -> { mappedName, expectedType, isStatic }) ---
    private static final Map<String, String[]> fieldMappings = new HashMap<>();

    // Register a single field mapping from name to mapped name, expected type and static flag.
    private static void register(String name, String obfName, String expectedType, boolean isStatic) {
        fieldMappings.put(name, new String[]{ obfName, expectedType, String.valueOf(isStatic) });
    }

    static {
        register("nativeCycle", "fh", "int", true);
        register("nativeProjectiles", "ec", "rs.h", false);
        register("nativeGraphics", "ev", "rs.h", false);
        register("nativeMenuExtra", "eJ", "int[]", false);
        register("nativeSpellSelected", "eY", "int", false);
        register("nativeSpellId", "np", "int", false);
        register("nativeSpellMask", "nq", "int", false);
        register("nativeBankTab", "jp", "int", false);
        register("nativeDialogueThrottle", "jB", "long", false);

        // Rules of the form "name=mappedName|expectedType|isStatic".
        for (String rule : new String[]{
                "fv=fx|rs.w.e|true", "fu=fw|int|false", "gI=gK|rs.b|false", "hH=hJ|rs.E|false",
                "hP=hR|int|true", "hQ=hS|int|true", "hY=ia|int[]|false", "hU=hW|int|false",
                "hV=hX|int|false", "hW=hY|int|false", "he=hg|int|true", "hf=hh|int|true",
                "bD=bE|boolean|true", "bI=bJ|boolean|false", "cA=cC|rs.a.j[]|false", "cH=cJ|int|true",
                "cI=cK|int|true", "cJ=cL|int|true", "cK=cM|int|true", "cL=cN|int|true",
                "cR=cT|int|false", "cS=cU|int|false", "cT=cV|int|true", "ch=ci|boolean|true",
                "dB=dD|java.lang.String[]|false", "dC=dE|java.lang.String[]|false", "dF=dH|rs.V|false", "dI=dK|int|false", "dJ=dL|int|false",
                "dP=dR|int[]|false", "dW=dY|java.lang.String|false", "dX=dZ|java.lang.String|false",
                "dY=ea|java.lang.String|false",
                "di=dk|int|true", "dj=dl|boolean|true", "dk=dm|java.lang.String|true",
                "dl=dn|java.lang.String|false", "do=dq|rs.a.k[]|true", "dw=dy|int|true", "dz=dB|int[]|false",
                "eF=eH|int[]|false", "eG=eI|int[]|false",
                "eI=eK|int[]|false",
                "eJ=eL|int[]|false", "eM=eO|boolean|true", "eR=eT|rs.a.k|true", "eT=eV|int[]|true", "eV=eX|int|false", "ee=eg|int|true",
                "eh=ej|int|true", "ei=ek|int|true",
                "en=ep|int|false", "eo=eq|int[]|false", "fL=fN|int|true", "fM=fO|boolean|true",
                "fN=fP|int|false", "fP=fR|rs.f[]|false", "fb=fd|boolean|true", "fc=fe|boolean|false",
                "fk=fm|java.lang.String|false", "fl=fn|java.lang.String|false", "fm=fo|java.lang.String|false", "fx=fz|java.lang.String[]|false", "gd=gf|int|false",
                "ge=gg|int|false", "gp=gr|int|false", "jF=jH|int|false", "jH=jJ|int[][]|false",
                "jI=jK|int[]|false", "jJ=jL|rs.h[][][]|false", "kC=kE|int|false", "kD=kF|int|false", "kE=kG|int[][]|false", "kN=kP|byte[]|false", "kP=kR|int[]|false", "kR=kT|long[]|false",
                "ka=kc|int|true", "kc=ke|int[]|false", "le=lg|int|false", "lf=lh|int|false",
                "li=lk|long[]|false", "mV=mX|java.lang.String[]|false", "ms=mu|rs.l.a[]|false",
                "oL=oN|int|false", "oM=oO|int[]|false", "oN=oP|int[]|false", "oO=oQ|int|false",
                "oQ=oS|int|true" }) {
            String[] parts = rule.split("=", 2);
            String[] value = parts[1].split("\\|");
            fieldMappings.put(parts[0], value);
        }
    }

    // Detected client revision: 158 or 154 for recognised client layouts, 0 otherwise.
    // "rs.C" resolves through "rs.Client"; the result is cached per class.
    private static final ClassValue<Integer> clientVersionCache = new ClassValue<>() {
        @Override protected Integer computeValue(Class<?> type) {
            if (type.getName().equals("rs.C")) {
                try { return clientVersion(Class.forName("rs.Client", false, type.getClassLoader())); }
                catch (ClassNotFoundException ignored) { return 0; }
            }
            if (!type.getName().equals("rs.Client")) return 0;
            try {
                if (type.getDeclaredField("eU").getType().getName().equals("rs.a.k")
                        && Modifier.isStatic(type.getDeclaredField("eU").getModifiers())
                        && type.getDeclaredField("kI").getType() == int[][].class
                        && type.getMethod("aL").getReturnType().getName().equals("rs.a.k")) return 158;
            } catch (NoSuchFieldException | NoSuchMethodException ignored) {}
            try {
                return type.getDeclaredField("eT").getType().getName().equals("rs.a.k")
                    && Modifier.isStatic(type.getDeclaredField("eT").getModifiers())
                    && type.getDeclaredField("kG").getType() == int[][].class
                    ? 154 : 0;
            } catch (NoSuchFieldException ignored) {
                return 0;
            }
        }
    };

    // True for classes derived from rs.n.e whose base exposes the shifted public field layout;
    // field names on such classes are advanced by one step. Cached per class.
    private static final ClassValue<Boolean> shiftedBaseLayoutCache = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            if (!hasBaseClass(type)) return false;
            Class<?> base = findBaseClass(type);
            try {
                return base.getField("az").getType() == int.class && base.getField("aA").getType() == int[].class
                        && base.getField("aR").getType() == boolean.class && base.getField("aS").getType() == int.class
                        && base.getField("bd").getType() == int[].class;
            } catch (NoSuchFieldException ignored) {
                return false;
            }
        }
    };

    static int clientVersion(Class<?> clientCl) {
        return clientVersionCache.get(clientCl);
    }

    static boolean isModernClient(Class<?> clientCl) {
        return clientVersion(clientCl) >= 154;
    }

    // Name alphabet; names are treated as base-52 numbers over these letters.
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // Apply client-version-specific name adjustments for specific classes.
    static String mapClassName(ClassLoader cl, String className) throws ClassNotFoundException {
        if (Set.of("rs.l.E", "rs.l.F", "rs.l.K").contains(className)
                && clientVersion(Class.forName("rs.Client", false, cl)) >= 158)
            return className.substring(0, className.length() - 1)
                    + advanceName(className.substring(className.length() - 1), 1);
        return className;
    }

    static Class<?> loadMappedClass(ClassLoader cl, String className) throws ClassNotFoundException {
        return Class.forName(mapClassName(cl, className), false, cl);
    }

    // Advance a name by n steps in the alphabet, carrying into the preceding letters.
    static String advanceName(String name, int n) {
        for (int step = 0; step < n; step++) {
            char[] chars = name.toCharArray();
            for (int i = chars.length - 1; i >= 0; --i) {
                int p = ALPHABET.indexOf(chars[i]);
                if (p < 0) return name;
                if (p < 51) { chars[i] = ALPHABET.charAt(p + 1); name = new String(chars); break; }
                else { chars[i] = 'a'; if (i == 0) name = "a" + new String(chars); }
            }
        }
        return name;
    }

    private static int nameToNumber(String name) {
        int value = 0;
        for (char c : name.toCharArray()) value = value * 52 + ALPHABET.indexOf(c);
        return value;
    }

    // Shift a mapped field name for revision 158+ clients, depending on which field it is.
    static String mapFieldName(String humanName, String name) {
        if (humanName.equals("nativeBankTab") || humanName.equals("nativeDialogueThrottle")) return advanceName(name, 3);
        if (humanName.equals("nativeSpellId") || humanName.equals("nativeSpellMask")) return advanceName(name, 2);
        if (Set.of("jF", "jH", "jI", "jJ", "ka", "kc").contains(humanName)) return advanceName(name, 3);
        if (Set.of("kC", "kD", "kE", "kN", "kP", "kR", "le", "lf", "li", "ms", "mV", "oL", "oM", "oN", "oO", "oQ").contains(humanName)) return advanceName(name, 2);
        if (nameToNumber(name) >= nameToNumber("dy")) name = advanceName(name, 1);
        return name;
    }

    // Look up a public no-argument method; two-letter names from "ad" on are shifted
    // by two steps on revision 158+ clients.
    static Method findMethod(Class<?> client, String human) throws NoSuchMethodException {
        String mapped = human;
        if (clientVersion(client) >= 158 && client.getName().equals("rs.Client")
                && human.length() == 2 && nameToNumber(human) >= nameToNumber("ad"))
            mapped = advanceName(human, 2);
        return client.getMethod(mapped);
    }

    // Method index lookup: D(int) on versions <158, E(int) on 158+.
    static Method getIndexedMethod(Class<?> client) throws NoSuchMethodException {
        Method m = client.getDeclaredMethod(clientVersion(client) >= 158 ? "E" : "D", int.class);
        m.setAccessible(true);
        return m;
    }

    // Find rs.n.e in the class hierarchy, or null if the class does not derive from it.
    private static Class<?> findBaseClass(Class<?> clientCl) {
        for (Class<?> sc = clientCl; sc != null; sc = sc.getSuperclass()) {
            if (sc.getName().equals("rs.n.e")) return sc;
        }
        return null;
    }

    static boolean hasBaseClass(Class<?> clientCl) {
        return findBaseClass(clientCl) != null;
    }

    // Advance a two-letter name by one step, unless it is below "az" or contains
    // letters outside the alphabet.
    static String incrementName(String name) {
        if (name.length() != 2 || (name.charAt(0) == 'a' && ALPHABET.indexOf(name.charAt(1)) < 25)) return name;
        char[] chars = name.toCharArray();
        for (char c : chars) if (ALPHABET.indexOf(c) < 0) return name;
        for (int i = chars.length - 1; i >= 0; --i) {
            int p = ALPHABET.indexOf(chars[i]);
            if (p < 51) { chars[i] = ALPHABET.charAt(p + 1); return new String(chars); }
            chars[i] = 'a';
        }
        return "a" + new String(chars);
    }

    // Look up a mapped field by name, with client-specific fallbacks.
    static Field getMappedField(Class<?> clientCl, String humanName) throws NoSuchFieldException {
        boolean modern = isModernClient(clientCl);
        String[] map = modern ? fieldMappings.get(humanName) : null;
        String fieldName = shiftedBaseLayoutCache.get(clientCl)
            ? incrementName(humanName)
            : (map == null ? humanName : (clientVersion(clientCl) >= 158 ? mapFieldName(humanName, map[0]) : map[0]));
        if (clientCl.getName().equals("rs.l.G") && humanName.equals("t"))
            try { if (clientVersion(Class.forName("rs.Client", false, clientCl.getClassLoader())) >= 158) fieldName = "v"; } catch (ClassNotFoundException ignored) {}
        if (clientCl.getName().equals("rs.d.k") && humanName.equals("L"))
            try { if (clientVersion(Class.forName("rs.Client", false, clientCl.getClassLoader())) >= 158) fieldName = "Q"; } catch (ClassNotFoundException ignored) {}
        if (clientCl.getName().equals("rs.d.t")) try {
            if (clientVersion(Class.forName("rs.Client", false, clientCl.getClassLoader())) >= 158
                    && ((humanName.length() == 1 && ALPHABET.indexOf(humanName.charAt(0)) >= ALPHABET.indexOf('S'))
                    || (humanName.length() == 2 && humanName.charAt(0) == 'a' && ALPHABET.indexOf(humanName.charAt(1)) <= ALPHABET.indexOf('y')))) fieldName = advanceName(humanName, 1);
        } catch (ClassNotFoundException ignored) {}
        Class<?> base = findBaseClass(clientCl);
        if (base == null) base = clientCl;
        Field f = null;
        try { f = base.getField(fieldName); } catch (NoSuchFieldException e) {
            Class<?> lookup = base;
            while (lookup != null) {
                try { f = lookup.getDeclaredField(fieldName); break; }
                catch (NoSuchFieldException ignored) { lookup = lookup.getSuperclass(); }
            }
            if (f == null) throw e;
        }
        // Check mapped fields against their expected type and static modifier.
        if (map != null && (!f.getType().getTypeName().equals(map[1])
                || Modifier.isStatic(f.getModifiers()) != Boolean.parseBoolean(map[2])))
            throw new NoSuchFieldException("Client compatibility contract failed for " + humanName + " -> " + fieldName);
        f.setAccessible(true);
        return f;
    }
}
