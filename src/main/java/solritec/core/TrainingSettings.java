package solritec.core;

import java.awt.GridLayout;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

final class TrainingSettings {
    static final class TrainingConfig {
        final int radius, eatPercent;
        final String food;
        final boolean lootCoins, lootBones, buryBones;

        TrainingConfig(int radius, String f, int eatPercent, boolean lootCoins,
                       boolean lootBones, boolean buryBones) {
            this.radius = Math.max(2, Math.min(15, radius));
            this.food = f == null ? "" : f.trim();
            if (this.food.length() > 80) {
                throw new IllegalArgumentException("Use the exact food name, up to 80 characters.");
            }
            this.eatPercent = Math.max(20, Math.min(85, eatPercent));
            this.lootCoins = lootCoins;
            this.lootBones = lootBones;
            this.buryBones = buryBones;
        }

        static TrainingConfig defaults() {
            return new TrainingConfig(10, "Shark", 65, true, true, true);
        }
    }

    static Path settingsPath() {
        return ThievingAgent.scriptDirectory().resolve("profile-settings/impact-training.properties");
    }

    /** Missing or unreadable settings fall back to defaults. */
    static TrainingConfig loadSettings() {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(settingsPath(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException ignored) { }
        return new TrainingConfig(BarrowsSettingsStore.getIntProperty(properties, "radius", 10),
                properties.getProperty("food", "Shark"),
                BarrowsSettingsStore.getIntProperty(properties, "eatPercent", 65),
                Boolean.parseBoolean(properties.getProperty("lootCoins", "true")),
                Boolean.parseBoolean(properties.getProperty("lootBones", "true")),
                Boolean.parseBoolean(properties.getProperty("buryBones", "true")));
    }

    static void save(TrainingConfig config) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("radius", Integer.toString(config.radius));
        properties.setProperty("food", config.food);
        properties.setProperty("eatPercent", Integer.toString(config.eatPercent));
        properties.setProperty("lootCoins", Boolean.toString(config.lootCoins));
        properties.setProperty("lootBones", Boolean.toString(config.lootBones));
        properties.setProperty("buryBones", Boolean.toString(config.buryBones));
        Path path = settingsPath();
        Files.createDirectories(path.getParent());
        Path temp = Files.createTempFile(path.getParent(), "impact-", ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                properties.store(writer, "Impact Rock crabs");
            }
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        } finally { Files.deleteIfExists(temp); }
    }

    /** Swing form for editing the training settings. */
    static final class TrainingConfigPanel extends JPanel {
        final JSpinner radiusSpinner;
        final JTextField foodField;
        final JSpinner eatPercentSpinner;
        final JCheckBox lootCoinsBox, lootBonesBox, buryBonesBox;

        TrainingConfigPanel(TrainingConfig config) {
            super(new GridLayout(0, 2, 8, 10));
            this.radiusSpinner = new JSpinner(new SpinnerNumberModel(
                    config.radius, 2, 15, 1));
            this.foodField = new JTextField(config.food, 18);
            this.eatPercentSpinner = new JSpinner(new SpinnerNumberModel(
                    config.eatPercent, 20, 85, 1));
            this.lootCoinsBox = new JCheckBox("Loot coins", config.lootCoins);
            this.lootBonesBox = new JCheckBox("Pick up bones", config.lootBones);
            this.buryBonesBox = new JCheckBox(
                    "Bury bones when inventory is full", config.buryBones);
            lootCoinsBox.setName("impact.lootCoins");
            lootBonesBox.setName("impact.lootBones");
            buryBonesBox.setName("impact.buryBones");
            foodField.setName("impact.food");
            add(new JLabel("Search radius (tiles)")); add(radiusSpinner);
            add(new JLabel("Food name (blank disables eating)")); add(foodField);
            add(new JLabel("Eat below HP %")); add(eatPercentSpinner);
            add(lootCoinsBox); add(lootBonesBox); add(buryBonesBox);
            add(new JLabel("Uses varied burial pauses."));
        }

        TrainingConfig readSettings() {
            return new TrainingConfig(((Number) radiusSpinner.getValue()).intValue(),
                    foodField.getText(),
                    ((Number) eatPercentSpinner.getValue()).intValue(),
                    lootCoinsBox.isSelected(), lootBonesBox.isSelected(),
                    buryBonesBox.isSelected());
        }
    }
}
