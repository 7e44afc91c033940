/*
 * Drives RaidBot directly through a fake GameClient. Its snapshot returns the world field and its
 * perform records every Action in sent, so tests count clicks. at builds a chamber snapshot with
 * the player on row 5738, the barrier at x 3232 and the Olm head east of it. Tests either pass
 * such a snapshot to fightState.step or set world and call tick. The claw test compares
 * BarrierObjects.copy field by field, and the last test runs the bank's Zulrah scale top-up.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** CoX barrier rules: one Pass click, FIGHT once across, walking back counts as a death; claw copies keep their NPC; the Zulrah gear restock counts held scales. */
class RoatBarrierRulesTest {
    final List<RaidBot.Action> sent = new ArrayList<>();
    /**
     * Read only when the bot asks its client for a snapshot, as tick does; fightState.step is
     * handed its snapshot directly.
     */
    RaidBot.Snapshot world;
    final RaidBot bot = new RaidBot(new RaidBot.GameClient() {
        public RaidBot.Snapshot snapshot(long now) {
            return world;
        }

        public boolean perform(RaidBot.Action action) {
            // List.add returns true, so every action counts as performed.
            return sent.add(action);
        }
    }, RaidBot.RaidConfig.defaults());

    /** The player at x on the chamber's row; the barrier at x 3232, the Olm head east of it. */
    RaidBot.Snapshot at(int x, long now) {
        RaidBot.Snapshot snapshot = new RaidBot.Snapshot();
        snapshot.logged = snapshot.inRaid = true;
        snapshot.now = now;
        snapshot.hp = snapshot.maxHp = 99;
        snapshot.tile = new Point(x, 5738);
        snapshot.activePrayers.add("Protect from Magic");
        snapshot.sceneObjects.add(new RaidBot.SceneObject(null, 1L, 29879, 3232, 5738, 10, "Barrier", new String[]{"Pass"}));
        // The Olm head at x 3238 has 800 of 800 health and is flagged ready, so the fight side is
        // alive.
        snapshot.npcs.add(new RaidBot.NpcActor(null, 1, 7551, "Great Olm", new Point(3238, 5738), 5, 800, 800, -1, true));
        String[] kit = {"Overload (4)", "Revitalisation (4)", "Revitalisation (4)", "Revitalisation (4)", "Prayer enhance (4)"};
        // Fills 11 slots: the five named kit potions in slots 0 to 4, then six Xeric's aid.
        for (int slot = 0; slot < 11; slot++) {
            snapshot.inventory.add(new RaidBot.InventoryItem(20_000 + slot, slot, 1, slot,
                    slot < kit.length ? kit[slot] : "Xeric's aid (4)"));
        }
        return snapshot;
    }

    @Test
    void crossesOnceThenCountsAWalkBackAsADeath() throws Exception {
        bot.startSession(0L);
        bot.enterStage(RaidBot.RaidStage.BARRIER, 0L, "test");
        // At x 3230 the player is west of the barrier at 3232, so the first step clicks Pass once.
        bot.fightState.step(bot, at(3230, 1_000L));
        assertEquals(1, sent.size());
        assertEquals(RaidBot.ActionType.OBJECT, sent.get(0).type);
        assertEquals("Pass", sent.get(0).target);

        // Until the server moves the character, the click is held, not repeated.
        bot.fightState.step(bot, at(3230, 2_000L));
        assertEquals(1, sent.size(), "the crossing started by the Pass click is handed to RaidBot");
        assertTrue(bot.note.startsWith("Waiting for the server"), bot.note);

        // x 3234 is past 3232 and toward the head at 3238, which moves the stage to FIGHT.
        bot.fightState.step(bot, at(3234, 2_600L));
        assertEquals(RaidBot.RaidStage.FIGHT, bot.stage, "past the barrier on the head's side");

        // Back on the near side with the supplies in view: a death, and the raid goes on from PREPARE.
        world = at(3230, 3_000L);
        world.sceneObjects.add(new RaidBot.SceneObject(null, 2L, 29769, 3226, 5738, 10, "Supplies", new String[]{"Search"}));
        // Goes through tick so the bot reads world from its client and sees the near side and the
        // Supplies object.
        bot.tick(3_000L);
        assertEquals(1, bot.deathCount);
        assertEquals(RaidBot.RaidStage.PREPARE, bot.stage);

        // The crossing is reset with the death, so the barrier is passed again.
        bot.fightState.step(bot, at(3230, 4_000L));
        // The second Pass shows the crossing state was reset by the death.
        assertEquals(2, sent.size());
        assertEquals("Pass", sent.get(1).target);
    }

    @Test
    void unconfirmedCrossingStopsWithoutAnotherClick() throws Exception {
        bot.startSession(0L);
        bot.enterStage(RaidBot.RaidStage.BARRIER, 0L, "test");
        bot.fightState.step(bot, at(3230, 1_000L));
        // 10,500 ms after the click the tile is still 3230; the bot stops instead of clicking
        // again.
        bot.fightState.step(bot, at(3230, 11_500L));
        assertEquals(RaidBot.RaidStage.STOPPED, bot.stage);
        assertEquals(1, sent.size());
    }

    @Test
    void clawCopyKeepsTheNpcAndItsPart() {
        Object npc = new Object();
        // 0 of 600 health and not ready, with animation 7370; the copy must still keep the same
        // npcRef.
        RaidBot.NpcActor claw = new RaidBot.NpcActor(npc, 4, 7553, "Great Olm (Left claw)", new Point(3236, 5742), 5, 0, 600, 7370, false);
        RaidBot.NpcActor copy = BarrierObjects.copy(claw);
        assertSame(npc, copy.npcRef);
        assertEquals(List.of(4, 7553, "Great Olm (Left claw)", new Point(3236, 5742), 5, 7370),
                List.of(copy.index, copy.id, copy.name, copy.tile, copy.size, copy.animation));
        assertEquals(RaidBot.OlmPart.LEFT, copy.part);
        assertTrue(copy.isReady(), "the copy no longer reads as a dead claw");
    }

    @Test
    void theScaleTopUpWithdrawsOnlyWhatTheInventoryLacks() throws Exception {
        RaidBot.Snapshot home = new RaidBot.Snapshot();
        home.logged = home.bank = true;
        home.equipped.add(new RaidBot.InventoryItem(12931, 0, 1, 0, "Serpentine helm"));
        // 4,000 scales are already held, so the withdraw amount is 11,000 minus 4,000, or 7,000.
        home.inventory.add(new RaidBot.InventoryItem(ZulrahRestockTask.SCALES_ID, 0, 4_000, 0, "Zulrah's scales"));
        home.shopItems.add(new RaidBot.InventoryItem(ZulrahRestockTask.SCALES_ID, 0, 20_000, 0, "Zulrah's scales"));
        bot.bank.captureItems(home);
        assertTrue(bot.bank.runRestock(bot, home));
        assertEquals("Withdraw-X", sent.get(0).target);
        assertEquals(7_000, bot.bank.quantity, "4,000 held of the helm's 11,000");
    }
}
