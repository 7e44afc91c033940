// Stand-in for one SpawnPK counter: group i() (e.g. "Slayer Task"), name h(), value a(), tooltip n().
package rs.ui.a;

public class b {
    public String group;
    public String name;
    public String value;
    public String tooltip;

    /** From a scenario value group|name|value|tooltip. */
    public b(String counter) {
        String[] parts = (counter + "|||").split("\\|", -1);
        group = parts[0].trim();
        name = parts[1].trim();
        value = parts[2].trim();
        tooltip = parts[3].trim();
    }

    public String i() {
        return group;
    }

    public String h() {
        return name;
    }

    public String a() {
        return value;
    }

    public String n() {
        return tooltip;
    }
}
