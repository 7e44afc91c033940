package solritec.core;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/** Host-game adapter for the Barrows agent. */
final class BarrowsTasks implements BarrowsAgent.BarrowsClient {
	final RxpsClient client;
	final ChatParser messageLog = new ChatParser();
	long afkUntil;

	BarrowsTasks(RxpsClient client) { this.client = client; }

	@Override public boolean loggedIn() throws Exception { return client.loggedIn(); }
	@Override public Point tile() throws Exception { return client.tile(); }
	@Override public int plane() throws Exception { return client.plane(); }
	@Override public int level(int skill) throws Exception { return client.level(skill); }
	@Override public int maximum(int skill) throws Exception { return client.maximum(skill); }
	@Override public List<RxpsClient.Item> inventory() throws Exception { return client.inventory(); }
	@Override public List<RxpsClient.Npc> npcs() throws Exception { return client.npcs(); }
	@Override public List<RxpsClient.ObjectInfo> objects(Predicate<String> actions) throws Exception { return client.objects(actions); }
	@Override public boolean walk(Point tile) throws Exception { return client.walk(tile); }
	@Override public boolean attack(RxpsClient.Npc npc) throws Exception { return client.attack(npc); }
	@Override public boolean attacking(RxpsClient.Npc npc) throws Exception { return client.attacking(npc); }
	@Override public boolean object(RxpsClient.ObjectInfo target, String action) throws Exception { return client.object(target, action); }
	@Override public boolean consume(RxpsClient.Item item, String word) throws Exception { return client.consume(item, word); }
	@Override public boolean prayer(String name) throws Exception { return client.prayer(name); }
	@Override public RxpsClient.Npc patrolGuard(List<RxpsClient.Npc> npcs) throws Exception { return chooseTarget(npcs, Collections.emptyList(), System.currentTimeMillis()); }

	private static final String GUARD_SPEECH = "(?:an? )?afk (?:patrol |jail )?guard would like to speak with you[!.]?";
	private static final String GUARD_VERIFIED = "for verifying with afk patrol";

	/** Matches the chat line announcing that a patrol guard wants to speak. */
	static boolean isGuardSpeech(String message) {
		return SlayerTasks.normalize(message).matches(GUARD_SPEECH);
	}

	@Override public RxpsClient.Npc chooseTarget(List<RxpsClient.Npc> npcs, List<String> messages, long now) throws Exception {
		// Guard speech opens a 90 second window in which nearby patrol guards are accepted.
		for (String message : messages) {
			if (isGuardSpeech(message)) afkUntil = now + 90_000L;
			else if (SlayerTasks.normalize(message).contains(GUARD_VERIFIED)) afkUntil = 0L;
		}
		Object index = RxpsClient.getField(client.client, "aM");
		Object[] handles = (Object[]) RxpsClient.getField(client.client, "dz");
		Point local = client.tile();
		// First pass: guards whose target points into the handle table.
		for (RxpsClient.Npc npc : npcs) {
			if (!DailyLogic.isPatrol(npc.name, "AFK patrol guard")) continue;
			int target = RxpsClient.getInt(npc.raw, "u");
			if (target >= 32_768 && isGuardTarget(RxpsClient.getInt(npc.raw, "u"), index, handles, local.distance(npc.tile)))
				return npc;
		}
		for (RxpsClient.Npc npc : npcs) {
			if (!DailyLogic.isPatrol(npc.name, "AFK patrol guard")) continue;
			int target = RxpsClient.getInt(npc.raw, "u");
			if (isGuardTargetOrRecent(target, index, handles, local.distance(npc.tile), now < afkUntil)) return npc;
		}
		return null;
	}

	/** While the speech window is open, a near guard without a player target is also accepted. */
	static boolean isGuardTargetOrRecent(int target, Object index, Object[] handles,
			double distance, boolean recent) {
		if (isGuardTarget(target, index, handles, distance)) return true;
		return recent && index != null && distance <= 24
				&& (target < 32_768 || target == 65_535);
	}

	static boolean isGuardTarget(int target, Object index, Object[] handles, double distance) {
		// Negative targets accept only adjacent guards; others must point at the given handle.
		if (index == null || distance > 24) return false;
		if (target < 0) return distance <= 3;
		int guardIndex = target - 32_768;
		return guardIndex >= 0 && handles != null && guardIndex < handles.length
				&& handles[guardIndex] == index;
	}

	/** Matches the NPC menu entry that verifies with the given guard. */
	static boolean isVerifyPrompt(RxpsClient.MenuEntry option, int guardIndex) {
		int action = option.opcode % 2_000;
		boolean npcAction = action == 20 || action == 412 || action == 225
				|| action == 965 || action == 478;
		return option.targetId == guardIndex && npcAction
				&& option.text.toLowerCase(java.util.Locale.ROOT).startsWith("verify-with ");
	}

	@Override public boolean verifyGuard(RxpsClient.Npc guard) throws Exception {
		client.checkThread();
		Object[] handles = (Object[]) RxpsClient.getField(client.client, "aN");
		if (guard.index < 0 || guard.index >= handles.length || handles[guard.index] != guard.raw) return false;
		try (RxpsClient.Scope ignored = client.new Scope()) {
			RxpsClient.put(client.client, "fx", 0);
			client.attackMethod.invoke(client.client,
					RxpsClient.getField(guard.raw, "aC"), guard.index,
					guard.tile.y - client.originY(), guard.tile.x - client.originX());
			return client.choose(option -> isVerifyPrompt(option, guard.index));
		}
	}

	@Override public String dialogue() throws Exception {
		return client.subtreeText(client.dialogueWidget());
	}
	@Override public boolean choose(Predicate<String> option) throws Exception {
		return client.chooseInWidget(client.dialogueWidget(), option);
	}
	@Override public boolean advance() throws Exception {
		return client.chooseInWidget(client.dialogueWidget(),
				text -> text.toLowerCase(java.util.Locale.ROOT).matches(".*(?:click here to continue|continue).*"));
	}
	@Override public boolean close() throws Exception { return client.close(); }

	@Override public String travelState() throws Exception {
		int controller = client.currentWidget();
		String state = "main=" + controller + ", dialogue=" + client.dialogueWidget();
		if (controller == 18_551) {
			Class<?> archive = Class.forName("rs.m.d.aw", false, client.classLoader);
			state += ", category=" + CategoryResolver.findCategoryField(archive).getInt(null)
					+ ", activity=" + client.widgetText(55_029);
		}
		return state;
	}

	@Override public boolean travel() throws Exception {
		// In the travel interface: pick the Medium category, then Barrows, then teleport.
		if (client.currentWidget() == 18_551) {
			Class<?> archive = Class.forName("rs.m.d.aw", false, client.classLoader);
			if (CategoryResolver.findCategoryField(archive).getInt(null) != 2)
				return client.clickWhere(55_018, -1,
						option -> option.widgetId == 55_018 && option.text.toLowerCase(java.util.Locale.ROOT).contains("medium"));
			if (!client.widgetText(55_029).equalsIgnoreCase("Barrows"))
				return client.chooseInWidget(18_551, option -> option.equalsIgnoreCase("Barrows"));
			return client.clickWhere(55_012, -1, option -> option.widgetId == 55_012
					&& option.text.toLowerCase(java.util.Locale.ROOT).contains("teleport to this activity"));
		}
		if (client.dialogueWidget() >= 0 && advance()) return true;
		if (client.currentWidget() >= 0) return client.close();
		int[] components = (int[]) RxpsClient.getField(client.client, "fv");
		if (components != null && components.length > 6) {
			for (int trigger : client.childIds(components[6])) {
				if (!CategoryResolver.isTrackedCategoryId(trigger)) continue;
				boolean opened = client.clickWhere(trigger, -1,
						option -> option.widgetId == trigger && (option.opcode == 315 || option.opcode == 646));
				if (opened) return true;
			}
		}
		return client.chooseWhere(text -> text.toLowerCase(java.util.Locale.ROOT).contains("money making"));
	}

	@Override public boolean home() throws Exception {
		if (client.currentWidget() >= 0 && client.close()) return true;
		if (client.chooseWhere(text -> text.toLowerCase(java.util.Locale.ROOT).contains("home teleport")))
			return true;
		if (RxpsClient.cleanText(RxpsClient.getField(client.client, "ag")).isEmpty()) {
			RxpsClient.put(client.client, "ag", "::home");
			return true;
		}
		return false;
	}

	@Override public boolean bankOpen() throws Exception {
		return client.childIds(client.currentWidget()).contains(5_382);
	}

	@Override public boolean openBank() throws Exception {
		if (client.dialogueWidget() >= 0 && advance()) return true;
		for (RxpsClient.Npc banker : client.npcs()) {
			if (!banker.name.toLowerCase(java.util.Locale.ROOT).contains("banker")) continue;
			try (RxpsClient.Scope ignored = client.new Scope()) {
				RxpsClient.put(client.client, "fx", 0);
				client.attackMethod.invoke(client.client,
						RxpsClient.getField(banker.raw, "aC"), banker.index,
						banker.tile.y - client.originY(), banker.tile.x - client.originX());
				if (client.choose(option -> option.targetId == banker.index
						&& option.text.toLowerCase(java.util.Locale.ROOT).startsWith("bank ")))
					return true;
			}
		}
		for (RxpsClient.ObjectInfo booth : client.objects(name ->
				name.toLowerCase(java.util.Locale.ROOT).matches(".*(?:bank booth|bank chest).*"))) {
			for (String action : new String[] {"Bank", "Use-quickly", "Use"}) {
				if (booth.has(action)) return client.object(booth, action);
			}
		}
		return false;
	}

	@Override public boolean deposit(RxpsClient.Item item) throws Exception {
		if (!bankOpen()) return false;
		return client.clickWhere(5_064, item.slot, option -> option.widgetId == 5_064
				&& option.targetId == item.id && option.slot == item.slot
				&& option.text.toLowerCase(java.util.Locale.ROOT).matches("deposit[- ]all .*"));
	}

	@Override public boolean withdraw(int item) throws Exception {
		if (!bankOpen()) return false;
		for (RxpsClient.Item candidate : bank()) {
			if (candidate.id == item) return client.clickWhere(5_382, candidate.slot,
					option -> option.widgetId == 5_382 && option.targetId == item && option.slot == candidate.slot
					&& option.text.toLowerCase(java.util.Locale.ROOT).matches("withdraw[- ]1 .*"));
		}
		return false;
	}

	@Override public List<RxpsClient.Item> bank() throws Exception {
		return client.items(5_382);
	}

	@Override public boolean bankAll() throws Exception {
		return bankOpen() && client.clickWhere(26_012, -1,
				option -> option.widgetId == 26_012
						&& option.text.toLowerCase(java.util.Locale.ROOT).startsWith("deposit carried items"));
	}

	@Override public boolean loadoutOpen() throws Exception { return client.currentWidget() == 26_999; }

	@Override public boolean openLoadouts() throws Exception {
		return bankOpen() && client.clickWhere(5_294, -1, option -> option.widgetId == 5_294
				&& option.text.toLowerCase(java.util.Locale.ROOT).contains("view bank loadouts"));
	}

	@Override public boolean loadoutSelected(String loadout) throws Exception {
		return loadoutOpen() && client.widgetText(56_033).replaceFirst("(?i)^bank loadout\\s*:\\s*", "")
				.equalsIgnoreCase(loadout.trim());
	}

	@Override public boolean selectLoadout(String loadout) throws Exception {
		return loadoutOpen() && client.chooseInWidget(26_999, option -> option.equalsIgnoreCase(loadout.trim()));
	}

	@Override public boolean withdrawLoadout() throws Exception {
		return loadoutOpen() && client.clickWhere(56_023, -1, option -> option.widgetId == 56_023
				&& option.text.toLowerCase(java.util.Locale.ROOT).startsWith("withdraw this loadout"));
	}

	@Override public List<RxpsClient.Item> loadoutInventory() throws Exception {
		return loadoutOpen() ? client.items(56_031) : Collections.emptyList();
	}

	@Override public List<RxpsClient.Item> loadoutEquipment() throws Exception {
		return loadoutOpen() ? client.items(56_032) : Collections.emptyList();
	}

	@Override public List<RxpsClient.Item> equipment() throws Exception {
		return client.items(1_688);
	}

	@Override public List<String> messages() throws Exception {
		List<String> result = new ArrayList<>();
		for (ChatParser.ChatMessage message : messageLog.parse(
				(int[]) RxpsClient.getField(client.client, "dP"),
				(String[]) RxpsClient.getField(client.client, "dR"),
				(String[]) RxpsClient.getField(client.client, "dS"))) {
			if (message.isValid()) result.add(message.text);
		}
		return result;
	}
}
