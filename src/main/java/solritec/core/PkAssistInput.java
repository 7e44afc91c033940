package solritec.core;

import java.lang.reflect.Array;
import java.util.Locale;

// ────────────────────────────────────────────────────────────────
// Authorized PK Assistant input executor
// ────────────────────────────────────────────────────────────────
final class PkAssistInput implements PkAssistant.GameGateway {
	final GameBinding bot;
	final boolean vipLooter;

	PkAssistInput(GameBinding bot) {
		this(bot, false);
	}

	PkAssistInput(GameBinding bot, boolean vipLooter) {
		this.bot = bot;
		this.vipLooter = vipLooter;
	}

	@Override
	public boolean authorized() {
		return MembershipGate.active() && MembershipGate.isAuthorizedForSelected()
				&& MembershipGate.hasVip()
				&& MembershipGate.isAuthorizedAt(vipLooter ? "roat.viplooter" : "roat.pkassist", System.currentTimeMillis())
				&& (!vipLooter || bot.vipLootReady());
	}

	void ensureLoggedIn() throws Exception {
		bot.checkGameThread();
		if (!authorized() || bot.verifyingLogout
				|| bot.snapshot == null || !bot.snapshot.logged || bot.snapshot.dead
				|| bot.snapshot.bank || bot.snapshot.restricted || bot.sceneBlocked())
			throw new IllegalStateException("PK Assistant input is unavailable in the current account or scene.");
	}

	int getSelectedSpell() throws Exception {
		Object spellHolder = ReflectUtil.readField(bot.client, "VuPhcJ");
		return spellHolder == null ? -1 : ReflectUtil.toInt(
				ReflectUtil.method(spellHolder.getClass(), "VNqAWTe", int.class)
						.invoke(spellHolder, 6));
	}

	String itemName(int itemId) throws Exception {
		if (itemId < 0) return "";
		Object composition = ReflectUtil.method(bot.client.getClass(), "BiP", int.class)
				.invoke(bot.client, itemId);
		return composition == null ? "" : ReflectUtil.cleanText(ReflectUtil.callAnnotated(composition, "name"));
	}

	String describeItem(Object cachedDefinition) throws Exception {
		int itemId = getItemId(cachedDefinition);
		return itemId == 29_000 ? "Eclipse atlatl" : itemName(itemId);
	}

	int getItemId(Object cachedDefinition) {
		try {
			int[] parameters = (int[]) ReflectUtil.readField(cachedDefinition, "HvzQm");
			return parameters != null && parameters.length > 3 && parameters[3] >= 0
					? parameters[3] : -1;
		} catch (Exception ignored) {
			return -1;
		}
	}

	@Override
	public PkAssistant.CharacterState read(long now) throws Exception {
		bot.inputBlocked = false;
		bot.readActive = true;
		RaidBot.Snapshot snapshot = bot.snapshot(now);
		PkAssistant.CharacterState state = new PkAssistant.CharacterState();
		state.frame = snapshot;
		if (!snapshot.logged) return state;
		state.characterName = WeaponHelper.cleanName(ReflectUtil.cleanText(
				ReflectUtil.readField(ReflectUtil.callAnnotated(bot.client, "localPlayer"), "lLE")));
		state.spellIndex = getSelectedSpell();
		for (RaidBot.InventoryItem equipped : snapshot.equipped) if (equipped.slot == 3) state.weapon = equipped.name;
		if (snapshot.interacting >= 0x8000) {
			int targetIndex = snapshot.interacting - 0x8000;
			for (Competitors.Competitor target : snapshot.competitors) if (target.index == targetIndex
					&& target.visible != 0) {
				state.target = target;
				state.actionText = describeItem(target.actor);
				break;
			}
		}
		String targetText = ReflectUtil.readFieldInt(bot.client, "KMTk") == 1
				? ReflectUtil.cleanLowerText(ReflectUtil.readField(bot.client, "OhRT")) : "";
		if (!targetText.isEmpty() && (ReflectUtil.readFieldInt(bot.client, "wXTIpC") & 8) != 0) {
			Object[] definitions = (Object[]) ReflectUtil.readField(bot.itemSource, "BCd");
			for (int slot : bot.slotsFor(state.spellIndex)) {
				Object definition = definitions[slot];
				String name = ReflectUtil.cleanLowerText(ReflectUtil.readField(definition, "qdXcfGFX"));
				if (ReflectUtil.readFieldInt(definition, "BwAYMx") == 2
						&& !WeaponHelper.isUtilitySpell(name) && !name.isEmpty() && targetText.contains(name)) {
					state.spellSlot = slot;
					break;
				}
			}
		}
		// varplayer 300 is special energy deci-percent in this client snapshot.
		state.energy = ReflectUtil.toInt(ReflectUtil.method(bot.client.getClass(), "cKHtldW", int.class)
				.invoke(bot.client, 300)) / 10;
		state.specialReady = ReflectUtil.toInt(ReflectUtil.method(bot.client.getClass(), "cKHtldW", int.class)
				.invoke(bot.client, 301)) == 1;
		// A special-attack percentage shown in the current tab's widgets overrides the value above.
		Object spellHolder = ReflectUtil.readField(bot.client, "VuPhcJ");
		int spellTab = spellHolder == null ? -1 : ReflectUtil.toInt(ReflectUtil.method(spellHolder.getClass(), "VNqAWTe", int.class).invoke(spellHolder, 0));
		for (int slot : bot.slotsFor(spellTab)) {
			int percent = WeaponHelper.parseSpecialPercent(bot.spellText(bot.spellDef(slot)));
			if (percent >= 0) {
				state.energy = percent;
				break;
			}
		}
		return state;
	}

	@Override
	public boolean equip(int inventoryIndex) throws Exception {
		ensureLoggedIn();
		RaidBot.InventoryItem item = bot.snapshot.inventoryItem(inventoryIndex);
		String verb = item == null ? null : LoadoutValidator.equipVerb(item);
		return verb != null && bot.perform(new RaidBot.Action(RaidBot.ActionType.ITEM, verb,
				item, bot.generationSource.getAsLong()));
	}

	@Override
	public boolean prayer(String name) throws Exception {
		ensureLoggedIn();
		return PrayerUtil.tryActivatePrayer(bot, name);
	}

	boolean isTargetValid(Competitors.Competitor snapshotTarget) throws Exception {
		if (snapshotTarget == null || snapshotTarget.visible == 0
				|| bot.snapshot.tile.distance(snapshotTarget.position) > 15.0) return false;
		Object[] players = (Object[]) ReflectUtil.callAnnotated(bot.client, "players");
		return players != null && snapshotTarget.index >= 0 && snapshotTarget.index < players.length
				&& players[snapshotTarget.index] == snapshotTarget.actor
				&& ReflectUtil.cleanText(ReflectUtil.readField(snapshotTarget.actor, "lLE"))
				.equals(snapshotTarget.name)
				&& bot.localTile(snapshotTarget.actor, bot.snapshot.baseX, bot.snapshot.baseY)
				.distance(snapshotTarget.position) <= 2.0;
	}

	boolean performOnTarget(Competitors.Competitor target, boolean spell) throws Exception {
		ensureLoggedIn();
		if (!isTargetValid(target)) return false;
		if (spell && (ReflectUtil.readFieldInt(bot.client, "KMTk") != 1
				|| (ReflectUtil.readFieldInt(bot.client, "wXTIpC") & 8) == 0)) return false;
		if (!spell && ReflectUtil.readFieldInt(bot.client, "KMTk") == 1) return false;
		try (GameBinding.ActionScope scope = bot.new ActionScope()) {
			sendClickAt(target);
			boolean accepted = bot.waitFor(scope.actionMark, click -> click.targetIndex == target.index
					&& (spell ? click.opcode % 2000 == 365
					: click.text.toLowerCase(Locale.ROOT).startsWith("attack ")));
			if (accepted) OverlayHints.drawMessageAt(bot, target.position, 65,
					spell ? "BOT cast" : "BOT attack");
			return accepted;
		}
	}

	void sendClickAt(Competitors.Competitor target) throws Exception {
		Class<?> sender = Class.forName("com.roatpkz.client.game.leio", false, bot.classLoader);
		ReflectUtil.method(sender, "LKLeepc", int.class, int.class, target.actor.getClass(), int.class)
				.invoke(null, target.position.x - bot.snapshot.baseX, target.index, target.actor,
						target.position.y - bot.snapshot.baseY);
	}

	@Override
	public boolean attack(Competitors.Competitor target) throws Exception {
		return performOnTarget(target, false);
	}

	@Override
	public boolean cast(Competitors.Competitor target) throws Exception {
		return performOnTarget(target, true);
	}

	@Override
	public boolean selectSpell(int widget, int selectedSpell) throws Exception {
		ensureLoggedIn();
		if (getSelectedSpell() != selectedSpell || !bot.slotsFor(selectedSpell).contains(widget)) return false;
		Object expected = bot.spellDef(widget);
		if (expected == null || ReflectUtil.readFieldInt(expected, "BwAYMx") != 2
				|| WeaponHelper.isUtilitySpell(ReflectUtil.cleanText(ReflectUtil.readField(expected, "qdXcfGFX")))) return false;
		return bot.waitFor(widget, -1, action -> action.widget == widget && action.opcode == 626);
	}

	@Override
	public boolean special() throws Exception {
		ensureLoggedIn();
		if (!Boolean.TRUE.equals(ReflectUtil.readField(bot.client, "BFRWq"))) return false;
		try (GameBinding.ActionScope scope = bot.new ActionScope()) {
			int slot = ReflectUtil.toInt(bot.menuInvoker.invoke(bot.client, "Use Special Attack", "", -1, -1, -1, -1, -1, false));
			if (slot < scope.actionMark) return false;
			Class<?> special = Class.forName("com.roatpkz.client.game.rwkgc", false, bot.classLoader);
			Object type = ReflectUtil.readField(special, "twcBE");
			if (!(type instanceof Enum<?>)
					|| !((Enum<?>) type).name().equals("SPEC_ORB_USE_SPECIAL_ATTACK")) return false;
			Array.set(ReflectUtil.readField(bot.client, "liX"), slot, type);
			return bot.waitFor(scope.actionMark, action -> action.slot == slot
					&& action.opcode == -1 && action.text.equals("Use Special Attack"));
		}
	}

	@Override
	public boolean escape(RaidBot.InventoryItem tab) throws Exception {
		ensureLoggedIn();
		RaidBot.InventoryItem current = bot.snapshot.inventoryItem(tab.itemId);
		String action = TeleportSaver.getTeleportAction(current);
		if (action == null || current.slot != tab.slot || current.containerId != 3_214) return false;
		if (bot.snapshot.menuOpen) {
			bot.cancelInput();
			bot.snapshot.menuOpen = Boolean.TRUE.equals(ReflectUtil.callAnnotated(bot.client, "isMenuOpen"));
		}
		if (ReflectUtil.readFieldInt(bot.client, "KMTk") == 1
				|| ReflectUtil.readFieldInt(bot.client, "dbWQYwRP") == 1) {
			// While something is selected, clear it with Cancel instead of using the tab.
			bot.sendMenu("Cancel", "", 1107, 0, 0, 0);
			return false;
		}
		return bot.perform(new RaidBot.Action(RaidBot.ActionType.ITEM, action,
				current, bot.generationSource.getAsLong()));
	}

	@Override
	public void cancel() throws Exception {
		bot.cancelInput();
	}

	@Override
	public boolean logout() throws Exception {
		return bot.logoutForVerification();
	}
}
