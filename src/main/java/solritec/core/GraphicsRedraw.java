package solritec.core;

import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Repaints the client once its window is shown again after a tab switch. A selection carries a
 * revision; a refresh is only done for the revision that is still current, on the next game
 * frame.
 */
final class GraphicsRedraw {
    private static volatile boolean selected = true;
    private static volatile long revision;
    private static volatile long pendingRevision = -1L;

    static void setSelection(boolean selected, long revision) {
        GraphicsRedraw.selected = selected;
        GraphicsRedraw.revision = revision;
        if (!selected) {
            pendingRevision = -1L;
        }
    }

    /** Asks for one repaint, made by scheduleRedraw while the revision is still current. */
    static void refreshPass(long revision) {
        if (selected && revision == GraphicsRedraw.revision) {
            pendingRevision = revision;
        }
    }

    /** True when the view file was written for this client, process and revision. */
    static boolean matchesStamp(Properties view, String id, long pid, long revision) {
        return id.equals(view.getProperty("id"))
                && Long.toString(pid).equals(view.getProperty("pid"))
                && Long.toString(revision).equals(view.getProperty("revision"));
    }

    /** Called on every game frame; repaints the window on the EDT when a refresh is pending. */
    static void scheduleRedraw() {
        long pending = pendingRevision;
        if (pending < 0L) {
            return;
        }
        pendingRevision = -1L;
        JFrame frame = ThievingAgent.gameFrame;
        if (frame == null || !selected || pending != revision) {
            return;
        }
        SwingUtilities.invokeLater(() -> {
            if (pending == revision) {
                frame.validate();
                frame.repaint();
            }
        });
    }

    private GraphicsRedraw() {}
}
