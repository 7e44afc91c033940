/*
 * Keeps a per-character record of the highest base levels seen for seven stats and returns those
 * merged levels. readObservedBaseLevels reads the character key and the current levels on the game
 * thread, loads the properties file, and lets mergeObservedLevels raise each level to the stored
 * maximum and write the result back into the Properties. The file is rewritten only when that
 * character's entry changed. The method is synchronized so that two callers cannot interleave the
 * load, merge and store steps on the same file.
 */
package solritec.core;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;

final class CharacterLevels {
    /**
     * Maps each position in the returned array to the stat index passed to SpawnActions.statValue,
     * so position i holds stat statOrder[i]; for example, position 1 reads stat 4.
     */
    private static final int[] statOrder = {0, 4, 2, 5, 1, 6, 3};

    /**
     * Returns an empty string unless the normalized name is 1 to 12 characters drawn from
     * lowercase letters, digits, space, underscore and hyphen; callers treat empty as no usable
     * key.
     */
    static String sanitizeCharacterKey(String raw) {
        String key = FriendListSync.normalizeName(raw);
        return key.matches("[a-z0-9 _-]{1,12}") ? key : "";
    }

    /**
     * Takes the element-wise maximum of the observed levels and the stored "levels.<key>" entry,
     * but only if that entry parses as seven values in 1..99. An entry of the wrong length, or
     * with any bad value, is ignored as a whole and never partly merged. Example: observed Attack
     * 70 and stored 75 gives 75. The merged array is always written back, so a malformed entry is
     * replaced by the current levels.
     */
    static int[] mergeObservedLevels(String characterKey, int[] currentBaseLevels,
                                     Properties properties) {
        if (currentBaseLevels == null || currentBaseLevels.length != 7)
            throw new IllegalArgumentException("Seven observed base combat levels required");
        for (int level : currentBaseLevels) if (level < 1 || level > 99)
            throw new IllegalArgumentException("Invalid observed base level");
        // Cloned so the caller's array is never changed and the unusable-key return below still
        // gives a fresh copy.
        int[] result = currentBaseLevels.clone();
        String key = sanitizeCharacterKey(characterKey);
        // With no usable key, nothing is read from or written to properties.
        if (key.isEmpty()) return result;

        // A missing entry splits into one empty field, so the length check skips it. The -1 limit
        // keeps trailing empty fields, so a row such as "1,2,3,4,5,6," stays seven fields long and
        // then fails parsing.
        String[] saved = properties.getProperty("levels." + key, "").split(",", -1);
        if (saved.length == 7) {
            int[] highest = new int[7];
            boolean valid = true;
            for (int i = 0; i < 7; i++) {
                try {
                    highest[i] = Integer.parseInt(saved[i]);
                    // &= makes one bad value stick even when later values are valid.
                    valid &= highest[i] >= 1 && highest[i] <= 99;
                } catch (NumberFormatException ex) {
                    valid = false;
                }
            }
            if (valid) {
                for (int i = 0; i < 7; i++) result[i] = Math.max(result[i], highest[i]);
            }
        }
        StringJoiner joined = new StringJoiner(",");
        for (int level : result) joined.add(String.valueOf(level));
        properties.setProperty("levels." + key, joined.toString());
        return result;
    }

    /// Reads the current base levels on the game thread and keeps the highest levels
    /// seen per character in a properties file.
    static synchronized int[] readObservedBaseLevels() throws Exception {
        int[] currentLevels = new int[7];
        // A one-element array lets the lambda hand the key back, because captured locals must be
        // effectively final.
        String[] observedKey = new String[]{""};
        GameThreadDispatcher.runOnGameThread(() -> {
            // This throws before any file is touched when gameState is not 30 or a PIN prompt is
            // pending.
            if (ThievingAgent.gameState != 30 || !AccountManager.getPinPrompt().isEmpty()) {
                throw new ThievingAgent.RunStopException("CoX base-level history requires an authenticated game character.");
            }
            Object username = ThievingAgent.invokeGetter(ThievingAgent.client, "aJ");
            if (username == null) throw new ThievingAgent.RunStopException("The CoX character identity is not loaded.");
            observedKey[0] = sanitizeCharacterKey(String.valueOf(ThievingAgent.getField2(username, "aZ")));
            if (observedKey[0].isEmpty())
                throw new ThievingAgent.RunStopException("The CoX character identity is unreadable; no preset stats were changed.");
            for (int i = 0; i < statOrder.length; i++) currentLevels[i] = SpawnActions.statValue(statOrder[i]);
        });

        Path directory = ThievingAgent.scriptDirectory().resolve("diagnostic-logs"),
                file = directory.resolve("cox-character-levels.properties");
        Files.createDirectories(directory);
        Properties properties = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        // The entry is taken before merging so that an unchanged record causes no write.
        String before = properties.getProperty("levels." + observedKey[0]);
        int[] result = mergeObservedLevels(observedKey[0], currentLevels, properties);
        if (!Objects.equals(before, properties.getProperty("levels." + observedKey[0]))) {
            // The store goes to a temp file in the same directory and is then moved over the
            // target, so a failed store leaves the old file intact. The finally block removes the
            // temp file when the move did not happen.
            Path temporary = Files.createTempFile(directory, "cox-levels-", ".tmp");
            try {
                try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                    properties.store(writer, "Previously observed native base levels per character; no login data.");
                }
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
        return result;
    }

    private CharacterLevels() {}
}
