package solritec.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

final class VipPkPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    final JCheckBox enableVipBox = new JCheckBox("Enable VIP PK Assistant");
    final JCheckBox protectPrayerBox = new JCheckBox("Automatic protection prayers");
    final JCheckBox offensivePrayerBox = new JCheckBox("Automatic offensive prayers");
    final JCheckBox protectItemBox = new JCheckBox("Automatically use Protect Item");
    final JCheckBox switchGearBox = new JCheckBox("Switch saved gear with weapon");
    final JCheckBox rememberSpellBox = new JCheckBox("Remember and recast combat spell");
    final JCheckBox autoSpecBox = new JCheckBox("Automatic special attack");
    final JCheckBox universalTeleportBox = new JCheckBox("Save me: Universal teleport");
    final JComboBox<String> presetCombo = new JComboBox<>();
    final JButton loadPresetButton = ControlPanel.createButton("Load preset");
    final JButton savePresetButton = ControlPanel.createButton("Save preset");
    final JTextField presetNameField = new JTextField();
    String lastAccountKey = "", lastSelectedPreset = "";
    long nextRefreshTime;
    final JSpinner saveHpSpinner = new JSpinner(new SpinnerNumberModel(20, 1, 99, 1));
    final JLabel specEnergyLabel = ControlPanel.createMutedLabel("Special energy: --");
    final JButton specGmaulButton = ControlPanel.createButton("Spec + Gmaul");
    final JSpinner autoSpecHpSpinner = new JSpinner(new SpinnerNumberModel(40, 10, 90, 5));
    final JComboBox<TargetOption> specWeaponCombo = new JComboBox<>();
    final JTextArea statusArea = ControlPanel.createWrappedText("Waiting for RoatPKZ.", 2);
    final JButton useSpecButton = ControlPanel.createButton("Use special");
    final JButton forgetTargetButton = ControlPanel.createButton("Forget target");
    boolean updatingUi;

    VipPkPanel() {
        super(new BorderLayout(0, 10));
        setBackground(ControlPanel.backgroundColor);
        JPanel content = ControlPanel.createColumn();
        JLabel header = new JLabel("VIP PK Assistant", MembershipBadge.forTier("VIP"), SwingConstants.LEFT);
        header.setForeground(ControlPanel.accentColor);
        header.setAlignmentX(LEFT_ALIGNMENT);
        content.add(header);
        content.add(ControlPanel.createWrappedText(
                "For your manually selected opponent. Stop other scripts before enabling. Presets are saved separately for each character.", 3));
        content.add(statusArea);
        content.add(ControlPanel.createMutedLabel("Saved presets"));
        presetCombo.setAlignmentX(LEFT_ALIGNMENT);
        content.add(presetCombo);
        JPanel presetButtons = new JPanel(new GridLayout(1, 2, 5, 5));
        presetButtons.setOpaque(false);
        presetButtons.setAlignmentX(LEFT_ALIGNMENT);
        presetButtons.add(loadPresetButton);
        presetButtons.add(savePresetButton);
        content.add(presetButtons);
        content.add(ControlPanel.createMutedLabel("Preset name (for Save preset)"));
        presetNameField.setToolTipText("Name for Save preset; existing presets with that name are updated");
        presetNameField.setAlignmentX(LEFT_ALIGNMENT);
        content.add(presetNameField);
        ControlPanel.addSpacer(content);
        loadPresetButton.addActionListener(e -> {
            String selected = (String) presetCombo.getSelectedItem();
            if (selected != null) runOnGameThread(assistant -> assistant.loadPreset(selected, System.currentTimeMillis()));
        });
        savePresetButton.addActionListener(e -> {
            String name = presetNameField.getText().trim();
            if (name.isEmpty()) name = (String) presetCombo.getSelectedItem();
            final String presetName = name;
            runOnGameThread(assistant -> assistant.savePreset(presetName == null ? "Default" : presetName, System.currentTimeMillis()));
        });

        JCheckBox[] checkboxes = {enableVipBox, protectPrayerBox, offensivePrayerBox, protectItemBox, switchGearBox, rememberSpellBox, autoSpecBox, universalTeleportBox};
        for (JCheckBox box : checkboxes) {
            box.setOpaque(false);
            box.setForeground(ControlPanel.textColor);
            box.setAlignmentX(LEFT_ALIGNMENT);
            box.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
            content.add(box);
        }
        content.add(ControlPanel.createMutedLabel("Save me at HP (%)"));
        content.add(saveHpSpinner);
        content.add(ControlPanel.createWrappedText(
                "Carry Universal teleport tabs. Uses the tab's saved destination; teleblock and server teleport restrictions still apply.", 3));
        content.add(ControlPanel.createMutedLabel("Save currently equipped gear"));
        JPanel styleRow = new JPanel(new GridLayout(1, 3, 5, 5));
        styleRow.setOpaque(false);
        styleRow.setAlignmentX(LEFT_ALIGNMENT);
        for (final WeaponHelper.AttackStyle style : WeaponHelper.AttackStyle.values()) {
            JButton button = ControlPanel.createButton(style.name().substring(0, 1) + style.name().substring(1).toLowerCase(Locale.ROOT));
            button.addActionListener(e -> runOnGameThread(assistant -> assistant.saveGearSet(style, System.currentTimeMillis())));
            styleRow.add(button);
        }
        content.add(styleRow);
        content.add(ControlPanel.createMutedLabel("Special weapon (carried or equipped)"));
        content.add(specWeaponCombo);
        content.add(specEnergyLabel);
        content.add(ControlPanel.createMutedLabel("Auto special below target HP (%)"));
        content.add(autoSpecHpSpinner);
        JPanel specRow = new JPanel(new GridLayout(1, 2, 6, 6));
        specRow.setOpaque(false);
        specRow.add(useSpecButton);
        specRow.add(specGmaulButton);
        content.add(specRow);
        content.add(forgetTargetButton);
        add(ControlPanel.wrapInScrollPane(content));

        enableVipBox.addActionListener(e -> {
            if (updatingUi) return;
            if (enableVipBox.isSelected()) RoatIntegration.requestPkAssistant();
            else runOnGameThread(assistant -> assistant.disable("PK Assistant disabled by you."));
        });
        for (JCheckBox box : new JCheckBox[] {protectPrayerBox, offensivePrayerBox, protectItemBox, switchGearBox, rememberSpellBox, autoSpecBox, universalTeleportBox}) {
            box.addActionListener(e -> pushSettings());
        }
        saveHpSpinner.addChangeListener(e -> pushSettings());
        autoSpecHpSpinner.addChangeListener(e -> pushSettings());
        specWeaponCombo.addActionListener(e -> pushSettings());
        useSpecButton.addActionListener(e -> {
            TargetOption selected = (TargetOption) specWeaponCombo.getSelectedItem();
            if (selected != null) runOnGameThread(assistant -> assistant.startSpecial(selected.itemId));
        });
        specGmaulButton.addActionListener(e -> {
            TargetOption selected = (TargetOption) specWeaponCombo.getSelectedItem();
            if (selected != null) runOnGameThread(assistant -> assistant.queueGraniteCombo(selected.itemId, System.currentTimeMillis()));
        });
        forgetTargetButton.addActionListener(e -> runOnGameThread(PkAssistant::forgetTarget));
        for (Component child : content.getComponents()) {
            if (child instanceof JComponent) ((JComponent) child).setAlignmentX(LEFT_ALIGNMENT);
        }
        ControlPanel.styleComponents(this);
    }

    // Queued for the game thread; failures are reported to the assistant.
    void runOnGameThread(GameAction action) {
        RoatIntegration.pendingActions.add(() -> {
            PkAssistant assistant = RoatIntegration.pkAssistant;
            if (assistant == null) return;
            try {
                action.run(assistant);
            } catch (Exception exception) {
                assistant.setNote(ReflectUtil.rootCause(exception).getMessage(), System.currentTimeMillis());
            }
        });
    }

    void pushSettings() {
        if (updatingUi) return;
        boolean universal = universalTeleportBox.isSelected();
        boolean protectItem = protectItemBox.isSelected(), prayer = protectPrayerBox.isSelected();
        boolean offensive = offensivePrayerBox.isSelected(), switchGear = switchGearBox.isSelected(), autoSpec = autoSpecBox.isSelected();
        boolean rememberSpell = rememberSpellBox.isSelected();
        int hp = (Integer) saveHpSpinner.getValue(), specHp = (Integer) autoSpecHpSpinner.getValue();
        TargetOption weapon = (TargetOption) specWeaponCombo.getSelectedItem();
        int weaponId = weapon == null ? -1 : weapon.itemId;
        runOnGameThread(assistant -> {
            if (assistant.preset == null) return;
            PkConfig.PresetSettings s = assistant.preset;
            s.universalTeleport = universal;
            s.saveHp = hp;
            s.protectItem = protectItem;
            s.protectPrayers = prayer;
            s.offensivePrayers = offensive;
            s.switchGear = switchGear;
            s.rememberSpell = rememberSpell;
            s.autoSpec = autoSpec;
            s.specWeaponId = weaponId;
            s.autoSpecHp = specHp;
            PresetStore.resaveSelectedPreset(s);
        });
    }

    void refresh() {
        PkAssistant assistant = RoatIntegration.pkAssistant;
        boolean vip = MembershipGate.hasVip();
        boolean active = assistant != null && assistant.active;
        if (assistant != null && !RoatIntegration.running() && System.currentTimeMillis() >= nextRefreshTime) {
            nextRefreshTime = System.currentTimeMillis() + 1500L;
            runOnGameThread(current -> current.refreshCharacter(current.gateway.read(System.currentTimeMillis())));
        }
        updatingUi = true;
        try {
            enableVipBox.setEnabled(vip && RoatIntegration.gameBinding != null);
            enableVipBox.setSelected(active);
            PkConfig.PresetSettings settings = assistant == null ? null : assistant.preset;
            if (settings != null) {
                universalTeleportBox.setSelected(settings.universalTeleport);
                saveHpSpinner.setValue(settings.saveHp);
                protectPrayerBox.setSelected(settings.protectPrayers);
                protectItemBox.setSelected(settings.protectItem);
                offensivePrayerBox.setSelected(settings.offensivePrayers);
                switchGearBox.setSelected(settings.switchGear);
                rememberSpellBox.setSelected(settings.rememberSpell);
                autoSpecBox.setSelected(settings.autoSpec);
                autoSpecHpSpinner.setValue(settings.autoSpecHp);
                List<String> presets = PresetStore.listPresets(settings.accountKey);
                String selected = PresetStore.selectedPresetName(settings.accountKey);
                if (!lastAccountKey.equals(settings.accountKey) || presetCombo.getItemCount() != presets.size()) {
                    presetCombo.removeAllItems(); for (String name : presets) presetCombo.addItem(name);
                    lastAccountKey = settings.accountKey; lastSelectedPreset = "";
                }
                if (!lastSelectedPreset.equals(selected)) { presetCombo.setSelectedItem(selected); lastSelectedPreset = selected; }
                loadPresetButton.setEnabled(!active); savePresetButton.setEnabled(true);
            }
            List<RaidBot.InventoryItem> items = new ArrayList<>();
            if (RoatIntegration.gameBinding != null && RoatIntegration.gameBinding.snapshot != null) {
                items.addAll(RoatIntegration.gameBinding.snapshot.inventory);
                items.addAll(RoatIntegration.gameBinding.snapshot.equipped);
            }
            String liveIds = "", observedIds = "";
            for (int i = 0; i < specWeaponCombo.getItemCount(); i++) liveIds += specWeaponCombo.getItemAt(i).itemId + ",";
            for (RaidBot.InventoryItem item : items) if (PkAssistant.specialEnergyCost(item.name) > 0) observedIds += item.itemId + ",";
            if (!liveIds.equals(observedIds)) {
                TargetOption current = (TargetOption) specWeaponCombo.getSelectedItem();
                int currentWeaponId = current == null && settings != null ? settings.specWeaponId : current == null ? -1 : current.itemId;
                specWeaponCombo.removeAllItems();
                for (RaidBot.InventoryItem item : items) {
                    if (PkAssistant.specialEnergyCost(item.name) > 0) {
                        TargetOption option = new TargetOption(item.itemId, item.name);
                        specWeaponCombo.addItem(option);
                        if (item.itemId == currentWeaponId) specWeaponCombo.setSelectedItem(option);
                    }
                }
            }
        if (settings != null && settings.specWeaponId >= 0 && !specWeaponCombo.isPopupVisible()) {
            for (int i = 0; i < specWeaponCombo.getItemCount(); i++) {
                if (specWeaponCombo.getItemAt(i).itemId == settings.specWeaponId) specWeaponCombo.setSelectedIndex(i);
            }
        }
        TargetOption selectedSpecial = (TargetOption) specWeaponCombo.getSelectedItem();
        boolean hasGmaul = items.stream().anyMatch(i -> WeaponHelper.isGraniteMaul(i.name)
                && (i.containerId == 1688 || LoadoutValidator.equipVerb(i) != null));
        int requiredEnergy = selectedSpecial == null ? 0 : PkAssistant.specialEnergyCost(selectedSpecial.label) + 50;
        specEnergyLabel.setText("Special energy: " + (assistant != null && assistant.lastEnergy >= 0 ? assistant.lastEnergy + "%" : "--")
                + (selectedSpecial == null || WeaponHelper.isGraniteMaul(selectedSpecial.label) ? "" : " / combo " + requiredEnergy + "%"));
        boolean specialIdle = active && assistant.specialWeapon < 0 && assistant.returnWeapon < 0
                && !assistant.protection.active && !assistant.protection.failed;
        specGmaulButton.setEnabled(vip && specialIdle && assistant.target != null && hasGmaul
                && selectedSpecial != null && !WeaponHelper.isGraniteMaul(selectedSpecial.label)
                && assistant.lastEnergy >= requiredEnergy);
        specGmaulButton.setToolTipText("Selected primary spec, then one Gmaul spec on the same target; carry both weapons.");
            useSpecButton.setEnabled(vip && specialIdle && assistant.target != null && specWeaponCombo.getSelectedItem() != null);
            forgetTargetButton.setEnabled(active);
            statusArea.setText(!vip ? "◆ Active VIP membership is required. Your saved settings remain available."
                    : assistant == null ? "Waiting for RoatPKZ to attach." : assistant.note);
        } finally { updatingUi = false; }
    }

    interface GameAction {
        void run(PkAssistant assistant) throws Exception;
    }

    static final class TargetOption {
        final int itemId;
        final String label;
        TargetOption(int itemId, String label) { this.itemId = itemId; this.label = label; }
        @Override public String toString() { return label; }
    }
}
