/*
 * Stand-in for Fabric Loader's launcher (Knot): the stubs jar is a -javaagent whose premain bootstraps the
 * real Mixin and MixinExtras, lets the loader stand-in find the mods (which puts mods-folder and nested jars
 * on the system class path), registers every mod's client mixin configs, and then transforms each class
 * the system class loader defines. All of this happens before any game class loads. Not the real thing.
 */
package standin.agent;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    /** classes never handed to Mixin: the JDK, Mixin itself, its libraries and this agent */
    private static final String[] SKIP = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
        "com/llamalad7/", "org/objectweb/", "standin/agent/", "com/google/gson/"};
    private static Instrumentation instrumentation;

    private MixinAgent() {
    }

    /** null when the JVM was started without the agent */
    public static Instrumentation instrumentation() {
        return instrumentation;
    }

    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
        MixinBootstrap.init();                                   // finds AgentService, offers the transformer factory
        IMixinTransformer transformer = AgentService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();                             // needs the active transformer
        // Mixin takes configs only until it first applies one: register them all now (discovery runs here)
        for (ModContainer mod : FabricLoaderImpl.INSTANCE.getAllMods()) {
            for (String config : ((LoaderModMetadata) mod.getMetadata()).getMixinConfigs(EnvType.CLIENT)) {
                Mixins.addConfiguration(config);
            }
        }
        AgentService.phaseConsumer.accept(Phase.DEFAULT);        // configs target the DEFAULT environment

        ClassLoader app = ClassLoader.getSystemClassLoader();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
                if (loader != app || redefined != null || name == null) {
                    return null;
                }
                for (String prefix : SKIP) {
                    if (name.startsWith(prefix)) {
                        return null;
                    }
                }
                try {
                    String dotted = name.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) { // the JVM silently drops exceptions thrown here: report and stop, like a game would
                    System.err.println("Mixin failed on " + name);
                    t.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }
}
