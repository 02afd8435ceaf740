/*
 * Finds the mod whose code made the current call: the first stack frame whose class was loaded from
 * a loaded mod's origin path (PATH origins from Fabric Loader, jars added live included), skipping
 * LanvoZo, the built-in mods and the JDK. Fabric API and Minecraft frames match no mod path. Classes
 * are mapped to mods once; the path table is rebuilt when the number of loaded mods changes.
 */
package dev.lanvozo.core.live;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;

/** Maps classes on the stack to the mods they came from. */
public final class ModAttribution {
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    private static final Map<Class<?>, Optional<String>> BY_CLASS = new ConcurrentHashMap<>();
    /** origin path -> mod id, for the mod count it was built at */
    private static volatile Map<Path, String> paths = Map.of();
    private static volatile int builtFor = -1;

    private ModAttribution() { }

    /** The calling mod, or null when no mod frame is on the stack. */
    public static String callerMod() {
        return WALKER.walk(frames -> frames.map(f -> modOf(f.getDeclaringClass()))
                .filter(m -> m != null).findFirst().orElse(null));
    }

    /** The mod a class was loaded from; null for the JDK, built-ins, LanvoZo and non-mod code. */
    static String modOf(Class<?> cls) {
        Optional<String> known = BY_CLASS.get(cls);
        if (known != null) {
            return known.orElse(null);
        }
        String mod = lookUp(cls);
        // Caching a miss is safe: a class of a jar added live cannot load before the jar is added.
        BY_CLASS.put(cls, Optional.ofNullable(mod));
        return mod;
    }

    private static String lookUp(Class<?> cls) {
        CodeSource source = cls.getProtectionDomain().getCodeSource();
        if (source == null || source.getLocation() == null) {
            return null;
        }
        Path location;
        try {
            location = Path.of(source.getLocation().toURI()).toAbsolutePath().normalize();
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        for (Map.Entry<Path, String> e : table().entrySet()) {
            if (location.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    private static Map<Path, String> table() {
        Collection<ModContainer> mods = FabricLoader.getInstance().getAllMods();
        if (mods.size() != builtFor) {
            Map<Path, String> table = new LinkedHashMap<>();
            for (ModContainer c : mods) {
                String id = c.getMetadata().getId();
                if (c.getOrigin().getKind() == ModOrigin.Kind.PATH && !"lanvozo".equals(id)
                        && !"builtin".equals(c.getMetadata().getType())) {
                    c.getOrigin().getPaths().forEach(p -> table.put(p.toAbsolutePath().normalize(), id));
                }
            }
            paths = table;
            builtFor = mods.size();
        }
        return paths;
    }
}
