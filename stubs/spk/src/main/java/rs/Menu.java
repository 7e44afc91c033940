// Stand-in for the SpawnPK client's list of menu entries added by plug-ins (client field r): each a label and its
// callback, shown below the rows of the menu being opened and run when chosen (menu type 1001, hash = its index).
package rs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Menu {
    static final int TYPE = 1001;
    final List<Object[]> added = new CopyOnWriteArrayList<>();

    public void c(String label, rs.h.b callback) {
        added.add(new Object[] {label, callback});
    }
}
