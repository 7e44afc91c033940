/*
 * Finds the button for a protection prayer and turns that prayer on by clicking the button until
 * its varp reads non-zero. locate scans the client's widget array once per level and caches the
 * widget index and varp in located. activateProtectionPrayer reads the varp array on every call
 * and clicks at most once per RECEIPT_WAIT_MS, recording each accepted click in clickedAt. Both
 * maps are static and have no lock, and activateProtectionPrayer calls checkGameThread before it
 * touches them.
 */
package solritec.core;

import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the Impact prayer button of a protection prayer and the varp its first script reads
 * (block {5, varp, ...}), and turns the prayer on through the button's own menu row. The client's
 * varps are its int[] V; the button's text is widget h or M (String), its script widget W
 * (int[][]).
 */
final class VarpLocator {
    /**
     * Pairs the matched widget's index in the widget array with the varp id from its first script
     * block. Both values come from locate and are not checked again later.
     */
    static final class PrayerButton {
        final int widget;
        final int varp;

        PrayerButton(int widget, int varp) {
            this.widget = widget;
            this.varp = varp;
        }
    }

    /**
     * Per-level cache filled by locate. An entry is removed only when activateProtectionPrayer
     * finds no widget at its index. A failed scan is not cached.
     */
    static final Map<TrainerConfig.PrayerLevel, PrayerButton> located =
            new EnumMap<>(TrainerConfig.PrayerLevel.class);
    /** A click waits this long for its varp before the button is clicked again (a second click would toggle it off). */
    static final long RECEIPT_WAIT_MS = 1_800L;
    /**
     * Time of the last accepted click for each level. A missing entry reads as 0, so the first
     * click is never held back.
     */
    static final Map<TrainerConfig.PrayerLevel, Long> clickedAt =
            new EnumMap<>(TrainerConfig.PrayerLevel.class);

    private VarpLocator() {}

    /**
     * Every level except MELEE and MAGIC maps to the missiles name, NONE included. The names are
     * lower case to match the lower-cased widget text.
     */
    static String prayerName(TrainerConfig.PrayerLevel level) {
        return level == TrainerConfig.PrayerLevel.MELEE ? "protect from melee"
                : level == TrainerConfig.PrayerLevel.MAGIC ? "protect from magic"
                : "protect from missiles";
    }

    /**
     * Returns the cached button when there is one. Otherwise it joins the cleaned h and M text of
     * each widget, lower-cases it, and keeps the first widget that contains the prayer name and
     * passes the opcode check. It returns null when the array is missing or nothing matches, so
     * the scan runs again on the next call.
     */
    static PrayerButton locate(ImpactTrainerBridge game, TrainerConfig.PrayerLevel level) throws Exception {
        PrayerButton cached = located.get(level);
        if (cached != null) return cached;
        // Static field, so it is read with a null receiver.
        Object[] widgets = (Object[]) game.gameState.widgetsField.get(null);
        if (widgets == null) return null;
        String name = prayerName(level);
        // The scan stops after 100000 entries even if the array is longer.
        for (int i = 0; i < Math.min(100000, widgets.length); i++) {
            Object widget = widgets[i];
            if (widget == null) continue;
            String text = (FairyTreeTeleporter.cleanText(game.gameState.getField(widget, "h", String.class))
                    + " " + FairyTreeTeleporter.cleanText(game.gameState.getField(widget, "M", String.class)))
                    .toLowerCase(Locale.ROOT);
            if (!text.contains(name)) continue;
            int[][] scripts = (int[][]) game.gameState.getField(widget, "W", int[][].class);
            // Only buttons whose first script block reads a varp (opcode 5) are prayer toggles.
            if (scripts == null || scripts.length == 0 || scripts[0] == null
                    || scripts[0].length < 2 || scripts[0][0] != 5) continue;
            // scripts[0][1] is the operand that follows opcode 5 and is used as the varp index.
            PrayerButton button = new PrayerButton(i, scripts[0][1]);
            located.put(level, button);
            return button;
        }
        return null;
    }

    /**
     * True once the prayer's varp reads active. While it is off this clicks the button and
     * returns false, so the caller checks again on a later tick.
     */
    static boolean activateProtectionPrayer(ImpactTrainerBridge game, TrainerConfig.PrayerLevel level)
            throws Exception {
        game.checkGameThread();
        // A null level or NONE means no prayer is wanted, so it counts as already done.
        if (level == null || level == TrainerConfig.PrayerLevel.NONE) return true;
        PrayerButton button = locate(game, level);
        if (button == null) return false;
        Field varpField = ImpactTrainerBridge.findField(game.target.getClass(), "V", int[].class);
        int[] varps = (int[]) varpField.get(game.target);
        // A varp id outside the array returns false instead of throwing, so the caller simply
        // tries again later.
        if (varps == null || button.varp < 0 || button.varp >= varps.length) return false;
        if (varps[button.varp] != 0) return true;
        long now = System.currentTimeMillis();
        // Example: a click at 10000 ms and a check at 11000 ms give 1000 < 1800, so no second
        // click is sent.
        if (now - clickedAt.getOrDefault(level, 0L) < RECEIPT_WAIT_MS) return false;
        Object widget = game.gameState.widgetAt(button.widget);
        // The cached index no longer resolves, so the entry is dropped and the next call scans
        // again.
        if (widget == null) {
            located.remove(level);
            return false;
        }
        String action = FairyTreeTeleporter.cleanText(game.gameState.getField(widget, "M", String.class));
        // The option is the M text, or the h text when M is empty. The click time is stored only
        // when selectOption reports success, so a failed click can be retried on the next call.
        if (game.gameState.selectOption(button.widget, action.isEmpty()
                ? FairyTreeTeleporter.cleanText(game.gameState.getField(widget, "h", String.class))
                : action)) {
            clickedAt.put(level, now);
        }
        return false;
    }
}
