/*
 * Runs a combat-and-eating loop: each tick reads a GameState snapshot, stops on verification,
 * logout or death, then in priority order confirms a pending meal, handles bank visits and break
 * gating, eats at low health, follows the current target until it dies or vanishes, and attacks
 * the nearest matching NPC. Actions are spaced by nextActionAt, and each click is confirmed on a
 * later tick from food counts or interaction ids. start must run before tick does anything.
 * Settings live in a properties file and are clamped on construction.
 */
package solritec.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class LuniteTrainer {
    /**
     * tick treats a true result from attack or eat only as a sent click and confirms its effect
     * from later snapshots.
     */
    interface GameClient {
        GameState read(long now) throws Exception;
        boolean attack(NpcEntry npc) throws Exception;
        boolean eat(FoodItem food) throws Exception;
    }

    final GameClient client;
    final TrainerSettings settings;
    /**
     * Started with the Lunite activity in start, fed the bank count through noteProgress, and
     * asked on every tick whether actions must be held.
     */
    final BreakController actionGate = new BreakController();
    /**
     * Set while a bank is open; it becomes needsRestock once the bank closes and the player is
     * idle with no interaction.
     */
    boolean bankPending;
    boolean needsRestock;
    int banks;
    boolean active; boolean paused; String note = "Ready. Equip your gear, configure an NPC and start beside it."; long startedAt;
    /**
     * pendingTarget waits for engagement confirmation, while currentTarget is followed until death
     * or disappearance; foodBefore is the food count taken just before an eat click.
     */
    long nextActionAt; long attackedAt; NpcEntry pendingTarget; NpcEntry currentTarget; int eatCount; int foodBefore; long kills; long attackCount;
    FoodItem eatingFood;
    LuniteTrainer(GameClient client, TrainerSettings settings) { this.client = client; this.settings = settings; }

    void start(long now) {
        // Every target, meal and counter is reset so nothing left from an earlier run is confirmed
        // or counted.
        active = true; paused = false; actionGate.start(Activities.forServer(Server.LUNITE), now); needsRestock = false; bankPending = false; banks = 0; startedAt = now; attackedAt = nextActionAt = 0L; currentTarget = pendingTarget = null; eatingFood = null; eatCount = 0; kills = attackCount = 0L;
        note = "Checking Lunite combat and food.";
    }

    /**
     * Counters such as kills and eatCount are kept, so they stay readable after a stop.
     */
    void stop(String reason) { paused = false; active = false; currentTarget = pendingTarget = null; eatingFood = null; note = reason; }

    void tick(long now) throws Exception {
        // The snapshot is read even while paused, so verification is still caught during a pause.
        if (!active) return; GameState state = client.read(now);
        if (state.verificationRequired) { stop("Server verification requires your attention. Complete it manually; this trainer will not restart automatically."); return; }
        if (paused) { return; }
        if (!state.logged) { stop("Logged out or connection lost. Log in and start manually."); return; }
        if (state.hp <= 0) { stop("Death detected. Restock your current gear and food before restarting this testing version."); return; }
        if (eatingFood != null) {
            // Quantities are summed over every stack with the eaten item's id, because the food
            // may fill several slots.
            int remaining = state.inventory.stream().filter(item -> item.itemId == eatingFood.itemId).mapToInt(item -> item.quantity).sum();
            // A drop below foodBefore (for example 5 to 4) confirms the meal and allows the next
            // action after 400 ms; otherwise it waits until the 2400 ms deadline, then stops
            // tracking without counting.
            if (remaining < foodBefore) { eatCount++; eatingFood = null; nextActionAt = now + 400L; }
            else if (now < nextActionAt) { note = "Waiting for the food inventory receipt."; return; }
            else eatingFood = null;
        }
        // While a bank is open nothing else runs.
        if (state.bank) { bankPending = true; return; }
        if (bankPending && !state.busy && state.interactionId < 0) { bankPending = false; needsRestock = true; actionGate.noteProgress(++banks); }
        // The gate's flag is true only when a restock is due, the player is idle, and health is
        // above the eat threshold; a true result from evaluate ends the tick with the gate's note.
        if (actionGate.evaluate(now, needsRestock && !state.busy && state.interactionId < 0 && state.hp * 100 > state.maxHp * settings.eatPercent)) { note = actionGate.getNote(); return; }
        // Once a break has ended, the restock request is cleared.
        if (actionGate.consumeResumed()) needsRestock = false;
        if (now < nextActionAt || state.busy) return;
        // Integer cross-multiplication avoids rounding: with maxHp 99 and eatPercent 65 the limit
        // is 6435, so hp 64 (6400) eats and hp 65 (6500) does not.
        if (state.hp * 100 <= state.maxHp * settings.eatPercent) {
            FoodItem food = state.inventory.stream().filter(item -> item.name.equalsIgnoreCase(settings.foodName)).findFirst().orElse(null);
            if (food == null) { stop("Low health with no usable " + settings.foodName + ". Restock food; automatic banking is not included in this testing version."); return; }
            foodBefore = state.inventory.stream().filter(item -> item.itemId == food.itemId).mapToInt(item -> item.quantity).sum();
            // A sent click waits up to 2400 ms for the count to drop; a failed click retries after
            // 600 ms.
            if (client.eat(food)) { eatingFood = food; nextActionAt = now + 2400L; note = "Eating " + food.name + "."; return; }
            nextActionAt = now + 600L; return;
        }
        if (currentTarget != null) {
            // Entries are matched by handle identity (==), not by name or slot.
            NpcEntry current = state.npcs.stream().filter(npc -> npc.handle == currentTarget.handle).findFirst().orElse(null);
            // A kill is counted only when maxHealth is known (above zero) and health has reached
            // zero.
            if (current != null && current.maxHealth > 0L && current.health <= 0L) { kills++; currentTarget = null; }
            else if (state.interactionId == currentTarget.interactionId && current != null) { note = "In combat with " + current.name + ". Waiting for combat to finish."; return; }
            else if (current == null) currentTarget = null;
        }
        // Any other non-negative interaction id except 65535 blocks a new Attack click.
        if (state.interactionId >= 0 && state.interactionId != 65535) { note = "A combat interaction is active. No repeated Attack click."; return; }
        if (pendingTarget != null) {
            NpcEntry pending = state.npcs.stream().filter(npc -> npc.handle == pendingTarget.handle).findFirst().orElse(null);
            // Engagement is confirmed when the player's interaction id equals the pending NPC's;
            // currentTarget takes the fresh snapshot entry.
            if (state.interactionId == pendingTarget.interactionId) { currentTarget = pending; pendingTarget = null; return; }
            // A still-visible pending NPC gets 2400 ms to engage; after that, or once it is gone,
            // it is dropped.
            if (pending != null && now - attackedAt < 2400L) { note = "Waiting for the native Attack engagement receipt."; return; }
            pendingTarget = null;
        }
        // Candidates must be attackable, match the name ignoring case, lie within the radius by
        // straight-line distance, and be alive or have unknown health; the nearest wins.
        NpcEntry target = state.npcs.stream()
            .filter(npc -> npc.attackable && npc.name.equalsIgnoreCase(settings.targetName) && npc.position.distance(state.position) <= settings.radius && (npc.maxHealth <= 0L || npc.health > 0L))
            .min(java.util.Comparator.comparingDouble(npc -> npc.position.distance(state.position)))
            .orElse(null);
        if (target == null) { note = "No attackable " + settings.targetName + " within " + settings.radius + " tiles. Start beside the chosen NPC."; return; }
        // Setting both targets lets the currentTarget block track it on later ticks; the 200 ms
        // delay below applies even when the click fails.
        if (client.attack(target)) { needsRestock = false; pendingTarget = target; currentTarget = target; attackedAt = now; attackCount++; note = "Attacking " + target.name + " through its native menu."; }
        nextActionAt = now + 200L;
    }

    static Path settingsPath() { return ThievingAgent.scriptDirectory().resolve("profile-settings/lunite-training.properties"); }

    static TrainerSettings loadSettings() {
        java.util.Properties p = new java.util.Properties();
        // A missing or unreadable file is ignored, leaving every property at its default.
        try (java.io.Reader r = Files.newBufferedReader(settingsPath(), StandardCharsets.UTF_8)) { p.load(r); } catch (IOException ignored) {}
        // Any IllegalArgumentException, including the constructor's name check, falls back to the
        // built-in defaults.
        try { return new TrainerSettings(p.getProperty("target", "Rock crab"), p.getProperty("food", "Shark"), SettingsStore.intProperty(p, "radius", 10), SettingsStore.intProperty(p, "eatPercent", 65)); }
        catch (IllegalArgumentException ex) { return new TrainerSettings("Rock crab", "Shark", 10, 65); }
    }

    static void saveSettings(TrainerSettings settings) throws IOException {
        Path file = settingsPath(); Files.createDirectories(file.getParent()); java.util.Properties p = new java.util.Properties();
        p.setProperty("target", settings.targetName); p.setProperty("food", settings.foodName); p.setProperty("radius", Integer.toString(settings.radius)); p.setProperty("eatPercent", Integer.toString(settings.eatPercent));
        // The properties are written to a temporary file in the same directory and then moved over
        // the target; the finally block removes the temporary file when the write or move fails.
        Path temp = Files.createTempFile(file.getParent(), "lunite-options-", ".tmp");
        try { try (java.io.Writer w = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) { p.store(w, "Lunite combat trainer"); } Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
        finally { Files.deleteIfExists(temp); }
    }

    /**
     * radius is clamped to 2..30 and eatPercent to 20..90 (radius 50 becomes 30); after cleaning,
     * the target name must have 1 to 64 characters and the food name at most 64.
     */
    static final class TrainerSettings { final String targetName; final String foodName; final int radius; final int eatPercent; TrainerSettings(String targetName, String foodName, int radius, int eatPercent) { this.targetName = ReflectUtil.cleanText(targetName); this.foodName = ReflectUtil.cleanText(foodName); this.radius = Math.max(2, Math.min(30, radius)); this.eatPercent = Math.max(20, Math.min(90, eatPercent)); if (this.targetName.isEmpty() || this.targetName.length() > 64 || this.foodName.length() > 64) throw new IllegalArgumentException("Enter an exact NPC name (maximum 64 characters)."); } }
    static final class NpcEntry { final Object handle; final int interactionId; final int slot; final String name; final java.awt.Point position; final long health; final long maxHealth; final boolean attackable; NpcEntry(Object handle, int interactionId, int slot, String name, java.awt.Point position, long health, long maxHealth, boolean attackable) { this.handle = handle; this.interactionId = interactionId; this.slot = slot; this.name = name; this.position = position; this.health = health; this.maxHealth = maxHealth; this.attackable = attackable; } }
    static final class FoodItem { final int itemId; final int slot; final int quantity; final String name; FoodItem(int itemId, int slot, int quantity, String name) { this.itemId = itemId; this.slot = slot; this.quantity = quantity; this.name = name; } }
    /**
     * interactionId starts at -1, which tick treats as having no interaction.
     */
    static final class GameState { long now; boolean logged; boolean verificationRequired; boolean busy; boolean bank; java.awt.Point position; int hp; int maxHp; int interactionId = -1; final List<NpcEntry> npcs = new ArrayList<>(); final List<FoodItem> inventory = new ArrayList<>(); }
}
