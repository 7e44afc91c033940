/*
 * Decides, once per observed frame, the next actions for either smelting bars at a furnace or
 * fishing a batch and then cooking it at a home location. next first turns inventory changes into
 * produced, burnt and caught counts. It then either restocks through bankForProduction or drives
 * the furnace, the fishing spot or the range, and selectProduct handles the production menu for
 * both smelting and cooking. The two paths share mutable flags: resetProduction sets setupPending
 * so that later frames go to the bank, and bankForProduction clears it only once every planned
 * withdrawal is in the inventory, after which the bank must close before production resumes.
 */
package solritec.core;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Production cycle for smithing, fishing and cooking. */
final class ProductionCycle extends BattleScapeActivities.Cycle {
    /**
     * Bar recipes: each holds a display name, the bar item id, the required Smithing level, and
     * parallel arrays in which ingredientAmounts[i] is the per-bar amount of ingredientIds[i].
     */
    enum SmeltingBar {
        BRONZE("Bronze bar", 2349, 1, new int[]{436, 438}, new int[]{1, 1}),
        IRON("Iron bar", 2351, 15, new int[]{440}, new int[]{1}),
        STEEL("Steel bar", 2353, 30, new int[]{440, 453}, new int[]{1, 2}),
        SILVER("Silver bar", 2355, 20, new int[]{442}, new int[]{1}),
        GOLD("Gold bar", 2357, 40, new int[]{444}, new int[]{1}),
        MITHRIL("Mithril bar", 2359, 50, new int[]{447, 453}, new int[]{1, 4}),
        ADAMANTITE("Adamantite bar", 2361, 70, new int[]{449, 453}, new int[]{1, 6}),
        RUNITE("Runite bar", 2363, 85, new int[]{451, 453}, new int[]{1, 8});
        final String barName; final int barItemId; final int smithingLevel; final int[] ingredientIds; final int[] ingredientAmounts;
        SmeltingBar(String n, int i, int l, int[] ids, int[] amts) { barName = n; barItemId = i; smithingLevel = l; ingredientIds = ids; ingredientAmounts = amts; }
        @Override public String toString() { return barName; }
        /**
         * Limits the batch first by inventory room (slots divided by the total ingredients per
         * bar), then by each ingredient's bank count divided by its amount. Example: 27 slots with
         * amounts {1, 2} gives 27/3 = 9; a bank holding 20 and 10 gives min(9, 20, 5) = 5. A
         * negative slot count is clamped to 0.
         */
        int batchesAffordable(BattleScapeActivities.Frame f, int maxBatches) { int result = maxBatches / Arrays.stream(ingredientAmounts).sum(); for (int i = 0; i < ingredientIds.length; i++) result = Math.min(result, f.bankCount(ingredientIds[i]) / ingredientAmounts[i]); return Math.max(0, result); }
    }
    /**
     * Constructor arguments run name, raw id, cooked id, Fishing level, Cooking level, tool name,
     * which is not the order the fields are declared in.
     */
    enum FishingRecipe {
        SHRIMP("Shrimp", 317, 315, 1, 1, "Net"),
        SARDINE("Sardine", 327, 325, 5, 1, "Bait"),
        HERRING("Herring", 345, 347, 10, 5, "Bait"),
        PIKE("Pike", 349, 351, 25, 20, "Bait"),
        TROUT("Trout", 335, 333, 20, 15, "Lure"),
        SALMON("Salmon", 331, 329, 30, 25, "Lure"),
        TUNA("Tuna", 359, 361, 35, 30, "Harpoon"),
        LOBSTER("Lobster", 377, 379, 40, 40, "Cage"),
        SWORDFISH("Swordfish", 371, 373, 50, 45, "Harpoon"),
        MONKFISH("Monkfish", 7944, 7946, 62, 62, "Net"),
        SHARK("Shark", 383, 385, 76, 80, "Harpoon"),
        ANGLERFISH("Anglerfish", 13439, 13441, 82, 84, "Bait"),
        DARK_CRAB("Dark crab", 11934, 11936, 85, 90, "Cage");
        final String fishName; final String toolName; final int rawItemId; final int cookedItemId; final int fishingLevel; final int cookingLevel;
        FishingRecipe(String n, int raw, int cooked, int fish, int cook, String tool) { fishName = n; rawItemId = raw; cookedItemId = cooked; fishingLevel = fish; cookingLevel = cook; toolName = tool; }
        @Override public String toString() { return fishName; }
    }

    /**
     * Picked in the constructor by normalized name match against the settings, with a fixed
     * fallback when nothing matches.
     */
    private final SmeltingBar smeltBar;
    private final FishingRecipe fishRecipe;
    /**
     * Tool item id mapped to quantity, captured once from the first inventory seen; these are
     * withdrawn again on every bank trip.
     */
    private final Map<Integer, Integer> toolStock = new LinkedHashMap<>();
    /**
     * Item id mapped to the inventory count needed for the current bank trip, rebuilt whenever
     * bankPlanned is false; insertion order sets the withdrawal order.
     */
    private final Map<Integer, Integer> bankTargets = new LinkedHashMap<>();
    /**
     * setupPending starts true, so production always begins with a bank trip.
     */
    private boolean toolsScanned, setupPending = true, bankDeposited, bankPlanned, cookingPhase, awaitingBankClose, productionMenuOpen, quantityAllSelected;
    /**
     * A baseline of -1 means no previous count exists, so the first frame after a reset counts no
     * gains.
     */
    private int lastStockCount = -1, spareCount = -1, lastBurntCount = -1, batchCount, selectAttempts, furnaceAttempts;
    /**
     * fishedBatch counts fish caught toward the batch target; cookRemaining counts batch fish not
     * yet cooked or burnt; the times are in f.now units.
     */
    private long fishedBatch, cookRemaining, lastActionTime, lastBankTime, lastSelectTime, furnaceOpenTime;

    ProductionCycle(BattleScapeActivities.Settings settings) {
        super(settings);
        // Falls back to STEEL when no bar name matches the setting.
        smeltBar = Arrays.stream(SmeltingBar.values()).filter(b -> BattleScapeActivities.norm(b.barName).equals(BattleScapeActivities.norm(settings.bar))).findFirst().orElse(SmeltingBar.STEEL);
        // Falls back to SHARK when no fish name matches the setting.
        fishRecipe = Arrays.stream(FishingRecipe.values()).filter(f -> BattleScapeActivities.norm(f.fishName).equals(BattleScapeActivities.norm(settings.fish))).findFirst().orElse(FishingRecipe.SHARK);
    }

    @Override
    public List<BattleScapeActivities.Act> next(BattleScapeActivities.Frame f) {
        // Handling shared through the base class takes priority whenever it returns actions.
        List<BattleScapeActivities.Act> common = common(f); if (common != null) return common;
        // Nothing else is decided while a production selection is still being sent.
        if (f.flags.contains("production-input")) return waitFor("Sending the production selection to the game canvas.");
        moved(f);
        // After a bank trip, closing is repeated each frame until the frame reports the bank shut.
        if (awaitingBankClose) { if (f.bank) return ui(f, "close", "Waiting for the bank to close."); awaitingBankClose = false; }
        // Runs once per cycle; items whose normalized names match the tool pattern are recorded
        // with their current quantities.
        if (!toolsScanned) { toolsScanned = true; for (BattleScapeActivities.Item item : f.inventory) if (tool(item.name)) toolStock.put(item.id, item.quantity); }

        if (!setupPending) {
            // The tracked item is the bar when smithing, the cooked fish while cooking, and the
            // raw fish while fishing.
            int produceCount = f.count(settings.task == BattleScapeActivities.Task.SMITHING ? smeltBar.barItemId : cookingPhase ? fishRecipe.cookedItemId : fishRecipe.rawItemId);
            int burntCount = countBurnt(f);
            // Example: a baseline of 10 bars and a count of 13 gives a gain of 3, and any gain
            // resets the selection attempt counter.
            if (lastStockCount >= 0 && produceCount > lastStockCount) {
                long gained = produceCount - lastStockCount;
                selectAttempts = 0;
                // While fishing, gains count toward the batch instead of produced.
                if (settings.task == BattleScapeActivities.Task.FISHING && !cookingPhase) { fishedBatch += gained; lastActionTime = f.now; }
                else { produced += gained; if (cookingPhase) cookRemaining = Math.max(0, cookRemaining - gained); lastActionTime = f.now; }
            }
            // Example: with cookRemaining 20 and a burnt count rising from 2 to 3, burnt grows by
            // 1 and cookRemaining drops to 19.
            if (cookingPhase && lastBurntCount >= 0 && burntCount > lastBurntCount) { burnt += (long) (burntCount - lastBurntCount); cookRemaining = Math.max(0, cookRemaining - (burntCount - lastBurntCount)); lastActionTime = f.now; }
            // Baselines move every frame, so drops from deposits or use are never counted as
            // negative gains.
            lastStockCount = produceCount; lastBurntCount = burntCount;
        }
        stage = settings.task == BattleScapeActivities.Task.SMITHING ? "SMELTING" : cookingPhase ? "COOKING AT HOME" : "FISHING AT HOME";
        // Banking takes precedence over the death and level checks.
        if (setupPending) return bankForProduction(f);
        if (f.dead) return fail("The character died. Restore the required tools and restart production.");
        if (settings.task == BattleScapeActivities.Task.SMITHING) {
            // A skill missing from f.real is treated as level 1.
            if (f.real.getOrDefault("SMITHING", 1) < smeltBar.smithingLevel) return fail("Smithing level " + smeltBar.smithingLevel + " is required for " + smeltBar.barName + ".");
            // Every ingredient must be present at its per-bar amount; otherwise the cycle resets
            // and restocks.
            boolean hasSupplies = true; for (int i = 0; i < smeltBar.ingredientIds.length; i++) if (f.count(smeltBar.ingredientIds[i]) < smeltBar.ingredientAmounts[i]) hasSupplies = false;
            if (!hasSupplies) { resetProduction(); return bankForProduction(f); }
            // An open production menu is handled before any furnace click.
            List<BattleScapeActivities.Act> selection = selectProduct(f, smeltBar.barName); if (selection != null) return selection;
            if (f.ui.contains("make-all")) return ui(f, "make-all", "Smelting the selected bars.");
            // Waits while animating, within 4500 of the last gain, or within 8000 of the last
            // product selection.
            if (f.animation >= 0 || f.now - lastActionTime < 4500 || (lastSelectTime > 0 && f.now - lastSelectTime < 8000)) return waitFor("Smelting " + smeltBar.barName + "; waiting for ore / bar updates.");
            if (f.moving) return waitFor("Walking to the furnace; waiting before interacting again.");
            // After a click on a ready furnace, waits 5000 before clicking again.
            if (furnaceOpenTime > 0 && f.now - furnaceOpenTime < 5000) return waitFor("Waiting for the furnace production menu to open.");
            // furnaceAttempts is cleared when the menu appears (selectProduct) or on reset, so
            // this trips only after three ready clicks with no menu.
            if (f.flags.contains("furnace-ready") && furnaceAttempts >= 3) return fail("The furnace did not open its production menu after three confirmed nearby interactions.");
            List<BattleScapeActivities.Act> furnace = ui(f, "furnace", f.flags.contains("furnace-ready") ? "Opening the furnace production menu." : "Approaching the furnace east of the Home bank.");
            // Counts an attempt only when an action was actually issued while the furnace was
            // ready.
            if (!furnace.isEmpty() && f.flags.contains("furnace-ready")) { furnaceOpenTime = f.now; furnaceAttempts++; }
            return furnace;
        }
        if (f.real.getOrDefault("FISHING", 1) < fishRecipe.fishingLevel || f.real.getOrDefault("COOKING", 1) < fishRecipe.cookingLevel) return fail(fishRecipe.fishName + " requires Fishing " + fishRecipe.fishingLevel + " and Cooking " + fishRecipe.cookingLevel + ".");
        if (!f.home) return home(f);
        if (!cookingPhase) {
            // When the batch target (at least 1) is reached, the caught count moves into
            // cookRemaining and a bank trip fetches raw fish for cooking.
            if (fishedBatch >= Math.max(1, settings.fishBatch)) {
                cookingPhase = true; cookRemaining = fishedBatch; fishedBatch = 0; resetProduction(); return bankForProduction(f);
            }
            // A full inventory triggers a deposit trip without changing phase; the fish stay
            // counted in fishedBatch.
            if (f.free == 0) { resetProduction(); return bankForProduction(f); }
            // Clicks the spot again only when idle and 8000 have passed since the last catch or
            // reset.
            if (f.animation < 0 && f.now - lastActionTime >= 8000) return ui(f, "fish:" + BattleScapeActivities.norm(fishRecipe.fishName), "Fishing " + fishRecipe.fishName + " at the Home fishing spot.");
            return waitFor("Fishing " + fishRecipe.fishName + " at Home | Batch " + fishedBatch + "/" + settings.fishBatch + ".");
        }
        // With no raw fish left, banks for more or, once cookRemaining reaches 0, finishes or
        // repeats.
        if (f.count(fishRecipe.rawItemId) == 0) { resetProduction(); return bankForProduction(f); }
        List<BattleScapeActivities.Act> cooking = selectProduct(f, fishRecipe.fishName); if (cooking != null) return cooking;
        if (f.ui.contains("cook-all")) return ui(f, "cook-all", "Cooking all " + fishRecipe.fishName + " in the inventory.");
        if (f.ui.contains("produce:" + BattleScapeActivities.norm(fishRecipe.fishName))) return ui(f, "produce:" + BattleScapeActivities.norm(fishRecipe.fishName), "Cooking the selected fish.");
        if (f.animation >= 0 || f.now - lastActionTime < 4500) return waitFor("Cooking " + fishRecipe.fishName + " at Home | Remaining in batch: " + cookRemaining + ".");
        return ui(f, "cook", "Using raw " + fishRecipe.fishName + " on the Home range.");
    }

    /**
     * Returns null when no production menu is visible so that the caller continues, and otherwise
     * returns the step for the menu.
     */
    private List<BattleScapeActivities.Act> selectProduct(BattleScapeActivities.Frame f, String name) {
        boolean visible = f.flags.contains("production-menu") || f.ui.contains("produce:" + BattleScapeActivities.norm(name));
        if (!visible) { productionMenuOpen = false; return null; }
        // A visible menu means the furnace click worked, so the furnace retry state is cleared.
        furnaceOpenTime = 0; furnaceAttempts = 0;
        // Each fresh appearance of the menu requires the quantity choice again.
        if (!productionMenuOpen) { productionMenuOpen = true; quantityAllSelected = false; }
        // All is chosen at most once per menu opening, and is marked done only when an action was
        // issued.
        if (!quantityAllSelected && f.ui.contains("quantity-all")) { List<BattleScapeActivities.Act> all = ui(f, "quantity-all", "Selecting All in the production quantity menu."); if (!all.isEmpty()) quantityAllSelected = true; return all; }
        if (lastSelectTime > 0 && f.now - lastSelectTime < 2400) return waitFor("Waiting for the selected " + name + " recipe to start.");
        // A menu without this product's button fails instead of retrying the furnace.
        if (!f.ui.contains("produce:" + BattleScapeActivities.norm(name))) return fail("The production menu is open, but the " + name + " button is unavailable. The furnace will not be clicked again.");
        // selectAttempts resets only on a counted gain, so four selections with no gain fail.
        if (selectAttempts >= 4) return fail("No inventory or XP receipt after selecting " + name + " four times. Check ingredients and production requirements.");
        List<BattleScapeActivities.Act> select = ui(f, "produce:" + BattleScapeActivities.norm(name), "Selecting " + name + " after the quantity choice.");
        if (!select.isEmpty()) { lastSelectTime = f.now; selectAttempts++; }
        return select;
    }

    /**
     * Leaves toolStock, cookingPhase, fishedBatch and cookRemaining untouched, so the phase and
     * batch progress survive a bank trip.
     */
    private void resetProduction() {
        setupPending = true; quantityAllSelected = false; productionMenuOpen = false; bankPlanned = false; bankDeposited = false; bankTargets.clear(); lastBurntCount = -1; lastStockCount = -1; furnaceOpenTime = 0; lastSelectTime = 0; lastActionTime = 0; furnaceAttempts = 0; selectAttempts = 0;
    }

    /**
     * Returns one step per call and is re-entered on later frames: go home, open the bank, empty
     * the bag, deposit, plan, withdraw one item at a time, then close.
     */
    private List<BattleScapeActivities.Act> bankForProduction(BattleScapeActivities.Frame f) {
        stage = "HOME BANK / PRODUCTION"; if (!f.home) return home(f); if (!f.bank) return ui(f, "open-bank", "Opening the Home bank.");
        // Looting-bag contents are banked before anything else; the cycle fails if that control is
        // missing.
        if (f.bagCount > 0) { if (!f.ui.contains("bag-bank")) return fail("Empty the looting bag manually; its bank control is unavailable."); return ui(f, "bag-bank", "Banking looting-bag contents."); }
        // Deposits until the inventory reads empty, then counts one trip.
        if (!bankDeposited) { if (!f.inventory.isEmpty()) return ui(f, "deposit-inventory", "Depositing the full inventory."); bankDeposited = true; trips++; }
        if (!bankPlanned) {
            // Slots reserved for tools: a tool the bank lists as stackable takes 1; any other tool
            // takes its quantity. Example: one unstackable tool plus a stack found stackable in
            // the bank reserve 2 slots.
            bankTargets.putAll(toolStock); int slots = 0; for (Map.Entry<Integer, Integer> entry : toolStock.entrySet()) { BattleScapeActivities.Item item = f.bankItems.stream().filter(bank -> bank.id == entry.getKey()).findFirst().orElse(null); slots += item != null && item.stackable ? 1 : entry.getValue(); }
            // Example: with 1 reserved slot and amounts {1, 2}, 27/3 = 9 bars gives targets of 9
            // and 18; 0 affordable bars ends production.
            if (settings.task == BattleScapeActivities.Task.SMITHING) { batchCount = smeltBar.batchesAffordable(f, 28 - slots); if (batchCount == 0) { done = true; return waitFor("Bank ores exhausted for " + smeltBar.barName + ". Production complete."); } for (int i = 0; i < smeltBar.ingredientIds.length; i++) bankTargets.put(smeltBar.ingredientIds[i], smeltBar.ingredientAmounts[i] * batchCount); }
            else {
                // While cooking, the raw-fish target is min(free slots, cookRemaining, bank
                // count). Example: 27 free and 40 remaining gives 27, then 13 on the next trip.
                if (cookingPhase) {
                    // A finished batch ends the cycle unless repeat is set; in that case fishing
                    // resumes and only tools are withdrawn.
                    if (cookRemaining <= 0) { if (!settings.repeat) { done = true; return waitFor("Fishing / cooking batch completed and banked."); } cookingPhase = false; }
                    else { int amount = (int) Math.min(Math.min(28 - slots, cookRemaining), f.bankCount(fishRecipe.rawItemId)); if (amount <= 0) return fail("The raw fish for this batch are missing from the bank."); bankTargets.put(fishRecipe.rawItemId, amount); }
                }
            }
            // The plan stays fixed until the next reset.
            bankPlanned = true;
        }
        // Withdraws at most one shortfall per call, in target order; the cycle fails if the bank
        // lacks enough of it.
        for (Map.Entry<Integer, Integer> entry : bankTargets.entrySet()) { int missing = entry.getValue() - f.count(entry.getKey()); if (missing <= 0) continue; BattleScapeActivities.Item item = f.bankItems.stream().filter(bank -> bank.id == entry.getKey() && bank.quantity > 0).findFirst().orElse(null); if (item == null || item.quantity < missing) return fail("The bank is missing a required production tool or ingredient (item " + entry.getKey() + ")."); return one(f, BattleScapeActivities.Act.bank(item, missing), "Withdrawing " + item.name + " × " + missing + ".", 1000); }
        // Baselines are taken from the restocked inventory so that withdrawn items are not counted
        // as production, and awaitingBankClose makes the following frames close the bank.
        setupPending = false; awaitingBankClose = true; lastStockCount = f.count(settings.task == BattleScapeActivities.Task.SMITHING ? smeltBar.barItemId : cookingPhase ? fishRecipe.cookedItemId : fishRecipe.rawItemId); lastBurntCount = countBurnt(f); lastBankTime = f.now; pauseReady = true; return ui(f, "close", "Closing the bank and continuing production.");
    }

    /**
     * Substring match on the normalized name.
     */
    private static boolean tool(String name) { return BattleScapeActivities.norm(name).matches(".*(?:pickaxe|harpoon|fishing rod|fly fishing rod|fishing net|small net|big net|lobster pot|feather|fishing bait|sandworms|royal seed pod).*"); }
    /**
     * Sums quantities of inventory items whose normalized name contains "burnt".
     */
    private static int countBurnt(BattleScapeActivities.Frame f) { return f.inventory.stream().filter(i -> BattleScapeActivities.norm(i.name).contains("burnt")).mapToInt(i -> i.quantity).sum(); }
}
