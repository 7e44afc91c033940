package solritec.core;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

final class PresetStore {
    static final Map<String, Properties> presetCache = new HashMap<>();
    private PresetStore() {}

    static synchronized Properties loadProperties(String accountKey) {
        return presetCache.computeIfAbsent(accountKey, key -> {
            Properties loaded = new Properties();
            try (Reader reader = Files.newBufferedReader(configPath(key).resolveSibling(configPath(key).getFileName() + ".presets"), StandardCharsets.UTF_8)) {
                loaded.load(reader);
            } catch (IOException ignored) {}
            return loaded;
        });
    }

    // Preset entries are stored as "preset.<base64 name>.<setting>".
    static String presetKey(String name) {
        return "preset." + Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    static synchronized String selectedPresetName(String accountKey) { return loadProperties(accountKey).getProperty("selected", "Default"); }

    static synchronized List<String> listPresets(String accountKey) {
        TreeSet<String> names = new TreeSet<>(); names.add("Default");
        Properties data = loadProperties(accountKey);
        for (String key : data.stringPropertyNames()) if (key.startsWith("preset.") && key.endsWith(".label")) names.add(data.getProperty(key));
        return new ArrayList<>(names);
    }

    static synchronized void savePreset(PkConfig.PresetSettings current, String name) {
        String clean = name.trim(); if (clean.isEmpty() || clean.length() > 40 || clean.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Use a preset name of 1 to 40 characters.");
        Properties data = loadProperties(current.accountKey);
        Properties settings = new Properties(); PkConfig.toProperties(current, settings);
        String prefix = presetKey(clean); for (String key : settings.stringPropertyNames()) data.setProperty(prefix + key, settings.getProperty(key));
        data.setProperty(prefix + "label", clean); data.setProperty("selected", clean); saveProperties(current.accountKey, data); saveSettings(current);
    }

    static synchronized PkConfig.PresetSettings loadPreset(String accountKey, String name) {
        if (!listPresets(accountKey).contains(name)) throw new IllegalArgumentException("Preset no longer exists.");
        Properties data = loadProperties(accountKey), settings = new Properties(); String prefix = presetKey(name);
        for (String key : data.stringPropertyNames()) if (key.startsWith(prefix) && !key.equals(prefix + "label")) settings.setProperty(key.substring(prefix.length()), data.getProperty(key));
        PkConfig.PresetSettings loaded = settings.isEmpty() ? loadSettings(accountKey) : PkConfig.fromProperties(accountKey, settings);
        data.setProperty("selected", name); saveProperties(accountKey, data); saveSettings(loaded); return loaded;
    }

    static void saveProperties(String accountKey, Properties data) {
        Properties snapshot = new Properties(); snapshot.putAll(data);
        writeFileAsync(configPath(accountKey).resolveSibling(configPath(accountKey).getFileName() + ".presets"), snapshot);
    }

    static Path configPath(String accountKey) {
        return SettingsStore.configPath().resolveSibling("roat-pk-" + Base64.getUrlEncoder().withoutPadding().encodeToString(accountKey.getBytes(StandardCharsets.UTF_8)) + ".properties");
    }

    static PkConfig.PresetSettings loadSettings(String accountKey) {
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(configPath(accountKey), StandardCharsets.UTF_8)) {
            data.load(reader); return PkConfig.fromProperties(accountKey, data);
        } catch (Exception ignored) { return new PkConfig.PresetSettings(accountKey); }
    }

    static PkConfig.PresetSettings loadCurrentSettings(String accountKey) {
        String name = selectedPresetName(accountKey);
        return loadProperties(accountKey).containsKey(presetKey(name) + "label") ? loadPreset(accountKey, name) : loadSettings(accountKey);
    }

    static void resaveSelectedPreset(PkConfig.PresetSettings settings) { savePreset(settings, selectedPresetName(settings.accountKey)); }

    static void saveSettings(PkConfig.PresetSettings settings) {
        Properties data = new Properties(); PkConfig.toProperties(settings, data);
        writeFileAsync(configPath(settings.accountKey), data);
    }

    // Writes to a temp file first, then moves it over the target.
    static void writeFileAsync(Path path, Properties data) {
        Competitors.executor.submit(() -> {
            try {
                Files.createDirectories(path.getParent());
                Path temp = Files.createTempFile(path.getParent(), "roat-pk-", ".tmp");
                try {
                    try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                        data.store(writer, "Roat VIP PK equipment and preferences; no passwords");
                    }
                    Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
                } finally { Files.deleteIfExists(temp); }
            } catch (IOException e) {
                ThievingAgent.log("Could not save Roat PK configuration: " + e.getClass().getSimpleName());
            }
        });
    }
}
