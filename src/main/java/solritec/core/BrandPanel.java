package solritec.core;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/** Header with logo, session summary and a username privacy toggle. */
final class BrandPanel extends JPanel {
    private static final long serialVersion = 1L;
    private final Timer refreshTimer;

    BrandPanel(Server server) {
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(new EmptyBorder(4, 8, 8, 8));
        JLabel logo = new JLabel(new ImageIcon(SplashBranding.createIcon(144)));
        logo.setAlignmentX(0.5f);
        logo.setHorizontalAlignment(0);
        logo.getAccessibleContext().setAccessibleName("RSPSMate");
        JLabel summary = ControlPanel.createMutedLabel(MembershipGate.getInstanceSummary());
        summary.setAlignmentX(0.5f);
        summary.setFont(ControlPanel.uiFont(0, 10));
        JCheckBox hideUsername = new JCheckBox("Hide my username", ChatPrivacy.enabled);
        hideUsername.setFont(ControlPanel.uiFont(0, 10));
        hideUsername.setOpaque(false);
        hideUsername.setForeground(ControlPanel.textColor);
        hideUsername.setAlignmentX(0.5f);
        hideUsername.addActionListener(e1 -> ChatPrivacy.enabled = hideUsername.isSelected());
        add(logo);
        add(Box.createVerticalStrut(2));
        add(summary);
        add(Box.createVerticalStrut(2));
        add(hideUsername);
        setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
        refreshTimer = new Timer(1000, e -> summary.setText(MembershipGate.getInstanceSummary()));
    }

    @Override
    public void addNotify() {
        super.addNotify();
        refreshTimer.start();
    }

    @Override
    public void removeNotify() {
        refreshTimer.stop();
        super.removeNotify();
    }
}
