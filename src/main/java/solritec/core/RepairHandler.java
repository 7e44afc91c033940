/*
 * Runs the bank Repairs conversation before a broken loadout is restored, paying with coins first
 * and blood shards as the fallback. performRepairs opens the bank, selects the all-items tab and
 * stores a session holding the bank values shown at that moment. It then hands the session to
 * repairLoop together with a host that does every game read and click. repairLoop keeps the state
 * machine: request the option, parse a coin and shard quote from dialogue text with the static
 * matchers, pay once, then wait for a repaired or no-repair reply, or for broken values to turn
 * into repaired ones. The session lives in a static field until reset, so re-entering after
 * payment only verifies and never pays again.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Performs the Bank Repairs state machine for the Impling loadout.
 */
final class RepairHandler {
	/**
	 * The amount is either comma-grouped thousands, a lone 0, or plain digits with no leading
	 * zero. The lookbehind stops a match from starting inside a longer number, so "12,500 coins"
	 * yields 12,500 and never 500.
	 */
	private static final Pattern coinsPattern = Pattern.compile("(?<![\\d,])([1-9]\\d{0,2}(?:,\\d{3})+|0|[1-9]\\d*) coins\\b");
	private static final Pattern shardsPattern = Pattern.compile("(?<![\\d,])([1-9]\\d{0,2}(?:,\\d{3})+|0|[1-9]\\d*) blood shards\\b");
	/**
	 * Null means no repair is in progress; performRepairs creates it on the first call and reset
	 * clears it.
	 */
	private static RepairSession session;
	private static final ChatParser chatParser = new ChatParser();
	/**
	 * Used only so the dialogue is logged when its normalized text changes.
	 */
	private static String lastDialogue = "";
	/**
	 * Lazily filled cache of names by base item id, so each id's definition is loaded once.
	 */
	private static final Map<Integer, String> itemNames = new HashMap<>();

	private RepairHandler() {
	}

	/**
	 * A trailing "[ctrl+r]" hint is removed, then the whole normalized text must be "repair
	 * items", "repair items." or "repairs".
	 */
	static boolean isRepairOption(String text) {
		return SlayerTasks.normalize(text).replaceAll("\\s*\\[ctrl\\+r\\]$", "").trim()
				.matches("repair items\\.?|repairs");
	}

	/**
	 * The normalized text must contain a quote phrase and exactly one coin amount; "... repair all
	 * of your items for 1,250 coins" gives 1250, while a text with two amounts gives -1.
	 */
	static long parseCoinQuote(String text) {
		String normalized = SlayerTasks.normalize(text);
		if (!normalized.matches(".*\\b(?:i can repair all of your items for|repair (?:all )?(?:your )?items for)\\s*:?.*")) {
			return -1;
		}
		Matcher matcher = coinsPattern.matcher(normalized);
		long result = -1;
		int count = 0;
		while (matcher.find()) {
			try {
				result = Long.parseLong(matcher.group(1).replace(",", ""));
				count++;
			} catch (NumberFormatException e) {
				// Only digits and commas are captured, so this is reached only when the amount
				// exceeds the long range.
				return -1;
			}
		}
		return count == 1 ? result : -1;
	}

	/**
	 * The text after "pay " must be exactly an amount and "coins", since matches() covers the
	 * whole rest; "pay 1,250 coins" equals 1250, but "pay 1,250 coins now" fails.
	 */
	static boolean isCoinPayment(String text, long expected) {
		String normalized = SlayerTasks.normalize(text);
		if (!normalized.startsWith("pay ")) return false;
		Matcher matcher = coinsPattern.matcher(normalized.substring(4));
		if (!matcher.matches()) return false;
		try {
			return Long.parseLong(matcher.group(1).replace(",", "")) == expected;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A shard amount counts only when the same text also passes parseCoinQuote, so a dialogue
	 * without a coin quote always yields -1 here.
	 */
	static long parseShardQuote(String text) {
		if (parseCoinQuote(text) < 0) return -1;
		Matcher matcher = shardsPattern.matcher(SlayerTasks.normalize(text));
		long result = -1;
		int count = 0;
		while (matcher.find()) {
			try {
				result = Long.parseLong(matcher.group(1).replace(",", ""));
				count++;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return count == 1 ? result : -1;
	}

	static boolean isShardPayment(String text, long expected) {
		String normalized = SlayerTasks.normalize(text);
		if (!normalized.startsWith("pay ")) return false;
		Matcher matcher = shardsPattern.matcher(normalized.substring(4));
		if (!matcher.matches()) return false;
		try {
			return Long.parseLong(matcher.group(1).replace(",", "")) == expected;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Fallback for a dialogue that offers payment options and no quote sentence. Lines "pay 1,000
	 * coins" and "pay 40 blood shards" give {1000, 40}; a missing or repeated option gives {-1,
	 * -1}.
	 */
	static long[] parseQuotePair(String text) {
		long[] result = {-1, -1};
		int[] counts = {0, 0};
		for (String line : text.split("\\R")) {
			String normalized = SlayerTasks.normalize(line);
			if (!normalized.startsWith("pay ")) continue;
			for (int i = 0; i < 2; i++) {
				Matcher matcher = (i == 0 ? coinsPattern : shardsPattern).matcher(normalized.substring(4));
				if (!matcher.matches()) continue;
				try {
					result[i] = Long.parseLong(matcher.group(1).replace(",", ""));
					counts[i]++;
				} catch (NumberFormatException e) {
					return new long[] {-1, -1};
				}
			}
		}
		return counts[0] == 1 && counts[1] == 1 ? result : new long[] {-1, -1};
	}

	static boolean isNoRepairNeeded(String text) {
		return SlayerTasks.normalize(text).matches(".*\\b(?:(?:you have )?no items (?:in your bank )?(?:that |which )?(?:need|require) repair(?:ing|s)?|you (?:have no|don't have any|do not have any) (?:broken|damaged|repairable) (?:items|equipment|gear)|you (?:don't|do not) have any items (?:in your bank )?(?:that |which )?(?:need|require) repair(?:ing|s)?|you (?:don't|do not) have any items in your bank to repair|none of your items (?:need|require) repair(?:ing|s)?|(?:you have )?nothing (?:in your bank )?(?:that needs|to) repair|all (?:of )?your items are already repaired)\\b.*");
	}

	static boolean isRepairDone(String text) {
		String normalized = SlayerTasks.normalize(text);
		// Any negation or requirement word vetoes the match, whatever the rest of the sentence
		// says.
		if (normalized.matches(".*\\b(?:not|can't|cannot|couldn't|unable|failed|need|requires?)\\b.*")) return false;
		return normalized.matches(".*\\b(?:(?:you have |you've |successfully )?repaired (?:all (?:of )?)?(?:your |the )?(?:items|equipment|gear)|(?:all (?:of )?)?your (?:items|equipment|gear) (?:have been|were|are now) (?:successfully )?repaired)\\b.*");
	}

	/**
	 * Both a shortfall phrase and a currency or repair word are required, so "not enough" alone
	 * does not count as a refusal.
	 */
	static boolean isPaymentRefused(String text) {
		String normalized = SlayerTasks.normalize(text);
		return normalized.matches(".*\\b(?:not enough|insufficient|don't have enough|do not have enough|cannot afford|can't afford)\\b.*")
				&& normalized.matches(".*\\b(?:coins|money|funds|blood shards|repair|afford)\\b.*");
	}

	/**
	 * A name counts as broken when it holds "broken" or "damaged" as whole words, or "(b)"
	 * anywhere.
	 */
	static boolean isBrokenItem(String text) {
		return SlayerTasks.normalize(text).matches(".*(?:\\b(?:broken|damaged)\\b|\\(b\\)).*");
	}

	static boolean hasBrokenItems(boolean repairRequired,
			List<SpawnActions.InventoryItem> inventory,
			List<SpawnActions.InventoryItem> equipment) {
		return repairRequired || inventory.stream().anyMatch(item -> isBrokenItem(item.name))
				|| equipment.stream().anyMatch(item -> isBrokenItem(item.name));
	}

	/**
	 * Bracketed markers are removed first, then bare words, then spaces are collapsed, so a
	 * normalized "dragon axe (broken)" and "dragon axe" share one key.
	 */
	static String stripBrokenMarkers(String text) {
		return SlayerTasks.normalize(text)
				.replaceAll("\\((?:b|broken|damaged)\\)", "")
				.replaceAll("\\b(?:broken|damaged)\\b", "")
				.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Completion is proven only by a server no-repair/done reply or by broken
	 * displayed bank values changing to non-broken values after payment.
	 */
	static void repairLoop(RepairSession session, RepairHost host) throws Exception {
		// A finished session returns at once, and a stored failure is thrown again, so a later
		// call never resumes a payment that already failed.
		if (session.done) return;
		if (!session.failure.isEmpty()) throw new ThievingAgent.RunStopException(session.failure);
		// Twenty seconds is a timeout guard for the whole repair exchange.
		long deadline = host.time() + 20_000;
		// Time when repaired values were first seen after payment; -1 while they are not visible.
		long paidDoubleSeenAt = -1;
		while (host.active() && host.time() < deadline) {
			host.checkpoint();
			if (!session.requested) {
				if (host.request()) {
					session.requested = true;
					session.requestTime = host.time();
					session.requests++;
					host.pause(200);
					continue;
				}
				// request returns false when the bank root or the Repairs option was not found, so
				// nothing was clicked.
				throw new ThievingAgent.RunStopException("Bank Repairs button was not recognized; no loadout was spawned.");
			}
			RepairState state = host.state();
			// Copied so that adding the dialogue does not change the state's own message list.
			List<String> replies = new ArrayList<>(state.messages);
			if (!state.dialogue.isEmpty()) replies.add(state.dialogue);
			// After payment, a server "repaired" reply proves completion.
			if (session.paid && replies.stream().anyMatch(RepairHandler::isRepairDone)) {
				session.done = true; return;
			}
			// Once shards are in use, a refusal that mentions coins is ignored, since it refers to
			// the earlier coin attempt.
			if (replies.stream().anyMatch(reply -> isPaymentRefused(reply)
					&& (!session.useShards || !SlayerTasks.normalize(reply).contains("coins")))) {
				if (!session.useShards) {
					// A refused coin payment switches to blood shards with a fresh request.
					session.useShards = true;
					session.paid = false;
					session.requested = false;
					session.nextSent = false;
					// The request count restarts, so the shard attempt gets its own allowance of
					// three requests.
					session.requests = 0;
					host.pause(200);
					continue;
				}
				session.failure = "Repair could not be paid with coins or blood shards. "
						+ "Add funds, then Stop/Play; the broken loadout was not spawned.";
				throw new ThievingAgent.RunStopException(session.failure);
			}
			for (String reply : replies) {
				// A no-repair reply ends the repair only before payment; after payment only a
				// repaired reply or the visible values can finish it.
				if (!session.paid && isNoRepairNeeded(reply)) {
					session.done = true;
					// This is safe only when the active reply is itself the recognized
					// no-repair reply. Dialogue may wait for Space and complete; log/chat
					// residue must not send an unrequested keystroke.
					if (isNoRepairNeeded(state.dialogue)) host.next();
					return;
				}
			}
			if (session.paid) {
				// The broken baseline items must show as repaired for 750 ms.
				boolean repairVisible = state.inventory != null && state.inventory.covers(session.inventory);
				// Any poll without visible repair restarts the window: seen at 1000, 1200, missing
				// at 1400, seen again at 1600, it completes at 2350 or later.
				if (!repairVisible) { paidDoubleSeenAt = -1; }
				else {
					if (paidDoubleSeenAt < 0) paidDoubleSeenAt = host.time();
					if (host.time() - paidDoubleSeenAt >= 750) {
					session.done = true;
					return;
				}
			} }
			else {
				// The shard quote depends on the coin quote sentence. When that sentence is
				// absent, both values come from the option lines together.
				long shards = parseShardQuote(state.dialogue);
				long cost = parseCoinQuote(state.dialogue);
				if (cost < 0) {
					long[] both = parseQuotePair(state.dialogue);
					cost = both[0]; shards = both[1];
				}
			if (cost >= 0) {
					// The first quote seen is kept across requests; any different later amount
					// stops the run before any payment.
					if (session.coinQuote >= 0 && session.coinQuote != cost) {
						session.failure = "Repair quote changed; no payment was sent. Stop/Play to request a new quote.";
						throw new ThievingAgent.RunStopException(session.failure);
					}
					session.coinQuote = cost;
					if (shards >= 0) {
						if (session.shardQuote >= 0 && session.shardQuote != shards) {
							session.failure = "Blood-shard repair quote changed; no payment was sent.";
							throw new ThievingAgent.RunStopException(session.failure);
						}
						session.shardQuote = shards;
					}
					// The dialogue is advanced once per request, and nextSent is cleared whenever
					// a new request starts.
					if (!session.nextSent && host.next()) session.nextSent = true;
				}
				// Each currency is paid at most once through coinPaid and shardPaid. The callback
				// handed to the host is what sets paid, so a host that reports success without
				// running it stops the run.
				if (session.useShards ? (session.shardQuote >= 0 && !session.shardPaid
						&& host.payShards(session.shardQuote, () -> { session.paid = true; session.shardPaid = true; }))
						: (session.coinQuote >= 0 && !session.coinPaid
						&& host.pay(session.coinQuote, () -> { session.paid = true; session.coinPaid = true; }))) {
					if (!session.paid) throw new ThievingAgent.RunStopException("Repair payment dispatch was not acknowledged locally.");
				} else if (!session.paid && host.time() - session.requestTime >= 3000) {
					// No actionable quote within three seconds: request again.
					if (!session.useShards && !session.coinPaid && session.shardQuote >= 0 && session.requests >= 2) {
						session.useShards = true; session.requests = 0;
					}
					// A request counts toward this limit only since the last currency switch, so a
					// third one with no payable quote stops the run.
					if (session.requests >= 3) {
						throw new ThievingAgent.RunStopException(
								"Repairs did not provide an actionable quote after three requests; no payment was repeated.");
					}
					// Clearing requested makes the next pass open a fresh Repairs conversation.
					session.requested = false; session.nextSent = false;
				}
			}
			host.pause(200);
		}
		// Leaving the loop because the run is no longer active is told apart from a timeout, and
		// the timeout message depends on whether payment was sent.
		if (!host.active()) throw new ThievingAgent.NotRunningException();
		throw new ThievingAgent.RunStopException(session.paid
				? "Repair payment is awaiting confirmation; neither another payment nor a currency fallback will be sent without a refusal."
				: "Bank Repairs did not provide a recognized repair quote/no-repair reply; the loadout was not spawned.");
	}

	/** Forgets the current repair session. */
	static void reset() {
		session = null;
	}

	/**
	 * Runs the bank repair for the current session, starting one if none exists.
	 */
	static void performRepairs(long runId) throws Exception {
		// Only the first call for a session opens the bank, checks for a stray dialogue and
		// captures the baseline.
		if (session == null) {
			BankHelper.closeBankPrompt(runId);
			ImplingLoadout.openBank(runId, "Impling repairs");
			ThievingAgent.waitUntil(runId, SharedSafety::isHomeArrived,
					5_000, "The bank approach did not settle before the repair check.");
			if (BankHelper.getOpenId() != -1) throw new ThievingAgent.RunStopException(
					"An unrelated bank dialogue is open before Repairs.");
			selectAllTabs(runId);
			// Capture the baseline immediately after selecting the
			// all-items tab.
			RepairSession[] created = new RepairSession[1];
			// The lambda writes into a one-element array because a captured local must be
			// effectively final. If readRepairInventory returns null, covers can never succeed, so
			// only a server reply can confirm a payment.
			GameThreadDispatcher.runOnGameThread(() -> created[0] =
					new RepairSession(readRepairInventory()));
			session = created[0];
			// Draining the chat right after the reset leaves only replies that arrive after this
			// point for repairLoop to read.
			chatParser.reset();
			// Consume the chat already present so later reads see only new replies.
			GameThreadDispatcher.runOnGameThread(() -> BarrowsProgress
					.collectItems(ThievingAgent.client, chatParser));
		} else if (session.paid && !BankOpening.isBankRoot(BankHelper.getPrimaryId())) {
			// After payment, only reopen the bank to verify; no new request or
			// payment is sent here.
			ImplingLoadout.openBank(runId, "Confirming Impling repairs");
			selectAllTabs(runId);
		}
		// Captured in a local so the host lambdas and the final log keep this session even if
		// reset runs meanwhile.
		RepairSession current = session;
		ThievingAgent.setStatus(current.paid
				? "Implings: verifying the repair; no repeat payment..."
				: current.useShards
				? "Implings: coins unavailable; bank Repairs, then blood shards (option 2)..."
				: "Implings: bank Repairs; coins first, blood shards as fallback...");
		repairLoop(current, new RepairHost() {
			public boolean active() { return ThievingAgent.isRunCurrent(runId); }
			public long time() { return ThievingAgent.nowMillis(); }
			public void checkpoint() throws Exception {
				ThievingAgent.checkRunning(runId);
				if (!SharedSafety.isHomeArrived()) {
					throw new ThievingAgent.RunStopException("Repair requires a settled home arrival.");
				}
			}
			// All reads run on the game thread, and checkpoint runs there too, so a stopped run or
			// a moved player aborts the read.
			public RepairState state() throws Exception {
				RepairState[] result = new RepairState[1];
				GameThreadDispatcher.runOnGameThread(() -> {
					checkpoint();
					List<String> messages = new ArrayList<>();
					for (ChatParser.ChatMessage message : BarrowsProgress
							.collectItems(ThievingAgent.client, chatParser)) {
						if (message.isGameMessage()) {
							messages.add(message.text);
							ThievingAgent.log("Impling repair reply: "
									+ SlayerTasks.clean(message.text));
						}
					}
					// The dialogue text is empty when no dialogue is open.
					String dialogue = BankHelper.getOpenId() < 0 ? ""
							: BankHelper.getAllNames(BankHelper.getOpenId());
					String normalizedDialogue = SlayerTasks.normalize(dialogue);
					if (!normalizedDialogue.equals(lastDialogue) && !normalizedDialogue.isEmpty()) {
						lastDialogue = normalizedDialogue;
						ThievingAgent.log("Impling repair dialogue: root="
								+ BankHelper.getOpenId() + " "
								+ normalizedDialogue.substring(0, Math.min(500, normalizedDialogue.length())));
					}
					// Bank values are read only after payment, since that is the only time
					// repairLoop compares them.
					result[0] = new RepairState(dialogue, messages, current.paid ? readRepairInventory() : null);
				});
				return result[0];
			}
			// Any open prompt is closed and the bank root reopened on the all-items tab. Returns
			// true only when a reachable entry passes isRepairOption and the click on it succeeds.
			public boolean request() throws Exception {
				if (BankHelper.getOpenId() >= 0) BankHelper.closeBankPrompt(runId);
				// Start every new Repairs conversation from the root bank.
				ImplingLoadout.openBank(runId, "Impling repairs");
				ThievingAgent.waitUntil(runId, SharedSafety::isHomeArrived,
						5_000, "Repair bank approach is still moving.");
				selectAllTabs(runId);
				int root = BankHelper.getPrimaryId();
				if (!BankOpening.isBankRoot(root)) return false;
				for (int id : BankHelper.collectReachable(root)) {
					if (isRepairOption(BankHelper.getItemName(id))
							&& BankHelper.clickItemWhere(runId, root, id,
							RepairHandler::isRepairOption,
							RepairHandler::isRepairOption)) return true;
				}
				return false;
			}
			public boolean next() throws Exception {
				return BankHelper.getOpenId() >= 0
						&& BankHelper.dismissContinue(runId);
			}
			// Only an option whose text pays exactly the quoted amount is used. The submitted
			// action runs inside the callback given to tryInteractWhere, and that is what marks
			// the session paid.
			public boolean pay(long cost, ThievingAgent.Action submitted) throws Exception {
				int dialogue = BankHelper.getOpenId();
				if (dialogue < 0) return false;
				for (int id : BankHelper.collectReachable(dialogue)) {
					if (isCoinPayment(BankHelper.getItemName(id), cost)) {
						return BankHelper.tryInteractWhere(runId, dialogue, id,
								value -> isCoinPayment(value, cost),
								value -> isCoinPayment(value, cost),
								() -> {
									submitted.run();
									ThievingAgent.log("Impling repair: coin payment dispatched for "
											+ cost + "; waiting for server/item confirmation.");
								});
					}
				}
				return false;
			}
			public boolean payShards(long quantity, ThievingAgent.Action submitted) throws Exception {
				int dialogue = BankHelper.getOpenId();
				if (dialogue < 0) return false;
				for (int id : BankHelper.collectReachable(dialogue)) {
					if (isShardPayment(BankHelper.getItemName(id), quantity)) {
						return BankHelper.tryInteractWhere(runId, dialogue, id,
								value -> isShardPayment(value, quantity),
								value -> isShardPayment(value, quantity),
								() -> {
									submitted.run();
									ThievingAgent.log("Impling repair: blood-shard payment dispatched for "
											+ quantity + "; waiting for server/item confirmation.");
								});
					}
				}
				return false;
			}
			public void pause(long milliseconds) throws Exception {
				ThievingAgent.pause2(runId, milliseconds);
			}
		});
		// current.paid separates a confirmed payment from a no-repair finish, and useShards names
		// the currency used.
		ThievingAgent.log("Impling repair complete: "
				+ (current.paid
				? (current.useShards ? "blood-shard" : "coin") + " repair confirmed"
				: "no damaged items need repair")
				+ "; ready to restore the saved loadout.");
		BankHelper.closeBankPrompt(runId);
	}

	/** Reads the item values shown in the all-items bank tab. */
	private static RepairInventory readRepairInventory() throws Exception {
		// Returns null unless the bank root is open, the container with that id is reachable, and
		// the client field equals -1.
		if (!BankOpening.isBankRoot(BankHelper.getPrimaryId())
				|| !BankHelper.collectReachable(BankHelper.getPrimaryId()).contains(5382)
				|| ThievingAgent.toInt(ThievingAgent.getField2(
				ThievingAgent.client, "nativeBankTab")) != -1) return null;
		Object bankItemContainer = ThievingAgent.getWidget(5382);
		int[] itemIds = (int[]) ThievingAgent.getField2(bankItemContainer, "az");
		int[] displayedQuantities = (int[]) ThievingAgent.getField2(bankItemContainer, "ax");
		// The id and quantity arrays are read as parallel; a missing array or a length mismatch
		// gives null.
		if (itemIds == null || displayedQuantities == null || itemIds.length != displayedQuantities.length) {
			return null;
		}
		RepairInventory inventory = new RepairInventory();
		for (int i = 0; i < itemIds.length; i++) {
			if (itemIds[i] <= 0 || displayedQuantities[i] <= 0) continue;
			// Stored ids are one greater than the id used for the name lookup.
			int baseId = itemIds[i] - 1;
			String name = itemNames.get(baseId);
			if (name == null) {
				name = SpawnActions.loadNativeItem(baseId).name;
				itemNames.put(baseId, name);
			}
			inventory.add(name, displayedQuantities[i]);
		}
		return inventory;
	}

	private static void selectAllTabs(long runId) throws Exception {
		GameThreadDispatcher.runOnGameThread(() -> {
			ThievingAgent.checkRunning(runId);
			if (!BankOpening.isBankRoot(BankHelper.getPrimaryId())) {
				throw new ThievingAgent.RunStopException("Repair bank closed before selecting all tabs.");
			}
			ThievingAgent.client.getClass().getMethod("l", int.class).invoke(ThievingAgent.client, -1);
		});
		// The 250 ms pause comes after the game-thread call, before callers read the bank.
		ThievingAgent.pause2(runId, 250);
	}

	/**
	 * Bank values split by whether the name carries a broken marker, keyed by the stripped name
	 * and summed per key.
	 */
	static final class RepairInventory {
		final Map<String, Long> brokenValues = new HashMap<>();
		final Map<String, Long> otherValues = new HashMap<>();
		void add(String name, long value) {
			if (value <= 0) return;
			(isBrokenItem(name) ? brokenValues : otherValues)
					.merge(stripBrokenMarkers(name), value, Long::sum);
		}
		/**
		 * Every broken baseline name must show no broken value now, and its non-broken value must
		 * have grown by at least the broken amount. With a baseline of broken x=1 and other x=0,
		 * the current values broken x=0 and other x=1 pass. An empty or null baseline never
		 * passes.
		 */
		boolean covers(RepairInventory other) {
			if (other == null || other.brokenValues.isEmpty()) return false;
			for (Map.Entry<String, Long> entry : other.brokenValues.entrySet()) {
				if (brokenValues.getOrDefault(entry.getKey(), 0L) > 0
						|| otherValues.getOrDefault(entry.getKey(), 0L)
						- other.otherValues.getOrDefault(entry.getKey(), 0L) < entry.getValue()) return false;
			}
			return true;
		}
	}

	static final class RepairState {
		final String dialogue;
		final List<String> messages;
		final RepairInventory inventory;
		RepairState(String dialogue, List<String> messages, RepairInventory inventory) {
			this.dialogue = dialogue;
			this.messages = messages;
			this.inventory = inventory;
		}
	}

	/**
	 * The default payShards returns false, so a host without shard support never pays in shards.
	 */
	interface RepairHost {
		boolean active();
		long time();
		void checkpoint() throws Exception;
		RepairState state() throws Exception;
		boolean request() throws Exception;
		boolean next() throws Exception;
		boolean pay(long cost, ThievingAgent.Action submitted) throws Exception;
		default boolean payShards(long quantity, ThievingAgent.Action submitted) throws Exception {
			return false;
		}
		void pause(long milliseconds) throws Exception;
	}

	static final class RepairSession {
		final RepairInventory inventory;
		boolean requested;
		boolean nextSent;
		boolean paid;
		boolean done;
		boolean useShards;
		boolean coinPaid;
		boolean shardPaid;
		/**
		 * -1 marks a quote that has not been seen yet; both are checked before any payment.
		 */
		long coinQuote = -1;
		long shardQuote = -1;
		long requestTime;
		int requests;
		String failure = "";
		RepairSession(RepairInventory inventory) { this.inventory = inventory; }
	}
}
