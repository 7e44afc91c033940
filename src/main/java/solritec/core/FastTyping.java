package solritec.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.JCheckBox;

/**
 * Drains the client's native 128-slot keyboard ring so that keys arriving during agent callbacks
 * are processed. The setting is stored under {@code client.fastTyping}.
 */
final class FastTyping {
    /** Enabled by default; toggled from the settings checkbox. */
    static volatile boolean enabled = true;
    private static String lastError = "";

    private FastTyping() {
    }

    static void loadSettings(Properties p) {
        enabled = Boolean.parseBoolean(p.getProperty("client.fastTyping", "true"));
    }

    static void saveSettings(Properties p) {
        p.setProperty("client.fastTyping", Boolean.toString(enabled));
    }

    static JCheckBox fastChatCheckbox() {
        JCheckBox box = new JCheckBox("Preserve fast chat input", enabled);
        box.setToolTipText("Lets SpawnPK process real keys that arrive during agent callbacks before its end-of-tick reset. Gameplay only; no characters are copied, stored or logged.");
        box.addActionListener(e -> {
            enabled = box.isSelected();
            ScriptSelector.saveSettings();
        });
        return box;
    }

    /** Read and write positions of a 128-slot keyboard ring, plus the call that consumes one key. */
    interface KeyCursor {
        int read() throws Exception;
        int write() throws Exception;
        void consume() throws Exception;
    }

    /** Consumes keys until the read position reaches the write position; returns the slots advanced. */
    static int drainCursor(KeyCursor cursor) throws Exception {
        int drained = 0;
        for (int i = 0; i < 128; ++i) {
            int read = cursor.read();
            int write = cursor.write();
            if (read < 0 || read > 127 || write < 0 || write > 127) {
                throw new IllegalStateException("Invalid keyboard cursor");
            }
            if (read == write) {
                break;
            }
            cursor.consume();
            int next = cursor.read();
            if (next < 0 || next > 127) {
                throw new IllegalStateException("Invalid keyboard cursor");
            }
            if (next == read) {
                /* Consuming did not advance the read position. */
                break;
            }
            drained += (next - read) & 127;
        }
        return drained;
    }

    static int drainNative(Object client, boolean clientReady) throws Exception {
        if (!enabled || !clientReady || client == null) {
            return 0;
        }
        final NativeRing ring = ringAccessors.get(client.getClass());
        Object buffer = ring.ringField.get(client);
        if (!(buffer instanceof int[]) || ((int[]) buffer).length != 128) {
            throw new IllegalStateException("Invalid native keyboard buffer");
        }
        return drainCursor(new KeyCursor() {
            public int read() throws Exception { return ring.readField.getInt(client); }
            public int write() throws Exception { return ring.writeField.getInt(client); }
            public void consume() throws Exception { ring.consumeMethod.invoke(client); }
        });
    }

    /** Drains pending native key input while running on the game thread. */
    static void pumpKeys() {
        if (!enabled || ThievingAgent.client == null || !GameThreadDispatcher.onGameThread()) {
            return;
        }
        try {
            drainNative(ThievingAgent.client,
                    Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "fc"))
                            && LocalPlayer.current().isLoggedIn());
            lastError = "";
        } catch (Exception e) {
            /* Log each distinct failure type only once in a row. */
            String key = e.getClass().getSimpleName();
            if (!key.equals(lastError)) {
                lastError = key;
                ThievingAgent.log("Late keyboard pass unavailable: " + key);
            }
        }
    }

    private static final ClassValue<NativeRing> ringAccessors =
            new ClassValue<NativeRing>() {
                @Override protected NativeRing computeValue(Class<?> type) {
                    try {
                        return new NativeRing(type);
                    } catch (Exception e) {
                        throw new IllegalStateException("Native keyboard mapping unavailable", e);
                    }
                }
            };

    private static final class NativeRing {
        final Field ringField;
        final Field readField;
        final Field writeField;
        final Method consumeMethod;

        NativeRing(Class<?> type) throws Exception {
            Field ring = null;
            for (Class<?> search = type; search != null; search = search.getSuperclass()) {
                try {
                    Field candidateRing = search.getDeclaredField("r");
                    Field candidateRead = search.getDeclaredField("s");
                    Field candidateWrite = search.getDeclaredField("t");
                    if (candidateRing.getType() == int[].class
                            && candidateRead.getType() == int.class
                            && candidateWrite.getType() == int.class) {
                        ring = candidateRing;
                        break;
                    }
                } catch (NoSuchFieldException ignored) {
                    // Not declared on this class; try the superclass.
                }
            }
            if (ring == null) {
                throw new NoSuchFieldException("Native keyboard ring");
            }
            ringField = ring;
            readField = ringField.getDeclaringClass().getDeclaredField("s");
            writeField = ringField.getDeclaringClass().getDeclaredField("t");
            consumeMethod = type.getMethod("C");
            if (readField.getType() != int.class || writeField.getType() != int.class
                    || consumeMethod.getReturnType() != void.class) {
                throw new IllegalStateException("Unrecognized native input handler");
            }
            ringField.setAccessible(true);
            readField.setAccessible(true);
            writeField.setAccessible(true);
        }
    }
}
