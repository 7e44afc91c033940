// Stand-in for a SpawnPK ground item node: item id h, quantity k and the next node e. A tile's items
// (rs.h, written rs.GroundItems) form a ring through the tile's head node a. The static methods fill
// the tiles from the scenario, list the Take rows of the menu and give the server's answer to Take.
package rs.a;

import java.util.List;
import java.util.Properties;

import rs.Client;
import rs.GroundItems;

public class g {
    public Object e = this;
    /** The next node of a scene ring walked through d (the client's projectiles ec and graphics ev). */
    public Object d = this;
    public int h;
    public int k;

    public g(int id, int quantity) {
        h = id;
        k = quantity;
    }

    /** Scenario keys ground.<n> = itemId,quantity,worldX,worldY: an item lying on that tile of the player's plane. */
    public static void load(Client client, Properties scenario) {
        client.jH = tiles(scenario, client.regionX, client.regionY, client.plane); // shown once filled
    }

    /** The tiles of the scenario's ground items in the region at regionX, regionY on that plane. */
    public static GroundItems[][][] tiles(Properties scenario, int regionX, int regionY, int plane) {
        GroundItems[][][] tiles = new GroundItems[4][104][104];
        for (String key : scenario.stringPropertyNames()) {
            if (!key.startsWith("ground.")) continue;
            String[] item = scenario.getProperty(key).split(",");
            int x = Integer.parseInt(item[2].trim()) - regionX, y = Integer.parseInt(item[3].trim()) - regionY;
            GroundItems tile = tiles[plane][x][y];
            if (tile == null) tile = tiles[plane][x][y] = new GroundItems();
            g node = new g(Integer.parseInt(item[0].trim()), Integer.parseInt(item[1].trim()));
            node.e = tile.a.e;
            tile.a.e = node;
        }
        return tiles;
    }

    /** The Take rows (type 234, hash = item id, x/y = local tile) of the items whose tile (up to 160 units high) is under the cursor. */
    public static void menuRows(Client client, List<Object[]> rows) {
        GroundItems[][] tiles = client.jH[client.plane];
        for (int x = 0; x < 104; x++) {
            for (int y = 0; y < 104; y++) {
                if (tiles[x][y] == null) continue;
                rs.Projection low = client.f(x * 128, y * 128, 0), high = client.f(x * 128 + 128, y * 128 + 128, -160);
                if (client.hP - 4 < low.a() || client.hP - 4 >= high.a() || client.hQ - 4 < high.b() || client.hQ - 4 >= low.b()) continue;
                for (Object node = tiles[x][y].a.e; node != tiles[x][y].a; node = ((g) node).e) {
                    rows.add(new Object[] {"Take " + rs.d.k.f(((g) node).h).w, 234, ((g) node).h, x, y});
                }
            }
        }
    }

    /** The server's answer to Take (scenario server.items=true): the item leaves the tile for the first free inventory slot. */
    public static void take(Client client, int id, int x, int y) {
        GroundItems tile = client.jH[client.plane][x][y];
        rs.n.e inventory = rs.n.e.H[3214];
        if (tile == null || inventory == null || inventory.az == null) return;
        for (g before = tile.a; before.e != tile.a; before = (g) before.e) {
            g node = (g) before.e;
            if (node.h != id) continue;
            for (int slot = 0; slot < inventory.az.length; slot++) {
                if (inventory.az[slot] > 0) continue;
                before.e = node.e;
                inventory.ax[slot] = node.k;
                inventory.az[slot] = id + 1;
                return;
            }
            return;
        }
    }
}
