package solritec.core;

import java.util.Random;

final class ViewPicker {
	enum View { WORLD, MINIMAP, NONE }

	View lastView = View.NONE;
	int streak;

	View choose(boolean worldAvailable, boolean minimapAvailable, Random random) {
		View selected;
		if (!worldAvailable && !minimapAvailable) {
			selected = View.NONE;
		} else if (!worldAvailable) {
			selected = View.MINIMAP;
		} else if (!minimapAvailable) {
			selected = View.WORLD;
		} else if (streak >= 2) {
			// After two picks of the same view, switch to the other one.
			selected = lastView == View.WORLD ? View.MINIMAP : View.WORLD;
		} else {
			selected = random.nextBoolean() ? View.WORLD : View.MINIMAP;
		}
		if (selected != View.NONE) {
			streak = selected == lastView ? streak + 1 : 1;
			lastView = selected;
		}
		return selected;
	}
}
