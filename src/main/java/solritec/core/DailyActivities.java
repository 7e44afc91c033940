/*
 * Runs a configured sequence of daily activities one at a time on a background run, and shows its
 * progress in a Swing section. start copies DailyConfigPanel.plan into a PlanProgress and launches
 * runPlan. For each activity, runPlan reads the server's count at Home, readies the preset, and
 * hands control to the matching bot with that bot's static settings overridden for the trip. It
 * then returns Home, banks, rereads the count and advances only when that count reaches the
 * target. The static fields are state shared between the run thread and the UI methods, and
 * finishPlan ends the run and may queue a follow-up task.
 */
package solritec.core;

import java.awt.Dimension;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class DailyActivities {
    private DailyActivities() {}

    /**
     * Volatile because the Swing-side methods read it while runPlan records progress; progress and
     * summaryText copy it into a local so one null check covers every later use.
     */
    private static volatile DailyActivityPlanning.PlanProgress run;
    /**
     * Cleared by stop and finishPlan; runPlan tests it through isActive on each pass of its loop,
     * so stopping takes effect at the next iteration rather than in the middle of a trip.
     */
    private static volatile boolean enabled;
    /**
     * True once the current activity's bot has been started with a fresh spawn; it is cleared when
     * the activity changes and when the count after banking is still short.
     */
    private static boolean spawnIssued;
    /**
     * True once the activity's preset has been readied at Home; it is cleared after every bank or
     * escape so the next pass readies it again.
     */
    private static boolean prepared;
    private static boolean namesLoaded;
    /**
     * Earliest time of checkActivity's next counter read; it is zeroed on an activity switch or
     * resync so the first check reads at once.
     */
    private static long nextCheckMs;
    /**
     * Start of the current streak of unreadable counter reads; 0 means the last read succeeded.
     */
    private static long lostSinceMs;
    /**
     * Preset name per planned activity, filled once by loadNames; an activity missing from the map
     * resolves to an empty name through loadoutFor.
     */
    private static final Map<DailyActivityPlanning.Activity,String>loadouts=
            new EnumMap<>(DailyActivityPlanning.Activity.class);
    private static String followUpLoadout="";
    /** The activity whose native count has been adopted from Home. */
    private static DailyActivityPlanning.Activity currentActivity;
    /**
     * Spawn receipt for the preset named by loadout, shared by every activity and the follow-up;
     * it is reset only when the preset name changes, so consecutive activities on one preset keep
     * a single receipt.
     */
    private static final LoadoutState SpawnState=
            new LoadoutState();
    private static String loadout="";

    /**
     * Ignores the call while any run is active. All state from an earlier plan is reset before
     * enabled and running are set, and the new identity from runCounter lets runPlan tell through
     * isRunCurrent when a newer run has replaced it.
     */
    static void start(){
        if(ThievingAgent.running)return;
        run=new DailyActivityPlanning.PlanProgress(DailyConfigPanel.plan);
        loadouts.clear();
        loadout="";
        followUpLoadout="";
        SpawnState.reset();
        currentActivity=null;
        namesLoaded=false;
        prepared=false;
        spawnIssued=false;
        lostSinceMs=0L;
        nextCheckMs=0L;
        enabled=true;
        ThievingAgent.mode="daily";
        ThievingAgent.running=true;
        ThievingAgent.dailyDeadline=0L;
        long identity=ThievingAgent.runCounter.incrementAndGet();
        ScriptControl.launch(identity,()->runPlan(identity));
        ThievingAgent.requestUiRefresh();
    }

    static boolean isActive(){
        return enabled&&run!=null;
    }

    static boolean isCurrent(DailyActivityPlanning.Activity activity){
        return isActive()&&run.currentActivity()==activity;
    }

    static String loadoutFor(DailyActivityPlanning.Activity activity){
        return loadouts.getOrDefault(activity,"");
    }

    static String progress(){
        DailyActivityPlanning.PlanProgress value=run;
        return value==null?"Ready: configure an Easy activity pass."
                :value.statusText();
    }

    static int completedCount(){
        return run==null?0:run.position();
    }

    static int activityCount(){
        return run==null?0:run.order.size();
    }

    /**
     * Only accepts counts while this plan is on Thieving and runPlan has set dailyMode around
     * runThieving; negative values are ignored.
     */
    static void recordThieving(int value){
        if(isCurrent(DailyActivityPlanning.Activity.THIEVING)
                &&ThievingAgent.dailyMode&&value>=0){
            run.recordCount(DailyActivityPlanning.Activity.THIEVING,value);
        }
    }

    private static JTextArea progressArea;
    private static JPanel panel;

    /**
     * Keeps the created components in fields so refresh can update them in place; the section
     * starts hidden unless a plan is active.
     */
    static JPanel buildPanel(){
        progressArea=ControlPanel.createWrappedText(progress(),6);
        panel=ControlPanel.createSection("Daily Activities",progressArea);
        panel.setVisible(isActive());
        return panel;
    }

    /** Mutates existing Swing components only; never builds or replaces the panel. */
    static void refresh(){
        // Skips setText when the text is unchanged, which avoids a relayout on every call. Rows
        // follow the line count but never drop below 6, and the panel's maximum height is pinned
        // to its new preferred height so its container neither stretches nor clips it.
        if(panel!=null)panel.setVisible(isActive());
        if(progressArea==null)return;
        String text=summaryText();
        if(text.equals(progressArea.getText()))return;
        progressArea.setText(text);
        progressArea.setRows(Math.max(6,progressArea.getLineCount()));
        if(panel!=null){
            panel.setMaximumSize(new Dimension(
                    Integer.MAX_VALUE,panel.getPreferredSize().height));
            panel.revalidate();
        }
    }

    /**
     * Adds one "label: count/target" line per planned activity, using 0 for an activity not yet
     * counted; a count of 2 against a target of 5 reads "2/5". The after action goes last.
     */
    private static String summaryText(){
        DailyActivityPlanning.PlanProgress value=run;
        if(value==null)return progress();
        StringBuilder result=new StringBuilder(value.statusText());
        for(DailyActivityPlanning.Activity activity:value.order){
            result.append('\n').append(activity.label).append(": ")
                    .append(value.counts.getOrDefault(activity,0))
                    .append('/').append(activity.target);
        }
        return result.append("\nAfter: ").append(value.plan.after).toString();
    }

    /** Polls the native counter at most every 350 ms and reports whether the activity is complete. */
    static boolean checkActivity(DailyActivityPlanning.Activity activity)throws Exception{
        if(!isCurrent(activity))return false;
        if(ThievingAgent.nowMillis()>=nextCheckMs){
            nextCheckMs=ThievingAgent.nowMillis()+350L;
            int count=DailyTaskRunner.readDailyCounter(activity);
            if(count<0){
                if(lostSinceMs==0L)lostSinceMs=ThievingAgent.nowMillis();
                if(ThievingAgent.nowMillis()-lostSinceMs>10_000L){
                    throw new ThievingAgent.RunStopException("Daily Activities lost "
                            +"the tracked "+activity.label+" counter; rechecking "
                            +"before another kill.");
                }
                return false;
            }
            // A good read ends the lost streak, so a later failure starts a fresh 10 s window.
            lostSinceMs=0L;
            run.recordCount(activity,count);
        }
        return run.ready();
    }

    /**
     * Runs once per plan, on the client through runOnClient. It reads the client's selected preset
     * through a chain of getters that starts at rs.gui.Launcher, falling back to an empty string
     * when the chain ends in null. Each planned activity then gets its configured preset, or that
     * selected one when the configured name is blank.
     */
    private static void loadNames()throws Exception{
        if(namesLoaded)return;
        ThievingAgent.runOnClient(()->{
            Object launcher=ThievingAgent.invokeGetter(ThievingAgent.invokeGetter(
                    ThievingAgent.invokeGetter(Class
                            .forName("rs.gui.Launcher",false,ThievingAgent.clientLoader)
                            .getMethod("n").invoke(null),"k"),"f"),"c");
            String selected=launcher==null?""
                    :String.valueOf(ThievingAgent.invokeGetter(launcher,"f"));
            for(DailyActivityPlanning.Activity activity:run.order){
                String configured=run.plan.loadoutsByActivity.get(activity);
                loadouts.put(activity,configured.isBlank()?selected:configured);
            }
            // An explicit afterLoadout wins. Otherwise Reavers reuses the Reavers activity's
            // preset, or the selected one when Reavers is not planned, and every other action uses
            // the selected preset.
            String explicitFollowUp=run.plan.afterLoadout;
            followUpLoadout=!explicitFollowUp.isBlank()?explicitFollowUp
                    :run.plan.after==DailyActivityPlanning.AfterAction.REAVERS
                    ?loadouts.getOrDefault(
                            DailyActivityPlanning.Activity.REAVERS,selected)
                    :selected;
        });
        namesLoaded=true;
    }

    /**
     * Each pass handles the plan's current activity. It syncs the count at Home when the activity
     * is new or its counter is unreadable, runs one trip or session of its bot, then returns Home,
     * banks and rereads the count. The plan advances only when that post-bank count is ready, so a
     * trip that ends short repeats the loop on the same activity.
     */
    private static void runPlan(long identity)throws Exception{
        ThievingAgent.prepareInput();
        loadNames();
        while(ThievingAgent.isRunCurrent(identity)&&isActive()){
            DailyActivityPlanning.Activity activity=run.currentActivity();
            // Every activity is done, so it banks at Home and hands over to finishPlan, which ends
            // the run.
            if(activity==null){
                ThievingAgent.mode="daily";
                returnHome(identity);
                logCompletion(identity);
                finishPlan(identity);
                return;
            }
            if(currentActivity!=activity){
                ThievingAgent.mode="daily";
                // Adopt the server's completed-today count only once the
                // character is Home.
                returnHome(identity);
                // On a switch the per-activity flags reset, so the new activity readies its preset
                // and spawns fresh.
                int count=DailyTaskRunner.runDailyTaskAt(identity,activity);
                run.recordCount(activity,count);
                currentActivity=activity;
                prepared=false;
                spawnIssued=false;
                lostSinceMs=0L;
                nextCheckMs=0L;
                ThievingAgent.log("Daily Activities: "+activity.label
                        +" native progress "+count+"/"+activity.target);
            }else if(DailyTaskRunner.readDailyCounter(activity)<0){
                // The counter could not be read; resync it from Home.
                ThievingAgent.mode="daily";
                returnHome(identity);
                run.recordCount(activity,DailyTaskRunner
                        .runDailyTaskAt(identity,activity));
                lostSinceMs=0L;
                nextCheckMs=0L;
            }
            try{
                ThievingAgent.checkRunning(identity);
                checkActivity(activity);
                // When the count already meets the target, the trip is skipped and control falls
                // through to the bank-and-advance step.
                if(!run.ready()){
                // UNDEAD and DRAGONS skip preset preparation here; DailyCombat.runDailyCombat is
                // handed the activity directly.
                if(!prepared&&activity!=DailyActivityPlanning.Activity.UNDEAD
                        &&activity!=DailyActivityPlanning.Activity.DRAGONS){
                    ThievingAgent.mode="daily";
                    prepareLoadout(identity,activity);
                    prepared=true;
                }
                switch(activity){
                case REAVERS:{
                    // Run the daily Reavers runner with the daily preset.
                    String priorReaverLoadout=BloodReaverBot.loadoutName;
                    // The bot's shared static settings are saved first and restored in finally, so
                    // its own runs keep their loadout, event and buy options even if this trip
                    // throws.
                    boolean priorCollect=BloodReaverBot.collectEvents;
                    boolean priorBuy=BloodReaverBot.buyVintage;
                    try{
                        BloodReaverBot.loadoutName=loadoutFor(activity);
                        BloodReaverBot.buyVintage=false;
                        BloodReaverBot.collectEvents=false;
                        // Only the first trip of an activity asks for a fresh spawn; later trips
                        // of the same activity pass false.
                        boolean freshSpawn=!spawnIssued;spawnIssued=true;
                        BloodReaverBot.startTrip(identity,freshSpawn);
                    }finally{
                        BloodReaverBot.loadoutName=priorReaverLoadout;
                        BloodReaverBot.collectEvents=priorCollect;
                        BloodReaverBot.buyVintage=priorBuy;
                    }
                    break;
                }
                case THIEVING:{
                    ThievingAgent.mode="thieving";
                    if(!prepared){
                        prepareLoadout(identity,activity);
                        prepared=true;
                    }
                    // dailyMode is on only while runThieving runs, which is what lets
                    // recordThieving accept counts; the deadline is cleared afterwards so it
                    // cannot carry into the next trip.
                    boolean priorDailyMode=ThievingAgent.dailyMode;
                    try{
                        ThievingAgent.dailyMode=true;
                        ThievingAgent.runThieving(identity);
                    }finally{
                        ThievingAgent.dailyMode=priorDailyMode;
                        ThievingAgent.dailyDeadline=0L;
                    }
                    break;
                }
                case BARROWS:{
                    String priorBarrowsLoadout=BarrowsAgent.loadoutName;
                    int priorBarrowsTarget=BarrowsAgent.chestsToRun;
                    try{
                        BarrowsAgent.loadoutName=loadoutFor(activity);
                        // A first session targets the remaining count, for example 3. A resumed
                        // one adds the remaining count to BarrowsAgent.completedRounds, so 2
                        // completed plus 1 remaining gives 3.
                        BarrowsAgent.chestsToRun=spawnIssued
                                ?BarrowsAgent.completedRounds+run.remaining()
                                :run.remaining();
                        boolean freshSpawn=!spawnIssued;spawnIssued=true;
                        BarrowsAgent.runSession(identity,freshSpawn);
                    }finally{
                        BarrowsAgent.loadoutName=priorBarrowsLoadout;
                        BarrowsAgent.chestsToRun=priorBarrowsTarget;
                    }
                    break;
                }
                case UNDEAD:
                case DRAGONS:
                    DailyCombat.runDailyCombat(identity,activity);
                    break;
                // Reached only for an activity without a case above; the exception is not caught
                // here and leaves runPlan.
                default:
                    throw new IllegalStateException("TODO activity cannot enter the executable daily plan.");
                }
                }
            }catch(DailyStopException ignored){
                // Continues with the Home and bank step below.
            }catch(SharedSafety.SafetyInterrupt escape){
                // After the shared handler runs, the loop restarts without banking or rereading
                // the count, and the activity resumes with its existing flags.
                SharedSafety.handleSafetyInterrupt(identity,escape);
                continue;
            }catch(SharedSafety.EscapeSignal  terminal){
                // Returns Home and requires the preset to be readied again on the next pass;
                // banking and recounting are skipped.
                returnHome(identity);prepared=false;continue;
            }
            // A normal trip end and DailyStopException both reach this bank step.
            ScriptControl.checkpoint();
            ThievingAgent.mode="daily";
            SharedSafety.runNested(()->{returnHome(identity);logCompletion(identity);});
            prepared=false;
            ThievingAgent.dailyDeadline=0L;
            // Rereads the server count at Home after banking; this value, not the bot's own tally,
            // decides whether the activity is finished.
            int count=DailyTaskRunner
                    .runDailyTaskAt(identity,activity);
            run.recordCount(activity,count);
            if(run.ready()){
                // advance is told whether the character is Home and whether SpawnActions.items
                // returns nothing for both 3214 and 1688. If it refuses, the run stops instead of
                // moving to the next activity.
                if(!run.advance(SharedSafety
                        .isHomeArrived(),SpawnActions.items(3214).isEmpty()
                        &&SpawnActions.items(1688).isEmpty())){
                    throw new ThievingAgent.RunStopException("Daily Activities did "
                            +"not confirm its safe bank boundary.");
                }
                ThievingAgent.log("Daily Activities completed and banked: "+activity.label);
                currentActivity=null;
            }else{
                // Still short of the target, so the next trip spawns fresh; prepared was already
                // cleared above.
                spawnIssued=false;
                ThievingAgent.setStatus("Daily Activities: server reports "
                        +activity.label+" "+count+"/"+activity.target
                        +"; continuing this activity.");
            }
        }
    }

    /**
     * runPlan catches this and treats it as the end of a trip, going on to bank and recount.
     */
    static final class DailyStopException extends RuntimeException{
        private static final long serialVersionUID=1L;
    }

    /** Arrives Home before changing loadouts or banking. */
    static void returnHome(long identity)throws Exception{
        // Disarms daily combat first. Away from Home, it starts an escape unless one is already
        // active and then runs the emergency trip Home. Every call then closes any bank prompt and
        // waits up to 15 s for a settled arrival.
        DailyCombat.combatArmed=false;
        if(!SharedSafety.isHomeArrived()){
            if(!SharedSafety.isEscapeActive()){
                SharedSafety.escape("Daily Activities: safe task transition or resupply",false);
            }
            SharedSafety.runEmergencyHome(identity,()->{});
        }
        SharedSafety.runNested(()->
                {BankHelper.closeBankPrompt(identity);
                    WalkController.waitForSettledArrival(identity,
                            true,0L,15_000L);});
    }

    /** Banks everything through the shared Bank-All routine. */
    static void logCompletion(long identity)throws Exception{
        SharedSafety.runNested(()->
                BankAllRoutine.runBankAllThenReload(identity,"Daily Activities"));
    }

    /**
     * Resolves the preset through loadoutFor, so an activity missing from loadouts gets an empty
     * name.
     */
    static void prepareLoadout(long identity,DailyActivityPlanning.Activity activity)throws Exception{
        prepareLoadoutFor(identity,loadoutFor(activity),activity.label);
    }

    /**
     * Always starts at Home. If the receipt for this preset needs recovery, it banks everything
     * and records that. It then spawns or selects the preset only while still pre-spawn, waits up
     * to 15 s for the required items, heals and marks the state ready. Because a recorded spawn is
     * not repeated, a preset that is never supplied runs into the wait instead of spawning again.
     */
    private static void prepareLoadoutFor(long identity,String loadoutName,String label)throws Exception{
        returnHome(identity);
        LoadoutResolver.SavedLoadout entry=
                SpawnActions.findLoadout(identity,loadoutName);
        if(!loadout.equals(loadoutName)){
            SpawnState.reset();
            loadout=loadoutName;
        }
        SpawnState.updateSnapshot(entry.itemQuantities,entry.equipmentIds);
        if(SpawnState.needsRecovery(true)){
            logCompletion(identity);SpawnState.markBanked();
        }
        SharedSafety.runNested(()->{
            if(SpawnState.isPreSpawn()){
                SpawnActions.spawnLoadoutOrSelect(identity,loadoutName,
                        SpawnState::markSpawned,false);
            }
            ThievingAgent.waitUntil(identity,()->entry
                            .hasRequiredItems(SpawnActions.inventoryQuantities(),SpawnActions.items(1688)),
                    15_000L,"The selected "+label+" loadout was not supplied; "
                            +"retaining its bank/spawn receipt instead of spawning "
                            +"repeatedly. Fix this preset or Stop and Play again.");
            HomeHeal.healHome(identity);SpawnState.ready();
        });
    }

    /**
     * The completion message names the after action unless it is STOP. For THIEVING the follow-up
     * preset is readied before the run ends. Other follow-ups start later through the executor and
     * then the Swing thread, after finishRun, using the runCounter value captured here.
     */
    private static void finishPlan(long identity)throws Exception{
        DailyActivityPlanning.AfterAction after=run.plan.after;
        String started=followUpLoadout;
        String completionMessage="Daily Activities: enabled Easy activities "
                +"completed and banked"+(after==DailyActivityPlanning.AfterAction.STOP
                ?".":"; next: "+after+".");
        if(after==DailyActivityPlanning.AfterAction.THIEVING){
            // Prepare the follow-up Thieving preset before handing over.
            prepareLoadoutFor(identity,started,"follow-up Thieving");
        }
        // Cleared before finishRun so isActive is already false when the run is reported finished.
        enabled=false;
        ThievingAgent.finishRun(completionMessage);
        long finished=ThievingAgent.runCounter.get();
        if(after==DailyActivityPlanning.AfterAction.STOP)return;
        ThievingAgent.executor.execute(()->SwingUtilities.invokeLater(()->{
            // Start the follow-up only if no other run has started since.
            if(!DailyActivityPlanning.sameAndIdle(finished,
                    ThievingAgent.runCounter.get(),ThievingAgent.running))return;
            switch(after){
            case REAVERS:
                BloodReaverBot.loadoutName=started;
                BloodReaverBot.start();
                break;
            case IMPLINGS:
                ImplingLoadout.configuredName=started;
                ImplingTask.start();
                break;
            case BARROWS:
                BarrowsAgent.loadoutName=started;
                BarrowsAgent.chestsToRun=0;
                BarrowsAgent.start();
                break;
            case THIEVING:
                ThievingAgent.stopAfterDaily=false;
                ThievingAgent.start();
                break;
            default:
                break;
            }
        }));
    }

    /**
     * Only sets flags. runPlan leaves its loop at the next isActive check, and a bot trip already
     * in progress is not interrupted here.
     */
    static void stop(){
        enabled=false;
        DailyCombat.combatArmed=false;
    }
}
