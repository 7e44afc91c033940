package solritec.core;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.DefaultCaret;

final class ControlPanel {
    static JCheckBox usernameBox;
    private static JTabbedPane tabs;
    private static JTextArea liveSessionArea;
    private static JTextArea implingStatsArea;
    private static JTextArea implingStatusArea;
    private static JPanel implingPanel;
    private static JTextArea reaverArea;
    private static JPanel reaverPanel;

    private ControlPanel() {
    }
    private static JButton pauseButton;
    private static JLabel runtimeLabel;

    static final Color backgroundColor = new Color(14, 21, 19);

    static final Color cardColor = new Color(23, 34, 29);

    static final Color borderColor = new Color(42, 65, 53);

    static final Color textColor = new Color(234, 245, 238);

    static final Color mutedColor = new Color(151, 174, 161);

    static final Color accentColor = new Color(66, 224, 145);

    /**
     * Builds the live-session text. PK assist replaces all other content when enabled. The runtime
     * is appended only while the timer runs.
     */
    static String statusText() {
        if (PkAssist.enabled) {
            return "PK ASSIST\n" + PkAssist.status();
        }
        // A null agent status is passed on as the empty string.
        String breakStatus = BreakScheduler.breakStatus(ThievingAgent.status == null ? "" : ThievingAgent.status);
        String mainStatus = (ThievingAgent.running
                ? (ScriptControl.paused ? "PAUSED / " : (ScriptControl.inCooldown ? "RECOVERING / " : "ACTIVE / "))
                        + (DailyActivities.isActive() ? "DAILY ACTIVITIES" : ThievingAgent.mode.toUpperCase(Locale.ROOT))
                : "READY") + (RunTimer.isRunning() ? " / " + RunTimer.elapsedText() : "") + "\n"
                + (breakStatus.length() > 140 ? breakStatus.substring(0, 137) + "..." : breakStatus)
                + (DailyActivities.isActive() ? "\n" + DailyActivities.progress() : (ThievingAgent.mode.equals("implings") ? "\n" + ImplingTask.summaryText()
                        : (ThievingAgent.mode.equals("reavers") ? "\n" + BloodReaverBot.progress()
                                : (ThievingAgent.mode.equals("cox") ? "\n" + CoxRoutine.describeAttempts()
                                        : (ThievingAgent.mode.equals("zulrah") ? "\n" + ZulrahTrip.progress()
                                                : (ThievingAgent.mode.equals("cerberus") ? "\n" + CerberusDailies.progress()
                                                        : (ThievingAgent.mode.equals("tob") ? "\n" + TheatreRaid.progress() : "")))))));
        return mainStatus;
    }

    /**
     * Lightweight refresh for the live labels. It skips components that are not showing and writes
     * only when the text changed.
     */
    static void refreshLabels() {
        if (runtimeLabel != null && runtimeLabel.isShowing()) {
            String runtime = "Runtime: " + RunTimer.elapsedText();
            if (!runtime.equals(runtimeLabel.getText())) {
                runtimeLabel.setText(runtime);
            }
        }
        if (liveSessionArea != null && liveSessionArea.isShowing()) {
            String liveStatus = statusText();
            if (!liveStatus.equals(liveSessionArea.getText())) {
                liveSessionArea.setText(liveStatus);
            }
        }
    }

    /**
     * The other panels refresh before the local areas are rebuilt from their state.
     */
    static void refreshAll() {
        FriendListSync.refresh();
        ClientBootstrap.refresh();
        PublicIpChecker.refresh();
        AfkGuardMonitor.refresh();
        CoxSessionPanel.refresh();
        ZulrahTrip.refresh();
        BreakScheduler.refresh();
        DailyActivities.refresh();
        if (liveSessionArea != null) {
            liveSessionArea.setText(statusText());
            liveSessionArea.setToolTipText(ThievingAgent.status);
        }
        if (implingStatusArea != null) {
            implingStatusArea.setText(ImplingTeleports.describeTrip());
            implingStatusArea.setToolTipText(ImplingTeleports.getLastNote());
            implingStatusArea.setVisible(ThievingAgent.mode.equals("implings"));
        }
        if (implingStatsArea != null) {
            implingStatsArea.setText(ImplingTask.detailText());
        }
        if (implingPanel != null) {
            implingPanel.setVisible(ThievingAgent.mode.equals("implings"));
        }
        if (reaverArea != null) {
            String summary = BloodReaverBot.statusText();
            if (!summary.equals(reaverArea.getText())) {
                reaverArea.setText(summary);
                // The area is never shorter than 8 rows and grows with the line count. The card's
                // maximum height is then pinned to its new preferred height and revalidated;
                // otherwise the column keeps the old height and clips or stretches the card.
                reaverArea.setRows(Math.max(8, reaverArea.getLineCount()));
                if (reaverPanel != null) {
                    reaverPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, reaverPanel.getPreferredSize().height));
                    reaverPanel.revalidate();
                }
            }
        }
        if (reaverPanel != null) {
            reaverPanel.setVisible(ThievingAgent.mode.equals("reavers"));
        }
        // The pause button stays visible, but it is enabled only while a run is active. Its label
        // follows the paused flag.
        if (pauseButton != null) {
            pauseButton.setVisible(true);
            pauseButton.setEnabled(ThievingAgent.running);
            pauseButton.setText(ScriptControl.paused ? "Resume" : "Pause");
        }
    }

    /**
     * Finds the tab by its title, so renaming the "Radar" tab turns this into a silent no-op.
     */
    static void selectRadarTab() {
        if (tabs != null) {
            int index = tabs.indexOfTab("Radar");
            if (index >= 0) {
                tabs.setSelectedIndex(index);
            }
        }
    }

    static Font uiFont(int style, int size) {
        return new Font("Segoe UI", style, size);
    }

    static JPanel createColumn() {
        JPanel column = new JPanel();
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        column.setOpaque(false);
        column.setAlignmentX(Component.LEFT_ALIGNMENT);
        return column;
    }

    /**
     * Builds a rounded card. A non-empty title is uppercased with the root locale, so the result
     * does not depend on the user's locale. There are 9 px below the title and 7 px between
     * components, with none after the last.
     */
    static JPanel createSection(String title, JComponent... components) {
        JPanel section = new CardPanel();
        section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
        section.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (title != null && !title.isEmpty()) {
            JLabel label = new JLabel(title.toUpperCase(Locale.ROOT));
            label.setFont(uiFont(Font.BOLD, 10));
            label.setForeground(mutedColor);
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            section.add(label);
            section.add(Box.createVerticalStrut(9));
        }
        for (int i = 0; i < components.length; i++) {
            // Every child is left-aligned, because a Y-axis BoxLayout offsets children whose X
            // alignments differ.
            components[i].setAlignmentX(Component.LEFT_ALIGNMENT);
            section.add(components[i]);
            if (i + 1 < components.length) {
                section.add(Box.createVerticalStrut(7));
            }
        }
        // The maximum height is fixed to the preferred height at build time, so a BoxLayout column
        // never stretches the card vertically. Content that grows later needs the same reset, as
        // the reaver card gets in refreshAll.
        section.setMaximumSize(new Dimension(Integer.MAX_VALUE, section.getPreferredSize().height));
        return section;
    }

    static void addSpacer(JPanel panel) {
        panel.add(Box.createVerticalStrut(10));
    }

    static JLabel createMutedLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(uiFont(Font.PLAIN, 11));
        label.setForeground(mutedColor);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        return label;
    }

    static JTextArea createWrappedText(String text, int rows) {
        JTextArea area = new SafeTextArea(text, rows);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setFont(uiFont(Font.PLAIN, 12));
        area.setForeground(textColor);
        area.setBorder(null);
        // The caret never follows text changes, and adjustVisibility does nothing. Without both,
        // every setText on a refreshing area could scroll the enclosing tab back to that area.
        DefaultCaret caret = new DefaultCaret() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void adjustVisibility(Rectangle rectangle) {
                // Never scroll the enclosing view to the caret.
            }
        };
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
        area.setCaret(caret);
        return area;
    }

    static JPanel createHeader(boolean equipmentClientSetup) {
        if (!equipmentClientSetup) {
            return new BrandPanel(Server.SPK);
        }
        JPanel header = new JPanel() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics graphics) {
                // Paints on a copy of the graphics, so the antialiasing hint and paints do not
                // leak to later painting.
                Graphics2D g2d = (Graphics2D) graphics.create();
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setPaint(new GradientPaint(0, 0, new Color(23, 49, 34), 0, getHeight(), backgroundColor));
                g2d.fillRect(0, 0, getWidth(), getHeight());
                // A soft glow centered horizontally at y 42 with a 90 px radius fades from alpha
                // 42 to fully transparent.
                g2d.setPaint(new RadialGradientPaint(new Point(getWidth() / 2, 42), 90f,
                        new float[] { 0f, 1f }, new Color[] { new Color(51, 198, 112, 42), new Color(51, 198, 112, 0) }));
                g2d.fillRect(0, 0, getWidth(), getHeight());
                g2d.dispose();
            }
        };
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBorder(new EmptyBorder(equipmentClientSetup ? 6 : 8, 8, equipmentClientSetup ? 10 : 8, 8));
        JLabel icon = new JLabel(new ImageIcon(SplashBranding.createIcon(equipmentClientSetup ? 104 : 48)));
        icon.setAlignmentX(Component.CENTER_ALIGNMENT);
        JLabel name = new JLabel("RSPSMATE");
        name.setFont(uiFont(Font.BOLD, equipmentClientSetup ? 30 : 22));
        name.setForeground(textColor);
        name.setAlignmentX(Component.CENTER_ALIGNMENT);
        JLabel badge = new JLabel(
                (equipmentClientSetup ? "SPAWNPK LAUNCHER" : "SPK CONTROL CENTER") + "  /  0.187.3");
        badge.setFont(uiFont(Font.BOLD, 10));
        badge.setForeground(accentColor);
        badge.setAlignmentX(Component.CENTER_ALIGNMENT);
        header.add(icon);
        header.add(Box.createVerticalStrut(5));
        header.add(name);
        header.add(Box.createVerticalStrut(3));
        header.add(badge);
        header.setPreferredSize(new Dimension(equipmentClientSetup ? 350 : 390, equipmentClientSetup ? 190 : 112));
        return header;
    }

    static JButton createButton(String text) {
        return new ActionButton(text, false, false);
    }

    static JButton createStopButton() {
        return new ActionButton("Stop bot", true, false);
    }

    /**
     * Cells are ordered settings and start on the first row, pause and stop on the second.
     * GridLayout gives all four the same size, whatever each button prefers.
     */
    static JPanel createButtonGrid(JButton settings, JButton start, JButton pause, JButton stop) {
        JPanel grid = new JPanel(new GridLayout(2, 2, 6, 6));
        grid.setOpaque(false);
        grid.setBorder(new EmptyBorder(10, 10, 10, 10));
        grid.add(settings);
        grid.add(start);
        grid.add(pause);
        grid.add(stop);
        // A preferred width of 1 keeps the grid from widening the window; BorderLayout stretches
        // it anyway. The height is 2 rows of 38 plus a 6 px gap plus 10 px insets top and bottom:
        // 76 + 6 + 20 = 102.
        grid.setPreferredSize(new Dimension(1, 102));
        return grid;
    }

    static JPanel wrapTabs(JTabbedPane tabbedPane) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.setBorder(new EmptyBorder(0, 10, 0, 10));
        panel.add(tabbedPane);
        return panel;
    }

    /**
     * The 42 px left inset of a start-style button leaves room for the triangle ActionButton
     * paints between x 18 and 27. The detail text is placed into the HTML as is.
     */
    private static JButton createStartButton(String modeText, String detail, ActionListener listener) {
        JButton button = new ActionButton("<html><b>Start " + modeText + "</b><br><span style='font-size:9px;color:#97aea1'>"
                + detail + "</span></html>", false, true);
        button.setToolTipText(detail);
        button.addActionListener(listener);
        return button;
    }

    static MainPanel buildMainPanel() {
        // These are global UIManager keys, so they affect every option pane in the process.
        UIManager.put("OptionPane.yesButtonText", "Yes");
        UIManager.put("OptionPane.noButtonText", "No");
        UIManager.put("OptionPane.cancelButtonText", "Cancel");
        UIManager.put("OptionPane.okButtonText", "OK");
        MainPanel panel = new MainPanel();
        panel.add(createHeader(false), BorderLayout.NORTH);
        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setOpaque(false);
        content.setBorder(new EmptyBorder(0, 10, 0, 10));
        ThievingAgent.stateLabel = createMutedLabel("Waiting for client...");
        ThievingAgent.stateLabel.setFont(uiFont(Font.BOLD, 11));
        ThievingAgent.infoLabel = createMutedLabel("Position unavailable");
        ThievingAgent.infoLabel.setFont(uiFont(Font.PLAIN, 11));
        ThievingAgent.stateLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 18));
        ThievingAgent.infoLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 18));
        // The progress bar is determinate over 0 to 25. Only ProgressBarUI.paintDeterminate is
        // customised.
        ThievingAgent.progressBar = new JProgressBar(0, 25);
        ThievingAgent.progressBar.setUI(new ProgressBarUI());
        ThievingAgent.progressBar.setStringPainted(true);
        ThievingAgent.progressBar.setString("Ready to start");
        ThievingAgent.progressBar.setFont(uiFont(Font.BOLD, 10));
        ThievingAgent.progressBar.setForeground(accentColor);
        ThievingAgent.progressBar.setBackground(backgroundColor);
        ThievingAgent.progressBar.setPreferredSize(new Dimension(300, 22));
        ThievingAgent.progressBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        ThievingAgent.progressBar.setBorder(null);
        ThievingAgent.statusArea = createWrappedText(ThievingAgent.status, 3);
        ThievingAgent.statusArea.setFont(uiFont(Font.PLAIN, 11));
        ThievingAgent.statusArea.setForeground(mutedColor);
        ThievingAgent.statusArea.setMaximumSize(new Dimension(Integer.MAX_VALUE, 86));
        implingStatusArea = createWrappedText(ImplingTeleports.describeTrip(), 3);
        implingStatusArea.setFont(uiFont(Font.PLAIN, 11));
        implingStatusArea.setForeground(mutedColor);
        implingStatusArea.setVisible(ThievingAgent.mode.equals("implings"));
        runtimeLabel = createMutedLabel("Runtime: " + RunTimer.elapsedText());
        JPanel statusSection = createSection("STATUS", ThievingAgent.stateLabel, ThievingAgent.infoLabel,
                runtimeLabel, ThievingAgent.progressBar, ThievingAgent.statusArea, implingStatusArea);
        liveSessionArea = createWrappedText(statusText(), 3);
        liveSessionArea.setFont(uiFont(Font.PLAIN, 11));
        JPanel liveSection = createSection("Live session", liveSessionArea);
        panel.tabs = new JTabbedPane();
        // The static copy lets selectRadarTab reach the pane. refreshLabels only touches showing
        // areas, so a tab switch requests a full refresh.
        tabs = panel.tabs;
        styleTabs(panel.tabs);
        panel.tabs.addChangeListener(event -> ThievingAgent.requestUiRefresh());
        JPanel tasksPanel = ScriptSelector.buildPanel();
        panel.tabs.addTab("Tasks", wrapInScrollPane(tasksPanel));
        panel.tabs.addTab("PK Assist", wrapInScrollPane(PkAssist.createPanel()));
        JPanel statusPanel = createColumn();
        statusPanel.add(liveSection);
        addSpacer(statusPanel);
        statusPanel.add(DailyActivities.buildPanel());
        addSpacer(statusPanel);
        statusPanel.add(statusSection);
        addSpacer(statusPanel);
        statusPanel.add(BreakScheduler.createStatusPanel());
        addSpacer(statusPanel);
        implingStatsArea = createWrappedText(ImplingTask.detailText(), 6);
        implingPanel = createSection("Impling catches / Guardian kills", implingStatsArea);
        implingPanel.setVisible(ThievingAgent.mode.equals("implings"));
        statusPanel.add(implingPanel);
        addSpacer(statusPanel);
        statusPanel.add(ModeRefresher.createPanel());
        addSpacer(statusPanel);
        statusPanel.add(CoxSessionPanel.createPanel());
        addSpacer(statusPanel);
        statusPanel.add(ZulrahTrip.buildPanel());
        addSpacer(statusPanel);
        reaverArea = createWrappedText(BloodReaverBot.statusText(), 8);
        reaverPanel = createSection("Blood Reavers / Malice / Loot", reaverArea);
        reaverPanel.setVisible(ThievingAgent.mode.equals("reavers"));
        statusPanel.add(reaverPanel);
        panel.tabs.addTab("Status", wrapInScrollPane(statusPanel));
        JPanel captureColumn = createColumn();
        captureColumn.add(ImplingOverlay.createOverlayPanel());
        addSpacer(captureColumn);
        captureColumn.add(ImplingLearning.createPanel());
        addSpacer(captureColumn);
        captureColumn.add(ImplingSightings.createPanel());
        addSpacer(captureColumn);
        captureColumn.add(ImplingRadar.createPanel());
        panel.tabs.addTab("Radar", wrapInScrollPane(captureColumn));
        JPanel accountColumn = createColumn();
        accountColumn.add(createSection("Character saves", AccountManager.createAccountPanel()));
        addSpacer(accountColumn);
        accountColumn.add(createSection("Account",
                createWrappedText("Select a saved account or add one. Auto PIN responds only to a recognized account PIN prompt. Saved account names are trusted by Anti-PK and added as friends after login.",
                        5),
                FriendListSync.createStatusLabel()));
        panel.tabs.addTab("Account", wrapInScrollPane(accountColumn));
        JButton slayerDiagnosticsButton = createButton("Slayer diagnostics");
        slayerDiagnosticsButton.addActionListener(event -> {
            // Diagnostics are refused while a task runs. The report is written on the executor,
            // off the event thread.
            if (ThievingAgent.running) {
                ThievingAgent.setStatus("Stop the task before running Slayer diagnostics.");
                return;
            }
            ThievingAgent.executor.execute(() -> {
                SlayerCompat.writeCompatibilityReport();
                ThievingAgent.setStatus("Slayer diagnostics saved to slayer-compatibility.txt.");
            });
        });
        JPanel settingsColumn = createColumn();
        settingsColumn.add(createSection("Breaks", BreakScheduler.createSettingsPanel()));
        addSpacer(settingsColumn);
        settingsColumn.add(createSection("CoX preparation", CoxKitPanel.buildPanel()));
        addSpacer(settingsColumn);
        settingsColumn.add(createSection("Connection / IP check", PublicIpChecker.createPanel()));
        addSpacer(settingsColumn);
        settingsColumn.add(createSection("Client", ClientPanels.createPanel()));
        addSpacer(settingsColumn);
        settingsColumn.add(createSection("Login identifier test", ClientBootstrap.createPanel()));
        addSpacer(settingsColumn);
        settingsColumn.add(createSection("Shared safety",
                createWrappedText("All scripts check AFK guards between actions. Configure a script to set shared HP and prayer limits. A confirmed server jail blocks bot input until release.",
                        4),
                AfkGuardMonitor.createLabel()));
        addSpacer(settingsColumn);
        settingsColumn.add(createSection("Diagnostics", slayerDiagnosticsButton));
        addSpacer(settingsColumn);
        settingsColumn.add(createSection("Controls",
                createWrappedText(
                        "F8 opens this panel. Stop bot ends the session. Manual input keeps the session active. Pause and Resume are manual. Input faults recover automatically once valid client state is available. Blue cursor: movement. Orange cursor: action.",
                        5)));
        JCheckBox privacy = new JCheckBox("Hide my username in game text", ChatPrivacy.enabled);
        privacy.addActionListener(event -> ChatPrivacy.enabled = privacy.isSelected());
        settingsColumn.add(createSection("Screenshot privacy", privacy,
                createWrappedText(
                        "Masks your own name in the chatbox, including the input line. Login fields, account data and packets are not changed.",
                        3)));
        panel.tabs.addTab("Setup", wrapInScrollPane(settingsColumn));
        content.add(panel.tabs, BorderLayout.CENTER);
        panel.add(content, BorderLayout.CENTER);
        JPanel actions = new JPanel(new BorderLayout());
        actions.setOpaque(false);
        // Starts disabled. refreshAll enables it only while a run is active.
        pauseButton = createButton("Pause");
        pauseButton.addActionListener(event -> ScriptControl.togglePause());
        pauseButton.setEnabled(false);
        ThievingAgent.toggleButton = createStopButton();
        ThievingAgent.toggleButton.addActionListener(event -> ThievingAgent.finishRun("Stopped by you."));
        ThievingAgent.toggleButton.setEnabled(false);
        actions.add(createButtonGrid(ScriptSelector.configureButton, ThievingAgent.startButton, pauseButton,
                ThievingAgent.toggleButton), BorderLayout.CENTER);
        panel.add(actions, BorderLayout.SOUTH);
        // Registered after all tabs are added, so adding tabs cannot trigger a reset before the
        // pane is complete.
        panel.tabs.addChangeListener(event -> resetScrollPosition(panel.tabs));
        panel.addHierarchyListener(event -> {
            if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && panel.isShowing()) {
                resetScrollPosition(panel.tabs);
            }
        });
        // Styling runs last so it reaches every child added above. Components added afterwards are
        // not styled.
        styleComponents(panel);
        return panel;
    }

    /**
     * Content sits in NORTH so it keeps its preferred height instead of stretching to fill the
     * viewport.
     */
    static JScrollPane wrapInScrollPane(JComponent content) {
        JPanel host = new ScrollablePanel();
        host.setLayout(new BorderLayout());
        host.setBackground(backgroundColor);
        host.setBorder(new EmptyBorder(10, 0, 4, 0));
        host.add(content, BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(host, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        scrollPane.setBackground(backgroundColor);
        scrollPane.getViewport().setBackground(backgroundColor);
        // 18 px per wheel or arrow step matches ScrollablePanel's unit increment. Only the 10 px
        // width of the scrollbar's preferred size matters.
        scrollPane.getVerticalScrollBar().setUnitIncrement(18);
        scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(10, 0));
        scrollPane.getVerticalScrollBar().setUI(new ScrollBarUI());
        return scrollPane;
    }

    static void styleTabs(JTabbedPane tabbedPane) {
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        tabbedPane.setUI(new TabbedPaneUI());
        tabbedPane.setFont(uiFont(Font.BOLD, 11));
        tabbedPane.setBackground(backgroundColor);
        tabbedPane.setForeground(mutedColor);
        tabbedPane.setBorder(null);
    }

    /**
     * Runs two event-queue turns later, not one. The inner task then runs after events queued
     * during the tab switch itself, such as pending layout and revalidation, so those cannot
     * scroll the view away again after it is reset to the top.
     */
    private static void resetScrollPosition(JTabbedPane tabbedPane) {
        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
            java.awt.Component selected = tabbedPane.getSelectedComponent();
            if (selected instanceof JScrollPane) {
                ((JScrollPane) selected).getViewport().setViewPosition(new Point(0, 0));
            }
        }));
    }

    /**
     * Restyles known input types and recurses into every container, including the internal
     * children of combo boxes and spinners. Text areas only get a caret colour, so the fonts set
     * by createWrappedText are kept.
     */
    static void styleComponents(java.awt.Component component) {
        if (component instanceof JCheckBox) {
            JCheckBox checkBox = (JCheckBox) component;
            checkBox.setOpaque(false);
            checkBox.setFont(uiFont(Font.PLAIN, 12));
            checkBox.setForeground(textColor);
            checkBox.setFocusPainted(false);
            checkBox.setIcon(new CheckIcon(false));
            checkBox.setSelectedIcon(new CheckIcon(true));
        } else if (component instanceof JComboBox) {
            component.setFont(uiFont(Font.PLAIN, 12));
            component.setForeground(textColor);
            component.setBackground(cardColor);
        } else if (component instanceof JSpinner) {
            component.setFont(uiFont(Font.PLAIN, 12));
            component.setForeground(textColor);
            component.setBackground(cardColor);
            ((JSpinner) component).setBorder(BorderFactory.createLineBorder(borderColor));
        } else if (component instanceof JTextField) {
            component.setFont(uiFont(Font.PLAIN, 12));
            component.setForeground(textColor);
            component.setBackground(cardColor);
            ((JTextField) component).setCaretColor(accentColor);
        } else if (component instanceof JTextArea) {
            ((JTextArea) component).setCaretColor(accentColor);
        }
        if (component instanceof java.awt.Container) {
            java.awt.Component[] children = ((java.awt.Container) component).getComponents();
            for (java.awt.Component child : children) {
                styleComponents(child);
            }
        }
    }

    /**
     * Text area that ignores updates which would not change its text.
     */
    private static final class SafeTextArea extends JTextArea {
        private static final long serialVersionUID = 1L;

        SafeTextArea(String text, int rows) {
            super(text, rows, 0);
        }

        /**
         * Null is stored as the empty string. A request for the text already shown is dropped, so
         * periodic refreshes fire no document events and move no caret. If there is no document
         * yet, the text is always passed on.
         */
        @Override
        public void setText(String text) {
            String requested = text == null ? "" : text;
            if (getDocument() != null && requested.equals(getText())) {
                return;
            }
            super.setText(requested);
        }
    }

    static final class MainPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        JTabbedPane tabs;

        /**
         * A hierarchy listener requests a refresh each time the panel becomes shown, because
         * refreshLabels skips anything hidden.
         */
        MainPanel() {
            super(new BorderLayout());
            setBackground(backgroundColor);
            setPreferredSize(new Dimension(390, 720));
            setMinimumSize(new Dimension(300, 480));
            addHierarchyListener(event -> {
                if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                    ThievingAgent.requestUiRefresh();
                }
            });
        }
    }

    /**
     * Tracking the viewport width disables horizontal scrolling and makes wrapped text wrap at the
     * visible width. Height is not tracked, so tall content scrolls.
     */
    private static final class ScrollablePanel extends JPanel implements Scrollable {
        private static final long serialVersionUID = 1L;

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 18;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A page scroll keeps 24 px of the previous view, with a minimum of 18. For example, a
            // 500 px view moves by 476.
            return Math.max(18, visibleRect.height - 24);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    private static final class CardPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        CardPanel() {
            // Non-opaque, so the parent shows through outside the rounded corners. The outline is
            // drawn at width - 1 and height - 1 so it stays inside the bounds.
            setOpaque(false);
            setBorder(new EmptyBorder(12, 12, 12, 12));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2d = (Graphics2D) graphics.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(cardColor);
            g2d.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
            g2d.setColor(borderColor);
            g2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 14, 14);
            g2d.dispose();
        }
    }

    private static final class ActionButton extends JButton {
        private static final long serialVersionUID = 1L;

        private final boolean stop;

        private final boolean startStyle;

        ActionButton(String text, boolean stopButton, boolean startButton) {
            super(text);
            stop = stopButton;
            startStyle = startButton;
            setFont(uiFont(Font.PLAIN, 13));
            setForeground(textColor);
            // The content area is not filled, so super.paintComponent, called last, only draws the
            // text over the custom background.
            setContentAreaFilled(false);
            setBorder(new EmptyBorder(startButton ? 14 : 10, startButton ? 42 : 12, startButton ? 14 : 10, 12));
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setHorizontalAlignment(startButton ? LEFT : CENTER);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setPreferredSize(new Dimension(300, startButton ? 67 : 38));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, startButton ? 67 : 38));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2d = (Graphics2D) graphics.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color color = stop ? (isEnabled() ? new Color(83, 39, 40) : cardColor) : cardColor;
            if (isEnabled() && getModel().isRollover()) {
                color = stop ? new Color(113, 44, 46) : new Color(32, 53, 41);
            }
            // For enabled non-stop buttons, the membership gradient replaces the flat and rollover
            // colours, so rollover shows no colour change there.
            if (MembershipGate.hasVip() && !stop && isEnabled()) {
                g2d.setPaint(
                        new GradientPaint(0, 0, new Color(29, 65, 48), 0, getHeight(), new Color(19, 40, 31)));
            } else {
                g2d.setColor(color);
            }
            g2d.fillRoundRect(0, 0, getWidth(), getHeight(), 12, 12);
            g2d.setColor(isEnabled() ? (stop ? new Color(186, 79, 80)
                    : (MembershipGate.hasVip() ? new Color(61, 139, 96) : borderColor)) : new Color(31, 44, 36));
            g2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 12, 12);
            if (startStyle) {
                g2d.setColor(isEnabled() ? accentColor : mutedColor);
                // The play triangle is 12 px tall, centered vertically, between x 18 and 27.
                g2d.fill(new Polygon(new int[] { 18, 18, 27 },
                        new int[] { getHeight() / 2 - 6, getHeight() / 2 + 6, getHeight() / 2 }, 3));
            }
            // The focus ring is inset 2 px inside the outline.
            if (hasFocus()) {
                g2d.setColor(accentColor);
                g2d.drawRoundRect(2, 2, getWidth() - 5, getHeight() - 5, 10, 10);
            }
            g2d.dispose();
            super.paintComponent(graphics);
        }
    }

    private static final class CheckIcon implements Icon {
        private final boolean selected;

        CheckIcon(boolean selectedIcon) {
            selected = selectedIcon;
        }

        @Override
        public int getIconWidth() {
            return 17;
        }

        @Override
        public int getIconHeight() {
            return 17;
        }

        @Override
        public void paintIcon(java.awt.Component component, Graphics graphics, int x, int y) {
            Graphics2D g2d = (Graphics2D) graphics.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(selected ? accentColor : borderColor);
            // The 14 px box sits 1 px inside the 17 px icon, and the tick is drawn in the
            // background colour over the filled box.
            g2d.fillRoundRect(x + 1, y + 1, 14, 14, 4, 4);
            if (selected) {
                g2d.setColor(backgroundColor);
                g2d.setStroke(new BasicStroke(2));
                g2d.drawLine(x + 4, y + 8, x + 7, y + 11);
                g2d.drawLine(x + 7, y + 11, x + 12, y + 5);
            }
            g2d.dispose();
        }
    }

    static final class ProgressBarUI extends BasicProgressBarUI {
        @Override
        protected void paintDeterminate(Graphics graphics, JComponent component) {
            Graphics2D g2d = (Graphics2D) graphics.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int width = component.getWidth();
            int height = component.getHeight();
            g2d.setColor(progressBar.getBackground());
            g2d.fillRoundRect(0, 0, width, height, 8, 8);
            // For example, a width of 300 at value 10 of 25 is 0.4 complete, giving 120 filled
            // pixels.
            int filled = (int) (width * progressBar.getPercentComplete());
            if (filled > 0) {
                g2d.setColor(progressBar.getForeground());
                g2d.fillRoundRect(0, 0, filled, height, 8, 8);
            }
            if (progressBar.isStringPainted()) {
                g2d.setFont(progressBar.getFont());
                String text = progressBar.getString();
                FontMetrics metrics = g2d.getFontMetrics();
                int textX = (width - metrics.stringWidth(text)) / 2;
                int textY = (height + metrics.getAscent() - metrics.getDescent()) / 2;
                g2d.setColor(textColor);
                g2d.drawString(text, textX, textY);
                // The text is drawn once in the text colour, then again clipped to the filled part
                // in the background colour, so it keeps contrast over both regions.
                if (filled > 0) {
                    g2d.setClip(new RoundRectangle2D.Float(0, 0, filled, height, 8, 8));
                    g2d.setColor(backgroundColor);
                    g2d.drawString(text, textX, textY);
                }
            }
            g2d.dispose();
        }
    }

    private static final class ScrollBarUI extends BasicScrollBarUI {
        @Override
        protected void configureScrollBarColors() {
            thumbColor = borderColor;
            trackColor = backgroundColor;
        }

        @Override
        protected JButton createDecreaseButton(int orientation) {
            return createHiddenButton();
        }

        @Override
        protected JButton createIncreaseButton(int orientation) {
            return createHiddenButton();
        }

        /**
         * Zero-size arrow buttons hide the arrows while still satisfying BasicScrollBarUI.
         */
        private JButton createHiddenButton() {
            JButton button = new JButton();
            button.setPreferredSize(new Dimension(0, 0));
            button.setMinimumSize(new Dimension(0, 0));
            button.setMaximumSize(new Dimension(0, 0));
            return button;
        }

        @Override
        protected void paintThumb(Graphics graphics, JComponent component, Rectangle thumbBounds) {
            Graphics2D g2d = (Graphics2D) graphics.create();
            g2d.setColor(isThumbRollover() ? mutedColor : borderColor);
            // The thumb keeps at least 3 px of width after its 1 px inset on each side.
            g2d.fillRoundRect(thumbBounds.x + 1, thumbBounds.y + 1, Math.max(3, thumbBounds.width - 2),
                    thumbBounds.height - 2, 5, 5);
            g2d.dispose();
        }
    }

    private static final class TabbedPaneUI extends BasicTabbedPaneUI {
        @Override
        protected void installDefaults() {
            super.installDefaults();
            // Runs after super.installDefaults so these insets replace the look-and-feel values.
            tabInsets = new java.awt.Insets(8, 8, 8, 8);
            contentBorderInsets = new java.awt.Insets(0, 0, 0, 0);
            tabAreaInsets = new java.awt.Insets(0, 0, 0, 0);
            selectedTabPadInsets = new java.awt.Insets(0, 0, 0, 0);
        }

        @Override
        protected void paintTabBackground(Graphics graphics, int tabPlacement, int tabIndex, int x, int y, int w, int h,
                boolean isSelected) {
            graphics.setColor(isSelected ? cardColor : backgroundColor);
            graphics.fillRoundRect(x, y, w, h, 9, 9);
            if (isSelected) {
                graphics.setColor(accentColor);
                // The selected tab gets a 2 px accent underline, inset 8 px on each side, 3 px
                // above the bottom edge.
                graphics.fillRoundRect(x + 8, y + h - 3, w - 16, 2, 2, 2);
            }
        }

        /**
         * Tab borders, the content border and the focus indicator are left empty, so only the
         * custom backgrounds and underline are drawn.
         */
        @Override
        protected void paintTabBorder(Graphics graphics, int tabPlacement, int tabIndex, int x, int y, int w, int h,
                boolean isSelected) {
        }

        @Override
        protected void paintContentBorder(Graphics graphics, int tabPlacement, int selectedIndex) {
        }

        @Override
        protected void paintFocusIndicator(Graphics graphics, int tabPlacement, java.awt.Rectangle[] rects, int tabIndex,
                java.awt.Rectangle iconRect, java.awt.Rectangle textRect, boolean isSelected) {
        }

        /**
         * Drawn with plain drawString: mnemonics and the disabled look are not rendered.
         */
        @Override
        protected void paintText(Graphics graphics, int tabPlacement, Font font, FontMetrics metrics, int tabIndex,
                String title, java.awt.Rectangle textRect, boolean isSelected) {
            graphics.setFont(font);
            graphics.setColor(isSelected ? textColor : mutedColor);
            graphics.drawString(title, textRect.x, textRect.y + metrics.getAscent());
        }
    }
}
