// Stand-in for the SpawnPK orbs holder (client field v): the cycle counter k, bumped when the
// client runs a button command, and the orb sprites b (b[2] the hitpoints fill, name in t).
package rs;

public class Orbs {
    public long k;
    public Sprite[] b = {new Sprite("orbs/prayer_fill"), new Sprite("orbs/run_fill"), new Sprite("orbs/hp_fill")};

    public static class Sprite {
        public String t;

        public Sprite(String name) {
            t = name;
        }
    }
}
