/*
 * Keeps one process-wide flag that records whether install received an Instrumentation, and
 * reports it through compatibility().
 */
package solritec.core;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rendering compatibility for the BattleScape client. Once the agent jar is injected into that
 * client (install), the Direct3D and OpenGL pipelines are forced off on Windows, since the
 * agent's overlays and sidebar draw over its canvas; Java2dConfig asks compatibility() for that.
 */
final class BattleScapeRendering
{
	/**
	 * Set at most once and never cleared; the compare-and-set makes concurrent install calls log
	 * only once.
	 */
	private static final AtomicBoolean INJECTED = new AtomicBoolean();

	static void install(Instrumentation instrumentation)
	{
		// Only the first install logs; a missing Instrumentation means no agent was injected.
		if (instrumentation != null && INJECTED.compareAndSet(false, true))
		{
			BattleScapeAgent.log("Rendering compatibility enabled: Direct3D and OpenGL are forced off on Windows.");
		}
	}

	/** True once install ran with the agent's Instrumentation. */
	static boolean compatibility()
	{
		return INJECTED.get();
	}

	private BattleScapeRendering()
	{
	}
}
