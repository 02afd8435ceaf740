/* Stand-in for Fabric Loader's ModDependency: kind and mod id only (no version ranges). Not the real class. */
package net.fabricmc.loader.api.metadata;

public interface ModDependency {
    Kind getKind();

    String getModId();

    enum Kind { DEPENDS, RECOMMENDS, SUGGESTS, CONFLICTS, BREAKS }
}
