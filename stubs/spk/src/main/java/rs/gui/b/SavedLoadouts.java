// Stand-in for the SpawnPK saved-loadout store: folder key -> the entries saved in that folder;
// c() is the selected entry (null until one is selected).
package rs.gui.b;

import java.util.LinkedHashMap;
import java.util.List;

public class SavedLoadouts extends LinkedHashMap<String, List<SavedLoadout>> {
    SavedLoadout selected;

    public SavedLoadout c() {
        return selected;
    }
}
