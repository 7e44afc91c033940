/*
 * Decides the next actions for the tournament activity from each frame read from the game. Each
 * call first defers to the shared cycle logic and then handles a newly reported result. After that
 * it fights while in a round, picks a kit and registers while in the lobby, and otherwise banks
 * once for entry and then walks to or joins the next tournament. prepared, bankTask and
 * settleUntil carry state between calls. They are reset after each tournament win or elimination,
 * so the next entry starts with banking again.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.List;

import solritec.core.BattleScapeActivities.Act;
import solritec.core.BattleScapeActivities.Entity;
import solritec.core.BattleScapeActivities.Frame;
import solritec.core.BattleScapeActivities.Kind;
import solritec.core.BattleScapeActivities.Settings;

final class TournamentCycle extends BattleScapeActivities.Cycle {
    private final CombatPlanner planner = new CombatPlanner();

    /**
     * Non-null only while a bank trip is in progress; a new one is built from the current frame
     * when banking starts.
     */
    private HomeBankRoutine bankTask;
    /**
     * The last counted result key is remembered, so a result that shows up on several frames is
     * counted once.
     */
    private String lastResultKey = "";
    private String round = "";
    private long settleUntil;

    /**
     * True once the entry banking has finished or the lobby has been seen; cleared when a
     * tournament ends.
     */
    private boolean prepared;

    TournamentCycle(BattleScapeActivities.Settings settings) {
        super(settings);
    }

    @Override
    public List<Act> next(Frame f) {
        // A non-null list from the shared logic takes priority over everything below.
        List<Act> shared = common(f);
        if (shared != null) return shared;
        moved(f);

        // An empty key means there is no result. A match win only waits. A tournament win or an
        // elimination ends the session unless repeat is set; with repeat it falls through to the
        // later phases.
        if (!f.resultKey.isEmpty() && !f.resultKey.equals(lastResultKey)) {
            lastResultKey = f.resultKey;
            planner.reset();
            if (f.result.equals("match-win")) {
                wins++;
                stage = "BETWEEN ROUNDS";
                return waitFor("Round win confirmed by the server. Waiting for the next opponent.");
            }
            if (f.result.equals("tournament-win")) {
                tournaments++;
                prepared = false;
                bankTask = null;
                // Holds the later steps for 10 seconds after the result. For example, a result at
                // now=50000 blocks banking until now reaches 60000.
                settleUntil = f.now + 10_000;
                if (!settings.repeat) {
                    done = true;
                    return waitFor("Tournament victory confirmed. Session complete.");
                }
            }
            if (f.result.equals("eliminated")) {
                losses++;
                prepared = false;
                bankTask = null;
                settleUntil = f.now + 10_000;
                if (!settings.repeat) {
                    done = true;
                    return waitFor("Tournament elimination confirmed. Session complete.");
                }
            }
        }

        if (f.tournamentRound) {
            stage = f.countdown ? "ROUND COUNTDOWN" : "FIGHTING";
            // The planner is reset on each new round key, so a fight plan does not carry over to
            // the next opponent.
            if (!f.roundKey.equals(round)) {
                round = f.roundKey;
                planner.reset();
            }
            if (f.countdown) return waitFor("Waiting for the server's fight countdown to finish.");
            Entity target = f.entity(f.assigned);
            if (target == null)
                return waitFor("Waiting for the assigned tournament opponent.");
            if (target.kind != Kind.PLAYER)
                return fail("The tournament target is not a player.");
            // Style overrides go on a copy, so the user's own settings stay unchanged for later
            // rounds.
            Settings roundSettings = settings.copy();
            // The combat style follows the announced tournament mode.
            String mode = BattleScapeActivities.norm(f.mode);
            // The checks run in order. "ranged berserker" fails the first test because it contains
            // "ranged", then matches the second and becomes Ranged. Modes containing "nh" or
            // "hybrid", and modes matching no branch, keep the configured style.
            if (mode.contains("dharok") || mode.contains("melee")
                || (mode.contains("berserker") && !mode.contains("ranged")))
                roundSettings.preferredStyle = "Melee";
            else if (mode.contains("ranged berserker"))
                roundSettings.preferredStyle = "Ranged";
            else if (mode.contains("pure") && mode.contains("ranged") && !mode.contains("nh") && !mode.contains("hybrid"))
                roundSettings.preferredStyle = "Ranged";
            else if (mode.contains("pure") && mode.contains("magic") && !mode.contains("nh") && !mode.contains("hybrid"))
                roundSettings.preferredStyle = "Magic";
            List<Act> acts = planner.decide(f, target, roundSettings);
            message = (f.mode.isEmpty() ? "Tournament" : f.mode) + " | " + target.name + " "
                + (target.health < 0 ? "HP unknown" : target.health + "% HP")
                + " | HP " + f.hp + "/" + f.maxHp + " | Spec " + f.energy + "% | " + planner.message;
            return acts;
        }

        if (f.tournamentLobby) {
            prepared = true;
            stage = "TOURNAMENT LOBBY";
            // The configured special weapon is tried first. Failing that, a fixed list of weapons,
            // then the configured style, then any style, picks the first kit option containing it.
            String chosen = BattleScapeActivities.norm(settings.preferredSpecial);
            List<String> options = new ArrayList<>();
            for (String button : f.ui) if (button.startsWith("kit:")) options.add(button);
            if (!options.isEmpty()) {
                String item = chosen.isEmpty() ? null
                    : options.stream().filter(value -> value.contains(chosen)).findFirst().orElse(null);
                if (item == null) {
                    for (String text : new String[] {
                        "dragon claws",
                        "armadyl godsword",
                        "dragon dagger",
                        BattleScapeActivities.norm(settings.preferredStyle),
                        "melee",
                        "ranged",
                        "magic"
                    }) {
                        // Within one preference, the first matching kit button in the frame's UI
                        // order wins.
                        item = options.stream().filter(value -> value.contains(text)).findFirst().orElse(null);
                        if (item != null) break;
                    }
                }
                if (item != null) return ui(f, item, "Selecting the server-provided tournament kit option.");
            }
            if (f.ui.contains("tournament-confirm")) return ui(f, "tournament-confirm", "Confirming tournament registration.");
            if (f.ui.contains("continue")) return ui(f, "continue", "Continuing tournament setup.");
            return waitFor("Registered. Waiting for the tournament's assigned round.");
        }

        if (f.now < settleUntil)
            return waitFor("Waiting for the tournament result to settle.");
        if (!prepared) {
            stage = "BANKING FOR ENTRY";
            if (bankTask == null)
                bankTask = new HomeBankRoutine(f, false, true, true);
            // A null action list means the bank trip has finished, so the routine is dropped and
            // entry is marked prepared.
            List<Act> acts = bankTask.nextAction(f, this);
            if (acts != null) return acts;
            bankTask = null;
            prepared = true;
        }

        stage = "WAITING FOR REGISTRATION";
        // More than 90 seconds before the start it only waits. For example, a startsAt 100000 ms
        // after now reports 100 seconds.
        if (f.startsAt > f.now + 90_000)
            return waitFor("Next tournament in " + Math.max(0, (f.startsAt - f.now) / 1000)
                + " seconds. Inventory and equipment are banked.");
        if (f.ui.contains("tournament-join"))
            return ui(f, "tournament-join", "Joining the current tournament.");
        // The checks run in order: join interface, then entrance, then event timer. The entrance's
        // numeric argument drops from 15000 to 2200 once a start time is known.
        if (f.ui.contains("tournament-entrance"))
            return one(f, Act.ui("tournament-entrance"), "Approaching / entering the tournament gate south of Home.",
                f.startsAt > 0 ? 2200 : 15_000);
        if (f.ui.contains("events"))
            return one(f, Act.ui("events"), "Checking the event timer.", 30_000);
        return waitFor("Looking for the tournament entrance or current registration interface.");
    }
}
