// Stand-in for the SpawnPK client's name codec: a player name as a base-37 long (at most 12
// characters: letters, digits; space and '_' both encode as '_').
package rs;

public class O {
    private static final String CHARACTERS = "_abcdefghijklmnopqrstuvwxyz0123456789";

    public static long a(String name) {
        long value = 0L;
        for (int index = 0; index < name.length() && index < 12; index++) {
            value = value * 37 + Math.max(0, CHARACTERS.indexOf(Character.toLowerCase(name.charAt(index))));
        }
        while (value != 0L && value % 37 == 0L) value /= 37;
        return value;
    }

    public static String a(long value) {
        StringBuilder name = new StringBuilder();
        for (; value > 0L; value /= 37) name.insert(0, CHARACTERS.charAt((int) (value % 37)));
        return name.toString();
    }
}
