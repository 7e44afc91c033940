package solritec.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;

final class DeathReplies {
    static final String defaultReplies = "gf, good fight, gg";
    String pendingReply;
    long replyAt;
    long expiresAt;

    static boolean isPlainPhrase(String value) {
        return value != null
                && value.matches("[ -~]{1,80}")
                && value.equals(value.trim())
                && !value.isEmpty()
                && !value.matches("^[/:!].*");
    }

    static List<String> parseReplies(String raw) {
        if (raw == null || raw.length() > 2_048) throw new IllegalArgumentException("Death replies must fit within 2,048 characters.");
        LinkedHashSet<String> replies = new LinkedHashSet<>();
        for (String part : raw.split(",")) {
            String value = part.trim();
            if (value.isEmpty()) continue;
            if (!isPlainPhrase(value)) throw new IllegalArgumentException("Use plain phrases of 1 to 80 characters, without commands or new lines.");
            replies.add(value);
            if (replies.size() > 20) throw new IllegalArgumentException("Use at most 20 death replies.");
        }
        return Collections.unmodifiableList(new ArrayList<>(replies));
    }

    void clear() { pendingReply = null; }

    void schedule(List<String> replies, Random random, long now) {
        clear();
        if (replies.isEmpty() || !random.nextBoolean()) return;
        pendingReply = replies.get(random.nextInt(replies.size()));
        replyAt = now + 600L;
        expiresAt = now + 15_000L;
    }

    boolean tryReply(RaidBot.Snapshot snap, RaidBot.GameClient client, long now) {
        if (pendingReply == null) return false;
        if (!snap.logged || snap.now > expiresAt) {
            clear();
            return false;
        }
        if (snap.dead || snap.now < replyAt || snap.moving || snap.inCutscene
                || snap.menuOpen || snap.bank || snap.busy || snap.interacting >= 0) return false;
        String reply = pendingReply;
        clear();
        if (!(client instanceof BarrowsConfig.ChatClient)) return false;
        try {
            return ((BarrowsConfig.ChatClient) client).say(reply, now);
        } catch (Exception error) {
            ThievingAgent.log("VIP death reply skipped: " + error.getClass().getSimpleName());
            return false;
        }
    }
}
