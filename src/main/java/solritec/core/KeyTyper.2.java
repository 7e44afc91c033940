package solritec.core;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.function.BooleanSupplier;

final class KeyTyper {
	Component target;
	String text;
	int index;
	boolean pressed;
	long nextActionTime;
	BooleanSupplier keepTyping;

	boolean hasTarget() {
		return target != null;
	}

	boolean typeKey(Component anchor, int key, BooleanSupplier cancelled, long now) {
		if (hasTarget() || key < 1 || key > 5 || !cancelled.getAsBoolean()) {
			return false;
		}
		Component keyTarget = KeyTargetFinder.findKeyTarget(anchor);
		if (keyTarget == null) {
			return false;
		}
		target = keyTarget;
		text = Integer.toString(key);
		index = 0;
		keepTyping = cancelled;
		nextActionTime = now;
		return true;
	}

	boolean typeText(Component anchor, String value, int clearBackspaces, BooleanSupplier cancelled, long now) {
		if (hasTarget() || !ClanChatStep.isValidName(value) || clearBackspaces < 0
				|| clearBackspaces > 12 || !cancelled.getAsBoolean()) {
			return false;
		}
		Component keyTarget = KeyTargetFinder.findKeyTarget(anchor);
		if (keyTarget == null) {
			return false;
		}
		target = keyTarget;
		// Backspaces clear the existing input, Enter submits the new value.
		text = "\b".repeat(clearBackspaces) + value + '\n';
		index = 0;
		keepTyping = cancelled;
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
		if (!keepTyping.getAsBoolean()) {
			cancel();
			return;
		}
		if (pressed) {
			releaseKey(now);
			index++;
			if (index >= text.length()) {
				cancel();
			} else {
				nextActionTime = now + 30;
			}
			return;
		}
		char value = text.charAt(index);
		for (KeyListener listener : target.getKeyListeners()) {
			listener.keyPressed(new KeyEvent(target, KeyEvent.KEY_PRESSED, now, 0, keyCodeFor(value), value));
			listener.keyTyped(new KeyEvent(target, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, value));
		}
		pressed = true;
		nextActionTime = now + 30;
	}

	void releaseKey(long now) {
		if (target == null || !pressed) {
			return;
		}
		char value = text.charAt(index);
		for (KeyListener listener : target.getKeyListeners()) {
			listener.keyReleased(new KeyEvent(target, KeyEvent.KEY_RELEASED, now, 0, keyCodeFor(value), value));
		}
		pressed = false;
	}

	void cancel() {
		releaseKey(System.currentTimeMillis());
		target = null;
		text = null;
		keepTyping = null;
	}
}
