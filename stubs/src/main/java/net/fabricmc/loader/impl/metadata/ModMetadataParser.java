/* Stand-in for Fabric Loader's ModMetadataParser: reads fabric.mod.json with Gson. Not the real class. */
package net.fabricmc.loader.impl.metadata;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModDependency;

/**
 * Reads fabric.mod.json with Gson into a Meta record that keeps the JSON tree and answers each
 * metadata query from it on demand, with builtin building such a tree in code. The array and map
 * helpers let every list field ("mixins", "jars", entrypoints) be an array, a single value or
 * absent, giving an empty list when absent. Only a missing id or malformed JSON is rejected.
 */
public final class ModMetadataParser {
    private ModMetadataParser() {
    }

    /** Throws IOException for bad JSON or a missing id. */
    public static LoaderModMetadata parseMetadata(InputStream fabricModJson) throws IOException {
        JsonElement json;
        try {
            json = JsonParser.parseReader(new InputStreamReader(fabricModJson, StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            throw new IOException("bad fabric.mod.json: " + e.getMessage(), e);
        }
        if (!json.isJsonObject() || !json.getAsJsonObject().has("id")) {
            throw new IOException("fabric.mod.json has no id");
        }
        return new Meta(json.getAsJsonObject(), "fabric");
    }

    /** Metadata of a mod the loader provides itself (type "builtin"). */
    public static LoaderModMetadata builtin(String id, String name, String version) {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("version", version);
        return new Meta(json, "builtin");
    }

    private record Meta(JsonObject json, String getType) implements LoaderModMetadata {
        @Override public String getId() { return json.get("id").getAsString(); }
        @Override public String getName() { return text("name", getId()); }
        /**
         * A missing version gives "0" and any string is kept as it is, unlike Fabric Loader, which
         * requires a version and parses it.
         */
        @Override public Version getVersion() { return new Ver(text("version", "0")); }
        @Override public String getDescription() { return text("description", ""); }

        @Override public Collection<ModDependency> getDependencies() {
            List<ModDependency> deps = new ArrayList<>();
            for (ModDependency.Kind kind : ModDependency.Kind.values()) {
                JsonElement block = json.get(kind.name().toLowerCase(Locale.ROOT));
                if (block != null && block.isJsonObject()) {
                    block.getAsJsonObject().keySet().forEach(id -> deps.add(new Dep(kind, id)));
                }
            }
            return deps;
        }

        @Override public boolean containsCustomValue(String key) { return custom().has(key); }

        @Override public CustomValue getCustomValue(String key) {
            JsonElement value = custom().get(key);
            return value == null ? null : new Cv(value);
        }

        @Override public Optional<String> getIconPath(int size) {
            JsonElement icon = json.get("icon");
            if (icon == null) {
                return Optional.empty();
            }
            if (!icon.isJsonObject()) {
                return Optional.of(icon.getAsString());
            }
            // sizes map: the smallest at least as large as asked, else the largest
            TreeMap<Integer, String> bySize = new TreeMap<>();
            icon.getAsJsonObject().entrySet().forEach(e -> bySize.put(Integer.parseInt(e.getKey()), e.getValue().getAsString()));
            Map.Entry<Integer, String> fit = bySize.ceilingEntry(size);
            return Optional.ofNullable(fit != null ? fit.getValue() : bySize.isEmpty() ? null : bySize.lastEntry().getValue());
        }

        @Override public Collection<String> getMixinConfigs(EnvType env) {
            List<String> configs = new ArrayList<>();
            for (JsonElement e : array(json.get("mixins"))) {
                if (!e.isJsonObject()) {
                    configs.add(e.getAsString());
                    continue;
                }
                JsonObject o = e.getAsJsonObject();
                String side = o.has("environment") ? o.get("environment").getAsString() : "*";
                if (side.equals("*") || side.equalsIgnoreCase(env.name())) {
                    configs.add(o.get("config").getAsString());
                }
            }
            return configs;
        }

        @Override public String getAccessWidener() { return text("accessWidener", null); }

        @Override public Collection<NestedJarEntry> getJars() {
            return map(json.get("jars"), e -> {
                String file = e.getAsJsonObject().get("file").getAsString();
                return () -> file;
            });
        }

        @Override public List<EntrypointMetadata> getEntrypoints(String type) {
            JsonElement all = json.get("entrypoints");
            return map(all == null ? null : all.getAsJsonObject().get(type), e -> {
                String value = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                return () -> value;
            });
        }

        private String text(String key, String fallback) {
            JsonElement e = json.get(key);
            return e == null || e.isJsonNull() ? fallback : e.getAsString();
        }

        private JsonObject custom() {
            JsonElement c = json.get("custom");
            return c != null && c.isJsonObject() ? c.getAsJsonObject() : new JsonObject();
        }
    }

    /** a JSON array, a single value as a one-element array, or none */
    private static JsonArray array(JsonElement e) {
        if (e != null && e.isJsonArray()) {
            return e.getAsJsonArray();
        }
        JsonArray a = new JsonArray();
        if (e != null && !e.isJsonNull()) {
            a.add(e);
        }
        return a;
    }

    private static <T> List<T> map(JsonElement e, Function<JsonElement, T> f) {
        List<T> out = new ArrayList<>();
        array(e).forEach(x -> out.add(f.apply(x)));
        return out;
    }

    private record Ver(String getFriendlyString) implements Version {
        @Override public String toString() { return getFriendlyString; }
    }

    private record Dep(Kind getKind, String getModId) implements ModDependency {
    }

    private record Cv(JsonElement e) implements CustomValue {
        @Override public CvType getType() {
            if (e.isJsonObject()) return CvType.OBJECT;
            if (e.isJsonArray()) return CvType.ARRAY;
            if (e.isJsonNull()) return CvType.NULL;
            return e.getAsJsonPrimitive().isBoolean() ? CvType.BOOLEAN
                    : e.getAsJsonPrimitive().isNumber() ? CvType.NUMBER : CvType.STRING;
        }

        @Override public CvObject getAsObject() {
            JsonObject o = e.getAsJsonObject();
            return new CvObject() {
                @Override public CustomValue get(String key) { return o.has(key) ? new Cv(o.get(key)) : null; }
                @Override public boolean containsKey(String key) { return o.has(key); }
            };
        }

        @Override public CvArray getAsArray() {
            List<CustomValue> items = map(e.getAsJsonArray(), Cv::new);
            return items::iterator;
        }

        @Override public String getAsString() { return e.getAsString(); }
    }
}
