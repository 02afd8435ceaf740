/*
 * Modrinth v2 API client for the Modrinth screen: categories, search pages, project details,
 * downloads of a project's Fabric jar with its required dependencies, and the installed/update
 * lookups by the sha1 of the jars in the mods folder. Each call runs on a daemon pool, so every
 * future completes off the game thread. The base URL comes from -Dlanvozo.modrinth.api.
 */
package dev.lanvozo.core.modrinth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.FabricLoader;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ModrinthClient {
    private static final Gson GSON = new Gson();
    /** loader names Modrinth mixes into a hit's categories; they are not shown as categories */
    private static final Set<String> LOADERS = Set.of("fabric", "quilt", "forge", "neoforge");
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "LanvoZo Modrinth");
        t.setDaemon(true);
        return t;
    });
    private static volatile String gameVersion;

    private ModrinthClient() { }

    /** Search order; index() is the API's index parameter. */
    public enum Sort {
        RELEVANCE, DOWNLOADS, FOLLOWS, NEWEST, UPDATED;

        public String index() { return name().toLowerCase(Locale.ROOT); }
    }

    public record SearchPage(List<Hit> hits, int total) { }
    public record Hit(String projectId, String slug, String title, String author, String iconUrl,
                      String description, List<String> categories, long downloads) { }
    /** An installed jar (oldJar, fileName) whose project has a newer compatible version. */
    public record Update(String projectId, String slug, String title, String iconUrl, String newVersionId,
                         String newVersion, String oldVersion, String fileName, Path oldJar) { }
    /** version is null when no version fits Fabric and this game version. */
    public record Details(Project project, VersionInfo version, Map<String, String> dependencyTitles) { }
    public record Project(String title, String slug, String description, String body, List<String> categories,
                          long downloads, long followers, String updated, String license, String clientSide,
                          String serverSide, List<Link> links) { }
    /** A version with its primary file (name, size, url, sha1) and its required dependencies. */
    public record VersionInfo(String projectId, String number, String name, String fileName, long size,
                              String url, String sha1, List<Dependency> required) { }
    /** versionId is "" unless the dependency names an exact version. */
    public record Dependency(String projectId, String versionId) { }
    public record Link(String name, String url) { }
    /** errors is mutable: the screen adds its own problems with the downloaded files. */
    public record Fetched(List<Download> files, List<String> errors) { }
    public record Download(String projectId, Path file) { }

    /** Mod category names, in the API's order. */
    public static CompletableFuture<List<String>> categories() {
        return async(() -> {
            List<String> names = new ArrayList<>();
            for (JsonElement e : get("/tag/category").getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                if ("mod".equals(str(c, "project_type")) && !names.contains(str(c, "name"))) names.add(str(c, "name"));
            }
            return List.copyOf(names);
        });
    }

    /** One page of Fabric mods for this game version; category "" means all. */
    public static CompletableFuture<SearchPage> search(String query, Sort sort, String category, int offset, int limit) {
        return async(() -> {
            List<List<String>> facets = new ArrayList<>(List.of(List.of("project_type:mod"),
                    List.of("categories:fabric"), List.of("versions:" + gameVersion())));
            if (!category.isEmpty()) facets.add(List.of("categories:" + category));
            JsonObject o = get("/search?query=" + enc(query) + "&index=" + sort.index() + "&offset=" + offset
                    + "&limit=" + limit + "&facets=" + enc(GSON.toJson(facets))).getAsJsonObject();
            List<Hit> hits = new ArrayList<>();
            for (JsonElement e : arr(o, "hits")) {
                JsonObject h = e.getAsJsonObject();
                List<String> cats = strs(h, "categories");
                cats.removeAll(LOADERS);
                hits.add(new Hit(str(h, "project_id"), str(h, "slug"), str(h, "title"), str(h, "author"),
                        str(h, "icon_url"), str(h, "description"), cats, num(h, "downloads")));
            }
            return new SearchPage(hits, (int) num(o, "total_hits"));
        });
    }

    /** The project, its newest compatible version and the titles of that version's required dependencies. */
    public static CompletableFuture<Details> details(String projectId) {
        return async(() -> {
            JsonObject p = get("/project/" + enc(projectId)).getAsJsonObject();
            VersionInfo v = newest(str(p, "id"));
            Map<String, String> titles = new HashMap<>();
            if (v != null && !v.required().isEmpty()) {
                for (JsonObject d : projects(v.required().stream().map(Dependency::projectId).toList())) {
                    titles.put(str(d, "id"), str(d, "title"));
                }
            }
            return new Details(project(p), v, titles);
        });
    }

    /** Downloads the newest compatible jar of the project plus its missing required dependencies into dir. */
    public static CompletableFuture<Fetched> fetch(String projectId, Path dir, Set<String> installedProjectIds) {
        return async(() -> fetched(newest(projectId), projectId, dir, installedProjectIds));
    }

    /** As fetch, for the exact version versionId. */
    public static CompletableFuture<Fetched> fetch(String projectId, String versionId, Path dir, Set<String> installedProjectIds) {
        return async(() -> fetched(version(get("/version/" + enc(versionId)).getAsJsonObject()), projectId, dir, installedProjectIds));
    }

    /** Modrinth project id -> jar, for the jars Modrinth knows by hash; unknown jars are left out. */
    public static CompletableFuture<Map<String, Path>> installedProjects(List<Path> jars) {
        return async(() -> {
            Map<String, Path> byHash = hashes(jars);
            Map<String, Path> out = new HashMap<>();
            if (!byHash.isEmpty()) {
                versionFiles("/version_files", byHash.keySet(), false)
                        .forEach((hash, v) -> out.put(str(v, "project_id"), byHash.get(hash)));
            }
            return out;
        });
    }

    /** The jars whose project has a newer version for Fabric and this game version. */
    public static CompletableFuture<List<Update>> updates(List<Path> jars) {
        return async(() -> {
            Map<String, Path> byHash = hashes(jars);
            List<Update> out = new ArrayList<>();
            if (byHash.isEmpty()) return out;
            Map<String, JsonObject> current = versionFiles("/version_files", byHash.keySet(), false);
            Map<String, JsonObject> latest = versionFiles("/version_files/update", byHash.keySet(), true);
            List<String> changed = new ArrayList<>();
            for (String h : byHash.keySet()) {
                if (current.containsKey(h) && latest.containsKey(h)
                        && !str(current.get(h), "id").equals(str(latest.get(h), "id"))) changed.add(h);
            }
            if (changed.isEmpty()) return out;
            Map<String, JsonObject> info = new HashMap<>();
            for (JsonObject p : projects(changed.stream().map(h -> str(latest.get(h), "project_id")).distinct().toList())) {
                info.put(str(p, "id"), p);
            }
            for (String h : changed) {
                JsonObject next = latest.get(h);
                String id = str(next, "project_id");
                JsonObject p = info.getOrDefault(id, new JsonObject());
                Path jar = byHash.get(h);
                out.add(new Update(id, str(p, "slug"), str(p, "title").isEmpty() ? id : str(p, "title"), str(p, "icon_url"),
                        str(next, "id"), str(next, "version_number"), str(current.get(h), "version_number"),
                        jar.getFileName().toString(), jar));
            }
            return out;
        });
    }

    /** Plain GET of any URL (icons). */
    public static CompletableFuture<byte[]> bytes(String url) {
        return async(() -> send(HttpRequest.newBuilder(URI.create(url))));
    }

    /** The running Minecraft version; no network. */
    public static String gameVersion() {
        String v = gameVersion;
        if (v == null) {
            gameVersion = v = FabricLoader.getInstance().getModContainer("minecraft")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");
        }
        return v;
    }

    /**
     * The message of the failure inside the future wrappers (or of its first cause that has one);
     * network failures say Modrinth cannot be reached.
     */
    public static String rootMessage(Throwable t) {
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) t = t.getCause();
        String msg = null;
        boolean offline = false;
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            offline |= c instanceof ConnectException || c instanceof UnknownHostException || c instanceof HttpTimeoutException;
            if (msg == null) msg = c.getMessage();
        }
        if (offline) return "Cannot reach Modrinth" + (msg == null ? "" : ": " + msg);
        return msg != null ? msg : t.getClass().getSimpleName();
    }

    private interface Call<T> { T call() throws IOException; }

    /** Completes with the call's result or its own exception (not wrapped). */
    private static <T> CompletableFuture<T> async(Call<T> call) {
        CompletableFuture<T> f = new CompletableFuture<>();
        POOL.execute(() -> {
            try {
                f.complete(call.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        return f;
    }

    private static Fetched fetched(VersionInfo v, String projectId, Path dir, Set<String> installed) throws IOException {
        if (v == null) throw new IOException("no version for Fabric " + gameVersion());
        Files.createDirectories(dir);
        Fetched f = new Fetched(new ArrayList<>(), new ArrayList<>());
        download(v, projectId, dir, f, new HashSet<>(installed));
        return f;
    }

    /** Saves v's file, then the required dependencies not seen yet (recursively, listed first), then lists v's file. */
    private static void download(VersionInfo v, String projectId, Path dir, Fetched f, Set<String> seen) throws IOException {
        seen.add(projectId);
        seen.add(v.projectId());
        byte[] data = send(HttpRequest.newBuilder(URI.create(v.url())));
        if (!v.sha1().isEmpty() && !v.sha1().equalsIgnoreCase(sha1(data))) throw new IOException(v.fileName() + ": checksum mismatch");
        // only the last name element, so a served name never points outside dir
        Path file = dir.resolve(Path.of(v.fileName()).getFileName().toString());
        Files.write(file, data);
        for (Dependency d : v.required()) {
            if (!seen.add(d.projectId())) continue;
            try {
                VersionInfo dv = d.versionId().isEmpty() ? newest(d.projectId())
                        : version(get("/version/" + enc(d.versionId())).getAsJsonObject());
                if (dv == null) f.errors().add(d.projectId() + ": no version for Fabric " + gameVersion());
                else download(dv, d.projectId(), dir, f, seen);
            } catch (IOException | RuntimeException e) {
                f.errors().add(d.projectId() + ": " + rootMessage(e));
            }
        }
        // after its dependencies, so that adding the files in order loads a library before its users
        f.files().add(new Download(projectId, file));
    }

    /** The project's newest version for Fabric and this game version, or null. */
    private static VersionInfo newest(String projectId) throws IOException {
        JsonArray a = get("/project/" + enc(projectId) + "/version?loaders=" + enc("[\"fabric\"]")
                + "&game_versions=" + enc(GSON.toJson(List.of(gameVersion())))).getAsJsonArray();
        return a.isEmpty() ? null : version(a.get(0).getAsJsonObject());
    }

    private static VersionInfo version(JsonObject v) throws IOException {
        JsonArray files = arr(v, "files");
        JsonObject file = files.isEmpty() ? new JsonObject() : files.get(0).getAsJsonObject();
        for (JsonElement e : files) {
            JsonElement primary = e.getAsJsonObject().get("primary");
            if (primary != null && primary.isJsonPrimitive() && primary.getAsBoolean()) file = e.getAsJsonObject();
        }
        List<Dependency> required = new ArrayList<>();
        for (JsonElement e : arr(v, "dependencies")) {
            JsonObject d = e.getAsJsonObject();
            if (!"required".equals(str(d, "dependency_type"))) continue;
            String pid = str(d, "project_id"), vid = str(d, "version_id");
            // a dependency may name only a version; its project comes from that version
            if (pid.isEmpty() && !vid.isEmpty()) pid = str(get("/version/" + enc(vid)).getAsJsonObject(), "project_id");
            if (!pid.isEmpty()) required.add(new Dependency(pid, vid));
        }
        return new VersionInfo(str(v, "project_id"), str(v, "version_number"), str(v, "name"),
                str(file, "filename"), num(file, "size"), str(file, "url"), str(obj(file, "hashes"), "sha1"), required);
    }

    private static Project project(JsonObject p) {
        List<Link> links = new ArrayList<>();
        String[][] named = {{"Issues", "issues_url"}, {"Source", "source_url"}, {"Wiki", "wiki_url"}, {"Discord", "discord_url"}};
        for (String[] n : named) if (!str(p, n[1]).isEmpty()) links.add(new Link(n[0], str(p, n[1])));
        for (JsonElement e : arr(p, "donation_urls")) {
            JsonObject d = e.getAsJsonObject();
            if (!str(d, "url").isEmpty()) links.add(new Link(str(d, "platform").isEmpty() ? "Donate" : str(d, "platform"), str(d, "url")));
        }
        JsonObject lic = obj(p, "license");
        return new Project(str(p, "title"), str(p, "slug"), str(p, "description"), str(p, "body"), strs(p, "categories"),
                num(p, "downloads"), num(p, "followers"), str(p, "updated"),
                str(lic, "name").isEmpty() ? str(lic, "id") : str(lic, "name"),
                str(p, "client_side"), str(p, "server_side"), links);
    }

    private static List<JsonObject> projects(List<String> ids) throws IOException {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : get("/projects?ids=" + enc(GSON.toJson(ids))).getAsJsonArray()) out.add(e.getAsJsonObject());
        return out;
    }

    /** POST /version_files(/update): hash -> version; update asks for the newest Fabric version for this game. */
    private static Map<String, JsonObject> versionFiles(String path, Set<String> hashes, boolean update) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("hashes", hashes);
        body.put("algorithm", "sha1");
        if (update) {
            body.put("loaders", List.of("fabric"));
            body.put("game_versions", List.of(gameVersion()));
        }
        Map<String, JsonObject> out = new HashMap<>();
        parse(send(HttpRequest.newBuilder(URI.create(api() + path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))))).getAsJsonObject()
                .entrySet().forEach(en -> out.put(en.getKey(), en.getValue().getAsJsonObject()));
        return out;
    }

    /** sha1 -> jar; unreadable jars are skipped. */
    private static Map<String, Path> hashes(List<Path> jars) {
        Map<String, Path> out = new LinkedHashMap<>();
        for (Path jar : jars) {
            try {
                out.put(sha1(Files.readAllBytes(jar)), jar);
            } catch (IOException e) { /* gone or unreadable: not a Modrinth jar then */ }
        }
        return out;
    }

    private static String sha1(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonElement get(String pathAndQuery) throws IOException {
        return parse(send(HttpRequest.newBuilder(URI.create(api() + pathAndQuery))));
    }

    private static String api() { return System.getProperty("lanvozo.modrinth.api", "https://api.modrinth.com/v2"); }

    /** Sends with our User-Agent; 429/503 become "Modrinth is busy ...", other non-2xx "Modrinth answered <code>". */
    private static byte[] send(HttpRequest.Builder request) throws IOException {
        HttpResponse<byte[]> r;
        try {
            r = HTTP.send(request.header("User-Agent", "LanvoZo/1.0").timeout(Duration.ofSeconds(30)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
        int code = r.statusCode();
        if (code == 429 || code == 503) throw new IOException("Modrinth is busy (HTTP " + code + "), try again in a minute");
        if (code / 100 != 2) throw new IOException("Modrinth answered " + code);
        return r.body();
    }

    private static JsonElement parse(byte[] body) throws IOException {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw new IOException("Modrinth sent bad JSON", e);
        }
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static List<String> strs(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : arr(o, key)) out.add(e.getAsString());
        return out;
    }
}
