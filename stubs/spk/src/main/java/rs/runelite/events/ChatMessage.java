// Stand-in for the SpawnPK client's ChatMessage event.
package rs.runelite.events;

public final class ChatMessage {
    private final String message;

    public ChatMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
