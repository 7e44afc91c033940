package solritec.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the carried Rune pouch's rune slots through the client's native accessors.
 *
 * <p>The constructor checks the accessors for the expected four-slot, static, int-returning
 * layout and fails otherwise.</p>
 */
final class RunePouchReader
{
	static final int runePouchItemId = 12791,
			largeRunePouchItemId = 27281;
	static final String[] runeNames =
	{"water rune", "air rune", "mind rune"};
	static final int[] runeItemIds =
	{555, 556, 558};
	final int slotCount;
	final Method gameRuneMethod, pouchRuneMethod;
	RunePouchReader(ClassLoader loader) throws Exception
	{
		Class<?> accessor = Class.forName("net.runelite.client.plugins.runepouch.njvrp", false,
				loader), game = Class.forName("com.roatpkz.client.game.wxki", false,
				loader);
		slotCount = accessor.getField("SLOTS").getInt(null);
		gameRuneMethod = ReflectUtil.method(game, "shZcuht", int.class);
		pouchRuneMethod = ReflectUtil.method(accessor, "shZcuht", int.class);
		if (!(slotCount == 4 && gameRuneMethod.getReturnType() == int.class
				&& pouchRuneMethod.getReturnType() == int.class && Modifier.isStatic(
						gameRuneMethod.getModifiers()) && Modifier.isStatic(pouchRuneMethod
								.getModifiers())))
		{
			throw new IllegalStateException("Unsupported native rune pouch layout");
		}
	}
	static int pouchSlotCount(RaidBot.Snapshot snapshot)
	{
		int count = 0;
		for (RaidBot.InventoryItem item : snapshot.inventory)
		{
			if (item.containerId == 3214 && item.quantity > 0)
			{
				if (item.itemId == largeRunePouchItemId)
				{
					return 4;
				}
				if (item.itemId == runePouchItemId)
				{
					count = 3;
				}
			}
		}
		return count;
	}

	void refreshPouchContents(RaidBot.Snapshot snapshot) throws Exception
	{
		snapshot.pouchContents.clear();
		snapshot.pouchLoaded = false;
		snapshot.pouchStatus = "";
		int pouchSlots = pouchSlotCount(snapshot);
		if (pouchSlots == 0)
		{
			return;
		}
		Map<Integer, Long> loaded = new HashMap<>();
		for (int slot = 0; slot < Math.min(pouchSlots, slotCount); slot++)
		{
			int runeItemId = ((Number) gameRuneMethod.invoke(null, slot)).intValue(),
					quantity = ((Number) pouchRuneMethod.invoke(null, slot)).intValue();
			if (runeItemId < 0 || quantity <= 0)
			{
				continue;
			}
			loaded.merge(runeItemId, (long) quantity, Long::sum);
		}
		snapshot.pouchContents.putAll(loaded);
		snapshot.pouchLoaded = true;
	}

	static long runeCount(RaidBot.Snapshot snapshot, int runeIndex)
	{
		int runeId = runeItemIds[runeIndex];
		long total = 0;
		for (RaidBot.InventoryItem item : snapshot.inventory)
		{
			if (item.containerId == 3214 && item.quantity > 0 && (item.itemId == runeId
					|| ReflectUtil.cleanLowerText(item.name).equals(runeNames[runeIndex])))
			{
				total += item.quantity;
			}
		}
		if (pouchSlotCount(snapshot) > 0 && snapshot.pouchLoaded)
		{
			total += Math.max(0L,
					snapshot.pouchContents.getOrDefault(runeId, 0L));
		}
		return total;
	}

	static boolean hasAllRunes(RaidBot.Snapshot snapshot)
	{
		for (int i = 0; i < runeItemIds.length; i++)
		{
			if (runeCount(snapshot, i) < 1)
			{
				return false;
			}
		}
		return true;
	}

	static String missingRunesMessage(RaidBot.Snapshot snapshot)
	{
		List<String> missing = new ArrayList<>();
		for (int i = 0; i < runeItemIds.length; i++)
		{
			if (runeCount(snapshot, i) < 1)
			{
				missing.add(runeNames[i]);
			}
		}
		String message = "Missing " + String.join(", ", missing)
				+ " for Water Strike. Use loose runes or fill your carried Rune pouch.";
		if (pouchSlotCount(snapshot) > 0 && !snapshot.pouchLoaded)
		{
			return "Rune pouch contents unavailable. Wait for the pouch to load or use loose water, air and mind runes."
					+ (snapshot.pouchStatus.isEmpty() ? "" : " " + snapshot.pouchStatus);
		}
		return message;
	}

}
