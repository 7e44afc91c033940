package solritec.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

final class CanvasLayout {
    static final int MIN_WIDTH = 765, MIN_HEIGHT = 503;

    static boolean isValidSize(Dimension size) {
        return size != null && size.width >= MIN_WIDTH && size.height >= MIN_HEIGHT;
    }

    static Dimension normalizeSize(Dimension size) {
        return isValidSize(size) ? new Dimension(size) : new Dimension(MIN_WIDTH, MIN_HEIGHT);
    }

    static boolean applySize(Component canvas, Container contentPane, Dimension size) {
        Component child = findBoxChild(canvas, contentPane);
        if (child == null) return false;
        Dimension dimension = normalizeSize(size);
        boolean changed = false;
        if (!isValidSize(child.getMinimumSize())) {
            child.setMinimumSize(dimension);
            changed = true;
        }
        if (!isValidSize(child.getPreferredSize())) {
            child.setPreferredSize(dimension);
            changed = true;
        }
        if (!isValidSize(child.getMaximumSize())) {
            child.setMaximumSize(dimension);
            changed = true;
        }
        if (changed) {
            child.invalidate();
            child.getParent().invalidate();
        }
        return changed;
    }

    static ViewportBounds computeViewport(JFrame frame) throws Exception {
        Container contentPane = frame.getContentPane();
        Component canvas = (Component)ThievingAgent.invokeGetter(ThievingAgent.client, "B");
        boolean fixedSize = Boolean.TRUE.equals(ThievingAgent.invokeGetter(ThievingAgent.client, "aj"));
        Dimension logicalSize = new Dimension(
                ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "av")),
                ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "aw")));
        if (findBoxChild(canvas, contentPane) == null) {
            throw new IllegalStateException("The native game surface is not attached yet.");
        }
        if (!isValidSize(logicalSize)) {
            throw new IllegalStateException("The native game dimensions are not initialized yet.");
        }
        if (fixedSize) {
            if (applySize(canvas, contentPane, logicalSize)) {
                frame.validate();
            }
        }
        if (!isValidSize(canvas.getSize())) {
            throw new IllegalStateException("The native game surface is still loading.");
        }
        Rectangle contentBounds = SwingUtilities.convertRectangle(
                contentPane.getParent(), contentPane.getBounds(), frame);
        int offsetX = Math.max(0, contentBounds.width - canvas.getWidth());
        Component layoutChild = findLayoutChild(canvas);
        Container parent = layoutChild.getParent();
        // In a horizontal box, the margin is the total width of the visible siblings
        if (parent != null && parent.getLayout() instanceof BoxLayout &&
                ((BoxLayout)parent.getLayout()).getAxis() == BoxLayout.X_AXIS) {
            offsetX = 0;
            for (Component sibling : parent.getComponents()) {
                if (sibling != layoutChild && sibling.isVisible()) offsetX += sibling.getWidth();
            }
        }
        return buildViewport(
                frame.getWidth(), frame.getHeight(), contentBounds, logicalSize, offsetX, fixedSize);
    }

    static Component findBoxChild(Component canvas, Container contentPane) {
        if (canvas == null || !SwingUtilities.isDescendingFrom(canvas, contentPane)) return null;
        Component child = findLayoutChild(canvas);
        Container parent = child.getParent();
        return child != contentPane && parent != null && parent.getLayout() instanceof BoxLayout &&
                ((BoxLayout)parent.getLayout()).getAxis() == BoxLayout.X_AXIS ? child : null;
    }

    static Component findLayoutChild(Component canvas) {
        Component child = canvas;
        for (Container parent = child.getParent(); parent != null; parent = child.getParent()) {
            if (parent.getLayout() instanceof BoxLayout &&
                    ((BoxLayout)parent.getLayout()).getAxis() == BoxLayout.X_AXIS) return child;
            if (parent instanceof Window) break;
            child = parent;
        }
        return canvas.getParent() == null ? canvas : canvas.getParent();
    }

    static ViewportBounds buildViewport(int frameWidth,
                                        int frameHeight,
                                        Rectangle contentBounds,
                                        Dimension logicalSize,
                                        int marginWidth,
                                        boolean fixedSize) {
        Dimension logical = normalizeSize(logicalSize);
        return new ViewportBounds(
                contentBounds.x,
                contentBounds.y,
                Math.max(0, frameWidth - contentBounds.width),
                Math.max(0, frameHeight - contentBounds.height),
                fixedSize ? logical.width + Math.max(0, marginWidth) : Math.max(MIN_WIDTH, contentBounds.width),
                fixedSize ? logical.height : Math.max(MIN_HEIGHT, contentBounds.height));
    }

    private CanvasLayout() {}

    static final class ViewportBounds {
        final int contentX, contentY, extraWidth, extraHeight, contentWidth, contentHeight;

        ViewportBounds(int x, int y, int frameExtraWidth, int frameExtraHeight, int width, int height) {
            contentX = x;
            contentY = y;
            extraWidth = frameExtraWidth;
            extraHeight = frameExtraHeight;
            contentWidth = width;
            contentHeight = height;
        }

        String describe() {
            return "contentX=" + contentX + "\n" +
                    "contentY=" + contentY + "\n" +
                    "extraWidth=" + extraWidth + "\n" +
                    "extraHeight=" + extraHeight + "\n" +
                    "contentWidth=" + contentWidth + "\n" +
                    "contentHeight=" + contentHeight + "\n";
        }
    }

    static final class MaxSizeOverride {
        private final Component component;
        private final Dimension savedMax;
        private final boolean wasSet;

        MaxSizeOverride(Component canvas, Container contentPane, Dimension size) {
            component = findBoxChild(canvas, contentPane);
            wasSet = component != null && component.isMaximumSizeSet();
            savedMax = component == null ? null : component.getMaximumSize();
            if (component != null) {
                applySize(canvas, contentPane, size);
                component.setMaximumSize(normalizeSize(size));
            }
        }

        void restore() {
            if (component != null) {
                component.setMaximumSize(wasSet && isValidSize(savedMax) ? savedMax : null);
            }
        }
    }
}
