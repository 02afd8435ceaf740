/* Stand-in for Fabric Loader's FabricLoader: the loaded mods, their entrypoints and the game's folders. Not the real class. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Path getGameDir();

    /** gameDir/config, created on demand */
    Path getConfigDir();

    /** -Dfabric.development=true */
    boolean isDevelopmentEnvironment();

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    boolean isModLoaded(String id);

    /** Every mod's entrypoints under key, in mod order; each class is instantiated once per mod. */
    <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);
}
