package solritec.core;

import java.awt.Point;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

/**
 * RXPS Barrows run as an instance, ticked from the RXPS game loop (BarrowsAgent extends it; the
 * SPK BarrowsAgent keeps its own static run). Each tick takes at most one host action: restock at
 * Home (deposit carried items, then the bank loadout or food and restores), travel interface to
 * Barrows, the brothers Dharok first and Ahrim last through their native crypts with the matching
 * protection prayer, then the hidden tunnel and the reward chest, and back to Home.
 */
class BarrowsController {
    /** The host actions on the RXPS client; BarrowsTasks implements them on RxpsClient. */
    interface BarrowsClient {
        boolean loggedIn() throws Exception;
        Point tile() throws Exception;
        int plane() throws Exception;
        int level(int skill) throws Exception;
        int maximum(int skill) throws Exception;
        List<RxpsClient.Item> inventory() throws Exception;
        List<RxpsClient.Npc> npcs() throws Exception;
        List<RxpsClient.ObjectInfo> objects(Predicate<String> names) throws Exception;
        boolean walk(Point tile) throws Exception;
        boolean attack(RxpsClient.Npc npc) throws Exception;
        boolean attacking(RxpsClient.Npc npc) throws Exception;
        boolean object(RxpsClient.ObjectInfo target, String action) throws Exception;
        boolean consume(RxpsClient.Item item, String action) throws Exception;
        boolean prayer(String name) throws Exception;
        RxpsClient.Npc patrolGuard(List<RxpsClient.Npc> npcs) throws Exception;
        RxpsClient.Npc chooseTarget(List<RxpsClient.Npc> npcs, List<String> messages, long now) throws Exception;
        boolean verifyGuard(RxpsClient.Npc guard) throws Exception;
        String dialogue() throws Exception;
        boolean choose(Predicate<String> option) throws Exception;
        boolean advance() throws Exception;
        boolean close() throws Exception;
        String travelState() throws Exception;
        boolean travel() throws Exception;
        boolean home() throws Exception;
        boolean bankOpen() throws Exception;
        boolean openBank() throws Exception;
        boolean deposit(RxpsClient.Item item) throws Exception;
        boolean withdraw(int item) throws Exception;
        List<RxpsClient.Item> bank() throws Exception;
        boolean bankAll() throws Exception;
        boolean loadoutOpen() throws Exception;
        boolean openLoadouts() throws Exception;
        boolean loadoutSelected(String loadout) throws Exception;
        boolean selectLoadout(String loadout) throws Exception;
        boolean withdrawLoadout() throws Exception;
        List<RxpsClient.Item> loadoutInventory() throws Exception;
        List<RxpsClient.Item> loadoutEquipment() throws Exception;
        List<RxpsClient.Item> equipment() throws Exception;
        List<String> messages() throws Exception;
    }

    /**
     * The Configure values. foodAmount and restoreAmount (12 and 4 from every caller) are what a
     * restock without a loadout withdraws.
     */
    static final class BarrowsSettings {
        final String foodName;
        final int foodAmount;
        final int restoreAmount;
        final int maxChests;
        final int eatPercent;
        final int prayerPercent;
        final boolean useLoadout;
        final String loadoutName;

        BarrowsSettings(String foodName, int foodAmount, int restoreAmount, int maxChests,
                int eatPercent, int prayerPercent, boolean useLoadout, String loadoutName) {
            this.foodName = foodName;
            this.foodAmount = foodAmount;
            this.restoreAmount = restoreAmount;
            this.maxChests = maxChests;
            this.eatPercent = eatPercent;
            this.prayerPercent = prayerPercent;
            this.useLoadout = useLoadout;
            this.loadoutName = loadoutName;
        }
    }

    enum State { IDLE, HOME, BANK, LOADOUT, TRAVEL, MOUND, DIG, CRYPT, FIGHT, LEAVE, CHEST, STOPPED }

    private static final List<BarrowsHelper.Brother> ORDER = BarrowsHelper.brotherOrder(BarrowsHelper.Brother.AHRIM);
    private static final long STAGE_LIMIT = 90_000L;
    private static final long FIGHT_LIMIT = 180_000L;

    final BarrowsClient client;
    private final BarrowsSettings settings;
    private final Random random = new Random();
    volatile boolean active;
    volatile boolean paused;
    volatile String note = "Ready. Select Barrows, then Play.";
    volatile State state = State.IDLE;
    volatile long startTime;
    volatile int chestsLooted;
    volatile int brothersConfirmed;
    volatile int banks;
    private final Set<BarrowsHelper.Brother> killed = EnumSet.noneOf(BarrowsHelper.Brother.class);
    private BarrowsHelper.Brother target;
    private BarrowsHelper.Brother tunnelBrother;
    private State fightReturn = State.CRYPT;
    private long stateSince;
    private long nextActionAt;
    private long pausedAt;
    private boolean deposited;
    private boolean searched;
    private boolean chestOpened;
    /** Set after a chest or a death: the next Home visit banks everything and restocks. */
    private boolean restock;

    BarrowsController(BarrowsClient client, BarrowsSettings settings) {
        this.client = client;
        this.settings = settings;
    }

    void start(long now) {
        active = true;
        paused = false;
        startTime = now;
        killed.clear();
        target = null;
        tunnelBrother = null;
        nextActionAt = 0L;
        restock = false;
        enter(State.HOME, now);
        note = "Barrows started: checking supplies before the first trip.";
    }

    void stop(String reason) {
        active = false;
        paused = false;
        state = State.STOPPED;
        note = reason;
    }

    /** Stage clocks stand still while paused, so a resumed run gets the time it had left. */
    void setPaused(boolean pause, long now) {
        if (!active || pause == paused) return;
        if (pause) {
            pausedAt = now;
            note = "Paused at " + state.name().toLowerCase(Locale.ROOT) + ".";
        } else {
            stateSince += now - pausedAt;
            nextActionAt = now;
            note = "Resumed at " + state.name().toLowerCase(Locale.ROOT) + ".";
        }
        paused = pause;
    }

    private void enter(State next, long now) {
        state = next;
        stateSince = now;
        deposited = false;
        searched = false;
        chestOpened = false;
    }

    private void acted(long now, String text) {
        note = text;
        nextActionAt = now + 600 + random.nextInt(500);
    }

    void tick(long now) throws Exception {
        if (!active || paused) return;
        List<String> messages = client.messages();
        List<RxpsClient.Npc> npcs = client.npcs();
        // The AFK patrol guard comes first: its Verify-with entry is clicked as soon as it targets us.
        RxpsClient.Npc guard = client.chooseTarget(npcs, messages, now);
        if (guard != null && now >= nextActionAt && client.verifyGuard(guard)) {
            acted(now, "Verified with the AFK patrol guard.");
            return;
        }
        if (!client.loggedIn()) {
            note = "Waiting for a logged-in character.";
            stateSince = now;
            return;
        }
        for (String message : messages) {
            if (SlayerTasks.normalize(message).matches("oh dear[,!]? you are dead[!.]?")) {
                restock = true;
                enter(State.HOME, now);
                note = "Died at Barrows; restocking at Home.";
                return;
            }
            if (BarrowsHelper.isChestReward(message) && state == State.CHEST) {
                rewarded(now);
                return;
            }
        }
        if (now - stateSince > (state == State.FIGHT ? FIGHT_LIMIT : STAGE_LIMIT)) {
            stop("Barrows stopped: " + state.name().toLowerCase(Locale.ROOT)
                    + " was not confirmed in time (" + client.travelState() + ").");
            return;
        }
        if (now < nextActionAt) return;
        if (state == State.FIGHT || state == State.CRYPT || state == State.CHEST) {
            if (sustain(now)) return;
        }
        switch (state) {
            case HOME -> home(now);
            case BANK -> bank(now);
            case LOADOUT -> loadout(now);
            case TRAVEL -> travel(now);
            case MOUND -> mound(now);
            case DIG -> dig(now);
            case CRYPT -> crypt(npcs, now);
            case FIGHT -> fight(npcs, now);
            case LEAVE -> leave(now);
            case CHEST -> chest(npcs, now);
            default -> { }
        }
    }

    private Point position() throws Exception {
        Point tile = client.tile();
        if (tile == null) throw new IllegalStateException("RXPS player tile unavailable");
        return tile;
    }

    private boolean atBarrows() throws Exception {
        Point tile = position();
        int plane = client.plane();
        return BarrowsHelper.inMoundArea(tile, plane) || BarrowsHelper.isInCrypt(tile, plane);
    }

    private RxpsClient.Item carried(Predicate<RxpsClient.Item> wanted) throws Exception {
        for (RxpsClient.Item item : client.inventory()) if (wanted.test(item)) return item;
        return null;
    }

    private int count(Predicate<RxpsClient.Item> wanted) throws Exception {
        int total = 0;
        for (RxpsClient.Item item : client.inventory()) if (wanted.test(item)) total += item.quantity;
        return total;
    }

    private boolean isFood(RxpsClient.Item item) {
        return item.name.equalsIgnoreCase(settings.foodName) && item.has("Eat");
    }

    private static boolean isRestore(RxpsClient.Item item) {
        return item.has("Drink") && (BarrowsHelper.isSuperRestore(item.name)
                || SlayerTasks.normalize(item.name).matches("prayer potion\\s*\\([1-4]\\)"));
    }

    private static boolean isSpade(RxpsClient.Item item) {
        return SlayerTasks.normalize(item.name).equals("spade");
    }

    /** Eats below the eat %, drinks below the prayer %. Running out of either stops the run. */
    private boolean sustain(long now) throws Exception {
        int hp = client.level(3), maxHp = client.maximum(3);
        if (maxHp > 0 && hp * 100 <= maxHp * settings.eatPercent) {
            RxpsClient.Item food = carried(this::isFood);
            if (food == null) {
                stop("Barrows stopped: no " + settings.foodName + " left at low HP.");
                return true;
            }
            if (client.consume(food, "Eat")) {
                acted(now, "Eating " + food.name + ".");
                return true;
            }
        }
        int prayer = client.level(5), maxPrayer = client.maximum(5);
        if (maxPrayer > 0 && prayer * 100 <= maxPrayer * settings.prayerPercent) {
            RxpsClient.Item restore = carried(BarrowsController::isRestore);
            if (restore == null) {
                stop("Barrows stopped: prayer is low and no restore potion is left.");
                return true;
            }
            if (client.consume(restore, "Drink")) {
                acted(now, "Drinking " + restore.name + ".");
                return true;
            }
        }
        return false;
    }

    /** The task's start kit: a spade, the configured food and a prayer restore. */
    private boolean supplied() throws Exception {
        return carried(BarrowsController::isSpade) != null && carried(this::isFood) != null
                && carried(BarrowsController::isRestore) != null;
    }

    private void home(long now) throws Exception {
        if (!restock && supplied()) {
            enter(atBarrows() ? State.MOUND : State.TRAVEL, now);
            note = "Supplies carried; heading to the mounds.";
            return;
        }
        if (atBarrows() || !client.bankOpen() && !nearBank()) {
            if (client.home()) acted(now, "Teleporting Home to restock.");
            else note = "Waiting for the Home teleport.";
            nextActionAt = Math.max(nextActionAt, now + 2_500);
            return;
        }
        enter(State.BANK, now);
        note = "At Home; opening the bank.";
    }

    private boolean nearBank() throws Exception {
        for (RxpsClient.Npc npc : client.npcs()) if (npc.name.toLowerCase(Locale.ROOT).contains("banker")) return true;
        return !client.objects(name -> name.toLowerCase(Locale.ROOT).matches(".*(?:bank booth|bank chest).*")).isEmpty();
    }

    private void bank(long now) throws Exception {
        if (!client.bankOpen()) {
            // Closed again after the restock: the trip can start.
            if (deposited && supplied()) {
                restocked(now);
                return;
            }
            if (client.openBank()) acted(now, "Opening the bank.");
            else note = "Looking for a banker or bank booth at Home.";
            return;
        }
        if (!deposited) {
            if (!client.inventory().isEmpty() && !client.bankAll()) {
                note = "Waiting for Deposit carried items.";
                return;
            }
            deposited = true;
            acted(now, "Deposited carried items.");
            return;
        }
        if (settings.useLoadout) {
            enter(State.LOADOUT, now);
            note = "Restoring bank loadout " + settings.loadoutName + ".";
            return;
        }
        if (withdrawMissing(BarrowsController::isSpade, 1, "Spade", now)
                || withdrawMissing(this::isFood, settings.foodAmount, settings.foodName, now)
                || withdrawMissing(BarrowsController::isRestore, settings.restoreAmount, "restore potions", now)) {
            return;
        }
        finishBank(now);
    }

    /** Withdraws one more of a missing supply; true while it acted or must wait. */
    private boolean withdrawMissing(Predicate<RxpsClient.Item> wanted, int amount, String label, long now) throws Exception {
        if (count(wanted) >= amount) return false;
        for (RxpsClient.Item item : client.bank()) {
            if (wanted.test(item) && client.withdraw(item.id)) {
                acted(now, "Withdrawing " + label + ".");
                return true;
            }
        }
        if (count(wanted) == 0) {
            stop("Barrows stopped: the bank has no " + label + ".");
            return true;
        }
        return false;
    }

    private void finishBank(long now) throws Exception {
        if (!supplied()) {
            stop("Barrows stopped: a spade, " + settings.foodName + " and prayer restores are needed for the trip.");
            return;
        }
        if (client.close()) {
            acted(now, "Closing the bank.");
            return;
        }
        restocked(now);
    }

    private void restocked(long now) {
        banks++;
        restock = false;
        enter(State.TRAVEL, now);
        note = "Restocked; travelling to Barrows.";
    }

    private void loadout(long now) throws Exception {
        if (!client.loadoutOpen()) {
            if (!client.bankOpen()) {
                enter(State.BANK, now);
                deposited = true;
                return;
            }
            if (client.openLoadouts()) acted(now, "Opening bank loadouts.");
            return;
        }
        if (!client.loadoutSelected(settings.loadoutName)) {
            if (client.selectLoadout(settings.loadoutName)) acted(now, "Selecting loadout " + settings.loadoutName + ".");
            else note = "Bank loadout \"" + settings.loadoutName + "\" was not found.";
            return;
        }
        if (!holds(client.loadoutInventory(), client.inventory())
                || !holds(client.loadoutEquipment(), client.equipment())) {
            if (!searched && client.withdrawLoadout()) {
                searched = true;
                acted(now, "Withdrawing loadout " + settings.loadoutName + ".");
            }
            return;
        }
        finishBank(now);
    }

    private static boolean holds(List<RxpsClient.Item> wanted, List<RxpsClient.Item> present) {
        for (RxpsClient.Item item : wanted) {
            if (present.stream().noneMatch(have -> have.id == item.id)) return false;
        }
        return true;
    }

    private void travel(long now) throws Exception {
        if (atBarrows()) {
            enter(State.MOUND, now);
            note = "At Barrows.";
            return;
        }
        if (client.travel()) acted(now, "Travel interface: Medium > Barrows > Teleport to this activity.");
        else note = "Waiting for the travel interface (" + client.travelState() + ").";
    }

    private BarrowsHelper.Brother nextBrother() {
        for (BarrowsHelper.Brother brother : ORDER) {
            if (!killed.contains(brother) && brother != tunnelBrother) return brother;
        }
        return tunnelBrother;
    }

    private void mound(long now) throws Exception {
        Point tile = position();
        if (BarrowsHelper.isInCrypt(tile, client.plane())) {
            enter(State.LEAVE, now);
            return;
        }
        target = nextBrother();
        if (target == null) {
            stop("Barrows stopped: all brothers are down but no hidden tunnel was found.");
            return;
        }
        if (tile.distance(target.location) <= 2) {
            enter(State.DIG, now);
            return;
        }
        if (client.walk(target.location)) {
            note = "Walking to " + target + "'s mound.";
            nextActionAt = now + 2_000;
        } else {
            note = "Waiting to walk to " + target + "'s mound.";
        }
    }

    private void dig(long now) throws Exception {
        if (BarrowsHelper.isInCrypt(position(), client.plane())) {
            enter(State.CRYPT, now);
            note = "In " + target + "'s crypt.";
            return;
        }
        RxpsClient.Item spade = carried(BarrowsController::isSpade);
        if (spade == null) {
            stop("Barrows stopped: no spade in the inventory.");
            return;
        }
        if (client.consume(spade, "Dig")) {
            acted(now, "Digging into " + target + "'s mound.");
            nextActionAt = now + 1_800;
        }
    }

    private RxpsClient.Npc brother(List<RxpsClient.Npc> npcs, BarrowsHelper.Brother wanted) {
        for (RxpsClient.Npc npc : npcs) {
            // Health reads 0 until the first hit when the maximum is unknown too.
            if (wanted.matchesName(npc.name) && (npc.maxHealth <= 0 || npc.health > 0)) return npc;
        }
        return null;
    }

    private void crypt(List<RxpsClient.Npc> npcs, long now) throws Exception {
        if (!client.prayer(target.prayer)) {
            acted(now, "Turning on " + target.prayer + " for " + target + ".");
            return;
        }
        RxpsClient.Npc spawned = brother(npcs, target);
        if (spawned != null) {
            fightReturn = State.LEAVE;
            enter(State.FIGHT, now);
            return;
        }
        String dialogue = client.dialogue();
        if (!dialogue.isBlank()) {
            if (BarrowsHelper.isTunnelHint(dialogue)) {
                tunnelBrother = target;
                boolean othersDone = ORDER.stream().allMatch(b -> b == target || killed.contains(b));
                if (othersDone && client.choose(BarrowsHelper::isEnterPrompt)) {
                    enter(State.CHEST, now);
                    acted(now, "Entering the hidden tunnel.");
                    return;
                }
                if (!othersDone && client.choose(BarrowsHelper::isDeclinePrompt)) {
                    enter(State.LEAVE, now);
                    acted(now, target + " has the tunnel; leaving until the others are down.");
                    return;
                }
            }
            if (client.advance()) acted(now, "Continuing the dialogue.");
            return;
        }
        if (killed.contains(target)) {
            enter(State.LEAVE, now);
            return;
        }
        if (searched && now - stateSince > 12_000) {
            // Nothing rose from a searched sarcophagus: this brother was already defeated this run.
            killed.add(target);
            enter(State.LEAVE, now);
            note = target + "'s sarcophagus was empty; counted as done.";
            return;
        }
        for (RxpsClient.ObjectInfo coffin : client.objects(BarrowsHelper::isCoffin)) {
            String action = BarrowsHelper.findSearchAction(coffin.actions);
            if (action != null && client.object(coffin, RxpsClient.cleanText(action))) {
                searched = true;
                acted(now, "Searching " + target + "'s sarcophagus.");
                nextActionAt = now + 1_500;
                return;
            }
        }
        note = "Looking for " + target + "'s sarcophagus.";
    }

    private void fight(List<RxpsClient.Npc> npcs, long now) throws Exception {
        BarrowsHelper.Brother fighting = target;
        RxpsClient.Npc current = brother(npcs, fighting);
        if (current == null) {
            // The brother left the scene after he was engaged: the kill is confirmed.
            if (killed.add(fighting)) brothersConfirmed++;
            enter(fightReturn, now);
            note = fighting + " defeated (" + killed.size() + "/6).";
            return;
        }
        if (!client.prayer(fighting.prayer)) {
            acted(now, "Turning on " + fighting.prayer + ".");
            return;
        }
        if (!client.attacking(current)) {
            if (client.attack(current)) acted(now, "Attacking " + fighting + ".");
            else note = "Waiting for an Attack option on " + fighting + ".";
            return;
        }
        note = "Fighting " + fighting + " with " + fighting.prayer + ".";
    }

    private void leave(long now) throws Exception {
        Point tile = position();
        if (BarrowsHelper.inMoundArea(tile, client.plane())) {
            enter(State.MOUND, now);
            return;
        }
        if (!client.dialogue().isBlank() && client.advance()) {
            acted(now, "Continuing the dialogue.");
            return;
        }
        for (RxpsClient.ObjectInfo stairs : client.objects(name -> name.toLowerCase(Locale.ROOT).contains("staircase"))) {
            for (String action : new String[] {"Climb-up", "Climb"}) {
                if (stairs.has(action) && client.object(stairs, action)) {
                    acted(now, "Climbing out of the crypt.");
                    nextActionAt = now + 1_500;
                    return;
                }
            }
        }
        note = "Looking for the crypt staircase.";
    }

    private void chest(List<RxpsClient.Npc> npcs, long now) throws Exception {
        for (BarrowsHelper.Brother brother : ORDER) {
            RxpsClient.Npc spawned = brother(npcs, brother);
            if (spawned != null && !killed.contains(brother)) {
                target = brother;
                fightReturn = State.CHEST;
                enter(State.FIGHT, now);
                return;
            }
        }
        String dialogue = client.dialogue();
        if (!dialogue.isBlank() && client.advance()) {
            acted(now, "Continuing the dialogue.");
            return;
        }
        for (RxpsClient.ObjectInfo chest : client.objects(name -> name.toLowerCase(Locale.ROOT).contains("chest"))) {
            for (String action : new String[] {"Open", "Search", "Loot"}) {
                if (chest.has(action) && client.object(chest, action)) {
                    chestOpened = true;
                    acted(now, action + " the reward chest.");
                    nextActionAt = now + 1_500;
                    return;
                }
            }
        }
        note = chestOpened ? "Waiting for the chest reward." : "Looking for the reward chest.";
    }

    private void rewarded(long now) {
        chestsLooted++;
        killed.clear();
        tunnelBrother = null;
        target = null;
        restock = true;
        if (settings.maxChests > 0 && chestsLooted >= settings.maxChests) {
            stop("Barrows finished: " + chestsLooted + " chests looted.");
            return;
        }
        enter(State.HOME, now);
        note = "Chest " + chestsLooted + " looted; restocking at Home.";
    }
}
