package backend;

/*
 * Stand-in for the app's HTTPS backend (api.service.example, svc2.*.example, api.backend.example),
 * which cannot be had. One HTTPS server on 127.0.0.1:443 with one in-memory store serves every
 * endpoint the app calls on all those host names. Operator data (channels, sponsors, locations,
 * video services, setup PINs) and the videos a channel uploaded before come from seed.json beside
 * this file (their media files from video/<fingerprint>.mp4, -teaser.mp4, -thumbnail.png); tickets only a caller's registerTicket
 * adds (none by default); everything else is what the app sends. Every request must carry the app's
 * placeholder Basic credentials USERNAME:PASSWORD, and its App-Id, where sent, must be YOUR_APP_ID (the OkHttp
 * upload and rename send none); media files (/video/, /thumbnail/, /teaser/) are served to anyone:
 * the player sends credentials, the downloads send none.
 * Run on its own: java stubs/backend/Backend.java   (from the repo root, as root for port 443)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("USERNAME:PASSWORD".getBytes(StandardCharsets.UTF_8));
    static final String APP_ID = "YOUR_APP_ID";

    // the store
    public final Map<String, Object> seed;
    public final Map<String, Map<String, Object>> videos = new LinkedHashMap<>(); // hash -> video JSON fields
    public final Map<String, byte[]> files = new LinkedHashMap<>();               // "video/<hash>", "teaser/<hash>", "thumbnail/<hash>"
    public final Map<String, Long> plays = new LinkedHashMap<>();                 // hash -> views reported
    public final Map<String, Map<String, Long>> likes = new LinkedHashMap<>();    // hash -> owner -> likes
    public final Map<String, List<Object>> subscriptions = new LinkedHashMap<>(); // user_id -> channel tags
    public final List<String> blacklist = new ArrayList<>();
    public final List<Map<String, String>> logs = new ArrayList<>();              // user_id, logfile
    public final Map<String, String> fcmTokens = new LinkedHashMap<>();           // user_id -> token
    public final Map<String, List<Object>> fcmMessages = new LinkedHashMap<>();   // uid -> messages
    public final Map<String, String> applianceCaches = new LinkedHashMap<>();     // appliance -> video_list
    public final Map<String, Long> scheduleStates = new LinkedHashMap<>();        // schedule id -> state
    public final List<Object> deletedChannels = new ArrayList<>();
    public final List<String> tickets = new ArrayList<>();                         // e-mail addresses with a ticket
    private HttpsServer server;

    @SuppressWarnings("unchecked")
    public Backend(Path dir) throws IOException {
        seed = (Map<String, Object>) new Json(Files.readString(dir.resolve("seed.json"))).value();
        for (Object v : (List<Object>) seed.getOrDefault("videos", List.of())) {
            String hash = (String) ((Map<String, Object>) v).get("fingerprint");
            videos.put(hash, new LinkedHashMap<>((Map<String, Object>) v));
            for (String[] kind : new String[][]{{"video/", ".mp4"}, {"teaser/", "-teaser.mp4"}, {"thumbnail/", "-thumbnail.png"}}) {
                Path file = dir.resolve("video/" + hash + kind[1]); // its media files, served as an uploaded video's
                if (Files.exists(file)) files.put(kind[0] + hash, Files.readAllBytes(file));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new Backend(Path.of(args.length > 0 ? args[0] : "stubs/backend")).start(Path.of(args.length > 0 ? args[0] : "stubs/backend"));
        System.out.println("Backend stand-in listening on https://127.0.0.1:443");
    }

    /** A ticket bought for this e-mail address: only a test's own call registers one (the seed holds none). */
    public synchronized void registerTicket(String email) {
        tickets.add(email);
    }

    public synchronized Backend start(Path dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("keystore.p12").toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String appId = ex.getRequestHeaders().getFirst("App-Id");
            boolean media = ex.getRequestURI().getPath().matches("/(video|thumbnail|teaser)/.*"); // fetched with and without credentials
            if (!media && (!AUTH.equals(auth) || (appId != null && !APP_ID.equals(appId)))) {
                send(ex, 401, "");
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Object[] answer;
            synchronized (this) {
                answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("user_id"),
                        ex.getRequestHeaders().getFirst("Content-Type"), body);
            }
            send(ex, (Integer) answer[0], answer[1]);
        } catch (RuntimeException e) {
            send(ex, 400, String.valueOf(e));
        }
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static Object[] ok(Object body) {
        return new Object[]{200, body instanceof byte[] || "".equals(body) ? body : Json.write(body)};
    }

    @SuppressWarnings("unchecked")
    Object[] route(String method, String path, String userId, String type, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        String[] p = path.replaceAll("/+$", "").split("/");
        String head = p.length > 1 ? p[1] : "";
        if (head.equals("video") || head.equals("thumbnail") || head.equals("teaser")) {
            byte[] file = p.length > 2 ? files.get(head + "/" + p[2]) : null;
            return file == null ? new Object[]{404, ""} : ok(file);
        }
        switch (method + " " + path.replaceAll("/+$", "").replaceAll("^/api", "")) {
            case "GET /video/hot": {
                List<Object> hot = videoList(null);
                hot.sort((a, b) -> Long.compare((Long) ((Map<String, Object>) b).get("views"), (Long) ((Map<String, Object>) a).get("views")));
                return ok(hot);
            }
            case "POST /videos-by-tag": {
                // A user whose subscriptions it has not heard of yet gets the always-visible
                // channels' videos: the app subscribes to those on their first save.
                List<Object> visible = new ArrayList<>();
                for (Object c : (List<Object>) seed.get("channels")) {
                    Map<String, Object> channel = (Map<String, Object>) c;
                    if (Boolean.TRUE.equals(channel.get("always_visible"))) visible.add(((String) channel.get("hashtag")).substring(1));
                }
                return ok(videoList(subscriptions.getOrDefault(userId, visible)));
            }
            case "GET /channels": {
                List<Object> out = new ArrayList<>();
                for (Object c : (List<Object>) seed.get("channels")) {
                    Map<String, Object> channel = new LinkedHashMap<>((Map<String, Object>) c);
                    String tag = ((String) channel.get("hashtag")).substring(1);
                    if (deletedChannels.contains(tag)) continue;
                    long subs = subscriptions.values().stream().filter(t -> t.contains(tag)).count();
                    channel.put("subs", subs);
                    out.add(channel);
                }
                return ok(out);
            }
            case "GET /sponsors":
                return ok(seed.get("sponsors"));
            case "GET /location":
                return ok(seed.get("locations"));
            case "GET /video_services":
                return ok(seed.get("video_services"));
            case "GET /blacklist":
                return ok(blacklist);
            case "POST /blacklist": {
                String hash = (String) ((Map<String, Object>) new Json(text).value()).get("videoHash");
                if (!blacklist.contains(hash)) blacklist.add(hash);
                return ok("");
            }
            case "POST /likeandplay/sync": {
                Map<String, Object> data = (Map<String, Object>) new Json(text.substring(text.indexOf('=') + 1)).value();
                for (Object o : (List<Object>) data.getOrDefault("videos", List.of())) {
                    Map<String, Object> v = (Map<String, Object>) o;
                    plays.merge((String) v.get("video_hash"), (Long) v.get("views"), Long::sum);
                }
                for (Object o : (List<Object>) data.getOrDefault("posts", List.of())) {
                    Map<String, Object> v = (Map<String, Object>) o;
                    likes.computeIfAbsent((String) v.get("video_hash"), k -> new LinkedHashMap<>())
                            .put((String) v.get("owner"), ((Number) v.get("likes")).longValue());
                }
                return ok("");
            }
            case "POST /channels/sync":
                subscriptions.put(userId, (List<Object>) ((Map<String, Object>) new Json(text).value()).get("tags"));
                return ok("");
            case "POST /logs": {
                Map<String, byte[]> form = multipart(type, body);
                logs.add(Map.of("user_id", new String(form.get("user_id"), StandardCharsets.UTF_8),
                        "logfile", new String(form.get("logfile"), StandardCharsets.UTF_8)));
                return ok("");
            }
            case "POST /fcm/token": {
                Map<String, Object> t = (Map<String, Object>) new Json(text).value();
                fcmTokens.put((String) t.get("user_id"), (String) t.get("token"));
                return ok("");
            }
            case "POST /video/appliance_cache": {
                Map<String, Object> c = (Map<String, Object>) new Json(text).value();
                applianceCaches.put((String) c.get("appliance"), (String) c.get("video_list"));
                return ok("");
            }
            case "GET /video/appliance_cache": {
                List<Object> out = new ArrayList<>();
                applianceCaches.forEach((k, v) -> out.add(Map.of("appliance", k, "video_list", v)));
                return ok(out);
            }
            case "POST /ticket/verify": // confirms only a registered ticket
                return tickets.contains((String) ((Map<String, Object>) new Json(text).value()).get("email")) ? ok("") : new Object[]{404, ""};
            case "POST /video/upload": {
                String tag = channelOf(userId);
                Map<String, byte[]> form = multipart(type, body);
                String hash = new String(form.get("hash"), StandardCharsets.UTF_8);
                if (tag == null || !tag.equals(new String(form.get("tag"), StandardCharsets.UTF_8))) return new Object[]{403, ""};
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("fingerprint", hash);
                v.put("global-creation-time", System.currentTimeMillis());
                v.put("owner", tag);
                v.put("owner_id", tag);
                v.put("title", new String(form.get("title"), StandardCharsets.UTF_8));
                v.put("tag", tag);
                v.put("category", new String(form.get("category"), StandardCharsets.UTF_8));
                v.put("size", (long) form.get("video").length);
                videos.put(hash, v);
                files.put("video/" + hash, form.get("video"));
                files.put("teaser/" + hash, form.get("teaser"));
                files.put("thumbnail/" + hash, form.get("thumbnail"));
                return ok("");
            }
            case "POST /video/rename": {
                Map<String, byte[]> form = multipart(type, body);
                Map<String, Object> v = videos.get(new String(form.get("hash"), StandardCharsets.UTF_8));
                if (v == null || !v.get("tag").equals(channelOf(userId))) return new Object[]{404, ""};
                v.put("title", new String(form.get("title"), StandardCharsets.UTF_8));
                v.put("category", new String(form.get("category"), StandardCharsets.UTF_8));
                return ok("");
            }
            default:
        }
        if (p.length == 5 && method.equals("GET") && p[2].equals("channel") && p[4].equals("video")) {
            return p[3].equals(channelOf(userId)) ? ok(videoList(List.of(p[3]))) : new Object[]{403, ""};
        }
        if (p.length == 4 && method.equals("DELETE") && p[2].equals("channel")) {
            if (!p[3].equals(channelOf(userId))) return new Object[]{403, ""};
            deletedChannels.add(p[3]);
            return ok("");
        }
        if (p.length == 4 && p[2].equals("schedule")) {
            if (method.equals("POST")) {
                scheduleStates.put(p[3], (Long) ((Map<String, Object>) new Json(text).value()).get("state"));
                return ok("");
            }
            return scheduleStates.containsKey(p[3]) ? ok(Map.of("state", scheduleStates.get(p[3]))) : new Object[]{404, ""};
        }
        if (p.length == 5 && method.equals("POST") && p[2].equals("fcm") && p[4].equals("message")) {
            fcmMessages.computeIfAbsent(p[3], k -> new ArrayList<>()).add(((Map<String, Object>) new Json(text).value()).get("message"));
            return ok("");
        }
        if (p.length == 4 && method.equals("GET") && p[2].equals("channel_setup")) {
            Object channels = ((Map<String, Object>) seed.get("setup_pins")).get(URLDecoder.decode(p[3], StandardCharsets.UTF_8));
            return channels == null ? new Object[]{404, ""} : ok(channels);
        }
        if (p.length == 4 && method.equals("GET") && p[2].equals("stats")) {
            Map<String, Object> v = videos.get(p[3]);
            return v == null ? new Object[]{404, ""} : ok(Map.of("views", plays.getOrDefault(p[3], 0L),
                    "shares", likes.getOrDefault(p[3], Map.of()).values().stream().mapToLong(Long::longValue).sum()));
        }
        return new Object[]{404, ""};
    }

    /** The channel tag whose setup secret is this user_id, or null. */
    @SuppressWarnings("unchecked")
    String channelOf(String secret) {
        for (Object list : ((Map<String, Object>) seed.get("setup_pins")).values()) {
            for (Object o : (List<Object>) list) {
                Map<String, Object> entry = (Map<String, Object>) o;
                if (entry.get("secret").equals(secret)) return ((String) entry.get("channel_hashtag")).substring(1);
            }
        }
        return null;
    }

    /** Uploaded, not blacklisted videos (of the given tags, or all), with their plays and likes. */
    List<Object> videoList(List<Object> tags) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> v : videos.values()) {
            String hash = (String) v.get("fingerprint");
            if (blacklist.contains(hash) || (tags != null && !tags.contains(v.get("tag")))) continue;
            Map<String, Object> copy = new LinkedHashMap<>(v);
            copy.put("views", plays.getOrDefault(hash, 0L));
            copy.put("likes", String.valueOf(likes.getOrDefault(hash, Map.of()).values().stream().mapToLong(Long::longValue).sum()));
            out.add(copy);
        }
        return out;
    }

    /** Parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(String type, byte[] body) {
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2; // past the delimiter's CRLF
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + 6;
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            value.write(body, headersEnd + 4, next - 2 - headersEnd - 4); // less the CRLF before the delimiter
            parts.put(headers.substring(nameAt, headers.indexOf('"', nameAt)), value.toByteArray());
            at = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] find, int from) {
        outer:
        for (int i = from; i <= data.length - find.length; i++) {
            for (int j = 0; j < find.length; j++) {
                if (data[i + j] != find[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A minimal JSON reader (objects to maps, arrays to lists, integers to Long) and writer. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    if (skip() == ',') i++;
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if ("nrtbf".indexOf(ch) >= 0) {
                            ch = "\n\r\t\b\f".charAt("nrtbf".indexOf(ch));
                        }
                    }
                    b.append(ch);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.equals("null")) return null;
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        static String write(Object o) {
            if (o instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            if (o instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(b.length() > 1 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object e : (List<?>) o) b.append(b.length() > 1 ? "," : "").append(write(e));
                return b.append(']').toString();
            }
            return String.valueOf(o);
        }
    }
}
