// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.NavigationButtonAdded;

/**
 * The client window: the game frame, the sidebar panel area (navContainer) and its toolbar,
 * placed on the frame's east side. eventBus is the host's event bus, whose subscribers the
 * agent inspects; onNavigationButtonAdded adds a button and its panel, and selecting the button
 * shows the panel.
 */
public class ClientUI {
	private final JFrame frame;
	private final Object eventBus;
	private final JPanel navContainer = new JPanel(new CardLayout());
	private final ClientPluginToolbar pluginToolbar = new ClientPluginToolbar();
	/** Ragnar's client keeps its sidebar as tabs: the tabbed pane (null in the other clients) and the buttons in it. */
	private JTabbedPane sidebar;
	private final Collection<NavigationButton> sidebarEntries = new ArrayList<>();

	public ClientUI(final JFrame frame, final Object eventBus) {
		this.frame = frame;
		this.eventBus = eventBus;
		navContainer.setVisible(false);
		final JPanel sidebar = new JPanel(new BorderLayout());
		sidebar.add(navContainer, BorderLayout.CENTER);
		sidebar.add(pluginToolbar, BorderLayout.EAST);
		frame.getContentPane().add(sidebar, BorderLayout.EAST);
		if (eventBus instanceof EventBus) {
			((EventBus) eventBus).register(NavigationButtonAdded.class, this, this::onNavigationButtonAdded);
		}
	}

	/** A client UI whose sidebar is a tabbed pane (Ragnar's client): each added button's panel becomes a tab. */
	public ClientUI(final JFrame frame, final Object eventBus, final JTabbedPane sidebar) {
		this(frame, eventBus);
		this.sidebar = sidebar;
		navContainer.add(sidebar, "tabs");
		navContainer.setVisible(true);
	}

	public void onNavigationButtonAdded(final NavigationButtonAdded event) {
		final NavigationButton button = event.getButton();
		if (sidebar != null) {
			addTab(button);
			return;
		}
		final PluginPanel panel = button.getPanel();
		final String card = Integer.toHexString(System.identityHashCode(button));
		if (panel != null) {
			navContainer.add(panel, card);
		}
		// This always shows the panel, whereas in RuneLite a click on the button whose panel is
		// open closes it, and a button with no panel runs its onClick.
		final Runnable select = () -> {
			if (panel != null) {
				((CardLayout) navContainer.getLayout()).show(navContainer, card);
				navContainer.setVisible(true);
				navContainer.revalidate();
				frame.validate();
			}
		};
		button.setOnSelect(select);
		pluginToolbar.addComponent(button, select);
		frame.validate();
	}

	/** Tabbed sidebar: the button's wrapped panel becomes a tab, and selecting the button selects it. */
	private void addTab(final NavigationButton button) {
		final JPanel wrapped = button.getPanel() == null ? null : button.getPanel().getWrappedPanel();
		if (wrapped != null) {
			sidebar.addTab(button.getTooltip(), wrapped);
		}
		sidebarEntries.add(button);
		button.setOnSelect(() -> {
			if (wrapped != null) {
				sidebar.setSelectedComponent(wrapped);
			}
			frame.validate();
		});
		frame.validate();
	}
}
