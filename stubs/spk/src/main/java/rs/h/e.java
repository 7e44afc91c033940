// Stand-in for the SpawnPK game-loop listener: called once each game cycle on the game thread.
package rs.h;

public interface e {
    boolean loop();
}
