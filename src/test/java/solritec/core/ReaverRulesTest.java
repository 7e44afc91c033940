/*
 * Tests the Blood Reaver helpers LootRules, KillTracker and TripLootTally in isolation. Fixed ids,
 * names and seeded Random values keep every result repeatable.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** The Blood Reaver rules: which loot is kept, when a trip banks, and which reaver is attacked first. */
class ReaverRulesTest {
    @Test
    void bigBonesAndCoinsAreLeftAndOtherDropsKept() {
        // The name decides here: both 526 and 532 named Big bones are left, while id 1 is kept for
        // its ticket name.
        assertFalse(LootRules.isValuable(526, "Big bones"));
        assertFalse(LootRules.isValuable(995, "Coins"));
        assertFalse(LootRules.isValuable(532, "Big bones"));
        assertTrue(LootRules.isValuable(13307, "Blood money"));
        assertTrue(LootRules.isValuable(1, "Vintage ticket"));
        // A lower ticketValue is taken first, so tickets (0) come before Blood money (1).
        assertEquals(0, LootRules.ticketValue("Vintage tickets"), "tickets are taken before other loot");
        assertEquals(1, LootRules.ticketValue("Blood money"));
    }

    @Test
    void loadedLootIsKeptOnlyInsideTheCampAndNearTheFight() {
        Point camp = new Point(3100, 3600);
        List<GroundLoot.GroundItem> ground = new ArrayList<>(List.of(
                new GroundLoot.GroundItem(13307, 50, "Blood money", new Point(3102, 3598), 0, 3048, 3552),
                new GroundLoot.GroundItem(526, 1, "Big bones", new Point(3102, 3598), 0, 3048, 3552),
                new GroundLoot.GroundItem(13307, 50, "Blood money", new Point(3102, 3610), 0, 3048, 3552),
                new GroundLoot.GroundItem(13307, 50, "Blood money", new Point(3090, 3580), 0, 3048, 3552)));
        // With camp 3100,3600, plane 0 and fight tile 3101,3597, only the Blood money at 3102,3598
        // remains. The Big bones on the same tile goes, and so does the Blood money at 3102,3610
        // and at 3090,3580.
        LootRules.pruneUnreachable(ground, camp, 0, List.of(new Point(3101, 3597)));
        assertEquals(1, ground.size(), "kept: " + ground);
        assertEquals(new Point(3102, 3598), ground.get(0).tile);
    }

    @Test
    void aTripBanksAfterThirtyToFortyReaverKillsOrAtOnceAfterMalice() {
        KillTracker trip = new KillTracker();
        // Fifty seeds each must give a limit from 30 to 40 inclusive.
        for (int seed = 0; seed < 50; seed++) {
            trip.rollLimit(new Random(seed));
            assertTrue(trip.getLimit() >= 30 && trip.getLimit() <= 40, "limit " + trip.getLimit());
        }
        trip.rollLimit(new Random(1));
        // One kill short of the limit, then an id-1 kill that must not count, then one more reaver
        // to reach it.
        for (int kill = 1; kill < trip.getLimit(); kill++) trip.countKill(LootRules.bloodReaverId);
        trip.countKill(1);
        assertFalse(trip.bankDue(), "other NPCs do not count: " + trip.progress());
        trip.countKill(LootRules.bloodReaverId);
        assertTrue(trip.bankDue());
        assertTrue(trip.bankReason().startsWith("Kill limit reached"), trip.bankReason());
        // A new roll clears the due state; one Malice kill then sets its own reason.
        trip.rollLimit(new Random(2));
        assertFalse(trip.bankDue());
        trip.countKill(LootRules.maliceReaverId);
        assertEquals("Malice defeated; securing its loot", trip.bankReason());
    }

    @Test
    void theTripTalliesValuableGainsAndLootingBagLinesOnce() {
        TripLootTally loot = new TripLootTally();
        loot.beginTrip(List.of(new BarrowsLootTracker.LootEntry(385, "Shark", 10)), List.of());
        loot.recordInventory(List.of(new BarrowsLootTracker.LootEntry(385, "Shark", 10),
                new BarrowsLootTracker.LootEntry(13307, "Blood money", 40), new BarrowsLootTracker.LootEntry(532, "Big bones", 1)));
        // The trip began with no Blood money, so 40 in inventory plus the 1,250 from the chat line
        // gives 1290, with the comma parsed. Shark is unchanged from the start, and Big bones is
        // not valuable, so neither adds a gain.
        loot.onMessage(new ChatParser.ChatMessage(1, 0, "", "You collected x1,250 Blood money in your looting bag.", true));
        assertEquals(1290, loot.getLoot("Blood money"));
        assertEquals(0, loot.getLoot("Big bones"));
        assertTrue(loot.hasNewLoot());
        Object reaver = new Object();
        // recordKill returns true the first time for an object and false for the same object
        // again.
        assertTrue(loot.recordKill(reaver, LootRules.bloodReaverId));
        assertFalse(loot.recordKill(reaver, LootRules.bloodReaverId), "one NPC counts once");
        assertTrue(loot.summary().startsWith("Reavers 1 / Malice 0"), loot.summary());
    }

    @Test
    void onlyNamedReaversAreTargets() {
        // Id and name must agree: 8017 only with "Blood reaver", 8218 only with "Malice blood
        // reaver".
        assertTrue(LootRules.isBloodReaver(8017, "Blood reaver"));
        assertTrue(LootRules.isBloodReaver(8218, "Malice blood reaver"));
        assertFalse(LootRules.isBloodReaver(8017, "Malice blood reaver"));
        assertFalse(LootRules.isBloodReaver(8218, "Blood reaver"));
    }
}
