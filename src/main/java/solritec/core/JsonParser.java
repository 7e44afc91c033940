/*
 * Parses and writes JSON text strictly. parse makes one parser per call, whose cursor position and
 * nesting counter are shared by the recursive parseValue, parseString and expectLiteral. Objects
 * become LinkedHashMap in input order, arrays ArrayList and numbers BigDecimal, beside String,
 * Boolean and null. Oversized input, trailing text, duplicate keys, deep nesting and numbers
 * outside JSON grammar raise IllegalArgumentException, and toJson writes maps, iterables, numbers,
 * booleans and strings back out.
 */
package solritec.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

final class JsonParser {
    private final String s;
    private int position;
    private int depth;
    /**
     * The limit is 262144 chars, checked before any parsing; one char more throws.
     */
    private JsonParser(String value) { if (value.length() > 256 * 1024) throw new IllegalArgumentException("Response is too large"); s = value; }

    static Object parse(String value) {
        JsonParser parser = new JsonParser(value);
        Object result = parser.parseValue();
        parser.skipWhitespace();
        // Only whitespace may follow the top value: "{} x" stops with position 3 against length 4
        // and throws.
        if (parser.position != value.length()) throw new IllegalArgumentException("Trailing JSON data");
        return result;
    }

    @SuppressWarnings("unchecked") static Map<String,Object> asObject(Object value) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("Expected JSON object");
        return (Map<String,Object>)value;
    }
    /**
     * Missing keys, nulls and other types give "" or 0 instead of throwing; getLong truncates, so
     * 3.9 becomes 3.
     */
    static String getString(Map<String,Object> object, String key) { Object value = object.get(key); return value instanceof String ? (String)value : ""; }
    static long getLong(Map<String,Object> object, String key) { Object value = object.get(key); return value instanceof Number ? ((Number)value).longValue() : 0; }

    private void skipWhitespace() { while (position < s.length() && Character.isWhitespace(s.charAt(position))) position++; }
    private char nextChar() { if (position >= s.length()) throw new IllegalArgumentException("Incomplete JSON"); return s.charAt(position++); }

    private Object parseValue() {
        skipWhitespace();
        // depth counts the current nesting and the finally block undoes it on every exit; counting
        // the top value as 1, any value at level 33, even a scalar inside 32 arrays, throws.
        if (++depth > 32) throw new IllegalArgumentException("JSON nesting limit");
        try { return switch (nextChar()) {
            case '{' -> {
                Map<String,Object> object = new LinkedHashMap<>(); skipWhitespace();
                // An empty object is settled here because the loop below expects a key first.
                if (position < s.length() && s.charAt(position) == '}') { position++; yield object; }
                while (true) {
                    skipWhitespace(); if (nextChar() != '"') throw new IllegalArgumentException("Expected object key");
                    String key = parseString(); skipWhitespace();
                    if (nextChar() != ':') throw new IllegalArgumentException("Expected colon");
                    // {"a":1,"a":2} throws here instead of letting the later value win.
                    if (object.containsKey(key)) throw new IllegalArgumentException("Duplicate JSON key");
                    object.put(key, parseValue()); skipWhitespace();
                    char next = nextChar(); if (next == '}') break; if (next != ',') throw new IllegalArgumentException("Expected comma");
                }
                yield object; }
            case '[' -> {
                List<Object> array = new ArrayList<>(); skipWhitespace();
                if (position < s.length() && s.charAt(position) == ']') { position++; yield array; }
                while (true) { array.add(parseValue()); skipWhitespace(); char next = nextChar(); if (next == ']') break; if (next != ',') throw new IllegalArgumentException("Expected comma"); }
                yield array; }
            case '"' -> parseString();
            case 't' -> { expectLiteral("rue"); yield true; }
            case 'f' -> { expectLiteral("alse"); yield false; }
            case 'n' -> { expectLiteral("ull"); yield null; }
            // Any other first char is read as a number: position steps back to rescan it, the
            // longest run of number chars is taken, and the pattern then rejects "01", "+1", "1."
            // and ".5" while "-0.5e+3" parses; a char like 'x' gives an empty run and throws.
            default -> { position--; int start = position; while (position < s.length() && "-+0123456789.eE".indexOf(s.charAt(position)) >= 0) position++;
                if (start == position) throw new IllegalArgumentException("Invalid JSON value");
                String number = s.substring(start, position);
                if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw new IllegalArgumentException("Invalid JSON number");
                yield new BigDecimal(number); } };
        } finally { depth--; }
    }

    private void expectLiteral(String suffix) { for (char c : suffix.toCharArray()) if (nextChar() != c) throw new IllegalArgumentException("Invalid JSON literal"); }
    private String parseString() {
        StringBuilder value = new StringBuilder();
        while (true) {
            // Raw chars below 0x20, such as a literal newline, are refused; a missing closing
            // quote ends in nextChar's "Incomplete JSON".
            char c = nextChar(); if (c == '"') return value.toString(); if (c < 0x20) throw new IllegalArgumentException("Control character in JSON"); if (c != '\\') { value.append(c); continue; }
            char escaped = nextChar();
            switch (escaped) {
                case '"', '\\', '/' -> value.append(escaped);
                case 'b' -> value.append('\b'); case 'f' -> value.append('\f'); case 'n' -> value.append('\n'); case 'r' -> value.append('\r'); case 't' -> value.append('\t');
                // Four hex digits build one char, e.g. 0041 gives ((0*16+0)*16+4)*16+1 = 65, which
                // is 'A'.
                case 'u' -> { int code = 0; for (int i=0;i<4;i++) { int digit = Character.digit(nextChar(),16); if (digit < 0) throw new IllegalArgumentException("Invalid Unicode escape"); code = code * 16 + digit; }
                    value.append((char)code); }
                default -> throw new IllegalArgumentException("Invalid JSON escape");
            }
        }
    }

    /**
     * Map keys are written through toString as quoted strings, and any type not matched below is
     * quoted via its toString.
     */
    static String toJson(Object value) {
        if (value == null) return "null";
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        if (value instanceof Map<?,?> map) { StringJoiner json = new StringJoiner(",", "{", "}"); map.forEach((k,v) -> json.add(toJson(k.toString()) + ":" + toJson(v))); return json.toString(); }
        if (value instanceof Iterable<?> iterable) { StringJoiner json = new StringJoiner(",", "[", "]"); for (Object item : iterable) json.add(toJson(item)); return json.toString(); }
        StringBuilder json = new StringBuilder("\""); for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') json.append('\\').append(c); else if (c < 0x20) json.append(String.format(Locale.ROOT, "\\u%04x", (int)c)); else json.append(c);
        }
        return json.append('"').toString();
    }
}
