/*
 * Drives BreakController with a seeded Random through times given in milliseconds from the run
 * start. evaluate(now, safe) says whether the runner is on break, and a due break only begins when
 * safe is true. hasEntered and consumeResumed report the start and end of a break, and
 * consumeResumed reports each end once. update schedules a requested break of a given length.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** The break timers of the BreakController the bs, roat, lunite and ragnar runners poll (times in ms from the run start). */
class BreakSchedulerTest {
    @Test
    void aDueBreakWaitsForASafePointPausesForItsLengthThenResumes() {
        // The fixed seed keeps any random part of the timing the same on every run.
        BreakController breaks = new BreakController(new Random(1));
        // A break every minute, two minutes long; AFK off.
        breaks.start(new Activities.Activity(false, 120, 0, 0, true, 1, 2, 2), 0L);
        // One millisecond before the first one-minute interval, nothing is due.
        assertFalse(breaks.evaluate(59_999L, true));
        assertFalse(breaks.evaluate(60_000L, false), "paused away from a safe point");
        assertTrue(breaks.isDue(60_000L));

        // The break begins at 60000 at the first safe point and runs for two minutes.
        assertTrue(breaks.evaluate(60_000L, true));
        assertTrue(breaks.hasEntered());
        assertEquals("Scheduled break / 2:00 remaining. Resumes automatically.", breaks.getNote());
        assertTrue(breaks.evaluate(179_999L, true));
        // hasEntered is true only just after the evaluate call that began the break.
        assertFalse(breaks.hasEntered());
        assertFalse(breaks.consumeResumed());

        // 60000 + 120000 = 180000, so the break is over at exactly this time.
        assertFalse(breaks.evaluate(180_000L, true), "the break outlasted its length");
        assertTrue(breaks.consumeResumed());
        assertFalse(breaks.consumeResumed());
        // The next break is one interval after the end of this one.
        assertFalse(breaks.isDue(239_999L));
        // The break ended at 180000, so the next one is due at 180000 + 60000 = 240000.
        assertTrue(breaks.isDue(240_000L));
        breaks.stop();
    }

    @Test
    void aRequestedBreakLastsTheRequestedLength() {
        BreakController breaks = new BreakController(new Random(1));
        breaks.start(new Activities.Activity(false, 120, 0, 0, false, 120, 10, 15), 0L);
        assertFalse(breaks.isDue(5_000L));
        // BattleScapeMining.requestBreak(durationMs) passes the length to update.
        breaks.update(90_000L);
        // The requested 90000 ms break begins at this safe evaluate, so the note shows 1:30 and
        // the break ends by 100000.
        assertTrue(breaks.evaluate(10_000L, true));
        assertEquals("Scheduled break / 1:30 remaining. Resumes automatically.", breaks.getNote());
        assertFalse(breaks.evaluate(100_000L, true));
        assertFalse(breaks.isDue(200_000L), "a requested break came back");
        breaks.stop();
    }
}
