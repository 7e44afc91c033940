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
import java.util.EnumMap;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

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

    // SPK PK Assist keeps one settings file per logged-in account, apart from the Roat presets.

    /** One SPK account's PK Assist options, captured gear sets and weapon classifications. */
    static final class PresetSettings {
        final String username;
        boolean autoProtect = true, autoGear = true, autoBoost = true, rememberSpell = true, specMenu = true;
        int spellId = -1, spellbook = -1, gmaulSpecs = 1;
        final Map<WeaponHelper.AttackStyle, Map<Integer, Integer>> gearSets = new EnumMap<>(WeaponHelper.AttackStyle.class);
        final Map<Integer, WeaponHelper.AttackStyle> weaponStyles = new HashMap<>();
        final Set<Integer> twoHandedWeapons = new HashSet<>();
        final Map<WeaponHelper.AttackStyle, String> prayerChoices = new EnumMap<>(WeaponHelper.AttackStyle.class);

        PresetSettings(String username) { this.username = username; }

        /** A weapon the user assigned keeps its style; any other is classified by its name. */
        WeaponHelper.AttackStyle styleFor(int weaponId, String name) {
            WeaponHelper.AttackStyle assigned = weaponStyles.get(weaponId);
            return assigned != null ? assigned : WeaponHelper.classifyStyle(name);
        }
    }

    private static final Map<String, PresetSettings> spkAccounts = new HashMap<>();
    private static PresetSettings spkCurrent;

    /** The settings of this account, read from its file the first time; save() writes this one. */
    static synchronized PresetSettings forAccount(String username) {
        spkCurrent = spkAccounts.computeIfAbsent(username, PresetStore::readAccount);
        return spkCurrent;
    }

    /** Drops the cached accounts so the next forAccount reads the files again. */
    static synchronized void reload() {
        spkAccounts.clear();
        spkCurrent = null;
    }

    static synchronized void save() {
        PresetSettings settings = spkCurrent;
        if (settings == null) return;
        Properties data = new Properties();
        data.setProperty("autoProtect", String.valueOf(settings.autoProtect));
        data.setProperty("autoGear", String.valueOf(settings.autoGear));
        data.setProperty("autoBoost", String.valueOf(settings.autoBoost));
        data.setProperty("rememberSpell", String.valueOf(settings.rememberSpell));
        data.setProperty("specMenu", String.valueOf(settings.specMenu));
        data.setProperty("spellId", String.valueOf(settings.spellId));
        data.setProperty("spellbook", String.valueOf(settings.spellbook));
        data.setProperty("gmaulSpecs", String.valueOf(settings.gmaulSpecs));
        settings.gearSets.forEach((style, gear) -> data.setProperty("gear." + style.name(), gear.entrySet().stream()
                .map(slot -> slot.getKey() + ":" + slot.getValue()).collect(Collectors.joining(","))));
        settings.weaponStyles.forEach((weapon, style) -> data.setProperty("style." + weapon, style.name()));
        data.setProperty("twoHanded", settings.twoHandedWeapons.stream().map(String::valueOf).collect(Collectors.joining(",")));
        settings.prayerChoices.forEach((style, choice) -> data.setProperty("prayer." + style.name(), choice));
        Path path = spkAccountPath(settings.username);
        try {
            Files.createDirectories(path.getParent());
            Path temp = Files.createTempFile(path.getParent(), "spk-pk-", ".tmp");
            try {
                try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                    data.store(writer, "SPK PK Assist gear sets and preferences; no passwords");
                }
                Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
            } finally { Files.deleteIfExists(temp); }
        } catch (IOException e) {
            ThievingAgent.log("Could not save PK Assist settings: " + e.getClass().getSimpleName());
        }
    }

    private static PresetSettings readAccount(String username) {
        PresetSettings settings = new PresetSettings(username);
        Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(spkAccountPath(username), StandardCharsets.UTF_8)) {
            data.load(reader);
        } catch (IOException missing) {
            return settings;
        }
        settings.autoProtect = Boolean.parseBoolean(data.getProperty("autoProtect", "true"));
        settings.autoGear = Boolean.parseBoolean(data.getProperty("autoGear", "true"));
        settings.autoBoost = Boolean.parseBoolean(data.getProperty("autoBoost", "true"));
        settings.rememberSpell = Boolean.parseBoolean(data.getProperty("rememberSpell", "true"));
        settings.specMenu = Boolean.parseBoolean(data.getProperty("specMenu", "true"));
        try {
            settings.spellId = Integer.parseInt(data.getProperty("spellId", "-1"));
            settings.spellbook = Integer.parseInt(data.getProperty("spellbook", "-1"));
            settings.gmaulSpecs = Math.max(1, Math.min(2, Integer.parseInt(data.getProperty("gmaulSpecs", "1"))));
            for (WeaponHelper.AttackStyle style : WeaponHelper.AttackStyle.values()) {
                String gear = data.getProperty("gear." + style.name(), "");
                if (!gear.isEmpty()) {
                    Map<Integer, Integer> slots = new HashMap<>();
                    for (String entry : gear.split(",")) {
                        String[] parts = entry.split(":");
                        slots.put(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
                    }
                    settings.gearSets.put(style, slots);
                }
                String choice = data.getProperty("prayer." + style.name());
                if (choice != null) settings.prayerChoices.put(style, choice);
            }
            for (String key : data.stringPropertyNames()) {
                if (key.startsWith("style."))
                    settings.weaponStyles.put(Integer.parseInt(key.substring(6)),
                            WeaponHelper.AttackStyle.valueOf(data.getProperty(key)));
            }
            for (String id : data.getProperty("twoHanded", "").split(","))
                if (!id.trim().isEmpty()) settings.twoHandedWeapons.add(Integer.parseInt(id.trim()));
        } catch (RuntimeException damaged) {
            ThievingAgent.log("PK Assist settings for this account are damaged; starting from defaults.");
            return new PresetSettings(username);
        }
        return settings;
    }

    private static Path spkAccountPath(String username) {
        return ThievingAgent.scriptDirectory().resolve("spk-pk-" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(username.getBytes(StandardCharsets.UTF_8)) + ".properties");
    }
}
