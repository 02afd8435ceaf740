/*
 * The mods switched off live, read on every frame by HudGate and by the service for states. A
 * concurrent set, so reads are cheap from any thread.
 */
package dev.lanvozo.core.live;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Which loaded mods are off while the game runs. */
public final class LiveState {
    private static final Set<String> OFF = ConcurrentHashMap.newKeySet();

    private LiveState() { }

    public static boolean isOff(String modId) {
        return OFF.contains(modId);
    }

    public static void setOff(String modId, boolean off) {
        if (off) {
            OFF.add(modId);
        } else {
            OFF.remove(modId);
        }
    }
}
