// Stand-in for the RXPS client's sidebar event bus: onNavigationButtonAdded puts a toolbar button
// on the window's east side, a(button) opens that button's panel in the sidebar.
package rs.ui;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import rs.runelite.events.NavigationButtonAdded;

public class Sidebar {
    private final JPanel holder;
    private final JToolBar toolbar = new JToolBar(JToolBar.VERTICAL);

    public Sidebar(Container east) {
        holder = new JPanel(new BorderLayout());
        toolbar.setFloatable(false);
        holder.add(toolbar, BorderLayout.EAST);
        east.add(holder, BorderLayout.EAST);
    }

    public void onNavigationButtonAdded(NavigationButtonAdded event) {
        m button = event.getButton();
        JButton toggle = button.icon == null ? new JButton(button.tooltip) : new JButton(new ImageIcon(button.icon));
        toggle.setToolTipText(button.tooltip);
        toggle.addActionListener(click -> a(button));
        toolbar.add(toggle);
        holder.revalidate();
    }

    public void a(m button) {
        BorderLayout layout = (BorderLayout) holder.getLayout();
        if (layout.getLayoutComponent(BorderLayout.CENTER) != null) holder.remove(layout.getLayoutComponent(BorderLayout.CENTER));
        if (button.panel != null) holder.add(button.panel, BorderLayout.CENTER);
        holder.revalidate();
        java.awt.Window window = javax.swing.SwingUtilities.getWindowAncestor(holder);
        if (window != null) window.pack();
        holder.repaint();
    }
}
