/*
 * Checks the Cerberus daily bookkeeping with fixed Brussels times, and no real clock, for every
 * date rule. DailyProgress counts kills per zone until the next reset. A server cap message fills
 * a zone and may move that reset. Saving and loading round-trips through a properties file, and a
 * stale file loads empty. The last test drives RespawnWaiter through a fake host whose pause only
 * advances a counter.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solritec.core.CerberusRules.CerberusZone;
import solritec.core.CerberusRules.DailyProgress;

/** The Cerberus dailies' rules: the 16:00 reset, ten kills per zone, the server's cap, the saved file, the zone order, the respawn wait. */
class CerberusRulesTest {
    /**
     * Turns a local date-time into epoch milliseconds, so expectations can be written in the zone
     * that the reset follows.
     */
    static long brussels(String local) {
        return LocalDateTime.parse(local).atZone(ZoneId.of("Europe/Brussels")).toInstant().toEpochMilli();
    }

    @Test
    void theDailyResetIsTheNext1600InBrussels() {
        // One second before 16:00 resets that same day; exactly 16:00 already counts as past and
        // gives the next day.
        assertEquals(brussels("2026-12-14T16:00"), CerberusRules.defaultReset(brussels("2026-12-14T15:59:59")));
        assertEquals(brussels("2026-12-15T16:00"), CerberusRules.defaultReset(brussels("2026-12-14T16:00")));
        // Over the clock change the reset stays at 16:00 local time.
        assertEquals(brussels("2026-03-29T16:00"), CerberusRules.defaultReset(brussels("2026-03-28T20:00")));
    }

    @Test
    void killsCountPerZoneUpToTenAndDropAtTheReset() {
        DailyProgress progress = new DailyProgress();
        long morning = brussels("2026-12-14T10:00");
        // Twelve kills are recorded, but the count stops at ten.
        for (int kill = 0; kill < 12; kill++) progress.markDone(CerberusZone.DONATOR, morning);
        assertEquals(10, progress.countToday(CerberusZone.DONATOR, morning));
        assertTrue(progress.isDone(CerberusZone.DONATOR, morning));
        assertFalse(progress.isDone(CerberusZone.VIP, morning));
        assertEquals(10, progress.countToday(CerberusZone.DONATOR, brussels("2026-12-14T15:59:59")));
        // The morning's kills read as zero from 16:00 onward, because they belong to the window
        // before the reset.
        assertEquals(0, progress.countToday(CerberusZone.DONATOR, brussels("2026-12-14T16:00")));
    }

    @Test
    void theServerCapFillsTheZoneAndItsCountdownSetsTheReset() {
        DailyProgress progress = new DailyProgress();
        long now = brussels("2026-12-14T10:00");
        String cap = "You have reached your daily Cerberus limit. Try again in 3 hours 20 minutes.";
        assertTrue(CerberusRules.isServerCapMessage(cap));
        progress.recordServerCap(CerberusZone.VIP, cap, now);
        assertTrue(progress.isDone(CerberusZone.VIP, now));
        // 3 hours 20 minutes is 12,000 s, so nextReset becomes now + 12,000,000 ms, and at that
        // instant the VIP count is already back to zero.
        assertEquals(now + (3 * 3600 + 20 * 60) * 1000L, progress.nextReset);
        assertEquals(0, progress.countToday(CerberusZone.VIP, now + (3 * 3600 + 20 * 60) * 1000L));
        progress.recordServerCap(CerberusZone.EXTREME, "Daily limit reached.", now);
        assertEquals(CerberusRules.defaultReset(now), progress.nextReset, "a cap without a countdown keeps the 16:00 reset");
    }

    @Test
    void progressIsSavedPerFileAndAnExpiredFileStartsEmpty(@TempDir Path directory) throws Exception {
        Path file = directory.resolve("daily-progress").resolve("cerberus-dGVzdGVy.properties");
        long now = brussels("2026-12-14T10:00");
        DailyProgress progress = new DailyProgress();
        progress.markDone(CerberusZone.EXTREME, now);
        progress.markDone(CerberusZone.EXTREME, now);
        progress.save(file);
        DailyProgress again = new DailyProgress();
        // 15:00 is still before the saved day's reset, so both kills come back.
        again.load(file, brussels("2026-12-14T15:00"));
        assertEquals(2, again.countToday(CerberusZone.EXTREME, brussels("2026-12-14T15:00")));
        // At 16:30 the same file describes an expired day, so loading it yields zero kills.
        again.load(file, brussels("2026-12-14T16:30"));
        assertEquals(0, again.countToday(CerberusZone.EXTREME, brussels("2026-12-14T16:30")));
        // A missing file loads as empty instead of throwing.
        again.load(directory.resolve("missing.properties"), now);
        assertEquals(0, again.countToday(CerberusZone.EXTREME, now));
    }

    @Test
    void zonesRunDonatorExtremeVipAndEachFindsItsTamedCerberus() {
        assertEquals(List.of(CerberusZone.DONATOR, CerberusZone.EXTREME, CerberusZone.VIP), List.of(CerberusZone.values()));
        assertTrue(CerberusZone.VIP.matchesName("<col=ffff00>Tamed Cerberus</col> (level-318)"));
        assertFalse(CerberusZone.VIP.matchesName("Hellhound"));
        assertTrue(CerberusRules.isZoneDoneMessage("You have completed today's Cerberus daily in this zone."));
        assertFalse(CerberusRules.isZoneDoneMessage("Welcome to the Donator zone."));
        assertTrue(SpawnActions.isAllowedGameCommand(CerberusZone.EXTREME.command), "the zone command is refused");
    }

    @Test
    void aRespawnFirstSeenAtZeroHitpointsIsConfirmedOnceItSettlesOnThatTile() throws Exception {
        LocalPlayer.Entity spawn = new LocalPlayer.Entity(null, null, new Object(), 30, new Point(3094, 3492), 3048, 3448, 0, false, null, false);
        long[] clock = {0L};
        // pause only advances clock, so the wait finishes without real sleeping. hp reads 0 at
        // time 0 and 99 after the first pause, while the tile stays at 3094,3492.
        RespawnWaiter.waitForRespawn(new RespawnWaiter.RespawnHost() {
            public boolean active() { return true; }
            public long time() { return clock[0]; }
            public int hp() { return clock[0] == 0L ? 0 : 99; }
            public LocalPlayer.Entity position() { return spawn; }
            public void pause(long milliseconds) { clock[0] += milliseconds; }
        });
        // The limit is on fake-clock time: the respawn must be confirmed within 2 s of simulated
        // waiting.
        assertTrue(clock[0] < 2_000L, "confirmed after " + clock[0] + " ms");
    }
}
