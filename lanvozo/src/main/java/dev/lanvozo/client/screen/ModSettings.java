/*
 * Answers whether a mod has a settings screen, and builds that screen, entirely through reflection
 * against Mod Menu. has caches one answer per id from lookUp. lookUp asks Mod Menu's
 * hasConfigScreen first and then searches the modmenu entrypoints through factory. open tries
 * getConfigScreen first and then calls create on the factory. find resolves the two ModMenu
 * methods once, and every reflective failure is caught and ends as false or empty.
 */
package dev.lanvozo.client.screen;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bridge to a mod's own settings screen, through Mod Menu.
 *
 * <p>Everything here goes through reflection and fails to {@code false} or empty, so
 * LanvoZo still loads and runs without Mod Menu.
 */
public final class ModSettings {

    private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

    private static final String MOD_MENU = "com.terraformersmc.modmenu.ModMenu";

    /**
     * Answers per mod id; reset clears them, so the next has call runs the lookup again.
     */
    private static final Map<String, Boolean> HAS = new ConcurrentHashMap<>();

    // Looked up on first use.
    private static volatile Method hasConfigScreenMethod;
    private static volatile Method getConfigScreenMethod;
    /**
     * Set before the lookups run, so a failed find is never retried and the method fields stay
     * null.
     */
    private static volatile boolean looked;

    private ModSettings() {
    }

    /** Whether {@code modId} exposes a settings screen. Cheap after the first call. */
    public static boolean has(String modId) {
        return HAS.computeIfAbsent(modId, ModSettings::lookUp);
    }

    public static void reset() {
        HAS.clear();
    }

    private static boolean lookUp(String modId) {
        // Without the modmenu mod, the answer is false with no reflection at all, and that false
        // is cached.
        if (!FabricLoader.getInstance().isModLoaded("modmenu")) {
            return false;
        }
        find();
        try {
            // A false or failed answer is not final: the entrypoint search below can still find a
            // factory.
            if (hasConfigScreenMethod != null && (boolean) hasConfigScreenMethod.invoke(null, modId)) {
                return true;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Fall through to the entrypoint path.
        }
        return factory(modId).isPresent();
    }

    public static Optional<Screen> open(String modId, Screen parent) {
        find();
        try {
            if (getConfigScreenMethod != null) {
                // A null target calls getConfigScreen as a static method; a result that is null or
                // not a Screen falls through to the factory path.
                Object screen = getConfigScreenMethod.invoke(null, modId, parent);
                if (screen instanceof Screen s) {
                    return Optional.of(s);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.warn("Mod Menu could not open the settings of {}", modId, e);
        }

        // Fall back to the mod's own config screen factory.
        try {
            Optional<Object> factory = factory(modId);
            if (factory.isPresent()) {
                // The interface is loaded without initialization through this class's loader, and
                // create is called on the factory object with the parent screen.
                Class<?> iface = Class.forName(
                        "com.terraformersmc.modmenu.api.ConfigScreenFactory", false,
                        ModSettings.class.getClassLoader());
                Method create = iface.getMethod("create", Screen.class);
                Object screen = create.invoke(factory.get(), parent);
                if (screen instanceof Screen s) {
                    return Optional.of(s);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.warn("Could not open the settings of {}", modId, e);
        }
        return Optional.empty();
    }

    /** The mod's {@code ModMenuApi}.getModConfigScreenFactory(), read from its
     * {@code modmenu} entrypoint with Fabric Loader. */
    private static Optional<Object> factory(String modId) {
        try {
            for (EntrypointContainer<Object> c : FabricLoader.getInstance()
                    .getEntrypointContainers("modmenu", Object.class)) {
                // Only entrypoints provided by the requested mod count; the first whose
                // getModConfigScreenFactory returns non-null wins, and any exception ends the
                // whole search with empty.
                if (!c.getProvider().getMetadata().getId().equals(modId)) {
                    continue;
                }
                Object api = c.getEntrypoint();
                Method m = Class.forName("com.terraformersmc.modmenu.api.ModMenuApi", false,
                        ModSettings.class.getClassLoader()).getMethod("getModConfigScreenFactory");
                Object factory = m.invoke(api);
                if (factory != null) {
                    return Optional.of(factory);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // No entrypoint, or one that declines by throwing: the same answer.
        }
        return Optional.empty();
    }

    private static void find() {
        if (looked) {
            return;
        }
        looked = true;
        try {
            Class<?> modMenu = Class.forName(MOD_MENU, false, ModSettings.class.getClassLoader());
            hasConfigScreenMethod = modMenu.getMethod("hasConfigScreen", String.class);
            getConfigScreenMethod = modMenu.getMethod("getConfigScreen", String.class, Screen.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            // Mod Menu's own lookups are unavailable; only the entrypoint path remains.
        }
    }
}
