// Stand-in for the SpawnPK saved-loadout file converter: a(in, folder) reads a folder file into the folder,
// write(file, folder) writes one. One line per entry: name, levels, spellbook, inventory slot:id:qty, worn slot:id:qty.
package rs.gui.b.b;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import rs.gui.b.SavedLoadout;
import rs.gui.b.f;

public class c {
    public static boolean a(InputStream in, rs.gui.b.c folder) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank()) continue;
                String[] fields = line.split("\t", -1);
                SavedLoadout entry = new SavedLoadout(fields[0], "", "", fields[1], fields[2]);
                read(fields[3], entry.d());
                read(fields[4], entry.e());
                folder.add(entry);
            }
            return true;
        } catch (IOException | RuntimeException unreadable) {
            return false;
        }
    }

    public static void write(Path file, rs.gui.b.c folder) throws IOException {
        List<String> lines = new ArrayList<>();
        for (SavedLoadout entry : folder) {
            StringBuilder levels = new StringBuilder();
            for (int level : entry.c()) levels.append(levels.length() == 0 ? "" : ",").append(level);
            lines.add(entry.f() + "\t" + levels + "\t" + entry.g().b() + "\t" + slots(entry.d()) + "\t" + slots(entry.e()));
        }
        Files.createDirectories(file.getParent());
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    private static String slots(f[] items) {
        StringBuilder text = new StringBuilder();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) text.append(text.length() == 0 ? "" : ",").append(slot + ":" + items[slot].a() + ":" + items[slot].b());
        }
        return text.toString();
    }

    private static void read(String text, f[] items) {
        for (String item : text.isBlank() ? new String[0] : text.split(",")) {
            String[] parts = item.split(":");
            items[Integer.parseInt(parts[0])] = new f(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
    }
}
