// Stand-in for the RoatPkz client's RuneLite plugin panel base (the real client can't be had here):
// a sidebar panel whose content panel eCOVMxnI() the plugin fills.
package net.runelite.client.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class dhdbu extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JPanel content = new JPanel();

	public dhdbu() {
		super(new BorderLayout());
		add(content, BorderLayout.CENTER);
	}

	/** The content panel plugins add their components to. */
	public JPanel eCOVMxnI() {
		return content;
	}
}
