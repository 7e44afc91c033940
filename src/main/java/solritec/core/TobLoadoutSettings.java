/*
 * Holds the Theatre of Blood settings chosen in the control panel: loadout name, difficulty, and
 * whether to repeat raids. These are stored in and loaded from Properties under the "tob." keys.
 * captureLoadout reads the saved loadout from the client, loads each item definition on the game
 * thread, builds a kit plan, and rejects setups without a powered magic weapon, a rune pouch, or
 * an Enchanted heart. The resulting SavedLoadout is fixed for the run, and verifyLoadout later
 * compares it against the client's current copy.
 */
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

    /**
     * The panel edits these static fields, and loadSettings and saveSettings persist them.
     */
    static String loadoutName = "";
    static RaidRules.AfflictionTier difficulty = RaidRules.AfflictionTier.NORMAL;
    static boolean repeat = true;

    static JPanel buildPanel() {
        JPanel panel = ControlPanel.createColumn();
        panel.add(ControlPanel.createMutedLabel("Saved ToB hybrid loadout"));
        // The lambda passed last tells the panel when editing must be blocked: while the agent
        // runs or a raid is starting.
        panel.add(new LoadoutPanel(
                loadoutName,
                value -> loadoutName = value,
                () -> ThievingAgent.running || TheatreRaid.starting));
        JComboBox<RaidRules.AfflictionTier> difficultyBox =
                new JComboBox<>(RaidRules.AfflictionTier.values());
        difficultyBox.setName("tob.difficulty");
        difficultyBox.setSelectedItem(difficulty);
        difficultyBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        // Changes made while running or starting are ignored, so the field keeps its old value
        // even though the combo box shows the new one.
        difficultyBox.addActionListener(event -> {
            if (!ThievingAgent.running && !TheatreRaid.starting) {
                difficulty = (RaidRules.AfflictionTier) difficultyBox.getSelectedItem();
            }
        });
        panel.add(ControlPanel.createMutedLabel("Difficulty (zero afflictions)"));
        panel.add(difficultyBox);
        JCheckBox repeatBox = new JCheckBox(
                "Bank, regear and repeat completed raids",
                repeat);
        repeatBox.addActionListener(event -> {
            if (!ThievingAgent.running && !TheatreRaid.starting) {
                repeat = repeatBox.isSelected();
            }
        });
        panel.add(repeatBox);
        panel.add(ControlPanel.createWrappedText(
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
        // valueOf throws on an unknown stored name, and that case falls back to NORMAL instead of
        // failing the whole settings load.
        try {
            difficulty = RaidRules.AfflictionTier.valueOf(
                    properties.getProperty("tob.difficulty", "NORMAL"));
        } catch (IllegalArgumentException ignored) {
            difficulty = RaidRules.AfflictionTier.NORMAL;
        }
    }

    static void saveSettings(Properties properties) {
        properties.setProperty("tob.loadout", loadoutName);
        properties.setProperty("tob.difficulty", difficulty.name());
        properties.setProperty("tob.repeat", Boolean.toString(repeat));
    }

    /**
     * The parameters shadow the static fields, so the snapshot uses the caller's values rather
     * than what the panel currently shows.
     */
    static SavedLoadout captureLoadout(
            String loadoutName,
            RaidRules.AfflictionTier difficulty,
            boolean repeat)
            throws Exception {
        // A one-element array lets the client-thread lambda hand its result back to this method.
        LoadoutResolver.SavedLoadout[] captured = new LoadoutResolver.SavedLoadout[1];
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
        Map<Integer, CombatKitChecker.LoadoutItem> definitions = new HashMap<>();
        // Definitions are loaded on the game thread for the union of equipped and inventory item
        // ids; the set ensures each id is loaded once.
        GameThreadDispatcher.runOnGameThread(() -> {
            Set<Integer> itemIds = new HashSet<>(captured[0].equipmentIds.values());
            itemIds.addAll(captured[0].slotItemIds.values());
            for (int itemId : itemIds) {
                definitions.put(itemId, SpawnActions.loadNativeItem(itemId));
            }
        });
        CoxRecoveryKit.KitPlan layout =
                LoadoutBuilder.buildLoadout(
                        captured[0].equipmentIds,
                        captured[0].slotItemIds,
                        definitions);
        // ToB validates a separate powered magic weapon.
        int magicWeapon = layout.alternateLoadout.styleItems
                .get(GearSwitch.Style.MAGIC)
                .get(3);
        // The item at index 3 of the alternate loadout's magic style list must be a powered
        // weapon; otherwise, the run stops before starting.
        if (LoadoutBuilder.getWeaponStyle(definitions.get(magicWeapon))
                != LoadoutBuilder.WeaponStyle.POWERED) {
            throw new ThievingAgent.RunStopException(
                    "ToB needs a separate powered magic weapon (trident or "
                            + "Sanguinesti) for Nylocas, plus your Ice Barrage staff.");
        }
        // The check passes if either item id 6819 or item id 23111 appears anywhere among the
        // saved slot items.
        if (!captured[0].slotItemIds.containsValue(6819)
                && !captured[0].slotItemIds.containsValue(23111)) {
            throw new ThievingAgent.RunStopException(
                    "Save a Rune pouch or Bound rune pouch in the ToB loadout for Ice Barrage.");
        }
        if (!layout.enchantedHeartPresent) {
            throw new ThievingAgent.RunStopException(
                    "Save an Enchanted heart in the ToB loadout.");
        }
        return new SavedLoadout(captured[0], layout, difficulty, repeat);
    }

    static void verifyLoadout(SavedLoadout saved) throws Exception {
        // The loadout is looked up again by its display name, and the run stops if it no longer
        // matches the captured snapshot, so changes saved mid-run are not used silently.
        LoadoutResolver.SavedLoadout[] refreshed = new LoadoutResolver.SavedLoadout[1];
        ThievingAgent.runOnClient(() -> refreshed[0] =
                LoadoutResolver.findLoadout(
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
            throw new ThievingAgent.RunStopException(
                    "Your saved ToB loadout changed. Stop and Play to use the new setup.");
        }
    }

    /**
     * This is the immutable bundle captured at start: the client loadout, its kit plan, and the
     * difficulty and repeat flag fixed for the run.
     */
    static final class SavedLoadout {
        final LoadoutResolver.SavedLoadout loadout;
        final CoxRecoveryKit.KitPlan layout;
        final RaidRules.AfflictionTier selectedDifficulty;
        final boolean repeatRaid;

        SavedLoadout(
                LoadoutResolver.SavedLoadout loadout,
                CoxRecoveryKit.KitPlan layout,
                RaidRules.AfflictionTier selectedDifficulty,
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
