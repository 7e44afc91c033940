/*
 * Tests the Impact combat trainer in two layers. The first test goes through the real sidebar with
 * an admin lease: the combat task appears, Play turns on the chosen protection prayer, and only
 * once varp 83 reads on does it attack the nearest Goblin. Its finally block restores the Rock
 * crabs engine and the empty world for the other Impact tests. The remaining tests drive
 * CombatTrainer directly through World, a fake TrainerActions that records every action as a
 * string, so each rule is checked from one start and one tick.
 */
package solritec.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.util.*;
import javax.swing.*;
import org.junit.jupiter.api.Test;
import solritec.core.RockCrabTask.*;
import solritec.core.TrainerConfig.*;

/** The private Impact combat trainer past the gate (the test's own admin lease), then its rules. */
class ImpactCombatTrainerTest {
    /** The lease the launcher's membership service hands an administrator with the combat test granted. */
    static void adminLease(boolean active) {
        // Every key (active, admin and the grant) carries the same flag, so adminLease(false)
        // removes the whole lease in one response.
        Properties response = new Properties();
        for (String key : new String[] {"active", "admin", "grant.impact.combat"})
            response.setProperty(key, Boolean.toString(active));
        // Valid for 60 s from now, longer than any wait in the test.
        response.setProperty("validUntil", Long.toString(System.currentTimeMillis() + 60_000L));
        response.setProperty("rightsVersion", "1");
        MembershipGate.applyProperties(response, System.currentTimeMillis(), false);
    }

    @Test
    void playAttacksTheConfiguredNpcWithTheProtectionPrayer() throws Exception {
        var sidebar = ImpactStandIn.start();
        // Goblins at 55 and 58 past an awake Rock crab at 52; Protect from Melee's button reads varp 83.
        ImpactStandIn.change("player.x=50", "player.y=50", "player.target=-1", "level.3=99,99", "level.5=70,70",
                "npc.2=Goblin,55,50", "npc.3=Goblin,58,50", "npc.4=Rock crab,52,50", "npc.4.actions=Attack,,,,Examine",
                "widget.600=Protect from Melee", "widget.600.scripts=5,83", "varp.83=0");
        // Same argument order as World.tick, so this sets radius 10, eating at 50 % and the MELEE
        // prayer.
        TrainerConfig.save(new TrainerSettings("Monsters", "Goblins", "Goblin", "Shark", "", 10, 50,
                true, true, true, false, BoostLevel.NONE, PrayerLevel.MELEE));
        ImpactAgent.fighterConfig = TrainerConfig.load(); // what Configure's OK does after saving
        @SuppressWarnings("unchecked")
        JList<Server.ServerTask> list = ImpactStandIn.find(sidebar, JList.class, l -> true);
        try {
            adminLease(true);
            // The combat task appears as a second list entry only after the lease is applied, so
            // the test waits for it.
            ImpactStandIn.waitFor("the admin task", 5_000, () -> list.getModel().getSize() == 2);
            assertEquals("combat", list.getModel().getElementAt(1).id);
            SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
            AbstractButton play = ImpactStandIn.button(sidebar, "Play");
            ImpactStandIn.waitFor("Play to be enabled", 5_000, play::isEnabled);
            int from = ImpactStandIn.lines.size();
            SwingUtilities.invokeAndWait(play::doClick);
            // The prayer is clicked through its button row; nothing is attacked until its varp reads on.
            assertEquals("ACTION menu \"Protect from Melee\" op=315 id=0 a=0 b=600", ImpactStandIn.action(from, "menu"));
            ImpactStandIn.waitFor("the receipt", 5_000, () -> ImpactStandIn.status().startsWith("Waiting for the native prot"));
            assertTrue(ImpactStandIn.lines.subList(from, ImpactStandIn.lines.size()).stream().noneMatch(l -> l.contains("Attack")));
            ImpactStandIn.change("varp.83=1");
            // The Goblin at 55 is chosen over the one at 58, and the awake Rock crab at 52 is
            // skipped because it is not the configured NPC.
            assertEquals("ACTION menu \"Attack Goblin\" op=20 id=2 a=55 b=50", ImpactStandIn.action(from, "menu \"Attack"));
            ImpactStandIn.waitFor("the trainer's attack status", 5_000, () -> ImpactStandIn.status().equals("Attacking Goblin."));
        } finally {
            SwingUtilities.invokeAndWait(ImpactStandIn.button(sidebar, "Stop bot")::doClick);
            ImpactStandIn.waitFor("the trainer to stop", 5_000, () -> !ImpactAgent.engine.active);
            adminLease(false);
            ImpactStandIn.waitFor("the admin task to go", 5_000, () -> list.getModel().getSize() == 1);
            // Leave the world and the idle Rock crabs engine the other Impact tests start from.
            ImpactStandIn.change("npc.2=", "npc.3=", "npc.4=");
            // The engine is swapped through ImpactAgent.commands rather than assigned from the
            // test thread.
            ImpactAgent.commands.add(() -> ImpactAgent.engine = new RockCrabTask(ImpactAgent.game, ImpactAgent.config));
            ImpactStandIn.waitFor("Rock crabs", 5_000, () -> !(ImpactAgent.engine instanceof CombatTrainer));
        }
    }

    /** A world for the trainer's rules (player at 50,50, 40 max HP, 70 max prayer; NPCs "name@x" on row 50). */
    static final class World implements CombatTrainer.TrainerActions {
        final Snapshot s = new Snapshot();
        /**
         * Every action the trainer takes, in order; the tests compare this list.
         */
        final List<String> done = new ArrayList<>();
        /**
         * Returned by protect; false keeps the prayer from counting as on.
         */
        boolean prayerOn = true;
        CombatTrainer trainer;
        World(int hp, int prayer, String... npcs) {
            s.logged = true; s.position = new Point(50, 50); s.hp = hp; s.maxHp = 40; s.prayer = prayer; s.maxPrayer = 70;
            // Each string is name@x: the whole string becomes the key, the part before @ the name,
            // and the tile is (x, 50).
            for (String n : npcs) s.npcs.add(new Npc(n, s.npcs.size(), n.split("@")[0], new Point(Integer.parseInt(n.split("@")[1]), 50)));
        }
        /**
         * Items differ only by name and their single action, so the trainer has to choose by
         * those.
         */
        World item(String name, String action) { s.inventory.add(new InventoryItem(7, s.inventory.size(), 1, name, new String[] {action})); return this; }
        public Snapshot snapshot() { return s; }
        /**
         * attack forwards to attackConfigured, so both record the same attack line.
         */
        public boolean attack(Npc npc) { return attackConfigured(npc, "Rock crab"); }
        public boolean attackConfigured(Npc npc, String name) { return done.add("attack " + npc.key); }
        public boolean protect(PrayerLevel level) { done.add("protect " + level); return prayerOn; }
        public boolean travel(String category, String destination) { return done.add("travel"); }
        public boolean consume(InventoryItem item, String action) { return done.add(action + " " + item.name); }
        public boolean take(GroundItem item) { return done.add("take " + item.name); }
        public boolean walk(Point tile) { return done.add("walk " + tile.x + "," + tile.y); }
        /** Starts a Goblin trainer (radius 10, eat at 65 %, no travel) and runs one tick {@code after} ms later. */
        World tick(long after, PrayerLevel prayer, String food, String loot) throws Exception {
            trainer = new CombatTrainer(this, new TrainerSettings("Monsters", "Goblins", "Goblin", food, loot, 10, 65,
                    false, false, false, false, BoostLevel.NONE, prayer));
            // The trainer starts at 1,000 ms and ticks after ms later, so after sets how long the
            // session has been running when the tick decides.
            trainer.start(1_000L); trainer.tick(1_000L + after); return this;
        }
        World tick(PrayerLevel prayer) throws Exception { return tick(0L, prayer, "Shark", ""); }
    }

    @Test
    void choosesTheNearestConfiguredNpcInRangeAndEatsTheConfiguredFoodAtTheEatPercent() throws Exception {
        // goblin@54 is 4 tiles away and nearer than Goblin@57; the name match ignores case, and
        // Rock crab@51 is skipped even though it is nearest.
        assertEquals(List.of("attack goblin@54"),
                new World(40, 70, "Rock crab@51", "Goblin@61", "Goblin@57", "goblin@54").tick(PrayerLevel.NONE).done);
        // Goblin@61 is 11 tiles out, beyond radius 10, so nothing is attacked.
        assertEquals(List.of(), new World(40, 70, "Rock crab@51", "Goblin@61").tick(PrayerLevel.NONE).done);
        // 26 of 40 is exactly 65 %: eat the food of that name (any case); at 27, or with no food name, attack.
        assertEquals(List.of("Eat shark"),
                new World(26, 70, "Goblin@54").item("Lobster", "Eat").item("shark", "Eat").tick(PrayerLevel.NONE).done);
        assertEquals(List.of("attack Goblin@54"), new World(27, 70, "Goblin@54").item("Shark", "Eat").tick(PrayerLevel.NONE).done);
        // With an empty food name no eating is attempted, even at 10 of 40.
        assertEquals(List.of("attack Goblin@54"), new World(10, 70, "Goblin@54").tick(0L, PrayerLevel.NONE, "", "").done);
        // Lobster is not the named food and the Shark offers only Drop, so nothing can be eaten
        // and the trainer stops.
        World hungry = new World(26, 70, "Goblin@54").item("Lobster", "Eat").item("Shark", "Drop").tick(PrayerLevel.NONE);
        assertTrue(!hungry.trainer.active && hungry.trainer.note.startsWith("Food depleted"), hungry.trainer.note);
    }

    @Test
    void theChosenProtectionPrayerComesFirstAndLowPrayerDrinksARealPrayerPotion() throws Exception {
        World off = new World(40, 70, "Goblin@54");
        off.prayerOn = false;
        assertEquals(List.of("protect MAGIC"), off.tick(PrayerLevel.MAGIC).done); // off: wait, attack nothing
        assertEquals(List.of("protect RANGED", "attack Goblin@54"), new World(40, 70, "Goblin@54").tick(PrayerLevel.RANGED).done);
        // A quarter of 70 is 17: drink there, not at 18; a Prayer mix is no prayer potion.
        assertEquals(List.of("Drink Prayer potion(3)"), new World(40, 17, "Goblin@54")
                .item("Prayer mix(2)", "Drink").item("Prayer potion(3)", "Drink").tick(PrayerLevel.MELEE).done);
        assertEquals(List.of("protect MELEE", "attack Goblin@54"),
                new World(40, 18, "Goblin@54").item("Prayer potion(3)", "Drink").tick(PrayerLevel.MELEE).done);
        // Only a Prayer mix is left, so the trainer stops with the prayer note.
        World dry = new World(40, 17, "Goblin@54").item("Prayer mix(2)", "Drink").tick(PrayerLevel.MELEE);
        assertTrue(!dry.trainer.active && dry.trainer.note.startsWith("Prayer supplies depleted"), dry.trainer.note);
    }

    @Test
    void aBoostPotionIsDrunkOnlyOnceTheBoostHasWornOff() throws Exception {
        for (int current : new int[] {70, 60}) {
            World world = new World(40, 70, "Goblin@54").item("Super attack(4)", "Drink");
            // Base levels are 60: a boost of 70 still holds, so the trainer attacks, while at 60
            // the boost has worn off and the Super attack is drunk.
            world.s.levels = new int[] {60, 60, 60};
            world.s.boosts = new int[] {current, current, current};
            world.trainer = new CombatTrainer(world, new TrainerSettings("Monsters", "Goblins", "Goblin", "Shark", "", 10, 65,
                    false, false, false, false, BoostLevel.SUPER, PrayerLevel.NONE));
            world.trainer.start(1_000L);
            world.trainer.tick(1_000L);
            assertEquals(List.of(current > 60 ? "attack Goblin@54" : "Drink Super attack(4)"), world.done);
        }
    }

    @Test
    void lootsOnlyTheConfiguredNamesAndPausesOnlyClearOfNpcsAndFights() throws Exception {
        World loot = new World(40, 70, "Goblin@54");
        // Ground items use the same name@x form, placed on row 51.
        for (String i : new String[] {"Coins@51", "Big bones@52", "Rune scimitar@53"})
            loot.s.groundItems.add(new GroundItem(i, 1, 1, i.split("@")[0], new Point(Integer.parseInt(i.split("@")[1]), 51)));
        // The loot list is trimmed and split at the comma and newline, so only Big bones matches;
        // Coins and Rune scimitar stay on the ground.
        assertEquals(List.of("take Big bones"), loot.tick(0L, PrayerLevel.NONE, "Shark", " Big bones ,\nDragon bones").done);
        // Three hours in, the two-hourly break is due: it first walks 8+ tiles clear of the Goblin; never mid-fight.
        assertEquals(List.of("walk 50,58"), new World(40, 70, "Goblin@54").tick(3 * 3_600_000L, PrayerLevel.NONE, "Shark", "").done);
        // 3 × 3,600,000 ms is three hours. The walk target 50,58 lies 8 tiles from the start and 8
        // from the Goblin at 54,50 along the larger axis. This world differs only in inCombat,
        // which holds the break back.
        World fighting = new World(40, 70, "Goblin@54");
        fighting.s.inCombat = true;
        assertEquals(List.of(), fighting.tick(3 * 3_600_000L, PrayerLevel.NONE, "Shark", "").done);
        assertEquals("Fighting Goblin; keeping the current target.", fighting.trainer.note);
    }
}
