/*
 * Classifies weapon names into attack styles, prayer names and special-attack flags, and runs two
 * polled state machines: one for special-attack combos and one for gear switches.
 * SpecialCombo.step and GearSwitch.advance are called repeatedly. Each call reads fresh state from
 * its context and may send equip, attack or special actions. Each machine enforces its own
 * deadline measured from construction. Name checks first pass text through SlayerTasks.normalize
 * or DailyLogic.clean, so matching works on normalized lowercase text.
 */
package solritec.core;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure helpers for weapon naming, special-attack judgement and gear transitions. */
final class WeaponHelper {

    /**
     * classifyStyle returns null, not a fourth constant, when no keyword matches.
     */
    enum AttackStyle { MELEE, RANGED, MAGIC }

    // Snapshot of the weapon, special energy and target state read for one combo step.
    static final class Frame { final int weaponId, energy; final boolean bar, barActive, attackReady; final Object target;
        Frame(int weaponId, int energy, boolean bar, boolean barActive, boolean attackReady, Object target) {
            this.weaponId = weaponId; this.energy = energy; this.bar = bar; this.barActive = barActive; this.attackReady = attackReady; this.target = target; }
    }

    /**
     * step reads frame once per call, and any exception from these methods propagates out of step
     * unchanged.
     */
    interface ComboContext { long time(); Frame frame() throws Exception; void equip(int item) throws Exception; void attack(Object target) throws Exception; void special() throws Exception; }

    // Special-attack state machine: equips the weapon, arms the special and confirms it through energy drops,
    // optionally following up with maul hits.
    static final class SpecialCombo {
        /**
         * Main path is EQUIP, ARM, ACTIVATE, HIT, or ARM straight to HIT when multiSpecial is set.
         * Maul hits then continue HIT, MAUL_EQUIP, MAUL_ARM, MAUL_HIT, looping MAUL_ARM and
         * MAUL_HIT while remainingHits stays positive.
         */
        enum ComboState { EQUIP, ARM, ACTIVATE, HIT, MAUL_EQUIP, MAUL_ARM, MAUL_HIT, DONE }

        final int mainWeapon, mauledWeapon, hits, switchWeapon;
        final Object comboTarget;
        final long deadlineMillis;
        final boolean multiSpecial;
        ComboState state = ComboState.EQUIP;
        String result = "Special queued";
        /**
         * energyThreshold is the energy read when arming, and a later reading below it counts as
         * server confirmation. At -1 every confirmation check fails.
         */
        int energyThreshold = -1, remainingHits;
        /**
         * setState resets startMillis, which bounds the 5500 ms and 2500 ms per-state waits.
         * lastEquipMillis makes arming wait at least 120 ms after the weapon was seen worn.
         */
        long startMillis, lastEquipMillis;
        /**
         * equipSent stops the equip action being resent on every poll while waiting for the weapon
         * to appear. setState clears it.
         */
        boolean equipSent, attackSent;

        SpecialCombo(int mainWeapon, int mauledWeapon, int hits, int switchWeapon,
                     Object comboTarget, boolean multiSpecial, long now) {
            // hits must be 0 to 2, and any maul hit needs a maul id and a target; for example,
            // hits 1 with mauledWeapon -1 throws. The whole combo then gets 12 seconds.
            if (mainWeapon < 0 || hits < 0 || hits > 2 || (hits > 0 && (mauledWeapon < 0 || comboTarget == null)))
                throw new IllegalArgumentException("A Gmaul combo needs a carried maul and an engaged player.");
            this.mainWeapon = mainWeapon; this.mauledWeapon = mauledWeapon; this.hits = hits;
            this.switchWeapon = switchWeapon; this.comboTarget = comboTarget;
            this.multiSpecial = multiSpecial; remainingHits = hits; deadlineMillis = now + 12000;
            startMillis = now;
        }
        boolean isDone() { return state == ComboState.DONE; }
        /**
         * Only state and result change; result keeps the last reason for the caller to read.
         */
        void finish(String reason) { state = ComboState.DONE; result = reason; }

        void step(ComboContext ctx) throws Exception {
            if (isDone()) return;
            long now = ctx.time(); Frame f = ctx.frame();
            if (now > deadlineMillis) { finish("Special timed out; no repeated special clicks."); return; }
            // The target is compared by identity, so a different object for the same opponent
            // still cancels.
            if (comboTarget != null && f.target != comboTarget) { finish("Opponent changed or disappeared; combo cancelled."); return; }
            int wanted = state == ComboState.MAUL_EQUIP || state == ComboState.MAUL_ARM || state == ComboState.MAUL_HIT
                    ? mauledWeapon : mainWeapon;
            // Outside the two equip states, any weapon other than the expected one ends the combo.
            if (state != ComboState.EQUIP && state != ComboState.MAUL_EQUIP && f.weaponId != wanted) { finish("Manual weapon change; special cancelled."); return; }

            if (state == ComboState.EQUIP || state == ComboState.MAUL_EQUIP) {
                // The equip is confirmed by the frame, not by the sent action. Stamping
                // lastEquipMillis starts the 120 ms wait before arming.
                if (f.weaponId == wanted) { lastEquipMillis = now; setState(state == ComboState.EQUIP ? ComboState.ARM : ComboState.MAUL_ARM, now); return; }
                // The previous weapon must still be worn. With mainWeapon 10 and switchWeapon 20,
                // reading 20 sends equip(10) once, while reading 30 cancels.
                int current = state == ComboState.EQUIP ? switchWeapon : mainWeapon;
                if (f.weaponId != current) { finish("Manual weapon change; special cancelled."); return; }
                if (!equipSent) { ctx.equip(wanted); equipSent = true; }
                return;
            }
            // Until the weapon is ready and 120 ms have passed, state stays ARM and the later
            // blocks do not match, so the call does nothing.
            if ((state == ComboState.ARM || state == ComboState.MAUL_ARM) && f.attackReady && now - lastEquipMillis >= 120) {
                // A missing bar is tolerated for up to 1200 ms after equipping before the combo
                // gives up.
                if (!f.bar) { if (now - lastEquipMillis > 1200) finish("This weapon has no recognized native special-attack bar."); return; }
                if (f.energy == 0) { finish("No special energy available."); return; }
                // A negative energy reading is fatal only for maul or multi combos. A single
                // special continues with threshold -1 and relies on the bar flag instead.
                if ((hits > 0 || multiSpecial) && f.energy < 0) { finish("Special energy is unreadable; combo was not sent."); return; }
                energyThreshold = f.energy;
                // Maul arming and multiSpecial press special and go straight to a hit state
                // without sending a separate attack.
                if (state == ComboState.MAUL_ARM || multiSpecial) { ctx.special(); setState(state == ComboState.MAUL_ARM ? ComboState.MAUL_HIT : ComboState.HIT, now); return; }
                if (!f.barActive) {
                    ctx.special();
                    if (comboTarget == null) { finish("Special selected for your next manual attack."); return; }
                    setState(ComboState.ACTIVATE, now); return;
                }
                // Special already active: continue straight into activation handling.
                setState(ComboState.ACTIVATE, now);
            }
            // An energy drop jumps to HIT without resetting startMillis and falls into the HIT
            // block in the same call, which confirms it. Otherwise the code waits up to 5500 ms
            // for the bar to show active, then attacks the target once.
            if (state == ComboState.ACTIVATE) {
                if (energyThreshold >= 0 && f.energy >= 0 && f.energy < energyThreshold) state = ComboState.HIT;
                else if (!f.barActive) {
                    if (now - startMillis > 5500) finish("Special activation was not acknowledged; no normal attack substituted.");
                    return;
                }
                if (state != ComboState.HIT) {
                    if (comboTarget == null) { finish("Special armed for your next manual attack."); return; }
                    ctx.attack(comboTarget); attackSent = true; setState(ComboState.HIT, now); return;
                }
            }
            if (state == ComboState.HIT || state == ComboState.MAUL_HIT) {
                if (energyThreshold >= 0 && f.energy >= 0 && f.energy < energyThreshold) {
                    // Only maul specials consume hits. With hits 1, the main special moves on to
                    // MAUL_EQUIP, and the maul special drops remainingHits to 0 and finishes.
                    if (state == ComboState.MAUL_HIT) remainingHits--;
                    // Re-arming the maul restamps lastEquipMillis for the 120 ms gap, and the next
                    // ARM records the lowered energy as the new threshold.
                    if (remainingHits > 0) { lastEquipMillis = now; setState(state == ComboState.HIT ? ComboState.MAUL_EQUIP : ComboState.MAUL_ARM, now); }
                    else finish("Special confirmed by the server's energy update.");
                } else if (now - startMillis > 2500) finish("No special-energy receipt; combo stopped (energy, range or target may be unavailable).");
            }
        }
        void setState(ComboState next, long now) { state = next; startMillis = now; attackSent = false; equipSent = false; }
    }

    // Equips a saved set of worn items, at most two per call, until the worn slots match or the deadline passes.
    static final class GearSwitch {
        interface GearContext {
            long time(); int weapon(); java.util.Map<Integer, Integer> worn();
            java.util.Set<Integer> inventory(); void equip(int item) throws Exception;
        }
        /**
         * Map.copyOf keeps an immutable snapshot, so later changes to the caller's map do not
         * affect the target, and it rejects null keys or values.
         */
        final int weapon; final java.util.Map<Integer, Integer> wornTarget;
        /**
         * Records items already sent, so each item is equipped at most once per switch even before
         * it shows as worn.
         */
        final java.util.Set<Integer> equippedIds = new java.util.HashSet<>();
        final long deadlineMillis;
        GearSwitch(int weapon, java.util.Map<Integer, Integer> wornTarget, long now) {
            this.weapon = weapon; this.wornTarget = java.util.Map.copyOf(wornTarget); deadlineMillis = now + 3000;
        }
        boolean advance(GearContext c) throws Exception {
            if (c.weapon() != weapon) throw new IllegalStateException("Weapon changed; previous gear switch cancelled.");
            java.util.Map<Integer, Integer> worn = c.worn();
            // Slots not in the target are ignored, so an empty target completes on the first call.
            if (wornTarget.entrySet().stream().allMatch(e -> java.util.Objects.equals(worn.get(e.getKey()), e.getValue()))) return true;
            if (c.time() > deadlineMillis) throw new IllegalStateException("Gear switch was not confirmed. Check inventory space and equipment requirements.");
            // Each slot that still differs must have its item in the inventory. This check runs
            // before any new equip is sent.
            for (java.util.Map.Entry<Integer, Integer> e : wornTarget.entrySet())
                if (!java.util.Objects.equals(worn.get(e.getKey()), e.getValue()) && !c.inventory().contains(e.getValue()))
                    throw new IllegalStateException("Saved switch item missing: #" + e.getValue() + ". No further gear actions sent.");
            int actions = 0;
            // A TreeMap visits slots in ascending order and at most two equips go out per call;
            // missing slots 0, 4 and 7 take two calls, equipping 0 and 4, then 7.
            for (java.util.Map.Entry<Integer, Integer> e : new java.util.TreeMap<>(wornTarget).entrySet()) {
                if (java.util.Objects.equals(worn.get(e.getKey()), e.getValue()) || equippedIds.contains(e.getValue())) continue;
                c.equip(e.getValue()); equippedIds.add(e.getValue());
                if (++actions == 2) break;
            }
            return false;
        }
    }

    /**
     * Order decides overlaps: "throwing axe" is RANGED because "throwing" is tested before "axe",
     * and "crossbow" matches via "bow". A dot inside a keyword matches any character.
     */
    static AttackStyle classifyStyle(String rawName) {
        String n = SlayerTasks.normalize(rawName);
        if (n.matches(".*(?:staff|wand|sceptre|scepter|trident|kodai|tumeken.*shadow|poltergust|dawnbringer).*"))
            return AttackStyle.MAGIC;
        if (n.matches(".*(?:crossbow|bow|blowpipe|ballista|javelin|throwing|thrown|dart|knives|"
                + "knife|chinchompa|atlatl|toktz.xil.ul).*"))
            return AttackStyle.RANGED;
        if (n.matches(".*(?:sword|whip|tentacle|rapier|fang|scimitar|sabre|saber|dagger|maul|axe|mace|"
                + "warhammer|hammer|cudgel|halberd|spear|claws|blade|scythe|bludgeon|hasta|lance|"
                + "anchor|flail|voidwaker|tzhaar.ket.om).*"))
            return AttackStyle.MELEE;
        return null;
    }

    static String protectionPrayerFor(AttackStyle style) {
        return style == null ? null : style == AttackStyle.MELEE ? "Protect from Melee"
                : style == AttackStyle.RANGED ? "Protect from Missiles" : "Protect from Magic";
    }

    /**
     * Atlatl names count only when they do not also contain "dart".
     */
    static boolean isAtlatlSpecial(String rawName) {
        String n = SlayerTasks.normalize(rawName);
        return n.contains("atlatl") && !n.contains("dart");
    }

    static boolean isGraniteMaul(String rawName) {
        return SlayerTasks.normalize(rawName).contains("granite maul");
    }

    static boolean isTridentSpecial(String rawName) {
        String n = SlayerTasks.normalize(rawName);
        return n.contains("trident") || n.contains("sanguinesti")
                || n.contains("tumeken") && n.contains("shadow");
    }

    /**
     * Builds a placeholder loadout item with id 0 and a single "Wield" action, only so
     * LoadoutBuilder.isTwoHanded can judge the name.
     */
    static boolean isAtlatlOrWield(String rawName) {
        return isAtlatlSpecial(rawName) || LoadoutBuilder.isTwoHanded(
                new CombatKitChecker.LoadoutItem(0, rawName, new String[] { "Wield" }));
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the platform locale.
     */
    static String cleanName(String raw) {
        return DailyLogic.clean(raw).replace('_', ' ').trim().toLowerCase(Locale.ROOT);
    }

    // Returns the special-attack percentage found in the text, or -1 when none (or over 100) is present.
    static int parseSpecialPercent(String rawText) {
        String clean = DailyLogic.clean(rawText);
        // The match is case-insensitive, so "Special attack: 55%" gives 55, while "Special 150%"
        // gives -1 because values over 100 are rejected.
        Matcher m = Pattern.compile("(?i)special(?: attack)?[^0-9]*([0-9]{1,3})\\s*%").matcher(clean);
        return m.find() && Integer.parseInt(m.group(1)) <= 100 ? Integer.parseInt(m.group(1)) : -1;
    }

    static boolean hasSpecialBar(int weaponId, int inventoryId) {
        return weaponId == 2 && (inventoryId & 8) != 0;
    }

    static boolean isUtilitySpell(String name) {
        return SlayerTasks.normalize(name).matches(
                ".*(?:teleport|teleother|heal other|vengeance other|energy transfer|"
                + "cure other|stat spy|enchant|charge orb).*");
    }

    // Offensive prayers for the given style, depending on the prayer book id and the two levels passed in.
    static List<String> prayerOptionsFor(AttackStyle style, int superheat, int strength, int attack) {
        if (style == null) return List.of();
        // For this book, prayer choice depends only on strength. Melee with strength 85 gives
        // Leech Attack and Leech Strength, and 95 or more gives Turmoil alone.
        if (superheat == 22500) return style == AttackStyle.MELEE
                ? (strength >= 95 ? List.of("Turmoil")
                : strength >= 82 ? List.of("Leech Attack", "Leech Strength") : List.of())
                : style == AttackStyle.RANGED && strength >= 76
                ? List.of("Leech Ranged") : style == AttackStyle.MAGIC && strength >= 78
                        ? List.of("Leech Magic") : List.of();
        // Any book id other than the three checked yields no options.
        if (superheat != 43501 && superheat != 5608) return List.of();
        if (style == AttackStyle.RANGED) return strength >= 74 && attack >= 70
                ? List.of("Rigour", "Eagle Eye") : strength >= 44 ? List.of("Eagle Eye") : List.of();
        if (style == AttackStyle.MAGIC) return strength >= 77 && attack >= 70
                ? List.of("Augury", "Mystic Might") : strength >= 45 ? List.of("Mystic Might") : List.of();
        // Melee falls through tiers: strength 65 with attack 60 misses Chivalry because attack is
        // below 65, so it gives Ultimate Strength and Incredible Reflexes.
        return strength >= 70 && attack >= 70 ? List.of("Piety")
                : strength >= 60 && attack >= 65 ? List.of("Chivalry")
                : strength >= 34 ? List.of("Ultimate Strength", "Incredible Reflexes") : List.of();
    }

    // Copies the slots without slot 3; slot 5 is kept only when slot 3 already held the given weapon
    // and the flag is clear.
    static java.util.Map<Integer, Integer> copyWithoutSlots(java.util.Map<Integer, Integer> source,
                                                            int twoHandedWeapon, boolean preserveCarriedVessel) {
        // Sorted copy; source is left untouched. Example: with {3:W, 5:S}, weapon W and the flag
        // clear, the result is {5:S}; with the flag set, it is empty.
        java.util.Map<Integer, Integer> result = new java.util.TreeMap<>(source);
        result.remove(3);
        if (preserveCarriedVessel || !Objects.equals(source.get(3),
                twoHandedWeapon)) result.remove(5);
        return result;
    }

    private WeaponHelper() {}
}
