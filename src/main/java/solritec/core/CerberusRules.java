/*
 * Tracks the Tamed Cerberus daily kill cap and recognises the server lines about it. DailyProgress
 * keeps a per-zone count capped at DAILY_LIMIT together with one shared reset time. Every read or
 * write first rolls the counts over if that reset has passed, so callers never see counts from
 * before the reset. recordServerCap fills a zone and can move the reset from a countdown in the
 * reply. Progress round-trips through a properties file via load and save.
 */
package solritec.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Tamed Cerberus dailies: the three zones, the per-account progress (10 kills per zone a day,
 * reset by the server countdown, otherwise at 16:00 Europe/Brussels) and the chat lines that end
 * a zone.
 */
final class CerberusRules {
    static final int DAILY_LIMIT = 10;
    static final ZoneId RESET_ZONE = ZoneId.of("Europe/Brussels");
    static final int RESET_HOUR = 16;

    /**
     * dirX/dirY give the direction searchForBoss walks in 10-tile steps when no boss is in view.
     * The zone commands and directions are not confirmed against the server.
     */
    enum CerberusZone {
        DONATOR("Donator", "::dzone", 0, 1),
        EXTREME("Extreme/Elite", "::ezone", 1, 0),
        VIP("VIP", "::vipzone", 0, -1);

        final String displayName;
        final String command;
        final int dirX;
        final int dirY;

        CerberusZone(String displayName, String command, int dirX, int dirY) {
            this.displayName = displayName;
            this.command = command;
            this.dirX = dirX;
            this.dirY = dirY;
        }

        /** Every zone's boss is a Tamed Cerberus; "Tamed Cerberus (level-318)" matches. */
        boolean matchesName(String name) {
            return name != null && SlayerTasks.normalize(name).contains("cerberus");
        }
    }

    /**
     * Hours, minutes and seconds are each optional and captured separately, so "3 hours 20
     * minutes" gives groups 3, 20 and null; the whole pattern can also match empty text.
     */
    private static final Pattern COUNTDOWN = Pattern.compile(
            "(?:(\\d+)\\s*h(?:ours?|rs?)?)?\\s*,?\\s*(?:(\\d+)\\s*m(?:in(?:ute)?s?)?)?\\s*,?\\s*(?:(\\d+)\\s*s(?:ec(?:ond)?s?)?)?");

    /**
     * The server's own "daily limit reached" reply, read while a zone is current (chat or an open
     * interface), for example "You have reached your daily Cerberus limit. Try again in 3 hours."
     */
    static boolean isServerCapMessage(String message) {
        String text = SlayerTasks.normalize(message);
        // Each check needs a whole word from its set; the example matches "limit" and "reached".
        return text.matches(".*\\b(?:limit|cap|maximum)\\b.*") && text.matches(".*\\b(?:daily|reached|hit)\\b.*");
    }

    /** A line saying this zone's Cerberus is finished or unavailable for today. */
    static boolean isZoneDoneMessage(String message) {
        String text = SlayerTasks.normalize(message);
        // Needs a finishing phrase, which need not be a whole word, plus one of cerberus, zone or
        // daily anywhere in the text.
        return text.matches(".*(?:you have completed|no more|finished|unavailable|not available).*")
                && (text.contains("cerberus") || text.contains("zone") || text.contains("daily"));
    }

    /** The next 16:00 Europe/Brussels strictly after now. */
    static long defaultReset(long now) {
        ZonedDateTime time = Instant.ofEpochMilli(now).atZone(RESET_ZONE);
        ZonedDateTime reset = time.toLocalDate().atTime(RESET_HOUR, 0).atZone(RESET_ZONE);
        // Exactly 16:00 counts as passed, so the result is always later than now.
        if (!reset.isAfter(time)) reset = reset.plusDays(1);
        return reset.toInstant().toEpochMilli();
    }

    /**
     * Kills per zone since the last reset. Once now passes nextReset every count drops to 0 and
     * the next reset is taken from the clock again.
     */
    static final class DailyProgress {
        private final Map<CerberusZone, Integer> counts = new EnumMap<>(CerberusZone.class);
        long nextReset;

        private void roll(long now) {
            // A nextReset of 0 marks a tracker that has not started, so the first call takes the
            // reset from the clock.
            if (nextReset == 0L || now >= nextReset) {
                counts.clear();
                nextReset = defaultReset(now);
            }
        }

        synchronized int countToday(CerberusZone zone, long now) {
            roll(now);
            return counts.getOrDefault(zone, 0);
        }

        synchronized boolean isDone(CerberusZone zone, long now) {
            return countToday(zone, now) >= DAILY_LIMIT;
        }

        synchronized void markDone(CerberusZone zone, long now) {
            roll(now);
            // Adds one kill but never exceeds DAILY_LIMIT; 9 becomes 10 and 10 stays 10.
            counts.merge(zone, 1, (a, b) -> Math.min(DAILY_LIMIT, a + b));
        }

        /**
         * The server's cap reply fills the zone for today. A countdown in it ("try again in 3
         * hours 20 minutes") sets the reset; without one the 16:00 reset stays.
         */
        synchronized void recordServerCap(CerberusZone zone, String message, long now) {
            roll(now);
            counts.put(zone, DAILY_LIMIT);
            String text = SlayerTasks.normalize(message);
            // Only the text after the last " in " is read; "try again in 3 hours 20 minutes" gives
            // 3 × 3600 + 20 × 60 = 12000 seconds, so the reset becomes now + 12,000,000 ms.
            int in = text.lastIndexOf(" in ");
            if (in < 0) return;
            Matcher matcher = COUNTDOWN.matcher(text.substring(in + 4).trim());
            // lookingAt anchors only at the start, so trailing text is allowed; because the
            // pattern can match empty text, a non-numeric tail leaves seconds at 0.
            if (!matcher.lookingAt()) return;
            long seconds = 0L;
            if (matcher.group(1) != null) seconds += Long.parseLong(matcher.group(1)) * 3600L;
            if (matcher.group(2) != null) seconds += Long.parseLong(matcher.group(2)) * 60L;
            if (matcher.group(3) != null) seconds += Long.parseLong(matcher.group(3));
            // A zero countdown keeps the reset that roll set.
            if (seconds > 0L) nextReset = now + seconds * 1000L;
        }

        /** A missing or unreadable file starts empty; an expired reset drops its counts. */
        synchronized void load(Path file, long now) throws IOException {
            counts.clear();
            // Clearing first means a missing file leaves no counts, and roll below then takes a
            // fresh reset from the clock.
            nextReset = 0L;
            if (file != null && Files.isRegularFile(file)) {
                Properties properties = new Properties();
                try (InputStream in = Files.newInputStream(file)) {
                    properties.load(in);
                }
                try {
                    nextReset = Long.parseLong(properties.getProperty("nextReset", "0").trim());
                } catch (NumberFormatException e) {
                    nextReset = 0L;
                }
                for (CerberusZone zone : CerberusZone.values()) {
                    try {
                        int count = Integer.parseInt(properties.getProperty(zone.name().toLowerCase(Locale.ROOT), "0").trim());
                        // Zero, negative and unparsable counts are skipped, and larger ones are
                        // capped at DAILY_LIMIT.
                        if (count > 0) counts.put(zone, Math.min(DAILY_LIMIT, count));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // A stored reset that is already past discards the counts just loaded.
            roll(now);
        }

        synchronized void save(Path file) throws IOException {
            Properties properties = new Properties();
            properties.setProperty("nextReset", Long.toString(nextReset));
            for (CerberusZone zone : CerberusZone.values()) {
                // Every zone is written, with 0 for zones that have no kills, under the lowercase
                // enum name that load reads back.
                properties.setProperty(zone.name().toLowerCase(Locale.ROOT), Integer.toString(counts.getOrDefault(zone, 0)));
            }
            // The file needs a parent path; createDirectories makes the directory if it is absent.
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                properties.store(out, "Cerberus daily progress");
            }
        }
    }

    private CerberusRules() {
    }
}
