/* Stand-in for Fabric Loader's ModMetadata: what fabric.mod.json says. Not the real class. */
package net.fabricmc.loader.api.metadata;

import java.util.Collection;
import java.util.Optional;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    /** "fabric", or "builtin" for minecraft, java, fabricloader, fabric-api and modmenu */
    String getType();

    String getId();

    /** the id when fabric.mod.json has no name */
    String getName();

    Version getVersion();

    /** "" when none */
    String getDescription();

    Collection<ModDependency> getDependencies();

    boolean containsCustomValue(String key);

    /** null when absent */
    CustomValue getCustomValue(String key);

    /** the icon for at least size pixels (else the largest), as a path inside the mod */
    Optional<String> getIconPath(int size);
}
