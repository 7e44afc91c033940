package solritec.core;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Restores a disconnected RoatIntegration looter session without starting a fresh paid session. */
final class LoginReconnector {
    /**
     * DELAY_MS is the wait before the first click after a disconnect and after a refused request.
     * The first retry waits 20 s and later ones wait 40 s.
     */
    private static final int DELAY_MS = 3000, FIRST_RETRY_MS = 20000, EXTRA_RETRY_MS = 40000;
    /**
     * Attempts land at about 3 s, 23 s and 63 s after the disconnect. The attempt cap then halts
     * at about 103 s, before the 120 s timeout.
     */
    private static final int MAX_ATTEMPTS = 3, MAX_WAIT_MS = 120000;
    final ReconnectHost host;
    Object lastSession;
    long lastGeneration, lastEpoch, disconnectedAt, nextAttemptAt;
    String lastAccountKey = "", lastCharacter = "";
    boolean wasLoggedIn, awaitingLogin, blocked;
    int attempts;

    LoginReconnector(ReconnectHost host) { this.host = host; }

    interface ReconnectHost {
        LoginState read() throws Exception;
        boolean login(LoginState state) throws Exception;
        void note(String message);
        void halt(String message);
        void restored(long now);
    }

    static final class LoginState {
        Object session; long generation, epoch;
        boolean active, paused, idle, clientBlocked, logged, busy, ready;
        String accountKey = "", characterName = "", message = "";
    }

    static boolean isBlockingMessage(String value) {
        // Whitespace is collapsed so that phrases split across form lines still match. The "."
        // separators accept "two factor" and "two-factor". Any hit halts instead of retrying.
        String clean = ReflectUtil.cleanLowerText(value).replaceAll("\\s+", " ");
        return BotCheckDetector.isBotCheckMessage(clean) || clean.matches(".*" +
                "(?:verif|captcha|security code|authenticat|two.factor|2fa|enter.{0,16}pin|invalid|" +
                "incorrect|wrong password|banned|disabled|suspend|punish|already logged|login limit|" +
                "too many|re.launch|relaunch|locked|account stolen).*");
    }

    /**
     * Returns true when the looter may keep running: when it is logged in, or when reconnect does
     * not apply (inactive, paused or on a break). Read failures are swallowed and reported as
     * waiting, and no login is sent.
     */
    synchronized boolean checkReconnect(long now) {
        try {
            LoginState s = host.read();
            // A new session object, revision or epoch counts as a new run and clears all reconnect
            // memory. halt bumps the revision, so a manual resume starts clean.
            if (s.session != lastSession || s.generation != lastGeneration || s.epoch != lastEpoch) {
                lastSession = s.session; lastGeneration = s.generation; lastEpoch = s.epoch;
                blocked = false; awaitingLogin = false; wasLoggedIn = false; attempts = 0;
                nextAttemptAt = 0; disconnectedAt = 0;
            }
            // blocked stays set until the session, revision or epoch changes.
            if (s.clientBlocked) { blocked = true; return s.logged; }
            if (!s.active || s.paused || s.idle) return true;
            if (blocked) return false;
            if (s.logged) {
                // An unreadable name waits, so it is never compared as empty.
                if (s.characterName.isEmpty()) return false;
                if (wasLoggedIn && !ClanChatStep.normalize(lastCharacter).equals(ClanChatStep.normalize(s.characterName))) {
                    blocked = true;
                    host.halt("Reconnect paused: the logged-in character changed. Check the account and press Play manually.");
                    return false;
                }
                if (awaitingLogin) {
                    awaitingLogin = false; attempts = 0; disconnectedAt = 0; nextAttemptAt = 0;
                    host.restored(now);
                    ThievingAgent.log("Roat looter connection restored; retained the current script and paid-session scope.");
                }
                wasLoggedIn = true; lastAccountKey = s.accountKey; lastCharacter = s.characterName;
                return true;
            }
            // Only a run that was seen logged in is reconnected. A client that was never logged in
            // is left alone.
            if (!wasLoggedIn) return false;
            if (!awaitingLogin) {
                awaitingLogin = true; disconnectedAt = now; nextAttemptAt = now + DELAY_MS;
                ThievingAgent.log("Roat looter lost its native logged-in state; awaiting the retained login form. No explicit script logout was requested.");
            }
            // An empty account key is tolerated. A non-empty key that differs after normalising
            // halts.
            if (isBlockingMessage(s.message) ||
                    (!s.accountKey.isEmpty() && !ClanChatStep.normalize(lastAccountKey).equals(ClanChatStep.normalize(s.accountKey)))) {
                blocked = true;
                host.halt("Reconnect paused: verification, account restrictions or changed login details require manual attention.");
                return false;
            }
            // && binds tighter than ||. The timeout alone halts, but the attempt cap halts only
            // once the last retry window has passed and no login is in progress.
            if (now - disconnectedAt > MAX_WAIT_MS || attempts >= MAX_ATTEMPTS && now >= nextAttemptAt && !s.busy) {
                blocked = true;
                host.halt("Reconnect paused after three login attempts or a two-minute timeout. Check the native login message and resume manually.");
                return false;
            }
            // This is checked after the halt tests, so a login that never finishes still hits the
            // timeout.
            if (s.busy) { host.note("Disconnected. Waiting for the native login attempt to finish."); return false; }
            if (now < nextAttemptAt || !s.ready) return false;
            // Only accepted requests use an attempt. A refused request retries after DELAY_MS.
            if (host.login(s)) {
                attempts++; nextAttemptAt = now + (attempts == 1 ? FIRST_RETRY_MS : EXTRA_RETRY_MS);
                host.note("Disconnected. Login requested (" + attempts + "/" + MAX_ATTEMPTS + "); the current loot session is preserved.");
                ThievingAgent.log("Roat looter reconnect: retained native login action requested, attempt "
                        + attempts + "/" + MAX_ATTEMPTS + "; no new script start.");
            } else nextAttemptAt = now + DELAY_MS;
            return false;
        } catch (Exception ignored) {
            host.note("Reconnect is waiting for readable native login state; no login was sent.");
            return false;
        }
    }

    // Login button area on the native login screen, relative to the canvas centre.
    static Rectangle loginButtonBounds(int logicalWidth, int logicalHeight) {
        // Below 500x350 no bounds are returned, so no click is sent.
        if (logicalWidth < 500 || logicalHeight < 350) return null;
        // For 765x503 the centre is (382,251), which gives x=246, y=277, 273x40.
        return new Rectangle(logicalWidth / 2 - 136, logicalHeight / 2 + 26, 273, 40);
    }

    static boolean clickLoginButton(Component canvas, int logicalWidth, int logicalHeight,
                                    BooleanSupplier stillValid) throws Exception {
        Rectangle bounds = loginButtonBounds(logicalWidth, logicalHeight);
        // The click is refused unless the canvas has mouse listeners, the whole button lies inside
        // it, and the state is still valid.
        if (canvas == null || bounds == null || canvas.getMouseListeners().length == 0 ||
                !new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight()).contains(bounds) ||
                !stillValid.getAsBoolean()) return false;
        // For the 765x503 example this is (382,297).
        Point point = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
        long now = System.currentTimeMillis();
        for (MouseMotionListener listener : canvas.getMouseMotionListeners()) listener.mouseMoved(
                new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, now, 0, point.x, point.y, 0, false));
        // The state is rechecked between the move and the press, so a change during dispatch
        // aborts before pressing.
        if (!stillValid.getAsBoolean()) return false;
        for (MouseListener listener : canvas.getMouseListeners()) listener.mousePressed(
                new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK,
                        point.x, point.y, 1, false, MouseEvent.BUTTON1));
        // The release and click follow 60 ms later on the Swing timer without a recheck, so a
        // press is always completed.
        Timer release = new Timer(60, ignored -> {
            for (MouseListener listener : canvas.getMouseListeners()) {
                listener.mouseReleased(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED,
                        System.currentTimeMillis(), 0, point.x, point.y, 1, false, MouseEvent.BUTTON1));
                listener.mouseClicked(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED,
                        System.currentTimeMillis(), 0, point.x, point.y, 1, false, MouseEvent.BUTTON1));
            }
        });
        release.setRepeats(false); release.start();
        ClickOverlay.placeCursor(canvas, point, true, "BOT reconnect");
        return true;
    }

    static final class NativeReconnectHost implements ReconnectHost {
        final GameBinding client;
        NativeReconnectHost(GameBinding client) { this.client = client; }

        @Override public LoginState read() throws Exception {
            LoginState state = new LoginState();
            // With no looter, the state reads as inactive with generation 0.
            BarrowsConfig config = RoatIntegration.looter; state.session = config;
            state.generation = config == null ? 0 : config.inputGeneration; state.epoch = RoatIntegration.generation.get();
            state.active = config != null && config.active && MembershipGate.active() && MembershipGate.isAuthorizedForSelected();
            state.paused = config != null && config.paused; state.idle = config != null && config.breakController.isPausedAt(System.currentTimeMillis());
            state.clientBlocked = client.botCheckActive || client.botCheckPrompt != null && BotCheckDetector.hasBotCheck(client.botCheckPrompt);
            state.logged = Boolean.TRUE.equals(ReflectUtil.readField(client.client, "ntkwNmwJ"));
            state.busy = Boolean.TRUE.equals(ReflectUtil.readField(client.client, "MtCLjdJ"));
            Object account = ReflectUtil.readField(client.client, "lpFgi");
            Object character = ReflectUtil.readField(client.client, "zbVaHbj");
            state.accountKey = ReflectUtil.cleanText(account);
            Object message = ReflectUtil.readField(client.client, "UDYH");
            if (message instanceof String[]) state.message = String.join(" ", Arrays.stream(
                    (String[]) message).filter(Objects::nonNull).toArray(String[]::new));
            Object widgets = ReflectUtil.readField(client.client, "qXSLISe");
            // Ready means logged out, not busy, non-empty character and account text, and a
            // "login_button" entry in the widget map.
            state.ready = !state.logged && !state.busy && character instanceof String &&
                    !((String) character).isEmpty() && !state.accountKey.isEmpty() &&
                    widgets instanceof Map && ((Map<?, ?>) widgets).containsKey("login_button");
            if (state.logged) {
                Object player = ReflectUtil.callAnnotated(client.client, "localPlayer");
                state.characterName = player == null ? "" : ReflectUtil.cleanText(ReflectUtil.readField(player, "lLE"));
            }
            return state;
        }

        @Override public boolean login(LoginState expected) {
            // The click is queued on the event thread, so this always returns true. The queued
            // task re-reads the state and drops the click if anything changed since the caller's
            // read.
            SwingUtilities.invokeLater(() -> {
                try {
                    LoginState current = read();
                    if (current.session != expected.session || current.generation != expected.generation ||
                            current.epoch != expected.epoch || !current.active || current.paused || current.idle ||
                            current.clientBlocked || current.logged || !current.ready ||
                            isBlockingMessage(current.message) || !current.accountKey.equals(expected.accountKey)) return;
                    // Any pending game action is cancelled so it cannot overlap the login click.
                    client.inputSequence.cancel();
                    clickLoginButton(client.display.canvas(), ReflectUtil.readFieldInt(client.client, "aXpl"),
                            ReflectUtil.readFieldInt(client.client, "OTyLXI"), () -> {
                                try {
                                    LoginState now = read();
                                    return now.active && !now.paused && !now.idle && !now.clientBlocked &&
                                            !now.logged && now.ready && now.session == expected.session &&
                                            now.generation == expected.generation && now.epoch == expected.epoch &&
                                            !isBlockingMessage(now.message) && now.accountKey.equals(expected.accountKey);
                                } catch (Exception ex) { return false; }
                            });
                } catch (Exception ignored) { note("The retained login form could not be clicked. Check the client."); }
            });
            return true;
        }

        @Override public void note(String message) {
            // Notes and halts are ignored when the looter is absent or inactive.
            BarrowsConfig config = RoatIntegration.looter; if (config == null || !config.active) return;
            config.note = message; RoatIntegration.status = message;
        }
        @Override public void halt(String message) {
            BarrowsConfig config = RoatIntegration.looter; if (config == null || !config.active) return;
            // The revision bump makes the next checkReconnect start a new run and voids queued
            // restore callbacks.
            config.paused = true; config.inputGeneration++; note(message);
            ThievingAgent.log("Roat looter reconnect paused for manual attention.");
        }
        @Override public void restored(long now) {
            BarrowsConfig config = RoatIntegration.looter; long session = config == null ? 0 : config.inputGeneration;
            // The resume runs later, and only if the same looter is still active, unpaused and at
            // the captured revision.
            RoatIntegration.pendingActions.add((Runnable) () -> { if (config != null && config == RoatIntegration.looter && config.active &&
                    !config.paused && config.inputGeneration == session) config.reconnect(now); });
        }
    }
}
