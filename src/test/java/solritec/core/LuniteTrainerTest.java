package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

class LuniteTrainerTest {
	@Test
	void playAttacksTheNearestNamedNpcEatsBelowTheEatPercentAndCountsTheKill() throws Exception {
		LuniteStartTest.start();
		RuneLiteStandIn.lease(false, "lunite.training");
		final AbstractButton play = RuneLiteStandIn.button("Play");
		// Polls until Play turns enabled, reading it on the event thread; returning null means
		// keep waiting and Boolean.TRUE ends the wait.
		RuneLiteStandIn.await(() -> RuneLiteStandIn.onEdt(() -> play.isEnabled() ? Boolean.TRUE : null), 5_000);
		// Output lines printed before the click are skipped from here, so the action search sees
		// only what this click caused.
		final int mark = RuneLiteStandIn.lines.size();
		RuneLiteStandIn.onEdt(() -> { play.doClick(); return null; });

		try {
			// Default settings: Rock crab, Shark, radius 10, eat at 65%. The Goblin is nearer, npc 0 farther,
			// npc 3 outside the radius: the attack goes to npc 2 through its native NPC menu.
			final String attack = RuneLiteStandIn.action(mark, "ACTION menu Attack Rock crab");
			// cmd1=2 ties the menu action to npc index 2, the one the comment above picks.
			assertTrue(attack.contains("id=412 cmd1=2 "), attack);

			// The client engages npc 2, which then dies: one kill is shown.
			final Object client = RuneLiteStandIn.main.getField("client").get(null);
			final Object player = client.getClass().getField("myPlayer").get(client);
			// Pointing the player's interactingEntity at index 2 is what lets the status report
			// combat with that Rock crab.
			player.getClass().getField("interactingEntity").setInt(player, 2);
			RuneLiteStandIn.await(() -> RuneLiteStandIn.status().contains("In combat with Rock crab") ? Boolean.TRUE : null, 5_000);
			final Object[] npcs = (Object[]) client.getClass().getField("npcArray").get(client);
			// Zero health on the engaged npc is read as its death, and the kill count rises from 0
			// to 1.
			npcs[2].getClass().getField("currentHealth").setInt(npcs[2], 0);
			RuneLiteStandIn.await(() -> RuneLiteStandIn.status().contains("1 confirmed kills / 1 attack requests") ? Boolean.TRUE : null, 5_000);

			// At 64 of 99 hitpoints (at or below 65%) it eats the Shark in inventory slot 0.
			final int beforeEat = RuneLiteStandIn.lines.size();
			((int[]) client.getClass().getField("currentStats").get(client))[3] = 64;
			// 64 of 99 is about 64.6%, so the 65% threshold is met.
			final String eat = RuneLiteStandIn.action(beforeEat, "ACTION menu Eat Shark");
			// 385 is the Shark item id the Rules fake also uses, and cmd2=0 is the slot the
			// comment above names.
			assertTrue(eat.contains("cmd1=385 cmd2=0 cmd3=3214"), eat);
		} finally {
			LuniteBridge.stop();
			// Waits until the session reports inactive, so the next test does not meet a trainer
			// still running.
			RuneLiteStandIn.await(() -> LuniteBridge.session.active ? null : Boolean.TRUE, 5_000);
			// Applying empty properties drops the lease granted at the start.
			MembershipGate.applyProperties(new Properties(), System.currentTimeMillis(), false);
		}
	}

	@Test
	void anEmptyNpcNameIsRefusedWithItsMessage() {
		final IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
				() -> new LuniteTrainer.TrainerSettings(" ", "Shark", 10, 65));
		assertEquals("Enter an exact NPC name (maximum 64 characters).", refused.getMessage());
	}

	@Test
	void theTargetIsTheNearestLivingAttackableNpcOfTheExactNameWithinTheRadius() throws Exception {
		// 99 of 100 hitpoints is far above 65%, so this tick can only choose a target.
		final Rules game = new Rules(99);
		game.npc(0, "Rock crab (big)", 1, 0, 50, true);  // nearest, another name
		game.npc(1, "Rock crab", 3, 0, 0, true);    // dead
		game.npc(2, "Rock crab", 2, 0, 50, false);  // no Attack option
		game.npc(3, "Rock crab", 4, 0, 50, true);
		game.npc(4, "Rock crab", 11, 0, 50, true);  // outside the radius
		game.trainer.tick(System.currentTimeMillis());
		// Only npc 3 passes every filter: npc 0 has another name, npc 1 has 0 health, npc 2 has no
		// Attack option and npc 4 at x 11 lies beyond radius 10.
		assertEquals(java.util.List.of("attack 3"), game.sent);
	}

	@Test
	void itEatsAtOrBelowTheEatPercentAndStopsWithoutTheNamedFood() throws Exception {
		// 66 of 100 is above 65%, so the trainer attacks rather than eats.
		final Rules above = new Rules(66);
		above.npc(0, "Rock crab", 1, 0, 50, true);
		above.trainer.tick(System.currentTimeMillis());
		assertEquals(java.util.List.of("attack 0"), above.sent);

		final Rules at = new Rules(65);
		at.npc(0, "Rock crab", 1, 0, 50, true);
		at.trainer.tick(System.currentTimeMillis());
		// At exactly 65% it eats the Shark in slot 5, and that tick sends no attack.
		assertEquals(java.util.List.of("eat 5"), at.sent);

		final Rules noFood = new Rules(30);
		noFood.state.inventory.clear();
		noFood.state.inventory.add(new LuniteTrainer.FoodItem(379, 0, 1, "Lobster"));
		noFood.trainer.tick(System.currentTimeMillis());
		// At 30% with only a Lobster held, nothing is sent; the trainer deactivates and leaves a
		// note instead.
		assertEquals(java.util.List.of(), noFood.sent);
		assertFalse(noFood.trainer.active);
		assertTrue(noFood.trainer.note.startsWith("Low health with no usable Shark."), noFood.trainer.note);
	}

	/** A trainer on defaults-like settings over a fixed snapshot: 100 max hitpoints, a Shark in slot 5. */
	static final class Rules implements LuniteTrainer.GameClient {
		final LuniteTrainer.GameState state = new LuniteTrainer.GameState();
		final java.util.List<String> sent = new java.util.ArrayList<>();
		/**
		 * Settings in order: NPC name, food name, radius 10, eat at 65%.
		 */
		final LuniteTrainer trainer = new LuniteTrainer(this, new LuniteTrainer.TrainerSettings("Rock crab", "Shark", 10, 65));

		/**
		 * With maxHp fixed at 100, hp is also the health percent the trainer compares.
		 */
		Rules(final int hp) {
			state.logged = true;
			state.hp = hp;
			state.maxHp = 100;
			state.position = new java.awt.Point(0, 0);
			state.inventory.add(new LuniteTrainer.FoodItem(385, 5, 1, "Shark"));
			// Started when built, so every test's first tick finds the trainer active.
			trainer.start(System.currentTimeMillis());
		}

		void npc(final int index, final String name, final int x, final int y, final long health, final boolean attackable) {
			state.npcs.add(new LuniteTrainer.NpcEntry(new Object(), index, 1265, name, new java.awt.Point(x, y), health, 50, attackable));
		}

		/**
		 * Returns the same mutable state each call, so npcs or items a test adds before tick are
		 * what the trainer reads.
		 */
		@Override public LuniteTrainer.GameState read(final long now) { return state; }
		/**
		 * Returning true reports the action as accepted; the recorded string uses interactionId,
		 * which is the index given to npc.
		 */
		@Override public boolean attack(final LuniteTrainer.NpcEntry npc) { sent.add("attack " + npc.interactionId); return true; }
		@Override public boolean eat(final LuniteTrainer.FoodItem food) { sent.add("eat " + food.slot); return true; }
	}
}
