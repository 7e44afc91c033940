/*
 * Polls the game client through reflection, while the mode is "barrows", to keep BarrowsAgent's
 * kill tracker and kill count current. update clears all progress on state 10 or when the
 * lowercased aZ account value changes, then feeds new game chat through the shared ChatParser to
 * BarrowsAgent. Only inside the mound area or the crypt tunnels does it go on to refresh brother
 * targets and hitpoints from the aK NPC array through populateRoster. At most every 200 ms it also
 * scans the static H array of rs.n.e with findCompleteSet and passes the one complete six-brother
 * report set to the tracker. Errors are logged only when their description differs from the last
 * one logged.
 */
package solritec.core;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BarrowsProgress {
        /**
         * Keeps its state between updates, and is reset together with the kill tracker whenever
         * the account changes or state 10 is seen.
         */
        private static final ChatParser tracker = new ChatParser();
        /**
         * An empty value means no account has been seen, so the state-10 reset runs once and later
         * state-10 passes skip it.
         */
        private static String lastAccount = "";
        /**
         * Starts at 0, so the first panel scan inside the area runs at once.
         */
        private static long lastSampleTime;
        /**
         * Last logged error description; cleared after each successful pass so that an error which
         * comes back after a recovery is logged again.
         */
        private static String error = "";

        static void update() {
            if (ThievingAgent.client == null || !ThievingAgent.mode.equals("barrows")) return;
            try {
                final LocalPlayer.Entity location = LocalPlayer.snapshot();
                if (location.state == 10 && !lastAccount.isEmpty()) {
                    BarrowsAgent.killTracker.clear();
                    tracker.reset();
                    lastAccount = "";
                    BarrowsAgent.kills = 0;
                    return;
                }
                // Nothing is read until the location is loaded and the client's fc field is
                // exactly Boolean.TRUE; a null or non-Boolean value also returns.
                if (!location.isLoaded() || !Boolean.TRUE.equals(ThievingAgent.getField2(ThievingAgent.client, "fc"))) return;
                final Object profile = ThievingAgent.invokeGetter(ThievingAgent.client, "aJ");
                if (profile == null) {
                    return;
                }
                final String account = String.valueOf(ThievingAgent.getField2(profile, "aZ")).toLowerCase(Locale.ROOT);
                if (!account.equals(lastAccount)) {
                    BarrowsAgent.killTracker.clear();
                    tracker.reset();
                    lastAccount = account;
                }
                // Only game messages reach BarrowsAgent; other chat types are parsed but dropped.
                for (ChatParser.ChatMessage message : collectItems(ThievingAgent.client, tracker)) {
                    if (message.isGameMessage()) BarrowsAgent.onChatMessage(message.text);
                }
                BarrowsAgent.checkTunnelDialogue();
                // Kills are refreshed before the area check, so changes driven by chat still count
                // when the player is outside the mounds and tunnels.
                BarrowsAgent.kills = BarrowsAgent.killTracker.killedCount();
                if (!BarrowsHelper.inMoundArea(location.tile, location.plane)
                        && !BarrowsHelper.inCryptTunnels(location.tile)) return;
                populateRoster(BarrowsAgent.killTracker,
                        ThievingAgent.invokeGetter(ThievingAgent.client, "aK"), location);
                // Throttles the panel scan: with the last sample at 1000 ms, a call at 1150 ms
                // skips it and a call at 1200 ms runs it.
                if (ThievingAgent.nowMillis() - lastSampleTime >= 200L) {
                    lastSampleTime = ThievingAgent.nowMillis();
                    final Object[] entries = (Object[]) Class.forName("rs.n.e", false, ThievingAgent.clientLoader)
                            .getField("H").get(null);
                    BarrowsAgent.killTracker.updateFromPanels(findCompleteSet(ThievingAgent.client, entries), lastSampleTime);
                }
                // Recomputed because updateFromPanels may have changed the tracker after the count
                // taken above.
                BarrowsAgent.kills = BarrowsAgent.killTracker.killedCount();
                error = "";
            } catch (Exception e) {
                final String description = ThievingAgent.describeError(e);
                if (!description.equals(error)) {
                    error = description;
                    ThievingAgent.log("Barrows progress observation: " + description);
                }
            }
        }

        /**
         * With no location, every non-null NPC whose name matches a brother is taken, with no
         * visibility, coordinate or plane checks.
         */
        static void populate(BrotherTracker sampled, Object npcs) throws Exception {
            populateRoster(sampled, npcs, null);
        }

        /**
         * First refreshes hitpoints of every target the tracker already holds, reading from a
         * snapshot so the tracker can change during the loop; a null npcs array stops after that
         * refresh.
         */
        static void populateRoster(BrotherTracker sampled,
                Object npcs, LocalPlayer.Entity location) throws Exception {
            sampled.clearReported();
            final Map<Object, BarrowsHelper.Brother> liveTargets = sampled.snapshotTargets();
            for (Map.Entry<Object, BarrowsHelper.Brother> target : liveTargets.entrySet()) {
                final int currentHp = ThievingAgent.toInt(ThievingAgent.getField2(target.getKey(), "M"));
                final int maximumHp = ThievingAgent.toInt(ThievingAgent.getField2(target.getKey(), "N"));
                sampled.updateHp(target.getKey(), target.getValue(), currentHp, maximumHp);
            }
            if (npcs == null) return;
            for (int index = 0; index < Array.getLength(npcs); index++) {
                final Object npc = Array.get(npcs, index);
                if (npc == null) continue;
                if (location != null) {
                    if (!Boolean.TRUE.equals(ThievingAgent.invokeGetter(npc, "l"))) continue;
                    final int worldX = ThievingAgent.toInt(ThievingAgent.getField2(npc, "ac"));
                    final int worldY = ThievingAgent.toInt(ThievingAgent.getField2(npc, "ad"));
                    final Object definition = ThievingAgent.invokeGetter(npc, "g");
                    // Both coordinates must lie in the range 128 to 13311, and the definition's g
                    // value must equal the player's plane; for example, an NPC with worldX 100 is
                    // skipped.
                    if (worldX < 128 || worldY < 128 || worldX >= 13312 || worldY >= 13312
                            || definition == null
                            || ThievingAgent.toInt(ThievingAgent.invokeGetter(definition, "g"))
                            != location.plane) continue;
                }
                final String name = String.valueOf(ThievingAgent.invokeGetter(npc, "o"));
                // The first brother whose name matches wins, and the break stops the search, so
                // one NPC is never counted for two brothers.
                for (final BarrowsHelper.Brother brother : BarrowsHelper.Brother.values()) {
                    if (brother.matchesName(name)) {
                        final int currentHp = ThievingAgent.toInt(ThievingAgent.getField2(npc, "M"));
                        final int maximumHp = ThievingAgent.toInt(ThievingAgent.getField2(npc, "N"));
                        // The NPC is recorded again only when the tracker does not already match
                        // it with these values, and its hitpoints are updated in either case.
                        if (!sampled.matchesTarget(
                                npc, brother, currentHp, maximumHp)) {
                            sampled.recordTarget(npc, brother, currentHp, maximumHp);
                        }
                        sampled.updateHp(npc, brother, currentHp, maximumHp);
                        break;
                    }
                }
            }
        }

        /**
         * Hands the client's three parallel arrays dz, dB and dC to the parser, which decides
         * which of their entries are returned as messages.
         */
        static List<ChatParser.ChatMessage> collectItems(Object client, ChatParser parser) throws Exception {
            return parser.parse((int[]) ThievingAgent.getField2(client, "dz"),
                    (String[]) ThievingAgent.getField2(client, "dB"),
                    (String[]) ThievingAgent.getField2(client, "dC"));
        }

        /**
         * Keeps entries whose aI is 4 and whose at text names a brother, fills placeholders %1 to
         * %5 from the client's a method, parses each entry into a report and groups the reports by
         * ah. A group is accepted only when it holds six reports naming six distinct brothers. No
         * such group, or more than one, gives an empty list.
         */
        static List<BrotherTracker.BrotherReport> findCompleteSet(Object client, Object[] entries) throws Exception {
            if (entries == null) return Collections.emptyList();
            final Map<Integer, List<BrotherTracker.BrotherReport>> groups = new HashMap<>();
            for (Object entity : entries) {
                if (entity == null
                        || ThievingAgent.toInt(ThievingAgent.getField2(entity, "aI")) != 4) continue;
                String template = String.valueOf(ThievingAgent.getField2(entity, "at"));
                if (!mentionsBrother(template)) continue;
                BrotherTracker.BrotherReport parsed = BrotherTracker.parseReport(template, 0);
                // A template that does not parse and has no % placeholder cannot change through
                // substitution, so it is skipped.
                if (parsed == null && !template.contains("%")) continue;
                if (!mentionsBrother(template)) continue;
                // The client's b method decides both whether the Z text replaces the template and
                // whether lifeX comes from O instead of ad.
                final boolean formatted = Boolean.TRUE.equals(
                        client.getClass().getMethod("b", entity.getClass()).invoke(client, entity));
                final String formattedTemplate =
                        String.valueOf(ThievingAgent.getField2(entity, "Z"));
                // String.valueOf turns a null field into "null", so that text is treated like an
                // empty one.
                if (formatted && !formattedTemplate.isEmpty()
                        && !formattedTemplate.equals("null")) {
                    template = formattedTemplate;
                }
                final int[][] replacements =
                        (int[][]) ThievingAgent.getField2(entity, "X");
                if (replacements != null) {
                    // At most five placeholders are filled; for example, "%1 of %2" with values 3
                    // and 6 becomes "3 of 6".
                    for (int index = 0; index < Math.min(5, replacements.length); index++) {
                        final String token = "%" + (index + 1);
                        if (!template.contains(token)) continue;
                        final int value = ThievingAgent.toInt(client.getClass()
                                .getMethod("a", entity.getClass(), int.class)
                                .invoke(client, entity, index));
                        // A negative value blanks the whole template, so parseReport receives an
                        // empty string for this entry.
                        if (value < 0) {
                            template = "";
                            break;
                        }
                        template = template.replace(
                                token, Integer.toString(value));
                    }
                }
                final int lifeX = ThievingAgent.toInt(ThievingAgent.getField2(
                        entity, formatted ? "O" : "ad"));
                final BrotherTracker.BrotherReport report = BrotherTracker.parseReport(template, lifeX);
                if (report != null) {
                    groups.computeIfAbsent(ThievingAgent.toInt(ThievingAgent.getField2(entity, "ah")),
                            ignored -> new ArrayList<>()).add(report);
                }
            }
            List<BrotherTracker.BrotherReport> result = Collections.emptyList();
            for (List<BrotherTracker.BrotherReport> candidate : groups.values()) {
                // A group of six with two reports for the same brother gives an EnumSet of five
                // and is skipped.
                if (candidate.size() != 6) continue;
                final EnumSet<BarrowsHelper.Brother> brothers = EnumSet.noneOf(BarrowsHelper.Brother.class);
                for (BrotherTracker.BrotherReport report : candidate) brothers.add(report.brother);
                if (brothers.size() != 6) continue;
                // A second complete group makes the choice ambiguous, so neither group is used.
                if (!result.isEmpty()) return Collections.emptyList();
                result = candidate;
            }
            return result;
        }

        /**
         * Case-insensitive substring search of the template against each brother's brotherName.
         */
        private static boolean mentionsBrother(String template) {
            final String normalized = template.toLowerCase(Locale.ROOT);
            for (BarrowsHelper.Brother brother : BarrowsHelper.Brother.values()) {
                if (normalized.contains(brother.brotherName.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        }

    private BarrowsProgress() {}
}
