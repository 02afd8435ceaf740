/*
 * Switching for the next start, by renaming jars in the mods folder (x.jar <-> x.jar.disabled) at
 * once, and staged jar replacements applied by a shutdown hook when the game exits. Also builds
 * the mod graph: the loaded containers plus the jars in the mods folder that are not loaded. A
 * pending state is read from disk against what is loaded: a loaded mod whose jar is now
 * .jar.disabled goes off at the next start, an unloaded one whose jar is .jar comes on.
 */
package dev.lanvozo.fallback;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.core.graph.ModGraph;
import dev.lanvozo.core.graph.ModInfo;
import dev.lanvozo.core.graph.SwitchPlanner;
import dev.lanvozo.core.live.LiveState;
import dev.lanvozo.core.live.ModAdder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class RestartFallback {
    private static final String DISABLED = ".disabled";

    private record Staged(Path oldJar, Path staged, String fileName) { }

    private final Path modsDir;
    /** Mod id -> its jar in the mods folder under its current name. */
    private volatile Map<String, Path> jars = new ConcurrentHashMap<>();
    private final List<Staged> staged = new CopyOnWriteArrayList<>();
    private final Set<Path> ownFiles = ConcurrentHashMap.newKeySet();
    private boolean hookAdded;
    private volatile ModGraph graph;
    private volatile SwitchPlanner planner;

    public RestartFallback(Path modsDir) {
        this.modsDir = modsDir.toAbsolutePath().normalize();
        refresh();
    }

    public Path modsDir() {
        return modsDir;
    }

    public ModGraph graph() {
        return graph;
    }

    public SwitchPlanner planner() {
        return planner;
    }

    /** Rescans the loaded mods and the mods folder into a new graph. */
    public synchronized ModGraph refresh() {
        Collection<ModContainer> containers = FabricLoader.getInstance().getAllMods();
        Set<Path> loadedJars = new HashSet<>();
        for (ModContainer c : containers) {
            Path p = originJar(c);
            if (p != null) loadedJars.add(p);
        }
        // The jars in the mods folder that no container was loaded from, by id (first name wins).
        Map<String, Path> onDisk = new LinkedHashMap<>();
        Map<String, ModMetadata> diskMeta = new HashMap<>();
        for (Path p : listJars()) {
            if (loadedJars.contains(p)) continue;
            try {
                ModAdder.Candidate c = ModAdder.peek(p);
                if (onDisk.putIfAbsent(c.id(), p) == null) diskMeta.put(c.id(), c.metadata());
            } catch (Exception e) {
                LanvoZo.LOGGER.debug("{} is not a Fabric mod", p, e);
            }
        }
        List<ModInfo> mods = new ArrayList<>();
        Map<String, String> parents = new HashMap<>();
        Map<String, Path> current = new HashMap<>();
        for (ModContainer c : containers) {
            ModMetadata md = c.getMetadata();
            String id = md.getId();
            ModOrigin origin = c.getOrigin();
            Path jar = originJar(c);
            ModInfo.Source source;
            boolean movable = false;
            if ("builtin".equals(md.getType())) {
                source = ModInfo.Source.BUILTIN;
            } else if (origin.getKind() == ModOrigin.Kind.NESTED) {
                source = ModInfo.Source.NESTED;
                parents.put(id, c.getContainingMod().map(p -> p.getMetadata().getId()).orElse(origin.getParentModId()));
            } else {
                source = ModInfo.Source.MODS;
                movable = jar != null && inModsDir(jar);
                if (movable) {
                    // Renamed since it was loaded: the scan found it under its new name.
                    if (!Files.exists(jar) && onDisk.containsKey(id)) jar = onDisk.get(id);
                    current.put(id, jar);
                }
            }
            mods.add(info(md, source, jar, true, movable));
        }
        onDisk.forEach((id, p) -> {
            if (FabricLoader.getInstance().isModLoaded(id)) return;
            current.put(id, p);
            mods.add(info(diskMeta.get(id), ModInfo.Source.MODS, p, false, true));
        });
        jars = new ConcurrentHashMap<>(current);
        ModGraph g = new ModGraph(mods, parents);
        planner = new SwitchPlanner(g);
        graph = g;
        return g;
    }

    /** The mod's jar in the mods folder under its current name, or null. */
    public Path jarOf(String id) {
        return jars.get(id);
    }

    /** Whether the mod's jar is (now) named .jar.disabled. */
    public boolean disabledOnDisk(String id) {
        Path p = jars.get(id);
        return p != null && p.getFileName().toString().endsWith(DISABLED);
    }

    /** Records a file LanvoZo itself put in the mods folder (a rename, a dropped copy). */
    public void noteOwnFile(Path file) {
        ownFiles.add(file.toAbsolutePath().normalize());
    }

    /** Whether LanvoZo itself put this file in the mods folder (so it is no new mod); forgets the mark. */
    public boolean takeOwnFile(Path file) {
        return ownFiles.remove(file.toAbsolutePath().normalize());
    }

    /** Renames the mod's jar so it is on (x.jar) or off (x.jar.disabled) at the next start. */
    public synchronized List<String> setEnabledAtNextStart(String modId, boolean enabled) {
        Path jar = jars.get(modId);
        if (jar == null) return List.of(modId + ": its jar is not in the mods folder");
        String name = jar.getFileName().toString();
        if (name.endsWith(DISABLED) != enabled) return List.of();
        Path target = jar.resolveSibling(enabled ? name.substring(0, name.length() - DISABLED.length()) : name + DISABLED);
        if (Files.exists(target)) return List.of(modId + ": " + target.getFileName() + " is in the way");
        // Noted before the move, so the mods-folder watcher never sees the renamed jar as new.
        noteOwnFile(target);
        try {
            Files.move(jar, target);
        } catch (IOException e) {
            return List.of(modId + ": could not rename " + name + " (" + e + ")");
        }
        jars.put(modId, target);
        return List.of();
    }

    /** Replaces oldJar with staged, named fileName in the mods folder, when the game exits. */
    public synchronized List<String> replaceAfterExit(Path oldJar, Path staged, String fileName) {
        Path old = oldJar.toAbsolutePath().normalize();
        this.staged.removeIf(s -> s.oldJar().equals(old));
        this.staged.add(new Staged(old, staged, fileName));
        if (!hookAdded) {
            hookAdded = true;
            Runtime.getRuntime().addShutdownHook(new Thread(this::applyStaged, "LanvoZo-Replace"));
        }
        return List.of();
    }

    /** True while a rename differs from what is loaded or a staged replacement waits. */
    public boolean hasPendingMoves() {
        if (!staged.isEmpty()) return true;
        for (String id : jars.keySet()) {
            boolean loaded = FabricLoader.getInstance().isModLoaded(id);
            if (loaded ? disabledOnDisk(id) && !LiveState.isOff(id) : !disabledOnDisk(id)) return true;
        }
        return false;
    }

    private void applyStaged() {
        for (Staged s : staged) {
            if (!Files.isRegularFile(s.staged())) continue;  // gone: keep the old jar
            try {
                Files.deleteIfExists(s.oldJar());
                Files.move(s.staged(), modsDir.resolve(s.fileName()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                System.err.println("[LanvoZo] Could not replace " + s.oldJar() + ": " + e);
            }
        }
    }

    private boolean inModsDir(Path p) {
        return modsDir.equals(p.getParent());
    }

    private List<Path> listJars() {
        try (Stream<Path> s = Files.list(modsDir)) {
            return s.filter(p -> {
                String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                return n.endsWith(".jar") || n.endsWith(".jar" + DISABLED);
            }).map(p -> p.toAbsolutePath().normalize()).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private static Path originJar(ModContainer c) {
        List<Path> paths = c.getOrigin().getKind() == ModOrigin.Kind.UNKNOWN ? List.of() : c.getOrigin().getPaths();
        return paths.isEmpty() ? null : paths.get(0).toAbsolutePath().normalize();
    }

    private static ModInfo info(ModMetadata md, ModInfo.Source source, Path jar, boolean loaded, boolean movable) {
        List<String> depends = new ArrayList<>();
        for (ModDependency d : md.getDependencies()) if (d.getKind() == ModDependency.Kind.DEPENDS) depends.add(d.getModId());
        String version = md.getVersion() == null ? "" : md.getVersion().getFriendlyString();
        return new ModInfo(md.getId(), md.getName() == null ? md.getId() : md.getName(), version, md.getDescription(),
                isLibrary(md), source, source == ModInfo.Source.BUILTIN ? null : jar, md.getIconPath(64).orElse(null),
                loaded, movable, List.copyOf(depends));
    }

    /** Mod Menu's badge: "custom": {"modmenu": {"badges": ["library"]}}. */
    private static boolean isLibrary(ModMetadata md) {
        if (!md.containsCustomValue("modmenu")) return false;
        CustomValue mm = md.getCustomValue("modmenu");
        if (mm.getType() != CustomValue.CvType.OBJECT || !mm.getAsObject().containsKey("badges")) return false;
        CustomValue badges = mm.getAsObject().get("badges");
        if (badges.getType() != CustomValue.CvType.ARRAY) return false;
        for (CustomValue b : badges.getAsArray()) {
            if (b.getType() == CustomValue.CvType.STRING && "library".equals(b.getAsString())) return true;
        }
        return false;
    }
}
