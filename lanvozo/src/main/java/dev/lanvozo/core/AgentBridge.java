/*
 * The mod's java agent side. The Instrumentation comes from premain (the mod jar given as
 * -javaagent) or from agentmain, when start(autoAttach) attaches the mod jar from a child java
 * process (this class's main, run with jdk.attach). A class-path folder (development, tests) gets a
 * temp jar holding only the manifest; the class itself is already on the system class path. The
 * retransformer makes the merged void handler methods of switched-off mods' mixins (@MixinMerged
 * naming one of them) return at once; retransformation starts from the bytes as the mixin transform
 * left them, so switching back on just retransforms without it.
 */
package dev.lanvozo.core;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.core.live.SwitchGuard;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Holds the agent's Instrumentation and stubs out the mixins of mods switched off live. */
public final class AgentBridge {
    private static volatile Instrumentation instrumentation;
    private static volatile String problem = "the agent was not started";
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /** mixin classes of switched-off mods (dotted) -> their target classes (dotted) */
    private static final Map<String, Collection<String>> OFF = new ConcurrentHashMap<>();

    private AgentBridge() { }

    public static void premain(String args, Instrumentation inst) {
        install(inst);
    }

    public static void agentmain(String args, Instrumentation inst) {
        install(inst);
    }

    private static synchronized void install(Instrumentation inst) {
        if (instrumentation == null) {
            instrumentation = inst;
            inst.addTransformer(new Stubber(), true);
            problem = inst.isRetransformClassesSupported() ? null : "this Java cannot retransform classes";
        }
    }

    /** Child process: attaches the agent jar args[1] to the JVM with pid args[0]. */
    public static void main(String[] args) throws Exception {
        Class<?> vmClass = Class.forName("com.sun.tools.attach.VirtualMachine");
        Object machine = vmClass.getMethod("attach", String.class).invoke(null, args[0]);
        vmClass.getMethod("loadAgent", String.class).invoke(machine, args[1]);
        vmClass.getMethod("detach").invoke(machine);
    }

    /**
     * Attaches the mod jar as an agent when there is no Instrumentation yet and autoAttach is on.
     * Also counts SwitchGuard's window down on every client tick.
     */
    public static void start(boolean autoAttach) {
        // Not synchronized: agentmain runs on the attach thread while this waits for the child.
        if (STARTED.getAndSet(true)) {
            return;
        }
        ClientTickEvents.END_CLIENT_TICK.register(client -> SwitchGuard.tick());
        adoptSystemCopy();
        if (instrumentation != null) {
            return;
        }
        if (!autoAttach) {
            problem = "autoAttach is off";
            return;
        }
        try {
            Path source = Path.of(AgentBridge.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path jar = Files.isDirectory(source) ? manifestJar() : source;
            Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "--add-modules=jdk.attach", "-cp", source + File.pathSeparator + System.getProperty("java.class.path"),
                    AgentBridge.class.getName(), Long.toString(ProcessHandle.current().pid()), jar.toString())
                    .redirectErrorStream(true).start();
            // The child prints a line or two at most, so waiting before reading cannot fill the pipe.
            if (!child.waitFor(30, TimeUnit.SECONDS)) {
                child.destroyForcibly();
            }
            String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
            adoptSystemCopy();
            if (instrumentation == null) {
                problem = "attaching the agent failed" + (out.isEmpty() ? "" : ": " + out.lines().findFirst().orElse(""));
            }
        } catch (Exception e) {
            problem = "attaching the agent failed: " + e;
        }
        if (problem != null) {
            LanvoZo.LOGGER.warn("Live switching of mods with mixins is off: {}", problem);
        }
    }

    /**
     * Under a mod class loader, premain and agentmain ran in the system class loader's copy of this
     * class: takes its Instrumentation and installs this copy's transformer on it.
     */
    private static void adoptSystemCopy() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (instrumentation != null || AgentBridge.class.getClassLoader() == system) {
            return;
        }
        try {
            Field field = Class.forName(AgentBridge.class.getName(), true, system).getDeclaredField("instrumentation");
            field.setAccessible(true);
            Instrumentation inst = (Instrumentation) field.get(null);
            if (inst != null) {
                install(inst);
            }
        } catch (ReflectiveOperationException e) {
            // no copy on the system class path: the agent was not loaded there
        }
    }

    /** A temp jar holding only a manifest that names this class as the agent. */
    private static Path manifestJar() throws IOException {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Agent-Class", AgentBridge.class.getName());
        main.putValue("Can-Retransform-Classes", "true");
        Path jar = Files.createTempFile("lanvozo-agent", ".jar");
        jar.toFile().deleteOnExit();
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.flush();
        }
        return jar;
    }

    public static boolean canRedefine() {
        Instrumentation inst = instrumentation;
        return inst != null && inst.isRetransformClassesSupported();
    }

    /** Why live switching of mods with mixins is not available; null when it is. */
    public static String problem() {
        return problem;
    }

    /** Stubs out (off) or restores (on) the handlers the mixin classes merged into their loaded targets. */
    public static void switchMixins(Collection<String> mixins, Collection<String> targets, boolean off) {
        for (String mixin : mixins) {
            if (off) {
                OFF.put(mixin, Set.copyOf(targets));
            } else {
                OFF.remove(mixin);
            }
        }
        List<Class<?>> loaded = new ArrayList<>();
        for (Class<?> c : instrumentation.getAllLoadedClasses()) {
            if (targets.contains(c.getName()) && instrumentation.isModifiableClass(c)) {
                loaded.add(c);
            }
        }
        try {
            if (!loaded.isEmpty()) {
                instrumentation.retransformClasses(loaded.toArray(new Class<?>[0]));
            }
        } catch (UnmodifiableClassException | RuntimeException | LinkageError e) {
            mixins.forEach(off ? OFF::remove : m -> OFF.put(m, Set.copyOf(targets)));
            throw new IllegalStateException("retransforming " + targets + " failed: " + e, e);
        }
    }

    /** Rewrites the off mixins' merged void methods in their targets to return at once. */
    private static final class Stubber implements ClassFileTransformer {
        private static final String MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";

        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefining, ProtectionDomain domain, byte[] bytes) {
            if (name == null || OFF.values().stream().noneMatch(t -> t.contains(name.replace('/', '.')))) {
                return null;
            }
            try {
                ClassNode node = new ClassNode();
                new ClassReader(bytes).accept(node, 0);
                boolean changed = false;
                for (MethodNode m : node.methods) {
                    if (m.desc.endsWith(")V") && m.instructions.size() > 0 && OFF.containsKey(mergedFrom(m))) {
                        m.instructions.clear();
                        m.instructions.add(new InsnNode(Opcodes.RETURN));
                        m.tryCatchBlocks.clear();
                        m.localVariables = null;
                        m.visibleLocalVariableAnnotations = null;
                        m.invisibleLocalVariableAnnotations = null;
                        m.maxStack = 0;
                        changed = true;
                    }
                }
                if (!changed) {
                    return null;
                }
                ClassWriter writer = new ClassWriter(0);
                node.accept(writer);
                return writer.toByteArray();
            } catch (RuntimeException | LinkageError e) {
                // The JVM drops a transformer's exceptions silently: log and leave the class as it is.
                LanvoZo.LOGGER.error("Stubbing mixin handlers in {} failed", name, e);
                return null;
            }
        }

        /** The mixin a merged method came from (dotted), or "" when it is not merged. */
        private static String mergedFrom(MethodNode m) {
            if (m.visibleAnnotations != null) {
                for (AnnotationNode a : m.visibleAnnotations) {
                    for (int i = 0; a.desc.equals(MERGED) && i + 1 < a.values.size(); i += 2) {
                        if ("mixin".equals(a.values.get(i))) {
                            return a.values.get(i + 1).toString().replace('/', '.');
                        }
                    }
                }
            }
            return "";
        }
    }
}
