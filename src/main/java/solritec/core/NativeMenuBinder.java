/*
 * Uses reflection to find an instance method on the client class that takes one rs.-package object
 * and three ints, paired with an NPC field of that object's type, and calls it for a given NPC.
 * tryNativeAcquire runs on the game thread, checks Mage Arena state and target validity, calls
 * that method, looks for the target's Attack entry and invokes it through
 * MageArena.attackFromCamp. The value of field eV is saved first and written back in every case.
 */
package solritec.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds and invokes the client's native NPC-menu method together with the
 * NPC field that holds the definition it expects.
 */
final class NativeMenuBinder {
    private NativeMenuBinder() {}

    /** Method and field pair found by findBinding. */
    static final class NativeBinding {
        final Method menuMethod;
        final Field definitionField;

        NativeBinding(Method menuMethod, Field definitionField) {
            this.menuMethod = menuMethod;
            this.definitionField = definitionField;
        }
    }

    /** Discovers the unique menu/definition pair without depending on field names. */
    static NativeBinding findBinding(Class<?> menuOwner, Class<?> definitionOwner) throws Exception {
        // Every method and field pairing is collected so that an ambiguous match can be rejected.
        List<NativeBinding> candidates = new ArrayList<>();
        for (Method method : menuOwner.getDeclaredMethods()) {
            Class<?>[] signature = method.getParameterTypes();
            // Kept only: non-static void methods with four parameters, a non-primitive first
            // parameter from an rs. package, and three int parameters after it.
            if (Modifier.isStatic(method.getModifiers()) || method.getReturnType() != void.class
                || signature.length != 4 || signature[0].isPrimitive()
                || !signature[0].getName().startsWith("rs.")
                || signature[1] != int.class || signature[2] != int.class
                || signature[3] != int.class) continue;
            // Superclasses are walked so that inherited fields also count.
            for (Class<?> holder = definitionOwner; holder != null; holder = holder.getSuperclass()) {
                for (Field field : holder.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && field.getType() == signature[0]) {
                        // setAccessible lets private members be read and invoked.
                        method.setAccessible(true);
                        field.setAccessible(true);
                        candidates.add(new NativeBinding(method, field));
                    }
                }
            }
        }
        // Zero or several candidates both fail, so no pairing is ever chosen by guess.
        if (candidates.size() != 1) {
            throw new NoSuchMethodException("The native NPC menu/definition binding is not unique");
        }
        return candidates.get(0);
    }

    /** Invokes the bound menu method with the NPC's definition; false when the NPC has none. */
    static boolean invokeNativeMenu(Object client, Object npc, int menuId,
                                    int localX, int localY) throws Exception {
        // The binding is found again on every call by scanning both classes.
        NativeBinding binding = findBinding(client.getClass(), npc.getClass());
        Object definition = binding.definitionField.get(npc);
        // An NPC whose field holds null gets no menu call and returns false.
        if (definition == null) return false;
        binding.menuMethod.invoke(client, definition, menuId, localX, localY);
        return true;
    }

    /**
     * Adds the NPC's native menu entries, finds its exact "Attack" entry and
     * invokes it through the Mage Arena attack path. The client's menu count is
     * restored afterwards.
     */
    static boolean tryNativeAcquire(long runId, SpawnActions.NearbyEntity target,
            ThievingAgent.AgentContext action, ThievingAgent.BooleanCheck precondition) throws Exception {
        // Returns false without reaching the game thread unless the mode is magearena, protection
        // is on and no trip is active.
        if (!ThievingAgent.mode.equals("magearena")
            || !MageArena.protecting || MageArena.isTripActive()) return false;
        // Stays false unless the attack callback below runs.
        final boolean[] result = new boolean[]{false};
        GameThreadDispatcher.runOnGameThread(() -> {
            ThievingAgent.checkRunning(runId);
            if (!precondition.get() || !CampCheck.isValidNpc(target)
                || !MageArena.isValidTarget(target)) return;
            int originalMenuCount = ThievingAgent.toInt(
                ThievingAgent.getField2(ThievingAgent.client, "eV"));
            try {
                // Only values 0 to 379 proceed; returning here still runs the finally that writes
                // eV back.
                if (originalMenuCount < 0 || originalMenuCount >= 380) return;

                try {
                    // The coordinates are the NPC's ad and ac field values shifted right by 7.
                    if (!invokeNativeMenu(ThievingAgent.client, target.entity, target.index,
                        ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ad")) >> 7,
                        ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "ac")) >> 7)) return;
                } catch (ReflectiveOperationException e) {
                    ThievingAgent.log("Mage Arena: native NPC-menu fallback not available in this frame; retaining model/position acquisition.");
                    return;
                }
                // The predicate accepts only an Attack line for this target's index and name.
                int attackIndex = SpawnActions.findMatchingMenuEntry(
                    ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "eV")),
                    (String[]) ThievingAgent.getField2(ThievingAgent.client, "fx"),
                    (int[]) ThievingAgent.getField2(ThievingAgent.client, "eI"),
                    (int[]) ThievingAgent.getField2(ThievingAgent.client, "eJ"),
                    (int[]) ThievingAgent.getField2(ThievingAgent.client, "eF"),
                    (int[]) ThievingAgent.getField2(ThievingAgent.client, "eG"),
                    (itemToUse, op, option, s, s1) -> ImplingTypes.isMatchingNpcLine(itemToUse, op, option, target.index, "Attack", target.name));
                // Matches at an index below the saved value are rejected, and the precondition and
                // NPC validity are checked again before attacking.
                if (attackIndex < originalMenuCount || !precondition.get() || !CampCheck.isValidNpc(target)) return;
                Method indexedDelegate = ClientMapper.getIndexedMethod(ThievingAgent.client.getClass());
                // result is set only after the indexed method returns, and the caller's action
                // runs after that.
                MageArena.attackFromCamp(() -> {
                    ThievingAgent.checkRunning(runId);
                    indexedDelegate.invoke(ThievingAgent.client, attackIndex);
                    result[0] = true;
                    action.run();
                });
                ThievingAgent.log("Mage Arena: verified native NPC-menu fallback acquired "
                    + target.name + " #" + target.index);
            } finally {
                ThievingAgent.setField(ThievingAgent.client, "eV", originalMenuCount);
            }
        });
        return result[0];
    }
}
