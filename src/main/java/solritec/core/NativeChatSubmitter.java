package solritec.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class NativeChatSubmitter {
    static boolean submitChat(Object spawnClient, String text) throws Exception {
        if (!text.matches("Gg mate|GG|Too slow|Gtfo dude|get off plz|\\?\\?\\?|Leave me alone|Bruh|Not today")) {
            throw new IllegalArgumentException("Unsupported escape chat");
        }
        Object captured = ThievingAgent.getField2(spawnClient, "dk");
        if (!GameStateCheck.isChatInputReady(captured)) {
            return false;
        }
        Field bufferField = null;
        Field headField = null;
        Field tailField = null;
        for (Class<?> type = spawnClient.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field buffer = type.getDeclaredField("r");
                Field head = type.getDeclaredField("s");
                Field tail = type.getDeclaredField("t");
                if (buffer.getType() == int[].class
                        && head.getType() == Integer.TYPE
                        && tail.getType() == Integer.TYPE) {
                    bufferField = buffer;
                    headField = head;
                    tailField = tail;
                    break;
                }
            } catch (NoSuchFieldException ignored) {
            }
        }
        if (bufferField == null) {
            throw new ThievingAgent.RunStopException("The native keyboard ring mapping is unavailable.");
        }
        Method flushInput = spawnClient.getClass().getMethod("C");
        if (flushInput.getReturnType() != Void.TYPE) {
            throw new ThievingAgent.RunStopException("Native chat input handler is unreadable.");
        }
        bufferField.setAccessible(true);
        headField.setAccessible(true);
        tailField.setAccessible(true);
        int[] ring = (int[]) bufferField.get(spawnClient);
        int before = headField.getInt(spawnClient);
        int tail = tailField.getInt(spawnClient);
        if (ring == null || ring.length != 128 || before < 0 || before > 127 || tail < 0 || tail > 127) {
            throw new ThievingAgent.RunStopException("Native keyboard ring is unreadable; no chat was submitted.");
        }
        if (before != tail) {
            return false;
        }
        ThievingAgent.setField(spawnClient, "dk", text);
        ThievingAgent.setField(spawnClient, "fM", true);
        ring[tail] = 10;
        int next = tail + 1 & 0x7f;
        tailField.setInt(spawnClient, next);
        try {
            flushInput.invoke(spawnClient);
        } catch (Exception e) {
            if (text.equals(ThievingAgent.getField2(spawnClient, "dk"))) {
                ThievingAgent.setField(spawnClient, "dk",
                        captured == null ? "" : captured);
                ThievingAgent.setField(spawnClient, "fM", true);
            }
            if (headField.getInt(spawnClient) == before
                    && tailField.getInt(spawnClient) == next
                    && ring[tail] == 10) {
                tailField.setInt(spawnClient, tail);
            }
            throw e;
        }
        if (text.equals(ThievingAgent.getField2(spawnClient, "dk"))) {
            ThievingAgent.setField(spawnClient, "dk", captured == null ? "" : captured);
            ThievingAgent.setField(spawnClient, "fM", true);
            if (headField.getInt(spawnClient) == before
                    && tailField.getInt(spawnClient) == next
                    && ring[tail] == 10) {
                tailField.setInt(spawnClient, tail);
            }
            return false;
        }
        return true;
    }

    private NativeChatSubmitter() {}
}
