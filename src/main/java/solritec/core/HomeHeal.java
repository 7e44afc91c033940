/*
 * Uses the Heal button at home and confirms it by polling until HP is full and the status fill is
 * the normal one. runHeal builds a HealContext bound to the run. In that context, state() reads a
 * snapshot on the game thread, and click() moves the mouse to the bounds for the current layout,
 * then writes the Heal command into the client's button command queue. runHealLoop drives the
 * context: it waits for an idle queue, clicks, then polls until a healed state holds steady for
 * half a second, with up to two attempts. healWithKit first asks a SupplyCheck whether a Heal is
 * still needed and afterwards hands the confirmed state back to it.
 */
package solritec.core;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

/** Home Heal button use with HP and status confirmation. */
final class HomeHeal {
    static final String NURSE_QUEUE = "::nurse";

    /** Heal button bounds for the two client layouts. */
    static Rectangle buttonRect(boolean homeVariant, int clientWidth, int clientHeight) {
        // Outside the home variant the bounds are fixed. The home variant anchors to the right
        // edge, with a different row for heights up to 649: for example, width 1000 and height 700
        // give x=977, y=281.
        if (!homeVariant) return new Rectangle(721, 141, 16, 21);
        if (clientHeight <= 649) return new Rectangle(clientWidth - 46, 186, 18, 17);
        return new Rectangle(clientWidth - 23, 281, 18, 21);
    }

    /** Sends the native Heal request, at most two attempts, and waits for a stable healed state. */
    static void runHealLoop(HealContext context) throws Exception {
        // There are at most two attempts; each one opens with its own wait for the queue.
        int attempts = 0;
        while (attempts < 2) {
            attempts++;
            // An attempt waits up to 4 s for the queue to be empty before it clicks.
            long queueDeadline = context.time() + 4_000L;
            while (true) {
                if (!context.active()) throw new ThievingAgent.NotRunningException();
                context.checkpoint();
                HealState before = context.state();
                if (before.queue == null) { // no native button command is pending.
                    context.report("Home Heal attempt " + attempts + " before: " + before.describe());
                    context.click();
                    long accepted = context.time();
                    // After a click, the healed state must appear and hold within 7 s.
                    long deadline = accepted + 7_000L;
                    long healedAt = -1L;
                    HealState state = before;
                    while (context.time() < deadline) {
                        if (!context.active()) throw new ThievingAgent.NotRunningException();
                        context.checkpoint();
                        state = context.state();
                        // A queued command other than the nurse command means something replaced
                        // Heal, so the run stops instead of clicking again.
                        if (state.queue != null && !NURSE_QUEUE.equals(state.queue)) {
                            throw new ThievingAgent.RunStopException("Another native button command replaced Heal; check the game before Resume.");
                        }
                        // The stability timer resets while the command is still queued, while the
                        // player is not healed, and during the first 600 ms after the click, so a
                        // full-HP reading taken before the client acted does not count. For
                        // example, with healed readings from 700 ms on, the Heal is confirmed at
                        // about 1200 ms.
                        if (state.queue != null || !state.isHealed()
                                || context.time() - accepted < 600L) {
                            healedAt = -1L;
                        } else {
                            if (healedAt < 0L) healedAt = context.time();
                            if (context.time() - healedAt >= 500L) {
                                context.report("Home Heal confirmed: " + state.describe()
                                        + "; freshRestoreTick=" + (state.tick > before.tick)
                                        + "; native action consumed and HP/status stable.");
                                return;
                            }
                        }
                        context.pause(100L);
                    }
                    context.report("Home Heal attempt " + attempts + " unconfirmed: " + state.describe());
                    // If the command is still queued after 7 s, a second click could send Heal
                    // twice, so the run stops instead.
                    if (state.queue != null) {
                        throw new ThievingAgent.RunStopException("The client did not consume the Heal command; no duplicate Heal was sent.");
                    }
                    if (attempts == 2) {
                        throw new ThievingAgent.RunStopException("Heal did not restore HP/clear poison or venom: "
                                + state.describe() + ". Check the Heal cooldown, then Resume.");
                    }
                    // Before the second attempt, the loop waits 600 ms, then breaks back to the
                    // outer loop, which starts a fresh queue wait.
                    context.pause(600L);
                    break;
                }
                // The queue never became idle within 4 s, so the run stops rather than overwriting
                // the pending command.
                if (context.time() >= queueDeadline) {
                    throw new ThievingAgent.RunStopException("The native Heal/button command queue is busy; no command was overwritten.");
                }
                context.pause(100L);
            }
        }
    }

    /** Resume must never repeat a confirmed Heal for the current saved-kit state. */
    static boolean healWithKit(HealContext healContext, SupplyCheck kit) throws Exception {
        if (!healContext.active()) throw new ThievingAgent.NotRunningException();
        healContext.checkpoint();
        HealState current = healContext.state();
        // When the kit says no Heal is needed, a busy queue still stops the run. Otherwise the
        // method reports and returns false without clicking.
        if (!kit.allowsHeal(current)) {
            if (current.queue != null) {
                throw new ThievingAgent.RunStopException("The native button queue is busy; retaining the confirmed Heal without sending a duplicate.");
            }
            healContext.report("Home Heal already confirmed for the current saved kit; no repeat sent: "
                    + current.describe());
            return false;
        }
        runHealLoop(healContext);
        // The state after confirmation is handed to the kit, so a Resume with the same saved kit
        // can skip this Heal.
        kit.retainHeal(healContext.state());
        return true;
    }

    static void claimButtonQueue(Object client) throws Exception {
        // Refuses if the field already holds any value. Otherwise it writes the nurse command,
        // which state() then reads back as the queue.
        if (ThievingAgent.getField2(client, "ar") != null) {
            throw new ThievingAgent.RunStopException("The native Heal/button command queue changed; no command was overwritten.");
        }
        ThievingAgent.setField(client, "ar", NURSE_QUEUE);
    }

    static boolean isHomeLayout() throws Exception {
        // Compares two static values by reference; the classes are loaded without being
        // initialized.
        Object variant = Class.forName("rs.f.a", false, ThievingAgent.clientLoader).getField("aj").get(null);
        return variant == Class.forName("rs.f.a$c", false, ThievingAgent.clientLoader).getField("b").get(null);
    }

    static Rectangle healButtonRect() throws Exception {
        // Reads the client's width and height and chooses the bounds for the current layout.
        return buttonRect(isHomeLayout(), ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "ai")),
                ThievingAgent.toInt(ThievingAgent.getField2(ThievingAgent.client, "ah")));
    }

    static long currentTick() throws Exception {
        return ((Number) ThievingAgent.getField2(ThievingAgent.getField2(ThievingAgent.client, "v"), "k")).longValue();
    }

    static String statusFillName() throws Exception {
        Object[] status = (Object[]) ThievingAgent.getField2(ThievingAgent.getField2(ThievingAgent.client, "v"), "b");
        // Takes the "t" value of the third status entry. A missing array, fewer than three entries
        // or a null entry gives an empty name, and isHealed never accepts an empty name.
        Object sprite = status != null && status.length > 2 ? status[2] : null;
        return sprite == null ? "" : String.valueOf(ThievingAgent.getField2(sprite, "t"));
    }

    static void healHome(long runId) throws Exception {
        runHeal(runId, null);
    }

    /**
     * Uses the home Heal button after loadout. With a saved kit, the Heal is
     * skipped when the kit already counts it as confirmed.
     */
    static void runHeal(long runId, SupplyCheck kit) throws Exception {
        // The Heal is only allowed after a confirmed arrival at home.
        if (!SharedSafety.isHomeArrived()) throw new ThievingAgent.RunStopException("Heal after loadout requires a confirmed home arrival.");
        BankHelper.closeBankPrompt(runId);
        ThievingAgent.setStatus("Using home Heal; checking HP and poison/venom status...");
        HealContext healContext = new HealContext() {
            @Override public boolean active() {
                return ThievingAgent.isRunCurrent(runId);
            }

            @Override public long time() {
                return ThievingAgent.nowMillis();
            }

            @Override public void checkpoint() throws Exception {
                ThievingAgent.checkRunning(runId);
                if (!SharedSafety.isHomeArrived()) {
                    throw new ThievingAgent.RunStopException("Heal requires the player to remain at home.");
                }
            }

            @Override public HealState state() throws Exception {
                // The snapshot is passed out of the game-thread lambda through a one-element
                // array, because the lambda cannot assign a local variable. checkpoint runs inside
                // it, so a snapshot is never taken after the player has left home.
                HealState[] result = new HealState[1];
                GameThreadDispatcher.runOnGameThread(() -> {
                    checkpoint();
                    result[0] = new HealState(currentTick(), SpawnActions.currentStat(3),
                            SpawnActions.statValue(3), statusFillName(),
                            (String) ThievingAgent.getField2(ThievingAgent.client, "ar"));
                });
                return result[0];
            }

            @Override public void click() throws Exception {
                // The bounds are captured before the mouse moves, and the game-thread check
                // compares against them.
                Rectangle heal = healButtonRect();
                Point point = ClickPoints.clickPoint(ThievingAgent.random, heal.width, heal.height, RoutineMouseTiming.enabled);
                point.translate(heal.x, heal.y);
                ThievingAgent.moveMouseHumanly(runId, point);
                GameThreadDispatcher.runOnGameThread(() -> {
                    checkpoint();
                    // The button bounds must still match the ones the mouse was moved to;
                    // do not silently remap a resize/focus change to a neighbouring control.
                    if (!heal.equals(healButtonRect()) || BankHelper.getPrimaryId() != -1
                            || BankHelper.getOpenId() != -1 || ThievingAgent.getField2(ThievingAgent.client, "at") != null) {
                        throw new ThievingAgent.RunStopException("The Heal button/layout or home command changed; no Heal was sent.");
                    }
                    // The claim runs in the same game-thread task as the checks above, so the
                    // queue is written only while the conditions just verified still hold.
                    claimButtonQueue(ThievingAgent.client);
                    // The cursor overlay is drawn later on the Swing thread, and only if the run
                    // is still current.
                    SwingUtilities.invokeLater(() -> {
                        if (ThievingAgent.isRunCurrent(runId)) ClickOverlay.placeCursor(ThievingAgent.gameCanvas, point, true, "Heal");
                    });
                });
            }

            @Override public void pause(long milliseconds) throws Exception {
                ThievingAgent.pause2(runId, milliseconds);
            }

            @Override public void report(String message) {
                ThievingAgent.log(message);
            }
        };
        // Without a kit the Heal always runs; with a kit it may be skipped as already confirmed.
        if (kit == null) runHealLoop(healContext);
        else if (!healWithKit(healContext, kit)) {
            ThievingAgent.setStatus("Home Heal already confirmed; preparing the remaining saved-kit supplies...");
        }
    }

    interface HealContext {
        boolean active();
        long time();
        void checkpoint() throws Exception;
        HealState state() throws Exception;
        void click() throws Exception;
        void pause(long milliseconds) throws Exception;
        void report(String message);
    }

    private HomeHeal() {
    }

    /**
     * An immutable snapshot of the tick, HP, status fill and queue value, taken together on the
     * game thread.
     */
    static final class HealState {
        final long tick;
        final int hp, maxHp;
        final String fill, queue;
        HealState(long tick, int hp, int maxHp, String fill, String queue) {
            this.tick = tick; this.hp = hp; this.maxHp = maxHp; this.fill = fill; this.queue = queue;
        }
        /**
         * Healed requires a known maximum, full HP and the fill "orbs/hp_fill"; a different fill
         * name fails even at full HP.
         */
        boolean isHealed() { return maxHp > 0 && hp >= maxHp && "orbs/hp_fill".equals(fill); }
        String describe() { return "HP=" + hp + "/" + maxHp + " fill=" + fill
                + " tick=" + tick + " buttonQueue="
                + (queue == null ? "idle" : NURSE_QUEUE.equals(queue) ? "Heal pending" : "other command"); }
    }
}
