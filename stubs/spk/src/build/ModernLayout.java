// Build step of the SpawnPK stand-in: writes a second stand-in jar with the newer client layout
// (ClientMapper's revision 154: the local player as static eT of class rs.a.k, route directions in
// kG, and the client fields under their newer names). Same stand-in, renamed with ASM.
// Usage: java -cp <asm, asm-commons> ModernLayout.java <stand-in jar> <modern jar>
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public class ModernLayout {
    static final Map<String, String> CLASSES = Map.of("rs/Entity", "rs/a/k", "rs/CollisionMap", "rs/f");
    static final Map<String, String> FIELDS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // Older name = newer name: the fields read through the name table, then the skill levels,
        // skill XP and ground items read under their newer names, the local player and the routes.
        for (String pair : ("cH=cJ cR=cT cS=cU dB=dD dC=dE dF=dH dI=dK dJ=dL dW=dY dX=dZ dY=ea di=dk dj=dl dk=dm dl=dn"
                + " do=dq dz=dB eF=eH eG=eI eI=eK eJ=eL eT=eV eV=eX en=ep eo=eq fL=fN fM=fO fN=fP fP=fR fc=fe"
                + " fk=fm fl=fn fm=fo fu=fw fx=fz gd=gf ge=gg gp=gr hH=hJ hP=hR hQ=hS hY=ia he=hg hf=hh jF=jH kC=kE"
                + " kD=kF kR=kT le=lg lf=lh li=lk kN=kR ka=ke jH=jL localPlayer=eT routeDirections=kG nativeBankTab=jp dP=dR").split(" "))
            FIELDS.put(pair.split("=")[0], pair.split("=")[1]);
        if (new HashSet<>(FIELDS.values()).size() != FIELDS.size()) throw new IllegalStateException("two fields renamed alike");
        Remapper names = new Remapper() {
            @Override public String map(String internalName) { return CLASSES.getOrDefault(internalName, internalName); }
            @Override public String mapFieldName(String owner, String name, String descriptor) {
                return owner.equals("rs/Client") ? FIELDS.getOrDefault(name, name) : name;
            }
        };
        try (JarFile in = new JarFile(args[0]); JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1]))) {
            for (Enumeration<JarEntry> entries = in.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                byte[] bytes = in.getInputStream(entry).readAllBytes();
                String name = entry.getName();
                if (name.startsWith("rs/") && name.endsWith(".class")) {
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, names), 0);
                    bytes = writer.toByteArray();
                    name = names.map(name.substring(0, name.length() - 6)) + ".class";
                }
                out.putNextEntry(new JarEntry(name));
                out.write(bytes);
            }
        }
    }
}
