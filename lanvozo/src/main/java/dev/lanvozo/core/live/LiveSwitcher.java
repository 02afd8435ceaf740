/*
 * Switches loaded mods off and on while the game runs, and judges which mods can be. Off marks the
 * mod in LiveState, then runs every hook's disable (the client hooks, the mod's event listeners,
 * and for a mod with mixins the agent's retransformation that makes its merged handlers return at
 * once), keeping the undos; on runs the undos in reverse, mods in reverse order. A failure part-way
 * undoes what the call did. The verdict (analyze) gives the exact reasons LanvoZoScreen.friendly()
 * knows; mixin classes are read from the jar with ASM, never loaded.
 */
package dev.lanvozo.core.live;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.api.SwitchSource;
import dev.lanvozo.core.AgentBridge;
import dev.lanvozo.core.graph.ModInfo;
import dev.lanvozo.core.live.tracking.EventTracker;
import dev.lanvozo.core.live.tracking.RegistryTracker;
import dev.lanvozo.mc.McCore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;
import net.fabricmc.loader.impl.metadata.ModMetadataParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** Live switching of loaded mods, and the live verdict. */
public final class LiveSwitcher {
    /** ok: everything switched; notes: what each mod had taken away; errors: what went wrong. */
    public record Result(boolean ok, List<String> notes, List<String> errors) { }

    /** What a mod's fabric.mod.json and mixin classes hold; targets and classes are dotted names. */
    record Scan(boolean declaresMixins, boolean accessWidener, boolean nested, List<String> mixinClasses,
                Set<String> targets, List<String> problems) { }

    private interface Entries {
        /** the entry's bytes, or null when absent */
        byte[] read(String name) throws IOException;
    }

    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String OVERWRITE = "Lorg/spongepowered/asm/mixin/Overwrite;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final Set<String> INJECTORS = Set.of("Redirect", "ModifyVariable", "ModifyArg", "ModifyArgs",
            "ModifyConstant");

    private static final List<LiveHook> HOOKS = new CopyOnWriteArrayList<>();
    /** mod id -> undos of its live switch-off, last first */
    private static final Map<String, Deque<Runnable>> UNDO = new ConcurrentHashMap<>();
    private static final Map<String, Scan> SCANS = new ConcurrentHashMap<>();
    private static final AtomicInteger VERSION = new AtomicInteger();

    /** The mod's mixin handlers, stubbed out by the agent while it is off. */
    private static final LiveHook MIXINS = new LiveHook() {
        @Override
        public String name() {
            return "mixin classes";
        }

        @Override
        public int count(String modId) {
            return scanLoaded(modId).mixinClasses().size();
        }

        @Override
        public Runnable disable(String modId) {
            Scan scan = scanLoaded(modId);
            if (scan.mixinClasses().isEmpty()) {
                return () -> { };
            }
            if (!AgentBridge.canRedefine()) {
                throw new IllegalStateException("agent not loaded");
            }
            AgentBridge.switchMixins(scan.mixinClasses(), scan.targets(), true);
            return () -> AgentBridge.switchMixins(scan.mixinClasses(), scan.targets(), false);
        }
    };

    private LiveSwitcher() { }

    public static void addHook(LiveHook hook) {
        HOOKS.add(hook);
    }

    /** The client hooks, then the event listeners and the mixins. */
    static List<LiveHook> hooks() {
        List<LiveHook> all = new ArrayList<>(HOOKS);
        all.add(EventTracker.HOOK);
        all.add(MIXINS);
        return all;
    }

    /** Switches loaded mods live, in order (reverse order when turning on); all or nothing. */
    public static synchronized Result switchLive(Collection<String> ids, boolean off, SwitchSource source) {
        List<String> notes = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        List<String> order = new ArrayList<>(new LinkedHashSet<>(ids));
        for (String id : order) {
            if (!FabricLoader.getInstance().isModLoaded(id)) {
                errors.add(id + ": not loaded");
            }
        }
        if (!errors.isEmpty()) {
            return new Result(false, notes, errors);
        }
        if (!off) {
            Collections.reverse(order);
        }
        List<String> done = new ArrayList<>();
        for (String id : order) {
            try {
                if (off ? turnOff(id, notes) : turnOn(id)) {
                    done.add(id);
                    if (!off) {
                        notes.add(id + ": back on");
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                LanvoZo.LOGGER.warn("Switching {} {} live failed", id, off ? "off" : "on", e);
                errors.add(id + ": " + e);
                for (int i = done.size() - 1; i >= 0; i--) {
                    try {
                        if (off) {
                            turnOn(done.get(i));
                        } else {
                            turnOff(done.get(i), new ArrayList<>());
                        }
                    } catch (RuntimeException | LinkageError undo) {
                        errors.add(done.get(i) + ": undoing failed: " + undo);
                    }
                }
                return new Result(false, notes, errors);
            }
        }
        // START_OFF and STANDBY switches restore a remembered state; they are not remembered.
        if (source != SwitchSource.START_OFF && source != SwitchSource.STANDBY) {
            done.forEach(id -> StartOffGuard.remember(id, off));
        }
        // A rescue is not guarded again, nor is the crash guard's own switch-off.
        if (!done.isEmpty() && source != SwitchSource.RESCUE && source != SwitchSource.CRASH_GUARD) {
            SwitchGuard.arm(done, off);
        }
        return new Result(true, notes, errors);
    }

    /** False when the mod was already switched off live. */
    private static boolean turnOff(String id, List<String> notes) {
        if (UNDO.containsKey(id)) {
            return false;
        }
        LiveState.setOff(id, true);
        Deque<Runnable> undos = new ArrayDeque<>();
        List<String> counts = new ArrayList<>();
        try {
            for (LiveHook hook : hooks()) {
                int n = hook.count(id);
                undos.push(hook.disable(id));
                if (n > 0) {
                    counts.add(n + " " + hook.name());
                }
            }
        } catch (RuntimeException | LinkageError e) {
            undos.forEach(Runnable::run);
            LiveState.setOff(id, false);
            throw e;
        }
        UNDO.put(id, undos);
        notes.add(id + ": " + (counts.isEmpty() ? "nothing to take away" : String.join(", ", counts)));
        return true;
    }

    /** False when the mod was on; a mod only marked off (at start) is just unmarked; a failing undo leaves it off. */
    private static boolean turnOn(String id) {
        Deque<Runnable> undos = UNDO.remove(id);
        boolean wasOff = LiveState.isOff(id);
        RuntimeException failed = null;
        for (Runnable undo : undos == null ? new ArrayDeque<Runnable>() : undos) {
            try {
                undo.run();
            } catch (RuntimeException e) {
                failed = failed == null ? e : failed;
            }
        }
        LiveState.setOff(id, false);
        if (failed != null) {
            // Part-way on is undone: the mod is switched off again, with fresh undos.
            turnOff(id, new ArrayList<>());
            throw failed;
        }
        return wasOff;
    }

    /** The reasons the mod cannot switch live; empty when it can. */
    public static List<String> analyze(ModInfo mod) {
        if (mod.loaded()) {
            return verdict(mod.id(), AgentBridge.canRedefine());
        }
        List<String> reasons = new ArrayList<>();
        broke(mod.id(), reasons);
        try {
            Scan scan = mod.jar() == null ? null : scanJar(mod.jar());
            if (scan != null && scan.declaresMixins()) {
                reasons.add("uses mixins");
            }
            if (scan != null && scan.accessWidener()) {
                reasons.add("uses an access widener");
            }
            if (scan != null && scan.nested()) {
                reasons.add("contains nested jars");
            }
        } catch (IOException | RuntimeException e) {
            reasons.add("could not be checked: " + e.getMessage());
        }
        return reasons;
    }

    /** The verdict for a loaded mod, with or without a working agent. */
    static List<String> verdict(String id, boolean agent) {
        List<String> reasons = new ArrayList<>();
        broke(id, reasons);
        List<String> content = RegistryTracker.entriesOf(id);
        if (!content.isEmpty()) {
            reasons.add("adds game content: " + String.join(", ", content));
        }
        try {
            Scan scan = scanLoaded(id);
            if (!scan.mixinClasses().isEmpty()) {
                if (!agent) {
                    reasons.add("agent not loaded");
                }
                reasons.addAll(scan.problems());
            }
        } catch (RuntimeException e) {
            reasons.add("could not be checked: " + e.getMessage());
        }
        return reasons;
    }

    private static void broke(String id, List<String> reasons) {
        String error = SwitchGuard.failureOf(id);
        if (error != null) {
            reasons.add("switching it live made the game fail: " + error);
        }
    }

    /** Marks the end of a background check, so screens rebuild their rows. */
    public static void analysisDone() {
        VERSION.incrementAndGet();
    }

    public static int analysisVersion() {
        return VERSION.get();
    }

    /** Whether a mixin of the mod targets a network class. */
    public static boolean touchesNetwork(String rootModId) {
        try {
            Scan scan;
            if (FabricLoader.getInstance().isModLoaded(rootModId)) {
                scan = scanLoaded(rootModId);
            } else {
                ModInfo mod = LanvoZo.fallback().graph().get(rootModId);
                if (mod == null || mod.jar() == null) {
                    return false;
                }
                scan = scanJar(mod.jar());
            }
            return scan.targets().stream().anyMatch(McCore::isNetworkClass);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** A loaded mod's scan, through its container; cached for the session. */
    static Scan scanLoaded(String id) {
        return SCANS.computeIfAbsent("mod " + id, k -> {
            ModContainer c = FabricLoader.getInstance().getModContainer(id).orElseThrow();
            if (!(c.getMetadata() instanceof LoaderModMetadata meta)) {
                return new Scan(false, false, false, List.of(), Set.of(), List.of());
            }
            try {
                return scan(meta, name -> {
                    Optional<Path> p = c.findPath(name);
                    return p.isPresent() ? Files.readAllBytes(p.get()) : null;
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** A jar's (or class-path folder's) scan, cached per file and modification time. */
    static Scan scanJar(Path jar) throws IOException {
        String key = jar.toAbsolutePath() + " " + Files.getLastModifiedTime(jar);
        Scan known = SCANS.get(key);
        if (known != null) {
            return known;
        }
        Scan scan;
        if (Files.isDirectory(jar)) {
            scan = scan(jar, name -> Files.isRegularFile(jar.resolve(name)) ? Files.readAllBytes(jar.resolve(name)) : null);
        } else {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                scan = scan(jar, name -> {
                    ZipEntry e = zip.getEntry(name);
                    if (e == null) {
                        return null;
                    }
                    try (InputStream in = zip.getInputStream(e)) {
                        return in.readAllBytes();
                    }
                });
            }
        }
        SCANS.put(key, scan);
        return scan;
    }

    private static Scan scan(Path jar, Entries entries) throws IOException {
        byte[] json = entries.read("fabric.mod.json");
        if (json == null) {
            throw new IOException("no fabric.mod.json in " + jar.getFileName());
        }
        return scan(ModMetadataParser.parseMetadata(new ByteArrayInputStream(json)), entries);
    }

    private static Scan scan(LoaderModMetadata meta, Entries entries) throws IOException {
        List<String> classes = new ArrayList<>();
        Set<String> targets = new LinkedHashSet<>();
        List<String> problems = new ArrayList<>();
        Collection<String> configs = meta.getMixinConfigs(EnvType.CLIENT);
        for (String config : configs) {
            byte[] json = entries.read(config);
            if (json == null) {
                problems.add("mixin: the config " + config + " is missing");
                continue;
            }
            JsonObject o = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = o.has("package") ? o.get("package").getAsString() + "." : "";
            for (String list : new String[] {"mixins", "client"}) {
                if (!o.has(list)) {
                    continue;
                }
                for (JsonElement e : o.getAsJsonArray(list)) {
                    String name = pkg + e.getAsString();
                    classes.add(name);
                    byte[] bytes = entries.read(name.replace('.', '/') + ".class");
                    if (bytes == null) {
                        problems.add("mixin: the class " + name + " is missing");
                    } else {
                        readMixin(name, bytes, targets, problems);
                    }
                }
            }
        }
        return new Scan(!configs.isEmpty(), meta.getAccessWidener() != null, !meta.getJars().isEmpty(),
                List.copyOf(classes), Set.copyOf(targets), List.copyOf(problems));
    }

    /** Reads a mixin's targets and checks that its injectors are plain @Injects outside constructors. */
    static void readMixin(String name, byte[] bytes, Set<String> targets, List<String> problems) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        for (AnnotationNode a : annotations(node.visibleAnnotations, node.invisibleAnnotations)) {
            if (a.desc.equals(MIXIN)) {
                for (Object v : values(a, "value")) {
                    targets.add(((Type) v).getClassName());
                }
                for (Object v : values(a, "targets")) {
                    targets.add(((String) v).replace('/', '.'));
                }
            }
        }
        String simple = name.substring(name.lastIndexOf('.') + 1);
        for (MethodNode m : node.methods) {
            String where = simple + "." + m.name;
            for (AnnotationNode a : annotations(m.visibleAnnotations, m.invisibleAnnotations)) {
                String kind = a.desc.substring(a.desc.lastIndexOf('/') + 1, a.desc.length() - 1);
                if (a.desc.equals(OVERWRITE)) {
                    problems.add("@Overwrite " + where);
                } else if (a.desc.equals(INJECT)) {
                    if (values(a, "method").stream().anyMatch(v -> v.toString().contains("<init>"))) {
                        problems.add(where + " hooks a constructor: objects are made (objects made while the mod is"
                                + " off miss what it adds)");
                    }
                } else if (a.desc.startsWith("Lcom/llamalad7/mixinextras/injector/")
                        || a.desc.startsWith("Lorg/spongepowered/asm/mixin/injection/") && INJECTORS.contains(kind)) {
                    problems.add("unsupported injector @" + kind + " in " + where);
                }
            }
        }
    }

    private static List<AnnotationNode> annotations(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> all = new ArrayList<>();
        if (visible != null) {
            all.addAll(visible);
        }
        if (invisible != null) {
            all.addAll(invisible);
        }
        return all;
    }

    /** An annotation's array value, empty when absent. */
    private static List<?> values(AnnotationNode a, String key) {
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) {
            if (a.values.get(i).equals(key) && a.values.get(i + 1) instanceof List<?> l) {
                return l;
            }
        }
        return List.of();
    }
}
