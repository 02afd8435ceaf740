/* Stand-in for Fabric Loader's ClientModInitializer: the "client" entrypoint type. Not the real class. */
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
