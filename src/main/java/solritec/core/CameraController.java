package solritec.core;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

final class CameraController {
	static final class ArrowMove {
		final int horizontalKey;
		final int verticalKey;
		final long spanMillis;
		final long holdMillis;

		ArrowMove(int horizontalKey, int verticalKey, long spanMillis, long holdMillis) {
			this.horizontalKey = horizontalKey;
			this.verticalKey = verticalKey;
			this.spanMillis = spanMillis;
			this.holdMillis = holdMillis;
		}
	}

	interface KeyInput {
		void press(int keyCode) throws Exception;
		void release(int keyCode) throws Exception;
		void pause(long milliseconds) throws Exception;
	}

	/** Reads the client's maximum camera distance for the active camera style. */
	static int findMaxDistance(Class<?> clientType, ClassLoader loader) throws Exception {
		Class<?> styleType = Class.forName("rs.f.a", false, loader);
		Field styleField = styleType.getField("aj");
		Class<?> selectorType = Class.forName("rs.f.a$c", false, loader);
		if (styleField.getType() != selectorType || !Modifier.isStatic(styleField.getModifiers())) throw new ThievingAgent.RunStopException("The native camera style mapping is not recognized.");
		String selectedStyle = styleField.get(null) == selectorType.getField("a").get(null) ? "he" : "hf";
		Class<?> current = clientType;
		while (current != null) {
			try {
				Field distanceField = ClientMapper.getMappedField(current, selectedStyle);
				if (distanceField.getType() == int.class && Modifier.isStatic(distanceField.getModifiers())) {
					distanceField.setAccessible(true);
					int value = distanceField.getInt(null);
					if (value > 0 && value <= 10000) return value;
				}
				break;
			} catch (NoSuchFieldException ignored) {
				current = current.getSuperclass();
			}
		}
		throw new ThievingAgent.RunStopException("The native maximum camera distance is not recognized.");
	}

	/** Sets the client's camera distance to its native maximum. */
	static void syncCameraDistance(long deadline) throws Exception {
		GameThreadDispatcher.runOnGameThread(() -> {
			ThievingAgent.checkRunning(deadline);
			Field distanceField = ThievingAgent.client.getClass().getField("al");
			if (distanceField.getType() != int.class || !Modifier.isStatic(distanceField.getModifiers())) throw new ThievingAgent.RunStopException("The native camera distance mapping is not recognized.");
			int maximum = findMaxDistance(ThievingAgent.client.getClass(), ThievingAgent.clientLoader);
			if (distanceField.getInt(null) != maximum) {
				distanceField.setInt(null, maximum);
				ThievingAgent.log("Impling camera distance set to the native maximum: " + maximum + ".");
			}
		});
	}

	static volatile boolean enabled = true;
	private static int turnKey = KeyEvent.VK_LEFT;
	private static final Set<Integer> heldKeys = ConcurrentHashMap.newKeySet();

	static boolean isAllowedAction(String mode, String option) {
		if (mode.equals("barrows")) return true;
		if (((mode.equals("training") || mode.equals("magearena") || mode.equals("slayer") || mode.equals("reavers") || mode.equals("cox") || mode.equals("zulrah") || mode.equals("cerberus") || mode.equals("tob")) && option.equalsIgnoreCase("Attack"))
				|| option.equalsIgnoreCase("Talk-to")) return true;
		if (mode.equals("implings")) return option.equalsIgnoreCase("Catch") || option.equalsIgnoreCase("Attack")
				|| option.equalsIgnoreCase("Collect") || option.equalsIgnoreCase("Teleport-to-you");
		return mode.equals("reavers") && (option.equalsIgnoreCase("Collect")
				|| (VintageExchange.inExchange && option.equalsIgnoreCase("Trade")));
	}

	/** Checks the client state fields that must be idle before the camera moves. */
	private static boolean isSafeToMove() throws Exception {
		return BankHelper.getPrimaryId() == -1 && BankHelper.getOpenId() == -1 && !Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj"))
				&& ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) == 0
				&& ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "gp")) == -1
				&& ThievingAgent.getField2(ThievingAgent.client, "dl") == null;
	}

	static ArrowMove planArrowKeys(Random random, Point projected, int failedAttempts, int canvasWidth, int canvasHeight, int preferredTurnKey) {
		int horizontal = projected == null || projected.x >= 12 ? projected != null && projected.x > canvasWidth - 12 ? KeyEvent.VK_LEFT : preferredTurnKey : KeyEvent.VK_RIGHT;
		int vertical = projected != null && projected.y > canvasHeight - 20 ? KeyEvent.VK_UP : projected != null && projected.y < 24 ? KeyEvent.VK_DOWN : 0;
		if (vertical == 0 && failedAttempts > 0 && random.nextInt(3) == 0) vertical = random.nextBoolean() ? KeyEvent.VK_UP : KeyEvent.VK_DOWN;
		return new ArrowMove(horizontal, vertical, 180 + random.nextInt(301), 80 + random.nextInt(91));
	}

	static ArrowMove planArrowKeysFor(String mode, Random random, Point projected, int failedAttempts, int canvasWidth, int canvasHeight, int preferredTurnKey) {
		ArrowMove ordinary = planArrowKeys(random, projected, failedAttempts, canvasWidth, canvasHeight, preferredTurnKey);
		if (!mode.equals("implings")) return ordinary;
		return new ArrowMove(ordinary.horizontalKey, ordinary.verticalKey, 320 + random.nextInt(161), 100 + random.nextInt(81));
	}
	static int nextPauseMillis(String mode, Random random) {
		return mode.equals("implings") ? 20 + random.nextInt(31) : 120 + random.nextInt(101);
	}

	/** Holds horizontal arrows through the move and vertical arrows through only its middle. */
	static void playArrowMove(ArrowMove move, KeyInput input) throws Exception {
		boolean horizontal = false;
		boolean vertical = false;
		try {
			if (move.horizontalKey != KeyEvent.VK_UNDEFINED) { horizontal = true; input.press(move.horizontalKey); }
			input.pause((move.spanMillis - move.holdMillis) / 2);
			if (move.verticalKey != KeyEvent.VK_UNDEFINED) { vertical = true; input.press(move.verticalKey); }
			input.pause(move.holdMillis);
			if (vertical) { input.release(move.verticalKey); vertical = false; }
			input.pause((move.spanMillis - move.holdMillis + 1) / 2);
		} finally {
			if (vertical) input.release(move.verticalKey);
			if (horizontal) input.release(move.horizontalKey);
		}
	}

	static ArrowMove planEdgeEscape(Point projected, int canvasWidth, int canvasHeight) {
		if (projected == null || projected.x < 0 || projected.y < 0 || canvasWidth <= 0 || canvasHeight <= 0) return null;
		int horizontal = projected.x < canvasWidth / 4 ? KeyEvent.VK_RIGHT : projected.x > canvasWidth * 3 / 4 ? KeyEvent.VK_LEFT : KeyEvent.VK_UNDEFINED;
		int vertical = projected.y < canvasHeight * 15 / 100 ? KeyEvent.VK_DOWN : projected.y > canvasHeight * 85 / 100 ? KeyEvent.VK_UP : KeyEvent.VK_UNDEFINED;
		return horizontal == KeyEvent.VK_UNDEFINED && vertical == KeyEvent.VK_UNDEFINED ? null : new ArrowMove(horizontal, vertical, 220L, 120L);
	}

	/** True for camera elevations from 128 up to 309. */
	static boolean isElevationKey(int elevation) { return elevation >= 128 && elevation < 310; }
	static int readCameraElevation(Object client) throws Exception { return ThievingAgent.toInt(ThievingAgent.getField2(client, "cR")); }
	static int readCameraYaw(Object client) throws Exception { return ThievingAgent.toInt(ThievingAgent.getField2(client, "cS")); }
	/** Turns a downward tilt upward while the elevation is in that range. */
	static ArrowMove adjustForElevation(ArrowMove move, int elevation) {
		return isElevationKey(elevation) && move.verticalKey == KeyEvent.VK_DOWN ? new ArrowMove(move.horizontalKey, KeyEvent.VK_UP, move.spanMillis, move.holdMillis) : move;
	}

	/** Raises the CoX camera while its elevation stays in range and keeps rising. */
	static void ensureCoxElevation(long deadline) throws Exception {
		if (!enabled || !ThievingAgent.mode.equals("cox") || !isSafeToMove() || !LocalPlayer.current().isSettled()) return;
		int before = readCameraElevation(ThievingAgent.client);
		for (int attempt = 0; attempt < 4 && isElevationKey(before); attempt++) {
			ArrowMove recovery = new ArrowMove(KeyEvent.VK_UNDEFINED, KeyEvent.VK_UP, 320L, 320L);
			moveCameraArrows(deadline, recovery);
			int after = readCameraElevation(ThievingAgent.client);
			ThievingAgent.log("CoX camera elevation acknowledgement: " + before + "->" + after);
			if (after <= before) return;
			before = after;
		}
	}


	/** Turns the camera when a Reaver target is near the screen edge. */
	static boolean frameReaverTarget(long deadline, SpawnActions.NearbyEntity target) throws Exception {
		if (!enabled || !ThievingAgent.mode.equals("reavers") || !BloodReaverBot.active || BloodReaverBot.recovering) return false;
		ThievingAgent.checkRunning(deadline);
		if (!LocalPlayer.current().isSettled() || !isSafeToMove() || !SpawnActions.isStillPresent(target)) return false;
		Object npc = target.entity;
		int localX = ThievingAgent.toInt(ThievingAgent.getField2(npc, "ac"));
		int localY = ThievingAgent.toInt(ThievingAgent.getField2(npc, "ad"));
		int sceneX = localX / 128;
		int sceneY = localY / 128;
		Point projected = ThievingAgent.project(localX, localY, ThievingAgent.groundHeight(sceneX, sceneY) - 70);
		Object canvas = ThievingAgent.invokeGetter(ThievingAgent.client, "at");
		Object canvasHeight = ThievingAgent.invokeGetter(ThievingAgent.client, "as");
		ArrowMove move = planEdgeEscape(projected, ThievingAgent.toInt(canvas), ThievingAgent.toInt(canvasHeight));
		if (move == null) return false;
		ThievingAgent.setStatus("Framing " + DailyLogic.clean(target.name) + " before combat...");
		moveCameraArrows(deadline, move);
		return true;
	}

	/** Turns the camera toward a stall on the player's tile. */
	static boolean framePlayerTarget(long deadline, ThievingAgent.Stall stall, int attempt) throws Exception {
		if (!enabled || attempt >= 3 || !stall.matchesTile(LocalPlayer.current())) return false;
		return adjustTowardPoint(deadline, stall.stallName, stall.worldX, stall.worldY, stall.height - 45, attempt);
	}

	/** Turns the camera toward a target's projected body. */
	static boolean frameTarget(long deadline, SpawnActions.NearbyEntity target, int sceneX, int sceneY, int attempt) throws Exception {
		int bodyHeight = ThievingAgent.mode.equals("cox") || ThievingAgent.mode.equals("magearena")
				? ThresholdUtil.defaultScaleFor(ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "r"))) : 70;
		if (ThievingAgent.mode.equals("cox") && attempt == 1 && adjustCoxDistance(deadline, target, bodyHeight)) return true;
		return adjustTowardPoint(deadline, target.name, sceneX, sceneY, ThievingAgent.groundHeight(sceneX / 128, sceneY / 128) - bodyHeight, attempt);
	}

	/** CoX-only zoom correction through a mouse wheel step. */
	private static boolean adjustCoxDistance(long deadline, SpawnActions.NearbyEntity target, int bodyHeight) throws Exception {
		if (!enabled || !ThievingAgent.mode.equals("cox") || !isSafeToMove() || !SpawnActions.isStillPresent(target) || !LocalPlayer.current().isSettled()) return false;
		ThievingAgent.checkRunning(deadline);
		Field distanceField = ThievingAgent.client.getClass().getField("al");
		if (distanceField.getType() != int.class || !Modifier.isStatic(distanceField.getModifiers())) return false;
		int distance = distanceField.getInt(null);
		int maxDistance = findMaxDistance(ThievingAgent.client.getClass(), ThievingAgent.clientLoader);
		Object npc = target.entity;
		int localX = ThievingAgent.toInt(ThievingAgent.getField2(npc, "ac"));
		int localY = ThievingAgent.toInt(ThievingAgent.getField2(npc, "ad"));
		int sceneX = localX / 128, sceneY = localY / 128;
		Point projected = ThievingAgent.project(localX, localY, ThievingAgent.groundHeight(sceneX, sceneY) - bodyHeight);
		int notches = ThresholdUtil.compareToThreshold(distance, maxDistance, ThievingAgent.isInViewport(projected));
		if (notches == 0) return false;
		Object canvasWidth = ThievingAgent.invokeGetter(ThievingAgent.client, "at");
		Object canvasHeight = ThievingAgent.invokeGetter(ThievingAgent.client, "as");
		Point anchor = new Point(ThievingAgent.toInt(canvasWidth) / 2, ThievingAgent.toInt(canvasHeight) / 2);
		if (!ThievingAgent.isInViewport(anchor)) return false;
		ThievingAgent.moveMouseHumanly(deadline, anchor);
		ThievingAgent.runOnClient(() -> {
			ThievingAgent.checkRunning(deadline);
			if (ThievingAgent.mode.equals("cox") && isSafeToMove() && SpawnActions.isStillPresent(target) && LocalPlayer.current().isSettled() && distanceField.getInt(null) == distance) {
				InputInjector.dispatchInput("mouseWheelMoved", new MouseWheelEvent(ThievingAgent.gameCanvas, MouseWheelEvent.MOUSE_WHEEL,
						System.currentTimeMillis(), 0, anchor.x, anchor.y, 0, false,
						MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, notches));
			}
		});
		ThievingAgent.pause2(deadline, 250L);
		int newDistance = distanceField.getInt(null);
		if (newDistance == distance) return false;
		ThievingAgent.log("CoX camera wheel recovery: " + target.id + " distance=" + distance + "->" + newDistance + " bodyHeight=" + bodyHeight);
		return true;
	}

	static boolean adjustTowardPoint(long deadline, String targetName, int sceneX, int sceneY, int projectionHeight, int attempt) throws Exception {
		if (!enabled || attempt >= 3) return false;
		ThievingAgent.checkRunning(deadline);
		if (!isSafeToMove()) return false;
		Point projected = ThievingAgent.project(sceneX, sceneY, projectionHeight);
		if (attempt == 0) turnKey = ThievingAgent.random.nextBoolean() ? KeyEvent.VK_LEFT : KeyEvent.VK_RIGHT;
		Object canvasWidth = ThievingAgent.invokeGetter(ThievingAgent.client, "at");
		Object canvasHeight = ThievingAgent.invokeGetter(ThievingAgent.client, "as");
		ArrowMove move = planArrowKeysFor(ThievingAgent.mode, ThievingAgent.random, projected, attempt, ThievingAgent.toInt(canvasWidth), ThievingAgent.toInt(canvasHeight), turnKey);
		if (ThievingAgent.mode.equals("cox")) move = adjustForElevation(move, readCameraElevation(ThievingAgent.client));
		ThievingAgent.setStatus("Adjusting the camera to " + DailyLogic.clean(targetName) + "...");
		moveCameraArrows(deadline, move);
		return true;
	}

	/** Periodically looks around while an Impling trip is active. */
	static boolean escapeImplings(long deadline, Cooldown cooldown) throws Exception {
		if (!enabled || !cooldown.isReady(ThievingAgent.nowMillis()) || !ThievingAgent.mode.equals("implings")
				|| !ImplingTask.tripActive || ImplingTask.respawnWaiting) return false;
		ThievingAgent.checkRunning(deadline);
		if (!LocalPlayer.current().isSettled() || !isSafeToMove()) return false;
		Object canvasWidth = ThievingAgent.invokeGetter(ThievingAgent.client, "at");
		Object canvasHeight = ThievingAgent.invokeGetter(ThievingAgent.client, "as");
		ArrowMove move = planArrowKeysFor(ThievingAgent.mode, ThievingAgent.random, null, 1,
				ThievingAgent.toInt(canvasWidth), ThievingAgent.toInt(canvasHeight),
				ThievingAgent.random.nextBoolean() ? KeyEvent.VK_LEFT : KeyEvent.VK_RIGHT);
		ThievingAgent.setStatus("Looking around for nearby implings; player escape has priority...");
		moveCameraArrows(deadline, move);
		cooldown.scheduleNext(ThievingAgent.nowMillis());
		return true;
	}

	private static void moveCameraArrows(long deadline, ArrowMove move) throws Exception {
		playArrowMove(move, new KeyInput() {
			@Override public void press(int keyCode) throws Exception { ThievingAgent.runOnClient(() -> {
				if (!enabled) return;
				ThievingAgent.checkRunning(deadline);
				heldKeys.add(keyCode);
				InputInjector.dispatchInput("keyPressed", new KeyEvent(ThievingAgent.gameCanvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
			}); }
			@Override public void release(int keyCode) throws Exception { releaseKey(keyCode); }
			@Override public void pause(long milliseconds) throws Exception { ThievingAgent.pause2(deadline, milliseconds); }
		});
		ThievingAgent.pause2(deadline, nextPauseMillis(ThievingAgent.mode, ThievingAgent.random));
		ThievingAgent.log("Camera arrow adjustment: horizontal=" + KeyEvent.getKeyText(move.horizontalKey) + " vertical=" + move.verticalKey + " hold=" + move.spanMillis + "ms");
	}

	private static void releaseKey(int keyCode) throws Exception {
		ThievingAgent.runOnClient(() -> {
			if (!heldKeys.contains(keyCode)) return;
			try {
				if (ThievingAgent.client != null && ThievingAgent.gameCanvas != null) ThievingAgent.client.getClass().getMethod("keyReleased", KeyEvent.class)
						.invoke(ThievingAgent.client, new KeyEvent(ThievingAgent.gameCanvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
			} finally {
				if (heldKeys.remove(keyCode) && ThievingAgent.client != null) {
					int[] held = (int[]) ThievingAgent.getField2(ThievingAgent.client, "hY");
					int index = keyCode == KeyEvent.VK_LEFT ? 1 : keyCode == KeyEvent.VK_RIGHT ? 2 : keyCode == KeyEvent.VK_UP ? 3 : 4;
					if (held != null && held.length > index) held[index] = 0;
				}
			}
		});
	}

	/** Releases every held camera key. */
	static void releaseAllKeys() {
		Runnable release = () -> { for (Integer keyCode : heldKeys.toArray(new Integer[0])) {
			try { releaseKey(keyCode); } catch (Exception exception) { ThievingAgent.log("Camera release: " + ThievingAgent.describeError(exception)); }
		} };
		if (SwingUtilities.isEventDispatchThread()) release.run(); else SwingUtilities.invokeLater(release);
	}

	static JCheckBox createEnableBox() {
		JCheckBox box = new JCheckBox("Auto camera", enabled);
		box.setToolTipText("Smooth arrow-key turns for obscured targets, framing new Reaver targets and Impling exploration. Safety checks interrupt camera movement.");
		box.addActionListener(event -> { enabled = box.isSelected(); if (!enabled) releaseAllKeys(); ScriptSelector.saveSettings(); });
		return box;
	}

	static final class Cooldown {
		private final Random random;
		private long readyAt;
		Cooldown(Random random, long now) { this.random = random; scheduleNext(now); }
		boolean isReady(long now) { return now >= readyAt; }
		void scheduleNext(long now) { readyAt = now + 8000 + random.nextInt(7001); }
	}

	private CameraController() {}
}
