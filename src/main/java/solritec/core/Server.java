package solritec.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Supported servers and the tasks offered on each. */
enum Server {
    SPK("SpawnPK", "spk"),
    BS("BattleScape", "bs"),
    ROAT("RoatPkz", "roat"),
    RXPS("RXPS", "rxps"),
    IMPACT("Impact", "impact"),
    LUNITE("Lunite", "lunite"),
    RAGNAR("Ragnar", "ragnar");

    final String displayName;
    final String key;

    Server(String displayName, String key) {
        this.displayName = displayName;
        this.key = key;
    }

    static Server fromKey(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        switch (normalized) {
            case "":
            case "spk":
            case "spawnpk":
                return SPK;
            case "bs":
            case "battlescape":
                return BS;
            case "roat":
            case "roatpkz":
                return ROAT;
            case "rxps":
            case "runex":
                return RXPS;
            case "ragnar":
                return RAGNAR;
            case "impact":
                return IMPACT;
            case "lunite":
                return LUNITE;
            default:
                throw new IllegalArgumentException("Unknown server. Choose SpawnPK, BattleScape, RoatPkz, RXPS, Impact, Lunite or Ragnar.");
        }
    }

    static Server current() {
        return fromKey(System.getProperty("solritec.rsps", "spk"));
    }

    void requireCurrent() {
        if (current() != this) {
            throw new IllegalStateException("This script is only available on " + this.displayName + ".");
        }
    }

    List<ServerTask> listTasks() {
        if (this == RAGNAR) {
            return MembershipGate.isAdminActive()
                    ? Collections.singletonList(new ServerTask("verzik",
                    "Verzik Vitur (admin preview)", "Private current-gear solo preview. Enters the actual Verzik room, starts P1, keeps native Auto Retaliate, uses food and optional protection/hazard assistance, opens the assigned chest and confirms Bank-all before repeating. Start beside the Verzik entrance. The Verzik Only route has no Dawnbringer or supply chest. P2 gear/style switching and game login are manual; live raid validation is still required."))
                    : Collections.emptyList();
        }
        if (this == LUNITE) {
            return Collections.singletonList(new ServerTask("training", "Combat trainer",
                    "Testing version. Uses current gear. Attacks the nearest attackable NPC of the exact configured name within the radius through its native menu, eats the configured food below the eat %, and stops on verification, logout, death or no food. Banking is manual."));
        }
        if (this == IMPACT) {
            List<ServerTask> tasks = new ArrayList<>();
            tasks.add(new ServerTask("training", "Rock crabs training",
                    "Free first testing version. Uses current combat gear. Walks beside dormant Rocks to wake crabs, then attacks verified Rock crab NPCs through the native menu. Configurable search radius. Returns after death via Spiritual Fairy Tree > Monsters > Rock Crabs. Uses current gear, configured food and optional coins/bones pickup. Buries bones at full inventory with varied pauses; banking remains manual."));
            if (MembershipGate.isAdminActive()) {
                tasks.add(new ServerTask("combat",
                        "Combat trainer (admin test)",
                        "Exact teleport category/destination, NPC, food, protection, boosts and configurable loot. Current gear; verifies native actions and stops on depleted supplies or full inventory. Private administrator test."));
            }
            return tasks;
        }
        if (this == ROAT) {
            return Arrays.asList(
                    new ServerTask("cox", "Chambers of Xeric",
                            "Normal Olm with a saved Custom Kit or current gear, three combat styles, free raid supplies and reward banking. Saved kits refill their own ammo quantity after each raid."),
                    new ServerTask("viplooter", "VIP Wildy Looter",
                            "Choose a stand tile with varied 2 to 3-tile returns, or roam the ditch. Choose exact items from the full PKP-priced Loot / Ignore lists, keep fast verified pickups and bank recovery, and maintain a local competitor watchlist with live combat levels. VIP access required. Estimated PKP value on loot tiles. Optional matched-combat knife response with Ranged 1 to 99, public HP bars and per-session killer history; expired or changed targets are never acquired."),
                    new ServerTask("looter", "Wilderness Auto Looter",
                            "Loot full drops north of the ditch. PK Points and Halloween Tokens first; skip all food, combat boost potions/flasks, Atlatl darts and all bolts. Configurable PKP bank limit, south-bank trips and seven randomized safe-zone combat levels including Ranged every 5 to 10 bank trips."));
        }
        if (this == RXPS) {
            return Collections.singletonList(new ServerTask("barrows", "Barrows",
                    "Current gear, spade, prayer potions and food. Dharok first, Ahrim last; native crypts, reward chest and Home restocking."));
        }
        if (this == BS) {
            return Arrays.asList(
                    new ServerTask("mining", "Mining",
                            "Essence, Mining Guild ores and purple Gem rocks south of Home. Uses a reachable local deposit box when available; falls back to Home banking otherwise. Bring or equip a pickaxe."),
                    new ServerTask("woodcutting", "Woodcutting",
                            "Guild, east of Home, Draynor or Seers with supported trees, optional bird nests, crowd-aware choices and Home banking. Bring a suitable axe."),
                    new ServerTask("tournament", "PK Tournament",
                            "Bank inventory and equipment, join the Home tournament gate and fight assigned opponents with the server-provided kit."),
                    new ServerTask("barrows", "Barrows",
                            "Six brothers, mound / tunnel routing, door puzzles, reward chest and Home restocking. Start with your combat gear, food, prayer supplies and a spade."),
                    new ServerTask("training", "Combat trainer",
                            "Current-gear training and skill goals, or repeat monster trips using a named loadout, selected teleport, food, boosts, prayers and loot. Requires a Royal seed pod or Home teleport tablet in repeat mode."),
                    new ServerTask("smithing", "Smelting",
                            "Make selected bars using bank ores and the furnace east of Home bank. Balanced inventory batches and Deposit inventory."),
                    new ServerTask("fishing", "Fisher-Cooker",
                            "Fish at Home until the configured batch is banked, cook it on a Home range, bank and repeat. Bring the required fishing tools and bait."));
        }
        List<ServerTask> tasks = new ArrayList<>();
        for (ScriptSelector.ScriptActivity activity : ScriptSelector.availableActivities()) {
            tasks.add(new ServerTask(activity.key, activity.displayName, activity.description));
        }
        return Collections.unmodifiableList(tasks);
    }

    static final class ServerTask {
        final String id;
        final String title;
        final String description;

        ServerTask(String id, String title, String description) {
            this.id = id;
            this.title = title;
            this.description = description;
        }

        @Override
        public String toString() {
            return this.title;
        }
    }
}
