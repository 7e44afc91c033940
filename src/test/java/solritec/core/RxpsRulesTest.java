/*
 * Runs BarrowsController against a dynamic proxy of BarrowsClient whose answers come from a few
 * fields: tile, hp, npcs, chat, prayer, dialogue, crypt and chestRoom. Calls such as walk,
 * consume, object, attack and choose change those fields and append to log. Each test ticks the
 * controller once per simulated second, then checks the log, the note and the counters. Digging on
 * a brother's mound enters his crypt, and searching there raises him or, for the tunnel brother,
 * offers the tunnel. The chest raises the tunnel brother once and is looted after that.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import solritec.core.BarrowsController.BarrowsClient;
import solritec.core.BarrowsController.BarrowsSettings;
import solritec.core.BarrowsHelper.Brother;

/** RXPS Barrows controller stage rules, on a small world that answers its host calls as the server would. */
class RxpsRulesTest {
    /**
     * log holds each host call as text; each messages call drains chat, so every message is seen
     * once.
     */
    final List<String> log = new ArrayList<>(), chat = new ArrayList<>();
    final List<RxpsClient.Npc> npcs = new ArrayList<>();
    final List<RxpsClient.Item> inventory = List.of(item(952, "Spade", "Dig"), item(7946, "Monkfish", "Eat"),
            item(2434, "Prayer potion(4)", "Drink"));
    /**
     * The starting tile; walk replaces it, and at(tile) maps it to the brother whose mound it is.
     */
    Point tile = new Point(3565, 3300);
    /**
     * crypt is the brother whose crypt the player is in, null above ground; tunnel is the brother
     * whose sarcophagus offers the hidden tunnel, Karil here.
     */
    Brother crypt, tunnel = Brother.KARIL;
    String prayer = "", dialogue = "";
    /**
     * travels is what home and travel return; false makes every travel attempt fail.
     */
    boolean chestRoom, risen, travels = true;
    int hp = 99;

    @SuppressWarnings("unchecked")
    BarrowsController controller(int maxChests) {
        BarrowsClient client = (BarrowsClient) Proxy.newProxyInstance(BarrowsClient.class.getClassLoader(),
                new Class<?>[] {BarrowsClient.class}, (proxy, method, a) -> switch (method.getName()) {
            case "loggedIn" -> true;
            case "tile" -> tile;
            // Only skill 3 follows hp; every other level and every maximum is 99.
            case "level" -> (int) a[0] == 3 ? hp : 99;
            case "maximum" -> 99;
            case "inventory" -> inventory;
            case "npcs" -> new ArrayList<>(npcs);
            // Returns a copy, then clears chat.
            case "messages" -> { List<String> now = new ArrayList<>(chat); chat.clear(); yield now; }
            // Only names accepted by the controller's predicate are returned; each object offers
            // Search, Climb-up and Open and sits on the player's tile.
            case "objects" -> (chestRoom ? List.of("Chest") : crypt != null ? List.of("Sarcophagus", "Staircase") : List.<String>of())
                    .stream().filter((Predicate<String>) a[0]).map(name -> new RxpsClient.ObjectInfo(null, 0, 0, name,
                            new String[] {"Search", "Climb-up", "Open"}, tile)).toList();
            case "dialogue" -> dialogue;
            case "travelState" -> "closed";
            case "walk" -> { tile = (Point) a[0]; log.add("walk " + at(tile)); yield true; }
            case "consume" -> { log.add(a[1] + " " + ((RxpsClient.Item) a[0]).name);
                if (a[1].equals("Eat")) hp = 99;
                // Digging on a mound tile records that brother in crypt and moves the player to
                // 3556,9716; digging anywhere else leaves crypt null and the tile unchanged.
                if (a[1].equals("Dig") && (crypt = at(tile)) != null) tile = new Point(3556, 9716); yield true; }
            // Returns whether that prayer was already on, then makes it the one active prayer.
            case "prayer" -> { boolean on = prayer.equals(a[0]); prayer = (String) a[0]; yield on; }
            case "object" -> act(((RxpsClient.ObjectInfo) a[0]).name);
            // substring(13) drops "Protect from ", so Protect from Melee logs as Melee; the
            // brother is removed, so attacking him reports true only the first time.
            case "attack" -> { log.add(((RxpsClient.Npc) a[0]).name + "/" + prayer.substring(13)); yield npcs.remove(a[0]); }
            case "choose" -> { chestRoom = ((Predicate<String>) a[0]).test("Yes, I'm fearless.");
                log.add(chestRoom ? "enter tunnel" : "decline"); dialogue = ""; yield true; }
            case "advance" -> { dialogue = ""; yield true; }
            case "home", "travel" -> { log.add(method.getName()); yield travels; }
            // Any other call gets an empty list, false, 0 or null, chosen by its return type.
            default -> method.getReturnType() == List.class ? List.of() : method.getReturnType() == boolean.class ? false
                    : method.getReturnType() == int.class ? 0 : null;
        });
        // Only maxChests differs between tests: 1 ends the run after one chest, and 0 sets no
        // limit, as the first two tests show.
        return new BarrowsController(client, new BarrowsSettings("Monkfish", 12, 4, maxChests, 50, 20, false, "Barrows"));
    }

    /** Searching a sarcophagus raises its brother (or hints the tunnel); the chest first raises the tunnel brother. */
    boolean act(String object) {
        // Climbing the staircase puts the player back on that brother's mound and leaves the
        // crypt.
        if (object.equals("Staircase")) { tile = crypt.location; crypt = null; }
        else if (object.equals("Chest") && !risen) { risen = true; npcs.add(npc(tunnel)); }
        else if (object.equals("Chest")) chat.add("You have looted the Barrows chest!");
        else if (crypt == tunnel) dialogue = "You've found a hidden tunnel, do you want to enter?";
        else npcs.add(npc(crypt));
        return true;
    }

    /** Ticks once a second until the run stops or {@code done}; gives the last tick's time. */
    long run(BarrowsController controller, long from, long until, Predicate<BarrowsController> done) throws Exception {
        // Time steps by 1 000 ms from from up to until inclusive; the result is the tick at which
        // the run went inactive or done held, otherwise until.
        for (long now = from; now <= until; now += 1_000) {
            controller.tick(now);
            if (!controller.active || done.test(controller)) return now;
        }
        return until;
    }
    /**
     * Matching lines, in log order, joined by a comma and a space.
     */
    String logged(String regex) { return String.join(", ", log.stream().filter(line -> line.matches(regex)).toList()); }

    @Test
    void brothersDharokToAhrimUnderTheirPrayersThenTunnelBrotherAndChestUpToTheLimit() throws Exception {
        BarrowsController controller = controller(1);
        controller.start(0);
        // With no done condition, the run must end by itself within 900 s.
        run(controller, 0, 900_000, c -> false);
        assertEquals("Barrows finished: 1 chests looted.", controller.note);
        // On the first visit Karil's sarcophagus only offers the tunnel, which is declined; after
        // the other five brothers, the second visit to Karil enters it.
        assertEquals("walk Dharok, walk Guthan, walk Karil, decline, walk Torag, walk Verac, walk Ahrim, walk Karil, enter tunnel",
                logged("walk .*|decline|enter tunnel"));
        // Each brother is fought under his own prayer; Karil, raised by the chest, comes last,
        // under Missiles.
        assertEquals("Dharok/Melee, Guthan/Melee, Torag/Melee, Verac/Melee, Ahrim/Magic, Karil/Missiles", logged(".*/.*"));
        assertEquals(6, controller.brothersConfirmed);
    }

    @Test
    void withoutALimitTheChestSendsTheRunHomeToRestockAndLowHpEats() throws Exception {
        BarrowsController controller = controller(0);
        controller.start(0);
        // Set after start: 45 of 99 is under the 50% that the assertion message names, so the
        // first eat follows the dig.
        hp = 45;
        run(controller, 0, 900_000, c -> c.chestsLooted > 0 && log.contains("home"));
        assertEquals(BarrowsController.State.HOME, controller.state);
        assertTrue(logged("walk .*|home").endsWith("walk Karil, home"), "home after the chest, not to the next mound");
        assertEquals("walk Dharok, Dig Spade, Eat Monkfish", String.join(", ", log.subList(0, 3)), "eats in the crypt below 50% HP");
    }

    @Test
    void aStageTimesOutButPausedTimeDoesNotCount() throws Exception {
        BarrowsController controller = controller(0);
        // 3087,3496 is no mound tile, and with travels false home and travel never succeed, so the
        // stage cannot complete.
        tile = new Point(3087, 3496);
        travels = false;
        controller.start(0);
        run(controller, 0, 40_000, c -> false);
        // Paused from 40 s to 200 s; these 160 s must not count toward the stage.
        controller.setPaused(true, 40_000);
        controller.setPaused(false, 200_000);
        run(controller, 200_000, 245_000, c -> false);
        assertTrue(controller.active, "40 s before and 45 s after the pause are within the 90 s stage limit");
        // Stage time at 250 000 is 40 s plus 50 s, exactly 90 s, and the run stays active; at 251
        // 000 it is 91 s, so that tick stops the run and run returns 251 000.
        assertEquals(251_000, run(controller, 246_000, 300_000, c -> false));
        assertEquals("Barrows stopped: travel was not confirmed in time (closed).", controller.note);
    }

    /**
     * Each item has a single action, which consume receives as its second argument.
     */
    static RxpsClient.Item item(int id, String name, String action) { return new RxpsClient.Item(id, 0, 1, name, new String[] {action}); }
    /**
     * Every raised brother appears at 3556,9718 under his brotherName.
     */
    static RxpsClient.Npc npc(Brother brother) { return new RxpsClient.Npc(null, 0, 10, 10, brother.brotherName, new Point(3556, 9718)); }
    /**
     * null when the tile is no brother's location.
     */
    static Brother at(Point tile) { return List.of(Brother.values()).stream().filter(b -> b.location.equals(tile)).findFirst().orElse(null); }
}
