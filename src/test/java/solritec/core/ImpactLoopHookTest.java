package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

/** The game-loop patch on the stand-in's generated main class: only a known main class, only once. */
class ImpactLoopHookTest {
    static byte[] generated(String name) throws Exception {
        return (byte[]) Class.forName("local.loader.ClassGen").getMethod("generate", String.class).invoke(null, name);
    }

    @Test
    void patchesTheKnownLoopOnceAndTheClassStillVerifies() throws Exception {
        ImpactStandIn.start();
        byte[] main = generated("a.o");
        assertEquals("Z", ClientCompat.matchVersionSignature("a/o", main));
        assertNull(ClientCompat.matchVersionSignature("a/q", main), "a main class under an unknown path");
        assertNull(ClientCompat.matchVersionSignature("a/o", generated("a.hs")), "a class without the loop");

        byte[] patched = GameLoopHook.patch(main, "Z");
        assertNotNull(patched);
        assertNull(GameLoopHook.patch(patched, "Z"), "a patched class is not patched again");
        assertNull(GameLoopHook.patch(main, "N"), "no loop of that name");

        // The patched class links in the client's loader; its loop keeps the original under a private name.
        ClassLoader client = ImpactAgent.game.target.getClass().getClassLoader();
        Class<?> loaded = new ClassLoader(client) {
            Class<?> define() {
                return defineClass("a.o", patched, 0, patched.length);
            }
        }.define();
        Object instance = loaded.getConstructor().newInstance();
        Method original = loaded.getDeclaredMethod(GameLoopHook.loopMethodName);
        assertTrue(Modifier.isPrivate(original.getModifiers()) && original.isSynthetic());
        loaded.getMethod("Z").invoke(instance);
    }
}
