/*
 * Delivers synthetic key and mouse events to the client by reflection on the Swing event thread,
 * while keeping windows from taking focus. dispatchInput collects the game frame, the client if it
 * is a Component, and the canvas, wrapping each one as a FocusTarget. It then calls withoutFocus,
 * which makes the unfocused, focusable targets non-focusable for the length of the dispatch and
 * restores them afterwards.
 */
package solritec.core;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

/** Synthetic EDT input with focus-capable windows temporarily non-focusable. */
final class InputInjector {
    /** Focus state of one input target. */
    interface FocusTarget {
        boolean focused(); boolean focusable(); void focusable(boolean value);
    }

    /**
     * Targets that are already focused or already non-focusable are left alone, so only the states
     * changed here get restored. A target is recorded before its setter runs, so it is restored
     * even if that setter throws.
     */
    static void withoutFocus(List<FocusTarget> targets, ThievingAgent.Action action) throws Exception {
        List<FocusTarget> restore = new ArrayList<>();
        try {
            for (FocusTarget target : targets) {
                if (target.focused() || !target.focusable()) continue;
                restore.add(target);
                target.focusable(false);
            }
            action.run();
        } finally {
            // Restoration runs in reverse order and goes on past a target that fails, logging the
            // error instead of hiding the action's outcome.
            for (int i = restore.size() - 1; i >= 0; i--) {
                try { restore.get(i).focusable(true); }
                catch (RuntimeException rollbackError) {
                    ThievingAgent.log("Restoring native input focusability: " + ThievingAgent.describeError(rollbackError));
                }
            }
        }
    }

    static void dispatchInput(String dispatchMethod, InputEvent event) throws Exception {
        // Focusability changes and dispatch must happen on the EDT, so any other thread is
        // rejected.
        if (!SwingUtilities.isEventDispatchThread())
            throw new IllegalStateException("Injected focus-capable input must run on the EDT");
        // An identity set makes sure an object that appears twice in the candidates, such as a
        // client that is also the canvas, is wrapped only once.
        Set<Component> checked = Collections.newSetFromMap(new IdentityHashMap<>());
        List<FocusTarget> targets = new ArrayList<>();
        Component[] candidates = {ThievingAgent.gameFrame,
                ThievingAgent.client instanceof Component ? (Component) ThievingAgent.client : null,
                ThievingAgent.gameCanvas};
        for (Component component : candidates) {
            if (component == null || !checked.add(component)) continue;
            targets.add(new FocusTarget() {
                @Override public boolean focused() {
                    return component instanceof Window ? ((Window) component).isFocused() : component.isFocusOwner();
                }
                @Override public boolean focusable() {
                    return component instanceof Window
                            ? ((Window) component).getFocusableWindowState() : component.isFocusable();
                }
                @Override public void focusable(boolean value) {
                    if (component instanceof Window) ((Window) component).setFocusableWindowState(value);
                    else component.setFocusable(value);
                }
            });
        }
        // The reflective lookup needs a method whose parameter type is exactly KeyEvent,
        // MouseWheelEvent or MouseEvent. MouseWheelEvent is tested before MouseEvent because it is
        // a subclass of MouseEvent.
        Class<?> eventType = event instanceof KeyEvent ? KeyEvent.class
                : event instanceof MouseWheelEvent ? MouseWheelEvent.class : MouseEvent.class;
        withoutFocus(targets, () -> ThievingAgent.client.getClass()
                .getMethod(dispatchMethod, eventType).invoke(ThievingAgent.client, event));
    }

    private InputInjector() { }
}
