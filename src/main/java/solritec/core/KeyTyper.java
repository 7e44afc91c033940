/*
 * Types short key sequences into an AWT component by calling its KeyListeners directly, one
 * character per step, paced by the timestamps passed to tick. typeText and typeKey find the first
 * component in the tree that has key listeners and store the text and a continue condition. Both
 * return false while another sequence is pending. Each later tick either releases the held key and
 * advances, or checks the condition and presses the next character. cancel releases any held key
 * and clears target, which marks the typer idle.
 */
package solritec.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.function.BooleanSupplier;

final class KeyTyper {
    /**
     * A non-null target means a sequence is in progress; all other fields belong to that sequence.
     */
    Component target;
    String text;
    int index;
    boolean pressed;
    long nextActionTime;
    BooleanSupplier keepTyping;

    boolean hasTarget() {
        return target != null;
    }

    static Component findKeyTarget(Component component) {
        // Depth-first and pre-order: the component itself wins, then its children in order.
        if (component.getKeyListeners().length > 0) {
            return component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                Component target = findKeyTarget(child);
                if (target != null) {
                    return target;
                }
            }
        }
        return null;
    }

    boolean typeText(Component root, String amount, BooleanSupplier keepTyping, long now) {
        return typeText(root, amount, 0, keepTyping, now);
    }

    boolean typeText(Component root, String amount, int existingDigits,
            BooleanSupplier keepTyping, long now) {
        // Only one or two digits are accepted, and the supplier must already return true or
        // nothing is queued.
        if (hasTarget() || !amount.matches("[0-9]{1,2}") || !keepTyping.getAsBoolean()) {
            return false;
        }
        Component keyTarget = findKeyTarget(root);
        if (keyTarget == null) {
            return false;
        }
        target = keyTarget;
        // Backspaces, clamped to 0..3, clear digits already in the field, followed by the digits
        // and Enter. For example, existingDigits 5 with amount "25" gives three backspaces, "25",
        // then Enter.
        text = "\b".repeat(Math.max(0, Math.min(3, existingDigits))) + amount + "\n";
        index = 0;
        this.keepTyping = keepTyping;
        // The first press waits 80 ms after the call.
        nextActionTime = now + 80L;
        return true;
    }

    boolean typeKey(Component anchor, int key, BooleanSupplier cancelled, long now) {
        // Only keys 1 to 5 are accepted. The supplier must return true to start, and it is stored
        // as the continue condition, so typing stops once it returns false.
        if (hasTarget() || key < 1 || key > 5 || !cancelled.getAsBoolean()) {
            return false;
        }
        Component keyTarget = findKeyTarget(anchor);
        if (keyTarget == null) {
            return false;
        }
        target = keyTarget;
        text = Integer.toString(key);
        index = 0;
        keepTyping = cancelled;
        // No delay: the key is pressed on the next tick.
        nextActionTime = now;
        return true;
    }

    int keyCodeFor(char value) {
        return value == '\n' ? KeyEvent.VK_ENTER
                : value == '\b' ? KeyEvent.VK_BACK_SPACE : KeyEvent.getExtendedKeyCodeForChar(value);
    }

    void tick(long now) {
        if (!hasTarget() || now < nextActionTime) {
            return;
        }
        // Each character is pressed on one tick and released on a later one. A press is released
        // after 80 ms, and the next press follows 100 ms after a release.
        if (pressed) {
            releaseKey(now);
            if (++index >= text.length()) {
                cancel();
            } else {
                nextActionTime = now + 100L;
            }
            return;
        }
        // The condition is checked only before a press, so a held key is always released first.
        if (!keepTyping.getAsBoolean()) {
            cancel();
            return;
        }
        char character = text.charAt(index);
        // Digits map to VK_0 through VK_9. This relies on text holding only digits, backspace and
        // Enter, which both entry points ensure.
        int keyCode = character == '\n' ? KeyEvent.VK_ENTER
                : character == '\b' ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_0 + character - '0';
        for (KeyListener listener : target.getKeyListeners()) {
            listener.keyPressed(new KeyEvent(target, KeyEvent.KEY_PRESSED, now, 0,
                    keyCode, character));
            listener.keyTyped(new KeyEvent(target, KeyEvent.KEY_TYPED, now, 0,
                    KeyEvent.VK_UNDEFINED, character));
        }
        pressed = true;
        nextActionTime = now + 80L;
    }

    void releaseKey(long now) {
        if (!pressed || target == null) {
            return;
        }
        char character = text.charAt(index);
        int keyCode = character == '\n' ? KeyEvent.VK_ENTER
                : character == '\b' ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_0 + character - '0';
        for (KeyListener listener : target.getKeyListeners()) {
            listener.keyReleased(new KeyEvent(target, KeyEvent.KEY_RELEASED, now, 0,
                    keyCode, character));
        }
        pressed = false;
    }

    void cancel() {
        // The release has to come before text is cleared because releaseKey reads the character at
        // the current index.
        releaseKey(System.currentTimeMillis());
        target = null;
        text = null;
        keepTyping = null;
    }
}
