/*
 * Frees an inventory slot before a ground item is looted. ensureLootSpace runs makeRoom inside
 * SharedSafety.runInSafeScope with a MakeRoomSteps implementation whose checkpoint ties every step
 * to the current run. If the item already fits, meaning fewer than 28 items or a stackable item
 * already held, nothing else is done. Otherwise findSpareFood picks a food through
 * chooseSpareItem, the choice is checked again, the food is eaten or dropped, and the code waits
 * up to 2.5 seconds for the slot to free. Failure throws TripAbortedException, and a freed slot
 * triggers the loot bag's applyFullPending.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class InventorySpace {
        /**
         * With 27 items this is true for any target; with 28 it is true only for a stackable
         * target whose id already appears in loot with a positive quantity, so a null target needs
         * a free slot.
         */
        static boolean hasLootSpace(GroundLoot.GroundItem target,
                List<BarrowsLootTracker.LootEntry> loot, int slots, boolean stackable) {
            return slots < 28 || (target != null && stackable
                    && loot.stream().anyMatch(entry -> entry.itemId == target.itemId
                    && entry.quantity > 0L));
        }

        /**
         * Picks a food whose quantities add up to its slot count, once at least two slots
         * hold such food; eats it when hitpoints are below the level, else drops it.
         */
        static SpareChoice chooseSpareItem(final List<SpawnActions.InventoryItem> inventory,
                final List<BarrowsLootTracker.LootEntry> loot, final Set<Integer> foodIds,
                final int hitpoints, final int hitpointsLevel) {
            // Non-positive hitpoints or level give no choice, so makeRoom reports no room.
            if (hitpoints <= 0 || hitpointsLevel <= 0) return null;
            final List<SpawnActions.InventoryItem> candidates = new ArrayList<>();
            for (SpawnActions.InventoryItem candidate : inventory) {
                if (!Planner.isSupplyWarning(candidate.name)
                        || !foodIds.contains(candidate.itemId)) continue;
                final long lootCount = loot.stream()
                        .filter(entry -> entry.itemId == candidate.itemId)
                        .mapToLong(entry -> entry.quantity).sum();
                if (lootCount <= 0L) continue;
                candidates.add(candidate);
            }
            // A single candidate food type is never given up.
            if (candidates.size() < 2) return null;
            for (SpawnActions.InventoryItem candidate : candidates) {
                final long lootCount = loot.stream()
                        .filter(entry -> entry.itemId == candidate.itemId)
                        .mapToLong(entry -> entry.quantity).sum();
                final long inventoryCount = inventory.stream()
                        .filter(item -> item.itemId == candidate.itemId).count();
                // lootCount sums quantities while inventoryCount counts slots: three slots holding
                // one each give 3 and 3 and are chosen, while one slot holding 5 gives 5 and 1 and
                // is skipped. The first match in inventory order is returned.
                if (lootCount == inventoryCount) {
                    return new SpareChoice(candidate,
                            hitpoints < hitpointsLevel ? "Eat" : "Drop");
                }
            }
            return null;
        }

        /**
         * fits is checked again after the food lookup, and the choice is confirmed as still
         * current before apply runs; a null choice or a stale one returns false without acting.
         */
        static boolean makeRoom(final MakeRoomSteps steps) throws Exception {
            steps.checkpoint();
            if (steps.fits()) return true;
            final SpareChoice choice = steps.food();
            if (choice == null) return false;
            steps.checkpoint();
            if (steps.fits()) return true;
            if (!steps.current(choice)) return false;
            steps.apply(choice);
            steps.checkpoint();
            return steps.confirmSpace();
        }

        /**
         * Food ids are supply-warning items whose definition lists an "Eat" action, matched
         * case-insensitively; stat 3's current value and statValue are passed as hitpoints and
         * level.
         */
        static SpareChoice findSpareFood() throws Exception {
            final List<SpawnActions.InventoryItem> inventory =
                    SpawnActions.items(3214);
            final Set<Integer> foodIds = new HashSet<>();
            for (SpawnActions.InventoryItem candidate : inventory) {
                if (!Planner.isSupplyWarning(candidate.name)) continue;
                if (Arrays.stream(SpawnActions.loadNativeItem(candidate.itemId).actions)
                        .anyMatch("Eat"::equalsIgnoreCase)) foodIds.add(candidate.itemId);
            }
            return chooseSpareItem(inventory,
                    SpawnActions.inventoryQuantities(), foodIds,
                    SpawnActions.currentStat(3), SpawnActions.statValue(3));
        }

        static void ensureLootSpace(final long runId,
                final GroundLoot.GroundItem candidate) throws Exception {
            // A one-element array lets the lambda hand makeRoom's result back out of the scope.
            final boolean[] cleared = new boolean[1];
            SharedSafety.runInSafeScope(() -> cleared[0] = makeRoom(new MakeRoomSteps() {
                @Override public void checkpoint() throws Exception {
                    BloodReaverBot.checkpoint(runId);
                }

                @Override public boolean fits() throws Exception {
                    // Stackability comes from the C field of the definition returned by rs.d.k's f
                    // method; a null candidate stays non-stackable, so only the slot count
                    // decides.
                    boolean stackable = false;
                    if (candidate != null) {
                        final Object definition = Class.forName("rs.d.k", false, ThievingAgent.clientLoader)
                                .getMethod("f", int.class).invoke(null, candidate.itemId);
                        stackable = Boolean.TRUE.equals(ThievingAgent.getField2(definition, "C"));
                    }
                    return hasLootSpace(candidate, SpawnActions.inventoryQuantities(),
                            SpawnActions.items(3214).size(),
                            stackable);
                }

                @Override public SpareChoice food() throws Exception {
                    return findSpareFood();
                }

                @Override public boolean current(SpareChoice choice) throws Exception {
                    // Refuses while hasMalice is true, and requires a fresh findSpareFood to pick
                    // the same item id, slot and action, so a changed inventory stops the action.
                    return !BloodReaverBot.hasMalice() && choice.matches(findSpareFood());
                }

                @Override public void apply(SpareChoice choice) throws Exception {
                    ThievingAgent.setStatus("Blood Reavers: " + (choice.action.equals("Eat")
                            ? "eating" : "dropping one") + " spare " + choice.item.name
                            + " to make loot space...");
                    BankHelper.closeBankPrompt(runId);
                    // current is passed as the recheck, so the same conditions guard the moment
                    // the item is used.
                    SpawnActions.useItemIf(runId, choice.item, choice.action,
                            () -> current(choice), () -> {
                                // For a Drop, this callback records the item id, player tile
                                // and plane through markTileRetry.
                                if (choice.action.equals("Drop")) BloodReaverBot.markTileRetry(
                                        choice.item.itemId, ThievingAgent.playerTile(), ThievingAgent.plane());
                            });
                }

                @Override public boolean confirmSpace() throws Exception {
                    // Polls about every 100 ms, up to 2500 ms, for as long as the run is current;
                    // a run that ends early returns false.
                    final long deadline = ThievingAgent.nowMillis() + 2500L;
                    while (ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < deadline) {
                        checkpoint();
                        if (SpawnActions.items(3214).size() < 28) {
                            BloodReaverBot.lootBag.applyFullPending();
                            return true;
                        }
                        ThievingAgent.pause2(runId, 100L);
                    }
                    return false;
                }
            }));
            BloodReaverBot.checkpoint(runId);
            if (!cleared[0]) {
                throw new BloodReaverBot.TripAbortedException(
                        "inventory full; no safely expendable food or no confirmed free slot");
            }
            // Also covers the path where fits was already true and confirmSpace never ran.
            if (SpawnActions.items(3214).size() < 28) {
                BloodReaverBot.lootBag.applyFullPending();
            }
        }

        /** The exact eligible item copy and action chosen by the selector. */
        static final class SpareChoice {
            final SpawnActions.InventoryItem item;
            final String action;

            SpareChoice(SpawnActions.InventoryItem item, String action) {
                this.item = item;
                this.action = action;
            }

            /**
             * Compares item id, slot and action only; a null other never matches.
             */
            boolean matches(SpareChoice other) {
                return other != null && item.itemId == other.item.itemId
                        && item.slot == other.item.slot && action.equals(other.action);
            }
        }

        /**
         * makeRoom calls these in the order checkpoint, fits, food, checkpoint, fits, current,
         * apply, checkpoint, confirmSpace, stopping at the first decisive result.
         */
        interface MakeRoomSteps {
            void checkpoint() throws Exception;
            boolean fits() throws Exception;
            SpareChoice food() throws Exception;
            boolean current(SpareChoice choice) throws Exception;
            void apply(SpareChoice choice) throws Exception;
            boolean confirmSpace() throws Exception;
        }

    private InventorySpace() {}
}
