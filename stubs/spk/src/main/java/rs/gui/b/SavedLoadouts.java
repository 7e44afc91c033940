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

    /** The folder the loadout window shows (the first). */
    public String e() {
        return keySet().stream().findFirst().orElse(null);
    }

    /** Saves a folder: held under its key and written to the store files <key> and <key>_ver_5 (rs.gui.b.b.e.a). */
    public void a(String key, c folder) throws java.io.IOException {
        put(key, folder);
        java.nio.file.Path directory = java.nio.file.Paths.get(rs.gui.b.b.e.a);
        rs.gui.b.b.c.write(directory.resolve(key), folder);
        rs.gui.b.b.c.write(directory.resolve(key + "_ver_5"), folder);
        System.out.println("ACTION save loadouts " + key);
    }
}
