/*
 * Checks each combat style's equipment set and carries out a switch to one of them, with the
 * sequencing and checks in switchGear and every game interaction behind the GearHooks interface.
 * StyleLoadout validates and freezes one slot-to-item map per style. switchGear first confirms
 * that every target item is worn or carried. It frees one inventory slot when a two-handed weapon
 * will push both weapon and offhand into the inventory, equips the changed slots with the weapon
 * last, and then rereads every slot. applyGearStyleWithHook binds the hooks to the live client,
 * reading containers on the game thread and running the caller's hook at each checkpoint.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntUnaryOperator;

final class GearSwitch {
    enum Style { MELEE, RANGED, MAGIC }

    /**
     * Holds the gear for each style, keyed by equipment slot and then item id. The constructor
     * rejects the whole set if any style fails a check, so a built instance always has an entry
     * for all three styles.
     */
    static final class StyleLoadout {
        /**
         * One unmodifiable slot-to-item map per Style, made with Map.copyOf, so later changes to
         * the caller's maps do not reach it.
         */
        final Map<Style, Map<Integer, Integer>> styleItems;
        /**
         * Item ids that take both hands; the end of the constructor requires each of them to
         * appear in some style.
         */
        final Set<Integer> twoHandedWeapons;
        /**
         * With no two-handed weapons, both the offhand check below and the free-slot branch in
         * switchGear never trigger.
         */
        StyleLoadout(Map<Style, Map<Integer, Integer>> styles) { this(styles, Set.of()); }
        StyleLoadout(Map<Style, Map<Integer, Integer>> styles, Set<Integer> twoHanded) {
            EnumMap<Style, Map<Integer, Integer>> copy = new EnumMap<>(Style.class);
            for (Style style : Style.values()) {
                Map<Integer, Integer> items = styles.get(style);
                // Slot 3 holds the weapon; getOrDefault returns -1 for an absent key, so a missing
                // weapon and a negative id fail alike.
                if (items == null || items.getOrDefault(3, -1) < 0)
                    throw new IllegalArgumentException("Each CoX style needs a weapon");
                for (Map.Entry<Integer, Integer> item : items.entrySet())
                    if (item.getKey() < 0 || item.getValue() < 0)
                        throw new IllegalArgumentException("Invalid equipment slot/item");
                // A set of the values smaller than the map means one item id is listed under two
                // slots; for example, {3:100, 5:100} gives a set of size 1 against a map of size
                // 2.
                if (new HashSet<>(items.values()).size() != items.size())
                    throw new IllegalArgumentException("One item cannot occupy two equipment slots");
                // Slot 5 is the offhand; a style whose weapon is listed in twoHanded may not have
                // any entry for it.
                if (twoHanded.contains(items.get(3)) && items.containsKey(5))
                    throw new IllegalArgumentException("A two-handed weapon cannot share an offhand");
                copy.put(style, Map.copyOf(items));
            }
            styleItems = Collections.unmodifiableMap(copy);
            twoHandedWeapons = Set.copyOf(twoHanded);
            // Must run after styleItems is assigned, because allItems reads it; a two-handed id
            // that no style uses is rejected.
            if (!allItems().containsAll(twoHandedWeapons)) throw new IllegalArgumentException(
                    "Unknown two-handed switch weapon");
        }
        /**
         * Builds a fresh union of every style's item ids on each call; an item used by several
         * styles appears once.
         */
        Set<Integer> allItems() {
            Set<Integer> items = new HashSet<>();
            for (Map<Integer, Integer> style : styleItems.values()) items.addAll(style.values());
            return items;
        }
        /**
         * Needed item ids that are absent from carriedOrWorn, sorted ascending by the TreeSet; an
         * empty list means every item is present.
         */
        List<Integer> missingItems(Collection<Integer> carriedOrWorn) {
            Set<Integer> missing = new TreeSet<>(allItems());
            missing.removeAll(carriedOrWorn);
            return List.copyOf(missing);
        }
    }

    /**
     * Compares each requirement with realLevels for that skill index and stops at the first
     * failure. A malformed entry throws IllegalArgumentException, while a level that is too low
     * throws IllegalStateException, so callers can tell bad configuration from an untrained
     * account. An empty map passes.
     */
    static void requireSkills(Map<Integer, Integer> requirements, IntUnaryOperator realLevels) {
        for (Map.Entry<Integer, Integer> requirement : requirements.entrySet()) {
            int skill = requirement.getKey(), level = requirement.getValue();
            // Bounds are checked before realLevels is called: skill index 0..22 and level 1..99.
            if (skill < 0 || skill >= 23 || level < 1 || level > 99)
                throw new IllegalArgumentException("Invalid CoX skill requirement");
            if (realLevels.applyAsInt(skill) < level) throw new IllegalStateException(
                    "CoX requires skill #" + skill + " level " + level + "; train this account before starting");
        }
    }

    /**
     * Every read and action switchGear needs, so its ordering can run without a live client;
     * checkpoint may throw to abort the switch between steps.
     */
    interface GearHooks {
        void checkpoint() throws Exception;
        Map<Integer, Integer> worn() throws Exception; Set<Integer> carried() throws Exception;
        int freeSlots() throws Exception; void makeRoom(int slots) throws Exception;
        void equip(int slot, int item) throws Exception; boolean acknowledged(int slot, int item) throws Exception;
    }

    /**
     * Nothing is equipped until every target item is confirmed either worn in its slot or carried,
     * so a missing item stops the run with the current gear unchanged.
     */
    static void switchGear(StyleLoadout loadout, Style style, GearHooks hooks) throws Exception {
        Map<Integer, Integer> items = loadout.styleItems.get(style);
        // This snapshot serves only the presence check and the free-slot decision; the equip loop
        // below rereads worn and carried for each slot.
        hooks.checkpoint(); Map<Integer, Integer> worn = hooks.worn(); Set<Integer> carried = hooks.carried();
        for (Map.Entry<Integer, Integer> item : items.entrySet())
            if (!Objects.equals(worn.get(item.getKey()), item.getValue()) && !carried.contains(item.getValue()))
                throw new ThievingAgent.RunStopException("CoX " + style + " switch item missing: #"
                        + item.getValue() + " (slot " + item.getKey() + ")");
        // a new two-handed weapon over a worn weapon and offhand needs one inventory slot
        boolean twoHandedGainsOpenSlot = loadout.twoHandedWeapons.contains(items.get(3))
                && !Objects.equals(worn.get(3), items.get(3)) && worn.containsKey(3) && worn.containsKey(5);
        // Example: wearing a weapon and an offhand and switching to a different two-handed weapon,
        // two items enter the inventory but only one leaves it, so requiredSlots is 1. In every
        // other case it is 0, and the branch below runs only if freeSlots reports a negative
        // count.
        int requiredSlots = twoHandedGainsOpenSlot ? 1 : 0;
        if (hooks.freeSlots() < requiredSlots) {
            // checkpoint runs between making room and recounting, so a stop during eating ends the
            // switch; if the slot is still missing, the run stops before any equip is sent.
            hooks.makeRoom(requiredSlots); hooks.checkpoint();
            if (hooks.freeSlots() < requiredSlots) throw new ThievingAgent.RunStopException(
                    "CoX needs one free inventory slot for the two-handed weapon switch.");
        }
        List<Integer> changes = new ArrayList<>(items.keySet());
        // Every other slot sorts by its own number, so slots {0, 3, 4, 5} are handled in the order
        // 0, 4, 5, 3.
        changes.sort(Comparator.comparingInt(slot ->
                slot == 3 ? 100 : slot == 5 ? 99 : slot)); // offhand second to last, weapon last
        for (int slot : changes) {
            hooks.checkpoint(); int wanted = items.get(slot);
            // A slot that already holds its item is skipped, so switching to the style already
            // worn sends no equip.
            if (Objects.equals(hooks.worn().get(slot), wanted)) continue;
            // Carried is reread for each slot because earlier equips in this loop move items
            // between inventory and equipment.
            if (!hooks.carried().contains(wanted)) throw new ThievingAgent.RunStopException(
                    "CoX switch item disappeared before equipping: #" + wanted);
            hooks.equip(slot, wanted);
            // Each equip must be confirmed before the next slot is handled; an unconfirmed change
            // stops the run instead of going on with the rest.
            if (!hooks.acknowledged(slot, wanted)) throw new ThievingAgent.RunStopException(
                    "CoX equipment switch was not confirmed: #"+wanted);
        }
        // Final reread of every slot catches an item that a later equip in the loop replaced after
        // it was confirmed.
        for (Map.Entry<Integer, Integer> target : items.entrySet())
            if (!Objects.equals(hooks.worn().get(target.getKey()), target.getValue()))
                throw new ThievingAgent.RunStopException("CoX equipment conflicts with the selected style (slot "
                        + target.getKey() + ").");
    }

    static void applyGearStyle(long clientId, StyleLoadout loadout, Style style) throws Exception {
        // A no-op hook, so checkpoints only test that the run is current.
        applyGearStyleWithHook(clientId, loadout, style, () -> {});
    }

    /**
     * The hook runs at every checkpoint, before each equip click is sent, and on each poll of the
     * nested acknowledgement loop, letting the caller interleave its own checks with the switch.
     */
    static void applyGearStyleWithHook(long clientId, StyleLoadout loadout,
                                       Style style, ThievingAgent.Action hook) throws Exception {
        switchGear(loadout, style, new GearHooks() {
            @Override public void checkpoint() throws Exception {
                // checkRunning comes first, so the caller's hook is reached only while that check
                // passes.
                ThievingAgent.checkRunning(clientId); hook.run();
            }
            @Override public Map<Integer, Integer> worn() throws Exception {
                Map<Integer, Integer> result = new HashMap<>();
                // Items are collected on the game thread into a local map, which is returned once
                // runOnGameThread returns.
                GameThreadDispatcher.runOnGameThread(() -> {
                    for (SpawnActions.InventoryItem item : SpawnActions.items(1688)) result.put(item.slot, item.itemId);
                });
                return result;
            }
            @Override public Set<Integer> carried() throws Exception {
                Set<Integer> result = new HashSet<>();
                GameThreadDispatcher.runOnGameThread(() -> {
                    // Only ids are kept, so two stacks of one item make a single entry.
                    for (SpawnActions.InventoryItem item : SpawnActions.items(3214)) result.add(item.itemId);
                });
                return result;
            }
            @Override public int freeSlots() throws Exception {
                int[] free = new int[1];
                GameThreadDispatcher.runOnGameThread(() ->
                        free[0] = 28 - SpawnActions.items(3214).size());
                return free[0];
            }
            @Override public void makeRoom(int slots) throws Exception {
                // switchGear only ever asks for one slot, so any other count stops the run instead
                // of being handled.
                if (slots != 1) throw new ThievingAgent.RunStopException("Unexpected CoX equipment space requirement.");
                // Room is made only by eating the first edible item; no gear is moved here.
                SpawnActions.InventoryItem food=SharedSafety.firstEdible(
                        SpawnActions.items(3214));
                if (food==null) throw new ThievingAgent.RunStopException(
                        "CoX needs a free slot for the blowpipe; no food is available to eat. Gear was kept.");
                // Item count taken before eating, so the wait succeeds only once the inventory
                // actually shrinks, and fails after 2500 ms.
                int before=SpawnActions.items(3214).size();
                SpawnActions.useItem(clientId,food,"Eat");
                ThievingAgent.waitUntil(clientId,()->SpawnActions.items(3214).size()<before,2_500,
                        "Eating did not free the CoX switch slot; no gear switch was sent.");
            }
            @Override public void equip(int slot, int itemId) throws Exception {
                // Clicks the first carried stack with the wanted id; the slot argument plays no
                // part in choosing it.
                SpawnActions.InventoryItem item=SpawnActions.items(3214).stream()
                        .filter(candidate->candidate.itemId==itemId).findFirst()
                        .orElseThrow(()->new ThievingAgent.RunStopException(
                                "CoX switch item missing: #"+itemId));
                // Uses the first non-null native action matching wear, wield or equip in any
                // letter case; an item with none of these stops the run.
                String action=Arrays.stream(SpawnActions.loadNativeItem(itemId).actions)
                        .filter(Objects::nonNull)
                        .filter(value->value.matches("(?i)wear|wield|equip")).findFirst()
                        .orElseThrow(()->new ThievingAgent.RunStopException(
                                "No equipment action for "+item.name));
                // The condition passed to useItemIf runs the caller's hook and then always returns
                // true.
                SpawnActions.useItemIf(clientId,item,action,()->{hook.run();return true;},()->{});
            }
            @Override public boolean acknowledged(int slot, int itemId) throws Exception {
                // Nested calls poll every 30 ms for up to 3500 ms, running checkRunning and the
                // hook on each pass; the other path waits the same 3500 ms through waitUntil. Both
                // return true only on a match and otherwise throw, so this method never returns
                // false.
                if (RouteHelper.isNested()) {
                    long deadline = ThievingAgent.nowMillis() + 3_500;
                    while (ThievingAgent.nowMillis() < deadline) {
                        ThievingAgent.checkRunning(clientId); hook.run();
                        if (SpawnActions.items(1688).stream().anyMatch(item ->
                                item.slot == slot && item.itemId == itemId)) return true;
                        ThievingAgent.pause2(clientId, 30);
                    }
                    throw new ThievingAgent.RunStopException("Zulrah equipment receipt timed out: #"+itemId);
                }
                ThievingAgent.waitUntil(clientId, () -> SpawnActions.items(1688).stream()
                        .anyMatch(item -> item.slot == slot && item.itemId == itemId),
                        3_500, "CoX equipment receipt timed out.");
                return true;
            }
        });
    }

    private GearSwitch() {}
}
