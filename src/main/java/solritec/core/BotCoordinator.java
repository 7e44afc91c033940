/*
 * Manages the Zulrah loadout and boost choice across the settings panel, the persisted properties
 * and a run. The panel and load write the active fields, and begin copies them and clears the
 * resolved state. prepare resolves the saved preset on the client thread and loads item details on
 * the game thread. It then builds the gear switcher and records whether the preset carries an
 * enchanted heart. The call order is begin, then a successful prepare, before getGearSwitcher or
 * the boost queries give meaningful results.
 */
package solritec.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Holds the Zulrah options. The active fields are edited by the panel and persisted. begin copies
 * them into per-run fields, so edits made while a run is active do not change it.
 */
final class BotCoordinator {
    /**
     * Written by the panel's loadout box and by load; it is trimmed when loaded and again when
     * begin copies it.
     */
    static String activeLoadout = "";
    static BoostPolicy.BoostMode activeBoost = BoostPolicy.BoostMode.AUTO;

    /**
     * Per-run state: begin copies loadoutName and resolvedBoost, and only a successful prepare
     * fills the other three.
     */
    static String loadoutName = ""; static BoostPolicy.BoostMode resolvedBoost = BoostPolicy.BoostMode.AUTO; private static LoadoutResolver.SavedLoadout loadedPreset; private static GearSwitch.StyleLoadout gearSwitcher; private static boolean hasEnchantedHeart;

    /**
     * Clears the resolved preset so the next prepare resolves the loadout from scratch instead of
     * only checking it.
     */
    static void begin() { loadoutName = activeLoadout.trim(); resolvedBoost = activeBoost; loadedPreset = null; gearSwitcher = null; hasEnchantedHeart = false; }

    /**
     * The loadout box and boost combo write directly to the active fields and each receives a
     * supplier of ThievingAgent.running; their names match the property keys used by load and
     * save.
     */
    static JPanel buildPanel() { JPanel panel = ControlPanel.createColumn(); panel.add(ControlPanel.createMutedLabel("Saved Zulrah loadout")); LoadoutPanel loadout = new LoadoutPanel(activeLoadout, value -> activeLoadout = value, () -> ThievingAgent.running); loadout.loadoutBox.setName("zulrah.loadout"); panel.add(loadout); panel.add(ControlPanel.createMutedLabel("Offensive boosts")); JComboBox<?> boosts = BoostPolicy.modeCombo(activeBoost, value -> activeBoost = value, () -> ThievingAgent.running); boosts.setName("zulrah.hybridBoost"); panel.add(boosts); panel.add(ControlPanel.createWrappedText("Choose this account's saved ranged / powered-magic preset, or use the native selection at Play. Tridents, Sanguinesti and Shadow are recognized. Armour switches come from your preset. Carry food/brews, restores and anti-venom. Heart is optional; Potions uses available magic and ranging doses as needed. Missing optional potions do not block a trip.", 8)); return panel; }

    /**
     * The preset is resolved once per run; later calls only check that it is unchanged. Fields are
     * assigned only after every check passes, so a thrown stop leaves loadedPreset null and the
     * next call resolves again. loadoutName becomes the resolved display name, which
     * verifyUnchanged then uses for its lookup.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" }) static void prepare(long token) throws Exception { if (loadedPreset != null) { verifyUnchanged(token); return; } LoadoutResolver.SavedLoadout[] source = { null }; ThievingAgent.runOnClient(() -> { Class<?> launcher = Class.forName("rs.gui.Launcher", false, ThievingAgent.clientLoader); Object data = ThievingAgent.invokeGetter(launcher.getMethod("n").invoke(null), "k"); source[0] = LoadoutResolver.resolveLoadout(ThievingAgent.invokeGetter(data, "f"), loadoutName, "Zulrah"); }); Map<Integer, CombatKitChecker.LoadoutItem> details = new HashMap<>(); GameThreadDispatcher.runOnGameThread(() -> { Set<Integer> ids = new HashSet<>(source[0].itemQuantities.keySet()); ids.addAll(source[0].equipmentIds.values()); for (int id : ids) details.put(id, SpawnActions.loadNativeItem(id)); }); GearSwitch.StyleLoadout switcher = ZulrahLoadouts.buildZulrahLoadout(source[0].equipmentIds, source[0].slotItemIds, details); boolean heart = source[0].itemQuantities.keySet().stream().anyMatch(id -> SlayerTasks.normalize(details.get(id).name).equals("enchanted heart")); if (resolvedBoost == BoostPolicy.BoostMode.HEART && !heart) { throw new ThievingAgent.RunStopException("The selected Zulrah preset has no Enchanted heart. Choose Potions, Automatic or No offensive boost in Configure."); } loadedPreset = source[0]; gearSwitcher = switcher; loadoutName = loadedPreset.displayName; hasEnchantedHeart = heart; } static void verifyUnchanged(long token) throws Exception { if (loadedPreset == null || !CoxSettings.sameSnapshot(loadedPreset, SpawnActions.findLoadout(token, loadoutName))) throw new ThievingAgent.RunStopException("The saved Zulrah loadout changed during this session. Stop and press Play again to use the new preset."); }

    /**
     * Usable only after prepare has succeeded since the last begin.
     */
    static GearSwitch.StyleLoadout getGearSwitcher() {
        if (gearSwitcher == null) {
            throw new IllegalStateException("Choose and validate a Zulrah loadout before switching gear.");
        }
        return gearSwitcher;
    }

    /**
     * Both boost queries combine the run's mode with the heart flag, which stays false until
     * prepare succeeds.
     */
    static boolean isHeartBoostActive() { return BoostPolicy.wantsHeart(resolvedBoost, hasEnchantedHeart); }

    static boolean isPotionBoostActive() { return BoostPolicy.wantsPotions(resolvedBoost, hasEnchantedHeart); }

    /**
     * Missing keys fall back to no loadout and AUTO boosts.
     */
    static void load(Properties settings) { activeLoadout = settings.getProperty("zulrah.loadout", "").trim(); activeBoost = BoostPolicy.parseMode(settings.getProperty("zulrah.hybridBoost", "AUTO")); }

    /**
     * Saves the active fields rather than the per-run copies, so a save during a run keeps the
     * panel's latest choice.
     */
    static void save(Properties settings) { settings.setProperty("zulrah.loadout", activeLoadout); settings.setProperty("zulrah.hybridBoost", activeBoost.name()); }

    private BotCoordinator() {}
}
