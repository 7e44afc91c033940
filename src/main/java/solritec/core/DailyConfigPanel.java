/*
 * Holds the daily plan that DailyActivities copies when a run starts, and builds the Swing editor
 * that changes it. Edits go into working copies kept inside buildPanel. Each change builds a new
 * DailyPlan from all of them and replaces plan, except while ThievingAgent.running is true. load
 * and save move plan to and from Properties.
 */
package solritec.core;

import java.awt.Dimension;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

final class DailyConfigPanel {
    private DailyConfigPanel() {}

    /**
     * Replaced whole by commitPlan and load rather than edited in place here.
     */
    static DailyActivityPlanning.DailyPlan plan =
            DailyActivityPlanning.DailyPlan.defaults();

    /** Editable configuration for the Easy activity order and final action. */
    static JPanel buildPanel(){
        JPanel root=ControlPanel.createColumn();
        root.add(ControlPanel.createWrappedText(
                "Run enabled Easy activities in the order below. Server daily counters are checked first; completed activities are skipped. Each completed activity returns Home and banks before the next. Vintage points and Voting are TODO and cannot be enabled yet.",5));
        // Working copies are committed as a new DailyPlan on each edit.
        EnumMap<DailyActivityPlanning.Activity,String> draftLoadouts=
                new EnumMap<>(DailyActivityPlanning.Activity.class);
        draftLoadouts.putAll(plan.loadoutsByActivity);
        EnumSet<DailyActivityPlanning.Activity>draftEnabled=EnumSet.noneOf(DailyActivityPlanning.Activity.class);
        draftEnabled.addAll(plan.enabledActivities);
        // Single-element arrays let the listener lambdas change these values, since captured
        // locals must be effectively final.
        DailyActivityPlanning.AfterAction[]draftAfter={plan.after};
        String[]draftFollowUp={plan.afterLoadout};
        // Persist the composed value, while still protecting a running scheduler.
        Runnable commitPlan=()->{if(!ThievingAgent.running)plan=new DailyActivityPlanning
                .DailyPlan(draftEnabled,draftLoadouts,draftAfter[0],draftFollowUp[0]);};
        for(DailyActivityPlanning.Activity activity:DailyActivityPlanning.Activity.values()){
            JPanel row=ControlPanel.createColumn();
            JCheckBox enabled=new JCheckBox(activity.label+" / "
                    +activity.target+" "+activity.unit
                    +(activity.implemented?"":" / TODO"),
                    draftEnabled.contains(activity));
            enabled.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            enabled.setMaximumSize(new Dimension(Integer.MAX_VALUE,30));
            // Names use the enum constant, as in daily.NAME.enabled and daily.NAME.loadout, giving
            // each control a stable key.
            enabled.setName("daily."+activity.name()+".enabled");
            enabled.setEnabled(activity.implemented&&
                    !ThievingAgent.running);
            // TODO activities cannot be saved as enabled; DailyPlan drops them.
            enabled.addActionListener(e->{if(ThievingAgent.running)return;
                if(enabled.isSelected())draftEnabled.add(activity);
                else draftEnabled.remove(activity);
                commitPlan.run();});
            row.add(enabled);
            // Only implemented activities get a preset editor. Its callback stores the chosen name
            // and commits, and the supplier passed last reports ThievingAgent.running.
            if(activity.implemented){
                LoadoutPanel editor=new LoadoutPanel(
                        draftLoadouts.get(activity),value->{
                    draftLoadouts.put(activity,value);commitPlan.run();},
                        ()->ThievingAgent.running);
                editor.loadoutBox.setName("daily."+activity.name()+".loadout");
                row.add(editor);
            }else row.add(ControlPanel.createWrappedText(
                    "Not implemented. This activity is excluded from this pass.",2));
            // VINTAGE and VOTING are titled "Coming later"; every other activity, unimplemented or
            // not, is titled "Easy activity".
            root.add(ControlPanel.createSection(
                    activity==DailyActivityPlanning.Activity.VINTAGE
                            ||activity==DailyActivityPlanning.Activity.VOTING
                            ?"Coming later":"Easy activity",row));
            ControlPanel.addSpacer(root);
        }
        JPanel afterRow=ControlPanel.createColumn();
        afterRow.add(ControlPanel.createMutedLabel("After the Easy pass"));
        JComboBox<DailyActivityPlanning.AfterAction>afterBox=
                new JComboBox<>(DailyActivityPlanning.AfterAction.values());
        afterBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        afterBox.setMaximumSize(new Dimension(Integer.MAX_VALUE,34));
        afterBox.setSelectedItem(draftAfter[0]); afterBox.setName("daily.after");
        // The box is locked only by the running state at build time and its listener does not
        // check, but commitPlan still refuses to publish during a run.
        afterBox.setEnabled(!ThievingAgent.running);
        afterBox.addActionListener(e->{draftAfter[0]=
                (DailyActivityPlanning.AfterAction)afterBox.getSelectedItem();commitPlan.run();});
        afterRow.add(afterBox);
        afterRow.add(ControlPanel.createMutedLabel("Follow-up loadout"));
        // A blank follow-up name is resolved when a run starts, in DailyActivities.loadNames.
        LoadoutPanel followUpEditor=new LoadoutPanel(draftFollowUp[0],
                value->{draftFollowUp[0]=value;commitPlan.run();},()->ThievingAgent.running);
        followUpEditor.loadoutBox.setName("daily.after.loadout");afterRow.add(followUpEditor);
        afterRow.add(ControlPanel.createWrappedText(
                "An empty follow-up loadout reuses the daily Reavers preset for Blood reavers, or the native selected preset at Play for another task. Stop at Home performs no follow-up. Medium activities can be added later.",4));
        root.add(ControlPanel.createSection("After completion",afterRow));
        return root;
    }

    /**
     * Replaces plan from the properties. A panel already built keeps its older working copies, so
     * its next edit commits those over the loaded plan.
     */
    static void load(Properties properties){plan=DailyActivityPlanning.DailyPlan
            .fromProperties(properties);}

    static void save(Properties properties){plan.saveTo(properties);}
}
