/*
 * Samples Swing responsiveness once per second from a daemon scheduler thread. Each tick posts a
 * task to the event thread, which measures how late it ran and how many countUiEvent calls arrived
 * per second. The task logs when the sidebar or interface state changes, or when timing looks
 * poor. The sampling flag allows one outstanding task at a time. While one is pending past 1500
 * ms, later ticks log a stall with the UI thread's stack, at most once per 30 s.
 */
package solritec.core;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

final class UiTimingMonitor {
    /**
     * Guards a single start. Events are only counted once the monitor has started.
     */
    private static final AtomicBoolean started = new AtomicBoolean();
    private static final AtomicBoolean sampling = new AtomicBoolean();
    private static final AtomicLong eventCount = new AtomicLong();
    private static volatile long lastPostNanos;
    private static volatile long uiThreadId;
    private static volatile long lastStallLogMillis;
    private static long lastSampleNanos;
    private static long lastSampleEvents;
    private static String lastUiState = "";

    private UiTimingMonitor() {}

    static void countUiEvent() {
        if (started.get()) eventCount.incrementAndGet();
    }

    static int perSecond(long events, long elapsedMillis) {
        // For example, 45 events over 1500 ms gives 30. An elapsed time of zero or less gives 0.
        return elapsedMillis <= 0 ? 0 : (int) Math.round(events * 1000.0 / elapsedMillis);
    }

    static void startMonitor() {
        // Headless environments and repeated calls start nothing.
        if (GraphicsEnvironment.isHeadless() || !started.compareAndSet(false, true)) return;
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "RSPSMate-UI-Timing"); thread.setDaemon(true); return thread;
        }).scheduleWithFixedDelay(UiTimingMonitor::sampleUi, 1, 1, TimeUnit.SECONDS);
    }

    private static void sampleUi() {
        long now = System.nanoTime();
        // The previous sample is still waiting on the UI thread: report a stall instead of posting another.
        if (!sampling.compareAndSet(false, true)) {
            if ((now - lastPostNanos) / 1_000_000 > 1500 && System.currentTimeMillis() - lastStallLogMillis > 30_000) {
                // The stack is limited to 14 frames. No thread info is available until a posted
                // task has recorded the UI thread id.
                lastStallLogMillis = System.currentTimeMillis(); ThreadInfo info = uiThreadId <= 0 ? null : ManagementFactory.getThreadMXBean().getThreadInfo(uiThreadId, 14);
                ThievingAgent.log("UI queue stalled for " + ((now - lastPostNanos) / 1_000_000) + "ms" + (info == null ? "" : "; " + info));
            }
            return;
        }
        lastPostNanos = now;
        SwingUtilities.invokeLater(() -> {
            try {
                uiThreadId = Thread.currentThread().getId(); long postedAt = System.nanoTime(), events = eventCount.get();
                // Milliseconds between posting this task and its run on the event thread.
                long delay = (postedAt - lastPostNanos) / 1_000_000;
                // The first sample has no baseline, so it reports a rate of 0.
                int nativeRate = lastSampleNanos == 0 ? 0 : perSecond(events - lastSampleEvents, (postedAt - lastSampleNanos) / 1_000_000);
                lastSampleNanos = postedAt; lastSampleEvents = events;
                // The early return still passes through the finally, so sampling is released even
                // when nothing is logged.
                if (ThievingAgent.gameFrame == null || ThievingAgent.gameCanvas == null || ThievingAgent.gameState != 30 || !SessionControl.isLoggedIn()) return;
                // The sidebar counts as shown when the content pane is more than 64 px wider than
                // the canvas.
                Component canvas = ThievingAgent.gameCanvas; String uiState = "sidebar=" + (ThievingAgent.gameFrame.getContentPane().getWidth() - canvas.getWidth() > 64)
                        + " interface=" + BankHelper.getPrimaryId();
                boolean active = ThievingAgent.isOwnedByGame(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow());
                // Troubling means a delay of 200 ms or more, or fewer than 20 events per second
                // while a game window is focused. A troubling sample is logged at most every 10 s,
                // but any state change is always logged.
                boolean troubling = delay >= 200 || (active && nativeRate < 20);
                if (!uiState.equals(lastUiState) || (troubling && System.currentTimeMillis() - lastStallLogMillis > 10_000)) {
                    ThievingAgent.log("UI performance: " + uiState + " canvas=" + canvas.getWidth() + "x" + canvas.getHeight()
                            + " nativeLoops/s=" + nativeRate + " EDTdelayMs=" + delay + " focused=" + active);
                    lastUiState = uiState; if (troubling) lastStallLogMillis = System.currentTimeMillis();
                }
            } catch (Exception ignored) {
            } finally { sampling.set(false); }
        });
    }
}
