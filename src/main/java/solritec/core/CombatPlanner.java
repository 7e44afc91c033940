package solritec.core;

import static solritec.core.BattleScapeActivities.food;
import static solritec.core.BattleScapeActivities.norm;
import static solritec.core.BattleScapeActivities.style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import solritec.core.BattleScapeActivities.Act;
import solritec.core.BattleScapeActivities.Entity;
import solritec.core.BattleScapeActivities.Frame;
import solritec.core.BattleScapeActivities.Item;
import solritec.core.BattleScapeActivities.Kind;
import solritec.core.BattleScapeActivities.Settings;
import solritec.core.BattleScapeActivities.Style;

/**
 * Per-target combat state machine that turns one frame into an ordered list of actions. Defensive
 * steps (prayer, food, restore) are queued before any offensive step, and several branches return
 * early so that offence waits for a later tick.
 */
final class CombatPlanner {
   private String targetKey = "";
   private String lastWeaponName = "";
   private int lastAttackTick = -100;
   private int lastHp;
   private int lastTick = -1;
   private final Map<String, Integer> cooldowns = new HashMap<>();
   private int specialItemId = -1;
   private int energyBeforeSpecial = -1;
   private int specialPhase;
   private long specialStartTime;
   private String specialTargetKey = "";
   private long restoreAt;
   private int restoreItemId = -1;
   private int restoreItemSlot;
   private int restorePrayer;
   String message = "Waiting for an opponent.";

   /**
    * Clears targeting, cooldowns and special-attack state. lastHp, the restore bookkeeping,
    * lastWeaponName and energyBeforeSpecial are kept.
    */
   void reset() {
      this.targetKey = "";
      this.cooldowns.clear();
      this.specialItemId = -1;
      this.specialPhase = 0;
      this.lastAttackTick = -100;
   }

   List<Act> decide(Frame frame, Entity target, Settings settings) {
      List<Act> actions = new ArrayList<>();
      // A tick lower than the last one seen means the tick counter restarted, so cooldowns keyed
      // by old ticks would block everything. Reset before using them.
      if (frame.tick < this.lastTick) {
         this.reset();
      }

      this.lastTick = frame.tick;
      if (target == null || target.health == 0 || frame.dead) {
         return actions;
      }

      if (!target.key.equals(this.targetKey)) {
         this.reset();
         this.targetKey = target.key;
         this.lastHp = frame.hp;
      }

      boolean player = target.kind == Kind.PLAYER;
      // Players are engaged only during a tournament round and only when they are the assigned
      // opponent. Other players get no actions at all, not even protection prayers.
      if (player && (!frame.tournamentRound || !target.key.equals(frame.assigned))) {
         return actions;
      }

      Style targetStyle = style(target.weapon);
      if (!player) {
         String npcName = norm(target.name);
         targetStyle = npcName.startsWith("ahrim") ? Style.MAGIC : npcName.startsWith("karil") ? Style.RANGED : Style.MELEE;
      }

      if (settings.autoPray && frame.prayer > 0 && frame.overheadsAllowed && targetStyle != null) {
         String protection = targetStyle == Style.MAGIC ? "Protect from Magic"
               : targetStyle == Style.RANGED ? "Protect from Missiles" : "Protect from Melee";
         this.queuePrayer(frame, protection, actions);
      }

      List<Item> usableFood = frame.inventory;
      if (settings.monsterFighter) {
         usableFood = new ArrayList<>();
         for (Item item : frame.inventory) {
            if (norm(item.name).equals(norm(settings.foodName))) {
               usableFood.add(item);
            }
         }
      }

      Item primaryFood = bestFood(usableFood, false);
      Item emergencyFood = bestFood(usableFood, true);
      // Integer percent with a floor of 25. For example, maxHp 99 and eatPercent 50 give 49, and
      // maxHp 40 gives 25.
      int eatAt = Math.max(25, frame.maxHp * settings.eatPercent / 100);
      if (specialEnergyCost(target.weapon) > 0) {
         // A target holding a special-attack weapon can burst, so the threshold rises to at least
         // 70%. For maxHp 99 that is 69.
         eatAt = Math.max(eatAt, frame.maxHp * 70 / 100);
      }

      boolean ateThisTick = false;
      if (frame.hp > 0 && frame.hp < eatAt) {
         if (primaryFood != null && this.takeCooldown("food", frame.tick, 3)) {
            actions.add(Act.item(primaryFood, "Eat"));
            ateThisTick = true;
         }
         // Karambwan is eaten on top of regular food in the same tick, but only below 45% (44 for
         // maxHp 99, never under 25). Its cooldown key is separate from "food".
         if (emergencyFood != null && frame.hp < Math.max(25, frame.maxHp * 45 / 100)
               && this.takeCooldown("combo-food", frame.tick, 3)) {
            actions.add(Act.item(emergencyFood, "Eat"));
            ateThisTick = true;
         }
         // Brews are a fallback used only when no food of either kind is left.
         if (primaryFood == null && emergencyFood == null) {
            Item brew = firstMatch(frame.inventory,
                  item -> item.has("Drink") && norm(item.name).contains("saradomin brew"));
            if (brew != null && this.takeCooldown("brew", frame.tick, 3)) {
               actions.add(Act.item(brew, "Drink"));
               ateThisTick = true;
            }
         }
      }

      Item ownWeapon = frame.weapon();
      Style ownAttackStyle = ownWeapon == null ? null : style(ownWeapon.name);
      // && binds tighter than ||, so this is magic drained, or melee with attack or strength
      // drained. A skill missing from both maps defaults to 99 on both sides, which never counts
      // as drained.
      boolean needsCombatPotion = ownAttackStyle == Style.MAGIC
            && frame.boosted.getOrDefault("MAGIC", 99) < frame.real.getOrDefault("MAGIC", 99)
            || ownAttackStyle == Style.MELEE && (frame.boosted.getOrDefault("ATTACK", 99) < frame.real.getOrDefault("ATTACK", 99)
                  || frame.boosted.getOrDefault("STRENGTH", 99) < frame.real.getOrDefault("STRENGTH", 99));
      // A quarter of max prayer with a floor of 10. For example, maxPrayer 99 gives 24.
      boolean lowPrayer = frame.prayer <= Math.max(10, frame.maxPrayer / 4);
      Item restorePotion = firstMatch(frame.inventory, item -> item.has("Drink")
            && (!settings.monsterFighter || norm(item.name).contains(norm(settings.prayerRestore)))
            && (norm(item.name).contains("super restore") && (lowPrayer || needsCombatPotion)
                  || norm(item.name).contains("prayer potion") && lowPrayer));
      // Suppresses a second drink while the previous one seems unregistered. This holds while the
      // same item is still in the same slot, prayer has not risen, and less than 6000 ms have
      // passed.
      boolean alreadyRestored = this.restoreItemId >= 0 && frame.prayer <= this.restorePrayer
            && frame.inventory.stream().anyMatch(item -> item.id == this.restoreItemId && item.slot == this.restoreItemSlot)
            && frame.now - this.restoreAt < 6000L;
      if (!alreadyRestored && restorePotion != null && this.takeCooldown("restore", frame.tick, 5)) {
         actions.add(Act.item(restorePotion, "Drink"));
         this.restoreItemId = restorePotion.id;
         this.restoreItemSlot = restorePotion.slot;
         this.restorePrayer = frame.prayer;
         this.restoreAt = frame.now;
      }
      // Eating consumes the tick. Prayer and restore actions queued above still go out, but
      // attacking waits.
      if (ateThisTick) {
         this.message = "Eating while maintaining protection.";
         this.lastHp = frame.hp;
         return actions;
      }

      Map<Style, Item> weapons = bestWeaponsByStyle(frame);
      Style style = chooseStyle(frame, target, weapons);
      // A valid but unavailable preferred style stops the turn. A name that is not a Style
      // constant makes valueOf throw, and the automatic choice stands.
      if (!settings.preferredStyle.equalsIgnoreCase("Automatic")) {
         try {
            Style preferred = Style.valueOf(settings.preferredStyle.toUpperCase(Locale.ROOT));
            if (weapons.containsKey(preferred)) {
               style = preferred;
            } else {
               this.message = "The kit has no usable " + settings.preferredStyle + " weapon.";
               return actions;
            }
         } catch (IllegalArgumentException ignored) {
            // Automatic mode remains authoritative for malformed settings.
         }
      }

      if (style == null) {
         this.message = "Waiting for the server's combat kit.";
         return actions;
      }

      // Without auto-switch the wielded weapon decides the style. If that style has no entry in
      // weapons, the lookup further down returns early.
      if (!settings.autoSwitch && frame.weapon() != null) {
         style = style(frame.weapon().name);
      }

      if (style == null) {
         return actions;
      }

      if (settings.autoPray) {
         // Lists run best first. Only the first prayer the UI offers is queued, for example Rigour
         // if present, otherwise Eagle Eye.
         for (String prayer : prayersFor(frame, style)) {
            if (frame.ui.contains("prayer:" + norm(prayer))) {
               this.queuePrayer(frame, prayer, actions);
               break;
            }
         }
         if (style == Style.MELEE && frame.real.getOrDefault("DEFENCE", 99) < 65) {
            this.queuePrayer(frame, "Ultimate Strength", actions);
            this.queuePrayer(frame, "Incredible Reflexes", actions);
         }
      }

      Item specialWeapon = findSpecialWeapon(frame, settings.preferredSpecial);
      // A special starts only when none is in progress, the target is at or below specPercent, and
      // the target is not protecting from melee.
      if (this.specialItemId < 0 && settings.specials && specialWeapon != null && target.health > 0
            && target.health <= settings.specPercent && frame.energy >= specialEnergyCost(specialWeapon.name)
            && !norm(target.overhead).contains("melee")) {
         this.specialItemId = specialWeapon.id;
         this.specialTargetKey = target.key;
         this.specialPhase = 0;
         this.specialStartTime = frame.now;
      }

      // Special sequence: equip, then phase 0 arms the bar, phase 1 attacks once the server
      // reports it active, phase 2 waits for energy to drop. A target change or 6500 ms without
      // confirmation abandons it.
      if (this.specialItemId >= 0) {
         if (!target.key.equals(this.specialTargetKey) || frame.now - this.specialStartTime > 6500L) {
            this.specialItemId = -1;
            this.specialPhase = 0;
         } else {
            Item specWeapon = allItems(frame).stream().filter(item -> item.id == this.specialItemId).findFirst().orElse(null);
            if (specWeapon == null) {
               this.specialItemId = -1;
            } else {
               // Nothing else happens until the special weapon is wielded. The Wield click is
               // throttled to every 2 ticks.
               if (frame.weapon() == null || frame.weapon().id != this.specialItemId) {
                  if (this.takeCooldown("spec-equip", frame.tick, 2)) {
                     actions.add(Act.item(specWeapon, "Wield"));
                  }
                  this.message = "Equipping the available special weapon.";
                  return actions;
               }

               if (this.specialPhase == 0) {
                  if (frame.ui.contains("special") && frame.energy >= specialEnergyCost(specWeapon.name)) {
                     this.energyBeforeSpecial = frame.energy;
                     actions.add(Act.ui("special"));
                     this.specialPhase = 1;
                     this.message = "Arming the special attack.";
                  }
                  return actions;
               }

               // Energy falling below the value recorded when arming is taken as proof the special
               // fired. Phase 1 or 2 is only reached after that value is recorded.
               if (frame.energy >= 0 && frame.energy < this.energyBeforeSpecial) {
                  this.specialItemId = -1;
                  this.specialPhase = 0;
                  this.message = "Special confirmed by its energy update.";
               } else {
                  if (this.specialPhase == 1 && frame.specialActive) {
                     actions.add(Act.entity(target, "Attack"));
                     this.lastAttackTick = frame.tick;
                     this.specialPhase = 2;
                     this.message = "Using the armed special attack.";
                     return actions;
                  }
                  this.message = "Waiting for the special-attack acknowledgement.";
                  return actions;
               }
            }
         }
      }

      Item weapon = weapons.get(style);
      if (weapon == null) {
         return actions;
      }

      // Attacking waits until every desired gear item is worn, so swaps never race the attack
      // click.
      if (settings.autoSwitch) {
         List<Item> gearSwaps = gearSwapItems(frame, style, weapon);
         for (Item swapItem : gearSwaps) {
            if (this.takeCooldown("equip:" + swapItem.id, frame.tick, 2)) {
               actions.add(Act.item(swapItem, swapItem.has("Wield") ? "Wield" : "Wear"));
            }
         }
         if (!gearSwaps.isEmpty()) {
            this.message = "Switching to " + style.name().toLowerCase(Locale.ROOT) + " equipment.";
            return actions;
         }
      }

      final Style finalStyle = style;
      // For monster fighting, "No potions" rules out every boost. "Super set" requires "super" in
      // the name, and any other set requires its absence.
      Item boost = firstMatch(frame.inventory, item -> item.has("Drink")
            && (!settings.monsterFighter
                  || !settings.boostSet.equals("No potions") && settings.boostSet.equals("Super set") == norm(item.name).contains("super"))
            && isBoostPotionFor(item.name, finalStyle));
      String stat = style == Style.MELEE ? "STRENGTH" : style == Style.RANGED ? "RANGED" : "MAGIC";
      // Drinks only when the stat is not already above its real level, at most once per 8 ticks
      // per style.
      if (boost != null && frame.boosted.getOrDefault(stat, 99) <= frame.real.getOrDefault(stat, 99)
            && this.takeCooldown("boost:" + style, frame.tick, 8)) {
         actions.add(Act.item(boost, "Drink"));
      }

      String spell = style == Style.MAGIC ? pickSpell(frame, target) : "";
      boolean tridentSpecial = WeaponHelper.isTridentSpecial(weapon.name);
      if (style == Style.MAGIC && !tridentSpecial) {
         if (spell.isEmpty()) {
            this.message = "No supported combat spell is available in this kit.";
            return actions;
         }

         // Spells are recast on a fixed 5-tick interval instead of a takeCooldown entry, sharing
         // lastAttackTick with specials.
         if (frame.tick - this.lastAttackTick >= 5) {
            actions.add(Act.cast(spell, target));
            this.lastAttackTick = frame.tick;
            this.message = "Casting " + spell + ".";
         }
      } else if (frame.interacting.equals(target.key) && this.lastWeaponName.equals(weapon.name)) {
         this.message = "Fighting " + target.name + ".";
      } else if (this.takeCooldown("attack", frame.tick, 1)) {
         actions.add(Act.entity(target, "Attack"));
         this.lastAttackTick = frame.tick;
         this.lastWeaponName = weapon.name;
         this.message = "Attacking with " + style.name().toLowerCase(Locale.ROOT) + ".";
      }

      this.lastHp = frame.hp;
      return actions;
   }

   /**
    * Returns true and reserves the key until tick + delay, otherwise false. Unknown keys default
    * to -10000, so the first use always passes. For example, a use at tick 10 with delay 3 blocks
    * that key until tick 13.
    */
   private boolean takeCooldown(String key, int tick, int delay) {
      int readyAt = this.cooldowns.getOrDefault(key, -10000);
      if (tick < readyAt) {
         return false;
      }
      this.cooldowns.put(key, tick + delay);
      return true;
   }

   private void queuePrayer(Frame frame, String prayer, List<Act> actions) {
      // Already-active prayers are skipped, because clicking them again would toggle them off.
      if (frame.prayers.contains(norm(prayer))) {
         return;
      }
      if (frame.ui.contains("prayer:" + norm(prayer)) && this.takeCooldown("prayer:" + prayer, frame.tick, 2)) {
         actions.add(Act.prayer(prayer));
      }
   }

   /**
    * Picks the first style in a priority order that has a weapon, avoiding the style the target's
    * overhead protects against. Returns null when no listed style has a weapon.
    */
   static Style chooseStyle(Frame frame, Entity target, Map<Style, Item> weapons) {
      List<Style> order = new ArrayList<>();
      String overhead = norm(target.overhead);
      if (target.kind == Kind.NPC && norm(target.name).startsWith("ahrim")) {
         Collections.addAll(order, Style.RANGED, Style.MELEE, Style.MAGIC);
      } else if (overhead.contains("melee")) {
         Collections.addAll(order, Style.RANGED, Style.MAGIC, Style.MELEE);
      } else if (overhead.contains("ranged") || overhead.contains("missile")) {
         Collections.addAll(order, Style.MAGIC, Style.MELEE, Style.RANGED);
      } else if (overhead.contains("magic")) {
         Collections.addAll(order, Style.RANGED, Style.MELEE, Style.MAGIC);
      } else if (target.kind == Kind.NPC) {
         Collections.addAll(order, Style.MAGIC, Style.MELEE, Style.RANGED);
      } else if (frame.distance(target) > 1) {
         Collections.addAll(order, Style.MAGIC, Style.RANGED, Style.MELEE);
      } else {
         Collections.addAll(order, Style.MELEE, Style.RANGED, Style.MAGIC);
      }

      for (Style style : order) {
         if (weapons.containsKey(style)) {
            return style;
         }
      }
      return null;
   }

   static Map<Style, Item> bestWeaponsByStyle(Frame frame) {
      Map<Style, Item> best = new EnumMap<>(Style.class);
      for (Item item : allItems(frame)) {
         Style style = style(item.name);
         // An item counts only if it offers "Wield" or is already equipped in slot 3, the slot
         // used for weapons throughout.
         if (style == null || !item.has("Wield") && (!frame.equipment.contains(item) || item.slot != 3)) {
            continue;
         }
         // Magic weapons are pointless without spells, except trident-type weapons that attack on
         // their own.
         if (style == Style.MAGIC && !WeaponHelper.isTridentSpecial(item.name) && frame.spells.isEmpty()) {
            continue;
         }
         Item current = best.get(style);
         if (current == null || weaponRank(item) > weaponRank(current)) {
            best.put(style, item);
         }
      }
      return best;
   }

   private static List<Item> allItems(Frame frame) {
      List<Item> result = new ArrayList<>(frame.inventory);
      result.addAll(frame.equipment);
      return result;
   }

   private static int weaponRank(Item item) {
      String name = norm(item.name);
      if (name.contains("rapier") || name.contains("bow of faerdhinen") || name.contains("kodai")) {
         return 100;
      }
      if (name.contains("tentacle") || name.contains("toxic staff") || name.contains("trident")) {
         return 90;
      }
      if (name.contains("whip") || name.contains("crossbow") || name.contains("ancient staff")) {
         return 80;
      }
      // Special-attack weapons rank below plain weapons, with daggers and mauls lowest, so they
      // are not picked as the main weapon.
      if (specialEnergyCost(name) > 0) {
         return name.contains("dagger") || name.contains("maul") ? 20 : 60;
      }
      return 50;
   }

   /**
    * Slot guesses from the name. Check order matters: weapon first, excluding names with armour
    * words, then helm before body before legs. Returns -1 when nothing matches.
    */
   static int armourSlot(String name) {
      String n = norm(name);
      if (style(n) != null && !n.matches(".*(?:robe|body|legs|chaps|helm|hat|shield|book|boots|gloves).*")) {
         return 3;
      }
      if (n.matches(".*(?:helm|helmet|hat|coif|cowl|mask|hood).*")) {
         return 0;
      }
      if (n.matches(".*(?:platebody|body|torso|brassard|robe top|robetop|leathertop|chestplate|jacket|hauberk).*")) {
         return 4;
      }
      if (n.matches(".*(?:platelegs|plateskirt|robe bottom|robeskirt|chaps|tassets|trousers|chainskirt|leatherskirt|legs).*")) {
         return 7;
      }
      if (n.matches(".*(?:shield|defender|book|ward|tome).*")) {
         return 5;
      }
      if (n.matches(".*(?:boot|greave).*")) {
         return 10;
      }
      if (n.matches(".*(?:glove|bracelet|vambrace).*")) {
         return 9;
      }
      if (n.matches(".*(?:cape|cloak|accumulator|assembler|ava's).*")) {
         return 1;
      }
      if (n.matches(".*(?:amulet|necklace).*")) {
         return 2;
      }
      return n.contains("ring") ? 12 : -1;
   }

   static Style gearStyle(String name) {
      String n = norm(name);
      if (n.matches(".*(?:mystic|ahrim|ancestral|wizard|farseer|infinity|xerician|ghostly|enchanted robe|mage's book).*")) {
         return Style.MAGIC;
      }
      if (n.matches(".*(?:d'hide|dragonhide|karil|armadyl|leather|robin hood|ranger|coif|crystal body|crystal legs).*")) {
         return Style.RANGED;
      }
      if (n.matches(".*(?:rune plate|rune full|rune kite|bandos|dharok|torag|verac|guthan|torso|neitiznot|"
            + "berserker helm|dragon defender|obsidian).*")) {
         return Style.MELEE;
      }
      return null;
   }

   static List<Item> gearSwapItems(Frame frame, Style style, Item weapon) {
      // TreeMap keeps slots in ascending order, so the weapon (slot 3) is wielded before later
      // slots. allItems lists equipment after inventory, so a worn piece of this style overwrites
      // an inventory candidate for its slot and is not swapped.
      Map<Integer, Item> desired = new TreeMap<>();
      desired.put(3, weapon);
      for (Item item : allItems(frame)) {
         int slot = armourSlot(item.name);
         if (slot >= 0 && slot != 3 && gearStyle(item.name) == style) {
            desired.put(slot, item);
         }
      }

      if (WeaponHelper.isAtlatlOrWield(weapon.name)) {
         // Slot 5 is dropped for these weapons, so no shield-slot item is equipped alongside them.
         desired.remove(5);
      }

      List<Item> actions = new ArrayList<>();
      for (var entry : desired.entrySet()) {
         boolean alreadyEquipped = frame.equipment.stream()
               .anyMatch(item -> item.slot == entry.getKey() && item.id == entry.getValue().id);
         if (!alreadyEquipped && frame.inventory.contains(entry.getValue())) {
            actions.add(entry.getValue());
         }
      }
      return actions;
   }

   private static List<String> prayersFor(Frame frame, Style style) {
      int prayer = frame.real.getOrDefault("PRAYER", 99);
      int defence = frame.real.getOrDefault("DEFENCE", 99);
      return style == Style.MELEE
            ? (prayer >= 70 && defence >= 70 ? List.of("Piety")
                  : prayer >= 60 && defence >= 65 ? List.of("Chivalry")
                  : List.of("Ultimate Strength", "Incredible Reflexes"))
            : style == Style.RANGED
                  ? (prayer >= 74 && defence >= 70 ? List.of("Rigour", "Eagle Eye") : List.of("Eagle Eye"))
                  : (prayer >= 77 && defence >= 70 ? List.of("Augury", "Mystic Might") : List.of("Mystic Might"));
   }

   private static String pickSpell(Frame frame, Entity target) {
      // Below 70% HP, Blood spells come first for their healing. Otherwise Ice spells come first.
      // If none is known, the first known spell is used, or "" when there are none.
      String[] order = frame.hp < frame.maxHp * 0.7
            ? new String[] { "Blood Barrage", "Blood Blitz", "Ice Barrage", "Ice Blitz", "Ice Burst", "Fire Wave", "Fire Blast" }
            : new String[] { "Ice Barrage", "Ice Blitz", "Ice Burst", "Ice Rush", "Blood Barrage", "Blood Blitz", "Fire Wave", "Fire Blast" };
      for (String spell : order) {
         if (frame.spells.contains(spell)) {
            return spell;
         }
      }
      return frame.spells.stream().findFirst().orElse("");
   }

   /**
    * 0 means the weapon is not treated as a special-attack weapon.
    */
   static int specialEnergyCost(String weaponName) {
      String name = norm(weaponName);
      if (name.contains("granite maul")) {
         return name.contains("(or)") || name.contains("ornate") ? 50 : 60;
      }
      if (name.contains("dragon dagger") || name.contains("dragon mace") || name.contains("dragon knife")) {
         return 25;
      }
      if (name.contains("claws") || name.contains("godsword") || name.contains("voidwaker") || name.contains("dragon warhammer")) {
         return 50;
      }
      if (name.contains("dark bow") || name.contains("magic shortbow")) {
         return 55;
      }
      return name.contains("ballista") ? 65 : 0;
   }

   private static Item findSpecialWeapon(Frame frame, String preferredSpecial) {
      return allItems(frame).stream()
            .filter(item -> specialEnergyCost(item.name) > 0 && frame.energy >= specialEnergyCost(item.name))
            .max(Comparator.comparingInt(item -> !norm(preferredSpecial).isEmpty() && norm(item.name).contains(norm(preferredSpecial)) ? 1000 : 100 - specialEnergyCost(item.name)))
            .orElse(null);
   }

   /**
    * The karambwan flag splits food into regular and combo food, so the two can be eaten in the
    * same tick.
    */
   private static Item bestFood(List<Item> items, boolean karambwan) {
      return items.stream()
            .filter(item -> food(item) && norm(item.name).contains("karambwan") == karambwan)
            .max(Comparator.comparingInt(item -> norm(item.name).contains("angler") || norm(item.name).contains("manta") ? 30
                  : (norm(item.name).contains("shark") ? 25 : 10)))
            .orElse(null);
   }

   private static Item firstMatch(List<Item> items, Predicate<Item> predicate) {
      return items.stream().filter(predicate).findFirst().orElse(null);
   }

   private static boolean isBoostPotionFor(String name, Style style) {
      String n = norm(name);
      return style == Style.MELEE
            ? (n.contains("super combat") || n.contains("super strength"))
            : style == Style.RANGED
                  ? (n.contains("ranging potion") || n.contains("bastion"))
                  : (n.contains("magic potion") || n.contains("battlemage"));
   }
}
