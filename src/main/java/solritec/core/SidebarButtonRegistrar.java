/*
 * Adds a navigation button that wraps the given panel to a host client's sidebar. All of the work
 * goes through reflection, on classes loaded from the supplied class loader and on the host
 * plugin's private fields. registerNavigation is meant to be called repeatedly. The first call
 * asks the host to add the button; later calls check the toolbar and, while the button is still
 * missing, hand the button-added event to the plugin directly, up to eight times before failing.
 * Once the button is present, fireSelectWhenHidden runs its select action once to bring the panel
 * into view.
 */
package solritec.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

final class SidebarButtonRegistrar {
	final Object navButton;
	final JPanel panel;
	private final Object plugin;
	private final Object host;
	private final Class<?> navButtonClass;
	private final Class<?> navButtonAddedClass;
	private boolean registered;
	private boolean selected;
	private int retryCount;

	SidebarButtonRegistrar (
		final ClassLoader loader,
		final Object plugin,
		final Object host,
		final JPanel panel
	) throws Exception {
		this.plugin = plugin;
		this.host = host;
		this.panel = panel;
		// Loading with initialize set to false resolves the host's classes without running their
		// static initializers.
		navButtonClass = Class.forName("net.runelite.client.ui.NavigationButton", false, loader);
		navButtonAddedClass = Class.forName("net.runelite.client.events.NavigationButtonAdded", false, loader);
		navButton = BattleScapeAgent.createNavigationButton(loader, BattleScapeAgent.createNativePanel(loader, panel));
	}

	void registerNavigation() throws Exception {
		// Nothing is attempted until the plugin is subscribed, since otherwise no one would handle
		// the button-added event.
		if(!isPluginSubscribed()) return;
		if(!registered) {
			host.getClass().getMethod("addNavigation", navButtonClass).invoke(host, navButton);
			registered = true;
			return;
		}

		// Forces a toolbar rebuild when its component map already holds the button but the button
		// is not yet attached to the toolbar.
		refreshToolbar();
		if(isButtonInToolbar()) return;
		// retryCount counts only direct event deliveries, so the call that still finds no button
		// after eight deliveries throws.
		if(retryCount >= 8)
			throw new IllegalStateException(
				"BattleScape has not acknowledged its RSPSMate sidebar after eight registration attempts.");
		if(
			!(getFieldValue(plugin, "navContainer") instanceof JPanel) ||
			!(getFieldValue(plugin, "pluginToolbar") instanceof JToolBar)
		) return;

		// Deliver the NavigationButtonAdded event directly when the toolbar has not picked the button up.
		final Object event = navButtonAddedClass.getConstructor(navButtonClass).newInstance(navButton);
		plugin.getClass().getMethod("onNavigationButtonAdded", navButtonAddedClass).invoke(plugin, event);
		retryCount++;
	}

	boolean isButtonInToolbar() throws Exception {
		if(!isPluginSubscribed()) return false;
		final Object container = getFieldValue(plugin, "navContainer");
		final Object toolbar = getFieldValue(plugin, "pluginToolbar");
		if(!(container instanceof JPanel) || !(toolbar instanceof JToolBar)) return false;
		// The toolbar's component map links the navigation button object to its Swing button.
		final Object map = getFieldValue(toolbar, "componentMap");
		final Object button = map instanceof Map<?,?> ? ((Map<?,?>)map).get(navButton) : null;
		// All four must hold: the Swing button is inside the toolbar, the panel is inside the
		// navigation container, and a select action is set.
		return button instanceof AbstractButton
			&& SwingUtilities.isDescendingFrom((Component)button, (Container)toolbar)
			&& SwingUtilities.isDescendingFrom(panel, (Container)container)
			&& navButtonClass.getMethod("getOnSelect").invoke(navButton) instanceof Runnable;
	}

	// Checks whether the target is registered on its event bus for NavigationButtonAdded events.
	private boolean isPluginSubscribed() throws Exception {
		// Reads the event bus's subscriber multimap and looks for an entry under the button-added
		// event class whose object is this plugin.
		final Object eventBus = getFieldValue(plugin, "eventBus");
		final Object subscribers = getFieldValue(eventBus, "subscribers");
		// Loaded through the plugin's own class loader, so the interface matches the one the event
		// bus uses.
		final Class<?> multimap = Class.forName(
			"com.google.common.collect.Multimap",
			false,
			plugin.getClass().getClassLoader());
		final Object methods = multimap.getMethod("get", Object.class).invoke(subscribers, navButtonAddedClass);
		if(!(methods instanceof Iterable<?>)) return false;
		for(final Object method : (Iterable<?>)methods)
			if(getFieldValue(method, "object") == plugin) return true;
		return false;
	}

	private void refreshToolbar() throws Exception {
		final Object toolbar = getFieldValue(plugin, "pluginToolbar");
		if(!(toolbar instanceof JToolBar)) return;
		final Object map = getFieldValue(toolbar, "componentMap");
		final Object button = map instanceof Map<?,?> ? ((Map<?,?>)map).get(navButton) : null;
		if(!(button instanceof AbstractButton) || SwingUtilities.isDescendingFrom(
			(Component)button, (Container)toolbar)) return;
		// update is private, so it is looked up as a declared method and made accessible before it
		// is called.
		final Method update = toolbar.getClass().getDeclaredMethod("update");
		update.setAccessible(true);
		update.invoke(toolbar);
		((JToolBar)toolbar).revalidate();
	}

	boolean visible() {
		final Rectangle area = panel.getVisibleRect();
		// A panel that is on screen but has a zero-size visible area still counts as hidden.
		return panel.isShowing() && area.width > 0 && area.height > 0;
	}

	void fireSelectWhenHidden() throws Exception {
		// Runs at most once per registrar. A panel that is already visible is marked selected
		// without firing.
		if(selected || !isButtonInToolbar()) return;
		if(visible()) {
			selected = true;
			return;
		}
		((Runnable)navButtonClass.getMethod("getOnSelect").invoke(navButton)).run();
		selected = true;
	}

	// Reads a field declared on the target's class or any of its superclasses.
	private static Object getFieldValue(Object target, final String name) throws Exception {
		// Walks up the class chain because getDeclaredField sees only the exact class. Throws
		// NoSuchFieldException when no class in the chain declares the name.
		for(Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			try {
				final Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch(final NoSuchFieldException ignored) {}
		}
		throw new NoSuchFieldException(name);
	}
}
