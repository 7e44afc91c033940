package solritec.battlescape;

import java.awt.Canvas;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;

/**
 * State-driven canvas input: move the mouse or leave an open menu, then press and release a key
 * or the left mouse button.
 */
final class InputSequencer {
	private final Client client;
	private Canvas canvas;
	private Widget widget;
	private BooleanSupplier condition;
	private Point target;
	private int state;
	private int keyCode;
	private char key;
	private boolean useKeyboard;
	private boolean pressed;
	private String text;
	private int textIndex;
	private long nextActionTime;
	private long startTime;
	private String description = "";

	InputSequencer(final Client client) {
		this.client = client;
	}

	boolean isPending() {
		return this.canvas != null;
	}

	String getDescription() {
		return this.description;
	}

	Point getTarget() {
		return this.target;
	}

	void startWidgetInput(final Widget widget, final char digit, final boolean numpad, final String description,
			final BooleanSupplier condition, final long now) {
		if (isPending())
			throw new IllegalStateException("Production input is already pending.");
		if (widget == null || widget.isHidden() || !condition.getAsBoolean())
			throw new IllegalStateException("The production button is no longer visible.");

		final Canvas sourceCanvas = this.client.getCanvas();
		if (sourceCanvas == null)
			throw new IllegalStateException("Game input component unavailable.");

		final Rectangle visibleBounds = widget.getBounds().intersection(
				new Rectangle(0, 0, this.client.getCanvasWidth(), this.client.getCanvasHeight()));
		if (visibleBounds.width < 2 || visibleBounds.height < 2)
			throw new IllegalStateException("The production button is outside the game canvas.");

		this.useKeyboard = digit != '\0';
		if (this.useKeyboard && sourceCanvas.getKeyListeners().length == 0
				|| !this.useKeyboard && sourceCanvas.getMouseListeners().length == 0)
			throw new IllegalStateException("The game input listeners are unavailable.");

		this.canvas = sourceCanvas;
		this.widget = widget;
		this.condition = condition;
		this.key = digit;
		this.keyCode = digit == ' ' ? KeyEvent.VK_SPACE
				: numpad ? KeyEvent.VK_NUMPAD0 + digit - '0' : KeyEvent.VK_0 + digit - '0';
		final int clickMargin = Math.min(4, visibleBounds.width / 4);
		final int clickVerticalMargin = Math.min(4, visibleBounds.height / 4);
		this.target = new Point(
				visibleBounds.x + clickMargin
						+ ThreadLocalRandom.current().nextInt(visibleBounds.width - (2 * clickMargin)),
				visibleBounds.y + clickVerticalMargin
						+ ThreadLocalRandom.current().nextInt(visibleBounds.height - (2 * clickVerticalMargin)));
		this.description = description + " via " + (this.useKeyboard
				? (numpad && digit != ' ' ? "numpad " : "key ") + (digit == ' ' ? "Space" : digit)
				: "canvas left click");
		this.startTime = now;
		this.nextActionTime = now + 80;
		this.state = this.client.isMenuOpen() ? 0 : 1;
		if (this.state == 0)
			sendMouseExit(now);
		else
			sendMouseMove(now);
	}

	void startBankQuantity(final String quantity, final BooleanSupplier condition, final long now) {
		if (isPending())
			throw new IllegalStateException("Game input is already pending.");
		if (quantity == null || !quantity.matches("[0-9]{1,10}") || !condition.getAsBoolean())
			throw new IllegalStateException("The bank quantity prompt is no longer available.");

		final Canvas sourceCanvas = this.client.getCanvas();
		if (sourceCanvas == null || sourceCanvas.getKeyListeners().length == 0)
			throw new IllegalStateException("Game keyboard listeners unavailable.");

		this.canvas = sourceCanvas;
		this.widget = null;
		this.condition = condition;
		this.useKeyboard = true;
		this.text = quantity + "\n";
		this.textIndex = 0;
		this.key = this.text.charAt(0);
		this.keyCode = KeyEvent.VK_0 + this.key - '0';
		this.target = new Point(Math.max(0, this.client.getCanvasWidth() / 2),
				Math.max(0, this.client.getCanvasHeight() - 32));
		this.description = "Bank quantity " + quantity + " via keyboard";
		this.state = 1;
		this.startTime = now;
		this.nextActionTime = now + 80;
	}

	void tick(final long now) {
		if (!isPending() || now < this.nextActionTime)
			return;

		if (this.pressed) {
			sendRelease(now);
			this.state = 3;
			this.nextActionTime = now + 100;
			return;
		}
		if (this.state == 3) {
			if (this.text != null && ++this.textIndex < this.text.length()) {
				this.key = this.text.charAt(this.textIndex);
				this.keyCode = this.key == '\n' ? KeyEvent.VK_ENTER : KeyEvent.VK_0 + this.key - '0';
				this.state = 1;
				this.nextActionTime = now + 80;
			} else {
				reset();
			}
			return;
		}
		if (now - this.startTime > (this.text == null ? 2500 : 10000)
				|| this.widget != null && this.widget.isHidden() || !this.condition.getAsBoolean()) {
			cancel();
			return;
		}
		if (this.client.isMenuOpen()) {
			sendMouseExit(now);
			this.state = 0;
			this.nextActionTime = now + 100;
			return;
		}
		if (this.state == 0) {
			sendMouseMove(now);
			this.state = 1;
			this.nextActionTime = now + 100;
			return;
		}

		if (this.useKeyboard) {
			for (final KeyListener listener : this.canvas.getKeyListeners()) {
				listener.keyPressed(new KeyEvent(this.canvas, KeyEvent.KEY_PRESSED, now, 0, this.keyCode, this.key,
						this.keyCode >= KeyEvent.VK_NUMPAD0 && this.keyCode <= KeyEvent.VK_NUMPAD9
								? KeyEvent.KEY_LOCATION_NUMPAD : KeyEvent.KEY_LOCATION_STANDARD));
				listener.keyTyped(new KeyEvent(this.canvas, KeyEvent.KEY_TYPED, now, 0, 0, this.key));
			}
		} else {
			if (!this.widget.getBounds().contains(this.target)) {
				cancel();
				return;
			}
			for (final MouseListener listener : this.canvas.getMouseListeners())
				listener.mousePressed(newMouseEvent(MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK,
						MouseEvent.BUTTON1));
		}
		this.pressed = true;
		this.state = 2;
		this.nextActionTime = now + 80;
	}

	void cancel() {
		if (isPending() && this.pressed)
			sendRelease(System.currentTimeMillis());
		reset();
	}

	private void reset() {
		this.canvas = null;
		this.widget = null;
		this.condition = null;
		this.pressed = false;
		this.state = 0;
		this.text = null;
		this.textIndex = 0;
	}

	private void sendMouseMove(final long when) {
		for (final MouseMotionListener listener : this.canvas.getMouseMotionListeners())
			listener.mouseMoved(newMouseEvent(MouseEvent.MOUSE_MOVED, when, 0, MouseEvent.NOBUTTON));
	}

	private void sendMouseExit(final long when) {
		final MouseEvent event = new MouseEvent(this.canvas, MouseEvent.MOUSE_EXITED, when, 0, -1, -1, 0, false,
				MouseEvent.NOBUTTON);
		for (final MouseListener listener : this.canvas.getMouseListeners())
			listener.mouseExited(event);
	}

	private void sendRelease(final long when) {
		if (this.useKeyboard) {
			for (final KeyListener listener : this.canvas.getKeyListeners())
				listener.keyReleased(new KeyEvent(this.canvas, KeyEvent.KEY_RELEASED, when, 0, this.keyCode, this.key));
		} else {
			for (final MouseListener listener : this.canvas.getMouseListeners())
				listener.mouseReleased(newMouseEvent(MouseEvent.MOUSE_RELEASED, when, 0, MouseEvent.BUTTON1));
		}
		this.pressed = false;
	}

	private MouseEvent newMouseEvent(final int id, final long when, final int modifiers, final int button) {
		return new MouseEvent(this.canvas, id, when, modifiers, this.target.x, this.target.y,
				id == MouseEvent.MOUSE_MOVED ? 0 : 1, false, button);
	}
}
