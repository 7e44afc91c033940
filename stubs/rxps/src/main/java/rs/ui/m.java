// Stand-in for the RXPS sidebar navigation button; a() gives its builder.
package rs.ui;

import java.awt.image.BufferedImage;

public class m {
    public final String tooltip;
    public final BufferedImage icon;
    public final n panel;
    public final int priority;

    m(String tooltip, BufferedImage icon, n panel, int priority) {
        this.tooltip = tooltip;
        this.icon = icon;
        this.panel = panel;
        this.priority = priority;
    }

    public static l a() {
        return new l();
    }
}
