/* Stand-in for Fabric Loader's EntrypointContainer: an entrypoint instance and the mod that declared it. Not the real class. */
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public interface EntrypointContainer<T> {
    T getEntrypoint();

    ModContainer getProvider();
}
