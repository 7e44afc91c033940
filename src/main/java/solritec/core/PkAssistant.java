package solritec.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

final class PkAssistant {
    interface GameGateway {
        CharacterState read(long now) throws Exception;
        boolean authorized();
        boolean equip(int id) throws Exception;
        boolean prayer(String name) throws Exception;
        boolean attack(Competitors.Competitor target) throws Exception;
        boolean selectSpell(int slot, int index) throws Exception;
        boolean cast(Competitors.Competitor target) throws Exception;
        boolean special() throws Exception;
        void cancel() throws Exception;
        boolean logout() throws Exception;
        default boolean escape(RaidBot.InventoryItem item) throws Exception { return false; }
    }
    static final class CharacterState {
        RaidBot.Snapshot frame; String characterName = ""; String weapon = ""; String actionText = ""; Competitors.Competitor target; int energy = -1; int spellSlot = -1; int spellIndex = -1; boolean specialReady; }
    private static final long SPECIAL_TIMEOUT_MILLIS = 6000L;
    private static final long AUTO_SPECIAL_COOLDOWN_MILLIS = 10_000L;
    final GameGateway gateway; volatile boolean active; volatile boolean paused;
    volatile String note = "VIP PK Assistant is off. Capture gear sets, then enable it for manual combat."; volatile long enabledAt; long generation; long nextTickAt; volatile PkConfig.PresetSettings preset; String characterName = ""; Object target; Object lastTarget; Object specialTarget;
    int weaponId = -1; int specialWeapon = -1; int specialStartEnergy = -1; long specialStartTime, autoSpecialAt; int previousWeapon = -1; boolean specialLanded; boolean attackSent;
    boolean resumeAttack; WeaponHelper.GearSwitch gearSwitch; final TeleportSaver protection = new TeleportSaver();
    int followUpWeapon = -1; int lastEnergy = -1; boolean inGraniteFollowUp; boolean returnEquipped; long now; long equipRetryAt;
    boolean specialWeaponEquipped; int returnWeapon = -1; long returnStartedAt; Competitors.Competitor targetInfo; long noteUntil; String enabledNote = ""; String lastPrayer = ""; long lastPrayerAt; int prayerAttempts; final Set<String> blockedPrayers = new HashSet<>();
    long protectPrayerAt, protectItemAt;
    PkAssistant(GameGateway gateway) { this.gateway = gateway; }
    void setNote(String value, long at) { enabledNote = value; noteUntil = at + 5_000L; note = value; }
    static int specialEnergyCost(String weapon) { return WeaponHelper.isGraniteMaul(weapon) ? 50 : CombatPlanner.specialEnergyCost(weapon); }
    static Map<Integer, Integer> equipmentBySlot(RaidBot.Snapshot frame) { Map<Integer, Integer> result = new TreeMap<>(); for (RaidBot.InventoryItem item : frame.equipped) result.put(item.slot, item.itemId); return result; }
    WeaponHelper.AttackStyle attackStyle(int item, String weapon) { return item == 29000 || WeaponHelper.isAtlatlSpecial(weapon) ? WeaponHelper.AttackStyle.RANGED : preset.styleFor(item, weapon); }
    void resetState() { specialWeapon = -1; followUpWeapon = -1; inGraniteFollowUp = false; specialWeaponEquipped = false; attackSent = false; specialLanded = false; }
    void refreshCharacter(CharacterState state) { state.characterName = WeaponHelper.cleanName(state.characterName); if (!state.characterName.equals(characterName)) { disable("Character changed. Enable PK Assistant manually for this account."); characterName = state.characterName; preset = PresetStore.loadCurrentSettings(characterName); weaponId = -1; target = null; lastTarget = null; } }
    void enable(long at) throws Exception { if (!gateway.authorized()) throw new IllegalStateException("Active VIP access is required."); CharacterState state = gateway.read(at); refreshCharacter(state); if (!state.frame.logged || state.characterName.isEmpty()) throw new IllegalStateException("Log in before enabling PK Assistant."); if (BotCheckDetector.hasBotCheck(state.frame)) { logoutAndStop(); return; } protection.reset(); resetState(); lastEnergy = state.energy; now = 0L; active = true; paused = false; generation++; enabledAt = at; lastTarget = null; target = null; returnWeapon = -1; targetInfo = null; blockedPrayers.clear(); lastPrayer = ""; prayerAttempts = 0; gearSwitch = null; specialWeapon = -1; nextTickAt = 0L; weaponId = equipmentBySlot(state.frame).getOrDefault(3, -1); note = "Enabled for your manually selected target."; }
    void disable(String message) { protection.reset(); resetState(); paused = false; active = false; generation++; returnWeapon = -1; gearSwitch = null; specialWeapon = -1; resumeAttack = false; target = null; note = message; }
    void forgetTarget() { resetState(); returnWeapon = -1; targetInfo = null; lastTarget = target; target = null; gearSwitch = null; specialWeapon = -1; resumeAttack = false; note = "Target forgotten. Select another target or disengage before selecting this player again."; }
    void saveGearSet(WeaponHelper.AttackStyle style, long at) throws Exception { CharacterState state = gateway.read(at); refreshCharacter(state); Map<Integer, Integer> equipment = equipmentBySlot(state.frame); if (!state.frame.logged || !equipment.containsKey(3)) throw new IllegalStateException("Equip the complete set and its weapon first."); preset.savedSets.put(style, Map.copyOf(equipment)); PresetStore.resaveSelectedPreset(preset); setNote("Saved " + style.name().toLowerCase(Locale.ROOT) + " set (" + equipment.size() + " items) in preset '" + PresetStore.selectedPresetName(characterName) + "'.", at); }
    void savePreset(String name, long at) { if (preset == null) throw new IllegalStateException("Log in first."); PresetStore.savePreset(preset, name); setNote("Preset saved: " + name, at); }
    void loadPreset(String name, long at) { if (active) throw new IllegalStateException("Disable PK Assistant before loading a preset."); preset = PresetStore.loadPreset(characterName, name); gearSwitch = null; lastPrayer = ""; blockedPrayers.clear(); setNote("Preset loaded: " + name, at); }
    // Returns true while a protection prayer is being switched on; prayers that keep failing are skipped.
    boolean tryPrayer(CharacterState state, WeaponHelper.AttackStyle style, long at) throws Exception { RaidBot.Snapshot f = state.frame; if (style == null || f.prayer <= 0) return false; int defence = f.levels != null && f.levels.length > 1 ? f.levels[1] : 1; List<String> preference = WeaponHelper.prayerOptionsFor(style, 5608, f.maxPrayer, defence); boolean ranging = style != WeaponHelper.AttackStyle.MELEE; for (String prayer : preference) { if (blockedPrayers.contains(prayer) || f.unavailablePrayers.contains(prayer)) continue; if (f.activePrayers.contains(prayer)) { if (ranging) return false; continue; } if (prayer.equals(lastPrayer) && at - lastPrayerAt < 700) return true; if (!prayer.equals(lastPrayer)) { lastPrayer = prayer; prayerAttempts = 0; } prayerAttempts++; if (prayerAttempts > 3) { blockedPrayers.add(prayer); lastPrayer = ""; continue; } lastPrayerAt = at; if (!gateway.prayer(prayer)) { blockedPrayers.add(prayer); lastPrayer = ""; continue; } return true; } return false; }
    void startSpecial(int id) { if (!active || paused || target == null || specialWeapon >= 0 || protection.active || protection.failed) return; followUpWeapon = -1; inGraniteFollowUp = false; specialWeapon = id; specialStartEnergy = -1; specialStartTime = 0L; previousWeapon = weaponId; specialWeaponEquipped = false; attackSent = false; specialLanded = false; specialTarget = target; gearSwitch = null; }
    void queueGraniteCombo(int primaryItem, long at) throws Exception {
        if (!active || paused || target == null) throw new IllegalStateException("Enable PK Assistant and select an opponent first.");
        if (specialWeapon >= 0 || returnWeapon >= 0 || protection.active || protection.failed) throw new IllegalStateException("Wait for the current special or emergency action to finish.");
        CharacterState state = gateway.read(at);
        if (state.target == null || state.target.identity != target) throw new IllegalStateException("The same manually selected target must still be engaged.");
        List<RaidBot.InventoryItem> available = new ArrayList<>(state.frame.inventory); available.addAll(state.frame.equipped);
        RaidBot.InventoryItem primary = available.stream().filter(item -> item.itemId == primaryItem).findFirst().orElse(null);
        RaidBot.InventoryItem maul = available.stream().filter(item -> item.itemId != primaryItem && WeaponHelper.isGraniteMaul(item.name) && (item.containerId == 1688 || LoadoutValidator.equipVerb(item) != null)).findFirst().orElse(null);
        if (primary == null || specialEnergyCost(primary.name) <= 0 || WeaponHelper.isGraniteMaul(primary.name) || maul == null) throw new IllegalStateException("Carry the selected primary spec weapon and a wieldable Granite maul.");
        if (state.frame.levels != null && state.frame.levels.length > 2 && (state.frame.levels[0] < 50 || state.frame.levels[2] < 50)) throw new IllegalStateException("A Granite maul requires 50 Attack and 50 Strength.");
        int required = specialEnergyCost(primary.name) + 50;
        if (state.energy < required) throw new IllegalStateException("This combo needs " + required + "% special energy; currently " + state.energy + "%.");
        startSpecial(primaryItem); followUpWeapon = maul.itemId; setNote("Primary special queued, followed by one Granite maul special on the same target.", at);
    }
    void logoutAndStop() throws Exception { gateway.cancel(); boolean logout = false; try { logout = gateway.logout(); } finally { disable(BotCheckDetector.verificationMessage(logout)); } }
    // One assistant step; at most one game action is sent before returning.
    void tick(long at) throws Exception {
        if (!active) return; if (!gateway.authorized()) { disable("VIP access ended. PK Assistant stopped."); return; } CharacterState state = gateway.read(at); RaidBot.Snapshot frame = state.frame;
        if (BotCheckDetector.hasBotCheck(frame)) { logoutAndStop(); return; }
        if (!frame.logged || frame.dead) { gateway.cancel(); disable("Logged out or dead. Re-enable PK Assistant manually when ready."); return; }
        if (!state.characterName.equals(characterName)) { refreshCharacter(state); return; }
        if (state.energy >= 0) { if (lastEnergy >= 0 && state.energy < lastEnergy) now = at; lastEnergy = state.energy; }
        if (paused || at < nextTickAt) return; nextTickAt = at + 20L; if (protection.runSaveMe(this, state, at)) return;
        Map<Integer, Integer> equipment = equipmentBySlot(frame); int currentWeapon = equipment.getOrDefault(3, -1); boolean weaponChanged = currentWeapon != weaponId;
        if (state.target != null && state.target.identity != lastTarget) { target = state.target.identity; targetInfo = state.target; }
        else if (state.target == null && targetInfo != null && targetInfo.identity != lastTarget && (weaponChanged || resumeAttack || gearSwitch != null || specialWeapon >= 0)) { state.target = frame.competitors.stream().filter(c -> c.identity == targetInfo.identity && c.index == targetInfo.index && c.hitpoints != 0).findFirst().orElse(null); target = state.target == null ? null : state.target.identity; }
        else { target = null; if (state.target == null && frame.interacting < 0) lastTarget = null; }
        if (frame.menuOpen || frame.bank || (!frame.widgets.isEmpty() && frame.widgets.stream().anyMatch(m -> m.nameContains("select an option")))) { gearSwitch = null; return; }
        WeaponHelper.AttackStyle style = attackStyle(currentWeapon, state.weapon);
        if (preset.rememberSpell && state.spellSlot >= 0 && (preset.spellSlot != state.spellSlot || preset.spellIndex != state.spellIndex)) { preset.spellSlot = state.spellSlot; preset.spellIndex = state.spellIndex; PresetStore.resaveSelectedPreset(preset); }
        if (target != null && preset.protectPrayers) { String selected = WeaponHelper.protectionPrayerFor(WeaponHelper.classifyStyle(state.actionText)); if (selected != null && !frame.activePrayers.contains(selected) && at - protectPrayerAt >= 700L) { protectPrayerAt = at; if (gateway.prayer(selected)) return; } }
        if (target != null && preset.protectItem && frame.prayer > 0 && frame.maxPrayer >= 25 && !frame.activePrayers.contains("Protect Item") && at - protectItemAt >= 700L) { protectItemAt = at; if (gateway.prayer("Protect Item")) return; }
        if (specialWeapon < 0 && target != null && preset.autoSpec && preset.specWeaponId >= 0 && state.target.hitpoints > 0 && state.target.hitpoints <= preset.autoSpecHp && at - autoSpecialAt >= AUTO_SPECIAL_COOLDOWN_MILLIS) { String specialWeaponName = ""; for (RaidBot.InventoryItem item : frame.inventory) if (item.itemId == preset.specWeaponId) specialWeaponName = item.name; for (RaidBot.InventoryItem item : frame.equipped) if (item.itemId == preset.specWeaponId) specialWeaponName = item.name; int required = specialEnergyCost(specialWeaponName); if (required > 0 && state.energy >= required) { autoSpecialAt = at; startSpecial(preset.specWeaponId); } }
        if (specialWeapon >= 0) { continueSpecial(state, at); return; }
        if (returnWeapon >= 0) { if (currentWeapon == returnWeapon) returnWeapon = -1; else if (at - returnStartedAt < 1800L) { if (!returnEquipped && at >= equipRetryAt) { returnEquipped = gateway.equip(returnWeapon); equipRetryAt = at + 200L; } return; } else { returnWeapon = -1; resumeAttack = false; note = "Return weapon was not confirmed; select a weapon manually."; return; } }
        if (weaponChanged) { weaponId = currentWeapon; lastPrayer = ""; prayerAttempts = 0; resumeAttack = target != null; if (preset.switchGear && style != null) { Map<Integer, Integer> saved = preset.savedSets.get(style); if (saved != null) gearSwitch = new WeaponHelper.GearSwitch(currentWeapon, WeaponHelper.copyWithoutSlots(saved, currentWeapon, WeaponHelper.isAtlatlOrWield(state.weapon)), at); } }
        if (gearSwitch != null) { if (currentWeapon != gearSwitch.weapon || at > gearSwitch.deadlineMillis) { gearSwitch = null; resumeAttack = false; note = "Gear switch cancelled after a manual change or missing receipt."; return; } Map<Integer, Integer> now = equipmentBySlot(frame); boolean movedItem = false; List<Integer> stagedEquipItems = new ArrayList<>(); for (Map.Entry<Integer, Integer> entry : new TreeMap<>(gearSwitch.wornTarget).entrySet()) if (!Objects.equals(now.get(entry.getKey()), entry.getValue())) { movedItem = true; int item = entry.getValue(); if (frame.inventoryItem(item) == null) { gearSwitch = null; resumeAttack = false; note = "Saved switch item is missing: #" + item; return; } if (!gearSwitch.equippedIds.contains(item)) stagedEquipItems.add(item); } for (int item : stagedEquipItems) if (gateway.equip(item)) gearSwitch.equippedIds.add(item); if (movedItem) { if (target != null && preset.offensivePrayers) tryPrayer(state, style, at); return; } gearSwitch = null; }
        if (target != null && preset.offensivePrayers && tryPrayer(state, style, at)) return;
        if (resumeAttack && target != null) { Competitors.Competitor live = state.target; if (live == null || live.identity != target) { resumeAttack = false; return; } if (style == WeaponHelper.AttackStyle.MAGIC && !WeaponHelper.isTridentSpecial(state.weapon) && preset.rememberSpell) { if (preset.spellSlot < 0) { resumeAttack = false; note = "Select a combat spell manually once before switching back to magic."; return; } if (state.spellSlot != preset.spellSlot) { if (!gateway.selectSpell(preset.spellSlot, preset.spellIndex)) { resumeAttack = false; note = "Saved spell is unavailable in the current spellbook."; } return; } if (gateway.cast(live)) resumeAttack = false; } else if (gateway.attack(live)) resumeAttack = false; }
        note = at < noteUntil ? enabledNote : target == null ? "Enabled; no target selected. Automatic prayers and attacks are idle." : "Assisting " + state.target.name + " · " + (style == null ? "unknown style" : style.name().toLowerCase(Locale.ROOT)) + ".";
    }
    // Advances a queued special; a drop in special energy confirms that it was used.
    void continueSpecial(CharacterState state, long at) throws Exception { if (state.target == null || state.target.identity != specialTarget || state.target.identity == lastTarget) { resetState(); setNote("Special cancelled because the target changed.", at); return; } if (specialStartTime == 0L) specialStartTime = at; if (at - specialStartTime > SPECIAL_TIMEOUT_MILLIS) { resetState(); setNote("Special timed out without an energy receipt; no repeated special was sent.", at); return; } int currentWeapon = equipmentBySlot(state.frame).getOrDefault(3, -1); if (currentWeapon != specialWeapon) { if (specialLanded) { resetState(); setNote("Special cancelled after a manual weapon change.", at); return; } if (!specialWeaponEquipped && gateway.equip(specialWeapon)) specialWeaponEquipped = true; return; } if (preset.offensivePrayers && tryPrayer(state, attackStyle(currentWeapon, state.weapon), at) && followUpWeapon < 0 && !inGraniteFollowUp) return; if (specialStartEnergy < 0) { int required = specialEnergyCost(state.weapon); if (state.energy <= 0 || (required > 0 && state.energy < required) || (inGraniteFollowUp && state.energy < 50)) { resetState(); setNote("Insufficient special energy for this step; no normal attack substituted.", at); return; } specialStartEnergy = state.energy; } if (state.energy < specialStartEnergy) { now = at; if (!attackSent) { if (gateway.attack(state.target)) attackSent = true; return; } if (followUpWeapon >= 0) { if (state.energy >= 50 && (state.frame.inventoryItem(followUpWeapon) != null || state.frame.hasEquipped(followUpWeapon))) { specialWeapon = followUpWeapon; followUpWeapon = -1; inGraniteFollowUp = true; specialStartEnergy = -1; specialStartTime = at; specialWeaponEquipped = false; attackSent = false; specialLanded = false; return; } resetState(); setNote("Primary special confirmed; Gmaul is unavailable or energy is below 50%.", at); return; } int previous = previousWeapon; resetState(); setNote("Special confirmed by the server energy update.", at); if (previous >= 0 && previous != currentWeapon) { returnWeapon = previous; returnStartedAt = at; equipRetryAt = at + 200L; returnEquipped = gateway.equip(previous); weaponId = currentWeapon; resumeAttack = true; } return; } if (!specialLanded) { if (state.specialReady || gateway.special()) { specialLanded = true; nextTickAt = at + 40L; } return; } if ((state.specialReady || inGraniteFollowUp) && !attackSent) { if (gateway.attack(state.target)) attackSent = true; } }
}
