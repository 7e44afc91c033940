package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DailyLogicTest {
    @Test
    void dailyProgressIsReadOnlyFromAnOutOfTwentyFiveLabel() {
        assertEquals(7, DailyLogic.progress("@gre@Thieving (7/25)"));
        assertEquals(-1, DailyLogic.progress("(7/30)"));
        assertEquals(-1, DailyLogic.progress("(26/25)"));
        assertEquals(-1, DailyLogic.progress(null));
    }

    @Test
    void stealMenuNeedsAStealOpcodeAndTheStallHash() {
        assertTrue(DailyLogic.isStealMenu("<col=ff>Steal-from", 2502, 77, 77));
        assertFalse(DailyLogic.isStealMenu("Steal-from", 20, 77, 77));
        assertFalse(DailyLogic.isStealMenu("Steal-from", 502, 78, 77));
        assertTrue(DailyLogic.isPatrol("AFK jail guard", "AFK patrol guard"));
    }
}
