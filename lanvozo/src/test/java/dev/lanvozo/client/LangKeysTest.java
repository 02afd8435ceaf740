/* en_us.json holds every key the sources use: literals, run-time sub/reason/option keys, enum families. */
package dev.lanvozo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LangKeysTest {

    @Test
    void everyKeyIsTranslated() throws Exception {
        JsonObject lang = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/assets/lanvozo/lang/en_us.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        Path src = Path.of("src/main/java");
        if (!Files.isDirectory(src)) src = Path.of("lanvozo/src/main/java");
        // Keys that are always required, whatever the source scan finds.
        Set<String> need = new TreeSet<>(Set.of("key.category.lanvozo.main", "lanvozo.locked.protected",
                "lanvozo.modrinth.state.update"));
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                String source = Files.readString(f);
                // Takes quoted literals that start with lanvozo. or key.lanvozo. and end in a word
                // character, so a prefix literal such as "lanvozo.tab." is not itself required.
                need.addAll(all("\"((?:key\\.)?lanvozo\\.[\\w.]*\\w)\"", source));
                // Each option needs a label and a description: new Option("foo" requires
                // lanvozo.options.foo and lanvozo.options.foo.desc.
                for (String o : all("new Option\\(\"(\\w+)\"", source)) add(need, "lanvozo.options." + o, List.of("", ".desc"));
                if (f.endsWith("LanvoZoScreen.java")) {
                    // Every quoted word in each sub assignment becomes a key: sub = on ? "a" :
                    // "b"; requires lanvozo.sub.a and lanvozo.sub.b.
                    for (String s : all("\\bsub = ([^;]*);", source)) add(need, "lanvozo.sub.", all("\"(\\w+)\"", s));
                    add(need, "lanvozo.reason.", all("\\bkey = \"(\\w+)\"", source));
                }
            }
        }
        // System properties and file names, not keys.
        need.removeIf(k -> k.endsWith(".json") || k.equals("lanvozo.debug") || k.equals("lanvozo.modrinth.api"));
        // Enum constants are lowercased, so PENDING_ON requires lanvozo.status.pending_on.
        add(need, "lanvozo.status.", names("dev.lanvozo.core.ModSwitchService$State"));
        add(need, "lanvozo.locked.", names("dev.lanvozo.core.graph.SwitchPlanner$LockReason"));
        add(need, "lanvozo.tab.", names("dev.lanvozo.client.screen.LanvoZoScreen$Tab"));
        add(need, "lanvozo.modrinth.tab.", names("dev.lanvozo.client.screen.ModrinthScreen$Tab"));
        add(need, "lanvozo.modrinth.state.", names("dev.lanvozo.client.screen.ModrinthScreen$Install"));
        add(need, "lanvozo.modrinth.sort.", names("dev.lanvozo.core.modrinth.ModrinthClient$Sort"));
        add(need, "lanvozo.modrinth.side.", List.of("required", "optional", "unsupported", "unknown"));
        // What remains is the keys missing from en_us.json.
        need.removeIf(lang::has);
        // Comparing against an empty set makes a failure list every missing key, sorted by the
        // TreeSet.
        assertEquals(Set.of(), need);
    }

    /**
     * Returns group 1 of every match, in source order.
     */
    private static List<String> all(String regex, String text) {
        return Pattern.compile(regex).matcher(text).results().map(r -> r.group(1)).toList();
    }

    private static void add(Set<String> need, String prefix, List<String> suffixes) {
        suffixes.forEach(s -> need.add(prefix + s));
    }

    /**
     * The name uses $ for nested enums, as Class.forName expects.
     */
    private static List<String> names(String enumClass) throws ClassNotFoundException {
        return Stream.of(Class.forName(enumClass).getEnumConstants())
                .map(e -> ((Enum<?>) e).name().toLowerCase(Locale.ROOT)).toList();
    }
}
