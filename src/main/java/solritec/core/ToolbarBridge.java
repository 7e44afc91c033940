/*
 * Keeps this client in step with the launcher's toolbar. syncToolbar reads toolbar-view.properties
 * from the launch channel directory and accepts it only when its server and pid match this
 * process. When the selection or revision changes, it updates the shared flags, hides the click
 * overlay, and asks GraphicsRedraw to redraw.
 */
package solritec.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Follows the launcher's toolbar through the launch channel. The launcher writes
 * toolbar-view.properties naming the process and server it shows and whether this client is the
 * selected one; a view written for another process is ignored.
 */
final class ToolbarBridge {
    private static volatile boolean selected = true;
    /**
     * Starts at -1, so a first accepted view with revision 0 or no revision counts as a change
     * even while selected is still true.
     */
    private static volatile long revision = -1L;

    static boolean hasLaunchChannel() {
        String channel = System.getenv("RSPSMATE_LAUNCH_CHANNEL");
        // An unset or empty variable means there is no launch channel.
        return channel != null && !channel.isEmpty();
    }

    /** Whether the launcher toolbar shows this client; true until the launcher says otherwise. */
    static boolean isSelected() {
        return selected;
    }

    /** True when the toolbar view was written for this server and process. */
    static boolean isAuthorized(Properties view, String server, long pid) {
        // A missing server or pid property fails the match.
        return server.equals(view.getProperty("server"))
                && Long.toString(pid).equals(view.getProperty("pid"));
    }

    /**
     * Reads the toolbar view of the channel and applies a changed selection: a client that is
     * no longer shown hides its click overlay, and a client shown again repaints once.
     */
    static void syncToolbar(Path channel) throws IOException {
        Path viewPath = channel.resolve("toolbar-view.properties");
        // View files of 8192 bytes or more are skipped without being read.
        if (!Files.isRegularFile(viewPath) || Files.size(viewPath) >= 8192) {
            return;
        }
        Properties view = MessageFiles.readMessage(viewPath);
        if (!isAuthorized(view, Server.current().key, ProcessHandle.current().pid())) {
            return;
        }
        // Any value other than "true", ignoring case, reads as not selected.
        boolean nextSelected = Boolean.parseBoolean(view.getProperty("selected", "true"));
        // A revision that is not a number throws NumberFormatException out of this method.
        long nextRevision = Long.parseLong(view.getProperty("revision", "0"));
        if (nextSelected == selected && nextRevision == revision) {
            return;
        }
        if (selected && !nextSelected) {
            ClickOverlay.hideOverlay();
        }
        selected = nextSelected;
        revision = nextRevision;
        GraphicsRedraw.setSelection(nextSelected, nextRevision);
        if (nextSelected) {
            GraphicsRedraw.refreshPass(nextRevision);
        }
    }

    private ToolbarBridge() {}
}
