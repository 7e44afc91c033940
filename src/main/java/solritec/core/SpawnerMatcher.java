/*
 * Maps a Slayer task name to exactly one Monster Spawner row, trying the task itself first and
 * then fixed aliases for a few broad task names.
 */
package solritec.core;

import java.util.ArrayList;
import java.util.List;

final class SpawnerMatcher {

    /**
     * Aliases are tried in list order, and the first one matching exactly one row is returned,
     * cleaned. Example: with singular "giant", if the task name matches no row, rows ["Ice giant",
     * "Moss giant"] yield "Moss giant", because Moss precedes Ice in the alias list. Two rows
     * matching one alias, or no match at all, stop the run.
     */
    static String resolveSpawnerRow(String task, List<String> available) throws ThievingAgent.RunStopException {
        List<String> aliases = new ArrayList<>();
        aliases.add(task);
        String singular = SlayerTasks.singularize(task);
        switch (singular) {
        case "demon" -> aliases.addAll(List.of("Lesser demon", "Greater demon", "Black demon", "Abyssal demon"));
        case "dragon" -> aliases.addAll(List.of("Green dragon", "Blue dragon", "Red dragon", "Black dragon", "Iron dragon", "Steel dragon"));
        case "giant" -> aliases.addAll(List.of("Hill giant", "Moss giant", "Fire giant", "Ice giant"));
        case "wyvern" -> aliases.add("Skeletal wyvern");
        case "metal dragon" -> aliases.addAll(List.of("Bronze dragon", "Iron dragon", "Steel dragon"));
        default -> { }
        }
        for (String alias : aliases) {
            String match = null;
            for (String row : available) {
                if (SlayerTasks.sameTask(alias, row)) {
                    if (match != null)
                        throw new ThievingAgent.RunStopException("More than one spawner row matches " + alias + ".");
                    match = SlayerTasks.clean(row);
                }
            }
            if (match != null)
                return match;
        }
        throw new ThievingAgent.RunStopException("Monster Spawner has no supported monster for regular task '"
                + task + "'. See slayer-compatibility.txt.");
    }

    private SpawnerMatcher() {
    }
}
