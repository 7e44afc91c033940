/*
 * Builds the Barrows section of the control panel and keeps it up to date. createPanel assembles
 * two text areas and a loot table into one section, and refresh redraws them from BarrowsAgent's
 * loot and kill trackers. All state sits in static fields shared by both methods, so refresh does
 * nothing until createPanel has run. The cached revisions and second let repeated refresh calls
 * return early. Swing work only happens on the event thread, and calls from other threads are
 * redirected there.
 */
package solritec.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

/**
 * Holds a single panel in static fields. Calling createPanel again replaces the previous one.
 */
final class ModeRefresher {
    private ModeRefresher() {}

    /**
     * Stays null until createPanel runs, and refresh treats null as a signal to do nothing.
     */
    private static JPanel panel;
    private static JTable lootTable;
    private static JPanel tablePanel;
    private static JTextArea statusArea;
    private static JTextArea infoArea;
    private static DefaultTableModel tableModel;
    /**
     * Holds the last seen loot revision, not a round count.
     */
    private static long lastRounds = -1L;
    private static long lastTrackerRevision = -1L;
    /**
     * Wall-clock second of the last redraw. It lets elapsed-time text change once per second even
     * when no loot or kills arrive.
     */
    private static long lastSecond = -1L;

    static JPanel createPanel() {
        // This starting text is replaced at once by the refresh call at the end of createPanel.
        statusArea = ControlPanel.createWrappedText("Rounds: 0  /  Full banks: 0\nNo chest loot yet.\nTime: 00:00:00  /  0.0 rounds/h", 3);
        infoArea = ControlPanel.createWrappedText(BarrowsAgent.progress(), 4);

        // Cells are read-only; the table is display only.
        tableModel = new DefaultTableModel(new String[] {"Item", "Received"}, 0) {
            private static final long serialVersionUID = 1L;
            @Override public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        lootTable = new JTable(tableModel);
        lootTable.setFont(ControlPanel.uiFont(Font.PLAIN, 11));
        // Row height 23 is repeated in the size formula in refresh; changing one without the other
        // mis-sizes the panel.
        lootTable.setRowHeight(23);
        lootTable.setBackground(ControlPanel.cardColor);
        lootTable.setForeground(ControlPanel.textColor);
        lootTable.setGridColor(ControlPanel.borderColor);
        lootTable.setShowVerticalLines(false);
        // The table is not stretched to fill spare space. Its height comes from the preferred size
        // that refresh sets on tablePanel.
        lootTable.setFillsViewportHeight(false);
        lootTable.setSelectionBackground(new Color(35, 78, 52));
        lootTable.setSelectionForeground(ControlPanel.textColor);

        JTableHeader header = lootTable.getTableHeader();
        header.setReorderingAllowed(false);
        header.setBackground(ControlPanel.cardColor);
        header.setForeground(ControlPanel.mutedColor);
        header.setFont(ControlPanel.uiFont(Font.BOLD, 11));
        DefaultTableCellRenderer headerRenderer = new DefaultTableCellRenderer();
        headerRenderer.setBackground(ControlPanel.cardColor);
        headerRenderer.setForeground(ControlPanel.mutedColor);
        headerRenderer.setFont(ControlPanel.uiFont(Font.BOLD, 11));
        headerRenderer.setBorder(BorderFactory.createEmptyBorder(3, 2, 3, 2));
        header.setDefaultRenderer(headerRenderer);

        DefaultTableCellRenderer itemRenderer = new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;
            @Override public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean selected, boolean focused, int row, int column) {
                Component component = super.getTableCellRendererComponent(table, value, selected, focused, row, column);
                // The tooltip shows the full item name when the column truncates it.
                setToolTipText(String.valueOf(value));
                return component;
            }
        };
        lootTable.getColumnModel().getColumn(0).setCellRenderer(itemRenderer);
        lootTable.getColumnModel().getColumn(0).setPreferredWidth(190);
        DefaultTableCellRenderer quantityRenderer = new DefaultTableCellRenderer();
        quantityRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        lootTable.getColumnModel().getColumn(1).setCellRenderer(quantityRenderer);
        lootTable.getColumnModel().getColumn(1).setPreferredWidth(85);
        lootTable.getColumnModel().getColumn(1).setMaxWidth(110);

        tablePanel = new JPanel(new BorderLayout());
        tablePanel.setOpaque(false);
        // The header is added by hand because the table sits directly in a panel, not in a scroll
        // pane.
        tablePanel.add(header, BorderLayout.NORTH);
        tablePanel.add(lootTable, BorderLayout.CENTER);
        // The returned section is the panel that refresh shows, hides and resizes.
        panel = ControlPanel.createSection("Barrows session", statusArea, infoArea, tablePanel,
            ControlPanel.createMutedLabel("History: barrows-loot.csv"));
        // Clearing the cached revisions forces the first refresh to redraw everything.
        lastTrackerRevision = -1L;
        lastRounds = -1L;
        // Runs on whichever thread called createPanel. Off the event thread, the drawing is queued
        // instead of done here.
        refresh();
        return panel;
    }

    /**
     * Callable from any thread. Off the event thread it re-queues itself there before touching
     * Swing.
     */
    static void refresh() {
        if (panel == null) return;
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(ModeRefresher::refresh);
            return;
        }
        // Visibility follows ThievingAgent.mode on every call and is set before the early exit, so
        // switching modes shows or hides the section even when no numbers changed.
        boolean visible = ThievingAgent.mode.equals("barrows");
        if (panel.isVisible() != visible) {
            panel.setVisible(visible);
            panel.revalidate();
        }
        BarrowsLootTracker.LootSnapshot loot = BarrowsAgent.lootTracker.snapshot();
        long trackerRevision = BarrowsAgent.killTracker.getRevision();
        // Integer division drops the milliseconds, e.g. 12,345,678 ms becomes second 12345, so all
        // calls within one second compare equal.
        long currentSecond = ThievingAgent.nowMillis() / 1000L;
        // Skips work unless the loot revision, the tracker revision or the wall-clock second
        // changed. Time-dependent text therefore updates at most once a second.
        if (lastRounds == loot.revision && lastTrackerRevision == trackerRevision && lastSecond == currentSecond) return;
        // Computed before lastRounds is overwritten; afterwards the comparison would always be
        // false.
        boolean lootChanged = lastRounds != loot.revision;
        lastRounds = loot.revision;
        lastTrackerRevision = trackerRevision;
        lastSecond = currentSecond;
        // Both text areas are rewritten on every pass that gets past the check, including passes
        // caused only by a new second.
        infoArea.setText(BarrowsAgent.progress());
        statusArea.setText("Rounds: " + loot.rounds + "  /  Full banks: " + loot.fullBanks
            + "\nLoot: " + loot.items.size() + " types / "
            + String.format(Locale.ROOT, "%,d", loot.totalItems) + " items\n" + BarrowsAgent.killSummary());
        // Rows are rebuilt only when loot changed, not on every tick.
        if (lootChanged) {
            tableModel.setRowCount(0);
            // Rows follow the order of loot.items. Quantities get grouping commas under
            // Locale.ROOT, e.g. 12345 becomes 12,345.
            for (BarrowsLootTracker.LootEntry item : loot.items) {
                tableModel.addRow(new Object[] {item.name,
                    String.format(Locale.ROOT, "%,d", item.quantity)});
            }
        }
        // 24 for the header plus 23 per row, matching the row height. Five items gives 139.
        tablePanel.setPreferredSize(new Dimension(280, 24 + 23 * loot.items.size()));
        // Invalidating first makes the getPreferredSize call below reflect the new table height.
        tablePanel.invalidate();
        panel.invalidate();
        // Caps the height at the preferred size so the section does not stretch vertically.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
        panel.revalidate();
        panel.repaint();
    }
}
