/*
 * Collects impling observations from nearby NPC scans, own catches and game-chat catch reports
 * into one shared SightingStore. Each event is also mirrored as a CSV row, which a single
 * background writer thread appends to a journal file. startJournal must run first: every recording
 * path returns early while journalEnabled is false, and the writer replays the existing journal
 * into the store before it takes any queued rows. Callers read the store back through
 * findSighting, bestRankAt and wildernessLevel, while createPanel and refresh show its describe()
 * summary. Store methods lock the store itself, and outside code that walks or edits its maps
 * locks the same object.
 */
package solritec.core;

import java.util.Comparator;

/** Records impling sightings and server catch reports, keeps them in a CSV journal and renders a summary. */
final class ImplingSightings {
    /**
     * Fifteen minutes in milliseconds (15 * 60000 = 900000). Older sightings are expired by the
     * store, and on replay they only add to the sample counts.
     */
    static final long SIGHTING_WINDOW_MS = 15 * 60_000L;
    /**
     * Needs a whole-word "lucky impling" or "elderblood impling", optionally followed by "jar", in
     * any case; group 1 holds the tier word.
     */
    private static final java.util.regex.Pattern SERVER_CATCH_PATTERN =
            java.util.regex.Pattern.compile("\\b(lucky|elderblood) impling(?: jar)?\\b",
                    java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Takes a label (tile, coord(s), coordinate(s) or location), an optional ':', '=' or '(', then
     * two four-digit numbers split by ',' or '/', and an optional plane 0–3. For "tile: 3100,
     * 3900, 0" the groups are 3100, 3900 and 0.
     */
    private static final java.util.regex.Pattern LOCATION_PATTERN =
            java.util.regex.Pattern.compile(
                    "(?i)(?:tile|coords?|coordinates?|location)\\s*[:=(]?\\s*([0-9]{4})\\s*[,/]"
                            + "\\s*([0-9]{4})(?:\\s*[,/]\\s*([0-3]))?\\)?");
    /**
     * One store shared by the recording paths, the GUI summary and the journal replay on the
     * writer thread.
     */
    private static final SightingStore sightings = new SightingStore();
    /** Filter passed when collecting recent chat messages. */
    private static final ChatParser serverFilter = new ChatParser();
    /**
     * Bounded at 256 rows so a stalled disk never blocks callers; appendJournal counts rows that
     * don't fit instead of waiting for space.
     */
    private static final java.util.concurrent.BlockingQueue<String> journalQueue =
            new java.util.concurrent.ArrayBlockingQueue<>(256);
    /**
     * Counts rows turned away by a full queue; the writer reads and resets it before each write.
     */
    private static final java.util.concurrent.atomic.AtomicLong droppedSamples =
            new java.util.concurrent.atomic.AtomicLong();
    /** Text areas registered by createPanel and updated by refresh. */
    private static final java.util.List<javax.swing.JTextArea> openAreas =
            new java.util.ArrayList<>();
    /**
     * Volatile because it is set by startJournal and read on other threads; nothing ever sets it
     * back to false.
     */
    private static volatile boolean journalEnabled;
    /**
     * Time of the last chat scan in ThievingAgent.nowMillis units; pollServerCatches compares
     * against it to scan at most once per 500 ms.
     */
    private static long lastServerScan;
    /** Rate-limits repeated native observations of the same remembered actor. */
    private static final java.util.Map<String, Long> lastNativeSighting = new java.util.HashMap<>();

    /**
     * The key joins the normalized destination, the id held in tier and the actor index. A new
     * sighting of the same actor at the same destination therefore replaces the old one in the
     * store.
     */
    static final class Sighting {
        final String npcName;
        final String destination;
        final String key;
        /**
         * Holds an NPC id (npc.id live, worldPort(name) on replay), which implingRank scores and
         * takeStale compares against nearby NPC ids.
         */
        final int tier;
        final int actorIndex;
        final int plane;
        final java.awt.Point position;
        final long seenAt;
        /**
         * Set by takeStale when the actor is first found absent; 0 means it is present or has not
         * been checked yet.
         */
        long missingSince;
        /**
         * Start of the current 30-second sampling run, maintained by addSighting.
         */
        long firstSeenAt;
        /**
         * bestSighting skips this sighting until now reaches this time. renewSightings pushes it
         * 120 s ahead, and addSighting carries it over to a replacing sighting.
         */
        long expiresAt;

        Sighting(String npcName, String destination, int tier, int actorIndex,
                 java.awt.Point position, int plane, long seenAt) {
            this.npcName = npcName;
            this.destination = destination;
            this.tier = tier;
            this.actorIndex = actorIndex;
            // Copied, so later changes to the caller's Point don't move the stored position.
            this.position = new java.awt.Point(position);
            this.plane = plane;
            this.seenAt = seenAt;
            // Uses the normalized destination, so destination strings that normalize alike share
            // one key.
            this.key = ImplingTeleports.normalize(destination) + ":" + tier + ":" + actorIndex;
        }
    }

    /** One parsed server report of a lucky or elderblood impling catch. */
    static final class ServerCatch {
        final String implingName;
        final String destination;
        final String detail;
        /**
         * Null when the report had no tile inside the wilderness; destination is empty when no
         * known name matched.
         */
        final java.awt.Point position;
        final int plane;

        ServerCatch(String implingName, String destination, java.awt.Point position, int plane,
                    String detail) {
            this.implingName = implingName;
            this.destination = destination;
            this.position = position;
            this.plane = plane;
            this.detail = detail;
        }
    }

    /** Parses one game-chat server catch report and matches it against the known destination names. */
    static ServerCatch parseServerCatch(ChatParser.ChatMessage message, java.util.Collection<String> knownNames) {
        // Accepts game messages, or type-15 messages whose sender is null or blank; any other chat
        // yields null.
        if (!message.isGameMessage() && !(message.type == 15
                && (message.sender == null || message.sender.trim().isEmpty()))) return null;
        // The patterns and the name search all run on this normalized text.
        String text = SlayerTasks.normalize(message.text);
        java.util.regex.Matcher name = SERVER_CATCH_PATTERN.matcher(text);
        // Both a tier word and the whole word "caught" or "captured" must appear; a message that
        // only mentions the impling yields null.
        if (!name.find() || !text.matches(".*\\b(?:caught|captured)\\b.*")) return null;
        java.util.regex.Matcher coords = LOCATION_PATTERN.matcher(text);
        java.awt.Point position = null;
        int plane = 0;
        // Only the first location match is used.
        if (coords.find()) {
            int parsedX = Integer.parseInt(coords.group(1));
            int parsedY = Integer.parseInt(coords.group(2));
            plane = coords.group(3) == null ? 0 : Integer.parseInt(coords.group(3));
            // A tile outside the wilderness is dropped, leaving position null while plane keeps
            // its parsed value.
            if (ZoneCheck.isWildernessTile(parsedX, parsedY, plane)) {
                position = new java.awt.Point(parsedX, parsedY);
            }
        }
        // Stays empty when no known name matches; recordServerCatch then files the report by tile,
        // or counts it as unknown when there is no tile either.
        String match = "";
        // The first matching name in the collection's iteration order wins when several names
        // appear.
        for (String known : knownNames) {
            String needle = SlayerTasks.normalize(known);
            // Empty needles are skipped because they would match anywhere. quote makes regex
            // characters in the name literal, and word boundaries stop a name matching inside a
            // longer word.
            if (!needle.isEmpty() && java.util.regex.Pattern.compile(
                    "\\b" + java.util.regex.Pattern.quote(needle) + "\\b").matcher(text).find()) {
                match = known;
                break;
            }
        }
        // The detail keeps the raw message text, not the normalized form.
        return new ServerCatch(name.group(1), match, position, plane, message.text);
    }

    /** Starts the append-only observation journal once for this client process. */
    static void startJournal() {
        // Later calls return here, so the replay and the writer thread start once.
        if (journalEnabled) return;
        journalEnabled = true;
        java.nio.file.Path journalPath = ThievingAgent.scriptDirectory()
                .resolve("impling-observations.csv");
        Thread writer = new Thread(() -> {
            try {
                // Replay runs on the writer thread before the first take. Rows queued during
                // replay are only written out afterwards and are never read back into the store.
                replayJournal(sightings, journalPath, System.currentTimeMillis());
                while (true) {
                    String row = journalQueue.take();
                    // getAndSet reports the drops once and resets the count, so each lost batch is
                    // logged a single time.
                    long dropped = droppedSamples.getAndSet(0L);
                    if (dropped > 0L) {
                        ThievingAgent.log("Impling observation queue: " + dropped + " journal samples skipped.");
                    }
                    // The header goes in only when the file is missing or empty, checked again
                    // before every row.
                    boolean header = !java.nio.file.Files.exists(journalPath)
                            || java.nio.file.Files.size(journalPath) == 0L;
                    // Each row opens, appends to and closes the file. The header's nine columns
                    // must stay in step with appendJournal's row layout and replayJournal's column
                    // checks.
                    java.nio.file.Files.writeString(journalPath,
                            (header ? "event,epoch_ms,impling,destination_b64,x,y,plane,actor_index,detail_b64\n" : "")
                                    + row + '\n',
                            java.nio.charset.StandardCharsets.UTF_8,
                            java.nio.file.StandardOpenOption.CREATE,
                            java.nio.file.StandardOpenOption.APPEND);
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag so the thread ends with its interrupted status
                // intact.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other failure, such as an IOException from replay or a write, ends the
                // writer after logging. New rows then fill the queue, and past 256 rows
                // appendJournal counts them as dropped.
                ThievingAgent.log("Impling observation journal: " + ThievingAgent.describeError(e));
            }
        }, "RSPSMate-Impling-Journal");
        // Daemon, so this thread never keeps the process alive at exit.
        writer.setDaemon(true);
        writer.start();
    }

    /** Encodes a free-text journal field as UTF-8 Base64. */
    private static String encodeBase64(String value) {
        // Base64 keeps commas and newlines in free text from splitting a CSV row.
        return java.util.Base64.getEncoder().encodeToString(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Decodes a Base64 journal field. */
    private static String decodeBase64(String value) {
        // Bad Base64 throws IllegalArgumentException, which replayJournal catches to skip just
        // that row.
        return new String(java.util.Base64.getDecoder().decode(value), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Queues one small event record for the dedicated writer thread. */
    private static void appendJournal(String event, long epochMs, String npcName, String destination,
                                      java.awt.Point position, int plane, int actorIndex, String detail) {
        if (!journalEnabled) return;
        // The position columns are empty when position is null. npcName is written unencoded, and
        // replay only keeps names that worldPort knows.
        String row = event + ',' + epochMs + ',' + npcName + ',' + encodeBase64(destination) + ','
                + (position == null ? "" : position.x) + ',' + (position == null ? "" : position.y)
                + ',' + plane + ',' + actorIndex + ',' + encodeBase64(detail);
        // offer never blocks; when the queue is full the row is dropped and counted.
        if (!journalQueue.offer(row)) droppedSamples.incrementAndGet();
    }

    /** Maps a persisted impling name to its id, or -1 when the name is unknown. */
    private static int worldPort(String implingName) {
        // Only these five names map to an id; replayJournal uses the -1 result to reject a row.
        switch (implingName) {
            case "blood": return 8085;
            case "cursed": return 8086;
            case "infernal": return 8087;
            case "lucky": return 8150;
            case "elderblood": return 8151;
            default: return -1;
        }
    }

    /** Restores valid journal rows while revalidating each stored field. */
    static void replayJournal(SightingStore store, java.nio.file.Path path, long now)
            throws java.io.IOException {
        // A missing journal file is simply nothing to replay.
        if (!java.nio.file.Files.isRegularFile(path)) return;
        try (java.io.BufferedReader reader = java.nio.file.Files.newBufferedReader(
                path, java.nio.charset.StandardCharsets.UTF_8)) {
            String row;
            int read = 0;
            // At most 100000 rows are processed. The header row has nine columns but fails
            // Long.parseLong on "epoch_ms", so it is skipped like any other invalid row.
            while ((row = reader.readLine()) != null && read++ < 100_000) {
                // Limit -1 keeps trailing empty fields, so rows with empty position columns still
                // split into nine columns.
                String[] columns = row.split(",", -1);
                if (columns.length != 9) continue;
                try {
                    long seenAt = Long.parseLong(columns[1]);
                    String name = columns[2];
                    String destination = decodeBase64(columns[3]);
                    java.awt.Point position = columns[4].isEmpty() ? null
                            : new java.awt.Point(Integer.parseInt(columns[4]),
                                    Integer.parseInt(columns[5]));
                    int plane = Integer.parseInt(columns[6]);
                    int actorIndex = Integer.parseInt(columns[7]);
                    // Rows timestamped after now, and rows with a name worldPort doesn't know, are
                    // ignored.
                    if (seenAt < 0L || seenAt > now || worldPort(name) < 0) continue;
                    if (columns[0].equals("sighting")) {
                        // A sighting row needs a wilderness tile and an actor index within
                        // 0..0xffff.
                        if (position != null && ZoneCheck.isWildernessTile(position.x, position.y, plane)
                                && actorIndex >= 0 && actorIndex <= 0xffff) {
                            // Only sightings inside the window become live. For example, with now
                            // 1000000 and seenAt 50000 the gap is 950000, which is over 900000, so
                            // the row only adds one sample to "name @ destination".
                            if (now - seenAt <= SIGHTING_WINDOW_MS) {
                                store.addSighting(new Sighting(name, destination, worldPort(name),
                                        actorIndex, position, plane, seenAt));
                            } else synchronized (store) {
                                store.sampledAreas.merge(name + " @ " + destination, 1L, Long::sum);
                            }
                        }
                    } else if (columns[0].equals("caught") || columns[0].equals("checked-empty")) {
                        // Removes the key and blocks re-adding it until seenAt + 5000. Because
                        // rows replay in file order, a later sighting row dated inside that five
                        // seconds is rejected.
                        store.suppressUntil(destination, worldPort(name), actorIndex, seenAt);
                    } else if (columns[0].equals("server-catch")
                            && (name.equals("lucky") || name.equals("elderblood"))) {
                        // Clears tiles outside the wilderness, matching what parseServerCatch
                        // stores.
                        if (position != null && !ZoneCheck.isWildernessTile(position.x, position.y, plane))
                            position = null;
                        store.recordServerCatch(new ServerCatch(name, destination, position, plane,
                                decodeBase64(columns[8])));
                    }
                } catch (IllegalArgumentException rejectedRow) {
                    // Stored text, tile, and time are untrusted; skip one invalid row only.
                }
            }
        }
    }

    /** Records loaded NPC sightings at the current destination and journals remembered positions found empty. */
    static void recordNpcSightings(LocalPlayer.Entity player, java.util.List<SpawnActions.NearbyEntity> nearby) {
        // Records nothing unless journaling is on, the player is away from home and a trip is
        // active.
        if (!journalEnabled || player.home() || !ImplingTask.tripActive) return;
        long now = System.currentTimeMillis();
        String destination = ImplingTeleports.getDestination();
        // Without a destination there is no key to file sightings under.
        if (destination.isEmpty()) return;
        for (SpawnActions.NearbyEntity npc : nearby) {
            String tier = LootingBagTracker.parseJarType(npc.name);
            if (!tier.isEmpty() && CampCheck.isCatchableImpling(npc.id, npc.name)) {
                // parseJarType's string becomes npcName and npc.id fills the tier slot, so the key
                // reads destination:id:index.
                Sighting observation = new Sighting(tier, destination, npc.id, npc.index,
                        npc.location, player.plane, now);
                // addSighting may reject the observation when its key is suppressed or a newer
                // sighting is already stored.
                sightings.addSighting(observation);
                boolean storedEvidence;
                // Checks that this exact object is now stored, because addSighting's return value
                // only says whether a new sample run began.
                synchronized (sightings) {
                    storedEvidence = sightings.sightings.get(observation.key) == observation;
                }
                long previous = lastNativeSighting.getOrDefault(observation.key, 0L);
                // Journals at most one sighting row per key every 30 seconds; an actor seen on
                // every scan from 0 s gets rows at 0 s and 30 s.
                if (storedEvidence && now - previous >= 30_000L) {
                    lastNativeSighting.put(observation.key, now);
                    appendJournal("sighting", now, tier, destination, npc.location, player.plane,
                            npc.index, "Native loaded NPC");
                }
            }
        }
        // Sightings within 12 tiles of the player that have had no matching NPC nearby for 2 s are
        // removed, and each one is journaled as checked-empty.
        for (Sighting missing : sightings.takeStale(player.tile, player.plane, destination,
                nearby, now)) {
            appendJournal("checked-empty", now, missing.npcName, destination, missing.position,
                    missing.plane, missing.actorIndex,
                    "No matching NPC near the remembered position for 2 seconds");
        }
        // Only once the map passes 1024 keys are entries older than the window pruned.
        if (lastNativeSighting.size() > 1024) {
            lastNativeSighting.entrySet().removeIf(entry -> now - entry.getValue() > ImplingSightings.SIGHTING_WINDOW_MS);
        }
    }

    /**
     * Removes the caught NPC's sighting, suppresses its key for 5 s from now, then journals a
     * caught row with the quantity.
     */
    static void recordOwnCatch(SpawnActions.NearbyEntity npc, long quantity) {
        if (!journalEnabled) return;
        String destination = ImplingTeleports.getDestination();
        String tier = LootingBagTracker.parseJarType(npc.name);
        // Passes npc.id as the port, so the key has the same shape recordNpcSightings uses.
        sightings.suppressUntil(destination, npc.id, npc.index, System.currentTimeMillis());
        int plane = 0;
        // Plane falls back to 0 when the player snapshot can't be read.
        try { plane = LocalPlayer.snapshot().plane; } catch (Exception readFailure) {}
        appendJournal("caught", System.currentTimeMillis(), tier, destination,
                npc.location, plane, npc.index, "Confirmed own catch x" + quantity);
    }

    /**
     * Returns the top-ranked, then newest, eligible sighting on that plane, or null; old entries
     * are expired first.
     */
    static Sighting findSighting(String destination, int plane) {
        return sightings.bestSighting(destination, plane, System.currentTimeMillis());
    }

    /**
     * Pushes expiresAt 120 s ahead for every sighting on exactly this tile at the current
     * destination, so bestSighting passes them over until then.
     */
    static void renewSightings(java.awt.Point position) {
        // Locks the store because this writes sighting fields outside a store method.
        synchronized (sightings) {
            for (Sighting observation : sightings.sightings.values()) {
                if (observation.position.equals(position) && ImplingTeleports.normalize(
                        observation.destination).equals(ImplingTeleports.normalize(ImplingTeleports.getDestination()))) {
                    observation.expiresAt = System.currentTimeMillis() + 120_000L;
                }
            }
        }
    }

    /** Returns the rank of the best current plane-0 sighting at one destination, or 0. */
    static int bestRankAt(String destination) {
        // Always looks at plane 0 only.
        return sightings.bestRank(destination, System.currentTimeMillis());
    }

    /** Parses recent game-chat lines at most every 500 ms and records lucky/elderblood catch reports. */
    static void pollServerCatches() {
        if (!journalEnabled
                || ThievingAgent.nowMillis() - lastServerScan < 500L) return;
        // Advanced before reading chat, so a failed scan still waits 500 ms before the next try.
        lastServerScan = ThievingAgent.nowMillis();
        try {
            for (ChatParser.ChatMessage message : BarrowsProgress.collectItems(ThievingAgent.client,
                    serverFilter)) {
                // Matches each message against the cached destination names; messages that aren't
                // catch reports come back null.
                ServerCatch serverCatch = parseServerCatch(message, ImplingTeleports.getCachedNames());
                if (serverCatch == null) continue;
                sightings.recordServerCatch(serverCatch);
                // Server rows carry actor index -1, which the server-catch branch of replay never
                // checks.
                appendJournal("server-catch", System.currentTimeMillis(), serverCatch.implingName,
                        serverCatch.destination, serverCatch.position, serverCatch.plane, -1,
                        serverCatch.detail);
            }
        } catch (Exception chatReadFailure) {
            // Chat read failures are ignored.
        }
    }

    /** Builds one GUI view from the journal-backed state maintained by this class. */
    static javax.swing.JPanel createPanel() {
        // Each call registers another text area in openAreas, which refresh updates; nothing ever
        // removes areas from the list.
        javax.swing.JTextArea remembered = ControlPanel.createWrappedText(sightings.describe(
                System.currentTimeMillis()), 8);
        openAreas.add(remembered);
        return ControlPanel.createSection("Observed locations", remembered,
                ControlPanel.createWrappedText("Last seen is not a guaranteed spawn. Local sightings "
                        + "guide revisits after banking. Other players' server reports are stored "
                        + "separately; missing locations stay unknown.", 4));
    }

    /** Updates the visible panel text areas with the current summary. */
    static void refresh() {
        // Skips building the summary when no registered area is on screen.
        if (openAreas.stream().noneMatch(java.awt.Component::isShowing)) return;
        String current = sightings.describe(System.currentTimeMillis());
        for (javax.swing.JTextArea remembered : openAreas) {
            // Calls setText only for areas that are showing and whose text differs.
            if (remembered.isShowing() && !current.equals(remembered.getText())) remembered.setText(current);
        }
    }

    /** Remembered sightings, suppressed keys and server report counts. */
    static final class SightingStore {
        /**
         * LinkedHashMap in insertion order, so past 512 entries addSighting evicts the key first
         * inserted; replacing a key's value keeps its place in that order.
         */
        final java.util.Map<String, Sighting> sightings = new java.util.LinkedHashMap<>();
        /**
         * TreeMap of sample-run counts per "name @ destination".
         */
        final java.util.Map<String, Long> sampledAreas = new java.util.TreeMap<>();
        /**
         * Counts per "name @ area"; past 1024 keys the alphabetically first label is evicted.
         */
        final java.util.Map<String, Long> serverReports = new java.util.TreeMap<>();
        long serverReportCount;
        long unknownLocationCount;
        /**
         * HashMap, so the key evicted past 512 entries is whichever iterates first.
         */
        private final java.util.Map<String, Long> suppressedUntil = new java.util.HashMap<>();

        /**
         * Drops sightings dated after now or older than the window, and suppressions whose time
         * has passed.
         */
        synchronized void expire(long now) {
            sightings.values().removeIf(sighting -> now < sighting.seenAt
                    || now - sighting.seenAt > ImplingSightings.SIGHTING_WINDOW_MS);
            suppressedUntil.entrySet().removeIf(entry -> now > entry.getValue());
        }

        synchronized boolean addSighting(Sighting observed) {
            // Rejected while suppressed, that is while seenAt is below the key's stored limit.
            if (observed.seenAt < suppressedUntil.getOrDefault(observed.key, 0L)) return false;
            Sighting previous = sightings.get(observed.key);
            // An older observation never replaces a newer one.
            if (previous != null && previous.seenAt > observed.seenAt) return false;
            sightings.put(observed.key, observed);
            // A new sample run starts with a new key, a changed name, or 30 s since the run began.
            // With firstSeenAt 10000, a sighting at 35000 stays in the same run, while one at
            // 40000 starts a new run.
            boolean changed = previous == null || !previous.npcName.equals(observed.npcName)
                    || observed.seenAt - previous.firstSeenAt >= 30_000L;
            observed.firstSeenAt = changed ? observed.seenAt : previous.firstSeenAt;
            // Keeps a hold set by renewSightings when a sighting is replaced.
            if (previous != null) observed.expiresAt = previous.expiresAt;
            if (sightings.size() > 512) sightings.remove(sightings.keySet().iterator().next());
            // sampledAreas is counted once per sample run, not once per sighting.
            if (changed) sampledAreas.merge(observed.npcName + " @ " + observed.destination, 1L, Long::sum);
            return changed;
        }

        /**
         * Suppresses using the stored seenAt. When there is no stored sighting it uses 0, which
         * gives a limit of 5000 ms and so blocks no current timestamp.
         */
        synchronized void suppressSighting(String destination, int port, int actorIndex) {
            Sighting previous = sightings.get(ImplingTeleports.normalize(destination)
                    + ":" + port + ":" + actorIndex);
            suppressUntil(destination, port, actorIndex,
                    previous == null ? 0L : previous.seenAt);
        }

        synchronized void suppressUntil(String destination, int port, int actorIndex, long seenAt) {
            String key = ImplingTeleports.normalize(destination) + ":" + port + ":" + actorIndex;
            sightings.remove(key);
            // Sightings of this key are rejected until five seconds after seenAt.
            suppressedUntil.put(key, seenAt + 5_000L);
            if (suppressedUntil.size() > 512) suppressedUntil.remove(suppressedUntil.keySet().iterator().next());
        }

        /**
         * Expires first, then keeps sightings with a matching plane and destination whose
         * expiresAt has been reached. It picks the highest implingRank, with ties going to the
         * newest seenAt.
         */
        synchronized Sighting bestSighting(String destination, int plane, long now) {
            expire(now);
            return sightings.values().stream()
                    .filter(sighting -> sighting.plane == plane && now >= sighting.expiresAt
                            && ImplingTeleports.normalize(sighting.destination)
                            .equals(ImplingTeleports.normalize(destination)))
                    .sorted(Comparator.comparingInt((Sighting s) -> ImplingTypes.implingRank(s.tier)).reversed()
                            .thenComparing(Comparator.comparingLong(
                                    (Sighting s) -> s.seenAt).reversed()))
                    .findFirst().orElse(null);
        }

        /** Reports the best expiry-checked sighting value for one route destination. */
        synchronized int bestRank(String destination, long now) {
            Sighting sighting = bestSighting(destination, 0, now);
            return sighting == null ? 0 : ImplingTypes.implingRank(sighting.tier);
        }

        synchronized java.util.List<Sighting> takeStale(java.awt.Point position, int plane,
                String destination, java.util.List<SpawnActions.NearbyEntity> nearby, long now) {
            expire(now);
            java.util.List<Sighting> removed = new java.util.ArrayList<>();
            // Iterates over a copy so entries can be removed during the loop.
            for (Sighting observation : new java.util.ArrayList<>(sightings.values())) {
                if (observation.plane != plane || !ImplingTeleports.normalize(
                        observation.destination).equals(ImplingTeleports.normalize(destination))
                        || position.distance(observation.position) > 12) continue;
                // Any nearby NPC with the stored id within 24 tiles of the remembered spot counts
                // as present and resets the timer.
                boolean found = nearby.stream().anyMatch(npc -> npc.id == observation.tier
                        && npc.location.distance(observation.position) <= 24);
                if (found) { observation.missingSince = 0L; continue; }
                if (observation.missingSince == 0L) observation.missingSince = now;
                // Missing first at 1000 and still missing at 3000 gives 2000 ms, so the sighting
                // is removed and returned.
                if (now - observation.missingSince >= 2_000L) {
                    sightings.remove(observation.key);
                    removed.add(observation);
                }
            }
            return removed;
        }

        synchronized void recordServerCatch(ServerCatch serverCatch) {
            // Every report is counted, including ones with no usable location.
            serverReportCount++;
            if (serverCatch.position == null && serverCatch.destination.isEmpty()) {
                unknownLocationCount++;
            } else {
                // The area label is "x,y,plane" when a tile is known, otherwise the destination
                // name.
                String area = serverCatch.position == null ? serverCatch.destination
                        : serverCatch.position.x + "," + serverCatch.position.y + ","
                        + serverCatch.plane;
                serverReports.merge(serverCatch.implingName + " @ " + area, 1L, Long::sum);
            }
            if (serverReports.size() > 1024) serverReports.remove(serverReports.keySet().iterator().next());
        }

        synchronized String describe(long now) {
            // Expires first, so counts and ages reflect only live sightings.
            expire(now);
            StringBuilder text = new StringBuilder("Remembered: ").append(sightings.size())
                    .append(" last-seen positions (15 min)\n");
            sightings.values().stream()
                    .sorted(Comparator.comparingInt((Sighting s) -> ImplingTypes.implingRank(s.tier)).reversed())
                    .limit(5).forEach(sighting -> text.append(sighting.npcName)
                            .append(" | ").append(sighting.destination)
                            .append(" | ").append(sighting.position.x).append(',')
                            .append(sighting.position.y).append(" | ")
                            .append(Math.max(0, (now - sighting.seenAt) / 1_000L))
                            .append("s ago\n"));
            text.append("Lucky/Elderblood server catch reports: ").append(serverReportCount)
                    .append(" (location unknown: ").append(unknownLocationCount).append(")\n");
            serverReports.entrySet().stream()
                    .sorted(java.util.Map.Entry.<String, Long>comparingByValue().reversed())
                    .limit(4)
                    .forEach(report -> text.append(report.getKey()).append(" | reports ")
                            .append(report.getValue()).append('\n'));
            text.append("Own sampled sightings by area:\n");
            sampledAreas.entrySet().stream()
                    .sorted(java.util.Map.Entry.<String, Long>comparingByValue().reversed())
                    .limit(4)
                    .forEach(area -> text.append(area.getKey()).append(" | samples ")
                            .append(area.getValue()).append('\n'));
            return text.toString();
        }
    }

    /** The deepest wilderness level among the implings seen at a destination; 0 when none. */
    static int wildernessLevel(String destination) {
        // Locks the store because this reads its map outside a store method. It doesn't expire, so
        // entries past the window still count until the next expire call.
        synchronized (sightings) {
            return sightings.sightings.values().stream()
                    .filter(entry -> entry.destination != null
                            && ImplingTeleports.normalize(entry.destination).equals(ImplingTeleports.normalize(destination)))
                    .mapToInt(entry -> LootRules.levelFromY(entry.position)).max().orElse(0);
        }
    }

    private ImplingSightings() {}
}
