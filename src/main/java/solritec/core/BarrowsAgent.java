/*
 * Automates a Barrows session: runLoop hands BarrowsRunner a host whose callbacks go home, bank,
 * reuse or spawn a combat loadout, teleport to the mounds and run rounds. Each round hands
 * BarrowsRoute callbacks that dig mounds, search coffins, take the tunnel, fight brothers and loot
 * the chest. All state is static and shared by the loop, the chat callbacks and tasks run on the
 * game thread. The chat handlers credit kill and dig replies to the brother last dug or searched,
 * but only within short time windows. checkSafety raises BarrowsRunner.StageException for a full
 * inventory, missing supplies or relocation, which the runner handles; withSafetySuspended masks
 * it during kit checks and banking.
 */
package solritec.core;

import java.awt.Point;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Barrows mode: digs the mounds, fights the brothers, enters the reward tunnel
 * and loots the chest, keeping its own run state, loot log and combat kit check.
 */
final class BarrowsAgent extends BarrowsController {
	/**
	 * runLoop builds the brother rotation from this, and element 5 of that rotation is handed to
	 * BarrowsRoute. The panel combo box changes it only while no run is active.
	 */
	static volatile BarrowsHelper.Brother preferredBrother = BarrowsHelper.Brother.VERAC;
	/**
	 * Copied from lootTracker.snapshot().rounds in collectLoot; the run finishes once this reaches
	 * a positive chestsToRun.
	 */
	static volatile int completedRounds;
	/**
	 * Mirror of killTracker.killedCount(), refreshed after each recorded kill and fight, and
	 * zeroed when a chest is confirmed.
	 */
	static volatile int kills;
	/**
	 * Target chest count from the panel spinner; 0 keeps finished() false, so the run repeats
	 * until stopped.
	 */
	static volatile int chestsToRun;
	static volatile String loadoutName = "barrows";
	static final BarrowsLootTracker lootTracker = new BarrowsLootTracker();
	static final BrotherTracker killTracker = new BrotherTracker();
	/**
	 * Brother whose coffin was last searched; set before the Search click and cleared if the click
	 * fails or the round ends. Chat replies are credited to it for 12 s after lastSearchTime,
	 * dialogue for 30 s.
	 */
	static volatile BarrowsHelper.Brother searchTarget;
	/**
	 * Brother whose mound dig did not end in an already-defeated skip. Cleared on teleport,
	 * climb-out and the home stage.
	 */
	private static volatile BarrowsHelper.Brother coffinBrother;
	private static volatile long lastSearchTime;
	/**
	 * Set inside the Dig click callback together with digTime and runId, and cleared in
	 * digMoundChecked's finally block, so onChatMessage links replies to a dig only while one is
	 * pending.
	 */
	private static volatile BarrowsHelper.Brother digTarget;
	private static volatile long digTime;
	private static volatile long runId;
	/**
	 * Latest chat line that matched the dig keywords while a dig was pending; appended to the dig
	 * timeout message.
	 */
	private static volatile String digResponse = "";
	/**
	 * Set by onChatMessage when the pending dig gets an already-killed reply. Reset before each
	 * dig, and read instead of killTracker when a dig is a recheck.
	 */
	private static volatile boolean alreadyDefeated;
	/**
	 * Kill count taken when the chest was clicked; used only in the confirmation log.
	 */
	private static int priorKills;
	/**
	 * Time of the last reward-chest click. Chat lines within 20 s of it that match the chest
	 * keywords are kept in chestResponse; 0 disables capture.
	 */
	private static volatile long lootStartTime;
	/**
	 * Run start for timeSummary, set in resetState.
	 */
	private static volatile long startedAt;
	/**
	 * Stays 0 while the loop is still current, otherwise holds the time it ended, so timeSummary
	 * measures either to now or to the stop.
	 */
	private static volatile long stoppedAt;
	/**
	 * Last chest-related server reply. BarrowsHelper.isBrothersRemaining reads it for the looter,
	 * and requireChestLoot puts it into its stop message.
	 */
	private static volatile String chestResponse = "";
	/**
	 * Non-null only while fightBrother runs; checkSafety then checks supplies and relocation
	 * instead of throwing a full inventory.
	 */
	private static volatile BarrowsHelper.Brother currentBrother;
	/**
	 * Looter state kept across lootChest calls in one round so BarrowsChestLooter can continue it;
	 * cleared after every round and on the home stage.
	 */
	private static BarrowsChestLooter.LootState chestSession;
	/**
	 * Latched when a chat line classifies as a full inventory; checkSafety then counts the
	 * inventory as full whatever the widget shows. Cleared after banking and whenever a kit is
	 * made ready.
	 */
	private static volatile boolean tunnelSeen;
	/**
	 * True while withSafetySuspended runs an action; checkSafety returns at once while it is set.
	 */
	private static volatile boolean safetyActive;
	/**
	 * True once a combat kit is confirmed or spawned for this trip; gates the death check and the
	 * supply and relocation checks in checkSafety.
	 */
	private static volatile boolean kitSpawned;
	/**
	 * True after a confirmed teleport to the mounds or a resumed chest encounter; checkSafety and
	 * canEngage depend on it.
	 */
	private static volatile boolean teleported;
	/**
	 * Written as run_id in every CSV row; resetState builds it from the current instant and
	 * nanoTime in unsigned base 36.
	 */
	private static String runKey;
	/**
	 * Built lazily by ensureLoadoutChecker from the saved loadout; checkKit needs it non-null.
	 * runLoop clears it on exit, so the loadout is looked up again next time.
	 */
	private static CombatKitChecker loadoutChecker;
	/**
	 * Set by the spawn callback once the loadout spawn is sent, so prepareLoadout does not spawn
	 * twice while waiting for receipt; reset after banking.
	 */
	private static volatile boolean loadoutSpawned;
	/**
	 * Last report written by checkKit; an identical new report is neither logged nor written,
	 * which keeps the polling in waitUntil from flooding the log.
	 */
	private static String lastLoadoutCheck = "";
	// Combat boost preset used while fighting the brothers.
	private static final CombatBoost kit = CombatBoost.forPreset("barrows");

	/**
	 * Acts only during an active barrows run. Any message BarrowsHelper.isInventoryFull accepts
	 * latches tunnelSeen until the next bank or kit reset.
	 */
	static void checkTunnelMessage(String message) {
		if (!ThievingAgent.running || !ThievingAgent.mode.equals("barrows")) return;
		if (BarrowsHelper.isInventoryFull(message)) tunnelSeen = true;
	}

	/**
	 * Handles one chat line in three passes: chest replies, dig replies, then kill attribution.
	 * Each window is measured from the last click: chest 20 s from lootStartTime, dig 12 s from
	 * digTime, coffin 12 s from lastSearchTime. Example: a Dig sent at 1000 ms and a reply at
	 * 12500 ms gives 11500 < 12000, so it counts; a reply at 13001 ms does not.
	 */
	static void onChatMessage(String message) {
		if (!ThievingAgent.mode.equals("barrows")) return;
		// Chest replies are kept only for a running loop with a recorded chest click, and only
		// when the normalized text contains one of the listed words.
		if (ThievingAgent.running && lootStartTime > 0 && ThievingAgent.nowMillis() - lootStartTime < 20000
				&& SlayerTasks.normalize(message).matches(".*(?:chest|barrows|brother|loot|inventory|space|kill|defeat).*")) {
			chestResponse = SlayerTasks.clean(message);
			ThievingAgent.log("Barrows chest response: " + chestResponse);
		}
		BarrowsHelper.Brother killed = BrotherTracker.parseDefeatMessage(message);
		// isRunCurrent(runId) rejects a dig from an earlier run whose timestamp would still fall
		// inside the 12 s window.
		boolean digActive = digTarget != null && ThievingAgent.isRunCurrent(runId)
				&& ThievingAgent.nowMillis() - digTime < 12000;
		// The flag is set when the parsed defeat names the dig target and says "already", or when
		// the generic already-killed form matches.
		if (digActive && ((killed == digTarget && SlayerTasks.normalize(message).contains("already"))
				|| BrotherTracker.isAlreadyKilledMessage(message))) {
			alreadyDefeated = true;
		}
		if (digActive && SlayerTasks.normalize(message).matches(
				".*(?:defeated|killed|dig|spade|nothing|mound|ground|can't|cannot|already|wait|cooldown|tunnel|enter|tomb).*")) {
			digResponse = SlayerTasks.clean(message);
			ThievingAgent.log("Barrows Dig response: " + digResponse);
		}
		// An explicit defeat message names its brother and takes priority. The generic
		// already-killed form names none, so it goes to the pending dig target first, then to the
		// searched coffin if that brother is also the dug one and the search is under 12 s old;
		// otherwise it is dropped.
		if (killed != null) {
			recordKill(killed, "native server chat");
		} else if (BrotherTracker.isAlreadyKilledMessage(message)) {
			if (digActive) recordKill(digTarget, "server Dig response");
			else if (ThievingAgent.running && searchTarget != null && searchTarget == coffinBrother
					&& ThievingAgent.nowMillis() - lastSearchTime < 12000) {
				recordKill(searchTarget, "server coffin response");
			}
		}
	}

	/**
	 * The confirmation is logged only when markKilled returns true, but kills is resynced from the
	 * tracker either way.
	 */
	private static void recordKill(BarrowsHelper.Brother brother, String source) {
		if (killTracker.markKilled(brother, source)) {
			ThievingAgent.log("Barrows kill confirmed: " + brother.brotherName + " / " + source);
		}
		kills = killTracker.killedCount();
	}

	/**
	 * Picks the brother a tunnel dialogue would belong to: the pending dig target within 30 s,
	 * else the searched and dug brother within 30 s of the Search. Does nothing without one, or
	 * when it is already the current target. A dialogue that classify(names, true) rates anything
	 * but NONE makes it the current target.
	 */
	static void checkTunnelDialogue() throws Exception {
		if (!ThievingAgent.running || !ThievingAgent.mode.equals("barrows")) return;
		BarrowsHelper.Brother brother = digTarget != null && ThievingAgent.isRunCurrent(runId)
				&& ThievingAgent.nowMillis() - digTime < 30000 ? digTarget
						: (searchTarget != null && searchTarget == coffinBrother
								&& ThievingAgent.nowMillis() - lastSearchTime < 30000 ? searchTarget : null);
		if (brother == null || killTracker.getCurrentTarget() == brother) return;
		final String names = BankHelper.getAllNames(BankHelper.getOpenId());
		if (DialogueClassifier.classify(names, true) != DialogueClassifier.DialogueView.NONE) {
			killTracker.setCurrentTarget(brother);
			ThievingAgent.log("Barrows tunnel dialogue observed: " + brother.brotherName + " / root="
					+ BankHelper.getOpenId() + " / " + names.replace('\n', ' '));
		}
	}

	/**
	 * Ignored while a run is active. The mode and running flag are set, a fresh id is drawn from
	 * runCounter and state is reset before the loop launches; the loop passes that id to every
	 * isRunCurrent check.
	 */
	static void start(){
		if(ThievingAgent.running)return;
		ImplingRadar.prepare();
		ThievingAgent.mode="barrows";
		ThievingAgent.running=true;
		ThievingAgent.pausedAt=0L;
		final long id=ThievingAgent.runCounter.incrementAndGet();
		resetState();
		ScriptControl.launch(id,()->runLoop(id));
		ThievingAgent.requestUiRefresh();
	}

	/**
	 * Clears all per-run state: both trackers, boost state, pending dig and search targets, the
	 * loadout checker and the chest session. It also restarts the run timer.
	 */
	private static void resetState(){
		killTracker.clear();completedRounds=0;kills=0;
		lootTracker.reset();teleported=false;kitSpawned=false;safetyActive=false;tunnelSeen=false;
		// The ISO instant, a dash, then nanoTime in base 36, so rows from separate runs can be
		// told apart.
		runKey=Instant.now()+"-"+Long.toUnsignedString(System.nanoTime(),36);
		kit.reset();currentBrother=null;digTarget=null;coffinBrother=null;searchTarget=null;priorKills=0;
		digResponse="";lootStartTime=0L;chestResponse="";startedAt=ThievingAgent.nowMillis();stoppedAt=0L;
		loadoutChecker=null;loadoutSpawned=false;lastLoadoutCheck="";
		chestSession=null;
	}

	/**
	 * Enters the loop with an id the caller already holds. Unlike start it neither sets running
	 * nor draws a new id, and it keeps state unless reset is true.
	 */
	static void runSession(long id,boolean reset)throws Exception{
		ThievingAgent.mode="barrows";
		if(reset)resetState();
		runLoop(id);
	}

	/**
	 * BarrowsRunner decides the order of the host callbacks below. Afterwards, a reached chest
	 * target either ends the daily activity through DailyStopException or finishes the run. Daily
	 * stops go to the caller, while stop and scheduler signals end quietly. A safety escape goes
	 * home before stopping. Any other error is logged and dumped to diagnostics, then escaped and
	 * walked home if the player is away.
	 */
	private static void runLoop(long id)throws Exception{
		try{
			ThievingAgent.prepareInput();
			// Logs which client field and scene object class the reflection helpers resolve for
			// this client.
			ThievingAgent.log("Barrows client bindings: levels="+GameReflection.resolveField(ThievingAgent.client.getClass(),GameReflection.ClientField.LEVELS).getName()+" / objects="+GameReflection.sceneObjectClass(ThievingAgent.clientLoader).getName());
			log("start",Collections.emptyList());
			GameThreadDispatcher.runOnGameThread(BarrowsProgress::update);
			// BarrowsRoute receives element 5 of this list as its last brother, so brotherOrder
			// must return at least six entries.
			final List<BarrowsHelper.Brother>rotation=BarrowsHelper.brotherOrder(preferredBrother);
			BarrowsRunner.run(new BarrowsRunner.BarrowsHost(){
				@Override
				public boolean active(){return ThievingAgent.isRunCurrent(id);}
				@Override
				public boolean finished(){return chestsToRun>0&&completedRounds>=chestsToRun;}
				@Override
				public boolean resume()throws Exception{
					// Only an encounter already inside the reward room can be resumed. The
					// one-element array carries the result out of the lambda, since a lambda
					// cannot assign a local. A ready kit sets kitSpawned and teleported, so the
					// runner can skip the home trip and teleport.
					if(!rewardRoom())return false;
					final boolean[] ready={false};
					engageBrother(id,()->withSafetySuspended(()->{ensureLoadoutChecker(id);ready[0]=checkKit(CombatKitChecker.ReuseMode.REUSE).ready();if(ready[0]){requireRewardLooted();}}));
					if(ready[0]){kitSpawned=true;teleported=true;ThievingAgent.setStatus("Barrows: resuming the loaded chest encounter with the current combat kit.");ThievingAgent.log("Barrows: resuming chest encounter; initial home and mound teleport skipped.");}
					return ready[0];
				}
				@Override
				public boolean prepared()throws Exception{
					final boolean[] ready={false};
					// Same kit check as resume, but it works from anywhere and runs nested under
					// SharedSafety with checkSafety suspended. A ready kit resets the boost preset
					// and clears tunnelSeen, so an earlier full-inventory message no longer
					// counts.
					engageBrother(id,()->withSafetySuspended(()->SharedSafety.runNested(()->{ensureLoadoutChecker(id);ready[0]=checkKit(CombatKitChecker.ReuseMode.REUSE).ready();
							if(ready[0]){requireRewardLooted();}})));
					if(ready[0]){
						tunnelSeen=false;kitSpawned=true;kit.reset();
						ThievingAgent.setStatus("Barrows: existing combat kit ready; keeping your gear and pet. No loadout spawn needed.");
						ThievingAgent.log("Barrows: reusing the existing kit; Bank all and Spawn Loadout skipped.");
					}
					return ready[0];
				}
				@Override
				public void home(BarrowsRunner.Stage stage)throws Exception{
					// Per-trip targets are cleared first, so chat handlers stop crediting replies
					// to the abandoned crypt or chest.
					digTarget=null;coffinBrother=null;searchTarget=null;chestSession=null;teleported=false;kitSpawned=false;
					ThievingAgent.setStatus("Barrows: "+stage.message+"; returning home...");
					log("home_"+stage.name().toLowerCase(Locale.ROOT),Collections.emptyList());
					// The escape and emergency home run with checkSafety suspended; the arrival
					// wait after them is retried by engageBrother, and any arrival other than home
					// stops the run before banking or spawning.
					withSafetySuspended(()->{SharedSafety.escape("Barrows: "+stage.message,false);
						SharedSafety.runEmergencyHome(id,()->{});
						engageBrother(id,()->SharedSafety.runNested(()->{BankHelper.closeBankPrompt(id);WalkController.waitForSettledArrival(id,false,1200L,25000L);
					if(!ThievingAgent.isAtHome())throw new ThievingAgent.RunStopException("Barrows home arrival was not confirmed. Nothing was banked or spawned.");}));});
				}
				@Override
				public void bank(BarrowsRunner.Stage stage)throws Exception{
					engageBrother(id,()->withSafetySuspended(()->SharedSafety.runNested(()->{
						// Loot is collected before ::bankall empties the inventory so chest gains
						// still get counted; loadoutSpawned is reset so the next loadout stage
						// spawns again.
						collectLoot();lootTracker.clearSession();bankEverything(id);loadoutSpawned=false;
						if(stage==BarrowsRunner.Stage.FULL){lootTracker.recordFullBank();log("full_inventory_bank",Collections.emptyList());}
						// Example: Stage.FOOD writes the CSV event "resupply_food".
						if(stage==BarrowsRunner.Stage.FOOD||stage==BarrowsRunner.Stage.RESTORES)log("resupply_"+stage.name().toLowerCase(Locale.ROOT),Collections.emptyList());
					})));
				}
				@Override
				public void loadout()throws Exception{
					engageBrother(id,()->withSafetySuspended(()->SharedSafety.runNested(()->prepareLoadout(id))));
					// Runs only after prepareLoadout returns: the kit counts as spawned, the boost
					// state is reset and the full-inventory latch cleared.
					tunnelSeen=false;kitSpawned=true;kit.reset();
				}
				@Override
				public void teleport()throws Exception{engageBrother(id,()->teleportToMounds(id));teleported=true;}
				@Override
				public void round()throws Exception{kills=killTracker.killedCount();lootTracker.newAttempt();
					try{runRound(id,rotation);}finally{collectLoot();lootTracker.clearSession();killTracker.resume();
						searchTarget=null;chestSession=null;}
					DailyActivities.checkActivity(DailyActivityPlanning.Activity.BARROWS);
				}
			});
			// With a positive chest target reached, a current daily BARROWS activity ends by
			// exception, rethrown below, instead of finishing the run.
			if(ThievingAgent.isRunCurrent(id)&&chestsToRun>0&&completedRounds>=chestsToRun&&DailyActivities.isCurrent(DailyActivityPlanning.Activity.BARROWS))throw new DailyActivities.DailyStopException();
			if(ThievingAgent.isRunCurrent(id)&&chestsToRun>0&&completedRounds>=chestsToRun)ThievingAgent.finishRun("Barrows finished: "+completedRounds+" chest(s) looted and banked.");
		}catch(DailyActivities.DailyStopException daily){
			throw daily;
		}catch(ThievingAgent.NotRunningException|ScriptControl.SchedulerException|ScriptControl.SchedulerTimeout ignored){
		}catch(SharedSafety.EscapeSignal escaped){
			// The stop runs as the emergency home callback; SharedSafety decides when it fires.
			SharedSafety.runEmergencyHome(id,()->ThievingAgent.stopWithMessage("Barrows stopped at home after a safety escape."));
		}catch(Exception e){
			ThievingAgent.log("Barrows stopped: "+ThievingAgent.describeError(e));
			// Diagnostics are written before any retreat moves the player, so they describe the
			// scene where the failure happened.
			writeDiagnostics();
			// Away from home an escape and emergency home are tried, and if that also fails its
			// error becomes the stop message; at home the original error is used. A stop is sent
			// only while the run is still current.
			if(ThievingAgent.isRunCurrent(id)&&!ThievingAgent.isAtHome()){
				SharedSafety.escape("Barrows cannot continue safely",false);
				try{SharedSafety.runEmergencyHome(id,()->ThievingAgent.stopWithMessage("Barrows stopped at home: "+e.getMessage()));}
				catch(Exception retreatFailure){if(ThievingAgent.isRunCurrent(id))ThievingAgent.stopWithMessage(retreatFailure.getMessage());}
			}else if(ThievingAgent.isRunCurrent(id))ThievingAgent.stopWithMessage(e.getMessage());
		}finally{
			// A still-current run, paused or recovering, keeps stoppedAt at 0 so the timer goes
			// on; the logged event is "paused", "recovering" or "stopped".
			stoppedAt=ThievingAgent.isRunCurrent(id)?0L:ThievingAgent.nowMillis();
			log(ThievingAgent.isRunCurrent(id)?ScriptControl.paused?"paused":"recovering":"stopped",Collections.emptyList());
			// Clears combat and trip flags on every exit so the next run rechecks its kit and
			// position from scratch.
			lootTracker.clearSession();killTracker.resume();currentBrother=null;digTarget=null;searchTarget=null;
			teleported=false;kitSpawned=false;safetyActive=false;loadoutChecker=null;loadoutSpawned=false;
		}
	}

	/**
	 * Wraps any stage, not only fights, in runStageWithRetry, with a wait for a settled arrival as
	 * recovery after a map load.
	 */
	static void engageBrother(long id,ThievingAgent.Action action)throws Exception{
		runStageWithRetry(id,action,()->WalkController.waitForSettledArrival(id,false,500L,15000L));
	}

	/**
	 * Runs action up to 12 times. A SafetyInterrupt goes to handleInterrupt, which throws a stage
	 * change or returns to retry; a MapRegion.LoadingException runs recovery and retries. Other
	 * exceptions pass straight through. Each retry restarts the action from its beginning, so
	 * actions must tolerate repetition; after 12 attempts the run stops.
	 */
	static void runStageWithRetry(long id,ThievingAgent.Action action,ThievingAgent.Action recovery)throws Exception{
		for(int attempt=0;attempt<12;attempt++){
			try{action.run();return;}
			catch(SharedSafety.SafetyInterrupt interrupt){
				handleInterrupt(id,interrupt);
			}
			catch(MapRegion.LoadingException recoveryError){
				try{recovery.run();}catch(SharedSafety.SafetyInterrupt interrupt){handleInterrupt(id,interrupt);}
			}
		}
		throw new ThievingAgent.RunStopException("Barrows could not confirm the current stage after repeated interruptions.");
	}

	/**
	 * RESUPPLY or a move away becomes a BarrowsRunner.StageException for the runner. Any other
	 * interrupt returns to retry if the run is still current, else NotRunningException ends it.
	 */
	private static void handleInterrupt(long id,SharedSafety.SafetyInterrupt interrupt)throws Exception{
		final SharedSafety.SafetyInterrupt resolved=SharedSafety.handleSafetyInterrupt(id,interrupt);
		if(resolved.action==SharedSafety.SafetyAction.RESUPPLY||resolved.moved)throw interruptionFor(resolved);
		if(!ThievingAgent.isRunCurrent(id))throw new ThievingAgent.NotRunningException();
	}

	/**
	 * A moved interrupt maps to RELOCATED; otherwise the inventory decides the next supply stage.
	 * A null stage means the inventory shows nothing missing although safety asked for supplies,
	 * which stops the run. The exception is returned for the caller to throw.
	 */
	private static BarrowsRunner.StageException interruptionFor(SharedSafety.SafetyInterrupt interrupt)throws Exception{
		final BarrowsRunner.Stage stage=interrupt.moved?BarrowsRunner.Stage.RELOCATED
				:BarrowsHelper.nextSupplyNeeded(SpawnActions.items(3214));
		if(stage==null)throw new ThievingAgent.RunStopException("Barrows safety requested supplies, but the inventory state could not be confirmed.");
		return new BarrowsRunner.StageException(stage);
	}

	private static void runRound(long id,List<BarrowsHelper.Brother>rotation)throws Exception{
		// Progress is refreshed on the game thread twice, 650 ms apart, before the route starts.
		engageBrother(id,()->{GameThreadDispatcher.runOnGameThread(BarrowsProgress::update);
			ThievingAgent.pause2(id,650L);
			GameThreadDispatcher.runOnGameThread(BarrowsProgress::update);});
		// BarrowsRoute walks the rotation; each callback below goes through engageBrother so
		// interrupts and map loads retry that step.
		BarrowsRoute.runRoute(killTracker,rotation.get(5),new BarrowsRoute.RouteHost(){
			@Override
			public List<BarrowsHelper.Brother> rotation(){return rotation;}
			@Override
			public void dig(BarrowsHelper.Brother brother)throws Exception{engageBrother(id,()->digMound(id,brother));}
			@Override
			public boolean enter(BarrowsHelper.Brother brother)throws Exception{
				final boolean[] entered={false};
				// The array carries enterCrypt's result out of the retried lambda; the attempt
				// that completes sets it.
				engageBrother(id,()->entered[0]=enterCrypt(id,brother));
				return entered[0];
			}
			@Override
			public void leave()throws Exception{engageBrother(id,()->leaveCrypt(id));}
			@Override
			public BarrowsChestLooter.BrotherEncounter last(BarrowsHelper.Brother brother){
				return new BarrowsChestLooter.BrotherEncounter(){
					@Override
					public boolean defeated(){return killTracker.isKilled(brother);}
					@Override
					public boolean present()throws Exception{return !SpawnActions.findNearbyMatching(brother::matchesName).isEmpty();}
					@Override
					public void summon()throws Exception{summonLastBrother(id,brother);}
					@Override
					public void fight()throws Exception{fightBrother(id,brother);}
					@Override
					public void loot()throws Exception{
						// With no reward chest in view after the last brother, the mounds are
						// revisited to find the tunnel before the chest must pay out.
						if(rewardChests().isEmpty())revisitBrothers(id,brother);
						requireChestLoot(id);
					}
				};
			}
		});
	}

	/**
	 * Returns at once for a stale or non-barrows run, while suspended, when the solritec.readOnly
	 * system property is set, or when gameState is not 30. With a kit spawned, stat 3 at or below
	 * 0 stops the run as a death.
	 */
	static void checkSafety(long id) throws Exception {
		if (!ThievingAgent.isRunCurrent(id) || !ThievingAgent.mode.equals("barrows") || safetyActive
				|| Boolean.getBoolean("solritec.readOnly") || ThievingAgent.gameState != 30) return;
		if (kitSpawned && SpawnActions.currentStat(3) <= 0) {
			throw new ThievingAgent.RunStopException("The player died; Barrows stopped.");
		}
		// A full inventory only stops the round when no brother is being fought.
		if (!tunnelSeen && !BarrowsLootTracker.isFullInventory((int[]) ThievingAgent.getField2(ThievingAgent.getWidget(3214), "az"))
				|| !(currentBrother == null && (!teleported || activeBrothers().isEmpty()))) {
			// Reached when the inventory is not full by either the widget or the tunnelSeen latch,
			// during a fight, or after teleport with brothers still around. With a kit spawned, a
			// missing supply throws its stage. After teleport, a region that is neither a mound
			// nor underground throws RELOCATED.
			if (kitSpawned) {
				BarrowsRunner.Stage stage = BarrowsHelper.nextSupplyNeeded(SpawnActions.items(3214));
				if (stage != null) throw new BarrowsRunner.StageException(stage);
				MapRegion.Snapshot region = MapRegion.current();
				if (teleported && !BarrowsHelper.isMoundRegion(region.regionId, region.plane)
						&& !BarrowsHelper.isUndergroundRegion(region.regionId)) {
					throw new BarrowsRunner.StageException(BarrowsRunner.Stage.RELOCATED);
				}
			}
			return;
		}
		// Example: full inventory, no fight, not yet teleported: FULL is thrown and the runner
		// banks. The same inventory with currentBrother set goes through the supply checks above
		// instead.
		throw new InventoryFullException();
	}

	static void recordLootMessage(String text, String source) {
		lootTracker.onMessage(text, source);
	}

	static boolean canEngage() {
		// True only with a confirmed teleport and kit, no dig in flight and no safety escape
		// underway.
		return teleported && kitSpawned && digTarget == null && !SharedSafety.isEscapeActive();
	}

	// Runs the action with checkSafety suspended.
	private static void withSafetySuspended(ThievingAgent.Action action) throws Exception {
		// The previous value is restored rather than set to false, so a nested call does not
		// re-enable checkSafety while an outer call still suspends it.
		boolean previous = safetyActive;
		safetyActive = true;
		try {
			action.run();
		} finally {
			safetyActive = previous;
		}
	}

	private static void actionPause(long id) throws Exception {
		ThievingAgent.pause2(id, BarrowsHelper.actionDelay(ThievingAgent.actionSpeed));
	}

	/**
	 * Needs a confirmed home. If nothing was spawned this trip and the current kit passes REUSE,
	 * it runs the stat checks, heals and returns without spawning. Otherwise it spawns once, waits
	 * up to 15 s for the kit to pass RECEIPT, then runs the stat checks and heals.
	 */
	private static void prepareLoadout(long id) throws Exception {
		if (!ThievingAgent.isAtHome()) {
			throw new ThievingAgent.RunStopException("Barrows loadout spawning requires a confirmed home arrival.");
		}
		ensureLoadoutChecker(id);
		if (!loadoutSpawned && checkKit(CombatKitChecker.ReuseMode.REUSE).ready()) {
			requireRewardLooted();
			HomeHeal.healHome(id);
			ThievingAgent.setStatus("Barrows: combat kit already present; healed at home.");
			return;
		}
		if (!loadoutSpawned) {
			ThievingAgent.setStatus("Barrows: spawning saved loadout '" + loadoutName + "'...");
			actionPause(id);
			SpawnActions.spawnLoadoutOrSelect(id, loadoutName, () -> loadoutSpawned = true, false);
		}
		try {
			ThievingAgent.waitUntil(id, () -> checkKit(CombatKitChecker.ReuseMode.RECEIPT).ready(), 15000L,
					"Barrows loadout receipt timed out.");
		} catch (ThievingAgent.RunStopException timeout) {
			// The timeout is told apart from other stops by its exact message. Only the timeout
			// gets one last RECEIPT check, whose report names what is missing.
			if (!"Barrows loadout receipt timed out.".equals(timeout.getMessage())) {
				throw timeout;
			}
			CombatKitChecker.KitReport result = checkKit(CombatKitChecker.ReuseMode.RECEIPT);
			if (!result.ready()) {
				throw new ThievingAgent.RunStopException("Barrows loadout missing: " + result.describe()
						+ ". See barrows-loadout-check.txt.");
			}
		}
		requireRewardLooted();
		HomeHeal.healHome(id);
		actionPause(id);
	}

	/**
	 * Stops the run when stat 5 is below 43, which the message ties to the protection prayers,
	 * then lets the boost preset validate itself.
	 */
	private static void requireRewardLooted() throws Exception {
		if (SpawnActions.statValue(5) < 43) {
			throw new ThievingAgent.RunStopException("Barrows needs the normal protection prayers (at least level 43 Prayer).");
		}
		kit.validate();
	}

	/**
	 * Cached for the run. The saved loadout is read on the calling thread; the checker is built on
	 * the game thread once the run is confirmed current.
	 */
	private static void ensureLoadoutChecker(long id) throws Exception {
		if (loadoutChecker != null) return;
		LoadoutResolver.SavedLoadout loadout = SpawnActions.findLoadout(id, loadoutName);
		GameThreadDispatcher.runOnGameThread(() -> {
			ThievingAgent.checkRunning(id);
			loadoutChecker = new CombatKitChecker(loadout, SpawnActions::loadNativeItem);
		});
	}

	/**
	 * On the game thread it reads the inventory, the equipment of widget 1688 and the number of
	 * positive entries in the inventory widget's array, then evaluates them in the given mode. A
	 * failed file write is only logged. Needs ensureLoadoutChecker to have run first.
	 */
	private static CombatKitChecker.KitReport checkKit(CombatKitChecker.ReuseMode mode) throws Exception {
		CombatKitChecker.KitReport[] result = {null};
		StringBuilder builder = new StringBuilder("Barrows loadout check / ").append(mode).append('\n');
		GameThreadDispatcher.runOnGameThread(() -> {
			List<BarrowsLootTracker.LootEntry> inventory = inventoryItems();
			List<SpawnActions.InventoryItem> equipment = SpawnActions.items(1688);
			result[0] = loadoutChecker.evaluate(inventory, equipment,
					BarrowsLootTracker.countPositive((int[]) ThievingAgent.getField2(ThievingAgent.getWidget(3214), "az")), mode);
			builder.append(result[0].describe()).append("\nOptional pets/spade: ").append(String.join(", ", result[0].optional))
					.append("\nInventory received:\n");
			for (BarrowsLootTracker.LootEntry item : inventory) {
				builder.append(item.itemId).append(' ').append(item.name).append(" x").append(item.quantity).append('\n');
			}
			builder.append("Equipment received:\n");
			for (SpawnActions.InventoryItem item : equipment) {
				builder.append("slot ").append(item.slot).append(": ").append(item.itemId).append(' ').append(item.name).append('\n');
			}
		});
		String text = builder.toString();
		if (!text.equals(lastLoadoutCheck)) {
			lastLoadoutCheck = text;
			ThievingAgent.log("Barrows loadout " + mode + ": " + result[0].describe() + "; optional="
					+ String.join(", ", result[0].optional));
			try {
				Files.writeString(ThievingAgent.scriptDirectory().resolve("barrows-loadout-check.txt"), text);
			} catch (Exception e) {
				ThievingAgent.log("Barrows loadout diagnostics: " + ThievingAgent.describeError(e));
			}
		}
		return result[0];
	}

	/**
	 * Home is required. The prompt is closed and ::bankall sent; inventory and equipment must both
	 * be empty within 10 s, or the run stops before anything is spawned. A break is requested
	 * afterwards.
	 */
	private static void bankEverything(long id) throws Exception {
		if (!ThievingAgent.isAtHome()) {
			throw new ThievingAgent.RunStopException("Barrows banking requires home.");
		}
		ThievingAgent.setStatus("Barrows: banking all inventory and equipment...");
		BankHelper.closeBankPrompt(id);
		SpawnActions.sendGameCommand(id, "::bankall");
		ThievingAgent.waitUntil(id, () -> SpawnActions.items(3214).isEmpty() && SpawnActions.items(1688).isEmpty(), 10000L,
				"Barrows Bank all did not empty the inventory and equipment. Nothing was spawned.");
		tunnelSeen = false;
		BreakScheduler.requestBreak(id);
	}

	/**
	 * Any brother still active is dealt with first: in the reward room by looting the chest,
	 * elsewhere by fighting each one. The teleport is taken only from home, the mounds or the
	 * crypt tunnels; from anywhere else RELOCATED is reported.
	 */
	private static void teleportToMounds(long id) throws Exception {
		BreakScheduler.tryStartBreak(id);
		if (!activeBrothers().isEmpty()) {
			if (rewardRoom()) {
				lootChest(id);
			} else {
				for (SpawnActions.NearbyEntity npc : activeBrothers()) {
					fightBrother(id, BarrowsHelper.findBrother(npc.name));
				}
			}
		}
		Point tile = ThievingAgent.playerTile();
		if (!ThievingAgent.isAtHome() && !BarrowsHelper.inMoundArea(tile, ThievingAgent.plane())
				&& !BarrowsHelper.inCryptTunnels(tile)) {
			throw new BarrowsRunner.StageException(BarrowsRunner.Stage.RELOCATED);
		}
		ThievingAgent.setStatus("Barrows: teleporting to the mounds...");
		BankHelper.closeBankPrompt(id);
		ImplingTask.openMoneyMaking(id);
		actionPause(id);
		ImplingTask.selectMoneyActivity(id, "Barrows");
		actionPause(id);
		// Success needs a loaded mound region within 25 s, then a settled arrival, then a spade in
		// the inventory within 5 s.
		ThievingAgent.clickWidget(id, 55012, "teleport");
		ThievingAgent.waitUntil(id, () -> {
			MapRegion.Snapshot region = MapRegion.refresh();
			return region.loaded() && BarrowsHelper.isMoundRegion(region.regionId, region.plane);
		}, 25000L, "Barrows teleport was not confirmed on the mound map.");
		BankHelper.closeBankPrompt(id);
		WalkController.waitForSettledArrival(id, false, 1000L, 15000L);
		// A fresh arrival on the mounds has no dug crypt yet.
		coffinBrother = null;
		ThievingAgent.waitUntil(id, () -> SpawnActions.items(3214).stream().anyMatch(item -> item.name.equalsIgnoreCase("Spade")),
				5000L, "The Barrows teleport did not supply a spade. Nothing will be spawned automatically.");
	}

	private static void digMound(long id, BarrowsHelper.Brother brother) throws Exception {
		digMoundChecked(id, brother, false);
	}

	/**
	 * Without recheck a brother already marked killed is skipped; with recheck the dig runs anyway
	 * and this dig's alreadyDefeated decides. An open tunnel dialogue for the dug brother, or
	 * standing in its crypt, returns at once. Standing in another crypt leaves it first.
	 */
	private static void digMoundChecked(long id, BarrowsHelper.Brother brother, boolean recheck) throws Exception {
		if (killTracker.isKilled(brother) && !recheck) return;
		if (coffinBrother == brother && dialogueView(brother) != DialogueClassifier.DialogueView.NONE) return;
		if (BarrowsHelper.inCryptTunnels(ThievingAgent.playerTile())) {
			if (coffinBrother == brother) return;
			leaveCrypt(id);
		}
		if (!BarrowsHelper.inMoundArea(ThievingAgent.playerTile(), ThievingAgent.plane())) {
			throw new ThievingAgent.RunStopException("The player is outside the recognized Barrows map.");
		}
		BankHelper.closeBankPrompt(id);
		// Distance 0 makes walkNear walk precisely onto the mound tile.
		walkNear(id, brother.location, 0);
		SpawnActions.InventoryItem spade = SpawnActions.items(3214).stream().filter(item -> item.name.equalsIgnoreCase("Spade"))
				.findFirst().orElseThrow(() -> new ThievingAgent.RunStopException("The supplied spade is missing."));
		ThievingAgent.setStatus("Barrows: checking " + brother.brotherName + "'s mound...");
		actionPause(id);
		// Cleared before sending so a reply to an earlier dig cannot satisfy this one.
		digResponse = "";
		alreadyDefeated = false;
		try {
			// The callback runs once the Dig action is sent; only from then does onChatMessage
			// credit replies to this brother.
			SpawnActions.useItemThen(id, spade, "Dig", () -> {
				digTarget = brother;
				digTime = ThievingAgent.nowMillis();
				runId = id;
				ThievingAgent.log("Barrows Dig sent: " + brother.brotherName + " at " + MapRegion.refresh().describe());
			});
			try {
				// Polled for up to 10 s. A dialogue seen here makes the brother the current
				// target, and EntryCheck decides from kill state, region and dialogue whether to
				// keep waiting.
				ThievingAgent.waitUntil(id, () -> {
					MapRegion.Snapshot region = MapRegion.refresh();
					boolean dialogue = DialogueClassifier.classify(BankHelper.getAllNames(BankHelper.getOpenId()),
							digTarget == brother) != DialogueClassifier.DialogueView.NONE;
					if (dialogue) {
						killTracker.setCurrentTarget(brother);
					}
					return EntryCheck.resultFor(recheck ? alreadyDefeated : killTracker.isKilled(brother), region.loaded(),
							region.regionId, dialogue) != EntryCheck.Result.WAIT;
				}, 10000L, "Barrows Dig had no confirmed crypt or already-defeated response.");
			} catch (ThievingAgent.RunStopException timeout) {
				if (!"Barrows Dig had no confirmed crypt or already-defeated response.".equals(timeout.getMessage())) {
					throw timeout;
				}
				// The dig timeout gains the tile, plane and any server reply; other stops pass
				// through unchanged.
				throw new ThievingAgent.RunStopException(timeout.getMessage() + " Tile " + ThievingAgent.playerTile().x + ","
						+ ThievingAgent.playerTile().y + "," + ThievingAgent.plane() + "."
						+ (digResponse.isEmpty() ? "" : " Server: " + digResponse));
			}
			// Still above ground with a kill or already-defeated reply means there is no crypt to
			// enter; any other outcome records the brother as the dug one.
			if (!BarrowsHelper.inCryptTunnels(ThievingAgent.playerTile()) && (killTracker.isKilled(brother) || alreadyDefeated)) {
				ThievingAgent.setStatus("Barrows: " + brother.brotherName + " already defeated; skipping to the next brother.");
				return;
			}
			coffinBrother = brother;
		} finally {
			// Cleared on every exit, exceptions included, so later chat is not taken as a reply to
			// this dig.
			digTarget = null;
		}
	}

	private static boolean enterCrypt(long id, BarrowsHelper.Brother brother) throws Exception {
		return enterCryptChecked(id, brother, false);
	}

	/**
	 * Returns true when the route may move past this brother. A dead brother with no NPC left is
	 * skipped unless rechecking. An open tunnel dialogue is resolved first, with one re-dig and
	 * retry when it belongs to the current target on the mounds. Otherwise the prayer boost runs
	 * and CoffinSearcher searches the crypt.
	 */
	private static boolean enterCryptChecked(long id, BarrowsHelper.Brother brother, boolean recheck) throws Exception {
		if (!recheck && killTracker.isKilled(brother) && activeBrothers().stream().noneMatch(npc -> brother.matchesName(npc.name))) {
			return true;
		}
		DialogueClassifier.TunnelResult tunnel = resolveTunnel(id, brother);
		if (tunnel != DialogueClassifier.TunnelResult.NONE) {
			return tunnel == DialogueClassifier.TunnelResult.ENTERED;
		}
		if (killTracker.getCurrentTarget() == brother && BarrowsHelper.inMoundArea(ThievingAgent.playerTile(), ThievingAgent.plane())) {
			digMoundChecked(id, brother, recheck);
			DialogueClassifier.TunnelResult retried = resolveTunnel(id, brother);
			if (retried != DialogueClassifier.TunnelResult.NONE) {
				return retried == DialogueClassifier.TunnelResult.ENTERED;
			}
		}
		BankHelper.closeBankPrompt(id);
		kit.runBoostStep(id, brother.prayer);
		CoffinSearcher.SearchOutcome result = CoffinSearcher.searchFor(new CoffinSearcher.SearchContext() {
			@Override
			public long time() {
				return ThievingAgent.nowMillis();
			}

			@Override
			public void checkpoint() throws Exception {
				ThievingAgent.checkRunning(id);
				GameThreadDispatcher.runOnGameThread(BarrowsProgress::update);
			}

			@Override
			public boolean defeated() {
				return !recheck && killTracker.isKilled(brother);
			}

			@Override
			public boolean present() throws Exception {
				return !SpawnActions.findNearbyMatching(brother::matchesName).isEmpty();
			}

			@Override
			public boolean inTunnel() throws Exception {
				return dialogueView(brother) != DialogueClassifier.DialogueView.NONE;
			}

			@Override
			public boolean chest() throws Exception {
				MapRegion.Snapshot region = MapRegion.current();
				return BarrowsHelper.isRewardRegion(region.regionId, region.plane) && !rewardChests().isEmpty();
			}

			@Override
			public SceneTargets.Target coffin() throws Exception {
				List<SceneTargets.Target> found = coffins();
				return found.isEmpty() ? null : found.get(0);
			}

			@Override
			public void approach(SceneTargets.Target coffin) throws Exception {
				walkNear(id, coffin.worldTile, 3);
			}

			@Override
			public void pace() throws Exception {
				actionPause(id);
			}

			@Override
			public boolean search(SceneTargets.Target coffin) throws Exception {
				searchTarget = brother;
				lastSearchTime = ThievingAgent.nowMillis();
				ThievingAgent.log("Barrows Search: " + brother.brotherName + " / " + coffin.name + " #" + SceneTargets.extractId(coffin.node, coffin.key) + " at "
						+ coffin.worldTile + " plane=" + ThievingAgent.plane());
				boolean searched = SceneTargets.tryInteract(id, coffin, "Search");
				if (!searched) {
					searchTarget = null;
				}
				return searched;
			}

			@Override
			public void pause() throws Exception {
				ThievingAgent.pause2(id, 200L);
			}
		}, brother.brotherName);
		ThievingAgent.log("Barrows encounter ready: " + brother.brotherName + " / " + result + " at " + MapRegion.refresh().describe());
		// TUNNEL and CHEST go to resolveTunnel and count only when ENTERED. Any outcome other than
		// SEARCHED returns true. After a Search, 12 s are polled for the brother appearing, a
		// recorded kill, a kill line in the dialogue or a tunnel prompt; if none comes, the run
		// stops.
		if (result != CoffinSearcher.SearchOutcome.TUNNEL && result != CoffinSearcher.SearchOutcome.CHEST) {
			if (result != CoffinSearcher.SearchOutcome.SEARCHED) {
				return true;
			}
			long deadline = ThievingAgent.nowMillis() + 12000L;
			while (ThievingAgent.isRunCurrent(id) && ThievingAgent.nowMillis() < deadline) {
				ThievingAgent.checkRunning(id);
				if (activeBrothers().stream().anyMatch(npc -> brother.matchesName(npc.name))) {
					return true;
				}
				if (killTracker.isKilled(brother) && !recheck) {
					return true;
				}
				for (String line : BankHelper.getAllNames(BankHelper.getOpenId()).split("\\R")) {
					// && binds tighter than ||: the generic already-killed line counts only for
					// the dug brother, while a defeat line naming this brother counts on its own.
					if (coffinBrother == brother && BrotherTracker.isAlreadyKilledMessage(line)
							|| BrotherTracker.parseDefeatMessage(line) == brother) {
						recordKill(brother, "server coffin dialogue");
						return true;
					}
				}
				DialogueClassifier.TunnelResult pending = resolveTunnel(id, brother);
				if (pending != DialogueClassifier.TunnelResult.NONE) {
					return pending == DialogueClassifier.TunnelResult.ENTERED;
				}
				ThievingAgent.pause2(id, 200L);
			}
			throw new ThievingAgent.RunStopException("Neither " + brother.brotherName + " nor a recognized tunnel/chest was confirmed.");
		}
		return resolveTunnel(id, brother) == DialogueClassifier.TunnelResult.ENTERED;
	}

	/**
	 * ROOM wins whenever a searchable chest is in the reward region. Otherwise the dialogue is
	 * classified, with a flag saying whether a dig or search of this brother is recent. That holds
	 * for a dig within 30 s, or for a dug brother being searched or targeted. It also holds for a
	 * dug brother whose dig within 30 s belongs to the current run counter.
	 */
	static DialogueClassifier.DialogueView dialogueView(BarrowsHelper.Brother brother) throws Exception {
		MapRegion.Snapshot region = MapRegion.current();
		if (BarrowsHelper.isRewardRegion(region.regionId, region.plane) && !rewardChests().isEmpty()) {
			return DialogueClassifier.DialogueView.ROOM;
		}
		boolean digging = digTarget == brother && ThievingAgent.nowMillis() - digTime < 30000L
				|| coffinBrother == brother && (searchTarget == brother || killTracker.getCurrentTarget() == brother);
		boolean recentDig = coffinBrother == brother && ThievingAgent.nowMillis() - digTime < 30000L
				&& runId == ThievingAgent.runCounter.get();
		return DialogueClassifier.classify(BankHelper.getAllNames(BankHelper.getOpenId()), digging | recentDig);
	}

	/**
	 * DialogueClassifier.resolve drives the dialogue through these callbacks; results other than
	 * NONE are logged, and DEFERRED means this brother's tunnel waits until the others are done.
	 */
	private static DialogueClassifier.TunnelResult resolveTunnel(long id, BarrowsHelper.Brother brother) throws Exception {
		DialogueClassifier.TunnelResult result = DialogueClassifier.resolve(killTracker, brother, new DialogueClassifier.Host() {
			@Override
			public long time() {
				return ThievingAgent.nowMillis();
			}

			@Override
			public void checkpoint() throws Exception {
				ThievingAgent.checkRunning(id);
				GameThreadDispatcher.runOnGameThread(BarrowsProgress::update);
			}

			@Override
			public DialogueClassifier.DialogueView view() throws Exception {
				return dialogueView(brother);
			}

			@Override
			public boolean enter() throws Exception {
				ThievingAgent.setStatus("Barrows: entering " + brother.brotherName + "'s reward tunnel...");
				actionPause(id);
				boolean accepted = BankHelper.clickInRoot(id, BankHelper.getOpenId(), BarrowsHelper::isEnterPrompt);
				ThievingAgent.log("Barrows tunnel Yes: " + brother.brotherName + " / native=" + accepted);
				return accepted;
			}

			@Override
			public boolean advance() throws Exception {
				actionPause(id);
				// After normalization, matches "continue" or "click here to continue", optionally
				// followed by "...".
				return BankHelper.clickInRoot(id, BankHelper.getOpenId(),
						option -> SlayerTasks.normalize(option).matches("(?:click here to )?continue(?:\\.\\.\\.)?"));
			}

			@Override
			public void decline() throws Exception {
				// The open interface id is saved before clicking so the wait below can see the
				// dialogue close; if no decline option is clicked the prompt is closed instead,
				// with 5 s allowed.
				int openId = BankHelper.getOpenId();
				actionPause(id);
				if (!BankHelper.clickInRoot(id, openId, BarrowsHelper::isDeclinePrompt)) {
					BankHelper.closeBankPrompt(id);
				}
				ThievingAgent.waitUntil(id, () -> BankHelper.getOpenId() != openId, 5000L,
						"The early Barrows tunnel dialogue did not close.");
			}

			@Override
			public void pause() throws Exception {
				ThievingAgent.pause2(id, 200L);
			}
		});
		if (result != DialogueClassifier.TunnelResult.NONE) {
			ThievingAgent.log("Barrows tunnel: " + brother.brotherName + " / " + result + " / confirmed kills="
					+ killTracker.killedCount() + " / " + MapRegion.refresh().describe());
			if (result == DialogueClassifier.TunnelResult.DEFERRED) {
				ThievingAgent.setStatus("Barrows: " + brother.brotherName + " is the tunnel brother; finishing the others first.");
			}
		}
		return result;
	}

	static List<SceneTargets.Target> coffins() throws Exception {
		// Keeps only coffins BarrowsHelper rates searchable by name and options.
		List<SceneTargets.Target> found = SceneTargets.findTargets(BarrowsHelper::isCoffin);
		found.removeIf(object -> !BarrowsHelper.isSearchableCoffin(object.name, object.options));
		return found;
	}

	static boolean rewardRoom() throws Exception {
		MapRegion.Snapshot region = MapRegion.current();
		return BarrowsHelper.isRewardRegion(region.regionId, region.plane) && !rewardChests().isEmpty();
	}

	/**
	 * Nearby NPCs whose names are brothers, minus those killTracker.matchesTarget accepts for
	 * their current M and N values, the same test isDefeated uses. Each remaining one is recorded
	 * as a target. Checked exceptions are wrapped because a removeIf predicate cannot throw them.
	 */
	static List<SpawnActions.NearbyEntity> activeBrothers() throws Exception {
		List<SpawnActions.NearbyEntity> npcs = SpawnActions.findNearbyMatching(name -> BarrowsHelper.findBrother(name) != null);
		npcs.removeIf(npc -> {
			try {
				return killTracker.matchesTarget(npc.entity, BarrowsHelper.findBrother(npc.name),
						ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "M")),
						ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "N")));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		for (SpawnActions.NearbyEntity npc : npcs) {
			killTracker.recordTarget(npc.entity, BarrowsHelper.findBrother(npc.name),
					ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "M")),
					ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "N")));
		}
		return npcs;
	}

	/**
	 * The looter state outlives one call so repeated attempts within a round continue it; only a
	 * LOOTED result returns true.
	 */
	static boolean lootChest(long id) throws Exception {
		if (chestSession == null) {
			chestSession = new BarrowsChestLooter.LootState();
		}
		return BarrowsChestLooter.runBarrowsLoot(new BarrowsChestLooter.LootActions() {
			@Override
			public long time() {
				return ThievingAgent.nowMillis();
			}

			@Override
			public void checkpoint() throws Exception {
				ThievingAgent.checkRunning(id);
				GameThreadDispatcher.runOnGameThread(BarrowsProgress::update);
			}

			@Override
			public BarrowsHelper.Brother actor() throws Exception {
				List<SpawnActions.NearbyEntity> npcs = activeBrothers();
				return npcs.isEmpty() ? null : BarrowsHelper.findBrother(npcs.get(0).name);
			}

			@Override
			public void fight(BarrowsHelper.Brother brother) throws Exception {
				// A brother spawned by the chest voids the pending loot: session, chest timer and
				// reply are cleared and the kill tracker resumes before the fight.
				lootTracker.clearSession();
				killTracker.resume();
				lootStartTime = 0L;
				chestResponse = "";
				killTracker.setCurrentTarget(brother);
				ThievingAgent.log("Barrows chest actor: " + brother.brotherName + " / prior confirmed kills=" + killTracker.killedCount());
				fightBrother(id, brother);
				ThievingAgent.pause2(id, 750L);
			}

			@Override
			public boolean received() throws Exception {
				return collectLoot();
			}

			@Override
			public boolean incomplete() {
				return BarrowsHelper.isBrothersRemaining(chestResponse);
			}

			@Override
			public String action() throws Exception {
				return BarrowsHelper.findSearchAction(rewardChest().options);
			}

			@Override
			public String click() throws Exception {
				BankHelper.closeBankPrompt(id);
				lootTracker.clearSession();
				// The inventory is snapshotted before the click so collectLoot can subtract it;
				// the kill tracker is paused and the current count kept for the confirmation log.
				lootTracker.setBaseline(inventoryItems());
				killTracker.pause();
				priorKills = killTracker.killedCount();
				chestResponse = "";
				// lootStartTime is set only once the click is sent, which opens the 20 s chest
				// reply window in onChatMessage.
				return clickChestThen(id, "encounter/reward", () -> {
					lootStartTime = ThievingAgent.nowMillis();
					lootTracker.markFinished();
				});
			}

			@Override
			public void pause() throws Exception {
				ThievingAgent.pause2(id, 150L);
			}
		}, chestSession) == BarrowsChestLooter.LootResult.LOOTED;
	}

	/**
	 * Rechecks mounds to find the missing tunnel, in the reverse of brotherOrder from the current
	 * target or, without one, from last. Each mound is dug again with recheck. One that leaves the
	 * player above ground with no dialogue is skipped; otherwise its crypt is entered and a
	 * matching brother present is fought. Ends once a reward chest is visible; if none appears,
	 * the run stops.
	 */
	static void revisitBrothers(long id, BarrowsHelper.Brother last) throws Exception {
		List<BarrowsHelper.Brother> order = BarrowsHelper.brotherOrder(killTracker.getCurrentTarget() == null ? last : killTracker.getCurrentTarget());
		Collections.reverse(order);
		for (BarrowsHelper.Brother brother : order) {
			if (!rewardChests().isEmpty()) {
				return;
			}
			if (BarrowsHelper.inCryptTunnels(ThievingAgent.playerTile())) {
				engageBrother(id, () -> leaveCrypt(id));
			}
			engageBrother(id, () -> digMoundChecked(id, brother, true));
			if (!BarrowsHelper.inCryptTunnels(ThievingAgent.playerTile()) && dialogueView(brother) == DialogueClassifier.DialogueView.NONE) {
				continue;
			}
			engageBrother(id, () -> enterCryptChecked(id, brother, true));
			for (SpawnActions.NearbyEntity npc : activeBrothers()) {
				if (brother.matchesName(npc.name)) {
					engageBrother(id, () -> fightBrother(id, brother));
				}
			}
		}
		if (rewardChests().isEmpty()) {
			throw new ThievingAgent.RunStopException("Six brothers are confirmed, but their reward tunnel was not found. No repeat attacks were sent.");
		}
	}

	/**
	 * Only the two exact normalized names pass.
	 */
	private static boolean isChestName(String name) {
		String normalized = SlayerTasks.normalize(name);
		return normalized.equals("chest") || normalized.equals("barrows chest");
	}

	/**
	 * Empty unless the player stands in the crypt tunnels; chests offering no search action are
	 * dropped.
	 */
	static List<SceneTargets.Target> rewardChests() throws Exception {
		if (!BarrowsHelper.inCryptTunnels(ThievingAgent.playerTile())) {
			return Collections.emptyList();
		}
		List<SceneTargets.Target> found = SceneTargets.findTargets(BarrowsAgent::isChestName);
		found.removeIf(object -> BarrowsHelper.findSearchAction(object.options) == null);
		return found;
	}

	private static SceneTargets.Target rewardChest() throws Exception {
		List<SceneTargets.Target> found = rewardChests();
		if (found.isEmpty()) {
			throw new ThievingAgent.RunStopException("The tunnel reward chest is not visible in the loaded map.");
		}
		return found.get(0);
	}

	/**
	 * After the prayer boost, clicks the chest to bring out the last brother and polls 12 s for it
	 * to appear or be marked killed. An Open that leaves the chest offering Search gets exactly
	 * one more click. If the brother never shows, the run stops.
	 */
	static void summonLastBrother(long id, BarrowsHelper.Brother brother) throws Exception {
		BankHelper.closeBankPrompt(id);
		kit.runBoostStep(id, brother.prayer);
		ThievingAgent.setStatus("Barrows: opening the reward chest for " + brother.brotherName + "...");
		String action = clickChest(id, "summon " + brother.brotherName);
		long deadline = ThievingAgent.nowMillis() + 12000L;
		boolean retried = false;
		while (ThievingAgent.isRunCurrent(id) && ThievingAgent.nowMillis() < deadline) {
			ThievingAgent.checkRunning(id);
			GameThreadDispatcher.runOnGameThread(BarrowsProgress::update);
			if (killTracker.isKilled(brother) || !SpawnActions.findNearbyMatching(brother::matchesName).isEmpty()) {
				return;
			}
			// An "Open" that left the chest on "Search" gets one more click.
			if (!retried && action.equalsIgnoreCase("Open")
					&& "Search".equalsIgnoreCase(BarrowsHelper.findSearchAction(rewardChest().options))) {
				// Checked again after the pause so a brother that appeared meanwhile gets no
				// second click.
				actionPause(id);
				if (killTracker.isKilled(brother) || !SpawnActions.findNearbyMatching(brother::matchesName).isEmpty()) {
					return;
				}
				clickChest(id, "summon " + brother.brotherName);
				retried = true;
			}
			ThievingAgent.pause2(id, 150L);
		}
		throw new ThievingAgent.RunStopException("The last brother " + brother.brotherName + " did not appear after a confirmed chest action.");
	}

	private static String clickChest(long id, String purpose) throws Exception {
		return clickChestThen(id, purpose, () -> {});
	}

	/**
	 * Walks within 3 tiles and pauses, then looks the chest up again so the click uses the target
	 * found after walking. onClick runs when the interaction is sent; the chosen action is
	 * returned for the caller to compare.
	 */
	private static String clickChestThen(long id, String purpose, ThievingAgent.Action onClick) throws Exception {
		walkNear(id, rewardChest().worldTile, 3);
		actionPause(id);
		SceneTargets.Target chest = rewardChest();
		String action = BarrowsHelper.findSearchAction(chest.options);
		if (action != null && SceneTargets.interactWith(id, chest, action, onClick)) {
			ThievingAgent.log("Barrows chest " + purpose + ": " + action + " / #" + SceneTargets.extractId(chest.node, chest.key) + " at " + chest.worldTile + " plane="
					+ ThievingAgent.plane());
			return action;
		}
		throw new ThievingAgent.RunStopException("No confirmed " + action + " action on the reward chest.");
	}

	/**
	 * Fights one brother for at most 120 s. Each pass refreshes matching NPCs, runs the boost
	 * step, picks a target (walking within 4 tiles), feeds its HP to killTracker and tests for
	 * defeat. A target already selected is only bound; otherwise attackBrother runs. A brother
	 * missing 3 s or no HP change for 25 s also stops the run.
	 */
	static void fightBrother(long id, BarrowsHelper.Brother brother) throws Exception {
		currentBrother = brother;
		try {
			long deadline = ThievingAgent.nowMillis() + 120000L;
			long lastDamage = ThievingAgent.nowMillis();
			long missingSince = 0L;
			SpawnActions.NearbyEntity target = null;
			int lastHp = -1;
			while (ThievingAgent.isRunCurrent(id) && ThievingAgent.nowMillis() < deadline) {
				try {
					ThievingAgent.checkRunning(id);
					List<SpawnActions.NearbyEntity> matching = new ArrayList<>();
					for (SpawnActions.NearbyEntity npc : activeBrothers()) {
						if (brother.matchesName(npc.name)) {
							matching.add(npc);
						}
					}
					// A recorded kill with no matching NPC left ends the fight, even before any
					// target was picked.
					if (killTracker.isKilled(brother) && matching.isEmpty()) {
						kills = killTracker.killedCount();
						return;
					}
					kit.runBoostStep(id, brother.prayer);
					if (target == null) {
						if (matching.isEmpty()) {
							// missingSince starts on the first missing pass and is reset only once
							// a present target is seen further down. Example: gone at 0 ms and
							// back at 2500 ms, the fight continues; still gone at 3001 ms, the run
							// stops.
							if (missingSince == 0L) {
								missingSince = ThievingAgent.nowMillis();
							}
							if (ThievingAgent.nowMillis() - missingSince > 3000L) {
								throw new ThievingAgent.RunStopException("The expected brother " + brother.brotherName
										+ " is missing without a confirmed kill.");
							}
							ThievingAgent.pause2(id, 100L);
							continue;
						}
						SpawnActions.NearbyEntity found = matching.get(0);
						walkNear(id, found.location, 4);
						actionPause(id);
						killTracker.recordTarget(found.entity, brother, ThievingAgent.toInt(ThievingAgent.getField2(found.entity, "M")),
								ThievingAgent.toInt(ThievingAgent.getField2(found.entity, "N")));
						killTracker.updateHp(found.entity, brother, ThievingAgent.toInt(ThievingAgent.getField2(found.entity, "M")),
								ThievingAgent.toInt(ThievingAgent.getField2(found.entity, "N")));
						if (isDefeated(found, brother)) {
							return;
						}
						target = found;
						lastHp = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "M"));
						lastDamage = ThievingAgent.nowMillis();
					}
					int hp = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "M"));
					int maxHp = ThievingAgent.toInt(ThievingAgent.getField2(target.entity, "N"));
					killTracker.updateHp(target.entity, brother, hp, maxHp);
					if (isDefeated(target, brother)) {
						kills = killTracker.killedCount();
						ThievingAgent.setStatus("Barrows: " + brother.brotherName + " defeated / " + kills + " confirmed kills.");
						ThievingAgent.pause2(id, 600L);
						return;
					}
					if (!SpawnActions.isStillPresent(target)) {
						if (missingSince == 0L) {
							missingSince = ThievingAgent.nowMillis();
						}
						if (ThievingAgent.nowMillis() - missingSince > 3000L) {
							throw new ThievingAgent.RunStopException(brother.brotherName
									+ " disappeared without confirmed death or a server kill marker; the round will not be counted.");
						}
						ThievingAgent.pause2(id, 100L);
						continue;
					}
					missingSince = 0L;
					if (SpawnActions.isSelected(target)) {
						killTracker.bindTarget(target.entity, brother);
					} else {
						BarrowsCombat.CombatOutcome result = attackBrother(id, target, brother);
						if (result == BarrowsCombat.CombatOutcome.DEFEATED) {
							kills = killTracker.killedCount();
							return;
						}
						// REACQUIRE drops the target but keeps the missing timer running, so the
						// brother must be found again within 3 s.
						if (result == BarrowsCombat.CombatOutcome.REACQUIRE) {
							if (missingSince == 0L) {
								missingSince = ThievingAgent.nowMillis();
							}
							target = null;
							ThievingAgent.pause2(id, 150L);
							continue;
						}
					}
					// Any HP change, up or down, resets the no-damage timer. Example: HP 100 at 0
					// ms and still 100 at 25001 ms stops the run.
					if (hp != lastHp) {
						lastHp = hp;
						lastDamage = ThievingAgent.nowMillis();
					}
					if (ThievingAgent.nowMillis() - lastDamage > 25000L) {
						throw new ThievingAgent.RunStopException("No damage to " + brother.brotherName
								+ " for 25 seconds. Check your combat loadout.");
					}
					ThievingAgent.setStatus("Barrows: fighting " + brother.brotherName + " / " + brother.prayer + " / " + kills + " of 6.");
					ThievingAgent.pause2(id, 150L);
				} catch (SharedSafety.SafetyInterrupt interrupt) {
					// Time spent handling the interruption does not count against the fight.
					deadline += interrupt.delayMs;
					lastDamage += interrupt.delayMs;
					// An interrupt that neither moved the player nor asks for supplies resumes the
					// same fight; any other goes up to runStageWithRetry.
					if (!interrupt.moved && interrupt.action != SharedSafety.SafetyAction.RESUPPLY) {
						continue;
					}
					throw interrupt;
				}
			}
			throw new ThievingAgent.RunStopException("Barrows fight timed out for " + brother.brotherName + ".");
		} finally {
			// Cleared on every exit so checkSafety can again report a full inventory.
			currentBrother = null;
		}
	}

	/**
	 * Adapts one attack on npc to BarrowsCombat. The region is captured once, so a region change
	 * counts as the brother no longer being present.
	 */
	private static BarrowsCombat.CombatOutcome attackBrother(long id, SpawnActions.NearbyEntity npc, BarrowsHelper.Brother brother) throws Exception {
		MapRegion.Snapshot region = MapRegion.current();
		return BarrowsCombat.runCombat(new BarrowsCombat.CombatState() {
			@Override
			public long time() {
				return ThievingAgent.nowMillis();
			}

			@Override
			public void checkpoint() throws Exception {
				ThievingAgent.checkRunning(id);
				GameThreadDispatcher.runOnGameThread(BarrowsProgress::update);
			}

			@Override
			public boolean defeated() throws Exception {
				return isDefeated(npc, brother);
			}

			@Override
			public boolean present() throws Exception {
				return region.sameRegion(MapRegion.current()) && SpawnActions.isStillPresent(npc);
			}

			@Override
			public boolean fighting() throws Exception {
				return SpawnActions.isSelected(npc);
			}

			@Override
			public void engaged() {
				killTracker.bindTarget(npc.entity, brother);
			}

			@Override
			public boolean attack() throws Exception {
				// The guard passes only while the NPC is present and not accepted by
				// killTracker.matchesTarget; engaged binds the target to the brother.
				boolean sent = SpawnActions.tryActionGuarded(id, npc, "Attack", this::engaged,
						() -> present() && !killTracker.matchesTarget(npc.entity, brother,
								ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "M")),
								ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "N"))));
				ThievingAgent.log("Barrows Attack attempt: " + brother.brotherName + " id=" + npc.id + " index=" + npc.index
						+ " native=" + sent + " present=" + SpawnActions.isStillPresent(npc) + " HP="
						+ ThievingAgent.getField2(npc.entity, "M") + "/" + ThievingAgent.getField2(npc.entity, "N"));
				return sent;
			}

			@Override
			public void recover(int attempt) throws Exception {
				checkpoint();
				// Acts only while the brother is present and undefeated: closes prompts and turns
				// the camera toward the NPC's position. If it is still there, the player walks
				// within 3 tiles. The status counts attempts from 1.
				if (present() && !defeated()) {
					ThievingAgent.setStatus("Barrows: retrying " + brother.brotherName + "'s Attack menu (" + (attempt + 1) + "/3)...");
					BankHelper.closeBankPrompt(id);
					int x = ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "ac"));
					int y = ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "ad"));
					CameraController.adjustTowardPoint(id, npc.name, x, y, ThievingAgent.groundHeight(x / 128, y / 128) - 70, attempt - 1);
					checkpoint();
					if (present() && !defeated()) {
						walkNear(id, ThievingAgent.entityTile(npc.entity), 3);
					}
				}
			}

			@Override
			public void pause() throws Exception {
				ThievingAgent.pause2(id, 150L);
			}
		}, brother.brotherName);
	}

	/**
	 * A recorded kill alone is not enough: the NPC must also be gone, or be accepted by
	 * matchesTarget for its current M and N values.
	 */
	static boolean isDefeated(SpawnActions.NearbyEntity npc, BarrowsHelper.Brother brother) throws Exception {
		return killTracker.isKilled(brother) && (!SpawnActions.isStillPresent(npc) || killTracker.matchesTarget(npc.entity, brother,
				ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "M")),
				ThievingAgent.toInt(ThievingAgent.getField2(npc.entity, "N"))));
	}

	/**
	 * Does nothing on the mounds; otherwise BarrowsCryptWalker walks out, fighting any active
	 * brother it meets and calling climbOut at the exit.
	 */
	static void leaveCrypt(long id) throws Exception {
		if (BarrowsHelper.inMoundArea(ThievingAgent.playerTile(), ThievingAgent.plane())) {
			return;
		}
		BarrowsCryptWalker.walkCrypt(new BarrowsCryptWalker.CryptHandler() {
			@Override
			public void checkpoint() throws Exception {
				ThievingAgent.checkRunning(id);
				GameThreadDispatcher.runOnGameThread(BarrowsProgress::update);
			}

			@Override
			public BarrowsHelper.Brother actor() throws Exception {
				List<SpawnActions.NearbyEntity> npcs = activeBrothers();
				return npcs.isEmpty() ? null : BarrowsHelper.findBrother(npcs.get(0).name);
			}

			@Override
			public void fight(BarrowsHelper.Brother brother) throws Exception {
				fightBrother(id, brother);
			}

			@Override
			public void leave() throws Exception {
				climbOut(id);
			}
		});
	}

	/**
	 * From the reward room the mounds are reached by teleport, not stairs. Otherwise the first
	 * stairs, staircase or ladder is used with Climb-up, falling back to Climb, and the mounds
	 * must be reached within 12 s.
	 */
	private static void climbOut(long id) throws Exception {
		MapRegion.Snapshot region = MapRegion.current();
		if (BarrowsHelper.isRewardRegion(region.regionId, region.plane) && !rewardChests().isEmpty()) {
			ThievingAgent.log("Barrows: returning from the reward room to finish the remaining mounds.");
			teleportToMounds(id);
			return;
		}
		BankHelper.closeBankPrompt(id);
		List<SceneTargets.Target> exits = SceneTargets.findTargets(name -> SlayerTasks.normalize(name).matches("staircase|stairs|ladder"));
		if (exits.isEmpty()) {
			throw new ThievingAgent.RunStopException("No Barrows crypt exit was found.");
		}
		SceneTargets.Target exit = exits.get(0);
		walkNear(id, exit.worldTile, 3);
		actionPause(id);
		if (!SceneTargets.tryInteract(id, exit, "Climb-up") && !SceneTargets.tryInteract(id, exit, "Climb")) {
			throw new ThievingAgent.RunStopException("No confirmed climb action on the crypt exit.");
		}
		ThievingAgent.waitUntil(id, () -> ThievingAgent.gameState == 30
				&& BarrowsHelper.inMoundArea(ThievingAgent.playerTile(), ThievingAgent.plane()), 12000L,
				"The Barrows crypt exit was not confirmed.");
		coffinBrother = null;
	}

	/**
	 * Quantities and items are read in one game-thread task. Example: an item in slot 30 with a
	 * 28-entry array stops the run; a slot whose amount is 0 is left out.
	 */
	private static List<BarrowsLootTracker.LootEntry> inventoryItems() throws Exception {
		List<BarrowsLootTracker.LootEntry> items = new ArrayList<>();
		GameThreadDispatcher.runOnGameThread(() -> {
			int[] amounts = (int[]) ThievingAgent.getField2(ThievingAgent.getWidget(3214), "ax");
			for (SpawnActions.InventoryItem item : SpawnActions.items(3214)) {
				if (item.slot >= amounts.length) {
					throw new ThievingAgent.RunStopException("Inventory quantities are unreadable.");
				}
				if (amounts[item.slot] > 0) {
					items.add(new BarrowsLootTracker.LootEntry(item.itemId, item.name, amounts[item.slot]));
				}
			}
		});
		return items;
	}

	/**
	 * Does nothing until a chest click has set a baseline and marked the session finished. An
	 * active brother means the chest started a fight rather than paying out, so the session is
	 * dropped and false returned. Otherwise gains over the baseline are logged and completedRounds
	 * refreshed. A confirmed chest resets the kill tracker and counters for the next round.
	 */
	static boolean collectLoot() throws Exception {
		if (lootTracker.isFinished() && lootTracker.hasBaseline()) {
			if (!activeBrothers().isEmpty()) {
				lootTracker.clearSession();
				return false;
			}
			List<BarrowsLootTracker.LootEntry> gained = lootTracker.collectNewLoot(inventoryItems());
			boolean chest = lootTracker.completeIfFinished();
			completedRounds = lootTracker.snapshot().rounds;
			if (!gained.isEmpty()) {
				log("loot", gained);
			}
			if (chest) {
				log("chest", Collections.emptyList());
				ThievingAgent.log("Barrows chest confirmed by native action and inventory gains; completed rounds=" + completedRounds
						+ " / prior known kills=" + priorKills);
				killTracker.reset();
				kills = 0;
				priorKills = 0;
			}
			if (!gained.isEmpty() || chest) {
				ThievingAgent.requestUiRefresh();
			}
			return lootTracker.hasGained();
		}
		return false;
	}

	/**
	 * True when any count in after exceeds before, with keys missing from before taken as 0.
	 * Example: before {1=100}, after {1=150} is true; after {1=100, 2=0} is false.
	 */
	static boolean hasGains(Map<Integer, Long> before, Map<Integer, Long> after) {
		return after.entrySet().stream()
				.anyMatch(entry -> entry.getValue().longValue() > before.getOrDefault(entry.getKey(), 0L).longValue());
	}

	static void requireChestLoot(long id) throws Exception {
		if (!lootChest(id)) {
			throw new ThievingAgent.RunStopException("The server has not allowed this Barrows chest reward yet: " + chestResponse);
		}
	}

	/**
	 * Appends to barrows-loot.csv, writing the header first when the file is missing or empty.
	 * With no items one row is written whose three item columns are empty; otherwise one row per
	 * item. Write failures are logged by exception class only.
	 */
	private static void log(String event, List<BarrowsLootTracker.LootEntry> items) {
		try {
			Path path = ThievingAgent.scriptDirectory().resolve("barrows-loot.csv");
			BarrowsLootTracker.LootSnapshot stats = lootTracker.snapshot();
			StringBuilder builder = new StringBuilder();
			if (!Files.exists(path) || Files.size(path) == 0L) {
				builder.append("run_id,attempt,completed_rounds,time,event,item_id,item_name,amount\n");
			}
			String prefix = csv(runKey) + "," + stats.attempts + "," + stats.rounds + "," + csv(Instant.now().toString()) + ","
					+ csv(event) + ",";
			if (items.isEmpty()) {
				builder.append(prefix).append(",,\n");
			} else {
				for (BarrowsLootTracker.LootEntry item : items) {
					builder.append(prefix).append(item.itemId).append(',').append(csv(item.name)).append(',').append(item.quantity).append('\n');
				}
			}
			Files.writeString(path, builder.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (Exception e) {
			ThievingAgent.log("Barrows loot log could not be written: " + e.getClass().getSimpleName());
		}
	}

	/**
	 * Wraps the value in double quotes and doubles any quote inside. Example: a"b becomes "a""b".
	 */
	static String csv(String value) {
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Repeats a walk step every 500 ms until the straight-line tile distance is at most distance.
	 * Any tile change counts as progress; 8 s without one, or 30 s overall, stops the run.
	 * Distance 0 walks precisely; anything else clicks the tile.
	 */
	private static void walkNear(long id, Point target, int distance) throws Exception {
		long deadline = ThievingAgent.nowMillis() + 30000L;
		long lastProgress = ThievingAgent.nowMillis();
		Point last = ThievingAgent.playerTile();
		while (ThievingAgent.isRunCurrent(id) && ThievingAgent.playerTile().distance(target) > distance) {
			ThievingAgent.checkRunning(id);
			if (ThievingAgent.nowMillis() > deadline || ThievingAgent.nowMillis() - lastProgress > 8000L) {
				throw new ThievingAgent.RunStopException("No walking progress in Barrows. Check the camera, doors or route.");
			}
			if (distance == 0) {
				WalkController.walkToPrecise(id, target);
			} else {
				SpawnActions.clickAt(id, target);
			}
			ThievingAgent.pause2(id, 500L);
			Point tile = ThievingAgent.playerTile();
			if (!tile.equals(last)) {
				last = tile;
				lastProgress = ThievingAgent.nowMillis();
			}
		}
	}

	static String progress() {
		return completedRounds + " rounds / " + kills + " confirmed brothers";
	}

	/**
	 * Elapsed time runs to now while stoppedAt is 0 and to the stop otherwise; before any start it
	 * is 0.
	 */
	static String timeSummary() {
		return formatRate(startedAt == 0L ? 0L : Math.max(0L, (stoppedAt == 0L ? ThievingAgent.nowMillis() : stoppedAt) - startedAt),
				completedRounds);
	}

	/**
	 * Rounds per hour is rounds × 3,600,000 / elapsed ms. Example: 4 rounds in 7,200,000 ms prints
	 * "Time: 02:00:00  /  2.0 rounds/h". Hours do not wrap at 24, and zero elapsed prints 0.0.
	 */
	static String formatRate(long elapsed, int rounds) {
		long millis = Math.max(0L, elapsed);
		long seconds = millis / 1000L;
		return String.format(Locale.ROOT, "Time: %02d:%02d:%02d  /  %.1f rounds/h", seconds / 3600L, seconds / 60L % 60L,
				seconds % 60L, millis <= 0L ? 0.0 : rounds * 3.6E06 / millis);
	}

	static String killSummary() {
		return killTracker.describe();
	}

	/**
	 * Every listener writes its setting only while no run is active.
	 */
	static JPanel buildPanel() {
		JPanel panel = ControlPanel.createColumn();
		panel.add(new LoadoutPanel(loadoutName, name -> loadoutName = name, () -> ThievingAgent.running));
		JComboBox<BarrowsHelper.Brother> box = new JComboBox<>(BarrowsHelper.Brother.values());
		box.setSelectedItem(preferredBrother);
		box.addActionListener(event -> {
			if (!ThievingAgent.running) {
				preferredBrother = (BarrowsHelper.Brother) box.getSelectedItem();
			}
		});
		// Range 0 to 10000 in steps of 1, starting from the current chestsToRun.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(chestsToRun, 0, 10000, 1));
		spinner.addChangeListener(event -> {
			if (!ThievingAgent.running) {
				chestsToRun = ((Number) spinner.getValue()).intValue();
			}
		});
		panel.add(ControlPanel.createWrappedText("Choose a saved Barrows loadout. Play checks your existing combat kit at home and reuses it when ready. Pets and the supplied spade are optional. Missing supplies trigger Bank all and Spawn Loadout.",
				5));
		panel.add(Box.createVerticalStrut(10));
		panel.add(ControlPanel.createMutedLabel("Preferred last brother (server tunnel is detected)"));
		panel.add(box);
		panel.add(Box.createVerticalStrut(8));
		panel.add(ControlPanel.createMutedLabel("Chests to run (0 = repeat)"));
		panel.add(spinner);
		panel.add(Box.createVerticalStrut(12));
		panel.add(kit.createPanel(true));
		return panel;
	}

	/**
	 * Dumps the tile, open dialogue texts, kill evidence and nearby NPCs with their M/N values to
	 * barrows-compatibility.txt. It also adds widget texts that BrotherTracker.parseReport
	 * recognizes and scene objects within 20 tiles. Any failure is logged by exception class and
	 * swallowed.
	 */
	private static void writeDiagnostics() {
		try {
			StringBuilder builder = new StringBuilder("Barrows diagnostics\nTile: ").append(ThievingAgent.playerTile())
					.append(" plane=").append(ThievingAgent.plane()).append("\n");
			builder.append(BankHelper.getAllNames(BankHelper.getOpenId())).append(BankHelper.getAllNames(BankHelper.getPrimaryId()));
			builder.append("\n").append(killTracker.describe()).append('\n');
			for (BarrowsHelper.Brother brother : killTracker.snapshotTargets().values()) {
				builder.append(brother.brotherName).append(" evidence: ").append(killTracker.getMessage(brother)).append('\n');
			}
			for (SpawnActions.NearbyEntity npc : SpawnActions.findNearbyMatching(name -> true)) {
				builder.append("NPC ").append(npc.index).append(" id=").append(npc.id).append(' ').append(npc.name).append(' ')
						.append(npc.location).append(" HP=").append(ThievingAgent.getField2(npc.entity, "M")).append('/')
						.append(ThievingAgent.getField2(npc.entity, "N")).append('\n');
			}
			// The widget array is read reflectively through the client class loader; null entries
			// are skipped below.
			Object[] widgets = (Object[]) Class.forName("rs.n.e", false, ThievingAgent.clientLoader).getField("H").get(null);
			for (int i = 0; i < widgets.length; i++) {
				if (widgets[i] != null) {
					String text = String.valueOf(ThievingAgent.getField2(widgets[i], "at"));
					if (BrotherTracker.parseReport(text, 0) != null) {
						builder.append("Brother widget ").append(i).append(" parent=")
								.append(ThievingAgent.getField2(widgets[i], "ah")).append(" text=").append(text).append(" colour=")
								.append(ThievingAgent.getField2(widgets[i], "ad")).append('\n');
					}
				}
			}
			for (SceneTargets.Target object : SceneTargets.findTargets(name -> true)) {
				if (object.worldTile.distance(ThievingAgent.playerTile()) < 20.0) {
					builder.append(SceneTargets.extractId(object.node, object.key)).append(' ').append(object.name).append(' ').append(object.worldTile).append(' ')
							.append(Arrays.toString(object.options)).append('\n');
				}
			}
			Files.writeString(ThievingAgent.scriptDirectory().resolve("barrows-compatibility.txt"), builder.toString());
		} catch (Exception e) {
			ThievingAgent.log("Barrows diagnostics unavailable: " + e.getClass().getSimpleName());
		}
	}

	BarrowsAgent(BarrowsClient client, BarrowsSettings settings) { super(client, settings); }

	/**
	 * Thrown by checkSafety with Stage.FULL; the runner's bank callback then records a
	 * full-inventory bank.
	 */
	static final class InventoryFullException extends BarrowsRunner.StageException {
		private static final long serialVersionUID = 1L;

		InventoryFullException() {
			super(BarrowsRunner.Stage.FULL);
		}
	}
}
