/* Stand-in for Fabric Loader's ModContainer: one loaded mod. Not the real class. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    ModOrigin getOrigin();

    /** the file under the jar's root or the class path folder; empty for built-ins */
    Optional<Path> findPath(String file);

    /** the mod whose jar held this one (nested jars) */
    Optional<ModContainer> getContainingMod();
}
