// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/** The sidebar toolbar: one toggle button per navigation button, kept in componentMap. */
public class ClientPluginToolbar extends JToolBar {
	private static final long serialVersionUID = 1L;

	private final Map<NavigationButton, AbstractButton> componentMap = new LinkedHashMap<>();

	public ClientPluginToolbar() {
		super(JToolBar.VERTICAL);
		setFloatable(false);
	}

	public AbstractButton addComponent(final NavigationButton button, final Runnable onClick) {
		final JToggleButton component = new JToggleButton(button.getIcon() == null ? null : new ImageIcon(button.getIcon()));
		component.setToolTipText(button.getTooltip());
		component.addActionListener(event -> onClick.run());
		componentMap.put(button, component);
		update();
		return component;
	}

	/** Rebuilds the toolbar from componentMap, highest priority first. */
	private void update() {
		removeAll();
		// Highest priority comes first here, the reverse of RuneLite, which puts lower priorities
		// nearer the top and breaks ties by tooltip.
		componentMap.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getKey().getPriority(), a.getKey().getPriority()))
				.forEach(entry -> add(entry.getValue()));
		revalidate();
		repaint();
	}
}
