// Stand-in content server: replaces the app's content server, which can't be had. It answers every
// protocol the app's own code speaks (new API v2, legacy CMS, Magnus, WordPress, noticeboard, PT
// analytics, heatmap, beacons, asset files) from the items in a content folder (stubs/content), and
// records each request it was sent.
package contentserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class ContentServer {

    public static final String PORT_PROPERTY = "content.server.port";
    public static final int DEFAULT_PORT = 8765;

    // Paths, each as the app composes its URL from app.json.
    public static final String AUTH = "/api/v2/auth";                   // modules.updater.auth_url (every caller)
    public static final String V2_CONTENT = "/api/v2/content";          // download_url: shape as settings "localised"
    public static final String V2_PLAIN_CONTENT = "/api/v2/content/plain";         // the same, always text
    public static final String V2_LOCALISED_CONTENT = "/api/v2/content/localised"; // the same, always "{$key$}"s
    public static final String V2_TRANSLATIONS = "/api/v2/translations/"; // translation_url (+ "en")
    public static final String V1_CONTENT = "/api/v1/content";          // download_url, legacy CMS
    public static final String V1_LOCALISATION = "/api/v1/localisation/"; // localisation_url (+ "eng")
    public static final String MAGNUS = "/magnus/data";                 // download_url, type "stmagnus"
    public static final String WORDPRESS = "/wp/";                      // modules.wordpress.urls (+ "<taxonomy>.json")
    public static final String NOTICEBOARD = "/noticeboard/items";      // modules.noticeboard.url: shape as settings "api_version"
    public static final String NOTICEBOARD_V1 = "/noticeboard/items/v1"; // the same, always legacy shape
    public static final String NOTICEBOARD_V2 = "/noticeboard/items/v2"; // the same, always v2 shape
    public static final String ANALYTICS = "/analytics/events";         // modules.updater.analytics_url
    public static final String HEATMAP = "/heatmap/locations";          // modules.updater.heatmap_url
    public static final String BEACONS = "/beacons/config";             // modules.updater.beacon_url
    public static final String FILES = "/files/";                       // asset files named in the documents
    public static final String RECEIVED = "/_received";                 // the request log, as JSON

    /** One request as it arrived. */
    public record Received(String method, String path, Map<String, List<String>> headers, String body) {
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private volatile File contentDir;
    private final String baseUrl;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private volatile boolean verbose;

    private ContentServer(int port, File contentDir) throws IOException {
        this.contentDir = contentDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        // baseUrl is fixed here, so document URLs keep naming this port even after serveFrom
        // changes the folder.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static ContentServer start(int port, File contentDir) throws IOException {
        // settings.json is the only file checked up front; settings() reads it again on every
        // request that needs it.
        if (!new File(contentDir, "settings.json").isFile()) {
            throw new IOException("No content folder at " + contentDir.getAbsolutePath());
        }
        ContentServer s = new ContentServer(port, contentDir);
        s.server.start();
        return s;
    }

    /** The port the setting names: system property content.server.port, default 8765. */
    public static int configuredPort() {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    /** The content folder: system property content.dir, default stubs/content. */
    public static File defaultContentDir() {
        return new File(System.getProperty("content.dir", "stubs/content"));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** From now on, serves the content of this folder (a test's changed copy of the content). */
    public void serveFrom(File contentDir) {
        this.contentDir = contentDir;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public String url(String path) {
        return baseUrl + path;
    }

    public String appKey() {
        return settings().get("key").getAsString();
    }

    public String instance() {
        return settings().get("instance").getAsString();
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public List<Received> received(String method, String pathPrefix) {
        List<Received> out = new ArrayList<>();
        for (Received r : received()) {
            if (r.method().equals(method) && r.path().startsWith(pathPrefix)) out.add(r);
        }
        return out;
    }

    public void clearReceived() {
        received.clear();
    }

    public static void main(String[] args) throws IOException {
        File dir = args.length > 0 ? new File(args[0]) : defaultContentDir();
        ContentServer s = start(configuredPort(), dir);
        s.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in content server on " + s.baseUrl() + ", content from " + dir.getAbsolutePath());
    }

    // ---------------------------------------------------------------- dispatch

    private static final class Reply {
        final int status;
        final byte[] body;
        final String type;
        final long modified;

        Reply(int status, byte[] body, String type, long modified) {
            this.status = status;
            this.body = body;
            this.type = type;
            this.modified = modified;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Reading the log is not itself logged, so polling RECEIVED leaves the log unchanged.
        if (!path.equals(RECEIVED)) {
            Map<String, List<String>> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, List.copyOf(v)));
            String query = ex.getRequestURI().getRawQuery();
            received.add(new Received(method, query == null ? path : path + "?" + query, headers, body));
        }
        Reply reply;
        try {
            // Any exception from a builder, such as a content file missing a field that a builder
            // reads, becomes a 500 JSON reply instead of a dropped connection.
            reply = route(method, path, body, ex.getRequestHeaders().getFirst("Authorization"));
        } catch (Exception e) {
            reply = json(500, error(e.toString()), -1);
        }
        if (verbose) System.out.println(method + " " + path + " -> " + reply.status);
        // Replies built with -1 send no date headers; jsonDate gives 0 only when none of its files
        // exist, and that also sends none.
        if (reply.modified > 0) {
            String date = httpDate(reply.modified);
            ex.getResponseHeaders().set("Last-Modified", date);
            ex.getResponseHeaders().set("X-Last-Modified", date);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (method.equals("HEAD")) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            // HttpServer takes a length of -1 to mean no body and 0 to mean chunked, so an empty
            // body must be sent as -1.
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(String method, String path, String body, String authorization) throws IOException {
        boolean read = method.equals("GET") || method.equals("HEAD");
        if (path.equals(AUTH)) {
            return method.equals("POST") ? auth(body) : notAllowed();
        }
        if (path.startsWith(FILES)) {
            return read ? file(path.substring(FILES.length())) : notAllowed();
        }
        if (path.equals(MAGNUS)) {
            return read ? json(200, magnusDocument(), jsonDate("pages", "places", "trails", "tags", "faqs.json")) : notAllowed();
        }
        if (path.startsWith(WORDPRESS) && path.endsWith(".json")) {
            String taxonomy = path.substring(WORDPRESS.length(), path.length() - ".json".length());
            JsonObject doc = read ? taxonomyDocument(taxonomy) : null;
            if (!read) return notAllowed();
            return doc == null ? json(404, error("no taxonomy " + taxonomy), -1) : json(200, doc, jsonDate("pages", "places", "tags"));
        }
        if (path.equals(RECEIVED)) {
            return json(200, gson.toJsonTree(received()), -1);
        }
        // everything below needs the token that /auth issued
        boolean known = path.startsWith(V2_CONTENT) || path.startsWith(V2_TRANSLATIONS) || path.equals(V1_CONTENT)
                || path.startsWith(V1_LOCALISATION) || path.startsWith(NOTICEBOARD) || path.equals(ANALYTICS)
                || path.equals(HEATMAP) || path.equals(BEACONS);
        if (!known) {
            return json(404, error("not found"), -1);
        }
        // Only the exact prefix "Bearer " is accepted; the rest of the header must be a token that
        // auth added to tokens.
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        if (token == null || !tokens.contains(token)) {
            return json(401, error("missing or unknown token"), -1);
        }
        switch (path) {
            case V2_CONTENT:
            case V2_PLAIN_CONTENT:
            case V2_LOCALISED_CONTENT:
                // with "localised" the app reads this document as keys into the translations
                boolean localised = path.equals(V2_CONTENT) ? settings().get("localised").getAsBoolean() : path.equals(V2_LOCALISED_CONTENT);
                return read ? json(200, newApiDocument(localised), jsonDate("pages", "places", "trails", "tags")) : notAllowed();
            case V1_CONTENT:
                // HEAD is the last-updated check; the download itself is a POST
                return read || method.equals("POST")
                        ? json(200, legacyDocument(), jsonDate("pages", "places", "trails", "tags", "rewards", "tours", "hunts", "home.json"))
                        : notAllowed();
            case NOTICEBOARD:
            case NOTICEBOARD_V1:
            case NOTICEBOARD_V2:
                // NoticeboardLoader.loadV2 reads it when api_version is "2", load otherwise
                boolean v2 = path.equals(NOTICEBOARD) ? settings().get("api_version").getAsString().equals("2") : path.equals(NOTICEBOARD_V2);
                return read ? json(200, noticeboard(v2), jsonDate("noticeboard", "translations")) : notAllowed();
            case ANALYTICS:
            case HEATMAP:
                return method.equals("POST") ? json(200, delivered(body), -1) : notAllowed();
            case BEACONS:
                // the last-updated check and the download are both POSTs of {"user":"1"}
                if (!read && !method.equals("POST")) return notAllowed();
                JsonObject beacons = new JsonObject();
                beacons.add("data", readJson(new File(contentDir, "beacons.json")));
                return json(200, beacons, jsonDate("beacons.json"));
            default:
                break;
        }
        // Unlisted subpaths, such as "/api/v2/content/other", pass the token check and still get
        // 404.
        if (path.startsWith(V2_CONTENT) || path.startsWith(NOTICEBOARD)) {
            return json(404, error("not found"), -1);
        }
        if (path.startsWith(V2_TRANSLATIONS)) {
            String lang = path.substring(V2_TRANSLATIONS.length());
            if (!read) return notAllowed();
            return json(200, translationsDocument(lang, false), jsonDate("pages", "places", "trails", "translations"));
        }
        // legacy localisation: POST to the ISO 639-2 code
        String iso3 = path.substring(V1_LOCALISATION.length());
        String lang = iso3;
        for (Map.Entry<String, String> e : languages().entrySet()) {
            if (e.getValue().equals(iso3)) lang = e.getKey();
        }
        return json(200, translationsDocument(lang, true), jsonDate("pages", "places", "trails", "translations"));
    }

    private Reply notAllowed() {
        return json(405, error("method not allowed"), -1);
    }

    private Reply json(int status, JsonElement doc, long modified) {
        return new Reply(status, gson.toJson(doc).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", modified);
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    // ---------------------------------------------------------------- auth and deliveries

    /**
     * New API, PT analytics, heatmap and noticeboard v2 post {"key"} and read "token"; the legacy
     * CMS and beacons post {"instance","key"} and read "data.token". One answer carries both.
     */
    private Reply auth(String body) {
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            return json(400, error("body is not a JSON object"), -1);
        }
        // The key must be present and match; instance is checked only when it is sent, so a
        // v2-style body of {"key"} alone passes.
        boolean keyOk = request.has("key") && !request.get("key").isJsonNull() && request.get("key").getAsString().equals(appKey());
        boolean instanceOk = !request.has("instance") || (!request.get("instance").isJsonNull()
                && request.get("instance").getAsString().equals(instance()));
        if (!keyOk || !instanceOk) {
            return json(401, error("unknown key or instance"), -1);
        }
        // Tokens are never removed, so each one stays valid for the life of this server, across
        // serveFrom and clearReceived.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply.add("data", data);
        return json(200, reply, -1);
    }

    private JsonObject delivered(String body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "received");
        try {
            JsonObject delivery = JsonParser.parseString(body).getAsJsonObject();
            // The reply counts only the lists it finds; for example, {"events":[1,2,3]} gives
            // "events": 3. A body that is not a JSON object takes the "not JSON" status.
            for (String list : new String[]{"events", "locations"}) {
                if (delivery.has(list)) reply.addProperty(list, delivery.getAsJsonArray(list).size());
            }
        } catch (Exception e) {
            reply.addProperty("status", "received, not JSON");
        }
        return reply;
    }

    // ---------------------------------------------------------------- asset files

    private Reply file(String relative) throws IOException {
        File root = new File(contentDir, "files").getCanonicalFile();
        File file = new File(root, relative).getCanonicalFile();
        // Both paths are made canonical first, so a relative path with ".." that resolves outside
        // files, or one naming a folder, gets 404.
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            return json(404, error("no file " + relative), -1);
        }
        String type = Files.probeContentType(file.toPath());
        return new Reply(200, Files.readAllBytes(file.toPath()), type == null ? "application/octet-stream" : type, seconds(file.lastModified()));
    }

    // ---------------------------------------------------------------- the content folder

    private record Item(JsonObject json, long modified) {
        String str(String key) {
            return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
        }

        String str(String key, String fallback) {
            String s = str(key);
            return s == null ? fallback : s;
        }

        boolean bool(String key) {
            return json.has(key) && json.get(key).getAsBoolean();
        }

        JsonArray arr(String key) {
            return json.has(key) && json.get(key).isJsonArray() ? json.getAsJsonArray(key) : new JsonArray();
        }

        JsonObject obj(String key) {
            return json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : new JsonObject();
        }

        List<String> tags() {
            List<String> tags = new ArrayList<>();
            arr("tags").forEach(t -> tags.add(t.getAsString()));
            return tags;
        }
    }

    private List<Item> items(String folder) {
        File[] files = new File(contentDir, folder).listFiles((d, n) -> n.endsWith(".json"));
        List<Item> items = new ArrayList<>();
        if (files == null) return items;
        Arrays.sort(files);
        for (File f : files) {
            // Files are taken in file-name order, which sets the order of items in every document;
            // each file must hold a JSON object.
            items.add(new Item(readJson(f).getAsJsonObject(), seconds(f.lastModified())));
        }
        return items;
    }

    private JsonElement readJson(File f) {
        try {
            return JsonParser.parseString(Files.readString(f.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + f, e);
        }
    }

    private JsonObject settings() {
        return readJson(new File(contentDir, "settings.json")).getAsJsonObject();
    }

    /** ISO 639-1 code to ISO 639-2 code, the same map as the app's languages.json. */
    private Map<String, String> languages() {
        Map<String, String> map = new LinkedHashMap<>();
        settings().getAsJsonObject("languages").entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
        return map;
    }

    private Item find(List<Item> items, String id) {
        for (Item i : items) {
            if (id.equals(i.str("id"))) return i;
        }
        return null;
    }

    /** Newest modification time of the JSON files under the named files and folders. */
    private long jsonDate(String... names) {
        long newest = 0;
        for (String name : names) {
            File f = new File(contentDir, name);
            File[] files = f.isDirectory() ? f.listFiles((d, n) -> n.endsWith(".json")) : new File[]{f};
            if (files == null) continue;
            for (File file : files) {
                if (file.isFile()) newest = Math.max(newest, file.lastModified());
            }
        }
        return seconds(newest);
    }

    private static long seconds(long millis) {
        // Drops the milliseconds to match the one-second precision of HTTP dates; for example,
        // 1700000001234 becomes 1700000001000.
        return millis / 1000 * 1000;
    }

    /** A path in the content folder ("files/...") becomes a URL on this server. */
    private String url(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        String s = value.getAsString();
        // Only strings starting "files/" change; "files/a.png" becomes baseUrl + "/files/a.png",
        // and any other string, such as a full URL, is returned as it stands.
        return s.startsWith("files/") ? baseUrl + "/" + s : s;
    }

    private JsonPrimitive urlOrNull(Item item, String key) {
        String u = url(item.json().get(key));
        return u == null ? null : new JsonPrimitive(u);
    }

    /** A copy with every "files/..." string turned into a URL on this server. */
    private JsonElement absolute(JsonElement e) {
        return mapStrings(e, s -> url(new JsonPrimitive(s)));
    }

    private static JsonElement mapStrings(JsonElement e, Function<String, String> f) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(en -> o.add(en.getKey(), mapStrings(en.getValue(), f)));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(mapStrings(x, f)));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return new JsonPrimitive(f.apply(e.getAsString()));
        return e;
    }

    private static JsonArray strings(List<String> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    private static JsonArray map(List<Item> items, Function<Item, JsonElement> f) {
        JsonArray a = new JsonArray();
        items.forEach(i -> a.add(f.apply(i)));
        return a;
    }

    private static String date(String pattern, Locale locale, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    /** The form the app's Downloader and OkHttp read: "EEE, dd MMM yyyy HH:mm:ss z". */
    static String httpDate(long millis) {
        return date("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US, millis);
    }

    private static String isoDate(long millis) {
        return date("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US, millis);
    }

    // ---------------------------------------------------------------- new API (v2)

    /** A content item with every field BundleContentItem reads, media URLs on this server. */
    private JsonObject v2ContentItem(JsonObject src, String fallbackId) {
        JsonObject c = new JsonObject();
        // Content items without an id get the caller's fallback, "<item id>-<index>", and their
        // links get "<that>-link<n>".
        c.addProperty("id", src.has("id") ? src.get("id").getAsString() : fallbackId);
        c.addProperty("type", src.get("type").getAsString());
        c.addProperty("title", src.has("title") ? src.get("title").getAsString() : "");
        c.addProperty("html", src.has("html") ? src.get("html").getAsString() : "");
        JsonObject data = src.has("data") ? src.getAsJsonObject("data") : new JsonObject();
        JsonObject d = new JsonObject();
        for (String k : new String[]{"twoColumns", "youtubeId", "open", "close", "caption"}) {
            d.add(k, data.has(k) ? data.get(k) : JsonNull.INSTANCE);
        }
        c.add("data", d);
        JsonArray media = new JsonArray();
        if (src.has("media")) {
            for (JsonElement me : src.getAsJsonArray("media")) {
                JsonObject m = me.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("mediaId", url(m.get("mediaId")));
                for (String k : new String[]{"caption", "altText", "coverImage"}) {
                    o.add(k, m.has(k) ? absolute(m.get(k)) : JsonNull.INSTANCE);
                }
                media.add(o);
            }
        }
        c.add("media", media);
        JsonArray links = new JsonArray();
        if (src.has("links")) {
            int n = 0;
            for (JsonElement le : src.getAsJsonArray("links")) {
                JsonObject l = le.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("id", l.has("id") ? l.get("id").getAsString() : fallbackId + "-link" + n);
                o.add("typeId", l.has("typeId") ? l.get("typeId") : JsonNull.INSTANCE);
                o.addProperty("type", l.get("type").getAsString());
                o.addProperty("text", l.get("text").getAsString());
                o.add("customLink", l.has("customLink") ? l.get("customLink") : JsonNull.INSTANCE);
                o.addProperty("reuseview", l.has("reuseview") && l.get("reuseview").getAsBoolean());
                links.add(o);
                n++;
            }
        }
        c.add("links", links);
        c.add("gpsLock", src.has("gpsLock") ? src.get("gpsLock") : JsonNull.INSTANCE);
        return c;
    }

    private JsonArray v2Content(Item item) {
        JsonArray a = new JsonArray();
        JsonArray src = item.arr("content");
        for (int i = 0; i < src.size(); i++) {
            a.add(v2ContentItem(src.get(i).getAsJsonObject(), item.str("id") + "-" + i));
        }
        return a;
    }

    private JsonObject v2Common(Item item) {
        JsonObject o = new JsonObject();
        o.addProperty("id", item.str("id"));
        o.addProperty("name", item.str("name"));
        o.addProperty("active", true);
        o.add("tags", strings(item.tags()));
        o.addProperty("created", isoDate(item.modified()));
        o.addProperty("updated", isoDate(item.modified()));
        return o;
    }

    private void v2PlaceFields(JsonObject o, Item item) {
        o.addProperty("triggerRadius", item.json().get("triggerRadius").getAsInt());
        o.add("location", item.obj("location"));
        o.addProperty("pin", item.str("pin") == null ? "" : url(item.json().get("pin")));
        o.addProperty("disablePlacePage", item.bool("disablePlacePage"));
        o.addProperty("disableTriggering", item.bool("disableTriggering"));
        o.add("icon", urlOrNull(item, "icon"));
    }

    private void v2TrailFields(JsonObject o, Item item, int index, boolean localised) {
        // For trail id "3" this gives keys such as "{$trail.3.summary$}", which
        // translationsDocument answers as "trail.3.summary".
        String key = "{$trail." + item.str("id") + ".";
        String[] texts = {"summary", "information", "distance", "timeToComplete"};
        for (String t : texts) {
            o.addProperty(t, localised ? key + t + "$}" : item.str(t, ""));
        }
        if (localised) {
            o.addProperty("waypoints", key + "waypoints$}");
        } else {
            o.add("waypoints", waypoints(item));
        }
        o.addProperty("pin", item.str("pin") == null ? "" : url(item.json().get("pin")));
        o.add("headerImage", urlOrNull(item, "headerImage"));
        o.addProperty("color", item.str("color"));
        JsonArray kml = new JsonArray();
        item.arr("kmlFiles").forEach(k -> kml.add(url(k)));
        o.add("kmlFiles", kml);
        if (localised) {
            o.addProperty("audioFile", item.str("audioFile") == null ? null : key + "audioFile$}");
        } else {
            o.add("audioFile", urlOrNull(item, "audioFile"));
        }
        o.addProperty("youtubeId", item.str("youtubeId"));
        if (localised) {
            o.addProperty("youtubeCaption", item.str("youtubeCaption") == null ? null : key + "youtubeCaption$}");
        } else {
            o.addProperty("youtubeCaption", item.str("youtubeCaption"));
        }
        // sortOrder is the trail's position in file-name order, starting at 0.
        o.addProperty("sortOrder", index);
        o.addProperty("fixedOrder", item.bool("fixedOrder"));
        o.addProperty("veerAlarm", item.bool("veerAlarm"));
        o.add("colors", item.json().has("colors") ? item.arr("colors") : JsonNull.INSTANCE);
    }

    private static JsonArray waypoints(Item trail) {
        JsonArray a = new JsonArray();
        for (JsonElement w : trail.arr("waypoints")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", w.getAsJsonObject().get("id").getAsString());
            o.addProperty("description", w.getAsJsonObject().get("description").getAsString());
            a.add(o);
        }
        return a;
    }

    /** Localised items carry "{$key$}" translation keys where the plain form carries text. */
    private JsonObject v2Item(String kind, Item item, int index, boolean localised) {
        JsonObject o = v2Common(item);
        String key = "{$" + kind + "." + item.str("id") + ".";
        if (localised) {
            o.addProperty("name", key + "name$}");
            JsonArray tags = new JsonArray();
            item.tags().forEach(t -> tags.add("{$tag." + t + "$}"));
            o.add("tags", tags);
        }
        if (kind.equals("trail")) {
            v2TrailFields(o, item, index, localised);
            return o;
        }
        if (kind.equals("place")) v2PlaceFields(o, item);
        if (localised) {
            o.addProperty("content", key + "content$}");
        } else {
            o.add("content", v2Content(item));
        }
        return o;
    }

    private JsonObject newApiDocument(boolean localised) {
        List<Item> trails = items("trails");
        JsonObject data = new JsonObject();
        data.addProperty("lastModified", isoDate(jsonDate("pages", "places", "trails")));
        data.add("places", map(items("places"), i -> v2Item("place", i, 0, localised)));
        data.add("pages", map(items("pages"), i -> v2Item("page", i, 0, localised)));
        JsonArray t = new JsonArray();
        for (int i = 0; i < trails.size(); i++) t.add(v2Item("trail", trails.get(i), i, localised));
        data.add("trails", t);
        if (localised) {
            data.add("tags", map(items("tags"), i -> {
                JsonObject o = new JsonObject();
                o.addProperty("tag", i.str("tag"));
                return o;
            }));
        }
        JsonObject doc = new JsonObject();
        doc.add("data", data);
        return doc;
    }

    /**
     * {"data":{key: text | [content items] | [waypoints]}} for the localised document's keys, in
     * the items' own words, with translations/<lang>.json on top.
     */
    private JsonObject translationsDocument(String lang, boolean stringsOnly) {
        JsonObject data = new JsonObject();
        for (String kind : new String[]{"page", "place"}) {
            for (Item i : items(kind + "s")) {
                data.addProperty(kind + "." + i.str("id") + ".name", i.str("name"));
                data.add(kind + "." + i.str("id") + ".content", v2Content(i));
                // Tag keys map to the tag itself, so "tag.museum" reads "museum" unless a
                // translations file overrides it.
                i.tags().forEach(tag -> data.addProperty("tag." + tag, tag));
            }
        }
        for (Item i : items("trails")) {
            String k = "trail." + i.str("id") + ".";
            data.addProperty(k + "name", i.str("name"));
            for (String t : new String[]{"summary", "information", "distance", "timeToComplete", "youtubeCaption"}) {
                data.addProperty(k + t, i.str(t, ""));
            }
            if (i.str("audioFile") != null) data.addProperty(k + "audioFile", url(i.json().get("audioFile")));
            data.add(k + "waypoints", waypoints(i));
            i.tags().forEach(tag -> data.addProperty("tag." + tag, tag));
        }
        File overrides = new File(contentDir, "translations/" + lang + ".json");
        if (overrides.isFile()) {
            // Entries in translations/<lang>.json replace generated keys of the same name, with
            // "files/..." strings made into URLs.
            readJson(overrides).getAsJsonObject().entrySet().forEach(e -> data.add(e.getKey(), absolute(e.getValue())));
        }
        if (stringsOnly) {
            // the legacy document carries its text itself; its localisation is looked-up strings
            data.entrySet().removeIf(e -> !e.getValue().isJsonPrimitive());
        }
        JsonObject doc = new JsonObject();
        doc.add("data", data);
        return doc;
    }

    // ---------------------------------------------------------------- legacy CMS

    private static String legacyDate(long millis) {
        return date("EEE, d MMM yyyy HH:mm:ss ZZZZ", Locale.UK, millis);
    }

    private JsonObject legacyBodyItem(String type, String data, String caption, String altText) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("data", data);
        if (caption != null) o.addProperty("caption", caption);
        if (altText != null) o.addProperty("altText", altText);
        return o;
    }

    private static String mediaField(JsonObject item, int index, String field) {
        JsonArray media = item.has("media") ? item.getAsJsonArray("media") : new JsonArray();
        if (media.size() <= index) return null;
        JsonObject m = media.get(index).getAsJsonObject();
        return m.has(field) && !m.get(field).isJsonNull() ? m.get(field).getAsString() : null;
    }

    /** Body items in the types BundleBodyItem.fromJson knows; the gallery goes to "images". */
    private JsonArray legacyBody(Item item) {
        JsonArray body = new JsonArray();
        for (JsonElement ce : item.arr("content")) {
            JsonObject c = ce.getAsJsonObject();
            JsonObject data = c.has("data") ? c.getAsJsonObject("data") : new JsonObject();
            String html = c.has("html") ? c.get("html").getAsString() : "";
            String first = mediaField(c, 0, "mediaId") == null ? null : url(new JsonPrimitive(mediaField(c, 0, "mediaId")));
            String caption = mediaField(c, 0, "caption");
            switch (c.get("type").getAsString()) {
                case "text" -> body.add(legacyBodyItem("html", html, null, null));
                case "text-collapsible" -> {
                    JsonObject o = legacyBodyItem("collapse", html, null, null);
                    o.addProperty("revealHeader", data.has("open") ? data.get("open").getAsString() : "Tap to open");
                    o.addProperty("hideHeader", data.has("close") ? data.get("close").getAsString() : "Tap to close");
                    body.add(o);
                }
                case "image" -> body.add(legacyBodyItem("image", first, caption, mediaField(c, 0, "altText")));
                case "audio" -> body.add(legacyBodyItem("audio", first, caption, null));
                case "video" -> body.add(legacyBodyItem("videos", first, caption, null));
                case "youtube" -> body.add(legacyBodyItem("youtube", "https://www.youtube.com/watch?v=" + data.get("youtubeId").getAsString(),
                        c.has("title") ? c.get("title").getAsString() : null, null));
                case "photo-filter" -> body.add(legacyBodyItem("photo-filter", c.has("id") ? c.get("id").getAsString() : "filter", caption, null));
                case "image-compare" -> {
                    JsonObject fade = new JsonObject();
                    fade.addProperty("before", first);
                    fade.addProperty("after", url(new JsonPrimitive(mediaField(c, 1, "mediaId"))));
                    body.add(legacyBodyItem("fader", gson.toJson(fade), data.has("caption") ? data.get("caption").getAsString() : null, null));
                }
                default -> { } // image-gallery goes to "images"; pdf and button have no legacy form
            }
        }
        return body;
    }

    private JsonArray legacyImages(Item item) {
        JsonArray images = new JsonArray();
        for (JsonElement ce : item.arr("content")) {
            JsonObject c = ce.getAsJsonObject();
            if (!c.get("type").getAsString().equals("image-gallery")) continue;
            for (JsonElement me : c.getAsJsonArray("media")) {
                JsonObject m = me.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("url", url(m.get("mediaId")));
                o.add("caption", m.has("caption") ? m.get("caption") : JsonNull.INSTANCE);
                o.add("altText", m.has("altText") ? m.get("altText") : JsonNull.INSTANCE);
                images.add(o);
            }
        }
        return images;
    }

    private static JsonObject coords(JsonObject location) {
        JsonObject o = new JsonObject();
        o.add("lat", location.get("lat"));
        o.add("long", location.get("lng"));
        return o;
    }

    private JsonObject legacyPagePlace(String type, Item item) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("id", item.str("id"));
        o.addProperty("name", item.str("name"));
        o.add("tags", strings(item.tags()));
        JsonObject info = new JsonObject();
        info.addProperty("intro", item.str("summary", ""));
        info.add("body", legacyBody(item));
        o.add("info", info);
        o.add("images", legacyImages(item));
        o.addProperty("icon", item.str("icon") == null ? "" : url(item.json().get("icon")));
        o.add("tours", item.arr("tours"));
        o.addProperty("lastModified", legacyDate(item.modified()));
        if (type.equals("place")) {
            o.addProperty("triggerRadius", item.json().get("triggerRadius").getAsInt());
            o.add("coords", coords(item.obj("location")));
            o.addProperty("onMap", true);
            o.add("pin", urlOrNull(item, "pin"));
            if (item.str("beaconId") != null) o.addProperty("beaconId", item.str("beaconId"));
        }
        return o;
    }

    private JsonObject legacyTrail(Item item, List<Item> places) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "trail");
        o.addProperty("id", item.str("id"));
        o.addProperty("name", item.str("name"));
        List<String> tags = item.tags();
        // tags() returns a new list, so adding here leaves the item untouched; color "#ff0000"
        // adds the tag "_trailcolor_ff0000".
        if (item.str("color") != null) tags.add("_trailcolor_" + item.str("color").replace("#", ""));
        o.add("tags", strings(tags));
        JsonObject info = new JsonObject();
        info.addProperty("intro", item.str("information", ""));
        info.addProperty("summary", item.str("summary", ""));
        info.addProperty("time", item.str("timeToComplete", ""));
        info.addProperty("distance", item.str("distance", ""));
        o.add("info", info);
        o.addProperty("onMap", true);
        o.add("pin", urlOrNull(item, "pin"));
        o.add("waypointPin", urlOrNull(item, "pin"));
        o.add("tours", new JsonArray());
        o.addProperty("kmlFile", item.arr("kmlFiles").isEmpty() ? "" : url(item.arr("kmlFiles").get(0)));
        JsonArray images = new JsonArray();
        if (item.str("headerImage") != null) {
            JsonObject header = new JsonObject();
            header.addProperty("url", url(item.json().get("headerImage")));
            header.addProperty("caption", item.str("name"));
            images.add(header);
        }
        o.add("images", images);
        o.addProperty("icon", item.str("headerImage") == null ? "" : url(item.json().get("headerImage")));
        JsonObject waypointsPlaces = new JsonObject();
        JsonArray waypoints = new JsonArray();
        JsonArray src = item.arr("waypoints");
        for (int i = 0; i < src.size(); i++) {
            JsonObject w = src.get(i).getAsJsonObject();
            Item place = find(places, w.get("id").getAsString());
            // Waypoints naming an unknown place are skipped but the index keeps counting, so
            // waypoints [a, unknown, b] give waypointsPlaces keys "0" and "2". coords take the
            // first found waypoint's location.
            if (place == null) continue;
            waypointsPlaces.addProperty(String.valueOf(i), place.str("id"));
            JsonObject wp = new JsonObject();
            wp.add("coords", coords(place.obj("location")));
            wp.addProperty("name", place.str("name"));
            wp.addProperty("summary", w.get("description").getAsString());
            waypoints.add(wp);
            if (!o.has("coords")) o.add("coords", coords(place.obj("location")));
        }
        o.add("waypointsPlaces", waypointsPlaces);
        o.add("waypoints", waypoints);
        o.addProperty("lastModified", legacyDate(item.modified()));
        return o;
    }

    private static JsonObject wrapData(JsonElement e) {
        JsonObject o = new JsonObject();
        o.add("data", e);
        return o;
    }

    private JsonElement legacyDocument() {
        List<Item> places = items("places");
        JsonArray placesAndTrails = map(places, i -> legacyPagePlace("place", i));
        items("trails").forEach(t -> placesAndTrails.add(legacyTrail(t, places)));
        JsonObject data = new JsonObject();
        data.add("pages", wrapData(map(items("pages"), i -> legacyPagePlace("page", i))));
        data.add("places", wrapData(placesAndTrails));
        data.add("tags", wrapData(map(items("tags"), i -> {
            JsonObject o = new JsonObject();
            o.addProperty("tag", i.str("tag"));
            o.add("icon", urlOrNull(i, "icon"));
            return o;
        })));
        File home = new File(contentDir, "home.json");
        if (home.isFile()) data.add("home", wrapData(absolute(readJson(home))));
        data.add("rewards", map(items("rewards"), i -> {
            JsonObject o = absolute(i.json()).getAsJsonObject();
            o.addProperty("lastModified", legacyDate(i.modified()));
            return o;
        }));
        data.add("tours", wrapData(map(items("tours"), i -> absolute(i.json()))));
        data.add("treasureHunts", wrapData(map(items("hunts"), i -> absolute(i.json()))));
        // legacy bundle ids have no dash ("place1"), so internal links follow suit
        return mapStrings(wrapData(data), s -> s.replaceAll("wt://(page|place|trail)/(page|place|trail)-", "wt://$1/$2"));
    }

    // ---------------------------------------------------------------- Magnus

    private static String magnusDate(long millis) {
        return date("yyyy-MM-dd'T'HH:mm:sszzz", Locale.UK, millis);
    }

    private JsonArray magnusResources(Item place) {
        JsonArray resources = new JsonArray();
        int n = 0;
        for (JsonElement ce : place.arr("content")) {
            JsonObject c = ce.getAsJsonObject();
            String type = switch (c.get("type").getAsString()) {
                case "image", "image-gallery", "image-compare", "photo-filter" -> "photo";
                case "audio" -> "audio";
                case "pdf" -> "document";
                default -> null;
            };
            if (type == null || !c.has("media")) continue;
            for (JsonElement me : c.getAsJsonArray("media")) {
                JsonObject m = me.getAsJsonObject();
                String caption = m.has("caption") ? m.get("caption").getAsString() : place.str("name");
                JsonObject r = new JsonObject();
                r.addProperty("modified", magnusDate(place.modified()));
                r.addProperty("id", place.str("id") + "-" + n++);
                r.addProperty("url", url(m.get("mediaId")));
                r.addProperty("title", c.has("title") ? c.get("title").getAsString() : caption);
                r.addProperty("summary", caption);
                r.addProperty("type", type);
                r.add("tags", new JsonArray());
                if (type.equals("audio")) r.addProperty("category", "historical");
                if (type.equals("document")) r.addProperty("category", "advice");
                r.addProperty("additional", false);
                resources.add(r);
            }
        }
        return resources;
    }

    private JsonObject magnusDocument() {
        List<Item> places = items("places");
        JsonArray sections = new JsonArray();
        for (Item t : items("trails")) {
            JsonObject s = new JsonObject();
            s.addProperty("modified", magnusDate(t.modified()));
            s.addProperty("id", t.str("id"));
            s.addProperty("title", t.str("name"));
            s.addProperty("intro", t.str("summary", ""));
            JsonObject data = new JsonObject();
            data.addProperty("Length", t.str("distance", ""));
            data.addProperty("Time", t.str("timeToComplete", ""));
            s.add("data", data);
            s.addProperty("content", t.str("information", ""));
            s.addProperty("summary", t.str("summary", ""));
            s.addProperty("banner", url(t.json().get("headerImage")));
            s.addProperty("color", t.str("color", "#000000"));
            s.addProperty("color2", t.arr("colors").size() > 1 ? t.arr("colors").get(1).getAsString() : t.str("color", "#000000"));
            s.addProperty("route", t.arr("kmlFiles").isEmpty() ? "" : url(t.arr("kmlFiles").get(0)));
            if (t.str("headerImage") != null) s.addProperty("image", url(t.json().get("headerImage")));
            JsonArray locations = new JsonArray();
            for (JsonElement w : t.arr("waypoints")) {
                Item p = find(places, w.getAsJsonObject().get("id").getAsString());
                if (p == null) continue;
                JsonObject l = new JsonObject();
                l.addProperty("modified", magnusDate(p.modified()));
                l.addProperty("id", p.str("id"));
                l.addProperty("title", p.str("name"));
                l.add("lat", p.obj("location").get("lat"));
                l.add("lng", p.obj("location").get("lng"));
                l.addProperty("beaconID", p.str("beaconId", ""));
                l.addProperty("summary", w.getAsJsonObject().get("description").getAsString());
                l.add("resources", magnusResources(p));
                locations.add(l);
            }
            s.add("locations", locations);
            // Only the first trail's section carries markers, so with no trails the "_pinonly"
            // places appear nowhere.
            if (sections.isEmpty()) {
                // pin-only places are the first section's markers
                JsonArray markers = new JsonArray();
                for (Item p : places) {
                    if (!p.tags().contains("_pinonly")) continue;
                    JsonObject m = new JsonObject();
                    m.add("lat", p.obj("location").get("lat"));
                    m.add("lng", p.obj("location").get("lng"));
                    m.addProperty("title", p.str("name"));
                    m.addProperty("summary", p.str("summary", ""));
                    if (p.str("icon") != null) m.addProperty("icon", url(p.json().get("icon")));
                    m.addProperty("iconType", "info");
                    markers.add(m);
                }
                s.add("markers", markers);
            }
            sections.add(s);
        }
        JsonArray pages = new JsonArray();
        for (Item p : items("pages")) {
            JsonArray content = new JsonArray();
            for (JsonElement ce : p.arr("content")) {
                JsonObject c = ce.getAsJsonObject();
                JsonObject o = new JsonObject();
                switch (c.get("type").getAsString()) {
                    case "text", "text-collapsible" -> {
                        o.addProperty("type", "content");
                        o.addProperty("text", c.get("html").getAsString());
                    }
                    case "image", "image-gallery" -> {
                        o.addProperty("type", "images");
                        JsonArray images = new JsonArray();
                        for (JsonElement me : c.getAsJsonArray("media")) {
                            JsonObject im = new JsonObject();
                            im.addProperty("url", url(me.getAsJsonObject().get("mediaId")));
                            im.add("caption", me.getAsJsonObject().has("caption") ? me.getAsJsonObject().get("caption") : JsonNull.INSTANCE);
                            images.add(im);
                        }
                        o.add("images", images);
                    }
                    case "youtube" -> {
                        o.addProperty("type", "embed");
                        o.addProperty("text", "<iframe src='https://www.youtube.com/embed/"
                                + c.getAsJsonObject("data").get("youtubeId").getAsString() + "'></iframe>");
                    }
                    default -> {
                        // Other content types are left out of the page.
                        continue;
                    }
                }
                content.add(o);
            }
            JsonObject page = new JsonObject();
            page.addProperty("title", p.str("name"));
            page.addProperty("id", p.str("id"));
            page.add("content", content);
            page.addProperty("modified", magnusDate(p.modified()));
            pages.add(page);
        }
        JsonArray icons = new JsonArray();
        for (Item tag : items("tags")) {
            if (tag.str("icon") == null) continue;
            JsonObject icon = new JsonObject();
            icon.addProperty("title", tag.str("name", tag.str("tag")));
            icon.addProperty("id", tag.str("tag"));
            icon.addProperty("icon", url(tag.json().get("icon")));
            icon.addProperty("modified", magnusDate(tag.modified()));
            icons.add(icon);
        }
        File faqs = new File(contentDir, "faqs.json");
        JsonObject doc = new JsonObject();
        doc.add("sections", sections);
        doc.add("faqs", faqs.isFile() ? readJson(faqs) : new JsonArray());
        doc.add("icons", icons);
        doc.add("pages", pages);
        return doc;
    }

    // ---------------------------------------------------------------- WordPress

    private JsonObject wpImage(JsonElement path, String sizeName, String alt) {
        JsonObject o = new JsonObject();
        File f = new File(contentDir, path.getAsString());
        java.awt.image.BufferedImage image = null;
        try {
            image = f.isFile() ? javax.imageio.ImageIO.read(f) : null;
        } catch (IOException ignored) {
            // left at 0 x 0
        }
        o.addProperty("file_size", f.isFile() ? f.length() : 0);
        o.addProperty("height", image == null ? 0 : image.getHeight());
        o.addProperty("width", image == null ? 0 : image.getWidth());
        o.addProperty("url", url(path));
        o.addProperty("size_name", sizeName);
        o.addProperty("alt_text", alt == null ? "" : alt);
        return o;
    }

    private static String slug(String name) {
        // "Old Town Hall!" becomes "old-town-hall": runs of other characters turn into one dash,
        // and a dash at either end is removed.
        return name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
    }

    /** One taxonomy: tags naming it are its categories; pages and places with those tags its entries. */
    private JsonObject taxonomyDocument(String taxonomy) {
        Map<String, Item> categories = new LinkedHashMap<>();
        for (Item tag : items("tags")) {
            if (taxonomy.equals(tag.str("taxonomy"))) categories.put(tag.str("tag"), tag);
        }
        // A null here makes route answer 404 for a taxonomy no tag names.
        if (categories.isEmpty()) return null;
        JsonArray cats = new JsonArray();
        for (Item tag : categories.values()) {
            JsonObject c = new JsonObject();
            c.addProperty("slug", tag.str("tag"));
            c.addProperty("category_id", tag.json().get("categoryId").getAsInt());
            JsonObject images = new JsonObject();
            JsonArray thumbs = new JsonArray();
            if (tag.str("icon") != null) thumbs.add(wpImage(tag.json().get("icon"), "thumbnail", tag.str("name")));
            images.add("image", thumbs);
            c.add("images", images);
            c.addProperty("name", tag.str("name", tag.str("tag")));
            cats.add(c);
        }
        JsonArray entries = new JsonArray();
        for (String kind : new String[]{"pages", "places"}) {
            for (Item i : items(kind)) {
                JsonArray ids = new JsonArray();
                i.tags().stream().filter(categories::containsKey)
                        .forEach(t -> ids.add(categories.get(t).json().get("categoryId").getAsInt()));
                if (ids.isEmpty()) continue;
                JsonObject metadata = absolute(i.obj("metadata")).getAsJsonObject();
                JsonObject location = i.obj("location");
                metadata.add("latitude", location.has("lat") ? location.get("lat") : JsonNull.INSTANCE);
                metadata.add("longitude", location.has("lng") ? location.get("lng") : JsonNull.INSTANCE);
                JsonArray images = new JsonArray();
                StringBuilder html = new StringBuilder();
                for (JsonElement ce : i.arr("content")) {
                    JsonObject c = ce.getAsJsonObject();
                    String type = c.get("type").getAsString();
                    if (type.startsWith("text")) html.append(c.get("html").getAsString());
                    if (!type.startsWith("image") || !c.has("media")) continue;
                    for (JsonElement me : c.getAsJsonArray("media")) {
                        JsonObject m = me.getAsJsonObject();
                        String alt = m.has("altText") ? m.get("altText").getAsString() : null;
                        JsonArray sizes = new JsonArray();
                        sizes.add(wpImage(m.get("mediaId"), "full", alt));
                        // Only the entry's first image also gets a thumbnail size.
                        if (images.isEmpty()) sizes.add(wpImage(m.get("mediaId"), "thumbnail", alt));
                        images.add(sizes);
                    }
                }
                JsonObject e = new JsonObject();
                e.add("category_ids", ids);
                e.add("metadata", metadata);
                e.add("images", images);
                e.addProperty("html", html.toString());
                e.addProperty("title", i.str("name"));
                e.addProperty("slug", slug(i.str("name")));
                e.addProperty("modified", isoDate(i.modified()));
                // page and place ids may coincide, so pages are numbered from 100
                e.addProperty("entry_id", Integer.parseInt(i.str("id")) + (kind.equals("pages") ? 100 : 0));
                e.add("latitude", metadata.get("latitude"));
                e.add("longitude", metadata.get("longitude"));
                entries.add(e);
            }
        }
        JsonObject doc = new JsonObject();
        doc.add("entries", entries);
        doc.add("categories", cats);
        return doc;
    }

    // ---------------------------------------------------------------- noticeboard

    private JsonObject noticeboard(boolean v2) {
        JsonArray items = new JsonArray();
        Map<String, JsonObject> overrides = new LinkedHashMap<>();
        for (String lang : languages().keySet()) {
            File f = new File(contentDir, "translations/" + lang + ".json");
            if (f.isFile()) overrides.put(lang, readJson(f).getAsJsonObject());
        }
        for (Item i : items("noticeboard")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", i.str("id"));
            o.add("image", urlOrNull(i, "image"));
            o.addProperty("summary", i.str("summary"));
            o.addProperty("start", i.str("start"));
            o.addProperty("end", i.str("end"));
            o.addProperty("type", i.str("type"));
            JsonObject link = i.obj("link");
            if (v2) {
                o.addProperty("name", i.str("name"));
                JsonObject ids = new JsonObject();
                JsonObject translations = new JsonObject();
                for (String field : new String[]{"title", "summary"}) {
                    String key = "noticeboard." + i.str("id") + "." + field;
                    // A key is used only if some translations file holds it; each language holding
                    // it adds a {translationId, value} pair under that field.
                    overrides.forEach((lang, map) -> {
                        if (!map.has(key)) return;
                        ids.addProperty(field, key);
                        if (!translations.has(lang)) translations.add(lang, new JsonObject());
                        JsonObject t = new JsonObject();
                        t.addProperty("translationId", key);
                        t.add("value", map.get(key));
                        translations.getAsJsonObject(lang).add(field, t);
                    });
                }
                o.add("translationIds", ids.size() == 0 ? JsonNull.INSTANCE : ids);
                o.add("translations", translations.size() == 0 ? JsonNull.INSTANCE : translations);
                o.add("link", link.size() == 0 ? JsonNull.INSTANCE : link);
            } else {
                o.addProperty("title", i.str("name"));
                String type = link.has("type") ? link.get("type").getAsString() : null;
                String url = null;
                if (link.has("customLink") && !link.get("customLink").isJsonNull()) {
                    url = link.get("customLink").getAsString();
                } else if (type != null) {
                    url = link.has("typeId") && !link.get("typeId").isJsonNull()
                            ? "wt://" + type + "/" + type + "-" + link.get("typeId").getAsString() : "wt://" + type;
                }
                o.addProperty("url", url);
            }
            items.add(o);
        }
        return wrapData(items);
    }
}
