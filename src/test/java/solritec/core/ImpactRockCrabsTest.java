package solritec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Impact Rock crabs past the gate (the test's own lease): eat, bury at 28, walk beside Rocks, attack. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImpactRockCrabsTest {
    /** The lease the launcher's membership service would hand in for Rock crabs (not admin). */
    static void lease(boolean active) {
        long now = System.currentTimeMillis();
        Properties response = new Properties();
        response.setProperty("active", Boolean.toString(active));
        response.setProperty("validUntil", Long.toString(now + 60_000L));
        response.setProperty("rightsVersion", "1");
        response.setProperty("grant.impact.training", "true");
        MembershipGate.applyProperties(response, now, false);
    }

    @AfterAll
    static void stopAndCloseTheGate() throws Exception {
        AbstractButton stop = ImpactStandIn.button(ImpactStandIn.start(), "Stop bot");
        SwingUtilities.invokeAndWait(stop::doClick);
        ImpactStandIn.waitFor("the task to stop", 5_000, () -> !ImpactAgent.engine.active);
        lease(false);
    }

    @Test
    @Order(2)
    void playEatsBuriesWalksBesideDormantRocksAndAttacksARockCrab() throws Exception {
        Container sidebar = ImpactStandIn.start();
        // 40 of 99 hitpoints (below the default 65 %), a Shark and 27 Bones: 28 items.
        List<String> world = new ArrayList<>(List.of("level.3=40,99", "inv.0=385,1"));
        for (int slot = 1; slot < 28; slot++) world.add("inv." + slot + "=526,1");
        ImpactStandIn.change(world.toArray(new String[0]));
        lease(true);
        AbstractButton play = ImpactStandIn.button(sidebar, "Play");
        ImpactStandIn.waitFor("Play to be enabled", 5_000, play::isEnabled);

        int from = ImpactStandIn.lines.size();
        SwingUtilities.invokeAndWait(play::doClick);
        String eat = ImpactStandIn.action(from, "menu \"Eat Shark\"");
        assertTrue(eat.endsWith("id=385 a=0 b=3214"), eat);

        // The Shark is eaten and a Bones takes its slot: 28 items, so bones are buried.
        from = ImpactStandIn.lines.size();
        ImpactStandIn.change("level.3=99,99", "inv.0=526,1");
        assertTrue(ImpactStandIn.action(from, "menu \"").startsWith("ACTION menu \"Bury Bones\" "));

        // With the inventory empty and no Rock crab awake, it walks beside the dormant Rocks (53,50).
        from = ImpactStandIn.lines.size();
        world.clear();
        for (int slot = 0; slot < 28; slot++) world.add("inv." + slot + "=");
        ImpactStandIn.change(world.toArray(new String[0]));
        assertEquals("ACTION walk x=52 y=50", ImpactStandIn.action(from, "walk"));

        // The Rocks wake as a Rock crab: it is attacked through its NPC menu row.
        from = ImpactStandIn.lines.size();
        ImpactStandIn.change("player.x=52", "npc.1=Rock crab,53,50", "npc.1.actions=Attack,,,,Examine");
        assertEquals("ACTION menu \"Attack Rock crab\" op=20 id=1 a=53 b=50",
                ImpactStandIn.action(from, "menu \""));
        ImpactStandIn.waitFor("the attack status", 5_000,
                () -> ImpactStandIn.status().equals("Attacking Rock crab with current equipment."));
        assertTrue(ImpactAgent.engine.active);
        assertEquals(1, ImpactAgent.engine.attacks);
    }

    @Test
    @Order(1)
    void combatTrainerStaysRefusedWithoutAdmin() throws Exception {
        Container sidebar = ImpactStandIn.start();
        lease(true);
        Thread.sleep(700);
        @SuppressWarnings("unchecked")
        JList<Server.ServerTask> list = ImpactStandIn.find(sidebar, JList.class, l -> true);
        assertEquals(1, list.getModel().getSize(), "the admin test is not listed");

        // Even asked for directly (with no task running), the private combat trainer is refused.
        assertFalse(ImpactAgent.engine.active);
        RockCrabTask before = ImpactAgent.engine;
        ImpactAgent.selected = "combat";
        try {
            ImpactAgent.play();
            ImpactStandIn.waitFor("the refusal", 5_000, () -> ImpactStandIn.status().contains("impact.combat"));
        } finally {
            ImpactAgent.selected = "training";
        }
        assertEquals(before, ImpactAgent.engine);
        assertFalse(ImpactAgent.engine instanceof CombatTrainer);
    }
}
