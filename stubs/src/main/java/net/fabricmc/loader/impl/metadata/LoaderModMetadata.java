/* Stand-in for Fabric Loader's LoaderModMetadata: the loader-side parts of fabric.mod.json. Not the real class. */
package net.fabricmc.loader.impl.metadata;

import java.util.Collection;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

public interface LoaderModMetadata extends ModMetadata {
    /** "mixins" entries for that side (string, or {"config", "environment"}) */
    Collection<String> getMixinConfigs(EnvType env);

    /** null when none */
    String getAccessWidener();

    /** "jars": [{"file": "META-INF/jars/x.jar"}] */
    Collection<NestedJarEntry> getJars();

    List<EntrypointMetadata> getEntrypoints(String type);
}
