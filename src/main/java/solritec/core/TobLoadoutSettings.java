package solritec.core;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

final class TobLoadoutSettings {

    static String loadoutName = "";
    static CharacterType.AfflictionTier difficulty = CharacterType.AfflictionTier.NORMAL;
    static boolean repeat = true;

    static JPanel buildPanel() {
        JPanel panel = PanelFactory.createColumn();
        panel.add(PanelFactory.createMutedLabel("Saved ToB hybrid loadout"));
        panel.add(new LoadoutPanel(
                loadoutName,
                value -> loadoutName = value,
                () -> ThievingAgent.running || TobAgent.starting));
        JComboBox<CharacterType.AfflictionTier> difficultyBox =
                new JComboBox<>(CharacterType.AfflictionTier.values());
        difficultyBox.setName("tob.difficulty");
        difficultyBox.setSelectedItem(difficulty);
        difficultyBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        difficultyBox.addActionListener(event -> {
            if (!ThievingAgent.running && !TobAgent.starting) {
                difficulty = (CharacterType.AfflictionTier) difficultyBox.getSelectedItem();
            }
        });
        panel.add(PanelFactory.createMutedLabel("Difficulty (zero afflictions)"));
        panel.add(difficultyBox);
        JCheckBox repeatBox = new JCheckBox(
                "Bank, regear and repeat completed raids",
                repeat);
        repeatBox.addActionListener(event -> {
            if (!ThievingAgent.running && !TobAgent.starting) {
                repeat = repeatBox.isSelected();
            }
        });
        panel.add(repeatBox);
        panel.add(PanelFactory.createWrappedText(
                "Save melee + ranged + powered magic (trident / Sanguinesti), "
                        + "a separate Ice staff, Rune/Bound rune pouch, brews/restores "
                        + "and Enchanted heart. Base Magic82 minimum; Magic94 recommended. "
                        + "Uses Ice Blitz after a brew if Barrage is unavailable. "
                        + "Ancients + standard prayers. Frees a consumable slot for "
                        + "Dawnbringer. Live validation pending.",
                8));
        return panel;
    }

    static void loadSettings(Properties properties) {
        loadoutName = properties.getProperty("tob.loadout", "");
        repeat = Boolean.parseBoolean(properties.getProperty("tob.repeat", "true"));
        try {
            difficulty = CharacterType.AfflictionTier.valueOf(
                    properties.getProperty("tob.difficulty", "NORMAL"));
        } catch (IllegalArgumentException ignored) {
            difficulty = CharacterType.AfflictionTier.NORMAL;
        }
    }

    static void saveSettings(Properties properties) {
        properties.setProperty("tob.loadout", loadoutName);
        properties.setProperty("tob.difficulty", difficulty.name());
        properties.setProperty("tob.repeat", Boolean.toString(repeat));
    }

    static SavedLoadout captureLoadout(
            String loadoutName,
            CharacterType.AfflictionTier difficulty,
            boolean repeat)
            throws Exception {
        Loadout.LoadoutEntry[] captured = new Loadout.LoadoutEntry[1];
        ThievingAgent.runOnClient(() -> captured[0] =
                CoxSettings.loadBundle(
                        ThievingAgent.invokeGetter(
                                ThievingAgent.invokeGetter(
                                        Class.forName("rs.gui.Launcher", false,
                                                ThievingAgent.clientLoader)
                                                .getMethod("n")
                                                .invoke(null),
                                        "k"),
                                "f"),
                        loadoutName));
        Map<Integer, ItemCatalog.ItemDefinition> definitions = new HashMap<>();
        ClientThread2.runOnGameThread(() -> {
            Set<Integer> itemIds = new HashSet<>(captured[0].equipmentIds.values());
            itemIds.addAll(captured[0].slotItemIds.values());
            for (int itemId : itemIds) {
                definitions.put(itemId, Inventory.loadNativeItem(itemId));
            }
        });
        CoxSupplies.KitPlan layout =
                LoadoutBuilder.buildLoadout(
                        captured[0].equipmentIds,
                        captured[0].slotItemIds,
                        definitions);
        // ToB validates a separate powered magic weapon.
        int magicWeapon = layout.alternateLoadout.itemIdsByStyle
                .get(BudgetModels.CombatStyle.MAGIC)
                .get(3);
        if (LoadoutBuilder.getWeaponStyle(definitions.get(magicWeapon))
                != LoadoutBuilder.WeaponStyle.POWERED) {
            throw new ThievingAgent.AgentException(
                    "ToB needs a separate powered magic weapon (trident or "
                            + "Sanguinesti) for Nylocas, plus your Ice Barrage staff.");
        }
        if (!captured[0].slotItemIds.containsValue(6819)
                && !captured[0].slotItemIds.containsValue(23111)) {
            throw new ThievingAgent.AgentException(
                    "Save a Rune pouch or Bound rune pouch in the ToB loadout for Ice Barrage.");
        }
        if (!layout.enchantedHeartPresent) {
            throw new ThievingAgent.AgentException(
                    "Save an Enchanted heart in the ToB loadout.");
        }
        return new SavedLoadout(captured[0], layout, difficulty, repeat);
    }

    static void verifyLoadout(SavedLoadout saved) throws Exception {
        Loadout.LoadoutEntry[] refreshed = new Loadout.LoadoutEntry[1];
        ThievingAgent.runOnClient(() -> refreshed[0] =
                Loadout.findLoadout(
                        ThievingAgent.invokeGetter(
                                ThievingAgent.invokeGetter(
                                        Class.forName("rs.gui.Launcher", false,
                                                ThievingAgent.clientLoader)
                                                .getMethod("n")
                                                .invoke(null),
                                        "k"),
                                "f"),
                        saved.loadout.displayName));
        if (!CoxSettings.sameSnapshot(saved.loadout, refreshed[0])) {
            throw new ThievingAgent.AgentException(
                    "Your saved ToB loadout changed. Stop and Play to use the new setup.");
        }
    }

    static final class SavedLoadout {
        final Loadout.LoadoutEntry loadout;
        final CoxSupplies.KitPlan layout;
        final CharacterType.AfflictionTier selectedDifficulty;
        final boolean repeatRaid;

        SavedLoadout(
                Loadout.LoadoutEntry loadout,
                CoxSupplies.KitPlan layout,
                CharacterType.AfflictionTier selectedDifficulty,
                boolean repeatRaid) {
            this.loadout = loadout;
            this.layout = layout;
            this.selectedDifficulty = selectedDifficulty;
            this.repeatRaid = repeatRaid;
        }
    }

    private TobLoadoutSettings() {
    }
}
