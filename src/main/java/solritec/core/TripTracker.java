/*
 * Moves one trip through PREPARE, ENTER and HUNT, then through the returning phases EXIT, HOME and
 * RESTOCK. Timing uses phaseStart, and each method changes phase only from the phases it expects.
 */
package solritec.core;

/** State machine for a single trip: enter, hunt until the trip limit, then exit, go home and restock once. */
final class TripTracker {
    enum TripPhase { PREPARE, ENTER, HUNT, EXIT, HOME, RESTOCK }
    /**
     * tripLimit is compared with elapsed milliseconds. banks counts restocks, at most one per
     * trip.
     */
    final int tripLimit; TripPhase phase = TripPhase.PREPARE; long phaseStart; int banks; boolean restockCounted; String statusText="";
    final SupplyCheck exitTracker=new SupplyCheck();
    TripTracker(int limit){if(limit<1||limit>10_000_000) throw new IllegalArgumentException("Magic token trip limit"); tripLimit=limit;}
    boolean isReturning(){return phase==TripPhase.EXIT||phase==TripPhase.HOME||phase==TripPhase.RESTOCK;}
    long elapsedSince(long now){return Math.max(0,now-phaseStart);}
    void beginEntering(long now){phaseStart=now; restockCounted=false; phase=TripPhase.ENTER;}
    /**
     * phaseStart is reset only from PREPARE, so time counted since beginEntering carries into
     * HUNT. Returning phases are never overwritten.
     */
    void beginHunting(long now){if(phase==TripPhase.PREPARE)phaseStart=now; if(!isReturning()) phase=TripPhase.HUNT;}
    boolean isTripDue(long now){return phase==TripPhase.HUNT&&elapsedSince(now)>=tripLimit;}
    void beginExit(String status){if(isReturning())return; statusText=status; exitTracker.reset(); phase=TripPhase.EXIT;}
    void markHome(){if(phase==TripPhase.EXIT)phase=TripPhase.HOME;}
    void home(){if(isReturning())phase=TripPhase.RESTOCK;}
    void recordBank(){if(phase==TripPhase.RESTOCK&&!restockCounted){banks++; restockCounted=true;}}
    private TripTracker(){throw new AssertionError();}
}
