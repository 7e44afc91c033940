// Build step of the SpawnPK stand-in: the real client has members named like Java keywords (the
// player table "do"), which source code can't declare. The stand-in declares them under a stand-in
// name of the same length and this renames them in the compiled class (constant-pool names only).
// Usage: java KeywordFields.java <class file> <source name>=<client name>...
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class KeywordFields {
    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[0]);
        Map<String, String> names = new HashMap<>();
        for (int i = 1; i < args.length; i++) names.put(args[i].split("=")[0], args[i].split("=")[1]);
        DataInputStream in = new DataInputStream(Files.newInputStream(file));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int index = 1; index < count; index++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            int size;
            switch (tag) {
                case 1:
                    String text = in.readUTF();
                    out.writeUTF(names.getOrDefault(text, text));
                    continue;
                case 7: case 8: case 16: case 19: case 20: size = 2; break;
                case 15: size = 3; break;
                case 5: case 6: size = 8; index++; break;
                default: size = 4;
            }
            out.write(in.readNBytes(size));
        }
        out.write(in.readAllBytes());
        in.close();
        Files.write(file, bytes.toByteArray());
    }
}
