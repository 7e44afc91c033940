// Stand-in for the SpawnPK Spawn Loadout listener: the client would spawn the selected entry;
// here the request is printed as an ACTION line and nothing appears (unless the scenario sets server.items).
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
        if (window.serverItems && window.f().c() != null) {
            fill(3214, window.f().c().d());
            fill(1688, window.f().c().e());
        }
    }

    /** The server's answer to the spawn (scenario server.items=true): the entry's items in those slots. */
    private static void fill(int widget, rs.gui.b.f[] items) {
        if (rs.n.e.H[widget] == null) rs.n.e.H[widget] = new rs.n.e();
        int[] ids = new int[28];
        int[] quantities = new int[28];
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) continue;
            ids[slot] = items[slot].a() + 1;
            quantities[slot] = items[slot].b();
        }
        rs.n.e.H[widget].ax = quantities;
        rs.n.e.H[widget].az = ids;
    }
}
