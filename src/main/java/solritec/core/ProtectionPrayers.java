package solritec.core;

import java.awt.Point;
import java.util.List;

final class ProtectionPrayers {
    private ProtectionPrayers() {}

    /** Maps the two supported ids to exact protection prayer button labels. */
    static String prayerName(int prayerId){
        // Only ids 268 and 280 have a label. Any other id returns null, and pickPrayer uses that
        // null to skip the projectile.
        return prayerId == 268 ? "Protect from Magic" : prayerId == 280 ? "Protect from Missiles" : null;
    }

    /** Holds an exact protection-prayer recommendation until the next supported projectile takes over. */
    static final class PrayerPicker {
        private ProtectionPrayer.TimedPrayer lastPrayer;

        /** Chooses ranged unless a nearer alternative applies, avoiding rapid oscillation around equal landing ticks. */
        String pickPrayer(List<CoxCombatTrace.ProjectileSample> projectiles,int playerIndex,int tick,List<Point> sourceTiles){
            CoxCombatTrace.ProjectileSample active=null;
            for(CoxCombatTrace.ProjectileSample p:projectiles){
                // Keeps the projectile that lands soonest. On an equal endCycle, id 268 replaces
                // the current pick, so magic wins ties.
                if(p.isTargeting(playerIndex)&&p.endCycle>=tick&&prayerName(p.sourceIndex)!=null
                        &&sourceTiles.stream().anyMatch(point->point.distanceSq(p.originX,p.originY)<=64)
                        &&(active==null||p.endCycle<active.endCycle
                        ||p.endCycle==active.endCycle&&p.sourceIndex==268))active=p;
            }
            // The pick is held 3 ticks past landing; for example, endCycle 100 is held through
            // tick 103.
            ProtectionPrayer.TimedPrayer next=active==null?null
                    :new ProtectionPrayer.TimedPrayer(prayerName(active.sourceIndex),active.endCycle+3);
            // While the held prayer's window is open, a later or absent projectile keeps it. An
            // equal tick takes over only for magic, which stops switching back and forth.
            if(lastPrayer!=null&&tick<=lastPrayer.tick&&(next==null||next.tick>lastPrayer.tick
                    ||next.tick==lastPrayer.tick&&!"Protect from Magic".equals(next.name)))return lastPrayer.name;
            if(next!=null)return (lastPrayer=next).name;
            if(lastPrayer!=null&&tick<=lastPrayer.tick)return lastPrayer.name;
            lastPrayer=null;
            // When nothing is held and nothing is incoming, missiles is the default.
            return "Protect from Missiles";
        }
    }

}
