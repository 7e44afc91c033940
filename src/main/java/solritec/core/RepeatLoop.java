package solritec.core;

/** Repeats raid attempts while each one completes and repeating is enabled. */
final class RepeatLoop
{
	static void runRepeat(RepeatSteps steps) throws Exception
	{
		while (steps.active())
		{
			steps.checkpoint();
			// A completed earlier attempt either finishes the loop or is refreshed, checkpointed
			// and reset before the next attempt.
			if (steps.completed())
			{
				if (!steps.repeating())
				{
					steps.finish();
					return;
				}
				steps.refresh();
				steps.checkpoint();
				steps.reset();
			}
			steps.attempt();
			// An incomplete attempt returns without calling finish.
			if (!steps.completed())
			{
				return; // stop once an attempt does not complete
			}
		}
	}

	interface RepeatSteps
	{
		boolean active();

		void checkpoint() throws Exception;

		boolean completed();

		boolean repeating();

		void finish() throws Exception;

		void refresh() throws Exception;

		void reset() throws Exception;

		void attempt() throws Exception;
	}

	private RepeatLoop()
	{
	}
}
