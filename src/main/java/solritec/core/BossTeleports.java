/*
 * Opens the boss teleport menu from the active spellbook and selects the Zulrah destination from
 * its paged list. openBossTeleports tries native sidebar buttons first and falls back to a pattern
 * click in the spellbook root. teleportToZulrah scans pages, selects the Zulrah row, waits for
 * confirmation and only then sends the teleport command. It throws RunStopException whenever a
 * step cannot be confirmed.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class BossTeleports {
  /**
   * Maps a spellbook id to the sidebar widget that holds its boss button, and two book ids share
   * one target. Any other book yields -1, which isBossTeleportButton rejects through its
   * non-negative check.
   */
  static int expectedSidebar(int spellbookId) {
    return spellbookId == 1151 ? 1170 : spellbookId == 12855 || spellbookId == 12424 ? 13053 : spellbookId == 29999 ? 30083 : -1;
  }

  static boolean isBossTeleportButton(int spellbookId, int sidebarTabId, int actionWidgetId) {
    // Action ids of 2000 or more are folded down so both ranges compare against the same two ids;
    // for example, 2646 becomes 646, while 1999 stays unchanged.
    int generic = actionWidgetId >= 2000 ? actionWidgetId - 2000 : actionWidgetId;
    return sidebarTabId == expectedSidebar(spellbookId) && sidebarTabId >= 0 && (generic == 315 || generic == 646);
  }

  static List<Integer> findExpectedButtons(int spellbookId) throws Exception {
    List<Integer> found = new ArrayList<>();
    int expected = expectedSidebar(spellbookId);
    for (int panel : BankHelper.collectReachable(spellbookId)) if (panel == expected) found.add(panel);
    return found;
  }

  static boolean openBossTeleports(long runId, int spellbookId) throws Exception {
    // Each candidate only accepts a menu entry on that same panel whose action id passes
    // isBossTeleportButton, and the first success ends the method.
    for (int panel : findExpectedButtons(spellbookId)) {
      boolean opened = BankHelper.tryInteract(runId, spellbookId, panel, unused -> true, (option, actionWidgetId, param1, param2, widgetId) -> widgetId == panel && isBossTeleportButton(spellbookId, panel, actionWidgetId), () -> {
      });
      if (opened) {
        ThievingAgent.log("Boss Teleports opened through native spellbook=" + spellbookId + " button=" + panel);
        return true;
      }
    }
    // If no native button opened, the fallback clicks whatever matches the bosses pattern in the
    // root. On failure, the log records the active and expected sidebar to show why.
    boolean legacy = BankHelper.clickInRoot(runId, spellbookId, ImplingTeleports.TeleportKind.BOSSES::matchesPattern);
    if (!legacy)
      ThievingAgent.log("Boss Teleports not dispatched: book=" + spellbookId + " activeSidebar=" + BankHelper.getResolvedId() + " expected=" + expectedSidebar(spellbookId) + " present=" + findExpectedButtons(spellbookId));
    return legacy;
  }

  /**
   * Rows are widgets in the inclusive id window 60412 to 60424 whose field M reads 1 and whose
   * normalized Q text is "selectthisteleport".
   */
  static List<Integer> findSelectTeleportRows(int root) throws Exception {
    List<Integer> rows = new ArrayList<>();
    for (int id : BankHelper.collectReachable(root)) if (id >= 60412 && id <= 60424) {
      Object node = ThievingAgent.getWidget(id);
      if (ThievingAgent.toInt(ThievingAgent.getField2(node, "M")) == 1 && ImplingTeleports.normalize(String.valueOf(ThievingAgent.getField2(node, "Q"))).equals("selectthisteleport"))
        rows.add(id);
    }
    return rows;
  }

  static boolean isTeleportToBossCommand(String option) {
    return ImplingTeleports.normalize(option).matches("teleport(?:toboss)?");
  }

  static void teleportToZulrah(long runId, ThievingAgent.Action action) throws Exception {
    ImplingTeleports.openSpellbookKind(runId, ImplingTeleports.TeleportKind.BOSSES);
    // Each page's row text is remembered, so a repeated page (wrapped or stalled navigation) stops
    // the loop instead of cycling. Twelve passes bound the scan otherwise.
    Set<String> pages = new HashSet<>();
    for (int page = 0; page < 12; page++) {
      int root = ImplingTeleports.root();
      String rows = ImplingTeleports.readTeleportRows(root);
      if (!pages.add(rows)) break;
      for (int row : findSelectTeleportRows(root)) if (isZulrahLabel(BankHelper.getItemName(row))) {
        // After selection, widget 60405 must read Zulrah within 4000 ms. The button is pressed
        // only while that label and the bosses menu are still open, so a switched menu stops the
        // run rather than teleporting elsewhere.
        if (!BankHelper.clickItemWhere(runId, root, row, BossTeleports::isZulrahLabel, option -> ImplingTeleports.normalize(option).equals("selectthisteleport")))
          throw new ThievingAgent.RunStopException("The Zulrah teleport row could not be selected.");
        ThievingAgent.waitUntil(runId, () -> isZulrahLabel(BankHelper.getItemName(60405)), 4000L, "The teleport menu did not confirm Zulrah.");
        if (!BankHelper.tryInteractWhere(runId, root, 60448, option -> isTeleportToBossCommand(option) && isZulrahMenuOpen(root), option -> ImplingTeleports.normalize(option).equals("teleporttoboss"), action))
          throw new ThievingAgent.RunStopException("The confirmed Zulrah teleport button was unavailable.");
        return;
      }
      if (!BankHelper.clickInRoot(runId, root, ImplingTeleports::isPageNavigation)) break;
      ThievingAgent.waitUntil(runId, () -> !ImplingTeleports.readTeleportRows(ImplingTeleports.root()).equals(rows), 4000L, "Boss Teleports did not change page.");
    }
    throw new ThievingAgent.RunStopException("Zulrah was not found in the current Boss Teleports menu; no other destination was clicked.");
  }

  static boolean isZulrahLabel(String text) { return ImplingTeleports.normalize(text).equals("zulrah"); }

  /**
   * Any exception while reading the widgets, such as a widget that has gone away, counts as the
   * menu being closed.
   */
  private static boolean isZulrahMenuOpen(int root) {
    try {
      return isZulrahLabel(BankHelper.getItemName(60405)) && ImplingTeleports.isNetworkOpen(root, ImplingTeleports.TeleportKind.BOSSES);
    } catch (Exception staleWidget) {
      return false;
    }
  }

  private BossTeleports() {}
}
