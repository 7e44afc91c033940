/*
 * Chooses offensive prayers for a combat style from the prayer book and two levels, then drives
 * the client so that only those prayers are active. A shared PrayerTracker refuses a prayer once
 * it has been switched on three times in 30 seconds, or once a removal message arrives soon after
 * activating it. refreshRejectedPrayers feeds chat game messages into that tracker. activateFor
 * and deactivateAll both route through applyPrayers with a client whose enable and disable consult
 * the tracker. reset replaces the tracker and clears the chat scanner.
 */
package solritec.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class PrayerSwitcher {

  interface PrayerClient {
    boolean available(String prayer) throws Exception;

    boolean active(String prayer) throws Exception;

    void disable(String prayer) throws Exception;

    void enable(String prayer) throws Exception;
  }

  /**
   * applyPrayers turns off any prayer on this list that is not selected, so a prayer missing from
   * this list is never turned off.
   */
  static final List<String> PRAYER_NAMES = List.of("Piety", "Chivalry",
      "Ultimate Strength", "Incredible Reflexes", "Eagle Eye", "Mystic Might",
      "Turmoil", "Leech Attack", "Leech Strength", "Leech Ranged",
      "Leech Magic", "Sap Warrior", "Sap Ranger", "Sap Mage");

  /**
   * A prayer added to rejectedPrayers stays there until reset installs a new tracker.
   */
  static final class PrayerTracker {
    private final Map<String, Deque<Long>> recentActivations = new HashMap<>();
    private final Set<String> rejectedPrayers = new HashSet<>();
    private String lastActivated;
    private long lastActivationTime;

    synchronized boolean isAllowed(String prayer) {
      return !rejectedPrayers.contains(prayer);
    }

    synchronized void forgetPrayer(String prayer) {
      recentActivations.remove(prayer);
      if (Objects.equals(lastActivated, prayer)) lastActivated = null;
    }

    /**
     * Keeps a 30-second sliding window of activation times. For example, with activations at 0,
     * 10000 and 20000, a call at 25000 finds 3 in the window and rejects the prayer for good. A
     * call at 30000 instead prunes the one at 0 and is allowed.
     */
    synchronized boolean tryActivate(String prayer, long now) {
      if (!isAllowed(prayer)) return false;
      Deque<Long> recent = recentActivations.computeIfAbsent(prayer,
          ignored -> new ArrayDeque<>());
      while (!recent.isEmpty() && now - recent.peekFirst() >= 30_000) {
        recent.removeFirst();
      }
      if (recent.size() >= 3) {
        rejectedPrayers.add(prayer);
        return false;
      }
      recent.addLast(now);
      lastActivated = prayer;
      lastActivationTime = now;
      return true;
    }

    /**
     * Links a removal message to the last activated prayer only if it arrives within 5 seconds
     * after that activation. Trailing periods or exclamation marks are stripped before the text is
     * compared. Clearing lastActivated means one message rejects at most one prayer.
     */
    synchronized String checkRemovedMessage(String message, long now) {
      if (lastActivated == null || now < lastActivationTime
          || now - lastActivationTime > 5000) return null;
      if (!SlayerTasks.normalize(message).replaceFirst("[.!]+$", "")
          .equals("this prayer has been removed from the game")) return null;
      String rejected = lastActivated;
      lastActivated = null;
      rejectedPrayers.add(rejected);
      return rejected;
    }
  }

  /**
   * Volatile because reset swaps in a new instance while other callers may be reading the field.
   */
  private static volatile PrayerTracker tracker = new PrayerTracker();
  private static final ChatParser prayerScanner = new ChatParser();

  private PrayerSwitcher() {}

  /**
   * Returns an empty list when the style is null or the book is not one of the three handled. The
   * 22500 book checks only the value passed as attack. For the other two books, melee with attack
   * 70 and strength 68 fails the Piety check (strength below 70) and gets Chivalry.
   */
  static List<String> prayersFor(GearSwitch.Style style, int prayerBook,
      int attack, int strength) {
    if (style == null) return List.of();
    if (prayerBook == 22500) {
      switch (style) {
        case MELEE:
          if (attack >= 95) return List.of("Turmoil");
          if (attack >= 82) return List.of("Leech Attack", "Leech Strength");
          if (attack >= 74) return List.of("Leech Attack");
          return List.of();
        case RANGED:
          return attack >= 76 ? List.of("Leech Ranged") : List.of();
        case MAGIC:
          return attack >= 78 ? List.of("Leech Magic") : List.of();
        default:
          return List.of();
      }
    }
    if (prayerBook != 43501 && prayerBook != 5608) return List.of();
    switch (style) {
      case MELEE:
        if (attack >= 70 && strength >= 70) return List.of("Piety");
        if (attack >= 60 && strength >= 65) return List.of("Chivalry");
        return attack >= 34 ? List.of("Ultimate Strength", "Incredible Reflexes")
            : List.of();
      case RANGED:
        return attack >= 44 ? List.of("Eagle Eye") : List.of();
      case MAGIC:
        return attack >= 45 ? List.of("Mystic Might") : List.of();
      default:
        return List.of();
    }
  }

  static void reset() {
    tracker = new PrayerTracker();
    prayerScanner.reset();
  }

  /**
   * Scans chat only while the client exists, the run is active and the mode is "cox". Otherwise it
   * resets the scanner, and any exception during a scan is ignored.
   */
  static void refreshRejectedPrayers() {
    if (ThievingAgent.client != null && ThievingAgent.running
        && ThievingAgent.mode.equals("cox")) {
      try {
        for (ChatParser.ChatMessage message
            : BarrowsProgress.collectItems(ThievingAgent.client, prayerScanner)) {
          if (!message.isGameMessage()) continue;
          String rejected = tracker.checkRemovedMessage(message.text,
              ThievingAgent.nowMillis());
          if (rejected != null) {
            ThievingAgent.log("CoX offensive prayer rejected by server; "
                + "disabled for this test: " + rejected);
          }
        }
      } catch (Exception ignored) {}
    } else prayerScanner.reset();
  }

  /**
   * Disables unwanted prayers before enabling selected ones. Each selected prayer must be
   * available and must read as active right after the enable, or the run stops.
   */
  static void applyPrayers(PrayerClient client, List<String> selected)
      throws Exception {
    for (String prayer : PRAYER_NAMES) {
      if (selected.contains(prayer) || !client.available(prayer)
          || !client.active(prayer)) continue;
      client.disable(prayer);
    }
    for (String prayer : selected) {
      if (!client.available(prayer)) {
        throw new ThievingAgent.RunStopException(
            "The selected CoX offensive prayer is unavailable: " + prayer);
      }
      if (!client.active(prayer)) client.enable(prayer);
      if (!client.active(prayer)) {
        throw new ThievingAgent.RunStopException(
            "The native client did not acknowledge " + prayer + ".");
      }
    }
  }

  private static PrayerClient clientFor(long runToken) {
    return new PrayerClient() {
      @Override
      public boolean available(String prayer) throws Exception {
        return SpawnActions.findPrayerWidget(prayer) >= 0;
      }

      @Override
      public boolean active(String prayer) throws Exception {
        return SpawnActions.isPrayerActive(prayer);
      }

      @Override
      public void disable(String prayer) throws Exception {
        // Rejected prayers are left as they are. History is cleared only when the client confirms
        // the prayer went off.
        if (!tracker.isAllowed(prayer)) return;
        SpawnActions.disablePrayer(runToken, prayer);
        if (!SpawnActions.isPrayerActive(prayer)) tracker.forgetPrayer(prayer);
      }

      @Override
      public void enable(String prayer) throws Exception {
        // Stops the run rather than sending another enable once the tracker refuses the prayer.
        if (!tracker.tryActivate(prayer, ThievingAgent.nowMillis())) {
          throw new ThievingAgent.RunStopException(
              "CoX offensive prayer repeatedly reset: " + prayer
                  + ". No further activation was sent.");
        }
        SpawnActions.enablePrayer(runToken, prayer);
      }
    };
  }

  static void activateFor(long runToken, GearSwitch.Style style)
      throws Exception {
    // The values passed as attack and strength come from statValue(5) and statValue(1).
    List<String> desired = prayersFor(style, SpawnActions.activePrayerBook(),
        SpawnActions.statValue(5), SpawnActions.statValue(1));
    List<String> allowed = new ArrayList<>(desired);
    // Rejected prayers are dropped before applying, so applyPrayers does not stop the run over a
    // prayer the tracker will refuse.
    allowed.removeIf(prayer -> !tracker.isAllowed(prayer));
    applyPrayers(clientFor(runToken), allowed);
  }

  /**
   * With nothing selected, every listed prayer that is active is turned off, except rejected ones,
   * which disable skips.
   */
  static void deactivateAll(long runToken) throws Exception {
    applyPrayers(clientFor(runToken), List.of());
  }
}
