// Stand-in for the SpawnPK saved-loadout folder (rs.gui.b.c): the entries of one folder, named by its key.
package rs.gui.b;

import java.util.ArrayList;

public class c extends ArrayList<SavedLoadout> {
    public final String key;

    public c(String key) {
        this.key = key;
    }
}
