package solritec.core;

import java.awt.BorderLayout;
import java.lang.reflect.Field;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Where the Control Center panel is shown: the floating RSPSMate window, or, when the user asks
 * for it on the Setup tab, docked into SpawnPK's Notes sidebar in place of the notes. F8 shows or
 * hides the panel, and the overlays follow whether it is visible.
 */
final class ClientPanels {
    private static volatile ControlPanel.MainPanel panel;
    private static volatile boolean dockRequested;
    private static volatile boolean docked;
    private static volatile boolean dockPending;
    private static volatile Runnable notesToggle;
    private static volatile String note = "Floating RSPSMate window.";
    private static JTextArea noteArea;

    /** Called once the Control Center dialog shows the panel. */
    static void setPanel(ControlPanel.MainPanel mainPanel) {
        panel = mainPanel;
    }

    static boolean isPanelVisible() {
        ControlPanel.MainPanel current = panel;
        return current != null && current.isShowing();
    }

    /** F8: opens or closes the Notes sidebar when docked, otherwise shows or hides the window. */
    static void toggleNotes() {
        SwingUtilities.invokeLater(() -> {
            Runnable toggle = notesToggle;
            if (docked && toggle != null) {
                toggle.run();
            } else {
                JDialog dialog = ThievingAgent.controlDialog;
                if (dialog == null) return;
                if (dialog.isShowing()) {
                    dialog.setVisible(false);
                } else {
                    dialog.setVisible(true);
                    dialog.toFront();
                }
            }
            ThievingAgent.requestUiRefresh();
        });
    }

    /** The Setup tab's "Client" section: the client-side display and input options. */
    static JPanel createPanel() {
        JPanel column = ControlPanel.createColumn();
        column.add(ChatHud.createCheckBox());
        column.add(CameraController.createEnableBox());
        column.add(FastTyping.fastChatCheckbox());
        column.add(RoutineMouseTiming.createToggle());
        JCheckBox dockBox = new JCheckBox("Show RSPSMate in the Notes sidebar", dockRequested);
        dockBox.setToolTipText("Replaces the Notes panel of the SpawnPK sidebar with the RSPSMate panel for this session.");
        dockBox.setEnabled(!dockRequested);
        dockBox.addActionListener(event -> {
            dockRequested = dockBox.isSelected();
            dockBox.setEnabled(!dockRequested);
        });
        column.add(dockBox);
        noteArea = ControlPanel.createWrappedText(note + "\nF8 shows or hides the panel.", 2);
        column.add(noteArea);
        return column;
    }

    /** Runs on every bootstrap pass; docks the panel once asked and the Notes plugin is up. */
    static void tick() {
        if (panel == null || !dockRequested || docked || dockPending) return;
        dockPending = true;
        SwingUtilities.invokeLater(() -> {
            try {
                dock();
            } catch (Exception e) {
                // GameReflection's own messages already name the fallback.
                dockRequested = false;
                String message = e.getMessage();
                setNote(message != null && message.contains("floating RSPSMate window") ? message
                        : "Notes sidebar unavailable (" + e.getClass().getSimpleName() + "); the floating RSPSMate window stays.");
            } finally {
                dockPending = false;
            }
        });
    }

    /**
     * Moves the panel into the Notes plugin's sidebar panel and hides the floating window. The
     * plugin's panel field is still empty while SpawnPK starts; the next tick tries again.
     */
    private static void dock() throws Exception {
        ClassLoader loader = ThievingAgent.clientLoader;
        Class<?> notes = GameReflection.notesPluginClass(loader);
        Class<?> sidebar = GameReflection.sidebarPanelClass(loader);
        Class<?> navigation = GameReflection.sidebarNavigationClass(loader);
        Object plugin = BankHelper.injectInstance(notes.getName());
        Field panelField = notes.getDeclaredField("d");
        Field buttonField = notes.getDeclaredField("e");
        panelField.setAccessible(true);
        buttonField.setAccessible(true);
        Object notesPanel = panelField.get(plugin);
        Object button = buttonField.get(plugin);
        if (notesPanel == null || button == null) return;
        if (!sidebar.isInstance(notesPanel)) {
            throw new IllegalStateException("SpawnPK's sidebar panel is not recognized; use the floating RSPSMate window.");
        }
        JPanel content = (JPanel) sidebar.getMethod("l").invoke(notesPanel);
        Runnable toggle = (Runnable) navigation.getMethod("g").invoke(button);
        ControlPanel.MainPanel mainPanel = panel;
        content.removeAll();
        content.setLayout(new BorderLayout());
        content.add(mainPanel, BorderLayout.CENTER);
        content.revalidate();
        content.repaint();
        notesToggle = toggle;
        docked = true;
        JDialog dialog = ThievingAgent.controlDialog;
        if (dialog != null) dialog.setVisible(false);
        setNote("Docked in the Notes sidebar.");
        ThievingAgent.log("Control Center docked in the SpawnPK Notes sidebar.");
    }

    private static void setNote(String text) {
        note = text;
        if (noteArea != null) noteArea.setText(text + "\nF8 shows or hides the panel.");
    }

    private ClientPanels() {}
}
