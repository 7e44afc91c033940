/*
 * Reads and drives the game client by reflection for PK assist. It reads containers, settings,
 * prayer and special-attack widgets and the NPC array from client fields, and sends actions
 * through one native method reached only via performAction. Every sending path (equip, attack,
 * setPrayer, activateSpecialAttack, castSpell) goes through performAction's gate recheck, so a
 * call made after any gate closes throws instead of acting. addMenuEntries reads the client's open
 * menu arrays and appends options whose callbacks queue specials through PkAssist. Item
 * definitions and prayer widget ids are cached in static fields shared by all threads.
 */
package solritec.core;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

final class PkClientActions {
    /**
     * Keyed by item id. Entries are never evicted, so a definition loaded once is reused for as
     * long as the class is loaded.
     */
    private static final Map<Integer, CombatKitChecker.LoadoutItem> itemCache =
            new ConcurrentHashMap<>();
    /**
     * Resolved once per client class and reused. Any lookup failure, including a non-void return
     * type, surfaces from get as IllegalStateException.
     */
    private static final ClassValue<Method> nativeActionHandle =
            new ClassValue<Method>() {
                @Override
                protected Method computeValue(Class<?> type) {
                    // If this throws, get rethrows the exception and nothing is stored for the
                    // class, so the next get tries the lookup again.
                    try {
                        Method method = type.getDeclaredMethod("a", int.class, int.class,
                                int.class, int.class, int.class, String.class);
                        if (method.getReturnType() != void.class) {
                            throw new IllegalStateException();
                        }
                        method.setAccessible(true);
                        return method;
                    } catch (Exception e) {
                        throw new IllegalStateException("PK native action binding is unavailable", e);
                    }
                }
            };
    /**
     * Cache of prayer widget ids keyed by the root read from setting 5. It is rebuilt when that
     * root changes or when the last scan found nothing.
     */
    private static int cachedPrayerSource = -1;
    /**
     * Replaced as a whole and never changed in place. Its initial empty state forces a scan on
     * first use, because an empty table always triggers a rebuild.
     */
    private static Map<String, Integer> prayerIndexByName = Map.of();
    /**
     * Negative ids yield a fresh "Unarmed" definition that is never cached. Loaded definitions
     * stay cached per id; two threads may both load the same id, and the later put wins.
     */
    static CombatKitChecker.LoadoutItem getItemDef(int id) throws Exception {
        if (id < 0) return new CombatKitChecker.LoadoutItem(-1, "Unarmed", null);
        CombatKitChecker.LoadoutItem def = itemCache.get(id);
        if (def == null) {
            // If loadNativeItem throws, nothing is cached and the next call for that id loads
            // again.
            def = SpawnActions.loadNativeItem(id);
            itemCache.put(id, def);
        }
        return def;
    }

    /**
     * Equipment is container 1688, so it is read with the 14-slot limit.
     */
    static Map<Integer, Integer> readEquipment() throws Exception { return readContainer(1688); }

    /**
     * Returns slot to item id in slot order. 3214 allows up to 28 slots and any other container up
     * to 14; a longer array is rejected rather than misread.
     */
    static Map<Integer, Integer> readContainer(int containerId) throws Exception {
        Object container = ThievingAgent.getWidget(containerId);
        if (container == null) throw new IllegalStateException("Inventory/equipment is not loaded.");
        int[] ids = (int[]) ThievingAgent.getField2(container, "az");
        if (ids == null || ids.length > (containerId == 3214 ? 28 : 14)) {
            throw new IllegalStateException("Unrecognized item container.");
        }
        // Example: ids {0, 996, 0, 996} becomes {1=995, 3=995}. Empty slots are left out rather
        // than mapped to -1.
        Map<Integer, Integer> result = new TreeMap<>();
        // Slots store item id + 1; zero marks an empty slot.
        for (int i = 0; i < ids.length; i++) if (ids[i] > 0) result.put(i, ids[i] - 1);
        return result;
    }

    static Object getLocalPlayer() throws Exception { return ThievingAgent.invokeGetter(ThievingAgent.client, "aJ"); }
    /**
     * Gives an empty string when there is no local player.
     */
    static String getLocalPlayerName() throws Exception {
        Object p = getLocalPlayer();
        // A null aZ field becomes the text "null" through String.valueOf before cleanName sees it.
        return p == null ? "" : WeaponHelper.cleanName(String.valueOf(ThievingAgent.getField2(p, "aZ")));
    }
    /**
     * The solritec.readOnly system property is read on every call, so setting it to true at
     * runtime stops all actions. Automation is also refused while ThievingAgent.running is true,
     * off the game thread, and while stat 3 reads zero or less.
     */
    static boolean canAutomate() throws Exception {
        // Every condition must hold. The null client check comes first so the later reflective
        // reads never run against a null client.
        return ThievingAgent.client != null && GameThreadDispatcher.onGameThread()
                && ClientMapper.isModernClient(ThievingAgent.client.getClass())
                && !Boolean.getBoolean("solritec.readOnly")
                && !ThievingAgent.running
                && Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "fc"))
                && LocalPlayer.current().isLoaded()
                && getLocalPlayer() != null && SpawnActions.currentStat(3) > 0
                && !JailGuard.blocked();
    }
    static boolean isInputReady() throws Exception {
        // Ready only when both BankHelper ids are -1 and client field fN is 0; any other value
        // blocks every action.
        return BankHelper.getPrimaryId() == -1 && BankHelper.getOpenId() == -1
                && ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) == 0;
    }

    /**
     * All gates are checked again right before dispatch, so a state change since planning refuses
     * the action with an exception instead of sending it. The fifth native argument is always 0.
     */
    static void performAction(int action, int p0, int p1, int p2, String label) throws Exception {
        if (!PkAssist.canAssist() || !canAutomate() || !isInputReady()) throw new IllegalStateException(
                "PK Assist input is no longer enabled for this account.");
        // The method is found by the client's runtime class. Arguments go in the order action, p0,
        // p1, p2, the fixed 0, then the label; an exception from the native call propagates to the
        // caller.
        nativeActionHandle.get(ThievingAgent.client.getClass()).invoke(
                ThievingAgent.client, action, p0, p1, p2, 0, label);
    }

    static void equip(int itemId) throws Exception {
        Map<Integer, Integer> inventory = readContainer(3214);
        // Takes the lowest inventory slot holding the item, because the TreeMap iterates in slot
        // order.
        int slot = -1;
        for (Map.Entry<Integer, Integer> e : inventory.entrySet()) {
            // The Integer value is unboxed for ==, so the comparison is by value, not identity.
            if (e.getValue() == itemId) { slot = e.getKey(); break; }
        }
        if (slot < 0) throw new IllegalStateException("Switch item is not carried: #" + itemId);
        CombatKitChecker.LoadoutItem def = getItemDef(itemId);
        int op = -1;
        // Only the first five actions count. The index of the first wear/wield/equip picks the
        // opcode at the same position in ids, e.g. action index 1 sends 454.
        for (int i = 0; i < Math.min(5, def.actions.length); i++) {
            if (def.actions[i] != null && def.actions[i].matches("(?i)wear|wield|equip")) { op = i; break; }
        }
        if (op < 0) throw new IllegalStateException("Item has no native equipment action: " + def.name);
        // The scan above never looks past action index 4, so op is always a valid index into these
        // five entries.
        int[] ids = {74, 454, 539, 493, 847};
        // Sends the item id, the lowest inventory slot holding it and container 3214. The label
        // joins the matched action text and the item name.
        performAction(ids[op], itemId, slot, 3214, def.actions[op] + " " + def.name);
    }

    static boolean isNearbyOpponent(Object entity, Object local) throws Exception {
        // Rejects null, the local player itself, and any entity whose getter l does not return
        // Boolean.TRUE, including a null result.
        if (entity == null || entity == local || !Boolean.TRUE.equals(ThievingAgent.invokeGetter(entity, "l"))) return false;
        Object tile = ThievingAgent.invokeGetter(entity, "g");
        // The tile's g value must equal the plane reported by ThievingAgent.plane().
        if (tile == null || ThievingAgent.toInt(ThievingAgent.invokeGetter(tile, "g")) != ThievingAgent.plane()) return false;
        int localX = ThievingAgent.toInt(ThievingAgent.getField2(entity, "ac"));
        int localY = ThievingAgent.toInt(ThievingAgent.getField2(entity, "ad"));
        int x = ThievingAgent.toInt(ThievingAgent.getField2(local, "ac"));
        int y = ThievingAgent.toInt(ThievingAgent.getField2(local, "ad"));
        // The entity's own coordinates must lie in [128, 104*128), and both axes must be within 15
        // tiles of 128 units. A gap of 1920 passes and 1921 fails.
        return localX >= 128 && localY >= 128 && localX < 104 * 128
                && localY < 104 * 128 && Math.max(Math.abs(localX - x), Math.abs(localY - y)) <= 15 * 128;
    }

    static Object findEngagedOpponent() throws Exception {
        Object local = getLocalPlayer(), npcs = ThievingAgent.getField2(ThievingAgent.client, "do");
        if (local == null || npcs == null) return null;
        // Interaction targets at 32768 and above index into this array.
        int rawInteracting = ThievingAgent.toInt(ThievingAgent.getField2(local, "m"));
        // Example: a raw value of 32773 points at index 5, which is used only when the array has
        // more than 5 slots. Values below 32768 go straight to the scan.
        if (rawInteracting >= 32768 && rawInteracting - 32768 < Array.getLength(npcs)) {
            Object opponent = Array.get(npcs, rawInteracting - 32768);
            if (isNearbyOpponent(opponent, local)) return opponent;
        }
        // Fallback scan. It accepts only NPCs whose interaction value Planner.isPackedIndex
        // matches against this client value. Two or more candidates return null, so an ambiguous
        // fight is never chosen.
        int local2 = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di"));
        Object result = null;
        for (int i = 0; i < Array.getLength(npcs); i++) {
            Object npc = Array.get(npcs, i);
            if (npc == null || npc == local
                    || !Planner.isPackedIndex(ThievingAgent.toInt(ThievingAgent.getField2(npc, "m")), local2)
                    || !isNearbyOpponent(npc, local)) continue;
            if (result != null) return null;
            result = npc;
        }
        return result;
    }

    static void attack(Object opponent) throws Exception {
        // The opponent must still be the one findEngagedOpponent resolves. Its array index is
        // looked up fresh because the slot can change.
        if (opponent == null || findEngagedOpponent() != opponent || !isNearbyOpponent(opponent, getLocalPlayer())) {
            throw new IllegalStateException("The engaged opponent is no longer available.");
        }
        Object npcs = ThievingAgent.getField2(ThievingAgent.client, "do");
        int index = -1;
        // Identity comparison finds the slot holding this exact object; an equal but distinct
        // object does not match.
        for (int i = 0; i < Array.getLength(npcs); i++) if (Array.get(npcs, i) == opponent) { index = i; break; }
        if (index < 0) throw new IllegalStateException("Opponent left the scene.");
        // The array index goes in p0, and the label uses the opponent's aZ field as its shown
        // name.
        performAction(561, index, 0, 0, "Attack " + ThievingAgent.getField2(opponent, "aZ"));
    }

    static int readSetting(int id) throws Exception {
        int[] values = (int[]) ThievingAgent.getField2(ThievingAgent.client, "eT");
        // Gives -1 when the array is missing or the id is past its end.
        return values == null || id >= values.length ? -1 : values[id];
    }

    static int findPrayerWidget(String name) throws Exception {
        // Setting 5 gives the root whose reachable widgets are scanned. A changed root value
        // discards the cached table.
        int root = readSetting(5);
        if (root != cachedPrayerSource || prayerIndexByName.isEmpty()) {
            Map<String, Integer> found = new HashMap<>();
            for (int id : BankHelper.collectReachable(root)) {
                Object widget = ThievingAgent.getWidget(id);
                // Only type 4 widgets with a non-null X are considered as prayers.
                if (ThievingAgent.toInt(ThievingAgent.getField2(widget, "M")) != 4
                        || ThievingAgent.getField2(widget, "X") == null) continue;
                String label = String.valueOf(ThievingAgent.getField2(widget, "Q"));
                for (String prayer : PkAssist.ASSIST_PRAYERS) {
                    // A widget that matches several prayer names is stored under each. When
                    // several widgets match one prayer, the last one in collectReachable order is
                    // kept.
                    if (SpawnActions.prayerNameMatches(label, prayer)) found.put(prayer, id);
                }
            }
            prayerIndexByName = found;
            cachedPrayerSource = root;
        }
        // An unknown name gives -1, which callers treat as not found.
        return prayerIndexByName.getOrDefault(name, -1);
    }

    static boolean isPrayerActive(String name) throws Exception {
        int id = findPrayerWidget(name);
        if (id < 0) return false;
        Object widget = ThievingAgent.getWidget(id);
        // getMethod is called on every use and finds only public methods. The method must take
        // exactly the widget's runtime class and an int.
        Method query = ThievingAgent.client.getClass().getMethod("a", widget.getClass(), int.class);
        int state = ThievingAgent.toInt(query.invoke(ThievingAgent.client, widget, 0));
        // Any state other than 0 or 1 throws rather than being read as off.
        if (state != 0 && state != 1) throw new IllegalStateException("Prayer state is unreadable: " + name);
        return state == 1;
    }

    static boolean setPrayer(String name, boolean active) throws Exception {
        int id = findPrayerWidget(name);
        // Returns false when the prayer is unknown or already in the requested state, so repeated
        // calls send nothing.
        if (id < 0 || isPrayerActive(name) == active) return false;
        Object widget = ThievingAgent.getWidget(id);
        // The cached id may now point at a different widget after the interface reloads, so its
        // type and name are checked again before sending.
        if (ThievingAgent.toInt(ThievingAgent.getField2(widget, "M")) != 4
                || !SpawnActions.prayerNameMatches(String.valueOf(ThievingAgent.getField2(widget, "Q")), name)) {
            throw new IllegalStateException("Prayer widget changed.");
        }
        // Prayers send the widget id as p2, with zeros in p0 and p1.
        performAction(169, 0, 0, id, (active ? "Activate " : "Deactivate ") + name);
        return true;
    }

    static int readPrayerValue(int id) throws Exception {
        int[] values = (int[]) ThievingAgent.getField2(ThievingAgent.client, "dP");
        // Unlike readSetting, this also returns -1 for a negative id.
        return values == null || id < 0 || id >= values.length ? -1 : values[id];
    }

    static SpecialState readSpecialState() throws Exception {
        // The scan for the bar and the percent starts from the root read from setting 0.
        int specialWidget = -1, percent = -1, prayerSetting = readSetting(0);
        // Later matches overwrite earlier ones, so the last qualifying widget in the scan wins for
        // both the bar and the percent.
        for (int id : BankHelper.collectReachable(prayerSetting)) {
            Object widget = ThievingAgent.getWidget(id);
            // A widget becomes the bar only when its normalized Q text is exactly "use special
            // attack" and its M value is 1.
            if (SlayerTasks.normalize(String.valueOf(ThievingAgent.getField2(widget, "Q"))).equals("use special attack")
                    && ThievingAgent.toInt(ThievingAgent.getField2(widget, "M")) == 1) specialWidget = id;
            String text = String.valueOf(ThievingAgent.getField2(widget, "at"));
            // Replaces the %1 placeholder with the widget's queried value before parsing, e.g.
            // "%1%" with 75 becomes "75%".
            if (text.contains("%1") && ThievingAgent.getField2(widget, "X") != null) {
                Method query = ThievingAgent.client.getClass().getMethod("a", widget.getClass(), int.class);
                text = text.replace("%1", Integer.toString(ThievingAgent.toInt(query.invoke(ThievingAgent.client, widget, 0))));
            }
            // Every reachable widget's at text is tried. A negative result from
            // parseSpecialPercent leaves the earlier percent in place.
            int parsed = WeaponHelper.parseSpecialPercent(text);
            if (parsed >= 0) percent = parsed;
        }
        // The parsed percent is stored in the prayerIndex field. specialEnabled is true only when
        // prayer value 301 is 1.
        return new SpecialState(specialWidget, percent, readPrayerValue(301) == 1);
    }

    static final class SpecialState {
        /**
         * Both ints use -1 for not found; the class only carries these three values.
         */
        final int specialIndex, prayerIndex; final boolean specialEnabled;
        SpecialState(int specialIndex, int prayerIndex, boolean specialEnabled) {
            this.specialIndex = specialIndex; this.prayerIndex = prayerIndex; this.specialEnabled = specialEnabled; }
    }

    static void activateSpecialAttack() throws Exception {
        SpecialState state = readSpecialState();
        if (state.specialIndex < 0) throw new IllegalStateException(
                "No native special-attack bar for the equipped weapon.");
        // The bar's widget id goes in p2, with zeros in p0 and p1.
        performAction(315, 0, 0, state.specialIndex, "Use Special Attack");
    }

    static int getSelectedSpell() throws Exception {
        // Client field eY must be 1 before np is read as the selected widget; otherwise no spell
        // counts as selected.
        if (ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "eY")) != 1) return -1;
        int id = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "np"));
        // The selection must also pass isCastableSpell against the spellbook from setting 6, so a
        // selection outside that book gives -1.
        return isCastableSpell(id, readSetting(6)) ? id : -1;
    }
    static boolean isCastableSpell(int widgetId, int spellbook) throws Exception {
        // A spell counts only if it is reachable from the spellbook root, passes hasSpecialBar on
        // M and ai, and is not a utility spell.
        if (widgetId < 0 || spellbook < 0 || !BankHelper.collectReachable(spellbook).contains(widgetId)) return false;
        Object widget = ThievingAgent.getWidget(widgetId);
        return widget != null && WeaponHelper.hasSpecialBar(ThievingAgent.toInt(ThievingAgent.getField2(widget, "M")),
                ThievingAgent.toInt(ThievingAgent.getField2(widget, "ai")))
                && !WeaponHelper.isUtilitySpell(String.valueOf(ThievingAgent.getField2(widget, "N")));
    }
    static void castSpell(int widgetId, int spellbook) throws Exception {
        // Throws when the given spellbook differs from setting 6, even if the widget alone would
        // pass.
        if (readSetting(6) != spellbook || !isCastableSpell(widgetId, spellbook)) {
            throw new IllegalStateException("Saved combat spell is not in the active spellbook.");
        }
        // When the same spell is already selected nothing is sent, so a second call does not
        // toggle it.
        if (ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "eY")) == 1
                && ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "np")) == widgetId) return;
        // The label reads the widget's N field, so the name shown is whatever that field holds.
        performAction(626, 0, 0, widgetId, "Cast " + ThievingAgent.getField2(ThievingAgent.getWidget(widgetId), "N"));
    }

    static int findFirstEligible(Set<Integer> ids) throws Exception {
        // The TreeSet makes the pick deterministic: the lowest matching id wins.
        for (int id : new TreeSet<Integer>(ids)) if (WeaponHelper.isGraniteMaul(getItemDef(id).name)) return id;
        return -1;
    }

    static void addMenuEntries(Object menu) {
        try {
        // Any failure is recorded via PkAssist.note and leaves the menu as it was.
        if (!PkAssist.canAssist() || !canAutomate() || !isInputReady()
                || !PkAssist.requireAccount().specMenu) return;
        // These arrays are read as parallel, one index per menu entry: text, opcode, item id, slot
        // and container.
        int count = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "eV"));
        String[] texts = (String[]) ThievingAgent.getField2(ThievingAgent.client, "fx");
        int[] codes = (int[]) ThievingAgent.getField2(ThievingAgent.client, "eI");
        int[] itemIds = (int[]) ThievingAgent.getField2(ThievingAgent.client, "eJ");
        int[] slots = (int[]) ThievingAgent.getField2(ThievingAgent.client, "eF");
        int[] containers = (int[]) ThievingAgent.getField2(ThievingAgent.client, "eG");
        // Needs at least two entries. The upper bound also leaves at least three free slots in
        // texts.
        if (count < 2 || count > Math.min(480, texts.length - 3)) return;
        // Entries were already added for this menu.
        for (int i = 0; i < count; i++) {
            if (texts[i] != null && texts[i].contains("[PK Assist]")) return;
        }

        int targetItem = -1;
        Map<Integer, Integer> inventory = readContainer(3214), equipment = readEquipment();
        // Picks the first equipment-op entry on an inventory item whose slot still holds that id.
        // Wield items always qualify; wear/equip items qualify only when the account assigns them
        // a style.
        for (int i = 0; i < count; i++) {
            // An entry must point at container 3214, at a slot whose current id still equals the
            // entry's item id, and carry one of the five opcodes that equip also sends.
            if (containers[i] != 3214 || !Objects.equals(inventory.get(slots[i]), itemIds[i])
                    || !(codes[i] == 74 || codes[i] == 454 || codes[i] == 539
                    || codes[i] == 493 || codes[i] == 847)) continue;
            CombatKitChecker.LoadoutItem def = getItemDef(itemIds[i]);
            // weapon needs an action equal to Wield, ignoring case. gear needs one matching equip
            // or wear.
            boolean weapon = Arrays.stream(def.actions).anyMatch(a -> a != null
                    && a.equalsIgnoreCase("Wield"));
            boolean gear = Arrays.stream(def.actions).anyMatch(a -> a != null
                    && a.matches("(?i)equip|wear"));
            if (weapon || (gear && PkAssist.requireAccount().styleFor(itemIds[i], def.name) != null)) {
                targetItem = itemIds[i]; break;
            }
        }
        // Falls back to the item in equipment slot 3, but only when a "remove" entry for it is in
        // the menu.
        if (targetItem < 0 && equipment.containsKey(3)) {
            for (int i = 0; i < count; i++) {
                // equipment.get(3) is unboxed for the == check. The loop stops at the first entry
                // whose normalized text starts with "remove ".
                if (itemIds[i] == equipment.get(3) && texts[i] != null
                        && SlayerTasks.normalize(texts[i]).startsWith("remove ")) {
                    targetItem = equipment.get(3);
                    break;
                }
            }
        }
        if (targetItem < 0) return;

        // Copied into an effectively final local so that both lambdas can capture it.
        int finalItem = targetItem;
        String name = getItemDef(finalItem).name;
        // queueSpecial gets false for this option and true for the granite maul option below.
        addMenuOption("Spec @lre@" + name + " @whi@[PK Assist]", () -> PkAssist.queueSpecial(finalItem, false));
        // carried merges inventory and worn item ids, so a maul in either place counts for the
        // check below.
        Set<Integer> carried = new HashSet<>(inventory.values()); carried.addAll(equipment.values());
        // The granite maul option appears only for a melee item that is not itself a granite maul,
        // and only when a maul is carried or worn.
        if (PkAssist.requireAccount().styleFor(finalItem, name) == WeaponHelper.AttackStyle.MELEE
                && !WeaponHelper.isGraniteMaul(name)
                && findFirstEligible(carried) >= 0) {
            addMenuOption("Gmaul spec @lre@" + name + " @whi@[PK Assist]", () ->
                    PkAssist.queueSpecial(finalItem, true));
        }
        } catch (Exception e) {
            PkAssist.note("PK menu unavailable: " + ThievingAgent.describeError(e));
        }
    }

    static void addMenuOption(String label, Runnable action) throws Exception {
        // Each call reads the menu object from client field r and loads the callback type from the
        // client loader without initializing it.
        Object menu = ThievingAgent.getField2(ThievingAgent.client, "r");
        Class<?> callback = Class.forName("rs.h.b", false, ThievingAgent.clientLoader);
        // The proxy implements the client's callback interface. equals and hashCode use identity
        // so the client can store and compare listeners; other methods return null.
        Object listener = Proxy.newProxyInstance(ThievingAgent.clientLoader, new Class[] {callback}, (p, m, a) -> {
            // invoke runs the action on whichever thread the client calls it from, and returns
            // null to the client.
            if (m.getName().equals("invoke")) { action.run(); return null; }
            if (m.getName().equals("hashCode")) return System.identityHashCode(p);
            if (m.getName().equals("equals")) return p == a[0];
            if (m.getName().equals("toString")) return "RSPSMate PK action";
            return null;
        });
        // getMethod needs exact parameter types (String and the callback). A mismatch throws, and
        // addMenuEntries records that through PkAssist.note.
        menu.getClass().getMethod("c", String.class, callback).invoke(menu, label, listener);
    }

    private PkClientActions() { }
}
