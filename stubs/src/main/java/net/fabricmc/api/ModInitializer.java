/* Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint type. Not the real class. */
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
