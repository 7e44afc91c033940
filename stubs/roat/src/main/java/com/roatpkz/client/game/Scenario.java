// Stand-in for the RoatPkz client (the real client can't be had here): reads the world of a
// scenario file (java.util.Properties) into the client's fields. World tiles are "x,y"; the region
// base is the player's tile minus 52 unless "base" is given. Keys:
//   loggedIn, player.name, player.tile (x,y[,plane]), base (x,y), levels and boosted (23 values, comma
//   separated; default 99, hitpoints 99), energy, run (0/1), account, tickMillis,
//   inventory (id:qty,... in slot order, 0 = empty slot), equipment (slot:id,...),
//   item.<id> = name|action1|...|action5   (item definition and inventory actions)
//   price.<id> = PKP value                  (the client's price table)
//   ground.<n> = id,qty,x,y                 (ground item on a world tile)
//   object.<n> = id,name,x,y,Action|Action  (scene object)
//   npc.<n> = id,name,x,y,combat            (NPC, index n)
//   player.<n> = name,combat,x,y,hp%[,interacting[,weapon id]]   (other player, index n)
//   player.interacting = the local player's interacting index (players: 32768 + index)
//   chat.<n> = text                         (chat lines, oldest first)
//   interface = open interface id; dialogue = chatbox dialogue id; prompt = input prompt text
//   widget.<id> = text|action1|...; children.<id> = child widget ids (a,b,...)
//   bank = id:qty,... (bank items, widget 5382; open it with interface=5382)
//   varp.<n> = value; prayers = active prayer names (a,b); menu.<n> = option|target|opcode|id
//   projectile.<n> = id,x,y,endCycle,target (world tile)
//   pouch = rune id:qty,... (rune pouch slots; carry the pouch in the inventory)
//   clan.name = the client's clan channel name; clan.members = members of the joined channel (a,b)
package com.roatpkz.client.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

final class Scenario {
	private Scenario() {
	}

	static int[] ints(String value) {
		return Arrays.stream(value.split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray();
	}

	static void load(Client c, Properties p) {
		c.ntkwNmwJ = Boolean.parseBoolean(p.getProperty("loggedIn", "true"));
		c.tickMillis = Integer.parseInt(p.getProperty("tickMillis", "20"));
		c.lpFgi = p.getProperty("account", p.getProperty("player.name", "Tester"));
		c.zbVaHbj = p.getProperty("player.name", "Tester");
		int[] tile = ints(p.getProperty("player.tile", "3093,3493,0"));
		int[] base = ints(p.getProperty("base", (tile[0] - 52) + "," + (tile[1] - 52)));
		c.baseX = base[0];
		c.baseY = base[1];
		c.plane = tile.length > 2 ? tile[2] : 0;
		aqcn own = c.localPlayer;
		own.lLE = p.getProperty("player.name", "Tester");
		own.DxR = own.lLE;
		own.index = 0;
		own.combatLevel = Integer.parseInt(p.getProperty("player.combat", "126"));
		own.interacting = Integer.parseInt(p.getProperty("player.interacting", "-1"));
		place(c, own, tile[0], tile[1]);
		c.players[0] = own;
		Arrays.fill(c.realSkillLevels, 99);
		Arrays.fill(c.boostedSkillLevels, 99);
		copy(p.getProperty("levels"), c.realSkillLevels);
		copy(p.getProperty("boosted", p.getProperty("levels")), c.boostedSkillLevels);
		c.energy = Integer.parseInt(p.getProperty("energy", "100"));
		c.runEnabled = Integer.parseInt(p.getProperty("run", "0"));
		c.openInterface = Integer.parseInt(p.getProperty("interface", "-1"));
		c.dialogueInterface = Integer.parseInt(p.getProperty("dialogue", "-1"));
		c.inputPrompt = p.getProperty("prompt", "");
		java.util.List<String> active = Arrays.asList(p.getProperty("prayers", "").split("\\s*,\\s*"));
		for (vthbkd prayer : vthbkd.values()) prayer.twcBE = active.contains(prayer.OpLIGq());
		if (p.containsKey("bank")) {
			bnpa bank = bnpa.get(5382);
			String[] stacks = p.getProperty("bank").split(",");
			bank.itemIds = new int[stacks.length];
			bank.itemQuantities = new int[stacks.length];
			bank.actions = new String[] { "Withdraw-1", "Withdraw-5", "Withdraw-10", "Withdraw-All", "Withdraw-X" };
			for (int slot = 0; slot < stacks.length; slot++) {
				String[] pair = stacks[slot].trim().split(":");
				bank.itemIds[slot] = Integer.parseInt(pair[0]) + 1;
				bank.itemQuantities[slot] = pair.length > 1 ? Integer.parseInt(pair[1]) : 1;
			}
		}
		c.qXSLISe.put("login_button", new Object());
		ksanpz.VNqAWTe = c.lpFgi;
		java.util.Arrays.fill(wxki.runes, -1);
		java.util.Arrays.fill(net.runelite.client.plugins.runepouch.njvrp.quantities, 0);
		String[] pouch = p.getProperty("pouch", "").split(",");
		for (int slot = 0; slot < pouch.length && slot < 4; slot++) {
			if (pouch[slot].trim().isEmpty()) continue;
			String[] pair = pouch[slot].trim().split(":");
			wxki.runes[slot] = Integer.parseInt(pair[0]);
			net.runelite.client.plugins.runepouch.njvrp.quantities[slot] = Integer.parseInt(pair[1]);
		}
		c.clanChannel = new qpvbli(p.getProperty("clan.name", ""));
		java.util.List<Object> members = new ArrayList<>();
		for (String member : p.getProperty("clan.members", "").split(",")) {
			if (!member.trim().isEmpty()) members.add(new qpvbli.Member(member.trim()));
		}
		qpvbli.gnAduWon = members;

		bnpa inventory = bnpa.get(Client.INVENTORY);
		inventory.itemIds = new int[28];
		inventory.itemQuantities = new int[28];
		String[] slots = p.getProperty("inventory", "").split(",");
		for (int slot = 0; slot < slots.length && slot < 28; slot++) {
			if (slots[slot].trim().isEmpty()) continue;
			String[] pair = slots[slot].trim().split(":");
			inventory.itemIds[slot] = Integer.parseInt(pair[0]) + (Integer.parseInt(pair[0]) > 0 ? 1 : 0);
			inventory.itemQuantities[slot] = pair.length > 1 ? Integer.parseInt(pair[1]) : 1;
		}
		bnpa equipment = bnpa.get(Client.EQUIPMENT);
		equipment.itemIds = new int[14];
		equipment.itemQuantities = new int[14];
		equipment.actions = new String[] { "Remove" };
		for (String worn : p.getProperty("equipment", "").split(",")) {
			if (worn.trim().isEmpty()) continue;
			String[] pair = worn.trim().split(":");
			equipment.itemIds[Integer.parseInt(pair[0])] = Integer.parseInt(pair[1]) + 1;
			equipment.itemQuantities[Integer.parseInt(pair[0])] = 1;
		}

		for (String key : new TreeMap<>(p).keySet().stream().map(String::valueOf).toArray(String[]::new)) {
			String value = p.getProperty(key);
			String[] parts = value.split(",");
			if (key.startsWith("item.")) {
				String[] fields = value.split("\\|", -1);
				WorldParts.ItemDefinition definition = new WorldParts.ItemDefinition();
				definition.name = fields[0];
				for (int i = 1; i < fields.length && i <= 5; i++) {
					definition.inventoryActions[i - 1] = fields[i].isEmpty() ? null : fields[i];
				}
				c.items.put(Integer.parseInt(key.substring(5)), definition);
			} else if (key.startsWith("price.")) {
				int id = Integer.parseInt(key.substring(6));
				c.itemPrices.put(id, new WorldParts.Price(Integer.parseInt(value.trim()), c.BiP(id).name));
			} else if (key.startsWith("ground.")) {
				int x = Integer.parseInt(parts[2].trim()) - c.baseX, y = Integer.parseInt(parts[3].trim()) - c.baseY;
				if (c.groundItems[c.plane][x][y] == null) c.groundItems[c.plane][x][y] = new ArrayList<>();
				c.groundItems[c.plane][x][y].add(new WorldParts.GroundItem(Integer.parseInt(parts[0].trim()),
						Integer.parseInt(parts[1].trim())));
			} else if (key.startsWith("object.")) {
				WorldParts.SceneObject object = new WorldParts.SceneObject();
				object.id = Integer.parseInt(parts[0].trim());
				object.name = parts[1].trim();
				object.x = Integer.parseInt(parts[2].trim()) - c.baseX;
				object.y = Integer.parseInt(parts[3].trim()) - c.baseY;
				object.plane = c.plane;
				object.hash = ((long) object.id << 14) | ((long) object.x << 7) | object.y;
				object.actions = parts.length > 4 ? parts[4].trim().split("\\|") : new String[0];
				c.objects.add(object);
			} else if (key.startsWith("npc.")) {
				aqcn npc = new aqcn();
				npc.index = Integer.parseInt(key.substring(4));
				npc.id = Integer.parseInt(parts[0].trim());
				npc.lLE = parts[1].trim();
				npc.combatLevel = parts.length > 4 ? Integer.parseInt(parts[4].trim()) : 1;
				npc.attackable = true;
				npc.healthScale = 30;
				npc.healthRatio = 30;
				npc.definition = new aqcn.NpcDefinition();
				npc.definition.actions = new String[] { null, "Attack", null, null, null };
				place(c, npc, Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
				c.npcs[npc.index] = npc;
			} else if (key.startsWith("player.") && Character.isDigit(key.charAt(7))) {
				aqcn other = new aqcn();
				other.index = Integer.parseInt(key.substring(7));
				other.lLE = parts[0].trim();
				other.combatLevel = Integer.parseInt(parts[1].trim());
				place(c, other, Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
				other.healthScale = 30;
				other.healthRatio = parts.length > 4 ? Integer.parseInt(parts[4].trim()) * 30 / 100 : 30;
				other.interacting = parts.length > 5 ? Integer.parseInt(parts[5].trim()) : -1;
				other.HvzQm[3] = parts.length > 6 ? Integer.parseInt(parts[6].trim()) : -1;
				c.players[other.index] = other;
			} else if (key.startsWith("chat.")) {
				c.chatLines.add(value);
			} else if (key.startsWith("children.")) {
				bnpa.get(Integer.parseInt(key.substring(9))).children = ints(value);
			} else if (key.startsWith("varp.")) {
				c.varps[Integer.parseInt(key.substring(5))] = Integer.parseInt(value.trim());
			} else if (key.startsWith("menu.")) {
				String[] row = value.split("\\|", -1);
				c.addMenuRow(row[0], row[1], Integer.parseInt(row[2].trim()), Integer.parseInt(row[3].trim()), 0, 0, -1, false);
				c.menuOpen = true;
			} else if (key.startsWith("projectile.")) {
				WorldParts.Projectile projectile = new WorldParts.Projectile();
				projectile.id = Integer.parseInt(parts[0].trim());
				projectile.x = ((Integer.parseInt(parts[1].trim()) - c.baseX) << 7) + 64;
				projectile.y = ((Integer.parseInt(parts[2].trim()) - c.baseY) << 7) + 64;
				projectile.endCycle = Integer.parseInt(parts[3].trim());
				projectile.interacting = Integer.parseInt(parts[4].trim());
				c.projectiles.add(projectile);
			} else if (key.startsWith("widget.")) {
				String[] fields = value.split("\\|", -1);
				bnpa widget = bnpa.get(Integer.parseInt(key.substring(7)));
				widget.TuVaP = fields[0];
				widget.actions = Arrays.copyOfRange(fields, 1, fields.length);
			}
		}
	}

	static void place(Client c, aqcn actor, int worldX, int worldY) {
		actor.x = ((worldX - c.baseX) << 7) + 64;
		actor.y = ((worldY - c.baseY) << 7) + 64;
	}

	static void copy(String values, int[] into) {
		if (values == null || values.trim().isEmpty()) return;
		int[] parsed = ints(values);
		System.arraycopy(parsed, 0, into, 0, Math.min(parsed.length, into.length));
	}
}
