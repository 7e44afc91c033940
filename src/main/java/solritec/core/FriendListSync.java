package solritec.core;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JLabel;

final class FriendListSync {
    /** Normalized names of the saved profiles to keep on the friend list. */
    private static volatile Set<String> FRIEND_NAMES = Collections.emptySet();
    private static volatile String status = "Saved accounts: waiting for profiles / login";
    private static long nextUpdate;
    private static JLabel statusLabel;

    static String normalizeName(String value) {
        return DailyLogic.clean(value == null ? "" : value).replace('_', ' ').trim().toLowerCase(Locale.ROOT);
    }

    static void setFriendNames(Collection<String> names) {
        Set<String> normalized = new LinkedHashSet<>();
        for (String name : names) {
            String safe = normalizeName(name);
            // Empty results are dropped and duplicates kept once in first-seen order; a null
            // collection throws.
            if (!safe.isEmpty()) normalized.add(safe);
        }
        FRIEND_NAMES = Collections.unmodifiableSet(normalized);
        // Zero lets the next updateStatus run at once with the new names.
        nextUpdate = 0L;
    }

    /** Normalized saved-profile names currently stored. */
    static Set<String> getFriendNames() { return FRIEND_NAMES; }

    static boolean isFriend(String rawName) { return FRIEND_NAMES.contains(normalizeName(rawName)); }

    static JLabel createStatusLabel() {
        statusLabel = ControlPanel.createMutedLabel(status);
        return statusLabel;
    }

    static void refresh() {
        if (statusLabel != null) statusLabel.setText(status);
    }

    interface FriendAccessor {
        String self() throws Exception; long encode(String name) throws Exception; String decode(long name) throws Exception;
        boolean has(long name) throws Exception; boolean ignored(long name) throws Exception; boolean full() throws Exception;
        void unignore(long name) throws Exception; void add(long name) throws Exception;
    }

    /** Counts names already on the friend list and adds at most one missing name per call. */
    static int syncFriends(Collection<String> names, FriendAccessor accessor) throws Exception {
        int confirmed = 0; String self = normalizeName(accessor.self());
        for (String raw : names) {
            String name = normalizeName(raw);
            // Own name is skipped, as is anything but 1 to 12 lowercase letters, digits or spaces.
            if (name.equals(self) || name.isEmpty() || !name.matches("[a-z0-9 ]{1,12}")) continue;
            // Skip names that encode to zero or do not decode back to the same normalized name.
            long encoded = accessor.encode(name); if (encoded == 0L || !normalizeName(accessor.decode(encoded)).equals(name)) continue;
            // Only the first missing name is handled per call: a full list ends it, otherwise the
            // name is unignored, added and rechecked, and names after it wait for later calls.
            if (accessor.has(encoded)) confirmed++;
            else if (accessor.full()) return confirmed;
            else { if (accessor.ignored(encoded)) accessor.unignore(encoded); accessor.add(encoded); if (accessor.has(encoded)) confirmed++; return confirmed; }
        }
        return confirmed;
    }

    static void updateStatus() {
        // Runs at most every 750 ms, and not at all with no saved names, in read-only mode, while
        // paused or during an escape.
        if (ThievingAgent.nowMillis() < nextUpdate || FRIEND_NAMES.isEmpty() || Boolean.getBoolean("solritec.readOnly") || ScriptControl.paused || SharedSafety.isEscapeActive()) return;
        nextUpdate = ThievingAgent.nowMillis() + 750L;
        try {
            if (ThievingAgent.client == null || ThievingAgent.toInt(ThievingAgent.getFieldValue(ThievingAgent.client, "kD")) != 2) return;
            LocalPlayer.Entity player = LocalPlayer.snapshot(); if (!player.isLoaded()) return;
            if (Planner.isInBarrows(player.tile.x, player.tile.y, player.plane) && SharedSafety.isDanger()) return;
            FriendAccessor accessor = createAccessor(ThievingAgent.client, ThievingAgent.clientLoader);
            int confirmed = syncFriends(FRIEND_NAMES, accessor);
            // The player's own saved name is never added, so it is left out of the total.
            int available = FRIEND_NAMES.size() - (isFriend(accessor.self()) ? 1 : 0);
            status = "Saved accounts: " + confirmed + "/" + available + " friends confirmed" + (accessor.full() ? " / friend list full" : "");
        } catch (Exception unsupported) {
            status = "Saved accounts: waiting for the native friend list";
            nextUpdate = ThievingAgent.nowMillis() + 5000L;
        }
    }

    static FriendAccessor createAccessor(final Object client, ClassLoader loader) throws Exception {
        // Passing false loads the class without running its static initializers.
        final Class<?> classes = Class.forName("rs.O", false, loader);
        return new FriendAccessor() {
            public String self() throws Exception {
                return String.valueOf(ThievingAgent.getField2(ThievingAgent.invokeGetter(client, "aJ"), "aZ"));
            }
            public long encode(String name) throws Exception {
                return ((Number) classes.getMethod("a", String.class).invoke(null, name)).longValue();
            }
            public String decode(long name) throws Exception {
                return String.valueOf((Object) classes.getMethod("a", long.class).invoke(null, name));
            }
            public boolean has(long name) throws Exception { return containsLong((long[]) ThievingAgent.getFieldValue(client, "li"), ThievingAgent.toInt(ThievingAgent.getFieldValue(client, "kC")), name); }
            public boolean ignored(long name) throws Exception { return containsLong((long[]) ThievingAgent.getFieldValue(client, "kR"), ThievingAgent.toInt(ThievingAgent.getFieldValue(client, "jF")), name); }
            public boolean full() throws Exception { return ThievingAgent.toInt(ThievingAgent.getFieldValue(client, "kC")) >= 350; }
            public void unignore(long name) throws Exception {
                // This method may be non-public, so it is looked up as declared and opened; add
                // below uses public lookup only.
                Method unignore = client.getClass().getDeclaredMethod("i", long.class); unignore.setAccessible(true); unignore.invoke(client, name);
            }
            public void add(long name) throws Exception { client.getClass().getMethod("a", long.class).invoke(client, name); }
        };
    }

    private static boolean containsLong(long[] values, int count, long wanted) {
        // Only the first count entries are live; a count outside 0..length yields false instead of
        // an index error.
        if (values == null || count < 0 || count > values.length) return false;
        for (int index = 0; index < count; index++) if (values[index] == wanted) return true;
        return false;
    }

    private FriendListSync() {}
}
