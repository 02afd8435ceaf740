/*
 * The restart fallback on a temp mods folder: the graph of jars that are not loaded, renames both
 * ways with the pending moves they leave, and the new jar watcher.
 */
package dev.lanvozo.fallback;

import dev.lanvozo.core.NewModWatcher;
import dev.lanvozo.core.graph.ModGraph;
import dev.lanvozo.core.graph.ModInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

public class RestartFallbackTest {
    @TempDir
    Path dir;

    /**
     * Writes a jar that holds only fabric.mod.json, with the given id, version 2.0, description d
     * and the id in upper case as its name; extraJson is spliced in before the closing brace, so
     * it must start with a comma when it is not empty.
     */
    public static Path jar(Path file, String id, String extraJson) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\":1,\"id\":\"" + id + "\",\"version\":\"2.0\",\"description\":\"d\",\"name\":\""
                    + id.toUpperCase() + "\"" + extraJson + "}").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    void renamesBothWaysAndTracksPendingMoves() throws IOException {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        jar(mods.resolve("tfa.jar"), "tfa", ",\"depends\":{\"tfb\":\"*\"}");
        jar(mods.resolve("tfb.jar.disabled"), "tfb", ",\"custom\":{\"modmenu\":{\"badges\":[\"library\"]}}");
        // A file that is not a jar, which must not show up in the graph.
        Files.writeString(mods.resolve("notes.txt"), "not a mod");
        RestartFallback fallback = new RestartFallback(mods);

        ModGraph graph = fallback.graph();
        // tfa's depends key tfb ends up as its only dependency.
        assertEquals(new ModInfo("tfa", "TFA", "2.0", "d", false, ModInfo.Source.MODS, mods.resolve("tfa.jar"),
                null, false, true, List.of("tfb")), graph.get("tfa"));
        // The modmenu library badge marks tfb as a library.
        assertTrue(graph.get("tfb").library());
        // dependentsOf reverses the depends edge from tfa to tfb.
        assertEquals(List.of("tfa"), graph.dependentsOf("tfb"));
        // An unloaded jar named .jar comes on at the next start: a pending move.
        assertTrue(fallback.hasPendingMoves());

        // Disabling renames tfa.jar to tfa.jar.disabled; an empty list means no errors.
        assertEquals(List.of(), fallback.setEnabledAtNextStart("tfa", false));
        assertTrue(Files.exists(mods.resolve("tfa.jar.disabled")));
        assertTrue(fallback.disabledOnDisk("tfa"));
        // tfa is now disabled on disk and unloaded, and tfb is still disabled, so no jar changes
        // state at the next start.
        assertFalse(fallback.hasPendingMoves());
        assertEquals(List.of(), fallback.setEnabledAtNextStart("tfa", false), "already off: nothing to do");

        // Enabling renames tfb to tfb.jar, which is a pending move again because tfb is not
        // loaded.
        assertEquals(List.of(), fallback.setEnabledAtNextStart("tfb", true));
        assertEquals(mods.resolve("tfb.jar"), fallback.jarOf("tfb"));
        assertTrue(fallback.hasPendingMoves());
        assertEquals(List.of(), fallback.setEnabledAtNextStart("tfb", false));
        assertFalse(fallback.hasPendingMoves());

        // An id without a jar returns an error message instead of throwing.
        assertEquals(List.of("ghost: its jar is not in the mods folder"), fallback.setEnabledAtNextStart("ghost", true));
        // A new tfa.jar beside tfa.jar.disabled blocks the rename back.
        jar(mods.resolve("tfa.jar"), "tfa", "");
        assertEquals(List.of("tfa: tfa.jar is in the way"), fallback.setEnabledAtNextStart("tfa", true));
    }

    @Test
    void watcherReportsOnlyNewJars() throws IOException {
        jar(dir.resolve("old.jar"), "tfold", "");
        // Jars already present when the watcher is built count as known.
        NewModWatcher watcher = new NewModWatcher(dir);
        assertEquals(List.of(), watcher.poll());
        Path added = jar(dir.resolve("new.jar"), "tfnew", "");
        // Files that are not jars are never reported.
        Files.writeString(dir.resolve("new.txt"), "x");
        assertEquals(List.of(added), watcher.poll());
        // Each new jar is reported once, so the next poll is empty.
        assertEquals(List.of(), watcher.poll());
    }
}
