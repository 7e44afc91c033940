// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.ui;

import javax.swing.JPanel;

public class PluginPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public PluginPanel() {
		this(true);
	}

	/**
	 * wrap is ignored, whereas RuneLite wraps the panel in a scroll pane when it is true.
	 */
	public PluginPanel(final boolean wrap) {
	}

	/** The component the host shows for this panel; the stand-in never wraps, so it is the panel. */
	public JPanel getWrappedPanel() {
		return this;
	}
}
