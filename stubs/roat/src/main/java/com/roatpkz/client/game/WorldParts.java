// Stand-in for the RoatPkz client (the real client can't be had here): the small world records the
// client's getters return (scene objects, ground items, projectiles, collision maps, item
// definitions and prices), each read by the agent through its mapping names.
package com.roatpkz.client.game;

import net.runelite.mapping.tfher;

public final class WorldParts {
	private WorldParts() {
	}

	public static class SceneObject {
		public long hash;
		public int id;
		public int x;
		public int y;
		public int plane;
		public int type = 10;
		public String name = "";
		public String[] actions = new String[0];

		@tfher(LKLeepc = "hash") public long hash() { return hash; }
		@tfher(LKLeepc = "id") public int id() { return id; }
		@tfher(LKLeepc = "x") public int x() { return x; }
		@tfher(LKLeepc = "y") public int y() { return y; }
		@tfher(LKLeepc = "plane") public int plane() { return plane; }
		@tfher(LKLeepc = "type") public int type() { return type; }
		@tfher(LKLeepc = "name") public String name() { return name; }
		@tfher(LKLeepc = "actions") public String[] actions() { return actions; }
	}

	public static class GroundItem {
		public int id;
		public int quantity;

		public GroundItem(int id, int quantity) {
			this.id = id;
			this.quantity = quantity;
		}

		@tfher(LKLeepc = "id") public int id() { return id; }
		@tfher(LKLeepc = "quantity") public int quantity() { return quantity; }
	}

	public static class Projectile {
		public int id;
		public int x;
		public int y;
		public int endCycle;
		public int interacting;

		@tfher(LKLeepc = "id") public int id() { return id; }
		@tfher(LKLeepc = "x") public int x() { return x; }
		@tfher(LKLeepc = "y") public int y() { return y; }
		@tfher(LKLeepc = "endCycle") public int endCycle() { return endCycle; }
		@tfher(LKLeepc = "interacting") public int interacting() { return interacting; }
	}

	public static class CollisionMap {
		public int[][] flags = new int[104][104];

		@tfher(LKLeepc = "flags") public int[][] flags() { return flags; }
	}

	public static class ItemDefinition {
		public String name = "";
		public String[] inventoryActions = new String[5];

		@tfher(LKLeepc = "name") public String name() { return name; }
		@tfher(LKLeepc = "inventoryActions") public String[] inventoryActions() { return inventoryActions; }
	}

	/** One row of the client's PKP price table. */
	public static class Price {
		final int price;
		final String name;

		public Price(int price, String name) {
			this.price = price;
			this.name = name;
		}

		public int getPrice() { return price; }
		public String getName() { return name; }
	}
}
