/*
 * Runs a manual PK assistance mode from a throttled game-thread tick. Swing controls and setup
 * steps are queued as actions tagged with the account name. Each tick checks that the game is
 * usable, binds to the logged-in account's saved presets and runs up to four queued actions. When
 * enabled, it then runs the automations: a protection prayer chosen from the opponent's weapon,
 * offensive prayers chosen by combat style, armour switches after a weapon change, restoring a
 * remembered spell, and special-attack combos. All state is static and shared. The panel writes
 * options into the current account's PresetSettings and saves them, and refresh() copies state
 * back into the widgets.
 */
package solritec.core;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

/** Manual PK assistance: the player controls movement and target choice. */
final class PkAssist
{
    /**
     * Offensive prayer labels for every style, led by the two modes that applyAutoPrayer handles
     * specially: "Automatic" (pick from stats and settings) and "Keep current" (touch nothing).
     */
    static final List<String> PRAYER_OPTIONS = List.of(
            "Automatic", "Keep current", "Piety", "Chivalry", "Ultimate Strength",
            "Incredible Reflexes", "Rigour", "Eagle Eye", "Augury", "Mystic Might",
            "Turmoil", "Leech Attack", "Leech Strength", "Leech Ranged", "Leech Magic");

    /**
     * Prayers that applyAutoPrayer may switch off when they are not wanted. The protection prayers
     * added here are always skipped by that loop, so auto-protect is never undone by a style
     * change.
     */
    static final List<String> ASSIST_PRAYERS;

    /** Global master switch; defaults to off. */
    static volatile boolean enabled;

    /**
     * Set only by tick once the game state, player name and account binding all check out. It
     * gates canAssist, the enable checkbox and the capture buttons.
     */
    private static volatile boolean ready;
    /**
     * Last status text shown in the panel. note() requests a UI refresh only when this text
     * changes.
     */
    private static volatile String message = "OFF - log in, capture your three gear sets, then enable PK Assist.";
    /**
     * Presets of the player now logged in. tick replaces this when the username or the player
     * object changes.
     */
    private static volatile PresetStore.PresetSettings account;
    /**
     * Identity of the local player object at bind time. A different object forces a rebind even if
     * the name is the same.
     */
    private static Object actor;
    private static long lastCheckTime;
    private static long lastCastTime;
    /**
     * Item in equipment slot 3 at the last tick, or -1 if the slot is empty. A change to this
     * value starts an armour switch.
     */
    private static int lastWeaponId = -1;
    /**
     * Multi-tick gear switch and special combo, both advanced by tick until done. Both are cleared
     * on any failure, on an open interface or when the game becomes unusable.
     */
    private static WeaponHelper.GearSwitch pendingCombo;
    private static WeaponHelper.SpecialCombo pendingSpecial;
    /**
     * Set after every equip or prayer toggle this class performs, and when a magic weapon is first
     * worn. The spell-restore step in tick runs once per setting while a magic weapon is worn,
     * then clears this flag.
     */
    private static boolean magicStyleActive;
    /**
     * Concurrent queue because Swing listeners add to it while the game thread drains it.
     * disableWith and unusable states clear it.
     */
    private static final Queue<PendingAction> pendingActions = new ConcurrentLinkedQueue<>();
    /**
     * Tracks which prayers may still be tried. It is replaced on enable and on account change, so
     * earlier failures are forgotten.
     */
    private static PrayerSwitcher.PrayerTracker prayerTracker =
            new PrayerSwitcher.PrayerTracker();
    /**
     * Last offensive prayer switched on. onChatMessage watches for five seconds after
     * pendingPrayerTime for a message saying that prayer is unavailable.
     */
    private static String pendingPrayer;
    /**
     * Retry state for protectAgainst: at most three activations, 180 ms apart, for the same
     * required prayer. It is reset whenever the required prayer changes.
     */
    private static String protectTarget;
    private static long pendingPrayerTime;
    private static long lastProtectTime;
    private static int protectCount;

    private static JCheckBox enableBox;
    private static JLabel accountLabel;
    private static JTextArea statusArea;
    private static JTextArea spellLabel;
    private static PresetStore.PresetSettings lastAccount;
    /**
     * True while refresh() sets widget values, so listeners don't write those values back into the
     * account or toggle enablement.
     */
    private static boolean refreshing;
    /**
     * Option checkboxes keyed by the short names that refresh() uses to reload them per account.
     */
    private static final Map<String, JCheckBox> optionBoxes = new HashMap<>();
    private static final Map<WeaponHelper.AttackStyle, JLabel> setLabels =
            new EnumMap<>(WeaponHelper.AttackStyle.class);
    private static final Map<WeaponHelper.AttackStyle, JComboBox<String>> styleCombos =
            new EnumMap<>(WeaponHelper.AttackStyle.class);
    /**
     * Holds every style's Capture button plus the custom-weapon Assign button. refresh enables
     * them only while ready, disabled and no script is running.
     */
    private static final List<JButton> captureButtons = new ArrayList<>();
    private static JSpinner energySpinner;
    static
    {
        // Builds the prayer list from PrayerSwitcher's names plus ranged, magic and protection
        // prayers. It is then frozen as an unmodifiable copy.
        List<String> prayers = new ArrayList<>(PrayerSwitcher.PRAYER_NAMES);
        prayers.addAll(List.of(
                "Rigour", "Augury", "Protect from Magic", "Protect from Missiles",
                "Protect from Melee"));
        ASSIST_PRAYERS = List.copyOf(prayers);
    }

    private PkAssist() { }

    static void reloadAccount() { PresetStore.reload(); }

    /**
     * Reads the volatile field once, so the null check and the returned value are the same object
     * even if tick rebinds in between.
     */
    static PresetStore.PresetSettings requireAccount()
    {
        PresetStore.PresetSettings value = account;
        if (value == null) throw new IllegalStateException("Log in before using PK Assist.");
        return value;
    }

    /** True only after the player explicitly enables and the loop is safe. */
    static boolean canAssist()
    {
        // Also refuses while an automated script runs or the solritec.readOnly system property is
        // true. The same two conditions make tick stop everything.
        return enabled && !ThievingAgent.running && ready && account != null
                && !Boolean.getBoolean("solritec.readOnly");
    }

    /**
     * value must be non-null because equals is called on it. Repeating the same text causes no
     * refresh.
     */
    static void note(String value)
    {
        if (!value.equals(message))
        {
            message = value;
            ThievingAgent.requestUiRefresh();
        }
    }

    /**
     * Produces text such as "ON / Manual combat ready. ...", with the on/off flag before the
     * latest note.
     */
    static String status() { return (enabled ? "ON" : "OFF") + " / " + message; }

    /**
     * Tags the action with the current username. tick runs only actions whose owner matches the
     * player logged in at drain time and drops all others. Without an account the action is
     * dropped and a note is shown.
     */
    private static void enqueue(ThievingAgent.Action action)
    {
        PresetStore.PresetSettings value = account;
        if (value == null)
        {
            note("Log in before configuring PK Assist.");
            return;
        }
        pendingActions.add(new PendingAction(value.username, action));
    }

    /**
     * Clearing the queue stops stale requests, including a pending enable, from running after
     * assistance was turned off.
     */
    static void disableWith(String reason)
    {
        enabled = false;
        pendingActions.clear();
        note(reason);
    }

    /**
     * Turning off takes effect at once. Turning on first passes the membership gate, then queues
     * the real switch-on, so enabled becomes true only on a later game-thread tick after checks
     * pass.
     */
    static void setEnabled(boolean value)
    {
        if (!value)
        {
            disableWith("Assistance disabled; normal Anti-PK settings resume.");
            return;
        }
        // A false result leaves assistance off and shows the gate's own status text.
        if (!MembershipGate.requestStart("pkassist", () -> setEnabled(true)))
        {
            note(MembershipGate.getStatusMessage());
            return;
        }
        enqueue(() ->
        {
            if (!PkClientActions.canAutomate())
                throw new IllegalStateException("Stop the active script and log in before enabling PK Assist.");
            // A non-null "at" field on the client blocks enabling. The message tells the player a
            // game command is still pending.
            if (ThievingAgent.getField2(ThievingAgent.client, "at") != null)
                throw new IllegalStateException("Wait for the pending game command before enabling PK Assist.");
            enabled = true;
            // Seeding with the worn weapon keeps the first tick from seeing a weapon change, so
            // enabling never starts an armour switch by itself.
            lastWeaponId = PkClientActions.readEquipment().getOrDefault(3, -1);
            pendingCombo = null;
            pendingSpecial = null;
            // Lets the spell-restore step run on the first tick if a magic weapon is already worn.
            magicStyleActive = true;
            prayerTracker = new PrayerSwitcher.PrayerTracker();
            protectTarget = null;
            lastCastTime = 0L;
            AntiPkController.resetMonitor();
            note("Manual combat ready. Automatic Anti-PK escape is paused while this mode is enabled.");
        });
    }

    /**
     * Both hover and menu-open events add the PK entries through the same handler. A registration
     * failure is reported as a note, not thrown.
     */
    static void registerMenuHooks(Method addClientHook, Object controller)
    {
        try
        {
            ThievingAgent.registerListener(addClientHook, controller, "MenuHover",
                    PkClientActions::addMenuEntries);
            ThievingAgent.registerListener(addClientHook, controller, "MenuOpened",
                    PkClientActions::addMenuEntries);
        }
        catch (Exception e) { note("Native PK menu registration failed: " + ThievingAgent.describeError(e)); }
    }

    /**
     * Only acts while enabled and within 5000 ms of an offensive prayer activation. After that,
     * chat about prayers is ignored.
     */
    static void onChatMessage(String message)
    {
        if (!enabled || pendingPrayer == null
                || ThievingAgent.nowMillis() - pendingPrayerTime > 5000L) return;
        String text = SlayerTasks.normalize(message);
        // Matches on normalized text: it must mention "prayer" together with any removal, unlock
        // or requirement phrase.
        if (text.contains("prayer") && (text.contains("removed from the game")
                || text.contains("unlock") || text.contains("not unlocked")
                || text.contains("need a") || text.contains("requires")))
        {
            // Passes one fixed sentence instead of the chat line, so every matched wording reaches
            // the tracker in the same form. Clearing pendingPrayer afterwards reports each failure
            // only once.
            prayerTracker.checkRemovedMessage("This prayer has been removed from the game.", ThievingAgent.nowMillis());
            note("Prayer unavailable: " + pendingPrayer + ". Choose another boost prayer if needed.");
            pendingPrayer = null;
        }
    }

    /**
     * Order matters. The gate checks run first, then the 50 ms throttle, then state checks,
     * account binding, queued actions and finally the automations, which all use one snapshot of
     * equipment and inventory.
     */
    static void tick()
    {
        // If membership lapses while on, assistance is turned off with the gate's message. An
        // unauthorized selection only skips the tick and leaves enabled as it is.
        if (enabled && !MembershipGate.active())
        {
            disableWith(MembershipGate.getStatusMessage());
            return;
        }
        if (enabled && !MembershipGate.isAuthorizedForSelected()) return;
        // Runs only on the game thread and at most every 50 ms. lastCheckTime moves only when a
        // tick passes both checks.
        if (!GameThreadDispatcher.onGameThread() || ThievingAgent.nowMillis() - lastCheckTime < 50L) return;
        lastCheckTime = ThievingAgent.nowMillis();
        try
        {
            // Any unusable state marks not ready and drops all pending work. The disable note says
            // whether a script start or a lost game state caused it.
            if (!MembershipGate.isAuthorizedAt("spk.pkassist", System.currentTimeMillis())
                    || ThievingAgent.client == null || ThievingAgent.running
                    || Boolean.getBoolean("solritec.readOnly") || !PkClientActions.canAutomate())
            {
                ready = false;
                if (enabled)
                    disableWith(ThievingAgent.running ? "Suspended because an automated script started."
                            : "Suspended after logout, death or unavailable game state.");
                pendingCombo = null;
                pendingSpecial = null;
                pendingActions.clear();
                return;
            }
            Object liveActor = PkClientActions.getLocalPlayer();
            String username = PkClientActions.getLocalPlayerName();
            // A missing name can come back as an empty string or the literal text "null". Either
            // keeps the mode not ready without disabling.
            if (username.isEmpty() || username.equals("null"))
            {
                ready = false;
                return;
            }
            // A new name or player object disables the mode and resets all per-session state, so
            // every relog needs a manual re-enable. disableWith also empties the queue, so actions
            // queued before the rebind never run.
            if (account == null || !account.username.equals(username) || actor != liveActor)
            {
                disableWith("Account ready. Capture its gear sets and enable assistance manually.");
                account = PresetStore.forAccount(username);
                actor = liveActor;
                pendingCombo = null;
                pendingSpecial = null;
                lastWeaponId = -1;
                prayerTracker = new PrayerSwitcher.PrayerTracker();
                protectTarget = null;
                lastCastTime = 0L;
            }
            ready = true;

            // Runs at most four queued actions per tick to bound the work. Each failure becomes a
            // note without stopping the rest.
            for (int i = 0; i < 4; i++)
            {
                PendingAction pending = pendingActions.poll();
                if (pending == null) break;
                if (pending.owner.equals(username)) try { pending.action.run(); }
                catch (Exception e) { note(ThievingAgent.describeError(e)); }
            }
            // Checked after draining because a queued action may have just turned the mode on.
            if (!enabled) return;
            // While input is blocked, the gear switch is dropped and any special is finished with
            // a cancellation note rather than resumed later.
            if (!PkClientActions.isInputReady())
            {
                pendingCombo = null;
                if (pendingSpecial != null)
                {
                    pendingSpecial.finish("Interface opened; pending special cancelled.");
                    note(pendingSpecial.result);
                    pendingSpecial = null;
                }
                return;
            }

            PresetStore.PresetSettings settings = account;
            Map<Integer, Integer> worn = PkClientActions.readEquipment();
            // Set of carried item ids from container 3214. Slot positions don't matter, matching
            // the capture note that inventory positions are not fixed.
            Set<Integer> inventory = new HashSet<>(PkClientActions.readContainer(3214).values());
            int weaponId = worn.getOrDefault(3, -1);
            int spellId = PkClientActions.getSelectedSpell();
            // Saves whenever the selected spell or setting 6 differs from what is stored. For
            // example, switching to another spell in the same book saves only the new spell id,
            // alongside the current book.
            if (settings.rememberSpell && spellId >= 0
                    && (settings.spellId != spellId || settings.spellbook != PkClientActions.readSetting(6)))
            {
                settings.spellId = spellId;
                settings.spellbook = PkClientActions.readSetting(6);
                PresetStore.save();
            }

            Object target = PkClientActions.findEngagedOpponent();
            // Auto protection needs an engaged opponent and current stat 5 above zero. The
            // opponent's weapon id is classified with the same style rules used for the player's
            // own weapons.
            if (settings.autoProtect && target != null
                    && SpawnActions.currentStat(5) > 0)
            {
                int targetWeapon = PrayerHelper.readTargetIndex(target);
                if (targetWeapon >= 0)
                {
                    String required = WeaponHelper.protectionPrayerFor(settings.styleFor(
                            targetWeapon, PkClientActions.getItemDef(targetWeapon).name));
                    if (required != null) protectAgainst(required);
                }
            }

            // Style of the worn weapon, or null when styleFor cannot classify it. Null disables
            // both the armour switch and auto boost.
            WeaponHelper.AttackStyle style = settings.styleFor(weaponId,
                    PkClientActions.getItemDef(weaponId).name);
            if (weaponId != lastWeaponId)
            {
                lastWeaponId = weaponId;
                pendingCombo = null;
                magicStyleActive = style == WeaponHelper.AttackStyle.MAGIC;
                // The saved set for the new weapon's style, minus what copyWithoutSlots drops for
                // this weapon and its two-handed flag, becomes the switch target. This keeps the
                // weapon the player clicked.
                if (settings.autoGear && style != null && settings.gearSets.containsKey(style))
                {
                    Map<Integer, Integer> mandatorySlots = WeaponHelper.copyWithoutSlots(
                            settings.gearSets.get(style), weaponId,
                            settings.twoHandedWeapons.contains(Integer.valueOf(weaponId))
                                    || WeaponHelper.isAtlatlOrWield(
                                    PkClientActions.getItemDef(weaponId).name));
                    pendingCombo = new WeaponHelper.GearSwitch(
                            weaponId, mandatorySlots, ThievingAgent.nowMillis());
                }
            }
            // Offensive prayers are re-evaluated at most every 180 ms, and only when stat 5 is
            // above zero.
            if (settings.autoBoost && style != null && SpawnActions.currentStat(5) > 0 && ThievingAgent.nowMillis() - lastCastTime >= 180L)
            {
                lastCastTime = ThievingAgent.nowMillis(); applyAutoPrayer(style);
            }

            // The context reads this tick's snapshot. A true return from advance means the switch
            // is finished. A failure also cancels any special, because combos rely on the gear
            // being in place.
            if (pendingCombo != null) try
            {
                if (pendingCombo.advance(new WeaponHelper.GearSwitch.GearContext()
                {
                    @Override public long time()
                    {
                        return ThievingAgent.nowMillis();
                    }

                    @Override public int weapon()
                    {
                        return weaponId;
                    }

                    @Override public Map<Integer, Integer> worn()
                    {
                        return worn;
                    }

                    @Override public Set<Integer> inventory()
                    {
                        return inventory;
                    }

                    @Override public void equip(int itemId) throws Exception
                    {
                        PkClientActions.equip(itemId);
                        magicStyleActive = true;
                    }
                })) pendingCombo = null;
            }
            catch (Exception e)
            {
                pendingCombo = null;
                magicStyleActive = false;
                if (pendingSpecial != null)
                {
                    pendingSpecial.finish("Gear switch failed; special cancelled.");
                    pendingSpecial = null;
                }
                note(ThievingAgent.describeError(e));
            }

            // Runs once per flag setting while a magic weapon is worn. Weapons named as trident
            // specials keep their built-in attack, so no spell is cast for them.
            if (magicStyleActive && settings.rememberSpell && style == WeaponHelper.AttackStyle.MAGIC)
            {
                magicStyleActive = false;
                if (!WeaponHelper.isTridentSpecial(PkClientActions.getItemDef(weaponId).name)
                        && settings.spellId >= 0)
                {
                    int currentBook = PkClientActions.readSetting(6);
                    // The spell is cast only if the stored spellbook is still active and the
                    // stored spell is castable there. Otherwise the player is asked to pick a new
                    // one.
                    if (currentBook != settings.spellbook || !PkClientActions.isCastableSpell(
                            settings.spellId, settings.spellbook))
                        note("Spellbook changed; select a new player-targeting spell to remember it.");
                    else
                    {
                        PkClientActions.castSpell(settings.spellId, settings.spellbook);
                        note("Restored combat spell: " + DailyLogic.clean(String.valueOf(ThievingAgent.getField2(
                                ThievingAgent.getWidget(settings.spellId), "N"))));
                    }
                }
            }
            if (pendingSpecial != null)
            {
                // Each step gets a fresh frame: special state, whether the gear switch has
                // finished (pendingCombo is null) and the opponent found this tick.
                pendingSpecial.step(new WeaponHelper.ComboContext()
                {
                    @Override public long time()
                    {
                        return ThievingAgent.nowMillis();
                    }

                    @Override public WeaponHelper.Frame frame() throws Exception
                    {
                        PkClientActions.SpecialState state = PkClientActions.readSpecialState();
                        return new WeaponHelper.Frame(weaponId, state.prayerIndex,
                                state.specialIndex >= 0, state.specialEnabled,
                                pendingCombo == null, target);
                    }

                    @Override public void equip(int itemId) throws Exception
                    {
                        PkClientActions.equip(itemId);
                    }

                    @Override public void special() throws Exception
                    {
                        PkClientActions.activateSpecialAttack();
                    }

                    @Override public void attack(Object actor) throws Exception
                    {
                        PkClientActions.attack(actor);
                    }
                });
                if (pendingSpecial.isDone())
                {
                    note(pendingSpecial.result);
                    pendingSpecial = null;
                }
            }
        }
        catch (Exception e)
        {
            // Any other failure drops both multi-tick operations, so the next tick starts clean.
            pendingCombo = null;
            pendingSpecial = null;
            note("PK Assist: " + ThievingAgent.describeError(e));
        }
    }

    /**
     * A new required prayer resets the counters. After three successful activations no more are
     * attempted, even if the prayer drops, until the opponent's weapon asks for a different
     * protection.
     */
    private static void protectAgainst(String prayer) throws Exception
    {
        if (!prayer.equals(protectTarget))
        {
            protectTarget = prayer;
            protectCount = 0;
            lastProtectTime = 0L;
        }
        if (PkClientActions.isPrayerActive(prayer) || PkClientActions.findPrayerWidget(prayer) < 0) return;
        if (ThievingAgent.nowMillis() - lastProtectTime < 180L || protectCount >= 3) return;
        if (PkClientActions.setPrayer(prayer, true))
        {
            lastProtectTime = ThievingAgent.nowMillis();
            protectCount++;
            magicStyleActive = true;
        }
    }

    /**
     * Uses the account's choice for the style, defaulting to Automatic. Wanted prayers are
     * collected first, unwanted active ones are switched off, and then wanted ones are switched
     * on.
     */
    private static void applyAutoPrayer(WeaponHelper.AttackStyle style) throws Exception
    {
        String mode = requireAccount().prayerChoices.getOrDefault(style, "Automatic");
        if (mode.equals("Keep current")) return;
        List<String> desired = new ArrayList<>();
        if (mode.equals("Automatic"))
        {
            // For melee every allowed, available option is kept. For ranged and magic only the
            // first allowed, available option is kept.
            for (String prayer : WeaponHelper.prayerOptionsFor(style, PkClientActions.readSetting(5), SpawnActions.statValue(5), SpawnActions.statValue(1)))
            {
                if (!prayerTracker.isAllowed(prayer)
                        || PkClientActions.findPrayerWidget(prayer) < 0) continue;
                desired.add(prayer);
                if (style != WeaponHelper.AttackStyle.MELEE) break;
            }
            // Melee fallback: with nothing found, Chivalry is used when setting 5 is not 22 500,
            // stat 5 is at least 60, stat 1 is at least 65, and the tracker and widget allow it.
            if (desired.isEmpty() && style == WeaponHelper.AttackStyle.MELEE
                    && PkClientActions.readSetting(5) != 22_500
                    && SpawnActions.statValue(5) >= 60 && SpawnActions.statValue(1) >= 65
                    && prayerTracker.isAllowed("Chivalry") && PkClientActions.findPrayerWidget("Chivalry") >= 0)
                desired.add("Chivalry");
        }
        else if (prayerTracker.isAllowed(mode)
                && PkClientActions.findPrayerWidget(mode) >= 0) desired.add(mode);

        for (String prayer : ASSIST_PRAYERS)
        {
            if (prayer.startsWith("Protect ") || desired.contains(prayer)
                    || PkClientActions.findPrayerWidget(prayer) < 0
                    || !PkClientActions.isPrayerActive(prayer)) continue;
            if (PkClientActions.setPrayer(prayer, false))
            {
                prayerTracker.forgetPrayer(prayer);
                magicStyleActive = true;
            }
        }
        // tryActivate runs before setPrayer, so the tracker decides whether a retry is allowed.
        // Each activation starts the five-second chat watch.
        for (String prayer : desired) if (!PkClientActions.isPrayerActive(prayer)
                && prayerTracker.tryActivate(prayer, ThievingAgent.nowMillis())
                && PkClientActions.setPrayer(prayer, true))
        {
            pendingPrayer = prayer;
            pendingPrayerTime = ThievingAgent.nowMillis();
            magicStyleActive = true;
        }
    }

    /**
     * Checks are made when the queued action runs, so they see the live game state. A combo is
     * refused while another one is still unfinished.
     */
    static void queueSpecial(int weaponId, boolean withGmaul)
    {
        enqueue(() ->
        {
            if (!canAssist()) throw new IllegalStateException("Enable PK Assist before using a special.");
            if (pendingSpecial != null && !pendingSpecial.isDone())
                throw new IllegalStateException("A special/combo is already pending.");
            Map<Integer, Integer> worn = PkClientActions.readEquipment();
            Set<Integer> carried = new HashSet<>(PkClientActions.readContainer(3214).values());
            carried.addAll(worn.values());
            // The weapon must be worn or carried. The Gmaul is picked by findFirstEligible from
            // the same combined set.
            if (weaponId < 0 || !carried.contains(weaponId))
                throw new IllegalStateException("The selected special weapon is no longer carried.");
            Object target = PkClientActions.findEngagedOpponent();
            int gmaul = withGmaul ? PkClientActions.findFirstEligible(carried) : -1;
            // The combo records the primary weapon, the Gmaul, the account's Gmaul activation
            // count (0 without Gmaul), the weapon worn at queue time, the opponent, whether the
            // primary weapon is itself a granite maul, and the start time.
            pendingSpecial = new WeaponHelper.SpecialCombo(weaponId, gmaul,
                    withGmaul ? requireAccount().gmaulSpecs : 0,
                    worn.getOrDefault(3, -1), target,
                    WeaponHelper.isGraniteMaul(PkClientActions.getItemDef(weaponId).name), ThievingAgent.nowMillis());
            note(withGmaul ? "Primary special -> server energy receipt -> Gmaul."
                    : "Equipping and selecting the weapon's native special.");
        });
    }

    /**
     * Allowed only while disabled. An unmodifiable copy of every worn slot becomes the set, and
     * the weapon in slot 3 is mapped to this style. Clearing lastAccount makes the next refresh
     * reload the widgets.
     */
    private static void captureSet(WeaponHelper.AttackStyle style)
    {
        enqueue(() ->
        {
            if (enabled) throw new IllegalStateException("Disable PK Assist before recapturing a set.");
            Map<Integer, Integer> worn = PkClientActions.readEquipment();
            if (!worn.containsKey(3))
                throw new IllegalStateException("Equip the " + style + " weapon and gear first.");
            PresetStore.PresetSettings live = requireAccount();
            live.gearSets.put(style, Map.copyOf(worn));
            live.weaponStyles.put(worn.get(3), style);
            if (WeaponHelper.isAtlatlOrWield(PkClientActions.getItemDef(worn.get(3)).name))
                live.twoHandedWeapons.add(worn.get(3));
            PresetStore.save();
            note("Captured " + style + " gear for " + live.username + ". Inventory positions are not fixed.");
            lastAccount = null;
        });
    }

    /**
     * Boxes start ticked until refresh loads the account's values. A click writes to the current
     * account and saves, except during refresh or before login.
     */
    private static void addOptionCheckbox(JPanel parent, String key, String text,
                                          Predicate<PresetStore.PresetSettings> getter,
                                          BiConsumer<PresetStore.PresetSettings, Boolean> setter)
    {
        JCheckBox box = new JCheckBox(text, true);
        optionBoxes.put(key, box);
        box.addActionListener(event ->
        {
            if (refreshing || account == null) return;
            setter.accept(account, box.isSelected());
            PresetStore.save();
        });
        parent.add(box);
    }

    /**
     * Stores its widgets in static fields that refresh() relies on. refresh() does nothing until
     * this panel exists and is showing.
     */
    static JPanel createPanel()
    {
        JPanel panel = ControlPanel.createColumn();
        accountLabel = ControlPanel.createMutedLabel("Account: waiting for login");
        statusArea = ControlPanel.createWrappedText(status(), 4);
        enableBox = new JCheckBox("Enable PK Assist (manual combat)", false);
        // The refreshing guard stops refresh's own setSelected call from being taken as a click
        // that enables or disables the mode.
        enableBox.addActionListener(event -> { if (!refreshing) setEnabled(enableBox.isSelected()); });
        JPanel status = ControlPanel.createColumn();
        status.add(accountLabel); status.add(enableBox); status.add(statusArea);
        status.add(ControlPanel.createWrappedText("You choose movement and targets. While enabled, automatic Anti-PK escape is paused. Starting an automated script, death or logout disables assistance.", 4));
        panel.add(ControlPanel.createSection("PK Assist", status));
        ControlPanel.addSpacer(panel);
        // The always-on Client Anti-PK (VIP), which PK Assist pauses while enabled.
        panel.add(ControlPanel.createSection("Client Anti-PK", AntiPkController.createPanel()));
        ControlPanel.addSpacer(panel);

        JPanel automation = ControlPanel.createColumn();
        addOptionCheckbox(automation, "protect", "Auto protection from the engaged opponent's weapon", server -> server.autoProtect, (server, value) -> server.autoProtect = value);
        addOptionCheckbox(automation, "gear", "Auto armour switches after you equip a weapon", server -> server.autoGear, (server, value) -> server.autoGear = value);
        addOptionCheckbox(automation, "boost", "Switch offensive prayers with your combat style", server -> server.autoBoost, (server, value) -> server.autoBoost = value);
        addOptionCheckbox(automation, "spell", "Remember and restore the last selected combat spell", server -> server.rememberSpell, (server, value) -> server.rememberSpell = value);
        addOptionCheckbox(automation, "menu", "Add Spec / Gmaul spec to weapon menus", server -> server.specMenu, (server, value) -> server.specMenu = value);
        panel.add(ControlPanel.createSection("Options for this account", automation));
        ControlPanel.addSpacer(panel);

        JPanel sets = ControlPanel.createColumn();
        sets.add(ControlPanel.createWrappedText("Disable assistance, equip each complete style, then Capture. Your clicked weapon is preserved; the other saved pieces switch automatically. Carry every saved switch item.", 4));
        // For each style: a capture button, a label for the saved set and an offensive-prayer
        // combo that saves its choice per account.
        for (WeaponHelper.AttackStyle style : WeaponHelper.AttackStyle.values())
        {
            JButton capture = ControlPanel.createButton("Capture " + style.name().toLowerCase(Locale.ROOT) + " gear");
            capture.addActionListener(event -> captureSet(style));
            captureButtons.add(capture); sets.add(capture);
            JLabel label = ControlPanel.createMutedLabel("No set saved"); setLabels.put(style, label); sets.add(label);
            JComboBox<String> combo = new JComboBox<>(prayerOptions(style));
            styleCombos.put(style, combo);
            combo.addActionListener(event ->
            {
                if (refreshing || account == null) return;
                account.prayerChoices.put(style, (String) combo.getSelectedItem());
                PresetStore.save();
            });
            sets.add(ControlPanel.createMutedLabel(style + " offensive prayer")); sets.add(combo); sets.add(Box.createVerticalStrut(8));
        }
        panel.add(ControlPanel.createSection("Captured gear / prayers", sets));
        ControlPanel.addSpacer(panel);

        JPanel spells = ControlPanel.createColumn();
        spellLabel = ControlPanel.createWrappedText("No combat spell remembered yet", 2);
        spells.add(spellLabel);
        spells.add(ControlPanel.createWrappedText("Select a player-targeting spell in your current spellbook while assistance is enabled. It is restored on the next magic-weapon switch. Powered staves keep their built-in attack. Switching spellbooks requires a new selection.", 5));
        panel.add(ControlPanel.createSection("Next magic attack", spells));
        ControlPanel.addSpacer(panel);

        JPanel combat = ControlPanel.createColumn();
        JButton spec = ControlPanel.createButton("Spec equipped weapon");
        spec.addActionListener(event -> enqueue(() -> queueSpecial(
                PkClientActions.readEquipment().getOrDefault(3, -1), false)));
        combat.add(spec);
        JButton gmaul = ControlPanel.createButton("Equipped weapon -> Gmaul spec");
        gmaul.addActionListener(event -> enqueue(() -> queueSpecial(
                PkClientActions.readEquipment().getOrDefault(3, -1), true)));
        combat.add(gmaul);
        // Gmaul activations after the primary special: 1 or 2, in steps of 1.
        energySpinner = new JSpinner(new SpinnerNumberModel(1, 1, 2, 1));
        energySpinner.addChangeListener(event ->
        {
            if (refreshing || account == null) return;
            account.gmaulSpecs = (Integer) energySpinner.getValue(); PresetStore.save();
        });
        combat.add(ControlPanel.createMutedLabel("Gmaul special activations after the primary spec"));
        combat.add(energySpinner);
        combat.add(ControlPanel.createWrappedText("Right-click a carried weapon for Spec. Melee weapons also offer Gmaul spec when a granite maul is carried. Combos require an engaged player and stop on a target/weapon change or missing energy receipt. The native special bar decides support and energy cost.", 5));
        panel.add(ControlPanel.createSection("Special attacks", combat));
        ControlPanel.addSpacer(panel);

        JPanel custom = ControlPanel.createColumn();
        JComboBox<WeaponHelper.AttackStyle> styleCombo = new JComboBox<>(WeaponHelper.AttackStyle.values());
        JCheckBox twoHanded = new JCheckBox("This weapon is two-handed");
        JButton assign = ControlPanel.createButton("Assign equipped weapon to this style");
        assign.addActionListener(event ->
        {
            // Style and two-handed flag are read when the button is clicked, so the queued action
            // uses those values even if the widgets change before it runs.
            WeaponHelper.AttackStyle style = (WeaponHelper.AttackStyle) styleCombo.getSelectedItem();
            boolean twoHand = twoHanded.isSelected();
            enqueue(() ->
            {
                int weapon = PkClientActions.readEquipment().getOrDefault(3, -1);
                if (weapon < 0) throw new IllegalStateException("Equip the weapon first.");
                requireAccount().weaponStyles.put(weapon, style);
                if (twoHand) requireAccount().twoHandedWeapons.add(weapon); else requireAccount().twoHandedWeapons.remove(weapon);
                PresetStore.save();
                note("Saved weapon classification: " + PkClientActions.getItemDef(weapon).name + " -> " + style);
            });
        });
        captureButtons.add(assign);
        custom.add(ControlPanel.createWrappedText("Use this for a custom weapon whose name does not identify its combat style.", 2));
        custom.add(styleCombo);
        custom.add(twoHanded);
        custom.add(assign);
        panel.add(ControlPanel.createSection("Custom weapon", custom));
        ControlPanel.addSpacer(panel);
        // Sets left alignment on every nested component, so column layouts line the sections up.
        alignLeft(panel);
        return panel;
    }

    private static void alignLeft(Component component)
    {
        if (component instanceof JComponent) ((JComponent) component).setAlignmentX(0f);
        if (component instanceof Container) for (Component child : ((Container) component).getComponents()) alignLeft(child);
    }

    /**
     * Any style other than melee or ranged gets the magic list.
     */
    private static String[] prayerOptions(WeaponHelper.AttackStyle style)
    {
        return style == WeaponHelper.AttackStyle.MELEE
                ? new String[] { "Automatic", "Keep current", "Piety", "Chivalry", "Turmoil",
                "Leech Attack", "Leech Strength", "Ultimate Strength", "Incredible Reflexes" }
                : style == WeaponHelper.AttackStyle.RANGED
                ? new String[] { "Automatic", "Keep current", "Rigour", "Eagle Eye", "Leech Ranged" }
                : new String[] { "Automatic", "Keep current", "Augury", "Mystic Might",
                "Leech Magic" };
    }

    /**
     * Copies shared state into the widgets. Option values are reloaded only when the bound account
     * object changes, so edits in progress aren't overwritten on every refresh.
     */
    static void refresh()
    {
        if (enableBox == null || !enableBox.isShowing()) return;
        refreshing = true;
        try
        {
            PresetStore.PresetSettings server = account;
            accountLabel.setText("Account: " + (server == null ? "waiting for login" : server.username));
            enableBox.setSelected(enabled);
            // The checkbox can be used only when ready and no script is running, and either the
            // mode is already on (so it can be turned off) or the gate reports it as purchasable.
            enableBox.setEnabled(ready && !ThievingAgent.running
                    && (enabled || MembershipGate.isPurchasable(Server.SPK, "pkassist")));
            statusArea.setText(status());
            for (JButton button : captureButtons) button.setEnabled(ready && !enabled && !ThievingAgent.running);
            if (server != null && lastAccount != server)
            {
                optionBoxes.get("protect").setSelected(server.autoProtect);
                optionBoxes.get("gear").setSelected(server.autoGear);
                optionBoxes.get("boost").setSelected(server.autoBoost);
                optionBoxes.get("spell").setSelected(server.rememberSpell);
                optionBoxes.get("menu").setSelected(server.specMenu);
                energySpinner.setValue(server.gmaulSpecs);
                for (WeaponHelper.AttackStyle style : WeaponHelper.AttackStyle.values())
                    styleCombos.get(style).setSelectedItem(server.prayerChoices.getOrDefault(style, "Automatic"));
                lastAccount = server;
            }
            for (WeaponHelper.AttackStyle style : WeaponHelper.AttackStyle.values())
            {
                Map<Integer, Integer> stored = server == null ? null : server.gearSets.get(style);
                // A saved set of 9 slots with item 1234 in slot 3 reads "9 equipment pieces /
                // weapon #1234".
                setLabels.get(style).setText(stored == null ? "No set saved"
                        : stored.size() + " equipment pieces / weapon #"
                        + stored.get(3));
            }
            spellLabel.setText(server == null || server.spellId < 0 ? "No combat spell remembered yet"
                    : "Saved combat spell #" + server.spellId + " / spellbook #" + server.spellbook);
        }
        finally { refreshing = false; }
    }

    /**
     * Pairs a queued action with the username it was queued for, so it can't run against a
     * different account.
     */
    private static final class PendingAction
    {
        final String owner;
        final ThievingAgent.Action action;

        PendingAction(String owner, ThievingAgent.Action action)
        {
            this.owner = owner;
            this.action = action;
        }
    }
}
