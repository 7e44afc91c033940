// Stand-in for a BattleScape interface component (RSWidget). Scenario keys, for widget.G.C=text:
// widget.G.C.name, .actions (a;b;c), .hidden, .if3, .index, .item, .type (the client's button
// type, field2660), .spell (field2781), .bounds (x,y,w,h), .parent (G.C), .listener (true: an
// onOp listener the agent runs as a script event). The obfuscated fields are public, as the
// client's are.
package bs;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetItem;
import net.runelite.rs.api.RSWidget;

/**
 * Builds a widget from scenario keys under widget.G.C, with a default for every key. It looks up
 * its parent and children by id in the client's widget map, not through stored references.
 */
public final class GameWidget implements RSWidget {
	private final GameClient client;
	private final int id;
	public volatile String text;
	public volatile String name;
	public volatile String[] actions;
	public volatile boolean hidden;
	public volatile boolean if3;
	public volatile int index;
	public volatile int itemId;
	public volatile int modelType;
	public volatile Rectangle bounds;
	public volatile int parentId;
	public volatile Object[] onOpListener;
	public int field2660;
	public String field2781 = "";
	public String field2780 = "";

	GameWidget(final GameClient client, final int group, final int child, final Properties scenario, final String key) {
		this.client = client;
		// The group goes in the high 16 bits and the child in the low 16: group 149, child 0 gives
		// 9764864.
		this.id = group << 16 | child;
		text = scenario.getProperty(key, "");
		name = scenario.getProperty(key + ".name", "");
		actions = GameClient.list(scenario.getProperty(key + ".actions", ""), ";").toArray(new String[0]);
		hidden = Boolean.parseBoolean(scenario.getProperty(key + ".hidden", "false"));
		if3 = Boolean.parseBoolean(scenario.getProperty(key + ".if3", "false"));
		index = GameClient.num(scenario, key + ".index", -1);
		itemId = GameClient.num(scenario, key + ".item", -1);
		field2660 = GameClient.num(scenario, key + ".type", 0);
		field2781 = scenario.getProperty(key + ".spell", "");
		final List<String> box = GameClient.list(scenario.getProperty(key + ".bounds", "10,10,40,20"), ",");
		bounds = new Rectangle(Integer.parseInt(box.get(0)), Integer.parseInt(box.get(1)), Integer.parseInt(box.get(2)),
				Integer.parseInt(box.get(3)));
		final String parent = scenario.getProperty(key + ".parent");
		parentId = parent == null ? -1 : Integer.parseInt(parent.split("\\.")[0]) << 16 | Integer.parseInt(parent.split("\\.")[1]);
		// The listener array holds only this widget's id.
		onOpListener = Boolean.parseBoolean(scenario.getProperty(key + ".listener", "false")) ? new Object[] {id} : null;
	}

	@Override public int getId() { return id; }
	@Override public int getIndex() { return index; }
	@Override public String getText() { return text; }
	@Override public String getName() { return name; }
	@Override public String getTargetVerb() { return ""; }
	@Override public String[] getActions() { return actions; }
	@Override public int getItemId() { return itemId; }
	@Override public int getModelId() { return -1; }
	@Override public int getModelType() { return modelType; }
	@Override public Widget getParent() { return parentId < 0 ? null : client.widgets.get(parentId); }

	@Override
	public Widget[] getChildren() {
		final List<Widget> children = new ArrayList<>();
		// Children are found by scanning every widget for this id as parent.
		for (final GameWidget widget : client.widgets.values()) {
			if (widget.parentId == id) {
				children.add(widget);
			}
		}
		return children.toArray(new Widget[0]);
	}

	@Override public Widget[] getStaticChildren() { return getChildren(); }
	/**
	 * Dynamic children, nested children and widget items are always empty in this stub.
	 */
	@Override public Widget[] getDynamicChildren() { return new Widget[0]; }
	@Override public Widget[] getNestedChildren() { return new Widget[0]; }

	@Override
	public boolean isHidden() {
		final Widget parent = getParent();
		return hidden || parent != null && parent.isHidden();
	}

	@Override public boolean isSelfHidden() { return hidden; }
	@Override public boolean isIf3() { return if3; }
	@Override public Rectangle getBounds() { return bounds; }
	@Override public Collection<WidgetItem> getWidgetItems() { return new ArrayList<>(); }
	@Override public Object[] getOnOpListener() { return onOpListener; }
	@Override public Object[] getOnClickListener() { return null; }
}
