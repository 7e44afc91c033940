// Stand-in for the SpawnPK loadout window (rs.gui.Launcher.n().k()): the store f(), a(index)
// selects an entry of the open folder, d() refreshes, and its Spawn Loadout button.
package rs.gui.b;

import java.util.List;
import java.util.Properties;

import javax.swing.JButton;

public class LoadoutWindow {
    private final SavedLoadouts store = new SavedLoadouts();
    private final JButton spawn = new JButton("Spawn Loadout");
    /** Scenario key server.items=true: ::bankall empties inventory and equipment, Spawn Loadout fills them from the entry. */
    public final boolean serverItems;

    /** Scenario keys: loadout.<n>.name, loadout.<n>.items (id:qty,...), loadout.<n>.worn (slot:id,...), loadout.<n>.levels, loadout.<n>.spellbook; all in one folder. */
    public LoadoutWindow(Properties scenario) {
        List<SavedLoadout> folder = new c("Loadouts");
        for (int n = 0; scenario.getProperty("loadout." + n + ".name") != null; n++) {
            folder.add(new SavedLoadout(scenario.getProperty("loadout." + n + ".name"),
                    scenario.getProperty("loadout." + n + ".items", ""), scenario.getProperty("loadout." + n + ".worn", ""),
                    scenario.getProperty("loadout." + n + ".levels", ""), scenario.getProperty("loadout." + n + ".spellbook", "")));
        }
        store.put("Loadouts", folder);
        serverItems = Boolean.parseBoolean(scenario.getProperty("server.items", "false"));
        spawn.addActionListener(new rs.gui.b.a.C(this));
    }

    public SavedLoadouts f() {
        return store;
    }

    public void a(int index) {
        store.selected = store.get("Loadouts").get(index);
    }

    public void d() {
    }

    public JButton spawnButton() {
        return spawn;
    }
}
