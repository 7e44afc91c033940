/*
 * Holds the trainer's settings as an immutable value, provides a Swing form to edit them, and
 * loads and saves them as a properties file. Settings built from the form, from the file or from
 * defaults all go through one constructor, which validates the text and clamps the numbers. load
 * falls back to the full defaults when the file is missing or any value is rejected. save writes a
 * temporary file in the same folder and then moves it over the settings file.
 */
package solritec.core;

import java.awt.GridLayout;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

final class TrainerConfig {
    /**
     * With NONE, boost potions are skipped; SUPER adds "super " before each dose name.
     */
    enum BoostLevel { NONE, REGULAR, SUPER }
    /**
     * With NONE, CombatTrainer skips prayer restoring and protection entirely.
     */
    enum PrayerLevel { NONE, MELEE, MAGIC, RANGED }

    /**
     * An immutable value: the constructor throws IllegalArgumentException for bad text or missing
     * names, and it clamps the numbers instead of rejecting them.
     */
    static final class TrainerSettings {
        final String teleportCategory;
        final String teleportDestination;
        final String npcName;
        final String foodName;
        final String extraLoot;
        final int searchRadius;
        final int eatThreshold;
        final boolean lootCoins;
        final boolean lootBones;
        final boolean buryBones;
        final boolean travelEnabled;
        final BoostLevel boost;
        final PrayerLevel prayer;

        TrainerSettings(String teleportCategory, String teleportDestination, String npcName,
                        String foodName, String extraLoot, int searchRadius, int eatThreshold,
                        boolean lootCoins, boolean lootBones, boolean buryBones,
                        boolean travelEnabled, BoostLevel boost, PrayerLevel prayer) {
            // Each text field is trimmed, and null becomes empty. Names are capped at 80
            // characters and extra loot at 4000.
            this.teleportCategory = validateText(teleportCategory, 80);
            this.teleportDestination = validateText(teleportDestination, 80);
            this.npcName = validateText(npcName, 80);
            this.foodName = validateText(foodName, 80);
            this.extraLoot = validateText(extraLoot, 4_000);
            if (this.npcName.isEmpty()) {
                throw new IllegalArgumentException("Enter the exact NPC name.");
            }
            // Teleport names are required only when travel is enabled.
            if (travelEnabled && (this.teleportCategory.isEmpty()
                    || this.teleportDestination.isEmpty())) {
                throw new IllegalArgumentException("Enter a teleport category and destination.");
            }
            // Out-of-range values are clamped: a radius of 20 becomes 15 and 0 becomes 2, and a
            // threshold of 10 becomes 20.
            this.searchRadius = Math.max(2, Math.min(15, searchRadius));
            this.eatThreshold = Math.max(20, Math.min(90, eatThreshold));
            this.lootCoins = lootCoins;
            this.lootBones = lootBones;
            this.buryBones = buryBones;
            this.travelEnabled = travelEnabled;
            // A null boost or prayer throws NullPointerException instead of
            // IllegalArgumentException.
            this.boost = Objects.requireNonNull(boost);
            this.prayer = Objects.requireNonNull(prayer);
        }

        /**
         * Splits extra loot on commas and newlines, then trims and lowercases each entry and drops
         * blanks. For example "Shark, Big bones" gives "shark" and "big bones", plus "coins" and
         * "bones" when those boxes are on. The set is rebuilt on every call.
         */
        Set<String> lootNames() {
            Set<String> names = new HashSet<>();
            for (String item : extraLoot.split("[,\\n]")) {
                if (!item.trim().isEmpty()) names.add(item.trim().toLowerCase(Locale.ROOT));
            }
            if (lootCoins) names.add("coins");
            if (lootBones) names.add("bones");
            return names;
        }

        /**
         * Uses the same values that load uses for each missing key.
         */
        static TrainerSettings defaults() {
            return new TrainerSettings("Monsters", "Rock Crabs", "Rock crab", "Shark", "",
                    10, 65, true, true, true, true, BoostLevel.NONE,
                    PrayerLevel.NONE);
        }
    }

    static final class SettingsPanel extends JPanel {
        final JTextField teleportCategoryField;
        final JTextField teleportDestinationField;
        final JTextField npcNameField;
        final JTextField foodField;
        final JTextField extraLootField;
        final JSpinner searchRadiusSpinner;
        final JSpinner eatThresholdSpinner;
        final JCheckBox lootCoinsBox;
        final JCheckBox lootBonesBox;
        final JCheckBox buryBonesBox;
        final JCheckBox travelBox;
        final JComboBox<BoostLevel> boostBox;
        final JComboBox<PrayerLevel> prayerBox;

        SettingsPanel(TrainerSettings settings) {
            // A two-column grid in which every row is a label next to its control.
            super(new GridLayout(0, 2, 8, 8));
            teleportCategoryField = addField("Teleport category", settings.teleportCategory);
            teleportDestinationField = addField("Teleport destination", settings.teleportDestination);
            npcNameField = addField("Exact NPC name", settings.npcName);
            foodField = addField("Food name (blank = none)", settings.foodName);
            extraLootField = addField("Extra loot (comma separated exact names)", settings.extraLoot);
            // The spinner bounds match the constructor's clamp ranges, so the form cannot offer
            // values that would be silently changed.
            searchRadiusSpinner = new JSpinner(new SpinnerNumberModel(
                    settings.searchRadius, 2, 15, 1));
            eatThresholdSpinner = new JSpinner(new SpinnerNumberModel(
                    settings.eatThreshold, 20, 90, 1));
            add(new JLabel("Search radius")); add(searchRadiusSpinner);
            add(new JLabel("Eat below HP %")); add(eatThresholdSpinner);
            boostBox = new JComboBox<>(BoostLevel.values());
            boostBox.setSelectedItem(settings.boost);
            prayerBox = new JComboBox<>(PrayerLevel.values());
            prayerBox.setSelectedItem(settings.prayer);
            add(new JLabel("Combat potions")); add(boostBox);
            add(new JLabel("Protection prayer")); add(prayerBox);
            lootCoinsBox = new JCheckBox("Loot coins", settings.lootCoins);
            lootBonesBox = new JCheckBox("Loot bones", settings.lootBones);
            buryBonesBox = new JCheckBox("Bury bones at full inventory", settings.buryBones);
            travelBox = new JCheckBox("Travel / return after death via fairy tree",
                    settings.travelEnabled);
            add(lootCoinsBox); add(lootBonesBox); add(buryBonesBox); add(travelBox);
            JLabel warning = new JLabel("Admin preview: equipped gear; manual banking.");
            warning.setToolTipText("Stops at full inventory or depleted food/prayer supplies. Prayer potions and super restores are recognised automatically.");
            // An empty label fills the second column so the grid stays in pairs.
            add(warning); add(new JLabel(""));
        }

        JTextField addField(String label, String value) {
            add(new JLabel(label));
            JTextField field = new JTextField(value, 22);
            add(field);
            return field;
        }

        /**
         * Goes through the validating constructor, so invalid text throws IllegalArgumentException
         * for the caller to report.
         */
        TrainerSettings toSettings() {
            return new TrainerSettings(teleportCategoryField.getText(),
                    teleportDestinationField.getText(), npcNameField.getText(),
                    foodField.getText(), extraLootField.getText(),
                    ((Number) searchRadiusSpinner.getValue()).intValue(),
                    ((Number) eatThresholdSpinner.getValue()).intValue(),
                    lootCoinsBox.isSelected(), lootBonesBox.isSelected(), buryBonesBox.isSelected(),
                    travelBox.isSelected(), (BoostLevel) boostBox.getSelectedItem(),
                    (PrayerLevel) prayerBox.getSelectedItem());
        }
    }

    private TrainerConfig() {}

    /**
     * After trimming, rejects text longer than the limit or containing any control character other
     * than newline; tabs and carriage returns are rejected too.
     */
    static String validateText(String value, int maximumLength) {
        String text = value == null ? "" : value.trim();
        if (text.length() > maximumLength
                || text.chars().anyMatch(character -> character < 32 && character != '\n')) {
            throw new IllegalArgumentException("Invalid configuration text.");
        }
        return text;
    }

    static java.nio.file.Path settingsPath() {
        return ThievingAgent.scriptDirectory()
                .resolve("profile-settings/impact-combat.properties");
    }

    /**
     * A missing key takes its default. If the file is missing or unreadable, or the constructor or
     * an enum lookup rejects a value, the whole defaults are returned, so one bad value discards
     * every saved one.
     */
    static TrainerSettings load() {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(
                settingsPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
            return new TrainerSettings(
                    properties.getProperty("category", "Monsters"),
                    properties.getProperty("destination", "Rock Crabs"),
                    properties.getProperty("npc", "Rock crab"),
                    properties.getProperty("food", "Shark"),
                    properties.getProperty("loot", ""),
                    BarrowsSettingsStore.getIntProperty(properties, "radius", 10),
                    BarrowsSettingsStore.getIntProperty(properties, "eat", 65),
                    Boolean.parseBoolean(properties.getProperty("coins", "true")),
                    Boolean.parseBoolean(properties.getProperty("bones", "true")),
                    Boolean.parseBoolean(properties.getProperty("bury", "true")),
                    Boolean.parseBoolean(properties.getProperty("travel", "true")),
                    BoostLevel.valueOf(properties.getProperty("boost", "NONE")),
                    PrayerLevel.valueOf(properties.getProperty("prayer", "NONE")));
        } catch (IOException | IllegalArgumentException ignored) {
            return TrainerSettings.defaults();
        }
    }

    static void save(TrainerSettings settings) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("category", settings.teleportCategory);
        properties.setProperty("destination", settings.teleportDestination);
        properties.setProperty("npc", settings.npcName);
        properties.setProperty("food", settings.foodName);
        properties.setProperty("loot", settings.extraLoot);
        properties.setProperty("radius", String.valueOf(settings.searchRadius));
        properties.setProperty("eat", String.valueOf(settings.eatThreshold));
        properties.setProperty("coins", String.valueOf(settings.lootCoins));
        properties.setProperty("bones", String.valueOf(settings.lootBones));
        properties.setProperty("bury", String.valueOf(settings.buryBones));
        properties.setProperty("travel", String.valueOf(settings.travelEnabled));
        properties.setProperty("boost", settings.boost.name());
        properties.setProperty("prayer", settings.prayer.name());
        // The settings folder is created first because createTempFile needs its folder to exist.
        Files.createDirectories(settingsPath().getParent());
        // Write to a temporary file first, then move it over the settings file.
        Path temporary = Files.createTempFile(settingsPath().getParent(),
                "impact-combat-", ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
                properties.store(writer, "Private Impact combat trainer");
            }
            // REPLACE_EXISTING lets the move overwrite the previous file. After a successful move
            // the temporary file is gone, so the finally block deletes it only when writing or
            // moving failed.
            Files.move(temporary, settingsPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
