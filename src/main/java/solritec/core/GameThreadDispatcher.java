package solritec.core;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class GameThreadDispatcher {
    static final class GameTimeoutException extends ThievingAgent.RunStopException {
        private static final long serialVersionUID = 1L;

        GameTimeoutException() {
            super("The SpawnPK game loop did not respond within four seconds.");
        }
    }

    private static final ConcurrentLinkedDeque<FutureTask<Void>> pendingActions =
            new ConcurrentLinkedDeque<>();
    private static final Set<GameAction> abandonedActions = ConcurrentHashMap.newKeySet();
    private static volatile boolean callbackRegistered;
    private static volatile Thread gameThread;
    static volatile long lastFrameMs;
    private static long lastDumpMs;

    static boolean pruneAbandoned() {
        abandonedActions.removeIf(action -> action.finished);
        return abandonedActions.isEmpty();
    }

    static void dumpStalledThreads() {
        Thread owner = gameThread;
        long stalledMs = ThievingAgent.nowMillis() - lastFrameMs;
        int state = ThievingAgent.gameState;
        // Dumps at most every 15 seconds, and only when the game frame has stalled in a logged-in state
        if (!Boolean.getBoolean("solritec.cox.recordRooms") &&
                (!ThievingAgent.running || !ThievingAgent.mode.equals("cox")) || owner == null ||
                lastFrameMs == 0L || stalledMs < (state == 25 ? 15000L : 3000L) ||
                (state != 30 && state != 25) ||
                ThievingAgent.nowMillis() - lastDumpMs < 15000L) return;
        lastDumpMs = ThievingAgent.nowMillis();
        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        List<ThreadInfo> candidates = new ArrayList<>();
        for (ThreadInfo info : mxBean.getThreadInfo(mxBean.getAllThreadIds(), 48)) {
            if (info == null) continue;
            boolean game = Arrays.stream(info.getStackTrace())
                    .anyMatch(frame -> frame.getClassName().startsWith("rs."));
            if (info.getThreadId() == owner.getId() || game ||
                    info.getThreadName().startsWith("AWT-EventQueue") ||
                    info.getThreadName().startsWith("RSPSMate-")) candidates.add(info);
        }
        candidates.sort(Comparator.comparingInt(info ->
                info.getThreadId() == owner.getId() ? 0 :
                        Arrays.stream(info.getStackTrace()).anyMatch(frame ->
                                frame.getClassName().startsWith("rs.")) ? 1 : 2));
        for (ThreadInfo info : candidates.subList(0, Math.min(20, candidates.size()))) {
            StringBuilder dump = new StringBuilder("CoX native frame stalled ").append(stalledMs)
                    .append("ms; gameState=").append(state)
                    .append("; thread=").append(info.getThreadName())
                    .append(" id=").append(info.getThreadId())
                    .append(" state=").append(info.getThreadState())
                    .append(" lockOwner=").append(info.getLockOwnerName())
                    .append(" lock=").append(info.getLockName());
            for (StackTraceElement element : info.getStackTrace()) dump.append("\n  at ").append(element);
            ThievingAgent.log(dump.toString());
        }
    }

    static void registerCallback(ClassLoader loader) throws Exception {
        if (callbackRegistered) return;
        Class<?> frameListener = Class.forName("rs.h.e", false, loader);
        Class<?> registry = Class.forName("rs.h.a", false, loader);
        Object callback = Proxy.newProxyInstance(loader, new Class<?>[]{frameListener},
                (proxy, method, arguments) -> {
                    if (method.getName().equals("loop")) {
                        gameThread = Thread.currentThread();
                        try {
                            lastFrameMs = ThievingAgent.nowMillis();
                            UiTimingMonitor.countUiEvent();
                            LocalPlayer.refresh();
                            GraphicsRedraw.scheduleRedraw();
                            BountyTeleport.checkPending();
                            CoxCombatTrace.recordCombatSample();
                            CoxRoutine.checkOlmObserver();
                            CoxRoutine.updateVasaCrystals();
                            PrayerSettings.update();
                            JailGuard.checkJail();
                            PkAssist.tick();
                            AntiPkController.runCycle();
                            SharedSafety.throttledScan();
                            AraxyteHazards.update();
                            AfkGuardMonitor.poll();
                            Hotspots.refreshHotspot();
                            PrayerHelper.updateTargetPrayer();
                            ImplingLearning.trackVisit();
                            SharedSafety.checkTeleblocks();
                            BarrowsProgress.update();
                            PrayerSwitcher.refreshRejectedPrayers();
                            SlayerCompat.tallyProgress();
                            CrabTrainingAgent.reportProgress();
                            BloodReaverBot.tick();
                            ImplingTask.observeGuardian();
                            WitchKiller.clickTarget();
                            RevenantHunter.reportProgress();
                            HexedDemonHunter.updateFightHealth();
                            CerberusDailies.observe();
                            TobSceneCache.sampleScene();
                            ImplingTask.checkCatchReceipts();
                            // Runs at most two queued actions per game frame
                            for (int i = 0; i < 2; i++) {
                                FutureTask<Void> action = pendingActions.poll();
                                if (action == null) break;
                                action.run();
                            }
                            FriendListSync.updateStatus();
                            ImplingOverlay.refreshScan();
                            ImplingLoot.pollClient();
                            ImplingTask.checkWildernessBoundary();
                            ImplingSightings.pollServerCatches();
                        } finally {
                            FastTyping.pumpKeys();
                        }
                        return true;
                    }
                    if (method.getName().equals("toString")) {
                        return "RSPSMate game-thread callback";
                    }
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("equals")) return proxy == arguments[0];
                    return null;
                });
        registry.getMethod("a", String.class, frameListener)
                .invoke(null, "solritec-v03-game-queue", callback);
        callbackRegistered = true;
        ThievingAgent.log("Native game-thread callback registered.");
    }

    static boolean isCallbackRegistered() {
        return callbackRegistered;
    }

    static boolean onGameThread() {
        return Thread.currentThread() == gameThread;
    }

    static void runOnGameThread(ThievingAgent.AgentContext action) throws Exception {
        if (Thread.currentThread() == gameThread) {
            action.run();
            return;
        }
        if (!callbackRegistered) {
            throw new ThievingAgent.RunStopException("Game input is not connected yet.");
        }
        boolean inheritedSafeScope = SharedSafety.isSafeScope();
        boolean inheritedRecheckScope = SharedSafety.isRecheckScope();
        boolean inheritedEscapeScope = SharedSafety.isEscapeScope();
        GameAction pending = new GameAction(() -> {
            SharedSafety.runWithEscapeAndScopes(action, inheritedSafeScope,
                    inheritedRecheckScope, inheritedEscapeScope);
            return null;
        });
        pendingActions.addLast(pending);
        awaitAction(pending, 4000L);
    }

    static void awaitAction(GameAction action, long timeoutMs) throws Exception {
        try {
            action.get(timeoutMs, TimeUnit.MILLISECONDS);
            return;
        } catch (TimeoutException timeout) {
            action.cancel(false);
            pendingActions.remove(action);
            if (action.entered && !action.finished) abandonedActions.add(action);
            ThievingAgent.log("Game action timeout; last frame=" +
                    (lastFrameMs == 0L ? "never" : ThievingAgent.nowMillis() - lastFrameMs + "ms") +
                    " owner=" + (gameThread == null ? "none" : gameThread.getName()) +
                    " actionStarted=" + action.entered);
            dumpStalledThreads();
            throw new GameTimeoutException();
        } catch (ExecutionException execution) {
            Throwable cause = execution.getCause();
            if (cause instanceof Exception) throw (Exception)cause;
            throw new ThievingAgent.RunStopException("Client action failed: " + ThievingAgent.describeError(cause));
        } catch (InterruptedException interrupted) {
            action.cancel(false);
            pendingActions.remove(action);
            Thread.currentThread().interrupt();
            throw interrupted;
        }
    }

    static void runPriority(ThievingAgent.AgentContext action) {
        boolean inheritedSafeScope = SharedSafety.isSafeScope();
        boolean inheritedRecheckScope = SharedSafety.isRecheckScope();
        boolean inheritedEscapeScope = SharedSafety.isEscapeScope();
        pendingActions.addFirst(new FutureTask<>(() -> {
            try {
                SharedSafety.runWithEscapeAndScopes(action, inheritedSafeScope,
                        inheritedRecheckScope, inheritedEscapeScope);
            } catch (Exception e) {
                ThievingAgent.log("Priority action failed: " + ThievingAgent.describeError(e));
            }
            return null;
        }));
    }

    static final class GameAction extends FutureTask<Void> {
        volatile boolean entered, finished;

        GameAction(Callable<Void> action) {
            super(action);
        }

        @Override
        public void run() {
            entered = true;
            try {
                super.run();
            } finally {
                finished = true;
                abandonedActions.remove(this);
            }
        }
    }

    private GameThreadDispatcher() {}
}
