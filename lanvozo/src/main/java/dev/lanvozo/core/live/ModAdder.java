/*
 * Adds a mod jar while the game runs. peek/read parse the jar's fabric.mod.json with the loader's
 * parser. add refuses (RestartNeeded) a jar that declares mixins, an access widener or nested jars,
 * or whose id is loaded already, and refuses (unchecked) one that needs a mod not loaded; otherwise the loader puts it on the class path and registers its
 * container, its main then client entrypoints run with isAdding() true (so Fabric API still takes
 * its key mappings), every LiveHook.onAdded runs, then the after-add callback.
 */
package dev.lanvozo.core.live;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;
import net.fabricmc.loader.impl.metadata.ModMetadataParser;

/** Live add of mod jars. */
public final class ModAdder {
    /** A jar's mod id and metadata. */
    public record Candidate(String id, ModMetadata metadata) { }

    /** The jar can only be loaded at the next start; the message is the entry shown to the user. */
    public static final class RestartNeeded extends Exception {
        public RestartNeeded(String message) {
            super(message);
        }
    }

    private static volatile boolean adding;
    private static volatile Consumer<String> afterAdd = id -> { };
    /** mods added live -> their jars */
    private static final Map<String, Path> ADDED = new ConcurrentHashMap<>();

    private ModAdder() { }

    /** Reads the jar's metadata; throws when it is not a Fabric mod. */
    public static Candidate peek(Path jar) throws IOException {
        return read(jar);
    }

    public static Candidate read(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) {
                throw new IOException("no fabric.mod.json in " + jar.getFileName());
            }
            try (InputStream in = zip.getInputStream(entry)) {
                LoaderModMetadata meta = ModMetadataParser.parseMetadata(in);
                return new Candidate(meta.getId(), meta);
            }
        }
    }

    public static boolean isAdding() {
        return adding;
    }

    public static void setAfterAdd(Consumer<String> callback) {
        afterAdd = callback;
    }

    /** Whether a mod added live has an assets/ folder (so resources need a reload). */
    public static boolean hasAssets(String id) {
        Path jar = ADDED.get(id);
        if (jar == null) {
            return false;
        }
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            return zip.stream().anyMatch(e -> e.getName().startsWith("assets/"));
        } catch (IOException e) {
            return false;
        }
    }

    /** Adds the jar live; the id added. */
    public static String add(Path jar) throws IOException, RestartNeeded {
        Candidate c = read(jar);
        LoaderModMetadata meta = (LoaderModMetadata) c.metadata();
        String id = c.id();
        if (FabricLoader.getInstance().isModLoaded(id)) {
            throw new RestartNeeded(id + ": another copy is loaded");
        }
        if (!meta.getMixinConfigs(EnvType.CLIENT).isEmpty()) {
            throw new RestartNeeded(id + ": uses mixins");
        }
        if (meta.getAccessWidener() != null) {
            throw new RestartNeeded(id + ": uses an access widener");
        }
        if (!meta.getJars().isEmpty()) {
            throw new RestartNeeded(id + ": contains nested jars");
        }
        for (ModDependency d : meta.getDependencies()) {
            if (d.getKind() == ModDependency.Kind.DEPENDS && !FabricLoader.getInstance().isModLoaded(d.getModId())) {
                throw new IllegalStateException("needs " + d.getModId() + ", which is not loaded");
            }
        }
        FabricLoaderImpl.INSTANCE.addMod(jar);
        ADDED.put(id, jar);
        adding = true;
        try {
            for (EntrypointContainer<ModInitializer> e : FabricLoader.getInstance()
                    .getEntrypointContainers("main", ModInitializer.class)) {
                if (e.getProvider().getMetadata().getId().equals(id)) {
                    e.getEntrypoint().onInitialize();
                }
            }
            for (EntrypointContainer<ClientModInitializer> e : FabricLoader.getInstance()
                    .getEntrypointContainers("client", ClientModInitializer.class)) {
                if (e.getProvider().getMetadata().getId().equals(id)) {
                    e.getEntrypoint().onInitializeClient();
                }
            }
        } finally {
            adding = false;
        }
        for (LiveHook hook : LiveSwitcher.hooks()) {
            hook.onAdded(id);
        }
        afterAdd.accept(id);
        return id;
    }
}
