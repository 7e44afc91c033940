// Stand-in for the SpawnPK loadout window helper that hands out its Spawn Loadout button.
package rs.gui.b.a;

import javax.swing.JButton;

import rs.gui.b.LoadoutWindow;

public class B {
    public static JButton a(LoadoutWindow window) {
        return window.spawnButton();
    }
}
