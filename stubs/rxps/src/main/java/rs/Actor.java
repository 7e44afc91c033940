// Stand-in for the RXPS actor (player or NPC): n() position, m() visible, u() name, field u the
// target (-1 none; players from 32768 up), U/V hitpoints, aC the NPC definition, aV the player name.
package rs;

public class Actor {
    public final Location location;
    public volatile boolean visible = true;
    public String aV;
    public volatile int u = -1;
    public volatile int U;
    public volatile int V;
    public rs.e.e aC;

    public Actor(String name, Location location, rs.e.e definition) {
        this.aV = name;
        this.location = location;
        this.aC = definition;
    }

    public Location n() {
        return location;
    }

    public boolean m() {
        return visible;
    }

    public String u() {
        return aC != null ? aC.name : aV;
    }
}
