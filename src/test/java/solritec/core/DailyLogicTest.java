/*
 * Covers the daily-task logic. It parses the daily progress label, recognises steal menus, and
 * builds the ordered daily pass from an activity set; that pass counts only for the current
 * activity and advances only when the count is done, the player is home and has banked. It also
 * checks that the on-screen counter is read only for the matching visible activity, and that saved
 * settings round-trip while unimplemented activities and unknown follow-ups are dropped.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class DailyLogicTest {
    @Test
    void dailyProgressIsReadOnlyFromAnOutOfTwentyFiveLabel() {
        assertEquals(7, DailyLogic.progress("@gre@Thieving (7/25)"));
        // Only an out-of-25 label is read, and a count above 25 is refused; -1 marks any label
        // that cannot be read.
        assertEquals(-1, DailyLogic.progress("(7/30)"));
        assertEquals(-1, DailyLogic.progress("(26/25)"));
        assertEquals(-1, DailyLogic.progress(null));
    }

    @Test
    void stealMenuNeedsAStealOpcodeAndTheStallHash() {
        assertTrue(DailyLogic.isStealMenu("<col=ff>Steal-from", 2502, 77, 77));
        // Opcode 20 fails outright, and 502 fails here only because the two hashes differ (78
        // against 77).
        assertFalse(DailyLogic.isStealMenu("Steal-from", 20, 77, 77));
        assertFalse(DailyLogic.isStealMenu("Steal-from", 502, 78, 77));
        assertTrue(DailyLogic.isPatrol("AFK jail guard", "AFK patrol guard"));
    }

    @Test
    void theDailyPassRunsInActivityOrderAndAdvancesOnlyWhenDoneHomeAndBanked() {
        DailyActivityPlanning.DailyPlan plan = new DailyActivityPlanning.DailyPlan(EnumSet.of(DailyActivityPlanning.Activity.BARROWS,
                DailyActivityPlanning.Activity.THIEVING, DailyActivityPlanning.Activity.VOTING), Map.of(), DailyActivityPlanning.AfterAction.IMPLINGS, "");
        DailyActivityPlanning.PlanProgress pass = new DailyActivityPlanning.PlanProgress(plan);
        // VOTING is dropped, and the pass orders THIEVING before BARROWS whatever order the
        // EnumSet.of arguments use.
        assertEquals(List.of(DailyActivityPlanning.Activity.THIEVING, DailyActivityPlanning.Activity.BARROWS), pass.order, "Voting is not implemented");
        // Only the current activity, THIEVING, takes counts.
        assertFalse(pass.recordCount(DailyActivityPlanning.Activity.BARROWS, 3), "a count for a later activity was taken");
        assertTrue(pass.recordCount(DailyActivityPlanning.Activity.THIEVING, 24));
        // 1/2 is the place in the two runnable activities, and 24/25 is the latest count recorded.
        assertEquals("Easy 1/2 / Thieving 24/25", pass.statusText());
        assertFalse(pass.advance(true, true), "advanced before 25/25");
        // 30 is above the target of 25, yet remaining() reports 0.
        pass.recordCount(DailyActivityPlanning.Activity.THIEVING, 30);
        assertEquals(0, pass.remaining());
        // The two flags are at home and banked; advancing needs both as well as a finished count.
        assertFalse(pass.advance(false, true), "advanced away from home");
        assertFalse(pass.advance(true, false), "advanced before banking");
        assertTrue(pass.advance(true, true));
        assertEquals(DailyActivityPlanning.Activity.BARROWS, pass.currentActivity());
    }

    @Test
    void theTrackedCounterCountsOnlyForTheActivityOnScreen() {
        assertEquals(24, DailyTaskRunner.dailyCounterValue(DailyActivityPlanning.Activity.THIEVING, "@whi@Thieving", true, "(24/25)"));
        // The same title and label give -1 once the third argument is false.
        assertEquals(-1, DailyTaskRunner.dailyCounterValue(DailyActivityPlanning.Activity.THIEVING, "Thieving", false, "(24/25)"));
        // A Thieving title does not match REAVERS, so nothing is counted.
        assertEquals(-1, DailyTaskRunner.dailyCounterValue(DailyActivityPlanning.Activity.REAVERS, "Thieving", true, "(9/10)"));
        assertEquals(-1, DailyTaskRunner.dailyCounterValue(DailyActivityPlanning.Activity.DRAGONS, "Brutal dragons", true, "(9/25)"));
    }

    @Test
    void savedSettingsDropUnimplementedActivitiesAndUnknownFollowUps() {
        Properties saved = new Properties();
        saved.setProperty("daily.easy.vintage.enabled", "true");
        saved.setProperty("daily.easy.reavers.enabled", "false");
        saved.setProperty("daily.easy.undead.loadout", " Undead ");
        saved.setProperty("daily.after", "thieving");
        // vintage is set on but is dropped as unimplemented, reavers is off by its own key, and
        // thieving has no key at all.
        DailyActivityPlanning.DailyPlan plan = DailyActivityPlanning.DailyPlan.fromProperties(saved);
        assertFalse(plan.enabledActivities.contains(DailyActivityPlanning.Activity.VINTAGE));
        assertFalse(plan.enabledActivities.contains(DailyActivityPlanning.Activity.REAVERS));
        assertTrue(plan.enabledActivities.contains(DailyActivityPlanning.Activity.THIEVING), "a missing key keeps the activity on");
        assertEquals("Undead", plan.loadoutsByActivity.get(DailyActivityPlanning.Activity.UNDEAD));
        // The unknown follow-up thieving falls back to REAVERS.
        assertEquals(DailyActivityPlanning.AfterAction.REAVERS, plan.after);
        Properties again = new Properties();
        plan.saveTo(again);
        // Saving writes an explicit false for the dropped activity, so reloading the saved
        // properties gives the same enabled set.
        assertEquals("false", again.getProperty("daily.easy.vintage.enabled"));
        assertEquals(plan.enabledActivities, DailyActivityPlanning.DailyPlan.fromProperties(again).enabledActivities);
    }
}
