/* Stand-in for Minecraft's Language: the en_us table merged from every assets/<namespace>/lang/en_us.json
 * on the system class path (dirs and jars, including jars appended at run time). Not the real class.
 * The jars and dirs are found through the "assets" and "fabric.mod.json" resources they hold.
 */
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class Language {
    private static volatile Map<String, String> table;

    private Language() {
    }

    /** The translation, or the key itself when no file has it. */
    public static String translate(String key) {
        Map<String, String> t = table;
        if (t == null) {
            reload();
            t = table;
        }
        return t.getOrDefault(key, key);
    }

    /** Reads every lang file again (resource pack reload). */
    public static synchronized void reload() {
        // Only en_us files on the system class path are read, so the chosen game language has no
        // effect; Minecraft also loads the selected language over en_us, from resource packs.
        Set<String> roots = new LinkedHashSet<>();
        try {
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            for (String marker : List.of("assets", "fabric.mod.json")) {
                for (URL url : Collections.list(cl.getResources(marker))) {
                    String s = url.toString();
                    roots.add(s.substring(0, s.length() - marker.length()));
                }
            }
        } catch (IOException e) {
            System.err.println("[lang] " + e);
        }
        Map<String, String> t = new HashMap<>();
        roots.forEach(root -> read(root, t));
        table = t;
    }

    private static void read(String root, Map<String, String> t) {
        try {
            if (root.startsWith("jar:")) {
                try (JarFile jar = new JarFile(new File(URI.create(root.substring(4, root.indexOf("!/")))))) {
                    for (JarEntry e : Collections.list(jar.entries())) {
                        if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                            load(jar.getInputStream(e), t);
                        }
                    }
                }
            } else {
                Path assets = Path.of(URI.create(root)).resolve("assets");
                if (Files.isDirectory(assets)) {
                    try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
                        for (Path ns : namespaces) {
                            Path f = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(f)) {
                                load(Files.newInputStream(f), t);
                            }
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[lang] cannot read " + root + ": " + e);
        }
    }

    private static void load(InputStream in, Map<String, String> t) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // A key in a later root overwrites the same key from an earlier one, in class path
            // resource order; Minecraft settles such clashes by resource pack order.
            JsonParser.parseReader(r).getAsJsonObject().entrySet().forEach(e -> t.put(e.getKey(), e.getValue().getAsString()));
        }
    }
}
