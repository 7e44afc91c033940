/*
 * Keeps a process-wide snapshot of account rights that a background poller refreshes and that UI
 * and script code query. startPolling schedules validateAccount. Each run posts a JSON heartbeat
 * of running or pending scripts and then either applies the returned properties through
 * applyProperties or backs off through handleHttpError and handleTemporaryFailure. Query methods
 * such as isAuthorizedAt, isActiveFor and active compare the stored times with the clock, so
 * rights lapse on their own once validUntil passes. A Play that needs credits or a trial is parked
 * by requestStart and later run on the Swing thread by dispatchPending, after a successful
 * response authorizes it.
 */
package solritec.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/** Launcher-validated membership state and script access. */
final class MembershipGate {
    /**
     * While started is false, hasVip, active and isAuthorizedForSelected allow everything, and
     * isAuthorizedAt allows every non-private script.
     */
    private static volatile boolean started, meterEnabled, useTrial, availabilityV2;
    private static volatile Set<String> disabledScripts=Collections.emptySet(), hourlyScripts=Collections.emptySet();
    /**
     * All times are epoch milliseconds compared with System.currentTimeMillis(). validUntil is the
     * lease end as capped by leaseEnd, and paidUntil never exceeds that lease.
     */
    private static volatile long validUntil, allScriptsUntil, paidUntil, creditUnits, pendingSince;
    private static volatile Set<String> grantedScripts=Collections.emptySet(), meteredScripts=Collections.emptySet();
    /**
     * Access checks only test whether a script's value is above zero; formatTrialRemaining turns
     * the same value into minutes.
     */
    private static volatile Map<String,Long> trialUntil=Collections.emptyMap();
    private static volatile String planTier="free";
    private static volatile int instanceLimit=1,activeInstances;
        private static volatile long vipUntil;
    private static volatile boolean admin;
    private static volatile Set<String> vipOnlyScripts=Collections.emptySet(),ownedScripts=Collections.emptySet();
    private static volatile Map<String,Long> rateByScript=Collections.emptyMap();
    private static volatile String selected = "";
    private static volatile String statusMessage = "Sign in through the RSPSMate launcher to use the bot.";
    /**
     * Generated once per process and sent in every heartbeat, so each running instance reports a
     * distinct id.
     */
    private static final String instanceId=UUID.randomUUID().toString();
    /**
     * The pending-start fields are changed inside synchronized methods that lock the class.
     */
    private static volatile Runnable pendingStart; private static volatile long startDeadline; private static volatile boolean startDispatched;
    private static volatile String pendingScript="", fatalMessage="";
    /**
     * lastPayload and lastRequestTime suppress an identical heartbeat for 12 s. Setting
     * lastPayload to "" forces the next poll to send.
     */
    private static long lastRequestTime; private static volatile String lastPayload="";
    /**
     * retryAfterMillis blocks polling until the backoff ends. lastLoggedMessage lets logOnce drop
     * repeats.
     */
    private static volatile long retryAfterMillis; private static int failureCount; private static String lastLoggedMessage="";
    private MembershipGate() { }

    /**
     * Only the first call does anything. Without a token or URL, started still becomes true while
     * no poll ever sets validUntil, so access stays denied rather than unrestricted.
     */
    static void startPolling() {
        if (started) return;
        started = true;
        String token = System.getenv("RSPSMATE_MEMBERSHIP_TOKEN");
        String url = System.getenv("RSPSMATE_MEMBERSHIP_URL");
        if (token == null || token.isEmpty() || url == null) {
            return;
        }
        // The daemon thread does not keep the JVM alive. With a fixed delay, the next run starts
        // 750 ms after the previous one ends, so a request that waits out its 2 s timeouts
        // stretches the interval.
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "rspsmate-membership");
            thread.setDaemon(true);
            return thread;
        }).scheduleWithFixedDelay(() -> validateAccount(url, token), 0L, 750L, TimeUnit.MILLISECONDS);
    }

    /** Posts a heartbeat to the account service and applies its response. */
    static void validateAccount(String configuredUrl, String authToken) {
        // Runs before the backoff check, so a pending start past its deadline is dropped even
        // while polling is paused.
        long tempNow=System.currentTimeMillis();
        expirePending(tempNow);
        if(tempNow<retryAfterMillis) return;
        String requestBody=buildHeartbeat(tempNow);
        // Example: the same body 5 s after the last send is skipped, while a changed body (a
        // script started or stopped) is sent on the next tick.
        if(requestBody.equals(lastPayload)&&tempNow-lastRequestTime<12_000L) return;
        // Recorded before the request is made. After a failure, handleTemporaryFailure clears
        // lastPayload so the retry is not deduplicated.
        lastPayload=requestBody; lastRequestTime=tempNow;
        try {
            // Plain http is accepted only for loopback hosts. localOnly also decides in
            // applyProperties whether a response without rightsVersion can grant access.
            URI endpoint = URI.create(configuredUrl); String endpointHost=endpoint.getHost(); boolean localOnly="127.0.0.1".equals(endpointHost)||"localhost".equalsIgnoreCase(endpointHost)||"::1".equals(endpointHost);
            if(!"https".equals(endpoint.getScheme())&&(!"http".equals(endpoint.getScheme())||!localOnly)) throw new IOException("Account service requires HTTPS.");
            // Proxy.NO_PROXY ignores system proxy settings. Redirects are not followed, so a 3xx
            // answer reaches handleHttpError as a temporary failure.
            HttpURLConnection connection = (HttpURLConnection) validationUrl(endpoint).toURL().openConnection(Proxy.NO_PROXY);
            try {
                byte[] payload = requestBody.getBytes(StandardCharsets.UTF_8);
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(2_000);
                connection.setReadTimeout(2_000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + authToken);
                connection.setRequestProperty("X-RSPSMate-Version", "0.187.3");
                connection.setDoOutput(true);
                // The length is the UTF-8 byte count, not the character count, because the exact
                // bytes are streamed.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
                int status = connection.getResponseCode();
                if (status != 200) {
                    // For a 403, only one read of at most 2048 bytes is checked for the
                    // instance-limit text. On a match, that message replaces the one
                    // handleHttpError just set, but fatalMessage keeps the generic text if a start
                    // was pending.
                    handleHttpError(status, connection.getHeaderField("Retry-After"), System.currentTimeMillis());
                    if (status == 403) try (InputStream errors = connection.getErrorStream()) {
                        if (errors != null) { byte[] body = new byte[2048]; int read = errors.read(body); if (read > 0 && new String(body, 0, read, StandardCharsets.UTF_8).contains("Instance limit reached")) statusMessage = "Instance limit reached. Stop another bot or upgrade your membership. AFK and breaks also occupy a bot slot."; }
                    } catch (IOException ignored) { }
                    return;
                }
                // The success body is parsed as Java properties (key=value lines), not as JSON.
                Properties response = new Properties();
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    response.load(reader);
                }
                applyProperties(response, System.currentTimeMillis(), localOnly);
                if (failureCount > 0) ThievingAgent.log("Account validation recovered after " + failureCount + " temporary failure(s).");
                // Counters reset only after the response has been applied. dispatchPending then
                // runs a parked start that the new rights now authorize.
                failureCount = 0; retryAfterMillis = 0L; lastLoggedMessage = ""; dispatchPending();
            } finally {
                connection.disconnect();
            }
        } catch (Exception ex) {
            // Any exception, including a malformed URL or the HTTPS check, counts as temporary.
            // validUntil is left alone, so current access lasts until its lease ends.
            handleTemporaryFailure("connection " + ex.getClass().getSimpleName(), null, System.currentTimeMillis());
        }
        // Checked again because the deadline may have passed during a request that can take up to
        // about 4 s.
        expirePending(System.currentTimeMillis());
    }

    static void handleHttpError(int status, String retryAfter, long tempNow) {
        // 3xx, 408, 429 and 5xx are retried. Any other status, such as 401 or 404, zeroes
        // validUntil and paidUntil and drops a pending start.
        if ((status >= 300 && status <= 399) || status == 408 || status == 429 || (status >= 500 && status <= 599)) { handleTemporaryFailure("HTTP " + status, retryAfter, tempNow); return; }
        // Read before clearPending erases it, so a Play in progress can show the denial as
        // fatalMessage.
        boolean interruptStart = pendingStart != null;
        paidUntil = 0L; validUntil = 0L; clearPending(); failureCount = 0; retryAfterMillis = 0L;
        statusMessage = status == 401 ? "Account session expired or was revoked. Sign in again through the launcher."
                : status == 403 ? "Script access was denied by the account service. Check whether the script is disabled or access was changed."
                : "Account validation was rejected (HTTP " + status + "). Check the service configuration and update RSPSMate.";
        if (interruptStart) fatalMessage = statusMessage;
        logOnce("Account validation denied (HTTP " + status + "). Existing runtime authorization revoked.");
    }

    private static void handleTemporaryFailure(String reason, String retryAfter, long tempNow) {
        // The cap at 10 keeps the count and the shift small.
        failureCount = Math.min(failureCount + 1, 10);
        // Example: failures 1 to 4 wait 1, 2, 4 and 8 s. From the fifth on, 16 s is capped to 12
        // s.
        long delay = Math.min(12_000L, 1_000L << Math.min(failureCount - 1, 4));
        // A numeric Retry-After (in seconds) is clamped to 0–30 and can only lengthen the delay. A
        // missing header or an HTTP-date throws NumberFormatException and is ignored. Example:
        // first failure with "20" waits 20000 ms.
        try { delay = Math.max(delay, Math.min(30L, Math.max(0L, Long.parseLong(retryAfter))) * 1_000L); }
        catch (NumberFormatException ignored) { }
        // Clearing lastPayload makes sure the retry is actually sent and not suppressed as a
        // duplicate.
        retryAfterMillis = tempNow + delay; lastPayload = "";
        statusMessage = "Account service temporarily unavailable (" + reason + "). Retrying; existing authorization expires normally.";
        logOnce("Account validation temporary failure (" + reason + "); retrying within the original lease. Credits and script rights were not changed.");
    }

    /**
     * Only compares with the last logged message, so two alternating messages are both logged each
     * time. It is reset after a successful poll.
     */
    private static void logOnce(String message) { if (!message.equals(lastLoggedMessage)) { lastLoggedMessage = message; ThievingAgent.log(message); } }

    /** Lease end from the response, capped at one minute past now; zero when inactive or malformed. */
    static long leaseEnd(Properties response, long now) {
        // Only the exact string "true" counts as active.
        if (!"true".equals(response.getProperty("active"))) return 0L;
        // Example: a far-future validUntil with now=1000 gives 61000, so access needs a fresh
        // response at least every minute.
        try { return Math.min(Long.parseLong(response.getProperty("validUntil", "0")), now + 60_000L); }
        catch (NumberFormatException ignored) { return 0L; }
    }

    /** Validation endpoint: a ?r=validate query on .php paths, otherwise the relative validate path. */
    static URI validationUrl(URI endpoint) {
        // Examples: /api.php becomes /api.php?r=validate, /api/ becomes /api/validate, and /api
        // becomes /validate, because resolve replaces the last path segment.
        return endpoint.getPath().toLowerCase(Locale.ROOT).endsWith(".php")
                ? URI.create(endpoint.toString() + "?r=validate")
                : endpoint.resolve("validate");
    }

    /**
     * Also used for counts and rates. Missing, malformed or negative values become 0.
     */
    static long readMillis(Properties response,String key){try{return Math.max(0L,Long.parseLong(response.getProperty(key,"0")));}catch(NumberFormatException ignored){return 0L;}}

    static void applyProperties(Properties response, long now, boolean localOnly) {
        // getInstanceSummary shows a limit of at least 1, even when this reads 0.
        planTier=response.getProperty("planTier","free"); instanceLimit=(int)readMillis(response,"instanceLimit"); activeInstances=(int)readMillis(response,"activeInstances"); admin="true".equals(response.getProperty("admin"));
        // roat.viplooter is always VIP-only. Keys with the prefixes vipOnly., owned. and rate.
        // fill their sets by suffix. Rates are in hundredths, as getPriceLabel uses scale 2.
        vipUntil=("true".equals(response.getProperty("vip"))?readMillis(response,"vipUntil"):0L); Set<String> vip=new HashSet<>(),owned=new HashSet<>(); Map<String,Long> rates=new HashMap<>(); vip.add("roat.viplooter"); for(String key:response.stringPropertyNames()){if(key.startsWith("vipOnly.")&&"true".equals(response.getProperty(key)))vip.add(key.substring(8)); if(key.startsWith("owned.")&&"true".equals(response.getProperty(key)))owned.add(key.substring(6)); if(key.startsWith("rate.")) rates.put(key.substring(5),readMillis(response,key));} vipOnlyScripts=Collections.unmodifiableSet(vip); ownedScripts=Collections.unmodifiableSet(owned); rateByScript=Collections.unmodifiableMap(rates);
        long lease = leaseEnd(response, now);
        Set<String> granted = new HashSet<>(); long until = 0L;
        // Version 1 rights come from allScripts/allScriptsUntil and grant.* keys. Without it, a
        // loopback endpoint grants all scripts for the whole lease, and a remote one gets lease 0,
        // which revokes access.
        if ("1".equals(response.getProperty("rightsVersion"))) {
            if ("true".equals(response.getProperty("allScripts"))) until = readMillis(response, "allScriptsUntil");
            for (String key : response.stringPropertyNames()) if (key.startsWith("grant.") && "true".equals(response.getProperty(key))) granted.add(key.substring(6));
        } else if (localOnly) until = lease; else lease = 0L;
        Set<String> disabled = new HashSet<>(), hourly = new HashSet<>();
        // When set, only scripts listed as hourly.* may be paid for with credits.
        availabilityV2="1".equals(response.getProperty("availabilityVersion"));
        for(String key:response.stringPropertyNames()) {
            if("true".equals(response.getProperty(key))) {
                if(key.startsWith("disabled.")) disabled.add(key.substring(9));
                if(key.startsWith("hourly.")) hourly.add(key.substring(7));
            }
        }
        disabledScripts=Collections.unmodifiableSet(disabled); hourlyScripts=Collections.unmodifiableSet(hourly);
        // Credits, trials and paid time work only with meterVersion 2. Otherwise paidUntil and
        // creditUnits stay 0.
        meterEnabled="2".equals(response.getProperty("meterVersion"));
        Map<String,Long> trials=new HashMap<>(); for(String key:response.stringPropertyNames()) if(key.startsWith("trial.")) trials.put(key.substring(6),readMillis(response,key)); trialUntil=Collections.unmodifiableMap(trials);
        paidUntil=meterEnabled?Math.min(lease,readMillis(response,"paidUntil")):0L; creditUnits=meterEnabled?readMillis(response,"creditAvailableUnits"):0L;
        Set<String> metered = new HashSet<>();
        // Each entry must be a known server prefix, a dot and a lowercase name of 1 to 48
        // characters. Example: "spk.agility" is kept, while "SPK.Agility" or " spk.agility" is
        // dropped.
        for (String key : response.getProperty("meteredScripts", "").split(",")) if (key.matches("(?:spk|bs|roat|rxps|impact|lunite|ragnar)\\.[a-z][a-z0-9_-]{0,47}")) metered.add(key);
        meteredScripts = Collections.unmodifiableSet(metered); grantedScripts=Collections.unmodifiableSet(granted); allScriptsUntil=until; validUntil=lease;
        // An empty status means the lease is live. getStatusMessage substitutes the lease-ended
        // text for it.
        statusMessage = lease > now ? "" : "Account access expired or was revoked. Sign in through the launcher.";
        if(Server.current()==Server.SPK)ThievingAgent.requestUiRefresh();
    }

    /**
     * Admin outranks VIP, and VIP outranks the plan tier. Unknown tiers show as Free.
     */
    static String getTierName(){return admin?"Administrator":hasVip()?"VIP":(planTier.equals("premium")?"Premium":(planTier.equals("pro")?"Pro":"Free"));}
    static String getInstanceSummary(){return activeInstances+" / "+(admin?"unlimited":Integer.toString(Math.max(1,instanceLimit))) + " bots";}
    /**
     * Admins count as VIP while their lease is valid.
     */
    static boolean hasVip(){return !started||(validUntil>System.currentTimeMillis()&&(admin||vipUntil>System.currentTimeMillis()));}
    static boolean isVipScript(String qualified){return qualified.equals("roat.viplooter")||qualified.equals("roat.pkassist")||vipOnlyScripts.contains(qualified);}
    static String scriptTag(Server server,String script){return isVipScript(server.key+"."+script)?"VIP":"Free";}
    static boolean isAdminActive(){return admin&&validUntil>System.currentTimeMillis();}
    static boolean isPrivateScript(String qualified){return qualified.equals("ragnar.verzik") || qualified.equals("impact.combat") || qualified.equals("spk.magearena");}
    /**
     * Three separate gates: private scripts need an active admin, disabled scripts need the admin
     * flag, and VIP scripts need hasVip.
     */
    static boolean isScriptAllowed(String qualified){return (!isPrivateScript(qualified)||isAdminActive())&&(!disabledScripts.contains(qualified)||admin)&&(!isVipScript(qualified)||hasVip());}
    /**
     * Rounds up to whole minutes, with at least 1: 60001 gives "2 min", and 0 gives "1 min".
     */
    static String formatTrialRemaining(String qualified){long millis=trialUntil.getOrDefault(qualified,0L);return Math.max(1L,(millis+59_999L)/60_000L)+" min";}
    /** Published price, or the account-specific access state. */
    static String getPriceLabel(Server server,String script){String q=server.key+"."+script;if(ownedScripts.contains(q))return "Permanently owned";Long rate=rateByScript.get(q);if(rate!=null&&rate>0L)return BigDecimal.valueOf(rate,2).stripTrailingZeros().toPlainString()+" credits / hour"+(hasVip()?" \u00b7 VIP rate":(planTier.equals("premium")||planTier.equals("pro")?" \u00b7 "+getTierName()+" rate":""));if(trialUntil.getOrDefault(q,0L)>0L)return "FREE \u00b7 "+formatTrialRemaining(q)+" trial remaining";if(grantedScripts.contains(q))return "Free access";return admin?"Administrator access":"Price not published";}
        /** Authorized by all-scripts rights, a grant, or paid metered time. */
    static boolean isAuthorizedAt(String qualified, long now) {return !started && !isPrivateScript(qualified) || isScriptAllowed(qualified) && validUntil > now && (allScriptsUntil > now || grantedScripts.contains(qualified) || meterEnabled && paidUntil > now && meteredScripts.contains(qualified));}

    /**
     * Checks run in the same order as isScriptAllowed, so the first failing gate is the one
     * explained.
     */
    static String getBlockReason(Server server,String script){String q=server.key+"."+script;if(isPrivateScript(q)&&!isAdminActive())return"Private administrator test.";if(disabledScripts.contains(q)&&!admin)return"Temporarily disabled by the owner. Your purchases remain on your account.";if(isVipScript(q)&&!hasVip())return"\u25c6 VIP membership required. Script credits or permanent ownership are still needed.";if(availabilityV2&&!hourlyScripts.contains(q)&&trialUntil.getOrDefault(q,0L)==0L)return"Permanent script access required; hourly credits are not offered for this script.";return"Requires permanent ownership, credits or an unused free trial.";}
    /**
     * Also true before any rights exist, when a live metered lease offers either credits (for an
     * hourly-allowed script) or an unused trial.
     */
    static boolean isPurchasable(Server server,String script){if(script==null||script.isEmpty())return false;String q=server.key+"."+script;long now=System.currentTimeMillis();return isScriptAllowed(q)&&(isAuthorizedAt(q,now)||(validUntil>now&&meterEnabled&&((!availabilityV2||hourlyScripts.contains(q))&&creditUnits>0L||trialUntil.getOrDefault(q,0L)>0L)));}
    /**
     * useTrial, set by requestStart, picks which metered path counts: trial time, or credits for
     * an hourly-allowed script.
     */
    static boolean isActiveFor(String qualified, long now) {return isScriptAllowed(qualified) && validUntil > now && (isAuthorizedAt(qualified, now) || meterEnabled && (useTrial ? trialUntil.getOrDefault(qualified,0L)>0L : (!availabilityV2||hourlyScripts.contains(qualified))&&creditUnits > 0L));}

    static boolean selectScript(String script) {
        String qualified = Server.current().key + "." + script;
        long now = System.currentTimeMillis();
        if (!isAuthorizedAt(qualified, now)) {
            // The message depends on whether the lease has ended or only this script lacks rights.
            statusMessage = validUntil <= now ? "Sign in through the RSPSMate launcher to use the bot." : "Runtime authorization required for " + qualified + ". Check credits, trial time or permanent access.";
            return false;
        }
        selected = qualified;
        return true;
    }

        /**
         * Clears any scheduled break and expires stale starts; Play on another script drops the
         * old pending one. Existing rights return true at once, and the caller starts the script
         * itself. Otherwise, with a live metered lease, it picks trial or credits and parks the
         * Runnable. The 8 s deadline is set only for a new script, so pressing Play again does not
         * extend it. Clearing lastPayload sends the pending script at once, and false means
         * dispatchPending will run the start.
         */
        static synchronized boolean requestStart(String script, Runnable start) { pendingSince=0L; String qualified=Server.current().key+"."+script; long now=System.currentTimeMillis(); expirePending(now); if(pendingStart!=null&&!qualified.equals(pendingScript))clearPending(); fatalMessage=""; if(selectScript(script)){ if(qualified.equals(pendingScript))clearPending(); return true;} if(!meterEnabled||validUntil<=now)return false; useTrial=trialUntil.getOrDefault(qualified,0L)>0L; selected=qualified; if(!isActiveFor(qualified,now)){statusMessage="Free trial finished or insufficient credits for "+qualified+". Add credits or permanent access from your account.";return false;} if(pendingStart==null||!qualified.equals(pendingScript)){pendingScript=qualified;startDeadline=now+8_000L;} pendingStart=start; startDispatched=false; lastPayload=""; statusMessage=useTrial?"Authorizing your "+formatTrialRemaining(qualified)+" script trial...":"Authorizing hourly credit access..."; return false; }

    private static synchronized void clearPending(){pendingStart=null;pendingScript="";startDeadline=0L;startDispatched=false;}
    /**
     * fatalMessage stays set until requestStart or reset clears it, so getStatusFor keeps showing
     * the timeout.
     */
    private static synchronized void expirePending(long now){if(pendingStart!=null&&now>startDeadline){clearPending();lastPayload="";statusMessage="Could not authorize or start the script in time. Check your account and press Play again.";fatalMessage=statusMessage;}}
    /**
     * startDispatched stops a second queueing on later polls. The Swing task checks again under
     * the lock, because the pending start may have been replaced or expired by then, and it runs
     * start outside the lock.
     */
    private static synchronized void dispatchPending(){final Runnable start=pendingStart; final String script=pendingScript; if(start==null||startDispatched||System.currentTimeMillis()>startDeadline||!isAuthorizedAt(script,System.currentTimeMillis()))return; startDispatched=true; SwingUtilities.invokeLater(()->{synchronized(MembershipGate.class){if(pendingStart!=start||!startDispatched||System.currentTimeMillis()>startDeadline||!isAuthorizedAt(script,System.currentTimeMillis()))return;}start.run();});}
    static boolean isPendingFor(String script){return pendingStart!=null&&pendingScript.equals(Server.current().key+"."+script)&&System.currentTimeMillis()<=startDeadline;}
    /**
     * Priority: fatal message, then the pending-start status (a temporary outage wins), then the
     * timeout text, then the general status.
     */
    static String getStatusFor(String script){if(!fatalMessage.isEmpty())return fatalMessage; if(isPendingFor(script))return statusMessage.contains("temporarily unavailable")?statusMessage:startDispatched?"Script authorized. Waiting for the game to process Play...":(useTrial?"Authorizing your "+formatTrialRemaining(pendingScript)+" script trial...":"Authorizing hourly credit access..."); if(pendingStart!=null&&System.currentTimeMillis()>startDeadline)return"Could not authorize or start the script in time. Press Play again."; return getStatusMessage();}
    static void requireScript(String script) { if (!selectScript(script)) throw new IllegalStateException(getStatusMessage()); }
    /**
     * Drops any pending start and fatal message, and forces the next heartbeat to be sent.
     */
    static synchronized void reset(){clearPending();fatalMessage="";lastPayload="";}
    static boolean active() {
        if (!started) return true; // Polling was never started, so access is not restricted.
        long now = System.currentTimeMillis();
        if (validUntil <= now) return false;
        // With no script selected, any form of access counts: all-scripts, a grant, credits or an
        // unused trial.
        if (selected.isEmpty()) return allScriptsUntil > now || !grantedScripts.isEmpty() || meterEnabled && (creditUnits>0L || trialUntil.values().stream().anyMatch(v->v>0L));
        return isActiveFor(selected, now);
    }

    static boolean isAuthorizedForSelected() { return !started || isAuthorizedAt(selected, System.currentTimeMillis()); }

    /**
     * A time in the future marks a scheduled break. buildHeartbeat then reports scheduledBreak in
     * place of running.
     */
    static void setPendingSince(long millis) { pendingSince = millis; }

    /** JSON heartbeat body listing the scripts that are running or pending start. */
    static String buildHeartbeat(long now) {
        // A sorted set gives the same key order each time, so an unchanged set produces an
        // identical body for the 12 s deduplication.
        Set<String> running = new TreeSet<>();
        Server server = Server.current();
        boolean scheduledBreak = now < pendingSince;
        if (server == Server.SPK) {
            // Paused scripts are left out. Keys follow the same server.script form used everywhere
            // else in this class.
            if (ThievingAgent.running && !ScriptControl.paused) running.add("spk." + (DailyActivities.isActive() ? "daily" : ThievingAgent.mode));
            if (PkAssist.enabled) running.add("spk.pkassist");
        } else if (server == Server.RAGNAR) {
            VerzikRaidScript verzik = RagnarBootstrap.run;
            if (verzik != null && verzik.active && !verzik.paused) running.add("ragnar.verzik");
        } else if (server == Server.LUNITE) {
            LuniteTrainer trainer = LuniteBridge.session;
            if (trainer != null && trainer.active && !trainer.paused) running.add("lunite.training");
        } else if (server == Server.IMPACT) {
            RockCrabTask task = ImpactAgent.engine;
            if (task != null && task.active && !task.paused) running.add("impact." + ImpactAgent.scriptId());
        } else if (server == Server.RXPS) {
            BarrowsAgent barrowsTask = RxpsBootstrap.controller;
            if (barrowsTask != null && barrowsTask.active && !barrowsTask.paused) running.add("rxps.barrows");
        } else if (server == Server.ROAT) {
            if (RoatIntegration.pkAssistant != null && RoatIntegration.pkAssistant.active && !RoatIntegration.pkAssistant.paused) running.add("roat.pkassist");
            RaidBot cox = RoatIntegration.coxScript;
            if (cox != null && cox.active && !cox.paused) running.add("roat.cox");
            BarrowsConfig looter = RoatIntegration.looter;
            if (looter != null && looter.active && !looter.paused) running.add("roat." + looter.scriptId());
        } else if (server == Server.BS) {
            BattleScapeMining bsMining = BattleScapeAgent.mining;
            BattleScapeActivities bsActivities = BattleScapeAgent.activities;
            if (bsMining != null && bsMining.running() && !bsMining.paused()) running.add("bs." + (bsMining.resource().woodcutting() ? "woodcutting" : "mining"));
            if (bsActivities != null && bsActivities.running() && !bsActivities.paused()) running.add("bs." + bsActivities.settings().task.name().toLowerCase(Locale.ROOT));
        }
        // Include the pending script until its start deadline passes.
        if (pendingStart != null && now < startDeadline) running.add(pendingScript);
        // running and scheduledBreak are both false when no script is listed, so an idle bot
        // reports neither.
        return "{\"instanceId\":\"" + instanceId + "\",\"scriptKeys\":[" + String.join(",", running.stream().map(key -> "\"" + key + "\"").toArray(String[]::new)) + "],\"running\":" + (!scheduledBreak && !running.isEmpty()) + ",\"scheduledBreak\":" + (scheduledBreak && !running.isEmpty()) + ",\"useTrial\":" + useTrial + "}";
    }

    static String getStatusMessage() {
        // Gives the generic lease-ended text when applyProperties left the status empty.
        return statusMessage.isEmpty() ? "Runtime lease ended. Trial time may be exhausted; check your script access." : statusMessage;
    }
}
