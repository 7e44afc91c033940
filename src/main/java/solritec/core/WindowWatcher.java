package solritec.core;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Timer;

final class WindowWatcher {

    static void installFrameListener() {
        if (GraphicsEnvironment.isHeadless() || System.getenv("RSPSMATE_LAUNCH_CHANNEL") == null) {
            return;
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event instanceof WindowEvent && event.getID() == WindowEvent.WINDOW_OPENED
                    && event.getSource() instanceof Frame) {
                watchFrame((Frame) event.getSource());
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        for (Frame frame : Frame.getFrames()) {
            watchFrame(frame);
        }
    }

    private static final Set<Frame> watchedFrames =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static void watchFrame(Frame frame) {
        if (!watchedFrames.add(frame)) {
            return;
        }
        long deadline = System.currentTimeMillis() + 180_000L;
        Timer timer = new Timer(750, null);
        timer.addActionListener(event -> {
            if (System.currentTimeMillis() > deadline) {
                timer.stop();
                watchedFrames.remove(frame);
                return;
            }
            if (frame.isVisible() && frame.getWidth() >= 765 && frame.getHeight() >= 400
                    && !frame.getTitle().toLowerCase(Locale.ROOT).contains("launcher")
                    && containsCanvas(frame)) {
                LauncherBridge.announceWindow(frame);
                timer.stop();
            }
        });
        timer.start();
    }

    static boolean containsCanvas(Component component) {
        if ((component instanceof Canvas || component instanceof Applet)
                && component.getWidth() >= 400 && component.getHeight() >= 300) {
            return true;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                if (containsCanvas(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    private WindowWatcher() {
    }
}
