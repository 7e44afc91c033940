/*
 * Writes a one-time diagnostic text file about the loaded client once the diagnostics system
 * property is set and widget 3214 exists. It records the login state and the input canvas,
 * reflected fields of a fixed list of widgets, each widget whose text contains target, and the NPC
 * and item ids whose names match a few search terms. The lines are then written as UTF-8 to
 * client-compatibility.txt in the script directory.
 */
package solritec.core;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class CompatibilityReport {
    /**
     * Set before any reflection runs, so a report that fails partway through is not retried on
     * later ticks.
     */
    private static boolean reported;


    static void tick() throws Exception {
        if (reported || !Boolean.getBoolean("solritec.diagnostics")) {
            return;
        }

        // The report waits until this widget is loaded, so calling tick every cycle costs little
        // until then.
        Object spellbook = ThievingAgent.getWidget(3214);

        if (spellbook == null) {
            return;
        }

        reported = true;
        List<String> lines = new ArrayList<>();
        lines.add("authenticated=" + ThievingAgent.getField2(ThievingAgent.client, "fc") + " state=" + ThievingAgent.gameState);
        lines.add("input=" + ThievingAgent.gameCanvas.getClass().getName() + " visible=" + ThievingAgent.gameCanvas.isShowing());

        for (int widgetId : new int[] {3214, 1688, 5609, 5610, 5611, 5612, 5613, 5614, 5615, 5616,
                5617, 5618, 5619, 18102, 22503}) {
            Object widget = ThievingAgent.getWidget(widgetId);

            if (widget != null) {
                lines.add("widget=" + widgetId
                        + " actions=" + ThievingAgent.getField2(widget, "N")
                        + " text=" + ThievingAgent.getField2(widget, "at")
                        + " tooltip=" + ThievingAgent.getField2(widget, "au")
                        + " script=" + Arrays.deepToString((int[][]) ThievingAgent.getField2(widget, "X"))
                        + " cmp=" + Arrays.toString((int[]) ThievingAgent.getField2(widget, "K"))
                        + ":" + Arrays.toString((int[]) ThievingAgent.getField2(widget, "I"))
                        + " items=" + Arrays.toString((int[]) ThievingAgent.getField2(widget, "az")));
            }
        }

        Object widgetTable = Class.forName("rs.n.e", false, ThievingAgent.clientLoader).getField("H")
                .get(null);

        // Scans the whole widget table and skips empty slots; matching ignores case, and the text
        // is passed through DailyLogic.clean before it is logged.
        for (int index = 0; index < Array.getLength(widgetTable); index++) {
            Object widget = Array.get(widgetTable, index);

            if (widget != null) {
                String text = String.valueOf(ThievingAgent.getField2(widget, "at"));

                if (text.toLowerCase(Locale.ROOT).contains("target")) {
                    lines.add("target-widget=" + index + " text=" + DailyLogic.clean(text));
                }
            }
        }

        Method npcLookup = Class.forName("rs.d.d", false, ThievingAgent.clientLoader)
                .getMethod("c", int.class);

        // Lookups that throw are skipped; after id 10000 the first failure ends the scan, so at
        // most 20000 ids are tried.
        for (int id = 0; id < 20_000; id++) {
            try {
                String name = String.valueOf(ThievingAgent.getField2(npcLookup.invoke(null, id), "o"));

                if (name.toLowerCase(Locale.ROOT).contains("impling")
                        || name.toLowerCase(Locale.ROOT).contains("guardian imp")) {
                    lines.add("npc=" + id + " name=" + name);
                }
            } catch (Exception ignored) {
                if (id > 10_000) {
                    break;
                }
            }
        }

        Method itemLookup = Class.forName("rs.d.k", false, ThievingAgent.clientLoader)
                .getMethod("f", int.class);

        // Same scan for items, with a cap of 40000 and a cutoff of 30000; two names must match
        // exactly, and the other terms as substrings.
        for (int id = 0; id < 40_000; id++) {
            try {
                String name = String.valueOf(ThievingAgent.getField2(itemLookup.invoke(null, id), "w"));
                String normalized = name.toLowerCase(Locale.ROOT);

                if (normalized.contains("impling")
                        || normalized.contains("butterfly net")
                        || normalized.equals("shark")
                        || normalized.contains("super restore")
                        || normalized.contains("karil")
                        || normalized.equals("barrows gloves")) {
                    lines.add("item=" + id + " name=" + name);
                }
            } catch (Exception ignored) {
                if (id > 30_000) {
                    break;
                }
            }
        }

        // Files.write replaces any earlier report with the same name.
        Files.write(ThievingAgent.scriptDirectory().resolve("client-compatibility.txt"), lines,
                StandardCharsets.UTF_8);
        ThievingAgent.log("Local client compatibility report written (no credentials).");
    }
}
