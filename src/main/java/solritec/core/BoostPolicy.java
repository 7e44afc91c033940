/*
 * Decides which offensive boost a run uses and drives potion drinking. parseMode turns a stored
 * setting into a BoostMode. wantsHeart and wantsPotions split AUTO on whether a heart is carried,
 * so for any mode at most one of them is true and NONE makes both false. Potion matching
 * normalizes an item name and tests it against a pattern for the chosen stat family. runPotionWith
 * hands a PotionDrinker a context bound to the live inventory, the stats and the run id, and
 * modeCombo builds the Swing selector for the mode.
 */
package solritec.core;

import java.awt.Dimension;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.JComboBox;

/** Offensive boost policy; carried potions are used when no heart is available. */
final class BoostPolicy {
    enum BoostMode {
        AUTO("Automatic: heart or carried potions"), POTIONS("Ranging / magic potions (no heart)"),
        HEART("Enchanted heart"), NONE("No offensive boost");
        /**
         * The label is what toString returns, so the combo box built by modeCombo shows it instead
         * of the constant name.
         */
        final String label; BoostMode(String label) { this.label = label; }
        @Override
        public String toString() { return label; }
    }

    /**
     * A null name and an unknown name both fall back to AUTO, so a missing or stale saved setting
     * still loads.
     */
    static BoostMode parseMode(String value) {
        try { return BoostMode.valueOf(value); } catch (IllegalArgumentException | NullPointerException ignored) { return BoostMode.AUTO; }
    }

    /**
     * HEART asks for the heart even when none is carried; AUTO picks it only when hasHeart is
     * true.
     */
    static boolean wantsHeart(BoostMode mode, boolean hasHeart) {
        return mode == BoostMode.HEART || (mode == BoostMode.AUTO && hasHeart);
    }

    static boolean wantsPotions(BoostMode mode, boolean hasHeart) {
        return mode == BoostMode.POTIONS || (mode == BoostMode.AUTO && !hasHeart);
    }

    /** Matches a potion item name against the selected stat family, regular or super. */
    static boolean matchesPotionName(String actionName, String selectedName) {
        String name = SlayerTasks.normalize(actionName);
        // For "ranging" or "magic", the family allows an optional "super " prefix and several name
        // variants; any other selection is matched literally through Pattern.quote.
        String family = selectedName.equals("ranging") ? "(?:super )?(?:ranging|ranged|range)"
                : selectedName.equals("magic") ? "(?:super )?(?:magic|mage)" : Pattern.quote(selectedName);
        // The suffix allows an optional " flask" or " potion" word, then a dose count from 1 to 6
        // in parentheses, with or without a space before it. For example, a normalized "super
        // ranging potion(4)" or "magic (2)" matches, but "ranging potion" with no dose count does
        // not.
        return name.matches(family + "(?: (?:flask|potion))? ?\\([1-6]\\)");
    }

    static SpawnActions.InventoryItem findPotion(List<SpawnActions.InventoryItem> items, String selectedName) {
        // Returns the first matching item in list order, or null when nothing matches.
        return items.stream().filter(item -> matchesPotionName(item.name, selectedName)).findFirst().orElse(null);
    }

    static boolean runPotion(long runId, PotionDrinker drinker, int statIndex, String selectedStat) throws Exception {
        // Passes maxDoses 0 and leaves it to PotionDrinker to interpret that value.
        return runPotionWith(runId, drinker, statIndex, selectedStat, 0);
    }

    /** Runs the potion drinker against the live inventory and stats of the current run. */
    static boolean runPotionWith(long runId, PotionDrinker drinker, int statIndex, String selectedStat,
                                 int maxDoses) throws Exception {
        // Every context call reads the game afresh. potion() and carried() fetch container 3214
        // again on each call, so carried() compares slot and item id against the current contents,
        // not against an earlier list.
        return drinker.tryDrink(new PotionDrinker.PotionContext() {
            @Override public void checkpoint() throws Exception { ThievingAgent.checkRunning(runId); }
            @Override public long time() { return ThievingAgent.nowMillis(); }
            @Override public int current(int index) throws Exception { return SpawnActions.currentStat(index); }
            @Override public int maximum(int index) throws Exception { return SpawnActions.statValue(index); }
            @Override public SpawnActions.InventoryItem potion(String name) throws Exception {
                return findPotion(SpawnActions.items(3214), name);
            }
            @Override public boolean carried(SpawnActions.InventoryItem item) throws Exception {
                return SpawnActions.items(3214).stream().anyMatch(current ->
                        current.slot == item.slot && current.itemId == item.itemId);
            }
            @Override public void drink(SpawnActions.InventoryItem item) throws Exception {
                CoxPotions.drinkDoseSimply(runId, item);
            }
            @Override public void pause(long milliseconds) throws Exception { ThievingAgent.pause2(runId, milliseconds); }
        }, statIndex, selectedStat, maxDoses);
    }

    /**
     * The combo starts disabled when locked, and the listener checks locked again, so a selection
     * change made while locked never reaches onChange.
     */
    static JComboBox<BoostMode> modeCombo(BoostMode current, Consumer<BoostMode> onChange, BooleanSupplier locked) {
        JComboBox<BoostMode> combo = new JComboBox<>(BoostMode.values());
        // The initial selection is set before the listener is added, so building the combo does
        // not call onChange.
        combo.setSelectedItem(current); combo.setAlignmentX(0.0F);
        // The width is unbounded and the height is capped at 34 px, so a box layout stretches the
        // combo sideways only.
        combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        combo.setEnabled(!locked.getAsBoolean());
        combo.addActionListener(e -> { if (!locked.getAsBoolean()) onChange.accept((BoostMode) combo.getSelectedItem()); });
        return combo;
    }

    private BoostPolicy() { }
}
