// Stand-in for the SpawnPK Spawn Loadout listener: the client would spawn the selected entry;
// here the request is printed as an ACTION line and nothing appears.
package rs.gui.b.a;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import rs.gui.b.LoadoutWindow;

public class C implements ActionListener {
    private final LoadoutWindow window;

    public C(LoadoutWindow window) {
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        System.out.println("ACTION spawn loadout " + (window.f().c() == null ? "" : window.f().c().f()));
    }
}
