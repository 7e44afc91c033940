// Stand-in for the SpawnPK spellbook of a saved loadout (SavedLoadout.g()): its name b().
package rs.gui.b;

public enum Spellbook {
    MODERN("Modern"), ANCIENTS("Ancients"), LUNAR("Lunar");

    private final String name;

    Spellbook(String name) {
        this.name = name;
    }

    public String b() {
        return name;
    }
}
