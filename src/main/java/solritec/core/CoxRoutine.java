package solritec.core;

import java.awt.Dimension;
import java.awt.Point;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import solritec.core.AntifireSetup.SetupEnvironment;
import solritec.core.AntifireSetup.SetupRunner;
import solritec.core.AntifireSetup.SetupStep;
import solritec.core.BankMessages.StockWaitFailure;
import solritec.core.BankMessages.StockWaitHost;
import solritec.core.BankMessages.StockWaitState;
import solritec.core.ChatParser.ChatMessage;
import solritec.core.LocalPlayer.StaleStateException;
import solritec.core.CoxCombatTrace.ProjectileSample;
import solritec.core.ProtectionPrayer.PrayerTracker;
import solritec.core.RaidRules.AfflictionTier;
import solritec.core.RaidRules.LootSource;
import solritec.core.CoxRoomNavigator.RoomEntryState;
import solritec.core.GearSwitch.Style;
import solritec.core.GearSwitch.StyleLoadout;
import solritec.core.GroundLoot.GroundItem;
import solritec.core.HomeGuard.HomeHost;
import solritec.core.BarrowsLootTracker.LootEntry;
import solritec.core.OlmActorUtil.ActorSnapshot;
import solritec.core.OlmActorUtil.OlmActorKind;
import solritec.core.RaidStart.StartState;
import solritec.core.RepeatLoop.RepeatSteps;
import solritec.core.ScriptControl.SchedulerException;
import solritec.core.ScriptControl.SchedulerTimeout;
import solritec.core.SharedSafety.SafetyInterrupt;
import solritec.core.SpawnActions.InventoryItem;
import solritec.core.SpawnActions.NearbyEntity;
import solritec.core.ThievingAgent.NotRunningException;
import solritec.core.ThievingAgent.RunStopException;
import solritec.core.VanguardRoom.VanguardTracker;
import solritec.core.VasaRoom.ShotTracker;
import solritec.core.VasaRoom.VasaTracker;
import solritec.core.VasaRoom.VasaTracker.VasaReading;
import solritec.core.ProtectionPrayers.PrayerPicker;

/**
 * All state is static, so only one CoX run or launch exists at a time; `launching`,
 * `ThievingAgent.running` and the run id from `runGeneration` are what keep a second one out. The
 * volatile fields are the ones written by the UI selectors (`protectionStyle`) or by the observer
 * entry points (`olmObserverError`, `vasaFailure`) while the run loop reads them.
 */
final class CoxRoutine {
   static final int reserveLevel = 85;
   static final int maxRoomEntries = 5;
   private static RaidRoute selectedRoute;
   private static RaidRoute currentRoute;
   private static volatile boolean launching;
   private static boolean olmTrialEnabled;
   private static volatile String protectionStyle;
   private static volatile boolean olmCombatActive;
   private static volatile Exception olmObserverError;
   private static volatile Exception vasaFailure;
   private static long lastVasaCheck;
   private static boolean olmPrepActive;
   private static OlmActorUtil.ActorTracker olmHealthTracker;
   private static GearSwitch.Style olmStyle;
   private static boolean bloodSpirit;
   private static boolean spiritHealingActive;
   private static long lastStyleSwitch;
   private static long lastVenomRenewal;
   private static long lastAntifireRenewal;
   private static SetupRunner olmPrepSteps;
   private static final Map<SetupStep, InventoryItem> olmDoses;
   private static final Set<SetupStep> olmDosesUsed;
   private static long olmCombatStart;
   private static boolean chestSearched;
   private static List<LootEntry> rewardBaseline;
   private static boolean repeatRaids;
   private static boolean awaitingReward;
   private static boolean rewardConfirmed;
   private static LootLedger sessionRewards;
   private static CoxFailures.RestartGuard attemptRetry;
   private static StockWaitState bankRetry;
   private static ChatParser kitCache;
   private static final Set<String> kitMissing;
   private static String attemptId;
   private static LootSource pendingRoom;
   private static RoomEntryState roomEntry;
   private static StartState raidEntry;
   private static final List<JButton> testButtons;
   private static HomeGuard homeTracker;
   private static String endMessage;
   private static BossStateTracker roomTracker;
   private static PrayerTracker actorTracker;
   private static PrayerPicker vespulaPlanner;
   private static PotionDrinker boostState;
   private static ActorTracker damageStall;
   private static VanguardTracker vanguardTracker;
   private static VasaTracker vasaTracker;
   private static ShotTracker vasaAttack;
   private static VanguardTargeter vanguardPlanner;
   private static boolean actionBusy;
   private static long lastVasaEvade;
   private static long lastVanguardEvade;
   private static long lastProtectionApply;
   private static long lastTektonWalk;
   private static final Map<Object, NearbyEntity> actorsSeen;
   private static final Set<LootSource> completedRooms;
   private static boolean roomActive;
   private static boolean prepared;
   private static boolean kitLoaded;
   private static boolean firstRoomOpened;
   private static boolean atHomeSeen;
   private static boolean tektonCrystalPhase;
   private static int raidEntries;
   private static long startedAt;
   private static long roomStart;
   private static long lastAttack;
   private static long lastPracticeStatus;
   private static long lastVenomCheck;
   private static long lastBoostCheck;
   private static Object target;

   private CoxRoutine() {
   }

   static boolean isLaunching() {
      return launching;
   }

   /**
    * True only during a CoX run or launch, on a raid-route selection, when roomName equals the
    * saved loadout name.
    */
   static boolean isActiveRoomKey(String roomName) {
      return (launching || ThievingAgent.running && ThievingAgent.mode.equals("cox")) && isRaidRouteActive() && CoxSettings.current().loadoutName.equals(roomName);
   }

   /**
    * Only plane 0. The two fixed rectangles (inclusive bounds) and the Vanguard room always count.
    * The Vasa arena counts only on the VASA route. The route area and corridor count only on the
    * normal route, and the claw arena only during Olm preparation.
    */
   static boolean isProtectedTile(int worldX, int worldY, int plane) {
      return plane == 0 && (worldX >= 3290 && worldX <= 3365 && worldY >= 5176 && worldY <= 5290 || worldX >= 3328 && worldX <= 3365 && worldY >= 5310 && worldY <= 5350 || VanguardRoom.inVanguardRoom(new Point(worldX, worldY), plane) || currentRoute == CoxRoutine.RaidRoute.VASA && VasaRoom.inVasaArena(new Point(worldX, worldY), plane) || isNormalRoute() && (RaidRouteArea.contains(new Point(worldX, worldY), plane) || OlmEntryGate.inCorridor(new Point(worldX, worldY), plane) || olmPrepActive && RightClawTracker.inArena(new Point(worldX, worldY), plane)));
   }

   /**
    * Uses currentRoute's boss type. For routes with boss type UNKNOWN only the RaidEntry check
    * applies.
    */
   static boolean isPathClear(Point start, Point finish, int plane) {
      return RaidStart.isAtHome(finish, plane) && isPathClearFor(currentRoute.bossType, start, finish, plane);
   }

   /**
    * For the matching boss, a walk that starts inside its room must end inside it; walks starting
    * outside are not limited.
    */
   static boolean isPathClearFor(LootSource bossType, Point start, Point finish, int plane) {
      return (bossType != LootSource.VESPULA || !VespulaRoom.inVespulaRoom(start, plane) || VespulaRoom.inVespulaRoom(finish, plane)) && (bossType != LootSource.VANGUARDS || !VanguardRoom.inVanguardRoom(start, plane) || VanguardRoom.inVanguardRoom(finish, plane)) && (bossType != LootSource.VASA || !VasaRoom.inVasaArena(start, plane) || VasaRoom.inVasaArena(finish, plane));
   }

   static boolean isMuttadileTarget(int typeId, String name) {
      return CoxRoutine.RaidRoute.MUTTADILE.matchesBossNpc(typeId, name);
   }

   /**
    * While Olm is being prepared or fought, the Olm style replaces the route's style.
    */
   static Style currentGearStyle() {
      return !olmCombatActive && !olmPrepActive ? currentRoute.prayerStyle : olmStyle;
   }

   private static boolean isNormalRoute() {
      return selectedRoute == CoxRoutine.RaidRoute.NORMAL_ROUTE;
   }

   private static boolean isRaidRouteActive() {
      return isNormalRoute() || selectedRoute == CoxRoutine.RaidRoute.RAID_PREPARATION || selectedRoute == CoxRoutine.RaidRoute.SUSTAIN_VANGUARDS;
   }

   /**
    * Never while arming Olm or for RAID_PREPARATION. On a full raid only Vanguard rooms qualify;
    * otherwise blood-gear routes and SUSTAIN_VANGUARDS do. Example: (TEKTON, true, false) is
    * false, (BLOOD_VANGUARDS, false, false) is true.
    */
   static boolean needsSupplies(RaidRoute route, boolean fullRaid, boolean armingOlm) {
      return !armingOlm && route != CoxRoutine.RaidRoute.RAID_PREPARATION && (fullRaid ? route.isVanguardsRoom() : route.usesBloodGear() || route == CoxRoutine.RaidRoute.SUSTAIN_VANGUARDS);
   }

   private static boolean needsBloodGear() {
      // Vespula on a raid-route selection also needs blood gear when the magic weapon changed,
      // outside Olm.
      return needsSupplies(currentRoute, isNormalRoute(), olmCombatActive || olmPrepActive) || isRaidRouteActive() && !olmCombatActive && !olmPrepActive && currentRoute == CoxRoutine.RaidRoute.VESPULA && CoxRecoveryKit.isMagicWeaponChanged();
   }

   private static String routeLabel(RaidRoute route) {
      // Raid-route selections spawn the user's saved loadout; single-room tests use fixed preset
      // names that createPreset saves under the same label.
      return route != CoxRoutine.RaidRoute.RAID_PREPARATION && route != CoxRoutine.RaidRoute.SUSTAIN_VANGUARDS && route != CoxRoutine.RaidRoute.NORMAL_ROUTE ? (route.usesBloodGear() ? "CoX Blood Preparation" : (route == CoxRoutine.RaidRoute.VESPULA ? "CoX Vespula Brews" : "CoX Budget Brews")) : CoxSettings.current().loadoutName;
   }

   private static StyleLoadout loadoutFor(RaidRoute route) {
      // While the normal route is selected, every room route uses the recovery kit loadout for its
      // boss type.
      return route != CoxRoutine.RaidRoute.RAID_PREPARATION && route != CoxRoutine.RaidRoute.SUSTAIN_VANGUARDS && route != CoxRoutine.RaidRoute.NORMAL_ROUTE && !isNormalRoute() ? (route.usesBloodGear() ? BloodPreparation.ahrimKit : CoxBudgetKit.budgetLayout) : CoxRecoveryKit.getLoadoutFor(route.bossType);
   }

   /**
    * 92 when blood gear is needed, a blood spirit is targeted, or Olm preparation uses a changed
    * magic weapon; 78 otherwise.
    */
   static int magicThreshold() {
      return !needsBloodGear() && !bloodSpirit && (!olmPrepActive || !CoxRecoveryKit.isMagicWeaponChanged()) ? 78 : 92;
   }

   static StyleLoadout loadoutForBoss(OlmActorKind kind) {
      return kind == OlmActorKind.SPIRIT ? CoxRecoveryKit.getPrimaryLoadout() : CoxRecoveryKit.getLoadoutFor(LootSource.OLM);
   }

   static boolean isReadyForBrews() {
      return isRaidRouteActive() && CoxRecoveryKit.requiresEnchantedHeart() && (prepared || kitLoaded || olmPrepActive);
   }

   /**
    * Repeating needs a confirmed, no longer pending reward, a searched chest, a baseline and no
    * home request.
    */
   static boolean canRepeatRaid() {
      return isNormalRoute() && repeatRaids && rewardConfirmed && !awaitingReward && chestSearched && rewardBaseline != null && !homeTracker.isHomeRequested();
   }

   /**
    * Samples only during Olm combat and only until the first failure. That failure is kept and
    * rethrown by runOlmCombat; resetAttempt clears it.
    */
   static void checkOlmObserver() {
      if (olmCombatActive && ThievingAgent.running && ThievingAgent.mode.equals("cox") && ThievingAgent.gameState == 30 && olmObserverError == null) {
         try {
            LocalPlayer.Entity self = LocalPlayer.current();
            if (self.isLoaded() && RightClawTracker.inArena(self.tile, self.plane)) {
               observeBossHealth();
            }
         } catch (Exception e) {
            olmObserverError = e;
         }

      }
   }

   /**
    * Throttled to once per 100 ms. The stamp is taken before the work so a failing refresh is
    * throttled too; the failure is rethrown by runRaidLoop.
    */
   static void updateVasaCrystals() {
      if (ThievingAgent.running && ThievingAgent.mode.equals("cox") && ThievingAgent.gameState == 30 && currentRoute == CoxRoutine.RaidRoute.VASA && prepared && vasaTracker != null && ThievingAgent.nowMillis() - lastVasaCheck >= 100L) {
         lastVasaCheck = ThievingAgent.nowMillis();

         try {
            LocalPlayer.Entity self = LocalPlayer.current();
            if (self.isLoaded() && VasaRoom.inVasaArena(self.tile, self.plane)) {
               Object npcs = ThievingAgent.invokeGetter(ThievingAgent.client, "aK");
               if (npcs != null) {
                  vasaTracker.refresh((actor) -> {
                     // An actor counts as present only if its index is inside the array bounds,
                     // that slot holds the very same object, and getter "l" returns TRUE. A reused
                     // slot therefore reads as absent.
                     boolean present = actor.index >= 0 && actor.index < Array.getLength(npcs) && Array.get(npcs, actor.index) == actor.entity && Boolean.TRUE.equals(ThievingAgent.invokeGetter(actor.entity, "l"));
                     // Returns null only when the actor still sits in its slot but its type id
                     // from getter "n" no longer matches the tracked id. An actor that has left
                     // the array still gets a reading, with present false.
                     return present && ThievingAgent.toInt(ThievingAgent.invokeGetter(actor.entity, "n")) != actor.id ? null : new VasaReading(ThievingAgent.toInt(ThievingAgent.getField2(actor.entity, "M")), ThievingAgent.toInt(ThievingAgent.getField2(actor.entity, "N")), present);
                  }, ThievingAgent.nowMillis());
               }
            }
         } catch (Exception e) {
            vasaFailure = e;
         }

      }
   }

   static void clearTarget() {
      target = null;
   }

   /**
    * Skipped while another watch action is running, outside CoX, or during Olm preparation.
    * actionBusy is always cleared in finally.
    */
   static void runRoomWatch(long runId) throws Exception {
      if (!actionBusy && ThievingAgent.running && ThievingAgent.mode.equals("cox") && !olmPrepActive) {
         LocalPlayer.Entity watchSelf = LocalPlayer.current();
         Point tektonExit = watchSelf.isLoaded() ? TektonCrystalMining.approachPointIfReady(watchSelf.tile, watchSelf.plane, SpawnActions.currentStat(3), SpawnActions.statValue(3), SpawnActions.currentStat(5)) : null;
         // The urgent walk needs an approach point, a ready player, 1,000 ms since the last
         // acknowledged walk, no open interface, field "dj" not TRUE, and Tekton loaded.
         if (tektonExit != null && watchSelf.isSettled() && ThievingAgent.nowMillis() - lastTektonWalk >= 1000L && BankHelper.getPrimaryId() == -1 && BankHelper.getOpenId() == -1 && !Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj")) && SpawnActions.findNearbyUnbounded(Set.of(5657)).stream().anyMatch((npc) -> SlayerTasks.normalize(npc.name).equals("tekton"))) {
            actionBusy = true;

            try {
               SharedSafety.runInSafeScope(() -> {
                  SpawnActions.enablePrayer(runId, "Protect from Melee");
                  WalkController.walkToFixedTarget(runId, tektonExit);
               });
               // lastTektonWalk advances only on an acknowledged walk, so an unacknowledged one is
               // retried on the next pass without the 1 s wait.
               LocalPlayer.Entity afterTek = LocalPlayer.current();
               if (afterTek.isLoaded() && (tektonExit.equals(afterTek.destination) || tektonExit.equals(afterTek.tile))) {
                  lastTektonWalk = ThievingAgent.nowMillis();
                  target = null;
                  ThievingAgent.log("CoX urgent Tekton interior walk acknowledged before ordinary supply handling: " + tektonExit);
               }
            } finally {
               actionBusy = false;
            }
         }

         // Routes with no NPC ids, the preparation routes and NORMAL_ROUTE, do no watching.
         if (!currentRoute.npcIds.isEmpty()) {
            if (currentRoute == CoxRoutine.RaidRoute.VASA && prepared) {
               // Returning here leaves actionBusy unset because it is only taken below.
               if (vasaAttack == null) {
                  return;
               }

               actionBusy = true;

               try {
                  SharedSafety.runInSafeScope(() -> {
                     final Point[] destination = new Point[1];
                     final ProjectileSample[] shot = new ProjectileSample[1];
                     final int[] remaining = new int[1];
                     // Projectiles and actors are read on the game thread and passed out through
                     // one-element arrays; the walk is sent afterwards from this thread.
                     GameThreadDispatcher.runOnGameThread(() -> {
                        LocalPlayer.Entity self = LocalPlayer.snapshot();
                        if (VasaRoom.inVasaArena(self.tile, self.plane) && self.isSettled() && BankHelper.getPrimaryId() == -1 && BankHelper.getOpenId() == -1 && !Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj"))) {
                           int cycle = ClientMapper.getMappedField(ThievingAgent.client.getClass(), "nativeCycle").getInt((Object)null);
                           shot[0] = vasaAttack.findShot(CoxCombatTrace.sampleProjectiles(self), self.tile, cycle);
                           if (shot[0] == null) {
                              return;
                           }

                           NearbyEntity vasa = VasaRoom.pickNext(VasaRoom.loadedVasa(SpawnActions.findNearbyUnbounded(VasaRoom.VASA_IDS)));
                           if (vasa == null) {
                              return;
                           }

                           destination[0] = VasaRoom.findSafeTile(WalkController.getCollisionMap(), self.baseX, self.baseY, self.tile, vasa.location, new Point(shot[0].endX, shot[0].endY), self.plane);
                           // Cycles left, used only in the log. Example: endCycle 1,200 at cycle
                           // 1,185 gives 15.
                           remaining[0] = shot[0].endCycle - cycle;
                        }

                     });
                     if (destination[0] != null) {
                        WalkController.walkToFixedTarget(runId, destination[0]);
                        LocalPlayer.Entity afterEvade = LocalPlayer.snapshot();
                        // The shot is remembered only after the walk is acknowledged, so an
                        // unacknowledged evade targets the same shot again.
                        if (destination[0].equals(afterEvade.destination) || destination[0].equals(afterEvade.tile)) {
                           vasaAttack.remember(shot[0]);
                           target = null;
                           lastVasaEvade = ThievingAgent.nowMillis();
                           ThievingAgent.log("CoX Vasa ground attack evade: impact=" + shot[0].endX + "," + shot[0].endY + " cyclesLeft=" + remaining[0] + " destination=" + destination[0]);
                        }
                     }
                  });
               } finally {
                  actionBusy = false;
               }

            } else {
               actionBusy = true;
               // The tab and interface ids are captured so the tab can be put back only if nothing
               // else changed meanwhile.
               int initialTab = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fL"));
               int initialPrimary = BankHelper.getPrimaryId();
               int initialOpen = BankHelper.getOpenId();

               try {
                  SharedSafety.runInSafeScope(() -> {
                     moveToGroundTarget(runId, false);
                     if (currentRoute.isVanguardsRoom() && prepared) {
                        evadeVanguardVolley(runId);
                     }

                  });
               } finally {
                  try {
                     // Restore the tab that was open before the interrupted action.
                     if (ThievingAgent.isRunCurrent(runId) && ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fL")) != initialTab && BankHelper.getPrimaryId() == initialPrimary && BankHelper.getOpenId() == initialOpen) {
                        // Run and interface ids are checked again on the game thread because they
                        // can change before this runs.
                        GameThreadDispatcher.runOnGameThread(() -> {
                           if (ThievingAgent.isRunCurrent(runId) && BankHelper.getPrimaryId() == initialPrimary && BankHelper.getOpenId() == initialOpen) {
                              SpawnActions.ensureTab(ThievingAgent.client, initialTab, "CoX interrupted action");
                           }

                        });
                     }
                  } finally {
                     actionBusy = false;
                  }
               }

            }
         }
      }
   }

   /**
    * At most one acknowledged evade per 900 ms. Only actors passing isVanguard are counted as
    * firing positions.
    */
   private static void evadeVanguardVolley(long runId) throws Exception {
      if (vanguardPlanner != null && ThievingAgent.nowMillis() - lastVanguardEvade >= 900L) {
         Point[] destination = new Point[1];
         List<ProjectileSample> attack = new ArrayList<>();
         GameThreadDispatcher.runOnGameThread(() -> {
            LocalPlayer.Entity self = LocalPlayer.snapshot();
            if (VanguardRoom.inVanguardRoom(self.tile, self.plane) && self.isSettled() && BankHelper.getPrimaryId() == -1 && BankHelper.getOpenId() == -1 && !Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "dj"))) {
               int cycle = ClientMapper.getMappedField(ThievingAgent.client.getClass(), "nativeCycle").getInt((Object)null);
               List<Point> vanguards = new ArrayList<>();

               for(NearbyEntity vanguard : SpawnActions.findNearbyUnbounded(VanguardRoom.VANGUARD_IDS)) {
                  if (VanguardRoom.isVanguard(vanguard.id, vanguard.name)) {
                     vanguards.add(vanguard.location);
                  }
               }

               attack.addAll(vanguardPlanner.filterAttackable(CoxCombatTrace.sampleProjectiles(self), self.tile, cycle));
               destination[0] = VanguardTargeter.findFiringTile(WalkController.getCollisionMap(), self.baseX, self.baseY, self.tile, vanguards, attack, self.plane);
            }

         });
         if (destination[0] == null) {
            return;
         }

         WalkController.walkToFixedTarget(runId, destination[0]);
         LocalPlayer.Entity afterEvade = LocalPlayer.snapshot();
         if (destination[0].equals(afterEvade.destination) || destination[0].equals(afterEvade.tile)) {
            // Projectiles are remembered only after an acknowledged walk.
            vanguardPlanner.remember(attack);
            lastVanguardEvade = ThievingAgent.nowMillis();
            target = null;
            ThievingAgent.log("CoX Vanguard ground-volley evade: projectiles=" + attack.size() + " destination=" + destination[0]);
         }

      }
   }

   /**
    * Changes are ignored while running or launching, and the box snaps back to the stored route; a
    * null selection is ignored.
    */
   static JComboBox<RaidRoute> createRouteSelector() {
      JComboBox<RaidRoute> selector = new JComboBox<>(CoxRoutine.RaidRoute.values());
      selector.setSelectedItem(selectedRoute);
      selector.setAlignmentX(0.0F);
      selector.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
      selector.addActionListener((event) -> {
         RaidRoute route = (RaidRoute)selector.getSelectedItem();
         if (!ThievingAgent.running && !launching && route != null) {
            selectedRoute = route;
         } else if (route != selectedRoute) {
            selector.setSelectedItem(selectedRoute);
         }

      });
      return selector;
   }

   /**
    * May change during a CoX run but not while another mode runs. Any value outside the three
    * names reverts.
    */
   static JComboBox<String> createProtectionSelector() {
      JComboBox<String> selector = new JComboBox<>(new String[]{"Protect from Missiles", "Protect from Magic", "Protect from Melee"});
      selector.setSelectedItem(protectionStyle);
      selector.setAlignmentX(0.0F);
      selector.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
      selector.setToolTipText("Vanguard protection comparison. Can change during CoX while automatic supplies stay active.");
      selector.addActionListener((event) -> {
         String style = (String)selector.getSelectedItem();
         if (!ThievingAgent.running || ThievingAgent.mode.equals("cox")) {
            if (!Set.of("Protect from Missiles", "Protect from Magic", "Protect from Melee").contains(style)) {
               selector.setSelectedItem(protectionStyle);
            } else {
               protectionStyle = style;
               if (ThievingAgent.running && currentRoute.isVanguardsRoom()) {
                  ThievingAgent.log("CoX Vanguard protection comparison selected: " + style);
                  ThievingAgent.setStatus("CoX: Vanguard protection set to " + style + "; automatic supplies remain active.");
               }
            }
         } else {
            selector.setSelectedItem(protectionStyle);
         }
      });
      return selector;
   }

   /**
    * During a CoX run the button ends at home; otherwise it starts. Buttons are never removed from
    * testButtons, so every created one is refreshed.
    */
   static JButton createTestButton() {
      JButton button = ControlPanel.createButton("Test selected CoX room");
      button.setToolTipText("Selected room tests end at home. The full raid route uses your selected loadout, can fight Olm and repeats only after its fresh coffer reward is confirmed.");
      testButtons.add(button);
      button.addActionListener((event) -> {
         if (ThievingAgent.running && ThievingAgent.mode.equals("cox")) {
            requestHomeStop();
         } else {
            try {
               MembershipGate.requireScript("cox"); // the room test starts without Play's requestStart
            } catch (IllegalStateException refused) {
               ThievingAgent.setStatus(refused.getMessage());
               return;
            }
            start();
         }

      });
      refreshTestButtons();
      return button;
   }

   static void refreshTestButtons() {
      for(JButton button : testButtons) {
         button.setText(ThievingAgent.running && ThievingAgent.mode.equals("cox") ? "End test at home" : "Test selected CoX room");
         // Disabled while launching and while another mode runs.
         button.setEnabled(!launching && (!ThievingAgent.running || ThievingAgent.mode.equals("cox")));
      }

   }

   static JCheckBox createOlmTrialCheckBox() {
      // The box always starts unchecked; startNormalRoute sets olmTrialEnabled directly without
      // touching it.
      JCheckBox checkBox = new JCheckBox("Supervised Olm combat trial", false);
      checkBox.setToolTipText("Raid-route development: up to twenty minutes for both claw cycles. Combat clear alone never credits a raid or reward.");
      checkBox.addActionListener((event) -> {
         if (!ThievingAgent.running && !launching) {
            olmTrialEnabled = checkBox.isSelected();
         } else {
            checkBox.setSelected(olmTrialEnabled);
         }

      });
      return checkBox;
   }

   static JCheckBox createRepeatCheckBox() {
      JCheckBox checkBox = new JCheckBox("Repeat raids after confirmed reward", repeatRaids);
      checkBox.setToolTipText("Selected difficulty with Olm combat enabled. Confirm the fresh coffer reward, return home, bank, reload the kit and Heal before the next raid.");
      checkBox.addActionListener((event) -> {
         if (!ThievingAgent.running && !launching) {
            repeatRaids = checkBox.isSelected();
         } else {
            checkBox.setSelected(repeatRaids);
         }

      });
      return checkBox;
   }

   static String describeAttempts() {
      return CoxSettings.current().difficulty.label + " CoX / attempts " + sessionRewards.getAttempts() + " / completed " + sessionRewards.getAcceptedTokenCount() + " / rewards " + sessionRewards.getCompletedTokenCount();
   }

   static String progress() {
      return sessionRewards.getAcceptedTokenCount() + " raids / " + sessionRewards.getCompletedTokenCount() + " confirmed rewards";
   }

   static void recordReward(GroundItem item, long quantity) {
      sessionRewards.addRoomLoot(item.itemId, SlayerTasks.clean(item.itemName), quantity);
   }

   static String describeRewards() {
      StringBuilder builder = new StringBuilder(describeAttempts());
      if (sessionRewards.getLootTotals().isEmpty()) {
         builder.append("\nNo confirmed raid reward yet.");
      } else {
         for(LootEntry entry : sessionRewards.getLootTotals()) {
            builder.append('\n').append(entry.name).append(" x").append(String.format(Locale.ROOT, "%,d", entry.quantity));
         }
      }

      if (!sessionRewards.getRoomLoot().isEmpty()) {
         builder.append("\nReceived boss-floor loot:");

         for(LootEntry entry : sessionRewards.getRoomLoot()) {
            builder.append('\n').append(entry.name).append(" x").append(String.format(Locale.ROOT, "%,d", entry.quantity));
         }
      }

      return builder.toString();
   }

   static void loadSettings(Properties properties) {
      // Repeating defaults to true when the property is absent.
      repeatRaids = Boolean.parseBoolean(properties.getProperty("cox.repeatRaids", "true"));
      CoxSettings.load(properties);
   }

   static void saveSettings(Properties properties) {
      properties.setProperty("cox.repeatRaids", Boolean.toString(repeatRaids));
      CoxSettings.save(properties);
   }

   /**
    * Forces the full route with the Olm trial on; does nothing while running or launching.
    */
   static void startNormalRoute() {
      if (!ThievingAgent.running && !launching) {
         selectedRoute = CoxRoutine.RaidRoute.NORMAL_ROUTE;
         olmTrialEnabled = true;
         start();
      }
   }

   /**
    * Hooks are bound to one run id. stop finishes only if that run is still current, and reads
    * endMessage at that moment.
    */
   private static HomeHost createHomeHooks(long testRunId) {
      return new HomeHost() {
         @Override
         public void home() {
            SharedSafety.escape("CoX test returning home before ending", false);
         }

         @Override
         public void awaitHome() throws Exception {
            // Skipped when already home; otherwise escape and wait through the emergency home
            // path.
            if (!SharedSafety.isHomeArrived()) {
               SharedSafety.escape("CoX test returning home before ending", false);
               SharedSafety.runEmergencyHome(testRunId, () -> {
               });
            }
         }

         @Override
         public boolean atHome() throws Exception {
            return SharedSafety.isHomeArrived();
         }

         @Override
         public void stop() {
            if (ThievingAgent.isRunCurrent(testRunId)) {
               CoxRoutine.cleanHomePrayers(testRunId);
               ThievingAgent.finishRun(CoxRoutine.endMessage);
            }

         }
      };
   }

   /**
    * Control exceptions pass through. Any other failure becomes NotRunningException if the run was
    * replaced, else SchedulerTimeout after a note.
    */
   private static void returnHomeOrFail(long runId) throws Exception {
      try {
         homeTracker.requestHome(createHomeHooks(runId));
         homeTracker.stopAfterHome(createHomeHooks(runId));
      } catch (ThievingAgent.NotRunningException | SchedulerException | SchedulerTimeout e) {
         throw e;
      } catch (Exception e) {
         if (!ThievingAgent.isRunCurrent(runId)) {
            throw new NotRunningException();
         }

         ScriptControl.note("CoX home arrival is unconfirmed: " + ThievingAgent.describeError(e));
         throw new SchedulerTimeout();
      }

   }

   private static void requestHomeStop() {
      // Calls ScriptControl.resume before asking for home; the run id is the current generation.
      // Failures are only noted.
      ScriptControl.resume();

      try {
         homeTracker.requestHome(createHomeHooks(ThievingAgent.runCounter.get()));
         ThievingAgent.setStatus("CoX test: returning home before stopping; safety checks remain active.");
      } catch (Exception e) {
         ScriptControl.note("CoX home request: " + ThievingAgent.describeError(e));
      }

   }

   /**
    * Routes other than the full raid route start only when the system property
    * solritec.cox.recordRooms is true. Settings and the loadout are captured on the calling thread
    * before the executor runs. `launching` blocks the UI controls until a UI-thread callback
    * clears it, on success and on failure alike.
    */
   static void start() {
      if (!ThievingAgent.running && !launching) {
         if (!Boolean.getBoolean("solritec.cox.recordRooms") && selectedRoute != CoxRoutine.RaidRoute.NORMAL_ROUTE) {
            ThievingAgent.setStatus("CoX room diagnostics are available through run-cox-dev.bat.");
         } else {
            long generationId = ThievingAgent.runCounter.get();
            String loadoutName = CoxSettings.loadoutName;
            AfflictionTier difficulty = CoxSettings.difficulty;
            // MAGIC is used only for VESPULA and for blood-gear routes other than
            // RAID_PREPARATION. Example: BLOOD_VANGUARDS gives MAGIC, while RAID_PREPARATION gives
            // MELEE even though it uses blood gear.
            Style attackMode = selectedRoute == CoxRoutine.RaidRoute.RAID_PREPARATION ? Style.MELEE : (selectedRoute != CoxRoutine.RaidRoute.VESPULA && !selectedRoute.usesBloodGear() ? Style.MELEE : Style.MAGIC);
            List<CoxBudgetKit.KitItem> presetItems = isRaidRouteActive() ? CoxRecoveryKit.supplies() : (selectedRoute.usesBloodGear() ? BloodPreparation.supplies() : (selectedRoute == CoxRoutine.RaidRoute.VESPULA ? VespulaRoom.supplies() : CoxBudgetKit.inventoryWithSubstitutes()));
            StyleLoadout selectedLoadout = loadoutFor(selectedRoute);
            launching = true;
            refreshTestButtons();
            ThievingAgent.setStatus("Preparing the selected CoX loadout for " + difficulty.label + ".");
            ThievingAgent.executor.execute(() -> {
               try {
                  // Checked again on the executor thread. A run started, or a generation bump,
                  // between the click and this point cancels the launch through the catch below.
                  if (!ThievingAgent.running && ThievingAgent.runCounter.get() == generationId) {
                     if (isRaidRouteActive()) {
                        CoxSettings.applyPreset(loadoutName, difficulty);
                     } else {
                        CoxSettings.setDifficulty(difficulty);
                     }

                     String requirement = CoxBudgetKit.createPreset(routeLabel(selectedRoute), selectedLoadout.styleItems.get(attackMode), presetItems);
                     ThievingAgent.log(requirement);
                     if (isRaidRouteActive()) {
                        CoxSettings.snapshotLoadout();
                     }

                     ScriptSelector.saveSettings();
                     ThievingAgent.runOnClient(() -> {
                        launching = false;
                        // Checked a third time on the UI thread just before begin, because the
                        // preset work above can take long enough for another task to start.
                        if (!ThievingAgent.running && ThievingAgent.runCounter.get() == generationId) {
                           CoxRoutine.begin();
                        } else {
                           CoxRoutine.refreshTestButtons();
                        }

                     });
                  } else {
                     throw new RunStopException("The CoX preset launch was cancelled or another task started.");
                  }
               } catch (Exception e) {
                  SwingUtilities.invokeLater(() -> {
                     launching = false;
                     ThievingAgent.setStatus("CoX preset preparation: " + ThievingAgent.describeError(e));
                     CoxRoutine.refreshTestButtons();
                  });
               }

            });
         }
      }
   }

   /**
    * Incrementing runGeneration makes every run id captured earlier (launch, home hooks, watchers)
    * stop counting as current. The ledger, restart guard and bank state are created fresh per run,
    * before resetAttempt, which uses the ledger.
    */
   private static void begin() {
      if (!ThievingAgent.running) {
         ThievingAgent.mode = "cox";
         ThievingAgent.running = true;
         ThievingAgent.attempts = 0;
         long runId = ThievingAgent.runCounter.incrementAndGet();
         sessionRewards = new LootLedger();
         attemptRetry = new CoxFailures.RestartGuard();
         bankRetry = new StockWaitState();
         resetAttempt();
         ScriptControl.launch(runId, () -> {
            runAttempt(runId);
         });
         ThievingAgent.requestUiRefresh();
      }
   }

   /**
    * Clears per-attempt state only. sessionRewards, attemptRetry, bankRetry and repeatRaids
    * survive, so a repeat or automatic restart keeps the session totals. A new attemptId is made
    * only on the normal route; other routes keep the previous value.
    */
   private static void resetAttempt() {
      currentRoute = selectedRoute;
      olmCombatActive = false;
      homeTracker = new HomeGuard();
      endMessage = "CoX test ended at home; safety remained active until arrival.";
      roomTracker = BossStateTracker.forBoss(currentRoute.bossType);
      actorTracker = new PrayerTracker();
      vespulaPlanner = new PrayerPicker();
      boostState = new PotionDrinker();
      damageStall = new ActorTracker();
      vanguardTracker = new VanguardTracker();
      vasaTracker = new VasaTracker();
      vasaAttack = new ShotTracker();
      actionBusy = false;
      lastVasaEvade = 0L;
      actorsSeen.clear();
      HighLevelActions.dispenserUndroppable.clear();
      completedRooms.clear();
      rewardConfirmed = false;
      awaitingReward = false;
      chestSearched = false;
      rewardBaseline = null;
      olmObserverError = null;
      vanguardPlanner = VanguardTargeter.create();
      lastTektonWalk = 0L;
      lastVanguardEvade = 0L;
      pendingRoom = null;
      roomEntry = new RoomEntryState();
      raidEntry = new StartState();
      olmCombatStart = 0L;
      olmPrepActive = false;
      spiritHealingActive = false;
      bloodSpirit = false;
      olmHealthTracker = new OlmActorUtil.ActorTracker();
      olmStyle = Style.MAGIC;
      lastAntifireRenewal = 0L;
      lastVenomRenewal = 0L;
      lastStyleSwitch = 0L;
      olmPrepSteps = new SetupRunner();
      olmDoses.clear();
      olmDosesUsed.clear();
      tektonCrystalPhase = false;
      atHomeSeen = false;
      firstRoomOpened = false;
      kitLoaded = false;
      prepared = false;
      roomActive = false;
      raidEntries = 0;
      startedAt = ThievingAgent.nowMillis();
      lastProtectionApply = 0L;
      lastBoostCheck = 0L;
      lastVenomCheck = 0L;
      lastPracticeStatus = 0L;
      lastAttack = 0L;
      roomStart = 0L;
      target = null;
      CoxPotions.reset();
      PrayerSwitcher.reset();
      vasaFailure = null;
      lastVasaCheck = 0L;
      kitCache = new ChatParser();
      kitMissing.clear();
      if (isNormalRoute()) {
         attemptId = UUID.randomUUID().toString();
         // sessionRewards must already be set before this runs; begin assigns a new ledger before
         // calling resetAttempt.
         sessionRewards.setActive(attemptId);
         ThievingAgent.log("CoX " + CoxSettings.current().difficulty.label + " attempt opened: " + sessionRewards.getAttempts() + " / confirmed rewards=" + sessionRewards.getCompletedTokenCount());
      }

   }

   private static void runAttempt(long runId) throws Exception {
      try {
         if (attemptRetry.isPending()) {
            attemptRetry.performRestart(new CoxFailures.RestartGuard.RestartHost() {
               @Override
               public void checkpoint() throws Exception {
                  ThievingAgent.checkRunning(runId);
                  if (CoxRoutine.homeTracker.isHomeRequested()) {
                     CoxRoutine.returnHomeOrFail(runId);
                     throw new NotRunningException();
                  }

               }

               @Override
               public boolean home() throws Exception {
                  return SharedSafety.isHomeArrived();
               }

               @Override
               public void returnHome() throws Exception {
                  RaidStart.ensureHomeForTest(runId);
               }

               @Override
               public void resetAttempt() {
                  ThievingAgent.log("CoX automatic restart " + CoxRoutine.attemptRetry.getAttempts() + " at confirmed home after: " + CoxRoutine.attemptRetry.getReason() + ". Session rewards retained; banking/loadout/Heal/private entry required.");
                  CoxRoutine.resetAttempt();
               }
            });
         }

         if (bankRetry.isWaiting()) {
            ThievingAgent.setStatus("CoX: bank stock missing: " + bankRetry.getReason() + ". Waiting at home; retrying the loadout after 60 seconds.");
            long waitStarted = ThievingAgent.nowMillis();

            try {
               bankRetry.awaitWait(new StockWaitHost() {
                  @Override
                  public long time() {
                     return ThievingAgent.nowMillis();
                  }

                  @Override
                  public void checkpoint() throws Exception {
                     ThievingAgent.checkRunning(runId);
                     if (CoxRoutine.homeTracker.isHomeRequested()) {
                        CoxRoutine.returnHomeOrFail(runId);
                        throw new NotRunningException();
                     }

                  }

                  @Override
                  public boolean home() throws Exception {
                     return SharedSafety.isHomeArrived();
                  }

                  @Override
                  public void pause() throws Exception {
                     ThievingAgent.pause2(runId, 250L);
                  }
               });
            } finally {
               // Time spent waiting for bank stock is added to startedAt so it does not count
               // toward the route timeout. Example: startedAt 10,000 plus a 60,000 ms wait gives
               // 70,000.
               startedAt += ThievingAgent.nowMillis() - waitStarted;
            }
         }

         RepeatLoop.runRepeat(new RepeatSteps() {
            @Override
            public boolean active() {
               return ThievingAgent.isRunCurrent(runId);
            }

            @Override
            public void checkpoint() throws Exception {
               ThievingAgent.checkRunning(runId);
               if (CoxRoutine.homeTracker.isHomeRequested()) {
                  CoxRoutine.returnHomeOrFail(runId);
                  throw new NotRunningException();
               }

            }

            @Override
            public boolean completed() {
               return CoxRoutine.rewardConfirmed;
            }

            @Override
            public boolean repeating() {
               return CoxRoutine.repeatRaids;
            }

            @Override
            public void finish() throws Exception {
               CoxRoutine.stopRoomTest(runId, CoxRoutine.describeAttempts() + ". Reward confirmed; repetition disabled.", true);
            }

            @Override
            public void refresh() throws Exception {
               ThievingAgent.log(CoxBudgetKit.createRepeatPreset(runId));
            }

            @Override
            public void reset() {
               CoxRoutine.resetAttempt();
               ThievingAgent.log("CoX repeating after the previous native coffer reward; fresh banking, kit and Heal required.");
            }

            @Override
            public void attempt() throws Exception {
               CoxRoutine.runRaidLoop(runId);
            }
         });
      } catch (ThievingAgent.NotRunningException | SchedulerException | SchedulerTimeout e) {
         throw e;
      } catch (Exception e) {
         // The order of these checks matters. A replaced run always ends as NotRunningException. A
         // pending home request beats every other outcome. A bank stock wait is started only on
         // the normal route and only when already home.
         if (!ThievingAgent.isRunCurrent(runId)) {
            throw new NotRunningException();
         } else if (homeTracker.isHomeRequested()) {
            returnHomeOrFail(runId);
         } else if (isNormalRoute() && e instanceof BankMessages.StockWaitFailure && SharedSafety.isHomeArrived()) {
            prepared = false;
            kitLoaded = false;
            // startedAt restarts here because the next loadout check begins a new timed attempt
            // after the wait.
            startedAt = ThievingAgent.nowMillis();
            bankRetry.start(e.getMessage(), ThievingAgent.nowMillis());
            ScriptControl.note("CoX bank stock unavailable; waiting at home before the next loadout check: " + e.getMessage());
            throw new SchedulerTimeout();
         } else if (CoxFailures.isAbortCause(e)) {
            stopRoomTest(runId, ThievingAgent.describeError(e), true);
         } else if (!CoxFailures.isKnownStopFailure(e) && !attemptRetry.isPending() && !awaitingReward && !rewardConfirmed) {
            if (isNormalRoute() && attemptRetry.request(ThievingAgent.describeError(e))) {
               // The attempt count is shown as out of 3. Whether another restart is allowed is
               // decided by attemptRetry.request; a false result stops the test.
               ScriptControl.note("CoX automatic recovery: returning home, reloading the kit and retrying private raid entry (" + attemptRetry.getAttempts() + "/3): " + ThievingAgent.describeError(e));
               throw new SchedulerTimeout();
            } else {
               stopRoomTest(runId, "Automatic CoX recovery could not resolve repeated failures: " + ThievingAgent.describeError(e), true);
            }
         } else {
            // Known stop failures, and failures during a pending restart or reward stage, end in
            // SchedulerTimeout. The scheduler then runs the attempt again from the stage that was
            // already acknowledged.
            ScriptControl.note("CoX waiting for fresh client updates, then resuming its acknowledged stage: " + ThievingAgent.describeError(e));
            throw new SchedulerTimeout();
         }
      }
   }

   /**
    * Each pass re-reads the client and acts on the first matching case. The order is: home
    * request, pending reward, first home sighting, Olm past the barrier, next-room detection,
    * out-of-area, timeout, protection, home preparation, kit application, room entry, combat.
    */
   private static void runRaidLoop(long runId) throws Exception {
      try {
         while(ThievingAgent.isRunCurrent(runId)) {
            try {
               if (homeTracker.isHomeRequested()) {
                  returnHomeOrFail(runId);
                  return;
               }

               if (awaitingReward) {
                  verifyRewardAndFinish(runId);
                  return;
               }

               LocalPlayer.Entity homeCheck = LocalPlayer.snapshot();
               // Until home has been seen once, the loop keeps sending the player home and does
               // nothing else.
               if (!atHomeSeen) {
                  if (!homeCheck.home()) {
                     RaidStart.ensureHomeForTest(runId);
                     continue;
                  }

                  atHomeSeen = true;
               }

               // Olm past the barrier takes priority over every room step. A room whose completion
               // was still pending is credited first so the Olm stage sees it.
               if (isNormalRoute() && OlmEntryGate.isPastBarrier(homeCheck.tile, homeCheck.plane) && hasGreatOlm(SpawnActions.findNearbyUnbounded(RaidRules.ALL_LOOT_IDS))) {
                  if (pendingRoom != null) {
                     completedRooms.add(pendingRoom);
                     pendingRoom = null;
                  }

                  runOlmCombat(runId);
                  return;
               }

               // On the full route, currentRoute returns to NORMAL_ROUTE after each room. Being
               // outside home and the lobby in that state means the next encounter must be
               // detected before anything else.
               if (isNormalRoute() && currentRoute == CoxRoutine.RaidRoute.NORMAL_ROUTE && !homeCheck.home() && !RaidStart.inLobbyRegion(homeCheck.tile.x, homeCheck.tile.y, homeCheck.plane)) {
                  if (!advanceToNextEncounter(runId)) {
                     return;
                  }

                  homeCheck = LocalPlayer.snapshot();
               }

               // On the full route, reaching home after any room was credited means the attempt
               // failed before a completion receipt.
               if (isNormalRoute() && !completedRooms.isEmpty() && homeCheck.home()) {
                  throw new RunStopException("Returned home before a raid completion receipt; reloading the kit for another private attempt.");
               }

               // On the normal route handleOutOfArea always returns false, so leaving the
               // protected tiles always stops.
               if (!homeCheck.home() && !isProtectedTile(homeCheck.tile.x, homeCheck.tile.y, homeCheck.plane)) {
                  if (!handleOutOfArea(runId, SpawnActions.findNearbyUnbounded(RaidRules.ALL_LOOT_IDS))) {
                     stopRoomTest(runId, "Unsupported area; no walking or attack was sent.", true);
                     return;
                  }
                  continue;
               }

               // Timeouts: Vanguard rooms 900,000 ms (15 min), Vespula 600,000 ms (10 min), Vasa
               // 20 × 60,000 = 1,200,000 ms, every other route 15 × 60,000 = 900,000 ms.
               long timeoutAfterMs = currentRoute.isVanguardsRoom() ? 900000L : (currentRoute == CoxRoutine.RaidRoute.VESPULA ? 600000L : (long)(currentRoute == CoxRoutine.RaidRoute.VASA ? 20 : 15) * 60000L);
               String timeoutReason = CoxFailures.timeoutMessage(isNormalRoute(), ThievingAgent.nowMillis(), startedAt, roomStart, timeoutAfterMs);
               // An empty reason string from timeoutMessage means the limit has not been reached.
               if (!timeoutReason.isEmpty()) {
                  failRoute(runId, currentRoute.bossType + ": " + timeoutReason);
                  return;
               }

               // A room that had become active and is now at home was left before its defeat was
               // confirmed.
               if (homeCheck.home() && roomActive) {
                  if (isNormalRoute()) {
                     throw new RunStopException("Returned home before this room was confirmed; reloading the kit for another private attempt.");
                  }

                  stopRoomTest(runId, "Returned home before this room was confirmed.", false);
                  return;
               }

               if (prepared && !homeCheck.home()) {
                  SharedSafety.runInSafeScope(() -> {
                     applyProtection(runId);
                  });
               }

               if (prepared && currentRoute == CoxRoutine.RaidRoute.VESPULA && VespulaRoom.inVespulaRoom(homeCheck.tile, homeCheck.plane) && ThievingAgent.nowMillis() - lastVenomCheck >= 170000L) {
                  lastVenomCheck = renewAntiVenom(runId, lastVenomCheck, "Vespula");
               }

               if (!prepared && homeCheck.home()) {
                  SharedSafety.runNested(() -> {
                     prepareHome(runId);
                  });
               }

               ThievingAgent.checkRunning(runId);
               // `prepared` is set only after the kit check, gear switch, blood barrage and boosts
               // all succeed, so a failure part way repeats the whole sequence on the next pass.
               if (!prepared) {
                  applyMainKit();
                  GearSwitch.applyGearStyle(runId, loadoutFor(currentRoute), currentRoute.prayerStyle);
                  if (needsBloodGear()) {
                     BloodPreparation.configureBloodBarrage(runId, isRaidRouteActive());
                  }

                  applyPreparedBoosts(runId);
                  prepared = true;
                  CameraController.ensureCoxElevation(runId);
               }

               if (currentRoute == CoxRoutine.RaidRoute.TEKTON) {
                  TektonCrystalMining.approachInterior(runId);
               }

               // Preparation-only routes end here at home, and only if the player has not moved
               // away.
               if (currentRoute == CoxRoutine.RaidRoute.PREPARATION || currentRoute == CoxRoutine.RaidRoute.BLOOD_PREPARATION || currentRoute == CoxRoutine.RaidRoute.RAID_PREPARATION) {
                  if (!LocalPlayer.snapshot().home()) {
                     throw new RunStopException("The player moved before preparation could be confirmed at home.");
                  }

                  stopRoomTest(runId, (currentRoute.usesBloodGear() ? "Ahrim's staff, runes, Ancients and Blood Barrage autocast acknowledged. " : "") + "Loadout, Heal, gear and Auto Retaliate Off confirmed at home. No raid was entered.", false);
                  return;
               }

               if (homeCheck.home()) {
                  // raidEntries counts first-room openings, not openRaid calls. firstRoomOpened
                  // stays true across openRaid retries until handleOutOfArea clears it after a
                  // wrong first room.
                  if (!firstRoomOpened) {
                     if (raidEntries >= 5) {
                        stopRoomTest(runId, "No " + currentRoute.label + " first room in five raid entries; test stopped at home.", false);
                        return;
                     }

                     firstRoomOpened = true;
                     raidEntries++;
                  }

                  // The status shows the attempt as out of 5, the same limit checked above.
                  showPracticeStatus("Opening private " + CoxSettings.current().difficulty.label + " raid / attempt " + raidEntries + " of 5.");
                  RaidStart.runPartyRaid(runId, CoxSettings.current().difficulty, 0, raidEntry);
                  continue;
               }

               if (RaidStart.inLobbyRegion(homeCheck.tile.x, homeCheck.tile.y, homeCheck.plane)) {
                  showPracticeStatus("Entering the first room from the confirmed lobby.");
                  RaidStart.enterFirstRoom(runId, raidEntry);
                  continue;
               }

               List<NearbyEntity> actors = scanRaidActors();
               // A Vasa observer failure is rethrown once and then cleared, so it ends only this
               // pass's handling.
               if (currentRoute == CoxRoutine.RaidRoute.VASA && vasaFailure != null) {
                  Exception failure = vasaFailure;
                  vasaFailure = null;
                  throw failure;
               }

               if (currentRoute == CoxRoutine.RaidRoute.VASA && vasaTracker.completed()) {
                  if (!isNormalRoute()) {
                     stopRoomTest(runId, "Vasa defeated after all four crystal kill receipts. One-room test finished; the raid is not complete.", true);
                     return;
                  }

                  if (!completeRoomAndContinue(runId)) {
                     return;
                  }
               } else if (roomTracker.isBossDefeated()) {
                  if (!isNormalRoute()) {
                     stopRoomTest(runId, (currentRoute == CoxRoutine.RaidRoute.MUTTADILE ? "Both Muttadile forms defeated." : (currentRoute == CoxRoutine.RaidRoute.TEKTON ? "Tekton defeated." : (currentRoute.isVanguardsRoom() ? "All three Vanguards defeated." : "Vespula and its portal defeated."))) + " One-room test finished; the raid is not complete.", true);
                     return;
                  }

                  if (!completeRoomAndContinue(runId)) {
                     return;
                  }
               } else {
                  if (currentRoute == CoxRoutine.RaidRoute.VASA) {
                     try {
                        vasaTracker.checkStall(ThievingAgent.nowMillis());
                     } catch (RunStopException failure) {
                        // A snapshot is written before a Vasa stall ends the room.
                        CoxSnapshot.writeSnapshot();
                        throw failure;
                     }
                  }

                  // No boss actors but other raid NPCs loaded means this is a different room. On
                  // the normal route handleOutOfArea declines, so the test stops without
                  // attacking.
                  if (actors.isEmpty()) {
                     List<NearbyEntity> nextRoom = SpawnActions.findNearbyUnbounded(RaidRules.ALL_LOOT_IDS);
                     if (!nextRoom.isEmpty()) {
                        if (handleOutOfArea(runId, nextRoom)) {
                           continue;
                        }

                        stopRoomTest(runId, "No " + currentRoute.label + " first room within the entry limit; no other boss was attacked.", true);
                        return;
                     }

                     // Waiting pauses 100 ms per pass without clicking anything.
                     showPracticeStatus(roomActive ? "Waiting for the adult/death receipt; no passage was clicked." : "Waiting for the room's loaded actors.");
                     ThievingAgent.pause2(runId, 100L);
                  } else {
                     roomActive = true;
                     // The room clock starts on the first pass that sees boss actors, not on room
                     // entry.
                     if (roomStart == 0L) {
                        roomStart = ThievingAgent.nowMillis();
                     }

                     applyProtection(runId);
                     // Boosts are re-applied at most once per 60 s. The target is cleared so the
                     // next attack is sent again afterwards.
                     if (ThievingAgent.nowMillis() - lastBoostCheck >= 60000L) {
                        applyPreparedBoosts(runId);
                        target = null;
                     }

                     if (currentRoute.prayerStyle == Style.MAGIC && SpawnActions.currentStat(6) < magicThreshold()) {
                        CoxMagic.ensureMagic(runId, magicThreshold());
                     }

                     NearbyEntity firstTarget;
                     if (currentRoute.isVanguardsRoom()) {
                        // Attacks pause for 900 ms after an acknowledged Vanguard evade, the same
                        // spacing evadeVanguardVolley uses between evades.
                        if (ThievingAgent.nowMillis() - lastVanguardEvade < 900L) {
                           ThievingAgent.pause2(runId, 75L);
                           continue;
                        }

                        List<VanguardRoom.VanguardTarget> vanguards = VanguardRoom.toTargets(actors);
                        vanguardTracker.update(vanguards, ThievingAgent.nowMillis());
                        if (!vanguardTracker.allSeen()) {
                           showPracticeStatus("Loading all three Vanguards before the bounded combat trial.");
                           VanguardRoom.waitForVanguards(runId);
                           continue;
                        }

                        if (vanguardTracker.stalled(ThievingAgent.nowMillis())) {
                           CoxSnapshot.writeSnapshot();
                           failRoute(runId, "Vanguard damage stalled; its current mechanics need inspection.");
                           return;
                        }

                        firstTarget = VanguardRoom.pickTarget(vanguards, target);
                     } else if (currentRoute == CoxRoutine.RaidRoute.VASA) {
                        // Attacks pause for 900 ms after an acknowledged Vasa evade, matching the
                        // check in the attack's validity predicate.
                        if (ThievingAgent.nowMillis() - lastVasaEvade < 900L) {
                           ThievingAgent.pause2(runId, 100L);
                           continue;
                        }

                        firstTarget = VasaRoom.pickNext(VasaRoom.loadedVasa(actors));
                        if (firstTarget != null) {
                           VasaRoom.moveNearVasa(runId, firstTarget);
                        }
                     } else if (currentRoute == CoxRoutine.RaidRoute.VESPULA) {
                        firstTarget = VespulaRoom.pickPortal(actors, roomTracker.isNpcDefeated(8460));
                     } else {
                        // The default route takes the first actor whose field "N" reads 0 or whose
                        // field "M" reads above 0. An actor whose fields cannot be read is
                        // skipped.
                        firstTarget = actors.stream().filter((candidate) -> {
                           try {
                              return ThievingAgent.toInt(ThievingAgent.getField2(candidate.entity, "N")) == 0 || ThievingAgent.toInt(ThievingAgent.getField2(candidate.entity, "M")) > 0;
                           } catch (Exception e) {
                              return false;
                           }
                        }).findFirst().orElse(null);
                     }

                     // No Vespula target while portal 8460 is undefeated: wait while the tracker
                     // still reports it active, otherwise reload the room.
                     if (currentRoute == CoxRoutine.RaidRoute.VESPULA && firstTarget == null && !roomTracker.isNpcDefeated(8460)) {
                        if (roomTracker.isNpcActive(8460)) {
                           showPracticeStatus("Waiting for the defeated portal's removal receipt.");
                           ThievingAgent.pause2(runId, 100L);
                           continue;
                        }

                        VespulaRoom.ensureLoaded(runId);
                        continue;
                     }

                     if (currentRoute == CoxRoutine.RaidRoute.VESPULA && firstTarget != null && firstTarget.id == 8460) {
                        VespulaRoom.castOnPortal(runId, firstTarget);
                     }

                     if (currentRoute == CoxRoutine.RaidRoute.VESPULA && firstTarget != null) {
                        damageStall.recordHit(firstTarget.entity, ThievingAgent.toInt(ThievingAgent.getField2(firstTarget.entity, "M")), ThievingAgent.toInt(ThievingAgent.getField2(firstTarget.entity, "N")), ThievingAgent.nowMillis());
                        if (damageStall.isLongIdle(ThievingAgent.nowMillis())) {
                           CoxSnapshot.writeSnapshot();
                           failRoute(runId, "Vespula damage stopped for two minutes.");
                           return;
                        }
                     }

                     if (currentRoute == CoxRoutine.RaidRoute.TEKTON && firstTarget != null) {
                        int hitpoints = ThievingAgent.toInt(ThievingAgent.getField2(firstTarget.entity, "M"));
                        int maxHitpoints = ThievingAgent.toInt(ThievingAgent.getField2(firstTarget.entity, "N"));
                        if (maxHitpoints > 0 && hitpoints > 0) {
                           // The crystal phase runs at most once per room, once field "M" is at or
                           // below half of field "N" by integer division. Example: N = 301 gives
                           // 150, so it triggers at M ≤ 150. The phase counts only when
                           // mineTektonCrystals returns true; the damage tracker is then replaced
                           // so the mining time is not counted as a stall.
                           if (!tektonCrystalPhase && hitpoints <= maxHitpoints / 2 && TektonCrystalMining.mineTektonCrystals(runId)) {
                              GearSwitch.applyGearStyle(runId, loadoutFor(currentRoute), currentRoute.prayerStyle);
                              tektonCrystalPhase = true;
                              damageStall = new ActorTracker();
                              target = null;
                              lastAttack = 0L;
                              ThievingAgent.log("CoX Tekton crystal phase: all loaded crystal removal receipts confirmed; resuming melee.");
                              continue;
                           }

                           damageStall.recordHit(firstTarget.entity, hitpoints, maxHitpoints, ThievingAgent.nowMillis());
                           if (damageStall.isLongIdle(ThievingAgent.nowMillis())) {
                              ThievingAgent.log("Tekton damage stalled; room snapshot saved: " + CoxSnapshot.writeSnapshot().getFileName());
                              failRoute(runId, "Tekton damage stopped; checking its phase before further attacks.");
                              return;
                           }
                        }
                     }

                     // An attack is sent when the target changed or is not selected, or when
                     // Tekton or Vespula damage has gone idle, and at least 1,500 ms have passed
                     // since the last attack. The first callback records the attack; the second
                     // decides whether the target is still valid.
                     if (firstTarget != null && (target != firstTarget.entity || !SpawnActions.isSelected(firstTarget) || (currentRoute == CoxRoutine.RaidRoute.TEKTON || currentRoute == CoxRoutine.RaidRoute.VESPULA) && damageStall.isIdle(ThievingAgent.nowMillis())) && ThievingAgent.nowMillis() - lastAttack >= 1500L && CoxAttackRoutine.runRepeatedAction(runId, firstTarget, () -> {
                        lastAttack = ThievingAgent.nowMillis();
                        damageStall.setLastActivity(lastAttack);
                        target = firstTarget.entity;
                     }, () -> {
                        if (!SpawnActions.isStillPresent(firstTarget) || !currentRoute.matchesBossNpc(firstTarget.id, firstTarget.name)) {
                           // Magic routes need stat 6 at or above magicThreshold, and ranged
                           // routes need stat 4 at 75 or more, before the attack is kept.
                           return false;
                        } else if ((currentRoute.prayerStyle != Style.MAGIC || SpawnActions.currentStat(6) >= magicThreshold()) && (currentRoute.prayerStyle != Style.RANGED || SpawnActions.currentStat(4) >= 75)) {
                           // Blood-gear routes also need BloodPreparation active and stat 6 at 92
                           // or more.
                           if (needsBloodGear() && (!BloodPreparation.active() || SpawnActions.currentStat(6) < 92)) {
                              return false;
                           } else if (currentRoute.isVanguardsRoom()) {
                              return VanguardRoom.inVanguardRoom(ThievingAgent.entityTile(firstTarget.entity), ThievingAgent.plane());
                           } else if (currentRoute == CoxRoutine.RaidRoute.VASA) {
                              return ThievingAgent.nowMillis() - lastVasaEvade >= 900L && VasaRoom.inVasaArena(ThievingAgent.entityTile(firstTarget.entity), ThievingAgent.plane());
                           } else if (currentRoute != CoxRoutine.RaidRoute.VESPULA) {
                              return true;
                           } else {
                              // A Vespula attack stays valid only while its target is still the
                              // portal pickPortal would choose now.
                              NearbyEntity roomPortal = VespulaRoom.pickPortal(SpawnActions.findNearbyUnbounded(currentRoute.npcIds), roomTracker.isNpcDefeated(8460));
                              return roomPortal != null && roomPortal.entity == firstTarget.entity;
                           }
                        } else {
                           return false;
                        }
                     })) {
                        ThievingAgent.log("CoX practice attack: " + firstTarget.id + " / index=" + firstTarget.index);
                     }

                     showPracticeStatus(currentRoute.label + (currentRoute == CoxRoutine.RaidRoute.MUTTADILE ? " / " + roomTracker.getMuttadileStage() : (currentRoute == CoxRoutine.RaidRoute.TEKTON ? " / melee" : (currentRoute.isVanguardsRoom() ? " / health balance / magic" : (currentRoute == CoxRoutine.RaidRoute.VASA ? " / crystals first / ranged / short dodges" : " / portal first / magic")))) + " / automatic brews, food, restores and protection.");
                     ThievingAgent.pause2(runId, 75L);
                  }
               }
            } catch (SafetyInterrupt interrupt) {
               // An interrupt thrown while handling an interrupt is used as the outcome itself.
               SafetyInterrupt outcome;
               try {
                  outcome = SharedSafety.handleSafetyInterrupt(runId, interrupt);
               } catch (SafetyInterrupt nestedInterrupt) {
                  outcome = nestedInterrupt;
               }

               // Running out of supplies restarts the attempt on the full route and ends a
               // single-room test.
               if (outcome.action == SharedSafety.SafetyAction.RESUPPLY) {
                  if (isNormalRoute()) {
                     throw new RunStopException("Food or prayer supplies exhausted; returning home to reload the recovery kit.");
                  }

                  stopRoomTest(runId, "Food or prayer supplies exhausted.", true);
                  return;
               }

               // Being relocated matters only after the room became active; before that the loop
               // just continues.
               if (outcome.moved && roomActive) {
                  if (isNormalRoute()) {
                     throw new RunStopException("Safety handling relocated the player; checking home before reloading the raid kit.");
                  }

                  stopRoomTest(runId, "AFK/safety handling relocated the player; this test ended.", true);
                  return;
               }
            } catch (StaleStateException stale) {
               // A stale entity read is retried after 100 ms rather than treated as a failure.
               ThievingAgent.pause2(runId, 100L);
            }
         }
      } catch (ThievingAgent.NotRunningException | SchedulerException | SchedulerTimeout e) {
         throw e;
      } catch (Exception e) {
         // Failures are handled only while this run is still current. Normal-route failures go
         // back to runAttempt for restart handling.
         if (ThievingAgent.isRunCurrent(runId)) {
            if (homeTracker.isHomeRequested()) {
               returnHomeOrFail(runId);
            } else if (isNormalRoute() || CoxFailures.isKnownStopFailure(e)) {
               throw e;
            } else {
               stopRoomTest(runId, ThievingAgent.describeError(e), true);
            }
         }
      }
   }

   /**
    * The full route turns a failure into an exception that runAttempt can recover from.
    * Single-room tests stop and go home.
    */
   private static void failRoute(long runId, String reason) throws Exception {
      if (isNormalRoute()) {
         throw new RunStopException(reason);
      } else {
         stopRoomTest(runId, reason, true);
      }
   }

   /**
    * Chat is read on the game thread. Items are only ever added to kitMissing here; it is emptied
    * only when a kit load starts or in resetAttempt.
    */
   private static void refreshKitItems() throws Exception {
      GameThreadDispatcher.runOnGameThread(() -> {
         for(ChatMessage message : kitCache.parse((int[])ThievingAgent.getField2(ThievingAgent.client, "dz"), (String[])ThievingAgent.getField2(ThievingAgent.client, "dB"), (String[])ThievingAgent.getField2(ThievingAgent.client, "dC"))) {
            String item = BankMessages.parseMissingItem(message);
            if (item != null) {
               kitMissing.add(item);
            }
         }

      });
   }

   /**
    * An empty result means the loadout is complete. A kit-check failure is reported alongside the
    * inventory shortfalls instead of aborting the report.
    */
   private static String missingLoadoutReport() throws Exception {
      List<String> missing = new ArrayList<>();

      try {
         applyMainKit();
      } catch (RunStopException failure) {
         missing.add(failure.getMessage());
      }

      List<InventoryItem> inventory = SpawnActions.items(3214);
      // The first shortfall argument is 1 on raid routes, 15 for Vespula, 12 for other blood-gear
      // routes and 3 otherwise. The other two arguments are 5/8 on raid routes and 8/4 otherwise.
      missing.addAll(LoadoutSpawn.shortfalls(inventory, isRaidRouteActive() ? 1 : (currentRoute == CoxRoutine.RaidRoute.VESPULA ? 15 : (currentRoute.usesBloodGear() ? 12 : 3)), isRaidRouteActive() ? 5 : 8, isRaidRouteActive() ? 8 : 4));
      if (isRaidRouteActive()) {
         missing.addAll(CoxRecoveryKit.listKitMissing(inventory));
         if (!CoxRecoveryKit.hasEnchantedHeartItem(inventory)) {
            missing.add("Enchanted heart missing: choose Potions or Automatic to run without it");
         }
      }

      return String.join("; ", missing);
   }

   /**
    * Order: close the bank prompt, wait up to 5 s for no open interface and field "fN" at 0, load
    * the kit if needed, verify it within 15 s, heal, restore magic, turn retaliation off, pick the
    * prayer book, take the coffer baseline, then try a break.
    */
   private static void prepareHome(long homeRunId) throws Exception {
      ThievingAgent.checkRunning(homeRunId);
      BankHelper.closeBankPrompt(homeRunId);
      ThievingAgent.waitUntil(homeRunId, () -> {
         return SharedSafety.isHomeArrived() && BankHelper.getPrimaryId() == -1 && BankHelper.getOpenId() == -1 && ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "fN")) == 0;
      }, 5000L, "CoX home preparation is waiting for the open interface to close; no bank command was sent.");
      if (!kitLoaded) {
         String kitName = routeLabel(currentRoute);
         if (isRaidRouteActive()) {
            CoxSettings.verifyLoadout();
         }

         showPracticeStatus("Loading saved " + kitName + " kit at home.");
         kitCache = new ChatParser();
         kitMissing.clear();
         refreshKitItems();
         LoadoutSpawn.prepareSpawn(new LoadoutSpawn.BankHooks() {
            @Override
            public void checkpoint() throws Exception {
               ThievingAgent.checkRunning(homeRunId);
               ThievingAgent.waitUntil(homeRunId, SharedSafety::isHomeArrived, 7000L, "CoX banking requires a settled home arrival.");
            }

            @Override
            public boolean empty() throws Exception {
               // "Empty" means both item containers read empty; banking waits for this before
               // spawning.
               return SpawnActions.items(3214).isEmpty() && SpawnActions.items(1688).isEmpty();
            }

            @Override
            public void bank() throws Exception {
               CoxRoutine.showPracticeStatus("Banking inventory and equipment before loading " + kitName + ".");
               SpawnActions.sendGameCommand(homeRunId, "::bankall");
            }

            @Override
            public void awaitEmpty() throws Exception {
               ThievingAgent.waitUntil(homeRunId, this::empty, 10000L, "CoX Bank all did not clear inventory and equipment; no loadout was spawned.");
               BreakScheduler.requestBreak(homeRunId);
            }

            @Override
            public void spawn() throws Exception {
               SpawnActions.spawnLoadoutOrSelect(homeRunId, kitName, () -> {
                  // kitLoaded is set only by the spawn callback, so a failed spawn repeats banking
                  // on the next preparation.
                  kitLoaded = true;
               }, false);
            }
         });
      }

      try {
         ThievingAgent.waitUntil(homeRunId, () -> {
            refreshKitItems();
            return missingLoadoutReport().isEmpty();
         }, 15000L, "The saved " + routeLabel(currentRoute) + " loadout did not supply the required gear, food, brews and restores.");
      } catch (RunStopException failure) {
         CoxSnapshot.writeSnapshot();
         refreshKitItems();
         String missing = missingLoadoutReport();
         if (!missing.isEmpty()) {
            if (!kitMissing.isEmpty()) {
               throw new StockWaitFailure(String.join(", ", kitMissing) + "; " + missing);
            }

            throw new RunStopException("The saved " + routeLabel(currentRoute) + " loadout is incomplete: " + missing);
         }

         ThievingAgent.log("CoX saved loadout arrived during its final receipt recheck; continuing home preparation.");
      }

      HomeHeal.healHome(homeRunId);
      if (isRaidRouteActive()) {
         CoxMagic.ensureMagic(homeRunId, 92);
      }

      CoxPreparation.disableAutoRetaliate(homeRunId);
      CoxPreparation.selectStandardPrayerBook(homeRunId);
      // The coffer baseline is taken once per attempt, before the raid. verifyRewardAndFinish
      // compares the final coffer against it.
      if (isNormalRoute() && rewardBaseline == null) {
         rewardBaseline = CoxCoffer.snapshotCoffer(homeRunId);
      }

      long breakStartedAt = BreakScheduler.getTotalBreakMs();

      try {
         BreakScheduler.tryStartBreak(homeRunId);
      } finally {
         // Break time is added to startedAt so a break taken at home does not use up the route
         // timeout. Example: 30,000 ms more total break time moves startedAt forward by 30,000.
         startedAt += BreakScheduler.getTotalBreakMs() - breakStartedAt;
      }

   }

   /**
    * Only single-room tests reroll. This happens only before the room became active, under 5
    * entries, and only when none of the nearby NPCs has one of the route's ids.
    */
   private static boolean handleOutOfArea(long runId, List<NearbyEntity> nearby) throws Exception {
      if (isNormalRoute()) {
         return false;
      } else if (!roomActive && !nearby.isEmpty() && !nearby.stream().anyMatch((entry) -> {
         return currentRoute.npcIds.contains(entry.id);
      }) && raidEntries < 5) {
         Set<Integer> typeIds = new TreeSet<>();

         for(NearbyEntity entry : nearby) {
            typeIds.add(entry.id);
         }

         ThievingAgent.log("CoX development first room " + typeIds + " is not " + currentRoute.label + "; returning home before the next bounded raid entry.");
         RaidStart.ensureHomeForTest(runId);
         // Clearing firstRoomOpened makes the next home pass count another raid entry.
         firstRoomOpened = false;
         target = null;
         actorTracker = new PrayerTracker();
         actorsSeen.clear();
         roomTracker.setBoss(currentRoute.bossType);
         vanguardTracker = new VanguardTracker();
         vasaTracker = new VasaTracker();
         return true;
      } else {
         return false;
      }
   }

   /**
    * actorsSeen is keyed by object identity and keeps actors after they vanish. The trackers
    * therefore get a last update with alive false instead of losing the actor silently.
    */
   private static List<NearbyEntity> scanRaidActors() throws Exception {
      List<NearbyEntity> result = new ArrayList<>();
      GameThreadDispatcher.runOnGameThread(() -> {
         for(NearbyEntity entry : SpawnActions.findNearbyUnbounded(currentRoute.npcIds)) {
            if (currentRoute.matchesBossNpc(entry.id, entry.name)) {
               result.add(entry);
               actorsSeen.put(entry.entity, entry);
            }
         }

         Set<Object> present = Collections.newSetFromMap(new IdentityHashMap<>());

         for(NearbyEntity entry : result) {
            present.add(entry.entity);
         }

         for(NearbyEntity entry : actorsSeen.values()) {
            int health = ThievingAgent.toInt(ThievingAgent.getField2(entry.entity, "M"));
            int maxHealth = ThievingAgent.toInt(ThievingAgent.getField2(entry.entity, "N"));
            boolean alive = present.contains(entry.entity);
            roomTracker.recordNpc(entry.entity, entry.id, health, maxHealth, alive);
            if (currentRoute == CoxRoutine.RaidRoute.VASA) {
               vasaTracker.record(entry, health, maxHealth, alive, ThievingAgent.nowMillis());
            }
         }

      });
      return result;
   }

   private static void applyProtection(long runId) throws Exception {
      moveToGroundTarget(runId, true);
   }

   /**
    * The prayer is chosen on the game thread and enabled afterwards on the calling thread. No boss
    * actors, or Vespula while outside its room, means no prayer change.
    */
   private static void moveToGroundTarget(long runId, boolean activateLongPrayer) throws Exception {
      String[] prayer = new String[1];
      GameThreadDispatcher.runOnGameThread(() -> {
         List<NearbyEntity> nearby = SpawnActions.findNearbyUnbounded(currentRoute.npcIds);
         nearby.removeIf((candidate) -> {
            return !currentRoute.matchesBossNpc(candidate.id, candidate.name);
         });
         if (!nearby.isEmpty()) {
            if (currentRoute == CoxRoutine.RaidRoute.TEKTON) {
               prayer[0] = "Protect from Melee";
            } else if (currentRoute == CoxRoutine.RaidRoute.VESPULA) {
               LocalPlayer.Entity player = LocalPlayer.snapshot();
               if (!VespulaRoom.inVespulaRoom(player.tile, player.plane)) {
                  return;
               }

               List<Point> origins = new ArrayList<>();

               for(NearbyEntity entry : nearby) {
                  origins.add(entry.location);
               }

               prayer[0] = vespulaPlanner.pickPrayer(CoxCombatTrace.sampleProjectiles(player), ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di")), ClientMapper.getMappedField(ThievingAgent.client.getClass(), "nativeCycle").getInt((Object)null), origins);
            } else if (currentRoute.isVanguardsRoom()) {
               // Vanguard rooms use the UI selection, read on every pass, so changing it during a
               // run takes effect on the next pass.
               prayer[0] = protectionStyle;
            } else if (currentRoute == CoxRoutine.RaidRoute.VASA) {
               prayer[0] = "Protect from Magic";
            } else {
               LocalPlayer.Entity player = LocalPlayer.snapshot();
               List<Point> origins = new ArrayList<>();
               List<Integer> maxHits = new ArrayList<>();

               for(NearbyEntity entry : nearby) {
                  origins.add(entry.location);
                  // Values from field "F", one per nearby actor and in the same order as origins,
                  // are passed to the tracker.
                  maxHits.add(ThievingAgent.toInt(ThievingAgent.getField2(entry.entity, "F")));
               }

               int activeCode = ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "di"));
               int nativeCycleValue = ClientMapper.getMappedField(ThievingAgent.client.getClass(), "nativeCycle").getInt((Object)null);
               boolean hasMage = nearby.stream().anyMatch((candidate) -> {
                  // True when type 5663 is among the nearby matching actors.
                  return candidate.id == 5663;
               });
               prayer[0] = actorTracker.selectPrayer(CoxCombatTrace.sampleProjectiles(player), activeCode, nativeCycleValue, origins, maxHits, hasMage);
            }
         }
      });
      if (prayer[0] != null && !SpawnActions.isPrayerActive(prayer[0])) {
         SpawnActions.enablePrayer(runId, prayer[0]);
      }

      // The longer protection is activated at most once per second, and only when some prayer was
      // chosen.
      if (activateLongPrayer && prayer[0] != null && ThievingAgent.nowMillis() - lastProtectionApply >= 1000L) {
         PrayerSwitcher.activateFor(runId, currentRoute.prayerStyle);
         lastProtectionApply = ThievingAgent.nowMillis();
      }

   }

   /**
    * lastBoostCheck is stamped first, so a failed boost still waits the full 60 s before the loop
    * retries. Vanguard rooms get no route boost; Vespula gets anti-venom only inside its room;
    * raid routes with a required heart skip potions.
    */
   private static void applyPreparedBoosts(long runId) throws Exception {
      lastBoostCheck = ThievingAgent.nowMillis();
      if (isRaidRouteActive() && CoxRecoveryKit.requiresEnchantedHeart()) {
         SharedSafety.runInSafeScope(() -> {
            CombatBoost.forPreset("cox").activateHeart(runId);
         });
      }

      if (isRaidRouteActive() && !CoxRecoveryKit.requiresEnchantedHeart() && CoxRecoveryKit.lacksEnchantedHeart()) {
         applyBoost(runId, 4, "ranging");
         applyBoost(runId, 6, "magic");
      }

      if (currentRoute != CoxRoutine.RaidRoute.PREPARATION && currentRoute != CoxRoutine.RaidRoute.BLOOD_PREPARATION && currentRoute != CoxRoutine.RaidRoute.RAID_PREPARATION && currentRoute != CoxRoutine.RaidRoute.NORMAL_ROUTE) {
         if (currentRoute.isVanguardsRoom()) {
            return;
         }

         if (currentRoute == CoxRoutine.RaidRoute.VESPULA) {
            LocalPlayer.Entity player = LocalPlayer.snapshot();
            if (VespulaRoom.inVespulaRoom(player.tile, player.plane)) {
               applyVenomProtection(runId);
            }

            return;
         }

         if (isRaidRouteActive() && CoxRecoveryKit.requiresEnchantedHeart()) {
            return;
         }

         if (currentRoute == CoxRoutine.RaidRoute.TEKTON) {
            applyBoost(runId, 0, isRaidRouteActive() ? "super combat" : "super attack");
            applyBoost(runId, 2, isRaidRouteActive() ? "super combat" : "super strength");
         } else {
            applyBoost(runId, 4, "ranging");
         }
      }

   }

   private static void applyMainKit() throws Exception {
      if (isRaidRouteActive()) {
         CoxRecoveryKit.validateKitRequirements();
      } else if (needsBloodGear()) {
         BloodPreparation.ensureKitLoaded();
      } else if (currentRoute == CoxRoutine.RaidRoute.VESPULA) {
         CoxBudgetKit.verifyGearForStyle(Style.MAGIC);
      } else {
         CoxBudgetKit.verifyBudgetKit();
      }

   }

   /**
    * Waits up to 12 s for a recognisable room. Olm ends this loop (false). Any other room resets
    * the per-room state and is prepared right away, so the loop resumes on a ready route.
    */
   private static boolean advanceToNextEncounter(long runId) throws Exception {
      LootSource[] nextEncounter = new LootSource[]{LootSource.UNKNOWN};
      ThievingAgent.waitUntil(runId, () -> {
         nextEncounter[0] = CoxRoomNavigator.detectRoom(SpawnActions.findNearbyUnbounded(RaidRules.ALL_LOOT_IDS));
         return nextEncounter[0] != LootSource.UNKNOWN;
      }, 12000L, "The next raid encounter did not load.");
      if (nextEncounter[0] == LootSource.OLM) {
         runOlmCombat(runId);
         return false;
      } else {
         currentRoute = routeForRoom(nextEncounter[0]);
         prepared = false;
         vanguardPlanner = VanguardTargeter.create();
         lastVanguardEvade = 0L;
         vasaFailure = null;
         lastVasaCheck = 0L;
         roomTracker = BossStateTracker.forBoss(currentRoute.bossType);
         actorTracker = new PrayerTracker();
         vespulaPlanner = new PrayerPicker();
         damageStall = new ActorTracker();
         vanguardTracker = new VanguardTracker();
         vasaTracker = new VasaTracker();
         vasaAttack = new ShotTracker();
         actorsSeen.clear();
         roomActive = false;
         tektonCrystalPhase = false;
         lastProtectionApply = 0L;
         lastVenomCheck = 0L;
         lastVasaEvade = 0L;
         lastAttack = 0L;
         roomStart = 0L;
         target = null;
         applyMainKit();
         GearSwitch.applyGearStyle(runId, loadoutFor(currentRoute), currentRoute.prayerStyle);
         if (needsBloodGear()) {
            // Blood barrage is always configured for the raid route here, unlike the first
            // preparation, which passes isRaidRouteActive.
            BloodPreparation.configureBloodBarrage(runId, true);
         }

         applyPreparedBoosts(runId);
         prepared = true;
         CameraController.ensureCoxElevation(runId);
         ThievingAgent.log("CoX route encounter selected: " + currentRoute.bossType + " after " + completedRooms.size() + " confirmed rooms.");
         return true;
      }
   }

   static RaidRoute routeForRoom(LootSource room) throws RunStopException {
      switch (room) {
         case MUTTADILE:
            return CoxRoutine.RaidRoute.MUTTADILE;
         case TEKTON:
            return CoxRoutine.RaidRoute.TEKTON;
         case VASA:
            return CoxRoutine.RaidRoute.VASA;
         case VANGUARDS:
            return CoxRoutine.RaidRoute.SUSTAIN_VANGUARDS;
         case VESPULA:
            return CoxRoutine.RaidRoute.VESPULA;
         default:
            throw new RunStopException("No validated room driver for " + room);
      }
   }

   /**
    * pendingRoom is set before the transition so an Olm detection in runRaidLoop can still credit
    * it. Each room is credited at most once and at most 5 rooms in total; a repeat stops the
    * attempt.
    */
   private static boolean completeRoomAndContinue(long runId) throws Exception {
      LootSource completedRoom = currentRoute.bossType;
      pendingRoom = completedRoom;
      PrayerSwitcher.deactivateAll(runId);
      if (!completedRooms.contains(completedRoom) && completedRooms.size() < 5) {
         // Loot pickup is waited for only while the next room has not been entered yet.
         if (!roomEntry.entered) {
            FloorLoot.lootCoxFloor(runId, () -> {
               scanRaidActors();
               return currentRoute == CoxRoutine.RaidRoute.VASA ? vasaTracker.completed() : roomTracker.isBossDefeated();
            });
         }

         LootSource nextEncounter = CoxRoomNavigator.transitionRoom(runId, completedRoom, () -> {
            scanRaidActors();
            return currentRoute == CoxRoutine.RaidRoute.VASA ? vasaTracker.completed() : roomTracker.isBossDefeated();
         }, roomEntry);
         completedRooms.add(completedRoom);
         pendingRoom = null;
         roomEntry = new RoomEntryState();
         if (nextEncounter == LootSource.OLM) {
            runOlmCombat(runId);
            return false;
         } else {
            // Returning to NORMAL_ROUTE makes the next loop pass detect the following encounter.
            currentRoute = CoxRoutine.RaidRoute.NORMAL_ROUTE;
            roomActive = false;
            roomStart = 0L;
            target = null;
            return true;
         }
      } else {
         throw new RunStopException("The bounded raid route repeated or exceeded its known rooms.");
      }
   }

   static boolean hasGreatOlm(List<NearbyEntity> nearby) {
      return nearby.stream().anyMatch((candidate) -> {
         // Type ids 5651 to 5656 inclusive, and a normalized name starting with "great olm".
         return candidate.id >= 5651 && candidate.id <= 5656 && SlayerTasks.normalize(candidate.name).startsWith("great olm");
      });
   }

   /**
    * Sets olmPrepActive, which switches currentGearStyle, magicThreshold and isProtectedTile and
    * pauses runRoomWatch. It is cleared only by resetAttempt.
    */
   static void prepareOlmEntry(long runId) throws Exception {
      if (!isNormalRoute()) {
         throw new RunStopException("Olm preparation requires the complete selected raid kit.");
      } else {
         olmPrepActive = true;
         olmPrepSteps.run(new SetupEnvironment() {
            @Override
            public void checkpoint() throws Exception {
               ThievingAgent.checkRunning(runId);
            }

            @Override
            public boolean outside() throws Exception {
               LocalPlayer.Entity player = LocalPlayer.snapshot();
               return OlmEntryGate.inCorridor(player.tile, player.plane) && !OlmEntryGate.isPastBarrier(player.tile, player.plane) && OlmEntryGate.present();
            }

            @Override
            public void perform(SetupStep step) throws Exception {
               ThievingAgent.setStatus("CoX: preparing Olm outside the barrier / " + step.name().toLowerCase(Locale.ROOT));
               InventoryItem dose;
               switch(step) {
               case GEAR:
                  CoxRecoveryKit.validateKitRequirements();
                  GearSwitch.applyGearStyle(runId, CoxRecoveryKit.getLoadoutFor(LootSource.OLM), Style.MAGIC);
                  break;
               case CASTING:
                  if (CoxRecoveryKit.isMagicWeaponChanged()) {
                     BloodPreparation.configureBloodBarrage(runId, true);
                  }

                  if (!CoxRoutine.hasMagicKitReady() || SpawnActions.currentStat(6) < (CoxRecoveryKit.isMagicWeaponChanged() ? 92 : 78)) {
                     throw new RunStopException("The saved Olm magic weapon and casting level were not acknowledged outside the barrier.");
                  }
                  break;
               case VENOM:
               case FIRE:
                  // The dose found first for each step is cached, so a retried step drinks the
                  // same item, and olmDosesUsed stops a second drink after an acknowledged one.
                  dose = CoxRoutine.olmDoses.get(step);
                  if (dose == null) {
                     List<InventoryItem> items = SpawnActions.items(3214);
                     dose = step == SetupStep.VENOM ? VespulaRoom.findAntiVenom(items) : items.stream().filter(AntifireSetup::isAntifirePotion).findFirst().orElse(null);
                     if (dose == null) {
                        throw new RunStopException("The Olm entry kit has no " + step.name().toLowerCase(Locale.ROOT) + " protection dose.");
                     }

                     CoxRoutine.olmDoses.put(step, dose);
                  }

                  InventoryItem finalDose = dose;
                  if (!CoxRoutine.olmDosesUsed.contains(step)) {
                     // The drink goes through only while outside() holds, that is, in the corridor
                     // before the barrier with the gate present.
                     CoxPotions.drinkDose(runId, finalDose, this::outside, () -> {
                        CoxRoutine.olmDosesUsed.add(step);
                     });
                  }

                  // The dose is confirmed only when no item with the same slot and item id
                  // remains.
                  ThievingAgent.waitUntil(runId, () -> {
                     return SpawnActions.items(3214).stream().noneMatch((item) -> {
                        return item.slot == finalDose.slot && item.itemId == finalDose.itemId;
                     });
                  }, 3500L, "The Olm protection dose was not consumed; the barrier remains closed.");
                  if (step == SetupStep.VENOM) {
                     CoxRoutine.lastVenomRenewal = ThievingAgent.nowMillis();
                  } else {
                     CoxRoutine.lastAntifireRenewal = ThievingAgent.nowMillis();
                  }

                  ThievingAgent.log("CoX Olm entry protection dose acknowledged outside barrier: " + step);
                  break;
               case PRAYERS:
                  SpawnActions.enablePrayer(runId, "Protect from Magic");
                  PrayerSwitcher.activateFor(runId, Style.MAGIC);
                  break;
               default:
                  throw new RunStopException("Unknown Olm preparation step.");
               }

            }

            @Override
            public boolean ready() throws Exception {
               // Crossing needs the magic gear, casting level, blood barrage when the weapon
               // changed, Protect from Magic, and both protection doses acknowledged.
               return CoxRoutine.hasMagicKitReady() && SpawnActions.currentStat(6) >= (CoxRecoveryKit.isMagicWeaponChanged() ? 92 : 78) && (!CoxRecoveryKit.isMagicWeaponChanged() || BloodPreparation.active()) && SpawnActions.isPrayerActive("Protect from Magic") && CoxRoutine.olmDosesUsed.containsAll(EnumSet.of(SetupStep.VENOM, SetupStep.FIRE));
            }
         });
         ThievingAgent.log("CoX Olm saved magic weapon, casting level, protection doses and prayer acknowledged before crossing.");
      }
   }

   private static boolean hasMagicKitReady() throws Exception {
      return hasGearFor(Style.MAGIC);
   }

   /**
    * Every slot listed in the loadout must hold exactly that item; extra worn items are ignored.
    * While a blood spirit is the target, MAGIC is checked against the primary loadout.
    */
   private static boolean hasGearFor(Style style) throws Exception {
      Map<Integer, Integer> worn = new HashMap<>();

      for(InventoryItem item : SpawnActions.items(1688)) {
         worn.put(item.slot, item.itemId);
      }

      StyleLoadout loadout = style == Style.MAGIC && bloodSpirit ? CoxRecoveryKit.getPrimaryLoadout() : CoxRecoveryKit.getLoadoutFor(LootSource.OLM);

      for(Map.Entry<Integer, Integer> entry : loadout.styleItems.get(style).entrySet()) {
         if (!Objects.equals(worn.get(entry.getKey()), entry.getValue())) {
            return false;
         }
      }

      return true;
   }

   /**
    * The 20-minute limit (1,200,000 ms) counts from the first entry of this attempt.
    * olmCombatStart is kept across re-entries, so a retry does not extend the limit.
    */
   private static void runOlmCombat(long runId) throws Exception {
      CoxSnapshot.writeSnapshot();
      if (!olmTrialEnabled) {
         stopRoomTest(runId, "Olm arrival recorded after " + completedRooms.size() + " rooms. This route probe does not fight Olm or claim raid completion.", true);
      } else if (!hasGreatOlm(SpawnActions.findNearbyUnbounded(RaidRules.ALL_LOOT_IDS))) {
         throw new RunStopException("The supervised inspection requires an actual loaded Great Olm actor.");
      } else if (!olmPrepSteps.complete()) {
         throw new RunStopException("Olm protection and entry preparation were not confirmed before the barrier.");
      } else {
         olmCombatActive = true;

         try {
            if (olmCombatStart == 0L) {
               olmCombatStart = ThievingAgent.nowMillis();
               target = null;
               lastAttack = 0L;
            }

            long combatDeadline = olmCombatStart + 1200000L;
            if (ThievingAgent.nowMillis() >= combatDeadline) {
               failRoute(runId, "The Olm combat time limit elapsed during preparation.");
            } else {
               ThievingAgent.log("CoX supervised Olm combat trial started; spirits first, both melee claw cycles/head; maximum" + 1200L + "seconds; no raid completion is claimed.");
               long clearedSince = 0L;

               while(ThievingAgent.isRunCurrent(runId) && ThievingAgent.nowMillis() < combatDeadline) {
                  if (homeTracker.isHomeRequested()) {
                     returnHomeOrFail(runId);
                     return;
                  }

                  try {
                     ThievingAgent.checkRunning(runId);
                     if (olmObserverError != null) {
                        throw new RunStopException("The independent Olm observer failed: " + ThievingAgent.describeError(olmObserverError));
                     }

                     LocalPlayer.Entity player = LocalPlayer.snapshot();
                     SpawnActions.enablePrayer(runId, "Protect from Magic");
                     observeBossHealth();
                     // Completion needs a stable clear, an acknowledged chest search, and 5,000 ms
                     // of continuous clear. clearedSince resets whenever the clear lapses.
                     if (olmHealthTracker.isStableComplete(ThievingAgent.nowMillis())) {
                        if (clearedSince == 0L) {
                           clearedSince = ThievingAgent.nowMillis();
                           CoxSnapshot.writeSnapshot();
                           ThievingAgent.log("CoX Olm combat receipts cleared; checking the recorded Ancient chest. No raid credit yet.");
                        }

                        if (!chestSearched) {
                           AncientChestSearch.searchAncientChest(runId, () -> {
                              observeBossHealth();
                              return olmHealthTracker.isStableComplete(ThievingAgent.nowMillis());
                           }, () -> {
                              chestSearched = true;
                           });
                        }

                        // The flags are set before verifyRewardAndFinish, so a retried attempt
                        // goes straight to reward verification.
                        if (chestSearched && ThievingAgent.nowMillis() - clearedSince >= 5000L) {
                           awaitingReward = true;
                           olmCombatActive = false;
                           verifyRewardAndFinish(runId);
                           return;
                        }

                        showPracticeStatus("Olm combat cleared / chest Search sent / awaiting fresh native coffer reward.");
                        ThievingAgent.pause2(runId, 100L);
                     } else {
                        clearedSince = 0L;
                        if (!RightClawTracker.inArena(player.tile, player.plane)) {
                           throw new RunStopException("The Olm combat trial left its recorded arena before combat receipts cleared.");
                        }

                        // Anti-venom is renewed every 170,000 ms and antifire every 840,000 ms (14
                        // min), both counted from the doses acknowledged before the barrier.
                        if (ThievingAgent.nowMillis() - lastVenomRenewal >= 170000L) {
                           lastVenomRenewal = renewAntiVenom(runId, lastVenomRenewal, "Olm");
                        }

                        if (ThievingAgent.nowMillis() - lastAntifireRenewal >= 840000L) {
                           InventoryItem dose = SpawnActions.items(3214).stream().filter(AntifireSetup::isAntifirePotion).findFirst().orElseThrow(() -> {
                              return new RunStopException("No antifire dose remains for Olm protection renewal.");
                           });
                           CoxPotions.drinkDoseSimply(runId, dose);
                           ThievingAgent.waitUntil(runId, () -> {
                              return SpawnActions.items(3214).stream().noneMatch((item) -> {
                                 return item.slot == dose.slot && item.itemId == dose.itemId;
                              });
                           }, 3500L, "The Olm antifire renewal dose was not acknowledged.");
                           lastAntifireRenewal = ThievingAgent.nowMillis();
                           target = null;
                           ThievingAgent.log("CoX Olm antifire renewal acknowledged before the recorded15-minute expiry.");
                        }

                        NearbyEntity olmTarget = olmHealthTracker.currentTarget(ThievingAgent.nowMillis());
                        if (olmHealthTracker.isStalled(ThievingAgent.nowMillis())) {
                           CoxSnapshot.writeSnapshot();
                           throw new RunStopException("Olm made no net health/phase progress for60seconds; its mechanics need inspection.");
                        }

                        if (olmTarget != null) {
                           OlmActorKind kind = OlmActorUtil.kindOf(olmTarget.id, olmTarget.name);
                           Style style = OlmActorUtil.attackStyleOf(kind);
                           olmStyle = style;
                           bloodSpirit = kind == OlmActorKind.SPIRIT;
                           if (!bloodSpirit) {
                              spiritHealingActive = false;
                           }

                           if (!hasGearFor(style)) {
                              GearSwitch.applyGearStyle(runId, loadoutForBoss(kind), style);
                              target = null;
                              ThievingAgent.log("CoX Olm gear receipt: " + style + (bloodSpirit ? " / Blood spirit healing" : ""));
                           }

                           if (style == Style.MAGIC && SpawnActions.currentStat(6) < magicThreshold()) {
                              CoxMagic.ensureMagic(runId, magicThreshold());
                           }

                           if (bloodSpirit && !spiritHealingActive) {
                              BloodPreparation.configureBloodBarrage(runId, true);
                              spiritHealingActive = true;
                              target = null;
                           }

                           PrayerSwitcher.activateFor(runId, style);
                           // The ranged/magic and melee boosts share one 60 s clock. The clock is
                           // stamped before the boost, so a failing boost is not retried sooner.
                           if (style != Style.MELEE && ThievingAgent.nowMillis() - lastStyleSwitch >= 60000L) {
                              lastStyleSwitch = ThievingAgent.nowMillis();
                              applyBoost(runId, style == Style.RANGED ? 4 : 6, style == Style.RANGED ? "ranging" : "magic");
                              target = null;
                           }

                           if (style == Style.MELEE && ThievingAgent.nowMillis() - lastStyleSwitch >= 60000L) {
                              lastStyleSwitch = ThievingAgent.nowMillis();
                              applyBoost(runId, 0, "super combat");
                              applyBoost(runId, 2, "super combat");
                              target = null;
                           }
                        }

                        if (olmTarget != null && (target != olmTarget.entity || !SpawnActions.isSelected(olmTarget)) && ThievingAgent.nowMillis() - lastAttack >= 1500L && CoxAttackRoutine.runRepeatedAction(runId, olmTarget, () -> {
                           target = olmTarget.entity;
                           lastAttack = ThievingAgent.nowMillis();
                        }, () -> {
                           LocalPlayer.Entity stillPlayer = LocalPlayer.snapshot();
                           observeBossHealth();
                           return RightClawTracker.inArena(stillPlayer.tile, stillPlayer.plane) && SpawnActions.isStillPresent(olmTarget) && olmHealthTracker.isCurrent(olmTarget, ThievingAgent.nowMillis()) && hasGearFor(olmStyle) && (olmStyle != Style.MAGIC || SpawnActions.currentStat(6) >= magicThreshold()) && (!bloodSpirit || spiritHealingActive && BloodPreparation.active() && OlmActorUtil.kindOf(olmTarget.id, olmTarget.name) == OlmActorKind.SPIRIT);
                        })) {
                           ThievingAgent.log("CoX Olm native Attack acknowledged: " + olmTarget.id + " / index=" + olmTarget.index + " / " + olmStyle);
                        }

                        showPracticeStatus("Olm / " + olmHealthTracker.describe() + " / " + Math.max(0L, (combatDeadline - ThievingAgent.nowMillis()) / 1000L) + "s remaining / automatic gear, supplies and protection.");
                        ThievingAgent.pause2(runId, 100L);
                     }
                  } catch (SafetyInterrupt interrupt) {
                     SafetyInterrupt outcome = SharedSafety.handleSafetyInterrupt(runId, interrupt);
                     // Any outcome other than resupply or relocation keeps fighting.
                     if (outcome.action != SharedSafety.SafetyAction.RESUPPLY && !outcome.moved) {
                        continue;
                     }

                     throw new RunStopException("Olm inspection interrupted by supplies or relocation.");
                  } catch (StaleStateException stale) {
                     ThievingAgent.pause2(runId, 100L);
                  }
               }

               failRoute(runId, "The Olm combat time limit elapsed without a confirmed reward/coffer receipt.");
            }
         } finally {
            // Clears the flag on every exit so checkOlmObserver stops sampling.
            olmCombatActive = false;
         }
      }
   }

   /**
    * Verification needs all three receipts. Any failure that is not a control exception becomes
    * SchedulerTimeout, so awaitingReward stays true and only this step repeats.
    */
   private static void verifyRewardAndFinish(long runId) throws Exception {
      if (awaitingReward && chestSearched && rewardBaseline != null) {
         try {
            RaidStart.ensureHomeForTest(runId);
            SharedSafety.runNested(() -> {
               if (!SharedSafety.isHomeArrived()) {
                  throw new RunStopException("CoX reward verification is waiting for a settled home arrival.");
               } else {
                  cleanHomePrayers(runId);
                  List<LootEntry> finalCoffer = CoxCoffer.snapshotCoffer(runId);
                  // Credit is given only through the ledger's checked delta between the baseline
                  // and the final coffer, for this attempt id.
                  if (!sessionRewards.creditLootDeltaChecked(attemptId, true, chestSearched, rewardBaseline, finalCoffer)) {
                     throw new RunStopException("The native coffer has no new raid reward yet; the next raid remains blocked.");
                  } else {
                     rewardConfirmed = true;
                     awaitingReward = false;
                     // A confirmed reward resets the restart guard's count for the next raid.
                     attemptRetry.reset();
                     ThievingAgent.log("CoX completed " + CoxSettings.current().difficulty.label + " raid and native coffer reward confirmed: " + describeAttempts());

                     for(LootEntry entry : sessionRewards.getLootTotals()) {
                        ThievingAgent.log("CoX session reward: " + entry.itemId + " " + entry.name + " x" + entry.quantity);
                     }

                     ThievingAgent.setStatus(describeAttempts() + ". Preparing the next full kit at home.");
                  }
               }
            });
         } catch (ThievingAgent.NotRunningException | SchedulerException | SchedulerTimeout e) {
            throw e;
         } catch (Exception e) {
            if (!ThievingAgent.isRunCurrent(runId)) {
               throw new NotRunningException();
            } else {
               ScriptControl.note("CoX reward remains pending: " + ThievingAgent.describeError(e));
               throw new SchedulerTimeout();
            }
         }
      } else {
         throw new RunStopException("CoX reward verification has no complete fight/chest/baseline receipts.");
      }
   }

   private static void observeBossHealth() throws Exception {
      GameThreadDispatcher.runOnGameThread(() -> {
         List<ActorSnapshot> current = new ArrayList<>();

         for(NearbyEntity candidate : SpawnActions.findNearbyUnbounded(OlmActorUtil.olmObjectIds)) {
            if (OlmActorUtil.kindOf(candidate.id, candidate.name) != null) {
               current.add(new ActorSnapshot(candidate, ThievingAgent.toInt(ThievingAgent.getField2(candidate.entity, "M")), ThievingAgent.toInt(ThievingAgent.getField2(candidate.entity, "N"))));
            }
         }

         olmHealthTracker.update(current, ThievingAgent.nowMillis());
      });
   }

   private static void applyVenomProtection(long runId) throws Exception {
      // Renews only once the 170 s clock has run; the last confirmed stamp decides the no-dose case.
      if (ThievingAgent.nowMillis() - lastVenomCheck >= 170000L) {
         lastVenomCheck = renewAntiVenom(runId, lastVenomCheck, "Vespula");
      }
   }

   /**
    * With no dose left, the old stamp is kept while still within the window; otherwise the room
    * fails. A drunk dose returns the time it was confirmed as the new stamp.
    */
   private static long renewAntiVenom(long runId, long lastConfirmedRenewal, String room) throws Exception {
      InventoryItem dose = VespulaRoom.findAntiVenom(SpawnActions.items(3214));
      if (dose == null) {
         if (VespulaRoom.withinWindow(lastConfirmedRenewal, ThievingAgent.nowMillis())) {
            return lastConfirmedRenewal;
         } else {
            throw new RunStopException("No anti-venom dose remains and " + room + " venom protection is ending.");
         }
      } else {
         CoxPotions.drinkDoseSimply(runId, dose);
         ThievingAgent.waitUntil(runId, () -> {
            return SpawnActions.items(3214).stream().noneMatch((item) -> {
               return item.slot == dose.slot && item.itemId == dose.itemId;
            });
         }, 3500L, "The anti-venom dose was not consumed; venom protection is unconfirmed.");
         long renewedAt = ThievingAgent.nowMillis();
         ThievingAgent.log("CoX " + room + " anti-venom dose confirmed; protection renewal clock reset.");
         return renewedAt;
      }
   }

   static void applyMagicBoost(long runId, int fallbackLevel) throws Exception {
      if (CoxRecoveryKit.lacksEnchantedHeart()) {
         BoostPolicy.runPotionWith(runId, boostState, 6, "magic", fallbackLevel);
      }

   }

   /**
    * Raid routes that require the heart use it instead of the potion. Potions run on test routes,
    * or on raid routes that lack the heart.
    */
   private static void applyBoost(long runId, int skillId, String potionName) throws Exception {
      if (isRaidRouteActive() && CoxRecoveryKit.requiresEnchantedHeart()) {
         SharedSafety.runInSafeScope(() -> {
            CombatBoost.forPreset("cox").activateHeart(runId);
         });
      } else {
         if (!isRaidRouteActive() || CoxRecoveryKit.lacksEnchantedHeart()) {
            BoostPolicy.runPotion(runId, boostState, skillId, potionName);
         }

      }
   }

   /**
    * At most one status update per second; messages in between are dropped.
    */
   private static void showPracticeStatus(String message) {
      if (ThievingAgent.nowMillis() - lastPracticeStatus >= 1000L) {
         lastPracticeStatus = ThievingAgent.nowMillis();
         ThievingAgent.setStatus("CoX practice: " + message);
      }

   }

   /**
    * endMessage is set before going home because the stop hook reads it at stop time.
    */
   private static void stopRoomTest(long runId, String message, boolean returnHome) throws Exception {
      ThievingAgent.log("CoX one-room test: " + message);
      endMessage = "CoX practice: " + message;
      if (returnHome) {
         returnHomeOrFail(runId);
      } else {
         if (ThievingAgent.isRunCurrent(runId)) {
            cleanHomePrayers(runId);
            ThievingAgent.finishRun(endMessage);
         }

      }
   }

   /**
    * Runs only at home, and rechecks home before each prayer. Errors are only logged so a stop
    * still finishes.
    */
   private static void cleanHomePrayers(long runId) {
      try {
         SharedSafety.runInRecheckScope(() -> {
            if (!SharedSafety.isHomeArrived()) {
               return;
            }

            PrayerSwitcher.deactivateAll(runId);

            for(String prayer : new String[]{"Protect from Melee", "Protect from Missiles", "Protect from Magic"}) {
               if (!SharedSafety.isHomeArrived()) {
                  return;
               }

               SpawnActions.disablePrayer(runId, prayer);
            }

         });
      } catch (Exception e) {
         ThievingAgent.log("CoX home prayer cleanup: " + ThievingAgent.describeError(e));
      }

   }

   static {
      // Defaults: preparation only, repeat on, missile protection, Olm trial off.
      selectedRoute = CoxRoutine.RaidRoute.PREPARATION;
      currentRoute = CoxRoutine.RaidRoute.PREPARATION;
      launching = false;
      olmTrialEnabled = false;
      protectionStyle = "Protect from Missiles";
      olmCombatActive = false;
      olmObserverError = null;
      vasaFailure = null;
      lastVasaCheck = 0L;
      olmPrepActive = false;
      olmHealthTracker = new OlmActorUtil.ActorTracker();
      olmStyle = Style.MAGIC;
      bloodSpirit = false;
      spiritHealingActive = false;
      lastStyleSwitch = 0L;
      lastVenomRenewal = 0L;
      lastAntifireRenewal = 0L;
      olmPrepSteps = new SetupRunner();
      olmDoses = new EnumMap<>(SetupStep.class);
      olmDosesUsed = EnumSet.noneOf(SetupStep.class);
      chestSearched = false;
      repeatRaids = true;
      awaitingReward = false;
      rewardConfirmed = false;
      sessionRewards = new LootLedger();
      attemptRetry = new CoxFailures.RestartGuard();
      bankRetry = new StockWaitState();
      kitCache = new ChatParser();
      kitMissing = new LinkedHashSet<>();
      attemptId = "";
      roomEntry = new RoomEntryState();
      raidEntry = new StartState();
      testButtons = new ArrayList<>();
      homeTracker = new HomeGuard();
      endMessage = "CoX test ended at home; safety remained active until arrival.";
      actionBusy = false;
      lastVasaEvade = 0L;
      lastVanguardEvade = 0L;
      lastProtectionApply = 0L;
      lastTektonWalk = 0L;
      actorsSeen = new IdentityHashMap<>();
      completedRooms = new HashSet<>();
      roomActive = false;
      prepared = false;
      kitLoaded = false;
      firstRoomOpened = false;
      atHomeSeen = false;
      tektonCrystalPhase = false;
      raidEntries = 0;
      startedAt = 0L;
      roomStart = 0L;
      lastAttack = 0L;
      lastPracticeStatus = 0L;
      lastVenomCheck = 0L;
      lastBoostCheck = 0L;
      target = null;
   }

   /**
    * toString returns the label, which the route combo box shows. Preparation routes and
    * NORMAL_ROUTE have boss type UNKNOWN and no NPC ids.
    */
   static enum RaidRoute {
      PREPARATION("Preparation only", LootSource.UNKNOWN, Style.MELEE, Set.of()),
      MUTTADILE("Muttadiles", LootSource.MUTTADILE, Style.RANGED, Set.of(5662, 5663)),
      TEKTON("Tekton", LootSource.TEKTON, Style.MELEE, Set.of(5657)),
      VESPULA("Vespula (development)", LootSource.VESPULA, Style.MAGIC, Set.of(5661, 8460)),
      VANGUARDS("Vanguards (development)", LootSource.VANGUARDS, Style.MAGIC, VanguardRoom.VANGUARD_IDS),
      VASA("Vasa (development)", LootSource.VASA, Style.RANGED, VasaRoom.VASA_IDS),
      BLOOD_PREPARATION("Blood Barrage preparation only", LootSource.UNKNOWN, Style.MAGIC, Set.of()),
      BLOOD_VANGUARDS("Vanguards / Blood Barrage test", LootSource.VANGUARDS, Style.MAGIC, VanguardRoom.VANGUARD_IDS),
      RAID_PREPARATION("Full hybrid raid kit preparation", LootSource.UNKNOWN, Style.MAGIC, Set.of()),
      SUSTAIN_VANGUARDS("Vanguards / sustain prayer trial", LootSource.VANGUARDS, Style.MAGIC, VanguardRoom.VANGUARD_IDS),
      NORMAL_ROUTE("Full raid route to Olm (development)", LootSource.UNKNOWN, Style.MELEE, Set.of());

      final String label;
      final LootSource bossType;
      final Style prayerStyle;
      final Set<Integer> npcIds;

      private RaidRoute(final String label, final LootSource bossType, final Style prayerStyle, final Set<Integer> npcIds) {
         this.label = label;
         this.bossType = bossType;
         this.prayerStyle = prayerStyle;
         this.npcIds = npcIds;
      }

      /**
       * RAID_PREPARATION counts as blood gear here, though several callers exclude it first.
       */
      boolean usesBloodGear() {
         return this == BLOOD_PREPARATION || this == BLOOD_VANGUARDS || this == RAID_PREPARATION;
      }

      boolean isVanguardsRoom() {
         return bossType == LootSource.VANGUARDS;
      }

      /**
       * Vespula matches only its portal, and Vanguards and Vasa use their room checks. Tekton and
       * Muttadile need both a listed type id and the normalized name.
       */
      boolean matchesBossNpc(int typeId, String name) {
         return this == VESPULA ? VespulaRoom.isPortal(typeId, name) : (isVanguardsRoom() ? VanguardRoom.isVanguard(typeId, name) : (this == VASA ? VasaRoom.isVasa(typeId, name) : npcIds.contains(typeId) && SlayerTasks.normalize(name).equals(this == TEKTON ? "tekton" : "muttadile")));
      }

      @Override
      public String toString() {
         return this.label;
      }
   }
}
