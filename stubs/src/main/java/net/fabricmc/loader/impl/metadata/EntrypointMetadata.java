/* Stand-in for Fabric Loader's EntrypointMetadata: one entrypoint class name. Not the real class. */
package net.fabricmc.loader.impl.metadata;

public interface EntrypointMetadata {
    String getValue();
}
