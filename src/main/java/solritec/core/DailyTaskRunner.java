/*
 * Confirms a daily activity's progress through the Daily Activities interface and returns the
 * completed count. runDailyTask drives a TaskHost: open, select, wait for the title to match, and
 * parse the selected counter. It then either closes if the target is already met, or turns
 * tracking on and waits until the tracked counter reports the same count. runDailyTaskAt binds the
 * host to live widgets, while readDailyCounter and isDailyTitleShown read the same widgets
 * directly.
 */
package solritec.core;

final class DailyTaskRunner {
	/**
	 * Lets runDailyTask's sequence and timeouts run against any implementation of these steps.
	 */
	interface TaskHost {
		long time();
		void checkpoint() throws Exception;
		void open() throws Exception;
		void select(String activity) throws Exception;
		String title() throws Exception;
		String selectedProgress() throws Exception;
		boolean tracking() throws Exception;
		void track() throws Exception;
		String trackedProgress() throws Exception;
		void close() throws Exception;
		void pause() throws Exception;
	}

	/**
	 * Returns -1 unless tracking is on and the cleaned title equals shortLabel, ignoring case, so
	 * a tracker showing another activity's counter never counts.
	 */
	static int dailyCounterValue(
			DailyActivityPlanning.Activity activity, String title, boolean tracking,
			String trackedProgress) {
		return tracking
				&& DailyLogic.clean(title).equalsIgnoreCase(activity.shortLabel)
				? DailyActivityPlanning.parseProgress(trackedProgress, activity.target) : -1;
	}

	static int runDailyTaskAt(long capturedRun, DailyActivityPlanning.Activity activity) throws Exception {
		// Binds the host to widgets 55029 (title), 55792 (selected progress), 55011 (tracked
		// progress) and 55002 (track), and to a 100 ms pause.
		return runDailyTask(new TaskHost() {
			@Override public long time() { return ThievingAgent.nowMillis(); }
			@Override public void checkpoint() throws Exception { ThievingAgent.checkRunning(capturedRun); }
			@Override public void open() throws Exception {
				BankHelper.closeBankPrompt(capturedRun);
				ImplingTask.openMoneyMaking(capturedRun);
			}
			@Override public void select(String activity) throws Exception {
				ImplingTask.selectMoneyActivity(capturedRun, activity);
			}
			@Override public String title() throws Exception { return ThievingAgent.readWidgetText(55029); }
			@Override public String selectedProgress() throws Exception { return ThievingAgent.readWidgetText(55792); }
			@Override public boolean tracking() throws Exception { return ThievingAgent.isTrackingActive(); }
			@Override public void track() throws Exception { ThievingAgent.clickWidget(capturedRun, 55002, "track"); }
			@Override public String trackedProgress() throws Exception { return ThievingAgent.readWidgetText(55011); }
			@Override public void close() throws Exception {
				BankHelper.closeBankPrompt(capturedRun);
			}
			@Override public void pause() throws Exception { ThievingAgent.pause2(capturedRun, 100); }
		}, activity);
	}

	/**
	 * Uses the same cleaned, case-insensitive title test as dailyCounterValue.
	 */
	static boolean isDailyTitleShown(DailyActivityPlanning.Activity activity) throws Exception {
		return DailyLogic.clean(ThievingAgent.readWidgetText(55029)).equalsIgnoreCase(activity.shortLabel);
	}

	/** Reads only progress owned by the tracked activity now on screen. */
	static int readDailyCounter(DailyActivityPlanning.Activity activity) throws Exception {
		return dailyCounterValue(activity, ThievingAgent.readWidgetText(55029),
				ThievingAgent.isTrackingActive(), ThievingAgent.readWidgetText(55011));
	}

	static int runDailyTask(TaskHost host, DailyActivityPlanning.Activity activity) throws Exception {
		host.checkpoint();
		host.open();
		host.select(activity.shortLabel);
		// The selected title has 5 seconds to match before the run stops.
		long labelDeadline = host.time() + 5000;
		while (!DailyLogic.clean(host.title()).equalsIgnoreCase(activity.shortLabel)) {
			host.checkpoint();
			if (host.time() >= labelDeadline) {
				throw new ThievingAgent.RunStopException("Daily Activities did not confirm " + activity.shortLabel + ".");
			}
			host.pause();
		}
		// A negative parse means the counter could not be read, so the run stops before anything
		// else is done.
		int done = DailyActivityPlanning.parseProgress(host.selectedProgress(), activity.target);
		if (done < 0) {
			throw new ThievingAgent.RunStopException(
					"The native " + activity.label + " daily counter is unreadable; no task was started.");
		}
		// The target is already met, so the interface is closed without turning tracking on.
		if (done >= activity.target) {
			host.checkpoint();
			host.close();
			return done;
		}
		// Clicks track only when tracking is off, so an active tracker is not clicked again.
		if (!host.tracking()) host.track();
		long deadline = host.time() + 5000;
		// Waits until the tracked counter parses to the same count as the selected one. Example:
		// selected 3 ends the loop when tracked also reads 3; -1 from a wrong title or tracking
		// being off keeps waiting until the 5 s deadline.
		while (dailyCounterValue(activity, host.title(), host.tracking(), host.trackedProgress()) != done) {
			host.checkpoint();
			if (host.time() >= deadline) throw new ThievingAgent.RunStopException(
					"The tracked daily counter did not acknowledge " + activity.label + ".");
			host.pause();
		}
		host.checkpoint();
		host.close();
		return done;
	}
	private DailyTaskRunner() {}
}
