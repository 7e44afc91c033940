package solritec.core;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

final class CoxSessionPanel {
    private static JPanel sessionPanel;
    private static JTextArea summaryArea;

    /**
     * The summary area starts at four rows. refresh then hides the section unless the mode is
     * "cox".
     */
    static JPanel createPanel() {
        summaryArea = ControlPanel.createWrappedText(CoxRoutine.describeRewards(), 4);
        sessionPanel = ControlPanel.createSection("CoX session", summaryArea, ControlPanel.createMutedLabel("Confirmed rewards stay in your coffer."));
        refresh();
        return sessionPanel;
    }

    static void refresh() {
        // Calls made before createPanel do nothing.
        if (sessionPanel == null) {return;}
        // Swing components are touched only on the event dispatch thread. Calls from other threads
        // are re-posted there.
        if (!SwingUtilities.isEventDispatchThread()) {SwingUtilities.invokeLater(CoxSessionPanel::refresh); return;}
        boolean relevant = ThievingAgent.mode.equals("cox");
        String status = CoxRoutine.describeRewards();
        // Returning early when visibility and text already match avoids a relayout on every call.
        if (sessionPanel.isVisible() == relevant && summaryArea.getText().equals(status)) {return;}
        sessionPanel.setVisible(relevant);
        summaryArea.setText(status);
        summaryArea.setRows(Math.max(4, summaryArea.getLineCount()));
        // Capping the maximum height at the preferred height keeps a size-honouring layout from
        // stretching the section vertically.
        sessionPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, sessionPanel.getPreferredSize().height));
        sessionPanel.revalidate();
    }

    private CoxSessionPanel() {}
}
