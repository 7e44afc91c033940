package solritec.core;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

/**
 * Time limits and failure classification for CoX runs.
 */
final class CoxFailures {
	static final class CoxStopException extends ThievingAgent.RunStopException {
		CoxStopException(String message) { super(message); }
	}
	static String timeoutMessage(boolean challengeMode, long now, long startedAt,
			long roomStartedAt, long roomLimit) {
		long attemptLimit = (challengeMode ? 45L : 30L) * 60000L;
		if (now - startedAt > attemptLimit) {
			return "The current CoX attempt exceeded its "
					+ (attemptLimit / 60000L) + " minute limit.";
		}
		if (roomStartedAt > 0L && now - roomStartedAt > roomLimit) {
			return "The current CoX room exceeded its " + (roomLimit / 60000L)
					+ " minute combat limit.";
		}
		return "";
	}

	static boolean isAbortCause(Throwable failure) {
		return failure instanceof CoxStopException || ((failure instanceof InvocationTargetException
				|| failure instanceof ExecutionException) && failure.getCause() != null
				&& isAbortCause(failure.getCause()));
	}

	/** True when the failure, or a wrapped cause, is one of the known stop failures. */
	static boolean isKnownStopFailure(Throwable failure) {
		if (failure instanceof GameThreadDispatcher.GameTimeoutException
				|| failure instanceof LocalPlayer.ClientStopException
				|| failure instanceof CoxWidgetLocator.DropdownChangedException
				|| failure instanceof LocalPlayer.ClientGoneException
				|| failure instanceof SharedSafety.SafetyInterrupt) return true;
		return (failure instanceof InvocationTargetException
				|| failure instanceof ExecutionException) && failure.getCause() != null
				&& isKnownStopFailure(failure.getCause());
	}

	/** Tracks one pending automatic restart; at most three are granted. */
	static final class RestartGuard {
		interface RestartHost {
			void checkpoint() throws Exception;
			boolean home() throws Exception;
			void returnHome() throws Exception;
			void resetAttempt() throws Exception;
		}

		private boolean pending;
		private String reason = "";
		private int attempts;
		boolean isPending() { return pending; }
		String getReason() { return reason; }
		int getAttempts() { return attempts; }
		boolean request(String requestedReason) {
			if (pending) return true;
			if (attempts >= 3) return false;
			attempts++;
			pending = true;
			reason = requestedReason;
			return true;
		}
		void performRestart(RestartHost host) throws Exception {
			if (!pending) return;
			host.checkpoint();
			if (!host.home()) host.returnHome();
			host.checkpoint();
			if (!host.home()) throw new ThievingAgent.RunStopException(
					"CoX automatic restart is waiting for a confirmed home arrival.");
			host.resetAttempt();
			pending = false;
		}
		void reset() { attempts = 0; pending = false; reason = ""; }
	}

	private CoxFailures() {}
}
