// Stand-in for the Impact client's class loader (the real client can't be had here): it defines the
// a.* classes that ClassGen writes, so a Java agent's class-file transformers see them load.
package local.loader;

final class GameClassLoader extends ClassLoader {
    GameClassLoader(ClassLoader parent) {
        super("impact-client", parent);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = name.startsWith("a.") ? ClassGen.generate(name) : null;
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
