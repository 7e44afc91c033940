// Stand-in for the RXPS navigation button builder.
package rs.ui;

import java.awt.image.BufferedImage;

public class l {
    private String tooltip = "";
    private BufferedImage icon;
    private n panel;
    private int priority;

    public l a(String tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public l a(BufferedImage icon) {
        this.icon = icon;
        return this;
    }

    public l a(n panel) {
        this.panel = panel;
        return this;
    }

    public l a(int priority) {
        this.priority = priority;
        return this;
    }

    public m a() {
        return new m(tooltip, icon, panel, priority);
    }
}
