/*
 * Keeps per-task script settings in one properties file, stored in an instance directory when that
 * property is set and otherwise in the script directory. loadSettings reads keys prefixed with the
 * task name into fresh Settings and keeps each default when a key is absent or invalid.
 * saveSettings writes the same keys back. Every save reloads the whole file first, so other tasks'
 * keys and the mining and wood keys survive. storeProperties writes through a temporary file and
 * then moves it into place.
 */
package solritec.core;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/** Reads and atomically updates BattleScape persisted options. */
final class ScriptOptions {
    /**
     * A non-empty solritec.host.instanceDir property overrides ThievingAgent.scriptDirectory().
     */
    static Path optionsFile() { String instance=System.getProperty("solritec.host.instanceDir",""); return (instance.isEmpty()?ThievingAgent.scriptDirectory():Paths.get(instance)).resolve("battlescape-options.properties"); }

    /**
     * A missing or unreadable file is ignored, so callers see defaults.
     */
    static Properties loadOptions() {
        Properties p = new Properties();
        try(Reader r=Files.newBufferedReader(optionsFile(), StandardCharsets.UTF_8)) { p.load(r); } catch(IOException ignored) {}
        return p;
    }

    /**
     * An absent key yields the default; any present value other than a case-insensitive "true"
     * reads as false.
     */
    static boolean readBoolean(Properties p, String key, boolean value) { return Boolean.parseBoolean(p.getProperty(key, Boolean.toString(value))); }

    /**
     * Example: "150" in the range 1..99 gives 99; a non-numeric value returns the default
     * unclamped.
     */
    static int readClampedInt(Properties p, String key, int value, int lowest, int highest) {
        try { return Math.max(lowest, Math.min(highest, Integer.parseInt(p.getProperty(key, Integer.toString(value))))); }
            catch(NumberFormatException ignored) { return value; }
    }

    /** Reads the saved values for the requested task. */
    static BattleScapeActivities.Settings loadSettings(BattleScapeActivities.Task task) {
        // Keys take the form "<TASK>.<name>", for example "FISHING.fishBatch".
        Properties p = loadOptions(); String root = task.name()+"."; BattleScapeActivities.Settings s = new BattleScapeActivities.Settings(); s.task = task;
        s.monsterFighter = readBoolean(p, root+"monsterFighter", s.monsterFighter);
        s.repeat = readBoolean(p, root+"repeat", s.repeat);
        s.autoPray = readBoolean(p, root+"autoPray", s.autoPray);
        s.autoSwitch = readBoolean(p, root+"autoSwitch", s.autoSwitch);
        s.specials = readBoolean(p, root+"specials", s.specials);
        s.useBag = readBoolean(p, root+"useBag", s.useBag);
        s.lootKeys = readBoolean(p, root+"lootKeys", s.lootKeys);
        s.lootPouches = readBoolean(p, root+"lootPouches", s.lootPouches);
        s.lootHeads = readBoolean(p, root+"lootHeads", s.lootHeads);
        s.lootSeeds = readBoolean(p, root+"lootSeeds", s.lootSeeds);
        s.lootAll = readBoolean(p, root+"lootAll", s.lootAll);
        s.preset = p.getProperty(root+"preset", s.preset);
        s.foodName = p.getProperty(root+"food", s.foodName);
        s.boostSet = p.getProperty(root+"boostSet", s.boostSet);
        s.prayerRestore = p.getProperty(root+"prayerRestore", s.prayerRestore);
        s.monster = p.getProperty(root+"monster", s.monster);
        s.destination = p.getProperty(root+"destination", s.destination);
        s.category = p.getProperty(root+"category", s.category);
        s.bar = p.getProperty(root+"bar", s.bar);
        s.fish = p.getProperty(root+"fish", s.fish);
        s.preferredStyle = p.getProperty(root+"style", s.preferredStyle);
        s.preferredSpecial = p.getProperty(root+"special", s.preferredSpecial);
        s.extraLoot = p.getProperty(root+"extraLoot", s.extraLoot);
        // Saved numbers are clamped to 1..99 for eating, 0..100 for specials and 1..1,000,000 for
        // the fish batch.
        s.eatPercent = readClampedInt(p, root+"eatPercent", s.eatPercent, 1, 99);
        s.specPercent = readClampedInt(p, root+"specPercent", s.specPercent, 0, 100);
        s.fishBatch = readClampedInt(p, root+"fishBatch", s.fishBatch, 1, 1_000_000);
        // Goals are stored as "SKILL:level" pairs joined by commas. Example:
        // "ATTACK:70,MAGIC:x,COOKING:5" yields only the ATTACK goal.
        String savedGoals = p.getProperty(root+"goals");
        if(savedGoals != null) {
            List<BattleScapeActivities.Goal> parsed = new ArrayList<>();
            for(String entry : savedGoals.split(",")) {
                String[] pair = entry.split(":");
                try {
                    if(pair.length==2 && pair[0].matches("ATTACK|STRENGTH|DEFENCE|RANGED|MAGIC|PRAYER|HITPOINTS")) {
                        int level=Integer.parseInt(pair[1]); if(level>=1 && level<=99) parsed.add(new BattleScapeActivities.Goal(pair[0], level));
                    }
                } catch(NumberFormatException ignored) {}
            }
            // When no entry is valid, the default progression stays.
            if(!parsed.isEmpty()) s.progression = parsed;
        }
        return s;
    }

    /**
     * Synchronized so that concurrent saves in this JVM do not interleave their reload, modify and
     * store.
     */
    static synchronized void saveSettings(BattleScapeActivities.Settings s) {
        Properties p = loadOptions(); String root = s.task.name() + ".";
        // keys and values are parallel arrays whose order must match exactly.
        String[] keys={"monsterFighter","repeat","autoPray","autoSwitch","specials","useBag","lootKeys","lootPouches","lootHeads","lootSeeds","lootAll","preset","food","boostSet","prayerRestore","monster","destination","category","bar","fish","style","special","extraLoot","eatPercent","specPercent","fishBatch","goals"};
        // Goals are joined back into the same "SKILL:level" list that loadSettings parses.
        Object[] values={s.monsterFighter,s.repeat,s.autoPray,s.autoSwitch,s.specials,s.useBag,s.lootKeys,s.lootPouches,s.lootHeads,s.lootSeeds,s.lootAll,s.preset,s.foodName,s.boostSet,s.prayerRestore,s.monster,s.destination,s.category,s.bar,s.fish,s.preferredStyle,s.preferredSpecial,s.extraLoot,s.eatPercent,s.specPercent,s.fishBatch,s.progression.stream().map(g -> g.skill+":"+g.level).collect(Collectors.joining(","))};
        for(int i=0;i<keys.length;i++) p.setProperty(root+keys[i], values[i].toString()); storeProperties(p);
    }

    /** Writes the options through a temporary file, moving it atomically where supported. */
    static void storeProperties(Properties p) {
        // The temporary file sits in the target's directory so the move can be atomic.
        Path file=optionsFile(); Path temporary=null;
        try {
            // On any IOException only the exception class is logged and nothing is thrown; the
            // finally block removes a temporary file left by a failed write or move.
            Files.createDirectories(file.getParent()); temporary=Files.createTempFile(file.getParent(), "bs-options-", ".tmp");
            try(Writer writer=Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) { p.store(writer, "RSPSMate BattleScape script configuration"); }
            // Falls back to a plain replacing move where atomic moves are unsupported.
            try { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch(AtomicMoveNotSupportedException fallback) { Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING); }
        } catch(IOException e) { ThievingAgent.log("BattleScape configuration could not be saved: "+e.getClass().getSimpleName()); }
        finally { if(temporary != null) try { Files.deleteIfExists(temporary); } catch(IOException ignored) {} }
    }

    /**
     * Keys use the prefix "wood." or "mining.", but the bird-nest flag is always written under
     * "wood." whichever is saved.
     */
    static void saveMiningOptions(boolean wood, BattleScapeMining m) { Properties p=loadOptions(); String root=wood?"wood.":"mining."; p.setProperty(root+"resource", m.resource().name()); p.setProperty(root+"location", m.location().name()); p.setProperty("wood.nests", Boolean.toString(m.birdNests())); storeProperties(p); }

    private ScriptOptions() {}
}
