package solritec.core;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;

/** Size arithmetic for the client's window content. */
final class ComponentHelper {
    /**
     * The smallest content area the client's layout accepts, never below the fixed game size.
     * When the window itself is the content, its insets are left out.
     */
    static Dimension computeFrameSize(Container content) {
        Dimension minimum = content.getMinimumSize();
        int width = minimum.width;
        int height = minimum.height;
        if (content instanceof Window) {
            Insets insets = content.getInsets();
            width -= insets.left + insets.right;
            height -= insets.top + insets.bottom;
        }
        return new Dimension(Math.max(CanvasLayout.MIN_WIDTH, width),
                Math.max(CanvasLayout.MIN_HEIGHT, height));
    }

    private ComponentHelper() {}
}
