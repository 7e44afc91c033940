package solritec.battlescape;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import net.runelite.client.ui.PluginPanel;

public final class NativePanel extends PluginPanel {
	private static final int SIDEBAR_WIDTH = 360;
	private static final int SIDEBAR_HEIGHT = 503;

	private static final long serialVersionUID = 1L;

	public NativePanel(final JPanel panel) {
		super(false);
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder());

		add(panel, BorderLayout.CENTER);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(SIDEBAR_WIDTH, SIDEBAR_HEIGHT);
	}
}
