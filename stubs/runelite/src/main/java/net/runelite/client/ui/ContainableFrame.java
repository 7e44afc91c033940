// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.ui;

import javax.swing.JFrame;

/**
 * A titled JFrame with none of RuneLite's keep-in-screen or expand-on-resize handling.
 */
public class ContainableFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public ContainableFrame(final String title) {
		super(title);
	}
}
