/*
 * Stand-in for Fabric Loader's FabricLoaderImpl: finds the mods once, at start (the agent touches INSTANCE
 * in premain, before any game class loads): every fabric.mod.json on the class path, every
 * <gameDir>/mods/*.jar, the jars nested in them (extracted to a temp dir), and the built-ins. Mods-folder
 * and nested jars go on the system class path. addMod adds one more jar while the game runs. Not the real class.
 */
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;
import net.fabricmc.loader.impl.metadata.EntrypointMetadata;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;
import net.fabricmc.loader.impl.metadata.ModMetadataParser;
import net.fabricmc.loader.impl.metadata.NestedJarEntry;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    /**
     * The game folder comes from the stub.gameDir property, or the working directory when it is
     * unset; Fabric Loader takes it from the launch arguments instead.
     */
    private final Path gameDir = Path.of(System.getProperty("stub.gameDir", "")).toAbsolutePath().normalize();
    /** by id, in discovery order; guarded by itself */
    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private Path nestedDir;

    private FabricLoaderImpl() {
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                String s = url.toString();
                Path origin = s.startsWith("jar:") ? Path.of(URI.create(s.substring(4, s.indexOf("!/"))))
                        : Path.of(URI.create(s)).getParent();
                found(origin, null, false);
            }
            Path modsDir = gameDir.resolve("mods");
            if (Files.isDirectory(modsDir)) {
                try (Stream<Path> files = Files.list(modsDir)) {
                    for (Path jar : files.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().toList()) {
                        found(jar, null, true);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Built-ins get fixed versions and no files here, and fabric-api and modmenu are listed
        // even without their jars; Fabric Loader lists only what is present, and those two are
        // ordinary jar mods there. putIfAbsent lets a found jar with one of these ids keep its
        // entry.
        builtin("minecraft", "Minecraft", "26.1");
        builtin("java", "Java", System.getProperty("java.specification.version"));
        builtin("fabricloader", "Fabric Loader", "0.18.0");
        builtin("fabric-api", "Fabric API", "0.140.0+26.1");
        builtin("modmenu", "Mod Menu", "17.0.0");  // ModSettings asks isModLoaded("modmenu")
    }

    /**
     * A mod found at start (or nested in an added one; path is then the entry inside the parent's jar):
     * a broken or foreign jar is skipped with a warning, as is a second copy of an id.
     */
    private void found(Path path, Mod parent, boolean append) {
        try {
            if (parent != null) {
                path = extract(path, parent.meta.getId());
            }
            Path root = root(path);
            LoaderModMetadata meta = read(root, path);
            if (isModLoaded(meta.getId())) {
                System.err.println("[FabricLoader] skipping " + path + ": mod " + meta.getId() + " is already loaded");
            } else {
                register(path, root, meta, parent, append);
            }
        } catch (IOException e) {
            System.err.println("[FabricLoader] skipping " + path + ": " + e.getMessage());
        }
    }

    private Mod register(Path path, Path root, LoaderModMetadata meta, Mod parent, boolean append) {
        if (append) {
            FabricLauncherBase.getLauncher().addToClassPath(path);
        }
        Mod mod = new Mod(meta, parent == null ? ModOrigin.Kind.PATH : ModOrigin.Kind.NESTED, List.of(path),
                List.of(root), parent);
        synchronized (mods) {
            mods.put(meta.getId(), mod);
        }
        for (NestedJarEntry entry : meta.getJars()) {
            found(root.resolve(entry.getFile()), mod, true);
        }
        return mod;
    }

    private Path extract(Path inner, String parentId) throws IOException {
        if (nestedDir == null) {
            nestedDir = Files.createTempDirectory("fabric-nested");
            nestedDir.toFile().deleteOnExit();
        }
        Path dir = Files.createDirectories(nestedDir.resolve(parentId));
        dir.toFile().deleteOnExit();
        Path out = dir.resolve(inner.getFileName().toString());
        Files.copy(inner, out);
        out.toFile().deleteOnExit();
        return out;
    }

    private void builtin(String id, String name, String version) {
        synchronized (mods) {
            mods.putIfAbsent(id, new Mod(ModMetadataParser.builtin(id, name, version), ModOrigin.Kind.UNKNOWN,
                    List.of(), List.of(), null));
        }
    }

    /** the root of a jar (a zip file system) or the folder itself */
    private static Path root(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            return path;
        }
        if (!Files.isRegularFile(path)) {
            throw new NoSuchFileException(path.toString());
        }
        return FileSystems.newFileSystem(path).getPath("/");
    }

    private static LoaderModMetadata read(Path root, Path path) throws IOException {
        Path json = root.resolve("fabric.mod.json");
        if (!Files.isRegularFile(json)) {
            throw new IOException("no fabric.mod.json in " + path.getFileName());
        }
        try (InputStream in = Files.newInputStream(json)) {
            return ModMetadataParser.parseMetadata(in);
        }
    }

    /**
     * Live add: parses the jar's fabric.mod.json, puts the jar (and its nested jars) on the class path and
     * registers its container. Does not run entrypoints. IOException on a bad jar, IllegalStateException
     * when the id is already loaded.
     */
    public ModContainer addMod(Path jar) throws IOException {
        Path root = root(jar);
        LoaderModMetadata meta = read(root, jar);
        if (isModLoaded(meta.getId())) {
            throw new IllegalStateException("mod " + meta.getId() + " is already loaded");
        }
        return register(jar, root, meta, null, true);
    }

    @Override public Path getGameDir() { return gameDir; }

    @Override public Path getConfigDir() {
        try {
            return Files.createDirectories(gameDir.resolve("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override public boolean isDevelopmentEnvironment() { return Boolean.getBoolean("fabric.development"); }

    @Override public Optional<ModContainer> getModContainer(String id) {
        synchronized (mods) {
            return Optional.ofNullable(mods.get(id));
        }
    }

    @Override public Collection<ModContainer> getAllMods() {
        synchronized (mods) {
            return List.copyOf(mods.values());
        }
    }

    @Override public boolean isModLoaded(String id) {
        synchronized (mods) {
            return mods.containsKey(id);
        }
    }

    @Override public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (ModContainer c : getAllMods()) {
            Mod mod = (Mod) c;
            for (EntrypointMetadata e : mod.meta.getEntrypoints(key)) {
                // The entrypoint value is taken only as a class name, built through its
                // no-argument constructor; Fabric Loader's default adapter also accepts field and
                // method references written with "::".
                T entrypoint = type.cast(mod.instance(e.getValue()));
                out.add(new EntrypointContainer<>() {
                    @Override public T getEntrypoint() { return entrypoint; }
                    @Override public ModContainer getProvider() { return mod; }
                });
            }
        }
        return out;
    }

    private static final class Mod implements ModContainer, ModOrigin {
        final LoaderModMetadata meta;
        private final Kind kind;
        private final List<Path> paths;
        private final List<Path> roots;
        private final Mod parent;
        /** entrypoint instances by class name */
        private final Map<String, Object> instances = new HashMap<>();

        Mod(LoaderModMetadata meta, Kind kind, List<Path> paths, List<Path> roots, Mod parent) {
            this.meta = meta;
            this.kind = kind;
            this.paths = paths;
            this.roots = roots;
            this.parent = parent;
        }

        synchronized Object instance(String className) {
            return instances.computeIfAbsent(className, name -> {
                try {
                    return Class.forName(name, true, ClassLoader.getSystemClassLoader()).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | LinkageError e) {
                    throw new IllegalStateException("mod " + meta.getId() + ": cannot create entrypoint " + name, e);
                }
            });
        }

        @Override public LoaderModMetadata getMetadata() { return meta; }
        @Override public ModOrigin getOrigin() { return this; }
        @Override public Optional<Path> findPath(String file) {
            return roots.stream().map(r -> r.resolve(file)).filter(Files::exists).findFirst();
        }
        @Override public Optional<ModContainer> getContainingMod() { return Optional.ofNullable(parent); }
        @Override public Kind getKind() { return kind; }
        @Override public List<Path> getPaths() { return paths; }
        @Override public String getParentModId() { return parent == null ? null : parent.meta.getId(); }
    }
}
