// Stands in for the app's server (App.urlString and App.urlBackoffice), which can't be had here: a
// small HTTP server on loopback that keeps its data in memory, seeded from stubs/server/data.json,
// and answers each request the way the app's callers read it (the JSON goes in the "Content"
// response header). It is a plain socket server because the app matches the header name
// "Content-Type" in exact case, which com.sun.net.httpserver does not keep.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each accepted connection is served on a daemon pool thread, and one request is read per
 * connection. A request path that is not empty returns a stored file as image/png, or 404 if none
 * is stored under it. The root path gathers its parameters from the query, a form or multipart
 * body, the hex-coded "msg" and the "json" object. It then hands them to Messaging or Office
 * according to "x", while holding the lock on data that guards data, media and codes. The handlers
 * build their replies with the shared helpers below, including nextId, which scans the whole data
 * tree.
 */
public class StubServer {

    /** The seed, changed in place by the writes; every request runs while holding it. */
    final JSONObject data;
    /** Stored files by their path on this server, e.g. "media/perfil/x.png" or "img/cat/bar.png". */
    final Map<String, byte[]> media = new HashMap<>();
    /** Last confirmation code made for each number. */
    final Map<String, String> codes = new HashMap<>();
    final Random random = new SecureRandom();

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final Messaging messaging = new Messaging(this);
    private final Office office = new Office(this);

    /** Starts on 127.0.0.1 (port 0: any free port), seeded from the file named by the system
     *  property server.data, by default stubs/server/data.json under the working directory. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port, System.getProperty("server.data", "stubs/server/data.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(int port, String dataFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
        office.seedPictures();
        messaging.seedPictures();
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        pool.shutdownNow();
    }

    /** The confirmation code last made for this number (null if none). */
    public String code(String userNumber) {
        synchronized (data) {
            return codes.get(userNumber);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Server listening at " + s.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- requests and replies

    /** One request: its parameters from the query, the form or multipart body, the hex "msg"
     *  and the "json" object, and the uploaded "userfile" if any. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        byte[] file;

        /** The value of k, "" when absent. */
        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }
    }

    /** A reply: JSON for the Content header, and a body with its type. */
    static class Reply {
        final JSONObject json;
        byte[] body = new byte[0];
        String type = "text/json";
        String status = "200 OK";

        Reply(JSONObject json) {
            this.json = json;
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            InputStream in = c.getInputStream();
            String[] line = readLine(in).split(" ");
            Map<String, String> head = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int i = h.indexOf(':');
                if (i > 0) head.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            OutputStream out = c.getOutputStream();
            if ("100-continue".equalsIgnoreCase(head.get("expect")))
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            byte[] body = readBody(in, head);

            String target = line.length > 1 ? line[1] : "/";
            int q = target.indexOf('?');
            String path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/+", "");
            Reply r;
            if (!path.isEmpty()) {
                byte[] file;
                synchronized (data) {
                    file = media.get(path);
                }
                r = new Reply(null);
                if (file != null) {
                    r.body = file;
                    r.type = "image/png";
                } else {
                    r.status = "404 Not Found";
                }
            } else {
                Req req = new Req();
                if (q >= 0) parseQuery(target.substring(q + 1), req);
                parseBody(head.getOrDefault("content-type", ""), body, req);
                r = answer(req);
            }
            StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.status).append("\r\n");
            h.append("Content-Type: ").append(r.type).append("\r\n");
            if (r.json != null) h.append("Content: ").append(ascii(r.json.toString())).append("\r\n");
            h.append("Content-Length: ").append(r.body.length).append("\r\nConnection: close\r\n\r\n");
            out.write(h.toString().getBytes(StandardCharsets.US_ASCII));
            out.write(r.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.err.println("stub server: " + e);
        }
    }

    private Reply answer(Req req) {
        try {
            // keepAlive sends its request hex-coded in "msg"; ConnServer sends a JSON object in "json"
            if (!req.get("msg").isEmpty()) merge(new JSONArray(unhex(req.get("msg"))).getJSONObject(0), req);
            if (!req.get("json").isEmpty()) merge(new JSONObject(req.get("json")), req);
        } catch (JSONException e) {
            return new Reply(obj("st", "error", "e", "unreadable request", "fc", 0, "il", "", "ct", "", "vs", "", "ce", "", "ac", ""));
        }
        synchronized (data) {
            switch (req.get("x")) {
                case "GTKC": case "GTCC": case "GTSD": case "PERF": case "ADCT": case "SINC": case "DOWN":
                    return messaging.answer(req);
                default:
                    return office.answer(req);
            }
        }
    }

    /** Values of a JSON request override those of the query. */
    private static void merge(JSONObject o, Req req) throws JSONException {
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            req.p.put(k, o.isNull(k) ? "" : String.valueOf(o.get(k)));
        }
    }

    private static void parseQuery(String q, Req req) {
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            // a name sent twice keeps its first value (ADCT sends u twice, the user's number first)
            req.p.putIfAbsent(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    /** A form body (loopj without a file) or a multipart body (loopj with "userfile"). */
    private static void parseBody(String type, byte[] body, Req req) {
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.ISO_8859_1), req);
            return;
        }
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/") || b < 0) return;
        byte[] sep = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2;                     // past the boundary and its CRLF
            int next = indexOf(body, sep, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String heads = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);   // less the CRLF before the boundary
            String name = heads.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
            if (heads.contains("filename=")) {
                if (name.equals("userfile")) req.file = content;
            } else {
                req.p.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++)
                if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
            if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> head) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(head.get("transfer-encoding"))) {
            for (int n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); n > 0;
                 n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                b.write(in.readNBytes(n));
                readLine(in);
            }
            return b.toByteArray();
        }
        return in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0")));
    }

    /** keepAlive.hexEncode writes each byte as Integer.toHexString(byte): "ffffffXX" for bytes of
     *  0x80 and up, two digits for 0x10..0x7f, one digit for the control bytes below 0x10. */
    static String unhex(String h) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < h.length(); ) {
            char c = h.charAt(i);
            if (h.startsWith("ffffff", i) && i + 8 <= h.length()) {
                b.write(Integer.parseInt(h.substring(i + 6, i + 8), 16));
                i += 8;
            } else if (c >= '1' && c <= '7' && i + 2 <= h.length()) {
                b.write(Integer.parseInt(h.substring(i, i + 2), 16));
                i += 2;
            } else {
                b.write(Character.digit(c, 16));
                i++;
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** Header values stay ASCII: other characters go as JSON \\uXXXX escapes. */
    static String ascii(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- helpers for the handlers

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray arr(Object... v) {
        JSONArray a = new JSONArray();
        for (Object o : v) a.put(o);
        return a;
    }

    /** The item of the array whose "id" is id, or null. */
    static JSONObject byId(JSONArray a, String id) {
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optJSONObject(i) != null && a.optJSONObject(i).optString("id").equals(id)) return a.optJSONObject(i);
        return null;
    }

    /** The user registered with this number, or null. */
    JSONObject user(String number) {
        JSONArray users = data.optJSONArray("usuarios");
        for (int i = 0; i < users.length(); i++)
            if (users.optJSONObject(i).optString("numero").equals(number)) return users.optJSONObject(i);
        return null;
    }

    /** One more than the largest numeric "id" of any item of an array named key, anywhere in the data. */
    String nextId(String key) {
        return String.valueOf(maxId(data, key) + 1);
    }

    private static long maxId(Object node, String key) {
        long max = 0;
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = o.opt(k);
                if (k.equals(key) && v instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) v).length(); i++) {
                        JSONObject item = ((JSONArray) v).optJSONObject(i);
                        if (item != null) max = Math.max(max, item.optLong("id", 0));
                    }
                }
                max = Math.max(max, maxId(v, key));
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) max = Math.max(max, maxId(((JSONArray) node).opt(i), key));
        }
        return max;
    }

    /** A file name taken from the app, reduced to its last segment and safe characters. */
    static String safeName(String name) {
        String n = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return n.replace("..", "_");
    }

    /** Keeps a picture under path, a real solid PNG when made for the seed. */
    void picture(String path) {
        if (!media.containsKey(path)) media.put(path, png(path.hashCode()));
    }

    /** A 48x48 PNG of one light colour. */
    static byte[] png(int seed) {
        int size = 48;
        int r = 128 + (seed & 0x7f), g = 128 + (seed >> 8 & 0x7f), bl = 128 + (seed >> 16 & 0x7f);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < size; y++) {
                    z.write(0);                                    // no filter
                    for (int x = 0; x < size; x++) z.write(new byte[]{(byte) r, (byte) g, (byte) bl});
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] d) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (d.length >> 24), (byte) (d.length >> 16), (byte) (d.length >> 8), (byte) d.length});
        out.write(t);
        out.write(d);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(d);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
