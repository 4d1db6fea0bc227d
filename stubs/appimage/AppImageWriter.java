// A small stand-in for the app builder's image writer: it turns a readable JSON app definition
// into the binary app.runtime format that com.norteren.ab.easy.AppRuntime reads.
//
// Usage:  java stubs/appimage/AppImageWriter.java <definition.json> <out/app.runtime>
// From Java: AppImageWriter.write(String json) -> byte[], or write(Path in, Path out).
//
// JSON definition (plain JSON, UTF-8; keys starting with "//" are comments and ignored anywhere):
//
//   {
//     "app":         <node>,                    required; the App object (instantiateApp)
//     "features":    { "<name>": <node or ref, or an array of them>, ... },   optional
//     "executables": [ <node or ref>, ... ],     optional; start-up scripts, run in this order
//     "nodes":       [ <node>, ... ]             optional; extra nodes only reached by ref or id
//   }
//
//   <node>  = { "type": "<runtime type name>", "id": 101, "fields": { "<javaField>": <value>, ... } }
//             "type" is the name Easy.getRealClassName gives ("Activity", "ForEach.Item",
//             "InlineScript"); "id" (a positive int) and "fields" are optional. Field keys are the
//             exact Java field names, trailing underscores included ("value_", "list_").
//             A node without "id" gets a fresh id above every explicit one. Give explicit ids to
//             nodes whose generated resources (_gen<id> in R.java) must line up.
//   <ref>   = { "ref": 101 }   the node with that explicit id, defined inline anywhere in the file
//             (shared nodes are written once and referenced wherever they are used).
//   <value> = "text" (STRING) | null (STRING code 0, i.e. null) | true/false (BOOLEAN)
//           | 12 (INTEGER; an integral number beyond int range becomes LONG)
//           | 1.5 or 1e3 (DOUBLE) | { "long": 12 } (LONG) | { "double": 12 } (DOUBLE)
//           | <node> or <ref> (OBJECT: the field gets an ObjectRef; LazyField or direct node)
//           | [ <node or ref>, ... ] (LIST: a CommonNode[], e.g. for "list_")
//
// "features" is the table AppRuntime.findFeature searches (name -> node, type taken from the node;
// several nodes may share a name, first assignable one in array order wins). "executables" holds
// the object ids App.setup loads and runs (only Script nodes run). Neither is the App's own
// "features" field, which is an ordinary node field under "fields".
//
// Image layout (all big-endian; offsets are relative to the object section, which starts at 16):
//   header: int objSize, int poolSize, int indexSize, int appOffset
//   objects: 0x55 id type {0x35 nameCode value 0x29}* 0x49, each node once, app at offset 0
//   string pool: int count, {u16 len, UTF-8 bytes}*; codes are 1-based, de-duplicated
//   index: int count, {int id, int offset}* sorted by id
//   features: int count, {int nameCode, int typeCode, int objectId}* sorted by nameCode
//   executables: int count, {int objectId}*
//   trailer: SHA-1 of all bytes before it (20 bytes)
package appimage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AppImageWriter {

    // Tokens, as in AppRuntime.
    static final int STRING = 0x07, BOOLEAN = 0x08, INTEGER = 0x09, LONG = 0x0A, DOUBLE = 0x0B, OBJECT = 0x0C,
            LIST_START = 0x25, LIST_END = 0x19, FIELD_START = 0x35, FIELD_END = 0x29,
            OBJECT_START = 0x55, OBJECT_END = 0x49;

    private AppImageWriter() {
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: java AppImageWriter.java <definition.json> <out/app.runtime>");
            System.exit(2);
        }
        try {
            write(Path.of(args[0]), Path.of(args[1]));
        } catch (IllegalArgumentException e) {
            System.err.println("AppImageWriter: " + args[0] + ": " + e.getMessage());
            System.exit(1);
        } catch (IOException e) {
            System.err.println("AppImageWriter: " + e);
            System.exit(1);
        }
    }

    /** Reads the JSON definition at {@code in} and writes the image to {@code out} (parent dirs created). */
    public static void write(Path in, Path out) throws IOException {
        byte[] image = write(Files.readString(in, StandardCharsets.UTF_8));
        Path parent = out.toAbsolutePath().getParent();
        if (parent != null)
            Files.createDirectories(parent);
        Files.write(out, image);
    }

    /** Builds the app.runtime bytes for a JSON definition; throws IllegalArgumentException on a bad one. */
    public static byte[] write(String json) {
        Object doc = new Json(json).parseDocument();
        return new Builder().build(doc);
    }

    // ---------------------------------------------------------------- model

    static final class Node {
        final String path, type;
        final Integer explicitId;
        int id, offset;
        final List<String> fieldNames = new ArrayList<>();
        final List<Value> fieldValues = new ArrayList<>();

        Node(String path, String type, Integer explicitId) {
            this.path = path;
            this.type = type;
            this.explicitId = explicitId;
        }
    }

    /** A field value; kind is a token, payload depends on it. */
    static final class Value {
        final int kind;
        final Object payload; // String/null, Boolean, Integer, Long, Double, Target, List<Target>

        Value(int kind, Object payload) {
            this.kind = kind;
            this.payload = payload;
        }
    }

    /** An inline node or a reference to an explicit id, resolved after all nodes are known. */
    static final class Target {
        final String path;
        Node node;
        final int refId;

        Target(String path, Node node, int refId) {
            this.path = path;
            this.node = node;
            this.refId = refId;
        }
    }

    // ---------------------------------------------------------------- builder

    static final class Builder {
        private final List<Node> nodes = new ArrayList<>(); // image order
        private final Map<Integer, Node> byId = new HashMap<>();
        private final List<Target> targets = new ArrayList<>();
        private final List<String> pool = new ArrayList<>();
        private final Map<String, Integer> codes = new HashMap<>();

        byte[] build(Object doc) {
            Map<String, Object> top = asObject(doc, "$");
            for (String key : top.keySet()) {
                if (!isComment(key) && !List.of("app", "features", "executables", "nodes").contains(key))
                    throw bad("$", "unknown top-level key \"" + key + "\" (expected app, features, executables, nodes)");
            }
            if (!top.containsKey("app"))
                throw bad("$", "missing \"app\"");
            Object appJson = top.get("app");
            if (!(appJson instanceof Map) || !asObject(appJson, "$.app").containsKey("type"))
                throw bad("$.app", "must be a node object with a \"type\"");
            Node app = ((Target) target(appJson, "$.app")).node;

            // Features: name -> one node/ref or an array of them, kept in document order.
            List<String> featureNames = new ArrayList<>();
            List<Target> featureTargets = new ArrayList<>();
            if (top.containsKey("features")) {
                Map<String, Object> fm = asObject(top.get("features"), "$.features");
                for (Map.Entry<String, Object> e : fm.entrySet()) {
                    if (isComment(e.getKey()))
                        continue;
                    String p = "$.features." + e.getKey();
                    if (e.getKey().isEmpty())
                        throw bad(p, "empty feature name");
                    if (e.getValue() instanceof List) {
                        List<?> l = (List<?>) e.getValue();
                        if (l.isEmpty())
                            throw bad(p, "empty array");
                        for (int i = 0; i < l.size(); i++) {
                            featureNames.add(e.getKey());
                            featureTargets.add(target(l.get(i), p + "[" + i + "]"));
                        }
                    } else {
                        featureNames.add(e.getKey());
                        featureTargets.add(target(e.getValue(), p));
                    }
                }
            }
            List<Target> executables = new ArrayList<>();
            if (top.containsKey("executables")) {
                List<?> l = asArray(top.get("executables"), "$.executables");
                for (int i = 0; i < l.size(); i++)
                    executables.add(target(l.get(i), "$.executables[" + i + "]"));
            }
            if (top.containsKey("nodes")) {
                List<?> l = asArray(top.get("nodes"), "$.nodes");
                for (int i = 0; i < l.size(); i++) {
                    String p = "$.nodes[" + i + "]";
                    if (!(l.get(i) instanceof Map) || !((Map<?, ?>) l.get(i)).containsKey("type"))
                        throw bad(p, "must be a node object with a \"type\"");
                    target(l.get(i), p);
                }
            }

            // Fresh ids above every explicit one, in image order.
            long next = 1;
            for (Node n : nodes)
                if (n.explicitId != null)
                    next = Math.max(next, n.explicitId + 1L);
            for (Node n : nodes) {
                if (n.explicitId == null) {
                    if (next > Integer.MAX_VALUE)
                        throw bad(n.path, "no fresh id left above the explicit ids");
                    n.id = (int) next++;
                }
            }
            for (Target t : targets) {
                if (t.node == null) {
                    t.node = byId.get(t.refId);
                    if (t.node == null)
                        throw bad(t.path, "ref " + t.refId + " names no node with that explicit \"id\"");
                }
            }

            // Offsets: every size is known up front, so lay the objects out in order.
            int off = 0;
            for (Node n : nodes) {
                n.offset = off;
                off += objectSize(n);
            }
            int objSize = off;

            try {
                ByteArrayOutputStream objBytes = new ByteArrayOutputStream(objSize);
                DataOutputStream o = new DataOutputStream(objBytes);
                for (Node n : nodes)
                    writeObject(o, n);
                o.flush();
                if (objBytes.size() != objSize)
                    throw new IllegalStateException("object section size mismatch");

                // Feature table entries (codes interned after the objects), sorted by name code;
                // the sort is stable, so entries with one name keep their document order.
                List<int[]> features = new ArrayList<>();
                for (int i = 0; i < featureNames.size(); i++) {
                    Node fn = featureTargets.get(i).node;
                    features.add(new int[]{code(featureNames.get(i)), code(fn.type), fn.id});
                }
                features.sort(Comparator.comparingInt(a -> a[0]));

                ByteArrayOutputStream poolBytes = new ByteArrayOutputStream();
                DataOutputStream p = new DataOutputStream(poolBytes);
                p.writeInt(pool.size());
                for (String s : pool) {
                    byte[] b = s.getBytes(StandardCharsets.UTF_8);
                    p.writeShort(b.length);
                    p.write(b);
                }
                p.flush();

                TreeMap<Integer, Integer> index = new TreeMap<>();
                for (Node n : nodes)
                    index.put(n.id, n.offset);
                ByteArrayOutputStream indexBytes = new ByteArrayOutputStream();
                DataOutputStream x = new DataOutputStream(indexBytes);
                x.writeInt(index.size());
                for (Map.Entry<Integer, Integer> e : index.entrySet()) {
                    x.writeInt(e.getKey());
                    x.writeInt(e.getValue());
                }
                x.flush();

                ByteArrayOutputStream all = new ByteArrayOutputStream();
                DataOutputStream a = new DataOutputStream(all);
                a.writeInt(objSize);
                a.writeInt(poolBytes.size());
                a.writeInt(indexBytes.size());
                a.writeInt(app.offset);
                objBytes.writeTo(a);
                poolBytes.writeTo(a);
                indexBytes.writeTo(a);
                a.writeInt(features.size());
                for (int[] f : features) {
                    a.writeInt(f[0]);
                    a.writeInt(f[1]);
                    a.writeInt(f[2]);
                }
                a.writeInt(executables.size());
                for (Target t : executables)
                    a.writeInt(t.node.id);
                a.flush();
                byte[] body = all.toByteArray();
                byte[] sha = MessageDigest.getInstance("SHA-1").digest(body);
                byte[] image = new byte[body.length + sha.length];
                System.arraycopy(body, 0, image, 0, body.length);
                System.arraycopy(sha, 0, image, body.length, sha.length);
                return image;
            } catch (IOException | NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Parses a node or ref (or, for field values, is called only on maps that are one). */
        private Target target(Object v, String path) {
            Map<String, Object> m = asObject(v, path);
            if (m.containsKey("type"))
                return register(new Target(path, node(m, path), 0));
            if (m.containsKey("ref")) {
                for (String k : m.keySet())
                    if (!k.equals("ref") && !isComment(k))
                        throw bad(path, "a ref object takes only \"ref\", found \"" + k + "\"");
                return register(new Target(path, null, intOf(m.get("ref"), path + ".ref", true)));
            }
            throw bad(path, "expected a node {\"type\": ...} or a ref {\"ref\": id}");
        }

        private Target register(Target t) {
            targets.add(t);
            return t;
        }

        private Node node(Map<String, Object> m, String path) {
            for (String k : m.keySet())
                if (!isComment(k) && !k.equals("type") && !k.equals("id") && !k.equals("fields"))
                    throw bad(path, "unknown key \"" + k + "\" in a node (Java fields go under \"fields\")");
            if (!(m.get("type") instanceof String))
                throw bad(path + ".type", "must be a string");
            String type = (String) m.get("type");
            if (!type.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*"))
                throw bad(path + ".type", "not a type name: \"" + type + "\"");
            Integer id = m.containsKey("id") ? intOf(m.get("id"), path + ".id", true) : null;
            Node n = new Node(path, type, id);
            if (id != null) {
                Node prev = byId.put(id, n);
                if (prev != null)
                    throw bad(path + ".id", "id " + id + " is already used at " + prev.path);
                n.id = id;
            }
            nodes.add(n);
            if (m.containsKey("fields")) {
                Map<String, Object> fields = asObject(m.get("fields"), path + ".fields");
                for (Map.Entry<String, Object> e : fields.entrySet()) {
                    if (isComment(e.getKey()))
                        continue;
                    String fp = path + ".fields." + e.getKey();
                    if (e.getKey().isEmpty())
                        throw bad(fp, "empty field name");
                    n.fieldNames.add(e.getKey());
                    n.fieldValues.add(value(e.getValue(), fp));
                }
            }
            return n;
        }

        private Value value(Object v, String path) {
            if (v == null || v instanceof String)
                return new Value(STRING, v);
            if (v instanceof Boolean)
                return new Value(BOOLEAN, v);
            if (v instanceof Json.Num) {
                Json.Num num = (Json.Num) v;
                if (num.isIntegral()) {
                    BigInteger b = num.bigInteger(path);
                    if (b.bitLength() < 32)
                        return new Value(INTEGER, b.intValue());
                    if (b.bitLength() < 64)
                        return new Value(LONG, b.longValue());
                    throw bad(path, "integer out of long range: " + num.text);
                }
                return new Value(DOUBLE, num.doubleValue(path));
            }
            if (v instanceof List) {
                List<?> l = (List<?>) v;
                if (l.size() > Short.MAX_VALUE)
                    throw bad(path, "a list holds at most 32767 nodes");
                List<Target> items = new ArrayList<>();
                for (int i = 0; i < l.size(); i++) {
                    String ip = path + "[" + i + "]";
                    if (!(l.get(i) instanceof Map))
                        throw bad(ip, "list elements must be nodes or refs (a list is a CommonNode[])");
                    items.add(target(l.get(i), ip));
                }
                return new Value(LIST_START, items);
            }
            Map<String, Object> m = asObject(v, path);
            List<String> keys = new ArrayList<>();
            for (String k : m.keySet())
                if (!isComment(k))
                    keys.add(k);
            if (keys.size() == 1 && keys.get(0).equals("long")) {
                Object n = m.get("long");
                if (!(n instanceof Json.Num) || !((Json.Num) n).isIntegral())
                    throw bad(path + ".long", "must be an integer");
                BigInteger b = ((Json.Num) n).bigInteger(path);
                if (b.bitLength() >= 64)
                    throw bad(path, "integer out of long range");
                return new Value(LONG, b.longValue());
            }
            if (keys.size() == 1 && keys.get(0).equals("double")) {
                Object n = m.get("double");
                if (!(n instanceof Json.Num))
                    throw bad(path + ".double", "must be a number");
                return new Value(DOUBLE, ((Json.Num) n).doubleValue(path));
            }
            return new Value(OBJECT, target(m, path));
        }

        private static int objectSize(Node n) {
            int size = 1 + 4 + 4 + 1; // OBJECT_START id type ... OBJECT_END
            for (Value v : n.fieldValues)
                size += 1 + 4 + valueSize(v) + 1;
            return size;
        }

        @SuppressWarnings("unchecked")
        private static int valueSize(Value v) {
            switch (v.kind) {
                case STRING: case INTEGER: case OBJECT: return 5;
                case BOOLEAN: return 2;
                case LONG: case DOUBLE: return 9;
                case LIST_START: return 1 + 2 + 4 * ((List<Target>) v.payload).size() + 1;
                default: throw new IllegalStateException();
            }
        }

        @SuppressWarnings("unchecked")
        private void writeObject(DataOutputStream o, Node n) throws IOException {
            o.writeByte(OBJECT_START);
            o.writeInt(n.id);
            o.writeInt(code(n.type));
            for (int i = 0; i < n.fieldNames.size(); i++) {
                Value v = n.fieldValues.get(i);
                o.writeByte(FIELD_START);
                o.writeInt(code(n.fieldNames.get(i)));
                o.writeByte(v.kind);
                switch (v.kind) {
                    case STRING: o.writeInt(v.payload == null ? 0 : code((String) v.payload)); break;
                    case BOOLEAN: o.writeByte((Boolean) v.payload ? 1 : 0); break;
                    case INTEGER: o.writeInt((Integer) v.payload); break;
                    case LONG: o.writeLong((Long) v.payload); break;
                    case DOUBLE: o.writeDouble((Double) v.payload); break;
                    case OBJECT: o.writeInt(((Target) v.payload).node.offset); break;
                    case LIST_START: {
                        List<Target> items = (List<Target>) v.payload;
                        o.writeShort(items.size());
                        for (Target t : items)
                            o.writeInt(t.node.offset);
                        o.writeByte(LIST_END);
                        break;
                    }
                    default: throw new IllegalStateException();
                }
                o.writeByte(FIELD_END);
            }
            o.writeByte(OBJECT_END);
        }

        /** 1-based, de-duplicated string codes. */
        private int code(String s) {
            Integer c = codes.get(s);
            if (c != null)
                return c;
            if (s.getBytes(StandardCharsets.UTF_8).length > 0xFFFF)
                throw new IllegalArgumentException("string longer than 65535 UTF-8 bytes: \""
                        + s.substring(0, 40) + "...\"");
            pool.add(s);
            codes.put(s, pool.size());
            return pool.size();
        }

        private static int intOf(Object v, String path, boolean positive) {
            if (!(v instanceof Json.Num) || !((Json.Num) v).isIntegral())
                throw bad(path, "must be an integer");
            BigInteger b = ((Json.Num) v).bigInteger(path);
            if (b.bitLength() >= 32 || (positive && b.signum() <= 0))
                throw bad(path, "must be an int" + (positive ? " above 0" : "") + ": " + b);
            return b.intValue();
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> asObject(Object v, String path) {
            if (!(v instanceof Map))
                throw bad(path, "expected a JSON object");
            return (Map<String, Object>) v;
        }

        private static List<?> asArray(Object v, String path) {
            if (!(v instanceof List))
                throw bad(path, "expected a JSON array");
            return (List<?>) v;
        }

        private static boolean isComment(String key) {
            return key.startsWith("//");
        }

        private static IllegalArgumentException bad(String path, String msg) {
            return new IllegalArgumentException(path + ": " + msg);
        }
    }

    // ---------------------------------------------------------------- JSON reader

    /**
     * A small strict JSON reader: objects become LinkedHashMap (duplicate keys rejected), arrays
     * ArrayList, numbers Num (text kept), plus String, Boolean and null.
     */
    static final class Json {
        static final class Num {
            final String text;

            Num(String text) {
                this.text = text;
            }

            boolean isIntegral() {
                return text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0;
            }

            BigInteger bigInteger(String path) {
                return new BigInteger(text);
            }

            double doubleValue(String path) {
                double d = Double.parseDouble(text);
                if (Double.isInfinite(d))
                    throw new IllegalArgumentException(path + ": number out of double range: " + text);
                return d;
            }

            @Override
            public String toString() {
                return text;
            }
        }

        private final String s;
        private int pos;

        Json(String s) {
            this.s = s;
        }

        Object parseDocument() {
            if (s.startsWith("\uFEFF"))
                pos = 1;
            Object v = parseValue();
            skipWs();
            if (pos < s.length())
                throw error("unexpected text after the JSON value");
            return v;
        }

        private Object parseValue() {
            skipWs();
            if (pos >= s.length())
                throw error("unexpected end of input");
            char c = s.charAt(pos);
            switch (c) {
                case '{': return parseObject();
                case '[': return parseArray();
                case '"': return parseString();
                case 't': literal("true"); return Boolean.TRUE;
                case 'f': literal("false"); return Boolean.FALSE;
                case 'n': literal("null"); return null;
                default:
                    if (c == '-' || (c >= '0' && c <= '9'))
                        return parseNumber();
                    throw error("unexpected character '" + c + "'");
            }
        }

        private Map<String, Object> parseObject() {
            Map<String, Object> m = new LinkedHashMap<>();
            pos++;
            skipWs();
            if (peek() == '}') {
                pos++;
                return m;
            }
            while (true) {
                skipWs();
                if (peek() != '"')
                    throw error("expected a string key");
                int keyPos = pos;
                String key = parseString();
                skipWs();
                expect(':');
                Object v = parseValue();
                if (m.containsKey(key)) {
                    pos = keyPos;
                    throw error("duplicate key \"" + key + "\"");
                }
                m.put(key, v);
                skipWs();
                char c = next();
                if (c == '}')
                    return m;
                if (c != ',') {
                    pos--;
                    throw error("expected ',' or '}'");
                }
            }
        }

        private List<Object> parseArray() {
            List<Object> l = new ArrayList<>();
            pos++;
            skipWs();
            if (peek() == ']') {
                pos++;
                return l;
            }
            while (true) {
                l.add(parseValue());
                skipWs();
                char c = next();
                if (c == ']')
                    return l;
                if (c != ',') {
                    pos--;
                    throw error("expected ',' or ']'");
                }
            }
        }

        private String parseString() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length())
                    throw error("unterminated string");
                char c = s.charAt(pos++);
                if (c == '"')
                    return sb.toString();
                if (c < 0x20) {
                    pos--;
                    throw error("control character in string");
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = next();
                switch (e) {
                    case '"': sb.append('"'); break;
                    case '\\': sb.append('\\'); break;
                    case '/': sb.append('/'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u': {
                        if (pos + 4 > s.length())
                            throw error("bad \\u escape");
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    }
                    default:
                        pos--;
                        throw error("bad escape '\\" + e + "'");
                }
            }
        }

        private Num parseNumber() {
            int start = pos;
            if (peek() == '-')
                pos++;
            if (peek() == '0') {
                pos++;
            } else if (isDigit(peek())) {
                while (isDigit(peek()))
                    pos++;
            } else {
                throw error("bad number");
            }
            if (peek() == '.') {
                pos++;
                if (!isDigit(peek()))
                    throw error("bad number");
                while (isDigit(peek()))
                    pos++;
            }
            if (peek() == 'e' || peek() == 'E') {
                pos++;
                if (peek() == '+' || peek() == '-')
                    pos++;
                if (!isDigit(peek()))
                    throw error("bad number");
                while (isDigit(peek()))
                    pos++;
            }
            return new Num(s.substring(start, pos));
        }

        private static boolean isDigit(char c) {
            return c >= '0' && c <= '9';
        }

        private void literal(String word) {
            if (!s.startsWith(word, pos))
                throw error("unexpected token");
            pos += word.length();
        }

        private void skipWs() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
                    break;
                pos++;
            }
        }

        private char peek() {
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        private char next() {
            if (pos >= s.length())
                throw error("unexpected end of input");
            return s.charAt(pos++);
        }

        private void expect(char c) {
            if (peek() != c)
                throw error("expected '" + c + "'");
            pos++;
        }

        private IllegalArgumentException error(String msg) {
            int line = 1, col = 1;
            for (int i = 0; i < Math.min(pos, s.length()); i++) {
                if (s.charAt(i) == '\n') {
                    line++;
                    col = 1;
                } else {
                    col++;
                }
            }
            return new IllegalArgumentException("JSON line " + line + ", column " + col + ": " + msg);
        }
    }
}
