/*
 * Builds the script-selection panel, starts the chosen activity on Play, opens a modal Configure
 * dialog per activity, and stores every script setting in one properties file. The list's
 * selection feeds ThievingAgent.mode and the description text while nothing runs, and
 * updateControls keeps the list and buttons in step with the running and admin state. buildPanel
 * must run before updateControls can do anything, since it creates the shared list and button
 * fields. loadSettings and saveSettings read and write the same keys, partly directly and partly
 * through each subsystem's own load and save methods, so a key added on one side needs its match
 * on the other.
 */
package solritec.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import solritec.core.CombatBoost.BoostType;

/** Multi-activity script selector with a single Play button and separate configuration. */
final class ScriptSelector {
    private ScriptSelector() {
    }

    /**
     * One entry per runnable task, in list order. Each carries the label rendered by the list, a
     * key and the text shown under the list.
     */
    enum ScriptActivity {
        THIEVING("Thieving", "thieving",
                "Continuous training, level-based stalls and optional daily stop."),
        DAILY("Daily Activities", "daily",
                "Ordered, toggleable Easy activities with a loadout per activity, native daily progress and a chosen follow-up task."),
        IMPLINGS("Implings", "implings", "Catch implings, handle guardians and bank valuable catches."),
        SLAYER("Slayer", "slayer",
                "Repeat regular tasks at Training > Monster Spawner using the selected combat loadout."),
        TRAINING("Rock crab training", "training",
                "Powerlevel with ::train, your current gear/style, home Heal and automatic AFK Patrol Guard handling."),
        BARROWS("Barrows", "barrows", "Six brothers, protection prayers, tunnel and chest; repeat."),
        REAVERS("Blood Reavers", "reavers",
                "Wilderness reavers and Malice, useful loot, looting bag and PK escape."),
        MAGEARENA("Mage Arena & Arcane demons (admin test)", "magearena",
                "Private administrator trial: selected kit, web/lever arena route, verified Flames of Zamorak autocast, magic protection, tokens/shards and Arcane demon priority. Safety logout; no automatic login."),
        UNDEAD("Undead Pkers", "undead",
                "Protect from Melee, loot everything except bones, bank at full inventory or no super restore flasks, restore your chosen loadout and repeat."),
        ZULRAH("Zulrah (development)", "zulrah",
                "Your saved ranged/magic loadout, optional heart or potions, form-based protection, loot and repeat. Live validation pending."),
        COX("Chambers of Xeric", "cox",
                "Solo raids with your selected difficulty and saved hybrid loadout, Olm, coffer rewards and automatic regear/repeat."),
        CERBERUS("Cerberus daily", "cerberus",
                "Tamed Cerberus in Donator, Extreme/Elite and VIP zones; 10 per zone, per account, reset at 16:00."),
        TOB("Theatre of Blood (development)", "tob",
                "Solo five-room route, tribrid switches, Ice Barrage, Dawnbringer, boss hazards, chest/coffer and repeat. First live validation pending.");

        /**
         * The key is used in several places. It is passed to MembershipGate and ListStyles,
         * becomes ThievingAgent.mode on selection, is matched exactly by SessionControl's key
         * lookup, and for combat tasks names the CombatBoost preset and its stored property
         * prefix. Changing a key changes all of these at once.
         */
        final String displayName, key, description;
        ScriptActivity(String displayName, String key, String description) {
            this.displayName = displayName;
            this.key = key;
            this.description = description;
        }
        /**
         * JList renders entries through toString, so the list shows displayName rather than the
         * constant name.
         */
        @Override public String toString() { return displayName; }
        /**
         * The checks run in order and each failure only sets a status line and returns, so no task
         * starts half-way. MembershipGate.requestStart receives this::start, and any later call
         * through it reruns every check from the top. The Play handler catches
         * IllegalStateException from here and shows its message.
         */
        void start() {
            Server.SPK.requireCurrent();
            // Mage Arena needs an active admin membership even if it was chosen before the admin
            // state ended.
            if (this == MAGEARENA && !MembershipGate.isAdminActive()) { ThievingAgent.setStatus("Private administrator test."); return; }
            // Undead Pkers cannot start without a named loadout; a blank or whitespace-only name
            // is refused.
            if (this == UNDEAD && UndeadAgent.loadout.isBlank()) { ThievingAgent.setStatus("Choose a named Undead Pkers loadout in Configure before Play."); return; }
            if (!MembershipGate.requestStart(key, this::start)) { ThievingAgent.setStatus(MembershipGate.getStatusMessage()); return; }
            // Each constant maps to one start call, and COX uses the normal route entry. The
            // default branch can only be hit by a constant added without its own case, and then
            // Play throws AssertionError.
            switch (this) {
                case DAILY -> DailyActivities.start();
                case THIEVING -> ThievingAgent.start();
                case IMPLINGS -> ImplingTask.start();
                case SLAYER -> RegularSlayer.start();
                case TRAINING -> CrabTrainingAgent.start();
                case BARROWS -> BarrowsAgent.start();
                case REAVERS -> BloodReaverBot.start();
                case MAGEARENA -> MageArena.start();
                case UNDEAD -> UndeadAgent.start();
                case ZULRAH -> ZulrahTrip.start();
                case COX -> CoxRoutine.startNormalRoute();
                case CERBERUS -> CerberusDailies.start();
                case TOB -> TheatreRaid.start();
                default -> throw new AssertionError(this);
            }
        }
    }

    /**
     * These stay null until buildPanel runs, and updateControls checks them before use. row holds
     * Configure and Play side by side.
     */
    static JList<ScriptActivity> listControl; static JButton configureButton; static JPanel row;
    /**
     * Each call builds a new list and a new Play button and overwrites the shared fields and
     * ThievingAgent.startButton. Only the last panel built is then kept in step by updateControls.
     */
    static JPanel buildPanel() { Server.SPK.requireCurrent();
        JPanel root = ControlPanel.createColumn();
        // The list shows only availableActivities, and its first entry is always THIEVING because
        // the filter removes only MAGEARENA.
        listControl = new JList<>(availableActivities()); listControl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listControl.setSelectedIndex(0); listControl.setFixedCellHeight(38); listControl.setBackground(ControlPanel.cardColor);
        listControl.setForeground(ControlPanel.textColor); listControl.setFont(ControlPanel.uiFont(Font.BOLD, 13));
        listControl.setSelectionBackground(new Color(35, 78, 52)); listControl.setSelectionForeground(ControlPanel.accentColor);
        // The height cap is sized for every constant, hidden ones included, at 38 px per row plus
        // the 4 + 4 px border. With 13 constants that is 13 * 38 + 8 = 502.
        listControl.setBorder(new EmptyBorder(4, 8, 4, 8)); listControl.setMaximumSize(new Dimension(Integer.MAX_VALUE, ScriptActivity.values().length * 38 + 8));
        ListStyles.styleList(listControl, Server.SPK, activity -> ((ScriptActivity) activity).key);
        // The text starts on THIEVING's description because that is the entry selected at index 0.
        JTextArea description = ControlPanel.createWrappedText(ScriptActivity.THIEVING.description, 3); description.setMaximumSize(new Dimension(Integer.MAX_VALUE, 62));
        // getSelectedValue can be null while setListData replaces the entries, so null is skipped.
        // The mode is written only while nothing runs, so changing the selection cannot switch a
        // running task's mode.
        listControl.addListSelectionListener(e -> { ScriptActivity selected = listControl.getSelectedValue(); if (selected != null) { description.setText(selected.description);
            if (!ThievingAgent.running) { ThievingAgent.mode = selected.key; ModeRefresher.refresh(); ThievingAgent.requestUiRefresh(); } } });
        row = new JPanel(new GridLayout(1, 2, 8, 0)); row.setOpaque(false); row.setPreferredSize(new Dimension(300, 40));
        // A null selection is passed through and openConfigDialog ignores it.
        configureButton = ControlPanel.createButton("Configure"); configureButton.addActionListener(e -> openConfigDialog(listControl.getSelectedValue()));
        ThievingAgent.startButton = ControlPanel.createButton("Play");
        // Only IllegalStateException is turned into a status message. Any other exception from
        // start reaches the Swing event thread.
        ThievingAgent.startButton.addActionListener(e -> { ScriptActivity selected = listControl.getSelectedValue(); if (selected != null) try { selected.start(); } catch (IllegalStateException ex) { ThievingAgent.setStatus(ex.getMessage()); } });
        row.add(configureButton); row.add(ThievingAgent.startButton); root.add(ListStyles.wrapListPanel(listControl, description)); ControlPanel.addSpacer(root);
        root.add(ControlPanel.createSection("Loadout", ControlPanel.createWrappedText("Use Configure to choose this script's saved loadout and options. Daily Activities has a separate loadout for each enabled activity and its follow-up.", 4)));
        return root;
    }

    /**
     * Keeps enum order and leaves out MAGEARENA unless the admin state is active when this is
     * called.
     */
    static ScriptActivity[] availableActivities() {
        return Arrays.stream(ScriptActivity.values())
                .filter(activity -> activity != ScriptActivity.MAGEARENA || MembershipGate.isAdminActive())
                .toArray(ScriptActivity[]::new);
    }

    /**
     * The list is rebuilt only when its size differs from the current filter result, which happens
     * when MAGEARENA appears or disappears. The rebuild resets the selection to index 0, and it is
     * held back while a task runs so the running selection stays in place.
     */
    static void updateControls(boolean capturedOrPlayable) {
        if (listControl != null && !ThievingAgent.running
                && listControl.getModel().getSize() != availableActivities().length) {
            listControl.setListData(availableActivities());
            listControl.setSelectedIndex(0);
        }
        // A Theatre of Blood start in progress counts as busy just like a running task, and it
        // also withholds the playable flag.
        boolean busy = ThievingAgent.running || TheatreRaid.starting;
        if (listControl != null) listControl.setEnabled(!busy);
        ScriptActivity selection = listControl == null ? null : listControl.getSelectedValue();
        // Both buttons must exist. When nothing is selected, ListStyles receives "" as the key.
        if (ThievingAgent.startButton != null && configureButton != null)
            ListStyles.updateButtons(ThievingAgent.startButton, configureButton, listControl, Server.SPK,
                    selection == null ? "" : selection.key, capturedOrPlayable && !TheatreRaid.starting, !busy);
    }

    /**
     * Each activity gets its own section, and every variant ends with Shared safety. Only SLAYER,
     * TRAINING, REAVERS and IMPLINGS reach the last branch and get a Combat section from their
     * CombatBoost preset. REAVERS is the only one that passes true as the second flag.
     */
    static JPanel buildActivityPanel(ScriptActivity activity) {
        JPanel root = ControlPanel.createColumn();
        if (activity == ScriptActivity.DAILY) root.add(DailyConfigPanel.buildPanel());
        else if (activity == ScriptActivity.THIEVING) {
            // A new checkbox is created each time the dialog opens and is stored in
            // ControlPanel.usernameBox. It starts from the current stopAfterDaily, and clicks
            // while a task runs leave the value unchanged.
            ControlPanel.usernameBox = new JCheckBox("Stop after daily completion", ThievingAgent.stopAfterDaily);
            ControlPanel.usernameBox.addActionListener(e -> { if (!ThievingAgent.running) { ThievingAgent.stopAfterDaily = ControlPanel.usernameBox.isSelected(); ThievingAgent.requestUiRefresh(); } });
            root.add(ControlPanel.createSection("Thieving", ControlPanel.usernameBox, ControlPanel.createWrappedText("Play selects Thieving, enables Track and teleports automatically. Off: keep training after 25/25. Stalls upgrade with your level.", 4)));
        } else if (activity == ScriptActivity.BARROWS) root.add(ControlPanel.createSection("Barrows", BarrowsAgent.buildPanel()));
        else if (activity == ScriptActivity.CERBERUS) root.add(ControlPanel.createSection("Cerberus daily", CerberusDailies.buildPanel()));
        else if (activity == ScriptActivity.TOB) root.add(ControlPanel.createSection("Theatre of Blood", TobLoadoutSettings.buildPanel()));
        else if (activity == ScriptActivity.MAGEARENA) root.add(ControlPanel.createSection("Private Mage Arena", MageArena.createPanel()));
        else if (activity == ScriptActivity.UNDEAD) root.add(ControlPanel.createSection("Undead Pkers", UndeadAgent.buildPanel()));
        else if (activity == ScriptActivity.ZULRAH) root.add(ControlPanel.createSection("Zulrah loadout and boosts", ZulrahTrip.getPanel()));
        else if (activity == ScriptActivity.COX) root.add(ControlPanel.createSection("CoX solo", CoxSettings.buildPanel(), ControlPanel.createWrappedText("Banks, loads your selected hybrid preset, Heals and opens a private raid at the chosen difficulty. Protection and gear switches are automatic. Completion requires Olm, chest Search and a fresh coffer reward.", 5), CoxRoutine.createRepeatCheckBox()));
        else { if (activity == ScriptActivity.SLAYER) { root.add(ControlPanel.createSection("Regular Slayer", SlayerPanel.buildPanel())); ControlPanel.addSpacer(root); }
            if (activity == ScriptActivity.TRAINING) { root.add(ControlPanel.createSection("Rock crab training", CrabTrainingAgent.buildPanel())); ControlPanel.addSpacer(root); }
            if (activity == ScriptActivity.REAVERS) { root.add(ControlPanel.createSection("Blood Reavers", BloodReaverBot.buildPanel())); ControlPanel.addSpacer(root); }
            if (activity == ScriptActivity.IMPLINGS) { root.add(ImplingTask.buildOptionsPanel()); ControlPanel.addSpacer(root); }
            root.add(ControlPanel.createSection("Combat", CombatBoost.forPreset(activity.key).buildPanel(false, activity == ScriptActivity.REAVERS)));
        }
        ControlPanel.addSpacer(root); root.add(ControlPanel.createSection("Shared safety", SharedSafety.buildSettingsPanel())); return root;
    }

    /**
     * Nothing opens while a task runs or when there is no selection. The dialog is modal, so
     * setVisible at the end blocks until it closes.
     */
    private static void openConfigDialog(ScriptActivity activity) {
        if (ThievingAgent.running || activity == null) return;
        JDialog dialog = new JDialog(ThievingAgent.gameFrame, "RSPSMate - Configure " + activity.displayName, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel wrapperPanel = new JPanel(new BorderLayout(0, 8)); wrapperPanel.setBackground(ControlPanel.backgroundColor); wrapperPanel.setBorder(new EmptyBorder(12,12,12,12));
        wrapperPanel.add(ControlPanel.wrapInScrollPane(buildActivityPanel(activity)), BorderLayout.CENTER);
        // Dispose does not fire windowClosing, so Save & close saves once. Closing by the window
        // frame saves through the listener below, so both ways of closing save.
        JButton saveButton = ControlPanel.createButton("Save & close"); saveButton.addActionListener(e -> { saveSettings(); dialog.dispose(); }); wrapperPanel.add(saveButton, BorderLayout.SOUTH);
        dialog.addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent e) { saveSettings(); } });
        ControlPanel.styleComponents(wrapperPanel); dialog.setContentPane(wrapperPanel);
        // The usable screen is the frame's monitor bounds minus its insets, such as a taskbar.
        GraphicsConfiguration configuration = ThievingAgent.gameFrame.getGraphicsConfiguration();
        Rectangle screen = new Rectangle(configuration.getBounds()); Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        screen.x += insets.left; screen.y += insets.top; screen.width -= insets.left + insets.right; screen.height -= insets.top + insets.bottom;
        // Height follows the game frame's height, at least 520 and at most 760, and never exceeds
        // the usable screen. A 600 px frame on a 1040 px screen gives 600, a 400 px frame gives
        // 520, and a 480 px screen gives 480.
        int width = Math.min(440, screen.width); int height = Math.min(760, Math.min(Math.max(520, ThievingAgent.gameFrame.getHeight()), screen.height));
        // The minimum size is 360 x 520, reduced to the chosen size when that is smaller, so the
        // minimum never exceeds the dialog itself.
        dialog.setSize(width, height); dialog.setMinimumSize(new Dimension(Math.min(360, width), Math.min(520, height))); dialog.setLocationRelativeTo(ThievingAgent.gameFrame);
        // After centring on the frame the position is clamped so the whole dialog stays on screen.
        // On a screen with x 0 and width 1920, a 440 px wide dialog centred at x 1700 is moved to
        // 1480.
        Point location = dialog.getLocation(); dialog.setLocation(Math.max(screen.x, Math.min(location.x, screen.x + screen.width - width)), Math.max(screen.y, Math.min(location.y, screen.y + screen.height - height))); dialog.setVisible(true);
    }

    /**
     * A missing file leaves every setting at its current value. Any exception, such as a bad
     * number, an out-of-range value or an unknown enum name, stops loading at that point.
     * Everything read before it stays applied, everything after keeps its old value, and the error
     * is only logged.
     */
    static void loadSettings() { Path file = ThievingAgent.scriptDirectory().resolve("rspsmate-scripts.properties"); if (!Files.isRegularFile(file)) return; Properties p=new Properties();
        try(InputStream in=Files.newInputStream(file)){p.load(in);BreakScheduler.loadSettings(p);PublicIpChecker.load(p);AntiPkController.loadSettings(p);PrayerSettings.loadSettings(p);HealingSettings.load(p);RoutineMouseTiming.load(p);FastTyping.loadSettings(p);CoxRoutine.loadSettings(p);
            // Loading order matters because the first failing read ends the load. readBoundedInt
            // throws instead of clamping, so a stored eat percent of 99, outside 10..95, stops the
            // load here. An unknown barrows.lastBrother name makes valueOf throw. Missing keys
            // fall back to the defaults written inline, such as eat 65, prayer restore 25 and no
            // Barrows round limit (0).
            SharedSafety.eatPercent=readBoundedInt(p,"safety.eatPercent",65,10,95);SharedSafety.restorePrayerPercent=readBoundedInt(p,"safety.restoreAt",25,1,99);SharedSafety.optionalChatEnabled=Boolean.parseBoolean(p.getProperty("safety.attackChat","true"));ChatHud.enabled=Boolean.parseBoolean(p.getProperty("client.chatHud","true"));CameraController.enabled=Boolean.parseBoolean(p.getProperty("client.autoCamera","true"));ImplingOverlay.highlightTargets=Boolean.parseBoolean(p.getProperty("implings.overlay","true"));ImplingOverlay.overlayHidden=Boolean.parseBoolean(p.getProperty("implings.targetNames","false"));ImplingLoadout.configuredName=p.getProperty("implings.loadout","Blood imps");ImplingLoadout.runningOn=Boolean.parseBoolean(p.getProperty("implings.deepWithYoshi","false"));ImplingLoadout.witchesOn=Boolean.parseBoolean(p.getProperty("implings.witches","true"));ImplingLoadout.revenantsOn=Boolean.parseBoolean(p.getProperty("implings.revenants","true"));ImplingLoadout.loadSettings(p);ImplingTask.escapeFromPlayers=readEscapeSetting(p);ThievingAgent.stopAfterDaily=Boolean.parseBoolean(p.getProperty("thieving.dailyOnly",Boolean.toString(ThievingAgent.stopAfterDaily)));ImplingRadar.setSnipeRare(Boolean.parseBoolean(p.getProperty("implings.rareOnly","false")));BarrowsAgent.loadoutName=p.getProperty("barrows.loadout","barrows");BarrowsAgent.preferredBrother=BarrowsHelper.Brother.valueOf(p.getProperty("barrows.lastBrother","VERAC"));BarrowsAgent.chestsToRun=readBoundedInt(p,"barrows.roundLimit",0,0,10000);MageArena.load(p);UndeadAgent.loadSettings(p);DailyConfigPanel.load(p);TobLoadoutSettings.loadSettings(p);BotCoordinator.load(p);SlayerPanel.load(p);CrabTrainingAgent.loadSettings(p);CerberusDailies.loadSettings(p);BloodReaverBot.loadoutName=p.getProperty("reavers.loadout","");BloodReaverBot.useBag=Boolean.parseBoolean(p.getProperty("reavers.useBag","true"));BloodReaverBot.collectEvents=Boolean.parseBoolean(p.getProperty("reavers.collectEvents","true"));BloodReaverBot.buyVintage=Boolean.parseBoolean(p.getProperty("reavers.buyVintageHelms","false"));
            // The same seven preset keys are saved by saveSettings. Protection defaults to MANUAL
            // for training and MELEE for the others, and boost defaults to NONE.
            for(String k:new String[]{"implings","slayer","training","barrows","reavers","zulrah","cerberus"}){CombatBoost s=CombatBoost.forPreset(k);s.boost=BoostType.valueOf(p.getProperty(k+".boost","NONE"));s.prayer=CombatBoost.PrayerMode.valueOf(p.getProperty(k+".protection",k.equals("training")?"MANUAL":"MELEE"));} }catch(Exception e){ThievingAgent.log("Script settings could not be loaded: "+ThievingAgent.describeError(e));} }

    /**
     * The range check is inclusive. Text that is not a number throws NumberFormatException, a
     * value outside the range throws IllegalArgumentException naming the key, and both end
     * loadSettings.
     */
    static int readBoundedInt(Properties p,String key,int fallback,int min,int max){int v=Integer.parseInt(p.getProperty(key,Integer.toString(fallback)));if(v<min||v>max)throw new IllegalArgumentException(key);return v;}

    static boolean readEscapeSetting(Properties p){
        return Boolean.parseBoolean(p.getProperty("implings.escapeAnyPlayer", "false"));
    }

    /**
     * A fresh Properties is filled on every save and replaces the whole file. Any key not written
     * here or by the delegated save methods is dropped from the file, even if loadSettings still
     * reads it.
     */
    static void saveSettings(){Properties p=new Properties();p.setProperty("barrows.loadout",BarrowsAgent.loadoutName);p.setProperty("safety.eatPercent",Integer.toString(SharedSafety.eatPercent));p.setProperty("safety.restoreAt",Integer.toString(SharedSafety.restorePrayerPercent));p.setProperty("safety.attackChat",Boolean.toString(SharedSafety.optionalChatEnabled));p.setProperty("thieving.dailyOnly",Boolean.toString(ThievingAgent.stopAfterDaily));AntiPkController.saveSettings(p);PrayerSettings.saveSettings(p);HealingSettings.save(p);RoutineMouseTiming.save(p);FastTyping.saveSettings(p);MageArena.save(p);UndeadAgent.saveSettings(p);DailyConfigPanel.save(p);CoxRoutine.saveSettings(p);BotCoordinator.save(p);BreakScheduler.saveSettings(p);PublicIpChecker.save(p);CerberusDailies.saveSettings(p);TobLoadoutSettings.saveSettings(p);SlayerPanel.save(p);CrabTrainingAgent.saveSettings(p);p.setProperty("client.chatHud",Boolean.toString(ChatHud.enabled));p.setProperty("client.autoCamera",Boolean.toString(CameraController.enabled));p.setProperty("barrows.lastBrother",BarrowsAgent.preferredBrother.name());p.setProperty("barrows.roundLimit",Integer.toString(BarrowsAgent.chestsToRun));p.setProperty("implings.loadout",ImplingLoadout.configuredName);p.setProperty("implings.deepWithYoshi",Boolean.toString(ImplingLoadout.runningOn));p.setProperty("implings.witches",Boolean.toString(ImplingLoadout.witchesOn));p.setProperty("implings.revenants",Boolean.toString(ImplingLoadout.revenantsOn));ImplingLoadout.saveSettings(p);p.setProperty("implings.rareOnly",Boolean.toString(ImplingRadar.isSnipeRare()));p.setProperty("implings.overlay",Boolean.toString(ImplingOverlay.highlightTargets));p.setProperty("implings.targetNames",Boolean.toString(ImplingOverlay.overlayHidden));p.setProperty("implings.escapeAnyPlayer",Boolean.toString(ImplingTask.escapeFromPlayers));p.setProperty("reavers.loadout",BloodReaverBot.loadoutName);p.setProperty("reavers.useBag",Boolean.toString(BloodReaverBot.useBag));p.setProperty("reavers.collectEvents",Boolean.toString(BloodReaverBot.collectEvents));p.setProperty("reavers.buyVintageHelms",Boolean.toString(BloodReaverBot.buyVintage));
        // These preset keys must stay the same list as the one in loadSettings, or presets stop
        // round-tripping.
        for(String k:new String[]{"implings","slayer","training","barrows","reavers","zulrah","cerberus"}){CombatBoost s=CombatBoost.forPreset(k);p.setProperty(k+".boost",s.boost.name());p.setProperty(k+".protection",s.prayer.name());}
        // Save failures are only logged, so the Configure dialog still closes and the in-memory
        // values stay as they are.
        try(OutputStream out=Files.newOutputStream(ThievingAgent.scriptDirectory().resolve("rspsmate-scripts.properties"))){p.store(out,"RSPSMate script settings (no account secrets)");}catch(Exception e){ThievingAgent.log("Script settings could not be saved: "+ThievingAgent.describeError(e));}}
}
