/*
 * Produces the next batch of actions for each observed frame, either levelling combat skills
 * against a configured monster or working through a Barrows run. next() first defers to the shared
 * common handling and, in monster-fighter training, to the loadout step. It then confirms any
 * pending pickup, syncs defeated brothers from frame flags, lets an active banking routine finish,
 * and starts banking on death, low health or a full bag with no food, before dispatching to
 * trainCombat or handleBarrows. Fields carry state between frames: the tracked target and loot
 * with their timestamps, the defeated and exhausted mound sets, and the chest-search and reward
 * flags. Fights go through one CombatPlanner, which is reset whenever a target dies or banking
 * ends.
 */
package solritec.core;

import static solritec.core.BattleScapeActivities.loot;
import static solritec.core.BattleScapeActivities.norm;
import static solritec.core.BattleScapeActivities.style;

import java.awt.Point;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import solritec.core.BattleScapeActivities.Act;
import solritec.core.BattleScapeActivities.Entity;
import solritec.core.BattleScapeActivities.Frame;
import solritec.core.BattleScapeActivities.Goal;
import solritec.core.BattleScapeActivities.Item;
import solritec.core.BattleScapeActivities.Kind;
import solritec.core.BattleScapeActivities.Settings;
import solritec.core.BattleScapeActivities.Style;
import solritec.core.BattleScapeActivities.Task;

final class BarrowsTrainingCycle extends BattleScapeActivities.Cycle {
    private final CombatPlanner combatHandler = new CombatPlanner();
    /**
     * Brothers known to be dead, added from "barrows:<name>" frame flags or when a tracked brother
     * reaches zero health; cleared once a reward has been banked.
     */
    private final Set<BarrowsHelper.Brother> defeatedBrothers =
            EnumSet.noneOf(BarrowsHelper.Brother.class);
    /**
     * Mounds skipped when choosing where to dig next: crypts already left by the exit and the
     * mound whose crypt showed the tunnel prompt.
     */
    private final Set<BarrowsHelper.Brother> exhaustedMounds =
            EnumSet.noneOf(BarrowsHelper.Brother.class);
    /**
     * Non-null while a banking trip is in progress; that trip then overrides everything after the
     * loot and flag checks in next().
     */
    private HomeBankRoutine homeBank;
    /**
     * Captured from the first frame processed and never replaced here; every HomeBankRoutine is
     * built from it.
     */
    private Frame lastFrame;
    private String targetKey = "";
    private String lootKey = "";
    /**
     * Snapshot taken when a Take action is sent, so later frames can tell whether the item
     * actually arrived.
     */
    private int lootId, lootCountBefore, lootBagBefore, progressIndex;
    /**
     * lastMessageId is the highest chat id seen when chest searching began; only newer messages
     * can count as the reward.
     */
    private long lootAt, targetSince, chestSearchedAt, lastMessageId = -1L;
    private BarrowsHelper.Brother currentMound, tunnelMound;
    /**
     * needsFlagSync is set after banking a reward so leftover brother flags are ignored until a
     * frame shows none of them.
     */
    private boolean chestSearching, rewardPending, needsFlagSync, guardianWaiting;
    private long lastNearbySearchAt;
    private int nearbySearchCount;
    final LoadoutStep trainingFighter = new LoadoutStep();

    BarrowsTrainingCycle(Settings settings) { super(settings); }

    @Override public List<Act> next(Frame frame) {
        List<Act> common = common(frame);
        if (common != null) return common;
        if (settings.task == Task.TRAINING && settings.monsterFighter) {
            List<Act> step = trainingFighter.nextAct(frame, this);
            if (step != null) return step;
        }
        if (lastFrame == null) lastFrame = frame;
        moved(frame);
        if (!lootKey.isEmpty()) {
            // Counts the gain in the item's stack plus any growth of the looting bag. For example,
            // a stack going from 3 to 4 with the bag unchanged gives 1, and a shrinking bag adds 0
            // because of max.
            int gained = frame.count(lootId) - lootCountBefore
                    + Math.max(0, frame.bagCount - lootBagBefore);
            // Once a gain is seen the pickup is finished; without one, the loop waits up to 2200
            // ms and then drops the pending pickup.
            if (gained > 0) { looted += gained; lootKey = ""; }
            else if (frame.now - lootAt < 2200L) return waitFor("Waiting for the loot pickup receipt.");
            else lootKey = "";
        }
        if (settings.task == Task.BARROWS) {
            // Resuming the flag sync only after every "barrows:" flag is gone means the defeated
            // set refills only from the next run's fresh flags.
            if (needsFlagSync && frame.flags.stream().noneMatch(flag -> flag.startsWith("barrows:")))
                needsFlagSync = false;
            if (!needsFlagSync) {
                for (BarrowsHelper.Brother brother : BarrowsHelper.Brother.values()) {
                    if (frame.flags.contains("barrows:" + brother.name().toLowerCase(Locale.ROOT)))
                        defeatedBrothers.add(brother);
                }
            }
        }
        if (homeBank != null) {
            stage = "HOME BANK / RESTORE";
            List<Act> step = homeBank.nextAction(frame, this);
            if (step != null) return step;
            // A null step means the routine has finished, so the combat state and target are reset
            // before play resumes.
            homeBank = null; combatHandler.reset(); targetKey = "";
            // A banked reward ends the run: all Barrows tracking is cleared, and the cycle either
            // finishes or starts again.
            if (rewardPending) {
                rewardPending = false; chestSearching = false; guardianWaiting = false; nearbySearchCount = 0; needsFlagSync = true;
                defeatedBrothers.clear(); exhaustedMounds.clear(); tunnelMound = null; currentMound = null;
                if (!settings.repeat) { done = true; return waitFor("Barrows chest looted and banked."); }
            }
        }

        // && binds tighter than ||, so banking starts when the player is dead, or has positive hp
        // below max(20, 40% of maxHp) with no food, or has no free slots and no food. For example,
        // maxHp 99 gives a threshold of 39, while maxHp 40 gives 16, raised to 20.
        if (!settings.monsterFighter && (frame.dead || frame.hp > 0
                && frame.hp < Math.max(20, frame.maxHp * 40 / 100)
                && frame.inventory.stream().noneMatch(BattleScapeActivities::food)
                || frame.free == 0
                && frame.inventory.stream().noneMatch(BattleScapeActivities::food))) {
            homeBank = new HomeBankRoutine(lastFrame, true, false, true);
            return homeBank.nextAction(frame, this);
        }

        if (settings.useBag && frame.ui.contains("open-bag"))
            return ui(frame, "open-bag", "Opening the owned looting bag.");

        if (settings.task == Task.TRAINING) return trainCombat(frame);
        return handleBarrows(frame);
    }

    private List<Act> trainCombat(Frame frame) {
        stage = "COMBAT TRAINING";
        // Skips every goal whose real level is already met. progressIndex only moves forward, so
        // reached goals are never revisited.
        while (!settings.monsterFighter && progressIndex < settings.progression.size()
                && frame.real.getOrDefault(settings.progression.get(progressIndex).skill, 0)
                >= settings.progression.get(progressIndex).level) progressIndex++;
        if (!settings.monsterFighter && progressIndex >= settings.progression.size()) {
            done = true; return waitFor("All configured training levels have been reached.");
        }
        // In monster-fighter mode the goal follows the wielded weapon's style (ranged, magic,
        // otherwise strength) with level 99 as the target.
        Goal goal = settings.monsterFighter ? new Goal(
                frame.weapon() != null && style(frame.weapon().name) == Style.RANGED ? "RANGED"
                : frame.weapon() != null && style(frame.weapon().name) == Style.MAGIC ? "MAGIC"
                : "STRENGTH", 99) : settings.progression.get(progressIndex);
        Entity target = frame.entity(targetKey);
        // A dead target counts as a kill, and targetSince restarts so the next frames are not
        // stalled by the grace wait below.
        if (target != null && target.health == 0) { kills++; targetKey = ""; combatHandler.reset(); targetSince = frame.now; target = null; }
        // A tracked target that disappeared gets 1800 ms from when it was last seen before another
        // one is picked.
        if (target == null && !targetKey.isEmpty() && frame.now - targetSince < 1800L) return waitFor("Waiting for the previous target's outcome.");
        if (target == null) {
            targetKey = "";
            // Configured drops are picked up before a new target is chosen; any=false limits this
            // to items the loot settings accept.
            List<Act> looting = pickUpLoot(frame, false);
            if (looting != null) return looting;
            // The nearest living NPC with the configured name that is idle or already fighting
            // this player.
            target = frame.entities.stream()
                    .filter(e -> e.kind == Kind.NPC && norm(e.name).equals(norm(settings.monster)) && e.health != 0
                            && (e.interacting.isEmpty() || e.interacting.equals("player:" + norm(frame.localName))))
                    .min(Comparator.comparingInt(frame::distance)).orElse(null);
            if (target == null) {
                // Sleeping rock crabs show as "rock"/"rocks" NPCs without an Attack option;
                // walking onto one wakes it.
                if (norm(settings.monster).equals("rock crab")) {
                    Entity sleeping = nearest(frame, e -> e.kind == Kind.NPC
                            && norm(e.name).matches("rocks?") && !e.has("Attack"));
                    if (sleeping != null) return one(frame, Act.walk(sleeping.x, sleeping.y, sleeping.plane),
                            "Approaching the sleeping rock crab to wake it.", 1800L);
                }
                if (frame.home || frame.teleports) return travel(frame, settings.category, settings.destination);
                return waitFor("Waiting for " + settings.monster + " to spawn.");
            }
            targetKey = target.key;
        }
        // Refreshed on every frame while a target is tracked, so the 1800 ms grace counts from the
        // last frame in which it was present.
        targetSince = frame.now;
        Style desired = goal.skill.equals("RANGED") ? Style.RANGED
                : goal.skill.equals("MAGIC") ? Style.MAGIC : Style.MELEE;
        Item preferred = CombatPlanner.bestWeaponsByStyle(frame).get(desired);
        if (frame.weapon() != null && style(frame.weapon().name) == desired) {
            // Magic weapons with spells available are not held to the attack style.
            boolean castsSpells = desired == Style.MAGIC
                    && !WeaponHelper.isTridentSpecial(frame.weapon().name) && !frame.spells.isEmpty();
            if (!castsSpells && !frame.attackSkill.equals(goal.skill)) {
                if (frame.ui.contains("style:" + goal.skill))
                    return one(frame, Act.skill(goal.skill),
                            "Training " + goal.skill + " to " + goal.level + ".", 1200L);
                if (frame.ui.contains("open-combat"))
                    return ui(frame, "open-combat", "Opening combat styles for " + goal.skill + " training.");
                return fail("The current weapon has no supported " + goal.skill
                        + " training style. Equip a suitable weapon.");
            }
            // The planner receives a copy whose preferredStyle matches the goal, so the shared
            // settings are not changed.
            Settings copy = settings.copy();
            copy.preferredStyle = goal.skill.equals("RANGED") ? "Ranged" : goal.skill.equals("MAGIC") ? "Magic" : "Melee";
            List<Act> acts = combatHandler.decide(frame, target, copy);
            message = goal.skill + " " + frame.real.getOrDefault(goal.skill, 0) + " → "
                    + goal.level + " | " + combatHandler.message;
            return acts;
        }
        // Only with autoSwitch on, and only if the best weapon for the needed style is already
        // carried; otherwise the run stops with a message.
        if (settings.autoSwitch && preferred != null && frame.inventory.contains(preferred))
            return one(frame, Act.item(preferred, "Wield"),
                    "Equipping a " + desired.name().toLowerCase(Locale.ROOT) + " weapon for the next training goal.", 1000L);
        return fail("Equip a usable " + desired.name().toLowerCase(Locale.ROOT) + " weapon for " + goal.skill + " training.");
    }

    private List<Act> handleBarrows(Frame frame) {
        stage = "BARROWS";
        // A living brother within 16 tiles that is idle or fighting this player takes priority
        // over every other Barrows step.
        Entity brother = frame.entities.stream()
                .filter(e -> e.kind == Kind.NPC && BarrowsHelper.findBrother(e.name) != null && e.health != 0
                        && frame.distance(e) < 16 && (e.interacting.isEmpty()
                        || e.interacting.equals("player:" + norm(frame.localName))))
                .min(Comparator.comparingInt(frame::distance)).orElse(null);
        if (brother != null) { guardianWaiting = false; nearbySearchCount = 0; targetKey = brother.key; targetSince = frame.now; List<Act> acts = combatHandler.decide(frame, brother, settings); message = combatHandler.message; return acts; }
        // The previously tracked brother; when it reaches zero health it is recorded as defeated,
        // and the kill is counted only on its first addition.
        Entity washed = frame.entity(targetKey);
        if (washed != null && washed.health == 0) {
            BarrowsHelper.Brother killed = BarrowsHelper.findBrother(washed.name);
            if (killed != null && defeatedBrothers.add(killed)) kills++;
            targetKey = ""; combatHandler.reset();
        }
        // For 1500 ms after the last sighting, the cycle waits for the kill to be confirmed before
        // moving on.
        if (!targetKey.isEmpty() && frame.now - targetSince < 1500L) return waitFor("Confirming the Barrows brother's defeat.");
        targetKey = "";
        // any=true collects every ground item, not just the configured loot.
        List<Act> looting = pickUpLoot(frame, true);
        if (looting != null) return looting;

        // The reward is detected by the reward flag or by a newer chat line recognised as a chest
        // reward. rewardPending and produced change only on the first detection.
        if (chestSearching && (frame.flags.contains("barrows-reward") || frame.messages.stream()
                .anyMatch(message -> message.id > lastMessageId && BarrowsHelper.isChestReward(message.text)))) {
            if (!rewardPending) { rewardPending = true; produced++; }
            if (frame.flags.contains("barrows-reward")) {
                if (frame.ui.contains("collect-reward")) return ui(frame, "collect-reward", "Collecting the Barrows reward.");
                return fail("The Barrows reward is visible, but its collection control is not supported. Collect it manually before restarting.");
            }
            // A reward seen only in chat goes straight to banking; when banking completes, next()
            // resets the run.
            homeBank = new HomeBankRoutine(lastFrame, true, false, true);
            return homeBank.nextAction(frame, this);
        }
        if (frame.ui.contains("barrows-puzzle")) return ui(frame, "barrows-puzzle", "Solving the observed Barrows door puzzle.");

        boolean mound = BarrowsHelper.inMoundArea(new Point(frame.x, frame.y), frame.plane);
        boolean tunnel = BarrowsHelper.inCryptTunnels(new Point(frame.x, frame.y));
        // Outside both the mound area and the tunnels, the cycle travels back to Barrows.
        if (!mound && !tunnel) return travel(frame, "Minigames", "Barrows");

        if (mound) {
            if (currentMound == null || defeatedBrothers.contains(currentMound)
                    || exhaustedMounds.contains(currentMound)) {
                // The first undefeated brother other than the tunnel one is chosen first, preferring
                // non-exhausted mounds and reopening an exhausted one if picked, then the
                // tunnel mound. If all are settled, the first non-exhausted mound is used,
                // otherwise AHRIM.
                currentMound = Arrays.stream(BarrowsHelper.Brother.values())
                        .filter(b -> !defeatedBrothers.contains(b) && b != tunnelMound)
                        .min(Comparator.comparing(b -> exhaustedMounds.contains(b)))
                        .orElse(tunnelMound);
                // A mound reopened by the selection above must leave the exhausted set, or the
                // next frame would reselect straight away.
                if (currentMound != tunnelMound) exhaustedMounds.remove(currentMound);
                // currentMound is still null only when every other brother is defeated and no
                // tunnel mound is known.
                if (currentMound == null) currentMound = Arrays.stream(BarrowsHelper.Brother.values())
                        .filter(b -> !exhaustedMounds.contains(b)).findFirst()
                        .orElse(BarrowsHelper.Brother.AHRIM);
            }
            // Uses Chebyshev distance, so digging starts within one tile. For example, a player at
            // (10,12) with the mound at (11,11) gives max(1,1)=1 and digs.
            if (Math.max(Math.abs(frame.x - currentMound.location.x), Math.abs(frame.y - currentMound.location.y)) > 1)
                return one(frame, Act.walk(currentMound.location.x, currentMound.location.y, 0),
                        "Walking to " + currentMound.brotherName + "'s mound.", 1300L);
            Item spade = frame.inventory.stream().filter(i -> norm(i.name).equals("spade") && i.has("Dig"))
                    .findFirst().orElse(null);
            if (spade == null) return fail("Bring a spade for the Barrows mounds.");
            return one(frame, Act.item(spade, "Dig"), "Digging into " + currentMound.brotherName + "'s crypt.", 2200L);
        }

        // The crypt showing the prompt becomes the tunnel mound and is marked exhausted. The
        // tunnel is accepted only once at least five brothers are defeated.
        if (frame.flags.contains("barrows-tunnel-prompt")) {
            tunnelMound = currentMound; if (tunnelMound != null) exhaustedMounds.add(tunnelMound);
            boolean accept = defeatedBrothers.size() >= 5;
            if (frame.ui.contains(accept ? "tunnel-yes" : "tunnel-no"))
                return ui(frame, accept ? "tunnel-yes" : "tunnel-no",
                        accept ? "Entering the Barrows tunnel." : "Deferring the tunnel until the other five brothers are defeated.");
            return ui(frame, "continue", "Continuing the tunnel dialogue.");
        }

        Entity chest = nearest(frame, e -> e.kind == Kind.OBJECT && norm(e.name).equals("chest")
                && (e.has("Search") || e.has("Open")) && frame.distance(e) <= 16);
        if (chest != null) {
            // Guardians are fought only while fewer than five brothers are defeated.
            if (defeatedBrothers.size() < 6) {
                Entity guardian = nearest(frame, e -> e.kind == Kind.NPC && e.health != 0
                        && norm(e.name).matches(".*(?:skeleton|bloodworm|crypt rat|crypt spider).*"));
                if (guardian != null && defeatedBrothers.size() < 5) {
                    List<Act> acts = combatHandler.decide(frame, guardian, settings);
                    message = combatHandler.message;
                    return acts;
                }
            }
            // After a search within 2 tiles, the cycle waits 8000 ms for the last brother to
            // appear before searching again.
            if (defeatedBrothers.size() < 6 && guardianWaiting
                    && frame.now - lastNearbySearchAt < 8000L)
                return waitFor("Waiting for the chest guardian to appear before searching again.");
            // Three nearby searches without six defeats stop the run.
            if (defeatedBrothers.size() < 6 && nearbySearchCount >= 3)
                return fail("The chest guardian did not appear after three nearby searches. Check the tunnel and brother kill status.");
            // The message baseline is taken only on the first search, so chat from before the
            // search cannot be mistaken for a reward.
            if (!chestSearching) lastMessageId = frame.messages.stream().mapToLong(message -> message.id).max().orElse(-1L);
            List<Act> acts = one(frame, Act.entity(chest, chest.has("Search") ? "Search" : "Open"),
                    defeatedBrothers.size() < 6 ? "Searching the chest to summon the last brother."
                    : "Searching the chest for the confirmed Barrows reward.", 2400L);
            // State changes only if an action was actually issued. Only searches within 2 tiles
            // count toward the guardian wait and the three-search limit.
            if (!acts.isEmpty()) {
                chestSearching = true;
                chestSearchedAt = frame.now;
                if (defeatedBrothers.size() < 6 && frame.distance(chest) <= 2) {
                    guardianWaiting = true;
                    lastNearbySearchAt = frame.now;
                    nearbySearchCount++;
                }
            }
            return acts;
        }
        Entity coffin = nearest(frame, e -> e.kind == Kind.OBJECT
                && BarrowsHelper.isSearchableCoffin(e.name, e.actions.toArray(new String[0])));
        // The coffin is searched only for a chosen mound that is neither defeated nor exhausted.
        if (coffin != null && currentMound != null && !defeatedBrothers.contains(currentMound)
                && !exhaustedMounds.contains(currentMound))
            return one(frame, Act.entity(coffin, "Search"), "Searching " + currentMound.brotherName + "'s coffin.", 2500L);
        Entity exit = nearest(frame, e -> e.kind == Kind.OBJECT && (e.has("Climb-up") || e.has("Climb"))
                && (norm(e.name).contains("stair") || norm(e.name).contains("ladder") || norm(e.name).contains("rope")));
        // Leaves the crypt unless it is the tunnel mound with at least five defeats, marking the
        // current mound exhausted so the selection moves on.
        if (exit != null && (defeatedBrothers.size() < 5 || currentMound != tunnelMound)) {
            if (currentMound != null) exhaustedMounds.add(currentMound);
            return one(frame, Act.entity(exit, exit.has("Climb-up") ? "Climb-up" : "Climb"),
                    "Leaving this crypt for the next mound.", 2000L);
        }
        if (frame.ui.contains("barrows-route"))
            return ui(frame, "barrows-route", "Following the open tunnel route toward the reward chest.");
        return waitFor("Waiting for the coffin, brother or next tunnel doorway to load.");
    }

    /**
     * Returns null when there is nothing to take, or when the bag is full and no food can be
     * eaten, so the caller goes on with its other steps. With a full bag and food, one item is
     * eaten to free a slot.
     */
    private List<Act> pickUpLoot(Frame frame, boolean any) {
        Entity loot = nearest(frame, e -> e.kind == Kind.GROUND && (any || loot(settings, e.name)));
        if (loot == null) return null;
        if (frame.free == 0) {
            Item food = frame.inventory.stream().filter(BattleScapeActivities::food).findFirst().orElse(null);
            return food == null ? null : one(frame, Act.item(food, "Eat"), "Making room for loot.", 1800L);
        }
        lootKey = loot.key; lootId = loot.id; lootCountBefore = frame.count(loot.id);
        lootBagBefore = frame.bagCount; lootAt = frame.now;
        return one(frame, Act.entity(loot, "Take"), "Picking up " + loot.name + ".", 1000L);
    }

    /**
     * Among entities that pass the condition, returns the one closest to the player, or null when
     * none do.
     */
    private static Entity nearest(Frame frame, Predicate<Entity> condition) {
        return frame.entities.stream().filter(condition)
                .min(Comparator.comparingInt(frame::distance)).orElse(null);
    }
}
