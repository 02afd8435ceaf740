/* Stand-in for Fabric Loader's FabricLauncherBase: puts jars on the class path through the stand-in agent. Not the real class. */
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.instrument.Instrumentation;
import java.nio.file.Path;
import java.util.jar.JarFile;

import standin.agent.MixinAgent;

public abstract class FabricLauncherBase {
    private static final FabricLauncherBase LAUNCHER = new FabricLauncherBase() {
        @Override public void addToClassPath(Path jar) {
            Instrumentation inst = MixinAgent.instrumentation();
            if (inst == null) {
                throw new IllegalStateException("the game was started without the stand-in agent (-javaagent)");
            }
            try {
                inst.appendToSystemClassLoaderSearch(new JarFile(jar.toFile()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    public static FabricLauncherBase getLauncher() {
        return LAUNCHER;
    }

    /** Appends a jar to the system class loader (classes and resources). */
    public abstract void addToClassPath(Path jar);
}
