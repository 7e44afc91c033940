package solritec.core;

import java.util.Random;

/**
 * Sends attack click sequences to CoX room NPCs.
 */
final class CoxAttackRoutine {

	/**
	 * Clicks the session's target once and, when the click lands, follows it
	 * with a paced burst of further clicks.
	 */
	static boolean runRepeatedAction(ClickPacing.ClickSession session, Random random,
			boolean productionPacing) throws Exception {
		session.checkpoint();
		if (!session.current() || !session.click()) return false;
		ClickPacing.clickBurst(session, random,
				ClickPacing.rollClickCount(random, productionPacing));
		return true;
	}

	/** Attacks one NPC target while it stays present and the condition holds. */
	static boolean runRepeatedAction(long deadline, SpawnActions.NearbyEntity target,
			ThievingAgent.AgentContext context, ThievingAgent.BooleanCheck keepAttacking) throws Exception {
		return runRepeatedAction(new ClickPacing.ClickSession() {
			@Override public void checkpoint() throws Exception {
				ThievingAgent.checkRunning(deadline);
			}
			@Override public boolean current() throws Exception {
				return SpawnActions.isStillPresent(target)
						&& (ThievingAgent.toInt(ThievingAgent.getField2(
								target.entity, "N")) <= 0
						|| ThievingAgent.toInt(ThievingAgent.getField2(
								target.entity, "M")) > 0)
						&& keepAttacking.get();
			}
			@Override public void waitBetween(long milliseconds) throws Exception {
				ThievingAgent.pause2(deadline, milliseconds);
			}
			@Override public boolean click() throws Exception {
				return SpawnActions.tryActionGuarded(deadline, target, "Attack",
						context, this::current);
			}
		}, ThievingAgent.random, RoutineMouseTiming.enabled
				&& !VanguardRoom.VANGUARD_IDS.contains(target.id));
	}

	private CoxAttackRoutine() {}
}
