package solritec.core;

import java.awt.Point;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

final class ImplingLoadout extends Settings {
    private static Object activePet;
    private static Object lastSeenState;

    static void resetPetCache() { activePet = null; lastSeenState = ThievingAgent.client; }
    static boolean isBankPrompt(String option) { return BankOpening.isDepositCarriedCommand(option); }

    /**
     * Runs on the game thread, and the run id is checked before the client field is touched. The
     * value is read back after writing, so a write that does not stick fails here rather than
     * later. A field that is not a static int also stops departure.
     */
    static void hidePlayerAttackOptions(long runId) throws Exception {
        GameThreadDispatcher.runOnGameThread(() -> {
            ThievingAgent.checkRunning(runId);
            // The client's player attack option setting; 3 means Hidden.
            Field option = Class.forName("rs.f.a", false, ThievingAgent.clientLoader).getField("bi");
            if (option.getType() == int.class && Modifier.isStatic(option.getModifiers())) {
                option.setInt(null, 3);
                if (option.getInt(null) != 3) throw new ThievingAgent.RunStopException("Player attack options could not be hidden.");
                ThievingAgent.log("Player attack options set to Hidden; native player Attack dispatch is also blocked.");
                return;
            }
            throw new ThievingAgent.RunStopException("Player attack options are unreadable; no wilderness departure.");
        });
    }

    static boolean matchesYoshiPet(String name, int familiarer, int packedTile) {
        return SlayerTasks.normalize(name).matches("enchanted yoshi(?: pet)?") && Planner.isPackedIndex(familiarer, packedTile);
    }

    static boolean hasActiveYoshi() throws Exception {
        // A different client object drops the remembered pet, so an entity from an earlier client
        // is never matched.
        if (lastSeenState != ThievingAgent.client) resetPetCache();
        int packedTile = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di"));
        // Two tests in order. The first is a direct pet match, which also caches the entity. The
        // second is a fallback against the cached entity, weighted by distance from the player.
        for (SpawnActions.NearbyEntity npc : SpawnActions.findNearbyUnbounded(null)) {
            if (!SlayerTasks.normalize(npc.name).matches("enchanted yoshi(?: pet)?")) continue;
            int familiarer = ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "m"));
            if (matchesYoshiPet(npc.name, familiarer, packedTile)) {
                activePet = npc.entity;
                return true;
            }
            if (WaitTracker.isMatchingTarget(npc.entity, activePet, familiarer, ThievingAgent.playerTile().distance(npc.location))) return true;
        }
        return false;
    }

    static void restoreYoshiPet(long runId) throws Exception {
        // Summons at most one item, then always waits up to 10 s. If no pet item has a Summon
        // action, that wait is what fails.
        if (hasActiveYoshi()) return;
        for (SpawnActions.InventoryItem item : SpawnActions.items(3214)) {
            if (!SlayerTasks.normalize(item.name).matches("enchanted yoshi(?: pet)?")) continue;
            String action = java.util.Arrays.stream(SpawnActions.loadNativeItem(item.itemId).actions)
                .filter(Objects::nonNull).filter(value -> value.equalsIgnoreCase("Summon"))
                .findFirst().orElse(null);
            if (action != null) {
                SpawnActions.useItem(runId, item, action);
                break;
            }
        }
        ThievingAgent.waitUntil(runId, ImplingLoadout::hasActiveYoshi, 10000, "The saved Implings loadout did not restore your owned Enchanted Yoshi; save the pet in that loadout before wilderness departure.");
    }

    /**
     * Returns false as soon as a pet is seen, and true when 8 s pass without one. A stopped run
     * throws instead of returning.
     */
    static boolean waitForActiveYoshi(long runId) throws Exception {
        long deadline = ThievingAgent.nowMillis() + 8000;
        while (ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < deadline) {
            if (hasActiveYoshi()) return false;
            ThievingAgent.pause2(runId, 100);
        }
        if (!ThievingAgent.isRunCurrent(runId)) throw new ThievingAgent.NotRunningException();
        return !hasActiveYoshi();
    }

    static void bankImplings(long runId) throws Exception { bankAtHome(runId, "Implings"); }

    static void bankAtHome(long runId, String journey) throws Exception {
        if (!SharedSafety.isHomeArrived()) throw new ThievingAgent.RunStopException(journey + " banking requires a settled home arrival.");
        if (journey.equals("Implings")) { BankAllRoutine.bankAllForImplings(runId); return; }
        // The worn gear snapshot is taken before the deposit. Afterwards every originally worn
        // item must still be in the same slot with the same id. Items that were newly worn are not
        // checked.
        List<SpawnActions.InventoryItem> originalEquipment = SpawnActions.items(1688);
        boolean yoshiWasActive = journey.equals("Implings") && hasActiveYoshi();
        openBank(runId, journey);

        ThievingAgent.log("Impling bank: native bank window confirmed; root=" + BankHelper.getPrimaryId() + ".");
        ThievingAgent.setStatus(journey + ": depositing inventory and looting bag at home...");
        if (!BankOpening.depositCarriedItems(runId)) {
            writeBankDiagnostics("Deposit carried items button was not recognized");
            throw new ThievingAgent.RunStopException("Deposit carried items was not recognized in the open bank; no loadout was spawned. Check impling-bank-check.txt.");
        }
        ThievingAgent.waitUntil(runId, () -> SpawnActions.items(3214).isEmpty(), 10000,
            "Bank inventory did not empty the inventory; no loadout was spawned.");
        List<SpawnActions.InventoryItem> currentEquipment = SpawnActions.items(1688);
        for (SpawnActions.InventoryItem worn : originalEquipment) {
            boolean stillSame = currentEquipment.stream()
                .anyMatch(value -> value.slot == worn.slot && value.itemId == worn.itemId);
            if (!stillSame) throw new ThievingAgent.RunStopException("Bank inventory unexpectedly changed equipped gear; take over control.");
        }
        if (yoshiWasActive) {
            ThievingAgent.waitUntil(runId, () -> LocalPlayer.current().isLoaded(), 12000, "The bank arrival is still loading.");
            ThievingAgent.waitUntil(runId, ImplingLoadout::hasActiveYoshi, 8000,
                "The active Enchanted Yoshi is no longer confirmed after banking.");
        }
        BankHelper.closeBankPrompt(runId);
        BreakScheduler.requestBreak(runId);
    }

    static void openBank(long runId, String journey) throws Exception {
        if (!SharedSafety.isHomeArrived()) throw new ThievingAgent.RunStopException(journey + " bank access requires a settled home arrival.");
        if (!BankOpening.isBankRoot(BankHelper.getPrimaryId())) {
            ThievingAgent.setStatus(journey + ": opening the bank with Talk-to Banker...");
            BankHelper.closeBankPrompt(runId);
            try {
                BankOpening.openBank(new BankOpening.BankOpenSteps() {
                    private int requests;
                    @Override public long time() { return ThievingAgent.nowMillis(); }
                    @Override public void checkpoint() throws Exception { ThievingAgent.checkRunning(runId); }
                    @Override public boolean opened() throws Exception { return BankOpening.isBankRoot(BankHelper.getPrimaryId()); }
                    @Override public boolean dialogue() throws Exception { return BankHelper.getOpenId() != -1 || ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) != 0; }
                    @Override public boolean approaching() throws Exception { return LocalPlayer.current().isMoving(); }
                    @Override public boolean speak(String option) throws Exception {
                        // False on the first request only, true on every later one. This is passed
                        // to the interaction as its talk flag.
                        boolean talk = requests++ > 0;
                        List<SpawnActions.NearbyEntity> matches = SpawnActions.findNearbyMatching(value -> SlayerTasks.normalize(value).equals("banker"));
                        Point playerTile = ThievingAgent.playerTile();
                        // Nearest banker to the player first. The ordering is by squared distance,
                        // which gives the same order without a square root.
                        matches.sort(Comparator.comparingDouble(npc -> playerTile.distanceSq(npc.location)));
                        // For "Bank", the Bank row is tried first and Talk-to is the fallback.
                        String[] verbs = option.equals("Bank") ? new String[] { option, "Talk-to"} : new String[] { option };
                        for (String verb : verbs) {
                            // Every verb is tried on every banker before the next verb is tried.
                            // The first confirmed interaction hands off to the banker dialogue and
                            // ends the search.
                            for (SpawnActions.NearbyEntity npc : matches) {
                                if (ObjectInteraction.interactWithTarget(new ObjectInteraction.InteractionTarget() {
                                    @Override public void checkpoint() throws Exception { ThievingAgent.checkRunning(runId); }
                                    @Override public boolean current() throws Exception { return SpawnActions.isStillPresent(npc) && SharedSafety.isHomeArrived(); }
                                    @Override public boolean interact() throws Exception {
                                        return SpawnActions.tryActionGuarded(runId, npc, verb,
                                            () -> {
                                                ThievingAgent.log("Impling bank: direct " + verb + " Banker dispatched; npc=" + npc.id
                                                    + " index=" + npc.index + " tile=" + npc.location);
                                                writeBankDiagnostics(verb + " sent");
                                            },
                                            () -> SpawnActions.isStillPresent(npc) && SharedSafety.isHomeArrived());
                                    }
                                    @Override public void approach() throws Exception { ThievingAgent.setStatus(journey + ": recovering the Banker approach..."); WalkController.walkTo(runId, ThievingAgent.entityTile(npc.entity)); }
                                }, talk)) {
                                    VintageExchange.talkToBanker(runId, npc, verb);
                                    return true;
                                }
                            }
                        }
                        writeBankDiagnostics("No Talk-to menu row found");
                        return false;
                    }
                    @Override public boolean chooseBank() throws Exception {
                        return ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) == 0
                            && BankHelper.clickInRoot(runId, BankHelper.getOpenId(), BankOpening::isBankCommand);
                    }
                    @Override public boolean continueDialogue() throws Exception {
                        return ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) == 0 && BankHelper.getOpenId() != -1
                            && BankHelper.dismissContinue(runId);
                    }
                    @Override public void pause(long milliseconds) throws Exception { ThievingAgent.pause2(runId, milliseconds); }
                });
            } catch (ThievingAgent.RunStopException failure) {
                writeBankDiagnostics("Bank opening failed: " + failure.getMessage());
                throw failure;
            }
        }
        ThievingAgent.log("Impling bank: native bank window confirmed; root=" + BankHelper.getPrimaryId() + ".");
    }

    /**
     * Overwrites the same file on each call, so it holds only the latest headline. Any failure
     * while gathering or writing is logged and swallowed, so it never replaces the error being
     * reported.
     */
    private static void writeBankDiagnostics(String headline) {
        try {
            String diagnostics = headline + "\nmain=" + BankHelper.getPrimaryId() + " dialogue=" + BankHelper.getOpenId()
                + " prompt=" + ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) + " state=" + ThievingAgent.gameState
                + " nativeFrameAgeMs=" + (ThievingAgent.nowMillis() - GameThreadDispatcher.lastFrameMs)
                + " carriedItemButtons=" + BankOpening.listDepositCandidates(BankHelper.getPrimaryId())
                + "\n" + LocalPlayer.current().describe() + "\n";
            Files.writeString(ThievingAgent.scriptDirectory().resolve("impling-bank-check.txt"), diagnostics);
            ThievingAgent.log("Impling bank state: " + diagnostics.replace('\n', ' '));
        } catch (Exception failure) {
            ThievingAgent.log("Bank diagnostics failed: " + ThievingAgent.describeError(failure));
        }
    }

    static void ensureButterflyNet(long runId, int chosenItemId) throws Exception {
        // Accepts the net either already in slot 3 or still carried. A net held in slot 3 wins,
        // and then nothing is equipped.
        ThievingAgent.waitUntil(runId, () -> SpawnActions.items(1688).stream()
                .anyMatch(worn -> worn.slot == 3 && worn.itemId == chosenItemId && isButterflyNet(worn.name))
                || SpawnActions.items(3214).stream()
                .anyMatch(carried -> carried.itemId == chosenItemId && isButterflyNet(carried.name)),
            10000, "The saved butterfly net has not arrived from the Implings loadout.");
        if (SpawnActions.items(1688).stream()
            .anyMatch(worn -> worn.slot == 3 && worn.itemId == chosenItemId && isButterflyNet(worn.name))) return;
        SpawnActions.InventoryItem carried = SpawnActions.items(3214).stream()
            .filter(item -> item.itemId == chosenItemId && isButterflyNet(item.name)).findFirst().orElse(null);
        if (carried == null) throw new ThievingAgent.RunStopException("The Implings loadout needs a Blood, Cursed, Infernal or Elderblood butterfly net.");
        String equipAction = java.util.Arrays.stream(SpawnActions.loadNativeItem(carried.itemId).actions)
            .filter(Objects::nonNull).filter(value -> value.matches("(?i)wield|equip"))
            .findFirst().orElse(null);
        if (equipAction == null) throw new ThievingAgent.RunStopException("The saved butterfly net has no validated equip action.");
        SpawnActions.useItem(runId, carried, equipAction);
        // Confirmation checks only that the item id is now in slot 3.
        ThievingAgent.waitUntil(runId, () -> SpawnActions.items(1688).stream()
            .anyMatch(worn -> worn.slot == 3 && worn.itemId == carried.itemId), 5000,
            "Equipping the saved butterfly net was not confirmed.");
        ThievingAgent.log("Impling hunting: " + carried.name + " equipped; ranged weapon reserved for Guardian imp.");
    }

    static boolean isButterflyNet(String name) {
        return SlayerTasks.normalize(name).matches("(?:blood|cursed|infernal|elderblood) butterfly net");
    }

    static int butterflyNetTier(String name) {
        String clean = SlayerTasks.normalize(name);
        // Longer prefixes are tested first. For example, "elderblood butterfly net" gives 4,
        // "cursed butterfly net" gives 2 and "blood butterfly net" gives 1.
        return clean.startsWith("elderblood ") ? 4
            : clean.startsWith("infernal ") ? 3
            : clean.startsWith("cursed ") ? 2 : isButterflyNet(clean) ? 1 : 0;
    }

    static void equipCombatWeapon(long runId) throws Exception {
        equipBestWeapon(runId, false);
    }

    static void equipPoltergust(long runId) throws Exception {
        equipBestWeapon(runId, true);
    }

    private static boolean isUsableWeapon(SpawnActions.InventoryItem item, boolean imping) throws Exception {
        CombatKitChecker.LoadoutItem definition = SpawnActions.loadNativeItem(item.itemId);
        return imping ? Settings.isPoltergustWeapon(definition)
            : FightTimer.hasBowEquipped(item.name, definition.actions);
    }

    private static void equipBestWeapon(long runId, boolean imping) throws Exception {
        List<SpawnActions.InventoryItem> worn = SpawnActions.items(1688);
        SpawnActions.InventoryItem best = null;
        List<SpawnActions.InventoryItem> loadout = new ArrayList<>(SpawnActions.items(3214));
        // Candidates are everything carried plus whatever is in slot 3. This lets an already worn
        // weapon win without any equip step.
        for (SpawnActions.InventoryItem item : worn) if (item.slot == 3) loadout.add(item);
        // Sorted by descending tier or bow range, then by ascending item id. For example, ranges 9
        // and 7 put the 9 first, and equal ranges put the lower id first.
        loadout.sort(Comparator.<SpawnActions.InventoryItem>comparingInt(item -> -(imping ? Settings.tierOf(item.name)
            : FightTimer.bowRange(item.name))).thenComparingInt(item -> item.itemId));
        // The highest-ranked item that also passes the definition check is chosen. A high-ranked
        // item that fails the check is skipped.
        for (SpawnActions.InventoryItem candidate : loadout) if (isUsableWeapon(candidate, imping)) {
            best = candidate;
            break;
        }
        if (best == null) throw new ThievingAgent.RunStopException(imping
            ? "Save an equippable Poltergust T1, T2 or T3 in the selected Impling loadout."
            : "Save a Swift bow or loaded blowpipe in the selected Impling loadout for Guardian combat.");
        boolean alreadyWorn = false;
        for (SpawnActions.InventoryItem item : worn) if (item.slot == 3 && item.itemId == best.itemId) {
            alreadyWorn = true;
            continue;
        }
        if (alreadyWorn) return;
        final SpawnActions.InventoryItem mainWeapon = best;
        String equip = java.util.Arrays.stream(SpawnActions.loadNativeItem(best.itemId).actions)
            .filter(Objects::nonNull).filter(action -> action.matches("(?i)wield|equip"))
            .findFirst().orElse(null);
        if (equip == null) throw new ThievingAgent.RunStopException("The guardian weapon has no validated equip action.");
        SpawnActions.useItem(runId, best, equip);
        ThievingAgent.waitUntil(runId, () -> SpawnActions.items(1688).stream()
            .anyMatch(value -> value.slot == 3 && value.itemId == mainWeapon.itemId), 5000,
            "The guardian weapon equip was not confirmed.");
        ThievingAgent.log("Impling combat weapon equipped and confirmed: " + best.name + " (#" + best.itemId + ").");
    }

    private static boolean isRangedWeapon(SpawnActions.InventoryItem item) throws Exception {
        return FightTimer.hasBowEquipped(item.name, SpawnActions.loadNativeItem(item.itemId).actions);
    }

    static CombatKitChecker resolveLoadout(LoadoutResolver.SavedLoadout loadout) throws Exception {
        try { return buildLoadoutKit(loadout.itemQuantities, loadout.equipmentIds, SpawnActions::loadNativeItem); }
        catch (ThievingAgent.RunStopException failure) { throw new ThievingAgent.RunStopException("Loadout '" + loadout.displayName + "': " + failure.getMessage()); }
    }

    static CombatKitChecker buildLoadoutKit(Map<Integer, Long> quantities,
                                       Map<Integer, Integer> equipment,
                                       CombatKitChecker.ItemLookup lookup) throws Exception {
        // Copies are taken so the net swap below never alters the caller's maps.
        quantities = new HashMap<>(quantities);
        equipment = new HashMap<>(equipment);
        List<CombatKitChecker.LoadoutItem> inventory = new ArrayList<>();
        for (int itemId : quantities.keySet()) inventory.add(lookup.get(itemId));

        boolean net = inventory.stream().anyMatch(item -> isButterflyNet(item.name));
        for (int itemId : equipment.values()) net |= isButterflyNet(lookup.get(itemId).name);
        boolean ranged = inventory.stream().anyMatch(item -> FightTimer.hasBowEquipped(item.name, item.actions));
        for (int itemId : equipment.values()) {
            CombatKitChecker.LoadoutItem item = lookup.get(itemId);
            ranged |= FightTimer.hasBowEquipped(item.name, item.actions);
        }
        // No ranged weapon stops the build at once. The other gaps are collected and reported
        // together.
        if (!ranged) throw new ThievingAgent.RunStopException("Save a Swift bow or loaded blowpipe in the selected Impling loadout for Guardian imp combat.");

        List<String> missing = new ArrayList<>();
        if (!net) missing.add("Blood/Cursed/Infernal/Elderblood butterfly net");
        if (inventory.stream().noneMatch(item -> SlayerTasks.normalize(item.name).equals("enchanted heart")))
            missing.add("Enchanted heart");
        if (inventory.stream().noneMatch(item -> Planner.isSupplyWarning(item.name))) missing.add("usable food");
        if (inventory.stream().noneMatch(item -> Planner.isDeathWarning(item.name))) missing.add("restore doses");
        if (inventory.stream().noneMatch(ImplingLoadout::isOpenableBag)) missing.add("looting bag with Open or Close action");
        if (!missing.isEmpty()) throw new ThievingAgent.RunStopException("Missing from saved Impling kit: " + String.join(", ", missing));

        // Without a net in slot 3, the best carried net moves from the inventory into that slot.
        Integer chosenNet = equipment.get(3);
        // Slot 3 is kept only when it already holds a net. Any other slot 3 item is moved back
        // into the quantities below.
        if (chosenNet == null || !isButterflyNet(lookup.get(chosenNet).name)) {
            Integer bestNet = null;
            // Ids are iterated in ascending order and a replacement needs a strictly higher tier,
            // so ties keep the lowest id. For example, cursed (2) and infernal (3) choose the
            // infernal net.
            for (int itemId : new TreeSet<>(quantities.keySet())) {
                if (isButterflyNet(lookup.get(itemId).name)
                    && (bestNet == null || butterflyNetTier(lookup.get(itemId).name)
                        > butterflyNetTier(lookup.get(bestNet).name))) bestNet = itemId;
            }
            if (bestNet == null) throw new ThievingAgent.RunStopException("The Implings loadout must supply a Blood, Cursed, Infernal or Elderblood butterfly net to equip for catching.");
            if (chosenNet != null) quantities.merge(chosenNet, 1L, Long::sum);
            // Takes one net out of the carried stack. A count of 2 becomes 1, and a count of 1
            // removes the entry.
            quantities.compute(bestNet, (ignored, count) -> count == 1 ? null : count - 1);
            equipment.put(3, bestNet);
        }
        return CombatKitChecker.forButterflyNet(quantities, equipment, lookup);
    }

    static boolean isLootingBag(String name) { return LootRules.isLootingBag(name); }

    static String stripLootingBagState(String name) {
        // Only one trailing state suffix is removed. For example, "looting bag (closed)" becomes
        // "looting bag".
        return SlayerTasks.normalize(name).replaceFirst(" \\((?:open|opened|closed)\\)$", "");
    }

    static boolean isOpenableBag(CombatKitChecker.LoadoutItem item) {
        return isLootingBag(item.name) && java.util.Arrays.stream(item.actions)
            .filter(Objects::nonNull).anyMatch(action -> action.matches("(?i)open|close"));
    }

    static void openLootingBag(long runId) throws Exception {
        ThievingAgent.waitUntil(runId, () -> SpawnActions.items(3214).stream().anyMatch(item -> isLootingBag(item.name)), 10000,
            "The saved looting bag did not arrive from the selected loadout.");
        SpawnActions.InventoryItem bag = SpawnActions.items(3214).stream().filter(item -> isLootingBag(item.name))
            .findFirst().orElseThrow(() -> new ThievingAgent.RunStopException("looting bag missing after loadout."));
        CombatKitChecker.LoadoutItem definition = SpawnActions.loadNativeItem(bag.itemId);
        // A Close action means the bag is already open, so no Open is sent.
        if (LootRules.hasClose(definition.actions)) return;
        if (!isOpenableBag(definition)) throw new ThievingAgent.RunStopException("The carried looting bag has no native Open action.");
        SpawnActions.useItem(runId, bag, "Open");
        // Waits up to 4 s for any carried bag to show a Close action.
        ThievingAgent.waitUntil(runId, () -> {
            for (SpawnActions.InventoryItem item : SpawnActions.items(3214)) {
                if (isLootingBag(item.name) && LootRules.hasClose(SpawnActions.loadNativeItem(item.itemId).actions)) return true;
            }
            return false;
        }, 4000, "Opening looting bag was not acknowledged; no wilderness teleport was sent.");
    }

    static boolean hasGuardianLoadout(List<SpawnActions.InventoryItem> backpack,
                                      List<SpawnActions.InventoryItem> equipment) throws Exception {
        return isCompleteLoadout(backpack, equipment, SpawnActions::loadNativeItem);
    }

    static boolean isCompleteLoadout(List<SpawnActions.InventoryItem> backpack,
                                     List<SpawnActions.InventoryItem> equipment,
                                     CombatKitChecker.ItemLookup itemLookup) throws Exception {
        SpawnActions.InventoryItem bag = backpack.stream().filter(item -> isLootingBag(item.name)).findFirst().orElse(null);
        // The bag counts only when its definition already offers Close, which is the same open
        // test used by openLootingBag.
        boolean bagIsOpenable = bag != null && LootRules.hasClose(itemLookup.get(bag.itemId).actions);
        boolean bowCarried = false;
        for (SpawnActions.InventoryItem item : backpack) bowCarried |= FightTimer.hasBowEquipped(item.name, itemLookup.get(item.itemId).actions);
        // The net must be worn in slot 3, and the ranged weapon must be carried. The heart is
        // matched on its raw name, ignoring case. The backpack must hold fewer than 28 entries.
        return equipment.stream().anyMatch(item -> item.slot == 3 && isButterflyNet(item.name))
            && bagIsOpenable && bowCarried
            && backpack.stream().anyMatch(item -> item.name.equalsIgnoreCase("Enchanted heart"))
            && SharedSafety.firstEdible(backpack) != null && SharedSafety.findRestore(backpack) != null
            && backpack.size() < 28;
    }

    private ImplingLoadout() { }
}
