package solritec.core;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Holds a sidebar NavigationButton built by reflection; the added and selected flags make adding
 * and opening happen at most once each.
 */
final class RagnarSidebarEntry {
    final Object navButton;
    final JPanel panel;
    private final Object host, sidebarController, pluginPanel;
    private final Class<?> navButtonClass;
    private boolean added, selected;

    RagnarSidebarEntry(ClassLoader loader, Object host, Object sidebar, JPanel panel) throws Exception {
        this.host = host; sidebarController = sidebar; this.panel = panel;
        pluginPanel = BattleScapeAgent.createNativePanel(loader, panel);
        navButtonClass = Class.forName("net.runelite.client.ui.NavigationButton", false, loader);
        Object builder = navButtonClass.getMethod("builder").invoke(null);
        Class<?> builderClass = builder.getClass();
        builderClass.getMethod("tooltip", String.class).invoke(builder, "RSPSMate - Ragnar");
        builderClass.getMethod("icon", BufferedImage.class).invoke(builder, SplashBranding.createIcon(28));
        // Passed as priority 99 when the button is built.
        builderClass.getMethod("priority", int.class).invoke(builder, 99);
        builderClass.getMethod("panel", Class.forName("net.runelite.client.ui.PluginPanel", false, loader))
            .invoke(builder, pluginPanel);
        navButton = builderClass.getMethod("build").invoke(builder);
    }

    void addToSidebar() throws Exception {
        // Until the host's sidebar field is a JTabbedPane this silently does nothing, and the
        // bootstrap loop calls it again.
        if (added || !(readField(host, "sidebar") instanceof JTabbedPane)) return;
        sidebarController.getClass().getMethod("addNavigation", navButtonClass).invoke(sidebarController, navButton);
        added = true;
    }

    boolean isInSidebar() throws Exception {
        Object sidebar = readField(host, "sidebar"), entries = readField(host, "sidebarEntries");
        // Registered means the button is listed in the host's entries, the wrapped panel is a tab,
        // and our panel sits inside it.
        if (!(sidebar instanceof JTabbedPane) || !(entries instanceof Collection) || !((Collection<?>) entries).contains(navButton)) return false;
        Component wrapped = (Component) pluginPanel.getClass().getMethod("getWrappedPanel").invoke(pluginPanel);
        return ((JTabbedPane) sidebar).indexOfComponent(wrapped) >= 0 && SwingUtilities.isDescendingFrom(panel, wrapped);
    }

    boolean visible() {
        Rectangle visible = panel.getVisibleRect();
        return panel.isShowing() && visible.width > 0 && visible.height > 0;
    }

    void openInSidebar() throws Exception {
        // Opens only after registration is confirmed, so an early call leaves selected false and
        // can be retried.
        if (selected || !isInSidebar()) return;
        sidebarController.getClass().getMethod("openPanel", navButtonClass).invoke(sidebarController, navButton);
        selected = true;
    }

    private static Object readField(Object owner, String name) throws Exception {
        // Only fields declared on the runtime class itself are found; an inherited field throws
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(owner);
    }
}
