/*
 * Catches what a mod's guarded listener or HUD element throws. report swallows the throw (true)
 * and queues the mod for switching off when it can be switched off live (loaded, not off, empty
 * verdict); else false and the caller rethrows. The client's tick handler drains the queue; each
 * queued mod is handed over once, and a non-null answer (the switch failed) is logged, after which
 * that mod's throws are no longer swallowed.
 */
package dev.lanvozo.core.live;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.core.AgentBridge;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import net.fabricmc.loader.api.FabricLoader;

/** Switches off, live, a mod whose code throws. */
public final class CrashGuard {
    /** mod id -> the first throw's text, in report order */
    private static final Map<String, String> QUEUE = new LinkedHashMap<>();
    /** mods whose switch-off failed */
    private static final Set<String> FAILED = new HashSet<>();

    private CrashGuard() { }

    /** True when the throw is swallowed and the mod queued for switching off. */
    public static synchronized boolean report(String modId, Throwable t) {
        if (QUEUE.containsKey(modId)) {
            return true;
        }
        if (FAILED.contains(modId) || LiveState.isOff(modId) || !FabricLoader.getInstance().isModLoaded(modId)
                || !LiveSwitcher.verdict(modId, AgentBridge.canRedefine()).isEmpty()) {
            return false;
        }
        LanvoZo.LOGGER.warn("Mod {} threw; switching it off live", modId, t);
        QUEUE.put(modId, t.toString());
        return true;
    }

    /** Hands each queued (mod, reason) to the handler once; it answers null or an error. */
    public static void drain(BiFunction<String, String, String> handler) {
        Map<String, String> queued;
        synchronized (CrashGuard.class) {
            if (QUEUE.isEmpty()) {
                return;
            }
            queued = new LinkedHashMap<>(QUEUE);
        }
        queued.forEach((mod, reason) -> {
            String error = handler.apply(mod, reason);
            synchronized (CrashGuard.class) {
                QUEUE.remove(mod);
                if (error != null) {
                    FAILED.add(mod);
                    LanvoZo.LOGGER.warn("Switching off {} after it threw failed: {}", mod, error);
                }
            }
        });
    }
}
