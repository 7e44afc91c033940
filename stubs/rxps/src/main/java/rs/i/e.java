// Stand-in for the RXPS game-loop listener: called once each game cycle on the game thread.
package rs.i;

public interface e {
    boolean loop();
}
