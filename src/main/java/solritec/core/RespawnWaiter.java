package solritec.core;

/** Waits until the player has respawned and settled. */
final class RespawnWaiter {
	private RespawnWaiter() {
	}

	static void waitForRespawn(RespawnHost host) throws Exception {
		long deadline = host.time() + 75_000;
		// One tracker spans the whole wait so its settle window is not reset.
		LocalPlayer.ArrivalTracker settle = new LocalPlayer.ArrivalTracker(deadline - 75_000, 0, 600);
		while (host.active() && host.time() < deadline) {
			// The player counts as alive only when hp is above zero.
			if (settle.isSettled(host.position(), host.hp() > 0, host.time())) return;
			host.pause(100);
		}
		if (!host.active()) throw new ThievingAgent.NotRunningException();
		throw new ThievingAgent.RunStopException("Respawn was not confirmed within 75 seconds; take over control.");
	}

	interface RespawnHost {
		boolean active();

		long time();

		int hp() throws Exception;

		LocalPlayer.Entity position() throws Exception;

		void pause(long milliseconds) throws Exception;
	}
}
