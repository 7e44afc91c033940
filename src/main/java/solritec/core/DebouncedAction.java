package solritec.core;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Runs the action once after a delay on the Swing thread; further requests are ignored until
 * the pending run has started.
 */
final class DebouncedAction {
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private final int delayMs;
    private final Runnable action;

    DebouncedAction(int delayMs, Runnable action) {
        this.delayMs = delayMs;
        this.action = action;
    }

    void schedule() {
        if (!scheduled.compareAndSet(false, true)) return;
        // The Timer is created on the Swing thread, and its callback also runs there.
        SwingUtilities.invokeLater(() -> {
            Timer timer = new Timer(delayMs, event -> {
                // Cleared before the action runs, so a schedule call from inside the action queues
                // another run.
                scheduled.set(false);
                action.run();
            });
            timer.setRepeats(false);
            timer.start();
        });
    }
}
