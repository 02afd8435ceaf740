/*
 * Finds jars that appeared in the mods folder since the last poll (the first baseline is taken at
 * construction). Jars LanvoZo itself put there (renamed back to .jar for the next start, or a
 * dropped copy) are not reported. Polled from one background thread at a time.
 */
package dev.lanvozo.core;

import dev.lanvozo.LanvoZo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class NewModWatcher {
    private final Path modsDir;
    private Set<Path> seen;

    public NewModWatcher(Path modsDir) {
        this.modsDir = modsDir;
        this.seen = list();
    }

    public List<Path> poll() {
        Set<Path> now = list();
        List<Path> fresh = now.stream().filter(p -> !seen.contains(p) && !LanvoZo.fallback().takeOwnFile(p)).sorted().toList();
        seen = now;
        return fresh;
    }

    private Set<Path> list() {
        try (Stream<Path> s = Files.list(modsDir)) {
            return s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .map(p -> p.toAbsolutePath().normalize()).collect(Collectors.toSet());
        } catch (IOException e) {
            return seen == null ? Set.of() : seen;
        }
    }
}
