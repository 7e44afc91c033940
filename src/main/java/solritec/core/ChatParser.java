package solritec.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the client's chat arrays (types, senders, texts; index 0 is the newest line, older lines
 * shift down when one arrives) and returns only the lines that arrived since the previous read,
 * oldest first. The first read after creation or reset returns every line still in the arrays,
 * marked not new, so callers that only want later lines read once to set the baseline.
 */
final class ChatParser {
    static final class ChatMessage {
        final long id;
        final int type;
        final String sender;
        final String text;
        /** False for the lines already there at the first read after creation or reset. */
        private final boolean fresh;

        ChatMessage(long id, int type, String sender, String text, boolean fresh) {
            this.id = id;
            this.type = type;
            this.sender = sender;
            this.text = text;
            this.fresh = fresh;
        }

        /** True when the line arrived after the parser's first read. */
        boolean isNew() {
            return fresh;
        }

        /** Type 0 is a game (server) line with no sender. */
        boolean isGameMessage() {
            return type == 0;
        }

        /** A game line that no player sent: the server's own replies and announcements. */
        boolean isServerMessage() {
            return isGameMessage() && (sender == null || sender.isEmpty());
        }

        /** A server announcement line; these start with "News:". */
        boolean isNews() {
            return isServerMessage() && text.trim().regionMatches(true, 0, "news:", 0, 5);
        }

        /** A line with some text left once its markup is removed. */
        boolean isValid() {
            return text != null && !ReflectUtil.cleanText(text).isEmpty();
        }
    }

    private String[] lastTexts;
    private int[] lastTypes;
    private long nextId;

    synchronized void reset() {
        lastTexts = null;
        lastTypes = null;
    }

    synchronized List<ChatMessage> parse(int[] types, String[] senders, String[] texts) {
        List<ChatMessage> result = new ArrayList<>();
        if (types == null || texts == null) {
            return result;
        }
        int size = Math.min(types.length, texts.length);
        int added = size;
        boolean fresh = lastTexts != null;
        if (fresh) {
            // The shift k for which every remembered line sits k places further down is the
            // number of new lines; the same String objects move, so identity tells repeats apart.
            for (int shift = 0; shift <= size; shift++) {
                boolean matches = true;
                for (int i = 0; i + shift < size && i < lastTexts.length && matches; i++) {
                    matches = texts[i + shift] == lastTexts[i] && types[i + shift] == lastTypes[i];
                }
                if (matches) {
                    added = shift;
                    break;
                }
            }
        }
        for (int i = added - 1; i >= 0; i--) {
            if (texts[i] != null) {
                String sender = senders != null && i < senders.length ? senders[i] : null;
                result.add(new ChatMessage(nextId++, types[i], sender, texts[i], fresh));
            }
        }
        lastTexts = texts.clone();
        lastTypes = types.clone();
        return result;
    }
}
