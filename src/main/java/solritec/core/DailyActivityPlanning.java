/*
 * Plans one pass through the daily activities and tracks it. DailyPlan is an immutable snapshot of
 * the enabled activities, a trimmed loadout string per activity, and the follow-up action with its
 * loadout. It is read from and written to Properties under matching keys. PlanProgress takes the
 * plan's enabled list once, stores counts that callers parse with parseProgress, and moves to the
 * next activity only when the target is met and Home and bank are both confirmed. The remaining
 * static helpers check combat target names and whether a submitted run is still the current, idle
 * one.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Easy Daily Activities planning: the activities, one configured loadout per
// activity, the ordered plan progress and the follow-up action.
final class DailyActivityPlanning {
    /** Tracks server-reported counts through the enabled activities in order. */
    static final class PlanProgress{
        final DailyPlan plan;
        /**
         * Immutable and in enum order, taken from enabledList when the progress is built, so the
         * index always points into a fixed list.
         */
        final List<Activity>order;
        /**
         * Holds only activities that have been recorded, so a missing key reads as 0, and a stored
         * value never exceeds that activity's target.
         */
        final Map<Activity,Integer> counts=
                new EnumMap<>(Activity.class);
        /** Index of the current activity in the order. */
        private int index;

        /**
         * The order follows enum declaration order, not configuration order, and is fixed for the
         * whole pass.
         */
        PlanProgress(DailyPlan plan){this.plan=plan;order=plan.enabledList();}

        /**
         * Null once the index passes the end, which means the pass is complete.
         */
        Activity currentActivity(){return index<order.size()?order.get(index):null;}
        /**
         * Returns 0 when the pass is complete and when nothing has been recorded yet for the
         * current activity.
         */
        int currentCount(){return currentActivity()==null?0
                :counts.getOrDefault(currentActivity(),0);}
        /**
         * Never negative, even when the stored count reaches the target.
         */
        int remaining(){return currentActivity()==null?0
                :Math.max(0,currentActivity().target-currentCount());}

        /** Stores the current activity's count, capped at its target. */
        boolean recordCount(Activity activity,int count){
            // Returns false for a non-current activity or a negative count. For example, Barrows
            // (target 3) with a reported 5 is stored as 3.
            if(activity!=currentActivity()||count<0)return false;
            // Capping makes ready() turn true exactly at the target. Counts for earlier activities
            // stay in the map after advance moves on.
            counts.put(activity,Math.min(activity.target,count)); return true;
        }

        /**
         * Always false once the pass is complete.
         */
        boolean ready(){return currentActivity()!=null
                &&currentCount()>=currentActivity().target;}

        /** Advances only after safe Home/bank evidence. */
        boolean advance(boolean home,boolean banked){
            // The index moves forward only here, one step at a time, and only with both kinds of
            // evidence.
            if(!ready()||!home||!banked)return false; index++; return true;
        }

        /**
         * Equals the number of finished activities, and equals order.size() once the pass is
         * complete.
         */
        int position(){return index;}
        /**
         * The displayed position is 1-based, e.g. "Easy 2/5" while index is 1.
         */
        String statusText(){Activity activity=currentActivity();return activity
                ==null?"Easy pass complete / "+index+" activities"
                :"Easy "+(index+1)+"/"+order.size()+" / "+activity.label
                +" "+currentCount()+"/"+activity.target;}
    }
    /**
     * Declaration order is the run order. Entries with implemented=false can never be enabled.
     */
    enum Activity {
        REAVERS("Blood reavers","Blood reavers",10,"kills",true),
        UNDEAD("Undead pkers","Undead pkers",10,"kills",true),
        THIEVING("Thieving","Thieving",25,"stalls",true),
        /**
         * Not implemented, so fromProperties defaults its enabled flag to false, and DailyPlan
         * drops it even if a file sets it to true. The same holds for VOTING.
         */
        VINTAGE("Vintage points","Vintage PK / PVM",25,"tickets",false),
        BARROWS("Barrows","Barrows",3,"runs",true),
        DRAGONS("Brutal green dragons","Brutal dragons",10,"kills",true),
        VOTING("Voting","Voting",1,"daily",false);
        final String label,shortLabel,unit;
        /**
         * Compared with stored counts by recordCount, ready and remaining. Callers pass it as the
         * expected second number to parseProgress.
         */
        final int target;
        final boolean implemented;
        Activity(String label,String shortLabel,int target,String unit,boolean implemented){
            this.label=label;this.shortLabel=shortLabel;this.target=target;
            this.unit=unit;this.implemented=implemented;
        }
        @Override public String toString(){return label;}
    }
    /**
     * The follow-up once the pass is done, saved by its constant name under daily.after.
     */
    enum AfterAction {
        REAVERS("Blood reavers"),
        IMPLINGS("Implings"),
        THIEVING("Thieving (continuous)"),
        BARROWS("Barrows (continuous)"),
        STOP("Stop at Home");
        final String label;
        AfterAction(String label){this.label=label;}
        @Override public String toString(){return label;}
    }

    static final class DailyPlan {
        final Set<Activity> enabledActivities;
        final Map<Activity,String> loadoutsByActivity;
        final AfterAction after;
        final String afterLoadout;
        /**
         * afterLoadout and each non-blank loadout value are trimmed, so they must not be null.
         */
        DailyPlan(Set<Activity>enabledActivities,Map<Activity,String> loadouts,
                  AfterAction after,String afterLoadout){
            EnumSet<Activity> enabled = EnumSet.noneOf(Activity.class);
            // Drops unimplemented activities, so no saved or edited config can enable them.
            for(Activity activity:enabledActivities)if(activity.implemented)enabled.add(activity);
            this.enabledActivities=Collections.unmodifiableSet(enabled);
            EnumMap<Activity,String> stored = new EnumMap<>(Activity.class);
            // Every activity gets a trimmed entry, blank when missing, so get never returns null.
            for(Activity activity:Activity.values())stored.put(activity,
                    loadouts.getOrDefault(activity,"").trim());
            // A null after action is rejected here.
            loadoutsByActivity=Collections.unmodifiableMap(stored);this.after=Objects.requireNonNull(after);
            this.afterLoadout=afterLoadout.trim();
        }
        /**
         * Passes every activity, but the constructor keeps only the five implemented ones. The
         * follow-up is REAVERS with a blank loadout.
         */
        static DailyPlan defaults(){return new DailyPlan(EnumSet.allOf(Activity.class),
                Map.of(),AfterAction.REAVERS,"");}
        List<Activity>enabledList(){List<Activity>result=new ArrayList<>();
            for(Activity activity:Activity.values())if(enabledActivities.contains(activity))result.add(activity);
            // Returns an immutable list in enum order.
            return List.copyOf(result);}
        /**
         * Reads keys of the form daily.easy.<lower-case name>.enabled and .loadout, for example
         * daily.easy.barrows.enabled. parseBoolean treats anything but a case-insensitive "true"
         * as false, so "yes" disables the activity. A missing key falls back to the activity's
         * implemented flag.
         */
        static DailyPlan fromProperties(Properties properties){
            EnumSet<Activity> enabled=EnumSet.noneOf(Activity.class);
            EnumMap<Activity,String> loadouts=new EnumMap<>(Activity.class);
            for(Activity activity:Activity.values()){String key="daily.easy."
                    +activity.name().toLowerCase(Locale.ROOT);if(Boolean.parseBoolean(properties.getProperty(key+".enabled",
                    Boolean.toString(activity.implemented))))enabled.add(activity);
                // Stored untrimmed here; the constructor trims it and keeps a blank value when the
                // key is missing.
                loadouts.put(activity,properties.getProperty(key+".loadout",""));}
            // An unknown or differently cased name falls back to REAVERS.
            AfterAction after;try{after=AfterAction.valueOf(properties
                    .getProperty("daily.after",AfterAction.REAVERS.name()));
            }catch(IllegalArgumentException ignored){after=AfterAction.REAVERS;}
            // A missing daily.after.loadout key becomes a blank loadout.
            return new DailyPlan(enabled,loadouts,after,properties.getProperty(
                    "daily.after.loadout",""));
        }
        /**
         * Uses the same keys that fromProperties reads, so saving and then reloading gives an
         * equal plan. Unimplemented activities are never in the set, so they are always written as
         * enabled=false.
         */
        void saveTo(Properties properties){for(Activity activity:Activity.values()){
            String key="daily.easy."+activity.name().toLowerCase(Locale.ROOT);
            properties.setProperty(key+".enabled",Boolean.toString(
                    enabledActivities.contains(activity)));
            // Writes every activity, including disabled ones, so a reload restores the blank
            // loadouts too.
            properties.setProperty(key+".loadout",loadoutsByActivity.get(activity));
        }properties.setProperty("daily.after",after.name());
            properties.setProperty("daily.after.loadout",afterLoadout);
        }
    }

    private DailyActivityPlanning() {}

    /**
     * Matches a parenthesized pair of digit runs with optional spaces, such as "( 3 / 10 )". Signs
     * and decimals do not match.
     */
    private static final Pattern progressPattern =
            Pattern.compile("\\(\\s*(\\d+)\\s*/\\s*(\\d+)\\s*\\)");

    /** Parses daily progress text such as "(1/10)"; -1 unless the target matches. */
    static int parseProgress(String text,int expectedTarget) {
        Matcher matcher = progressPattern.matcher(DailyLogic.clean(text));
        // find accepts the first matching pair anywhere in the cleaned text, so surrounding words
        // do not matter. Text with no pair gives -1.
        if (!matcher.find()) return -1;
        try {
            int count = Integer.parseInt(matcher.group(1));
            // For example, "(1/10)" with expected 10 gives 1, "(1/25)" with expected 10 gives -1,
            // and digits too large for an int also give -1.
            return Integer.parseInt(matcher.group(2)) == expectedTarget
                    ? count : -1;
        } catch (NumberFormatException e) {
            // Every rejection returns -1, and recordCount refuses negative counts, so a parse
            // failure passed straight through records nothing.
            return -1;
        }
    }

    /** Whether the normalized name is this combat activity's target. */
    static boolean isSpecialTarget(Activity activity,String text) {
        // Both the activity and the name must agree, so every other activity always returns false,
        // whatever the text is.
        String normalized = SlayerTasks.normalize(text);
        // Compares exact singular names after normalization.
        return (activity == Activity.UNDEAD
                && normalized.equals("undead pker")) ||
                (activity == Activity.DRAGONS
                        && normalized.equals("brutal green dragon"));
    }

    /** True when no other run has started since and none is running. */
    static boolean sameAndIdle(long submittedRun,long currentRun,boolean running) {
        // Both conditions are required: the same run id and nothing currently running.
        return submittedRun == currentRun && !running;
    }
}
