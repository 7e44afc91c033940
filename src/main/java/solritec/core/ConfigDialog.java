package solritec.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableModel;

import solritec.core.BattleScapeActivities.Goal;
import solritec.core.BattleScapeActivities.Settings;
import solritec.core.BattleScapeActivities.Task;
import solritec.core.ProductionCycle.FishingRecipe;
import solritec.core.ProductionCycle.SmeltingBar;

final class ConfigDialog {
/**
 * Builds a modal dialog for the settings of the current task. It returns an edited copy on OK, or
 * null on Cancel or close.
 */
static Settings showConfigDialog(Component owner, Settings current) {
        // Edits go to a copy, so a cancelled dialog never changes the caller's settings.
        Settings draft = current.copy();
        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        JComboBox<String> trainingMode = new JComboBox<>(new String[]{"Train configured goals", "Repeat monster trips"});
        // Index 1 ("Repeat monster trips") is the only choice that maps to monsterFighter = true.
        trainingMode.setSelectedIndex(draft.monsterFighter ? 1 : 0);
        JTextField preset = new JTextField(draft.preset), food = new JTextField(draft.foodName);
        JComboBox<String> boosts = new JComboBox<>(new String[]{"Super set", "Regular set", "No potions"});
        JComboBox<String> prayer = new JComboBox<>(new String[]{"Super restore", "Prayer potion"});
        // A stored value missing from these lists leaves the combo on its first entry.
        boosts.setSelectedItem(draft.boostSet);
        prayer.setSelectedItem(draft.prayerRestore);
        JCheckBox repeat = new JCheckBox("Repeat completed rounds / batches", draft.repeat);
        JCheckBox autoPray = new JCheckBox("Automatic protection and offensive prayers", draft.autoPray);
        JCheckBox autoSwitch = new JCheckBox("Switch equipment for the selected combat style", draft.autoSwitch);
        JCheckBox specials = new JCheckBox("Use supported special attacks", draft.specials);
        JCheckBox bag = new JCheckBox("Open an owned looting bag", draft.useBag);
        // SpinnerNumberModel throws if the starting value is outside min..max, and stored values
        // may be wider (eat 1–99, spec 0–100, batch up to 1,000,000), so they start clamped.
        JSpinner eat = new JSpinner(new SpinnerNumberModel(Math.max(25, Math.min(90, draft.eatPercent)), 25, 90, 5));
        JSpinner spec = new JSpinner(new SpinnerNumberModel(Math.max(10, Math.min(100, draft.specPercent)), 10, 100, 5));
        JSpinner batch = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.min(100000, draft.fishBatch)), 1, 100000, 100));
        JTextField monster = new JTextField(draft.monster), destination = new JTextField(draft.destination), category = new JTextField(draft.category), extraLoot = new JTextField(draft.extraLoot),
                specialWeapon = new JTextField(draft.preferredSpecial);
        JComboBox<String> style = new JComboBox<>(new String[]{"Automatic", "Melee", "Ranged", "Magic"});
        style.setSelectedItem(draft.preferredStyle);
        JComboBox<SmeltingBar> bar = new JComboBox<>(SmeltingBar.values());
        // Matches by barName. If no bar matches, the first bar stays selected.
        for (SmeltingBar b : SmeltingBar.values()) {
            if (b.barName.equals(draft.bar)) bar.setSelectedItem(b);
        }
        JComboBox<FishingRecipe> fish = new JComboBox<>(FishingRecipe.values());
        for (FishingRecipe item : FishingRecipe.values()) {
            if (item.fishName.equals(draft.fish)) fish.setSelectedItem(item);
        }
        JCheckBox keys = new JCheckBox("Crystal key parts", draft.lootKeys),
                pouches = new JCheckBox("Coin pouches T1–T5", draft.lootPouches), heads = new JCheckBox("Ensouled heads", draft.lootHeads), seeds = new JCheckBox("Herb seeds", draft.lootSeeds),
                all = new JCheckBox("All ground loot", draft.lootAll);
        // Editable table of training goals (skill and target level).
        DefaultTableModel model = new DefaultTableModel(new Object[]{"Skill", "Target level"}, 0);
        for (Goal goal : draft.progression) {
            model.addRow(new Object[]{goal.skill, goal.level});
        }
        JTable goalTable = new JTable(model);
        // Only the skill column gets a fixed list. Levels are typed freely, so they are parsed and
        // range-checked on OK.
        goalTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new JComboBox<>(new String[]{"STRENGTH", "ATTACK", "DEFENCE", "RANGED", "MAGIC"})));
        JScrollPane goalScroll = new JScrollPane(goalTable);
        goalScroll.setPreferredSize(new Dimension(380, 120));
        // Only controls for this task are shown. Hidden controls still hold their draft values, so
        // saving them back below leaves those settings unchanged.
        switch (draft.task) {
            case TRAINING -> {
                addLabeledRow(root, "Mode", trainingMode);
                addLabeledRow(root, "Saved loadout name (required for repeat trips)", preset);
                addLabeledRow(root, "Food name", food);
                addLabeledRow(root, "Boost potions", boosts);
                addLabeledRow(root, "Prayer restore", prayer);
                addLabeledRow(root, "Monster name", monster);
                addLabeledRow(root, "Teleport category", category);
                addLabeledRow(root, "Teleport destination", destination);
                root.add(autoPray);
                root.add(autoSwitch);
                root.add(specials);
                addLabeledRow(root, "Eat below HP %", eat);
                root.add(new JLabel("Train in this order (stop when all goals are met):"));
                root.add(goalScroll);
                JPanel actions = new JPanel();
                JButton add = new JButton("Add goal"), remove = new JButton("Remove goal");
                add.addActionListener(ignored -> model.addRow(new Object[]{"STRENGTH", 70}));
                remove.addActionListener(ignored -> {
                    if (goalTable.getSelectedRow() >= 0) {
                        model.removeRow(goalTable.getSelectedRow());
                    }
                });
                actions.add(add);
                actions.add(remove);
                root.add(actions);
                root.add(keys);
                root.add(pouches);
                root.add(heads);
                root.add(seeds);
                root.add(all);
                root.add(bag);
                addLabeledRow(root, "Extra loot names (comma separated)", extraLoot);
            }
            case FISHING -> {
                addLabeledRow(root, "Fish", fish);
                addLabeledRow(root, "Fish per batch before cooking", batch);
                root.add(repeat);
                root.add(new JLabel("Fishing and cooking at Home. Bring the required tools / bait."));
            }
            case SMITHING -> {
                addLabeledRow(root, "Bar", bar);
                root.add(new JLabel("Uses bank ores; stops when the selected recipe runs out."));
            }
            case BARROWS -> {
                root.add(repeat);
                root.add(autoPray);
                root.add(autoSwitch);
                root.add(specials);
                addLabeledRow(root, "Eat below HP %", eat);
                root.add(new JLabel("Bring combat gear, food, prayer supplies and a spade."));
            }
            case TOURNAMENT -> {
                root.add(repeat);
                root.add(autoPray);
                root.add(autoSwitch);
                root.add(specials);
                addLabeledRow(root, "Preferred style", style);
                addLabeledRow(root, "Preferred special weapon", specialWeapon);
                addLabeledRow(root, "Eat below HP %", eat);
                addLabeledRow(root, "Spec below opponent HP %", spec);
            }
            default -> {
            }
        }
        // Reshows the same panel after a validation error, so the user's entries survive. Only
        // Cancel or close ends the loop with null.
        while (JOptionPane.showConfirmDialog(owner, root, "Configure " + draft.task.label, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            try {
                // Commits a cell that is still being edited; otherwise the typed value never
                // reaches the model and is lost.
                if (goalTable.isEditing()) goalTable.getCellEditor().stopCellEditing();
                List<Goal> parsed = new ArrayList<>();
                for (int row = 0; row < model.getRowCount(); row++) {
                    String skill = Objects.toString(model.getValueAt(row, 0), "").trim().toUpperCase(Locale.ROOT);
                    // A blank or non-numeric level throws NumberFormatException. The catch below
                    // reports it like any other validation error.
                    int level = Integer.parseInt(Objects.toString(model.getValueAt(row, 1), ""));
                    if (!Arrays.asList("ATTACK", "STRENGTH", "DEFENCE", "RANGED", "MAGIC").contains(skill) || level < 1 || level > 99)
                        throw new IllegalArgumentException("Goals need a combat skill and a level from 1 to 99.");
                    parsed.add(new Goal(skill, level));
                }
                // Training always needs a monster. Goal mode (index 0) also needs at least one
                // goal, and repeat-trip mode (index 1) needs a loadout name.
                if (draft.task == Task.TRAINING && ((trainingMode.getSelectedIndex() == 0 && parsed.isEmpty()) || monster.getText().trim().isEmpty() || (trainingMode.getSelectedIndex() == 1 && preset.getText().trim().isEmpty())))
                    throw new IllegalArgumentException("Enter a monster, plus training goals or the saved loadout name for repeat trips.");
                // Reached only after every check passes, so a rejected attempt leaves the draft
                // untouched.
                draft.progression = parsed;
                draft.monsterFighter = trainingMode.getSelectedIndex() == 1;
                draft.preset = preset.getText().trim();
                draft.foodName = food.getText().trim();
                draft.boostSet = Objects.toString(boosts.getSelectedItem());
                draft.prayerRestore = Objects.toString(prayer.getSelectedItem());
                draft.repeat = repeat.isSelected();
                draft.autoPray = autoPray.isSelected();
                draft.autoSwitch = autoSwitch.isSelected();
                draft.specials = specials.isSelected();
                draft.useBag = bag.isSelected();
                draft.lootKeys = keys.isSelected();
                draft.lootPouches = pouches.isSelected();
                draft.lootHeads = heads.isSelected();
                draft.lootSeeds = seeds.isSelected();
                draft.lootAll = all.isSelected();
                draft.eatPercent = (Integer) eat.getValue();
                draft.specPercent = (Integer) spec.getValue();
                draft.fishBatch = (Integer) batch.getValue();
                draft.monster = monster.getText().trim();
                draft.destination = destination.getText().trim();
                draft.category = category.getText().trim();
                draft.extraLoot = extraLoot.getText().trim();
                draft.preferredSpecial = specialWeapon.getText().trim();
                draft.preferredStyle = Objects.toString(style.getSelectedItem());
                draft.bar = bar.getSelectedItem().toString();
                draft.fish = fish.getSelectedItem().toString();
                return draft;
            } catch (RuntimeException error) {
                JOptionPane.showMessageDialog(owner, error.getMessage(), "Check configuration", JOptionPane.ERROR_MESSAGE);
            }
        }
        return null;
    }

    /**
     * One-line summary of the settings for display. BARROWS and any other task fall to the default
     * text.
     */
    static String describeSettings(Settings settings) {
        return switch (settings.task) {
            case TRAINING -> {
                StringBuilder progression = new StringBuilder(settings.monster + " | Goals: ");
                for (Goal goal : settings.progression)
                    progression.append(goal.skill).append(' ').append(goal.level).append(" → ");
                // Drops the trailing arrow, e.g. "Goblin | Goals: STRENGTH 70 → ATTACK 60". With
                // no goals the text ends after "Goals: ".
                yield progression.toString().replaceFirst(" → $", "");
            }
            case FISHING -> settings.fish + " | Batch: " + settings.fishBatch + " | Fish → bank → cook → bank";
            case SMITHING -> "Selected recipe: " + settings.bar;
            case TOURNAMENT -> "Style: " + settings.preferredStyle + " | Eat below " + settings.eatPercent + "% | Special: " + settings.preferredSpecial;
            default -> "Six brothers → tunnel → reward chest → Home bank";
        };
    }

    private static void addLabeledRow(JPanel panel, String label, JComponent component) {
        JPanel row = new JPanel(new BorderLayout(8, 2));
        row.add(new JLabel(label), BorderLayout.NORTH);
        row.add(component, BorderLayout.CENTER);
        // The fixed maximum height stops BoxLayout from stretching rows to fill spare vertical
        // space.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 55));
        panel.add(row);
    }

    private ConfigDialog() {
    }
}
