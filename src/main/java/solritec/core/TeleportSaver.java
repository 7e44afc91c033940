package solritec.core;

import java.awt.Point;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// ────────────────────────────────────────────────────────────────
// Save-me universal teleport handling
// ────────────────────────────────────────────────────────────────
final class TeleportSaver {
	final Set<Object> seenHitIds = Collections.newSetFromMap(new IdentityHashMap<>());
	boolean active;
	boolean failed;
	boolean confirmed;
	Point anchor;
	int plane;
	int startTabCount;
	int attempts;
	int nativeFailures;
	long startedAt;
	long waitUntil;

	static boolean isUniversalTeleportTab(RaidBot.InventoryItem item) {
		return item != null && item.itemId == 30249
				&& Arrays.asList("universal teleport", "universal teleport tab", "universal tab")
				.contains(WeaponHelper.cleanName(item.name));
	}

	static String getTeleportAction(RaidBot.InventoryItem item) {
		if (!isUniversalTeleportTab(item)) return null;
		for (String action : new String[]{"Teleport", "Break"})
			if (item.has(action)) return action;
		return null;
	}

	static int countTeleportTabs(RaidBot.Snapshot frame) {
		return frame.inventory.stream().filter(TeleportSaver::isUniversalTeleportTab)
				.mapToInt(item -> item.quantity).sum();
	}

	void reset() {
		confirmed = false;
		failed = false;
		active = false;
		anchor = null;
		seenHitIds.clear();
		waitUntil = startedAt = 0L;
		nativeFailures = attempts = 0;
	}

	boolean runSaveMe(PkAssistant assistant, PkAssistant.CharacterState state, long now) throws Exception {
		RaidBot.Snapshot frame = state.frame;
		if (!assistant.preset.universalTeleport) {
			reset();
			return false;
		}
		int threshold = Math.max(1, Math.min(99, assistant.preset.saveHp));
		if (failed) {
			// After a confirmed or aborted rescue, only sufficient HP recovery or turning
			// Save me off allows another tab activation.
			if (frame.maxHp > 0
					&& (frame.hp >= frame.maxHp
					|| frame.hp * 100 > frame.maxHp * Math.min(100, threshold + 5))) {
				reset();
				return false;
			}
			if (!confirmed) restorePrayer(assistant, state, now);
			return true;
		}
		if (!active) {
			if (frame.maxHp <= 0 || frame.hp <= 0
					|| frame.hp * 100 > frame.maxHp * threshold
					|| frame.bank
					|| frame.restricted
					|| now < waitUntil)
				return false;
			RaidBot.InventoryItem tab = frame.inventory.stream()
					.filter(item -> getTeleportAction(item) != null)
					.findFirst().orElse(null);
			if (tab == null) {
				waitUntil = now + 3000L;
				assistant.setNote("Save me needs a usable Universal teleport tab in your inventory.", now);
				return false;
			}
			assistant.resetState();
			assistant.gearSwitch = null;
			assistant.resumeAttack = false;
			assistant.returnWeapon = -1;
			assistant.gateway.cancel();
			active = true;
			anchor = new Point(frame.tile);
			plane = frame.plane;
			startTabCount = countTeleportTabs(frame);
			startedAt = now;
			attempts = 0;
			waitUntil = now;
			for (RaidBot.ChatLine line : frame.chatLines) seenHitIds.add(line.msgId);
		}
		boolean moved = frame.plane != plane
				|| frame.tile != null && frame.tile.distance(anchor) >= 8.0;
		if (countTeleportTabs(frame) < startTabCount && moved) {
			active = false;
			confirmed = true;
			failed = true;
			assistant.forgetTarget();
			assistant.setNote("Save me: Universal teleport confirmed. Previous combat target forgotten.", now);
			return true;
		}
		for (RaidBot.ChatLine line : frame.chatLines) if (seenHitIds.add(line.msgId)) {
			String message = ReflectUtil.cleanLowerText(line.text);
			if (message.contains("teleblock")
					&& (message.contains("cannot") || message.contains("can't")
					|| message.contains("are teleblocked") || message.contains("been teleblocked")
					|| message.contains("unable")) ||
					message.contains("can't teleport above")
					|| message.contains("cannot teleport above")
					|| message.contains("teleporting is disabled")
					|| message.contains("cannot teleport from")
					|| message.contains("can't teleport from"))
				return abort(assistant, "Save me: the server blocked the teleport. Check teleblock, Wilderness level or area rules.", now);
			if (message.contains("teleport")
					&& (message.contains("wait") || message.contains("special attack")
					|| message.contains("seconds") || message.contains("ticks"))) {
				Matcher timer = Pattern.compile("([0-9]{1,2})\\s*(seconds?|secs?|ticks?)").matcher(message);
				long delay = 1_500L;
				if (timer.find())
					delay = Math.min(18_500L, Integer.parseInt(timer.group(1))
							* (timer.group(2).startsWith("tick") ? 600L : 1_000L) + 200L);
				waitUntil = Math.max(waitUntil, now + delay);
			}
		}
		if (now - startedAt > 20_000L)
			return abort(assistant, "Save me: teleport was not confirmed. Check the tab and current server restriction.", now);
		restorePrayer(assistant, state, now);
		if (now < (assistant.now > 0L ? assistant.now + 5_000L : 0L)) {
			assistant.note = "Save me: waiting for the server's post-special teleport delay.";
			return true;
		}
		if (countTeleportTabs(frame) < startTabCount) {
			assistant.note = "Save me: tab consumed; waiting for the actual teleport position.";
			return true;
		}
		if (now < waitUntil) return true;
		if (attempts >= 3)
			return abort(assistant, "Save me: no teleport receipt after three requests; no further tabs will be used until you recover HP or toggle Save me.", now);
		RaidBot.InventoryItem tab = frame.inventory.stream()
				.filter(item -> getTeleportAction(item) != null)
				.findFirst().orElse(null);
		if (tab == null) return abort(assistant, "Save me: the Universal teleport tab is no longer available.", now);
		boolean requested = assistant.gateway.escape(tab);
		if (requested) {
			attempts++;
			nativeFailures = 0;
		} else if (++nativeFailures >= 20)
			return abort(assistant, "Save me: the native tab action is unavailable. Check the open game interface.", now);
		waitUntil = now + (requested ? 6_000 : 40);
		assistant.note = requested
				? "Save me: Universal teleport requested; waiting for consumption and position receipts."
				: "Save me: waiting for the native tab action to become available.";
		return true;
	}

	void restorePrayer(PkAssistant assistant, PkAssistant.CharacterState state, long now) throws Exception {
		if (assistant.preset.protectPrayers && state.target != null) {
			String wanted = WeaponHelper.protectionPrayerFor(WeaponHelper.classifyStyle(state.actionText));
			if (wanted != null && !state.frame.activePrayers.contains(wanted) && now - assistant.protectPrayerAt >= 700L) {
				assistant.protectPrayerAt = now;
				assistant.gateway.prayer(wanted);
			}
		}
	}

	boolean abort(PkAssistant assistant, String message, long now) {
		active = false;
		failed = true;
		confirmed = false;
		assistant.setNote(message, now);
		return true;
	}
}
