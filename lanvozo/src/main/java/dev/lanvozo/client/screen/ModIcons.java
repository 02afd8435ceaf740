/*
 * Loads, registers and caches a texture for each mod's icon so the mod list can draw it. get
 * memoizes one result per mod id, misses included, and the cache is never cleared here. load
 * decodes whatever stream open returns. open reads from the loaded mod's container, or from the
 * jar as a zip when the mod is not loaded. Any exception along the way becomes an empty result.
 */
package dev.lanvozo.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.client.mc.ClientApi;
import dev.lanvozo.core.graph.ModInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * Icons for the mod menu, read straight out of each jar.
 *
 * <p>Loaded mods resolve through Fabric Loader. Not-yet-loaded mods open their jar as
 * a zip, so an icon can be shown before the mod is loaded. Mods with no icon return
 * empty; icons that fail to decode are logged at debug level and do not block rendering.
 */
final class ModIcons {

    /**
     * id is the value ClientApi.registerTexture returned, kept as Object; width and height are the
     * decoded image's size in pixels.
     */
    record Icon(Object id, int width, int height) {}

    private ModIcons() {
    }

    /** modId -> texture, or empty if it has no usable icon. */
    private static final Map<String, Optional<Icon>> CACHE = new HashMap<>();

    /** Returns the icon texture for {@code mod}, or empty if it has no usable icon. */
    static Optional<Icon> get(ModInfo mod) {
        // Keyed only by mod id, so ModInfo values that share an id share whichever icon loaded
        // first, and a cached empty means a missing icon is never retried.
        return CACHE.computeIfAbsent(mod.id(), k -> load(mod));
    }

    private static Optional<Icon> load(ModInfo mod) {
        if (mod.iconPath() == null) {
            return Optional.empty();
        }
        try (InputStream in = open(mod)) {
            if (in == null) {
                return Optional.empty();
            }
            NativeImage image = NativeImage.read(in);
            int w = image.getWidth();
            int h = image.getHeight();
            // The texture path lower-cases the id and turns every character outside a-z, 0-9, '/',
            // '.', '_' and '-' into '_', so "My Mod!" becomes "icon/my_mod_".
            Object id = ClientApi.registerTexture("lanvozo",
                    "icon/" + mod.id().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"),
                    image, () -> "LanvoZo icon " + mod.id());
            return Optional.of(new Icon(id, w, h));
        } catch (Exception e) {
            // A broken or absent icon is not worth a warning, and never worth a crash.
            LanvoZo.LOGGER.debug("No icon for {}", mod.id(), e);
            return Optional.empty();
        }
    }

    /** Open the icon for either a loaded mod (via Fabric Loader) or an inactive one (via its jar). */
    private static InputStream open(ModInfo mod) throws Exception {
        // A loaded mod whose container is absent, or lacks the icon path, yields null, which load
        // turns into empty.
        if (mod.loaded()) {
            Optional<ModContainer> container = FabricLoader.getInstance().getModContainer(mod.id());
            if (container.isPresent()) {
                Optional<Path> path = container.get().findPath(mod.iconPath());
                return path.isPresent() ? Files.newInputStream(path.get()) : null;
            }
            return null;
        }
        // Not loaded: read the icon entry straight out of its jar.
        if (mod.jar() != null && Files.exists(mod.jar())) {
            ZipFile zip = new ZipFile(mod.jar().toFile());
            ZipEntry entry = zip.getEntry(mod.iconPath());
            if (entry == null) {
                zip.close();
                return null;
            }
            // Read into memory so the zip can close immediately.
            try (zip; InputStream in = zip.getInputStream(entry)) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        }
        return null;
    }
}
