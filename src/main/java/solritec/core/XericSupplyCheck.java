package solritec.core;

import java.lang.reflect.Array;

final class XericSupplyCheck {

	static final int XERIC_MENU = 26400;
	static final int SUPPLIES_CHILD = 26405;
	static final int ITEM_CLICK_GROUP = 26406;

	static boolean isXericSupplies(GameBinding binding) throws Exception {
		if (ReflectUtil.readFieldInt(binding.client, "NIXSq") != XERIC_MENU) {
			return false;
		}
		Object supplies = binding.widgetAt(SUPPLIES_CHILD);
		String title = supplies == null ? "" : ReflectUtil.cleanLowerText(binding.textOf(supplies));
		return title.contains("xeric") && title.contains("supplies");
	}

	static boolean isSuppliesClick(GameBinding binding, GameBinding.ClickInfo click,
			RaidBot.InventoryItem wanted) throws Exception {
		if (!isXericSupplies(binding) || wanted.containerId != ITEM_CLICK_GROUP || click.index < 0
				|| click.itemId != -1 || !GameBinding.optionMatches(click.action, "Buy-1")) {
			return false;
		}
		Object types = ReflectUtil.readField(binding.client, "liX");
		Object clicks = ReflectUtil.readField(binding.client, "TYYlorta");
		if (types == null || clicks == null || click.index >= Array.getLength(types)
				|| click.index >= Array.getLength(clicks)) {
			return false;
		}
		Object type = Array.get(types, click.index);
		Object clickMask = Array.get(clicks, click.index);
		return type instanceof Enum && ((Enum<?>) type).name().equals("INTERFACE_ITEM_CLICK")
				&& clickMask != null && clickMask.getClass().getName().equals("com.roatpkz.client.game.motppxoh")
				&& ReflectUtil.readFieldInt(clickMask, "LKLeepc") == ITEM_CLICK_GROUP
				&& ReflectUtil.readFieldInt(clickMask, "shZcuht") == wanted.childIndex
				&& ReflectUtil.readFieldInt(clickMask, "gnAduWon") == 1
				&& ReflectUtil.readFieldInt(clickMask, "OpLIGq") == wanted.itemId
				&& ReflectUtil.readFieldInt(clickMask, "oMjHRUYV") == wanted.slot;
	}

	private XericSupplyCheck() {
	}
}
