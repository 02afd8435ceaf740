/*
 * The main entrypoint and the static holder of LanvoZo's parts: config, restart fallback, switch
 * service and profiles. Each accessor builds its part on first use, so tests can use them without
 * the entrypoint having run. onInitialize builds them all, then starts the agent bridge and loads
 * the start-off and standby state.
 */
package dev.lanvozo;

import dev.lanvozo.core.AgentBridge;
import dev.lanvozo.core.LanvoZoConfig;
import dev.lanvozo.core.ModSwitchService;
import dev.lanvozo.core.live.Standby;
import dev.lanvozo.core.live.StartOffGuard;
import dev.lanvozo.core.profile.ProfileStore;
import dev.lanvozo.core.profile.Profiles;
import dev.lanvozo.fallback.RestartFallback;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LanvoZo implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

    private static LanvoZoConfig config;
    private static RestartFallback fallback;
    private static ModSwitchService service;
    private static Profiles profiles;

    @Override
    public void onInitialize() {
        config();
        service();
        profiles();
        AgentBridge.start(config().autoAttach);
        StartOffGuard.load();
        Standby.load();
    }

    public static synchronized LanvoZoConfig config() {
        if (config == null) config = LanvoZoConfig.load(configFile());
        return config;
    }

    /** Writes the shared config; false when the file could not be written. */
    public static boolean saveConfig() {
        return config().save(configFile());
    }

    public static synchronized RestartFallback fallback() {
        if (fallback == null) fallback = new RestartFallback(FabricLoader.getInstance().getGameDir().resolve("mods"));
        return fallback;
    }

    public static synchronized ModSwitchService service() {
        if (service == null) service = new ModSwitchService(fallback());
        return service;
    }

    public static synchronized Profiles profiles() {
        if (profiles == null) {
            profiles = new Profiles(new ProfileStore(FabricLoader.getInstance().getConfigDir().resolve("lanvozo-profiles.json")));
        }
        return profiles;
    }

    /** <gameDir>/.lanvozo, where state files live. */
    public static Path stateDir() {
        Path dir = FabricLoader.getInstance().getGameDir().resolve(".lanvozo");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            LOGGER.warn("Could not create {}", dir, e);
        }
        return dir;
    }

    private static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("lanvozo.json");
    }
}
