package solritec.core;

import java.util.Locale;

final class RunTimer
{
	private static final Stopwatch timer = new Stopwatch();

	static void start(long sessionToken) { timer.begin(sessionToken, ThievingAgent.nowMillis()); }
	static void stop() { timer.stopAt(ThievingAgent.nowMillis()); }
	static boolean isRunning() { return timer.isRunning(); }
	static String elapsedText() { return formatDuration(timer.elapsed(ThievingAgent.nowMillis())); }

	static String formatDuration(long ms)
	{
		long totalSeconds = Math.max(0L, ms) / 1000L;
		long hrs = totalSeconds / 3600;
		long mins = (totalSeconds / 60) % 60;
		long secs = totalSeconds % 60;
		return String.format(Locale.ROOT, "%02d:%02d:%02d", hrs, mins, secs);
	}

	static final class Stopwatch
	{
		private boolean running;
		private boolean stopped;
		private long session;
		private long startTime;
		private long endTime;

		synchronized void begin(long sessionToken, long now)
		{
			if (running && session == sessionToken) return; // same session already running

			running = true;
			stopped = false;
			session = sessionToken;
			startTime = now;
			endTime = now;
		}

		synchronized void stopAt(long now)
		{
			if (!running || stopped) return;
			endTime = now;
			stopped = true;
		}

		synchronized boolean isRunning()
		{
			return running;
		}

		synchronized long elapsed(long now)
		{
			return running ? Math.max(0L, (stopped ? endTime : now) - startTime) : 0L;
		}
	}

	private RunTimer() {}
}
