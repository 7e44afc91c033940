// Stand-in for the SpawnPK client's GameStateChanged event.
package rs.runelite.events;

public final class GameStateChanged {
    private final String gameState;

    public GameStateChanged(String gameState) {
        this.gameState = gameState;
    }

    public String getGameState() {
        return gameState;
    }
}
