// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.api.widgets;

import java.awt.Rectangle;
import java.util.Collection;

public interface Widget {
	int getId();
	int getIndex();
	String getText();
	String getName();
	String getTargetVerb();
	String[] getActions();
	int getItemId();
	int getModelId();

	Widget getParent();
	Widget[] getChildren();
	Widget[] getStaticChildren();
	Widget[] getDynamicChildren();
	Widget[] getNestedChildren();
	boolean isHidden();
	boolean isSelfHidden();
	boolean isIf3();

	Rectangle getBounds();
	Collection<WidgetItem> getWidgetItems();
	Object[] getOnOpListener();
	Object[] getOnClickListener();
}
