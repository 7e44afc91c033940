/*
 * Checks ZulrahUtil and ZulrahTrip directly, without a client: which NPC id and name give which
 * Zulrah form, the prayer and attack style each form calls for, the defaults while fighting before
 * any form is seen, and the order loot is taken in.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Zulrah rules the fight rests on: the form seen decides the protection prayer and the attack gear. */
class ZulrahRulesTest {
    @Test
    void eachZulrahFormGivesItsProtectionPrayerAndAttackStyle() {
        // 2042 gives TANZANITE, guarded with Protect from Magic and attacked with RANGED; 2043
        // gives Missiles and MAGIC, and 2044 gives Melee.
        ZulrahUtil.ZulrahForm blue = ZulrahUtil.forNpc(2042, "Zulrah");
        assertEquals(ZulrahUtil.ZulrahForm.TANZANITE, blue, "2042 is the blue (Tanzanite) form");
        assertEquals("Protect from Magic", blue.protection);
        assertEquals(GearSwitch.Style.RANGED, blue.combatStyle);
        assertEquals("Protect from Missiles", ZulrahUtil.forNpc(2043, "Zulrah").protection);
        assertEquals(GearSwitch.Style.MAGIC, ZulrahUtil.forNpc(2043, "Zulrah").combatStyle);
        assertEquals("Protect from Melee", ZulrahUtil.forNpc(2044, "Zulrah").protection);
        // A colour tag in front of the name does not stop the match.
        assertEquals(ZulrahUtil.ZulrahForm.SERPENTINE, ZulrahUtil.forNpc(2046, "<col=ffff00>Zulrah"));
    }

    @Test
    void onlyANpcNamedZulrahWithAFormIdHasAForm() {
        // Both the name and the id must fit: a form id under another name, the Zulrah name with id
        // 2039, or an empty name all give null, while 2039 named Snakeling counts as a snakeling
        // instead.
        assertNull(ZulrahUtil.forNpc(2042, "Snakeling"));
        assertNull(ZulrahUtil.forNpc(2039, "Zulrah"));
        assertNull(ZulrahUtil.forNpc(2043, ""));
        assertTrue(ZulrahUtil.isSnakeling(2039, "Snakeling"));
    }

    @Test
    void beforeAnyFormIsSeenTheFightPraysAgainstMissilesAndNothingWhileRespawning() {
        try {
            // These are static flags, so the finally block resets both for later tests, and the
            // last check then sees the default outside a fight.
            ZulrahTrip.fighting = true;
            assertEquals("Protect from Missiles", ZulrahTrip.getProtectPrayer());
            assertEquals(GearSwitch.Style.MAGIC, ZulrahTrip.getAttackStyle());
            ZulrahTrip.awaitingRespawn = true;
            assertNull(ZulrahTrip.getProtectPrayer());
        } finally {
            ZulrahTrip.fighting = false;
            ZulrahTrip.awaitingRespawn = false;
        }
        assertNull(ZulrahTrip.getProtectPrayer(), "no prayer outside a fight");
    }

    @Test
    void uniquesAreLootedFirstAndBonesLast() {
        // Lower classes are looted first: 0 for the fangs, 1 for scales, 3 for coins and 4 for
        // bones; SpkZulrahTest drops a fang and scales to see this order beat distance.
        assertEquals(0, ZulrahUtil.classifyLoot("Tanzanite fang"));
        assertEquals(0, ZulrahUtil.classifyLoot("Magic fang"));
        assertEquals(1, ZulrahUtil.classifyLoot("Zulrah's scales"));
        assertEquals(3, ZulrahUtil.classifyLoot("Coins"));
        assertEquals(4, ZulrahUtil.classifyLoot("Dragon bones"));
    }
}
