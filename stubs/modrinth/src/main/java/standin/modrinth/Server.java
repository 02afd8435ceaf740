/* Stand-in for the Modrinth v2 API (not the real service): the endpoints LanvoZo's ModrinthClient calls, on 127.0.0.1.
 * Serves modrinth/projects.json and the jars in target/served. Search really filters (query, facets), sorts
 * (index) and pages (offset/limit); the hash endpoints look versions up by the sha1 of the served jars,
 * computed at start. File and icon URLs are absolute, built from the request's Host.
 * Run: java -cp "stubs/modrinth/target/classes:stubs/target/lib/*" standin.modrinth.Server [portFile [port]]
 */
package standin.modrinth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public final class Server {
    private static final Gson GSON = new Gson();
    private final JsonObject data;
    private final List<JsonObject> projects = new ArrayList<>();
    private final Map<String, JsonObject> versions = new LinkedHashMap<>();   // id -> version (files without url)
    private final Map<String, JsonObject> byHash = new HashMap<>();           // sha1 hex -> version
    private final Path served;

    /** Starts a server on 127.0.0.1 (0 = any free port) and returns its port. */
    public static int start(int port) throws IOException {
        Server s;
        try {
            s = new Server(Path.of(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("served"));
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", s::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "modrinth-standin");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        if (args.length > 0) Files.writeString(Path.of(args[0]), Integer.toString(port));
        System.out.println("Modrinth stand-in on http://127.0.0.1:" + port + "/v2");
    }

    private Server(Path served) throws IOException {
        this.served = served;
        try (var in = new InputStreamReader(Server.class.getResourceAsStream("/modrinth/projects.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("projects")) addProject(e.getAsJsonObject());
        int n = 0;
        for (JsonElement e : data.getAsJsonArray("more")) {   // search-only projects from a seed row
            JsonArray m = e.getAsJsonArray();
            JsonObject p = new JsonObject();
            p.addProperty("id", String.format("Xtra%04d", ++n));
            p.addProperty("slug", m.get(0).getAsString());
            p.addProperty("title", m.get(1).getAsString());
            p.addProperty("author", "standin-studio");
            p.addProperty("description", m.get(1).getAsString() + ": a small " + m.get(2).getAsString() + " mod.");
            p.addProperty("body", "");
            p.add("categories", GSON.toJsonTree(List.of(m.get(2).getAsString())));
            p.add("downloads", m.get(3));
            p.add("followers", m.get(4));
            p.addProperty("published", m.get(5).getAsString() + "T00:00:00Z");
            p.addProperty("updated", m.get(5).getAsString() + "T00:00:00Z");
            p.add("license", GSON.toJsonTree(Map.of("id", "MIT", "name", "MIT License")));
            p.addProperty("client_side", "required");
            p.addProperty("server_side", "unsupported");
            p.add("game_versions", GSON.toJsonTree(List.of(m.size() > 6 ? m.get(6).getAsString() : "26.1")));
            addProject(p);
        }
    }

    /** Normalises a data entry into Modrinth's project shape and registers its versions with the jars' hashes. */
    private void addProject(JsonObject p) throws IOException {
        JsonArray games = p.has("game_versions") ? p.getAsJsonArray("game_versions") : new JsonArray();
        List<JsonObject> vs = new ArrayList<>();
        for (JsonElement e : p.has("versions") ? p.getAsJsonArray("versions") : new JsonArray()) {
            JsonObject d = e.getAsJsonObject(), v = new JsonObject();
            String file = d.get("file").getAsString(), number = d.get("version_number").getAsString();
            byte[] jar = Files.readAllBytes(served.resolve(file));
            v.addProperty("id", d.get("id").getAsString());
            v.addProperty("project_id", p.get("id").getAsString());
            v.addProperty("name", p.get("title").getAsString() + " " + number);
            v.addProperty("version_number", number);
            v.addProperty("version_type", "release");
            v.add("date_published", d.get("date_published"));
            v.add("game_versions", d.has("game_versions") ? d.get("game_versions") : GSON.toJsonTree(List.of("26.1")));
            v.add("loaders", GSON.toJsonTree(List.of("fabric")));
            v.add("dependencies", d.has("dependencies") ? d.get("dependencies") : new JsonArray());
            JsonObject f = new JsonObject(), hashes = new JsonObject();
            hashes.addProperty("sha1", sha1(jar));
            f.add("hashes", hashes);
            f.addProperty("filename", file);
            f.addProperty("primary", true);
            f.addProperty("size", jar.length);
            JsonArray files = new JsonArray();
            files.add(f);
            v.add("files", files);
            versions.put(v.get("id").getAsString(), v);
            byHash.putIfAbsent(hashes.get("sha1").getAsString(), v);
            vs.add(v);
            for (JsonElement g : v.getAsJsonArray("game_versions")) if (!games.contains(g)) games.add(g);
        }
        JsonArray ids = new JsonArray();   // newest first, as Modrinth lists them
        vs.stream().sorted(Comparator.comparing((JsonObject v) -> v.get("date_published").getAsString()).reversed())
                .forEach(v -> ids.add(v.get("id")));
        p.add("versions", ids);
        p.add("game_versions", games);
        p.add("loaders", GSON.toJsonTree(List.of("fabric")));
        if (!p.has("project_type")) p.addProperty("project_type", "mod");
        projects.add(p);
    }

    /**
     * Requests are never rate limited here, while Modrinth answers 429 once a client goes past its
     * limit.
     */
    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), base = "http://" + ex.getRequestHeaders().getFirst("Host");
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equals(ex.getRequestMethod());
            String[] seg = path.substring(1).split("/");
            try {
                if (path.startsWith("/files/") && seg.length == 2 && versions.values().stream().anyMatch(v -> file(v).equals(seg[1]))) {
                    send(ex, 200, "application/java-archive", Files.readAllBytes(served.resolve(seg[1])));
                } else if (path.startsWith("/icons/") && seg.length == 2 && project(seg[1].replace(".png", "")) != null) {
                    send(ex, 200, "image/png", icon(seg[1]));
                } else if (path.equals("/v2/tag/category")) {
                    JsonArray a = new JsonArray();
                    for (JsonElement c : data.getAsJsonArray("categories")) {
                        a.add(GSON.toJsonTree(Map.of("icon", "", "name", c.getAsString(), "project_type", "mod", "header", "categories")));
                    }
                    json(ex, 200, a);
                } else if (path.equals("/v2/search")) {
                    json(ex, 200, search(q, base));
                } else if (seg.length == 3 && seg[1].equals("project")) {
                    json(ex, 200, out(found(project(seg[2]), seg[2]), base));
                } else if (seg.length == 4 && seg[1].equals("project") && seg[3].equals("version")) {
                    JsonObject p = found(project(seg[2]), seg[2]);
                    List<String> loaders = list(q.get("loaders")), games = list(q.get("game_versions"));
                    JsonArray a = new JsonArray();
                    p.getAsJsonArray("versions").forEach(id -> {
                        JsonObject v = versions.get(id.getAsString());
                        if (fits(v, loaders, games)) a.add(withUrl(v, base));
                    });
                    json(ex, 200, a);
                } else if (seg.length == 3 && seg[1].equals("version")) {
                    json(ex, 200, withUrl(found(versions.get(seg[2]), seg[2]), base));
                } else if (path.equals("/v2/projects")) {
                    JsonArray a = new JsonArray();
                    for (String id : list(q.get("ids"))) if (project(id) != null) a.add(out(project(id), base));
                    json(ex, 200, a);
                } else if (post && (path.equals("/v2/version_files") || path.equals("/v2/version_files/update"))) {
                    json(ex, 200, versionFiles(JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8)).getAsJsonObject(), path.endsWith("update"), base));
                } else {
                    error(ex, 404, "not_found", "no route " + ex.getRequestMethod() + " " + path);
                }
            } catch (Fail f) {
                error(ex, f.code, f.code == 404 ? "not_found" : "invalid_input", f.getMessage());
            } catch (RuntimeException e) {   // malformed JSON, numbers, arrays
                error(ex, 400, "invalid_input", String.valueOf(e.getMessage()));
            }
        }
    }

    private JsonObject search(Map<String, String> q, String base) {
        // Matching is a plain substring test on the title, slug or description, and relevance is
        // the fixed score from score() with downloads breaking ties, unlike Modrinth's full-text
        // search, which also ranks partial and misspelt matches.
        String text = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        Predicate<JsonObject> keep = p -> score(p, text) > 0 || text.isEmpty();
        if (q.containsKey("facets")) {   // AND of the outer array, OR inside each inner array
            for (JsonElement group : JsonParser.parseString(q.get("facets")).getAsJsonArray()) {
                List<Predicate<JsonObject>> any = new ArrayList<>();
                for (JsonElement f : group.getAsJsonArray()) any.add(facet(f.getAsString()));
                keep = keep.and(p -> any.stream().anyMatch(t -> t.test(p)));
            }
        }
        Comparator<JsonObject> order = switch (q.getOrDefault("index", "relevance")) {
            case "relevance" -> Comparator.<JsonObject>comparingInt(p -> score(p, text)).reversed()
                    .thenComparing(Comparator.comparingLong((JsonObject p) -> p.get("downloads").getAsLong()).reversed());
            case "downloads" -> Comparator.comparingLong((JsonObject p) -> p.get("downloads").getAsLong()).reversed();
            case "follows" -> Comparator.comparingLong((JsonObject p) -> p.get("followers").getAsLong()).reversed();
            case "newest" -> Comparator.comparing((JsonObject p) -> p.get("published").getAsString()).reversed();
            case "updated" -> Comparator.comparing((JsonObject p) -> p.get("updated").getAsString()).reversed();
            default -> throw new Fail(400, "unknown index " + q.get("index"));
        };
        List<JsonObject> all = projects.stream().filter(keep).sorted(order).toList();
        int offset = Integer.parseInt(q.getOrDefault("offset", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        if (offset < 0 || limit < 0 || limit > 100) throw new Fail(400, "offset/limit out of range");
        JsonArray hits = new JsonArray();
        all.stream().skip(offset).limit(limit).forEach(p -> hits.add(hit(p, base)));
        JsonObject r = new JsonObject();
        r.add("hits", hits);
        r.addProperty("offset", offset);
        r.addProperty("limit", limit);
        r.addProperty("total_hits", all.size());
        return r;
    }

    /** 3 for a title match, 2 slug, 1 description, 0 none. */
    private static int score(JsonObject p, String text) {
        if (text.isEmpty()) return 0;
        for (String[] f : new String[][]{{"title", "3"}, {"slug", "2"}, {"description", "1"}}) {
            if (p.get(f[0]).getAsString().toLowerCase(Locale.ROOT).contains(text)) return Integer.parseInt(f[1]);
        }
        return 0;
    }

    private static Predicate<JsonObject> facet(String f) {
        int colon = f.indexOf(':');
        if (colon < 0) throw new Fail(400, "bad facet " + f);
        JsonElement v = GSON.toJsonTree(f.substring(colon + 1));
        return switch (f.substring(0, colon)) {
            case "categories" -> p -> p.getAsJsonArray("categories").contains(v) || p.getAsJsonArray("loaders").contains(v);
            case "versions" -> p -> p.getAsJsonArray("game_versions").contains(v);
            case "project_type" -> p -> p.get("project_type").equals(v);
            default -> throw new Fail(400, "unknown facet " + f);
        };
    }

    /**
     * A hit carries only these fields and the icon URL; Modrinth's search hits also carry others
     * such as follows, versions, dates and latest_version.
     */
    private JsonObject hit(JsonObject p, String base) {
        JsonObject h = new JsonObject();
        h.add("project_id", p.get("id"));
        for (String k : new String[]{"slug", "author", "title", "description", "downloads"}) {
            h.add(k, p.get(k));
        }
        JsonArray cats = p.getAsJsonArray("categories").deepCopy();
        cats.addAll(p.getAsJsonArray("loaders"));
        h.add("categories", cats);
        h.addProperty("icon_url", base + "/icons/" + p.get("id").getAsString() + ".png");
        return h;
    }

    private JsonObject versionFiles(JsonObject body, boolean update, String base) {
        String algorithm = body.has("algorithm") ? body.get("algorithm").getAsString() : "sha1";
        // Only sha1 is accepted here, while Modrinth's version_files endpoints also take sha512.
        if (!algorithm.equals("sha1")) throw new Fail(400, "unknown algorithm " + algorithm);
        List<String> loaders = update && body.has("loaders") ? strings(body.getAsJsonArray("loaders")) : null;
        List<String> games = update && body.has("game_versions") ? strings(body.getAsJsonArray("game_versions")) : null;
        JsonObject r = new JsonObject();
        for (String h : strings(body.getAsJsonArray("hashes"))) {
            JsonObject v = byHash.get(h.toLowerCase(Locale.ROOT));
            if (v != null && update) {   // the project's newest version that fits (versions are newest first)
                v = project(v.get("project_id").getAsString()).getAsJsonArray("versions").asList().stream()
                        .map(id -> versions.get(id.getAsString())).filter(x -> fits(x, loaders, games)).findFirst().orElse(null);
            }
            if (v != null) r.add(h, withUrl(v, base));
        }
        return r;
    }

    private static boolean fits(JsonObject v, List<String> loaders, List<String> games) {
        return (loaders == null || strings(v.getAsJsonArray("loaders")).stream().anyMatch(loaders::contains))
                && (games == null || strings(v.getAsJsonArray("game_versions")).stream().anyMatch(games::contains));
    }

    private JsonObject project(String idOrSlug) {
        for (JsonObject p : projects) {
            if (p.get("id").getAsString().equals(idOrSlug) || p.get("slug").getAsString().equals(idOrSlug)) return p;
        }
        return null;
    }

    private static JsonObject out(JsonObject p, String base) {
        JsonObject o = p.deepCopy();
        o.remove("author");
        o.addProperty("icon_url", base + "/icons/" + p.get("id").getAsString() + ".png");
        return o;
    }

    private static JsonObject withUrl(JsonObject v, String base) {
        JsonObject o = v.deepCopy();
        for (JsonElement f : o.getAsJsonArray("files")) f.getAsJsonObject().addProperty("url", base + "/files/" + file(v));
        return o;
    }

    private static String file(JsonObject v) {
        return v.getAsJsonArray("files").get(0).getAsJsonObject().get("filename").getAsString();
    }

    private static JsonObject found(JsonObject o, String id) {
        if (o == null) throw new Fail(404, "no project or version " + id);
        return o;
    }

    /** A 64x64 PNG in a colour taken from the name. */
    private static byte[] icon(String name) throws IOException {
        // Icons are generated checkerboards rather than images uploaded for each project as on
        // Modrinth.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        int rgb = 0xFF000000 | (name.hashCode() & 0x7F7F7F) | 0x303030;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, (x / 16 + y / 16) % 2 == 0 ? rgb : rgb | 0x404040);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    /** A JSON array parameter such as ["fabric"]; null when absent. */
    private static List<String> list(String json) {
        return json == null ? null : strings(JsonParser.parseString(json).getAsJsonArray());
    }

    private static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        a.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static void error(HttpExchange ex, int code, String error, String description) throws IOException {
        json(ex, code, GSON.toJsonTree(Map.of("error", error, "description", description)));
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    /** An error answer with its HTTP status. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
