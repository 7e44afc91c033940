// Stand-in for the RoatPkz client window (the real client can't be had here): the RuneLite frame
// holding the game client component and a sidebar that shows the navigation buttons' panels. Its
// main reads a scenario file, sets up the client's Guice injector, opens the window and starts the
// game thread.
package net.runelite.client.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.roatpkz.client.game.Client;

public class rfor extends JFrame {
	private static final long serialVersionUID = 1L;
	public static volatile rfor instance;
	/** The client's overlay manager (also in its injector). */
	public static volatile net.runelite.client.ui.overlay.tfher overlays;
	/** The game client component, once loaded. */
	public static volatile Client client;

	final JPanel sidebar = new JPanel(new CardLayout());
	final JToolBar toolbar = new JToolBar(JToolBar.VERTICAL);

	public rfor(String title) {
		super(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		sidebar.setVisible(false);
		toolbar.setFloatable(false);
		JPanel side = new JPanel(new BorderLayout());
		side.add(sidebar, BorderLayout.CENTER);
		side.add(toolbar, BorderLayout.EAST);
		getContentPane().add(side, BorderLayout.EAST);
	}

	/** Shows a navigation button in the toolbar; selecting it opens its panel in the sidebar. */
	void show(final xrpppes button) {
		final String key = "nav" + toolbar.getComponentCount();
		sidebar.add(button.panel, key);
		final Runnable select = () -> {
			((CardLayout) sidebar.getLayout()).show(sidebar, key);
			// The window grows by the sidebar's width, so the game canvas keeps its size.
			sidebar.setVisible(true);
			pack();
		};
		button.onSelect = select;
		final JButton tab = new JButton(button.tooltip);
		tab.setToolTipText(button.tooltip);
		tab.addActionListener(event -> select.run());
		toolbar.add(tab);
		validate();
	}

	public static void main(String[] args) throws Exception {
		final Properties scenario = new Properties();
		if (args.length > 0) {
			try (InputStream in = new FileInputStream(args[0])) {
				scenario.load(in);
			}
		}
		final iwvqaag toolbar = new iwvqaag();
		final net.runelite.client.ui.overlay.tfher overlayManager = new net.runelite.client.ui.overlay.tfher();
		overlays = overlayManager;
		final Injector injector = Guice.createInjector(binder -> {
			binder.bind(iwvqaag.class).toInstance(toolbar);
			binder.bind(net.runelite.client.ui.overlay.tfher.class).toInstance(overlayManager);
		});
		net.runelite.client.iwvqaag.injector = injector;
		SwingUtilities.invokeAndWait(() -> {
			rfor frame = new rfor(scenario.getProperty("title", "RoatPkz"));
			toolbar.display = button -> {
				if (SwingUtilities.isEventDispatchThread()) frame.show(button);
				else SwingUtilities.invokeLater(() -> frame.show(button));
			};
			frame.pack();
			frame.setVisible(true);
			instance = frame;
		});
		// The game client loads after its window, as the real one does.
		Client.launch(scenario, instance);
		System.out.println("CLIENT started");
	}
}
